package view.gen;

import algo.IRvElement4D;
import app.appstate.RvAppState;
import app.appstate.RvAppStateListener;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemListener;
import app.project.RvProject;
import app.project.RvProjectManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsConfiguration;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import object.misc.RvPovItem;
import object.misc.RvSnapshotItem;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Screen3D;
import org.jogamp.java3d.View;
import org.jogamp.java3d.utils.universe.SimpleUniverse;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import tuples.Points;
import tuples.Vectors;
import ui.immediate.InteractionContext;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvIconHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

import view.gen.RvPanelActionHelper.RvPanelMouseEvent;
import view.keyplan.RvPanelKeyPlan;
import view.pov.IRvMenuProvider;
import view.pov.RvPanelPointOfView;
import view.threed.RvCanvas3DRenderListener;

/**
 * Classe de base des panels pouvant accueillir du contenu 3D.
 */
public class RvPanel extends JLayeredPane implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, Transferable, DragGestureListener, DropTargetListener, DragSourceListener, RvDEItemListener, RvAppStateListener, IRvActionnablePanel, IRvMenuProvider, IRvCanvasProvider, IRvElement4D, IEventConsumer, InteractionContext
{
    private static final DecimalFormat numberFormatter = (DecimalFormat) NumberFormat.getInstance(Locale.getDefault());
    private static final DecimalFormatSymbols numberSymbols = numberFormatter.getDecimalFormatSymbols();

    /**
     * The field is static, so changing it affects every panel at once.
     */
    public static boolean optimizeMouseActions = true;

    /**
     * The keyplan and its icon share this anchor so that the icon replaces the keyplan in place.
     */
    public static final Points.Point2i keyplanAnchor = new Points.Point2i(5, 5);

    protected JButton m_backButton;

    protected RvCursorManager m_cursorMgr = null;

    private boolean oneClickIsActive = false;

    @Deprecated
    protected final RvPanelStateManager m_stateManager = new RvPanelStateManager();

    // Drag and drop
    private DragSource dragSource = null;
    /**
     * This is true while the pointer is over the back button, the keyplan, its icon panel or its
     * button.
     */
    private boolean m_bChildPanelHasFocus = false;

    // Key plan
    boolean m_keyplanIsIconified = false;
    private JPanel m_keyplanIconPanel = null;
    @Nullable
    private RvPanelKeyPlan m_keyplan = null;
    private boolean m_bWithKeyPlan = false;


    @Deprecated
    protected RvActionPanel m_actionPane = null;

    // ==================================================
    // ******* STOCKAGE DES CONFIGURATION GENERALE ******
    // Autres coefficients RICH Frame
    private double m_fovIncrementScaleFactor = 0.9;
    private double m_moveIncrement = 0.01;
    private double m_moveIncrementFromRotationPoint = 0.5;
    private double m_mouseDraggedSensitivityManual = 850000.0;
    private double m_mouseDraggedSensitivityAuto = 5000000.0;
    // ==================================================

    protected RvAppState.PanelContentMode m_contentMode = RvAppState.PanelContentMode.AUTOMATIC;


    protected RvAppState m_appState = null;
    private RvAppState.FrameType m_frameType = RvAppState.FrameType.UNKNOWN;

    @NotNull
    protected RvCanvas3D m_canvas;

    /**
     * This gates forcePanelToRedraw and is cleared in processClosureOperations.
     */
    private boolean m_bIsShown = false;
    private boolean m_mouseZoomIsInvert = false;

    /**
     * Current manipulator recreated as needed for each panel
     */
    @NotNull
    private CameraManipulator m_currentManipulator;

    /** Used for paced rendering */
    private final AtomicBoolean m_redrawScheduled = new AtomicBoolean(false);
    /** Time set after each redraw, used to pace the next one */
    private long m_nextRedraw = 0;

