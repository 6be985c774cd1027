package pov.panoramic;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TriangleStripArray;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point2i;
import org.jogamp.vecmath.TexCoord2f;
import org.jogamp.vecmath.Tuple2i;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.POVMipmapBlock;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.Resource;
import resource.ResourceManager;
import resource.TextureResource;

import rv3D.NotNull;

import tuples.Points;
import tuples.Vectors;

import util.appearance.RvManagedAppearance;
import util.logging.Rvlog;

/**
 * A mipmapped block of a panoramic sphere.
 */
public class RvPanoramicMipmappingBlock extends POVMipmapBlock implements IOwner<Texture>
{
	private static final double TWO_PI = 2. * Math.PI;

	/**
	 * How to subdivide a slice of spherical texture. Increase if your spheres are too polygonal. Decrease if
	 * you have performance issues.
	 */
	private static final int MINIMUM_TOTAL_QUADS = 50;
	private static final int BLOCK_SUBDIV = 3;

	/** Should we cache the geometry ? */
	private static final boolean CACHE_GEOMETRY = true;

	/** Should we add a colored pattern to debug vertex attributes ? */
	private static final boolean DEBUG_APPEARANCE = false;

	/**
	 * Panorama-specific uniform value setters.
	 */
	protected final RvManagedAppearance.AttributeSetter m_fAmplitudeSetter;
	protected final RvManagedAppearance.AttributeSetter m_fDoDepthSetter;
	protected final RvManagedAppearance.AttributeSetter m_fFOVSetter;
	protected final RvManagedAppearance.AttributeSetter m_iv2FrameSizeSetter;
	protected final RvManagedAppearance.AttributeSetter m_fNearClipSetter;
	protected final RvManagedAppearance.AttributeSetter m_fFarClipSetter;

	/**
	 * Texture indexes.
	 */
	static final int TEXT_INDEX_COLOR = 0;
	static final int TEXT_INDEX_DEPTH = 1;
	static final int TEXT_INDEX_HIRESCOLOR = 2;
	static final int TEXT_INDEX_MASK_Z = 3;
	static final int TEXT_INDEX_PATCH_COLOR_Z = 4;
	static final int TEXT_INDEX_PATCH_DEPTH_Z = 5;

	/**
	 * Our grid coordinates, used to locate the high resolution mipmap.
	 */
	private int m_latIndex;
	private int m_longIndex;

	/** A hashmap caching our top-level geometries. */
	private final static HashMap<BlockRep, Geometry> s_geometryCache = new HashMap<>();

	/** The high-def texture we use in this block. */
	private TextureResource m_highResResource;

	/** The radius of this sphere slice. */
	private final float m_radius;

	/** The shape node bearing our geometry. */
	private final Shape3D m_shape;

	/** Image type for the high res part. */
	private LocImageType m_imgType;

	public TextureResource getHighResResource()
	{
		// The resource is resolved once and reused. While the locator has no panorama pack it
		// stays null and is looked up again on the next call.
		if (m_highResResource != null) {
			return m_highResResource;
		}
		final RvPanoResourcePack packPano = m_parent.getLocator().getPackPano();
		if ((packPano != null)) {
			// With multi mipmaps every block reads the UHD set, whatever this block's image type.
			// The mipmap is addressed longitude first.
			LocImageType type = packPano.isMipMapMulti() ? LocImageType.UHD : m_imgType;
			LocatorSourceDescriptor des = packPano.describe(type.mipMap(m_longIndex, m_latIndex));
			// addOwner registers this block as an owner, and release() hands it back with
			// freeFrom.
			m_highResResource = ResourceManager.DEFAULT //
					.getTexture(ImageDescriptor.create(des)) //
					.addOwner(this);
		}
		return m_highResResource;
	}

