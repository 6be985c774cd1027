package orys.orga;

import algo.detection.RvAlgoDetectionHelperRectangle2D;
import algo.detection.RvAlgoRectangleDetection;
import algo.detection.RvDetectionFactory;
import algo.detection.RvDetectionListener;

import app.site.RvSiteStructure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import orys.object.RvElementGCItem;
import orys.view.platines.RvElementGCStructure;

import pov.RvLocator;

import tasks.taskmanager.RvTaskManager;

import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3f;

import util.images.RvGradiantPalette;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

/**
 * Settings and shared services of the civil-works elements (anchor plates, rails, holes, sleeves):
 * the tolerances of the compliance criteria, the detection parameters, the element structures
 * open in the element frame, the couples and links between elements, the browser and export
 * tables. Lengths are in metres, angles in radians.
 */
public final class RvDUS
{
	private RvDUS() {}

	// ---- groups the imported elements go to, under the DacElements system group
	public static String platinesRootGroupName = "Platines";
	public static String railsRootGroupName = "Rails";
	public static String tremiesRootGroupName = "Tremies";
	public static String fourreauxRootGroupName = "Fourreaux";
	public static String sleevesRootGroupName = "Sleeves";

	/** one manager per element family open in the element frame: "FAMILY" and "STRUCTURE" */
	public static final List<RvConfigurationManager> elementGCStructures = new CopyOnWriteArrayList<>();
	/** detection parameters shared by the element browsers */
	public static RvConfigurationManager paramManager = new RvConfigurationManager();

	// ---- display
	public static boolean displayTheoric = true;
	/** colours of the plane offsets, from -5 cm (magenta) to +5 cm (magenta) */
	public static RvGradiantPalette defaultOffsetPalette = new RvGradiantPalette(-0.05f, -0.03f, -0.015f, 0f, 0.015f, 0.03f, 0.05f);

	// ---- compliance tolerances
	public static double offsetPositionPlaneAllowed = 0.02;
	public static double offsetPositionPlaneAllowedRail = 0.01;
	public static double offsetPositionNormalAllowedMin = -0.01;
	public static double offsetPositionNormalAllowedMax = 0.01;
	public static double offsetAngleNormalAllowed = Math.toRadians(2.0);
	public static double offsetAnglePlaneAllowed = Math.toRadians(2.0);
	public static double offsetSpacingCoupleRailAllowed = 0.005;
	public static double angleParallelismCoupleRailAllowed = Math.toRadians(1.0);
	public static double offsetPlaneityCoupleRailAllowed = 0.005;
	public static double offsetSlopeAsBuilt = 0.01;
	public static double offsetSlopeAsPlanned = 0.01;
	public static double offsetSurfacePlaneityAllowed = 0.005;
	public static double misalignmentRatioAllowed = 0.01;
	public static double structureComplianceDeltaMaxAllowed = 0.1;
	public static double sleeveSlopeToleranceRatio = 0.02;
	public static double sleeveSlopeToleranceMaxAllowed = 0.01;
	public static double fourreauToleranceUV = 0.02;
	public static double fourreauToleranceN = 0.02;
	public static double cosAcceptableAngularDeviation = Math.cos(Math.toRadians(5.0));

	// ---- detection
	public static boolean bHighQuality = false;
	public static boolean saveIntermediaryResults = false;
	public static boolean isDetectionUsingImageByDefault = true;
	public static boolean bAdjustIntensitiesWhenHighQuality = true;
	public static boolean isgenerateGradient_POC = false;
	public static double generateGradient_POC_MIN = -0.05;
	public static double generateGradient_POC_MAX = 0.05;
	public static int nbMaxAttachedLocatorsAllowed = 3;
	public static double cosMax = 0.2;
	public static double maxDist = 30.0;
	public static int maxTextureSizeAllowed = 4096;
	/**
	 * the pixel of an element's image (RvElementGCItem's detection helper), kept by an ordinary
	 * detection (RvAlgoRectangleDetection takes it when not in high quality): that of the algorithm
	 * settings' ordinary textures, no finer than the scans' point spacing (at 1 mm the image of a
	 * scan at 2 or 4 mm is mostly holes and no plate is found)
	 */
	public static double precisionTextureWhenHighQuality = 0.005;
	public static double searchAreaThickness = 0.1;
	public static int localNormalCalculationNbPointsMin = 20;
	public static double localNormalCalculationRadiusRatio = 0.5;
	public static double resolutionScan = 0.005;
	public static double gridInitialCellSizeWRTprecisionScanRatio = 2.0;
	public static double gridDensityRatioMinAllowed = 0.3;
	public static int gridDensityCalculationSearchRange = 2;
	public static int colorDeviationNeighborhoodRangeInGrid = 2;
	public static int colorDeltaAllowed = 30;
	public static int colorDeviationAllowed = 20;
	public static double intensityAdjustPercentThreshold = 0.05;
	public static double boundingRectangleMinSize = 0.05;
	public static double fitToPointCloudEcartZAccepte = 0.01;
	public static double fitToPointCloudBorderSize_platine = 0.01;
	public static double fitToPointCloudBorderSize_rail = 0.01;
	public static double fitToPointCloudBandeExterne_rail = 0.03;
	public static int densityMinInHistogramSearch = 10;
	public static double searchThicknessInflateRatio = 1.5;
	public static double searchThicknessInflateValueDefault = 0.05;
	public static double surfaceThreshold = 0.5;

