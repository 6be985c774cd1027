package util.indexation;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.geom.Directions;
import util.picking.CanvasDimensions;

/**
 * Completes a {@link LocImageType LocImageType (= image mode, canvas 
 * dimensions, mask and patch flags) }
 * by adding the projection and mip map indices necessary to find a specific, 
 * self-sufficient {@link LocatorSourceDescriptor LocatorSourceDescriptor}.<p>
 * The projection is either PANORAMIC for panoramic images, or one of the 
 * sides for a cubemap. Without mipmap information both indices are -1.
 * <p>
 * NOTE: This class is derived from {@link LocImageType}; the plain base type
 * can be obtained by calling {@link LocResourceKey#toLocImageType() toLocImageType()}.
 */
public class LocResourceKey extends LocImageType {
	
	/**
	 * Byte counts for serialized keys. BYTE_SIZE_LOC_RES_KEY covers the three bytes that write
	 * appends after the base type: column, row and side ordinal.
	 */
	public static final int BYTE_SIZE_LOC_RES_KEY = 3,
							BYTE_SIZE_LOC_IMAGE_TYPE = 7;
	
	/**
	 * Mip map indices, held as signed bytes; -1 in both means the key carries no mip map position.
	 */
	private final byte     m_iCol, m_iRow;
	@NotNull
	private final LocatorSourceDescriptor.Projection m_eSide;
	
	
	public LocResourceKey(@NotNull LocImageType type) {
		this(type, LocatorSourceDescriptor.Projection.PANORAMIC);
	}
	
	public LocResourceKey(@NotNull LocResourceKey key) {
		this(key, key.side(), key.col(), key.row());
	}
	
	/**
	 * Normal constructor without any mipmapping information (= panoramic or mip map base) 
	 * @param type	Image type: mode, canvas dimensions, mask, patch
	 * @param eSide	The image source side (or PANORAMIC)
	 */
	public LocResourceKey(@NotNull LocImageType type, @NotNull LocatorSourceDescriptor.Projection eSide) {
		this(type, eSide, -1, -1);
	}
	
	
	
	/**
	 * Helper constructor, sets cubic side to {@link LocatorSourceDescriptor.Projection#PANORAMIC}.
	 */
	public LocResourceKey(@NotNull LocImageType type, int col, int row) {
		this(type, LocatorSourceDescriptor.Projection.PANORAMIC, col, row);
	}
	
	/**
	 * Full constructor with mipmap indices.
	 */
	public LocResourceKey(@NotNull LocImageType type, @NotNull LocatorSourceDescriptor.Projection eSide, int col, int row) {
		this(type.getMode(), type.getCanvasDim(), type.isMask(), type.isPatch(),
				eSide, col, row);
	}
	
	/**
	 * Totally full constructor.
	 */
	public LocResourceKey(@NotNull RvLocator.ImageMode mode, @NotNull CanvasDimensions canvasDim, boolean mask, 
			boolean patch, @NotNull LocatorSourceDescriptor.Projection eSide, int col, int row) {
		super(mode, canvasDim, mask, patch);
		// Rejects anything above 127 so that the byte cast below keeps the value; -1 passes as the
		// "no index" marker.
		if(col > 127 || row > 127)
			throw new IllegalArgumentException("MipMap index out of unsigned BYTE bounds");
		
		m_iCol = (byte) col;
		m_iRow = (byte) row;
		m_eSide = eSide;
	}
	
	public LocResourceKey(@NotNull LocImageType forType, @Nullable Directions.VignetteDirections eSide) {
		this(forType, LocatorSourceDescriptor.Projection.find(eSide), -1, -1);
	}
	
	public LocResourceKey(LocImageType forType, @Nullable Directions.VignetteDirections eSide, int col,
			int row) {
		this(forType, LocatorSourceDescriptor.Projection.find(eSide), col, row);
	}
	
	/**
	 * Uses only the base fields. Keys that differ only in column, row or side share a hash code,
	 * which stays consistent with the stricter equals below.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		// A plain LocImageType is never equal to a key here, even when its base fields match; use
		// toLocImageType() to compare base types.
		if(!(obj instanceof LocResourceKey))
			return false;
		LocResourceKey other = (LocResourceKey) obj;
		if(!super.equals(other)) return false;
		if(!(	(col() == other.col()) && (row() == other.row())
				&& (side() == other.side())
				)) return false;
		return true;
	}
	
	/**
	 * Reads a key previously written with {@link LocResourceKey#write(DataOutputStream) write}.
	 * 
	 * @param dis	Data Input Stream to read from, previously initialized
	 * @return		The read LocResourceKey 
	 * @throws IOException	Thrown when the provided Stream does not contain 
	 * 	enough bytes. 
	 */
	@Nullable
	public static LocResourceKey read(CountingDataInputStream dis) throws IOException {		
		LocImageType type = LocImageType.read(dis);
		byte col = dis.readByte();
		byte row = dis.readByte();
		byte iSide = dis.readByte();
		// The side is stored as an enum ordinal, so reordering Projection constants changes the
		// meaning of stored keys. A byte outside the constant range throws
		// ArrayIndexOutOfBoundsException.
		LocatorSourceDescriptor.Projection eSide = LocatorSourceDescriptor.Projection.values()[iSide];
		return new LocResourceKey(type, eSide, col, row);
	}
	
	@Override
	public int write(DataOutputStream dos) throws IOException {
		int iBytes = super.write(dos);
		dos.writeByte(col());
		dos.writeByte(row());
		dos.writeByte((byte) side().ordinal());
		// Total bytes written: the base type's count plus the 3 appended here.
		return iBytes + BYTE_SIZE_LOC_RES_KEY;
	}
	
	@Override
	public boolean isMipMapSub() {
		// Equivalent to isMipMap() && !super.isMipMapMulti(): a mip map key whose base type is not
		// multi.
		if(!(super.isMipMapMulti() || !isMipMap())) return true;
		return false;
	}
	
	@Override
	@NotNull
	public String suffix() {
		// For a multi key with column 2 and row 3 this appends "_2_3"; other keys get only the
		// base suffix.
		return super.suffix()
				+ (isMipMapMulti()?
						RvUtil.sprintf("_%d_%d", col(), row()):"");
	}
	
	@Override
	public String toString() {
		String sPrefix = super.toString().trim() + suffix();
		if(isCubic()) sPrefix += " " + side().name();
		if(isMipMapSub()) sPrefix += " SUB[" + col() + "," + row() +"]";
		return sPrefix;
		
	}
	
	@Override
	public LocResourceKey mipMap(int iCol, int iRow) {
		return mipMap(iCol, iRow, false);
	}
	
	/**
	 * Creates a mip map key with the given indices. When bMulti is set, the
	 * canvas dimensions become {@link CanvasDimensions#MIPMAP_MULTI}, otherwise
	 * this key's canvas dimensions are kept.
	 */
	public LocResourceKey mipMap(int iCol, int iRow, boolean bMulti) {
		// With bMulti false the canvas dimensions, and with them the suffix format, stay those of
		// this key.
		CanvasDimensions dim = (bMulti? CanvasDimensions.MIPMAP_MULTI : getCanvasDim()); 
		return new LocResourceKey(getMode(), dim, isMask(), isPatch(), side(), iCol, iRow);
	}
	
	public LocImageType toLocImageType() {
		return new LocImageType(this);
	}
	
	@Override
	public byte col() {
		return m_iCol;
	}
	@Override
	public byte row() {
		return m_iRow;
	}
	
	@Override
	public LocatorSourceDescriptor.Projection side() {
		return m_eSide;
	}
	
}
