package io.files;

import app.de.RvDEElement;
import app.deitem.RvDEItemGroup;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import rv3D.Nullable;

import tuples.Matrices;

import util.images.IRvFileExt;
import util.orga.RvMessageManager;

/**
 * A file format the application can read (load) or write. Formats are listed by FileFormatStyle;
 * a file is matched to them by its extension.
 */
public interface IFileFormat {

	/**
	 * Stands for "no format": files whose extension no format knows get it, and loading it fails.
	 */
	IFileFormat NULL_FILE_FORMAT = new IFileFormat() {
		@Override
		public String getName() {
			return "NULL";
		}

		@Override
		public String getDescription() {
			return "No file format";
		}

		@Override
		public IRvFileExt.RvFileExt getExtensionMain() {
			return IRvFileExt.RvFileExt.EMPTY;
		}

		@Override
		public String toString() {
			return getName();
		}
	};

	String getName();

	String getDescription();

	IRvFileExt.RvFileExt getExtensionMain();

	default List<IRvFileExt.RvFileExt> getExtensions() {
		List<IRvFileExt.RvFileExt> v = new ArrayList<>();
		v.add(getExtensionMain());
		return v;
	}

	default boolean isImportAvailable() {
		return false;
	}

	default boolean isExportAvailable() {
		return false;
	}

	/**
	 * True for formats written as several files into a folder rather than as one file.
	 */
	default boolean needsSubfolder() {
		return false;
	}

	/**
	 * True when the file has one of this format's extensions and the format can be imported.
	 */
	default boolean knowsHowToRead(@Nullable File file) {
		if (file == null || !isImportAvailable())
			return false;
		for (IRvFileExt.RvFileExt ext : getExtensions()) {
			if (ext.isFileExtension(file))
				return true;
		}
		return false;
	}

	/**
	 * Reads the importer's file; null when it can't.
	 */
	@Nullable
	default RvDEItemGroup load(RvImportOperation importer) {
		return null;
	}

	/**
	 * Writes the element, its positions multiplied by mtxProjToUser (when not null). Items that
	 * can't be written are reported under "SKIPPED_ITEM" in the message manager (when not null).
	 */
	default boolean write(File file, RvDEElement elem, @Nullable RvMessageManager msgMgr, @Nullable Matrices.Mat4d mtxProjToUser) {
		return false;
	}

	/**
	 * Chooser filter "NAME (*.ext)" for the main extension, or for all of them.
	 */
	default ExtensionFilter createFilterFX(boolean bAllExtensions) {
		List<String> vPatterns = new ArrayList<>();
		List<IRvFileExt.RvFileExt> vExts = bAllExtensions ? getExtensions() : List.of(getExtensionMain());
		for (IRvFileExt.RvFileExt ext : vExts)
			vPatterns.add("*" + ext.getDotExt());
		return new ExtensionFilter(getName() + " (" + String.join(", ", vPatterns) + ")", vPatterns);
	}

	/**
	 * Every format, of every style, that has the extension of this path; a new list that the
	 * caller may change.
	 */
	static List<IFileFormat> getFormatsForFile(Path path) {
		List<IFileFormat> v = new ArrayList<>();
		IRvFileExt.RvFileExt ext = IRvFileExt.RvFileExt.getExtension(path);
		for (FileFormatStyle style : FileFormatStyle.values()) {
			for (IFileFormat fmt : style.getFormats()) {
				if (fmt.getExtensions().contains(ext) && !v.contains(fmt))
					v.add(fmt);
			}
		}
		return v;
	}
}