	public static double embeddingAreaRatioU_platine = 1.5, embeddingAreaRatioV_platine = 1.5;
	public static double innerAreaRatioU_platine = 0.8, innerAreaRatioV_platine = 0.8;
	public static double embeddingAreaRatioU_rail = 1.2, embeddingAreaRatioV_rail = 2.0;
	public static double innerAreaRatioU_rail = 0.9, innerAreaRatioV_rail = 0.6;
	public static double embeddingAreaRatioU_tremie = 1.3, embeddingAreaRatioV_tremie = 1.3;
	public static double innerAreaRatioU_tremie = 0.9, innerAreaRatioV_tremie = 0.9;

	public static boolean smudge_default = false, smudge_platines = true, smudge_rails = true, smudge_sleeves = false;
	public static int smudgeRange_default = 2, smudgeRange_platines = 2, smudgeRange_rails = 2, smudgeRange_sleeves = 2;
	public static double smudgeHoleRatio_default = 0.5, smudgeHoleRatio_platines = 0.5, smudgeHoleRatio_rails = 0.5,
			smudgeHoleRatio_sleeves = 0.5;
	public static int smudgeHoleRangeInflator_default = 1, smudgeHoleRangeInflator_platines = 1, smudgeHoleRangeInflator_rails = 1,
			smudgeHoleRangeInflator_sleeves = 1;

	// ---- tables: columns as "header: ..., field: ..., width: ..."
	public static String[] exportTableStructure = {
		"header: Reference, field: getUniqueReference", "header: Family, field: getEnhancedDetailedFamily",
		"header: Status, field: getUniqueRefWorkflowStatus", "header: dX (mm), field: getStringUniqueRefDACNoUnit#ASK_DELTA_X_MILLI",
		"header: dY (mm), field: getStringUniqueRefDACNoUnit#ASK_DELTA_Y_MILLI", "header: dZ (mm), field: getStringUniqueRefDACNoUnit#ASK_DELTA_Z_MILLI",
		"header: Compliance, field: getStringUniqueRefDACNoUnit#ASK_SC_NOT_ALL_OK" };
	public static String[] sleeveExportTableStructure = {
		"header: Reference, field: getUniqueReference", "header: Family, field: getEnhancedDetailedFamily",
		"header: Status, field: getUniqueRefWorkflowStatus", "header: dU (mm), field: getUniqueRefValueDACNoUnit#ASK_DELTA_U_MILLI",
		"header: dV (mm), field: getUniqueRefValueDACNoUnit#ASK_DELTA_V_MILLI",
		"header: Compliance, field: getUniqueRefValueDACNoUnit#ASK_SC_NOT_ALL_OK" };

	/** the compliance criteria checked for each family */
	private static final Map<String, List<String>> s_criteria = new HashMap<>();
	static
	{
		// the surface planeity is no criterion of a plate (RvPlatineAncrageItem's own list has none): its
		// status is only set by hand, in a list column that the element frame does not show
		s_criteria.put("PLATINE ANCRAGE", Arrays.asList("POSITION_U", "POSITION_V", "POSITION_N", "ANGLE_N"));
		s_criteria.put("RAIL", Arrays.asList("POSITION_U", "POSITION_V", "POSITION_N", "ANGLE_N"));
		s_criteria.put("COUPLE RAIL", Arrays.asList("POSITION_U", "POSITION_V", "POSITION_N", "ANGLE_N", "OFFSET_SPACING",
				"ANGLE_PARALLELISM", "OFFSET_PLANEITY"));
		s_criteria.put("SLEEVE", Arrays.asList("POSITION_U", "POSITION_V", "POSITION_N", "SLOPE_AS_PLANNED"));
		s_criteria.put("FIXED POINT SLEEVE", Arrays.asList("POSITION_U", "POSITION_V", "POSITION_N"));
		s_criteria.put("TREMIE", Arrays.asList("POSITION_U", "POSITION_V"));
		s_criteria.put("FOURREAU", Arrays.asList("POSITION_U", "POSITION_V"));
	}

