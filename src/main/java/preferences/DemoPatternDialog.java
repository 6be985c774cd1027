/*
 * Edits the drawing parameters of one octree projection type in a modal dialog. showModal builds
 * the dialog from the manager's current parameters for that type, or from new parameters when the
 * manager has none. It shows the dialog and returns whether OK was pressed. The controls and
 * m_color hold the edits until OK. Then apply copies them into the parameter object and hands that
 * object to the manager. Cancel leaves the accepted flag false and applies nothing.
 */
package preferences;

import demolition.RvDemoManager;
import demolition.RvDemoManager.OctreeProjectionType;
import demolition.RvOCLDrawParams;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The drawing settings of the point cloud projected for a kind of projection (virtual station,
 * demolition patch...): density, maximal distance, point size and colour. OK puts them
 * in force (and in the configuration); the dialog is modal.
 */
public class DemoPatternDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final RvOCLDrawParams m_params;
	private final JSpinner m_density;
	private final JSpinner m_maxDistance;
	private final JSpinner m_pointSize;
	private Color m_color;
	private boolean m_bAccepted = false;

	private DemoPatternDialog(Window owner, OctreeProjectionType type)
	{
		super(owner, type.getTitle(), ModalityType.APPLICATION_MODAL);
		RvOCLDrawParams current = RvDemoManager.getInstance().getDrawParams(type);
		// When the manager already holds parameters for the type, apply changes that same object
		// in place.
		m_params = (current != null) ? current : new RvOCLDrawParams(type);
		// Density ranges from 0.01 to 100, max distance is at least 1, and point size ranges from
		// 0.1 to 50. SpinnerNumberModel throws IllegalArgumentException when the stored starting
		// value lies outside its bounds.
		m_density = new JSpinner(new SpinnerNumberModel(m_params.m_fPixelDensityRatio, 0.01, 100.0, 0.1));
		m_maxDistance = new JSpinner(new SpinnerNumberModel(m_params.m_iMaxDistance, 1, Integer.MAX_VALUE, 100));
		m_pointSize = new JSpinner(new SpinnerNumberModel(m_params.m_fPointSize, 0.1, 50.0, 0.5));
		m_color = new Color(m_params.m_color[0], m_params.m_color[1], m_params.m_color[2]);

		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel(Translation.getString("DemoPatternDialog.ttc.density")));
		fields.add(m_density);
		fields.add(new JLabel(Translation.getString("DemoPatternDialog.ttc.maxDistance")));
		fields.add(m_maxDistance);
		fields.add(new JLabel(Translation.getString("DemoPatternDialog.ttc.pointSize")));
		fields.add(m_pointSize);
		JButton color = new JButton(Translation.getString("DemoPatternDialog.ttc.color"));
		color.setBackground(m_color);
		color.addActionListener(e -> {
			// The chooser returns null when cancelled, so the previous colour stays.
			Color c = JColorChooser.showDialog(this, color.getText(), m_color);
			if (c != null) color.setBackground(m_color = c);
		});
		fields.add(new JLabel());
		fields.add(color);

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			// The flag is set before apply so that showModal reports acceptance.
			m_bAccepted = true;
			apply();
			dispose();
		});
		JButton cancel = new JButton(Translation.getString("Base.CANCEL"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	private void apply()
	{
		m_params.m_fPixelDensityRatio = ((Number) m_density.getValue()).floatValue();
		m_params.m_iMaxDistance = ((Number) m_maxDistance.getValue()).intValue();
		m_params.m_fPointSize = ((Number) m_pointSize.getValue()).floatValue();
		// The colour is written back as three RGB floats in [0, 1].
		m_params.m_color = m_color.getRGBColorComponents(null);
		RvDemoManager.getInstance().setOCLDrawParams(m_params, true);
	}

	/**
	 * Shows the settings of the projection; true when they were accepted. With bApplyOnly
	 * false the caller goes on with its work only if they were.
	 */
	public static boolean showModal(Window owner, OctreeProjectionType type, boolean bApplyOnly)
	{
		DemoPatternDialog d = new DemoPatternDialog(owner, type);
		// setVisible blocks until the dialog is disposed, so the flag read next holds the user's
		// choice.
		d.setVisible(true);
		return d.m_bAccepted;
	}
}
