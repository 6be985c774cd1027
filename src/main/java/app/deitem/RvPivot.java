package app.deitem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.jogamp.vecmath.Tuple3f;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.RvTranslation;
import util.logging.Rvlog;

/**
 * Defines a deitem pivot, used for translation.
 */
public class RvPivot {

	/**
	 * Ids of the built-in pivots. The no-argument constructor uses id 100, outside this range.
	 */
	public static final long PIVOT_ID_ORIGIN = 1;
	public static final long PIVOT_ID_CENTER = 2;
	public static final long PIVOT_ID_BOTTOM = 3;
	
	/**
	 * Only USER_DEFINED pivots are editable (isEditable), and only DEFAULT makes isDefault return
	 * true.
	 */
	public static enum TypePivot { DEFAULT, STRUCTURE, VERTEX, USER_DEFINED };
	
	public static final RvTranslation PIVOT_NAME_ORIGIN = new RvTranslation( "PM_RvDEItem.ttc.pivotOrigin" );
	public static final RvTranslation PIVOT_COMMENT_ORIGIN = new RvTranslation( "PM_RvDEItem.ttc.pivotOrigin.tooltip" );
	public static final RvTranslation PIVOT_NAME_CENTER = new RvTranslation( "PM_RvDEItem.ttc.pivotCenter" );
	public static final RvTranslation PIVOT_COMMENT_CENTER = new RvTranslation( "PM_RvDEItem.ttc.pivotCenter.tooltip" );
	public static final RvTranslation PIVOT_NAME_BOTTOM = new RvTranslation( "PM_RvDEItem.ttc.pivotBottom" );
	public static final RvTranslation PIVOT_COMMENT_BOTTOM = new RvTranslation( "PM_RvDEItem.ttc.pivotBottom.tooltip" );

	private boolean m_isEnabled = false;
	
	/**
	 * The setter accepts null, which writeBinary writes as false.
	 */
	@Nullable
	private Boolean m_isInEditMode = null;
	private long m_id;
	public static final boolean SETTING_WITH_AXIS = false;

	
	/** Returns if the pivot is enabled. */
	public boolean isEnabled() { return m_isEnabled; }
	/** Sets if the pivot is enabled. */
	public void setEnabled( boolean val ) { m_isEnabled = val; }
	/** Returns if the pivot is editable by the user. */
	public boolean isEditable() {
		if( m_eType == TypePivot.USER_DEFINED ) return true;
		return false;
	}

	/** Contains Pivot on which translation will be computed. */
	private Points.Point3f m_position = new Points.Point3f();
	/** Returns Pivot on which translation will be computed. */
	public Points.Point3f getPosition() {
		// Returns the live point, not a copy: changing it moves this pivot.
		return m_position;
	}
	/** Sets Pivot on which translation will be computed. */
	public void setPosition(float x, float y, float z) {
		m_position.set( x, y, z );
	}
	
	/** Sets Pivot on which translation will be computed. */
	public void setPosition(double x, double y, double z) {
		// Doubles are narrowed to float, so precision beyond float is lost.
		m_position.set( (float)x, (float)y, (float)z);
	}
	
	/** Sets Pivot on which translation will be computed. */
	public void setPosition(Tuple3f pos) {
		m_position.set( pos );
	}
	
	/** Creates a default pivot. */
	public RvPivot() {
		// User-defined, empty name and comment, id 100, at the origin, disabled.
		this( TypePivot.USER_DEFINED, "", 100, 0, 0, 0, "", false );
	}
	
	@NotNull
	private String m_sID = "";
	private @NotNull String m_name = "";
	private String m_comment;
	private TypePivot m_eType;
	/* Creates a pivot */
	public RvPivot( TypePivot eType, String name, long id, double x, double y, double z, String comment, boolean isEnabled ) {
		
			m_name = name;
			m_id = id;
			m_isInEditMode = false;
			m_comment = comment;
			m_isEnabled = isEnabled;
			m_eType = eType;
			// Coordinates are stored as float whatever the caller passed.
			this.setPosition( (float) x,(float) y,(float) z );
	}
	
