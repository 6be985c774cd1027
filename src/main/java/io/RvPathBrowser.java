/*
 * Builds a Swing row with a path text field and a browse button, keeping the typed text, the
 * chosen path and the state of the border in step. Typing, dropping a file, the file chooser and
 * the accept/setPath/setHyper calls all end up in setHyper. setHyper stores the new HyperPath,
 * notifies the registered ChangeListeners with old and new values, and colours the border red when
 * the path is not valid. A busy flag stops the text field update inside setHyper from calling back
 * into setHyper through the text change listener.
 */
package io;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.FocusListener;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.stage.FileChooser;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import rv3D.NotNull;

import util.HyperPath;
import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.components.FileDrop;
import util.components.RvUtilComponent;
import util.gen.RvUtil;

public class RvPathBrowser extends Box implements IRvTextComponent {
    private static final long serialVersionUID = 7274601050311952633L;

    /**
     * Public so callers can reach the text field directly, but text written there still reaches
     * setHyper through onChangeText.
     */
    public final JTextField m_textField;
    public final JButton m_btnBrowse;

    final EventListenerList m_listeners;
    /**
     * Replaced, not mutated, on each change, so the old instance can be handed to listeners as
     * oldValue.
     */
    @NotNull
    private transient HyperPath m_hyperPath = new HyperPath();

    public Path getPath() {
        return m_hyperPath.getPath();
    }

    /**
     * Set while setHyper writes the text field, or while onChangeText runs, so the text change
     * listener does not start a second update of the same path.
     */
    private final AtomicBoolean m_bBusy = new AtomicBoolean(false);
    private String m_sTitleBorder;
    private transient FileDrop m_dropListener;

    public Class<?> getHint() {
        return m_hyperPath.getHint();
    }

    int m_iSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;

    public void setSelectionMode(int iSelectionMode) {
        m_iSelectionMode = iSelectionMode;
    }

    @Override
    public void setEnabled(boolean bEnabled) {
        super.setEnabled(bEnabled);
        // Forwarded to both children because disabling the Box alone leaves its children usable.
        m_textField.setEnabled(bEnabled);
        m_btnBrowse.setEnabled(bEnabled);
    }

    /**
     * @param pathStart initial path shown in the text field
     * @param tooltip   tooltip text of the text field
     */
    public RvPathBrowser(HyperPath pathStart, final String tooltip) {
        this("", pathStart, tooltip, IFileChooser.SelectMode.OPEN_ONE, null);
    }

    public RvPathBrowser(final String titleBorder,
                         final HyperPath pathStart,
                         final String tooltip,
                         final IFileChooser.SelectMode fileMode,
                         final List<FileChooser.ExtensionFilter> vFilters) {
        this(titleBorder, pathStart, tooltip, "...", fileMode, vFilters);
    }

