package algo.primitives;

public interface IRvPolygonCalculator {
}
