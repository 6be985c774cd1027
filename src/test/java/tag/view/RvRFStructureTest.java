/*
 * Feeds item events for a single RvRFItem into an RvRFStructure and records, through a listener,
 * which structure callbacks each one produces and which nodes the structure holds afterwards.
 */
package tag.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItemEvent;

import tag.object.RvRFItem;

class RvRFStructureTest
{
	/** Records the events, "ADDED:<item>" and so on. */
	private static class Recorder implements RvRFStructureListener
	{
		final List<String> events = new ArrayList<>();

		/**
		 * Each entry joins the callback kind with the event's ITEM value, so the list can be
		 * compared with strings built from the tag itself.
		 */
		private void add(String kind, RvRFStructureEvent e) { events.add(kind + ":" + e.dataManager().getConfigurationItem("ITEM")); }
		@Override public void structureModified(RvRFStructureEvent e) { add("STRUCTURE", e); }
		@Override public void structureModifiedLight(RvRFStructureEvent e) { add("LIGHT", e); }
		@Override public void RFItemAdded(RvRFStructureEvent e) { add("ADDED", e); }
		@Override public void RFItemRemoved(RvRFStructureEvent e) { add("REMOVED", e); }
		@Override public void RFItemModified(RvRFStructureEvent e) { add("MODIFIED", e); }
		@Override public void RFItemGroupIdModified(RvRFStructureEvent e) { add("GROUP", e); }
	}

	@Test
	void tagsFollowTheItemEvents()
	{
		// Built with null arguments, so the test needs nothing else from the program.
		RvRFStructure structure = new RvRFStructure(null, null);
		Recorder rec = new Recorder();
		structure.addListener(rec);
		RvRFItem tag = new RvRFItem();

		structure.onEventItem(new RvDEItemEvent(tag, RvDEItemEvent.Type.ITEM_ADDED));
		// A repeated ITEM_ADDED produces no second ADDED entry and no second node, as
		// nodes().size() of 1 and the expected list show.
		structure.onEventItem(new RvDEItemEvent(tag, RvDEItemEvent.Type.ITEM_ADDED));
		// COMMENTS_MODIFIED is expected to become MODIFIED and ITEM_GROUP_MODIFIED to become
		// GROUP; none of these events should produce STRUCTURE or LIGHT.
		structure.onEventItem(new RvDEItemEvent(tag, RvDEItemEvent.Type.COMMENTS_MODIFIED));
		structure.onEventItem(new RvDEItemEvent(tag, RvDEItemEvent.Type.ITEM_GROUP_MODIFIED));
		assertSame(tag, structure.getNode(tag).item());
		assertEquals(1, structure.nodes().size());

		structure.onEventItem(new RvDEItemEvent(tag, RvDEItemEvent.Type.ITEM_DELETED));
		assertNull(structure.getNode(tag));
		// an event about a tag the structure does not hold changes nothing
		structure.onEventItem(new RvDEItemEvent(tag, RvDEItemEvent.Type.NAME_MODIFIED));

		// Four entries: the duplicate add and the NAME_MODIFIED after the delete add nothing.
		assertEquals(List.of("ADDED:" + tag, "MODIFIED:" + tag, "GROUP:" + tag, "REMOVED:" + tag), rec.events);
	}
}
