package app.deitem;
import app.de.RvDEElement;

import decision.IRvFilterable;

import io.CountingDataInputStream;
import io.rv3d.RvIoBinaryRV3D;

import java.awt.Color;
import java.io.DataInputStream;
import java.net.URI;
import java.util.Date;

import octree.IRvOctreeComponent;

import rv3D.NotNull;
import rv3D.Nullable;
import settings.RvColorSettings;

import util.HyperPath;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.graphics.RvColorHelper;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import util.text.RvUtilText;
import view.pov.IRvMenuProvider;

public abstract class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent  {
	@Nullable
	protected Color m_overrideColor = null;
	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	protected RvOverlayCommentHandler m_commentHandler = null;
	protected String m_srcLocatorName;
	
	private int m_creatorId = 0;
	private String m_creatorName = "";
	protected String m_name = "";
	protected Date m_dateCreation;
	private String m_attachedFileName;
	
	protected String m_comments = "";
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();
	private long m_itemGroupId = 0;	
	@Deprecated
	protected String m_siteStructureNodePath = "";
	// --------------------------------------------------------------------------------------------------
	// --                                          OPERATIONS                                          --
	// --------------------------------------------------------------------------------------------------
	/**
	 * Read the complete binary data for this item from the provided stream.
	 * Records the transient buffer indexes when the stream counts its bytes.
	 */
	public void readBinary(DataInputStream dis, String versionId, String format, boolean bSkipGeneric, boolean bAllowTexture) {
		{
			// Offsets stay at -1 and nothing is recorded unless the stream counts its bytes.
			long startIndexGeneric = -1;
			if(dis instanceof CountingDataInputStream countingStrean) {
				startIndexGeneric = countingStrean.getByteCount();
				setTransientBufferStartIndex(startIndexGeneric);
			}
			
			readBinaryGeneric(dis, versionId, format, bSkipGeneric);		// Reading generic data			
		}
		{
			long startIndexSpecific = -1;
			if(dis instanceof CountingDataInputStream countingStrean) {
				startIndexSpecific = countingStrean.getByteCount();
				setTransientBufferSpecificStartIndex(startIndexSpecific);
			}
				
			// Runs even when the generic read above logged an error and returned early, so it
			// starts at wherever the stream stopped.
			readBinarySpecificData(dis, versionId, format, bAllowTexture);	// Reading specific data		
		}
		{
			// Together with the two earlier offsets this marks three spans: generic from start to
			// specific, and specific from there to end.
			long endIndex = -1;
			if(dis instanceof CountingDataInputStream countingStrean) {
				endIndex = countingStrean.getByteCount();
				setTransientBufferEndIndex(endIndex);
			}
		}
	}
	/**
	 * Read generic binary fields.
	 * Handles multiple known format versions (v1.0, v1.1, light) and
	 * populates the corresponding entity fields.
	 */	
	protected void readBinaryGeneric(DataInputStream dis, String versionId, String format, boolean bSkipGeneric) {
		if(dis == null)
			return;
		// A null versionId is read as the oldest layout; trimming and lowercasing let " V1.1 " or
		// "V1.0" match the lowercase cases below.
		String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
		try {			
			
			switch (formatVersion) {
			case "v1.0" -> {
				// The skip branch must consume exactly the same fields in the same order as the
				// read branch, or every later field is misaligned.
				if(bSkipGeneric) {
					dis.readInt(); //m_id
					dis.readInt(); //m_itemGroupId
					dis.readUTF(); //m_srcLocatorName
					dis.readInt();//m_creatorId
					dis.readUTF(); //m_creatorName
					dis.readLong();//m_dateCreation
					dis.readLong();//m_dateLastModified
					dis.readUTF(); //m_name
					dis.readBoolean();//pickingContributor
					dis.readUTF(); //m_comments
					dis.readUTF(); //hyperpath
					dis.readUTF(); //attachedFile
					dis.readUTF(); //metadata
				} else {
					setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
					m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
					m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
					m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
					m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
					m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
					m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
					m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
					setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
					m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
					m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
					m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
					
					String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
					if(metadataStr != null && !metadataStr.equals("")) {
						m_metadataSet = new RvMetadataSet();
						m_metadataSet.fromString(metadataStr);
					}
				}
				// The v1.0 layout has no override color, orders, view flags, overlay data or
				// comment handler, so it ends here.
				return;
			}
			// v1.1 and every unknown version fall through to the full or light layout below.
			case "v1.1" -> {
				//explicit case to avoid compiler warning
			}
			default -> {
				//explicit default case to avoid compiler warning
			}
			}
			
			if(format == null || !format.equals("light")) {
				if(bSkipGeneric) {
					dis.readInt(); //m_id
					dis.readInt(); //m_itemGroupId
					dis.readUTF(); //m_srcLocatorName
					dis.readInt();//m_creatorId
					dis.readUTF(); //m_creatorName
					dis.readLong();//m_dateCreation
					dis.readLong();//m_dateLastModified
					dis.readUTF(); //m_name
					// The override color flag is present for every version except v1.1. When the
					// flag is true, a packed int follows.
					if(!formatVersion.equals("v1.1") && dis.readBoolean())
						dis.readInt();//override color					 
							
					// Each order entry is a string and a boolean, read and discarded. A zero or
					// negative count reads none.
					int nbOrders = dis.readInt();
					for(int i = 0; i < nbOrders; i++) {
						dis.readUTF();
						dis.readBoolean();
					}
										
					dis.readBoolean(); //drawnOn3DView
					dis.readBoolean(); //drawnOnTopView
					dis.readBoolean(); //drawnOnPovView
					dis.readBoolean(); //drawnByDefault
					dis.readBoolean();//pickingContributor
					dis.readUTF(); //m_comments
					dis.readUTF(); //hyperpath
					dis.readBoolean(); //allowsCommentsEditing
					dis.readUTF(); //attachedFile
					dis.readUTF(); //siteStructureNodePath
					dis.readUTF(); //m_additionalInfoStr
					dis.readUTF(); //metadata
										
					dis.readBoolean(); //displayOverlayName
					dis.readBoolean(); //displayOverlayComments
									
					// The transparency float is present only when the preceding flag is true.
					if(dis.readBoolean()) 
						dis.readFloat(); //overriddenTransparency
										
					RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
					handler.readBinary(dis, versionId, bSkipGeneric);
					
					dis.readUTF(); //Additional infos
				} else {
					setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
					m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
					m_srcLocatorName = RvIoBinaryRV3D.readUTF(dis, "m_srcLocatorName");
					m_creatorId = RvIoBinaryRV3D.readInt(dis, "m_creatorId");
					m_creatorName = RvIoBinaryRV3D.readUTF(dis, "m_creatorName");
					m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
					m_dateLastModified = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateLastModified"));
					m_name = RvIoBinaryRV3D.readUTF(dis, "m_name");
					
					if(!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
						int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));					 
						// A color equal to the default is not kept, so m_overrideColor stays null
						// and the item uses the default.
						if(!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3]))
							m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
					}
					
