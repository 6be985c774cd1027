package util;

import app.project.RvProjectManager;

import com.sun.javafx.runtime.VersionInfo;
import com.sun.javafx.webkit.WebConsoleListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.Region;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.JFrame;

import license.MySurvey_versionInfo;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * The BugReportBrowser class initializes a WebView to contains the
 * Bug Report form page, and manage event raised from this form.
 */
public class BugReportBrowser extends Region {
	private static boolean s_onlineSupportState;
	private static String s_bugModelJSON;
	private final WebView browser;
	private final WebEngine webEngine;
	private static final Path BUG_FORM;
	private MySurveyTicket ticket;

	static {
		// The bug model is fetched once, when the class loads. If that fails, showForm uses the
		// external support page for the rest of the run.
		try {
			s_bugModelJSON = MySurveyTicket.getBugModel();
			s_onlineSupportState = true;
		} catch (IOException e) {
			s_onlineSupportState = false;
			Rvlog.logger.error(e.getMessage());
		}
		// Relative path, resolved against the configured application path in getBugFormURI.
		BUG_FORM = Paths.get("PROGRAMDATA", "RESOURCES", "bug_report", "bug_form.html");
	}

	/**
	 * Instantiates a new BugReportBrowser
	 * create a webview for bug report
	 * redirects the browser colsole log with logger
	 * set the param for the confirmation box
	 */
	public BugReportBrowser() {

		browser = new WebView();
		webEngine = browser.getEngine();

		Rvlog.logger.info("Start WebView for Bug Report form, location : {}", BUG_FORM.toString());

		webEngine.setConfirmHandler(confirmText -> setConfirmBox(confirmText));

		webEngine.getLoadWorker().stateProperty().addListener((ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue) ->  {
			
			// The listener sees every page the engine loads. Setup runs only for the form page,
			// and only the file name is compared.
			Boolean isFormPage = new File(webEngine.getLocation()).getName().equals(BUG_FORM.getFileName().toString());
			if (!isFormPage)
				return;


			if (Worker.State.SUCCEEDED == newValue) {
				Rvlog.logger.info("Success loading");
				// getJsConnector exists only once the page has loaded, so scripting waits for
				// SUCCEEDED.
				JSObject window = (JSObject) webEngine.executeScript("window");
				JSObject jsConnector = (JSObject) webEngine.executeScript("getJsConnector()");
				try {
					Rvlog.logger.info("Load Preffiled fields");
					getPrefilledFields().entrySet()
							.forEach(entry -> jsConnector.call("loadPrefilledField", entry.getKey(), entry.getValue()));
					// create a ticket Object of MySurveyTicket,
					// and export to the HTML page through the variable javaMySurveyTicket
					ticket = new MySurveyTicket();
					// The field keeps a Java reference to the object handed to the page.
					window.setMember("javaMySurveyTicket", ticket);
				} catch (IOException|JSException e) {
					Rvlog.logger.error(e.getMessage());
				}

			}
		});

		// Webkit console.logs are redirected to JVM console and written into the
		// log file.
		WebConsoleListener.setDefaultListener(new WebConsoleListener() {
			@Override
			public void messageAdded(WebView webView, String message, int lineNumber, String sourceId) {
				// Strips everything up to RESOURCES so log entries show a short source path.
				Rvlog.logger.info("({}:{}) {}", sourceId.replaceFirst(".*/RESOURCES/", ""), lineNumber, message);
			}
		});

		// Loading comes after the handlers are registered, so the first state changes are not
		// missed.
		webEngine.load(getBugFormURI(BUG_FORM.toString()));
		Rvlog.logger.info("WebKit version : {}",webEngine.getUserAgent());
		Rvlog.logger.info("JavaFX Version : {}", VersionInfo.getVersion());
		Rvlog.logger.info("JavaFX Runtime Version : {}", VersionInfo.getRuntimeVersion());

		getChildren().add(browser);
	}

