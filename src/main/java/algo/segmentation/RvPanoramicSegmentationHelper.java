package algo.segmentation;

import java.awt.image.BufferedImage;

/**
 * Reads the segmentation image of a station: each colour channel of a pixel above half flags one
 * kind of surface the point may lie on, packed as bits that the point records carry and the
 * detections filter on.
 */
public class RvPanoramicSegmentationHelper {

	public static final int FIELD_isPossiblePlane = 1;
	public static final int FIELD_isPossibleCylinder = 2;
	public static final int FIELD_isPossibleEdge = 4;

	private RvPanoramicSegmentationHelper() {
	}

	/** The flags of the pixel (coordinates clamped to the image): red plane, green cylinder, blue edge. */
	public static int getSegmentationPacked(BufferedImage segmentation, int x, int y) {
		if (segmentation == null)
			return 0;
		x = Math.max(0, Math.min(segmentation.getWidth() - 1, x));
		y = Math.max(0, Math.min(segmentation.getHeight() - 1, y));
		int rgb = segmentation.getRGB(x, y);
		int flags = 0;
		if (((rgb >> 16) & 0xff) > 127)
			flags |= FIELD_isPossiblePlane;
		if (((rgb >> 8) & 0xff) > 127)
			flags |= FIELD_isPossibleCylinder;
		if ((rgb & 0xff) > 127)
			flags |= FIELD_isPossibleEdge;
		return flags;
	}
}
