package app.appstate;
import algo.detection.RvDetectionListener;
import app.de.RvDE;
import app.de.RvTransientData;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemLegacyManager;
import app.project.RvProject;
import app.project.RvProjectListener;
import app.site.RvSiteStructureNode;
import calibration.RvImagePanelListener;
import io.vector.RvStructureVector;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dialog;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.font.TextAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import object.misc.RvCameraItem;
import object.misc.RvSnapshotItem;
import object.misc.RvTrihedronItem;
import object.obj3d.lines.RvLineItem;
import object.obj3d.points.RvAnnotation3DItem;
import object.obj3d.points.RvPhotoItem;
import object.obj3d.points.RvPointItem;
import object.obj3d.points.RvTextAreaItem;
import object.obj3d.volumes.RvCircleItem;
import object.obj3d.volumes.RvCircularTorusItem;
import object.obj3d.volumes.RvDishItem;
import object.obj3d.volumes.RvEllipseItem;
import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvGenericExtrudedPolygonItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvPortionSphereItem;
import object.obj3d.volumes.RvPyramidItem;
import object.obj3d.volumes.RvRectangularTorusItem;
import object.obj3d.volumes.RvSphereItem;

import orys.object.RvHoleItem;
import orys.object.RvPlatineAncrageItem;
import orys.object.RvSleeveItem;
import pov.RvLocator;
import rv3D.Nullable;

import tag.object.RvRFItem;
import tag.object.RvSegmentationItem;

import tasks.RvTask;

import ui.edition.RvEditMode;
import util.components.dialogs.RvProgressDialog;
import util.graphics.RvParamDraw2D;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.sitelevel.RvSiteNodeContainer;

