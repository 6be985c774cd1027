package main.launch;

import app.deitem.RvDEItem;
import app.project.MySurveyProject;

import demolition.RvDemoManager;

import io.project.IRvProject;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import javax.swing.JOptionPane;

import main.MySurvey_Core;
import main.launch.licenceagreement.Dialog_UsageAgreement;

import org.apache.logging.log4j.util.Strings;

import preferences.PerformanceRepresentation;
import preferences.Translation;

import rv3D.Nullable;

import settings.RvGraphicalSettings;

import system.MySurveyConfiguration;

import tasks.RvTask;

import tuples.Points;

import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;

import view.pov.RvPanelPointOfView;

/**
 * This class aims to load the main class of the MySurvey, using non EDT Thread
 */
public class MySurveyTaskLoadApplication extends RvTask {
	private MySurvey_Core core;
	private MySurveyConfiguration m_MySurvey_Config;
	private final MySurveyProject m_project;
	private String ApplicationTitle = "";
	private Map<String, String> m_args;
	private MySurveySplashScreen m_frame;

	/**
	 * @param mySurveyConfigParam
	 * @param core
	 * @param frameSplash
	 * @param appTitleParam
	 * @param args
	 * @param project
	 */
	public MySurveyTaskLoadApplication(MySurveyConfiguration mySurveyConfigParam, MySurvey_Core core, MySurveySplashScreen frameSplash, String appTitleParam, Map<String, String> args, MySurveyProject project) {
		// dont show this task in default GUI TASK MANAGER
		super(null);

		// A project is required; this is rejected before any field is assigned.
		if (project == null) {
			throw new IllegalArgumentException("Tried to Start MySurvey without a project... That's illegal");
		}

		m_MySurvey_Config = mySurveyConfigParam;
		this.core = core;
		this.m_project = project;
		// The splash gets progress both as the listener and through setPercent.
		m_progressListener = frameSplash;
		m_frame = frameSplash;
		ApplicationTitle = appTitleParam;
		m_args = args;
	}

	@Override
	public Integer doInBackground() {
		/** ETAPE 0 : loadconfig **/
		setProgress(0);
		// This is a fixed literal, not taken from Translation.
		setLabelText("Démarrage de l'application");

		Rvlog.logger.debug("--> MySurveyTaskLoadApplication : loadSitePathAndCreateAppState...");
		try {

			// Check whether user has accepted usage agreement before launching the application.
			boolean shouldCheckLicenceAgreement = Feature.LICENCE_AGREEMENT.isAllowed();
			// The agreement check runs before the app state and GUI are built, so the dialog
			// appears first.
			if (shouldCheckLicenceAgreement) {
				// Retrive the date of last accepted usage agreement
				String dateOfLastLicAgreementStr = m_MySurvey_Config.get_LICENSEAGREEMENT();
				Date dateOfLastLicAgreement = null;
				// A blank stored date counts as never accepted. A non-blank date that cannot be
				// parsed throws ParseException, which exits with status 1.
				if (Strings.isNotBlank(dateOfLastLicAgreementStr)) {
					dateOfLastLicAgreement = RvConfiguration.getLicenseDateFormat().parse(dateOfLastLicAgreementStr);
				}
				// Retrieve the version date of current usage agreement
				Path pathToLicAgreementFile = Dialog_UsageAgreement.getAppropriateLicLanguage(m_MySurvey_Config);
				Date licAgreementFileVersionDate = RvConfiguration.parseLicAgreementDate(pathToLicAgreementFile);
				// Show license if user has never accepted it or it the user hasn't accepted this version
				boolean hasNeverBeenAccepted = (dateOfLastLicAgreement == null || "".equals(dateOfLastLicAgreementStr));
				// The dialog is shown when the agreement was never accepted or was accepted
				// strictly before the file's version date; the same date does not show it again.
				// Short-circuit evaluation keeps the null date from reaching before().
				if (hasNeverBeenAccepted || dateOfLastLicAgreement.before(licAgreementFileVersionDate)) {
					Dialog_UsageAgreement.createAndShow(pathToLicAgreementFile, m_MySurvey_Config);
				}
			}

			/*** Steps 1 and 2 : loadSitePathAndCreateAppState **/
			core.loadSitePathAndInitAppState(m_project, this);
		}

		catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			// A reflective failure while building the app state ends the process with status 1.
			Rvlog.logger.error("could not create the app state (check that constructor signaturehasn't changed recently)");
			Rvlog.logger.error(Rvlog.toString(e));
			System.exit(1);
		} catch (ParseException e) {
			Rvlog.logger.error("Last date of license acceptance is corrupted");
			Rvlog.logger.error(Rvlog.toString(e));
			System.exit(1);
		}

