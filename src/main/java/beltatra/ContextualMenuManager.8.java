package beltatra;
import IO.ImportImagePano;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.project.RvProject;
import demolition.RvClippingManager;
import demolition.RvDemoManager;

import io.LocSourceType;
import io.files.FileFormatStyle;
import io.project.IRvProject;

import java.awt.Point;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import main.MySurvey_Core;

import object.misc.RvSnapshotItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import pov.RvLocator;
import pov.RvPov;
import preferences.DemoPatternDialog;

import resource.RvDepthBuffer;
import resource.RvDepthBufferPanoHelper;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import util.IFileChooser.FileSelectionResult;
import util.IFileChooser.SelectMode;
import util.RvDebug;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.indexation.RvOctreeSerializer;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.RvPickPointInfo;
import util.picking.RvUtilPicking;
import util.pointcloud.RvPointCloudNormalCalculator;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

// Offers the utilities necessary for the building of the contextual popup menus.
public class ContextualMenuManager extends RvContextualMenuManager
{


    private void createVirtualHere(Mat4d matFrustumToCommon, List<IRvMenuItem> contextualMenuItems, RvSnapshotItem snapshotItem)
    {
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createPOIHere");

        Runnable r = () ->
        {
            // The app state is checked when the entry runs, not when the menu is built, so an
            // entry clicked after the state is gone does nothing.
            if(getAppState() == null)
                return;

            MySurvey_Core core = getAppState().getCore();

            // Only one import dialog may be shown at a time. A click made while it is visible is
            // ignored, and a hidden or closed dialog is simply replaced.
            if(core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible())
                return;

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
        RvTranslation tr = new RvTranslation("ContextualMenuManager.createVirtualStationHere");

        Runnable r = () ->
        {
            if(getAppState() == null)
                return;

            MySurvey_Core core = getAppState().getCore();

            if(core.m_importImPanoDialog != null && core.m_importImPanoDialog.isVisible())
                return;

            core.m_importImPanoDialog = new ImportImagePano(getAppState().getApplicationFrame(), matFrustumToCommon, type, sNamePreferred);
        };

        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, r));
    }

    /**
     * Shared by every instance and kept for the whole run. It starts as null before any batch file
     * has been chosen, and afterwards holds the last chosen file, which is used as the chooser's
     * starting location.
     */
    public static File s_fileVirtualBatch = null;

    private void batchVirtual(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation tr = new RvTranslation("RvDemoCampaign.batchVirtual");

        Runnable r = () ->
        {
            List<FileChooser.ExtensionFilter> filters = new ArrayList<>();
            filters.add(new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));

            FileSelectionResult result = JFXFileChooser.showFileChooser(SelectMode.OPEN_ONE, s_fileVirtualBatch, filters);
            if(!result.isValid())
                return;

            // The file is remembered before the pattern dialog is shown. Cancelling that dialog
            // still keeps the file as the next chooser's starting point.
            s_fileVirtualBatch = result.getFile();

            String sCreator = getAppState().getCore().get_MySurvey_Configuration().get_USER_NAME();

            // A false result means the user cancelled the pattern dialog, and no batch is run.
            if(!DemoPatternDialog.showModal(getAppState().getApplicationFrame(), RvDemoManager.OctreeProjectionType.VIRTUAL, false))
                return;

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
        subMenuItems.add(halfSpaceMenuItem);

        // resetting clipping regions
        RvTranslation tr = new RvTranslation("ContextualMenuManager.resetClipping");
        // This removes every region held by the default clipping manager, not only those created
        // from this menu.
        Runnable r = () -> RvOctreeContext.getDefaultClippingMan().removeAll();
        subMenuItems.add(new RvPopupMenu.RvMenuItem(tr, r));
    }


    private void addEntryClone(List<IRvMenuItem> subMenuItems)
    {
        RvTranslation tr = new RvTranslation("Clone octree"); // text of the entry is not translated currently
        Runnable r = () ->
        {
            // The entry expects an active project with a main campaign octree when it runs.
            RvProject proj = RvSelectionManager.getActiveProject();
            RvPointCloudOctree octSrc = proj.getMainCampaignOctree();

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

        // The filter list is built once, when the menu is built, and the lambda captures it.
        // Adding the text filter requires the returned list to be mutable.
        List<ExtensionFilter> filters = FileFormatStyle.GROUP.getImportFiltersFX(true, true);
        filters.add(new ExtensionFilter("Text files (*.txt)", "*.txt"));

        Runnable r = () ->
        {
            FileSelectionResult result = JFXFileChooser.showFileChooser(SelectMode.OPEN_MULTIPLE, new File("C:\\"), filters);
            if(result.isValid())
            {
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
                List<RvPanel> vPanels = getAppState().getPanelsForType(RvAppState.FrameType.POV);
                // At least two point-of-view panels are needed, and only the first two are
                // compared. Any exception is logged rather than passed on to the menu.
                if(vPanels.size() < 2)
                    return;

                // These casts rely on every POV-type panel being a RvPanelPointOfView.
                RvPanelPointOfView p1 = (RvPanelPointOfView)vPanels.get(0);
                RvPanelPointOfView p2 = (RvPanelPointOfView)vPanels.get(1);
                RvLocator loc1 = p1.locator();
                RvLocator loc2 = p2.locator();
                Rvlog.logger.debug(String.format("Comparing depths of locator %s with %s...", loc1.name(), loc2.name()));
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
        // Detection entries are not offered on touch screens or when no project is active.
        if(activeProject == null || Feature.TOUCH_SCREEN.isAvailable())
            return;

        boolean bWithPOC = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        RvCanvas3D canvas = panel.canvas();
        RvPov pov = canvas.getPointOfView();
        RvLocator locator = pov != null ? pov.usedLocator() : null;

        RvPopupMenu.RvMenuItemGroup groupDetect = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");

        // POC
        Point3d pInLocatorSystem = null;
        // A picked point is computed only in a point-of-view panel that has a locator. Everywhere
        // else the detection items receive null.
        if(panel.frameType() == RvAppState.FrameType.POV && locator != null)
        {
            Point mousePos = (mousePositionOnClick != null) ? mousePositionOnClick : panel.getMousePosition();
            Vector3d clickedDirectionInLocatorSystem = panel.canvas().getClickedDirection(mousePos.x, mousePos.y, activeProject);
            pInLocatorSystem = RvUtilPicking.getLocatorPickedPointCloudCoordinates(locator, clickedDirectionInLocatorSystem,
                    getAppState().getCurrentRequestedPointQuality());
        }

        List<IRvMenuItem> detectionMenuItems = getDetectionMenuItems(activeProject, pInLocatorSystem,
                mousePositionOnClick, locator, bWithPOC, panel.canvas());
        if(!RvUtil.isNullOrEmpty(detectionMenuItems))
            groupDetect.add(detectionMenuItems);

        // The group and its separator are added only when there is at least one detection item, so
        // the menu never shows an empty group.
        if(!groupDetect.isEmpty())
        {
            contextualMenuItems.add(groupDetect);
            contextualMenuItems.add(new RvPopupMenu.Separator());
        }
    }


    private void createMenuClipping(RvProject activeProject, RvPanel panel,
                                    Point mousePositionOnClick, List<IRvMenuItem> contextualMenuItems)
    {
        if(Feature.TOUCH_SCREEN.isAvailable())
            return;

        // Clipping entries require the POC or debug features, or a debug or dev build.
        boolean anyAvailable = Feature.anyAvailable(Feature.POCFeatures, Feature.DebugMode) || RvDebug.isDebugOrDev();
        if(activeProject != null && anyAvailable)
        {
            // DE
            RvDE relatedDE = activeProject.getDE();
            if(relatedDE == null)
                return;

            // octree
            RvPointCloudOctree octree = activeProject.getMainCampaignOctree();
            if(octree == null)
                return;
            // The bounding box is read once, when the menu is built, and the entries reuse it.
            // Clipping therefore uses the octree extent as it was at right-click time.
            RvBoundingBox octreeBB = octree.getOctreeBoundingBox(true);
            if(!RvBoundingBox.isValid(octreeBB))
                return;

            // find hovered point
            Point mousePos = (mousePositionOnClick != null) ? mousePositionOnClick : panel.getMousePosition();
            RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
                    RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
            Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null) ? recordHoveredInCommonSystem.getPoint() : null;
            if(pointHoveredInCommonSystem == null)
                return;

            List<IRvMenuItem> subMenuItems = new ArrayList<>();
            // Clipping boxes are built in the project's data system, so the hovered point is
            // converted from the common system once, here. The converted point is then captured by
            // the entry lambdas.
            Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);
            // The slab spans the pivot plus or minus 0.2, so it is 0.4 thick in data-system units.
            // Both clipping entries share this value.
            double clippingHalfThickness = 0.2;

            // horizontal clipping
            Runnable r = () -> runHorizClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
            RvTranslation trText = new RvTranslation("Clipping horizontal");
            String pathIcon = null;
            subMenuItems.add(new RvPopupMenu.RvMenuItem(trText, pathIcon, r));

            // planar clipping along the local normal
            r = () -> runPlanarClipping(activeProject, octreeBB, pivotInDataSys, clippingHalfThickness);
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
     * Clips with a slab through the picked point, oriented along the point cloud's local normal
     * there. The local frame has its origin at the pivot and the normal as its vertical axis, so
     * the box's Z range is measured along that normal.
     */
    private void runPlanarClipping(RvProject activeProject, RvBoundingBox octreeBB, Point3d pivotInDataSys, double clippingHalfThickness)
    {
        // computing clipping region
        RvPointCloudNormalCalculator calculatorInDataSys = RvPointCloudNormalCalculator.getLocalNormal(pivotInDataSys,
                activeProject.getSpatialIndexingHelper(activeProject.getMainAcquisitionKey()), true);

        // Without a normal there is no plane to clip with, so the user gets an information dialog
        // and nothing is added to the clipping manager.
        if(calculatorInDataSys == null || calculatorInDataSys.normal == null)
        {
            String msg = "Clipping plan";
            JOptionPane.showMessageDialog(getAppState().getCore().getFrame(), msg, "Aucun plan trouvé à cet endroit !", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(pivotInDataSys);
        cartesian.setVerticalAxis(calculatorInDataSys.normal, false);

        // computing the box in local coords
        RvBoundingBox2D bb2d = new RvBoundingBox2D();
        // The box must cover the whole cloud whatever the normal's direction, so all eight corners
        // of the octree box are projected onto the local X/Y plane and their 2D extent is taken.
        // The local Z thickness then spans only -clippingHalfThickness to +clippingHalfThickness
        // along the normal.
        for(int i = 0; i < 8; i++)
        {
            Point3d corner = octreeBB.corner(i, false);
            bb2d.add(cartesian.getLocalX(corner), cartesian.getLocalY(corner));
        }

        // creating the arbitrary clipping box
        RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject,
                bb2d.min().x, bb2d.min().y, -clippingHalfThickness,
                bb2d.max().x, bb2d.max().y, clippingHalfThickness,
                "Clip Plan", 0.5f, true, true, false, false, false);

        // adding the box to the clipping manager
        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();
        // When there is no default clipping manager, the box is created but not registered.
        if(manClipping != null)
            manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0);
    }


    /**
     * Builds a horizontal slab through the picked point, with Y as the vertical axis. The slab
     * covers the octree's X/Z footprint plus an inflate margin on each side, and its half height
     * is clippingHalfThickness. For X from 0 to 10 and Z from 0 to 4: hdU = 5.1, cx = 5, hdV =
     * 2.1, cz = 2, and cy is the pivot's Y.
     */
    private void runHorizClipping(RvProject activeProject, RvBoundingBox octreeBB, Point3d pivotInDataSys, double clippingHalfThickness)
    {
        RvClippingManager manClipping = RvOctreeContext.getDefaultClippingMan();

        // computing the box to fit octree
        double inflate = 0.1;
        Point3f min = octreeBB.minF();
        Point3f max = octreeBB.maxF();

        float xmin = (float)(min.x - inflate);
        float zmin = (float)(min.z - inflate);
        float xmax = (float)(max.x + inflate);
        float zmax = (float)(max.z + inflate);

        // calculating the center coords and half dims
        float hdU = (xmax - xmin) / 2;
        float hdV = (zmax - zmin) / 2;
        float cx = (xmin + xmax) / 2;
        float cz = (zmin + zmax) / 2;
        float cy = (float)pivotInDataSys.y;

        RvCartesianSystem cartesian = new RvCartesianSystem();
        cartesian.setOrigin(new Point3d(cx, cy, cz));
        cartesian.setVerticalAxis(RvUtilGeom.axisY(), false);

        // box half height is the clipping half thickness
        RvGenericBoxItem box = RvGenericBoxItem.createBox(cartesian, activeProject,
                hdU, hdV, clippingHalfThickness, "Clip Horizontal", 0.5f, true, true, false, false, false);

        // When there is no default clipping manager, the box is created but not registered.
        if(manClipping != null)
            manClipping.add(box, activeProject, RvClippingManager.ClippingState.EXCLUDE, 0);
    }


    private void createMenuSegmentation(RvProject activeProject, RvPanel panel,
                                        Point mousePositionOnClick, List<IRvMenuItem> contextualMenuItems)
    {
        boolean anyAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        if(!anyAvailable || activeProject == null)
            return;

        // DE
        RvDE relatedDE = activeProject.getDE();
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
        RvPickPointInfo recordHoveredInCommonSystem = panel.getHoveredPointOfTheCloud(mousePos.x, mousePos.y,
                RvDepthBuffer.DepthBufferPointQuality.STANDARD, true, false, 0, true);
        Point3d pointHoveredInCommonSystem = (recordHoveredInCommonSystem != null) ? recordHoveredInCommonSystem.getPoint() : null;
        if(pointHoveredInCommonSystem == null)
            return;

        List<IRvMenuItem> subMenuItems = new ArrayList<>();
        Point3d pivotInDataSys = IRvProject.common2Data(pointHoveredInCommonSystem, activeProject);

        RvTranslation trText = new RvTranslation("Segmenter le nuage");
        String pathIcon = null;

        Runnable r = () -> runSegmentation(activeProject, relatedDE, pivotInDataSys);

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


    private void runSegmentation(RvProject activeProject, RvDE relatedDE, Point3d pivotInDataSys)
    {
        double voxelSize = 0.05;
        double searchVolumeSize = 100;

        // computing a search volume
        RvSphereItem insideThat = new RvSphereItem(null, activeProject);
        insideThat.setCenter(pivotInDataSys, activeProject, false);
        // The search sphere's diameter is searchVolumeSize, so 0.5 * 100 gives a radius of 50 data
        // units around the pivot.
        insideThat.setRadius(0.5 * searchVolumeSize, false);
        insideThat.doneCreating_DUM();

        // settings the form to compare
        RvBoundingBox formBB = RvSegmentationItem.getPointCloudFormBoundingBox(voxelSize, insideThat, pivotInDataSys);

        boolean bOk = false;

        // enhancing to avoid numerical effects
        if(RvBoundingBox.isValid(formBB))
        {
            formBB.enhance(voxelSize, voxelSize, voxelSize);

            RvGenericBoxItem itemRef = new RvGenericBoxItem(getAppState(), activeProject);

            RvCartesianSystem cart = new RvCartesianSystem();
            cart.setOrigin(formBB.center());
            cart.setVerticalAxis(RvUtilGeom.axisY(), false);

            // Only a translation is set, so the reference box is axis-aligned and centred on the
            // form box.
            Mat4d mtx = RvMatrixTransformation.getIdentity4d();
            mtx.setTranslation(new Vector3d(formBB.center().x, formBB.center().y, formBB.center().z));
            itemRef.setTransformationMatrix_DUM(mtx);
            itemRef.set_DUM(formBB.lengthX(), formBB.lengthZ(), formBB.lengthY(), false);
            itemRef.doneCreating_DUM();

            // add the segmentation item ...
            RvSegmentationItem newItem = RvClippingItem.createFromAndAddToDE(itemRef, RvSegmentationItem.class, "Segmentation", relatedDE.getActiveGroup(true));
            RvSelectionManager.getCurrent().selectElement(newItem);

            bOk = true;
        }

        if(bOk)
        {
            String msg = "Segmentation";
            JOptionPane.showMessageDialog(getAppState().getCore().getFrame(), msg, "Opération terminée avec succès.", JOptionPane.INFORMATION_MESSAGE);
        }
        else
        {
            String msg = "Segmentation";
            JOptionPane.showMessageDialog(getAppState().getCore().getFrame(), msg, "Aucune segmentation trouvée à cet endroit !", JOptionPane.INFORMATION_MESSAGE);
        }
    }


}
