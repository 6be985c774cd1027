package util.indexation;

import app.HeavyMslPayload;
import app.ITreeNode;
import app.MslNode;
import app.MslPayload;

import io.CountingDataInputStream;

import java.awt.Dimension;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import resource.ImageResource;
import resource.ResourceManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.images.IRvFileExt;
import util.images.ImageFileExt;
import util.logging.Rvlog;

/** Common data structure for MSL tree view nodes */
public abstract class ViewMslPayload extends MslPayload {
    /** The Locator Source Location as a type of representation (Original JPEG, Derived SVG, etc)  */
    protected @Nullable LocResourceKey m_type;
    /** The number of horizontal and vertical pixels for the image represented by this node */
    protected Dimension m_dimsPixel = new Dimension();
    /** The number of columns and rows of derived gigapixel MipMap tiles (for SVG or other fixed sources) */
    protected Dimension m_dimsColRow = new Dimension();
    /** File extension for the original image resource (not necessarily one of the Loaded image type extensions) */
    protected @Nullable ImageFileExt m_ext;
    /** The cached "Packedness" of the slide/locator this node belongs to */
    private @Nullable Boolean m_bIsPacked;

    /** Typically, we have a partner node, which represents either the the cached image data (Heavy Node)
     * for this light node, or this Heavy Node's owner Light Node's data
     */
    @Nullable ViewMslPayload m_payloadPartner;

    protected ViewMslPayload(@Nullable LocResourceKey keyLoc, @Nullable ViewMslPayload nodePartner)
    { this(keyLoc, nodePartner, 0, 0); }

    protected ViewMslPayload(@Nullable LocResourceKey keyLoc, @Nullable ViewMslPayload nodePartner, long iMin, long iMax) {
        super(iMin, iMax);
        // MipMap tile keys belong to child image payloads, never to a view node.
        if ((keyLoc != null) && keyLoc.isMipMap()) {
            throw new IllegalArgumentException("View Node cannot be a MipMap tile component!");
        }
        m_type = keyLoc;
        m_payloadPartner = nodePartner;            // This reference is just until we can set the other one.
    }

    public ViewMslPayload(@NotNull ViewMslPayload pSrc) {
        super(pSrc);
        m_type = pSrc.m_type;
        // Sharing the Dimension objects is fine for the setters, which replace rather than mutate
        // them.
        m_dimsPixel = pSrc.m_dimsPixel;
        m_dimsColRow = pSrc.m_dimsColRow;
        m_ext = pSrc.m_ext;
        m_bIsPacked = pSrc.m_bIsPacked;
        // The copy starts unlinked, and a partner is attached afterwards through setPartner or
        // findPartner.
        m_payloadPartner = null;            // This reference is just until we can set the other one.
    }

    /** Some view Nodes will override this */
    protected void init(@Nullable ViewMslPayload pPartner) {
        if (pPartner == null)
        { findPartner(); }                                 // May be already created (this is the default location)
        else
        { setPartner(pPartner); }    // If we already know the partner

        RvLocator loc = getLocator();
        Path pathLoc = loc == null ? RvUtilFile.PATH_EMPTY : loc.getPathLocFile();
        // Child image nodes are only created for plain locator files. With no locator, the empty
        // path is tested instead.
        if (RvLocator.EXT_LOCATORPLAIN.isFileExtension(pathLoc)) {
            // This runs after findPartner or setPartner above, so heavy child copies go to
            // the partner linked there.
            createChildNodes(m_payloadPartner);       // create the child image nodes
        }
    }
    private boolean hasPartner() {
        if (m_payloadPartner != null) {
            return true;
        }
        return false;
    }
    /** @return The number of horizontal and vertical pixesl for the image represented by this node */
    public @NotNull Dimension getDimsPixel() { return m_dimsPixel; }
    /** Set the dimensions of the members of this node in pixels */
    public void setDimsPixel(@NotNull Dimension dims) { setDimsPixel(dims.width, dims.height); }
    public @NotNull Dimension getDimsColRow() { return m_dimsColRow; }
    public void setDimsColRow(@NotNull Dimension dims)
    { setDimsColRow(dims.width, dims.height); }
    /**
     * Only a light node forwards new dimensions to its partner. The heavy side fails the isLight
     * check and stops, so the two nodes never call each other in a loop.
     */
    public void setDimsPixel(int w, int h) {
        m_dimsPixel = new Dimension(w, h);
        if (hasPartner()) {
            if (isLight()) {
                getPayloadPartner().setDimsPixel(w, h);
            }
        }
    }
    public void setDimsColRow(int w, int h) {
        m_dimsColRow = new Dimension(w, h);
        if (hasPartner()) {
            if (isLight()) {
                getPayloadPartner().setDimsColRow(w, h);
            }
        }
    }
    /** @return Payload of the Light Node that owns (or is) this one. May be null. */
    public @Nullable ViewMslPayload getPayloadLight() { return isLight() ? this : m_payloadPartner; }
    /** @return The light node or the heavy node, depending on who owns the cache (may be null) */
    public @Nullable ViewMslPayload getPayloadPartner() { return m_payloadPartner; }
    /** Get the image resource of the direct child image node for the indicated type,
     * @param eType The desired image source.
     * @return The image resource of the matching child node, or null if there is none
     */
    public ImageResource getResourceFromMSL(LocImageType eType) {
        ImageResourcePayload node = (ImageResourcePayload)getNodeMsl().findFirstPayload(n -> {
            if (n.getPayload() instanceof ImageResourcePayload) {
                ImageResourcePayload nodeRawFile = (ImageResourcePayload) n.getPayload();
                if (eType.equals(nodeRawFile.getKeyLoc())) {
                    return true;
                }
            }
            return false;
        }, ITreeNode.SearchStyle.CHILD_DIRECT);
        if (node==null) {
            return null;
        }
        return node.getResource();
    }

