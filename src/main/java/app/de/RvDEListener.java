package app.de;

/** Receives the events of a data model (DE). */
public interface RvDEListener {

	void activeGroupModified(RvDEEvent e);
}
