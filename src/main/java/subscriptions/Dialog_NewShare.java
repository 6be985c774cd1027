/*
 * Shows a modal dialog that publishes a group as a share file in the configured share folder,
 * updates or removes an existing share, or accepts or refuses a share already submitted to
 * validation. The constructors resolve the group and its subscription object, then initLayout
 * builds the components, sets the validation radio buttons from the share policy, and ends with
 * updateFields, which fills the name fields. The validate button runs validateShareAndCloseDialog,
 * which finds or creates the SubscriptionObject, updates and checks it, builds extra zip metadata,
 * calls ShareUtil.shareGroup and registers the result. showDialog blocks while the modal dialog is
 * open and returns m_sReturn, which is set by the action that closed it: "CANCELED", "REMOVED",
 * the "FILEOK:" result, or left as "" otherwise. While visible, the dialog is pushed as the
 * application's key event consumer.
 */
package subscriptions;

import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;

import io.util.RvUtilFormat;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Objects;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.io.FilenameUtils;

import preferences.Translation;

import rv3D.NotNull;
import rv3D.Nullable;

import system.MySurveyConfiguration;

import util.RvMetadataDefinitions;
import util.RvSystemDef;
import util.components.RvIconHelper;
import util.components.RvUtilComponent;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * Implements IEventConsumer so that setVisible can push and remove it as the application's key
 * consumer.
 */
public class Dialog_NewShare extends JDialog implements IEventConsumer {

	private static final long serialVersionUID = 1L;

	/**
	 * Supplies the share folder path, the share-as user and the current user name used when
	 * filling fields and publishing.
	 */
	private MySurveyConfiguration m_MySurvey_Config;
	
	// ****************
	// ESCAPE
	// ****************
	ActionListener escapeKeyActionListener = e -> discardAndCloseDialog();
	
	// **********************************************************************
	// GESTION DES MODIFICATIONS
	// **********************************************************************
	private boolean someOptionshaveChanged = false;

	/**
	 * Enforced by requireNonNull in the base constructor.
	 */
	@NotNull
	private MySurveyAppState m_appState;

	// ********************      
	// Buttons
	// ********************   
	private JButton btnValidate;
	
	// ********************
	// Folders
	// ********************     
	private JTextField textFieldShareFolder;

	// **********************************************************************
	// GROUPE ORIGINE
	// **********************************************************************
	private JTextField tfShareName;
	/**
	 * Set by each public constructor before initLayout, and null when a controlled subscription
	 * has no group node.
	 */
	private RvDEItemGroup m_groupToShare;
	
	// ********************
	// GROUP NAME
	// ********************	
	private JTextField tfPublisherName;
	/**
	 * Read-only; shows the group name, or the subscription's group name when one is loaded.
	 */
	private JTextField tfGroupName;

	/**
	 * Value returned by showDialog once the modal dialog is hidden; stays "" when publishing fails
	 * or a share is refused.
	 */
	private String m_sReturn = "";

	// ****************
	// Comments
	// ****************
	private JTextArea textAreaComments;

	/**
	 * Base name taken from the group's shared-file metadata; empty means the group had no previous
	 * share, which makes checkValid pass at once.
	 */
	private String m_fileNameExistingShare = "";
	/**
	 * Only created when the dialog is not controlling a submitted share, so it stays null in
	 * validation mode.
	 */
	private JButton m_btnDelete;
	/**
	 * Only created in validation mode; updateRefuseButton checks it for null for that reason.
	 */
	private JButton btnRefuse;
	/**
	 * Makes the yes and no validation radio buttons mutually exclusive.
	 */
	private final ButtonGroup submitToValidationbuttonGroup = new ButtonGroup();
	
	// ****************
	// GENERAL
	// ****************
	private SubscriptionMode mSubscriptionsMode = SubscriptionMode.DEFAULT;
	/**
	 * Source of the share policy and the validation workflow manager read in the base constructor.
	 */
	private CollaborativeSystemManager collaborativeManager;
	/**
	 * May be null; checkValid then unshares an existing share instead of consulting the workflow.
	 */
	private ValidationWorkflowManager m_manValidationWorkflow;
	/**
	 * Kept in step with the radio buttons by yesNoAction, or set directly by the policy switch
	 * when a selection is made without firing listeners.
	 */
	private boolean mMustbeSubmittedToValidated;
	/**
	 * True when the dialog controls a share already submitted; it changes the buttons, the zip
	 * metadata and what happens after success.
	 */
	private boolean m_bHasItAlreadyBeenSubmittedToValidation = false;
	@Nullable
	private SubscriptionObject m_subObj;


