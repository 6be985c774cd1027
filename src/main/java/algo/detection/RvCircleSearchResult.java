/*
 * Finds circles in planar cuts of a 3D point set and chains their centres across successive cuts
 * into straight axes. Points are projected into a frame's local X/Y plane and binned into an
 * RvGrid2D. The grid forms (all of them, or only those near a given pivot) that hold enough points
 * are each passed to a circle fit that yields a centre, a radius and a score, and the fits are
 * filtered by score, radius bounds, an optional expected radius and an optional maximum offset
 * from the frame origin. getCircleDetectionResults repeats this over slices stacked along the
 * frame's Z axis, and computeLinePossibilities links compatible centres slice after slice into
 * chains. getLongestLine, getCandidateLines and getBestSuitedSegment then pick chains and turn one
 * into two 3D endpoints. An instance only carries one cut's retained circles and their frame; the
 * static methods share no state, but getSortedCenters writes into each element's val.
 */
package algo.detection;

import algo.gen.RvAlgo;
import algo.gen.RvEigenStructure;
import algo.primitives.RvAlgoPolyline;
import algo.segmentation.RvCell2D;
import algo.segmentation.RvGrid2D;

import app.project.RvProject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.util.Pair;

import settings.RvAlgoSettings;

import tuples.Points.Point2f;
import tuples.Points.Point2i;
import tuples.Points.Point3d;
import tuples.Vectors.Vector3d;

import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilJava2D;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord.SimpleCoord2D;
import util.logging.Rvlog;

import static util.images.ImageFileExt.JPG;

/**
 * Result of one circle search: the circles retained in a single planar cut and the frame their
 * coordinates refer to.
 */
public class RvCircleSearchResult {
	/**
	 * Retained circles; their cu and cv are local X/Y in cartesian.
	 */
	public List<RvCircleSearchElement> circlesFound;
	public RvCartesianSystem cartesian;
	/**
	 * Filled only by the overload that takes a record list; the other search paths leave it null.
	 */
	public RvProject refProject;
	
	/**
	 * Returns this cut's circles ordered by the absolute projection of their global centre onto
	 * segAxis, measured from segOrigin, shortest first; returns null when there are no circles.
	 * The centre is built from (cu, cv, 0) in cartesian, so that field must be set. When segOrigin
	 * or segAxis is null no distance is computed, every circle is kept and the input order is
	 * preserved. The list is new, but its elements are the same objects as in circlesFound.
	 */
	public List<RvCircleSearchElement> getSortedCenters(boolean bOnlyIfOutsideBoundaries, Vector3d segAxis, Point3d segOrigin, double segLength) {
		if (RvUtil.isNullOrEmpty(circlesFound)) return null;
		
		// -1 marks a distance that was not computed; a real value cannot be negative because of
		// Math.abs, so the two never clash.
		double distToOrigin_NonCalcule = -1;
		
		List<RvCircleSearchElement> orderedListCenters = new ArrayList<>();
		for (int k = 0 ; k < circlesFound.size() ; k++) {
			RvCircleSearchElement e = circlesFound.get(k);
			Point3d circleC = cartesian.localToGlobal(e.cu, e.cv, 0);
			double distToOrigin = distToOrigin_NonCalcule;
			if (segOrigin != null && segAxis != null) {
				// Dot product of the offset with the axis, made absolute so centres on either side
				// of segOrigin count alike; it is a length along the axis only if segAxis has unit
				// length.
				distToOrigin = Math.abs(RvUtilGeom.produitScalaire(circleC.x - segOrigin.x, circleC.y - segOrigin.y, circleC.z - segOrigin.z, segAxis.x, segAxis.y, segAxis.z));
			}
			
			// With bOnlyIfOutsideBoundaries set, circles whose projection is under half of
			// segLength are dropped, that is, those lying within the segment centred on segOrigin.
			// Example with segLength 10: projections 3, 7 and 12 keep 7 and 12, since 3 < 5. The
			// test is written as a negated less-than, so a NaN distance is kept rather than
			// dropped.
			if (!bOnlyIfOutsideBoundaries || distToOrigin == distToOrigin_NonCalcule || !(distToOrigin < 0.5 * segLength)) {
				// The distance is stored on the element and then serves as the sort key; the -1
				// sentinel is stored too when no distance was computed.
				e.val = distToOrigin; 
				if (orderedListCenters.size() == 0) {
					orderedListCenters.add(e);
				}
				else {
					int ind = -1;
					// Insertion sort: the element goes before the first stored element with a
					// larger val, so equal distances keep arrival order; uncomputed distances skip
					// the search and are appended.
					if (distToOrigin != distToOrigin_NonCalcule) {
						for (int j = 0 ; j < orderedListCenters.size() ; j++) {
							if (distToOrigin < orderedListCenters.get(j).val) { ind = j; break; }
						}
					}
					if (ind != -1) orderedListCenters.add(ind, e);
					else orderedListCenters.add(e);
				}
			}
		}
		return orderedListCenters;
	}
	
	
	/**
	 * Links centres into chains, keeps the longest, and reduces it to a two-point segment; returns
	 * null whenever one of those stages yields nothing.
	 */
	public static Point3d[] getBestLine(List<List<RvCircleSearchElement>> orderedListCentersPerStep, double obliqueAngularThresholdCos, double ruptureThreshold, boolean bWithSameRadius, boolean bSearchForStraitLines) {
		List<RvCircleSearchElement> longestLine = getLongestLine(orderedListCentersPerStep, obliqueAngularThresholdCos, ruptureThreshold, bWithSameRadius, bSearchForStraitLines);
		return getBestSuitedSegment(longestLine);
	}
	/**
	 * Same as getBestLine but stops at the chain itself, returning its elements in chain order.
	 */
	public static List<RvCircleSearchElement> getLongestLine(List<List<RvCircleSearchElement>> orderedListCentersPerStep, double obliqueAngularThresholdCos, double ruptureThreshold, boolean bWithSameRadius, boolean bSearchForStraitLines) {
		Map<Integer, List<RvCircleSearchElement>> possibilityMgr = computeLinePossibilities(orderedListCentersPerStep, obliqueAngularThresholdCos, ruptureThreshold, bWithSameRadius, bSearchForStraitLines);
		return getLongestLine(possibilityMgr);
	}
	/**
	 * Fits a straight segment to a chain of circles. The direction is the principal axis of the
	 * centres, oriented from the first towards the last centre, and the extent is the span along
	 * that axis of the attached points, or of the centre for an element that carries no points.
	 * Returns null for fewer than two elements.
	 */
	public static Point3d[] getBestSuitedSegment(List<RvCircleSearchElement> line) {
		if (RvUtil.isNullOrEmpty(line) || line.size() < 2) return null;
		
		RvCircleSearchElement centerInfo1 = line.get(0);
		RvCircleSearchElement centerInfo2 = line.get(line.size()-1);
		Point3d Pfirst = new Point3d(centerInfo1.cx(), centerInfo1.cy(), centerInfo1.cz());
		Point3d Plast = new Point3d(centerInfo2.cx(), centerInfo2.cy(), centerInfo2.cz());
		// Only used as a reference to choose the sign of the principal axis, which the eigen
		// decomposition leaves arbitrary.
		Vector3d V = RvUtilGeom.vecteur(Pfirst,Plast);
		List<Point3d> points = new ArrayList<>();
		for (RvCircleSearchElement elem : line) {
			points.add(new Point3d(elem.cx(), elem.cy(), elem.cz()));
		}
		RvEigenStructure eigenStruct = RvAlgo.calculateEigenStructure(points,null);
		
		// Eigenvector of the largest eigenvalue, the direction of greatest spread of the centres.
		Vector3d lineDir = eigenStruct.eigenVectors[eigenStruct.indHighestValue];
		// Flip when the axis points from the last centre back towards the first, so the returned
		// endpoints run in chain order.
		if (RvUtilGeom.produitScalaire(lineDir, V) < 0) {
			lineDir = new Vector3d(lineDir);
			lineDir.negate();
		}
		
		// Local frame centred on the barycenter with Z along the axis, so getLocalZ gives the
		// signed position of a point along the fitted line.
		RvCartesianSystem cartesian = new RvCartesianSystem();
		cartesian.setOrigin(eigenStruct.barycenter);
		cartesian.setVerticalAxis(lineDir,true);
		
		double minZ = Double.POSITIVE_INFINITY; double maxZ = Double.NEGATIVE_INFINITY;
		for (RvCircleSearchElement elem : line) {
			// An element without attached points contributes its centre; otherwise its points are
			// used and its centre is ignored, so the segment can extend beyond the outermost
			// centres.
			if (elem.points == null) {
				double z = cartesian.getLocalZ(elem.cx(), elem.cy(), elem.cz());
				if (z < minZ) minZ = z;
				if (z > maxZ) maxZ = z;
			}
			else {
				for (IRvSpatialIndexingRecord rec : elem.points) {
					double z = cartesian.getLocalZ(rec.getXD(), rec.getYD(), rec.getZD());
					if (z < minZ) minZ = z;
					if (z > maxZ) maxZ = z;
				}				
			}
		}
		 
		// Still infinite only if no position was measured, for example when every element carries
		// an empty points list.
		if (minZ == Double.POSITIVE_INFINITY || maxZ == Double.NEGATIVE_INFINITY) return null;
		
		Point3d resultMgr[] = new Point3d[2];
		// Both endpoints lie on the axis through the barycenter. Example: centres at axial
		// positions -1, 0 and 1 with points reaching from -1.3 to 1.2 give endpoints 1.3 before
		// and 1.2 after the barycenter.
		resultMgr[0] = cartesian.localToGlobal(0, 0, minZ);
		resultMgr[1] = cartesian.localToGlobal(0, 0, maxZ);
		
		return resultMgr;
	}
	/**
	 * Picks the chain with the most elements among those of length two or more; on a tie the first
	 * one met in HashMap iteration order wins, and that order is not defined. Returns null when
	 * the map is null or empty or no chain reaches two elements.
	 */
	public static List<RvCircleSearchElement> getLongestLine(Map<Integer, List<RvCircleSearchElement>> possibilityMgr) {
		if (RvUtil.isNullOrEmpty(possibilityMgr)) return null;
		
		List<RvCircleSearchElement> longestLine = null;
		
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
			int key = entry.getKey();
			List<RvCircleSearchElement> line = entry.getValue();
			if (line == null || line.size() < 2) continue;
			if (longestLine == null) {
				longestLine = line;
			}
			else {
				if (line.size() > longestLine.size()) longestLine = line;
			}
		}
		
