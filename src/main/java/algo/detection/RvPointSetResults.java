/*
 * Groups point records taken from spatial indexes by index helper and then by locator id, counts
 * them, and ranks locators by how many points each one contributes. Both setPoints overloads reset
 * the state and then call compile, which fills nbRecords, the per-locator totals and the sorted
 * list. calculateHistogramData must run afterwards: it expresses every point in a plane's local
 * frame and builds, for each locator and for all points together, a histogram of the local Z
 * offset. getPointsInsideHistogramInterval and getCentricMeanIntensityMap read the per-locator
 * data that call stores.
 */
package algo.detection;

import algo.segmentation.RvSlabArea;

import app.project.RvProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Function;

import pov.RvLocator;

import settings.RvAlgoSettings;

import tuples.Points.Point2i;

import util.gen.RvHistogram;
import util.gen.RvTriplet;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

public class RvPointSetResults
{
	/**
	 * Locators with their point count and their share of all counted points, in descending count
	 * order, after the threshold filter in getSortedInfluenceLocatorList; compile rebuilds it.
	 */
	private List< RvTriplet< RvLocator, Integer, Double > > globalSortedList;
	
	/**
	 * Records keyed by helper, then by record id. The order inside each list matters, because the
	 * per-locator distance arrays are filled in that same order and are later matched to the
	 * records by position.
	 */
	private Map< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > pointsPerLocatorPerSIH;
	
	/**
	 * Total records per locator summed over all helpers, so one locator seen through two helpers
	 * gets a single combined count.
	 */
	private HashMap< RvLocator, Integer > globalInfluenceLocators;
	
	/**
	 * Set only by calculateHistogramData, so both histograms stay null until that call has been
	 * made once.
	 */
	private RvHistogram globalHistogram;
	private RvHistogram globalPicHistogram;
	
	/**
	 * Per helper and locator id, holds the "histoMgr", "distancesSigneesFromTheoricPlane" and
	 * "centricMeanIntensity" items written by calculateHistogramData.
	 */
	private Map< RvSpatialIndexingHelper, Map< Integer, RvConfigurationManager > > histogramManager;

	public List< RvTriplet< RvLocator, Integer, Double > > getGlobalSortedList()
	{
		return globalSortedList;
	}

	public Map< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > getPointsPerLocatorPerSIH()
	{
		return pointsPerLocatorPerSIH;
	}

	public RvHistogram getGlobalHistogram()
	{
		return globalHistogram;
	}

	public RvHistogram getGlobalPicHistogram()
	{
		return globalPicHistogram;
	}

	/**
	 * Value counted by compile, or zero when setPoints got null or empty input.
	 */
	public int getNbPoints()
	{
		return nbRecords;
	}

	public RvPointSetResults( List< RvSpatialIndexingHelper > spatialIndexingHelpers,
			List< RegionContainer > insideTheseVolumes,
			Function< ? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord > mapper )
	{
		setPoints( spatialIndexingHelpers, insideTheseVolumes, mapper );
	}
	
	/**
	 * The given map is stored by reference, not copied, so maps returned by
	 * getPointsInsideHistogramInterval can be fed straight back in here.
	 */
	public RvPointSetResults( Map< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > lesPointsRetenusPerLocatorPerSIH )
	{
		setPoints( lesPointsRetenusPerLocatorPerSIH );
	}
	
