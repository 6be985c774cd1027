/*
 * Merges several MSL sources into one lookup, routing each image key to the source whose map
 * contains it. The constructor copies key ownership straight from each source's map. Later calls
 * ask that owning source for the stream, payload or decoded image, and return a null resource or
 * null when no source holds the key.
 */
package resource;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import pov.LocImageType;

import rv3D.Nullable;

import util.indexation.ImageResourcePayload;

public final class MultiMslSource implements ISource<LocImageType>
{

    final protected Map<LocImageType, MSLSource> m_mSources = new HashMap<>();

    private MultiMslSource(MSLSource...vSources)
    {
        for(final MSLSource s: vSources)
        {
            // Sources are taken in argument order, so for a key present in several files the last
            // source listed wins.
            for(final LocImageType type : s.m_mRanges.keySet())
                m_mSources.put(type, s);
        }
    }

    @Override
    public StreamResource obtain(ResourceManager manager, StreamDescriptor<LocImageType> desc, Object ... params)
    {
        final MSLSource s = getSourceFor(desc.getKey());
        // Unknown keys give a null-source resource with a message, not an exception.
        if(s == null)
            return ISource.NULL_SOURCE.obtain(manager,"Could not find MultiMSL: " + desc.getKey());

        return s.obtain(manager, desc.getKey(), params);
    }

    @Nullable
    protected MSLSource getSourceFor(@Nullable LocImageType type)
    {
        return m_mSources.get(type);
    }

    @Nullable
    protected ImageResourcePayload getPayload(@Nullable LocImageType type)
    {
        final MSLSource src = getSourceFor(type);
        // Null-tolerant: a missing source or a missing key both give null rather than throwing.
        return src == null ? null : src.getPayload(type);
    }

    @Nullable
    public InputStream getInputStream(@Nullable LocImageType type) throws IOException
    {
        final ImageResourcePayload pl = getPayload(type);
        // Returns null instead of throwing when no source holds the type; otherwise the stream
        // comes from the payload's random-access read.
        return pl == null ? null: pl.getInputStreamRAF();
    }
    @Nullable
    public ImageResource getResourceImage(@Nullable LocImageType type) throws IOException
    {
        final ImageResourcePayload pl = getPayload(type);
        return pl == null ? null: pl.getResourceImage();
    }

}
