/*
 * Holds a tree of model nodes under one root created by the constructor, plus a metadata set and a
 * list of structure listeners. load_fromFolder rebuilds that tree from the files a FileFinder
 * collects under a folder with the pattern *.{msz}. Each file becomes a node whose id is its path
 * relative to the folder, and each directory on the way becomes a node with a null filename.
 * Directory nodes are created and linked first, so that each file node finds its parent in the id
 * map. addListener ignores a listener already registered, and getListeners returns the array that
 * RvModelBrowser loops over to send selection events.
 */
package app.model;

import app.appstate.RvAppState;

import io.gen.FileFinder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import rv3D.Nullable;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;

/**
 * Model accessor, listener and navigator.<br>
 * Structure representing a set of models and their relations, as for 
 * instance a Model tree.
 */
public class RvModelStructure {
	private RvMetadataSet m_metadataSet = new RvMetadataSet();
	public RvMetadataSet getMetadataSet() { return m_metadataSet; }

	private final EventListenerList m_listeners = new EventListenerList(); // listener list for model structure state modification

	//// private

	private String structureFileName; 
	private RvModelStructureNode root; 

	private RvAppState appState;

	//// public

	public String structureFileName() { return structureFileName; }
	public RvModelStructureNode root() { return root; }
	public RvAppState appState	() { return appState; }

	public void addListener( RvModelStructureListener listener ) {
		RvModelStructureListener[] listeners = m_listeners.getListeners( RvModelStructureListener.class );
		for( int i = 0; i < listeners.length; i++ ) {
			// Compared by identity, so the same listener object is never registered twice through
			// this method.
			if( listeners[i] == listener ) return;
		}
		m_listeners.add( RvModelStructureListener.class, listener );
	}

	public void removeListener( RvModelStructureListener listener ) {
		m_listeners.remove( RvModelStructureListener.class, listener );
	}

	public RvModelStructureListener[] getListeners() {
		return m_listeners.getListeners( RvModelStructureListener.class );
	}

	public RvModelStructure( RvAppState appState ) {
		this.appState = appState;
		// The root is created once; load_fromFolder calls removeAll on it rather than replacing
		// it, so a reference taken from root() stays the one in use.
		root = new RvModelStructureNode( this );
	}

	/* Pass the RvModelStructure into generic tree 
	 */
	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure() {

		RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure( true );		
		return myDataTree;
	}			
	
