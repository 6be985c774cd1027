package object.misc;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.exception.MathArithmeticException;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.TransparencyAttributes;

import pov.LocImageType;
import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import resource.RvDepthBufferPano;
import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvAlgoSettings;
import settings.RvGraphicalSettings;

import tuples.Points;
import tuples.Vectors;

import util.appearance.RvManagedAppearance;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;

import view.pov.RvPanelPointOfView;

public class RvPovItemHelper {

	/**
	 * Side length of the square used as the util surface in checkVisibility.
	 */
	public static final double physicalSize = 0.2;
	/**
	 * The leading space separates the suffix from the rest of the texture key.
	 */
	public static final String LOCKED = " LOCKED";

	/**
	 * Appearances of a pov item, each bound to a texture key.
	 */
	enum PovItemAppearance {

		// SCAN
		SCAN_HIDDEN_UNSELECTED("SCAN HIDDEN UNSELECTED"), SCAN_HIDDEN_SELECTED("SCAN SELECTED"), SCAN_UNSELECTED(
				"SCAN UNSELECTED"), SCAN_SELECTED("SCAN SELECTED"),

		// SCANUHD=SCAN/UHD
		SCANUHD_HIDDEN_UNSELECTED(displayScanUhdPrefix + " HIDDEN UNSELECTED"), SCANUHD_HIDDEN_SELECTED(
				displayScanUhdPrefix + " SELECTED"), SCANUHD_UNSELECTED(
						displayScanUhdPrefix + " UNSELECTED"), SCANUHD_SELECTED(displayScanUhdPrefix + " SELECTED"),

		// POI_OFFICIAL_ICON=POI
		POI_OFFICIAL_ICON_HIDDEN_UNSELECTED("POI OFFICIAL HIDDEN UNSELECTED"), POI_OFFICIAL_ICON_HIDDEN_SELECTED(
				"POI OFFICIAL SELECTED"), POI_OFFICIAL_ICON_UNSELECTED("POI OFFICIAL UNSELECTED"), POI_OFFICIAL_ICON_SELECTED(
						"POI OFFICIAL SELECTED"),

		// UHD_ICON=UHD=UltraHighDef
		UHD_HIDDEN_UNSELECTED("UHD HIDDEN UNSELECTED"), UHD_HIDDEN_SELECTED("UHD SELECTED"), UHD_UNSELECTED(
				"UHD UNSELECTED"), UHD_SELECTED("UHD SELECTED"),;

		/**
		 * HIDDEN_SELECTED constants share their key with SELECTED ones, so a selected item looks
		 * the same whether hidden or not.
		 */
		private String m_key;

		private PovItemAppearance(String key) {
			this.m_key = key;
		}

		public void getTextureFor(RvLocator rvLocator, ShaderAppearance app, RvAppState.FrameType frameType) {

			RvAppState state = RvAppState.getCurrent();
			// Without a current state the appearance is left unchanged.
			if (state == null) {
				return;
			}
			RvPanelPointOfView[] panels = RvPanelPointOfView.all();

			RvManagedAppearance mApp = RvManagedAppearance.getFor(app);

			// compute transparency
			TransparencyAttributes transat = new TransparencyAttributes();
			// Blending is enabled but transparency 0 keeps the item opaque.
			transat.setTransparencyMode(TransparencyAttributes.BLENDED);
			transat.setTransparency(0f);
			app.setTransparencyAttributes(transat);

			Material material = new Material();
			material.setLightingEnable(false);

			TextureAttributes textureAttributes = new TextureAttributes();
			textureAttributes.setTextureMode(TextureAttributes.REPLACE);
			app.setTextureAttributes(textureAttributes);

			// Panel names go only on UNSELECTED keys, one per matching panel, before the LOCKED
			// suffix. For example, "SCAN UNSELECTED" with panel name A in a restricted project
			// becomes "SCAN UNSELECTED A LOCKED".
			String key = m_key;
			for (int i = 0; i < panels.length; i++) {
				RvPanelPointOfView panel = panels[i];
				if (rvLocator.equivalentOrPartner(panel.locator())) {
					if (m_key.contains("UNSELECTED")) {
						key += " " + panel.customName();
					}
				}
			}

			// If the provider is data restricted, the textures with LOCKED suffix should
			// be used
			IRvProject proj = RvProjectManager.getRelatedProject(rvLocator);
			if (proj.isRestrictedAccess()) {
				key += LOCKED;
			}

			TextureResource texture = state.getTextureResource(key);

			// Laisser certains object display=0. These pov items aim is only to indicate
			// wht can be seen
			boolean hasToBeAlwaysDisplayed = frameType == RvAppState.FrameType.POV;
			// The shader gets isMasked 1 only for POV frames and 0 otherwise.
			int isMasked = hasToBeAlwaysDisplayed ? 1 : 0;

			// TEXTURE
			mApp.setTextureAtIndex(app, 0, texture);
			mApp.setUniformValue(app, "isMasked", isMasked, false);
		}
	}

