/*
 * Empty implementation of every application state callback, so a listener subclass overrides only
 * the events it needs; each method ignores its event and returns.
 */
package app.appstate;

import app.RvEvent;
import app.RvPovChangedEvent;

/** Does nothing on every event: override what is needed. */
public abstract class RvAppStateAdapter implements RvAppStateListener
{
	@Override public void algoSettingChanged(RvEvent e) {}
	@Override public void allItemsDisplayDistanceThresholdModified(RvEvent e) {}
	@Override public void allStationsDisplayDistanceThresholdModified(RvEvent e) {}
	@Override public void iconSizeModifiedIn3D(RvEvent e) {}
	@Override public void stationSizeModifiedIn3D(RvEvent e) {}
	@Override public void createModeActivated(RvEvent e) {}
	@Override public void locatorChangedInPanelPointOfView(RvPovChangedEvent e) {}
	@Override public void locatorMovedInPanelPointOfView(RvEvent e) {}
}