	// Useful pivots for everything
	private static RvPivot s_pivotDefault;	/** Default pivot, created on first use. */
	/**
	 * Created once and then shared, so every caller gets the same instance and a change made
	 * through one caller is seen by all.
	 */
	public static RvPivot getDefaultPivot() {
		if ( s_pivotDefault == null ) s_pivotDefault = new RvPivot(  RvPivot.TypePivot.DEFAULT, PIVOT_NAME_ORIGIN.toString(), PIVOT_ID_ORIGIN, 0, 0, 0, PIVOT_COMMENT_ORIGIN.toString(), true );
		return s_pivotDefault; 
	}
	
	public static RvPivot createCenterPivot( Points.Point3d c ) {
		// The double center point is narrowed to float.
		return new RvPivot( RvPivot.TypePivot.STRUCTURE, PIVOT_NAME_CENTER.toString(), PIVOT_ID_CENTER, c.x, c.y, c.z, PIVOT_COMMENT_CENTER.toString(), true );
	}
	
	public static RvPivot createBottomPivot( Points.Point3f p ) {
		return new RvPivot( RvPivot.TypePivot.STRUCTURE, PIVOT_NAME_BOTTOM.toString(), PIVOT_ID_BOTTOM, p.x, p.y, p.z, PIVOT_COMMENT_BOTTOM.toString(), true );
	}
	
	/** Creates a pivot from another pivot. */
	public RvPivot( RvPivot src ) { 
		set( src );
	}	 
	
	/** Give a pivot scaled by the triple. */
	public RvPivot scaledBy( double sx, double sy, double sz ) {
		// The copy keeps name, id, type, flags and comment; only the position is scaled, e.g. (1,
		// 2, 3) scaled by (2, 2, 0.5) gives (2, 4, 1.5).
		RvPivot scaledPivot = new RvPivot( this );
		scaledPivot.setPosition( 
			this.m_position.x * sx, 
			this.m_position.y * sy, 
			this.m_position.z * sz
		);
		scaledPivot.setPosition(
				(float) sx * m_position.x,
				(float) sy * m_position.y,
				(float) sz * m_position.z
		);
		return scaledPivot;
	}
	
	
	public String toString() {
		return getName();
	}
	public String toStringSerialize() {
		// Fields are joined with ';' without escaping, e.g. "name;1;0.0;0.0;0.0;comment". A name
		// or comment containing ';' is told apart by instantiateFromString from the numbers
		// between them. Type, enabled and edit-mode flags are not written.
		return ( m_name + ";" + m_id + ";" + m_position.x + ";" + m_position.y + ";" + m_position.z + ";" + m_comment );
	}
	
	/**
	 * Creates a pivot from a string, deduced from {@link #toStringSerialize()}.
	 */
	public static RvPivot fromString( String description ) {
		// Starts from the default pivot, so type, enabled and edit mode come from that constructor
		// (USER_DEFINED, disabled, false), not from the string.
		RvPivot pivot = new RvPivot();
		pivot.instantiateFromString( description );
		return pivot;
	}
	
	/** 
	 * Takes the list of parameters describing the element (as built by {@link #toStringSerialize()})
	 * and uses these parameters to fill the local member variables. 
	 * @param description
	 */
	private void instantiateFromString( String description ) {	
		int ctr = 1;
		// The name and the comment may hold ';' themselves: the name runs up to the first id and
		// three coordinates that parse, and the comment takes all the parts after them. Fewer than
		// five parts throws ArrayIndexOutOfBoundsException, and a bad number throws
		// NumberFormatException.
		String[] splitTmp = description.split( ";", -1 );
		while ( ctr + 3 < splitTmp.length && !isIdAndCoordinates( splitTmp, ctr ) ) ctr++;
		if ( ctr + 3 >= splitTmp.length ) ctr = 1;
		m_name = String.join( ";", Arrays.asList( splitTmp ).subList( 0, ctr ) );
		m_id = Long.parseLong( splitTmp[ctr++] );
		m_position.x = Float.parseFloat( splitTmp[ctr++] );
		m_position.y = Float.parseFloat( splitTmp[ctr++] );
		m_position.z = Float.parseFloat( splitTmp[ctr++] );
		if ( ctr < splitTmp.length ) {
			m_comment = String.join( ";", Arrays.asList( splitTmp ).subList( ctr, splitTmp.length ) );
		}

	}

