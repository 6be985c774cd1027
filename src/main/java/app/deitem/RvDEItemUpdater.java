/*
 * Mutable scratch state for one update of an item from a mouse event: picked point and its
 * reliability, mode flags, pivot mouse position, contributor and magnetization result.
 */
package app.deitem;

import app.de.RvDEElement;

import tuples.Points;

import view.gen.RvPanelActionHelper;

/** Describes data and methods needed to update an item <br>
 *  Data parameter.
 */
public class RvDEItemUpdater {

  public RvDEElement item = null;
  public RvPanelActionHelper.RvPanelMouseEvent me = null;
  public Points.Point3d pickedPoint = null;

  public boolean foundPoint = false;
  public boolean pickedPointIsReliable = false;
  public boolean isGhostMode = false;
  public boolean indicateNoMatchIfNecessary = false;
  public boolean manageCursor = false;
  public boolean updateCursor3D = false;
  public boolean clicked = false;
  public boolean constraintModeIsOn = false;
  
  public int[] mousePositionPivot = new int[2];
  
  public Object contributor = null;
  
  // magnetization of the point
  public boolean isMagnetized = false;
  public String magnetType = null;
  public Points.Point3d magnetizedPoint = null;

  /**
   * Restores every field to its initial value except mousePositionPivot, whose array and contents
   * are left as they are, so one instance can be reused across updates.
   */
  public void reset() {
    item = null;
    me = null;
    pickedPoint = null;

    foundPoint = false;
    pickedPointIsReliable = false;
    isGhostMode = false;
    indicateNoMatchIfNecessary = false;
    manageCursor = false;
    updateCursor3D = false;
    clicked = false;
    constraintModeIsOn = false;

    contributor = null;

    isMagnetized = false;
    magnetType = null;
    magnetizedPoint = null;
  }

}