	// ======================================================================================
	//                                      tolerances
	// ======================================================================================

	/** @return the allowed offset in the element's plane; rails are placed more tightly. */
	public static double getOffsetPositionPlaneAllowed(String structuralType)
	{
		return "RAIL".equalsIgnoreCase(structuralType) ? offsetPositionPlaneAllowedRail : offsetPositionPlaneAllowed;
	}

	/** @return the allowed [min, max] offset along the element's normal. */
	public static Point2d getOffsetPositionNormalAllowed(String structuralPosition)
	{
		return new Point2d(offsetPositionNormalAllowedMin, offsetPositionNormalAllowedMax);
	}

	/** @return the allowed misalignment range of an element of the given length, ±ratio.length. */
	public static Point2d getMisalignmentThresholdRange(double lengthU)
	{
		double t = Math.abs(misalignmentRatioAllowed * lengthU);
		return new Point2d(-t, t);
	}

	/** @return "min / max mm" of a range in metres, "" for none. */
	public static String metricRangeAllowedStr(Point2d range)
	{
		if (range == null)
			return "";
		return Math.round(range.x * 1000) + " / " + Math.round(range.y * 1000) + " mm";
	}

	/** @return the criteria checked for the family, empty for an unknown family. */
	public static List<String> getConcernedCriteria(String family)
	{
		List<String> criteria = family == null ? null : s_criteria.get(family.toUpperCase());
		return criteria == null ? Collections.emptyList() : criteria;
	}

	/** @return true when the criterion is checked for the element's family. */
	public static boolean criteriaConcernsElement(String fieldKey, RvElementGCItem item)
	{
		return item != null && getConcernedCriteria(item.getEnhancedDetailedFamily()).contains(fieldKey);
	}

	public static boolean askedKeyIsCriteriaCompliance(String key) { return new RvComplianceRequestDUS(key).askCompliance; }

	public static boolean askedKeyIsGlobalCompliance(String key) { return new RvComplianceRequestDUS(key).askFullCompliance; }

	public static boolean askedKeyIsLocalization(String key) { return "IF_LOCALIZED".equals(new RvComplianceRequestDUS(key).fieldKey); }

	public static boolean askedKeyIsMilli(String key) { return new RvComplianceRequestDUS(key).milli; }

	public static boolean askedKeyIsAngle(String key) { return new RvComplianceRequestDUS(key).isAngle; }

	// ======================================================================================
	//                                  elements, couples, links
	// ======================================================================================

	private static Map<RvElementGCItem, RvElementGCItem> s_mapCouples = null;

	/** @return every element of the structures open in the element frame. */
	public static List<RvElementGCItem> getAllElements()
	{
		List<RvElementGCItem> all = new ArrayList<>();
		for (RvConfigurationManager mgr : elementGCStructures)
		{
			Object struct = mgr.getConfigurationItem("STRUCTURE");
			if (struct instanceof RvElementGCStructure)
				all.addAll(((RvElementGCStructure) struct).getItemsFlatList());
		}
		return all;
	}

	/** The elements changed: the couples are looked for again when next asked. */
	public static synchronized void setMapCouplesElemsIsDirty()
	{
		s_mapCouples = null;
	}

	/**
	 * @return the other element with the same unique reference and the same kind (the second rail
	 *         of a couple, the other face of a sleeve), or null
	 */
	public static synchronized RvElementGCItem getCoupledElement(RvElementGCItem item)
	{
		if (item == null)
			return null;
		if (s_mapCouples == null)
		{
			s_mapCouples = new HashMap<>();
			Map<String, List<RvElementGCItem>> byRef = new HashMap<>();
			for (RvElementGCItem elem : getAllElements())
				byRef.computeIfAbsent(elem.getClass().getName() + "|" + elem.getUniqueReference(), k -> new ArrayList<>()).add(elem);
			for (List<RvElementGCItem> same : byRef.values())
				if (same.size() == 2)
				{
					s_mapCouples.put(same.get(0), same.get(1));
					s_mapCouples.put(same.get(1), same.get(0));
				}
		}
		return s_mapCouples.get(item);
	}

