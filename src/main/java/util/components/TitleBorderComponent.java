package util.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * A border whose title is a component (a label or a check box) drawn at the top left of the
 * border; clicks on the title go to that component.
 */
public class TitleBorderComponent implements Border
{
	private static final int OFFSET = 5;

	private final JComponent m_title;
	private final JComponent m_container;
	private final Border m_border;
	private final Rectangle m_rectTitle = new Rectangle();

	public TitleBorderComponent(JComponent title, JComponent container, Border border)
	{
		m_title = title;
		m_container = container;
		m_border = border;
		container.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A click on the title works the title component, e.g. ticks the check box.
				if (m_rectTitle.contains(e.getX(), e.getY()) && m_title instanceof AbstractButton && m_title.isEnabled())
				{
					((AbstractButton) m_title).doClick();
					m_container.repaint();
				}
			}
		});
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		final Dimension size = m_title.getPreferredSize();
		final Insets insets = m_border == null ? new Insets(0, 0, 0, 0) : m_border.getBorderInsets(c);
		final int yBorder = y + Math.max(0, (size.height - insets.top) / 2);
		if (m_border != null)
			m_border.paintBorder(c, g, x, yBorder, width, height - yBorder + y);
		m_rectTitle.setBounds(x + OFFSET, y, size.width, size.height);
		SwingUtilities.paintComponent(g, m_title, c instanceof Container ? (Container) c : m_container, m_rectTitle);
	}

	@Override
	public Insets getBorderInsets(Component c)
	{
		final Insets insets = m_border == null ? new Insets(0, 0, 0, 0) : m_border.getBorderInsets(c);
		final Dimension size = m_title.getPreferredSize();
		return new Insets(Math.max(insets.top, size.height), insets.left, insets.bottom, insets.right);
	}

	@Override
	public boolean isBorderOpaque()
	{ return true; }
}
