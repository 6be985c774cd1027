/*
 * Bundles display settings for a property text component and applies them. createText builds an
 * instance of the configured class through its no-argument constructor. It falls back to a plain
 * JTextField when the class is null, is not a text component, or cannot be built, and then applies
 * the settings. applyFeaturesTo sets only the settings that are non-null, so a null field leaves
 * the component's own value in place. The caption is stored here but not applied by either method.
 */
package util.components;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import properties.IProperty;
import util.RvTranslation;
import util.logging.Rvlog;

/**
 * How a text field of a property panel looks: caption, tooltip, editable state, component class,
 * columns, wrapping and font.
 */
public class TextFeatures
{
	/**
	 * An action that does nothing.
	 */
	public static final Action ACTION_NONE = new AbstractAction("") {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {}
	};

	public RvTranslation m_trCaption;
	public RvTranslation m_trTooltip;
	/**
	 * ENABLED gives an editable component and HIDDEN an invisible one; any other state gives a
	 * visible read-only component. Null leaves both unchanged.
	 */
	public IProperty.EditableState m_editable;
	public final Class<?> m_class;
	public Integer m_iColumns;
	/**
	 * For a text area, null counts as wrapping on.
	 */
	public Boolean m_bWrap;
	public Integer m_iFontSize;
	public String m_sFontName;

	public TextFeatures(RvTranslation caption, RvTranslation tooltip, IProperty.EditableState editable, Class<?> cls)
	{ this(caption, tooltip, editable, cls, null, null); }

	public TextFeatures(RvTranslation caption, RvTranslation tooltip, IProperty.EditableState editable, Class<?> cls, Integer iColumns, Boolean bWrap)
	{ this(caption, tooltip, editable, cls, iColumns, bWrap, null, null); }

	public TextFeatures(RvTranslation caption, RvTranslation tooltip, IProperty.EditableState editable, Class<?> cls, Integer iColumns, Boolean bWrap,
		Integer iFontSize, String sFontName)
	{
		m_trCaption = caption;
		m_trTooltip = tooltip;
		m_editable = editable;
		m_class = cls;
		m_iColumns = iColumns;
		m_bWrap = bWrap;
		m_iFontSize = iFontSize;
		m_sFontName = sFontName;
	}

	/**
	 * A new text component of the class of these features (a text field when the class is not a
	 * text component), with the features applied.
	 */
	public JTextComponent createText()
	{
		JTextComponent text = null;
		if (m_class != null && JTextComponent.class.isAssignableFrom(m_class))
		{
			try
			{ text = (JTextComponent) m_class.getDeclaredConstructor().newInstance(); }
			catch (ReflectiveOperationException e)
			{ Rvlog.logger.debug("cannot create " + m_class + ": " + e.getMessage()); }
		}
		if (text == null)
			text = new JTextField();
		applyFeaturesTo(text);
		return text;
	}

	public void applyFeaturesTo(JTextComponent text)
	{
		if (text == null)
			return;
		// An empty tooltip text leaves the component's current tooltip in place.
		if (m_trTooltip != null && !m_trTooltip.toString().isEmpty())
			text.setToolTipText(m_trTooltip.toString());
		if (m_editable != null)
		{
			text.setEditable(m_editable == IProperty.EditableState.ENABLED);
			text.setVisible(m_editable != IProperty.EditableState.HIDDEN);
		}
		if (text instanceof JTextField && m_iColumns != null)
			((JTextField) text).setColumns(m_iColumns);
		if (text instanceof JTextArea)
		{
			// One flag drives both line wrap and word wrap.
			final boolean bWrap = m_bWrap == null || m_bWrap;
			((JTextArea) text).setLineWrap(bWrap);
			((JTextArea) text).setWrapStyleWord(bWrap);
			if (m_iColumns != null)
				((JTextArea) text).setColumns(m_iColumns);
		}
		if (m_sFontName != null || m_iFontSize != null)
		{
			final Font f = text.getFont();
			// Keeps the current style and fills each unset part from the current font. For
			// example, with a 12-point Dialog font and only size 14 set, the result is a 14-point
			// Dialog font in the same style.
			text.setFont(new Font(m_sFontName != null ? m_sFontName : f.getName(), f.getStyle(), m_iFontSize != null ? m_iFontSize : f.getSize()));
		}
	}
}
