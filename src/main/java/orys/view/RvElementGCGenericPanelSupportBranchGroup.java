/*
 * Shows a panel item in a Java 3D scene as a textured bounding rectangle plus a cloud of
 * neighbouring points, both moved away from the eye along the view axis. Callers drive it through
 * update, which rebuilds everything through set when the item, view kind or as-built preference
 * changes, and otherwise only rebuilds and re-applies the textures. set loads each side's point
 * buffer and rectangle image, turns them into points and, for FRONT or BACK views, builds the
 * rectangle shape; slice views get the points only. The descriptors, lengths and view kind left by
 * set are then read by the texture helpers and by getPickedPoint, which maps a mouse position back
 * into the point buffer.
 */
package orys.view;

import algo.detection.RvAlgoRectangleDetection;
import algo.detection.RvAlgoTexture;

import io.project.IRvProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureAttributes;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

import orys.object.RvElementGCItem;
import orys.orga.RvBoundingRectangleManager;
import orys.orga.RvDUS;

import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;
import resource.TextureResource;

import rv3D.NotNull;

import tuples.Col3f;
import tuples.Points;
import tuples.Vectors;

import util.appearance.RvManagedAppearance;
import util.gen.RvHistogram;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvUtilGeom;
import util.graphics.RvUtilModel3D;
import util.images.RvUtilImage;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudBranchGroup;
import util.pointcloud.RvUtilPointCloud;

import view.gen.RvCanvas3D;

/**
 * This class implements the representation of a pcd image through a double image mechanism : a reference view + its coordinates in the reference view
 */
public class RvElementGCGenericPanelSupportBranchGroup extends BranchGroup
{

    private static final boolean SETTING_WITH_SHADER = false;

    /**
     * Handed as the blend ratio argument to getOffsetTexture by both of its callers.
     */
    private static final float blendRatio = 0.5F;

    /**
     * minimum range used when computing the histogram range for the contrast adjustment
     */
    public static final int rangeMinAllowed = 50;
    /**
     * Distance by which the rectangle corners and the neighbor-points group are moved along the
     * negative Z axis of the view cartesian; with axis Z (0,0,1), a corner at (1,2,3) ends up at
     * (1,2,-497).
     */
    private static final double depthOffsetBoundingRectangle = 500.;
    private static final double depthOffsetNeighborPoints = 500.;

    /**
     * Clamps both texture axes so coordinates at the rectangle edges do not wrap to the opposite
     * side, and asks for the best magnification filter; a null texture is ignored so callers can
     * pass the result of a failed load directly.
     */
    private void makeTextureClamp(Texture texture)
    {
        if (texture == null)
        {
            return;
        }
        texture.setBoundaryModeS(Texture.CLAMP);
        texture.setBoundaryModeT(Texture.CLAMP);
        texture.setMagFilter(Texture.NICEST);
    }

    /**
     * Seven steps in decreasing order, from 1.0 down to 0.001, each a tenth or a half of the
     * previous one.
     */
    public static final double[] gridUnits = new double[]
    { 1.0, 0.5, 0.1, 0.05, 0.01, 0.005, 0.001 };

    /**
     * Seven entries, one per entry of gridUnits, all white.
     */
    private static final Col3f[] colors = new Col3f[]
    { new Col3f(1, 1, 1), new Col3f(1, 1, 1), new Col3f(1, 1, 1), new Col3f(1, 1, 1), new Col3f(1, 1, 1), new Col3f(1, 1, 1), new Col3f(1, 1, 1) };

    // transient part
    private RvElementGCItem m_item = null;
    /**
     * Empty until set stores a kind; update compares it, and set and getPickedPoint switch on it,
     * with only FRONT, BACK and the two SLICEPANE values producing anything.
     */
    private String m_viewKind = "";
    /**
     * Forwarded to RvElementGCPanelContext.getViewCartesianSystem whenever the view cartesian is
     * needed, and a change to it forces a full rebuild in update.
     */
    private boolean m_bPreferAsBuiltWhenRelevant = false;

    /**
     * Corner points of the rectangle taken from the side's manager in set; they are copied and
     * translated before the shape is built, so this list itself is not modified.
     */
    private List<Points.Point3d> m_boundingRectangle = null;
    /**
     * Rectangle sizes along U and V of the same unit as the point-buffer precision (meters);
     * getPickedPoint uses them to locate the top-left corner.
     */
    private double m_boundingRectangleLengthU;
    private double m_boundingRectangleLengthV;
    /**
     * Descriptor of the rectangle image, set only in the FRONT/BACK branch of set and reset to
     * null at the start of each set.
     */
    private ImageDescriptor m_boundingRectangleImageDesc;
    /**
     * Descriptor of the point buffer image, whose pixels encode 3D coordinates read by
     * RvAlgoTexture; same lifecycle as the rectangle descriptor.
     */
    private ImageDescriptor m_boundingPointBufferDesc;
    /**
     * Plain image texture, optionally contrast-adjusted; applied when Z deviations are not shown.
     */
    private TextureResource m_boundingTexture = null;
    /**
     * Image texture with out-of-tolerance Z deviations painted over it; applied instead of the
     * plain one when m_bShowEcartsZ is true.
     */
    private TextureResource m_boundingOffsetTexture = null;

    /**
     * Holds the neighbor-points switch so a single transform moves the whole point cloud away from
     * the eye.
     */
    private TransformGroup m_neighborPointsTG = null;

