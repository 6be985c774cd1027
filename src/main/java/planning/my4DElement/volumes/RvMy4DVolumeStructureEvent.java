package planning.my4DElement.volumes;

import java.util.HashMap;

/**
 * Event of the 4D planning: a bag of named values (the sender puts them under keys such as
 * "PLANNING", "STRUCTURE", "VOLUME"...; a missing key reads as null).
 */
public class RvMy4DVolumeStructureEvent {
	private final HashMap<String, Object> m_eventData = new HashMap<String, Object>();

	public void setEventData(String key, Object value) {
		m_eventData.put(key, value);
	}

	public Object getEventData(String key) {
		return m_eventData.get(key);
	}
}
