package algo.segmentation;

public class RvGrid2D {
}
