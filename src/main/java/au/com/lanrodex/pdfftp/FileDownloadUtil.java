package au.com.lanrodex.pdfftp;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

/**
 * This class utilises the enterprisedt FTP API to download ASX announcement files from the ASX ftp site.
 * It will decide which folder to download files from based on the dates of recent files on the FTP site.
 */
public class FileDownloadUtil {
	
	private static final int UNASSIGNED_INT = -1;
	private static final int DEFAULT_FTP_PORT = 21;
	private String ftpServer;
	private int port = DEFAULT_FTP_PORT;
	private String logonId;
	private String password;
	private int lastFileId = UNASSIGNED_INT;
	private String propFile;
	private Properties properties;
	private Properties idProperty = new Properties();
	private FTPClient ftp;
	private String downloadDirectory = "c:";
	public static final String FILE_SEPARATOR = System.getProperty("file.separator"); // retrieve file separator for current OS
	private static final int FILE_TYPE_ASCII = 0;
	private static final int FILE_TYPE_BINARY = 1;
	private static final int FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 = 550;
	private static final int FTP_ERROR_FILE_OR_DIR_NOT_EXIST2 = 450;
	
	private boolean downloadPdf = true; // download PDF file?
	private boolean downloadSum = false; // download SUM file?
	private boolean downloadTif = false; // download TIF file?
	private static final String ID_FILE_NAME = "id.txt";
	private static final int MICRO_SLEEP = 500; // milliseconds to sleep
	private int pollInterval = 60 * 1000; // number of milliseconds to sleep in between polls
	private boolean folderLocated = false;
	Date currentFolderDate = new Date();
	Date firstFolderLocatedDate;
	private Calendar currentFolderDateCal = Calendar.getInstance();
	private Calendar nowCal = Calendar.getInstance();

	public FileDownloadUtil(String propFullPathName) throws FileNotFoundException, IOException { 
		propFile = propFullPathName;
		// Properties must be read first, because the log paths depend on destinationDirectory. The
		// log files are appended to and flushed on every line.
		readProperties(); // initialise from property file
		// redirect standard output and error streams to log files in the download directory
		System.setOut(
			new PrintStream(
				new FileOutputStream(downloadDirectory +FILE_SEPARATOR +"stdout.txt", true), true
			)
		);
		System.setErr(
			new PrintStream(
				new FileOutputStream(downloadDirectory +FILE_SEPARATOR +"stderr.txt", true), true
			)
		);
	}	
	
	private int computeStartFileId() throws IOException, FTPException {
		int id = UNASSIGNED_INT;
		String[] listing = null; // initialise listing array
		try {
			listing = ftp.dir("*.txt", false); // get all TXT files in current directory
		} catch (FTPException e) {
			// ignore "file does not exist" errors
			if (e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 || e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST2) {
				; // do nothing
			} else {
				throw e;
			}
		}
		if (listing != null && listing.length > 0) {
			try {
				// Only the first listed name is used; its first 8 characters must be digits. An
				// empty, missing or non-numeric listing returns -1.
				id = Integer.parseInt(listing[0].substring(0, 8)); // parse file ID portion of name (it might not be a valid announcement file)
			} catch (NumberFormatException e) {
				; // ignore invalid file names
			}
		}
		return id;
	}	
	
	private String getNextFileName() throws IOException, FTPException {
		// This blocks, polling the current directory, until some listed file yields an ID.
		if (lastFileId == UNASSIGNED_INT) {
			while (lastFileId == UNASSIGNED_INT) {
				lastFileId = computeStartFileId(); // get first announcement ID listed in current directory
				if (lastFileId == UNASSIGNED_INT) {
					sleepForPollInterval(); // sleep until next round of polling
				}
			}
		} else {
			lastFileId++; // increment by one for next 
		}
		return toFileNameFormat(lastFileId);
	}
	
