/*
 * Placeholder resource handed out when a request cannot be served. It never exists, has zero size,
 * an empty byte stream, no extension and an empty path. The asked-for arguments are kept only so
 * toString() can show what was requested.
 */
package resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import rv3D.NotNull;

import util.images.IRvFileExt;

public class NullStreamResource extends StreamResource
{
    /**
     * One shared empty array; each getRaw() wraps it in a fresh ByteArrayInputStream, so every
     * reader starts at position zero.
     */
    private static final byte[] s_bytes = new byte[0];
    /**
     * Every instance reports this same descriptor, so all null resources share one hashCode, which
     * Resource derives from descriptor and class.
     */
    protected static final StreamDescriptor<Object> NULL_DESC = new StreamDescriptor.ConcreteSourceDescriptor(s_bytes);

    @NotNull
    private Object[] m_askedData;

    protected NullStreamResource(ResourceManager manager, Object... askedData)
    {
        super(manager);
        this.m_askedData = askedData;
    }

    @Override
    protected IStreamSupplier obtainDataSync()
    {
        return loadNullData();
    }

    protected static IStreamSupplier loadNullData()
    {
        return new IStreamSupplier(){
            @Override
            public InputStream getRaw() throws IOException
            {
                return new ByteArrayInputStream(s_bytes);
            }

            @Override
            public IRvFileExt getExtension(){
                return IRvFileExt.NONE;
            }
        };
    }
    @Override
    public boolean exists(){ return false;}

    @Override
    protected <G> boolean equalsResource(Resource<G> other)
    {
        // Identity only: two null resources built for the same request are never equal, even
        // though their hash codes match.
        if(other == this)
            return true;
        return false;
    }

    @Override
    public long sizeInRAM(boolean selfOnly)
    {
        return 0;
    }

    @Override
    public long sizeAtSource()
    {
        return 0;
    }

    @Override
    public String toString()
    {
        return "Null stream resource from asked data : " + Arrays.toString(m_askedData);
    }

    @Override
    public BackingDataType getBackingType(){return BackingDataType.RAM;}

    @Override
    public IRvFileExt getExtension(){ return IRvFileExt.NONE;}

    @Override
    public String getPathString(){ return "";}

    @Override
    public StreamDescriptor getDescriptor(){return NULL_DESC;}
}
