package main;

import java.awt.Frame;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import java.net.URL;
import util.resource.Rv_Resourceloader;

/** The main window of the program, with the program's icon. */
public class MySurveyTopFrame extends JFrame
{
	private static final long serialVersionUID = 1L;

	public MySurveyTopFrame(String title)
	{
		super(title);
		URL icon = Rv_Resourceloader.getmySurveyIconPath();
		if (icon != null) setIconImage(new ImageIcon(icon).getImage());
	}

	/** Brings the frame in front of the other windows (restoring it if it was iconified). */
	public static void bringFrameToTop(JFrame frame)
	{
		if (frame == null) return;
		if ((frame.getExtendedState() & Frame.ICONIFIED) != 0) frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
		frame.setAlwaysOnTop(true);
		frame.toFront();
		frame.requestFocus();
		frame.setAlwaysOnTop(false);
	}
}