	/**
	 * Prefix of the texture keys of the SCANUHD appearances
	 */
	public static String displayScanUhdPrefix = "SCANUHD";

	/**
	 * Chooses the appearance of a POVItem depending on if it's blocked by locCamera.
	 * 
	 * @param locCamera          NULL means visibility tests must be ignored.
	 * @param locToCheck         locator to test, locator for which we compute an
	 *                           appearance
	 * @param isSelectedOrHovered is this pov item selected or mouse hovered
	 */
	public static PovItemAppearance getAppearanceForLocator(RvLocator locCamera, RvLocator locToCheck,
			boolean isSelectedOrHovered, HashMap<RvLocator, Boolean> m_visibleCache) {

		boolean bObstructed = false;
		if (locCamera != null) {

			// The camera's own locator, or its partner, always gets a HIDDEN appearance.
			if (locCamera.equivalentOrPartner(locToCheck)) {
				bObstructed = true;
			} else {
				// checkVisibility is called with suppressExceptions false. A failure is logged
				// here and leaves the item unobstructed.
				try {
					bObstructed = !checkVisibility(locCamera, locToCheck, m_visibleCache, false, false);
				} catch (Exception e) {
					Rvlog.logger.error("error in getAppearanceForLocator");
					Rvlog.logger.error(Rvlog.toString(e));
				}

			}
		} else {
			// disable visibility for this test
			bObstructed = false;
		}

		String name = "";

		// POI is tested before UHD. A UHD locator with a standard version and a plain scan with a
		// high-resolution version both map to SCANUHD.
		if (locToCheck.isPOI()) {
			name = "POI_OFFICIAL_ICON_";
		} else if (locToCheck.isUHD()) {
			if (locToCheck.getStandardVersion() != null) {
				// its actually a SCANUHD
				name = "SCANUHD_";
			} else {
				name = "UHD_";
			}
		} else {
			if (locToCheck.getHighResoVersion() != null) {
				// SCANUHD
				name = "SCANUHD_";
			} else {
				// SCAN
				name = "SCAN_";
			}
		}

		if (bObstructed) {
			name += "HIDDEN_";
		}
		if (isSelectedOrHovered) {
			name += "SELECTED";
		} else {
			name += "UNSELECTED";
		}
		if (name.contains("POI")) {
			boolean test = false;
			test = true;
		}
		// The built name must equal a constant name, e.g. "SCANUHD_HIDDEN_SELECTED".
		PovItemAppearance val = PovItemAppearance.valueOf(name);
		if (val != null) {
			return val;
		}
		return PovItemAppearance.SCAN_UNSELECTED;
	}

