package util.indexation;

import app.HeavyMslPayload;
import app.ITreeNode;
import app.MetaDataMslPayload;
import app.MslNode;
import app.MslNodeHelper;
import app.PointerMslPayload;
import app.RootMslPayload;
import app.TocMslPayload;
import app.site.RvTransformations;

import io.CountingDataInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import lombok.SneakyThrows;

import octree.RvPointCloudOctreeNode;

import pov.RvLocator;
import pov.RvLocatorResourcePack;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Vectors;

import util.RvDebug;
import util.RvUtilFile;
import util.gen.IntRange;
import util.gen.LongRange;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;

public class RvLocatorSerializer extends RvPointCloudSerializer<RvLocator>
{
	protected int				m_iViewLoc	= -1;
	@Nullable PackMslPayload	m_nodeTarget= null;
	protected int				m_iNumLocs	= 0;

	@Override
	public RvLocator getTarget()
	{
		return m_nodeTarget==null? null:m_nodeTarget.getLocator();
	}
	
	@Override
	public void setTarget(RvLocator loc)
	{
		addLocator(loc.getPack(), true);
	}

	protected List<Path>							m_vPathImages;
	public static final IRvFileExt.RvFileExt EXT_MSL	=new IRvFileExt.RvFileExt("msl");
	public static final IRvFileExt.RvFileExt EXT_MSS	=new IRvFileExt.RvFileExt("mss");

	protected RAFBackedOutputStream	m_streamOutRAF;
	protected DataOutputStream		m_dataStreamOut;
	
	/**
	 * Exit codes: -1 no argument, -2 empty argument, -3 missing file, -4 wrong extension, 0 after
	 * printing the loaded tree.
	 */
	public static int main(String... args)
	{
		
		if(args.length<1)
		{
			System.err.print("\nMust provide a valid source parameter.");
			return -1;
		}
		
		String sParam = args[0];
		if(RvUtil.isNullOrEmpty(sParam))
		{
			System.err.print("\nMust provide a valid source MSL file.");
			return -2;
		}
		Path pathMSL = Paths.get(sParam);
		if(!Files.exists(pathMSL))
		{
			System.err.print("\nThe source file does not exist.");
			return -3;
		}
		if(!EXT_MSL.isFileExtension(pathMSL))
		{
			System.err.print("\nThe source file is not a valid MSL.");
			return -4;
		}
		
		RvLocatorSerializer serSrc=new RvLocatorSerializer(pathMSL, null, null, false, RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
		serSrc.buildFromFile();
		
		String sOut=serSrc.getRoot().toStringRecursive();
		System.out.print("\n\n" + sOut);
		

		return 0;
	}
	public File getFileLoc()
	{
		return getRootPayload().getFileLoc();
	}
	
	@Override
	public @Nullable String getIndexFileName(int iFile)
	{
		if(getGroupFormat()==RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY)
		{
			return super.getIndexFileName(iFile);
		}
		// There is a difference between an index file, and the master file.
		// Indeed, while a client might expect to read the file in parts, everything
		// should be in the master file.
		// TODO: Rename this function to make that distinction crystal clear.
		return getMainHeaderFileName();
	}
	@Override
	public @Nullable String getMainHeaderFileName()
	{
		if(getGroupFormat()==RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY)
		{
			return super.getMainHeaderFileName();
		}
		
		// Returns null when no LOCATOR pack sits directly under the TOC. In that case init would
		// resolve a null name.
		TocMslPayload pToc = getTocOrCreate();
		
		PackMslPayload nodePack = (PackMslPayload) pToc.getNodeMsl().findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT);
		if(nodePack!=null)
		{
			return nodePack.getPack().createMSLFileName(m_bWriting).toString();
		}
		return null;
	}

	public RvLocatorSerializer(Path pathMsl, Path pathLoc, @Nullable RvLocatorResourcePack pack, boolean bWriting, RvSpatialIndexingPointGroupFormat format)
	{
		super(RvLocator.class, bWriting, format);
		// TODO: Maybe avoid keeping File objects around? The data files change while being written
		// TODO: Allow for multiple locators to be copied into the MSL. Would need a way to specify
		// ... some kind of master TOC. If we read the MSL as versioned, it should have one.
		// TODO: Use Files instead of File? Files.exists() for example
		File fileMsl= pathMsl.toFile();
		boolean bHasLoc=pathLoc!=null;
		File fileLoc=bHasLoc? pathLoc.toFile():null;
		
		getRootPayload().setFileMsl(fileMsl);
		getRootPayload().setFileLoc(fileLoc);
		getRootPayload().setPack(pack);
		
		// The top directory comes from the locator path only when writing and a locator path was
		// given. In every other case it comes from the MSL path.
		setPathTopDir(bWriting && bHasLoc ? pathLoc : pathMsl, true);
	}
	
	public void init(RvPointRecordMeta meta, RvSpatialIndexingPointGroupFormat groupFormat)
	{
		setGroupFormat(groupFormat);
		setMainFile(getPathTopDir().resolve(getMainHeaderFileName()).toFile(), true);
	}
	
