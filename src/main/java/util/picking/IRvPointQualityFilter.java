package util.picking;

import resource.RvDepthBuffer.DepthBufferPointQuality;

/**
 * Chooses the points of a depth buffer by their quality.
 */
public interface IRvPointQualityFilter
{
	/**
	 * @return whether points of this quality are kept
	 */
	boolean filter(DepthBufferPointQuality quality);
}
