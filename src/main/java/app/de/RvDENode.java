/*
 * Abstract tree node that exposes a fixed set of node properties (name path, type path, parent,
 * name overlay flag and action buttons) through the generic get, set and editability API, and
 * hands every other property to the base class. Subclasses supply the parent and child links, the
 * overlay flag and removal. This class builds on them to compute root-to-node paths, find the
 * enclosing assembly and move a node under a new parent. The optional project reference is the
 * only route to the related site structure, group structure and DE, so a node without a project
 * gets null for all three.
 */
package app.de;

import app.group.RvGroupStructure;
import app.project.RvProject;
import app.site.RvSiteStructure;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.parsing.RvRuleManager;
import util.logging.Rvlog;

@Deprecated
public abstract class RvDENode extends RvDEBase {

	// ********************************* Local types ***************************************

	public enum NodeProperty implements IProperty {
		/**
		 * Only the first three constants carry the Scriptable annotation, each with an alias equal
		 * to its own name.
		 */
		@Scriptable(aliases = { "PATH_NAME" }, providerClass = RvDENode.class)
		PATH_NAME(TypeField.STRING),
		@Scriptable(aliases = { "PATH_TYPE" }, providerClass = RvDENode.class)
		PATH_TYPE(TypeField.STRING),
		@Scriptable(aliases = { "PARENT" }, providerClass = RvDENode.class)
		PARENT(TypeField.NONE), // display only
		LOCALIZE(TypeField.BUTTON), //display only
		SHOWNAME(TypeField.BOOLEAN),
		FOLLOW_LINK(TypeField.BUTTON),
		REMOVE(TypeField.BUTTON),
		;

		private TypeField m_typeField;

		private NodeProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}

	// ********************************* Local data ***************************************

	@Deprecated
	@Nullable
	protected RvProject m_project;

	// ********************************* Methods ***************************************

	protected RvDENode() {}
	
	protected RvDENode(@Nullable RvProject project) {
		m_project = project;
	}
	
	/** Used to transfer informations between preset and item instantiated */
	protected void overwriteFrom(RvDENode source) {
		// Base fields are copied first; then the project reference itself is shared with the
		// source, not duplicated.
		super.overwriteFrom(source);
		
		// Notice : if the source item was created outside of a project, m_project is set to null !

		// Overwriting internal RvDENode fields
		m_project = source.m_project;
	}

	@Override
	public Stream<IProperty> getAllPropertiesStream() {
		// Base properties come first, followed by the node properties in declaration order.
		return Stream.concat(super.getAllPropertiesStream(), Stream.of(NodeProperty.values()));
	}

	@Override
	public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		NodeProperty propNode = prop.as(NodeProperty.class);
		// A null result from as() means the property is not a NodeProperty, so the base class
		// handles it.
		if (propNode == null)
			return super.setValueDirect(prop, newValue, bInformWorld);