    /** During Serialization, some view Nodes will not have an Extension at construction */
    protected @NotNull IRvFileExt getExt() {
        // Some nodes read from a stream have no stored extension, so the first direct raw image
        // child supplies it.
        if (m_ext == null) {
            // todo: need to separate the Heavy node from Indexing,
            // so we have file extention in the light node
            MslNode nodeMsl = getNodeMsl();
            if (nodeMsl!=null) {
                ImageResourcePayload pImg = (ImageResourcePayload)nodeMsl.findFirstPayload(BlockType.RAW_IMAGE, ITreeNode.SearchStyle.CHILD_DIRECT);
                if (pImg!=null) {
                    return pImg.getExtFile();
                }
            }
            return IRvFileExt.NONE;
    }
        return m_ext;
    }
    @Nullable protected ImageResource getResource() { return getResource(getKeyLoc()); }

    LocatorSourceDescriptor getDescriptorFirst() {
        ImageResourcePayload node = getFirstResource();
        LocResourceKey key;
        if (node==null) {
            Rvlog.logger.error("Couldn't find a child node.");
            // With no raw image child, the node's own key is described instead.
            key = getKeyLoc();
        }
        else {
            key = node.getKeyLoc();
        }
        RvLocatorResourcePack pack = getPack();
        return pack == null ? null : pack.describe(key);
    }


