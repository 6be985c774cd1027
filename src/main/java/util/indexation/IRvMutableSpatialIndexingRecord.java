/*
 * Defines the write side of a spatial index record: setters for coordinates, packed normal, color,
 * intensity, flags, id and quality, plus default methods built on them. The bulk set overloads
 * chain from the shortest one upwards. applyTransform reads coords and normal through the read
 * interface, transforms them and writes them back. Default and Enrich store every field, with
 * Enrich adding user data. Coord3D keeps only coordinates, id and quality, and ColoredCoord3D adds
 * color; their other setters do nothing, so values passed to them are dropped.
 */
package util.indexation;

import org.jogamp.vecmath.Tuple3d;
import org.jogamp.vecmath.Tuple3f;

import resource.RvDepthBuffer;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.images.RvUtilImage;
import util.picking.RvNormalTool;

/**
 * Writable specialization of {@link IRvSpatialIndexingRecord} for index record. <br>
 * Make sure to leave fields not set default values as these will be read directly.
 */
public interface IRvMutableSpatialIndexingRecord extends IRvSpatialIndexingRecord {

    void setCoord(final float x, final float y, final float z);
    default void setCoord(final Tuple3f coords){
        setCoord(coords.x, coords.y, coords.z);
    }
    /**
     * Narrows each double component to float, so precision beyond float is lost.
     */
    default void setCoord(final Tuple3d coords){
        setCoord((float)coords.x, (float)coords.y, (float)coords.z);
    }

    void setNormalPacked(int normalPacked);
    void setFlags(final long[] flags);    //!!! flags must be null, one-element zeroed array or in-sync with global flag table !!
    void setFlag(long val, int flagID);

    void setColor(int c);
    void setColor(int i, int r, int g, int b);

    /**
     * Keeps the current intensity by writing getIntensityByte into the alpha channel of c before
     * storing it. In Default and Enrich, setColor then derives the intensity back from that alpha,
     * e.g. byte 128 gives 128/255 ≈ 0.502.
     */
    default void setColorRGB(final int c){
        final int intens = getIntensityByte();
        setColor(RvUtilImage.setChannel(c, RvUtilImage.CHANNEL.ALPHA, intens));
    }

    void setIntensity(final float value);
    void setFlagDist(final float value);

    /**
     * Maps a 0–255 byte to the 0–1 float range, e.g. 51 gives 0.2 and 255 gives 1.0.
     */
    default void setIntensityByte(final int value){
        setIntensity((float)value/255);
    }

    void setId(final int id);
    //optional field
    void setQuality(final RvDepthBuffer.DepthBufferPointQuality quality);

    default void set(final float x, final float y, final float z, final int c){
        setCoord(x, y, z);
        setColor(c);
    }

    default void set(final float x, final float y, final float z, final int c
        , final int id){
        set(x, y, z, c);
        setId(id);
    }

    default void set(final float x, final float y, final float z, final int c
        , final int id, final RvDepthBuffer.DepthBufferPointQuality quality){
        set(x, y, z, c, id);
        setQuality(quality);
    }

    /**
     * Copies only coordinates, color and id; rec's normal, flags, quality and flag distance are
     * not carried over.
     */
    default void set(final IRvSpatialIndexingRecord rec){
        set(rec.getX(), rec.getY(), rec.getZ(), rec.getColor(), rec.getId());
    }

    /** Transforms coord and normal in-place. */
    default void applyTransform(final Matrices.Mat4f mtx){
       // A null matrix leaves the record unchanged.
       if (mtx == null) return;
       final Points.Point3f coord = getCoords();
       final Vectors.Vector3f normal = getNormal();
       mtx.transform(coord);      // do not use projective version
       // Writing back through setCoord stores the transformed point whether or not getCoords
       // handed out a separate object.
       setCoord(coord);

       // Records without a normal only have their coordinates transformed; otherwise the
       // transformed normal is repacked with RvNormalTool and stored.
       if (normal != null) {
           mtx.transform(normal); //assumes orthonormal matrix -> using transposed-inverse implicitly
           setNormalPacked(RvNormalTool.normal2defaultNormalPacked(normal.x, normal.y, normal.z, 10));
       }
    }

