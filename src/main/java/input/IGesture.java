package input;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** An input gesture of a binding: it is written to and read back from the bindings file. */
public interface IGesture
{
	/** Reads the gesture from its written form; false if the text is not one. */
	boolean parse(String s);

	/** The written form, read back by {@link #parse(String)}. */
	String write();

	/** Forgets the pressed/released state gathered so far. */
	void resetStates();

	/** True when two of the gestures are equal (the same input would trigger both). */
	static boolean hasDuplicates(List<IGesture> gestures)
	{
		Set<IGesture> seen = new HashSet<>();
		for (IGesture g : gestures)
			if (!seen.add(g)) return true;
		return false;
	}
}
