package io.files;

import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser.ExtensionFilter;

import util.images.IRvFileExt;

/**
 * The two families of formats: 3D items (GROUP) and point clouds (CLOUD).
 */
public enum FileFormatStyle {
	GROUP {
		@Override
		public IFileFormat[] getFormats() {
			return GroupFileFormat.values();
		}
	},
	CLOUD {
		@Override
		public IFileFormat[] getFormats() {
			return CloudFileFormat.values();
		}
	};

	public abstract IFileFormat[] getFormats();

	/**
	 * First format of this family with the extension, else IFileFormat.NULL_FILE_FORMAT.
	 */
	public IFileFormat getByExt(IRvFileExt ext) {
		for (IFileFormat fmt : getFormats()) {
			for (IRvFileExt e : fmt.getExtensions()) {
				if (e.equalsExt(ext))
					return fmt;
			}
		}
		return IFileFormat.NULL_FILE_FORMAT;
	}

	/**
	 * One filter per importable format, in a list the caller may change.
	 * @param bWithAllSupported	first a filter of every importable extension
	 * @param bWithAllFiles		last a filter of every file
	 */
	public List<ExtensionFilter> getImportFiltersFX(boolean bWithAllSupported, boolean bWithAllFiles) {
		List<ExtensionFilter> vFilters = new ArrayList<>();
		List<String> vAll = new ArrayList<>();
		for (IFileFormat fmt : getFormats()) {
			if (!fmt.isImportAvailable())
				continue;
			ExtensionFilter filter = fmt.createFilterFX(true);
			vFilters.add(filter);
			vAll.addAll(filter.getExtensions());
		}
		if (bWithAllSupported && !vAll.isEmpty())
			vFilters.add(0, new ExtensionFilter("All supported files", vAll));
		if (bWithAllFiles)
			addFilterAll(vFilters);
		return vFilters;
	}

	public static void addFilterAll(List<ExtensionFilter> vFilters) {
		vFilters.add(new ExtensionFilter("All files (*.*)", "*.*"));
	}
}
