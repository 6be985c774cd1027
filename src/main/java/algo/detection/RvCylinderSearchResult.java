package algo.detection;

import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;

import tuples.Points;

/**
 * Résultat d'une recherche de cylindre: proposition d'item, maillage,
 * extrémités C1/C2 et meilleur fit obtenu
 */
public class RvCylinderSearchResult
{
	public RvGenericCylinderItem itemProposition;
	public RvMeshItem meshItem;
	public Points.Point3d C1;
	public Points.Point3d C2;
	public RvMeanSquareFitParameters bestResultSoFar;
}
