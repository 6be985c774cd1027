/*
 * Shows a Swing property editor for whichever object is currently set as the property provider.
 * The constructor maps each supported provider class to its property manager, subscribes to unit
 * changes and coordinate-system notifications so the displayed values are refreshed, and starts
 * with a blank panel as its only child. updateFields swaps that single child for a panel built by
 * createAndUpdatePropertyPanel, which finds the manager through getUpdateable. toScript uses the
 * same lookup to produce script text instead of a panel.
 */
package properties;

import app.appstate.RvSelectionManager;
import app.de.RvTransiantDataManager;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.project.MySurveyProject;
import app.project.RvMultiCampaign;
import app.project.RvMultiCampaignLevelNode;
import app.project.RvProject;
import app.site.RvEditableSiteStructureNode;
import app.site.RvEditableSiteStructurePov;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import main.MySurveyAppState;

import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.points.RvVectorItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvGenericTubeItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;

import tag.object.RvClippingItem;
import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import util.components.properties.RvPropertyComponent;
import util.geom.RvCoordinateSystem;
import util.logging.Rvlog;
import util.orga.Feature;
import util.units.RvUtilUnits;

public class MySurveyPropertyComponent extends RvPropertyComponent
{
	private static final long serialVersionUID = 1L;
	
	public MySurveyAppState getMySurveyAppState()
	{
		// Throws ClassCastException if m_appState is not a MySurveyAppState.
		return (MySurveyAppState)m_appState;
	}
	private static String PARENT="PARENT";
	
	public MySurveyPropertyComponent(MySurveyAppState appState)
	{
		super(appState);
		
		// When display units change, the update is re-run with the current provider so its values
		// can be shown in the new units.
		RvUtilUnits.observe((o, arg) ->
		{
			updateFields(m_provider);
		});
		RvCoordinateSystem currentCoordinateSystemContainer = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
		// Any notification from this coordinate system object also re-runs the update, so values
		// shown relative to it are refreshed.
		currentCoordinateSystemContainer.addObserver((o, arg) ->
		{
			updateFields(m_provider);
		});
		
		// getUpdateable looks up the provider's exact runtime class with no walk up the class
		// hierarchy, so every concrete provider class needs its own entry here.
		plugPropertyManager(RvSphereItem.class, new PM_RvSphereItem());
		plugPropertyManager(RvGenericBoxItem.class, new PM_RvGenericBoxItem());
		plugPropertyManager(RvGenericCylinderItem.class, new PM_RvGenericCylinderItem());
		plugPropertyManager(RvGenericExtrudedPolygonItem.class, new PM_RvGenericExtrudedPolygonItem());
		plugPropertyManager(RvCircleItem.class, new PM_RvCircleItem());
		plugPropertyManager(RvEllipseItem.class, new PM_RvEllipseItem());
		plugPropertyManager(RvLineItem.class, new PM_RvLineItem());
		plugPropertyManager(RvGenericTubeItem.class, new PM_RvGenericTubeItem());
		plugPropertyManager(RvDishItem.class, new PM_RvDishItem());
		plugPropertyManager(RvPortionSphereItem.class, new PM_RvPortionSphereItem());
		plugPropertyManager(RvCircularTorusItem.class, new PM_RvCircularTorusItem());
		plugPropertyManager(RvRectangularTorusItem.class, new PM_RvRectangularTorusItem());
		plugPropertyManager(RvCoordinateSystem.class, new PM_RvCoordinateSystem());
		plugPropertyManager(RvTrihedronItem.class, new PM_RvTrihedronItem());
		plugPropertyManager(RvRFItem.class, new PM_RvRFItem());
		plugPropertyManager(RvClippingItem.class, new PM_RvClippingItem());
		plugPropertyManager(RvSegmentationItem.class, new PM_RvSegmentationItem());
		
		plugPropertyManager(RvMeshItem.class, new PM_RvMeshItem());
		plugPropertyManager(RvPyramidItem.class, new PM_RvPyramidItem());
		plugPropertyManager(RvGenericConeItem.class, new PM_RvGenericConeItem());
		
		plugPropertyManager(RvPointItem.class, new PM_RvPointBaseItem());
		
		plugPropertyManager(RvAnnotation3DItem.class, new PM_RvAnnotation3DItem());
		plugPropertyManager(RvPhotoItem.class, new PM_RvPhotoItem());
		plugPropertyManager(RvTextAreaItem.class, new PM_RvTextAreaItem());
		plugPropertyManager(RvSnapshotItem.class, new PM_RvSnapshotItem());
		plugPropertyManager(RvVectorItem.class, new PM_RvVectorItem());
		
		plugPropertyManager(RvDEItemGroup.class, new PM_RvDEItemGroup());
		
		plugPropertyManager(RvSiteStructureNode.class, new PM_RvSiteStructureNode());
		plugPropertyManager(RvEditableSiteStructureNode.class, new PM_RvEditableSiteStructureNode());
		plugPropertyManager(RvSiteStructurePov.class, new PM_RvSiteStructurePov());
		plugPropertyManager(RvEditableSiteStructurePov.class, new PM_RvEditableSiteStructurePov());
		
		plugPropertyManager(RvHoleItem.class,new PM_RvHoleItem());
		plugPropertyManager(RvPlatineAncrageItem.class,new PM_RvPlatineAncrageItem());
		plugPropertyManager(RvSleeveItem.class,new PM_RvSleeveItem());
		
		plugPropertyManager(RvOctreeContext.class, new PM_RvOctreeContext());
		plugPropertyManager(RvPointCloudOctree.class, new PM_RvPointCloudOctree());
		
		plugPropertyManager(RvTransientData.class, new PM_RvTransiantData());
		plugPropertyManager(RvTransiantDataManager.class, new PM_RvTransiantDataManager());
		plugPropertyManager(RvAlgoSettings.class, new PM_RvAlgoSettings());
		
		
		plugPropertyManager(RvMultiCampaign.class, new PM_RvMultiCampaign());
		plugPropertyManager(RvMultiCampaignLevelNode.class, new PM_RvMultiCampaignLevelNode());
		plugPropertyManager(RvProject.class, new PM_RvProject());
		// A MySurveyProject provider would find no entry through its RvProject superclass, so it
		// is registered separately with the same manager type.
		plugPropertyManager(MySurveyProject.class, new PM_RvProject()); //convenience: same manager as RvProject

	
		//start: default panel
		JPanel defaultpanel = createPropertyPanelBlank();
		// The component must always hold exactly one child, because updateFields replaces it with
		// remove(0) followed by add.
		defaultpanel.setVisible(true);
		this.setLayout(new BorderLayout());
		this.add(defaultpanel, BorderLayout.CENTER);
	}
	