					int nbOrders = RvIoBinaryRV3D.readInt(dis, "nbOrders");
					for(int i = 0; i < nbOrders; i++) {
						RvIoBinaryRV3D.readUTF(dis, null);
						RvIoBinaryRV3D.readBoolean(dis, null);
					}
					
					setDrawnOn3DView_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnOn3DView"));
					setDrawnOnTopView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnTopView"), false);
					setDrawnOnPovView(RvIoBinaryRV3D.readBoolean(dis, "drawnOnPovView"), false);
					setDrawnByDefault_DUM(RvIoBinaryRV3D.readBoolean(dis, "drawnByDefault"));
					setPickingContributor(RvIoBinaryRV3D.readBoolean(dis, "m_pickingContributor"), false);
					m_comments = RvIoBinaryRV3D.readUTF(dis, "m_comments");
					m_hyperPath = new HyperPath(RvIoBinaryRV3D.readUTF(dis, "m_hyperPath"), URI.class);
					setAllowsCommentsEditing(RvIoBinaryRV3D.readBoolean(dis, "allowsCommentsEditing"));
					m_attachedFileName = RvIoBinaryRV3D.readUTF(dis, "m_attachedFileName");
					m_siteStructureNodePath = RvIoBinaryRV3D.readUTF(dis, "m_siteStructureNodePath");
					// This slot holds an older additional info string and is discarded; the one
					// actually parsed is read after the comment handler.
					RvIoBinaryRV3D.readUTF(dis, null);				
					
					String metadataStr = RvIoBinaryRV3D.readUTF(dis, "metadataStr");
					// An empty or null string keeps the current metadata set instead of replacing
					// it.
					if(metadataStr != null && !metadataStr.equals("")) {
						m_metadataSet = new RvMetadataSet();
						m_metadataSet.fromString(metadataStr);
					}
					
