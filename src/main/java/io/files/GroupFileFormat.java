/*
 * Each constant ties one main extension, a display name and import/export flags to the code that
 * reads or writes it. Its load override hands the import operation to a reader, and its write
 * override delegates to one of the static helpers below. Constants that override neither fall back
 * on the IFileFormat defaults: load gives null and write gives false. The import-dialog flags of
 * IGroupFileFormat are overridden only where a constant differs from the defaults. The CSV and OBJ
 * writers use itemsOf to flatten an element into its items, while the native and RVM writers hand
 * the whole element on.
 */
package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import io.obj.RvWriterOBJ;
import io.rv3d.RvIoBinaryRV3D;
import io.rvm.RvIoAtt;
import io.rvm.RvIoDatal;
import io.rvm.RvIoRVM;
import io.util.RvUtilExport;
import io.util.RvUtilFormat;
import io.xml.RvXmlHelper;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import javafx.stage.FileChooser.ExtensionFilter;

import properties.IProperty;

import rv3D.Nullable;

import tuples.Matrices;

import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * The formats of 3D items the application reads and writes itself.
 */
public enum GroupFileFormat implements IGroupFileFormat {
	/**
	 * The import dialog offers no YZ swap and no unit or frame choice here, and auto-detection
	 * answers true for any file without opening it.
	 */
	MSZ(RvUtilFormat.EXT_MSZ, "MSZ", "Native compressed items, with their attached files", true, true) {
		@Override public boolean canInvertYZ() { return false; }
		@Override public boolean canBeTransformed() { return false; }
		@Override public boolean canAutoDetect(File file) { return true; }
		@Override public RvDEItemGroup load(RvImportOperation op) {
			return new RvIoBinaryRV3D(op.getAppState(), op.getMessageMgr()).load(op);
		}
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return writeNative(file, elem, mtx, false);
		}
	},
	/**
	 * Uses the same reader as MSZ, and on write differs only by the VR flag; unlike MSZ, its
	 * import dialog keeps the unit and frame choice and leaves auto-detection off.
	 */
	VSZ(RvUtilFormat.EXT_VSZ, "VSZ", "Native compressed items for virtual reality", true, true) {
		@Override public boolean canInvertYZ() { return false; }
		@Override public RvDEItemGroup load(RvImportOperation op) {
			return new RvIoBinaryRV3D(op.getAppState(), op.getMessageMgr()).load(op);
		}
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return writeNative(file, elem, mtx, true);
		}
	},
	/**
	 * Only constant that lets the import rebuild primitives from the loaded shapes.
	 */
	RVM(RvUtilFormat.EXT_RVM, "RVM", "AVEVA review model (text), with its ATT attributes", true, true) {
		@Override public boolean canReconstructPrim() { return true; }
		@Override public RvDEItemGroup load(RvImportOperation op) {
			return RvIoRVM.loadRVM(op);
		}
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return writeRVM(file, elem, mtx);
		}
	},
	/**
	 * Import only: its export flag is false and write keeps the default.
	 */
	ATT(RvUtilFormat.EXT_ATT, "ATT", "AVEVA attributes", true, false) {
		@Override public RvDEItemGroup load(RvImportOperation op) {
			return RvIoAtt.loadAtt(op);
		}
	},
	DATAL(RvUtilFormat.EXT_DATAL, "DATAL", "PDMS data listing", true, true) {
		@Override public RvDEItemGroup load(RvImportOperation op) {
			return RvIoDatal.loadDatal(op);
		}
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return RvUtilFormat.exportDATAL(file, elem, mtx);
		}
	},
	/**
	 * Export only: with no load override, a load would give null.
	 */
	PDMSRF(RvUtilFormat.EXT_PDMS, "PDMS", "PDMS macro", false, true) {
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return RvUtilFormat.exportGroup_PDMS(file, elem, mtx, false);
		}
	},
	/**
	 * needsSubfolder tells callers that the destination is a folder holding several files, not a
	 * single file.
	 */
	EDF_DIPDE(IRvFileExt.RvFileExt.EMPTY, "EDF_DIPDE", "Folder of TXT, CSV and Circe files per item type", false, true) {
		@Override public boolean needsSubfolder() { return true; }
	},
	OBJ(RvUtilFormat.EXT_OBJ, "OBJ", "Wavefront meshes", false, true) {
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return writeOBJ(file, elem, msg, mtx);
		}
	},
	XML(RvUtilFormat.EXT_XML, "XML", "Groups and items with their properties", false, true) {
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return writeXML(file, elem);
		}
	},
	CSV(RvUtilFormat.EXT_CSV, "CSV", "Item properties, one line per item", false, true) {
		@Override public boolean write(File file, RvDEElement elem, RvMessageManager msg, Matrices.Mat4d mtx) {
			return writeCSV(file, elem);
		}
	};

	/**
	 * These fields are fixed per constant; FileFormatStyle reads the import flag through
	 * isImportAvailable to choose which formats get chooser filters.
	 */
	private final IRvFileExt.RvFileExt m_ext;
	private final String m_name;
	private final String m_description;
	private final boolean m_import;
	private final boolean m_export;

	GroupFileFormat(IRvFileExt.RvFileExt ext, String name, String description, boolean bImport, boolean bExport) {
		m_ext = ext;
		m_name = name;
		m_description = description;
		m_import = bImport;
		m_export = bExport;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getDescription() {
		return m_description;
	}

	@Override
	public IRvFileExt.RvFileExt getExtensionMain() {
		return m_ext;
	}

	@Override
	public boolean isImportAvailable() {
		return m_import;
	}

	@Override
	public boolean isExportAvailable() {
		return m_export;
	}

	@Override
	public String toString() {
		return m_name;
	}

	/**
	 * Adds the chooser filter of this format to vList and its patterns to vExt.
	 */
	public void addFilterToListFX(boolean bAllExtensions, List<ExtensionFilter> vList, List<String> vExt) {
		// The same filter goes into vList and its patterns into vExt, so a caller can later build
		// an "all supported" filter from vExt.
		ExtensionFilter filter = createFilterFX(bAllExtensions);
		vList.add(filter);
		vExt.addAll(filter.getExtensions());
	}

	// ---------------------------------------------------------------------------------------
	// Writers
	// ---------------------------------------------------------------------------------------

	static List<RvDEItem> itemsOf(RvDEElement elem) {
		// An item gives a one-element list and a group gives every item of its subtree; any other
		// element gives an empty list, so CSV then writes an empty file and OBJ writes only its
		// comment line.
		List<RvDEItem> v = new ArrayList<>();
		if (elem instanceof RvDEItem)
			v.add((RvDEItem) elem);
		else if (elem instanceof RvDEItemGroup)
			((RvDEItemGroup) elem).forAllItemsRecursive(v::add);
		return v;
	}

	static boolean writeNative(File file, RvDEElement elem, Matrices.Mat4d mtx, boolean bForVR) {
		// Fills an export operation and lets it do the writing; bForVR is the only difference
		// between VSZ and MSZ output, and the result is whatever export returns.
		RvExportOperation op = new RvExportOperation();
		op.elem = elem;
		op.destination = file;
		op.m_project = elem.getRelatedProject();
		op.internalFileFormat = "MSB";
		op.m_bForVR = bForVR;
		op.m_mtxProjToUserMotor = mtx;
		return op.export();
	}

	/**
	 * Text RVM: HEAD and MODL blocks, the CNTB/PRIM/CNTE blocks of the element, then END.
	 */
	static boolean writeRVM(File file, RvDEElement elem, Matrices.Mat4d mtx) {
		// All lines are collected first and written in one Files.write call, which creates or
		// truncates the file; an IOException is logged and becomes false. HEAD gets the current
		// time and the user.name property, or an empty line when that property is unset.
		List<String> lines = new ArrayList<>();
		lines.add("HEAD");
		lines.add("\t 1\t 2");
		lines.add("AVEVA");
		lines.add("");
		lines.add(new java.util.Date().toString());
		lines.add(System.getProperty("user.name", ""));
		lines.add("");
		lines.add("MODL");
		lines.add("\t 1\t 2");
		lines.add(elem.name());
		lines.add(elem.name());
		List<String> body = new ArrayList<>();
		// The element appends its own blocks to body, starting from 0, null and an empty colour
		// list, with mtx applied to its positions.
		elem.exportRVM(body, 0, null, new ArrayList<Color>(), mtx);
		lines.addAll(body);
		lines.add("END:");
		lines.add("\t 1\t 2");
		try {
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	static boolean writeOBJ(File file, RvDEElement elem, @Nullable RvMessageManager msg, Matrices.Mat4d mtx) {
		// try-with-resources closes the writer, and so flushes its buffer, on success and on
		// exception alike.
		try (RvWriterOBJ writer = new RvWriterOBJ(file)) {
			for (RvDEItem item : itemsOf(elem)) {
				// Comparing the vertex count before and after write3D tells whether the item added
				// any geometry. An item that adds none is reported only when msg is given, and the
				// file still counts as written.
				int before = writer.getNbVertices();
				item.write3D(writer, mtx);
				if (writer.getNbVertices() == before && msg != null)
					msg.logMessage("SKIPPED_ITEM", item.name());
			}
			return true;
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * One line of headers and values per item, under a header line for each item type.
	 */
	static boolean writeCSV(File file, RvDEElement elem) {
		// A header line is written only when the item's header differs from the previous item's.
		// For example, items of kinds A, A, B, A give: header A, line, line, header B, line,
		// header A, line.
		List<String> lines = new ArrayList<>();
		String lastHeader = null;
		for (RvDEItem item : itemsOf(elem)) {
			String header = RvUtilExport.toHeaderForCSV(item.getHeadersCSV());
			// lastHeader starts as null, and equals(null) is false, so the first item always gets
			// a header.
			if (!header.equals(lastHeader))
				lines.add(header);
			lastHeader = header;
			lines.add(item.exportToLineCSV());
		}
		try {
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * &lt;group name&gt; elements nesting &lt;item name type&gt; elements, each holding one
	 * &lt;property name&gt; element per exported property.
	 */
	static boolean writeXML(File file, RvDEElement elem) {
		try {
			// The document is built in memory and then serialised; any failure while building,
			// transforming or writing is caught, logged and returned as false.
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			// A group becomes the root group element and a lone item becomes the root item
			// element; any other element leaves an empty document.
			if (elem instanceof RvDEItemGroup)
				appendGroupXML(doc, (RvDEItemGroup) elem);
			else if (elem instanceof RvDEItem)
				appendItemXML(doc, (RvDEItem) elem);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
			return true;
		} catch (Exception e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * A group's own items come before its child groups, so each group element lists its items
	 * first and then nests its sub-groups recursively.
	 */
	private static void appendGroupXML(org.w3c.dom.Node parent, RvDEItemGroup group) {
		Element el = RvXmlHelper.appendChildWithNodeName(parent, "group");
		el.setAttribute("name", group.name());
		for (RvDEItem item : group.items())
			appendItemXML(el, item);
		for (int i = 0; i < group.nbChildren(); i++)
			appendGroupXML(el, group.getChild(i));
	}

	private static void appendItemXML(org.w3c.dom.Node parent, RvDEItem item) {
		Element el = RvXmlHelper.appendChildWithNodeName(parent, "item");
		el.setAttribute("name", item.name());
		el.setAttribute("type", item.contextDependentType());
		// The headers decide which properties appear and in what order, since the LinkedHashMap
		// copy keeps the source's iteration order; each value is looked up by the same property
		// key.
		Map<IProperty, String> headers = new LinkedHashMap<>(item.getHeadersCSV());
		Map<IProperty, String> values = item.getValuesAsMapStrings();
		for (Map.Entry<IProperty, String> e : headers.entrySet()) {
			Element prop = RvXmlHelper.appendChild(el, "property", values.get(e.getKey()));
			prop.setAttribute("name", e.getValue());
		}
	}
}
