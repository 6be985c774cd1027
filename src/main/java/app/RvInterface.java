package app;

import javax.swing.JFrame;

/** A user interface that shows as a window, or on the command line when there is no GUI. */
public interface RvInterface
{
	void showAsGUI(JFrame parent);

	void showAsCLI();
}
