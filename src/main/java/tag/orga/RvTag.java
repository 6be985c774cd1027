package tag.orga;

/**
 * Settings shared by the RF tags (tag.object.RvRFItem).
 */
public class RvTag
{
	/**
	 * The workflow statuses a tag goes through, in order; each is also the end of a translation
	 * key "RvElementGCFrame.ttc.&lt;status&gt;". Null when the statuses are not configured, in which
	 * case the browser offers none.
	 */
	public static String[] statusTable = null;

	private RvTag() {}
}
