package app.deitem;

/** Item listener that ignores every event; subclasses override what they need. */
public class RvDEItemAdapter implements RvDEItemListener {

	@Override
	public void onEventItem(RvDEItemEvent e) {
	}
}
