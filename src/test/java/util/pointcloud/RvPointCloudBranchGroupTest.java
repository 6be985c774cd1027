package util.pointcloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.appstate.RvAppState;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tuples.Matrices.Mat4d;
import tuples.Points.Point3d;

import util.indexation.IRvSpatialIndexingRecord;

import view.gen.RvCanvas3D;
import view.threed.RvCanvas3DRenderListener;
import view.threed.RvPanel3D;

/**
 * The points of a point-cloud branch group are drawn as points in a 3D view's window: the canvas
 * keeps its background around them, and the points are as large as the view values make them
 * (needs a display: run under Xvfb).
 */
class RvPointCloudBranchGroupTest {

	@Test
	void pointsAreDrawnOverTheBackgroundOfTheWindow() throws Exception {
		RvPanel3D[] panel = new RvPanel3D[1];
		JFrame[] frame = new JFrame[1];
		show(panel, frame);
		try {
			// 21 x 21 black points (no colour) over 2 x 2 m, seen from 8 m
			List<IRvSpatialIndexingRecord> records = grid();
			RvPointCloudBranchGroup points = new RvPointCloudBranchGroup(new RvPointCloudGeometry(records.stream(), records.size(), new float[0], false, false, 1), false);
			Mat4d identity = new Mat4d();
			identity.setIdentity();
			panel[0].canvas().setUserDefinedObjects(List.of(points), identity);
			panel[0].canvas().setLookAt(new Point3d(0, 0, 8), null, new Point3d(0, 0, 0), null, true, true);
			Thread.sleep(1500);
			BufferedImage img = capture(panel[0]);
			assertEquals(0x0000ff, img.getRGB(img.getWidth() - 3, 2) & 0xffffff, "the background around the points");
			assertTrue(black(img) > 200, "pixels of the points: " + black(img));

			// with the view values an octree node hands on, a point is as large as 0.05 m seen from
			// 8 m: the finest spacing, or the far size where that spacing is under a pixel
			RvCanvas3D canvas = panel[0].canvas();
			long pixels = Math.round(0.05 * canvas.getFrameSize().x / (canvas.getImagePlateWidthInMeters() * 8));
			for (float granularity : new float[] { 0.05f, 0.001f }) {
				points.updateUniforms(canvas.getFrameSize(), (float) canvas.getImagePlateWidthInMeters(), (float) canvas.frontClipDistance(), granularity, 0.05f, records.size());
				Thread.sleep(1000);
				assertEquals(records.size() * pixels * pixels, black(capture(panel[0])), records.size() * pixels * pixels / 10, "pixels of the points, spacing " + granularity);
			}
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void pointsAreDrawnWhereTheOrthographicProjectionPutsThem() throws Exception {
		RvPanel3D[] panel = new RvPanel3D[1];
		JFrame[] frame = new JFrame[1];
		show(panel, frame);
		try {
			// 21 x 21 points over 2 x 2 m, seen from 3 m in the view's orthographic projection
			List<IRvSpatialIndexingRecord> records = grid();
			RvPointCloudBranchGroup points = new RvPointCloudBranchGroup(new RvPointCloudGeometry(records.stream(), records.size(), new float[0], false, false, 1), false);
			Mat4d identity = new Mat4d();
			identity.setIdentity();
			RvCanvas3D canvas = panel[0].canvas();
			canvas.setUserDefinedObjects(List.of(points), identity);
			panel[0].setProjectionMode(RvCanvas3D.ProjectionMode.ORTHOGRAPHIC);
			canvas.setParallelProjectionScreenScale(0.02);
			canvas.setLookAt(new Point3d(0, 0, 3), null, new Point3d(0, 0, 0), null, true, true);
			Thread.sleep(1500);
			BufferedImage img = capture(panel[0]);
			assertTrue(black(img) > 400, "pixels of the points: " + black(img));
			int minX = img.getWidth(), maxX = -1;
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++)
					if ((img.getRGB(x, y) & 0xffffff) == 0) {
						minX = Math.min(minX, x);
						maxX = Math.max(maxX, x);
					}
			assertEquals(2 * canvas.getNbPixelsPerMeter(), maxX - minX, 3, "width of the points in pixels");
		} finally {
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	@Test
	void shownPointsTakeTheNewPointSize() throws Exception {
		RvPanel3D[] panel = new RvPanel3D[1];
		JFrame[] frame = new JFrame[1];
		show(panel, frame);
		try {
			// 21 x 21 points of one pixel, 0.1 m apart seen from 8 m, shown before the size changes
			List<IRvSpatialIndexingRecord> records = grid();
			RvPointCloudBranchGroup points = new RvPointCloudBranchGroup(new RvPointCloudGeometry(records.stream(), records.size(), new float[0], false, false, 1), false);
			Mat4d identity = new Mat4d();
			identity.setIdentity();
			panel[0].canvas().setUserDefinedObjects(List.of(points), identity);
			panel[0].canvas().setLookAt(new Point3d(0, 0, 8), null, new Point3d(0, 0, 0), null, true, true);
			int before = blackAfterFrames(panel[0], n -> n > 200);
			assertTrue(before > 200, "pixels of the points: " + before);

			// the settings' point size goes to the clouds already shown
			RvPointCloudBranchGroup.updatePointSize(4f);
			int after = blackAfterFrames(panel[0], n -> n > 8 * before);
			assertTrue(after > 8 * before, "pixels of the points of size 4: " + after + ", of size 1: " + before);
		} finally {
			RvPointCloudBranchGroup.updatePointSize(1f);
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		}
	}

	/** A 3D view of 400 x 300 pixels with a blue background, shown in its own window. */
	private static void show(RvPanel3D[] panel, JFrame[] frame) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			panel[0] = new RvPanel3D(null, RvAppState.PanelContentMode.MANUAL, false, Color.BLUE);
			frame[0] = new JFrame();
			frame[0].add(panel[0]);
			frame[0].setSize(400, 300);
			frame[0].setVisible(true);
		});
	}

