/*
 * Sphere detection helper whose only added state is circle search parameters, built from the
 * constructor's radius-constraint flag and bounds.
 */
package algo.detection;

public class RvAlgoDetectionHelperSphere
        extends RvAlgoDetectionHelper
{
    public RvAlgoCircleSearchParameters circleSearchParam;

    public RvAlgoDetectionHelperSphere(boolean bUseRadiusConstraint, double rMin, double rMax)
    {
        circleSearchParam = new RvAlgoCircleSearchParameters(bUseRadiusConstraint, rMin, rMax);
    }


}
