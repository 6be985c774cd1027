/*
 * Draws one row of the tree column: `getTreeCellRendererComponent` asks the `setCustomFields` hook
 * for the row's font, colours and load progress, and keeps them in `m_current`. It then sets this
 * label's text and builds a new panel with a fresh icon strip (`create`) on the west and this
 * label in the centre. `paintComponent` later reads `m_current` to draw a progress bar. This one
 * label serves every row, so painting depends on the render call for that same row coming just
 * before it.
 */
package util.components.treeTable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.tree.TreeCellRenderer;

import util.orga.RvConfigurationManager;

/**
 * The renderer of the tree column: the icons of the row (one per icon field, looked up by the
 * field's value) followed by its label, with the font, colours and load progress that
 * {@link #setCustomFields} decides.
 */
public class RvTreeTableCustomRenderer extends JLabel implements TreeCellRenderer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Fallback for look and feels that define no "Label.font"; it is used whenever
	 * `setCustomFields` leaves `fontToApply` null.
	 */
	protected static final Font s_defaultFont = UIManager.getFont("Label.font") != null ? UIManager.getFont("Label.font") : new Font(Font.DIALOG, Font.PLAIN, 12);

	protected final RvTreeTable m_treeTable;
	protected final RvConfigurationManager m_iconManagerMtx;
	protected final List<String> m_iconOrders;
	protected final String m_labelFieldName;
	protected final int m_labelPreferredSize;
	/**
	 * Two-pixel gaps: this one sits right of the icon strip, and the next one sits left of the
	 * label text.
	 */
	protected final Border m_iconEmptyBorder = BorderFactory.createEmptyBorder(0, 0, 0, 2);
	protected final Border m_labelEmptyBorder = BorderFactory.createEmptyBorder(0, 2, 0, 0);

	public RvTreeTableCustomRenderer(RvTreeTable ttcomp, RvConfigurationManager iconManagerMtx, List<String> iconOrders, String labelFieldName, int labelPreferredSize)
	{
		m_treeTable = ttcomp;
		// A null manager or order list becomes an empty one, so `updateIcon` needs no null checks
		// and a null order list simply shows no icons.
		m_iconManagerMtx = iconManagerMtx == null ? new RvConfigurationManager() : iconManagerMtx;
		m_iconOrders = iconOrders == null ? new ArrayList<>() : iconOrders;
		m_labelFieldName = labelFieldName;
		m_labelPreferredSize = labelPreferredSize;
	}

	/**
	 * The icon part of a row, one label per icon field.
	 */
	protected JComponent create(RvTreeTableUserObject userObj)
	{
		final JPanel icons = new JPanel();
		icons.setOpaque(false);
		icons.setBorder(m_iconEmptyBorder);
		for (String key : m_iconOrders)
		{
			final JLabel labelIco = new JLabel();
			updateIcon(userObj, labelIco, key);
			icons.add(labelIco);
		}
		// This sets the border of the renderer label itself, not the icon panel.
		setBorder(m_labelEmptyBorder);
		return icons;
	}

	/**
	 * Shows the icon of the field's value, or hides the label when there is none.
	 */
	protected void updateIcon(RvTreeTableUserObject userObj, JLabel labelIco, String key)
	{
		ImageIcon icon = null;
		try
		{
			final Object val = userObj == null ? null : userObj.getFieldValue(key);
			// The manager maps each icon field name to a nested manager that maps the field's
			// value to an `ImageIcon`.
			final Object mgr = m_iconManagerMtx.getConfigurationItem(key);
			if (val != null && mgr instanceof RvConfigurationManager)
				icon = ((RvConfigurationManager) mgr).get(val, ImageIcon.class);
		}
		catch (Exception e)
		{
			// Any failure in the lookup is treated as having no icon.
			icon = null;
		}
		labelIco.setIcon(icon);
		// A hidden label takes no space in the strip, so rows without that icon close up.
		labelIco.setVisible(icon != null);
	}

	/**
	 * Decides the font, colours and progress of one row; nothing by default.
	 */
	protected void setCustomFields(CustomFields customFields, RvTreeTableUserObject userObj) {}

	/**
	 * Font, colours and progress of the row rendered last; `paintComponent` reads it.
	 */
	private CustomFields m_current = new CustomFields();

	@Override
	public java.awt.Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		final RvTreeTableUserObject userObj = value instanceof RvTreeTableNode ? ((RvTreeTableNode) value).getTreeTableUserObject() : null;
		// A new object on each call keeps one row's settings from carrying over to the next.
		final CustomFields fields = new CustomFields();
		setCustomFields(fields, userObj);
		m_current = fields;
		// With no row object or no label field, the value itself is shown through `toString`.
		final Object text = userObj == null || m_labelFieldName == null ? value : userObj.getFieldValue(m_labelFieldName);
		setText(text == null ? "" : text.toString());
		setFont(fields.fontToApply != null ? fields.fontToApply : s_defaultFont);
		final Color fg = selected ? UIManager.getColor("Tree.selectionForeground") : UIManager.getColor("Tree.textForeground");
		setForeground(fields.foregroundColor != null ? fields.foregroundColor : fg);
		final JPanel panel = new JPanel(new BorderLayout());
		// The panel is painted only when it has a background of its own; otherwise the tree's
		// background shows through.
		panel.setOpaque(selected || fields.backgroundColor != null);
		if (selected)
			panel.setBackground(UIManager.getColor("Tree.selectionBackground"));
		else if (fields.backgroundColor != null)
			panel.setBackground(fields.backgroundColor);
		panel.add(create(userObj), BorderLayout.WEST);
		// A Swing component has one parent, so adding this label here takes it out of the panel
		// built for the previous row.
		panel.add(this, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Draws the load progress under the label while the row is loading.
	 */
	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (m_current.isLoading)
		{
			// Progress is clamped to 0–1 of the width: a width of 200 with `progressVal` 0.25
			// gives 50 px, 1.4 gives 200 and -0.3 gives 0; the bar is a 3-pixel translucent green
			// strip at the bottom.
			final int w = (int) (getWidth() * Math.max(0f, Math.min(1f, m_current.progressVal)));
			g.setColor(new Color(0, 160, 0, 120));
			g.fillRect(0, getHeight() - 3, w, 3);
		}
	}
}
