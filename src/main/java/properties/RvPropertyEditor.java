/*
 * Binds one property of a provider to a Swing component that is built on first use, and moves
 * values in both directions. Provider values enter through accept or acceptFromProvider, pass
 * providerToGUI and reach informGUI. GUI edits leave through informProvider, which checks the
 * type, skips unchanged values and converts with GUIToProvider before calling setValue. One shared
 * busy flag keeps the two directions exclusive, so a write that comes back as a notification, or a
 * GUI change caused by informGUI, is dropped instead of looping. Subscriptions exist only while
 * the component is in a displayed hierarchy, and popup-trigger releases bubble through enclosing
 * editors to build a single menu.
 */
package properties;

import app.appstate.RvSelectionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.RvUtil;
import util.gen.RvUtilClipboard;
import util.logging.Rvlog;

/**
 * A wrapper around IRvPropertyProvider, which sets up a JComponent that graphically represents the property.
 * RvPropertyEditor is abstract for the different types of graphics (RvStringPropertyEditor etc.)
 *
 * @param <T> the value type shown by the editor
 * @see AbstractFieldDescriptor
 */
abstract class RvPropertyEditor<T> implements Consumer<T>, Supplier<T>
{

    /**
     * Shared busy flag. It is set for the whole of acceptFromProvider and informProvider, and
     * subclasses also set it around their own text writes, so whichever direction starts first
     * blocks the other.
     */
    private AtomicBoolean m_bBusy = new AtomicBoolean(false);

    protected boolean isBusy()
    {
        return m_bBusy.get();
    }

    protected void setBusy(boolean busy)
    {
        m_bBusy.set(busy);
    }

    public final IRvPropertyProvider getProvider()
    {
        return m_descriptor.getProvider();
    }
    protected AbstractFieldDescriptor getDescriptor()
    {
        return m_descriptor;
    }

    private JComponent m_component;
    protected JComponent m_cmpReadOnly;

    public static final String ICON_CONTEXTMENU_COPY = "icons/dialogues/copy.png";
    public static final String ICON_CONTEXTMENU_PASTE = "icons/dialogues/paste.png";

    @NotNull
    protected final AbstractFieldDescriptor m_descriptor;

    /**
     * Constructors and Initialization
     */
    protected RvPropertyEditor(@NotNull AbstractFieldDescriptor desc)
    {
        if (desc == null)
        {
            throw new IllegalArgumentException("Cannot create a editor with null descriptor.");
        }
        m_descriptor = desc;
    }
    /**
     * Refreshes tooltip and enabled state of the component.
     */
    @Deprecated
    protected void updateComponent(PropertyEvent arg)
    {
        // An empty or missing tooltip key becomes null, which removes the tooltip instead of
        // showing an empty one.
        String tt = getTranslatedTooltip();
        getComponent().setToolTipText(RvUtil.isNullOrEmpty(tt) ? null : tt);
        // Any state other than ENABLED, read-only included, disables the whole returned component.
        boolean editable = getEditable() == IProperty.EditableState.ENABLED;
        getComponent().setEnabled(editable);
    }

    /**
     * Returns a panel that contains this graphical representation
     */
    public JComponent getComponent()
    {
        // The component is built once. Listeners are attached only on that first call, then
        // updateComponent(null) seeds tooltip and enabled state, so subclasses must have finished
        // any setup that updateComponent relies on inside createComponent.
        if (m_component == null)
        {
            m_component = createComponent();
            Listener l = new Listener();
            m_component.addAncestorListener(l);
            m_component.addComponentListener(l);
            updateComponent(null);
        }
        return m_component;
    }

    /**
     * Initialize an instance of {@link #m_component}
     */
    protected abstract JComponent createComponent();
    /**
     * This belongs to {@link #defaultConstraints()}. When using {@link RvConstraints.Mig} as
     * {@link RvConstraints}, this returns a String with the MigLayout constraints.
     */
    String computeMigConstraints(int numColumns)
    {
        // For example, numColumns 3 yields "span 3", so the editor fills all three columns of the
        // row.
        return "span " + numColumns;
    }

    /**
     * Returns default constraints used in container; should be simple.
     */
    protected RvConstraints defaultConstraints()
    {
        return new RvConstraints.Mig();
    }

