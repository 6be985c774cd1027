package util.images;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FilenameUtils;

/** The image file extensions the program knows. MYJ images are protected JPEGs this build cannot read. */
public enum ImageFileExt implements IRvFileExt
{
	PNG("png", "png"),
	JPG("jpg", "jpg"),
	BMP("bmp", "bmp"),
	/** Protected JPEG: recognised by name only. */
	MYJ("myj", null),
	UNKNOWN("", null),
	;

	/** The extensions a station image may have, in the order they are looked for. */
	public static final ImageFileExt[] LOC_IMAGE_TYPES = { JPG, PNG, MYJ };

	private final String m_ext;
	private final String m_imageIOFormat;

	ImageFileExt(String ext, String imageIOFormat)
	{
		m_ext = ext;
		m_imageIOFormat = imageIOFormat;
	}

	@Override
	public String getExt() { return m_ext; }

	@Override
	public String getDotExt() { return m_ext.isEmpty() ? "" : "." + m_ext; }

	/** The ImageIO format name to write it, null when the program cannot write it. */
	public String getImageIOFormat() { return m_imageIOFormat; }

	/** Whether the content is protected. */
	public boolean isCrypted() { return this == MYJ; }

	/** The extension named s ("png", ".PNG", "jpeg"...) or the extension of the file name s; UNKNOWN if none. */
	public static ImageFileExt find(String s)
	{
		if (s == null)
			return UNKNOWN;
		String e = s.trim();
		if (e.startsWith("."))
			e = e.substring(1);
		String x = FilenameUtils.getExtension(e);
		if (!x.isEmpty())
			e = x;
		e = e.toLowerCase();
		if (e.equals("jpeg"))
			return JPG;
		for (ImageFileExt i : values())
			if (i != UNKNOWN && i.m_ext.equals(e))
				return i;
		return UNKNOWN;
	}

	public static ImageFileExt find(File f) { return f == null ? UNKNOWN : find(f.getName()); }

	public static ImageFileExt find(Path p) { return p == null || p.getFileName() == null ? UNKNOWN : find(p.getFileName().toString()); }

	public static ImageFileExt find(IRvFileExt ext) { return ext instanceof ImageFileExt ? (ImageFileExt) ext : find(ext == null ? null : ext.getExt()); }
}
