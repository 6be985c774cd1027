package util.appearance;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GLSLShaderProgram;
import org.jogamp.java3d.Shader;
import org.jogamp.java3d.ShaderAppearance;
import org.jogamp.java3d.ShaderAttribute;
import org.jogamp.java3d.ShaderAttributeArray;
import org.jogamp.java3d.ShaderAttributeBinding;
import org.jogamp.java3d.ShaderAttributeObject;
import org.jogamp.java3d.ShaderAttributeSet;
import org.jogamp.java3d.ShaderAttributeValue;
import org.jogamp.java3d.ShaderError;
import org.jogamp.java3d.ShaderProgram;
import org.jogamp.java3d.SourceCodeShader;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TextureUnitState;
import org.jogamp.vecmath.Tuple2f;
import org.jogamp.vecmath.Tuple2i;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Tuple3i;
import org.jogamp.vecmath.Tuple4f;
import org.jogamp.vecmath.Tuple4i;

import resource.TextureResource;

import rv3D.NotNull;
import rv3D.Nullable;

import settings.RvGraphicalSettings;

import tuples.Matrices;
import tuples.Points;

import util.gen.RvUtil;
import util.logging.Rvlog;

import view.gen.RvPanelActionHelper;

/**
 * this class manages a static list of appearances. many rv3d objects
 * can share the same managed appearance, and when its shaders are
 * changed, all the appearances it has spawned are updated at once.
 * you can use these appearances as normal appearance/shaderappearance.
 * whenever you use an appearance a managed appearance has given you,
 * you should free it when you dont need it anymore; freed appearances
 * are kept in a pool and handed out again by later spawns.
 * to get a managed appearance you can put a
 * <pre> private static RvManagedAppearance APP = getFor(myShaderName);    </pre>
 * at the top level of whatever class it is you want to use it in.
 */
public class RvManagedAppearance
{
	//======================================================================
	// static defaults
	//======================================================================
	
	enum poolType
	{
		/**
		 * One deque holds both pools: shaded appearances at the front, counted by s_poolShaded,
		 * and flat ones at the back. E.g. [S1, S2, F1] with s_poolShaded 2 means FLAT holds 1.
		 * Every change to the deque and the counter happens under the deque's lock, so the two
		 * stay in step.
		 */
		SHADED
		{
			@Override
			int numPooled() { return s_poolShaded.get(); }
			
			@Override
			ShaderAppearance pop()
			{
				synchronized (s_freeShAppearances)
				{
					if (numPooled() > 0)
					{
						s_poolShaded.decrementAndGet();
						// By the invariant above the front element is shaded, so the cast holds.
						return (ShaderAppearance) s_freeShAppearances.pollFirst();
					}
					return null;
				}
			}
			
			@Override
			void add(Appearance app)
			{
				synchronized (s_freeShAppearances)
				{
					// Past MAX_POOL the appearance is not kept.
					if (numPooled() < MAX_POOL)
					{
						s_freeShAppearances.addFirst(app);
						s_poolShaded.incrementAndGet();
					}
				}
			}
		},
		FLAT
		{
			@Override
			int numPooled () 
			{
				synchronized (s_freeShAppearances)
				{ return s_freeShAppearances.size() - s_poolShaded.get(); }
			}
			
			@Override
			Appearance pop()
			{
				synchronized (s_freeShAppearances)
				{
					// Checking the count first keeps pollLast from taking a shaded appearance when
					// only shaded ones are pooled.
					if (numPooled() > 0) return s_freeShAppearances.pollLast();
					
					return null;
				}
			}
			
			@Override void add(Appearance app)
			{
				synchronized (s_freeShAppearances)
				{ if (numPooled() < MAX_POOL) s_freeShAppearances.addLast(app); }
			}
		},
		/**
		 * ALL only reports the total size; it owns no end of the deque.
		 */
		ALL
		{
			@Override
			int numPooled() { return s_freeShAppearances.size(); }
			
			@Override
			ShaderAppearance pop() { throw new UnsupportedOperationException("ALL is a composite type"); }
			
			@Override
			void add(Appearance app) { throw new UnsupportedOperationException("ALL is a composite type"); }
		};
		
		abstract int numPooled();
		abstract Appearance pop();
		abstract void add(Appearance app);
	}
	
	/**
	 * these are the different types that a uniform can be. for almost all types, the actual 
	 * class is returned by {@link #getType()}. for textures it	is integer, because in the shader
	 * they're passed as the number of the used texture unit. currently only 
	 * Int, Float, Vec2, Vec3, Vec4, IVec2, IVec3, IVec4, Mat3, Mat4, Sampler2D, Sampler2DArray and
	 * their array equivalents are supported. the reason for it being an enum is that it can handle
	 * the distinction between Vec2 and IntVec2 which are both Tuple2.
	 */
	public enum UniformTypes
	{
		 INT(Integer.class),FLOAT(Float.class),VEC2(Tuple2f.class),
		VEC3(Tuple3f.class),VEC4(Tuple4f.class),
		IVEC2(Tuple2i.class),IVEC3(Tuple3i.class),IVEC4(Tuple4i.class),
		MATRIX3(Matrices.Mat3f.class),MATRIX4(Matrices.Mat4f.class), SAMPLER2D(Integer.class), SAMPLER2DARRAY(Integer.class),
		INT_(Integer[].class),FLOAT_(Float[].class),VEC2_(Tuple2f[].class),
		VEC3_(Tuple3f[].class),VEC4_(Tuple4f[].class),
		IVEC2_(Tuple2i[].class),IVEC3_(Tuple3i[].class),IVEC4_(Tuple4i[].class),
		MAT3_(Matrices.Mat3f[].class),MAT4_(Matrices.Mat4f[].class);

