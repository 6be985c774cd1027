package pov;

import algo.IRvRegion;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;
import app.localarea.RvSiteLocalArea;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructurePov;
import app.site.RvTransformations;

import demolition.RvDemoManager;
import demolition.RvOCLDrawParams;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import octree.RvPointCloud;
import octree.RvPointCloudOctree;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import pov.panoramic.RvDemolisher;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.errorCodes;

import properties.IProperty;

import resource.CacheOperation;
import resource.IOwner;
import resource.ImageResource;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;
import rv3D.Nullable;

import settings.RvGraphicalSettings;
import tuples.Points;
import tuples.Vectors;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.Feature;
import util.picking.CanvasDimensions;
import util.picking.IRvPointQualityFilter;
import util.picking.RvPatchableDepthBufferPano;
import util.pointcloud.RvUtilPointCloud;
import view.pov.RvPanelPointOfView;

import lorranix.RegionContainer;

public class RvLocator extends RvPointCloud 

{
	
	private List<RvSiteLocalArea> m_attachedSiteLocalAreas = new ArrayList<RvSiteLocalArea>();
	@Deprecated
	private RvSiteStructurePov m_siteStructurePov = null;
    private final Map<String, String> m_tagMap = new HashMap<>();
	private List<RvPanelPointOfView> m_activePovPanels = new ArrayList<RvPanelPointOfView>();

    private final Set<IOwner<?>> m_ownersLocator = new HashSet<>();

    private static class IntString {

        final int key;
        final String value;

        public IntString(int k, String val) {
            key = k;
            value = val;
        }
    }
	
	
	

	
	
	
        