	private void readProperties() throws
		IOException, FileNotFoundException, NumberFormatException {
		FileInputStream propStream = null;
		FileInputStream idStream = null;
		String s = null;
		try {
			propStream = new FileInputStream(propFile);
			properties = new Properties();
			properties.load(propStream);
			ftpServer = properties.getProperty("ftpServer");
			s = properties.getProperty("port");
			// An empty or missing value keeps port 21.
			if (s != null && !s.equals("")) {
				port = Integer.parseInt(s.trim());
			}
			logonId = properties.getProperty("logonId");
			password = properties.getProperty("password");
			s = properties.getProperty("grabFileTypes");
			if (s != null && !s.equals("")) {
				s = s.toUpperCase();
				// Matching is a case-insensitive substring test. When the key is set, any type not
				// named is turned off, so "pdf,tif" disables SUM. When the key is absent, only PDF
				// is on.
				downloadTif = s.indexOf("TIF") >= 0;
				downloadPdf = s.indexOf("PDF") >= 0;
				downloadSum = s.indexOf("SUM") >= 0;
			}
			s = properties.getProperty("destinationDirectory");
			if (s != null && !s.equals("")) {
				downloadDirectory = s.trim();
			}
			s = properties.getProperty("pollInterval");
			if (s != null && !s.equals("")) {
				// This value is in milliseconds.
				pollInterval = Integer.parseInt(s.trim());
			}
			try { // try to read starting ID from ... ID file
				File f = new File(downloadDirectory +FILE_SEPARATOR +ID_FILE_NAME);
				if (f.exists()) {
			 		idStream = new FileInputStream(f);
			 		idProperty.load(idStream);
			 		s = idProperty.getProperty("id");
					if (s != null && !s.equals("")) {
						lastFileId = Integer.parseInt(s.trim());
					}
				}
			} catch (Exception e) {
		 		// On any failure here the error is logged and ignored. The ID stays as parsed so
		 		// far, and -1 means the start ID is taken from the server listing.
		 		logException("", e); // ignore error during reading of ID file
		 	} finally {
		 		if (idStream != null)  {
		 			idStream.close();
		 		}
		 	}
			
		} finally { // always close out streams when done
			if (propStream != null)  {
				propStream.close();
			}
		}
	}

