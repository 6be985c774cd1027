package util.pointcloud;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PointAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.vecmath.Point2f;
import org.jogamp.vecmath.Point4f;
import org.jogamp.vecmath.Tuple2d;

import io.project.IRvProject;
import tuples.Col3f;
import tuples.Points;
import util.appearance.RvManagedAppearance;
import util.indexation.IRvSpatialIndexingRecord;

/**
 * The branch of the 3D scene showing the points of one octree node (or of a list of records),
 * drawn by the "PointCloud" shader whose uniforms give the point size, the display of
 * intensity, normals, flags and segmentation, the blinking of clashes and a colour overriding all
 * points.
 */
public class RvPointCloudBranchGroup extends BranchGroup
{
	public static final String PROGRAM = "PointCloud";

	private static volatile float s_fPointSize = 1f;
	private static final Set<RvPointCloudBranchGroup> s_live = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private final Shape3D m_shape = new Shape3D();
	private final Appearance m_appearance;
	private RvPointCloudGeometry m_geometry;
	private volatile float m_fRatio = 1f;

	public RvPointCloudBranchGroup(RvPointCloudGeometry geometry, boolean bShowIntensity)
	{
		setCapability(BranchGroup.ALLOW_DETACH);
		m_shape.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		m_shape.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		m_appearance = RvManagedAppearance.spawnFor(PROGRAM, null);
		final PointAttributes pa = new PointAttributes(s_fPointSize, false);
		pa.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
		m_appearance.setPointAttributes(pa);
		m_shape.setAppearance(m_appearance);
		setGeometry_DUM(geometry);
		addChild(m_shape);
		setUniform("u_fPointSize", s_fPointSize);
		setUniform("u_fPointSizeRatio", 1f);
		setUniform("u_fBlinkAmplitude", 0f);
		setUniform("u_vOverrideColor", new Point4f(0f, 0f, 0f, 0f));
		setUniform("u_iHasFlags", 0);
		setUniform("u_iHasNormals", 0);
		setUniform("u_iHasSegmentation", 0);
		showIntensity(bShowIntensity);
		s_live.add(this);
	}

	/**
	 * The points of these records (in the data system of the project), shown in the common
	 * system.
	 */
	public RvPointCloudBranchGroup(List<IRvSpatialIndexingRecord> records, IRvProject project)
	{
		this(new RvPointCloudGeometry(records.stream().map(r -> toCommon(r, project)), records.size(), new float[0], false, false, 1), false);
	}

	private static IRvSpatialIndexingRecord toCommon(IRvSpatialIndexingRecord r, IRvProject project)
	{
		final Points.Point3d c = IRvProject.data2Common(r.getCoordsD(), project);
		return new IRvSpatialIndexingRecord.Default(r) { { m_ptCoords = c; } };
	}

	private void setUniform(String name, Object value)
	{
		if (m_appearance instanceof ShaderAppearance)
			RvManagedAppearance.getFor(PROGRAM).setUniformValue((ShaderAppearance) m_appearance, name, value);
	}

	public void setGeometry_DUM(RvPointCloudGeometry geometry)
	{
		m_geometry = geometry;
		m_shape.removeAllGeometries();
		if (geometry != null && geometry.hasGeometry())
			m_shape.addGeometry(geometry.getGeometry());
	}

	public int nbPointsInShape()
	{ return m_geometry == null ? 0 : m_geometry.nbPointsInShape; }

	/**
	 * The point size of all point clouds, in pixels.
	 */
	public static void updatePointSize(float size)
	{
		s_fPointSize = size;
		synchronized (s_live)
		{
			for (RvPointCloudBranchGroup g : s_live)
				g.applyPointSize();
		}
	}

	private void applyPointSize()
	{
		setUniform("u_fPointSize", s_fPointSize);
		final PointAttributes pa = m_appearance.getPointAttributes();
		if (pa != null)
			pa.setPointSize(s_fPointSize * m_fRatio);
	}

	public void setPointSizeRatio(double ratio)
	{
		m_fRatio = (float) ratio;
		setUniform("u_fPointSizeRatio", (float) ratio);
		final PointAttributes pa = m_appearance.getPointAttributes();
		if (pa != null)
			pa.setPointSize((float) (s_fPointSize * ratio));
	}

	public void showIntensity(boolean b) { setUniform("u_iShowIntensity", b ? 1 : 0); }
	public void setHasFlags(boolean b) { setUniform("u_iHasFlags", b ? 1 : 0); }
	public void setHasNormals(boolean b) { setUniform("u_iHasNormals", b ? 1 : 0); }
	public void setHasSegmentation(boolean b) { setUniform("u_iHasSegmentation", b ? 1 : 0); }

	/**
	 * How much the flagged (clashing) points blink, 0 for not at all.
	 */
	public void setBlinkAmplitude(float amplitude) { setUniform("u_fBlinkAmplitude", amplitude); }

	/**
	 * Draws every point in this colour (null gives back their own).
	 * 
	 * @return whether the points are shown
	 */
	public boolean overrideColorOnAllPoints(Col3f color)
	{
		setUniform("u_vOverrideColor", color == null ? new Point4f(0f, 0f, 0f, 0f) : new Point4f(color.x, color.y, color.z, 1f));
		return m_geometry != null && m_geometry.hasGeometry();
	}

	/**
	 * The view parameters the shader sizes the points with.
	 * 
	 * @param frameSize canvas size in pixels
	 * @param imagePlateWidth width of the image plate in metres
	 * @param granularity spacing of the points of the finest octree level, in metres
	 * @param farSize size of the points far away, in metres
	 * @param maxPoints points shown at most
	 */
	public void updateUniforms(Tuple2d frameSize, float imagePlateWidth, float frontClip, float granularity, float farSize, int maxPoints)
	{
		setUniform("u_vFrameSize", new Point2f((float) frameSize.x, (float) frameSize.y));
		setUniform("u_fImagePlateWidth", imagePlateWidth);
		setUniform("u_fFrontClip", frontClip);
		setUniform("u_fGranularity", granularity);
		setUniform("u_fFarSize", farSize);
		setUniform("u_iMaxPoints", maxPoints);
	}

	/**
	 * Gives the appearance back to its pool.
	 */
	public void release()
	{
		s_live.remove(this);
		RvManagedAppearance.getFor(PROGRAM).free(m_appearance);
		m_shape.removeAllGeometries();
		m_geometry = null;
	}
}
