/*
 * A modal Swing dialog that exports one data element, either a group or a single item, as a
 * measured-object file and optionally names a point-cloud format. The constructor builds the
 * panels, then setElement counts what the element contains and updateFormatSelection works out
 * which controls and which OK label apply. updateFormatSelection runs again whenever a format
 * combo or a section checkbox changes. On OK, exportAndCloseDialog asks for a target path,
 * switches the active coordinate system, hands the object export to exportGroupInFormat, then
 * restores the coordinate system and reports the outcome. The last group format, the last export
 * folder per project and the two file-name checkbox states are static, so they carry over to later
 * dialogs in the same session.
 */
package IO;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.project.RvProject;
import app.site.RvTransformations;

import components.notification.Message;

import io.files.CloudFileFormat;
import io.files.FileFormatStyle;
import io.files.GroupFileFormat;
import io.files.ICloudFileFormat;
import io.files.IFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvExportOperation;
import io.gen.RvIOHelper;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import license.MySurvey_versionInfo;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import tools.Dialog_Transformation;

import tuples.Matrices.Mat4d;
import tuples.Vectors.Vector3d;

import util.HyperPath;
import util.IFileChooser;
import util.RvMutable;
import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.browser.JFXFileChooser;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.TitleBorderComponent;
import util.components.dialogs.RvProgressDialog;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt.RvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;
import util.units.UnitOfLength;

/**
 * Static fields hold session-wide choices that later instances read back. Instance fields hold
 * only this dialog's controls and the element it was opened for.
 */
public class Dialog_Export extends JDialog 
{
	private final boolean USE_OS_TEMPFOLDER = true;

	private static final boolean USE_EXPORT_ADVANCEDOPTIONS = false;
	
	private static final long serialVersionUID 	= 1L;
	private JLabel m_lblPointClouds;
	/**
	 * Created on the first MSZ or VSZ export from this dialog and reused by later ones. Its
	 * progress and info text are driven by the handler that exportMSZ builds.
	 */
	RvProgressDialog m_progressdialog			= null;
	private JComboBox<IGroupFileFormat> 		m_cmbObjectFormat;
	private JComboBox<ICloudFileFormat> 		m_cmbCloudExportFormat;
	private JCheckBox m_cbExportObjects;
	private JCheckBox m_cbExportClouds;
	private JPanel m_pnlFormat;
	private JPanel m_pnlCloud;
	private JPanel m_pnlUnits;
	private JLabel m_lblFormatMain;
	private JLabel m_lblFormatDetails;
	private JLabel m_lbcloud1;
	private JCheckBox m_cbExportAttachedFiles;
	private JCheckBox m_cbExportFullPath;
	private JCheckBox m_cbMacro;
	private JCheckBox m_cbCirce;
	private JButton btnOK;
	private JButton btnCancel;
	/**
	 * Set once in the constructor, which throws on null, so every later method can use the element
	 * directly.
	 */
	private RvDEElement m_elemToExport 			= null;
	private JTextField m_tfDecalageX;
	private JTextField m_tfDecalageY;
	private JTextField m_tfDecalageZ;
	private JLabel m_lblGroupe;
	private JLabel m_lblObjets;
	/**
	 * Taken right after setBounds and before pack, so it holds the 628 px starting width. The
	 * cloud panel uses it as its preferred width.
	 */
	private int m_iDlgWidth;
	/**
	 * Fixed at 70 px in createPanelCloud, giving the cloud panel a constant preferred height
	 * whatever it contains.
	 */
	private int m_pnlCoudHeight;
	/** error text of the last plugin_Export call, null when it succeeded */
	private String m_sPluginExportError = null;
	
	/**remember the last folder exported to, independently for each project*/
	private static Map<IRvProject, Path> s_lastUsedExportFolders = new HashMap<IRvProject, Path>(); 
    /**
     * When checked, exportMSZ writes internal version "v1.1" instead of the default MSB version.
     * It is enabled only while MSZ is the chosen format.
     */
    private JCheckBox m_cbMSZCompatibility; 
    
	/**
	 * escape handler
	 */
	ActionListener m_escapeKeyActionListener = e -> cancelDialog();
	/**
	 * Holds the UnitOfLength values. Its selection becomes the scale factor in
	 * exportGroupInFormat.
	 */
	private JComboBox<UnitOfLength> m_cmbUnits;
	/**
	 * Its selection becomes the active coordinate system for the whole export and is the target
	 * system for the export matrix.
	 */
	private JComboBox<IRvCoordinateSystem> m_cmbCS;
	
	/** this value was the most recently chosen group export format in the current session*/
	private static IGroupFileFormat s_fmtGroupLast = GroupFileFormat.MSZ;
    /**
     * Resolved from the configuration for the element's own project. It is RvUtilFile.FILE_EMPTY
     * rather than null when nothing is configured, so exists() and getName() can be called on it
     * freely.
     */
    private File m_fileExe;
    /**
     * Read from the configuration for the active project, which may be a different project from
     * the one the element belongs to.
     */
    private Path m_pathExportMacro;
    private JCheckBox m_cbExportFileProjectName;
    private JLabel m_label;
    private JCheckBox m_cbExportFileCurrentDate;
    /**
     * Labelled as inverting Y/Z. When checked for a non-MSZ format, exportGroupInFormat leaves out
     * the motor-to-real conversion, so coordinates are written in motor axes.
     */
    private JCheckBox m_cbExportInMotor;
    /** true if we should export proj name in suggested filename, per session */
	private static boolean s_isExportFileProjectNameSelected = true;
	/** true if we should export current date in suggested filename, per session */
	private static boolean s_isExportFileCurrentDate = true;

	/**
	 * Calls super first because Java requires it, then stores and checks the element. Panels are
	 * built before setElement because setElement writes into their labels and may disable them.
	 * updateFormatSelection runs last because it needs btnOK, which createPanelButtons creates.
	 */
	public Dialog_Export(final Window parent, final RvDEElement elem) 
	{
		super(parent, ModalityType.APPLICATION_MODAL);
		m_elemToExport = elem;
		if (elem == null)
			throw new IllegalArgumentException( "null element specified" );
		
		// Each time the dialog is shown it is re-centred on the main application frame and the
		// format state is recomputed. This undoes any change made while it was hidden, such as a
		// disabled OK button after a cancelled export.
		addComponentListener( new ComponentAdapter() 
		{
			@Override
			public void componentShown(ComponentEvent e) 
			{
				MySurveyAppState appState = MySurveyAppState.getCurrent();
				setLocationRelativeTo( appState.getApplicationFrame() );
				updateFormatSelection();
			}

			@Override
			public void componentHidden(ComponentEvent e) {}
		});
			
		//bind escape key to cancel dialog
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW makes Escape cancel whichever child has focus, including the
		// combo boxes.
		this.getRootPane().registerKeyboardAction(m_escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			
		setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("icons/logo16x16.png")));
		setTitle(Translation.getString("Export_Dialog.ttc.ExportDonneeMyS"));
		// Only the starting size. pack() below replaces it with the layout's preferred size, but
		// m_iDlgWidth is read before that.
		setBounds(100, 100, 628, 563);
		m_iDlgWidth = getWidth();
		
		// Six rows, top to bottom: header with the element name, file-name options, object format
		// panel, cloud panel, units and coordinate system panel, and the button bar. The cell
		// numbers in the create methods refer to these rows.
		getContentPane().setLayout(new MigLayout("", "[grow]", "[35px:35px:35px][][127px][108px][80px:80px:80px][50px:n:50px]"));
		{
			createPanelHeader();
		}
		{
			createPanelFormat();
		}
		{
			createPanelCloud();
		}
		{
			createPanelTransform();
		}
		{
			createPanelButtons();
		}
		
		pack();
		setLocationRelativeTo(parent);
		
