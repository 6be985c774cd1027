/*
 * Lays out the caption, the subclass's editor component and an optional toggle button in one
 * transparent panel. The layout comes from the descriptor's constraints, or from a default Mig
 * label layout when it has none. The font setter and the caption-visibility setter each store
 * their value and also apply it to a label that already exists, so either one can be called before
 * or after the panel is built.
 */
package properties;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import util.components.RvUtilComponent;

/**
 * An editor shown as its caption, its own component and, when the descriptor pairs it with a
 * toggle property, the toggle button.
 */
public abstract class RvLabelAndPropertyEditor<T> extends RvPropertyEditor<T>
{
	private boolean m_bShowLabel = true;
	private Font m_font = null;
	protected JLabel m_label;

	protected RvLabelAndPropertyEditor(AbstractFieldDescriptor desc)
	{ super(desc); }

	public void setShowLabel(boolean bShow)
	{
		m_bShowLabel = bShow;
		if (m_label != null)
			m_label.setVisible(bShow);
	}

	public void setFont(Font font)
	{
		m_font = font;
		if (m_label != null && font != null)
			m_label.setFont(font);
	}

	protected Font getFont() { return m_font; }

	/**
	 * The component that shows and edits the value.
	 */
	protected abstract JComponent createEditorComponent();

	@Override
	protected JComponent createComponent()
	{
		final RvConstraints constraints = getDescriptor().getConstraints() != null ? getDescriptor().getConstraints() : RvUtilComponent.getMigLabel();
		final JPanel panel = new JPanel(constraints.construct());
		panel.setOpaque(false);
		// Only Mig constraints carry a per-child constraint string; under other layouts every
		// child is added with the empty string.
		final String sChild = constraints instanceof RvConstraints.Mig ? ((RvConstraints.Mig) constraints).getChild() : "";
		m_label = PM_Helper.createDefaultLabel(getTitle().toString());
		if (m_font != null)
			m_label.setFont(m_font);
		// A blank title hides the caption even when showing it is enabled.
		m_label.setVisible(m_bShowLabel && !getTitle().toString().isEmpty());
		panel.add(m_label, sChild);
		final JComponent editor = createEditorComponent();
		listenToMouseEventsFrom(editor);
		panel.add(editor, sChild);
		if (getDescriptor() instanceof PM_TogglePairDescriptor)
		{
			final PM_TogglePairDescriptor pair = (PM_TogglePairDescriptor) getDescriptor();
			// The toggle button is added only when the pair has both a toggle property and button
			// features.
			if (pair.m_propToggle != null && pair.m_ftButton != null)
				panel.add(new RvTogglePropertyEditor((PM_ButtonFieldDescriptor) pair.getToggleDescriptor(), pair.m_ftButton).getComponent(), sChild);
		}
		return panel;
	}
}
