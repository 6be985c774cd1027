package planning.helper;

import java.util.Calendar;

/**
 * The time anchor of a scenario: a task of the planning or a free "top chrono" with its own start
 * date. The scenario starts at its anchor's start date.
 */
public interface IRvTopChrono {
	String getId();

	String getName();

	Calendar getStartDate();

	Calendar getEndDate();
}
