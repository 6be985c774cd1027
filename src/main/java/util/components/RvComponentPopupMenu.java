package util.components;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import properties.RvConstraints;

import util.RvTranslation;

import view.gen.RvPanelActionHelper;

public class RvComponentPopupMenu extends JPopupMenu {

    /**
     * Used as the delay between two follow-mouse position updates.
     */
    private final static int NANO_DELAY_LOOP = 100000000; //100 ms in nanoseconds
    /**
     * Pixel gap between the requested point and the popup corner, on both axes.
     */
    private static final int POS_DECAL = 20;
    /**
     * Pixel margin added on every side of the area tested by isOutsideTolerance.
     */
    private static final int HOVER_THRESHOLD = 20;

    /**
     * Priority to be used: this allows the application to ensure that some tooltip must not be hidden by
     * another
     */
    public enum PopupPriority {
        /**
         * The map keys are compared by declaration order, so HIGH ranks above MEDIUM above LOW;
         * m_iPriority plays no part in that ordering.
         */
        LOW(0),
        MEDIUM(5),
        HIGH(10);

        int m_iPriority;

        PopupPriority(int iPriority) {
            m_iPriority = iPriority;
        }

    }

    // Maximum number of characters kept when truncating a text
    protected final int MAX_TEXT = 1000;
    final Font prefferedFont = new Font("Arial", Font.PLAIN, 10);
    protected int timer = 4000;

    private RvPopupContent m_currentContent;

    public RvPopupContent currentContent() {
        // Content is reported only while visible; it stays held after hiding until
        // forgetCurrentContent clears it.
        return isVisible() ? m_currentContent : null;
    }

    public void forgetCurrentContent() {
        m_currentContent = null;
    }

    /**
     * Shared by all popups: at most one popup is registered per priority at any time.
     */
    static EnumMap<PopupPriority, RvComponentPopupMenu> s_mapPriorities = new EnumMap<>(PopupPriority.class);
    /**
     * Static, so the expanded state of the details section is shared by all popups and kept across
     * re-init.
     */
    private static boolean s_isSectionExpanded;
    protected final PopupPriority m_ePriority;
    private int m_askedX;
    private int m_askedY;

    public RvComponentPopupMenu(RvPopupContent content, PopupPriority priority) {
        // The first init always rebuilds, since isSource returns false while m_currentContent is
        // still null.
        init(content, 0);
        m_ePriority = priority;
    }

    public RvComponentPopupMenu(RvPopupContent content) {
        this(content, PopupPriority.MEDIUM);
    }

    protected void makeSuperVisible() {
        super.setVisible(true);
    }

    private void makeSuperHidden() {
        super.setVisible(false);
    }

    /**
     * Showing registers this popup under its priority and replaces any popup already registered
     * there. Hiding only takes effect when this popup is the registered one. A popup asking to be
     * shown stays hidden while a higher priority is registered.
     */
    @Override
    public void setVisible(boolean b) {
        // First, add/remove this to the map
        if (b) {
            // use put to remove potential previous entry
            var prev = s_mapPriorities.put(m_ePriority, this);
            if (prev != null && prev != this) {
                prev.makeSuperHidden();
            }
        } else if (s_mapPriorities.remove(m_ePriority, this)) {
        /// only make this true to false if it was in the map
            super.setVisible(false);
        }

        // now, last in order is the top priority
        Optional<RvComponentPopupMenu.PopupPriority> highestCurrent =
                s_mapPriorities.keySet().stream().sorted(Comparator.reverseOrder()).findFirst();
        // Only the highest registered priority gets super.setVisible(true) here; lower ones stay
        // in the map.
        highestCurrent.map(s_mapPriorities::get).ifPresent(RvComponentPopupMenu::makeSuperVisible);
    }

