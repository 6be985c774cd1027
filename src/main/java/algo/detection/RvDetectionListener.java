package algo.detection;

public interface RvDetectionListener {
}
