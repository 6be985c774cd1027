package tools;

import algo.IRvElement4D;

import app.project.RvProject;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tuples.Matrices;
import tuples.Vectors;

import util.RvTranslation;
import util.geom.IRvCoordinateSystem;
import util.units.UnitOfLength;

/**
 * Modal dialog of a geometric transformation: a displacement (metres) and rotations about X, Y and
 * Z (degrees), with the coordinate system and unit of the source data (import) or of the
 * destination (export). Opened freely on an element, OK applies the transformation to it.
 */
public class Dialog_Transformation extends JDialog
{
	private static final long serialVersionUID = 1L;

	public enum OpenModes { IMPORT, EXPORT, FREE }

	private final OpenModes m_mode;
	private final Object m_target;
	private final JTextField[] m_displacement = { field(), field(), field() };
	private final JTextField[] m_rotation = { field(), field(), field() };
	private final JComboBox<IRvCoordinateSystem> m_cmbCS = new JComboBox<>();
	private final JComboBox<UnitOfLength> m_cmbUnit = new JComboBox<>(UnitOfLength.values());
	private int m_lastCloseOperation = JOptionPane.CANCEL_OPTION;

	/**
	 * @param target the group exported, or the element transformed in FREE mode; may be null
	 * @param project the project whose coordinate systems are offered
	 */
	public Dialog_Transformation(JFrame owner, Object target, RvProject project, OpenModes mode)
	{
		super(owner, RvTranslation.getString("Dialog_Transformation.ttc.title"), true);
		m_mode = mode;
		m_target = target;
		m_cmbCS.addItem(null);
		if (project != null && project.getCommonToLocalCoordinateSystems() != null)
			for (IRvCoordinateSystem cs : project.getCommonToLocalCoordinateSystems())
				m_cmbCS.addItem(cs);

		JPanel grid = new JPanel(new GridLayout(0, 4, 4, 4));
		grid.add(new JLabel(""));
		grid.add(new JLabel("X"));
		grid.add(new JLabel("Y"));
		grid.add(new JLabel("Z"));
		grid.add(new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.displacement")));
		for (JTextField f : m_displacement)
			grid.add(f);
		grid.add(new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.rotation")));
		for (JTextField f : m_rotation)
			grid.add(f);

		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
		if (mode != OpenModes.FREE)
		{
			options.add(new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.coordinateSystem")));
			options.add(m_cmbCS);
			options.add(new JLabel(RvTranslation.getString("Dialog_Transformation.ttc.unit")));
			options.add(m_cmbUnit);
		}

		JButton ok = new JButton("OK");
		ok.addActionListener(e -> close(JOptionPane.OK_OPTION));
		JButton cancel = new JButton(RvTranslation.getString("Dialog_Transformation.ttc.cancel"));
		cancel.addActionListener(e -> close(JOptionPane.CANCEL_OPTION));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);

		setLayout(new BorderLayout());
		add(grid, BorderLayout.NORTH);
		add(options, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	private static JTextField field()
	{
		return new JTextField("0", 8);
	}

	private void close(int operation)
	{
		if (operation == JOptionPane.OK_OPTION)
		{
			try
			{
				readDisplacementReal();
				readRotationReal();
			}
			catch (NumberFormatException e)
			{
				JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (m_mode == OpenModes.FREE && m_target instanceof IRvElement4D)
				apply((IRvElement4D) m_target);
		}
		m_lastCloseOperation = operation;
		setVisible(false);
	}

	/** @return OK_OPTION or CANCEL_OPTION of JOptionPane, for the last closing */
	public int getLastCloseOperation() { return m_lastCloseOperation; }

	/** @return the transformation: the rotations about X, then Y, then Z, then the displacement */
	public Matrices.Mat4d readTransformation()
	{
		Vectors.Vector3d r = readRotationReal();
		Matrices.Mat4d rx = new Matrices.Mat4d(), ry = new Matrices.Mat4d(), rz = new Matrices.Mat4d();
		rx.rotX(Math.toRadians(r.x));
		ry.rotY(Math.toRadians(r.y));
		rz.rotZ(Math.toRadians(r.z));
		Matrices.Mat4d m = new Matrices.Mat4d(rz);
		m.mul(ry);
		m.mul(rx);
		m.setTranslation(readDisplacementReal());
		return m;
	}

	/** Moves the element by the transformation, about the origin of its system. */
	private void apply(IRvElement4D element)
	{
		element.applyTransformForAnimation_DUM(readTransformation(), element.getCurrentProperties(), true, false);
	}

	public void setDisplacementReal(Vectors.Vector3d v) { set(m_displacement, v); }

	public Vectors.Vector3d readDisplacementReal() { return read(m_displacement); }

	/** @param v rotations about X, Y and Z, in degrees */
	public void setRotationReal(Vectors.Vector3d v) { set(m_rotation, v); }

	/** @return rotations about X, Y and Z, in degrees */
	public Vectors.Vector3d readRotationReal() { return read(m_rotation); }

	public void setSourceCS(IRvCoordinateSystem cs) { selectCS(cs); }

	public IRvCoordinateSystem readSourceCS() { return (IRvCoordinateSystem) m_cmbCS.getSelectedItem(); }

	public void setDestCS(IRvCoordinateSystem cs) { selectCS(cs); }

	public IRvCoordinateSystem readDestCS() { return (IRvCoordinateSystem) m_cmbCS.getSelectedItem(); }

	public void setSourceUnit(UnitOfLength unit) { m_cmbUnit.setSelectedItem(unit); }

	public UnitOfLength readSourceUnit() { return (UnitOfLength) m_cmbUnit.getSelectedItem(); }

	public void setDestUnit(UnitOfLength unit) { m_cmbUnit.setSelectedItem(unit); }

	public UnitOfLength readDestUnit() { return (UnitOfLength) m_cmbUnit.getSelectedItem(); }

	private void selectCS(IRvCoordinateSystem cs)
	{
		List<IRvCoordinateSystem> items = new ArrayList<>();
		for (int i = 0; i < m_cmbCS.getItemCount(); i++)
			items.add(m_cmbCS.getItemAt(i));
		if (cs != null && !items.contains(cs))
			m_cmbCS.addItem(cs);
		m_cmbCS.setSelectedItem(cs);
	}

	private static void set(JTextField[] fields, Vectors.Vector3d v)
	{
		if (v == null)
			v = new Vectors.Vector3d();
		fields[0].setText(Double.toString(v.x));
		fields[1].setText(Double.toString(v.y));
		fields[2].setText(Double.toString(v.z));
	}

	private static Vectors.Vector3d read(JTextField[] fields)
	{
		return new Vectors.Vector3d(Double.parseDouble(fields[0].getText().trim()), Double.parseDouble(fields[1].getText().trim()),
				Double.parseDouble(fields[2].getText().trim()));
	}
}
