/*
 * Declares an element that combines entry, menu and volume roles and treats its transformation
 * matrix as its local-to-world matrix. Animation transforms compute a new matrix through
 * IRvTransformable, store it, then recompute inner fields; getCurrentProperties packs the current
 * matrices into an RvConfigurationManager under fixed keys.
 */
package algo;

import app.deitem.IRvEntry;

import rv3D.NotNull;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;

import util.orga.RvConfigurationManager;

import view.pov.IRvMenuProvider;

public interface IRvElement4D extends IRvEntry, IRvMenuProvider, IRvVolume
{
	Mat4f getDefaultPivot(Point3d rawScale);

	long id();

	String name();

	Object getMetadata(String key);

	void addMetadata(String key, Object val, boolean bFireEvent);

	
	/**
	 * Every local element has a local-to-world transformation matrix.
	 */
	default Mat4f getLocalToWorldTransformationMatrix()
		{
		return getTransformationMatrix();
		}
	
	default void setLocalToWorldTransformMatrix_DUM(Mat4f mtx)
		{
		setTransformationMatrix_DUM(mtx);
		}
		
	default Mat4f applyTransformForAnimation_DUM(Mat4d mtx, RvConfigurationManager myReference, boolean isRelativeTransform, boolean isInnerSystem)
		{
		Mat4f localToWorldTransformationMatrix_new = IRvTransformable.getTransformForAnimation(mtx, myReference,
				isRelativeTransform, isInnerSystem);
		
		// A null result leaves the matrix and inner fields as they were; the current matrix is
		// returned either way.
		if (localToWorldTransformationMatrix_new != null)
			{
			setLocalToWorldTransformMatrix_DUM(localToWorldTransformationMatrix_new);
			// Runs after the matrix is stored so fields derived from it follow the new transform.
			calculateInnerFields();
			}
		
		return getLocalToWorldTransformationMatrix();
		}
	
	default public @NotNull RvConfigurationManager getCurrentProperties()
		{
		RvConfigurationManager myReference = new RvConfigurationManager();
		
		Mat4f localToWorldTransformationMatrix = getLocalToWorldTransformationMatrix();
		
		Mat4f worldToLocalTransformationMatrix = (localToWorldTransformationMatrix != null) ?
			new Mat4f(localToWorldTransformationMatrix) : null;
		if (worldToLocalTransformationMatrix != null)
			{
			worldToLocalTransformationMatrix.invert();
			}
			
		// MATRIX is null when there is no local-to-world matrix; the MYMTX entries have no null
		// check.
		myReference.setConfigurationItem("MATRIX", (localToWorldTransformationMatrix != null) ? new Mat4f(localToWorldTransformationMatrix) : null);
		myReference.setConfigurationItem("MYMTX", new Mat4f(getTransformationMatrixByRef()));
		myReference.setConfigurationItem("MYMTX INVERSE", new Mat4f(getTransformationMatrixInverseByRef()));

		return myReference;
		}
	}
