package view.gen;

import javax.swing.JPanel;

/** The small box a panel shows in a corner while it loads its content. */
public class RvPanelLoadInfo extends JPanel {
	private static final long serialVersionUID = 1L;

	public RvPanelLoadInfo() {
		setOpaque(false);
	}
}