        public errorCodes prepareDemo() {
            // Already prepared: this is a no-op.
            if (hasDemoInfo())
                return errorCodes.SUCCESS;

            RvDemoManager hDemoMan         = RvDemoManager.getInstance();
            RvProjectManager projectManager = RvProjectManager.getCurrent();

            boolean hasLoadedOctrees = projectManager.hasPointCloudOctrees(true);
            if (!hasLoadedOctrees) {
                Rvlog.logger.error("prepareDemo: octree not loaded for projection!");
                return errorCodes.UNPREPARED;
            }
            
            // With no containers, demo info is not created, so isDemoRequested later answers
            // SKIPPED.
            if (RvUtil.isNullOrEmpty(hDemoMan.getContList())) {
                hDemoMan.abort();
                this.getPack().clearPatches(true);
                hDemoMan.hideProgressNotif();
                return errorCodes.SUCCESS;
            }

            if (getPack().getDemoInfo() == null)
                getPack().createDemoInfo();

            return errorCodes.SUCCESS;
        }
        
        
        public errorCodes doDemolitionNow(Object uniqueIdentifier, String sTitle) {
            RvDemoManager   hDemoMan    = RvDemoManager.getInstance();

            // On refusal the manager is aborted if busy, and shader patches are hidden. The
            // refusal code is returned unchanged.
            errorCodes code = isDemoRequested();
            if (code != errorCodes.SUCCESS) {
                if (hDemoMan.isBusy()) { 
                    hDemoMan.setBusyIfNot(true, true, this);
                    hDemoMan.abort();
                }
                
                RvPanoResourcePack pack = getPackPano();
                if (pack != null)
                    pack.showShaderPatches(false);
            
                return code;
            }

            // Another task already holding the manager makes this call return SKIPPED without
            // touching any image.
            if (!hDemoMan.setBusyIfNot(true, true, uniqueIdentifier)) {
                 Rvlog.logger.error("Octree projection requested, but OCL is already performing a task!");
                 return errorCodes.SKIPPED;
            }

            IRvNotifProgress notif = hDemoMan.getDemoProgressNotif(name()+" "+hDemoMan.getActiveCampProjType().getTitle() + sTitle);
            notif.accept(1f, "Loading image...");
            
            LocImageType typeImage = getPack().getFirstType(LocImageType.HIGH_RES_COLOR, LocImageType.HIGH_RES_BW);
            if (typeImage == null) {
                notif.addError("The scanorama is missing color/gray image: "+name());
                notif.fail("Missing image/depth.");
                return errorCodes.UNPREPARED;
            }

            notif.accept(5f, "Loading depth...");
            
            errorCodes exitCode = getPack().doDemolitionNow(notif);
            
            // An abort during a successful run is reported as ABORT. Failure codes are passed
            // through as they are.
            if (hDemoMan.isAborting() && exitCode == errorCodes.SUCCESS)
                exitCode = errorCodes.ABORT;
            hDemoMan.freeBusy();

            return exitCode;
        }
        
        
        private errorCodes isDemoRequested() {
            RvDemoManager hDemoMan = RvDemoManager.getInstance();
            
            if (this.getPack().getDemoInfo() == null)
                return errorCodes.SKIPPED;

            CanvasDimensions dim = hDemoMan.demoSizeLimit();
            if ((dim != null) && hasDepthBuffer()) {

                RvDemoManager.OctreeProjectionType projType  = hDemoMan.getActiveCampProjType();
                if (projType == RvDemoManager.OctreeProjectionType.DISABLED)
                    return errorCodes.SKIPPED;
                
                RvOCLDrawParams hDrawParams = hDemoMan.getDrawParams(projType);
                    
                
                errorCodes bResult = errorCodes.SKIPPED;

                boolean bHasPatches  = hasTempPatchesOnDisk();
                boolean bTouches = getPack().getDemoInfo().touchesAnyVols();
               
                // With no density or no nearby volumes, SUCCESS is returned only when existing
                // patches were cleared. Otherwise the result is SKIPPED.
                if ((hDrawParams.getDensity() <= 0.0f) || !bTouches) {
                    Rvlog.logger.info("Octree projection was skipped because no points were requested or no volumes were nearby.");
                    if (bHasPatches) {
                        getPack().clearPatches(true);
                        bResult = errorCodes.SUCCESS;
                    }
                    return bResult;
                }

                // With patches already on disk, the demo is marked clean and SKIPPED is returned.
                // SUCCESS here means no patches exist yet.
                if (!bHasPatches) {
                    bResult = errorCodes.SUCCESS;
                } else {
                    setCleanDemo();
                }
                
                return bResult;
            }
                
            // Reached when there is no size limit or no depth buffer.
            return errorCodes.UNPREPARED;
        }
        
        
        public errorCodes onFinishedProjection(errorCodes exitCode) {
            if (exitCode != errorCodes.SUCCESS)
                return exitCode;
            
            if (RvDemoManager.getInstance().getActiveCampProjType() == RvDemoManager.OctreeProjectionType.DEMO_HQ_FLATTEN) {
                if (!flattenPatchedImages()) {
                    // Flattening runs only for DEMO_HQ_FLATTEN. A failure reads as ABORT while the
                    // manager is aborting, otherwise as FLATTEN.
                    exitCode = RvDemoManager.getInstance().isAborting() ? errorCodes.ABORT : errorCodes.FLATTEN;
                }
            }
            
            return exitCode;
            
        }
        
        
        public boolean updateCollisionInfo() {
            Optional<RvDemolisher> maybeInfo = Optional.ofNullable(this.getPack().getDemoInfo());
            Optional<Boolean> doCollisions = maybeInfo.map( RvDemolisher::doCollisions );
            // False when no demo info exists.
            return doCollisions.orElse(false);
        }
        
        

        
        
