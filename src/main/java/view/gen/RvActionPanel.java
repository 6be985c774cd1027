/*
 * Builds a navigation toolbar of icon buttons that drive the camera and display of an owning
 * RvPanel. It also builds a separate one-button strip that is shown while the toolbar is
 * collapsed. The constructor builds both strips, adds only the toolbar to this container, and
 * exposes the collapsed strip through a getter. setActionToolBarIconified swaps which of the two
 * is visible. Frames of type VIEW3D get extra buttons for preset views, projection, point cloud
 * display and stations, and UpdateButtonStates recomputes their selected state and tooltips from
 * the project manager and the 3D panel.
 */
package view.gen;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import tasks.RvTask;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.dialogs.RvClippingBox;
import util.gen.RvBoundingBox;

import view.threed.RvPanel3D;

/**
 * The listener interfaces are implemented with empty bodies at the end of the class, so any event
 * delivered to this object itself has no effect; all real behaviour lives in the per-button
 * adapters built in createToolbar.
 */
public class RvActionPanel extends Container
        implements MouseListener, MouseMotionListener, MouseWheelListener, KeyListener, ComponentListener, ItemListener, ActionListener {

    /* the orientation of the actionPanel (0 ==> horizontal / 1 ==> vertical) */
    private int m_orientation = 0;

    /**
     * Read only by UpdateButtonStates, where a null value makes the whole refresh a no-op.
     */
    private RvAppState m_appState;

    /* the panel owner of panelMouveCamera */
    private RvPanel m_parentPanel;

    /* the size of the image of the icons and panel */
    private int m_iconSize = 30;

    /* nb of buttons */
    private int m_nbButtons = 0;

    /* the panel toolbar action to move the camera */
    private JPanel m_panelToolBarAction;

    /* the second panel to display when it is iconified */
    private JPanel m_actionPanelToExpand;

    /* true if the panel is iconified */
    private boolean m_actionPanelIsIconified = true;

    /* button for cloud */
    private JButton m_buttonSwitchDisplayCloud;

    /* Button to switch orthographic view */
    private JButton m_buttonSwitchOrtho;

    /* Button to clip the point cloud */
    private JButton m_buttonClip;

    /**
     * Together with m_motorBB, decides whether the clip button shows as selected: either one being
     * non-null is enough.
     */
    private RvClippingBox m_clippingBoxPanel;

    /* Button to show or hide the stations */
    private JButton m_buttonShowEyes;

    /* bounding box of selected motors */
    private RvBoundingBox m_motorBB;

    // Called when projection mode changes
    public void onProjectionModeChanged(RvCanvas3D.ProjectionMode projMode) {
        // The ortho button is only created for VIEW3D frames, so in other frames this call has
        // nothing to update.
        if (m_buttonSwitchOrtho != null) {
            // Keeps the toggle in step when the projection changes from elsewhere: ORTHOGRAPHIC
            // shows it selected, and PERSPECTIVE or any other mode shows it unselected.
            m_buttonSwitchOrtho.setSelected(projMode == RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
        }
    }

    public int getIconSize() {
        return m_iconSize;
    }

    public JPanel getActionPanelToExpand() {
        return m_actionPanelToExpand;
    }

    public boolean getActionPanelIsIconified() {
        return m_actionPanelIsIconified;
    }

    /**
     * Returns the owning panel typed as a plain Component, the same object that receives every
     * cursor change made by the buttons.
     */
    public Component getParentComponent() {
        return m_parentPanel;
    }

    /**
     * Constructeur
     *
     * @param orientation the orientation of the panel (horizontal : 0 / vertical: 1)
     * @param appState    the application state
     * @param panel       the panel owner of panelMouveCamera
     */
    public RvActionPanel(int orientation, RvAppState appState, RvPanel panel) {
        // The parent panel must be stored before the two builder calls below, because
        // createToolbar reads its frame type and createActionPanelToExpend reads its custom
        // colour.
        m_orientation = orientation;
        // Stored before createToolbar runs, because createToolbar ends with UpdateButtonStates,
        // which returns early while the app state is still null.
        m_appState = appState;
        m_parentPanel = panel;

        setLayout(new BorderLayout());
        m_panelToolBarAction = createToolbar();
        m_actionPanelToExpand = createActionPanelToExpend();
        // Only the toolbar is placed in this container; the collapsed strip is left for the caller
        // to place through getActionPanelToExpand.
        add(m_panelToolBarAction, BorderLayout.CENTER);
        // A null background makes this AWT container inherit its parent's background colour.
        setBackground(null);
        // The preferred size is a single icon square of 30 by 30, whatever the orientation or the
        // number of buttons.
        setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        setVisible(true);
    }

    /**
     * Define the internal part of the action panel
     *
     * @return the panel containing the buttons
     */
    public JPanel createToolbar() {

        JPanel panelToolBarAction = new JPanel();
        // The orientation value is used directly as the BoxLayout axis: 0 is X_AXIS (a horizontal
        // row) and 1 is Y_AXIS (a vertical column). BoxLayout rejects other values with an
        // AWTError.
        panelToolBarAction.setLayout(new BoxLayout(panelToolBarAction, m_orientation));
        String iconPath = "icons/actionpane/";

        List<String> iconStates = ButtonFeatures.createIconStates("deplierGauche.png");
        JButton buttonCollapse = ButtonFeatures.createButton(RvTranslation.EMPTY, iconStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.0"), m_iconSize);
        // m_nbButtons counts every button built, not every button added to the panel. Other frame
        // types end at 7, and VIEW3D frames reach 14.
        m_nbButtons++;
        buttonCollapse.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        panelToolBarAction.add(buttonCollapse);
        // The collapse button reacts through its action event, while the expand button in the
        // other strip reacts on mouse press.
        buttonCollapse.addActionListener(e -> setActionToolBarIconified(true));
        buttonCollapse.addMouseListener(new MouseAdapter() {
            /* surcharge des evenement souris pour le bouton */
            public void mouseEntered(MouseEvent event) {
                m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                m_parentPanel.setCursor((RvCursorManager.defaultCursorKey));
            }
        });

        List<String> buttonLefticonStates = ButtonFeatures.createIconStates("arrowLeft.png");
        JButton buttonLeft = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonLefticonStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.1"), m_iconSize);
        m_nbButtons++;
        buttonLeft.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        panelToolBarAction.add(buttonLeft);

        // Arrow and zoom buttons act on mouse press rather than click, so each press applies
        // exactly one step of the matching camera move.
        buttonLeft.addMouseListener(makeListener(CameraManipulator.MoveActionType.MOVE_LEFT));

        List<String> buttonUpiconStates = ButtonFeatures.createIconStates("arrowUp.png");
        JButton buttonUp = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonUpiconStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.2"), m_iconSize);
        m_nbButtons++;
        buttonUp.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        panelToolBarAction.add(buttonUp);

        buttonUp.addMouseListener(makeListener(CameraManipulator.MoveActionType.MOVE_UP));

        List<String> buttonDowniconStates = ButtonFeatures.createIconStates("arrowDown.png");
        JButton buttonDown = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonDowniconStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.3"), m_iconSize);
        m_nbButtons++;
        buttonDown.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        panelToolBarAction.add(buttonDown);

        buttonDown.addMouseListener(makeListener(CameraManipulator.MoveActionType.MOVE_DOWN));

        List<String> buttonRighticonStates = ButtonFeatures.createIconStates("arrowRight.png");
        JButton buttonRight = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonRighticonStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.4"), m_iconSize);
        m_nbButtons++;
        buttonRight.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        panelToolBarAction.add(buttonRight);

        buttonRight.addMouseListener(makeListener(CameraManipulator.MoveActionType.MOVE_RIGHT));

        List<String> buttonZoomiconStates = ButtonFeatures.createIconStates("plus.png");
        JButton buttonZoom = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonZoomiconStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.5"), m_iconSize);
        m_nbButtons++;
        buttonZoom.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        panelToolBarAction.add(buttonZoom);

        buttonZoom.addMouseListener(makeListener(CameraManipulator.MoveActionType.MOVE_FORWARD));

        List<String> buttonDezoomiconStates = ButtonFeatures.createIconStates("moins.png");
        JButton buttonDezoom = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonDezoomiconStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.6"), m_iconSize);
        m_nbButtons++;
        buttonDezoom.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
        panelToolBarAction.add(buttonDezoom);

        buttonDezoom.addMouseListener(makeListener(CameraManipulator.MoveActionType.MOVE_BACKWARD));

        // Everything from here to the end of this block exists only in VIEW3D frames.
        // UpdateButtonStates relies on the cloud and stations buttons created here whenever the
        // parent is an RvPanel3D.
        if (m_parentPanel.frameType() == RvAppState.FrameType.VIEW3D) {
            List<String> buttonZoomAlliconStates = ButtonFeatures.createIconStates("extendedZoom.png");
            JButton buttonZoomAll = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonZoomAlliconStates,
                    iconPath, "", null, new RvTranslation("NavigationToolbar.extendedZoom"), m_iconSize);
            m_nbButtons++;
            buttonZoomAll.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
            panelToolBarAction.add(buttonZoomAll);

            buttonZoomAll.addMouseListener(new MouseAdapter() {// surcharge des evenement souris pour le bouton
                public void mousePressed(MouseEvent e) {
                    // Acts on press, like the arrow buttons, and restores the camera position
                    // through the owning panel.
                    m_parentPanel.resetCameraPosition();
                }

                public void mouseEntered(MouseEvent event) {
                    m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                public void mouseExited(MouseEvent e) {
                    m_parentPanel.setCursor(RvCursorManager.defaultCursorKey);
                }
            });

            List<String> buttonViewFaceiconStates = ButtonFeatures.createIconStates("cubeFace.png");
            JButton buttonViewFace = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonViewFaceiconStates,
                    iconPath, "", null, new RvTranslation("RvActionPanel.ttc.8"), m_iconSize);
            m_nbButtons++;
            buttonViewFace.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
            panelToolBarAction.add(buttonViewFace);

            // The preset view buttons use the CanvasMovements overload of makeListener, which
            // calls resetView instead of applying a relative move.
            buttonViewFace.addMouseListener(makeListener(CanvasMovements.FRONT));

            List<String> buttonViewRighticonStates = ButtonFeatures.createIconStates("cubeDroit.png");
            JButton buttonViewRight = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonViewRighticonStates,
                    iconPath, "", null, new RvTranslation("RvActionPanel.ttc.9"), m_iconSize);
            m_nbButtons++;
            buttonViewRight.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
            panelToolBarAction.add(buttonViewRight);

            buttonViewRight.addMouseListener(makeListener(CanvasMovements.RIGHT));

            List<String> buttonViewAboveiconStates = ButtonFeatures.createIconStates("cubeHaut.png");
            JButton buttonViewAbove = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonViewAboveiconStates,
                    iconPath, "", null, new RvTranslation("RvActionPanel.ttc.10"), m_iconSize);
            m_nbButtons++;
            buttonViewAbove.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
            panelToolBarAction.add(buttonViewAbove);

            buttonViewAbove.addMouseListener(makeListener(CanvasMovements.UP));

            List<String> buttonSwitchOrthoiconStates = ButtonFeatures.createIconStates("perspectOrtho.png");
            m_buttonSwitchOrtho = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonSwitchOrthoiconStates, iconPath,
                    "", null, new RvTranslation("RvActionPanel.ttc.11"), m_iconSize);
            m_nbButtons++;
            m_buttonSwitchOrtho.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
            panelToolBarAction.add(m_buttonSwitchOrtho);

            m_buttonSwitchOrtho.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // The casts further down need an RvPanel3D, so for any other panel type the
                    // click does nothing and the projection stays unchanged.
                    if (!(m_parentPanel instanceof RvPanel3D))
                        return;

                    boolean bWithDirectionalLight = false;

                    // Toggles between the two modes. Going to ORTHOGRAPHIC turns directional
                    // lights on, and any other current mode switches back to PERSPECTIVE with them
                    // off.
                    if (m_parentPanel.projectionMode() == RvCanvas3D.ProjectionMode.PERSPECTIVE) {
                        m_parentPanel.setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
                        bWithDirectionalLight = true;
                    } else {
                        m_parentPanel.setProjectionMode(RvCanvas3D.ProjectionMode.PERSPECTIVE);
                        bWithDirectionalLight = false;
                    }

                    // update shading mode
                    ((RvPanel3D) m_parentPanel).canvas().setWithDirectionalLights(bWithDirectionalLight);

                    // Update items and redraw
                    ((RvPanel3D) m_parentPanel).canvas().updateItemsAndOctreeNodesDisplayed(false);
                }

                public void mouseEntered(MouseEvent event) {
                    m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                }

                public void mouseExited(MouseEvent e) {
                    m_parentPanel.setCursor((RvCursorManager.defaultCursorKey));
                }
            });

            // Two icon names are given here, unlike the single-state buttons above, so this button
            // has separate images for its unselected and selected states.
            List<String> m_buttonSwitchDisplayCloudiconStates = ButtonFeatures.createIconStates("cloud.png",
                    "cloud_blue.png");
            m_buttonSwitchDisplayCloud = ButtonFeatures.createButton(RvTranslation.EMPTY, m_buttonSwitchDisplayCloudiconStates,
                    iconPath, "", null, new RvTranslation("RvActionPanel.ttc.toggleFreeView"), m_iconSize);
            m_buttonSwitchDisplayCloud.setPreferredSize(new Dimension(m_iconSize, m_iconSize));
            m_nbButtons++;
            // Because m_parentPanel is declared as RvPanel, this test passes whenever the field is
            // non-null; the final locals let the listener below capture the panel and the manager.
            if (m_parentPanel instanceof RvPanel) {
                final RvPanel panel = m_parentPanel;
                final RvProjectManager projectManager = RvProjectManager.getCurrent();
                final boolean hasOctree = projectManager.hasPointCloudOctrees(false);
                // The initial selection uses hasPointCloudOctrees(false); the click handler below
                // uses hasPointCloudOctrees(true) to decide whether it may toggle.
                m_buttonSwitchDisplayCloud.setSelected(hasOctree && panel.isSomeMainCampaignPointCloudsDisplayed());
                panelToolBarAction.add(m_buttonSwitchDisplayCloud);

                m_buttonSwitchDisplayCloud.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Octree presence is read again on each click rather than taken from
                        // the build time value. A click toggles display only once octrees report as
                        // loaded. Before that it starts loading them, and with neither it does
                        // nothing.
                        final boolean hasLoadedOctrees = projectManager.hasPointCloudOctrees(true);
                        if (hasLoadedOctrees) {
                            // Do toggle view
                            panel.doDisplayMainCampaignPointClouds(!panel.isSomeMainCampaignPointCloudsDisplayed());
                            e.consume();
                        } else if (RvProjectManager.getCurrent().hasPointCloudOctrees(false)) {
                            // Load the octrees
                            RvTask task = new RvTask();
                            RvProjectManager.getCurrent().initializePointClouds(task);
                            // The button stays disabled while loading. UpdateButtonStates enables
                            // it again according to hasPointCloudOctrees(false) the next time it
                            // runs.
                            m_buttonSwitchDisplayCloud.setEnabled(false);
                            m_buttonSwitchDisplayCloud.setToolTipText(RvTranslation.getString("RvActionPanel.ttc.PointCloudisLoading"));
                        }
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        // Press and release are consumed as well as the click, marking every stage
                        // of the gesture as handled for any later listener that checks isConsumed.
                        e.consume();
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        e.consume();
                    }

                    public void mouseEntered(MouseEvent event) {
                        m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    }

                    public void mouseExited(MouseEvent e) {
                        m_parentPanel.setCursor((RvCursorManager.defaultCursorKey));
                    }
                });
            }

            m_buttonShowEyes = new javax.swing.JButton();
            // This button takes its two state icons from the icons/toolbar/ folder rather than the
            // actionpane folder used by every other button.
            List<String> m_buttonShowEyesiconStates = ButtonFeatures.createIconStates("MasqueStation.png", "MasqueStation_OB.png");
            m_buttonShowEyes = ButtonFeatures.createButton(
                    RvTranslation.EMPTY, m_buttonShowEyesiconStates, "icons/toolbar/", "",
                    null, new RvTranslation("RvActionPanel.ttc.clip"), m_iconSize);
            m_nbButtons++;
            m_buttonShowEyes.setPreferredSize(new Dimension(m_iconSize, m_iconSize));

            // Only an RvPanel3D can show stations, so for other panels the button is built and
            // counted but never added to the toolbar.
            if (m_parentPanel instanceof RvPanel3D) {
                final RvPanel3D rvPanel3D = (RvPanel3D) m_parentPanel;
                panelToolBarAction.add(m_buttonShowEyes);
                m_buttonShowEyes.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent me) {
                        // Flips the current stations flag rather than following the button's own
                        // selected state, so button and panel cannot drift apart.
                        boolean val = rvPanel3D.isEnabledShowPointsOfView();
                        rvPanel3D.setShowPointsOfViewEnabled(!val, true);
                        me.consume();
                        // Refreshes selection and tooltip right away, so the tooltip flips between
                        // the hide and display texts after each click.
                        UpdateButtonStates();
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        e.consume();
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        e.consume();
                    }

                    public void mouseEntered(MouseEvent e) {
                        m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    }

                    public void mouseExited(MouseEvent e) {
                        m_parentPanel.setCursor((RvCursorManager.defaultCursorKey));
                    }
                });
            }
        }

        // Runs once the buttons exist so their initial selection and tooltips match the project;
        // the tooltip keys passed at creation are replaced here for the cloud and stations
        // buttons.
        UpdateButtonStates();

        return panelToolBarAction;
    }

    /**
     * Builds the shared listener for relative camera moves: each press applies the given move to
     * the owning panel, and hovering swaps the cursor.
     */
    private MouseAdapter makeListener(CameraManipulator.MoveActionType move) {
        return new MouseAdapter() {
            /* surcharge des evenement souris pour le bouton */
            public void mousePressed(MouseEvent e) { move.apply(m_parentPanel); }
            public void mouseEntered(MouseEvent event) { m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR)); }
            public void mouseExited(MouseEvent e) { m_parentPanel.setCursor(RvCursorManager.defaultCursorKey); }
        };
    }

    /**
     * Same shape as the move listener above, but a press resets the view to the given preset
     * through the owning panel.
     */
    private MouseAdapter makeListener(CanvasMovements move) {
        return new MouseAdapter() {
            /* surcharge des evenement souris pour le bouton */
            public void mousePressed(MouseEvent e) { m_parentPanel.resetView(move); }
            public void mouseEntered(MouseEvent event) { m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR)); }
            public void mouseExited(MouseEvent e) { m_parentPanel.setCursor(RvCursorManager.defaultCursorKey); }
        };
    }

    /**
     * Recomputes toggle state from the project manager and the 3D panel. It is called after
     * toolbar creation, after a stations click and on every expand.
     */
    public void UpdateButtonStates() {
        if (m_appState == null)
            return;

        final RvProjectManager manager = RvProjectManager.getCurrent();
        final IRvProject project = manager.getMainProject();

        // The two flags differ only in the boolean passed to the manager. The false variant
        // decides whether the cloud button is enabled, and the true variant whether it may show as
        // selected.
        final boolean hasOctree = manager.hasPointCloudOctrees(false);
        final boolean hasLoadedOctree = manager.hasPointCloudOctrees(true);

        // disable other buttons if not in 3D view
        if (m_parentPanel instanceof RvPanel3D) {
            final RvPanel3D rvPanel3D = (RvPanel3D) m_parentPanel;
            boolean displayMainCampaignPointClouds = rvPanel3D.isSomeMainCampaignPointCloudsDisplayed();
            // Selected only when both hold. For example, with octrees reported by the false call
            // but not the true one, the button is enabled yet unselected even if clouds are
            // displayed.
            m_buttonSwitchDisplayCloud.setSelected(hasLoadedOctree && displayMainCampaignPointClouds);
            m_buttonSwitchDisplayCloud.setEnabled(hasOctree);
            String id = displayMainCampaignPointClouds ? "RvActionPanel.ttc.toggleCloudOff" : "RvActionPanel.ttc.toggleCloudOn";
            // The missing-campaign check comes after the display check, so with no main
            // acquisition campaign the load tooltip wins whatever the display state. This line
            // needs a non-null main project from the manager.
            if (project.getMainAcquisitionCampaign() == null) id = "RvActionPanel.ttc.loadPointCloud";
            m_buttonSwitchDisplayCloud.setToolTipText(RvTranslation.getString(id));

            if (m_buttonClip != null) {
                // The clip button is null-checked because only this method touches it; it stays
                // enabled in 3D and shows as selected while a clipping box panel or motor bounding
                // box is set.
                m_buttonClip.setSelected(m_clippingBoxPanel != null || m_motorBB != null);
                m_buttonClip.setEnabled(true);
            }

            boolean isEnabled = rvPanel3D.isEnabledShowPointsOfView();
            m_buttonShowEyes.setSelected(isEnabled);
            id = isEnabled ? "RvActionPanel.ttc.hideStations" : "RvActionPanel.ttc.displayStations";
            m_buttonShowEyes.setToolTipText(RvTranslation.getString(id));
        } else {
            // Outside a 3D panel the clip button is disabled, and the stations button is cleared
            // only inside this same null check.
            if (m_buttonClip != null) {
                m_buttonClip.setEnabled(false);
                m_buttonShowEyes.setSelected(false);
            }
        }
    }

    private JPanel createActionPanelToExpend() {
        JPanel actionPanelToExpand = new JPanel();

        String iconPath = "icons/actionpane/";

        // The hover cursor is set on the strip itself as well as on its button, so the whole
        // bordered area shows the hand cursor.
        actionPanelToExpand.addMouseListener(new MouseAdapter() {
            /* surcharge des evenement souris pour le bouton */
            public void mouseEntered(MouseEvent event) {
                m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                m_parentPanel.setCursor((RvCursorManager.defaultCursorKey));
            }
        });

        actionPanelToExpand.setLayout(new BorderLayout());
        // A 4-pixel matte border on every side, drawn in the owning panel's custom colour, frames
        // the collapsed strip.
        actionPanelToExpand.setBorder(BorderFactory.createMatteBorder(4, 4, 4, 4, m_parentPanel.customColor()));

        List<String> buttonToExpendiconStates = ButtonFeatures.createIconStates("deplierDroite.png");
        JButton buttonToExpend = ButtonFeatures.createButton(RvTranslation.EMPTY, buttonToExpendiconStates, iconPath,
                "", null, new RvTranslation("RvActionPanel.ttc.12"), m_iconSize);

        // With the BorderLayout set above, add without a constraint puts the button in CENTER, so
        // it fills the strip inside the border.
        actionPanelToExpand.add(buttonToExpend);
        actionPanelToExpand.setVisible(true);

        buttonToExpend.addMouseListener(new MouseAdapter() {
            /* surcharge des evenement souris pour le bouton */
            public void mousePressed(MouseEvent e) {
                // Expanding goes through setActionToolBarIconified, which also refreshes the
                // button states.
                setActionToolBarIconified(false);
            }

            public void mouseEntered(MouseEvent event) {
                m_parentPanel.setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                m_parentPanel.setCursor((RvCursorManager.defaultCursorKey));
            }
        });

        return actionPanelToExpand;
    }

    /**
     * Keeps exactly one of the two strips visible. Collapsing hides this container and shows the
     * expand strip. Expanding does the reverse and refreshes the button states, since they may
     * have changed while hidden.
     */
    public void setActionToolBarIconified(boolean val) {
        m_actionPanelIsIconified = val;
        // m_actionPanelIsIconified starts as true, even though the constructor shows the toolbar,
        // so the flag only matches what is on screen once this method has been called.
        if (m_actionPanelIsIconified) {
            setVisible(false);
            m_actionPanelToExpand.setVisible(true);
        } else {
            setVisible(true);
            m_actionPanelToExpand.setVisible(false);
            UpdateButtonStates();
        }
    }

    /**
     * Returns the creation count kept by createToolbar, 7 or 14 depending on frame type, which can
     * exceed the number of buttons actually added.
     */
    public int getNumberButton() {
        return m_nbButtons;
    }

    public int getOrientation() {
        return m_orientation;
    }

    /**
     * Empty: this object is a no-op for every interface event delivered to it directly.
     */
    public void actionPerformed(ActionEvent event) {
    }

    public void itemStateChanged(ItemEvent event) {
    }

    public void componentHidden(ComponentEvent event) {
    }

    public void componentMoved(ComponentEvent event) {
    }

    public void componentResized(ComponentEvent event) {
    }

    public void componentShown(ComponentEvent event) {
    }

    public void keyPressed(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
    }

    public void keyTyped(KeyEvent event) {
    }

    public void mouseWheelMoved(MouseWheelEvent event) {
    }

    public void mouseDragged(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
    }

    /**
     * Left empty like the other interface methods; releases on the buttons are handled by their
     * own adapters.
     */
    public void mouseReleased(MouseEvent event) {
    }
}