	/**
	 * With no destination, the output goes to an IMG folder under the legacy source's top
	 * directory. The source is read as FLAT and the result is written as SIZE_LIMIT, carrying over
	 * the flat elapsed time.
	 */
	public static RvLocatorSerializer createConcatSerializerFromLegacy(RvLocatorSerializer serSrcLegacy, Path pathDest)
	{
		if(RvUtil.isNullOrEmpty(pathDest))
		{
			pathDest=  serSrcLegacy.getPathTopDir().resolve("IMG");
		}
		
		// Read the IMG's from the RVL files.
		serSrcLegacy.setConcatType(RvPointCloudOctreeNode.ConcatenationMethodType.FLAT);
		
		RvLocatorSerializer	serMSL	= new RvLocatorSerializer(pathDest, null, null, true, RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
		serMSL.copyBasic(serSrcLegacy);
		
		// Write to MSL as concatenated data.
		serMSL.setConcatType(RvPointCloudOctreeNode.ConcatenationMethodType.SIZE_LIMIT);
		serMSL.setSecondsElapsedFlat(serSrcLegacy.getSecondsElapsedFlat());

		return serMSL;
	}

	/**
	 * With no export path, the source's top directory is used. Locators copied from the source are
	 * removed, and the output is written FLAT.
	 */
	public static RvLocatorSerializer createLegacySerializerFromConcat(RvPointCloudSerializer<RvLocator> serSrcMSL, Path pathExport)
	{
		if(RvUtil.isNullOrEmpty(pathExport))
		{
			pathExport=  serSrcMSL.getPathTopDir();
		}
		
		// Read the MSL that should contain IMGs
		serSrcMSL.setConcatType(RvPointCloudOctreeNode.ConcatenationMethodType.SIZE_LIMIT);
		
		RvLocatorSerializer	serLegacy	= new RvLocatorSerializer(pathExport, null, null, true, RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY);
		serLegacy.copyBasic(serSrcMSL);
		
		// Write to legacy files as flat data.
		serLegacy.setConcatType(RvPointCloudOctreeNode.ConcatenationMethodType.FLAT);
		// Called after copyBasic, so it clears whatever locators were copied over.
		serLegacy.removeLocators();
		
		// TODO Handle the matrix in the Loc properly...

		// There is no need to keep the total time of flat processing.

		return serLegacy;
	}
	
	@Override protected void copyBasic(RvPointCloudSerializer<RvLocator> input)
	{
		// A null input is ignored, so the superclass never sees null.
		if(input==null)
			return;
		super.copyBasic(input);
	}
	@Override
	public void setMainFile(File fileMain, boolean bTopPathToo)
	{
		// Main file either LOC or MSL. Either way, let's assume *.loc is our traditional header file, while *.msl refers to a content file.
		super.setMainFile(fileMain, bTopPathToo);
		// A .loc main file is kept as the locator file and is loaded and set as the target. Any
		// other file is recorded as the MSL.
		if(RvLocator.isLocatorFile(fileMain.toPath()))
		{
			// Unlike usual, the requested main file for read=write should be LOC!
			getRootPayload().setFileLoc(getMainFile());
			addLocator(fileMain, true);
		}
		else
		{
			// This doesn't get used by readers... the MSL gotten after reading locator will overwrite this.
			getRootPayload().setFileMsl(getMainFile());
		}
	}
	
	public boolean setMainFileMSL(PackMslPayload nodePack)
	{
		if(nodePack==null)
		{
			return false;
		}

		Path pathMainAbs = getPathTopDir().resolve(nodePack.getPack().createMSLFileName(m_bWriting));

		Rvlog.logger.debug("Setting source MSL file to: " + pathMainAbs);

		// This doesn't get used by legacy readers. The LOC file gotten after reading locator will overwrite this.
		super.setMainFile(pathMainAbs.toFile(), true);
		return true;
	}
	
	public void addLocator(File fileLoc, boolean bSetTarget)
	{
		addLocator(new RvLocator(fileLoc.toPath(), null).getPack(), bSetTarget);
	}
	
	@Override
	public boolean addLocator(RvLocatorResourcePack loc)
	{
		return addLocator(loc, false);
	}

	public boolean setLocator(RvLocatorResourcePack loc)
	{
		// TODO Make loading a locator preserve its _path_ so that the top dir of the app is set very early to the expected MSL location.
		return addLocator(loc, true);
	}
	
	public boolean addLocator(@Nullable RvLocatorResourcePack pack, boolean bSetTarget)
	{
		if(pack==null)
		{
			return false;
		}
		
		// This is ok. Maybe put the deserialization here. Then we serialize the node to the stream.
		// ... we could avoid having MT stuff... Given a Set of packs that are used as inputs, or indeed 
		// ... a list as we get from the UI, we can get a list of nodes. Each node, can be made MT.
		// ... that makes using 'findFirstPayload' to check for overlap easy...
		// ... though in reality most of it is sequential.
		PackMslPayload pLocator = findPayloadFromPack(pack);
		if(pLocator==null)
		{
			MslNode toc = getToc();
			if(toc!=null)
			{
				pLocator = (PackMslPayload) toc.findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT);
			}
		}
		
		// Returns true only when new nodes were built for the pack. Reusing an existing node
		// returns false, even though it may still become the target.
		boolean bNew=pLocator==null;
		if(bNew)
		{
			 pLocator =  locToNodes(pack, getRootPayload(), this);
		}
		
		if(pLocator==null)
		{
			Rvlog.logger.error("Could not load locator: " + pack);
			return false;
		}

		// In LOCATOR_V1 the main file is moved to the pack's first MSL, resolved against the top
		// directory.
		if(getGroupFormat()==RvSpatialIndexingPointGroupFormat.LOCATOR_V1)
		{
			setMainFileMSL(pLocator);
		}
		
		if(bSetTarget)
		{
			// Let's make the RvLocator heavy if needed.
			//			 For each set loc, we have a set of "views", where token tag is the loc name, we can have filters.
			//			 One important part of filtered views is the ability to point to the "original".
			//			 For each node, we have an added payload that points to the pack.
			//				 Then next steps would be to query the "selected view" for each pack being dealt with
			//					The query would then return a payload from the view containing a pointer to the correct node
			//					The flattener would thus flatten out the tree.
			//						At that point, we can serialize the loc files..
			m_nodeTarget	= pLocator;
		}

		return bNew;
	}
	