		private Class<?> type;
		
		private UniformTypes(Class<?> type) {this.type = type;}
		/**
		 * This gives the Java class name, not the GLSL one.
		 */
		@Override public String toString() { return type.getName(); }
	}
	
	/**
	 * This keeps a definition of a uniform type for GLSL. at shader load time the type name found
	 * in the shader source is mapped to one of these, which can do the actual creation of the uniform
	 */
	private enum UniformType
	{
		INT(UniformTypes.INT),
		FLOAT(UniformTypes.FLOAT),
		VEC2(UniformTypes.VEC2),
		VEC3(UniformTypes.VEC3),
		VEC4(UniformTypes.VEC4),
		IVEC2(UniformTypes.IVEC2),
		IVEC3(UniformTypes.IVEC3),
		IVEC4(UniformTypes.IVEC4),
		MAT3(UniformTypes.MATRIX3),
		MAT4(UniformTypes.MATRIX4),
		SAMPLER2D(UniformTypes.SAMPLER2D),
		SAMPLER2DARRAY(UniformTypes.SAMPLER2DARRAY),
		INT_(UniformTypes.INT_,true),
		FLOAT_(UniformTypes.FLOAT_,true),
		VEC2_(UniformTypes.VEC2_,true),
		VEC3_(UniformTypes.VEC3_,true),
		VEC4_(UniformTypes.VEC4_,true),
		IVEC2_(UniformTypes.IVEC2_,true),
		IVEC3_(UniformTypes.IVEC3_,true),
		IVEC4_(UniformTypes.IVEC4_,true),
		MAT3_(UniformTypes.MAT3_,true),
		MAT4_(UniformTypes.MAT4_,true);

		public final boolean isArray;
		private final UniformTypes m_type;

		
		/**
		 * This is the class setUniformValue checks values against; for samplers it is Integer, the
		 * texture unit.
		 */
		public Class<?> getType() { return m_type.type; }
		
		/** if the name starts with "GL_" we assume that it is a builtin, gl_ variable and we will create a shaderattribute binding */
		public ShaderAttribute createUniform(String name)
		{
			// names that start with "GL_" are builtin variables
			if (name.startsWith("GL_")) 
			{
				// E.g. GL_ModelViewMatrix is bound to gl_ModelViewMatrix.
				return new ShaderAttributeBinding(name,name.replace("GL_", "gl_"));
			}
			Object value;
			switch (m_type)
			{
			case INT: value = 0; break;
			case FLOAT: value = 0.0f; break;
			case VEC2: value = new Points.Point2f(); break;
			case VEC3: value = new Points.Point3f(); break;
			case VEC4: value = new Points.Point4f(); break;
			case IVEC2: value = new Points.Point2i(); break;
			case IVEC3: value = new Points.Point3i(); break;
			case IVEC4: value = new Points.Point4i(); break;
			case MATRIX3: value = new Matrices.Mat3f(); break;
			case MATRIX4: value = new Matrices.Mat4f(); break;
			case SAMPLER2D: value = 0; break; 
			case SAMPLER2DARRAY: value = 0; break;
    		case INT_: value = new Integer[0]; break;
    		case FLOAT_: value = new Float[0]; break;
    		case VEC2_: value = new Points.Point2f[0]; break;
    		case VEC3_: value = new Points.Point3f[0]; break;
    		case VEC4_: value = new Points.Point4f[0]; break;
    		case IVEC2_: value = new Points.Point2i[0]; break;
    		case IVEC3_: value = new Points.Point3i[0]; break;
    		case IVEC4_: value = new Points.Point4i[0]; break;
    		case MAT3_: value = new Matrices.Mat3f[0]; break;
    		case MAT4_: value = new Matrices.Mat4f[0]; break;
			default :
				try
				{
					if (isArray)
					{
						value = m_type.type.getConstructor(int.class).newInstance(0);
						break;
					}
					value = m_type.type.getConstructor().newInstance();
				}
				catch (Exception e)
				{
					Rvlog.flash("problem");
					return null;
				}
			}
			Object result;
			// Array types start with length 0; the others start at zero or a default point or
			// matrix.
			if (isArray) { result = new ShaderAttributeArray(name,value); }
			else { result = new ShaderAttributeValue(name,value); }
			return (ShaderAttribute)result;
		}
		
		UniformType(UniformTypes type) { this(type,false); }
		UniformType(UniformTypes type, boolean isArray) 
		{ m_type = type; this.isArray = isArray; }
		
