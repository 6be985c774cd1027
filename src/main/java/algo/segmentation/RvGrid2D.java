package algo.segmentation;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import algo.detection.RvAlgoRotatingCalipers;
import tuples.Points;
import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

/**
 * A regular 2D grid of square cells over a plane, holding the indices of the points falling in
 * each cell. The cells holding enough points make the topology mask; the connected groups of them
 * (8-neighbourhood, wrapping along x for a grid unrolled around a cylinder) are the distinct forms.
 */
public class RvGrid2D {

	/** Sub-cells per side of a slab in the mosaic grid. */
	public static final int NB_MOSAIKS_PER_SLAB = RvSlab2D_Boolean.NB_MOSAIKS;

	private final double m_x0;
	private final double m_y0;
	private final int m_nbX;
	private final int m_nbY;
	private final double m_cellSize;
	private final boolean m_bCyclicX;
	private final Object m_userData;
	private RvCell2D[] m_cells;
	private int m_nbPointsMinPerCell = 1;
	private Map<Integer, List<RvCell2D>> m_forms;

	/**
	 * @param min corner of the grid (smallest x and y)
	 * @param bCyclicX the last column touches the first one (grid unrolled around a cylinder)
	 */
	public RvGrid2D(Point2f min, int nbCellsX, int nbCellsY, double cellSize, boolean bCyclicX) {
		this(min, nbCellsX, nbCellsY, cellSize, null, bCyclicX);
	}

	public RvGrid2D(Point2f min, int nbCellsX, int nbCellsY, double cellSize, Object userData, boolean bCyclicX) {
		m_x0 = min != null ? min.x : 0;
		m_y0 = min != null ? min.y : 0;
		m_nbX = Math.max(1, nbCellsX);
		m_nbY = Math.max(1, nbCellsY);
		m_cellSize = cellSize;
		m_bCyclicX = bCyclicX;
		m_userData = userData;
		m_cells = new RvCell2D[m_nbX * m_nbY];
		for (int iy = 0; iy < m_nbY; iy++)
			for (int ix = 0; ix < m_nbX; ix++)
				m_cells[iy * m_nbX + ix] = new RvCell2D(ix, iy);
	}

