package algo.primitives;

public class RvQuadCalculator implements IRvPolygonCalculator {
}