		return longestLine;
	}
	
	/**
	 * Tracks circle centres through an ordered sequence of slices and builds candidate chains
	 * keyed by an increasing integer. A centre may open or prolong chains depending on radius,
	 * distance to a chain's last centre, direction and optionally collinearity; extensions are
	 * staged and applied once the whole slice is processed. When bSearchForStraitLines is set,
	 * interleaved collinear chains are then merged. Returns the chains of at least two centres, or
	 * null for a null or empty input.
	 */
	public static Map<Integer, List<RvCircleSearchElement>> computeLinePossibilities(
			List<List<RvCircleSearchElement>> orderedListCentersPerStep,
			double obliqueAngularThresholdCos,
			double ruptureThreshold,
			boolean bWithSameRadius,
			boolean bSearchForStraitLines
	) 
	{
		// Tolerance ratio handed to withinTolerance for the radius test, and relative tolerance of
		// the collinearity test while chaining; merging later uses a tenth of the latter.
		final double ratioToleranceDeltaRadiusApprox = .8;
		final double pointAlignmentToleranceRatioInSliceAnalysis = .05; //on pourrait régler ça de façon plus intelligente, mais en première approche...
		
		if (RvUtil.isNullOrEmpty(orderedListCentersPerStep)) return null;
		
		Map<Integer, List<RvCircleSearchElement>> possibilityMgr = new HashMap<>(); int nbPossibilities = 0;
			
		// Slices are taken in list order, so the caller's order is the order along the axis; null
		// slices are skipped without breaking chains.
		for (int k = 0 ; k < orderedListCentersPerStep.size() ; k++) {
			List<RvCircleSearchElement> centersThisSlice = orderedListCentersPerStep.get(k);
			if (centersThisSlice == null) continue;
			
			// While no chain exists (first non-null slice, or after only empty slices), every
			// centre opens its own single-centre chain.
			if (possibilityMgr.size() == 0) {
				for (RvCircleSearchElement centerThisSlice : centersThisSlice) {
					nbPossibilities ++;
					List<RvCircleSearchElement> line = new ArrayList<>();
					line.add(centerThisSlice);
					possibilityMgr.put(nbPossibilities, line);
				}
			}
			else {
				// Extensions are staged here and written back after the slice, so possibilityMgr
				// is not altered while it is being iterated.
				Map<Integer, List<RvCircleSearchElement>> possibilitiesToAdjustBecauseOfThisSlice = new HashMap<>();
				// Single-centre chains that branched into new two-centre chains; they are dropped
				// after the slice.
				List<Integer> possibilitiesToRemoveOnceThisSliceIsProcessed = new ArrayList<>();
				
				for (RvCircleSearchElement centerThisSlice : centersThisSlice) {
					
					
					double cx = centerThisSlice.cx();
					double cy = centerThisSlice.cy();
					double cz = centerThisSlice.cz();
					double r = centerThisSlice.r;
					
					boolean bFoundAtLeast1Line = false;
					
					for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
						int key = entry.getKey();
						List<RvCircleSearchElement> line = entry.getValue();
						
						if (line == null) continue;
						boolean bSinglePointSoFar = (line.size() == 1);

						RvCircleSearchElement previousCenter = line.get(line.size()-1);
						Vector3d previousN = null;
						// With two or more centres, the chain's current direction is the unit
						// vector of its last segment.
						if (!bSinglePointSoFar) {
							RvCircleSearchElement prevPrevC = line.get(line.size()-2);
							previousN = RvUtilGeom.vecteurUnitaire(prevPrevC.getCenter(), previousCenter.getCenter());
						}

						// The candidate radius is compared with the mean radius of the whole chain
						// rather than with its last centre.
						if (bWithSameRadius) {
							double rmean = 0;
							for (RvCircleSearchElement elem : line) rmean = rmean + elem.r;
							rmean = rmean / line.size();
							if (!RvAlgoCircleDetection.withinTolerance(r,rmean,ratioToleranceDeltaRadiusApprox)) continue;
						}
						
						// A ruptureThreshold of 0 disables the gap test; otherwise a centre
						// farther than that 3D distance from the chain's last centre cannot join
						// it.
						if (ruptureThreshold != 0 && RvUtilGeom.distance(centerThisSlice.getCenter(), previousCenter.getCenter()) > ruptureThreshold) continue;

						// A fresh list, so the chain held in possibilityMgr stays untouched until
						// the staged changes are applied.
						List<RvCircleSearchElement> linePlusThisCenter = new ArrayList<>(); linePlusThisCenter.addAll(line); linePlusThisCenter.add(centerThisSlice);

						
						//le centre est "compatible" ; on regarde alors la suite...
						
						if (bSinglePointSoFar) {
							//on reste critique ; on ne l'ajoute qu'à titre de "possibilité accessoire"...
							nbPossibilities ++;
							// A single centre gives no direction, so any centre passing the radius
							// and gap tests is accepted: the pair is stored under a new key,
							// letting one seed branch into several chains when several centres of
							// the slice qualify.
							possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, linePlusThisCenter);
							// The seed itself is removed after the slice since it lives on inside
							// its branches; the contains check keeps it from being queued twice.
							if (!possibilitiesToRemoveOnceThisSliceIsProcessed.contains(key)) possibilitiesToRemoveOnceThisSliceIsProcessed.add(key);
							
							bFoundAtLeast1Line = true;
						}
						else {
							// Unit step from the chain's last centre to the candidate centre.
							Vector3d V = RvUtilGeom.vecteurUnitaire(previousCenter.cx(), previousCenter.cy(), previousCenter.cz(), cx, cy, cz);
							
							// Example: a last segment along (0, 0, 1) and a step towards (0.3, 0,
							// 1) give a cosine of about 0.958, which passes a threshold of 0.94
							// but fails one of 0.97.
							double scal = Math.abs(RvUtilGeom.produitScalaire(V, previousN)); //l'axe a une direction arbitraire ; l'angle ne saurait être oblique si supérieur à 90°
							// Past this test the chain is prolonged under its own key, but only by
							// the first centre of the slice that reaches it; later centres of the
							// same slice find the key already staged and leave that chain alone.
							if (scal > obliqueAngularThresholdCos) {
								//cette ligne correspond à cette possibilité
								
								if (!possibilitiesToAdjustBecauseOfThisSlice.containsKey(key)) {
									//le cas échéant,  c'est qu'on a trouvé, via un autre enchaînement, une branche possible
									
									boolean bOk = true;
									// Optional stricter check that the whole chain plus the new
									// centre still lies on one line with relative tolerance 0.05;
									// a bend in the axis fails it.
									if (bSearchForStraitLines) {
										double tabcoord[] = new double[3*linePlusThisCenter.size()]; int i = 0;
										for (RvCircleSearchElement elem : linePlusThisCenter) { tabcoord[3*i] = elem.cx(); tabcoord[3*i+1] = elem.cy(); tabcoord[3*i+2] = elem.cz(); i++; }
										bOk = RvAlgoPolyline.testPointsColineaires(tabcoord,  pointAlignmentToleranceRatioInSliceAnalysis); //si le point ajouté n'est pas colinéaire (à une tolérance près) c'est qu'on est en présence d'un coude...
									}
									
									if (bOk) {
										bFoundAtLeast1Line = true;
										possibilitiesToAdjustBecauseOfThisSlice.put(key, linePlusThisCenter);
									}
								}
							}
						}
					} //fin boucle sur les possibilités en cours
				
					// A centre that joined nothing opens a new single-centre chain; it is put
					// straight into possibilityMgr as well as staged.
					if (!bFoundAtLeast1Line) {
						//on crée une possibilité avec le seul point en question...
						nbPossibilities ++;
						List<RvCircleSearchElement> line = new ArrayList<>(); line.add(centerThisSlice);
						possibilityMgr.put(nbPossibilities, line);
						possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, line);
					}
					
				} //fin boucle sur les centres de cercles détectés en ce "step"
				
				// Staged extensions replace the chains under the same key and branches and new
				// chains are added; only then are branched seeds removed. Chains that received no
				// centre in this slice stay as they are and may still be prolonged by a later
				// slice.
				for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilitiesToAdjustBecauseOfThisSlice.entrySet()) {
					int key = entry.getKey(); List<RvCircleSearchElement> line = entry.getValue();
					possibilityMgr.put(key, line);
				}
				for (Integer key : possibilitiesToRemoveOnceThisSliceIsProcessed) {
					possibilityMgr.remove(key);
				}
			}
		}
		
		// Merge passes: two chains of at least two centres are fused when their centres interleave
		// along the pivot frame's Z axis and the union is collinear within a tenth of the chaining
		// tolerance. Passes repeat until one finds no fusion.
		if (bSearchForStraitLines) {
			double pointAlignmentToleranceRatioInFusionAnalysis = .1 * pointAlignmentToleranceRatioInSliceAnalysis;
			boolean bDone = false;

			// Two-slot holder reused for every pair, so both chains go through the same merge loop
			// together with their keys.
			List<Pair<Integer, List<RvCircleSearchElement>>> linesTmp = new ArrayList<>();
			linesTmp.add(null); linesTmp.add(null);
			
			while (!bDone) {
				Set<Integer> processedFlags = new HashSet<>();
				Map<Integer, Pair<Integer, List<RvCircleSearchElement>>> mapFusions = new HashMap<>();
				List<Integer> possibilitiesToRemoveAfterFusion = new ArrayList<>();
				
				/**
				 * On va chercher à voir s'il n'y a pas des lignes faisant référence à un même cylindre et si ces lignes sont colinéaires - 
				 * auquel cas elles pourraient "fusionnées", pour ne former qu'un seul et même axe
				 */
				for (Map.Entry<Integer, List<RvCircleSearchElement>> entry1 : possibilityMgr.entrySet()) {
					int key1 = entry1.getKey();
					List<RvCircleSearchElement> line1 = entry1.getValue();
					// Single-centre chains are flagged and take no part in merging.
					if (line1.size() < 2) { processedFlags.add(key1); continue; }
					if (processedFlags.contains(key1)) continue;
					
					for (Map.Entry<Integer, List<RvCircleSearchElement>> entry2 : possibilityMgr.entrySet()) {
						int key2 = entry2.getKey();
						if (key2 == key1) continue;
						
						List<RvCircleSearchElement> line2 = entry2.getValue();
						if (line2.size() < 2) { processedFlags.add(key2); continue; }
						if (processedFlags.contains(key2)) continue;
						
						//----------------------------------------------
						//on a 2 lignes de possibilités, on va rechercher des raccords à fusionner
						//----------------------------------------------
						
						RvCartesianSystem pivotCart = line1.get(0).getCartesian();
						
						// Union of both chains, kept sorted by local Z in the frame of line1's
						// first centre, with parallel lists for the Z values and for the key of
						// the chain each centre came from.
						List<RvCircleSearchElement> fusion = new ArrayList<>();
						List<Double> fusionZs = new ArrayList<>();
						List<Integer> fusionKeys = new ArrayList<>();
						linesTmp.set(0, new Pair<>(key1, line1));
						linesTmp.set(1, new Pair<>(key2, line2));
						
						for (Pair<Integer, List<RvCircleSearchElement>> lineInfo : linesTmp) {
							if (lineInfo == null) continue;
							for (RvCircleSearchElement elem : lineInfo.getValue()) {
								double z = pivotCart.getLocalZ(elem.cx(), elem.cy(), elem.cz());
								// Insertion goes before the first strictly larger Z, so equal Z
								// values keep line1's centre before line2's.
								int ind = -1; for (int i = 0 ; i < fusionZs.size() ; i++) { if (z < fusionZs.get(i)) { ind = i; break; } }
								if (ind != -1) { fusion.add(ind, elem); fusionZs.add(ind, z); fusionKeys.add(ind, lineInfo.getKey()); }
								else { fusion.add(elem); fusionZs.add(z); fusionKeys.add(lineInfo.getKey()); }
							}
						}
						
						
						//here, fusion.get(i) & fusionZs.get(i) are "sorted" by increasing Z
						
						int key1min = Integer.MAX_VALUE; int key2min = Integer.MAX_VALUE;
						int key1max = Integer.MIN_VALUE; int key2max = Integer.MIN_VALUE;
						
						// First and last positions of each chain's centres in the merged order.
						for (int i = 0 ; i < fusionKeys.size() ; i++) {
							int key = fusionKeys.get(i);
							if (key == key1) 
							{
								if (i < key1min) key1min = i;
								if (i > key1max) key1max = i;
							}
							else 
							{
								if (i < key2min) key2min = i;
								if (i > key2max) key2max = i;
							}
						}
						
						if (key1min == Integer.MAX_VALUE || key2min == Integer.MAX_VALUE || key1max == Integer.MIN_VALUE || key2max == Integer.MIN_VALUE) continue; //?on ne sait jamais...
						// Overlap of the two position ranges. Example: line1 at Z 0, 2, 4 and
						// line2 at Z 1, 3 merge into positions 0 to 4, line1 spanning 0..4 and
						// line2 1..3, so dX = 3 - 1 = 2 and the pair is tested; line2 at Z 5, 6
						// would span 3..4 against line1's 0..2, giving dX = -1, and is skipped, as
						// is a mere touch with dX = 0.
						int dX = Math.min(key2max, key1max) - Math.max(key2min, key1min);
						
						if (dX <= 0) continue; //les 2 lignes ne sont pas concernées
						
						// Collinearity of the union, with tolerance 0.005.
						boolean bOk = true;
						if (bSearchForStraitLines) {
							double tabcoord[] = new double[3*fusion.size()]; int i = 0;
							for (RvCircleSearchElement elem : fusion) { tabcoord[3*i] = elem.cx(); tabcoord[3*i+1] = elem.cy(); tabcoord[3*i+2] = elem.cz(); i++; }
							bOk = RvAlgoPolyline.testPointsColineaires(tabcoord, pointAlignmentToleranceRatioInFusionAnalysis); //si le point ajouté n'est pas colinéaire (à une tolérance près) c'est qu'on est en présence d'un coude...
						}
						
						// The fusion is stored under key1 and key2 is flagged, so key2 is not
						// taken up again in this pass as either side of a pair.
						if (bOk) {
							//ok, on enregistre la fusion...
							mapFusions.put(key1, new Pair<>(key2, fusion));
							processedFlags.add(key2);	
						}
					}	
					
					processedFlags.add(key1);
				}
				
				// No fusion in this pass, so the loop ends.
				if (mapFusions == null || mapFusions.size() == 0) { bDone = true; break; }
	
				// key1 takes the merged chain, and the absorbed key2 is removed once all fusions
				// of the pass are written.
				for (Map.Entry<Integer, Pair<Integer, List<RvCircleSearchElement>>> entry : mapFusions.entrySet()) {
					possibilitiesToRemoveAfterFusion.add(entry.getValue().getKey());
					possibilityMgr.put(entry.getKey(), entry.getValue().getValue());
				}
				
				for (Integer key : possibilitiesToRemoveAfterFusion) {
					possibilityMgr.remove(key);
				}
			}
		}
		
		// Only chains of two or more centres are returned; single-centre seeds that never found a
		// partner are left out.
		Map<Integer, List<RvCircleSearchElement>> possibilityMgrPruned = new HashMap<>();
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
			int key = entry.getKey(); List<RvCircleSearchElement> line = entry.getValue();
			if (line != null && line.size() >= 2) possibilityMgrPruned.put(key, line);
		}
		return possibilityMgrPruned;
	}


	/**
	 * Same staging, merging and pruning as computeLinePossibilities, with three differences in the
	 * chaining tests: the gap is the offset of the candidate's frame origin along the previous
	 * centre's frame Z axis rather than a 3D distance between centres, the reference direction is
	 * that frame Z axis rather than the chain's last segment, and the direction test applies to
	 * single-centre chains too.
	 */
	public static Map<Integer, List<RvCircleSearchElement>> computeLinePossibilities_ANCIENNE_VERSION_FONCTIONNE_POUR_CYLINDRES(
			List<List<RvCircleSearchElement>> orderedListCentersPerStep,
			double obliqueAngularThresholdCos,
			double ruptureThreshold,
			boolean bWithSameRadius,
			boolean bSearchForStraitLines
	) 
	{
		final double ratioToleranceDeltaRadiusApprox = .8;
		final double pointAlignmentToleranceRatioInSliceAnalysis = .05; //on pourrait régler ça de façon plus intelligente, mais en première approche...
		
		if (RvUtil.isNullOrEmpty(orderedListCentersPerStep)) return null;
				
		Map<Integer, List<RvCircleSearchElement>> possibilityMgr = new HashMap<>(); int nbPossibilities = 0;
			
		for (int k = 0 ; k < orderedListCentersPerStep.size() ; k++) {
			List<RvCircleSearchElement> centersThisSlice = orderedListCentersPerStep.get(k);
			if (centersThisSlice == null) continue;
			
			if (possibilityMgr.size() == 0) {
				for (RvCircleSearchElement centerThisSlice : centersThisSlice) {
					nbPossibilities ++;
					List<RvCircleSearchElement> line = new ArrayList<>();
					line.add(centerThisSlice);
					possibilityMgr.put(nbPossibilities, line);
				}
			}
			else {
				Map<Integer, List<RvCircleSearchElement>> possibilitiesToAdjustBecauseOfThisSlice = new HashMap<>();
				List<Integer> possibilitiesToRemoveOnceThisSliceIsProcessed = new ArrayList<>();
				
				for (RvCircleSearchElement centerThisSlice : centersThisSlice) {

					double cx = centerThisSlice.cx();
					double cy = centerThisSlice.cy();
					double cz = centerThisSlice.cz();
					double r = centerThisSlice.r;
					
					boolean bFoundAtLeast1Line = false;
					
					for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
						int key = entry.getKey();
						List<RvCircleSearchElement> line = entry.getValue();
						
						if (line == null) continue;
						boolean bSinglePointSoFar = (line.size() == 1);
						
						if (bWithSameRadius) {
							double rmean = 0;
							for (RvCircleSearchElement elem : line) rmean = rmean + elem.r;
							rmean = rmean / line.size();
							if (!RvAlgoCircleDetection.withinTolerance(r,rmean,ratioToleranceDeltaRadiusApprox)) continue;
						}
						
						RvCircleSearchElement previousCenter = line.get(line.size()-1);
						RvCartesianSystem previousCart = previousCenter.getCartesian();
						// Axial gap between the two slice frames: the candidate frame's origin
						// expressed in the previous centre's frame, keeping only the absolute Z.
						// Example: origins 0.5 apart along that axis give 0.5, which exceeds a
						// ruptureThreshold of 0.4.
						double ecartZ = Math.abs(previousCart.getLocalZ(centerThisSlice.getCartesian().getOrigin()));
						if (ruptureThreshold != 0 && ecartZ > ruptureThreshold) continue;
	
						List<RvCircleSearchElement> linePlusThisCenter = new ArrayList<>(); linePlusThisCenter.addAll(line); linePlusThisCenter.add(centerThisSlice);
						
						//le centre est "compatible" ; on regarde alors la suite...
						
						Vector3d previousN = previousCart.axisZ_double();
						// Step from the previous centre to this one; against the frame's Z axis it
						// measures how far the chain leans away from the slicing direction.
						Vector3d V = RvUtilGeom.vecteurUnitaire(previousCenter.cx(), previousCenter.cy(), previousCenter.cz(), cx, cy, cz);
						
						double scal = Math.abs(RvUtilGeom.produitScalaire(V, previousN)); //l'axe a une direction arbitraire ; l'angle ne saurait être oblique si supérieur à 90°
						// Here even a single-centre chain must pass this test before it can
						// branch.
						if (scal > obliqueAngularThresholdCos) {
							//cette ligne correspond à cette possibilité

							if (bSinglePointSoFar) {
								//on reste critique ; on ne l'ajoute qu'à titre de "possibilité accessoire"...
								nbPossibilities ++;
								possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, linePlusThisCenter);
								if (!possibilitiesToRemoveOnceThisSliceIsProcessed.contains(key)) possibilitiesToRemoveOnceThisSliceIsProcessed.add(key);
								
								bFoundAtLeast1Line = true;
							}
							else {
								if (!possibilitiesToAdjustBecauseOfThisSlice.containsKey(key)) {
									//le cas échéant,  c'est qu'on a trouvé, via un autre enchaînement, une branche possible
									
									boolean bOk = true;
									if (bSearchForStraitLines) {
										double tabcoord[] = new double[3*linePlusThisCenter.size()]; int i = 0;
										for (RvCircleSearchElement elem : linePlusThisCenter) { tabcoord[3*i] = elem.cx(); tabcoord[3*i+1] = elem.cy(); tabcoord[3*i+2] = elem.cz(); i++; }
										bOk = RvAlgoPolyline.testPointsColineaires(tabcoord,  pointAlignmentToleranceRatioInSliceAnalysis); //si le point ajouté n'est pas colinéaire (à une tolérance près) c'est qu'on est en présence d'un coude...
									}
									
									if (bOk) {
										bFoundAtLeast1Line = true;
										possibilitiesToAdjustBecauseOfThisSlice.put(key, linePlusThisCenter);
									}
								}
							}
						}
					} //fin boucle sur les possibilités en cours
				
					if (!bFoundAtLeast1Line) {
						//on crée une possibilité avec le seul point en question...
						nbPossibilities ++;
						List<RvCircleSearchElement> line = new ArrayList<>(); line.add(centerThisSlice);
						possibilityMgr.put(nbPossibilities, line);
						possibilitiesToAdjustBecauseOfThisSlice.put(nbPossibilities, line);
					}
					
				} //fin boucle sur les centres de cercles détectés en ce "step"
				
				for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilitiesToAdjustBecauseOfThisSlice.entrySet()) {
					int key = entry.getKey(); List<RvCircleSearchElement> line = entry.getValue();
					possibilityMgr.put(key, line);
				}
				for (Integer key : possibilitiesToRemoveOnceThisSliceIsProcessed) {
					possibilityMgr.remove(key);
				}
			}
		}

		// Merge passes identical to those of computeLinePossibilities.
		if (bSearchForStraitLines) {
			double pointAlignmentToleranceRatioInFusionAnalysis = .1 * pointAlignmentToleranceRatioInSliceAnalysis;
			boolean bDone = false;
			
			List<Pair<Integer, List<RvCircleSearchElement>>> linesTmp = new ArrayList<>();
			linesTmp.add(null); linesTmp.add(null);
			
			while (!bDone) {
				Set<Integer> processedFlags = new HashSet<>();
				Map<Integer, Pair<Integer, List<RvCircleSearchElement>>> mapFusions = new HashMap<>();
				List<Integer> possibilitiesToRemoveAfterFusion = new ArrayList<>();
				
				/**
				 * On va chercher à voir s'il n'y a pas des lignes faisant référence à un même cylindre et si ces lignes sont colinéaires - 
				 * auquel cas elles pourraient "fusionnées", pour ne former qu'un seul et même axe
				 */
				for (Map.Entry<Integer, List<RvCircleSearchElement>> entry1 : possibilityMgr.entrySet()) {
					int key1 = entry1.getKey();
					List<RvCircleSearchElement> line1 = entry1.getValue();
					if (line1.size() < 2) { processedFlags.add(key1); continue; }
					if (processedFlags.contains(key1)) continue;
					
					for (Map.Entry<Integer, List<RvCircleSearchElement>> entry2 : possibilityMgr.entrySet()) {
						int key2 = entry2.getKey();
						if (key2 == key1) continue;
						
						List<RvCircleSearchElement> line2 = entry2.getValue();
						if (line2.size() < 2) { processedFlags.add(key2); continue; }
						if (processedFlags.contains(key2)) continue;
						
						//----------------------------------------------
						//on a 2 lignes de possibilités, on va rechercher des raccords à fusionner
						//----------------------------------------------
						
						RvCartesianSystem pivotCart = line1.get(0).getCartesian();
						
						List<RvCircleSearchElement> fusion = new ArrayList<>();
						List<Double> fusionZs = new ArrayList<>();
						List<Integer> fusionKeys = new ArrayList<>();
						linesTmp.set(0, new Pair<>(key1, line1));
						linesTmp.set(1, new Pair<>(key2, line2));
						
						for (Pair<Integer, List<RvCircleSearchElement>> lineInfo : linesTmp) {
							if (lineInfo == null) continue;
							for (RvCircleSearchElement elem : lineInfo.getValue()) {
								double z = pivotCart.getLocalZ(elem.cx(), elem.cy(), elem.cz());
								int ind = -1; for (int i = 0 ; i < fusionZs.size() ; i++) { if (z < fusionZs.get(i)) { ind = i; break; } }
								if (ind != -1) { fusion.add(ind, elem); fusionZs.add(ind, z); fusionKeys.add(ind, lineInfo.getKey()); }
								else { fusion.add(elem); fusionZs.add(z); fusionKeys.add(lineInfo.getKey()); }
							}
						}
						
						//here, fusion.get(i) & fusionZs.get(i) are "sorted" by increasing Z
						
						int key1min = Integer.MAX_VALUE; int key2min = Integer.MAX_VALUE;
						int key1max = Integer.MIN_VALUE; int key2max = Integer.MIN_VALUE;
						
						for (int i = 0 ; i < fusionKeys.size() ; i++) {
							int key = fusionKeys.get(i);
							if (key == key1) 
							{
								if (i < key1min) key1min = i;
								if (i > key1max) key1max = i;
							}
							else 
							{
								if (i < key2min) key2min = i;
								if (i > key2max) key2max = i;
							}
						}
						
						if (key1min == Integer.MAX_VALUE || key2min == Integer.MAX_VALUE || key1max == Integer.MIN_VALUE || key2max == Integer.MIN_VALUE) continue; //?on ne sait jamais...
						int dX = Math.min(key2max, key1max) - Math.max(key2min, key1min);
						
						if (dX <= 0) continue; //les 2 lignes ne sont pas concernées
						
						boolean bOk = true;
						if (bSearchForStraitLines) {
							double tabcoord[] = new double[3*fusion.size()]; int i = 0;
							for (RvCircleSearchElement elem : fusion) { tabcoord[3*i] = elem.cx(); tabcoord[3*i+1] = elem.cy(); tabcoord[3*i+2] = elem.cz(); i++; }
							bOk = RvAlgoPolyline.testPointsColineaires(tabcoord, pointAlignmentToleranceRatioInFusionAnalysis); //si le point ajouté n'est pas colinéaire (à une tolérance près) c'est qu'on est en présence d'un coude...
						}
						
						if (bOk) {
							//ok, on enregistre la fusion...
							mapFusions.put(key1, new Pair<>(key2, fusion));
							processedFlags.add(key2);	
						}
					}	
					
					processedFlags.add(key1);
				}
				
				if (mapFusions == null || mapFusions.size() == 0) { bDone = true; break; }
	
				for (Map.Entry<Integer, Pair<Integer, List<RvCircleSearchElement>>> entry : mapFusions.entrySet()) {
					possibilitiesToRemoveAfterFusion.add(entry.getValue().getKey());
					possibilityMgr.put(entry.getKey(), entry.getValue().getValue());
				}
				
				for (Integer key : possibilitiesToRemoveAfterFusion) {
					possibilityMgr.remove(key);
				}
			}
		}
		
		Map<Integer, List<RvCircleSearchElement>> possibilityMgrPruned = new HashMap<>();
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
			int key = entry.getKey(); List<RvCircleSearchElement> line = entry.getValue();
			if (line != null && line.size() >= 2) possibilityMgrPruned.put(key, line);
		}
		return possibilityMgrPruned;
	}
	
	/**
	 * Builds chains as computeLinePossibilities does and returns a set of chains that share no
	 * centre.
	 */
	public static List<List<RvCircleSearchElement>> computeAndGetCandidateLines(List<List<RvCircleSearchElement>> orderedListCentersPerStep, double obliqueAngularThresholdCos, double ruptureThreshold, boolean bWithSameRadius, boolean bSearchForStraitLines) {
		Map<Integer, List<RvCircleSearchElement>> possibilityMgr = computeLinePossibilities(orderedListCentersPerStep, obliqueAngularThresholdCos, ruptureThreshold, bWithSameRadius, bSearchForStraitLines);
		return getCandidateLines(possibilityMgr);
	}
	/**
	 * Greedy selection of disjoint chains: for a centre not yet used, the longest chain containing
	 * it is taken if none of its centres is already used, and all of its centres are then marked
	 * used. Results depend on HashMap iteration order over centres and chains. Returns null for a
	 * null or empty map.
	 */
	public static List<List<RvCircleSearchElement>> getCandidateLines(Map<Integer, List<RvCircleSearchElement>> possibilityMgr) {
		if (possibilityMgr == null || possibilityMgr.size() == 0) return null;
		
		//préalable : renvoyer l'ensemble des lignes (valides, de longueur 2 mini) maximisant le nombre de points...
		
		int test = 0;
		
		// Index from each centre to the keys of the chains of two or more centres it belongs to;
		// centres are matched through RvCircleSearchElement's equals and hashCode.
		Map<RvCircleSearchElement, Set<Integer>> mapPossibilitiesPerPoint = new HashMap<>();
		for (Map.Entry<Integer, List<RvCircleSearchElement>> entry : possibilityMgr.entrySet()) {
			int possibilityKey = entry.getKey(); List<RvCircleSearchElement> line = entry.getValue();
			if (line != null && line.size() >= 2) {
				for (RvCircleSearchElement point : line) {
					Set<Integer> possibilitiesThisPoint = mapPossibilitiesPerPoint.get(point);
					if (possibilitiesThisPoint == null) { possibilitiesThisPoint = new HashSet<>(); mapPossibilitiesPerPoint.put(point, possibilitiesThisPoint); }
					possibilitiesThisPoint.add(possibilityKey);
				}
			}
		}
		
		List<List<RvCircleSearchElement>> candidateLines = new ArrayList<>();
		Set<RvCircleSearchElement> retainedPoints = new HashSet<>();
		
		for (Map.Entry<RvCircleSearchElement, Set<Integer>> entry : mapPossibilitiesPerPoint.entrySet()) {
			RvCircleSearchElement point = entry.getKey();
			if (retainedPoints.contains(point)) continue;
			Set<Integer> possibilitiesThisPoint = entry.getValue();
			if (RvUtil.isNullOrEmpty(possibilitiesThisPoint)) continue;				
			
			Map<Integer, List<RvCircleSearchElement>> possibilityMgrThisPoint = new HashMap<>();
			for (Integer possibilityKey : possibilitiesThisPoint) {
				possibilityMgrThisPoint.put(possibilityKey, possibilityMgr.get(possibilityKey));
			}
			
			boolean bCandidate = true;
			List<RvCircleSearchElement> longestLineContainingThisPoint = getLongestLine(possibilityMgrThisPoint);
			// One used centre is enough to reject the chain, so a centre can end up in no returned
			// chain although it belongs to some chain.
			for (RvCircleSearchElement point2 : longestLineContainingThisPoint) {
				if (retainedPoints.contains(point2)) { bCandidate = false; break; }
			}
			
			if (bCandidate) {
				candidateLines.add(longestLineContainingThisPoint);
				for (RvCircleSearchElement point2 : longestLineContainingThisPoint) retainedPoints.add(point2);
			}
		}
		
		return candidateLines;
	}
	

	/**
	 * Chains circle indices of one array by radius and collinearity, with no notion of slices:
	 * each non-null circle is tried against every existing chain and may prolong several of them.
	 * Returns the longest chain as indices into circleFoundInfoTab, possibly a single index, or
	 * null when the array is null or all its entries are null.
	 */
	public static List<Integer> getCandidateCircleInfoList(RvCircleSearchElement circleFoundInfoTab[]) {
		if (circleFoundInfoTab == null) return null;

		final double pointAlignmentToleranceRatioInSliceAnalysis = .05; //on pourrait régler ça de façon plus intelligente, mais en première approche...

		Map<Integer, List<Integer>> possibilityMgr = new HashMap<>(); int nbPossibilities = 0;

		for (int iCircle = 0 ; iCircle < circleFoundInfoTab.length ; iCircle++) {
			RvCircleSearchElement circleFoundInfo = circleFoundInfoTab[iCircle];
			if (circleFoundInfo == null) continue;

			Map<Integer, List<Integer>> possibilitiesToAdjustBecauseOfThisSlice = new HashMap<>();

			// The first non-null circle seeds chain 1.
			if (possibilityMgr.size() == 0) {
				nbPossibilities ++;
				List<Integer> line = new ArrayList<>();
				line.add(iCircle);
				possibilityMgr.put(nbPossibilities, line);
			}
			else {

			boolean bFoundLine = false;

			for (Map.Entry<Integer, List<Integer>> entry : possibilityMgr.entrySet()) {
				int key = entry.getKey();
				List<Integer> line = entry.getValue();

				if (RvUtil.isNullOrEmpty(line)) continue;

				// Mean radius of the chain, accumulated in float.
				float rMean = 0;
				for (Integer infoIndex : line) {
					RvCircleSearchElement info = circleFoundInfoTab[infoIndex];
					rMean = (float) (rMean + info.r);
				}
				rMean = rMean / line.size();
				
				// withinTolerance is called without a ratio here, unlike the chaining methods that
				// pass 0.8; a radius-compatible circle must also keep all centres of the chain
				// collinear within a relative tolerance of 0.05.
				if (RvAlgoCircleDetection.withinTolerance(circleFoundInfo.r,rMean)) {
					List<Point3d> linePlusThisCenter_points = new ArrayList<>(); 
					for (Integer infoIndex : line) {
						RvCircleSearchElement info = circleFoundInfoTab[infoIndex];
						linePlusThisCenter_points.add(new Point3d(info.cx(), info.cy(), info.cz()));
					}
					linePlusThisCenter_points.add(new Point3d(circleFoundInfo.cx(), circleFoundInfo.cy(), circleFoundInfo.cz()));
					double linePlusThisCenterTab[] = RvUtil.toTabCoord3(linePlusThisCenter_points);
					boolean bAreAligned = RvAlgoPolyline.testPointsColineaires(linePlusThisCenterTab,  pointAlignmentToleranceRatioInSliceAnalysis);
					
					if (bAreAligned) {
						bFoundLine = true;

						// The extended chain is staged under the same key; every chain the circle
						// fits gets its own extended copy.
						List<Integer> linePlusThisCenter = new ArrayList<>(); linePlusThisCenter.addAll(line); linePlusThisCenter.add((Integer) iCircle);
						possibilitiesToAdjustBecauseOfThisSlice.put(key, linePlusThisCenter);

					}
				}

			} //fin boucle sur les possibilités en cours

			// A circle that fits no chain seeds a new one.
			if (!bFoundLine) {
				//on crée une possibilité avec le seul point en question... (fera qque 1er point de la prochaine ligne potentielle)
				nbPossibilities ++;
				List<Integer> line = new ArrayList<>(); line.add((Integer) iCircle);
				possibilityMgr.put(nbPossibilities, line);
			}

			
			} //fin else

			// Extensions are written back after each circle, so the next circle is tested against
			// them.
			for (Map.Entry<Integer, List<Integer>> entry : possibilitiesToAdjustBecauseOfThisSlice.entrySet()) {
				int key = entry.getKey(); List<Integer> line = entry.getValue();
				possibilityMgr.put(key, line);
			}
		}

		//renvoi de la plus longue (?? du plus probable...)
		List<Integer> longestLine = null;
		// Longest non-empty chain; ties go to the first one met in HashMap order.
		for (Map.Entry<Integer, List<Integer>> entry : possibilityMgr.entrySet()) {
			int key = entry.getKey(); 
			List<Integer> line = entry.getValue();
			if (RvUtil.isNullOrEmpty(line)) continue;
			if (longestLine == null) {
				longestLine = line;
			}
			else {
				if (line.size() > longestLine.size()) longestLine = line;
			}
		}

		return longestLine;
	}
	
	/**
	 * Cuts the records into nbFurtherAwaySteps thin slabs stacked along startCartesian's Z axis,
	 * searches circles in each, and returns one list per step in step order, null for a step with
	 * no result, ready for computeLinePossibilities. Circles within half of boundAxisLength of
	 * lineOrigin along lineAxis are dropped. Returns null when the records are null or empty or
	 * fewer than two steps produced a list.
	 */
	public static List<List<RvCircleSearchElement>> getCircleDetectionResults(
			RvCartesianSystem startCartesian, 
			double width, double height,
			List<IRvSpatialIndexingRecord> recordsInRefProject,
			String sliceName,
			double radiusProposition,
			double centerDistanceMaxAllowed,    
			Vector3d lineAxis,
			Point3d lineOrigin,
			double boundAxisLength,
			String algoResultDirectory,
			double cellSizeThisSlice,
			double distanceBetweenSlices,
			double thicknessThisSlice,
			double circleScoreThreshold,
			int nbFurtherAwaySteps,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			int circleSearchNbPointsMin)
	{	
		if (RvUtil.isNullOrEmpty(recordsInRefProject)) return null;
	
		Point3d orig = startCartesian.getOrigin();
		Vector3d toInfinityAndBeyond = new Vector3d(startCartesian.axisZ_double());

		
		// Kept aligned with step indices: an entry is added for every step, null included, so
		// position j is the slice at j × distanceBetweenSlices.
		List<List<RvCircleSearchElement>> orderedListCentersPerStep = new ArrayList<>(nbFurtherAwaySteps);
		
		double hW = .5*width; double hH = .5*height;		
		
		RvCircleSearchManager circleSearchManagers[] = new RvCircleSearchManager[nbFurtherAwaySteps];
			
		for (int j = 0 ; j < nbFurtherAwaySteps ; j++) {
			
			double aLittleBitFurtherAway = j * distanceBetweenSlices;

			String faceNameFurtherAway = sliceName + "_furtherAway_" + j;
	
			// Slice frame for step j: a copy of startCartesian with its origin moved j ×
			// distanceBetweenSlices along the start Z axis.
			RvCartesianSystem cartesianThisFaceFurtherAway = new RvCartesianSystem(startCartesian);
			Point3d centerThisFaceFurtherAway = RvUtilGeom.additionne(orig, toInfinityAndBeyond, aLittleBitFurtherAway);
			cartesianThisFaceFurtherAway.setOrigin(centerThisFaceFurtherAway);
			
			RvCircleSearchManager circleSearchMgrThisSlice = new RvCircleSearchManager();				
			circleSearchManagers[j] = circleSearchMgrThisSlice;
			circleSearchMgrThisSlice.name = faceNameFurtherAway;
			circleSearchMgrThisSlice.cartesian = cartesianThisFaceFurtherAway;
			circleSearchMgrThisSlice.ptsProj = new ArrayList<>();
			circleSearchMgrThisSlice.ptsIndices = new ArrayList<>();
		}
		
		int ind = -1;
		for (IRvSpatialIndexingRecord pt : recordsInRefProject) {
			++ ind;
			
			// One pass over the records with the start frame: points outside the width × height
			// window centred on the start origin are skipped, and the local X/Y computed here
			// become the slice's 2D coordinates.
			double xcart = startCartesian.getLocalX(pt.getX(), pt.getY(), pt.getZ()); if (Math.abs(xcart) > hW) continue;
			double ycart = startCartesian.getLocalY(pt.getX(), pt.getY(), pt.getZ()); if (Math.abs(ycart) > hH) continue;
			double zcart = startCartesian.getLocalZ(pt.getX(), pt.getY(), pt.getZ());
			
			// Slab index from the local Z; a point is kept only if it lies within
			// thicknessThisSlice after the start of its slab. Example with distanceBetweenSlices
			// 0.5 and thickness 0.1: Z = 1.07 gives index 2 and offset 0.07 and goes to slice 2; Z
			// = 1.2 gives offset 0.2 and is dropped; a negative Z gives a negative index and is
			// dropped.
			int sliceIndex = (int) Math.floor(zcart / distanceBetweenSlices);
			
			if (sliceIndex >= 0 && sliceIndex < nbFurtherAwaySteps && !((zcart - (sliceIndex * distanceBetweenSlices)) > thicknessThisSlice)) { //point qui tombe dans le "slicing" actuel
				circleSearchManagers[sliceIndex].ptsProj.add(new SimpleCoord2D(xcart, ycart));
				// Indices are positions in recordsInRefProject and are carried into each fitted
				// circle's pointsIndices.
				circleSearchManagers[sliceIndex].ptsIndices.add(ind);
			}
		}

		int nbResultsFound = 0;
		
		for (int j = 0 ; j < nbFurtherAwaySteps ; j++) {
			List<RvCircleSearchElement> orderedListCentersThisStep = null;
			
			RvCircleSearchManager circleSearchMgrThisSlice = circleSearchManagers[j];
			if (circleSearchMgrThisSlice != null) {
				
				// Searches the whole grid of the slice, with no pivot, and writes an image only
				// when a circle is found.
				RvCircleSearchResult thisFaceResultMgr = findCirclesInClippingPolygon(
						circleSearchMgrThisSlice.cartesian, 
						width,
						height, 
						circleSearchMgrThisSlice.ptsProj, 
						circleSearchMgrThisSlice.ptsIndices, 
						circleScoreThreshold, 
						radiusProposition, 
						centerDistanceMaxAllowed, 
						algoResultDirectory, 
						circleSearchMgrThisSlice.name,
						true, 
						null, //si on ne cherche pas spécifiquement à fixer une ligne
						cellSizeThisSlice,
						radiusMinAllowed,
						radiusMaxAllowed,
						circleSearchNbPointsMin
				);
				// Centres are filtered by their axial distance from lineOrigin and sorted by it,
				// which writes into each element's val.
				orderedListCentersThisStep = (thisFaceResultMgr == null) ? null : thisFaceResultMgr.getSortedCenters(true, lineAxis, lineOrigin, boundAxisLength);
			}
			
			orderedListCentersPerStep.add(orderedListCentersThisStep);

			if (orderedListCentersThisStep != null) {
				// Attaches the source records to each kept circle; a step counts as a result even
				// when its list ended up empty after filtering.
				for (RvCircleSearchElement elem : orderedListCentersThisStep) elem.attachPoints(recordsInRefProject);
				nbResultsFound ++;
			}
		}
		
		// At least two steps with results are needed before centres can be chained.
		if (nbResultsFound < 2) return null;
		
		return orderedListCentersPerStep;
	}
	
	/**
	 * Draws the grid's forms with the fitted circles over them and writes the image as a JPG named
	 * after faceName in algoResultDirectory, one pixel per grid cell. A circle is red when its
	 * score is above circleScoreThreshold or it fails the expected-radius or centre-distance test
	 * used for retention in findCirclesInClippingPolygon, and green otherwise.
	 */
	public static void saveGridCircleSearchResult(RvGrid2D gridThisFace, List<RvCircleSearchElement> circlesFoundInRefProject, double radiusProposition, double centerDistanceMaxAllowed, double circleScoreThreshold, String algoResultDirectory, String faceName) {
		
		if (gridThisFace == null || algoResultDirectory == null || faceName == null) return;
		
		int W = gridThisFace.nbCellsX(); int H = gridThisFace.nbCellsY();
		Map<Integer, List<RvCell2D>> distinctForms = gridThisFace.distinctForms();
		
		BufferedImage bimg = gridThisFace.getTopologyFormsImage(distinctForms, W, H, 50);

		BufferedImage bimgWithCircles = new BufferedImage(W, H, bimg.getType());
		Graphics2D graphics2D = bimgWithCircles.createGraphics();
		graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		graphics2D.drawImage(bimg, 0, 0, W, H, null);
		
		if (!RvUtil.isNullOrEmpty(circlesFoundInRefProject)) {
			for (RvCircleSearchElement circleInRefProject : circlesFoundInRefProject) {
				double cx = circleInRefProject.cu;
				double cy = circleInRefProject.cv;
				double r = circleInRefProject.r;
				
				// Bounding box of the circle in cell indices, from the cells holding its
				// lower-left and upper-right corners.
				Point2i indmin = gridThisFace.getConcernedCellIndex(cx-r, cy-r);
				Point2i indmax = gridThisFace.getConcernedCellIndex(cx+r, cy+r);
				
				float Lx = indmax.x - indmin.x; float Ly = indmax.y - indmin.y;
				// Image rows grow downwards while grid Y grows upwards, so the top edge is H minus
				// the upper cell row.
				float x0img = indmin.x; float y0img = H - indmax.y;
				Ellipse2D ellipse = new Ellipse2D.Double(x0img, y0img, Lx, Ly);
				
				boolean bIsValid = true;
				
				boolean bIsRadiusValid = (radiusProposition==0.) ? true : RvAlgoCircleDetection.withinTolerance(circleInRefProject.r, radiusProposition);
				if (! bIsRadiusValid) bIsValid = false;
				
				double distFromCenter = Math.sqrt(cx*cx + cy*cy);
				boolean bIsExcentricityValid = (centerDistanceMaxAllowed == 0) ? true : (distFromCenter < centerDistanceMaxAllowed);
				if (! bIsExcentricityValid) bIsValid = false;
				
				double score = circleInRefProject.params.getScore();
				Color col = (score > circleScoreThreshold || !bIsValid) ? Color.RED : Color.GREEN;

				RvUtilJava2D.drawEllipse(graphics2D, ellipse, col, new BasicStroke(2), col, true, false, null);
			}
		}
		
		graphics2D.dispose();
		
		Path resultPath = Paths.get(algoResultDirectory, faceName+JPG.getDotExt());
		RvUtilImage.saveImage(bimgWithCircles, resultPath.toString(), JPG);
	}
	
	/**
	 * Projette les enregistrements dans le plan (X,Y) du repère puis y recherche des cercles.
	 * 
	 * @param records // en *3D*
	 */
	public static RvCircleSearchResult findCirclesInClippingPolygon(
			List<IRvSpatialIndexingRecord> records, 
			RvCartesianSystem cart, 
			double width, 
			double cellSize, 
			double circleScoreThreshold,
			double radiusMin,
			double radiusMax,
			int circleSearchNbPointsMin, 
			double cellSizeMinSize, 
			String algoResultDirectory, 
			String algoResultName, 
			boolean bSaveImageOnlyIfFoundCircle)
	{
		// Projects every record to local X/Y with no Z clipping and runs the grid search on a
		// square width × width window; the expected radius and centre distance limits are disabled
		// by passing 0, and no pivot is used. The indices are positions in records.
		List<IRvSpatialIndexingRecord> recordsProj = new ArrayList<>();
		List<Integer> pointsIndices = new ArrayList<>();
		for (int i = 0 ; i < records.size() ; i++) {
			IRvSpatialIndexingRecord rec = records.get(i);
			Point3d P = rec.getCoordsD();
			recordsProj.add(new SimpleCoord2D(cart.getLocalX(P), cart.getLocalY(P)));
			pointsIndices.add(i);
		}
		RvCircleSearchResult result = findCirclesInClippingPolygon(
				cart, 
				width, 
				width, 
				recordsProj, 
				pointsIndices, 
				circleScoreThreshold,
				0., 
				0., 
				algoResultDirectory, 
				algoResultName, 
				bSaveImageOnlyIfFoundCircle, 
				null, 
				cellSize, 
				radiusMin, 
				radiusMax,
				circleSearchNbPointsMin
		);
		return result;
	}
	
	public static RvCircleSearchResult findCirclesInClippingPolygon(
			RvCartesianSystem cartesianThisFaceInRefProject,
			double width,
			double height,
			List<IRvSpatialIndexingRecord> ptsProjThisFace,
			List<Integer> pointsSrcIndices,
			double circleScoreThreshold,
			double radiusProposition,
			double centerDistanceMaxAllowed,
			String algoResultDirectory,
			String faceName,
			boolean bSaveImageOnlyIfFoundCircle,
			Point3d passingThroughThisPivotInRefProject,
			double cellSize,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			int circleSearchNbPointsMin
	) 
	{
		// Files prefixed by faceName are deleted before any early return, so a run that finds
		// nothing leaves no earlier image behind.
		if (algoResultDirectory != null && faceName != null) RvUtil.deletePrefixedFiles(algoResultDirectory, faceName, true);
		if (RvUtil.isNullOrEmpty(ptsProjThisFace)) return null;
		
		double hW = .5*width;
		double hH = .5*height;
		
		Point2f minThisFace = new Point2f(-(float)hW,-(float)hH); //bien préciser en "float", car sinon multiplication qui fout tout en l'air...
		
		// Cell counts are rounded up so the grid covers the whole window. Example: width 1.0 and
		// cellSize 0.03 give ceil(33.3) = 34 cells, covering 1.02 from -0.5.
		int nbCellsXThisFace = (int) Math.ceil(width/cellSize);
		int nbCellsYThisFace = (int) Math.ceil(height/cellSize);
		
		RvGrid2D gridThisFace = new RvGrid2D(minThisFace, nbCellsXThisFace, nbCellsYThisFace, cellSize, false);
		
		// Points are binned, then the grid's gap filling and form identification run; the forms
		// found are the units tested for circles.
		gridThisFace.setSourceData(ptsProjThisFace, 1, null, false, true);
		gridThisFace.fillUnitGapsAndReIdentifyDistinctForms();
		
		Map<Integer, List<RvCell2D>> distinctForms = gridThisFace.distinctForms();
		if (distinctForms == null || distinctForms.size() == 0) return null;
		
		List<RvCircleSearchElement> circlesFoundInRefProject = new ArrayList<>();
		Map<Integer, List<RvCell2D>> formMap = null;
		// With a pivot, only the forms the grid retains around the pivot's cell, within 2 cells in
		// X and Y, are tested; a null retained list ends the search with null.
		if (passingThroughThisPivotInRefProject != null) {
			int plusOrMinusThisRangePix = 2;
			Point3d passingThroughThisPivotLocal = cartesianThisFaceInRefProject.globalToLocal(passingThroughThisPivotInRefProject);
			Point2i passingThroughThisPivotCellIndex = gridThisFace.getConcernedCellIndex(passingThroughThisPivotLocal.x, passingThroughThisPivotLocal.y);
			List<Integer> retainedFormIds = gridThisFace.getRetainedFormIds(passingThroughThisPivotCellIndex.x, passingThroughThisPivotCellIndex.y, plusOrMinusThisRangePix, plusOrMinusThisRangePix);
			if (retainedFormIds != null) {
				formMap = new HashMap<>();
				for (int formId : retainedFormIds) formMap.put(formId, distinctForms.get(formId));
			}
		}
		else {
			formMap = distinctForms;
		}
		if (formMap == null) return null;
		
		// Each selected form is fitted on its own and yields at most one circle.
		for (Map.Entry<Integer, List<RvCell2D>> entry : formMap.entrySet()) {

			RvCircleSearchElement circleInfo = getCircleInfoIfFormIsCircle(entry.getValue(), ptsProjThisFace, pointsSrcIndices, cartesianThisFaceInRefProject, circleScoreThreshold, radiusMinAllowed, radiusMaxAllowed, circleSearchNbPointsMin);
			if (circleInfo != null) {
				circlesFoundInRefProject.add(circleInfo);
			}
		}
		
		// The image shows every fitted circle, including those the next filter rejects.
		if (algoResultDirectory != null && faceName != null && (!RvUtil.isNullOrEmpty(circlesFoundInRefProject) || !bSaveImageOnlyIfFoundCircle)) {
			saveGridCircleSearchResult(gridThisFace, circlesFoundInRefProject, radiusProposition, centerDistanceMaxAllowed, circleScoreThreshold, algoResultDirectory, faceName);
		}
		
		
		
		if (RvUtil.isNullOrEmpty(circlesFoundInRefProject)) return null;
		
		//appliquer les contraintes définies sur les caractéristiques du cercle (rayon, distance max par rapport au centre)
		List<RvCircleSearchElement> circlesRetainedInRefProject = new ArrayList<>();
		// Retention filter: expected radius (skipped when radiusProposition is 0), centre offset
		// from the frame origin strictly below centerDistanceMaxAllowed (skipped when 0), and
		// score not above circleScoreThreshold. Example: centre (0.3, 0.4) has offset 0.5 and is
		// rejected with a limit of 0.5. The result can hold an empty list when every circle is
		// rejected.
		for (RvCircleSearchElement circleInfo : circlesFoundInRefProject) {
			
			boolean bIsRadiusValid = (radiusProposition==0.) ? true : RvAlgoCircleDetection.withinTolerance(circleInfo.r, radiusProposition);
			if (! bIsRadiusValid) continue;
			
			double distFromCenter = Math.sqrt(circleInfo.cu*circleInfo.cu + circleInfo.cv*circleInfo.cv);
			boolean bIsExcentricityValid = (centerDistanceMaxAllowed == 0) ? true : (distFromCenter < centerDistanceMaxAllowed);
			if (! bIsExcentricityValid) continue;
			
			double score = circleInfo.params.getScore();
			if (score > circleScoreThreshold) continue;
			
			circlesRetainedInRefProject.add(circleInfo);
		}
		
		RvCircleSearchResult resultMgr = new RvCircleSearchResult();
		resultMgr.circlesFound = circlesRetainedInRefProject;
		resultMgr.cartesian = cartesianThisFaceInRefProject;

		return resultMgr;
	}
	
	/**
	 * Gathers the projected points of all cells of one form, keeping for each its index into the
	 * source list, and fits a circle only when there are at least nbPointsMin of them.
	 */
	static RvCircleSearchElement getCircleInfoIfFormIsCircle(List<RvCell2D> formCells, List<IRvSpatialIndexingRecord> pts, List<Integer> pointsSrcIndices, RvCartesianSystem srcCartesian, double circleScoreThreshold, double radiusMinAllowed, double radiusMaxAllowed, int nbPointsMin) {
		
		if (RvUtil.isNullOrEmpty(formCells)) return null;

		List<IRvSpatialIndexingRecord> pointsDeCetteForme = new ArrayList<>(); List<Integer> pointsIndices = new ArrayList<>();
		for (RvCell2D cell : formCells) {
			// Cell points are indices into pts; pointsSrcIndices maps them to source positions, so
			// the two lists must be aligned.
			for (Integer localInd : cell.getPoints()) {
				pointsDeCetteForme.add(pts.get(localInd));
				pointsIndices.add(pointsSrcIndices.get(localInd));
			}
		}
		
		if (pointsDeCetteForme.size() < nbPointsMin) return null; //?points insuffisants
		
		RvCircleSearchElement circleInfo = getCircleInfo(pointsDeCetteForme, pointsIndices, srcCartesian, circleScoreThreshold, radiusMinAllowed, radiusMaxAllowed);
		
		if (circleInfo == null || circleInfo.params == null) return null;
		
		return circleInfo;
	}
	
	/**
	 * Fits a circle to 2D points and accepts it only if the fit produced parameters, no value is
	 * NaN, the score is at most circleScoreThreshold and the radius lies in [radiusMinAllowed,
	 * radiusMaxAllowed], bounds included. The element stores the centre in the frame's local
	 * coordinates (cu, cv), not globally.
	 */
	public static RvCircleSearchElement getCircleInfo(List<IRvSpatialIndexingRecord> pointsProj, List<Integer> pointsSrcIndices, RvCartesianSystem srcCartesian, double circleScoreThreshold, double radiusMinAllowed, double radiusMaxAllowed) {
		
		final IRvMeanSquareFitter params = RvAlgoCircleLevenbergMarquardt.doLevenbergMarquardt(pointsProj);
		
		if (params == null || params.getParameters() == null) {
			Rvlog.logger.debug("Unable to converge to any acceptable state");
			return null;
		}

		final double[] parametresOptimises = params.getParameters();
		
		// Parameter order from the fitter: centre X, centre Y, radius.
		final double cx = parametresOptimises[0];
		final double cy = parametresOptimises[1];
		final double circleRadius = parametresOptimises[2];
		
		if (Double.isNaN(params.getScore()) || Double.isNaN(cx) || Double.isNaN(cy) || Double.isNaN(circleRadius)) return null;
		if (params.getScore() > circleScoreThreshold) return null;
		if (circleRadius < radiusMinAllowed) return null;
		if (circleRadius > radiusMaxAllowed) return null;
		
		RvCircleSearchElement circleInfo = new RvCircleSearchElement();
		circleInfo.cu = cx;
		circleInfo.cv = cy;
		circleInfo.r = circleRadius;
		circleInfo.params = params;
		circleInfo.setCartesian(srcCartesian);
		circleInfo.pointsIndices = pointsSrcIndices;
		
		return circleInfo;
	}
	
	/**
	 * Clips the records to a box centred on the frame origin, width × height in X/Y and thickness
	 * in Z split evenly on both sides, then runs the grid search on the projected points. Example:
	 * thickness 0.2 keeps a point at local Z -0.08 and drops one at 0.12. Unlike the grid
	 * overload, this one sets refProject and attaches the source records to every retained circle.
	 */
	public static RvCircleSearchResult findCirclesInClippingPolygon(
			RvCartesianSystem cartesianThisFaceInRefProject,
			double width,
			double height,
			RvProject refProject,
			List<IRvSpatialIndexingRecord> recordsInRefProject,
			double circleScoreThreshold,
			double radiusProposition,
			double centerDistanceMaxAllowed,
			String algoResultDirectory,
			String faceName,
			boolean bSaveImageOnlyIfFoundCircle,
			Point3d passingThroughThisPivotInRefProject,
			double cellSize,
			double thickness,
			double radiusMinAllowed,
			double radiusMaxAllowed,
			int circleSearchNbPointsMin
	) 
	{
		if (algoResultDirectory != null && faceName != null) RvUtil.deletePrefixedFiles(algoResultDirectory, faceName, true);
		if (RvUtil.isNullOrEmpty(recordsInRefProject)) return null;
		
		double hW = .5*width;
		double hH = .5*height;
		double hZ = .5*thickness;
		
		List<IRvSpatialIndexingRecord> ptsProjThisFace = new ArrayList<>();
		List<Integer> ptsSrcIndices = new ArrayList<>();
		int ind = -1;
		for (IRvSpatialIndexingRecord pt : recordsInRefProject) {
			// The index counts every record, clipped or not, so stored indices stay positions in
			// recordsInRefProject.
			++ ind;
			
			double x = pt.getX(); double y = pt.getY(); double z = pt.getZ();
			
			double xcart = cartesianThisFaceInRefProject.getLocalX(x,y,z); if (Math.abs(xcart) > hW) continue;
			double ycart = cartesianThisFaceInRefProject.getLocalY(x,y,z); if (Math.abs(ycart) > hH) continue;
			double zcart = cartesianThisFaceInRefProject.getLocalZ(x,y,z); if (Math.abs(zcart) > hZ) continue;

			ptsProjThisFace.add(new SimpleCoord2D(xcart, ycart));
			ptsSrcIndices.add(ind);
		}
		
		RvCircleSearchResult resultMgr = findCirclesInClippingPolygon(
				cartesianThisFaceInRefProject,
				width,
				height,
				ptsProjThisFace,
				ptsSrcIndices,
				circleScoreThreshold,
				radiusProposition,
				centerDistanceMaxAllowed,
				algoResultDirectory,
				faceName,
				bSaveImageOnlyIfFoundCircle,
				passingThroughThisPivotInRefProject,
				cellSize,
				radiusMinAllowed,
				radiusMaxAllowed,
				circleSearchNbPointsMin
		);
		
		if (resultMgr == null) return null;
		
		resultMgr.refProject = refProject;

		if (!RvUtil.isNullOrEmpty(resultMgr.circlesFound)) {
			for (RvCircleSearchElement elem : resultMgr.circlesFound) elem.attachPoints(recordsInRefProject);
		}
		
		return resultMgr;
	}
	
}