	/** Loads a model structure from a folder.
	 * @param rootPath	path of the directory to parse.
	 * @return			false if the path is null or an I/O error occurred, true otherwise.*/
	public boolean load_fromFolder( @Nullable Path rootPath ) {
		if( rootPath == null ) return false;
		try {
			File rootpathfile = rootPath.toFile();
			// Cleared before the existence check, so a missing folder still leaves an emptied
			// root.
			root.removeAll();
			// Absolute folder path; its length is cut from each file's absolute path below to get
			// the file's relative id.
			structureFileName = rootpathfile.getAbsolutePath();
			
			List<String> vModelFiles = new ArrayList<String>();
			List<String> vModelFileIds = new ArrayList<String>();
			List<String> vModelPaths = new ArrayList<String>();
			Path searchPath = rootPath;
			FileFinder finder = new FileFinder( "*.{msz}" );
			// A missing folder is only logged, and the walk is skipped.
			if( !rootpathfile.exists() ) {
				Rvlog.logger.info( "loadModel3dStruct : " + rootpathfile + " does not exist!" );
			} else {
				Files.walkFileTree( searchPath, finder );
			}

			for( String filename:finder.filenamelist ) {
				String modelFileName = filename.replace( "\\", "/" );				

				File modelFile = new File( modelFileName );
				String modelFile_Path =  modelFile.getAbsolutePath();
				// E.g. folder /data/models and file /data/models/cars/a.msz give /cars/a.msz here,
				// then cars/a.msz once the leading separator is dropped.
				String modelFile_RelativPath = modelFile_Path.substring( structureFileName.length() );
				if( modelFile_RelativPath.startsWith( File.separator ) ) {
					modelFile_RelativPath = modelFile_RelativPath.substring( 1 );
				}
				vModelFiles.add( modelFileName );
				vModelFileIds.add( modelFile_RelativPath );

				String modelFile_Name = modelFile.getName();
				// Cuts at the last place the file name occurs: cars/sport/a.msz gives cars/sport/,
				// then cars/sport after the trailing separator goes. A file directly in the folder
				// gives an empty string and adds no directory.
				String modelFile_RelativPathShort = modelFile_RelativPath.substring( 0, modelFile_RelativPath.lastIndexOf( modelFile_Name ) );
				if( modelFile_RelativPathShort.endsWith( File.separator ) ) {
					modelFile_RelativPathShort = modelFile_RelativPathShort.substring( 0, modelFile_RelativPathShort.length() - 1 );
				}
				if( !modelFile_RelativPathShort.isEmpty() && !vModelPaths.contains( modelFile_RelativPathShort ) ) {
					vModelPaths.add( modelFile_RelativPathShort );
				}							
			}

			ArrayList<RvModelStructureNode> modelNodes = new ArrayList<RvModelStructureNode>();
			Map<String, RvModelStructureNode> mapNodes = new HashMap<String, RvModelStructureNode>();

			// Each distinct directory becomes a node: cars/sport gets parent id cars and display
			// name sport, while a top-level directory has a null parent id.
			for( String path: vModelPaths ) {
				RvModelStructureNode modelNode = new RvModelStructureNode( this );

				String id = path.replace( "\\", "/" );
				// Skips a directory already added as an ancestor of an earlier one, so no id gets
				// two directory nodes.
				if( mapNodes.containsKey( id ) ) continue;

				String parentid = null;
				String friendlyname = id;
				if( id.contains( "/" ) ) {
					int pos = id.lastIndexOf( "/" );
					friendlyname = id.substring( pos + 1 );
					parentid = id.substring( 0, pos );
				}

				modelNode.setId( id );
				modelNode.setParentId( parentid );
				modelNode.set( friendlyname, null, false );								

				modelNodes.add( modelNode );				
				mapNodes.put( modelNode.id(), modelNode );
				
				// Ancestor folders become nodes with no file
				if( parentid != null ) {
					
					ArrayList<String> ancestorIds= new ArrayList<String>();
					ArrayList<String> ancestorFriendlyNames= new ArrayList<String>();
					ArrayList<String> ancestorParendIds= new ArrayList<String>();

					// For parent id a/b/c this builds ids a, a/b and a/b/c, parent ids null, a and
					// a/b, and names a, b and c.
					String tmpSplit[] = parentid.split( "/" );

					for( int i = 0; i < tmpSplit.length; i++ ) {

						String ancestorParentId = null;
						String ancestorId = null;

						for( int j = 0; j <= i; j++ ) {								

							if( ancestorId == null ) {
								ancestorId = tmpSplit[j];
							} else {
								ancestorId = ancestorId + "/" + tmpSplit[j];

							}
							if( j < i ) {
								if( ancestorParentId == null ) {
									ancestorParentId = tmpSplit[j];
								} else {
									ancestorParentId = ancestorParentId + "/" + tmpSplit[j];
								}
							}
						}

						ancestorIds.add( ancestorId );	
						ancestorParendIds.add( ancestorParentId );
						ancestorFriendlyNames.add( tmpSplit[i] ); //friendlyname
					}


					for( int i = 0; i < ancestorIds.size(); i++ ) {
						String id2 = ancestorIds.get( i );								
						String parentid2 = ancestorParendIds.get( i );
						String friendlyname2 = ancestorFriendlyNames.get( i );

						boolean bFound = false;
						RvModelStructureNode existingNode = mapNodes.get( id2 );
						// An ancestor already in the map is left as it is.
						if( existingNode == null ) {
							RvModelStructureNode modelNode2 = new RvModelStructureNode( this );

							modelNode2.setId( id2 );
							modelNode2.setParentId( parentid2 );
							modelNode2.set( friendlyname2 , null, false );

							modelNodes.add( modelNode2 );				
							mapNodes.put( modelNode2.id(), modelNode2 );
						}							
					}
				}

			}

			// Linking starts only after every directory node exists, so a directory listed before
			// its parent still finds it in the map. Nodes with a null parent id hang under root.
			for( RvModelStructureNode modelNode:  modelNodes ) {
				if( modelNode.parentid() == null ) {
					root.addChild( modelNode );
				} else {
					RvModelStructureNode parentNode = mapNodes.get( modelNode.parentid() );
					if( parentNode != null ) {								
						parentNode.addChild( modelNode );								
					}
				}
			}

			// File nodes come last, when the whole directory tree is already linked.
			for( int i = 0 ; i < vModelFiles.size(); i++ ) {

				String fn = vModelFiles.get( i ).replace( "\\", "/" );
				String id = vModelFileIds.get( i ).replace( "\\", "/" );

				String parentid = null;
				String friendlyname = id;
				if( id.contains( "/" ) ) {
					int pos = id.lastIndexOf( "/" );
					friendlyname = id.substring( pos + 1 ) ;
					parentid = id.substring( 0, pos );
				}
				// Only the last extension is dropped from the display name, e.g. a.msz shows as a
				// and a.b.msz as a.b.
				if( friendlyname.contains( "." ) ) {
					int posDot = friendlyname.lastIndexOf( "." );
					friendlyname = friendlyname.substring( 0, posDot );
				}

				RvModelStructureNode modelNode = new RvModelStructureNode( this );
				modelNode.setId( id );
				modelNode.set( friendlyname, fn, false );
				modelNode.setParentId( parentid );

				mapNodes.put( modelNode.id(), modelNode );

				if( parentid != null ) {
					RvModelStructureNode parentNode = mapNodes.get( modelNode.parentid() );
					if( parentNode != null ) {
						parentNode.addChild( modelNode );
					} 
				} else {
					root.addChild( modelNode );
				}				
			}

			return true;
		} catch( IOException e ) {
			// An I/O error during the walk is logged and gives false; the root has already been
			// emptied by then.
			Rvlog.logger.debug( Rvlog.toString( e ) );
			return false;
		}

	}

}
