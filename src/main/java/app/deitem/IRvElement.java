package app.deitem;

import algo.IRvVolume;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;

import org.jogamp.java3d.Canvas3D;

import pov.RvLocator;
import pov.RvPov;

import tuples.Points;
import tuples.Vectors;

import view.gen.RvCanvas3D;
import view.gen.RvPanel;

/** Internal interface to access RvDEElementj methods and fields from implementing classes. <br>
 *  Basically it only purpose is to hide some functions deemed not of general interest to all <i>RvElement</i> implementers.
 *  <br>
 * Ideally, the RvDEElement class should vanish and the functionalities it provides be distributed to this class.
 * // TODO : review basically RvDEElement. a well separated responsibility. De-create RvDEElement and give its
 *           responsabilities to concreate RvElements. Clean things that can be cleaned. Give a role/title to some code block
 */
public interface IRvElement extends IRvEntry, IRvVolume {

  /** Retrieves 'selected' state of the current item. For a part, the part is selected (hence the whole group as well). */
  boolean isSelected();

  boolean isPointLike();

  boolean insertVertexMode();

  boolean checkIfShouldBeDisplayed(RvPanel pov);

  /** Sets the 'insert vertex' mode for the current item */
  void setInsertVertexMode(boolean insertVertexMode);

  /** Used at each view draw. <br>
   *  Ensures that the shape is updated before drawing it.
   */
  void makeShapeObsolete();
  
  /** Tells by the item type whether that item should be edited in the background or not (just like an overlay)*/
  boolean allowsEditingInFrameType(RvAppState.FrameType frameType);

  /** Checks if the item can be edited (according to the 'editable' property) and according to 2D view and frame context */
  boolean itemCanBeEdited(RvLocator location);

  /**
   * Overload without a view location, unlike the one above.
   */
  boolean itemCanBeEdited();

  /** Tells whether a face index (index of the submeshes of Java3D), if it exists, lies below a position.<br>
   *  If true, the returned value gives the face index.<br>
   *  If false, -1 is returned. */
  int getHoveredFaceIndex(int x, int y, RvCanvas3D canvas, Points.Point3d outRayOrigin, double distanceFactorCoo);

  /** Tells whether an item edge index, if it exists, lies below the hovered position.<br>
   *  If true, the returned value encodes an edge index.<br>
   *  If false, -1 is returned.*/
  int getHoveredEdgeIndex(int x, int y, RvCanvas3D canvas, Points.Point3d outRayOrigin, double distanceFactorCoo);

  /** Return the index of the vertex of the item that lies under the position (x,y), according to the <i>canvas</i>
   *  and the default face tolerance.
   *  If there is no vertex below the hovered position, it returns -1. */
  int getHoveredVertexIndex(int x, int y, RvCanvas3D canvas, Points.Point3d outRayOrigin, double distanceFactorCoo);
  
  /** Return the index of the vertex overlay that lies under the position (x,y), according to the <i>canvas</i>
   *  and the default face tolerance.
   *  If there is no vertex overlay below the hovered position, it returns -1. */
  int getHoveredOverlayVertexIndex(int x, int y, RvPov pov, RvCanvas3D canvas, Points.Point3d outRayOrigin, Vectors.Vector3d outRayDirection, double distanceFactorCoo);

  /**
   * Valid overlay indices for vertexOverlay run from 0 to nbVerticesOverlay() - 1.
   */
  int nbVerticesOverlay();
  /**
   * Gives a 2D integer position for the overlay vertex on the given canvas.
   */
  Points.Point2i vertexOverlay(int index, RvCanvas3D canvas);

  /**
   * Takes a plain Canvas3D, matching setSelectedVertexOverlayIndex_DUM, so the getter and setter
   * pair up per canvas.
   */
  int selectedVertexOverlayIndex(Canvas3D canvas);
  
  boolean selectOverlay(int dummyPolygonOffset, int dummyPointID, RvCanvas3D canvas);
  
  void resumeGhostMode();
  
  /** This method has a name that is kept from legacy implementation, and DUM means -> Don't Use Manually. */
  void setSelectedVertexOverlayIndex_DUM(int vertexOverlayIndex, Canvas3D canvas);

  /**
   * Returns whether the index was accepted.
   */
  boolean setSelectedVertexIndex(int index);

  /**
   * @param	editContextManager
   * @param	canvas
   * @return	true if one of the current states requires to know
   * 			a point hovered on the cloud,
   * 			otherwise, false
   */
  boolean currentStateRequiresAPointOfTheCloud(RvEditContextManager editContextManager, RvCanvas3D canvas);

  /**
   * This method is set to <i>false</i> when an instance is created with UI method, and to <i>true</i> when creation is finished
   * (which means that all required creation data are not provided).
   * @param	fullyCreated
   */
  void setFullyCreated(boolean fullyCreated);

  /**
   * True if the current instance is fully created (which means the item has all its field initialized).
   */
  boolean isFullyCreated();

  void fireEvent(RvDEItemEvent.Type e, boolean updateGUI, Object data);
  /**
   * Vertex indices run from 0 to nbVertices() - 1.
   */
  Points.Point3f getCopyVertex(int i, boolean updateIndex);

  int nbVertices();
  int selectedVertexIndex();

  /**
   * Pivot selection mirrors vertex selection: the setter reports whether the index was accepted.
   */
  boolean setSelectedPivotIndex(int i);
  int selectedPivotIndex();
}