		/** replaces [] by _ if they are present */
		static UniformType uniformValueOf(String name)
		{
			int idx = name.indexOf("[");
			// E.g. VEC3[4] becomes VEC3_; the length in the brackets is dropped. A name matching
			// no constant makes valueOf throw IllegalArgumentException.
			if (idx == -1) return valueOf(name);
			// replace [1] by _
			return UniformType.valueOf(name.substring(0, idx) + "_");
		}
	}
	
	//======================================================================
	// some static fields
	//======================================================================
	
	/**
	 * the maximal number of pooled appearances per pool type
	 */
	private static final int MAX_POOL = 500;
	/**
	 *  number of shaded appearances waiting in the pool to be used again.
	 *  they sit at the front of the deque, the flat ones at the back.
	 */
	private static AtomicInteger s_poolShaded = new AtomicInteger(0);
	/**
	 * freed appearances waiting to be reused
	 */
	private static final ConcurrentLinkedDeque<Appearance> s_freeShAppearances = new ConcurrentLinkedDeque<>();
	/** the default managed appearance, it should never be shaded. getFor returns it
	 * for empty program names and for appearances that aren't shader appearances */
	public static final RvManagedAppearance DEFAULT = new RvManagedAppearance("")
	{
		// Anything that isn't a ShaderAppearance counts as DEFAULT's, whatever its user data.
		@Override
		protected boolean isMine(Appearance app) { return !(app instanceof ShaderAppearance); }
		
		@Override
		public Appearance spawn(Canvas3D context)
		{
			Appearance appearance = poolType.FLAT.pop();
			// Same rule as for shaded ones: a live pooled appearance is replaced by a new one.
			if (appearance == null || appearance.isLive())
			{
				appearance = new Appearance();
				appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
				appearance.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
				appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
			}
			// The user data marks the owner for isMine and getFor, and records the canvas
			// extractTexture picks per-canvas textures by. It is overwritten on each spawn, so
			// pooled appearances keep their last owner until reused.
			appearance.setUserData(new UserData(this,context));
			m_usedAppearances.add(appearance);
			updateAppearance(appearance);
			return appearance;
		}
		
		@Override
		protected RvManagedAppearance setTexture(Appearance app, int index, TextureResource tResource)
		{
			// DEFAULT writes the appearance's own texture, not a texture unit state, so the index
			// is only warned about.
			if (index != 0) Rvlog.logger.warn("the default managed appearance doesn't handle texture indices other than 0");
			
			if (!isMine(app)) 
			{
				Rvlog.logger.warn("the default managed can handle most textures, but this one isn't managed by it. maybe you have a bug");
			}
			
			app.setTexture(extractTexture(app, tResource));
			
			return this;
		}
	};
	
	
	/**
	 * the user data attached to spawned appearances: the managed appearance
	 * that owns them and the canvas they were spawned for
	 */
	private static class UserData
	{
		public UserData(RvManagedAppearance owner,Canvas3D context)
		{
			super();
			this.owner = owner; this.context = context;
		}
		public RvManagedAppearance owner;
		public Canvas3D context;
	}
	
	//======================================================================
	// instance fields
	//======================================================================
	/**
	 * the appearances that were spawned, but not freed yet.
	 */
	protected final List<Appearance> m_usedAppearances;
	private String m_shaderName;
	
	//======================================================================
	// construction / getting
	//======================================================================
	
	public RvManagedAppearance setTextureAtIndex(Appearance app,int index, TextureResource texture)
	{ return setTexture(app, index, texture); }
	
	/**
	 * Checks run in this order, each throwing IllegalStateException: ownership, a texture not
	 * ready, an index past the texture unit states. A null resource clears that unit's texture.
	 */
	protected RvManagedAppearance setTexture(@NotNull Appearance app, int index, @Nullable TextureResource tResource)
	{
		if (!isMine(app)) throw new IllegalStateException("Appearance is not managed by this instance");
		
		if (tResource != null && !tResource.isReady()) 
			throw new IllegalStateException("Appearance can't use a texture that's not yet loaded");
		if (app.getTextureUnitCount() <= index)
			throw new IllegalStateException("Appearance doesn't have that many TUSes");
		
		
		Texture texture = extractTexture(app, tResource);
		
		if (tResource != null && texture == null)
			throw new IllegalStateException("Appearance couldn't find texture");
		TextureUnitState tus = app.getTextureUnitState(index);
		tus.setTexture(texture);
		return this;
		
	}
	
	/**
	 * extracts the corresponding Texture object for the supplied appearance. if textures
	 * are cloned per canvas (see the graphical settings), it returns the texture for the
	 * canvas the appearance was spawned for
	 */
	@Nullable
	protected static Texture extractTexture(Appearance app,@Nullable TextureResource tResource)
	{
		if (tResource == null) return null;
		
		if (RvGraphicalSettings.SETTING_CLONE_TEXTURES_TO_AVOID_EYEBUG)
		{
		
			// Only appearances spawned by a managed appearance carry UserData; other user data
			// makes this cast fail.
			UserData userData = (UserData) app.getUserData();
			
			Canvas3D context = userData.context;
			return tResource.getForContext(context);
		}
		else return tResource.getForContext(null);
	}
	
