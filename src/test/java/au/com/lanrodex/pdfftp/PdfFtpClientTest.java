/*
 * Tests the PdfFtpClient program end to end by launching it as a separate JVM and checking the
 * files it writes. Each test starts an FTP server on a free local port that serves a temporary
 * site folder. Helpers lay out announcement files in dated folders on that site, write a
 * properties file pointing the client at a fresh destination folder, start the client, and poll
 * for expected files under a 30-second deadline. The running client is kept in a field so that a
 * new run or the teardown kills the earlier one.
 */
package au.com.lanrodex.pdfftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import asx.AsxFtpSite;

/**
 * Runs the client as its users do: a child java process against the stubs/ stand-in ASX FTP site.
 */
public class PdfFtpClientTest
{
	/**
	 * Computed once when the class loads, as eight-digit yyyyMMdd strings that name the site's
	 * dated folders.
	 */
	private static final String TODAY = day(0);
	private static final String YESTERDAY = day(1);
	private static final String TWO_DAYS_AGO = day(2);

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File site;
	private int port;
	private FtpServer server;
	private Process client;

	private static String day(int daysAgo)
	{
		return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
	}

	@Before
	public void startSite() throws Exception
	{
		site = tmp.newFolder("site");
		// Port 0 makes the OS pick a free port. The probe socket is closed before the server binds
		// to that number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		server = AsxFtpSite.start(site.getPath(), port, "asx", "secret");
	}

	@After
	public void stopAll()
	{
		// The client keeps running after its downloads here, so it must be killed before the
		// server stops.
		if (client != null) {
			client.destroyForcibly();
		}
		server.stop();
	}

