package components.spinner;

import java.util.EventListener;

/** Told when the value of an IncrementSpinner changes. */
public interface SpinnerListener extends EventListener {
	void fieldsModified(SpinnerEvent e);
}
