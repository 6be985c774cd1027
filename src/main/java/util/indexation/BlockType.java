/*
 * Enumerates the tagged block kinds of an index file format, each with a short numeric ID, and
 * supplies helpers that read and write block size fields and typed values. find maps an ID read
 * from a stream back to a constant. The ID's sign decides whether a block's size field is 4 or 8
 * bytes, so writeBlockSize, readBlockSize and getBlockSize must be called on the same constant.
 * Static arrays at the end list block kinds for octree and locator content, with separate write
 * and read variants.
 */
package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import rv3D.NotNull;

import util.gen.RvUtil;
import util.logging.Rvlog;

public enum BlockType {

      UNDEFINED(0)
    , IGNORE   (1)
    , ROOT     (2)
    , CHECKSUM_BEGIN  (3)
    , CHECKSUM_END    (4)
    , TOC             (5)
    , VERSION         (6)
    , VERSION_SOFTWARE(7)
    , META_DATA       (8)

    //chunk content types
    , NUM_POINTS_GLOBAL (10)
    , FILE_IND_COUNT    (11)
    , NUM_NODES_GLOBAL  (12)
    , POINTER                   (13)
    , NAME                      (14)
    , SOURCE_TYPE         (15)

    , DATE_CREATED              (16)
    , ELAPSED_CREATED           (17)
    , DATE_SURVEY               (18)
    , DATE_MODIFIED             (19)
    , GRID_SIZE                 (20)
    , MAX_GRANULARITY           (21)
    , COORD_PRECISION           (22)

    // aux indexation data
    , BB_32F_XYZ(30)
    , RANGED_META(31)
    , TRANSFORMATION(32)
    , MAX_STATIONS  (33)
    , MAX_DISTANCE  (34)

    //larger data chunks
    , ALLNODE_HEAVY_DATA(40)
    , SMALLNODE_DATA     (41)
    , ALLNODE_INDEX   (50)
    , SMALLNODE_INDEX (51)
    , ALLNODE_INDEX_CHECKSUM (52)

    //locator stuff
    , LOCATOR(70)
    , NAME_PREFIX (71)
    , VIEW        (72)
    , VIEW_CUBEMAP(73)
    , RAW_FILE    (74)
    , RAW_IMAGE   (75)
    , LOC_TYPE   (80)
    , LOC_SOURCE (81)

    , PRODUCER_NAME(83)

    , END(Short.MAX_VALUE)
    ;

    /**
     * Stored as a short through a cast in the constructor; every ID declared here fits, with END
     * at Short.MAX_VALUE, 32767, the largest value a short can hold.
     */
    short m_iID;
    public static final int CHILDREN_BITMASK_SIZE = 1;
    @Deprecated public static final int WRITE_SIZE32 = 4;
    public static final int CHECKSUM_SIZE   = 4;

    BlockType(int iID){
        m_iID = (short)iID;
    }

    public short getID() {return m_iID;}

    public @NotNull
    static BlockType find(short iID){
        // Linear scan over values(); IDs are unique here, so the first match is the only one. An
        // unknown ID is logged and mapped to UNDEFINED rather than null, so callers always get a
        // constant back.
        for (BlockType val : values()){
            if (val.getID() == iID)
                return val;
        }
        Rvlog.logger.error("Unknown Block Type: " + iID);

        return UNDEFINED;
    }

    @Deprecated
    public static int writeSize32(DataOutputStream out, long value) throws IOException{
        // Rejects any value RvUtil.fitsInto32 refuses before the int cast, which would otherwise
        // truncate it silently; returns the 4 bytes written.
        if (!RvUtil.fitsInto32(value)) throw new IOException("writeSize32: Int32 overflow detected.");
        out.writeInt((int)value);
        return WRITE_SIZE32;
    }

    /**
     * Writes the size field at the width chosen by is32Size and returns the bytes written, 4 or 8,
     * so callers can add it to running offsets. Example: a 32-bit-sized block with length 1000
     * writes the int 1000 and returns 4.
     */
    public int writeBlockSize(DataOutputStream out, long length) throws IOException {
        if (is32Size()){
            if (!RvUtil.fitsInto32(length)) {
                throw new IOException("writeSize: Int32 overflow detected.");
            }
            out.writeInt((int)length);
            return 4;
        }else {
            out.writeLong(length);
            return 8;
        }
    }

    @Deprecated
    public static int readSize32(DataInputStream in) throws IOException {
        int val = in.readInt();
        // A negative int cannot be a block size, so it is rejected instead of returned.
        if (val < 0){
            throw new IOException("readSize32: Read negative block size.");
        }else {
            return val;
        }
    }

    /**
     * Mirror of writeBlockSize, so it must be called on the same constant that wrote the field for
     * the width to match; an int read is widened to long before the negative check.
     */
    public long readBlockSize(DataInputStream in) throws IOException {
            long val;
        if (is32Size()){
            val = in.readInt();
        }else {
            val = in.readLong();
        }
        if (val < 0) throw new IOException("readSize: Read negative block size. "+ "BlockID: " + m_iID);
        return val;
    }
    int getBlockSize(){
        // Width in bytes of this block's size field: 4, or Long.BYTES, which is 8.
        return is32Size() ? WRITE_SIZE32 : Long.BYTES;
    }

