package util.geom;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.UUID;

import io.project.IRvProject;
import tuples.Matrices;

/**
 * A coordinate system of a project. Copies (and systems given the state of another by
 * {@link #set}) stand for the same system: they are equal. Observers are told each time it
 * changes. The parent of a NATIVE system is its project's common system; other systems have no
 * parent unless one is given.
 */
@SuppressWarnings("deprecation")
public class RvCoordinateSystem extends Observable implements IRvCoordinateSystem
{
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
		this(project, null, type, type == null ? "" : type.name(), null);
	}

	/** matInnerToParent null: the identity. */
	public RvCoordinateSystem(IRvProject project, IRvCoordinateSystem parent, CoordinateSystemType type, String name,
			Matrices.Mat4d matInnerToParent)
	{
		m_project = project;
		m_parent = parent;
		m_type = type;
		m_name = name;
		if (matInnerToParent != null)
			m_innerToParent.set(matInnerToParent);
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
