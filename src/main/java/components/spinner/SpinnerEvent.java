package components.spinner;

import java.util.EventObject;

/** Sent by an IncrementSpinner when its value changed. */
public class SpinnerEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public SpinnerEvent(IncrementSpinner source) {
		super(source);
	}
}
