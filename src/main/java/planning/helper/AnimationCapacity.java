/*
 * Holds the six axis parameters of a driven object and streams them in a fixed order: translation
 * X, Y, Z, then rotation X, Y, Z. The version, copy flag and output directory arguments are not
 * used, and the VR write is the same as the plain one.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import util.logging.Rvlog;

/**
 * The driving capacities of a remote-controlled object: one parameter per translation and
 * rotation axis.
 */
public class AnimationCapacity {
	public AnimationCapacityParameter translationX = new AnimationCapacityParameter("Translation X");
	public AnimationCapacityParameter translationY = new AnimationCapacityParameter("Translation Y");
	public AnimationCapacityParameter translationZ = new AnimationCapacityParameter("Translation Z");
	public AnimationCapacityParameter rotationX = new AnimationCapacityParameter("Rotation X");
	public AnimationCapacityParameter rotationY = new AnimationCapacityParameter("Rotation Y");
	public AnimationCapacityParameter rotationZ = new AnimationCapacityParameter("Rotation Z");

	/**
	 * Both writeBinary and readBinary walk this list, so reordering it changes the stream format
	 * and would read older data into the wrong axes.
	 */
	private AnimationCapacityParameter[] all() {
		return new AnimationCapacityParameter[] { translationX, translationY, translationZ, rotationX, rotationY, rotationZ };
	}

	/** The six axes in the order above; readBinary reads them back. */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {
		try {
			for (AnimationCapacityParameter parameter : all()) {
				parameter.writeBinary(data_out);
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {
		writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
	}

	public void readBinary(DataInputStream dis, String versionId) {
		try {
			for (AnimationCapacityParameter parameter : all()) {
				parameter.readBinary(dis);
			}
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}
}