	/**
	 * Construct a block of the sphere.
	 * @param parent
	 * @param iLat
	 * @param iLong
	 * @param geom
	 * @param isSecondHalf
	 * @param radius
	 * @param imgType
	 */
	private RvPanoramicMipmappingBlock(PanoramicPovBranchGroup parent,
			int iLat, int iLong, Geometry geom, boolean isSecondHalf, float radius,
			LocImageType imgType)
	{
		super("MipMappedPov", parent);

		m_radius = radius;
		m_imgType = imgType;

		/**
		 * Retrieve our panorama-specific uniform value setters.
		 */
		m_fAmplitudeSetter = m_manager.geUniformValueSetter(m_appearance, "u_fAmplitude", Float.class);
		m_fDoDepthSetter = m_manager.geUniformValueSetter(m_appearance, "u_fDoDepth", Float.class);
		m_fFOVSetter = m_manager.geUniformValueSetter(m_appearance, "u_fFOV", Float.class);
		m_iv2FrameSizeSetter = m_manager.geUniformValueSetter(m_appearance, "u_iv2FrameSize", Point2i.class);
		m_fNearClipSetter = m_manager.geUniformValueSetter(m_appearance, "u_fNearClip", Float.class);
		m_fFarClipSetter = m_manager.geUniformValueSetter(m_appearance, "u_fFarClip", Float.class);

		/*
		 * Sets the default values of our uniform values.
		 */
		m_fAmplitudeSetter.setAnyway(0.f);
		// setAnyway pushes the value even when unchanged, so the shader starts from known zeros.
		// updateUniforms later pushes only changes.
		m_fDoDepthSetter.setAnyway(0.f);
		m_fFOVSetter.setAnyway(0.f);
		m_iv2FrameSizeSetter.setAnyway(new Point2i(0, 0));
		m_fNearClipSetter.setAnyway(0.f);
		m_fFarClipSetter.setAnyway(0.f);

		/**
		 * Attach the shape to our root.
		 */
		m_shape = new Shape3D(geom);
		m_shape.setAppearance(m_appearance);
		root.addChild(m_shape);

		/**
		 * State and status updating.
		 */
		m_latIndex = iLat;
		m_longIndex = iLong;

		/**
		 * Rotate a quarter turn around Y and scale to the sphere radius.
		 */
		Transform3D t = new Transform3D();
		// rotY resets the whole matrix, so it must come before setScale, which keeps the rotation
		// and replaces only the scale.
		t.rotY(Math.PI * .5);
		t.setScale(radius);
		root.setTransform(t);
	}

	@Override
	public void updateUniforms(Float doDepth, Float fov, Float backClip,
			Float frontClip, Tuple2i sizeT, Float fAmplitude)
	{
		super.updateUniforms(doDepth, fov, backClip, frontClip, sizeT, fAmplitude);
		m_fAmplitudeSetter.setIfDifferent(fAmplitude);
		m_fDoDepthSetter.setIfDifferent(doDepth);
		m_fFOVSetter.setIfDifferent(fov);
		m_iv2FrameSizeSetter.setIfDifferent(sizeT);
		// The near clip comes from frontClip and the far clip from backClip.
		m_fNearClipSetter.setIfDifferent(frontClip);
		m_fFarClipSetter.setIfDifferent(backClip);
	}

