/*
 * Builds one tile of a cube-map side as a textured quad. The tile's second texture slot switches
 * between a transparent texture, the tile's own high-resolution texture and a debug placeholder.
 * The Builder works out the quad's corners and two texture-coordinate sets from the tile's column
 * and row, and looks up the side-wide low-res texture and the tile's UHD texture in the default
 * resource manager. updateHighResState picks a texture, and setHighRes records it as the latest
 * request and starts an asynchronous load. The load's callback applies the result only if it is
 * still the latest request and the hidden/visible state has changed; both setHighRes methods are
 * synchronized on the tile.
 */
package pov.cubemap;

import java.util.Objects;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.QuadArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.vecmath.Matrix4d;
import org.jogamp.vecmath.TexCoord2f;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.POVMipmapBlock;
import pov.PovRepresentation;
import pov.panoramic.PanoramicPovBranchGroup;

import resource.IOwner;
import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;
import resource.TextureDescriptor;
import resource.TextureResource;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.geom.Directions;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;

public class RvSideRep extends POVMipmapBlock implements IOwner<Texture> {

    /**
     * Marks the high-res slot as hidden: setHighRes compares against this instance by reference to
     * decide whether a texture counts as shown.
     */
    private static final TextureResource TRANSPARENT = TextureResource.getTransparent();

    /** The index of a texture in the shape's appearance. */
    private static final int INDEX_TEXTURE_HIGH_RES = 1, INDEX_TEXTURE_LOW_RES = 0;

    /**
     * Rotation built from angles (0, π/2, 0); makeSquare combines it with each side's
     * look-backward matrix to place the tile's corners.
     */
    private static final Matrix4d ADDED_ROTATION = RvMatrixTransformation.applyRotation(RvMatrixTransformation.createIdentityMatrix(),
                                                          new Vectors.Vector3d(0, Math.PI/2.0, 0));
    static final int TEXT_INDEX_COLOR = 0;
    static final int TEXT_INDEX_DEPTH = 1;
    static final int TEXT_INDEX_HIRESCOLOR = 2;
    static final int TEXT_INDEX_MASK_Z = 3;
    static final int TEXT_INDEX_PATCH_COLOR_Z = 4;
    static final int TEXT_INDEX_PATCH_DEPTH_Z = 5;

    /**
     * Filled by makeSquare during construction in quad vertex order, so entries 0 and 2 are
     * opposite corners.
     */
    private final Points.Point3d[] m_verticesLocal = new Points.Point3d[4];
    private final Points.Point3d m_centerLocal;

    /**
     * Fixed for the tile's lifetime and chosen from its column and row; it is used whenever the
     * SHOWN state is requested.
     */
    private final TextureResource m_highResTexture;

    /** The texture most recently requested for the high-res slot. */
    private TextureResource m_requestedHighRes;

    /** @return The corners of the square that bounds the FOV on this spherical sector, in the local frame of the pack,
     * i.e. w.r.t. Locator origin. */
    public Points.Point3d[] getCornersLocal() {
        // Returns the field's array itself rather than a copy.
        return m_verticesLocal;
    }

