package preferences;

import app.annotation.RvAnnotationStructure;
import app.annotation.RvAnnotationStructureNode;
import app.appstate.RvAppState;
import app.project.RvProjectManager;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import io.project.IRvProject;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import object.obj3d.points.RvAnnotation3DItem;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.HyperPath;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.RvIconHelper;
import util.components.filterbox.RvFilterBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

import view.gen.IEventConsumer;

/**
 * the dialog for the selection of the icon for annotation points. 
 * The user can browse the annotation icons and can adapt the icon size  
 */
public class AnnotationManagerDialog extends JDialog implements PropertyChangeListener, FolderPanelListener,
		IEventConsumer {
	private static final long serialVersionUID = 1L;
	/**
	 * Escape follows the same path as the cancel button and the window close box.
	 */
	ActionListener m_listenEscapeKey = e -> discardAndCloseDialog();

	private boolean m_bDirty = false;

	/** the application state */
	private final MySurveyAppState m_appState;

	/** the configuration for the application */
	private final MySurveyConfiguration m_cfgMySurvey;

	/** the resource loader for icons and images */
	private final Rv_Resourceloader m_resourceloader;

	/** the user interface components */
	private javax.swing.JLabel label_image;
	private javax.swing.JLabel m_lblIconName;
	private javax.swing.JLabel label_IconPath;

	/** radio buttons for selecting an icon size */
	private javax.swing.JRadioButton rb_iconssmall;
	private javax.swing.JRadioButton rb_iconsmedium;
	private javax.swing.JRadioButton rb_iconslarge;

	/** the folder where annotations are located */
	@NotNull
	private Path m_selectedFolder = RvUtilFile.PATH_EMPTY;

	/** the hierarchical structure of annotations */
	protected RvAnnotationStructure m_annotationStructure = null;

	/** the user selected annotation node */
	private RvAnnotationStructureNode m_selectedAnnotationNode = null;

	/** the success status */
	private boolean m_bStatusOK = false;

	/** the filter box */
	private RvFilterBox panelSearch = null;

	/** the mouse listener added to the shared annotation browser */
	private MouseAdapter m_browserMouseListener = null;

	/** the center panel with the file hierarchy */
	private JPanel m_panelTreeTable = null;

	/** a group for the radio buttons */
	private final ButtonGroup buttonGroup = new ButtonGroup();
	private JTextField m_txPath;

	/**
	 * editing an annotation icon of the annotation item
	 */
	@Nullable
	private RvAnnotation3DItem m_itemAnnotation;

	/**
	 * constructor
	 * 
	 * @param parentFrame      - the parent frame of this dialog
	 * @param appState         - the states
	 * @param cfg              - the configuration
	 * @param resLoader        - the resource loader
	 * @param itemAnno         - an optional annotation item, which tells that an
	 *                         annotation is edited
	 */
	public AnnotationManagerDialog(@Nullable Window parentFrame, @NotNull MySurveyAppState appState,
			@NotNull MySurveyConfiguration cfg, @NotNull Rv_Resourceloader resLoader,
			@Nullable RvAnnotation3DItem itemAnno) {
		// The dialog is application modal, so setVisible(true) in showNow blocks until dispose.
		// The constructor therefore does not return until the dialog has closed, and the caller
		// can read statusIsOk and get_selectedAnnotationNode right after constructing it.
		super(parentFrame, ModalityType.APPLICATION_MODAL);

		// store some references
		m_resourceloader = Objects.requireNonNull(resLoader);
		m_appState = Objects.requireNonNull(appState);
		m_cfgMySurvey = Objects.requireNonNull(cfg);
		m_itemAnnotation = itemAnno;

		setIconImage(Toolkit.getDefaultToolkit()
				.getImage(AnnotationManagerDialog.class.getResource("/PROGRAMDATA/RESOURCES/annotation.png")));
		setTitle(Translation.getString("AnnotationManager_Dialog.0"));

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
			}

			@Override
			public void windowClosing(WindowEvent e) {
				discardAndCloseDialog();
			}
		});

		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// WHEN_IN_FOCUSED_WINDOW lets Escape work whichever child component has the focus.
		getRootPane().registerKeyboardAction(m_listenEscapeKey, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

		m_annotationStructure = appState.annotationStructure();

		try {
			setBounds(100, 100, 700, 600);
			getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[30.00][grow]"));

			JPanel panelFolderChooser = new JPanel();
			getContentPane().add(panelFolderChooser, "cell 0 0,grow");
			panelFolderChooser.setLayout(new MigLayout("ins 0", "[472.00px,grow, fill][30px]", "[fill, grow]"));

			m_txPath = new JTextField();
			m_txPath.setEditable(false);
			panelFolderChooser.add(m_txPath, "cell 0 1,growx");

			JButton btnExplore = new JButton();
			btnExplore.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "folder.png", 24));
			btnExplore.setMaximumSize(new Dimension(30, 30));
			// This opens the folder currently shown in the read-only path field.
			btnExplore.addActionListener((e -> HyperPath.open(getPath())));
			btnExplore.setToolTipText(RvTranslation.getString("ContextualMenuManager.ttc.exploreDisk"));
			panelFolderChooser.add(btnExplore, "cell 1 1");

			JPanel panelCenter = new JPanel();
			panelCenter.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			getContentPane().add(panelCenter, "cell 0 1,grow");
			panelCenter.setLayout(new MigLayout("", "[150px:297.00,grow][150px:200px,grow]", "[35.00][grow][]"));

			JPanel panelFilterBox = new JPanel();
			panelCenter.add(panelFilterBox, "cell 0 0,grow");
			panelFilterBox.setLayout(new MigLayout("ins 0", "[182px,grow]", "[23.00px,grow]"));

			this.panelSearch = new RvFilterBox(m_appState, appState.getAnnotationBrowserFilterConditions());
			// The filter box notifies the annotation browser when the filter conditions change.
			panelSearch.addListener(appState.annotationBrowser());
			panelFilterBox.add(panelSearch, "cell 0 0,growx,aligny top");

			m_panelTreeTable = new JPanel();
			panelCenter.add(m_panelTreeTable, "cell 0 1,grow");
			m_panelTreeTable.setLayout(new MigLayout("ins 0", "[100px:100px,grow]", "[grow]"));

			// The browser component belongs to the application state and is shared; this dialog
			// only wraps it in a scroll pane.
			JScrollPane scrollPane = new JScrollPane(m_appState.annotationBrowser());
			m_appState.annotationBrowser().setHorizontalScrollEnabled(true);
			m_panelTreeTable.add(scrollPane, "cell 0 0,grow");

			m_browserMouseListener = new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// A double click only confirms when an annotation item is being edited.
					// Without an item, the dialog is only for browsing.
					if (e.getClickCount() > 1 && hasAnnoItem()) {
						chooseIconAndCloseDialog();
					}
				}
			};
			m_appState.annotationBrowser().addMouseListener(m_browserMouseListener);

			JPanel panelIconInfos = new JPanel();
			panelIconInfos.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			panelCenter.add(panelIconInfos, "cell 1 0 1 3,grow");
			panelIconInfos.setLayout(new MigLayout("ins 0", "[grow]", "[][][grow][]"));

			this.m_lblIconName = new JLabel("New label");
			m_lblIconName.setFont(new Font("Tahoma", Font.BOLD, 11));
			panelIconInfos.add(m_lblIconName, "cell 0 0,growx");

			this.label_IconPath = new JLabel("New label");
			label_IconPath.setFont(new Font("Tahoma", Font.ITALIC, 10));
			panelIconInfos.add(label_IconPath, "cell 0 1,alignx leading");

			this.label_image = new JLabel(RvTranslation.getString("AnnotationManager_Dialog.5"));
			label_image.setHorizontalAlignment(SwingConstants.CENTER);
			panelIconInfos.add(label_image, "cell 0 2,grow");

			// base panel with the cancel and maybe the ok button
			JPanel panelBaseButtons = new JPanel();
			panelIconInfos.add(panelBaseButtons, "cell 0 3,growx,aligny bottom");
			panelBaseButtons.setLayout(new MigLayout("ins 2", "[65px,grow]", "[23px]"));

			// With an annotation item, the button cancels the edit. Without one, it just closes
			// the dialog, and no OK button or default button exists.
			javax.swing.JButton cancelButton = new javax.swing.JButton(RvTranslation.getString(
					hasAnnoItem() ? "AnnotationManager_Dialog.3" : "Base.CLOSE"));
			if (this.hasAnnoItem()) {
				cancelButton.setIcon(new ImageIcon(AnnotationManagerDialog.class
						.getResource("/PROGRAMDATA/RESOURCES/icons/dialogues/check_cancel_small.png")));
			}
			panelBaseButtons.add(cancelButton, "flowx,growx, cell 0 0");
			cancelButton.addActionListener(e -> discardAndCloseDialog());
			cancelButton.setActionCommand("Cancel");

			if (this.hasAnnoItem()) {
				javax.swing.JButton okButton = new javax.swing.JButton(RvTranslation.getString("AnnotationManager_Dialog.7"));
				okButton.setIcon(new ImageIcon(AnnotationManagerDialog.class
						.getResource("/PROGRAMDATA/RESOURCES/icons/dialogues/check_ok_small.png")));
				panelBaseButtons.add(okButton, "flowx,growx, cell 0 0");
				okButton.addActionListener(action -> chooseIconAndCloseDialog());
				okButton.setActionCommand("OK");
				getRootPane().setDefaultButton(okButton);
			}

			JPanel panelIconSizes = new JPanel();
			panelCenter.add(panelIconSizes, "cell 0 2,growx,aligny bottom");
			panelIconSizes.setLayout(new MigLayout("ins 2", "[][][][]", "[]"));

			JLabel lblIconSize = new JLabel(Translation.getString("AnnotationManager_Dialog.8"));
			panelIconSizes.add(lblIconSize, "cell 0 0");

			this.rb_iconssmall = new JRadioButton(Translation.getString("AnnotationManager_Dialog.9"));
			rb_iconssmall.addActionListener(e -> updateIconSizes());
			// This is only the initial state. showNow replaces it with the size stored in the
			// configuration.
			rb_iconssmall.setSelected(true);
			buttonGroup.add(rb_iconssmall);
			panelIconSizes.add(rb_iconssmall, "cell 1 0,alignx center");

			this.rb_iconsmedium = new JRadioButton(Translation.getString("AnnotationManager_Dialog.10"));
			rb_iconsmedium.addActionListener(e -> updateIconSizes());
			buttonGroup.add(rb_iconsmedium);
			panelIconSizes.add(rb_iconsmedium, "cell 2 0,alignx center");

			this.rb_iconslarge = new JRadioButton(Translation.getString("AnnotationManager_Dialog.11"));
			rb_iconslarge.addActionListener(e -> updateIconSizes());
			buttonGroup.add(rb_iconslarge);
			panelIconSizes.add(rb_iconslarge, "cell 3 0,growx");

			if (m_appState.annotationBrowser() != null) {
				m_appState.annotationBrowser().addPropertyChangeListener(this);
			}

			// This must stay the last step of the constructor. With a modal dialog, anything
			// placed after it would only run once the dialog has been closed.
			showNow();

		} catch (Exception e) {
			// A failure while building the dialog is only logged. The dialog is never shown, and
			// statusIsOk stays false.
			Rvlog.logger.error("AnnotationManager_Dialog error : " + e.getMessage());
		}
	}

	/* check if this annotation manager is used for a certain annotation item */
	private boolean hasAnnoItem() {
		if (this.m_itemAnnotation != null) {
			return true;
		}
		return false;
	}

	/**
	 * show the dialog
	 */
	protected final void showNow() {
		try {
			this.m_bDirty = false;
			this.m_bStatusOK = false;

			// read the properties from the configuration
			this.getSavedConfiguration();
			
			// show the available annotations
			this.checkFolder();

			this.setLocationRelativeTo(getParent());

			// The consumer is pushed before the blocking setVisible call, and dispose removes it
			// again. Every exit path must therefore go through dispose, or the consumer stays on
			// the stack.
			RvAppState.getCurrent().pushConsumer(this);

			this.setVisible(true);

			m_panelTreeTable.requestFocus();
		} catch (Exception e) {
			Rvlog.logger.error("AnnotationManager_Dialog error : " + e.getMessage());
		}
	}

	/**
	 * return the status for the use of this dialog
	 * 
	 * @return - true : can be used - false : operation aborted
	 */
	public boolean statusIsOk() {
		return this.m_bStatusOK;
	}

	/**
	 * get the icon selected by the user
	 * 
	 * @return the selected icon
	 */
	public RvAnnotationStructureNode get_selectedAnnotationNode() {
		return m_selectedAnnotationNode;
	}

	/**
	 * @return the path, where the icon files are located
	 */
	@NotNull
	protected Path getPath() {
		return Paths.get(this.m_txPath.getText());
	}

	/**
	 * set the text of the folder field
	 * 
	 * @param text - the folder path text
	 * @return false if no text is given
	 */
	private boolean setPath(@Nullable String text) {
		// A null text leaves the current field content unchanged.
		if (text == null)
			return false;

		this.m_txPath.setText(text);

		return true;
	}

	/**
	 * (re)read the annotation folders
	 */
	public boolean checkFolder() {

		// get the path text from the dialog
		Path newSelectedFolder = this.getPath();

		// compare with the currently selected folder
		if (newSelectedFolder.equals(m_selectedFolder))
			return true;

		// check if the given path exists on the local disk
		File folder = newSelectedFolder.toFile();
		// A folder that does not exist returns false and leaves the current annotation structure
		// as it is.
		if (folder.exists()) {
			return this.loadAnnotationStructureFromFolders(folder.toPath());
		}

		// folder does not exist
		return false;
	}

	/**
	 * load the hierarchy of annotation symbols from the given folder
	 * 
	 * @param rootFolder - the folder to scan
	 */
	public boolean loadAnnotationStructureFromFolders(Path rootFolder) {

		// put the pointer into waiting mode
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		// load the icons from the root folder
		m_appState.loadAnnotationStructure(rootFolder);

		// revert the pointer status
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		// This always returns true, whatever happened during loading.
		return true;
	}

	/**
	 * get the parameter values from the configuration
	 */
	private void getSavedConfiguration() {
		try {
			this.m_bDirty = false;

			// configure the radiobuttons for icon sizes
			this.updateIconSizeRadio();

			// set the desired icon sizes
			this.updateIconSizes();

		} catch (Exception e) {
			Rvlog.logger.error("AnnotationManager_Dialog error : " + e.getMessage());
		}
	}

	/**
	 * get the size from the currently selected radio button
	 * 
	 * @return "SMALL", "MEDIUM" or "LARGE"
	 */
	private String getSizeString() {
		String iconsizestring = "";
		if (rb_iconssmall.isSelected()) {
			iconsizestring = "SMALL";

		} else if (rb_iconslarge.isSelected()) {
			iconsizestring = "LARGE";

		} else {
			iconsizestring = "MEDIUM";
		}

		return iconsizestring;
	}

	/**
	 * save the currently selected icon size to the configuration
	 */
	private void saveIconSize() {
		String iconsizestring = this.getSizeString();
		m_cfgMySurvey.set_ANNOTATIONICONSIZE(iconsizestring);
	}

	/**
	 * adapt the row height of the annotation browser to the selected icon size
	 */
	private void updateIconSizes() {
		// Medium (20) is the fallback when neither small nor large is selected.
		int iconsize = 20;
		if (rb_iconssmall.isSelected()) {
			iconsize = 16;
		} else if (rb_iconslarge.isSelected()) {
			iconsize = 26;
		}
		// The row height is the icon size plus half of it, using integer division. Small gives 16
		// + 8 = 24, medium gives 20 + 10 = 30 and large gives 26 + 13 = 39.
		this.m_appState.annotationBrowser().setRowHeight(iconsize + iconsize / 2);
	}

	/**
	 * update the icon size radio buttons with the value from the configuration
	 */
	private void updateIconSizeRadio() {
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		// Besides the radio buttons, this also sets the folder field from the project
		// configuration. A null path leaves the field unchanged.
		this.setPath(m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH_STRING(mainProject));
		String iconsizestring = this.m_cfgMySurvey.get_ANNOTATIONICONSIZE();
		// Any value other than "SMALL" or "LARGE" selects medium. A null value would throw here,
		// and that exception is caught and logged in getSavedConfiguration.
		if (iconsizestring.equals("SMALL")) {
			rb_iconssmall.setSelected(true);

		} else if (iconsizestring.equals("LARGE")) {
			rb_iconslarge.setSelected(true);

		} else {
			rb_iconsmedium.setSelected(true);

		}
	}

	/**
	 * callback on close
	 */
	@Override
	public void dispose() {
		RvAppState.getCurrent().removeConsumer(this);
		if (m_appState.annotationBrowser() != null) {
			m_appState.annotationBrowser().removeMouseListener(m_browserMouseListener);
			m_appState.annotationBrowser().removePropertyChangeListener(this);
		}
		super.dispose();
	}

	@Override
	public boolean consumeKeyEvent(KeyEvent e) {
		// Every key event routed to this consumer is reported as handled while the dialog is open.
		return true;
	}

	/**
	 * close the dialog and assign the appearance changes
	 */
	private void chooseIconAndCloseDialog() {
		// the configuration changes are applied
		this.m_bDirty = false;
		// The status is cleared here before the selection is processed. processsIconselection only
		// sets it to true when a node is selected.
		this.m_bStatusOK = false;

		// save the radio button setting for the icon size
		String iconsizestring = this.getSizeString();
		m_cfgMySurvey.set_ANNOTATIONICONSIZE(iconsizestring);

		// write the configuration
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		m_cfgMySurvey.writeProjectUserConfig(mainProject);

		// close the dialog
		this.dispose();

		this.panelSearch.cancelSearch();

		m_appState.manageApplicationKeyEvents();

		this.processsIconselection();
	}

	/**
	 * close the dialog without changing important settings
	 */
	private void discardAndCloseDialog() {
		// The default is OK, so when nothing is dirty the dialog closes without asking.
		int result = JOptionPane.OK_OPTION;

		// confirm the closing on changed appearance settings
		if (this.m_bDirty) {
			String frage = Translation.getString("AnnotationManager_Dialog.12");
			result = JOptionPane.showConfirmDialog(this, frage,
					Translation.getString("AnnotationManager_Dialog.13"), JOptionPane.OK_CANCEL_OPTION);
		}

		// If the confirmation is cancelled or closed, the dialog stays open.
		if (result == JOptionPane.OK_OPTION) {
			m_appState.manageApplicationKeyEvents();
			this.m_bDirty = false;
			this.m_bStatusOK = false;

			// Cancelling still saves the chosen icon size and writes the project configuration.
			// Only the status and the selected node differ from the OK path.
			this.saveIconSize();

			// write the configuration
			IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
			m_cfgMySurvey.writeProjectUserConfig(mainProject);

			this.panelSearch.cancelSearch();
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			this.dispose();

		} else {
			// This keeps the window open when the close request came from the window frame.
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}
	}

	private void processsIconselection() {
		try {
			IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
			Path basefolder = m_cfgMySurvey.get_ANNOTATIONFOLDER_PATH(mainProject);

			// If no folder has been chosen yet, the project's annotation base folder is used.
			if (RvUtil.isNullOrEmpty(m_selectedFolder)) {
				m_selectedFolder = basefolder;
			}

			// get the node selected in the annotation browser
			m_selectedAnnotationNode = m_appState.selectedAnnotationStructureNode();
			RvAnnotationStructureNode node = m_selectedAnnotationNode;
			boolean selectedSomething = node != null;
			// The name, path and image labels are hidden while no node is selected.
			this.m_lblIconName.setVisible(selectedSomething);
			this.label_IconPath.setVisible(selectedSomething);
			this.label_image.setVisible(selectedSomething);
			if (selectedSomething) {
				Path path = node.path();
				// The label shows the node path as it is stored, while the tooltips show it
				// resolved against the base folder.
				String iPath = basefolder.resolve(path).toString();
				m_lblIconName.setText(node.name());
				label_IconPath.setText(path.toString());
				label_IconPath.setToolTipText(iPath);
				label_image.setText("");
				label_image.setIcon(node.icon());
				label_image.setToolTipText(iPath);

				// The status only becomes true when a node is actually selected.
				this.m_bStatusOK = true;
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			// Any failure while processing the selection clears the status.
			this.m_bStatusOK = false;
		}
	}

	/**
	 * callback on selecting a tree leaf
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// This runs for every property change reported by the annotation browser, not only for
		// selection changes.
		this.processsIconselection();
	}

	@Override
	public void fieldsModified(FolderPanelEvent e) {
	}
}
