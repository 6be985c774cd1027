package pov;
import app.project.RvProject;
import app.site.RvTransformations;

import debug.RvFileOpsWrapper;

import io.LocSourceType;
import io.files.RvCryptoException;
import io.project.IRvProject;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.URI;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javax.swing.JOptionPane;

import octree.RvPointCloud;
import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.HyperPath;
import util.RvDebug;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

public class RvLocator extends RvPointCloud
{
	public static final IRvFileExt.RvFileExt EXT_LOCATORCRYPTED = new IRvFileExt.RvFileExt("myl");

	private ArrayList<String> acquisitionKeys = new ArrayList<>();
	private int symbolform = 1;
	private int symbolsize = 0x6;
	private Color fillcolor = RvLocator.DEFAULT_FILLCOLOR;
	private Color outlinecolor = RvLocator.DEFAULT_OUTLINECOLOR;
	private int outlinesize = 0x3;
	private String fontname = "Impact";
	private int fontsize = 0xB;
	private int frameform = 0;
	private Color framefillcolor = RvLocator.DEFAULT_FRAMEFILLCOLOR;
	private Color frameoutlinecolor = RvLocator.DEFAULT_FRAMEOUTLINECOLOR;
	private int frameoutlinesize = 1;
	private boolean m_bIsCalibrated = true;
	@NotNull
	private String m_name;
	public enum VersionDate
	{
		MSL("01.11.2022"), DEFAULT("13.07.2015"), ;
		String dateStr;
		public String getDateStr()
		{
			return dateStr;
		}
		/**
		 * Dashes and slashes are read as dots, and the result is matched as a prefix. For example
		 * "01-11" becomes "01.11" and selects MSL. Empty or unmatched input gives DEFAULT.
		 */
		static VersionDate fromString(final String str)
		{
			if (RvUtil.isNullOrEmpty(str))
			{
				return DEFAULT;
			}
			String test = str;
			test = test.replace("-", ".");
			test = test.replace("/", ".");
			for (final VersionDate m : VersionDate.values())
			{
				if (m.getDateStr().startsWith(test))
				{
					return m;
				}
			}
			return DEFAULT;
		}
		VersionDate(final String valueStr)
		{
			this.dateStr = valueStr;
		}
	}
	private VersionDate m_versiondate = VersionDate.DEFAULT;
	private Boolean m_ProcessedinSpatialIndex = false;
	private String m_cubemapDirectory;
	private String m_pointCloudDirectory;
	private String m_pointCloudMaskSlicePrefix;
	private String m_pointCloudSlicePrefix;
	private String m_pointCloudSliceFormat = ".dat";
	private int m_BWINTENSITY_MIN = 0;
	private int m_BWINTENSITY_MED = 1;
	private int m_BWINTENSITY_MAX = 255;
	@NotNull
	private Matrices.Mat4d m_matDepthToData = RvMatrixTransformation.getIdentity4d();
	@NotNull
	private Matrices.Mat4d m_matDataToDepth = RvMatrixTransformation.getIdentity4d();
	private int m_theoricDepthBufferWidth = 0;
	private int m_originalImageWidth = 0;
	private int m_originalImageHeight = 0;
	@NotNull
	private String m_comments = "";
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	private final Map<String, String> m_tagMap = new HashMap<>();
	private int m_creatorId = 0;
	private Date m_dateCreation = new Date();
	@Deprecated
	private String m_sSourceType = "";
	private boolean m_georefValue = true;
	private double m_gammaCorrection = 1.0;
	public Map<String, String> getTagMap()
	{
		return m_tagMap;
	}
	public String getLocatorTag(final String name)
	{
		return this.m_tagMap.get(name);
	}
	boolean setLocatorTag(final String tag, final String dataStr)
	{
		return this.setLocatorTag(tag, dataStr, -1);
	}
	private void setLocatorTag(final LocFileLine line)
	{
		if (!line.hasValue)
		{
			return;
		}
		final var tag = line.tag;
		final var dataStr = line.value;
		this.setLocatorTag(tag, dataStr, line.num);
	}
	/**
	 * Applies one tag to this locator. Tag names are matched case-insensitively. The raw value is
	 * stored in the tag map before parsing, so it is kept even when parsing fails. On any parse
	 * error the field keeps its previous value, the error is logged and false is returned. A line
	 * of -1 means the value came from the cache.
	 */
	boolean setLocatorTag(final String tag, final String dataStr, final int line)
	{
		this.m_tagMap.put(tag, dataStr);
		try
		{
			switch (tag.toLowerCase())
			{
			case "id":
				this.setId(Integer.parseInt(dataStr));
				break;
			case "name":
				this.m_name = dataStr;
				break;
			case "infiletype":
				this.setSourceType(dataStr.toUpperCase());
				break;
			case "infilename":
				this.setInFileName(dataStr.toUpperCase());
				break;
			case "producername":
				this.setProducerName(dataStr.toUpperCase());
				break;
			case "calibrated":
				// Only the value 1 marks the locator calibrated; any other number clears it, and a
				// non-numeric value leaves it unchanged.
				if (Integer.parseInt(dataStr) == 1)
				{
					this.m_bIsCalibrated = true;
				}
				else
				{
					this.m_bIsCalibrated = false;
				}
				break;
			case "versiondate":
				this.m_versiondate = VersionDate.fromString(dataStr);
				break;
			case "scanner position":
				final var pos = RvUtilParsing.parseVector3(dataStr);
				this.m_matDepthToData.setTranslation(RvTransformations.realToMotor(pos));
				break;
			case "scanner axis x":
				final var axisX = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisX);
				axisX.normalize();
				// The X axis is normalized and then reversed.
				axisX.scale(-1.0);
				RvMatrixTransformation.setAxisX(this.m_matDepthToData, axisX);
				break;
			case "scanner axis y":
				// the scanner's Y axis maps to the Z axis of the depth matrix
				final var axisY = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisY);
				axisY.normalize();
				RvMatrixTransformation.setAxisZ(this.m_matDepthToData, axisY);
				break;
			case "scanner axis z":
				// the scanner's Z axis maps to the Y axis of the depth matrix
				final var axisZ = RvUtilParsing.parseVector3(dataStr);
				RvTransformations.realToMotor(axisZ);
				axisZ.normalize();
				RvMatrixTransformation.setAxisY(this.m_matDepthToData, axisZ);
				break;
			case "width":
				this.m_theoricDepthBufferWidth = Integer.parseInt(dataStr);
				break;
			case "original width":
				this.m_originalImageWidth = Integer.parseInt(dataStr);
				break;
			case "original height":
				this.m_originalImageHeight = Integer.parseInt(dataStr);
				break;
			case "comments":
				// Inside a value, "||" stands for a line break.
				this.setComments(dataStr.replace("||", "\n"));
				break;
			case "symbolform":
				this.symbolform = Integer.parseInt(dataStr);
				break;
			case "symbolsize":
				this.symbolsize = Integer.parseInt(dataStr);
				break;
			case "outlinesize":
				this.outlinesize = Integer.parseInt(dataStr);
				break;
			case "fontname":
				this.fontname = dataStr;
				break;
			case "fontsize":
				this.fontsize = Integer.parseInt(dataStr);
				break;
			case "frameform":
				this.frameform = Integer.parseInt(dataStr);
				break;
			case "frameoutlinesize":
				this.frameoutlinesize = Integer.parseInt(dataStr);
				break;
			case "gamma_correction":
				this.m_gammaCorrection = Double.parseDouble(dataStr);
				break;
			case "locator type":
				this.m_sSourceType = dataStr;
				this.setStationType(StationType.getTypeFromString(dataStr.toUpperCase()));
				break;
			case "fillcolor":
				this.fillcolor = this.readColorInLine(dataStr);
				break;
			case "outlinecolor":
				this.outlinecolor = this.readColorInLine(dataStr);
				break;
			case "framefillcolor":
				this.framefillcolor = this.readColorInLine(dataStr);
				break;
			case "frameoutlinecolor":
				this.frameoutlinecolor = this.readColorInLine(dataStr);
				break;
			case "bwintensity_min":
				this.m_BWINTENSITY_MIN = Integer.parseInt(dataStr);
				break;
			case "bwintensity_med":
				this.m_BWINTENSITY_MED = Integer.parseInt(dataStr);
				break;
			case "bwintensity_max":
				this.m_BWINTENSITY_MAX = Integer.parseInt(dataStr);
				break;
			case "point cloud directory":
				// A backslash is appended, so this value must not already end with a separator.
				this.m_pointCloudDirectory = dataStr + "\\";
				break;
			case "cubemap directory":
				this.m_cubemapDirectory = dataStr;
				break;
			case "mask prefix":
				this.m_pointCloudMaskSlicePrefix = dataStr;
				break;
			case "point cloud prefix":
				this.m_pointCloudSlicePrefix = dataStr;
				break;
			case "format":
				this.m_pointCloudSliceFormat = dataStr;
				break;
			// An empty or non-numeric rotation is logged and treated as 0. The value is wrapped
			// into [0, 2π); for example -1.5708 becomes about 4.7124.
			case "image rotation":
				double rot = 0.0;
				if (RvUtil.isNullOrEmpty(dataStr))
				{
					Rvlog.logger.error(RvUtil.fmt("RvLocator::getLocatorInfo: 'IMAGE ROTATION' is empty! (%s)", this.name()));
				}
				else if (!RvUtilParsing.isNumeric(dataStr))
				{
					Rvlog.logger.error(RvUtil.fmt("Locator %s has an 'IMAGE ROTATION' not numeric : '%s", this.name(), dataStr));
				}
				else
				{
					rot = RvUtilParsing.string2Number(dataStr, 0.0).doubleValue();
				}
				this.setImageDeltaRotation(RvUtilGeom.positiveModulo(rot, 6.283185307179586), false);
				break;
			case "datecreation":
				// The value is in epoch milliseconds.
				this.m_dateCreation = new Date(Long.parseLong(dataStr));
				break;
			case "creatorid":
				this.m_creatorId = Integer.parseInt(dataStr);
				break;
			case "acquisition key":
				// This tag may repeat; each occurrence adds a key.
				this.acquisitionKeys.add(dataStr);
				break;
			case "hyperlink":
				this.m_hyperPath = new HyperPath(dataStr, URI.class);
				break;
			case "georef":
				// Only the word "final", in any case, counts as georeferenced; every other value
				// clears the flag.
				this.m_georefValue = dataStr.equalsIgnoreCase("final");
				break;
			case "spatial indexed":
				// Only the presence of the tag matters; even a value such as "0" sets the flag.
				this.m_ProcessedinSpatialIndex = true;
				break;
			default:
				// Unknown tags become metadata, with "||" decoded to line breaks.
				this.m_metadata.addMetadata(tag, dataStr.replace("||", "\n"));
				break;
			}
		}
		catch (final Exception e)
		{
			final Path path = this.getPathLocFile();
			if (line != -1)
			{
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} at line {1}", path.getFileName(), line));
			}
			else
			{
				Rvlog.logger.error(MessageFormat.format("Error while reading locator {0} in cache file", path.getFileName()));
			}
			if (e instanceof NumberFormatException)
			{
				Rvlog.logger.error(MessageFormat.format(">>> {0} couldn''t be parsed as number", dataStr));
			}
			else
			{
				Rvlog.logger.error(Rvlog.toString(e));
			}
			Rvlog.logger.error(">>> continuing. but please solve.");
			return false;
		}
		return true;
	}
	/**
	 * Expects "R G B" separated by single spaces, each from 0 to 255. Extra spaces, fewer than
	 * three parts or values out of range throw, and the caller's catch then keeps the old color.
	 */
	private Color readColorInLine(final String dataStr)
	{
		final String[] dataSplit = dataStr.split(" ");
		final Color c = new Color(Integer.parseInt(dataSplit[0].trim()), Integer.parseInt(dataSplit[1].trim()), Integer.parseInt(dataSplit[2].trim()));
		return c;
	}
	/**
	 * Loads the locator either from the given tag cache or from its file, then applies project
	 * paths and default types. It returns false when the file is missing, unreadable or fails to
	 * parse, or when an encrypted file comes without a project.
	 */
	private boolean readLocatorInfo(@Nullable final RvMessageManager msgmgr, final Map<String, String> cache, @Nullable final IRvProject project)
	{
		try
		{
			// Reset the accumulated state first so that reloading an existing locator doesn't add
			// its acquisition keys a second time or keep comments and calibration from the last
			// load.
			this.m_comments = "";
			this.m_bIsCalibrated = true;
			this.acquisitionKeys = new ArrayList<>();
			// A cache, when given, takes precedence and the file is not opened at all.
			if (cache != null)
			{
				this.initialize(cache);
			}
			else
			{
				if (this.getPathLocFile() == null)
				{
					return false;
				}
				final File fileToLoad = this.getPathLocFile().toFile();
				if (!fileToLoad.exists())
				{
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_MISSING", this.getPathLocFile().toString());
					}
					else
					{
						Rvlog.logger.error("Cannot load missing locator file: " + this.getPathLocFile());
					}
					return false;
				}
				// Encrypted ".myl" files can only be decoded through the project's stream
				// translation, so without a project they are rejected before any read.
				if (project == null && RvLocator.EXT_LOCATORCRYPTED.isFileExtension(fileToLoad))
				{
					final String s = "Trying to read an encrypted file without a project: " + this.getPathLocFile().toString();
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_MISSING", s);
					}
					else
					{
						Rvlog.logger.error(s);
					}
					return false;
				}
				try (final InputStream fis = new FileInputStream(fileToLoad))
				{
					final Reader theReader = this.getDataReader(fis, project);
					final BufferedReader bufferedReader = new BufferedReader(theReader);
					final AtomicInteger linecounter = new AtomicInteger(0);
					// The counter numbers each line in file order before sorting, so error
					// messages still report the original line. Tags are then applied in the sorted
					// order, not the order they appear in the file.
					final LocFileLine[] theLines = bufferedReader.lines().map(LocFileLine.Factory(linecounter)).sorted().toArray(LocFileLine[]::new);
					this.initialize(theLines);
				}
				catch (final IOException ex)
				{
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_ERROR", this.getPathLocFile() + " (read of file impossible) ");
					}
					return false;
				}
				catch (final Exception ex2)
				{
					if (RvDebug.isDevelopmentEnvironment())
					{
						Rvlog.logger.error("RvLocator::getLocatorInfo => failed loading locator " + this.getPathLocFile());
						Rvlog.logger.error(Rvlog.toString(ex2));
					}
					if (msgmgr != null)
					{
						msgmgr.logMessage("LOCATOR_ERROR", this.getPathLocFile() + " (file content generate an error)");
					}
					return false;
				}
			}
			if (project instanceof RvProject)
			{
				this.setInfoFromProject((RvProject)project);
			}
			this.setPathAndTypes();
			return true;
		}
		catch (final Throwable undeclared$)
		{
			throw rethrow$(undeclared$);
		}
	}
	public void setInfoFromProject(@NotNull final RvProject project)
	{
		this.getPack().setPathPatches(project.getDemoCampPath());
	}
	/**
	 * Types still unset after loading fall back to UNDEFINED, so later code sees a non-null
	 * station type and source type.
	 */
	public void setPathAndTypes()
	{
		if (this.getStationType() == null)
		{
			Rvlog.logger.error("RvLocator::getLocatorInfo => failed to find locator type, using UNDEFINED.");
			this.setStationType(StationType.UNDEFINED);
		}
		if (this.getSourceType() == null)
		{
			this.setSourceType(LocSourceType.UNDEFINED);
		}
	}
	private void initialize(final Map<String, String> mLines)
	{
		mLines.forEach(this::setLocatorTag);
		this.getOrCreatePack().initialize(mLines);
	}
	/**
	 * Tags are applied before the pack is initialized from the same lines.
	 */
	private void initialize(final LocFileLine[] aLines)
	{
		Stream.of(aLines).forEach(this::setLocatorTag);
		this.getOrCreatePack().initialize(aLines);
	}
	private Reader getDataReader(final InputStream stream, @Nullable final IRvProject project) throws RvCryptoException
	{
		// With no project the bytes are read as plain text in the platform default charset.
		return new InputStreamReader((project == null) ? stream : project.translateStream(stream));
	}
	// Rewrites the locator file with the given tag set, keeping the previous file as a .bak copy.
	public void Update_Locator_Tag(final String TagName, final String TagValue)
	{
		String line = "";
		final String locFilename = this.getPathLocFile().toString();
		final String FileExtension = FilenameUtils.getExtension(locFilename);
		final String FileName = FilenameUtils.removeExtension(locFilename);
		boolean is_Tagged = false;
		final String locatorEndSection = "-- LOCATOR END --";
		try
		{
			FileReader fileReader = new FileReader(locFilename);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			FileWriter outFile_locator = null;
			PrintWriter outLocator = null;
			try
			{
				outFile_locator = new FileWriter(FileName + ".tmp");
				outLocator = new PrintWriter(outFile_locator);
			}
			catch (final IOException e)
			{
				Rvlog.logger.debug(Rvlog.toString(e));
			}
			if (outLocator != null)
			{
				String[] tmpSplit;
				for (line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine())
				{
					if (is_Tagged)
					{
						outLocator.println(line);
					}
					else
					{
						// A tag line is the name before "::". The name is compared without
						// trimming, so "NAME ::" does not match "NAME".
						tmpSplit = line.split("::");
						if (tmpSplit.length > 1)
						{
							final String tag = tmpSplit[0].toUpperCase();
							// Only the first matching line is replaced. Once a tag has been
							// written, every remaining line, including later duplicates, is copied
							// unchanged.
							if (tag.equals(TagName.toUpperCase()))
							{
								is_Tagged = true;
								outLocator.println(TagName + ":: " + TagValue);
							}
							else
							{
								outLocator.println(line);
							}
						}
						else if (line.toUpperCase().equals(locatorEndSection))
						{
							outLocator.println(TagName + ":: " + TagValue);
							is_Tagged = true;
							outLocator.println(locatorEndSection);
						}
						else
						{
							outLocator.println(line);
						}
					}
				}
				if (!is_Tagged)
				{
					outLocator.println(TagName + ":: " + TagValue);
					is_Tagged = true;
					while (line != null)
					{
						outLocator.println(line);
						line = bufferedReader.readLine();
					}
				}
			}
			bufferedReader.close();
			bufferedReader = null;
			fileReader.close();
			outLocator.close();
			fileReader = null;
			// Swap order: the old backup is removed, the original becomes the ".bak" file, then
			// the ".tmp" file takes the original name. The backup always holds the version from
			// before this update.
			final File backupfile = RvFileOpsWrapper.GetFile(FileName + ".bak");
			if (backupfile.exists())
			{
				backupfile.delete();
			}
			File inputfile = RvFileOpsWrapper.GetFile(FileName + "." + FileExtension);
			inputfile.renameTo(backupfile);
			File outputfile = RvFileOpsWrapper.GetFile(FileName + ".tmp");
			outputfile.renameTo(inputfile);
		}
		catch (final Exception ex)
		{
			// Failures are shown to the user in a dialog instead of being thrown.
			System.err.println(ex.getMessage());
			JOptionPane.showMessageDialog(null, ex.getMessage(), "Erreur lors de la mise \ufffd jour du locator", 0);
		}
	}
	public Points.Point2d getSphericalCoordinates(final Vectors.Vector3d directionInDataSys, final double angleStart)
	{
		return RvLocatorHelper.getSphericalCoordinates(directionInDataSys, angleStart, this.m_matDataToDepth);
	}
}
