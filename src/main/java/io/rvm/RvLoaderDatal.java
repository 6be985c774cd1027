/*
 * Parses a PDMS data listing into a tree of RvTransformableOBS under a root named after the file.
 * loadAscii hands each line to parseObjectLine. Two stacks, moved together, hold the open
 * hierarchy nodes and their level indices, and m_current takes the attribute lines. A NEW of a
 * level type first pops every open level at its depth or deeper. Any other type is attached as a
 * primitive under the deepest open level. load throws when the file opened no element.
 */
package io.rvm;

import io.RvLoader;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import util.orga.RvTransformableOBS;

/**
 * Reads a PDMS data listing (DATAL), as RvUtilFormat.exportDATAL writes it: "NEW TYPE /name"
 * opens an element, the indented "KEY value" lines below give its attributes. The hierarchy
 * follows the PDMS levels (SITE, ZONE, EQUI, SUBE); any other type (CYLINDER, BOX, DISH ...) is a
 * primitive under the deepest level open. An "END" line closes the deepest level.
 */
public class RvLoaderDatal extends RvLoader {

	/**
	 * The position in this list is the depth: index 0 is the outermost level.
	 */
	private static final List<String> LEVELS = Arrays.asList(RvUtilFormat.PDMS_LEVELS);

	private final RvTransformableOBS m_root = new RvTransformableOBS();
	private final Deque<RvTransformableOBS> m_levels = new ArrayDeque<>();
	/**
	 * Pushed and popped only together with m_levels, so the two peeks always describe the same
	 * node.
	 */
	private final Deque<Integer> m_levelIndices = new ArrayDeque<>();
	/**
	 * The last node opened, level or primitive; null after an END that leaves no level open.
	 */
	private RvTransformableOBS m_current;
	private int m_nbPrims = 0;
	private int m_nbPrimsSkipped = 0;
	/**
	 * One counter for the whole file, so the first unnamed BOX becomes "BOX 1" and a later unnamed
	 * CYLINDER becomes "CYLINDER 2".
	 */
	private int m_nbUnnamed = 0;

	public RvLoaderDatal() {
		m_root.setId("DATAL");
		m_root.setName("DATAL");
	}

	@Override
	public Scene load(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		if (!file.isFile())
			throw new FileNotFoundException(file.toString());
		// The root is renamed before parsing, so nodes added during loadAscii hang under the final
		// root.
		m_root.setId(org.apache.commons.io.FilenameUtils.getBaseName(file.getName()));
		m_root.setName(m_root.id());
		// the positions are relative to their owner's: the user system applies once, at the root
		if (m_mtxUserToProjMotor != null)
			m_root.setTransformationMatrix(new tuples.Matrices.Mat4f(m_mtxUserToProjMotor));
		loadAscii(file);
		// a file that opens no element ("NEW TYPE /name") is no data listing
		if (!m_root.hasChildren())
			throw new ParsingErrorException("No DATAL element in " + file);
		return null;
	}

	@Override
	public void parseObjectLine(String line) throws IOException {
		String s = line.trim();
		if (s.isEmpty() || s.startsWith("--") || s.startsWith("$"))
			return;
		// A limit of 3 keeps a name that contains spaces whole in the third word.
		String[] words = s.split("\\s+", 3);
		String first = words[0].toUpperCase(Locale.ROOT);
		if (first.equals("END")) {
			if (!m_levels.isEmpty()) {
				m_levels.pop();
				m_levelIndices.pop();
			}
			// With no level left open, the attribute lines that follow are skipped and counted in
			// m_nbPrimsSkipped.
			m_current = m_levels.peek();
			return;
		}
		if (first.equals("NEW") && words.length >= 2) {
			String type = words[1].toUpperCase(Locale.ROOT);
			String name = words.length >= 3 ? words[2].trim() : "";
			if (name.startsWith("/"))
				name = name.substring(1);
			if (name.isEmpty())
				name = type + " " + (++m_nbUnnamed);
			RvTransformableOBS node = new RvTransformableOBS();
			node.setId(name);
			node.setName(name);
			node.addTextAttribute("TYPE", type);
			int level = levelOf(type);
			if (level >= 0) {
				// With levels 0, 1 and 2 open, a NEW of level 1 pops levels 2 and 1 and attaches
				// under level 0.
				while (!m_levelIndices.isEmpty() && m_levelIndices.peek() >= level) {
					m_levels.pop();
					m_levelIndices.pop();
				}
				parentNode().addChild(node);
				m_levels.push(node);
				m_levelIndices.push(level);
			} else {
				parentNode().addChild(node);
				// A primitive is not pushed, so the next NEW primitive attaches to the same level,
				// not under this one.
				m_nbPrims++;
			}
			m_current = node;
			return;
		}
		if (m_current == null) {
			m_nbPrimsSkipped++;
			return;
		}
		// The value is everything after the keyword, so "POS E 10 N 20" gives "E 10 N 20".
		String value = s.length() > words[0].length() ? s.substring(words[0].length()).trim() : "";
		m_current.addTextAttribute(first, value);
		if (first.equals("POS") || first.equals("POSITION"))
			m_current.setTransformationMatrix(positionMatrix(value));
	}

	private RvTransformableOBS parentNode() {
		return m_levels.isEmpty() ? m_root : m_levels.peek();
	}

	private static int levelOf(String type) {
		for (int i = 0; i < LEVELS.size(); i++) {
			// A longer type matches on its first four letters, so EQUIPMENT reads as EQUI when
			// EQUI is a level.
			if (LEVELS.get(i).equals(type) || (type.length() >= 4 && LEVELS.get(i).equals(type.substring(0, 4))))
				return i;
		}
		return -1;
	}

	private tuples.Matrices.Mat4f positionMatrix(String value) {
		String v = value;
		// The " WRT owner" suffix is dropped, so "E 100 U 50 WRT /Z1" gives a translation of (0.1,
		// 0, 0.05) in metres.
		int iWrt = v.toUpperCase(Locale.ROOT).indexOf(" WRT ");
		if (iWrt >= 0)
			v = v.substring(0, iWrt);
		double[] xyz = RvLoaderAtt.parsePosition(v);
		tuples.Matrices.Mat4d m = new tuples.Matrices.Mat4d();
		m.setIdentity();
		m.setTranslation(new org.jogamp.vecmath.Vector3d(xyz[0], xyz[1], xyz[2]));
		tuples.Matrices.Mat4f mf = new tuples.Matrices.Mat4f();
		mf.set(m);
		return mf;
	}

	@Override
	public RvTransformableOBS getRootNode() {
		return m_root;
	}

	public int getNumPrims() {
		return m_nbPrims;
	}

	public int getNumPrimsSkipped() {
		return m_nbPrimsSkipped;
	}
}
