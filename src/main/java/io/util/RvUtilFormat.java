package io.util;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import io.files.GroupFileFormat;
import io.files.IFileFormat;
import io.project.IRvProject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.Vector3d;

import properties.IProperty;

import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * File extensions of the application and the text writers of the PDMS family (PDMS macro, DATAL)
 * and of the EDF_DIPDE folder export (TXT, CSV and Circe files per item type).
 */
public class RvUtilFormat {

	public static final IRvFileExt.RvFileExt EXT_MSZ = new IRvFileExt.RvFileExt("msz");
	public static final IRvFileExt.RvFileExt EXT_VSZ = new IRvFileExt.RvFileExt("vsz");
	public static final IRvFileExt.RvFileExt EXT_MSB = new IRvFileExt.RvFileExt("msb");
	public static final IRvFileExt.RvFileExt EXT_RVM = new IRvFileExt.RvFileExt("rvm");
	public static final IRvFileExt.RvFileExt EXT_ATT = new IRvFileExt.RvFileExt("att");
	public static final IRvFileExt.RvFileExt EXT_DATAL = new IRvFileExt.RvFileExt("datal");
	public static final IRvFileExt.RvFileExt EXT_PDMS = new IRvFileExt.RvFileExt("mac");
	public static final IRvFileExt.RvFileExt EXT_OBJ = new IRvFileExt.RvFileExt("obj");
	public static final IRvFileExt.RvFileExt EXT_CSV = new IRvFileExt.RvFileExt("csv");
	public static final IRvFileExt.RvFileExt EXT_XML = new IRvFileExt.RvFileExt("xml");
	public static final IRvFileExt.RvFileExt EXT_HTML = new IRvFileExt.RvFileExt("html");
	public static final IRvFileExt.RvFileExt EXT_TEXT = new IRvFileExt.RvFileExt("txt");
	public static final IRvFileExt.RvFileExt EXT_BAK = new IRvFileExt.RvFileExt("bak");
	public static final IRvFileExt.RvFileExt EXT_MYP = new IRvFileExt.RvFileExt("myp");
	public static final IRvFileExt.RvFileExt EXT_VYP = new IRvFileExt.RvFileExt("vyp");
	public static final IRvFileExt.RvFileExt EXT_RULES = new IRvFileExt.RvFileExt("rules");

	/** Levels of the PDMS hierarchy, each the parent of the next. */
	public static final String[] PDMS_LEVELS = { "SITE", "ZONE", "EQUI", "SUBE" };

	/**
	 * The application's own item files (MSZ, VSZ and the MSB they hold).
	 */
	public static boolean isNative(@Nullable IRvFileExt ext) {
		return ext != null && (EXT_MSZ.equalsExt(ext) || EXT_VSZ.equalsExt(ext) || EXT_MSB.equalsExt(ext));
	}

	public static boolean isNative(@Nullable IFileFormat format) {
		return format == GroupFileFormat.MSZ || format == GroupFileFormat.VSZ;
	}

	// ---------------------------------------------------------------------------------------
	// CSV values
	// ---------------------------------------------------------------------------------------

	public static void addStringMapExport(IProperty prop, double value, Map<IProperty, String> mValues) {
		mValues.put(prop, String.format(Locale.US, "%.4f", value));
	}

	public static void addStringMapExport(IProperty prop, @Nullable Object value, Map<IProperty, String> mValues) {
		mValues.put(prop, value == null ? "" : value.toString());
	}

	// ---------------------------------------------------------------------------------------
	// PDMS
	// ---------------------------------------------------------------------------------------

	/**
	 * Text between PDMS bars: no accents, no bars, one line.
	 */
	public static String toStringPDMS(@Nullable String s) {
		if (s == null)
			return "";
		return RvUtil.withoutAccent(s).replace('|', ' ').replace("\r", "").replace('\n', ' ');
	}

	/**
	 * Position "E x N y U z" in millimetres of a point (metres, data system) moved by mtxDelta,
	 * followed by "WRT relativeTo" when given.
	 */
	public static String toStringPDMS(Points.Point3d coordInDataSys, @Nullable IRvProject project, @Nullable Matrices.Mat4d mtxDelta, @Nullable String relativeTo) {
		org.jogamp.vecmath.Point3d p = new org.jogamp.vecmath.Point3d(coordInDataSys);
		if (mtxDelta != null)
			mtxDelta.transform(p);
		String s = String.format(Locale.US, "E %.2fmm N %.2fmm U %.2fmm", p.x * 1E3, p.y * 1E3, p.z * 1E3);
		return relativeTo == null ? s : s + " WRT " + relativeTo;
	}