	/**
	 * Calcule si le locator est ou non visible depuis locMain.
	 * 
	 * On considère comme non visible :
	 * <ul>
	 * <li>Si le point eye du locator s'il n'est pas dans le 2eme quartier, càd le
	 * locator principal ne peux pas voir en dessous de lui.</li>
	 * <li>Si la projection du point eye sur la sphere est obstrué par un point de
	 * la db plus proche que le eye</li>
	 * </ul>
	 * 
	 * @param bForceComputation  does not use anycache, recomputes everything. (we
	 *                           don't want the results in the cache here)
	 * @return visible or not
	 */
	public static boolean checkVisibility(RvLocator locMain, RvLocator loc, Map<RvLocator, Boolean> m_visibleCache,
			boolean bForceComputation, boolean suppressExceptions) throws Exception {
		// This check runs before the null checks, so without a loaded DB even a null locator is
		// reported visible.
		if (!RvGraphicalSettings.isLoadDB()) {
			// only used in DB context.
			// No need to examine visibility in raw photo that visibility cannot be done on
			// (without using XMP and intrinsics)
			return true;
		}
		boolean bVisible = false;

		if (loc == null || locMain == null) {
			return false;
		}
		// The swap to the standard version happens before the UHD test, so only a UHD locator with
		// no standard version is rejected below.
		if (locMain.getStandardVersion() != null) {
			// UHD -> work with standard
			// resolution
			locMain = locMain.getStandardVersion();
		}

		if (locMain.isUHD()) {
			return false;
		}
		if (locMain.equivalentOrPartner(loc)) {
			return false;
		}

		// coords du locator dans son système

		IRvProject projMain = locMain.getRelatedProject();
		IRvProject projThis = loc.getRelatedProject();

		// On a pas encore le resultat
		// Ce n'est pas la distance euclidienne, mais quelque chose proche.
		// this method is a hack and only as indication
		double distanceToLocator = RvProjectManager.distance(
				locMain.position(), projMain,
				loc.position(), projThis);

		if (distanceToLocator < RvAlgoSettings.geometryEpsilon) {
			// too close to each other -> visibility obstructed
			return false;
		}
		if (!bForceComputation) {
			// chercher dans le cache
			if (m_visibleCache.containsKey(locMain)) {
				// locator déja testé
				return m_visibleCache.get(locMain);
			}
		}

		bVisible = true;

		LocImageType dbResType = LocImageType.getDepthRender();
		if (locMain.hasResource(LocImageType.Z_RES_DEPTH_PATCH)) {
			dbResType = dbResType.setPatch(true);
		}

		// si la database n'existe pas sert-il à quelque chose de faire le test de
		// visibilité?

		// only works for pano
		RvPanoResourcePack packPano = locMain.getPackPano();
		if (packPano == null) {
			Rvlog.logger.error("Only supports pano!");
			// regions in pano are interpreted as having infinite width (360°), can never be
			// obstructed
			return true;
		}
		RvDepthBufferPano db = packPano.getDepthBuffer(dbResType, false);
		if (db == null) {
			// no db -> visible
			return true;
		}

		String name = (loc != null) ? loc.name() : "(no locator?)";

		try {
			int nbCloser = 0;// compteur de points plus proches
			float ratioPointsCloser = 0.6f;// proportion de points verts devant le eye considéré comme suffisant
											// pour etre bloquant
			double phiThreshold = RvUtilGeom.deg2rad(5f); // on creuse la sphere de cet angle de chaque côté du pole
			// (trou pour
			// optimisation)
			double distThreshold = 0.2; // distance en mètres en dessous de laquelle on admet que les 2 points sont
			// confondus

			Points.Point3d centerThis = RvProjectManager.getPoint(loc.getCenter(), projThis, projMain);
			Points.Point3d centerMain = locMain.getCenter();

			boolean bContinue = true;

			// centerThis has been converted into projMain, so both centers are compared in the
			// same system. Within 0.2 m the locator counts as visible without sampling.
			if (RvUtilGeom.distance(centerMain, centerThis) < distThreshold) {
				// les 2 points sont tous proches : on considere le eye visible
				bVisible = true;
				bContinue = false;
			} else {
				// on calcule le angles du eye de la 2eme sphere par rapport à la fist
				Vectors.Vector3d directionInDataSys = RvUtilGeom.vecteurUnitaire(centerMain, centerThis);

				// on calcule en repere spherique (lambda, phi)
				Points.Point2d sphericalCoord = locMain.getSphericalCoordinates(directionInDataSys, 0);
				// on creuse la sphere en y-
				if (Math.abs(sphericalCoord.y - Math.PI / 2) < phiThreshold
						|| Math.abs(sphericalCoord.y + Math.PI / 2) < phiThreshold) {
					bContinue = false;
					bVisible = false;
				}

			}

			if (bContinue) {
				// on résonne avec la surface eye ET la surface des second absolute - ca aura le
				// même rendu!!!

				List<Points.Point3d> utilSurfaceInMyDataSys = getUtilSurface(loc,
						RvProjectManager.getPoint(locMain.getCenter(), projMain, projThis), physicalSize);
				if (utilSurfaceInMyDataSys == null || utilSurfaceInMyDataSys.size() < 3) {
					throw new MathArithmeticException();
				}

				// Above 1400 points the sampling is skipped and the locator stays visible.
				if (utilSurfaceInMyDataSys.size() > 1400) {
					Rvlog.logger.error(
							"Slow checkVisibility between locators: " + loc.name() + " and " + locMain.name());
				} else {
					// The surface was built around loc in projThis coordinates and is converted
					// here into projMain, the system the depth points and locMain.matDepthToData()
					// use.
					List<Points.Point3d> utilSurfaceInLocProj = RvProjectManager.getPoints(utilSurfaceInMyDataSys,
							projThis, projMain);
					List<IRvSpatialIndexingRecord> pointsInsideInLocProj = null;

					if (db != null) {
						pointsInsideInLocProj = db.getPointsInsideUtilSurfaceSameProject(null, 0, null,
								locMain.matDepthToData(),
								utilSurfaceInLocProj, 1, false, "",
								RvAppState.getCurrent().getCurrentRequestedPointQuality());
					}

					if (pointsInsideInLocProj != null) {
						for (IRvSpatialIndexingRecord P : pointsInsideInLocProj) {
							// on vérifie si point est plus proche que regard, dans le cas elliptique
							if (RvProjectManager.distance(locMain.getCenter(), projMain,
									new Points.Point3d(P.getX(), P.getY(), P.getZ()), projMain) < distanceToLocator) {
								nbCloser++;
							}
						}

						// Obstructed only when strictly more than 60% of the sampled points are
						// closer. With 10 points, 7 closer is blocking (7 > 6) and 6 is not. An
						// empty list stays visible.
						if (nbCloser > ratioPointsCloser * pointsInsideInLocProj.size()) {
							// on a en bcp trop de points plus proches -> non visible (obstrué par
							// ex-situ&insitu)
							bVisible = false;
						}
						pointsInsideInLocProj = null;
					}
				}
			}

			// Stored under the standard version of locMain whether or not bForceComputation is
			// set. The early returns and both catch paths leave the cache untouched.
			m_visibleCache.put(locMain, bVisible);

		} catch (MathArithmeticException e) {
			// log the surface which could not be computed with the PhysicalSize
			Rvlog.logger.error("checkVisibility for station " + name + " : surface too small to calculate.");
			Rvlog.logger.error(
					"error trying to compute util surface for povItem " + name + " and for locator " + name);
			// Fewer than 3 surface corners means not visible, and the result is not cached.
			return false;
		} catch (Exception e) {
			if (!suppressExceptions) {
				// When exceptions are suppressed, the method falls through and returns bVisible,
				// which is true at this point, without caching it.
				throw e;
			}
			Rvlog.logger.error("checkVisibility for station " + name + " : " + e.getMessage());
			Rvlog.logger.error(Rvlog.toString(e));
		}

		return bVisible;
	}