	public void downloadFiles() throws IOException, FTPException {
		String fileName = null;
		String currentFolderName = null;
		boolean firstAttempt = true;
		boolean nextPlease  = true;
		try {
			ftp = new FTPClient(ftpServer, port);
			ftp.login(logonId, password);
			ftp.setConnectMode(FTPConnectMode.ACTIVE);
			while (true) { // loop forever (until system exit or uncaught exception)	
				boolean traverseOK = false;
				while (!traverseOK) {
					try {
						currentFolderName = getCurrentFolderName(lastFileId);
						// getCurrentFolderName steps back out of every folder it enters, so this
						// chdir is relative to the parent of the dated folders.
						ftp.chdir(currentFolderName); // enter date-stamped folder
						traverseOK = true;
					} catch (FTPException e) {
						// A missing folder, such as today's before it exists, is waited out; other
						// codes end the session.
						if (e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 || e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST2) {
							sleepForPollInterval();
						} else {
							throw e;
						}
					}
				}	
				String saveDirName = downloadDirectory +FILE_SEPARATOR +currentFolderName;
				File saveDir = new File(saveDirName);	
				if (!saveDir.exists()) {
					saveDir.mkdirs(); // create destination directory
				}
				if (nextPlease) {
					fileName = getNextFileName();
				}
				if (firstAttempt) {
					firstAttempt = false;					
					String[] listing = null; // initialise listing array
					try {
						listing = ftp.dir("*.txt", false); // get all TXT files in current directory
					} catch (FTPException e) {
						// ignore "file does not exist" errors
						if (e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 || e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST2) {
							; // do nothing
						} else {
							throw e;
						}
					}
					if (listing != null && listing.length > 0) {
						int curr = UNASSIGNED_INT;
						int low = 0;
						int high = 0;
						try {
							curr = Integer.parseInt(fileName);
							low = Integer.parseInt(listing[0].substring(0, 8)); // parse file ID portion of name (it might not be a valid announcement file)
							high = Integer.parseInt(listing[listing.length - 1].substring(0, 8)); // parse file ID portion of the last entry
						} catch (NumberFormatException e) {
							; // ignore invalid file names
						}
						// A parse failure above leaves the bounds at 0, which sends any positive
						// ID to the reset. The reset restarts from the first ID listed in this
						// folder.
						if (curr < low || curr > high) {
							String badFileName = fileName;
							lastFileId = UNASSIGNED_INT;
							fileName = getNextFileName(); // reset file ID
							logMessage("Bad file ID of '" +badFileName +"'. Changed to '" +fileName +"'."); // log the bad file ID
						}
					}
				}
				// The .txt file gates each ID. Only once it exists are the other types awaited,
				// and the ID never advances until the .tif and .pdf files arrive.
				if (downloadOneFile(saveDirName, fileName +".txt", FILE_TYPE_ASCII)) {
					// check and loop to make sure txt, tif AND pdf files are all downloaded
					// before moving on to the next file ID
					if (downloadTif) {
						// This retries every 500 ms with no limit.
						while (!downloadOneFile(saveDirName, fileName +".tif", FILE_TYPE_BINARY)) {
							try {
								Thread.sleep(MICRO_SLEEP); // sleep 500 mills to slow the loop while we wait for the files
							} catch (InterruptedException ignore) {	}
						}
					}
					if (downloadPdf) {
						boolean gotIt = false;
						while (!gotIt) {
							gotIt = downloadOneFile(saveDirName, fileName +".pdf", FILE_TYPE_BINARY);
							// The short-circuit stops at the first name variant found, so at most
							// one of .pdf, F.pdf and S.pdf is fetched per pass.
							gotIt = gotIt || downloadOneFile(saveDirName, fileName +"F.pdf", FILE_TYPE_BINARY);
							gotIt = gotIt || downloadOneFile(saveDirName, fileName +"S.pdf", FILE_TYPE_BINARY);
							if (!gotIt) {
								try {
									Thread.sleep(MICRO_SLEEP); // sleep 500 mills to slow the loop while we wait for the files
								} catch (InterruptedException ignore) {	}
							}
						}
					}
					if (downloadSum) {
						// This makes a single attempt; a missing .sum file does not hold up the
						// ID.
						downloadOneFile(saveDirName, fileName +".sum", FILE_TYPE_ASCII);
					}
					nextPlease = true;
					// The ID file is written only when the ID is a multiple of 10, so a restart
					// can fetch up to 9 IDs again. For example, if 120 was saved and 127 was
					// finished, the next run resumes at 121.
					if (lastFileId % 10 == 0) { // update ID file in increments of 10 only
						idProperty.put("id", String.valueOf(lastFileId)); // write update ID to property
						writeIdProperty(); // write file ID property out to disk
					}
				} else {
					// The ID is not advanced here, so the same file name is retried after the poll
					// interval.
					nextPlease = false;
					sleepForPollInterval(); // sleep until next round of polling
				}
				// This returns to the parent so the next pass can chdir by folder name again.
				ftp.chdir(".."); // exit current date-stamped folder
			}
		} finally {
			// This loop never returns normally, so quit runs only when an exception leaves it.
			if (ftp != null) {
				ftp.quit();
			}
		}

	}
	
	/**
	 * An interrupt is logged and swallowed, which ends the sleep early.
	 */
	protected void sleepForPollInterval() {
		try {
			Thread.sleep(pollInterval);
		} catch (InterruptedException e) {
			logException("", e);
		}
	}
	