	/**
	 * A length in metres, scaled as mtxDelta scales, in millimetres.
	 */
	public static String toStringDimensionPDMS(double dimension, @Nullable Matrices.Mat4d mtxDelta) {
		double scale = mtxDelta == null ? 1. : mtxDelta.getScale();
		return String.format(Locale.US, "%.2fmm", dimension * scale * 1E3);
	}

	/**
	 * Orientation "Y is E a N b U and Z is E c N d U" of the axes of mat moved by mtxDelta: each
	 * axis as a PDMS direction, its bearing from E towards N then its elevation towards U, in
	 * degrees. The axes of mat are the motor's (Y the main axis: the cylinder's own, the cone's
	 * through its inner-to-PDMS matrix), seen in real axes: PDMS's Z is mat's Y, its Y mat's Z.
	 */
	public static String toStringOrientationPDMS(Matrices.Mat4f mat, @Nullable Matrices.Mat4d mtxDelta, @Nullable IRvProject project) {
		Matrix4d m = mat == null ? new Matrix4d() : new Matrix4d(mat);
		if (mat == null)
			m.setIdentity();
		if (mtxDelta != null)
			m.mul(mtxDelta, m);
		Vector3d y = new Vector3d(m.m02, m.m12, m.m22);
		Vector3d z = new Vector3d(m.m01, m.m11, m.m21);
		return "Y is " + toStringDirectionPDMS(y) + " and Z is " + toStringDirectionPDMS(z);
	}

	private static String toStringDirectionPDMS(Vector3d v) {
		double bearing = Math.toDegrees(Math.atan2(v.y, v.x));
		double elevation = Math.toDegrees(Math.atan2(v.z, Math.hypot(v.x, v.y)));
		return String.format(Locale.US, "E %.4f N %.4f U", bearing, elevation);
	}

	/**
	 * PDMS level under the given one; the deepest level stays itself.
	 */
	public static String getSubLevelTypePDMS(@Nullable String levelType) {
		for (int i = 0; i < PDMS_LEVELS.length - 1; i++) {
			if (PDMS_LEVELS[i].equalsIgnoreCase(levelType))
				return PDMS_LEVELS[i + 1];
		}
		return PDMS_LEVELS[PDMS_LEVELS.length - 1];
	}

	/**
	 * PDMS name "/Name" of an item (no accents, no spaces); null for an unnamed item, which PDMS
	 * then names itself. With exportFullPath the path of the root element comes first.
	 */
	@Nullable
	public static String getPathPDMS(@Nullable String name, int classId, @Nullable RvDEElement rootNode, boolean exportFullPath) {
		if (RvUtil.isNullOrEmpty(name))
			return null;
		String path = (name.startsWith("/") ? "" : "/") + RvUtil.withoutAccent(name);
		if (exportFullPath && rootNode instanceof RvDEItemGroup)
			path = ((RvDEItemGroup) rootNode).getPathPDMS(rootNode, false) + path;
		return path.replaceAll(" ", "");
	}

	/**
	 * PDMS macro of the element: its groups and items as "NEW TYPE /name" with their attributes
	 * (the complete SF form; the RF form leaves out the hierarchy and the items other than
	 * spheres), names with their full path when asked.
	 */
	public static boolean exportGroup_PDMS(File file, RvDEElement elem, @Nullable Matrices.Mat4d mtxProjToUser, boolean exportFullPath) {
		List<String> lines = new ArrayList<>();
		elem.exportPDMS(lines, 0, null, mtxProjToUser, PDMS_LEVELS[0], exportFullPath, false);
		return writeLines(file.toPath(), lines);
	}

	/**
	 * DATAL listing of the element: every group and item as "NEW TYPE /name" followed by its
	 * attributes (the SF form of the PDMS export).
	 */
	public static boolean exportDATAL(File file, RvDEElement elem, @Nullable Matrices.Mat4d mtxProjToUser) {
		List<String> lines = new ArrayList<>();
		elem.exportPDMS(lines, 0, null, mtxProjToUser, PDMS_LEVELS[0], false, false);
		return writeLines(file.toPath(), lines);
	}

	// ---------------------------------------------------------------------------------------
	// EDF_DIPDE
	// ---------------------------------------------------------------------------------------