    /// The image resource from the enclosing pack node
    /// @param key Loc Image key for the desired representation (Original, SVG, JAVA, etc)
    /// @return The image resource, or null if there is no enclosing pack node
    @Nullable public ImageResource getResource(LocResourceKey key)
    {
        PackMslPayload nodePack = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.ANCESTOR);
        return nodePack==null ? null : nodePack.getResource(key);
    }
    /** Image Resource Descriptor
     * @param key Loc Image key for the desired representation (Original, SVG, JAVA, etc)
     * @return Image Source Descriptor for get the resource
     */
    @Nullable public LocatorSourceDescriptor getDescriptor(LocResourceKey key)
    {
        PackMslPayload nodePack = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.ANCESTOR);
        return nodePack==null ? null : nodePack.describe(key);
    }
    protected LocResourceKey getLocImageType() { return m_type; }
    protected LocResourceKey getKeyLoc() { return getLocImageType(); }
    public void setPartner(ViewMslPayload nodePartner) { m_payloadPartner = nodePartner; }
    public @Nullable ImageResourcePayload getFirstResource()
    {
        return (ImageResourcePayload) getNodeMsl().findFirstPayload(BlockType.RAW_IMAGE, ITreeNode.SearchStyle.CHILD_DIRECT);
    }
    public @Nullable final RvLocator getLocator() {
        PackMslPayload nodeLoc = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.ANCESTOR);
        if (nodeLoc==null) {
            // A node above any pack, such as the locator node itself, finds its pack among direct
            // children instead.
            nodeLoc = MslNode.getLocNode(getNodeMsl(), ITreeNode.SearchStyle.CHILD_DIRECT);
        }
        return (nodeLoc==null) ? null : nodeLoc.getLocator();
    }
    public @Nullable RvLocatorResourcePack getPack() {
        RvLocator loc = getLocator();
        return (loc==null) ? null : loc.getPack();
    }
    public abstract ViewMslPayload spawnHeavyNode(HeavyMslPayload payloadHeavy);

    /* Heavy Data */
    //--------------

    /** @return Size of Image Files currently imported, if any. */
    public long getFilesHeavySize() {
        // AtomicLong gives the lambda a mutable total, since a captured local must be effectively
        // final.
        AtomicLong sizeTotal = new AtomicLong();
        getNodeMsl().forAllChildren(node -> {
            if (!(node.getPayload() instanceof RawFilePayload)) {
                return;
            }
            RawFilePayload nodeImage = (RawFilePayload) node.getPayload();
            sizeTotal.getAndAdd(nodeImage.getByteSizePayload());
        });
        return sizeTotal.get();
    }

    /** Export the byte data for this node's images (if any). */
    public void streamHeavyData(DataOutputStream out) {

        getNodeMsl().forAllChildren(node -> {
            if (!(node.getPayload() instanceof RawFilePayload)) {
                return;
            }
            RawFilePayload nodeImage = (RawFilePayload) node.getPayload();
            // Files are copied back to back in child order with no separators or lengths. A file
            // that fails to open or copy is logged and reported to the caller.
            try (InputStream streamSrc = new FileInputStream(nodeImage.getFile())) {
                IOUtils.copy(streamSrc, out);
            }
            catch (IOException ex) {
                Rvlog.logger.info(Rvlog.toString(ex));
                throw new UncheckedIOException(ex);
            }
        });
    }

    /* Default Node Operations */
    //-------------

    public boolean createChildNodes(ViewMslPayload payloadPartner) {
        // If we already have any child images, don't redo any of this.
        if (getNodeMsl().containsBlock(BlockType.RAW_IMAGE, ITreeNode.SearchStyle.CHILD_DIRECT)) {
            return true;
        }
        // Packed slides get no child image nodes, and the call still reports success.
        boolean bPacked = isPacked();
        if (bPacked) {
            return true;
        }
        if (!isMipMapMulti()) {
            // Precondition: an enclosing pack node must exist, because a null resource throws on
            // getFileDimensions.
            ImageResource res = getResource(getKeyLoc());
            ImageResourcePayload payloadImg = new ImageResourcePayload(getKeyLoc(), res, 0, 0);
            setDimsPixel(res.getFileDimensions());
            // A single image is recorded as a 1x1 tile grid, so hasMipMapMultiChildren stays
            // false.
            setDimsColRow(1,1);
            addLightAndHeavy(payloadImg);
            return true;
        }

        return createChildMipMapNodes(payloadPartner);
    }

    /** Create tree nodes in the MSL to represent the LOC MipMap tiles
     * @return Whether MipMap nodes were added (F if there is no resource pack)
     */
    private boolean createChildMipMapNodes(ViewMslPayload payloadPartner) {

        RvLocatorResourcePack pack = getPack();
        if (pack == null) {
            Rvlog.logger.error("Invalid resource pack for locator " + getLocator().name() + ": " + getKeyLoc());
            return false;
        }

        LocResourceKey key = getKeyLoc();
        // Column and row counts are narrowed to byte, so tile indices run from 0 to 127 and are
        // passed to mipMap as bytes.
        byte iCols = (byte)pack.getNumCols();
        byte iRows = (byte)pack.getNumRows();
        setDimsColRow(iCols, iRows);
        for (byte i = 0; i < iCols; ++i) {
            for (byte j = 0; j < iRows; ++j) {
                LocResourceKey keyMipMap = key.mipMap(i, j, true);
                LocatorSourceDescriptor desc = pack.describe(keyMipMap);
                ImageResource resSub = ResourceManager.DEFAULT.getImage(desc);
                ImageResourcePayload payload = new ImageResourcePayload(keyMipMap, resSub, 0, 0);
                // Pixel dimensions are taken from tile (0,0) only, not summed over the grid. For
                // example, a 3x2 pack whose first tile file is 512x512 records Pixels=[512x512]
                // and MipMap=[3x2].
                if ((i==0) && (j==0)) {
                    setDimsPixel(resSub.getFileDimensions());
                }
                addLightAndHeavy(payload);
            }
        }

        return true;
    }
    public void addLightAndHeavy(ImageResourcePayload payloadImg)
    {
        // add this light image resource to the light node
        getNodeMsl().addChild(payloadImg);
        // make a heavy clone of this light image resource to cache any data and add to the heavy view node
        ImageResourcePayload pHeavy = new ImageResourcePayload(payloadImg);
        // The partner must already be set, or this throws NullPointerException. The heavy copy
        // goes under the partner's tree node.
        MslNode nodeHeavyView = m_payloadPartner.getNodeMsl();
        nodeHeavyView.addChild(pHeavy);

    }

    public abstract boolean isMipMapMulti();

    /* Logistics Operations */
    //---------------------

    public boolean hasMipMapMultiChildren()
    {
        // More than one tile in either direction counts as a multi-tile grid.
        if ((getDimsColRow().width>1) || (getDimsColRow().height>1)) {
            return true;
        }
        return false;
    }

    @Override public String toString() {

        StringBuilder s = new StringBuilder(
                String.format("%s, Key='%s' Pixels=[%dx%d] Ext=%s",
                        super.toString(),
                        Objects.toString(getKeyLoc()),
                        getDimsPixel().width,
                        getDimsPixel().height,
                        getExt().getExt()
                )
        );
        if (m_payloadPartner!=null) {
            s.append(
                    new StringBuilder(isLight() ? " Heavy" : " Light").append(" partner=").append(m_payloadPartner.getRangePayload()).toString()
            );
        }
        if (hasMipMapMultiChildren()) {
            s.append(String.format(" MipMap=[%dx%d]", getDimsColRow().width, getDimsColRow().height));
        }
        return s.toString();
    }

    /* I/O Operations */
    //---------------

    @Override
    public boolean serializePayload(DataOutputStream dos) throws IOException {
        // The field order here must match the read order in the input overload exactly.
        if (!super.serializePayload(dos)) { return false; }
        getKeyLoc().write(dos);
        dos.writeInt(m_dimsPixel.width);
        dos.writeInt(m_dimsPixel.height);
        dos.writeInt(m_dimsColRow.width);
        dos.writeInt(m_dimsColRow.height);
        // This writes the fallback extension (from the first raw image child, or NONE) when m_ext
        // is unset, so a read always yields a value for find.
        dos.writeUTF(getExt().toString());
        return true;
    }

    @Override
    public boolean serializePayload(CountingDataInputStream dis) throws IOException {
        if (!super.serializePayload(dis)) { return false; }
        m_type = LocResourceKey.read(dis);
        // During reading, these setters forward to the partner only if a partner is already linked
        // and this node is light.
        setDimsPixel(dis.readInt(), dis.readInt());
        setDimsColRow(dis.readInt(), dis.readInt());
        String sExt = dis.readUTF();
        m_ext = ImageFileExt.find(sExt);
        return true;
    }

    @Override protected void postSerializePayload() {
        super.postSerializePayload();
        // Partner search needs a key, because isPartner compares keys.
        if (getKeyLoc()!=null) {
            findPartner();
        }
    }

    @Override public ViewMslPayload findPartner() {

        // A partner, once set, is kept and no new search is made.
        if (m_payloadPartner!=null) {
            return m_payloadPartner;
        }
        // Linking is made on both sides, so the partner's later findPartner returns this node at
        // once.
        m_payloadPartner = (ViewMslPayload) super.findPartner();
        if (m_payloadPartner!= null) {
            m_payloadPartner.setPartner(this);
        }

        return m_payloadPartner;
    }
    @Override public boolean isPartner(MslPayload p)
    {
        if (!super.isPartner(p)) { return false; }

        if (p instanceof ViewMslPayload) {
            ViewMslPayload pView = (ViewMslPayload) p;
            // A candidate with a null key never matches. Partners match only when their location keys
            // are equal.
            return (pView.getKeyLoc() != null) && pView.getKeyLoc().equals(getKeyLoc());
        }

        return false;
    }

    /** @return Whether the slide to which this image (in a Light ViewMsl Node) belongs is packed. */
    protected boolean isPacked() {
        // A missing pack ancestor answers true without caching, so a later call looks again. Once
        // a pack is found, its answer is cached for good.
        if (m_bIsPacked==null) {
            ViewMslPayload pLight = getPayloadLight();
            PackMslPayload pLoc = pLight == null ? null : pLight.getNodeMsl().findAncestorPayload(PackMslPayload.class);

            if (pLoc==null) {
                return true;
            }
            m_bIsPacked = pLoc.isPacked();
        }
        return m_bIsPacked;
    }
}
