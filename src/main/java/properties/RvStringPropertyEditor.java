/*
 * Edits a string-like property either as a text field or area, or, for path types, through a path
 * browser. Each branch of createComponent stores an IRvTextComponent adapter in m_textComponent;
 * informGUI writes into it and getValueFromGUI reads from it. Change listeners push every edit
 * back through informProvider. While the text has focus, an event consumer that claims key events
 * is pushed onto the app state, and it is removed again on focus loss. On the way out the value is
 * converted by field type: plain strings pass through, HYPERPATH becomes a HyperPath and PATH
 * becomes a path.
 */
package properties;

import app.appstate.RvAppState;

import io.IRvTextComponent;
import io.RvPathBrowser;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.net.URI;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.JTextComponent;

import util.HyperPath;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;

import view.gen.IEventConsumer;

/**
 * Show a string, a text, a path, or an URL
 *
 */
public class RvStringPropertyEditor extends RvPropertyEditor<String>
{

    /**
     * Assigned inside createComponent, so it stays null until getComponent has been called once.
     */
    IRvTextComponent m_textComponent;

    /**
     * Written by the focus listener and read by m_ec to decide whether key events are claimed.
     */
    boolean m_hasFocus;

    private FocusListener m_tfFocusListener = new FocusListener()
    {
        @Override
        public void focusLost(FocusEvent e)
        {
            m_hasFocus = false;
            // When there is no current app state, the consumer is simply not removed and nothing
            // else happens.
            RvAppState.maybeCurrent().ifPresent(appState -> appState.removeConsumer(m_ec));
        }

        @Override
        public void focusGained(FocusEvent e)
        {
            m_hasFocus = true;
            RvAppState.maybeCurrent().ifPresent(appState -> appState.pushConsumer(m_ec));
        }
    };
    private IEventConsumer m_ec = new IEventConsumer()
    {
        @Override
        public boolean consumeKeyEvent(KeyEvent e)
        {
            // Claims every key event while the field has focus and refuses to give focus away.
            return m_hasFocus;
        }

        @Override
        public boolean allowStealFocus()
        {
            return false;
        }
    };

    public RvStringPropertyEditor(PM_TextFieldDescriptor desc)
    {
        super(desc);
    }

    @Override
    protected void updateComponent(PropertyEvent arg)
    {
        super.updateComponent(arg);
        // After tooltip and enabled state are refreshed, the provider's current value is reloaded
        // into the text. This runs on every observed notification and on first creation, which is
        // why m_textComponent must already be set.
        accept(get());
    }

    //=================================GUI REACTION===================================
    /**
     * It updates the corresponding components.
     */
    @Override
    public void informGUI(String text)
    {
        m_textComponent.accept(text);
    }

    //=================================//GUI REACTION==================================
    @Override
    Object GUIToProvider(String fromGUI)
    {
        switch (getType())
        {
            case STRING:
            case STRING_MULTILINE:
            case STRING_LOG:
                return fromGUI;
            case HYPERPATH:
                // URL-like text is wrapped as a HyperPath targeting URI, while PATH text goes
                // through a HyperPath and is stored as the resulting path.
                return new HyperPath(fromGUI, URI.class, true);
            case PATH:
                return new HyperPath(fromGUI, Path.class).getPath();
            default:
                Rvlog.logger.warn("RvStringPropertyEditor can't convert a string to " +
                        getType());
                // Types this editor does not handle are written as the raw string after a warning.
                return fromGUI;
        }
    }
    //=================================PROVIDER REACTION================================

    @Override
    protected String getTypedValueFromProvider()
    {
        // Non-string values are shown through toString, and a null value stays null.
        Object value = getValueDirectFromProvider();
        if (value instanceof String)
        {
            return (String) value;
        }
        else if (value != null)
        {
            return value.toString();
        }
        return null;
    }
    //=================================// PROVIDER REACTION================================
    //=================================GUI AND PROVIDER REACTION===================================