    protected final TypeField getType()
    {
        return m_descriptor.getType();
    }
    protected final IProperty getProperty()
    {
        return m_descriptor.getProperty();
    }
    //==========================================================================
    @NotNull
    protected RvTranslation getTitle()
    {
        RvTranslation header = getDescriptor().getHeaderKey();
        // Returns RvTranslation.EMPTY rather than null, so callers can rely on the @NotNull
        // contract.
        if (RvUtil.isNullOrEmpty(header, false))
        {
            return RvTranslation.EMPTY;
        }
        return header;

    }
    protected String getTranslatedTooltip()
    {
        RvTranslation id = getDescriptor().getTooltipKey();
        // Null here lets updateComponent clear the tooltip; otherwise the translation's string
        // form is used.
        if (RvUtil.isNullOrEmpty(id, true))
        {
            return null;
        }
        return id.toString();
    }

    /**
     * Shows the given value, which arrives from the provider, in the component.
     *
     * @param valueToShow
     */
    protected abstract void informGUI(T valueToShow);

    /**
     * Normal use (from providers)
     * Arrives from provider
     */
    @Override
    public final void accept(T valueRealFromProvider)
    {
        acceptFromProvider(valueRealFromProvider);
    }

    /**
     * Synchronized on the editor together with informProvider. If a GUI-to-provider write is in
     * progress, the provider's notification about that same write is ignored, so it cannot
     * overwrite the text being typed.
     */
    public final synchronized void acceptFromProvider(T valueFromProvider)
    {
        if (isBusy())
        {
            return;
        }
        try
        {
            setBusy(true);
            informGUI(providerToGUI(valueFromProvider));
        }
        finally
        {
            // Reset in finally so an exception thrown from informGUI does not leave the editor
            // permanently blocked.
            setBusy(false);
        }
    }

    /**
     * Returns new value from provider to inform gui
     */
    @Override
    public final T get()
    {
        return getTypedValueFromProvider();
    }
    protected abstract T getTypedValueFromProvider();

    public abstract T getValueFromGUI();

    protected final Object getValueDirectFromProvider()
    {
        return getProvider().getValue(getProperty());
    }

    /**
     * Identity conversions by default; subclasses override them to translate between the GUI type
     * and what the provider stores.
     */
    T providerToGUI(T fromProvider)
    {
        return fromProvider;
    }

    Object GUIToProvider(T fromGUI)
    {
        return fromGUI;
    }

    protected final void informProvider()
    {
        informProvider(getValueFromGUI());
    }

    protected final synchronized void informProvider(T valueFromGUI)// Ignoriere updates, wenn sie fehlerhaft sind
    {
        if (isBusy())
        {
            return;
        }
        try
        {
            setBusy(true);
            // Values the field type rejects are logged and not written, so the provider never
            // receives a wrongly typed value.
            if (getType().accepts(valueFromGUI))
            {
                IProperty property = getProperty();
                IRvPropertyProvider provider = getProvider();
                // Compares the provider's current raw value with the unconverted GUI value; when
                // they are equal no setValue happens and no notification is fired.
                if (!RvUtil.equalityCheck(provider.getValue(property), valueFromGUI))
                {
                    Object valForProvider = GUIToProvider(valueFromGUI);
                    provider.setValue(getProperty(), valForProvider, true);
                }
            }
            else
            {
                Rvlog.logger.error(
                        "Provider property " +
                                m_descriptor.getProperty() +
                                " cannot be set to type " +
                                getType() +
                                " with value: " +
                                valueFromGUI);
            }
        }
        catch (Exception | Error e)
        {
            Rvlog.logger.error(Rvlog.exceptionToString(e, "Unexpected error setting provider property " +
                    m_descriptor.getProperty() +
                    " : "));
        }
        finally
        {
            setBusy(false);
        }
    }

    protected IProperty.EditableState getEditable()
    {
        return m_descriptor.getEditable();
    }
    /**
     * Kept in a field so that the same instance registered in ancestorAdded can be removed in
     * ancestorRemoved.
     */
    private final Observer m_obsCS = (o, arg) -> updateComponent(null);

    /**
     * Popup event that collects the editors it passes on its way up the component hierarchy.
     */
    static final class PM_MouseEvent extends MouseEvent
    {
        /**
         * Editors are pushed as the event climbs the hierarchy, innermost first; getStack returns
         * a copy in that order.
         */
        private final java.util.Stack<RvPropertyEditor<?>> m_stack;

        public PM_MouseEvent(MouseEvent from)
        {
            super((Component) from.getSource(),
                    from.getID(),
                    from.getWhen(),
                    from.getModifiers(),
                    from.getX(),
                    from.getY(),
                    from.getClickCount(),
                    from.isPopupTrigger());
            m_stack = new Stack<>();
        }

        public List<RvPropertyEditor<?>> getStack()
        {
            return new ArrayList<>(m_stack);
        }
    }

    protected void listenToMouseEventsFrom(Component child)
    {
        // Removing before adding keeps the listener from being registered twice when this is
        // called again for the same child.
        child.removeMouseListener(ml);
        child.addMouseListener(ml);
    }