	protected boolean isMine(Appearance app)
	{
		Object userData = app.getUserData();
		if (userData instanceof UserData)
		{
			
			if (((UserData)userData).owner == this) return true;
		}
		return false;
	}
	
	
	/**
	 * sets the value of a uniform of the given appearance, but only
	 * if it differs from the current one
	 */
	public void setUniformValue(ShaderAppearance app,String name, Object value)
	{ setUniformValue(app,name,value,false); }
	/**
	 * sets the value of a uniform of the given appearance. unless
	 * forceValue is set, it is only written if it differs from the
	 * current one
	 */
	public void setUniformValue(ShaderAppearance app,String name, Object value, boolean forceValue)
	{
		Class<?> type = getUniformType(name);
		// this may be called in the course of building the appearance before the sets are made
		// so, unfortunately, we can't throw an exception there
		if (app == null ||  (type == null))
			return;
		// A value of the wrong class is ignored silently, e.g. a Float for a VEC3 uniform, which
		// needs a Tuple3f.
		if (!type.isInstance(value))
			return;
		ShaderAttributeObject attr = (ShaderAttributeObject)app.getShaderAttributeSet().get(name);
		if (attr != null)
		{
			if (forceValue || !attr.getValue().equals(value))
			{ attr.setValue(value); }
		}
	}
	
	public AttributeSetter geUniformValueSetter(ShaderAppearance app, String name, Class<?> type)
	{
		Class<?> typeInternal = getUniformType(name);
		// The requested type must be the uniform's class or a subclass of it, e.g. Point3f for a
		// VEC3 uniform.
		if (app != null && typeInternal != null && typeInternal.isAssignableFrom(type))
		{
			ShaderAttributeObject attr = (ShaderAttributeObject)app.getShaderAttributeSet().get(name);
			if (attr != null)
			{
				return new AttributeSetter(attr,app);
			}
		}
		Rvlog.logger.error(MessageFormat.format("Appearance : {0} this attribute doesnt exist or is not of type {1} .", name,type.getSimpleName()));
		// The no-op setter is returned instead of null, so callers need no check.
		return NULL_SETTER;
	}
	
	public static class AttributeSetter
	{
		private ShaderAttributeObject m_attr;
		private ShaderAppearance m_app;

		public AttributeSetter(@NotNull ShaderAttributeObject attr,ShaderAppearance app)
		{
			m_attr = attr; m_app = app;
		}
		
		/** sets the value only if it is different from the current one */
		public boolean setIfDifferent(Object value)
		{
			// value must not be null.
			if (value.equals(m_attr.getValue())) return false;
			m_attr.setValue(value);
			return true;
		}
		
		public void setAnyway(Object value) { m_attr.setValue(value); }
	}
	
	/** a setter that does nothing. should never be null to avoid null pointer exceptions */
	public static AttributeSetter NULL_SETTER = new AttributeSetter(null,null)
	{
		@Override
		public void setAnyway(Object value) {}
		@Override
		public boolean setIfDifferent(Object value) { return false; }
	};
	
	public Object getUniformValue(ShaderAppearance app,String name)
	{
		// app must not be null; an unknown name gives null.
		ShaderAttributeObject attr = (ShaderAttributeObject)app.getShaderAttributeSet().get(name);
		if (attr != null )
		{ return attr.getValue(); }
		return null;
	}
	
	private Class<?> getUniformType(String name)
	{
		// null while unshaded or for a name not declared in the shaders.
		if (isShaded())
		{
			UniformType type = m_shaderDefinition.getUniformType(name);
			if (type != null) return type.getType();
		}
		return null;
		
	}
	
	private RvManagedAppearance() { this(""); }
	private RvManagedAppearance(String programName)
	{
		super();
		// m_usedAppearances must be set before setShaders, because a valid definition makes
		// updateDefinition iterate it. m_defObserver is a field initializer, so it is already set
		// when this body runs.
		m_usedAppearances = Collections.synchronizedList(new ArrayList<Appearance>());
		setShaders(programName);
	}
	
	
	//==========================================================================
	// static requesting methods
	//==========================================================================
	
	private static final Map<String,RvManagedAppearance> s_apps = Collections.synchronizedMap(new HashMap<String,RvManagedAppearance>());
	public static Appearance spawnFor(String programName,Canvas3D context)
	{ return getFor(programName).spawn(context); }

	public static RvManagedAppearance getFor(String programName)
	{
		if (RvUtil.isNullOrEmpty(programName)) return DEFAULT;
		// computeIfAbsent on the synchronized map gives one instance per name. The first call for
		// a name loads its shaders in the constructor.
		return s_apps.computeIfAbsent(programName, RvManagedAppearance::new);
	}
	
	public static RvManagedAppearance getFor(Appearance app)
	{
		if (app instanceof ShaderAppearance) return getFor((ShaderAppearance)app);
		return DEFAULT;
	}
	
	public static RvManagedAppearance getFor(ShaderAppearance app)
	{
		// null for a ShaderAppearance not spawned by a managed appearance.
		Object userData = app.getUserData();
		if (userData instanceof UserData)
		{ return ((UserData)userData).owner; }
		else return null;
	}
	
	public void free( Appearance app)
	{
		boolean remove = m_usedAppearances.remove(app);
		// The pool is chosen by this instance's shaded state, not by the appearance's class.
		poolType type = isShaded() ? poolType.SHADED : poolType.FLAT;
		// Only appearances still held are pooled, so a second free of the same one only logs.
		if (remove) {  type.add(app); }
		else { Rvlog.logger.warn("the given appearance doesn't belong to us"); }
	}
	
