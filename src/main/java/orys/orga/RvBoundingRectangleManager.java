/*
 * Holds a bounding rectangle's data in public fields that other code fills and reads: corner
 * points, U and V extents, its cartesian system, texture coordinates and two file names. The
 * constructor sets nothing, so references stay null and lengths stay 0 until they are assigned.
 */
package orys.orga;

import java.util.List;

import tuples.Points;

import util.geom.RvCartesianSystem;

// ===========================================================================================
public class RvBoundingRectangleManager
	{
    // --------------------------------------------------------------------------------------------
    public List<Points.Point3d> boundingRectangle = null;
    public double boundingRectangleLengthU = 0.;
    public double boundingRectangleLengthV = 0.;
    public RvCartesianSystem boundingRectangleCartesian = null;
    
     public List<Points.Point2f> boundingRectangleTextureCoords = null;
     public String boundingTextureFilename = null;
     public String boundingPointBufferFilename = null;

    // --------------------------------------------------------------------------------------------
    public RvBoundingRectangleManager()
    	{
    	}
 	 	 	
	}
// ===========================================================================================
