package algo.segmentation;

import util.geom.RvCartesianSystem;

/**
 * A square slab of a plane (in the plane's system, slab (ix, iy) covers x from ix·size to
 * (ix+1)·size, likewise y), divided into NB_MOSAIKS × NB_MOSAIKS mosaics that are flagged when
 * points of the plane fall in them.
 */
public class RvSlab2D_Boolean {

	public static final int NB_MOSAIKS = 16;

	private final short m_ix;
	private final short m_iy;
	private final double m_size;
	private final boolean[] m_mosaiks = new boolean[NB_MOSAIKS * NB_MOSAIKS];
	private int m_nbFilled;
	private int m_nbPoints;

	public RvSlab2D_Boolean(short ix, short iy, double slabSize) {
		m_ix = ix;
		m_iy = iy;
		m_size = slabSize;
	}

	public short ix() {
		return m_ix;
	}

	public short iy() {
		return m_iy;
	}

	/** Slab indices of a point of the plane's system, written in index. */
	public static void getSlabIndex(double xLocal, double yLocal, double slabSize, short[] index) {
		index[0] = (short) Math.floor(xLocal / slabSize);
		index[1] = (short) Math.floor(yLocal / slabSize);
	}

	/** Slab indices of a global point in the plane of this system. */
	public static short[] getSlabIndex(double x, double y, double z, RvCartesianSystem cartesian, double slabSize) {
		short[] index = new short[2];
		getSlabIndex(cartesian.getLocalX(x, y, z), cartesian.getLocalY(x, y, z), slabSize, index);
		return index;
	}

	public boolean belongsToSlab(double xLocal, double yLocal) {
		return Math.floor(xLocal / m_size) == m_ix && Math.floor(yLocal / m_size) == m_iy;
	}

	/** Mosaic indices of a point of the slab, written in index. */
	public void getMosaikIndex(double xLocal, double yLocal, short[] index) {
		double m = m_size / NB_MOSAIKS;
		index[0] = (short) Math.max(0, Math.min(NB_MOSAIKS - 1, (int) Math.floor((xLocal - m_ix * m_size) / m)));
		index[1] = (short) Math.max(0, Math.min(NB_MOSAIKS - 1, (int) Math.floor((yLocal - m_iy * m_size) / m)));
	}

	public boolean mosaikIsEmpty(short mx, short my) {
		return !m_mosaiks[my * NB_MOSAIKS + mx];
	}

	/** Flags the mosaic of this point of the slab. */
	public void addPoint(double xLocal, double yLocal) {
		short[] m = new short[2];
		getMosaikIndex(xLocal, yLocal, m);
		int k = m[1] * NB_MOSAIKS + m[0];
		if (!m_mosaiks[k]) {
			m_mosaiks[k] = true;
			m_nbFilled++;
		}
		m_nbPoints++;
	}

	/** Share of the mosaics holding points. */
	public double getFillRatio() {
		return (double) m_nbFilled / m_mosaiks.length;
	}

	public int getNbPoints() {
		return m_nbPoints;
	}
}
