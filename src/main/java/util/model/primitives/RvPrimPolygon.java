/*
 * Keeps a polygon in local coordinates as a list of point rings: the outer contour first, then any
 * holes. getContour gives the contour either as stored or as new points moved through the
 * transform matrix. createDEItem_ tags a line item as a rectangle or as a surface, then hands it a
 * copy of every ring converted into the absolute system.
 */
package util.model.primitives;

import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import java.util.ArrayList;
import java.util.List;

import object.obj3d.lines.RvLineItem;

import settings.RvAlgoSettings;

import tuples.Points.Point3f;

import util.gen.RvArrayPoint3f;
import util.gen.RvUtil;
import util.orga.RvMessageManager;

/**
 * Un polygone primitif (contour et trous),
 * et ses fonctions de creation d'item dans le modele
 */
public class RvPrimPolygon extends RvPrimitive {

	/**
	 * Index 0 is the outer contour and later entries are holes. The field is null until it is set
	 * and again after clear().
	 */
	public List<RvArrayPoint3f> contourAndHoles = null;

	public RvPrimPolygon(RvMessageManager mgr) {
		super("POLYGON", mgr);
	}

	public void clear() {
		contourAndHoles = null;
	}

	/**
	 * Returns null when there are no rings. Otherwise, with bInLocalSystem it returns what the
	 * first ring's get() gives; if not, it builds a new list of transformed copies.
	 */
	public List<Point3f> getContour(boolean bInLocalSystem) {
		List<Point3f> localContour = RvUtil.isNullOrEmpty(contourAndHoles) ? null : contourAndHoles.get(0).get();
		if (localContour == null) return null;
		if (bInLocalSystem) return localContour;
		List<Point3f> contour = new ArrayList<>();
		for (Point3f Plocal : localContour) {
			// The point is copied first because transform changes P in place, and the stored ring
			// must stay local.
			Point3f P = new Point3f(Plocal);
			transformMatrix.transform(P);
			contour.add(P);
		}
		return contour;
	}

	@Override
	public RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
		RvLineItem item = new RvLineItem(appState, project);
		String params = "";
		// The rectangle test runs on the local contour, and it also needs exactly one ring, so a
		// contour with any hole is always tagged as a surface.
		if (RvRectangleCalculator.isRectangle(getContour(true), RvAlgoSettings.geometryTolerance) && contourAndHoles.size() == 1) {
			params = "isRectangle:1";
		} else {
			params = "isSurface:1";
		}
		item.setParameters_DUM(params);
		// Get the polygon in the absolute system
		// -------------------------------------------------------------
		ArrayList<RvArrayPoint3f> contourAndHoles_abs = new ArrayList<>();
		// Rings keep their order, so index 0 stays the contour in the absolute list, and each
		// point is copied before it is transformed.
		for (RvArrayPoint3f lst : contourAndHoles) { RvArrayPoint3f lst_abs = new RvArrayPoint3f();
			contourAndHoles_abs.add(lst_abs);
			for (int i = 0; i < lst.size(); i++) {
				Point3f P = new Point3f(lst.get(i));
				transformMatrix.transform(P); 
				lst_abs.add(P);
			}
		}
		item.setContourAndHoles_DUM(contourAndHoles_abs);
		if (bCompleteCreation) item.doneCreating_DUM();
		return item;
	}

}
