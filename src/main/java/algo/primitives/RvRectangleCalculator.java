package algo.primitives;

public class RvRectangleCalculator implements IRvPolygonCalculator {
}
