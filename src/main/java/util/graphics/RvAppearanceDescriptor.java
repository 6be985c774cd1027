package util.graphics;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.utils.image.TextureLoader;
import org.jogamp.vecmath.Color3f;

import util.logging.Rvlog;
import view.gen.RvCanvas3D;

/**
 * The appearance of a part of a mesh: its material name and, when textured, the image file of
 * its texture. The file is found as it is, else under the texture root given when the appearance
 * is made, else inside the zip archive it was moved to.
 */
public class RvAppearanceDescriptor
{
	private final String m_sMaterial;
	private final boolean m_bTextured;
	private String m_sTexturePath;
	private Path m_zipFile = null;

	public RvAppearanceDescriptor(String sMaterial, boolean bTextured, String sTexturePath)
	{ m_sMaterial = sMaterial; m_bTextured = bTextured; m_sTexturePath = sTexturePath; }

	public static RvAppearanceDescriptor createTexturedAppearanceDescriptor(String sMaterial, boolean bTextured, String sTexturePath)
	{ return new RvAppearanceDescriptor(sMaterial, bTextured, sTexturePath); }

	public String getMaterial() { return m_sMaterial; }

	public boolean isTextured() { return m_bTextured && m_sTexturePath != null; }

	/**
	 * The folder of the texture file; null without texture.
	 */
	public Path getTextureRootPath()
	{
		if (m_sTexturePath == null)
			return null;
		final Path p = Paths.get(m_sTexturePath);
		return p.getParent() == null ? p : p.getParent();
	}

	/**
	 * The texture now lies at this path inside this zip archive.
	 */
	public void changeTexturePath(Path zipFile, Path pathInZip)
	{
		final Path name = m_sTexturePath == null ? null : Paths.get(m_sTexturePath).getFileName();
		m_zipFile = zipFile;
		m_sTexturePath = (name == null ? pathInZip : pathInZip.resolve(name)).toString();
	}

	/**
	 * A new Java3D appearance: lit material, and the texture when there is one that can be read.
	 */
	public Appearance createAppearanceInstance(RvCanvas3D canvas, Path textureRootPath)
	{
		final Appearance app = new Appearance();
		final Material mat = new Material();
		mat.setDiffuseColor(new Color3f(1f, 1f, 1f));
		mat.setLightingEnable(true);
		app.setMaterial(mat);
		final PolygonAttributes pa = new PolygonAttributes();
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		app.setPolygonAttributes(pa);
		if (isTextured())
		{
			final BufferedImage img = readTexture(textureRootPath);
			if (img != null)
			{
				final Texture tex = new TextureLoader(img, TextureLoader.GENERATE_MIPMAP).getTexture();
				tex.setMinFilter(Texture.MULTI_LEVEL_LINEAR);
				tex.setMagFilter(Texture.BASE_LEVEL_LINEAR);
				app.setTexture(tex);
				final TextureAttributes ta = new TextureAttributes();
				ta.setTextureMode(TextureAttributes.MODULATE);
				app.setTextureAttributes(ta);
			}
		}
		return app;
	}

	private BufferedImage readTexture(Path textureRootPath)
	{
		try
		{
			if (m_zipFile != null)
			{
				try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + m_zipFile.toUri()), new HashMap<String, Object>()))
				{
					try (InputStream in = Files.newInputStream(fs.getPath(m_sTexturePath)))
					{ return ImageIO.read(in); }
				}
			}
			File f = new File(m_sTexturePath);
			if (!f.isFile() && textureRootPath != null)
				f = textureRootPath.resolve(Paths.get(m_sTexturePath).getFileName()).toFile();
			return f.isFile() ? ImageIO.read(f) : null;
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Cannot read texture " + m_sTexturePath + ": " + e.getMessage());
			return null;
		}
	}
}
