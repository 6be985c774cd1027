package io.rvm;

import io.RvLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import tuples.Matrices;

import util.orga.RvBaseOBS;
import util.orga.RvTransformableOBS;

/**
 * Reads an AVEVA attribute file (ATT): "NEW name" opens an element under the open one, lines
 * ":KEY:=value&amp;end&amp;" give its attributes, "END" closes it. The TYPE, OWNER and POSITION
 * attributes give the node's type, owner and position; the header line may rename the markers
 * (start, end, name_end, sep).
 */
public class RvLoaderAtt extends RvLoader {

	/** Types of elements in AVEVA hierarchies. */
	public enum TypeNode {
		SITE, ZONE, EQUI("EQUIPMENT"), SUBE, STRU("STRUCTURE"), FRMW("FRAMEWORK"), PIPE, BRAN("BRANCH"), HVAC, CABLE;

		private final String[] m_aliases;

		TypeNode(String... aliases) {
			m_aliases = aliases;
		}

		/** True when the text is this type's name or one of its aliases, ignoring case. */
		public boolean matches(String sType) {
			if (sType == null)
				return false;
			String s = sType.trim();
			if (name().equalsIgnoreCase(s))
				return true;
			for (String alias : m_aliases)
				if (alias.equalsIgnoreCase(s))
					return true;
			return false;
		}
	}

	public static final String KEY_TYPE = "TYPE";
	public static final String KEY_OWNER = "OWNER";
	public static final String KEY_POSITION = "POSITION";

	private String m_start = "NEW";
	private String m_end = "END";
	private String m_nameEnd = ":=";
	private String m_sep = "&end&";

	private final List<RvTransformableOBS> m_roots = new ArrayList<>();
	private final Deque<RvTransformableOBS> m_open = new ArrayDeque<>();
	private RvTransformableOBS m_root;
	private int m_nbPrims = 0;
	private int m_nbPrimsSkipped = 0;

	@Override
	public Scene load(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		if (!file.isFile())
			throw new FileNotFoundException(file.toString());
		loadAscii(file);
		return null;
	}

	@Override
	public void parseObjectLine(String line) throws IOException {
		String s = line.trim();
		if (s.isEmpty())
			return;
		if (s.startsWith(":CADC_Attributes_File")) {
			readHeader(s);
			return;
		}
		if (s.equals(m_end) || s.startsWith(m_end + " ")) {
			m_open.poll();
			return;
		}
		if (s.startsWith(m_start + " ")) {
			RvTransformableOBS node = new RvTransformableOBS();
			node.setId(s.substring(m_start.length()).trim());
			node.setName(node.id());
			RvTransformableOBS parent = m_open.peek();
			if (parent != null)
				parent.addChild(node);
			else
				m_roots.add(node);
			m_open.push(node);
			m_nbPrims++;
			return;
		}
		RvTransformableOBS node = m_open.peek();
		int iName = s.indexOf(m_nameEnd);
		if (node == null || iName < 0) {
			m_nbPrimsSkipped++;
			return;
		}
		String key = s.substring(0, iName).trim();
		if (key.startsWith(":"))
			key = key.substring(1);
		String value = s.substring(iName + m_nameEnd.length());
		int iSep = value.lastIndexOf(m_sep);
		if (iSep >= 0)
			value = value.substring(0, iSep);
		value = value.trim();
		node.addTextAttribute(key, value);
		if (KEY_OWNER.equalsIgnoreCase(key))
			node.setOwner(value);
		else if (KEY_POSITION.equalsIgnoreCase(key) || "POS".equalsIgnoreCase(key))
			node.setTransformationMatrix(positionMatrix(value));
	}

	/** ":CADC_Attributes_File v1.0 , start: NEW , end: END , name_end: := , sep: &end&" */
	private void readHeader(String s) {
		for (String part : s.split(",")) {
			int i = part.indexOf(':', 1);
			if (i < 0)
				continue;
			String k = part.substring(0, i).trim().toLowerCase(Locale.ROOT);
			String v = part.substring(i + 1).trim();
			if (v.isEmpty())
				continue;
			switch (k) {
			case "start": m_start = v; break;
			case "end": m_end = v; break;
			case "name_end": m_nameEnd = v; break;
			case "sep": m_sep = v; break;
			default: break;
			}
		}
	}

	/**
	 * Translation matrix of "E x N y U z" (mm, or m when the unit says so; W, S and D count
	 * negative), relative to the owner's; the user-to-project matrix is the root's (insertRootAtTop).
	 */
	Matrices.Mat4f positionMatrix(String value) {
		double[] xyz = parsePosition(value);
		Matrices.Mat4d m = new Matrices.Mat4d();
		m.setIdentity();
		m.setTranslation(new org.jogamp.vecmath.Vector3d(xyz[0], xyz[1], xyz[2]));
		Matrices.Mat4f mf = new Matrices.Mat4f();
		mf.set(m);
		return mf;
	}

	/** Metres along E, N, U of a PDMS position. */
	public static double[] parsePosition(String value) {
		double[] xyz = new double[3];
		String[] tokens = value.trim().split("\\s+");
		for (int i = 0; i + 1 < tokens.length; i += 2) {
			String dir = tokens[i].toUpperCase(Locale.ROOT);
			String num = tokens[i + 1].toLowerCase(Locale.ROOT);
			double scale = 1E-3;
			if (num.endsWith("mm"))
				num = num.substring(0, num.length() - 2);
			else if (num.endsWith("m"))
			{
				num = num.substring(0, num.length() - 1);
				scale = 1.;
			}
			double d;
			try {
				d = Double.parseDouble(num) * scale;
			} catch (NumberFormatException e) {
				continue;
			}
			switch (dir) {
			case "E": xyz[0] = d; break;
			case "W": xyz[0] = -d; break;
			case "N": xyz[1] = d; break;
			case "S": xyz[1] = -d; break;
			case "U": xyz[2] = d; break;
			case "D": xyz[2] = -d; break;
			default: break;
			}
		}
		return xyz;
	}

	/**
	 * Puts a node of this name above the elements read, which become its children.
	 */
	public void insertRootAtTop(String name) {
		RvTransformableOBS root = new RvTransformableOBS();
		root.setId(name);
		root.setName(name);
		// the positions are relative to their owner's: the user system applies once, at the root
		if (m_mtxUserToProjMotor != null)
			root.setTransformationMatrix(new Matrices.Mat4f(m_mtxUserToProjMotor));
		for (RvTransformableOBS node : m_roots)
			root.addChild(node);
		m_roots.clear();
		m_roots.add(root);
		m_root = root;
	}

	/**
	 * The single element read (or the root inserted above them); with several top elements and no
	 * inserted root, the first one.
	 */
	@Override
	public RvTransformableOBS getRootNode() {
		if (m_root != null)
			return m_root;
		return m_roots.isEmpty() ? null : m_roots.get(0);
	}

	public List<? extends RvBaseOBS> getTopNodes() {
		return m_roots;
	}

	public int getNumPrims() {
		return m_nbPrims;
	}

	public int getNumPrimsSkipped() {
		return m_nbPrimsSkipped;
	}
}
