package beltatra;

import IO.Export_import_Objects;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvProgressMulti;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import campaign.RvAcquisitionCampaign;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvDemoManager;

import io.LocSourceType;
import io.files.GroupFileFormat;
import io.project.IRvProject;

import java.awt.Point;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import octree.RvOctreeContext;
import pov.RvLocator;
import rv3D.Reflect;

import tasks.RvTask;

import util.HTMLformat;
import util.HyperPath;
import util.RvDebug;
import util.RvNonTranslation.LazyTempTranslation;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItemGroup;
import util.components.popup.RvPopupMenu.RvMenuTitleItem;
import util.components.popup.RvPopupMenu.Separator;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;

public class ContextualMenuManager extends RvContextualMenuManager {

	/**
	 * Always returns an empty list.
	 */
	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvAcquisitionCampaign(RvConfigurationManager configMgr) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		this.getAppState();
		configMgr.get("ITEM", RvAcquisitionCampaign.class);

		return contextualMenuItems;
	}


	/**
	 * Always adds the title and a separator once a site browser exists. An invalid or restricted
	 * project gets only a disabled notice and no actions.
	 */
	protected void addEntriesNode(ArrayList<IRvMenuItem> vEntries, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent) {
		
		if (appState.siteBrowser() == null) {
			return;
		}

		IRvProject project = RvProjectManager.getRelatedProject(siteNode);
		String itemText = siteNode.name();
		IRvMenuItem menuItem;
		menuItem = new RvMenuTitleItem(new LazyTempTranslation(itemText), "icons/treetable/pastille.png");
		menuItem.noTranslate();
		vEntries.add(menuItem);
		
		vEntries.add(new Separator());
		
		if (!project.isValid()) {
			menuItem = new RvMenuItem("ContextualMenuManager.accessImpossible", null);
			menuItem.disable();
			vEntries.add(menuItem);
			
			return;
		}
		
		if (project.isRestrictedAccess()) {
			menuItem = new RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
			menuItem.disable();
			vEntries.add(menuItem);
			
			return;
		}
		
		
		this.addNodeEntries(vEntries, siteNode);
		this.addCollapseEntry(vEntries, appState, siteNode, canCollapseParent);
		this.addPointCloudEntry(vEntries, siteNode);
		
	}

	protected void addNodeEntries(List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode) {
		boolean isProject = siteNode.isProject();
		RvProject project = siteNode.getRelatedProject();
		
		int iNum = vEntries.size();
		if (isProject) {
			List<IRvMenuItem> vProjectEntries = project.getProjectContextualMenu(false, siteNode);
			vEntries.addAll(vProjectEntries);
			iNum = vEntries.size();
		} else {
			// Level entries in order: new level, POV entries (editor mode), convert (editor mode),
			// delete.
			RvProject.addNewLevelEntry(vEntries, siteNode);
			this.addNodePOVEntry(vEntries, siteNode);
			this.createConvertLevelEntry(vEntries, siteNode);
			
			this.createDeleteNodeEntry(vEntries, siteNode);
			
			// A separator is added only if at least one level entry was added. iNum is then reset
			// so the export entry gets its own separator check.
			if (iNum != vEntries.size()) {
				vEntries.add(new Separator());
				iNum = vEntries.size();
			}
		}
		
		this.createEntryExportPovCSV(vEntries , siteNode);
		
		// A separator follows only if the export entry was actually added.
		if (iNum != vEntries.size()) {
			vEntries.add(new Separator());
		}
	}
	
	private void createDeleteNodeEntry(List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode) {
		
		if (!siteNode.allowsDelete()) {
			return;
		}

		// The delete entry is always set apart by its own leading separator.
		vEntries.add(new Separator());

		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerDeleteLevel");
		String itemIcon = "icons/contextmenu/delete.png";
		
		Runnable r = () -> {
				this.getAppState().callNodeDeletion(siteNode);
			};
		
		RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r);
		vEntries.add(menuItem);
	}

	protected void addCollapseEntry(List<IRvMenuItem> contextualMenuItems, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent) {
		if (canCollapseParent && siteNode.parent() != null) {
			String itemText = "ContextualMenuManager.ttc.foldparent";
			Runnable r = () -> {
				appState.siteBrowser().collapse(siteNode.parent());
			};
			RvMenuItem menuItem = new RvMenuItem(itemText, "icons/contextmenu/fullfold.png", r);
			contextualMenuItems.add(menuItem);
		}
	}

	
	
	
	
	protected void addPointCloudEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode) {
		// Needs the point-cloud feature, plus either the POC features or a development
		// environment.
		if (!Feature.POINT_CLOUD.isAvailable() || !(Feature.POCFeatures.isAvailable() || RvDebug.isDevelopmentEnvironment())) {
			return;
		}
		
		RvBoundingBox bb = siteNode.getBoundingBox();
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		RegionContainer cont = manClipping.getFirstContainer(bb);
		
		// An existing container for this bounding box means the node is already isolated, so the
		// entry removes it. Otherwise a new container is built and the same toggle adds it.
		boolean bIsIso = (cont != null);
		if (!bIsIso) {
			cont = new ClippingContainer(bb, siteNode.getRelatedProject());
		}
		
		RvTranslation trPrefix = new RvTranslation(bIsIso ?
					"ContextualMenuManager.stopIsolating" :
					"ContextualMenuManager.isolate");
		RvTranslation trPointCloud = new RvTranslation("ContextualMenuManager.inPointCloud", trPrefix);
		
		ClippingContainer ev = (ClippingContainer) cont;
		Runnable rIso = () -> {
				manClipping.toggleInList(ev, false);
			};
		
		RvMenuItem menuIso = new RvMenuItem(trPointCloud, "", rIso);
		
		contextualMenuItems.add(menuIso);

		contextualMenuItems.add(new Separator());
	}
   


	private void createConvertLevelEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		if (nodeLevel == null || !this.getAppState().getEditorMode()) {
			return;
		}

		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerConvertLevel");
		String itemIcon = "icons/toolbar/managerSave.png";
		
		Runnable r = () -> {
			RvTask task = new RvTask();
			
			IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif(
					"", RvTranslation.getString("RvLocatorDemolitionInfo.newStation", "Batch"), 0.f);
			task.setNotif(notif);
			
			RvSiteStructure ss = nodeLevel.getRelatedSiteStructure();
			// A missing site structure counts as failure. The site structure file is saved and the
			// selection refreshed only on success, but the notification is finished either way.
			boolean bSuccess = (ss != null && ss.batchConvertNodes(nodeLevel, true, task));
			
			if (bSuccess) {
				RvProjectManager.getCurrent().saveSiteStructureFile(nodeLevel.getRelatedProject(), true, notif);
				RvSelectionManager.getCurrent().refreshPM();
			}
			
			notif.finish();
		};
		
		// Conversion runs on its own thread, so the click returns at once while the batch works.
		// The Thread object is created once, when this menu is built.
		RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, new Thread(r)::start);
		contextualMenuItems.add(menuItem);
	}

	private void addNodePOVEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		if (!this.getAppState().getEditorMode()) {
			return;
		}
		RvTranslation tr;
		IRvMenuItem menuItem;
		
		
		tr = new RvTranslation("ContextualMenuManager.ttc.handlerEmptyPOV");
		menuItem = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", nodeLevel::addLocatorIncomplete);
		contextualMenuItems.add(menuItem);
		
		
		
		tr = new RvTranslation("ContextualMenuManager.ttc.handlerAddPOV");
		menuItem = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> this.getAppState().getCore().openImportPanoDlg(nodeLevel));
		contextualMenuItems.add(menuItem);
		
		
		
		tr = new RvTranslation(
				Feature.MSCREATOR_SCAN.isAvailable() ? "ContextualMenuManager.ttc.handlerImportPOV"
						: "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly"
			);
		// The notification is finished as soon as importLocatorsExternal returns.
		menuItem = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> {
					IRvNotifProgress notif = this.getAppState().getCore().importLocatorsExternal(nodeLevel);
					notif.finish();
			});
		contextualMenuItems.add(menuItem);

	}
	
	
	
	
	
	private void createEntryExportPovCSV(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		// Export is offered only for a non-null node and never on touch-screen setups.
		if (!((nodeLevel != null) && !Feature.TOUCH_SCREEN.isAvailable())) {
			return;
		}

		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerExportCSV");
		RvMenuItem menuItem = new RvMenuItem(tr, false, "icons/toolbar/managerExportCSV",
				() -> Export_import_Objects.exportPovsRecursively(GroupFileFormat.CSV, nodeLevel, tr));
		contextualMenuItems.add(menuItem);
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructurePov(RvConfigurationManager configMgr) {
		MySurveyAppState appState = this.getAppState();
		RvSiteStructurePov sspov = (RvSiteStructurePov) configMgr.getConfigurationItem("ITEM");
		
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		
		IRvMenuItem menuItem;
		RvSiteStructureNode parentNode = sspov.getParent();
		
		
		
		String itemText;
		String sparent = "";
		if (parentNode != null) {
			sparent = parentNode.name();
		}
		
		// Title shows the POV and its parent level, e.g. "P12    { Level 1 }". With no parent, the
		// braces are empty.
		itemText = sspov.getName() + "    { " + sparent + " }";
		menuItem = new RvMenuTitleItem(new LazyTempTranslation(itemText), "icons/treetable/icone-oeil-treetable-only.png");
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
		
		
		
		// Folding needs both a site browser and a parent level.
		if ((appState.siteBrowser() != null) && (sspov.getParent() != null)) {
			itemText = "ContextualMenuManager.ttc.foldplancher";
			Runnable r = () -> appState.siteBrowser().collapse(sspov.getParent());
			menuItem = new RvMenuItem(itemText, "icons/contextmenu/fullfold.png", r);
			contextualMenuItems.add(menuItem);

			contextualMenuItems.add(new Separator());
		}
		
		createOpenPanelPOVEntries(contextualMenuItems, sspov);
		createLocatePov2DEntry(sspov, contextualMenuItems);
		
		// POI locators get no 3D entry at this level. When no scan view applies, it is nested in
		// the open group instead.
		if (sspov.locator().getSourceType() != LocSourceType.POI) {
			createLocate3DEntry(sspov.locator(), null, contextualMenuItems);
		}
		
		createDeletePovEntry(contextualMenuItems, sspov);
		createConvertPovEntry(contextualMenuItems, sspov);

		return contextualMenuItems;
	}

	private void createFolderPovEntry(RvMenuItemGroup openItemGroup, RvLocator loc) {

			RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.exploreDisk");
			String itemIcon = "icons/contextmenu/localize.png";
			Runnable r = () -> {
					Path path = loc.getPathRootDir();
					HyperPath.open(path);

				};
			RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r);
			openItemGroup.add(menuItem);
	}
	

	private void createDeletePovEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructurePov sspov) {
		if (!sspov.isDeletable()) {
			return;
		}
		
		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerDeletePOV");
		String itemIcon = "icons/contextmenu/delete.png";
		Runnable r = () -> {
				this.getAppState().callLocatorDeletion(sspov);
			};
		RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());

	}

	private void createConvertPovEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructurePov sspov) {
		final RvLocator loc = sspov.locator();
		if (!((loc != null) && sspov.isConvertable() && this.getAppState().getEditorMode())) {
			return;
		}

		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerConvertPOV");
		String itemIcon = "icons/properties/link_green.png";
		
		Runnable r = () -> {
			RvTask task = new RvTask();
			
			IRvNotifProgress notif = RvDemoManager.getInstance().getDemoProgressNotif(
					RvTranslation.getString("RvLocatorDemolitionInfo.newStation", loc.getName()));
			task.setNotif(notif);
			
			RvProgressMulti progMain = new RvProgressMulti(null, 1);
			// Forwards the task's progress to the notification, passing a null description as
			// null.
			progMain.setCallback((fProg, trDesc) -> {
					notif.accept(fProg, trDesc == null ? null : trDesc.toString());
				});
			task.setProg(progMain);
			
			// Progress is reported on a 0–100 scale: 1 at start, 100 once convertPOV returns.
			notif.accept(1.f, null);
			
			sspov.convertPOV(task);
			
			notif.accept(100.f, "Completed");
			
			RvSelectionManager.getCurrent().refreshPM();
		};
		
		RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, new Thread(r)::start);
		contextualMenuItems.add(menuItem);
		
		contextualMenuItems.add(new Separator());
	}

	private void createSubEntriesForPanelSelection(final RvMenuItemGroup menuItemGroup, final RvSiteStructurePov sspov,
			final boolean isEntriesForUHD, final Icon icon) {
		if (menuItemGroup == null) {
			Rvlog.logger.debug("menuItemGroup is not initialized !");
			return;
		}

		RvPanelPointOfView last_panel = RvPanelPointOfView.getLatestActive();
		RvPanelPointOfView[] allPanelPov = RvPanelPointOfView.all();
		
		RvMenuItem menuItem;
		RvTranslation itemText;
		
		final MySurveyAppState appState = this.getAppState();
		for (RvPanelPointOfView panel : allPanelPov) {
			// Each panel gets its own configuration so every closure opens with its own
			// "COMPONENT".
			RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItem("SITE LEVEL COMPONENT", null);
			params.setConfigurationItem("STATION ITEM", sspov.getPovItem());
			params.setConfigurationItem("LOCATOR", sspov.locator());
			params.setConfigurationItem("PARENT PANEL", null);
			params.setConfigurationItem("SMOOTH MODE", RvAppState.SETTING_WITH_SMOOTH_TRANSITION);
			params.setConfigurationItem("COMPONENT", panel);
			
			Runnable r = () -> {
					if (panel != null) {
						// This sets the panel's high-res preference before opening it. The
						// preference also decides which subgroup is default the next time this
						// menu is built.
						panel.setHighResoLocatorPreferred(isEntriesForUHD);
					}
					appState.setPovPanel(params);
				};
			
			// The label uses a darker shade of the panel's color as an RGB hex string.
			String colorStr = HTMLformat.getRGBHexaFromColor(panel.customColor().darker());
			
			itemText = null;
			if (isEntriesForUHD) {
				itemText = new RvTranslation("ContextualMenuManager.ttc.openUhdInView"
						 , panel.customName(), colorStr);
			} else { // mode scan
				itemText = new RvTranslation("ContextualMenuManager.ttc.openScanInView", panel.customName()
						, colorStr);
			}
			
			boolean isDefaultItem;
			// The default entry is the latest active panel. If no panel has been active, the panel
			// named "red" (any case) is default.
			if (last_panel != null) {
				isDefaultItem = (last_panel == panel);
			} else {
				isDefaultItem = (panel.customName().equalsIgnoreCase("red"));
			}
			
			menuItem = new RvMenuItem(itemText, isDefaultItem,
					(icon != null) ? icon : menuItemGroup.getIcon(), r);
			
			menuItemGroup.add(menuItem);
		}
	}
	
	
	private void createOpenPanelPOVEntries(List<IRvMenuItem> contextualMenuItems, RvSiteStructurePov sspov) {
		RvLocator locator = sspov.locator();
		
		String localizeIconName = "icons/contextmenu/localize.png";
		
		RvPanelPointOfView lastPanel = RvPanelPointOfView.getLatestActive(); // may be null !
		
		RvPopupMenu.RvMenuItemGroup openItemGroup = new RvPopupMenu.RvMenuItemGroup(
				new RvTranslation("ContextualMenuManager.ttc.openLocator"), localizeIconName);
		
		boolean bPOI = (locator.getSourceType() == LocSourceType.POI);
		// Scan view applies to a UHD locator that has a standard version, or to a non-UHD, non-POI
		// locator with a preferred standard version. UHD view applies to a UHD locator or to one
		// with a high-res version.
		boolean scanDisplayAvailable = (locator.isUHD() && locator.getStandardVersion() != null)
				|| (!locator.isUHD() && !bPOI && locator.getPreferStandardVersion() != null);
		boolean uhdDisplayAvailable = (locator.isUHD()) || (locator.getHighResoVersion() != null);
		
		// With only one display mode, the panel entries go straight into the open group under that
		// mode's icon. With both modes, each mode gets its own subgroup.
		if (scanDisplayAvailable) {
			if (!uhdDisplayAvailable) {
				createSubEntriesForPanelSelection(openItemGroup, sspov, false, RvIconHelper
						.setImageIcon("", "icons/contextmenu/scan.png", 16));
			} else { // uhdDisplayAvailable == true
				RvMenuItemGroup scansItemGroup = new RvMenuItemGroup(
						new RvTranslation("ContextualMenuManager.ttc.scan"), "icons/contextmenu/scan.png");
				createSubEntriesForPanelSelection(scansItemGroup, sspov, false, null);
				openItemGroup.add(scansItemGroup);
				
				// Exactly one of the two subgroups ends up default. The scans group is default
				// unless the latest active panel exists and prefers high resolution; the UHD group
				// is default only in that case.
				if (lastPanel == null || !lastPanel.isHighResoLocatorPreferred() || !uhdDisplayAvailable) {
					scansItemGroup.setDefault(true);
				}
			}
		} else { // (scanDisplayAvailable == false)
			if (bPOI) {
				List<IRvMenuItem> vSubItems = new ArrayList<>();

				createLocate3DEntry(locator, null, vSubItems);

				if (!vSubItems.isEmpty()) {
					openItemGroup.add(vSubItems);
				}
			}
		}
		if (uhdDisplayAvailable) {
			if (!scanDisplayAvailable) {
				createSubEntriesForPanelSelection(openItemGroup, sspov, true, RvIconHelper
						.setImageIcon("", "icons/contextmenu/UHD.png", 16));
			} else { // uhdDisplayAvailable == true
				RvMenuItemGroup uhdItemGroup = new RvMenuItemGroup(
						new RvTranslation("ContextualMenuManager.ttc.uhd"), "icons/contextmenu/UHD.png");
				createSubEntriesForPanelSelection(uhdItemGroup, sspov, true, null);

				openItemGroup.add(uhdItemGroup);
				
				if ((lastPanel != null && lastPanel.isHighResoLocatorPreferred()) || !scanDisplayAvailable) {
					uhdItemGroup.setDefault(true);
				}
			}
		}
		
		createFolderPovEntry(openItemGroup, locator);
		
		if (openItemGroup.isEmpty()) {
			return;
		}
		
		openItemGroup.setDefault(true);
		contextualMenuItems.add(openItemGroup);
		
		contextualMenuItems.add(new Separator());
	}

	/**
	 * Appends panel entries in a fixed order: sequence selection, pick north, clipping, POC,
	 * detection. Clipping uses the active project, detection the given one.
	 */
	public void getContextualMenuItems_RvPanel(RvProject refProject,
			RvConfigurationManager configMgr, List<IRvMenuItem> contextualMenuItems) {

		RvPanel panel = (RvPanel) configMgr.getConfigurationItem("PANEL");
		Point mousePositionOnClick = (Point) configMgr.getConfigurationItem("MOUSE_POSITION");

		this.createSeqSelMenuEntries(null, contextualMenuItems);
		
		this.createPickNorth(configMgr, contextualMenuItems);
		
		this.createMenuClipping(RvSelectionManager.getActiveProject(), panel, mousePositionOnClick, contextualMenuItems);

		this.createPOCMenuEntries(panel, contextualMenuItems);

		this.createMenuDetect(refProject, panel, mousePositionOnClick, contextualMenuItems);
	}
	
	
	private void createPickNorth(RvConfigurationManager configMgr, List<IRvMenuItem> contextualMenuItems) {

		// Editor mode only; counts as false when there is no current app state.
		if (!(boolean) RvUtil.defaultIfNull(RvAppState.getCurrent(), RvAppState::getEditorMode, false)) {
			return;
		}
		
		Object obj = configMgr.getConfigurationItem("PANEL");
		// Only point-of-view panels have a locator to pick north from.
		if (!(obj instanceof RvPanelPointOfView)) {
			return;
		}
		
		RvPanelPointOfView panelPOV = (RvPanelPointOfView) configMgr.getConfigurationItem("PANEL");
		
		RvLocator locator = ((panelPOV == null) ? null : panelPOV.locator());
		if (locator == null) {
			return;
		}
		
		// The north angle is stored on the UHD locator: either this locator or its high-res
		// version. Without either, no entry is offered.
		RvLocator locUHD = locator.isUHD() ? locator : locator.getHighResoVersion();
		if (locUHD == null) {
			Rvlog.logger.error("Il faut être en UHD");
			return;
		}
		
		// The angle is computed from the mouse position when the menu is built. The click only
		// applies that stored value.
		double imageRotationatGivenPickedPoint = panelPOV.getNorthAngleFromMouse(locUHD);

		Runnable r = () -> {
				locUHD.setNorthAngle(imageRotationatGivenPickedPoint);
			};

		RvMenuItem menuItem = new RvMenuItem(
				new RvTranslation("ContextualMenuManager.ttc.pickNorthDir"), "", r);
		
		contextualMenuItems.add(menuItem);
	}

	

}
