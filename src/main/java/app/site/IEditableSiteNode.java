/*
 * Defines the editing operations that site-structure nodes and points of view expose, covering
 * name, comments, metadata, hyperlink, creator, transform and property values. Most setters take a
 * flag that says whether other listeners should be informed of the change. Default methods let
 * callers skip that flag (it is passed as false) and treat every implementer as writable unless it
 * overrides isReadOnly.
 */
package app.site;

import properties.IProperty;

import tuples.Matrices;

import util.HyperPath;

public interface IEditableSiteNode {
	void addMetadata(String key, Object val, boolean bInformWorld);
	default boolean setName (String sName) {return setName(sName, false);}
	boolean setName (String sName, boolean bInformWorld);
	default boolean setComments(String comment) {return setComments(comment, false);}
	boolean setComments(String comment, boolean bInformWorld);
	void setHyperlink(HyperPath lnk, boolean bInformWorld);
	void setCreatorId(int id);
	void setTransformationMatrix_DUM(Matrices.Mat4f mtxInnerToProject);
	boolean setCenter_raw(float x, float y, float z, boolean bInformWorld);
	Matrices.Mat4f applyTransform(Matrices.Mat4d mtx, Object referenceProperty, boolean isRelativeTransform, boolean isInnerSystem, boolean bFireEvent, boolean bLightOperation);
	boolean removeFromDE();
	default boolean isReadOnly() {return false;}
	void setUserName(String name, boolean bFireEvent);
	void removeChildren_DUM();
	boolean setValue(IProperty prop, Object newValue, boolean bInformWorld);
}
