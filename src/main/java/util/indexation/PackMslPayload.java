package util.indexation;

import app.HeavyMslPayload;
import app.ITreeNode;
import app.MslNode;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import pov.LocImageType;
import pov.LocatorSourceDescriptor;
import pov.RvLocator;
import pov.RvLocatorResourcePack;

import properties.IProperty;
import properties.IRvPropertyProvider;

import resource.ImageResource;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.IntRange;
import util.logging.Rvlog;
import util.picking.CanvasDimensions;

/**
 * Payload wrapping a {@link RvLocatorResourcePack}. It creates child
 * views from the pack's available resources and spawns matching partner
 * views below a {@link HeavyMslPayload heavy payload}.
 */
public class PackMslPayload extends ProviderMslPayload<Object> {

	@Nullable protected RvLocatorResourcePack	m_pack;
	@Nullable private HeavyMslPayload		m_payloadHeavy;
	
	@NotNull
	Map<LocResourceKey, IntRange> m_mResources = new HashMap<>();
	
	
	/**
	 * Creates an empty PackNode for an existing RvLocatorResourcePack.
	 * @param packSource	RvLocatorResourcePack that is the source of this Node's Ranges. 
	 * 	If null, the pack of a new RvLocator is used.
	 */
	public PackMslPayload(@Nullable RvLocatorResourcePack packSource) {
		// Starts with the empty range 0..0.
		this(packSource, 0, 0);
	}
	
	/**
	 * Creates an empty PackNode for an existing RvLocatorResourcePack.
	 * @param packSource	RvLocatorResourcePack that is the source of this Node's Ranges. 
	 * 	If null, the pack of a new RvLocator is used.
	 */
	public PackMslPayload(@Nullable RvLocatorResourcePack packSource, long iMin, long iMax) {
		// A null source is replaced inline by the pack of a fresh locator, since the super call
		// must come first.
		super(BlockType.LOCATOR, packSource==null?createNewLoc().getPack():packSource, iMin, iMax);
		
		// The cast relies on m_provider being the pack just passed to super.
		m_pack = (RvLocatorResourcePack) m_provider;
	}
	
	/**
	 * Copy constructor. The heavy payload is not copied.
	 */
	public PackMslPayload(@NotNull PackMslPayload pSrc) {
		// The copy shares the same pack. The heavy payload stays null until createChildren runs on
		// the copy, and createChildViews needs it set.
		super(pSrc);
		m_pack 			  = pSrc.m_pack;
		m_payloadHeavy = null;
	}
	
	@Override
	public PackMslPayload cloneSelf() {
		return new PackMslPayload(this);
	}
	
	
	/**
	 * @return	The Locator this Node was created from. Could also 
	 * 	be a panoramic locator. In that case, the RvLocatorResourcePack will turn
	 * 	out as a RvPanoResourcePack after explicit cast. 
	 */
	@NotNull
	public RvLocator getLocator() {
		return m_pack.getLocator();
	}
	
	
	/**
	 * @return	The resource pack backing this payload.
	 */
	@Nullable
	public RvLocatorResourcePack getPack() {
		return m_pack;
	}

	
	@Override
	public String getType() {
		return "LOCPACK";
	}
	
	
	@NotNull
	public boolean isPacked() {
		return getLocator().isPacked();
	}
	
	@Override
	@Nullable
	public IRvPropertyProvider getProvider() {
		return getPack();
	}
	/**
	 * Provides a packed image descriptor.
	 */
	public LocatorSourceDescriptor describe(LocImageType keyLoc) {
		return getPack().describe(keyLoc);
	}
	
	/**
	 * <b>Provides the packed ImageResource, not the unpacked Input Stream!</b>
	 * @param keyLoc	Key of the requested resource
	 * @return	The resource for the key's descriptor
	 */
	public ImageResource getResource(LocResourceKey keyLoc) {
		return getPack().getResource(describe(keyLoc));
	}
	
	@Override
	public Object getValue() {
		return null;
	}
	
	
	@Override
	public IProperty getProperty() {
		return null;
	}

	
	
	
	/**
	 * @param pHeavy 	The {@link HeavyMslPayload heavy node} whose preview this {@link ProviderMslPayload provider node}
	 * 	should follow.
	 * @return	False if this payload's node has no root yet, true otherwise
	 */
	protected final boolean createChildren(HeavyMslPayload pHeavy) {
		// Children can only be attached once this node sits below a parent. Without one, nothing
		// is stored or created.
		MslNode nodeRoot = this.getNodeMslRoot();
		if(nodeRoot == null) {
			Rvlog.logger.info("Payload's node is a root node! Needs to have a parant node first!");
			return false;
		}
		
		// Must be set before createChildViews, which spawns each partner view under this heavy
		// payload's node.
		m_payloadHeavy = pHeavy;
		
		createChildViews();
		return true;
	}
	
	@Override
	public boolean serializePayload(DataOutputStream dos) throws IOException {
		// Writes id, then name; the reading overload consumes them in the same order after the
		// base payload data.
		if(!super.serializePayload(dos))
			return false;
		
		dos.writeInt(getLocator().id());
		dos.writeUTF(getLocator().name());
		return true;
	}
	
	@Override
	public boolean serializePayload(CountingDataInputStream dis) throws IOException {

		if(!super.serializePayload(dis))
			return false;
		
		int id = dis.readInt();
		String sName = dis.readUTF();
		
		
		// Ensures a locator exists before the read id and name are applied to it.
		if(m_pack == null)
			m_pack = createNewLoc().getPack();
		getLocator().setId(id);
		getLocator().setName(sName);
		
		return true;
	}
	
	/**
	 * Creates an empty default locator.
	 * @return	A new RvLocator
	 */
	public static RvLocator createNewLoc() {
		return new RvLocator();
	}

