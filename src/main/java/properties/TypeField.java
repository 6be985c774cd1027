package properties;

import app.deitem.RvPivot;

import java.awt.Color;
import java.awt.Cursor;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JTextField;

import org.jogamp.vecmath.Quat4d;
import org.jogamp.vecmath.Quat4f;
import org.jogamp.vecmath.Tuple2d;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Vectors;

import util.HyperPath;
import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;
import util.gen.RvUtil;
import util.units.DimensionUniverse;
import util.units.Measurable;
import util.units.RvMeasurement;

/**
 * Enumeration of preferred fields for property editing.
 *
 */
public enum TypeField
{
	// -----------------------------------------------------------------------------
	// Measurable types - always associated with RvMeasurement
	// -----------------------------------------------------------------------------

	/**
	 * Generic length. Default unit and range are application dependent.
	 */
	LENGTH(Measurable.LENGTH_GENERIC, RvMeasurement.class)
	{
		// Unlike the inherited check, only a measurement tested with is(LENGTH) is accepted.
		// Non-measurement values are rejected outright and never reach acceptsClass. SURFACE,
		// VOLUME, ANGLE and TIME follow the same pattern.
		public boolean accepts(Object value)
		{
			if (value instanceof RvMeasurement &&
				((RvMeasurement<?>)value).is(DimensionUniverse.LENGTH))
			{
				return true;
			}
			return false;
		}
	},
	/**
	 * Surface area.
	 */
	SURFACE(Measurable.SURFACE_GENERIC, RvMeasurement.class)
	{
		public boolean accepts(Object value)
		{
			if (value instanceof RvMeasurement &&
				((RvMeasurement<?>)value).is(DimensionUniverse.SURFACE))
			{
				return true;
			}
			return false;
		}
	},
	/**
	 * Volume.
	 */
	VOLUME(Measurable.VOLUME_GENERIC, RvMeasurement.class)
	{
		public boolean accepts(Object value)
		{
			if (value instanceof RvMeasurement &&
				((RvMeasurement<?>)value).is(DimensionUniverse.VOLUME))
			{
				return true;
			}
			return false;
		}
	},
	/**
	 * Angular quantity.
	 */
	ANGLE(Measurable.ANGLE_GENERIC, RvMeasurement.class)
	{
		public boolean accepts(Object value)
		{
			if (value instanceof RvMeasurement &&
				((RvMeasurement<?>)value).is(DimensionUniverse.ANGLE))
			{
				return true;
			}
			return false;
		}
	},
	/**
	 * Generic time dimension.
	 */
	TIME(Measurable.TIME_GENERIC, RvMeasurement.class)
	{
		public boolean accepts(Object value)
		{
			if (value instanceof RvMeasurement && ((RvMeasurement<?>)value).is(DimensionUniverse.TIME))
			{
				return true;
			}
			return false;
		}
	},
	
	// -----------------------------------------------------------------------------
	// Scalar types - always associated with numeric types
	// -----------------------------------------------------------------------------
	
	/**
	 * Integral types not associated with any measurable like length or angle.
	 */
	INTEGER(Measurable.SCALAR_GENERIC, Long.class, Integer.class, Short.class, Byte.class),
	/**
	 * Real number scale, not associated with Measurable.SCALAR_FRACTION.
	 */
	SCALE(Measurable.SCALAR_GENERIC, Float.class, Double.class),
	/**
	 * Real numeric fraction. Has percentage unit of measurement.
	 */
	PERCENTAGE(Measurable.SCALAR_FRACTION, Float.class, Double.class),
	/**
	 * Pipe diameter.
	 */
	PIPE_DIAM(Measurable.PIPE_DIAM, Float.class, Double.class),
	/**
	 * Length that does not have large range of possible values.
	 */
	LENGTH_SMALL(Measurable.LENGTH_SMALL, Float.class, Double.class),
	/**
	 * Fixed number of values.
	 */
	ENUMERATION(Object.class),
	
	// -----------------------------------------------------------------------------
	// Tuple literal types - mostly geometric
	// -----------------------------------------------------------------------------

