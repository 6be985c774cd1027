package algo.detection;

/**
 * Told of the progress of the detections.
 */
public interface RvDetectionListener {

	void onEventDetection(RvDetectionEvent event);
}
