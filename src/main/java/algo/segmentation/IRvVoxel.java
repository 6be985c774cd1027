package algo.segmentation;

public interface IRvVoxel {
}
