/*
 * Holds one MslPayload per tree node and identifies each node by its payload's BlockType, adding
 * block-typed search, count and removal on top of TreeNode's predicate walks. Reading goes through
 * serializeNew(CountingDataInputStream): it reads a type and a length, builds an empty payload for
 * that type with createBlank, attaches it, lets it read its body and then checks that the bytes
 * consumed match the length. Writing puts the type code first and leaves the length prefix and
 * body to the payload. Node and payload point at each other: setPayload links the payload back to
 * its node, and createFrom and addChild reuse a payload's existing node instead of wrapping it
 * again. Shared file state and the locator pack live in the RootMslPayload reached through
 * getRootPayload.
 */
package app;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import pov.RvLocatorResourcePack;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.gen.RvUtil;
import util.indexation.BlockType;
import util.indexation.CubeMapViewMslNode;
import util.indexation.ImageResourcePayload;
import util.indexation.PackMslPayload;
import util.indexation.PanoViewMslPayload;
import util.indexation.ProviderMslPayload;
import util.indexation.RawFilePayload;
import util.indexation.RvFormatSerializer;
import util.logging.Rvlog;

public class MslNode extends TreeNode<MslPayload>
{
    /**
     * The parent is set first so that the payload attached by setPayload already sits at its place
     * in the tree.
     */
    public MslNode(@Nullable MslNode parent, @Nullable MslPayload payload)
    {
        super(parent);
        setPayload(payload);
    }

    public MslNode(@Nullable MslNode parent)
    {
        this(parent, null);
    }

    public MslNode()
    {
        this(null, null);
    }

    @NotNull
    public BlockType getBlockType()
    {
        // A node without a payload reports UNDEFINED, so it never matches a real block type in the
        // typed searches below.
        return hasPayload() ? getPayload().getBlockType() : BlockType.UNDEFINED;
    }

    public boolean hasPayload()
    {
        return getPayload() != null;
    }

    /**
     * If the superclass rejects the payload, false is returned and no back-link is made. A payload
     * still attached to another node is detached from that node by setNodeContainer.
     */
    @Override
    public final boolean setPayload(@Nullable MslPayload payload)
    {
        if (!super.setPayload(payload))
            return false;

        if (payload != null)
            payload.setNodeContainer(this);

        return true;
    }

    @Override
    public RootMslPayload getRootPayload()
    {
        // Every root payload is assumed to be a RootMslPayload, and any other type throws
        // ClassCastException here.
        return (RootMslPayload) super.getRootPayload();
    }

    public String getName()
    {
        return getBlockType().name();
    }

    public boolean containsBlock(BlockType eBlock, SearchStyle eWalk)
    {
        return findFirst(eBlock, eWalk) != null;
    }

    public long countBlocks(BlockType eBlock, boolean bRecursive)
    {
        // The predicate casts each visited node to MslNode, so the tree must be built only from
        // MslNode instances.
        return countAll(n -> ((MslNode) n).getBlockType() == eBlock, bRecursive);
    }

    public String toString()
    {
        return "MslNode. Payload: " + (hasPayload() ? getPayload().toString() : "EMPTY");
    }

    public MslNode getParent()
    {
        return (MslNode) super.getParent();
    }

    /**
     * The walk starts at the parent, so this node never matches itself, and the nearest matching
     * ancestor wins.
     */
    @Nullable
    public MslNode findAncestor(@Nullable BlockType eBlock)
    {
        if (eBlock == null)
            return null;

        for (MslNode nodeParent = getParent(); nodeParent != null; nodeParent = nodeParent.getParent())
        {
            if (nodeParent.getBlockType() == eBlock)
                return nodeParent;
        }

        return null;
    }

    @Nullable
    public MslPayload findAncestorPayload(@Nullable BlockType eBlock)
    {
        MslNode node = findAncestor(eBlock);
        return node == null ? null : node.getPayload();
    }