    @Override
    protected JComponent createComponent()
    {
        switch (getType())
        {
            case STRING:
            case STRING_MULTILINE:
            case STRING_LOG:
            {
                AbstractFieldDescriptor desc = getDescriptor();
                final JTextComponent cmpText;
                if (desc instanceof PM_TextFieldDescriptor)
                {
                    cmpText = ((PM_TextFieldDescriptor) desc).m_ftText.createText();
                }
                else
                {
                    Rvlog.logger.error(desc.getProperty() +
                            " is not using text features!");
                    cmpText = new JTextField("Unknown");
                }

                // Non-editable fields are made read-only but kept enabled here. For STRING the
                // text is itself the returned component, so the setEnabled in updateComponent
                // later disables it anyway; for multiline and log the scroll pane is disabled
                // instead, and the text area stays enabled.
                if (getEditable() == IProperty.EditableState.ENABLED)
                {
                    cmpText.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
                }
                else
                {
                    if (getType() != TypeField.STRING)
                    {
                        cmpText.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
                    }
                    else
                    {
                        cmpText.setBorder(BorderFactory.createLineBorder(cmpText.getDisabledTextColor()));
                    }
                    cmpText.setEditable(false);
                    cmpText.setEnabled(true);
                }
                cmpText.addFocusListener(m_tfFocusListener);
                listenToMouseEventsFrom(cmpText);
                // Every document change calls informProvider. Writes from accept below are blocked
                // by the busy flag, so programmatic updates are not written back.
                RvUtilComponent.addChangeListener(cmpText, this::onTextChange, true);
                this.m_textComponent = new IRvTextComponent()
                {
                    @Override
                    public String get()
                    {
                        return cmpText.getText();
                    }

                    @Override
                    public void accept(String sTextToAccept)
                    {
                        // Busy is raised around setText so the change listener's informProvider
                        // returns without writing the text back to the provider.
                        setBusy(true);
                        cmpText.setText(sTextToAccept);
                        setBusy(false);

                        // Log fields put the caret at the end so the newest text stays visible;
                        // for a document of 120 characters the caret goes to 120. All other types
                        // put it at 0.
                        int iCaret = getType() == TypeField.STRING_LOG ? cmpText.getDocument().getLength() : 0;
                        cmpText.setCaretPosition(iCaret);//std 0
                    }


                };
                TextFeatures ftText = null;
                if (desc instanceof PM_TextFieldDescriptor)
                {

                    ftText = ((PM_TextFieldDescriptor) desc).m_ftText;
                }
                if (ftText != null)
                {
                    ftText.applyFeaturesTo(cmpText);
                }
                // Repeats the read-only rule after the text features are applied, in case applying
                // them made the text editable again.
                if (cmpText.isEditable() && getEditable() != IProperty.EditableState.ENABLED)
                {
                    cmpText.setEditable(false);
                }
                cmpText.setToolTipText(getTranslatedTooltip());
                // Multiline and log text are wrapped in a borderless scroll pane. The pane is what
                // getComponent returns, so the enabled state from updateComponent is applied to
                // the pane rather than the text.
                if (getType() == TypeField.STRING_MULTILINE || getType() == TypeField.STRING_LOG)
                {
                    JScrollPane pane = new JScrollPane(cmpText);
                    pane.setBorder(null);
                    return pane;
                }
                return cmpText;
            }
            case HYPERPATH:
            case PATH:
            {
                // The browser is seeded directly from the provider's raw value, converted to a
                // HyperPath.
                Object val = getValueDirectFromProvider();
                HyperPath hyper = RvUtilFrom.toHyperPath(val);
                final RvPathBrowser textComponent = new RvPathBrowser(hyper, getTranslatedTooltip());
                // READ_ONLY keeps the browser enabled but non-editable; any other state that is
                // not ENABLED disables it.
                if (getDescriptor().getEditable() == IProperty.EditableState.READ_ONLY)
                {
                    textComponent.setEditable(false);
                }
                else if (getDescriptor().getEditable() != IProperty.EditableState.ENABLED)
                {
                    textComponent.setEnabled(false);
                }
                textComponent.addChangeListener(this::onTextChange);
                textComponent.addFocusListener(m_tfFocusListener);
                // Popups are taken from the browser's inner text field, where the mouse releases
                // actually arrive.
                listenToMouseEventsFrom(textComponent.m_textField);
                m_textComponent = textComponent;
                textComponent.setToolTip(getDescriptor().getHeaderKey());
                return textComponent;
            }

            default:
            {
                return new JLabel("Unknown text "+getType());
            }

        }
    }

    private void onTextChange(ChangeEvent e)
    {
        // Reads the current text and hands it to informProvider, which applies the type check, the
        // equality check and the conversion.
        informProvider();
    }

    @Override
    public String getValueFromGUI()
    {
        // Returns the text of whichever component createComponent built, a plain text component or
        // the path browser.
        return m_textComponent.get();
    }

}
