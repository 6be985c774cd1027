package algo.segmentation;

import java.util.List;
import java.util.Map;

import app.project.RvProject;
import object.obj3d.volumes.RvMeshItem;
import util.gen.RvBoundingBox2D;
import util.geom.RvCartesianSystem;
import util.model.primitives.RvPrimPolygon;

/**
 * Result of the slab propagation of a plane detection: the plane's system, the slabs of the
 * plane form and their box (in slab indices), the areas searched, and the polygon made of them.
 */
public class RvSlabDetectionResult {

	public RvCartesianSystem cartesian;
	public RvBoundingBox2D formBB;
	public List<RvSlab2D_Boolean> formSlabs;
	public Map<String, RvSlabArea> searchAreaManager;
	public RvSlabArea pivotSlabArea;
	public RvSlab2D_Boolean pivotSlab;
	public double slabSize;
	public short halfNbSlabsPerAreaPerAxis;
	public RvProject refProject;
	/** Preview item made while propagating, if any. */
	public RvMeshItem meshItem;
	public RvPrimPolygon resultPolygon;
}
