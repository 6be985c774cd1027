/*
 * Puts points at the centres of unit cells, splits the occupied cells into connected forms and
 * checks the outlines drawn around a form. Holes are kept only from a size asked for. area() gives
 * the signed shoelace area, so the contour and a hole count with opposite signs.
 */
package algo.segmentation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import tuples.Points.Point2d;
import tuples.Points.Point2f;
import tuples.Points.Point2i;
import util.gen.RvArrayPoint3f;

/** Forms of a grid of points and the outline of a form with its hole. */
class RvGrid2DTest {

	@Test
	void twoFormsAreSeparatedAndTheRingHasItsHoleInItsOutline() {
		// The ring holds 100 − 16 = 84 cells.
		List<Point2d> pts = new ArrayList<>();
		// a 10 x 10 ring of cells (hole 4 x 4 in its middle) and a lone 2 x 2 block further right
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 10; y++)
				if (!(x >= 3 && x < 7 && y >= 3 && y < 7))
					pts.add(new Point2d(x + 0.5, y + 0.5));
		// From x = 14, four empty columns past the ring's last column at x = 9, so the block is a
		// form of its own.
		for (int x = 14; x < 16; x++)
			for (int y = 0; y < 2; y++)
				pts.add(new Point2d(x + 0.5, y + 0.5));
		// A grid from (0, 0), large enough for the ring and the block.
		RvGrid2D grid = new RvGrid2D(new Point2f(0f, 0f), 20, 12, 1.0, false);
		grid.setSourceData(pts, 1, null, false, true);
		Map<Integer, List<RvCell2D>> forms = grid.distinctForms();
		assertEquals(2, forms.size());
		Point2i ring = grid.getConcernedCellIndex(0.5, 0.5);
		// The ring's form id, taken from its corner cell.
		int ringId = grid.getRetainedFormIds(ring.x, ring.y, 0, 0).get(0);
		assertEquals(84, forms.get(ringId).size());

		List<RvArrayPoint3f> outline = grid.getFormPolygonalDescriptionWithHoles(forms.get(ringId), null, 4, true, false, null);
		assertEquals(2, outline.size(), "contour and one hole");
		// A square contour and a square hole have four vertices each.
		assertEquals(4, outline.get(0).size());
		assertEquals(4, outline.get(1).size());
		// The 10 × 10 contour encloses 100 and the 4 × 4 hole −16, running the other way.
		assertEquals(100.0, area(outline.get(0)), 1e-9);
		assertEquals(-16.0, area(outline.get(1)), 1e-9);
		// With 17 asked instead of 4, the 16-cell hole is below the size and is dropped.
		assertEquals(1, grid.getFormPolygonalDescriptionWithHoles(forms.get(ringId), null, 17, true, false, null).size(),
				"holes smaller than asked are left out");
	}

	@Test
	void aFormWhoseCellsTouchOnlyAtACornerHasOneOutlineAroundAllOfThem() {
		// Two diagonal pairs and a five-cell staircase whose steps touch only at corners.
		for (int[][] cells : new int[][][] { { { 0, 0 }, { 1, 1 } }, { { 1, 0 }, { 0, 1 } }, { { 0, 0 }, { 1, 0 }, { 2, 1 }, { 3, 2 }, { 3, 3 } } }) {
			List<Point2d> pts = new ArrayList<>();
			for (int[] c : cells)
				pts.add(new Point2d(c[0] + 0.5, c[1] + 0.5));
			RvGrid2D grid = new RvGrid2D(new Point2f(0f, 0f), 6, 6, 1.0, false);
			grid.setSourceData(pts, 1, null, false, true);
			Map<Integer, List<RvCell2D>> forms = grid.distinctForms();
			// Cells touching only at a corner belong to one form, since the 8-neighbourhood counts
			// diagonal cells.
			assertEquals(1, forms.size(), "one form (8-neighbourhood)");
			List<RvArrayPoint3f> outline = grid.getFormPolygonalDescriptionWithHoles(forms.get(0), null, 1, true, false, null);
			assertEquals(1, outline.size(), "one contour, no hole");
			// Unit cells, so the area equals the cell count, for example 2 for a diagonal pair.
			assertEquals(cells.length, area(outline.get(0)), 1e-9, "the contour holds all the cells");
		}
	}

	/**
	 * Shoelace formula: for (0,0), (1,0), (1,1), (0,1) the sum is 0 + 1 + 1 + 0 = 2, giving area
	 * 1.
	 */
	static double area(RvArrayPoint3f poly) {
		double a = 0;
		for (int i = 0; i < poly.size(); i++) {
			var p = poly.get(i);
			// The modulo closes the polygon from the last vertex back to the first.
			var q = poly.get((i + 1) % poly.size());
			a += p.x * q.y - q.x * p.y;
		}
		return a / 2;
	}
}
