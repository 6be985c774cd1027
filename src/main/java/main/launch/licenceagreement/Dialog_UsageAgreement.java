/*
 * Shows a license agreement read from a localized file and keeps the user in it until they agree
 * or quit the application. getAppropriateLicLanguage finds the file by user language, and show
 * renders it as HTML in a modal option dialog with localized Agree and Cancel buttons. Agreeing
 * stores the license version date in the configuration through agreeAction. Cancel asks for
 * confirmation in abortAgreement and exits the process when the user confirms.
 */
package main.launch.licenceagreement;

import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import system.MySurveyConfiguration;

import util.MarkDownUtil;
import util.RvDebug;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.config.RvConfiguration;
import util.logging.Rvlog;

public class Dialog_UsageAgreement {
	
	/**
	 * A relative path, resolved against the working directory in development and appended to the
	 * application path otherwise.
	 */
	private static final Path LICAGREEMENT_FOLDER_PATH = Paths.get("PROGRAMDATA/cgu");


	public static void createAndShow(Path toLicAgreementFolder, MySurveyConfiguration msConfig) {
		Dialog_UsageAgreement toLicDialog = new Dialog_UsageAgreement();
		toLicDialog.show(toLicAgreementFolder, msConfig);
	}

	private void abortAgreement(JDialog dialog) {
		int confirm = JOptionPane.showOptionDialog(dialog, 
				RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogText"), 
				RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogTitle"), 
				JOptionPane.YES_NO_OPTION, 
				JOptionPane.QUESTION_MESSAGE, 
				null, 
				null, 
				null);

		if (confirm == JOptionPane.YES_OPTION) {
			// Confirmation ends the whole process with status -2; answering No leaves the
			// agreement dialog open.
			System.exit(-2);
		}
	}

	private void agreeAction(Date licVersionDate, MySurveyConfiguration msConfig) {
		if(msConfig != null) {
			// The date is stored as text in the configured license date format; with no
			// configuration nothing is recorded.
			msConfig.set_LICENSEAGREEMENT(RvConfiguration.getLicenseDateFormat().format(licVersionDate));
		}
	}

	public static Path getAppropriateLicLanguage(MySurveyConfiguration msConfig) {
		/* In dev mode, the license folder is read relative to the working directory,
		 * otherwise relative to the application path
		 */
		File licFolder = null;
		if(RvDebug.isDevelopmentEnvironment())
			licFolder = LICAGREEMENT_FOLDER_PATH.toFile();
		else
			licFolder = new File(msConfig.get_APPLICATION_PATH() + LICAGREEMENT_FOLDER_PATH.toString());
		
		Rvlog.logger.info("check CGU in : " + licFolder.toString());

		if (licFolder.isDirectory()) {
			// The first entry whose name contains the user language code is returned, so listing
			// order decides between several matches.
			for (File file : licFolder.listFiles()) {
				if(msConfig != null && file.getName().contains(MySurveyConfiguration.get_USERLANGUAGE()))
					return file.toPath();
			}
		}

		// This is reached both when the folder is missing and when no file matches the language;
		// the modal error dialog blocks, then null is returned, which show handles by logging and
		// returning.
		Rvlog.logger.error(LICAGREEMENT_FOLDER_PATH + " isn't a folder. Please give the license agreement's folder path.");
		JOptionPane errorPane = new JOptionPane(
				RvTranslation.getString("Dialog_UsageAgreement.ttc.Error"), 
				JOptionPane.PLAIN_MESSAGE, 
				JOptionPane.YES_NO_OPTION, 
				null, new String[] { "OK" }, null);
		JDialog errorMessage = errorPane.createDialog(RvTranslation.getString("Dialog_UsageAgreement.ttc.ErrorDialogTitle"));
		errorMessage.setModal(true);
		errorMessage.setVisible(true);
		errorMessage.setDefaultCloseOperation(JDialog.EXIT_ON_CLOSE);

		return null;
	}

	private void show(Path toLicAgreementFile, MySurveyConfiguration msConfig) {
		if (toLicAgreementFile == null) {
			Rvlog.logger.error("An error happened while finding the license agreement file.");
			return;
		}

		// Builds the scrollable text area showing the license agreement
		JTextPane m_text = new JTextPane();
		m_text.setContentType("text/html");
		m_text.setFont(new Font("Arial", Font.PLAIN, 15));
		m_text.setEditable(false);
		// The agreement file is converted from Markdown to HTML, to match the text/html content
		// type set above.
		m_text.setText(MarkDownUtil.parseFile(toLicAgreementFile));
		JScrollPane scrollPaneText = new JScrollPane(m_text);
		scrollPaneText.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPaneText.setPreferredSize(new Dimension(400, 300));

		String path = "icons/dialogues/";
		
		// Creates localized agreement & cancelation buttons
		AtomicBoolean isFinished = new AtomicBoolean(false);

		JButton cancelButton = new JButton(RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelButton"));
		cancelButton.setIcon(RvIconHelper.setImageIcon(path, "check_cancel.png", 16));
		JButton agreeButton = new JButton(RvTranslation.getString("Dialog_UsageAgreement.ttc.AgreeButton"));
		agreeButton.setIcon(RvIconHelper.setImageIcon(path, "check_ok.png", 16));
		JOptionPane licAgreement = new JOptionPane(scrollPaneText, JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION, null, new Object[] { agreeButton, cancelButton }, null);

		JDialog dialog = licAgreement.createDialog(null, RvTranslation.getString("Dialog_UsageAgreement.ttc.CancelDialogTitle"));
		cancelButton.addActionListener(e -> {
			abortAgreement(dialog);
		});

		agreeButton.addActionListener(e -> {
			// Reads the license version date from the agreement file
			Date date = RvConfiguration.parseLicAgreementDate(toLicAgreementFile);
			// We check if the date of the License is loaded before writing it in the
			// properties
			if (date != null) {
				agreeAction(date, msConfig);
			}
			// Setting the flag before hiding lets the loop below end once the modal show returns.
			isFinished.set(true);
			dialog.setVisible(false);

		});

		dialog.setAutoRequestFocus(false);
		// The dialog is modal, so each setVisible(true) blocks until it is hidden; closing the
		// window, or declining the Cancel confirmation and closing it, leaves the flag false and
		// the dialog is shown again.
		while (!isFinished.get()) {
			dialog.setVisible(true);
			dialog.toFront();

			dialog.setPreferredSize(new Dimension(400, 400));

			licAgreement.getValue();

		}

	}
}
