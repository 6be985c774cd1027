/*
 * Shows the startup splash window, which describes the selected project, the user, the version and
 * the language, and carries a step label and a progress bar. Background loading reports to it
 * through the progress-listener methods. It writes step texts to the label, scales fractions onto
 * the bar, and hides the window when loading ends. The window has no title bar, so two mouse
 * listeners share a static press point that lets the user drag the window.
 */
package main.launch;

import app.project.MySurveyProject;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import tasks.IRvTaskProgressListener;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.logging.Rvlog;
import util.orga.Feature;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

public class MySurveySplashScreen extends JFrame implements IRvTaskProgressListener, IEventConsumer {

	private static final long serialVersionUID = 1L;
	private MySurveyConfiguration m_MySurvey_Config;
	static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
	static boolean isRegistered = false;
	private RvProgressBar progressBarPanel;
	private JLabel labelProgress;
	/**
	 * Holds the press position relative to the frame's top-left corner. It is set on press,
	 * cleared on release, and read while dragging.
	 */
	static Point mouseDownCompCoords;

	@Override
	public void setStepText(String text) {
		labelProgress.setText(text + " ");
	}

	@Override
	public void setProgres0to1(double progress) {
		// Maps the fraction onto the bar's range. For example, with min 0, max 100 and progress
		// 0.35, the value is 0 + 100 × 0.35 = 35. The int cast truncates, so 0.999 gives 99.
		int max = progressBarPanel.progressBar().getMaximum();
		int min = progressBarPanel.progressBar().getMinimum();

		double prog = (max - min) * progress;
		progressBarPanel.progressBar().setValue((int) (min + prog));
	}

	@Override
	public void end() {
		// The frame is only hidden here, not disposed.
		this.setVisible(false);
	}

	public MySurveySplashScreen(MySurveyConfiguration mySurveyConfigParam, String appNameParameter, MySurveyProject project) {

		try {

			setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getmySurveyIconPath()));
			m_MySurvey_Config = mySurveyConfigParam;
			Container container = getContentPane();
			// Closing this window ends the whole JVM, not just the splash.
			setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			setTitle(appNameParameter);

			// Swing throws if this is called after the frame is displayable, so it must come
			// before pack() below.
			setUndecorated(true);

			// make the frame draggable
			MySurveySplashScreen.mouseDownCompCoords = null;

			this.addMouseListener(new MouseListener() {
				@Override
				public void mouseReleased(MouseEvent e) {
					MySurveySplashScreen.mouseDownCompCoords = null;
				}

				@Override
				public void mousePressed(MouseEvent e) {
					MySurveySplashScreen.mouseDownCompCoords = e.getPoint();
				}

				@Override
				public void mouseExited(MouseEvent e) {
				}

				@Override
				public void mouseEntered(MouseEvent e) {
				}

				@Override
				public void mouseClicked(MouseEvent e) {
				}
			});

			this.addMouseMotionListener(new MouseMotionListener() {
				@Override
				public void mouseMoved(MouseEvent e) {

				}

				@Override
				public void mouseDragged(MouseEvent e) {
					Point currCoords = e.getLocationOnScreen();
					// Screen position minus the press offset keeps the grabbed point under the
					// cursor. For example, pressing at (20,10) and dragging the cursor to
					// (500,300) places the frame at (480,290).
					setLocation(currCoords.x - MySurveySplashScreen.mouseDownCompCoords.x, currCoords.y - MySurveySplashScreen.mouseDownCompCoords.y);
				}
			});

			// One 508-pixel column holds three rows: the logo band (80px), the project-info panel
			// (157px, which takes extra height), and the progress area (at least 40px).
			getContentPane().setLayout(new MigLayout("", "[:508px:508px]", "[80px][157px,grow][40px:n]"));

			JPanel panel_projectInfo;

			panel_projectInfo = new JPanel();
			panel_projectInfo.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			panel_projectInfo.setBackground(UIManager.getColor("TabbedPane.background"));
			container.add(panel_projectInfo, "cell 0 1,grow");
			panel_projectInfo.setLayout(new MigLayout("", "[:508px:508px,grow]", "[108.00px][14px][]"));

			JPanel panel = new JPanel();
			panel_projectInfo.add(panel, "cell 0 0,grow");
			panel.setLayout(new MigLayout("", "[grow]", "[25px:n][25px:n][25px:n]"));

			// The title labels below dereference the project, so a missing project ends the
			// process with status 1 before any of them is built.
			if (project == null) {
				Rvlog.logger.error("No project could be determined. shutting down");
				System.exit(1);
			}

			{
				JLabel label_title1 = new JLabel(project.getCustomer());
				panel.add(label_title1, "cell 0 0,alignx center");
				label_title1.setHorizontalAlignment(SwingConstants.CENTER);
				label_title1.setFont(new Font("Verdana", Font.BOLD, 14));
			}

			{
				JLabel label_title2 = new JLabel(project.getProjectOwner() + "  -  " + project.getName());
				panel.add(label_title2, "cell 0 1,alignx center");
				label_title2.setHorizontalAlignment(SwingConstants.CENTER);
				label_title2.setFont(new Font("Verdana", Font.BOLD, 14));
			}

			{
				JLabel label_title3 = new JLabel(Translation.getString("PM_RvProject.ttc.infoTextDef") + " - " + project.getName());
				panel.add(label_title3, "cell 0 2,alignx center");
				label_title3.setHorizontalAlignment(SwingConstants.CENTER);
				label_title3.setFont(new Font("Verdana", Font.BOLD, 14));
			}

