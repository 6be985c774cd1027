package properties;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.logging.Rvlog;

/**
 * A {@link PM_FieldDescriptor} for pairs consisting of a text field and a button
 * (e.g. toggle button)
 */
public abstract class PM_TogglePairDescriptor extends PM_FieldDescriptor {

	protected final IProperty m_propToggle;
	public ButtonFeatures m_ftButton;
	
	protected PM_TogglePairDescriptor(RvTranslation headerString, IProperty propMain, IProperty propToggle, IRvPropertyProvider provider, RvConstraints constraints, ButtonFeatures ftButton) {
		super(headerString, propMain, provider, constraints);
		this.m_propToggle = propToggle;
		this.m_ftButton = ftButton;
	}
	
	/**
	 * Creates a simple textfield with no action pane.
	 */
	protected PM_TogglePairDescriptor(RvTranslation headerString,
			IProperty prop, IRvPropertyProvider provider,
			RvConstraints constraints) {
		// Neither toggle property nor button features are given, so both stay null.
		this(headerString, prop, null, provider, constraints, null);
		
	}	
	
	@Override
	public RvPropertyEditor<?> getEditor() {

		RvPropertyEditor<?> editor = super.getEditor();
		// An editor that cannot host the secondary toggle is still returned; the mismatch is only
		// logged.
		if (!(editor instanceof RvLabelAndPropertyEditor<?>))
			Rvlog.logger.error("PM_ToggleTextPairDescriptor: " + getProperty() + " doesn't support a secondary toggle.");
		
		return editor;
		
	}
	
	public AbstractFieldDescriptor getToggleDescriptor() {
		// A new descriptor is built on each call. After the simple constructor, m_propToggle and
		// m_ftButton passed here are null.
		return new PM_ButtonFieldDescriptor(getToggleString(), m_propToggle, getProvider(), m_ftButton, getConstraints());
	}
	
	/**
	 * Extracts the correct {@link RvTranslation} necessary to create the button text.
	 */
	public RvTranslation getToggleString() {
		// The button text key is the header key with ".action" appended.
		return m_headerString.appendKey(".action");
	}
}