    protected final MouseListener ml = new MouseAdapter()
    {
        @Override
        public void mouseReleased(MouseEvent e)
        {
            // Only button releases that count as popup triggers are handled; every other release
            // is ignored.
            if (!e.isPopupTrigger())
            {
                return;
            }

            final boolean bSource;

            // The first editor to see the raw event consumes it, wraps it and becomes the source
            // that later shows the popup.
            if (!(e instanceof PM_MouseEvent))
            {
                e.consume();
                e = new PM_MouseEvent(e);
                bSource = true;
            }
            else
            {
                bSource = false;
            }
            PM_MouseEvent pme = (PM_MouseEvent) e;

            // The editor adds itself before handing the event to the parent container. Enclosing
            // editors listening there add themselves during that synchronous dispatch, so the
            // stack is complete when the source shows the popup.
            pme.m_stack.add(RvPropertyEditor.this);
            Container parent = getComponent().getParent();
            parent.dispatchEvent(pme);
            if (bSource)
            {
                showPopup(pme);
            }
        }

    };

    /**
     * Serves both as ancestor listener and as provider observer; the ComponentAdapter methods keep
     * their empty defaults.
     */
    private final class Listener extends ComponentAdapter implements AncestorListener, Observer
    {

        @Override
        public void ancestorAdded(AncestorEvent e)
        {
            updateComponent(null);
            // Observes both the edited property and IS_EDITABLE with this same listener.
            // ancestorRemoved unregisters exactly these, so the subscriptions live only while the
            // component is shown.
            getProvider().observeProperty(getProperty(), this);
            getProvider().observeProperty(IRvPropertyProvider.IS_EDITABLE, this);
            RvSelectionManager.getCurrent().addCoordinatSystemObserver(m_obsCS);
            // Added and removed together with the observers, so a hidden editor neither reacts to
            // popups nor keeps itself registered.
            getComponent().addMouseListener(ml);
        }

        @Override
        public void ancestorMoved(AncestorEvent event)
        {
        }

        @Override
        public void ancestorRemoved(AncestorEvent e)
        {
            getProvider().stopObservingParameter(getProperty(), this);
            getProvider().stopObservingParameter(IRvPropertyProvider.IS_EDITABLE, this);
            RvSelectionManager.getCurrent().deleteCoordinatSystemObserver(m_obsCS);
            getComponent().removeMouseListener(ml);
        }

        /**
         * When having access to the arg object, one can inform the editor of that change.
         * Important to make {@link IRvPropertyProvider#IS_EDITABLE} distinct from an arg with {@link #getProperty()}.
         */
        @Override
        public void update(Observable o, Object arg)
        {
            // Notifications for the property and for IS_EDITABLE are both routed into a full
            // updateComponent refresh.
            updateComponent((PropertyEvent) arg);
        }
    }

    protected final boolean showPopup(PM_MouseEvent pme)
    {
        Rvlog.logger.debug("showPopup");
        // Items are appended in stack order: the source editor's items come first, then those of
        // each enclosing editor.
        List<RvPropertyEditor<?>> listEditors = pme.getStack();
        List<IRvMenuItem> listMenu = new ArrayList<>();
        for (RvPropertyEditor<?> ed : listEditors)
        {
            List<IRvMenuItem> listEd = ed.getPopupItems();
            if (listEd != null)
            {
                listMenu.addAll(listEd);
            }
        }
        // Returns false and shows nothing when no editor in the chain supplies items.
        if (listMenu.isEmpty())
        {
            return false;
        }
        (new RvPopupMenu(listMenu)).show(pme.getComponent(), pme.getX(), pme.getY());
        return true;

    }

    public List<IRvMenuItem> getPopupItems()
    {
        // Defaults to no items; subclasses add entries such as copy and paste.
        return new ArrayList<>(0);
    }

    protected void fillClipBoard(int iVerbosity)
    {
        // Copies the provider's raw value. String.format with "%s" turns a null value into the
        // text "null".
        Object val = getProvider().getValue(getProperty());

        StringSelection sOutput = new StringSelection(String.format("%s", val));
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(sOutput, null);
    }

    protected boolean pasteFromClipboard()
    {
        // The clipboard text goes to the provider unconverted, and the provider's return value is
        // what decides success.
        String s = (String) RvUtilClipboard.getClipboardContents(DataFlavor.stringFlavor);
        boolean bSuccess = this.getProvider().setValue(this.getProperty(), s, true);
        if (!bSuccess)
        {
            Rvlog.logger.error("Could not paste clipboard contents into PropertyEditor.");
        }
        return bSuccess;
    }
}
