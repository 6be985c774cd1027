package algo.primitives;

public class RvTriangleCalculator implements IRvPolygonCalculator {
}