	public void setPoints( List< RvSpatialIndexingHelper > spatialIndexingHelpers,
			List< RegionContainer > insideTheseVolumes,
			Function< ? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord > mapper )
	{
		globalSortedList = new ArrayList<>();
		pointsPerLocatorPerSIH = new HashMap<>();
		globalInfluenceLocators = new HashMap<>();
		histogramManager = new HashMap<>();
		// Clearing the plane keeps a plane from an earlier histogram run from being tied to the
		// new points.
		planeCartesian = null;
		
		// The state is reset before this check, so empty input leaves empty lists and maps.
		// compile is not run here, so nbRecords is reset to zero directly.
		if ( RvUtil.isNullOrEmpty( insideTheseVolumes ) || RvUtil.isNullOrEmpty( spatialIndexingHelpers ) )
		{
			nbRecords = 0;
			return;
		}
		
		// Gets the records inside the volumes for each helper, each record passed through mapper
		// before it is returned.
		Map< RvSpatialIndexingHelper, List< IRvSpatialIndexingRecord > > recordsPerSIH =
				RvUtilPointCloud.getPoints( insideTheseVolumes, spatialIndexingHelpers, null,
						2, false, 0, null, 0, mapper, null );
		
		pointsPerLocatorPerSIH = new HashMap<>();
		
		// Splits each helper's flat list by record id while keeping the order, e.g. ids 5, 5, 7
		// give {5: [r1, r2], 7: [r3]}.
		for ( Entry< RvSpatialIndexingHelper, List< IRvSpatialIndexingRecord > > entry : recordsPerSIH.entrySet() )
		{
			final RvSpatialIndexingHelper sih = entry.getKey();
			Map< Integer, List< IRvSpatialIndexingRecord > > lesPointsRetenusPerLocator = pointsPerLocatorPerSIH.get( sih );
			if ( lesPointsRetenusPerLocator == null )
			{
				lesPointsRetenusPerLocator = new HashMap<>();
				pointsPerLocatorPerSIH.put( sih, lesPointsRetenusPerLocator );
			}
			for ( IRvSpatialIndexingRecord record : entry.getValue() )
			{
				final int locid = record.getId();
				List< IRvSpatialIndexingRecord > lesPointsRetenusThisLocator = lesPointsRetenusPerLocator.get( locid );
				if ( lesPointsRetenusThisLocator == null )
				{
					lesPointsRetenusThisLocator = new ArrayList<>();
					lesPointsRetenusPerLocator.put( locid, lesPointsRetenusThisLocator );
				}
				lesPointsRetenusThisLocator.add( record );
			}
		}

		compile();
	}
	
	/**
	 * The map must not be null, since compile iterates it directly; null inner maps and null lists
	 * are tolerated and skipped.
	 */
	public void setPoints( Map< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > lesPointsRetenusPerLocatorPerSIH )
	{
		globalSortedList = new ArrayList<>();
		pointsPerLocatorPerSIH = new HashMap<>();
		globalInfluenceLocators = new HashMap<>();
		
		this.pointsPerLocatorPerSIH = lesPointsRetenusPerLocatorPerSIH;
		
		histogramManager = new HashMap<>();
		planeCartesian = null;

		compile();
	}
	
	private int nbRecords = 0;
	/**
	 * Totals every non-null list into nbRecords, which later sizes the global distance array. The
	 * influence map can hold fewer points than nbRecords, since it skips helpers without a project
	 * or site structure and ids with no locator.
	 */
	private void compile()
	{
		nbRecords = 0;
		for ( Entry< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > entry : pointsPerLocatorPerSIH.entrySet() )
		{
			final RvSpatialIndexingHelper SIH = entry.getKey();
			final Map< Integer, List< IRvSpatialIndexingRecord > > map = entry.getValue();
			if ( map == null ) continue;
			for ( Entry< Integer, List< IRvSpatialIndexingRecord > > entry2 : map.entrySet() )
			{
				final int locid = entry2.getKey();
				final List< IRvSpatialIndexingRecord > records = entry2.getValue();
				if ( records == null ) continue;
				nbRecords += records.size();
			}
		}
		
		// ** influence locator info **
		globalInfluenceLocators = computeInfluenceLocatorMap( pointsPerLocatorPerSIH );

		// ** global sort **
		globalSortedList = getSortedInfluenceLocatorList( globalInfluenceLocators );
	}
	