	/**
	 * updates the component, could even be called for a simple "repaint" of everything
	 * 
	 * The displayed panel is rebuilt only when the provider has just changed or there is no provider
	 */
	@Override
	public void updateFields()
	{
		// Re-entry guard: while a panel is being built the flag set below is true, so nested calls
		// triggered by that work return at once. The finally block clears it again.
		if(isActionInitiator()) //do not update if current call is caused by application user
			return;
		
		try
		{
			//performance measuring
			long timeStarted=System.currentTimeMillis();
			
			// A rebuild happens only when the provider has just changed or no provider is set. For
			// example, a second call with the same non-null provider returns at the check below,
			// while a null provider rebuilds the blank panel on every call.
			if(m_providerJustChanged)
			{
				m_providerJustChanged = false;
			}
			else
			{
				if(m_provider != null) //because null is allowed when setting the (new) provider
				{
					return;
				}
			}
			setActionInitiator(true);
			
			JComponent panelToDisplay=null;
			if(m_provider != null)
			{
				panelToDisplay = createAndUpdatePropertyPanel(m_provider);				
			}
			// A null result can mean no provider, the PROP_MAN feature being unavailable, no
			// registered manager, or a failed build; each case falls back to the blank panel.
			if(panelToDisplay == null)
			{
				panelToDisplay=createPropertyPanelBlank();			
			}
			// The core is told the current provider even when it is null.
			this.getMySurveyAppState().getCore().setPropProvider(m_provider);
			// Removes the single existing child before adding the new one; validate is needed
			// after the add and remove so the layout is recomputed before repaint.
			this.remove(0);
			this.add(panelToDisplay);
			this.validate();
			this.repaint();
			
			long durationB = System.currentTimeMillis() - timeStarted;
			// Only updates taking more than 1000 ms are logged, and only at debug level.
			if(durationB > 1000)
			{
				Rvlog.logger.debug("TOOK " + durationB + "ms to update property component's fields with provider of class " + (m_provider != null ? m_provider.getClass().getName() : "null") +
						".................. :(");
			}
		}
		catch(Exception e)
		{
			// The exception is logged and not rethrown; the current child may already have been
			// removed if the failure happened after remove(0).
			Rvlog.logger.error(Rvlog.toString(e));
		}
		finally
		{
			setActionInitiator(false);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		//Nothing to do here
	}

	public static JComponent createAndUpdatePropertyPanel(@Nullable IRvPropertyProvider provider)
	{
		// Returns null without logging when the provider is null or the PROP_MAN feature is
		// unavailable.
		if(provider == null || !Feature.PROP_MAN.isAvailable())
			return null;
		
		try
		{			
			int test=1;
			
			IRvPropertyManagerUpdateable updateable;
			updateable=getUpdateable(provider);
			if(updateable==null)
				return null;

			// The returned panel is created by the matched manager, which also takes care of
			// keeping it updated.
			return updateable.createAutoUpdatingPropertyPanel(provider);
		}
		catch(Exception e)
		{
			// Any exception thrown by the lookup or by panel creation is logged, and null is
			// returned so the caller shows the blank panel.
			Rvlog.logger.error("error updating properties");
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}
	
	private static IRvPropertyManagerUpdateable getUpdateable(IRvPropertyProvider provider)
	{
		@SuppressWarnings("unchecked")
		Class<? extends IRvPropertyProvider> clazz=(Class<? extends IRvPropertyProvider>)provider.getClass();
		// A missing entry is logged only at debug level and returned as null, so an unregistered
		// provider silently gets the blank panel.
		IRvPropertyManagerUpdateable updateable = s_matchings.get(clazz);
		if (updateable==null)
		{
			String msg="Provider "+clazz.getSimpleName()+" not defined for a PM, did you forget to call plugPropManNew(...)?";
			Rvlog.logger.debug(msg);
			return null;
		}
		else
			return updateable;			
	}
	
	/**
	 * create property script
	 * and warn if PM is not defined...
	 * @param provider to be used
	 * 
	 * @return rv script for given provider
	 */
	public static String toScript(@NotNull IRvPropertyProvider provider)
	{
		// Uses the same exact-class lookup as the panel path, so an unregistered provider also has
		// no script.
		IRvPropertyManagerUpdateable updateable=getUpdateable(provider);
		if (updateable==null)
			return "Provider "+provider.getClass().getSimpleName()+" not defined for a PM, did you forget to call plugPropManNew(...)?";
		return updateable.toScript(provider);
	};
}
