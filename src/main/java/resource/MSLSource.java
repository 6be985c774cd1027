/*
 * Indexes the image entries stored inside one MSL file and serves each one as a byte range of that
 * file. createAndRead() builds the source and calls read(), which parses the file with
 * RvLocatorSerializer and walks its node tree. Each non-light ImageResourcePayload is recorded by
 * its LocImageType key. obtain() then maps a key to a SubFileResource over that payload's range,
 * or to a null-source resource when the key is unknown.
 */
package resource;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import pov.LocImageType;
import pov.RvLocatorResourcePack;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtil;
import util.indexation.ImageResourcePayload;
import util.indexation.RvLocatorSerializer;
import util.indexation.RvSpatialIndexingPointGroupFormat;

public class MSLSource implements resource.ISource<LocImageType>
{

    protected final Path m_fileMSL;

    @NotNull
    protected RvLocatorResourcePack m_pack;

    /**
     * Filled only by read(); with duplicate keys, the node visited last replaces earlier ones.
     */
    protected final Map<LocImageType, ImageResourcePayload> m_mRanges;

    @Nullable
    protected RvLocatorSerializer m_serSrc;

    public ImageResourcePayload getPayload(LocImageType type)
    {
        return m_mRanges.get(type);
    }

    @Nullable
    public RvLocatorSerializer getSerSrc() {return m_serSrc;}

    private MSLSource(@Nullable Path fileMSL,@Nullable RvLocatorResourcePack pack)
    {
        m_fileMSL = fileMSL;
        m_mRanges = new HashMap<>();
        m_pack = pack;
    }

    private MSLSource(@Nullable Path fileMSL){this(fileMSL, null);}

    private MSLSource() { this(null);}

    @NotNull
    public static MSLSource createAndRead(@NotNull Path pathToMSLFile,@Nullable RvLocatorResourcePack pack)
    {
        MSLSource src = new MSLSource(pathToMSLFile, pack);
        // A failed parse leaves the map empty, so isValid() returns false and every obtain()
        // yields a null resource instead of throwing.
        if(!src.read())
            src.m_mRanges.clear();
        return src;
    }

    public <T extends LocImageType> StreamDescriptor<LocImageType> describe(T key)
    {
        return new StreamDescriptor<>(this, key);
    }

    @Override
    public StreamResource obtain(ResourceManager manager, StreamDescriptor<LocImageType> desc, Object ... params)
    {
        return obtain(manager, desc.getKey(), params);
    }

    @Override
    public StreamResource obtain(ResourceManager manager, LocImageType key, Object ... params)
    {
        ImageResourcePayload node = m_mRanges.get(key);
        if(node == null){
            String reason =RvUtil.sprintf("[MSL] no such node in %s : %s", m_fileMSL, key);
            return ISource.NULL_SOURCE.obtain(manager,reason, params);
        }

        // The resource reads only the payload's range of the MSL file and reports the payload's
        // extension.
        return new SubFileResource(manager,m_fileMSL.toFile(), node.getRangeFile(), node.getExtView());
    }

    @NotNull
    protected boolean read()
    {
        m_mRanges.clear();

        // The pack may still be null at this point; the serializer is built for the LOCATOR_V1
        // point-group format.
        m_serSrc = new RvLocatorSerializer(m_fileMSL, null, m_pack, false, RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
        if(!m_serSrc.buildFromFile())
            return false;
        m_serSrc.getRoot().forAllChildrenRecursive(n->{

            if(n.getPayload() instanceof ImageResourcePayload)
            {
                ImageResourcePayload nodeFile = (ImageResourcePayload) n.getPayload();
                // Light payloads are skipped, so their keys can never be obtained from this
                // source.
                if(nodeFile.isLight())
                    return;
                m_mRanges.put(nodeFile.getKeyLoc(), nodeFile);
            }
        });
        // A pack passed to createAndRead() takes precedence over the one stored in the file.
        if(m_pack == null)
            m_pack = m_serSrc.getPack();
        return true;
    }
    @Override
    public String toString() { return "MSL file: " + m_fileMSL;}

    public boolean isValid()
    {
        return  !RvUtil.isNullOrEmpty(m_mRanges);
    }

    public Stream<LocImageType> keys(){return m_mRanges.keySet().stream();}
}
