/*
 * Picks the scan locators that best see a given element or point, and provides the visibility
 * tests behind that choice. For a box element, locators are sorted by distance to the box centre
 * and each gets a small depth frame. The frame holds point-cloud depths from frustum-scored octree
 * nodes, then box depths kept only where the cloud does not hide them. The count of non-zero
 * pixels is the score, kept separately for standard and UHD locators. Small boxes and single
 * points use each locator's panoramic depth buffer instead, and the nearest locator whose line of
 * sight reaches the point before the cloud wins. The file also has a nearest-locator search, debug
 * image export, and task and menu wiring to element operations.
 */
package pov;

import algo.primitives.RvFrustum;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import com.jogamp.opencl.CLMemory.Mem;

import gpu.computing.RvGPUManager;
import gpu.computing.RvGPUManager.RVBuffException;
import gpu.computing.RvKernel;

import io.project.IRvProject;

import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import octree.IRvNodeScorer;
import octree.OctreeTask;
import octree.OctreeTask.ScoredNode;
import octree.RvFrustumBasedNodeScorer;
import octree.RvOctreeContext;
import octree.RvOctreeNode;
import octree.RvPointCloudOctree;
import octree.RvPointCloudOctreeNode;
import octree.RvTanBasedNodeScorer;

import resource.IOwner;
import resource.ResourceManager;
import resource.RvDepthBuffer.DepthBufferPointQuality;
import resource.RvOctreeNodeCLBuffers;
import resource.RvOctreeNodeCLResource;

import rv3D.NotNull;

import settings.RvAlgoSettings;

import tasks.RvTask;

import tuples.Matrices.Mat4f;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Points.Point4d;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.RvTranslation;
import util.components.RvProgressBar;
import util.components.popup.IRvMenuItem;
import util.components.popup.RvPopupMenu;
import util.gen.IntRange;
import util.gen.RvBoundingBox;
import util.gen.RvBoundingBox2D;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.logging.Rvlog;
import util.picking.RvPatchableDepthBufferPano;
import util.picking.RvUtilPicking;

public class BestVisibleLocatorHelper
{

    /**
     * Public and mutable, so any caller can switch it at run time.
     */
    public static boolean SETTING_SAVE_ALGO_RESULTS = true;
    public static final String KEY_STATUS = "BEST VISIBLE LOCATOR STATUS";
    public static final String KEY_STANDARD = "BEST VISIBLE LOCATOR";
    public static final String KEY_UHD = "BEST VISIBLE LOCATOR UHD";
    public static final String STATUS_FAILED = "FAILED";
    public static final String STATUS_CUSTOM_DEFINED = "CUSTOM";

    /**
     * Octree walk depth range used by getScoredNodes, from the root (0) down to depth 20.
     */
    private final static int minDepth = 0;
    private final static int limitDepth = 20;
    /**
     * Maximum number of scored nodes kept in the sorted list built by getScoredNodes.
     */
    private final static int maxDisplayNodes = 2048;
    private final static double voxelSizeThreshold = 1; // en metres

    public final static double MAX_POINT_LIKE_DISTANCE_BEHIND_CLOUD = 0.1;
    /**
     * Tolerance used for boxes too small to render: the point still counts as visible when it lies
     * up to 0.01 beyond the cloud surface seen from the locator.
     */
    public final static double aLittleBitAfterThePoint = 0.01;
    /**
     * Serves twice: a point must be at least 0.01 in front of the eye (local z <= -0.01) to be
     * projected, and a box depth is hidden only when it lies more than 0.01 behind the cloud depth
     * in the same pixel.
     */
    private final static double thresholdZ = 0.01;
    /**
     * Full field of view of a visibility frame in radians; frames are square, so it applies to
     * both axes.
     */
    private final static double fov = RvUtilGeom.deg2rad(45f);

    /**
     * Boxes whose largest side, scaled into data units, is below 0.5 are treated as a single point
     * and go through the depth-buffer method instead of frame rendering.
     */
    public static final double minBoundingBoxSizeForVisibility = 0.5;
    /**
     * An eye farther than 10 data units from the box gets no frame at all
     * (calculateVisibilityFrame returns null).
     */
    public static final double bestVisibleLocatorDistanceThreshold = 10d;
    /**
     * Frames are 128 x 128, so a score ranges from 0 to 16384 visible pixels.
     */
    private final static int bestVisibleLocatorFrameSize = 128;
    /**
     * The CPU path splats only every 10th point of each node (the 10th, 20th, ...), which cuts the
     * cost about tenfold.
     */
    private final static int granularity = 10; // un point sur 10

    /**
     * Index 0 holds the standard key and index 1 the UHD key, matching
     * bestVisibleLocatorIndexStandard and bestVisibleLocatorIndexHUD below.
     */
    public static final String[] bestVisibleLocatorKeys = new String[2];
    static
    {
        bestVisibleLocatorKeys[0] = KEY_STANDARD;
        bestVisibleLocatorKeys[1] = KEY_UHD;
    }
    /**
     * Slot indices used by every two-element result and score array in this class.
     */
    public static final int bestVisibleLocatorIndexStandard = 0;
    public static final int bestVisibleLocatorIndexHUD = 1;

    /**
     * Converts the point into the site structure's project system and then visits every POV node.
     * It keeps the locator with the smallest squared distance, since skipping the square root does
     * not change the order. UHD locators are ignored unless bAllowUHDs is set. Because the
     * comparison is strict, ties keep the first locator visited. The result is null when an input
     * is missing or no node has a positioned locator.
     */
    public static RvLocator calculateClosestLocator(Point3d fromHereInDataSystem, IRvProject fromThisProject, RvSiteStructure siteStructure, boolean bAllowUHDs)
    {
        if (fromHereInDataSystem == null || siteStructure == null || siteStructure.getRoot() == null)
            return null;

        Point3d fromHereInStructureDataSys = RvProjectManager.getPoint(fromHereInDataSystem, fromThisProject,
                siteStructure.getProject());
        RvMutable.Double d2Min = new RvMutable.Double(Double.POSITIVE_INFINITY);
        // A one-element array, because the lambda below can only capture effectively final locals
        // yet must record the winner.
        final RvLocator[] bestVisibleLocatorPtr = new RvLocator[1];
        bestVisibleLocatorPtr[0] = null;
        siteStructure.getRoot().forAllPOVNodesRecursive((povNode) ->
        {
            RvLocator locator = povNode.locator();
            Point3d C = (locator != null) ? locator.position() : null;
            if (C != null)
            {
                if (bAllowUHDs || !locator.isUHD())
                {
                    double d2 = RvUtilGeom.distanceCarree(C, fromHereInStructureDataSys);
                    if (d2 < d2Min.get())
                    {
                        d2Min.set(d2);
                        bestVisibleLocatorPtr[0] = locator;
                    }
                }
            }
            return true;
        });
        return bestVisibleLocatorPtr[0];
    }

