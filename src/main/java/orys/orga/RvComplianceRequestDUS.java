package orys.orga;

import tuples.Points.Point2d;

import util.orga.RvConfigurationManager;

/**
 * A request for a value of a civil-works element, written as one key: the field (POSITION_X,
 * DELTA_Z, ANGLE_N...) followed by '@'-separated options: S&lt;side&gt;, P&lt;part&gt;, THEO (the
 * theoretical value rather than the measured one), C (its compliance), FC (the element's full
 * compliance), MM (in millimetres) and SHORT (short text). The same key stores the value in an
 * element's compliance manager and asks for it from a browser column.
 */
public class RvComplianceRequestDUS
{
	public static final String SEP = "@";

	public final String fullAskedKey;
	public final String fieldKey;
	public final int iSide;
	public final int partIndex;
	public final boolean theoric;
	public final boolean askCompliance;
	public final boolean askFullCompliance;
	public final boolean milli;
	public final boolean shortString;
	/** angles (field ANGLE_...) are stored in radians and shown in degrees */
	public final boolean isAngle;

	public RvComplianceRequestDUS(String askedKey)
	{
		fullAskedKey = askedKey == null ? "" : askedKey;
		String[] parts = fullAskedKey.split(SEP);
		fieldKey = parts[0];
		int side = -1, part = -1;
		boolean theo = false, c = false, fc = false, mm = false, shortStr = false;
		for (int i = 1; i < parts.length; i++)
		{
			String p = parts[i];
			if (p.equals("THEO")) theo = true;
			else if (p.equals("C")) c = true;
			else if (p.equals("FC")) fc = true;
			else if (p.equals("MM")) mm = true;
			else if (p.equals("SHORT")) shortStr = true;
			else if (p.length() > 1 && (p.charAt(0) == 'S' || p.charAt(0) == 'P'))
			{
				try
				{
					int v = Integer.parseInt(p.substring(1));
					if (p.charAt(0) == 'S') side = v; else part = v;
				}
				catch (NumberFormatException e)
				{
					// not an option: ignored
				}
			}
		}
		iSide = side;
		partIndex = part;
		theoric = theo;
		askCompliance = c;
		askFullCompliance = fc;
		milli = mm;
		shortString = shortStr;
		isAngle = fieldKey.startsWith("ANGLE");
	}

	/** The key of a value, see the class comment. Negative side and part are left out. */
	public static String askedKey(String fieldKey, int iSide, int partIndex, boolean theoric, boolean compliance,
			boolean fullCompliance, boolean milli, boolean shortString)
	{
		StringBuilder sb = new StringBuilder(fieldKey);
		if (iSide >= 0) sb.append(SEP).append('S').append(iSide);
		if (partIndex >= 0) sb.append(SEP).append('P').append(partIndex);
		if (theoric) sb.append(SEP).append("THEO");
		if (compliance) sb.append(SEP).append('C');
		if (fullCompliance) sb.append(SEP).append("FC");
		if (milli) sb.append(SEP).append("MM");
		if (shortString) sb.append(SEP).append("SHORT");
		return sb.toString();
	}

	/** The key asking whether a criterion is met. */
	public static String askedComplianceKey(String criteria)
	{
		return askedKey(criteria, -1, -1, false, true, false, false, false);
	}

	/** The measured (or theoretical) value a request asks for, for its side, else for no side. */
	public static Object getComplianceItem(RvConfigurationManager complianceManager, RvComplianceRequestDUS request)
	{
		return get(complianceManager, request.fieldKey, request.iSide, request.partIndex, request.theoric);
	}

	/**
	 * @param range the allowed [min, max] of the measured value
	 * @return 1 when the value stored under the key is in the range, 0 when it is not, -1 when there
	 *         is no value or no range
	 */
	public static int isCompliant(RvConfigurationManager complianceManager, String fieldKey, int iSide, int partIndex, Point2d range)
	{
		Object val = get(complianceManager, fieldKey, iSide, partIndex, false);
		if (!(val instanceof Number) || range == null)
			return -1;
		double v = ((Number) val).doubleValue();
		return (v >= range.x && v <= range.y) ? 1 : 0;
	}

	private static Object get(RvConfigurationManager mgr, String fieldKey, int iSide, int partIndex, boolean theoric)
	{
		if (mgr == null)
			return null;
		Object val = mgr.getConfigurationItem(askedKey(fieldKey, iSide, partIndex, theoric, false, false, false, false));
		if (val == null && iSide >= 0)
			val = mgr.getConfigurationItem(askedKey(fieldKey, -1, partIndex, theoric, false, false, false, false));
		return val;
	}
}