	@Nullable public PackMslPayload findPayloadFromPack(RvLocatorResourcePack pack)
	{
		// Matches by pack equality, and only among the root's direct children.
		return (PackMslPayload) getRoot().findFirstPayload((node) -> 
		{
			if(node.getPayload() instanceof PackMslPayload)
			{
				PackMslPayload nodeLoc = (PackMslPayload)node.getPayload();
				return nodeLoc.getPack().equals(pack);
			}
			return false;
		}, ITreeNode.SearchStyle.CHILD_DIRECT); // Might be multi-thread in the future.
	}
	
	@Override public boolean writeHumanReadable()
	{
		return false;
	}

	public static PackMslPayload loadLocLegacy(Path pathLoc, RootMslPayload nodeRoot)
	{
		RvLocatorResourcePack pack = new RvLocator(pathLoc).getPack();
		return locToNodes(pack, nodeRoot, null);
	}
	
	/**Interpret a locator as a tree of MSL nodes.
	 * This adds the pack as a {@link PackMslPayload} below the {@link TocMslPayload} node, and populates the root with:
	 * <ul>
	 * <li> {@link HeavyMslPayload}: Holds heavy data.
	 * <li> {@link MetaDataMslPayload}: Holds node metadata info.
	 * </ul>
	 *	Also it populates the metadata room with a {@link ProviderMslPayload} subclass.
	 * Note that the serializer is only necessary if we'd want the locator serialized, which in fact SHOULD be done.
	 */
	public static PackMslPayload locToNodes(@Nullable RvLocatorResourcePack packSrc, @Nullable RootMslPayload pRoot, RvLocatorSerializer serLoc)
	{
		// Returns null, with no nodes added, when there is no pack, the pack has no image, or
		// there is no root. It also returns null if the dry run throws, but the nodes added up to
		// that point stay in the tree.
		if(packSrc==null || !packSrc.hasImage() || pRoot==null)
		{
			return null;
		}

		// Place existing (lazy) metadata here.
		// For performance, we can add/read all nodes...except images, in one sweep of stream read/write
		// TODO: Then we enter the code which interfaces with REL, i.e. a/t/1.raw works. Get RvPointCloudSerializer something and use it to flatten the octree (in memory)
		// TODO: At that point, call the "write locator" function
		
		MslNode nodeRoot = pRoot.getNodeMsl();
		
		// Let's make sure there is heavy data at all.
		PointerMslPayload pPointHeavy= new PointerMslPayload(BlockType.ALLNODE_HEAVY_DATA);
		// The pointer blocks go in before the TOC, heavy and metadata nodes, so they come first
		// among the root's children.
		nodeRoot.addChild(pPointHeavy);
		PointerMslPayload pPointMeta= new PointerMslPayload(BlockType.META_DATA);
		nodeRoot.addChild(pPointMeta);
		
		
		// Let's add the pack.
		// TODO: Let's make it possible to allow to have multiple view nodes.
		// For the legacy -> MSL conversion, the point is to have one set for audit and one for map building.
		
		
		TocMslPayload pToc	=RootMslPayload.getTocOrCreate(pRoot.getNodeMsl());
		MslNode nodeToc		=pToc.getNodeMsl();
		HeavyMslPayload pHeavy		=RootMslPayload.getHeavyOrCreate(pRoot.getNodeMsl());		
		PackMslPayload	pLoc=new PackMslPayload(packSrc);
		nodeToc.addChild(pLoc);
		
		pLoc.createChildren(pHeavy);
		
		// Metadata!
		MetaDataMslPayload pMeta=new MetaDataMslPayload();
		nodeRoot.addChild(pMeta);
		createChildrenMeta(pMeta, pLoc.getProvider());
		
		// The dry run has to come before pointTo. The pointers were added to the root first, so
		// they are part of the layout the dry run computes.
		try {
			// With a null serializer, as in loadLocLegacy, the two pointer payloads are left
			// unpointed.
			if(serLoc!=null) {
			// TODO: Serialize to RandomAccessFile, stream via temp file
				serLoc.dryRun(); // Make sure header pointers are correct.
				MslNode nodeHeavy= nodeRoot.findFirst(BlockType.ALLNODE_HEAVY_DATA, ITreeNode.SearchStyle.CHILD_DIRECT);
				pPointHeavy.pointTo(nodeHeavy);
				pPointMeta.pointTo(pMeta);}
		} catch (IOException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}

		// Print the whole tree
		if(RvDebug.isDevelopmentEnvironment())
		{
			Rvlog.logger.debug(nodeRoot.toStringRecursive());
		}
		return pLoc;
	}