	/** @return the elements carrying the given "metaElementId" metadata, null when none. */
	public static List<RvElementGCItem> getLinkedElements(String metaElementId)
	{
		if (metaElementId == null)
			return null;
		List<RvElementGCItem> linked = new ArrayList<>();
		for (RvElementGCItem elem : getAllElements())
			if (metaElementId.equals(elem.getMetadata("metaElementId")))
				linked.add(elem);
		return linked.isEmpty() ? null : linked;
	}

	/**
	 * The stations that see an element best: those on the side its normal points to (or on both
	 * sides, when none is), within {@link #maxDist}, nearest first, at most nbMax. With rooms given,
	 * the stations whose "local" metadata names one of them come first.
	 */
	public static ArrayList<String> getBestVisibleLocators(String elementName, Point3f anchor, Vector3f normal, List<String> locals,
			int nbMax, RvSiteStructure structure, RvMessageManager messageMgr)
	{
		ArrayList<String> names = new ArrayList<>();
		if (structure == null || anchor == null)
			return names;
		List<RvLocator> candidates = new ArrayList<>();
		for (RvLocator loc : structure.allLocatorsFlatList(false))
		{
			Point3d c = loc.getCenter();
			if (c == null)
				continue;
			double dx = c.x - anchor.x, dy = c.y - anchor.y, dz = c.z - anchor.z;
			double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (dist > maxDist || dist == 0)
				continue;
			if (normal != null && normal.length() > 0 && (dx * normal.x + dy * normal.y + dz * normal.z) / (dist * normal.length()) < cosMax)
				continue;
			candidates.add(loc);
		}
		Comparator<RvLocator> byDistance = Comparator.comparingDouble(l -> l.getCenter().distance(new Point3d(anchor.x, anchor.y, anchor.z)));
		Comparator<RvLocator> order = byDistance;
		if (locals != null && !locals.isEmpty())
			order = Comparator.<RvLocator, Boolean> comparing(l -> !locals.contains(l.getStringMetadata("local"))).thenComparing(byDistance);
		candidates.sort(order);
		for (RvLocator loc : candidates)
		{
			if (names.size() >= nbMax)
				break;
			names.add(loc.name());
		}
		if (names.isEmpty() && messageMgr != null)
			messageMgr.logMessage("visibility", "No station sees " + elementName);
		return names;
	}

	// ======================================================================================
	//                                      detection
	// ======================================================================================

	public static void addDetectionListener(RvDetectionListener listener)
	{
		RvDetectionFactory.addDetectionListener(listener);
	}

	/**
	 * A task running, element after element, the actions asked for it: "GENERATE BOUNDING
	 * RECTANGLE DATA" (or its " 0" / " 1" variants for two-sided elements), then "AUTODETECT".
	 *
	 * @return null when there is nothing to do
	 */
	public static RvTaskManager createAutoDetectionTask(List<RvElementGCItem> elementsGC, List<RvConfigurationManager> actionsToPerform,
			String acquisitionKey, RvConfigurationManager paramManager, RvMessageManager messageMgr)
	{
		if (elementsGC == null || elementsGC.isEmpty())
			return null;
		List<Runnable> milestones = new ArrayList<>();
		for (int i = 0; i < elementsGC.size(); i++)
		{
			final RvElementGCItem elem = elementsGC.get(i);
			final RvConfigurationManager actions = actionsToPerform.get(i);
			milestones.add(() -> runActions(elem, actions, acquisitionKey, paramManager, messageMgr));
		}
		return new RvTaskManager(milestones);
	}

