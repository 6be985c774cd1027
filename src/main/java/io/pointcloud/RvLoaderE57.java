package io.pointcloud;

/**
 * Loader of E57 point clouds for display. The size of the points it draws follows the
 * application's point size setting.
 */
public class RvLoaderE57 {

	private static float s_pointSize = 1f;

	public static void setPointSize(float pointSize) {
		s_pointSize = pointSize;
	}

	public static float getPointSize() {
		return s_pointSize;
	}
}
