package util;

import java.awt.Color;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The status line of the main window: a message shown, in given colours, for some seconds (0:
 * until the next one), then replaced by the text after the timer in the normal colours.
 */
public class RvStatusLabel extends JLabel
{
	private static final long serialVersionUID = 1L;

	private Timer m_timer;
	private final Color m_defaultFore = getForeground();

	public RvStatusLabel()
	{
		setOpaque(true);
	}

	public void setWarningText(RvTranslation text, int iSeconds, RvTranslation textAfterTimer)
	{
		setWarningText(text, iSeconds, textAfterTimer, null, null);
	}

	public void setWarningText(RvTranslation text, int iSeconds, RvTranslation textAfterTimer, Color fore, Color back)
	{
		setWarningText(text == null ? "" : text.toString(), iSeconds, textAfterTimer == null ? null : textAfterTimer.toString(), fore, back, null);
	}

	/**
	 * Shows text (with icon, colours fore and back; null: the normal ones) and, after iSeconds
	 * when it is positive, textAfterTimer (null: empty).
	 */
	public void setWarningText(String text, int iSeconds, String textAfterTimer, Color fore, Color back, Icon icon)
	{
		Runnable r = () -> {
			if (m_timer != null)
				m_timer.stop();
			setText(text);
			setIcon(icon);
			setForeground(fore != null ? fore : m_defaultFore);
			setOpaque(back != null);
			setBackground(back);
			if (iSeconds > 0)
			{
				m_timer = new Timer(iSeconds * 1000, e -> {
					setText(textAfterTimer == null ? "" : textAfterTimer);
					setIcon(null);
					setForeground(m_defaultFore);
					setOpaque(false);
					repaint();
				});
				m_timer.setRepeats(false);
				m_timer.start();
			}
			repaint();
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