        /**
         * Width is twice the height. Example: nbSubdivLat = 2 gives 2048 x 1024 ARGB, 8 MiB.
         */
        public static BufferedImage createDefaultImage(int nbSubdivLat) {
            int h = nbSubdivLat * 512;
            int w = h * 2;
            return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        }
        
        
        public boolean deleteSelfFromDisk() {
            // A locator that cannot be deleted counts as success, so callers can treat it as gone.
            if (!isDeletableFromDisk())
                return true;

            
            RvSelectionManager.getCurrent().deselectSiteStructurePov(siteStructurePov());
            
            m_siteStructurePov = null;
            m_attachedSiteLocalAreas.clear();
            m_activePovPanels.clear();
            
            // References and caches are released before deletion so that no file in the folder
            // stays held.
            applyAll(CacheOperation.FLUSH);
            
            Path pathRootDir = this.getPathRootDir();
            // With no folder, the result depends only on whether the locator is incomplete.
            if (RvUtil.isNullOrEmpty(pathRootDir))
                return isIncomplete();
                
            File pathToDelete = pathRootDir.toFile();
            Exception ex = null;
            // Up to three attempts, each preceded by a 200 ms pause (600 ms at most). Only the
            // last exception is logged.
            for(int i=0; i<3; i++) {
                try {
                    Thread.sleep(200);
                    FileUtils.deleteDirectory(pathRootDir.toFile());
                    FileUtils.deleteDirectory(pathToDelete);
                        
                    Rvlog.logger.debug("Deleted locator " + getName() + " at " + pathRootDir);
                    return true;
                } catch(Exception e) {
                    ex = e;
                }
            }

            Rvlog.logger.error("Failed to delete locator folder " + getName() + " at " + getPathRootDir());
            Rvlog.logger.error(Rvlog.toString(ex));
            return false;
        }

        public boolean hasTempPatchesOnDisk() {
            return getPack().hasTempPatchesOnDisk();
        }
        
        private void deletePatchResources() {
            getPack().deletePatchResources();
        }
        
        
        public CompletableFuture<Boolean>  loadPatchesFromFolder() {
            return getPack().loadPatchesFromFolder();
        }
	
		
	@Override
	public void cleanBufferedData() {
		
	}

	@Override
	public String acquisitionKey() {
		return null;
	}

	@Override
	public boolean isVisitingModeAvailable() {
		return false;
	}

        
        
	@Override
	public RvPointCloudOctree getOctree() {
		return null;
	}
	

    @Override
    public void getSpatialIndexingRecords(List<RegionContainer> insideVolumes,
                                          List<RegionContainer> outsideVolumes, 
										  List<IRvSpatialIndexingRecord> recordsInside,
                                          boolean bFilteredWithMask,
									      int filterMask,
										  Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper,
										  int granularity)
	{
		// recordsInside is only appended to, and it is left untouched on every early return.
		if (RvUtil.isNullOrEmpty(insideVolumes))
			return;

		RvPanoResourcePack packPano = getPackPano();
		if (packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			return;
		}

		RvDepthBufferPano db = packPano.getBestDepthBufferNow(false);
		if (db == null) {
			Rvlog.logger.debug("Depth buffer non disponible!");
			return;
		}
        

		// Color falls back to the intensity image. srcImgBuffer can still be null if neither image
		// is ready.
		ImageResource colorBuffer = packPano.getResource(LocImageType.HIGH_RES_COLOR);
		BufferedImage srcImgBuffer = colorBuffer.getIfReady();
		if (srcImgBuffer == null) {
			ImageResource intensityBuffer = packPano.getResource(LocImageType.HIGH_RES_BW);
			srcImgBuffer = intensityBuffer.getIfReady();
		}

		// Without an app state, STANDARD quality is used.
		IRvPointQualityFilter pointQualityFilter = (appState() != null) ? appState().getCurrentRequestedPointQuality() : RvDepthBuffer.DepthBufferPointQuality.STANDARD;
		int searchResolution = granularity;

		List<IRvSpatialIndexingRecord> records = 
			db.getPointsInsideGeometry(srcImgBuffer, 
		                               packPano.imageMargin(), 
									   null, 
									   matDepthToData(), 
		                               insideVolumes, 
									   outsideVolumes, 
									   searchResolution, 
									   pointQualityFilter, 
									   getRelatedProject());

		if (!RvUtil.isNullOrEmpty(records))
			recordsInside.addAll(records);
	}

	
	@Override
	public IRvSpatialIndexingRecord getPickedPoint(Points.Point3d eye,
			Vectors.Vector3d direction, 
			double distanceToPivotMin, double distanceToPivotMax,
			float neighborhoodRadiusAt1meterRange,
			boolean bFilteredWithMask, int filterMask,
			int pickShape, RvLocator locator, boolean bOnlyDisplayedNodes,
			List<RegionContainer> insideVolumes,
			IRvRegion.IntersectMode intersectMode, 
			List<RegionContainer> outsideVolumes,
			Predicate<IRvSpatialIndexingRecord> layerPredicate)
	{
		// Only this locator, or no locator filter, can be searched.
		if (locator != null && locator != this)
			return null;
		
		// The depth buffer is indexed by direction from the scan center, so the eye must lie
		// within 0.1 of it.
		double distTolerance = 1.0/10;
		if (RvUtilGeom.distance(eye, getCenter()) > distTolerance) {
			Rvlog.logger.error("IMPOSSIBLE DE FAIRE UNE RECHERCHE OPTIMISEE DANS LE DEPTH BUFFER");
			return null;
		}

		RvLocatorResourcePack pack = getPack();
		if (pack == null)
			return null;
		
		return pack.getRecord(direction, insideVolumes, intersectMode, outsideVolumes, layerPredicate);
        }
	
	

	
	