    public void init(RvPopupContent content, int iTimer) {
        // only re-init if there is a change
        if (content.isSource(m_currentContent)) {
            // Content with the same source returns without rebuilding, even if its entries differ.
            return;
        }

        m_currentContent = content;

        RvConstraints.Mig mig = new RvConstraints.Mig().gen("wrap 1, ins 0, flowx")//
                .horiz("[grow, fill]")//
                .vert("top");
        this.setLayout(mig.construct());

        // create a manager for collapsing
        RvConstraints.Mig migSub = new RvConstraints.Mig().gen("wrap 1, ins 0, alignx left")//
                .horiz("[]")//
                .vert("top");
        JPanel pnlSub = new JPanel(migSub.construct());

        List<BubbleEntry> popupItems = content.getEntries();
        // Clears earlier items so a rebuild does not add entries twice.
        removeAll();
        this.setDefaultLightWeightPopupEnabled(false);
        int numCollapsed = 0;
        // Entries keep their order; collapsed ones go into the details panel and the rest straight
        // into the menu.
        for (int i = 0; i < popupItems.size(); i++) {
            var entry = popupItems.get(i);
            if (!entry.isCollapsed()) {
                this.add(entry.render(this));
            } else {
                numCollapsed++;
                pnlSub.add(entry.render(this));
            }
        }

        // add a collapser
        if (numCollapsed > 0) {
            JButton toggler = new JButton(getToggleCaption());
            this.add(toggler);
            toggler.addActionListener(e -> {
                toggle(pnlSub, this);
                // update caption
                toggler.setText(getToggleCaption());
            });
            // The panel is attached only if the shared state is already expanded.
            if (s_isSectionExpanded) {
                this.add(pnlSub);
            }
        }

        this.setFont(prefferedFont);
        this.updateUI();
    }

    public String getToggleCaption() {
        return s_isSectionExpanded ?
                RvTranslation.getString("RvComponent.hidedetails") :
                RvTranslation.getString("RvComponent.showdetails");
    }

    /**
     * Flips the shared state and adds or removes the panel; pack resizes the popup to fit the new
     * content.
     */
    private static void toggle(JPanel menuSub, RvComponentPopupMenu menu) {
        s_isSectionExpanded = !s_isSectionExpanded;
        if (s_isSectionExpanded) {
            menu.add(menuSub);
        } else {
            menu.remove(menuSub);
        }
        menu.invalidate();
        // repaint after 10ms
        menu.repaint(10);
        menu.pack();
    }

    /**
     * Show the menu next to the given position
     *
     * @param invoker component in whose space the menu is shown
     * @param x       Invoking x
     * @param y       Invoking y
     */
    @Override
    public void show(Component invoker, int x, int y) {
        // update position
        moveTo(invoker, x, y, true);
    }

    /**
     * Update the position of the menu so it shows right next to the current mouse pos.
     * Typically used for tooltips started from a point. The invocation of this method must be used in a {@link
     * java.awt.event.MouseListener}
     *
     * @param invoker component in whose space the menu is shown
     */
    public void showNextToMouse(Component invoker) {
        // the current pos of the mouse position
        Point position = invoker.getMousePosition();
        // The position is captured now, and the move is queued on the event dispatch thread.
        if (position != null) {
            SwingUtilities.invokeLater(() -> moveTo(invoker, position.x, position.y, true));
        }
    }

    /**
     * The tooltip will follow the mouse once shown. This call use the {@link RvPanelActionHelper#callLater(Runnable,
     * long, long)} method to schedule a refresh of the position.
     *
     * @param invoker component in whose space the menu is shown
     */
    public void showAndFollowMouse(Component invoker) {
        // start the cycle of recursive move
        RvPanelActionHelper.callLater(createNextFollow(invoker), RvComponentPopupMenu.NANO_DELAY_LOOP, 1000);
        // the current pos of the mouse position
        Point position = invoker.getMousePosition();
        if (position != null) {
            moveTo(invoker, position.x, position.y, true);
        }
    }

    private Runnable createNextFollow(Component invoker) {
        return () -> {
            // Only relaunch if we are visible
            if (this.isVisible()) {
                // the current pos of the mouse position
                Point p = invoker.getMousePosition();
                // No mouse position means the pointer left the invoker; that step skips the move
                // but the cycle continues.
                if (p != null) {
                    SwingUtilities.invokeLater(() -> moveTo(invoker, p.x, p.y, false));
                }
                // Now create a new runnable
                RvPanelActionHelper.callLater(createNextFollow(invoker), RvComponentPopupMenu.NANO_DELAY_LOOP, 1000);
            }
        };
    }

