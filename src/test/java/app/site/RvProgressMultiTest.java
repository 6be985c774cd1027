/*
 * Checks how RvProgressMulti splits progress between its own steps and a sub-progress, each
 * assertion being a worked fraction.
 */
package app.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class RvProgressMultiTest
{
	@Test
	void theFractionCountsDoneStepsAndTheCurrentStepsOwnProgress()
	{
		List<Float> told = new ArrayList<>();
		RvProgressMulti main = new RvProgressMulti(null, 4);
		main.setCallback((f, desc) -> told.add(f));
		main.step(null);
		assertEquals(0.25f, main.fraction(), 1e-6);
		RvProgressMulti sub = main.getSubProg();
		sub.setNumSteps(2);
		sub.step(null);
		// One of four main steps gives 0.25; one of the sub's two steps adds half of the next
		// quarter, 0.125, giving 0.375.
		assertEquals(0.375f, main.fraction(), 1e-6);
		assertSame(sub, main.getProgLeaf());
		// the parent is told of the sub-progress
		assertEquals(0.375f, told.get(told.size() - 1), 1e-6);
		main.step(null);
		assertEquals(0.5f, main.fraction(), 1e-6);
		assertSame(main, main.getProgLeaf());
		// Ten more steps go past the four that were set, yet the fraction stays at 1.
		for (int i = 0; i < 10; i++) main.step(null);
		assertEquals(1f, main.fraction(), 1e-6);
		main.refreshSubProgs(2);
		assertEquals(0f, main.fraction(), 1e-6);
	}
}
