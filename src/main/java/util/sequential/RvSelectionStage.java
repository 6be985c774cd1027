package util.sequential;

import util.RvTranslation;

/**
 * One stage of a sequential selection: the kind of object it waits for, the instruction shown to
 * the user and the cursor of the views meanwhile.
 */
public class RvSelectionStage
{
	private final Class<?> m_class;
	private final RvTranslation m_instruction;
	private final String m_sCursor;

	public RvSelectionStage(Class<?> cls, RvTranslation instruction, String sCursor)
	{ m_class = cls; m_instruction = instruction; m_sCursor = sCursor; }

	public Class<?> getItemClass() { return m_class; }

	public RvTranslation getInstruction() { return m_instruction; }

	public String getCursor() { return m_sCursor; }

	public boolean accepts(Object obj)
	{ return obj != null && (m_class == null || m_class.isInstance(obj)); }
}
