package beltatra;
import algo.detection.RvAlgoFerraillage;
import algo.detection.RvAlgoRail;
import algo.detection.RvDetectionFactory;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import io.project.IRvProject;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import pov.RvPov;

import resource.RvDepthBuffer;
import tuples.Points.Point3d;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;
import util.sequential.RvRailRailSelector;
import util.sequential.RvSphere4PointsSelector;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

public class ContextualMenuManager extends RvContextualMenuManager {

	private static List<IRvMenuItem> getDetectionMenuItems(RvProject activeProject, Point3d possiblePinLocatorSystem, Point possibleMousePositionOnClick, RvLocator possibleLocator, boolean bWithPocs, RvCanvas3D canvas) {

		// Returns null, not an empty list, when there is neither a pinned point nor a click
		// position to detect from.
		if (possiblePinLocatorSystem == null && possibleMousePositionOnClick == null)
			return null;

		// Plain detection entries are shown whenever POC entries are, and otherwise only if
		// automatic detection is available.
		boolean bWithSimple = bWithPocs || Feature.AutoDetection.isAvailable();

		Point3d pPinLocatorSystem = possiblePinLocatorSystem;
		// the mouse position is only used when no pinned point is given
		Point pMousePositionOnClick = pPinLocatorSystem == null ? possibleMousePositionOnClick : null;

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

		if (bWithSimple)
			subMenuItems.add(detectionMenuItem(2, "rectangular,updateOnTheFly,verbose,showin3d,select",
					"ContextualMenuManager.detectRectangle",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// Any missing prerequisite (project, main octree, camera, pivot) ends the action silently,
		// with no message.
		if (bWithPocs) { //POC_DETECT_SNAKE-----------------------------------
			String itemText = "POC_DETECT_SNAKE";
			Runnable r = () -> {
				if (activeProject == null)
					return;
				RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
				if (octree == null)
					return;
				Point3d eye = canvas != null ? canvas.getCameraCoordinates(activeProject) : null;
				if (eye == null)
					return;

				Point3d pivot = null;
				// A pinned point is converted from the locator's project into the active project.
				// A clicked point is picked in common coordinates and converted to the active
				// project's data system.
				if (pPinLocatorSystem != null && possibleLocator != null) {
					pivot = RvProjectManager.getPoint(pPinLocatorSystem, possibleLocator.getProject(), activeProject);
				} else if (pMousePositionOnClick != null) {
					final RvPickPointInfo rec = canvas.panel().getHoveredPointOfTheCloud(pMousePositionOnClick.x, pMousePositionOnClick.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
					pivot = (rec != null ? rec.getPoint() : null);
					if (pivot != null)
						pivot = IRvProject.common2Data(pivot, activeProject);
				}
				if (pivot == null)
					return;

				RvAlgoFerraillage.POC_DETECT_SNAKE(pivot, activeProject, RvAppState.getCurrent().mainProgressBar());
			};
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem);
		}

		if (bWithPocs) { //POC_DETECT_RAIL-----------------------------------
			String itemText = "POC_DETECT_RAIL";
			Runnable r = () -> {
				if (activeProject == null)
					return;
				RvDEItemGroup activeGroup = activeProject.getDE().getActiveGroup(true);

				Point3d seed = pPinLocatorSystem;
				// The click position is used only when nothing is pinned. The picked point is
				// converted into the system of the active group's project, not the active project.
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
				RvAlgoRail.POC_DETECT_RAIL(seed, activeGroup, RvAppState.getCurrent().mainProgressBar());

			};
			RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "", r);
			subMenuItems.add(menuitem);

			int iSize = 16;
			RvRailRailSelector rrs = new RvRailRailSelector(subMenuItems, iSize);
		}

		// SEPARATOR --------------------------------------------------------------------

		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());

		if (Feature.Piping.isAvailable())
			subMenuItems.add(detectionMenuItem(1, "trytopropagate,verbose,select",
					"ContextualMenuManager.pipingDetect",
					"icons/contextmenu/piping_detect.png",
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

		// PIPES -----------------------------------------------------
		// --------------------------------------------- simple piping detection
		if (bWithSimple) {
			subMenuItems.add(detectionMenuItem(1, "verbose,select",
					"ContextualMenuManager.detecterDiam",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));

			subMenuItems.add(detectionMenuItem(1, "trytostretch,verbose,select",
					"ContextualMenuManager.detecterCyl",
					null,
					pPinLocatorSystem, pMousePositionOnClick, possibleLocator, canvas, activeProject));
		}

		if (!RvUtil.isNullOrEmpty(subMenuItems))
			subMenuItems.add(new RvPopupMenu.Separator());

		final int iSize = 16;
		RvSphere4PointsSelector sps = new RvSphere4PointsSelector(subMenuItems, iSize, true);

		return subMenuItems;
	}

	/**
	 * Type 2 is plane, 1 is cylinder and 3 is another job kind. Any other type yields null. Only
	 * cylinder jobs get a name, chosen from the item text ID, and unknown IDs share the piping
	 * name.
	 */
	private static RvPopupMenu.RvMenuItem detectionMenuItem(int detectionType, String detectionParams, String itemTextID, String iconPath, Point3d pInRefProject, Point mousePosition, RvLocator locator, RvCanvas3D canvas, RvProject refProject) {

		RvDetectionFactory.RvDetectionJob event = null;
		if (detectionType == 2) {//Plane detection
			event = new RvDetectionFactory.RvDetectionJob();
		} else if (detectionType == 1) {//Cylinder detection
			event = new RvDetectionFactory.RvDetectionJob();
			event.name = RvDEItem.getTranslatedNameForID(3424);
			switch (itemTextID) {
			case "ContextualMenuManager.detecterCyl":
				event.name = RvDEItem.getTranslatedNameForID(3430);
				break;
			case "ContextualMenuManager.detecterDiam":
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
			event = new RvDetectionFactory.RvDetectionJob();
		}
		if (event == null)
			return null;
		final RvDetectionFactory.RvDetectionJob eventToSend = event;
		{
			// The job is filled only when the item is chosen, so camera, pivot and spatial helpers
			// reflect that moment rather than menu creation. The same job object is reused and
			// overwritten on every click of this item.
			final Runnable r = () -> {
				final Point3d eye = canvas != null ? canvas.getCameraCoordinates(refProject) : null;
				// pivotTowards is set only with both a pinned point and a camera. It is the unit
				// vector from the pivot toward the eye.
				if (eye != null && pInRefProject != null)
					eventToSend.pivotTowards = RvUtilGeom.vecteurUnitaire(pInRefProject, eye);
				eventToSend.userData = detectionParams;
				eventToSend.detectionType = detectionType;
				eventToSend.pivot = pInRefProject;
				eventToSend.pivotRefProject = refProject;
				eventToSend.mousePosition = mousePosition;
				eventToSend.canvas = canvas;
				eventToSend.sourceLocator = locator;
				eventToSend.spatialIndexingHelpers = RvProjectManager.getAllLoadedSpatialIndexingHelpers();

				// refProject must not be null here. The job's parent node is the group-structure
				// node whose id matches the active group.
				RvDE de = refProject.getDE();
				RvDEItemGroup thisGroup = de.getActiveGroup(true);
				RvGroupStructureNode gsNode = refProject.getGroupStructure().getGroupNodeById(thisGroup.id());
				eventToSend.parentGsNode = gsNode;

				RvDetectionFactory.pushJob(eventToSend);
			};
			// Items without their own icon fall back to the generic POC icon.
			if (iconPath == null)
				iconPath = "icons/contextmenu/poc.png";
			return new RvPopupMenu.RvMenuItem(new RvTranslation(itemTextID), iconPath, r);
		}
	}

	/**
	 * Panels already viewing from a locator with the same name keep their eye and are turned to
	 * look at the point. If none match, a point-of-view change to that locator is requested
	 * instead.
	 */
	private void centerViewInStation(RvAppState appState, RvLocator srcLoc, Point3d pointToBeSeenInCommonSystem, List<RvPanel> panels) {

		if (srcLoc == null)
			return;

		List<Integer> panelsToProcess = new ArrayList<>();

		if (!RvUtil.isNullOrEmpty(panels)) {
			int ctr = 0;
			for (RvPanel panel : panels) {
				RvLocator loc = null;
				RvPov pov = panel.canvas().getPointOfView();
				if (pov != null) {
					loc = pov.usedLocator();
					// Matching is by locator name, so distinct locator objects with equal names
					// count as the same station.
					if (loc != null && loc.name().equals(srcLoc.name()))
						panelsToProcess.add(ctr);
				}
				ctr++;
			}
		}

		if (!panelsToProcess.isEmpty()) {
			for (int ind : panelsToProcess) {
				RvPanel panel = panels.get(ind);
				Point3d eye = panel.canvas().getCameraCoordinates(null);
				panel.canvas().setLookAt(eye, null, pointToBeSeenInCommonSystem, null, true, false);
				appState.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, panel);
			}
		} else {
			RvConfigurationManager configManager = new RvConfigurationManager();
			configManager.setConfigurationItem("LOCATOR", srcLoc);
			boolean bSmoothMode = true;
			// Smooth mode follows the global transition setting.
			if (!RvAppState.SETTING_WITH_SMOOTH_TRANSITION)
				bSmoothMode = false;
			configManager.setConfigurationItem("SMOOTH MODE", (boolean) bSmoothMode);
			configManager.setConfigurationItem("POINT AT", pointToBeSeenInCommonSystem);
			// The null reference project goes with a target given in the common system.
			configManager.setConfigurationItem("POINT AT REF PROJECT", null);

			appState.processChangeInApplication(RvAppState.OperationType.SET_POV_PANEL, configManager);
		}
	}

}
