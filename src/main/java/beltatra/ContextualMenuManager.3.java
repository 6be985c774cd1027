package beltatra;
import algo.detection.RvAlgoFerraillage;
import algo.segmentation.RvVoxelGrid;
import app.appstate.RvFunctionPOC;
import app.de.RvDEElement;
import app.de.RvTransiantDataManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import demolition.RvClippingManager;

import deviation.RvDeviationAnalysisConfig;
import deviation.RvDeviationAnalysisHelper;
import java.util.ArrayList;
import java.util.List;

import main.MySurveyAppState;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;
import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import pov.BestVisibleLocatorHelper;
import preferences.Translation;

import settings.RvGraphicalSettings;

import tag.object.RvClippingItem;
import tag.object.RvSegmentationItem;

import tasks.RvTask;
import tuples.Points;
import tuples.Points.Point3d;
import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvContextualMenuManager;
import util.components.popup.RvPopupMenu;
import util.components.popup.RvPopupMenu.RvMenuItem;
import util.components.popup.RvPopupMenu.Separator;
import util.gen.RvUtil;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * Builds contextual menu entries for data-environment items and group-structure nodes. Every
 * helper appends to the caller's list, so the order of calls is the order of entries in the menu.
 */
public class ContextualMenuManager extends RvContextualMenuManager
{
	/*-----------------------------*/
	/* CREATION MENU ENTRIES --------------------------------------------------*/
	/*-----------------------------*/
	
