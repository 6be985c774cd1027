package pov;

import app.site.RvTransformations;

import io.project.IRvProject;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import pov.panoramic.RvUtilPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.RvUtilFile;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * Station utilities that need no station instance: spherical coordinates of directions, station
 * images, moving a station's folder, the station id list and the import of stations from a CSV
 * list.
 */
public final class RvLocatorHelper
{
	private static final double TWO_PI = 2.0 * Math.PI;

	private RvLocatorHelper() {}

	/** A station read from a CSV list, with the site level it goes to. */
	public static class LocatorCreationData
	{
		@NotNull public final RvLocator locator;
		@NotNull public final String level;

		public LocatorCreationData(@NotNull RvLocator locator, @NotNull String level)
		{
			this.locator = locator;
			this.level = level;
		}
	}

	// ======================================================================================
	//                                  spherical coordinates
	// ======================================================================================

	/**
	 * Spherical coordinates (theta, phi) of a direction of the data system, seen from a station.
	 * The direction is turned into the station's depth (motor) frame, then theta and phi are those
	 * of {@link RvUtilPano}, theta being counted from angleStart and kept in [0, 2&pi;).
	 */
	@NotNull
	public static Points.Point2d getSphericalCoordinates(@NotNull Vectors.Vector3d directionInDataSys, double angleStart,
			@Nullable Matrices.Mat4d matDataToDepth)
	{
		Vectors.Vector3d d = new Vectors.Vector3d(directionInDataSys);
		if (matDataToDepth != null)
			matDataToDepth.transform(d);
		double theta = normalizeAngle(RvUtilPano.theta(d.x, d.y, d.z) - angleStart);
		return new Points.Point2d(theta, RvUtilPano.phi(d.x, d.y, d.z));
	}

	/**
	 * Spherical coordinates of a point in the usual mathematical frame (z up): theta is
	 * atan2(y, x) counted from angleStart and kept in [0, 2&pi;), phi the elevation.
	 */
	@NotNull
	public static Points.Point2d getSphericalCoordinatesInMathLocalSystem(@NotNull Points.Point3d p, double angleStart)
	{
		double norm = Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
		double phi = norm == 0 ? 0 : Math.asin(Math.max(-1, Math.min(1, p.z / norm)));
		return new Points.Point2d(normalizeAngle(Math.atan2(p.y, p.x) - angleStart), phi);
	}

	private static double normalizeAngle(double a)
	{
		a %= TWO_PI;
		return a < 0 ? a + TWO_PI : a;
	}

	/**
	 * The matrix from a frustum (a virtual station) to the data system of a project, from its
	 * matrix to the common system.
	 *
	 * @param bRealOut true for the real-world system, false for the equivalent (motor) one
	 */
	@NotNull
	public static Matrices.Mat4d getMatrixForOutput(@Nullable IRvProject project, @NotNull Matrices.Mat4d matFrustumToCommon,
			boolean bRealOut)
	{
		Matrices.Mat4d res = new Matrices.Mat4d(matFrustumToCommon);
		if (project != null && project.matrixDataToCommonExists())
		{
			Matrices.Mat4d commonToData = new Matrices.Mat4d(project.getMatCommonToData(bRealOut));
			commonToData.mul(res);
			res = commonToData;
		}
		return res;
	}

	// ======================================================================================
	//                                          images
	// ======================================================================================

	/**
	 * The image a station keeps for a type: resized to the type's size (unless original), grey for
	 * the grey mode, and without alpha when written as JPEG.
	 */
	@NotNull
	public static BufferedImage createImage(@NotNull LocImageType type, @NotNull BufferedImage imgOrig, @Nullable ImageFileExt ext)
	{
		BufferedImage img = imgOrig;
		CanvasDimensions dim = type.getCanvasDim();
		if (dim != null && dim != CanvasDimensions.ORIG && dim.getWidthImage() > 0 && dim.getHeightImage() > 0)
			img = RvUtilImage.getResizedImageSmooth(img, dim.getWidthImage(), dim.getHeightImage());
		if (type.getMode() == RvLocator.ImageMode.GRAY && img.getType() != BufferedImage.TYPE_BYTE_GRAY)
		{
			BufferedImage gray = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g = gray.createGraphics();
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = gray;
		}
		else if (ext == ImageFileExt.JPG && img.getColorModel().hasAlpha())
			img = RvUtilImage.convertToRGB(img);
		return img;
	}

	// ======================================================================================
	//                                          files
	// ======================================================================================