		// Read before the change so the dispatched event carries the previous value; for REMOVE
		// this is always null.
		Object oldValue = getValue(prop);
		switch (propNode) {
			case PATH_NAME:
			case PATH_TYPE:
			// These read-only properties report success without changing anything or dispatching
			// an event.
			case PARENT:
				// can't be modified
				return true;
			case LOCALIZE:
				return false;
			case SHOWNAME:
				// Only a Boolean is applied; any other value, including null, is rejected and no
				// change is dispatched.
				if (newValue instanceof Boolean)
					setNameOverlayShown((Boolean) newValue, bInformWorld);
				else
					return false;
				break;
			case FOLLOW_LINK:
				return false;
			case REMOVE:
				removeFromDE();
				break;
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
		}
		// Reached only by SHOWNAME and REMOVE, the two cases that break out of the switch instead
		// of returning.
		dispatchPropertyChange(prop, oldValue);
		return true;
	}

	@Override
	public Object getValue(IProperty prop) {
		NodeProperty propNode = prop.as(NodeProperty.class);
		if (propNode == null)
			return super.getValue(prop);

		switch (propNode) {
			case PATH_NAME:
				// Names from the root down to this node, e.g. a node Pump under Zone under the
				// root Site gives [Site, Zone, Pump].
				return getPathInternal(BaseProperty.NAME);
			case PATH_TYPE:
				return getPathType();
			case PARENT:
				return getParent(); // TODO : do something more consistent
			case LOCALIZE:
				return null;
			case SHOWNAME:
				return isNameOverlayShown();
			case FOLLOW_LINK:
				return null;
			case REMOVE:
				return null;
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
				return null;
		}
	}

	@Override
	public String getValueAsString(IProperty prop) {
		NodeProperty propNode = prop.as(NodeProperty.class);
		if (propNode == null)
			return super.getValueAsString(prop);

		// Only SHOWNAME is converted here; every other node property logs an error and yields
		// null.
		switch (propNode) {
			case SHOWNAME:
				return Objects.toString(isNameOverlayShown());
			default:
				Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValueAsString(" + prop + ")");
				return null;
		}
	}
	
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		NodeProperty propNode = prop.as(NodeProperty.class);
		if (propNode == null)
			return super.isPropertyEditable(prop, context);

		// These three are enabled whatever the node's editable state; the rest follow
		// getEditable().
		switch (propNode) {
			case LOCALIZE:
			case SHOWNAME:
			case FOLLOW_LINK:
				return IProperty.EditableState.ENABLED;
			default:
				return getEditable();
		}
	}


	/**
	 * @return this node if it is an assembly, otherwise the nearest assembly ancestor.
	 * Otherwise null.
	 */
	@Nullable
	public RvDENode getAssemblyRoot() {
		RvDENode parent = null;
		// A node that is itself an assembly is its own root; otherwise ancestors are walked upward
		// and the first assembly found wins, so nested assemblies resolve to the innermost one.
		if (isAssembly())
			return this;
		parent = getParent();
		if (parent == null)
			return null;
		while (parent != null) {
			if (parent.isAssembly() == true) {
				return parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	// ********************************* Virtual methods ***************************************

	@Nullable
	public abstract RvDENode getParent();
	public abstract boolean setParent(@Nullable RvDENode parent);
	public boolean isAssembly() { return false; }
	public boolean isOrBelongsToAssembly() { 
    if (getAssemblyRoot() != null)
      return true;
    else
      return false;
	}

	// ********************************* Standard methods ***************************************

	/**
	 * Changes DE or structure reference, updates transform link to that parent/DE.
	 * @param	nodeParent, should live in same DE  as the item to be moved.
	 * @return	Returns true if the item's parent has been updated
	 */
	public boolean moveToParent(RvDENode nodeParent) {
		// A null target is refused before the current parent is touched.
		if (nodeParent == null)
			return false;
		// The current parent may be null, and then there is nothing to remove the node from.
		RvDENode nodeParentOld = getParent();
		// Failure to detach is only logged; adding to the new parent is still attempted.
		if (nodeParentOld != null && nodeParentOld.removeChild(this) == false) {
			Rvlog.logger.error("Could not remove child " + name() + " from old parent " + nodeParentOld.name());
		}
		if (nodeParent.addChild(this) == false) {
			Rvlog.logger.error("Could not add child " + name() + " to new parent " + nodeParent.name());
			// Rolls back to the old parent, if any. The result of this re-add is not checked.
			if (nodeParentOld != null)
				nodeParentOld.addChild(this);
			return false;
		}
		// Marking dirty and recompiling the site structure happen only after a successful add, and
		// recompiling only when a project supplies a site structure.
		setDirty(true);
		RvSiteStructure ss = getRelatedSiteStructure();
		if (ss != null) {
			ss.compile(true);
		}
		return true;
	}

	public RvSiteStructure getRelatedSiteStructure() {
		return (m_project != null) ? m_project.getSiteStructure() : null;
	}

	public RvGroupStructure getRelatedGroupStructure() {
		return (m_project != null) ? m_project.getGroupStructure() : null;
	}

	public RvDE getRelatedDE() {
		return (m_project != null) ? m_project.getDE() : null;
	}
	
	public RvProject getRelatedProject() {
		return m_project;
	}

	public String isLockedStr() {
		return (isLocked() ? "true" : "false");
	}

	public abstract boolean isNameOverlayShown();
	public abstract void setNameOverlayShown(boolean shown, boolean bInformWorld);

	// ********************************* Internal methods ***************************************

	protected abstract boolean addChild(RvDENode node);
	protected abstract boolean removeChild(RvDENode nodeOld);
	protected abstract boolean removeFromDE();

	@SuppressWarnings("deprecation")
	@NotNull
	public List<String> getPathInternal(IProperty prop) {
		if (prop == null) {
			Rvlog.logger.error("null property for path!");
			return new ArrayList<>(); // TODO: define something more clever.
		}
		String sSelf = getValueAsString(prop);
		// Recursion reaches the root first, so entries are appended root first and this node's
		// entry comes last; a root starts from an empty list and returns a single entry.
		List<String> vPath = (getParent() == null) ? new ArrayList<>() : getParent().getPathInternal(prop);
		vPath.add(sSelf);
		return vPath;
	}

	private List<String> getPathType() {
		// The type attribute is resolved by name through the current rule manager for this node;
		// if it is absent, an empty path is returned after logging.
		IProperty eType = RvRuleManager.getCurrent().find("TYPE", this);
		if (eType == null) {
			Rvlog.logger.error("Attribute 'TYPE' is undefined for creating path of types.");
			return new ArrayList<>(); // TODO: define something more clever.
		}
		return getPathInternal(eType);
	}
	
}
