package beltatra;

import algo.IRvElement4D;
import algo.detection.RvAlgoFerraillage;
import app.appstate.RvFunctionPOC;
import app.appstate.RvSelectionManager;
import app.de.RvDE;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import demolition.ClippingContainer;
import demolition.RvClippingManager;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.util.Pair;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.points.RvPointItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;
import pov.RvLocator;

import tasks.RvTask;

import tools.Dialog_Transformation;
import tuples.Points;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvConfigurationManager;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;

/**
 * selon l'interface courante et le fait qu'un ou plusieurs objets soient sélectionnés
 * on affiche le menu contextuel adéquat avec les bons menus.
 */
public class ContextualMenuManager extends RvContextualMenuManager {



    /**
     * menu relatifs aux POC
     *
     * @param contextualMenuItems
     */
    private void createPOCMenuEntries(RvGroupStructureNode gsnode, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems) {
        // POC entries are added only when POC features or debug mode are available; otherwise the
        // menu is left unchanged.
        if (!Feature.POCFeatures.isAvailable()
                && !Feature.DebugMode.isAvailable()) {
            return;
        }
       // Without a node or an item group, no POC entry is added.
       if (gsnode==null) return;
       RvDEItemGroup group = gsnode.getItemGroup();
        if (group==null) return;
        RvProject project = group.getRelatedProject();

        // ajout des menus liés aux POC
        RvDEItemGroup current_root_group_MY_OBJECTS = RvSelectionManager.getDefaultGroup();

       MySurveyAppState appState = this.getAppState();


        // The deviation analysis and behavior entries have no group condition, so this submenu
        // always ends up with entries.
        List<IRvMenuItem> subMenuItems = new ArrayList<>();
        // groupes
        if (!group.isSystemGroup()
                && group != current_root_group_MY_OBJECTS
                && !RvDE.isTransient(group)
                && !group.isLocked()
        ) {

           
            String itemText = "ContextualMenuManager.ttc.merge";

            // The merge always produces one single group.
            boolean bOneSingleGroup = true;
            Runnable r = () -> {
                RvFunctionPOC.createFusionMesh(group, bOneSingleGroup);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(new RvTranslation(itemText), "noicon.png", r);
            subMenuItems.add(menuitem);
        }

        
        // Unlike the entries around it, VR preparation is offered for system, transient and locked
        // groups as well; only the default group is excluded.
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

           
            String itemText = "Convertir en primitives";

            Runnable r = () -> {
                group.convertToPrimitivesWhenPossible();
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }


        
        
        {

            
            RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");

            
            Runnable r = () -> {

                
                // The shared analysis configuration supplies precision, tolerance and limit. A
                // null task means there is nothing to run.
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
            
            Runnable r = () -> {
                // The walk only records what to rename, move and delete; the group tree is changed
                // afterwards, so it is not modified while forAllItemsRecursive is still walking
                // it.
                List<RvDEItemGroup> groupsToRemove = new ArrayList<>();
                Map<RvDEItem, RvDEItemGroup> mapNewParents = new HashMap<>();
                Map<RvDEItem, String> mapNewNames = new HashMap<>();
                group.forAllItemsRecursive(item -> {
                    RvDEItemGroup groupContainer = item.getGroup();
                    // Items sitting directly in the selected group are left where they are.
                    if (groupContainer == group) {
                        return;
                    }
                    // Only a leaf group holding at most one item can be collapsed; a group with
                    // sub-groups or several items stays as it is.
                    int nbChildren = groupContainer.nbChildren();
                    if (nbChildren > 0) {
                        return;
                    }
                    int nbItems = groupContainer.nbRelatedItems();
                    if (nbItems > 1) {
                        return;
                    }
                    RvDEItemGroup highestLevelDeletableGroup = groupContainer;
                    // deletable group found. Climb up the tree until level of group. 
                    boolean bDone = false;
                    // Climb while the parent has exactly one child and is not the selected group.
                    // For example, with selected > A > B > item and A holding only B, the climb
                    // stops at A: the item moves into the selected group and takes the name A, and
                    // A is deleted along with B.
                    while (!bDone) {
                        RvDEItemGroup parentGroup = highestLevelDeletableGroup.getParent();
                        if (parentGroup.nbChildren() != 1 || parentGroup == group) {
                            bDone = true;
                            break;
                        }
                        highestLevelDeletableGroup = parentGroup;
                    }
                    // ici, 'highestLevelDeletableGroup' est dans le groupe du groupe, et possede l'item unique.
                    // il faudra le destroyer.
                    mapNewParents.put(item, highestLevelDeletableGroup.getParent());
                    mapNewNames.put(item, highestLevelDeletableGroup.name());
                    groupsToRemove.add(highestLevelDeletableGroup);
                }
                );
                Rvlog.logger.debug("going to rename " + mapNewNames.size());
                // The order is rename, then move, then delete. Each item leaves its group before
                // that group is deleted, so no deleted group still holds the item.
                for (Map.Entry<RvDEItem, String> entry : mapNewNames.entrySet()) {
                    entry.getKey().name(entry.getValue(), true);
                }
                Rvlog.logger.debug("going to move " + mapNewParents.size() + " items");
                for (Map.Entry<RvDEItem, RvDEItemGroup> entry : mapNewParents.entrySet()) {
                    RvDEItemGroup newParent = entry.getValue();
                    RvDEItem item = entry.getKey();
                    // Reparenting is done by setting the GROUP property to the new parent's id,
                    // not by editing the old group.
                    item.setValue(RvDEItem.ItemProperty.GROUP, newParent.id(), true);
                }
                Rvlog.logger.debug("going to remove " + groupsToRemove.size() + " groups");
                for (RvDEItemGroup grp : groupsToRemove) {
                    Rvlog.logger.debug("going to remove " + grp.name());
                    // Each deletion gets its own configuration carrying the group node and the
                    // forced-deletion flag.
                    RvConfigurationManager mgr = new RvConfigurationManager();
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
            
            Runnable r = () -> {
                group.forAllItemsRecursive(item -> {
                    item.removeDeviationAnalysisStatus(true);
                }
                );
                // A STRUCTURE_MODIFIED event on this node is fired once after all items are
                // cleared, not once per item.
                project.getGroupStructure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, gsnode, false, null);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }


        // comportement general
        {

            
            RvTranslation itemText = new RvTranslation("BEHAVIOR HOVERED ONLY");
            
            Runnable r = () -> {
                Boolean drawnin360 = group.isDrawnOnPovView();
                Boolean drawn2D = group.isDrawnOnTopView();
                Boolean drawn3D = group.isDrawnOn3DView();
                Boolean displayname = group.isNameOverlayShown();
                Boolean displaycomment = group.isCommentOverlayShown();
                // All three views are turned off while each item's behavior changes, then restored
                // from the values saved above. The name and comment overlays keep their current
                // state throughout.
                group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
                group.forAllItemsRecursive(item -> {
                    item.setGlobalBehaviorType_DUM("BEHAVIOR_HOVERED_ONLY");
                }
                );
                group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }
        {

            
            RvTranslation itemText = new RvTranslation("BEHAVIOR NOT HOVERABLE");
            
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
            
            Runnable r = () -> {
                Boolean drawnin360 = group.isDrawnOnPovView();
                Boolean drawn2D = group.isDrawnOnTopView();
                Boolean drawn3D = group.isDrawnOn3DView();
                Boolean displayname = group.isNameOverlayShown();
                Boolean displaycomment = group.isCommentOverlayShown();
                group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
                group.forAllItemsRecursive(item -> {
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
            
            Runnable r = () -> {
                Boolean drawnin360 = group.isDrawnOnPovView();
                Boolean drawn2D = group.isDrawnOnTopView();
                Boolean drawn3D = group.isDrawnOn3DView();
                Boolean displayname = group.isNameOverlayShown();
                Boolean displaycomment = group.isCommentOverlayShown();
                group.setDisplaySettings(false, false, false, displayname, displaycomment, true);
                group.forAllItemsRecursive(item -> {
                    // Each item's pickable flag is flipped on its own, so a group with mixed
                    // states stays mixed, with each item inverted.
                    item.setPickable_DUM(!item.isPickable());
                }
                );
                group.setDisplaySettings(drawnin360, drawn2D, drawn3D, displayname, displaycomment, true);
            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }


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
        // Same gate as the other POC menu: either POC features or debug mode must be available.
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

        
        // The item, elbow and fusion entries need the same user group conditions as above.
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
                // Cylinders are replaced by tubes. The originals are recorded here and deleted
                // only after their tubes have been added, so every shape is still present when the
                // fusion runs.
                List<Pair<RvDEItem, RvDEItem>> theItemsToReplace = new ArrayList<>();
                group.forAllItemsRecursive(item -> {
                    if (item instanceof RvGenericCylinderItem) {
                        RvGenericCylinderItem cyl = (RvGenericCylinderItem) item;
                        RvGenericTubeItem tube = cyl.createTube(false);
                        theItemsToReplace.add(new Pair<>(item, tube));
                        theSnakes.add(tube);
                    } else if (item instanceof RvGenericTubeItem) {
                        RvGenericTubeItem tube = (RvGenericTubeItem) item;
                        // Existing tubes with elbows are snakified in place. Converted and
                        // existing tubes both go into the list given to the fusion.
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
                    // Each new tube goes into the original item's group at the same site structure
                    // path, so it takes the same place in the structure.
                    pair.getValue().introduceToDE(item.getGroup(), item.siteStructureNodePath());
                }
                // removeItems
                RvConfigurationManager param = new RvConfigurationManager();
                param.setConfigurationItem("ITEMS", theItemsToRemove);
                param.setConfigurationItem("FORCE DELETION", true);
                appState.deleteItems(param);


                // Fusion runs on the tube list after the cylinders have been removed from the DE.
                RvAlgoFerraillage.POC_EIFFAGE_FUSION_SNAKES(theSnakes);

            };
            RvPopupMenu.RvMenuItem menuitem = new RvPopupMenu.RvMenuItem(itemText, "noicon.png", r);
            subMenuItems.add(menuitem);
        }
        
        
        
        {

            
            String itemText = "POC - REMOVE CYLINDRE POINTS";
            
            Runnable r = () -> {
                // Each cylinder or tube is enlarged by this offset and added as an EXCLUDE
                // clipping volume. This keeps the points near the shapes out of the main campaign
                // octree view.
                double offset = 0.035;

                RvNotificationsManager notifManager = getAppState().getNotificationManager();
                IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress"), 0);
                notif.setTitle(RvTranslation.getString("RvSegmentationItem.ttc.create.title"));
                List<RegionContainer> refExclusionVolumes = new ArrayList<>();
                group.forAllItemsRecursive(item -> {
                    RvGenericCylinderItem cyl = null;
                    if (item instanceof RvGenericCylinderItem) {
                        cyl = (RvGenericCylinderItem) item;
                        // Only cylinders and tubes give a volume; other items in the group are
                        // ignored.
                        refExclusionVolumes.add(new ClippingContainer(cyl.createEnhanced(offset), project, RvClippingManager.ClippingState.EXCLUDE));
                    } else if (item instanceof RvGenericTubeItem) {
                        RvGenericTubeItem tube = (RvGenericTubeItem) item;
                        refExclusionVolumes.add(new ClippingContainer(tube.createEnhanced(offset), project, RvClippingManager.ClippingState.EXCLUDE));
                    }


                }
                );
                RvPointCloudOctree octree = project.getMainCampaignOctree();
                // With no main campaign octree or no default context, the volumes are built and
                // then dropped without effect.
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
                        // The axis runs between center points 0 and 1, and the radius is half the
                        // diameter plus the offset. For example, a diameter of 0.2 gives 0.1 +
                        // 0.025 = 0.125.
                        enhancedCyl.set_DUM(cyl.getCenter_double(0, false), cyl.getCenter_double(1, false), 0.5 * cyl.getDiameter(false) + offset);
                        enhancedCyl.doneCreating_DUM();
                        // Unlike the remove entry, this container gets no EXCLUDE state, and only
                        // cylinders are taken, not tubes.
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

    private void addEntryAssemble(RvDEItemGroup group, RvDEItemGroup current_root_group_MY_OBJECTS, List<IRvMenuItem> subMenuItems) {
        // This entry appears only with the assembly feature, and never for a system group or the
        // default group.
        if (!Feature.attribute_rules_assemblies.isAvailable()) {
            return;
        }
        if (group.isSystemGroup() || (group == current_root_group_MY_OBJECTS)) {
            return;
        }
        boolean bAssembly = group.isAssembly();
        boolean bAllowUnpackSubassemblies = RvConfiguration.getcurrent().get_ALLOW_UNPACK_SUBASSEMBLY();
        // A nested assembly gets no unpack entry unless ALLOW_UNPACK_SUBASSEMBLY is set. A
        // top-level assembly can always be unpacked.
        if (bAssembly && group.hasAncestorAssembly() && !bAllowUnpackSubassemblies) {
            return;
        }


        // The label, icon and action all switch on bAssembly, which is read when the menu is
        // built, not when the entry is clicked.
        RvTranslation itemText = bAssembly ? new RvTranslation("ContextualMenuManager.ttc.unpackgroup") : new RvTranslation("ContextualMenuManager.ttc.packgroup");
        String strIcon = bAssembly ? "icons/contextmenu/groupunpack.png" : "icons/contextmenu/grouppack.png";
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

    public void launchTransformEditor(IRvElement4D aTransformable, RvProject projSource) {
       MySurveyAppState appState = this.getAppState();
        // The dialog is owned by the application frame and opens in FREE mode.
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
        // A canvas resolves to its panel. Any other component, and null, give null.
        if (fromThisComponent instanceof RvPanel) {
            return (RvPanel) fromThisComponent;
        } else if (fromThisComponent instanceof RvCanvas3D) {
            RvCanvas3D canvas = (RvCanvas3D) fromThisComponent;
            return canvas.panel();
        }
        return null;
    }

    private void createDetectMenuFromItem(RvDEItem item, List<IRvMenuItem> contextualMenuItems, Object fromThisComponent, boolean bWithPOC) {
        // Detection entries are offered only for point items attached to a project.
        if (!(item instanceof RvPointItem)) {
            return;
        }
        RvProject refProject = item.getRelatedProject();
        if (null == refProject) {
            return;
        }
        // ajout des menus Detect

        RvLocator locator = null;
        RvCanvas3D canvas = null;
        RvPanelPointOfView panelPointOfView = null;
        RvPanel srcPanel = this.getSourcePanel(fromThisComponent);
        // Locator and canvas are set only when the click came from a point-of-view panel;
        // otherwise both are passed as null.
        if (srcPanel instanceof RvPanelPointOfView) {
            panelPointOfView = (RvPanelPointOfView) srcPanel;
            canvas = srcPanel.canvas();
        }
        if (panelPointOfView != null) {
            locator = panelPointOfView.locator();
        }


        RvPopupMenu.RvMenuItemGroup detectMenuGroup
                = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.FeaturesDetect"), "icons/contextmenu/poc.png");
        // The point item's center is copied into a Point3d, which is used as the detection seed.
        Points.Point3d p3f = new Points.Point3d(((RvPointItem) item).getCenter());
        detectMenuGroup.add(getDetectionMenuItems(refProject, p3f, null, locator, bWithPOC, canvas));
        // The group and its separator are added only if at least one detection entry was produced.
        if (!detectMenuGroup.isEmpty()) {
            contextualMenuItems.add(detectMenuGroup);
            contextualMenuItems.add(new RvPopupMenu.Separator());
        }
    }

}
