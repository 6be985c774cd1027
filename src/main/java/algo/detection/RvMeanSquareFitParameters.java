/*
 * Holds the outcome of a mean-square shape fit and converts it to and from a line-based tagged
 * text form. The outcome covers optimised parameters, their uncertainties, a Hessian, point and
 * outlier counts, residual statistics, a score and a distance histogram. compute gathers the
 * candidate points and hands them to calculateMeanSquareFitResults, whose outputs reach this
 * object only through the setters. Subclasses supply classId and the fit itself. The arrays must
 * be sized, through initialize, fromString, setParameters or setHessian, before setUncertainties
 * is called.
 */
package algo.detection;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import octree.RvPointCloudOctreeNode;

import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.pointcloud.RvUtilPointCloud;

import lorranix.RegionContainer;

public abstract class RvMeanSquareFitParameters implements IRvMeanSquareFitter {

	public abstract int classId();
	
	/**
	 * Allocates zero-filled vectors of length n and an n-by-n Hessian, replacing any earlier
	 * arrays; fromString calls it to size everything to the stored dimension.
	 */
	public void initialize(int n)
	{
		parametresOptimises = new double[n];
		incertitudes        = new double[n];
		Hoptimum            = new double[n][n];
	}
	
	protected double             sumMeanSquare;
	protected double             rms;
	/**
	 * Starts at positive infinity, so an object never given a score reports an infinite one;
	 * Double.toString writes it as "Infinity", which parseDouble reads back.
	 */
	protected double             fitScoreMeanSquare = Double.POSITIVE_INFINITY;
	protected double[]           incertitudes;
	protected double[]           parametresOptimises;
	protected double             ecartTypeResidus;
	protected double[][]         Hoptimum;
	protected int                nbPoints;
	protected int                nbOutliers;
	protected RvHistogram        distanceHistogram;

	public void compute(List<RvSpatialIndexingHelper>      spatialIndexingHelpers, 
                        List<RegionContainer>              insideTheseVolumes, 
		                List<RegionContainer>              outsideTheseVolumes,
					    boolean                            bFilteredWithMask, 
					    int                                mask,
					    IRvProject                         refProject,
					    Map<RvPointCloudOctreeNode, RvPointCloudOctreeNode> temporarilyLoadedOctreeNodes, 
					    int                                searchPointsNbAncestorsFromLeaf) {
		
		// Each collected point is built as a Coord3D record; the volumes, mask options and
		// octree-node map are passed straight through to the point-cloud utility.
		List<IRvSpatialIndexingRecord> ptsInRefProject = RvUtilPointCloud.getPoints(insideTheseVolumes,
                                                                                    spatialIndexingHelpers,
                                                                                    outsideTheseVolumes,
                                                                                    refProject,
                                                                                    searchPointsNbAncestorsFromLeaf, 
                                                                                    bFilteredWithMask, 
                                                                                    mask,
                                                                                    null,
                                                                                    0,
                                                                                    IRvSpatialIndexingRecord.Coord3D::new,
                                                                                    temporarilyLoadedOctreeNodes);

		calculateMeanSquareFitResults(ptsInRefProject, null);
	}
	
	@Override
	public void setParameters(double[] val) {
		// Allocates only on first use; later calls copy into the existing array, so a longer val
		// throws ArrayIndexOutOfBoundsException and a shorter one leaves the trailing values
		// unchanged.
		if (parametresOptimises==null)
			parametresOptimises = new double[val.length];
		
		for (int i =0; i<val.length; i++)
			parametresOptimises[i] = val[i];
	}

	@Override
	public double[] getParameters() { return parametresOptimises; }

	@Override
	public void   setSumMeanSquare(double  val) { sumMeanSquare = val; }

	@Override
	public void setResidualStandardDeviation(double val) { ecartTypeResidus = val; }

