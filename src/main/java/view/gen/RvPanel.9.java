package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEElement;
import app.deitem.RvDEItemListener;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import javax.swing.JLayeredPane;
import pov.PovRepresentation;
import pov.RvLocator;

import tuples.Matrices;
import tuples.Points;
import ui.immediate.InteractionContext;
import util.gen.RvBoundingBox;
import util.geom.IRvCoordinateSystem;
import util.geom.RvUtilGeom;
import view.pov.IRvMenuProvider;

@SuppressWarnings({"UnnecessaryBoxing", "unused"})
public class RvPanel extends JLayeredPane implements 
    MouseListener, MouseMotionListener, MouseWheelListener, 
    KeyListener, 
    ComponentListener, Transferable, DragGestureListener, DropTargetListener, DragSourceListener,	/* For drop ! */
    RvDEItemListener,
    RvAppStateListener, IRvActionnablePanel, 
    IRvMenuProvider, IRvCanvasProvider, IRvElement4D, IEventConsumer, InteractionContext 
{	

    public static enum MouseWheelMove
    {
          CHANGE_CAMERA_FIELD_OF_VIEW
        , CHANGE_CAMERA_POSITION
        , CHANGE_SCREEN_SCALE
    }

//--------------------------------------------------------------------------------------------------------------------

    public void setBusy(boolean bIsBusy)
    { 
    }
    
    public static class RvStationLoadManager
    {
        public boolean destinationDepthBufferProcessed = false;
        public boolean destinationDepthBufferZProcessed = false;
        public boolean povBranchGroupReady = false;
        public boolean wasLiveEPC = PovRepresentation.DEFAULT_LIVE_EPC;
        
        /**
         * On passe à true quand on commence à charger une nouvelle station
         */
        public boolean bIsBusyLoadingStation = false;
                
        public void startLoading(PovRepresentation povBG,
            String srcDepthBufferKey, RvLocator srcLocator,
            RvLocator destLocator)
        {
            // The readiness flags are cleared at each load so that no flag from the previous
            // station carries over.
            destinationDepthBufferProcessed = false;
            destinationDepthBufferZProcessed = false;
            povBranchGroupReady = false;

            // With a null povBG, wasLiveEPC keeps its value from the previous load.
            if (povBG != null) wasLiveEPC = povBG.isWithLiveEPC();
            
            bIsBusyLoadingStation = true;
        }
    }
    
    public static enum
    DisplayCriteria
    {
        DISPLAY_ALL,
        DISPLAY_WITH_DISTANCE_THRESHOLD,
        DISPLAY_NEAREST_LEVELS_WITH_PLANAR_DISTANCE_THRESHOLD,
        DISPLAY_ATTACHED_SITE_LOCAL_AREAS,
        DISPLAY_NEAREST_SITE_LOCAL_AREAS;
        
        public  static final    String              KEY             = "ITEM DISPLAY DETAILED CRITERIA";
        public  static final    DisplayCriteria     DEFAULT			= DISPLAY_WITH_DISTANCE_THRESHOLD;
        
        /**
         * The index is the ordinal, so reordering or inserting constants changes every stored
         * index.
         */
        public					int					getIndex()		{ return this.ordinal(); }
    }

//--------------------------------------------------------------------------------------------------------------------
    
    @Deprecated 
    protected RvActionPanel m_actionPane		= null;
    

    /**
     * Vrai si un élément modèle est en attente d'édition.
     */
    public boolean isTryingToEdit()
    {
		RvEditContextManager	ecm = RvEditContextManager.getCurrent();
		if (ecm.getTemplateItem() != null) return true;
    	return false;
    }

    /**
     * Vrai si une modification de structure est en cours.
     */
    public boolean isEditing()
    {
        RvEditContextManager ecm = RvEditContextManager.getCurrent();
        if (ecm.getStructureModificationManager() != null) return true;
        return false;
    }
    
    private boolean m_displayActionPanel = false;

    public void enableActionPanel(boolean enable)
    {
        // The flag is kept even when no action pane exists, so displayActionPanel still reports
        // the request.
        m_displayActionPanel = enable;
        if (m_actionPane != null)
            m_actionPane.setVisible(enable);
    }
    
    protected boolean displayActionPanel()
    {
        return m_displayActionPanel;
    }

    protected void focusItemOrPoint(RvDEElement pointOrElementToFocus)
    {
        if (pointOrElementToFocus == null) {
            // With nothing to focus, the field of view is set to three times its minimum, e.g. a
            // minimum of 10 gives 30.
            canvas().setFieldOfView(canvas().fieldOfViewMin() * 3.0);
            return;
        }
        canvas().tryToFitInFOV(pointOrElementToFocus);
    }


    public void lookNorth()
    {
    }

    /**
     * Reset de la vue selon le mouvement de caméra demandé. Cette méthode récupère la bounding box
     * de la sélection, ou à défaut de la scène courante, l'exprime en coordonnées communes, puis
     * la transmet à la méthode qui s'occupe de recaler l'affichage.
     *
     * @param camMov un des mouvements de caméra caractéristiques.
     */
    public void resetView(CanvasMovements camMov)
    {
        // Relative movements never read a bounding box and go straight to the pivot-based
        // placement.
        if (camMov.isRelative())
        {
            resetView(camMov, null); 
            return; 
        }
        
        RvDEElement			selectedElement		= RvSelectionManager.getSelectedElement();
        // The scene box is fetched first and used only when nothing is selected.
        RvBoundingBox		bboxInDataSystem	= canvas().getSceneGraphManager().getCurrentDisplayedItemsBB(true, null);
        Matrices.Mat4d		matDataToCommon		= null;
        if (selectedElement != null)
        {
            matDataToCommon 	= selectedElement.getRelatedProject() != null ? selectedElement.getRelatedProject().getMatDataToCommon(false) : null;
            // An element's influence box replaces the scene box outright. If it is invalid, the
            // method returns below without falling back to the scene box.
            bboxInDataSystem	= selectedElement.getBoundingInfluence();
        }
        // Returning here leaves the camera untouched and sends no move notification and no redraw.
        if (!RvBoundingBox.isValid(bboxInDataSystem)) 
            return;		/* No selection, no scene, nothing to return. */

        // matDataToCommon stays null when nothing is selected or when the selected element has no
        // related project, so the scene box is transformed with a null matrix.
        RvBoundingBox		bboxInCommonSystem = bboxInDataSystem.getTransformedBoundingBox(matDataToCommon);
        if (!RvBoundingBox.isValid(bboxInCommonSystem)) 
            return;		/* Invalid bounding box. */
       
        resetView(camMov, bboxInCommonSystem);
    }

    /**
     * Recale l'affichage selon le mouvement de caméra demandé. Sans bounding box, l'oeil est placé
     * à partir de la distance de visée et du pivot de rotation courants.
     * @param camMov un des mouvements de caméra caractéristiques.
     * @param bboxInCommonSystem la bounding box en coordonnées communes dans laquelle se recadrer, ou null.
     */
    void resetView(CanvasMovements camMov, RvBoundingBox bboxInCommonSystem)
    {
        RvCanvas3D 			canvas 	= canvas();
        Matrices.Mat4d		current	= canvas.getLookAt(null);
        Matrices.Mat4d		matrix	= camMov.getMatrix(current);
        Points.Point3d EyePoint;
        Points.Point3d PivotPoint;

        if (bboxInCommonSystem != null)		/* boundingbox imposée. */
        {
            EyePoint	= camMov.getEyePosition(bboxInCommonSystem, matrix);
            PivotPoint = bboxInCommonSystem.center();
        }
        else
        {
            RvDEElement 	selectedElement = RvSelectionManager.getSelectedElement();
            if (selectedElement != null)
                PivotPoint = selectedElement.getCenterBB().toPoint3d();
            else
                PivotPoint = canvas.getRotationPivot(null);
            // The eye is placed from the pivot still held by the canvas, read before
            // setRotationPivot below. The pivot chosen above only feeds the new distance and the
            // new pivot.
            EyePoint	= camMov.getEyePosition(matrix, canvas.distVisee(), canvas.getRotationPivot(null));
        }
        IRvCoordinateSystem		UCS	= RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();
        
        Matrices.Mat4d		matSystemToCommon = UCS.getProject().getMatSystemToCommon(UCS.getSystemName(), false);
        // Without an eye position, the aiming distance and the pivot keep their values, and only
        // the movement's matrix is applied.
        if (EyePoint != null)
        {
            if (matSystemToCommon != null)
            {
                matSystemToCommon.transform(EyePoint);	/* EyePoint ramené en coordonnées communes. */
            }
            matrix.setTranslation(EyePoint.toVector3d());

            // The eye must already be in common coordinates here, so the distance and the
            // translation use the same system as the pivot.
            final double distance = RvUtilGeom.distance(EyePoint,PivotPoint);
            // The distance is narrowed to float because the canvas stores it that way.
            canvas.setDistVisee((float)distance);
            canvas.setRotationPivot(PivotPoint,null);
        }
        canvas.setLookAt(matrix,null,true);

        /* On prévient l'application qu'il s'est produit un déplacement de la caméra. */
        RvAppState.ifCurrent(as->as.processChangeInApplication(RvAppState.OperationType.MOVE_VIEWER_IN_CURRENT_WINDOW, canvas.panel()));
        forcePanelToRedraw();
    }
}