    public MslNode findFirst(BlockType eBlock, SearchStyle eWalk)
    {
        return (MslNode) findFirst(n -> ((MslNode) n).getBlockType() == eBlock, eWalk);
    }

    public MslPayload findFirstPayload(BlockType eBlock, SearchStyle eWalk)
    {
        ITreeNode<MslPayload> node = findFirst(n -> ((MslNode) n).getBlockType() == eBlock, eWalk);
        return node == null ? null : node.getPayload();
    }

    public List<ITreeNode<MslPayload>> findAll(BlockType eBlock, boolean bRecursive)
    {
        return findAll(n -> ((MslNode) n).getBlockType() == eBlock, bRecursive);
    }

    public void removeChildren(BlockType eBlock)
    {
        removeChildren(n -> ((MslNode) n).getBlockType() == eBlock);
    }

    public long getBlockDataStart(BlockType blockType)
    {
        LongRange limits = getBlockDataLimits(blockType);
        // Returns -1 when the block is absent, after getBlockDataLimits has logged a warning.
        return limits == null ? -1 : limits.min();
    }

    /**
     * Returns the payload's own range object rather than a copy, so any change to the result moves
     * that payload's recorded offsets.
     */
    public LongRange getBlockDataLimits(BlockType blockType)
    {
        MslNode node = findFirst(blockType, SearchStyle.DFS);
        if (node == null)
        {
            Rvlog.logger.warn("Block "+blockType+" was not found in the distributed header!");
            return null;
        }

        return node.getPayload().getRangePayload();
    }

    public void printRecusrive(PrintWriter out)
    {
        out.write(toStringRecursive());
    }


    /**
     * Builds an empty payload for a block type with a zero range, for example VERSION gives a
     * StringMslPayload at 0-0. The provider comes from this node's payload, or is null when there
     * is none. A null type, or one not listed such as UNDEFINED, logs an error and returns null.
     */
    @Nullable
    public MslPayload createBlank(@Nullable BlockType eType)
    {
        if (eType != null)
        {
            MslPayload payload = getPayload();
            IRvPropertyProvider prov = payload == null ? null : payload.getProvider();

            switch (eType)
            {
                case ROOT:
                    return new RootMslPayload(getRootPayload());

                case CHECKSUM_END:
                    return new ProviderMslPayload.IntMslPayload(eType, prov, 0L, 0L);

                case TOC:
                    return new TocMslPayload();

                case VERSION:
                case VERSION_SOFTWARE:
                case NAME:
                case LOC_TYPE:
                case LOC_SOURCE:
                case PRODUCER_NAME:
                    return new ProviderMslPayload.StringMslPayload(eType, prov, 0L, 0L);

                case META_DATA:
                    return new MetaDataMslPayload();

                case POINTER:
                   return new PointerMslPayload();

                case DATE_CREATED:
                case DATE_SURVEY:
                case DATE_MODIFIED:
                    return new ProviderMslPayload.DateMslPayload(eType, prov, 0L, 0L);

                case ALLNODE_HEAVY_DATA:
                    return new HeavyMslPayload();

                case LOCATOR:
                    // LOCATOR reuses the provider when it is a locator pack, otherwise the root's
                    // pack.
                    return getOrCreatePack(prov);

                case VIEW:
                    return new PanoViewMslPayload(null, null);

                case VIEW_CUBEMAP:
                    return new CubeMapViewMslNode(null, null);

                case RAW_FILE:
                    return new RawFilePayload(null, 0);

                case RAW_IMAGE:
                    return new ImageResourcePayload();

            }

        }

        Rvlog.logger.error("Cannot convert block "+eType+" to property.");
        return null;
    }

