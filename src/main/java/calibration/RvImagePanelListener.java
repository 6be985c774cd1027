/*
 * Callback for point picks in an image panel, each delivered as an RvImagePanelEvent.
 */
package calibration;

import java.util.EventListener;

public interface RvImagePanelListener extends EventListener
{
	void pickedPoint(RvImagePanelEvent e);
}