	private RvCartesianSystem planeCartesian;
	private double[] distancesSigneesFromPlane;
	/**
	 * Bins are centred on the plane. With sideHistoSize 10 and histoStep 0.01 there are 21 bins
	 * covering 0.21, valMin is -0.105, and bin 10 spans [-0.005, 0.005).
	 */
	public void calculateHistogramData(
			RvCartesianSystem cartesian, double histoStep,
			int sideHistoSize, int integralRange,
			double centericLengthU, double centericLengthV )
	{
		// With no records nothing is rebuilt, so histogramManager keeps its state from setPoints
		// and the global histograms keep any earlier values.
		if ( nbRecords == 0 ) return;
		
		planeCartesian = cartesian;
		
		final int histoSize = 2 * sideHistoSize + 1;
		final double fullRangeZ = histoStep * histoSize;
		final double valMin = - fullRangeZ / 2.0;
		
		// Filled in the same helper and locator order as the per-locator arrays. Null or empty
		// lists add nothing to nbRecords and are skipped below, so ctr ends exactly at nbRecords.
		distancesSigneesFromPlane = new double[ nbRecords ];
		int ctr = 0;
		
		histogramManager = new HashMap<>();
		
		for ( Entry< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > entry : pointsPerLocatorPerSIH.entrySet() )
		{
			final RvSpatialIndexingHelper sih = entry.getKey();
			
			Map< Integer, List< IRvSpatialIndexingRecord > > lesPointsRetenusPerLocator = entry.getValue();
			if ( lesPointsRetenusPerLocator == null ) continue;

			for ( Entry< Integer, List< IRvSpatialIndexingRecord > > entry2 : lesPointsRetenusPerLocator.entrySet() )
			{
				final int locid = entry2.getKey();
				final List< IRvSpatialIndexingRecord > ptsThisLocator = entry2.getValue();
				if ( RvUtil.isNullOrEmpty( ptsThisLocator ) ) continue;

				Rvlog.logger.debug( "" + locid + " => ptsThisLocator = " + ptsThisLocator.size() );

				// ** init **
				final double[] distancesSigneesFromPlaneThisLocator = new double[ ptsThisLocator.size() ];
				int ctrThisLocator = 0;
				int centricMeanIntensity = 0;
				int nb = 0;

				// ** collect val **
				for ( IRvSpatialIndexingRecord pt : ptsThisLocator )
				{
					final double x = pt.getX();
					final double y = pt.getY();
					final double z = pt.getZ();
					
					// u and v place the point within the plane and w is its local Z offset, the
					// value that gets binned.
					final double u = planeCartesian.getLocalX( x, y, z );
					final double v = planeCartesian.getLocalY( x, y, z );
					final double w = planeCartesian.getLocalZ( x, y, z );

					// Only points inside the rectangle |u| < centericLengthU and |v| <
					// centericLengthV around the local origin feed the grey-level mean.
					if ( Math.abs( u ) < centericLengthU && Math.abs( v ) < centericLengthV )
					{
						centricMeanIntensity += RvUtilImage.rgbToGrey( pt.getColor() );
						nb ++;
					}

					distancesSigneesFromPlaneThisLocator[ ctrThisLocator ] = w;
					ctrThisLocator ++;
					distancesSigneesFromPlane[ ctr ] = w;
					ctr ++;
				}

				// Integer division truncates, e.g. greys 100 and 101 give 201 / 2 = 100. With no
				// central point the mean stays 0, and it is still stored.
				if ( nb > 0 ) centricMeanIntensity /= nb;

				// ** create local histogram and info **
				final RvHistogram histoMgrThisLocator = new RvHistogram( distancesSigneesFromPlaneThisLocator, null, histoSize, histoStep, valMin );
				histoMgrThisLocator.getHistogram();
				
				final RvConfigurationManager histogramData = new RvConfigurationManager();
				// These key strings are read back by getPointsInsideHistogramInterval and
				// getCentricMeanIntensityMap, so they must match there.
				histogramData.setConfigurationItem( "histoMgr", histoMgrThisLocator );
				histogramData.setConfigurationItem( "distancesSigneesFromTheoricPlane", distancesSigneesFromPlaneThisLocator );
				histogramData.setConfigurationItem( "centricMeanIntensity", centricMeanIntensity );
				
				// ** register **
				Map< Integer, RvConfigurationManager > histogramManagerThisSIH = histogramManager.get( sih );
				if ( histogramManagerThisSIH == null )
				{
					histogramManagerThisSIH = new HashMap<>();
					histogramManager.put( sih, histogramManagerThisSIH );
				}
				histogramManagerThisSIH.put( locid, histogramData );
			}
		}
		
		// ** global histogram **
		globalHistogram = new RvHistogram( distancesSigneesFromPlane, null, histoSize, histoStep, valMin );
		int[] histogram = globalHistogram.getHistogram();
		String histoStr = "";
		for ( int i=0; i<histogram.length; i++ )
			histoStr += "\n" + histogram[ i ];
		
		// ** global histogram of peaks's histogram **
		int picInfluenceHalfRange = integralRange / 2;
		boolean bKeepOnlyTheBigOnes = false;
		double pruneRatio = 0.2;
		// The peak histogram is derived from the global one with the integralRange window,
		// big-peak-only filtering off and a 0.2 prune ratio.
		globalPicHistogram = globalHistogram.getPicHistogram( integralRange, bKeepOnlyTheBigOnes, pruneRatio );
		int[] histogram_pics = globalPicHistogram.getHistogram();
		String histoStrPics = "";
		for ( int i=0; i<histogram_pics.length; i++ )
			histoStrPics += "\n" + histogram_pics[ i ];
	}
	
