package algo.primitives;

public class RvAlgoPolyline {
}