	public Appearance spawn(Canvas3D context)
	{ return spawnShaded(context); }
	
	public ShaderAppearance spawnShaded(Canvas3D context)
	{
		// something's not right if this appearance is not shaded
		if (!isShaded()) throw new IllegalAccessError("appearance is not shaded, it can't give shader appearances");
		ShaderAppearance appearance = (ShaderAppearance) poolType.SHADED.pop();
		// A pooled appearance that is still live is not reused. A new one gets the write
		// capabilities before it goes live, so program, attributes and textures can be swapped
		// later, e.g. on a shader reload.
		if (appearance == null || appearance.isLive())
		{
			appearance = new ShaderAppearance();
			appearance.setCapability(ShaderAppearance.ALLOW_SHADER_PROGRAM_WRITE);
			appearance.setCapability(ShaderAppearance.ALLOW_SHADER_ATTRIBUTE_SET_WRITE);
			appearance.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
			appearance.setCapability(Appearance.ALLOW_TEXTURE_UNIT_STATE_WRITE);
			appearance.setCapability(Appearance.ALLOW_TEXTURE_ATTRIBUTES_WRITE);
		}
		appearance.setUserData(new UserData(this,context));
		
		// Added before updateAppearance so any reload from now on also reaches it.
		m_usedAppearances.add(appearance);
		updateAppearance(appearance);
		
		return appearance;
	}

	//==========================================================================
	// shader stuff
	//==========================================================================

	private ShaderDefinition m_shaderDefinition;
	/**
	 * same as {@link #setShaders(String, boolean)} without forcing the cached shaders.
	 */
	public void setShaders(String programName)
	{ setShaders(programName,false); }
	/**
	 * if the name is not empty, applies the shaders &lt;name&gt;.vs and &lt;name&gt;.fs
	 * to this managed appearance, taking them from the cache if they were loaded before.
	 * if the environment variable live_shader_folder is set and forceCache is false,
	 * they are read from that folder instead of the default shader folder.
	 */
	public void setShaders(String programName,boolean forceCache)
	{
		// An empty name only records the name. The current definition, and the appearances it set
		// up, stay as they are.
		m_shaderName = programName;
		if (!RvUtil.isNullOrEmpty(programName))
		{
			try
			{
				ShaderDefinition def = getShaders(programName,forceCache);
				setShaderDefinition(def);
			}
			catch (Throwable e)
			{
				// Any Throwable, e.g. an unknown GLSL type from addUniform, is only logged, and
				// the previous definition stays in place.
				Rvlog.logger.error("The shaders at" + programName + " threw an error : " + e.getMessage());
				Rvlog.logger.error(Rvlog.toString(e));
			}
		}
	}
	
	
	
	private void setShaderDefinition(ShaderDefinition def)
	{
		// Moving the observer means only reloads of the current definition update these
		// appearances.
		if (m_shaderDefinition == def) return;
		if (m_shaderDefinition != null)
		{ m_shaderDefinition.deleteObserver(m_defObserver); }
		m_shaderDefinition = def;
		if (m_shaderDefinition != null)
		{
			m_shaderDefinition.addObserver(m_defObserver);
			updateDefinition();
		}
	}
	
	
	private void updateDefinition()
	{
		// An invalid definition, one with no shader read, leaves the appearances as they were.
		if (m_shaderDefinition.isValid())
		{
			for (Appearance app : m_usedAppearances)
			{ updateAppearance(app); }
		}
		else { Rvlog.logger.error("The shaders at " + m_shaderDefinition.programName + " are not valid."); }
	}
	
	protected void updateAppearance(Appearance app)
	{
		// Locking on the appearance keeps two updates of it, e.g. a spawn and a reload, from
		// interleaving.
		synchronized (app)
		{
			
			int oldLen = app.getTextureUnitCount();
			int numSamplers = 1;
			// only shaded appearances get the program, the attributes and the texture unit states
			if (isShaded() && (app instanceof ShaderAppearance))
			{
				numSamplers = this.m_shaderDefinition.getNumSamplers();
				ShaderAppearance shapp = (ShaderAppearance)app;
				shapp.setShaderProgram(m_shaderDefinition.shaderProgram);
				// Each appearance gets its own attribute set, so uniform values are per appearance
				// while the program is shared.
				shapp.setShaderAttributeSet(this.m_shaderDefinition.shaderAttributeSetClone());
				// set the sampler values
				String[] samplerNames = m_shaderDefinition.samplerNames();
				for (int i = 0; i < samplerNames.length;i++)
				{
					String name = samplerNames[i];
					// Sampler i is set to texture unit i, the same numbering
					// ShaderDefinition.setShaders counts.
					setUniformValue(shapp,name, i);
				}
				// make some simple textureunitstates, needed for passing textures
				// to gpu
				if (oldLen != numSamplers)
				{
					// Units are rebuilt only when the count changes. They are rebuilt empty, so
					// textures set on the old units are lost.
					app.setTextureUnitState(getExpandedTUSArray(numSamplers, null));
				}
			}
		}
	}
	