	/**
	 * Single point literal in 2D.
	 */
	POINT2(Tuple2d.class, Tuple2f.class),
	/**
	 * Absolute point in 3D representing a location.
	 */
	POSITION3(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Direction in 3D.
	 */
	DIRECTION3(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Three angles.
	 */
	ANGLE3(Measurable.ANGLE_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Point in 3D that cannot be modified by the user.
	 */
	POSITION3_INVARIANT(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Displacement in 3D that cannot be modified by the user.
	 */
	DISPLACEMENT3_INVARIANT(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Invariant direction.
	 */
	DIRECTION3_INVARIANT(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Invariant 3 values for 3 angles.
	 */
	ANGLE3_INVARIANT(Measurable.ANGLE_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Relative displacement in 3D.
	 */
	DISPLACEMENT3(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Editable literal type to be stored as generic tuple.
	 */
	DISPLACEMENT3_LITERAL(Measurable.LENGTH_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Editable literal type to be stored as generic tuple.
	 */
	TUPLE3_LITERAL(Measurable.SCALAR_GENERIC, Tuple3d.class, Tuple3f.class),
	/**
	 * Editable literal type to be stored as generic tuple.
	 */
	DISPLACEMENT2_LITERAL(Measurable.LENGTH_GENERIC, Tuple2d.class, Tuple2f.class, Tuple3d.class, Tuple3f.class),
	/**
	 * Editable literal type to be stored as generic tuple.
	 */
	TUPLE2_LITERAL(Measurable.SCALAR_GENERIC, Tuple2d.class, Tuple2f.class, Tuple2i.class, Tuple3d.class, Tuple3f.class),
	/**
	 * Editable literal quaternion type.
	 */
	QUATERNION(Measurable.SCALAR_GENERIC, Quat4d.class, Quat4f.class, Vectors.Vector4d.class, Vectors.Vector4f.class),
	
	// -----------------------------------------------------------------------------
	// Collections
	// -----------------------------------------------------------------------------
	
	/**
	 * Sequence of literal vertex positions.
	 */
	VERTEX_LIST(List.class, PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	/**
	 * Sequence of IRvPropertyProvider objects.
	 */
	PROVIDER_LIST(List.class, PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	/**
	 * Pivot property.
	 */
	PIVOT(RvPivot.class),
	/**
	 * Refers to an underlying property list and a ListAction to manipulate children.
	 */
	GENERIC_LIST(PM_Helper.PropertyList.class, PM_Helper.ListAction.class),
	/**
	 * Simple list of scalar literals that can be edited.
	 */
	SCALAR_LIST(List.class),
	/**
	 * Denotes various data structures that can hold a matrix of literals.
	 */
	MATRIX3(Matrices.Matd.class, Matrices.Mat3f.class),
	/**
	 * Denotes various data structures that can hold a matrix of literals.
	 */
	MATRIX4(Matrices.Mat4d.class, Matrices.Mat4f.class),
	
	// -----------------------------------------------------------------------------
	// Misc types
	// -----------------------------------------------------------------------------
	
	/**
	 * Simple color field that requires little room. Accepts
	 * java AWT color objects.
	 */
	COLOR(Color.class),
	/**
	 * Simple field for displaying a short string of text. Most basic editable
	 * text field.
	 */
	STRING(String.class),
	/**
	 * Multi line string field.
	 */
	STRING_MULTILINE(String.class),
	/**
	 * Log text that is read-only.
	 */
	STRING_LOG(String.class),
	/**
	 * String-based file path that can be viewed directly or optionally linked to
	 * packaged content.
	 */
	HYPERPATH(String.class, URL.class, Path.class, URI.class, HyperPath.class),
	/**
	 * String-based file path.
	 */
	PATH(String.class, Path.class, HyperPath.class),
	/**
	 * Boolean state.
	 */
	BOOLEAN(Boolean.class),
	/**
	 * Button that can be clicked to issue an action.
	 */
	BUTTON(Boolean.class, ButtonFeatures.class),
	/**
	 * Empty property field.
	 */
	EMPTY,
	/**
	 * No field.
	 */
	NONE,
	/**
	 * Unspecified type.
	 */
	UNKNOWN;
	
	// ------------------------------------------------------------------------------------------
	// Members
	// ------------------------------------------------------------------------------------------

	private final Class<?> [] m_acceptedClasses;
	
	/**
	 * If measure type is set then field is associated with instance of Measurable.
	 */
	@Nullable
	private final Measurable m_eMeasurable;

	// ------------------------------------------------------------------------------------------
	// Public Access
	// ------------------------------------------------------------------------------------------

	/**
	 * @return null if not measurable; otherwise the dimension of the measurable.
	 */
	@Nullable
	public final DimensionUniverse getDimension()
	{
		// Fields created without a measurable have no dimension.
		if (m_eMeasurable == null) return null;
		return m_eMeasurable.getDimension();
	}

	/**
	 * Return an enumerator constant describing the kind of measurable property instance.
	 * @return null if not measurable; otherwise the type of value being measured.
	 */
	@Nullable
	public final Measurable getMeasurable() { return m_eMeasurable; }
	
	// ------------------------------------------------------------------------------------------
	// Protected Access
	// ------------------------------------------------------------------------------------------

	TypeField(Measurable measureType, Class<?>... accepts)
	{
		m_eMeasurable = measureType;
		m_acceptedClasses = accepts;
	}

	/**
	 * The measurable is left null, so getDimension() and getMeasurable() return null for these
	 * constants.
	 */
	TypeField(Class<?>... accepts)
	{
		this(null, accepts);
	}

	// ------------------------------------------------------------------------------------------
	// Queries
	// ------------------------------------------------------------------------------------------

	public boolean acceptsClass(Class<?> aClass)
	{
		// A null class is never accepted. Any RvMeasurement subclass passes whenever this field
		// has a dimension, whatever that dimension is, because a class cannot say which dimension
		// its instances carry. The exact dimension check only happens in accepts(Object).
		if (aClass == null) return false;
		if (RvMeasurement.class.isAssignableFrom(aClass))
		{
			if (getDimension() != null) return true;
			return false; // Measurement class without dimension invalid.
		}
		// A class is accepted if it is, or extends, any listed class. EMPTY, NONE and UNKNOWN list
		// no classes and measure nothing, so they never accept a class.
		for (Class<?> c : m_acceptedClasses)
		{
			if (c.isAssignableFrom(aClass)) return true;
		}
		return false;
	}

	/**
	 * Properties containing measured values are compared with measurement objects.
	 * @param value a property value.
	 * @return true if the type field can assign this value to its model.
	 */
	public boolean accepts(Object value)
	{
		if (value == null) return false;
		// The measurement's dimension must be the same object as this field's dimension (compared
		// with ==). Other values fall back to a check of their runtime class only.
		if (value instanceof RvMeasurement<?>)
		{
			RvMeasurement<?> measurement = (RvMeasurement<?>)value;
			if (measurement.getDimension() == getDimension()) return true;
			return false; // Measurement of wrong type.
		}
		return acceptsClass(value.getClass());
	}

	// ------------------------------------------------------------------------------------------
	// Work
	// ------------------------------------------------------------------------------------------
	
	/**
	 * Check whether property describes itself
	 * @param property which description is of interest.
	 * @param provider which class to describe within. The property provides access to provider.
	 * @return itself or the provided default descriptor
	 * based on property type.
	 */
	public static IFieldDescriptor defaultDescriptor(IProperty property, IRvPropertyProvider provider)
	{
		// A property that describes itself takes precedence. Otherwise its type field must not be
		// null, since it supplies the default.
		IFieldDescriptor self = property.describe(provider);
		if (self != null) return self;
		TypeField typeField = property.getTypeField();
		return typeField.describe(property, provider);
	}
	
	/**
	 * @return default descriptor for this field type, or null if there is none.
	 */
	IFieldDescriptor describe(IProperty property, IRvPropertyProvider provider)
	{
		RvConstraints.Mig migLabel = RvUtilComponent.getMigLabel();
		RvTranslation translation = getTranslation(provider, property);
		
		// Only the types listed here have a default. Every other constant, including all
		// measurable and tuple types, yields null, and callers must handle that.
		switch (this)
		{
		case INTEGER:		return new PM_MeasurementDescriptor(translation, property, provider, null);
		// A fresh constraint with no insets keeps the color field compact instead of using the
		// shared label constraints.
		case COLOR:			return new PM_FieldDescriptor(translation, property, provider, new RvConstraints.Mig().gen("insets 0"));
		case STRING:		return new PM_FieldDescriptor(translation, property, provider, migLabel);
		// The log field gets no translated label and uses tall layout constraints instead of the
		// label constraints.
		case STRING_LOG:	return new PM_FieldDescriptor(null, property, provider, RvUtilComponent.getMigTall());
		// Plain paths reuse the hyper-path layout, but with no toggle property and no link action.
		case PATH:			return createHyperPathDescriptor(translation, property, null, provider, null);
		case BOOLEAN:		return new PM_FieldDescriptor(translation, property, provider, migLabel);
		case BUTTON:		
			// The property's current value becomes the button's action only if it is an Action.
			// Otherwise the button is built with a null action.
			Action act = RvUtil.safeCastOrNull(provider.getValue(property), Action.class);
			ButtonFeatures ftButton = new ButtonFeatures(
				translation, RvTranslation.EMPTY, (String)null, (String)null, 32, 
				IProperty.EditableState.ENABLED, true, JButton.class, (Cursor)null, (String)null, act);
			return new PM_ButtonFieldDescriptor(translation, property, provider, ftButton, null);
		default:
		}
		
		return null;
	}

	RvTranslation getTranslation(IRvPropertyProvider provider, IProperty property)
	{
		// Builds the translation key from the provider's context type and the property name. For
		// example, "Pipe" and "diameter" give "Pipe.diameter".
		return new RvTranslation(provider.contextDependentType() + "." + property.name());
	}

	public static PM_TextFieldDescriptor createHyperPathDescriptor(RvTranslation label, IProperty propHyper, IProperty propTogggle, IRvPropertyProvider provider, Action actHyper)
	{
		RvTranslation tr = RvTranslation.EMPTY;
		RvConstraints.Mig migName = RvUtilComponent.getMigLabel();
		TextFeatures ftLinkText = new TextFeatures(tr, tr, IProperty.EditableState.ENABLED, JTextField.class);
		// The link button takes the action passed in, which may be null, as it is for PATH.
		ButtonFeatures ftLinkEye = new ButtonFeatures(tr, tr, "link", 16, IProperty.EditableState.ENABLED, false, JButton.class, null, null, actHyper);
		return new PM_TextFieldDescriptor(label, propHyper, propTogggle, provider, migName, ftLinkText, ftLinkEye);
	}

	public static IFieldDescriptor[] defaultDescriptors(IProperty [] properties, IRvPropertyProvider provider)
	{
		// Null or empty input gives a new empty array, never null. Otherwise the result has the
		// same length and order as the input and may hold null entries for types without a
		// default.
		if (RvUtil.isNullOrEmpty(properties)) return new IFieldDescriptor[0];
		IFieldDescriptor [] ret = new IFieldDescriptor[properties.length];
		for (int i = 0; i < properties.length; ++i)
		{
			ret[i] = defaultDescriptor(properties[i], provider);
		}
		return ret;
	}
	
	/**
	 * Locate first field type matched by the dimension.
	 * @param type dimension to look for.
	 * @return first field with the same dimension, or UNKNOWN
	 */
	public static TypeField getType(DimensionUniverse type)
	{
		// Constants are scanned in declaration order, so reordering them changes the result.
		// LENGTH comes before POSITION3, which shares its measurable. A null type matches the
		// first constant without a dimension rather than returning UNKNOWN.
		for (TypeField t : values())
		{
			if (t.getDimension() == type) return t;
		}
		return UNKNOWN;
	}
}
