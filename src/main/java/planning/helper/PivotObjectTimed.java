package planning.helper;

import tuples.Points;

/**
 * A pivot used by a scenario element during a time window: the point, relative to the object,
 * around which it turns then.
 */
public class PivotObjectTimed extends ObjectTimed {
	private final Points.Point3d m_pivot = new Points.Point3d();

	public PivotObjectTimed(long startTime, long endTime, Points.Point3d pivot) {
		super(startTime, endTime);
		if (pivot != null) {
			m_pivot.set(pivot);
		}
	}

	public Points.Point3d getPivot() {
		return m_pivot;
	}
}
