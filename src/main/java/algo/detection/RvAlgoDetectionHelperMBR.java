package algo.detection;

public class RvAlgoDetectionHelperMBR {
}