    /**
     * Non-negative IDs use a 4-byte size field, negative ones an 8-byte field; every constant
     * declared here has a non-negative ID.
     */
    boolean is32Size(){
           return m_iID >= 0;
    }

    @Deprecated //use writeStringType
    public static int writeStringType16(DataOutputStream os, String str) throws IOException {
        return RvRangedPointRecordAttribute.writeStringUTF16(os, str);
    }

    /**
     * The string and numeric helpers from here on delegate to RvRangedPointRecordAttribute and
     * return whatever it returns.
     */
    public static int writeStringType(DataOutputStream os, String str, boolean bSizeToo) throws IOException {
        return RvRangedPointRecordAttribute.writeString(os, str, bSizeToo);
    }

    @Deprecated //use readStringType
    public static String readStringType16(DataInputStream in) throws IOException {
        return RvRangedPointRecordAttribute.readStringUTF16(in);
    }

    public static String readStringType(DataInputStream in) throws IOException {
        return RvRangedPointRecordAttribute.readString(in);
    }

    public static int writeIntType(DataOutputStream os, long value, int byteSize) throws IOException {
        return RvRangedPointRecordAttribute.writeIntType(os, value, byteSize);
    }

    public static long readIntType(DataInputStream in, int byteSize) throws IOException {
        return RvRangedPointRecordAttribute.readIntType(in, byteSize);
    }
    public static int writeFloatType(DataOutputStream os, double value, int byteSize) throws IOException {
        return RvRangedPointRecordAttribute.writeFloatType(os, value, byteSize);
    }
    public static double readFloatType(DataInputStream in, int byteSize) throws IOException {
        return RvRangedPointRecordAttribute.readFloatType(in, byteSize);
    }

    //******************* Join Block Types ***************************************************************

    protected static final BlockType[] RW_CONCAT_FILES = {CHECKSUM_BEGIN, FILE_IND_COUNT};
    protected static final BlockType[] RW_FLAT_FILES = {FILE_IND_COUNT};

    protected static final BlockType[] RW_GEOM_FORMAT = {
         BB_32F_XYZ, GRID_SIZE, MAX_GRANULARITY, COORD_PRECISION, RANGED_META //Preserve write sequence!
    };

    /**
     * The combined lists are built from the smaller ones with RvUtil.concatAll, so editing
     * RW_CONCAT_FILES, RW_FLAT_FILES or RW_GEOM_FORMAT changes every list built from them.
     */
    protected static final BlockType[] RW_CONCAT_OCTREE_BLOCKS
            = RvUtil.concatAll(RW_CONCAT_FILES, RW_GEOM_FORMAT);
    protected static final BlockType[] RW_FLAT_OCTREE_BLOCKS
            = RvUtil.concatAll(RW_FLAT_FILES, RW_GEOM_FORMAT);

    protected static final BlockType[] RW_OCTREE_BLOCKS = {NUM_NODES_GLOBAL, NUM_POINTS_GLOBAL
            , MAX_STATIONS, MAX_DISTANCE
            , SOURCE_TYPE, DATE_CREATED, ELAPSED_CREATED
    };
    protected static final BlockType[] SMALL_DATA
            = {SMALLNODE_INDEX};

    protected static final BlockType[] W_HEAVY_DATA
            = {ALLNODE_INDEX_CHECKSUM, CHECKSUM_END};
    /**
     * The read variant differs from W_HEAVY_DATA only by ALLNODE_INDEX placed before the two
     * checksum blocks.
     */
    protected static final BlockType[] R_HEAVY_DATA
            = {ALLNODE_INDEX, ALLNODE_INDEX_CHECKSUM, CHECKSUM_END};
    protected static final BlockType[] FLAT_OCTREE_BLOCKS
            = RvUtil.concatAll(RW_FLAT_OCTREE_BLOCKS, RW_OCTREE_BLOCKS, SMALL_DATA);
    protected static final BlockType[] W_CONCAT_OCTREE_BLOCKS
            = RvUtil.concatAll(RW_CONCAT_OCTREE_BLOCKS, RW_OCTREE_BLOCKS, W_HEAVY_DATA);
    protected static final BlockType[] R_CONCAT_OCTREE_BLOCKS
            = RvUtil.concatAll(RW_CONCAT_OCTREE_BLOCKS, RW_OCTREE_BLOCKS, R_HEAVY_DATA);

    /**
     * The write and read locator lists are built by the same expression, appending ALLNODE_INDEX
     * and CHECKSUM_END after the shared file and octree blocks.
     */
    protected static final BlockType[] W_CONCAT_LOCATOR_BLOCKS
            = RvUtil.concat(RvUtil.concatAll(RW_CONCAT_FILES, RW_OCTREE_BLOCKS), ALLNODE_INDEX, CHECKSUM_END);
    protected static final BlockType[] R_CONCAT_LOCATOR_BLOCKS
            = RvUtil.concat(RvUtil.concatAll(RW_CONCAT_FILES, RW_OCTREE_BLOCKS), ALLNODE_INDEX, CHECKSUM_END);
}
