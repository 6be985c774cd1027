package preferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import rv3D.Nullable;
import settings.RvGraphicalSettings;
import util.logging.Rvlog;

/**
 * The performance settings of the user: depth-buffer quality, octree quality, second view and
 * mipmap limits. They are read from and saved to performance.conf in the user's application
 * data folder. While locked (quick mode), applying other values changes nothing for good: the
 * user's values come back with {@link #returnToUserValues()}.
 */
public class PerformanceRepresentation
{
	public static final String FILE_NAME = "performance.conf";

	private static PerformanceRepresentation s_user = new PerformanceRepresentation();
	private static PerformanceRepresentation s_current = new PerformanceRepresentation();
	private static @Nullable Path s_file = null;
	private static boolean s_locked = false;

	public QualityDB m_qualityDB = QualityDB.MEDIUM;
	public Quality m_octreeQuality = Quality.MEDIUM;
	public boolean m_secondPovView = true;
	public int m_mipmapLimit = 4;
	public int m_mipmapLimitUHD = 4;

	public PerformanceRepresentation() {}

	public PerformanceRepresentation(PerformanceRepresentation other)
	{
		set(other.m_qualityDB, other.m_octreeQuality, other.m_secondPovView, other.m_mipmapLimit, other.m_mipmapLimitUHD);
	}

	public void set(QualityDB qualityDB, Quality octreeQuality, boolean secondPovView, int mipmapLimit, int mipmapLimitUHD)
	{
		m_qualityDB = qualityDB;
		m_octreeQuality = octreeQuality;
		m_secondPovView = secondPovView;
		m_mipmapLimit = mipmapLimit;
		m_mipmapLimitUHD = mipmapLimitUHD;
	}

	public Quality getOctreeQuality() { return m_octreeQuality; }

	public QualityDB getQualityDB() { return m_qualityDB; }

	/** Puts these values in force; they become the user's (and are saved) when bSave is set and not locked. */
	public void apply(boolean bSave)
	{
		s_current = new PerformanceRepresentation(this);
		RvGraphicalSettings.setQualityDB(m_qualityDB);
		if (bSave && !s_locked) {
			s_user = new PerformanceRepresentation(this);
			save();
		}
	}

	public static PerformanceRepresentation getCurrentClone() { return new PerformanceRepresentation(s_current); }

	public static boolean canDisplay3DPanel() { return s_current.m_octreeQuality != Quality.NONE; }

	public static boolean canDisplaySecondPovView() { return s_current.m_secondPovView; }

	public static void lock() { s_locked = true; }

	public static void unlock() { s_locked = false; }

	public static void returnToUserValues() { s_user.apply(false); }

	/** Default values, nothing read. */
	public static void init()
	{
		s_file = null;
		s_user = new PerformanceRepresentation();
		s_user.apply(false);
	}

	/** Reads the user's values from performance.conf of this folder (defaults where absent). */
	public static void init(Path appDataPath)
	{
		init();
		s_file = appDataPath.resolve(FILE_NAME);
		if (!Files.isRegularFile(s_file)) return;
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(s_file)) {
			p.load(in);
			PerformanceRepresentation r = new PerformanceRepresentation();
			r.m_qualityDB = QualityDB.valueOf(p.getProperty("qualityDB", r.m_qualityDB.name()));
			r.m_octreeQuality = Quality.valueOf(p.getProperty("octreeQuality", r.m_octreeQuality.name()));
			r.m_secondPovView = Boolean.parseBoolean(p.getProperty("secondPovView", "" + r.m_secondPovView));
			r.m_mipmapLimit = Integer.parseInt(p.getProperty("mipmapLimit", "" + r.m_mipmapLimit));
			r.m_mipmapLimitUHD = Integer.parseInt(p.getProperty("mipmapLimitUHD", "" + r.m_mipmapLimitUHD));
			s_user = r;
			r.apply(false);
		} catch (IOException | IllegalArgumentException e) {
			Rvlog.logger.error("couldn't read performance settings " + s_file + ": " + e.getMessage());
		}
	}

	private static void save()
	{
		if (s_file == null) return;
		Properties p = new Properties();
		p.setProperty("qualityDB", s_user.m_qualityDB.name());
		p.setProperty("octreeQuality", s_user.m_octreeQuality.name());
		p.setProperty("secondPovView", "" + s_user.m_secondPovView);
		p.setProperty("mipmapLimit", "" + s_user.m_mipmapLimit);
		p.setProperty("mipmapLimitUHD", "" + s_user.m_mipmapLimitUHD);
		try (OutputStream out = Files.newOutputStream(s_file)) {
			p.store(out, "performance settings");
		} catch (IOException e) {
			Rvlog.logger.error("couldn't save performance settings " + s_file + ": " + e.getMessage());
		}
	}
}
