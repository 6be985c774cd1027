/*
 * Turns a right-click on a tree node, a data item, a point of view or a view panel into an ordered
 * list of menu entries. The public and @Reflect entry points read their inputs from an
 * RvConfigurationManager under keys such as "ITEM", "COMPONENT", "PANEL" and "MOUSE_POSITION",
 * then call private section builders that append to one shared list. Feature flags, editor mode,
 * create mode and lock and access state decide at build time which sections appear. Every action
 * is a closure over values captured while building, so later clicks act on the objects seen when
 * the menu opened. A few actions run off the calling thread, through a new Thread or
 * CompletableFuture.
 */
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
import io.LocSourceType;
import java.awt.Point;
import javax.swing.ImageIcon;
import object.misc.RvSnapshotItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvGenericTubeItem;
import planning.RvMy4DPlanning;
import planning.my4DElement.volumes.RvMy4DVolumeHelper;
import pov.RvLocator;
import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.components.RvIconHelper;
import util.gen.RvTriplet;
import util.geom.RvMatrixTransformation;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;
import algo.detection.RvAlgoFerraillage;
import algo.segmentation.RvVoxelGrid;
import app.appstate.RvFunctionPOC;
import app.de.RvTransiantDataManager;
import demolition.RvClippingManager;
import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.volumes.RvGenericBoxItem;
import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;
import tuples.Points.Point3d;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.Separator;
import util.gen.RvUtil;
import algo.IRvElement4D;
import app.deitem.RvDEItemEvent;
import demolition.ClippingContainer;
import java.util.HashMap;
import java.util.Map;
import javafx.util.Pair;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import tools.Dialog_Transformation;
import util.config.RvConfiguration;
import lorranix.RegionContainer;
import algo.IRvRegion.IntersectMode;
import app.de.RvDEElement.ElementProperty;
import app.site.RvSiteStructureNode;
import clash.RvClashManager;
import demolition.RvClippingManager.ClippingState;
import io.project.IRvProject;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import javax.swing.JOptionPane;
import object.misc.RvTrihedronItem;
import object.obj3d.regions.RvHalfSpace;
import object.obj3d.volumes.RvEllipseItem;
import tuples.Vectors.Vector3d;
import util.components.popup.RvPopupMenu.RvMenuItemGroup;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.sequential.RvCylinderPlaneSelector;
import util.sequential.RvLineCylinderSelector;
import util.sequential.RvLinePlaneInterSelector;
import util.sequential.RvLinePlaneSelector;
import util.sequential.RvLineSphereSelector;
import util.sequential.RvPlaneSelector;
import util.sequential.RvPointLineSelector;
import util.sequential.RvPointPlaneSelector;
import util.sequential.RvSphere2PlaneSelector;
import util.sequential.RvSpherePlaneSelector;
import util.sequential.RvThreePlaneSelector;
import util.sequential.RvTwoLineSelector;
import util.sequential.RvTwoPlaneSelector;
import IO.Export_import_Objects;
import app.site.RvProgressMulti;
import app.site.RvSiteStructure;
import app.site.RvSiteStructurePov;
import campaign.RvAcquisitionCampaign;
import io.files.GroupFileFormat;
import java.nio.file.Path;
import javax.swing.Icon;
import util.HTMLformat;
import util.HyperPath;
import util.RvNonTranslation.LazyTempTranslation;
import util.components.popup.RvPopupMenu.RvMenuTitleItem;
import util.gen.RvBoundingBox;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import octree.RvPointCloudOctreeNode;
import pov.RvPov;
import pov.panoramic.errorCodes;
import resource.RvDepthBuffer;
import util.gen.RvUtilClipboard;
import util.indexation.IRvSpatialIndexingRecord;
import util.opencv.RvPathline;
import util.picking.RvPickPointInfo;
import IO.ImportImagePano;
import io.files.FileFormatStyle;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import main.MySurvey_Core;
import object.obj3d.volumes.RvSphereItem;
import preferences.DemoPatternDialog;
import resource.RvDepthBufferPanoHelper;
import tuples.Matrices.Mat4d;
import tuples.Points.Point3f;
import util.IFileChooser.FileSelectionResult;
import util.IFileChooser.SelectMode;
import util.browser.JFXFileChooser;
import util.gen.RvBoundingBox2D;
import util.indexation.RvOctreeSerializer;
import util.picking.RvUtilPicking;
import util.pointcloud.RvPointCloudNormalCalculator;
import algo.detection.RvAlgoRail;
import algo.detection.RvDetectionFactory;
import util.sequential.RvRailRailSelector;
import util.sequential.RvSphere4PointsSelector;

/**
 * Builds the contextual menu entries for data elements, items and groups. Each entry pairs a
 * translation key, an icon path and a Runnable that runs only when the entry is chosen, so state
 * read while building the menu is what the action later uses.
 * <p>
 * Every helper appends to the caller's list, so the order of calls is the order of entries in the menu.
 * <p>
 * selon l'interface courante et le fait qu'un ou plusieurs objets soient sélectionnés
 * on affiche le menu contextuel adéquat avec les bons menus.
 */
// Offers the utilities necessary for the building of the contextual popup menus.
@SuppressWarnings("serial")
public class ContextualMenuManager extends RvContextualMenuManager {

	/**
	 * Icon paths kept as constants; addLockGroupEntry writes the same two padlock paths as
	 * literals, so a change to either constant must be repeated there.
	 */
	public static final String ICON_LOCK_PNG = "icons/contextmenu/padlock-black.png";
	public static final String ICON_UNLOCK_PNG = "icons/contextmenu/padlock-open-white.png";
	/**
	 * Path of the icon the detection sub-menus also write as a literal, next to the toolbar POC
	 * icon that every POC sub-menu group uses.
	 */
	public static final String ICON_MS_PNG = "icons/contextmenu/poc.png";
	public static final String ICON_POC_PNG = "icons/toolbar/POC.png";


	@Override
	@NotNull
	public MySurveyAppState getAppState() {
		// Narrows the base class's app state to the concrete type every builder here relies on; a
		// base state of another RvAppState subtype would throw ClassCastException on the first
		// call.
		return (MySurveyAppState) super.getAppState();
	}


	public ContextualMenuManager(@NotNull RvAppState appState) {
		// requireNonNull throws before the base constructor stores the state, so a manager never
		// exists with a null app state.
		super(Objects.requireNonNull(appState));

		// Hands this instance's builders to the two demolition node classes as static callbacks,
		// so those tree nodes ask this manager for their menus from then on.
		RvDemoCampaignStructureNode.setCallBack(this::getContextualMenuEntries_RvDemoCampaignStructureNode);
		RvDemoRegionStructureNode.setCallBack(this::getContextualMenuItems_RegionStructureNode);
	}


	public List<IRvMenuItem> getContextualMenuEntries_RvDemoCampaignStructureNode(RvStructureNode node, RvTreeBrowser browser) {
		// The node argument is never read; the campaign is chosen only from the browser's selected
		// row.
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// The selected row is used directly as the campaign index: row 2 means campaign 2, so the
		// tree's row order must match the demolition manager's campaign order.
		int iRow = browser.getSelectedRow();
		int iCamp = iRow;

		// The window ancestor becomes the parent of the properties dialog opened by the last
		// entry.
		Window window = SwingUtilities.getWindowAncestor(browser);

		getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);

