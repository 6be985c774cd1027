/*
 * Appends access records to a per-user, per-host, per-project file in the configured access-log
 * directory. Both public entry points lead to one private writer. That writer builds the file
 * name, creates the directory if needed and appends the record. A call with a null diff starts a
 * new line holding the opening record. A later call with a diff appends a closing stamp to the end
 * of that same line, so calls are expected in open-then-close order.
 */
package IO;

import app.project.MySurveyProject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.gen.RvUtilDate;
import util.logging.Rvlog;
import util.orga.LicenceVersion;

/**
 * classe de classe statique utilisee pour gerer l'acces a un projet: historique ... 
 *
 */
public class AccessLog {

	private AccessLog() {
		// classe utilitaire de classe statique
	}

	/**
	 * Writes a stamp for a bare project identifier, passing no last-opened date.
	 */
	public static boolean writeStartStampFile(MySurveyConfiguration config,
			String projectID, long[] diff)
	{
		return writeStartStampFile(config, diff, null, projectID );
	}
	
	public static boolean writeStartStampFile(MySurveyConfiguration config,
			MySurveyProject project, long[] diff) {
		File logFile = null;
		// A null or unnamed project gets no stamp, and false is returned before any file is
		// touched.
		if (project == null || project.getName().equals("")) {
			return false;
		}
		Date lastOpenedDate = project != null ? project.getLastOpenedDate() : null;
		String projectID = project != null ? project.getProjectID() : null; 
		
		return writeStartStampFile(config, diff, lastOpenedDate, projectID );
	}
	
	private static boolean writeStartStampFile(MySurveyConfiguration config, long[] diff, Date lastOpenedDate, String projectID) 
	{
		File logFile;
		MySurveyUser user = config.getUser();
		
		
		// defining directory and main log filename
		String pathStr = config.get_APPLICATION_ACCESSLOG_PATH();
		File path = new File(pathStr);

		String sepKey = "_"; // sep between keywords
		String fname = user.getOSLogin() + sepKey + config.get_HOSTCOMPUTER_NAME();
		// The file name is login_host#projectID.log, so each user on each machine keeps a separate
		// file per project.
		fname = fname + "#" + projectID;
		logFile = new File(pathStr, fname + ".log");

		Rvlog.logger.debug(String.format("Writing access log into: %s", logFile.getAbsolutePath()));
		
		// create directory if necessary, then write data ***
		if ( existsOrCreate(path)
				&& writeStartingData(config, lastOpenedDate, projectID, diff, logFile, user, config.get_HOSTCOMPUTER_NAME()) )
			return true;
		else
		{
			Rvlog.logger.error(String.format("cant write accessLogFile: %s", logFile.getAbsolutePath()));
			return false;
		}
	}

	// cree le repertoire si necessaire
	private static boolean existsOrCreate(File path)
	{
		if (!path.exists()) {
			boolean success = path.mkdirs();
			return success;
		}
		return true;
	}

	private static boolean writeStartingData(MySurveyConfiguration config, Date lastOpenedDate, String projectID, long[] diff, File logFile, MySurveyUser user, String hostComputer)
	{
		String fdt = RvUtilDate.getDateSorting();
		String content = "";
		
		String sep = ";";
		
		// A non-null diff marks the closing stamp and must hold at least four values, printed as
		// a:b:c:d; for example {0,2,15,7} gives 0:2:15:7.
		boolean isApplicationClosing = (diff != null);
		if (!isApplicationClosing) {
			String licname = config.getLicenseManager() != null ? config.getLicenseManager().getLicenseVersionName() : LicenceVersion.UNDEFINED.getName();

			content = fdt
					+ sep
					+ user.getMSUserName()
					+ sep
					+ hostComputer
					+ sep
					+ licname
					+ sep
					+ projectID;
		} 
		else
		{
			// only used at the application closing event
			String timeSpanstr = String.format("%d:%d:%d:%d", diff[0], diff[1], diff[2], diff[3]);

			content = sep + fdt + sep + timeSpanstr;
		}

		// The FileWriter opens in append mode, so earlier records in the file are kept.
		try (PrintWriter fw = new PrintWriter(
				new BufferedWriter(new FileWriter(logFile.getAbsolutePath(), true)));) {			
			
			// The newline is written before the opening record, not after it, so the closing
			// stamp, which prints no newline, lands on the same line.
			if (!isApplicationClosing)
				fw.println(""); 

			fw.print(content);
			// checkError flushes the buffer and reports write failures, which PrintWriter
			// otherwise swallows.
			if (fw.checkError())
				return false;

			return true;

		} catch (IOException e) {
			return false;
		}		
	}
	

}
