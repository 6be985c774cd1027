package algo.segmentation;

import java.util.List;

import util.indexation.IRvSpatialIndexingRecord;

/**
 * A voxel of a {@link RvVoxelGrid}: the points in it, a point standing for it, the form it belongs
 * to, and data the algorithms hang on it.
 */
public interface IRvVoxel {

	/** Key of the voxel in its grid ("ix#iy#iz"). */
	String getId();

	/** The points in the voxel. */
	List<IRvSpatialIndexingRecord> getPoints();

	/** A point standing for the voxel (the first one put in it). */
	IRvSpatialIndexingRecord getRepresentativeRecord();

	/** Connected form the voxel belongs to (-1 before the forms are identified). */
	int getFormId();

	Object getUserData();

	void setUserData(Object data);
}
