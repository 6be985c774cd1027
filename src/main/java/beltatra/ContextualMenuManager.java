package beltatra;
import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupBrowser;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.swing.SwingUtilities;

import main.MySurveyAppState;

import planning.RvMy4DModule;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectHelper;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;

import pov.BestVisibleLocatorHelper;

import preferences.DemoCampaignDialog;
import preferences.Translation;

import rv3D.NotNull;
import rv3D.Reflect;

import settings.RvGraphicalSettings;

import tasks.RvTask;
import util.RvDebug;
import util.RvNonTranslation;
import util.RvSystemDef;
import util.RvTranslation;
import util.browser.RvTreeBrowser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import lorranix.RvDemoCampaignStructureNode;
import lorranix.RvDemoRegionStructureNode;
import lorranix.RvRegionStructureNode;
import lorranix.RvStructureNode;

public class ContextualMenuManager extends RvContextualMenuManager {

	public static final String ICON_LOCK_PNG = "icons/contextmenu/padlock-black.png";
	public static final String ICON_UNLOCK_PNG = "icons/contextmenu/padlock-open-white.png";
	public static final String ICON_MS_PNG = "icons/contextmenu/poc.png";
	public static final String ICON_POC_PNG = "icons/toolbar/POC.png";


	@Override
	@NotNull
	public MySurveyAppState getAppState() {
		// Assumes the state passed to the constructor is a MySurveyAppState. Any other RvAppState
		// makes this cast throw ClassCastException.
		return (MySurveyAppState) super.getAppState();
	}


	public ContextualMenuManager(@NotNull RvAppState appState) {
		// A null state fails here immediately instead of at the first menu request.
		super(Objects.requireNonNull(appState));

		// Registers the static callbacks of both node types so that their menus are built by this
		// instance's methods.
		RvDemoCampaignStructureNode.setCallBack(this::getContextualMenuEntries_RvDemoCampaignStructureNode);
		RvDemoRegionStructureNode.setCallBack(this::getContextualMenuItems_RegionStructureNode);
	}


	public List<IRvMenuItem> getContextualMenuEntries_RvDemoCampaignStructureNode(RvStructureNode node, RvTreeBrowser browser) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		int iRow = browser.getSelectedRow();
		// The selected row is used directly as the campaign index, so the row order of this
		// browser has to match the order of the campaign list.
		int iCamp = iRow;

		Window window = SwingUtilities.getWindowAncestor(browser);

		getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);

		return contextualMenuItems;
	}


	private void getDemoCampaignMenuEntries(List<IRvMenuItem> contextualMenuItems, int iCamp, Window window) {
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
		RvTranslation trAdd = new RvTranslation("ContextualMenuManager.addNew", new RvTranslation("ContextualMenuManager.campaign"));
		// The add, duplicate, delete and set-active actions capture the index iCamp and resolve it
		// only when clicked. The properties action keeps the campaign object itself.
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(trAdd, "DAC/contextmenu/attach_front.png", () -> {
			hDemoMan.addCampaign(-1, null);
		});
		contextualMenuItems.add(menuItem);
		RvTranslation trMain = new RvTranslation("ContextualMenuManager.duplicate", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
		menuItem = new RvPopupMenu.RvMenuItem(trMain, "DAC/contextmenu/attach_front.png", () -> {
			hDemoMan.duplicateCampaign(iCamp);
		});
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());

		// Delete is offered only while more than one campaign exists and only for a campaign other
		// than the active one, so the active campaign can never be removed from here.
		if (hDemoMan.getCampaigns().size() > 1 && camp != hDemoMan.getActiveCampaign()) {
			RvTranslation trDelete = new RvTranslation("ContextualMenuManager.delete", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvPopupMenu.RvMenuItem(trDelete, "DAC/contextmenu/attach_front.png", () -> {
				hDemoMan.removeCampaign(iCamp);
			});
			contextualMenuItems.add(menuItem);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
		// Set-active is skipped when this index is already the active campaign.
		if (hDemoMan.getActiveCampaignIndex() != iCamp) {
			RvTranslation trActive = new RvTranslation("ContextualMenuManager.setActive", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvPopupMenu.RvMenuItem(trActive, "DAC/contextmenu/attach_front.png", () -> {
				hDemoMan.setActiveCampaign(iCamp);
			});
			contextualMenuItems.add(menuItem);
		}
		RvTranslation trProp = new RvTranslation("ContextualMenuManager.properties", camp.getName());
		menuItem = new RvPopupMenu.RvMenuItem(trProp, "DAC/contextmenu/attach_front.png", () -> {
			showCampProp(window, camp);
		});
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}


	private void showCampProp(Window winParent, RvDemoCampaign camp) {
		DemoCampaignDialog dlgDemo = new DemoCampaignDialog(winParent, camp);
		dlgDemo.doModal();
	}


	public List<IRvMenuItem> getContextualMenuItems_RegionStructureNode(RvStructureNode node, RvTreeBrowser browserTree) {
		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		IRvRegion region = ((RvRegionStructureNode)node).getRegion();
		RvDemoManager hDemoMan = RvDemoManager.getInstance();

		int iColumn = browserTree.getSelectedColumn();
		// The view index is converted to the model index so that dragging columns into a new order
		// still resolves to the same campaign.
		iColumn = browserTree.convertColumnIndexToModel(iColumn);

		// The first column, or no selected column, gets no campaign entries. An RvDEItem region
		// supplies its own menu here, and any other region gets an empty list.
		if (iColumn <= 0) {
			return region instanceof RvDEItem ? ((RvDEItem)region).getContextualMenuItems(browserTree) : contextualMenuItems;
		}

		if (node instanceof RvDemoRegionStructureNode) {
			// Model column 0 holds the region itself and each later column is one campaign, so
			// model column 3 maps to campaign index 2.
			int iCamp = iColumn - 1;
			RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);

			// An unknown campaign index is logged and only the entries gathered so far are
			// returned.
			if (camp == null) {
				Rvlog.logger.error(Translation.getString("ContextualMenuManager.cannotFindCamapignIndex") + iCamp);

				return contextualMenuItems;
			}

			// Region-specific campaign entries come first, followed by the generic campaign
			// entries for that same campaign.
			hDemoMan.addToContextMenu(contextualMenuItems, region, camp);

			Window window = SwingUtilities.getWindowAncestor(browserTree);
			getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);
		}

		return contextualMenuItems;
	}




	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvGroupStructureNode(RvConfigurationManager configMgr) {
		// The node is read under the key "ITEM" and the originating component under "COMPONENT".
		// The component is passed on to the panorama and POC entries.
		RvGroupStructureNode gsnode = (RvGroupStructureNode) configMgr.getConfigurationItem("ITEM");
		Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");

		MySurveyAppState appState = getAppState();
		RvProject project = RvProjectManager.getRelatedProject(gsnode, RvProject.class);
		RvGroupStructure groupStructure = project.getGroupStructure();
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		RvDEItemGroup group = gsnode.getItemGroup();

		// A node without a group returns the project menu in site mode and null otherwise, so
		// callers have to accept a null menu.
		if (group == null) {
			if (RvProjectManager.getCurrent().isModeSite())
				return project.getProjectContextualMenu(true, null);
			return null;
		}

		RvDEItemGroup currentActiveGroup = RvSelectionManager.getActiveGroup(true);
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();

		RvTranslation itemText = null;

		// #### TITLE
		String itemTitle = group.name();
		// The group name is shown verbatim, not looked up as a translation key.
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(itemTitle));
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);

		// #### PRIMARY operations
		boolean validAccess = project.isValid();
		boolean restrictedAccess = project.isRestrictedAccess();

		// Without valid or unrestricted access, the menu is just the title plus one disabled
		// explanatory entry, and every other section is skipped.
		if (!validAccess) {
			menuItem = new RvPopupMenu.RvMenuItem("ContextualMenuManager.accessImpossible", null);
			menuItem.disable();
			contextualMenuItems.add(menuItem);
			return contextualMenuItems;
		}
		if (restrictedAccess) { // TODO make more robust (add more rights checks ?)
			menuItem = new RvPopupMenu.RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
			menuItem.disable();
			contextualMenuItems.add(menuItem);
			return contextualMenuItems;
		}

		contextualMenuItems.add(new RvPopupMenu.Separator());

		// #### SETTING GROUP
		if (group.canBeSetAsActiveGroup() && (currentActiveGroup == null || group != currentActiveGroup)) {
			itemText = new RvTranslation("ContextualMenuManager.ttc.setActive");
			RvProjectManager projectManager = RvProjectManager.getCurrent();
			menuItem = new RvPopupMenu.RvMenuItem(itemText, true, "icons/contextmenu/check.png", () -> {
				projectManager.setActiveProjectAndGroup(gsnode, null, 0, true);
			});
			contextualMenuItems.add(menuItem);
		}

		// #### CREATION
		RvGroupBrowser browser = appState.groupBrowser();

		if (group.allowsOperation(4) && browser != null) {
			itemText = new RvTranslation("ContextualMenuManager.ttc.newGroup");
			Runnable r = () -> {
				String groupPrefix = Translation.getString("DF_TreeGroupView.ttc.0");
				browser.processNewGroupCreation(groupPrefix, project);
			};

			menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/group_add.png", r);
			contextualMenuItems.add(menuItem);
		}

		// #### FOLD/UNFOLD
		RvGroupStructureNode parentNode = gsnode.parent();
		String path = parentNode.pathRelativeToOperationalRoot();
		String path2 = parentNode.pathRelativeTo(parentNode.parent());

		if (!path.equals(path2) && browser != null && parentNode != null) {
			itemText = new RvTranslation("ContextualMenuManager.ttc.foldparent");
			Runnable r = () -> {
				browser.collapse(parentNode);
			};

			menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/fullfold.png", r);
			contextualMenuItems.add(menuItem);
		}

		contextualMenuItems.add(new RvPopupMenu.Separator());

		// #### ADDITIONAL operations

		// ########## SHOW IN PANORAMAS ##########
		addEntriesGroupView360(contextualMenuItems, group, fromThisComponent);
		addEntriesGroupView2D(contextualMenuItems, group);
		addEntriesGroupView3D(contextualMenuItems, group);
		addEntriesGroupBatch(contextualMenuItems, group);

		// ########## ANIMATED OBJECTS ##########
		if (Feature.PLANNING.isAvailable()) {
			if (appState.getMy4DModule() != null) {
				RvMy4DModule my4dModule = appState.getMy4DModule();
				String animatedObjectIds = (String) group.getMetadata("KEY_ANIMATED_OBJECT");
				// The label switches between add and remove depending on the KEY_ANIMATED_OBJECT
				// metadata, but both labels run the same helper call.
				itemText = (animatedObjectIds == null) ? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes") : new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");

				Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule, group);
				RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
				contextualMenuItems.add(menuitem);

				addSeparatortoContextualMenu(contextualMenuItems);

				// Locating and remote control are offered only for a group that already carries
				// animated-object metadata.
				if (animatedObjectIds != null) {
					itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");

					Runnable r1 = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, group);
					RvPopupMenu.RvMenuItem menuitem1 = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r1);
					contextualMenuItems.add(menuitem1);

					addSeparatortoContextualMenu(contextualMenuItems);

					if (Feature.MY4D_EXTENDED.isAvailable()) {
						// ########## REMOTE CONTROL OBJECTS ##########
						String remoteControlObjectIds = (String) group.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
						// Only an add entry exists for remote control, and it is offered only
						// while KEY_REMOTE_CONTROL_OBJECT is unset.
						if (remoteControlObjectIds == null) {
							itemText = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
							Runnable r2 = () -> RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, group);
							RvPopupMenu.RvMenuItem item1 = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r2);
							contextualMenuItems.add(item1);
						}
					}
				}
			}
		}



		// Plugin entries go after the planning section and before the copy, lock, transform and
		// delete sections.
		appState.getPluginManager().appendContextualMenu(gsnode, contextualMenuItems);

		// #### COPY INTO DATABASE
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS) {
			if (RvDE.isTransient(group))
				addEntryCopyTransientToDB(appState, groupStructure, contextualMenuItems, group);
			else
				addEntryCopyToDB(gsnode, groupStructure, contextualMenuItems, group, current_root_group_MY_OBJECTS);
		}

		// #### COPY / REPLICATE STRUCTURE (only for normal, non-transient groups)
		if (!group.isSystemGroup() && group != current_root_group_MY_OBJECTS && !RvDE.isTransient(group)) {
			if (parentNode != null && parentNode.getItemGroup() != null && parentNode.getItemGroup().allowsOperation(4)) {
				RvGroupStructureNode destgsnode = parentNode;
				itemText = new RvTranslation("ContextualMenuManager.ttc.copygroup");
				// The copy goes into the parent, so it becomes a sibling. A group named "Walls"
				// yields "Walls (copy)", or "Walls (struct)" when only the structure is
				// replicated.
				Runnable r = () -> appState.copyGroup(gsnode, destgsnode, true, group.name() + " (copy)", false);

				menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
				contextualMenuItems.add(menuItem);

				itemText = new RvTranslation("ContextualMenuManager.ttc.replicatestructure");
				r = () -> appState.copyGroup(gsnode, destgsnode, false, group.name() + " (struct)", true);

				menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
				contextualMenuItems.add(menuItem);
			}
		}

		// #### LOCK
		addLockGroupEntry(gsnode, contextualMenuItems, group, parentNode);

		// The transform editor is available only for groups that can be locked and are currently
		// unlocked.
		boolean enabled = group.canLock() && !group.isLocked();
                itemText = new RvTranslation("ContextualMenuManager.ttc.transform");
		Runnable r;

		// A disabled entry still needs a runnable, so RvDebug::doNothing fills that role and
		// setEnabled blocks clicks.
		if (enabled)
			r = () -> launchTransformEditor(group, group.getRelatedProject());
		else
			r = RvDebug::doNothing;

		menuItem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/translation.png", r);
		menuItem.setEnabled(enabled);
		contextualMenuItems.add(menuItem);


		addEntryAssemble(group, current_root_group_MY_OBJECTS, contextualMenuItems);


		// #### DELETION
		contextualMenuItems.add(new RvPopupMenu.Separator());

		if (group.enableDelete()) {
			itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroup");
			Runnable r1 = () -> appState.callItemGroupDeletion(group);

			menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/pouby.png", r1);
			contextualMenuItems.add(menuItem);
		}

		createManagerMenuEntries(gsnode, fromThisComponent, contextualMenuItems);

		createPOCMenuEntries(gsnode, fromThisComponent, contextualMenuItems);

		boolean bWithPOC_EIFFAGE = false;
		if (bWithPOC_EIFFAGE)
			createPOCMenuEntries_EIFFAGE(gsnode, fromThisComponent, contextualMenuItems);


		return contextualMenuItems;
	}




	private void addEntryCopyTransientToDB(MySurveyAppState appState, RvGroupStructure groupStructure, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group) {
		if (group.relatedTransientData() == null)
			return;
		RvTransientData data = group.relatedTransientData();

		// Copying is offered only for writable transient data and only on its root group (the one
		// whose id equals rootGroupId). Subgroups of the transient data get no entry.
		if (!data.bReadOnly && data.rootGroupId == (int) group.id()) {
			RvGroupStructureNode transientRootGroup = groupStructure.getGroupNodeById(data.rootGroupId);
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
			Runnable r = () -> appState.putTransientGroupInUserDatabase(transientRootGroup);

			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			contextualMenuItems.add(menuItem);
		}
	}


	private void addEntryCopyToDB(RvGroupStructureNode gsnode, RvGroupStructure groupStructure, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS) {
		RvGroupStructureNode gsnodeImport = groupStructure.getFirstGroupNodeBySystemId(RvSystemDef.SystemGroup.ImportedFiles);

		// Only direct children of the imported-files system group qualify. The action moves the
		// node under the My Objects root instead of copying it.
		if (gsnodeImport != null && group.getParent() == gsnodeImport.getItemGroup()) {
			RvGroupStructureNode destgsnode = current_root_group_MY_OBJECTS.getGroupStructureNode();
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
			Runnable r = () -> groupStructure.moveGroupNode(gsnode, destgsnode, true);

			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			contextualMenuItems.add(menuItem);
		}
	}


	private void addEntriesGroupView360(List<IRvMenuItem> contextualMenuItems, RvDEElement element, Object fromThisComponent) {

		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showinPanos");
		Runnable r = () -> element.setDrawnOnPovView(true, true);
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/view_on.png", r);
		contextualMenuItems.add(menuItem);

		itemText = new RvTranslation("ContextualMenuManager.ttc.hideinPanos");
		Runnable r1 = () -> element.setDrawnOnPovView(false, true);
		menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/view_off.png", r1);
		contextualMenuItems.add(menuItem);


		itemText = new RvTranslation("ContextualMenuManager.ttc.localize");
		String iconPath = "icons/contextmenu/localize.png";
		// Localizing uses the precise best-locator autocompute setting.
		Runnable r2 = () -> getAppState().showElementInPov(element, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
		menuItem = new RvPopupMenu.RvMenuItem(itemText, true, iconPath, r2);
		contextualMenuItems.add(menuItem);


		String iconPath1 = "icons/contextmenu/localize_optimize.png";
		RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.ttc.bestLocator_Optimize"), iconPath1);
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		// The first call yields an entry only when no best-locator info exists yet. The forced
		// call yields one for any unlocked element.
		IRvMenuItem mi = menuCalculateBestLocator(element, false, false);
		if (mi != null)
			subMenuItems.add(mi);
		mi = menuCalculateBestLocator(element, true, false);
		if (mi != null)
			subMenuItems.add(mi);

		mi = menuClearBestLocator(element);
		if (mi != null)
			subMenuItems.add(mi);

		mi = menuAssignBestLocator(element, fromThisComponent);
		if (mi != null)
			subMenuItems.add(mi);

		mgLocalize.add(subMenuItems);

		// The submenu is added only when at least one sub-entry survived, but the trailing
		// separator is always added.
		if (!subMenuItems.isEmpty())
			contextualMenuItems.add(mgLocalize);

		contextualMenuItems.add(new RvPopupMenu.Separator());
	}


	/**
	 * Returns null when no entry applies, and callers then leave it out of the submenu.
	 */
	private RvPopupMenu.RvMenuItem menuCalculateBestLocator(@NotNull RvDEElement element, boolean bForceCalculation, boolean isdefault) {
		// We disable the entries if the element is locked
		if (element.isLocked())
			return null;

		// We disable the calculation of a precise best locator if the element already carries an exact best view locator info.
		if (!bForceCalculation)
			if (element.hasBestVisibleLocatorInfo())
				return null;

		// Different label whether the view is computed for the first time or recomputed.
		String str = bForceCalculation ? "ContextualMenuManager.ttc.bestLocator_Recalculate" : "ContextualMenuManager.ttc.bestLocator_CalculateMissing";
		if (element instanceof RvDEItem && element.hasBestVisibleLocatorInfo() == false)
			str = "ContextualMenuManager.ttc.bestLocator_Calculate";

		RvTranslation itemText = new RvTranslation(str);

		Runnable r = () -> {
			// The helper may return no task, in which case the click does nothing.
			RvTask task = BestVisibleLocatorHelper.createBestVisibleLocatorTask(element, bForceCalculation, false, RvAppState.getCurrent().mainProgressBar());
			if (task != null)
				task.execute();
		};

		return new RvPopupMenu.RvMenuItem(itemText, isdefault, "noicon.png", r);

	}

	private RvPopupMenu.RvMenuItem menuClearBestLocator(@NotNull RvDEElement element) {
		// We disable the entries if the element is locked
		if (element.isLocked())
			return null;

		// If the element has no valid info for its best locator, then disable this entry
		if (element instanceof RvDEItem)
			if (element.hasBestVisibleLocatorInfo() == false)
				return null;

		// Set Entry
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.bestLocator_Clear");
		Runnable r = () -> {
			RvTask task = BestVisibleLocatorHelper.createClearBestVisibleLocatorTask(element, RvAppState.getCurrent().mainProgressBar());
			if (task != null)
				task.execute();
		};

		return new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
	}



}
