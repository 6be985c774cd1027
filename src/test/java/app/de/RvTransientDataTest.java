/*
 * Checks how a transient data description turns a status-flag string into display and mouse flags.
 * It also checks that a saved item line is applied by the item's position in its group, not to an
 * earlier item of the same name.
 */
package app.de;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import app.deitem.RvDEItemGroup;
import object.obj3d.volumes.RvSphereItem;

/** The display flags a transient data description gives its items. */
class RvTransientDataTest {

	@Test
	void flagsAreParsedAndLegacyBehavioursMapped() {
		RvTransientData data = new RvTransientData();
		// Flags joined by &: shown in the 3D view, not in the station view, and not reacting to
		// the mouse.
		data.setStatusFlag("DISPLAY3D & NOMOUSEHOVER");
		assertTrue(data.m_statusFlag.isDrawnOn3DView());
		assertFalse(data.m_statusFlag.isDrawnOnPovView());
		assertFalse(data.m_statusFlag.isMouseReact());

		// A legacy behaviour name replaces the earlier flags: 3D display is off again, while
		// transparency and mouse reaction are on.
		data.setStatusFlag("BEHAVIOR_HOVERED_ONLY");
		assertTrue(data.m_statusFlag.isDisplayTransp());
		assertTrue(data.m_statusFlag.isMouseReact());
		assertFalse(data.m_statusFlag.isDrawnOn3DView());
	}

	@Test
	void aSavedItemSettingGoesToItsPositionNotToAnEarlierItemOfTheSameName() {
		RvTransientData data = new RvTransientData();
		RvDEItemGroup group = new RvDEItemGroup(null);
		group.setIdForced_DUM(RvDE.groupTransiantIndexToId(1));
		RvSphereItem first = new RvSphereItem(null, null), second = new RvSphereItem(null, null);
		for (RvSphereItem item : List.of(first, second)) {
			// Both items get the same name P and are shown in 3D before the settings come.
			item.name("P", false);
			item.setDrawnOn3DView(true, false);
			group.linkItemToGroup_DUM(item);
		}
		data.rootGroupId = (int) group.id();
		data.setRootGroup(group);
		// the settings file's line: the second item (position 1) of the file's first group, hidden in every view
		RvTransientData.addItemRecord("ITEM:: 0/#/0/#/P/#/0/#/0/#/0/#/0/#/0/#//#/1", "1.1", List.of(data));
		// Settings are applied only here, after the record is added.
		data.applyTransiantGroupSettings();
		// The first P keeping its display shows that the line went by position, not by name.
		assertTrue(first.isDrawnOn3DView(), "the first P keeps its display");
		assertFalse(second.isDrawnOn3DView(), "the second P hidden");
	}
}