    /**
     * The buffer sign convention is: 0 is empty, a positive value is drawn in the green channel,
     * and a negative value is drawn in red by its absolute value. The first pass finds min and max
     * magnitudes across both signs. The second maps magnitude linearly from [dMin, dMax] to
     * intensity 250 down to 50, so nearer pixels are brighter. For example, with dMin=2, dMax=6
     * and d=4, intensity is 250 + (-200)*2/4 = 150. Empty pixels stay black.
     */
    public static void saveVisibilityFrame(float[] buffer, int W, int H, Path filePath, ImageFileExt format)
    {
        float dMinOutside = Float.POSITIVE_INFINITY;
        float dMaxOutside = Float.NEGATIVE_INFINITY;
        float dMinInside = Float.POSITIVE_INFINITY;
        float dMaxInside = Float.NEGATIVE_INFINITY;
        for (int iCol = 0; iCol < W; iCol++)
        {
            for (int iRow = 0; iRow < H; iRow++)
            {
                int index = iRow * W + iCol;
                float d = buffer[index];
                if (d != 0)
                {
                    if (d > 0)
                    {
                        if (d < dMinOutside)
                            dMinOutside = d;
                        if (d > dMaxOutside)
                            dMaxOutside = d;
                    } else
                    {
                        d = -d;
                        if (d < dMinInside)
                            dMinInside = d;
                        if (d > dMaxInside)
                            dMaxInside = d;
                    }
                }
            }
        }

        // Farthest depth maps to 50 and nearest to 250; dByte is therefore negative (-200).
        int dMaxByte = 50;
        int dMinByte = 250;

        float dMax = Math.max(dMaxOutside, dMaxInside);
        float dMin = Math.min(dMinOutside, dMinInside);
        float dRange = dMax - dMin;
        float dByte = dMaxByte - dMinByte;

        // ---- sauvegarde du frame
        BufferedImage image = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        for (int iCol = 0; iCol < W; iCol++)
        {
            for (int iRow = 0; iRow < H; iRow++)
            {
                int index = iRow * W + iCol;
                float d = buffer[index];
                if (d != 0)
                {
                    int intensity = (int) (dMinByte + (dByte * (Math.abs(d) - dMin) / dRange));
                    int col;
                    if (d > 0)
                        col = (intensity << 8);
                    else
                        col = (intensity << 16);
                    // Buffer row 0 is written to the bottom image row, so the image appears with y
                    // pointing up as in the camera frame.
                    image.setRGB(iCol, H - 1 - iRow, col);
                }
            }
        }
        RvUtilImage.saveImage(image, filePath.toString(), format);
    }

    /**
     * Pinhole camera helper at unit distance: the image plane one unit in front of the eye is
     * 2*tan(fov/2) wide, and phys2pix turns widths on that plane into pixels. For fov 45 degrees,
     * tan(22.5 deg) is about 0.4142, so Wphys is about 0.8284, and with 128 pixels phys2pix is
     * about 154.5 (pix2phys about 0.00647).
     */
    static class VisibilitySupportFields
    {
        private int m_frameSizeX, m_frameSizeY;
        private RvCartesianSystem m_cart;
        private double m_fov;
        private double m_phys2pix;
        private double m_Wphys;

        public double getPhys2pix()
        {
            return m_phys2pix;
        }

        public double getPix2phys()
        {
            return 1 / m_phys2pix;
        }

        public double getSizePhys()
        {
            return m_Wphys;
        }

        public int getSizeXPix()
        {
            return m_frameSizeX;
        }

        public int getSizeYPix()
        {
            return m_frameSizeY;
        }

        /**
         * Rounds to the nearest pixel; for example, 0.4 on the unit plane becomes round(0.4*154.5)
         * = 62 pixels at 45 degrees and 128 pixels.
         */
        public int getSizePix(double sizePhys)
        {
            return (int) Math.round(m_phys2pix * sizePhys);
        }

        /**
         * Gives the half-angle subtended by a width centred on the unit plane; callers double it
         * to get a full field of view. For example, 0.8284 gives atan(0.4142), which is 22.5
         * degrees, and doubling gives back 45 degrees.
         */
        public double getRelatedFov(double sizePhys)
        {
            return Math.atan(sizePhys / 2);
        }

        public VisibilitySupportFields(RvCartesianSystem cartesian, int frameSizeX, int frameSizeY, double fov)
        {
            m_cart = cartesian;
            m_frameSizeX = frameSizeX;
            m_frameSizeY = frameSizeY;
            setFov(fov);
        }

        /**
         * The scale comes from the X size only, so pixels are square and the Y size shares it.
         */
        public void setFov(double fov)
        {
            m_fov = fov;
            double tanfov = Math.tan(.5 * m_fov);
            m_Wphys = 2.0 * tanfov;
            m_phys2pix = m_frameSizeX / m_Wphys;
        }
    }

    /**
     * CPU renderer for a square frame. The camera sits at the cart origin and looks along -Z, with
     * X right and Y up. The first stage splats sampled cloud points into zPointCloud, keeping the
     * nearest Euclidean distance per pixel and optionally its colour. The second casts one ray per
     * pixel against the box and keeps the hit distance unless a cloud point in that pixel is
     * nearer by more than thresholdZ. Only pixels inside inThisRectangle are filled; 0 marks
     * nothing visible. The result is null for an invalid box.
     */
    public static float[] calculateVisibilityFrameUsingCPU(RvCartesianSystem cart, RvBoundingBox bb, int frameSize, double fov, List<RvPointCloudOctreeNode> retainedNodes, Mat4f matDataToLocal,
            int[] pointCloudBuffer, RvBoundingBox2D inThisRectangle, int granularity)
    {
        if (!RvBoundingBox.isValid(bb))
            return null;

        // -------------------------
        // Paramètres
        // -------------------------
        int W = frameSize;
        int H = frameSize;
        int size = W * H;

        int minW = 0;
        int minH = 0;
        int maxW = W;
        int maxH = H;
        // The rectangle is rounded and clamped to the frame; max bounds are exclusive. For
        // example, a 62-pixel-wide restriction in a 128 frame gives columns 33 up to 95.
        if (inThisRectangle != null)
        {
            double num = inThisRectangle.min().x;
            minW = (int) Math.round(num);
            minW = Math.min(Math.max(minW, 0), W);

            num = inThisRectangle.min().y;
            minH = (int) Math.round(num);
            minH = Math.min(Math.max(minH, 0), H);

            num = inThisRectangle.max().x;
            maxW = (int) Math.round(num);
            maxW = Math.min(Math.max(maxW, 0), W);

            num = inThisRectangle.max().y;
            maxH = (int) Math.round(num);
            maxH = Math.min(Math.max(maxH, 0), H);
        }

        VisibilitySupportFields vsf = new VisibilitySupportFields(cart, frameSize, frameSize, fov);
        double phys2pix = vsf.getPhys2pix();
        double pix2phys = vsf.getPix2phys();

        // -------------------------
        // Vecteurs locaux
        // -------------------------
        Vector3d up = cart.axisY_double();
        Vector3d w = cart.axisZ_double();
        Vector3d v = up;
        Vector3d u = cart.axisX_double();
        Point3d eye = cart.getOrigin();

        // Both flags are set to true here; with bProcessObject false the method would return the
        // cloud depths alone.
        boolean bProcessPC = true;
        boolean bProcessObject = true;
        // Apparent point size used to grow the splat stencil for nearby points.
        float pointSizePhys = 0.02f;

        // -------------------------
        // Depth buffer du nuage de points
        // -------------------------
        Function<? super IRvSpatialIndexingRecord, IRvSpatialIndexingRecord> mapper = pointCloudBuffer != null ? IRvSpatialIndexingRecord.ColoredCoord3D::new
                : IRvSpatialIndexingRecord.Coord3D::new;
        float[] zPointCloud = new float[size];
        if (!RvUtil.isNullOrEmpty(retainedNodes) && bProcessPC)
        {
            Rvlog.logger.debug("calculateVisibilityFrameUsingCPU : retainedNodes = " + retainedNodes.size());
            for (RvPointCloudOctreeNode node : retainedNodes)
            {
                List<IRvSpatialIndexingRecord> points = node.getPoints(mapper);
                if (RvUtil.isNullOrEmpty(points))
                    continue;

                int ctr = 0;
                for (IRvSpatialIndexingRecord rec : points)
                {
                    ctr++;
                    if ((ctr % granularity) != 0)
                        continue;

                    Point3d coord = rec.getCoordsD();
                    // Points are moved from the data system into the system the camera is
                    // expressed in, which is the box's inner system when called from
                    // calculateVisibilityFrame.
                    Point3d coordLocal = RvMatrixTransformation.getTransformed(coord, matDataToLocal);
                    double zCart = cart.getLocalZ(coordLocal);
                    // Rejecting points behind or within 0.01 of the eye also keeps the projection
                    // below away from division by a near-zero depth.
                    if (zCart > -thresholdZ) // derrière ou hyper proche
                        continue;

                    double xCart = cart.getLocalX(coordLocal);
                    double yCart = cart.getLocalY(coordLocal);
                    Point3d projCart = RvUtilGeom.projectionSurPlan(xCart, yCart, zCart, 0, 0, -1, 0, 0, 1, 0, 0, 0);
                    if (projCart == null)
                        continue;

                    // projCart holds coordinates on the unit image plane; dividing by pix2phys
                    // gives pixels from the centre. Rows are subtracted because image rows grow
                    // downward while Y grows up. For example, x = 0.1 gives 0.1/0.00647, about
                    // 15.5, so iCol = round(64 + 15.5) = 79.
                    int iCol = (int) Math.round(0.5f * W + projCart.x / pix2phys);
                    int iRow = (int) Math.round(0.5f * H - projCart.y / pix2phys);

                    if (iCol < minW || iCol >= maxW || iRow < minH || iRow >= maxH)
                        continue;

                    int index = iRow * W + iCol;
                    // Depth is the Euclidean distance from the eye, not local z, so it can be
                    // compared with the ray-cast box distances below.
                    float d = (float) Math.sqrt(xCart * xCart + yCart * yCart + zCart * zCart);
                    // Stencil size follows apparent point size, with a minimum of 3 x 3. At d=1,
                    // 0.02*154.5 is about 3.09, which gives 3 pixels and half-size 1 (3 x 3). At
                    // d=10 it is 0.31, clamped to 1, so half-size 0 is forced to 1 (3 x 3). At
                    // d=0.5 it is about 6.18, which gives 6 pixels and half-size 3 (7 x 7).
                    float pointSizeProj = pointSizePhys / d;
                    int pointInfluencePix = (int) Math.max(pointSizeProj * phys2pix, 1); // pixels

                    int stencilHalfSize = (pointInfluencePix == 1) ? 0 : pointInfluencePix / 2;
                    if (stencilHalfSize < 1)
                        stencilHalfSize = 1;
                    for (int c = -stencilHalfSize; c <= stencilHalfSize; c++)
                    {
                        int col = iCol + c;
                        if (col < minW || col >= maxW)
                            continue;

                        for (int r = -stencilHalfSize; r <= stencilHalfSize; r++)
                        {
                            int row = iRow + r;
                            if (row < minH || row >= maxH)
                                continue;

                            int idx = row * W + col;
                            float currD = zPointCloud[idx];
                            // Zero means the pixel is still empty; otherwise only a nearer point
                            // overwrites the depth, and its colour goes with it.
                            if (currD == 0 || d < currD)
                            {
                                zPointCloud[idx] = d;
                                if (pointCloudBuffer != null)
                                    pointCloudBuffer[idx] = rec.getColor();
                            }
                        }
                    }
                }
            }
        }

        if (!bProcessObject)
            return zPointCloud;

        // The box pass starts from a fresh zeroed frame, so pixels outside the rectangle, or whose
        // rays miss the box, stay 0.
        float[] zData = new float[size];
        for (int iCol = minW; iCol < maxW; iCol++)
        {
            for (int iRow = minH; iRow < maxH; iRow++)
            {
                // ----- Élément objet
                int index = iRow * W + iCol;
                // ---------------------
                // 2. Coordonnées caméra
                // ---------------------
                double uOnUnitPlane = (-0.5f * W + iCol + 0.5f) * pix2phys;
                double vOnUnitPlane = -(-0.5f * H + iRow + 0.5f) * pix2phys;

                // The ray passes through the pixel's spot on the unit plane one unit in front of
                // the eye: -w plus u and v offsets along the camera's X and Y axes, then
                // normalized.
                Vector3d towards = new Vector3d(-w.x, -w.y, -w.z);
                towards.x += uOnUnitPlane * u.x + vOnUnitPlane * v.x;
                towards.y += uOnUnitPlane * u.y + vOnUnitPlane * v.y;
                towards.z += uOnUnitPlane * u.z + vOnUnitPlane * v.z;
                towards.normalize();

                IRvSpatialIndexingRecord surfel = bb.getRayCastedSurfaceElement_raw(eye, towards);
                if (surfel != null)
                {
                    float d = (float) RvUtilGeom.distance(eye, surfel.getCoordsD());
                    float zPC = zPointCloud[index];
                    // The box hit is dropped when it lies at least thresholdZ behind the cloud.
                    // For example, with the cloud at 3.0, a hit at 3.005 is kept and one at 3.02
                    // is hidden.
                    if (zPC != 0 && d >= zPC + thresholdZ)
                        continue;
                    zData[index] = d;
                }
            }
        }

        return zData;
    }