	/**
	 * return an expanded version of previous, or an empty array with the given length
	 * if previous is null. its first elements are cloned from previous, the rest are newly
	 * created. these new textureunitstates are enabled for capabilities
	 */
	private static TextureUnitState[] getExpandedTUSArray(int size, TextureUnitState[] previous)
	{
		// E.g. size 3 with a previous of length 1: unit 0 is cloned, units 1 and 2 are new. Units
		// of previous beyond size are dropped.
		TextureUnitState[] newTus = new TextureUnitState[size];
		for (int i=0;i<size;i++) 
		{
			int preVLength = previous == null ? 0 : previous.length;
			// where the old array has a unit for this index, we add a clone of it
			if (previous != null && preVLength > i) 
			{
				newTus[i] = (TextureUnitState) previous[i].cloneNodeComponent(true);
			}
			// even if the old one is shorter, we still add new tus for the indices
			// that we can't reuse
			else 
			{
				newTus[i] = new TextureUnitState(null, null, null);
				newTus[i].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
			}
		}
		return newTus;		
	}
	
	
	//=========================================================================
	// static I/O methods
	//=========================================================================
	/**
	 * if the environment variable live_shader_folder is set to a folder, this
	 * folder will be used instead of the default shader folder /shaders/
	 */
	static final String SHADERS_FOLDER = "/shaders/";

	private static final Map<String,ShaderDefinition> s_shaderCache = new HashMap<>();
	
	
	private static ShaderDefinition getShaders(String programName,boolean forceCache)
	{
		// The path without extension is also the cache key, so a name read from the live folder
		// and the same name from resources are cached apart.
		String path = SHADERS_FOLDER + programName;

		// if the live_shader -environment variable is set, we take that
		// folder. this allows to 
		// a) change it without recompiling the app
		// b) read from files instead of resources so that the watcher can be used
		String test = System.getenv("live_shader_folder");
		if (test != null && !test.equals("") && !forceCache)
		{
			// The folder value is joined to the name as it is, e.g. /tmp/sh/ and PovItem give
			// /tmp/sh/PovItem.
			path = test + programName;
			Path folder = Paths.get(test);
			// The watch service is made once, for the folder seen by the first call. Only
			// modifications are watched, polled every 500 ms.
			if (s_watcher == null)
			{
				try
				{
					s_watcher = FileSystems.getDefault().newWatchService();
					s_watchKey = folder.register(s_watcher, StandardWatchEventKinds.ENTRY_MODIFY);
					RvPanelActionHelper.loopCall(RvManagedAppearance::updateLiveShaders, 500L);
				}
				catch (IOException e) { System.err.println("couldn't watch folder " + folder); }
			}
		}
		// Loading happens under the cache lock, so concurrent callers read each path once.
		synchronized (s_shaderCache)
		{
			ShaderDefinition ret = s_shaderCache.get(path);
			
			if (ret == null)
			{
				Rvlog.logger.debug("loading shaders from " + path);
				return createShaders(path,programName);
			}
			else { return ret; }
		}
	}

	private static ShaderDefinition createShaders(String path,String name)
	{
		ShaderDefinition ret = new ShaderDefinition(name);
		// The definition is cached before reading, so it stays cached even if the files are
		// missing or reading throws.
		s_shaderCache.put(path,ret);

		readShadersIntoDef(path, ret);

		return ret;
	}

	//======================================================================
	// watcher stuff
	//======================================================================
	private static WatchService s_watcher;
	private static WatchKey s_watchKey;

	private static void updateLiveShaders()
	{
		if (s_watchKey == null) return;
		List<ShaderDefinition> defs = new ArrayList<>();
		// if the environment variable was set, it has the same form as the folder
		// in project (ie. ends with a /)
		String parent = System.getenv("live_shader_folder");
		if (!parent.endsWith("/")) parent = parent + "/";

		for (WatchEvent<?> event : s_watchKey.pollEvents())
		{
			if (event.kind() == StandardWatchEventKinds.OVERFLOW) continue;
			WatchEvent<Path> ev = (WatchEvent<Path>)event;
			Path filename = ev.context();
			// E.g. PovItem.fs and PovItem.vs both map to the path of PovItem; defs makes several
			// events for one program reload it once.
			String path = parent + filename.toString().replace(".fs","").replace(".vs","");
			ShaderDefinition def = s_shaderCache.get(path);
			if (def != null && !defs.contains(def))
			{ defs.add(def); }
		}
		for (ShaderDefinition def : defs)
		{
			// Reading into the same definition object notifies its observers, which push the new
			// program to every spawned appearance.
			readShadersIntoDef(parent + def.programName, def);
		}
	}
	//======================================================================
	// loading and compiling
	//======================================================================

