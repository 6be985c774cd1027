package components.panelStatus;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The status bar at the bottom of the main window: the application's information label (warnings,
 * detection progress), the coordinate panel on its right.
 */
public class MainStatusPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final PanelCoordinates m_coordinatePanel = new PanelCoordinates();
	private final util.RvStatusLabel m_informationLabel = new util.RvStatusLabel();

	public MainStatusPanel() {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		add(m_informationLabel, BorderLayout.CENTER);
		add(m_coordinatePanel, BorderLayout.EAST);
	}

	public util.RvStatusLabel get_InformationLabel() { return m_informationLabel; }

	public PanelCoordinates get_CoordinatePanel() { return m_coordinatePanel; }
}
