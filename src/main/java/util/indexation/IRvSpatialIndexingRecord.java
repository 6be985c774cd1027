/*
 * Describes one point record of a spatial index: double-precision coordinates with float views,
 * plus optional intensity, colour, id, quality, status flags, packed normal and user data that
 * default to zero, empty or null. getRealToMotor and getMotorToReal produce a record whose
 * coordinates go through RvTransformations. satisfiesVolumeCondition tests a point against
 * inclusion and exclusion regions. Concrete records form two chains: Default, which stores every
 * attribute, with Enrich adding user data; and SimpleCoord2D, SimpleCoord3D, Coord3D,
 * ColoredCoord3D, where each level adds fields and copy constructors call up the chain.
 */
package util.indexation;

import app.site.RvTransformations;

import io.project.IRvProject;

import java.util.List;

import lombok.SneakyThrows;

import resource.RvDepthBuffer;

import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;

import util.gen.RvUtil;
import util.images.RvUtilImage;
import util.picking.RvNormalTool;

import lorranix.RegionContainer;

/**
 * An interface for record entry in a spatial based index file
 */
public interface IRvSpatialIndexingRecord
{
    /**
     * Shared zero-length array returned by records without flags, so no array is allocated per
     * call.
     */
    long[] EMPTY_LONG = new long[0];

    /**
     * The float getters narrow the double ones, so large coordinates lose precision: 1000000.123
     * becomes 1000000.125.
     */
    default float getX()
    {
        return (float) getXD();
    }

    default float getY()
    {
        return (float) getYD();
    }

    default float getZ()
    {
        return (float) getZD();
    }

    double getXD();
    double getYD();
    double getZD();
    default float getIntensity()
    {
        return 0.0f;
    }

    /**
     * Scales intensity from 0..1 to 0..255 with truncation: 1.0 gives 255 and 0.5 gives 127.
     */
    default int getIntensityByte()
    {
        return (int)(255.f*getIntensity());
    }

    default int getColor()
    {
        return 0;
    }

    default int getId()
    {
        return 0;
    }

    default RvDepthBuffer.DepthBufferPointQuality getQuality()
    {
        return RvDepthBuffer.DepthBufferPointQuality.UNDEFINED;
    }

    default Points.Point3f getCoords()
    {
        return new Points.Point3f(getX(), getY(), getZ());
    }

    default Points.Point3d getCoordsD()
    {
        return new Points.Point3d(getXD(), getYD(), getZD());
    }

    @Deprecated
    default Points.Point4f getPtLum()
    {
        // The int colour becomes the fourth component by numeric conversion; its channels are not
        // unpacked.
        return new Points.Point4f(this.getX(), this.getY(), this.getZ(), this.getColor());
    }

    @Deprecated
    default Points.Point4d getPtLumD()
    {
        return new Points.Point4d(this.getXD(), this.getYD(), this.getZD(), this.getColor());
    }

    @Deprecated
    default Points.Point4f getPtLumCopy()
    {
        return new Points.Point4f(this.getPtLum());
    }

    default Object getUserData()
    {
        return null;
    }

    default long[] getFlags()
    {
        return EMPTY_LONG;
    }

    default long getFlag(int fieldId)
    {
        return 0;
    }
    default float getFlagDist()
    {
        return 0.f;
    }

    /**
     * Only flag word 0 is tested; a zero word returns false without consulting RvUtil.
     */
    default boolean isAnyFieldTrue(long valuesToMatchOR)
    {
        long mainStatusFlag = getFlag(0);

        if (mainStatusFlag == 0) return false;

        return RvUtil.isAnyFieldTrue(valuesToMatchOR, mainStatusFlag);
    }


    default Vectors.Vector3f getNormal()
    {
        return RvNormalTool.defaultNormalPacked2normal(getNormalPacked());
    }

    default int getNormalPacked()
    {
        return 0;
    }

    IRvSpatialIndexingRecord getRealToMotor();

    IRvSpatialIndexingRecord getMotorToReal();

    /**
     * Passes the float getters widened back to double, so the region test sees coordinates rounded
     * to float precision rather than the getXD, getYD and getZD values.
     */
    default boolean satisfiesVolumeCondition(List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, IRvProject myRefProject)
    {
        return satisfiesVolumeCondition(this.getX(), this.getY(), this.getZ(), insideTheseVolumes, outsideTheseVolumes, myRefProject);
    }