	/**
	 * Return the folder name that we need to cd into to retrieve the next file.
	 */
	private String getCurrentFolderName(int currentFileId) throws IOException, FTPException {
		String s = null;
		DateFormat f = new SimpleDateFormat("yyyyMMdd");
		nowCal.setTime(new Date()); // set to today's date
		boolean traverseDirOK = false;
		currentFolderDateCal.setTime(currentFolderDate); // date is still valid from last call? probably not, but try it
		if (!folderLocated) { // locate folder from scratch!
			while (true) {
				s = f.format(currentFolderDate);
				try {
					ftp.chdir(s); // enter date-stamped folder
					traverseDirOK = true;
					if (firstFolderLocatedDate == null) {
						firstFolderLocatedDate = currentFolderDate; // trap earliest folder found
					}
				} catch (FTPException e) {
					if (e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 || e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST2) {
						// Only when the missing folder is not today and some folder was already
						// entered does the search stop. It then falls back to the first folder
						// entered.
						if (currentFolderDateCal.get(Calendar.YEAR) < nowCal.get(Calendar.YEAR)
								|| currentFolderDateCal.get(Calendar.MONTH) < nowCal.get(Calendar.MONTH)
								|| currentFolderDateCal.get(Calendar.DATE) < nowCal.get(Calendar.DATE)) {
							if (firstFolderLocatedDate != null) { // we're not in the present day: we've established an early dated folder to work from
								currentFolderDate = firstFolderLocatedDate; // work from the earliest dated folder we've hit along the way
								currentFolderDateCal.setTime(firstFolderLocatedDate); // work from the earliest dated folder we've hit along the way
								folderLocated = true;
								break; // this dated folder might now have valid files in it
							}
						}
					}
				}
		
				// do we have valid files in the current folder? 
				try {
					String[] listing = ftp.dir(toFileNameFormat(currentFileId) + ".*", false); // get all files in current directory for this file ID
					// A single matching entry is not enough. The folder needs more than one file
					// for this ID.
					if (listing != null && listing.length > 1) { // got quite a few files
						// The result is discarded. This only checks that the first entry starts
						// with 8 digits; a failure moves the search back one day.
						Integer.parseInt(listing[0].substring(0, 8)); // a second parse and we're done
						folderLocated = true;
						break; // nice: we have files for this file ID in this folder
					} else { // sorry, no we don't, so try the previous day's folder
						currentFolderDateCal.add(Calendar.DATE, -1);
						currentFolderDate = currentFolderDateCal.getTime();
					}
				} catch (FTPException e) { // no valid files by this name: try the previous day's folder
					if (e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 || e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST2) {
						currentFolderDateCal.add(Calendar.DATE, -1);
						currentFolderDate = currentFolderDateCal.getTime();
					} else {
						// For other FTP errors the date is not changed, so the same folder is
						// retried.
						continue;
					}
				} catch (NumberFormatException e) { // couldn't parse, likely because no files listed, try another day
					currentFolderDateCal.add(Calendar.DATE, -1);
					currentFolderDate = currentFolderDateCal.getTime();
				} finally {
					if (traverseDirOK) {
						ftp.chdir(".."); // exit date-stamped folder
					}
				}
			}
		}
		// Once a folder is located, an earlier folder is kept only while it still lists more than
		// one file for the current ID. Otherwise the date moves forward one day, so IDs can run on
		// into the next day's folder.
		if (currentFileId != UNASSIGNED_INT) { // below block deals with overflow files from last day's folder
			if (currentFolderDateCal.get(Calendar.YEAR) >= nowCal.get(Calendar.YEAR)
				&& currentFolderDateCal.get(Calendar.MONTH) >= nowCal.get(Calendar.MONTH)
				&& currentFolderDateCal.get(Calendar.DATE) >= nowCal.get(Calendar.DATE)) {
				// we're searching for files in today's folder
				currentFolderDate = new Date(); // ensure that currentFolderDate is today
				currentFolderDateCal.setTime(currentFolderDate); // also update calendar instance
			} else {
				ftp.chdir(f.format(currentFolderDate)); // enter date-stamped folder
				try {
					String[] listing = ftp.dir(toFileNameFormat(currentFileId) + "*.*", false); // get all files in current directory for this file ID
					if (listing != null && listing.length > 1) { // got quite a few files
						Integer.parseInt(listing[0].substring(0, 8)); // a second parse and we're done
						// we have files for this file ID in current date-based folder
						// continue working from this date-based folder (i.e. don't change currentFolderDate)
					} else { // no files by this ID
						// roll up one day to the next folder
						currentFolderDateCal.add(Calendar.DATE, 1);
						currentFolderDate = currentFolderDateCal.getTime();

					}
				} catch (FTPException e) {
					// For reply codes other than 550 or 450, the date is left unchanged and
					// nothing is rethrown.
					if (e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 || e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST2) {
						// roll up one day to the next folder
						currentFolderDateCal.add(Calendar.DATE, 1);
						currentFolderDate = currentFolderDateCal.getTime();
					} 
				} catch (NumberFormatException e) { // couldn't parse, likely because no files listed, move to the next folder
					// roll up one day to the next folder
					currentFolderDateCal.add(Calendar.DATE, 1);
					currentFolderDate = currentFolderDateCal.getTime();
				} finally {
					ftp.chdir(".."); // exit date-stamped folder
				}
			}
		}
		s = f.format(currentFolderDate);
		return s;
	}
	