    public double calculateLimitLattitudeAngleRadian(LocImageType bestImageTypeByMode) {
        // 0 when there is no pack.
        return (getPack() == null) ?
                0.0 :
                getPack().calculateLimitLattitudeAngleRadian(bestImageTypeByMode);
    }

    

	@Nullable
	public Points.Point3d pickNearestPoint(IRvPointQualityFilter filterPointquality, Vectors.Vector3d clickedDirectionInLocatorSystem) {
		if (!hasDepthBuffer())
			return null;

		RvPatchableDepthBufferPano pdb = getBestPickDB();
        if (pdb == null)
            return null;
		
		// The probe point lies one direction-length from the position. The neighbor chosen is the
		// one with the smallest angle seen from the center.
		Points.Point3d pointInSight = RvUtilGeom.additionne(position(), clickedDirectionInLocatorSystem);
				
		List<Points.Point3d> points = pdb.getNeighborPoints(matDepthToData(), matDataToDepth(), pointInSight, filterPointquality);
		if (RvUtil.isNullOrEmpty(points))
			return null;
				
		Points.Point3d eye = getCenter();
		return RvUtilPointCloud.getAngularClosestPoint(points, null, eye, pointInSight, null);
	}
	
	
	@Nullable
	private RvPatchableDepthBufferPano getBestPickDB() {
		// Precise picking prefers the patched buffer and falls back to the Z variant when that
		// buffer is null.
		if (RvGraphicalSettings.isPrecisePicking()) {
			RvPatchableDepthBufferPano pdb = getPatchedDB();
            if (pdb != null)
                return pdb;
		} 
        
        return getPatchedDBZ();
	}

	public String getNameWithoutSpecialCharacters() {
		return getStringWithoutSpecialCharacters(name());
    }
    
	public String getSurveyNameWithoutSpecialCharacters() {
		return getStringWithoutSpecialCharacters(getSurveyName());
	}
	
    public static String getStringWithoutSpecialCharacters(String str) {
        // Only '-', '_' and '.' are removed, then whitespace is trimmed. Example: "A-1_b.c "
        // becomes "A1bc". A null string throws.
        return str.replace("-", "").replace("_", "").replace(".", "").trim();
    }
	
    public static int getNumColorLocators(List<RvLocator> locs) {
        int iTotal = 0;
        for(RvLocator loc : locs)
            if (loc.hasAnyColor())
                iTotal++;
        
        return iTotal;
    }
	
	public boolean hasAnyColor() {
		// True only when a pack exists and reports a high-resolution color type.
		LocImageType type = (this.getPack() != null) ? 
				this.getPack().getBestImageTypeBySize(LocImageType.HIGH_RES_COLOR, true) :
				null;
		if (type != null)
			return true;
		
		return false;
	}


	
	public boolean filtrerPointsRasantsOuLimiteCouleur(
            boolean isSkimFilteringRequested, 
            float distanceDeReference,
            float gradiantNormRatioWrtCurrDistance_MaxValueAllowed,
            float gradiantThresholdPower,
            Consumer<String> textAreaLog_NullIfNotNeeded, 
            RvDepthBuffer.DepthBufferVersion depthBuffVersion,
            int colMin,
            int colMax
	)	{
        return (getPack() == null) ?
                false :
                getPack().filtrerPointsRasantsOuLimiteCouleur(
                        isSkimFilteringRequested, 
                        distanceDeReference, 
                        gradiantNormRatioWrtCurrDistance_MaxValueAllowed, 
                        gradiantThresholdPower, 
                        textAreaLog_NullIfNotNeeded, 
                        depthBuffVersion, 
                        colMin, 
                        colMax);
	}
	
	
	public boolean flattenPatchedImages() {
		return getPack().flattenPatchedImages();
	}

