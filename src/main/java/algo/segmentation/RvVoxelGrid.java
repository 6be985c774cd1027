package algo.segmentation;

public class RvVoxelGrid {
}