    /**
     * x and y are relative to the invoker. The popup goes below and right of the point when it
     * fits, otherwise above or left. With width 800, popup width 200 and x 700: 700+20+200=920 is
     * not below 800, so x becomes 700-220=480.
     */
    private void moveTo(Component invoker, int x, int y, boolean doShow) {
        int yDecal = POS_DECAL;
        int xDecal = POS_DECAL;
        // Fall back to the application frame if no invoker is given
        if (invoker == null) {
            invoker = RvAppState.getCurrent().getApplicationFrame();
        }
        Point scrPos = invoker.getLocationOnScreen();
        Dimension parentSize = invoker.getSize();
        // update the current position of request
        m_askedX = x + scrPos.x;
        // The requested point is stored in screen coordinates so that isOutsideTolerance can
        // compare it with screen positions.
        m_askedY = y + scrPos.y;
        final Dimension currSize = this.getSize();
        if (x + xDecal + currSize.width < (parentSize.width)) {
            x = x + xDecal;
        } else {
            x = x - (xDecal + currSize.width);
        }

        if (y + yDecal + currSize.height < (parentSize.height)) {
            y = y + yDecal;
        } else {
            y = y - (yDecal + currSize.height);
        }

        if (doShow) {
            super.show(invoker, x, y);
        } else {
            // A follow-mouse step only moves a popup that is already shown.
            setLocation(x + scrPos.x, y + scrPos.y);
        }
    }

    private Point getCenteredTextLoc(Graphics g, String text, Rectangle bounds) {
        FontMetrics metrics = g.getFontMetrics();
        int width = metrics.charsWidth(text.toCharArray(), 0, text.length());
        int height = metrics.charsWidth(text.toCharArray(), 0, text.length());

        // pas plus grand que
        if (width >= (int) bounds.getWidth()) {
            String trunca = text.substring(0, MAX_TEXT);
            trunca += "...";
            width = metrics.charsWidth(trunca.toCharArray(), 0, trunca.length());
        }

        return new Point((int) ((bounds.getWidth() - width) / 2), (int) ((bounds.getHeight() - height) / 2));
    }

    protected class RvComponentPopupMenuItem extends JMenuItem implements ActionListener, Runnable {
        private Runnable m_actionToPerform;
        private RvComponentPopupMenu m_parentTooltip = null;

        public RvComponentPopupMenuItem(String theText, Runnable theAction, RvComponentPopupMenu parentTooltip) {
            super(theText);
            m_actionToPerform = theAction;
            m_parentTooltip = parentTooltip;
            this.setFont(prefferedFont);
            addActionListener(this);
        }

        @Override
        public void paint(Graphics g) {
            // A null action leaves the item unarmed so it does not highlight; an item with an
            // action is drawn in blue.
            this.setOpaque(false);
            if (m_actionToPerform == null) {
                this.setArmed(false);
            } else {
                this.setForeground(Color.BLUE);
            }
            super.paint(g);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            run();
        }

        @Override
        public void run() {
            if (m_actionToPerform != null) {
                m_actionToPerform.run();
            }
        }
    }

    // Test if given position is in mapping position tolerance
    public boolean isOutsideTolerance(float x, float y) {
        // A hidden popup counts every point as outside.
        if (isVisible() && isShowing()) {
            Rectangle tol = getBounds();
            Point posOnScreen = getLocationOnScreen();
            tol.setLocation(posOnScreen.x, posOnScreen.y);
            // The area covers the popup and the requested point, then grows by the threshold.
            // Bounds x 100..300 with the asked x at 80 give 80..300, which grows to 60..320.
            tol.add(m_askedX, m_askedY);
            // Need to test within a threshold of hover coordinates
            tol.grow(HOVER_THRESHOLD, HOVER_THRESHOLD);
            return !tol.contains(x, y);
        }
        return true;
    }

    /**
     * Create a Popup menu item registering the given action
     *
     * @param sText   text of the item
     * @param rAction action run when the item is activated, may be null
     * @return the created item
     */
    public JComponent createItem(String sText, Runnable rAction) {
        return new RvComponentPopupMenuItem(sText, rAction, this);
    }
}