	public static Predicate<Path> filePathFilter() {
        return RvLocator::isLocator;
    }

	public static Predicate<String> fileNameFilter() {
		return RvLocator::isLocator;
	}

    private static boolean isLocator(String fileName) {
        // The match ignores case, so "scan.LOC" is accepted.
        return FilenameUtils.isExtension(fileName.toLowerCase(), "loc");
    }

    private static boolean isLocator(Path p) {
        return isLocator(p.getFileName().toString());
    }
	
	public Path getDemoCampPath() {
		RvProject project = getRelatedProject();
		// Null when no project is related.
		return (project == null) ?
				null :
				project.getDemoCampPath();
	}

	
	// Tags go out as byte index pairs, short index pairs, or a key index followed by the raw value.
	public ByteArrayOutputStream writeToCache(List<String> sortedKeys, List<String> sortedValues) throws IOException
	{
		// Layout, in order: the path as modified UTF-8, three one-byte counts (small, medium,
		// unique), the small pairs, the medium pairs, then the unique entries. A reader must
		// consume the sections in exactly this order.
		ByteArrayOutputStream ret = new ByteArrayOutputStream(512);
		DataOutputStream data = new DataOutputStream(ret);
		
        List<Points.Point2i> smallValues = new ArrayList<>(m_tagMap.size());
        List<Points.Point2i> mediumValues = new ArrayList<>();
        List<IntString> uniqueValues = new ArrayList<>();

        // Entries within each group follow HashMap iteration order, not key order. The indices
        // give each pair its meaning, not its position. Example: key index 3 with value index 300
        // goes to the medium group as 00 03 01 2C.
        m_tagMap.forEach((key, value) -> {
            int keyIdx = sortedKeys.indexOf(key);
            int valueIdx = sortedValues.indexOf(value);
            // A value missing from sortedValues is stored raw. A value found there is stored by
            // index, as one byte each when both indices are below 256, otherwise as two big-endian
            // shorts.
            if (valueIdx < 0)
                uniqueValues.add(new IntString(keyIdx, value));
            else if (keyIdx < 256 && valueIdx < 256)
                smallValues.add(new Points.Point2i(keyIdx, valueIdx));
            else
                mediumValues.add(new Points.Point2i(keyIdx, valueIdx));
        });
        
		data.writeUTF(RvUtilFile.convertDelimsUnix(shortPath()));
		
		// DataOutputStream.write(int) keeps only the low eight bits, so each count takes a single
		// byte.
		data.write(smallValues.size());
		data.write(mediumValues.size());
		data.write(uniqueValues.size());
		
		for (Points.Point2i dataPoint : smallValues) {
			data.write(dataPoint.x);
			data.write(dataPoint.y);
		}
		
		for (Points.Point2i dataPoint : mediumValues) {
			data.writeShort(dataPoint.x);
			data.writeShort(dataPoint.y);
		}
		
		for (IntString dataPoint : uniqueValues) {
			data.writeShort(dataPoint.key);
			// writeUTF throws UTFDataFormatException if the encoded value exceeds 65535 bytes.
			data.writeUTF(dataPoint.value);
		}
		
		return ret;
	}



	