	/**
	 * Returns null only when histogramManager is null. Entries whose intensity item is missing
	 * come back as the -1 default and are dropped, and a helper still gets an entry even if all of
	 * its locators are dropped.
	 */
	public Map< RvSpatialIndexingHelper, Map< Integer, Integer > > getCentricMeanIntensityMap()
	{
		if ( histogramManager == null ) return null;
		Map< RvSpatialIndexingHelper, Map< Integer, Integer > > centricMeanIntensityMap = new HashMap<>();
		for ( Entry< RvSpatialIndexingHelper, Map< Integer, RvConfigurationManager > > entry : histogramManager.entrySet() )
		{
			final RvSpatialIndexingHelper SIH = entry.getKey();
			final Map< Integer, RvConfigurationManager > mapMgrs = entry.getValue();
			if ( mapMgrs == null ) continue;
			Map< Integer, Integer > map = new HashMap<>();
			centricMeanIntensityMap.put( SIH, map );
			for ( Entry< Integer, RvConfigurationManager > entry2 : mapMgrs.entrySet() )
			{
				final int locid = entry2.getKey();
				final RvConfigurationManager histogramData = entry2.getValue();
				if ( histogramData == null ) continue;
				final int meanVal = histogramData.getInt( "centricMeanIntensity", -1 );
				if ( meanVal == -1 ) continue;
				map.put( locid, meanVal );
			}
		}
		return centricMeanIntensityMap;
	}
	
