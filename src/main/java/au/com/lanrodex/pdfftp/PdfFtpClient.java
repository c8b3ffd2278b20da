/*
 * Runs the downloader without end, reading the config file path from the first argument. Each pass
 * builds a fresh FileDownloadUtil, which sends output to log files, then runs its download loop;
 * ordinary exceptions restart it after a minute.
 */
package au.com.lanrodex.pdfftp;

public class PdfFtpClient
{
	public static void main(String[] args)
	{
		FileDownloadUtil util = null;
		boolean firstRun = true;
		if (args == null || args.length == 0) {
			System.out.println("Missing argument (config file location)");
			System.exit(0);
		}
		String propLocation = args[0];
		while (true) {
			try {
				// Rebuilt on every pass so the properties and id.txt are read again, resuming from
				// the last stored multiple of 10.
				util = new FileDownloadUtil(propLocation);
				if (firstRun) {
					FileDownloadUtil.logMessage("ASX FTP Client - version 3.0");
					FileDownloadUtil.logMessage("Java version - " + System.getProperty("java.version"));
					FileDownloadUtil.logMessage("Configuration file location: " + propLocation);
					firstRun = false;
				}
			} catch (Throwable e) {
				FileDownloadUtil.logException("PdfFtpClient.main() args[0]=" +propLocation, e);
				System.exit(1);
			}
			try {
				util.downloadFiles();
			} catch (Exception e) {
				FileDownloadUtil.logException("*** PdfFtpClient.main() RETRYING!!!***", e);
				// retry the entire process in 1 minute
				try {
					Thread.sleep(60 * 1000); // sleep for a minute
				} catch (InterruptedException ignore) {}			
			} catch (Throwable e) { // issue one final log message and exit
				FileDownloadUtil.logException("*** PdfFtpClient.main() EXITING!!! ***", e);
				System.exit(1);
			}
		}
	}
}