	@Override
	public void setUncertainties(double[] val) {
		// Unlike setParameters, this never allocates: incertitudes must already exist and be at
		// least val.length long.
		for (int i =0; i<val.length; i++)
			incertitudes[i] = val[i];
	}

	@Override
	public void setNbPoints(int    val) { nbPoints = val; }
	
	@Override
	public void setNbOutliers(int    val) { nbOutliers = val; }

	@Override
	public void setDistanceHistogram(RvHistogram histo) { distanceHistogram = histo; }

	@Override
	public double   getSumMeanSquare() { return sumMeanSquare; }

	@Override
	public int   getNbOutliers() { return nbOutliers; }
	
	@Override
	public int   getNbPoints() { return nbPoints; }

	@Override
	public RvHistogram   getDistanceHistogram() { return distanceHistogram; }

	@Override
	public double   getScore() { return fitScoreMeanSquare; }

	@Override
	public void      setHessian(double[][] val) {
		// Treats val as square, using its row count for both dimensions; it allocates only when no
		// matrix exists yet.
		if (Hoptimum==null)
			Hoptimum = new double[val.length][val.length];		
		for (int i =0; i<val.length; i++)
			for (int j =0; j<val.length; j++)
				Hoptimum[i][j] = val[i][j];
	}

	@Override
	public void   	   setScore(double val) {	fitScoreMeanSquare = val;	}
	
	//-------------------------------------------------------------------------------------------------------------------------------
	// exportation / importation
	//-------------------------------------------------------------------------------------------------------------------------------

	@Override
	public String toString() {
		
		// Joins the getDescriptionAsList lines with newlines, the form that fromString(String)
		// splits back apart.
		List<String> lines = getDescriptionAsList();
		return String.join("\n", lines);
		
	}
	
	public void fromString(String[] lines) {
		
		if (RvUtil.isNullOrEmpty(lines)) return;

		int searchDim = 0;
		String incertitudesAsString = "";
		String parametresOptimisesAsString = "";
		
		boolean  bInsideHisto   = false;
		List<String> histoDescAsLines = null;

		String line = null;
		for (int i=0; i<lines.length; i++) {
			line = lines[i];

			// Each line reads TAG::value, so "MSFnbPoints:: 120" gives tag MSFnbPoints and " 120",
			// which is trimmed before parsing; a line with no "::" or with more than one yields an
			// empty value.
			String[] tmpSplit = line.split("::");
			String tag = tmpSplit[0];
			String dataStr = tmpSplit.length==2 ? tmpSplit[1] : ""; 
			
			switch (tag) {
			// The bInsideHisto guards stop histogram lines that share a tag from overwriting fit
			// fields. MSFCLASSID has no case, so it is ignored outside a histogram block.
			case "MSFsearchDim"            : if (!bInsideHisto) searchDim  = Integer.parseInt(dataStr.trim());     break;
			case "MSFnbPoints"             : if (!bInsideHisto) nbPoints  = Integer.parseInt(dataStr.trim());      break;
			case "MSFnbOutliers"           : if (!bInsideHisto) nbOutliers = Integer.parseInt(dataStr.trim());     break;
			case "MSFsumMeanSquare"        : if (!bInsideHisto) sumMeanSquare  = Double.parseDouble(dataStr.trim()); break;
			case "MSFecartTypeResidus"     : if (!bInsideHisto) ecartTypeResidus  = Double.parseDouble(dataStr.trim()); break;
			case "MSFfitScoreMeanSquare"   : if (!bInsideHisto) fitScoreMeanSquare  = Double.parseDouble(dataStr.trim()); break;
			case "MSFincertitudes"         : if (!bInsideHisto) incertitudesAsString = dataStr.trim();       break;
			case "MSFparametresOptimises"  : if (!bInsideHisto) parametresOptimisesAsString = dataStr.trim();break;
			// Starts a new collector each time, so only the last histogram block in the input is
			// kept.
			case "MSFhistoBEGIN"           : bInsideHisto = true;histoDescAsLines = new ArrayList<String>();break;		
			case "MSFhistoEND"             : bInsideHisto = false; break;
			default:
				// For each histogram line, only the trimmed text after "::" is kept.
				if (bInsideHisto)
					histoDescAsLines.add(dataStr.trim());
				break;
			}
		}
		
		// Without a positive dimension, the arrays and histogram keep their previous state even
		// though the scalar fields were already updated. initialize also zeroes the Hessian, which
		// is never serialised.
		if (searchDim > 0) {
			// reinit vectors et HessianMatrix
			initialize(searchDim);
			
			// Values fill the array from index 0; fewer than searchDim leave zeros and more throw
			// ArrayIndexOutOfBoundsException. For example, dimension 3 with "1.0,2.5" gives [1.0,
			// 2.5, 0.0].
			if (!RvUtil.isNullOrEmpty(incertitudesAsString)) {
				String[] strSplit = incertitudesAsString.split(",");
				for (int i=0; i<strSplit.length; i++) {
					incertitudes[i] = Double.parseDouble(strSplit[i].trim());
				}
			}
			if (!RvUtil.isNullOrEmpty(parametresOptimisesAsString)) {
				String[] strSplit = parametresOptimisesAsString.split(",");
				for (int i=0; i<strSplit.length; i++) {
					parametresOptimises[i] = Double.parseDouble(strSplit[i].trim());
				}
			}
			
			// The histogram is rebuilt from the collected lines joined by newlines, and only when
			// searchDim is positive.
			if (!RvUtil.isNullOrEmpty(histoDescAsLines)) {
				distanceHistogram = RvHistogram.createFrom(String.join("\n", histoDescAsLines));	
			}
		}
	}
	
