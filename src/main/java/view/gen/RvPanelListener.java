package view.gen;

import java.util.EventListener;

/** Listens to the events a panel dispatches (see RvPanel.addListener). */
public interface RvPanelListener extends EventListener {
	void panelEventHappened(RvPanelEvent e);
}