    /** @return The center of {@link #getCornersLocal()}. in the local frame of the pack, i.e. w.r.t. Locator origin. */
    public Points.Point3d getCenterLocal() {
        return m_centerLocal;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /** Create a single tile that can swap between basic (low res) and high resolution textures, based on the arrived data
     * @param iColumn Cube map column
     * @param iRow Cube map row */
    private RvSideRep(@NotNull Builder builder, int iColumn, int iRow) {
        super("CubemapWithUHD", builder.group);
        // makeSquare fills m_verticesLocal as a side effect, so it has to run before the centre is
        // computed on the next line.
        QuadArray square = builder.makeSquare(iColumn, iRow, m_verticesLocal);
        // The centre is the midpoint of the diagonal corners 0 and 2.
        m_centerLocal = RvUtilGeom.centre(m_verticesLocal[0], m_verticesLocal[2]).toPoint3d();
        Shape3D shape = new Shape3D(square);

        // appearance
        m_manager.setTextureAtIndex(m_appearance, INDEX_TEXTURE_LOW_RES, builder.getLowResTexture().addOwner(this));

        m_highResTexture = builder.getHighResTexture(iColumn, iRow);

        // The mix starts at 0, so only the low-res texture is visible until a high-res texture is
        // applied.
        m_fHighTexMix.setAnyway(0f);

        PolygonAttributes polygonAttributes = new PolygonAttributes();
        // With culling disabled, the quad is drawn from either side whatever its winding order.
        polygonAttributes.setCullFace(PolygonAttributes.CULL_NONE);
        m_appearance.setPolygonAttributes(polygonAttributes);

        shape.setAppearance(m_appearance);
        root.addChild(shape);

        // Makes the transparent texture the first request, so the high-res slot starts in its
        // hidden state.
        setHighRes(TRANSPARENT);
    }

    @Override
    public final void updateHighResState(@NotNull POVMipmapBlock.State eState) {
        TextureResource res;
        switch(eState) {
            case HIDDEN:
                res = TRANSPARENT;break;
            case SHOWN:
                res = m_highResTexture;break;
            case DEBUG:
                res = PanoramicPovBranchGroup.placeHolderTex;break;
            default:
                // Any state other than the three handled above is rejected.
                throw new IllegalArgumentException("Unexpected value: " + eState);
        }
        TextureResource textureResource = res;

        setHighRes(textureResource);
    }

    /**
     * The request is recorded before the load starts, so a later call replaces it even if this
     * load finishes afterwards.
     */
    private synchronized void setHighRes(@NotNull TextureResource res) {
        m_requestedHighRes = res;
        // The callback may run on another thread; it re-enters the synchronized two-argument
        // overload with the texture that was requested.
        res.addOwner(this).loadAsync().thenAccept(t -> setHighRes(res, t));
    }

    private synchronized void setHighRes(TextureResource res, Texture t) {
        Objects.requireNonNull(res); Objects.requireNonNull(t);
        // Drops stale results. For example, if SHOWN is followed by HIDDEN before the UHD load
        // ends, the UHD texture arrives while m_requestedHighRes is TRANSPARENT and is ignored.
        if (res != m_requestedHighRes)
            return;
        // Only the transparent texture counts as not shown; the debug placeholder counts as shown.
        boolean bOK = ( res != TRANSPARENT);
        // Only a change between hidden and shown is acted on.
        if (bOK == m_isTextureOk)
            return;
        m_isTextureOk = bOK;
        if (m_isTextureOk) {
            m_manager.setTextureAtIndex(m_appearance, INDEX_TEXTURE_HIGH_RES, res);
            startTween();
        } else {
            // Hiding clears the slot and resets the timestamp and the mix to 0 at once, without a
            // tween.
            m_manager.setTextureAtIndex(m_appearance, INDEX_TEXTURE_HIGH_RES, null);
            m_gotMyTextureAt = 0;
            m_fHighTexMix.setAnyway(0f);
        }
    }

    @Override
    public synchronized void release() {
		m_released = true;
    }


    @Override
    public void scaleColors(float fMin, float fMax, float fBright, float fContrast, float fSaturat) {
        // Forwards the five colour-adjustment values to shader uniforms on this tile's appearance.
        m_manager.setUniformValue(m_appearance, "u_fIntensityMin",  fMin, false);
        m_manager.setUniformValue(m_appearance, "u_fIntensityMax",  fMax, false);
        m_manager.setUniformValue(m_appearance, "u_fBrightness",    fBright, false);
        m_manager.setUniformValue(m_appearance, "u_fContrast",      fContrast, false);
        m_manager.setUniformValue(m_appearance, "u_fSaturation",    fSaturat,false);
    }

    @Override
    public boolean stillNeedsData(Resource<? extends Texture> res) {
        // Data is wanted for any resource as long as the tile's scene-graph root is live.
        return root.isLive();
    }

    public static class Builder {
        private final RvCubeMapResourcePack pack; private final Directions.VignetteDirections side; public final float centerDistanceToEye;
        private final PovRepresentation group; private final LocImageType imageType;
        private final int numberOnASide;

        public Builder(RvCubeMapResourcePack pack, Directions.VignetteDirections side, float maxDistanceToEye,
                       PovRepresentation group, LocImageType imageType) {
            this.pack = Objects.requireNonNull(pack);                    
            this.side = Objects.requireNonNull(side);
            this.group = Objects.requireNonNull(group);    
            this.imageType = Objects.requireNonNull(imageType);
            // A corner of the tile lies at (±1, ±1, 1) scaled by this distance, which is √3 times
            // the distance. Dividing by √3 puts the farthest corners exactly at maxDistanceToEye;
            // for example, a maximum of 10 gives about 5.77.
            this.centerDistanceToEye = (float) (maxDistanceToEye / RvUtilGeom.SQRT3);
            this.numberOnASide = pack.getNumPartsOnOneSide();
        }

        @NotNull
        public RvSideRep make(int iColumn, int iRow) {
            return new RvSideRep(this, iColumn, iRow);
        }

        QuadArray makeSquare(int iColumn, int iRow, Points.Point3d[] verticesLocal) {
            
            // X runs from +1 downward as the column grows, and Y from -1 upward as the row grows.
            // With 4 tiles per side the tile length is 0.5, so column 1, row 2 gives x from 0.5 to
            // 0 and y from 0 to 0.5.
            float quadSideLength = 2f / numberOnASide;
            float startX = 1 - ( iColumn       * quadSideLength),
                  startY =-1 + ( iRow          * quadSideLength),
            endX   = startX-quadSideLength,
            endY   = startY+quadSideLength;
            // Texture unit 0 reads coordinate set 0, and unit 1 reads set 1.
            int[] texCoordSetMap = new int[] {0, 1};
            // texture set 0 maps this tile's part of the side image, set 1 spans the whole tile
            QuadArray square = new QuadArray(4, GeometryArray.COORDINATES | GeometryArray.TEXTURE_COORDINATE_2,
                                             2, texCoordSetMap);

            Matrix4d matrix4d = RvMatrixTransformation.prod(ADDED_ROTATION, side.mtxLookBackward());
            // The corners go (start,start), (end,start), (end,end), (start,end), which traces the
            // quad's outline.
            verticesLocal[0] = createCorner(matrix4d, startX, startY, centerDistanceToEye);
            verticesLocal[1] = createCorner(matrix4d, endX, startY, centerDistanceToEye);
            verticesLocal[2] = createCorner(matrix4d, endX, endY, centerDistanceToEye);
            verticesLocal[3] = createCorner(matrix4d, startX, endY, centerDistanceToEye);
            square.setCoordinates(0, verticesLocal);
            // With 4 tiles, column 1, row 2 samples u 0.25–0.5 and v 0.5–0.75. Here u grows with
            // the column while x shrinks.
            float texCoordIncrement = 1 / (float) numberOnASide;
            square.setTextureCoordinate(0, 0, new TexCoord2f((float) iColumn      * texCoordIncrement,
                                                             (float)      iRow    * texCoordIncrement));
            square.setTextureCoordinate(0, 1, new TexCoord2f((float) (iColumn + 1)* texCoordIncrement,
                                                             (float)     iRow    * texCoordIncrement));
            square.setTextureCoordinate(0, 2, new TexCoord2f((float) (iColumn + 1)* texCoordIncrement,
                                                             (float) (iRow + 1) * texCoordIncrement));
            square.setTextureCoordinate(0, 3, new TexCoord2f((float) iColumn      * texCoordIncrement,
                                                             (float) (iRow + 1) * texCoordIncrement));
       
            // Set 1 stretches the whole 0–1 range over the tile, for the per-tile texture.
            square.setTextureCoordinate(1, 0, new TexCoord2f(0, 0));
            square.setTextureCoordinate(1, 1, new TexCoord2f(1, 0));
            square.setTextureCoordinate(1, 2, new TexCoord2f(1, 1));
            square.setTextureCoordinate(1, 3, new TexCoord2f(0, 1));
            return square;
        }

        private Points.Point3d createCorner(Matrix4d matrix4d, double x, double y,
                                     double centerDistanceToEye) {
            // The corner is placed on the plane z = 1, scaled out to the tile's distance, then
            // rotated into the side's orientation.
            Points.Point3d pt = new Points.Point3d(x, y, 1);
            pt.scale(centerDistanceToEye);
            matrix4d.transform(pt);
            return pt;
        }

        TextureResource getLowResTexture() {
            // The descriptor names only the image type and side, with no column or row, so every
            // tile of a side asks for the same low-res image.
            LocatorSourceDescriptor desc = pack.describe(imageType, side);
            TextureDescriptor descTxt = TextureDescriptor.create(desc, ImageResource.AcceptedMode.ANY);
            return ResourceManager.DEFAULT.<Texture, TextureResource>getTexture(descTxt);
        }

        TextureResource getHighResTexture(int col, int row) {
            // The row is flipped before lookup: with 4 tiles per side, geometry row 0 requests UHD
            // row 3.
            LocatorSourceDescriptor desc =  pack.describe(LocImageType.UHD, side, col, numberOnASide-1 - row);
            TextureDescriptor descTxt = TextureDescriptor.create(desc, ImageResource.AcceptedMode.ANY);
            return ResourceManager.DEFAULT.<Texture, TextureResource>getTexture(descTxt);
        }
    }
}
