/*
 * Builds a document-modal Swing dialog for choosing which shared data files to subscribe to,
 * embedding the subscriptions table owned by the SubscriptionsManager singleton and driving it
 * through filters and loads. Every filter control (exclude my shares, exclude by name with
 * contains or not-contains, auto-select new shares) funnels into check_SharedFolderLoadoptions,
 * which pushes the filter to the manager, recomputes filtered and selected rows, and rewrites the
 * status label with counts of new, modified and deleted shares. Showing the dialog rereads the
 * subscription folder path from configuration and refreshes record states. The apply button runs
 * the asynchronous load and unload pass, then saves preferences and refreshes again. Two flags
 * shared by these methods, FrameisInitialized and selfmodified, keep the filter logic from running
 * before the widgets exist or while the dialog is updating itself, and visibility and focus
 * changes switch application-wide key handling off and on.
 */
package subscriptions;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.components.RvIconHelper;
import util.logging.Rvlog;

public class Dialog_SubscriptionsManager extends JDialog implements FolderPanelListener
{
	private static final long serialVersionUID = 2627537664082565699L;

	/**
	 * Refresh interval choices for the combo box; each pairs a translated label with a minute
	 * count, with never mapped to 0. The labels are fetched from Translation once, when the enum
	 * class is initialized, so they keep the language active at that moment.
	 */
	public enum TimeUpdateIntervals
	{	never(Translation.getString("Dialog_SubscriptionsManager.ttc.never"),0),
		min1(Translation.getString("Dialog_SubscriptionsManager.ttc.1minutes"),1),
		min5(Translation.getString("Dialog_SubscriptionsManager.ttc.5minutes"),5),
		min10(Translation.getString("Dialog_SubscriptionsManager.ttc.10minutes"),10),
		min30(Translation.getString("Dialog_SubscriptionsManager.ttc.30minutes"),30),
		min60(Translation.getString("Dialog_SubscriptionsManager.ttc.1hour"),60);

		private String description="";
		private int interval = 0;
		private TimeUpdateIntervals(String pdesc,int pInterval)
		{description = pdesc;
		interval = pInterval;
		}
		public String getDescription(){return description;}
		/**
		 * Returns the stored whole minute count widened to float, e.g. min30 gives 30.0.
		 */
		public float getInterval(){return interval;}
		/**
		 * The combo box renders items through toString, so it shows the translated description
		 * rather than the constant name.
		 */
		public String toString(){return description;}
	}
	
	public MySurveyAppState m_appState=null;
	/**
	 * Re-entrancy guard: while true, check_SharedFolderLoadoptions skips pushing filters to the
	 * manager, so updates the dialog makes to itself do not start a filter pass.
	 */
	private boolean selfmodified=false;
	/**
	 * Singleton obtained in the constructor; its subscriptions_Table object is placed directly in
	 * this dialog, so the column and sorting setup done here changes that same table.
	 */
	public SubscriptionsManager m_subscriptionsManager;
	private MySurveyConfiguration m_MySurvey_Config;

	/**
	 * Set only when the configured load path exists on disk; otherwise it keeps its previous
	 * value, null at first.
	 */
	private Path m_SubscriptionFolderPath=null;
	
	/**
	 * Becomes true only near the end of the constructor; until then check_SharedFolderLoadoptions
	 * does nothing, so a listener firing mid-construction cannot reach controls such as
	 * btn_LoadSharedDataNow that are assigned later.
	 */
	private boolean FrameisInitialized=false;
	/**
	 * The three panels the size toggle hides and shows; their heights are what
	 * ChangeDialogSizeMode subtracts from or adds to the dialog height.
	 */
	private JPanel 	panel_SharedFolder,
					panel_ShareSelection,
					panel_ShareLoadingOptions;

	private JTextField 		textField_SubscriptionFolder;
	private JLabel label_icon_SubscriptionFolder;

	private JCheckBox cb_SelectAllNewShares;
	private JCheckBox cb_ExcludeMyShares;
	private JCheckBox cb_ExcludeSharesNames;
	private JLabel lbl_Status;
	private JTextField tb_ShareNameExclusion;