    /**
     * A point passes when it lies in at least one inside volume and in no outside volume; a null
     * or empty inside list fails every point, while a null or empty outside list excludes nothing.
     */
    static boolean satisfiesVolumeCondition(double px, double py, double pz, List<RegionContainer> insideTheseVolumes, List<RegionContainer> outsideTheseVolumes, IRvProject myRefProject)
    {
        if (RvUtil.isNullOrEmpty(insideTheseVolumes)) return false;

        boolean bFallsInsideRequestedVolumes=false;

        for (RegionContainer volume : insideTheseVolumes)
        {
            if (volume.contains(px, py, pz, myRefProject))
            {
                bFallsInsideRequestedVolumes = true;
                // One containing volume is enough, so the scan stops at the first match.
                break;
            }
        }

        if (!bFallsInsideRequestedVolumes) return false;

        if (RvUtil.isNullOrEmpty(outsideTheseVolumes)) return true;

        for (RegionContainer volume : outsideTheseVolumes)
        {
            if (volume.contains(px, py, pz, myRefProject))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Mutable record keeping every attribute in fields that subclasses and the coordinate
     * conversions access directly.
     */
    class Default implements IRvSpatialIndexingRecord
    {

        protected Points.Point3d m_ptCoords = new Points.Point3d();
        protected float m_fIntensity= 0.0f;
        protected int m_rgbColor= 0;
        protected int m_id= 0;
        protected RvDepthBuffer.DepthBufferPointQuality m_quality = RvDepthBuffer.DepthBufferPointQuality.UNDEFINED;
        protected long[] m_flags = new long[0];
        protected int m_normalPacked = 0;
        protected float m_fFlagDist= 0.f;

        public Default()
        {

        }

        @SneakyThrows
        public Default(IRvSpatialIndexingRecord in)
        {
            m_ptCoords = (Points.Point3d) in.getCoordsD().clone();
            m_fIntensity = in.getIntensity();
            // For a Default source this colour already has an intensity-derived alpha, and
            // getColor replaces that alpha from the same intensity, so the copy reports the same
            // value.
            m_rgbColor = in.getColor();
            m_id = in.getId();
            m_quality = in.getQuality();
            m_flags = in.getFlags();
            m_normalPacked = in.getNormalPacked();
            m_fFlagDist = in.getFlagDist();
        }

        @Override
        public double getXD()
        {
            return m_ptCoords.x;
        }

        @Override
        public double getYD()
        {
            return m_ptCoords.y;
        }

        @Override
        public double getZD()
        {
            return m_ptCoords.z;
        }

        @Override
        public float getIntensity()
        {
            return m_fIntensity;
        }

        @Override
        public int getColor()
        {
            // The stored alpha channel is ignored and replaced by intensity times 255, truncated:
            // intensity 0.5 gives alpha 127.
            return RvUtilImage.setChannel(m_rgbColor, RvUtilImage.CHANNEL.ALPHA, (int)(m_fIntensity*255.0f));
        }

        @Override
        public int getId()
        {
            return m_id;
        }

        @Override
        public RvDepthBuffer.DepthBufferPointQuality getQuality()
        {
            return m_quality;
        }

        @Override
        public long[] getFlags()
        {
            return m_flags;
        }

        @Override
        public long getFlag(int fieldId)
        {
            // A null array or a fieldId past the end reads as 0; with two flags, fieldId 2 gives
            // 0.
            if (m_flags == null) return 0;
            return (fieldId>=m_flags.length) ? 0 : m_flags[fieldId];
        }

        @Override
        public float getFlagDist()
        {
            return m_fFlagDist;
        }


        @Override
        public int getNormalPacked()
        {
            return m_normalPacked;
        }

        @Override
        public IRvSpatialIndexingRecord getRealToMotor()
        {
            // Converts a full copy, so this record stays unchanged and all other attributes carry
            // over.
            IRvSpatialIndexingRecord.Default rec = new Default(this);
            RvTransformations.realToMotor(rec.m_ptCoords);
            return rec;
        }

        @Override
        public IRvSpatialIndexingRecord getMotorToReal()
        {
            IRvSpatialIndexingRecord.Default rec = new Default(this);
            RvTransformations.motorToReal(rec.m_ptCoords);
            return rec;
        }
    }

    /** To be used to enrich a IRvSpatialIndexingRecord */
    class Enrich extends IRvSpatialIndexingRecord.Default
    {
        /**
         * Caller-supplied payload; copies share this reference.
         */
        protected Object m_userData=null;

        public Enrich()
        {
            super();
        }

        /**
         * User data is carried over only from another Enrich; any other source leaves it null,
         * even when that source's getUserData returns a value.
         */
        public Enrich(IRvSpatialIndexingRecord in)
        {
            super(in);
            if (in instanceof Enrich)
                setUserData(((Enrich)in).getUserData());
        }

        public Enrich(IRvSpatialIndexingRecord in, Object userData)
        {
            super(in);
            setUserData(userData);
        }

        public void setUserData(Object userData)
        {
            this.m_userData = userData;
        }

        @Override
        public Object getUserData()
        {
            return m_userData;
        }

        @Override
        public IRvSpatialIndexingRecord getRealToMotor()
        {
            // Overridden so the converted copy stays an Enrich with its user data, which the
            // inherited conversion would drop by returning a plain Default.
            IRvSpatialIndexingRecord.Enrich rec = new Enrich(this, getUserData());
            RvTransformations.realToMotor(rec.m_ptCoords);
            return rec;
        }

        @Override
        public IRvSpatialIndexingRecord getMotorToReal()
        {
            IRvSpatialIndexingRecord.Enrich rec = new Enrich(this, getUserData());
            RvTransformations.motorToReal(rec.m_ptCoords);
            return rec;
        }
    }


    /**
     * Point with id, quality and user data on top of SimpleCoord3D; intensity, colour, flags and
     * normal are fixed at zero or empty.
     */
    class Coord3D extends SimpleCoord3D
    {
        protected Object m_userData;
        protected int m_id= 0;
        protected RvDepthBuffer.DepthBufferPointQuality m_quality = RvDepthBuffer.DepthBufferPointQuality.UNDEFINED;


        public Coord3D()
        {
        }

        public Coord3D(Points.Point3d p)
        {
            super(p);
        }

        /**
         * Coordinates come from the superclass copy, and id, quality and user data from in, so
         * user data is kept from any record type, unlike Enrich.
         */
        public Coord3D(IRvSpatialIndexingRecord in)
        {
            super(in);
            m_id=in.getId();
            m_quality = in.getQuality();
            m_userData=in.getUserData();
        }

        @Override
        public float getIntensity()
        {
            return 0;
        }

        @Override
        public Points.Point3d getCoordsD()
        {
            return new Points.Point3d(x, y, z);
        }

        @Override
        public Points.Point3f getCoords()
        {
            return new Points.Point3f((float)x,(float)y,(float)z);
        }

        @Override
        public int getColor()
        {
            return 0;
        }

        @Override
        public int getId()
        {
            return m_id;
        }

        @Override
        public RvDepthBuffer.DepthBufferPointQuality getQuality()
        {
            return m_quality;
        }

        @Override
        public long[] getFlags()
        {
            return EMPTY_LONG;
        }

        @Override
        public long getFlag(int fieldId)
        {
            return 0;
        }


        @Override
        public int getNormalPacked()
        {
            return 0;
        }

        @Override
        public Object getUserData()
        {
            return m_userData;
        }

        @Override
        public IRvSpatialIndexingRecord getRealToMotor()
        {
            IRvSpatialIndexingRecord.Coord3D rec = new Coord3D(this);
            // transform a copy of the coordinates and write it back into the record
            Points.Point3d P = rec.getCoordsD();
            RvTransformations.realToMotor(P);
            rec.x = P.x;
            rec.y = P.y;
            rec.z = P.z;
            return rec;
        }

        @Override
        public IRvSpatialIndexingRecord getMotorToReal()
        {
            IRvSpatialIndexingRecord.Coord3D rec = new Coord3D(this);
            Points.Point3d P = rec.getCoordsD();
            RvTransformations.motorToReal(P);
            rec.x = P.x;
            rec.y = P.y;
            rec.z = P.z;
            return rec;
        }
    }

    /**
     * Coord3D that also stores a packed colour, returned exactly as stored with no
     * intensity-derived alpha.
     */
    class ColoredCoord3D extends Coord3D
    {
        protected int m_rgbColor;

        public ColoredCoord3D()
        {
        }

        public ColoredCoord3D(Points.Point3d P, int color)
        {
            super(P);
            m_rgbColor = color;
        }

        public ColoredCoord3D(Points.Point3d P, int color, int id)
        {
            this(P, color);
            m_id= id;
        }

        public ColoredCoord3D(IRvSpatialIndexingRecord in)
        {
            super(in);
            m_rgbColor = in.getColor();
            // Coord3D's constructor has already copied the id, so this assignment leaves it
            // unchanged.
            m_id = in.getId();
        }

        @Override
        public int getColor()
        {
            return m_rgbColor;
        }

        @Override
        public IRvSpatialIndexingRecord getRealToMotor()
        {
            // super.getRealToMotor returns a Coord3D whose getColor is 0, so the wrapping
            // constructor stores colour 0 and the next line restores this record's colour.
            IRvSpatialIndexingRecord.ColoredCoord3D rec = new ColoredCoord3D(super.getRealToMotor());
            rec.m_rgbColor = m_rgbColor;
            return rec;
        }

        @Override
        public IRvSpatialIndexingRecord getMotorToReal()
        {
            IRvSpatialIndexingRecord.ColoredCoord3D rec = new ColoredCoord3D(super.getMotorToReal());
            rec.m_rgbColor = m_rgbColor;
            return rec;
        }
    }

    /**
     * Adds z to SimpleCoord2D; every other attribute keeps SimpleCoord2D's fixed values.
     */
    class SimpleCoord3D extends SimpleCoord2D
    {
        protected double z;

        public SimpleCoord3D()
        {
        }

        public SimpleCoord3D(Tuple3 pt)
        {
            this(pt.xd(), pt.yd(), pt.zd());
        }

        public SimpleCoord3D(double px, double py, double pz)
        {
            super(px,py);
            z = pz;
        }

        public SimpleCoord3D(Points.Point3d P)
        {
            this(P.x,P.y, P.z);
        }

        public SimpleCoord3D(IRvSpatialIndexingRecord in)
        {
            super(in);
            z=in.getZD();
        }

        @Override
        public double getZD()
        {
            return z;
        }

        @Override
        public Points.Point3d getCoordsD()
        {
            return new Points.Point3d(x, y, z);
        }

        @Override
        public Points.Point3f getCoords()
        {
            return new Points.Point3f((float)x, (float)y, (float)z);
        }

        /**
         * Returns a plain SimpleCoord3D with only the converted coordinates; subclasses calling
         * this through super rebuild their extra fields themselves.
         */
        @Override
        public IRvSpatialIndexingRecord getRealToMotor()
        {
            Points.Point3d P = new Points.Point3d(x,y,z);
            RvTransformations.realToMotor(P);

            IRvSpatialIndexingRecord.SimpleCoord3D rec = new SimpleCoord3D(P);
            return rec;
        }

        @Override
        public IRvSpatialIndexingRecord getMotorToReal()
        {
            Points.Point3d P = new Points.Point3d(x,y,z);
            RvTransformations.motorToReal(P);

            IRvSpatialIndexingRecord.SimpleCoord3D rec = new SimpleCoord3D(P);
            return rec;
        }
    }

    /**
     * Base of the coordinate chain: x and y only, z reported as 0, and every other attribute at
     * its zero, empty or null value.
     */
    class SimpleCoord2D implements IRvSpatialIndexingRecord
    {
        protected double x,y;

        public SimpleCoord2D()
        {
        }

        public SimpleCoord2D(double px, double py)
        {
            x = px;
            y = py;
        }

        public SimpleCoord2D(Points.Point3d P)
        {
            this(P.x,P.y);
        }

        /**
         * Copies only x and y; SimpleCoord3D's constructor reads z separately.
         */
        public SimpleCoord2D(IRvSpatialIndexingRecord in)
        {
            x=in.getXD();
            y=in.getYD();
        }

        @Override
        public double getXD()
        {
            return x;
        }

        @Override
        public double getYD()
        {
            return y;
        }

        @Override
        public double getZD()
        {
            return 0;
        }

        @Override
        public float getIntensity()
        {
            return 0;
        }

        @Override
        public Points.Point3d getCoordsD()
        {
            return new Points.Point3d(x, y, 0.0);
        }

        @Override
        public Points.Point3f getCoords()
        {
            return new Points.Point3f((float)x, (float)y, 0);
        }

        @Override
        public int getColor()
        {
            return 0;
        }

        @Override
        public int getId()
        {
            return 0;
        }

        @Override
        public RvDepthBuffer.DepthBufferPointQuality getQuality()
        {
            return RvDepthBuffer.DepthBufferPointQuality.UNDEFINED;
        }

        @Override
        public long[] getFlags()
        {
            return EMPTY_LONG;
        }

        @Override
        public long getFlag(int fieldId)
        {
            return 0;
        }


        @Override
        public int getNormalPacked()
        {
            return 0;
        }

        @Override
        public Object getUserData()
        {
            return null;
        }

        @Override
        public IRvSpatialIndexingRecord getRealToMotor()
        {
            return null;
        }

        @Override
        public IRvSpatialIndexingRecord getMotorToReal()
        {
            return null;
        }
    }
}
