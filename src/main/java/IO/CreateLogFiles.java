/*
 * Sets up the main application logger in the project's user folder and writes a startup banner
 * into it. The banner covers build, memory, operating system, JVM, user and project details. The
 * logger must be initialized before any of the Rvlog.logger calls that createlogs makes. A
 * separate helper runs the Windows dxdiag tool into a text file and extracts the display-device
 * section from that report.
 */
package IO;

import app.project.MySurveyProject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import license.MySurvey_versionInfo;

import main.launch.MySurvey_ProjectLaunchFile;

import org.apache.logging.log4j.Level;

import system.MySurveyConfiguration;
import system.MySurveyUser;

import util.RvMemoryUtil;
import util.RvUtilFile;
import util.logging.Rvlog;

/**
 * classe de classe statique utilisee pour gerer les logs et les erreurs
 * 
 */
public class CreateLogFiles {

	private CreateLogFiles() {
		// classe utilitaire de classe statique
	}


	/**
	 * Initialise le logger principal dans le dossier "log" du chemin utilisateur
	 * du projet, puis y ecrit les informations sur la version de MySurvey, le
	 * systeme, la JVM, l'utilisateur et le projet.
	 * 
	 * @param mySurveyUser
	 * @param mySurveyConfig
	 * @param project
	 * @param startLevelForFile  the level for the file logger
	 * @return the error log file
	 */
	public static Path createlogs(MySurveyUser mySurveyUser,
			MySurveyConfiguration mySurveyConfig, MySurveyProject project, Level startLevelForFile) {

		// main error log file fullpathname
		Path errlogName = RvUtilFile.PATH_EMPTY;

		// This lookup runs outside the try block, so an exception here propagates to the caller
		// instead of being logged.
		Path userPath = mySurveyUser.getHostConfigForProject(mySurveyConfig.get_HOSTCOMPUTER_NAME(), project).getUserPath();

		
		String mySurveyVersion = MySurvey_versionInfo.getMySurveyVersion();
		String mySurveyDate = MySurvey_versionInfo.getMySurveyVersionDate();
		String mySurveyPlatform = MySurvey_versionInfo.getMySurveyPlatform();

		try {
			Date dt = new Date(); // current date time
			// The time part HH_mm.ss is rewritten with h and m, so 14_05.09 becomes 14h05m09. The
			// date part contains neither character and is left unchanged.
			String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt);

			fdt = fdt.replace("_", "h");
			fdt = fdt.replace(".", "m");


			// initialize the systeme logger that will also be used later for sub logs files
			Path logpathInUserFolder = userPath.resolve("log");
			// Initialization must come before every logger call below. Its return value is the
			// error log path handed back to the caller, which stays RvUtilFile.PATH_EMPTY if an
			// exception is thrown before this assignment.
			errlogName = Rvlog.initialize(logpathInUserFolder, startLevelForFile);

			// start writing logs
			Rvlog.logger.info("*************************************************");
			Rvlog.logger.info("Starting MySurvey : " +
					fdt);
			Rvlog.logger.info("MySurvey version  : " +
					mySurveyVersion + "   Date: " + mySurveyDate);
			Rvlog.logger.info("MySurvey platform : " +
					mySurveyPlatform);

			Rvlog.logger.info("--------------------------------------------------");
			Rvlog.logger.info("**   System informations   **");

			long lval = RvMemoryUtil.Get_OSTotalMemory_bytes();
			Rvlog.logger.info("amount of total physical memory : " +
					RvMemoryUtil.bytesToStringMO(lval) + " Mb");

			lval = RvMemoryUtil.Get_OSFreeMemory_bytes();
			Rvlog.logger.info("amount of free physical memory  : " +
					RvMemoryUtil.bytesToStringMO(lval) + " Mb");

			String msg = "JVM Memory (Mbytes): ";
			// Integer division by 1024 twice truncates bytes to whole megabytes; for example
			// 157286400 bytes gives 150.
			long freemem_MB = Runtime.getRuntime().freeMemory() / 1024 / 1024;
			msg += "Free= " + freemem_MB;
			long maxMemory_MB = Runtime.getRuntime().maxMemory() / 1024 / 1024;
			msg += "  Max= "
					+ (Runtime.getRuntime().maxMemory() == Long.MAX_VALUE ? "no limit" : maxMemory_MB);
			// totalMemory is the heap currently reserved by the JVM, and it is reported under the
			// "In use" label.
			long maxmem_MB = Runtime.getRuntime().totalMemory() / 1024 / 1024;
			msg += "  In use= " + maxmem_MB;
			Rvlog.logger.info(msg);

			Rvlog.logger.info("--------------------------------------------------");
			Rvlog.logger.info("**  Environment Properties   **");
			Rvlog.logger.info("os.name: " + System.getProperty("os.name"));
			Rvlog.logger.info("os.version: " + System.getProperty("os.version"));
			Rvlog.logger.info("os.arch: " + System.getProperty("os.arch"));
			Rvlog.logger.info("file.encoding: " + System.getProperty("file.encoding"));
			Rvlog.logger.info("user.name: " + System.getProperty("user.name"));
			Rvlog.logger.info("user.home: " + System.getProperty("user.home"));
			Rvlog.logger.info("user.dir: " + System.getProperty("user.dir"));
			Rvlog.logger.info("user.timezone: " + System.getProperty("user.timezone"));
			Rvlog.logger.info("user.country: " + System.getProperty("user.country"));
			Rvlog.logger.info("user.language: " + System.getProperty("user.language"));
			
			// USERDOMAIN is read from the environment and prints as null wherever the variable is
			// not set.
			Rvlog.logger.info("USERDOMAIN: " + System.getenv("USERDOMAIN"));

			Rvlog.logger.info("COMPUTER : " + mySurveyConfig.get_HOSTCOMPUTER_NAME());

			Rvlog.logger.info("--------------------------------------------------");
			Rvlog.logger.info("**  Java System Properties  **");
			Rvlog.logger.info("sun.boot.library.path: " +
					System.getProperty("sun.boot.library.path"));
			Rvlog.logger.info("java.home: " + System.getProperty("java.home"));
			Rvlog.logger.info("java.vm.name: " + System.getProperty("java.vm.name"));
			Rvlog.logger.info("java.vm.specification.version: " +
					System.getProperty("java.vm.specification.version"));
			Rvlog.logger.info("java.vm.version: " + System.getProperty("java.vm.version"));
			Rvlog.logger.info("java.version: " + System.getProperty("java.version"));
			Rvlog.logger.info("java.runtime.version: " + System.getProperty("java.runtime.version"));
			Rvlog.logger.info("java.library.path: " + System.getProperty("java.library.path"));
			Rvlog.logger.info("java.class.version: " + System.getProperty("java.class.version"));
			Rvlog.logger.info("java.awt.graphicsenv: " +
					System.getProperty("java.awt.graphicsenv"));

			boolean bLogGraphicsCard = false;
			
			// The dxdiag extract is gathered and logged only when bLogGraphicsCard is true.
			if (bLogGraphicsCard) {
				String gpuInfo = getGraphicCardInfo();
				Rvlog.logger.info("--------------------------------------------------");
				Rvlog.logger.info("**  Graphic card information **");
				Rvlog.logger.info("**");
				Rvlog.logger.info(gpuInfo);
				Rvlog.logger.info("--------------------------------------------------");
			}

			// ----- basic warnings if something to display -----------
			if (mySurveyConfig.isResetUserConfiguration()) {				
				// These lines are written only when a configuration reset was requested, to record
				// why the user's configuration files were skipped.
				Rvlog.logger.info("--------------------------------------------------");
				Rvlog.logger.info("-> RESETING the user's configuration files (requested by the 'resetUserConfig' feature)");
				Rvlog.logger.info("   The User's conf file in his %appdata% path and related to the project is not loaded.");
				Rvlog.logger.info("   The User's 'mySurvey.conf' file in his project's UserPath is not loaed");
			}

			// info on last opened project
			File userXmlFile = MySurvey_ProjectLaunchFile.get_XML_File( 
					mySurveyConfig.get_OS_USER_APPLICATION_DATAPATH(), 
					mySurveyUser.get_User_ProjectLaunchFileName(project));

			Rvlog.logger.info("--------------------------------------------------");
			Rvlog.logger.info("** Project informations **");
			// The launch file path is built from the OS application-data path and a per-project
			// file name, and only its location is logged.
			Rvlog.logger.info("User's project saved launch file : " + userXmlFile.getAbsolutePath());

			msg = mySurveyUser.wasMainProjectNew() ? "New user created: "
					: "Existing user : ";
			msg += mySurveyUser.getMSUserName() + " ("
					+ mySurveyUser.getOSLogin() + ")";

			Rvlog.logger.info(msg);

			// informations on main project if defined
			if (project != null) {
				// Project details are logged only when a project was supplied; otherwise a
				// placeholder line is written.
				Rvlog.logger.info("Project path: " + project.getPath());
				Rvlog.logger.info("Project creator version: " + project.getGENERATOR_VERSION());
				Rvlog.logger.info("Project creation date: " + project.getProductionDate());
				Rvlog.logger.info("MySurvey targeted version: " + project.getGENERATOR_MYSURVEYVersion());

				Rvlog.logger.info("Project name: " + project.getName());
				Rvlog.logger.info("Project site owner: " + project.getProjectOwner());
				Rvlog.logger.info("Project customer: " + project.getCustomer());
				Rvlog.logger.info("Producer: " + project.getProducer());
				Rvlog.logger.info("Project survey date: " + project.getSurveyDate());

				Rvlog.logger.info("Project stations : " + project.getStations());
			} else
				Rvlog.logger.info("-- No defined Project --");
		
			Rvlog.logger.info("--------------------------------------------------");
			Rvlog.logger.info("** MySurvey  loading **");
			
		} catch (Exception ex) {

			// Any exception while writing the banner is logged through Rvlog rather than rethrown,
			// so startup continues with whatever part of the banner was already written.
			Rvlog.logger.error(Rvlog.toString(ex));
						
		}

