/*
 * Holds the common state of a field descriptor: a header translation, the described property, its
 * provider and optional layout constraints. Type, tooltip key and editability are not stored but
 * looked up each time from the property, the header and the provider.
 */
package properties;

import java.util.List;
import java.util.Objects;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;

public abstract class AbstractFieldDescriptor implements IFieldDescriptor {
	protected final RvTranslation m_headerString;
	@NotNull protected final IProperty m_property;
	@NotNull protected final IRvPropertyProvider m_provider;
	@Nullable protected final RvConstraints m_constraints;
	protected List<Object> m_listMenu;
	public AbstractFieldDescriptor(RvTranslation sHeader, IProperty eProp, IRvPropertyProvider provider) {
		this(sHeader, eProp, provider, null);
	}
	public AbstractFieldDescriptor(RvTranslation sHeader, IProperty eProp, IRvPropertyProvider provider, RvConstraints migConstraints) {
		super();
		// A null header becomes a fresh RvTranslation, so getHeaderKey and getTooltipKey never
		// hand back or pass on null.
		m_headerString = sHeader != null ? sHeader : new RvTranslation();
		m_property = eProp;
		// The provider is mandatory because getProvider and getEditable dereference it without
		// checks.
		m_provider = Objects.requireNonNull(provider, "Cannot create a descriptor with a null provider!");
		m_constraints = migConstraints;
	}
	/**
	 * Always -1 here.
	 */
	@Override	public int id() {		return -1;	}
	@Override	public IProperty getProperty() {return m_property;	}
	@Override	public IRvPropertyProvider getProvider() {return m_provider;	}
	@Override	public RvConstraints getConstraints() {return m_constraints;}
	public TypeField getType() { return m_property.getTypeField(); }
	public RvTranslation getHeaderKey() { return m_headerString; }
	public RvTranslation getTooltipKey() { return RvTranslation.getTooltipKey(m_headerString); }
	/**
	 * Asks the provider with a null context, so providers must tolerate a missing context.
	 */
	public IProperty.EditableState getEditable() { return getProvider().isPropertyEditable(getProperty(), null); }
}
