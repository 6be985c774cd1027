/*
 * Displays a geometry whose texture loads in the background. The constructor builds an appearance,
 * sets it fully transparent with an empty texture slot, registers the shape as an owner of the
 * texture resource and starts an asynchronous load. When the load completes, whenTextureReady
 * tunes the texture, removes the transparency and binds the resource to slot 0. stillNeedsData
 * lets the resource ask whether this owner still wants the texture.
 */
package app.site;

import java.util.Objects;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Texture;
import org.jogamp.java3d.TransparencyAttributes;

import resource.IOwner;
import resource.Resource;
import resource.TextureResource;

import rv3D.NotNull;

import util.appearance.RvManagedAppearance;
import util.logging.Rvlog;

class ManagedShape extends Shape3D implements IOwner<Texture>{
	/**
	 * Field initialisers run after the super constructor, so this captures the appearance spawned
	 * in the constructor's super call and fails fast if there is none.
	 */
	private final Appearance  m_app = Objects.requireNonNull(getAppearance());
	private final TextureResource m_resource;
	
	public ManagedShape(@NotNull GeometryArray g, @NotNull TextureResource res, @NotNull Canvas3D context) {
		super(g, RvManagedAppearance.DEFAULT.spawn(context));
		// Java 3D only allows capability bits to be set before an object is live, and both
		// attributes are rewritten later when the texture arrives.
		m_app.setCapability(Appearance.ALLOW_TEXTURE_WRITE);
		m_app.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
		// A transparency value of 1 hides the shape completely, so nothing is visible until a
		// texture is bound.
		m_app.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.FASTEST, 1));
		m_resource = Objects.requireNonNull(res);
		RvManagedAppearance.DEFAULT.setTextureAtIndex(m_app, 0, null);

		// Registering as owner before loading lets the resource consult stillNeedsData; the
		// callback fires only once the load has completed normally.
		this.m_resource.addOwner(this).loadAsync().thenAccept(this::whenTextureReady);
	}

	private void whenTextureReady(@NotNull Texture t) {
		try {
			if (!t.isLive()) {
				// boundary modes and filters can only be set before the texture is live
				t.setBoundaryModeS(Texture.CLAMP_TO_EDGE);
				t.setBoundaryModeT(Texture.CLAMP_TO_EDGE);
				t.setMagFilter(Texture.LINEAR_SHARPEN_RGB);
				t.setMinFilter(Texture.BASE_LEVEL_LINEAR);
			}
			// Clearing the attributes undoes the full transparency set in the constructor.
			m_app.setTransparencyAttributes(null);
			RvManagedAppearance.DEFAULT.setTextureAtIndex(m_app, 0, m_resource);
		} catch (Exception e) {
			// Any failure while configuring or binding is only logged, and the shape then stays
			// transparent.
			Rvlog.logger.debug("error creating mipmap for map view :" + Rvlog.toString(e));
		}
	}

	@Override public boolean stillNeedsData(Resource<? extends Texture> res) {
		// The shape wants the texture only while its appearance is attached to a live scene graph.
		return this.getAppearance().isLive();
	}
}
