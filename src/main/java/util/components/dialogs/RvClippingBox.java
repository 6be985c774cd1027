package util.components.dialogs;

import javax.swing.JPanel;

/**
 * The panel of a clipping box being edited in a view; the action panel keeps it while one is
 * open.
 */
public class RvClippingBox extends JPanel
{
	private static final long serialVersionUID = 1L;
}
