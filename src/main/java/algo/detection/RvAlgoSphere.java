package algo.detection;

public class RvAlgoSphere {
}
