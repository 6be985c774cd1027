package components.panelStatus;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/** The status bar at the bottom of the main window, with the coordinate panel on its right. */
public class MainStatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final PanelCoordinates m_coordinatePanel = new PanelCoordinates();

	public MainStatusPanel() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		add(m_coordinatePanel, BorderLayout.EAST);
	}

	public PanelCoordinates get_CoordinatePanel() { return m_coordinatePanel; }
}
