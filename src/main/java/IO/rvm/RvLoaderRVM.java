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
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import object.obj3d.volumes.RvGenericConeItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvSphereItem;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import settings.RvColorSettings;

import tuples.Matrices;
import tuples.Points.Point3d;

import util.orga.RvBaseOBS;
import util.orga.RvMessageManager;
import util.orga.RvTransformableOBS;

/**
 * Reads a text RVM file (HEAD, MODL, nested CNTB ... CNTE blocks holding PRIM blocks, END:), as the
 * RVM export writes it. Each CNTB block becomes a node named by it; each PRIM block is counted by
 * kind and kept for its node (kind, matrix, box, parameters). postProcess
 * turns the primitives into items: snouts (kind 7), cylinders (kind 8) and spheres (kind 9); the
 * other kinds are
 * reported as not instantiated.
 */
public class RvLoaderRVM extends RvLoader {

	/** A group whose only child is a group is replaced by that child. */
	public static boolean SETTING_PULL_UP_ONLY_CHILD = false;
	/** Names of the top groups are made relative to their common path. */
	public static boolean s_bEnableNameRelativize = true;

	private static final int NB_KINDS = 12;
	private static final String KIND_SNOUT = "7";
	private static final String KIND_CYLINDER = "8";
	private static final String KIND_SPHERE = "9";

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
	/** Descriptions ("kind matrix box parameters") of the primitives of each node. */
	private final Map<RvBaseOBS, List<String>> m_prims = new IdentityHashMap<>();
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
		m_prims.computeIfAbsent(node, k -> new ArrayList<>()).add(String.join(" ", lines));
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
				for (String desc : m_prims.getOrDefault(obs, List.of())) {
					RvDEItem item = createItem(obs.id(), desc);
					if (item == null) {
						m_nbPrimNonInst++;
						bAll[0] = false;
						messageMgr.logMessage(RvMessageManager.KEY_ERROR, "RVM: primitive of " + obs.id() + " not instantiated: kind " + desc.split("\\s+")[0]);
					} else
						obs.addItem(item);
				}
			});
			return bAll[0];
		});
	}

	private RvDEItem createItem(String name, String desc) {
		double[] v;
		try {
			v = numbers(desc);
		} catch (NumberFormatException e) {
			return null;
		}
		if (v.length < 20)
			return null;
		Matrices.Mat4d m = new Matrices.Mat4d(v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], 0, 0, 0, 1);
		double scale = m.getScale();
		m.setScale(1.);
		if (m_mtxUserToProjMotor != null)
			m.mul(m_mtxUserToProjMotor, m);
		String kind = desc.split("\\s+")[0];
		if (KIND_SPHERE.equals(kind)) {
			RvSphereItem sphere = new RvSphereItem(m_appState, m_project);
			sphere.name(name, false);
			sphere.setTransformationMatrix(new Matrices.Mat4f(m));
			sphere.setRadius(0.5 * v[19] * scale, false);
			return sphere;
		}
		if (KIND_CYLINDER.equals(kind) && v.length >= 21) {
			// along the local Z axis, centred on the origin
			double radius = v[19] * scale, height = v[20] * scale;
			Point3d bottom = new Point3d(0, 0, -0.5 * height), top = new Point3d(0, 0, 0.5 * height);
			m.transform(bottom);
			m.transform(top);
			RvGenericCylinderItem cyl = new RvGenericCylinderItem(m_appState, m_project);
			cyl.name(name, false);
			cyl.set_DUM(bottom, top, radius);
			return cyl;
		}
		if (KIND_SNOUT.equals(kind) && v.length >= 28) {
			// radii at bottom and top, height, offset of the top centre, then the shears
			double height = v[21] * scale;
			Point3d bottom = new Point3d(0, 0, -0.5 * height), top = new Point3d(0, 0, 0.5 * height);
			m.transform(bottom);
			m.transform(top);
			RvGenericConeItem cone = new RvGenericConeItem(m_appState, m_project);
			cone.name(name, false);
			cone.setCenters_DUM(bottom, top);
			cone.setDiamBottom_DUM(2 * v[19] * scale);
			cone.setDiamTop_DUM(2 * v[20] * scale);
			cone.setXOffset_DUM(v[22] * scale);
			cone.setYOffset_DUM(v[23] * scale);
			cone.setXBottomShear_DUM(v[24]);
			cone.setYBottomShear_DUM(v[25]);
			cone.setXTopShear_DUM(v[26]);
			cone.setYTopShear_DUM(v[27]);
			return cone;
		}
		return null;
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