	/**
	 * A grid of the pixels of an image (cell = pixel, point index = row * width + column) whose
	 * grey is within ecartCol of the reference grey and whose neighbourhood (± ecartTypeRange
	 * pixels) has a grey standard deviation of at most ecartType.
	 */
	public RvGrid2D(BufferedImage image, int refGray, int ecartCol, int ecartType, int ecartTypeRange, boolean bCyclicX) {
		this(new Point2f(0f, 0f), image.getWidth(), image.getHeight(), 1.0, null, bCyclicX);
		int w = image.getWidth(), h = image.getHeight();
		int[] gray = new int[w * h];
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++) {
				int rgb = image.getRGB(col, row);
				gray[row * w + col] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
			}
		// summed tables of grey and grey² for the local standard deviations
		long[] sum = new long[(w + 1) * (h + 1)];
		long[] sum2 = new long[(w + 1) * (h + 1)];
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++) {
				int g = gray[row * w + col];
				int k = (row + 1) * (w + 1) + col + 1;
				sum[k] = g + sum[k - 1] + sum[k - (w + 1)] - sum[k - (w + 1) - 1];
				sum2[k] = (long) g * g + sum2[k - 1] + sum2[k - (w + 1)] - sum2[k - (w + 1) - 1];
			}
		for (int row = 0; row < h; row++)
			for (int col = 0; col < w; col++) {
				int g = gray[row * w + col];
				if (Math.abs(g - refGray) > ecartCol)
					continue;
				int c0 = Math.max(0, col - ecartTypeRange), c1 = Math.min(w - 1, col + ecartTypeRange);
				int r0 = Math.max(0, row - ecartTypeRange), r1 = Math.min(h - 1, row + ecartTypeRange);
				long n = (long) (c1 - c0 + 1) * (r1 - r0 + 1);
				double s = rect(sum, w, c0, r0, c1, r1), s2 = rect(sum2, w, c0, r0, c1, r1);
				double var = Math.max(0, s2 / n - (s / n) * (s / n));
				if (Math.sqrt(var) <= ecartType)
					addPoint(col, row, row * w + col, 1);
			}
	}

	private static double rect(long[] t, int w, int c0, int r0, int c1, int r1) {
		int stride = w + 1;
		return t[(r1 + 1) * stride + c1 + 1] - t[r0 * stride + c1 + 1] - t[(r1 + 1) * stride + c0] + t[r0 * stride + c0];
	}

	public int nbCellsX() {
		return m_nbX;
	}

	public int nbCellsY() {
		return m_nbY;
	}

	public Object getUserData() {
		return m_userData;
	}

	private RvCell2D cell(int ix, int iy) {
		if (m_bCyclicX)
			ix = Math.floorMod(ix, m_nbX);
		if (ix < 0 || iy < 0 || ix >= m_nbX || iy >= m_nbY)
			return null;
		return m_cells[iy * m_nbX + ix];
	}

	/** Cell indices of a point of the plane (they may lie outside the grid). */
	public Point2i getConcernedCellIndex(double x, double y) {
		return new Point2i((int) Math.floor((x - m_x0) / m_cellSize), (int) Math.floor((y - m_y0) / m_cellSize));
	}

	/** The cell of a point of the plane, or null outside the grid. */
	public RvCell2D getConcernedCell(float x, float y) {
		Point2i i = getConcernedCellIndex(x, y);
		return cell(i.x, i.y);
	}

	public Point2d getCellCenter(RvCell2D cell) {
		return new Point2d(m_x0 + (cell.ix() + 0.5) * m_cellSize, m_y0 + (cell.iy() + 0.5) * m_cellSize);
	}

	/** Puts the point of this index and value in the cell (ix, iy) (ignored outside the grid). */
	public void addPoint(int ix, int iy, int index, double value) {
		RvCell2D c = cell(ix, iy);
		if (c != null)
			c.addPoint(index, value);
	}

	private static double[] xy(Object o) {
		if (o instanceof IRvSpatialIndexingRecord) {
			IRvSpatialIndexingRecord r = (IRvSpatialIndexingRecord) o;
			return new double[] { r.getXD(), r.getYD() };
		}
		if (o instanceof org.jogamp.vecmath.Tuple2d)
			return new double[] { ((org.jogamp.vecmath.Tuple2d) o).x, ((org.jogamp.vecmath.Tuple2d) o).y };
		if (o instanceof org.jogamp.vecmath.Tuple2f)
			return new double[] { ((org.jogamp.vecmath.Tuple2f) o).x, ((org.jogamp.vecmath.Tuple2f) o).y };
		if (o instanceof org.jogamp.vecmath.Tuple3d)
			return new double[] { ((org.jogamp.vecmath.Tuple3d) o).x, ((org.jogamp.vecmath.Tuple3d) o).y };
		org.jogamp.vecmath.Tuple3f t = (org.jogamp.vecmath.Tuple3f) o;
		return new double[] { t.x, t.y };
	}

	/**
	 * Puts the points (2D or 3D points, or point records: x and y are used) in the cells.
	 * @param nbPointsMinPerCell points a cell needs to be in the topology mask
	 * @param pointsActifs when given, only the points flagged 1 are put
	 * @param bClampOutside points outside the grid go to the nearest border cell, else they are left out
	 * @param bIdentifyForms works out the mask and the forms at once
	 */
	public void setSourceData(List<?> pts, int nbPointsMinPerCell, short[] pointsActifs, boolean bClampOutside,
			boolean bIdentifyForms) {
		m_nbPointsMinPerCell = Math.max(1, nbPointsMinPerCell);
		if (pts != null)
			for (int i = 0; i < pts.size(); i++) {
				if (pointsActifs != null && pointsActifs[i] != 1)
					continue;
				double[] p = xy(pts.get(i));
				int ix = (int) Math.floor((p[0] - m_x0) / m_cellSize);
				int iy = (int) Math.floor((p[1] - m_y0) / m_cellSize);
				if (bClampOutside) {
					ix = Math.max(0, Math.min(m_nbX - 1, ix));
					iy = Math.max(0, Math.min(m_nbY - 1, iy));
				}
				addPoint(ix, iy, i, 1);
			}
		if (bIdentifyForms) {
			calculateTopologyMask();
			identifyDistinctForms();
		}
	}

	public void forAllCells(Consumer<RvCell2D> action) {
		for (RvCell2D c : m_cells)
			action.accept(c);
	}

	/** The mask: the cells holding at least the minimum number of points. */
	public void calculateTopologyMask() {
		for (RvCell2D c : m_cells)
			c.setActive(c.nbPoints() >= m_nbPointsMinPerCell);
	}

	/** Numbers the connected groups of active cells (8-neighbourhood), from 0. */
	public void identifyDistinctForms() {
		m_forms = new LinkedHashMap<>();
		for (RvCell2D c : m_cells)
			c.setFormIndex(-1);
		int formId = 0;
		ArrayDeque<RvCell2D> queue = new ArrayDeque<>();
		for (RvCell2D start : m_cells) {
			if (!start.isActive() || start.getFormIndex() != -1)
				continue;
			List<RvCell2D> form = new ArrayList<>();
			start.setFormIndex(formId);
			queue.add(start);
			while (!queue.isEmpty()) {
				RvCell2D c = queue.poll();
				form.add(c);
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++) {
						RvCell2D n = cell(c.ix() + dx, c.iy() + dy);
						if (n != null && n.isActive() && n.getFormIndex() == -1) {
							n.setFormIndex(formId);
							queue.add(n);
						}
					}
			}
			m_forms.put(formId++, form);
		}
	}

	/** Fills the one-cell gaps of the mask (between two active cells in a row or a column), then the forms. */
	public void fillUnitGapsAndReIdentifyDistinctForms() {
		calculateTopologyMask();
		boolean[] active = new boolean[m_cells.length];
		for (int i = 0; i < m_cells.length; i++)
			active[i] = m_cells[i].isActive();
		for (RvCell2D c : m_cells) {
			if (c.isActive())
				continue;
			if ((wasActive(active, c.ix() - 1, c.iy()) && wasActive(active, c.ix() + 1, c.iy()))
					|| (wasActive(active, c.ix(), c.iy() - 1) && wasActive(active, c.ix(), c.iy() + 1)))
				c.setActive(true);
		}
		identifyDistinctForms();
	}

	private boolean wasActive(boolean[] active, int ix, int iy) {
		RvCell2D c = cell(ix, iy);
		return c != null && active[c.iy() * m_nbX + c.ix()];
	}

	/** Form id to its cells (null before the forms are identified). */
	public Map<Integer, List<RvCell2D>> distinctForms() {
		return m_forms;
	}

	private List<Integer> formsByDistance(Map<Integer, Double> nearest) {
		List<Integer> ids = new ArrayList<>(nearest.keySet());
		ids.sort(Comparator.comparingDouble(nearest::get));
		return ids;
	}

	/** The forms with a cell within ± the ranges of cell (ix, iy), nearest first. */
	public List<Integer> getRetainedFormIds(int ix, int iy, int rangeX, int rangeY) {
		Map<Integer, Double> nearest = new HashMap<>();
		for (int y = iy - rangeY; y <= iy + rangeY; y++)
			for (int x = ix - rangeX; x <= ix + rangeX; x++) {
				RvCell2D c = cell(x, y);
				if (c == null || c.getFormIndex() < 0)
					continue;
				double d = (x - ix) * (x - ix) + (y - iy) * (y - iy);
				nearest.merge(c.getFormIndex(), d, Math::min);
			}
		return formsByDistance(nearest);
	}

	/** The forms with a cell centre within this distance of the point, nearest first. */
	public List<Integer> getRetainedFormIds(Point2d P, float radius) {
		Map<Integer, Double> nearest = new HashMap<>();
		int r = (int) Math.ceil(radius / m_cellSize) + 1;
		Point2i ic = getConcernedCellIndex(P.x, P.y);
		for (int y = ic.y - r; y <= ic.y + r; y++)
			for (int x = ic.x - r; x <= ic.x + r; x++) {
				RvCell2D c = cell(x, y);
				if (c == null || c.getFormIndex() < 0)
					continue;
				Point2d cc = getCellCenter(c);
				double d = Math.hypot(cc.x - P.x, cc.y - P.y);
				if (d <= radius)
					nearest.merge(c.getFormIndex(), d, Math::min);
			}
		return formsByDistance(nearest);
	}

	/** Share of the cells of the form that are not on the border of the grid (1: enclosed). */
	public double getWeight(List<RvCell2D> formCells, int formId) {
		if (formCells == null || formCells.isEmpty())
			return 0;
		int inner = 0;
		for (RvCell2D c : formCells) {
			boolean border = c.iy() == 0 || c.iy() == m_nbY - 1 || (!m_bCyclicX && (c.ix() == 0 || c.ix() == m_nbX - 1));
			if (!border)
				inner++;
		}
		return (double) inner / formCells.size();
	}

	/** Keeps only these forms (their ids do not change); the other cells leave the mask. */
	public void restrictTo(List<Integer> formIds) {
		Set<Integer> keep = new HashSet<>(formIds);
		for (RvCell2D c : m_cells)
			if (c.getFormIndex() >= 0 && !keep.contains(c.getFormIndex())) {
				c.setActive(false);
				c.setFormIndex(-1);
			}
		if (m_forms != null)
			m_forms.keySet().retainAll(keep);
	}

	/**
	 * Takes away from the forms the border rows and columns of the active area that are filled
	 * less than the ratio (sparse fringes), until the borders are filled enough.
	 */
	public void cropFromBorders(double fillRatioThreshold) {
		boolean bChanged = true;
		while (bChanged) {
			bChanged = false;
			int xmin = Integer.MAX_VALUE, xmax = -1, ymin = Integer.MAX_VALUE, ymax = -1;
			for (RvCell2D c : m_cells)
				if (c.isActive()) {
					xmin = Math.min(xmin, c.ix());
					xmax = Math.max(xmax, c.ix());
					ymin = Math.min(ymin, c.iy());
					ymax = Math.max(ymax, c.iy());
				}
			if (xmax < 0 || xmax - xmin < 2 || ymax - ymin < 2)
				break;
			int w = xmax - xmin + 1, h = ymax - ymin + 1;
			if (countRow(ymin, xmin, xmax) < fillRatioThreshold * w) {
				clearRow(ymin, xmin, xmax);
				bChanged = true;
			}
			if (countRow(ymax, xmin, xmax) < fillRatioThreshold * w) {
				clearRow(ymax, xmin, xmax);
				bChanged = true;
			}
			if (countCol(xmin, ymin, ymax) < fillRatioThreshold * h) {
				clearCol(xmin, ymin, ymax);
				bChanged = true;
			}
			if (countCol(xmax, ymin, ymax) < fillRatioThreshold * h) {
				clearCol(xmax, ymin, ymax);
				bChanged = true;
			}
		}
		if (m_forms != null)
			for (List<RvCell2D> form : m_forms.values())
				form.removeIf(c -> !c.isActive());
	}

	private int countRow(int iy, int x0, int x1) {
		int n = 0;
		for (int x = x0; x <= x1; x++)
			if (cell(x, iy).isActive())
				n++;
		return n;
	}

	private int countCol(int ix, int y0, int y1) {
		int n = 0;
		for (int y = y0; y <= y1; y++)
			if (cell(ix, y).isActive())
				n++;
		return n;
	}

	private void clearRow(int iy, int x0, int x1) {
		for (int x = x0; x <= x1; x++)
			deactivate(cell(x, iy));
	}

	private void clearCol(int ix, int y0, int y1) {
		for (int y = y0; y <= y1; y++)
			deactivate(cell(ix, y));
	}

	private static void deactivate(RvCell2D c) {
		c.setActive(false);
		c.setFormIndex(-1);
	}

	/** The cells of the pivot's form, nearest to the pivot first. */
	public List<RvCell2D> getCentricOrganizedFormCells(RvCell2D pivot) {
		if (pivot == null || m_forms == null || !m_forms.containsKey(pivot.getFormIndex()))
			return null;
		List<RvCell2D> cells = new ArrayList<>(m_forms.get(pivot.getFormIndex()));
		cells.sort(Comparator.comparingInt(c -> (c.ix() - pivot.ix()) * (c.ix() - pivot.ix()) + (c.iy() - pivot.iy()) * (c.iy() - pivot.iy())));
		return cells;
	}

	/**
	 * The outline of the form and its holes, as points of the plane given in global coordinates
	 * through the cartesian system: first the outer contour (counter-clockwise), then the holes of
	 * at least nbCellsMinPerHole cells when asked (clockwise). With bRectangular the contour is the
	 * smallest rectangle around the form.
	 * @param resultPath when given, an image of the form and its outline is saved there (jpg)
	 */
	public List<RvArrayPoint3f> getFormPolygonalDescriptionWithHoles(List<RvCell2D> formCells, RvCartesianSystem cart,
			int nbCellsMinPerHole, boolean bWithHoles, boolean bRectangular, String resultPath) {
		if (formCells == null || formCells.isEmpty())
			return null;
		List<List<int[]>> loops = traceLoops(formCells);
		List<int[]> outer = null;
		double outerArea = 0;
		List<List<int[]>> holes = new ArrayList<>();
		for (List<int[]> loop : loops) {
			double a = area(loop);
			if (a > outerArea) {
				outerArea = a;
				outer = loop;
			} else if (a < 0 && -a >= nbCellsMinPerHole) {
				holes.add(loop);
			}
		}
		if (outer == null)
			return null;
		List<RvArrayPoint3f> result = new ArrayList<>();
		List<Point2d> outerLocal = toLocal(outer);
		if (bRectangular) {
			java.awt.geom.Point2D.Double[] r = RvAlgoRotatingCalipers.getMinimumBoundingRectangle(outerLocal);
			outerLocal = new ArrayList<>();
			for (java.awt.geom.Point2D.Double p : r)
				outerLocal.add(new Point2d(p.x, p.y));
		}
		result.add(toGlobal(outerLocal, cart));
		if (bWithHoles)
			for (List<int[]> hole : holes)
				result.add(toGlobal(toLocal(hole), cart));
		if (resultPath != null) {
			Map<Integer, List<RvCell2D>> forms = new HashMap<>();
			forms.put(formCells.get(0).getFormIndex(), formCells);
			saveTopologyFormsImage(resultPath + ".jpg", forms, m_nbX, m_nbY, 50, true, outerLocal);
		}
		return result;
	}

	private List<Point2d> toLocal(List<int[]> loop) {
		List<Point2d> pts = new ArrayList<>(loop.size());
		for (int[] v : loop)
			pts.add(new Point2d(m_x0 + v[0] * m_cellSize, m_y0 + v[1] * m_cellSize));
		return pts;
	}

	private static RvArrayPoint3f toGlobal(List<Point2d> pts, RvCartesianSystem cart) {
		RvArrayPoint3f list = new RvArrayPoint3f();
		for (Point2d p : pts)
			list.add(cart != null ? new Points.Point3f(cart.localToGlobal(p.x, p.y, 0)) : new Points.Point3f((float) p.x, (float) p.y, 0f));
		return list;
	}

	/** Signed area (cells) of a loop of lattice points. */
	private static double area(List<int[]> loop) {
		double a = 0;
		for (int i = 0; i < loop.size(); i++) {
			int[] p = loop.get(i), q = loop.get((i + 1) % loop.size());
			a += (double) p[0] * q[1] - (double) q[0] * p[1];
		}
		return a / 2;
	}

	/**
	 * The closed outlines of a set of cells on the lattice of cell corners: each side of a cell
	 * without a neighbour of the set is an edge leaving the set on its left; the edges are chained
	 * into loops, turning right at the corners where two loops touch, so that cells joined only by
	 * a corner stay in one outline as in the forms (8-neighbourhood). Straight runs are merged.
	 */
	private static List<List<int[]>> traceLoops(List<RvCell2D> cells) {
		Set<Long> in = new HashSet<>();
		for (RvCell2D c : cells)
			in.add(key(c.ix(), c.iy()));
		Map<Long, List<int[]>> out = new HashMap<>(); // start corner -> edges {x0,y0,x1,y1}
		for (RvCell2D c : cells) {
			int x = c.ix(), y = c.iy();
			if (!in.contains(key(x, y - 1)))
				addEdge(out, x, y, x + 1, y);
			if (!in.contains(key(x + 1, y)))
				addEdge(out, x + 1, y, x + 1, y + 1);
			if (!in.contains(key(x, y + 1)))
				addEdge(out, x + 1, y + 1, x, y + 1);
			if (!in.contains(key(x - 1, y)))
				addEdge(out, x, y + 1, x, y);
		}
		List<List<int[]>> loops = new ArrayList<>();
		while (!out.isEmpty()) {
			Long startKey = out.keySet().iterator().next();
			int[] edge = takeEdge(out, startKey, null);
			List<int[]> loop = new ArrayList<>();
			int[] first = edge;
			while (edge != null) {
				loop.add(new int[] { edge[0], edge[1] });
				long next = key(edge[2], edge[3]);
				// back at the start: closed, unless the start is a touching corner whose right turn is the other edge
				if (edge[2] == first[0] && edge[3] == first[1] && (!out.containsKey(next)
						|| (edge[2] - edge[0]) * (first[3] - first[1]) - (edge[3] - edge[1]) * (first[2] - first[0]) < 0))
					break;
				edge = takeEdge(out, next, edge);
			}
			loops.add(simplify(loop));
		}
		return loops;
	}

	private static void addEdge(Map<Long, List<int[]>> out, int x0, int y0, int x1, int y1) {
		out.computeIfAbsent(key(x0, y0), k -> new ArrayList<>(2)).add(new int[] { x0, y0, x1, y1 });
	}

	/** Takes an edge leaving this corner: the one turning to the right of the incoming edge. */
	private static int[] takeEdge(Map<Long, List<int[]>> out, long corner, int[] incoming) {
		List<int[]> edges = out.get(corner);
		if (edges == null || edges.isEmpty())
			return null;
		int best = 0;
		if (incoming != null && edges.size() > 1) {
			int dx = incoming[2] - incoming[0], dy = incoming[3] - incoming[1];
			for (int i = 0; i < edges.size(); i++) {
				int[] e = edges.get(i);
				int ex = e[2] - e[0], ey = e[3] - e[1];
				if (dx * ey - dy * ex < 0) // right turn
					best = i;
			}
		}
		int[] e = edges.remove(best);
		if (edges.isEmpty())
			out.remove(corner);
		return e;
	}

	private static List<int[]> simplify(List<int[]> loop) {
		List<int[]> result = new ArrayList<>();
		int n = loop.size();
		for (int i = 0; i < n; i++) {
			int[] prev = loop.get((i - 1 + n) % n), p = loop.get(i), next = loop.get((i + 1) % n);
			int cross = (p[0] - prev[0]) * (next[1] - p[1]) - (p[1] - prev[1]) * (next[0] - p[0]);
			if (cross != 0)
				result.add(p);
		}
		return result;
	}

	private static long key(int x, int y) {
		return ((long) x << 32) ^ (y & 0xffffffffL);
	}

	/**
	 * The grid at mosaic resolution over the slabs of a plane form: a cell for each mosaic of the
	 * slabs (formBB in slab indices), active where the mosaic holds points, with its forms.
	 */
	public static RvGrid2D createAndProcessGrid_mosaiq(RvCartesianSystem cartesian, List<RvSlab2D_Boolean> formSlabs,
			RvBoundingBox2D formBB, double slabSize, String algoResultDirectory) {
		if (formSlabs == null || formSlabs.isEmpty() || !RvBoundingBox2D.isValid(formBB))
			return null;
		int n = NB_MOSAIKS_PER_SLAB;
		int sx0 = (int) Math.round(formBB.min().x), sy0 = (int) Math.round(formBB.min().y);
		int sx1 = (int) Math.round(formBB.max().x), sy1 = (int) Math.round(formBB.max().y);
		RvGrid2D grid = new RvGrid2D(new Point2f(sx0 * slabSize, sy0 * slabSize), (sx1 - sx0 + 1) * n, (sy1 - sy0 + 1) * n,
				slabSize / n, false);
		for (RvSlab2D_Boolean slab : formSlabs)
			for (short my = 0; my < n; my++)
				for (short mx = 0; mx < n; mx++)
					if (!slab.mosaikIsEmpty(mx, my))
						grid.addPoint((slab.ix() - sx0) * n + mx, (slab.iy() - sy0) * n + my, 0, 1);
		grid.calculateTopologyMask();
		grid.identifyDistinctForms();
		if (algoResultDirectory != null)
			grid.saveTopologyImage(new File(algoResultDirectory, "grid_mosaiq.jpg").getPath(), 50, true);
		return grid;
	}

	// ---- images (results of the algorithms, for checking)

	/** Image of the forms, one colour each, y upwards, cells outside the forms black. */
	public BufferedImage getTopologyFormsImage(Map<Integer, List<RvCell2D>> forms, int W, int H, int minGray) {
		BufferedImage img = new BufferedImage(Math.max(1, W), Math.max(1, H), BufferedImage.TYPE_INT_RGB);
		if (forms == null)
			return img;
		for (Map.Entry<Integer, List<RvCell2D>> e : forms.entrySet()) {
			int id = e.getKey();
			int r = minGray + Math.floorMod(id * 97, 256 - minGray);
			int g = minGray + Math.floorMod(id * 57 + 80, 256 - minGray);
			int b = minGray + Math.floorMod(id * 31 + 160, 256 - minGray);
			int rgb = (r << 16) | (g << 8) | b;
			if (e.getValue() != null)
				for (RvCell2D c : e.getValue())
					if (c.ix() < W && c.iy() < H)
						img.setRGB(c.ix(), H - 1 - c.iy(), rgb);
		}
		return img;
	}

	public void saveTopologyImage(String path, int minGray) {
		saveTopologyImage(path, minGray, true);
	}

	public void saveTopologyImage(String path, int minGray, boolean bOverwrite) {
		saveTopologyFormsImage(path, m_forms, m_nbX, m_nbY, minGray, bOverwrite, null);
	}

	public void saveTopologyFormImage(String path, List<Integer> formIds, boolean bOverwrite, List<Point2d> polygon) {
		Map<Integer, List<RvCell2D>> forms = new HashMap<>();
		if (formIds != null && m_forms != null)
			for (Integer id : formIds)
				forms.put(id, m_forms.get(id));
		saveTopologyFormsImage(path, forms, m_nbX, m_nbY, 50, bOverwrite, polygon);
	}

	/** Saves the image of the forms, with the polygon (plane coordinates) drawn over it when given. */
	public void saveTopologyFormsImage(String path, Map<Integer, List<RvCell2D>> forms, int W, int H, int minGray,
			boolean bOverwrite, List<Point2d> polygon) {
		File file = new File(path);
		if (file.exists() && !bOverwrite)
			return;
		BufferedImage img = getTopologyFormsImage(forms, W, H, minGray);
		if (polygon != null && polygon.size() > 1) {
			Graphics2D g = img.createGraphics();
			g.setColor(Color.RED);
			g.setStroke(new BasicStroke(1));
			for (int i = 0; i < polygon.size(); i++) {
				Point2d p = polygon.get(i), q = polygon.get((i + 1) % polygon.size());
				g.drawLine((int) ((p.x - m_x0) / m_cellSize), H - 1 - (int) ((p.y - m_y0) / m_cellSize),
						(int) ((q.x - m_x0) / m_cellSize), H - 1 - (int) ((q.y - m_y0) / m_cellSize));
			}
			g.dispose();
		}
		String name = file.getName();
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "jpg";
		try {
			ImageIO.write(img, ext, file);
		} catch (IOException e) {
			Rvlog.logger.error("Cannot save " + path + ": " + e.getMessage());
		}
	}

	/** Lets go of the cells. */
	public void deallocate() {
		m_cells = new RvCell2D[0];
		m_forms = null;
	}
}
