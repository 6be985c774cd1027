package io.files;

import java.io.File;

/**
 * Format of 3D items (groups of items) as opposed to point clouds. The flags drive the options of
 * the import dialog.
 */
public interface IGroupFileFormat extends IFileFormat {

	/** True when the Y and Z axes of the file may be swapped at import. */
	default boolean canInvertYZ() {
		return true;
	}

	/** True when the coordinate system of this file can be found from the file itself. */
	default boolean canAutoDetect(File file) {
		return false;
	}

	/** True when units and coordinate system can be chosen at import. */
	default boolean canBeTransformed() {
		return true;
	}

	/** True when primitives (cylinders, boxes ...) can be rebuilt from the imported shapes. */
	default boolean canReconstructPrim() {
		return false;
	}
}
