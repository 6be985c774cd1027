package beltatra;
import algo.IRvRegion;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import demolition.RvClippingManager;
import demolition.RvDemoManager;

import io.LocSourceType;

import java.awt.Point;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.JOptionPane;

import main.MySurveyAppState;
import object.obj3d.volumes.RvGenericBoxItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctreeNode;

import planning.RvMy4DModule;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectHelper;
import pov.RvLocator;
import pov.RvPov;
import pov.panoramic.errorCodes;
import preferences.Translation;

import resource.RvDepthBuffer;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.opencv.RvPathline;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.picking.RvPickPointInfo;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

public class ContextualMenuManager extends RvContextualMenuManager {

	@Reflect
	public List<IRvMenuItem> getContextualMenuItems_RvPanelPointOfView(RvConfigurationManager configMgr) {

		// The cast throws if the "PANEL" item is not an RvPanelPointOfView.
		RvPanelPointOfView panelPOV = (RvPanelPointOfView) configMgr.getConfigurationItem("PANEL");

		// The locator is dereferenced here, so this menu needs a panel whose locator is set.
		RvSiteStructurePov sspov = panelPOV.locator().siteStructurePov();
		sspov.getParent();

		List<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		RvProject refProject = (panelPOV.locator() != null) ? panelPOV.locator().getRelatedProject() : null;

		Vectors.Vector3d direction = new Vectors.Vector3d();
		Points.Point3d eye = new Points.Point3d();
		Vectors.Vector3d up = new Vectors.Vector3d();
		panelPOV.canvas().getLookAtParameters(direction, eye, up, refProject);
		// The point in sight is the locator center moved by the view direction. For example,
		// center (10,5,2) and direction (0,1,0) give (10,6,2).
		Points.Point3d pointInSight = RvUtilGeom.additionne(panelPOV.locator().getCenter(), direction);

		createLocate3DEntry(panelPOV.locator(), pointInSight, contextualMenuItems);

		createDemolRefreshEntry(contextualMenuItems, panelPOV);

		RvCanvas3D canvas = panelPOV.canvas();
		RvPov pov = canvas.getPointOfView();
		RvLocator locator = (pov != null) ? pov.usedLocator() : null;

		// Panel-wide items come after the locate and demolition entries.
		getContextualMenuItems_RvPanel(refProject, configMgr, contextualMenuItems);

		return contextualMenuItems;
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createLocate3DEntry(RvLocator loc, Points.Point3d pointInSight, List<IRvMenuItem> contextualMenuItems) {
		// The app state is checked once and captured, so the action uses the instance seen when
		// the menu was built.
		if (!Feature.view3D.isAvailable() || getAppState() == null) {
			return;
		}
		MySurveyAppState appState = getAppState();

		// LOCATE POV IN 3D
		RvTranslation trText = new RvTranslation("ContextualMenuManager.ttc.localizePOVIn3D");
		String iconPath = "icons/contextmenu/locate_3D.png";
		// The center and point in sight are fixed when the menu is built and not recomputed on
		// click.
		Runnable r = () -> appState.setPanoramicSettingIn3D(loc.getCenter(), pointInSight, loc.getRelatedProject());
		RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(trText, true, iconPath, r);
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createLocatePov2DEntry(RvSiteStructurePov sspov, List<IRvMenuItem> contextualMenuItems) {

		// LOCATE POV IN 2D
		String itemText = "ContextualMenuManager.ttc.localizePOVOnLayout";
		String itemIcon = "icons/contextmenu/locate_keyplan.png";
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

		// With no parent the braces stay empty, for example "P12    {  }".
		String itemText = sspov.getName() + "    { " + sparent + " }";
		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation.LazyTempTranslation(itemText));
		// The title is made from raw names, so no translation lookup applies.
		menuItem.noTranslate();
		contextualMenuItems.add(menuItem);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createPOCMenuEntries(RvPanel panel, List<IRvMenuItem> contextualMenuItems) {
		// These entries are shown when either POC or debug mode is on, and never on touch screens.
		if (!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable()) {
			return;
		}
		if (Feature.TOUCH_SCREEN.isAvailable()) {
			return;
		}
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		RvCanvas3D canvas = panel.canvas();
		canvas.getPointOfView();

		RvTranslation itemText = null;
		if (Feature.PLANNING.isAvailable() && Feature.MY4D_EXTENDED.isAvailable()) {
			RvMy4DModule my4dModule = getAppState().getMy4DModule();
			if (my4dModule != null) {
				String animatedObjectIds = (String) panel.getMetadata("KEY_ANIMATED_OBJECT");
				// The wording depends only on whether the panel holds KEY_ANIMATED_OBJECT
				// metadata.
				itemText = (animatedObjectIds == null)
						? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes")
						: new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");

				Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule, panel);
				RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
				subMenuItems.add(menuitem);
			}
		}

		// The position is captured when the menu opens, so the pick uses where the user
		// right-clicked.
		final Point mousePos = panel.getMousePosition();
		itemText = new RvTranslation("Get hovered point of the cloud");

		Runnable r = () -> {
			RvPickPointInfo pi = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			String msg = "Aucun point trouvé";
			if (pi != null) {
				msg = "Point trouvé :\n";
				msg += "coordonnées motor: " + pi.getRecord().getXD() + " " + pi.getRecord().getYD() + " "
						+ pi.getRecord().getZD() + "\n";
				if (pi.getRecord().getUserData() != null
						&& pi.getRecord().getUserData() instanceof RvPointCloudOctreeNode) {
					RvPointCloudOctreeNode node = (RvPointCloudOctreeNode) pi.getRecord().getUserData();
					msg += "node id: " + node.getNodeIntegerGlobalId();
				}
			}
			// A yes/no dialog is only used to display the message, and the answer is ignored.
			JOptionPane.showConfirmDialog(RvAppState.getCurrent().getApplicationFrame(), msg,
					"Hovered point of the cloud", JOptionPane.YES_NO_OPTION);
		};
		RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
		subMenuItems.add(menuitem);

		// The clipping, virtual, half-space, clone and pathline entries need visiting mode. Only
		// the virtual, half-space, clone and pathline entries also need a 3D panel.
		boolean octreeAvailable = RvProjectManager.getCurrent().isVisitingModeAvailable();
		if (octreeAvailable) {

			toggleModeClipping(subMenuItems);

			if (panel instanceof RvPanel3D) {
				RvPanel3D panel3D = (RvPanel3D) panel;
				Matrices.Mat4d matInCommon;

				if (panel != null) {
					matInCommon = panel.canvas().calculateFrustumToCommon(false);

				} else {
					matInCommon = RvMatrixTransformation.createIdentityMatrix();
				}
				createVirtualHere(matInCommon, subMenuItems, null, LocSourceType.VIRTUAL);
				batchVirtual(subMenuItems);

				createHalfSpace(panel3D, subMenuItems, RvProjectManager.getCurrent().getMainProject());

				addEntryClone(subMenuItems);
				addEntryPathLine(subMenuItems);
			}
		}

		fileDialogTest(subMenuItems);
		compareDBs(subMenuItems);

		if (panel.frameType() != RvAppState.FrameType.VIEW3D) {
			itemText = new RvTranslation("toggle imToolBar");
			Runnable r1 = () -> {
				panel.toggleIMToolBar();
			};
			subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, "", r1));
		}

