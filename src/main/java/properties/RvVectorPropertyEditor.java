/*
 * Edits a direction property in a vector panel linked to an optional axis tool, whose axis the
 * panel takes on when it is created. Values entered in the panel are normalized before they go to
 * the provider. Provider values, read from double or float tuples, are shown unchanged. Each
 * update first refreshes the panel's editability and then shows the provider's current value.
 */
package properties;

import javax.swing.JComponent;
import javax.swing.JPanel;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import util.components.RvVectorPanel;

/**
 * Edits a direction: its three components, with the picking buttons of the vector panel, and the
 * axis tool that shows the direction being picked.
 */
public class RvVectorPropertyEditor extends RvPropertyEditor<Vector3d>
{
	private final ToolAxes m_tool;
	private final JPanel m_panelParent;

	public RvVectorPropertyEditor(PM_FieldDescriptor desc, ToolAxes tool, JPanel panelParent)
	{
		super(desc);
		m_tool = tool;
		m_panelParent = panelParent;
	}

	@Override
	protected JComponent createComponent()
	{
		final RvVectorPanel panel = new RvVectorPanel(getTitle(), true, false, getType(), getEditable(), m_panelParent);
		panel.setTool(m_tool);
		if (m_tool != null)
			panel.setAxis(m_tool.getAxis());
		panel.addListener(pt -> {
			if (isBusy())
				return;
			final Vector3d v = new Vector3d(pt);
			// A zero vector is sent as it is, since normalizing it would divide by zero; for
			// example, (3,0,4) is sent as (0.6,0,0.8).
			if (v.lengthSquared() > 0)
				v.normalize();
			informProvider(v);
		});
		return panel;
	}

	@Override
	public RvVectorPanel getComponent()
	{ return (RvVectorPanel) super.getComponent(); }

	@Override
	protected void updateComponent(PropertyEvent arg)
	{
		super.updateComponent(arg);
		getComponent().setEditable(getEditable());
		getComponent().refreshEditable();
		acceptFromProvider(getTypedValueFromProvider());
	}

	/**
	 * Directions are shown as they are stored.
	 */
	@Override
	Vector3d providerToGUI(Vector3d fromProvider)
	{ return fromProvider; }

	@Override
	public void informGUI(Vector3d v)
	{
		if (v != null)
			getComponent().setRealPointCoordinates(new Point3d(v.x, v.y, v.z));
	}

	@Override
	protected Vector3d getTypedValueFromProvider()
	{
		final Object val = getValueDirectFromProvider();
		if (val instanceof org.jogamp.vecmath.Tuple3d)
			return new Vector3d((org.jogamp.vecmath.Tuple3d) val);
		if (val instanceof org.jogamp.vecmath.Tuple3f)
		{
			final org.jogamp.vecmath.Tuple3f t = (org.jogamp.vecmath.Tuple3f) val;
			return new Vector3d(t.x, t.y, t.z);
		}
		// Any other value, null included, gives null, which informGUI ignores, so the panel keeps
		// its coordinates.
		return null;
	}

	@Override
	public Vector3d getValueFromGUI()
	{ return new Vector3d(getComponent().getRealPointCoordinates()); }
}