    /**
     * appState may be null, in which case the preferred configuration, no configuration overrides
     * and a 5,000,000-point buffer are used. The keyplan and back button still need it.
     */
    public RvPanel(RvAppState appState,
                   boolean bWithKeyPlan,
                   boolean bPlugToApplication,
                   RvAppState.FrameType frametype
    ) {
        // Définition de l'état général d'application
        m_appState = appState;

        m_bWithKeyPlan = bWithKeyPlan;
        m_frameType = frametype;

        // Formatage habituel des nombres

        numberSymbols.setGroupingSeparator(' ');
        // getDecimalFormatSymbols returns a copy, so the new grouping separator only takes effect
        // once it is set back on the formatter. Both fields are static, so every new panel resets
        // the format for all panels.
        numberFormatter.setDecimalFormatSymbols(numberSymbols);

        RvConfigurationManager paramMgr = null;

        // Gestion d'événements
        if (m_appState != null) {
            paramMgr = m_appState.configurationManager();
            addListener(m_appState);
            m_appState.addListener(this);

            // Each key that is present overrides the matching default field. The stored value must
            // be a Double, or a Boolean for the zoom key, or the cast throws ClassCastException.
            if (paramMgr.containsConfigurationItem("RICH FRAME FOV INCREMENT SCALE FACTOR")) {
                m_fovIncrementScaleFactor = (Double) paramMgr.getConfigurationItem("RICH FRAME FOV INCREMENT SCALE FACTOR");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOVE INCREMENT")) {
                m_moveIncrement = (Double) paramMgr.getConfigurationItem("RICH FRAME MOVE INCREMENT");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOVE INCREMENT FROM ROTATION POINT")) {
                m_moveIncrementFromRotationPoint = (Double) paramMgr.getConfigurationItem("RICH FRAME MOVE INCREMENT FROM ROTATION POINT");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY MANUAL")) {
                m_mouseDraggedSensitivityManual = (Double) paramMgr.getConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY MANUAL");
            }
            if (paramMgr.containsConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY AUTO")) {
                m_mouseDraggedSensitivityAuto = (Double) paramMgr.getConfigurationItem("RICH FRAME MOUSE DRAGGED SENSITIVITY AUTO");
            }
            if (paramMgr.containsConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL")) {
                m_mouseZoomIsInvert = (Boolean) paramMgr.getConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL");
            }
        }

        // This listener is registered even without an application state.
        addListener(RvSelectionManager.getCurrent());

        m_cursorMgr = new RvCursorManager(m_appState);

        // Configuration graphique du canvas 3D
        GraphicsConfiguration config = null;
        try {
            if (appState != null) {
                Rvlog.logger.info("RvPanel : création de l'univers 3D pour les vues panoramiques...");
                config = appState.getUniverseConfig();

            } else {
                config = SimpleUniverse.getPreferredConfiguration();
            }
        } catch (Exception e1) {
            // On failure config stays null, and construction goes on with it for both the
            // on-screen and offscreen canvases.
            Rvlog.logger.error(Rvlog.toString(e1));
            Rvlog.logger.error("erreur de création de RvPanel SimpleUniverse : " + e1.getMessage());
        }

        Rvlog.logger.info("Création de RvPanel SimpleUniverse OK.");

        m_canvas = new RvCanvas3D(config, false, paramMgr, this);
        if (bPlugToApplication) {
            // Only plugged panels follow project and selection changes.
            RvProjectManager.getCurrent().addProjectListener(m_canvas.getSceneGraphManager());
            RvSelectionManager.getCurrent().addSelectionListener(m_canvas.getSceneGraphManager());
        }

        m_canvas.addMouseListener(this);
        m_canvas.addMouseMotionListener(this);
        m_canvas.addMouseWheelListener(this);
        m_canvas.addKeyListener(this);

        // ***** Curseur initial
        m_canvas.setCursor(this.m_cursorMgr.getRvCursorById(RvCursorManager.defaultCursorKey).cursor());



        // Création du Canvas offscreen
        Canvas3D offsetCanvas = new Canvas3D(config, true);

        Screen3D sOn = m_canvas.getScreen3D();
        Screen3D sOff = offsetCanvas.getScreen3D();

        // An offscreen Canvas3D needs its Screen3D size and physical dimensions set before it can
        // render. They are copied from the on-screen canvas so both have the same proportions.
        sOff.setSize(sOn.getSize());
        sOff.setPhysicalScreenWidth(sOn.getPhysicalScreenWidth());
        sOff.setPhysicalScreenHeight(sOn.getPhysicalScreenHeight());

        View v = m_canvas.getView();
        // Attaching the offscreen canvas to the on-screen canvas's View makes it render the same
        // viewpoint.
        v.addCanvas3D(offsetCanvas);

        m_canvas.setOffScreenCanvas(offsetCanvas);

        // Affichage... ou pas
        if (m_frameType == RvAppState.FrameType.POV && RvGraphicalSettings.SETTING_NAVIGATION_PANEL_PANO){
            // In a JLayeredPane each plain add goes beneath the components already in the same
            // layer. The expand panel is therefore added first so it stays above the action panel.
            m_actionPane = new RvActionPanel(0, m_appState, this);

            // Ajout des composant dans le bon Z ordering
            add(m_actionPane.getActionPanelToExpand());
            add(m_actionPane);
        }
        if (m_frameType == RvAppState.FrameType.VIEW3D && RvGraphicalSettings.SETTING_NAVIGATION_PANEL_3D) {
            m_actionPane = new RvActionPanel(0, m_appState, this);
            // Only the 3D view starts with its toolbar expanded.
            m_actionPane.setActionToolBarIconified(false);

            // Ajout des composant dans le bon Z ordering
            add(m_actionPane.getActionPanelToExpand());
            add(m_actionPane);
        }

        // Bouton de retour en arrière
        if (m_bWithKeyPlan) {

            String iconPath = "";
            String actionCmd = null;
            RvTranslation tooltip = new RvTranslation("Retourner à la station précédente");
            Action action = new AbstractAction("") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    backInHistory();
                }
            };
            // With bWithKeyPlan set, appState must not be null, because its configuration manager
            // is read here and for the keyplan icon without a check.
            List<String> m_backButtonIcons = ButtonFeatures.createIconStates((String) m_appState.configurationManager().getConfigurationItem("BACK_BUTTON_ICON_UNSELECTED"));

