/*
 * Base of every block payload: it records the byte range of its body in the stream, a back-link to
 * the owning MslNode and a lazily computed light/heavy flag. Subclasses give the block type and
 * override serializePayload for the body, while the final serializeNew methods wrap those calls
 * and record the range. That range is later used to reopen the file and position a stream at the
 * body. File, reading state and partner lookup all reach the tree through the node link, so they
 * need an attached payload.
 */
package app;

import io.CountingDataInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.apache.commons.io.IOUtils;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.gen.RvUtil;
import util.indexation.BlockType;
import util.logging.Rvlog;

public abstract class MslPayload
{
    /**
     * Kept paired with the node's payload by setNodeContainer and detachFromNode.
     */
    @Nullable
    protected MslNode m_nodeMsl;

    /**
     * Holds the stream offsets before and after the body. It is final, so every setter changes
     * this one object in place.
     */
    @NotNull protected final LongRange m_rangePayload;

    /**
     * A null value means the flag is not yet computed, and isLight fills it on first use.
     */
    @Nullable
    protected Boolean m_bLight;

    public MslPayload(long iStart, long iEnd)
    {
        m_rangePayload = new LongRange(iStart, iEnd);
    }

    public MslPayload()
    {
        this(0, 0);
    }

    public MslPayload(@NotNull LongRange rangePayload)
    {
        this(rangePayload.min(), rangePayload.max());
    }

    /**
     * Copies only the range values, so the copy starts with no node.
     */
    public MslPayload(@NotNull MslPayload pSrc)
    {
        this(pSrc.getRangePayload());
    }

    public abstract MslPayload cloneSelf();

    public boolean setNodeContainer(@Nullable MslNode nodeContainer)
    {
        if (nodeContainer != null && !(nodeContainer instanceof MslNode))
            return false;

        // Moving to a different node first clears this payload from its old node so that both
        // never hold it.
        if (m_nodeMsl != null && m_nodeMsl != nodeContainer)
            m_nodeMsl.detachPayload();

        m_nodeMsl = nodeContainer;

        return true;
    }

    @Nullable
    public MslNode getNodeMsl()
    {
        return m_nodeMsl;
    }

    public boolean hasNodeMsl()
    {
        return m_nodeMsl != null;
    }

    @Nullable
    public MslNode getNodeMslRoot()
    {
        return hasNodeMsl() ? (MslNode) getNodeMsl().getRoot() : null;
    }

    /**
     * Acts only when the given node is the current container, and clears both sides of the link.
     */
    public boolean detachFromNode(MslNode node)
    {
        if (node == null || m_nodeMsl == null || m_nodeMsl != node)
            return false;

        m_nodeMsl.setPayload(null);
        m_nodeMsl = null;

        return true;
    }

    @NotNull public abstract BlockType getBlockType();

    public String getName()
    {
        return getBlockType().name();
    }

    @NotNull
    @Override
    public String toString()
    {
        return String.format("%s [%d-%d | %d] ", getBlockType().toString(), getRangePayload().min(), getRangePayload().max(), getRangePayload().size());
    }

    public final boolean setRangePayload(long iStart, long iEnd) { m_rangePayload.set(iStart, iEnd); return true; }

    public final boolean setRangePayload(LongRange range) { m_rangePayload.set(range); return true; }

    /**
     * The block starts 6 bytes before the body, covering the 4-byte length and 2 bytes counted for
     * the type code. For example, a body at 106 gives a block start of 100.
     */
    @NotNull public final LongRange getRangeBlock() { return new LongRange( getByteStartBlock(), m_rangePayload.max()); }

    public final long getByteStartBlock() { return m_rangePayload.min() - 4 - 2; }

    @NotNull public final LongRange getRangePayload()
    {
        return m_rangePayload;
    }

    public final long getByteStartPayload() { return m_rangePayload.min(); }
    public final long getByteEndPayload() { return m_rangePayload.max(); }
    public final long getByteSizePayload() { return m_rangePayload.size(); }
    public final boolean isEmptyRangePayload() { return m_rangePayload.size() == 0; }

    /**
     * Keeps the start and moves the end, so a start of 100 with size 20 becomes 100-120.
     */
    protected void setByteSizePayload(long iSize) { m_rangePayload.set(getByteStartPayload(), getByteStartPayload() + iSize); }

    /**
     * This getter and the next two throw NullPointerException when no node is attached.
     */
    public File getFileMsl()
    {
        return getNodeMsl().getRootPayload().getFileMsl();
    }

    public File getFileLoc()
    {
        return getNodeMsl().getRootPayload().getFileLoc();
    }

    public boolean isReading()
    {
        return getNodeMsl().getRootPayload().isReading();
    }

    /**
     * Each call opens a new read-only file that the caller must close.
     */
    public RandomAccessFile getRAF() throws FileNotFoundException
    {
        return new RandomAccessFile(getFileMsl(), "r");
    }

    /**
     * Heavy means an ALLNODE_HEAVY_DATA ancestor exists. An unattached payload reports light
     * without caching, so it is computed again once attached, but a cached value stays after the
     * node moves.
     */
    public boolean isLight()
    {
        if (m_bLight == null)
        {
            if (!hasNodeMsl())
                return true;

            m_bLight = getNodeMsl().findAncestor(BlockType.ALLNODE_HEAVY_DATA) == null;
        }

        return m_bLight;
    }

