package orys.orga;

import tuples.Points.Point2d;

import util.orga.RvConfigurationManager;

/**
 * A request for a value of a civil-works element, written as one key "ASK_&lt;field&gt;" followed by
 * options: _S&lt;side&gt;, _P&lt;part&gt;, _THEO (the theoretical value rather than the measured one),
 * _COMPLIANCE (whether the criterion is met), _ALL (the element's full compliance), _MILLI (in
 * millimetres) and _SHORTSTRING (short text); for example ASK_D_X_MILLI or
 * ASK_SC_NOT_ALL_OK_SHORTSTRING, SC_NOT_ALL_OK being the full compliance. The same key stores the
 * value in an element's compliance manager and asks for it from a browser column.
 */
public class RvComplianceRequestDUS
{
	public static final String PREFIX = "ASK_";
	/** the field of the full compliance of an element */
	public static final String FULL_COMPLIANCE_FIELD = "SC_NOT_ALL_OK";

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
		String rest = fullAskedKey.startsWith(PREFIX) ? fullAskedKey.substring(PREFIX.length()) : fullAskedKey;
		int side = -1, part = -1;
		boolean theo = false, c = false, all = false, mm = false, shortStr = false;
		while (true)
		{
			int i = rest.lastIndexOf('_');
			if (i <= 0)
				break;
			String token = rest.substring(i + 1);
			if (token.equals("SHORTSTRING")) shortStr = true;
			else if (token.equals("MILLI")) mm = true;
			else if (token.equals("ALL") && !rest.endsWith(FULL_COMPLIANCE_FIELD)) all = true;
			else if (token.equals("COMPLIANCE")) c = true;
			else if (token.equals("THEO")) theo = true;
			else if (token.matches("[SP]\\d+"))
			{
				if (token.charAt(0) == 'S') side = Integer.parseInt(token.substring(1));
				else part = Integer.parseInt(token.substring(1));
			}
			else
				break;
			rest = rest.substring(0, i);
		}
		fieldKey = rest;
		iSide = side;
		partIndex = part;
		theoric = theo;
		askCompliance = c;
		askFullCompliance = all || FULL_COMPLIANCE_FIELD.equals(fieldKey);
		milli = mm;
		shortString = shortStr;
		isAngle = fieldKey.startsWith("ANGLE");
	}

	/** The key of a value, see the class comment. Negative side and part are left out. */
	public static String askedKey(String fieldKey, int iSide, int partIndex, boolean theoric, boolean compliance,
			boolean fullCompliance, boolean milli, boolean shortString)
	{
		StringBuilder sb = new StringBuilder(PREFIX).append(fieldKey);
		if (iSide >= 0) sb.append("_S").append(iSide);
		if (partIndex >= 0) sb.append("_P").append(partIndex);
		if (theoric) sb.append("_THEO");
		if (compliance) sb.append("_COMPLIANCE");
		if (fullCompliance) sb.append("_ALL");
		if (milli) sb.append("_MILLI");
		if (shortString) sb.append("_SHORTSTRING");
		return sb.toString();
	}

	/** The key asking whether a criterion is met. */
	public static String askedComplianceKey(String criteria)
	{
		return askedComplianceKey(criteria, -1, -1);
	}

	/** The key asking whether a criterion is met on a side and part (negative for none). */
	public static String askedComplianceKey(String criteria, int iSide, int partIndex)
	{
		return askedKey(criteria, iSide, partIndex, false, true, false, false, false);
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
