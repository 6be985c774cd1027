/*
 * Stores a hook window: the inherited start and end times, the parent element's id and, once
 * linked, the parent itself, optional catchy and hooked pivot matrices, and an optional arc
 * behaviour between two points. After readBinary only the parent id is known, so
 * searchAndLinkToParentHook must run against the scenario before parentHook is used. writeBinary
 * and readBinary stream the same fields in the same order. Their failures are only logged, which
 * can leave a record partly written or an object partly read.
 */
package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;

import planning.my4DElement.scenario.My4DynElement;
import planning.my4DElement.scenario.My4DynScenario;
import planning.my4DElement.scenario.My4DynScenarioElement;

import tuples.Matrices;
import tuples.Points;

import util.logging.Rvlog;

/**
 * A time window during which a scenario element is hooked to another element of its scenario
 * (the parent hook) and follows its moves. The hook may use pivots (the catchy pivot on the
 * parent, the hooked pivot on the child), or a special behaviour: the child travels along an arc
 * from behaviour point 1 to point 2, raised by the elevation, possibly reversed.
 */
public class KinematicHookObjectTimed extends ObjectTimed {
	/**
	 * Stays "0" until setId or readBinary replaces it.
	 */
	private String m_id = "0";
	/** Id of the parent element in the scenario, resolved by searchAndLinkToParentHook. */
	private String m_parentHookId = "";
	/** The element hooked to, once linked. */
	public My4DynScenarioElement parentHook = null;

	/**
	 * False until setHookedPivots gets two non-null matrices; the pivots start as identity and are
	 * written even while this is false.
	 */
	private boolean m_hookedPivotStatus = false;
	private final Matrices.Mat4f m_catchyPivot = identity();
	private final Matrices.Mat4f m_hookedPivot = identity();

	private boolean m_specialBehaviourStatus = false;
	private final Points.Point3d m_behaviourPt1 = new Points.Point3d();
	private final Points.Point3d m_behaviourPt2 = new Points.Point3d();
	private double m_elevation = 0;
	private boolean m_reverseFlag = false;

	private static Matrices.Mat4f identity() {
		Matrices.Mat4f m = new Matrices.Mat4f();
		m.setIdentity();
		return m;
	}

	public KinematicHookObjectTimed() {
	}

	public KinematicHookObjectTimed(long startTime, long endTime, My4DynScenarioElement parent) {
		super(startTime, endTime);
		parentHook = parent;
		// A null parent leaves parentHook null and the id empty.
		m_parentHookId = parent != null ? parent.getId() : "";
	}

	public String getId() {return m_id;}
	public void setId(String id) {m_id = id;}
	public String getParentHookId() {return m_parentHookId;}

	public boolean getHoockedPivotStatus() {return m_hookedPivotStatus;}
	public void setHookedPivots(Matrices.Mat4f catchyPivot, Matrices.Mat4f hookedPivot) {
		// Both pivots must be given: if either is null, the status turns false and the stored
		// matrices keep their previous values.
		m_hookedPivotStatus = catchyPivot != null && hookedPivot != null;
		if (m_hookedPivotStatus) {
			m_catchyPivot.set(catchyPivot);
			m_hookedPivot.set(hookedPivot);
		}
	}
	public Matrices.Mat4f getCatchyPivot() {return m_catchyPivot;}
	public Matrices.Mat4f getHookedPivot() {return m_hookedPivot;}

	public boolean getSpecialBehaviourStatus() {return m_specialBehaviourStatus;}
	public void setSpecialBehaviourStatus(boolean status) {m_specialBehaviourStatus = status;}
	public void setSpecialBehaviour(Points.Point3d pt1, Points.Point3d pt2, double elevation, boolean reverse) {
		// Setting a behaviour always switches it on; setSpecialBehaviourStatus(false) turns it off
		// but keeps the points, elevation and reverse flag.
		m_specialBehaviourStatus = true;
		m_behaviourPt1.set(pt1);
		m_behaviourPt2.set(pt2);
		m_elevation = elevation;
		m_reverseFlag = reverse;
	}
	public Points.Point3d getBehaviourPt1() {return m_behaviourPt1;}
	public Points.Point3d getBehaviourPt2() {return m_behaviourPt2;}
	public double getEvelation() {return m_elevation;}
	public boolean getReverseFlag() {return m_reverseFlag;}

	/** Finds the parent element by its id among the scenario's elements. */
	public void searchAndLinkToParentHook(My4DynScenario scenario) {
		// Cleared first, so a null scenario, or one without the id, leaves the hook unlinked
		// instead of pointing at a former element.
		parentHook = null;
		if (scenario == null) {
			return;
		}
		for (My4DynElement element : scenario.getChildren()) {
			// Only direct children of type My4DynScenarioElement are checked, and the first one
			// with a matching id wins.
			if (element instanceof My4DynScenarioElement && element.getId().equals(m_parentHookId)) {
				parentHook = (My4DynScenarioElement) element;
				return;
			}
		}
	}

	/**
	 * Sixteen floats, row by row; readMatrix reads them back in the same order.
	 */
	private static void writeMatrix(DataOutputStream data_out, Matrices.Mat4f m) throws java.io.IOException {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				data_out.writeFloat(m.getElement(row, col));
			}
		}
	}

	private static void readMatrix(DataInputStream dis, Matrices.Mat4f m) throws java.io.IOException {
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				m.setElement(row, col, dis.readFloat());
			}
		}
	}

	/** Id, window, parent id, pivots and special behaviour; readBinary reads them back. */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {
		try {
			data_out.writeUTF(m_id);
			writeTimes(data_out);
			// The linked parent's current id is preferred over the stored one, so the parent is
			// saved under the id it has now.
			data_out.writeUTF(parentHook != null ? parentHook.getId() : m_parentHookId);
			data_out.writeBoolean(m_hookedPivotStatus);
			writeMatrix(data_out, m_catchyPivot);
			writeMatrix(data_out, m_hookedPivot);
			data_out.writeBoolean(m_specialBehaviourStatus);
			data_out.writeDouble(m_behaviourPt1.x); data_out.writeDouble(m_behaviourPt1.y); data_out.writeDouble(m_behaviourPt1.z);
			data_out.writeDouble(m_behaviourPt2.x); data_out.writeDouble(m_behaviourPt2.y); data_out.writeDouble(m_behaviourPt2.z);
			data_out.writeDouble(m_elevation);
			data_out.writeBoolean(m_reverseFlag);
		} catch (Exception e) {
			// Unlike AnimationCapacity, errors are only logged and not rethrown, so the caller is
			// not told that a record was cut short.
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	public void writeBinaryVR(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {
		writeBinary(data_out, versionId, bCopyAttachedData, outputDirectory);
	}

	public void readBinary(DataInputStream dis, String versionId) {
		try {
			m_id = dis.readUTF();
			readTimes(dis);
			// Only the id is restored here; parentHook keeps whatever it held and must be relinked
			// with searchAndLinkToParentHook.
			m_parentHookId = dis.readUTF();
			m_hookedPivotStatus = dis.readBoolean();
			readMatrix(dis, m_catchyPivot);
			readMatrix(dis, m_hookedPivot);
			m_specialBehaviourStatus = dis.readBoolean();
			m_behaviourPt1.set(dis.readDouble(), dis.readDouble(), dis.readDouble());
			m_behaviourPt2.set(dis.readDouble(), dis.readDouble(), dis.readDouble());
			m_elevation = dis.readDouble();
			m_reverseFlag = dis.readBoolean();
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}
}
