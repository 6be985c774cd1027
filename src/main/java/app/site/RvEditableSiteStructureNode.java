/*
 * Wraps a site-structure node in an editable working copy that remembers the node it was made
 * from. Edits go through setValueDirect, which converts values, writes them to the node or its
 * main georeference, then reports the change through compileAndInformWorld. setDirty compares the
 * copy against its source, and save writes the copy back into that source, or creates one the
 * first time. Several editing operations throw UnsupportedOperationException, and most other
 * setters simply forward to the base class.
 */
package app.site;

import app.de.RvDENode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;

import pov.RvLocator;

import properties.IProperty;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.HyperPath;
import util.georef.RvMapGeoRef;
import util.logging.Rvlog;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;

public class RvEditableSiteStructureNode extends RvSiteStructureNode implements IEditableSiteNode{

	/**
	 * The node this copy was edited from, which is null for a brand-new node. It is the reference
	 * used by the dirty check and the target that save writes into.
	 */
	protected @Nullable RvSiteStructureNode m_nodeSource;
	
	RvEditableSiteStructureNode(){ super();}
	RvEditableSiteStructureNode(RvSiteStructure structure, String sName, RvMapGeoRef geoRef) {
		super(structure, sName, geoRef);
		m_nodeSource = null;
	}
	RvEditableSiteStructureNode(RvSiteStructureNode nodeSource) {
		// The source's state is copied first, so the link to the source is set on an
		// already-populated copy.
		this.overwriteFrom(nodeSource);

		this.m_nodeSource = nodeSource;
	}
	RvEditableSiteStructureNode(RvEditableSiteStructureNode source) {
		this();
		this.overwriteFrom(source);
	}
	public void overwriteFrom(RvEditableSiteStructureNode source) {
		super.overwriteFrom(source);
		// Copies of a copy point at the same original source rather than at each other.
		this.m_nodeSource = source.m_nodeSource;
	}
	@Override public boolean setDirty() {
		// A node with no source always counts as dirty, because there is nothing saved to match.
		this.m_bDirty = m_nodeSource == null ? true : !this.equivalentTo(m_nodeSource);
		return m_bDirty;
	}
	@Override public void addMetadata(String key, Object val, boolean bFireEvent) {
		super.addMetadata(key, val, bFireEvent);
	}
	@Override public void removeMetadata(String key, boolean bFireEvent) {
		throw new UnsupportedOperationException();
	}
	@Override public boolean setName (String sName, boolean bInformWorld) {
		// The inform flag is not passed on, so this behaves the same as the one-argument setName.
		return this.setName(sName);
	}
	@Override public boolean setName (String sName) {
		return super.setName(sName);
	}
	@Override public boolean setComments(String comment, boolean bInformWorld) {
		this.m_comment = comment;
		return true;
	}
	@Override public void setHyperlink(HyperPath lnk, boolean bInformWorld) {
		this.m_hyperlink = lnk;
	}
	@Override public void setCreatorId(int id) {
		this.m_creatorId = id;
	}
	@Override public void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject) {
		throw new UnsupportedOperationException();
	}
	@Override public boolean setCenter_raw(float x, float y, float z, boolean bInformWorld) {
		throw new UnsupportedOperationException();
	} 
	@Override public Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referenceProperty, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation) {
		throw new UnsupportedOperationException();
	}
	@Override public boolean removeFromDE() {
		throw new UnsupportedOperationException();
	}
	@Override public void setDefaultAltitudeInDataSystem(double val, boolean bFireEvents) {
		super.setDefaultAltitudeInDataSystem(val, bFireEvents);
	}
	@Override public void setCurrentAltitudeInDataSystem(double val, boolean bFireEvents) {
		super.setCurrentAltitudeInDataSystem(val, bFireEvents);
	}
	@Override public boolean setDateModified(Date aDate) {
		return super.setDateModified(aDate);
	}
	@Override public void addStructureVectorName(String name) {super.addStructureVectorName(name);}
	@Override public void setStructureVectorNames(ArrayList<String> names) {super.setStructureVectorNames(names);}
	@Override public void setUserName(String name, boolean bFireEvent) {super.setUserName(name, bFireEvent);}
	@Override public void restorePointsGeoRef() {super.restorePointsGeoRef();}
	@Override public boolean removeChild_DUM(RvDENode node) {return super.removeChild_DUM(node);}
	@Override public void removeChildren_DUM() {super.removeChildren_DUM();}
	@Override public void setFilename(String val) {super.setFilename(val);}
	@Override public boolean setFolderName(String val) {return super.setFolderName(val);}
	@Override public boolean setParent(RvSiteStructureNode node) {
		return super.setParent(node);
	}

	@Override public boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		// Properties that are not node properties give null here and are handled by the base
		// class.
		SiteStructureNodeProperty propNode = prop.as(SiteStructureNodeProperty.class);
		if (propNode == null) {
			return super.setValueDirect(prop, newValue, bInformWorld);
		}
		// The old value is read before any change so the final notification can report old and
		// new.
		final Object oldValue = getValue(prop);
		switch (propNode) {
		case DEFAULT_ALTITUDE:{
			if (newValue instanceof RvMeasurement<?> measurement) {
				if (measurement.is(DimensionUniverse.LENGTH)) {
					// The measurement is converted to metres before GUItoProvider maps it into the
					// data system; for example, 250 centimetres becomes 2.5 before that mapping.
					// Any measurement that is not a length makes the method return false without a
					// notification.
					final double altiInMotorData = this.GUItoProvider(((RvMeasurement<?>) newValue).convertTo(UnitOfLength.METRE).doubleValue());

					this.setDefaultAltitudeInDataSystem(altiInMotorData, bInformWorld);
				} else { return false;}
			} else { return false; }
		}break;
		// This property is never written here, and returning early also skips the notification.
		case DEFAULT_ALTITUDE_COMMON:{
			return false;
		}
		case CURRENT_ALTITUDE:{
			if (newValue instanceof RvMeasurement<?> measurement) {
				if (measurement.is(DimensionUniverse.LENGTH)) {
					final double altiInMotorData = this.GUItoProvider(((RvMeasurement<?>) newValue).convertTo(UnitOfLength.METRE).doubleValue());
					this.setCurrentAltitudeInDataSystem(altiInMotorData, bInformWorld);
				} else { return false;}
			} else { return false; }
		}break;
		// The image path can be a HyperPath, a String parsed as one, or a Path; any other type
		// leaves path as null and it is passed on that way.
		case IMAGE_PATH:{
			Path path = null;
			if (newValue instanceof HyperPath hp) path = hp.getPath();
			else if (newValue instanceof String)
			{HyperPath hp = new HyperPath((String)newValue, Path.class);path = hp.getPath();}
			else if (newValue instanceof Path) path = (Path)newValue;
			this.m_mainGeoRef.setPathMapImage(path, this);
			// Changing the image invalidates all four calibration points, so a change is
			// dispatched for each with no old value.
			this.dispatchPropertyChange(SiteStructureNodeProperty.PIXEL_COORD_ONE, null);
			this.dispatchPropertyChange(SiteStructureNodeProperty.PIXEL_COORD_TWO, null);
			this.dispatchPropertyChange(SiteStructureNodeProperty.MOTOR_COORD_ONE, null);
			this.dispatchPropertyChange(SiteStructureNodeProperty.MOTOR_COORD_TWO, null);
			this.setDirty();
		}break;
		case MOTOR_COORD_ONE:{
			// A value that is not a Point3d is ignored here, but the method still notifies and
			// returns true.
			if (newValue instanceof Points.Point3d p) this.m_mainGeoRef.setCurrentMotorCoord(new Points.Point3f(p));
		}break;
		case PIXEL_COORD_ONE:{
			// Only x and y are kept, since a pixel coordinate is two-dimensional.
			if (newValue instanceof Points.Point3d p) this.m_mainGeoRef.setCurrentPixCoord(new Points.Point2f( p.xf(), p.yf() ));
		}break;
		case MOTOR_COORD_TWO:{
			if (newValue instanceof Points.Point3d p) this.m_mainGeoRef.setCurrentMotorCoord2(new Points.Point3f(p));
		}break;
		case PIXEL_COORD_TWO:{
			if (newValue instanceof Points.Point3d p) this.m_mainGeoRef.setCurrentPixCoord2(new Points.Point2f( p.xf(), p.yf() ));
		}break;
		case RESTORE:{
			restorePointsGeoRef();
		}break;
		case APPLY:{
			// Calibration changes are applied first, so the preview that follows reflects them.
			this.applyCalibrationPointsModification(false);
			this.refreshPreview();
		}break;
		default: {
			Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
			return false;
		}
		}
		// It is reached only by the cases that break out of the switch, all of which return true.
		this.compileAndInformWorld(prop, oldValue, bInformWorld);
		return true;
	}

	@Override protected RvSiteStructurePov addLocatorChild(RvLocator loc) {
		return super.addLocatorChild(loc);
	}

	@Override public boolean save() {
		// The first save creates the source as a new node built from this copy; later saves
		// overwrite that same source in place, so whoever holds it sees the update.
		if (m_nodeSource == null)
			m_nodeSource = new RvSiteStructureNode(this);
		else
			m_nodeSource.overwriteFrom(this);
		this.setDirty(false);
		return true;
	}
}
