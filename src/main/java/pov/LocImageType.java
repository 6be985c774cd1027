package pov;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.stream.Stream;

import pov.LocatorSourceDescriptor.Projection;
import pov.RvLocator.ImageMode;

import resource.ImageResource;

import rv3D.NoDiscard;
import rv3D.NotNull;

import settings.RvGraphicalSettings;

import util.indexation.LocResourceKey;
import util.picking.CanvasDimensions;

/**
 * Fields are final and every set or flip method returns a new instance, so the shared constants
 * are never changed.
 */
public class LocImageType {
	
	/** Loc image parameters are:
	 * mode 1 byte
	 * canvas dimensions 1 byte
	 * is mask 1 byte
	 * is patch 1 byte
	 */
	public static final int BYTE_SIZE_LOC_IMAGE_TYPE = 4; 
	
	/** Depth at resolution of deviceImage
	 */
	public final static LocImageType Z_RES_DEPTH = new LocImageType(ImageMode.DEPTH, CanvasDimensions.Z);
	/** Depth at 2X resolution of deviceImage
	 */
	public final static LocImageType Z2_RES_DEPTH = new LocImageType(ImageMode.DEPTH, CanvasDimensions.Z2);
	/** Depth at 2X resolution of deviceImage - patch
	 */
	public final static LocImageType Z2_RES_DEPTH_PATCH = new LocImageType(ImageMode.DEPTH, CanvasDimensions.Z2, false, true);
	/** Depth at resolution of deviceImage - patch
	 */
	public final static LocImageType Z_RES_DEPTH_PATCH = new LocImageType(ImageMode.DEPTH, CanvasDimensions.Z, false, true);
	/** High res depth - patch
	 */
	public final static LocImageType HIGH_RES_DEPTH_PATCH = new LocImageType(ImageMode.DEPTH, CanvasDimensions.ORIG, false, true);
	/** High res depth
	 */
	public final static LocImageType HIGH_RES_DEPTH = new LocImageType(ImageMode.DEPTH, CanvasDimensions.ORIG);
	/** Color at resolution of deviceImage
	 */
	public final static LocImageType Z_RES_COLOR = new LocImageType(ImageMode.COLOR, CanvasDimensions.Z);
	/** Color at canvas resolution
	 */
	public final static LocImageType TB_RES_COLOR = new LocImageType(ImageMode.COLOR, CanvasDimensions.TB);
	/** Patch at resolution of deviceImage
	 */
	public final static LocImageType Z_RES_COLOR_PATCH = new LocImageType(ImageMode.COLOR, CanvasDimensions.Z, false, true);
	