    /**
     * Same as float version, for a double precision matrix.
     */
    default void applyTransform(Matrices.Mat4d mtx) {
        // Same steps as the float version: the float point and vector are transformed by the
        // double matrix and stored back.
        if (mtx == null) return;
        final Points.Point3f coord = getCoords();
        final Vectors.Vector3f normal = getNormal();
        mtx.transform(coord);      // do not use projective version
        setCoord(coord);
        if (normal != null){
            mtx.transform(normal); //assuming orthonormal matrix -> using transposed-inverse implicitly
            setNormalPacked(RvNormalTool.normal2defaultNormalPacked(normal.x, normal.y, normal.z, 10));
        }
    }



    /**
     * Writable full record.
     */
    final class Default extends IRvSpatialIndexingRecord.Default implements IRvMutableSpatialIndexingRecord  {
        public Default(final IRvSpatialIndexingRecord in) {
            super(in);
        }

        public Default() {}

        @Override public void setCoord(float x, float y, float z) {m_ptCoords.set(x,y,z);}

        /**
         * Derives intensity from the alpha byte so the two stay in step, e.g. 0x80FFFFFF gives
         * 128/255 ≈ 0.502; the four-argument overload only packs the channels and leaves
         * m_fIntensity as it was.
         */
        @Override
        public void setColor(int c) {
            m_rgbColor = c;
            m_fIntensity = RvUtilImage.getChannel(c, RvUtilImage.CHANNEL.ALPHA)/255.0f;
        }

        @Override
        public void setColor(int i, int r, int g, int b) {
            m_rgbColor = RvUtilImage.toARGBFast(i, r, g, b);
        }

        @Override public void setIntensity(float value) { m_fIntensity = value;}

        @Override public void setId(int id) {m_id = id;}

        @Override
        public void setFlags(final long[] flags) {
            // Null clears the flags entirely.
            if (flags == null){
                m_flags = null;
                return;
            }
            // A length mismatch replaces the array with a clone of the argument, so the record
            // does not share the caller's array; equal lengths copy into the existing array in
            // place.
            if (m_flags == null || m_flags.length != flags.length) { //sync with source
                m_flags = flags.clone();
            }else {
                for (int i = 0; i < flags.length; i++)
                    m_flags[i] = flags[i];
            }
        }

        /**
         * Grows the array to flagID+1 when needed, keeping earlier entries and zero-filling new
         * ones; e.g. length 2 and flagID 4 give length 5 with entries 2 and 3 zero. flagID must be
         * non-negative.
         */
        @Override
        public void setFlag(final long val, final int flagID) {
            //potentially grow the array
            if ((m_flags == null || m_flags.length == 0)){ //no synchronisation possible, create as is
                m_flags = new long[flagID+1];
            }else if (flagID >= m_flags.length) {
                final long[] tmp = m_flags;
                m_flags = new long[flagID + 1];
                for (int i = 0; i < tmp.length; i++)
                    m_flags[i] = tmp[i];
            }
            m_flags[flagID] = val;
        }

        @Override public void setNormalPacked(int normalPacked) { this.m_normalPacked = normalPacked;}

        @Override public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) { m_quality = quality;}