    @Nullable
    public IRvPropertyProvider getProvider()
    {
        return null;
    }

    /**
     * A failed body read is only logged. The range is still set to the bytes actually consumed,
     * and the post hook runs after the range is final.
     */
    protected final boolean serializeNew(CountingDataInputStream cdis) throws IOException
    {
        m_rangePayload.min(cdis.getByteCount());

        if (!serializePayload(cdis))
            Rvlog.logger.error("Failed to serialize payload of: "+toString());

        m_rangePayload.max(cdis.getByteCount());
        postSerializePayload();

        return true;
    }

    protected void postSerializePayload()
    {

    }

    /**
     * The default writes nothing, giving a zero length.
     */
    public boolean serializePayload(DataOutputStream dos) throws IOException { return true; }

    public boolean serializePayload(CountingDataInputStream cdis) throws IOException { return true; }

    public final boolean serializeNew(DataOutputStream dosParent) throws IOException
    {
        // The body is buffered first because its length must be written ahead of it.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2400);
        DataOutputStream dos = new DataOutputStream(bos);

        if (!serializePayload(dos))
            return false;

        int iLength = dos.size();

        // Write into final output stream
        dosParent.writeInt(iLength);
        // The start is taken after the length int. For example, a parent size of 50 and a 12-byte
        // body give 54-66, which are offsets within dosParent only.
        m_rangePayload.min(dosParent.size());
        bos.writeTo(dosParent);
        m_rangePayload.max(dosParent.size());

        return true;
    }

    /**
     * Returns null for a missing file name or a short skip, closing the stream in the second case.
     * The caller closes a returned stream.
     */
    @Nullable protected InputStream getInputStream(boolean bSkipToPayload) throws IOException
    {
        if (RvUtil.isNullOrEmpty(getFileMsl()))
            return null;

        FileInputStream is = new FileInputStream(getFileMsl());

        if (bSkipToPayload)
        {
            long iStart = getByteStartPayload();
            long iSkipped = is.skip(iStart);

            if (iSkipped != iStart)
            {
                is.close();
                return null;
            }
        }

        return is;
    }

    /**
     * The stream reads through the RAF's channel from the body start, and closing the stream
     * closes that channel.
     */
    @NotNull protected InputStream getInputStream(@NotNull RandomAccessFile raf) throws  IOException
    {
        FileChannel channel = raf.getChannel();

        return Channels.newInputStream(channel.position(getByteStartPayload()));
    }

    public InputStream getInputStreamRAF() throws IOException
    {
        return getInputStream(getRAF());
    }

    /**
     * Copies exactly iSizeFile bytes from the start of fileSrc. A missing file, ".", a short copy
     * or any exception is logged and returns false.
     */
    public boolean serializeRawFile(@NotNull DataOutputStream dos, long iSizeFile, @Nullable File fileSrc)
    {
        try
        {
            if (RvUtil.isNullOrEmpty(fileSrc) || new File(".").equals(fileSrc))
            {
                Rvlog.logger.error("Could not pack missing file" + fileSrc);
                return false;
            }

            try (FileInputStream fis = new FileInputStream(fileSrc))
            {
                long iBytes = IOUtils.copyLarge(fis, dos, 0L, iSizeFile);

                if (iBytes != iSizeFile)
                {
                    Rvlog.logger.error("Could not pack entire filesize " + iSizeFile + ", only " + iBytes + " of file " + fileSrc);
                    return false;
                }
            }
        }
        catch (Exception ex)
        {
            Rvlog.logger.error(Rvlog.toString(ex));
            return false;
        }

        return true;
    }

    /**
     * By default any other non-null payload counts as a partner.
     */
    public boolean isPartner(@Nullable MslPayload p)
    {
        if (p == null)
            return false;

        return p != this;
    }

    public MslPayload findPartner(@NotNull MslNode nodeTop, ITreeNode.SearchStyle eWalk)
    {
        return nodeTop.findFirstPayload(n -> isPartner(n.getPayload()), eWalk);
    }

    public MslPayload findPartner()
    {
        MslNode nodeRoot = getNodeMslRoot();

        if (nodeRoot == null)
            return null;

        // The heavy-data block must be a direct child of the root. Light payloads search from it,
        // while heavy ones search from the first LOCATOR found depth-first.
        MslNode nodeHeavy = nodeRoot.findFirst(BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);

        if (nodeHeavy == null)
            return null;

        MslNode nodeStart = nodeHeavy;

        if (!isLight())
        {
            nodeStart = nodeRoot.findFirst(BlockType.LOCATOR, ITreeNode.SearchStyle.DFS);

            if (nodeStart == null)
            {
                Rvlog.logger.error("Could not find seed node to search for partner of " + this);
                return null;
            }
        }

        MslPayload nodePartner = findPartner(nodeStart, ITreeNode.SearchStyle.DFS);

        if (nodePartner == null)
        {
            Rvlog.logger.error("Could not find the partner node of " + this);
            return null;
        }

        return nodePartner;
    }
}