		return errlogName;
	}

	/**
	 * lance dxdiag pour ecrire ses informations dans un fichier texte, puis
	 * en extrait les lignes utiles sur la carte graphique
	 */
	public static String getGraphicCardInfo() {

		// Collects the extracted lines, and stays empty if the report has no Display Devices
		// section.
		String strInfo = "";

		// dxdiag writes its text report to this path relative to the working directory, and the
		// same path is read back below.
		String filePath = "./foo.txt";

		try {
																											
			// dxdiag is launched through cmd.exe, so this only works on Windows; elsewhere start
			// throws IOException and null is returned. The /t switch makes dxdiag save a text
			// report to the given file.
			ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c",
					 "dxdiag", "/whql:off", "/t", filePath);

			System.out.println("-- Executing dxdiag command --");

			Process p = pb.start();
			// waitFor blocks until dxdiag exits, so the report is complete before it is read.
			p.waitFor();

		} catch (InterruptedException e) {
			// On interruption, the thread's interrupt flag is restored and null is returned.
			Thread.currentThread().interrupt();
			return null;
		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return null;
		}

		// try-with-resources
		try (BufferedReader buf = new BufferedReader(new FileReader(
				filePath));) {
			String line;

			System.out.println(String.format("-- Printing %1$1s info --",
					filePath));

			// parse file, search for interresting informations
			while ((line = buf.readLine()) != null) {
				// Each Display Devices section is kept in turn. That is its header and the card
				// name line, then one skipped line, then every line up to the next dashed
				// separator or the end of file, leaving out DXVA2 and Deinterlace lines.
				if (line.trim().startsWith("Display Devices")) {

					strInfo += line + "\n";

					line = buf.readLine(); // Card Name: xxxxxxxxxx
					strInfo += line + "\n";

					line = buf.readLine(); // Manufacturer line, skipped

					while (((line = buf.readLine()) != null)
							&& !line.trim().startsWith("-----")) {

						if (line.trim().startsWith("DXVA2")
								|| (line.trim().startsWith("Deinterlace")))
							continue;
						strInfo += line + "\n";
					}
					System.out.println("-- End of useful graphic card info --");
				}

			}

		} catch (IOException e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			// A missing or unreadable report also yields null, so callers must handle null as well
			// as an empty string.
			return null;
		}

		return strInfo;

	}
	
}