		return contextualMenuItems;
	}


	private void getDemoCampaignMenuEntries(List<IRvMenuItem> contextualMenuItems, int iCamp, Window window) {
		// Appends, in this order: add, duplicate, separator, an optional delete plus separator, an
		// optional set-active, properties, separator. camp.getName() is called at once, so iCamp
		// must name an existing campaign.
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);
		// Labels nest one translation inside another, so the word for campaign is translated on
		// its own and inserted as an argument.
		RvTranslation trAdd = new RvTranslation("ContextualMenuManager.addNew", new RvTranslation("ContextualMenuManager.campaign"));
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(trAdd, "DAC/contextmenu/attach_front.png", () -> {
			hDemoMan.addCampaign(-1, null);
		});
		contextualMenuItems.add(menuItem);
		// Duplicate, delete and set-active capture the index iCamp, while properties captures the
		// campaign object itself, fetched when the menu was built.
		RvTranslation trMain = new RvTranslation("ContextualMenuManager.duplicate", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
		menuItem = new RvPopupMenu.RvMenuItem(trMain, "DAC/contextmenu/attach_front.png", () -> {
			hDemoMan.duplicateCampaign(iCamp);
		});
		contextualMenuItems.add(menuItem);
		// Separates creation entries from the entries that change or remove this campaign.
		contextualMenuItems.add(new RvPopupMenu.Separator());

		// Delete is offered only when another campaign would remain and this one is not active.
		// Example: two campaigns with index 1 active gives delete on campaign 0 only; with a
		// single campaign delete never appears.
		if (hDemoMan.getCampaigns().size() > 1 && camp != hDemoMan.getActiveCampaign()) {
			RvTranslation trDelete = new RvTranslation("ContextualMenuManager.delete", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvPopupMenu.RvMenuItem(trDelete, "DAC/contextmenu/attach_front.png", () -> {
				hDemoMan.removeCampaign(iCamp);
			});
			contextualMenuItems.add(menuItem);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
		// The active campaign is compared by index here but by identity in the delete test above;
		// both leave the active campaign without that entry.
		if (hDemoMan.getActiveCampaignIndex() != iCamp) {
			RvTranslation trActive = new RvTranslation("ContextualMenuManager.setActive", camp.getName(), new RvTranslation("ContextualMenuManager.campaign"));
			menuItem = new RvPopupMenu.RvMenuItem(trActive, "DAC/contextmenu/attach_front.png", () -> {
				hDemoMan.setActiveCampaign(iCamp);
			});
			contextualMenuItems.add(menuItem);
		}
		// Properties is always the last real entry, followed by a closing separator.
		RvTranslation trProp = new RvTranslation("ContextualMenuManager.properties", camp.getName());
		menuItem = new RvPopupMenu.RvMenuItem(trProp, "DAC/contextmenu/attach_front.png", () -> {
			showCampProp(window, camp);
		});
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}


	private void showCampProp(Window winParent, RvDemoCampaign camp) {
		// The dialog is built over the browser's window so it stays tied to the tree that opened
		// it.
		DemoCampaignDialog dlgDemo = new DemoCampaignDialog(winParent, camp);
		dlgDemo.doModal();
	}


	public List<IRvMenuItem> getContextualMenuItems_RegionStructureNode(RvStructureNode node, RvTreeBrowser browserTree) {
		// Returns an empty list rather than null whenever nothing applies, so the tree callback
		// can always add the result to its menu.
		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		// Cast without a check: the callback is registered only for demolition region nodes, which
		// this code treats as region structure nodes.
		IRvRegion region = ((RvRegionStructureNode)node).getRegion();
		RvDemoManager hDemoMan = RvDemoManager.getInstance();

		// Column 0 is the region itself; columns 1 and up stand for demolition campaigns, one per
		// column.
		int iColumn = browserTree.getSelectedColumn();
		iColumn = browserTree.convertColumnIndexToModel(iColumn);

		// Column 0 or below hands over to the item's own menu when the region is a data item,
		// otherwise an empty menu. Example: a click on the name column of a plain region yields no
		// entries.
		if (iColumn <= 0) {
			return region instanceof RvDEItem ? ((RvDEItem)region).getContextualMenuItems(browserTree) : contextualMenuItems;
		}

		// Campaign columns are offset by one: model column 3 maps to campaign index 2.
		if (node instanceof RvDemoRegionStructureNode) {
			int iCamp = iColumn - 1;
			RvDemoCampaign camp = hDemoMan.getCampaign(iCamp);

			// A column with no matching campaign is logged and yields an empty list instead of a
			// partial menu.
			if (camp == null) {
				Rvlog.logger.error(Translation.getString("ContextualMenuManager.cannotFindCamapignIndex") + iCamp);

				return contextualMenuItems;
			}

			// The demolition manager's own entries for this region and campaign come first; the
			// campaign entries shared with the campaign node follow them.
			hDemoMan.addToContextMenu(contextualMenuItems, region, camp);

			Window window = SwingUtilities.getWindowAncestor(browserTree);
			getDemoCampaignMenuEntries(contextualMenuItems, iCamp, window);
		}

		return contextualMenuItems;
	}




	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvGroupStructureNode(RvConfigurationManager configMgr) {
		// Reads the group node and the component the click came from; the component decides later
		// whether locator assignment is offered.
		RvGroupStructureNode gsnode = (RvGroupStructureNode) configMgr.getConfigurationItem("ITEM");
		Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");

		MySurveyAppState appState = getAppState();
		// The related project is dereferenced without a check, so every group node must belong to
		// a project.
		RvProject project = RvProjectManager.getRelatedProject(gsnode, RvProject.class);
		RvGroupStructure groupStructure = project.getGroupStructure();
		List<IRvMenuItem> contextualMenuItems = new ArrayList<IRvMenuItem>();
		RvDEItemGroup group = gsnode.getItemGroup();

		// A node without an item group gets the project menu in site mode, else null, so callers
		// must accept a null list.
		if (group == null) {
			if (RvProjectManager.getCurrent().isModeSite())
				return project.getProjectContextualMenu(true, null);
			return null;
		}

		// Both groups are read once and then compared by identity throughout the method.
		RvDEItemGroup currentActiveGroup = RvSelectionManager.getActiveGroup(true);
		RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();

		RvTranslation itemText = null;

		// #### TITLE
		String itemTitle = group.name();
		// The title shows the group's own name as text and is flagged not to be looked up as a
		// translation key.
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation(itemTitle));
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);

		// #### PRIMARY operations
		boolean validAccess = project.isValid();
		boolean restrictedAccess = project.isRestrictedAccess();

		// An invalid project stops after the title with one disabled explanatory entry; no action
		// is offered.
		if (!validAccess) {
			menuItem = new RvPopupMenu.RvMenuItem("ContextualMenuManager.accessImpossible", null);
			menuItem.disable();
			contextualMenuItems.add(menuItem);
			return contextualMenuItems;
		}
		// Restricted access ends the menu the same way as an invalid project, with its own
		// disabled message.
		if (restrictedAccess) { // TODO make more robust (add more rights checks ?)
			menuItem = new RvPopupMenu.RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
			menuItem.disable();
			contextualMenuItems.add(menuItem);
			return contextualMenuItems;
		}

		// From here the menu is only built for projects that are valid and not restricted.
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

		// Group creation needs operation 4 permission on the group and an open group browser; the
		// default name prefix is translated when the entry is chosen.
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
		String path = parentNode != null ? parentNode.pathRelativeToOperationalRoot() : null;
		String path2 = parentNode != null ? parentNode.pathRelativeTo(parentNode.parent()) : null;

		// path is non-null whenever parentNode is, which the equals call here depends on.
		if (parentNode != null && !path.equals(path2) && browser != null) {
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
			// Animated-object entries need the planning feature and a loaded planning module; the
			// label depends only on whether the group already carries animated-object metadata.
			if (appState.getMy4DModule() != null) {
				RvMy4DModule my4dModule = appState.getMy4DModule();
				// A null value for this metadata key means the group is not yet an animated
				// object; the same helper runs whichever label is shown.
				String animatedObjectIds = (String) group.getMetadata("KEY_ANIMATED_OBJECT");
				itemText = (animatedObjectIds == null) ? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes") : new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");

				Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule, group);
				RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
				contextualMenuItems.add(menuitem);

				addSeparatortoContextualMenu(contextualMenuItems);

				// Locate and remote-control entries only make sense once the group carries
				// animated-object ids.
				if (animatedObjectIds != null) {
					itemText = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");

					Runnable r1 = () -> my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, group);
					RvPopupMenu.RvMenuItem menuitem1 = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r1);
					contextualMenuItems.add(menuitem1);

					addSeparatortoContextualMenu(contextualMenuItems);

					// Remote control is offered only under the extended planning feature and only
					// while the group has no remote-control ids yet.
					if (Feature.MY4D_EXTENDED.isAvailable()) {
						// ########## REMOTE CONTROL OBJECTS ##########
						String remoteControlObjectIds = (String) group.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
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



		// Plugins append after the built-in display and planning sections and before copy, lock
		// and delete.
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
			// Copy and replicate both target the parent node, so the result is a sibling, and need
			// operation 4 permission on the parent group.
			if (parentNode != null && parentNode.getItemGroup() != null && parentNode.getItemGroup().allowsOperation(4)) {
				RvGroupStructureNode destgsnode = parentNode;
				itemText = new RvTranslation("ContextualMenuManager.ttc.copygroup");
				// The name is read when the entry is chosen: a group named "Walls" yields "Walls
				// (copy)" here and "Walls (struct)" for the structure-only variant.
				Runnable r = () -> appState.copyGroup(gsnode, destgsnode, true, group.name() + " (copy)", false);

				menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
				contextualMenuItems.add(menuItem);

				itemText = new RvTranslation("ContextualMenuManager.ttc.replicatestructure");
				// Same source and destination as the copy; only the two flags and the name suffix
				// differ.
				r = () -> appState.copyGroup(gsnode, destgsnode, false, group.name() + " (struct)", true);

				menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
				contextualMenuItems.add(menuItem);
			}
		}

		// #### LOCK
		addLockGroupEntry(gsnode, contextualMenuItems, group, parentNode);

		// The transform entry is always listed, but enabled only for a lockable group that is not
		// locked.
		boolean enabled = group.canLock() && !group.isLocked();
                itemText = new RvTranslation("ContextualMenuManager.ttc.transform");
		Runnable r;

		// A disabled entry still needs a Runnable, so a no-op stands in for the editor launch.
		if (enabled)
			r = () -> launchTransformEditor(group, group.getRelatedProject());
		else
			r = RvDebug::doNothing;

		menuItem = new RvPopupMenu.RvMenuItem(itemText, "icons/toolbar/translation.png", r);
		menuItem.setEnabled(enabled);
		contextualMenuItems.add(menuItem);


		// Pack or unpack appears only when the assemblies feature is on; see addEntryAssemble.
		addEntryAssemble(group, current_root_group_MY_OBJECTS, contextualMenuItems);


		// #### DELETION
		contextualMenuItems.add(new RvPopupMenu.Separator());

		// Deletion is guarded by the group's own check and placed after its own separator, apart
		// from the other operations.
		if (group.enableDelete()) {
			itemText = new RvTranslation("ContextualMenuManager.ttc.deleteGroup");
			Runnable r1 = () -> appState.callItemGroupDeletion(group);

			menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/pouby.png", r1);
			contextualMenuItems.add(menuItem);
		}

		// The publish entry and the POC sub-menu always end the group menu, in that order.
		createManagerMenuEntries(gsnode, fromThisComponent, contextualMenuItems);

		createPOCMenuEntries(gsnode, fromThisComponent, contextualMenuItems);

		boolean bWithPOC_EIFFAGE = false;
		if (bWithPOC_EIFFAGE)
			createPOCMenuEntries_EIFFAGE(gsnode, fromThisComponent, contextualMenuItems);


		return contextualMenuItems;
	}




	private void addEntryCopyTransientToDB(MySurveyAppState appState, RvGroupStructure groupStructure, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group) {
		// Groups without transient data get no copy entry.
		if (group.relatedTransientData() == null)
			return;
		RvTransientData data = group.relatedTransientData();

		// Only a writable transient root can be copied: transient data with root id 17 offers the
		// entry on group 17 but not on its child group 18.
		if (!data.bReadOnly && data.rootGroupId == (int) group.id()) {
			// The root node is looked up once at build time, and the action copies that node as a
			// whole.
			RvGroupStructureNode transientRootGroup = groupStructure.getGroupNodeById(data.rootGroupId);
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
			Runnable r = () -> appState.putTransientGroupInUserDatabase(transientRootGroup);

			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			contextualMenuItems.add(menuItem);
		}
	}


	private void addEntryCopyToDB(RvGroupStructureNode gsnode, RvGroupStructure groupStructure, List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS) {
		// Ordinary groups are copied into the database only when they sit directly under the
		// imported-files system group.
		RvGroupStructureNode gsnodeImport = groupStructure.getFirstGroupNodeBySystemId(RvSystemDef.SystemGroup.ImportedFiles);

		// The check is on the direct parent only; a grandchild of the imported-files group gets no
		// entry.
		if (gsnodeImport != null && group.getParent() == gsnodeImport.getItemGroup()) {
			// The destination is the default group's node, so the default group must exist
			// whenever this entry can be offered.
			RvGroupStructureNode destgsnode = current_root_group_MY_OBJECTS.getGroupStructureNode();
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.copyIntoDatabase");
			Runnable r = () -> groupStructure.moveGroupNode(gsnode, destgsnode, true);

			IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
			contextualMenuItems.add(menuItem);
		}
	}


	private void addEntriesGroupView360(List<IRvMenuItem> contextualMenuItems, RvDEElement element, Object fromThisComponent) {

		// Show and hide both call the same setter with opposite values, so either can be chosen
		// whatever the current state.
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showinPanos");
		Runnable r = () -> element.setDrawnOnPovView(true, true);
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/view_on.png", r);
		contextualMenuItems.add(menuItem);

		itemText = new RvTranslation("ContextualMenuManager.ttc.hideinPanos");
		Runnable r1 = () -> element.setDrawnOnPovView(false, true);
		menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/view_off.png", r1);
		contextualMenuItems.add(menuItem);


		// The true flag marks localize as the default entry; menuCalculateBestLocator passes its
		// isdefault parameter in the same position.
		itemText = new RvTranslation("ContextualMenuManager.ttc.localize");
		String iconPath = "icons/contextmenu/localize.png";
		Runnable r2 = () -> getAppState().showElementInPov(element, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
		menuItem = new RvPopupMenu.RvMenuItem(itemText, true, iconPath, r2);
		contextualMenuItems.add(menuItem);


		String iconPath1 = "icons/contextmenu/localize_optimize.png";
		// The best-locator sub-menu collects up to four optional entries; each builder returns
		// null when its entry does not apply.
		RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.ttc.bestLocator_Optimize"), iconPath1);
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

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

		// Entries are added to the group before the emptiness test; an empty group is simply never
		// attached to the menu.
		mgLocalize.add(subMenuItems);

		// Without any applicable best-locator action, for example for a locked element, the
		// sub-menu is left out.
		if (!subMenuItems.isEmpty())
			contextualMenuItems.add(mgLocalize);

		contextualMenuItems.add(new RvPopupMenu.Separator());
	}


	/**
	 * Labels: forced recalculation reads "Recalculate"; otherwise "Calculate missing", which is
	 * skipped when info already exists; a data item with no info reads "Calculate" in either mode.
	 * Example: group with info and no force gives null; item without info and force gives
	 * "Calculate".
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
		// Plain items have no partial info, so "Calculate" replaces the other two labels whenever
		// such an item lacks best-view info.
		if (element instanceof RvDEItem && element.hasBestVisibleLocatorInfo() == false)
			str = "ContextualMenuManager.ttc.bestLocator_Calculate";

		// The key chosen above is translated only when the entry is shown.
		RvTranslation itemText = new RvTranslation(str);

		Runnable r = () -> {
			// The task is built when the entry is chosen, so it sees the element as it is then; a
			// null task is ignored.
			RvTask task = BestVisibleLocatorHelper.createBestVisibleLocatorTask(element, bForceCalculation, false, RvAppState.getCurrent().mainProgressBar());
			if (task != null)
				task.execute();
		};

		return new RvPopupMenu.RvMenuItem(itemText, isdefault, "noicon.png", r);

	}

	/**
	 * Locked elements get no clear entry; a plain item without best-view info has nothing to
	 * clear, while groups always get the entry.
	 */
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
		// Clearing also runs as a task on the main progress bar and does nothing when the helper
		// returns null.
		Runnable r = () -> {
			RvTask task = BestVisibleLocatorHelper.createClearBestVisibleLocatorTask(element, RvAppState.getCurrent().mainProgressBar());
			if (task != null)
				task.execute();
		};

		return new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
	}

    /**
     * Assigning needs an unlocked element, a menu opened from a point-of-view panel, a current
     * locator and an accepted locator pair.
     */
    private RvPopupMenu.RvMenuItem menuAssignBestLocator(@NotNull RvDEElement element, final Object fromThisComponent) {
        if (element.isLocked())
            return null;
        // A canvas resolves to its owning panel, so a click on a POV panel's canvas also
        // qualifies.
        final RvPanel srcPanel = getSourcePanel(fromThisComponent);
        if (!(srcPanel instanceof RvPanelPointOfView))
            return null;

        // The locator is read at build time; a later locator change in that panel does not change
        // what the entry assigns.
        final RvLocator srcLoc = ((RvPanelPointOfView) srcPanel).getCurrentLocator();
        // A panel with no current locator yields no entry rather than an assignment of nothing.
        final RvLocator[] assignmentLocatorInfo = srcLoc != null ? getAssignmentLocatorInfo(srcLoc, element) : null;
        if (assignmentLocatorInfo == null)
            return null;
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localizeWithLocator");
        RvLocator[] locators = assignmentLocatorInfo;
        // The captured two-slot array is handed over as is, with true as the second argument.
        Runnable r = () -> {element.assignBestVisibleLocators(locators, true);};
        return new RvPopupMenu.RvMenuItem(itemText, true, "noicon.png", r);
    }

    /**
     * Returns a pair where slot 0 holds the standard locator and slot 1 the high-resolution one,
     * or null when none fits.
     */
    private static RvLocator[] getAssignmentLocatorInfo(@NotNull RvLocator srcLoc, @NotNull RvDEElement elem) {
        RvLocator[] assignmentLocatorInfo = null;
        // A high-resolution source is usable only for elements displayable at that resolution;
        // otherwise the result stays null.
        if (srcLoc.isUHD()) {
            if (elem.isDisplayableInUHD()) {
                assignmentLocatorInfo = new RvLocator[2];
                assignmentLocatorInfo[0] = srcLoc.getStandardVersion();
                assignmentLocatorInfo[1] = srcLoc;
            }
        } else {
            // A standard source fills slot 0 and leaves the high-resolution slot empty.
            assignmentLocatorInfo = new RvLocator[2];
            assignmentLocatorInfo[0] = srcLoc;
            assignmentLocatorInfo[1] = null;
        }
        return assignmentLocatorInfo;
    }

    /**
     * Layout show and hide for a group, like the panorama pair, set an explicit value rather than
     * toggling.
     */
    private void addEntriesGroupView2D(List<IRvMenuItem> contextualMenuItems, RvDEElement group) {
        RvTranslation itemText;
        Runnable r;
        IRvMenuItem menuItem;
        itemText = new RvTranslation("ContextualMenuManager.ttc.showOnLayout");
        r = () -> { group.setDrawnOnTopView(true, true); };
        menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/keyplan_on.png", r);
        contextualMenuItems.add(menuItem);
        itemText = new RvTranslation("ContextualMenuManager.ttc.hideOnLayout");
        r = () -> { group.setDrawnOnTopView(false, true); };
        menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/keyplan_off.png", r);
        contextualMenuItems.add(menuItem);
        // The helper appends its own locate-on-layout entries between the visibility pair and the
        // closing separator.
        BestVisibleLocatorHelper.addLocateOnLayout(group, contextualMenuItems);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * 3D entries depend on the running app state being able to show a 3D panel; otherwise the
     * section is left out with no separator.
     */
    private void addEntriesGroupView3D(List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group) {
        MySurveyAppState as = getAppState();
        // The null test on the state only guards this method; the other builders assume a state.
        if (as == null || !as.canDisplay3DPanel())
            return;
        RvTranslation itemText;
        Runnable r;
        IRvMenuItem menuItem;
        itemText = new RvTranslation("ContextualMenuManager.ttc.showOnlyMeIn3D");
        r = () -> { group.showOnlyOn3DView(true); };
        menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/vue3D_on.png", r);
        contextualMenuItems.add(menuItem);
        itemText = new RvTranslation("ContextualMenuManager.ttc.showIn3D");
        r = () -> { group.setDrawnOn3DView(true, true); };
        menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/vue3D_on.png", r);
        contextualMenuItems.add(menuItem);
        itemText = new RvTranslation("ContextualMenuManager.ttc.hideIn3D");
        r =  () -> { group.setDrawnOn3DView(false, true); };
        menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/vue3D_off.png", r);
        contextualMenuItems.add(menuItem);
        itemText = new RvTranslation("ContextualMenuManager.ttc.localizeIn3D");
        // The main 3D panel is captured at build time; without one the locate entry is left out.
        RvPanel3D panel = as.getMainPanel3D();
        if (panel != null) {
            r =  () -> { as.locateGroupItemsOn3DView(group, panel); };
            menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/locate_3D.png", r);
            contextualMenuItems.add(menuItem);
        }
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * One-entry section that converts the group's items to POIs in a batch.
     */
    private void addEntriesGroupBatch(@NotNull List<IRvMenuItem> contextualMenuItems, @NotNull RvDEItemGroup group) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.batchPOI");
        // The method reference binds this group when the menu is built.
        Runnable r =  group::batchConvertPOI;
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/toolbar/poi_O.png", r);
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * Lock and unlock stay hidden for groups that cannot be locked.
     */
    private void addLockGroupEntry(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems,
                                   RvDEItemGroup group, RvGroupStructureNode parentNode) {
        // From here the group is lockable, and exactly one of lock or unlock is considered.
        if (!group.canLock())
            return;
        RvTranslation itemText = null;
        Runnable r;
        RvPopupMenu.RvMenuItem menuItem;
        final String iconPath;
        if (group.isLocked()) {
            // A locked group can be unlocked only when its parent has an item group that is itself
            // unlocked; the parent node is dereferenced, so a locked group must have one.
            if (parentNode.getItemGroup() == null || parentNode.getItemGroup().isLocked())
                return;
            itemText = new RvTranslation("ContextualMenuManager.ttc.unlock");
            // Lock and unlock act on the structure node, not on the item group.
            r = gsnode::unlock;
            iconPath = "icons/contextmenu/padlock-open-white.png";
        } else {
            itemText = new RvTranslation("ContextualMenuManager.ttc.lock");
            r = gsnode::lock;
            iconPath = "icons/contextmenu/padlock-black.png";
        }
        menuItem = new RvPopupMenu.RvMenuItem(itemText, false, iconPath, r);
        contextualMenuItems.add(menuItem);
    }

    /**
     * Item menu sections in order: title, fold, snapshot, display, planning, vertex, create-mode,
     * extrude, piping, construction, demolition, clipping, clash, displace, detection, delete,
     * publish, POC.
     */
    @Reflect
    public List<IRvMenuItem> getContextualMenuItems_RvDEItem(RvConfigurationManager configMgr) {
        MySurveyAppState appState = getAppState();
        RvDEItem item = (RvDEItem) configMgr.getConfigurationItem("ITEM");
        Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");
        // The click position is optional; the piping detection entry needs it, while the tube
        // entries use the pointer position at build time.
        Point mousePositionOnClick = (Point) configMgr.getConfigurationItem("MOUSE_POSITION") ;
        // A null item yields null rather than an empty list.
        if (item == null)
            return null;

        ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        String itemType;
        // The group node is null for an item outside any group, which turns off the fold-parent
        // entry.
        final RvGroupStructureNode groupnode = item.getGroup() != null && item.getGroup() != null ? item.getGroup().getGroupStructureNode() : null;
        /*
         * Title
         */
        String itemText;
        // Title example: an item "P12" with translated type name "Point" reads "P12 (Point)".
        itemText = item.getName() + " (" + item.getTranslatedName() + ")";
        itemType = item.contextDependentType();
        // The spherical point-cloud type is mapped to the plain "Point cloud" key so both share
        // one configured icon.
        if (itemType.equals("Point cloud sph\u00e9rique"))
            itemType = "Point cloud";
        // The configuration manager maps a type string to an icon path; RvIconHelper loads it at
        // 16 pixels.
        String itemIcon = (String) getAppState().configurationManager().getConfigurationItem(itemType) ;
        ImageIcon icon = RvIconHelper.setImageIcon("", itemIcon, 16);
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation.LazyTempTranslation(itemText), icon);
        menuItem.noTranslate();
        contextualMenuItems.add(menuItem);
        /*
         * *************** folding ********************************************************************************/
        boolean view3DAllowed = Feature.view3D.isAvailable();
        // Fold-parent is shown only when the menu came from the group browser itself and the item
        // lies in a group.
        if (groupnode != null && fromThisComponent == appState.groupBrowser()) {
            String itemText1 = "ContextualMenuManager.ttc.foldparent";
            Runnable r = () -> appState.groupBrowser().collapse(groupnode);
            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, "icons/contextmenu/fullfold.png", r);
            contextualMenuItems.add(menuItem1);
        }
        /*
         * Add submenu for RvSnapshotItem
         */
        if (item instanceof RvSnapshotItem) {
            // Snapshot entries get their own separator before the shared display sections.
            contextualMenuItems.add(new RvPopupMenu.Separator());

            RvSnapshotItem snapshotItem = (RvSnapshotItem) item;
            // POV availability decides whether the POV or the 3D opening is the default entry, and
            // whether a station can be created.
            boolean isPov = snapshotItem.isAvailableInPOV();
            if (isPov) {
                final RvSnapshotItem leSnapshotItem = snapshotItem;
                RvTranslation itemText1 = new RvTranslation("PM_RvSnapshotItem.ttc.openLoc", snapshotItem.sourceLocatorName());
                // The hooked locator, a copy of the sight point, the project and the field of view
                // are read when the entry is chosen.
                Runnable r = ()-> {appState.setPanoramicSettingInPOV(leSnapshotItem.getHookedLocator(),
                        new Points.Point3d(leSnapshotItem.getPointInSight(false)),  leSnapshotItem.getRelatedProject(), leSnapshotItem.fieldOfView());};
                RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, isPov,"icons/contextmenu/localize.png", r);
                menuItem1.setEnabled(true) ;
                contextualMenuItems.add(menuItem1);
            }

            // Only if the 3D view is allowed
            final RvSnapshotItem leSnapshotItem = snapshotItem;
            // The 3D opening is the default only when the snapshot cannot be opened in a POV.
            if (view3DAllowed) {
                RvTranslation itemText1 = new RvTranslation("ContextualMenuManager.ttc.openSnapshot_3D");
                Runnable r = ()-> {appState.setPanoramicSettingIn3D(new Points.Point3d(leSnapshotItem.getCenter()),
                        new Points.Point3d(leSnapshotItem.getPointInSight(false)),  leSnapshotItem.getRelatedProject());};
                RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, !isPov ,"icons/contextmenu/localize.png", r);
                menuItem1.setEnabled(true);
                contextualMenuItems.add(menuItem1);
            }

            //calcul des entrees pour le menu Creer une station
            if (view3DAllowed ) {
                // Creating a station is offered only for snapshots that have no POV of their own.
                if (!snapshotItem.isAvailableInPOV()) {
                    RvPopupMenu.RvMenuItemGroup mgCreateStation = RvPopupMenu.createGroup(
                            new RvTranslation("ContextualMenuManager.createStationHere"),
                            "icons/toolbar/poicercle_B.png");
                    List<IRvMenuItem> subMenuEntries = new ArrayList<>();
                    // The project's data-to-common matrix is combined with the snapshot's own
                    // transform to place the new station in common coordinates.
                    Matrices.Mat4d matDataToCommon = snapshotItem.getRelatedProject().getMatDataToCommon(false);
                    // The two matrices are multiplied in the order given to prod, data-to-common
                    // first.
                    Matrices.Mat4d matInCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon, snapshotItem.getTransformMatrix_4d()});
                    createVirtualHere(matInCommon, subMenuEntries, snapshotItem);
                    if (RvProjectManager.getCurrent().isVisitingModeAvailable())
                        createVirtualHere(matInCommon, subMenuEntries, snapshotItem.name(), LocSourceType.VIRTUAL);
                    mgCreateStation.add(subMenuEntries);
                    // get(0) always succeeds because the snapshot form of createVirtualHere adds
                    // one entry unconditionally; that POI entry becomes the default.
                    IRvMenuItem entryFirst = subMenuEntries.get(0);
                    entryFirst.setDefault(true);
                    contextualMenuItems.add(new RvPopupMenu.Separator());
                    contextualMenuItems.add(mgCreateStation);
                }
            }
        }

        /*
         * *************** Display entries section *********************************************************************************************************************/
        contextualMenuItems.add(new RvPopupMenu.Separator());
        // Item display sections toggle from the item's current state, unlike the group versions
        // which offer both values.
        addEntriesItemView360(appState, item, fromThisComponent, contextualMenuItems);
        addEntriesItemView2D(appState, item, contextualMenuItems);
        addEntriesItemView3D(appState, item, contextualMenuItems);
        // bouton de liaison 4D
        if ((Feature.PLANNING.isAvailable())&&(appState.getMy4DModule()!= null) && (!(item instanceof RvSnapshotItem))) {
            // The label is chosen here and the Runnable calls the same helper whichever label is
            // shown.
            RvTranslation itemText1 = null;
            RvMy4DModule my4dModule = appState.getMy4DModule();
            RvMy4DPlanning my4dPlanning = my4dModule != null ? my4dModule.getMy4DPlanning() : null;
            // Animated-object entries are left out for items already registered as 4D volumes;
            // without a planning they are always offered.
            if((my4dPlanning == null || my4dPlanning.getVolume(item)==null)){
                String animatedObjectIds = (String) item.getMetadata("KEY_ANIMATED_OBJECT");
                // Null metadata means the item is not yet animated, so the label offers adding it.
                if (animatedObjectIds == null) {
                    itemText1 = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes");
                } else {
                    itemText1 = new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");
                }
                Runnable ra = () -> {
                    RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule, item);
                };
                RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, ra);
                contextualMenuItems.add(menuitem);
                // Locating in the animated-object tab and remote control are offered only for
                // items that already carry animated-object ids.
                if (animatedObjectIds != null) {
                    itemText1 = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
                    Runnable r3 = () -> {
                        my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, item);
                    };
                    RvPopupMenu.RvMenuItem menuitem3 = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r3);
                    contextualMenuItems.add(menuitem3);
                    // Remote control also needs the extended planning feature and no
                    // remote-control ids on the item.
                    if (Feature.MY4D_EXTENDED.isAvailable()) {
                        String remoteControlObjectIds = (String) item.getMetadata("KEY_REMOTE_CONTROL_OBJECT");
                        if (remoteControlObjectIds == null) {
                            itemText1 = new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsPilotes");
                            Runnable r2 = () -> {
                                RvMy4DRemoteControlObjectHelper.addRemoteControlObject(my4dModule, item);
                            };
                            RvPopupMenu.RvMenuItem menuitem2 = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r2);
                            contextualMenuItems.add(menuitem2);
                        }
                    }
                }
            }
            // Linked activities allow locating in the volume tab even when the planning itself is
            // null.
            if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                itemText1 = new RvTranslation("ContextualMenuManager.localiserDansOngletVolume");
                Runnable r = () -> {
                    my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule, item);
                };
                RvPopupMenu.RvMenuItem menuItem1 = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r);
                contextualMenuItems.add(menuItem1);
            }
            // With a planning, exactly one of add-volume or manage-activities is offered, since
            // the two metadata tests are complementary.
            if (my4dPlanning != null) {
                // Items without linked activities can be added as 4D volumes.
                if (item.getMetadata("LINKED_ACTIVITIES") == null) {
                    itemText1 = new RvTranslation("ContextualMenuManager.ajouterALaListeVolumes4D");
                    Runnable r = () -> {
                        RvMy4DVolumeHelper.addVolume4D(my4dModule, item);
                    };
                    RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1,"", r);
                    contextualMenuItems.add(menuItem1);
                }

                // Items with linked activities get an entry linking the volume to activities of
                // the planning captured here.
                if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                    itemText1 = new RvTranslation("ContextualMenuManager.gestionActivite");
                    Runnable r = () -> {
                        my4dModule.getVolumeBrowser().linkVolumnToActivity(my4dPlanning, item);
                    };
                    RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, "", r);
                    contextualMenuItems.add(menuItem1);
                }
            }

            // One separator closes the whole planning section.
            addSeparatortoContextualMenu(contextualMenuItems);
        }

        // Vertex insertion entry
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()){
            // Vertex insertion needs a selected vertex (any index other than -1) and an item that
            // allows vertex insertion or deletion.
            String itemText1 = "ContextualMenuManager.ttc.insert";
            String iconPath = "icons/contextmenu/pick_o.png";
            Runnable r = ()->{appState.activateInsertVertexMode();};
            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, iconPath, r);
            contextualMenuItems.add(menuItem1);
        }
        // During object creation an end entry lets the user leave create mode from the menu.
        if (appState.createMode()) {
            String itemText1 = "ContextualMenuManager.ttc.end";
            String iconPath = "icons/contextmenu/nosign.png";
            final Object locFromThisComponent = fromThisComponent;
            Runnable r = ()->{ appState.processPanicKey(locFromThisComponent);};
            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, iconPath, r);
            contextualMenuItems.add(menuItem1);
        }

        // Extrusion is skipped in create mode; see addMenuEntryExtrude for the type rules.
        addMenuEntryExtrude(appState, item, contextualMenuItems);

        /*
         * *** Piping ************************************************/
        if ( Feature.Piping.isAvailable()) {
            // Piping entries need the piping feature and a click from a 3D canvas that has a
            // panel.
            if (fromThisComponent instanceof RvCanvas3D && ((RvCanvas3D) fromThisComponent).panel() != null) {
                // Detection runs from the clicked pixel, so it is offered only when the caller
                // passed a click position.
                if (mousePositionOnClick != null) {
                    String iconPath = "icons/contextmenu/piping_detect.png";
                    RvProject activeProject = RvSelectionManager.getActiveProject();
                    RvCanvas3D canvas1 = (RvCanvas3D) fromThisComponent;
                    String itemTextkey = "ContextualMenuManager.pipingDetect";
                    RvPopupMenu.RvMenuItem menuItem1 = detectionMenuItem(1,"trytopropagate,verbose", itemTextkey, iconPath, null, mousePositionOnClick, null, canvas1, activeProject);
                    if (menuItem1 != null)
                        contextualMenuItems.add(menuItem1);
                }
                // Propagation and splitting apply only to tubes that allow operation 2.
                if (item instanceof RvGenericTubeItem && item.allowsOperation((byte) 2)) {
                    String iconPath = "icons/contextmenu/piping_propag.png";
                    String itemTextkey = "ContextualMenuManager.pipingPropagate";
                    Runnable r = () -> ((RvGenericTubeItem) item).tryToPropagate(((RvCanvas3D) fromThisComponent).panel());
                    RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemTextkey, iconPath, r);
                    if (menuItem1 != null)
                        contextualMenuItems.add(menuItem1);

                    RvCanvas3D canvas1 = (RvCanvas3D) fromThisComponent;
                    RvPanel panel = canvas1.panel();
                    RvGenericTubeItem tube = (RvGenericTubeItem) item;
                    RvProject refProject = tube.getRelatedProject();
                    if (refProject != null) {
                        // The pointer position is read now; Swing returns null when the pointer is
                        // outside the panel, which drops the split entry.
                        Point mousePos = panel.getMousePosition();
                        if (mousePos != null) {
                            Points.Point2d mousePosition = new Points.Point2d(mousePos.x, mousePos.y);
                            // The same pixel is passed as both positions to build a pick ray in
                            // the tube's project.
                            RvPickRayParam pickRay = new RvPickRayParam(canvas1, mousePosition, mousePosition, refProject);
                            Points.Point3d eyeInDataSystem = pickRay.eye;
                            Vectors.Vector3d clickedDirectionInDataSystem = pickRay.clickedDirection;
                            if (clickedDirectionInDataSystem != null) {
                                // The approximate pick returns a triple of index, part and point
                                // on the tube.
                                RvTriplet<Integer, RvGenericTubeItem.Part, Points.Point3d> pickInfo = tube.getPickInfoApprox_raw(eyeInDataSystem, clickedDirectionInDataSystem);
                                // A null third element means the ray missed the tube, so no split
                                // is offered.
                                if (pickInfo.getThird() != null) {
                                    iconPath = "icons/contextmenu/piping_cut.png";
                                    itemTextkey = "ContextualMenuManager.pipingDivide";
                                    menuItem1 = new RvPopupMenu.RvMenuItem(itemTextkey, iconPath, () -> tube.split(pickInfo.getFirst(), pickInfo.getSecond(), pickInfo.getThird()));
                                    contextualMenuItems.add(menuItem1);
                                }
                            }
                        }
                    }
                }
            }
        }



        // The remaining sections follow in this fixed order; each helper decides its own
        // visibility.
        createSeqSelMenuEntries(item, contextualMenuItems);
        demoMenuEntry(item, contextualMenuItems, fromThisComponent);
        clippingMenuEntry(item, contextualMenuItems);
        clashMenuEntry(item, contextualMenuItems);
        // addSection adds the separator only when the displace entry exists.
        RvPopupMenu.RvMenuItem displaceMenuEntry = createDisplaceMenuEntry(item);
        addSection(contextualMenuItems, displaceMenuEntry);
        // POC detection entries are also available in debug mode.
        final boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        createDetectMenuFromItem(item, contextualMenuItems, fromThisComponent, isPocAvailable);
        createDeleteMenuEntry(item, contextualMenuItems);
        createManagerMenuEntries(item, fromThisComponent, contextualMenuItems);
        createPOCMenuEntries(item, fromThisComponent, contextualMenuItems);
        return contextualMenuItems;
    }

    /**
     * Extrusion is offered for line and circle items only, and never during object creation.
     */
    private void addMenuEntryExtrude(MySurveyAppState appState, RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems) {
        if (appState.createMode())
            return;
        RvTranslation itemText;
        String iconPath = "";
        // The item's own check comes first; types other than line or circle add nothing even when
        // it passes.
        if (!item.canBeExtruded())
            return;
        // A line that is a surface extrudes as a surface; an open line extrudes with the line
        // label and a cylinder icon.
        if (item instanceof RvLineItem) {
            RvLineItem asLine = (RvLineItem) item;
            if (asLine.isSurface()) {
                iconPath = "icons/contextmenu/extrude.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
            } else { // not a surface, only a line
                iconPath = "icons/contextmenu/cylindre.png";
                itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeLine");
            }
        } else if (item instanceof RvCircleItem) {
            // Circles always use the surface label.
            iconPath = "icons/contextmenu/cylindre.png";
            itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
        } else
            return;

        // The parameter bag carries the item under "ITEM", which is the key extrude reads in this
        // code's other callers.
        RvConfigurationManager params = new RvConfigurationManager();
        params.setConfigurationItem("ITEM", item);
        Runnable r = () -> {
            item.extrude(params);
        };
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
        contextualMenuItems.add(menuItem);
    }
	/*-----------------------------*/
	/* CREATION MENU ENTRIES --------------------------------------------------*/
	/*-----------------------------*/
	
	private void addEntriesItemView360(MySurveyAppState appState, RvDEItem item, Object fromThisComponent, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		// Item panorama section: one toggle, a localize entry or sub-menu, the best-locator
		// sub-menu, then a separator.
		String itemText; 
		String iconPath; 

		// The label shows the opposite of the current state: a drawn item offers hide.
		if(item.isDrawnOnPovView())
		{
			itemText = "ContextualMenuManager.ttc.hideinPanos";
			iconPath = "icons/contextmenu/view_on.png";
		}
		else
		{
			itemText = "ContextualMenuManager.ttc.showinPanos";
			iconPath = "icons/contextmenu/view_off.png";
		}

		// The toggle reads the state again when chosen, so it flips whatever the state is at that
		// moment.
		Runnable r = () ->  item.setDrawnOnPovView(!item.isDrawnOnPovView(), true);
		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
		contextualMenuItems.add(menuItem);

		itemText = "ContextualMenuManager.ttc.localize";
		iconPath = "icons/contextmenu/localize.png";

		// Open polylines get a localize sub-menu for the whole line, its first vertex and its last
		// vertex; every other item gets a single entry.
		if(item instanceof RvLineItem && !((RvLineItem)item).isSurface())
		{
			// Vertices are taken in the data system, the system the localize call receives for the
			// start and end points.
			List<Points.Point3f> verticesInDataSys = ((RvLineItem)item).getCopyCalculatedVertices(false);
			
			// An open line with fewer than two vertices gets no localize entry at all.
			if(!RvUtil.isNullOrEmpty(verticesInDataSys) && verticesInDataSys.size() >= 2)
			{
				RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(new RvTranslation(itemText), iconPath); 
				List<IRvMenuItem> subMenuItems = new ArrayList<>();
				// The sub-menu is marked default so a default click localizes the whole line.
				mgLocalize.setDefault(true);
				
				iconPath = "icons/contextmenu/pastille.png";
				
				RvTranslation itemTextTr = new RvTranslation("ContextualMenuManager.locateGlobal");
				Runnable r1 = () -> appState.showElementInPov(item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
				IRvMenuItem menuItem1 = new RvMenuItem(itemTextTr, true, iconPath, r1 );
				subMenuItems.add(menuItem1);

				itemTextTr = new RvTranslation("ContextualMenuManager.locateFirstPoint");
				// Copies are taken now, so editing the line later does not move these targets.
				// Example: vertices (0,0,0), (5,0,0), (5,3,0) give first (0,0,0) and last (5,3,0).
				Point3d pfirst = new Point3d(verticesInDataSys.get(0));
				r1 = () -> appState.showElementInPov(item, pfirst, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
				menuItem1 = new RvMenuItem(itemTextTr, false, iconPath, r1 );
				subMenuItems.add(menuItem1);
				
				Point3d plast = new Point3d(verticesInDataSys.get(verticesInDataSys.size()-1));
				itemTextTr = new RvTranslation("ContextualMenuManager.locateLastPoint");
				r1 = () -> appState.showElementInPov(item, plast, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
				menuItem1 = new RvMenuItem(itemTextTr, false, iconPath, r1 );
				subMenuItems.add(menuItem1);
				
				mgLocalize.add(subMenuItems);
				contextualMenuItems.add(mgLocalize);
			}
			
		}
		else
		{
			RvConfigurationManager params = new RvConfigurationManager();
			
			params.setConfigurationItem("ITEM", item);

			Runnable r1 = () -> appState.showElementInPov(item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
			RvMenuItem menuItem1 = new RvMenuItem(itemText, true, iconPath, r1);
			contextualMenuItems.add(menuItem1);
		}
		
		
		// The best-locator sub-menu for items mirrors the group version but always forces
		// calculation.
		iconPath = "icons/contextmenu/localize_optimize.png";

		
		RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.ttc.bestLocator_Optimize"), iconPath); 
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		// Recalculation becomes the default entry unless the menu came from a POV panel, where
		// assigning the current locator is the default.
		boolean isdefaultMenu = !(getSourcePanel(fromThisComponent) instanceof RvPanelPointOfView); 
		
		// Forced calculation means the entry reads "Recalculate", or "Calculate" for an item with
		// no info yet.
		RvMenuItem mi = menuCalculateBestLocator(item, true, isdefaultMenu);
		if(mi != null)
			subMenuItems.add(mi);

		// Clear appears only when the item has best-view info and is not locked.
		mi = menuClearBestLocator(item);
		if(mi != null)
			subMenuItems.add(mi);

		// Assign appears only from a POV panel with a suitable locator.
		mi = menuAssignBestLocator(item, fromThisComponent);
		if(mi != null)
			subMenuItems.add(mi);
		

		mgLocalize.add(subMenuItems);
		
		// The sub-menu is attached only when one of the three entries applies.
		if(!subMenuItems.isEmpty())
			contextualMenuItems.add(mgLocalize);
		
			
		contextualMenuItems.add(new Separator());
}
	
	/**
	 * Item layout section: a toggle on the top view, the helper's locate entries, then a
	 * separator.
	 */
	private void addEntriesItemView2D(MySurveyAppState appState, RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		String itemText; 
		String iconPath; 

		// The label offers the opposite of the current top-view state.
		if(item.isDrawnOnTopView())
		{
			itemText = "ContextualMenuManager.ttc.hideOnLayout";
			iconPath = "icons/contextmenu/keyplan_on.png";
		}
		else
		{
			itemText = "ContextualMenuManager.ttc.showOnLayout";
			iconPath = "icons/contextmenu/keyplan_off.png";
		}

		// The state is read again at click time, so the entry always flips it.
		Runnable r = () ->  item.setDrawnOnTopView(!item.isDrawnOnTopView(), true);
		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);

		contextualMenuItems.add(menuItem);
		
		// The same helper fills the locate entries for items and groups.
		BestVisibleLocatorHelper.addLocateOnLayout(item, contextualMenuItems);
		
		contextualMenuItems.add(new Separator());
	}

	/**
	 * Item 3D section: show-only, a toggle, localize entries, then a separator; nothing at all
	 * without 3D display.
	 */
	private void addEntriesItemView3D(MySurveyAppState appState, RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		// The app state argument is assumed non-null here, unlike the group version.
		if(!appState.canDisplay3DPanel())
			return;
		
		// Show-only is always offered because it does not depend on the current state.
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showOnlyMeIn3D");
		Runnable r = () ->  item.showOnlyOn3DView(true);
		RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/vue3D_on.png", r);
		contextualMenuItems.add(menuItem);

		String itemText1; 
		String iconPath; 

		// The label offers the opposite of the current 3D state.
		if(item.isDrawnOn3DView())
		{
			itemText1 = "ContextualMenuManager.ttc.hideIn3D";
			iconPath = "icons/contextmenu/vue3D_on.png";
		}
		else
		{
			itemText1 = "ContextualMenuManager.ttc.showIn3D";
			iconPath = "icons/contextmenu/vue3D_off.png";
		}

		// The state is read again when chosen.
		Runnable r1 = () ->  item.setDrawnOn3DView(!item.isDrawnOn3DView(), true);
		RvMenuItem menuItem1 = new RvMenuItem(itemText1, iconPath, r1);
		
		contextualMenuItems.add(menuItem1);

		
		String itemText2 = "ContextualMenuManager.ttc.localizeIn3D";
		String iconPath1 = "icons/contextmenu/locate_3D.png";
		
		// Without a main 3D panel no localize entry is added, though the section keeps its
		// separator.
		RvPanel3D panel = appState.getMainPanel3D();

		if(panel != null)
		{
			// Open polylines get the same whole, first and last choice as in panoramas, here in
			// the captured 3D panel.
			if(item instanceof RvLineItem && !((RvLineItem)item).isSurface())
			{
				List<Points.Point3f> verticesInDataSys = ((RvLineItem)item).getCopyCalculatedVertices(false);
				
				// An open line with fewer than two vertices gets no localize entry.
				if(!RvUtil.isNullOrEmpty(verticesInDataSys) && verticesInDataSys.size() >= 2)
				{
					RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(new RvTranslation(itemText2), iconPath1); 
					List<IRvMenuItem> subMenuItems = new ArrayList<>();
					
					iconPath1= "icons/contextmenu/pastille.png";
					
					RvTranslation itemTextTr = new RvTranslation("ContextualMenuManager.locateGlobal");
					Runnable r2 = () -> appState.locateItemOn3DView(item, panel, null);
					IRvMenuItem menuItem2 = new RvMenuItem(itemTextTr, true, iconPath1, r2 );
					subMenuItems.add(menuItem2);

					itemTextTr = new RvTranslation("ContextualMenuManager.locateFirstPoint");
					Point3d pfirst = new Point3d(verticesInDataSys.get(0));
					r2 = () -> appState.locateItemOn3DView(item, panel, pfirst);
					menuItem2 = new RvMenuItem(itemTextTr, false, iconPath1, r2 );
					subMenuItems.add(menuItem2);
					
					Point3d plast = new Point3d(verticesInDataSys.get(verticesInDataSys.size()-1));
					itemTextTr = new RvTranslation("ContextualMenuManager.locateLastPoint");
					r2 = () -> appState.locateItemOn3DView(item, panel, plast);
					menuItem2 = new RvMenuItem(itemTextTr, false, iconPath1, r2 );
					subMenuItems.add(menuItem2);
					
					mgLocalize.add(subMenuItems);
					contextualMenuItems.add(mgLocalize);
				}
			}
			else
			{
				// Non-line items and surfaces localize the whole item only.
				Runnable r2 = () -> appState.locateItemOn3DView(item, panel, null);
				RvMenuItem menuItem2 = new RvMenuItem(itemText2, iconPath1, r2);
				contextualMenuItems.add(menuItem2);
			}
		}
		
		contextualMenuItems.add(new Separator());	
	}


	/**
	 * Adds the non-null entries to the list, followed by a separator if at least one was added.
	 */
	protected void addSection(List<IRvMenuItem> list, RvMenuItem ... optionalEntries)
	{
		// Tracks whether any entry was added, so an all-null call leaves the list untouched.
		boolean anyItemNonNull = false;
		
		for(RvMenuItem item : optionalEntries)
		{
			// Null entries are skipped, letting callers pass optional entries without checks.
			if(item != null)
			{
				list.add(item);
				anyItemNonNull = true;
			}
		}
		
		// Exactly one separator closes the section, whatever the number of non-null entries.
		if(anyItemNonNull)
			list.add(new Separator());
	}
/*-----------------------------*/
/* CREATION MENU ENTRIES --------------------------------------------------*/
/*-----------------------------*/

	private void createDeleteMenuEntry(RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		// Deletion is never offered during object creation or when the item refuses operation 4.
		if(getAppState().createMode() || !item.allowsOperation((byte) 4))
			return;
		
		String iconPath = "icons/contextmenu/pouby.png";
		
		String itemText; 
		
		// With a selected vertex on an item that allows vertex editing the label speaks of
		// deleting the vertex; both labels run the same call.
		if(item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion())
		{
			itemText = "ContextualMenuManager.ttc.deleteVertex";
			
		}
		else
		{
			itemText = "ContextualMenuManager.ttc.delete";
		}
		
		// The selection to delete is fixed at build time to this one item.
		List<RvDEItem> items = new ArrayList<>();
		
		items.add(item);

		// The app state is fetched again when the entry is chosen.
		Runnable r = () ->  getAppState().deleteItemSelection(items);
		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
		
		addSection(contextualMenuItems, menuItem);
	}
	
	/**
	 * Returns null when the item cannot be turned into a segmentation item; addSection then drops
	 * it.
	 */
	private RvMenuItem createDisplaceMenuEntry(RvDEItem item)
	{
		// accepts decides eligibility before any label or notification is built.
		if(!RvSegmentationItem.accepts(item))
			return null;
		
		RvTranslation rvText = new RvTranslation("PM_RvDEItem.ttc.pointcloudDisplace");
		Runnable r = () ->  
		{
			// A progress notification starts at 0 and is set to 100 once creation returns,
			// whatever the result.
			RvNotificationsManager notifManager = getAppState().getNotificationManager();
			IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress") , 0);
			notif.setTitle( RvTranslation.getString("RvSegmentationItem.ttc.create.title"));

			// The new segmentation item is built from the source item and added to the data
			// environment in one call.
			RvSegmentationItem itemNew = RvClippingItem.createFromAndAddToDE(item, RvSegmentationItem.class);

			// A null result reports failure with an empty name; otherwise the success text
			// receives the new item's name.
			notif.setText(RvTranslation.getString(itemNew == null ? "RvSegmentationItem.ttc.failed" : "RvSegmentationItem.ttc.success", itemNew == null ? "" : itemNew.name()));
			notif.setPercent(100f);
		};

		return new RvMenuItem(rvText, "icons/contextmenu/cloud.png", r);
	}
	
	
	
	/*-----------------------------*/
	/* CREATION MENU ENTRIES --------------------------------------------------*/
	/*-----------------------------*/
	
	private void createManagerMenuEntries(RvDEItem item, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		// For items the manager section holds only the publish entry.
		createPublishSS3dEntry(item, fromThisComponent, contextualMenuItems);
	}
	
	/**
	 * For groups the publish entry needs an item group and editor mode.
	 */
	private void createManagerMenuEntries(RvGroupStructureNode gsnode, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		RvDEItemGroup group = gsnode.getItemGroup();

		// Editor mode is checked here and again in createPublishSS3dEntry; both must hold.
		if(group != null && getAppState().getEditorMode())
		{
			// The default group and system groups are never published.
			if(!group.isDefaultGroup() && !group.isSystemGroup() )
				createPublishSS3dEntry(group, fromThisComponent, contextualMenuItems);
		}
		
	}
	
	/**
	 * Publishes an element to the 3D site structure and, on success, asks whether to delete the
	 * original.
	 */
	private void createPublishSS3dEntry(RvDEElement el, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		// A null element or an app outside editor mode adds nothing.
		if(el == null || !getAppState().getEditorMode())
			return;
		
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.pubAutoload");
		
		Runnable r = () ->  
		{
			// The project is resolved when the entry is chosen; an element without one silently
			// does nothing.
			RvProject proj = el.getRelatedProject(); 
			
			if(proj == null)
				return;
			
			RvTransiantDataManager man = proj.getTransiantDataManager();
			
			IRvNotifProgress notif = (IRvNotifProgress) getAppState().getNotificationManager().createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress") , 0);
			notif.setTitle(tr.toString());

			// The notification is passed in so publishing reports its own progress before finish
			// closes it.
			boolean bSuccess = man.publishTo3dSiteStructure(el, notif);
			
			notif.finish(); 

			// The structure-modified event fires even when publishing failed.
			proj.getRelatedSiteStructure().fireEventStructureModified();
			
			// The original is offered for deletion only after a successful publish.
			if(bSuccess)
				getAppState().askToDeleteElement(el);

		};

		IRvMenuItem menuItem = new RvMenuItem(tr, r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
	}
	
	
	/*-----------------------------*/
	/* CREATION MENU ENTRIES --------------------------------------------------*/
	/*-----------------------------*/

	private void createPOCMenuEntries(RvDEItem item, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		// The item POC sub-menu exists only under POC features or debug mode.
		if(!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable())
			return;

		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		// Isolating needs the main campaign octree of the item's project; an item without one gets
		// no such entry.
		RvPointCloudOctree octree = item.getRelatedProject() != null ? item.getRelatedProject().getMainCampaignOctree() : null;
		
		if(octree != null)
		{
			RvTranslation tr = new RvTranslation("ContextualMenuManager.surveyDistance05");
			// The clipping manager isolates around the item with 0.5 as the last argument, as the
			// entry's key suggests.
			Runnable r = () -> RvOctreeContext.getDefaultClippingMan().add(item, item.getRelatedProject(), RvClippingManager.ClippingState.ISOLATE, 0.5f);
			IRvMenuItem menuItem = new RvMenuItem(tr, r).noTranslate();
			subMenuItems.add(menuItem);			
		}

		// Secondary-view entries need 3D display; the separator is added even when no secondary
		// view exists.
		if(getAppState().canDisplay3DPanel())
		{
			String view3D_key_main = "MAIN_3D_VIEW";
			
			String view3D_key_second = "SECONDARY_3D_VIEW";
			
			// The secondary 3D view is looked up by its custom key; the main key just above is not
			// used.
			RvPanel panelSecond = getAppState().getPanelByCustomKey(view3D_key_second);
			
			if(panelSecond != null)
			{
				String itemText = "Localiser dans la vue 3D secondaire";
				String iconPath = "icons/contextmenu/locate_3D.png";
	
				// The panel is cast to RvPanel3D when the entry is chosen.
				Runnable r = () -> getAppState().locateItemOn3DView(item, (RvPanel3D)panelSecond, null);
				
				RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
				
				subMenuItems.add(menuItem);			
			}

			subMenuItems.add(new Separator());			
		}

		{
			// The transparency toggle treats -1 as no override.
			float overridenTransparency = item.overridenTransparency();
	
			String itemText;
			
			// Labels are resolved at once through Translation.getString, so this entry keeps the
			// text of the current language.
			if(overridenTransparency == -1)
				itemText = Translation.getString("ContextualMenuManager.renduSemiTransparent");
			else
				itemText = Translation.getString("ContextualMenuManager.renduPlein");
			
			// Example: an override of -1 makes the entry set 0.3; any other value, such as 0.3,
			// makes it reset to -1.
			final float newOverridenTransparency = overridenTransparency == -1 ? 0.3f : -1f;
			
			Runnable r = () -> item.setTransparency(newOverridenTransparency, true);
			RvPopupMenu.RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
			
			subMenuItems.add(menuitem);			
		}

		{
			// The label follows the current distance-check state.
			String itemText = !item.isDistanceAutoCheck() ? Translation.getString("ContextualMenuManager.activerControleDeDistances") : Translation.getString("ContextualMenuManager.desactiverControleDeDistances");

			// The state is read again when chosen, so the entry flips whatever is current then.
			Runnable r = () -> item.setDistanceAutoCheck_DUM(! item.isDistanceAutoCheck());
			RvPopupMenu.RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
			
			subMenuItems.add(menuitem);			
		}

		// The transform editor is offered for unlocked items only.
		if(!item.isLocked())
		{
			String itemText = "ContextualMenuManager.ttc.transform";

			Runnable r = () -> launchTransformEditor(item, item.getRelatedProject());
			RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/translation.png", r);
			
			subMenuItems.add(menuitem);			
		}

		// Textured meshes and voxel grids are offered only for items that are not point-like.
		if(!item.isPointLike())
		{
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.createTexturedMesh");

			Runnable r = () -> RvFunctionPOC.createTexturedMesh(item);
			
			RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
			
			subMenuItems.add(menuitem);			
		}
		
		if(!item.isPointLike())
		{
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.voxellizeMe");

			Runnable r = () -> 
			{
				// A fixed voxel size of 0.05 is passed; a null grid means nothing is created.
				double voxelSize = 0.05;
				RvVoxelGrid voxelGrid = item.getVoxelGrid(voxelSize);
				
				if(voxelGrid != null)
				{
					// The grid's representation is a new item placed into the DE below.
					RvDEItem voxelGridRep = voxelGrid.getRepresentation(null);
					// The voxel item is named after its source: "Wall3" becomes "Wall3_Voxels".
					voxelGridRep.name(item.name() + "_Voxels", false);
					voxelGridRep.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
				}

			};
			
			RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
			
			subMenuItems.add(menuitem);			
		}
		
		// Deviation analysis is offered for non-point items that are not themselves the result of
		// an analysis.
		if(!item.isPointLike() && !item.isDeviationAnalysisResult())
		{
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");

			Runnable r = () -> 
			{
				// Precision, tolerance and limit come from the shared config when chosen, so
				// changes made after the menu opened still apply.
				RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(item, RvDeviationAnalysisConfig.precision, RvDeviationAnalysisConfig.deviationTolerance, RvDeviationAnalysisConfig.deviationLimit);
				
				if(task != null)
					task.execute();
			};

			RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
			
			subMenuItems.add(menuitem);			
		}
		
		
		
		// The bounding-box entry is offered for every item.
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.createBox");
		Runnable r = () -> 
			{
				// The box takes the item's name with a "box_" prefix and joins the active group
				// with the item's visibility in all three views.
				RvGenericBoxItem box = item.getBox();
				box.name("box_" + item.name(), false);
				box.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
			};
		RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
		
		subMenuItems.add(menuitem);			

		
		// Curve analysis applies only to tubes built without elbows and uses a fixed tolerance of
		// 0.03.
		if(item instanceof RvGenericTubeItem && !((RvGenericTubeItem)item).getWithElbows())
		{
			final double toleranceEcartDistance = 0.03;
			
			RvTranslation itemText3 = new RvTranslation("ContextualMenuManager.ttc.analyzeCurveOnTube");
			Runnable r3 = () -> RvAlgoFerraillage.POC_EIFFAGE_ANALYZE_CURVE((RvGenericTubeItem)item, toleranceEcartDistance);

			RvPopupMenu.RvMenuItem menuitem3 = new RvMenuItem(itemText3, "noicon.png", r3);
			subMenuItems.add(menuitem3);
		}
		
		
		// Simplification needs an unlocked tube.
		if(item instanceof RvGenericTubeItem&& !item.isLocked())
		{
			RvGenericTubeItem tube = (RvGenericTubeItem)item;
			RvTranslation itemText3 = new RvTranslation("ContextualMenuManager.ttc.simplifyTube"); 
			Runnable r3 = () ->  
			{
			    // 0.2 is the tolerance argument passed to simplify.
			    final double distanceToleranceRatioWrtRadius = 0.2;

			    tube.simplify(distanceToleranceRatioWrtRadius, true);
			};

			RvPopupMenu.RvMenuItem menuitem3 = new RvMenuItem(itemText3, "noicon.png", r3);
			subMenuItems.add(menuitem3);
		}
		
		// The sub-menu group is always added, since transparency, distance check and box entries
		// are always present.
		RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
		mgPOC.add(subMenuItems);

		contextualMenuItems.add(mgPOC);
	}



    /**
     * menu relatifs aux POC
     *
     * @param contextualMenuItems
     */
    private void createPOCMenuEntries(RvGroupStructureNode gsnode, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        // Group POC sub-menu. Merge, primitive conversion, simplification and cleaning need a
        // group that is not a system group, not the default group, not transient and not locked.
        if (!Feature.POCFeatures.isAvailable()
                && !Feature.DebugMode.isAvailable()) {
            return;
        }
       // A null node or a node with no item group adds nothing.
       if (gsnode==null) return;
       RvDEItemGroup group = gsnode.getItemGroup();
        if (group==null) return;
        RvProject project = group.getRelatedProject();

        // ajout des menus liés aux POC
        RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();

       // The app state is captured for the VR preparation and group deletion actions.
       MySurveyAppState appState = this.getAppState();


        // Entries are collected here and added as one sub-menu group at the end.
        List<IRvMenuItem> subMenuItems = new ArrayList<>();
        // groupes
        if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {

           
            // Merging creates a fused mesh from the group's content.
            String itemText = "ContextualMenuManager.ttc.merge";

            // true is passed as the flag named for a single-group merge.
            boolean bOneSingleGroup = true;
            Runnable r = () -> {
                RvFunctionPOC.createFusionMesh(group, bOneSingleGroup);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "noicon.png", r);
            subMenuItems.add(menuitem);
        }

        
        // VR preparation excludes only the default group; system, transient and locked groups
        // qualify.
        if (group != current_root_group_MY_OBJECTS) {
           
            String itemText = "PreparationVR";

            
            Runnable r = () -> {
                group.preparationVR(appState);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "noicon.png", r);
            subMenuItems.add(menuitem);
        }


        if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {

           
            // The label is plain text rather than a translation object.
            String itemText = "Convertir en primitives";

            Runnable r = () -> {
                group.convertToPrimitivesWhenPossible();
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }


        
        
        {

            
            // Deviation analysis is offered for every group, with the same shared config values as
            // for items.
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");

            
            Runnable r = () -> {

                
                RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(group, RvDeviationAnalysisConfig.precision, RvDeviationAnalysisConfig.deviationTolerance, RvDeviationAnalysisConfig.deviationLimit);
                if (task != null) {
                    task.execute();
                }

            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }

        if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {

            
            RvTranslation itemText = new RvTranslation("Simplifier le groupe");
            
            // Flattens nested single-item groups: each item whose chain of groups holds nothing
            // else is lifted directly under the first ancestor that has siblings, or under the
            // clicked group, and takes the name of the highest group removed.
            Runnable r = () -> {
                List<RvDEItemGroup> groupsToRemove = new ArrayList<>();
                Map<RvDEItem, RvDEItemGroup> mapNewParents = new HashMap<>();
                Map<RvDEItem, String> mapNewNames = new HashMap<>();
                // Collects first and acts after the walk, so the tree is not changed while it is
                // being traversed.
                group.forAllItemsRecursive(item -> {
                    RvDEItemGroup groupContainer = item.getGroup();
                    // Items lying directly in the clicked group stay where they are.
                    if (groupContainer == group) {
                        return;
                    }
                    // Containers with child groups are kept.
                    int nbChildren = groupContainer.nbChildren();
                    if (nbChildren > 0) {
                        return;
                    }
                    // Containers holding more than one item are kept.
                    int nbItems = groupContainer.nbRelatedItems();
                    if (nbItems > 1) {
                        return;
                    }
                    // Climbs while the parent has exactly one child and is not the clicked group,
                    // to remove the whole single-child chain.
                    RvDEItemGroup highestLevelDeletableGroup = groupContainer;
                    // deletable group found. Climb up the tree until level of group. 
                    boolean bDone = false;
                    while (!bDone) {
                        RvDEItemGroup parentGroup = highestLevelDeletableGroup.getParent();
                        // Example: G/A/B/X where A holds only B and B holds only X: the climb
                        // stops at A because A's parent is G, so X moves into G, is renamed "A",
                        // and A is removed.
                        if (parentGroup.nbChildren() != 1 || parentGroup == group) {
                            bDone = true;
                            break;
                        }
                        highestLevelDeletableGroup = parentGroup;
                    }
                    // ici, 'highestLevelDeletableGroup' est dans le groupe du groupe, et possede l'item unique.
                    // il faudra le destroyer.
                    mapNewParents.put(item, highestLevelDeletableGroup.getParent());
                    // Each removed group covers one leaf with one item, so no group is recorded
                    // twice.
                    mapNewNames.put(item, highestLevelDeletableGroup.name());
                    groupsToRemove.add(highestLevelDeletableGroup);
                }
                );
                // Renaming comes first, then moving, then deleting, so every item has its new
                // parent before any group is deleted.
                Rvlog.logger.debug("going to rename " + mapNewNames.size());
                // The true flag is passed on each rename.
                for (Map.Entry<RvDEItem, String> entry : mapNewNames.entrySet()) {
                    entry.getKey().name(entry.getValue(), true);
                }
                Rvlog.logger.debug("going to move " + mapNewParents.size() + " items");
                for (Map.Entry<RvDEItem, RvDEItemGroup> entry : mapNewParents.entrySet()) {
                    RvDEItemGroup newParent = entry.getValue();
                    RvDEItem item = entry.getKey();
                    // Moving is done by setting the item's GROUP property to the new parent's id.
                    item.setValue(RvDEItem.ItemProperty.GROUP, newParent.id(), true);
                }
                Rvlog.logger.debug("going to remove " + groupsToRemove.size() + " groups");
                for (RvDEItemGroup grp : groupsToRemove) {
                    Rvlog.logger.debug("going to remove " + grp.name());
                    RvConfigurationManager mgr = new RvConfigurationManager();
                    // FORCE DELETION is set so removal runs without the usual deletion checks the
                    // flag stands for.
                    mgr.setConfigurationItem("GROUP NODE", grp.getGroupStructureNode());
                    mgr.setConfigurationItem("FORCE DELETION", true);
                    appState.deleteGroup(mgr);
                }
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }

        if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {
            
            RvTranslation itemText = new RvTranslation("Clean deviation analysis");
            
            // Clears the deviation status of every item, then fires one structure-modified event
            // on the node.
            Runnable r = () -> {
                group.forAllItemsRecursive(item -> {
                    item.removeDeviationAnalysisStatus(true);
                }
                );
                // A single event after the walk, rather than one per item.
                project.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnode, false, null);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }


        // comportement general
        {

            
            RvTranslation itemText = new RvTranslation("BEHAVIOR HOVERED ONLY");
            
            // The three behaviour entries hide the group in all three views, set a behaviour type
            // on every item, then restore the five saved flags.
            Runnable r = () -> {
                Boolean drawnin360 = group.isDrawnOnPovView();
                Boolean drawn2D = group.isDrawnOnTopView();
                Boolean drawn3D = group.isDrawnOn3DView();
                Boolean displayname = group.isNameOverlayShown();
                Boolean displaycomment = group.isCommentOverlayShown();
                // Name and comment overlays keep their values while the three views are off.
                group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
                // Every item at any depth gets the same behaviour type.
                group.forAllItemsRecursive(item -> {
                    item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY");
                }
                );
                // The saved visibility is written back, so each view ends where it started.
                group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }
        {

            
            RvTranslation itemText = new RvTranslation("BEHAVIOR NOT HOVERABLE");
            
            // Same save, hide, set and restore sequence with the not-hoverable type.
            Runnable r = () -> {
                Boolean drawnin360 = group.isDrawnOnPovView();
                Boolean drawn2D = group.isDrawnOnTopView();
                Boolean drawn3D = group.isDrawnOn3DView();
                Boolean displayname = group.isNameOverlayShown();
                Boolean displaycomment = group.isCommentOverlayShown();
                group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
                group.forAllItemsRecursive(item -> {
                    item.setGlobalBehaviorType_DUM("BEHAVIOR_NOT_HOVERABLE");
                }
                );
                group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }
        {

            
            RvTranslation itemText = new RvTranslation("BEHAVIOR STANDARD");
            
            // The empty string is the standard type in this code.
            Runnable r = () -> {
                Boolean drawnin360 = group.isDrawnOnPovView();
                Boolean drawn2D = group.isDrawnOnTopView();
                Boolean drawn3D = group.isDrawnOn3DView();
                Boolean displayname = group.isNameOverlayShown();
                Boolean displaycomment = group.isCommentOverlayShown();
                group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
                group.forAllItemsRecursive(item -> {
                    // Every item is reset to the empty behaviour type.
                    item.setGlobalBehaviorType_DUM("");
                }
                );
                group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }


        {

            
            RvTranslation itemText = new RvTranslation("SWITCH PICKABLE");
            
            // Pickability is inverted per item rather than set to one value: a group with 3
            // pickable and 1 unpickable items ends with 1 pickable and 3 unpickable.
            Runnable r = () -> {
                Boolean drawnin360 = group.isDrawnOnPovView();
                Boolean drawn2D = group.isDrawnOnTopView();
                Boolean drawn3D = group.isDrawnOn3DView();
                Boolean displayname = group.isNameOverlayShown();
                Boolean displaycomment = group.isCommentOverlayShown();
                group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
                group.forAllItemsRecursive(item -> {
                    // Each item's own current state decides its new value.
                    item.setPickable_DUM(!item.isPickable());
                }
                );
                group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }


        // The group POC sub-menu is attached even when only the always-present entries were added.
        RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
        mgPOC.add(subMenuItems);
        contextualMenuItems.add(mgPOC);
    }

    /**
     * menu relatifs aux POC client
     *
     * @param contextualMenuItems
     */
    private void createPOCMenuEntries_EIFFAGE(RvGroupStructureNode gsnode, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        if (!Feature.POCFeatures.isAvailable()
                && !Feature.DebugMode.isAvailable()) {
            return;
        }
       if (gsnode==null) return;
       RvDEItemGroup group = gsnode.getItemGroup();
        if (group==null) return;
        RvProject project = group.getRelatedProject();

 RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();
       MySurveyAppState appState = this.getAppState();


        List<IRvMenuItem> subMenuItems = new ArrayList<>();

        
        if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {

           
            String itemText = "POC ACME";

            
            Runnable r = () -> {
                RvAlgoFerraillage.POC_EIFFAGE(group);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }
if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {

           
            String itemText = "POC_ACME_IDENTIFY_ELBOWS";

            
            Runnable r = () -> {
                RvAlgoFerraillage.POC_EIFFAGE_IDENTIFY_ELBOWS(group, appState.mainProgressBar());
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }        
        
        if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {

            
            String itemText = "POC_ACME_FUSION_SNAKES";
            
            Runnable r = () -> {
                // 1 - generate list of items to process
                List<RvGenericTubeItem> theSnakes = new ArrayList<>();
                List<Pair<RvDEItem, RvDEItem>> theItemsToReplace = new ArrayList<>();
                group.forAllItemsRecursive(item -> {
                    if (item instanceof RvGenericCylinderItem) {
                        RvGenericCylinderItem cyl = (RvGenericCylinderItem) item;
                        RvGenericTubeItem tube = cyl.createTube(false);
                        theItemsToReplace.add(new Pair<>(item, tube));
                        theSnakes.add(tube);
                    } else if (item instanceof RvGenericTubeItem) {
                        RvGenericTubeItem tube = (RvGenericTubeItem) item;
                        if (tube.getWithElbows()) {
                            tube.snakify(true);
                        }
                        theSnakes.add(tube);
                    }
                }
                );
                // 2 - generate corresponding graphic objects and replace them in current DE (instantiate objects and then delete items)
                List<RvDEItem> theItemsToRemove = new ArrayList<>();
                for (Pair<RvDEItem, RvDEItem> pair : theItemsToReplace) {
                    RvDEItem item = pair.getKey();
                    theItemsToRemove.add(item);
                    pair.getValue().introduceToDE(item.getGroup(), item.siteStructureNodePath());
                }
                // removeItems
                RvConfigurationManager param = new RvConfigurationManager();
                param.setConfigurationItem("ITEMS", theItemsToRemove);
                param.setConfigurationItem("FORCE DELETION", true);
                appState.deleteItems(param);


                RvAlgoFerraillage.POC_EIFFAGE_FUSION_SNAKES(theSnakes);

            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }
        
        
        
        {

            
            String itemText = "POC - REMOVE CYLINDRE POINTS";
            
            Runnable r = () -> {
                double offset = 0.035;

                RvNotificationsManager notifManager = getAppState().getNotificationManager();
                IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
                notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
                List<RegionContainer> refExclusionVolumes = new ArrayList<>();
                group.forAllItemsRecursive(item -> {
                    RvGenericCylinderItem cyl = null;
                    if (item instanceof RvGenericCylinderItem) {
                        cyl = (RvGenericCylinderItem) item;
                        refExclusionVolumes.add(new ClippingContainer(cyl.createEnhanced(offset), project, RvClippingManager.ClippingState.EXCLUDE));
                    } else if (item instanceof RvGenericTubeItem) {
                        RvGenericTubeItem tube = (RvGenericTubeItem) item;
                        refExclusionVolumes.add(new ClippingContainer(tube.createEnhanced(offset), project, RvClippingManager.ClippingState.EXCLUDE));
                    }


                }
                );
                RvPointCloudOctree octree = project.getMainCampaignOctree();
                if (null != octree) {
                    if (octree.defaultContext() != null) {
                        RvOctreeContext oc = octree.defaultContext();
                        oc.setVolumesClipping(refExclusionVolumes);
                    }
                }


            };

            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }
        
        
        
                {

            
            String itemText = "POC - ISOLATE CYLINDRE POINTS";
            
            Runnable r = () -> {
                double offset = 0.025;

                RvNotificationsManager notifManager = getAppState().getNotificationManager();
                IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
                notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
                List<RegionContainer> refExclusionVolumes = new ArrayList<>();
                group.forAllItemsRecursive(item -> {
                    RvGenericCylinderItem cyl = null;
                    if (item instanceof RvGenericCylinderItem) {
                        cyl = (RvGenericCylinderItem) item;
                        RvGenericCylinderItem enhancedCyl = new RvGenericCylinderItem(null, project);
                        enhancedCyl.set_DUM(cyl.getCenter_double(0, false), cyl.getCenter_double(1, false), 0.5 * cyl.getDiameter(false) + offset);
                        enhancedCyl.doneCreating_DUM();
                        refExclusionVolumes.add(new ClippingContainer(enhancedCyl, project));
                    }

                }
                );



                RvPointCloudOctree octree = project.getMainCampaignOctree();
                if (null != octree) {
                    if (octree.defaultContext() != null) {
                        RvOctreeContext oc = octree.defaultContext();
                        oc.setVolumesClipping(refExclusionVolumes);
                    }
                }


            };

            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, null, r);
            subMenuItems.add(menuitem);
        }        
        
        
        {

            
            String itemText = "POC - RESET EXCLUSION VOLUMES";
            
            Runnable r = () -> {
                RvNotificationsManager notifManager = getAppState().getNotificationManager();
                IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
                notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
                // liste vide : supprime tous les volumes d'exclusion
                List<RegionContainer> refExclusionVolumes = new ArrayList<>();

                RvPointCloudOctree octree = project.getMainCampaignOctree();
                if (null != octree) {
                    if (octree.defaultContext() != null) {
                        RvOctreeContext oc = octree.defaultContext();
                        oc.setVolumesClipping(refExclusionVolumes);
                    }
                }


            };

            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }        
        
        

        RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
        mgPOC.add(subMenuItems);
        contextualMenuItems.add(mgPOC);

    }    

    /**
     * Pack and unpack appear only under the assemblies feature and never for system or default
     * groups.
     */
    private void addEntryAssemble(RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS, List<IRvMenuItem> subMenuItems) {
        // The feature gate is checked before any group state.
        if (!Feature.attribute_rules_assemblies.isAvailable()) {
            return;
        }
        // The default group is compared by identity.
        if (group.isSystemGroup() || (group == current_root_group_MY_OBJECTS)) {
            return;
        }
        // The current assembly state decides both the label and which action runs.
        boolean bAssembly = group.isAssembly();
        boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
        // A nested assembly can be unpacked only when configuration allows unpacking
        // sub-assemblies.
        if (bAssembly && group.hasAncestorAssembly() && !bAllowUnpackSubassemblies) {
            return;
        }


        // Unpack for an assembly, pack otherwise, each with its own icon.
        RvTranslation itemText = bAssembly ? new RvTranslation("ContextualMenuManager.ttc.unpackgroup") : new RvTranslation("ContextualMenuManager.ttc.packgroup");
        String strIcon = bAssembly ? "icons/contextmenu/groupunpack.png" : "icons/contextmenu/grouppack.png";
        // bAssembly is captured when built, so the entry runs the action its label names even if
        // the state changed since.
        Runnable r = () -> {
            if (bAssembly) {
                group.disassemble(true, false);
            } else {
                group.assemble(true);
            }
        };
        RvPopupMenu.RvMenuItem menuitem = this.createPopuMenuItem(itemText, strIcon, true, false, r);
        subMenuItems.add(menuitem);
    }

    /**
     * Public so that other callers can also open the transformation dialog, here in FREE mode.
     */
    public void launchTransformEditor(IRvElement4D aTransformable, RvProject projSource) {
       MySurveyAppState appState = this.getAppState();
        // The dialog is parented to the application frame and shown at once.
        Dialog_Transformation dialog = new Dialog_Transformation(appState.getApplicationFrame(), aTransformable, projSource, Dialog_Transformation.OpenModes.FREE);
        dialog.setVisible(true);

    }

    /**
     * panneau d'origine du composant source, ou null.
     *
     * @param fromThisComponent
     * @return
     */
    private static RvPanel getSourcePanel(Object fromThisComponent) {
        // A panel is returned as is and a canvas resolves to its panel; anything else, null
        // included, gives null.
        if (fromThisComponent instanceof RvPanel) {
            return (RvPanel) fromThisComponent;
        } else if (fromThisComponent instanceof RvCanvas3D) {
            RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
            return canvas.panel();
        }
        return null;
    }

    /**
     * Detection from a picked point item: without a related project nothing is added.
     */
    private void createDetectMenuFromItem(RvDEItem item, List<IRvMenuItem> contextualMenuItems, Object fromThisComponent, boolean bWithPOC) {
        if (!(item instanceof RvPointItem)) {
            return;
        }
        // Detection needs the project both for coordinates and for the target group.
        RvProject refProject = item.getRelatedProject();
        if (null == refProject) {
            return;
        }
        // ajout des menus Detect

        RvLocator locator = null;
        RvCanvas3D canvas = null;
        RvPanelPointOfView panelPointOfView = null;
        // Only a POV panel supplies a locator and canvas; from elsewhere both stay null.
        RvPanel srcPanel = this.getSourcePanel(fromThisComponent);
        if (srcPanel instanceof RvPanelPointOfView) {
            panelPointOfView = (RvPanelPointOfView) srcPanel;
            canvas = srcPanel.canvas();
        }
        // The locator stays null unless the source panel is a POV panel.
        if (panelPointOfView != null) {
            locator = panelPointOfView.locator();
        }


        RvPopupMenu.RvMenuItemGroup detectMenuGroup
                = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");
        // The point item's centre becomes the pinned point, so no mouse position is needed.
        Points.Point3d p3f = new Points.Point3d(((RvPointItem) item).getCenter());
        // With a point given, getDetectionMenuItems always returns a list here, and no mouse
        // position is used.
        detectMenuGroup.add(getDetectionMenuItems(refProject, p3f, null, locator, bWithPOC, canvas));
        // The group and its separator are added only when some detection entry applies.
        if (!detectMenuGroup.isEmpty()) {
            contextualMenuItems.add(detectMenuGroup);
            contextualMenuItems.add(new RvPopupMenu.Separator());
        }
    }

	/**
	 * Clipping needs an item that can clip, the segmentation feature and a loaded octree.
	 */
	private void clippingMenuEntry(RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems) {
		// Both gates are tested before the octree is queried.
		if (item.canClip() == false || Feature.CloudSegmentation.isAvailable() == false) {
			return;
		}
		// The project manager stands in for all projects: any loaded point cloud octree qualifies.
		RvProjectManager project = RvProjectManager.getCurrent();
		if (project.hasPointCloudOctrees(true) == false) {
			return;
		}
		// The default clipping manager holds the containers of this item.
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		// Only the item's first container is considered.
		RegionContainer cont = manClipping.getFirstContainer(item);
		boolean isClipping = cont instanceof ClippingContainer;
		// An item is clippable when its container is a clipping one or when it has none; any other
		// container type blocks the menu.
		boolean bAllowClipping = isClipping || cont == null;
		ClippingContainer contClip = isClipping ? (ClippingContainer) cont : null;
		// Without a clipping container the old state is NONE, so both entries offer to start.
		RvClippingManager.ClippingState eStateOld = contClip == null ? ClippingState.NONE : contClip.getClipping();
		
		// Returning here adds neither entries nor a separator.
		if (bAllowClipping == false) {
			return;
		}
		
		Translation.getString("DF_TreeGroupView.ttc.0");
		{
			// Isolate offers to stop when the item is already isolating; both branches use the
			// same icon.
			RvTranslation strIsolate = new RvTranslation((eStateOld == ClippingState.ISOLATE) ?
				"ContextualMenuManager.ttc.clippingStopIsolate" :
				"ContextualMenuManager.ttc.clippingIsolate");
			String strIcon = (eStateOld == ClippingState.ISOLATE) ?
					"icons/contextmenu/cloudIsolate.png" :
					"icons/contextmenu/cloudIsolate.png";
			// clip receives the new state, the old state and the container, so the manager can
			// switch or stop.
			Runnable runIsolate = () -> {
				manClipping.clip(item, ClippingState.ISOLATE, eStateOld, contClip);
			};
			IRvMenuItem menuItemIsolate = new RvPopupMenu.RvMenuItem(
					strIsolate,
					strIcon,
					runIsolate
					);
			contextualMenuItems.add(menuItemIsolate);
		}
		{
			// Exclude mirrors isolate with its own stop label.
			RvTranslation strExclude = new RvTranslation((eStateOld == ClippingState.EXCLUDE) ?
					"ContextualMenuManager.ttc.clippingStopExclude" :
					"ContextualMenuManager.ttc.clippingExclude");
			String strIcon = (eStateOld == ClippingState.EXCLUDE) ?
					"icons/contextmenu/cloudExclude.png" :
					"icons/contextmenu/cloudExclude.png";
				Runnable runExclude = () -> {
					manClipping.clip(item, ClippingState.EXCLUDE, eStateOld, contClip);
				};
				IRvMenuItem menuItemExclude = new RvPopupMenu.RvMenuItem(
						strExclude,
						strIcon,
						runExclude
						);
			contextualMenuItems.add(menuItemExclude);
		}
		// A mode switch is offered only for items already in the clipping list.
		if (isClipping) {
			IntersectMode mode = manClipping.getIntersectionMode();
			// The other mode is offered: INTERSECTION switches to UNION and the reverse.
			IntersectMode newMode = (mode == IntersectMode.INTERSECTION) ?
				IntersectMode.UNION :
				IntersectMode.INTERSECTION;
			// Label example: "INTERSECTION" plus the translated switch text plus "UNION", built
			// from the enum names.
			String strSwitch = mode +
				Translation.getString("ContextualMenuManager.switchTo") +
				newMode;
			Runnable runSwitch = () -> {
				manClipping.setIntersectionMode(newMode);
			};
			RvMenuItem menuItemSwitch = new RvPopupMenu.RvMenuItem(
					strSwitch,
					"",
					runSwitch
					);
			contextualMenuItems.add(menuItemSwitch);
		}
		{
			// The clipping section always ends with a separator once any entry was added.
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
	}

	/**
	 * Builds a half-space clipping entry; returns null without the segmentation feature.
	 */
	private RvMenuItem halfSpaceMenuEntry(RvPanel3D currentPanel, IRvProject project) {
		// createHalfSpace skips a null result.
		if (Feature.CloudSegmentation.isAvailable() == false) {
			return null;
		}
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		RvHalfSpace hs;
		// Without a panel a fixed origin and a fixed direction are used.
		if (currentPanel == null) {
			Point3d origin = new Point3d(-20, 0, 0);
			Vector3d direction = new Vector3d(
				0.577350258827209473, 0.577350258827209473, -0.577350258827209473
				);
			hs = new RvHalfSpace(origin, direction);
		} else {
			// With a panel the plane comes from the camera: direction and eye are filled by
			// getLookAtParameters.
			Vector3d direction = new Vector3d();
			Point3d eye = new Point3d();
			Vector3d up = null;
			RvCanvas3D canvas = currentPanel.canvas();
			canvas.getLookAtParameters(direction, eye, up, null);
			// The origin is RvUtilGeom.additionne(eye, direction, 10), placed along the view
			// direction.
			Point3d origin = RvUtilGeom.additionne(eye, direction, 10); // TODO: Constant or viewDiag
			// The direction is negated after the origin is computed, so the origin uses the
			// original direction.
			direction.negate();
			hs = new RvHalfSpace(origin, direction);
		}
		// The half-space is captured; each choice wraps it in a new container and toggles it in
		// the clipping list.
		Runnable rHalfSpace = () -> {
			try {
				ClippingContainer contClip = new ClippingContainer(hs, project);
				manClipping.toggleInList(contClip, false);
			} catch (Exception e1) {
				// Failures are logged and swallowed so the menu action never throws.
				Rvlog.logger.error(Rvlog.toString(e1));
				Rvlog.logger.error("error in activate");
			}
		};
		// The label is resolved now through Translation.getString.
		RvMenuItem menuItem = new RvMenuItem(
				Translation.getString("ContextualMenuManager.createHalfSpace"),
				rHalfSpace
				);
		return menuItem;
	}

	/**
	 * Duplication needs normal mode and operation 8 permission on the item's group.
	 */
	private void createDuplicateMenuEntry(MySurveyAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems,
			RvGroupStructureNode groupnode) {
		// No duplicate entry is offered during object creation.
		if (!appState.createMode()) {
			// The node's item group is dereferenced, so the caller passes a node that has one.
			if (groupnode.getItemGroup().allowsOperation(8)) {
				final RvGroupStructureNode destgsnode = groupnode;
				String itemText = "ContextualMenuManager.ttc.copyItem";
				// The copy lands in the same group with " (copy)" appended: "Pipe1" gives "Pipe1
				// (copy)".
				final Runnable r = () -> appState.copyItem(item, destgsnode, item.name() + " (copy)");
				RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/import.png", r);
				contextualMenuItems.add(menuItem);
			}
		}
	}

	/**
	 * 
	 * @param item basis for the contextual menu
	 * @param contextualMenuItems list of all contextual menu items
	 */
	private void createSeqSelMenuEntries(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		// Touch-screen builds get no construction sub-menu.
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}
		final List<IRvMenuItem> subMenuItems = new ArrayList<IRvMenuItem>();
		// Duplication needs an item in a group; the panel menu passes null and skips it.
		if (item != null && item.getGroup() != null) {
			createDuplicateMenuEntry(getAppState(), item, subMenuItems, item.getGroup().getGroupStructureNode());
			subMenuItems.add(new RvPopupMenu.Separator());
		}
		// Construction entries need the object-construction feature.
		if (Feature.ObjectConstruction.isAvailable()) {
			createSequentialMenuEntries(item, subMenuItems);
			createCenterPointMenuEntry(item, subMenuItems);
			createCSMenuEntry(item, subMenuItems);
			// Cylinders can give their axis as a line.
			if (item instanceof RvGenericCylinderItem) {
				RvGenericCylinderItem cylItem = (RvGenericCylinderItem) item;
				createLineAxisMenuEntry(cylItem, subMenuItems);
			}
			// Only rectangles among lines give circles and ellipses.
			if (item instanceof RvLineItem) {
				RvLineItem itemLine = (RvLineItem) item;
				if (itemLine.isRectangle()) {
					createCircleMenuEntry(itemLine, subMenuItems);
					createEllipseMenuEntry(itemLine, subMenuItems);
				}
			}
		}
		// A null item without the construction feature leaves the list empty, and no group is
		// added.
		if (subMenuItems.isEmpty()) {
			return;
		}
		// Entries go into one "create items" group followed by a separator.
		final RvTranslation subCaption = new RvTranslation("ContextualMenuManager.createItems");
		final String sIcon = "icons/toolbar/trihedron.png";
		RvMenuItemGroup mgCreation = RvPopupMenu.createGroup(subCaption, sIcon);
		mgCreation.add(subMenuItems);
		contextualMenuItems.add(mgCreation);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	
	/**
	 * Create buttons to create primitives in the sequential selection mode
	 * @param itemFirst	1st feature
	 * @param subMenuItems	the new buttons
	 */
	private void createSequentialMenuEntries(RvDEItem itemFirst, List<IRvMenuItem> subMenuItems) {
		// The feature is checked again so this method stays correct if called from elsewhere.
		if (Feature.ObjectConstruction.isAvailable() == false) {
			return;
		}
		// Each selector receives the sub-menu list and the 16 pixel icon size; the instances are
		// not kept.
		final int iSize = 16;
		new RvSpherePlaneSelector(subMenuItems, iSize);			
		new RvSphere2PlaneSelector(subMenuItems, iSize);			
		new RvPointPlaneSelector(subMenuItems, iSize);
		new RvPlaneSelector(subMenuItems, iSize);			
		new RvCylinderPlaneSelector(subMenuItems, iSize);	
		new RvLineSphereSelector(subMenuItems, iSize);
		new RvLineCylinderSelector(subMenuItems, iSize);
		new RvLinePlaneInterSelector(subMenuItems, iSize);
		new RvLinePlaneSelector(subMenuItems, iSize);
		new RvPointLineSelector(subMenuItems, iSize);	
		new RvThreePlaneSelector(subMenuItems, iSize);			
		new RvTwoLineSelector(subMenuItems, iSize);
		new RvTwoPlaneSelector(subMenuItems, iSize);
	}

	private void loadImageEntry(List<IRvMenuItem> contextualMenuItems) {
		final Runnable rLoadImg = () -> {
			File file = Paths.get("D:\\OCLA\\DATA\\STRUCTURE\\HANGAR\\Stations\\H_1\\IMG\\H_ 1_G.jpg").toFile();
			BufferedImage img = RvUtilImage.load(file);
			RvUtilImage.debugImg(img, "LARGE JPG");
		}; 
		final RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
			"HUGE",
			false, 
			"icons/contextmenu/import.png",
			rLoadImg
		);
		contextualMenuItems.add(menuItem);
	}

	/**
	 * Builds a circle from a rectangle line; a null result leaves the data unchanged.
	 */
	private void createCircleMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems) {
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCircle");
		final String sIcon = "icons/toolbar/sphere.png";
		final Runnable rCreateCS = () -> {
			// The circle is derived from the rectangle when chosen, so later edits to the
			// rectangle apply.
			RvCircleItem itemCircle = RvCircleItem.createFromRectangle(itemLine); 
			if (itemCircle == null) {
				return;
			}
			// The new item joins the source's group and site node path, then becomes the
			// selection.
			itemCircle.introduceToDE(itemLine.getGroup(), itemLine.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemCircle);
		};
		final RvPopupMenu.RvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}

	/**
	 * Same flow as the circle entry, with an ellipse.
	 */
	private void createEllipseMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems) {
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createEllipse");
		final String sIcon = "icons/toolbar/sphere.png";
		final Runnable rCreateCS = () -> {
			// A null result means no ellipse could be built and the action stops.
			RvEllipseItem itemEllipse = RvEllipseItem.createFromRectangle(itemLine); 
			if (itemEllipse == null) {
				return;
			}
			itemEllipse.introduceToDE(itemLine.getGroup(), itemLine.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemEllipse);
		};
		final RvPopupMenu.RvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}

	/**
	 * Builds a line along a cylinder's axis in the cylinder's group.
	 */
	private void createLineAxisMenuEntry(RvGenericCylinderItem itemCylinder, List<IRvMenuItem> contextualMenuItems) {
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createLineAxis");
		final String sIcon = "icons/toolbar/segment.png";
		final Runnable rCreateCS = () -> {
			// A null result adds nothing.
			RvLineItem itemLine = RvLineItem.createFromCylinderAxis(itemCylinder); 
			if (itemLine == null) {
				return;
			}
			itemLine.introduceToDE(itemCylinder.getGroup(), itemCylinder.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemLine);
		};
		final RvPopupMenu.RvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}

	/**
	 * Builds a point from an item; null items add no entry.
	 */
	private void createCenterPointMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		if (item == null) {
			return;
		}
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCenterPoint");
		final String sIcon = "icons/toolbar/point.png";
		final Runnable rCreateCS = () -> {
			// Created at click time; null means no point could be derived.
			RvPointItem itemPoint = RvDEItem.createPointFromItem(item); 
			if (itemPoint == null) {
				return;
			}
			itemPoint.introduceToDE(item.getGroup(), item.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemPoint);
		};
		final RvPopupMenu.RvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}

	/**
	 * Builds a coordinate system and trihedron from a vertex of the item.
	 */
	private void createCSMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		if (item == null) {
			return;
		}
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCS");
		final String sIcon = "icons/toolbar/trihedron.png";
		final Runnable rCreateCS = () -> {
			// A null system means no vertex could define one.
			RvCartesianSystem cartSys = item.createCSFromVertex(); 
			if (cartSys == null) {
				return;
			}
			// The trihedron goes to the active group's node, not to the item's group as in the
			// other construction entries.
			RvGroupStructureNode activeGroupNode = RvSelectionManager.getActiveGroup().getGroupStructureNode();
			// Named after the item: "P1" gives "P1 CS", typed as user defined.
			RvCoordinateSystem coordSys = new RvCoordinateSystem(
					cartSys,
					item.getRelatedProject(),
					IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED,
					item.getName() + " CS",
					null);
			// The trihedron is created from the coordinate system under the active group node.
			RvTrihedronItem itemTH = RvTrihedronItem.createFromCS(coordSys, activeGroupNode);
			// Both drawn flags are set so the trihedron is shown at once in general and in 3D.
			itemTH.setValue(ElementProperty.DRAWN, true, true);
			itemTH.setValue(ElementProperty.DRAWN_IN_3D, true, true);
		};
		final RvPopupMenu.RvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	/**
	 * Demolition or construction toggle for one item in the active campaign.
	 */
	private void demoMenuEntry(
			RvDEItem item,
			ArrayList<IRvMenuItem> contextualMenuItems,
			Object fromThisComponent) {
		// Needs the demolition frame open, the edit feature, and an item that can be demolished or
		// constructed.
		final MySurveyAppState appState = getAppState();
		if (!appState.getCore().isDemoManFrameVisible()) {
			return;
		}
		// The feature gate follows the frame test.
		if (!Feature.DEMOL_EDIT.isAvailable()) {
			return;
		}
		// Items that can do neither get no entry.
		if (!item.canDemolish() && !item.canConstruct()) {
			return;
		}
		// do not allow demolition of features in the clipping/culling list:
		if (item.canClip()) {
			{
				// Items in the clipping list are excluded from demolition, as the comment above
				// states.
				RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
				RegionContainer cont = manClipping.getFirstContainer(item);
				boolean isInClippingList = cont instanceof ClippingContainer;
				if (isInClippingList) {
					return;
				}
			}
		}
		// Participation decides whether the entry undoes or applies.
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		// Captured at build time and used for the label, the POV visibility and the status chosen.
		final boolean isDemolished = hDemoMan.isParticipating(item);
		final String demoText;
		// Constructible items get construct labels; others get demolish labels.
		if (item.canConstruct()) {
			demoText = isDemolished ?
					"ContextualMenuManager.ttc.deconstructInStation" : 
					"ContextualMenuManager.ttc.constructInStation";
		} else {
			demoText = isDemolished ? 
					"ContextualMenuManager.ttc.undemolishInStation" : 
					"ContextualMenuManager.ttc.demolishInStation";
		}
		// The icon follows the same undo or apply choice.
		final String demoIcon = isDemolished ? 
				"icons/contextmenu/undemolition_16x16.png" : 
				"icons/contextmenu/demolition_16x16.png";
		// The campaign active when the menu opened is the one changed, even if another becomes
		// active before the click.
		final RvDemoCampaign camp = hDemoMan.getActiveCampaign();
		// The canvas origin decides whether the auto-preview prompt can appear.
		final boolean bFromCanvas = fromThisComponent instanceof RvCanvas3D;
		final Runnable rDemo = () -> {
			// Undoing shows the item in panoramas again; demolishing hides it.
			item.setDrawnOnPovView(isDemolished, true);
			RvSelectionManager.getCurrent().deselectElement(item);
			
			// The auto-preview state is saved so the finally block can restore it.
			boolean bAuto = hDemoMan.isAutoPreview();
			
			// Only a first demolition from a canvas while auto preview is off asks to turn preview
			// on.
			if (bFromCanvas && isDemolished == false && bAuto == false) {
				String msg = RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView");
				String title = RvTranslation.getString("ContextualMenuManager.ttc.refreshDemoView.title");
				if (	JOptionPane.YES_OPTION ==	JOptionPane.showConfirmDialog(
					appState.getApplicationFrame(),
					msg,
					title,
					JOptionPane.YES_NO_OPTION
					)
				) {
					hDemoMan.setAutoPreview(true);
				}
			}
			
			// The update is limited to the POV panel the click came from.
			if (fromThisComponent instanceof RvCanvas3D) {
				RvPanel pov = ((RvCanvas3D) fromThisComponent).panel();
				if (pov instanceof RvPanelPointOfView) {
					hDemoMan.restrictTo((RvPanelPointOfView)pov);
				}
			}
			// Status and restriction are restored in finally, even when the status update throws.
			try {
				// Undoing sets NONE; otherwise the campaign's own status is applied.
				boolean demoStatusFound = camp.setGlobalStatus(
					item,
					item.getRelatedProject(),
					isDemolished ? RvDemoManager.DEMO_STATUS.NONE : camp.getStatus(),
					true);
				// A false result means no locator was found for the item; this is logged and shown
				// as a failed notification.
				if (demoStatusFound == false) {
					String sError = RvTranslation.getString("RvLocatorDemolitionInfo.noLocators");
					Rvlog.logger.warn(sError);
					IRvNotifProgress notif = hDemoMan.getDemoProgressNotif(
						hDemoMan.getActiveCampProjType().getTitle()
					);
					notif.fail(sError);
				}
			} catch (Exception e1) {
				// Exceptions are logged and swallowed so the finally block still runs.
				Rvlog.logger.error(Rvlog.toString(e1));
			} finally {
				// Auto preview returns to its prior value, so a yes in the prompt lasts only for
				// this action.
				hDemoMan.setAutoPreview(bAuto);
				hDemoMan.restrictTo(null);
			}
		};
		// The entry gets its own separator before it.
		contextualMenuItems.add(new RvPopupMenu.Separator());
		RvMenuItem menuDemo = new RvPopupMenu.RvMenuItem(
			demoText,
			demoIcon,
			rDemo
			);
		contextualMenuItems.add(menuDemo);
	}

	/**
	 * Package-private; offers clash detection for items that can take part.
	 */
	void clashMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		if (Feature.COLLISION.isAvailable() == false) {
			return;
		}
		if (item == null) {
			return;
		}
		// Items that cannot be used in clash detection get nothing.
		if (!item.canBeUsedInClashDetection()) {
			return;
		}
		final MySurveyAppState appState = getAppState();
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("ITEM", item);
		RvClashManager clashManager = RvClashManager.getInstance();
		// Participation decides the label; the action is the same call either way.
		String itemText = clashManager.isParticipating(item) ?
			"ContextualMenuManager.ttc.clashDetectionDeactivate" :
			"ContextualMenuManager.ttc.clashDetectionActivate";
		// The parameter bag holds the item under "ITEM".
		final Runnable r = () -> appState.doClashDetection(params);
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
			itemText,
			"icons/contextmenu/cloudClash.png",
			r
			);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	/**
	 * Appends an extrude entry to a list passed in under "CONTEXTUAL MENU ITEMS", rather than
	 * building a new one.
	 */
	public void addContextualMenuItems_RvLineItem(RvConfigurationManager configMgr) {
		RvLineItem item = (RvLineItem) configMgr.getConfigurationItem("ITEM");
		// The list is cast without checking; the caller must pass an ArrayList.
		ArrayList<IRvMenuItem> contextualMenuItems = (ArrayList<IRvMenuItem>) configMgr.getConfigurationItem("CONTEXTUAL MENU ITEMS");
		Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");

		// Extrude receives the source component here, not a parameter bag.
		Runnable r = () -> item.extrude(fromThisComponent);
		RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
				"ContextualMenuManager.ttc.extrudeLine",
				"icons/contextmenu/fullfold.png",
				r);
		contextualMenuItems.add(menuItem);
	}

	/**
	 * Same as the line version with a circle item; note the line label is used.
	 */
	public void addContextualMenuItems_RvCircleItem(RvConfigurationManager configMgr) {
		RvCircleItem item = (RvCircleItem) configMgr.getConfigurationItem("ITEM");
		ArrayList<IRvMenuItem> contextualMenuItems = (ArrayList<IRvMenuItem>) configMgr.getConfigurationItem("CONTEXTUAL MENU ITEMS");
		Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");

		Runnable r = () -> item.extrude(fromThisComponent);
		RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
				"ContextualMenuManager.ttc.extrudeLine",
				"icons/contextmenu/fullfold.png",
				r);
		contextualMenuItems.add(menuItem);
	}


	/**
	 * Delegates to the line version, so the ITEM must be castable to RvLineItem.
	 */
	public void addContextualMenuItems_RvGenericSegmentItem(RvConfigurationManager configMgr) {
		addContextualMenuItems_RvLineItem(configMgr);
	}

	/**
	 * Polygons also use the line version.
	 */
	public void addContextualMenuItems_RvGenericPolygonItem(RvConfigurationManager configMgr) {
		addContextualMenuItems_RvLineItem(configMgr);
	}
	
	public void addContextualMenuItems_RvGenericRectangleItem(RvConfigurationManager configMgr) {
		addContextualMenuItems_RvLineItem(configMgr);
	}

	/**
	 * Site structure node menu; folding is off for nodes whose parent name is "[ROOT]".
	 */
	@SuppressWarnings("unchecked")
	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructureNode(RvConfigurationManager configMgr) {
		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		MySurveyAppState appState = getAppState();
		// The typed getter reads ITEM as a site structure node.
		RvSiteStructureNode siteNode = configMgr.get("ITEM", RvSiteStructureNode.class);
		boolean canCollapseParent = true;
		String parentName = siteNode.parentname();
		// Top-level nodes have no parent to fold.
		if ("[ROOT]".equals(parentName)) {
			canCollapseParent = false;
		}
		addEntriesNode(contextualMenuItems, appState, siteNode, canCollapseParent);
		return contextualMenuItems;
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvAcquisitionCampaign(RvConfigurationManager configMgr) {
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		this.getAppState();
		configMgr.get("ITEM", RvAcquisitionCampaign.class);

		return contextualMenuItems;
	}


	/**
	 * Node menu: title, separator, then access checks, node entries, fold and point cloud.
	 */
	protected void addEntriesNode(ArrayList<IRvMenuItem> vEntries, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent) {
		
		// Without a site browser the list is left empty.
		if (appState.siteBrowser() == null) {
			return;
		}

		// The project is dereferenced below without a null check.
		IRvProject project = RvProjectManager.getRelatedProject(siteNode);
		String itemText = siteNode.name();
		IRvMenuItem menuItem;
		// The title is the node name, flagged not to be translated.
		menuItem = new RvMenuTitleItem(new LazyTempTranslation(itemText), "icons/treetable/pastille.png");
		menuItem.noTranslate();
		vEntries.add(menuItem);
		
		vEntries.add(new Separator());
		
		// Invalid projects show one disabled entry and stop.
		if (!project.isValid()) {
			menuItem = new RvMenuItem("ContextualMenuManager.accessImpossible", null);
			menuItem.disable();
			vEntries.add(menuItem);
			
			return;
		}
		
		// Restricted projects stop the same way.
		if (project.isRestrictedAccess()) {
			menuItem = new RvMenuItem("ContextualMenuManager.accessIsRestricted", null);
			menuItem.disable();
			vEntries.add(menuItem);
			
			return;
		}
		
		
		// Order: node entries, fold parent, point cloud isolation.
		this.addNodeEntries(vEntries, siteNode);
		this.addCollapseEntry(vEntries, appState, siteNode, canCollapseParent);
		this.addPointCloudEntry(vEntries, siteNode);
		
	}

	/**
	 * iNum records the list size so separators appear only after sections that added something.
	 */
	protected void addNodeEntries(List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode) {
		boolean isProject = siteNode.isProject();
		RvProject project = siteNode.getRelatedProject();
		
		// Size before any node entries.
		int iNum = vEntries.size();
		// Project nodes take the project's own menu; other nodes get level, POV, convert and
		// delete entries.
		if (isProject) {
			List<IRvMenuItem> vProjectEntries = project.getProjectContextualMenu(false, siteNode);
			vEntries.addAll(vProjectEntries);
			iNum = vEntries.size();
		} else {
			// Non-project nodes start with the new-level entry.
			RvProject.addNewLevelEntry(vEntries, siteNode);
			this.addNodePOVEntry(vEntries, siteNode);
			this.createConvertLevelEntry(vEntries, siteNode);
			
			this.createDeleteNodeEntry(vEntries, siteNode);
			
			// A separator follows only when something was added. Example: size 3 before and 5
			// after gives a separator at 6, and iNum becomes 6.
			if (iNum != vEntries.size()) {
				vEntries.add(new Separator());
				iNum = vEntries.size();
			}
		}
		
		// CSV export is appended for every node outside touch-screen builds.
		this.createEntryExportPovCSV(vEntries , siteNode);
		
		// A separator closes the export entry when it was added.
		if (iNum != vEntries.size()) {
			vEntries.add(new Separator());
		}
	}
	
	/**
	 * Node deletion, when the node allows it, set apart by a leading separator.
	 */
	private void createDeleteNodeEntry(List<IRvMenuItem> vEntries, RvSiteStructureNode siteNode) {
		
		if (!siteNode.allowsDelete()) {
			return;
		}

		// The separator precedes deletion to set it apart from the other entries.
		vEntries.add(new Separator());

		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerDeleteLevel");
		String itemIcon = "icons/contextmenu/delete.png";
		
		Runnable r = () -> {
				this.getAppState().callNodeDeletion(siteNode);
			};
		
		RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r);
		vEntries.add(menuItem);
	}

	/**
	 * Fold parent for site nodes, when allowed and a parent exists.
	 */
	protected void addCollapseEntry(List<IRvMenuItem> contextualMenuItems, RvAppState appState, RvSiteStructureNode siteNode, boolean canCollapseParent) {
		// Both the flag and the parent are needed.
		if (canCollapseParent && siteNode.parent() != null) {
			String itemText = "ContextualMenuManager.ttc.foldparent";
			Runnable r = () -> {
				appState.siteBrowser().collapse(siteNode.parent());
			};
			RvMenuItem menuItem = new RvMenuItem(itemText, "icons/contextmenu/fullfold.png", r);
			contextualMenuItems.add(menuItem);
		}
	}

	
	
	
	
	/**
	 * Isolating a node's bounding box in the point cloud needs the point-cloud feature plus POC or
	 * a development environment.
	 */
	protected void addPointCloudEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode siteNode) {
		// Both gates must hold.
		if (!Feature.POINT_CLOUD.isAvailable() || !(Feature.POCFeatures.isAvailable() || RvDebug.isDevelopmentEnvironment())) {
			return;
		}
		
		// The node's bounding box is the region isolated.
		RvBoundingBox bb = siteNode.getBoundingBox();
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		// An existing container for this box means isolation is already on.
		RegionContainer cont = manClipping.getFirstContainer(bb);
		
		// A found container toggles off; otherwise a new container is prepared.
		boolean bIsIso = (cont != null);
		if (!bIsIso) {
			cont = new ClippingContainer(bb, siteNode.getRelatedProject());
		}
		
		// The prefix reads "stop isolating" or "isolate" and is nested into the point-cloud label.
		RvTranslation trPrefix = new RvTranslation(bIsIso ?
					"ContextualMenuManager.stopIsolating" :
					"ContextualMenuManager.isolate");
		RvTranslation trPointCloud = new RvTranslation("ContextualMenuManager.inPointCloud", trPrefix);
		
		RegionContainer ev = cont;
		// The same call toggles either way, with false as the second argument.
		Runnable rIso = () -> {
				manClipping.toggleInList(ev, false);
			};
		
		RvMenuItem menuIso = new RvMenuItem(trPointCloud, "", rIso);
		
		contextualMenuItems.add(menuIso);

		// A separator always closes this entry.
		contextualMenuItems.add(new Separator());
	}
   


	/**
	 * Batch-converts a level node in editor mode.
	 */
	private void createConvertLevelEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		if (nodeLevel == null || !this.getAppState().getEditorMode()) {
			return;
		}

		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerConvertLevel");
		String itemIcon = "icons/toolbar/managerSave.png";
		
		// The work runs on a separate thread, so saving and refreshing do not block the menu's
		// thread.
		Runnable r = () -> {
			RvTask task = new RvTask();
			
			// The notification is created up front and tied to the task for progress.
			IRvNotifProgress notif = (IRvNotifProgress) RvNotificationsManager.createNotif(
					"", RvTranslation.getString("RvLocatorDemolitionInfo.newStation", "Batch"), 0.f);
			task.setNotif(notif);
			
			RvSiteStructure ss = nodeLevel.getRelatedSiteStructure();
			// A missing site structure counts as failure.
			boolean bSuccess = (ss != null && ss.batchConvertNodes(nodeLevel, true, task));
			
			// On success the site structure file is saved and the property manager refreshed.
			if (bSuccess) {
				RvProjectManager.getCurrent().saveSiteStructureFile(nodeLevel.getRelatedProject(), true, notif);
				RvSelectionManager.getCurrent().refreshPM();
			}
			
			// The notification finishes whatever the outcome.
			notif.finish();
		};
		
		// The Thread is built while the menu is built; choosing the entry calls start on it.
		RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, new Thread(r)::start);
		contextualMenuItems.add(menuItem);
	}

	/**
	 * Three POV entries for editor mode: an incomplete locator, a panorama import dialog, and
	 * external locator import.
	 */
	private void addNodePOVEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		if (!this.getAppState().getEditorMode()) {
			return;
		}
		RvTranslation tr;
		IRvMenuItem menuItem;
		
		
		// The first entry adds an incomplete locator to this level.
		tr = new RvTranslation("ContextualMenuManager.ttc.handlerEmptyPOV");
		menuItem = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", nodeLevel::addLocatorIncomplete);
		contextualMenuItems.add(menuItem);
		
		
		
		// The second entry opens the panorama import dialog for this level.
		tr = new RvTranslation("ContextualMenuManager.ttc.handlerAddPOV");
		menuItem = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> this.getAppState().getCore().openImportPanoDlg(nodeLevel));
		contextualMenuItems.add(menuItem);
		
		
		
		// The label depends on a scan feature flag; both variants run the same import.
		tr = new RvTranslation(
				Feature.MSCREATOR_SCAN.isAvailable() ? "ContextualMenuManager.ttc.handlerImportPOV"
						: "ContextualMenuManager.ttc.handlerImportPOV.UHDOnly"
			);
		// Import returns a notification that is finished as soon as the call returns.
		menuItem = new RvMenuItem(tr, false, "icons/contextmenu/loadProject", () -> {
					IRvNotifProgress notif = this.getAppState().getCore().importLocatorsExternal(nodeLevel);
					// The notification is finished right after the import call.
					notif.finish();
			});
		contextualMenuItems.add(menuItem);

	}
	
	
	
	
	
	/**
	 * CSV export of POVs under a node, except on touch screens.
	 */
	private void createEntryExportPovCSV(List<IRvMenuItem> contextualMenuItems, RvSiteStructureNode nodeLevel) {
		// A null node or touch-screen build adds nothing.
		if (!((nodeLevel != null) && !Feature.TOUCH_SCREEN.isAvailable())) {
			return;
		}

		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.handlerExportCSV");
		// The translation object is also passed to the exporter.
		RvMenuItem menuItem = new RvMenuItem(tr, false, "icons/toolbar/managerExportCSV",
				() -> Export_import_Objects.exportPovsRecursively(GroupFileFormat.CSV, nodeLevel, tr));
		contextualMenuItems.add(menuItem);
	}

	/**
	 * POV node menu: title, fold, opening options, layout and 3D localization, delete and convert.
	 */
	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructurePov(RvConfigurationManager configMgr) {
		MySurveyAppState appState = this.getAppState();
		// The ITEM is cast to a site-structure POV.
		RvSiteStructurePov sspov = (RvSiteStructurePov) configMgr.getConfigurationItem("ITEM");
		
		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		
		IRvMenuItem menuItem;
		RvSiteStructureNode parentNode = sspov.getParent();
		
		
		
		String itemText;
		String sparent = "";
		// An empty parent name is shown as "{  }" when no parent exists.
		if (parentNode != null) {
			sparent = parentNode.name();
		}
		
		// Title example: a POV "S12" under level "L1" reads "S12    { L1 }".
		itemText = sspov.getName() + "    { " + sparent + " }";
		menuItem = new RvMenuTitleItem(new LazyTempTranslation(itemText), "icons/treetable/icone-oeil-treetable-only.png");
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new Separator());
		
		
		
		// Fold needs a site browser and a parent.
		if ((appState.siteBrowser() != null) && (sspov.getParent() != null)) {
			itemText = "ContextualMenuManager.ttc.foldplancher";
			Runnable r = () -> appState.siteBrowser().collapse(sspov.getParent());
			menuItem = new RvMenuItem(itemText, "icons/contextmenu/fullfold.png", r);
			contextualMenuItems.add(menuItem);

			contextualMenuItems.add(new Separator());
		}
		
		// Opening options come first, then layout location.
		createOpenPanelPOVEntries(contextualMenuItems, sspov);
		createLocatePov2DEntry(sspov, contextualMenuItems);
		
		// 3D localization is skipped for POI locators, whose opening entries already hold it.
		if (sspov.locator().getSourceType() != LocSourceType.POI) {
			createLocate3DEntry(sspov.locator(), null, contextualMenuItems);
		}
		
		createDeletePovEntry(contextualMenuItems, sspov);
		createConvertPovEntry(contextualMenuItems, sspov);

		return contextualMenuItems;
	}

	/**
	 * Adds an entry opening the locator's root folder on disk.
	 */
	private void createFolderPovEntry(RvMenuItemGroup openItemGroup, RvLocator loc) {

			RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.exploreDisk");
			String itemIcon = "icons/contextmenu/localize.png";
			Runnable r = () -> {
					// The path is read at click time.
					Path path = loc.getPathRootDir();
					HyperPath.open(path);

				};
			RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, r);
			openItemGroup.add(menuItem);
	}
	

	/**
	 * Deletion only for POVs that allow it, followed by a separator.
	 */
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

	/**
	 * POV conversion needs a locator, a convertable POV and editor mode.
	 */
	private void createConvertPovEntry(List<IRvMenuItem> contextualMenuItems, RvSiteStructurePov sspov) {
		final RvLocator loc = sspov.locator();
		// Conversion needs all three conditions.
		if (!((loc != null) && sspov.isConvertable() && this.getAppState().getEditorMode())) {
			return;
		}

		RvTranslation tText = new RvTranslation("ContextualMenuManager.ttc.handlerConvertPOV");
		String itemIcon = "icons/properties/link_green.png";
		
		// Runs on its own thread with a task carrying a notification and a progress callback.
		Runnable r = () -> {
			RvTask task = new RvTask();
			
			IRvNotifProgress notif = RvDemoManager.getInstance().getDemoProgressNotif(
					RvTranslation.getString("RvLocatorDemolitionInfo.newStation", loc.getName()));
			task.setNotif(notif);
			
			RvProgressMulti progMain = new RvProgressMulti(null, 1);
			// Progress values and descriptions from the conversion are forwarded to the
			// notification.
			progMain.setCallback((fProg, trDesc) -> {
					notif.accept(fProg, trDesc == null ? null : trDesc.toString());
				});
			task.setProg(progMain);
			
			// The notification is set to 1 before conversion and to 100 with "Completed" after.
			notif.accept(1.f, null);
			
			// Conversion reports progress through the task's progress object.
			sspov.convertPOV(task);
			
			// 100 marks completion.
			notif.accept(100.f, "Completed");
			
			RvSelectionManager.getCurrent().refreshPM();
		};
		
		// The Thread is created while the menu is built; choosing the entry starts it.
		RvMenuItem menuItem = new RvMenuItem(tText, itemIcon, new Thread(r)::start);
		contextualMenuItems.add(menuItem);
		
		contextualMenuItems.add(new Separator());
	}

	/**
	 * One entry per POV panel, each opening this POV in that panel at standard or high resolution.
	 */
	private void createSubEntriesForPanelSelection(final RvMenuItemGroup menuItemGroup, final RvSiteStructurePov sspov,
			final boolean isEntriesForUHD, final Icon icon) {
		// A null group is logged and skipped.
		if (menuItemGroup == null) {
			Rvlog.logger.debug("menuItemGroup is not initialized !");
			return;
		}

		// The latest active panel decides the default entry.
		RvPanelPointOfView last_panel = RvPanelPointOfView.getLatestActive();
		RvPanelPointOfView[] allPanelPov = RvPanelPointOfView.all();
		
		RvMenuItem menuItem;
		RvTranslation itemText;
		
		final MySurveyAppState appState = this.getAppState();
		// All POV panels are listed in the order all() returns them.
		for (RvPanelPointOfView panel : allPanelPov) {
			// Each panel gets its own parameter bag, with the panel stored under "COMPONENT".
			RvConfigurationManager params = new RvConfigurationManager();
			params.setConfigurationItem("SITE LEVEL COMPONENT", null);
			params.setConfigurationItem("STATION ITEM", sspov.getPovItem());
			params.setConfigurationItem("LOCATOR", sspov.locator());
			params.setConfigurationItem("PARENT PANEL", null);
			params.setConfigurationItem("SMOOTH MODE", RvAppState.SETTING_WITH_SMOOTH_TRANSITION);
			params.setConfigurationItem("COMPONENT", panel);
			
			// The resolution preference is set on the panel before the POV is opened.
			Runnable r = () -> {
					if (panel != null) {
						panel.setHighResoLocatorPreferred(isEntriesForUHD);
					}
					appState.setPovPanel(params);
				};
			
			// The label includes a darker version of the panel colour in hex.
			String colorStr = HTMLformat.getRGBHexaFromColor(panel.customColor().darker());
			
			itemText = null;
			if (isEntriesForUHD) {
				itemText = new RvTranslation("ContextualMenuManager.ttc.openUhdInView"
						 , panel.customName(), colorStr);
			} else { // mode scan
				itemText = new RvTranslation("ContextualMenuManager.ttc.openScanInView", panel.customName()
						, colorStr);
			}
			
			// The default entry is the latest active panel, or the one named "red"
			// (case-insensitive) when none was active.
			boolean isDefaultItem;
			// Without an active panel the name rule applies.
			if (last_panel != null) {
				isDefaultItem = (last_panel == panel);
			} else {
				isDefaultItem = (panel.customName().equalsIgnoreCase("red"));
			}
			
			// Entries use the given icon, else the group's own icon.
			menuItem = new RvMenuItem(itemText, isDefaultItem,
					(icon != null) ? icon : menuItemGroup.getIcon(), r);
			
			menuItemGroup.add(menuItem);
		}
	}
	
	
	/**
	 * Builds the "open locator" group; scan and high-resolution subgroups appear when both kinds
	 * are available.
	 */
	private void createOpenPanelPOVEntries(List<IRvMenuItem> contextualMenuItems, RvSiteStructurePov sspov) {
		RvLocator locator = sspov.locator();
		
		String localizeIconName = "icons/contextmenu/localize.png";
		
		RvPanelPointOfView lastPanel = RvPanelPointOfView.getLatestActive(); // may be null !
		
		RvPopupMenu.RvMenuItemGroup openItemGroup = new RvPopupMenu.RvMenuItemGroup(
				new RvTranslation("ContextualMenuManager.ttc.openLocator"), localizeIconName);
		
		// POI locators do not offer a standard scan display.
		boolean bPOI = (locator.getSourceType() == LocSourceType.POI);
		// Scan display: a high-resolution locator with a standard version, or a standard non-POI
		// locator with a preferred standard version.
		boolean scanDisplayAvailable = (locator.isUHD() && locator.getStandardVersion() != null)
				|| (!locator.isUHD() && !bPOI && locator.getPreferStandardVersion() != null);
		// High-resolution display: the locator itself is high resolution, or it has a
		// high-resolution version.
		boolean uhdDisplayAvailable = (locator.isUHD()) || (locator.getHighResoVersion() != null);
		
		// Scan only puts entries straight into the open group; both kinds get a scan subgroup.
		if (scanDisplayAvailable) {
			// Without high resolution, scan entries use the scan icon directly.
			if (!uhdDisplayAvailable) {
				createSubEntriesForPanelSelection(openItemGroup, sspov, false, RvIconHelper
						.setImageIcon("", "icons/contextmenu/scan.png", 16));
			} else { // uhdDisplayAvailable == true
				// With both, scans go into their own subgroup.
				RvMenuItemGroup scansItemGroup = new RvMenuItemGroup(
						new RvTranslation("ContextualMenuManager.ttc.scan"), "icons/contextmenu/scan.png");
				createSubEntriesForPanelSelection(scansItemGroup, sspov, false, null);
				openItemGroup.add(scansItemGroup);
				
				// Scans are the default unless the latest panel prefers high resolution.
				if (lastPanel == null || !lastPanel.isHighResoLocatorPreferred() || !uhdDisplayAvailable) {
					scansItemGroup.setDefault(true);
				}
			}
		} else { // (scanDisplayAvailable == false)
			// Without scan display, POI locators offer 3D localization inside the group.
			if (bPOI) {
				List<IRvMenuItem> vSubItems = new ArrayList<>();

				createLocate3DEntry(locator, null, vSubItems);

				if (!vSubItems.isEmpty()) {
					openItemGroup.add(vSubItems);
				}
			}
		}
		// The high-resolution entries follow the same pattern.
		if (uhdDisplayAvailable) {
			if (!scanDisplayAvailable) {
				createSubEntriesForPanelSelection(openItemGroup, sspov, true, RvIconHelper
						.setImageIcon("", "icons/contextmenu/UHD.png", 16));
			} else { // uhdDisplayAvailable == true
				// Both kinds give a high-resolution subgroup.
				RvMenuItemGroup uhdItemGroup = new RvMenuItemGroup(
						new RvTranslation("ContextualMenuManager.ttc.uhd"), "icons/contextmenu/UHD.png");
				createSubEntriesForPanelSelection(uhdItemGroup, sspov, true, null);

				openItemGroup.add(uhdItemGroup);
				
				// Example: a high-resolution locator with a standard version and a latest panel
				// that prefers high resolution makes this subgroup the default.
				if ((lastPanel != null && lastPanel.isHighResoLocatorPreferred()) || !scanDisplayAvailable) {
					uhdItemGroup.setDefault(true);
				}
			}
		}
		
		// The folder entry is added last inside the group.
		createFolderPovEntry(openItemGroup, locator);
		
		if (openItemGroup.isEmpty()) {
			return;
		}
		
		// The open group is the default item of the menu.
		openItemGroup.setDefault(true);
		contextualMenuItems.add(openItemGroup);
		
		contextualMenuItems.add(new Separator());
	}

	/**
	 * Shared panel entries for POV and 3D panels: construction, north pick, clipping, POC and
	 * detection, in that order.
	 */
	public void getContextualMenuItems_RvPanel(RvProject refProject,
			RvConfigurationManager configMgr, List<IRvMenuItem> contextualMenuItems) {

		RvPanel panel = (RvPanel) configMgr.getConfigurationItem("PANEL");
		Point mousePositionOnClick = (Point) configMgr.getConfigurationItem("MOUSE_POSITION");

		// A null item gives only sequential construction entries.
		this.createSeqSelMenuEntries(null, contextualMenuItems);
		
		// The north pick needs editor mode and a high-resolution locator.
		this.createPickNorth(configMgr, contextualMenuItems);
		
		// Clipping uses the active project, not the given one.
		this.createMenuClipping(RvSelectionManager.getActiveProject(), panel, mousePositionOnClick, contextualMenuItems);

		this.createPOCMenuEntries(panel, contextualMenuItems);

		this.createMenuDetect(refProject, panel, mousePositionOnClick, contextualMenuItems);
	}
	
	
	/**
	 * Sets the north angle of a high-resolution locator from the mouse position.
	 */
	private void createPickNorth(RvConfigurationManager configMgr, List<IRvMenuItem> contextualMenuItems) {

		// With no app state the default is false, so nothing is added.
		if (!(boolean) RvUtil.defaultIfNull(RvAppState.getCurrent(), RvAppState::getEditorMode, false)) {
			return;
		}
		
		// The panel must be a POV panel.
		Object obj = configMgr.getConfigurationItem("PANEL");
		if (!(obj instanceof RvPanelPointOfView)) {
			return;
		}
		
		RvPanelPointOfView panelPOV = (RvPanelPointOfView) configMgr.getConfigurationItem("PANEL");
		
		// The panel's locator is required.
		RvLocator locator = ((panelPOV == null) ? null : panelPOV.locator());
		if (locator == null) {
			return;
		}
		
		// A standard locator gives its high-resolution version; missing both is logged.
		RvLocator locUHD = locator.isUHD() ? locator : locator.getHighResoVersion();
		if (locUHD == null) {
			Rvlog.logger.error("Il faut être en UHD");
			return;
		}
		
		// The angle is computed now from the mouse position and applied when chosen.
		double imageRotationatGivenPickedPoint = panelPOV.getNorthAngleFromMouse(locUHD);

		// The captured angle is written to the high-resolution locator.
		Runnable r = () -> {
				locUHD.setNorthAngle(imageRotationatGivenPickedPoint);
			};

		RvMenuItem menuItem = new RvMenuItem(
				new RvTranslation("ContextualMenuManager.ttc.pickNorthDir"), "", r);
		
		contextualMenuItems.add(menuItem);
	}

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(RvConfigurationManager configMgr) {

		// POV panel menu: 3D localization, demolition refresh, then shared panel entries.
		RvPanelPointOfView panelPOV = (RvPanelPointOfView) configMgr.getConfigurationItem("PANEL");

		// The locator may not be set yet; the locator-based entries are then skipped.
		RvSiteStructurePov sspov = (panelPOV.locator() != null) ? panelPOV.locator().siteStructurePov() : null;
		if (sspov != null)
			sspov.getParent();

		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		// The locator's project becomes the reference for the look-at and detection.
		RvProject refProject = (panelPOV.locator() != null) ? panelPOV.locator().getRelatedProject() : null;

		// These three are filled by getLookAtParameters.
		Vectors.Vector3d direction = new Vectors.Vector3d();
		Points.Point3d eye = new Points.Point3d();
		Vectors.Vector3d up = new Vectors.Vector3d();
		// The canvas is dereferenced, so the panel must have one.
		panelPOV.canvas().getLookAtParameters(direction, eye, up, refProject);
		if (panelPOV.locator() != null) {
			// The point in sight is the locator centre plus the view direction.
			Points.Point3d pointInSight = RvUtilGeom.additionne(panelPOV.locator().getCenter(), direction);

			createLocate3DEntry(panelPOV.locator(), pointInSight, contextualMenuItems);
		}

		// Refresh and export entries for demolition come next.
		createDemolRefreshEntry(contextualMenuItems, panelPOV);

		RvCanvas3D canvas = panelPOV.canvas();
		RvPov pov = canvas.getPointOfView();
		RvLocator locator = (pov != null) ? pov.usedLocator() : null;

		// Shared panel entries close the menu.
		getContextualMenuItems_RvPanel(refProject, configMgr, contextualMenuItems);

		return contextualMenuItems;
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createLocate3DEntry(RvLocator loc, Points.Point3d pointInSight, List<IRvMenuItem> contextualMenuItems) {
		// 3D localization needs the 3D feature and an app state.
		if (!Feature.view3D.isAvailable() || getAppState() == null) {
			return;
		}
		MySurveyAppState appState = getAppState();

		// LOCATE POV IN 3D
		RvTranslation trText = new RvTranslation("ContextualMenuManager.ttc.localizePOVIn3D");
		String iconPath = "icons/contextmenu/locate_3D.png";
		// A null point in sight is passed as is.
		Runnable r = () -> appState.setPanoramicSettingIn3D(loc.getCenter(), pointInSight, loc.getRelatedProject());
		// The true flag marks it as default.
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(trText, true, iconPath, r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createLocatePov2DEntry(RvSiteStructurePov sspov, List<IRvMenuItem> contextualMenuItems) {

		// LOCATE POV IN 2D
		String itemText = "ContextualMenuManager.ttc.localizePOVOnLayout";
		// Layout localization of a POV.
		String itemIcon = "icons/contextmenu/locate_keyplan.png";
		// The app state is read at click time.
		Runnable r = () -> getAppState().locatePovOnKeyPlan(sspov, true, true);
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, itemIcon, r);
		contextualMenuItems.add(menuItem);

	}

	// -----------------------------------------------------------------------------------------------------------

	private void createNameTypeEntry(RvSiteStructurePov sspov, RvSiteStructureNode parentNode,
			List<IRvMenuItem> contextualMenuItems) {

		String sparent = "";
		if (parentNode != null) {
			sparent = parentNode.name();
		}

		String itemText = sspov.getName() + "    { " + sparent + " }";
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation.LazyTempTranslation(itemText));
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createPOCMenuEntries(RvPanel panel, List<IRvMenuItem> contextualMenuItems) {
		// Panel POC sub-menu, under POC or debug mode and not on touch screens.
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return;
		}
		// Touch screens never get it.
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		RvCanvas3D canvas = panel.canvas();
		canvas.getPointOfView();

		RvTranslation itemText = null;
		// Animated-object entry for the panel needs planning plus extended planning and a module.
		if (Feature.PLANNING.isAvailable() && Feature.MY4D_EXTENDED.isAvailable()) {
			RvMy4DModule my4dModule = getAppState().getMy4DModule();
			if (my4dModule != null) {
				// The label follows the panel's animated-object metadata.
				String animatedObjectIds = (String) panel.getMetadata("KEY_ANIMATED_OBJECT");
				itemText = (animatedObjectIds == null)
						? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes")
						: new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");

				// The helper receives the panel itself.
				Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule, panel);
				RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
				subMenuItems.add(menuitem);
			}
		}

		// The position is captured now and used at click time.
		final Point mousePos = panel.getMousePosition();
		itemText = new RvTranslation("Get hovered point of the cloud");

		// Reports the hovered cloud point and its octree node id in a dialog.
		Runnable r = () -> {
			RvPickPointInfo pi = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			String msg = "Aucun point trouvé";
			// No point found keeps the default message.
			if (pi != null) {
				msg = "Point trouvé :\n";
				msg += "coordonnées motor: " + pi.getRecord().getXD() + " " + pi.getRecord().getYD() + " "
						+ pi.getRecord().getZD() + "\n";
				// The node id is shown only when the record's user data is an octree node.
				if (pi.getRecord().getUserData() != null
						&& pi.getRecord().getUserData() instanceof RvPointCloudOctreeNode) {
					RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) pi.getRecord().getUserData();
					msg += "node id: " + node.getNodeIntegerGlobalId();
				}
			}
			// The dialog uses yes/no buttons; the answer is ignored.
			JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), msg,
					"Hovered point of the cloud", JOptionPane.YES_NO_OPTION);
		};
		RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
		subMenuItems.add(menuitem);

		// Visiting-mode entries: the clipping mode toggle, and for 3D panels station, batch,
		// half-space, clone and pathline entries.
		boolean octreeAvailable = RvProjectManager.getCurrent().isVisitingModeAvailable();
		if (octreeAvailable) {

			// The clipping mode toggle lives in the POC sub-menu.
			toggleModeClipping(subMenuItems);

			// The 3D-only entries need an RvPanel3D.
			if (panel instanceof RvPanel3D) {
				RvPanel3D panel3D = (RvPanel3D) panel;
				Matrices.Mat4d matInCommon;

				if (panel != null) {
					// The frustum-to-common matrix places a new virtual station at the camera.
					matInCommon = panel.canvas().calculateFrustumToCommon(false);

				} else {
					matInCommon = RvMatrixTransformation.createIdentityMatrix();
				}
				// A virtual station with no preferred name.
				createVirtualHere(matInCommon, subMenuItems, null, LocSourceType.VIRTUAL);
				batchVirtual(subMenuItems);

				// The half-space uses the main project.
				createHalfSpace(panel3D, subMenuItems, RvProjectManager.getCurrent().getMainProject());

				addEntryClone(subMenuItems);
				addEntryPathLine(subMenuItems);
			}
		}

		// Test entries for file dialog and depth comparison.
		fileDialogTest(subMenuItems);
		compareDBs(subMenuItems);

		// The toolbar toggle is offered outside 3D frames.
		if (panel.frameType() != RvAppState.FrameType.VIEW3D) {
			itemText = new RvTranslation("toggle imToolBar");
			Runnable r1 = () -> {
				panel.toggleIMToolBar();
			};
			subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, "", r1));
		}

		// Writes the 3D model octree description to a text file in the DE directory.
		itemText = new RvTranslation("PRINT MODEL3D OCTREE");
		Runnable r1 = () -> {
			// The main project's DE directory is the destination.
			String deDir = RvProjectManager.getCurrent().getMainProject().getDEDirectory();
			Path exportPath = Paths.get(deDir, "MODEL3D OCTREE.txt");
			List<String> lines = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree()
					.getMyDescriptionAsList(true);
			// Try-with-resources closes the writer.
			try (PrintWriter out = new PrintWriter(exportPath.toFile())) {
				for (String line : lines) {
					out.println(line);
				}
			} catch (IOException e) {
				// Write errors are logged.
				Rvlog.logger.error("Couldn't write file: " + exportPath.toString());
			}
			// The done message is logged even after a write error.
			Rvlog.logger.debug("PRINT MODEL3D OCTREE done, see file " + exportPath.toString());
		};
		subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, "", r1));

		if (subMenuItems.isEmpty()) {
			return;
		}

		// The POC group and a separator close the panel sub-menu.
		RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"),
				"icons/toolbar/POC.png");
		pocMenuGroup.add(subMenuItems);

		contextualMenuItems.add(pocMenuGroup);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	private void addEntryPathLine(List<IRvMenuItem> subMenuItems) {
		// Adds an entry running the RvPathline import.
		RvTranslation tr = new RvTranslation("Create pathline");
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, RvPathline::importFromMeshroom));
	}

	private void createDemolRefreshEntry(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov) {

		// Demolition refresh needs the edit feature and the demolition frame.
		MySurveyAppState appState = getAppState();
		if (!Feature.DEMOL_EDIT.isAvailable() || !appState.getCore().isDemoManFrameVisible()) {
			return;
		}

		RvDemoManager hDemoMan = RvDemoManager.getInstance();

		// A POV without a locator gets nothing.
		RvLocator loc = pov.locator();
		if (loc == null) {
			return;
		}

		// The refresh entry is enabled only when the locator's demolition view is dirty.
		boolean bDirty = loc.isDirtyDemo();
		RvTranslation trText = new RvTranslation("RvDemoManager.refreshPOV");
		// Auto preview is turned on for the refresh and restored after.
		Runnable r = () -> {
			boolean bBefore = hDemoMan.isAutoPreview();
			hDemoMan.setAutoPreview(true);
			hDemoMan.onUpdatePanel(pov, false);
			hDemoMan.setAutoPreview(bBefore);
		};
		RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(trText, "Demolition/show_demolition", r);
		// Disabled when clean.
		menuitem.setEnabled(bDirty);

		contextualMenuItems.add(menuitem);

		// prepareDemo is called while building, and export is offered only on SUCCESS.
		if (loc.prepareDemo() == errorCodes.SUCCESS) {
			RvTranslation trText1 = new RvTranslation("RvDemoManager.exportLocator");
			// The export Runnable comes from the locator.
			Runnable r1 = loc.getRunnableDemoExport(MySurveyAppState.getCurrent().getApplicationFrame());
			RvPopupMenu.RvMenuItem menuitem1 = new RvPopupMenu.RvMenuItem(trText1, "Demolition/show_demolition", r1);

			contextualMenuItems.add(menuitem1);
		}

		contextualMenuItems.add(new RvPopupMenu.Separator());

	}

	// --------------------------------------------------

	@Reflect
	public ArrayList<IRvMenuItem> getContextualMenuItems_RvPanel3D(RvConfigurationManager configMgr) {

		// 3D panel menu: title, layout and POV localization, cloud toggle, shared entries,
		// picked-locator, animated objects, scenegraph, segmentation.
		RvProject activeProject = RvSelectionManager.getActiveProject();
		MySurveyAppState appState = getAppState();
		RvPanel3D panel3D = (RvPanel3D) configMgr.getConfigurationItem("PANEL");
		Point mousePositionOnClick = (Point) configMgr.getConfigurationItem("MOUSE_POSITION");

		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		// The title is translated by key but flagged not to be translated again.
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvTranslation("MySurvey_Core.ttc.view3D")).noTranslate();
		contextualMenuItems.add(menuItem);

		String itemText = "ContextualMenuManager.ttc.localize3DOnLayout";
		String iconPath = "icons/contextmenu/localize.png";
		// Method reference bound to the app state.
		Runnable r = appState::locateCamera3DOnKeyPlan;
		RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
		contextualMenuItems.add(menuItem1);

		itemText = "ContextualMenuManager.ttc.localize3DInPOV";
		iconPath = "icons/contextmenu/localize.png";
		// Opens the best station for the hovered point at click time.
		r = () -> {
			// The click position is preferred; otherwise the current pointer position.
			Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel3D.getMousePosition();
			RvPickPointInfo recordHoveredInCommonSystem = panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			// No hovered point ends the action.
			Points.Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null)
					? recordHoveredInCommonSystem.getPoint()
					: null;
			if (pointHoveredInCommonSystem == null) {
				return;
			}
			// A site structure is required.
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			if (siteStructure == null) {
				return;
			}
			RvProject project = siteStructure.getProject();
			// The point is converted from common to project coordinates.
			Points.Point3d pointHovered = RvProjectManager.getPoint(pointHoveredInCommonSystem, null, project);

			// A small box around the point drives the best-locator search.
			RvBoundingBox bb = new RvBoundingBox();
			bb.add(pointHovered);
			// The box is enlarged by 0.15.
			bb.enhance(0.15);

			// The box is only used for the search and is never added to the DE here.
			RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), project, bb);
			box.doneCreating_DUM();

			// No visible locator ends the action.
			RvLocator bestVisibleLocator = box.getBestVisibleLocator(true, true, false);
			if (bestVisibleLocator == null) {
				return;
			}

			// The view is centred on the common-system point.
			centerViewInStation(appState, bestVisibleLocator, pointHoveredInCommonSystem, appState.panels());
		};
		menuItem1 = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
		contextualMenuItems.add(menuItem1);

		// The cloud display toggle appears only when visiting mode is available.
		if (RvProjectManager.getCurrent().isVisitingModeAvailable()) {

			// The consumer applies the new state; the supplier reads the current state.
			Consumer<Boolean> whatToDoWhenToggled = b -> panel3D.doDisplayMainCampaignPointClouds(b);
			Supplier<Boolean> howToGetCurrentStatus = () -> panel3D.isSomeMainCampaignPointCloudsDisplayed();
			// Two labels, one for each state.
			RvPopupMenu.Toggle toggleDisplayOctree = RvPopupMenu.createToggle(new RvTranslation("RvActionPanel.ttc.toggleCloudOff"),
					new RvTranslation("RvActionPanel.ttc.toggleCloudOn"), whatToDoWhenToggled, howToGetCurrentStatus);

			contextualMenuItems.add(toggleDisplayOctree);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}

		// Shared panel entries follow the 3D-specific ones.
		getContextualMenuItems_RvPanel(activeProject, configMgr, contextualMenuItems);

		// Debug and POC builds add a picked-locator entry filled in the background.
		if (Feature.DebugMode.isAvailable() || Feature.POCFeatures.isAvailable()) {
			RvTranslation itemText2 = new RvTranslation("BASE.PLEASE_WAIT");
			String iconPath2 = "icons/contextmenu/localize.png";
			// The one-slot array shares the found name between the background task and the click
			// action.
			String[] ptr = new String[1];
			Runnable whenClicked = () -> {
				// An empty string is copied when no name was found.
				RvUtilClipboard.setClipboardContents(RvUtil.defaultIfNull(ptr[0], ""));
			};
			RvPopupMenu.RvMenuItem menuItem2 = new RvPopupMenu.RvMenuItem(itemText2, iconPath2, whenClicked);
			// This runs after the menu list has been returned. The item first shows the "please
			// wait" title and is retitled when picking ends. It uses the MOUSE_POSITION item, or
			// else the pointer position when the menu is built.
			Point mousePosAtBuild = mousePositionOnClick != null ? mousePositionOnClick : panel3D.getMousePosition();
			// The pick runs on the common pool so the menu is not held up.
			CompletableFuture.runAsync(() -> {
				Point mousePos = mousePosAtBuild;
				// A null position gives no record.
				RvPickPointInfo recordHoveredInCommonSystem = (mousePos == null) ? null : panel3D.getHoveredPointOfTheCloud(mousePos.x,
						mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
				// The record gives the locator id; user data gives the octree context.
				IRvSpatialIndexingRecord record = RvUtil.defaultIfNull(recordHoveredInCommonSystem,
						RvPickPointInfo::getRecord, null);
				Object userData = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getUserData,
						null);
				// A missing record gives -1.
				int locatorId = RvUtil.defaultIfNull(record, IRvSpatialIndexingRecord::getId, -1);

				RvLocator locatorById = null;
				// The locator is looked up by id in the context project's site structure.
				if (record != null && userData instanceof RvOctreeContext) {
					RvOctreeContext context = (RvOctreeContext) userData;
					RvProject project = context.getProject();
					RvSiteStructure siteStructure = project.getSiteStructure();
					if (siteStructure != null) {
						locatorById = siteStructure.getLocatorById(locatorId);
					}
				}
				// The name is copied into a final variable for the Swing callback.
				final String locatorName = (locatorById == null) ? null : locatorById.name();
				// Title updates run on the Swing event thread.
				SwingUtilities.invokeLater(() -> {
					if (locatorName == null) {
						// No locator shows the id in the none title.
						menuItem2.setTitle("ContextualMenuManager.pickedLocator.none", locatorId);
						ptr[0] = null;
					} else {
						menuItem2.setTitle("ContextualMenuManager.pickedLocator", locatorName);
						ptr[0] = locatorName;
					}
				});
			}).exceptionally(e -> {
				// Errors are logged and the title is set to none with -1.
				Rvlog.logger.error(String.valueOf(e));
				SwingUtilities.invokeLater(() -> menuItem2.setTitle("ContextualMenuManager.pickedLocator.none", -1));
				return null;
			});
			// Added at once; its title changes later.
			contextualMenuItems.add(menuItem2);
		}

		// Animated-object entries for the 3D panel.
		createMenuAnimatedObjects(activeProject, panel3D, contextualMenuItems);

		// Scenegraph details are debug-only.
		if (Feature.DebugMode.isAvailable()) {
			itemText = Translation.getString("ContextualMenuManager.infoScenegraph");
			r = () -> appState.displayScenegraphDetails(panel3D);
			IRvMenuItem menuItem3 = new RvPopupMenu.RvMenuItem(itemText, r).noTranslate();
			contextualMenuItems.add(menuItem3);
		}

		// Segmentation entries close the menu.
		createMenuSegmentation(activeProject, panel3D, mousePositionOnClick, contextualMenuItems);

		return contextualMenuItems;
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createMenuAnimatedObjects(RvProject activeProject, RvPanel3D panel3D,
			ArrayList<IRvMenuItem> contextualMenuItems) {
		// Needs planning, extended planning and a module.
		if (!Feature.PLANNING.isAvailable() || !Feature.MY4D_EXTENDED.isAvailable()
				|| getAppState().getMy4DModule() == null) {
			return;
		}

		// The module is read again after the check.
		RvMy4DModule my4dModule = getAppState().getMy4DModule();

		// Label follows the panel's metadata.
		String animatedObjectIds = (String) panel3D.getMetadata("KEY_ANIMATED_OBJECT");
		RvTranslation itemText = (animatedObjectIds == null)
				? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes")
				: new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");

		// The panel is the animated object.
		Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule, panel3D);
		RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
		contextualMenuItems.add(menuitem);

		// Creates a new camera in the active project.
		itemText = new RvTranslation("ContextualMenuManager.creerNouvelleCamera");
		r = () -> RvMy4DAnimatedObjectHelper.createNewCamera(my4dModule, panel3D, activeProject);
		menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
		contextualMenuItems.add(menuitem);

	}

	/**
	 * Crée un entrée de menu pour changer le mode de clipping
	 * 
	 * @param subMenuItems liste des items de menus dans le sous menu POC
	 */
	private void toggleModeClipping(List<IRvMenuItem> subMenuItems) {

		// The toggle maps true to UNION and false to INTERSECTION.
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();

		// Applies the mode chosen by the toggle.
		Consumer<Boolean> toggleAction = (newMode) -> {
			manClipping.setIntersectionMode(
					newMode ? IRvRegion.IntersectMode.UNION : IRvRegion.IntersectMode.INTERSECTION);
		};

		// current value is stored in clipping manager
		Supplier<Boolean> currentValue = () -> {
			// The current mode is read from the manager each time.
			return manClipping.getIntersectionMode() == IRvRegion.IntersectMode.UNION;
		};

		// Both labels name the current mode and the mode it switches to.
		RvPopupMenu.Toggle toggleIntersectMode = RvPopupMenu.createToggle(new RvNonTranslation.LazyTempTranslation(
				RvTranslation.getString("ContextualMenuManager.pocMode") + IRvRegion.IntersectMode.UNION
						+ Translation.getString("ContextualMenuManager.passerA") + IRvRegion.IntersectMode.INTERSECTION),
				new RvNonTranslation.LazyTempTranslation(
						RvTranslation.getString("ContextualMenuManager.pocMode") + IRvRegion.IntersectMode.INTERSECTION
								+ Translation.getString("ContextualMenuManager.passerA") + IRvRegion.IntersectMode.UNION),
				toggleAction, currentValue);

		// Shown without a check mark and not translated.
		subMenuItems.add(toggleIntersectMode.noCheck().noTranslate());

	}


    /**
     * POI creation from a snapshot, with the frustum-to-common matrix.
     */
    private void createVirtualHere(Mat4d matFrustumToCommon, List<IRvMenuItem> contextualMenuItems, RvSnapshotItem snapshotItem)
    {
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createPOIHere");

        // Built when chosen.
        Runnable r = () ->
        {
            // No app state means no action.
            if(getAppState() == null)
                return;

            MySurvey_Core core = getAppState().getCore();

            // A visible import dialog blocks a second one.
            if(core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible())
                return;

            // The dialog is stored on the core so the visibility check above can see it.
            core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, snapshotItem);
        };

        contextualMenuItems.add(new RvPopupMenu.RvMenuItem(tr, r));
    }


    /**
     * Virtual station creation in the view.
     * The observer's position is the location of the virtual point of observation.
     *
     * @param matFrustumToCommon World transformation matrix from frustum.
     * @param subMenuItems       Contextual sub-menu.
     */
    private void createVirtualHere(Mat4d matFrustumToCommon, List<IRvMenuItem> subMenuItems, String sNamePreferred, LocSourceType type)
    {
        // Virtual station creation with a source type and preferred name.
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createVirtualStationHere");

        Runnable r = () ->
        {
            if(getAppState() == null)
                return;

            MySurvey_Core core = getAppState().getCore();

            // Same single-dialog rule as the POI variant.
            if(core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible())
                return;

            // The type and preferred name are passed to the dialog.
            core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, type, sNamePreferred);
        };

        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, r));
    }

    /**
     * Static so the last chosen batch file is the starting point of the next chooser, across all
     * instances.
     */
    public static File s_fileVirtualBatch = null;

    /**
     * Runs a batch of virtual stations from a text file.
     */
    private void batchVirtual(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation tr = new RvTranslation("RvDemoCampaign.batchVirtual");

        Runnable r = () ->
        {
            // Only text files are listed.
            List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
            filters.add(new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));

            // The last file is the starting point.
            FileSelectionResult result = JFXFileChooser.showFileChooser(SelectMode.OPEN_ONE, s_fileVirtualBatch, filters);
            if(!result.isValid())
                return;

            // The choice is kept for the next run.
            s_fileVirtualBatch = result.getFile();

            // The creator is the configured user name.
            String sCreator = getAppState().getCore().get_MySurvey_Configuration().get_USER_NAME();

            // The pattern dialog must be confirmed before the batch runs.
            if(!DemoPatternDialog.showModal(getAppState().getApplicationFrame(), RvDemoManager.OctreeProjectionType.VIRTUAL, false))
                return;

            // The batch uses the file and creator.
            RvDemoManager.getInstance().batchVirtualStations(s_fileVirtualBatch, sCreator);
        };

        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, r));
    }


    /**
     * Creates a user clipped region.
     *
     * @param subMenuItems Contextual sub-menu.
     */
    private void createHalfSpace(RvPanel3D panel3D, List<IRvMenuItem> subMenuItems, IRvProject project)
    {
        // clipped zone creation
        RvPopupMenu.RvMenuItem halfSpaceMenuItem = halfSpaceMenuEntry(panel3D, project);
        // Half-space entry, then a reset entry for all clipping regions.
        if (halfSpaceMenuItem != null)
            subMenuItems.add(halfSpaceMenuItem);

        // resetting clipping regions
        RvTranslation tr = new RvTranslation("ContextualMenuManager.resetClipping");
        // Removes every clipping region.
        Runnable r = () -> RvOctreeContext.getDefaultClippingMan().removeAll();
        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, r));
    }


    private void addEntryClone(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation tr = new RvTranslation("Clone octree"); // text of the entry is not translated currently
        Runnable r = () ->
        {
            // Uses the active project's main campaign octree.
            RvProject proj = RvSelectionManager.getActiveProject();
            RvPointCloudOctree octSrc = proj.getMainCampaignOctree();

            // Null is passed as the second argument.
            RvOctreeSerializer.createOctreeAttachment(octSrc, null);
        };

        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, r));
    }



    /**
     * Test entry opening a file dialog.
     *
     * @param subMenuItems menu entries
     */
    protected void fileDialogTest(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation tr = new RvTranslation("File Dialog test"); // text of the entry is not translated currently

        // Filters are built at menu time: group import filters plus text files.
        List<ExtensionFilter> filters = FileFormatStyle.GROUP.getImportFiltersFX(true, true);
        filters.add(new ExtensionFilter("Text files (*.txt)", "*.txt"));

        Runnable r = () ->
        {
            // Multiple selection starting at a fixed folder.
            FileSelectionResult result = JFXFileChooser.showFileChooser(SelectMode.OPEN_MULTIPLE, new File("C:\\"), filters);
            if(result.isValid())
            {
                // Only the file returned by getFile is logged.
                Path pathOut = result.getFile().toPath();
                Rvlog.logger.debug("Selected file: " + pathOut);
            }
        };

        IRvMenuItem dialogEntry = new RvPopupMenu.RvMenuItem(tr, false, "", r);
        subMenuItems.add(dialogEntry);
    }


    protected void compareDBs(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation tr = new RvTranslation("Compare two DBs"); // text of the entry is not translated currently

        Runnable r = () ->
        {
            try
            {
                // Needs at least two POV panels.
                List<RvPanel> vPanels = getAppState().getPanelsForType(RvAppState.FrameType.POV);
                if(vPanels.size() < 2)
                    return;

                // The first two panels are compared.
                RvPanelPointOfView p1 = (RvPanelPointOfView)vPanels.get(0);
                RvPanelPointOfView p2 = (RvPanelPointOfView)vPanels.get(1);
                RvLocator loc1 = p1.locator();
                RvLocator loc2 = p2.locator();
                Rvlog.logger.debug(String.format("Comparing depths of locator %s with %s...", loc1.name(), loc2.name()));
                // The best depth buffers are compared.
                RvDepthBufferPanoHelper.compareDepths(
                        loc1.getPackPano().getBestDepthBufferNow(false),
                        loc2.getPackPano().getBestDepthBufferNow(false));
            }
            catch(Exception e) { Rvlog.logger.error(Rvlog.toString(e)); }
        };

        IRvMenuItem dialogEntry = new RvPopupMenu.RvMenuItem(tr, false, "", r);
        subMenuItems.add(dialogEntry);
    }


    private void createMenuDetect(RvProject activeProject, RvPanel panel,
                                  Point mousePositionOnClick, List<IRvMenuItem> contextualMenuItems)
    {
        // Detection needs an active project and a non-touch build.
        if(activeProject == null || Feature.TOUCH_SCREEN.isAvailable())
            return;

        // POC detections also in debug mode.
        boolean bWithPOC = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        RvCanvas3D canvas = panel.canvas();
        RvPov pov = canvas.getPointOfView();
        // The locator of the current view, if any.
        RvLocator locator = pov != null ? pov.usedLocator() : null;

        RvPopupMenu.RvMenuItemGroup groupDetect = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");

        // POC
        Point3d pInLocatorSystem = null;
        // In a POV panel with a locator, the picked point comes from the click direction.
        if(panel.frameType() == RvAppState.FrameType.POV && locator != null)
        {
            // The click position is preferred.
            Point mousePos = (mousePositionOnClick != null) ? mousePositionOnClick : panel.getMousePosition();
            Vector3d clickedDirectionInLocatorSystem = panel.canvas().getClickedDirection(mousePos.x, mousePos.y, activeProject);
            // The point is in the locator system at the requested quality.
            pInLocatorSystem = RvUtilPicking.getLocatorPickedPointCloudCoordinates(locator, clickedDirectionInLocatorSystem,
                    getAppState().getCurrentRequestedPointQuality());
        }

        // Otherwise the point stays null and the mouse position is used.
        List<IRvMenuItem> detectionMenuItems = getDetectionMenuItems(activeProject, pInLocatorSystem,
                mousePositionOnClick, locator, bWithPOC, panel.canvas());
        // A null or empty list adds nothing.
        if(!RvUtil.isNullOrEmpty(detectionMenuItems))
            groupDetect.add(detectionMenuItems);

        // The group is added only when it has entries.
        if(!groupDetect.isEmpty())
        {
            contextualMenuItems.add(groupDetect);
            contextualMenuItems.add(new RvPopupMenu.Separator());
        }
    }


    private void createMenuClipping(RvProject activeProject, RvPanel panel,
                                    Point mousePositionOnClick, List<IRvMenuItem> contextualMenuItems)
    {
        // Touch screens get no clipping.
        if(Feature.TOUCH_SCREEN.isAvailable())
            return;

        // Clipping needs POC, debug or a debug/dev build.
        boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
        if(activeProject != null && anyAvailable)
        {
            // DE
            RvDE relatedDE = activeProject.getDE();
            // A DE is required.
            if(relatedDE == null)
                return;

            // octree
            RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
            // An octree with a valid box is required.
            if(octree == null)
                return;
            RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
            if(!RvBoundingBox.isValid(octreeBB))
                return;

            // find hovered point
            Point mousePos = (mousePositionOnClick != null) ? mousePositionOnClick : panel.getMousePosition();
            // No hovered point means no clipping menu.
            RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
                    RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
            Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null) ? recordHoveredInCommonSystem.getPoint() : null;
            if(pointHoveredInCommonSystem == null)
                return;

            List<IRvMenuItem> subMenuItems = new ArrayList<>();
            // The pivot is in the project's data system.
            Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);
            // Half thickness 0.2 gives a 0.4 slab.
            double clippingHalfThickness = 0.2;

            // horizontal clipping
            Runnable r = () -> runHorizClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
            // Horizontal clipping at the pivot height.
            RvTranslation trText = new RvTranslation("Clipping horizontal");
            String pathIcon = null;
            subMenuItems.add(new RvPopupMenu.RvMenuItem(trText, pathIcon, r));

            // planar clipping along the local normal
            r = () -> runPlanarClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
            // Planar clipping along the local normal.
            subMenuItems.add(new RvPopupMenu.RvMenuItem(new RvTranslation("Clipping plan"),
                    pathIcon, r));

            if(RvUtil.isNullOrEmpty(subMenuItems))
                return;

            // add as submenu group
            RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("Clipping"),
                    "icons/toolbar/POC.png");
            pocMenuGroup.add(subMenuItems);
            contextualMenuItems.add(pocMenuGroup);
            contextualMenuItems.add(new RvPopupMenu.Separator());
        }
    }


    /**
     * Clips a slab along the local surface normal at the pivot.
     */
    private void runPlanarClipping(RvProject activeProject, RvBoundingBox octreeBB, Point3d pivotInDataSys, double clippingHalfThickness)
    {
        // computing clipping region
        RvPointCloudNormalCalculator calculatorInDataSys = RvPointCloudNormalCalculator.getLocalNormal(pivotInDataSys,
                activeProject.getSpatialIndexingHelper(activeProject.getMainAcquisitionKey()), true);

        // No normal shows an information dialog.
        if(calculatorInDataSys == null || calculatorInDataSys.normal == null)
        {
            String msg = "Clipping plan";
            JOptionPane.showMessageDialog(getAppState().getCore().getFrame(), "Aucun plan trouvé à cet endroit !", msg, JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // A frame with the pivot as origin and the normal as vertical axis.
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(pivotInDataSys);
        cartesian.setVerticalAxis(calculatorInDataSys.normal, false);

        // computing the box in local coords
        RvBoundingBox2D bb2d = new RvBoundingBox2D();
        // The eight corners of the octree box are projected into the local plane.
        for(int i = 0; i < 8; i++)
        {
            Point3d corner = octreeBB.corner(i, false);
            // The 2D extent covers the whole octree seen in the frame.
            bb2d.add(cartesian.getLocalX(corner), cartesian.getLocalY(corner));
        }

        // creating the arbitrary clipping box
        RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject,
                bb2d.min().x, bb2d.min().y, -clippingHalfThickness,
                bb2d.max().x, bb2d.max().y, clippingHalfThickness,
                "Clip Plan", 0.5f, true, true, false, false, false);

        // adding the box to the clipping manager
        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        // The box is added as an EXCLUDE region with 0.
        if(manClipping != null)
            manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0);
    }


    /**
     * Clips a horizontal slab at the pivot height across the octree.
     */
    private void runHorizClipping(RvProject activeProject, RvBoundingBox octreeBB, Point3d pivotInDataSys, double clippingHalfThickness)
    {
        // The manager may be null; then nothing is added.
        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();

        // computing the box to fit octree
        double inflate = 0.1;
        // Extents of the octree box.
        Point3f min = octreeBB.minF();
        Point3f max = octreeBB.maxF();

        // Inflated by 0.1. Example: x 0 to 10 gives -0.1 to 10.1.
        float xmin = (float)(min.x - inflate);
        float zmin = (float)(min.z - inflate);
        float xmax = (float)(max.x + inflate);
        float zmax = (float)(max.z + inflate);

        // calculating the center coords and half dims
        float hdU = (xmax - xmin) / 2;
        // Half sizes and centre: x 0 to 10 gives hdU 5.1 and cx 5.
        float hdV = (zmax - zmin) / 2;
        float cx = (xmin + xmax) / 2;
        float cz = (zmin + zmax) / 2;
        // The height is taken from the pivot.
        float cy = (float)pivotInDataSys.y;

        // Centred at the octree's X and Z and the pivot's Y.
        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(new Point3d(cx, cy, cz));
        // Y is the vertical axis.
        cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);

        // box half height is the clipping half thickness
        RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject,
                hdU, hdV, clippingHalfThickness, "Clip Horizontal", 0.5f, true, true, false, false, false);

        // Added as EXCLUDE.
        if(manClipping != null)
            manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0);
    }


    /**
     * Segmentation at the hovered point, under POC or debug.
     */
    private void createMenuSegmentation(RvProject activeProject, RvPanel panel,
                                        Point mousePositionOnClick, List<IRvMenuItem> contextualMenuItems)
    {
        // POC or debug is required.
        boolean anyAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        if(!anyAvailable || activeProject == null)
            return;

        // DE
        RvDE relatedDE = activeProject.getDE();
        // DE and octree checks match the clipping menu.
        if(relatedDE == null)
            return;

        // octree
        RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
        if(octree == null)
            return;
        RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
        if(!RvBoundingBox.isValid(octreeBB))
            return;

        // find hovered point
        Point mousePos = (mousePositionOnClick != null) ? mousePositionOnClick : panel.getMousePosition();
        // The hovered point comes from the click or the pointer.
        RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
                RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
        Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null) ? recordHoveredInCommonSystem.getPoint() : null;
        if(pointHoveredInCommonSystem == null)
            return;

        List<IRvMenuItem> subMenuItems = new ArrayList<>();
        // The pivot is in data coordinates.
        Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);

        RvTranslation trText = new RvTranslation("Segmenter le nuage");
        String pathIcon = null;

        // The DE is captured.
        Runnable r = () -> runSegmentation(activeProject, relatedDE, pivotInDataSys);

        // One entry.
        subMenuItems.add(new RvPopupMenu.RvMenuItem(trText, pathIcon, r));

        if(RvUtil.isNullOrEmpty(subMenuItems))
            return;

        // add as submenu group
        RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("Segmentation"),
                (Icon)null);
        pocMenuGroup.add(subMenuItems);
        contextualMenuItems.add(pocMenuGroup);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }


    /**
     * Segments the cloud around the pivot and adds a segmentation item.
     */
    private void runSegmentation(RvProject activeProject, RvDE relatedDE, Point3d pivotInDataSys)
    {
        // Voxel size 0.05; search size 100.
        double voxelSize = 0.05;
        double searchVolumeSize = 100;

        // computing a search volume
        RvSphereItem insideThat = new RvSphereItem(null, activeProject);
        // A sphere of radius 50 around the pivot is the search volume.
        insideThat.setCenter(pivotInDataSys, activeProject, false);
        // Half of 100.
        insideThat.setRadius(0.5 * searchVolumeSize, false);
        insideThat.doneCreating_DUM();

        // settings the form to compare
        RvBoundingBox formBB = RvSegmentationItem.getPointCloudFormBoundingBox(voxelSize, insideThat, pivotInDataSys);

        // Set only when a valid box is found.
        boolean bOk = false;

        // enhancing to avoid numerical effects
        if(RvBoundingBox.isValid(formBB))
        {
            // Enlarged by one voxel on each axis.
            formBB.enhance(voxelSize, voxelSize, voxelSize);

            // A reference box is built around the form.
            RvGenericBoxItem itemRef = new RvGenericBoxItem(getAppState(), activeProject);

            RvCartesianSystem cart = new RvCartesianSystem();
            // Centred on the form box.
            cart.setOrigin(formBB.center());
            cart.setVerticalAxis(RvUtilGeom.axisY(), false);

            // Translation to the form centre.
            Mat4d mtx = RvMatrixTransformation.getIdentity4d();
            mtx.setTranslation(new Vector3d(formBB.center().x, formBB.center().y, formBB.center().z));
            itemRef.setTransformationMatrix_DUM(mtx);
            // Sizes are passed as X, Z, Y in that order.
            itemRef.set_DUM(formBB.lengthX(), formBB.lengthZ(), formBB.lengthY(), false);
            itemRef.doneCreating_DUM();

            // add the segmentation item ...
            RvSegmentationItem newItem = RvClippingItem.createFromAndAddToDE(itemRef, RvSegmentationItem.class, "Segmentation", relatedDE.getActiveGroup(true));
            // The new item is selected.
            RvSelectionManager.getCurrent().selectElement(newItem);

            bOk = true;
        }

        // A dialog reports success or failure.
        if(bOk)
        {
            String msg = "Segmentation";
            JOptionPane.showMessageDialog(getAppState().getCore().getFrame(), "Opération terminée avec succès.", msg, JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            String msg = "Segmentation";
            JOptionPane.showMessageDialog(getAppState().getCore().getFrame(), "Aucune segmentation trouvée à cet endroit !", msg, JOptionPane.INFORMATION_MESSAGE);
        }
    }

	/**
	 * Builds detection entries; returns null when neither a point nor a mouse position is given.
	 */
	private static List<IRvMenuItem> getDetectionMenuItems(RvProject activeProject, Point3d possiblePinLocatorSystem, Point possibleMousePositionOnClick, RvLocator possibleLocator, boolean bWithPocs, RvCanvas3D canvas) {

		// Both missing gives null.
		if (possiblePinLocatorSystem == null && possibleMousePositionOnClick == null)
			return null;

		// Simple detections need POC or auto detection.
		boolean bWithSimple = bWithPocs || Feature.AutoDetection.isAvailable();

		// A pinned point takes precedence over the mouse position.
		Point3d pPinLocatorSystem = possiblePinLocatorSystem;
		// the mouse position is only used when no pinned point is given
		Point pMousePositionOnClick = pPinLocatorSystem == null ? possibleMousePositionOnClick : null;

		// Entries alternate POC and simple variants.
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		// POC -WITH HOLES- --------------------------------------------------------------------
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2, "withHoles,updateOnTheFly,createTextures,verbose,showin3d,select",
					"ContextualMenuManager.detectPlaneWithHolesTextured",
					"icons/toolbar/POC.png",
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// --------------------------------------------- simple-with-holes detection
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2, "withHoles,updateOnTheFly,verbose,showin3d,select",
					"ContextualMenuManager.detectPlaneWithHoles",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// POC --------------------------------------------------------------------
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2, "updateOnTheFly,verbose,showin3d,createTextures,select",
					"ContextualMenuManager.detectPlaneTextured",
					"icons/toolbar/POC.png",
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// --------------------------------------------- simple detection
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2, "updateOnTheFly,verbose,showin3d,select",
					"ContextualMenuManager.detectPlane",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// POC --------------------------------------------------------------------
		if (bWithPocs)
			subMenuItems.add(detectionMenuItem(2, "rectangular,updateOnTheFly,verbose,showin3d,createTextures,select",
					"ContextualMenuManager.detectRectangleTextured",
					"icons/toolbar/POC.png",
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// Rectangle detection.
		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2, "rectangular,updateOnTheFly,verbose,showin3d,select",
					"ContextualMenuManager.detectRectangle",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// Snake and rail detections are POC-only.
		if (bWithPocs) { //POC_DETECT_SNAKE-----------------------------------
			String itemText = "POC_DETECT_SNAKE";
			// The snake pivot is computed at click time.
			Runnable r = () -> {
				if (activeProject == null)
					return;
				RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
				if (octree == null)
					return;
				// The eye position is required.
				Point3d eye = canvas != null ? canvas.getCameraCoordinates(activeProject) : null;
				if (eye == null)
					return;

				Point3d pivot = null;
				// A pinned point is converted from the locator's project to the active project.
				if (pPinLocatorSystem != null && possibleLocator != null) {
					pivot = RvProjectManager.getPoint(pPinLocatorSystem, possibleLocator.getProject(), activeProject);
				} else if (pMousePositionOnClick != null) {
					// Otherwise the hovered point is used.
					final RvPickPointInfo rec = canvas.panel().getHoveredPointOfTheCloud(pMousePositionOnClick.x, pMousePositionOnClick.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
					// Converted to data coordinates.
					pivot = (rec != null ? rec.getPoint() : null);
					if (pivot != null)
						pivot = IRvProject.common2Data(pivot, activeProject);
				}
				// No pivot ends the action.
				if (pivot == null)
					return;

				// Detects with the main progress bar.
				RvAlgoFerraillage.POC_DETECT_SNAKE(pivot, activeProject, RvAppState.getCurrent().mainProgressBar());
			};
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem);
		}

		if (bWithPocs) { //POC_DETECT_RAIL-----------------------------------
			String itemText = "POC_DETECT_RAIL";
			// Rail detection from a seed.
			Runnable r = () -> {
				if (activeProject == null)
					return;
				// The active group receives the result.
				RvDEItemGroup activeGroup = activeProject.getDE().getActiveGroup(true);

				// The pinned point is used as is.
				Point3d seed = pPinLocatorSystem;
				// Otherwise the hovered point, converted to data.
				if (seed == null && pMousePositionOnClick != null) {
					if (canvas != null) {
						RvPanel panel = canvas.panel();
						if (panel != null) {
							final RvPickPointInfo rec = canvas.panel().getHoveredPointOfTheCloud(pMousePositionOnClick.x, pMousePositionOnClick.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
							seed = (rec != null ? rec.getPoint() : null);
							if (seed != null)
								seed = IRvProject.common2Data(seed, activeGroup.getRelatedProject());
						}
					}
				}
				// The seed may still be null here.
				RvAlgoRail.POC_DETECT_RAIL(seed, activeGroup, RvAppState.getCurrent().mainProgressBar());

			};
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem);

			// The rail selector receives the list and icon size.
			int iSize = 16;
			RvRailRailSelector rrs = new RvRailRailSelector(subMenuItems, iSize);
		}

		// SEPARATOR --------------------------------------------------------------------

		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());

		// Piping detection after the separator.
		if (Feature.Piping.isAvailable())
			subMenuItems.add(detectionMenuItem(1, "trytopropagate,verbose,select",
					"ContextualMenuManager.pipingDetect",
					"icons/contextmenu/piping_detect.png",
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// PIPES -----------------------------------------------------
		// --------------------------------------------- simple piping detection
		if (bWithSimple) {
			// Diameter and cylinder detection for simple mode.
			subMenuItems.add(detectionMenuItem(1, "verbose,select",
					"ContextualMenuManager.detecterDiam",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

			subMenuItems.add(detectionMenuItem(1, "trytostretch,verbose,select",
					"ContextualMenuManager.detecterCyl",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));
		}

		// A separator before the sphere selector.
		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());

		final int iSize = 16;
		// The sphere selector is always added.
		RvSphere4PointsSelector sps = new RvSphere4PointsSelector(subMenuItems, iSize, true);

		// Non-null whenever a point or mouse position was given.
		return subMenuItems;
	}

	/**
	 * Builds one detection entry; types other than 1, 2 and 3 give null.
	 */
	private static RvPopupMenu.RvMenuItem detectionMenuItem(int detectionType, String detectionParams, String itemTextID, String iconPath, Point3d pInRefProject, Point mousePosition, RvLocator locator, RvCanvas3D canvas, RvProject refProject) {

		// The job is created once at build time and filled when chosen.
		RvDetectionFactory.RvDetectionJob event = null;
		if (detectionType == 2) {//Plane detection
			event = new RvDetectionFactory.RvDetectionJob();
		} else if (detectionType == 1) {//Cylinder detection
			// The job name depends on the entry key.
			event = new RvDetectionFactory.RvDetectionJob();
			event.name = RvDEItem.getTranslatedNameForID(3424);
			switch (itemTextID) {
			case "ContextualMenuManager.detecterCyl":
				event.name = RvDEItem.getTranslatedNameForID(3430);
				break;
			case "ContextualMenuManager.detecterDiam":
				// The diameter variant uses a translated name.
				event.name = RvTranslation.getString("ContextualMenuManager.diametreTrouve");
				break;
			case "ContextualMenuManager.pipingDetect":
				event.name = RvDEItem.getTranslatedNameForID(3424);
				break;
			default:
				event.name = RvDEItem.getTranslatedNameForID(3424);
				break;
			}
		} else if (detectionType == 3) {
			// Type 3 has no name.
			event = new RvDetectionFactory.RvDetectionJob();
		}
		// Unknown types give no entry.
		if (event == null)
			return null;
		final RvDetectionFactory.RvDetectionJob eventToSend = event;
		{
			// Fields are filled when chosen.
			final Runnable r = () -> {
				// The eye in the project.
				final Point3d eye = canvas != null ? canvas.getCameraCoordinates(refProject) : null;
				// pivotTowards is set only with both eye and point.
				if (eye != null && pInRefProject != null)
					eventToSend.pivotTowards = RvUtilGeom.vecteurUnitaire(pInRefProject, eye);
				eventToSend.userData = detectionParams;
				eventToSend.detectionType = detectionType;
				eventToSend.pivot = pInRefProject;
				eventToSend.pivotRefProject = refProject;
				eventToSend.mousePosition = mousePosition;
				eventToSend.canvas = canvas;
				eventToSend.sourceLocator = locator;
				// All loaded spatial indexing helpers.
				eventToSend.spatialIndexingHelpers = RvProjectManager.getAllLoadedSpatialIndexingHelpers();

				// The active group of the project's DE is the parent.
				RvDE de = refProject.getDE();
				RvDEItemGroup thisGroup = de.getActiveGroup(true);
				// The node is looked up by id.
				RvGroupStructureNode gsNode = refProject.getGroupStructure().getGroupNodeById(thisGroup.id());
				eventToSend.parentGsNode = gsNode;

				// The job is pushed to the factory.
				RvDetectionFactory.pushJob(eventToSend);
			};
			// Default icon when none is given.
			if (iconPath == null)
				iconPath = "icons/contextmenu/poc.png";
			// The key is translated.
			return new RvPopupMenu.RvMenuItem(new RvTranslation(itemTextID), iconPath, r);
		}
	}

	/**
	 * Re-aims panels already showing the locator, or opens it in a POV panel.
	 */
	private void centerViewInStation(RvAppState appState, RvLocator srcLoc, Point3d pointToBeSeenInCommonSystem, List<RvPanel> panels) {

		// A null locator does nothing.
		if (srcLoc == null)
			return;

		// Indices of matching panels.
		List<Integer> panelsToProcess = new ArrayList<>();

		// A null or empty list skips the scan.
		if (!RvUtil.isNullOrEmpty(panels)) {
			int ctr = 0;
			for (RvPanel panel : panels) {
				RvLocator loc = null;
				RvPov pov = panel.canvas().getPointOfView();
				if (pov != null) {
					loc = pov.usedLocator();
					// Matching is by locator name.
					if (loc != null && loc.name().equals(srcLoc.name()))
						panelsToProcess.add(ctr);
				}
				ctr++;
			}
		}

		// Matching panels keep their eye and look at the point.
		if (!panelsToProcess.isEmpty()) {
			for (int ind : panelsToProcess) {
				RvPanel panel = panels.get(ind);
				// The eye is read in the common system.
				Point3d eye = panel.canvas().getCameraCoordinates(null);
				// Only the target changes.
				panel.canvas().setLookAt(eye, null, pointToBeSeenInCommonSystem, null, true, false);
				// Each re-aimed panel is reported.
				appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}
		} else {
			// Otherwise the locator opens via SET_POV_PANEL.
			RvConfigurationManager configManager = new RvConfigurationManager();
			configManager.setConfigurationItem("LOCATOR", srcLoc);
			// Smooth mode follows the app setting.
			boolean bSmoothMode = true;
			if (!RvAppState.SETTING_WITH_SMOOTH_TRANSITION)
				bSmoothMode = false;
			configManager.setConfigurationItem("SMOOTH MODE", bSmoothMode);
			configManager.setConfigurationItem("POINT AT", pointToBeSeenInCommonSystem);
			// A null reference project is passed.
			configManager.setConfigurationItem("POINT AT REF PROJECT", null);

			// The change is handed to the app state.
			appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, configManager);
		}
	}
}
