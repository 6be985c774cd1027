package orys.object;

import app.appstate.RvAppState;
import app.project.RvProject;

import util.geom.RvCartesianSystem;
import util.gen.RvBoundingBox;
import util.orga.RvMessageManager;

/**
 * A hole (trémie, or a fourreau) left in a wall or slab: a theoretical rectangle of LENGTH U by
 * LENGTH V, LENGTH N deep, with its HOLE TYPE, checked like the other civil-works elements.
 */
public class RvHoleItem extends RvElementGCItem
{
	public static final int classId = 3502;

	public RvHoleItem()
	{
		super();
	}

	public RvHoleItem(RvAppState appState, RvProject project)
	{
		super(appState, project);
	}

	@Override
	public int classId()
	{
		return classId;
	}

	/** @return the hole type read from the description, "" when none */
	public String holeType()
	{
		Object type = theoricDataManager().getConfigurationItem("HOLE TYPE");
		return type == null || "null".equals(type) ? "" : type.toString();
	}

	@Override
	public String detailedFamily()
	{
		String family = family();
		return family == null || family.isEmpty() ? "TREMIE" : family;
	}

	/**
	 * Signed distance to the theoretical box of the hole (LENGTH U x LENGTH V x LENGTH N around its
	 * centre): negative inside, infinite without a theoretical frame.
	 */
	@Override
	public double distanceToSigned_raw(double x, double y, double z)
	{
		RvCartesianSystem c = getTheoricCartesian();
		if (c == null)
			return Double.POSITIVE_INFINITY;
		double dx = Math.abs(c.getLocalX(x, y, z)) - 0.5 * theoricLengthU();
		double dy = Math.abs(c.getLocalY(x, y, z)) - 0.5 * theoricLengthV();
		double dz = Math.abs(c.getLocalZ(x, y, z)) - 0.5 * theoricLengthN();
		double outside = Math.sqrt(sq(Math.max(dx, 0)) + sq(Math.max(dy, 0)) + sq(Math.max(dz, 0)));
		return outside > 0 ? outside : Math.max(dx, Math.max(dy, dz));
	}

	private static double sq(double v) { return v * v; }

	@Override
	public RvBoundingBox getBoundingBox()
	{
		RvBoundingBox box = new RvBoundingBox();
		RvCartesianSystem c = getTheoricCartesian();
		if (c == null)
			return box;
		for (int i = 0; i < 8; i++)
			box.add(c.localToGlobal(((i & 1) == 0 ? -0.5 : 0.5) * theoricLengthU(), ((i & 2) == 0 ? -0.5 : 0.5) * theoricLengthV(),
					((i & 4) == 0 ? -0.5 : 0.5) * theoricLengthN()));
		return box;
	}

	@Override
	public void processTheoricData_DUM(RvMessageManager messageMgr)
	{
		super.processTheoricData_DUM(messageMgr);
		calculateInnerFields();
	}
}
