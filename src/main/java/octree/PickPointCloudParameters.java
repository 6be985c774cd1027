/*
 * Mutable holder for the settings of a point-cloud pick along a ray: the ray itself, a distance
 * window to the pivot, a neighbourhood radius, a shape code, an optional mask filter and whether
 * to search only loaded nodes.
 */
package octree;

import view.gen.RvPickRayParam;

public class PickPointCloudParameters {
    public RvPickRayParam pickRayParam;
    public double pickRayDistanceToPivotMin, pickRayDistanceToPivotMax;
    public double pickRayNeighborhoodRadius;
    public int pickingShape;
    public boolean bFilteredWithMask;
    public int mask;
    public boolean bOnlyLoadedNodes;
    public boolean bPrecisePicking;
    /**
     * Copies each argument into its field; bPrecisePicking is not among them, so it starts false
     * unless assigned afterwards.
     */
    public PickPointCloudParameters(RvPickRayParam pickRayParam, double pickRayDistanceToPivotMin, double pickRayDistanceToPivotMax, double pickRayNeighborhoodRadius,
                                    int pickingShape, boolean bFilteredWithMask, int mask, boolean b_onlyLoadedNodes) {
        this.pickRayParam = pickRayParam;
        this.pickRayDistanceToPivotMin = pickRayDistanceToPivotMin;
        this.pickRayDistanceToPivotMax = pickRayDistanceToPivotMax;
        this.pickRayNeighborhoodRadius = pickRayNeighborhoodRadius;
        this.pickingShape = pickingShape;
        this.bFilteredWithMask = bFilteredWithMask;
        this.mask = mask;
        this.bOnlyLoadedNodes = b_onlyLoadedNodes;
    }
}