		itemText = new RvTranslation("PRINT MODEL3D OCTREE");
		Runnable r1 = () -> {
			String deDir = RvProjectManager.getCurrent().getMainProject().getDEDirectory();
			Path exportPath = Paths.get(deDir, "MODEL3D OCTREE.txt");
			List<String> lines = RvProjectManager.getCurrent().getMainProject().getGroupStructure().getModel3DOctree()
					.getMyDescriptionAsList(true);
			// The file has a fixed name in the main project's DE directory and is overwritten on
			// each run. try-with-resources closes the writer.
			try (PrintWriter out = new PrintWriter(exportPath.toFile())) {
				for (String line : lines) {
					out.println(line);
				}
			} catch (IOException e) {
				Rvlog.logger.error("Couldn't write file: " + exportPath.toString());
			}
			Rvlog.logger.debug("PRINT MODEL3D OCTREE done, see file " + exportPath.toString());
		};
		subMenuItems.add(new RvPopupMenu.RvMenuItem(itemText, "", r1));

		if (subMenuItems.isEmpty()) {
			return;
		}

		// The POC entries are grouped under a single submenu, followed by one separator.
		RvPopupMenu.RvMenuItemGroup pocMenuGroup = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"),
				"icons/toolbar/POC.png");
		pocMenuGroup.add(subMenuItems);

		contextualMenuItems.add(pocMenuGroup);
		contextualMenuItems.add(new RvPopupMenu.Separator());
	}

	private void addEntryPathLine(List<IRvMenuItem> subMenuItems) {
		RvTranslation tr = new RvTranslation("Create pathline");
		subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, RvPathline::importFromMeshroom));
	}

	private void createDemolRefreshEntry(List<IRvMenuItem> contextualMenuItems, RvPanelPointOfView pov) {

		MySurveyAppState appState = getAppState();
		// Entries appear only when demolition editing is available and the demolition manager
		// frame is visible.
		if (!Feature.DEMOL_EDIT.isAvailable() || !appState.getCore().isDemoManFrameVisible()) {
			return;
		}

		RvDemoManager hDemoMan = RvDemoManager.getInstance();

		RvLocator loc = pov.locator();
		if (loc == null) {
			return;
		}

		// The dirty flag is read when the menu is built. The refresh item stays disabled for a
		// locator that is not dirty.
		boolean bDirty = loc.isDirtyDemo();
		RvTranslation trText = new RvTranslation("RvDemoManager.refreshPOV");
		// Auto-preview is forced on only for this single refresh, then set back to its earlier
		// value, so the user's setting is unchanged.
		Runnable r = () -> {
			boolean bBefore = hDemoMan.isAutoPreview();
			hDemoMan.setAutoPreview(true);
			hDemoMan.onUpdatePanel(pov, false);
			hDemoMan.setAutoPreview(bBefore);
		};
		RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(trText, "Demolition/show_demolition", r);
		menuitem.setEnabled(bDirty);

		contextualMenuItems.add(menuitem);

		// prepareDemo runs every time this menu is built. The export entry appears only when it
		// returns SUCCESS.
		if (loc.prepareDemo() == errorCodes.SUCCESS) {
			RvTranslation trText1 = new RvTranslation("RvDemoManager.exportLocator");
			Runnable r1 = loc.getRunnableDemoExport(MySurveyAppState.getCurrent().getApplicationFrame());
			RvPopupMenu.RvMenuItem menuitem1 = new RvPopupMenu.RvMenuItem(trText1, "Demolition/show_demolition", r1);

			contextualMenuItems.add(menuitem1);
		}

		// The separator closes the demolition block, even when only the refresh item was added.
		contextualMenuItems.add(new RvPopupMenu.Separator());

	}

	// --------------------------------------------------

	@Reflect
	public ArrayList<IRvMenuItem> getContextualMenuItems_RvPanel3D(RvConfigurationManager configMgr) {

		RvProject activeProject = RvSelectionManager.getActiveProject();
		MySurveyAppState appState = getAppState();
		RvPanel3D panel3D = (RvPanel3D) configMgr.getConfigurationItem("PANEL");
		// MOUSE_POSITION may be absent. The locate action below then falls back to the pointer
		// position at click time.
		Point mousePositionOnClick = (Point) configMgr.getConfigurationItem("MOUSE_POSITION");

		ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();

		IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvTranslation("MySurvey_Core.ttc.view3D")).noTranslate();
		contextualMenuItems.add(menuItem);

		String itemText = "ContextualMenuManager.ttc.localize3DOnLayout";
		String iconPath = "icons/contextmenu/localize.png";
		Runnable r = appState::locateCamera3DOnKeyPlan;
		RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
		contextualMenuItems.add(menuItem1);

		itemText = "ContextualMenuManager.ttc.localize3DInPOV";
		iconPath = "icons/contextmenu/localize.png";
		r = () -> {
			// The recorded click position is preferred, so the pick matches where the menu was
			// opened.
			Point mousePos = mousePositionOnClick != null ? mousePositionOnClick : panel3D.getMousePosition();
			RvPickPointInfo recordHoveredInCommonSystem = panel3D.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
					RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
			Points.Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null)
					? recordHoveredInCommonSystem.getPoint()
					: null;
			if (pointHoveredInCommonSystem == null) {
				return;
			}
			RvSiteStructure siteStructure = RvSelectionManager.getActiveSiteStructure();
			if (siteStructure == null) {
				return;
			}
			RvProject project = siteStructure.getProject();
			// The pick is in the common system. The box is built from the project-system point,
			// but the view is centered on the common-system point.
			Points.Point3d pointHovered = RvProjectManager.getPoint(pointHoveredInCommonSystem, null, project);

			RvBoundingBox bb = new RvBoundingBox();
			bb.add(pointHovered);
			// A box around a single point has no extent. It is grown by 0.15 before the best
			// visible locator is searched.
			bb.enhance(0.15);

			RvGenericBoxItem box = new RvGenericBoxItem(RvAppState.getCurrent(), project, bb);
			box.doneCreating_DUM();

			// If no locator sees the box, the action does nothing.
			RvLocator bestVisibleLocator = box.getBestVisibleLocator(true, true, false);
			if (bestVisibleLocator == null) {
				return;
			}

			centerViewInStation(appState, bestVisibleLocator, pointHoveredInCommonSystem, appState.panels());
		};
		menuItem1 = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
		contextualMenuItems.add(menuItem1);

		if (RvProjectManager.getCurrent().isVisitingModeAvailable()) {

			// The toggle reads the current cloud display state through the supplier instead of
			// storing it.
			Consumer<Boolean> whatToDoWhenToggled = b -> panel3D.doDisplayMainCampaignPointClouds(b);
			Supplier<Boolean> howToGetCurrentStatus = () -> panel3D.isSomeMainCampaignPointCloudsDisplayed();
			RvPopupMenu.Toggle toggleDisplayOctree = RvPopupMenu.createToggle(new RvTranslation("RvActionPanel.ttc.toggleCloudOff"),
					new RvTranslation("RvActionPanel.ttc.toggleCloudOn"), whatToDoWhenToggled, howToGetCurrentStatus);

			contextualMenuItems.add(toggleDisplayOctree);
			contextualMenuItems.add(new RvPopupMenu.Separator());
		}

		getContextualMenuItems_RvPanel(activeProject, configMgr, contextualMenuItems);

		if (Feature.DebugMode.isAvailable() || Feature.POCFeatures.isAvailable()) {
			RvTranslation itemText2 = new RvTranslation("BASE.PLEASE_WAIT");
			String iconPath2 = "icons/contextmenu/localize.png";
			// A one-element array lets the background task below store the picked locator name,
			// which the click action reads later. A click before the task finishes copies an empty
			// string.
			String[] ptr = new String[1];
			Runnable whenClicked = () -> {
				RvUtilClipboard.setClipboardContents(RvUtil.defaultIfNull(ptr[0], ""));
			};
			RvPopupMenu.RvMenuItem menuItem2 = new RvPopupMenu.RvMenuItem(itemText2, iconPath2, whenClicked);
			// This runs after the menu list has been returned. The item first shows the "please
			// wait" title and is retitled when picking ends. It uses the pointer position at that
			// moment, not the MOUSE_POSITION item.
			CompletableFuture.runAsync(() -> {
				Point mousePos = panel3D.getMousePosition();
				RvPickPointInfo recordHoveredInCommonSystem = panel3D.getHoveredPointOfTheCloud(mousePos.x,
						mousePos.y, RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
				IRvSpatialIndexingRecord record = RvUtil.defaultIfNull(recordHoveredInCommonSystem,
						RvPickPointInfo::getRecord, null);
				Object userData = RvUtil.defaultIfNull(recordHoveredInCommonSystem, RvPickPointInfo::getUserData,
						null);
				// The id is -1 when nothing was picked, so the "none" title then shows -1.
				int locatorId = RvUtil.defaultIfNull(record, IRvSpatialIndexingRecord::getId, -1);

				RvLocator locatorById = null;
				if (record != null && userData instanceof RvOctreeContext) {
					RvOctreeContext context = (RvOctreeContext) userData;
					RvProject project = context.getProject();
					RvSiteStructure siteStructure = project.getSiteStructure();
					if (siteStructure != null) {
						locatorById = siteStructure.getLocatorById(locatorId);
					}
				}
				if (locatorById == null) {
					// The "none" title still shows the picked id, so a record with no matching
					// locator can be told apart from no pick at all.
					menuItem2.setTitle("ContextualMenuManager.pickedLocator.none", locatorId);
					ptr[0] = null;
				} else {
					menuItem2.setTitle("ContextualMenuManager.pickedLocator", locatorById.name());
					ptr[0] = locatorById.name();
				}
			});
			contextualMenuItems.add(menuItem2);
		}

		createMenuAnimatedObjects(activeProject, panel3D, contextualMenuItems);

		if (Feature.DebugMode.isAvailable()) {
			// The text is already translated here, hence noTranslate on the item.
			itemText = Translation.getString("ContextualMenuManager.infoScenegraph");
			r = () -> appState.displayScenegraphDetails(panel3D);
			IRvMenuItem menuItem3 = new RvPopupMenu.RvMenuItem(itemText, r).noTranslate();
			contextualMenuItems.add(menuItem3);
		}

		createMenuSegmentation(activeProject, panel3D, mousePositionOnClick, contextualMenuItems);

		return contextualMenuItems;
	}

	// -----------------------------------------------------------------------------------------------------------

	private void createMenuAnimatedObjects(RvProject activeProject, RvPanel3D panel3D,
			ArrayList<IRvMenuItem> contextualMenuItems) {
		// Both planning features and a 4D module are required. The module is fetched again below,
		// after this check.
		if (!Feature.PLANNING.isAvailable() || !Feature.MY4D_EXTENDED.isAvailable()
				|| getAppState().getMy4DModule() == null) {
			return;
		}

		RvMy4DModule my4dModule = getAppState().getMy4DModule();

		String animatedObjectIds = (String) panel3D.getMetadata("KEY_ANIMATED_OBJECT");
		// Same add/remove wording rule as in the POC submenu.
		RvTranslation itemText = (animatedObjectIds == null)
				? new RvTranslation("ContextualMenuManager.ajouterALaListeObjetsAnimes")
				: new RvTranslation("ContextualMenuManager.retirerDeLaListeObjetsAnimes");

		Runnable r = () -> RvMy4DAnimatedObjectHelper.addAnimatedObject(my4dModule, panel3D);
		RvPopupMenu.RvMenuItem menuitem = RvContextualMenuManager.createPopuMenuItem(itemText, "", true, false, r);
		contextualMenuItems.add(menuitem);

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

		RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();

		// true maps to UNION and false to INTERSECTION. The supplier below must use the same
		// mapping, or the label will show the wrong mode.
		Consumer<Boolean> toggleAction = (newMode) -> {
			manClipping.setIntersectionMode(
					newMode ? IRvRegion.IntersectMode.UNION : IRvRegion.IntersectMode.INTERSECTION);
		};

		// current value is stored in clipping manager
		Supplier<Boolean> currentValue = () -> {
			return manClipping.getIntersectionMode() == IRvRegion.IntersectMode.UNION;
		};

		// The first label names UNION as the current mode and INTERSECTION as the target. This
		// matches the supplier returning true, in the same order as the cloud toggle's off/on
		// labels.
		RvPopupMenu.Toggle toggleIntersectMode = RvPopupMenu.createToggle(new RvNonTranslation.LazyTempTranslation(
				RvTranslation.getString("ContextualMenuManager.pocMode") + IRvRegion.IntersectMode.UNION
						+ Translation.getString("ContextualMenuManager.passerA") + IRvRegion.IntersectMode.INTERSECTION),
				new RvNonTranslation.LazyTempTranslation(
						RvTranslation.getString("ContextualMenuManager.pocMode") + IRvRegion.IntersectMode.INTERSECTION
								+ Translation.getString("ContextualMenuManager.passerA") + IRvRegion.IntersectMode.UNION),
				toggleAction, currentValue);

		// The label text carries the mode, so no check mark is shown and the text is used as
		// built.
		subMenuItems.add(toggleIntersectMode.noCheck().noTranslate());

	}

}