	/** 21 x 21 points 0.1 m apart in the plane z = 0. */
	private static List<IRvSpatialIndexingRecord> grid() {
		List<IRvSpatialIndexingRecord> records = new ArrayList<>();
		for (int i = -10; i <= 10; i++)
			for (int j = -10; j <= 10; j++)
				records.add(new IRvSpatialIndexingRecord.SimpleCoord3D(i * 0.1, j * 0.1, 0.0));
		return records;
	}

	/** The black pixels of the view once they pass the test, or after 50 frames. */
	private static int blackAfterFrames(RvPanel3D panel, IntPredicate done) throws Exception {
		int n = 0;
		for (int i = 0; i < 25 && !done.test(n); i++) {
			awaitFrames(panel.canvas());
			n = black(capture(panel));
		}
		return n;
	}

	/** Waits until the canvas has swapped two frames more. */
	private static void awaitFrames(RvCanvas3D canvas) throws Exception {
		CountDownLatch frames = new CountDownLatch(2);
		RvCanvas3DRenderListener l = phase -> {
			if (phase == RvCanvas3DRenderListener.Phases.POST_SWAP)
				frames.countDown();
			return frames.getCount() > 0;
		};
		canvas.addRenderListener(l);
		canvas.redraw();
		try {
			assertTrue(frames.await(60, TimeUnit.SECONDS), "frames of the canvas");
		} finally {
			canvas.removeRenderListener(l);
		}
	}

	private static BufferedImage capture(RvPanel3D panel) throws Exception {
		Rectangle[] area = new Rectangle[1];
		SwingUtilities.invokeAndWait(() -> area[0] = new Rectangle(panel.canvas().getLocationOnScreen(), panel.canvas().getSize()));
		return new Robot().createScreenCapture(area[0]);
	}

	private static int black(BufferedImage img) {
		int black = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xffffff) == 0) black++;
		return black;
	}
}
