/*
 * Describes a measured field: its dimension and measurable are both read from the field type. Each
 * render call builds a new measurement editor and returns that editor's component, so repeated
 * calls never share one editor.
 */
package properties;

import javax.swing.JComponent;

import util.RvTranslation;
import util.units.DimensionUniverse;
import util.units.Measurable;

public class PM_MeasurementDescriptor extends PM_TextFieldDescriptor {

	public DimensionUniverse getDim() {
		return getType().getDimension();
	}

	public Measurable getMeasurable() {
		return getType().getMeasurable();
	}

	public PM_MeasurementDescriptor(RvTranslation sHeader, IProperty eProp, IRvPropertyProvider provider, RvConstraints migConstraints) {
		super(sHeader, eProp, provider, migConstraints);

	}

	@Override
	public RvPropertyEditor<?> getEditor() {
		return new RvMeasurementPropertyEditor(this);
	}

	@Override
	public JComponent render() {
		return getEditor().getComponent();
	}
}
