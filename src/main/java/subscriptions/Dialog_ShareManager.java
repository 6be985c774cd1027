package subscriptions;

import app.deitem.RvDEItemGroup;

import components.pathPanel.FolderPanelEvent;
import components.pathPanel.FolderPanelListener;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import main.MySurveyAppState;

import net.miginfocom.swing.MigLayout;

import preferences.Translation;

import system.MySurveyConfiguration;

import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.resource.Rv_Resourceloader;

/**
 * Modal dialog listing the shared groups held by ShareManager. Ticked rows can be pushed again
 * through ShareUtil. As a FolderPanelListener, any folder field change refreshes the table.
 */
public class Dialog_ShareManager extends JDialog implements FolderPanelListener{
	
		private static final long serialVersionUID = 2627537664082565699L;
		private MySurveyAppState m_appState = null ;
		private final JPanel contentPanel = new JPanel();
		static Rv_Resourceloader m_resourceloader = new Rv_Resourceloader();
		
		private MySurveyConfiguration m_MySurvey_Config;
		private boolean FrameisInitialized = false;
		private boolean selfmodified = false; 
		private JDialog currentDialog;
		private JTable table_SharedFolderContent;
		private JPanel panel_SelectShareFolderLoading;
		private JPanel panel_LoadButton;
		private JButton btn_LoadSharedDataNow;
		
		private ShareManager shareManager;
		    /**
		     * Return the monitored Share viewer
		     * @return the share manager
		     */
		    public ShareManager getShareManager() {
		    	return shareManager;
		    }
		
		ActionListener escapeKeyActionListener = e -> DiscardAndCloseDialog();
		private final ButtonGroup buttonGroup = new ButtonGroup();
		private JLabel lblNewLabel;
		
