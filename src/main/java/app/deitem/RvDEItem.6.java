package app.deitem;
import app.de.RvDE;
import app.de.RvDEElement;
import app.de.RvTransientData;

import decision.IRvFilterable;

import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;

import octree.IRvOctreeComponent;

import rv3D.NotNull;
import rv3D.Nullable;

import util.HyperPath;
import util.RvMutable;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.gen.VersionNumber;
import util.graphics.RvOverlayCommentHandler;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMetadataSet;
import view.pov.IRvMenuProvider;

/** defines the class of a generic data exchange item */

public abstract class RvDEItem extends RvDEElement 
									implements 
										IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent
{

	
/**
 * permanent members (these members are persistent when item is written to file)
 */

	
	@Nullable
	protected Color m_overrideColor = null;
	
	
	@NotNull
	private RvMetadataSet m_metadataSet = new RvMetadataSet(); 			///< table of metadata
	
	private long m_id; 							///< integer id of item. Identification number
	protected String m_srcLocatorName; 			///< name of the source locator the element belongs to
	private int m_creatorId = 0; 					///< integer id of data creator. Identification number
	private String m_creatorName = "";				///< name of entity that created current data element
	protected String m_name = "";						///< name of item
	protected Date	m_dateCreation; 				///< creation date of the element
	private String m_attachedFileName; 			///< path and name of an attached file
	protected String m_comments = "";				///< comments about item
	
	@NotNull
	private HyperPath m_hyperPath = new HyperPath();				///< file path and name that can be opened by PC with installed application 
	
	private long m_itemGroupId = 0; 		///< parent item group Id.
	private RvDEItemGroup m_itemGroup = null;

	@Deprecated
	protected  String m_siteStructureNodePath = ""; 		///< site structure node 
	
	
	/** 
	 * read item from text file
	 * Deals both with unformated specific data and metadata
	 * */
	public String readFromStringDum(String[] lines){
			
		// Returns null for null input. Otherwise returns the specific data text, or "" when there
		// is no block.
		if(lines == null)
			return null;
		
		String line = null;
		boolean bDone = false;
		boolean bDone2 = false;
		
		int ctrLine = 0;
		
		String specificData = "";
		String comments = "";
		while(!bDone){

			if(ctrLine >= lines.length){
				bDone = true;
				break;
			}
			
			line = lines[ctrLine];
			// A line with no "::" is all tag. A line with more than one "::" gets empty data.
			String[] tmpSplit = line.split("::");
			String tag =  tmpSplit[0];
			String dataStr; 

			if(tmpSplit.length == 2){
				dataStr = tmpSplit[1];
								
			}
			else
				dataStr = "";
			
			dataStr = dataStr.trim();
			
			switch (tag) {
			case "ID":
				// parseInt throws on empty or non-numeric data, and nothing here catches it.
				setIdForced_DUM(Integer.parseInt(dataStr));
				break;
			case "GROUP ID":
				m_itemGroupId = Integer.parseInt(dataStr);
				break;
			case "SOURCE LOCATOR NAME":
			case "ATTACHED LOCATOR NAME":
				
				m_srcLocatorName = dataStr;
				
				// A literal "null" in any case is stored as empty.
				if(m_srcLocatorName.toLowerCase().equals("null"))
					m_srcLocatorName = "";
				
				break;
			case "CREATOR NAME":
				m_creatorName = dataStr;
				break;
			case "CREATOR ID":
				m_creatorId = Integer.parseInt(dataStr);
				break;
			case "NAME":
				m_name = dataStr;
				break;
			case "DATE CREATION":
				// Dates are stored as milliseconds since the epoch.
				m_dateCreation = new Date(Long.parseLong(dataStr)); 
				break;
			case "DATE LAST MODIFIED":
				m_dateLastModified = new Date(Long.parseLong(dataStr)); 
				break;
			case "HYPERLINK":
				m_hyperPath = new HyperPath(dataStr, URI.class);
				break;
			
			// Lines up to the END marker are joined with "\n", and the marker itself is left out.
			// The increment at the bottom of the outer loop then steps past the END line.
			case "SPECIFIC DATA":
				
				specificData = ""; 
				boolean bDoneSpecific = false;
				while(!bDoneSpecific){
					if(ctrLine >= lines.length){
						bDone2 = true;
						bDone = true;
						break;
					}
					
					ctrLine++;
					line = lines[ctrLine]; 
					
					if(line.equals("END SPECIFIC DATA")){
						bDoneSpecific = true;
						break;
					}
					
					if(specificData.equals(""))
						specificData = line;
					else
						specificData += ("\n" + line);
				}
				
				break;
			case "COMMENTS":
				
				comments = ""; 
				bDone2 = false;
				while(!bDone2){
					if(ctrLine >= lines.length){
						bDone2 = true;
						bDone = true;
						break;
					}
					
					ctrLine++;
					line = lines[ctrLine]; 
					
					if(line.equals("END COMMENTS")){
						bDone2 = true;
						break;
					}
					
					if(comments.equals(""))
						comments = line;
					else
						comments += ("\n" + line);
				}
				
				break;
				
			case "DISPLAYED IN 3D":
				setDrawnOn3DView(false, false);
				break;
				
			case "DISPLAYED IN TOP VIEW":
				setDrawnOnTopView(dataStr.equals("1"), false);
				break;
				
			case "DISPLAYED IN POV VIEW":
				setDrawnOnPovView(dataStr.equals("1"), false); 
				break;
			case "DISPLAYED BY DEFAULT":
				setDrawnByDefault_DUM(dataStr.equals("1"));
				break;
			case "PICKING CONTRIBUTOR":
				setPickingContributor(dataStr.equals("1"), false);
				break;
				
			case "CONSTITUANT ID":
				break;
				
			case "ATTACHED FILE":
				m_attachedFileName = dataStr;
				break;
				
			case "ALLOW COMMENT EDITING":
				setAllowsCommentsEditing(dataStr.equals("1"));
				break;
				
			case "METADATA":

				String metadataStr = "";
				boolean bDoneMeta = false;
				while(!bDoneMeta){
					if(ctrLine >= lines.length){
						bDone2 = true;
						bDone = true;
						break;
					}
					
					ctrLine++;
					line = lines[ctrLine]; 
					
					if(line.equals("END METADATA")){
						bDoneMeta = true;
						// Metadata is replaced only once END METADATA is reached.
						m_metadataSet = new RvMetadataSet();
						m_metadataSet.fromString(metadataStr);
						break;
					}
					
					if(metadataStr.equals(""))
						metadataStr = line;
					else
						metadataStr += ("\n" + line);
				}
				
				break;
			// Lines after ITEM END are not read.
			case "ITEM END":
				
				bDone = true;
				break; 
			
			case "SITE STRUCTURE NODE PATH":
				m_siteStructureNodePath = dataStr;
				break;
				
				
			default:
				
			}
		
			ctrLine++;
		
		}
		

		// Comments are applied once after the loop, so an item with no COMMENTS block ends with
		// empty comments.
		setComments(comments, false, false);

		return specificData;
	
	}
	

	 
	/** 
	 * write item in ASCII text file
	 * */ 
	public void writeASCII(PrintWriter fTxt) {
		   
		 // The tags must match those read by readFromStringDum and readASCII. Booleans are written
		 // as 1 or 0.
		 fTxt.println("ITEM");
		 fTxt.println("CLASSNAME:: " + getClass().getName());
		 fTxt.println("CLASSID:: " + String.valueOf(classId()));
		
		 fTxt.println("ID:: " + String.valueOf(m_id));
		 fTxt.println("GROUP ID:: " + String.valueOf(m_itemGroupId));		
		 fTxt.println("ATTACHED LOCATOR NAME:: " + (m_srcLocatorName != null ? m_srcLocatorName : ""));
		 fTxt.println("CREATOR ID:: " + m_creatorId);
		 fTxt.println("CREATOR NAME:: " + m_creatorName);
		 fTxt.println("NAME:: " + m_name);	 
		
		 int val = isDrawnOn3DView() ? (1) : 0; 
		 fTxt.println("DISPLAYED IN 3D:: " + val);
		
		 val = isDrawnOnTopView() ? (1) : 0; 
		 fTxt.println("DISPLAYED IN TOP VIEW:: " + val);  
		 
		 val = isDrawnOnPovView() ? (1) : 0; 
		 fTxt.println("DISPLAYED IN POV VIEW:: " + val);  

		 val = isDrawnByDefault() ? (1) : 0; 
		 fTxt.println("DISPLAYED BY DEFAULT:: " + val);  
		 
		 val = isPickingContributor() ? (1) : 0; 
		 fTxt.println("PICKING CONTRIBUTOR:: " + val);  
		 
		 
		 // A comment line equal to "END COMMENTS" would end the block early when it is read back.
		 fTxt.println("COMMENTS");
		 fTxt.println(m_comments);
		 fTxt.println("END COMMENTS");
		 
		 fTxt.println("HYPERLINK:: " + m_hyperPath);
	
		 val = allowsCommentsEditing() ? (1) : 0; 
	 	 fTxt.println("ALLOW COMMENT EDITING:: " + val);
		 
	 	String str;
		if(m_attachedFileName!=null)
			str = m_attachedFileName;
		else
			str = "";
		 fTxt.println("ATTACHED FILE:: " + str);
		 
		 	if(this.m_siteStructureNodePath!=null)
		 		str = this.m_siteStructureNodePath;
		 	else
		 		str = "";
		 	fTxt.println("SITE STRUCTURE NODE PATH:: " + str);
		 
		 fTxt.println("SOURCE LOCATOR ACQUISITION KEY:: " + str);
	 		
		 fTxt.println("SPECIFIC DATA");
		 fTxt.println(getMyDescription());
		 fTxt.println("END SPECIFIC DATA");
		 
		 // The METADATA block is written only when the set has entries.
		 if(!m_metadataSet.isEmpty()){
			 fTxt.println("METADATA");
			fTxt.println(m_metadataSet.serialize());
			 
			fTxt.println("END METADATA");
		 }
		 		
		 fTxt.println("ITEM END");
		
	}	
	
	/** 
	 * read item from ascii file
	 * */
	public static RvConfigurationManager readASCII(List<String> aStringArray, RvMutable.Int iLine) {
	      
		RvConfigurationManager mgr = new RvConfigurationManager(); 
		 boolean bDoneItemDesc = false;
		 while(!bDoneItemDesc){
			 
			if(iLine.get() >= aStringArray.size()){
				bDoneItemDesc = true;
				break;
			}
			
			   
			String line = aStringArray.get(iLine.get());
			
			iLine.increment();
			
			if(line == null)
				continue;
			
			  
			// ":: ".trim() is "::".
			String[] keyVal = RvDEItemGroup.getKeyVal(line, ":: ".trim());

			
			
			String tag = keyVal[0];	 
			String dataStr = keyVal[1];

			 // tags not handled in the switch below are put in mgr directly
			
			switch (tag) {
			case "ITEM END":
				bDoneItemDesc = true;
				break;
			case "METADATA":
			case "SPECIFIC DATA":
			case "COMMENTS":
				
				String tagEnd = "";
				
				if(tag.equals("COMMENTS"))
					tagEnd = "END COMMENTS";
				else if (tag.equals("METADATA"))
					tagEnd = "END METADATA";
				else if (tag.equals("SPECIFIC DATA"))
					tagEnd = "END SPECIFIC DATA";
					
				// There is no break here, so the block text read up to tagEnd is stored under its
				// opening tag.
				dataStr = RvDEItemGroup.readStringFieldASCII(aStringArray, iLine, tagEnd);
			default :
				mgr.setConfigurationItem(tag, dataStr);
			}	
			 
		 }
		 
		 return mgr;
	
	}		
	
	public void copyAttachedData(String outputDirectory){
		
	}
	
	public final boolean writeBinary(@NotNull WriteBinaryParameters params){ 
			
		String formatVersion = params.getVersionIdSanitized();
		Long groupIdInMap = params.getGroupIdInMap(m_itemGroup);
		// A group id found in the params map wins over the stored m_itemGroupId. Either way it is
		// narrowed to int to fit the 4-byte field.
		int groupId = groupIdInMap != null ? (int)(long)groupIdInMap : (int)m_itemGroupId;
		long tmp;
		Date dateModified;
		DataOutputStream dataOut = params.getDataOut();
		try{
			// The field order in each branch is the file layout. Adding, removing or reordering a
			// write shifts every later field.
			switch(formatVersion){
			case "v1.0": 
				dataOut.writeInt(classId());				//I 4
				dataOut.writeInt((int)m_id);						//4
				dataOut.writeInt(groupId);					//4
				dataOut.writeUTF((m_srcLocatorName != null ? m_srcLocatorName : ""));	//ltrd
				dataOut.writeInt(m_creatorId); 			//4
				dataOut.writeUTF((m_creatorName != null ? m_creatorName : "")); 	//ltrd
				dataOut.writeLong((m_dateCreation != null ? m_dateCreation.getTime() : 0)); //8
				dateModified = dateLastModified();
				tmp = dateModified != null ? dateModified.getTime() : 0; 
				dataOut.writeLong(tmp);	//8
				dataOut.writeUTF((m_name != null ? m_name : ""));			//ltrd
				dataOut.writeBoolean(isPickingContributor());	//1
				dataOut.writeUTF((m_comments != null ? m_comments : ""));	 //ltrd
				
				dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
				
				// Copying happens between the hyperlink and the attached file name. Any exception
				// it throws lands in the catch below, and the method returns false.
				saveAttachedFiles(params.isCopyAttachedData(), params.getOutputDirectory());
				
				dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
				
				params.setProvider(this);
				dataOut.writeUTF(m_metadataSet.serialize(params));
			break; 
	 		default:
	
			VersionNumber versionNumber = params.getVersionNumber();
			// Other versions begin with a class id whose encoding depends on the version number.
			// If that write fails, nothing else of this item is written.
			boolean bOk = RvDEItemLegacyManager.writeBinaryClassId(dataOut, classId(), versionNumber); 
						
				if(!bOk){
					Rvlog.logger.error("Unable to write : " + getName() + " of class " + getClass().getName() + " (classId=" + classId() + ")");
					return false;

				}
						
				// The "light" format keeps only the id, group, creation date, name with extra info
				// and, after v1.1, the color.
				if(params.getFormat().equals("light")){ 
					dataOut.writeInt((int)m_id);						//4
					dataOut.writeInt(groupId);						//4
					tmp = m_dateCreation != null ? m_dateCreation.getTime() : 0; 
					dataOut.writeLong(tmp);	//8 
					
					String nameAndAdditionalInfo = m_name != null ? m_name : "";
					
					String additionalInfoStr = getAdditionalInfo();
					if(!RvUtil.isNullOrEmpty(additionalInfoStr))
						nameAndAdditionalInfo += ("__AdditionalInfos__" +additionalInfoStr);
					
					dataOut.writeUTF(nameAndAdditionalInfo);			//ltrd
					
					// v1.1 has no color field. Later versions write a presence flag, then the RGB
					// int only when a color is set.
					if(!formatVersion.equals("v1.1")){
						dataOut.writeBoolean(m_overrideColor != null);
						if(m_overrideColor != null)
							dataOut.writeInt(m_overrideColor.getRGB());
					}
						
				}
				else
				{ 
					dataOut.writeInt((int)m_id);						//4
					dataOut.writeInt(groupId);						//4
					dataOut.writeUTF((m_srcLocatorName != null ? m_srcLocatorName : ""));	//ltrd
					dataOut.writeInt(m_creatorId); 			//4
					dataOut.writeUTF((m_creatorName != null ? m_creatorName : "")); 	//ltrd
					dataOut.writeLong((m_dateCreation != null ? m_dateCreation.getTime() : 0)); //8 
					dateModified = dateLastModified();
					tmp = dateModified != null ? dateModified.getTime() : 0; 
					dataOut.writeLong(tmp);	//8
					dataOut.writeUTF((m_name != null ? m_name : ""));			//ltrd
					
					if(!formatVersion.equals("v1.1")){
						dataOut.writeBoolean(m_overrideColor != null);
						if(m_overrideColor != null)
							dataOut.writeInt(m_overrideColor.getRGB());
					}
					
					//visibility///////////
					dataOut.writeInt(0);
					dataOut.writeBoolean(isDrawnOn3DView());
					dataOut.writeBoolean(isDrawnOnTopView());			
					dataOut.writeBoolean(isDrawnOnPovView());
					
					dataOut.writeBoolean(isDrawnByDefault());
					
					dataOut.writeBoolean(isPickingContributor());
					
					dataOut.writeUTF((m_comments != null ? m_comments : ""));	 //ltrd
					dataOut.writeUTF(m_hyperPath != null ? m_hyperPath.toString() : "");
					 
					saveAttachedFiles(params.isCopyAttachedData(), params.getOutputDirectory());
						
					dataOut.writeBoolean(allowsCommentsEditing()); //1
					dataOut.writeUTF(m_attachedFileName != null ? m_attachedFileName : "");
					dataOut.writeUTF(this.m_siteStructureNodePath != null ? m_siteStructureNodePath : "");			
					// An empty string fills a fixed slot in the layout.
					dataOut.writeUTF("");
					
					params.setProvider(this);
					dataOut.writeUTF(m_metadataSet.serialize(params));		
					
					dataOut.writeBoolean(isNameOverlayShown());
					dataOut.writeBoolean(isCommentOverlayShown());
					
					// A constant false fills a fixed slot before the overlay comment record.
					dataOut.writeBoolean(false);
					
					// With no handler, an empty record is still written so that later fields keep
					// their position.
					if(overlayCommentHandler() != null)
						overlayCommentHandler().writeBinary(dataOut);
					else
						RvOverlayCommentHandler.writeBinaryEmptyRecord(dataOut);
					
					String additionalInfoStr = getAdditionalInfo(); 
					if(!RvUtil.isNullOrEmpty(additionalInfoStr))
						dataOut.writeUTF(additionalInfoStr);
					else
						dataOut.writeUTF("");
					
				}
			}
			}catch(Exception e){
				Rvlog.logger.error("writeBinary failed for item {} of type {} \n {}", getName(), type(), Rvlog.toString(e));
				return false;
			} 
 
		boolean bCouldWriteFast = false; 
		boolean bCanPossiblyUseByteArray = false;
		 
		// The fast path needs a transient item with both buffer indices set (-1 means unset), an
		// end below Integer.MAX_VALUE because the offsets are cast to int, and an end past the
		// start so the length is positive.
		bCanPossiblyUseByteArray = RvDE.isTransient(this) && getTransientBufferSpecificStartIndex() != -1 && getTransientBufferEndIndex() != -1 && getTransientBufferEndIndex()<Integer.MAX_VALUE  && getTransientBufferEndIndex() > getTransientBufferSpecificStartIndex();
		
		if(bCanPossiblyUseByteArray){
				
			RvTransientData transiantData = getRelatedTransientData();
			
			// The cached bytes are reused only when their version id and internal format match the
			// ones asked for. For example, start 100 and end 340 copy 240 bytes from offset 100.
			if(transiantData != null && transiantData.buffer != null && RvUtil.stringEqual(transiantData.versionId, params.getVersionId(), false) && RvUtil.stringEqual(transiantData.internalFormat,  params.getFormat(), false)){ 
				//transient points were already converted to a byte[],
				//so we can directly copy the byte array in file (instead of
				//going through the step of converting points from transient memory to a byte[])
				int len = (int)(getTransientBufferEndIndex() - getTransientBufferSpecificStartIndex());
				try { 
					dataOut.write(transiantData.buffer, (int)getTransientBufferSpecificStartIndex(), len); //int
					bCouldWriteFast = true; 
				
				} catch (IOException e) {
					Rvlog.logger.error("error in writeBinary");
					Rvlog.logger.error(Rvlog.toString(e));
					return false;
				}
			}
		}
		
		// Otherwise the subclass serializes its specific data. In both cases the common fields
		// above come first.
		if(!bCouldWriteFast){
			//any transient data has been invalidated and needs to be rewritten
			writeBinarySpecificData(params);
		}
		
		return true;
	 
	}

	
	/**
	 * A file is copied only when copying is requested and the hyperlink resolves to a file. A file
	 * of the same name in the output directory is overwritten.
	 */
	private void saveAttachedFiles(boolean bCopyAttachedData, Path outputDirectory) throws IOException{
		
		if(RvUtil.isNullOrEmpty(m_hyperPath))
			return;
		
		if(m_hyperPath.toFile() != null && bCopyAttachedData)
			Files.copy(m_hyperPath.getPath(), outputDirectory.resolve(m_hyperPath.toFile().getName()),
			        StandardCopyOption.REPLACE_EXISTING);
	}
	
	/**
	 * Each pivot gives one "PIVOT::" line, followed by the subclass's extra info. The result is
	 * empty when neither exists.
	 */
	private String getAdditionalInfo(){
		String additionalInfoStr = "";
		
		if(!RvUtil.isNullOrEmpty(m_localUserDefinedPivots))
			for(RvPivot pivot : m_localUserDefinedPivots)
				additionalInfoStr += "PIVOT::" + pivot.toString() + "\n";
		
		String specificInfo = getSpecificAdditionalInfo();
		if(!RvUtil.isNullOrEmpty(specificInfo))
			additionalInfoStr += (specificInfo + "\n");
			
		return additionalInfoStr;
	}
	
	/**
	 * Subclass hook. Null or empty adds nothing.
	 */
	public String getSpecificAdditionalInfo(){
		return null;
	}
	
	
	public abstract void writeBinarySpecificData(@NotNull WriteBinaryParameters params);

}