		/*** Steps 3 and 4 : createDefaultApplicationGUI **/
		try {

			// recheck Function Features after the app state has been initialised
			RvFunctionManager.recheck_features();
			MySurveyConfiguration conf = core.get_MySurvey_Configuration();
			Path appDataPath = conf.get_OS_USER_APPLICATION_DATAPATH();

			// read configuration into PerformanceRepresentation
			if (!conf.isResetUserConfiguration()) {
				// When a reset is requested, performance.conf is deleted and defaults are used. A
				// failed delete is only logged and startup goes on.
				PerformanceRepresentation.init(appDataPath);
			} else {
				// Delete the configuration file
				Path perfSettingPath = appDataPath.resolve("performance.conf");
				File perfFile = perfSettingPath.toFile();
				if (perfFile.exists()) {
					boolean deleteResult = perfFile.delete();
					if (!deleteResult) {
						Rvlog.logger.error("couldn't delete performance settings");
					}
				}
				PerformanceRepresentation.init();
			}

			// determine thresholds for displaying stations and items
			double maxDistance = RvGraphicalSettings.getMaxDistanceObjects();
			double distance = core.appState().configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", maxDistance);
			// The stored threshold is capped at the computed maximum, e.g. stored 500 with max 300
			// gives 300, and a missing key gives the max. No GUI update is triggered because the
			// GUI is only created further down.
			core.appState().setItemDisplayDistanceThreshold(Math.min(distance, maxDistance), false /*
																		 * do not trigger an update of
																		 * the GUI
																		 */);

			maxDistance = RvGraphicalSettings.getMaxDistanceStations();
			distance = core.appState().configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", maxDistance);
			core.appState().setStationDisplayDistanceThreshold(Math.min(distance, maxDistance), false /*
																		 * do not trigger an update of
																		 * the GUI
																		 */);

			Rvlog.logger.info("Perf mode : " + (RvGraphicalSettings.IS_HIGHPERF ? "YES" : "NO"));
			Rvlog.logger.info("calculated max station distance : " + RvGraphicalSettings.getMaxDistanceStations());
			distance = core.appState().configurationManager().getDouble("STATION DISPLAY DISTANCE THRESHOLD", maxDistance);
			Rvlog.logger.info("retained station distance : " + distance);

			Rvlog.logger.info("calculated max item distance : " + RvGraphicalSettings.getMaxDistanceObjects());
			distance = core.appState().configurationManager().getDouble("ITEM DISPLAY DISTANCE THRESHOLD", RvGraphicalSettings.getMaxDistanceObjects());
			// Called only for its effect; the returned instance is not kept.
			RvDemoManager.getInstance();
			Rvlog.logger.info("retained item distance : " + distance);
			Rvlog.logger.info("");

			Rvlog.logger.info("********************************");
			Rvlog.logger.debug("--> MySurveyTaskLoadApplication : createDefaultApplicationGUI...");
			core.createDefaultApplicationGUI(this, 40, ApplicationTitle);

			// -- 3. do after having adapted the GUI; seen by the CORE in the global user data
			// manager
			Rvlog.logger.debug("--> MySurveyTaskLoadApplication : setUserName...");
			core.appState().setUserName(m_MySurvey_Config.get_USER_NAME());

			RvConfigurationManager mgr = new RvConfigurationManager();
			mgr.setConfigurationItem("USER ID", 1);
			mgr.setConfigurationItem("DEDICATED TASK PROGRESSION", 20);
			mgr.setConfigurationItem("TASK", this);
			mgr.setConfigurationItem("action", "before_adapt_gui");
			// -- 4. project after having set the user name; launches a panel holding the GUI
			mgr.setConfigurationItem("rootDir", m_MySurvey_Config.get_COMPUTED_USER_PATH(m_project, false));

			Rvlog.logger.debug("--> MySurveyTaskLoadApplication : setUserContextAndLaunch...");

            // apply the command line parameters
            core.AcceptParams(m_args, mgr);
			// If the launch fails, the user sees an error dialog, a shutdown is attempted and the
			// task returns -1 without calling System.exit.
			if (!core.setUserContextAndLaunch(mgr, m_project)) {
				String msg = Translation.getString("MySurveySplashScreen.ttc.fatalError");
				Rvlog.logger.error(msg);
				JOptionPane.showMessageDialog(null, msg, "ERROR", JOptionPane.ERROR_MESSAGE);
				core.appState().tryToShutDown();
				return -1;
			}
			core.getFrame().setFocusable(true);
			core.getFrame().setFocusTraversalKeysEnabled(true);

			userDataManager().setConfigurationItem("CORE", core);
			// overwrite POINT AT configuration item
			Object lookAt = mgr.getConfigurationItem("POINT AT");
			// POINT AT may arrive as an item or a point and is stored back as a Point3d, which the
			// Point3d lookup below requires. An item also supplies its project, while a plain
			// point clears it.
			if (lookAt instanceof RvDEItem) {
				mgr.setConfigurationItem("POINT AT", ((RvDEItem) lookAt).getBoundingBox().center());
				mgr.setConfigurationItem("POINT AT REF PROJECT", ((RvDEItem) lookAt).getRelatedProject());
			} else if (lookAt instanceof Points.Point3d) {
				Points.Point3d pos = (Points.Point3d) lookAt;
				mgr.setConfigurationItem("POINT AT", pos);
				mgr.setConfigurationItem("POINT AT REF PROJECT", null);
			}

			// LOCATOR takes precedence; POINT AT is used only when no LOCATOR was given.
			if (mgr.containsConfigurationItem("LOCATOR")) {
				core.appState().setPovPanel(mgr);
			}
			// else, try to point at the requested element
			else if (mgr.containsConfigurationItem("POINT AT")) {
				RvPanelPointOfView povView = RvPanelPointOfView.getLatestActive();
				// Without an active view, the point-at request is dropped.
				if (povView != null) {
					Points.Point3d eye = new Points.Point3d();
					// The current eye position is kept and only the target changes.
					povView.canvas().getLookAtParameters(null, eye, null, null);
					Points.Point3d pointAt = mgr.get("POINT AT", Points.Point3d.class);
					IRvProject srcProject = (IRvProject) mgr.getConfigurationItem("POINT AT REF PROJECT");
					povView.canvas().setLookAt(eye, null, pointAt, srcProject, true, false);
				}
			}

			/*** Step 6 : core.finalizeParams (connexions, update status of functions,...) **/
			core.finalizeParams();

			// change systemManagerUI menu
			core.finalizeStartup();

			/* init applicationReadyHook in AppState */
			core.appState().appReady(this);

			// Reached only on the success path; the splash is hidden after progress reaches 100.
			setProgress(100);

			m_progressListener.end();
			return 0;
		} catch (Exception e) {
			// Any other exception in the GUI phase ends the process with status 1.
			Rvlog.logger.error("irrecoverable error at lauch");
			Rvlog.logger.error(Rvlog.toString(e));
			System.exit(1);
			return -1;
		}
	}

	@Override
	public void setPercent(@Nullable Float fPercent) {
		// Also drives the splash bar; fPercent may be null.
		super.setPercent(fPercent);
		// SET PROGRESS BAR PERCENT OF SPLASHSCREEN
		RvUtilComponent.setProgressTaskBar(m_frame, fPercent);
	}
}