	/**
	 * Splits on newlines, mirroring toString; a null description throws NullPointerException.
	 */
	public void fromString(String description) {
		fromString(description.split("\n"));
	}
	
	public List<String> getDescriptionAsList() {
		
		// The parameter array's length sets the written dimension; incertitudes is read up to that
		// length, so it must be at least as long.
		int searchDim = parametresOptimises != null ? parametresOptimises.length : 0;
		
		List<String> lines = new ArrayList<String>(); 
		// The class id is written out, but fromString never reads it back.
		lines.add("MSFCLASSID:: "      + classId());
		lines.add("MSFsearchDim:: "          + searchDim);
		lines.add("MSFnbPoints:: "           + nbPoints);
		lines.add("MSFnbOutliers:: "         + nbOutliers);
		lines.add("MSFsumMeanSquare:: "      + sumMeanSquare);
		lines.add("MSFecartTypeResidus:: "   + ecartTypeResidus);
		lines.add("MSFfitScoreMeanSquare:: " + fitScoreMeanSquare);

		if (incertitudes != null) {
			String str = "";
			// Values are comma-joined with no trailing comma, so [0.1, 0.2] becomes "0.1,0.2",
			// matching the split in fromString.
			for (int i=0; i<searchDim; i++) {
				str += incertitudes[i];
				if (i<searchDim-1) str += ",";
			}
			lines.add("MSFincertitudes:: " + str);
		}

		if (parametresOptimises != null) {
			String str = "";
			for (int i=0; i<searchDim; i++) {
				str += parametresOptimises[i];
				if (i<searchDim-1) str += ",";
			}
			lines.add("MSFparametresOptimises:: " + str);
		}

		// fromString keeps only the text after "::" from the lines between these markers, so the
		// histogram's own lines must carry such a prefix to round-trip.
		if (distanceHistogram != null) {
			lines.add("MSFhistoBEGIN::");
			List<String> histoDescAsLines = distanceHistogram.getDescriptionAsList();
			lines.addAll(histoDescAsLines);
			lines.add("MSFhistoEND::");
		}
		
		return lines;

		
	}
}
