/*
 * Builds a modal settings dialog with five tabs, fills its fields from the user configuration,
 * checks folder fields as the user edits them, and writes the values back when the user saves.
 * User edits set m_someOptionshaveChanged. checkUpdateOptions then enables the save button only
 * when there are changes and no checked folder that counts returned null. m_isChangeInitiator is
 * raised while the dialog writes its own fields, so listeners do not count those writes as user
 * edits. Saving first runs the registered apply callbacks, then creates or stores folders, stores
 * language, look and feel and mouse settings, and writes the configuration. Cancelling restores
 * navigation settings and refills the fields. While shown, the dialog is pushed as a key-event
 * consumer that claims every key.
 */
package preferences;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.MySurveyProject;
import app.project.RvProject;
import app.project.RvProjectManager;

import components.LanguageSelector;
import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;
import components.pathPanel.SystemFolderPanel;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.Position;

import main.MySurveyAppState;
import main.MySurvey_Core;

import net.miginfocom.swing.MigLayout;

import properties.RvConstraints;

import rv3D.NotNull;

import subscriptions.CollaborativeSystemManager;

import system.MySurveyConfiguration;

import util.MySurvey_Tooltip;
import util.RvFileChooser;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.TitleBorderComponent;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.units.RvUnitConfigPanel;
import util.units.RvUtilUnits;

import view.gen.IEventConsumer;
import view.gen.ManipulatorFirstPerson;
import view.gen.ManipulatorStatic;

/**
 * La boite de dialogue qui récupèrent et enregistrent les paramètres de
 * configuration
 */
