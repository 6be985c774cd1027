package license;

import javax.swing.JDialog;

/** The dialog of the licence types; the program uses its class to find its packaged icons. */
public class LicenceTypeSelectionDialog extends JDialog
{
	private static final long serialVersionUID = 1L;
}
