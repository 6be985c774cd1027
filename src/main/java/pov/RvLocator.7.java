package pov;

import app.appstate.RvAppState;
import app.de.RvDEBase;
import app.deitem.RvDEItem;
import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import io.LocSourceType;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import octree.RvPointCloud;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import pov.panoramic.RvPanoResourcePack;
import preferences.Translation;

import properties.IProperty;
import resource.RvDepthBuffer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Tuple3;
import tuples.Vectors;

import util.HyperPath;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.images.ImageFileExt;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;
import util.units.RvMeasurement;
import util.units.UnitOfAngle;

public class RvLocator extends RvPointCloud
{
	private boolean m_bIsCalibrated = true;
	private VersionDate m_versiondate = VersionDate.DEFAULT;
	public static final Path ROOT_INCOMPLETE = Paths.get("INCOMPLETE");
	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;

	@NotNull
	private HyperPath m_hyperPath = new HyperPath();


	private String m_cubemapDirectory;



	public static enum ImageFormat
	{
		/**
		 * DEPTH, NORMAL and DUAL_NORMAL suffixes start with a space rather than an underscore.
		 */
		COLOR("_C"), GRAY("_G"), @Deprecated MASK("_MSK"), DEPTH(" DEPTH"), NORMAL(" NORMAL"), DUALNORMAL(" DUAL_NORMAL");



		private final String m_sSuffix;

		private ImageFormat(final String strSuffix)
		{
			this.m_sSuffix = strSuffix;
		}

		public String getSuffix()
		{
			return this.m_sSuffix;
		}

	}

