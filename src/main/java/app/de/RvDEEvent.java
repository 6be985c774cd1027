package app.de;

/** Event fired by a data model (DE), for instance when its active group changed. */
public class RvDEEvent {

	private final RvDE m_de;

	public RvDEEvent(RvDE de) {
		m_de = de;
	}

	/** The data model that fired the event. */
	public RvDE de() {
		return m_de;
	}
}