	private void addEntriesItemView360(MySurveyAppState appState, RvDEItem item, Object fromThisComponent, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		// Appends the panorama entries in this order: a show/hide toggle, a locate entry (a
		// submenu for open lines), the best-locator submenu when it has entries, and always a
		// trailing separator.
		String itemText; 
		String iconPath; 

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

		// The toggle reads the visibility when it runs, not when the menu is built, so it flips
		// whatever the state is at that moment.
		Runnable r = () ->  item.setDrawnOnPovView(!item.isDrawnOnPovView(), true);
		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
		contextualMenuItems.add(menuItem);

		itemText = "ContextualMenuManager.ttc.localize";
		iconPath = "icons/contextmenu/localize.png";

		// Only non-surface line items get first-point and last-point targets. Surfaces and every
		// other item type get the single locate entry below.
		if(item instanceof RvLineItem && !((RvLineItem)item).isSurface())
		{
			List<Points.Point3f> verticesInDataSys = ((RvLineItem)item).getCopyCalculatedVertices(false);
			
			// A line with fewer than two vertices gets no locate entry at all, neither the submenu
			// nor the single entry.
			if(!RvUtil.isNullOrEmpty(verticesInDataSys) && verticesInDataSys.size() >= 2)
			{
				RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(new RvTranslation(itemText), iconPath); 
				List<IRvMenuItem> subMenuItems = new ArrayList<>();
				mgLocalize.setDefault(true);
				
				iconPath = "icons/contextmenu/pastille.png";
				
				RvTranslation itemTextTr = new RvTranslation("ContextualMenuManager.locateGlobal");
				// A null target locates the whole item rather than one vertex.
				Runnable r1 = () -> appState.showElementInPov(item, null, false, RvGraphicalSettings.AUTOCOMPUTE_PRECISE_BEST_LOCATOR);
				IRvMenuItem menuItem1 = new RvMenuItem(itemTextTr, true, iconPath, r1 );
				subMenuItems.add(menuItem1);

				itemTextTr = new RvTranslation("ContextualMenuManager.locateFirstPoint");
				// The endpoints are captured when the menu is built, so the entries aim at the
				// vertex positions from that moment.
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
		
		
		iconPath = "icons/contextmenu/localize_optimize.png";

		
		RvPopupMenu.RvMenuItemGroup mgLocalize = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.ttc.bestLocator_Optimize"), iconPath); 
		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		// Computing the best locator is the default entry unless the menu was opened from a
		// point-of-view panel.
		boolean isdefaultMenu = !(getSourcePanel(fromThisComponent) instanceof RvPanelPointOfView); 
		
		// Each of these builders may return null; only non-null entries go into the submenu.
		RvMenuItem mi = menuCalculateBestLocator(item, true, isdefaultMenu);
		if(mi != null)
			subMenuItems.add(mi);

		mi = menuClearBestLocator(item);
		if(mi != null)
			subMenuItems.add(mi);

		mi = menuAssignBestLocator(item, fromThisComponent);
		if(mi != null)
			subMenuItems.add(mi);
		

		mgLocalize.add(subMenuItems);
		
		// The group is added only when it has at least one entry, so an item with no locator
		// actions shows no empty submenu.
		if(!subMenuItems.isEmpty())
			contextualMenuItems.add(mgLocalize);
		
			
		contextualMenuItems.add(new Separator());
}
	
	/**
	 * Appends the top-view show/hide toggle, the locate-on-layout entries and a separator.
	 */
	private void addEntriesItemView2D(MySurveyAppState appState, RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		String itemText; 
		String iconPath; 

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

		Runnable r = () ->  item.setDrawnOnTopView(!item.isDrawnOnTopView(), true);
		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);

		contextualMenuItems.add(menuItem);
		
		BestVisibleLocatorHelper.addLocateOnLayout(item, contextualMenuItems);
		
		contextualMenuItems.add(new Separator());
	}

	private void addEntriesItemView3D(MySurveyAppState appState, RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		// Without a 3D panel nothing is added, not even the separator.
		if(!appState.canDisplay3DPanel())
			return;
		
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.showOnlyMeIn3D");
		Runnable r = () ->  item.showOnlyOn3DView(true);
		RvMenuItem menuItem = new RvMenuItem(itemText, false, "icons/contextmenu/vue3D_on.png", r);
		contextualMenuItems.add(menuItem);

		String itemText1; 
		String iconPath; 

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

		Runnable r1 = () ->  item.setDrawnOn3DView(!item.isDrawnOn3DView(), true);
		RvMenuItem menuItem1 = new RvMenuItem(itemText1, iconPath, r1);
		
		contextualMenuItems.add(menuItem1);

		
		String itemText2 = "ContextualMenuManager.ttc.localizeIn3D";
		String iconPath1 = "icons/contextmenu/locate_3D.png";
		
		// The panel is captured when the menu is built. If there is no main 3D panel, only the
		// show entries and the separator are added.
		RvPanel3D panel = appState.getMainPanel3D();

		if(panel != null)
		{
			if(item instanceof RvLineItem && !((RvLineItem)item).isSurface())
			{
				List<Points.Point3f> verticesInDataSys = ((RvLineItem)item).getCopyCalculatedVertices(false);
				
				// As in the panorama menu, a line with fewer than two vertices gets no 3D locate
				// entry.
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
		// If there are no arguments, or all of them are null, the list is left unchanged.
		boolean anyItemNonNull = false;
		
		for(RvMenuItem item : optionalEntries)
		{
			if(item != null)
			{
				list.add(item);
				anyItemNonNull = true;
			}
		}
		
		if(anyItemNonNull)
			list.add(new Separator());
	}
/*-----------------------------*/
/* CREATION MENU ENTRIES --------------------------------------------------*/
/*-----------------------------*/

	private void createDeleteMenuEntry(RvDEItem item, ArrayList<IRvMenuItem> contextualMenuItems)
	{
		// No delete entry is offered in create mode or when the item does not allow this
		// operation.
		if(getAppState().createMode() || !item.allowsOperation((byte) 4))
			return;
		
		String iconPath = "icons/contextmenu/pouby.png";
		
		String itemText; 
		
		// The label names vertex deletion only when the selected vertex index is not -1 and the
		// item allows vertex deletion. The action is the same in both cases.
		if(item.selectedVertexIndex() != -1 && item.allowsVertexInsertionOrDeletion())
		{
			itemText = "ContextualMenuManager.ttc.deleteVertex";
			
		}
		else
		{
			itemText = "ContextualMenuManager.ttc.delete";
		}
		
		// The item is wrapped in a one-element list so it goes through the same path as deleting a
		// selection.
		List<RvDEItem> items = new ArrayList<>();
		
		items.add(item);

		Runnable r = () ->  getAppState().deleteItemSelection(items);
		RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
		
		// The entry is followed by a separator.
		addSection(contextualMenuItems, menuItem);
	}
	
	private RvMenuItem createDisplaceMenuEntry(RvDEItem item)
	{
		// Returns null for items the segmentation type does not accept. The caller must skip null.
		if(!RvSegmentationItem.accepts(item))
			return null;
		
		RvTranslation rvText = new RvTranslation("PM_RvDEItem.ttc.pointcloudDisplace");
		Runnable r = () ->  
		{
			RvNotificationsManager notifManager = getAppState().getNotificationManager();
			// The notification starts at 0 and is set to 100 whether or not creation succeeded.
			// Only the text tells failure from success.
			IRvNotifProgress notif = (IRvNotifProgress) notifManager.createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress") , 0);
			notif.setTitle( RvTranslation.getString("RvSegmentationItem.ttc.create.title"));

			RvSegmentationItem itemNew = RvClippingItem.createFromAndAddToDE(item, RvSegmentationItem.class);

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
		// Items get only the publish entry. The editor-mode check happens inside it.
		createPublishSS3dEntry(item, fromThisComponent, contextualMenuItems);
	}
	
	private void createManagerMenuEntries(RvGroupStructureNode gsnode, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		RvDEItemGroup group = gsnode.getItemGroup();

		// No entry is added for a node without an item group, outside editor mode, or for default
		// and system groups.
		if(group != null && getAppState().getEditorMode())
		{
			if(!group.isDefaultGroup() && !group.isSystemGroup() )
				createPublishSS3dEntry(group, fromThisComponent, contextualMenuItems);
		}
		
	}
	
	private void createPublishSS3dEntry(RvDEElement el, Object fromThisComponent, List<IRvMenuItem> contextualMenuItems)
	{
		// The guard is repeated here because the item overload calls this method without checking.
		if(el == null || !getAppState().getEditorMode())
			return;
		
		RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.pubAutoload");
		
		Runnable r = () ->  
		{
			RvProject proj = el.getRelatedProject(); 
			
			// Without a related project the action does nothing and shows no notification.
			if(proj == null)
				return;
			
			RvTransiantDataManager man = proj.getTransiantDataManager();
			
			IRvNotifProgress notif = (IRvNotifProgress) getAppState().getNotificationManager().createAndAddNotification(RvTranslation.getString("RvAppState.ttc.inProgress") , 0);
			notif.setTitle(tr.toString());

			boolean bSuccess = man.publishTo3dSiteStructure(el, notif);
			
			// The notification is finished and the structure-modified event is fired even when
			// publishing fails. Deletion of the element is proposed only on success.
			notif.finish(); 

			proj.getRelatedSiteStructure().fireEventStructureModified();
			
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
		// The POC submenu is shown when either feature is available.
		if(!Feature.POCFeatures.isAvailable() && !Feature.DebugMode.isAvailable())
			return;

		List<IRvMenuItem> subMenuItems = new ArrayList<>();

		// The distance entry needs the project's main campaign octree. A missing project or octree
		// skips it.
		RvPointCloudOctree octree = item.getRelatedProject() != null ? item.getRelatedProject().getMainCampaignOctree() : null;
		
		if(octree != null)
		{
			RvTranslation tr = new RvTranslation("ContextualMenuManager.surveyDistance05");
			Runnable r = () -> RvOctreeContext.getDefaultClippingMan().add(item, item.getRelatedProject(), RvClippingManager.ClippingState.ISOLATE, 0.5f);
			IRvMenuItem menuItem = new RvMenuItem(tr, r).noTranslate();
			subMenuItems.add(menuItem);			
		}

		if(getAppState().canDisplay3DPanel())
		{
			String view3D_key_main = "MAIN_3D_VIEW";
			
			String view3D_key_second = "SECONDARY_3D_VIEW";
			
			RvPanel panelSecond = getAppState().getPanelByCustomKey(view3D_key_second);
			
			if(panelSecond != null)
			{
				String itemText = "Localiser dans la vue 3D secondaire";
				String iconPath = "icons/contextmenu/locate_3D.png";
	
				Runnable r = () -> getAppState().locateItemOn3DView(item, (RvPanel3D)panelSecond, null);
				
				RvMenuItem menuItem = new RvMenuItem(itemText, iconPath, r);
				
				subMenuItems.add(menuItem);			
			}

			// This separator is added whenever 3D display is possible, even if no secondary-view
			// entry came before it.
			subMenuItems.add(new Separator());			
		}

		{
			float overridenTransparency = item.overridenTransparency();
	
			String itemText;
			
			// -1 marks "no override". The toggle maps -1 to 0.3 and any other value back to -1, so
			// 0.3 goes to -1 and 0.5 also goes to -1.
			if(overridenTransparency == -1)
				itemText = Translation.getString("ContextualMenuManager.renduSemiTransparent");
			else
				itemText = Translation.getString("ContextualMenuManager.renduPlein");
			
			final float newOverridenTransparency = overridenTransparency == -1 ? 0.3f : -1f;
			
			Runnable r = () -> item.setTransparency(newOverridenTransparency, true);
			RvPopupMenu.RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
			
			subMenuItems.add(menuitem);			
		}

		{
			// The label reflects the state when the menu is built. The action reads the state
			// again when it runs.
			String itemText = !item.isDistanceAutoCheck() ? Translation.getString("ContextualMenuManager.activerControleDeDistances") : Translation.getString("ContextualMenuManager.desactiverControleDeDistances");

			Runnable r = () -> item.setDistanceAutoCheck_DUM(! item.isDistanceAutoCheck());
			RvPopupMenu.RvMenuItem menuitem = createPopuMenuItem(itemText, "noicon.png", true, false, r);
			
			subMenuItems.add(menuitem);			
		}

		// The transform editor is offered only for unlocked items.
		if(!item.isLocked())
		{
			String itemText = "ContextualMenuManager.ttc.transform";

			Runnable r = () -> launchTransformEditor(item, item.getRelatedProject());
			RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "icons/toolbar/translation.png", r);
			
			subMenuItems.add(menuitem);			
		}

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
				double voxelSize = 0.05;
				RvVoxelGrid voxelGrid = item.getVoxelGrid(voxelSize);
				
				// A null grid adds nothing to the data environment.
				if(voxelGrid != null)
				{
					RvDEItem voxelGridRep = voxelGrid.getRepresentation(null);
					// For example, an item named "wall" gives "wall_Voxels".
					voxelGridRep.name(item.name() + "_Voxels", false);
					voxelGridRep.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
				}

			};
			
			RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
			
			subMenuItems.add(menuitem);			
		}
		
		// Items that are themselves deviation-analysis results are not offered a new analysis.
		if(!item.isPointLike() && !item.isDeviationAnalysisResult())
		{
			RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.doDeviationAnalysis");

			Runnable r = () -> 
			{
				RvTask task = RvDeviationAnalysisHelper.createDeviationAnalysisTask(item, RvDeviationAnalysisConfig.precision, RvDeviationAnalysisConfig.deviationTolerance, RvDeviationAnalysisConfig.deviationLimit);
				
				// If no task could be created, nothing runs.
				if(task != null)
					task.execute();
			};

			RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
			
			subMenuItems.add(menuitem);			
		}
		
		
		
		// This entry is added for every item, whatever its type or lock state, so the POC submenu
		// is never empty. The box is named, for example, "box_wall".
		RvTranslation itemText = new RvTranslation("ContextualMenuManager.ttc.createBox");
		Runnable r = () -> 
			{
				RvGenericBoxItem box = item.getBox();
				box.name("box_" + item.name(), false);
				box.introduceToDE(item.getRelatedDE().getActiveGroup(true), null, item.isDrawnOn3DView(), item.isDrawnOnPovView(), item.isDrawnOnTopView(), true);
			};
		RvPopupMenu.RvMenuItem menuitem = new RvMenuItem(itemText, "noicon.png", r);
		
		subMenuItems.add(menuitem);			

		
		// Curve analysis is offered only for tubes without elbows.
		if(item instanceof RvGenericTubeItem && !((RvGenericTubeItem)item).getWithElbows())
		{
			final double toleranceEcartDistance = 0.03;
			
			RvTranslation itemText3 = new RvTranslation("ContextualMenuManager.ttc.analyzeCurveOnTube");
			Runnable r3 = () -> RvAlgoFerraillage.POC_EIFFAGE_ANALYZE_CURVE((RvGenericTubeItem)item, toleranceEcartDistance);

			RvPopupMenu.RvMenuItem menuitem3 = new RvMenuItem(itemText3, "noicon.png", r3);
			subMenuItems.add(menuitem3);
		}
		
		
		// Simplification is offered only for tubes that are not locked.
		if(item instanceof RvGenericTubeItem&& !item.isLocked())
		{
			RvGenericTubeItem tube = (RvGenericTubeItem)item;
			RvTranslation itemText3 = new RvTranslation("ContextualMenuManager.ttc.simplifyTube"); 
			Runnable r3 = () ->  
			{
			    final double distanceToleranceRatioWrtRadius = 0.2;

			    tube.simplify(distanceToleranceRatioWrtRadius, true);
			};

			RvPopupMenu.RvMenuItem menuitem3 = new RvMenuItem(itemText3, "noicon.png", r3);
			subMenuItems.add(menuitem3);
		}
		
		RvPopupMenu.RvMenuItemGroup mgPOC = RvPopupMenu.createGroup(new RvTranslation("ContextualMenuManager.pocFeatures"), "icons/toolbar/POC.png");
		mgPOC.add(subMenuItems);

		contextualMenuItems.add(mgPOC);
	}
	
}