public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener
{
	
    /**
     * UNKNOWN has no edit rights in getEditRight.
     */
    public enum FrameType{
        POV,TOP_VIEW,VIEW3D,
        UNKNOWN
    }
	protected RvConfigurationManager m_editRightsManager = new RvConfigurationManager();
	
    public abstract Object performBeforeAction(OperationType    opType, Object concernedData);
    public abstract void performAfterAction(OperationType	opType, Object concernedData);

	/**
	 * Rebuilds the table from scratch, dropping any earlier entries. Each array is read as {top
	 * view, POV, 3D view}, so b3D allows POV and 3D editing but not the top view.
	 */
	public void initializeEditRightsForItems()
	{
		// Edit rights per frame type: index 0 = top view, 1 = POV, 2 = 3D view
		final boolean bNone[] = new boolean[] { false, false, false };
		final boolean bAll[] = new boolean[] { true, true, true };		
		final boolean b3D[] = new boolean[] { false, true, true };
		final boolean bPov[] = new boolean[] { false, true, false };
		final boolean bTop[] = new boolean[] { true, false, false };
		final boolean bPovTop[] = new boolean[] { true, true, false };
		
		m_editRightsManager = new RvConfigurationManager();
	
		m_editRightsManager.setConfigurationItem(RvSphereItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvAnnotation3DItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvPointItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvPhotoItem.class.getSimpleName(), bAll);
		
		m_editRightsManager.setConfigurationItem(RvCircularTorusItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvRectangularTorusItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvGenericConeItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvDishItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvPortionSphereItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvMeshItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvGenericExtrudedPolygonItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvPyramidItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvPlatineAncrageItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvHoleItem.class.getSimpleName(), b3D);
		m_editRightsManager.setConfigurationItem(RvSleeveItem.class.getSimpleName(), b3D);
	
		m_editRightsManager.setConfigurationItem(RvLineItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvTextAreaItem.class.getSimpleName(), bPov);
	
	
		m_editRightsManager.setConfigurationItem(RvCameraItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvGenericCylinderItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvRFItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvSegmentationItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvGenericBoxItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvTrihedronItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvCircleItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvEllipseItem.class.getSimpleName(), bAll);
		m_editRightsManager.setConfigurationItem(RvSnapshotItem.class.getSimpleName(), bAll);
		
	}

	/**
	 * Lookups go by the same key used at registration, the class simple name. An unregistered
	 * class, or FrameType.UNKNOWN, which no case handles, yields false.
	 */
	public boolean getEditRight(String sClassCanonicalName, FrameType frameType)
	{
		boolean bRet = false;
		
		// Unregistered classes get no edit right in any view, so a new item class stays read-only
		// until it is added in initializeEditRightsForItems.
		if (!m_editRightsManager.containsConfigurationItem(sClassCanonicalName)) return false;
		
		boolean editRights[] = (boolean[])m_editRightsManager.getConfigurationItem(sClassCanonicalName);
		// Array order differs from enum order: TOP_VIEW is index 0 and POV is index 1.
		switch (frameType)
		{
			case POV : bRet = editRights[1]; break;
			case TOP_VIEW  : bRet = editRights[0]; break;
			case VIEW3D  : bRet = editRights[2]; break;
		}
		
		return bRet;
	}
	
	private final Set<RvPanel> m_panels = new HashSet<RvPanel>();

	/**
	 * Redraws the site node container, if any, and the key plan of every registered panel that has
	 * one.
	 */
	public void updatePointOfViewItemInSiteNodeContainer(RvLocator locator)
	{
		if (m_contSiteNode != null)
		{
			m_contSiteNode.redraw();
		}

		
		for (RvPanel panel : m_panels)
		{
			if (panel.keyplan() != null)
			{
				panel.keyplan().repaint(); 
			}
		}
	}
	
	@Nullable
	private RvSiteNodeContainer	m_contSiteNode = null;

    @Nullable
	private boolean deleteNode(@Nullable RvSiteStructureNode node)
	{
		if (node == null) return false;
		
		
		// Selection moves to the node chosen by determineNodeToGo before the delete starts, so it
		// no longer refers to the node being removed.
		RvSiteStructureNode nodeRoot = RvSiteNodeContainer.determineNodeToGo(null);
		RvSelectionManager.getCurrent().setSelectedSiteStructureNode(nodeRoot);		
		
		final String sDesc = "Deleting Site Node(s)...";		
		final RvProgressDialog dlgProg = new RvProgressDialog(getApplicationFrame(), Dialog.ModalityType.APPLICATION_MODAL, sDesc, true, true, "icons/properties/pouby.png");
		RvTask task = new RvTask()
		{
			@Override
			public Integer doInBackground()			
			{
				boolean bSuccess;
				try					
				{
					// The dialog is registered as a consumer for the whole run and removed after
					// it, on both the success and the exception path.
					RvAppState.this.pushConsumer(dlgProg);
					super.doInBackground();
					bSuccess = node.delete(this);

					// performAfterAction is called only when the delete reports success. A failed
					// or throwing delete skips it.
					if (bSuccess)
					{
						accept(99f, "Finalizing...");
						RvAppState.this.performAfterAction(OperationType.AFTER_DELETE_NODE, node);
					}
				}
				catch (Exception exc) 
				{
					getNotif().addException(exc);
					bSuccess = false;
				}

				dlgProg.setVisible(false);
				RvAppState.this.removeConsumer(dlgProg);
				
				// 1 for success, -1 for failure or exception.
				return bSuccess ? 1 : -1;
			}
			
			@Override public void accept(@Nullable Float f, @Nullable String s)
			{
				super.accept(f, s);
				if (f != null)
				{
					// accept takes a percentage and the dialog takes a fraction: 99 becomes 0.99.
					dlgProg.setProgress(f/100);
				}
				if (s != null)
				{
					dlgProg.setAdditionalInfo(s);
				}
			}				
		};
		
		task.setNotif((IRvNotifProgress) RvNotificationsManager.createNotif("", sDesc, 0f));			
		dlgProg.execute(task);

		// True only means the task was launched. The result of the delete is the task's return
		// value.
		return true;
	}

	private RvParamDraw2D m_paramDraw2DOverlayDefault = null;
	
	private Color m_overlayPaintColorDefault = new Color(0,0,200);
	private double	m_overlayAlphaValueDefault = 0.2f;

	private RvParamDraw2D m_paramDraw2DOverlaySelectedDefault = null;
	private RvParamDraw2D m_paramDraw2DOverlaySelectedVertex = null;

	private Color m_overlayPaintColorSelectedDefault = new Color(0,0,200);
	private Color m_overlayPaintColorSelectedVertex = new Color(0,200,0);
	private double	m_overlayAlphaValueSelectedDefault = 0.2f;
	
	private RvParamDraw2D m_paramDraw2DOverlayHoveredDefault = null;

	private String m_overlayTextFamilyDefault = "Serif";
	private Color m_overlayTextColorDefault = Color.white;
	private double m_overlayTextSizeDefault = 18;

	private String m_overlayTextFamilySelectedDefault = "Serif";
	private Color m_overlayTextColorSelectedDefault = Color.orange;
	private double m_overlayTextSizeSelectedDefault = 15;	
	
	/**
	 * Builds four overlay styles. Hovered uses the same values as selected, and selected-vertex
	 * differs only by its green fill.
	 */
	protected void setDefaultParametersDraw2D()
	{
		Paint fillPaint = m_overlayPaintColorDefault;
		Paint hedgePaint = null;
		Stroke fillStroke = null;
		Stroke hedgeStroke = null;
		// SRC_OVER with alpha 0.2 draws the fill at 20% opacity over what is beneath.
		Composite fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueDefault);
		Composite hedgeComposite = null;
		Hashtable<TextAttribute, Object> map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilyDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeDefault));
		RvParamDraw2D param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);		
		m_paramDraw2DOverlayDefault = param;
		
		fillPaint = m_overlayPaintColorSelectedDefault;
		hedgePaint = null;
		fillStroke = null;
		hedgeStroke = null;
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		hedgeComposite = null;
		map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeSelectedDefault));

		param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);
		m_paramDraw2DOverlaySelectedDefault = param;			
		
		// Hovered overlay, same settings as the selected one.
		fillPaint = m_overlayPaintColorSelectedDefault;
		hedgePaint = null;
		fillStroke = null;
		hedgeStroke = null;
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		hedgeComposite = null;
		map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeSelectedDefault));
		
		param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);		
		m_paramDraw2DOverlayHoveredDefault = param;
		
		// Selected-vertex overlay, green fill with the selected text settings.
		fillPaint = m_overlayPaintColorSelectedVertex;
		hedgePaint = null;
		fillStroke = null;
		hedgeStroke = null;
		fillComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)m_overlayAlphaValueSelectedDefault);
		hedgeComposite = null;
		map = new Hashtable<TextAttribute, Object>();
		map.put(TextAttribute.FAMILY, m_overlayTextFamilySelectedDefault);
		map.put(TextAttribute.FOREGROUND, m_overlayTextColorSelectedDefault);
		map.put(TextAttribute.SIZE, Float.valueOf((float)m_overlayTextSizeSelectedDefault));
		
		param = new RvParamDraw2D(fillPaint, hedgePaint, fillStroke, hedgeStroke, fillComposite, hedgeComposite, map);		
		m_paramDraw2DOverlaySelectedVertex = param;
		
		
		m_paramDraw2DOverlaySelectedVertex = param;		
	}
	

	private RvDEItem		m_itemCreateMode = null;
	private RvDEItem		m_itemCreateModeClass = null;
	private	boolean			m_bCreateModeIsOn = false;
	private	boolean			m_bAutodetectModeIsOn = false;
	
	public boolean tryStartItemManualCreation(int itemClassId, String itemClassParams)
	{
		Class<? extends RvDEItem>	itemClass_casted = null;
		// Ids of zero or below are never looked up and are handled like an unknown class.
		if (itemClassId > 0)
		{
			itemClass_casted = RvDEItemLegacyManager.getItemClass(itemClassId);
		}

		if (itemClass_casted == null)
		{
			// The cast selects the Object overload. A null argument is not a Boolean, so the
			// action type is reset to DEFAULT.
			abortCreateMode((Object)null);
			return false;
		}
		RvConfigurationManager mgr = new RvConfigurationManager();
		mgr.setConfigurationItem("ITEM CLASS", itemClass_casted);
		mgr.setConfigurationItem("ITEM CLASS PARAMS", itemClassParams);
		
		processChangeInApplication(OperationType.SET_ITEM_CREATE_MODE_CLASS, mgr);	
		
		return true;		
	}
		
	
	public void abortCreateMode()
	{		
		abortOrTerminateCreateMode(true, null);
	}
	
	public void abortCreateMode(Object concernedData)
	{
		abortCreateMode();
		
		boolean changemode = true;
		// Only Boolean.FALSE keeps the current action type. Null or any other value resets it to
		// DEFAULT.
		if (concernedData instanceof Boolean)
		{
			changemode = ((Boolean)concernedData).booleanValue();
		}
		if (changemode)
		{
			setCurrentActionType(RvEditMode.ActionType.DEFAULT);
		}	
	}
	public void terminateCreateMode(Object concernedData)
	{		
		abortOrTerminateCreateMode(false, concernedData);
	}

	public void abortOrTerminateCreateMode(boolean bAbort, Object concernedData)
	{	
		// Runs on every call, even when no create mode is active and the checks below return
		// early.
		RvSelectionManager.getCurrent().abortSequence(true);
		
		
		// Returns without further changes unless an item class is set and create mode is on.
		if (m_itemCreateModeClass == null) return;
		if (!m_bCreateModeIsOn) return;
			
		Rvlog.logger.debug((bAbort ? "abortCreateMode" : "terminateCreateMode"));
		
		RvEditContextManager.displayManager.removeAllConfigurationItems();
		
		// Read the selection before deselectAllElements below, which would otherwise lose the item
		// being created.
		RvDEItem concernedItem = RvSelectionManager.getSelectedItem();
		
		if (bAbort)
		{
			RvSelectionManager.getCurrent().deselectAllElements();
		}
		// Create-mode state is cleared before the item callbacks below run, so they see the mode
		// as already off.
		m_bCreateModeIsOn = false;
		m_bAutodetectModeIsOn = false;
		m_itemCreateMode = null;
		m_itemCreateModeClass = null;
		RvEditContextManager.getCurrent().clear();

		if (concernedItem != null)
		{
			if (bAbort)
			{
				// bAbort is replaced by the item's own result, and that value is what the
				// CREATE_MODE_TERMINATED event reports.
				bAbort = concernedItem.abortFullCreation();
			}
			else concernedItem.finishFullCreation(concernedData, concernedItem.getRelatedSiteStructure());									
		}

		if (concernedItem != null)
		{
			RvDE de = concernedItem.getRelatedDE();
			if (de != null)
			{
				de.recalculateInnerFields();
			}
			concernedItem.setDateModified(new Date(), true);	
			concernedItem.fireEvent(RvDEItemEvent.Type.ITEM_GROUP_MODIFIED, false, Long.valueOf(0));
			// Listeners get the final abort flag, after the item's own abort or finish has run.
			concernedItem.fireEvent(RvDEItemEvent.Type.CREATE_MODE_TERMINATED, false, Boolean.valueOf(bAbort));
		}
			
		for (RvPanel panel : m_panels)
		{
			panel.acknowledgeEditModeTerminated();			
		}

		if (groupBrowser() != null)
		{
			groupBrowser().setEnabled(true);
		}
		if (siteBrowser() != null)
		{
			siteBrowser().setEnabled(true);
		}		
		if (m_contSiteNode != null && m_contSiteNode.panelOrtho() != null)
		{
			m_contSiteNode.panelOrtho().acknowledgeEditModeTerminated();
		}
	}

	
	
	public abstract boolean transientDataIsNoWrite(RvTransientData transientData, RvProject owner);

	public void write(DataOutputStream out) throws IOException
	{
	}
	public void read(DataInputStream in) throws IOException
	{
	}
	
	
	/**
	 * The base version has no vector source and always returns null.
	 */
	public RvStructureVector getVectorLayers(String layerPath){return null;}
	
	private RvConfigurationManager 		m_structureVectorManager = new RvConfigurationManager();
	
	/**
	 * Returns null for a key that was never stored or whose uses have all been released.
	 */
	public RvStructureVector getStructureVector(String fullpath_keyfile)
	{
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
			return (RvStructureVector)m_structureVectorManager.getConfigurationItem(fullpath_keyfile);
		
		return null;
	}
	
	public void setStructureVector(String fullpath_keyfile, String fullpath_vectorfile)
	{
		RvStructureVector structV = getVectorLayers(fullpath_vectorfile);
		if (structV != null)
		{
			setStructureVector(fullpath_keyfile, structV);
		}
	}
	
	/**
	 * Always stores a use count of 1, replacing any entry and count already held under this key.
	 */
	public void setStructureVector(String fullpath_keyfile, RvStructureVector structV)
	{
		int nbUsed = 1;
		m_structureVectorManager.setConfigurationItem(fullpath_keyfile, structV, Integer.valueOf(nbUsed));
	}
	
	/**
	 * Counts down one use. The entry is dropped when the count reaches zero, and an unknown key is
	 * ignored.
	 */
	public void unuseStructureVector(String fullpath_keyfile)
	{
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
		{
			int nbUsed = ((Integer)m_structureVectorManager.getConfigurationItemArguments(fullpath_keyfile)).intValue();
			nbUsed--;
			if (nbUsed <= 0)
			{
				m_structureVectorManager.removeConfigurationItem(fullpath_keyfile);
				Rvlog.logger.debug("RvAppState::unuseStructureVector : REMOVED = "+fullpath_keyfile);
			}
			else
			{
				m_structureVectorManager.setConfigurationItemArguments(fullpath_keyfile, Integer.valueOf(nbUsed));
			}
			Rvlog.logger.debug("RvAppState::unuseStructureVector : nbUsed = "+nbUsed+ " - key = "+fullpath_keyfile);
		}
	}
	
	/**
	 * Adds one use to an existing entry, or loads the vector and starts the count at 1. The key,
	 * not the vector file, identifies the entry.
	 */
	public RvStructureVector useStructureVector(String fullpath_keyfile, String fullpath_vectorfile)
	{		
		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
		{
			Integer nb = ((Integer)m_structureVectorManager.getConfigurationItemArguments(fullpath_keyfile));
			nbUsed = nb.intValue();
			nbUsed++;
			m_structureVectorManager.setConfigurationItemArguments(fullpath_keyfile, Integer.valueOf(nbUsed));
		}
		else
		{
			nbUsed = 1;
			// If getVectorLayers returns null, as the base version does, nothing is stored and
			// this method returns null.
			setStructureVector(fullpath_keyfile, fullpath_vectorfile);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+fullpath_keyfile);
		}		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+fullpath_keyfile);
		return getStructureVector(fullpath_keyfile);
	}
	
	/**
	 * When the key is already present, only its count grows. The vector passed in is ignored and
	 * the stored one is returned.
	 */
	public RvStructureVector useStructureVector(String fullpath_keyfile, RvStructureVector structV)
	{		
		int nbUsed = 0;
		if (m_structureVectorManager.containsConfigurationItem(fullpath_keyfile))
		{
			Integer nb = ((Integer)m_structureVectorManager.getConfigurationItemArguments(fullpath_keyfile));
			nbUsed = nb.intValue();
			nbUsed++;
			m_structureVectorManager.setConfigurationItemArguments(fullpath_keyfile, Integer.valueOf(nbUsed));
		}
		else
		{
			nbUsed = 1;
			setStructureVector(fullpath_keyfile, structV);
			Rvlog.logger.debug("RvAppState::useStructureVector : ADDED = "+fullpath_keyfile);
		}		
		Rvlog.logger.debug("RvAppState::useStructureVector : nbUsed = "+nbUsed+ " - key = "+fullpath_keyfile);
		return getStructureVector(fullpath_keyfile);
	}
}