	/**
	 * Moves (or copies) a station's folder to another folder and names its station file after the
	 * given name, then points the station at the new file.
	 *
	 * @param bKeepSource true to copy, leaving the source in place
	 * @return false when the destination folder already exists or the move fails
	 */
	public static boolean renameLocatorSimple(@NotNull RvLocator locator, @NotNull Path pathLocSrc, @NotNull Path destFolder,
			@NotNull String name, boolean bKeepSource)
	{
		Path srcFolder = pathLocSrc.getParent();
		String fileName = pathLocSrc.getFileName().toString();
		int dot = fileName.lastIndexOf('.');
		Path destLoc = destFolder.resolve(name + (dot >= 0 ? fileName.substring(dot) : ""));
		try
		{
			if (!destFolder.equals(srcFolder))
			{
				if (Files.exists(destFolder))
				{
					Rvlog.logger.error("Cannot move station " + name + ": " + destFolder + " already exists");
					return false;
				}
				if (destFolder.getParent() != null)
					Files.createDirectories(destFolder.getParent());
				if (bKeepSource)
					FileUtils.copyDirectory(srcFolder.toFile(), destFolder.toFile());
				else
					FileUtils.moveDirectory(srcFolder.toFile(), destFolder.toFile());
			}
			Path movedLoc = destFolder.resolve(fileName);
			if (!movedLoc.equals(destLoc))
				Files.move(movedLoc, destLoc);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Cannot move station " + name + ": " + e.getMessage());
			return false;
		}
		return locator.setPathLocFile(destLoc);
	}

	/**
	 * Writes the list of stations as "id;name" lines, or "id;name;path of the station file".
	 *
	 * @param root if not null, paths are written relative to it
	 * @return the number of stations written, -1 on failure
	 */
	public static int writeLocatorIds(@NotNull List<RvLocator> vLocs, @NotNull File file, boolean bWithPath, @Nullable Path root)
	{
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8))
		{
			for (RvLocator loc : vLocs)
			{
				StringBuilder line = new StringBuilder().append(loc.id()).append(';').append(loc.name());
				Path path = loc.getPathLocFile();
				if (bWithPath && path != null)
					line.append(';').append(root != null ? root.relativize(path) : path);
				out.println(line);
			}
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Cannot write station ids to " + file + ": " + e.getMessage());
			return -1;
		}
		return vLocs.size();
	}

	/**
	 * Reads a list of UHD stations, one a line: name, level, x, y, z and optionally the heading in
	 * degrees, separated by ';' or ','. Each gives an incomplete UHD station (its id is its line
	 * number) placed at (x, y, z), in real axes (z up), turned by the heading about the vertical.
	 *
	 * @param pathToUHDImages folder of the stations' panoramas, named after the stations (JPEG or PNG)
	 * @throws IOException when the file cannot be read or a line is malformed
	 */
	@NotNull
	public static List<LocatorCreationData> parseCSV(@NotNull Path pathToCSV, boolean hasHeader, @Nullable Path pathToUHDImages)
			throws IOException
	{
		List<String> lines = Files.readAllLines(pathToCSV, StandardCharsets.UTF_8);
		List<LocatorCreationData> list = new ArrayList<>();
		for (int i = hasHeader ? 1 : 0; i < lines.size(); i++)
		{
			String line = lines.get(i).trim();
			if (line.isEmpty())
				continue;
			String[] cols = line.split(line.contains(";") ? ";" : ",");
			if (cols.length < 5)
				throw new IOException(String.format("line %d of %s: expected name, level, x, y, z", i + 1, pathToCSV));
			try
			{
				String name = cols[0].trim();
				double x = Double.parseDouble(cols[2].trim());
				double y = Double.parseDouble(cols[3].trim());
				double z = Double.parseDouble(cols[4].trim());
				double heading = cols.length > 5 && !cols[5].isBlank() ? Math.toRadians(Double.parseDouble(cols[5].trim())) : 0;
				RvLocator loc = RvLocator.createLocatorIncomplete(name, i + 1);
				// given in real axes (z up), kept in the motor axes of the station matrices
				Matrices.Mat4d mat = new Matrices.Mat4d();
				mat.rotZ(heading);
				mat.setTranslation(new Vectors.Vector3d(x, y, z));
				loc.setTransformationMatrices(RvTransformations.realInOutToMotorInOut(mat));
				File panorama = pathToUHDImages == null ? null
						: RvUtilFile.getFirstExistingFile(pathToUHDImages.resolve(name).toFile(), false, ImageFileExt.JPG, ImageFileExt.PNG);
				if (panorama != null)
					loc.setSourceUHD(panorama.toPath());
				list.add(new LocatorCreationData(loc, cols[1].trim()));
			}
			catch (NumberFormatException e)
			{
				throw new IOException(String.format("line %d of %s: %s", i + 1, pathToCSV, e.getMessage()), e);
			}
		}
		return list;
	}
}
