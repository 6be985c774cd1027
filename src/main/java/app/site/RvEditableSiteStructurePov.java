/*
 * Provides an editable point of view within a site structure, built around a locator and an item
 * for that point of view. setValueDirect sends each property to whichever object owns it: the
 * locator, the item, this object, or the base class. Renaming goes through the related site
 * structure. Dirty tracking combines a local flag with the locator's own dirty state. save writes
 * the copy back into the source point of view, or creates one the first time.
 */
package app.site;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.deitem.RvDEItem;

import java.util.Objects;

import object.misc.RvPovItem;

import pov.RvLocator;

import properties.IProperty;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.HyperPath;
import util.gen.RvUtil;
import util.gen.RvUtilExceptions;
import util.logging.Rvlog;

public class RvEditableSiteStructurePov extends RvSiteStructurePov implements IEditableSiteNode {


	/**
	 * The point of view this one was copied from, which is null for a new one; it is used by
	 * setDirty and save.
	 */
	protected @Nullable RvSiteStructurePov m_povSource;
	protected boolean m_bDirty;
	@Override public boolean setParent(RvSiteStructureNode node) {
		return super.setParent(node);
	}

	{
		m_bDirty = false;
	}
	/**
	 * The locator is required and is told about this object, so it can refer back to it.
	 */
	public RvEditableSiteStructurePov(@Nullable RvSiteStructureNode nodeParent, @NotNull RvLocator loc) {
		m_locator = Objects.requireNonNull(loc);
		m_locator.setSiteStructurePov(this);
		this.m_povSource = null;
		this.m_parent = nodeParent;
		if (this.m_parent != null)
			this.m_project = this.m_parent.getRelatedProject();
		this.m_povItem = new RvPovItem(RvAppState.getCurrent(), this.m_project, loc);
	}
	public RvEditableSiteStructurePov(RvSiteStructurePov povSource) {
		// The copied locator is re-registered so that it refers to this copy rather than to the
		// source.
		overwriteFrom(povSource);
		m_locator.setSiteStructurePov(this);
		this.m_povSource = povSource;
	}
	@Override public boolean setName (String sNameNew, boolean bInformWorld) {
		final String sOld = this.getName();

		// An unchanged name returns false without touching the structure; a null new name throws
		// here.
		if( sNameNew.equals(sOld))  return false; // name unchanged
		final RvSiteStructure ss = this.getRelatedSiteStructure();
		// The site structure carries out the rename, and a refusal is logged and reported as
		// false.
		if( ss.renameNodePovSimple (this, sNameNew, bInformWorld ))
			return true;
		else
			Rvlog.logger.error("Can't set name of locator to: " + sNameNew);
		return false;
	}
	@Override public boolean setNameDirect (String sNameNew, boolean bInformWorld){
		if( m_locator != null){
			return m_locator.setValue(RvDEBase.BaseProperty.NAME, sNameNew, bInformWorld);
		}
		return false;
	}
	@Override public boolean setValueDirect(@NotNull IProperty prop, Object newValue, boolean bInformWorld) {
		RvLocator.LocatorProperty propLoc = prop.as(RvLocator.LocatorProperty.class);
		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		PovProperty propPov = prop.as(PovProperty.class);
		boolean bHandled = false;
		// Properties are tested in this order: locator, item, point of view, then everything else.
		// Locator properties are handed entirely to the locator.
		if (propLoc != null){// redirect
			return m_locator == null ? false : m_locator.setValue(prop, newValue, bInformWorld);
		}
		else if (propItem != null) { // redirect
			if (m_locator != null)
				bHandled |= m_locator.setValue(propItem, newValue, bInformWorld);
			if (getPovItem() != null)
				bHandled |= getPovItem().setValue(prop, newValue, bInformWorld);
			return bHandled;
		}
		else if (propPov != null) // handle
		{
			final Object oldValue = getValue(prop);
			switch (propPov) {
			case LEVEL:
				bHandled = moveToLevel(newValue);
				break;
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
			}
			// A change event is dispatched only when the level move succeeded; other properties of
			// this kind are logged and return false.
			if (bHandled) this.dispatchPropertyChange(prop, oldValue);
		} else { // redirect to superclass
			return super.setValueDirect(prop, newValue, bInformWorld);
		}
		return bHandled;
	}

	@Override public boolean setCreatorName(String sName ){
		return this.m_locator.setProducerName(sName);
	}

	@Override public boolean moveToLevel(Object identifier) {return super.moveToLevel(identifier);}
	@Override public void addMetadata(String key, Object val, boolean bFireEvent){ locator().addMetadata(key, val, bFireEvent);}
	@Override public void removeMetadata(String key, boolean bFireEvent){ locator().getMetadata().removeMetadata(key); }
	@Override public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
		throw new UnsupportedOperationException();
	}
	@Override public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		throw new UnsupportedOperationException();
	}
	@Override public Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referenceProperty, boolean isRelativeTransform,
			boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		throw new RvUtilExceptions.NotImplementedException();
	}
	@Override public void setHyperlink(HyperPath lnk, boolean bInformWorld) {super.setHyperlink(lnk, bInformWorld);}
	@Override public boolean setComments(String sComments, boolean bInformWorld) {return super.setComments(sComments, bInformWorld);}
	@Override public boolean removeFromDE() {throw new RvUtilExceptions.NotImplementedException(); }
	@Override public void setCreatorId(int id) { super.setCreatorId(id);
	}
	@Override
	public void setUserName(String name, boolean bFireEvent) {
		super.setUserName(name, bFireEvent);
	}
	/**
	 * If the project reports no state, ENABLED is used; getRelatedProject must not return null.
	 */
	@Override public IProperty.EditableState getEditable() {return RvUtil.defaultIfNull(this.getRelatedProject().getEditable(), IProperty.EditableState.ENABLED);}
	@Override public boolean setDirty() {
		// A point of view with no source always counts as dirty.
		this.m_bDirty = m_povSource == null ? true : !this.equivalentTo(m_povSource);
		return m_bDirty;
	}
	@Override public boolean setDirty(boolean bDirty) {
		this.m_bDirty = bDirty;
		return m_bDirty;
	}
	@Override public boolean isDirty() {
		// It is clean only when the local flag is clear and either there is no locator or the
		// locator is clean too.
		if( !m_bDirty && (m_locator == null || !m_locator.isDirty()))
			return false;
		return true;
	}
	@Override public boolean save() {
		// The first save creates the source; later saves overwrite it in place, then the local
		// flag is cleared.
		if (m_povSource == null)
			m_povSource = new RvSiteStructurePov(this);
		else
			m_povSource.overwriteFrom(this);
		this.setDirty(false);
		return true;
	}
}
