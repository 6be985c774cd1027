/*
 * A gesture with modifiers 1024 + 128 = 1152 is written and parsed into another, and the two
 * compare equal. A failed parse of "button1" returns false and leaves the modifiers at 1152.
 * hasDuplicates is true only when two equal gestures are in the list.
 */
package input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class MouseGestureTest
{
	@Test
	void gesturesReadBackWhatTheyWriteAndEqualOnesAreDuplicates()
	{
		MouseGesture g = new MouseGesture(1024 + 128);
		MouseGesture h = new MouseGesture(0);
		assertTrue(h.parse(g.write()));
		assertEquals(g, h);
		assertFalse(h.parse("button1"));
		assertEquals(1152, h.getModifiersEx());
		assertTrue(IGesture.hasDuplicates(List.of(g, new MouseGesture(2048), h)));
		assertFalse(IGesture.hasDuplicates(List.of(g, new MouseGesture(2048))));
	}
}
