package io.rvm;

import app.appstate.RvAppState;
import app.deitem.RvDEItem;
import app.project.RvProject;

import io.RvLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import object.obj3d.volumes.RvGenericBoxItem;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3f;

import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimCircularTorus;
import util.model.primitives.RvPrimCylinder;
import util.model.primitives.RvPrimDish;
import util.model.primitives.RvPrimGenericCone;
import util.model.primitives.RvPrimIndexedMesh;
import util.model.primitives.RvPrimPortionSphere;
import util.model.primitives.RvPrimPyramid;
import util.model.primitives.RvPrimRectangularTorus;
import util.model.primitives.RvPrimSphere;
import util.model.primitives.RvPrimitive;
import util.orga.RvBaseOBS;
import util.orga.RvMessageManager;
import util.orga.RvTransformableOBS;

/**
 * Reads a text RVM file (HEAD, MODL, nested CNTB ... CNTE blocks holding PRIM blocks, END:), as the
 * RVM export writes it. Each CNTB block becomes a node named by it; each PRIM block is counted by
 * kind and read as the primitive of its node (kind, matrix, box, parameters in the matrix's unit):
 * pyramid (1), box (2), rectangular torus (3), circular torus (4), elliptical dish (5), spherical
 * dish (6), snout (7), cylinder (8), sphere (9), facet group (11). A line (10), an unknown kind or
 * a primitive whose numbers don't read is counted as not instantiated there. postProcess turns
 * the primitives into items.
 */
public class RvLoaderRVM extends RvLoader {

	/** A group whose only child is a group is replaced by that child. */
	public static boolean SETTING_PULL_UP_ONLY_CHILD = false;
	/** Names of the top groups are made relative to their common path. */
	public static boolean s_bEnableNameRelativize = true;

	private static final int NB_KINDS = 12;

	/** Index 0: all primitives read; index k: primitives of kind k. */
	public int[] nbPrimPerType = new int[NB_KINDS];
	/** Kinds to import; null for all. */
	public List<Integer> primitiveTypesToImport = null;

	private final RvAppState m_appState;
	private final RvProject m_project;
	private RvColorSettings m_colorSettings;

	private final RvTransformableOBS m_root = new RvTransformableOBS();
	private final Deque<RvTransformableOBS> m_open = new ArrayDeque<>();
	private final List<String> m_lines = new ArrayList<>();
	private int m_nbPrim = 0;
	private int m_nbPrimNonInst = 0;

	public RvLoaderRVM(RvAppState appState, RvProject project, boolean bOneSingleGroup, boolean bOneSingleGroupPerMesh, boolean bOptimizeMeshes, RvMessageManager mgr) {
		super(mgr == null ? new RvMessageManager() : mgr);
		m_appState = appState;
		m_project = project;
		m_root.setId("RVM");
		m_root.setName("RVM");
	}

	public void setColorSettings(RvColorSettings settings) {
		m_colorSettings = settings;
	}

	@Override
	public Scene load(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		if (!file.isFile())
			throw new FileNotFoundException(file.toString());
		loadAscii(file);
		parseBlocks();
		return null;
	}

	@Override
	public void parseObjectLine(String line) throws IOException {
		m_lines.add(line.trim());
	}

	private static boolean isKeyword(String s) {
		switch (s) {
		case "HEAD": case "MODL": case "CNTB": case "CNTE": case "PRIM": case "OBST": case "INSU": case "END:": case "COLR":
			return true;
		default:
			return false;
		}
	}

	private void parseBlocks() {
		int i = 0;
		int n = m_lines.size();
		while (i < n) {
			String key = m_lines.get(i);
			switch (key) {
			case "HEAD":
				i += 2;
				while (i < n && !isKeyword(m_lines.get(i)))
					i++;
				break;
			case "MODL":
				i += 2;
				if (i + 1 < n && m_lines.get(i + 1).length() > 0)
					m_root.setId(m_lines.get(i + 1));
				while (i < n && !isKeyword(m_lines.get(i)))
					i++;
				break;
			case "CNTB": {
				RvTransformableOBS node = new RvTransformableOBS();
				// names are kept as written ("/SITE1"), as the ATT file names the same elements
				String name = i + 2 < n ? m_lines.get(i + 2) : "";
				node.setId(name);
				node.setName(name);
				if (i + 4 < n)
					node.addTextAttribute("MATERIAL", m_lines.get(i + 4));
				(m_open.isEmpty() ? m_root : m_open.peek()).addChild(node);
				m_open.push(node);
				i += 5;
				break;
			}
			case "CNTE":
				m_open.poll();
				i += 2;
				break;
			case "PRIM":
			case "OBST":
			case "INSU": {
				int start = i + 2;
				int end = start;
				while (end < n && !isKeyword(m_lines.get(end)))
					end++;
				readPrimitive(m_lines.subList(start, end));
				i = end;
				break;
			}
			case "END:":
				i = n;
				break;
			default:
				i++;
				break;
			}
		}
		m_lines.clear();
		setProgress(1L, 1L);
	}