	public void attachUnitStates( //
			Map<PanoramicPovBranchGroup.PanoTextureType, TextureResource> textures)
	{
		// Index TEXT_INDEX_HIRESCOLOR is left out, because setHighRes and release manage that
		// unit.
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_COLOR,
				getTextureResource(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_INDEX_COLOR));
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_DEPTH,
				getTextureResource(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_INDEX_DEPTH));
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_MASK_Z,
				getTextureResource(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_INDEX_MASK_Z));
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_PATCH_COLOR_Z,
				getTextureResource(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_INDEX_PATCH_COLOR_Z));
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_PATCH_DEPTH_Z,
				getTextureResource(textures, PanoramicPovBranchGroup.PanoTextureType.TEXT_INDEX_PATCH_DEPTH_Z));
	}

	private TextureResource getTextureResource(
			Map<PanoramicPovBranchGroup.PanoTextureType, TextureResource> textures,
			PanoramicPovBranchGroup.PanoTextureType typeTexture)
	{
		// A missing or not yet ready texture falls back to the transparent texture, so the unit is
		// still bound.
		final TextureResource resource = textures.get(typeTexture);
		if ((resource != null) && resource.isReady())
		{
			return resource;
		}
		return TextureResource.getTransparent();
	}

	/**
	 * Attempts to update this block according to a given status, in order to update the state of the block by
	 * ensuring there is a suitable Texture attached to the GPU.
	 */
	@Override
	public void updateHighResState(@NotNull final State state)
	{
		Objects.requireNonNull(state);
		if ((m_appearance == null) || m_released)
		{
			return;
		}

		/**
		 * Nothing has changed.
		 */
		if (state == m_state)
		{
			// Repeating the current state does not restart loading or the tween.
			return;
		}

		/**
		 * Register this new state.
		 */
		m_state = state;

		/**
		 * State logic.
		 */
		switch (m_state)
		{
			/**
			 * If we need to be hidden.
			 */
			case HIDDEN:
			{
				/**
				 * Blend back to the low-resolution texture set.
				 */
				setHighRes(null);
				return;
			}

			case SHOWN:
			{
				/**
				 * High resolution texture usage is flagged as unavailable.
				 */
				m_isTextureOk = false;

				/**
				 * Make sure the proper resources are attached.
				 */
				final TextureResource hiResResource = getHighResResource();
				if ((hiResResource == null) || hiResResource.isReady())
				{
					setHighRes(hiResResource);
				}
				else
				{
					// onLoad runs when the load completes, possibly after the state has changed,
					// so it checks the state again.
					hiResResource.loadAsync().thenAccept(this::onLoad);
				}

				return;
			}

			/**
			 * In debug mode, show the placeholder texture.
			 */
			case DEBUG:
			{
				setHighRes(PanoramicPovBranchGroup.placeHolderTex);
				return;
			}

			default:
				break;
		}
	}

	@Override
	public synchronized void release()
	{
		/**
		 * Free the texture resource we've been using.
		 */
		m_released = true;
		// m_released is set first, so later updateHighResState and setHighRes calls return early.
		m_manager.free(m_appearance);
		if (m_highResResource != null)
		{
			m_highResResource.freeFrom(this);
		}
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_HIRESCOLOR, null);
	}

	/**
	 * Prepares and returns the block for this sphere section, reusing cached geometry when possible.
	 * @param parent
	 * @param nBlockX
	 * @param nBlockY
	 * @param nBlocks
	 * @param sphereRadius
	 * @param imgType
	 * @return
	 */
	public static RvPanoramicMipmappingBlock create(PanoramicPovBranchGroup parent,
			final int nBlockX, final int nBlockY, final int nBlocks,
			final float sphereRadius, LocImageType imgType)
	{
		/** The number of block-wise subdivisions on a quad. */
		final int subdivBlock = Math.max(BLOCK_SUBDIV, (int) Math.ceil(MINIMUM_TOTAL_QUADS / nBlocks));

		// subdivBlock uses integer division before Math.ceil, so nBlocks of 8 gives 50 / 8 = 6
		// rows and columns, while nBlocks of 20 gives 2, which is raised to BLOCK_SUBDIV (3). An
		// nBlocks of 0 throws ArithmeticException.
		final BlockRep r = new BlockRep(nBlockX, nBlockY, nBlocks, subdivBlock);

		Geometry geom = null;
		// The cache key holds no radius. Geometry is built on a unit sphere and the constructor's
		// transform scales it, so one Geometry instance is shared by every block with the same key
		// and must not be modified for a single block.
		if (s_geometryCache.containsKey(r))
		{
			geom = s_geometryCache.get(r);
		}
		else
		{
			geom = createGeometry(r);
		}

		// The longitude index is mirrored. With nBlocks 4, nBlockX 0 maps to 7 and nBlockX 7 maps
		// to 0. The cache key above keeps the unmirrored nBlockX, and getHighResResource looks up
		// the mipmap with the mirrored value.
		return new RvPanoramicMipmappingBlock(parent, nBlockY, 2 * nBlocks - 1 - nBlockX, geom,
				nBlockX >= nBlocks, sphereRadius, imgType);
	}

	/**
	 * Prepare a grid of quads as triangle strips, and cache it.
	 * @param r
	 * @return
	 */
	private static Geometry createGeometry(final BlockRep r)
	{
		final int subdiv = r.gridSubdivisions;
		/**
		 * Compute a couple of indices.
		 */
		final int verticesPerStrip = 2 + (2 * subdiv);
		// Each row is one strip with 2 vertices per column boundary. With subdiv 3 that is 8
		// vertices per strip and 24 in total.
		final int[] stripCounts = new int[subdiv];
		Arrays.fill(stripCounts, verticesPerStrip);

		/**
		 * Geometry generation: one strip per row, each with two vertices per column.
		 */
		final int vertexFormat = GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2
				| GeometryArray.COLOR_3;

		final int numVertices = verticesPerStrip * subdiv;
		// Texture units 0 and 1 read coordinate set 0, the position on the whole panorama. Unit 2
		// (TEXT_INDEX_HIRESCOLOR) reads set 1, which runs from 0 to 1 across this block only, so
		// the high-resolution mipmap covers exactly one block.
		final int[] textCoordSetMap = { 0, 0, 1 };
		final int textCoordSetCount = 2;

		/**
		 * Start position and extent of this block on the sphere texture.
		 */
		final double startRotationX = r.longitudeInt / (2.0 * r.numberVerticalSubdivisions);
		// Longitude spans 2N blocks and latitude spans N. With N 4, longitude 3 and latitude 1,
		// the block starts at 0.375 of a turn and at 0.75 on the vertical axis, and covers 0.25
		// vertically.
		final double startRotationY = 1.0 - (double) r.latitudeInt / r.numberVerticalSubdivisions;
		final double rotationToCover = 1.0 / r.numberVerticalSubdivisions;

		/**
		 * These are recycled in the nested loop to prevent useless GC.
		 */
		Points.Point3d coordinate = new Points.Point3d();
		Vectors.Vector3f normal = new Vectors.Vector3f();
		TexCoord2f texCoord0 = new TexCoord2f();
		TexCoord2f texCoord1 = new TexCoord2f();
		final TriangleStripArray ret = //
				new TriangleStripArray(numVertices, vertexFormat, textCoordSetCount, textCoordSetMap,
						stripCounts);

		double rotationY = startRotationY;
		// A rotationY of 1 gives -π/2 (y = -1) and 0 gives π/2 (y = 1). The absolute cosine below
		// keeps the horizontal radius non-negative.
		double angleY = (Math.PI * .5) - (rotationY * Math.PI);
		double sinLat = Math.sin(angleY);
		double cosLat = Math.cos(angleY);

		Color3f[] colors = new Color3f[] { //
				new Color3f(1, 0, .5f), //
				new Color3f(0, 1, .5f), //
				new Color3f(0, .5f, 1), //
				new Color3f(.5f, 1, 0), //
		};
		int coordIndex = 0;

		float[] dbgUp = new float[subdiv + 1];
		float[] dbgDown = new float[subdiv + 1];

		for (int j = 1; j <= subdiv; j++)
		{
			final double prevRotationY = rotationY;
			final double prevAngleY = angleY;
			/**
			 * Keep the previous row's trigonometry.
			 */
			final double prevSinLat = sinLat;
			final double prevCosLat = cosLat;

			/**
			 * Move down one row.
			 */
			rotationY = startRotationY - j * rotationToCover / subdiv;
			angleY = (Math.PI * .5) - (rotationY * Math.PI);
			sinLat = Math.sin(angleY);
			cosLat = Math.cos(angleY);

			for (int i = 0; i <= subdiv; i++)
			{
				// The horizontal step is half the vertical one, so a block spans 1/(2N) of a turn,
				// matching the 2N longitude blocks.
				final double rotationX = startRotationX + (i * .5 * rotationToCover / subdiv);
				final double angleX = TWO_PI * rotationX;
				final double sinLong = Math.sin(angleX);
				final double cosLong = Math.cos(angleX);

				/**
				 * Computes the first 3D point.
				 */
				
				coordinate.set((sinLong * Math.abs(cosLat)), sinLat,
						-(cosLong * Math.abs(cosLat)));
				// Normals are the negated unit position, so they point toward the sphere centre.
				normal.set((float) -coordinate.x, (float) -coordinate.y, (float) -coordinate.z);

				/** Texture coordinates. */
				texCoord0.x = (float) rotationX;
				texCoord0.y = 1.f - (float) rotationY;

				if (j == 1)
					dbgDown[i] = texCoord0.x;
				if (j == subdiv)
					dbgUp[i] = texCoord0.x;

				texCoord1.x = (float) i / (subdiv);
				texCoord1.y = (float) j / (subdiv);

				// Colours cycle by vertex index, so adjacent vertices get different colours.
				Color3f color = colors[coordIndex % colors.length];

				/**
				 * Defines the first coordinate elements.
				 */
				try
				{
					// A failed set is only logged at debug level. That vertex keeps its default
					// values and the loop continues.
					ret.setNormal(coordIndex, normal);
					ret.setCoordinate(coordIndex, coordinate);
					ret.setTextureCoordinate(0, coordIndex, texCoord0);
					ret.setTextureCoordinate(1, coordIndex, texCoord1);
					ret.setColor(coordIndex, color);
				}
				catch (Exception e)
				{
					Rvlog.logger.debug(Rvlog.toString(e));
				}

				/*
				 * Prepare for the next coordinate elements.
				 */
				coordIndex++;

				// Each column emits the current row, then the previous row. Swapping the pair
				// reverses the winding of every triangle in the strip.
				coordinate.set((sinLong * Math.abs(prevCosLat)), prevSinLat,
						-(cosLong * Math.abs(prevCosLat)));
				normal.set((float) -coordinate.x, (float) -coordinate.y, (float) -coordinate.z);
				/**
				 * Same x texture coordinate, y from the previous row.
				 */
				texCoord0.y = 1.f - (float) prevRotationY;

				texCoord1.y = (float)(j - 1.) / (subdiv);
				color = colors[(coordIndex) % colors.length];
				
				/**
				 * Defines the second coordinate elements.
				 */
				try
				{
					ret.setNormal(coordIndex, normal);
					ret.setCoordinate(coordIndex, coordinate);
					ret.setTextureCoordinate(0, coordIndex, texCoord0);
					ret.setTextureCoordinate(1, coordIndex, texCoord1);
					ret.setColor(coordIndex, color);
				}
				catch (Exception e)
				{
					Rvlog.logger.debug(Rvlog.toString(e));
				}

				/*
				 * Prepare for the next triangle set.
				 */
				coordIndex++;
			}
		}

		// The static map gains one entry per distinct key and nothing here removes entries.
		s_geometryCache.put(r, ret);

		return ret;
	}

	@Override
	public void scaleColors(float min, float max, float brightness, float contrast,
			float saturation)
	{
		m_manager.setUniformValue(m_appearance, "u_fIntensityMin", min, false);
		m_manager.setUniformValue(m_appearance, "u_fIntensityMax", max, false);
		m_manager.setUniformValue(m_appearance, "u_fBrightness", brightness, false);
		m_manager.setUniformValue(m_appearance, "u_fContrast", contrast, false);
		m_manager.setUniformValue(m_appearance, "u_fSaturation", saturation, false);
	}

	/**
	 * Mixes in the high resolution texture with the background by making sure the textures are ready.
	 */
	public void setHighRes(TextureResource res)
	{
		/**
		 * Nothing to do for a block that is not set up or already released.
		 */
		if ((m_appearance == null) || m_released)
		{
			return;
		}

		/**
		 * First, we need to make sure the texture is available.
		 */
		if ((res == null) || !res.isReady())
		{
			/**
			 * High resolution texture usage is flagged as unavailable.
			 */
			m_isTextureOk = false;

			/**
			 * Immediately get rid of the high-resolution texture: set the age back to zero and the alpha
			 * fully transparent.
			 */
			m_gotMyTextureAt = 0;
			// The mix is reset at once, without a tween, so no blend of the old texture remains.
			m_fHighTexMix.setAnyway(0.f);

			/**
			 * Replace the bound texture with a (neutral) transparent texture.
			 */
			m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_HIRESCOLOR, TextureResource.getTransparent());
			return;
		}

		m_isTextureOk = true;

		/**
		 * It is. Adjusts the texture attributes.
		 */
		adjustTextureAttributes(res.getIfReady());
		// Attributes are adjusted before binding, and the tween starts only after the texture is
		// bound.
		m_manager.setTextureAtIndex(m_appearance, TEXT_INDEX_HIRESCOLOR, res);

		/**
		 * Starts the tween.
		 */
		startTween();
	}

	@Override
	public boolean stillNeedsData(Resource<? extends Texture> res)
	{
		/**
		 * Does it make sense to continue processing the texture ?
		 */
		if ((m_state == State.HIDDEN) || !root.isLive())
		{
			return false;
		}

		/**
		 * Does the block still need this texture resource ? No more checks, we are only concerned with the high resolution texture.
		 */
		if ((res == null) || !res.equals(m_highResResource))
		{
			// Returning false tells the caller this block no longer wants the data: it is hidden,
			// detached from a live scene, or the resource is not its current high-resolution
			// texture.
			return false;
		}

		return true;
	}

	/**
	 * Tells the shader whether the given patch texture exists.
	 * @param eTxt
	 * @param bExists
	 */
	public void setPatchExists(@NotNull PanoramicPovBranchGroup.PanoTextureType eTxt, boolean bExists)
	{
		// The shader flags are floats, 1 for present and 0 for absent.
		float val = bExists ? 1.f : 0.f;

		switch (eTxt)
		{
			case TEXT_INDEX_MASK_Z:
				m_manager.setUniformValue(m_appearance, "u_fHasMaskZ", val, false);
				break;
			case TEXT_INDEX_PATCH_COLOR_Z:
				m_manager.setUniformValue(m_appearance, "u_fHasPatchColor", val, false);
				break;
			case TEXT_INDEX_PATCH_DEPTH_Z:
				m_manager.setUniformValue(m_appearance, "u_fHasPatchDepth", val, false);
				break;
			default:
				// Only the mask and the two patch textures have an existence flag, so other types
				// only log.
				Rvlog.logger.error("setPatchExists failed.");
				break;
		}
	}

	/**
	 * Sets whether patches are shown in RGB.
	 * @param bColor
	 */
	public void setPatchModeRGB(boolean bColor)
	{
		m_manager.setUniformValue(m_appearance, "u_fShowPatchRGB", bColor ? 1.f : 0.f, false);
	}

	private void onLoad(final Texture texture)
	{
		/**
		 * Reload only if relevant.
		 */
		if (m_state == State.SHOWN)
		{
			// The block may have been released while loading, and setHighRes ignores released
			// blocks.
			setHighRes(getHighResResource());
		}
	}

	/**
	 * Stores the geometry creation and caching parameters.
	 */
	private static class BlockRep
	{
		/** In order to save memory, we use bytes instead of ints in this rep. */
		public final byte longitudeInt;
		public final byte latitudeInt;
		public final byte gridSubdivisions;
		public final byte numberVerticalSubdivisions;

		public BlockRep(byte longitudeInt, byte latitudeInt, byte nbLatitudeSubdivisions,
				byte gridSubdivisions)
		{
			assert nbLatitudeSubdivisions <= 128;
			assert latitudeInt < nbLatitudeSubdivisions;
			assert longitudeInt < nbLatitudeSubdivisions * 2;
			this.latitudeInt = latitudeInt;
			this.longitudeInt = longitudeInt;
			this.numberVerticalSubdivisions = nbLatitudeSubdivisions;
			this.gridSubdivisions = gridSubdivisions;
		}

		public BlockRep(int longitudeInt, int latitudeInt, int nbLatitudeSubdivisions,
				int gridSubdivisions)
		{
			assert nbLatitudeSubdivisions <= 128;
			assert latitudeInt < nbLatitudeSubdivisions;
			assert longitudeInt < nbLatitudeSubdivisions * 2;
			assert gridSubdivisions <= 256;
			// The casts keep the low 8 bits of each value, and keys compare and hash those stored
			// bytes.
			this.latitudeInt = (byte) latitudeInt;
			this.longitudeInt = (byte) longitudeInt;
			this.numberVerticalSubdivisions = (byte) nbLatitudeSubdivisions;
			this.gridSubdivisions = (byte) gridSubdivisions;
		}

		public boolean equals(BlockRep other)
		{
			if ((other.latitudeInt == latitudeInt) && //
					(other.longitudeInt == longitudeInt) && //
					(other.gridSubdivisions == gridSubdivisions) && //
					(other.numberVerticalSubdivisions == numberVerticalSubdivisions))
			{
				return true;
			}
			return false;
		}

		/** Needed so the geometry cache can find equal keys. */
		@Override
		public boolean equals(Object obj)
		{
			return (obj instanceof BlockRep) && equals((BlockRep) obj);
		}

		@Override
		public int hashCode()
		{
			// Each byte is sign-extended before shifting, so values below 128 pack into one byte
			// each. For example, grid 6, vertical 4, longitude 7 and latitude 2 give 0x06040702.
			return (gridSubdivisions << 24) | //
					(numberVerticalSubdivisions << 16) | //
					(longitudeInt << 8) | //
					(latitudeInt);
		}
	}
}