	// **********************************************************************
	// CONSTRUCTOR
	// **********************************************************************

	public Dialog_NewShare(Frame parentFrame, MySurveyConfiguration mySurveyConfig, MySurveyAppState appState, RvDEItemGroup groupToShare) {
		// The base constructor runs first; the subscription lookup must come before initLayout
		// because the comments listener and updateFields read m_subObj.
		this(mySurveyConfig, appState, false);

		m_groupToShare = groupToShare;
		m_subObj = getSharedSubscriptionObject(m_groupToShare);
		initLayout(parentFrame);
		
	}

	/**
	 * Opens the dialog on an existing subscription, for example to control a share submitted to
	 * validation when isAValidation is true.
	 */
	public Dialog_NewShare(Frame parentFrame, MySurveyConfiguration mySurveyConfig,
			MySurveyAppState appState, SubscriptionObject subObject, boolean isAValidation) {

		this(mySurveyConfig, appState, isAValidation);

		// the share to control, and its group as the subscription loaded it
		m_subObj = subObject;
		// The group is taken from the node the subscription loaded; without a node it stays null.
		RvGroupStructureNode groupNode = subObject.getGroupNode();
		m_groupToShare = (groupNode != null) ? groupNode.getItemGroup() : null;
		initLayout(parentFrame);
	}

