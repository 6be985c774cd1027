package algo.primitives;

public class RvFrustum {
}
