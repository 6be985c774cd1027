package algo.detection;

/**
 * Progress of a detection, sent to the {@link RvDetectionListener}s through
 * {@link RvDetectionFactory#fireEvent}.
 */
public class RvDetectionEvent {

	private final RvDetectionProgressInfo m_progressInfo;

	public RvDetectionEvent(RvDetectionProgressInfo progressInfo) {
		m_progressInfo = progressInfo;
	}

	public RvDetectionProgressInfo getProgressInfo() {
		return m_progressInfo;
	}
}
