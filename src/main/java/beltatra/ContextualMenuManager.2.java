package beltatra;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.LocSourceType;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ImageIcon;

import main.MySurveyAppState;

import object.misc.RvSnapshotItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvGenericTubeItem;

import planning.RvMy4DModule;
import planning.RvMy4DPlanning;
import planning.my4DElement.animatedObject.RvMy4DAnimatedObjectHelper;
import planning.my4DElement.remoteControlObject.RvMy4DRemoteControlObjectHelper;
import planning.my4DElement.volumes.RvMy4DVolumeHelper;

import pov.BestVisibleLocatorHelper;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Reflect;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvNonTranslation;
import util.RvTranslation;
import util.components.RvIconHelper;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.gen.RvTriplet;
import util.geom.RvMatrixTransformation;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPickRayParam;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * Builds the contextual menu entries for data elements, items and groups. Each entry pairs a
 * translation key, an icon path and a Runnable that runs only when the entry is chosen, so state
 * read while building the menu is what the action later uses.
 */
public class ContextualMenuManager extends RvContextualMenuManager {

    /**
     * Returns null, and so no entry, when the element is locked, the menu did not come from a
     * point-of-view panel, that panel has no current locator, or the locator is UHD and the
     * element cannot be shown in UHD.
     */
    private RvPopupMenu.RvMenuItem menuAssignBestLocator(@NotNull RvDEElement element, final Object fromThisComponent) {
        if (element.isLocked())
            return null;
        final RvPanel srcPanel = getSourcePanel(fromThisComponent);
        if (!(srcPanel instanceof RvPanelPointOfView))
            return null;

        final RvLocator srcLoc = ((RvPanelPointOfView) srcPanel).getCurrentLocator();
        final RvLocator[] assignmentLocatorInfo = srcLoc != null ? getAssignmentLocatorInfo(srcLoc, element) : null;
        if (assignmentLocatorInfo == null)
            return null;
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.localizeWithLocator");
        RvLocator[] locators = assignmentLocatorInfo;
        // The locators are those current when the menu was built, not when the entry is clicked.
        Runnable r = () -> {element.assignBestVisibleLocators(locators, true);};
        return new RvPopupMenu.RvMenuItem(itemText, true, "noicon.png", r);
    }

    /**
     * Returns a two-slot array, or null when no assignment applies. A UHD locator gives [standard
     * version, UHD locator], and only if the element can be shown in UHD. Any other locator gives
     * [locator, null].
     */
    private static RvLocator[] getAssignmentLocatorInfo(@NotNull RvLocator srcLoc, @NotNull RvDEElement elem) {
        RvLocator[] assignmentLocatorInfo = null;
        if (srcLoc.isUHD()) {
            if (elem.isDisplayableInUHD()) {
                assignmentLocatorInfo = new RvLocator[2];
                assignmentLocatorInfo[0] = srcLoc.getStandardVersion();
                assignmentLocatorInfo[1] = srcLoc;
            }
        } else {
            assignmentLocatorInfo = new RvLocator[2];
            assignmentLocatorInfo[0] = srcLoc;
            assignmentLocatorInfo[1] = null;
        }
        return assignmentLocatorInfo;
    }

    /**
     * Show and hide on layout, then locate on layout, closed by a separator.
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
        BestVisibleLocatorHelper.addLocateOnLayout(group, contextualMenuItems);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * Adds nothing when there is no app state or the 3D panel cannot be shown. The locate entry
     * needs a main 3D panel, and it captures the panel found now.
     */
    private void addEntriesGroupView3D(List<IRvMenuItem> contextualMenuItems, RvDEItemGroup group) {
        MySurveyAppState as = getAppState();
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
        RvPanel3D panel = as.getMainPanel3D();
        if (panel != null) {
            r =  () -> { as.locateGroupItemsOn3DView(group, panel); };
            menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/contextmenu/locate_3D.png", r);
            contextualMenuItems.add(menuItem);
        }
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    private void addEntriesGroupBatch(@NotNull List<IRvMenuItem> contextualMenuItems, @NotNull RvDEItemGroup group) {
        RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.batchPOI");
        Runnable r =  group::batchConvertPOI;
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, false, "icons/toolbar/poi_O.png", r);
        contextualMenuItems.add(menuItem);
        contextualMenuItems.add(new RvPopupMenu.Separator());
    }

