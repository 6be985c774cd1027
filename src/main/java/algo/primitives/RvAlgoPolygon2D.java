package algo.primitives;

public class RvAlgoPolygon2D {
}
