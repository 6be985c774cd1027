/*
 * Describes a text-field property entry that can also carry a toggle property and button features,
 * and adds the text features its editor uses. Whatever field type the property reports, render
 * builds its component from an RvLabelAndStringPropertyEditor over this descriptor.
 */
package properties;

import javax.swing.JComponent;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.TextFeatures;

/**
 * A {@link PM_FieldDescriptor} for text fields.
 */
public class PM_TextFieldDescriptor extends PM_TogglePairDescriptor {

	@NotNull
	public TextFeatures m_ftText;
	
	public PM_TextFieldDescriptor(RvTranslation headerString, IProperty propMain, IProperty propToggle, IRvPropertyProvider provider, RvConstraints constraints, TextFeatures ftText, ButtonFeatures ftButton) {
		super(headerString, propMain, propToggle, provider, constraints, ftButton);
		// Only this full constructor rejects null text features. The form that takes text features
		// but no toggle reaches it with a null toggle property and null button features, and both
		// are accepted.
		if (ftText == null) {
			throw new IllegalArgumentException("null text features in constructor.");
		}
		this.m_ftText = ftText;
	}

	/**
	 * Creates a simple textfield with default measure text features.
	 */
	public PM_TextFieldDescriptor(RvTranslation headerString,
			IProperty prop, IRvPropertyProvider provider,
			RvConstraints constraints) {
		super(headerString, prop, provider, constraints);
		this.m_ftText = PM_Helper.getDefaultMeasureFeatures();
		
	}
	
	public PM_TextFieldDescriptor(RvTranslation headerString,
			IProperty propMain, IRvPropertyProvider provider,
			TextFeatures ftText, RvConstraints constraints) {
		this(headerString, propMain, null, provider, constraints, ftText, null);
	}

	@Override
	public JComponent render() {

		switch (m_property.getTypeField()) {
			default :
				return new RvLabelAndStringPropertyEditor(this).getComponent();
		}

	}

}