	private static void readShadersIntoDef(String path,ShaderDefinition def)
	{

		SourceCodeShader vertexShader = null;
		SourceCodeShader fragmentShader = null;

		// A missing file reads as an empty string and that shader is left out. With both missing,
		// the definition has no shaders and isValid is false.
		String vertex = readShader(path + ".vs");
		String fragment = readShader(path + ".fs");

		// we clear ours before loading any so that ones that are loaded again
		// are treated the same as new ones
		def.clearUniforms();
		if (!vertex.isEmpty())
		{
			vertexShader = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_VERTEX, vertex);
			// uniformRegex only finds declarations that start at the beginning of a line and end
			// with ; on the same line, in any letter case. Group 1 is the qualifier, 2 the type
			// with any brackets, 3 the name. E.g. uniform vec3 lightDir; gives uniform, vec3,
			// lightDir. An indented declaration isn't found.
			Matcher m = uniformRegex.matcher(vertex);
			while (m.find())
			{
				String name = m.group(3);
				String type = m.group(2);
				// in/out variables are only kept if they are builtin
				if (!(m.group(1).equals("out") && !name.startsWith("GL_")) &&
				    !(m.group(1).equals("in") && !name.startsWith("GL_")))
				{
					if (m.group(1).toLowerCase().equals("attribute"))
					{
						def.addAttributeName(name);
					}
					else def.addUniform(name, type);
				}
			}
		}
		if (!fragment.isEmpty())
		{
			fragmentShader = new SourceCodeShader(Shader.SHADING_LANGUAGE_GLSL, Shader.SHADER_TYPE_FRAGMENT, fragment);
			Matcher m = uniformRegex.matcher(fragment);
			while (m.find())
			{
				// Here an attribute is added as an array uniform, e.g. attribute vec4 x becomes
				// VEC4_.
				String qualifier = m.group(1);
				String type = m.group(2);
				String name = m.group(3);
				// the uniformValueOf-method replaces [..] with _ so that the enum will match
				// in/out variables are only kept if they are builtin
				if (!(qualifier.equals("out") && !name.startsWith("GL_")) &&
					    !(qualifier.equals("in") && !name.startsWith("GL_")))
				{
					// if we've found something that's qualified as attribute in the fragment shader
					// we assume it's some sort of array
					if (qualifier.toLowerCase().equals("attribute"))
					{ def.addUniform(name, type+"_"); }
					// currently we assume that the uniformtype is the same in all shader programs
					// and if not addUniform logs an error
					else def.addUniform(name, type);
				}
			}
		}

