/*
 * Identifies a mouse gesture by its extended modifier mask alone: the mask is its written form and
 * decides equality and the hash. The engaged flag is run-time state that resetStates clears and
 * that plays no part in equality.
 */
package input;

/**
 * A mouse gesture: the buttons and keys held, as an extended modifier mask of
 * {@link java.awt.event.InputEvent} (1024 is button 1, 1024 + 128 button 1 with Ctrl).
 */
public class MouseGesture implements IGesture
{
	private int m_modifiersEx;
	private boolean m_engaged = false;

	public MouseGesture(int modifiersEx) { m_modifiersEx = modifiersEx; }

	public int getModifiersEx() { return m_modifiersEx; }

	public boolean isEngaged() { return m_engaged; }

	public void setEngaged(boolean engaged) { m_engaged = engaged; }

	@Override
	public boolean parse(String s)
	{
		try {
			// Text that is not an integer returns false and leaves the previous mask in place.
			m_modifiersEx = Integer.parseInt(s.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	@Override
	public String write() { return Integer.toString(m_modifiersEx); }

	@Override
	public void resetStates() { m_engaged = false; }

	@Override
	public boolean equals(Object o) { return (o instanceof MouseGesture g) && g.m_modifiersEx == m_modifiersEx; }

	@Override
	public int hashCode() { return m_modifiersEx; }

	@Override
	public String toString() { return "Mouse " + java.awt.event.InputEvent.getModifiersExText(m_modifiersEx); }
}
