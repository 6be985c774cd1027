/*
 * Builds and shows a fixed-size, application-modal about box: a logo and version header, a project
 * panel with the current project's customer, owner, name, date and path, the user name and user
 * folder, and the license name and two clickable contact addresses. All components are placed with
 * absolute bounds on null layouts. Path labels open the folder through HyperPath, and address
 * labels compose a mailto URI through mailto and urlEncode. Every click handler and the Escape key
 * hide the dialog through the overridden setVisible, which also hands application key events back
 * to the app state.
 */
package preferences;

import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import main.MySurveyAppState;

import system.MySurveyConfiguration;

import util.HyperPath;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

/**
 * APPLICATION_MODAL, set in the constructor, blocks input to the application's other windows until
 * the dialog is hidden.
 */
public class About_Dialog extends JDialog {

	/**
	 * Read by setVisible on every show and hide, so it must be assigned before the dialog is first
	 * made visible.
	 */
	private MySurveyAppState m_appstate = null;
	private static final long serialVersionUID = -1544412928926339905L;
	private MySurveyConfiguration m_MySurvey_Config;

	/**
	 * Assigned after the component listener is registered; the listener reads it only when the
	 * dialog is shown, by which time the constructor has set it.
	 */
	private Window parent= null;

	
	public About_Dialog(MySurveyAppState appstate, Window parent_, final MySurveyConfiguration MySurvey_Config) {
		super(parent_, Dialog.ModalityType.APPLICATION_MODAL);
		m_appstate = appstate; 
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever child has focus; the listener field
		// is already set here because instance initializers run before the constructor body.
		this.rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
	            // Re-centres on the parent on each show, not only once after construction.
	            setLocationRelativeTo(parent);
			}