	private ProcessBuilder java(String... args)
	{
		// Reuses this JVM's java binary and class path so the child can load the client class.
		// Stderr is merged into stdout.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
			"-cp", System.getProperty("java.class.path"), PdfFtpClient.class.getName());
		for (String arg : args) {
			pb.command().add(arg);
		}
		return pb.redirectErrorStream(true);
	}

	private File configure(String grabFileTypes, String password) throws IOException
	{
		File dest = tmp.newFolder();
		// The config is written beside the destination folder as <dest>.properties, not inside it.
		// A 200 ms poll interval keeps the client quick to react.
		Files.writeString(Path.of(dest.getPath() + ".properties"), "ftpServer=127.0.0.1\nport=" + port + "\nlogonId=asx\npassword=" + password
			+ "\ngrabFileTypes=" + grabFileTypes + "\ndestinationDirectory=" + dest.getPath() + "\npollInterval=200\n");
		return dest;
	}

	private void run(File dest) throws IOException
	{
		if (client != null) {
			client.destroyForcibly();
		}
		// Console output goes to <dest>.out. The client's own stdout.txt and stderr.txt appear
		// inside dest.
		client = java(dest.getPath() + ".properties").redirectOutput(new File(dest.getPath() + ".out")).start();
	}

	private void announce(String folder, int id, String... suffixes) throws IOException
	{
		File dir = new File(site, folder);
		dir.mkdirs();
		for (String suffix : suffixes) {
			// Names are the id padded to eight digits plus the suffix, and the content is the id
			// plus the suffix. For example, id 1000 with ".pdf" gives 00001000.pdf containing
			// "1000.pdf", so reads can prove the content was copied.
			Files.writeString(new File(dir, String.format("%08d", id) + suffix).toPath(), id + suffix);
		}
	}

	private static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// Fails the test once 30 seconds pass without the condition holding.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	private static void waitForFile(File f) throws InterruptedException
	{
		waitUntil(f.getPath(), f::exists);
	}

	private static String read(File f)
	{
		try {
			// A missing or unreadable file reads as "", so polling works before the client has
			// created it.
			return f.exists() ? Files.readString(f.toPath()) : "";
		} catch (IOException e) {
			return "";
		}
	}

	private static File got(File dest, String folder, int id, String suffix)
	{
		return new File(dest, folder + File.separator + String.format("%08d", id) + suffix);
	}

	@Test
	public void startNeedsAConfigFile() throws Exception
	{
		Process p = java().start();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertTrue(new String(p.getInputStream().readAllBytes()).contains("Missing argument (config file location)"));
		// With no argument, the client prints a usage message and exits 0. With a missing config
		// file, it exits 1.
		assertEquals(0, p.exitValue());

		p = java(new File(tmp.getRoot(), "missing.properties").getPath()).start();
		assertTrue(p.waitFor(20, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
	}

	@Test
	public void downloadsTodaysAnnouncementsWithTheFileTypesAsked() throws Exception
	{
		announce(TODAY, 1000, ".txt", ".pdf", ".tif", ".sum");
		// The F.pdf and S.pdf variants must also count as the PDF type, and the .txt files come
		// along with PDF.
		announce(TODAY, 1001, ".txt", "F.pdf", ".tif", ".sum");
		announce(TODAY, 1002, ".txt", "S.pdf", ".tif", ".sum");

		File dest = configure("PDF", "secret");
		run(dest);
		waitForFile(got(dest, TODAY, 1002, "S.pdf"));
		assertEquals("1000.txt", read(got(dest, TODAY, 1000, ".txt")));
		assertEquals("1000.pdf", read(got(dest, TODAY, 1000, ".pdf")));
		assertTrue(got(dest, TODAY, 1001, "F.pdf").exists());
		assertTrue(got(dest, TODAY, 1002, ".txt").exists());
		for (int id = 1000; id <= 1001; id++) {
			assertFalse(got(dest, TODAY, id, ".tif").exists());
			assertFalse(got(dest, TODAY, id, ".sum").exists());
		}
		assertTrue(read(new File(dest, "stdout.txt")).contains("ASX FTP Client - version 3.0"));

		// A fresh destination without id.txt, asking for three types, so the same announcements
		// are fetched again.
		dest = configure("PDF,TIF,SUM", "secret");
		run(dest);
		waitForFile(got(dest, TODAY, 1002, ".sum"));
		for (int id = 1000; id <= 1002; id++) {
			assertTrue(got(dest, TODAY, id, ".tif").exists());
			assertTrue(got(dest, TODAY, id, ".sum").exists());
		}
	}

	@Test
	public void resumesAfterTheStoredIdAcrossDatedFolders() throws Exception
	{
		for (int id = 995; id <= 999; id++) {
			announce(TWO_DAYS_AGO, id, ".txt", ".pdf");
		}
		announce(YESTERDAY, 1000, ".txt", ".pdf");
		announce(YESTERDAY, 1001, ".txt", ".pdf");
		announce(TODAY, 1002, ".txt", ".pdf");

		File dest = configure("PDF", "secret");
		// A stored id of 996 makes the client start at 997. This reaches back into the folder from
		// two days ago and skips 995 and 996.
		Files.writeString(new File(dest, "id.txt").toPath(), "id=996\n");
		run(dest);
		waitForFile(got(dest, TODAY, 1002, ".pdf"));
		for (int id = 997; id <= 999; id++) {
			assertTrue(got(dest, TWO_DAYS_AGO, id, ".pdf").exists());
		}
		assertTrue(got(dest, YESTERDAY, 1000, ".pdf").exists());
		assertTrue(got(dest, YESTERDAY, 1001, ".pdf").exists());
		assertFalse(got(dest, TWO_DAYS_AGO, 995, ".txt").exists());
		assertFalse(got(dest, TWO_DAYS_AGO, 996, ".txt").exists());
		assertTrue(read(new File(dest, "id.txt")).contains("id=1000\n"));
	}

	@Test
	public void badStoredIdRestartsFromTodaysFirstAnnouncement() throws Exception
	{
		announce(TODAY, 1000, ".txt", ".pdf");
		announce(TODAY, 1001, ".txt", ".pdf");

		File dest = configure("PDF", "secret");
		// Id 5000 leads the client to look for 00005001. That file does not exist, so it falls
		// back to today's first id, 1000, and logs the change.
		Files.writeString(new File(dest, "id.txt").toPath(), "id=5000\n");
		run(dest);
		waitForFile(got(dest, TODAY, 1001, ".pdf"));
		assertTrue(got(dest, TODAY, 1000, ".pdf").exists());
		assertTrue(read(new File(dest, "stdout.txt")).contains("Bad file ID of '00005001'. Changed to '00001000'."));
	}

	@Test
	public void ftpFailureIsLoggedAndRetried() throws Exception
	{
		announce(TODAY, 1000, ".txt", ".pdf");

		// A wrong password makes the login fail. The client should log RETRYING and stay alive
		// rather than exit.
		File dest = configure("PDF", "wrong");
		run(dest);
		waitUntil("RETRYING in stderr.txt", () -> read(new File(dest, "stderr.txt")).contains("RETRYING"));
		assertTrue(client.isAlive());
	}
}