	/**
	 * Needs calculateHistogramData to have run, since it reads globalHistogram and the stored
	 * distances. The target is the centre of bin centeredAtThisIndex, e.g. with min -0.105, step
	 * 0.01 and index 12 it is -0.105 + 12.5 * 0.01 = 0.02, and a point is kept when |w - 0.02| <=
	 * ecartValThreshold.
	 */
	public Map< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > getPointsInsideHistogramInterval( int centeredAtThisIndex, double ecartValThreshold )
	{
		Map< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > lesPointsRetenusPerLocatorPerSIH = new HashMap<>();
		
		double histoValMin = globalHistogram.getHistoXMin();
		double histoStep = globalHistogram.getHistoStep();
		final double valRelatedToHighestDensity = histoValMin + ( centeredAtThisIndex + 0.5 ) * histoStep;
		
		for ( Entry< RvSpatialIndexingHelper, Map< Integer, RvConfigurationManager > > entry : histogramManager.entrySet() )
		{
			final RvSpatialIndexingHelper sih = entry.getKey();

			final Map< Integer, RvConfigurationManager >histogramMgrThisSIH = entry.getValue();
			if ( histogramMgrThisSIH == null ) continue;

			for ( Entry< Integer, RvConfigurationManager > entry2 : histogramMgrThisSIH.entrySet() )
			{
				final int locid = entry2.getKey();
				final RvConfigurationManager histogramData = entry2.getValue();
				if ( histogramData == null ) continue;

				final Map< Integer, List< IRvSpatialIndexingRecord > > tousLesPointsPerLocator = pointsPerLocatorPerSIH.get( sih );

				// Every helper that has histograms gets a result map even when none of its points
				// is kept. A locator entry is made only once a first point passes.
				Map< Integer, List< IRvSpatialIndexingRecord > > lesPointsRetenusPerLocator = lesPointsRetenusPerLocatorPerSIH.get( sih );
				if ( lesPointsRetenusPerLocator == null )
				{
					lesPointsRetenusPerLocator = new HashMap<>();
					lesPointsRetenusPerLocatorPerSIH.put( sih, lesPointsRetenusPerLocator );
				}

				final double[] valuesThisLocator = (double[]) histogramData.getConfigurationItem( "distancesSigneesFromTheoricPlane" );
				for ( int i=0; i<valuesThisLocator.length; i++ )
					if ( Math.abs( valuesThisLocator[ i ] - valRelatedToHighestDensity ) > ecartValThreshold ) {}
					else
					{
						List< IRvSpatialIndexingRecord > lesPointsRetenusThisLocator = lesPointsRetenusPerLocator.get( locid );
						if ( lesPointsRetenusThisLocator == null )
						{
							lesPointsRetenusThisLocator = new ArrayList<>();
							lesPointsRetenusPerLocator.put( locid, lesPointsRetenusThisLocator );
						}
						final List< IRvSpatialIndexingRecord > tousLesPointsThisLocator = tousLesPointsPerLocator.get( locid );
						// Index i into the record list matches index i of the distance array,
						// because both were filled in list order.
						lesPointsRetenusThisLocator.add( tousLesPointsThisLocator.get( i ) );
					}
			}
		}
		
		return lesPointsRetenusPerLocatorPerSIH;
	}
	
	/**
	 * Sums the y component of each Point2i per locator over all slab areas and helpers; x is
	 * ignored. Helpers without a project or site structure and ids with no locator are skipped.
	 */
	public static HashMap< RvLocator, Integer > computeInfluenceLocatorMap( Collection< RvSlabArea > slabAreas )
	{
		HashMap< RvLocator, Integer > globalInfluenceLocators = new HashMap<>();
		for ( RvSlabArea slabArea : slabAreas )
		{
			HashMap< RvSpatialIndexingHelper, Map< Integer, Point2i > > influenceLocatorIdsPerSIH =
					slabArea.getInfluenceLocatorIds();
			if ( influenceLocatorIdsPerSIH == null || influenceLocatorIdsPerSIH.isEmpty() ) continue;
	
			for ( Entry< RvSpatialIndexingHelper, Map< Integer, Point2i > > entry : influenceLocatorIdsPerSIH.entrySet() )
			{
				RvSpatialIndexingHelper sih = entry.getKey();
				Map< Integer, Point2i > influenceLocatorIds = entry.getValue();
				if ( influenceLocatorIds == null || influenceLocatorIds.isEmpty() ) continue;
	
				RvProject sihProject = sih.getRelatedProject();
				if ( sihProject == null || sihProject.getSiteStructure() == null ) continue;
	
				for ( Entry< Integer, Point2i > entry2 : influenceLocatorIds.entrySet() )
				{
					final int locId = entry2.getKey();
					final RvLocator locator = sihProject.getSiteStructure().getLocatorById( locId );
					if ( locator == null ) continue;
					final Point2i val = entry2.getValue();
					Integer globalVal = globalInfluenceLocators.get( locator );
					if ( globalVal == null )
					{
						globalVal = new Integer( 0 );
						globalInfluenceLocators.put( locator, globalVal );
					}
					// Integer is immutable, so += makes a new object; the put below is what stores
					// the sum, and the put of zero above is only overwritten.
					globalVal += val.y;
					
					globalInfluenceLocators.put( locator, globalVal );
				}
			}
		}
		return globalInfluenceLocators;
	}

