package algo.primitives;

public class RvAlgoPolygonParameters implements IRvPolygonCalculator {
}