	/**
	 * Items of the element (itself if it is an item, else all those under the group) by type.
	 */
	public static Map<String, List<RvDEItem>> getMapItemsPerType(RvDEElement elem) {
		Map<String, List<RvDEItem>> map = new TreeMap<>();
		List<RvDEItem> vItems = new ArrayList<>();
		if (elem instanceof RvDEItem)
			vItems.add((RvDEItem) elem);
		else if (elem instanceof RvDEItemGroup)
			((RvDEItemGroup) elem).forAllItemsRecursive(vItems::add);
		for (RvDEItem item : vItems)
			map.computeIfAbsent(fileNameOf(item.contextDependentType()), k -> new ArrayList<>()).add(item);
		return map;
	}

	private static String fileNameOf(String type) {
		String s = RvUtil.withoutAccent(type == null ? "item" : type).replaceAll("[^A-Za-z0-9_-]", "_");
		return s.isEmpty() ? "item" : s;
	}

	/**
	 * One TYPE.txt per item type that has a TXT form (vertex tables), in the folder; the others
	 * are in the CSV files.
	 */
	public static boolean exportGroupTXT(Path folder, Map<String, List<RvDEItem>> mapItems) {
		return exportGroupText(folder, mapItems, "", RvDEItem::canExportAsTXT, RvDEItem::exportItemTXT);
	}

	private interface ItemTextWriter {
		void write(RvDEItem item, BufferedWriter w) throws IOException;
	}

	/** One TYPE + suffix + .txt per item type, holding the items of the type that test keeps. */
	private static boolean exportGroupText(Path folder, Map<String, List<RvDEItem>> mapItems, String suffix, Predicate<RvDEItem> test, ItemTextWriter writer) {
		try {
			Files.createDirectories(folder);
			for (Map.Entry<String, List<RvDEItem>> e : mapItems.entrySet()) {
				List<RvDEItem> vItems = new ArrayList<>();
				for (RvDEItem item : e.getValue())
					if (test.test(item))
						vItems.add(item);
				if (vItems.isEmpty())
					continue;
				try (BufferedWriter w = Files.newBufferedWriter(folder.resolve(EXT_TEXT.ensureAppend(e.getKey() + suffix, false)), StandardCharsets.UTF_8)) {
					for (RvDEItem item : vItems)
						writer.write(item, w);
				}
			}
			return true;
		} catch (IOException ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
			return false;
		}
	}

	/** One TYPE.csv per item type in the folder: the header line, then one line per item. */
	public static boolean exportGroupCSV(Path folder, Map<String, List<RvDEItem>> mapItems) {
		try {
			Files.createDirectories(folder);
			for (Map.Entry<String, List<RvDEItem>> e : mapItems.entrySet()) {
				List<String> lines = new ArrayList<>();
				lines.add(RvUtilExport.toHeaderForCSV(e.getValue().get(0).getHeadersCSV()));
				for (RvDEItem item : e.getValue())
					lines.add(item.exportToLineCSV());
				Files.write(folder.resolve(EXT_CSV.ensureAppend(e.getKey(), false)), lines, StandardCharsets.UTF_8);
			}
			return true;
		} catch (IOException ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
			return false;
		}
	}

	/** One TYPE_circe.txt per item type that Circe knows, in the folder. */
	public static boolean exportGroupCirce(Path folder, Map<String, List<RvDEItem>> mapItems) {
		return exportGroupText(folder, mapItems, "_circe", RvDEItem::canExportAsCirce, RvDEItem::exportItemCirce);
	}

	/**
	 * Runs the external macro program (a host program, not part of the application) on the export
	 * folder and waits for it; true when it ends with code 0.
	 */
	public static boolean exportGroupMacro(File folder, Path exe) {
		if (exe == null || !exe.toFile().isFile()) {
			Rvlog.logger.error("The export macro program is missing: " + exe);
			return false;
		}
		try {
			Process p = new ProcessBuilder(exe.toString(), folder.getAbsolutePath()).inheritIO().start();
			return p.waitFor() == 0;
		} catch (IOException ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
			return false;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	static boolean writeLines(Path path, List<String> lines) {
		try {
			Files.write(path, lines, StandardCharsets.UTF_8);
			return true;
		} catch (IOException ex) {
			Rvlog.logger.error(Rvlog.toString(ex));
			return false;
		}
	}
}
