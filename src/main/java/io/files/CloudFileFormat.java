package io.files;

import util.images.IRvFileExt;

/**
 * Point cloud formats. Clouds are read through the stations and the octree importers; no cloud
 * writer exists, so none is offered for export.
 */
public enum CloudFileFormat implements ICloudFileFormat {
	E57("E57", "e57", "Structured scans", "ASTM E2807"),
	PTS("PTS", "pts", "Unordered points", "Leica"),
	XYZ("XYZ", "xyz", "Unordered points", "ASCII");

	private final String m_name;
	private final IRvFileExt.RvFileExt m_ext;
	private final String m_type;
	private final String m_editor;

	CloudFileFormat(String name, String ext, String type, String editor) {
		m_name = name;
		m_ext = new IRvFileExt.RvFileExt(ext);
		m_type = type;
		m_editor = editor;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getDescription() {
		return m_name + " - " + m_type;
	}

	@Override
	public IRvFileExt.RvFileExt getExtensionMain() {
		return m_ext;
	}

	@Override
	public String getType() {
		return m_type;
	}

	@Override
	public String getEditor() {
		return m_editor;
	}

	@Override
	public String toString() {
		return m_name;
	}
}
