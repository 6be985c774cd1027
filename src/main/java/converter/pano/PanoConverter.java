package converter.pano;

import app.site.RvSiteStructurePov;

import java.io.File;

import pov.RvLocator;

import tasks.RvTask;

/**
 * Converts a station given as one panoramic image (an incomplete station, or an ultra-HD one
 * whose link names the image) into a station with its images and file.
 */
public class PanoConverter {

	public static boolean convertPANORAMICImage(RvSiteStructurePov node, RvTask task) {
		return node.locator() != null && convertPANORAMICImage(node.locator(), task) != null;
	}

	/**
	 * @return the conversion done, or null when it failed (the task's notification says why)
	 */
	public static UltraHDImageConverter convertPANORAMICImage(RvLocator loc, RvTask task) {
		File source = loc.getHyperPath() == null ? null : loc.getHyperPath().toFile();
		if (source == null || !source.isFile()) {
			task.getNotif().addError("Station " + loc.getName() + " links no panoramic image");
			return null;
		}
		UltraHDImageConverter converter = new UltraHDImageConverter(loc, source);
		return converter.convert(task.getNotif()) ? converter : null;
	}
}