    /**
     * GPU counterpart of the CPU renderer, using OpenCL kernels. Unlike the CPU path, it takes no
     * sub-rectangle, sampling step or colour buffer, so the whole frame is computed. Cloud depths
     * come from a per-node kernel and are merged on the CPU. The box depths come from a second
     * kernel over the full frame and are then masked by the cloud with the same thresholdZ rule.
     * The result is null on an invalid box or when buffer creation, argument setup or the box
     * kernel fails.
     */
    public static float[] calculateVisibilityFrameUsingGPU(RvCartesianSystem cart, RvBoundingBox bb, int frameSize, double fov, List<RvPointCloudOctreeNode> retainedNodes, Mat4f matDataToLocal)
    {
        if (!RvBoundingBox.isValid(bb))
        {
            return null;
        }

        // -------------------------
        // Paramètres
        // -------------------------
        int W = frameSize;
        int H = frameSize;
        int size = W * H;

        // ----------------------
        // Transformation monde → caméra
        // ----------------------
        Vector3d up = cart.axisY_double();
        Point3d eye = cart.getOrigin();
        Vector3d dir = new Vector3d(cart.axisZ_double());
        dir.negate();

        RvGPUManager hGPUManager = RvGPUManager.getInstance();
        RvGPUManager.RvBuffer<FloatBuffer> zBuffer;
        try
        {
            // The output frame buffer is created and sent before the kernel sources are compiled.
            zBuffer = hGPUManager.createFloatBuffer(size, RvKernel.CLType.CL_FLOAT, 1, Mem.READ_WRITE);
        } catch (RVBuffException e)
        {
            Rvlog.logger.error("error in calculateVisibilityFrameUsingGPU");
            Rvlog.logger.error(Rvlog.toString(e));
            return null;
        }
        hGPUManager.sendBuffer(zBuffer);
        // The kernel sources are appended and compiled on each call, so every frame pays the
        // compile step.
        hGPUManager.addDefine("NULL", "0");
        hGPUManager.appendSourceCode("GPU_Util.cl");
        hGPUManager.appendSourceCode("GPU_Util_BoundingBox.cl");
        hGPUManager.appendSourceCode("GPU_Visibility.cl");
        hGPUManager.compileCode("GPU_Visibility");

        float[] zPointCloud = new float[size];
        if (!RvUtil.isNullOrEmpty(retainedNodes))
        {
            boolean bSuccess = false;
            RvGPUManager.RvBuffer<FloatBuffer> rvbMatDataToLocal = null;
            try
            {
                // A read-only buffer of 33 floats is filled by serializeMatrix with the
                // data-to-local matrix and shared by every node kernel run.
                rvbMatDataToLocal = hGPUManager.createFloatBuffer(33, RvKernel.CLType.CL_FLOAT, 1, Mem.READ_ONLY);
                FloatBuffer buffMtx = rvbMatDataToLocal.getBuffer();
                buffMtx.rewind();
                RvGPUManager.serializeMatrix(buffMtx, matDataToLocal);
                hGPUManager.sendBuffer(rvbMatDataToLocal);
                bSuccess = true;
            } catch (Exception e)
            {
                Rvlog.logger.error("error in calculateVisibilityFrameUsingGPU");
                Rvlog.logger.error(Rvlog.toString(e));
            }
            // When the matrix buffer could not be prepared, the node loop is skipped and the frame
            // keeps no cloud occlusion.
            if (bSuccess)
            {
                for (RvPointCloudOctreeNode node : retainedNodes)
                {
                    RvOctreeNodeCLResource res = ResourceManager.OPENCL.getOctreeNode(node);
                    // The temporary owner is garbage-linked to this local, so the node's OpenCL
                    // resource stays owned while this iteration uses its buffers.
                    Integer linked = 1;
                    RvOctreeNodeCLBuffers nodeBuffers = res.tryToLoadNow();
                    if (nodeBuffers == null)
                    {
                        Rvlog.logger.error("Resource manager couldn't get OpenCL buffers for node.");
                        continue;
                    }

                    IOwner<Object> owner = IOwner.garbageLinked(linked);
                    res.addOwner(owner);
                    nodeBuffers.copyFromNodeIfNeeded(node);
                    RvGPUManager.RvBuffer<FloatBuffer> rvbPoints = nodeBuffers.getRvbPoints();
                    if (!hGPUManager.sendBuffer(rvbPoints, true))
                    {
                        Rvlog.logger.error("sendBuffer() failed.");
                        // The temporary ownership is released before skipping a node whose points
                        // could not be sent.
                        res.freeFrom(owner);
                        continue;
                    }
                    // ===============================================================
                    // Compute depth buffer for the node
                    // ===============================================================
                    int nbPoints = node.getNbEigenPoints();
                    RvKernel knl = hGPUManager.getKernel("indirectZBufferPoints");
                    int iArg = 0;
                    RvGPUManager.RvBuffer<IntBuffer> zIndices = null;
                    RvGPUManager.RvBuffer<FloatBuffer> zValues = null;
                    try
                    {
                        zIndices = hGPUManager.createIntBuffer(nbPoints, RvKernel.CLType.CL_INT, 1, Mem.READ_WRITE);
                        hGPUManager.sendBuffer(zIndices);
                        zValues = hGPUManager.createFloatBuffer(nbPoints, RvKernel.CLType.CL_FLOAT, 1, Mem.READ_WRITE);
                        hGPUManager.sendBuffer(zValues);

                        knl.rewind();
                        // @formatter:off
                        knl.setArg(iArg++, rvbPoints);
                        knl.setArg(iArg++, nbPoints);
                        knl.setArg(iArg++, rvbMatDataToLocal);
                        knl.setArg(iArg++, zIndices);
                        knl.setArg(iArg++, zValues);
                        knl.setArg(iArg++, W);
                        knl.setArg(iArg++, H);
                        knl.setArg(iArg++, (float) fov);
                        knl.setArg(iArg++, (float) thresholdZ);
                        knl.setArg(iArg++, (float) eye.x);
                        knl.setArg(iArg++, (float) eye.y);
                        knl.setArg(iArg++, (float) eye.z);
                        knl.setArg(iArg++, (float) dir.x);
                        knl.setArg(iArg++, (float) dir.y);
                        knl.setArg(iArg++, (float) dir.z);
                        knl.setArg(iArg++, (float) up.x);
                        knl.setArg(iArg++, (float) up.y);
                        knl.setArg(iArg++, (float) up.z);
                        // @formatter:on

                        int globalWorkSize = hGPUManager.correctGlobalSize(knl, size);
                        // The work group size is the kernel's preferred multiple, capped by the
                        // corrected global size.
                        int iGroupSize = Math.min(knl.getPreferredWorkGroupSizeMultiple(), globalWorkSize);
                        knl.runKernel(0, size, iGroupSize);
                        hGPUManager.receiveBuffer(zIndices, true);
                        hGPUManager.receiveBuffer(zValues, true);
                        IntBuffer fbIndices = zIndices.getBuffer();
                        FloatBuffer fbValues = zValues.getBuffer();
                        for (int i = 0; i < nbPoints; i++)
                        {
                            int index = fbIndices.get(i);
                            // Entries with index 0 are skipped, so pixel 0 never receives a cloud
                            // depth from this path.
                            if (index == 0)
                                continue;
                            float d = fbValues.get(i);
                            // Merging keeps the nearest depth per pixel across all nodes, as in
                            // the CPU splatting.
                            if (zPointCloud[index] == 0 || d < zPointCloud[index])
                            {
                                zPointCloud[index] = d;
                            }
                        }
                    } catch (Exception ex)
                    {
                        Rvlog.logger.error("OpenCL test failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
                    } finally
                    {
                        if (zIndices != null)
                            hGPUManager.releaseBuffer(zIndices);
                        if (zValues != null)
                            hGPUManager.releaseBuffer(zValues);
                    }

                    // The node's touch owner is added before the temporary owner is dropped, so
                    // the resource has an owner at every step.
                    res.addOwner(node.touchOwner());
                    res.freeFrom(owner);
                }
            }
            hGPUManager.releaseBuffer(rvbMatDataToLocal);
        }

        // ===============================================================
        // Compute depth buffer for the box
        // ===============================================================
        RvKernel knl = hGPUManager.getKernel("calculateZBufferAABB");

        boolean bSuccessSetArgs = false;
        int iArg = 0;
        try
        {
            knl.rewind();
            // @formatter:off
            knl.setArg(iArg++, zBuffer);
            knl.setArg(iArg++, W);
            knl.setArg(iArg++, H);
            knl.setArg(iArg++, (float) fov);
            knl.setArg(iArg++, (float) eye.x);
            knl.setArg(iArg++, (float) eye.y);
            knl.setArg(iArg++, (float) eye.z);
            knl.setArg(iArg++, (float) dir.x);
            knl.setArg(iArg++, (float) dir.y);
            knl.setArg(iArg++, (float) dir.z);
            knl.setArg(iArg++, (float) up.x);
            knl.setArg(iArg++, (float) up.y);
            knl.setArg(iArg++, (float) up.z);
            knl.setArg(iArg++, (float) bb.min().x);
            knl.setArg(iArg++, (float) bb.min().y);
            knl.setArg(iArg++, (float) bb.min().z);
            knl.setArg(iArg++, (float) bb.max().x);
            knl.setArg(iArg++, (float) bb.max().y);
            knl.setArg(iArg++, (float) bb.max().z);
            // @formatter:on
            bSuccessSetArgs = true;
        } catch (Exception ex)
        {
            Rvlog.logger.error("Set args failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
        }
        // On failure, both the frame buffer and the manager's state are released before returning
        // null, as on the success path.
        if (!bSuccessSetArgs)
        {
            zBuffer = hGPUManager.releaseBuffer(zBuffer);
            hGPUManager.release();
            return null;
        }

        int globalWorkSize = hGPUManager.correctGlobalSize(knl, size);
        int iGroupSize = Math.min(knl.getPreferredWorkGroupSizeMultiple(), globalWorkSize);
        boolean bSuccessRun = false;
        try
        {
            knl.runKernel(0, size, iGroupSize);
            hGPUManager.receiveBuffer(zBuffer, true);
            bSuccessRun = true;
        } catch (Exception ex)
        {
            Rvlog.logger.error("OpenCL test failed. " + ex.getMessage() + "\n" + Rvlog.toString(ex));
        }
        if (!bSuccessRun)
        {
            zBuffer = hGPUManager.releaseBuffer(zBuffer);
            hGPUManager.release();
            return null;
        }

        FloatBuffer fbuff = zBuffer.getBuffer();
        float[] zData = new float[size];
        fbuff.get(zData);
        for (int i = 0; i < size; i++)
        {
            float dCloud = zPointCloud[i];
            float dItem = zData[i];
            // Box depth is cleared only where both depths exist and the box lies more than
            // thresholdZ behind the cloud.
            if (dItem != 0 && dCloud != 0 && dItem > dCloud + thresholdZ)
                zData[i] = 0;
        }

        zBuffer = hGPUManager.releaseBuffer(zBuffer);
        hGPUManager.release();
        return zData;
    }

    public static float[] calculateVisibilityFrame(Point3d eyeInDataSys, RvDEElement item, double distanceThreshold, int frameSize, RvOctreeContext octreeContext, boolean bUseGPU, int[] pointCloudBuffer,
            boolean bStopIfUnderNbPointsThreshold, int nbPointsThreshold)
    {
        // Uses the element's inner bounding box and its inner-to-data matrix; everything else is
        // passed on unchanged.
        return calculateVisibilityFrame(eyeInDataSys, item.getInnerBoundingBoxForBestVisibleLocator(), item.getTransformationMatrixByRef(), distanceThreshold, frameSize, octreeContext, bUseGPU,
                pointCloudBuffer, bStopIfUnderNbPointsThreshold, nbPointsThreshold);
    }

    /**
     * Builds a camera at the eye aimed at the box centre, expressed in the box's inner system. It
     * estimates how much of the frame the box covers and narrows the field of view and pixel area
     * to that part. It then scores octree nodes in that narrowed frustum, keeps nearby ones up to
     * a point budget, and renders on CPU or GPU. The result is null for an invalid box, an eye
     * beyond distanceThreshold, an eye at the box centre, or when the narrowed area cannot reach
     * nbPointsThreshold pixels.
     */
    public static float[] calculateVisibilityFrame(Point3d eyeInDataSys, RvBoundingBox bbInner, Mat4f matInnerToData, double distanceThreshold, int frameSize, RvOctreeContext octreeContext, boolean bUseGPU,
            int[] pointCloudBuffer, boolean bStopIfUnderNbPointsThreshold, int nbPointsThreshold)
    {
        if (!RvBoundingBox.isValid(bbInner))
            return null;

        RvBoundingBox bbInnerSafe = new RvBoundingBox();
        bbInnerSafe.add(bbInner);

        Mat4f matDataToInner = null;
        double scaleInnerToData = 1;
        // Without a matrix, the inner and data systems are treated as identical with scale 1.
        if (matInnerToData != null)
        {
            matDataToInner = new Mat4f(matInnerToData);
            matDataToInner.invert();
            scaleInnerToData = matInnerToData.getScale();
        }

        Point3d eyeInner = RvMatrixTransformation.getTransformed(eyeInDataSys, matDataToInner);
        // The distance is measured in inner units and scaled into data units before the threshold
        // test. For example, 4 inner units at scale 2.5 gives 10, which is not rejected because
        // the test is strict.
        double distanceToBB = scaleInnerToData * bbInnerSafe.distanceTo_raw(eyeInner);
        if (distanceToBB > distanceThreshold)
            return null;

        Vector3d dirInner = RvUtilGeom.vecteurUnitaire(eyeInner, bbInnerSafe.center());
        if (dirInner == null)
            return null;

        Vector3d dirInDataSys = RvMatrixTransformation.getTransformed(dirInner, matInnerToData);
        dirInDataSys.normalize();

        // ----------------------
        // Le fov de base est 45 degrés.
        // Si la bounding box se projette sur une partie seulement du frame, on restreint l'observation à cette partie.
        // ----------------------

        // ----------------------
        // Pour cela on projette les coins de la bounding box sur le "plan frame".
        // On construit un repère "à l'envers" : l'origine au niveau de l'oeil, l'axe Z opposé à la direction du centre
        // de la bounding box.
        // ----------------------

        // "Versnous" vers l'oeil : on utilise l'axe Z du repère (un repère type cartésien)
        Vector3d versNous = new Vector3d(dirInner);
        versNous.negate();

        // Repère cartésien dont l'origine est l'oeil
        RvCartesianSystem lookingAtBBinInner = new RvCartesianSystem();
        lookingAtBBinInner.setOrigin(eyeInner);

        // ci-dessous : Y est vertical grossièrement pour la caméra
        // Si bb est à la verticale de eye, il faut prendre un y arbitraire qui n'est pas la réciproque de l'axe Z
        Vector3d preferredUp = RvUtilGeom.axisY();
        // X = preferredUp x versNous and Y = versNous x X give a right-handed frame with Z toward
        // the viewer. If the view is nearly parallel to world Y, the cross product is below
        // epsilon and setVerticalAxis builds the axes from versNous alone.
        Vector3d preferredAxisX = RvUtilGeom.produitVectoriel(preferredUp, versNous);
        if (preferredAxisX.length() > RvAlgoSettings.geometryEpsilon)
        {
            preferredAxisX.normalize();
            Vector3d axisY = RvUtilGeom.produitVectoriel(versNous, preferredAxisX);
            lookingAtBBinInner.setAxis(preferredAxisX, axisY, false, false);
        } else
            lookingAtBBinInner.setVerticalAxis(versNous, false);

        // The camera up vector is moved to the data system because node scoring runs on
        // data-system coordinates.
        Vector3d upInDataSys = RvMatrixTransformation.getTransformed(lookingAtBBinInner.axisY_double(), matInnerToData);

        // Half the diagonal of a cube whose side is the box's largest length bounds the whole box.
        // For example, L=2 at scale 1 gives 1.732; with distanceToBB=3, nothing of the object lies
        // beyond 4.732.
        double boundingSphereRadiusInDataSys = scaleInnerToData * RvUtilGeom.SQRT3 * .5 * bbInnerSafe.lengthMax();
        double beyondThisDistanceThereIsNoObject = distanceToBB + boundingSphereRadiusInDataSys;

        boolean bEyeInsideBB = false;
        Point3f[] cornersInner = bbInnerSafe.getCorners(false);
        RvBoundingBox2D bbProj = new RvBoundingBox2D();
        for (Point3f corner : cornersInner)
        {
            double xCart = lookingAtBBinInner.getLocalX(corner);
            double yCart = lookingAtBBinInner.getLocalY(corner);
            double zCart = lookingAtBBinInner.getLocalZ(corner);
            // A corner behind or within 0.01 of the eye cannot be projected meaningfully. bbProj
            // is then dropped, so no restriction is derived from a partial projection and the full
            // frame and field of view are used.
            if (zCart <= -thresholdZ)
            {
                Point3d projCart = RvUtilGeom.projectionSurPlan(xCart, yCart, zCart, 0, 0, -1, 0, 0, 1, 0, 0, 0);
                bbProj.add(projCart.x, projCart.y);
            } else // un coin est derrière ou tout près de l'oeil
            {
                bEyeInsideBB = true;
                bbProj = null;
                break;
            }
        }

        double restrainedFovX = fov;
        double restrainedFovY = fov;
        int restrainedW = frameSize;
        int restrainedH = frameSize;
        // Widths are measured on the unit plane and capped at the full frame width. For example, a
        // projection 0.4 wide at 45 degrees and 128 pixels gives restrainedW = 62 and
        // restrainedFovX = 2*atan(0.2), about 22.6 degrees.
        if (RvBoundingBox2D.isValid(bbProj))
        {
            VisibilitySupportFields vsf = new VisibilitySupportFields(lookingAtBBinInner, frameSize, frameSize, fov);
            double sizePhys = vsf.getSizePhys();
            double WbbPhys = bbProj.lengthX();
            double HbbPhys = bbProj.lengthY();
            // ----------------------
            // La zone d'intérêt est la projection de la bounding box, sans dépasser le champ de vision complet sizePhys.
            // ----------------------
            double restrainedSizeWPhys = Math.min(WbbPhys, sizePhys);
            restrainedW = vsf.getSizePix(restrainedSizeWPhys);
            double restrainedSizeHPhys = Math.min(HbbPhys, sizePhys);
            restrainedH = vsf.getSizePix(restrainedSizeHPhys);

            // ----------------------
            // Le fov est réduit en conséquence.
            // ----------------------
            restrainedFovX = 2 * vsf.getRelatedFov(restrainedSizeWPhys);
            restrainedFovY = 2 * vsf.getRelatedFov(restrainedSizeHPhys);
        }

        if (bStopIfUnderNbPointsThreshold)
        {
            // This is pruning: even if every pixel of the narrowed area were visible, the score
            // could not beat nbPointsThreshold. For example, with 3000 pixels as the best so far,
            // a 50 x 50 area (2500) is skipped; an equal area is still computed.
            if (restrainedW * restrainedH < nbPointsThreshold)
            {
                return null;
            }
        }

        if (restrainedW != frameSize || restrainedH != frameSize)
            Rvlog.logger.debug("Restraining calculation to a sub-frame of size " + restrainedW);

        // The narrowed field of view and width keep the scorer's pixel size consistent with the
        // part of the frame that is rendered.
        List<OctreeTask.ScoredNode> listSortedScores = getScoredNodes(octreeContext, eyeInDataSys, dirInDataSys, upInDataSys, restrainedFovX, restrainedFovY, restrainedW);

        List<RvPointCloudOctreeNode> retainedNodes = new ArrayList<>();
        if (!RvUtil.isNullOrEmpty(listSortedScores))
        {
            // Nodes are taken in score order until the next one would push the total past
            // 2,000,000 points. The loop stops there, even if a later, smaller node would still
            // fit.
            final long maxDisplayPoints = 2000000;

            long nbPoints = 0;
            for (ScoredNode currScn : listSortedScores)
            {
                long nbPointsThisNode = currScn.getNode().getNbEigenPoints();
                if (nbPoints + nbPointsThisNode <= maxDisplayPoints)
                {
                    RvPointCloudOctreeNode node = currScn.getNode();
                    RvBoundingBox nodeBB = node.getBoundingBox(true);
                    if (RvBoundingBox.isValid(nodeBB))
                    {
                        double nodeBoundingSphereRadiusInDataSys = RvUtilGeom.SQRT3 * .5 * nodeBB.lengthMax();
                        // A node is kept only if the near side of its bounding sphere is closer
                        // than the far limit of the box. Nodes lying wholly beyond the box cannot
                        // hide it.
                        if (RvUtilGeom.distance(eyeInDataSys, nodeBB.center()) - nodeBoundingSphereRadiusInDataSys < beyondThisDistanceThereIsNoObject)
                        {
                            nbPoints += nbPointsThisNode;
                            retainedNodes.add(node);
                        }
                    }
                }
                else
                {
                    break;
                }
            }
        }
        // The rectangle is centred in the full frame. For example, a 62 x 40 restriction in 128
        // gives x from 33 to 95 and y from 44 to 84; only the CPU path uses it.
        RvBoundingBox2D inThisRectangle = new RvBoundingBox2D();
        inThisRectangle.add(.5 * frameSize - .5 * restrainedW, .5 * frameSize - .5 * restrainedH);
        inThisRectangle.add(.5 * frameSize + .5 * restrainedW, .5 * frameSize + .5 * restrainedH);

        // Camera and box are in the inner system; matDataToInner brings cloud points there. The
        // full fov is passed because the restriction is applied through the rectangle, not by
        // changing the pixel scale.
        return bUseGPU
                ? calculateVisibilityFrameUsingGPU(lookingAtBBinInner, bbInnerSafe, frameSize, fov, retainedNodes, matDataToInner)
                : calculateVisibilityFrameUsingCPU(lookingAtBBinInner, bbInnerSafe, frameSize, fov, retainedNodes, matDataToInner, pointCloudBuffer, inThisRectangle, granularity);
    }

    /**
     * Builds a frustum in the data system with half-angles from the given fields of view and
     * computes the size of one pixel at 1 m. It then walks the octree from the context's start
     * node, collecting scored nodes into a list sorted by OctreeTask.addSorted and capped at
     * maxDisplayNodes. The result is null only without a context; walk errors are logged and the
     * nodes gathered so far are returned.
     */
    public static List<ScoredNode> getScoredNodes(RvOctreeContext octreeContext, Point3d eyeInDataSys, Vector3d dirInDataSys, Vector3d upInDataSys, double fovX, double fovY, int W)
    {
        if (octreeContext == null)
            return null;

        // ---- scoring methods
        RvFrustum frustumInDataSys = new RvFrustum(eyeInDataSys, dirInDataSys, upInDataSys, .5 * fovX, .5 * fovY, 0, Double.POSITIVE_INFINITY);
        double pixDim1m = RvFrustum.computePixelDimensionAt1meterDistance(fovX, W);

        IntRange iDepthRange = new IntRange(minDepth, limitDepth);
        IRvNodeScorer nodeScorer = new RvFrustumBasedNodeScorer(frustumInDataSys, octreeContext.getProject(), pixDim1m, iDepthRange, IRvNodeScorer.ScoringMethod.PROJECT_BB_BERNARD, null);

        // The scorer is relativized through the context before use, so scoring goes through the
        // context rather than the raw frustum scorer.
        IRvNodeScorer frustumScorer = octreeContext.relativize(nodeScorer);

        List<ScoredNode> listSortedScores = new ArrayList<>(maxDisplayNodes);

        final double factor = 1.;
        Predicate<RvOctreeNode> predicate = (node) ->
        {
            // noeud trop grossier : on continue vers les descendants
            if (node.getNodeGranularity() > 1.)
                return true;

            // Dimension projetée de la cellule comparée à la taille d'un pixel
            Point4d projectedCellnfo = RvTanBasedNodeScorer.computeProjectedCellnfo(eyeInDataSys, (RvPointCloudOctreeNode) node);
            // Returning false prunes this branch when the cell projects smaller than one pixel,
            // since finer nodes would add no visible detail.
            if (RvTanBasedNodeScorer.getCellDimensionMaxAt1meter(projectedCellnfo) < factor * pixDim1m)
            {
                return false;
            }

            // get specific scoring of the dot.
            ScoredNode scn = frustumScorer.score(node);
            if (scn == null)
            {
                return false;
            }

            scn.setContext(octreeContext);
            // Only nodes that pass both tests and get a non-null score enter the sorted list;
            // coarse nodes above are descended without being scored.
            OctreeTask.addSorted(listSortedScores, scn, maxDisplayNodes);
            return true;
        };

        try
        {
            octreeContext.getStartNode().walkDescendants(null, predicate, iDepthRange, false);
        } catch (Exception e)
        {
            Rvlog.logger.error("error in doNodeScoring");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        return listSortedScores;
    }

    /**
     * Variant that delegates the walk and sorting to OctreeTask.getListSortedScores over a
     * one-context list. Its local depth and node limits shadow the class constants with the same
     * values, and the scorer is used without relativizing.
     */
    public static List<ScoredNode> getScoredNodes_(RvOctreeContext octreeContext, Point3d eye, Vector3d dir, Vector3d up, double fovX, double fovY, int W)
    {
        if (octreeContext == null)
            return null;

        RvFrustum frustum = new RvFrustum(eye, dir, up, 0.5 * fovX, 0.5 * fovY, 0, Double.POSITIVE_INFINITY);

        int minDepth = 0;
        int limitDepth = 20;
        int maxDisplayNodes = 2048;

        double pixDim1m = RvFrustum.computePixelDimensionAt1meterDistance(fovX, W);
        IntRange iDepthRange = new IntRange(minDepth, limitDepth);
        IRvNodeScorer nodeScorer = new RvFrustumBasedNodeScorer(frustum, octreeContext.getProject(), pixDim1m, iDepthRange, IRvNodeScorer.ScoringMethod.PROJECT_BB_BERNARD, null);

        Collection<RvOctreeContext> octreeContexts = new ArrayList<RvOctreeContext>();
        octreeContexts.add(octreeContext);
        List<ScoredNode> sortedNodes = OctreeTask.getListSortedScores(octreeContexts, nodeScorer, minDepth, limitDepth, null, maxDisplayNodes, null, -1L);

        return sortedNodes;
    }

    /**
     * Returns {best standard, best UHD} for a box, or null when there are no locators or the box
     * is invalid. Boxes smaller than 0.5 go to the point method at the box centre. Otherwise
     * locators are sorted nearest first and each one's frame is rendered on the CPU and scored by
     * its visible pixel count. A UHD locator's score also counts for its standard version, and
     * both are marked so neither is rendered again. Without a main campaign octree, the context is
     * null and frames show the box without cloud occlusion.
     */
    public static RvLocator[] calculateBestVisibleLocator(List<RvLocator> locators, RvBoundingBox bbInner, Mat4f matInnerToData, IRvProject project, Path algoResultDirectory, String algoResultName)
    {
        if (RvUtil.isNullOrEmpty(locators) || !RvBoundingBox.isValid(bbInner))
            return null;

        // Octree general
        IRvProject locProject = locators.get(0).getRelatedProject();
        RvPointCloudOctree octree1 = project.getMainCampaignOctree();
        RvOctreeContext octreeContext = (octree1 != null) ? new RvOctreeContext(octree1, "Main Contexte Plain") : null;

        // Must equal the frame area, bestVisibleLocatorFrameSize squared, because it bounds the
        // pixel count loop below.
        int size = 128 * 128;
        // Starting at Integer.MIN_VALUE means the first frame computed in a category always wins,
        // even with 0 pixels, and pruning cannot trigger before a score exists.
        int[] nbPixelsMax = new int[2];
        nbPixelsMax[BestVisibleLocatorHelper.bestVisibleLocatorIndexStandard] = Integer.MIN_VALUE;
        nbPixelsMax[BestVisibleLocatorHelper.bestVisibleLocatorIndexHUD] = Integer.MIN_VALUE;
        RvLocator[] bestVisibleLocators = new RvLocator[2];

        Mat4f matDataToInner = null;
        double scaleInnerToData = 1;
        if (matInnerToData != null)
        {
            matDataToInner = new Mat4f(matInnerToData);
            matDataToInner.invert();
            scaleInnerToData = matInnerToData.getScale();
        }

        // For example, a largest side of 0.3 at scale 1 is under 0.5, so the box centre, converted
        // into the locators' project, is tested as a point with a 0.01 tolerance.
        if (scaleInnerToData * bbInner.lengthMax() < minBoundingBoxSizeForVisibility)
        {
            Point3d P = RvMatrixTransformation.getTransformed(bbInner.center(), matInnerToData);
            Point3d PinLocSystem = RvProjectManager.getPoint(P, project, locProject);
            return calculateBestVisibleLocator(locators, PinLocSystem, aLittleBitAfterThePoint);
        }

        // Tri des locators : les plus proches d'abord
        List<RvLocator> locatorsSortedPerDistance = new ArrayList<RvLocator>();
        List<Double> distances = new ArrayList<Double>();
        Point3d C = RvMatrixTransformation.getTransformed(bbInner.center(), matInnerToData);
        // Insertion sort by distance from the box centre in data units. The strict comparison
        // places equal distances after earlier ones, keeping input order among ties.
        for (RvLocator locator : locators)
        {
            Point3d eyeInData = RvProjectManager.getPoint(locator.position(), locProject, project);

            double d = RvUtilGeom.distance(eyeInData, C);
            if (distances.size() == 0)
            {
                distances.add(d);
                locatorsSortedPerDistance.add(locator);
            } else
            {
                int ind = -1;
                for (int i = 0; i < distances.size(); i++)
                {
                    double sortedD = distances.get(i);
                    if (d < sortedD)
                    {
                        ind = i;
                        break;
                    }
                }
                if (ind != -1)
                {
                    distances.add(ind, d);
                    locatorsSortedPerDistance.add(ind, locator);
                } else
                {
                    distances.add(d);
                    locatorsSortedPerDistance.add(locator);
                }
            }
        }

        int nbLocators = locatorsSortedPerDistance.size();
        // ----------------------------------------------------------
        // Choix du meilleur locator standard et du meilleur locator UHD.
        // Un locator UHD compte aussi pour sa version standard ; les locators déjà comptés sont marqués.
        // ----------------------------------------------------------
        boolean[] flags = new boolean[locatorsSortedPerDistance.size()];
        for (int ctr = 0; ctr < locatorsSortedPerDistance.size(); ctr++)
        {
            RvLocator locator = locatorsSortedPerDistance.get(ctr);
            if (flags[ctr])
                continue;

            Point3d eyeInData = RvProjectManager.getPoint(locator.position(), locProject, project);
            int[] pointCloudBuffer = new int[bestVisibleLocatorFrameSize * bestVisibleLocatorFrameSize];
            // The best score so far in this locator's own category becomes the pruning threshold,
            // so frames that cannot beat it return null without being rendered.
            int maxScoreSoFar = nbPixelsMax[locator.isUHD() ? bestVisibleLocatorIndexHUD : bestVisibleLocatorIndexStandard];
            float[] zBuffer = calculateVisibilityFrame(eyeInData, bbInner, matInnerToData, bestVisibleLocatorDistanceThreshold, bestVisibleLocatorFrameSize, octreeContext, false,
                    pointCloudBuffer, true, maxScoreSoFar);
            if (zBuffer == null)
                continue;

            int nbPixels = 0;
            for (int i = 0; i < size; i++)
                if (zBuffer[i] != 0)
                    nbPixels++;
            Rvlog.logger.debug("BEST VISIBLE LOCATOR : processed locator " + locator.name() + " (" + ctr + " / " + nbLocators + ") => " + "found " + nbPixels + " visible pixels");

            // A UHD locator fills both slots (its standard version and itself); a standard locator
            // fills only the standard slot.
            RvLocator[] coupledLocators = new RvLocator[2];
            coupledLocators[bestVisibleLocatorIndexStandard] = (locator.isUHD()) ? locator.getStandardVersion() : locator;
            coupledLocators[bestVisibleLocatorIndexHUD] = (locator.isUHD()) ? locator : null;
            for (int j = 0; j < coupledLocators.length; j++)
            {
                RvLocator loc = coupledLocators[j];
                if (loc == null)
                    continue;

                // The strict comparison keeps the earlier, and so nearer, locator when two frames
                // have the same pixel count.
                if (nbPixels > nbPixelsMax[j])
                {
                    nbPixelsMax[j] = nbPixels;
                    bestVisibleLocators[j] = loc;
                }
                // Le locator couplé est marqué comme traité
                for (int k = 0; k < locatorsSortedPerDistance.size(); k++)
                    if (locatorsSortedPerDistance.get(k) == loc)
                    {
                        flags[k] = true;
                        break;
                    }
            }
            // Debug output: the depth frame is saved as an image named with the locator id and
            // pixel count, along with the cloud colour buffer.
            if (algoResultDirectory != null)
            {
                ImageFileExt format = ImageFileExt.JPG;
                Path filePath = algoResultDirectory.resolve(algoResultName + "_locator_" + locator.id() + "(" + nbPixels + " pix)" + format);
                saveVisibilityFrame(zBuffer, bestVisibleLocatorFrameSize, bestVisibleLocatorFrameSize, filePath, format);

                if (pointCloudBuffer != null)
                    RvUtilImage.saveImageBuffer(pointCloudBuffer, 1, bestVisibleLocatorFrameSize, bestVisibleLocatorFrameSize, algoResultDirectory, algoResultName + "_points_" + locator.id(), false);
            }
        }

        Rvlog.logger.error("BEST VISIBLE LOCATOR = std : " + ((bestVisibleLocators[0] == null) ? "?" : bestVisibleLocators[0].name()) + ", uhd : "
                + ((bestVisibleLocators[1] == null) ? "?" : bestVisibleLocators[1].name()));
        return bestVisibleLocators;
    }

    /**
     * Single-point form: the result is the {standard, UHD} pair for that point, or null when there
     * are no locators.
     */
    public static RvLocator[] calculateBestVisibleLocator(List<RvLocator> locators, Point3d point, double maxDistanceBehindCloud)
    {
        if (RvUtil.isNullOrEmpty(locators))
            return null;

        List<Point3d> forThesePoints = new ArrayList<Point3d>();
        forThesePoints.add(point);
        List<RvLocator[]> bestLocatorsLst = calculateBestVisibleLocator(locators, forThesePoints, maxDistanceBehindCloud, null, 0);
        return (!RvUtil.isNullOrEmpty(bestLocatorsLst)) ? bestLocatorsLst.get(0) : null;
    }

    /**
     * For each point, finds the nearest locator per category whose depth buffer shows the point is
     * not hidden by more than maxDistanceBehindCloud. It returns one {standard, UHD} array per
     * point, in point order, with null slots where no locator qualifies. Locators are tried in
     * list order, so equal distances keep the earlier one. The progress bar advances per processed
     * locator and is set to its final value at the end.
     */
    public static List<RvLocator[]> calculateBestVisibleLocator(List<RvLocator> locators, List<Point3d> forThesePoints, double maxDistanceBehindCloud, RvProgressBar progressBar,
            double dedicatedProgressRange)
    {
        if (RvUtil.isNullOrEmpty(locators) || RvUtil.isNullOrEmpty(forThesePoints))
            return null;

        IRvProject locProject = locators.get(0).getRelatedProject();

        int nbPoints = forThesePoints.size();
        double progressAtStart = RvProgressBar.getProgress(progressBar);

        List<RvLocator[]> bestVisibleLocatorsList = new ArrayList<RvLocator[]>();
        List<double[]> closestDistancesList = new ArrayList<double[]>();
        for (int i = 0; i < nbPoints; i++)
        {
            RvLocator[] bestVisibleLocators = new RvLocator[2];
            bestVisibleLocatorsList.add(bestVisibleLocators);

            double[] closestDistances = new double[2];
            closestDistances[bestVisibleLocatorIndexStandard] = Double.POSITIVE_INFINITY;
            closestDistances[bestVisibleLocatorIndexHUD] = Double.POSITIVE_INFINITY;
            closestDistancesList.add(closestDistances);
        }

        // The owner is tied to this lock object for reachability; reachabilityFence at the end
        // keeps the lock reachable, so depth buffers taken below stay owned through the whole
        // loop.
        final Object lock = new Object();
        IOwner<Object> owner = IOwner.garbageLinked(lock);

        int ctr = -1;
        for (RvLocator locator : locators)
        {
            ctr++;
            boolean bSkip = true;
            int ind = locator.isUHD() ? bestVisibleLocatorIndexHUD : bestVisibleLocatorIndexStandard;
            // A locator can only win a point if its straight-line distance beats that point's
            // current best. When it beats none, its depth buffer is never loaded and no progress
            // is added for it.
            for (int iPoint = 0; iPoint < nbPoints; iPoint++)
            {
                Point3d aPoint = forThesePoints.get(iPoint);
                double closestDistanceSoFar = closestDistancesList.get(iPoint)[ind];
                double d = RvUtilGeom.distance(locator.getCenter(), aPoint);
                if (d < closestDistanceSoFar)
                {
                    bSkip = false;
                    break;
                }
            }
            if (bSkip)
                continue;

            // the calculation runs in the background: the depth buffer, maybe only being preloaded,
            // is read now and owned until the calculation ends (the cache frees the buffer of a
            // station not shown, and a station behind a wall found no cloud and was taken as seeing)
            locator.getPackPano().getDepthBufferNow(LocImageType.Z_RES_DEPTH, owner);
            RvPatchableDepthBufferPano pdbZ = locator.getPatchedDBZ();
            // Without a patched depth buffer, this locator changes no result and only an error is
            // logged.
            if (pdbZ != null)
            {
                for (int iPoint = 0; iPoint < nbPoints; iPoint++)
                {
                    Point3d aPoint = forThesePoints.get(iPoint);
                    RvLocator[] bestVisibleLocators = bestVisibleLocatorsList.get(iPoint);
                    double[] closestDistances = closestDistancesList.get(iPoint);
                    double d = getDistanceWhenVisible(aPoint, locProject, locator, maxDistanceBehindCloud);
                    // Infinity means hidden, so only visible points at a smaller distance replace
                    // the current best.
                    if (d != Double.POSITIVE_INFINITY && d < closestDistances[ind])
                    {
                        closestDistances[ind] = d;
                        bestVisibleLocators[ind] = locator;
                    }
                }
            } else
            {
                Rvlog.logger.error("Unable to load Depth Buffer for locator " + locator.name());
            }
            RvProgressBar.incrementProgress(progressBar, dedicatedProgressRange / locators.size());
        }

        RvProgressBar.setProgress(progressBar, progressAtStart + dedicatedProgressRange);
        Reference.reachabilityFence(lock);
        return bestVisibleLocatorsList;
    }

    /**
     * Computes, from the locator, the distance to the point and the distance to the point cloud in that direction.
     *
     * @param aPoint
     * @param relatedProject
     * @param fromThisLocator
     * @return (distance to the point, distance to the point cloud, 1 if the depth buffer was used else 0), or null without locator
     */
    public static Point3d getOcclusionDistanceWhenVisible(Point3d aPoint, IRvProject relatedProject, RvLocator fromThisLocator)
    {
        if (fromThisLocator == null)
            return null;

        Point3d eyeInLocSys = fromThisLocator.getCenter();
        RvProject locProject = fromThisLocator.getProject();

        Point3d pointAtInLocSys = RvProjectManager.getPoint(aPoint, relatedProject, locProject);
        Vector3d dirInLocSys = RvUtilGeom.vecteur(eyeInLocSys, pointAtInLocSys);
        double distToPoint = dirInLocSys.length();
        if (!fromThisLocator.hasDepthBuffer())
            return new Point3d(distToPoint, Double.POSITIVE_INFINITY, 0d);

        dirInLocSys.normalize();
        Point3d aPointFromTheCloudInLocatorSystem = RvUtilPicking.getPickedPointCloudCoordinates(fromThisLocator, dirInLocSys, locProject, DepthBufferPointQuality.STANDARD);

        double distToPC = (aPointFromTheCloudInLocatorSystem != null) ? RvUtilGeom.distance(eyeInLocSys, aPointFromTheCloudInLocatorSystem) : Double.POSITIVE_INFINITY;
        return new Point3d(distToPoint, distToPC, 1d);
    }

    /**
     * Returns the locator-to-point distance when the point counts as visible, and infinity
     * otherwise. A missing depth buffer or no cloud hit both count as visible. Otherwise the point
     * must lie less than maxDistanceBehindCloud beyond the cloud: for example, with the cloud at
     * 4.995 and a tolerance of 0.01, a point at 5.00 gives 5.00 and a point at 5.2 gives infinity.
     */
    public static double getDistanceWhenVisible(Point3d aPoint, IRvProject relatedProject, RvLocator fromThisLocator, double maxDistanceBehindCloud)
    {
        Point3d occlusionInfo = getOcclusionDistanceWhenVisible(aPoint, relatedProject, fromThisLocator);
        if (occlusionInfo == null)
            return Double.POSITIVE_INFINITY;
        if (occlusionInfo.z == 0)
            return occlusionInfo.x; // pas de depth buffer

        if (occlusionInfo.y == Double.POSITIVE_INFINITY)
            return occlusionInfo.x;

        double distToPoint = occlusionInfo.x;
        double distToPC = occlusionInfo.y;
        return (distToPoint < distToPC + maxDistanceBehindCloud) ? distToPoint : Double.POSITIVE_INFINITY;
    }

    // ---- elementary tasks -----------------------------------------------------------------
    public static RvTask createBestVisibleLocatorTask(@NotNull RvDEElement elem, final boolean bForceCalculation, final boolean bCalculateLegacy, RvProgressBar progressBar)
    {
        RvTask task = new RvTask(null)
        {
            @Override
            public Integer doInBackground()
            {
                super.doInBackground();
                elem.calculateBestVisibleLocators(bForceCalculation, bCalculateLegacy, RvAppState.getCurrent().mainProgressBar());
                return null;
            }
        };
        return task;
    }

    /**
     * The returned task clears the element's best visible locators in the background, reporting on
     * the full range (1.0) of the application's main progress bar.
     */
    public static RvTask createClearBestVisibleLocatorTask(@NotNull RvDEElement elem, RvProgressBar progressBar)
    {
        RvTask task = new RvTask(null)
        {
            @Override
            public Integer doInBackground()
            {
                super.doInBackground();
                elem.clearBestVisibleLocators(true, RvAppState.getCurrent().mainProgressBar(), 1.0);
                return null;
            }
        };
        return task;
    }
    // ---------------------------------------------------------------------------------------

    public static void addLocateOnLayout(RvDEElement el, List<IRvMenuItem> contextualMenuItems)
    {
        RvTranslation tr = new RvTranslation("ContextualMenuManager.ttc.localizeOnLayout");
        Runnable r = () -> el.locateOnKeyPlan();
        RvPopupMenu.RvMenuItem menuItem = new RvPopupMenu.RvMenuItem(tr, "icons/contextmenu/locate_keyplan.png", r);
        contextualMenuItems.add(menuItem);
    }
}