    private Switch m_boundingRectangleSwitchNode = null; // it is used to hide/show the rectangle
    private Switch m_neighborPointsSwitchNode = null; // it is used to hide/show the neighbor points

    /**
     * Shaded appearance created from the "boundingRectangleDAC" managed appearance, with its depth
     * and range uniforms set in the constructor.
     */
    private ShaderAppearance m_boundingRectangleApp = null;

    /**
     * Appearance actually given to the rectangle shape; update and set change only its texture, so
     * the shape does not need to be rebuilt to switch images.
     */
    private Appearance m_boundingRectangleApp_noShader = null;

    /**
     * Display flags remembered so update can tell which of them changed since the previous call.
     */
    private boolean m_bAdjustContrast = false;
    private boolean m_bShowImage = true;
    private boolean m_bShowEcartsZ = false;

    /**
     * Points recovered from both sides' buffers, converted to common project coordinates; rebuilt
     * on each set and null while no item is set.
     */
    private List<IRvSpatialIndexingRecord> tousLesPointsVoisinsDesDeuxCotesInCommon = null;
    /**
     * True only once set has finished a slice or FRONT/BACK branch; the constructor resets it to
     * false despite this initial value.
     */
    private boolean m_isDisplayable = true;

    /**
     * Tells callers whether the last set produced something to show.
     */
    public boolean isDisplayable()
    {
        return m_isDisplayable;
    }

    /**
     * Builds the fixed scene structure: a pickable group holding the rectangle switch, and a
     * transform group holding the neighbor-points switch, plus the two appearances; later calls
     * only replace switch children and textures.
     */
    public RvElementGCGenericPanelSupportBranchGroup()
    {
        Switch sw;
        BranchGroup bg;

        sw = new Switch();
        m_boundingRectangleSwitchNode = sw;
        sw.setCapability(Switch.ALLOW_SWITCH_WRITE);
        sw.setCapability(Switch.ALLOW_CHILDREN_WRITE);

        // Two empty children so that index 1 exists for setChild in set and setEmptyChild; index 0
        // stays this empty group and is what slice views select.
        setEmptySwitch(sw, 2);

        bg = new BranchGroup();
        bg.setPickable(true);
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
        // Label attached to the group, readable by whatever inspects picked nodes.
        bg.setUserData("THEORIC BOUNDING RECTANGLE");

        bg.addChild(sw);
        addChild(bg);

        sw = new Switch();
        m_neighborPointsSwitchNode = sw;
        sw.setCapability(Switch.ALLOW_SWITCH_WRITE);
        sw.setCapability(Switch.ALLOW_CHILDREN_WRITE);
        // Two null slots: setChild at index 1 in set requires the index to exist, and index 0 is
        // never filled.
        sw.addChild(null);
        sw.addChild(null);

        m_neighborPointsTG = new TransformGroup();
        m_neighborPointsTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        m_neighborPointsTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        m_neighborPointsTG.setCapability(TransformGroup.ALLOW_CHILDREN_READ);
        m_neighborPointsTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
        m_neighborPointsTG.addChild(sw);

        addChild(m_neighborPointsTG);

        // All three uniforms are set on the instance spawned here, not on the shared managed
        // appearance.
        RvManagedAppearance managedAppearance = RvManagedAppearance.getFor("boundingRectangleDAC");

        m_boundingRectangleApp = managedAppearance.spawnShaded(null);
        managedAppearance.setUniformValue(m_boundingRectangleApp, "u_fDoDepth", 0.5F);
        managedAppearance.setUniformValue(m_boundingRectangleApp, "maxRangeOffset_in_meters", 0.05F);
        managedAppearance.setUniformValue(m_boundingRectangleApp, "Z_MIN_in_meters", -60.0F);

        m_boundingRectangleApp_noShader = new Appearance();
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_MATERIAL_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_MATERIAL_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_LINE_ATTRIBUTES_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_RENDERING_ATTRIBUTES_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_READ);
        m_boundingRectangleApp_noShader.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
        // Filled polygons with no culling keep the rectangle visible from both sides; flipping
        // back-face normals lights the back side like the front.
        PolygonAttributes pa = new PolygonAttributes();
        pa.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        pa.setCullFace(PolygonAttributes.CULL_NONE);
        pa.setBackFaceNormalFlip(true);
        m_boundingRectangleApp_noShader.setPolygonAttributes(pa);
        // Perspective correction keeps the image undistorted when the rectangle is viewed at an
        // angle.
        TextureAttributes ta = new TextureAttributes();
        ta.setPerspectiveCorrectionMode(TextureAttributes.NICEST);
        m_boundingRectangleApp_noShader.setTextureAttributes(ta);