		// Only the shaders that were read go into the program, vertex before fragment.
		Shader[] shaders = Stream.of(vertexShader,fragmentShader).filter(Objects::nonNull).toArray(i -> new Shader[i]);
		def.setShaders(shaders);
	}

	/**
	 * handles errors that happen during compilation. is a public static method which can
	 * look at the root error object, calls the processError method on the corresponding Manager object
	 */
	public static void onCompileError(ShaderError error)
	{
		System.err.println(error);
		// getFor needs a non-null appearance here.
		ShaderAppearance app = error.getShaderAppearance();
		// the owner is taken from the user data of the appearance
		RvManagedAppearance mapp = getFor(app);
		if (mapp != null)
		{ mapp.processError(error); }
		else { Rvlog.logger.error("error in unmanaged shaderappearance"); }
	}

	/**
	 * called by the previous static processor method. logs the error and, if the
	 * details report an error, resets the shader name
	 */
	private void processError(ShaderError error)
	{
		error.getShaderProgram();
		Rvlog.logger.error(error.getErrorCode());
		Rvlog.logger.error(error.getErrorMessage());
		Rvlog.logger.error(error.getDetailMessage());
		boolean fallback = false;
		switch (error.getErrorCode())
		{
		// Only codes 1 to 5 and 7 can fall back, and only when the detail message contains error
		// in any letter case.
		case 1: case 2: case 3: case 4: case 5:
		case 7:
			fallback = error.getDetailMessage().toLowerCase().contains("error");
			break;
		default: fallback = false;
			break;
		}
		
		if (fallback)
		{
			// This only records an empty name, as setShaders describes.
			setShaders("");
		}
	}

	//==========================================================================
	// static helper methods
	//==========================================================================
	
	@SuppressWarnings("resource")
	private static String readShader(String path)
	{
		String ret = "";
		// The classpath resource is tried first, then the same path on the file system, where live
		// folder paths are found.
		InputStream stream = RvManagedAppearance.class.getResourceAsStream(path);
		try
		{
			if (stream == null)
			{
				File file = new File(path);
				file.getAbsolutePath();
				if (file.exists()) { stream = new FileInputStream(file); }
			}
			if (stream != null)
			{
				ret = IOUtils.toString(stream);
				stream.close();
			}
		}
		catch (IOException e) { Rvlog.logger.error("There was an error reading your shader"); }
		// Empty when neither exists or reading fails.
		return ret;
	}
	
	
	//=================================================================================
	// inner classes
	//=================================================================================
	private static class UniformDefinition
	{
		String name;
		UniformType type;

		public UniformDefinition(String name, UniformType type)
		{
			super();
			this.type = type;
			this.name = name;
		}
	}

	private static class ShaderDefinition extends Observable
	{
		public final ArrayList<UniformDefinition> uniforms;
		final String programName;
		
		private Shader[] shaders;
		private ShaderProgram shaderProgram;
		private int m_numSamplers;
		private String[] m_samplerNames = new String[0];
		/** the names of the vertex attributes */
		private String[] m_vaNames = new String[0];

		public ShaderDefinition(String programName)
		{
			super();
			uniforms = new ArrayList<>();
			this.programName = programName;
		}

		public void addAttributeName(String name)
		{
			// Duplicates are not filtered.
			String[] newNames = Arrays.copyOf(m_vaNames, m_vaNames.length+1);
			newNames[m_vaNames.length] = name;
			m_vaNames = newNames;
		}

		public String[] samplerNames() { return m_samplerNames; }

		public ShaderAttributeSet shaderAttributeSetClone()
		{
			ShaderAttributeSet ret = new ShaderAttributeSet();
			for (UniformDefinition entry : uniforms)
			{
				String name = entry.name;
				UniformType type = entry.type;

				ShaderAttribute attribute = type.createUniform(name);
				ShaderAttributeObject attributeObject = (ShaderAttributeObject)attribute;
				if (attributeObject != null) { attributeObject.setCapability(ShaderAttributeObject.ALLOW_VALUE_WRITE); }
				ret.put(attribute);
			}
			return ret;
		}

		public String[] getUniformNames()
		{
			int size = uniforms.size();
			String[] ret = new String[size];
			for (int i = 0; i < size; i++)
			{
				ret[i] = uniforms.get(i).name;
			}
			return ret;
		}


		public UniformType getUniformType(String name)
		{
			for (UniformDefinition def : uniforms)
			{
				if (def.name.equals(name)) { return def.type; }
			}
			return null;

		}

		public void setShaders(Shader[] shaders)
		{
			this.shaders = shaders;
			String[] attrNames = getUniformNames();
			shaderProgram = new GLSLShaderProgram();

			// All uniform names, GL_ bindings included, go to the program.
			shaderProgram.setShaderAttrNames(attrNames);
			// Samplers are numbered in declaration order, vertex shader first. E.g. uniforms tex
			// (sampler2D), color (vec4), mask (sampler2D) give tex 0, mask 1 and 2 samplers.
			int samplerID = 0;
			List<String> names = new ArrayList<>();
			for (UniformDefinition entry : uniforms)
			{
				String name = entry.name;
				UniformType type = entry.type;
				ShaderAttribute attribute = type.createUniform(name);
				ShaderAttributeObject attributeObject = (ShaderAttributeObject)attribute;
				if (attributeObject != null
						&& (type == UniformType.SAMPLER2D
						|| type == UniformType.SAMPLER2DARRAY))
				{
					attributeObject.setValue(samplerID);
					samplerID++;
					names.add(name);
				}
			}
			shaderProgram.setShaders(shaders);
			shaderProgram.setVertexAttrNames(m_vaNames);
			m_numSamplers = samplerID;
			m_samplerNames = new String[names.size()];
			for (int i = 0; i < names.size(); i++)
			{
				String name = names.get(i);
				m_samplerNames[i] = name;
			}
			
			// Observable notifies nobody unless setChanged comes first.
			setChanged();
			notifyObservers();
		}

		public boolean isValid()
		{
			if (shaders == null || shaders.length <= 0) { return false; }
			else return true;
		}

		void clearUniforms()
		{
			uniforms.clear();
			m_vaNames = new String[0];
		}

		public UniformType addUniform(String name, String representation)
		{
			// The representation is uppercased first, so vec3 maps to VEC3. The first type seen
			// for a name stays. A repeat with the same type is ignored; a different one is only
			// logged. The parsed type is returned, not necessarily the stored one.
			UniformType ret = UniformType.uniformValueOf(representation.toUpperCase());
			UniformType prev = this.getUniformType(name);
			// if the previous wasn't defined yet, we'll put it
			if (prev == null) { this.uniforms.add(new UniformDefinition(name, ret)); }
			// if it was different, we don't change anything
			else if (prev != ret) { Rvlog.logger.error("multiple definition of uniform : " + name); }
			return ret;
		}

		public int getNumSamplers() { return m_numSamplers; }

		Runnable m_notifyRunnable = () -> super.notifyObservers();
		
		@Override
		public void notifyObservers()
		{
			super.notifyObservers();
		}
	}
	
	//======================================================================
	// some helper methods 
	//======================================================================
	
	private final Observer m_defObserver = new Observer()
	{
		@Override
		public void update(Observable o, Object arg)
		{
			// Notifications from a definition this instance no longer uses are ignored.
			if (o == m_shaderDefinition)
			{
				updateDefinition();
			}
			
		}
	};


	/** as soon as we have a nontrivial shaderdefition and it's valid*/
	public boolean isShaded()
	{
		if (m_shaderDefinition != null && m_shaderDefinition.isValid()) return true;
		else return false;
	}
	
	//==========================================================================
	// static final fields
	//==========================================================================
	private static final Pattern uniformRegex = Pattern.compile("^(uniform|attribute|in|out)\\s+([\\w\\[\\]]+)\\s+(\\w+).*;.*$",Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	/**
	 * This block must stay below s_shaderCache, the watcher fields and uniformRegex. Static
	 * initializers run in text order, and getShaders uses all of them. DEFAULT can be built
	 * further up only because its empty name makes the constructor skip getShaders.
	 */
	static
	{
		// preload these shaders
		String[] shaderDefs = {"MipmappedPov","PovItem","AnnotationItem"};
		for (String name : shaderDefs)
		{ getShaders(name,false);}
	}
}