	/**
	 * Generate the URI of the HTML File from the configured application path
	 *
	 * @param destination the Destination of the HTML file
	 */
	private static String getBugFormURI(String destination) {
		Path path = Paths.get(RvConfiguration.getcurrent().get_APPLICATION_PATH());
		return path.resolve(destination).toUri().toString();

	}
	
	/**
	 * create a confirmation box to return the user choice, parsing the param
	 *
	 * @param confirmText the Confirm text passed from the JS call
	 */
	private static Boolean setConfirmBox(String confirmText) {
		Rvlog.logger.info("Confirm Box Param : {}", confirmText);
		Dialog<ButtonType> confirm  = new Dialog<ButtonType>(); 

		confirm.getDialogPane().setContentText(confirmText);
		
		
		String yesButton = RvTranslation.getString("Base.YES");
		String noButton = RvTranslation.getString("Base.NO");

		confirm.getDialogPane().getButtonTypes().addAll(
				new ButtonType(yesButton, ButtonBar.ButtonData.YES),
				new ButtonType(noButton, ButtonBar.ButtonData.NO));

		// Only the YES button data counts as a default button, so this returns true only for the
		// yes choice.
		return confirm.showAndWait().get().getButtonData().isDefaultButton();
	}

	@Override
	protected void layoutChildren() {
		double w = getWidth();
		double h = getHeight();
		layoutInArea(browser, 0, 0, w, h, 0, HPos.CENTER, VPos.CENTER);
	}

	@Override
	protected double computePrefWidth(double height) {
		// Matches the 750x500 scene built in openEmbeddedForm.
		return 750;
	}

	@Override
	protected double computePrefHeight(double width) {
		return 500;
	}

	/**
	 * Get the prefilled fields for the form
	 *
	 * @return a map of Field and Value for search information
	 */
	private HashMap<String, String> getPrefilledFields() {

		// Requires a current project manager with a main project.
		String projectName = RvProjectManager.getCurrent().getMainProject().getName();
		String version = MySurvey_versionInfo.getMySurveyVersion();
		String contactEmail = RvConfiguration.getcurrent().getContactEmailSupport();
		Rvlog.logger.debug("Loading prefilled field email : " + contactEmail);

		HashMap<String, String> prefilledFields = new HashMap<>();

		// field_name, field_value
		prefilledFields.put("cf_site_dexploitation", projectName);
		prefilledFields.put("cf_version_du_logiciel_mysurvey", version); 
		prefilledFields.put("email", contactEmail); 

		return prefilledFields;

	}

	/**
	 * Open the bugReport form 
	 */
	public static void showForm() {
		if (s_onlineSupportState)
			openEmbeddedForm();
		else
			HyperPath.open(HyperPath.toURI("https://helpdesk.example/fr/support/home", true));
	}

	/**
	 * Close the bugReport frame
	 */
	public static void closeFrame() {
		// The window closes only after the user confirms.
		if (setConfirmBox(RvTranslation.getString("BugReport.ttc.quit"))) {
			BugReportWindow.getCurrent().windowClosing(null);
		}
	}

	/**
	 * Initializes the bugReport form
	 */
	private static void openEmbeddedForm() {
		JFrame frame = BugReportWindow.show();

		Rvlog.logger.info("Create Bug Report Panel");
		// Creating a JFXPanel starts the JavaFX runtime, which Platform.runLater below depends on.
		JFXPanel bugReportPanel = new JFXPanel();
		frame.add(bugReportPanel);
		
		// The WebView has to be built on the JavaFX thread, so it is created here rather than on
		// the calling thread.
		Platform.runLater(() -> {
			Rvlog.logger.info("Init Bug Report Browser");
			BugReportBrowser bugReport = new BugReportBrowser();
			Scene scene = new Scene(bugReport, 750, 500);
			bugReportPanel.setScene(scene);
		});


		// keep the JavaFX runtime alive when its last window is closed
		Platform.setImplicitExit(false);
	}

	public static boolean getOnlineSupportState() {
		return s_onlineSupportState;
	}

}