	public final static LocImageType Z_RES_BW_PATCH = new LocImageType(ImageMode.GRAY, CanvasDimensions.Z, false, true);
	/** Patch at full resolution
	 */
	public final static LocImageType HIGH_RES_COLOR_PATCH = new LocImageType(ImageMode.COLOR, CanvasDimensions.ORIG, false, true);
	public final static LocImageType HIGH_RES_BW_PATCH = new LocImageType(ImageMode.GRAY, CanvasDimensions.ORIG, false, true);
	/** BW at resolution of deviceImage
	 */
	public final static LocImageType Z_RES_BW = new LocImageType(ImageMode.GRAY, CanvasDimensions.Z);
	/** Color at full resolution
	 */
	public final static LocImageType HIGH_RES_COLOR = new LocImageType(ImageMode.COLOR, CanvasDimensions.ORIG);
	/** BW at full resolution
	 */
	public final static LocImageType HIGH_RES_BW = new LocImageType(ImageMode.GRAY, CanvasDimensions.ORIG);
	/** Color mask at resolution of deviceImage
	 */
	public final static LocImageType Z_RES_COLOR_MASK = new  LocImageType(ImageMode.COLOR, CanvasDimensions.Z, true);
	/** BW mask at resolution of deviceImage
	 */
	public final static LocImageType Z_RES_BW_MASK = new  LocImageType(ImageMode.GRAY, CanvasDimensions.Z, true);
	/** Color mask at full resolution
	 */
	public final static LocImageType HIGH_RES_COLOR_MASK = new  LocImageType(ImageMode.COLOR, CanvasDimensions.ORIG, true);
	/** BW mask at full resolution
	 */
	public final static LocImageType HIGH_RES_BW_MASK = new  LocImageType(ImageMode.GRAY, CanvasDimensions.ORIG, true);
	/** Deprecated, use Z res mask instead
	 */
	@Deprecated
	public final static LocImageType LOW_RES_COLOR_MASK(){return Z_RES_COLOR_MASK;}
	/**Deprecated, use Z res mask instead
	 */
	@Deprecated
	public final static LocImageType LOW_RES_BW_MASK(){ return Z_RES_BW_MASK;}
	/** Full resolution color with multiscale (mipmap) dimensions
	 */
	public final static LocImageType UHD = HIGH_RES_COLOR.setDim(CanvasDimensions.MIPMAP_MULTI);
	/** Color at resolution of deviceImage, counterpart of UHD
	 */
	public final static LocImageType Z_RES_UHD = Z_RES_COLOR;
	/**
	 * The Z2 dimension is replaced by the quality setting's render dimension, read on every call.
	 */
	public final static LocImageType getDepthRender(){
		return Z2_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimRender());
	}
	/**
	 * Starts from Z, but the dimension again comes from the current quality setting, read on every
	 * call.
	 */
	public final static LocImageType getDepthPicking(){
		return Z_RES_DEPTH.setDim(RvGraphicalSettings.getQualityDB().getDimRender());
	}
	/** Color mode (channels)*/
	@NotNull
	private final ImageMode m_mode;
	/** Is a mask
	 */
	private final boolean m_bMask;
	/** is a patch, i.e. partially transparent bitmap with alpha!=0 for some pixels*/
	private final boolean m_bPatch;
	/** Resolution*/
	@NotNull
	private final CanvasDimensions m_canvasDim;
	
	@Override
	public int hashCode() {
		// Hashes the same parts that equals compares. Mode, dimension and both flags enter through
		// asInt, so equal types hash alike.
		return Objects.hash(this.asInt(), this.col(), this.row(), this.side().ordinal());
	}
	@Override
	public boolean equals(Object other) {
		if(other == this) return true;
		if(other instanceof LocImageType) {
			LocImageType otherType = (LocImageType) other;
			// Compares through the accessors, so overrides of col, row and side take part. In this
			// class they are always -1, -1 and PANORAMIC.
			if(otherType.getMode() == this.getMode()
					&& otherType.getCanvasDim() == this.getCanvasDim()
					&& otherType.row() == this.row()
					&& otherType.col() == this.col()
					&& otherType.side() == this.side()
					&&  otherType.isMask()==this.isMask()
					&& otherType.isPatch()==this.isPatch()
					)
				return true;
		}
		return false;
	}

	/**
	 * @return Color mode (channels)
	 */
	public ImageMode getMode() {
		return m_mode;
	}
	
	/**
	 * @return true if image is mask
	 */
	public boolean isMask(){
		return this.m_bMask;
	}
	
	/**
	 * @return true if image is a patch
	 */
	public boolean isPatch() {
		return m_bPatch;
	}
	
	/**
	 * @return Canvas dimensions type
	 */
	public CanvasDimensions getCanvasDim() {
		return m_canvasDim;
	}
	
	public byte col() { return -1; };
	
	public byte row() { return -1; };
	
	public LocatorSourceDescriptor.Projection side() { return LocatorSourceDescriptor.Projection.PANORAMIC; };
	
	/**
	 * @return The mode this entry applies to
	 */
	public ImageResource.AcceptedMode getModeRes() {
		// Only DEPTH restricts the accepted mode; every other mode accepts any resource.
		switch(this.getMode()) {
		case DEPTH:
			return ImageResource.AcceptedMode.DEPTH;
		default:
			return ImageResource.AcceptedMode.ANY;
		}
	}
	public LocImageType setMode(@NotNull ImageMode mode) {
		return new LocImageType(mode, this.getCanvasDim(), this.isMask(), this.isPatch());
	}
	public LocImageType flipColor() {
		// Only GRAY becomes COLOR; COLOR and DEPTH both become GRAY.
		return new LocImageType(this.getMode()==ImageMode.GRAY ? ImageMode.COLOR : ImageMode.GRAY, this.getCanvasDim(), this.isMask(), this.isPatch());
	}
	public LocImageType flipReso() {
		// Every dimension other than ORIG, such as Z2 or TB, becomes Z.
		return new LocImageType(this.getMode(), this.getCanvasDim()==CanvasDimensions.ORIG ? CanvasDimensions.Z : CanvasDimensions.ORIG, this.isMask(), this.isPatch());
	}
	public LocImageType setDim(@NotNull CanvasDimensions dim) {
		return new LocImageType(this.getMode(), dim, this.isMask(), this.isPatch());
	}
	public LocImageType flipMask() {
		return new LocImageType(this.getMode(), this.getCanvasDim(), (!this.isMask()), this.isPatch());
	}
	public LocImageType setMask(boolean bMask) {
		return new LocImageType(this.getMode(), this.getCanvasDim(), bMask, this.isPatch());
	}
	public LocImageType flipPatch() {
		return new LocImageType(this.getMode(), this.getCanvasDim(), this.isMask(), (!this.isPatch()));
	}
	public LocImageType setPatch(boolean bPatch) {
		return new LocImageType(this.getMode(), this.getCanvasDim(), this.isMask(), bPatch);
	}
	
	/**
	 * Copy constructor
	 * @param in
	 */
	public LocImageType(@NotNull LocImageType in) {
		this(in.getMode(), in.getCanvasDim(), in.isMask(), in.isPatch());
	}
	
	/**
	 * Constructor, assumes no mask
	 * @param mode
	 */
	public LocImageType(@NotNull ImageMode mode) {
		// Defaults to ORIG dimensions with neither mask nor patch.
		this(mode, CanvasDimensions.ORIG);
	}
	
	/**
	 * Standard constructor, assumes no mask
	 * @param mode
	 * @param canvasDim
	 */
	public LocImageType(@NotNull ImageMode mode, @NotNull CanvasDimensions canvasDim) {
		this(mode, canvasDim, false);
	}
	/**
	 * Full constructor with mask params
	 * @param mode
	 * @param canvasDim
	 * @param bIsMask
	 */
	public LocImageType(@NotNull ImageMode mode, @NotNull CanvasDimensions canvasDim, boolean bIsMask) {
		this(mode, canvasDim, bIsMask, false);
	}
	/**
	 * Full constructor
	 * @param mode
	 * @param canvasDim
	 * @param bIsMask
	 * @param bIsPatch
	 */
	public LocImageType(@NotNull ImageMode mode, @NotNull CanvasDimensions canvasDim, boolean bIsMask, boolean bIsPatch) {
		// A null mode or dimension fails here with NullPointerException, so every instance holds
		// both.
		this.m_mode = Objects.requireNonNull(mode);
		this.m_canvasDim = Objects.requireNonNull(canvasDim);
		this.m_bMask = bIsMask;
		this.m_bPatch = bIsPatch;
	}
	
	@Override
	public String toString() {
		// The separating spaces remain even when a flag is absent.
		return this.m_mode +
				" " + this.m_canvasDim +
				" " + (this.m_bMask ? "MASK" : "") +
				" " + (this.m_bPatch ? "PATCH" : "");
	}
	
	/** Get bit mask as int
	 * @return bit mask
	 */
	public int asInt() {
		// Packs as mode<<6 | dimension<<3 | mask<<1 | patch. Bit 2 stays zero, and dimension
		// ordinals must stay below 8 so the fields do not overlap. Example: mode 1, dimension 2,
		// mask only gives 64+16+2 = 82.
		int iBitMask = 0;
		iBitMask += this.m_mode.ordinal();
		iBitMask <<= 3;
		iBitMask += this.m_canvasDim.ordinal();
		iBitMask <<= 2;
		iBitMask += m_bMask ? 1 : 0;
		iBitMask <<= 1;
		iBitMask += m_bPatch ? 1 : 0;
		return iBitMask;
	}
	
	/** Write to param stream
	 * @param dos
	 * @return byte size
	 * @throws IOException
	 */
	public int write(DataOutputStream dos) throws IOException {
		// Writes exactly four bytes in the order read() expects: mode, dimension, mask, patch.
		dos.writeByte((byte)this.m_mode.ordinal());
		dos.writeByte((byte)this.m_canvasDim.ordinal());
		dos.writeByte((byte) (this.m_bMask?1:0));
		dos.writeByte((byte) (this.m_bPatch?1:0));
		return LocImageType.BYTE_SIZE_LOC_IMAGE_TYPE;
	}
	
	/** Read from stream
	 * @param dis
	 * @return image type read
	 * @throws IOException
	 */
	@NoDiscard
	public static LocImageType read(DataInputStream dis) throws IOException {
		// Ordinals are read as signed bytes, so an ordinal outside the enum, or above 127, throws
		// ArrayIndexOutOfBoundsException. Reordering either enum changes the meaning of stored
		// data.
		ImageMode mode = ImageMode.values()[(int)dis.readByte()];
		CanvasDimensions canvasDim = CanvasDimensions.values()[(int)dis.readByte()];
		// Any byte other than 1, including 2, reads as false.
		boolean bMask = (1==dis.readByte());
		boolean bPatch = (1==dis.readByte());
		return new LocImageType(mode, canvasDim, bMask, bPatch);
	}
	
	public static Stream<LocImageType> streamViews(){
		// Yields every mode and dimension pair with all four mask and patch combinations, so 4 ×
		// modes × dimensions types.
		return Stream.of(ImageMode.values())
				.flatMap(mode->Stream.of(CanvasDimensions.values())
						.flatMap(dim->Stream.of(
								new LocImageType(mode, dim, false, false),
								new LocImageType(mode, dim, false, true),
								new LocImageType(mode, dim, true, false),
								new LocImageType(mode, dim, true, true)
								)));
	}
	
	public boolean isCubic() {
		if(this.side() != Projection.PANORAMIC) return true;
		return false;
	}
	public boolean isFirst() {
		if((this.col()<=0) && (this.row()<=0))return true;
		return false;
	}
	public String suffix() {return "";};
	public boolean isMipMapMulti() {
		if(this.getCanvasDim() == CanvasDimensions.MIPMAP_MULTI) return true;
		return false;
	}
	public boolean isMipMapSub() {
		return false;
	}
	public boolean isMipMap() {
		// In this class col and row are both -1, so this is false, isFirst is true and isCubic is
		// false.
		if((this.col() == -1) && (this.row() == -1)) return false;
		return true;
	}
	public LocResourceKey mipMap(int iCol, int iRow) {
		return mipMap(Projection.PANORAMIC, iCol, iRow);
	}
	public LocResourceKey mipMap(@NotNull Projection eFace, int iCol, int iRow) {
		return new LocResourceKey(this, eFace, iCol, iRow);
	}
	public boolean isRegularColor() {
		if(this.isColor() && (!this.isPatch()) && (!this.isMask())) return true;
		return false;
	}
	public boolean isColor() {
		if(this.getMode()==ImageMode.COLOR) return true;
		return false;
	}
	public boolean isDepth() {
		if(this.getMode()==ImageMode.DEPTH) return true;
		return false;
	}
	/**
	 * @param col multiscale column number
	 * @param row multiscale row number
	 * @return multiscale tile type
	 */
	public static LocImageType protoMipMap(byte col, byte row) {
		// Tiles are keyed on UHD, full-resolution color with MIPMAP_MULTI dimensions, on the
		// panoramic face.
		return LocImageType.UHD.mipMap(col, row);
	}
}