	/** kind, 3 matrix rows, box min, box max, then the parameters of the kind. */
	private void readPrimitive(List<String> lines) {
		if (lines.isEmpty())
			return;
		String kind = lines.get(0).trim();
		int iKind;
		try {
			iKind = Integer.parseInt(kind);
		} catch (NumberFormatException e) {
			m_nbPrimNonInst++;
			return;
		}
		m_nbPrim++;
		nbPrimPerType[0]++;
		if (iKind > 0 && iKind < NB_KINDS)
			nbPrimPerType[iKind]++;
		if (primitiveTypesToImport != null && !primitiveTypesToImport.contains(iKind))
			return;
		RvTransformableOBS node = m_open.isEmpty() ? m_root : m_open.peek();
		RvPrimitive prim;
		try {
			prim = createPrimitive(iKind, lines);
		} catch (RuntimeException e) {
			prim = null;
		}
		if (prim == null) {
			m_nbPrimNonInst++;
			messageMgr.logMessage(RvMessageManager.KEY_ERROR, "RVM: primitive of " + node.id() + " not instantiated: kind " + kind);
			return;
		}
		prim.setName(node.id());
		node.getPrimitives().add(prim);
	}

	/** Numbers of a primitive description: kind, 12 matrix values, 6 box values, parameters. */
	static double[] numbers(String desc) {
		String[] tokens = desc.trim().split("\\s+");
		double[] v = new double[tokens.length];
		for (int i = 0; i < tokens.length; i++)
			v[i] = Double.parseDouble(tokens[i]);
		return v;
	}

	/**
	 * Builds the items of the primitives read; the future says whether every primitive gave an
	 * item.
	 */
	public Future<Boolean> postProcess(RvBaseOBS nodeRoot, ExecutorService executor) {
		return executor.submit(() -> {
			boolean[] bAll = { true };
			nodeRoot.walk(obs -> {
				for (RvPrimitive prim : obs.getPrimitives()) {
					RvDEItem item = prim.createDEItem(m_appState, m_project, true, false);
					if (item == null) {
						m_nbPrimNonInst++;
						bAll[0] = false;
						messageMgr.logMessage(RvMessageManager.KEY_ERROR, "RVM: primitive of " + obs.id() + " not instantiated: " + prim.getType());
					} else
						obs.addItem(item);
				}
			});
			return bAll[0];
		});
	}