    /**
     * Lock and unlock act on the structure node, not on the group. Unlock is offered only when the
     * parent node has an item group and that group is unlocked. parentNode must be non-null when
     * the group is locked.
     */
    private void addLockGroupEntry(RvGroupStructureNode gsnode, List<IRvMenuItem> contextualMenuItems,
                                   RvDEItemGroup group, RvGroupStructureNode parentNode) {
        if (!group.canLock())
            return;
        RvTranslation itemText = null;
        Runnable r;
        RvPopupMenu.RvMenuItem menuItem;
        final String iconPath;
        if (group.isLocked()) {
            if (parentNode.getItemGroup() == null || parentNode.getItemGroup().isLocked())
                return;
            itemText = new RvTranslation("ContextualMenuManager.ttc.unlock");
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

    @Reflect
    public List<IRvMenuItem> getContextualMenuItems_RvDEItem(RvConfigurationManager configMgr) {
        MySurveyAppState appState = getAppState();
        RvDEItem item = (RvDEItem) configMgr.getConfigurationItem("ITEM");
        Object fromThisComponent = configMgr.getConfigurationItem("COMPONENT");
        Point mousePositionOnClick = (Point) configMgr.getConfigurationItem("MOUSE_POSITION") ;
        if (item == null)
            return null;

        ArrayList<IRvMenuItem> contextualMenuItems = new ArrayList<>();
        String itemType;
        final RvGroupStructureNode groupnode = item.getGroup() != null && item.getGroup() != null ? item.getGroup().getGroupStructureNode() : null;
        /*
         * Title
         */
        String itemText;
        // Title is "name (translated name)", so "P1" and "Point" give "P1 (Point)". It is marked
        // noTranslate because the text is already final.
        itemText = new StringBuilder(String.valueOf(item.getName())).append(" (").append(item.getTranslatedName()).append(")").toString();
        itemType = item.contextDependentType();
        // Spherical point clouds use the icon of plain point clouds, since the type string is the
        // key used to look up the icon path.
        if (itemType.equals("Point cloud sph\u00e9rique"))
            itemType = "Point cloud";
        String itemIcon = (String) getAppState().configurationManager().getConfigurationItem(itemType) ;
        ImageIcon icon = RvIconHelper.setImageIcon("", itemIcon, 16);
        IRvMenuItem menuItem = new RvPopupMenu.RvMenuTitleItem(new RvNonTranslation.LazyTempTranslation(itemText), icon);
        menuItem.noTranslate();
        contextualMenuItems.add(menuItem);
        /*
         * *************** folding ********************************************************************************/
        boolean view3DAllowed = Feature.view3D.isAvailable();
        // Folding is offered only from the group browser and only for items that have a group
        // node.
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
            contextualMenuItems.add(new RvPopupMenu.Separator());

            RvSnapshotItem snapshotItem = (RvSnapshotItem) item;
            boolean isPov = snapshotItem.isAvailableInPOV();
            // The open-in-POV and open-in-3D entries pass isPov and !isPov, so when both are shown
            // exactly one of them has the flag set.
            if (isPov) {
                final RvSnapshotItem leSnapshotItem = snapshotItem;
                RvTranslation itemText1 = new RvTranslation("PM_RvSnapshotItem.ttc.openLoc", snapshotItem.sourceLocatorName());
                Runnable r = ()-> {appState.setPanoramicSettingInPOV(leSnapshotItem.getHookedLocator(),
                        new Points.Point3d(leSnapshotItem.getPointInSight(false)),  leSnapshotItem.getRelatedProject(), leSnapshotItem.fieldOfView());};
                RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, isPov,"icons/contextmenu/localize.png", r);
                menuItem1.setEnabled(true) ;
                contextualMenuItems.add(menuItem1);
            }

            // Only if the 3D view is allowed
            final RvSnapshotItem leSnapshotItem = snapshotItem;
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
                // Station creation is offered only for snapshots that are not available in POV.
                if (!snapshotItem.isAvailableInPOV()) {
                    RvPopupMenu.RvMenuItemGroup mgCreateStation = RvPopupMenu.createGroup(
                            new RvTranslation("ContextualMenuManager.createStationHere"),
                            "icons/toolbar/poicercle_B.png");
                    List<IRvMenuItem> subMenuEntries = new ArrayList<>();
                    Matrices.Mat4d matDataToCommon = snapshotItem.getRelatedProject().getMatDataToCommon(false);
                    // The project's data-to-common matrix is combined with the item's own
                    // transform to place the snapshot in the common system; the two matrices
                    // cannot be swapped, since the product depends on their order.
                    Matrices.Mat4d matInCommon = RvMatrixTransformation.prod(new Matrices.Mat4d[]{matDataToCommon, snapshotItem.getTransformMatrix_4d()});
                    createVirtualHere(matInCommon, subMenuEntries, snapshotItem);
                    if (RvProjectManager.getCurrent().isVisitingModeAvailable())
                        createVirtualHere(matInCommon, subMenuEntries, snapshotItem.name(), LocSourceType.VIRTUAL);
                    mgCreateStation.add(subMenuEntries);
                    // Relies on the first createVirtualHere call having added at least one entry;
                    // an empty list would throw here. The first entry becomes the default of the
                    // submenu.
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
        addEntriesItemView360(appState, item, fromThisComponent, contextualMenuItems);
        addEntriesItemView2D(appState, item, contextualMenuItems);
        addEntriesItemView3D(appState, item, contextualMenuItems);
        // bouton de liaison 4D
        if ((Feature.PLANNING.isAvailable())&&(appState.getMy4DModule()!= null) && (!(item instanceof RvSnapshotItem))) {
            RvTranslation itemText1 = null;
            RvMy4DModule my4dModule = appState.getMy4DModule();
            RvMy4DPlanning my4dPlanning = my4dModule != null ? my4dModule.getMy4DPlanning() : null;
            // Animated-object entries appear only for items that are not already a 4D volume. Both
            // labels run the same helper; only the label shows whether the item already has
            // animated-object metadata.
            if((my4dPlanning.getVolume(item)==null)){
                String animatedObjectIds = (String) item.getMetadata("KEY_ANIMATED_OBJECT");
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
                if (animatedObjectIds != null) {
                    itemText1 = new RvTranslation("ContextualMenuManager.localiserDansOngletObjetsAnimes");
                    Runnable r3 = () -> {
                        my4dModule.getAnimatedObjectBrowser().locateAnimatedObjectInAnimatedObjectTab(my4dModule, item);
                    };
                    RvPopupMenu.RvMenuItem menuitem3 = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r3);
                    contextualMenuItems.add(menuitem3);
                    // Remote control is offered only for animated objects, with the extended 4D
                    // feature, and only while the item has no remote-control metadata.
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
            // "LINKED_ACTIVITIES" metadata decides the volume entries: when it is present the item
            // can be located in the volume tab and linked to an activity, and when it is absent it
            // can be added as a 4D volume.
            if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                itemText1 = new RvTranslation("ContextualMenuManager.localiserDansOngletVolume");
                Runnable r = () -> {
                    my4dModule.getVolumeBrowser().locateVolumeInVolumeTab(my4dModule, item);
                };
                RvPopupMenu.RvMenuItem menuItem1 = RvContextualMenuManager.createPopuMenuItem(itemText1, "", true, false, r);
                contextualMenuItems.add(menuItem1);
            }
            if (my4dPlanning != null) {
                if (item.getMetadata("LINKED_ACTIVITIES") == null) {
                    itemText1 = new RvTranslation("ContextualMenuManager.ajouterALaListeVolumes4D");
                    Runnable r = () -> {
                        RvMy4DVolumeHelper.addVolume4D(my4dModule, item);
                    };
                    RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1,"", r);
                    contextualMenuItems.add(menuItem1);
                }

                if (item.getMetadata("LINKED_ACTIVITIES") != null) {
                    itemText1 = new RvTranslation("ContextualMenuManager.gestionActivite");
                    Runnable r = () -> {
                        my4dModule.getVolumeBrowser().linkVolumnToActivity(my4dPlanning, item);
                    };
                    RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, "", r);
                    contextualMenuItems.add(menuItem1);
                }
            }

            addSeparatortoContextualMenu(contextualMenuItems);
        }

        // Vertex insertion entry
        if (item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion()){
            String itemText1 = "ContextualMenuManager.ttc.insert";
            String iconPath = "icons/contextmenu/pick_o.png";
            Runnable r = ()->{appState.activateInsertVertexMode();};
            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, iconPath, r);
            contextualMenuItems.add(menuItem1);
        }
        // Ending the create mode passes the component the menu came from to the panic-key handler.
        if (appState.createMode()) {
            String itemText1 = "ContextualMenuManager.ttc.end";
            String iconPath = "icons/contextmenu/nosign.png";
            final Object locFromThisComponent = fromThisComponent;
            Runnable r = ()->{ appState.processPanicKey(locFromThisComponent);};
            RvPopupMenu.RvMenuItem menuItem1 = new RvPopupMenu.RvMenuItem(itemText1, iconPath, r);
            contextualMenuItems.add(menuItem1);
        }

