package app.appstate;
import algo.detection.RvDetectionListener;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import calibration.RvImagePanelListener;

import campaign.RvAcquisitionCampaign;
import io.project.IRvProject;
import java.awt.Dialog;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import notifications.IRvNotifProgress;
import pov.RvLocator;
import pov.RvPov;

import properties.AbstractTool;
import rv3D.Nullable;

import tasks.RvTask;
import tuples.Points;
import util.RvTranslation;
import util.components.dialogs.RvProgressDialog;
import util.cursor.RvCursor3D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.ortho.RvPanelOrtho;
import view.pov.RvPanelPointOfView;
import view.sitelevel.RvSiteLevelMessage;
import view.sitelevel.RvSiteNodeContainer;

/**
 * Abstract top level class dedicated to the synchronization of all state-dependent components.
 * The class has the ability to respond to the other sub elements of the application.
 *
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener{

	// Gestion de la manière dont les POVs sont chargés (transition en douceur)
	public static boolean SETTING_WITH_SMOOTH_TRANSITION = true;

	//cursor3D object containing all the 3Dcursor info
	protected RvCursor3D m_cursor3D = null;

	//object describing items in "create" mode i.e no picking --> we are waiting for the user to draing the item
	private RvDEItem m_itemCreateMode = null;
	/**
	 * Class and parameter string of the item to create, set from "ITEM CLASS" and "ITEM CLASS
	 * PARAMS"; a null class means create mode is off.
	 */
	private Class<? extends RvDEItem> m_itemCreateModeClass_class = null;
	private String m_itemCreateModeClass_classParams = null;

	//if this boolean is TRUE then the interface gain into drawing mode for m_itemCreateMode
	private boolean m_bCreateModeIsOn = false;

	//Set containing all windows
	private final Set<RvPanel> m_panels = new HashSet<>();

	//Container for site nodes
	@Nullable
	private RvSiteNodeContainer m_contSiteNode = null;

	//Kind of frame a panel is displayed in
	public enum FrameType {
		POV,
		TOP_VIEW,
		VIEW3D,
		UNKNOWN
	}


	/**
	 * Main method for the semantic layer of the application
	 * Process the logic of the application depending on the current state and the information detailed in parameter
	 * Allows communication between the different components of the application
	 */
	@SuppressWarnings("unchecked")
    public Object processChangeInApplication(OperationType opType, Object concernedData){
		RvDEItem item = null;
		RvSiteNodeContainer siteNodeContainer = null;
		Points.Point3d pointAt = null;
		RvSiteStructureNode ssnode = null;
		RvTask task = null;

		//utile
		RvProjectManager projectManager = RvProjectManager.getCurrent();

		//on peut en déduire les opérations à effectuer
		switch (opType) {
			// ====== Modification des classes décrivant les données scan etc =====
			case DELETE_VERTEX:
			case DELETE_EDGE:
			case DELETE_FACE:
			case DELETE_ITEM_GROUP:
			case DELETE_ITEM: // delete a de's item
			case LOCATOR_MATRIX_MODIFIED:
			case CREATE_ITEM:
			case BEFORE_MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED:
			case DELETE_NODE:
			case BEFORE_CLOSE_POV_WINDOW:
			case DELETE_LOCATOR:
				// These operations are handled entirely by the before-action, whose result is
				// returned to the caller unchanged.
				return performBeforeAction(opType, concernedData);

			case AFTER_DELETE_VERTEX:
				item = (RvDEItem) concernedData;
				// Suppression de l'éventuelle sélection => éditer la forme ou y effectuer des actions pourrait provoquer un crash
				if (item.allowsOperation((byte) 2)) {
					item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
				}
				performAfterAction(OperationType.AFTER_DELETE_VERTEX, concernedData);
				return null;

			case AFTER_DELETE_EDGE:
				item = (RvDEItem) concernedData;
				// Suppression de l'éventuelle sélection => éditer la forme ou y effectuer des actions pourrait provoquer un crash
				if (item.allowsOperation((byte) 2)) {
					item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
				}
				performAfterAction(OperationType.AFTER_DELETE_EDGE, concernedData);
				return null;
			case AFTER_DELETE_FACE:
				item = (RvDEItem) concernedData;
				if (item.allowsOperation((byte) 2)) {
					item.removeSelectedBestElement(RvEditContextManager.getCurrent(), true);
				}
				performAfterAction(OperationType.AFTER_DELETE_FACE, concernedData);
				return null;

			case DELETE_SITE_LEVEL_NODE:
				// Data is a site structure node
				{
					RvSiteStructureNode node = (RvSiteStructureNode)concernedData;
					// A missing node is reported as a refused deletion.
					if (node == null)
						return false;
					String title = "Delete Level?";
					if (!node.allowsDelete()) {
						String notif = String.format("Cannot delete level '%s'.", node.getName());
						JOptionPane.showMessageDialog(this.getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
						return false;
					}
					// An empty incomplete node can be deleted without confirmation
					if ((node.children().isEmpty() && node.nodePovs().isEmpty()) && node.isIncomplete()) {
						return true;
					}

					// A holder object is needed because the lambda can only capture effectively
					// final variables. Only the first station found open in a view is kept.
					AtomicReference<RvLocator> locOpen = new AtomicReference<>();
					node.forAllPOVNodes(pov -> {
						if (locOpen.get() == null) {
							if (RvSiteStructure.isOpenInView(pov.locator()))
								locOpen.set(pov.locator());
						}
						return true;
					});
					if (locOpen.get() != null) {
						String notif = String.format("Station '%s' cannot be deleted while it is currently being viewed.",
								locOpen.get().getName());
						JOptionPane.showMessageDialog(this.getCurrent().getMainPanelPOV(), notif, title, JOptionPane.WARNING_MESSAGE);
						return false;
					}

					String notif = String.format("Are you sure you want to delete node '%s' and all child nodes?\nThis action cannot be undone.",
						node.getName());
					// Only YES confirms deletion; NO or closing the dialog returns false.
					int result = JOptionPane.showConfirmDialog(this.getCurrent().getMainPanelPOV(),
						notif, title, JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.YES_OPTION)
						return true;
					else
						return false;
				}

			case LOAD_DE:
				{
					RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
					RvProject concernedProject = (RvProject) mgrTmp.getConfigurationItem("PROJECT");
					// Without a project no structure events are fired, but the after-action still
					// runs.
					if (concernedProject != null) {
						concernedProject.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_RESET, concernedProject.getGroupStructure().root(), false, null);
						concernedProject.getSiteStructure().fireEventStructureModified();
					}
					performAfterAction(OperationType.AFTER_LOAD_DE, concernedData);
					return null;
				}

			case LOAD_TRANSIANT_DATA_START:
				if (groupBrowser() != null) {
					groupBrowser().disableFiltering(); //pas de filtre si on souhaite mettre à jour toutes les données (ie charger les BoundingBox)
				}
				performAfterAction(OperationType.LOAD_TRANSIANT_DATA_START, concernedData);
				return null;
			case LOAD_TRANSIANT_DATA_READY:
				if (projectManager != null) {//remonté par le projet pour signifier la le del/odel est disponible --> le used itemList (= allItemList du groupBrowser) peuvent être mis à jour
					projectManager.acknowledgeTransiantDataLoaded((RvProject) concernedData);
					// Filtering is turned back on only once every project has acknowledged its
					// transient data.
					if (projectManager.areAllTransiantDataLoaded() && groupBrowser() != null) {
						groupBrowser().enableFiltering(); //déclenche l'utilisation des filtres égalemen
					}
				}
				performAfterAction(OperationType.LOAD_TRANSIANT_DATA_READY, concernedData);
				return null;

			case PROPAGATE_ITEM_SELECTION_CHANGE:
				for (RvPanel pnl : m_panels) {
					pnl.acknowledgeItemSelectionChange();
				}
				// The ortho panel of the site node container is notified separately from the
				// registered panels.
				if (m_contSiteNode != null && m_contSiteNode.panelOrtho() != null) m_contSiteNode.panelOrtho().acknowledgeItemSelectionChange();
				item = RvSelectionManager.getSelectedItem();
				performAfterAction(OperationType.PROPAGATE_ITEM_SELECTION_CHANGE, null);
				return null;
			case AFTER_CREATE_ITEM:
				{
					RvDEItem newItem = (RvDEItem)concernedData;
					performAfterAction(OperationType.AFTER_CREATE_ITEM,newItem);
					return null;
				}
			case AFTER_CREATE_ITEM_GROUP:
				{
					RvDEItemGroup newItemGroup = (RvDEItemGroup)concernedData;
					newItemGroup.getRelatedGroupStructure().fireEvent(RvDEItemEvent.Type.GROUP_ADDED, newItemGroup.getGroupStructureNode(), false);
					performAfterAction(OperationType.AFTER_CREATE_ITEM_GROUP, newItemGroup);
					return null;
				}

			case CREATE_POV_WINDOW:
				{
					RvPanelPointOfView povView = createPointOfViewPanel((RvLocator)concernedData, false);
					fireEventLocatorChangedInPanel(povView,null,(RvLocator)concernedData);
					performAfterAction(OperationType.AFTER_CREATE_POV_WINDOW, povView);
					return povView;
				}
			// Unlike CREATE_POV_WINDOW, no after-action is triggered here.
			case AFTER_CREATE_POV_WINDOW:
				{
					RvPanelPointOfView povView = createPointOfViewPanel((RvLocator)concernedData, false);
					fireEventLocatorChangedInPanel(povView,null,(RvLocator)concernedData);
					return povView;
				}

			case SET_POV_PANEL:
				{
					RvPanelPointOfView povView = setPovPanel((RvConfigurationManager)concernedData);
					return povView;
				}

			case CHANGE_LOCATOR_IN_CURRENT_WINDOW:
				{
					// The before-action must return a non-null Boolean here, because unboxing a
					// null throws a NullPointerException.
					boolean test = (Boolean) performBeforeAction(opType, concernedData);
					if(!test)
						return null;
					// Start time in milliseconds of the locator change, stored in the logger for
					// timing.
					Rvlog.timeAt_customProcess = Calendar.getInstance().getTimeInMillis();
					RvLocator oldLocator = null;
					//opération de changement régulière avec une config manager disposant  des paramètres appropriés
					RvConfigurationManager mgrTmp = (RvConfigurationManager)concernedData;
					JComponent concernedComponent = mgrTmp.get("COMPONENT",JComponent.class);
					if (concernedComponent instanceof RvPanelPointOfView)
					{
						setPovPanel(mgrTmp);
					} else { //Sinon lancer le traitement standard pour un POV

						RvLocator concernedLocator = mgrTmp.get("LOCATOR",RvLocator.class);
						// Smooth transition is the default when the manager has no "SMOOTH MODE"
						// entry.
						boolean bSmooth = mgrTmp.getBoolean("SMOOTH MODE",true);
						Double fov = mgrTmp.get("SET FOV",Double.class);
						//gestion de l'état antérieur du POV si elle existe
						oldLocator = ((RvPanelPointOfView)concernedComponent).canvas().getPointOfView() != null ? ((RvPanelPointOfView)concernedComponent).canvas().getPointOfView().usedLocator() : null;
						//gestion single shot si liée par la mgr
						task = (RvTask) mgrTmp.getConfigurationItem("TASK");
						// Progression stays 0 without a task; with a task, "DEDICATED TASK
						// PROGRESSION" must hold an Integer or unboxing throws.
						int dedicatedTaskProgression = 0;
						if(task != null){
							dedicatedTaskProgression = (Integer) mgrTmp.getConfigurationItem("DEDICATED TASK PROGRESSION");
						}
						pointAt = mgrTmp.get("POINT AT",Points.Point3d.class);
						IRvProject project = (IRvProject)mgrTmp.getConfigurationItem("POINT AT REF PROJECT");
						changeLocatorInPanel(concernedComponent, concernedLocator, pointAt, project, bSmooth, fov, task, dedicatedTaskProgression, null);
					}
				}
				return null;

			case AFTER_CHANGE_LOCATOR_IN_CURRENT_WINDOW:
				{
					if (!getApplicationFrame().isVisible()) { //Car si la frame est invisible , teuh pas la frame !
						return null;
					}
					// concernedData must be a panel; the site node container is updated only when
					// its canvas has a point of view.
					RvPov concernedPov = ((RvPanel) concernedData).canvas().getPointOfView();
					if (concernedPov != null) {
						updatePointOfViewItemInSiteNodeContainer(concernedPov.usedLocator());
					}
					return null;
				}

			case ON_DETECTION_PROGRESS:
				performAfterAction(OperationType.ON_DETECTION_PROGRESS, concernedData);
				return null;

			case CLOSE_POV_WINDOW:
				{
					RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
					RvPanelPointOfView concernedPanel = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
					//Gestion de la ferméture de POV
					task = new RvTask(null) {
						/**
						 * do in background du gestionnaire de task
						 */
						@Override
						public Integer doInBackground() {
							super.doInBackground();
							// Progress is published only at 0 and at 100.
							int progress = 0;
							publish(progress);
							concernedPanel.showLocator(null);
							progress = 100;
							publish(Math.min(progress, 100));
							return null;
						}

					};
					// The after-action below runs right after the task is started and does not
					// wait for showLocator(null) to finish.
					task.execute();
					performAfterAction(RvAppState.OperationType.AFTER_CLOSE_POV_WINDOW, concernedData);
					return null;
				}

			case BEFORE_REMOVE_WINDOW:
				// Only an explicit Boolean.FALSE cancels the removal; null or any other value lets
				// the after-action run.
				if (performBeforeAction(opType, concernedData) == Boolean.FALSE)
					return null;
				performAfterAction(opType, concernedData);
				return null;
				
			case AFTER_REMOVE_WINDOW:
				performAfterAction(OperationType.AFTER_REMOVE_WINDOW, concernedData);
				return null;
				
			case REMOVE_SITE_LEVEL_WINDOW:
				processSiteNodeContainerRemoval((RvSiteNodeContainer) concernedData);
				performAfterAction(OperationType.AFTER_REMOVE_SITE_LEVEL_WINDOW, concernedData);
				return null;

			case CREATE_SITE_LEVEL_WINDOW:
				siteNodeContainer = createSiteNodeContainer((URL) concernedData);
				return siteNodeContainer;

			case CURSOR_3D_TARGET_CHANGED:
				// hooked 3D panels look at the new cursor target
				for (RvPanel p : m_panels) {
					// The pivot panel, which already looks at the cursor, and ortho panels are
					// left alone.
					if (p.isHookPOVs() && m_cursor3D.pivotPanel() != p && !(p instanceof RvPanelOrtho)) {
						// The camera keeps its position; only its look-at target is moved onto the
						// cursor.
						p.canvas().setLookAt(p.canvas().getCameraCoordinates(null), null, m_cursor3D.target(), null, true, false);
					}
				}
				RvSelectionManager.getCurrent().onCurrentPickingChanged();
				return null;
				
			case APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL:
				RvSiteLevelMessage mess = (RvSiteLevelMessage) concernedData;
				// A message without a node ends here without asking the before-action.
				if (mess.ssNode == null)
					return null;
				// The before-action must return a non-null Boolean, as it is unboxed directly.
				if ((boolean) performBeforeAction(OperationType.APPLY_NODE_IN_SITE_LEVEL_VIEW_PANEL, mess.ssNode)) {
					ssnode = mess.ssNode;
					siteNodeContainer = mess.siteNodeContainer;
					if (ssnode == null || siteNodeContainer == null) {
						Rvlog.logger.error("Couldn't apply site structure node to siteNodeContainer : " + (
								(ssnode == null) ? "node is null" + (siteNodeContainer == null ? ", siteNodeContainer is null" : "")
										: (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
						return null;
					}
					// The centre is converted from the referenced project's data coordinates into
					// the common system before the level is displayed.
					Points.Point3d centerInCommonSystem = IRvProject.data2Common(mess.center, mess.projRef);
					siteNodeContainer.displayLevelAndCenterView(mess.ssNodeProject, mess.ssNode, centerInCommonSystem);
					
					performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
				}
				return null;
				
			case APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL:
				mess = (RvSiteLevelMessage) concernedData;
				// Short-circuit: the before-action is consulted only when a path is given.
				if (mess.pathExternalHTML != null && (boolean) performBeforeAction(OperationType.APPLY_EXTERNAL_HTML_IN_SITE_LEVEL_VIEW_PANEL, mess.pathExternalHTML)) {
					Path pathExternalHTML = mess.pathExternalHTML;
					siteNodeContainer = mess.siteNodeContainer;
					if (pathExternalHTML == null || siteNodeContainer == null) {
						Rvlog.logger.error("Couldn't apply external HTML content to siteNodeContainer : " + (
								(pathExternalHTML == null) ? "path is null" + (siteNodeContainer == null ? ", siteNodeContainer is null" : "")
										: (siteNodeContainer == null ? "siteNodeContainer is null" : "")));
						return null;
					}
					siteNodeContainer.applyFileAttachment(pathExternalHTML);
					performAfterAction(OperationType.AFTER_CHANGE_URL_IN_SITE_LEVEL_VIEW_PANEL, concernedData);
				}
				return null;

			case APPLY_SITE_LEVEL_IN_PANEL_ORTHO:
				{
					RvConfigurationManager dataMan = (RvConfigurationManager) concernedData;
					RvPanelOrtho siteLevelPanel = (RvPanelOrtho) dataMan.getConfigurationItem("PANEL");
					RvSiteStructureNode siteStructureNode = dataMan.get("NODE", RvSiteStructureNode.class);
					if (siteLevelPanel != null) {
						siteLevelPanel.applySiteLevel(siteStructureNode);
					}
					return null;
				}

			case SWITCH_LOCATOR_SCANUHDMODE:
				{
					Object res = performBeforeAction(OperationType.SWITCH_LOCATOR_SCANUHDMODE, concernedData);
					// A null result counts as refusal, a Boolean is used as is, and any other
					// non-null result counts as acceptance.
					boolean resBool = res != null;
					if (resBool && res instanceof Boolean) {
						resBool = (Boolean) res;
					}
					if (resBool) {
						RvConfigurationManager mgrTmp = (RvConfigurationManager) concernedData;
						RvPanelPointOfView povPanel = (RvPanelPointOfView) mgrTmp.getConfigurationItem("COMPONENT");
						pointAt = (Points.Point3d) mgrTmp.getConfigurationItem("POINT AT");
						boolean currPreferenceForHighReso = povPanel.isHighResoLocatorPreferred();
						RvLocator locator = povPanel.locator();
						// Without a shown locator the displayed resolution is taken to equal the
						// preference, so the preference always flips. With a locator, preference
						// true and a UHD locator flips it to false, while preference true and a
						// standard locator keeps it true so that the high resolution version is
						// requested.
						boolean currHighReso = locator != null ? locator.isUHD() : currPreferenceForHighReso;
						// the preference is toggled against the resolution currently displayed
						if (currHighReso == currPreferenceForHighReso) {
							currPreferenceForHighReso = !currPreferenceForHighReso;
						}
						povPanel.setHighResoLocatorPreferred(currPreferenceForHighReso);
						if (locator != null) {
							RvLocator referencedLocator;
							if (currPreferenceForHighReso) {
								referencedLocator = locator.getHighResoVersion();
							} else {
								referencedLocator = locator.getStandardVersion();
							}
							// Without a counterpart version, the preference is still stored but
							// the displayed locator is not changed.
							if (referencedLocator != null) {
								RvConfigurationManager confMgr = new RvConfigurationManager();
								confMgr.setConfigurationItem("COMPONENT", povPanel);
								confMgr.setConfigurationItem("LOCATOR", referencedLocator);
								boolean bSmoothMode = true;
								if (!SETTING_WITH_SMOOTH_TRANSITION) {
									bSmoothMode = false;
								}
								confMgr.setConfigurationItem("SMOOTH MODE", bSmoothMode);
								if (pointAt != null) {
									confMgr.setConfigurationItem("POINT AT", pointAt);
								}
								confMgr.setConfigurationItem("TAKE HIGH RESO VERSION", povPanel.isHighResoLocatorPreferred());
								// Going through CHANGE_LOCATOR_IN_CURRENT_WINDOW makes its
								// before-action check apply to the switch as well.
								processChangeInApplication(OperationType.CHANGE_LOCATOR_IN_CURRENT_WINDOW, confMgr);
							}
						}
						performAfterAction(OperationType.AFTER_SWITCH_LOCATOR_SCANUHDMODE, concernedData);
					}
					return null;
				}

			case RELEASE_EDIT_CONSTRAINTS:
				// release constraint edit
				RvEditContextManager.getCurrent().setConstraintModeIsOn(false);
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisX(false);
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisY(false);
				RvEditContextManager.getCurrent().setSuperConstraintOnAxisZ(false);
				refreshAllPanels();
				performAfterAction(opType, concernedData);
				return null;
			case AFTER_LOCATOR_MATRIX_MODIFIED:
				{
					RvLocator locator = (RvLocator)concernedData;

					acknlowledgeLocatorMatrixModified(locator);
					performAfterAction(OperationType.LOCATOR_MATRIX_MODIFIED, concernedData);
					return null;
				}
			case GROUP_SHARED:
				{
					performAfterAction(OperationType.GROUP_SHARED, concernedData);
					return null;
				}
			case DELETE_ITEMS:
				{
					List<RvDEItem> itemsToDelete = (ArrayList<RvDEItem>)concernedData;
					RvConfigurationManager param = new RvConfigurationManager();
					param.setConfigurationItem("ITEMS", itemsToDelete);
					// Items are deleted without forcing.
					param.setConfigurationItem("FORCE DELETION", false);
					deleteItems(param);
					performAfterAction(OperationType.AFTER_DELETE_ITEMS, concernedData);
					return null;
				}
			case DELETE_NODE_TMP:
				{
					return deleteNode((RvSiteStructureNode) concernedData);
				}
			case AFTER_DELETE_LOCATOR: {
				RvSiteStructurePov povNode = (RvSiteStructurePov) concernedData;
				boolean bRes = false;
				// The after-action runs only when the station was actually deleted, and receives
				// the station's locator rather than the node.
				if (povNode != null && povNode.deleteStation()) bRes = true;
				if (bRes) {
					performAfterAction(OperationType.AFTER_DELETE_LOCATOR, povNode.locator());
				}

				return null;
			}
			case DELETE_ITEM_GROUP_TMP:
				{
					RvConfigurationManager mgr = (RvConfigurationManager) concernedData;
					if (mgr == null)
						return null;

					RvGroupStructureNode groupNode = mgr.get("GROUP NODE", RvGroupStructureNode.class);
					if (groupNode == null)
						return null;

					RvDEItemGroup gp = groupNode.getItemGroup();
					// The group is stored in the same manager that the worker passes to
					// deleteGroup, because concernedData2 refers to this object.
					mgr.setConfigurationItem("GROUP", gp);

					String HTMLStart = "<HTML><BODY>";
					String HTMLEnd = "</BODY></HTML>";
					String msg = HTMLStart +
							RvTranslation.getString("RvAppState.ttc.deleteProgress") +
							"<BR>" + RvTranslation.getString("RvAppState.ttc.deleteGroupInfo") + " ' " +gp.name() + " '";
					// The dialog is application modal, so it is made visible from process(), which
					// runs on the event thread after publish(), rather than from the background
					// thread. It is shown only while m_isWorking is set, so it stays hidden if the
					// work ends before process() runs.
					RvProgressDialog infoDialog = new RvProgressDialog(getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL,
							msg, true, true, "icons/properties/pouby.png");
					infoDialog.setLocationRelativeTo(getApplicationFrame());
					final RvConfigurationManager concernedData2 = (RvConfigurationManager) concernedData;
					SwingWorker worker = new SwingWorker(){

						boolean m_isWorking = false;

						@Override
						protected void process(List chunks) {
							if(m_isWorking)
								infoDialog.setVisible(true);
						}

						private void onProgress(Integer done, Integer total) {
							// Fraction of groups done in the range 0 to 1, e.g. 3 done of 12 gives
							// 0.25. A total of 0 yields NaN or infinity rather than an exception.
							float percentageDone = (float)done/total;
							infoDialog.setProgress(percentageDone);
							infoDialog.setAdditionalInfo("progression " + done+" sur "+total);
						}

						@Override
						protected Object doInBackground() throws Exception {
							m_isWorking = true;
							publish();
							RvConfigurationManager ret = deleteGroup(concernedData2, this::onProgress);
							m_isWorking = false;
							infoDialog.dispose();
							// The after-action receives the manager returned by deleteGroup, not
							// the one passed in.
							performAfterAction(RvAppState.OperationType.AFTER_DELETE_ITEM_GROUP, ret);
							return ret;
						}
					};

					worker.execute();

					// Returns at once; deletion and its after-action complete later on the worker
					// thread.
					return null;
				}
			case CHANGE_ALLOW_FOREIGN_STATION_DISPLAY:
				{
				//en after pour que l'enregistrement du préférence soit effectué avant le fire event
				performAfterAction(OperationType.CHANGE_ALLOW_FOREIGN_STATION_DISPLAY, concernedData);
				return null;
				}
			case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED:
				{
					RvConfigurationManager mgrTmp = (RvConfigurationManager)concernedData;
					RvAcquisitionCampaign concernedCampaign = (RvAcquisitionCampaign) mgrTmp.getConfigurationItem("campaign");
					// Without a campaign, panels are not refreshed and no after-action runs.
					if (concernedCampaign != null) {
						for (RvPanel pan : this.panels()) {
							pan.updateOctreeItemAndPointCloudDisplayed(false);
						}
						performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_LOADED, concernedData);
						return null;
					}
				}
				return null;
			case MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED:
				{
					if (siteBrowser() != null)
						siteBrowser().repaint();
					if (groupBrowser() != null) {//utile pour repaindre les items visibles
						groupBrowser().repaint();
					}
				}
				performAfterAction(OperationType.MAIN_CAMPAIGN_POINT_CLOUD_OCTREE_DISPLAY_MODIFIED, concernedData);
				return null;

			case ASSIGN_SITE_STRUCTURE:
				if (concernedData instanceof RvConfigurationManager mgr) {
					String operationnalRootName = (String) mgr.getConfigurationItem("operationnalRootName");
					task = (RvTask) mgr.getConfigurationItem("task");
					mgr.getInt("dedicatedTaskProgression", -1);
					IRvProject project = (RvProject) mgr.getConfigurationItem("project");
					RvSiteStructure siteStructure = project.getSiteStructure();
					operationnalRootName = siteStructure.operationalRootName();
					if (task == null) {
						task = new RvTask();
					}
					task.setNotif((IRvNotifProgress) mgr.getConfigurationItem("msgmgr"));
					boolean bFireEvent = mgr.getBoolean("fireEvent", false);
					RvConfigurationManager panMgr = new RvConfigurationManager();
					ArrayList<String> attachedLocatorsStdNames = new ArrayList<>();
					// Locators are recorded by the name of their standard version, before the
					// assignment, so that they can be looked up again by name in the new site
					// structure.
					if (bFireEvent) {
						// remember the standard locator shown by each POV panel
						for (RvPanel pan : getPanelsForType(FrameType.POV)) {
							RvLocator usedLocator = ((RvPanelPointOfView) pan).locator();
							if (usedLocator != null) {
								RvLocator stdLoc = usedLocator.getStandardVersion();
								String stdLocName = stdLoc != null ? stdLoc.name() : usedLocator.name();
								panMgr.setConfigurationItem(pan, stdLocName, usedLocator.isUHD());
							}
						}
						// remember the locators of the level hooked in the site level panel
						siteNodeContainer = siteNodeContainer();
						RvPanelOrtho slp = siteNodeContainer != null ? siteNodeContainer.panelOrtho() : null;
						RvSiteStructureNode hookedNode = slp != null ? slp.siteStructureNode() : null;
						if (hookedNode != null) {
							List<RvLocator> attachedLocators = hookedNode.allLocatorsFlatList();
							if (attachedLocators != null) {
								for (RvLocator loc : attachedLocators) {
									RvLocator stdLoc = loc.getStandardVersion();
									String stdLocName = stdLoc != null ? stdLoc.name() : loc.name();
									attachedLocatorsStdNames.add(stdLocName);
								}
							}
						}
					}
					// Every panel and locator to restore must be captured before this call, since
					// the steps below only compare against what was recorded.
					project.assignSiteStructure(operationnalRootName, task);
					if (bFireEvent) {
						// POV panels whose history no longer fits the new site structure are closed
						for (int i = 0; i < panMgr.nbConfigurationItems(); i++) {
							RvPanelPointOfView pan = (RvPanelPointOfView) panMgr.configurationItemKey(i);
							boolean isHistoryOK = pan.reconciliateHistoryWithSiteStructure(siteStructure);
							if (!isHistoryOK) {
								mgr = new RvConfigurationManager();
								mgr.setConfigurationItem("COMPONENT", pan);
								// The before-action must answer with a Boolean; the panel is
								// closed only on true.
								boolean bConfirm = (Boolean) processChangeInApplication(OperationType.BEFORE_CLOSE_POV_WINDOW, mgr);
								if (bConfirm) {
									processChangeInApplication(OperationType.CLOSE_POV_WINDOW, mgr);
								}
							}
						}
						// find back the level hooked before the assignment
						RvSiteStructureNode hookedNode = null;
						// The first recorded locator whose station still has a parent level
						// decides the level; if none is found the node stays null and the
						// selection is cleared.
						for (String locName : attachedLocatorsStdNames) {
							RvLocator newLocator = siteStructure.getLocator(locName);
							RvSiteStructurePov sspov = siteStructure.getPovNodeByLocator(newLocator);
							hookedNode = sspov != null ? sspov.getParent() : null;
							if (hookedNode != null) {
								break;
							}
						}
						RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
						selectionManager.setSelectedSiteStructureNode(hookedNode);
						selectionManager.setSelectedSiteStructurePov(null);
						if (siteNodeContainer() != null && project != null
								&& (hookedNode == null || RvProjectManager.belongToTheSameProject(project, hookedNode))) {
							boolean bSuccess = siteNodeContainer().goToSiteLevel(hookedNode, null, null, false);
							if (bSuccess) {
								siteStructure.fireEventSiteStructureNodeSelectionModified(hookedNode);
							}
						}
						for (RvPanel pan : getPanelsForType(FrameType.VIEW3D)) {
							if (pan.isEnabledShowPointsOfView()) {
								// Showing points of view is switched off and on again so the
								// markers are rebuilt from the new structure.
								pan.setShowPointsOfViewEnabled(false, false);
								pan.setShowPointsOfViewEnabled(true, true);
							}
						}
						siteStructure.fireEventStructureModified();
					}
					// This is reached whether or not events were fired, so "msgmgr" must provide a
					// notifier.
					task.getNotif().finish();
				}
				return null;

			case UPDATE_GRAPHICAl_SETTINGS:
				for (RvPanel rvpanel : this.panels()) {
					rvpanel.acknowledgeSettingsChange(false);
				}
				performAfterAction(OperationType.ON_UPDATE_GRAPHICAl_SETTINGS, concernedData);
				// Returns true, whereas most operations return null.
				return true;
			case COORDINATE_SYSTEM_LIST_UPDATED:
				RvSelectionManager.getCurrent().onCoordinateSystemListUpdated();
				performAfterAction(OperationType.COORDINATE_SYSTEM_LIST_UPDATED, concernedData);
				return null;

			// ----- Modification de l'état courant -----
			case AFTER_SET_CREATEMODE_ITEM_CLASS:
				{
					// Data other than a configuration manager is ignored and create mode is left
					// unchanged.
					if (!(concernedData instanceof RvConfigurationManager)) {
						return null;
					}
					RvConfigurationManager mgr = (RvConfigurationManager) concernedData;
					m_itemCreateModeClass_class=(Class)mgr.getConfigurationItem("ITEM CLASS");
					m_itemCreateModeClass_classParams = (String)mgr.getConfigurationItem("ITEM CLASS PARAMS");
					if (m_itemCreateModeClass_class == null) {
						// La création est désactivée, on réactive le group browser et le panel site structure.
						if (groupBrowser() != null) {
							groupBrowser().setEnabled(true);
						}
						if (siteBrowser()!=null) {
							siteBrowser().setEnabled(true);
						}
						return null;
					}
					// Sinon on désactive tout et on se prépare à créer l'item
					if (groupBrowser() != null) {
						groupBrowser().setEnabled(false);
					}
					if (siteBrowser() != null) {
						siteBrowser().setEnabled(false);
					}
					// The selection is cleared before the new item is created, so the item starts
					// without selected elements.
					RvSelectionManager.getCurrent().deselectAllElements();
					m_bCreateModeIsOn = true;
					RvProject activeProject = RvSelectionManager.getActiveProject();
					RvDEItem myNewItem = RvDEItemLegacyManager.createItem(m_itemCreateModeClass_class, m_itemCreateModeClass_classParams, this, activeProject);
					setItemCreateModeClass(myNewItem, null, false);
					m_itemCreateMode = null;
					return null;
				}

			case ADD_OVERLAY:
				{
					AbstractTool tool = (AbstractTool)concernedData;
					for (RvPanel pnl : panels()) {
						// Each panel takes the tool's cursor and stops managing its cursor itself,
						// so the tool cursor is not replaced; REMOVE_OVERLAY turns automatic
						// management back on.
						pnl.setCursor(pnl.getCursorMgr().getRvCursorById(tool.getCursorId()).cursor());
						pnl.setAutoManageCursor(false);
						pnl.canvas().addSupportTool(tool);
					}
					addOverlayContributor(tool);
					return true;
				}
			case REMOVE_OVERLAY:
				{
					AbstractTool tool = (AbstractTool)concernedData;
					// The contributor is removed before panels resume automatic cursors and end
					// edit mode, the reverse of ADD_OVERLAY.
					removeOverlayContributor(tool);
					for (RvPanel pnl : panels()) {
						pnl.setAutoManageCursor(true);
						pnl.acknowledgeEditModeTerminated();
					}

					return true;
				}
			// Unhandled operation types do nothing and return null.
			default:
				return null;
		}
	}

}