			{
				JPanel panel_1 = new JPanel();
				panel_projectInfo.add(panel_1, "cell 0 2,grow");
				panel_1.setLayout(new MigLayout("", "[50px:n:50px][grow]", "[20px:n][20px:n][20px:n]"));

				JLabel lblUser = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblUser"));
				panel_1.add(lblUser, "cell 0 0");
				lblUser.setFont(new Font("Tahoma", Font.PLAIN, 10));

				JLabel label_user = new JLabel(m_MySurvey_Config.get_USER_NAME());
				panel_1.add(label_user, "cell 1 0,growx");
				label_user.setFont(new Font("Tahoma", Font.PLAIN, 10));

				JLabel lblProjet = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblProjet"));
				panel_1.add(lblProjet, "cell 0 1");
				lblProjet.setFont(new Font("Tahoma", Font.PLAIN, 10));

				JLabel label_project = new JLabel(project.getPathAsString());
				panel_1.add(label_project, "cell 1 1");
				label_project.setToolTipText(label_project.getText());
				label_project.setFont(new Font("Tahoma", Font.PLAIN, 10));
				// Long paths are capped at 430 pixels wide, and the tooltip set above still shows
				// the full text.
				label_project.setMaximumSize(new Dimension(430, 20));

				JLabel lblUserFolder = new JLabel(Translation.getString("MySurveySplashScreen.ttc.lblUserFolder"));
				panel_1.add(lblUserFolder, "cell 0 2");
				lblUserFolder.setFont(new Font("Tahoma", Font.PLAIN, 10));

				// The user folder comes from the configuration for this project. The false flag is
				// passed through as given.
				JLabel label_folder = new JLabel(m_MySurvey_Config.get_COMPUTED_USER_PATH(project, false).toString());
				panel_1.add(label_folder, "cell 1 2,growx");
				label_folder.setToolTipText(label_folder.getText());
				label_folder.setFont(new Font("Tahoma", Font.PLAIN, 10));
				label_folder.setMaximumSize(new Dimension(430, 20));
			}

			// -------------------------- PANEL TOP ----------------------
			JPanel panel_logo = new JPanel();
			panel_logo.setBorder(null);
			getContentPane().add(panel_logo, "cell 0 0,grow");
			panel_logo.setLayout(new MigLayout("", "[55px,grow][286px,grow]", "[76px][]"));

			{
				JLabel lblLogo = new JLabel("");
				lblLogo.setIcon(Rv_Resourceloader.getmySurveyLogoIcon(false));
				panel_logo.add(lblLogo, "cell 0 0 2 1,alignx center,aligny top");
			}

			{
				Locale al = Translation.getLocale();
				// The language name is rendered in its own locale, so a French locale shows
				// "français".
				String displayLanguage = al.getDisplayLanguage(al);
				JLabel lblLanguage = new JLabel();
				lblLanguage.setText(displayLanguage);
				lblLanguage.setHorizontalAlignment(SwingConstants.LEFT);
				lblLanguage.setFont(new Font("Verdana", Font.ITALIC, 9));
				panel_logo.add(lblLanguage, "cell 0 1,growx,aligny bottom");
			}

			{
				JLabel lblVersion = new JLabel();
				// The version line joins the translated prefix, the licence version name, the
				// version number and the version date. Safe mode adds a translated suffix in
				// parentheses.
				String sVersion = RvTranslation.getString("MySurveySplashScreen.ttc.lblVersion") + m_MySurvey_Config.getLicenseManager().getLicenseVersion().gettranslatedName() + " - " + MySurvey_versionInfo.getMySurveyVersion()
						+ " - " + MySurvey_versionInfo.getMySurveyVersionDate();
				if (Feature.SafeMode.isAvailable()) {
					sVersion += " (" + RvTranslation.getString("RvFunctionManager.ttc.safeMode") + ")";
				}
				lblVersion.setText(sVersion);

				lblVersion.setHorizontalAlignment(SwingConstants.RIGHT);
				lblVersion.setFont(new Font("Verdana", Font.ITALIC, 9));
				panel_logo.add(lblVersion, "cell 1 1,growx,aligny bottom");
			}

			// -------------------------- PANEL BOTTOM ----------------------
			JPanel panel_progress = new JPanel();
			getContentPane().add(panel_progress, "cell 0 2,growx,aligny bottom");
			panel_progress.setLayout(new MigLayout("ins 0", "[:508px:508px]", "[13px][::20px]"));
			{

				// This placeholder text stays until the first setStepText call replaces it.
				labelProgress = new JLabel("TEST");
				labelProgress.setFont(new Font("Tahoma", Font.ITALIC, 10));
				panel_progress.add(labelProgress, "flowy,cell 0 0,grow");

				progressBarPanel = new RvProgressBar();
				progressBarPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				progressBarPanel.progressBar().setBounds(10, 260, 348, 18);
				panel_progress.add(progressBarPanel.progressBar(), "cell 0 1,growx");

			}

			// pack() then resizes the frame to the layout's preferred size. Passing null to
			// setLocationRelativeTo centres the frame on the screen.
			setSize(508, 375);
			pack();
			setLocationRelativeTo(null);

			// On touch-screen setups, the splash is kept above other windows and brought to the
			// front.
			if (Feature.TOUCH_SCREEN.isAvailable()) {
				this.setAlwaysOnTop(true);
				this.toFront();
			}

		} catch (IllegalArgumentException | SecurityException e) {
			Rvlog.logger.error(e.getMessage());
			Rvlog.logger.info("exit application...");
			System.exit(0);
		}
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		return true;
	}
}
