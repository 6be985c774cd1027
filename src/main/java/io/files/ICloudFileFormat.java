package io.files;

/**
 * Format of point clouds.
 */
public interface ICloudFileFormat extends IFileFormat {

	/** Kind of data (structured scans, unordered points ...). */
	String getType();

	/** Who defines the format. */
	String getEditor();
}