            // Construction du bouton de retour arrière
            m_backButton = ButtonFeatures.createButton(new RvTranslation("Retour en arrière"), m_backButtonIcons, iconPath,
                    actionCmd, action, tooltip, 32);

            // Hovering a child component sets m_bChildPanelHasFocus and shows a hand cursor.
            // Leaving always restores CROSS, whatever cursor was active before.
            m_backButton.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());

                }
            });


            add(m_backButton);
        }

        // Construction des keyplans...
        if (m_bWithKeyPlan) {
            // Construction du panel de la keyplan
            m_keyplan = new RvPanelKeyPlan(m_appState, null, this);
            m_keyplan.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());

                }
            });
            m_keyplan.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.ORANGE));
            m_keyplan.setBounds(keyplanAnchor.x, keyplanAnchor.y, 200, 200);
            m_keyplan.setWithBackButton(false);

            // Pré-réglages de la keyplan
            m_keyplan.setAllowTranslate(true);
            m_keyplan.setParentPanel(this);
            add(m_keyplan);

            // Construction du panel de l'icone keyplan
            m_keyplanIconPanel = new JPanel();
            m_keyplanIconPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
                }
            });
            m_keyplanIconPanel.setLayout(new BorderLayout());
            m_keyplanIconPanel.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, Color.ORANGE));
            JButton button = new JButton();
            button.setIcon(RvIconHelper.setImageIcon("", m_appState.configurationManager().getString("COLLAPSED", "APPICONS/collapse_icon"), 32));
            m_keyplanIconPanel.add(button);
            // The icon uses the same anchor as the keyplan, so the 32×32 icon takes the keyplan's
            // top-left corner. It stays hidden until the keyplan is iconified.
            m_keyplanIconPanel.setBounds(keyplanAnchor.x, keyplanAnchor.y, 32, 32);
            m_keyplanIconPanel.setVisible(false);
            // Restoring reverses iconification: it hides the icon, shows the keyplan and clears
            // the flag.
            button.addActionListener((ActionEvent evt) -> {
                m_keyplanIconPanel.setVisible(false);
                m_keyplan.setVisible(true);
                m_keyplanIsIconified = false;
            }
            );
            // The button fills the icon panel, and moving onto it fires mouseExited on the panel.
            // The button therefore sets the focus flag and hand cursor back itself.
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    m_bChildPanelHasFocus = true;
                    m_canvas.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    m_bChildPanelHasFocus = false;
                    m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
                }
            });
            add(m_keyplanIconPanel);
        }

        // Champs de l'info tooltip : position et distance
        ArrayList<RvConfigurationManager> fieldMgr = new ArrayList<RvConfigurationManager>();
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("LABEL PREFIX", "Position :");
        mgr.setConfigurationItem("METHOD TO CALL", "getStringEyeCoordinates");
        mgr.setConfigurationItem("OBJECT TO CALL", this);
        fieldMgr.add(mgr);

        mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("LABEL PREFIX", "Distance :");
        mgr.setConfigurationItem("METHOD TO CALL", "getStringDistanceFromCursor3DToEye");
        mgr.setConfigurationItem("OBJECT TO CALL", this);
        fieldMgr.add(mgr);


        addComponentListener(this);
        dragSource = DragSource.getDefaultDragSource();
        DragGestureRecognizer dgr = dragSource.createDefaultDragGestureRecognizer(
                this,
                DnDConstants.ACTION_COPY_OR_MOVE,
                this);
        dgr.setSourceActions(dgr.getSourceActions() & ~4);
        // Constructing the DropTarget registers it on this component, so no reference needs to be
        // kept.
        @SuppressWarnings("unused")
        DropTarget dropTarget = new DropTarget(this, this);

        // Any rendering changes we need to make go here.
        canvas().addRenderListener(this::onRenderPhase);


        // Set point cloud buffer size
        final int nb = appState == null ? 5000000 : 1000000 * appState.getPointCloudMaxDisplayedMillions();
        // This is the capacity in points: 5,000,000 without an application state, otherwise one
        // million per configured unit. For example, 3 gives 3,000,000, and values above 2147
        // overflow int.
        setNbPointsMaxAllowed(nb);

        // Set the default/bootstrap Manipulator
        m_currentManipulator = CameraManipulator.initialize(this, CameraManipulator.ManipTypes.NONE);
    }

    /**
     * Replaces the current {@link CameraManipulator} with a new one of the type specified.
     * The current one is stopped first.
     *
     * @param type Type of manipulator to use
     */
    protected final void setMovementType(CameraManipulator.ManipTypes type) {
        // The old manipulator is stopped before it is replaced. m_currentManipulator is set in the
        // constructor and is never null afterwards.
        m_currentManipulator.stop();
        m_currentManipulator = CameraManipulator.initialize(this, type);
    }

    /**
     * This is the base hook for canvas render phases. It returns false here, and subclasses
     * override it.
     */
    protected boolean onRenderPhase(RvCanvas3DRenderListener.Phases phase) {
        return false;
    }

    /**
     * Navigation dans l'historique du panel
     *
     * @param howMany déplacement dans l'historique, peut être aussi bien négatif que positif.
     */
    public void moveInHistory(int howMany) {
    }

    /**
     * Retour en arrière dans l'historique du panel, c'est juste une méthode de commodité pour utilisation dans
     * le type de menu ACTION
     */
    public void backInHistory() {
        // This steps back by one. It has no effect unless a subclass overrides moveInHistory.
        moveInHistory(-1);
    }

    /**
     * Purement et simplement en avant...
     */
    public void forwardInHistory() {
        moveInHistory(1);
    }

    /**
     * Détermine l'axe vertical par défaut dans le cas d'une vue clinomètre plate
     *
     * @return un vecteur déterminant l'axe vertical par défaut (0,1,0 par défaut ; Y canonique)
     */
    public Vectors.Vector3d defaultVerticalAxis() {
        return new Vectors.Vector3d(0, 1, 0);
    }

    // Méthodes concrètes communes à la gestion des items


    // ******************* MÉTHODES D'INTERFACE

    /**
     * Définit les items qui seront affichés à la demande dans
     * le panel. Cette méthode n'agit pas si le panel est en
     * mode d'affichage automatique.
     *
     * @param itemsToDisplayProjectSameProject Liste des items à afficher.
     * @param project                          L'origine des items
     * @param bAddToCurrentlyDisplayedItems    si vrai alors l'ensemble des items à afficher s'ajoute à ceux
     *                                         qui sont actuellement affichés. Sinon c'est une nouvelle liste
     *                                         d'items à afficher.
     */
    public void setItemsToDisplayManual(Set<RvDEItem> itemsToDisplayProjectSameProject, RvProject project, boolean bAddToCurrentlyDisplayedItems) {
        // Outside MANUAL mode the call is ignored silently, and the canvas keeps its current
        // items.
        if (m_contentMode != RvAppState.PanelContentMode.MANUAL) return;

        m_canvas.setItemsToDisplayManual(itemsToDisplayProjectSameProject, project, bAddToCurrentlyDisplayedItems);
    }

    /**
     * Fin du mode d'édition : remet le curseur CROSS s'il n'est pas déjà actif.
     */
    public void acknowledgeEditModeTerminated() {
        // Cursors are compared by id, so CROSS is only set when a different cursor is active.
        if (!m_cursorMgr.getRvCursorId(m_canvas.getCursor()).equals(m_cursorMgr.getRvCursorById("CROSS").id()))
            m_canvas.setCursor(m_cursorMgr.getRvCursorById("CROSS").cursor());
    }

    //******** Interface RvDEItemListener
    public void acknowledgeItemSelectionChange() {
    }

    /**
     * Marque le panel comme allant être détruit et ferme son canvas.
     */
    public void processClosureOperations() {
        Rvlog.logger.debug("Closing panel" + customName());
        // This is cleared before the canvas closes so that forcePanelToRedraw returns early from
        // then on.
        m_bIsShown = false;
        m_canvas.closeMe();
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_WHEEL_MOVED);
        me.mouseWheelScrollType = e.getScrollType();
        me.mouseWheelUnitsToScroll = e.getUnitsToScroll();
        RvPanelActionHelper.pushEvent(me, e);
        // The event is always queued. With optimization off it is also handled at once, so both
        // paths see it.
        if (!optimizeMouseActions) handleRvMouseEvent_mouseWheelMoved(me);
    }

    public void optimizeRendering() {
    }

    // MouseMotionListener

    @Override
    public void mouseDragged(MouseEvent e) {
        setMousePosition(e.getX(), e.getY());
        RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_DRAGGED);
        RvPanelActionHelper.pushEvent(me, e);
        // This is queued and, with optimization off, also handled immediately, as for the wheel.
        if (!optimizeMouseActions) handleRvMouseEvent_mouseDragged(me);
    }

    public void pauseRenderingOptimization() {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        setMousePosition(e.getX(), e.getY());
        RvPanelMouseEvent me = makeMouseEvent(e, RvPanelMouseEvent.Type.MOUSE_MOVED);
        RvPanelActionHelper.pushEvent(me, e);
        // The same double path as for drag applies here.
        if (!optimizeMouseActions) handleRvMouseEvent_mouseMoved(me);
    }

    /**
     * Schedules a redraw of the panel if it is shown and no redraw is already scheduled.
     */
    public void forcePanelToRedraw() {
        // Hidden panels never schedule a redraw.
        if (!isShown())
            return;

        // Only the caller that flips the flag from false to true schedules a redraw, so a burst of
        // requests collapses into one pending redraw.
        if (m_redrawScheduled.compareAndSet(false, true)) {
            final long now = System.currentTimeMillis();
            long delay = 0;
            if (now > this.m_nextRedraw)
                delay = (long) (1E06 * (m_nextRedraw - now));
            RvPanelActionHelper.callLater(this::forcePanelToRedraw_, delay, 100000);
        }

        if (m_redrawScheduled.get())
            return;
    }

    private synchronized void forcePanelToRedraw_() {
        try {
            RvGraphicalSettings.SETTING_REDRAW_METHOD.accept(this);
        } finally {
            // Clearing the flag in finally means a failing redraw cannot leave it set; if it
            // stayed set, every later forcePanelToRedraw call would skip scheduling.
            m_redrawScheduled.set(false);
            m_nextRedraw = System.currentTimeMillis() + 33; // Delay 1-2 frames
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The click type is chosen by oneClickIsActive alone, not by the event's click count.
        RvPanelMouseEvent.Type type = oneClickIsActive ? RvPanelMouseEvent.Type.MOUSE_DOUBLE_CLICKED : RvPanelMouseEvent.Type.MOUSE_CLICKED;
        RvPanelMouseEvent me = makeMouseEvent(e, type);
        // Unlike wheel, drag and move events, a click takes exactly one path: it is either queued
        // or handled now.
        if (optimizeMouseActions)
            RvPanelActionHelper.pushEvent(me, e);
        else
            handleRvMouseEvent_mouseClicked(me);
    }


    /**
     * e may be null. Every event holds a reference to this panel's single state manager.
     */
    private RvPanelMouseEvent makeMouseEvent(@Nullable MouseEvent e, RvPanelMouseEvent.Type type) {
        RvPanelMouseEvent me = new RvPanelMouseEvent(e);
        me.eventType = type;
        me.sourcePanel = this;
        me.state = m_stateManager;
        return me;
    }

    /**
     * Déplace la "caméra" vers la station survolée, ou affiche le snapshot survolé.
     *
     * @param allowUserToChoosePovPanel <code>vrai</code> si l'utilisateur a encore son mot à dire sur le type de station choisi.
     * @return <code>vrai</code> si un déplacement ou un affichage a eu lieu.
     */
    protected boolean moveToHighlightedLocator(boolean allowUserToChoosePovPanel) {
        if (m_stateManager.highlightedPovItem != null) {
            RvPovItem hoveredStationItem = m_stateManager.highlightedPovItem;
            // Sur le camembert, seul un autre item POV survolé permet de changer de vue
            Object pickDetail = m_stateManager.pickManager.pickedDetailStation;
            if (pickDetail instanceof RvPanelPointOfView) {
                Rvlog.logger.debug("On est sur le camembert : on n'autorise pas le changement de vue");
                // On the pie menu, the view changes only when a POV item other than the
                // highlighted one is hovered.
                if (!(m_stateManager.hoveredItem instanceof RvPovItem) || m_stateManager.hoveredItem == hoveredStationItem) {
                    return false;
                } else {
                    hoveredStationItem = (RvPovItem) m_stateManager.hoveredItem;
                }
            }

            // A null locator is handled by moveToLocator, which logs it and returns false.
            return moveToLocator(hoveredStationItem.locator(), allowUserToChoosePovPanel);
        } else if (m_stateManager.hoveredItem instanceof RvSnapshotItem) {
            // Snapshots are considered only when no POV item is highlighted, and m_appState must
            // be non-null here.
            RvSnapshotItem snapshotItem = (RvSnapshotItem) m_stateManager.hoveredItem;
            m_appState.showSnapshot(snapshotItem, null, null, this);
            return true;
        }
        return false;
    }

    /**
     * Déplace "la caméra" dans un locator passé en paramètre
     *
     * @return <code>vrai</code> si <code>loc</code> a bien été passé.
     */
    private boolean moveToLocator(@Nullable RvLocator loc, boolean allowUserToChoosePovPanel) {
        if (loc == null) {
            Rvlog.logger.error("Cannot navigate to null locator");
            return false;
        }

        // allowUserToChoosePovPanel only matters for POV locators; POIs ignore it.
        if (loc.isPOI()) {
            moveToPOI(loc);
        } else {
            moveToPOV(loc, allowUserToChoosePovPanel);
        }
        return true;
    }


}
