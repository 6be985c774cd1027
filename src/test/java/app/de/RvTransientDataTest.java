package app.de;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The display flags a transient data description gives its items. */
class RvTransientDataTest {

	@Test
	void flagsAreParsedAndLegacyBehavioursMapped() {
		RvTransientData data = new RvTransientData();
		data.setStatusFlag("DISPLAY3D & NOMOUSEHOVER");
		assertTrue(data.m_statusFlag.isDrawnOn3DView());
		assertFalse(data.m_statusFlag.isDrawnOnPovView());
		assertFalse(data.m_statusFlag.isMouseReact());

		data.setStatusFlag("BEHAVIOR_HOVERED_ONLY");
		assertTrue(data.m_statusFlag.isDisplayTransp());
		assertTrue(data.m_statusFlag.isMouseReact());
		assertFalse(data.m_statusFlag.isDrawnOn3DView());
	}
}