public class Configuration_Dialog extends JDialog
		implements FolderPanelListener, IEventConsumer
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Each constant pairs a translated tab title with an icon file name. The constructor adds tabs
	 * in declaration order, so ordinal() equals the tab's position in m_tabbedPane.
	 * checkSelectedTab relies on that match when it maps a tab index back to a constant through
	 * getTab, so new constants must be added to the tabbed pane in the same order.
	 */
	public enum ConfigTabs
	{
		GENERAL(new RvTranslation("Configuration_Dialog.ttc.tabtitle_general"), "save.png"),
		SHARING(new RvTranslation("Configuration_Dialog.ttc.tabtitle_Shares"), "share.png"),
		BINDINGS(new RvTranslation("Configuration_Dialog.ttc.tabtitleBinding"), "bindings.png"),
		INTERFACE(new RvTranslation("Configuration_Dialog.ttc.tabtitle_userInterface"), "pen.png"),
		SYSTEM(new RvTranslation("Configuration_Dialog.ttc.tabtitle_system"), "globe.png");

		private RvTranslation	title	= RvTranslation.EMPTY;
		private String			iconName= "";
		private JPanel			panel	= null;

		ConfigTabs(RvTranslation title, String iconName)
		{
			this.title = title;
			this.iconName = iconName;
			panel = new JPanel();
		}

		/**
		 * Returns the tab position, which matches the ordinal because of the addTab order in the
		 * constructor. For example, BINDINGS is declared third, so its index is 2.
		 */
		public int getindex()
		{
			return this.ordinal();
		}

		public String geticonName()
		{
			return this.iconName;
		}

		/**
		 * Loads the icon at 24 px from the "nb/" folder. checkSelectedTab later swaps the same
		 * file name between the "nb/" and "sel/" folders to mark the selected tab.
		 */
		public ImageIcon geticon()
		{
			return RvIconHelper.setImageIcon("icons/dialogues/nb/", geticonName(), 24);
		}

		@Override
		public String toString()
		{
			return title.toString();
		}

		public JPanel getPanel()
		{
			return panel;
		}

		/**
		 * Wraps the translated title in an HTML body with margins, so JTabbedPane renders it as
		 * HTML instead of plain text.
		 */
		public String getHTMLTitle()
		{
			return "<html><body leftmargin=5 topmargin=0 marginwidth=5 marginheight=5>" + title +
					"</body></html>";
		}

		/**
		 * Returns null for any index outside 0..4. That covers -1, which
		 * JTabbedPane.getSelectedIndex reports when no tab is selected, so callers must check the
		 * result.
		 */
		public static ConfigTabs getTab(int index)
		{
			if (index >= 0 && index < values().length)
				return values()[index];
			else
				return null;
		}
	}

	/**
	 * Bound to the Escape key in the constructor. Escape therefore takes the same path as the
	 * window close box and the Cancel button, including the save prompt when changes are pending.
	 */
	ActionListener	escapeKeyActionListener	= e -> discardAndCloseDialog();

	/**
	 * The core. Always non-null.
	 */
	private @NotNull MySurvey_Core	m_core; 
	
	/**
	 * Taken from the core in the constructor before any panel is built. Every field is filled from
	 * this object and written back to it on save.
	 */
	private MySurveyConfiguration	m_MySurvey_Config;

	/**
	 * Stays false until the constructor has built and filled every field. While false,
	 * checkUpdateOptions does nothing and the language selector ignores its events, so the initial
	 * fill triggers neither validation nor the restart message.
	 */
	private boolean					m_frameisInitialized	= false;
	@Deprecated
	private boolean					m_isChangeInitiator		= false;
	/**
	 * These three flags make a failed folder check block saving only after that field was typed in
	 * or browsed. An untouched field that fails its check only shows its icon.
	 */
	private boolean					m_shareFolderIsModified	= false;
	private boolean					m_subscriptionFolderIsModified	= false;
	private boolean					m_exportFolderIsModified= false;
	private JButton					m_saveButton;
	/**
	 * Drives both the save button state and whether discardAndCloseDialog asks before closing.
	 */
	private boolean					m_someOptionshaveChanged= false;

	// composites
	protected static JList<?>		m_lafList				= null;
	/**
	 * Index of the look and feel last applied from the list. The list listener compares the new
	 * selection with it to detect a real change, and restores it when the selection is cleared.
	 */
	protected int					m_selectedLaf			= 0;
	protected ListSelectionListener	m_lafListener			= null;
	private final @NotNull JTabbedPane	m_tabbedPane;
								
	private JTextField				m_tfUserName;
	private JTextField				m_tfProjectPath;
	private JTextField				m_textField_USERDATA;
	private JTextField				m_tfUSERDATA_DOCUMENTS;
	private JCheckBox				m_chckbxCopierLesDocuments;
	private JButton					m_btnCopyDocuments;
	private JButton					m_btnBrowseUSERDATADOCUMENTS;
	private JTextField				m_tfEXPORTDATA;
	private JLabel					m_lblProjectName;
	private JLabel					m_lbIconProjectPath;
	private JLabel					m_lbIconProjectInfos;
	private JLabel					m_lbIconUserDocuments;
	private JLabel					m_lbIconUserExport;
	private JPanel					m_pnlUserFolders;
	private LanguageSelector		languageCombobox;
	/**
	 * m_currentLanguage holds the stored language. m_newCurrentLanguage holds the one picked in
	 * the selector. closeDialog writes the language only when the two differ.
	 */
	private String					m_currentLanguage		= "";
	public String					m_newCurrentLanguage	= "";
	private JCheckBox				m_chckbxCopyLinks_inSharedFolder;
	private JLabel					m_lblPartagerEnTant;
	private JTextField				m_textField_ShareAs;
	private JCheckBox				m_cbUseTrashBin ; 
	private JCheckBox				m_cbEmptyTrashBinOnExit ; 

	// geters und seters for core
	/**
	 * @param core should not be null
	 */
	public void setCore(MySurvey_Core core)
	{
		m_core = core;
	}

	public MySurvey_Core core()
	{
		return m_core;
	}

	/**
	 * Static, so the last selected tab is shared by every dialog instance. Each new dialog reopens
	 * on the tab the previous one was showing.
	 */
	private static int		s_iSelectedTab	= 0;
	private JCheckBox		m_cbApplyProjects;
	private JLabel			m_lblNomDutilisateur;
	private JTextField 		m_textField_ShareFolder;
	private JLabel 			m_lbicon_sharefolder;
	private JLabel			m_label_sharefolder;
	private JTextField m_textField_SubscriptionFolder;
	private JLabel m_lbicon_Subscriptionfolder;
	private JLabel m_label_Subscriptionfolder;
	private final @NotNull JPanel		m_panelMain;
	private JPanel		m_pnlInterfaceLanguage;
	private SystemFolderPanel	m_spatialIndexFolderPanel;
	private JTextField	m_userRole;
	private JLabel		m_lblIconSize;
	private JRadioButton	m_rdbtnPetit;
	private JRadioButton	rdbtnMoyen;
	private JRadioButton	m_rdbtnGrand;
	/**
	 * Apply callbacks registered by sub-panels, currently the bindings panel. applyAll runs them
	 * in insertion order before any other setting is stored.
	 */
	private @NotNull List<Callable<Boolean>>	m_applyAll	= new ArrayList<>();

	/**
	 * Persisted by closeDialog on Save. Null until setLookAndFeel sets it to the name it
	 * actually applied.
	 */
	private String					m_newCurrentLAF			= null ;
	/**
	 * Filled in closeDialog on save. It is only used there, to point the subscription watcher at
	 * the stored folder.
	 */
	private CollaborativeSystemManager	m_collabSystem;
	
	/**
	 * Select current look and feel
	 * 
	 * @param lafNameParam
	 */
	public static void setCurrentLAF(String lafNameParam)
	{
		// getNextMatch searches forward from index 0 for the first entry whose text starts with
		// the given name; the list holds localized names. Selecting a match fires m_lafListener,
		// which schedules setLookAndFeel if the index differs from m_selectedLaf. Clearing the
		// selection makes that listener restore m_selectedLaf. Before any dialog has built the
		// list, m_lafList is null, and the exception is only logged.
		try
		{
			int selectedIndex = m_lafList.getNextMatch(lafNameParam, 0, Position.Bias.Forward);
			if (selectedIndex != -1)
			{
				m_lafList.setSelectedIndex(selectedIndex);
			} else
			{
				m_lafList.clearSelection();
			}
		} catch (Exception e)
		{
			Rvlog.logger.error(e);
		}
	}

	/**
	 * Checks the field values and enables the save button when they are valid.
	 */
	public void checkUpdateOptions()
	{
		// Starts true and is switched to false by any check that blocks saving. projectpathOK and
		// userOK gate the user-folder checks further down.
		boolean allfieldsOK = true;
		boolean projectpathOK = false;
		boolean userOK = false;
		
		// Before construction finishes, the whole method is a no-op. This is why the
		// setfieldsContent call made from the constructor changes neither icons nor the save
		// button.
		if (m_frameisInitialized)
		{
			// A wait cursor is shown on both this dialog and the main frame while folders are
			// checked. Both are reset to the default cursor at the end of the block.
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			m_core.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			Rvlog.EclipseLog("Set to WAIT CURSOR ");
			// Validation is skipped when a programmatic update is already running, for example
			// when updatefieldsLanguage calls in with the flag raised. The save-button decision
			// below still runs in that case, with allfieldsOK left at true.
			if (!m_isChangeInitiator)
			{
				m_isChangeInitiator = true;

				// PROJET
				//------------------------------------------
				if (!m_tfProjectPath.getText().trim().isEmpty())
				{
					// Only reached when the project path text is not blank. Otherwise
					// projectpathOK stays false, which also skips the user document and export
					// checks.
					MySurveyProject project = RvProjectManager.getCurrent().getMainProject(MySurveyProject.class);
					JLabel lb_icon_ProjectPath = m_lbIconProjectPath;
					JLabel lb_icon_ProjectInfos = m_lbIconProjectInfos;

					
					// Project found and opened
					if (project != null)
					{
						// With a main project open, the path icon turns to a check and the name
						// label shows owner and name, for example "owner - name". The info icon
						// tooltip shows the project's HTML tooltip.
						lb_icon_ProjectPath.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 14));
						lb_icon_ProjectPath.setToolTipText(
								Translation.getString("Configuration_Dialog.ttc.tooltipProjectFoundText"));
						
						m_lblProjectName.setText(project.getProjectOwner() +
								" - " + project.getName());
						m_lblProjectName.setToolTipText(null);
						m_tfProjectPath.setToolTipText(null);
						lb_icon_ProjectInfos.setVisible(true);
						lb_icon_ProjectInfos.setToolTipText(MySurvey_Tooltip.get_HtmlProjectTooltip(project));
						projectpathOK = true;
					} else
					{
						// Without a main project, the path icon becomes a warning, the name and
						// path turn red with the same tooltip, and the info icon is hidden.
						lb_icon_ProjectPath.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "warning.png", 14));
						lb_icon_ProjectPath.setToolTipText(
								Translation.getString("Configuration_Dialog.ttc.tooltip_NoProjectFoundText"));
						m_lblProjectName.setForeground(Color.RED);
						m_lblProjectName.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tooltip_NoProjectFoundText"));
						m_tfProjectPath.setForeground(Color.RED);
						m_tfProjectPath.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tooltip_NoProjectFoundText"));
						lb_icon_ProjectInfos.setVisible(false);
					}
				}

				// USER
				//------------------------------------------
				userOK = !m_tfUserName.getText().trim().equals("");

				// userfolderexist receives the result of SystemFolderPanel.isFolderExists, which
				// also updates the given icon label. Here a null result is treated as a failed
				// check.
				Boolean userfolderexist = false;
				JLabel lblIconUserDocuments = m_lbIconUserDocuments;
				JLabel lblIconUserExport = m_lbIconUserExport;

				// User folders are only checked when the user name is not blank and a project was
				// found.
				if (userOK && projectpathOK)
				{
					// The copy checkbox switches the documents field, its browse button and the
					// copy button on or off together. When it is on, a failed documents check
					// blocks saving even if that field was never edited.
					if (m_chckbxCopierLesDocuments.isSelected())
					{
						m_btnCopyDocuments.setEnabled(true);
						m_tfUSERDATA_DOCUMENTS.setEnabled(true);
						m_btnBrowseUSERDATADOCUMENTS.setEnabled(true);
						lblIconUserDocuments.setVisible(true);
						userfolderexist = SystemFolderPanel.isFolderExists(m_tfUSERDATA_DOCUMENTS, lblIconUserDocuments,
								"", "", false, false);

						if (userfolderexist == null)
						{
							allfieldsOK = false;
						}
					} else
					{
						lblIconUserDocuments.setVisible(false);
						m_btnCopyDocuments.setEnabled(false);
						m_tfUSERDATA_DOCUMENTS.setEnabled(false);
						m_btnBrowseUSERDATADOCUMENTS.setEnabled(false);
					}

					// The export folder icon is always shown and checked here. A failure blocks
					// saving only once m_exportFolderIsModified is set by typing or browsing.
					lblIconUserExport.setVisible(true);
					userfolderexist = SystemFolderPanel.isFolderExists(m_tfEXPORTDATA, lblIconUserExport, "", "", false,
							false);

					if (m_exportFolderIsModified && userfolderexist == null)
					{
						allfieldsOK = false;
					}

				}

				// SHAREFOLDER section
				//------------------------------------------
				Boolean sharefolderExist = SystemFolderPanel.isFolderExists(m_textField_ShareFolder,
						m_lbicon_sharefolder, "", "", false, false);
				// The share folder check runs on every pass to refresh its icon. It blocks saving
				// only after the share field was edited.
				if (m_shareFolderIsModified && sharefolderExist == null)
				{
					allfieldsOK = false;
				} 
				
				// SUBSCRIPTION FOLDER
				Boolean subscriptionfolderExist = SystemFolderPanel.isFolderExists(m_textField_SubscriptionFolder,
						m_lbicon_Subscriptionfolder, "", "", true, false);
				// The subscription check passes true as the fifth argument where the other folder
				// checks pass false. As above, its failure counts only after the field was edited.
				if (m_subscriptionFolderIsModified && subscriptionfolderExist == null)
				{
					allfieldsOK = false;
				} 
				
				m_isChangeInitiator = false;
			}

			// Recomputed from scratch on every call: disabled first, then enabled only when
			// something changed and every counted check passed. For example, after typing an
			// invalid share path both conditions are needed, so the button stays disabled until
			// the path resolves. acknowledgeSomethingChanged enables the button directly without
			// this check.
			m_saveButton.setEnabled(false);
			if (m_someOptionshaveChanged && allfieldsOK)
			{
				m_saveButton.setEnabled(true);
			}
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_core.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

		}
	}

	/**
	 * Remembers the selected tab and highlights its icon.
	 */
	public void checkSelectedTab()
	{
		// Records the index in the static field so the next dialog reopens on it. Then every tab
		// icon is reloaded: "sel/" for the selected tab and "nb/" for the others. Selecting tab 2,
		// for example, loads sel/bindings.png for it and nb/ icons for tabs 0, 1, 3 and 4.
		s_iSelectedTab = m_tabbedPane.getSelectedIndex();
		
		String iconfolder = "";
		for (int i = 0; i < m_tabbedPane.getTabCount(); i++)
		{
			if (i != s_iSelectedTab)
				iconfolder = "nb/";
			else
				iconfolder = "sel/";
			
			ConfigTabs tab = ConfigTabs.getTab(i);
			if (tab != null)
			{
				Icon ic = RvIconHelper.setImageIcon(
						"icons/dialogues/" + iconfolder,
						tab.geticonName(),
						24);
				m_tabbedPane.setIconAt(i, ic);
			}
		}
		m_tabbedPane.repaint();
	}

	/**
	 * Select the specified tab
	 * @param tabindex
	 * @return the {@link Configuration_Dialog}
	 */
	public @NotNull Configuration_Dialog selectTab(int tabindex)
	{
		// An index outside the tab range is ignored and the current selection stays. Returning
		// this lets a caller chain selectTab with showNow. Changing the selection fires the change
		// listener, which refreshes icons only when the dialog is visible.
		if (tabindex > -1 && tabindex < m_tabbedPane.getTabCount())
		{
			s_iSelectedTab = tabindex;
			m_tabbedPane.setSelectedIndex(s_iSelectedTab);
		}
		
		return this;
	}

	/**
	 * Create the dialog.
	 */
	public Configuration_Dialog(Window parentFrame, @NotNull MySurvey_Core mscore)
	{
		// Application-modal, so other windows of the application are blocked while this dialog is
		// shown, and setVisible(true) does not return until it is hidden or disposed.
		super(parentFrame,Dialog.ModalityType.APPLICATION_MODAL);

		/* 
		 * Gerer l'appuie sur la croix de lae dialogue comme l'appuie sur le bouton ANNULER
		 */ 
		addWindowListener(new WindowAdapter()
		{
			// The close box goes through the same save-or-discard prompt as Cancel and Escape.
			@Override
			public void windowClosing(WindowEvent arg0)
			{
				discardAndCloseDialog() ;
			}
		});

		/* 
		 * Gerer la reception des notification indiquant que l'un des parametres relatif aux unites a ete modifie
		 */ 
		RvUtilUnits.observe(new Observer()
		{
			// Any unit setting change, such as one made in the unit panel of the System tab, marks
			// the dialog as changed. The observer is registered before m_saveButton exists, which
			// is why acknowledgeSomethingChanged checks that button for null.
			@Override
			public void update(Observable o, Object arg)
			{
				acknowledgeSomethingChanged();
			}
		});

		// One column at least 625 px wide that grows. Row 0 holds the tabs and grows; row 1 is
		// fixed at 40 px for the button bar that createPanelBaseButtons adds.
		getContentPane().setLayout(new MigLayout("", "[625px,grow]", "[grow][40px:n:40px]"));

		// Both final fields are assigned before the try block, so they are definitely assigned
		// even when construction fails and the catch only logs.
		m_panelMain = createPanelMain();
		m_tabbedPane = new JTabbedPane(SwingConstants.TOP);
		
		try
		{
			//Set up some operations for the window
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			getRootPane().registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			
			// The configuration must be taken from the core before any create* method runs,
			// because the folder and share panels read its read-only flags while building.
			m_core = Objects.requireNonNull(mscore, "Configruation_Dialog cannot have null core.");
			m_MySurvey_Config = mscore.get_MySurvey_Configuration();

			setSize(650, 720);
			setResizable(true);

			// TabFolder - Panel
			//----------------------------------------------------------------
			Rvlog.logger.debug("--> config dialog : create tabPane");
			m_panelMain.add(m_tabbedPane);
			m_tabbedPane.setFocusable(false);
			// The listener refreshes icons only while visible, so the setSelectedIndex call made
			// during construction does not reload them.
			m_tabbedPane.addChangeListener(
					new ChangeListener()
					{
						@Override
						public void stateChanged(ChangeEvent arg0)
						{
							if (isVisible()) checkSelectedTab();
						}
					});

			// Order matters here. The save button must exist before updateUIFields disables it.
			// createPanelFolders must run before createPanelShares, whose text fields copy
			// m_tfEXPORTDATA's border. All panels must exist before fields are filled.
			String sFont = "Tahoma";

			//-----------------------------------------------------------
			m_saveButton = createPanelBaseButtons(sFont);

			//-----------------------------------------------------------
			
			m_tabbedPane.addTab(ConfigTabs.GENERAL.getHTMLTitle(), ConfigTabs.GENERAL.geticon(), createPanelFolders(sFont), null);
			m_tabbedPane.addTab(ConfigTabs.SHARING.getHTMLTitle(), ConfigTabs.SHARING.geticon(), createPanelShares(sFont), null);
			m_tabbedPane.addTab(ConfigTabs.BINDINGS.getHTMLTitle(), ConfigTabs.BINDINGS.geticon(), createPanelBindings(), null);
			m_tabbedPane.addTab(ConfigTabs.INTERFACE.getHTMLTitle(), ConfigTabs.INTERFACE.geticon(), createPanelDisplay(sFont), null);
			m_tabbedPane.addTab(ConfigTabs.SYSTEM.getHTMLTitle(), ConfigTabs.SYSTEM.geticon(), createPanelSystem(), null);
			
			// Update frame and field controls
			updateUIFields();

			// Set each field content
			//--------------------------------------
			setfieldsContent();

			// USER LANGUAGE
			updatefieldsLanguage();


			// Set only after the fields are filled. Then the change flag is cleared, so values
			// written while filling never count as user edits.
			m_frameisInitialized = true;
			m_someOptionshaveChanged = false;

			// Select current tab
			//---------------------------------------------
			selectTab(s_iSelectedTab);

			// set dialog position
			setLocationRelativeTo(parentFrame);
			
		} catch (Exception e)
		{
			// Any failure during construction is logged with its stack trace. The dialog object is
			// still returned, with whatever parts were built.
			Rvlog.logger.error(Translation.getString("Configuration_Dialog.ttc.errorWhileCreatingConfigurationDialog") + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}

	/**
	 * Adds the main panel to the growing cell 0 0 of the content pane; the tabbed pane is placed
	 * into it later.
	 */
	private JPanel createPanelMain()
	{
		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BorderLayout(0, 0));
		getContentPane().add(panelMain, "cell 0 0,grow");
		return panelMain;
	}

	/**
	 * The panel reports edits through acknowledgeSomethingChanged. Its apply method is registered
	 * so that saving runs it before any folder or share setting is stored.
	 */
	private InputControlsPanel createPanelBindings()
	{
		InputControlsPanel p = new InputControlsPanel(this.core(), this::acknowledgeSomethingChanged);
		m_applyAll.add(p::apply);
		return p;
	}
	
	/** 
	 * Applique les reglages sauf si il y a une erreur.
	 * @return  true: tout va bien, false: il y a une erreur et l'application est à arrêter
	 */
	public boolean applyAll()
	{
		// Stops at the first callback that returns false or null, or that throws. Later callbacks
		// do not run, and the caller stores nothing else.
		for (Callable<Boolean> r : m_applyAll)
			try
			{
				// Boolean.TRUE.equals treats a null result the same as false, so a callback must
				// return TRUE explicitly to let saving continue.
				if (!Boolean.TRUE.equals(r.call()))
				{
					return false;
				}
			}
			catch (Exception e)
			{
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		
		return true;
	}
	
	
	/**
	 * @param sFont
	 */
	private JPanel createPanelFolders(String sFont)
	{
		// The General tab stacks four rows: user identity in row 0, project info in row 1, user
		// folders in row 2 and trash bin options in row 3.
		JPanel pnlTabFolders = new JPanel();
		m_pnlUserFolders = new JPanel();
		m_pnlUserFolders.setPreferredSize(new Dimension(503, 90));
		JLabel lbUserFolderTitle = new JLabel(Translation.getString("Configuration_Dialog.ttc.0"));
		lbUserFolderTitle.setOpaque(true);
		lbUserFolderTitle.setFont(lbUserFolderTitle.getFont().deriveFont(Font.ITALIC | Font.BOLD));

		pnlTabFolders.setLayout(new MigLayout("", "[604px,grow]", "[62.00px][74.00px][pref!][45.00]"));
		TitleBorderComponent tborder2 = new TitleBorderComponent(lbUserFolderTitle, m_pnlUserFolders,
				BorderFactory.createEtchedBorder());
		m_pnlUserFolders.setBorder(tborder2);

		pnlTabFolders.add(m_pnlUserFolders, "cell 0 2,grow");
		m_pnlUserFolders.setLayout(new MigLayout("",
				"[25px][365px,grow][]",
				"[14px][21px][22px][22px][14px][pref!][22px]"));

		JLabel lblDossier = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblDossier"));
		lblDossier.setToolTipText(
				Translation.getString("Configuration_Dialog.ttc.lblDossier_tooltip"));
		m_pnlUserFolders.add(lblDossier, "cell 1 0,alignx left,aligny top");
		lblDossier.setFont(new Font(sFont, Font.ITALIC, 11));

		m_textField_USERDATA = new JTextField();
		m_pnlUserFolders.add(m_textField_USERDATA, "cell 1 1,growx,aligny bottom");
		// The computed user path is display-only. setfieldsContent fills it from the
		// configuration, and no listener writes it back.
		m_textField_USERDATA.setEnabled(false);
		m_textField_USERDATA.setEditable(false);
		m_textField_USERDATA.setToolTipText(
				Translation.getString("Configuration_Dialog.ttc.USERDATA_tooltip"));
		m_textField_USERDATA.setFont(new Font(sFont, Font.PLAIN, 11));
		m_textField_USERDATA.setColumns(10);
		m_textField_USERDATA.setBorder(BorderFactory.createCompoundBorder(m_textField_USERDATA.getBorder(), 
				BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		// "Copier les ressources liées ( images - sons) dans ce dossier"
		//----------------------------------------------------------------------
		m_chckbxCopierLesDocuments = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.chckbxCopierLesDocuments"));
		m_chckbxCopierLesDocuments.setEnabled(false);
		m_pnlUserFolders.add(m_chckbxCopierLesDocuments, "flowx,cell 1 2,growx,aligny center");
		// Toggling the copy option marks a change and revalidates. checkUpdateOptions then enables
		// or disables the documents field, its browse button and the copy button to match.
		m_chckbxCopierLesDocuments.addActionListener(e -> 
		{
			if (!m_isChangeInitiator)
			{
				m_someOptionshaveChanged = true;
				checkUpdateOptions();
			}
		});
		String ttip = Translation.getString("Configuration_Dialog.ttc.1");
		m_chckbxCopierLesDocuments.setToolTipText(
				"<html><p width=\"400\">" + ttip + "</p></html>");
		m_chckbxCopierLesDocuments.setFont(new Font(sFont, Font.PLAIN, 11));


		//---------------------------------------------
		m_tfUSERDATA_DOCUMENTS = new JTextField();
		m_tfUSERDATA_DOCUMENTS.setToolTipText(
				Translation.getString("Configuration_Dialog.ttc.USERDATA_DOCUMENTS_tooltip"));
		// keyReleased fires after the typed character is already in the field, so the validation
		// that follows sees the new text.
		m_tfUSERDATA_DOCUMENTS.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent e)
			{
				if (!m_isChangeInitiator)
				{
					m_someOptionshaveChanged = true;
					checkUpdateOptions();
				}
			}
		});
		m_pnlUserFolders.add(m_tfUSERDATA_DOCUMENTS, "cell 1 3,growx,aligny center");
		m_tfUSERDATA_DOCUMENTS.setEnabled(false);
		m_tfUSERDATA_DOCUMENTS.setFont(new Font(sFont, Font.PLAIN, 11));
		m_tfUSERDATA_DOCUMENTS.setColumns(10);
		m_tfUSERDATA_DOCUMENTS.setBorder(BorderFactory.createCompoundBorder(m_tfUSERDATA_DOCUMENTS.getBorder(), 
				BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		//-----------
		m_btnBrowseUSERDATADOCUMENTS = new JButton("");
		m_btnBrowseUSERDATADOCUMENTS
				.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 24));
		m_pnlUserFolders.add(m_btnBrowseUSERDATADOCUMENTS, "cell 2 3,grow");

		// BrowseUSERDATA
		//--------------------------------------
		m_btnBrowseUSERDATADOCUMENTS.addActionListener(
				arg0 -> 
				{
					// The chooser opens at the current field value resolved to an absolute path,
					// so a relative entry resolves against the working directory.
					File f = new File(m_tfUSERDATA_DOCUMENTS.getText());
					RvFileChooser chooser = new RvFileChooser();

					chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					chooser.setCurrentDirectory(f.getAbsoluteFile());
					chooser.setSelectedFile(f.getAbsoluteFile());

					chooser.setDialogTitle(Translation.getString("Configuration_Dialog.ttc.2"));
					chooser.setApproveButtonText(Translation.getString("Configuration_Dialog.ttc.3"));

					int v = chooser.showOpenDialog(this);
					File choice = null;

					requestFocus();
					switch (v)
					{
						// Only an approved choice changes anything. Here the field text and change
						// flag are set without running checkUpdateOptions, so the icon and save
						// button refresh on the next validation.
						case RvFileChooser.APPROVE_OPTION:
							if (chooser.getSelectedFile() != null)
							{
								if (chooser.getSelectedFile().exists())
								{
									choice = chooser.getSelectedFile();
								} else
								{
									// A selected entry that does not exist is replaced by its
									// parent directory. For example, approving a non-existent
									// folder "new" inside "data" stores the path of "data".
									File parentFile = new File(chooser.getSelectedFile().getParent());
									choice = parentFile;
								}
								
								m_someOptionshaveChanged = true;
								m_tfUSERDATA_DOCUMENTS.setText(choice.getAbsolutePath());
								m_tfUSERDATA_DOCUMENTS.setToolTipText(m_tfUSERDATA_DOCUMENTS.getText());
							}
							break;
					}

					chooser.removeAll();
					chooser = null;
				});
		m_btnBrowseUSERDATADOCUMENTS.setEnabled(false);

		// Export folder field
		//-----------------------------------------------
		m_tfEXPORTDATA = new JTextField();
		// Typing here also sets m_exportFolderIsModified, which makes a failed export check start
		// blocking the save button.
		m_tfEXPORTDATA.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent arg0)
			{
				if (!m_isChangeInitiator)
				{
					m_someOptionshaveChanged = true;
					m_exportFolderIsModified = true;
					checkUpdateOptions();
				}
			}
		});
		JLabel lblDossierDexport = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblDossierDexport"));
		m_pnlUserFolders.add(lblDossierDexport, "cell 1 5,alignx left,aligny top");
		lblDossierDexport.setToolTipText(null);
		lblDossierDexport.setFont(new Font(sFont, Font.ITALIC, 11));

		m_pnlUserFolders.add(m_tfEXPORTDATA, "cell 1 6,growx,aligny center");
		m_tfEXPORTDATA
				.setToolTipText(Translation.getString("Configuration_Dialog.ttc.EXPORTDATA_tooltip"));
		m_tfEXPORTDATA.setFont(new Font(sFont, Font.PLAIN, 11));
		m_tfEXPORTDATA.setColumns(10);
		m_tfEXPORTDATA.setBorder(BorderFactory.createCompoundBorder(m_tfEXPORTDATA.getBorder(), 
				BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		// "Check icon"
		//---------------------------------------------------------
		JLabel lblIconUserExport = m_lbIconUserExport = new JLabel("");
		lblIconUserExport.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 14));
		lblIconUserExport.setHorizontalAlignment(SwingConstants.CENTER);
		lblIconUserExport.setFont(new Font(sFont, Font.PLAIN, 11));	
		m_pnlUserFolders.add(lblIconUserExport, "cell 0 6,grow");

		// "Check icon"
		//---------------------------------------------------------
		JLabel lblIconUserDocuments = m_lbIconUserDocuments = new JLabel("");
		lblIconUserDocuments.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 14));
		lblIconUserDocuments.setHorizontalAlignment(SwingConstants.CENTER);
		lblIconUserDocuments.setFont(new Font(sFont, Font.PLAIN, 11));
		m_pnlUserFolders.add(lblIconUserDocuments, "cell 0 3,grow");

		// "Check icon"
		//---------------------------------------------------------
		JLabel lblIconUserFolder = new JLabel("");
		lblIconUserFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 14));
		lblIconUserFolder.setHorizontalAlignment(SwingConstants.CENTER);
		lblIconUserFolder.setFont(new Font(sFont, Font.PLAIN, 11));
		m_pnlUserFolders.add(lblIconUserFolder, "cell 0 1,grow");

		// Browse EXPORTDATA
		//--------------------------------------------------------
		JButton btnBrowseEXPORTDATA = new JButton();
		btnBrowseEXPORTDATA.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 24));
		btnBrowseEXPORTDATA.setMaximumSize(new Dimension(30, 30));
		// The browse button is disabled when the configuration marks the export path read-only.
		// setfieldsContent applies the same flag to the text field.
		btnBrowseEXPORTDATA.setEnabled( ! m_MySurvey_Config.get_EXPORTFOLDER_PATH_isReadOnly() ) ; // ReadOnly parame by user
		m_pnlUserFolders.add(btnBrowseEXPORTDATA, "cell 2 6,grow");

		//------------------------------------------------------
		m_btnCopyDocuments = new JButton(Translation.getString("Configuration_Dialog.ttc.btnCopyDocuments"));

		m_pnlUserFolders.add(m_btnCopyDocuments, "cell 1 2,alignx center,aligny center");
		m_btnCopyDocuments.setEnabled(false);

		// Browse export folder
		//---------------------------------------
		btnBrowseEXPORTDATA.addActionListener(
				arg0 -> 
				{
					File f = new File(m_tfEXPORTDATA.getText());
					RvFileChooser chooser = new RvFileChooser();

					chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					chooser.setCurrentDirectory(f.getAbsoluteFile());
					chooser.setSelectedFile(f.getAbsoluteFile());

					chooser.setDialogTitle(Translation.getString("Configuration_Dialog.ttc.4"));
					chooser.setApproveButtonText(Translation.getString("Configuration_Dialog.ttc.5"));

					int v = chooser.showOpenDialog(this);
					File choice = null;

					requestFocus();
					switch (v)
					{
						case RvFileChooser.APPROVE_OPTION:
							if (chooser.getSelectedFile() != null)
							{
								
								if (chooser.getSelectedFile().exists())
								{
									choice = chooser.getSelectedFile();
								} else
								{
									File parentFile = new File(chooser.getSelectedFile().getParent());
									choice = parentFile;
								}

								
								m_someOptionshaveChanged = true;
								m_exportFolderIsModified = true;

								m_tfEXPORTDATA.setText(choice.getAbsolutePath());
								m_tfEXPORTDATA.setToolTipText(m_tfEXPORTDATA.getText());
							}
							break;
					}

					chooser.removeAll();
					chooser = null;
				});

		// Panel PROJECT FOLDER
		//----------------------------------------------
		JPanel panelProject = new JPanel();
		panelProject.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		pnlTabFolders.add(panelProject, "cell 0 1,grow");
		panelProject.setLayout(new MigLayout("", "[][grow]", "[][][grow]"));

		// "Check icon"
		//---------------------------------------------------------
		JLabel lb_iconProjectInfos = m_lbIconProjectInfos = new JLabel("");
		// The info icon's tooltip and visibility are set by checkUpdateOptions from the current
		// main project.
		panelProject.add(lb_iconProjectInfos, "cell 0 0");
		lb_iconProjectInfos.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "infos.png", 24));
		lb_iconProjectInfos.setHorizontalAlignment(SwingConstants.CENTER);
		lb_iconProjectInfos.setFont(new Font(sFont, Font.PLAIN, 11));

		m_lblProjectName = new JLabel("Projet : ");
		panelProject.add(m_lblProjectName, "flowy,cell 1 0,grow");
		m_lblProjectName.setFont(new Font(sFont, Font.BOLD, 11));

		// "Check icon"
		//---------------------------------------------------------
		JLabel lb_iconProjectPath = m_lbIconProjectPath = new JLabel("");
		panelProject.add(lb_iconProjectPath, "cell 0 1");
		lb_iconProjectPath.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 14));
		lb_iconProjectPath.setHorizontalAlignment(SwingConstants.CENTER);
		lb_iconProjectPath.setFont(new Font(sFont, Font.PLAIN, 11));

		m_tfProjectPath = new JTextField("");
		panelProject.add(m_tfProjectPath, "cell 1 1,grow");
		m_tfProjectPath.setEnabled(false);
		m_tfProjectPath.setEditable(false);
		m_tfProjectPath.setFont(new Font(sFont, Font.PLAIN, 11));
		m_tfProjectPath.setColumns(10);
		m_tfProjectPath.setBorder(BorderFactory.createCompoundBorder(m_tfProjectPath.getBorder(), 
				BorderFactory.createEmptyBorder(0, 5, 0, 0)));

		//---------------------------------------------------------------
		// SPATIAL INDEX FOLDER
		//---------------------------------------------------------------
		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		
		
		String text = RvTranslation.getString("Configuration_Dialog.ttc.labelFolderSIOC");
		// The dialog passes itself as the panel's FolderPanelListener, so fieldsModified is called
		// for changes from this panel. The panel is given the application path and the main
		// project path.
		m_spatialIndexFolderPanel = new SystemFolderPanel(
				this, 
				m_MySurvey_Config.get_APPLICATION_PATH(), 
				mainproject.getPathAsString(),
				text, 
				"", 
				"Dossier d'images", true, true, false) ; 
		panelProject.add(m_spatialIndexFolderPanel, "cell 1 2,grow");
		// The spatial index panel is disabled together with all its children, so its path is
		// display-only. updateUIFields fills it from the active project.
		RvUtilComponent.setEnabledPropagate(m_spatialIndexFolderPanel, false );
		
		// JPanel Utilisateur
		//------------------------------------------------
		JPanel panel_user = new JPanel();
		panel_user.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		pnlTabFolders.add(panel_user, "cell 0 0,grow");
		panel_user.setLayout(new MigLayout("", "[185.00][grow]", "[][]"));

		m_lblNomDutilisateur = new JLabel("");
		panel_user.add(m_lblNomDutilisateur, "cell 0 0,growx");
		m_lblNomDutilisateur.setFont(new Font(sFont, Font.PLAIN, 11));

		JLabel lblAdresseMail = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblAdresseMail"));
		panel_user.add(lblAdresseMail, "cell 1 0,growx");
		lblAdresseMail.setFont(new Font(sFont, Font.PLAIN, 11));

		m_tfUserName = new JTextField();
		panel_user.add(m_tfUserName, "cell 0 1,growx");
		// User name and mail fields are not editable. The name comes from the configuration, and a
		// blank name keeps checkUpdateOptions from validating the user folders.
		m_tfUserName.setEditable(false);
		m_tfUserName.setToolTipText(Translation.getString("Configuration_Dialog.ttc.tf_UserName_tooltip"));
		m_tfUserName.setFont(new Font(sFont, Font.BOLD, 14));
		m_tfUserName.setColumns(10);

		JTextField tf_userMail = new JTextField();
		panel_user.add(tf_userMail, "cell 1 1,growx");
		tf_userMail.setEditable(false);
		tf_userMail.setEnabled(false);
		tf_userMail.setColumns(10);

		//--------------------
		// PANEL CORBEILLE
		//-------------------
		JPanel panelTrashbasket = new JPanel();
		panelTrashbasket.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
				Translation.getString("Configuration_Dialog.ttc.cb_TrashBin"),
		        TitledBorder.LEADING, TitledBorder.TOP, null));
		panelTrashbasket.setLayout(new MigLayout("ins 0", "[][][169.00][grow]", "[]"));
		
		m_cbUseTrashBin = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.cb_UseTrashBin"));
		// Both trash bin boxes are created disabled. updateUIFields resets them to unchecked, and
		// applyFieldsToConfiguration copies their states into the application state on save.
		m_cbUseTrashBin.setEnabled(false);
		m_cbUseTrashBin.addActionListener(arg0 -> acknowledgeSomethingChanged());
		panelTrashbasket.add(m_cbUseTrashBin, "cell 0 0");
		
		m_cbEmptyTrashBinOnExit = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.cb_EmptyTrashBinOnExit"));
		m_cbEmptyTrashBinOnExit.setEnabled(false);
		m_cbEmptyTrashBinOnExit.addActionListener(arg0 -> acknowledgeSomethingChanged());
		m_cbEmptyTrashBinOnExit.setSelected(false);
		panelTrashbasket.add(m_cbEmptyTrashBinOnExit, "cell 3 0,alignx left");

		pnlTabFolders.add(panelTrashbasket, "cell 0 3,grow");

		return pnlTabFolders;
	}


	/**
	 * Creates the panel of the share folder and the subscription folder.
	 * 
	 * @param sFont
	 * @return
	 */
	private Component createPanelShares(String sFont)
	{
		//---------------------------------
		JPanel pnlShares = new JPanel();
		// The Sharing tab has a share-folder panel in a 101 px row above a subscription panel that
		// takes the remaining height.
		pnlShares.setLayout(new MigLayout("", "[grow]", "[101.00][grow]"));
		
		// SHARE FOLDER
		//-----------------------------------------
		JPanel panel_SharedFolder = new JPanel();
		panel_SharedFolder.setPreferredSize(new Dimension(503, 90));
		panel_SharedFolder.setBounds(3, 339, 581, 119);
		
		JLabel panelSharedFolderTitle = new JLabel(Translation.getString("Configuration_Dialog.ttc.6"));
		panelSharedFolderTitle.setOpaque(true);
		panelSharedFolderTitle.setFont(panelSharedFolderTitle.getFont().deriveFont(Font.ITALIC | Font.BOLD));
		TitleBorderComponent tborder = new TitleBorderComponent(panelSharedFolderTitle, panel_SharedFolder,BorderFactory.createEtchedBorder()) ; 
		
		panel_SharedFolder.setBorder(tborder);
		pnlShares.add(panel_SharedFolder, "cell 0 0,grow");
		panel_SharedFolder.setLayout(new MigLayout("ins 0", "[][grow][]", "[25.00][][37.00,grow]"));

		m_label_sharefolder = new JLabel(Translation.getString("Configuration_Dialog.ttc.labelsharefolderPath"));
		m_label_sharefolder.setToolTipText(null);
		m_label_sharefolder.setFont(new Font(sFont, Font.ITALIC, 11));
		panel_SharedFolder.add(m_label_sharefolder, "cell 1 0,aligny bottom");

		// Icon
		//---------------------------------------------------
		m_lbicon_sharefolder = new JLabel("");
		m_lbicon_sharefolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 14));
		m_lbicon_sharefolder.setHorizontalAlignment(SwingConstants.CENTER);
		m_lbicon_sharefolder.setFont(new Font(sFont, Font.PLAIN, 11));
		panel_SharedFolder.add(m_lbicon_sharefolder, "cell 0 1,alignx trailing");

		// Field
		//------------
		m_textField_ShareFolder = new JTextField();
		m_textField_ShareFolder.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent arg0)
			{
				if (!m_isChangeInitiator)
				{
					m_someOptionshaveChanged = true;
					m_shareFolderIsModified = true;
					checkUpdateOptions();
				}
			}
		});
		// The border applied below wraps m_tfEXPORTDATA's border, so this method throws if called
		// before createPanelFolders has created that field.
		m_textField_ShareFolder.setFont(new Font(sFont, Font.PLAIN, 11));
		m_textField_ShareFolder.setColumns(10);

		// Field shareFolder_path
		//------------------------------------------
		m_textField_ShareFolder.setBorder(BorderFactory.createCompoundBorder(m_tfEXPORTDATA.getBorder(), 
				BorderFactory.createEmptyBorder(0, 5, 0, 0))); // attention si erreur ne pas oublier de changer les xxx.tfExportData
		panel_SharedFolder.add(m_textField_ShareFolder, "cell 1 1,growx");

		// Button browse sharefolder
		//-----------------------------------------------------
		JButton btn_BrowseSHAREFOLDER = new JButton("");
		panel_SharedFolder.add(btn_BrowseSHAREFOLDER, "cell 2 1,alignx center");
		btn_BrowseSHAREFOLDER.setMaximumSize(new Dimension(30, 30));
		btn_BrowseSHAREFOLDER.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 24));
		// The browse button is disabled when the share path is read-only. setfieldsContent
		// disables the text field under the same flag.
		btn_BrowseSHAREFOLDER.setEnabled( ! m_MySurvey_Config.get_SHAREFOLDER_PATH_isReadOnly() ) ; // ReadOnly parame by user

		// Browse Button
		//--------------------------------------------------
		btn_BrowseSHAREFOLDER.addActionListener(
				e -> 
				{
					// appState().ignoreApplicationKeyEvents() is called before the chooser opens.
					m_core.appState().ignoreApplicationKeyEvents();

					File f = new File(m_textField_ShareFolder.getText());
					RvFileChooser chooser = new RvFileChooser();

					chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					chooser.setCurrentDirectory(f.getAbsoluteFile());
					chooser.setSelectedFile(f.getAbsoluteFile());
					chooser.setDialogTitle(Translation.getString("SystemFolderPanel.ttc.4"));
					chooser.setApproveButtonText(Translation.getString("SystemFolderPanel.ttc.5"));
					File choice = null;
					int answer = chooser.showOpenDialog(this);

					requestFocus();
					switch (answer)
					{
						case RvFileChooser.APPROVE_OPTION:
							if (chooser.getSelectedFile() != null)
							{
								if (chooser.getSelectedFile().exists())
								{
									choice = chooser.getSelectedFile();
								} else
								{
									File parentFile = new File(chooser.getSelectedFile().getParent());
									choice = parentFile;
								}

								// Unlike the document and export browse handlers, this one
								// revalidates at once, so the icon and save button reflect the
								// chosen folder immediately.
								m_textField_ShareFolder.setText(choice.getAbsolutePath());
								m_someOptionshaveChanged = true;
								m_shareFolderIsModified = true;
								checkUpdateOptions();
								
							}
							break;
					}
					chooser.removeAll();
					chooser = null;
					
				});

		// Panel for shareFolder set
		//--------------------------------------------------
		JPanel panel_2 = new JPanel();
		panel_SharedFolder.add(panel_2, "cell 1 2,grow");
		panel_2.setLayout(new MigLayout("ins 0", "[][141.00][grow]", "[31.00]"));

		// "Copier la ressource liée dans ce dossier"
		m_chckbxCopyLinks_inSharedFolder = new JCheckBox(Translation.getString("Configuration_Dialog.ttc.chckbxCopyLinks_inSharedFolder"));
		// Created disabled, yet its state is still read on save and written by
		// applyFieldsToConfiguration as the copy-links flag.
		m_chckbxCopyLinks_inSharedFolder.setEnabled(false);
		panel_2.add(m_chckbxCopyLinks_inSharedFolder, "cell 0 0,alignx left");

		m_lblPartagerEnTant = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblPartagerEnTant"));
		panel_2.add(m_lblPartagerEnTant, "cell 1 0,alignx right");
		
		// Shre As 	Utilisateur
		m_textField_ShareAs = new JTextField();
		// Editing the share-as name marks a change and revalidates. No folder check depends on it,
		// so it never blocks saving by itself.
		m_textField_ShareAs.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent arg0)
			{
				if (!m_isChangeInitiator)
				{
					m_someOptionshaveChanged = true;
					checkUpdateOptions();
				}
			}
		});
		panel_2.add(m_textField_ShareAs, "cell 2 0,growx");
		m_textField_ShareAs.setColumns(10);

		// Panel Subscription
		//-------------------------------------------------------
		JPanel panelSubscriptions = new JPanel();
		panelSubscriptions.setPreferredSize(new Dimension(503, 90));
		panelSubscriptions.setBounds(3, 339, 581, 119);
		
		JLabel panelSubscriptionsTitle = new JLabel(Translation.getString("Configuration_Dialog.ttc.panelSubscriptionTitle"));
		panelSubscriptionsTitle.setOpaque(true);
		panelSubscriptionsTitle.setFont(panelSubscriptionsTitle.getFont().deriveFont(Font.ITALIC | Font.BOLD));
		TitleBorderComponent tborder2 = new TitleBorderComponent(panelSubscriptionsTitle, panelSubscriptions,BorderFactory.createEtchedBorder()) ; 
		panelSubscriptions.setBorder(tborder2);
		pnlShares.add(panelSubscriptions, "cell 0 1,grow");
		panelSubscriptions.setLayout(new MigLayout("ins 0", "[][grow][]", "[25.00][][37.00,grow]"));

		m_label_Subscriptionfolder = new JLabel(Translation.getString("Configuration_Dialog.ttc.labelSubscriptionfolderPath"));
		m_label_Subscriptionfolder.setToolTipText(null);
		m_label_Subscriptionfolder.setFont(new Font(sFont, Font.ITALIC, 11));
		panelSubscriptions.add(m_label_Subscriptionfolder, "cell 1 0,aligny bottom");

		// Icon
		//---------------------------------------------------
		m_lbicon_Subscriptionfolder = new JLabel("");
		m_lbicon_Subscriptionfolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 14));
		m_lbicon_Subscriptionfolder.setHorizontalAlignment(SwingConstants.CENTER);
		m_lbicon_Subscriptionfolder.setFont(new Font(sFont, Font.PLAIN, 11));
		panelSubscriptions.add(m_lbicon_Subscriptionfolder, "cell 0 1,alignx trailing");

		// Field
		//------------
		m_textField_SubscriptionFolder = new JTextField();
		m_textField_SubscriptionFolder.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyReleased(KeyEvent arg0)
			{
				if (!m_isChangeInitiator)
				{
					m_someOptionshaveChanged = true;
					m_subscriptionFolderIsModified = true;
					checkUpdateOptions();
				}
			}
		});
		m_textField_SubscriptionFolder.setFont(new Font(sFont, Font.PLAIN, 11));
		m_textField_SubscriptionFolder.setColumns(10);

		// Field Subscription_path
		//------------------------------------------
		m_textField_SubscriptionFolder.setBorder(BorderFactory.createCompoundBorder(m_tfEXPORTDATA.getBorder(), 
				BorderFactory.createEmptyBorder(0, 5, 0, 0))); // attention si erreur ne pas oublier de changer les xxx.tfExportData
		panelSubscriptions.add(m_textField_SubscriptionFolder, "cell 1 1,growx");

		// Button browse subscription folder
		//-----------------------------------------------------
		JButton btn_BrowseSubscriptionFOLDER = new JButton("");
		panelSubscriptions.add(btn_BrowseSubscriptionFOLDER, "cell 2 1,alignx center");
		btn_BrowseSubscriptionFOLDER.setMaximumSize(new Dimension(30, 30));
		btn_BrowseSubscriptionFOLDER.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 24));
		// The browse button is disabled when the subscription path is read-only.
		btn_BrowseSubscriptionFOLDER.setEnabled( ! m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH_isReadOnly() ) ; // ReadOnly parame by user
		
		// VALIDATION WORKFLOW
		//---------------------

		if (MySurveyAppState.getCurrent().getCollaborativeSystemManager().getValidationWorflowManager() != null)
		{
			// The role row is only added when the collaborative manager has a validation workflow
			// manager. It shows the user's role as read-only text.
			JLabel lblNewLabel_1 = 	new JLabel(Translation.getString("Configuration_Dialog.lblNewLabel_1.text"));
			panelSubscriptions.add(lblNewLabel_1, "flowx,cell 1 3,alignx left,aligny top");
			
			m_userRole = new JTextField();
			m_userRole.setEditable(false);
			m_userRole.setText(MySurveyAppState.getCollaborativeSystemManager().getValidationWorflowManager().getMyRole().toString());
			panelSubscriptions.add(m_userRole, "cell 1 3,aligny top");
			m_userRole.setColumns(10);
		}
		
		// Browse Button
		//--------------------------------------------------
		btn_BrowseSubscriptionFOLDER.addActionListener(
				e ->
				{
					m_core.appState().ignoreApplicationKeyEvents();

					File f = new File(m_textField_SubscriptionFolder.getText());
					// Unlike the other browse handlers, the chooser is also constructed with the
					// starting file before the same directory and selection are set.
					RvFileChooser chooser = new RvFileChooser(f.getAbsoluteFile());

					chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					chooser.setCurrentDirectory(f.getAbsoluteFile());
					chooser.setSelectedFile(f.getAbsoluteFile());
					chooser.setDialogTitle(Translation.getString("SystemFolderPanel.ttc.4"));
					chooser.setApproveButtonText(Translation.getString("SystemFolderPanel.ttc.5"));
					File choice = null;
					int answer = chooser.showOpenDialog(this);

					requestFocus();
					switch (answer)
					{
						case RvFileChooser.APPROVE_OPTION:
							if (chooser.getSelectedFile() != null)
							{
								if (chooser.getSelectedFile().exists())
								{
									choice = chooser.getSelectedFile();
								} else
								{
									File parentFile = new File(chooser.getSelectedFile().getParent());
									choice = parentFile;
								}

								m_textField_SubscriptionFolder.setText(choice.getAbsolutePath());
								m_someOptionshaveChanged = true;
								m_subscriptionFolderIsModified = true;
								checkUpdateOptions();
								
							}
							break;
					}
					chooser.removeAll();
					chooser = null;

				});

		return pnlShares;
	}


	/**
	 * create the panel of interface type and language select
	 * 
	 * @param font
	 * @return
	 */
	private Component createPanelDisplay(String font)
	{
		//------------------------------------------------------------------------------------------------
		// Listener
		//------------------------------------------------------------------------------------------------
		m_lafListener = e -> 
		{
			// don't listen while changing list
			if (e.getValueIsAdjusting())
				return;
			
			// The listener first returns on adjusting events, so a drag across the list acts only
			// on the final selection. The change flag is set only outside programmatic updates.
			if (!m_isChangeInitiator)
			{
				m_someOptionshaveChanged = true;
				
			}
			// A new index is recorded and setLookAndFeel is queued with invokeLater, so the UI is
			// rebuilt after the list finishes handling its own event. When the selection is
			// cleared to -1, the previous index is reselected. That fires the listener again with
			// an unchanged index, so nothing is applied twice.
			if (m_lafList.getSelectedIndex() != -1)
			{
				if (m_selectedLaf != m_lafList.getSelectedIndex())
				{
					acknowledgeSomethingChanged();
					m_selectedLaf = m_lafList.getSelectedIndex();
					
					SwingUtilities.invokeLater(
							() -> setLookAndFeel());
				}
			} else
			{
				m_lafList.setSelectedIndex(m_selectedLaf);
			}
		};
				
		
		//------------------------------------------------------------------------------------------------
		// Panel
		//------------------------------------------------------------------------------------------------
		
		JPanel pnlDisplay = new JPanel();
		pnlDisplay.setLayout(new MigLayout("",
				"[626px,grow]", "[][122.00px][112.00][]"));

		// Panel Display Language
		m_pnlInterfaceLanguage = new JPanel();
		pnlDisplay.add(m_pnlInterfaceLanguage, "cell 0 0,grow");
		m_pnlInterfaceLanguage.setLayout(new MigLayout("",
				"[grow][195.00,grow][107.00][102.00][100px:101.00,grow]",
				"[][38.00][][][grow][grow]"));
		
		// LANGUAGE Label
		JLabel lblNewLabel = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblNewLabel"));
		m_pnlInterfaceLanguage.add(lblNewLabel, "cell 0 0,alignx right");

		// LANGUAGE ComboBox
		languageCombobox = new LanguageSelector();
		m_pnlInterfaceLanguage.add(languageCombobox, "cell 1 0,growx");
		languageCombobox.addActionListener(
				arg0 ->
				{
					// Events fired while the constructor selects the current language are ignored.
					if ( ! m_frameisInitialized) return ; 
					
					String sl = languageCombobox.getSelectedLanguage() ;
					
					m_newCurrentLanguage = sl;
					
					 // set Translation language immediately to the new one 
					Locale aLocale = new Locale(sl) ; 
					// The new locale takes effect at once for translations and units, before the
					// user saves. The message shown next tells the user a restart is needed.
					Translation.setLocalemsg(aLocale) ; // <- apply new language for Translation class
					RvUtilUnits.setLang(aLocale);  				// <- apply new language for units
                
					// WARNING : a restart is needed
					String confirmDialog = Translation.getString("Configuration_Dialog.ttc.RestartNeeded") ; 
					JOptionPane.showMessageDialog(this, confirmDialog,
							Translation.getString("Configuration_Dialog.ttc.12"),
							JOptionPane.INFORMATION_MESSAGE);

					// updatefieldsLanguage then reselects the selector from the now-active
					// translation locale, with the change guard raised.
					acknowledgeSomethingChanged();
					updatefieldsLanguage();
				});

		// JPanel for JList Look And Feel
		//-------------------------------------------------------
		JLabel lblApparence = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblApparence"));
		m_pnlInterfaceLanguage.add(lblApparence, "cell 3 0,alignx right");

		// JList Look And Feel
		//-------------------------------------------------------
		m_lafList = new JList<>(LookAndFeel.LAF_LOCALIZEDNAMES);
		m_pnlInterfaceLanguage.add(m_lafList, "cell 4 0 1 4,grow");
		m_lafList.setFont(new Font(font, Font.PLAIN, 12));
		m_lafList.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		// Index 0 is selected before the listener is attached, so this initial selection neither
		// switches look and feel nor counts as a change.
		m_lafList.setSelectedIndex(0);
		m_lafList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		m_lafList.addListSelectionListener(m_lafListener);

		// Check box for project apply
		m_cbApplyProjects = new JCheckBox(
				Translation.getString("Configuration_Dialog.ttc.applyToAllProjects"));
		// Shown checked and disabled; no code here reads its state.
		m_cbApplyProjects.setEnabled(false);
		m_pnlInterfaceLanguage.add(m_cbApplyProjects, "cell 0 1 2 1");
		m_cbApplyProjects.setSelected(true);

		// Check box for tooltips
		JCheckBox cbEnableTooltips = new JCheckBox(
				Translation.getString("Configuration_Dialog.ttc.chckbxDsactiverLesInfosbulles"));
		m_pnlInterfaceLanguage.add(cbEnableTooltips, "cell 0 2 2 1,aligny center");
		cbEnableTooltips.addActionListener(arg0 ->
		{
			acknowledgeSomethingChanged();
			// Enabling or disabling tooltips through ToolTipManager takes effect for the whole
			// application immediately. Nothing in closeDialog stores this choice.
			ToolTipManager.sharedInstance().setEnabled(cbEnableTooltips.isSelected());
		});
		cbEnableTooltips.setSelected(true); // by default

		// Icon size
		m_lblIconSize = new JLabel(Translation.getString("Configuration_Dialog.lblTailleDesIcnes.text")); //$NON-NLS-1$
		m_pnlInterfaceLanguage.add(m_lblIconSize, "cell 0 3");
		
		ButtonGroup grpIconSize = new ButtonGroup();
		
		m_rdbtnPetit = new JRadioButton(Translation.getString("Configuration_Dialog.rdbtnPetit.text")); //$NON-NLS-1$
		m_pnlInterfaceLanguage.add(m_rdbtnPetit, "flowx,cell 1 3");
		
		rdbtnMoyen = new JRadioButton(Translation.getString("Configuration_Dialog.rdbtnMoyen.text")); //$NON-NLS-1$
		m_pnlInterfaceLanguage.add(rdbtnMoyen, "cell 1 3");
		
		m_rdbtnGrand = new JRadioButton(Translation.getString("Configuration_Dialog.rdbtnGrand.text")); //$NON-NLS-1$
		m_pnlInterfaceLanguage.add(m_rdbtnGrand, "cell 1 3");
		
		grpIconSize.add(m_rdbtnPetit);
		grpIconSize.add(rdbtnMoyen);
		grpIconSize.add(m_rdbtnGrand);

		// All three buttons share one handler. The ButtonGroup ensures exactly one is selected
		// when the handler reads them.
		m_rdbtnPetit.addActionListener(this::onChangeIconSize);
		rdbtnMoyen.addActionListener(this::onChangeIconSize);
		m_rdbtnGrand.addActionListener(this::onChangeIconSize);
		
		// Preselects from the core's current size: 16 selects small, 48 selects large, and any
		// other value, such as 32 or 24, selects medium. setSelected does not fire
		// ActionListeners, so this preselection does not rebuild the toolbars.
		if (m_core.getCurrentIconSize() == 16) // 16px
		{
			m_rdbtnPetit.setSelected(true);
		}
		else if (m_core.getCurrentIconSize() == 48) // 48px
		{
			m_rdbtnGrand.setSelected(true);
		}
		else
		{
			rdbtnMoyen.setSelected(true);
		}

		return pnlDisplay;
	}

	/**
	 * @param font
	 * @return
	 */
	private JButton createPanelBaseButtons(String font)
	{
		// Builds the Cancel and Save bar in row 1 of the content pane. It returns the Save button,
		// which the constructor stores as m_saveButton.
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(null);

		buttonPane.setBounds(0, 513, 589, 37);
		JButton btnSave = new JButton(Translation.getString("Configuration_Dialog.ttc.okButton"));
		btnSave.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok.png", 24));

		btnSave.setFont(new Font(font, Font.BOLD, 11));
		// Save goes straight to closeDialog(true), without the confirmation that Cancel may show.
		btnSave.addActionListener(
				arg0 ->
				{
					closeDialog(true) ;
				});
		
		// Annuler
		JButton btnAnnuler = new JButton(Translation.getString("Configuration_Dialog.ttc.btnAnnuler"));
		// Cancel asks about pending changes before closing.
		btnAnnuler.addActionListener(arg0 -> discardAndCloseDialog()) ;
		
		
		buttonPane.setLayout(new MigLayout("", "[109px][255px,grow]", "[30px]"));
		btnAnnuler.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 24));
		btnAnnuler.setActionCommand("Cancel");
		buttonPane.add(btnAnnuler, "cell 0 0,grow");

		
		
		btnSave.setActionCommand("OK");
		buttonPane.add(btnSave, "cell 1 0,grow");

		// Default button
		//----------------
		getRootPane().setDefaultButton(btnSave);

		// Save is the root pane's default button, so Enter triggers it, but only while
		// checkUpdateOptions or acknowledgeSomethingChanged has enabled it.
		getContentPane().add(buttonPane, "cell 0 1,grow");
		return btnSave;
	}


	private JPanel createPanelSystem()
	{
		
		//--------------------------------------------------------------------------------
		// Panel Systeme de coordonnees
		//--------------------------------------------------------------------------------
		JPanel pnlSystem = new JPanel();
		pnlSystem.setBorder(new TitledBorder(UIManager.getBorder("TitledBorder.border"),
				Translation.getString("Configuration_Dialog.ttc.panel.borderTitle"),
				TitledBorder.LEADING, TitledBorder.TOP, null));
		// Columns: labels, origin fields, and a fill column on the right that holds the unit panel
		// across rows 0 to 6.
		RvConstraints.Mig migSys = new RvConstraints.Mig()
				.horiz("[grow][][fill]")
				.vert("[][][][][][][][]");
		pnlSystem.setLayout(migSys.construct());

		JRadioButton rbSystemXYZ = new JRadioButton(
				Translation.getString("Configuration_Dialog.ttc.rb_SystemXYZ"));
		rbSystemXYZ.setSelected(true);
		pnlSystem.add(rbSystemXYZ, "cell 0 0 2 1");

		JRadioButton rbSystemNEE = new JRadioButton(
				Translation.getString("Configuration_Dialog.ttc.rb_SystemNEE"));
		rbSystemNEE.setEnabled(false);
		pnlSystem.add(rbSystemNEE, "cell 0 1 2 1");

		JLabel lblOrigine = new JLabel(Translation.getString("Configuration_Dialog.ttc.lblOrigine"));
		pnlSystem.add(lblOrigine, "cell 0 2 2 1,growx,aligny bottom");

		JLabel lblX = new JLabel("X :");
		pnlSystem.add(lblX, "cell 0 3,alignx right");
		
		
		JTextField tfOriginX = new JTextField();
		// The origin fields, the second coordinate option and the truncation checkbox are
		// disabled, and applyFieldsToConfiguration reads nothing from this panel.
		tfOriginX.setEnabled(false);
		tfOriginX.setText("0");
		tfOriginX.setHorizontalAlignment(SwingConstants.RIGHT);
		tfOriginX.setColumns(10);
		pnlSystem.add(tfOriginX, "cell 1 3,growx,aligny top");

		JLabel lblY = new JLabel("Y :");
		pnlSystem.add(lblY, "cell 0 4,alignx right");
		
		JTextField tfOriginY = new JTextField();
		tfOriginY.setEnabled(false);
		tfOriginY.setText("0");
		tfOriginY.setHorizontalAlignment(SwingConstants.RIGHT);
		tfOriginY.setColumns(10);
		pnlSystem.add(tfOriginY, "cell 1 4,growx,aligny top");

		JLabel lblZ = new JLabel("Z :");
		pnlSystem.add(lblZ, "cell 0 5,alignx right");
		
		JTextField tfOriginZ = new JTextField();
		tfOriginZ.setEnabled(false);
		tfOriginZ.setText("0");
		tfOriginZ.setHorizontalAlignment(SwingConstants.RIGHT);
		tfOriginZ.setColumns(10);
		pnlSystem.add(tfOriginZ, "cell 1 5,growx,aligny top");

		JCheckBox cb_TruncOriginCoordinates = 
				new JCheckBox(Translation.getString("Configuration_Dialog.ttc.cb_TruncOriginCoordinates"));
		cb_TruncOriginCoordinates.setEnabled(false);
		pnlSystem.add(cb_TruncOriginCoordinates, "cell 0 7 3 1");
		
		//--------------------------------------------------------------------------------
		// Panel Unites
		//--------------------------------------------------------------------------------
		
		RvUnitConfigPanel pnlUnits = new RvUnitConfigPanel() ; 
		// Unit changes made here reach the dialog through the RvUtilUnits observer registered in
		// the constructor.
		pnlSystem.add(pnlUnits, "cell 2 0 1 7,alignx right,growy");
		
		return pnlSystem;
	}

	/**
	 * Modify the size of the ToolBarIcons
	 * See MySurvey_Configuration for saving data
	 */
	public void onChangeIconSize(ActionEvent e)
	{
		// Maps the selection to 48, 16 or 32 px. It returns early when the core already uses that
		// size, so reclicking the selected button rebuilds nothing.
		if (m_rdbtnGrand.isSelected())
		{
			if (m_core.getCurrentIconSize() == 48) return ; // old value

			m_core.setCurrentIconSize(48);
		} 
		else if (m_rdbtnPetit.isSelected())
		{
			if (m_core.getCurrentIconSize() == 16) return ; // old value

			m_core.setCurrentIconSize(16);
		}
		else 
		{
			if (m_core.getCurrentIconSize() == 32) return ; // old value
			
			m_core.setCurrentIconSize(32);
		}
		// The size is written through the static setter at once, independently of the Save button.
		MySurveyConfiguration.set_USERICONSIZE(m_core.getCurrentIconSize()); // REMEMBER
		
		m_core.createToolBarIconButton3DView();
		m_core.createToolbars();
		String lookAndFeelName = LookAndFeel.getLookAndFeelName();
		// The toolbars are rebuilt, then the look and feel is switched to LAF_NAMES[8] and back to
		// the current name, the same sequence setLookAndFeel uses. Finally license features are
		// reapplied and the main frame's component tree is updated.
		LookAndFeel.setLookAndFeel_byName(LookAndFeel.LAF_NAMES[8]);
		LookAndFeel.setLookAndFeel_byName(lookAndFeelName);
		m_core.applyLicenseFeatures();
		SwingUtilities.updateComponentTreeUI( m_core.getFrame());
		acknowledgeSomethingChanged();
	}
	
	@Override
	public void dispose()
	{
		// Removing the consumer before super.dispose stops this dialog from claiming key events
		// after it closes. closeDialog reaches this on both save and cancel.
		m_core.appState().removeConsumer(this);
		super.dispose();
	}
	
	@Override
	public void setVisible(boolean val)
	{
		// The consumer is pushed before super.setVisible(true), which blocks for a modal dialog,
		// so key events are claimed for the whole time the dialog is open.
		if (val)
			m_core.appState().pushConsumer(this);
		else
			m_core.appState().removeConsumer(this);
		super.setVisible(val);
	}
	
	/**
	 * indicate some modifications has been done
	 */
	public void acknowledgeSomethingChanged()
	{
		// Ignored during programmatic updates. Otherwise it enables Save directly, without the
		// folder checks that checkUpdateOptions applies.
		if (m_isChangeInitiator) return ; 
		
		m_someOptionshaveChanged = true;
		if (m_saveButton != null)
		{
			m_saveButton.setEnabled(true);
		}
	}

	/**
	 * Update frame and fields
	 */
	public void updateUIFields()
	{
		// The guard stays raised through the field writes. setfieldsContent, called at the end, is
		// what lowers it and revalidates.
		m_isChangeInitiator = true;

		try
		{
			IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
	
			// Clears the change flags for a fresh start; this path is used both by the constructor
			// and when a cancel discards edits.
			m_someOptionshaveChanged = false;
			m_shareFolderIsModified = false;
			m_exportFolderIsModified = false;
	
			m_saveButton.setEnabled(false);

			// The stored language is read only on the first call. The pending choice is then reset
			// to it, discarding any language picked before a cancel.
			if (m_currentLanguage.isEmpty())
			m_currentLanguage = MySurveyConfiguration.get_USERLANGUAGE();
			
			m_newCurrentLanguage = m_currentLanguage ; 
			
			//Configuration for USER SECTION
			m_tfUSERDATA_DOCUMENTS.setText(m_MySurvey_Config.get_USER_DOCUMENTSPATH(mainproject));
			m_tfUSERDATA_DOCUMENTS.setToolTipText(m_tfUSERDATA_DOCUMENTS.getText());
			{
				m_chckbxCopierLesDocuments.setSelected(m_MySurvey_Config.get_CopylinksIntoDOCUMENTSPATH());
			}
			m_tfEXPORTDATA.setText(m_MySurvey_Config.get_EXPORTFOLDER_PATH(mainproject).toString());
			m_tfEXPORTDATA.setToolTipText(m_tfEXPORTDATA.getText());

			// PROJECT SPACIAL INDEX FOLDER
			RvProject activeProject = RvSelectionManager.getActiveProject();
			// The spatial index path comes from the active project, which may differ from the main
			// project used for the other folders.
			m_spatialIndexFolderPanel.set_selectedPathAsString(activeProject.getSpatialIndexRootFolder().toString());
			//Configuration for SHARE section
			String shareAs = m_MySurvey_Config.get_SHAREASUSER();
			// An empty share-as name falls back to the user name. setfieldsContent applies the
			// same fallback.
			if (shareAs.equals(""))
				shareAs = m_MySurvey_Config.get_USER_NAME();
	    	m_textField_ShareAs.setText(shareAs);
	    	
			m_cbUseTrashBin.setSelected(false);
			m_cbEmptyTrashBinOnExit.setSelected(false);		
		}
		catch (Exception e)
		{
			// A failure here is only logged. setfieldsContent still runs afterwards.
			Rvlog.logger.error(Rvlog.toString(e));
		}
		

		// setfieldsContent rewrites most of the same fields, then lowers m_isChangeInitiator and
		// calls checkUpdateOptions.
		setfieldsContent();
	}

	/**
	 * Returns false, keeping the dialog open, either when an apply callback fails or when any
	 * folder could not be created or found. In the callback case nothing else is stored.
	 */
	private boolean applyFieldsToConfiguration()
	{
		if ( ! applyAll()) return false ; 
		
		String baseError = RvTranslation.getString("System.Errors.foldernotCreated");
		String errorMessage = "";

		File f = new File(m_tfUSERDATA_DOCUMENTS.getText());
		if (!f.exists())
		{
			try
			{
				// mkdirs returning false is turned into an exception so that the catch records the
				// path. Each failure appends a line, and the log receives the whole message
				// collected so far.
				if (!f.mkdirs()) throw new IOException(f.getAbsolutePath());
			}
			catch (Exception e)
			{
				errorMessage += "\n"+baseError+ f.getAbsolutePath();
				Rvlog.logger.error(errorMessage);
				
			}

		}
		
		//--------------------
		f = new File(m_tfEXPORTDATA.getText());
		if (!f.exists())
		{
			try
			{
				if (!f.mkdirs()) throw new IOException(f.getAbsolutePath());
			}
			catch (Exception e)
			{
				errorMessage += "\n"+baseError+ f.getAbsolutePath();
				Rvlog.logger.error(errorMessage);
				
			}

		}
		//--------------------
		f = new File(m_tfEXPORTDATA.getText());
		if (!f.exists())
		{
			try
			{
				f.mkdirs();
			}
			catch (Exception e)
			{
				errorMessage += "\n"+baseError + f.getAbsolutePath();
				Rvlog.logger.error(errorMessage);
			}
		}

		//---------------------
		m_MySurvey_Config.set_USER_DOCUMENTSPATH(m_tfUSERDATA_DOCUMENTS.getText());
		// The documents path is stored even if creating its folder failed above; only the error
		// message records that failure.
		m_MySurvey_Config.set_CopylinksIntoDOCUMENTSPATH(String.valueOf(m_chckbxCopierLesDocuments.isSelected()));
		
		// Read-only paths keep their configured value whatever the field shows.
		if ( ! m_MySurvey_Config.get_EXPORTFOLDER_PATH_isReadOnly() )
		{
			m_MySurvey_Config.set_EXPORTFOLDER_PATH(m_tfEXPORTDATA.getText());
		}
		//--------------------
		if (!m_textField_ShareFolder.getText().equalsIgnoreCase(m_MySurvey_Config.get_SHAREFOLDER_PATH().toString()))
		{
			// Runs only when the field differs from the stored path ignoring case, so changing
			// only letter case counts as no change. A missing folder is created, and the path is
			// stored only if it exists or was created.
			f = new File(m_textField_ShareFolder.getText());
			if ( ! f.exists())
			{
				try
				{
					if (!f.mkdirs()) throw new IOException(f.getAbsolutePath());
					m_MySurvey_Config.set_SHAREFOLDER_PATH(m_textField_ShareFolder.getText());
				}
				catch (Exception e)
				{
					// Cannot create path 
					errorMessage += "\n"+baseError+"\n"+f.getAbsolutePath();					
					Rvlog.logger.error(errorMessage);
				}
			}
			else
			{
				m_MySurvey_Config.set_SHAREFOLDER_PATH(m_textField_ShareFolder.getText());
			}
		}
		
		// Copy links 
		m_MySurvey_Config.set_CopylinksIntoSHAREFOLDER(String.valueOf(m_chckbxCopyLinks_inSharedFolder.isSelected()));
		
		// Shared As
		if ( ! m_MySurvey_Config.get_SHAREASUSER_isReadOnly() )
		{
			m_MySurvey_Config.set_SHAREASUSER(m_textField_ShareAs.getText());
		}
		// The subscription folder is never created here. A missing one adds a not-found error, and
		// the stored path is kept.
		if (!m_textField_SubscriptionFolder.getText().equalsIgnoreCase(m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toString()))
		{
			f = new File(m_textField_SubscriptionFolder.getText());
			if ( ! f.exists())
			{
				errorMessage += "\n"+RvTranslation.getString("System.Errors.foldernotFound")+"\n"+f.getAbsolutePath();					
				Rvlog.logger.error(errorMessage);
			}
			else
			{
				m_MySurvey_Config.set_SHAREFOLDERLOAD_PATH(m_textField_SubscriptionFolder.getText());
			}
		}
		// Trash Bin
		//---------------
		RvAppState appState = core().appState();
		// Trash bin options go to the application state, not to the configuration object.
		appState.setUseTrashBin(m_cbUseTrashBin.isSelected());
		appState.setEmptyTrashBinOnExit(m_cbEmptyTrashBinOnExit.isSelected());
		
		// Reloaded so that closeDialog compares the pending language against the stored one.
		m_currentLanguage = MySurveyConfiguration.get_USERLANGUAGE();
		
		// Settings already copied into the configuration object above stay set. Only the disk
		// write and the closing in closeDialog are skipped.
		if ( !errorMessage.isEmpty())
		{
			// Show error message
			JOptionPane.showMessageDialog(this,
					errorMessage,
					"Erreur lors de la sauvegarde des paramètres",
					JOptionPane.ERROR_MESSAGE);
			
			return false;
		}
		
		return true ; 

	}
	
	private void closeDialog(boolean APPLY)
	{
		// On save, configuration values are applied and written. On cancel, navigation settings
		// are restored and the fields are refilled. Both paths end by clearing the change flag and
		// disposing, except when saving fails.
		if (APPLY)
		{
			// Window-closing listeners run before the default close operation, so
			// DO_NOTHING_ON_CLOSE keeps the dialog open after a failed save started from the close
			// box.
			if ( ! applyFieldsToConfiguration())
			{
				// prevent the frame to be disposed
				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				return;
			}
			if ( ! m_newCurrentLanguage.equals(m_currentLanguage) )
			{
				MySurveyConfiguration.set_USERLANGUAGE(m_newCurrentLanguage);
			}
			// Stays null unless setLookAndFeel ran, so the stored look and feel changes only when
			// the user picked one in this dialog.
			if (m_newCurrentLAF != null)
			{
				m_MySurvey_Config.set_LOOKANDFEELNAME(m_newCurrentLAF);
			}
			
			
			// MOUSE SPEED CONFIGURATION
			//---------------------------------
			RvConfiguration.set_MOUSEROTATIONMODE(ManipulatorStatic.getModePOVS());
			// Mouse settings are copied into RvConfiguration from the static manipulators and from
			// the core's fields, not from controls of this dialog.
			RvConfiguration.set_MOUSEROTATIONSPEED((int) ManipulatorStatic.getSpeedPOV());
			RvConfiguration.set_MOUSEROTATIONSPEEDIN3D( ManipulatorFirstPerson.getSpeed3D());
			RvConfiguration.set_MOUSEZOOMSPEED(m_core.m_mouseZoomSpeed);
			RvConfiguration.set_MOUSEZOOMSPEEDIN3D( m_core.m_mouseZoomSpeedIn3D );
			RvConfiguration.setHeightHuman(m_core.m_fHeightHuman);
			RvConfiguration.set_MOUSEZOOMCONTROLINVERT(m_core.m_mouseZoomControlInvert);
			RvConfiguration.set_MOUSEZOOMCONTROLINVERTIN3D(m_core.m_mouseZoomControlInvertIn3D);

			// Watch notification folder
			//--------------------------------------------------------------------------

			IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
			
			// Uses the stored subscription path. When the typed folder did not exist, the old path
			// is still the one watched.
			File folder = m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toFile();
			
			MySurveyAppState appState = MySurveyAppState.getCurrent();
			
			m_collabSystem = null ;
			if (appState != null)
			{
				// The collaborative manager is looked up only when a current application state
				// exists.
				m_collabSystem = MySurveyAppState.getCollaborativeSystemManager();

			}
			if (m_collabSystem != null)
			{
				m_collabSystem.watchSubscriptionFolder(CollaborativeSystemManager.SUBSCRIPTIONFOLDER,folder);
			}

			
			// SAVE CONFIGS
			//------------------------------
			{
				// The configuration is written only after all in-memory updates above have been
				// made: first the user configuration, then the per-project user configuration for
				// the main project.
				m_MySurvey_Config.writeUserConfig() ;
				m_MySurvey_Config.writeProjectUserConfig( mainproject);
			}
			 
		}
		else
		{
			// First : restore previous saved configuration
			m_core.initNavigationSettings() ;
		
			// initNavigationSettings runs first to restore navigation settings, then
			// updateUIFields reloads every field from the configuration.
			updateUIFields();
		}
		
		m_someOptionshaveChanged = false;
		dispose();  
	
	}

	/**
	 * Asks whether to save pending changes, then closes the dialog.
	 */
	private void discardAndCloseDialog()
	{
		// With no pending changes, result stays NO_OPTION, so the dialog closes through the
		// discard path without asking.
		int result = JOptionPane.NO_OPTION;

		if (m_someOptionshaveChanged)
		{
			String confirmDialog = Translation.getString("Configuration_Dialog.ttc.11");

			result = JOptionPane.showConfirmDialog(this, 
					confirmDialog,
					Translation.getString("Configuration_Dialog.ttc.12"),
					JOptionPane.YES_NO_CANCEL_OPTION);
		}

		// Closing the prompt with its own close box returns CLOSED_OPTION, which matches no case,
		// so nothing is saved or discarded.
		switch (result)
		{
			case JOptionPane.YES_OPTION:
				
				closeDialog(true);
				break;
				
			case JOptionPane.NO_OPTION:
				closeDialog(false);
				break;
			// Window-closing listeners run before the default close operation, so
			// DO_NOTHING_ON_CLOSE keeps the dialog open after the user chose Cancel in the prompt.
			case JOptionPane.CANCEL_OPTION:
				
				// prevent the frame to be disposed
				setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
				break;
		}
	}

	/**
	 * Applies the selected look and feel to all displayable windows.
	 */
	public void setLookAndFeel()
	{
		// Reached through invokeLater from the list listener. It switches to LAF_NAMES[8] first,
		// then to the id at m_selectedLaf, and records the name actually applied for saving.
		try
		{
			LookAndFeel.setLookAndFeel_byName(LookAndFeel.LAF_NAMES[8]);
			LookAndFeel.setLookAndFeel_byId(m_selectedLaf);
			
			m_newCurrentLAF = LookAndFeel.getLookAndFeelName() ; // Remeber new lookandfeel
			
			// After rebuilding the toolbars, every displayable window, this dialog included, gets
			// its component tree updated, and pack resizes the dialog to the new preferred sizes.
			m_core.createToolBarIconButton3DView() ; 
			m_core.createToolbars() ; 
			m_core.applyLicenseFeatures() ; 
			SwingUtilities.updateComponentTreeUI(m_core.getFrame());
			Window[] windows = Window.getWindows();
			for (Window window : windows)
				if (window.isDisplayable())
					SwingUtilities.updateComponentTreeUI(window);
			pack();
			
			acknowledgeSomethingChanged();
		} 
		catch (Exception ex)
		{
			// A failure is logged at debug level only. m_newCurrentLAF then keeps its previous
			// value.
			Rvlog.logger.debug(Rvlog.toString(ex));
		}
	}

	/**
	 * Scroll so selected values are visible.
	 * 
	 * @param list
	 */
	public void scrollSelectedToVisible(JList<?> list)
	{
		// getCellBounds returns null when there is no lead selection (-1), so nothing scrolls in
		// that case.
		int idx = list.getLeadSelectionIndex();
		Rectangle rect = list.getCellBounds(idx, idx);

		if (rect != null)
			list.scrollRectToVisible(rect);
	}

	/**
	 * Called by folder panels that take this dialog as listener. Unlike the key listeners, it does
	 * not check m_isChangeInitiator.
	 */
	@Override
	public void fieldsModified(FolderPanelEvent e)
	{
		m_someOptionshaveChanged = true;
		checkUpdateOptions();
	}


	/**
	 * Fills the fields from the configuration.
	 */
	private void setfieldsContent()
	{
		// The title and user label are read from the translation active at call time.
		setTitle(Translation.getString("Configuration_Dialog.ttc.dialogtitle"));

		m_lblNomDutilisateur.setText(Translation.getString("Configuration_Dialog.ttc.lblNomDutilisateur"));

		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		m_tfUserName.setText(m_MySurvey_Config.get_USER_NAME());

		// The displayed user path is computed for the main project. The false argument is passed
		// as shown.
		m_textField_USERDATA.setText(m_MySurvey_Config.get_COMPUTED_USER_PATH(mainproject,false).toString());
		
		// User Document path
		m_tfUSERDATA_DOCUMENTS.setText(m_MySurvey_Config.get_USER_DOCUMENTSPATH(mainproject ));
		m_chckbxCopierLesDocuments.setSelected(m_MySurvey_Config.get_CopylinksIntoDOCUMENTSPATH());
		
		// EXPORT PATH
		m_tfEXPORTDATA.setText(m_MySurvey_Config.get_EXPORTFOLDER_PATH(mainproject).toString());
		// Each field is disabled when its path or value is marked read-only, matching the disabled
		// browse buttons.
		m_tfEXPORTDATA.setEnabled( ! m_MySurvey_Config.get_EXPORTFOLDER_PATH_isReadOnly() );  // ReadOnly parame by user
		
		m_textField_ShareFolder.setText(m_MySurvey_Config.get_SHAREFOLDER_PATH().toString());
		m_textField_ShareFolder.setEnabled( ! m_MySurvey_Config.get_SHAREFOLDER_PATH_isReadOnly() ); // ReadOnly parame by user
		m_textField_ShareFolder.setToolTipText(m_textField_ShareFolder.getText());
		
		m_chckbxCopyLinks_inSharedFolder.setSelected( m_MySurvey_Config.get_CopylinksIntoSHAREFOLDER());
		m_textField_ShareAs.setText(m_MySurvey_Config.get_SHAREASUSER().equals("") ? m_MySurvey_Config.get_USER_NAME() : m_MySurvey_Config.get_SHAREASUSER());
		m_textField_ShareAs.setEnabled( ! m_MySurvey_Config.get_SHAREASUSER_isReadOnly() ); // ReadOnly parame by user

		m_textField_SubscriptionFolder.setText(m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toString());
		m_textField_SubscriptionFolder.setEnabled( ! m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH_isReadOnly() ); // ReadOnly parame by user
		m_textField_SubscriptionFolder.setToolTipText(m_textField_SubscriptionFolder.getText());
		
		// Lowers the guard raised by updateUIFields. Then it revalidates, which does nothing until
		// m_frameisInitialized is set at the end of construction.
		m_isChangeInitiator = false;
		checkUpdateOptions();
	}

	/**
	 * Selects the current translation language in the language selector.
	 */
	private void updatefieldsLanguage( )
	{
		m_isChangeInitiator = true;
		
		// A locale with no language reports an empty string, which is mapped to "en" before
		// selecting it.
		String lang = Translation.getLocale().getLanguage() ; 
		if ( lang.equals("") )
			lang = "en" ; 
		
		languageCombobox.setSelectedLanguage(lang);
		
		// Runs with the guard raised, so only the save button is recomputed. After a language
		// change, m_someOptionshaveChanged is already true, so Save becomes enabled.
		checkUpdateOptions();
		m_isChangeInitiator = false;

	}

	public void showNow()
	{
		// Because the dialog is application-modal, setVisible(true) returns only once the dialog
		// has been hidden or disposed.
		this.setVisible(true);
		this.toFront();
	}

	/**
	 * Claims every key event, so while this dialog is pushed as consumer no other consumer
	 * receives keys.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e)
	{
		// Blocks other consumers
		return true;
	}
}
