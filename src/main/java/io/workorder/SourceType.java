package io.workorder;

/**
 * Origin of imported data.
 */
public class SourceType {

	/**
	 * What a point cloud was imported from: the stations (locators) or a plain point file.
	 */
	public enum SourceTypeImport {
		UNDEFINED, LOCATORS, POINTCLOUD;
	}
}
