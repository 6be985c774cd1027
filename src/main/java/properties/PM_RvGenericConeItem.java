/*
 * Lists the cone's editable dimensions as labelled fields, each bound to one cone property. The
 * order is bottom and top diameter, height, X and Y offset, then the X and Y tilts of the bottom
 * followed by those of the top. The fields that PM_RvDEItem supplies come after them.
 */
package properties;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.volumes.RvGenericConeItem.ConeProperty;

import properties.RvConstraints.Mig;

import util.RvTranslation;
import util.components.RvUtilComponent;

public class PM_RvGenericConeItem extends PM_RvDEItem {

	@Override
	public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider) {
		// One label layout instance is shared by all nine cone descriptors.
		Mig migLabel = RvUtilComponent.getMigLabel();

		List<IFieldDescriptor> subs = new ArrayList<>();

		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DiamBas"), ConeProperty.DIA_BOTTOM, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DiamHaut"), ConeProperty.DIA_TOP, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.Hauteur"), ConeProperty.HEIGHT, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DecX"), ConeProperty.X_OFFSET, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.DecY"), ConeProperty.Y_OFFSET, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclXBas"), ConeProperty.X_TILT_BOTTOM, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclYBas"), ConeProperty.Y_TILT_BOTTOM, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclXHaut"), ConeProperty.X_TILT_TOP, provider, migLabel));
		subs.add(new PM_FieldDescriptor(new RvTranslation("PM_RvGenericConeItem.ttc.InclYHaut"), ConeProperty.Y_TILT_TOP, provider, migLabel));

		// The inherited item fields are appended after the cone fields, so the cone dimensions
		// appear first in the panel.
		subs.addAll(super.getBodyFields(provider));

		return subs;
	}
}