	@Override
	public Object getValue(final IProperty prop)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch (propBase)
			{
			case NAME:
				return getName();
			case LOCKED:
				return isLocked();
			case CREATOR:
				return getCreatorName();
			case DATE_CREATION:
			// Both dates report the modification date. In setValue both are redirected to
			// DATECREATION.
			case DATE_MODIFICATION:
				return getDateModifiedAsString();
			case XML_COMMENTS:
				return comments();
			case CONTEXT_DEPENDENT_TYPE:
				return contextDependentType();
			case APP_VERSION:
				return "VERSION_SOFT";
			case ID:
				// The base ID is always empty. LocatorProperty.ID returns id().
				return "";
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + propBase + ")");
				return null;
			}
		}
		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch (propItem)
			{
			case POSITION:
				return getCenter();
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + propItem + ")");
				return null;

			}
		}
		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov == null)
		{
			return null;
		}
		switch (propPov)
		{
		case ID:
			return id();
		case VERSIONDATE:
			return this.m_versiondate.getDateStr();
		case SOURCETYPE:
			return getSourceType();
		case STATIONTYPE:
			return getStationType();
		case POVTYPE:
			return getStatus();
		case POVCONTENT:
			return printLocType();
		case UHD:
			return getSourceUHD();
		case TYPEIMG:
			return "IMG";
		case CUBEMAP_DIR:
			return this.m_cubemapDirectory;
		case TYPEPCS:
			return "PCS";
		case LOCNAME:
			return name();
		case _BW:
			return ImageFormat.GRAY.getSuffix();
		case _COL:
			return ImageFormat.COLOR.getSuffix();
		case _MSK:
			// Same text as the suffix of the deprecated ImageFormat.MASK.
			return "_MSK";
		case _Z:
			return CanvasDimensions.Z.getSuffix();
		case _NAME:
			return name();
		// Each motor value is one column of the real-frame matrix as tab-separated text: TX is the
		// translation column 3, RX, SX and SZ are columns 0, 1 and 2. The setter writes the same
		// columns through axes T, U, V and W.
		case TX_MOT:
			Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m03 + "\t" + mtx.m13 + "\t" + mtx.m23;
		case RX_MOT:
			mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m00 + "\t" + mtx.m10 + "\t" + mtx.m20;
		case SX_MOT:
			mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m01 + "\t" + mtx.m11 + "\t" + mtx.m21;
		case SZ_MOT:
			mtx = RvTransformations.motorInOutToRealInOut(matDepthToData());
			return mtx.m02 + "\t" + mtx.m12 + "\t" + mtx.m22;
		case COLSYIN:
			// Without a panoramic pack these getters return 0, "" or an UNDEFINED format instead
			// of failing. The matching setters return false and change nothing.
			return getPackPano() == null ? 0 : getPackPano().getDimsOrig().width;
		case LINSZIN:
			return getPackPano() == null ? 0 : getPackPano().getDimsOrig().height;
		case COLSYOUT:
			return getPackPano() == null ? 0 : getPackPano().getDims().width;
		case LINSZOUT:
			return getPackPano() == null ? 0 : getPackPano().getDims().height;
		case NBCOLS:
			return getPackPano() == null ? 0 : getPackPano().getNumCols();
		case OUTIMAGE_MARGIN:
			return getPackPano() == null ? 0 : getPackPano().imageMargin();
		case OUTIMAGE_MAX_LATITUDE:
			return getLimitLattitude();
		case IMAGEBLOCKMOD:
			return getPackPano() == null ? "" : getPackPano().imageBlockLoadMode();
		case IMAGEDELTAROT:
			// The rotation is always returned in radians, and is 0.0 when there is no panoramic
			// pack.
			return new RvMeasurement<Double>(UnitOfAngle.RADIAN, getPackPano() == null ? 0.0 : imageDeltaRotation());
		case BWINTENSITY_MIN:
			return get_BWINTENSITY_MIN();
		case BWINTENSITY_MED:
			return get_BWINTENSITY_MED();
		case BWINTENSITY_MAX:
			return get_BWINTENSITY_MAX();
		case HYPERPATH:
			return RvUtil.defaultIfNull(m_hyperPath, HyperPath::toString, "");
		case CREATORID:
			return creatorId();
		case USERNAME:
			return getProducerName();
		case DATECREATION:
			return dateCreationString("dd.MM.yyyy HH:mm:ss");
		case PIXELTYPE:
			return getPackPano() == null ? 0 : getPackPano().getPixelType();
		case CALIBRATED:
			return this.m_bIsCalibrated ? "1" : "0";
		case DEPTHBUFFER_FORMAT:
			return (getPackPano() == null ? RvDepthBuffer.DepthBufferVersion.UNDEFINED : getPackPano().getDepthBufferFormat()).toString();
		case INFILE_NAME:
			return getInFileName();
		case ATMOSPHERE:
			return 0.0;
		default:
			Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".getValue(" + propPov + ")");
			return null;
		}
	}

	private RvSiteStructurePov.PublicationStatus getStatus()
	{
		RvSiteStructurePov pov = siteStructurePov();
		if(pov == null)
		{
			// With no site-structure node, the status comes only from whether the root dir lies
			// under ROOT_INCOMPLETE.
			if(getPathRootDir().startsWith(ROOT_INCOMPLETE))
			{
				return RvSiteStructurePov.PublicationStatus.INCOMPLETE;
			}
			return RvSiteStructurePov.PublicationStatus.UNKNOWN;
		}
		return pov.getStatus();
	}

	public double getLimitLattitude()
	{
		RvPanoResourcePack pack = getPackPano();
		return pack == null ? 0.0 : pack.getLimitLattitude();
	}


	@Override
	public boolean setValue(IProperty prop, final Object newValue, boolean bInformWorld)
	{
		RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
		if (propBase != null)
		{
			switch(propBase)
			{
			case NAME:
				if(newValue instanceof String)
				{
					return setName((String)newValue);
				}
				// A non-String name is not applied, and the original property goes on to the
				// checks below.
				break;
			case DATE_CREATION:
			case DATE_MODIFICATION:
				// Uses break, not return, so the redirected property reaches the LocatorProperty
				// switch below and fires a change event there.
				prop = LocatorProperty.DATECREATION;
				break;
			case APP_VERSION:
			case CONTEXT_DEPENDENT_TYPE:
			case LOCKED:
			case ID:
				return false;
			case CREATOR:
				prop = LocatorProperty.CREATORID;
				break;
			case XML_COMMENTS:
				return setComments(newValue);
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
			}
		}
		RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
		if (propItem != null)
		{
			switch(propItem)
			{
			case POSITION:
				return setCenter((Tuple3) newValue);
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
			}
		}
		boolean bChanged = false;
		LocatorProperty propPov = prop.as(LocatorProperty.class);
		if (propPov != null)
		{
			switch(propPov)
			{
			case ID:
				bChanged = setId(RvUtilFrom.toInt(newValue, 0));
				break;
			// These are derived from other state, so they are ignored and return false.
			case VERSIONDATE:
			case POVTYPE:
			case POVCONTENT:
				break;
			case SOURCETYPE:
				bChanged = setSourceType(newValue);
				break;
			case STATIONTYPE:
				bChanged = setStationType(newValue);
				break;
			case UHD:
				bChanged = setSourceUHD(newValue);
				break;
			case TYPEIMG:
			case TYPEPCS:
			case LOCNAME:
			case _BW:
			case _COL:
			case _MSK:
			case _Z:
			case _NAME:
				return false;
			case CUBEMAP_DIR:
				return false;
			case TX_MOT:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.T);
				break;
			case RX_MOT:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.U);
				break;
			case SX_MOT:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.V);
				break;
			case SZ_MOT:
				bChanged = setAxisReal(newValue, RvCartesianSystem.AxisIndex.W);
				break;
			case COLSYIN:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDimsOrig().width = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case LINSZIN:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDimsOrig().height = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case COLSYOUT:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDims().width = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case LINSZOUT:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().getDims().height = RvUtilFrom.toInt(newValue, 0);
				bChanged = true;
				break;
			case NBCOLS:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setNbSubdivLong(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case OUTIMAGE_MARGIN:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setImageMargin(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case OUTIMAGE_MAX_LATITUDE:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setLimitLattitude(RvUtilFrom.toDouble(newValue, 0d));
				bChanged = true;
				break;
			case IMAGEBLOCKMOD:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setImageBlockMode((String)newValue);
				bChanged = true;
				break;
			case IMAGEDELTAROT:
				if (getPackPano() == null)
				{
					return false;
				}
				// Passes false as the compile flag of setImageDeltaRotation.
				setImageDeltaRotation(RvUtilFrom.toDouble(newValue, 0.0), false);
				bChanged = true;
				break;
			case BWINTENSITY_MIN:
				set_BWINTENSITY_MIN(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case BWINTENSITY_MED:
				// Fallbacks when the value cannot be converted: 0 for min, 1 for med and 255 for
				// max.
				set_BWINTENSITY_MED(RvUtilFrom.toInt(newValue, 1));
				bChanged = true;
				break;
			case BWINTENSITY_MAX:
				set_BWINTENSITY_MAX(RvUtilFrom.toInt(newValue, 255));
				bChanged = true;
				break;
			case HYPERPATH:
				setHyperlink(newValue);
				bChanged = true;
				break;
			case CREATORID:
				setCreatorId(newValue);
				bChanged = true;
				break;
			case USERNAME:
				setProducerName(newValue);
				bChanged = true;
				break;
			case DATECREATION:
				setDateCreation(newValue);
				bChanged = true;
				break;
			case PIXELTYPE:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setPixelType(RvUtilFrom.toInt(newValue, 0));
				bChanged = true;
				break;
			case CALIBRATED:
				// Only exactly 1 marks the locator calibrated. The getter reports "1" or "0".
				setIsCalibrated(RvUtilFrom.toInt(newValue, 0) == 1);
				bChanged = true;
				break;
			case DEPTHBUFFER_FORMAT:
				if (getPackPano() == null)
				{
					return false;
				}
				getPackPano().setDepthBufferFormat(newValue);
				bChanged = true;
				break;
			case INFILE_NAME:
				this.setInFileName(newValue);
				bChanged = true;
				break;
			case ATMOSPHERE:
				// Reports success but stores nothing, and the getter always returns 0.0.
				return true;
			default:
				Rvlog.logger.error("Unhandled " + this.getClass().getSimpleName() + ".setValue(" + prop + ")");
				return false;
			}
			if (bChanged)
			{
				// Only LocatorProperty changes send a change event. The base and item branches
				// above return without one.
				dispatchPropertyChange(propPov, null);
			}
		}
		return bChanged;
	}


	/**
	 * Set axis position in real scene.
	 * <p>
	 * <b>This methods recompute full matrix</b>.
	 * </p>
	 */
	public boolean setAxisReal(@NotNull final Object obj, @NotNull final RvCartesianSystem.AxisIndex ind)
	{
		Vectors.Vector3d v = RvUtilFrom.toVector3d(obj);
		if(v == null)
		{
			return false;
		}
		return setAxisReal(v, ind);
	}

	/**
	 * Set axis position in real scene.
	 * <p>
	 * <b>This methods recompute full matrix</b>.
	 * </p>
	 */
	public boolean setAxisReal(@NotNull final Vectors.Vector3d v, @NotNull final RvCartesianSystem.AxisIndex ind)
	{
		if(v == null || ind == null)
		{
			return false;
		}
		// The axis is edited in the real frame, then the matrix goes through realInOutToMotorInOut
		// before it is stored, so every matrix term is rewritten, not only the given axis.
		Matrices.Mat4d matrixInDataReal = RvTransformations.motorInOutToRealInOut(matDepthToData());
		RvMatrixTransformation.setAxis(matrixInDataReal, v, ind);
		RvTransformations.realInOutToMotorInOut(matrixInDataReal);
		setTransformationMatrices(matrixInDataReal);
		return true;
	}


	public static boolean isValidSourceImage(final Path path)
	{
		if(RvUtil.isNullOrEmpty(path))
		{
			return false;
		}

		// False for a null or empty path, and for any extension ImageFileExt does not recognise.
		return ImageFileExt.find(path.toFile()) != ImageFileExt.UNKNOWN;
	}

	public RvSiteStructureNode getParent()
	{
		return m_siteStructurePov == null ? null : m_siteStructurePov.getParent();
	}

	public boolean isLocked()
	{
		// A locator with no site-structure node counts as unlocked.
		return m_siteStructurePov == null ? false : m_siteStructurePov.isLocked();
	}

	public boolean isEditable()
	{
		// Editable only while incomplete and not locked.
		if (isIncomplete() && !isLocked())
		{
			return true;
		}
		return false;
	}

	public String printLocType()
	{
		if ( this.getStationType() != StationType.UNDEFINED && ! this.isIncomplete() )
		{
			List<String> vTypes = new ArrayList<>();
			// Colour wins over gray, so at most one of them is listed. The joined string can be
			// empty.
			if (this.imageExists(LocImageType.Z_RES_COLOR))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.23"));
			}
			else if (this.imageExists(LocImageType.Z_RES_BW))
			{
				vTypes.add(Translation.getString("PM_RvSiteStructurePov.ttc.24"));
			}
			if (this.isUHDAvailable())
			{
				vTypes.add("UHD");
			}
			if (this.hasDepthBuffer())
			{
				vTypes.add("Depth");
			}
			return String.join(" ", vTypes);
		}
		else
		{
			// Undefined or incomplete stations show only the station type name.
			return this.getStationType().name();
		}
	}

	public static String getCreatorName(RvLocator locator)
	{
		if(locator != null)
		{
			return locator.getCreatorName();
		}
		else
		{
			// With no locator, falls back to the current user name, or "" when there is no app
			// state.
			return RvAppState.getCurrent() == null ? "" : RvAppState.getCurrent().userName();
		}
	}




	public boolean appendXML(final Document doc, final Element xmlParent, final RvSiteStructurePov nodePOV)
	{
		Element xmlEl = doc.createElement("locator");
		// An incomplete locator is rejected before anything is appended. The element created above
		// is then discarded.
		if(isIncomplete())
		{
			Rvlog.logger.error("Incomplete locator being added incorrectly: "+ nodePOV.name());
			return false;
		}
		Path pathLoc;
		// External locators write their stored path and record any status other than PUBLISHED.
		// Others write the path from getFilePathForXML and no status.
		if (isExternal())
		{
			RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
			if(eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
			{
				xmlEl.setAttribute("status", eStatus.toString());
			}
			pathLoc = getPathLocFile();
		}
		else
		{
			pathLoc = getFilePathForXML(nodePOV);
		}
		xmlEl.appendChild(doc.createTextNode(pathLoc.toString()));


		// the standard locator goes before any UHD locator
		NodeList theUHDS = xmlParent.getElementsByTagName("locatorUHD");
		// getElementsByTagName searches all descendants, but insertBefore needs a direct child of
		// xmlParent, so any locatorUHD elements must sit directly under it.
		if (theUHDS.getLength() > 0)
		{
			xmlParent.insertBefore(xmlEl, theUHDS.item(0));
		}
		else
		{
			xmlParent.appendChild(xmlEl);
		}
		return true;
	}

	/**
	 * Returns the element without attaching it, so the caller must insert it.
	 */
	public Element appendXMLUHD(final Document doc, final boolean bAddParentStr, final RvSiteStructurePov nodePOV)
	{
		Element xmlEl = doc.createElement("locatorUHD");
		String str = getFilePathForXML(nodePOV).toString();
		xmlEl.setAttribute("UHDLocator", str);



		// parentLocator is always written. It is empty when not requested or when there is no
		// standard version.
		str =  bAddParentStr && getStandardVersion() != null ? getStandardVersion().getFilePathForXML(nodePOV).toString() : "";
		xmlEl.setAttribute("parentLocator", str);
		RvSiteStructurePov.PublicationStatus eStatus = nodePOV.getStatus();
		if(eStatus != RvSiteStructurePov.PublicationStatus.PUBLISHED)
		{
			xmlEl.setAttribute("status", eStatus.toString());
		}
		xmlEl.setAttribute("name", name());

		return xmlEl;
	}


	@NotNull
	public Path getFilePathForXML(@Nullable final RvSiteStructurePov nodePOV)
	{
		Path pathLoc = getPathLocFile();
		if(pathLoc == null)
		{
			// Never returns null: with no locator file the result is PATH_EMPTY.
			return RvUtilFile.PATH_EMPTY;
		}

		// Raw nodes keep the stored path. A null node is treated as UNKNOWN, whose station folder
		// is null.
		if (nodePOV != null && nodePOV.isRaw())
		{
			return pathLoc;
		}
		else
		{
			return generatePathRelativeLoc(nodePOV == null ? RvSiteStructurePov.PublicationStatus.UNKNOWN : nodePOV.getStatus());
		}
	}

	public Path generatePathRelativeLoc(final RvSiteStructurePov.PublicationStatus eStatus)
	{
		return generatePathRelative(eStatus).resolve(getFileName());
	}

	public Path generatePathRelative(final RvSiteStructurePov.PublicationStatus eStatus)
	{
		return RvUtilFile.getPath(getStationFolderName(eStatus), name());
	}

	public String getStationFolderName(@NotNull final RvSiteStructurePov.PublicationStatus eStatus)
	{
		// UNKNOWN, DE and PATCH have no station folder. Every other status uses the UHD or
		// standard folder.
		if (eStatus == RvSiteStructurePov.PublicationStatus.UNKNOWN || eStatus == RvSiteStructurePov.PublicationStatus.DE)
		{
			return null;
		}
		else if (eStatus == RvSiteStructurePov.PublicationStatus.PATCH)
		{
			return null;
		}
		else
		{
			return isUHD() ? "PanosUHD" : "Stations";
		}
	}



	@NotNull
	public static RvLocator createLocator(@Nullable final Path path, @Nullable final RvProject proj, final boolean bLoad)
	{
		final RvLocator loc = new RvLocator(path, proj, bLoad);
		if(path == null)
		{
			// A locator created without a path gets a pseudo path below ROOT_INCOMPLETE.
			loc.setIncompletePseudoPath();
		}
		return loc;
	}

	public static RvLocator createLocatorIncomplete(final String sName)
	{
		return createLocatorIncomplete(sName, 0);
	}

	public static RvLocator createLocatorIncomplete(final String sName, final int id)
	{
		final RvLocator loc = new RvLocator(sName);
		// The pseudo path is set last, after name, types and id, because its folder depends on
		// isUHD().
		loc.setSourceType(LocSourceType.UHD);
		loc.setStationType(StationType.UHD);
		loc.setId(id);
		loc.setIncompletePseudoPath();
		return loc;
	}

	/**
	 * Sets a pseudo path below ROOT_INCOMPLETE, made of the relative locator path
	 * for the INCOMPLETE publication status.
	 *
	 * @return the new path
	 */
	public Path setIncompletePseudoPath()
	{
		setPathLocFile(ROOT_INCOMPLETE.resolve(generatePathRelativeLoc(RvSiteStructurePov.PublicationStatus.INCOMPLETE)));
		return getPathLocFile();
	}


	public long getSizeUncompressed(LocImageType... aTypes)
	{
		// The size queries call getPack() without a null check, so they need a resource pack to be
		// present.
		return getPack().getSizeUncompressed(aTypes);
	}

	public long getSizeFiles(LocImageType... aTypes)
	{
		return getPack().getSizeFiles(aTypes);
	}

	public long getSizeFile(LocImageType type)
	{
		return getPack().getFileSizeOfType(type);
	}

	public void setImageDeltaRotationPercent(double rotationInPercent, boolean bCompile)
	{
		// Maps a percentage onto a rotation in radians offset by -1.5π, so 0 gives -1.5π, 75 gives
		// 0 and 100 gives 0.5π.
		setImageDeltaRotation(2 * Math.PI * rotationInPercent / 100.0 - Math.PI * 1.5, bCompile);
	}

	public boolean hasResource(final LocImageType type)
	{
		RvLocatorResourcePack pack = getPack();
		if(pack != null && pack.typeExists(type))
		{
			return true;
		}
		return false;
	}

	/**
	 * Point records and dual-normal buffers are not supported here and always throw.
	 */
	public IRvSpatialIndexingRecord getPointRecord(final Vectors.Vector3d v)
	{
		throw new UnsupportedOperationException();
	}

	public IRvSpatialIndexingRecord getPointRecord(final double theta, final double phi)
	{
		throw new UnsupportedOperationException();
	}

	public long getNumPointRecords(LocImageType type)
	{
		throw new UnsupportedOperationException();
	}

	public void generateDualNormalBuffer()
	{
		throw new UnsupportedOperationException();
	}
}
