package app.deitem;

/** Receives the events fired by the items of the data model. */
public interface RvDEItemListener {

	void onEventItem(RvDEItemEvent e);
}
