/*
 * Lists the properties of a site-structure node, each constant fixing at construction the
 * TypeField that getTypeField reports: lengths for the three altitudes, a path for the image, two
 * pixel points, two 3D positions and two buttons.
 */
package app.site;

import properties.IProperty;
import properties.TypeField;

/** The properties of a site-structure node that its property panel edits. */
public enum SiteStructureNodeProperty implements IProperty
{
	DEFAULT_ALTITUDE(TypeField.LENGTH),
	DEFAULT_ALTITUDE_COMMON(TypeField.LENGTH),
	CURRENT_ALTITUDE(TypeField.LENGTH),
	IMAGE_PATH(TypeField.HYPERPATH),
	PIXEL_COORD_ONE(TypeField.POINT2),
	PIXEL_COORD_TWO(TypeField.POINT2),
	MOTOR_COORD_ONE(TypeField.POSITION3),
	MOTOR_COORD_TWO(TypeField.POSITION3),
	RESTORE(TypeField.BUTTON),
	APPLY(TypeField.BUTTON);

	private final TypeField m_typeField;

	SiteStructureNodeProperty(TypeField typeField) { m_typeField = typeField; }

	@Override
	public TypeField getTypeField() { return m_typeField; }
}