    public double getNorthAngleRad() {
        Vectors.Vector3d axisXRealWorld = RvTransformations.getMotorToReal(this.axisX());
        Vectors.Vector3d axisYRealWorld = RvTransformations.getMotorToReal(this.axisZ());
        RvTransformations.getMotorToReal(this.axisY());
        
        // The signs of the two components pick the quadrant. acos covers [0, PI], asin covers
        // [-PI/2, 0) for the fourth quadrant, and asin(-sin) + PI covers (PI, 3PI/2] for the
        // third.
        double cosT = axisXRealWorld.x;
        double sinT = axisYRealWorld.x;
        double angleT = 0;
        
        if (cosT >= 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT < 0 && sinT >= 0) {
            angleT = Math.acos(cosT);
        } else if (cosT >= 0 && sinT < 0) {
            angleT = Math.asin(sinT);
        } else {
            angleT = Math.asin(-1 * sinT) + Math.PI;
        }


        final double PI_OVER_TWO = Math.PI / 2;
        // The angle is measured from the left image edge. Example: cosT = 1 and sinT = 0 give
        // angleT = 0, so the result is 3PI/2 (about 4.712).
        double angleBordGaucheRad = PI_OVER_TWO * 3 - angleT;

   
      
        if (getPackPano() != null)
             angleBordGaucheRad += imageDeltaRotation();
        
        // Java's % keeps the dividend's sign, so the result lies in (-2PI, 2PI), not [0, 2PI).
        return angleBordGaucheRad % (Math.PI * 2);
    }
	
    public boolean hasOwners() {
        return !m_ownersLocator.isEmpty();
    }


    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of(LocatorProperty.values());
    }

    // Cases are the constants' zero-based declaration positions in each property enum.
    @Override
    public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
        RvDENode.NodeProperty propNode = prop.as(RvDENode.NodeProperty.class);
        // The enums are checked in this order, and the first one prop converts to decides the
        // result. Reordering enum constants changes which properties are editable.
        if (propNode != null)
            switch (propNode.ordinal()) {
                case 3:
                case 5: return IProperty.EditableState.ENABLED;
		default: return IProperty.EditableState.READ_ONLY;
            }
        
        RvDEBase.BaseProperty propBase = prop.as(RvDEBase.BaseProperty.class);
	if (propBase != null)
            switch (propBase.ordinal()) {
                case 0:	    return (isEditable()) ?
									IProperty.EditableState.ENABLED :
									IProperty.EditableState.READ_ONLY;

                case 6:    return (isLocked()) ? 
                                            IProperty.EditableState.READ_ONLY :
                                            IProperty.EditableState.ENABLED;
                default:
			return IProperty.EditableState.READ_ONLY;
            }
	
	RvDEElement.ElementProperty propElement = prop.as(RvDEElement.ElementProperty.class);
	if (propElement != null)
            switch (propElement.ordinal()) {
		case 3:	return (isLocked()) ? 
						IProperty.EditableState.READ_ONLY :
						IProperty.EditableState.ENABLED;

		default: return IProperty.EditableState.READ_ONLY;
            }
	RvDEItem.ItemProperty propItem = prop.as(RvDEItem.ItemProperty.class);
	if (propItem != null)
            switch (propItem.ordinal()) {
                case 4: return (isEditable()) ?
                                    IProperty.EditableState.ENABLED :
                                    IProperty.EditableState.READ_ONLY;
		default: return IProperty.EditableState.READ_ONLY;
            }
		
	LocatorProperty propPov = prop.as(LocatorProperty.class);
        if (propPov == null)
	    return IProperty.EditableState.READ_ONLY;

	switch (propPov.ordinal()) {
            case 6: return (isEditable()) ?
                                    IProperty.EditableState.ENABLED :
                                    IProperty.EditableState.READ_ONLY;
            // Editable only for an incomplete locator while MSCREATOR is available.
            case 28: return isIncomplete() && Feature.MSCREATOR.isAvailable() ?
                                            IProperty.EditableState.ENABLED :
                                            IProperty.EditableState.READ_ONLY;
            // Editable only when MSCREATOR is available and the locator is UHD or incomplete.
            case 40: return (!isUHD() && !isIncomplete()) || !Feature.MSCREATOR.isAvailable() ?
                                            IProperty.EditableState.READ_ONLY :
                                            IProperty.EditableState.ENABLED;
            default:
		return IProperty.EditableState.READ_ONLY;
        }
    }

}