    public RvPathBrowser(final String titleBorder,
                         final HyperPath pathStart,
                         final String translatedTooltip,
                         String strButton,
                         final IFileChooser.SelectMode fileMode,
                         final List<FileChooser.ExtensionFilter> vFilters) {
        super(BoxLayout.LINE_AXIS);
        m_sTitleBorder = titleBorder;
        m_textField = new JTextField();
        m_btnBrowse = new JButton(strButton);
        m_listeners = new EventListenerList();

        m_textField.setToolTipText(translatedTooltip);
        this.add(m_textField);
        this.add(m_btnBrowse);

        // Every edit of the field, whether typed, dropped or set programmatically, passes through
        // onChangeText.
        RvUtilComponent.addChangeListener(m_textField, this::onChangeText);

        m_btnBrowse.addActionListener(e -> browse(fileMode, vFilters));

        setBorderColor(Color.gray);
        // BoxLayout honours the maximum size, so the field grows sideways but keeps a fixed
        // height.
        m_textField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 35));

        // While dragging, the border is shown in blue with the same title; a drop goes to
        // manageDroppedFile.
        m_dropListener = new FileDrop(this, RvUtilComponent.createTitledColorBorder(Color.BLUE, m_sTitleBorder), true, this::manageDroppedFile);
        // Runs last, after the field, button and listener list exist, because setHyper uses all
        // three; no change listeners are registered yet, so nobody is notified.
        this.setHyper(pathStart);
    }


    public static class PathChangeEvent extends ChangeEvent {
        private static final long serialVersionUID = 6335272121504158369L;

        public final HyperPath newValue;
        public final HyperPath oldValue;

        public PathChangeEvent(Object source, HyperPath hyperOld, HyperPath hyperNew) {
            super(source);
            this.newValue = hyperNew;
            this.oldValue = hyperOld;
        }
    }

    /**
     * Uses only the first dropped file and ignores it if it does not exist. It changes only the
     * text, and the text change listener turns that into the new path.
     */
    private void manageDroppedFile(File[] files) {
        if (files.length <= 0) {
            return;
        }
        File file = files[0];
        if (!file.exists()) {
            return;
        }
        String filename = file.getAbsolutePath();
        m_textField.setText(filename);
    }

    public void setToolTip(RvTranslation tr) {
        RvTranslation trTooltip = tr.getTooltip();
        // Each tooltip is applied only when its translation is non-empty, so an existing tooltip
        // is kept otherwise.
        if (!RvUtil.isNullOrEmpty(trTooltip, true)) {
            m_textField.setToolTipText(trTooltip.toString());
        }
        RvTranslation trActionTooltip = tr.appendKey(".browse.tooltip");
        if (!RvUtil.isNullOrEmpty(trActionTooltip, true)) {
            m_btnBrowse.setToolTipText(trActionTooltip.toString());
        }
    }

    /**
     * Updates the path from the text box.
     *
     * @param e fired by text box
     */
    private void onChangeText(final ChangeEvent e) {
        JTextField tf = (JTextField) e.getSource();
        if (tf == null) {
            return;
        }
        String text = tf.getText();
        // The hint of the current path is carried over so the typed text is interpreted as the
        // same kind of path.
        final HyperPath hyper = new HyperPath(text, getHint(), false);
        if (m_bBusy.get()) {
            return;
        }
        m_bBusy.set(true);
        this.setHyper(hyper);
        m_bBusy.set(false);
    }

    /**
     * An empty path counts as valid, so the border stays grey for a blank field. A path without a
     * URI is invalid, a local path must exist, and a URI that is not a local path is accepted as
     * it is.
     */
    private boolean isValidPath() {
        if (RvUtil.isNullOrEmpty(m_hyperPath)) {
            return true;
        }
        URI uri = m_hyperPath.getURI(false);
        if (uri != null) {
            if (m_hyperPath.isPath()) {
                return m_hyperPath.fileExists();
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized void addFocusListener(final FocusListener l) {
        m_textField.addFocusListener(l);
    }

    @Override
    public synchronized void removeFocusListener(final FocusListener l) {
        m_textField.removeFocusListener(l);
    }

    public void addChangeListener(final ChangeListener l) {
        m_listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(final ChangeListener l) {
        m_listeners.remove(ChangeListener.class, l);
    }

    private void browse(final IFileChooser.SelectMode fileMode, final List<FileChooser.ExtensionFilter> vFilters) {
        Path path = m_hyperPath.getPath();
        // The chooser opens at the current path if there is one; cancelling leaves the path
        // unchanged.
        File startPath = path != null ?
                path.toFile() :
                null;
        IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(fileMode, startPath, vFilters);
        if (result.getFile() != null) {
            path = result.getFile().toPath();
            if (path != null) {
                this.setPath(path);
            }
        }
    }

    /**
     * Sets the path, updates the text field and notifies the change listeners if the path changed.
     *
     * @param hyper new path, ignored if null
     */
    public void setHyper(final HyperPath hyper) {
        if (hyper == null) {
            return;
        }
        String text = hyper.toString();
        // Skipped when called from onChangeText, since the field already shows the text; the flag
        // keeps setText from coming back here.
        if (!m_bBusy.get() && !text.equals(m_textField.getText())) {
            m_bBusy.set(true);
            m_textField.setText(text);
            m_bBusy.set(false);
        }
        Class<?> clsHint = hyper.getHint();
        // A path without a hint inherits the current one; otherwise the current path takes the new
        // hint before the equality check below.
        if (clsHint == null) {
            hyper.setHint(this.getHint());
        } else {
            m_hyperPath.setHint(clsHint);
        }

        // Listeners fire only when the path differs, so setting the same value again sends no
        // event, but the border is still recalculated.
        if (!hyper.equals(m_hyperPath)) {
            final PathChangeEvent e = new PathChangeEvent(this, m_hyperPath, hyper);
            m_hyperPath = hyper;
            for (final ChangeListener l : m_listeners.getListeners(ChangeListener.class)) {
                l.stateChanged(e);
            }
        }
        setBorderColor(this.isValidPath() ?
                Color.gray :
                Color.red);
    }

    public void setPath(final Path path) {
        this.setHyper(new HyperPath(path));
    }

    public void setBorderColor(final Color color) {
        setBorder(RvUtilComponent.createTitledColorBorder(color, m_sTitleBorder));
    }

    /**
     * Reads the Text of the browser.
     */
    public String getText() {
        return m_textField.getText();
    }

    @Override
    public String get() {
        return this.getText();
    }

    @Override
    public void accept(final String text) {
        this.setHyper(new HyperPath(text, getHint()));
    }

    /**
     * Also disables the button, so a read-only field cannot be changed through the file chooser
     * either.
     */
    public void setEditable(final boolean b) {
        m_textField.setEditable(b);
        m_btnBrowse.setEnabled(b);
    }


}
