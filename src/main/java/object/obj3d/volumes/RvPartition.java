package object.obj3d.volumes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;

/**
 * The partition of a mesh for the GPU clash search: its triangles put in the cells of a regular
 * grid over the mesh's box (grown by the threshold). The collision frame is the mesh's local
 * frame moved to the box's lower corner, so cell (i, j, k) spans [i, i+1] x [j, j+1] x [k, k+1]
 * cell sizes.
 * <p>
 * Buffers (native order): cells, floats: nx, ny, nz, cell size, then for each cell (x fastest)
 * the offset of its group in the polygon buffer; polygons, ints: for each cell the number of its
 * triangles then their indices (in the order serializeInnerOCL streams them).
 */
public class RvPartition {

	/** Largest number of cells along an axis. */
	private static final int MAX_CELLS_PER_AXIS = 32;

	public final RvPrimIndexedMesh m_prim;
	private final float m_fThreshold;
	/** Triangles as 9 local coordinates each. */
	private final List<double[]> m_triangles = new ArrayList<>();
	private final double[] m_min = { Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY };
	private final double[] m_max = { Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY };
	private int m_nx, m_ny, m_nz;
	private double m_cellSize;
	private List<List<Integer>> m_cells;
	private int m_mostPolyInCell = 0;
	private ByteBuffer m_buffCellInd, m_buffPolyGroups;

	public RvPartition(RvMeshItem item, float fThreshold) {
		m_prim = item.getPrimitive();
		m_fThreshold = Math.max(0f, fThreshold);
	}

	/** The triangles of the faces (fans, faces of more than 4 vertices left out as when streamed). */
	public void createTopology() {
		m_triangles.clear();
		for (RvIndexedGroup g : m_prim.indexedGroups) {
			for (RvIndexedFace f : g.faces) {
				int n = f.vertexIndices.size();
				if (n < 3 || n > 4) continue;
				for (int k = 1; k + 1 < n; k++) {
					double[] t = new double[9];
					int[] corners = { 0, k, k + 1 };
					for (int c = 0; c < 3; c++) {
						Point3d P = m_prim.tabVerticesLocal[f.vertexIndices.get(corners[c])];
						t[3 * c] = P.x;
						t[3 * c + 1] = P.y;
						t[3 * c + 2] = P.z;
						for (int a = 0; a < 3; a++) {
							m_min[a] = Math.min(m_min[a], t[3 * c + a] - m_fThreshold);
							m_max[a] = Math.max(m_max[a], t[3 * c + a] + m_fThreshold);
						}
					}
					m_triangles.add(t);
				}
			}
		}
	}

	/** From the mesh's local frame to the collision frame. */
	public Mat4f calcCollInvMatrix() {
		Mat4f m = new Mat4f();
		m.setIdentity();
		if (!m_triangles.isEmpty()) {
			m.m03 = (float) -m_min[0];
			m.m13 = (float) -m_min[1];
			m.m23 = (float) -m_min[2];
		}
		return m;
	}

	/** Puts each triangle in the cells its box (grown by the threshold) meets. */
	public void populateCells() {
		double extent = 0;
		for (int a = 0; a < 3; a++) extent = Math.max(extent, m_max[a] - m_min[a]);
		m_cellSize = Math.max(extent / MAX_CELLS_PER_AXIS, 1e-6);
		m_nx = cellsAlong(0);
		m_ny = cellsAlong(1);
		m_nz = cellsAlong(2);
		m_cells = new ArrayList<>();
		for (int c = 0; c < m_nx * m_ny * m_nz; c++) m_cells.add(new ArrayList<>());
		for (int t = 0; t < m_triangles.size(); t++) {
			double[] tri = m_triangles.get(t);
			int[] lo = new int[3], hi = new int[3];
			int[] n = { m_nx, m_ny, m_nz };
			for (int a = 0; a < 3; a++) {
				double mn = Math.min(tri[a], Math.min(tri[3 + a], tri[6 + a])) - m_fThreshold - m_min[a];
				double mx = Math.max(tri[a], Math.max(tri[3 + a], tri[6 + a])) + m_fThreshold - m_min[a];
				lo[a] = Math.max(0, (int) Math.floor(mn / m_cellSize));
				hi[a] = Math.min(n[a] - 1, (int) Math.floor(mx / m_cellSize));
			}
			for (int k = lo[2]; k <= hi[2]; k++)
				for (int j = lo[1]; j <= hi[1]; j++)
					for (int i = lo[0]; i <= hi[0]; i++)
						m_cells.get(i + m_nx * (j + m_ny * k)).add(t);
		}
		for (List<Integer> cell : m_cells) m_mostPolyInCell = Math.max(m_mostPolyInCell, cell.size());
	}

	private int cellsAlong(int a) {
		return Math.max(1, (int) Math.ceil((m_max[a] - m_min[a]) / m_cellSize));
	}

	public void fillBuffers() {
		int nCells = m_cells.size();
		m_buffCellInd = ByteBuffer.allocate(4 * (4 + nCells)).order(ByteOrder.nativeOrder());
		int nInts = 0;
		for (List<Integer> cell : m_cells) nInts += 1 + cell.size();
		m_buffPolyGroups = ByteBuffer.allocate(4 * nInts).order(ByteOrder.nativeOrder());
		m_buffCellInd.putFloat(m_nx).putFloat(m_ny).putFloat(m_nz).putFloat((float) m_cellSize);
		int offset = 0;
		for (List<Integer> cell : m_cells) {
			m_buffCellInd.putFloat(offset);
			m_buffPolyGroups.putInt(cell.size());
			for (int t : cell) m_buffPolyGroups.putInt(t);
			offset += 1 + cell.size();
		}
	}

	public ByteBuffer getBuffCellInd() { return m_buffCellInd; }
	public ByteBuffer getBuffPolyGroups() { return m_buffPolyGroups; }
	public int getMostPolyInCell() { return m_mostPolyInCell; }
}