	/**
	 * The primitive of the PRIM block's lines, placed by its matrix (its scale, the file's unit,
	 * applied to the parameters) and the user system; null for a kind that has none.
	 */
	private RvPrimitive createPrimitive(int kind, List<String> lines) {
		double[] v = numbers(String.join(" ", lines.subList(0, Math.min(lines.size(), 6))));
		if (v.length < 19)
			return null;
		double[] p = kind == 11 ? new double[0] : numbers(String.join(" ", lines.subList(6, lines.size())));
		Matrices.Mat4d m = new Matrices.Mat4d(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], 0, 0, 0, 1);
		double s = m.getScale();
		m.setScale(1.);
		if (m_mtxUserToProjMotor != null)
			m.mul(m_mtxUserToProjMotor, m);
		RvPrimitive prim;
		switch (kind) {
		case 1 -> {
			RvPrimPyramid pyramid = new RvPrimPyramid(messageMgr);
			pyramid.xBottom = p[0] * s;
			pyramid.yBottom = p[1] * s;
			pyramid.xTop = p[2] * s;
			pyramid.yTop = p[3] * s;
			pyramid.xOffset = p[4] * s;
			pyramid.yOffset = p[5] * s;
			pyramid.height = p[6] * s;
			prim = pyramid;
		}
		case 2 -> prim = box(p[0] * s, p[1] * s, p[2] * s);
		case 3 -> {
			RvPrimRectangularTorus torus = new RvPrimRectangularTorus(messageMgr);
			torus.insideRadius = p[0] * s;
			torus.outsideRadius = p[1] * s;
			torus.height = p[2] * s;
			torus.angle = p[3];
			prim = torus;
		}
		case 4 -> {
			// the radius of the centre circle, the tube's, the angle
			RvPrimCircularTorus torus = new RvPrimCircularTorus(messageMgr);
			torus.insideRadius = (p[0] - p[1]) * s;
			torus.outsideRadius = (p[0] + p[1]) * s;
			torus.angle = p[2];
			prim = torus;
		}
		case 5 -> {
			// the base radius, the radius of the half ellipsoid: its height
			RvPrimDish dish = new RvPrimDish(messageMgr);
			dish.diameter = 2 * p[0] * s;
			dish.height = p[1] * s;
			prim = dish;
		}
		case 6 -> {
			RvPrimPortionSphere portion = new RvPrimPortionSphere(messageMgr);
			portion.diameter = 2 * p[0] * s;
			portion.height = p[1] * s;
			prim = portion;
		}
		case 7 -> {
			// radii at bottom and top, height, offset of the top centre, then the shears
			RvPrimGenericCone cone = new RvPrimGenericCone(messageMgr);
			cone.bottomDiameter = 2 * p[0] * s;
			cone.topDiameter = 2 * p[1] * s;
			cone.height = p[2] * s;
			cone.xOffset = p[3] * s;
			cone.yOffset = p[4] * s;
			cone.xBottomShear = p[5];
			cone.yBottomShear = p[6];
			cone.xTopShear = p[7];
			cone.yTopShear = p[8];
			prim = cone;
		}
		case 8 -> {
			// along the local Z axis, centred on the origin
			RvPrimCylinder cylinder = new RvPrimCylinder(messageMgr);
			cylinder.diameter = 2 * p[0] * s;
			cylinder.height = p[1] * s;
			prim = cylinder;
		}
		case 9 -> {
			RvPrimSphere sphere = new RvPrimSphere(messageMgr);
			sphere.diameter = p[0] * s;
			prim = sphere;
		}
		case 11 -> {
			prim = facetGroup(lines.subList(6, lines.size()), s, true);
			if (prim == null)
				prim = facetGroup(lines.subList(6, lines.size()), s, false);
		}
		default -> prim = null;
		}
		if (prim != null)
			prim.setTransformationMatrix(m);
		return prim;
	}

	/** The box item of these lengths along the local X, Y and Z axes, centred on the origin. */
	private static RvPrimitive box(double x, double y, double z) {
		return new RvPrimitive("BOX") {
			@Override
			protected RvDEItem createDEItem_(RvAppState appState, RvProject project, boolean bCompleteCreation, boolean bTryToOptimize) {
				RvGenericBoxItem item = new RvGenericBoxItem(appState, project);
				item.setTransformationMatrix_DUM(transformMatrix);
				// base x along local X by z along local Z, height y along local Y
				item.set_DUM(x, z, y, true);
				if (bCompleteCreation)
					item.doneCreating_DUM();
				return item;
			}
		};
	}

	/**
	 * The mesh of a facet group: its polygons, each with its contours, each with its vertices
	 * (a line each, followed by a line of its normal when bNormals); one group of faces a
	 * polygon, one face a contour, as the RVM export writes a mesh. Null when the lines are not
	 * read up to their end so.
	 */
	private static RvPrimIndexedMesh facetGroup(List<String> lines, double scale, boolean bNormals) {
		RvPrimIndexedMesh mesh = new RvPrimIndexedMesh(null);
		mesh.verticesLocal = new ArrayList<>();
		mesh.normalsLocal = bNormals ? new ArrayList<>() : null;
		int[] i = { 0 };
		try {
			int nbPolygons = (int) numbers(lines.get(i[0]++))[0];
			for (int g = 0; g < nbPolygons; g++) {
				RvIndexedGroup group = new RvIndexedGroup("");
				int nbContours = (int) numbers(lines.get(i[0]++))[0];
				for (int c = 0; c < nbContours; c++) {
					RvIndexedFace face = new RvIndexedFace();
					int nbVertices = (int) numbers(lines.get(i[0]++))[0];
					for (int k = 0; k < nbVertices; k++) {
						double[] xyz = numbers(lines.get(i[0]++));
						if (xyz.length != 3)
							return null;
						face.addVertexIndex(mesh.verticesLocal.size());
						mesh.verticesLocal.add(new Point3d(xyz[0] * scale, xyz[1] * scale, xyz[2] * scale));
						if (bNormals) {
							double[] n = numbers(lines.get(i[0]++));
							if (n.length != 3)
								return null;
							face.addNormalIndex(mesh.normalsLocal.size());
							mesh.normalsLocal.add(new Vector3f((float) n[0], (float) n[1], (float) n[2]));
						}
					}
					group.addFace(face);
				}
				mesh.indexedGroups.add(group);
			}
		} catch (IndexOutOfBoundsException | NumberFormatException e) {
			return null;
		}
		mesh.compile();
		return i[0] == lines.size() && mesh.isValid() ? mesh : null;
	}

	@Override
	public RvBaseOBS getRootNode() {
		return m_root;
	}

	public int getNbPrim() {
		return m_nbPrim;
	}

	public int getNbPrimNonInst() {
		return m_nbPrimNonInst;
	}
}
