package algo.segmentation;

public class RvVoxelRegionGrowthResult {
}
