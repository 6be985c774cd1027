/*
 * Adds a progress percent and elapsed-time tracking to text notifications. It also acts as a
 * BiConsumer of percent and text, so it can be passed wherever a progress callback is expected.
 */
package notifications;

import java.util.Date;
import java.util.function.BiConsumer;

import rv3D.NoDiscard;
import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilDate;
import util.logging.Rvlog;

public interface IRvNotifProgress extends IRvNotifText, BiConsumer<Float,String> {

	public void setPercent(@NotNull Float progress01);

		default void setPercent(int iPercent) {
			// Widens to float, so 50 reaches the Float overload as 50.0f.
			setPercent((float) iPercent);
		}

	@Override
	default void fail(String sErrorDetailed) {
		addError   (sErrorDetailed);
		finish();
	}

	default void start() {
		setStartTime();
	}

	@Override
	default void finish() {
		// The order is base finish, then -1 to switch off the bar, then the elapsed time as an
		// info message.
		IRvNotifText.super.finish();
		setPercent(-1f); 			// Turn off progress bar
		addInfo(getTimeElapsedString());
	}

	void clear();

	// Time:

	void setStartTime();
	long getStartTime();
	long getTimeElapsed();
	@NoDiscard default String getTimeElapsedString() {
		return "Time Elapsed: " + RvUtilDate.displayElapsedString(getTimeElapsed());
	}
	@NoDiscard default String getStartTimeString() {
		return "Start Time: " + new Date(getStartTime());
	}

	default void printTimeElapsed() {
		addInfo(getTimeElapsedString());
	}
	default void printStartTime() {
		addInfo(getStartTimeString());
	}

	// BICONSUMER IMPLEMENTATION:

	@Override
	default void accept(@Nullable Float fPercent, @Nullable String sText) {
		// Either part may be null and is then skipped, so accept(0.5f, null) only updates the
		// percent.
		if (fPercent != null) {
			setPercent(fPercent);
		}
		if (sText != null) {
			setText(sText);
		}
	}

	default IRvNotifProgress createSub(@NotNull BiConsumer<Float, String> cbProgress) {
		return new SubProgNotif(this, cbProgress);
	}
	
	default void addException(@NotNull Exception e) {
		addException(e.getMessage(), e);
	}

	default void addException(String sError, Exception e) {
		// A null summary becomes No summary:, and the full stack trace goes only to the logger.
		addError((sError!=null?sError:"No summary:") +
			"\nSee the error logs for details and stack trace.");
		Rvlog.logger.error(Rvlog.toString(e));
	}
}