    /**
     * Uses the provider if it casts to RvLocatorResourcePack, falling back to the root's pack.
     * When both are null, whatever pack the new PackMslPayload holds is stored on the root, so
     * later calls share it.
     */
    @NotNull
    public PackMslPayload getOrCreatePack(@Nullable IRvPropertyProvider prov)
    {
        RvLocatorResourcePack pack = RvUtil.safeCastOrNull(prov, RvLocatorResourcePack.class);
        if (pack == null)
            pack = getRootPayload().getPack();

        PackMslPayload payload = new PackMslPayload(pack);

        if (pack == null)
        {
            Rvlog.logger.debug("MSL pack has been created during deserialize.");
            getRootPayload().setPack(payload.getPack());
        }

        return payload;
    }

    /**
     * ANCESTOR follows the parent chain, while every other walk searches with findFirst. Returns
     * null when no LOCATOR exists, and the cast throws if a LOCATOR payload is not a
     * PackMslPayload.
     */
    @NotNull
    public static PackMslPayload getLocNode(@NotNull MslNode node, SearchStyle eWalk)
    {
        if (eWalk == SearchStyle.ANCESTOR)
            return (PackMslPayload) node.findAncestorPayload(BlockType.LOCATOR);

        MslNode nLoc = node.findFirst(BlockType.LOCATOR, eWalk);
        return nLoc == null ? null : (PackMslPayload) nLoc.getPayload();
    }

    @Override
    public MslNode createFrom(@Nullable MslPayload payload)
    {
        // A payload that already has a node returns that node, and the assert flags this only when
        // assertions are enabled. Otherwise a fresh parentless node is created and linked to the
        // payload.
        if (payload == null)
            return null;

        MslNode node = payload.getNodeMsl();
        if (node != null)
        {
            assert false;
            return node;
        }

        node = cloneBlank();
        node.setPayload(payload);

        return node;
    }

    public static MslNode createBlank()
    {
        return new MslNode();
    }

    @Override
    public MslNode cloneBlank()
    {
        return MslNode.createBlank();
    }

    /**
     * The payload must be non-null. After the type code it writes a 4-byte length and then its
     * body.
     */
    @Override
    public boolean serializeNew(DataOutputStream dos) throws IOException
    {
        RvFormatSerializer.writeType(dos, getBlockType());
        MslPayload payload = getPayload();
        return payload.serializeNew(dos);
    }

    @Override
    @Nullable
    public MslPayload serializeNew(CountingDataInputStream cdis) throws IOException
    {
        BlockType eType = RvFormatSerializer.readType(cdis);
        int iLen = cdis.readInt();

        // Unknown blocks are skipped by their declared length so the stream stays aligned on the
        // next block.
        if (eType == BlockType.UNDEFINED)
        {
            if (cdis.skip(iLen) != iLen)
                Rvlog.logger.error("Could not skip unrecognized block ID with byte length of "+iLen);

            return null;
        }

        MslPayload payload = createBlank(eType);

        if (payload == null)
        {
            Rvlog.logger.error("Could not instantiate block ID");
            return null;
        }

        // The payload is attached before reading so that methods needing a node, such as isLight
        // or getFileMsl, work during its read.
        setPayload(payload);
        payload.serializeNew(cdis);

        // The payload's range spans the stream offsets before and after its read. For example, a
        // declared length of 12 with only 8 bytes consumed throws.
        if (payload.getRangePayload().size() != iLen)
            throw new IOException(String.format("Block %s read %d bytes but was expected to read %d bytes!", eType, payload.getRangePayload().size(), iLen));

        return payload;
    }

    @Override
    public RvUtil.Result addChild(MslPayload pEntry, int index)
    {
        // A payload already attached to a node is added with that node, otherwise a new node is
        // wrapped around it.
        MslNode pNodeChild = pEntry.getNodeMsl();
        if (pNodeChild == null)
            pNodeChild = createFrom(pEntry);

        return addChild(pNodeChild, index);
    }

    @Override
    public MslPayload clonePayload(@NotNull ITreeNode<MslPayload> nodeSource)
    {
        // Copying is left to the source payload's own cloneSelf.
        return nodeSource.getPayload().cloneSelf();
    }
}
