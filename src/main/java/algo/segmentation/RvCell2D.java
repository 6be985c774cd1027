package algo.segmentation;

public class RvCell2D {
}
