package algo.gen;

public class RvAlgoConvexHull {
}
