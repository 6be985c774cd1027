/*
 * Callbacks for application state changes: algorithm settings, display distance thresholds, 3D
 * icon and station sizes, create mode, and the locator of a point-of-view panel changing or
 * moving.
 */
package app.appstate;

import app.RvEvent;
import app.RvPovChangedEvent;
import java.util.EventListener;

/** What the application state tells its listeners (panels, settings savers). */
public interface RvAppStateListener extends EventListener
{
	void algoSettingChanged(RvEvent e);
	void allItemsDisplayDistanceThresholdModified(RvEvent e);
	void allStationsDisplayDistanceThresholdModified(RvEvent e);
	void iconSizeModifiedIn3D(RvEvent e);
	void stationSizeModifiedIn3D(RvEvent e);
	void createModeActivated(RvEvent e);
	/**
	 * The only callback given a point-of-view event, which carries the old and new locators and
	 * the panel as source.
	 */
	void locatorChangedInPanelPointOfView(RvPovChangedEvent e);
	void locatorMovedInPanelPointOfView(RvEvent e);
}
