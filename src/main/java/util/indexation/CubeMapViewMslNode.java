/*
 * Cubemap view payload that ties a ViewMslPayload to one cube face. It tags itself with the
 * VIEW_CUBEMAP block type and takes its property provider and cubemap pack from its locator.
 */
package util.indexation;

import app.HeavyMslPayload;

import pov.LocatorSourceDescriptor;
import pov.cubemap.RvCubeMapResourcePack;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

/**
 *  MSL node as listener for a cubemap pack.
 *  Side/face specific and node-dependent info.
 *  Is Mip-map capable.
 */
public class CubeMapViewMslNode extends ViewMslPayload{

    //********************************************** Construction *****************************************

    public CubeMapViewMslNode(@Nullable final LocResourceKey keyLoc, final ViewMslPayload nodePartner) {
        super(keyLoc, nodePartner);
        // A null key is accepted without checks. A non-null key must name a cube face and must not
        // be a mip-map key, or an IllegalArgumentException is thrown.
        if (keyLoc != null) {
            if (keyLoc.side() == LocatorSourceDescriptor.Projection.PANORAMIC || keyLoc.isMipMap())
                throw new IllegalArgumentException("Cubemap view requires a cubemap key (not panoramic)!");
        }
    }
    public CubeMapViewMslNode(@NotNull CubeMapViewMslNode pSrc){
        super(pSrc);
    }

    @Override
    public CubeMapViewMslNode cloneSelf() {
        return new CubeMapViewMslNode(this);
    }

    public LocatorSourceDescriptor.Projection getSide() {
        return getKeyLoc().side();
    }

    @Override public boolean isMipMapMulti() {
        // True only when the locator is UHD and the key also asks for multiple mip-map levels.
        return getLocator().isUHD() && getKeyLoc().isMipMapMulti();
    }

    @Override
    public ViewMslPayload spawnHeavyNode(HeavyMslPayload pHeavy) {
        // Creates the partner with the same key and this node as its partner, and stores it in
        // m_payloadPartner. It attaches the partner to the heavy payload's MSL node, only then
        // initialises it from this node, and returns it.
        m_payloadPartner = new CubeMapViewMslNode(getKeyLoc(), this);
        pHeavy.getNodeMsl().setPayload(m_payloadPartner);
        m_payloadPartner.init(this);
        return m_payloadPartner;
    }

    @Override
    public @NotNull BlockType getBlockType() {
        return BlockType.VIEW_CUBEMAP;
    }

    @Override
    public IRvPropertyProvider getProvider() {
        return getLocator();
    }

    @Override
    public RvCubeMapResourcePack getPack() {
        return getLocator().getPackCube();
    }


}//end class
