package util.model.primitives;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;

import object.obj3d.volumes.RvGenericCylinderItem;

import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.orga.RvMessageManager;

/**
 * A cylinder primitive: local axis Z, centered on the local origin, from -height/2 to height/2.
 */
public class RvPrimCylinder extends RvPrimitive {
	public double diameter;
	public double height;

	public RvPrimCylinder(RvMessageManager mgr) {
		super("CYLINDER", mgr);
	}

	@Override
	protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvGenericCylinderItem item = new RvGenericCylinderItem(appState, project);
		// The end centers and the radius are taken in the project system, so the matrix's scale
		// is applied to them.
		Point3d C1 = new Point3d(0, 0, -0.5 * height);
		Point3d C2 = new Point3d(0, 0, 0.5 * height);
		transformMatrix.transform(C1);
		transformMatrix.transform(C2);
		Vector3d xAxis = new Vector3d(transformMatrix.m00, transformMatrix.m10, transformMatrix.m20);
		item.set_DUM(C1, C2, 0.5 * diameter * xAxis.length());
		if (bCompleteCreation) {
			item.doneCreating_DUM();
		}
		return item;
	}

	/**
	 * The mesh of a cylinder along the local Y axis, centered on the origin, with nbSides side
	 * faces and the bottom (sections[0]) and top (sections[1]) disks when asked.
	 */
	public static RvPrimIndexedMesh getCylinderMesh(float radius, float height, int nbSides, boolean[] sections) {
		RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
		prim.verticesLocal = new ArrayList<>();
		prim.normalsLocal = new ArrayList<>();
		for (int i = 0; i < nbSides; i++) {
			double a = 2 * Math.PI * i / nbSides;
			float x = (float) (radius * Math.cos(a)), z = (float) (-radius * Math.sin(a));
			prim.verticesLocal.add(new Point3d(x, -height / 2f, z));
			prim.verticesLocal.add(new Point3d(x, height / 2f, z));
			prim.normalsLocal.add(new Vector3f((float) Math.cos(a), 0, (float) -Math.sin(a)));
		}
		prim.normalsLocal.add(new Vector3f(0, -1, 0));
		prim.normalsLocal.add(new Vector3f(0, 1, 0));
		RvIndexedGroup g = new RvIndexedGroup("");
		for (int i = 0; i < nbSides; i++) {
			int j = (i + 1) % nbSides;
			RvIndexedFace f = new RvIndexedFace();
			int[] v = { 2 * i, 2 * j, 2 * j + 1, 2 * i + 1 };
			int[] n = { i, j, j, i };
			for (int k = 0; k < 4; k++) {
				f.addVertexIndex(v[k]);
				f.addNormalIndex(n[k]);
			}
			g.addFace(f);
		}
		if (sections != null && sections.length > 0 && sections[0]) {
			RvIndexedFace bottom = new RvIndexedFace();
			for (int i = nbSides - 1; i >= 0; i--) {
				bottom.addVertexIndex(2 * i);
				bottom.addNormalIndex(nbSides);
			}
			g.addFace(bottom);
		}
		if (sections != null && sections.length > 1 && sections[1]) {
			RvIndexedFace top = new RvIndexedFace();
			for (int i = 0; i < nbSides; i++) {
				top.addVertexIndex(2 * i + 1);
				top.addNormalIndex(nbSides + 1);
			}
			g.addFace(top);
		}
		prim.indexedGroups.add(g);
		prim.compile();
		return prim;
	}
}