		public Dialog_ShareManager(Window parent, MySurveyAppState sTestappState, MySurveyConfiguration mySurveyConfigParam) {
			// APPLICATION_MODAL blocks input to the other application windows while this is shown.
			// TOOLKIT_EXCLUDE keeps this dialog itself from being blocked by other modal dialogs.
			super(parent, ModalityType.APPLICATION_MODAL);
	        setModalExclusionType(ModalExclusionType.TOOLKIT_EXCLUDE);
			setTitle(Translation.getString("Dialog_ShareManager.ttc.mySharings"));
			m_appState = sTestappState;			

			try {


				m_MySurvey_Config = mySurveyConfigParam;

		        
		       
				currentDialog=this;
				// Escape Key
			    KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			    // Escape calls DiscardAndCloseDialog rather than hiding the window directly, so
			    // the key-handling restore in setVisible still runs. WHEN_IN_FOCUSED_WINDOW fires
			    // whichever child holds focus.
			    rootPane.registerKeyboardAction (escapeKeyActionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			      

				setType(Type.UTILITY);
				setSize(800, 486);
				getContentPane().setLayout(new MigLayout("ins 0", "[grow]", "[grow]"));

				contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
				getContentPane().add(contentPanel, "cell 0 0,grow, hidemode 3");
				contentPanel.setLayout(new MigLayout("ins 0", "[grow]", "[20px:n:20px][grow]"));

				lblNewLabel = new JLabel(Translation.getString("Dialog_ShareManager.ttc.mesPartages"));
				contentPanel.add(lblNewLabel, "cell 0 0");

				panel_SelectShareFolderLoading = new JPanel();
				panel_SelectShareFolderLoading.setBounds(0, 115, 584, 326);
				contentPanel.add(panel_SelectShareFolderLoading, "hidemode 3,cell 0 1,grow");
				panel_SelectShareFolderLoading.setLayout(new MigLayout("ins 0", "[][grow]", "[grow][grow][grow]"));

				JScrollPane scrollPane = new JScrollPane();
				panel_SelectShareFolderLoading.add(scrollPane, "cell 1 0,grow");
				shareManager = new ShareManager(m_appState);
				// The stamp is taken just before initialisation so doStamp logs only the model
				// loading time.
				long timeStart = Rvlog.setStartTimeStamp()+0; 
				// The model must be initialised before share_Table is read and placed in the
				// scroll pane.
				shareManager.initialiseModelDataAtTheLaunching();
				table_SharedFolderContent = shareManager.share_Table;
				scrollPane.setViewportView(table_SharedFolderContent);
				Rvlog.doStamp(Translation
						.getString("Dialog_ShareManager.ttc.sharedGroupInitialisation"),
						timeStart);
				
				shareManager.setColumInvisible(ShareManager.ShareModelData.ShareColumn.keyColumn.getIndex());
				shareManager.setColumInvisible(ShareManager.ShareModelData.ShareColumn.idColumn.getIndex());
				shareManager.setColumInvisible(ShareManager.ShareModelData.ShareColumn.partageColumn.getIndex());
				shareManager.setColumInvisible(ShareManager.ShareModelData.ShareColumn.projectNameColumn.getIndex());
				shareManager.setColumInvisible(ShareManager.ShareModelData.ShareColumn.originUserColumn.getIndex());
				shareManager.setColumInvisible(ShareManager.ShareModelData.ShareColumn.originDateColumn.getIndex());
				
				table_SharedFolderContent.getColumnModel().getColumn(ShareManager.ShareModelData.ShareColumn.etatColumn.getIndex())
						.setMinWidth(50);
				
				table_SharedFolderContent.getColumnModel().getColumn(ShareManager.ShareModelData.ShareColumn.selectedColumn.getIndex())
				.setPreferredWidth(20);

				table_SharedFolderContent.setAutoCreateRowSorter(true);

				panel_LoadButton = new JPanel();
				panel_SelectShareFolderLoading.add(panel_LoadButton, "cell 1 1,alignx right,growy");
				panel_LoadButton.setLayout(new MigLayout("ins 0", "[]", "[grow]"));

				btn_LoadSharedDataNow = new JButton(Translation.getString("Dialog_ShareManager.ttc.updateSelectedSharings"));
				// Collects every ticked row in table order. With nothing ticked, no sharing call
				// is made.
				btn_LoadSharedDataNow.addActionListener(arg0 -> {
	  				List<RvDEItemGroup> gps=new ArrayList<>();
	  				for (int i = 0; i < shareManager.getShareTable().getRowCount(); i++) {
	  					if (shareManager.getShareTable().getShareObject(i).isSelected()) {
	  						gps.add(shareManager.getRecord(i));
	  					}
	  				}
	  				if (gps.size()>0) {
	  					updateSharing(currentDialog,gps);
	  				}
				});
				btn_LoadSharedDataNow.setFont(new Font("Tahoma", Font.BOLD, 11));
				btn_LoadSharedDataNow.setIcon(RvIconHelper.setImageIcon("icons/dialogues/", "refresh_blue.png", 16));
				btn_LoadSharedDataNow.setFocusPainted(false);
				panel_LoadButton.add(btn_LoadSharedDataNow, "flowx,cell 0 0,alignx left,growy");

				// Reached only when the whole UI was built. Any exception above is logged and
				// rethrown, so no partly built dialog is handed back to the caller.
				FrameisInitialized = true;
				getSavedConfiguration();
			} catch (Exception e) {
				Rvlog.logger.debug(Rvlog.toString(e));
				throw new IllegalStateException(e);
			}
			
		}
				
	
		/**
		 * The boolean only selects this overload and is not read. Each call flips visibility.
		 */
		public void display(JFrame parent,boolean toggle) {
			if (currentDialog.isVisible()) {
				currentDialog.setVisible(false);								
			} else {
				display(parent);				
			}
 		}

		
		public void display(JFrame parent) {
			currentDialog.setLocationRelativeTo(parent);					
			currentDialog.setVisible(true);
			currentDialog.toFront(); 					
		}
		
		private void getSavedConfiguration() {
			selfmodified = true;   // not sure we have to do anything !
			selfmodified = false;
		}

		
		public void DiscardAndCloseDialog() {
			setVisible(false);
		}

		public void SaveAndCloseDialog() {
			setVisible(false);
		}
		
		/**
		 * All showing and hiding, including Escape and both close methods, passes through here.
		 * Application-wide key handling is switched off before the dialog appears and switched
		 * back on before it hides.
		 */
		@Override
		public void setVisible(boolean visible) {
		    if (visible) {
		    	m_appState.ignoreApplicationKeyEvents();            
		    } else {
		    	m_appState.manageApplicationKeyEvents();
		    }
		    super.setVisible(visible);
		}


		/**
		 * Update the given sharings, one group after the other
		 * @param parent
		 * @param gps
		 */
		public void updateSharing(Window parent, List<RvDEItemGroup> gps) {
			// Groups are shared one after the other, in list order, all with the same parent
			// window.
			for (int i=0;i<gps.size();i++) {
				ShareUtil.shareGroupBase(parent, gps.get(i), m_MySurvey_Config, m_appState);
			}
		}
		
		
		/** Called by the interface when fields have been modified
		 * 
		 * @param e
		 */
		@Override
		public void fieldsModified(FolderPanelEvent e) {
			shareManager.refresh();
		}
		
}