	public static void createChildrenMeta(MetaDataMslPayload pMeta, IRvPropertyProvider prov)
	{
		MslNode nodeMeta=pMeta.getNodeMsl();
		nodeMeta.addChild(createNodeLocMeta(BlockType.NAME, prov));

		nodeMeta.addChild(createNodeLocMeta(BlockType.VERSION, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.VERSION_SOFTWARE, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.DATE_CREATED, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.DATE_SURVEY, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.DATE_MODIFIED, prov));

		nodeMeta.addChild(createNodeLocMeta(BlockType.LOC_TYPE, prov));
		nodeMeta.addChild(createNodeLocMeta(BlockType.LOC_SOURCE, prov));
		
		nodeMeta.addChild(createNodeLocMeta(BlockType.PRODUCER_NAME, prov));
		
	}
	
	/**
	 * VERSION is always stored as a string and the three dates as dates. Other types follow the
	 * field type of the matching property. Any other case is logged and returns null.
	 */
	public static ProviderMslPayload<?> createNodeLocMeta(BlockType eType, @NotNull IRvPropertyProvider prov)
	{
		if(eType != null)
		{
			switch(eType)
			{
				case VERSION:
					return new ProviderMslPayload.StringMslPayload(eType, prov, 0L,0);
					
				case DATE_CREATED:
				case DATE_SURVEY:
				case DATE_MODIFIED:
					return new ProviderMslPayload.DateMslPayload(eType, prov, 0L,0);
	
				default: 	
					// Attempt to get the property name from the block type
					IProperty eProp = MslNodeHelper.blockToProp(eType, prov);
					if(eProp!=null)
					{
						switch(eProp.getTypeField())
						{
							case INTEGER :
								return new ProviderMslPayload.IntMslPayload(eType, prov, 0L,0);
							case SCALE: 
								return new ProviderMslPayload.DoubleMslPayload(eType, prov, 0L,0);
								
							case STRING:			
							case STRING_MULTILINE:
									return new ProviderMslPayload.StringMslPayload(eType, prov, 0L,0);
							default: break;
						}
					}
			}
		}
		Rvlog.logger.info("Unhandled BlockType " + eType);
		return null;
	}

	/**
	 * Serializes the whole tree into a throwaway in-memory buffer with no progress handler. The
	 * point is the side effect of laying out header positions. The fresh buffer starts at size 0,
	 * so the empty-stream check in writeFile passes.
	 */
	public DataOutputStream dryRun() throws IOException
	{
		// Basically we make a dry run and calculate useful indexes.
		final ByteArrayOutputStream	baos=new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeFile(dos, null);
		return dos;
	}
	
	public static void addLayerClash(RvPointRecordMeta rangedMeta)
	{
		rangedMeta.addAttribute(new RvRangedPointRecordAttribute(AttributePoint.FLAG_DIST, 4, AttributeStyle.FLOATING, IntRange.FULL, "Clash"));	
	}

	public RvLocator getNewInstance()
	{
		try
		{
			setTarget(m_class.newInstance());
			return getTarget();
		}
		catch(InstantiationException | IllegalAccessException e)
		{
			Rvlog.logger.error("error building octree at path : " + getPathTopDir());
			Rvlog.logger.error(MessageFormat.format(">> was not able to instantiate {0} because :", m_class.getCanonicalName()));
			Rvlog.logger.error(Rvlog.toString(e));
			return null;
		}
	}

	@Override
	public boolean writeInfoString(PrintWriter out, int iVerbosity)
	{
		if(!super.writeInfoString(out, iVerbosity))
		{
			return false;
		}
		if(m_BB!=null)
		{
			Vectors.Vector3d vMin=RvTransformations.getMotorToReal(m_BB.minv());
			Vectors.Vector3d vMax=RvTransformations.getMotorToReal(m_BB.maxv());
			out.println(String.format("Bounding Box: [%.2f, %.2f, %.2f]  [%.2f, %.2f, %.2f]", vMin.x,vMin.y,vMin.z,vMax.x,vMax.y,vMax.z));
		}
		if(m_metadataSet!=null)
		{
			m_metadataSet.write(out);
		}
		if(iVerbosity<1)
		{
			return true;
		}

		out.println("Format: " + getGroupFormat());
		return true;
	}

	@Override
	protected BlockType[] getHeaderBlocks()
	{
		return BlockType.W_CONCAT_LOCATOR_BLOCKS;
	}

	/**
	 * The superclass gets the block first, and any positive size means it handled it. Returning 0
	 * tells the caller this block type was not written here.
	 */
	@Override
	public long writeBlock(DataOutputStream dataOut, BlockType blockType) throws IOException
	{
		long byteSizeCustom=super.writeBlock(dataOut, blockType);
		if(byteSizeCustom>0)
		{
			return byteSizeCustom;
		}
		
		switch(blockType)
		{
			case CHECKSUM_BEGIN:
				break;
			case MAX_STATIONS:
				// The locator count goes into 2 bytes. On read, MAX_STATIONS calls setLocSize,
				// which clears the current locators.
				byteSizeCustom= writeSizedBlockInt(dataOut, getNumLocs(), Short.BYTES);
				break;
			case MAX_DISTANCE:
				// The constant 40 is written in 2 bytes. readBlock reads this value and discards
				// it.
				byteSizeCustom= writeSizedBlockInt(dataOut, 40L, Short.BYTES);
				break;
				
			case NAME_PREFIX:	// Since we don't have a common name among loc's, set the name to be looked for
				// Needs a target, because getTarget() is dereferenced with no null check. The same
				// applies to NAME_PREFIX in readBlock.
				byteSizeCustom= RvAttribute.writeString(dataOut, getTarget().getName(), true);
				break;
			default:
				byteSizeCustom=0;
		}
		return byteSizeCustom;
	}