        addMenuEntryExtrude(appState, item, contextualMenuItems);

        /*
         * *** Piping ************************************************/
        if ( Feature.Piping.isAvailable()) {
            // Piping entries are built only when the menu comes from a 3D canvas that has a panel.
            if (fromThisComponent instanceof RvCanvas3D && ((RvCanvas3D) fromThisComponent).panel() != null) {
                if (mousePositionOnClick != null) {
                    String iconPath = "icons/contextmenu/piping_detect.png";
                    RvProject activeProject = RvSelectionManager.getActiveProject();
                    RvCanvas3D canvas1 = (RvCanvas3D) fromThisComponent;
                    String itemTextkey = "ContextualMenuManager.pipingDetect";
                    // The detection entry can be null, and only a non-null entry is added.
                    RvPopupMenu.RvMenuItem menuItem1 = detectionMenuItem(1,"trytopropagate,verbose", itemTextkey, iconPath, null, mousePositionOnClick, null, canvas1, activeProject);
                    if (menuItem1 != null)
                        contextualMenuItems.add(menuItem1);
                }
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
                        // Uses the pointer position at build time, not the click position. A null
                        // position leaves out the divide entry.
                        Point mousePos = panel.getMousePosition();
                        if (mousePos != null) {
                            Points.Point2d mousePosition = new Points.Point2d(mousePos.x, mousePos.y);
                            // The same point is passed twice, giving a single pick ray in the tube
                            // project's data system.
                            RvPickRayParam pickRay = new RvPickRayParam(canvas1, mousePosition, mousePosition, refProject);
                            Points.Point3d eyeInDataSystem = pickRay.eye;
                            Vectors.Vector3d clickedDirectionInDataSystem = pickRay.clickedDirection;
                            if (clickedDirectionInDataSystem != null) {
                                RvTriplet<Integer, RvGenericTubeItem.Part, Points.Point3d> pickInfo = tube.getPickInfoApprox_raw(eyeInDataSystem, clickedDirectionInDataSystem);
                                // Divide is offered only when the pick found a point on the tube.
                                // The index, part and point are captured now and reused when the
                                // entry is clicked.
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



        createSeqSelMenuEntries(item, contextualMenuItems);
        demoMenuEntry(item, contextualMenuItems, fromThisComponent);
        clippingMenuEntry(item, contextualMenuItems);
        clashMenuEntry(item, contextualMenuItems);
        RvPopupMenu.RvMenuItem displaceMenuEntry = createDisplaceMenuEntry(item);
        addSection(contextualMenuItems, displaceMenuEntry);
        // POC detection entries are also shown in debug mode.
        final boolean isPocAvailable = Feature.POCFeatures.isAvailable() || Feature.DebugMode.isAvailable();
        createDetectMenuFromItem(item, contextualMenuItems, fromThisComponent, isPocAvailable);
        createDeleteMenuEntry(item, contextualMenuItems);
        createManagerMenuEntries(item, fromThisComponent, contextualMenuItems);
        createPOCMenuEntries(item, fromThisComponent, contextualMenuItems);
        return contextualMenuItems;
    }

    /**
     * No extrusion in create mode, for items that cannot be extruded, or for anything but lines
     * and circles. Surface lines and circles get "extrude surface". Plain lines get the cylinder
     * icon and "extrude line".
     */
    private void addMenuEntryExtrude(MySurveyAppState appState, RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems) {
        if (appState.createMode())
            return;
        RvTranslation itemText;
        String iconPath = "";
        if (!item.canBeExtruded())
            return;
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
            iconPath = "icons/contextmenu/cylindre.png";
            itemText = new RvTranslation("ContextualMenuManager.ttc.extrudeSurface");
        } else
            return;

        // The parameters are built once, with the item under "ITEM", and passed on when the entry
        // is clicked.
        RvConfigurationManager params = new RvConfigurationManager();
        params.setConfigurationItem("ITEM", item);
        Runnable r = () -> {
            item.extrude(params);
        };
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(itemText, iconPath, r);
        contextualMenuItems.add(menuItem);
    }

}
