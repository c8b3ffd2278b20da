/*
 * Stand-in for the ASX announcements FTP site, which can't be reached here: a small launcher
 * that hands on to Apache FtpServer to serve a local folder on 127.0.0.1, at the given port,
 * to one user with the given password.
 * Usage: AsxFtpSite <site folder> <port> <user> <password>
 */
package asx;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class AsxFtpSite
{
	public static void main(String[] args) throws FtpException
	{
		start(args[0], Integer.parseInt(args[1]), args[2], args[3]);
	}

	public static FtpServer start(String siteFolder, int port, String user, String password) throws FtpException
	{
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("127.0.0.1");
		listenerFactory.setPort(port);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser ftpUser = new BaseUser();
		ftpUser.setName(user);
		ftpUser.setPassword(password);
		ftpUser.setHomeDirectory(siteFolder);
		serverFactory.getUserManager().save(ftpUser);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}
}