	/**
	 * Same per-locator summing as the slab version, but each locator's count is the size of its
	 * record list, and empty lists are skipped.
	 */
	public static HashMap< RvLocator, Integer > computeInfluenceLocatorMap( Map< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > pointsPerLocatorPerSIH )
	{
		HashMap< RvLocator, Integer > globalInfluenceLocators = new HashMap<>();
		for ( Entry< RvSpatialIndexingHelper, Map< Integer, List< IRvSpatialIndexingRecord > > > entry : pointsPerLocatorPerSIH.entrySet() )
		{
			Map< Integer, List< IRvSpatialIndexingRecord > > pointsPerLocator = entry.getValue();
			if ( pointsPerLocator == null || pointsPerLocator.isEmpty() ) continue;
	
			RvSpatialIndexingHelper sih = entry.getKey();
			RvProject sihProject = sih.getRelatedProject();
			if ( sihProject == null || sihProject.getSiteStructure() == null ) continue;
	
			for ( Entry< Integer, List< IRvSpatialIndexingRecord > > entry2 : pointsPerLocator.entrySet() )
			{
				final int locId = entry2.getKey();
				final RvLocator locator = sihProject.getSiteStructure().getLocatorById( locId );
				if ( locator == null ) continue;
				
				List< IRvSpatialIndexingRecord > records = entry2.getValue();
				if ( RvUtil.isNullOrEmpty( records ) ) continue;
				
				Integer globalVal = globalInfluenceLocators.get( locator );
				if ( globalVal == null )
				{
					globalVal = new Integer( 0 );
					globalInfluenceLocators.put( locator, globalVal );
				}
				globalVal += records.size();
				globalInfluenceLocators.put( locator, globalVal );
			}
		}
		return globalInfluenceLocators;
	}
	
	/**
	 * A locator is dropped only when it is below both the absolute point threshold and the ratio
	 * threshold of the total, so meeting either one keeps it. The third value is its share of the
	 * total, e.g. 30 of 120 points gives 0.25.
	 */
	public static List< RvTriplet< RvLocator, Integer, Double > > getSortedInfluenceLocatorList( Map< RvLocator, Integer > globalInfluenceLocators )
	{
		int glbalNbPoints = 0;
		for ( Entry< RvLocator, Integer > entry : globalInfluenceLocators.entrySet() )
			glbalNbPoints += entry.getValue();
		List< RvTriplet< RvLocator, Integer, Double > > globalSortedList = new ArrayList<>();
		for ( Entry< RvLocator, Integer > entry : globalInfluenceLocators.entrySet() )
		{
			int nbPts = entry.getValue();

			if ( nbPts < RvAlgoSettings.locatorNbPointsInfluenceThreshold &&
				nbPts < RvAlgoSettings.locatorInfluenceRatioThreshold * glbalNbPoints ) continue;
			
			// Inserts before the first entry with a strictly smaller count, or appends when -1
			// stays, so the list is descending and equal counts keep map iteration order: 50a, 80,
			// 50b gives 80, 50a, 50b.
			int insertThere = -1;
			for ( int i=0; i<globalSortedList.size(); i++ )
				if ( globalSortedList.get( i ).getSecond() < nbPts )
				{
					insertThere = i;
					break;
				}
			
			RvTriplet< RvLocator, Integer, Double > triplet =
					new RvTriplet<RvLocator, Integer, Double>( entry.getKey(), nbPts, (double) nbPts / (double) glbalNbPoints );
			
			if ( insertThere == -1 )
				globalSortedList.add( triplet );
			else
				globalSortedList.add( insertThere, triplet );
		}
		return globalSortedList;
	}
}