		setElement();
		updateFormatSelection();
	}
	
	/**
	 * Builds row 0. The bold label stays empty until setElement writes the element name into it.
	 */
	private void createPanelHeader() {
		JPanel pnlGroup = new JPanel();
		pnlGroup.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		getContentPane().add(pnlGroup, "cell 0 0,alignx left,growy");
		{
			JLabel lblGroupeSlectionn = new JLabel(Translation.getString("Export_Dialog.ttc.Groupe"));
			lblGroupeSlectionn.setFont(new Font("Tahoma", Font.PLAIN, 12));
			lblGroupeSlectionn.setBounds(10, 8, 69, 14);
			pnlGroup.add(lblGroupeSlectionn);
		}
		{
			//Remplissage du lbl du nom du groupe
			m_lblGroupe = new JLabel("");
			m_lblGroupe.setFont(new Font("Tahoma", Font.BOLD, 12));
			pnlGroup.add(m_lblGroupe);
		}
	}

	/**
	 * Builds row 1, with the two file-name checkboxes placed next to the label through "flowx",
	 * and row 2, the object-format panel. The panel's titled border uses the "export objects"
	 * checkbox as its title.
	 */
	private void createPanelFormat() {
		{
			m_label = new JLabel(Translation.getString("Dialog_Export.label.text"));
			getContentPane().add(m_label, "flowx,cell 0 1");
		}
		{

			m_cbExportFileProjectName = new JCheckBox(Translation.getString("Dialog_Export.cbExportFullPath_1.text"));
			// Restored from the session static. exportAndCloseDialog writes the checkbox back when
			// OK is pressed, so a cancelled dialog does not change the remembered choice.
			m_cbExportFileProjectName.setSelected(s_isExportFileProjectNameSelected);
			getContentPane().add(m_cbExportFileProjectName, "cell 0 1");
		}
		{
			m_cbExportFileCurrentDate = new JCheckBox(Translation.getString("Dialog_Export.cbExportFullPath_2.text"));
			m_cbExportFileCurrentDate.setSelected(s_isExportFileCurrentDate);
			getContentPane().add(m_cbExportFileCurrentDate, "cell 0 1");
		}
		{
			// Format ************************************************************************************************************************************************
			m_pnlFormat = new JPanel();
			// hidemode 3 lets the panel take no space when hidden. exportAndCloseDialog also
			// ignores the panel's checkbox when the panel is not visible.
			getContentPane().add(m_pnlFormat, "hidemode 3,cell 0 2,grow");
			{
				//Activer ou pas exporter les objets de mesure
				m_cbExportObjects = new JCheckBox(Translation.getString("Export_Dialog.ttc.ExporterObjetsMesures"), true);
				m_cbExportObjects.setFocusPainted(false);
				//Mise gras des titres
				m_cbExportObjects.setFont(m_cbExportObjects.getFont().deriveFont(Font.BOLD + Font.ITALIC));
			
				// Cree un nuveau titre a la bordure
				final TitleBorderComponent tborder = new TitleBorderComponent(m_cbExportObjects, m_pnlFormat, BorderFactory.createEtchedBorder());
			
				// Turns every direct child of the format panel on or off together, then calls
				// updateFormatSelection. That call disables again the options that do not apply to
				// the chosen format, so the order of these two steps matters.
				m_cbExportObjects.addActionListener(e -> 
				{
					final boolean enable = m_cbExportObjects.isSelected();
					final Component comp[] = m_pnlFormat.getComponents();
					for (int i = 0; i < comp.length; i++)
					{
						comp[i].setEnabled(enable);
					}
					updateFormatSelection();
				});
			
				m_pnlFormat.setBorder(tborder);
				m_pnlFormat.setLayout(new MigLayout("", "[250px:n][10px][grow]", "[20px:n][20px][14px][23px][][]"));
				{
					//Format d'export
					JLabel lblFormatDexport = new JLabel(Translation.getString("Export_Dialog.ttc.Format"));
					m_pnlFormat.add(lblFormatDexport, "cell 0 1,alignx left,aligny center");
				}
				{
					//Choix du format d'export
					m_cmbObjectFormat = new JComboBox<IGroupFileFormat>(new DefaultComboBoxModel(FileFormatStyle.GROUP.getFormats()));
					// The session's last format is selected before the listener is added on the
					// next line. Otherwise updateFormatSelection would run while btnOK does not
					// yet exist.
					m_cmbObjectFormat.setSelectedItem(s_fmtGroupLast);
					m_cmbObjectFormat.addActionListener(arg0 -> updateFormatSelection());
					// The renderer shows formats that cannot be exported in light grey italics,
					// but they can still be selected. updateFormatSelection then keeps OK disabled
					// for them.
					m_cmbObjectFormat.setRenderer(new IndentedRenderer());
					m_pnlFormat.add(m_cmbObjectFormat, "cell 0 1,growx,aligny top");
				}
				{
					
					m_lblFormatMain = new JLabel();
					m_lblFormatMain.setFont(new Font("Tahoma", Font.BOLD, 11));
					m_pnlFormat.add(m_lblFormatMain, "cell 1 1,growx,aligny center");
				}
				{
					m_cbMSZCompatibility = new JCheckBox(Translation.getString("Dialog_Export.cb_MSZCompatibility.text"));
					m_cbMSZCompatibility.setToolTipText("<html>A partir de MySurvey v1.4.6, le format MSZ ne pourra pas être ouvert par les version 1.4.5 et antérieures.<br>\r\n"
							+ "Cette option permet de sauvegarder dans un format compatible,<br>\r\n"
							+ "avec une possible perte de la couleur sur certains objets.<br>\r\n"
							+ "</html>");
					m_pnlFormat.add(m_cbMSZCompatibility, "cell 0 2");
				}
				{
					m_lblFormatDetails = new JLabel();
					m_lblFormatDetails.setFont(new Font("Tahoma", Font.ITALIC, 11));
					m_pnlFormat.add(m_lblFormatDetails, "cell 1 2,growx,aligny top");
				}
				{
					//Titre de la section "Objets"
					JLabel lblObjetsConcerns = new JLabel(Translation.getString("Export_Dialog.ttc.Objets"));
					// This label and m_lblObjets share cell 0 0, which spans three columns, so
					// they sit side by side as the "objects" heading and its counts.
					m_pnlFormat.add(lblObjetsConcerns, "cell 0 0 3 1,alignx left,growy");
				}
				{
					//Nombre d'objets dans le groupe à exporter
					m_lblObjets = new JLabel("");
					m_pnlFormat.add(m_lblObjets, "cell 0 0 3 1,grow");
				}
				{
					//Cocher Exporter les nuages de points associe
					m_cbExportAttachedFiles = new JCheckBox(Translation.getString("Export_Dialog.ttc.ExporterNuageAssocies"));
					// The tooltip text depends on whether the PLATINE_DETECTION feature is
					// available.
					if (Feature.PLATINE_DETECTION.isAvailable())
						m_cbExportAttachedFiles.setToolTipText(Translation.getString("Export_Dialog.ttc.exportAttachedFilesDAC_toolTipText"));
					else
						m_cbExportAttachedFiles.setToolTipText(Translation.getString("Export_Dialog.ttc.exportAttachedFiles_toolTipText"));
					//Par defaut on ne mets pas la coche
					//On peut le cocher si non grisé si l'on selectionne le format msz ou vsz dans la combobox
					m_pnlFormat.add(m_cbExportAttachedFiles, "cell 0 3,alignx left,aligny top");
				}
				{
					{
						//Case a cocher "...Sub dir..."
						m_cbExportFullPath = new JCheckBox(Translation.getString("Export_Dialog.ttc.preserveTree"));
						m_pnlFormat.add(m_cbExportFullPath, "cell 0 4,alignx left,aligny top");
					}
					{
						//macro
						MySurveyConfiguration cfg = getSystemConf();
						RvProject proj = RvSelectionManager.getActiveProject();
						m_fileExe = getMacroExe(m_elemToExport.getRelatedProject());
						m_pathExportMacro = cfg.getMacroExportPath(proj);
						// The executable's file name is added to the label only when one is
						// configured. With FILE_EMPTY the label is the plain translated text.
						m_cbMacro = new JCheckBox(Translation.getString("Export_Dialog.ttc.macro") + (RvUtil.isNullOrEmpty(m_fileExe)? "" : ": "+m_fileExe.getName()) );
						// The box starts checked only when canExportMacro finds both a macro path
						// and an executable on disk. Otherwise the tooltip shows the missing-macro
						// message followed by the expected executable.
						if (canExportMacro() )
						{
							m_cbMacro.setSelected(true);
							m_cbMacro.setToolTipText(m_pathExportMacro.toString());
						}
						else {
							m_cbMacro.setSelected(false);
							m_cbMacro.setToolTipText(Translation.getString("Export_Dialog.ttc.macromissing")+m_fileExe.toString());
						}
						m_pnlFormat.add(m_cbMacro, "cell 1 3,alignx left,aligny top");
					}
					{
						//circe
						m_cbCirce = new JCheckBox(Translation.getString("Export_Dialog.ttc.circe"));
						// Checked by default. updateFormatSelection shows it only for EDF_DIPDE,
						// and exportDIPDE writes the Circe output only while it is checked.
						m_cbCirce.setSelected(true);
						m_cbCirce.setToolTipText(Translation.getString("Export_Dialog.ttc.circe.tooltip"));
						m_pnlFormat.add(m_cbCirce, "cell 1 4,alignx left,aligny top");
					}
				}
			}
		}
	}

	/**
	 * True only when a macro export path is configured and the configured executable exists on
	 * disk. Because getMacroExe never returns null, a project without a macro fails only on the
	 * exists() check.
	 */
	private boolean canExportMacro() {
		if (!RvUtil.isNullOrEmpty(m_pathExportMacro) && m_fileExe.exists() )
			return  true;
		return false;
	}
	
	/**
	 * Goes through the current application state's core to reach the MySurvey configuration. Each
	 * call looks it up again, with no caching.
	 */
	private MySurveyConfiguration getSystemConf() {
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		MySurveyConfiguration cfg = appState.getCore().get_MySurvey_Configuration();
		return cfg;
	}

	/**
	 * Builds row 3. The clouds checkbox starts unchecked, so cloud export is opt-in, while the
	 * objects checkbox starts checked.
	 */
	private void createPanelCloud() {
		// cloud ************************************************************************************************************************************************
		m_pnlCloud = new JPanel();
		getContentPane().add(m_pnlCloud, "hidemode 3,cell 0 3,grow");
		{
			// Activer ou pas exporter les nuages de points
			m_cbExportClouds = new JCheckBox(Translation.getString("Export_Dialog.ttc.ExporterNuagedePts"), false);
			m_cbExportClouds.setFocusPainted(false);
			//Mise gras des titres
			m_cbExportClouds.setFont(m_cbExportClouds.getFont().deriveFont(Font.BOLD + Font.ITALIC));
			
			// Cree un nuveau titre a la bordure
			final TitleBorderComponent cborder = new TitleBorderComponent(m_cbExportClouds, m_pnlCloud, BorderFactory.createEtchedBorder());
			
			// Works like the objects title checkbox: it turns the cloud panel's children on or
			// off, then recomputes OK and its label.
			m_cbExportClouds.addActionListener(e -> 
			{
				final boolean enable = m_cbExportClouds.isSelected();
				final Component comp[] = m_pnlCloud.getComponents();
				for (int i = 0; i < comp.length; i++)
				{
					comp[i].setEnabled(enable);
				}
				updateFormatSelection();
			});
			
			m_pnlCloud.setBorder(cborder);
			m_pnlCoudHeight = 70;
			m_pnlCloud.setPreferredSize( new Dimension(m_iDlgWidth, m_pnlCoudHeight) );

			m_pnlCloud.setLayout(new MigLayout("", "[250px:n][10.00px][197px,grow]", "[22px][20px][14px]"));
			{
				// Nuage de points inclus dans le groupe à exporter
				JLabel lb_CloudConcerned = new JLabel(Translation.getString("Export_Dialog.ttc.Objets"));
				m_pnlCloud.add(lb_CloudConcerned, "cell 0 0,alignx left,aligny bottom");
			}
			{
				// Format du nuage de points à exporter
				JLabel lb_CloudExportformat = new JLabel(Translation.getString("Export_Dialog.ttc.Format"));
				m_pnlCloud.add(lb_CloudExportformat, "flowx,cell 0 1,alignx left,aligny center");
			}
			{
				m_lbcloud1 = new JLabel(Translation.getString("Export_Dialog.ttc.Explanation"));
				m_pnlCloud.add(m_lbcloud1, "cell 2 1,growx,aligny center");
			}
			{
				JLabel lblInfos = new JLabel(Translation.getString("Export_Dialog.ttc.Infos"));
				m_pnlCloud.add(lblInfos, "cell 2 2,growx,aligny top");
			}
			{
				//Choix du format du nuage a exporter
				m_cmbCloudExportFormat = new JComboBox<ICloudFileFormat>(new DefaultComboBoxModel(FileFormatStyle.CLOUD.getFormats()));
				m_cmbCloudExportFormat.setRenderer(new IndentedRenderer());
				m_cmbCloudExportFormat.addActionListener(arg0 -> updateFormatSelection());
				m_pnlCloud.add(m_cmbCloudExportFormat, "cell 0 1,growx,aligny top");
			}
			{
				// The text is replaced by setElement with the cloud and point counts.
				m_lblPointClouds = new JLabel(Translation.getString(""));
				m_pnlCloud.add(m_lblPointClouds, "cell 0 0,growx,aligny bottom");
			}
		}
	}
	
	/**
	 * Builds row 4. Units start at METRE, the coordinate system starts at the active one, and the
	 * invert checkbox starts unchecked. updateFormatSelection turns the panel on only for formats
	 * that accept a transformation.
	 */
	private void createPanelTransform() {
		// Transformations ************************************************************************************************************************************************
		{ 
			m_pnlUnits = new JPanel();
			m_pnlUnits.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			getContentPane().add(m_pnlUnits, "cell 0 4,grow");
			{
				m_pnlUnits.setLayout(new MigLayout("", "[70px][100px:200px:300px][][grow]", "[20px::30px][20px::30px][20px::30px]"));
				{
					// Choix de l'unité
					JLabel lblUnits = new JLabel(Translation.getString("Export_Dialog.ttc.Unites"));
					m_pnlUnits.add(lblUnits, "cell 0 0");
				}
				{ 
					m_cmbUnits = new JComboBox<UnitOfLength>();
					m_cmbUnits.setModel(new DefaultComboBoxModel<UnitOfLength>(UnitOfLength.values()));
					m_cmbUnits.setSelectedItem(UnitOfLength.METRE);
					m_pnlUnits.add(m_cmbUnits, "cell 1 0 2 1, grow");
				}
				
				{ 
					// Choix de de coord system
					JLabel lblCS = new JLabel(Translation.getString("Dialog_Import.ttc.coordSys"));
					m_pnlUnits.add(lblCS, "cell 0 1");
				}
				{ 
					// setToActiveCS needs the combo to exist, so it is called after the combo is
					// created and before it is added.
					m_cmbCS = Dialog_Import.createComboCS();
					setToActiveCS();
					m_pnlUnits.add(m_cmbCS, "cell 1 1 2 1, grow");
				}
				{
					//invert yz
					m_cbExportInMotor = new JCheckBox(Translation.getString("Dialog_Import.ttc.invertYZAxes"));
					m_pnlUnits.add(m_cbExportInMotor, "cell 3 1, grow");	
				}
			}
		}
	}
	
	private void setToActiveCS() {
		// JComboBox.setSelectedItem on a non-editable combo changes the selection only if the
		// model holds an item equal to the argument. So the copy selects the active system only
		// through equals. Otherwise the first entry stays selected.
		RvCoordinateSystem cs = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		m_cmbCS.setSelectedItem(cs);
	}

	
	private void openAdvanced()
	{
		if (!(m_elemToExport instanceof RvDEItemGroup)) return;
		
		RvDEItemGroup group = (RvDEItemGroup) m_elemToExport;
		Dialog_Transformation dialog = new Dialog_Transformation( RvAppState.getCurrent().getApplicationFrame(), group, group.getRelatedProject(), Dialog_Transformation.OpenModes.EXPORT);
		
		dialog.setDestCS(getSelectedCS());
		dialog.setDestUnit((UnitOfLength) m_cmbUnits.getSelectedItem());
		dialog.setDisplacementReal(readDisplacementReal());
		dialog.setVisible(true);
		if (dialog.getLastCloseOperation() == 2) return;
		
		setDisplacementReal(dialog.readDisplacementReal());
		m_cmbCS.setSelectedItem(dialog.readDestCS());
		m_cmbUnits.setSelectedItem(dialog.readDestUnit());
	}
	
	protected void setDisplacementReal(Vector3d vDisp) 
	{
		m_tfDecalageX.setText(""+vDisp.x);
		m_tfDecalageY.setText(""+vDisp.y);
		m_tfDecalageZ.setText(""+vDisp.z);
	}
	
	public Vector3d readDisplacementReal() 
	{
		Vector3d vDisp = new Vector3d();
		Double d;
		
		d = UnitOfLength.InterpretString(m_tfDecalageX.getText());
		vDisp.x = d==null? 0: d;
		
		d = UnitOfLength.InterpretString(m_tfDecalageY.getText());
		vDisp.y = d==null? 0: d;
		
		d = UnitOfLength.InterpretString(m_tfDecalageZ.getText());
		vDisp.z = d==null? 0: d;
		return vDisp;
	}
		
	
	/**
	 * Builds row 5. Cancel only hides the dialog. OK runs the export, and because it is the
	 * default button, Enter also runs the export.
	 */
	private void createPanelButtons() {
		JPanel panel_ButtonValidate = new JPanel();
		panel_ButtonValidate.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		getContentPane().add(panel_ButtonValidate, "cell 0 5,growx,aligny center");
		
		panel_ButtonValidate.setLayout(new MigLayout("ins 0", "[121px][grow][100px:170px:220px]", "[44.00px,grow]"));
		{
			btnCancel = new JButton(Translation.getString("Export_Dialog.ttc.Annuler"));
			btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png",16));
			btnCancel.setHorizontalAlignment(SwingConstants.RIGHT);
			panel_ButtonValidate.add(btnCancel, "cell 0 0,alignx left,growy");
			btnCancel.addActionListener(arg0 -> cancelDialog());
			btnCancel.setActionCommand("Cancel");
		}
		{
			btnOK = new JButton(Translation.getString("Export_Dialog.ttc.Exporter"));
			btnOK.setIcon(RvIconHelper.setImageIcon("icons/dialogues/couleur/", "save.png",16));
			panel_ButtonValidate.add(btnOK, "cell 2 0,grow");
			//Quand je clique sur ok
			btnOK.addActionListener(arg0 -> exportAndCloseDialog());
			btnOK.setActionCommand("OK");
		}

		getRootPane().setDefaultButton(btnOK);
	}

	/**
	 * Counts what would be exported and sets up the sections to match. An item whose type() starts
	 * with "Point cloud" counts as a cloud, and anything else counts as an object with its points
	 * and triangles. Example: a group with clouds of 1000 and 500 points and one mesh of 300
	 * points and 100 triangles gives "1 objects ( 300 points or 100 triangles )" and "2
	 * pointclouds ( 1500 points )". An element that is neither a group nor an item leaves every
	 * count at zero.
	 */
	private void setElement()
	{
		if(m_elemToExport==null){return;}
		//Affichage du nom du groupe
		m_lblGroupe.setText(m_elemToExport.name());

		// compute stat
		RvMutable.Long cloudsInExport = new RvMutable.Long(0L) ;
		RvMutable.Long objectsInExport = new RvMutable.Long(0L) ;
		RvMutable.Long pointsInCloudsInExport = new RvMutable.Long(0L) ;
		RvMutable.Long pointsInObjectsInExport = new RvMutable.Long(0L) ;
		RvMutable.Long triangleInObjectsInExport = new RvMutable.Long(0L) ;
		if (m_elemToExport instanceof RvDEItemGroup)
		{
			RvDEItemGroup grp = (RvDEItemGroup) m_elemToExport;
			// Walks every nested item, not only the group's direct children, so sub-groups are
			// counted too.
			grp.forAllItemsRecursive(item ->
			{
				String itype = item.type();
				if (itype.startsWith("Point cloud"))
				{
					cloudsInExport.set(cloudsInExport.get() + 1) ;
					pointsInCloudsInExport.set(pointsInCloudsInExport.get() + item.nbPoints3DHR());
					//note: we assume PC's never contain triangles
				}
				else
				{
					objectsInExport.set(objectsInExport.get() + 1);
					pointsInObjectsInExport.set(pointsInObjectsInExport.get() + item.nbPoints3DHR());
					triangleInObjectsInExport.set(triangleInObjectsInExport.get() + item.nbTriangles3DHR());
				}
			});
		}
		else if (m_elemToExport instanceof RvDEItem)
		{
			RvDEItem item = (RvDEItem) m_elemToExport;
			String itype = item.type();
			if (itype.startsWith("Point cloud"))
			{
				cloudsInExport.set(cloudsInExport.get() + 1);
				pointsInCloudsInExport.set(pointsInCloudsInExport.get() + item.nbPoints3DHR());
				//note: we assume PC's never contain triangles
			}
			else
			{
				objectsInExport.set(objectsInExport.get() + 1);
				pointsInObjectsInExport.set(pointsInObjectsInExport.get() + item.nbPoints3DHR());
				triangleInObjectsInExport.set(triangleInObjectsInExport.get() + item.nbTriangles3DHR());
			}
		}
		
		m_lblObjets.setText("" + objectsInExport.get()	+ " objects ( " + pointsInObjectsInExport.get() + " points or " + triangleInObjectsInExport.get() + " triangles )");
		m_lblPointClouds.setText("" + cloudsInExport.get() + " pointclouds ( " + pointsInCloudsInExport.get() + " points )");
		
		// Both panels are made visible before the zero checks. A section with nothing to export is
		// greyed out rather than hidden, so the layout stays the same.
		m_pnlFormat.setVisible( true );
		m_pnlCloud.setVisible( true );
		// activation and default values
		if (objectsInExport.get() == 0)
		{
			m_cbExportObjects.setSelected(false);
			m_cbExportObjects.setEnabled(false);
			RvUtilComponent.setEnabledPropagate(m_pnlFormat, false);
		}
		// The clouds checkbox is already unchecked by default, so disabling it is enough to keep
		// cloud export off.
		if (cloudsInExport.get() == 0)
		{
			m_cbExportClouds.setEnabled(false);
			RvUtilComponent.setEnabledPropagate(m_pnlCloud, false);
		}
		
		pack();
	}
	
	/**
	 * Recomputes every control from scratch. It disables OK and the units panel, hides or disables
	 * the format-specific options, then turns back on what the current selections allow. OK ends
	 * up enabled only when at least one checked section has an exportable format.
	 */
	private void updateFormatSelection() {
		
		boolean allowedToSaveObject = false;
		boolean allowedToSaveCloud = false;
		// enable button only if one of the formats is selected.
		btnOK.setEnabled(false);
		btnCancel.setEnabled(true);
		RvTranslation labelFormat = new RvTranslation("Export_Dialog.ttc.format");
		
		// Starts with the whole units panel disabled. Only checkTransformable, reached for an
		// exportable object format, turns it back on.
		RvUtilComponent.setEnabledPropagate( m_pnlUnits, false);
		
		
		if (m_pnlFormat.isVisible() && m_cbExportObjects.isSelected())
		{
			//Du format selectionné on va en déduction appelé le composant
			final IGroupFileFormat format = (IGroupFileFormat) m_cmbObjectFormat.getSelectedItem();
			// Runs even for formats that cannot be exported, so picking MSZ always resets the
			// coordinate system, units and axis inversion.
			updateTransformFields(format);
			// These options are reset before the branch so a previous format's state cannot
			// linger. manageExportOptions and checkTransformable then turn on only what the
			// current format supports.
			m_cbExportAttachedFiles.setEnabled(false);
			m_cbMSZCompatibility.setEnabled(false);
			m_cbExportFullPath.setEnabled(false);
			m_cbMacro.setVisible(false);
			m_cbCirce.setVisible(false);
			if (format.isExportAvailable()) 
			{
				//Indiquer que le format est exportable
				allowedToSaveObject = true;
				//Mise a jour des informations se rapportant au format selectionné
				Color clrFore = m_pnlUnits.getForeground();
				m_lblFormatMain.setForeground( clrFore );
				m_lblFormatMain.setText( labelFormat.toString() );
				m_lblFormatDetails.setForeground( clrFore );
				m_lblFormatDetails.setText( format.getDescription().toString() );
				
				// The macro and Circe checkboxes are shown only for EDF_DIPDE. The macro box is
				// enabled only when canExportMacro holds.
				m_cbMacro.setVisible(format.equals( GroupFileFormat.EDF_DIPDE ) );
				m_cbMacro.setEnabled( canExportMacro() );
				m_cbCirce.setVisible(format.equals( GroupFileFormat.EDF_DIPDE ) );
				manageExportOptions( format );
				checkTransformable( format );
			} 
			else
			{
				m_lblFormatMain.setText(Translation.getString("Export_Dialog.ttc.FormatIndisponible"));
				m_lblFormatDetails.setText( format.getDescription().toString() );
				m_lblFormatDetails.setForeground( Color.gray );
			}
		}
		if (m_pnlCloud.isVisible() && m_cbExportClouds.isSelected())
		{
			final CloudFileFormat cloudSelectedFormat = (CloudFileFormat) m_cmbCloudExportFormat.getSelectedItem();
			// Joins the translated "format" text with the cloud format's name, its type in
			// parentheses and its editor after a dash.
			m_lbcloud1.setText( labelFormat + cloudSelectedFormat.getName() + " (" + cloudSelectedFormat.getType() + ") - " + cloudSelectedFormat.getEditor() );
			allowedToSaveCloud = cloudSelectedFormat.isExportAvailable();
		}
		// The OK label tells the user which parts will be exported: both, only clouds, or only
		// objects. When neither applies, the button keeps its last label but stays disabled.
		if (allowedToSaveCloud || allowedToSaveObject)
		{
			//Rendre possible l'executation du bouton OK
			btnOK.setEnabled(true);
			//et modifie le nom du bouton
			if(allowedToSaveCloud && allowedToSaveObject)
			{
				btnOK.setText(Translation.getString("Export_Dialog.ttc.ExporterObjetsNuage"));
			}
			else if(allowedToSaveCloud)
			{
				btnOK.setText(Translation.getString("Export_Dialog.ttc.ExporterNuagedePts"));
			}
			else
			{
				btnOK.setText(Translation.getString("Export_Dialog.ttc.ExporterObjets"));
			}
		}
	}

	/**
	 * MSZ enables both the attached-files and compatibility boxes, and VSZ enables only attached
	 * files. Any other format clears both, and updateFormatSelection has already disabled them.
	 */
	private void manageExportOptions(IGroupFileFormat format) 
	{
		 if (format.equals( GroupFileFormat.MSZ )) { 
			 	m_cbExportAttachedFiles.setEnabled(true); 
				m_cbMSZCompatibility.setEnabled(true);
			 }
		else if (format.equals( GroupFileFormat.VSZ )) { m_cbExportAttachedFiles.setEnabled(true); }
		else { 
				m_cbExportAttachedFiles.setSelected(false);			
				m_cbMSZCompatibility.setSelected(false);
			 }
		
	}
	
	/**
	 * Only MSZ is handled. It selects the project's native-to-common coordinate system, clears
	 * axis inversion and forces metres, because an MSZ carries its own unit data and is written in
	 * project coordinates. Every other format keeps whatever the user picked.
	 */
	private void updateTransformFields(IGroupFileFormat format) 
	{
		boolean bCanTransform = format!=GroupFileFormat.MSZ;
		if (!bCanTransform)
		{
			//how to save MSZ.
			// a msz contains unit data, so it is normal to reset the transformation here
			// 		--> like import, in which everything is imported in native/real
			// 			it will be necessary to interpret things relatively to received metadata
			
			m_cmbCS.setSelectedItem( m_elemToExport.getRelatedProject().getNativeToCommonCS() );
			m_cmbCS.setEnabled( true );
			m_cbExportInMotor.setSelected( false );

			m_cmbUnits.setSelectedItem(UnitOfLength.METRE);

		}
	}
	
	/**
	 * The full-path option applies only to PDMSRF. For EDF_DIPDE and MSZ the units panel stays
	 * disabled. For every other format it is turned on, but CSV keeps its unit combo disabled.
	 */
	protected void checkTransformable(IGroupFileFormat format) 
	{
		if ( format == null )
			return;
		
		m_cbExportFullPath.setEnabled(format.equals( GroupFileFormat.PDMSRF ));
		if (format.equals( GroupFileFormat.EDF_DIPDE ) || format.equals( GroupFileFormat.MSZ )) {
			// units and coordinate system stay disabled for these formats
		}
		else
		{
			RvUtilComponent.setEnabledPropagate( m_pnlUnits, true);
			if (format.equals( GroupFileFormat.CSV ))
				m_cmbUnits.setEnabled( false );
		}
			
	}

	/**
	 * Runs when OK is pressed. In order it reads the sections and formats, saves the session
	 * choices, asks for a target path, checks a target folder, switches the coordinate system,
	 * exports the objects, reports the result and hides the dialog. It returns false, leaving the
	 * dialog open, when the chooser is cancelled or the folder check fails.
	 */
	private boolean exportAndCloseDialog() 
	{ 
		if (m_elemToExport == null) return false;
		IRvProject project = m_elemToExport.getRelatedProject();
		MySurveyConfiguration msConfig	= MySurveyConfiguration.getcurrent();

		// A section takes part only if its panel is visible and its title checkbox is checked. A
		// disabled section was also unchecked by setElement or was never checked.
		boolean bExportCloud = m_pnlCloud.isVisible() && m_cbExportClouds.isSelected();
		boolean bExportCad = m_pnlFormat.isVisible() && m_cbExportObjects.isSelected();

		IGroupFileFormat formatGroup 		= null;
		if ( bExportCad )
		{
			//Format selectionné group (msz,vsz,edf,etc)...
			formatGroup = (IGroupFileFormat) m_cmbObjectFormat.getSelectedItem();
			// Stored before the file prompt, so a format chosen here is preselected next time even
			// if this export is then cancelled.
			s_fmtGroupLast = formatGroup;
		}

		ICloudFileFormat formatCloud = null;
		if ( bExportCloud )
		{
			// ...et Cloud de points
			formatCloud = (ICloudFileFormat) m_cmbCloudExportFormat.getSelectedItem();
		}
		// Folder-type group formats write into a directory, so the chosen name is later stripped
		// of its extension and checked as a folder.
		boolean bFolder = (formatGroup!=null && formatGroup.needsSubfolder() );
		
		
		//update static flags
		s_isExportFileProjectNameSelected = m_cbExportFileProjectName.isSelected();
		s_isExportFileCurrentDate = m_cbExportFileCurrentDate.isSelected();
		
		// This is the last folder used for this project in the session, or else the configured
		// default export folder, created if missing.
		Path suggestedExportFolder = getSuggestedExportFolder(project);

		// Passing null leaves the project name out of the suggested file name. The date is
		// included according to the other checkbox.
		IRvProject projName = s_isExportFileProjectNameSelected ? project : null;
		String suggestedFileName = RvIOHelper.getSuggestedExportFileName(projName, m_elemToExport.name(), s_isExportFileCurrentDate);
		// When clouds are exported, the chooser filter follows the cloud format even if objects
		// are exported too.
		File fileToSave = promptForExportLocation(suggestedExportFolder, suggestedFileName, bExportCloud ? formatCloud : formatGroup);
		
		if (fileToSave ==  null) 
			return false;
		if(bFolder) 
			fileToSave = RvUtilFile.removeExtension(fileToSave);
		
		Path pathToSave = fileToSave.toPath();
		
		//update s_lastUsedExportFolders
		s_lastUsedExportFolders.put(project, pathToSave.getParent() );
		
		// Only object exports check the target. For a folder format, a non-empty folder must be
		// emptied or the export is abandoned.
		boolean shouldcontinue = !bExportCad || confirmExportLocationifExist(this, fileToSave, bFolder);
		if (!shouldcontinue) 
			return false;
		
		// Both buttons stay disabled during the synchronous export. componentShown turns Cancel
		// back on the next time the dialog is shown.
		btnOK.setEnabled( false );
		btnCancel.setEnabled( false );

		String result = "";
		long timeStart = Rvlog.setStartTimeStamp();
		Rvlog.logger.info(	"Starting export of group '" + m_elemToExport.name() + 
					"' as file '" +	pathToSave + "'" );
		
		// switch to the selected coordinate system for the export
		RvSelectionManager manCS = RvSelectionManager.getCurrent();
		// The active coordinate system is saved and replaced by the one chosen in the dialog, so
		// the writers work in it. It is restored after the result popup.
		manCS.memorizeActiveCS();
		manCS.setCurrentCoordinateSystem ( this.getSelectedCS()  );
		
		if (bExportCad)
		{
			File tempFolder = null;
			tempFolder = msConfig.get_HOST_TEMPFOLDER();
			tempFolder.deleteOnExit();
			result = exportGroupInFormat(msConfig, formatGroup, fileToSave, result, tempFolder);
		}

		if(bExportCloud)
		{
			// Swaps the extension for the cloud format's main extension. The result path and log
			// message then refer to that file name.
			Path selectedfilename = RvUtilFile.removeExtension( pathToSave );
			Path completeSelectedfilename = RvUtilFile.ensureExtension( selectedfilename, formatCloud.getExtensionMain(), true );
			pathToSave = completeSelectedfilename;
			fileToSave = pathToSave.toFile();
		}
		
		// Success is decided from the result text. null or "" comes from writers that reported
		// nothing, and "FILEOK:" comes from exportMSZ, while any other text, such as "Failed to
		// export DIPDE", counts as failure and is logged as details.
		boolean bSuccess = result == null || result.isEmpty() || result.startsWith( "FILEOK:" );
		if (bSuccess)
			Rvlog.doStamp( "Succesfully exported file '" + fileToSave + "'", timeStart);
		
		// notify
		popupExportResult( pathToSave, bSuccess, m_elemToExport.name() + result, this );
		
		//restore coordinate system
		manCS.restoreMemorizedCS();
		
		// Goes through the overridden setVisible, which gives the main frame its key handling
		// back. True is returned whether or not the export succeeded.
		this.setVisible(false);
		return true;
	}
	
	/**
	 * shows a popup using the specified pathParent to notify the user about the result of an export operation.
	 * @param pathParent
	 * @param bSuccess true if the export operation was marked ok
	 * @param sDetails
	 * @return
	 */
	public static boolean popupExportResult( Path pathParent, boolean bSuccess, @Nullable String sDetails, @Nullable Component parent)
	{
		if (pathParent == null) return false; 
		Path folder = pathParent.getFileName().toString().contains(".") ? pathParent.getParent() : pathParent;

		if (bSuccess) {
			String msg =  RvTranslation.getString("Export_Dialog.ttc.ExportTermine", pathParent)
					+ "\n" + RvTranslation.getString("Export_Dialog.ttc.OuvrirDossier");

			int openFolder = JOptionPane.showConfirmDialog(parent, msg, "Export", JOptionPane.YES_NO_OPTION); 
			// On YES the method returns what HyperPath.open reports. Otherwise
			// false is returned only for a null path.
			if (openFolder == JOptionPane.YES_OPTION) return HyperPath.open(folder);
		} else {
			String msg = RvTranslation.getString("Export_Dialog.ttc.ExportFailed", pathParent.toString());
			JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
			Rvlog.logger.error("Error while exporting to file '" + pathParent+"'"+"\n"
					+"\tDetails: " + sDetails);
		}
	
		return true;
	}
	
	/**
	 * The coordinate system to use in export
	 * @return
	 */
	private IRvCoordinateSystem getSelectedCS() 
	{
		return (IRvCoordinateSystem) m_cmbCS.getSelectedItem();
	}
	
	/**
	 * The units with respect to which export
	 * @return
	 */
	private UnitOfLength getSelectedUnits() 
	{
		return (UnitOfLength) m_cmbUnits.getSelectedItem();
	}

	/**
	 * Builds the matrix that takes project motor coordinates to the user's coordinate system and
	 * units, then sends the element to the matching writer. The incoming result is returned
	 * unchanged when a writer reports nothing. Formats that are not GroupFileFormat constants get
	 * formatGroup = null and go to the generic path.
	 */
	private String exportGroupInFormat(MySurveyConfiguration msConfig, IGroupFileFormat format, File fileToSave, String result, File tempFolder) {
		IGroupFileFormat formatInput = format;
		GroupFileFormat formatGroup;
		if(formatInput instanceof GroupFileFormat) {
			formatGroup = (GroupFileFormat) formatInput;
		} else {
			formatGroup = null;
		}
		
		
		UnitOfLength selectedUnits = getSelectedUnits();
		// The factor of the chosen unit relative to the default unit. Together with the target
		// coordinate system it feeds the user-to-project matrix, which is then inverted because
		// the writers map project data outward.
		double scalefactor = selectedUnits.relativeToDefault();
		IRvCoordinateSystem csDest 		= getSelectedCS();
		Mat4d 				mtxUserToProjMotor = Export_import_Objects.getMatrixFromUserToProject( format, null, csDest, scalefactor , m_elemToExport.getRelatedProject() );
		Mat4d mtxProjToUser = RvTransformations.getInverse( mtxUserToProjMotor );
		
		boolean bExportMotor = formatGroup == GroupFileFormat.MSZ;
		// For all formats except MSZ, the motor-to-real matrix is multiplied on the left, so it is
		// applied after the projection to user coordinates. The invert checkbox leaves it out, and
		// the output stays in motor axes.
		if (!bExportMotor && !m_cbExportInMotor.isSelected()) // convert from motor to real coordinates
		{
			mtxProjToUser = RvMatrixTransformation.prod(RvTransformations.MATRIX_MOTOR2REAL,mtxProjToUser);
		}
		// Formats that are not GroupFileFormat constants go straight to the generic writer. The
		// incoming result string is returned unless the writer fails.
		if(formatGroup==null) {
			plugin_Export(format, fileToSave, mtxProjToUser);
			return m_sPluginExportError != null ? m_sPluginExportError : result;
			}
		switch (formatGroup) {
			case VSZ:
			case MSZ:
				// MSZ and VSZ share the packaged-export path. It returns "FILEOK:" or an error
				// report, which replaces result.
				result = exportMSZ(m_elemToExport,msConfig, fileToSave, tempFolder, formatGroup, mtxProjToUser); 
				break;
			case OBJ:
			case XML:
			case CSV:
			case RVM:
				// These writers get no message manager, so skipped-item reports are not collected
				// for them, unlike in plugin_Export.
				if (!format.write(fileToSave, m_elemToExport, null, mtxProjToUser ) )
					result = "Failed to export " + format.getName();
				break;
			case EDF_DIPDE:
				// DIPDE output gets no transformation matrix. It writes the element's items
				// grouped by type into the chosen folder.
				if (!exportDIPDE(fileToSave, m_elemToExport))
					result = "Failed to export DIPDE";
				break;
			case PDMSRF:
				RvUtilFormat.exportGroup_PDMS ( fileToSave, m_elemToExport, mtxProjToUser, m_cbExportFullPath.isSelected() );
				break;
			case DATAL:	
				RvUtilFormat.exportDATAL ( fileToSave, m_elemToExport, mtxProjToUser );
				break;
			default:
				// Any other enum constant goes through plugin_Export. Its error text, if any,
				// becomes the result.
				plugin_Export(formatGroup, fileToSave, mtxProjToUser);
				if (m_sPluginExportError != null)
					result = m_sPluginExportError;
				break;
		}
		return result;
	}
	
	
	/**
	 * Export to DIPDE file to the folder indicated by file parent.
	 * @param pathParent
	 * @param elemToExport
	 * @return
	 */
	protected boolean exportDIPDE(File pathParent, RvDEElement elemToExport) 
	{
		Map<String, List<RvDEItem>> mapItems = RvUtilFormat.getMapItemsPerType(elemToExport);
		
		if (!RvUtilFormat.exportGroupTXT ( pathParent.toPath(), mapItems ) )
			return false;
		if (!RvUtilFormat.exportGroupCSV ( pathParent.toPath(), mapItems ) )
			return false;
		if ((m_cbCirce.isSelected()  && !RvUtilFormat.exportGroupCirce (pathParent.toPath(), mapItems)))
			return false;
		if ((m_cbMacro.isSelected()  && !RvUtilFormat.exportGroupMacro ( pathParent, m_fileExe.toPath() )))
			return false;
		
		return true;
	}

	
	@NotNull 
	private File getMacroExe(RvProject proj)
	{
		Path macroExportExe = getSystemConf().getMacroExportExe( proj );
		return macroExportExe==null? RvUtilFile.FILE_EMPTY: macroExportExe.toFile();
	}



	/**
	 * Packs the element into an MSZ or VSZ archive through RvExportOperation. Progress goes to the
	 * dialog's progress window and to a new notification. It returns the notification's error
	 * report if any error was recorded, otherwise "FILEOK:", which exportAndCloseDialog treats as
	 * success.
	 */
	private String exportMSZ(RvDEElement elemToExport, MySurveyConfiguration msConfig,
			File fileToSave, File tempFolder, 
			GroupFileFormat selectedCADFormatEnum,
			Mat4d mtxExport) {
		if ( elemToExport ==  null )
			return null;
		IRvProject project = elemToExport.getRelatedProject();
		
		if (tempFolder != null)		Rvlog.logger.info("using TEMP folder: " + tempFolder.getAbsolutePath());

		String msg = "<html>Export de '" + elemToExport.name() +
						"'<br>dans le fichier :<p font size='2' face='verdana'>" +
						fileToSave +"</p></html>";
		// The progress dialog is created only once per export dialog. Later exports reuse it and
		// only update its position and message.
		if (m_progressdialog == null)
		{
			m_progressdialog = new RvProgressDialog(this, ModalityType.APPLICATION_MODAL, msg, true, true, "");
		}
		
		m_progressdialog.setLocationRelativeTo(this);
		m_progressdialog.setLabelMessage(msg);
		BiConsumer<Float, String> progressHandler = (percent,message)  ->
			{
				m_progressdialog.setProgress(percent);
				m_progressdialog.setAdditionalInfo(message);
			};

		boolean bCompatibility			= m_cbMSZCompatibility.isSelected();
		boolean bExportAttachedFiles	= m_cbExportAttachedFiles.isSelected();
		
		String internalfileFormat		= "MSB";
		// Version selection: the compatibility box gives "v1.1", otherwise VSZ gives "v1.2",
		// otherwise the current MSB file version from RvSystemDef is used.
		String versionId 				= RvSystemDef.get_Version_File_MSB();
		if (bCompatibility)
			versionId	=  "v1.1";
		else if (selectedCADFormatEnum == GroupFileFormat.VSZ)
			versionId	= "v1.2";
		String internalFormat 			= null;
		String shareAsUser 				= msConfig.get_SHAREASUSER();
		Date currentDate 				= Calendar.getInstance().getTime();
		// The software version is the version date, the version and the database version joined by
		// "::".
		String softVersion				= MySurvey_versionInfo.getMySurveyVersionDate() + "::"+
												MySurvey_versionInfo.getMySurveyVersion() + "::" +
												RvSystemDef.get_Version_Database();
		boolean bForVR = selectedCADFormatEnum == GroupFileFormat.VSZ;
		RvExportOperation op = new RvExportOperation(elemToExport, msConfig, fileToSave, tempFolder,project, progressHandler, bExportAttachedFiles, internalfileFormat, versionId, internalFormat, shareAsUser, currentDate, softVersion, bForVR, mtxExport);
		// The notification starts at progress 0. RvExportOperation reports through it, so finish()
		// and hasErrors() must come after export().
		op.notif = (IRvNotifProgress) RvAppState.getCurrent().getNotificationManager().createAndAddNotification(RvTranslation.getString("Export MSZ"), 0);
		op.export();
		op.notif.finish();
		if (op.notif.hasErrors())		return op.notif.createMessageReport();
		return "FILEOK:";
	}

	private Mat4d getDataToCS(IRvCoordinateSystem csDest) 
	{
		Mat4d matDataToCommon = null;
		IRvProject project = m_elemToExport.getRelatedProject();
		if (project != null)
			matDataToCommon = project.getMatDataToCommon(false);
		Mat4d mtxOptionalCommonMotor = getOptionalTransform();
		
		return RvMatrixTransformation.prod(csDest.getCommonToInner(), mtxOptionalCommonMotor, matDataToCommon );
	}

	private Mat4d getOptionalTransform() 
	{
		Vector3d translationInCommonReal = new Vector3d();
		translationInCommonReal.x = RvUtilParsing.isNumeric( m_tfDecalageX.getText() ) ? Double.parseDouble(m_tfDecalageX.getText())  : 0.0;
		translationInCommonReal.y = RvUtilParsing.isNumeric( m_tfDecalageY.getText() ) ? Double.parseDouble(m_tfDecalageY.getText())  : 0.0;
		translationInCommonReal.z = RvUtilParsing.isNumeric( m_tfDecalageZ.getText() ) ? Double.parseDouble(m_tfDecalageZ.getText())  : 0.0;
		Mat4d matrixToApplyInCommonReal = RvMatrixTransformation.getIdentity4d();
		matrixToApplyInCommonReal.setTranslation(translationInCommonReal);
		return RvTransformations.realInOutToMotorInOut(matrixToApplyInCommonReal);
	}
	
	/**
	 * Writes the element with any IFileFormat and stores the outcome in m_sPluginExportError,
	 * which callers read right after the call. Objects the writer skipped, which it reports under
	 * "SKIPPED_ITEM", are gathered into one hovering notification whose title includes their
	 * count.
	 */
	private void plugin_Export(IFileFormat selectedCADFormat, File fileToSave, Mat4d mtxProjToUserMotor) 
	{
		MySurveyAppState appState = MySurveyAppState.getCurrent();
		RvMessageManager msgmgr = new RvMessageManager();
		// The NULL_FILE_FORMAT sentinel is logged and reported as an error, and nothing is written.
		m_sPluginExportError = null;
		if (selectedCADFormat == IFileFormat.NULL_FILE_FORMAT)
		{
			Rvlog.logger.error("The file format was NULL!");
			m_sPluginExportError = "The file format was NULL!";
		}
		else if (selectedCADFormat.write(fileToSave, m_elemToExport, msgmgr, mtxProjToUserMotor))
			Rvlog.logger.debug(	"The file format "+selectedCADFormat+" succeeded!");
		else 
		{
			Rvlog.logger.error(	"The file format "+selectedCADFormat+" failed!");
			m_sPluginExportError = "Failed to export " + selectedCADFormat;
		}
		//report messages
		List<String> messages = msgmgr.getMessages( "SKIPPED_ITEM" );
		if (!RvUtil.isNullOrEmpty ( messages ) )
		{
			RvNotificationsManager notificationManager = appState.getNotificationManager();
			//notify
			Message notif = new Message( notificationManager );
			notif.setText( String.join( "\n", messages ) );
			notif.setTitle(String.format(Translation.getString("Dialog_Export.ttc.objectreport"),messages.size()));
			notificationManager.addNotification( notif );
			notificationManager.makeNotificationHover(notif);
		}
	}

	/**
	 * Prompts for an export location
	 * @param  dirExport	the initial folder to suggest
	 * @param fmt 
	 */
	@Nullable
	protected File promptForExportLocation(@NotNull Path dirExport, @Nullable String sSuggestedFileName, @Nullable IFileFormat fmt) 
	{
		boolean bFolder = fmt!=null && fmt.needsSubfolder();
		
		RvFileExt chosenExtension;
		ExtensionFilter filterSelected;
		if (bFolder)
		{
			//use a filter which only accepts folders
			chosenExtension = RvFileExt.EMPTY;
			List<String> vExts = new ArrayList<String>();
			vExts.add( "" );
			filterSelected = IFileChooser.createFilterFX( new RvTranslation ("MySurveySplashScreen.ttc.lblUserFolder"), vExts );
		}
		else
		{
			if (fmt == null) return null;
			chosenExtension = fmt.getExtensionMain();
			filterSelected = fmt.createFilterFX( false );
		}	
		
		List<ExtensionFilter> vFilters = new ArrayList<>();
		vFilters.add( filterSelected );
		// Adds the catch-all filter after the format's own filter, so the format filter stays
		// first and selected.
		FileFormatStyle.addFilterAll( vFilters );
		IFileChooser.FileSelectionResult res = JFXFileChooser.showFileChooser( 
					IFileChooser.SelectMode.SAVE_ONE, 
					dirExport.toFile(), sSuggestedFileName, vFilters, filterSelected,
					new RvTranslation("Export_Dialog.ttc.ChoixNomFichier"));
		if (!res.isValid()) return null; //canceled
		
		//allow append main extension to input filename
		File fileToSave = chosenExtension.ensureAppend(res.getFile(),true);
		return fileToSave;
	}



	/** returns the suggested folder where we imagine the next export would go to, given the specified project
	 * 
	 * @param project
	 * @return
	 */
	public static Path getSuggestedExportFolder(IRvProject project) 
	{
		RvConfiguration config = MySurveyConfiguration.getcurrent();
		
		//usa la carpetta di export precedente per questo progetto
		Path path = s_lastUsedExportFolders.computeIfAbsent(project, (proj)-> createDefaultExportFolder(project,config));
		if (!RvUtilFile.ensureFolderExists(path, false)) // creates folder if needed
			Rvlog.logger.warn( "error trying to export to "+ path + " : folder couldn't be created" );
		return path;
	}
	
	/** crea una cartella di export default
	 * 
	 * @param project
	 * @param config
	 * @return
	 */
	private static Path createDefaultExportFolder(IRvProject project, RvConfiguration config) 
	{
		File defaultFolderfile = config.get_EXPORTFOLDER_PATH(project).toFile();
		if(!defaultFolderfile.exists() && !defaultFolderfile.mkdirs()) {
		String errorMessage = "Impossible de créer le dossier par défaut pour les Exports : " + defaultFolderfile.getAbsolutePath();
		Rvlog.logger.error(errorMessage);
		errorMessage = "Impossible de créer le dossier par défaut pour les Exports : " + "\n" + defaultFolderfile.getAbsolutePath();
		JOptionPane.showMessageDialog(null, errorMessage, "Création de dossier", JOptionPane.WARNING_MESSAGE);
		
		return config.get_COMPUTED_USER_PATH(project, false);
	}
	
		return defaultFolderfile.toPath();
	}
	
	/**
	 * Only folder targets are checked. ensureEmptyDirectory gets true and this dialog as parent,
	 * and on failure an error box says the export was cancelled. Plain file targets are always
	 * accepted here.
	 */
	private boolean confirmExportLocationifExist(Component parent, File fileToSave, boolean isFolder) 
	{
		boolean bSuccess = false;
		if ( isFolder )
		{
			//make sure new folder is empty
			bSuccess = RvUtilFile.ensureEmptyDirectory(fileToSave.toPath(),true, this);
			if (!bSuccess) 
			{
				String errorMessage = Translation.getString("Export_Dialog.ttc.ErreurDossier") + "\n" + fileToSave + "\n" + Translation.getString("Export_Dialog.ttc.OperationExportAnnulee");
				JOptionPane.showMessageDialog( parent, errorMessage, Translation.getString("Export_Dialog.ttc.OperationExportAnnulee"), JOptionPane.ERROR_MESSAGE);
			}
			return bSuccess;
		} 
		return true;
	}
	
	/**
	 * Only hides the dialog, through the overridden setVisible, so the instance and its controls
	 * stay usable if it is shown again.
	 */
	private void cancelDialog() 
	{
		this.setVisible(false);
	}

	/**
	 * Overridden (action) to deactivate the global key bindings in the main frame
	 */
	@Override
	public void setVisible(boolean visible) {
		MySurveyAppState mySurveyappState = MySurveyAppState.getCurrent();

		if (visible) 
			mySurveyappState.ignoreApplicationKeyEvents();
		else
	    {
			mySurveyappState.setApplicationDefaultCursor( this);
			mySurveyappState.manageApplicationKeyEvents();
	    }
	    super.setVisible(visible);
	}
			
	/**
	 * Renders format entries in bold with a 10 px left indent. Formats that cannot be exported are
	 * shown in light grey italics instead, and that colour is set even for the selected row.
	 */
	class IndentedRenderer extends DefaultListCellRenderer 
	{
		
		private static final long serialVersionUID = 1L;

		@Override
	    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	        final JLabel lbl = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	        lbl.setBorder(BorderFactory.createEmptyBorder(1, 10, 2, 2));
		Font f1 = new Font("Tahoma", Font.BOLD, 11);
			lbl.setFont(f1);
	        if (value instanceof IFileFormat) {
	        	final IFileFormat fmt = (IFileFormat) value;
	        	// set gray text for unavailable formats
	        	if (!fmt.isExportAvailable())
	        	{
			Font f2 = new Font("Tahoma", Font.ITALIC, 11);
			lbl.setFont(f2);
	        		lbl.setForeground(Color.LIGHT_GRAY);
	        	}
	        }
	        return lbl;
	    }

	}

	class ComboCellRenderer implements ListCellRenderer {
		protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();
		
		@SuppressWarnings("rawtypes")
		@Override
		public Component getListCellRendererComponent(JList list, Object value, 
				int index, boolean isSelected, boolean cellHasFocus) {
			Font theFont = null;
			Color theForeground = null;
			Icon theIcon = null;
			String theText = null;

			JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus);

			if (value instanceof Object[]) {
				Object values[] = (Object[]) value;
				theFont = (Font) values[0];
				theForeground = (Color) values[1];
				theIcon = (Icon) values[2];
				theText = (String) values[3];

			} else {
				theFont = list.getFont();
				theForeground = list.getForeground();
				theText = "";
			}

			if (!isSelected) {
				renderer.setForeground(theForeground);
			}

			if (theIcon != null) {
				renderer.setIcon(theIcon);
			}

			renderer.setText(theText);
			renderer.setFont(theFont);

			return renderer;
		}
	}
}
