/*
 * A panel pairs a main button showing the currently chosen entry with a narrow arrow button that
 * toggles a popup listing the entries. init wraps each entry in a popup action, builds the menu
 * factory from those actions, installs the first entry as the main button and adds the arrow.
 * Choosing a popup item replaces the main button with that entry's button and, when m_bRunToo is
 * set, also runs the entry's own action. The popup is built on the first arrow click and reused
 * after that. test and main open a small demonstration frame.
 */
package properties;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.logging.Rvlog;

public class SplitButton extends JPanel implements ActionListener
{
    protected JButton m_btnMain;
    protected JButton m_btnDropDown;
    /**
     * m_vEntries and m_vPopupActions are parallel lists; createPopupFromButtons reads actions by
     * index, so mapEntries must run before it, as init does.
     */
    protected List<ButtonFeatures> m_vEntries;
    protected List<Action> m_vPopupActions;
    protected RvPopupMenu m_popMenuFactory;
    protected JPopupMenu m_popMenu;
    protected boolean m_bRunToo;

    /**
     * Width reserved for the arrow button; the main button's maximum width is the panel's maximum
     * width minus this value.
     */
    public static int WIDTH_DD = 16;

    /**
     * Replaces the factory that init builds; this only matters before the first arrow click,
     * because actionPerformed creates the popup from the factory just once.
     */
    public void setMenuFactory(RvPopupMenu popMenuFactory)
    {
        m_popMenuFactory = popMenuFactory;
    }

    public JButton getMainButton()
    {
        return m_btnMain;
    }

    public JButton getDropDownButton()
    {
        return m_btnDropDown;
    }

    public JPopupMenu getMenu()
    {
        return m_popMenu;
    }

    public void hideMenu()
    {
        if (m_popMenu != null)
            m_popMenu.setVisible(false);
    }

    public SplitButton(List<ButtonFeatures> vEntries)
    {
        this(vEntries, true);
    }

    public SplitButton(List<ButtonFeatures> vEntries, boolean bRunToo)
    {
        // The default size of 51×35 leaves a 35-pixel-wide main button next to the 16-pixel arrow.
        this(vEntries, bRunToo, new Dimension(51, 35));
    }

    public SplitButton(List<ButtonFeatures> vEntries, Dimension dims)
    {
        this(vEntries, true, dims);
    }

    public SplitButton(List<ButtonFeatures> vEntries, boolean bRunToo, Dimension dims)
    {
        super();
        m_bRunToo = bRunToo;
        m_vEntries = vEntries;
        // The maximum size must be set before init, because init and setMainButton derive both
        // buttons' sizes from getMaximumSize.
        setMaximumSize(dims);
        init();
    }

    protected void init()
    {
        mapEntries(m_vEntries);
        createPopupFromButtons(m_vEntries);

        RvConstraints.Mig mig = new RvConstraints.Mig(
                "ins 0, flowx, alignx left, aligny top", // layout
                "[fill,grow]0[16px:15%]", // col constr
                "[fill, grow]"); // rows constr

        setLayout(mig.construct());

        // The first entry becomes the main button, so an empty entry list makes get(0) throw
        // IndexOutOfBoundsException.
        setMainButton(m_vEntries.get(0));

        m_btnDropDown = new BasicArrowButton(BasicArrowButton.SOUTH);
        m_btnDropDown.addActionListener(this);

        // Drop down button has a fixed width and the full height.
        Dimension dimsDD = new Dimension(WIDTH_DD, getMaximumSize().height);
        m_btnDropDown.setMaximumSize(dimsDD);

        // Index 1 places the arrow after the main button at index 0, matching the two MigLayout
        // columns.
        add(m_btnDropDown, 1);
        setAlignmentY(0.5f);
    }

    private void createPopupFromButtons(List<ButtonFeatures> vEntries)
    {
        List<IRvMenuItem> vMenu = new ArrayList<>();
        for (int i = 0; i < vEntries.size(); i++) {
            ButtonFeatures ft = vEntries.get(i);

            // Each menu item is bound to the wrapping action at the same index, not to the entry's
            // own action, so picking it also swaps the main button.
            RvPopupMenu.RvMenuItem entry = ft.createMenuEntry(m_vPopupActions.get(i));
            vMenu.add(entry);
        }
        m_popMenuFactory = new RvPopupMenu(vMenu);
    }