	/**
	 * Download a single file from wherever we are currently.
	 * Returns true if the file was found and downloaded.
	 */
	private boolean downloadOneFile(String saveDirName, String fileName, int fileType) throws IOException, FTPException {
		String fileFullName = saveDirName +FILE_SEPARATOR +fileName;
		String[] listing = null; // initialise listing array
		try {
			listing = ftp.dir(fileName, false); // check - does desired file exist in this directory?
		} catch (FTPException e) {
			// ignore "file does not exist" errors
			if (e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST1 || e.getReplyCode() == FTP_ERROR_FILE_OR_DIR_NOT_EXIST2) {
				; // do nothing
			} else {
				throw e;
			}
		}
		// An exact name match is required, because a listing entry that is not the file must not
		// count as found.
		if (listing != null && listing.length > 0 && listing[0].equals(fileName)) {
			try {
				if (fileType == FILE_TYPE_ASCII) {
					ftp.setType(FTPTransferType.ASCII);					
				} else {
					ftp.setType(FTPTransferType.BINARY);
				}
				ftp.get(fileFullName, fileName); // download into the local save directory
				return true;
			} catch (FTPException e) {
				// The partial file is removed after a 1 second pause. The exception is still
				// rethrown, so the whole session ends.
				File f = new File(fileFullName);
				if (f.exists()) { // clean up - remove partial file
					try {
						Thread.sleep(1000); // sleep for 1 second before deleting a file that has failed mid-way in the FTP process
					} catch (InterruptedException e1) {	}
					f.delete(); // something's gone wrong: delete partial file
				}
				throw e; // thrown this failure back up
			}
		}
		return false;
	}
	
	public static void logException(String s, Throwable e) {
		System.err.println();
		System.err.println(new Date()); // log date
		System.err.println(s);
		// The stack trace also goes to System.err, which the constructor redirects to stderr.txt.
		e.printStackTrace();
	}
	
	public static void logMessage(String s) {
		System.out.println();
		System.out.println(new Date()); // log date
		System.out.println(s);
	}
	
	/**
	 * IDs are left-padded to 8 digits, e.g. 1234 gives "00001234". Longer IDs are not cut, and -1
	 * gives null.
	 */
	private String toFileNameFormat(int fileId) {
		String s = null;
		if (fileId != UNASSIGNED_INT) {
			s = String.valueOf(fileId);
			while (s.length() < 8) {
				s = "0" + s;
			}
			return s;
		}
		return s;
	}
	
	private void writeIdProperty() throws IOException, FileNotFoundException {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(downloadDirectory +FILE_SEPARATOR +ID_FILE_NAME);
			// This replaces the whole file each time it is written.
			idProperty.store(fos, "Last announcement identifier downloaded (this file updated in increments of 10 only)");
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
}