	private JRadioButton rb_filterContains;
	private JRadioButton rb_filterNotContains;
	private JButton btn_LoadSharedDataNow;
	

	/**
	 * Selected means compact mode, where only the table, the status line with its refresh button
	 * and the two action buttons stay visible.
	 */
	private JToggleButton btn_DialogSizeModeToggle;
	
	
	/**
	 * Switches between full and compact layouts from the toggle state and resizes the window by
	 * the summed heights of the three option panels, keeping the width. For example, a 486-pixel
	 * dialog with panels of 40, 60 and 80 pixels shrinks to 306 and grows back to 486.
	 */
	private void ChangeDialogSizeMode()
	{	boolean MinimizeModeDialog = btn_DialogSizeModeToggle.isSelected();
		
		if (MinimizeModeDialog)
		{	panel_SharedFolder.setVisible(false);
			panel_ShareSelection.setVisible(false);
			panel_ShareLoadingOptions.setVisible(false);
			
			int w=this.getWidth(),h=this.getHeight(),
				h1=panel_SharedFolder.getHeight(),
				h2=panel_ShareSelection.getHeight(),
				h3=panel_ShareLoadingOptions.getHeight();
			
			int newheight = h-(h1+h2+h3);
			this.setSize(w, newheight);
		}
		else
		{	panel_SharedFolder.setVisible(true);
			panel_ShareSelection.setVisible(true);
			panel_ShareLoadingOptions.setVisible(true);
			
			int w=this.getWidth(),h=this.getHeight(),
				h1=panel_SharedFolder.getHeight(),
				h2=panel_ShareSelection.getHeight(),
				h3=panel_ShareLoadingOptions.getHeight();
			
			int newheight = h+(h1+h2+h3);
			this.setSize(w, newheight);
		}

	}
	/** Constructor*/
	public Dialog_SubscriptionsManager(MySurveyAppState mySurveyappState, MySurveyConfiguration mySurveyConfigParam)
	{	super(mySurveyappState.getApplicationFrame(), Dialog.ModalityType.DOCUMENT_MODAL);
		this.setTitle(Translation.getString("Dialog_SubscriptionsManager.ttc.subscriptionToShareDatas"));

		m_appState=mySurveyappState;
		m_subscriptionsManager = SubscriptionsManager.getCurrent();
		
		 this.addWindowListener(new WindowAdapter() 
		 {	@Override
			public void windowClosing(WindowEvent event) 
			{ 
			}
		});

		// Each time the dialog is shown it rereads the configured folder and refreshes record
		// states without forcing a full load; selfmodified is raised around this work to hold off
		// filter passes.
		this.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentShown(ComponentEvent e)
			{
				selfmodified=true;
				getSubscriptionFolder();
				refreshSubscriptions(false);
				selfmodified=false;
			}

			@Override
			public void componentHidden(ComponentEvent e)
			{	m_appState.manageApplicationKeyEvents();
			}
		});

		try
		{	this.addWindowFocusListener(new WindowFocusListener()
			{			
				// While the dialog holds focus, application key events are ignored; losing focus
				// hands them back, so switching to another window restores normal key handling
				// even with the dialog still open.
				@Override
				public void windowGainedFocus(WindowEvent event)
				{	m_appState.ignoreApplicationKeyEvents();
				}
				
				@Override
				public void windowLostFocus(WindowEvent event)
				{	m_appState.manageApplicationKeyEvents();
					
				}
			});				
		
			// Closing from the window frame saves the manager's preferences before hiding, unlike
			// Escape, which discards.
			this.addWindowListener(new WindowAdapter() 
			{	@Override
				public void windowClosing(WindowEvent we) 
				{	 			
					SaveAndCloseDialog();
				}
			});
	        
			
			m_MySurvey_Config=mySurveyConfigParam;
			
			// Escape is bound on the root pane for the whole focused window, so it closes the
			// dialog without saving whichever control has focus.
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			rootPane.registerKeyboardAction((ActionListener) event -> DiscardAndCloseDialog(),
				  stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
	    	// Initial size only; setLocationRelativeTo at the end of construction then centers the
	    	// dialog over the application frame.
	    	setSize(883, 486);
	    	
			JPanel contentPanel = new JPanel();
			ButtonGroup buttonGroup = new ButtonGroup();
			// The content panel fills the single growing cell; its rows are an empty first row,
			// the folder row capped at 40 px, the filter row capped at 60 px and a growing row
			// holding the table and load controls.
			getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, "cell 0 0,grow, hidemode 3");
			contentPanel.setLayout(new MigLayout("ins 0", "[grow]", "[][::40px][::60px][grow]"));
			


			//==================================================
			panel_SharedFolder = new JPanel();
			// hidemode 3 makes a hidden panel give up its space entirely, which the compact size
			// mode relies on.
			contentPanel.add(panel_SharedFolder, "hidemode 3,cell 0 1,grow");
			panel_SharedFolder.setLayout(new MigLayout("", "[grow][]", "[][]"));
			
			label_icon_SubscriptionFolder = new JLabel("");
			
			label_icon_SubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","check_ok.png",12));
			
			panel_SharedFolder.add(label_icon_SubscriptionFolder, "flowx,cell 0 0");
			
			textField_SubscriptionFolder = new JTextField();
			// The folder path is display-only; it is written only by getSubscriptionFolder, and
			// the button beside it is the way to change the setting.
			textField_SubscriptionFolder.setEnabled(false);
			textField_SubscriptionFolder.setEditable(false);

			panel_SharedFolder.add(textField_SubscriptionFolder, "cell 0 0,grow");


			
			JButton btn_config_SubscriptionFolder = new JButton("");
			// Opens the configuration dialog at tab index 1; this dialog's path field is refreshed
			// only when it is next shown or getSubscriptionFolder runs again.
			btn_config_SubscriptionFolder.addActionListener(event -> {
				m_appState.getCore().createMySurveyConfigDialog().selectTab(1).showNow();
			});
			btn_config_SubscriptionFolder.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","config.png",12) );
			panel_SharedFolder.add(btn_config_SubscriptionFolder, "cell 1 0");
			
			
				//==================================================
				panel_ShareSelection = new JPanel();
				contentPanel.add(panel_ShareSelection, "flowx,hidemode 3,cell 0 2,grow");
				panel_ShareSelection.setLayout(new MigLayout("ins 0", "[][][][142.00,grow][][right]", "[][][]"));
				
					cb_ExcludeSharesNames = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.ExcludeSharing"));
					panel_ShareSelection.add(cb_ExcludeSharesNames, "cell 0 0,alignx left");
					// The name filter controls are enabled only while this box is ticked; toggling
					// it reruns the filter so the table follows at once.
					cb_ExcludeSharesNames.addActionListener((ActionListener) event -> {
						tb_ShareNameExclusion.setEnabled(cb_ExcludeSharesNames.isSelected());
						rb_filterContains.setEnabled(cb_ExcludeSharesNames.isSelected());
						rb_filterNotContains.setEnabled(cb_ExcludeSharesNames.isSelected());
						check_SharedFolderLoadoptions();
					});
					
					tb_ShareNameExclusion = new JTextField();
					tb_ShareNameExclusion.setHorizontalAlignment(SwingConstants.LEFT);
					tb_ShareNameExclusion.setEnabled(false);
					// Every insert, removal or attribute change in the exclusion text reruns the
					// filter, so the table narrows as the user types.
					tb_ShareNameExclusion.getDocument().addDocumentListener(new DocumentListener()
					{
			            public void changedUpdate(DocumentEvent e) { check_SharedFolderLoadoptions();}
			            public void insertUpdate(DocumentEvent e) {check_SharedFolderLoadoptions();}
			            public void removeUpdate(DocumentEvent e) { check_SharedFolderLoadoptions();}
			        });
				
					rb_filterContains = new JRadioButton(Translation.getString("Dialog_SubscriptionsManager.ttc.containing"));
					// Contains is the default match mode; both radio buttons share buttonGroup, so
					// exactly one stays selected.
					rb_filterContains.setSelected(true);
					rb_filterContains.addActionListener((ActionListener) event -> check_SharedFolderLoadoptions());
					

					buttonGroup.add(rb_filterContains);
					panel_ShareSelection.add(rb_filterContains, "cell 1 0,alignx left");
					
					rb_filterNotContains = new JRadioButton(Translation.getString("Dialog_SubscriptionsManager.ttc.notContaining"));
					rb_filterNotContains.addActionListener((ActionListener) event -> check_SharedFolderLoadoptions());
					
					
					buttonGroup.add(rb_filterNotContains);
					panel_ShareSelection.add(rb_filterNotContains, "cell 2 0,alignx left");
					
					panel_ShareSelection.add(tb_ShareNameExclusion, "cell 3 0 3 1,growx");
					tb_ShareNameExclusion.setColumns(10);
					
					cb_ExcludeMyShares = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.excludeMySharing"));
					panel_ShareSelection.add(cb_ExcludeMyShares, "flowy,cell 0 1,alignx left,growy");
					
					cb_ExcludeMyShares.addActionListener((ActionListener) event -> {
						check_SharedFolderLoadoptions();
					});
					
					// Own shares are excluded by default, which makes
					// check_SharedFolderLoadoptions pass the configured user name as the user
					// filter.
					cb_ExcludeMyShares.setSelected(true);
					cb_ExcludeMyShares.setVisible(true);
					cb_ExcludeMyShares.setHorizontalAlignment(SwingConstants.RIGHT);
					cb_ExcludeMyShares.setFont(new Font("Tahoma", Font.PLAIN, 11));
					
					cb_SelectAllNewShares = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.AutoselectNewSharing"));
					panel_ShareSelection.add(cb_SelectAllNewShares, "cell 2 1 4 1,alignx right");
					cb_SelectAllNewShares.addActionListener((ActionListener) event -> {
						check_SharedFolderLoadoptions();
					});
					// Auto-select is on by default; its state is passed to
					// updateListSelectedRecords on every filter pass.
					cb_SelectAllNewShares.setSelected(true);
				//==================================================
			
				JPanel panel_SelectShareFolderLoading = new JPanel();
				panel_SelectShareFolderLoading.setBounds(0, 115, 584, 326);
				contentPanel.add(panel_SelectShareFolderLoading, "hidemode 3,cell 0 3,grow");
				// Rows hold the table (growing), the status and load bar capped at 40 px, and the
				// loading options capped at 60 px.
				panel_SelectShareFolderLoading.setLayout(new MigLayout("ins 0", "[grow]", "[grow][::40px,grow][::60px]"));
				
					JPanel panel_ShareLoading = new JPanel();
					panel_ShareLoading.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
					panel_SelectShareFolderLoading.add(panel_ShareLoading, "flowx,hidemode 3,cell 0 1,grow");
					panel_ShareLoading.setLayout(new MigLayout("ins 0", "[][168px,grow]", "[grow]"));
					
					JButton btn_refresh = new JButton("");
					btn_refresh.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","refresh_blue.png",16) );
					// Refresh rechecks record states without forcing a full load; it does not
					// rerun the filter or the status counts.
					btn_refresh.addActionListener(event -> refreshSubscriptions(false));
					
					panel_ShareLoading.add(btn_refresh, "cell 0 0,grow");
					
					// Shows the initial flag text until the first filter pass replaces it with the
					// change counts.
					lbl_Status = new JLabel(Translation.getString("Dialog_SubscriptionsManager.ttc.newSharingFlag"));
					panel_ShareLoading.add(lbl_Status, "cell 1 0,grow");
					
				
					//==================================================
					panel_ShareLoadingOptions = new JPanel();
					panel_ShareLoadingOptions.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
					panel_SelectShareFolderLoading.add(panel_ShareLoadingOptions, "hidemode 3,cell 0 2,growx,aligny top");
					panel_ShareLoadingOptions.setLayout(new MigLayout("ins 0", "[201px,grow][183px,grow]", "[grow][grow]"));
					
						//==================================================
						JPanel panel_LoadOnStartup = new JPanel();
						panel_ShareLoadingOptions.add(panel_LoadOnStartup, "cell 0 0,grow, hidemode 3");
						panel_LoadOnStartup.setLayout(new MigLayout("ins 0", "[135px]", "[23px]"));
						
							JCheckBox cb_LoadSharesOnStartup = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.loadAtMySurveyLaunch"));
							cb_LoadSharesOnStartup.setEnabled(false);
							panel_LoadOnStartup.add(cb_LoadSharesOnStartup, "cell 0 0,alignx left,aligny top");
						//==================================================
						
						//==================================================
						JPanel panel_RefreshInterval = new JPanel();
						panel_ShareLoadingOptions.add(panel_RefreshInterval, "cell 1 0,grow, hidemode 3");
						panel_RefreshInterval.setLayout(new MigLayout("ins 1", "[][grow]", "[]"));
						
							JLabel lb_RefreshTimer = new JLabel(Translation.getString("Dialog_SubscriptionsManager.ttc.UpdateInterval"));
							lb_RefreshTimer.setEnabled(false);
							panel_RefreshInterval.add(lb_RefreshTimer, "cell 0 0,alignx trailing");
							
							JComboBox<TimeUpdateIntervals> cb_RefreshInterval = new JComboBox<>();
							cb_RefreshInterval.setEnabled(false);
							// The model holds every TimeUpdateIntervals constant in declaration
							// order, starting with never.
							cb_RefreshInterval.setModel(new DefaultComboBoxModel<>(TimeUpdateIntervals.values()));
							panel_RefreshInterval.add(cb_RefreshInterval, "cell 1 0,growx");
						//==================================================
						
							
						JCheckBox cb_ConfirmShareLoading = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.confirmBeforeLoading"));
						cb_ConfirmShareLoading.setEnabled(false);
						panel_ShareLoadingOptions.add(cb_ConfirmShareLoading, "cell 0 1");
						
						//==================================================
						JPanel panel_DisplayOnRefresh = new JPanel();
						panel_ShareLoadingOptions.add(panel_DisplayOnRefresh, "cell 1 1,grow, hidemode 3");
						panel_DisplayOnRefresh.setLayout(new MigLayout("ins 0", "[217px]", "[23px]"));
						
							//==================================================
							JPanel panel_DisplayOnRefreshOption = new JPanel();
							panel_DisplayOnRefresh.add(panel_DisplayOnRefreshOption, "cell 0 0, hidemode 3");
							panel_DisplayOnRefreshOption.setLayout(new MigLayout("ins 0", "[]", "[]"));
							
								JCheckBox cb_DisplayShareDialogOnRefresh = new JCheckBox(Translation.getString("Dialog_SubscriptionsManager.ttc.displayDuringUpdates"));
								cb_DisplayShareDialogOnRefresh.setEnabled(false);
								panel_DisplayOnRefreshOption.add(cb_DisplayShareDialogOnRefresh, "cell 0 0");
							//==================================================
						//==================================================
					
					
					//==================================================
					JScrollPane scrollPane = new JScrollPane();
					panel_SelectShareFolderLoading.add(scrollPane, "cell 0 0,grow");
					
					// The manager's own table instance goes into this scroll pane; Swing removes a
					// component from any previous parent when it is added elsewhere.
					JTable table_SharedFolderContent = m_subscriptionsManager.subscriptions_Table;
					scrollPane.setViewportView(table_SharedFolderContent);
					
					
					// Hides eleven of the subscription columns through the manager, addressed by
					// their index from SubscriptionColumn.
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.idColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.chargeColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.projectNameColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.projectIdColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.initialStateColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.originUserColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.originDateColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.importedIdColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.filteredColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.refreshColumn.getIndex());
					m_subscriptionsManager.setColumInvisible(SubscriptionModelData.SubscriptionColumn.ignoredColumn.getIndex());					

					// Caps the selection column at 25 px and the state column at 120 px; the next
					// four columns get preferred widths only, so they can still take extra space.
					table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.selectionColumn.getIndex()).setMaxWidth(25);
					table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.stateColumn.getIndex()).setMaxWidth(120);					

					table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.fileNameColumn.getIndex()).setPreferredWidth(130);					
					table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.nameColumn.getIndex()).setPreferredWidth(130);					
					table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.originColumn.getIndex()).setPreferredWidth(100);					
					table_SharedFolderContent.getColumnModel().getColumn(SubscriptionModelData.SubscriptionColumn.dateColumn.getIndex()).setPreferredWidth(120);					
					
					
					// Lets users sort rows by clicking a column header, through a row sorter the
					// table creates itself.
					table_SharedFolderContent.setAutoCreateRowSorter(true);
					//==================================================
					
					
					//==================================================
					//MIG layout
					JPanel panel_LoadButton = new JPanel();
					panel_SelectShareFolderLoading.add(panel_LoadButton, "cell 0 1,alignx right,growy");
					panel_LoadButton.setLayout(new MigLayout("ins 0", "[]", "[grow]"));
					
						
						//==================================================
						btn_LoadSharedDataNow = new JButton(Translation.getString("Dialog_SubscriptionsManager.ttc.applyNow"));
						// Applying runs the manager's load and unload pass asynchronously; only
						// after the returned future completes are preferences saved and records
						// refreshed with true. If the future completes exceptionally, thenAccept
						// skips the callback, so nothing is saved or refreshed.
						btn_LoadSharedDataNow.addActionListener(event -> ProcessShareLoading().thenAccept(result -> 
						{	m_subscriptionsManager.savePreferences();
							refreshSubscriptions(true);
						}));
						btn_LoadSharedDataNow.setFont(new Font("Tahoma", Font.BOLD, 11));
						btn_LoadSharedDataNow.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","import-file.png",16));
						btn_LoadSharedDataNow.setFocusPainted(false);
						panel_LoadButton.add(btn_LoadSharedDataNow, "flowx,cell 0 0,alignx left,growy");
						//==================================================

						//==================================================
						btn_DialogSizeModeToggle = new JToggleButton("");
						btn_DialogSizeModeToggle.setIcon(RvIconHelper.setImageIcon("icons/dialogues/","minimize.png",16));
						// In compact mode the toggle shows the configuration icon instead of the
						// minimize icon.
						btn_DialogSizeModeToggle.setSelectedIcon(RvIconHelper.setImageIcon("icons/dialogues/","config.png",16));
						btn_DialogSizeModeToggle.setFocusPainted(false);
						
						btn_DialogSizeModeToggle.addActionListener(event -> {
							ChangeDialogSizeMode();
						});
						panel_LoadButton.add(btn_DialogSizeModeToggle, "cell 0 0,grow");
						//==================================================
					
					//==================================================
					//Enablement Management for component
					tb_ShareNameExclusion.setEnabled(cb_ExcludeSharesNames.isSelected());
					// Syncs the name filter controls with the checkbox once, since its action
					// listener fires only on user clicks, not on programmatic state.
					rb_filterContains.setEnabled(cb_ExcludeSharesNames.isSelected());
					rb_filterNotContains.setEnabled(cb_ExcludeSharesNames.isSelected());
					//==================================================
					FrameisInitialized=true;
			//==================================================

				this.setLocationRelativeTo(mySurveyappState.getApplicationFrame());

				// Fills the folder field right away, so it is populated even before the first
				// show.
				getSubscriptionFolder();
				
		} catch (Exception e) {Rvlog.logger.error(Rvlog.toString(e));}

	}
	
	@Override
	public void doLayout()
	{
		// Marks the shared table for a fresh layout each time the dialog lays out its children.
		m_subscriptionsManager.subscriptions_Table.revalidate();
		super.doLayout();
	}
	
	
	/**
	 * Acts as a show/hide switch: a visible dialog is hidden, otherwise it is shown through
	 * display(parent).
	 */
	public void display(JFrame parent ,boolean toggle)
	{
		if (this.isVisible()) this.setVisible(false);
		else 
			display(parent);
	}

	public void display(JFrame parent)
	{	
		// Reruns the filter before showing so the table, status label and load button reflect the
		// current options, then centers on the given frame and raises the dialog.
		check_SharedFolderLoadoptions();
		this.setLocationRelativeTo(parent);

		this.setVisible(true);
		this.toFront();
	}

	
	String getLoadPath()
	{
		// Package-private read of the folder field: whatever getSubscriptionFolder last wrote, or
		// empty if the configured folder has never existed.
		return textField_SubscriptionFolder.getText();
		
	}

	boolean isSelectAllSelected()
	{
		return cb_SelectAllNewShares.isSelected();
	}
	
	boolean isExcludeMineSelected()
	{
		return cb_ExcludeMyShares.isSelected();
	}

	/**
	 * Central filter pass. It does nothing until construction finishes, and while selfmodified is
	 * set it only clears the flag and enables the load button. Otherwise it builds a user filter
	 * (the configured user name when own shares are excluded, else empty) and a name filter, hands
	 * both to filterRowsResults, then updates the filtered state and the selection counts. The
	 * third argument is true for not-contains and false for contains.
	 */
	void check_SharedFolderLoadoptions()
	{	boolean allfieldsOK = true;
		
		if (FrameisInitialized)
		{	if (!selfmodified)
			{	selfmodified = true;
				
				String filterUser ="";
				String filterShareName ="";
				// filter user exclusion rule
				if (cb_ExcludeMyShares.isSelected())
				{	filterUser = m_MySurvey_Config.get_USER_NAME();
				}
				
				// Example: box ticked, text abc and not-containing selected gives
				// filterRowsResults(user, "abc", true); with the box unticked the same text is
				// ignored and the call is filterRowsResults(user, "", true).
				if (cb_ExcludeSharesNames.isSelected() && !tb_ShareNameExclusion.getText().equals(""))
				{	filterShareName = tb_ShareNameExclusion.getText();
					if (!rb_filterContains.isSelected())
						m_subscriptionsManager.filterRowsResults(filterUser,filterShareName,true); // not contains
					else
						m_subscriptionsManager.filterRowsResults(filterUser,filterShareName,false); // contains
				}
				else
				{	m_subscriptionsManager.filterRowsResults(filterUser,filterShareName,true);
				}
				
				m_subscriptionsManager.updateFilteredState();
				updateListSelectedRecordsAndCount();
			}
			selfmodified=false;
		
			if (!allfieldsOK) 
				btn_LoadSharedDataNow.setEnabled(false);
			else 
				btn_LoadSharedDataNow.setEnabled(true);
		}
	}
	
	void updateListSelectedRecordsAndCount()
	{
		// Asks the manager to update the selected rows, auto-selecting new ones when the box is
		// ticked, and gets back counts indexed by ShareState index. A zero total shows the
		// no-update text; otherwise each nonzero count becomes the number followed by a singular
		// or plural translated suffix.
		int[] counting = m_subscriptionsManager.updateListSelectedRecords(cb_SelectAllNewShares.isSelected());
		
		int nbShares_New = counting[ShareState.NEW.getIndex()];
		int nbShares_Outdated = counting[ShareState.OUTDATED.getIndex()];
		int nbShares_Deleted = counting[ShareState.DELETED.getIndex()];
		if (nbShares_New+nbShares_Outdated+nbShares_Deleted ==0)
			lbl_Status.setText(Translation.getString("Dialog_SubscriptionsManager.ttc.noUpdate"));
		else
		{	String str1="",str2="",str3="";
			if (nbShares_New>0)
			{	if (nbShares_New>1)
					 str1 = nbShares_New+Translation.getString("Dialog_SubscriptionsManager.ttc.news");
				else str1 = nbShares_New+Translation.getString("Dialog_SubscriptionsManager.ttc.new");
			}
			if (nbShares_Outdated>0)
			{	if (nbShares_Outdated>1)
					 str2 = nbShares_Outdated+Translation.getString("Dialog_SubscriptionsManager.ttc.modifiedSeveral");
				else str2 = nbShares_Outdated+Translation.getString("Dialog_SubscriptionsManager.ttc.modified");
			}
			if (nbShares_Deleted>0)
			{	if (nbShares_Deleted>1)
					 str3 = nbShares_Deleted+Translation.getString("Dialog_SubscriptionsManager.ttc.deletedSeveral");
				else str3 = nbShares_Deleted+Translation.getString("Dialog_SubscriptionsManager.ttc.deleted");
			}
			String strFinal = str1+str2+str3;
			// Drops the last two characters of the joined text. For 2 new and 1 deleted, the text
			// is 2 plus the plural new suffix, then 1 plus the singular deleted suffix, and the
			// final two characters of that deleted suffix are cut.
			strFinal = strFinal.substring(0, strFinal.length()-2);
			lbl_Status.setText(strFinal);
		}

	}

	private void refreshSubscriptions(boolean loadAllSubscriptions)
	{
		// Passes the flag straight to the manager; the apply callback passes true, while the
		// refresh button and the show handler pass false.
		m_subscriptionsManager.updateRecordStates(loadAllSubscriptions);
	}
	
	
	/**
	 * Reads the configured load path and, only when it exists on disk, shows it in the field and
	 * tooltip and logs it at info level; a missing folder logs a warning and leaves the field and
	 * m_SubscriptionFolderPath unchanged. selfmodified is set to false on return, even if a caller
	 * had raised it.
	 */
	private void getSubscriptionFolder()
	{	selfmodified=true;
		File testFile=  m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH().toFile(); 
		if (testFile.exists())
		{	m_SubscriptionFolderPath=m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH();
			
			textField_SubscriptionFolder.setText(m_SubscriptionFolderPath.toString());
			textField_SubscriptionFolder.setToolTipText(m_SubscriptionFolderPath.toString());
			
			Rvlog.logger.info("Subscription folder (SHAREFOLDERLOAD_PATH) defined to : "+ m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH());
		}
		else
			Rvlog.logger.warn("Warning: Subscription folder (SHAREFOLDERLOAD_PATH) not found : "+ m_MySurvey_Config.get_SHAREFOLDERLOAD_PATH());
		selfmodified=false;
	}

	public void DiscardAndCloseDialog()
 	{
		// Escape path: hides the dialog without saving the manager's preferences.
		this.setVisible(false);
		m_appState.manageApplicationKeyEvents();

 	}
	
	public void SaveAndCloseDialog()
	{
		// Window close path: saves the manager's preferences first, then hides the dialog.
		m_subscriptionsManager.savePreferences();
		this.setVisible(false);
		m_appState.manageApplicationKeyEvents();

		
	}
	
	public CompletableFuture<Boolean> ProcessShareLoading()
	{	Rvlog.logger.error("STARTING : Dialog_SubscriptionsManager.ProcessShareLoading");
		// Delegates the asynchronous load and unload pass to the manager singleton and returns its
		// future; the start marker is logged at error level.
		return SubscriptionsManager.getCurrent().processAllNecessaryLoadsUnloads();
	}

	@Override
	public void setVisible(boolean v) {
		// Every show or hide passes through here, so application key handling is switched off
		// before the dialog appears and back on before it hides.
		if (v)
			m_appState.ignoreApplicationKeyEvents();		
		else
			m_appState.manageApplicationKeyEvents();
		super.setVisible(v);
	}

	@Override
	public void fieldsModified(FolderPanelEvent e) {

		// Folder panel callback: reruns the filter, then asks the manager to refresh.
		check_SharedFolderLoadoptions();

		m_subscriptionsManager.refresh();
		
	}
		

}