	private static void runActions(RvElementGCItem elem, RvConfigurationManager actions, String acquisitionKey,
			RvConfigurationManager paramManager, RvMessageManager messageMgr)
	{
		RvConfigurationManager params = elem.getDetectionEntryParameters(acquisitionKey, paramManager);
		RvAlgoDetectionHelperRectangle2D helper = (RvAlgoDetectionHelperRectangle2D) params.getConfigurationItem("HELPER");
		if (helper == null)
			return;
		boolean[] sides = { actions.getBoolean("GENERATE BOUNDING RECTANGLE DATA 0", false),
			actions.getBoolean("GENERATE BOUNDING RECTANGLE DATA 1", false) };
		boolean bGenerate = elem.isTwoSided() ? (sides[0] || sides[1]) : actions.getBoolean("GENERATE BOUNDING RECTANGLE DATA", false);
		if (bGenerate)
		{
			RvAlgoDetectionHelperRectangle2D[] results = RvAlgoRectangleDetection.generateBoundingRectangleDataFromSpatialIndex_twoSided(helper,
					false, 0, new HashMap<>(), densityMinInHistogramSearch, searchThicknessInflateRatio, searchThicknessInflateValueDefault,
					elem.isTwoSided(), false, "", 0, surfaceThreshold, bHighQuality, precisionTextureWhenHighQuality,
					elem.isTwoSided() ? sides : new boolean[] { true, false });
			RvAlgoDetectionHelperRectangle2D generated = results == null ? null
					: results[0] != null ? results[0] : (results.length > 1 ? results[1] : null);
			if (generated != null)
			{
				elem.updateTheoricDataManager(generated, true);
			}
			else if (messageMgr != null)
				messageMgr.logMessage(elem.getName(), "no bounding data generated");
		}
		if (actions.getBoolean("AUTODETECT", false))
		{
			RvAlgoRectangleDetection.autodetect(helper, new HashMap<>(), densityMinInHistogramSearch, bHighQuality,
					precisionTextureWhenHighQuality, messageMgr);
			if (helper.autodetectStatus)
				applyDetection(elem, helper);
		}
	}

	/**
	 * Hands a detection result to its element: the detected rectangle as its real data, the
	 * minimum bounding rectangle as its fit results ("PROCESSED", "MBR", corners stored as
	 * -x z y), and the bounding data (texture, point buffer) that fitting reads.
	 */
	private static void applyDetection(RvElementGCItem elem, RvAlgoDetectionHelperRectangle2D helper)
	{
		StringBuilder mbr = new StringBuilder();
		for (Point3d P : helper.minimumBoundingRectangle)
			mbr.append(mbr.length() == 0 ? "" : " ").append(-Math.round(P.x * 1000) / 1000.0).append(' ')
					.append(Math.round(P.z * 1000) / 1000.0).append(' ').append(Math.round(P.y * 1000) / 1000.0);
		elem.fitAlgoDataManager().setConfigurationItem("PROCESSED", "1");
		elem.fitAlgoDataManager().setConfigurationItem("MBR", mbr.toString());
		elem.processFitAlgoData_DUM();
		elem.setCalculatedData_DUM(helper.detectedRectangleCartesian, helper.detectedRectangleWidth, helper.detectedRectangleHeight,
				helper.srcLocator);
		elem.makeShapeObsolete();
		elem.updateTheoricDataManager(helper, true);
		elem.fireEvent(app.deitem.RvDEItemEvent.Type.RECALCULATE_SHAPE, false);
	}

	// ======================================================================================
	//                                  browser tables
	// ======================================================================================

	public static String[] browserTableStructure(String browserType)
	{
		if ("sleeveBrowser".equals(browserType))
			return new String[] { "header: Name, field: name, width: 160", "header: Status, field: getUniqueRefWorkflowStatus, width: 90",
				"header: dU, field: getUniqueRefValueDACNoUnit#ASK_DELTA_U_MILLI, width: 60",
				"header: dV, field: getUniqueRefValueDACNoUnit#ASK_DELTA_V_MILLI, width: 60",
				"header: Compliance, field: getUniqueRefValueDACNoUnit#ASK_SC_NOT_ALL_OK_SHORTSTRING, width: 60",
				"header: Comments, field: comments, width: 200" };
		return new String[] { "header: Name, field: name, width: 160", "header: Status, field: getUniqueRefWorkflowStatus, width: 90",
			"header: dX, field: getStringUniqueRefDACNoUnit#ASK_DELTA_X_MILLI, width: 60", "header: dY, field: getStringUniqueRefDACNoUnit#ASK_DELTA_Y_MILLI, width: 60",
			"header: dZ, field: getStringUniqueRefDACNoUnit#ASK_DELTA_Z_MILLI, width: 60",
			"header: Compliance, field: getStringUniqueRefDACNoUnit#ASK_SC_NOT_ALL_OK_SHORTSTRING, width: 60", "header: Comments, field: comments, width: 200" };
	}

	public static boolean browserTableIsSortable(String browserType) { return true; }

	public static int browserTableRowHeight(String browserType) { return 20; }

	public static ArrayList<RvConfigurationManager> browserTableTitleRenderer(String browserType) { return new ArrayList<>(); }

	public static RvConfigurationManager browserTableRendererManager(String browserType) { return new RvConfigurationManager(); }

	/** @return the filter conditions, ';'-separated, or null for the frame's defaults */
	public static String browserTableFilterConditions(String browserType) { return null; }
}
