/*
 * Runs a two-stage selection of two rail tubes. It then walks the first rail's polyline by
 * curvilinear abscissa in steps of 1. At each station it cuts the second rail with the plane
 * perpendicular to the first rail and adds a line segment between the two into a new group. When
 * the main campaign's spatial index is an octree, it also renders a texture window centered on
 * each segment. That window is annotated with the segment's length and height difference and saved
 * as a PNG under the DE directory.
 */
package util.sequential;

import algo.detection.RvAlgoTexture;
import algo.primitives.RvAlgoPolyline;

import app.de.RvDE;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import campaign.RvAcquisitionCampaign;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javafx.util.Pair;

import javax.swing.JToolBar;

import object.obj3d.lines.RvLineItem;
import object.obj3d.volumes.RvGenericTubeItem;

import octree.RvOctreeContext;
import octree.RvPointCloudOctree;

import settings.RvAlgoSettings;

import tuples.Points;
import tuples.Vectors;

import util.RvTranslation;
import util.RvUtilFile;
import util.components.ButtonFeatures;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvUtilJava2D;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;

/**
 * Sélecteur permettant de sélectionner deux rails pour les associer l'un à l'autre. Le premier rail est parcouru
 * avec un pas d'un mètre ; en chaque position, le plan perpendiculaire au rail est intersecté avec le second rail
 * et un segment est créé entre les deux rails. Si un octree est disponible, une texture annotée est enregistrée
 * pour chaque segment.
 *
 */
public class RvRailRailSelector extends RvSequentialSelector
{
	/**
	 * Constructeur
	 *
	 * @param contextualMenuItems Liste d'items de menu contextuel
	 * @param iIconSize Taille des items du menu contextuel
	 */
	public RvRailRailSelector(List<IRvMenuItem> contextualMenuItems, int iIconSize)
	{
		super(contextualMenuItems, iIconSize);
	}

	/**
	 * Constructeur
	 *
	 * @param toolbar Barre d'outils
	 * @param iIconSize Taille des items du menu contextuel
	 */
	public RvRailRailSelector(JToolBar toolbar, int iIconSize)
	{
		super(toolbar, iIconSize);
	}

	/**
	 * Constructeur
	 *
	 * @param currentIconSize Taille des items
	 * @param vEntries Items de la barre d'outils
	 */
	public RvRailRailSelector(int currentIconSize, List<ButtonFeatures> vEntries)
	{
		super( currentIconSize, vEntries);
	}

	@Override
	public RvTranslation getMenuCaption()
	{
		return new RvTranslation("ContextualMenuManager.associateTwoRailsWhenRelevant");
	}

	@Override
	public String getMenuIcon()
	{
		// TODO: Icône à ajouter
		return null;
	}

	@Override
	public boolean canAddItem(Object item)
	{
		// Besides the base check, the item must be a tube flagged as a rail with at least 2
		// computed vertices, so its polyline has a segment. Any other item is logged and refused.
		if(!super.canAddItem(item)) return false;

		// item is a rail tube && has 2 vertices at least
		boolean bIsRail = false;
		if ( !( item instanceof RvGenericTubeItem tube) )
			bIsRail = false;
		else
			bIsRail = tube.getIsRail() && tube.nbCalculatedVertices() >= 2;

		if(!bIsRail)
		{
			Rvlog.logger.error("Cannot select item because it is not a valid rail!");
			return false;
		}

		return true;
	}

