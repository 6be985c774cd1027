/*
 * Models objects placed by a 4x4 float transformation matrix and a center point. Implementers
 * supply the raw matrix setter, the matrix getter, the float center setter, the center getter and
 * the full applyTransform. The default methods convert between float and double matrices and route
 * every matrix write through setTransformationMatrix. setOrientation and the delta overloads of
 * applyTransform read the current matrix, combine it with their argument and write the result
 * back.
 */
package algo;

import rv3D.NotNull;

import tuples.Matrices.Mat3f;
import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Point3;
import tuples.Points.Point3f;

import util.geom.RvMatrixTransformation;
import util.orga.RvConfigurationManager;

public interface IRvTransformable {
	/**
	 * to used ONLY for data loading and update control, otherwise please use
	 * setTransformationMatrix(mtx) or the different applyTransform functions
	 */

	public void setTransformationMatrix_DUM(Mat4f mtx);

	/**
	 * Every default method that writes the matrix goes through here, so an override also sees
	 * setOrientation and both delta applyTransform overloads.
	 */
	default void setTransformationMatrix(Mat4f mtx) {
		setTransformationMatrix_DUM(mtx);
	};

	default void setTransformationMatrix_DUM(Mat4d mtx) {
		setTransformationMatrix_DUM(new Mat4f(mtx));
	};

	public Mat4f getTransformationMatrix();

	default Mat4d getTransformMatrix_4d() {
		Mat4f mtx = getTransformationMatrix();
		// A null matrix is reported as identity, so callers of the double form never receive null.
		if (mtx != null)
			return new Mat4d(mtx);
		else
			return RvMatrixTransformation.getIdentity4d();
	}

	default Mat4f getTransformationMatrixInverse() {
		// Unless overridden, the inverse is identity whatever the forward matrix holds.
		return RvMatrixTransformation.getIdentity4f();
	}

	default Mat4d getTransformMatrixInverse_4d() {
		Mat4f mtx = getTransformationMatrixInverse();
		if (mtx != null)
			return new Mat4d(mtx);
		else
			return RvMatrixTransformation.getIdentity4d();
	}

	default Mat4f getTransformationMatrixByRef() {
		return getTransformationMatrix();
	}

	default Mat4f getTransformationMatrixInverseByRef() {
		return getTransformationMatrixInverse();
	}

	default boolean setCenter_raw(@NotNull Point3 ptCenter, boolean bInformWorld) {
		// A null point is rejected with false; otherwise true is returned without checking the
		// float overload's result.
		if (ptCenter == null)
			return false;
		setCenter_raw(ptCenter.xf(), ptCenter.yf(), ptCenter.zf(), bInformWorld);
		return true;
	}

	public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld);

	default boolean setCenter_raw(double x, double y, double z, boolean bInformWorld) {
		return setCenter_raw((float) x, (float) y, (float) z, bInformWorld);
	}

	public Point3f getCenter();

	default void setOrientation(Mat3f rot) {
		Mat4f mat = getTransformationMatrix();
		// Copies rot into the rotation part of the current matrix and stores that matrix back
		// through setTransformationMatrix.
		RvMatrixTransformation.copyRotation(mat, rot);
		setTransformationMatrix(mat);
	}

	public Mat4f applyTransform(Mat4d mtx, Object reference, boolean bRelative, boolean bInnerSystem,
			boolean bWithAnimation, boolean bUpdate);

	/**
	 * applies mtxDelta based on internal transformation matrix mtx : mtx*= mtxDelta
	 * 
	 * @param mtxDelta
	 */
	default void applyTransform(Mat4d mtxDelta) {
		// The current matrix, or identity if it is null, is multiplied on the right by the delta
		// in double precision and then narrowed to float.
		Mat4d mtxAfter = RvMatrixTransformation.prod(getTransformMatrix_4d(), mtxDelta);
		setTransformationMatrix(new Mat4f(mtxAfter));
	}

	/**
	 * applies mtxDelta based on internal transformation matrix mtx (array with 16
	 * values!!!)
	 * 
	 * @param mtxDelta
	 * 
	 *                 modifies the transformation matrix of the object !
	 */
	default void applyTransform(Mat4f mtxDelta) {
		Mat4f mtxAfter = RvMatrixTransformation.prod(getTransformationMatrixByRef(), mtxDelta);
		setTransformationMatrix(mtxAfter);
	}

	public static Mat4f getTransformForAnimation(Mat4d mtx, RvConfigurationManager myReference,
			boolean isRelativeTransform, boolean isInnerSystem) {
		Mat4f localToWorldTransformationMatrix_new;
		// Returns null for a null mtx, or for a relative transform without a reference; an
		// absolute transform is just mtx converted to float.
		if (mtx == null)
			return null;
		if (!isRelativeTransform)
			return new Mat4f(mtx);

		if (myReference == null)
			return null;

		localToWorldTransformationMatrix_new = RvMatrixTransformation.getIdentity4f();
		// The reference is the MATRIX item read from the configuration manager and cast to Mat4f.
		// In the inner system, the identity is multiplied by the reference and then by mtx;
		// otherwise it is multiplied by mtx first and then by the reference.
		if (isInnerSystem) { // mtx est considéré comme un transfo thisLocal-> ?
			Mat4f localToWorldTransformationMatrix_reference = new Mat4f(
					(Mat4f) myReference.getConfigurationItem("MATRIX"));
			localToWorldTransformationMatrix_new.mul(localToWorldTransformationMatrix_reference);
			localToWorldTransformationMatrix_new.mul(new Mat4f(mtx));
		} else {
			localToWorldTransformationMatrix_new.mul(new Mat4f(mtx));
			localToWorldTransformationMatrix_new.mul((Mat4f) myReference.getConfigurationItem("MATRIX"));
		}
		return localToWorldTransformationMatrix_new;
	}

	
	
}
