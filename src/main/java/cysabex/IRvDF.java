package cysabex;

import app.appstate.RvAppState;

/** A view of the main window that can be (re)initialised from the application state. */
public interface IRvDF
{
	void init(RvAppState appState);
}