	@Override
	public Object compileResult()
	{
		RvGenericTubeItem rail1 = (RvGenericTubeItem)m_vSelectedItems.get(0);
		RvGenericTubeItem rail2 = (RvGenericTubeItem)m_vSelectedItems.get(1);
		RvProject project = rail1.getRelatedProject();

		RvDE de = project.getDE();

		boolean bActionPerformed = false; // TODO: à mettre à jour si l'action est réalisée

		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		// A missing campaign, a helper that is not an octree helper, or a null octree each leaves
		// octreeContext null. That turns off textures but not segment creation.
		RvSpatialIndexingHelper helper = mainCampaign != null ? mainCampaign.spatialIndexingHelper() : null;
		RvOctreeSpatialIndexingHelper SIH = helper instanceof RvOctreeSpatialIndexingHelper ? (RvOctreeSpatialIndexingHelper)helper : null;
		RvPointCloudOctree octree1 = SIH != null ? SIH.getOctree() : null;
		RvOctreeContext octreeContext = octree1 != null ? new RvOctreeContext(octree1, null, true, "context for RAIL DETECTION") : null;

		List<Points.Point3f> vertices1 = rail1.getCopyCalculatedVertices(false);
		double length1 = rail1.getTotalLength();
		int nbSeg1 = vertices1.size();
		List<Points.Point3f> vertices2 = rail2.getCopyCalculatedVertices(false);

		// The do-while always handles the station at abscissa 0. Length 3.4 gives stations 0, 1, 2
		// and 3. Length 3.0 gives only 0, 1 and 2, because the loop stops once the abscissa
		// reaches the length.
		double piquetSpacing = 1; // we want pickets on rail1 spaced by 1 meter
		double stepIncr = piquetSpacing;

		double absCurv = 0;
		int ctr = 0;
		boolean bDone = false;

		// A new group named after rail1 plus "_INTER_RAILS" is created under rail1's group
		// structure node and receives every segment.
		RvGroupStructureNode gsNode = de.createGroup(rail1.name() + "_" + "INTER_RAILS", rail1.getGroup().getGroupStructureNode());
		gsNode.getItemGroup().setColor(RvDisplay3DManager.COLOR_WHITE_2D);

		List<RvSpatialIndexingHelper> spatialIndexingHelpers = RvUtil.listOf(helper);

		// The folder is created once before the loop; every texture goes to <DE
		// dir>/POC_RAILS/<rail1>_INTER_RAILS.
		Path pathTexture = Paths.get(project.getDEDirectory(), "POC_RAILS", rail1.name() + "_INTER_RAILS");
		RvUtilFile.ensureFolderExists(pathTexture);
		String textureDirectory = pathTexture.toString();

		// Texture resolution in meters per pixel.
		double precisionTexture = 0.003;
		int blankPixelsSearchRange = 2;
		do
		{
			// Stations are numbered from 1, including stations that yield no segment, so segment
			// names can skip numbers.
			ctr++;

			// Maps the abscissa to a segment index and an offset along that segment; a null result
			// skips the station.
			Pair<Integer, Double> segIndAndPos = RvAlgoPolyline.getSegmentIndexAndPositionOnSegment(vertices1, absCurv);

			if(segIndAndPos != null)
			{
				int segmentIndex = segIndAndPos.getKey();
				double positionOnSegment = segIndAndPos.getValue();

				Points.Point3f P1 = vertices1.get(segmentIndex);
				Points.Point3f P2 = vertices1.get(segmentIndex + 1);
				// n is the unit direction of the current segment and anchor = P1 + n*offset. For
				// example, P1 (0,0,0), P2 (2,0,0) and offset 0.5 give anchor (0.5,0,0). n also
				// serves as the normal of the cutting plane.
				Vectors.Vector3f n = RvUtilGeom.vecteurUnitaire(P1, P2);
				Points.Point3f anchor = RvUtilGeom.additionne(P1, n, positionOnSegment);

				List<Points.Point3d> intersections = RvAlgoPolyline.getIntersectionsPolylinePlane(vertices2, false, new Points.Point3d(anchor), new Vectors.Vector3d(n));

				if(!RvUtil.isNullOrEmpty(intersections))
				{
					// Several hits are logged as unexpected but still handled, by keeping the one
					// nearest the anchor.
					if(intersections.size() > 1)
					{
						Rvlog.logger.error("Ce cas ne devrait pas se produire");
					}
					double dmin = Double.POSITIVE_INFINITY;
					Points.Point3d interRetained = null;
					for(Points.Point3d inter : intersections)
					{
						double d = RvUtilGeom.distance(anchor, inter);
						if(d < dmin)
						{
							dmin = d;
							interRetained = inter;
						}
					}

					if(interRetained != null)
					{
						RvLineItem segment = new RvLineItem(null, project);
						segment.name("interRail_" + ctr, false);

						// The segment runs from the anchor on rail1 to the hit on rail2. The
						// texture code relies on this order for p1 and p2.
						List<Points.Point3d> seg = new ArrayList<>();
						seg.add(new Points.Point3d(anchor));
						seg.add(new Points.Point3d(interRetained));
						segment.setGeometry_DUM(seg);

						// Texture around the segment seg.get(0) - seg.get(1):
						if(octreeContext != null)
						{
							Vectors.Vector3d segV = RvUtilGeom.vecteur(seg.get(0), seg.get(1));
							// u is the segment direction with Y dropped, and the frame's second
							// axis is the global Y axis, so the texture is an upright view across
							// the track.
							Vectors.Vector3d u = new Vectors.Vector3d(segV.x, 0, segV.z);
							u.normalize();
							RvCartesianSystem cart = new RvCartesianSystem();
							// The texture frame is centered on the segment's midpoint.
							cart.setOrigin(RvUtilGeom.centre(seg.get(0), seg.get(1)));
							cart.setAxis(u, RvUtilGeom.axisY(), false, false);

							// The window is 3 m wide by 2 m high and keeps points within 0.5 m on
							// either side of the plane.
							float halfLengthU = 1.5f;
							float halfLengthV = 1.0f;
							float halfLengthN = 0.5f;
							double textureWinMeters = 2f * halfLengthU;
							double textureHinMeters = 2f * halfLengthV;
							ImageFileExt textureFormat = ImageFileExt.PNG;
							String boundingTextureFnNoExtension = rail1.name() + "_interRail_" + ctr;
							RvConfigurationManager resultMgr = RvAlgoTexture.createTexture(cart, textureWinMeters, textureHinMeters, halfLengthN, precisionTexture, spatialIndexingHelpers
								, false, 0, project, textureDirectory, boundingTextureFnNoExtension, textureFormat, RvAlgoSettings.blankPixelsSearchRange, null, false);
							// A null manager or a missing "IMAGE" entry skips the annotation, but
							// the segment is still added.
							BufferedImage vignette = resultMgr != null ? (BufferedImage)resultMgr.getConfigurationItem("IMAGE") : null;
							if(vignette != null)
							{

							// At 0.003 m per pixel the image is about 1000 by 666 pixels, with the
							// int cast truncating.
							int textureW = (int)(textureWinMeters / precisionTexture), textureH = (int)(textureHinMeters / precisionTexture);

							// Resize output
							BufferedImage bimgWithInfo = new BufferedImage(textureW, textureH, vignette.getType());

							Graphics2D graphics2D = bimgWithInfo.createGraphics();
							graphics2D.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
							// The rendered image is scaled to that size with bicubic
							// interpolation.
							graphics2D.drawImage(vignette, 0, 0, textureW, textureH, null);

							// Draw segment and text on texture:
							Points.Point3d p1 = seg.get(0), p2 = seg.get(1);
							// Local coordinates map to pixels by shifting by half the window and
							// scaling, so local x of -1.5 gives 0 and +1.5 gives textureW. Y is
							// negated so that up in the frame is up in the image. Local (0.5, 0.2)
							// gives about (666.7, 266.4).
							double x1cart = (cart.getLocalX(p1) + 0.5*textureWinMeters)*textureW/textureWinMeters, y1cart = (- cart.getLocalY(p1) + 0.5*textureHinMeters)*textureH/textureHinMeters;
							double x2cart = (cart.getLocalX(p2) + 0.5*textureWinMeters)*textureW/textureWinMeters, y2cart = (- cart.getLocalY(p2) + 0.5*textureHinMeters)*textureH/textureHinMeters;
							// A green line marks the segment, and its length is labeled at the
							// midpoint.
							RvUtilJava2D.drawLine(graphics2D, new Points.Point2d(x1cart, y1cart), new Points.Point2d(x2cart, y2cart), Color.GREEN, new BasicStroke(2f), null);
							double xCcart = 0.5*(x1cart + x2cart), yCcart = 0.5*(y1cart + y2cart);

							Hashtable<TextAttribute, Object> textAttributeMap = RvDisplay3DManager.TEXT_ATTRIBUTES_DEFAULT;
							int textAreaMargin = 10;
							boolean highlightText = true;
							Color colFillEncart = Color.GRAY, colHedgeEncart = Color.GREEN;
							int nbDecimals = 3, metricSystem = 0;
							String info;
							info = RvUtil.getStringDistance(RvUtilGeom.distance(p1, p2), nbDecimals, metricSystem);
							RvUtilJava2D.drawTextInfo(xCcart, yCcart, info, true, highlightText, colFillEncart, colHedgeEncart, 0, 0, textAreaMargin, textAttributeMap, graphics2D, true);

							// Height difference (Y axis):
							RvUtilJava2D.drawLine(graphics2D, new Points.Point2d(x1cart, y1cart), new Points.Point2d(x1cart, y2cart), Color.ORANGE, new BasicStroke(2f), null);
							info = RvUtil.getStringDistance(p1.y - p2.y, nbDecimals, metricSystem);
							RvUtilJava2D.drawTextInfo(x1cart, 0.5*(y1cart + y2cart), info, true, highlightText, colFillEncart, colHedgeEncart, 0, 0, textAreaMargin, textAttributeMap, graphics2D, true);

							graphics2D.dispose();
							// The annotated image is written under the same base name and
							// extension that were given to createTexture.
							String texturePath = textureDirectory + "/" + boundingTextureFnNoExtension + textureFormat.getDotExt();
							RvUtilImage.saveImage(bimgWithInfo , texturePath, textureFormat);
							}
						}

						// The segment goes into the inter-rail group with rail1's view flags,
						// whether or not a texture was made.
						segment.introduceToDE(gsNode.getItemGroup(), null, rail1.isDrawnOn3DView(), rail1.isDrawnOnPovView(),  rail1.isDrawnOnTopView(), true);
					}
				}
			}

			absCurv += stepIncr;
			if(absCurv >= length1)
			{
				bDone = true;
			}
		} while(!bDone);

		Rvlog.logger.error("TODO");

		return bActionPerformed ? rail1 : null;
	}

	@Override
	public List<RvSelectionStage> createStages()
	{
		// Both stages take the same class; canAddItem applies the rail checks to each.
		return RvUtil.listOf(new RvSelectionStage(RvGenericTubeItem.class, new RvTranslation("Sequential.ttc.selectRail"), "cursorSelect"),
			new RvSelectionStage(RvGenericTubeItem.class, new RvTranslation("Sequential.ttc.selectRail"), "cursorSelect"));
	}
}