					setDisplayOverlayName(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayName"), false, false);
					setDisplayOverlayComments(RvIoBinaryRV3D.readBoolean(dis, "displayOverlayComments"), false, false);
					
					if(RvIoBinaryRV3D.readBoolean(dis, "hasOverriddenTransparency")) 
						setOverriddenTransparency(RvIoBinaryRV3D.readFloat(dis, "overriddenTransparency"));
					
					RvOverlayCommentHandler handler = new RvOverlayCommentHandler(this);
					handler.readBinary(dis, versionId, bSkipGeneric);
					// An empty handler is stored as null, so code using m_commentHandler must
					// handle null.
					m_commentHandler = handler.isEmpty() ? null : handler;
					
					String additionalInfoStr = RvIoBinaryRV3D.readUTF(dis, "additionalInfoStr");					
					readAdditionalInfo(additionalInfoStr);
				}				
			}
			else {
				if(bSkipGeneric) {
					dis.readInt(); //m_id
					dis.readInt(); //m_itemGroupId
					dis.readLong();//m_dateCreation
					dis.readUTF(); //m_name
					if(!formatVersion.equals("v1.1") && dis.readBoolean())
						dis.readInt();//override color	
				} else {
					setIdForced_DUM(RvIoBinaryRV3D.readInt(dis, "m_id"));
					m_itemGroupId = RvIoBinaryRV3D.readInt(dis, "m_itemGroupId");
					m_dateCreation = new Date(RvIoBinaryRV3D.readLong(dis, "m_dateCreation"));
					// The light layout carries no modification date, so it is taken to equal the
					// creation date.
					m_dateLastModified = m_dateCreation;
					String nameAndAdditionalInfo = RvIoBinaryRV3D.readUTF(dis, "nameAndAdditionalInfo");
					m_name = nameAndAdditionalInfo;
					// In the light layout the name field may carry additional info after the
					// marker; only the part before it becomes the name.
					if(nameAndAdditionalInfo.contains("__AdditionalInfos__")) {
						String[] tmpSplit = RvUtilText.splitOne(nameAndAdditionalInfo, "__AdditionalInfos__", true);
						m_name = tmpSplit[0];
						String additionalInfoStr = tmpSplit[1];
						
						readAdditionalInfo(additionalInfoStr);	
					}
					
					if(!formatVersion.equals("v1.1") && RvIoBinaryRV3D.readBoolean(dis, "hasOverrideColor")) {
						int[] rgba = RvColorHelper.intToRGBA(RvIoBinaryRV3D.readInt(dis, "m_overrideColor"));	
						if(!RvColorSettings.isDefaultColor(rgba[0], rgba[1], rgba[2], rgba[3]))
							m_overrideColor = new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
					}
				}
			}
		}
		
		catch(Exception e) {    	
			Rvlog.logger.error("readBinary failed for item " + getName() + " of type " + type());  
			return;
		}
	}	
	/**
	 * Installs additional pivots encoded in the provided lines and
	 * delegates to subclasses for type-specific additional info.
	 */
	private void readAdditionalInfo(String additionalInfoStr) {
		if(additionalInfoStr == null)
			return;
		
		// Subclasses receive every line, including the PIVOT lines handled here.
		String[] lines = additionalInfoStr.split("\n");
		for(int ctr = 0 ; ctr < lines.length ; ctr++) {
			String line = lines[ctr];

			if(line.contains("PIVOT")) {
				// A pivot line is expected as "label::value"; the value after "::" is parsed.
				String[] tmpSplit = line.split("::");
				RvPivot pivot = RvPivot.fromString(tmpSplit[1].trim());

				for(RvPivot pvt : m_localUserDefinedPivots) {
					this.addLocalUserDefinedPivot_DUM(pivot);				
				}
			}
		}
		
		readSpecificAdditionalInfo(lines);
	}
	/**
	 * Hook for item subclasses to parse specific additional info lines.
	 */
	public void readSpecificAdditionalInfo(String[] lines) {

	}
	/**
	 * Read item-specific binary data for this subclass.
	 */
	public abstract boolean readBinarySpecificData(DataInputStream dis, String versionId, String format);
	
	/**
	 * The texture flag is not used here; subclasses that need it override this overload.
	 */
	protected boolean readBinarySpecificData(DataInputStream dis, String versionId, String format, boolean bAllowTexture) {
		return readBinarySpecificData(dis, versionId, format);
	}
	
	@Deprecated
	static public void readBinaryGeneric(DataInputStream dis, String versionId, String format, RvConfigurationManager infoMgr) {		
		// Reads the same layouts as the instance method, but into configuration items instead of
		// fields.
		if(dis == null)
			return;
        String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        try{				
			switch(formatVersion) {
			case "v1.0" -> {
				infoMgr.setConfigurationItem("ID", dis.readInt());
				infoMgr.setConfigurationItem("GROUPID", dis.readInt());
				infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
		
				infoMgr.setConfigurationItem("CREATORID", dis.readInt());
				infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
				// Dates are stored as java.sql.Date built from the stored epoch milliseconds.
				infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));			
				infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
				infoMgr.setConfigurationItem("NAME", dis.readUTF());
				// Booleans are stored as 1 or 0.
				infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
				infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
				infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
				
				String metadataStr = dis.readUTF();
				if(metadataStr != null && !metadataStr.equals("")) {
					RvMetadataSet metadataSet = new RvMetadataSet();
					metadataSet.fromString(metadataStr);
					// Metadata is parsed and re-serialized before storing; a null serialization is
					// stored as "".
					String serialized = metadataSet.serialize();
					if(serialized == null)
						serialized = "";
					infoMgr.setConfigurationItem("METADATA", serialized);
				}
				return;
			}
			case "v1.1" -> {
				//explicit case to avoid compiler warning
			}
			default -> {
				//explicit default case to avoid compiler warning
			}
			}
			
			if(format == null || !format.equals("light")) {
				infoMgr.setConfigurationItem("ID", dis.readInt());
				infoMgr.setConfigurationItem("GROUPID", dis.readInt());
				infoMgr.setConfigurationItem("SRCLOCATORNAME", dis.readUTF());
		
				infoMgr.setConfigurationItem("CREATORID", dis.readInt());
				infoMgr.setConfigurationItem("CREATORNAME", dis.readUTF());
				infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));			
				infoMgr.setConfigurationItem("DATELASTMODIFIED", new java.sql.Date(new Date(dis.readLong()).getTime()));
				infoMgr.setConfigurationItem("NAME", dis.readUTF());
				
				// The color is decoded but discarded; reading it only advances the stream past the
				// field.
				if(!formatVersion.equals("v1.1") && dis.readBoolean()) {
					int[] rgba = RvColorHelper.intToRGBA(dis.readInt());					 
					new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
				}
			
				int nbOrders = dis.readInt();
				for(int i = 0; i < nbOrders; i++) {
					dis.readUTF();
					dis.readBoolean();
				}
				infoMgr.setConfigurationItem("DISPLAYEDIN3D", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("DISPLAYEDINTOPVIEW", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("DISPLAYEDINPOVVIEW", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("DISPLAYEDBYDEFAULT", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("PICKINGCONTRIBUTOR", dis.readBoolean() ? 1 : 0);		
				infoMgr.setConfigurationItem("COMMENTS", dis.readUTF());
				infoMgr.setConfigurationItem("HYPERLINK", dis.readUTF());
				infoMgr.setConfigurationItem("ALLOWCOMMENTEDITING", dis.readBoolean() ? 1 : 0);
				infoMgr.setConfigurationItem("ATTACHEDFILE", dis.readUTF());
				infoMgr.setConfigurationItem("SITENODEPATH", dis.readUTF());
				dis.readUTF(); //m_additionalInfoStr
				
				String metadataStr = dis.readUTF();
				if(metadataStr != null && !metadataStr.equals("")) {
					RvMetadataSet metadataSet = new RvMetadataSet();
					metadataSet.fromString(metadataStr);
					String serialized = metadataSet.serialize();
					if(serialized == null)
						serialized = "";
					infoMgr.setConfigurationItem("METADATA", serialized);
				}
				
				dis.readBoolean(); //displayOverlayName
				dis.readBoolean(); //displayOverlayComments
				
				if(dis.readBoolean()) {//hasOverriddenTransparency
					dis.readFloat(); //overriddenTransparency
				}
							
			    // The handler has no owner and is read only to move the stream past its data, so
			    // the additional info string after it lines up.
			    RvOverlayCommentHandler handler = new RvOverlayCommentHandler(null);
			    handler.readBinary(dis, versionId, false);

				String afterComment = dis.readUTF();
				infoMgr.setConfigurationItem("ADDITIONALINFOSTR", afterComment);
			}
			else {//light format
				infoMgr.setConfigurationItem("ID", dis.readInt());
				infoMgr.setConfigurationItem("GROUPID", dis.readInt());
				
				infoMgr.setConfigurationItem("DATECREATION", new java.sql.Date(new Date(dis.readLong()).getTime()));
				// The light layout has no modification date, so it copies the creation date
				// already stored.
				infoMgr.setConfigurationItem("DATELASTMODIFIED", infoMgr.getConfigurationItem("DATECREATION"));
				
				infoMgr.setConfigurationItem("NAME", dis.readUTF());
				if(!formatVersion.equals("v1.1") && dis.readBoolean()) {
					int[] rgba = RvColorHelper.intToRGBA(dis.readInt());					 
					new Color(rgba[0], rgba[1], rgba[2], rgba[3]);
				}
			}
		}
		catch(Exception e){
			Rvlog.logger.error("readBinary failed => " + e.getMessage()); 
			return;
		}
	}
}
