/*
 * Builds a line item's body fields from its shape flags. Rectangles get U and V lengths. A length
 * field is labelled perimeter for surfaces and linear length for other non-volumes. Surfaces also
 * get an area field. Every line gets the vertex table, segments get components, and the
 * PM_RvDEItem fields come last.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;
import object.obj3d.lines.RvLineItem.LineProperty;

import properties.IProperty.EditableState;
import properties.RvConstraints.Mig;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvLineItem extends PM_RvDEItem {

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {

		Mig migTable = new Mig();

		Mig migLabel = RvUtilComponent.getMigLabel();

		List<IFieldDescriptor> subs = new ArrayList<>();

		// The provider is cast without a check, so it must be a RvLineItem or a ClassCastException
		// is thrown.
		if (((RvLineItem) provider).isRectangle()) {
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labellengthU"), LineProperty.LENGTH_U, provider, migLabel));
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labellengthV"), LineProperty.LENGTH_V, provider, migLabel));
		}

		List<IProperty> vPropCols = null;

		String sLength;
		// Volume is tested first, so a volume gets no length field even if it is also a surface;
		// it still gets the area field below when isSurface holds.
		if (((RvLineItem) provider).isVolume())
			sLength = null;
		else if (((RvLineItem) provider).isSurface())
			sLength = "PM_RvDEItem.ttc.labelperimeter";
		else
			sLength = "PM_RvDEItem.ttc.labellinearlength";

		if (sLength != null)
			subs.add(new PM_FieldDescriptor(new RvTranslation(sLength), LineProperty.LENGTH, provider, migLabel));

		if (((RvLineItem) provider).isSurface())
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelsurface"), LineProperty.AREA, provider, migLabel));

		// vPropCols stays null, so the vertex table is given no column list here.
		subs.add(new PM_TableFieldDescriptor(null, LineProperty.VERTEX_TABLE, provider, vPropCols, migTable));

		if (((RvLineItem) provider).isSegment())
			subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvLineItem.ttc.labelcomponents"), LineProperty.COMPONENTS, provider, migLabel));

		subs.addAll(super.getBodyFields(provider));

		return subs;
	}

	/** No transformations for line polygons */
	@Override
	public IFieldDescriptor getTransformationFields(EditableState bCenter, EditableState bEuler, IRvPropertyProvider provider) {
		// Returns null rather than an empty component.
		return null;
	}

}
