package util.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.UUID;

import io.project.IRvProject;
import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;
import tuples.Matrices;

/**
 * A coordinate system of a project. Copies (and systems given the state of another by
 * {@link #set}) stand for the same system: they are equal. Observers are told each time it
 * changes. The parent of a NATIVE system is its project's common system; other systems have no
 * parent unless one is given.
 */
@SuppressWarnings("deprecation")
public class RvCoordinateSystem extends Observable implements IRvCoordinateSystem, IRvPropertyProvider
{
	/** What the property panel shows of a system: its name and description can be edited. */
	public enum CoordinateSystemProperty implements IProperty
	{
		NAME(TypeField.STRING), TYPE(TypeField.STRING), DESCRIPTION(TypeField.STRING_MULTILINE), AUTHOR(TypeField.STRING),
		ORIGIN(TypeField.POSITION3), AXISX(TypeField.DIRECTION3), AXISY(TypeField.DIRECTION3), AXISZ(TypeField.DIRECTION3);

		private final TypeField m_type;

		CoordinateSystemProperty(TypeField t) { m_type = t; }

		@Override
		public TypeField getTypeField() { return m_type; }
	}

	private IRvProject m_project;
	private IRvCoordinateSystem m_parent;
	private CoordinateSystemType m_type;
	private String m_name;
	private final Matrices.Mat4d m_innerToParent = Matrices.Mat4d.identity();
	private final Map<String, Object> m_metadata = new HashMap<>();
	private String m_id = UUID.randomUUID().toString();
	private Object m_userData;

	public RvCoordinateSystem(IRvProject project, CoordinateSystemType type)
	{
		this(null, project, type, type == null ? "" : type.name(), null);
	}

	/**
	 * The system whose inner frame is cartesian (null: the parent frame itself) in the frame of
	 * parent (null: no parent, or the project's common system for a NATIVE system).
	 */
	public RvCoordinateSystem(RvCartesianSystem cartesian, IRvProject project, CoordinateSystemType type, String name, IRvCoordinateSystem parent)
	{
		m_project = project;
		m_parent = parent;
		m_type = type;
		m_name = name;
		if (cartesian != null)
			m_innerToParent.set(cartesian.getTransformInnerToParent());
	}

	/** A copy of src, equal to it. */
	public RvCoordinateSystem(IRvCoordinateSystem src)
	{
		set(src);
	}

	@Override
	public void set(IRvCoordinateSystem cs)
	{
		if (cs == null || cs == this)
			return;
		m_project = cs.getProject();
		m_type = cs.getType();
		m_name = cs.getSystemName();
		m_innerToParent.set(cs.getTransformInnerToParent());
		m_metadata.clear();
		if (cs instanceof RvCoordinateSystem)
		{
			RvCoordinateSystem r = (RvCoordinateSystem) cs;
			m_metadata.putAll(r.m_metadata);
			m_parent = r.m_parent;
			m_id = r.m_id;
			m_userData = r.m_userData;
		}
		changed();
	}

	private void changed()
	{
		setChanged();
		notifyObservers(this);
	}

	@Override public String getSystemName() { return m_name; }

	@Override public void setSystemName(String name) { m_name = name; changed(); }

	@Override public CoordinateSystemType getType() { return m_type; }

	@Override public IRvProject getProject() { return m_project; }

	@Override public Object getMetadata(String key) { return m_metadata.get(key); }

	public void setMetadata(String key, Object value) { m_metadata.put(key, value); }

	/** What the system was made from (the selected item for its frame), or null. */
	public Object getUserData() { return m_userData; }

	@Override public Matrices.Mat4d getTransformInnerToParent() { return new Matrices.Mat4d(m_innerToParent); }

	public void setTransformInnerToParent(Matrices.Mat4d m) { m_innerToParent.set(m); changed(); }

	@Override public void setIdentity() { m_innerToParent.setIdentity(); changed(); }

	private IRvCoordinateSystem parent()
	{
		if (m_parent != null)
			return m_parent;
		if (m_type == CoordinateSystemType.NATIVE && m_project != null)
		{
			IRvCoordinateSystem p = m_project.getNativeToCommonCS();
			return p == this ? null : p;
		}
		return null;
	}

	@Override
	public Matrices.Mat4d getInnerToAncsetor(Basis basis)
	{
		Matrices.Mat4d m = getTransformInnerToParent();
		IRvCoordinateSystem p = basis == Basis.WORLD ? parent() : null;
		if (p != null)
		{
			Matrices.Mat4d r = p.getInnerToAncsetor(Basis.WORLD);
			r.mul(m);
			return r;
		}
		return m;
	}

	// ------------------------------------------------------------------ properties

	@Override
	public String contextDependentType() { return "CoordinateSystem"; }

	@Override
	public java.util.stream.Stream<IProperty> getAllPropertiesStream() { return java.util.stream.Stream.of(CoordinateSystemProperty.values()); }

	@Override
	public Object getValue(IProperty prop)
	{
		if (!(prop instanceof CoordinateSystemProperty))
			return null;
		switch ((CoordinateSystemProperty) prop)
		{
		case NAME: return m_name;
		case TYPE: return m_type == null ? "" : m_type.name();
		case DESCRIPTION: return getStringMetadata("description");
		case AUTHOR: return getStringMetadata("author");
		case ORIGIN: return RvMatrixTransformation.getTranslation(m_innerToParent);
		case AXISX: return RvMatrixTransformation.getAxisX(m_innerToParent);
		case AXISY: return RvMatrixTransformation.getAxisY(m_innerToParent);
		default: return RvMatrixTransformation.getAxisZ(m_innerToParent);
		}
	}

	/** Only user-defined systems are edited, and only their name and description. */
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
	{
		boolean b = m_type == CoordinateSystemType.USER_DEFINED && (prop == CoordinateSystemProperty.NAME || prop == CoordinateSystemProperty.DESCRIPTION);
		return b ? IProperty.EditableState.ENABLED : IProperty.EditableState.READ_ONLY;
	}

	@Override
	public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld)
	{
		if (isPropertyEditable(prop, null) != IProperty.EditableState.ENABLED || newValue == null)
			return false;
		if (prop == CoordinateSystemProperty.NAME)
			setSystemName(newValue.toString());
		else
		{
			setMetadata("description", newValue.toString());
			changed();
		}
		return true;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof RvCoordinateSystem && ((RvCoordinateSystem) o).m_id.equals(m_id);
	}

	@Override
	public int hashCode() { return m_id.hashCode(); }

	@Override
	public String toString() { return Objects.toString(m_name, ""); }
}
