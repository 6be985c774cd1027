package util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/** The window of the bug report form: one at a time, closed by the form or the user. */
public class BugReportWindow extends WindowAdapter
{
	private static BugReportWindow s_current;

	private final JFrame m_frame;

	private BugReportWindow(JFrame frame)
	{
		m_frame = frame;
	}

	/** The open form window (null when none is open). */
	public static synchronized BugReportWindow getCurrent() { return s_current; }

	/** Opens a new form window (closing the former one) and returns its frame, to be filled by the caller. */
	public static synchronized JFrame show()
	{
		if (s_current != null)
			s_current.windowClosing(null);
		JFrame frame = new JFrame(RvTranslation.getString("BugReport.ttc.title"));
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		s_current = new BugReportWindow(frame);
		frame.addWindowListener(s_current);
		frame.setSize(750, 500);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		synchronized (BugReportWindow.class)
		{
			if (s_current == this)
				s_current = null;
		}
		m_frame.dispose();
	}
}