	/**
	 * Adds a view payload for every existing view resource of the pack
	 * that passes {@link #passesFilter(LocResourceKey)}, and spawns its heavy partner.
	 * @return	True
	 */
	protected boolean createChildViews() {
		// A descriptor gets a view only if it passes the pack filter, is a view, is either not a
		// mip map or a regular colour one, and its resource exists on the file system.
		m_pack.streamResourceDescriptors()
			  .filter(desc -> passesFilter(desc.getKeyLoc()))
			  .forEach(desc -> {
				  
				  LocResourceKey key = desc.getKeyLoc();
				  
				  if(!desc.isView())
					  return;
				  
				  if(key.isMipMap() && !key.isRegularColor())
					  return;
				  
				  LocResourceKey keyLoc = desc.getKeyLoc();
				  // Check all descriptors on the file system:
				  ImageResource res = m_pack.getResource(desc);
				  if(!res.exists()) {
					  Rvlog.logger.debug("Skipping non-existant resource node: " + desc);
					  return;
				  }
				  
				  ViewMslPayload viewLight;
				  if(desc.isPano()){
					  // Panoramic views get the same base type with side PANORAMIC and both mip
					  // indices at -1. Cube map views keep the key unchanged.
					  viewLight = new PanoViewMslPayload(new LocResourceKey(keyLoc, -1, -1), null);
				  }
				  else{
					  viewLight = new CubeMapViewMslNode(keyLoc, null);
				  }

				  // Only the top nodes need to be included with the light node:
				  getNodeMsl().addChild(viewLight);

				  // Links both ways: spawnHeavyNode inits the partner with this view, then this
				  // view is inited with the partner.
				  ViewMslPayload viewHeavy = viewLight.spawnHeavyNode(m_payloadHeavy);
				  viewLight.init(viewHeavy);
			  });
		return true;
	}

	/**
	 * A cubic pack accepts only cubic keys. A UHD pack accepts only regular colour keys and passes
	 * multi mip maps at once. A non UHD pack rejects multi mip maps. Remaining keys of a cubic
	 * pack need ORIG canvas dimensions.
	 */
	public boolean passesFilter(LocResourceKey keyLoc) {
		
		if(m_pack.isCubic() && !keyLoc.isCubic()) return false;

		if(m_pack.isUHD() ) {
			if(!keyLoc.isRegularColor()) return false;
			if(keyLoc.isMipMapMulti()) return true;
		}
		else if(keyLoc.isMipMapMulti()) return false;
		
		if(m_pack.isCubic() && keyLoc.getCanvasDim() != CanvasDimensions.ORIG) return false;
		
		return true;
	}
	
	
	/**
	 * Returns the value of the first direct child node representing prop.
	 * @param prop	Property to look up
	 * @return	The value, or NULL if no such node was found
	 */
	@Nullable Object getValue(@Nullable IProperty prop) {
		ProviderMslPayload<?> nodeProv = findFirstProperty(prop);
		return nodeProv == null? null:nodeProv.getValue();
	}
	
	/**
	 * Sets one specific property. Doesn't guarantee that a certain property
	 * is set, at all.
	 * @param prop		Property to set; nothing is set if prop==null
	 * @param value		The new value
	 * @param bInformWorld	Informs world observer about changed values when true
	 * @return	True if the value was set
	 */
	public boolean setValue(@Nullable IProperty prop, @Nullable Object value, boolean bInformWorld) {
		if(prop == null) return false;
		
		// Maybe getProvider() can handle it?
		IRvPropertyProvider prov = getProvider();
		// The provider gets the first chance; child nodes are tried only if it does not set the
		// value.
		if(prov != null && prov.setValue(prop, value, bInformWorld)) return true;
		
		// Check children. This is for sliding properties and all GUI properties of this provider:
		ProviderMslPayload<?> nodeProv = findFirstProperty(prop);
		return nodeProv == null? false:nodeProv.setValue(value, bInformWorld);
	}
	
	
	/**
	 * Checks the direct children and returns the node, if any,
	 * that points to the same property.
	 * @see #findFirstProperty(IProperty, ITreeNode.SearchStyle) findFirstProperty(prop, eWalk) for a 
	 * version that allows to specify the search style.
	 * @param prop		Property to search the resource for
	 * @return	A {@link ProviderMslPayload property node} or NULL, if none was
	 * 	found.
	 */
	@Nullable
	public ProviderMslPayload<?> findFirstProperty(@Nullable IProperty prop) {
		return findFirstProperty(prop, ITreeNode.SearchStyle.CHILD_DIRECT);
	}
	
	/**
	 * Checks the nodes given by eWalk for the first
	 * {@link ProviderMslPayload} node that represents
	 * the same property as prop.
	 * @param prop	Property to search for
	 * @param eWalk	Search style of the walk
	 * @return	A {@link ProviderMslPayload property node} or NULL, if none was
	 * 	found.
	 */
	@Nullable
	public ProviderMslPayload<?> findFirstProperty(@Nullable IProperty prop,
			ITreeNode.SearchStyle eWalk) {
		if(prop == null) return null;

		return (ProviderMslPayload<?>) getNodeMsl().findFirstPayload(n -> {
			if(n.getPayload() instanceof ProviderMslPayload) {
				ProviderMslPayload<?> node = (ProviderMslPayload<?>) n.getPayload();
				// Matches by reference identity, not equals().
				if(prop == node.getProperty())
					return true;
			}
			return false;
		}, eWalk);
	}
	@Override
	public String toString() {
		return String.format("%s [%d-%d | %d] + %s", 
				getBlockType().toString(), getRangePayload().min(), getRangePayload().max(),
				getRangePayload().size(), getLocator() );
	}
}