	/**
	 * Shared setup; it builds no components, so a public constructor must call initLayout
	 * afterwards.
	 */
	private Dialog_NewShare(MySurveyConfiguration mySurveyConfig, MySurveyAppState appState,
			boolean isAValidation) {

		// The owner is always the application frame; the parentFrame passed to initLayout is only
		// used for placement.
		super(appState.getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL);

		setIconImage(Toolkit.getDefaultToolkit().getImage(Dialog_NewShare.class.getResource("/PROGRAMDATA/RESOURCES/icons/dialogues/share_orange.png")));
		// Closing from the window frame is also routed through discardAndCloseDialog by the window
		// listener below.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		
		// Fails fast with a NullPointerException when no app state is given.
		m_appState = Objects.requireNonNull(appState);
		m_MySurvey_Config = mySurveyConfig;
		collaborativeManager = MySurveyAppState.getCollaborativeSystemManager();
		// The policy fixes which validation choices the switch in initLayout allows.
		mSubscriptionsMode = collaborativeManager.getSharePolicy();
		m_manValidationWorkflow = collaborativeManager.getValidationWorflowManager();
		// Stored before initLayout, which reads it to choose between the delete and refuse
		// buttons.
		m_bHasItAlreadyBeenSubmittedToValidation = isAValidation;
		
		// Escape anywhere in the focused window runs the same discard path as the cancel button.
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane.registerKeyboardAction(escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		setTitle(Translation.getString("Dialog_NewShare.ttc.title"));

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent arg0) {
			}

			// Routes the close box through discardAndCloseDialog so that m_sReturn becomes
			// "CANCELED".
			@Override
			public void windowClosing(WindowEvent arg0) { discardAndCloseDialog(); }
		});

		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent arg0) {
			}

			@Override
			public void componentHidden(ComponentEvent arg0) {
			}
		});

	}

	/**
	 * Finds the subscription recorded for a group through its SUBSCRIPTIONPATH metadata; returns
	 * null for a null group, missing metadata or a path with no record.
	 */
	protected static SubscriptionObject getSharedSubscriptionObject(RvDEItemGroup groupToConsider) {

		if(groupToConsider == null) return null; 

		Object metadata = groupToConsider.getMetadata("SUBSCRIPTIONPATH");
		String path = null;
		SubscriptionObject subObj = null;

		if(metadata != null) {
			// Non-string metadata is turned into a path with toString.
			if(metadata instanceof String) {
				path= (String) metadata;
			} else {
				path = metadata.toString();
			}

			// Looks the record up by absolute path, so the stored path must match the one the
			// subscriptions manager holds.
			subObj = SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(Paths.get(path));

		}

		return subObj;

	}

	// **********************************************************************	
	// INIT
	// **********************************************************************

	public final void initLayout(Frame parentFrame) {
		// GESTION COMPOSANTS

		try {

			addWindowFocusListener(new WindowFocusListener() {
				public void windowGainedFocus(WindowEvent arg0) {
				}
				public void windowLostFocus(WindowEvent arg0) {
				}
			});

			// Initial size; the seven MigLayout rows below hold, in order, the policy panel, share
			// folder, names, spacer, comments, checkbox and buttons.
			setBounds(100, 100, 548, 401);
			getContentPane().setLayout(new MigLayout("", "[400px,grow]", "[300px][40:40:40][pref!][18.00][100px,grow][35.00:34.00:35.00][35.00:35.00:35.00]"));

			// **********************
			// PREFERENCE PARTAGE
			// **********************            
			JPanel panel4 = new JPanel();
			panel4.setFocusTraversalKeysEnabled(false);
			panel4.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
			getContentPane().add(panel4, "cell 0 0,grow");
			panel4.setLayout(new MigLayout("", "[240.00px][grow][]", "[grow,top]"));

			JLabel lblCePartageDoitil = new JLabel(Translation.getString("Dialog_NewShare.lblCePartageDoitil.text"));
			panel4.add(lblCePartageDoitil, "cell 0 0");

			JRadioButton yesValidate = new JRadioButton(Translation.getString("Dialog_NewShare.rdbtnNewRadioButton.text"));
			JRadioButton noValidate = new JRadioButton(Translation.getString("Dialog_NewShare.rdbtnNewRadioButton_1.text"));

			textFieldShareFolder = new JTextField();
			textFieldShareFolder.setEnabled(false);
			textFieldShareFolder.setEditable(false);

			// Derives the submission flag from whichever radio button is selected; the folder
			// field stays disabled in both cases.
			ActionListener yesNoAction = e -> {
				if (yesValidate.isSelected()) {
					mMustbeSubmittedToValidated = true;
					textFieldShareFolder.setEnabled(false);
				}
				if (noValidate.isSelected()) {
					mMustbeSubmittedToValidated = false;
					textFieldShareFolder.setEnabled(false);
				}
			};

			submitToValidationbuttonGroup.add(yesValidate);
			panel4.add(yesValidate, "flowx,cell 1 0,alignx right");
			yesValidate.addActionListener(yesNoAction);

			// "No" is the default before the policy switch adjusts it.
			noValidate.setSelected(true);
			submitToValidationbuttonGroup.add(noValidate);
			panel4.add(noValidate, "cell 2 0,alignx left");
			noValidate.addActionListener(yesNoAction);

			// **********************
			// INIT
			// **********************
			switch (mSubscriptionsMode) {
			// Without a validation policy, only "no" is allowed and the flag is false.
			case DEFAULT:
				if(!noValidate.isSelected()) {
					noValidate.setSelected(true);
				}
				noValidate.setEnabled(true);
				yesValidate.setEnabled(false);
				mMustbeSubmittedToValidated = false;
				break;
			// Both choices are open, but a group whose shared status already names a validation
			// state is forced to "yes".
			case VALIDATION:
				noValidate.setEnabled(true);
				yesValidate.setEnabled(true);
				mMustbeSubmittedToValidated = false;

				if (isAValidationStatus(m_groupToShare)) {
					noValidate.setEnabled(false);
					noValidate.setSelected(false);
					// doClick fires yesNoAction, so the flag becomes true, unlike setSelected,
					// which fires no action event.
					yesValidate.doClick();
				}
				break;
			// setSelected does not fire yesNoAction, hence the flag is set explicitly here.
			case MANDATORYVALIDATION:
				if(!yesValidate.isSelected()) {
					yesValidate.setSelected(true);
				}
				noValidate.setEnabled(false);
				mMustbeSubmittedToValidated = true;
				break;
			// Logs only; the radio buttons stay as they were.
			default:
				if(Rvlog.logger != null)
					Rvlog.logger.error("[PARTAGE] : No subscription mode defined. Shouldn't be possible.");
			}
			// For a share under control, "yes" is clicked so the flag is true, then both choices
			// are hidden and the label shows a progress text.
			if(m_bHasItAlreadyBeenSubmittedToValidation) { //If we are treating a share already submitted to validation.
				yesValidate.doClick();
				yesValidate.setVisible(false);
				noValidate.setVisible(false);
				lblCePartageDoitil.setText("Contrôle en cours...");
			}

			// **********************
			// Shared Folder
			// **********************   
			JPanel panelSharedFolder = new JPanel();
			// Hidemode 3 lets the row collapse if the panel is hidden.
			getContentPane().add(panelSharedFolder, "hidemode 3,cell 0 1,grow");
			panelSharedFolder.setLayout(new MigLayout("", "[grow]", "[][]"));

			JLabel labelIconSubscriptionFolder = new JLabel("");
			labelIconSubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 18));
			panelSharedFolder.add(labelIconSubscriptionFolder, "flowx,cell 0 0");

			panelSharedFolder.add(textFieldShareFolder, "cell 0 0,grow");


			// ********************
			// USERGROUP
			// ********************            
			JPanel panel1 = new JPanel();
			getContentPane().add(panel1, "cell 0 2,grow");
			panel1.setLayout(new MigLayout("", "[411.00,grow][110px:n,grow]", "[][25px:n][][]"));

			JLabel labelShareName = new JLabel(Translation.getString("Dialog_NewShare.ttc.lblShareName"));
			panel1.add(labelShareName, "cell 0 0");

			// Editable; its text becomes the share file name and must not be empty when
			// validating.
			tfShareName = new JTextField();
			tfShareName.setFont(new Font("Tahoma", Font.BOLD, 12));
			panel1.add(tfShareName, "cell 0 1,grow");
			tfShareName.setColumns(10);


			JLabel labelGroupName = new JLabel(Translation.getString("Dialog_NewShare.ttc.lblGroupName"));
			panel1.add(labelGroupName, "cell 0 2");

			JLabel labelPublisherName = new JLabel(Translation.getString("Dialog_NewShare.ttc.lblShareAs"));
			panel1.add(labelPublisherName, "cell 1 2");

			tfGroupName = new JTextField();
			tfGroupName.setEditable(false);
			tfGroupName.setHorizontalAlignment(SwingConstants.CENTER);
			tfGroupName.setFont(new Font("Tahoma", Font.BOLD, 11));
			panel1.add(tfGroupName, "cell 0 3,grow");
			tfGroupName.setColumns(10);



			// Editable; its text is passed to shareGroup as the publishing user name.
			tfPublisherName = new JTextField();
			tfPublisherName.setHorizontalAlignment(SwingConstants.CENTER);
			tfPublisherName.setFont(new Font("Tahoma", Font.BOLD, 11));
			panel1.add(tfPublisherName, "cell 1 3,grow");
			tfPublisherName.setColumns(10);

			// Empty panel that fills the spacer row.
			JPanel panel = new JPanel();
			getContentPane().add(panel, "cell 0 3,grow");


			// **********************
			// COMMENTS
			// **********************   
			JPanel panel2 = new JPanel();
			panel2.setBorder(new TitledBorder(null, Translation.getString("Dialog_NewShare.ttc.lblComments"), TitledBorder.LEADING, TitledBorder.TOP, null, null));

			getContentPane().add(panel2, "cell 0 4,grow");
			// The layout constraints string itself comes from the translation table.
			panel2.setLayout(new MigLayout(Translation.getString("Dialog_NewShare.other.arg0"), "[grow]", "[grow]"));

			textAreaComments = new JTextArea();
			textAreaComments.setFont(new Font("Arial", Font.PLAIN, 14));

			// The refuse button depends on comment text, so the listener is attached only when a
			// subscription exists; updateRefuseButton ignores it when no refuse button was built.
			if(m_subObj != null) {
				textAreaComments.setText("");
				ChangeListener changeListener = e -> updateRefuseButton();
				
				RvUtilComponent.addChangeListener(textAreaComments, changeListener);
			}

			panel2.add(textAreaComments, "cell 0 0,grow");


			// **********************
			// CTRLS
			// **********************   
			JPanel panel3 = new JPanel();
			getContentPane().add(panel3, "cell 0 5,grow");
			panel3.setLayout(new MigLayout("", "[]", "[][]"));

			JCheckBox cbAllowAppropriation = new JCheckBox(Translation.getString("Dialog_NewShare.ttc.cbAllowApproriation"));
			// The appropriation choice is never editable; shareGroup receives an empty
			// appropriation list.
			cbAllowAppropriation.setEnabled(false); // permanently false
			panel3.add(cbAllowAppropriation, "cell 0 0");

			// **********************
			// ACTIONS
			// **********************  
			JPanel panelFolderchooserButtons = new JPanel();
			getContentPane().add(panelFolderchooserButtons, "cell 0 6,grow");
			panelFolderchooserButtons.setLayout(new MigLayout("ins 0", "[129.00][123.00][grow]", "[grow]"));


			// Validation mode gets a different label and icon for the same action.
			if (!m_bHasItAlreadyBeenSubmittedToValidation) {
				btnValidate = new JButton(Translation.getString("Dialog_NewShare.ttc.btnValidate"));
				btnValidate.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_ok_small.png", 16));
			} else {
				btnValidate = new JButton(Translation.getString("Dialog_NewShare.ttc.btnValidate2"));
				btnValidate.setIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconGreenSmall.png", 16));
			}

			btnValidate.setActionCommand("OK");
			btnValidate.setFont(new Font("Tahoma", Font.BOLD, 11));
			btnValidate.setEnabled(true);
			// Only an empty name is rejected; any other text, including spaces, goes on to
			// validation.
			btnValidate.addActionListener(arg0 -> {
				if (!tfShareName.getText().isEmpty()) {
					validateShareAndCloseDialog();
				} else {
					String dialogmsg = "Le nom de la publication ne peut pas être vide.";
					String dialogtitle = "Erreur";
					JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
				}
			});
			panelFolderchooserButtons.add(btnValidate, "cell 2 0,grow");



			JButton btnCancel = new JButton(Translation.getString("Dialog_NewShare.ttc.btnCancel"));
			btnCancel.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "check_cancel_small.png", 16));
			btnCancel.setActionCommand("Cancel");
			// Cancel shares the discard path with Escape and the close box.
			btnCancel.addActionListener(e -> {
					discardAndCloseDialog();
			});

			panelFolderchooserButtons.add(btnCancel, "cell 0 0,grow");

			// Normal mode offers delete in the middle slot; validation mode puts refuse there
			// instead.
			if (!m_bHasItAlreadyBeenSubmittedToValidation) {
				// BUTTON DELETE 
				m_btnDelete = new JButton(Translation.getString("Dialog_NewShare.ttc.btnRemove"));
				m_btnDelete.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "pouby_24.png", 24));
				m_btnDelete.setRolloverIcon(RvIconHelper.setImageIcon("icons/dialogues/", "pouby_bleu_24.png", 24));
				m_btnDelete.setActionCommand("Delete");
				
				m_btnDelete.addActionListener(e -> removePublicationAction());
				
				panelFolderchooserButtons.add(m_btnDelete, "cell 1 0,grow");

			} else {

				// BUTTON REFUSE
				btnRefuse = new JButton(Translation.getString("Dialog_NewShare.ttc.btnRefuse"));
				// Starts disabled because comments are empty here; a refusal needs a comment, so
				// the change listener enables it once text is typed.
				btnRefuse.setEnabled(!"".equals(textAreaComments.getText()));

				btnRefuse.setIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconRedSmall.png", 24));
				btnRefuse.setRolloverIcon(RvIconHelper.setImageIcon("icons/sharing/", "iconRedSmall.png", 24));
				btnRefuse.setActionCommand("Refuse");
				// Stores the comment, refuses through the workflow, clears notifications and hides
				// the dialog; m_sReturn is not changed.
				btnRefuse.addActionListener(e -> {
					if(m_subObj != null) {
						m_subObj.setComment(textAreaComments.getText());
						m_manValidationWorkflow.refuseShare(m_subObj);
						SubscriptionsManager.getCurrent().removeAllRelatedNotifications(m_subObj);
						setVisible(false);
					} else {
						if(Rvlog.logger != null)
							Rvlog.logger.error("On ne devrait pas arriver dans ce cas-là");
					}
				});
				panelFolderchooserButtons.add(btnRefuse, "cell 1 0,grow");
			}


			// A share that must go through validation cannot be deleted from here.
			if(m_btnDelete != null) {
				if(mMustbeSubmittedToValidated == true) {
					m_btnDelete.setEnabled(false);
				}
			}

			// Must come after setBounds so the final size is used for centring.
			setLocationRelativeTo(parentFrame);
			
			// Runs last because it writes into every field created above.
			updateFields();

		} catch (Exception e) {
			// Any failure while building is only logged, so the dialog can still open partly
			// built.
			Rvlog.logger.error("AnnotationManager_Dialog error : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}
	}
	
	/**
	 * Keeps refuse enabled only while the comment text is non-empty.
	 */
	private void updateRefuseButton() {
		if(btnRefuse != null) { //CAN BE NULL WHEN CALLED FROM REGISTER EVENT
			btnRefuse.setEnabled(!"".equals(textAreaComments.getText()));
		}
	}

	/**
	 * Fills the fields either from the loaded subscription or from the group and configuration,
	 * and switches texts to update mode for a group shared before.
	 */
	private void updateFields() {

		try { 
			
			// Resets the change flag that decides whether cancelling asks for confirmation.
			someOptionshaveChanged  = false;
			
			String sShareasUser = "", sShareFileName = "", sName = "";

			setTitle(Translation.getString("Dialog_NewShare.ttc.title"));
			
			// Hidden by default; each branch below shows it only for an existing share.
			if(m_btnDelete != null) {
				m_btnDelete.setVisible(false);
			}
			Path pathShareFolder = m_MySurvey_Config.get_SHAREFOLDER_PATH();
		
			// An existing subscription takes priority over values built from configuration.
			if (m_subObj != null) {

				sShareasUser = m_subObj.getSharedAsUser();
				// Strips the folder and the extension: a file "/s/Survey par Bob.msz" gives
				// "Survey par Bob".
				sShareFileName = new File(m_subObj.getFileName()).getName().replace(".msz", "");
				sName = m_subObj.getGroupname();
				
				if(m_btnDelete != null) {
					// Delete is offered only if the group still reports itself as shared.
					if(m_groupToShare.isShared()) {
						m_btnDelete.setVisible(true);
					}
				}
				

			} else {

				// ***************************
				// USER      
				// ***************************
				sName = m_groupToShare.name();
				// The share-as name may differ from the login name.
				sShareasUser = m_MySurvey_Config.get_SHAREASUSER();
				String sCurrentUserName = m_MySurvey_Config.get_USER_NAME();
				// Example: share-as "Team" with login "bob" gives " par Team (bob)"; when both are
				// "bob", just " par bob".
				String str = " par " + sShareasUser;
				if(! sShareasUser.equals(sCurrentUserName)) {
					str = new StringBuilder(str).append(" (").append(sCurrentUserName).append(")").toString();
				}

				// ****************************
				// SHARE FILE NAME
				// ****************************
				sShareFileName = m_groupToShare.name() + str;

				// A non-empty value means the group was published before and this run updates it.
				String existingShareFileString = m_groupToShare.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDFILE);

				if(!RvUtil.isNullOrEmpty(existingShareFileString)) {

					// getBaseName drops the folder and extension, so "C:/s/Survey par Bob.msz"
					// becomes "Survey par Bob" and the same file is overwritten.
					m_fileNameExistingShare = FilenameUtils.getBaseName(existingShareFileString);
					sShareFileName = m_fileNameExistingShare;

					// Outside validation, the publisher shown is the one recorded when the group
					// was shared.
					if(m_bHasItAlreadyBeenSubmittedToValidation == false) {
						sShareasUser = m_groupToShare.getStringMetadata(RvMetadataDefinitions.group_Metadata_SHAREDBY);
					}

					// BUTTON DELETE 
					if(m_btnDelete != null) {
						m_btnDelete.setVisible(true);
					}
					
					// SETTING TEXTS
					setTitle(Translation.getString("Dialog_NewShare.ttc.titleUpdate"));

					// btnValidate already exists because initLayout creates it before calling
					// updateFields.
					btnValidate.setText(Translation.getString("Dialog_NewShare.ttc.btnValidateUpdate"));
				}
			}

			// ****************************
			// FIELD
			// ****************************
			tfGroupName.setText(sName);
			tfPublisherName.setText(sShareasUser);
			tfShareName.setText(sShareFileName);
			// Cleared so the refuse button starts disabled.
			textAreaComments.setText("");

			// Shown read-only; publishing always uses the configured folder.
			textFieldShareFolder.setText(pathShareFolder.toString());
			textFieldShareFolder.setToolTipText(pathShareFolder.toString());

		} catch (Exception e) {
			Rvlog.logger.error("Publishing share error : " + Rvlog.toString(e));
		}


	}

	// **********************************************************************
	// SHARE 
	// **********************************************************************
	
	public void validateShareAndCloseDialog() {

		// The share file is always written to the configured folder, not to a folder picked in the
		// dialog.
		Path folderShare = m_MySurvey_Config.get_SHAREFOLDER_PATH();
				
		String filenameShare = tfShareName.getText();
		// One timestamp serves as creation, publication and last-modified date so they match for a
		// new share.
		Date dateModifiedSync = new Date();

		// **** GETTING SHARE / CREATION 
		m_subObj = SubscriptionsManager.getCurrent().getRecordFromAbsolutePath(folderShare.resolve(RvUtilFormat.EXT_MSZ.ensureAppend(filenameShare, true)));
		
		// A missing record means a first publication under this name.
		if(m_subObj == null) {
			createShare(folderShare, filenameShare, dateModifiedSync);
		}
		
		// Runs for new and existing records alike, before checkValid, so the record is updated
		// even if the check then fails.
		updateShare(dateModifiedSync);
						
		// A failed check returns early and leaves the dialog open.
		if(!checkValid()) {
			return;
		}
		String additionalZipMetaDatas = appendToZIP();
		
		
		// ****************************
		// USER 
		// ****************************
		String sUserName = tfPublisherName.getText();									

		// Always empty because appropriation cannot be enabled.
		String appropriationList = "";

		// A share under control is published as a validation share even though its flag comes from
		// the hidden radio button.
		boolean isValidation = (mMustbeSubmittedToValidated ||  m_bHasItAlreadyBeenSubmittedToValidation);
		
		String shareSuccess = ShareUtil.shareGroup(this, m_groupToShare, m_MySurvey_Config, m_appState, filenameShare,  folderShare, sUserName,
				appropriationList, textAreaComments.getText(), m_subObj, isValidation, additionalZipMetaDatas);

		// Shows an error on failure; the dialog is hidden below in both cases.
		handleResult(shareSuccess);

		this.setVisible(false);
		
	}
	
	/**
	 * Builds a new record for the share file in the given folder, named after the share and
	 * stamped with the origin group, user, licence and file version.
	 */
	public void createShare(Path folderShare, String filenameShare, Date dateModifiedSync) {

		m_subObj = new SubscriptionObject(folderShare.resolve(filenameShare + ".msz"));
					
		// A share created while being controlled starts in the pending state.
		if (m_bHasItAlreadyBeenSubmittedToValidation) {
			m_subObj.setValidationState(ShareValidationState.PENDING);
		}

		m_subObj.setGroupName(filenameShare);
		m_subObj.setOriginCreationDate(dateModifiedSync);
		m_subObj.setOriginGroupId(m_groupToShare.id());
		m_subObj.setDatePublished(dateModifiedSync);

		// Origin and shared-as user are both set to the login name; the publisher field's value
		// goes to shareGroup separately.
		String USER = RvConfiguration.getcurrent().get_USER_NAME();

		m_subObj.setOriginUser(USER);
		m_subObj.setSharedAsUser(USER);
		m_subObj.setOriginMSLic(m_appState.getCore().get_MySurvey_Configuration().getLicenseManager().getLicenseVersionName());
		m_subObj.setOriginMSVersionString(RvSystemDef.get_Version_File_MSZ());
		
	}

	/**
	 * Links the record to the group being published, copies the comments and marks it up to date.
	 */
	private void updateShare(Date dateModifiedSync) {

		m_subObj.setImportedGroupID(m_groupToShare.id());
		m_subObj.setComment(textAreaComments.getText());
		m_subObj.setDateLastModifiedInsidePublishedShare(dateModifiedSync);
		
		m_subObj.setState(ShareState.UP_TO_DATE);
	}

	/**
	 * Returns true for a first publication; for an existing share it unshares when no workflow
	 * exists, and refuses a change once the group sits under the validation process system group.
	 */
	private boolean checkValid() {

		if(m_fileNameExistingShare.isEmpty()) { 
			return true; 
		}
		
		if(m_manValidationWorkflow == null) {
			m_groupToShare.unshare();
		
		} else if (mMustbeSubmittedToValidated) {
			
			// Compares the parent's system group id with the validation process group to detect a
			// share already in the workflow.
			if (m_groupToShare.getParent().getSystemGroupId() == RvSystemDef.SystemGroup.ValidationProcess.id()) {

				// Disabled so the same refusal is not triggered again.
				btnValidate.setEnabled(false);
				
				String dialogmsg = "La publication a été soumise à validation. Elle ne peut plus être modifiée.";
				String dialogtitle = "Erreur !";
				
				JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
		
		return true;
		
	}

	/**
	 * Builds the extra metadata lines written into the share zip; the second assignment overwrites
	 * the first when both flags are true.
	 */
	private String appendToZIP() {

		String additionalZipMetaDatas = "";
		
		if(mMustbeSubmittedToValidated) {
			additionalZipMetaDatas = "VALIDATIONSTATUS::" + ValidationWorkflowManager.ValidationStatus.Pending;
		}
				
		if(m_bHasItAlreadyBeenSubmittedToValidation) {

			// Marks the share as validated and adds its origin group id, one entry per line
			// separated by CRLF.
			additionalZipMetaDatas = "VALIDATIONSTATUS::" + ValidationWorkflowManager.ValidationStatus.Validated + "\r\n" + "GROUPID:: " + m_subObj.getOriginGroupId();

			// Notifications are cleared here, before shareGroup runs, whatever its result.
			SubscriptionsManager.getCurrent().removeAllRelatedNotifications(m_subObj);
		}				
		
		return additionalZipMetaDatas;
		
	}
	
	/**
	 * A result starting with "FILEOK:" counts as success; any other string shows an error and
	 * leaves m_sReturn unchanged.
	 */
	private void handleResult(String shareSuccess) {
		if (shareSuccess.startsWith("FILEOK:")) {
			m_sReturn = shareSuccess;									

			// Registers the record with the subscriptions manager, then validates it through the
			// workflow when controlling a submitted share.
			SubscriptionsManager.getCurrent().addObject(m_subObj);

			if(m_bHasItAlreadyBeenSubmittedToValidation)
				m_manValidationWorkflow.validateShare(m_subObj);
			
		} else {

			String dialogmsg = Translation.getString("Erreur");
			String dialogtitle = Translation.getString("Erreur lors du partage du groupe.");
			
			JOptionPane.showMessageDialog(this, dialogmsg, dialogtitle, JOptionPane.ERROR_MESSAGE);
		}
	}

	private void discardAndCloseDialog() {
		
		// Starts as YES so that, without changes, the dialog closes without asking.
		int result = JOptionPane.YES_OPTION;
		
		if(someOptionshaveChanged) {

			String confirmDialog = Translation.getString("Dialog_NewShare.ttc.CancelPublication");
			
			// OK_OPTION and YES_OPTION are both 0 in JOptionPane, so pressing OK passes the check
			// below.
			result = JOptionPane.showConfirmDialog(this, confirmDialog, Translation.getString(""), JOptionPane.OK_CANCEL_OPTION);
			
		}
		
		if(result == JOptionPane.YES_OPTION) {
			
			// showDialog returns this value once setVisible(false) ends the modal wait.
			m_sReturn = "CANCELED";
			setVisible(false);
		
		}
		
	}

	// **********************************************************************
	// UNSHARE
	// **********************************************************************

	private void removePublicationAction() {

		// Asks for confirmation before unsharing the group.
		String sMain = Translation.getString("Dialog_NewShare.ttc.RemovePublication");
		String sTitle = Translation.getString("Dialog_NewShare.ttc.RemovePublicationTitle");

		int result = JOptionPane.showConfirmDialog(this, sMain, sTitle,
				JOptionPane.OK_CANCEL_OPTION);

		// Cancel or closing the box returns without change.
		if (result != JOptionPane.YES_OPTION) {
			return;
		}

		// The dialog stays open unless unshare reports TRUE.
		Boolean success = m_groupToShare.unshare();
		if (success == Boolean.TRUE) {
			m_sReturn = "REMOVED";
			this.setVisible(false);
		}
	}

	/**
	 * Case-insensitive substring test on the group's shared status; for example "outPending"
	 * upper-cases to "OUTPENDING" and matches, while a null status gives false.
	 */
	private static boolean isAValidationStatus(RvDEItemGroup grp) {
		if (grp.getSharedStatus() == null)
			return false;
		boolean yes = false;

		if (grp.getSharedStatus().toUpperCase().contains("INPENDING")
				|| grp.getSharedStatus().toUpperCase().contains("INREFUSED")
				|| grp.getSharedStatus().toUpperCase().contains("INVALIDATED")
				|| grp.getSharedStatus().toUpperCase().contains("OUTPENDING")
				|| grp.getSharedStatus().toUpperCase().contains("OUTREFUSED")
				|| grp.getSharedStatus().toUpperCase().contains("OUTVALIDATED")) {
			yes = true;

		}
		return yes;
	}

	// **********************************************************************
	// GET RESULT
	// **********************************************************************
	public String showDialog() {

		// The dialog is modal, so this call blocks until an action hides it, and only then is the
		// stored result returned.
		this.setVisible(true);
		return m_sReturn;
	}

	/**
	 * Registers the dialog as key consumer while shown and removes it when hidden; every close
	 * path ends up here.
	 */
	@Override
	public void setVisible(boolean visible) {	  
		if(visible) {
			RvAppState.getCurrent().pushConsumer(Dialog_NewShare.this);
		}
		else
		{
			RvAppState.getCurrent().removeConsumer(Dialog_NewShare.this);
		}

		super.setVisible(visible);
	}

	/**
	 * Reports every key event as consumed while this dialog is the pushed consumer.
	 */
	@Override
	public boolean consumeKeyEvent(KeyEvent e) { return true; } //Here, absorb every key

}