	/**
	 * Compute the utility surface (square or rectangle) on the unit sphere of the
	 * scan of locator loc at a point in the vertical north
	 * 
	 * @param loc        the locator
	 * @param eye        the eye
	 * @param physicalSize the physical size of the square
	 * @return list of points positionned on the eye
	 */
	@Nullable
	public static List<Points.Point3d> getUtilSurface(@NotNull RvLocator loc, @NotNull Points.Point3d eye,
			double physicalSize) {

		double rayon = 1;

		Points.Point3d ptProj = RvUtilGeom.projectionSurSphere(loc.getCenter(), eye, rayon);

		// A null direction makes the method return null, which callers treat as a too-small
		// surface.
		Vectors.Vector3d n = RvUtilGeom.vecteurUnitaire(eye, ptProj);
		if (n == null) {
			return null;
		}
		RvCartesianSystem cartesianSystem = new RvCartesianSystem();
		cartesianSystem.setVerticalAxis(n, false);
		cartesianSystem.setOrigin(loc.getCenter());

		List<Points.Point3d> utilSurface = new ArrayList<>();

		// Corners run in winding order around the loc center in the plane normal to n. With
		// physicalSize 0.2 they sit at ±0.1 on each local axis.
		utilSurface.add(cartesianSystem.localToGlobal(-0.5 * physicalSize, -0.5 * physicalSize, 0));
		utilSurface.add(cartesianSystem.localToGlobal(0.5 * physicalSize, -0.5 * physicalSize, 0));
		utilSurface.add(cartesianSystem.localToGlobal(0.5 * physicalSize, 0.5 * physicalSize, 0));
		utilSurface.add(cartesianSystem.localToGlobal(-0.5 * physicalSize, 0.5 * physicalSize, 0));
		return utilSurface;

	}
}
