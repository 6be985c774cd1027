package demolition;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.Locale;

import demolition.RvDemoManager.OctreeProjectionType;
import util.config.RvConfiguration;
import util.logging.Rvlog;

/**
 * How the OpenCL projection draws a point cloud for one projection type: the density of points
 * asked for (per pixel), the farthest distance drawn, the size of the point splat and the colour
 * used for the patched (demolished) pixels that no point fills. On the device it is a 28-byte
 * struct: float density, int maxDistance, float pointSize, int projection type (ordinal), float r, g, b.
 * In the configuration file it is the line APP_OCL_DP_&lt;type&gt;::density maxDistance pointSize r g b.
 */
public class RvOCLDrawParams {

	public static final int STRUCT_SIZE = 28;

	public OctreeProjectionType m_type;
	public float m_fPixelDensityRatio = 1.0f;
	public int m_iMaxDistance = 100000;
	public float m_fPointSize = 1.0f;
	public float[] m_color = { 0.5f, 0.5f, 0.5f };

	public RvOCLDrawParams(OctreeProjectionType type) {
		m_type = type;
		if (type == OctreeProjectionType.VIRTUAL)
			m_fPointSize = 2.0f;
	}

	/** Reads the values written by {@link #serialize(PrintWriter)}; defaults stay for what is missing. */
	public RvOCLDrawParams(OctreeProjectionType type, String data) {
		this(type);
		try {
			String[] v = data.trim().split("\\s+");
			m_fPixelDensityRatio = Float.parseFloat(v[0]);
			m_iMaxDistance = Integer.parseInt(v[1]);
			m_fPointSize = Float.parseFloat(v[2]);
			for (int i = 0; i < 3; i++)
				m_color[i] = Float.parseFloat(v[3 + i]);
		} catch (RuntimeException e) {
			Rvlog.logger.warn("Draw parameters of " + type + " partly read: " + data);
		}
	}

	public OctreeProjectionType getType() {
		return m_type;
	}

	public float getDensity() {
		return m_fPixelDensityRatio;
	}

	public void serialize(ByteBuffer buff) {
		buff.putFloat(m_fPixelDensityRatio);
		buff.putInt(m_iMaxDistance);
		buff.putFloat(m_fPointSize);
		buff.putInt(m_type.ordinal());
		for (float c : m_color)
			buff.putFloat(c);
	}

	public void serialize(PrintWriter p) {
		p.println("APP_OCL_DP_" + m_type.name() + RvConfiguration.DELIM_KEY_VAL
				+ String.format(Locale.ROOT, "%s %d %s %s %s %s", m_fPixelDensityRatio, m_iMaxDistance,
						m_fPointSize, m_color[0], m_color[1], m_color[2]));
	}
}