			@Override
			public void componentHidden(ComponentEvent e) { }
        });

		this.parent = parent_;
		
		this.setResizable(false);
		this.setTitle(Translation.getString("About_Dialog.ttc.title"));
		this.setType(Window.Type.UTILITY);
		this.m_MySurvey_Config = MySurvey_Config;

		Container container = this.getContentPane();
		// With a null layout each component's setBounds alone fixes its place, so every coordinate
		// below assumes the fixed size set at the end of the constructor.
		container.setLayout(null);

		/* Panel ProjectInfo
		 */
		JPanel panelProjectInfos = new JPanel();
		panelProjectInfos.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panelProjectInfos.setBackground(UIManager.getColor("TabbedPane.background"));
		panelProjectInfos.setBounds(10, 102, 528, 256);
		panelProjectInfos.setLayout(null);
		container.add(panelProjectInfos);
		// With no main project, the customer, owner, name, date, user and project rows are not
		// added, yet the folder row below is still added.
		IRvProject currentProject = RvProjectManager.getCurrent().getMainProject();
		if (currentProject != null) {
			this.updatePanelWithProject(panelProjectInfos, currentProject);
		} else
			Rvlog.logger.warn("Not able to add Project info to about dialog");
		
		//User path
		IRvProject main = RvProjectManager.getCurrent().getMainProject();
		// The main project is fetched again and passed even when it is null; what the
		// configuration returns then depends on its own code.
		final Path pathUser = m_MySurvey_Config.get_COMPUTED_USER_PATH(main, false);
		JLabel label_2 = new JLabel(pathUser.toString());
		label_2.setToolTipText(pathUser.toString());
		// The same three-handler pattern is used by every clickable label: click opens the target
		// and hides the dialog, and entering or leaving switches the dialog's cursor between hand
		// and default.
		label_2.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				HyperPath.open(pathUser);
				About_Dialog.this.setVisible(false);
	          }

			@Override
			public void mouseEntered(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));}

			@Override
			public void mouseExited(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}

		});
		label_2.setFont(new Font("Tahoma", Font.PLAIN, 10));
		label_2.setBounds(62, 205, 342, 14);
		panelProjectInfos.add(label_2);

		//Software
		JLabel lblLogiciel = new JLabel(Translation.getString("About_Dialog.ttc.lblExecutable"));
		lblLogiciel.setBounds(10, 116, 56, 14);
		panelProjectInfos.add(lblLogiciel);
		lblLogiciel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		// Created with no text; it only holds a slot in the software row at the same x as the
		// other value labels.
		JLabel label_software = new JLabel((String)null);
		label_software.setBounds(62, 116, 342, 14);
		panelProjectInfos.add(label_software);
		label_software.setFont(new Font("Tahoma", Font.PLAIN, 10));

		//Licence
		JLabel lblLicense = new JLabel(Translation.getString("About_Dialog.ttc.lblLicence"));
		lblLicense.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblLicense.setBounds(10, 133, 56, 14);
		panelProjectInfos.add(lblLicense);
		
		//Software contact
		JLabel lblContactLogiciel = new JLabel(
			Translation.getString("About_Dialog.ttc.lblSoftwareContact"));
		lblContactLogiciel.setFont(new Font("Tahoma", Font.PLAIN, 10));

		lblContactLogiciel.setBounds(10, 150, 95, 14);
		panelProjectInfos.add(lblContactLogiciel);

		final String mailSupportForSoftware = "support@contact.example";
		JLabel lblMysurveyurbicafr = new JLabel(mailSupportForSoftware);
		// If mailto throws, the catch skips the setVisible(false) call, so the dialog stays open
		// and the failure goes only to the debug log.
		lblMysurveyurbicafr.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				try {
					mailto(mailSupportForSoftware,
						Translation.getString("About_Dialog.ttc.28"),
						Translation.getString("About_Dialog.ttc.29"));
					About_Dialog.this.setVisible(false);
				} catch (IOException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				} catch (URISyntaxException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));}

			@Override
			public void mouseExited(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}
		});
		lblMysurveyurbicafr.setForeground(Color.BLUE);
		lblMysurveyurbicafr.setFont(new Font("Tahoma", Font.ITALIC, 10));
		lblMysurveyurbicafr.setBounds(98, 150, 112, 14);
		panelProjectInfos.add(lblMysurveyurbicafr);

		//Project Contact
		JLabel lblContactProjet = new JLabel(Translation.getString("About_Dialog.ttc.31"));
		lblContactProjet.setFont(new Font("Tahoma", Font.PLAIN, 10));

		lblContactProjet.setBounds(10, 223, 95, 14);
		panelProjectInfos.add(lblContactProjet);

		final String mailSupportForProject = "projects@contact.example";
		JLabel label_3 = new JLabel(mailSupportForProject);
		label_3.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				try {
					mailto(
						mailSupportForProject,
						Translation.getString("About_Dialog.ttc.34"),
						Translation.getString("About_Dialog.ttc.35") );
					About_Dialog.this.setVisible(false);
				} catch (IOException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				} catch (URISyntaxException e) {
					Rvlog.logger.debug(Rvlog.toString(e));
				}
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));}

			@Override
			public void mouseExited(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}
		});
		label_3.setForeground(Color.BLUE);
		label_3.setFont(new Font("Tahoma", Font.ITALIC, 10));
		label_3.setBounds(98, 223, 112, 14);
		panelProjectInfos.add(label_3);

		//License
		JLabel label_license = new JLabel(m_MySurvey_Config.getLicenseManager().getLicenseVersion().gettranslatedName());
		label_license.setFont(new Font("Tahoma", Font.PLAIN, 10));
		label_license.setBounds(62, 133, 342, 14);
		panelProjectInfos.add(label_license);

		/* Panel Logo
		 */
		JPanel panel_1 = new JPanel();
		panel_1.setBorder(null);
		panel_1.setBounds(10, 11, 528, 92);
		getContentPane().add(panel_1);
		panel_1.setLayout(null);
       
		//Version
		JLabel lblVersionAlpha = new JLabel();
		// Concatenates a translated prefix, the version and the version date separated by one
		// space, right-aligned in the header.
		lblVersionAlpha.setText(Translation.getString("About_Dialog.ttc.40")
				 + MySurvey_versionInfo.getMySurveyVersion() + " " + MySurvey_versionInfo.getMySurveyVersionDate());


		lblVersionAlpha.setHorizontalAlignment(SwingConstants.RIGHT);
		lblVersionAlpha.setFont(new Font("Verdana", Font.PLAIN, 10));
		lblVersionAlpha.setBounds(32, 68, 486, 24);
		panel_1.add(lblVersionAlpha);
	       
		//Logo
		JLabel lblNewLabel_1 = new JLabel("");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.CENTER);
		lblNewLabel_1.setIcon(Rv_Resourceloader.getmySurveyLogoIcon(false));
		lblNewLabel_1.setBounds(0, 0, 528, 72);
		panel_1.add(lblNewLabel_1);

		this.setSize(552, 395);
		// Initial centring; the component listener repeats it on each show.
		this.setLocationRelativeTo(parent);
	}

	
	/** Adds the project information labels to the given panel.
	 */
	private void updatePanelWithProject(final JPanel panel, IRvProject currentProject) {
		
		JLabel label_customer = new JLabel(currentProject.getCustomer());
		label_customer.setHorizontalAlignment(SwingConstants.CENTER);
		label_customer.setFont(new Font("Verdana", Font.BOLD, 14));
		label_customer.setBounds(10, 8, 528, 18);
		panel.add(label_customer);
		
		JLabel label_owner = new JLabel(currentProject.getProjectOwner());
		label_owner.setHorizontalAlignment(SwingConstants.CENTER);
		label_owner.setFont(new Font("Verdana", Font.BOLD, 14));
		label_owner.setBounds(10, 28, 528, 18);
		panel.add(label_owner);
		
		JLabel label_Project = new JLabel(currentProject.getName());
		label_Project.setHorizontalAlignment(SwingConstants.CENTER);
		label_Project.setFont(new Font("Verdana", Font.BOLD, 14));
		label_Project.setBounds(10, 48, 528, 18);
		panel.add(label_Project);
		
		// Joins a translated caption and the survey date with " - ".
		JLabel label_Date = new JLabel(Translation.getString("PM_RvProject.ttc.infoTextDef")+" - "+currentProject.getSurveyDate());
		label_Date.setHorizontalAlignment(SwingConstants.CENTER);
		label_Date.setFont(new Font("Verdana", Font.BOLD, 14));
		label_Date.setBounds(10, 68, 528, 18);
		panel.add(label_Date);
		
		//User
		JLabel lblNewLabel = new JLabel(Translation.getString("About_Dialog.ttc.lblUser"));
		lblNewLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
		lblNewLabel.setBounds(10, 178, 56, 14);
		panel.add(lblNewLabel);

		//Project
		JLabel lblProjet = new JLabel(Translation.getString("About_Dialog.ttc.lblProject"));
		lblProjet.setFont(new Font("Tahoma", Font.PLAIN, 10));

		lblProjet.setBounds(10, 191, 56, 14);
		panel.add(lblProjet);

		//Folder
		JLabel lblDossier = new JLabel(Translation.getString("About_Dialog.ttc.lblFolder"));
		lblDossier.setFont(new Font("Tahoma", Font.PLAIN, 10));

		lblDossier.setBounds(10, 205, 56, 14);
		panel.add(lblDossier);

		//User
		JLabel label = new JLabel(m_MySurvey_Config.get_USER_NAME());
		label.setFont(new Font("Tahoma", Font.PLAIN, 10));
		label.setBounds(62, 178, 276, 14);
		panel.add(label);

		//Project
		final Path pathProject = currentProject.getPath();
		JLabel labelPathProject = new JLabel(pathProject.toString());
		labelPathProject.setToolTipText(pathProject.toString());
		labelPathProject.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				HyperPath.open(pathProject);
				About_Dialog.this.setVisible(false);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}

			@Override
			public void mouseExited(java.awt.event.MouseEvent ev){
				About_Dialog.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		});
		labelPathProject.setFont(new Font("Tahoma", Font.PLAIN, 10));
		labelPathProject.setBounds(62, 191, 342, 14);
		panel.add(labelPathProject);
	}

	
	/**
	 * Hides the dialog through the overridden setVisible, so Escape also restores application key
	 * events.
	 */
	ActionListener escapeKeyActionListener =  (ActionEvent e) -> About_Dialog.this.setVisible(false);

	/**
	 * Builds mailto:recipient?subject=...&body=... with subject and body encoded; the recipient is
	 * inserted as is. The URI is passed to browse only when the desktop supports BROWSE, otherwise
	 * the call returns with no effect and no error.
	 */
	public static void mailto(String recipient, String subject, String body) throws IOException, URISyntaxException {
		String uriStr = String.format("mailto:%s?subject=%s&body=%s", recipient, urlEncode(subject), urlEncode(body));
		Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
		if ( desktop != null && desktop.isSupported(Desktop.Action.BROWSE) ) {
			Desktop.getDesktop().browse(new URI(uriStr));
		}
	}

	private static final String urlEncode(String str)  {
		try {
			// URLEncoder is for HTML forms and turns spaces into '+', which mail clients would
			// show literally; e.g. "a b&c" encodes to "a+b%26c" and becomes "a%20b%26c".
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this wrap of the checked
			// exception is not reached in practice.
			throw new RuntimeException(e);
		}
	}

	//Application key events are ignored while the dialog is visible.
	@Override
	public void setVisible(boolean visible_) {
		// Switches key handling before the Swing call, so the app ignores its own key events while
		// the dialog is shown and handles them again once it is hidden.
		if (visible_) 
			m_appstate.ignoreApplicationKeyEvents();
		else
			m_appstate.manageApplicationKeyEvents();
		super.setVisible(visible_);
	}
}
