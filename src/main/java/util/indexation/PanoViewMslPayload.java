package util.indexation;

import app.HeavyMslPayload;

import pov.RvLocator;
import pov.panoramic.RvPanoResourcePack;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

public class PanoViewMslPayload extends ViewMslPayload {

	public PanoViewMslPayload(@Nullable LocResourceKey keyLoc, @Nullable ViewMslPayload nodePartner) {
		// Starts with the empty range 0..0.
		this(keyLoc, nodePartner, 0, 0);
	}
	
	public PanoViewMslPayload(@Nullable LocResourceKey keyLoc, @Nullable ViewMslPayload nodePartner, long iMin, long iMax) {
		super(keyLoc, nodePartner, iMin, iMax);
	}

	public PanoViewMslPayload(@NotNull PanoViewMslPayload pSrc) {
		super(pSrc);
	}

	@Override
	public PanoViewMslPayload cloneSelf() {
		return new PanoViewMslPayload(this);
	}
	
	@Override
	public boolean isMipMapMulti() {
		RvLocator loc = getLocator();
		LocResourceKey key = getKeyLoc();
		// False whenever the locator or key is missing; otherwise both the locator must be UHD and
		// the key multi.
		return loc != null && key != null && loc.isUHD() && key.isMipMapMulti();
	}
	
	@Override
	@NotNull
	public BlockType getBlockType() {
		return BlockType.VIEW;
	}
	/**
	 * Creates the partner view below the heavy payload's node and links it to this view.
	 * @return	The created partner view
	 */
	@Override
	public ViewMslPayload spawnHeavyNode(HeavyMslPayload payloadHeavy) {
		
		// The partner shares this view's key and points back to this view. payloadHeavy must be
		// non-null, since its node receives the partner.
		m_payloadPartner = new PanoViewMslPayload(getKeyLoc(), this);
		// Only the top nodes need to be included with the light node:
		payloadHeavy.getNodeMsl().addChild(m_payloadPartner);
		m_payloadPartner.init(this);
		return m_payloadPartner;
	}

	@Override
	public IRvPropertyProvider getProvider() {
		return getLocator();
	}

	@Override
	public RvPanoResourcePack getPack() {
		RvLocator loc = getLocator();
		// Null when no locator is attached.
		return loc == null ? null : loc.getPackPano();
	}

}