	/** True when the part at i and the three after it read as an id and three coordinates. */
	private static boolean isIdAndCoordinates( String[] parts, int i ) {
		try {
			Long.parseLong( parts[i] );
			for ( int k = 1; k <= 3; k++ ) Float.parseFloat( parts[i + k] );
			return true;
		} catch( NumberFormatException e ) {
			return false;
		}

	}
	
	/** Returns the pivot id.
	 * @return
	 */
	public long getId() {
		return m_id;
	}
	public void setId(long m_id) {
		this.m_id = m_id;
	}
	
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		m_name = name;
	}
	
	public TypePivot getType() {
		return m_eType;
	}
	public void setType(TypePivot type) {
		m_eType = type;
	}
	
	/** Gets local X of the pivot point from Local O. */
	public double getX() {
		return m_position.x;
	}
	/** Sets local X of the pivot point from Local O. */
	public void setX(double x) {
		m_position.x = (float) x;
	}
	
	/** Gets local Y of the pivot point from Local O. */
	public double getY() {
		return m_position.y;
	}
	/** Sets local Y of the pivot point from Local O. */
	public void setY(double y) {
		m_position.y = (float) y;
	}
	
	/** Gets local Z of the pivot point from Local O. */
	public double getZ() {
		return m_position.z;
	}
	/** Sets local Z of the pivot point from Local O. */
	public void setZ(double z) {
		m_position.z = (float) z;
	}
	
	public String getComment() {
		return m_comment;
	}
	public void setComment(String comment) {
		m_comment = comment;
	}
	
	/** Returns if the pivot is in edit mode in dialog, or null if not. */
	public Boolean isInEditMode() {
		return m_isInEditMode;
	}
	/** Sets if the pivot is in edit mode in dialog, or null if not. */
	public void setInEditMode( Boolean b ) {
		m_isInEditMode = b;
	}


	/**
	 * Used for persistence.
	 * It serialize this object to a binary stream.<br>
	 * Should be symmetrical to {@link #readBinary(DataInputStream, String)}
	 */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, String outputDirectory) {
		if( versionId == null ) versionId = "V1.0";
		versionId = versionId.trim().toLowerCase();
		try {
			// Order must match readBinary: edit mode (null as false), id, comment, name, x, y, z.
			// Type and enabled are not stored. Any exception is rethrown to the caller, and the
			// stream may then be left partly written.
			data_out.writeBoolean( Boolean.TRUE.equals( m_isInEditMode ) );
			data_out.writeLong( m_id );
			data_out.writeUTF( m_comment );
			data_out.writeUTF( m_name );
			
			data_out.writeFloat( m_position.x );
			data_out.writeFloat( m_position.y );
			data_out.writeFloat( m_position.z );
		} catch( Exception e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
			throw new RuntimeException( e );
		}
	}

	/**
	 * Used for persistence.
	 * It extract this object from a binary stream.<br>
	 * @param dis
	 */
	public void readBinary(DataInputStream dis, String versionId) {
		// A null stream leaves the pivot unchanged.
		if( dis == null ) return;

		if( versionId == null ) versionId = "V1.0";
		versionId = versionId.trim().toLowerCase();

		try {
			// If reading fails partway, the fields already read keep their new values and the rest
			// keep their old ones.
			m_isInEditMode = dis.readBoolean();
			m_id = dis.readLong();
			m_comment = dis.readUTF();
			m_name = dis.readUTF();
			
			m_position.x = dis.readFloat();
			m_position.y = dis.readFloat();
			m_position.z = dis.readFloat();
		} catch( Exception e ) {
			Rvlog.logger.debug( Rvlog.toString( e ) );
		}
	}
	
	/** Returns if the pivot is the default one. */
	public boolean isDefault() {
		if( m_eType == RvPivot.TypePivot.DEFAULT ) return true;
		return false;
	}
	
	/** Set pivot values to those of argument 
	 * @param src
	 * */
	public void set(RvPivot src) {
		// Also runs from the copy constructor, after the field initializers, so m_position already
		// exists when setPosition is called.
		m_name = src.m_name;
		m_id = src.m_id;
		m_eType = src.m_eType;
		m_isInEditMode = src.m_isInEditMode;
		m_comment = src.m_comment;
		m_isEnabled = src.m_isEnabled;
		this.setPosition( src.m_position );
	}
	
	/** Returns a copy of current instance. */
	public RvPivot getCopy() {
		return new RvPivot( this );
	}
}