        @Override public void setFlagDist(final float value) { m_fFlagDist = value;}

    }//end inline class full-type

    /**
     * Writable full record carrying user data.
     */
    final class Enrich extends IRvSpatialIndexingRecord.Enrich implements IRvMutableSpatialIndexingRecord  {

        public Enrich(final IRvSpatialIndexingRecord in) {
            // User data is carried over only when the source is itself an Enrich record; any other
            // source starts with null.
            super(in, in instanceof IRvSpatialIndexingRecord.Enrich ? ((IRvSpatialIndexingRecord.Enrich)in).getUserData() : null);
        }

        public Enrich() {}

        @Override
        public void set(IRvSpatialIndexingRecord rec) {
            set(rec.getX(), rec.getY(), rec.getZ(), rec.getColor(), rec.getId());
            // Extends the default copy with user data from Enrich sources; other sources leave the
            // current user data untouched.
            if (rec instanceof IRvSpatialIndexingRecord.Enrich) setUserData(((IRvSpatialIndexingRecord.Enrich)rec).getUserData());
        }

        @Override public void setCoord(float x, float y, float z) {m_ptCoords.set(x,y,z);}

        /**
         * Same alpha-to-intensity derivation as Default.setColor.
         */
        @Override
        public void setColor(int c) {
            m_rgbColor = c;
            m_fIntensity = RvUtilImage.getChannel(c, RvUtilImage.CHANNEL.ALPHA)/255.0f;
        }

        @Override
        public void setColor(int i, int r, int g, int b) {
            m_rgbColor = RvUtilImage.toARGBFast(i, r, g, b);
        }

        @Override public void setIntensity(float value) { m_fIntensity = value;}

        @Override public void setId(int id) {m_id = id;}

        @Override
        public void setFlags(final long[] flags) {
            // Same null, clone and in-place rules as Default.setFlags.
            if (flags == null){
                m_flags = null;
                return;
            }
            if (m_flags == null || m_flags.length != flags.length) { //sync with source
                m_flags = flags.clone();
            }else {
                for (int i = 0; i < flags.length; i++)
                    m_flags[i] = flags[i];
            }
        }

        /**
         * Same growth rule as Default.setFlag, including the non-negative flagID requirement.
         */
        @Override
        public void setFlag(final long val, final int flagID) {
            //potentially grow the array
            if ((m_flags == null || m_flags.length == 0)){ //no synchronisation possible, create as is
                m_flags = new long[flagID+1];
            }else if (flagID >= m_flags.length) {
                final long[] tmp = m_flags;
                m_flags = new long[flagID + 1];
                for (int i = 0; i < tmp.length; i++)
                    m_flags[i] = tmp[i];
            }
            m_flags[flagID] = val;
        }

        @Override public void setNormalPacked(int normalPacked) { this.m_normalPacked = normalPacked;}

        @Override public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) { m_quality = quality;}

        @Override public void setFlagDist(final float value) { m_fFlagDist = value;}

        @Override public void setUserData(final Object data) { this.m_userData = data;}

    }//end inline class full-type


    /**
     * No Color.
     * No Flags.
     */
    final class Coord3D extends IRvSpatialIndexingRecord.Coord3D implements IRvMutableSpatialIndexingRecord{
        public Coord3D(final IRvSpatialIndexingRecord in) {
            super(in);
        }

        public Coord3D() {}

        /**
         * Only coordinates, id and quality are stored; the other setters do nothing, so color,
         * normal, intensity and flags written here are lost.
         */
        @Override public void setCoord(final float x, final float y, final float z) {this.x = x; this.y = y; this.z = z;}
        @Override public void setNormalPacked(int normalPacked) {}
        @Override public void setFlags(final long[] flags) {}
        @Override public void setFlag(final long val, final int flagID) {}
        @Override public void setColor(int c) {}
        @Override public void setColor(int i, int r, int g, int b) {}
        @Override public void setIntensity(final float value) {}
        @Override public void setFlagDist(float value) {}
        @Override public void setId(final int id) {this.m_id = id;}
        @Override public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {this.m_quality = quality;}
    }


    /**
     * Like Coord3D but also stores the packed color; setColor derives no intensity, and the
     * normal, intensity and flag setters do nothing.
     */
    final class ColoredCoord3D extends IRvSpatialIndexingRecord.ColoredCoord3D implements IRvMutableSpatialIndexingRecord{
        public ColoredCoord3D(final IRvSpatialIndexingRecord in) {
            super(in);
        }

        public ColoredCoord3D() {}

        @Override public void setCoord(final float x, final float y, final float z) {this.x = x; this.y = y; this.z = z;}
        @Override public void setNormalPacked(int normalPacked) {}
        @Override public void setFlags(final long[] flags) {}
        @Override public void setFlag(final long val, final int flagID) {}
        @Override public void setColor(int c) { m_rgbColor = c;}
        @Override public void setColor(int i, int r, int g, int b) {m_rgbColor = RvUtilImage.toARGBFast(i, r, g, b);}
        @Override public void setIntensity(final float value) {}
        @Override public void setFlagDist(float value) {}
        @Override public void setId(final int id) {this.m_id = id;}
        @Override public void setQuality(RvDepthBuffer.DepthBufferPointQuality quality) {this.m_quality = quality;}
    }
}//end interface IRvMutableSpatialIndexingRecord
