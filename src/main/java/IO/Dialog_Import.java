package IO;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvTransformations;

import components.panelStatus.PanelCoordinates;

import io.files.FileFormatStyle;
import io.files.GroupFileFormat;
import io.files.IFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvImportOperation;
import io.gen.ZipUtils;
import io.project.IRvProject;
import io.rvm.RvLoaderRVM;
import io.util.RvUtilFormat;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import main.MySurveyAppState;
import main.MySurveyTopFrame;

import net.miginfocom.swing.MigLayout;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsUtils;

import system.MySurveyConfiguration;

import tools.Dialog_Transformation;

import tuples.Matrices;
import tuples.Vectors;

import util.IFileChooser.SelectMode;
import util.RvSystemDef;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.components.dialogs.RvProgressDialog;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.resource.Rv_Resourceloader;
import util.units.UnitOfLength;

import view.gen.IEventConsumer;

/**
 * Dialog_Import : la boite de dialogue qui gère l'import de fichier, originaux ou existant, en natif ou étrangers.
*/
public class Dialog_Import extends ImportDialog implements IEventConsumer {

	private static final boolean USE_IMPORT_ADVANCEDOPTIONS = false;
	/**
	 * Sentinel entry placed at the head of the coordinate-system combo box when every selected
	 * file allows autodetection.
	 */
	public static final RvCoordinateSystem CS_AUTODETECT = new RvCoordinateSystem(null, null, IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED, "<Autodetect>", null);
	private static final long serialVersionUID = 1L;

	/**
	 * Peut importer en objet spécial ?
	 */
	private static boolean s_allowSmartObj = true;

	/**
	 * Boîte de dialogue de progression.
	 */
	@Nullable
	public RvProgressDialog m_dlgProgress = null;

	/**
	 * Thread d'exécution de la tâche.
	 */
	Task_ImportFiles m_taskImportFiles = null;

	/**
	 * Bouton 'Importer'
	 */
	private JButton m_btnImport;

	/**
	 * Bouton 'Annuler'
	 */
	private JButton m_btnCancel;

	/**
	 * Champ d'entrée du nom du fichier à importer
	 */
	private JTextField m_tfFileName;

	/**
	 * Label : indique si l'import s'apparente à un fichier ou plusieurs.
	 */
	private JLabel m_lblFiles;
	/**
	 * Checkbox 'Importer dans le Motor'
	 */
	private JCheckBox m_cbImportInMotor;
	/**
	 * Case à cocher 'Reconstruire les primitives (ADHOC)'
	 */
	private JCheckBox m_cbReconstructPrimitives;
	/**
	 * Case à cocher : charger en mode transitoire (RvDEItem de type
	 * TransientData)
	 */
	private JCheckBox m_cbTransientMode;

	/**
	 * Case à cocher : remonter les enfants uniques (RVM).
	 */
	@Nullable
	private JCheckBox m_cbPullUpSingles;

	/**
	 * Combobox listant les unités.
	 */
	private JComboBox<UnitOfLength> m_cmbUnits;

	/**
	 * Combobox listant les systèmes de coordonnées.
	 */
	private JComboBox<IRvCoordinateSystem> m_cmbCS;

	private JCheckBox m_cbAllowNullDimensionObjects;

	private MySurveyConfiguration m_cmMySurvey;
	private MySurveyAppState m_rlMySurvey;

	/**
	 * Panneau contenant les choix sur les Unités.
	 */
	private JPanel m_pnlUnits = null;

	/**
	 * Panneau qui contient les options (RvOptions).
	 */
	private JPanel m_pnlOptions = null;

	private static IFileFormat s_lastUsedFileFormat = null;
	@SuppressWarnings("serial")
	ActionListener m_escapeKeyActionListener = e -> {
		this.dispose();
	};

	/**
	 * Détermine si le fichier choisi contient des fichiers attachés
	 */
	private boolean m_fileContainsAttachedFiles = false;
	private Vectors.Vector3d m_translateVector3d;
	private Vectors.Vector3d m_rotateVector3d;
	/**
	 * Chemin mémorisé (static)
	 */
	@Nullable
	protected static File s_pathMemorized = null;

	/**
	 * Le format mémorisé.
	 */
	@Nullable
	protected static ExtensionFilter s_formatMemorized = null;

	/**
	 * Affiche une boite de dialogue de sélection et d'import de fichiers.
	 *
	 * @param frame
	 *            {@link MySurveyTopFrame}
	 * @param appstate
	 *            {@link MySurveyAppState}
	 * @param cmMySurvey
	 *            {@link MySurveyConfiguration}
	 */
	public static void askUserToSelect(MySurveyTopFrame frame, MySurveyAppState appstate, MySurveyConfiguration cmMySurvey) {
		Dialog_Import dlgImport = new Dialog_Import(frame, appstate, cmMySurvey);
		dlgImport.showDialogandFileSelector(true, true);
	}

