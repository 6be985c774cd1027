/*
 * Base for point items whose orientation matters. Its text description is the matrix lines from
 * RvMatrixTransformation followed by subclass lines, and its binary record is the matrix followed
 * by the subclass's own data. Subclasses hook in through readDescriptionLine, writeBinaryOwnData
 * and readBinaryOwnData; the defaults here write and read nothing. Each successful read path ends
 * by setting the matrix, marking the item valid, recomputing inner fields and flagging it fully
 * created.
 */
package object.misc;

import app.appstate.RvAppState;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import object.obj3d.points.RvPointBaseItem;

import rv3D.NotNull;

import tuples.Matrices.Mat4f;

import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;

/**
 * A point item whose whole matrix counts (a camera, a snapshot, a trihedron): its descriptions
 * and binary records hold the matrix, then the subclass's own data.
 */
abstract class RvOrientedPointItem extends RvPointBaseItem {

	RvOrientedPointItem() {
	}

	RvOrientedPointItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override
	public List<String> getMyInnerDescription() {
		return RvMatrixTransformation.getMatrixDescriptionAsList(getTransformationMatrix());
	}

	@Override
	public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure) {
		// Starts from identity, so axis or translation lines that are absent keep their identity
		// values.
		Mat4f mtx = RvMatrixTransformation.getIdentity4f();
		for (String line : lines) {
			// Split has no limit: a value that itself holds "::" gives more than two parts, and
			// the default branch skips it.
			String[] tagVal = line.split("::");
			switch (tagVal[0]) {
			case "AXIS X", "AXIS Y", "AXIS Z", "TRANSLATION" -> RvMatrixTransformation.feedMatrix(tagVal, mtx);
			default -> {
				// Only lines with exactly one "::" reach the subclass, with the value trimmed, so
				// "FOV:: 1.047" arrives as ("FOV", "1.047").
				if (tagVal.length == 2) readDescriptionLine(tagVal[0], tagVal[1].trim());
			}
			}
		}
		setTransformationMatrix_DUM(mtx);
		m_isValid = true;
		calculateInnerFields();
		setFullyCreated(true);
	}

	@Override
	public void writeBinarySpecificData(@NotNull WriteBinaryParameters params) {
		try {
			// Matrix first, then own data; readBinarySpecificData reads in this same order.
			RvMatrixTransformation.writeBinary(getTransformationMatrix(), params.getDataOut(), params.getVersionId(), params.getFormat());
			writeBinaryOwnData(params.getDataOut());
		} catch (IOException e) {
			// The IOException is logged and the method returns normally.
			Rvlog.logger.error("Error while writing " + getName() + ": " + Rvlog.toString(e));
		}
	}

	@Override
	public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format) {
		try {
			// When no matrix comes back, the current one is kept, but the subclass data is still
			// read.
			Mat4f mtx = RvMatrixTransformation.readBinary(dis, false);
			if (mtx != null) setTransformationMatrix_DUM(mtx);
			readBinaryOwnData(dis);
		} catch (IOException e) {
			Rvlog.logger.error("Error while reading " + getName() + ": " + Rvlog.toString(e));
			// On failure it returns before the validity flag, calculateInnerFields and
			// setFullyCreated run.
			return false;
		}
		m_isValid = true;
		calculateInnerFields();
		setFullyCreated(true);
		return true;
	}

	/**
	 * With this default, a subclass that has no fields of its own writes a record holding only the
	 * matrix.
	 */
	@Override
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
	}

	@Override
	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
	}
}
