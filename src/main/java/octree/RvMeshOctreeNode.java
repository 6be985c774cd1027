/*
 * Octree node for mesh octrees that always reports its plain bounding box, with a factory that
 * builds one from a box.
 */
package octree;

import java.util.function.Function;

import util.gen.RvBoundingBox;

public class RvMeshOctreeNode extends RvOctreeNode{

    public RvMeshOctreeNode(RvBoundingBox bb) {
        super(bb);
    }

    @Override
    public RvBoundingBox getBoundingBox(boolean bPreferEigenWhenAvailable) {
        // The flag is ignored; the bounding box from the parent class is always returned.
        return super.getBoundingBox();
    }
    public static Function<RvBoundingBox,RvOctreeNode> getFactory() {
        return RvMeshOctreeNode::new;
    }
}
