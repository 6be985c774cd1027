package beltatra;
import algo.IRvRegion.IntersectMode;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement.ElementProperty;
import app.deitem.RvDEItem;
import app.group.RvGroupStructureNode;
import app.project.RvProjectManager;
import app.site.RvSiteStructureNode;

import clash.RvClashManager;

import demolition.ClippingContainer;
import demolition.RvClippingManager;
import demolition.RvClippingManager.ClippingState;
import demolition.RvDemoCampaign;
import demolition.RvDemoManager;
import io.project.IRvProject;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JOptionPane;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.regions.RvHalfSpace;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericCylinderItem;

import octree.RvOctreeContext;
import preferences.Translation;
import rv3D.Reflect;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.RvMenuItemGroup;
import util.geom.IRvCoordinateSystem;
import util.geom.RvCartesianSystem;
import util.geom.RvCoordinateSystem;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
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

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

import lorranix.RegionContainer;

@SuppressWarnings("serial")
public class ContextualMenuManager extends RvContextualMenuManager {

	/**
	 * Adds isolate/exclude entries, and possibly a mode switch, only when clipping is available
	 * and the project has point cloud octrees.
	 */
	private void clippingMenuEntry(RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems) {
		if (item.canClip() == false || Feature.CloudSegmentation.isAvailable() == false) {
			return;
		}
		IRvProject project = RvProjectManager.getCurrent();
		if (project.hasPointCloudOctrees(true) == false) {
			return;
		}
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		RegionContainer cont = manClipping.getFirstContainer(item);
		boolean isClipping = cont instanceof ClippingContainer;
		boolean bAllowClipping = isClipping || cont == null;
		ClippingContainer contClip = isClipping ? (ClippingContainer) cont : null;
		// Captured when the menu is built and passed to clip() so it knows the state being left;
		// an item with no container counts as NONE.
		RvClippingManager.ClippingState eStateOld = contClip == null ? ClippingState.NONE : contClip.getClipping();
		
		// An item held by a region container that is not a clipping container gets no clipping
		// entries; only a clipping container or none at all is allowed.
		if (bAllowClipping == false) {
			return;
		}
		
		Translation.getString("DF_TreeGroupView.ttc.0");
		{
			RvTranslation strIsolate = new RvTranslation((eStateOld == ClippingState.ISOLATE) ?
				"ContextualMenuManager.ttc.clippingStopIsolate" :
				"ContextualMenuManager.ttc.clippingIsolate");
			String strIcon = (eStateOld == ClippingState.ISOLATE) ?
					"icons/contextmenu/cloudIsolate.png" :
					"icons/contextmenu/cloudIsolate.png";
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
		// The union/intersection switch appears only when the item is already in a clipping
		// container. Its label is the current mode, the translated text, then the new mode.
		if (isClipping) {
			IntersectMode mode = manClipping.getIntersectionMode();
			IntersectMode newMode = (mode == IntersectMode.INTERSECTION) ?
				IntersectMode.UNION :
				IntersectMode.INTERSECTION;
			String strSwitch = new StringBuilder().
				append(mode).
				append(
					Translation.getString("ContextualMenuManager.switchTo")
					).
				append(newMode).
				toString();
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
			// Always closes the clipping block, so later entries are visually separated.
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}
	}

	/**
	 * Returns null when cloud segmentation is unavailable; callers must check before adding the
	 * entry. The half space is computed when the menu is built, not when it is clicked.
	 */
	private RvMenuItem halfSpaceMenuEntry(RvPanel3D currentPanel, IRvProject project) {
		if (Feature.CloudSegmentation.isAvailable() == false) {
			return null;
		}
		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
		RvHalfSpace hs;
		// With no 3D panel, a fixed origin and direction are used.
		if (currentPanel == null) {
			Point3d origin = new Point3d(-20, 0, 0);
			Vector3d direction = new Vector3d(
				0.577350258827209473, 0.577350258827209473, -0.577350258827209473
				);
			hs = new RvHalfSpace(origin, direction);
		} else {
			Vector3d direction = new Vector3d();
			Point3d eye = new Point3d();
			Vector3d up = null;
			RvCanvas3D canvas = currentPanel.canvas();
			canvas.getLookAtParameters(direction, eye, up, null);
			// Origin lies 10 units from the eye along the view direction; this must happen before
			// negate(), which then turns the normal back toward the camera.
			Point3d origin = RvUtilGeom.additionne(eye, direction, 10); // TODO: Constant or viewDiag
			direction.negate();
			hs = new RvHalfSpace(origin, direction);
		}
		// Failures while creating or toggling the clipping container are logged only, so the menu
		// action never throws.
		Runnable rHalfSpace = () -> {
			try {
				ClippingContainer contClip = new ClippingContainer(hs, project);
				manClipping.toggleInList(contClip, false);
			} catch (Exception e1) {
				Rvlog.logger.error(Rvlog.toString(e1));
				Rvlog.logger.error("error in activate");
			}
		};
		RvMenuItem menuItem = new RvMenuItem(
				Translation.getString("ContextualMenuManager.createHalfSpace"),
				rHalfSpace
				);
		return menuItem;
	}

	/**
	 * Adds nothing in create mode or when the group forbids the operation. Assumes groupnode is
	 * non-null. The copy is named from the item, e.g. "Pipe" becomes "Pipe (copy)", and goes into
	 * the same group.
	 */
	private void createDuplicateMenuEntry(MySurveyAppState appState, RvDEItem item, List<IRvMenuItem> contextualMenuItems,
			RvGroupStructureNode groupnode) {
		if (!appState.createMode()) {
			if (groupnode.getItemGroup().allowsOperation(8)) {
				final RvGroupStructureNode destgsnode = groupnode;
				String itemText = "ContextualMenuManager.ttc.copyItem";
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
		// No creation submenu at all on touch screens.
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}
		final List<IRvMenuItem> subMenuItems = new ArrayList<IRvMenuItem>();
		// The duplicate entry and its separator apply only to items that belong to a group.
		if (item != null && item.getGroup() != null) {
			createDuplicateMenuEntry(getAppState(), item, subMenuItems, item.getGroup().getGroupStructureNode());
			subMenuItems.add(new RvPopupMenu.Separator());
		}
		if (Feature.ObjectConstruction.isAvailable()) {
			createSequentialMenuEntries(item, subMenuItems);
			createCenterPointMenuEntry(item, subMenuItems);
			createCSMenuEntry(item, subMenuItems);
			if (item instanceof RvGenericCylinderItem) {
				RvGenericCylinderItem cylItem = (RvGenericCylinderItem) item;
				createLineAxisMenuEntry(cylItem, subMenuItems);
			}
			if (item instanceof RvLineItem) {
				RvLineItem itemLine = (RvLineItem) item;
				if (itemLine.isRectangle()) {
					createCircleMenuEntry(itemLine, subMenuItems);
					createEllipseMenuEntry(itemLine, subMenuItems);
				}
			}
		}
		// An empty submenu is not added, and neither is its trailing separator.
		if (subMenuItems.isEmpty()) {
			return;
		}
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
		// Checked here too, so direct callers get nothing without the feature.
		if (Feature.ObjectConstruction.isAvailable() == false) {
			return;
		}
		// The selectors are not kept; whatever they contribute reaches the menu only through the
		// list passed to them. Construction order sets the order of those entries.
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
	 * The circle is built on click; a null result adds nothing. The new item takes the rectangle's
	 * group and site path, then becomes the selection.
	 */
	private void createCircleMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems) {
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCircle");
		final String sIcon = "icons/toolbar/sphere.png";
		final Runnable rCreateCS = () -> {
			RvCircleItem itemCircle = RvCircleItem.createFromRectangle(itemLine); 
			if (itemCircle == null) {
				return;
			}
			itemCircle.introduceToDE(itemLine.getGroup(), itemLine.siteStructureNodePath());
			RvSelectionManager.getCurrent().selectElement(itemCircle);
		};
		final RvPopupMenu.RvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
	}

	/**
	 * Same flow as the circle entry, producing an ellipse from the rectangle.
	 */
	private void createEllipseMenuEntry(RvLineItem itemLine, List<IRvMenuItem> contextualMenuItems) {
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createEllipse");
		final String sIcon = "icons/toolbar/sphere.png";
		final Runnable rCreateCS = () -> {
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
	 * The axis line is built on click; a null result adds nothing. It goes into the cylinder's
	 * group and site path and is then selected.
	 */
	private void createLineAxisMenuEntry(RvGenericCylinderItem itemCylinder, List<IRvMenuItem> contextualMenuItems) {
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createLineAxis");
		final String sIcon = "icons/toolbar/segment.png";
		final Runnable rCreateCS = () -> {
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
	 * Null item gives no entry. On click, a null point adds nothing; otherwise the point joins the
	 * item's group and site path and is selected.
	 */
	private void createCenterPointMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		if (item == null) {
			return;
		}
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCenterPoint");
		final String sIcon = "icons/toolbar/point.png";
		final Runnable rCreateCS = () -> {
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
	 * Null item gives no entry. The trihedron goes into the active group, not the item's group,
	 * and is named after the item with a " CS" suffix.
	 */
	private void createCSMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		if (item == null) {
			return;
		}
		final RvTranslation trCaption = new RvTranslation("ContextualMenuManager.ttc.createCS");
		final String sIcon = "icons/toolbar/trihedron.png";
		final Runnable rCreateCS = () -> {
			RvCartesianSystem cartSys = item.createCSFromVertex(); 
			if (cartSys == null) {
				return;
			}
			RvGroupStructureNode activeGroupNode = RvSelectionManager.getActiveGroup().getGroupStructureNode();
			RvCoordinateSystem coordSys = new RvCoordinateSystem(
					cartSys,
					item.getRelatedProject(),
					IRvCoordinateSystem.CoordinateSystemType.USER_DEFINED,
					item.getName() + " CS",
					null);
			RvTrihedronItem itemTH = RvTrihedronItem.createFromCS(coordSys, activeGroupNode);
			// Both flags are set so the new trihedron is visible immediately.
			itemTH.setValue(ElementProperty.DRAWN, true, true);
			itemTH.setValue(ElementProperty.DRAWN_IN_3D, true, true);
		};
		final RvPopupMenu.RvMenuItem menuEntry = new RvPopupMenu.RvMenuItem(trCaption, sIcon, rCreateCS);
		contextualMenuItems.add(menuEntry);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	private void demoMenuEntry(
			RvDEItem item,
			ArrayList<IRvMenuItem> contextualMenuItems,
			Object fromThisComponent) {
		final MySurveyAppState appState = getAppState();
		if (!appState.getCore().isDemoManFrameVisible()) {
			return;
		}
		if (!Feature.DEMOL_EDIT.isAvailable()) {
			return;
		}
		if (!item.canDemolish() && !item.canConstruct()) {
			return;
		}
		// do not allow demolition of features in the clipping/culling list:
		if (item.canClip()) {
			{
				RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
				RegionContainer cont = manClipping.getFirstContainer(item);
				boolean isInClippingList = cont instanceof ClippingContainer;
				if (isInClippingList) {
					return;
				}
			}
		}
		RvDemoManager hDemoMan = RvDemoManager.getInstance();
		final boolean isDemolished = hDemoMan.isParticipating(item);
		final String demoText;
		// Constructable items use construct/deconstruct captions; all others use
		// demolish/undemolish.
		if (item.canConstruct()) {
			demoText = isDemolished ?
					"ContextualMenuManager.ttc.deconstructInStation" : 
					"ContextualMenuManager.ttc.constructInStation";
		} else {
			demoText = isDemolished ? 
					"ContextualMenuManager.ttc.undemolishInStation" : 
					"ContextualMenuManager.ttc.demolishInStation";
		}
		final String demoIcon = isDemolished ? 
				"icons/contextmenu/undemolition_16x16.png" : 
				"icons/contextmenu/demolition_16x16.png";
		final RvDemoCampaign camp = hDemoMan.getActiveCampaign();
		final boolean bFromCanvas = fromThisComponent instanceof RvCanvas3D;
		// Runs on click, but isDemolished, camp and bFromCanvas were fixed when the menu was
		// built, so a state change between opening the menu and clicking is not seen here.
		final Runnable rDemo = () -> {
			item.setDrawnOnPovView(isDemolished, true);
			RvSelectionManager.getCurrent().deselectElement(item);
			
			// Saved before the dialog can switch auto preview on, so the finally block restores
			// the user's own setting rather than the temporary one.
			boolean bAuto = hDemoMan.isAutoPreview();
			
			// Asks only when demolishing from a 3D canvas with auto preview off; undoing a
			// demolition never prompts.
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
			
			// Restriction to the point-of-view panel lasts only for this action and is lifted in
			// the finally block.
			if (fromThisComponent instanceof RvCanvas3D) {
				RvPanel pov = ((RvCanvas3D) fromThisComponent).panel();
				if (pov instanceof RvPanelPointOfView) {
					hDemoMan.restrictTo((RvPanelPointOfView)pov);
				}
			}
			try {
				// Undoing resets the item to NONE; otherwise it takes the active campaign's
				// current status.
				boolean demoStatusFound = camp.setGlobalStatus(
					item,
					item.getRelatedProject(),
					isDemolished ? RvDemoManager.DEMO_STATUS.NONE : camp.getStatus(),
					true);
				// False means no status could be set for the item; this is logged and shown as a
				// failed progress notification rather than thrown.
				if (demoStatusFound == false) {
					String sError = RvTranslation.getString("RvLocatorDemolitionInfo.noLocators");
					Rvlog.logger.warn(sError);
					IRvNotifProgress notif = hDemoMan.getDemoProgressNotif(
						hDemoMan.getActiveCampProjType().getTitle()
					);
					notif.fail(sError);
				}
			} catch (Exception e1) {
				Rvlog.logger.error(Rvlog.toString(e1));
			} finally {
				hDemoMan.setAutoPreview(bAuto);
				hDemoMan.restrictTo(null);
			}
		};
		contextualMenuItems.add(new RvPopupMenu.Separator());
		RvMenuItem menuDemo = new RvPopupMenu.RvMenuItem(
			demoText,
			demoIcon,
			rDemo
			);
		contextualMenuItems.add(menuDemo);
	}

	/**
	 * Label reflects current participation. The same action runs either way, with the item passed
	 * under the "ITEM" key.
	 */
	void clashMenuEntry(RvDEItem item, List<IRvMenuItem> contextualMenuItems) {
		if (Feature.COLLISION.isAvailable() == false) {
			return;
		}
		if (item == null) {
			return;
		}
		if (!item.canBeUsedInClashDetection()) {
			return;
		}
		final MySurveyAppState appState = getAppState();
		RvConfigurationManager params = new RvConfigurationManager();
		params.setConfigurationItem("ITEM", item);
		RvClashManager clashManager = RvClashManager.getInstance();
		String itemText = clashManager.isParticipating(item) ?
			"ContextualMenuManager.ttc.clashDetectionDeactivate" :
			"ContextualMenuManager.ttc.clashDetectionActivate";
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
	 * Expects "ITEM" to be an RvLineItem and "CONTEXTUAL MENU ITEMS" to be an ArrayList; any other
	 * type fails the cast with ClassCastException.
	 */
	public void addContextualMenuItems_RvLineItem(RvConfigurationManager configMgr) {
		RvLineItem item = (RvLineItem) configMgr.getConfigurationItem("ITEM");
		ArrayList<IRvMenuItem> contextualMenuItems = (ArrayList<IRvMenuItem>) configMgr.getConfigurationItem("CONTEXTUAL MENU ITEMS");
		Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");

		Runnable r = () -> item.extrude(fromThisComponent);
		RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
				"ContextualMenuManager.ttc.extrudeLine",
				"icons/contextmenu/fullfold.png",
				r);
		contextualMenuItems.add(menuItem);
	}

	public void addContextualMenuItems_RvCircleItem(RvConfigurationManager configMgr) {
		RvCircleItem item = (RvCircleItem) configMgr.getConfigurationItem("ITEM");
		ArrayList<IRvMenuItem> contextualMenuItems = (ArrayList<IRvMenuItem>) configMgr.getConfigurationItem("CONTEXTUAL MENU ITEMS");
		Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");

		// Reuses the line extrusion caption and icon.
		Runnable r = () -> item.extrude(fromThisComponent);
		RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(
				"ContextualMenuManager.ttc.extrudeLine",
				"icons/contextmenu/fullfold.png",
				r);
		contextualMenuItems.add(menuItem);
	}


	/**
	 * Delegates to the line handler, so the "ITEM" here must also be an RvLineItem.
	 */
	public void addContextualMenuItems_RvGenericSegmentItem(RvConfigurationManager configMgr) {
		addContextualMenuItems_RvLineItem(configMgr);
	}

	public void addContextualMenuItems_RvGenericPolygonItem(RvConfigurationManager configMgr) {
		addContextualMenuItems_RvLineItem(configMgr);
	}
	
	public void addContextualMenuItems_RvGenericRectangleItem(RvConfigurationManager configMgr) {
		addContextualMenuItems_RvLineItem(configMgr);
	}

	@SuppressWarnings("unchecked")
	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvSiteStructureNode(RvConfigurationManager configMgr) {
		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();
		MySurveyAppState appState = getAppState();
		RvSiteStructureNode siteNode = configMgr.get("ITEM", RvSiteStructureNode.class);
		boolean canCollapseParent = true;
		String parentName = siteNode.parentname();
		// A node whose parent name is "[ROOT]" gets no collapse-parent option.
		if ("[ROOT]".equals(parentName)) {
			canCollapseParent = false;
		}
		addEntriesNode(contextualMenuItems, appState, siteNode, canCollapseParent);
		return contextualMenuItems;
	}

}