    private void mapEntries(List<ButtonFeatures> vEntries)
    {
        m_vEntries = vEntries;

        m_vPopupActions = new ArrayList<>();

        for (ButtonFeatures entry : m_vEntries) {

            // The lambda captures this entry, so each popup action installs and optionally runs
            // its own entry.
            Action action = ButtonFeatures.simpleAction(() -> {

                setMainButton(entry);

                if (m_bRunToo)
                    entry.getAction().actionPerformed(new ActionEvent(
                            SplitButton.this, ActionEvent.ACTION_PERFORMED, null));
            });

            m_vPopupActions.add(action);
        }
    }

    private void setMainButton(ButtonFeatures entry)
    {
        // The old main button is removed before the new one is added at index 0, so the panel
        // keeps one main button and the arrow.
        if (m_btnMain != null)
            remove(m_btnMain);

        // A null entry is logged and replaced by an empty button, so the panel layout stays
        // intact.
        if (entry == null) {
            Rvlog.logger.error("Null entrty default splitter menu button!");
            m_btnMain = new JButton();
        } else {
            m_btnMain = (JButton) entry.createButton();
            // The caption is cleared, so the main button shows no text.
            m_btnMain.setText("");
        }

        add(m_btnMain, 0);

        Dimension dimsMain = getMaximumSize();
        dimsMain.width -= WIDTH_DD;
        m_btnMain.setMaximumSize(dimsMain);
        m_btnMain.setMinimumSize(dimsMain);
        m_btnMain.setEnabled(true);

        invalidate();
        updateUI();
    }

    /**
     * The arrow click cycles the popup: create and show it the first time, show it again if
     * hidden, hide it if visible.
     */
    public void actionPerformed(ActionEvent e)
    {
        if (m_popMenu == null) { // Show for first time.
            m_popMenu = m_popMenuFactory.show(this, 0, 0);
            Point p = this.getLocationOnScreen();
            // Moves the popup so its top-left corner sits at the panel's bottom-left corner on
            // screen.
            m_popMenu.setLocation((int) p.getX(), (int) p.getY() + this.getHeight());
            m_popMenu.setVisible(true);

        } else if (!m_popMenu.isVisible()) { // Show if hidden.

            Point p = this.getLocationOnScreen();
            m_popMenu.setLocation((int) p.getX(), (int) p.getY() + this.getHeight());
            m_popMenu.setVisible(true);
            m_popMenu.setEnabled(true);

        } else { // If already visible, hide.
            m_popMenu.setVisible(false);
        }
    }

    /**
     * Builds a frame whose toolbar holds a plain button and a split button with two identical
     * entries, sized 48×32.
     */
    public static void test()
    {
        JFrame frame = new JFrame("Simple Split Button Test");
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.getContentPane().setLayout(new BorderLayout());

        // panel con etich in centro
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());

        JToolBar toolBar = new JToolBar("tb");

        // Create the split button entries.
        List<ButtonFeatures> vEntries = new ArrayList<>();

        RvTranslation trCaption = new RvTranslation("Translation.Key");
        String sIcon = "icons/toolbar/point.png";
        int currentIconSize = 32;

        vEntries.add(new ButtonFeatures(
                trCaption, RvTranslation.EMPTY, sIcon, currentIconSize, IProperty.EditableState.ENABLED,
                true, JButton.class));
        vEntries.add(new ButtonFeatures(
                trCaption, RvTranslation.EMPTY, sIcon, currentIconSize, IProperty.EditableState.ENABLED,
                true, JButton.class));

        SplitButton sb = new SplitButton(vEntries, true,
                new Dimension(currentIconSize + WIDTH_DD, currentIconSize));

        JButton b1 = new JButton("test button");
        toolBar.add(b1);
        toolBar.add(sb);

        RvConstraints.Mig mig = new RvConstraints.Mig(
                "ins 0, flowx, gapx 0, aligny top", // layout
                "", // col constr
                "[]"); // rows constr
        // Debug mode makes MigLayout draw its cell bounds in the demonstration toolbar.
        mig.debug(true);

        toolBar.setLayout(mig.construct());

        p.add(new JLabel("SplitButton test"), "Center");

        frame.getContentPane().add(toolBar, BorderLayout.NORTH);

        frame.getContentPane().add(p, BorderLayout.CENTER);

        frame.setSize(200, 100);
        frame.show();
    }

    public static void main(String[] args)
    {
        test();
    }
}
