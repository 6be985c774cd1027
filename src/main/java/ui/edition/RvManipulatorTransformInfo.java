package ui.edition;

import tuples.Matrices;

/**
 * a type with default values, to be returned by getTransformation
 */
public class RvManipulatorTransformInfo
{
  /**
   * Stays null when getTransformation exits before computing a matrix.
   */
  public Matrices.Mat4d mtx = null;
}