	/**
	 * Constructeur.
	 *
	 * @param parent
	 * @param as
	 * @param cm
	 */
	public Dialog_Import(Window parent, MySurveyAppState as, MySurveyConfiguration cm) {
		super(parent, as);
		// Closing the window disposes it, so the overridden dispose restores the cursor and
		// removes the event consumer.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setResizable(true);
		this.setIconImage(Toolkit.getDefaultToolkit().getImage(Rv_Resourceloader.getResource("icons/logo16x16.png")));
		this.setTitle(Translation.getString("Dialog_Import.ttc.title"));
		m_cmMySurvey = cm;
		m_rlMySurvey = as;

		m_translateVector3d = new Vectors.Vector3d(0.0, 0.0, 0.0);
		m_rotateVector3d = new Vectors.Vector3d(0.0, 0.0, 0.0);

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		this.rootPane.registerKeyboardAction(m_escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Four rows match the cells used by the browse, units, options and action panels, in that
		// order.
		getContentPane().setLayout(new MigLayout("wrap 1", "[480px,grow]", "[][][][]"));

		refreshPanels();

		// Paired with removeConsumer in dispose. While registered, this dialog reports every key
		// event as consumed.
		m_rlMySurvey.pushConsumer(this);
	}

	/**
	 * Rafraichit les différents panels.
	 */
	public void refreshPanels() {
		// The browse, units and action panels are built once, guarded by their fields. The options
		// panel is rebuilt on every call because its content depends on the selected files.
		createPanelBrowse();
		createPanelUnits();
		createPanelOptions();
		createPanelActions();
		this.pack();
	}

	/**
	 * @return the fileBatchType
	 */
	protected Set<GroupFileFormat> getFileBatchTypes() {
		Set<GroupFileFormat> vTypes = new HashSet<GroupFileFormat>();
		for (File file : getFiles()) {
			for (GroupFileFormat format : GroupFileFormat.values()) {
				if (format.knowsHowToRead(file)) {
					vTypes.add(format);
				}
			}
		}
		return vTypes;
	}

	/**
	 * Crée le panel d'affichage des fichiers sélectionnés.
	 */
	private void createPanelBrowse() {
		// A non-null label means the panel already exists, and adding it again would duplicate it.
		if (m_lblFiles != null) {
			return;
		}

		JPanel pnlBrowse = new JPanel();
		pnlBrowse.setBorder(null);
		getContentPane().add(pnlBrowse, "cell 0 0,growx,aligny center");
		pnlBrowse.setLayout(new MigLayout("", "[][grow]", "[14px,grow]"));

		m_lblFiles = new JLabel();
		pnlBrowse.add(m_lblFiles, "cell 0 0,alignx trailing");

		// Zone de texte contenant le nom du fichier
		m_tfFileName = new JTextField();
		m_tfFileName.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent arg0) {
				checkPathforFile();
			}
		});
		pnlBrowse.add(m_tfFileName, "flowx,cell 1 0,growx");
		m_tfFileName.setEditable(false);

		// Bouton 'Accéder'
		JButton btnLoadfiles = new JButton();

		btnLoadfiles.addActionListener(arg0 -> {
			chooseAndselectFile(Dialog_Import.this, false);
		});
		btnLoadfiles.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 16));
		btnLoadfiles.setMaximumSize(new Dimension(30, 30));
		btnLoadfiles.setFocusPainted(false);
		pnlBrowse.add(btnLoadfiles, "cell 1 0");
		pnlBrowse.revalidate();
	}

	/**
	 * Crée le panel contenant les options de choix d'unités.
	 */
	private void createPanelUnits() {
		if (m_pnlUnits != null) {
			return;
		}

		m_pnlUnits = new JPanel();
		getContentPane().add(m_pnlUnits, "cell 0 1,grow");
		m_pnlUnits.setLayout(new MigLayout("", "[74px][:110px:200px,grow][:50px:100px,grow]", "[20px:25px][20px:25px]"));

		JLabel lblUnits = new JLabel(Translation.getString("Dialog_Import.ttc.fileUnits"));
		m_pnlUnits.add(lblUnits, "cell 0 0,growx,aligny center");

		m_cmbUnits = new JComboBox<UnitOfLength>();
		m_cmbUnits.setModel(new DefaultComboBoxModel<UnitOfLength>(UnitOfLength.values()));
		m_cmbUnits.setSelectedItem(UnitOfLength.METRE);
		m_pnlUnits.add(m_cmbUnits, "cell 1 0,growx, growy");

		JLabel lblCS = new JLabel(Translation.getString("Dialog_Import.ttc.coordSys"));
		m_pnlUnits.add(lblCS, "cell 0 1,growx");
		// The combo box is created empty here. Its entries come from refreshOptions once the files
		// are known.
		refreshComboCS(null);
		m_pnlUnits.add(m_cmbCS, "cell 1 1,growx, growy");
	}

	/**
	 * Only Boolean.TRUE puts CS_AUTODETECT first; null and FALSE both give no prefix. On the first
	 * call, null builds an empty combo box that a later call fills. The selection is the
	 * autodetect entry when offered, else a copy of the current coordinate system.
	 */
	private void refreshComboCS(Boolean bAutodetect) {
		IRvCoordinateSystem[] aPrefix = new IRvCoordinateSystem[] { CS_AUTODETECT };
		if (!Boolean.TRUE.equals(bAutodetect)) {
			aPrefix = new IRvCoordinateSystem[] {};
		}
		if (m_cmbCS == null) {
			m_cmbCS = bAutodetect == null ? new JComboBox<IRvCoordinateSystem>() : createComboCS(aPrefix);
		} else {
			populateComboCS(m_cmbCS, aPrefix);
		}
		m_cmbCS.setSelectedItem(aPrefix.length == 0 ? RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem() : aPrefix[0]);
	}

	/**
	 * Le format est-t-il le seul format sélectionné ?
	 *
	 * @param format
	 * @return
	 */
	protected boolean isSingleFormatSelected(GroupFileFormat format) {
		// The result is true only when no file is readable by any other group format. Files no
		// format can read add nothing, and an empty selection gives false.
		Set<GroupFileFormat> vFormats = getFileBatchTypes();
		if (vFormats.size() == 1 && vFormats.contains(format)) {
			return true;
		}
		return false;
	}

	/**
	 * Ouvre la boite de dialogue du traitement utilisateur.
	 */
	private void openAdvanced() {
		JFrame frame = RvAppState.getCurrent().getApplicationFrame();
		RvProject proj = RvSelectionManager.getActiveProject();
		Dialog_Transformation dialog = new Dialog_Transformation(frame, null, proj, Dialog_Transformation.OpenModes.IMPORT);

		dialog.setDisplacementReal(m_translateVector3d);
		dialog.setRotationReal(m_rotateVector3d);
		dialog.setSourceCS((IRvCoordinateSystem) m_cmbCS.getSelectedItem());
		dialog.setSourceUnit((UnitOfLength) m_cmbUnits.getSelectedItem());
		dialog.setVisible(true);
		if (dialog.getLastCloseOperation() == JOptionPane.CANCEL_OPTION) {
			return;
		}
		m_translateVector3d = dialog.readDisplacementReal();
		m_rotateVector3d = dialog.readRotationReal();
		m_cmbCS.setSelectedItem(dialog.readSourceCS());
		m_cmbUnits.setSelectedItem(dialog.readSourceUnit());
	}

	/**
	 * Lit la valeur du déplacement réel.
	 *
	 * @return
	 */
	public Vectors.Vector3d readDisplacementReal() {
		return m_translateVector3d;
	}

	/**
	 * Lit la valeur de la rotation réelle.
	 *
	 * @return
	 */
	public Vectors.Vector3d readRotationReal() {
		return m_rotateVector3d;
	}

	/**
	 * Construit une JComboBox de type IRvCoordinateSystem non contrainte par
	 * des préfixes.
	 *
	 * @return
	 */
	public static JComboBox<IRvCoordinateSystem> createComboCS() {
		IRvCoordinateSystem[] ar = new IRvCoordinateSystem[] {};
		return createComboCS(ar);
	}

	/**
	 * Construit une JComboBox de type IRvCoordinateSystem contrainte par des
	 * préfixes.
	 *
	 * @param listPrefix
	 * @return
	 */
	public static JComboBox<IRvCoordinateSystem> createComboCS(IRvCoordinateSystem[] listPrefix) {
		JComboBox<IRvCoordinateSystem> cmbCS = new JComboBox<IRvCoordinateSystem>();
		populateComboCS(cmbCS, listPrefix);
		return cmbCS;
	}

	/**
	 * Concatène les systèmes préfixes avec tous les autres systèmes existants.
	 *
	 * @param listPrefix
	 * @return
	 */
	public static IRvCoordinateSystem[] concatPrefixWithAll(IRvCoordinateSystem[] listPrefix) {
		IRvCoordinateSystem[] aAll = RvSelectionManager.getAllCoordinateSystems(true);
		// A null prefix yields all systems. Otherwise prefix entries come first in the combo box
		// order.
		if (listPrefix == null) {
			return aAll;
		}
		return RvUtil.concat(listPrefix, aAll);
	}

	/**
	 * Peuple la combobox des systèmes de coordonnées.
	 *
	 * @param cmbCS
	 * @param listPrefix
	 */
	public static void populateComboCS(JComboBox<IRvCoordinateSystem> cmbCS, IRvCoordinateSystem[] listPrefix) {
		cmbCS.setRenderer(new PanelCoordinates.CoordSysComboRender());
		// Replacing the model drops the previous selection, so callers must select an item
		// afterwards, as refreshComboCS does.
		cmbCS.setModel(new DefaultComboBoxModel<IRvCoordinateSystem>(concatPrefixWithAll(listPrefix)));
	}

	/**
	 * Crée le panel contenant les options disponibles.
	 */
	private void createPanelOptions() {
		// The options panel is emptied and its checkboxes recreated on each refresh, so their
		// states return to the defaults set here. Re-adding the panel moves it within the content
		// pane rather than duplicating it, because Swing first removes a component from its
		// current parent.
		if (m_pnlOptions == null) {
			m_pnlOptions = new JPanel();
		} else {
			m_pnlOptions.removeAll();
		}
		getContentPane().add(m_pnlOptions, "cell 0 2,grow");
		m_pnlOptions.setLayout(new MigLayout("wrap 1", "[]", ""));

		m_cbImportInMotor = new JCheckBox(Translation.getString("Dialog_Import.ttc.invertYZAxes"));
		m_pnlOptions.add(m_cbImportInMotor);
		{
			m_cbAllowNullDimensionObjects = new JCheckBox(Translation.getString("Dialog_Import.chckbxAutoriserObjetsDe.text"));
			m_cbAllowNullDimensionObjects.setSelected(true);
			m_cbAllowNullDimensionObjects.setEnabled(false);
			m_pnlOptions.add(m_cbAllowNullDimensionObjects);
		}
		m_cbReconstructPrimitives = new JCheckBox(Translation.getString("Dialog_Import.ttc.PrimitivesReconstruction"));
		m_pnlOptions.add(m_cbReconstructPrimitives);
		m_cbReconstructPrimitives.setSelected(true);
		m_cbReconstructPrimitives.setEnabled(s_allowSmartObj);
		// Checkbox contenant le mode d'import
		m_cbTransientMode = new JCheckBox(Translation.getString("Dialog_Import.ttc.ImportAsReference"));
		m_cbTransientMode.setSelected(true);
		m_pnlOptions.add(m_cbTransientMode);
		// The pull-up box exists only when an RVM file is selected. Its listener writes the static
		// RvLoaderRVM setting directly, so the choice outlives this dialog and applies to later
		// RVM loads.
		if (isExtSelected(RvUtilFormat.EXT_RVM)) {
			m_cbPullUpSingles = new JCheckBox(Translation.getString("Dialog_Import.ttc.pullUpSingles"));
			m_cbPullUpSingles.addActionListener(ev -> {
				RvLoaderRVM.SETTING_PULL_UP_ONLY_CHILD = m_cbPullUpSingles.isSelected();
			});
			m_cbPullUpSingles.setToolTipText(Translation.getString("Dialog_Import.ttc.pullUpSingles.tooltip"));
			m_pnlOptions.add(m_cbPullUpSingles);
		}
	}

	/**
	 * Crée le panneau qui contient les boutons d'action : 'Importer', 'Annuler'.
	 */
	private void createPanelActions() {
		if (m_btnCancel != null) {
			return;
		}
		JPanel pnlButtonValidate = new JPanel();
		pnlButtonValidate.setBorder(null);
		getContentPane().add(pnlButtonValidate, "cell 0 3,growx,aligny center");
		pnlButtonValidate.setLayout(new MigLayout("", "[109px][grow, fill][200px:n:200px]", "[33px]"));

		// Bouton 'Annuler'
		m_btnCancel = new JButton(Translation.getString("Dialog_Import.ttc.cancel"));
		m_btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel.png", 12));
		pnlButtonValidate.add(m_btnCancel, "cell 0 0,grow");
		m_btnCancel.addActionListener(arg0 -> {
			dispose();
		});
		m_btnCancel.setActionCommand("Cancel");

		// Bouton 'Importer'
		m_btnImport = new JButton(Translation.getString("Dialog_Import.ttc.importFileButton"));
		m_btnImport.setIcon(RvIconHelper.setImageIcon("icons/menus/", "import.png", 16));
		pnlButtonValidate.add(m_btnImport, "cell 2 0,grow");
		m_btnImport.addActionListener(arg0 -> {
			importAndCloseDialog();
		});
		m_btnImport.setActionCommand("OK");
		// Enter triggers the import through the default button.
		getRootPane().setDefaultButton(m_btnImport);
	}

	/**
	 * Vérifie si le fichier existe.
	 */
	private void checkPathforFile() {
		// Only the first entry of the ';'-separated list is checked, and the Import button is
		// enabled only when that path exists.
		boolean atleastOneFileExist = false;

		String selectedfilename = m_tfFileName.getText().trim();
		String tfContent = m_tfFileName.getText().trim();
		String[] selectedfilenames = tfContent.split(";");
		if ((selectedfilenames != null) && (selectedfilenames.length > 0)) {
			selectedfilename = selectedfilenames[0];
		}

		File importfile = new File(selectedfilename);
		if (importfile.exists()) {
			atleastOneFileExist = true;
		}
		m_btnImport.setEnabled(atleastOneFileExist);
	}

	/**
	 * Montre la boite de dialogue d'import avec la possibilité de choisir le(s) fichier(s) à importer.
	 *
	 * @param showSelectionFileDialog
	 * @param clearFileNames
	 */
	public void showDialogandFileSelector(boolean showSelectionFileDialog, boolean clearFileNames) {
		if (clearFileNames) {
			m_tfFileName.setText("");
		}

		if (showSelectionFileDialog) {
			chooseAndselectFile(getParent(), true);
		}
	}

	/**
	 * Construit le fileChooser pour le choix du fichier.
	 *
	 * @param parentFrame
	 * @param bFilterAll
	 */
	private void chooseAndselectFile(Component parentFrame, boolean bFilterAll) {
		IRvProject mainproject = RvProjectManager.getCurrent().getMainProject();
		JFrame applicationMainFrame = m_rlMySurvey.getCore().getFrame();
		applicationMainFrame.setCursor(Cursor.getDefaultCursor());
		if (parentFrame == null) {
			parentFrame = applicationMainFrame;
		}
		// The remembered folder is recomputed from the configured default before each chooser
		// opens. It is static, so all dialog instances share it.
		s_pathMemorized = getDefaultChooseFolder(s_pathMemorized, m_cmMySurvey, mainproject);
		// Cancelling the file chooser disposes this dialog, which also restores the cursor and
		// unregisters the event consumer.
		if (!chooseFiles()) {
			dispose();
			return;
		}
		// Panels are rebuilt before the options are refreshed. The options panel recreates its
		// checkboxes with default states, so the reverse order would lose the enablement set by
		// refreshOptions.
		refreshPanels();
		refreshOptions();
		setLocationRelativeTo(parentFrame);
		setVisible(true);
	}

	/**
	 * Rafraichit les options.
	 */
	public void refreshOptions() {
		// état par défaut : disabled
		m_cbReconstructPrimitives.setEnabled(false);
		m_cbTransientMode.setEnabled(false);
		m_cbImportInMotor.setEnabled(false);

		StringBuilder stringSelectedFileName = new StringBuilder();
		// le fichier sélectionné peut-il être transformé ?
		boolean bUnits = true;
		// le fichier sélectionné peut-il avoir ses axes YZ inversés ?
		boolean bYZ = true;
		// le fichier sélectionné peut-il être transient ? (on peut toujours
		// l'être)
		boolean bTransient = true;
		// le fichier sélectionné peut-il reconstruire les primitives ?
		boolean bPrim = true;
		// le système de coordonnées des fichiers peut-il être détecté ?
		boolean bAutodetect = true;

		for (File f : getFiles()) {
			IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(f);
			IFileFormat format = FileFormatStyle.GROUP.getByExt(ext);
			if (format instanceof IGroupFileFormat) {
				IGroupFileFormat formatGroup = (IGroupFileFormat) format;
				bYZ &= formatGroup.canInvertYZ();
				// Autodetection stays offered only while every group-format file so far supports
				// it. Once one file refuses, the flag stays false.
				if (bAutodetect) {
					bAutodetect = formatGroup.canAutoDetect(f);
				}
				bUnits &= formatGroup.canBeTransformed();
				bPrim &= formatGroup.canReconstructPrim();
			}

			// Each path is followed by "; ". Readers trim and split on ';', so "a; b; " becomes
			// "a; b;" and then "a" and " b". String.split drops the trailing empty part, and the
			// per-entry trim removes the space.
			stringSelectedFileName.append(f.getPath());
			stringSelectedFileName.append("; ");
		}
		m_cbImportInMotor.setEnabled(bYZ);
		m_cbReconstructPrimitives.setVisible(bPrim);
		m_cbReconstructPrimitives.setEnabled(bPrim);
		m_cbTransientMode.setEnabled(bTransient);

		m_tfFileName.setText(stringSelectedFileName.toString());
		// recharge les coordonnées en fonction des préfixes
		refreshComboCS(bAutodetect);

		int nbfiles = this.getFiles().size();
		m_lblFiles.setText(Translation.getString((nbfiles == 1) ? "Dialog_Import.ttc.filelabel" : "Dialog_Import.ttc.fileslabel"));
		m_btnImport.setText(String.format(Translation.getString((nbfiles == 1) ? "Dialog_Import.ttc.importFileButton" : "Dialog_Import.ttc.importFilesButton"), nbfiles));
		m_fileContainsAttachedFiles = checkIfFilesContainsAttachedFiles();
		// Attached files force transient mode off and lock it. Otherwise the box is reset to
		// ticked and enabled on every refresh, which discards any earlier user choice.
		if (m_fileContainsAttachedFiles) {
			m_cbTransientMode.setSelected(false);
			m_cbTransientMode.setEnabled(false);
		} else {
			m_cbTransientMode.setSelected(true);
			m_cbTransientMode.setEnabled(true);
		}

		// The enabled state is propagated to every component in the units panel.
		RvUtilComponent.setEnabledPropagate(m_pnlUnits, bUnits);
		if (m_cbPullUpSingles != null) {
			m_cbPullUpSingles.setSelected(RvLoaderRVM.SETTING_PULL_UP_ONLY_CHILD);
		}

		// This enables Import unconditionally after a refresh, whatever checkPathforFile decided
		// earlier.
		m_btnImport.requestFocus();
		m_btnImport.setEnabled(true);
	}

	/**
	 * Vérifie si le fichier se compose d'attachedFiles.
	 *
	 * @return
	 */
	private boolean checkIfFilesContainsAttachedFiles() {
		// Only native extensions are opened as zip archives. A file whose check throws IOException
		// is logged and counted as having no attached files. One matching file is enough to return
		// true.
		String tfContent = m_tfFileName.getText().trim();
		String[] selectedfilenames = tfContent.split(";");
		int nbFilesContaingAttachedFiles = 0;
		for (String currentfilename : selectedfilenames) {
			currentfilename = currentfilename.trim();

			IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(currentfilename);
			if (!RvUtilFormat.isNative(ext)) {
				continue;
			}
			try {
				boolean containsAttachedFiles = ZipUtils.isZipContainingAttachedFiles(currentfilename);

				if (containsAttachedFiles) {
					nbFilesContaingAttachedFiles++;
				}

			} catch (IOException e) {
				Rvlog.logger.error("Error while checking content of file " + currentfilename + ": " + e.getMessage());
			}
		}

		if (nbFilesContaingAttachedFiles > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Notifie la fin de la tâche
	 */
	public void filesImportTaskIsFinished(RvConfigurationManager params) {
		// This is valid only after importAndCloseDialog has created the progress dialog.
		m_dlgProgress.setVisible(false);
		Rvlog.logger.info("All import tasks are finsihed.");
	}

	/**
	 * Importer les fichiers et fermer la boite de dialogue.
	 */
	private void importAndCloseDialog() {
		m_rlMySurvey.setApplicationWaitCursor(this);
		Thread.yield();
		// Both buttons stay disabled for the whole import and are re-enabled just before disposal.
		m_btnImport.setEnabled(false);
		m_btnCancel.setEnabled(false);
		SwingUtilities.invokeLater(() -> m_btnImport.setText("  Import en cours  "));
		Thread.yield();

		String tfContent = m_tfFileName.getText().trim();
		String[] selectedfilenames = tfContent.split(";");

		IRvProject destProject = RvSelectionManager.getActiveProject();
		RvDE destDE = destProject.getDE();
		RvDEItemGroup importFilesgroup = destDE.getSystemGroup_createIfNeeded(RvSystemDef.SystemGroup.ImportedFiles);
		RvDEItemGroup defaultGroup = destDE.getDefaultGroup();

		List<RvImportOperation> rvIoRVMImportedFiles = new ArrayList<RvImportOperation>();

		// Création de la boîte de dialogue de progression.
		m_dlgProgress = new RvProgressDialog(m_rlMySurvey.getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL, "Import de fichier", true, true, "icons/dialogues/import.png");

		m_dlgProgress.setLocationRelativeTo(m_rlMySurvey.getApplicationFrame());
		int nbfiles = selectedfilenames.length;
		int nbfileprocessed = 0;
		int percentageDone = 0;

		m_taskImportFiles = new Task_ImportFiles(null, this, m_dlgProgress.getProgressBar(), m_dlgProgress.get_additionalInfoLabel());
		List<RvImportOperation> vImports = m_taskImportFiles.getImportOperations();

		// prend en compte le mode transient
		boolean bStoreInDB = !m_cbTransientMode.isEnabled() || !m_cbTransientMode.isSelected();
		RvDEItemGroup destGroup = bStoreInDB ? defaultGroup : importFilesgroup;
		RvGroupStructureNode fatherGroupNode = destGroup.getGroupStructureNode();
		for (String sFilename : selectedfilenames)// pour tout fichier on
													// créee un importator en
													// conséquence.
		{
			String currentfilename = sFilename.trim();// le nom du fichier

			nbfileprocessed++;

			RvImportOperation importer = createImporter(destProject, rvIoRVMImportedFiles, bStoreInDB, fatherGroupNode, currentfilename);
			vImports.add(importer);
			Rvlog.logger.info("importing file {} done", currentfilename);
		}
		// fin de la boucle

		if (rvIoRVMImportedFiles.isEmpty() && vImports.isEmpty()) {
			Rvlog.logger.error("There were no import operations!");
		} else {
			if (!m_taskImportFiles.getImportOperations().isEmpty()) {
				Rvlog.logger.info("Starting import file task of {} files.", m_taskImportFiles.getImportOperations().size());
				m_dlgProgress.setLabelMessage("Import de " + m_taskImportFiles.getImportOperations().size() + " fichier(s)");
				// The loop has finished at this point, so nbfileprocessed equals nbfiles and this
				// is always 100. For example, 3 files give 300 / 3 = 100.
				percentageDone = (int) ((nbfileprocessed * 100f) / nbfiles);
				m_dlgProgress.getProgressBar().setProgress(percentageDone);
				// The progress dialog is application-modal, so this call blocks until
				// filesImportTaskIsFinished hides it; showResult and dispose below therefore run
				// only after the import task ends.
				m_taskImportFiles.execute();
				m_dlgProgress.setVisible(true);
			}
		}

		showResult(rvIoRVMImportedFiles);
		m_btnImport.setEnabled(true);
		m_btnCancel.setEnabled(true);
		dispose();
	}

	/**
	 * Créer un processeur d'import d'après le nom du fichier.
	 *
	 * @param destProject
	 *            le projet de destination.
	 * @param rvIoRVMImportedFiles
	 *            vecteur
	 * @param bStoreInDB
	 * @param fatherGroupNode
	 * @param currentfilename
	 * @return le processeur d'import.
	 */
	public RvImportOperation createImporter(IRvProject destProject, List<RvImportOperation> rvIoRVMImportedFiles, boolean bStoreInDB, RvGroupStructureNode fatherGroupNode, String currentfilename) {
		File currentFileToRead = new File(currentfilename);
		String currentFileToReadNameOnly = currentFileToRead.getName();

		RvImportOperation importer = new RvImportOperation(m_rlMySurvey, new File(currentfilename));
		importer.setStoreInDB(bStoreInDB);// si oui charger directement en base,
											// si non, en mode transient
		importer.setOneSingleGroup(false);
		importer.setShowInViews(false, false, false);
		importer.setReadOnly(false);
		importer.setAddToDE(true);
		importer.setAddTransientDataToProject(true);
		importer.setWriteTransientData(!bStoreInDB);
		importer.setFireEventGroupAdded(true);
		importer.setFatherGroupNode(fatherGroupNode);
		importer.convertRVMBinaryToAscii(false);
		importer.setProgressBar(this.m_dlgProgress != null ? m_dlgProgress.getProgressBar() : null);
		importer.setMultithreaded(false);
		importer.setTryToOptimize(m_cbReconstructPrimitives.isSelected());

		IGroupFileFormat format = (IGroupFileFormat) importer.getFileFormat();
		Rvlog.logger.info("importing file {} started", currentfilename);
		if (format instanceof GroupFileFormat) {
			prepareImportGroupFileFormat(rvIoRVMImportedFiles, currentFileToReadNameOnly, importer, (GroupFileFormat) format);
		}

		// The selected unit's factor relative to the default unit scales the user-to-project
		// matrix.
		double scalefactor = readScaleFactor();
		Matrices.Mat4d mtxUserToProjMotor = Export_import_Objects.getMatrixFromUserToProject(format, importer.getFile().toPath(), (IRvCoordinateSystem) m_cmbCS.getSelectedItem(), scalefactor, destProject);
		
		// Native formats never get the extra product. Other formats are multiplied by
		// MATRIX_REAL2MOTOR unless the Y/Z axis box is ticked, in which case the user-to-project
		// matrix is used alone.
		if (!RvUtilFormat.isNative(format) && !m_cbImportInMotor.isSelected())
			mtxUserToProjMotor = RvMatrixTransformation.prod(mtxUserToProjMotor, RvTransformations.MATRIX_REAL2MOTOR);

		importer.setMatUserToProjMotor(mtxUserToProjMotor);
		return importer;
	}

	/**
	 * Prépare l'import pour le format de fichier.
	 *
	 * @param rvIoRVMImportedFiles
	 *            vecteur
	 * @param currentFileToReadNameOnly
	 *            le nom du fichier rvm
	 * @param importer
	 *            l'import
	 * @param formatGroup
	 *            type du format
	 */
	private void prepareImportGroupFileFormat(List<RvImportOperation> rvIoRVMImportedFiles, String currentFileToReadNameOnly, RvImportOperation importer, GroupFileFormat formatGroup) {
		// Only RVM and DATAL imports are added to the list that showResult summarises. OBJ receives
		// Boolean.TRUE as an extra parameter only when reconstruction is ticked and smart objects
		// are allowed.
		switch (formatGroup) {
		case MSZ:
			prepareImportMSZ(importer);
			break;
		case RVM:
			runRVM(currentFileToReadNameOnly, importer);
			rvIoRVMImportedFiles.add(importer);
			break;
		case DATAL:
			rvIoRVMImportedFiles.add(importer);
			break;
		case OBJ:
			if (m_cbReconstructPrimitives.isSelected() && s_allowSmartObj) {
				importer.setAdditionnalParams(Boolean.TRUE);
			}
			break;
		default:
		}
	}

	/**
	 * Prépare un import pour le fichier MSZ.
	 *
	 * @param importer
	 *            l'import
	 */
	private void prepareImportMSZ(RvImportOperation importer) {
		// vérifie l'existence d'un
		// sous groupe du même nom.
		String shortfileName = importer.getFile().getName();
		SubscriptionObject mszHeaderInfos = SubscriptionsUtils.get_SharedFileInfos(importer.getFile().toPath());
		boolean bEmbedInFilenamedGroup = true;
		// Without header infos, the lower-cased file name is compared ignoring case with the same
		// name, so it always matches. For example, "Site.msz" gives "site.msz", which matches, and
		// embedding stays off.
		String groupnameInMSZ = mszHeaderInfos != null ? mszHeaderInfos.getGroupname() : shortfileName.toLowerCase();
		// A separate group named after the file is added only when the group name stored in the
		// MSZ header differs from the file name, ignoring case.
		if (groupnameInMSZ.equalsIgnoreCase(shortfileName)) {
			bEmbedInFilenamedGroup = false;
		}
		importer.setEmbedInFilenamedGroup(bEmbedInFilenamedGroup);
	}

	/**
	 * Lance l'import RVM.
	 *
	 * @param currentFileToReadNameOnly
	 *            le nom du fichier rvm
	 * @param importer
	 *            l'import
	 */
	private void runRVM(String currentFileToReadNameOnly, RvImportOperation importer) {
		Consumer<RvDEItemGroup> p = highestLevelGroup -> {
			// compteur dans un tableau pour pouvoir l'incrémenter depuis la lambda
			int[] numMaillages = new int[] { 0 };
			highestLevelGroup.forAllItemsRecursive(item -> {
				if (item instanceof RvGenericCylinderItem) {
					if (item instanceof RvMeshItem) {
						numMaillages[0]++;
					}
				}
			});
			Rvlog.logger.debug(String.format("found %d items in RVM %s, %d are Meshes!", numMaillages[0], currentFileToReadNameOnly, numMaillages));

			String ext = "<html>Import terminé <br>%s objets présents dans le fichier <br>%s objets non interprétés</html>";
			String confirmDialog = String.format(ext, "??", "??");
			DialogResultOfProcess frame = new DialogResultOfProcess(this, "Informations sur l'import", confirmDialog, importer.getMessageMgr().getAllMessagesAsString());
			frame.setVisible(true);

			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension dim = toolkit.getScreenSize();

			frame.setLocation((dim.width / 2) - (frame.getSize().width / 2), (dim.height / 2) - (frame.getSize().height / 2));
		};

	}

	/**
	 * Synthèse du résultat de l'import.
	 */
	private void showResult(List<RvImportOperation> vImportedOperationsRVM) {
		// Nothing is shown when no RVM import took place. The error count is the number of
		// messages stored under the error key across all imports.
		int nbfichiers = vImportedOperationsRVM.size();
		if (nbfichiers > 0) {
			// synthèse du résultat
			String details = "";
			int nbprimitives = 0;
			int nbPrimitivesErreur = 0;
			int nbErreurs = 0;

			for (RvImportOperation io : vImportedOperationsRVM) {
				nbprimitives += io.okCount();
				nbPrimitivesErreur += io.missCount();

				// Detailed Info
				details += "\n" + Translation.getString("Dialog_Import.ttc.filepath") + io.getFile().getAbsolutePath() + " \n\n";
				details += io.getMessageMgr().getAllMessagesAsString() + " \n";
				details += "-----------------------------------------------------------------------------------------------------------------------";

				List<String> errorLogsStr = io.getMessageMgr().getMessages(RvMessageManager.KEY_ERROR);
				if (!RvUtil.isNullOrEmpty(errorLogsStr)) {
					nbErreurs += errorLogsStr.size();
				}
			}

			RvTranslation filesStr;
			if (nbfichiers == 1) {
				String fname = vImportedOperationsRVM.get(0).getFile().getName();
				filesStr = new RvTranslation("Dialog_Import.ttc.importedfile", fname);
			} else {
				filesStr = new RvTranslation("Dialog_Import.ttc.importedfiles");
			}

			// selon la présence d'erreurs
			String shortDecID = "Dialog_Import.ttc.importResult_" + (nbErreurs > 0 ? "errors" : "noerrors");
			RvTranslation shortDescription = new RvTranslation(shortDecID, nbfichiers, filesStr, nbprimitives, nbPrimitivesErreur, nbErreurs);

			RvTranslation title = new RvTranslation("Dialog_Import.ttc.informationTitle");

			m_rlMySurvey.showProcessResult(this, title, shortDescription, details);
		}
	}

	/**
	 * Lit le facteur d'échelle.
	 *
	 * @return le facteur d'échelle.
	 */
	private double readScaleFactor() {
		UnitOfLength fileUnits = (UnitOfLength) m_cmbUnits.getSelectedItem();
		return fileUnits.relativeToDefault();
	}

	/**
	 * Destruction de la boite de dialogue.
	 */
	@Override
	public void dispose() {
		// The cursor is restored and the consumer removed before the window is released. This runs
		// on Escape, Cancel, window close, chooser cancel and at the end of an import.
		m_rlMySurvey.setApplicationDefaultCursor(this);
		m_rlMySurvey.removeConsumer(this);
		super.dispose();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Every key event is reported as consumed while the dialog is a registered consumer.
		return true;
	}

	/**
	 * Si au moins un fichier sélectionné a l'extension donnée, retourne true.
	 *
	 * @param ext
	 * @return
	 */
	protected boolean isExtSelected(@NotNull IRvFileExt ext) {
		for (File f : getFiles()) {
			if (ext.isFileExtension(f)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public List<ExtensionFilter> getFilters() {
		return FileFormatStyle.GROUP.getImportFiltersFX(false, false);
	}

	/**
	 * The chooser takes a name typed in it whatever its filters: a file that no item format
	 * imports (a point cloud...) is refused with a message, and the chooser shows again.
	 */
	@Override
	public boolean chooseFiles() {
		while (super.chooseFiles()) {
			List<String> vRefused = new ArrayList<>();
			for (File f : getFiles()) {
				if (!FileFormatStyle.GROUP.getByExt(new IRvFileExt.RvFileExt(f)).knowsHowToRead(f)) {
					vRefused.add(f.getName());
				}
			}
			if (vRefused.isEmpty()) {
				return true;
			}
			JOptionPane.showMessageDialog(isVisible() ? this : getParent(), Translation.getString("Dialog_Import.ttc.formatNotImported", String.join(", ", vRefused)),
					Translation.getString("Dialog_Import.ttc.title"), JOptionPane.WARNING_MESSAGE);
		}
		return false;
	}

	@Override
	public SelectMode getOpenMode() {
		// Several files can be chosen, which is why the text field holds a ';'-separated list.
		return SelectMode.OPEN_MULTIPLE;
	}

	@Override
	public File getPersistentPath() {
		return s_pathMemorized;
	}

	@Override
	public boolean setPersistentPath(File file) {
		s_pathMemorized = file;
		// The path is always accepted and kept for all instances of this dialog.
		return true;
	}

	@Override
	public ExtensionFilter getPersistentFormat() {
		return s_formatMemorized;
	}

	@Override
	protected boolean setPersistentFormat(ExtensionFilter formatLast) {
		s_formatMemorized = formatLast;
		return true;
	}

	@Override
	protected RvTranslation getTitleTranslation() {
		return new RvTranslation("SystemFolderPanel.ttc.selectFiles");
	}
}
