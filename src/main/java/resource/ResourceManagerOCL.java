/*
 * Supplies OpenCL resources for octree nodes from one map keyed by the node's descriptor, building
 * each resource on first request and reusing it afterward.
 */
package resource;

import java.util.Map;

import octree.RvPointCloudOctreeNode;

public class ResourceManagerOCL extends ResourceManager {

  protected ResourceManagerOCL() {
    super("OpenCL");
  }

  @Override
  protected void initMaps() {
    m_mResources.put(RvOctreeNodeCLBuffers.class,
        new ResourceMap<>(SubSourceDescriptor.class, RvOctreeNodeCLResource.class));
  }

  public RvOctreeNodeCLResource getOctreeNode(RvPointCloudOctreeNode node) {
    Map<SubSourceDescriptor, RvOctreeNodeCLResource>
        map = getMapFor(RvOctreeNodeCLBuffers.class, SubSourceDescriptor.class, RvOctreeNodeCLResource.class);
        if (map == null) {
          throw new NullPointerException("Missing CL Node Map.");
        }
        return map.computeIfAbsent(node.getDescriptor(), (desc)->RvOctreeNodeCLResource.create(node));
  }

  /**
   * A fixed 1 GB is not below the 1 GB threshold in computeLifetime, so cleaning here always uses
   * the full configured lifetime.
   */
  @Override public long getMemAvail() {
    return 1024 * 1024 * 1024L; // 1 GB
  }
}
