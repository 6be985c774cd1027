package util.graphics;

import org.jogamp.java3d.Geometry;

/**
 * A geometry with the appearance it must be drawn with (null for the item's own).
 */
public class RvGeometryInstance
{
	private final Geometry m_geometry;
	private final RvAppearanceDescriptor m_appearance;

	public RvGeometryInstance(Geometry geometry, RvAppearanceDescriptor appearance)
	{ m_geometry = geometry; m_appearance = appearance; }

	public Geometry getGeometry() { return m_geometry; }

	public RvAppearanceDescriptor getAppearanceDescriptor() { return m_appearance; }
}