        // transient part
        m_item = null;
        m_viewKind = "";
        m_bPreferAsBuiltWhenRelevant = false;
        m_bAdjustContrast = false;
        m_bShowImage = true;
        m_bShowEcartsZ = false;
        m_isDisplayable = false;
        m_boundingRectangle = null;
        m_boundingTexture = null;
        m_boundingOffsetTexture = null;
        // Child 1 is selected from the start, so once set fills that slot it shows without
        // touching the selection.
        m_boundingRectangleSwitchNode.setWhichChild(1);
        m_neighborPointsSwitchNode.setWhichChild(1);
    }

    /**
     * @param item
     *            : the related item
     * @param forWhichKindOfView:
     *            the kind of view (FRONT, BACK, SLICEPANE_UP_IS_U or SLICEPANE_UP_IS_V)
     * @param bShowImage:
     *            if false, the image isn't displayed
     * @param bAdjustContrast:
     *            if true, the RGBcolor intensity is B&W adjusted in order to enhance contrast, but the colors are lost. if false, colors are preserved
     * @param bShowEcartsZ:
     *            if true, the Z deviations from the theoric plane are displayed as colors
     */
    public void update(RvElementGCItem item, String forWhichKindOfView, boolean bShowImage, boolean bAdjustContrast, boolean bShowEcartsZ, boolean bPreferAsBuiltWhenRelevant)
    {
        // The cheap path runs only when item, view kind and as-built preference are all unchanged;
        // any difference in these three goes to set, which reloads everything.
        if (!(m_item != item //
                || !m_viewKind.equals(forWhichKindOfView)//
                || m_bPreferAsBuiltWhenRelevant != bPreferAsBuiltWhenRelevant))
        {
            // Changes are measured before the fields are overwritten, because the later steps
            // depend on which flag moved.
            boolean bShowImageChanged = m_bShowImage != bShowImage;
            boolean bAdjustContrastChanged = m_bAdjustContrast != bAdjustContrast;
            boolean bShowEcartsZChanged = m_bShowEcartsZ != bShowEcartsZ;
            m_bShowImage = bShowImage;
            m_bAdjustContrast = bAdjustContrast;
            m_bShowEcartsZ = bShowEcartsZ;
            if (bAdjustContrastChanged || bShowEcartsZChanged)
            {
                // The image is cloned only when the contrast setting changed;
                // m_boundingRectangleImageDesc is whatever the last set stored.
                m_boundingTexture = getTexture(m_boundingRectangleImageDesc, m_bAdjustContrast, true, //
                        bAdjustContrastChanged);
                if (m_item != null)
                {
                    // Only FRONT and BACK recompute the deviation overlay, since only those views
                    // show the rectangle; slice kinds keep whatever offset texture they had.
                    switch (m_viewKind)
                    {
                        case "FRONT":
                        case "BACK":
                        {
                            // side 1 is the front, side 2 the back
                            int displaySide = forWhichKindOfView.equals("FRONT") ? 1 : 2;
                            RvBoundingRectangleManager mgrBR = m_item.getBoundingRectangleManager(displaySide);
                            RvCartesianSystem referenceCartesian = m_item.theoricBoundingCartesian(displaySide);
                            // Both the point buffer and the rectangle image must exist, as
                            // getOffsetTexture reads its width from the first and its colors from
                            // the second.
                            if (getBoundingPointResource().exists() && getBoundingRectangleResource().exists())//
                            {
                                m_boundingOffsetTexture = getOffsetTexture(referenceCartesian, mgrBR.boundingRectangleLengthU, displaySide, blendRatio,
                                        (float) RvDUS.offsetSurfacePlaneityAllowed);
                            }
                            break;
                        }
                    }
                }
            }
            // update 3D aspect

            if (bShowImageChanged || bAdjustContrastChanged || bShowEcartsZChanged)
            {
                // The texture is re-applied when any flag moved, including a pure show/hide change
                // that needs no rebuild.
                TextureResource textureToApply = m_bShowEcartsZ ? m_boundingOffsetTexture : m_boundingTexture;
                RvManagedAppearance.getFor("boundingRectangleDAC");

                // When the image is hidden or no texture exists, null is set, which removes the
                // texture from the rectangle.
                Texture tex = null;
                if (m_bShowImage && textureToApply != null)
                {
                    tex = textureToApply.tryToLoadNow();
                }
                if (tex != null)
                {
                    makeTextureClamp(tex);
                }

                m_boundingRectangleApp_noShader.setTexture(tex);
            }
        }
        else
        {
            // update whole aspect
            set(item, forWhichKindOfView, bShowImage, bAdjustContrast, bShowEcartsZ, bPreferAsBuiltWhenRelevant);
        }
    }

    /**
     * Always goes through set, even when update would only have refreshed the textures.
     */
    public void updateForced(RvElementGCItem item, String forWhichKindOfView, boolean bShowImage, boolean bAdjustContrast, boolean bShowEcartsZ, boolean bPreferAsBuiltWhenRelevant)
    {
        set(item, forWhichKindOfView, bShowImage, bAdjustContrast, bShowEcartsZ, bPreferAsBuiltWhenRelevant);
    }

    /**
     * @param bufferDesc
     *            the resource
     * @param bAdjustContrast
     *            whether the RGB form is adjusted in terms of contrast
     * @param bForceToRGB
     *            force the image to rgb type image
     * @param bClone
     *            force the image to be cloned from original
     * @return a new TextureResource whether the resource exists
     */
    private static TextureResource getTexture(@NotNull ImageDescriptor bufferDesc, boolean bAdjustContrast, boolean bForceToRGB, boolean bClone)
    {
        BufferedImage boundingRectangleImage;

        ImageResource imgRes;
        BufferedImage img;
        // Returns null both when the resource does not exist and when it cannot be loaded, so
        // callers must expect a null texture.
        imgRes = ResourceManager.DEFAULT.getImage(bufferDesc);
        if (!imgRes.exists())
        {
            return null;
        }

        img = imgRes.tryToLoadNow();
        if (img == null)
        {
            return null;
        }

        boundingRectangleImage = null;
        // Every caller in this class passes true, so the image always becomes 3-byte BGR.
        if (bForceToRGB)//
        {
            // couleurs conservées, alpha perdu
            boundingRectangleImage = RvUtilImage.convertTo(img, BufferedImage.TYPE_3BYTE_BGR, bClone);
        }
        else
        {
            boundingRectangleImage = bClone //
                    ? RvUtilImage.clone(img)//
                    : img;
        }

        // A grey-level histogram is cut at 5% and widened to at least rangeMinAllowed (50) levels;
        // adjustIntensityBW then stretches that range in place, turning the image black and white.
        if (bAdjustContrast)
        {
            int[] histo = RvHistogram.getHistogramBW(boundingRectangleImage);
            double percentThreshold = 0.05;
            int[] histoRange = RvHistogram.getRangeHistogram(histo, percentThreshold, RvElementGCGenericPanelSupportBranchGroup.rangeMinAllowed);
            RvUtilImage.adjustIntensityBW(boundingRectangleImage, histoRange);
        }
        // The final image gets its own descriptor, so each call yields a distinct texture
        // resource.
        TextureResource resTxt = ResourceManager.DEFAULT.getTexture(ImageDescriptor.create(boundingRectangleImage));

        return resTxt;
    }

    /**
     * @param iSide
     *            the image side corresponding to the Theoric Bounding surface
     * @param referenceCartesian
     *            : the cartesian associated to the Theoric MBR
     * @param lengthU
     *            : the bounding rectangle length
     * @param blendRatio
     *            blend ratio (not used)
     * @param maxRangeOffset_in_meters
     *            Z deviation beyond which a pixel is recoloured with the offset palette
     * @return the corresponding texture resource in an image form. If the rectangle image cannot be loaded, returns null
     */
    private TextureResource getOffsetTexture(//
            RvCartesianSystem referenceCartesian, //
            double lengthU, // rectangle length in the direction U of referenceCartesian
            int iSide, //
            float blendRatio, //
            float maxRangeOffset_in_meters)
    {
        BufferedImage buffCorr;
        BufferedImage rectImg;

        // part 1 : get the background image to be displayed in color
        ImageResource rectRes = getBoundingRectangleResource();
        ImageResource pointRes = getBoundingPointResource();

        // Callers check that the point buffer exists before calling; the width read below needs
        // it.
        if (!pointRes.exists())
        {
            if (!m_bAdjustContrast)
            {
                ResourceManager.DEFAULT.getTexture(rectRes);
            }
        }

        int buffW = pointRes.getWidth();
        // Meters per point-buffer pixel; for lengthU 2.0 and a 400 pixel wide buffer, each pixel
        // covers 0.005.
        double precisionBuffer = lengthU / buffW; // point buffer hresolution in meters

        int alpha = 255;

        boolean bForceToRGB = true;//
        // A missing rectangle image makes the whole overlay unavailable, so the caller keeps a
        // null offset texture.
        rectImg = rectRes.tryToLoadNow();
        if (rectImg == null)
        {
            return null;
        }

        if (bForceToRGB)//
        {
            // couleurs conservées, alpha perdu
            buffCorr = RvUtilImage.convertTo(rectImg, BufferedImage.TYPE_INT_RGB, true);
        }
        else
        {
            // couleurs et alpha conservés
            buffCorr = RvUtilImage.clone(rectImg);
        }

        if (buffCorr == null)
        {
            return null;
        }

        // Same contrast treatment as getTexture, so the overlay background matches the plain
        // image.
        if (m_bAdjustContrast)
        {
            int[] histo = RvHistogram.getHistogramBW(buffCorr);
            double percentThreshold = 0.05;
            int[] histoRange = RvHistogram.getRangeHistogram(histo, percentThreshold, RvElementGCGenericPanelSupportBranchGroup.rangeMinAllowed);
            RvUtilImage.adjustIntensityBW(buffCorr, histoRange);
        }
        // part 2 : overlay the Z deviations read from the related point-buffer, if any

        BufferedImage pointImg;

        // If the point buffer cannot be loaded, the possibly contrast-adjusted image is returned
        // without any overlay.
        pointImg = pointRes.tryToLoadNow();
        if (pointImg != null)
        {
            Points.Point3d P;
            int W, H, Wim, Him, iCol_im, iRow_im;
            W = pointImg.getWidth();
            H = pointImg.getHeight();
            Wim = buffCorr.getWidth();
            Him = buffCorr.getHeight();
            for (int iCol = 0; iCol < W; iCol++)
            {
                // Scales buffer columns to image columns and clamps rounding overflow; for W 4 and
                // Wim 2, column 3 gives 1.5, rounds to 2 and is clamped to 1.
                iCol_im = Math.min(Math.round(iCol * (1f * Wim) / W), Wim - 1);
                for (int iRow = 0; iRow < H; iRow++)
                {
                    iRow_im = Math.min(Math.round(iRow * (1f * Him) / H), Him - 1);

                    // Null means the buffer pixel holds no point, in which case the image pixel
                    // keeps its color.
                    P = RvAlgoTexture.getRectanglePointBufferCoordinates(pointImg, referenceCartesian, precisionBuffer, iCol, iRow);
                    if (P == null)
                    {
                        // we do nothing to the original image color
                    }
                    else
                    {
                        double ecartZ;
                        // Deviation of the point from the theoric surface of side iSide, in
                        // meters; positive infinity marks no available deviation.
                        ecartZ = m_item.getEcartZ(P, iSide); // in METERS
                        if (ecartZ == Double.POSITIVE_INFINITY)
                        {
                            // no deviation available: the original image color is kept
                        }
                        else
                        {
                            // Points within plus or minus maxRangeOffset_in_meters keep the image
                            // color; only those beyond it, in either direction, are painted with
                            // the palette color for their deviation.
                            Color colRGB = RvDUS.defaultOffsetPalette.getColor((float) ecartZ);
                            if (ecartZ > maxRangeOffset_in_meters)
                            {
                                // Packs ARGB with full alpha; red 200, green 10, blue 0 gives
                                // 0xFFC80A00.
                                int col = (alpha << 24) | (colRGB.getRed() << 16) | (colRGB.getGreen() << 8) | (colRGB.getBlue());
                                buffCorr.setRGB(iCol_im, iRow_im, col);

                            }
                            else if (ecartZ < -maxRangeOffset_in_meters)//
                            {
                                int col = (alpha << 24) | (colRGB.getRed() << 16) | (colRGB.getGreen() << 8) | (colRGB.getBlue());
                                buffCorr.setRGB(iCol_im, iRow_im, col);
                            }
                            else
                            {
                                // we accept the point
                            }
                        }
                    }
                }
            }
        }

        TextureResource resTxt = ResourceManager.DEFAULT.getTexture(ImageDescriptor.create(buffCorr));
        return resTxt;

    }

    /**
     * Replaces child i with a new empty, non-pickable group; does nothing when the switch is null
     * or i is not an existing index.
     */
    private void setEmptyChild(Switch sw, int i)
    {
        if (sw == null)
        {
            return;
        }

        if (i >= sw.numChildren())
        {
            return;
        }

        BranchGroup bg = new BranchGroup();
        bg.setPickable(false);
        bg.setCapability(BranchGroup.ALLOW_DETACH);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
        bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
        sw.setChild(bg, i);
    }

    /**
     * Appends nbChildren empty, non-pickable groups with the capabilities later replacement needs.
     */
    private void setEmptySwitch(Switch sw, int nbChildren)
    {
        if (sw == null)
        {
            return;
        }

        for (int i = 0; i < nbChildren; i++)
        {
            BranchGroup bg = new BranchGroup();
            bg.setPickable(false);
            bg.setCapability(BranchGroup.ALLOW_DETACH);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            bg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            bg.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
            bg.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);
            sw.addChild(bg);
        }
    }

    /**
     * if the item is null then nothing is displayed
     */
    private void set(RvElementGCItem item, String forWhichKindOfView, boolean bShowImage, boolean bAdjustContrast, boolean bShowEcartsZ, boolean bPreferAsBuiltWhenRelevant)
    {
        // All inputs are stored first and the derived state is cleared, so a return part way
        // through leaves m_isDisplayable false.
        m_item = item;
        m_viewKind = forWhichKindOfView;
        m_bPreferAsBuiltWhenRelevant = bPreferAsBuiltWhenRelevant;
        m_bAdjustContrast = bAdjustContrast;
        m_bShowImage = bShowImage;
        m_bShowEcartsZ = bShowEcartsZ;

        m_isDisplayable = false;
        m_boundingRectangle = null;
        m_boundingTexture = null;

        m_boundingPointBufferDesc = null;
        m_boundingRectangleImageDesc = null;

        tousLesPointsVoisinsDesDeuxCotesInCommon = null;

        // part for all
        if (m_item != null)
        {
            // Both sides are scanned for every view kind, so slice views also get the points of
            // the front and the back.
            tousLesPointsVoisinsDesDeuxCotesInCommon = new ArrayList<>();
            int iSide;
            int[] sides = new int[]
            { 1, 2 };
            for (int i = 0; i < sides.length; i++)
            {
                iSide = sides[i];
                // A side without a manager is skipped; the other side can still contribute points.
                RvBoundingRectangleManager mgrBR = m_item.getBoundingRectangleManager(iSide);
                if (mgrBR == null)
                {
                    continue;
                }

                String pathAbsolute;
                BufferedImage boundingPointBuffer = null;
                pathAbsolute = mgrBR.boundingPointBufferFilename;
                if (pathAbsolute != null)
                {
                    // These images are loaded directly by path each time; the descriptors used by
                    // the texture helpers are only set in the FRONT/BACK branch.
                    boundingPointBuffer = ResourceManager.DEFAULT.getImage(Paths.get(pathAbsolute)).tryToLoadNow();
                }
                if (boundingPointBuffer == null)
                {
                    Rvlog.logger.error("Unable to get image " + pathAbsolute);
                }

                BufferedImage boundingRectangleImage = null;
                pathAbsolute = mgrBR.boundingTextureFilename;
                if (pathAbsolute != null)
                {
                    boundingRectangleImage = ResourceManager.DEFAULT.getImage(Paths.get(pathAbsolute)).tryToLoadNow();
                }
                if (boundingRectangleImage == null)
                {
                    Rvlog.logger.error("Unable to get image " + pathAbsolute);
                }
                // Both images are needed to build the point cloud; a failure is logged and the
                // side is skipped.
                if (boundingPointBuffer == null || boundingRectangleImage == null)
                {
                    continue;
                }

                int buffW = boundingPointBuffer.getWidth();
                // Meters per buffer pixel, computed as in getOffsetTexture from the side's U
                // length.
                double precisionBuffer = mgrBR.boundingRectangleLengthU / buffW;
                List<IRvSpatialIndexingRecord> ptslum;
                ptslum = RvAlgoRectangleDetection.getRectanglePointBufferPointCloud(boundingPointBuffer, boundingRectangleImage, m_item.theoricBoundingCartesian(iSide), precisionBuffer);

                if (!RvUtil.isNullOrEmpty(ptslum))
                {
                    List<IRvSpatialIndexingRecord> ptslumInCommon = new ArrayList<>();
                    for (IRvSpatialIndexingRecord P : ptslum)
                    {
                        Points.Point3d ptCommon;
                        IRvMutableSpatialIndexingRecord rec;

                        // Each point is copied into a mutable record and its coordinates replaced
                        // with common-project coordinates, so the source list keeps its data
                        // coordinates.
                        rec = new IRvMutableSpatialIndexingRecord.Default(P);
                        ptCommon = IRvProject.data2Common(P.getCoordsD(), m_item.getRelatedProject());
                        rec.setCoord(ptCommon);
                        ptslumInCommon.add(rec);
                    }
                    tousLesPointsVoisinsDesDeuxCotesInCommon.addAll(ptslumInCommon);
                }
            }

            switch (m_viewKind)
            {
                case "SLICEPANE_UP_IS_U":
                case "SLICEPANE_UP_IS_V":
                {
                    int iDepth;
                    // Local copy of the constant; the slice branch moves the points, not a
                    // rectangle.
                    final double depthOffsetBoundingRectangle = RvElementGCGenericPanelSupportBranchGroup.depthOffsetBoundingRectangle;

                    Transform3D translation;
                    RvCartesianSystem viewCartesian;
                    Vectors.Vector3d dirTowardsEye;

                    iDepth = 1;
                    translation = new Transform3D();
                    // Without a view cartesian there is no eye direction, and the method returns
                    // with m_isDisplayable still false.
                    viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, m_viewKind, m_bPreferAsBuiltWhenRelevant);
                    dirTowardsEye = viewCartesian != null ? viewCartesian.axisZ_double() : null;

                    if (dirTowardsEye == null)
                    {
                        return;
                    }
                    // Moves the point cloud away from the eye along the view Z axis by
                    // depthOffsetBoundingRectangle.
                    translation.set(new Vectors.Vector3d(//
                            -depthOffsetBoundingRectangle * dirTowardsEye.x,//
                            -depthOffsetBoundingRectangle * dirTowardsEye.y,//
                            -depthOffsetBoundingRectangle * dirTowardsEye.z));//
                    m_neighborPointsTG.setTransform(translation);
                    // Index 1 holds the cloud when points exist; otherwise it is emptied so points
                    // from a previous item do not remain.
                    if (!RvUtil.isNullOrEmpty(tousLesPointsVoisinsDesDeuxCotesInCommon))
                    {
                        // Child 1 receives the points when they exist. Otherwise it is
                        // emptied.
                        m_neighborPointsSwitchNode.setChild(new RvPointCloudBranchGroup(tousLesPointsVoisinsDesDeuxCotesInCommon, getRelatedProject()), iDepth);
                    }
                    else
                    {
                        setEmptyChild(m_neighborPointsSwitchNode, iDepth);
                    }

                    m_isDisplayable = true;
                    // Child 0 of the rectangle switch is the empty group, so slice views show no
                    // rectangle.
                    m_boundingRectangleSwitchNode.setWhichChild(0);
                    break;
                }
                case "FRONT":
                case "BACK":
                {
                    int iDepth;
                    final double depthOffsetBoundingRectangle = RvElementGCGenericPanelSupportBranchGroup.depthOffsetBoundingRectangle;

                    Transform3D translation;
                    RvCartesianSystem viewCartesian;
                    Vectors.Vector3d dirTowardsEye;
                    List<Points.Point3f> boundingRectangleCorr;
                    List<Points.Point2f> boundingRectTexCoord;

                    // side 1 is the front, side 2 the back
                    int displaySide;//
                    // Side 1 is the front and side 2 the back, matching the sides used when
                    // gathering points.
                    displaySide = forWhichKindOfView.equals("FRONT") ? 1 : 2;
                    RvBoundingRectangleManager mgrBR = m_item.getBoundingRectangleManager(displaySide);
                    // Without a manager for the displayed side nothing is built, and
                    // m_isDisplayable stays false.
                    if (mgrBR == null)
                    {
                        if (m_item != null)
                        {
                            Rvlog.logger.error("Unable to get MBR for item " + m_item.getUniqueReference());
                        }
                        break;
                    }
                    String pathAbsolute = null;
                    // Keeps the rectangle geometry and sizes for getPickedPoint, which runs after
                    // set.
                    m_boundingRectangle = mgrBR.boundingRectangle;
                    m_boundingRectangleLengthU = mgrBR.boundingRectangleLengthU;
                    m_boundingRectangleLengthV = mgrBR.boundingRectangleLengthV;
                    pathAbsolute = mgrBR.boundingPointBufferFilename;
                    if (pathAbsolute != null)
                    {
                        m_boundingPointBufferDesc = ImageDescriptor.create(StreamResource.Source.GENERIC, Paths.get(pathAbsolute));
                    }
                    pathAbsolute = mgrBR.boundingTextureFilename;
                    if (pathAbsolute != null)
                    {
                        m_boundingRectangleImageDesc = ImageDescriptor.create(StreamResource.Source.GENERIC, Paths.get(pathAbsolute));
                    }
                    // Cloning leaves the loaded image untouched by the conversion and contrast
                    // step.
                    m_boundingTexture = getTexture(m_boundingRectangleImageDesc, m_bAdjustContrast, true, true);

                    float maxRangeOffset_in_meters = (float) RvDUS.offsetSurfacePlaneityAllowed;

                    RvCartesianSystem referenceCartesian = m_item.theoricBoundingCartesian(displaySide);

                    // Cleared first so a missing resource leaves no overlay from a previous item.
                    m_boundingOffsetTexture = null;
                    if (getBoundingPointResource().exists() && getBoundingRectangleResource().exists())//
                    {
                        m_boundingOffsetTexture = getOffsetTexture(referenceCartesian, mgrBR.boundingRectangleLengthU, displaySide, blendRatio, maxRangeOffset_in_meters);
                    }

                    // The texture is applied before the shape is built, so the shape uses the
                    // appearance already carrying the chosen image.
                    if (m_bShowImage)
                    {
                        TextureResource textureToApply = m_bShowEcartsZ ? m_boundingOffsetTexture : m_boundingTexture;
                        // addition of a shape with an image
                        Texture tex = textureToApply != null ? textureToApply.tryToLoadNow() : null;
                        if (tex != null)
                        {
                            makeTextureClamp(tex);
                        }
                        m_boundingRectangleApp_noShader.setTexture(tex);
                    }
                    else
                    {
                        m_boundingRectangleApp_noShader.setTexture(null);
                    }

                    viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, m_viewKind, m_bPreferAsBuiltWhenRelevant);
                    dirTowardsEye = viewCartesian != null ? viewCartesian.axisZ_double() : null;

                    // Returning here leaves the textures set but no new shape, and m_isDisplayable
                    // false.
                    if (dirTowardsEye == null)
                    {
                        return;
                    }

                    iDepth = 1;
                    translation = new Transform3D();
                    boundingRectangleCorr = new ArrayList<>();

                    // the rectangle is pushed back, away from the eye
                    translation.set(new Vectors.Vector3d(//
                            -depthOffsetBoundingRectangle * dirTowardsEye.x,//
                            -depthOffsetBoundingRectangle * dirTowardsEye.y,//
                            -depthOffsetBoundingRectangle * dirTowardsEye.z));//

                    // 3D rectangle Bounding Rectangle shape
                    for (Points.Point3d P : m_boundingRectangle)//
                    {
                        // Each corner is copied before translation so mgrBR.boundingRectangle
                        // keeps its original points.
                        Points.Point3d Pcorr = new Points.Point3d(P);
                        translation.transform(Pcorr);
                        boundingRectangleCorr.add(new Points.Point3f(Pcorr));// add with offset
                    }

                    // Texture coordinates come from the manager and must pair one-to-one with the
                    // corner list.
                    boundingRectTexCoord = mgrBR.boundingRectangleTextureCoords;//

                    Appearance appToApply = m_boundingRectangleApp_noShader;
                    // The shape shares the single no-shader appearance, which is why later texture
                    // changes in update show without rebuilding it.
                    Shape3D shp = RvUtilModel3D.getPolygonSurfaceShape(boundingRectangleCorr, boundingRectTexCoord, appToApply, false);

                    BranchGroup bgShp = new BranchGroup();
                    bgShp.setPickable(true);
                    bgShp.setCapability(BranchGroup.ALLOW_DETACH);
                    bgShp.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
                    bgShp.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
                    bgShp.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
                    bgShp.setCapability(BranchGroup.ALLOW_BOUNDS_READ);
                    bgShp.setCapability(BranchGroup.ALLOW_BOUNDS_WRITE);

                    bgShp.addChild(shp);
                    // Replacing child 1 discards the previous shape; selecting it makes the new
                    // rectangle visible.
                    m_boundingRectangleSwitchNode.setChild(bgShp, iDepth);

                    m_boundingRectangleSwitchNode.setWhichChild(iDepth);

                    m_isDisplayable = true;
                    break;
                }

                // Any other kind builds nothing and leaves both switches as they were, with
                // m_isDisplayable false.
                default:
                {
                    // do nothing
                    break;
                }

            }
        }
        else
        {
            // With no item, the visible slot of each switch is emptied, clearing the previous
            // rectangle and points.
            setEmptyChild(m_boundingRectangleSwitchNode, 1);
            setEmptyChild(m_neighborPointsSwitchNode, 1);

        }
    }

    /**
     * Looks up the rectangle image from the descriptor stored by set.
     */
    private ImageResource getBoundingRectangleResource()
    {
        ImageResource rectRes = ResourceManager.DEFAULT.getImage(m_boundingRectangleImageDesc);
        return rectRes;
    }

    /**
     * Looks up the point buffer from the descriptor stored by set; both texture helpers and
     * getPickedPoint go through this.
     */
    private ImageResource getBoundingPointResource()
    {
        return ResourceManager.DEFAULT.getImage(m_boundingPointBufferDesc);
    }

    /**
     * Gets the related project.
     *
     * @return the related project. if there is no item related, it returns null
     */
    public IRvProject getRelatedProject()
    {
        // Null when no item is set.
        return m_item != null ? m_item.getRelatedProject() : null;
    }

    /**
     * Projects the view origin and the point at distance unit on its X axis to the screen and
     * returns their pixel distance; if those land at 100 and 140 pixels, unit covers 40 pixels.
     * Returns 0 when no view cartesian is available.
     */
    public double nbPixelsPerUnit(@NotNull RvCanvas3D canvas, double unit)
    {
        RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, m_viewKind, m_bPreferAsBuiltWhenRelevant);
        if (viewCartesian == null)
        {
            return 0.0;
        }
        Points.Point2d P1pix = canvas.get3DTo2DPoint(viewCartesian.localToGlobal(0.0F, 0.0F, 0.0F));
        Points.Point2d P2pix = canvas.get3DTo2DPoint(viewCartesian.localToGlobal(unit, 0.0, 0.0));
        return RvUtilGeom.distance(P1pix, P2pix);
    }

    /**
     * Gets the picked point.
     *
     * @param canvas
     *            the canvas
     * @param mousePosX
     *            the x2D position of the mouse in the canvas
     * @param mousePosY
     *            the y2D position of the mouse in the canvas
     * @return two entries in the corresponding configuration manager ;<br/>
     *         "FOUND POINT", of type Boolean<br/>
     *         "PICKED POINT", of type Point3d
     */
    public RvConfigurationManager getPickedPoint(@NotNull RvCanvas3D canvas, int mousePosX, int mousePosY)
    {
        // "FOUND POINT" is false from the start, so every early return reports no hit.
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("FOUND POINT", false);
        // Slice views are rejected before anything else, as they have no rectangle to pick on.
        switch (m_viewKind)
        {
            case "SLICEPANE_UP_IS_U":
            case "SLICEPANE_UP_IS_V":
            {
                // no picking in slice views
                return mgr;
            }
        }

        if (m_item == null)
        {
            return mgr;
        }
        ImageResource pointRes = getBoundingPointResource();
        if (!pointRes.exists())
        {
            return mgr;
        }

        BufferedImage pointImg = pointRes.tryToLoadNow();
        if (pointImg == null)
        {
            return mgr;
        }
        RvCartesianSystem viewCartesian = RvElementGCPanelContext.getViewCartesianSystem(m_item, m_viewKind, m_bPreferAsBuiltWhenRelevant);
        if (viewCartesian == null)
        {
            return mgr;
        }
        double precisionBuffer;
        // Uses the U length and buffer width stored by the last set, the same precision as in the
        // texture helpers.
        precisionBuffer = this.m_boundingRectangleLengthU / pointImg.getWidth();//

        Points.Point3d P, Pproj, PprojInBoundingRectangleCartesian;
        P = canvas.get2DTo3DPoint(mousePosX, mousePosY);
        // The 3D mouse point is projected onto the view plane before it is converted into local
        // coordinates.
        Pproj = RvUtilGeom.projectionSurPlan(P, viewCartesian.origin(), viewCartesian.axisZ(), false);

        // position of the projected point relative to the top-left corner of the bounding rectangle
        double iH_double, iV_double;
        PprojInBoundingRectangleCartesian = viewCartesian.globalToLocal(Pproj.x, Pproj.y, Pproj.z);
        // Moves the origin to the top-left corner, with V growing downward; for lengths 2 by 1 and
        // local (0.3,0.2), iH is 1.3 and iV is 0.3, so precision 0.005 gives column 260 and row
        // 60.
        iH_double = PprojInBoundingRectangleCartesian.x + 0.5 * m_boundingRectangleLengthU;
        iV_double = 0.5 * m_boundingRectangleLengthV - PprojInBoundingRectangleCartesian.y;

        int iV, iH;
        ArrayList<Points.Point3d> pointCloudPoints = new ArrayList<>();
        // A 5 by 5 pixel window around the mouse pixel gathers up to 25 candidate points.
        int searchRange = 2;
        for (int i = -searchRange; i <= searchRange; i++)
        {
            for (int j = -searchRange; j <= searchRange; j++)
            {
                iV = (int) Math.round(iV_double / precisionBuffer) + i;
                iH = (int) Math.round(iH_double / precisionBuffer) + j;
                // Null for indexes outside the buffer or pixels without a point; these are
                // skipped.
                Points.Point3d PinBuffer = RvAlgoTexture.getRectanglePointBufferCoordinates(pointImg, viewCartesian, precisionBuffer, iH, iV);
                if (PinBuffer != null)
                {
                    pointCloudPoints.add(PinBuffer);
                }
            }
        }

        Vectors.Vector3d dir;
        Points.Point3d oeil;
        Vectors.Vector3d haut;
        dir = new Vectors.Vector3d();
        oeil = new Points.Point3d();
        haut = new Vectors.Vector3d();
        // Only the eye position is used, to pick among the candidates.
        canvas.getLookAtParameters(dir, oeil, haut, null);

        Points.Point3d pickedPoint = null;
        boolean bFoundPoint = false;
        // angularly closest point as seen from the eye
        if (pointCloudPoints.size() == 0)
        {
            bFoundPoint = false;
        }
        else
        {
            // Chooses the candidate whose direction from the eye is closest to the direction of
            // the mouse point P.
            pickedPoint = RvUtilPointCloud.getAngularClosestPoint(pointCloudPoints, m_item.getRelatedProject(), new Points.Point3d(oeil), P, null);
            bFoundPoint = pickedPoint != null;
        }

        // "PICKED POINT" is only stored here, so early returns carry no such entry.
        mgr.setConfigurationItem("PICKED POINT", pickedPoint);
        mgr.setConfigurationItem("FOUND POINT", bFoundPoint);
        return mgr;
    }

}
