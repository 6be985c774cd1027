package view.gen;

import java.util.EnumSet;

/**
 * Event sent by a panel to its RvPanelListener's: a type, the panel it comes from and, for a
 * change, the value before and after it.
 */
public class RvPanelEvent {

	public enum EventType {
		EVT_TYPE_OPEN,
		EVT_TYPE_CLOSE,
		EVT_TYPE_IMAGE_OK,
		EVT_TYPE_CALC_OK,
		EVT_TYPE_FINISHED,
		EVT_TYPE_HISTORY_CHANGE,
		EVT_TYPE_FOV_CHANGE,
		EVT_TYPE_MOUSEPOS_CHANGE,
		EVT_TYPE_MOUSE_ENTER,
		EVT_TYPE_MOUSE_LEAVE,
		EVT_TYPE_MOUSE_PRESSED,
		EVT_TYPE_MOUSE_RELEASED,
		EVT_TYPE_PICK
	}

	private final RvPanel m_source;
	private final EventType m_type;
	private final Object m_oldValue;
	private final Object m_newValue;

	public RvPanelEvent(RvPanel source, EventType type) {
		this(source, type, null, null);
	}

	public RvPanelEvent(RvPanel source, EventType type, Object oldValue, Object newValue) {
		m_source = source;
		m_type = type;
		m_oldValue = oldValue;
		m_newValue = newValue;
	}

	public RvPanel source() { return m_source; }

	public EventType getType() { return m_type; }

	/** true when the event has this type and its new value (or, without one, its old value) is of this class. */
	public boolean isOfType(EventType type, Class<?> valueClass) {
		if (m_type != type) return false;
		Object v = m_newValue != null ? m_newValue : m_oldValue;
		return v == null || valueClass.isInstance(v);
	}

	/** true when the type of the event is one of the mask; a null mask matches nothing. */
	public boolean matchTypeMask(EnumSet<EventType> mask) {
		return mask != null && mask.contains(m_type);
	}

	public <T> T castNewValue(Class<T> c) { return c.isInstance(m_newValue) ? c.cast(m_newValue) : null; }

	public <T> T castOldValue(Class<T> c) { return c.isInstance(m_oldValue) ? c.cast(m_oldValue) : null; }

	@Override
	public String toString() {
		return "RvPanelEvent[" + m_type + ", " + m_oldValue + " -> " + m_newValue + "]";
	}
}
