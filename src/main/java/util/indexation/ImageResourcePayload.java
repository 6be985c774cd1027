/*
 * Payload for an image resource addressed by a location key. Serialization writes the key, which
 * must take exactly 7 bytes, before the base ResourcePayload data, and reading consumes them in
 * the same order, with getBytesPayloadHeader counting those 7 bytes. getResourceImage loads the
 * image lazily and caches it in m_res: in reading mode it decodes the bytes at the payload's start
 * offset, otherwise it asks the nearest ancestor view payload for the image under the same key.
 */
package util.indexation;

import io.CountingDataInputStream;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import resource.ImageResource;
import resource.Resource;
import resource.ResourceManager;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class ImageResourcePayload extends ResourcePayload
{
    @Nullable LocResourceKey m_keyLoc;

    @Nullable
    @Override
    protected ImageResource getResource()
    {
        return (ImageResource) m_res;
    }

    /**
     * Accepts only an ImageResource and points the payload file at its path; null or any other
     * type returns false and changes nothing, which is what the constructor relies on for a null
     * image.
     */
    @Override
    protected final boolean setResource(Resource<?> res)
    {
        if (res instanceof ImageResource)
        {
            m_res = res;
            m_file = ((ImageResource)res).getFilePath().toFile();
            return true;
        }
        else
        {
            return false;
        }
    }

    public @NotNull LocResourceKey getKeyLoc()
    {
        return m_keyLoc;
    }

    @Override
    @NotNull
    public BlockType getBlockType()
    {
        return BlockType.RAW_IMAGE;
    }

    public ImageResourcePayload()
    {
        super(RvUtilFile.FILE_EMPTY, 0,0);
    }

    public ImageResourcePayload(@NotNull final LocResourceKey keyRes, @Nullable final ImageResource resImg, long iStart, long iEnd)
    {
        super( resImg!=null ? resImg.getFilePath().toFile() : RvUtilFile.FILE_EMPTY, iStart, iEnd);
        m_keyLoc = Objects.requireNonNull(keyRes);
        setResource(resImg);
    }

    public ImageResourcePayload(@NotNull LocResourceKey keyRes, long iStart, long iEnd)
    {
        this(keyRes, null, iStart, iEnd);
    }

    public ImageResourcePayload(@NotNull final LocResourceKey keyRes)
    {
        this(keyRes, 0, 0);
    }

    public ImageResourcePayload(@NotNull ImageResourcePayload pSrc)
    {
        super(pSrc);
        // The key is copied into a new LocResourceKey, so the clone's key is independent of the
        // source's.
        m_keyLoc = new LocResourceKey(pSrc.m_keyLoc);
    }

    @Override
    public ImageResourcePayload cloneSelf()
    {
        return new ImageResourcePayload(this);
    }

    @Override
    public String toString()
    {
        return String.format("%s, Key='%s'", super.toString(), m_keyLoc);
    }

    @Override
    public boolean serializePayload(final DataOutputStream dos) throws IOException
    {
        // The key goes first; if it does not take exactly 7 bytes, the base payload is not written
        // and false is returned.
        if (!writeType(dos))
        {
            Rvlog.logger.error("writeType Byte mismatch.");
            return false;
        }
        return super.serializePayload(dos);
    }

    @Override
    public int getBytesPayloadHeader()
    {
        // 7 bytes for the serialized location key
        return super.getBytesPayloadHeader() + 7;
    }

    @Override
    public boolean serializePayload(CountingDataInputStream dis) throws IOException
    {
        // Reading mirrors writing: key first, then the base payload fields.
        readType(dis);
        return super.serializePayload(dis);
    }

    protected boolean writeType(DataOutputStream dos) throws IOException
    {
        if (m_keyLoc.write(dos) == 7) return true;
        else return false;
    }

    protected boolean readType(CountingDataInputStream dis) throws IOException
    {
        m_keyLoc = LocResourceKey.read(dis);
        if (m_keyLoc != null) return true;
        else return false;
    }

    @Nullable
    public ImageResource getResourceImage() throws IOException
    {
        if (m_res==null)
        {
            if (isReading())
            {
                try (InputStream is = getInputStream(false))
                {
                    // A short skip means the stream ended before the image's start offset, so null
                    // is returned and nothing is cached.
                    if (is.skip(getByteStartFile())!=getByteStartFile())
                    {
                        return null;
                    }
                    final BufferedImage img = RvUtilImage.load(is);
                    // The decoded image is registered with the default resource manager and
                    // cached, so later calls skip the stream; an exception is only logged and
                    // leaves m_res null.
                    m_res = ResourceManager.DEFAULT.getImage(img);
                }
                catch (Exception e)
                {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
            else
            {
                Rvlog.logger.debug("Trying to obtain resource from the parent locator view node");
                PanoViewMslPayload nodeView = getNodeMsl().findAncestorPayload(PanoViewMslPayload.class);
                if (nodeView!=null)
                {
                    // Outside reading mode, the image comes from the nearest PanoViewMslPayload
                    // ancestor and is looked up by this payload's key.
                    m_res = nodeView.getResource(getKeyLoc());
                }
                else
                {
                    Rvlog.logger.error("Could NOT obtain resource from the parent locator view node");
                }
            }
        }
        return (ImageResource) m_res;
    }
}