	protected boolean writeLocatorHeader(DataOutputStream dataOut, boolean bChecksum) throws IOException
	{
		TocMslPayload pToc = RootMslPayload.getTocOrCreate(getRoot());
		PackMslPayload pLoc= (PackMslPayload) pToc.getNodeMsl().findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT);
		if(pLoc==null)
		{
			return false;
		}
		MslNode	nodeLoc=pLoc.getNodeMsl();
		// Hack for concatenation
		boolean bFirst=getTarget()!=pLoc.getLocator();
		if(bFirst)
		{
			setTarget(pLoc.getLocator());
		}
			
		// A locator node with no children is refused before anything is serialized.
		if(RvUtil.isNullOrEmpty(nodeLoc))
		{
			Rvlog.logger.error("Locator has no views/nodes?");
			return false;
		}
		
		return nodeLoc.serialize(dataOut);
	}

	@Override public String getName()
	{
		return getTarget()==null? super.getName():getTarget().getName();
	}
	@Override public void setName(String sName)
	{
		if(getTarget()==null)
		{
			super.setName(sName);
		}
		else
		{
			getTarget().setName(sName);
		}
	}
	@Override
	protected Matrices.Mat4d getTransformation()
	{
		// With no target the identity matrix is used, so coordinates pass through unchanged.
		return getTarget()==null? RvMatrixTransformation.getIdentity4d():getTarget().getMatImageToCommon();
	}
	@Override
	protected void setTransformation(Matrices.Mat4d mat)
	{
		
	}
	
	/**
	 * Mirrors writeBlock. The superclass reads first, and false means the block type is not known
	 * to either class.
	 */
	@Override
	public boolean readBlock(CountingDataInputStream buff, BlockType blockType) throws IOException
	{
		if(super.readBlock(buff, blockType))
		{
			return true;
		}
		
		switch(blockType)
		{
			case CHECKSUM_BEGIN:
				break;

			case MAX_STATIONS:
				setLocSize((short)BlockType.readIntType(buff, m_iCurBlockSize));
				break;
			case MAX_DISTANCE:
				BlockType.readIntType(buff, m_iCurBlockSize);
				break;

			case LOCATOR:
				readLocatorHeader(buff, m_iCurBlockSize);
				break;  
			case NAME_PREFIX:
			{
				getTarget().setName(RvAttribute.readString(buff));
				break;
			}
			default: 
				return false;
		}
		return true;
	}

	protected void readLocatorHeader(CountingDataInputStream buff, int iSize) throws IOException
	{
		// Peek at the node meta data and load the first one...for now.
		// Read some metadata and take that to a node.
		int numBLocks= (int) BlockType.readIntType(buff, 1);

		for(int i=0; i<numBLocks; ++i)
		{
			readBlock(buff);
		}
	}

	@Override protected boolean loadNodeIndices(CountingDataInputStream buff, BlockType blockType, int iCurBlockSize) throws IOException
	{
		if(getTarget()==null)
		{
			Rvlog.logger.error(blockType + " Locator was not ready to be imported from MSL");
			return false;
		}

		m_bNodeChecksum	= blockType==BlockType.ALLNODE_INDEX_CHECKSUM;
		
		// The search here is among the TOC's direct children, as readNodeIndexV1 does for
		// m_nodeTarget.
		PackMslPayload nodeLoc=(PackMslPayload) getTocOrCreate().getNodeMsl().findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT);
		boolean bSuccess=readNodeIndexV1(buff, nodeLoc);

		closeCurrentFile();
		return bSuccess;
	}
	private boolean readNodeIndexV1(CountingDataInputStream buff, PackMslPayload nodeLoc) throws IOException
	{
		m_nodeTarget=(PackMslPayload) getTocOrCreate().getNodeMsl().findFirstPayload(BlockType.LOCATOR, ITreeNode.SearchStyle.CHILD_DIRECT);
		if(nodeLoc==null)
		{
			Rvlog.logger.error("Tree has no locator node to read views to");
			return false;
		}
		// Width 2 matches the writeShort in writeBlockAllNodeIndex. A count of zero or less is
		// rejected before any nodes are read.
		int numNodesInFile= (int) BlockType.readIntType(buff, 2);
		if(numNodesInFile<=0)
		{
			Rvlog.logger.error("Reading number of nodes in MSL failed.");
			return false;
		}
		// Each direct child of the TOC is read back from the stream in child order. An IOException
		// is logged, the remaining nodes are skipped, and false is returned.
		final boolean[] bRead={true};
		getTocOrCreate().getNodeMsl().forAllChildren( (n) -> 
		{
			if(bRead[0] && n instanceof MslNode)
			{
				MslNode nodeMsl=(MslNode) n;
				try {
					nodeMsl.serializeRecursive(buff);
				} catch (IOException e) {
					Rvlog.logger.error(Rvlog.toString(e));
					bRead[0]=false;
				}
			}
		});
		return bRead[0];
	}

	protected void setLocSize(short iSize)
	{
		// TODO Hack for now
		removeLocators();
		m_iNumLocs= iSize;
	}
	public int getNumLocs()
	{
		// Recounts LOCATOR blocks from the tree on every call and overwrites the cached
		// m_iNumLocs.
		m_iNumLocs=(int) getRoot().countBlocks(BlockType.LOCATOR, false);
		return m_iNumLocs;
	}

	@Override protected int getIndexOffset()
	{
		return 4;
	}

	/**
	 * Layout: an int byte length, then that many bytes, which are a 2-byte node count followed by
	 * the locator headers. For example, a count of 3 with no headers writes the int 2 and then the
	 * 2 bytes. The return value is 2, which leaves out the 4-byte length prefix.
	 */
	@Override
	public long writeBlockAllNodeIndex(DataOutputStream out, boolean bChecksum) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
		DataOutputStream dos	  = new DataOutputStream(bos);
		m_bNodeChecksum= bChecksum;

		// Write the number of nodes in your sub tree, this is written by parent during creation.
		IntRange range=getNodeIndexRange();
		// writeShort keeps only the low 16 bits of the range size. readNodeIndexV1 reads this
		// count back as 2 bytes.
		dos.writeShort(range.size());
		
		// Write the indices of each view.
		// Let's just get all the nodes of type "LOCATOR" and dump their headers.
		// TODO: Do the same in ALLNODE_HEAVY_DATA, always put the metadata nodes
		// directly under the MetaDataMslPayload. They should always have names. This way
		// we don't need to text search when loading a locator.
		
		
		// Let's assume a list gotten by scanning for views in an order of node graph traversal equals
		// the spatially concatenated order (assuming tree built sequentially.)
		// Likewise, let's assume a standard naming convention, e.g. 0.loc, 1.loc, for the other set
		m_iCurNode=0;
		while(hasNextNode())
		{
			// Note:
			// There is no need to remember to write from octree because an octree would have one loc, and would be oblivious to its serialization.
			writeLocatorHeader(dos, bChecksum);
		}

		
		int	numBytesNodeIndexList=dos.size();
		out.writeInt(numBytesNodeIndexList); // Size of the list
		bos.writeTo(out);		// Write the list

		return numBytesNodeIndexList;
	}

	@Override protected int getNodeIndexSize()
	{
		return 2 * Integer.BYTES;	// 8 bytes
	}
	
	@Override public long writeNodeHeavyData(DataOutputStream out) throws IOException
	{
		return 0;
	}

	@Override
	public boolean hasNextNode()
	{
		return false;
	}
		
	public static final boolean isPacked(@Nullable File file)
	{
		return isMSL(file);
	}
	/**
	 * Both .msl and .mss count as MSL files.
	 */
	public static final boolean isMSL(@Nullable File file)
	{
		if(!EXT_MSL.isFileExtension(file) && !EXT_MSS.isFileExtension(file))
			return false;
		return true;
	}

	@Override
	public boolean readGroupHeader(DataInputStream in) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	
	@Override public <C extends IRvSpatialIndexingFormat> Class<C> getFormatClass()
	{
		// Unchecked double cast. The caller's type parameter is not checked against the OCTREE_V1
		// class.
		return (Class<C>) (Class<?>) RvSpatialIndexingPointFormats.OCTREE_V1.class;
	}

	@Override protected void readFlatData(CountingDataInputStream inStream) throws IOException
	{
	}

	/**Writes the locators into a single concatenated MSL file.
	 * @param vLocs locators to set before writing, or null to keep the current ones
	 * @return false if the serializer is not in concatenation mode, or if writing failed
	 */
	@SneakyThrows
	public boolean startConcat(@Nullable List<RvLocator> vLocs)
	{
		// Only SIZE_LIMIT mode can concatenate. Errors while writing are logged, not rethrown, and
		// make the method return false.
		if(getConcatType()!=RvPointCloudOctreeNode.ConcatenationMethodType.SIZE_LIMIT)
		{
			Rvlog.logger.error("Trying to concat with a serializer in mode: " + getConcatType().name());
			return false;
		}
		if(vLocs!=null)
		{
			// If a list of locs is provided, set it.
			setLocators(vLocs);
		}
		
		m_dateCreated= new Date();
		setStartTime();
		
		{
			preWrite();

			// One concatenated file, so the loop runs once and progress goes from 0 to 100 in a
			// single step.
			m_iMaxFilesNeeded=1;
			
			// Concat = one big file.
			// Ps: We are running this in a try with resource, so we don't care if exception! We want to close stream regardless.
			try
			{
				try(	WriterLocFileToMSL cbNodeWriter						= new WriterLocFileToMSL())
				{
					// Put the remaining nodes into files... all of them.
					m_iFileIndex=0;
					while(m_iFileIndex < m_iMaxFilesNeeded)
					{
						cbNodeWriter.writeFileI(m_iFileIndex);
						
						setProgress((m_iFileIndex +1.0f) / m_iMaxFilesNeeded * 100.0f);
						++m_iFileIndex;
					}

					calcElapsedConcat();
					writeHumanReadable();
				}
			}
			catch(Exception ex)
			{
				Rvlog.logger.error(Rvlog.toString(ex));
				return false;
			}
		}
		return true;
	}
	
	/**What we do before writing the loc.
	 * @return success
	 */
	protected boolean preWrite()
	{
		return true;
	}
	
	/**
	 * The returned size is dataOut.size(), so it counts every byte written through this stream,
	 * including the 4-byte signature. That is why the stream has to start empty.
	 */
	@Override public long writeFile(DataOutputStream dataOut, Consumer<Float> reportProgress) throws IOException
	{
		m_iFilePosition= 0;
		
		// If bytes were already written, the returned size would include them and the header
		// positions computed during the pass would be off.
		if(dataOut.size()!=0)
		{
			Rvlog.logger.error("Needs to begin writing to an empty stream!");
			return 0;
		}
		
		setProgressHandler(reportProgress);
		writeSig(dataOut);

		File fileOut = getRootPayload().getFileMsl();
		if(!getRoot().serializeSelfRecursive(dataOut))
		{
			Rvlog.logger.error("Failed to write file!");
			// TODO: Delete temp file. -> On success we rename it.
			// ... why not just write to stream, then write the stream to a file!
		}
		else
		{
			Rvlog.logger.debug("Successfully wrote file: " + ((fileOut==null)? "[dry-run]":fileOut));
		}
		return dataOut.size();
	}

	@Override public Date getDateSurveyed()
	{
		//TODO make sure that if there are several scans, we send a list 
		return getTarget() == null ? new Date(0):getTarget().dateCreation();
	}
	@Override public boolean setDateSurveyed(Date dateSurveyed)
	{
		if(getTarget() == null)
		{
			return false;
		}
		getTarget().setDateCreation(dateSurveyed);
		return true;
	}

	@Override
	protected long calcCheckSumNodes(boolean bOverWrite, RandomAccessFile raf) throws IOException
	{
		// Node checksums are located through the index checksum block and the heavy data block.
		long iNodeFailed=-1;
		LongRange rngAllIndexBlock= getBlockDataLimits(BlockType.ALLNODE_INDEX_CHECKSUM);
		if(rngAllIndexBlock==null)
		{
			Rvlog.logger.warn("MSL doesn't have header checksum info.");
			return iNodeFailed;
		}
		long iHeaderPos=rngAllIndexBlock.min()+1;
		
		getBlockDataStart(BlockType.ALLNODE_HEAVY_DATA);
		
		while(raf.getFilePointer()<rngAllIndexBlock.max())
		{
			// Steps over one node index entry per turn, so the loop ends at the block end.
			raf.seek(raf.getFilePointer()+getNodeIndexSize());
		}
		
		return iNodeFailed;
	}

	public boolean buildFromFile()
	{
		// TODO: Worry about the mss... Might be easy. Might just part of serializers, that get chosen based on root payload type (after serializeSelf and super() for reading)
		if(!getMainFile().exists())
		{
			Rvlog.logger.error("error : no index file in the MSL at path : " + getMainFile().getAbsolutePath());
			return false;
		}
	
		try
		{
			m_iMaxFilesNeeded=0;
	
			// serialize root point (and its tree), first TLD is read
			// same for index and geom and read
			if(!openFile((short) 0))
			{
				Rvlog.logger.error("Error reading MSL: " + getMainFile().getAbsolutePath());
			}
			return true;
		}
		catch(IOException e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}
	
	@Override public boolean openFile(short iFile) throws IOException
	{
		m_fileCur=getMainFile();
	
		if(!preRead())
		{
			return false;
		}
		readData(m_fileCur);
		return true;
	}
	
	/**Prepare to read from the requested MS(S,L) file
	 * @return success
	 */
	@Override protected boolean preRead()
	{
		// Concat mode should be concat.
		// TODO: Clean up "concat" maybe? Marked for (to be)-removal...
		// TODO: Make 'concatType' not necessary for reading.
		m_concatType	= RvPointCloudOctreeNode.ConcatenationMethodType.SIZE_LIMIT;
	
		// TODO: Also send the components of the name to show: 0:File name, 1:CheckSum (2:Ext) [from bit 0]
	
	
		setProgress(0.0001000f); // Force push show progress bar and represent as un defined.
		return true;
	}
	
	/**
	 * With no target, the whole tree is read and the file is closed. With a target, the stream is
	 * only positioned at the node index block, preferring the checksum variant when the root lists
	 * it.
	 */
	@Override public void readConcatData(CountingDataInputStream dis) throws IOException
	{
		if(readSig(dis))
		{
			if(getTarget()==null)
			{
				getRoot().serializeSelfRecursive(dis);
				closeCurrentFile();
			}
			else
			{
				// So now we need the octree to read the nodeIndex from here.
				BlockType eBlockType=null;
				if(getRoot().containsBlock(BlockType.ALLNODE_INDEX_CHECKSUM, ITreeNode.SearchStyle.CHILD_DIRECT))
				{
					m_bNodeChecksum	= true;
					eBlockType= BlockType.ALLNODE_INDEX_CHECKSUM;
				}
				else
				{
					eBlockType= BlockType.ALLNODE_INDEX;
				}
				// If the expected index block is missing, an IOException is thrown rather than
				// returning with the stream left in an unknown position.
				if(skipToBlock(dis, eBlockType)==null)
				{
					throw new IOException("Missing node index block: " + eBlockType);
				}
			}
		}
	}
	private void writeSig(DataOutputStream dos) throws IOException
	{
		dos.writeInt(RootMslPayload.getSigMSL());
	}

	/**
	 * Reads the leading int and requires it to equal the MSL signature. A mismatch throws instead
	 * of returning false, so this only ever returns true or throws.
	 */
	private boolean readSig(CountingDataInputStream dis) throws IOException
	{
		final int sigMSL= dis.readInt();
		if(sigMSL!= RootMslPayload.getSigMSL())
		{
			throw new IOException(String.format("MSL file signature mismatch! %d, expected %d", sigMSL, RootMslPayload.getSigMSL()));
		}
		return true;
	}
	
	@Override @Deprecated protected BlockType[] getBlocksToRead()
	{
		return new BlockType[0];
	}
		
	@Override public boolean calcCheckSumFile(boolean bOverWrite, boolean bHeavy)
	{
		// TODO: Consider similar requirement for MSS!
		return true;
	}

	/**
	 * True when writing would land on the locator's own file: the target is null, the target is
	 * the locator file's folder, or it is that file itself. A locator with no locator-file path
	 * never needs a backup.
	 */
	public static boolean needCreateBackupLocFile(@Nullable RvLocator locator, @Nullable Path targetPath)
	{
		if(locator == null|| locator.getPathLocFile() == null)
		{
			return false;
		}
		else if(targetPath == null)
		{
			return true;
		}
		else if(targetPath.toFile().isDirectory())
		{
			return targetPath.equals(locator.getPathLocFile().getParent());
		}
		else if(targetPath.toFile().isFile())
		{
			return targetPath.equals(locator.getPathLocFile());
		}
		return false;
	}

	/**
	 * @param locator we are trying to back up
	 * @param destinationPath Either a file (.loc, .msl) path, or a folder path, or null which defaults to the raw loc's folder
	 * @return Did the locator write to the location specified.
	 */
	public static boolean writeLocFileForMSL(@Nullable RvLocator locator, @Nullable Path destinationPath)
	{
		if(locator==null)
		{
			return false;
		}
		Path newLocFilePath=null;
		// When a backup is needed, newLocFilePath stays null and is passed to writeFile as null. A
		// backup that could not be created aborts with false.
		if(needCreateBackupLocFile(locator, destinationPath))
		{
			// Back up the original first; the target path stays null, or we give up if the backup failed.
			File file = RvUtilFile.ensureBackupExists(locator.getPathLocFile().toFile(), true);
			if(file == null|| !file.exists())
			{
				return false;
			}
		}
		else
		{
			newLocFilePath = destinationPath;
		}
	
		// If the Loc path is a folder, we need to find a name.
		if(newLocFilePath != null)
		{
			// A folder destination gets a file name built from the locator name and the plain
			// locator extension.
			if(newLocFilePath.toFile().isDirectory())
			{
				newLocFilePath= RvUtilFile.buildFullFilePath(newLocFilePath, locator.getName(), RvLocator.EXT_LOCATORPLAIN);
			}
		}

		return locator.writeFile(newLocFilePath, true, true);
	}

	public @Nullable RvLocatorResourcePack getPack()
	{
		return getRootPayload().getPack();
	}

	public class WriterLocFileToMSL implements Predicate<File>, AutoCloseable
	{
		/**Create and open for writing (and reading) using {@link RandomAccessFile#RandomAccessFile(File, String)}
		 * @param file
		 * @throws IOException 
		 */
		protected void createDataFile(File file) throws IOException
		{
			// Note: We always iterate on files... and thus we don't want to build any list up front!
			Rvlog.logger.info("Creating file " + file);
			// An existing file is deleted first so that createNewFile reports true. A false result
			// is turned into an IOException.
			if(file.exists())
			{
				Files.delete(file.toPath());// TODO: Put this into a counter to track unique files if errors occur.
			}

			boolean bOpen = file.createNewFile();
			if(!bOpen)
			{
				throw new IOException("couldn't create file for index");
			}

			// if success create
			final RandomAccessFile dataStream = new RandomAccessFile(file, "rw");
			
			// Saving position in the main RVL, wrapping it in a buffered stream, and a have a custom stream to turn into an output stream.
			m_streamOutRAF			= new RAFBackedOutputStream(dataStream);
			BufferedOutputStream streamOut	= new BufferedOutputStream(m_streamOutRAF);		
			m_dataStreamOut	= new DataOutputStream(streamOut);
		}

		/**
		 * The stream has to be closed, which flushes the buffered bytes to the file, before the
		 * file checksum is computed.
		 */
		protected long writeFileI(int iFile) throws IOException
		{
			m_fileCur= getDataFile(iFile);
			createDataFile(m_fileCur);
			long bytesWritten = writeFile(m_dataStreamOut, null);
			close();
			calcCheckSumFile(true, true);
	
			return bytesWritten;
		}
		
		@Override public boolean test(File f)
		{
			return false;
		}
		/**
		 * The outer data stream is closed before the RAF-backed stream, and both fields are
		 * nulled, so a second close does nothing.
		 */
		@Override
		public void close() throws IOException
		{
			if(m_dataStreamOut!=null)
			{
				// Closing the DataOutputStream flushes the inner streams.
				m_dataStreamOut.close();
				m_dataStreamOut=null;
			}
			if(m_streamOutRAF!=null)
			{
				m_streamOutRAF.close();
				m_streamOutRAF=null;
			}
		}			
	}
	
}
