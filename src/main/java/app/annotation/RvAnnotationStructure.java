/*
 * Builds a tree of annotation nodes from a folder of PNG and JPG images, reads optional anchor
 * positions from a .txt file beside each image, and records a default annotation id.
 * load_fromFolder walks the folder and makes a node for each image. It also makes a node for each
 * folder that has no image named after it, links every node to its parent through a map of ids,
 * and then picks the default id depth-first. When the folder does not exist, a single node built
 * from the application's resource folder takes its place. Listeners are kept in an
 * EventListenerList, and registering the same instance twice has no effect.
 */
package app.annotation;

import app.appstate.RvAppState;

import io.gen.FileFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.event.EventListenerList;

import resource.IOwner;
import resource.ImageDescriptor;
import resource.ImageResource;
import resource.ResourceManager;
import resource.StreamResource;

import util.components.treeTable.RvTreeTableUserObjectStructure;
import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.resource.Rv_Resourceloader;

public class RvAnnotationStructure
{

	/**
	 * Static, so every instance shares it and the most recent load sets it.
	 */
	public static String defaultAnnotationId = "";

	private RvMetadataSet m_metadataSet = new RvMetadataSet();

	public RvMetadataSet getMetadataSet()
	{
		return m_metadataSet;
	}

	private final EventListenerList m_listeners = new EventListenerList();

	private String structureFileName;
	private RvAnnotationStructureNode root;
	private RvAppState appState;

	public String structureFileName()
	{
		return structureFileName;
	}

	public RvAnnotationStructureNode root()
	{
		return root;
	}

	public RvAppState appState()
	{
		return appState;
	}

	public void addListener(RvAnnotationStructureListener listener)
	{
		RvAnnotationStructureListener[] listeners = m_listeners.getListeners(RvAnnotationStructureListener.class);
		// Compares by identity, so an instance that is already registered is not added again.
		for (int i = 0; i < listeners.length; i++)
			if (listeners[i] == listener)
				return;
		m_listeners.add(RvAnnotationStructureListener.class, listener);
	}

	public void removeListener(RvAnnotationStructureListener listener)
	{
		m_listeners.remove(RvAnnotationStructureListener.class, listener);
	}

	public RvAnnotationStructureListener[] getListeners()
	{
		return m_listeners.getListeners(RvAnnotationStructureListener.class);
	}


	public RvAnnotationStructure(RvAppState appState)
	{
		this.appState = appState;
		// Starts with an empty root, so root() is never null before a load.
		root = new RvAnnotationStructureNode(this);

	}


	public RvAnnotationStructureNode getNodeById(String idnode)
	{

		// The root is checked first, and only then are its descendants searched.
		if (root.isSameId(idnode))
		{
			return root;
		}
		else
		{
			return root.getChildById(idnode);
		}

	}

	public RvTreeTableUserObjectStructure toTreeTableUserObjectStructure()
	{
		RvTreeTableUserObjectStructure myDataTree = root.toTreeTableUserObjectStructure(true);
		return myDataTree;
	}


	private void read_anchorFile(String path, RvAnnotationStructureNode node)
	{
		String line = "";
		try (FileReader fileReader = new FileReader(path))
		{
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			while ((line = bufferedReader.readLine()) != null)
			{
				// Splits on a single space, and only lines with exactly two tokens are used. For
				// example, "0.2 0.8" sets x to 0.2 and y to 0.8, while a line holding three tokens
				// or tab-separated values is skipped.
				String[] tmpStr = line.split(" ");
				if (tmpStr.length == 2)
				{
					// Passes 0.5 as the fallback value when a token does not parse.
					double x = RvUtilParsing.string2Number(tmpStr[0].trim(), 0.5).doubleValue();
					double y = RvUtilParsing.string2Number(tmpStr[1].trim(), 0.5).doubleValue();
					node.setAnchorPosition(x, y);
				}
			}
			bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception ex)
		{
			// A read or parse failure is only logged. The node keeps any anchor already set from
			// earlier lines.
			Rvlog.logger.error("Error in reading the anchor annotation file : " + Rvlog.toString(ex));
		}

	}
	

	public void load_fromFolder(Path rootPath)
	{
		try
		{
			File rootpathfile = rootPath.toFile();
			if (!rootpathfile.exists())
			{

				// When the folder is missing, the tree has one child with id "annotation.png",
				// named "annotation", using annotation.png and annotation.txt from the
				// application's resource folder. structureFileName is left unchanged in this case.
				String id = "annotation.png";
				Path ressourcePath = Paths.get(RvConfiguration.getcurrent().get_APPLICATION_PATH()).resolve(Rv_Resourceloader.getPathResDir()).toAbsolutePath();
				Path imagePath = ressourcePath.resolve(id).toAbsolutePath();
				Path textPath = ressourcePath.resolve("annotation.txt").toAbsolutePath();

				RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
				annotationNode.setId(id);
				annotationNode.setName("annotation", false);
				Rvlog.logger.debug("[ANNOTATIONS] given path doesn't exist : " + rootPath.toString());
				Rvlog.logger.debug("[ANNOTATIONS] loaded default annotation");
				Rvlog.logger.debug("[ANNOTATIONS] Ressource path: " + ressourcePath);
				Rvlog.logger.debug("[ANNOTATIONS] Image path: " + imagePath);
				Rvlog.logger.debug("[ANNOTATIONS] Text path: " + textPath);
				read_anchorFile(textPath.toString(), annotationNode);
				annotationNode.setIcons(ResourceManager.DEFAULT.getImage(ImageDescriptor.create(StreamResource.Source.GENERIC, imagePath), null), false);
				root = new RvAnnotationStructureNode(this);
				root.addChild(annotationNode);
				// Here the default id becomes "annotation.png", because that is the only image
				// child of the root.
				defaultAnnotationId = findDefaultAnnotationId(root);
				return;

			}
			Rvlog.logger.info("[ANNOTATIONS] " + rootpathfile + " exist.");

			// Acts as the prefix cut from each image's absolute path to form its id.
			structureFileName = rootpathfile.getAbsolutePath();

			ArrayList<String> ImageFiles = new ArrayList<String>();

			Path searchPath = rootPath;

			FileFinder finder = new FileFinder("*.*");

			Files.walkFileTree(searchPath, finder);

			for (String filename : finder.filenamelist)
			{
				String ImageFileName = filename.replace("\\", "/");
				ImageFiles.add(ImageFileName);
			}
			String previousFolderName = "";
			ImageResource previousResImg = null;
			File previousImageFile = null;
			String LastFolderUsedAsNode = "";
			String imageFile_RelativPath = "";
			String imageFile_RelativPathShort = "";
			String id = "";
			String friendlyname2 = "";
			String parentid = "";

			root = new RvAnnotationStructureNode(this);
			root.setName("", false);

			String defaultimageName = "question.png";
			ImageDescriptor descDefault =
					ImageDescriptor.create(
							StreamResource.Source.APP_PACKAGE,
							Paths.get(defaultimageName));

			ImageResource resDefault =
					ResourceManager.DEFAULT.getImage(
							descDefault,
							IOwner.garbageLinked(defaultimageName));

			List<RvAnnotationStructureNode> annotationNodes = new ArrayList<RvAnnotationStructureNode>();
			Map<String, RvAnnotationStructureNode> mapNodes = new HashMap<String, RvAnnotationStructureNode>();

			// Each image's node is built in this loop. A folder node for the previous image's
			// folder is made when the folder changes between two consecutive images, unless one
			// was already made for it.
			for (String filename : finder.filenamelist)
			{				
				// The extension test ignores case, so .png and .JPG both count, while .jpeg and
				// other files are skipped.
				String extension = filename.substring(filename.lastIndexOf(".") + 1).toUpperCase();
				if (extension.equals("PNG") || extension.equals("JPG"))
				{
					Boolean ImageUsedasMainNode = false;
					File imageFile = new File(filename);

					String sPathImage = imageFile.getAbsolutePath();

					// For a root of /data/ann, the image /data/ann/cars/red.png gives a relative
					// path of cars/red.png, a name of red.png and, further down, a short folder
					// path of cars.
					imageFile_RelativPath = (sPathImage.substring(structureFileName.length()));
					if (imageFile_RelativPath.startsWith(File.separator))
					{
						imageFile_RelativPath = imageFile_RelativPath.substring(1);
					}

					String imageFile_Name = imageFile.getName();

					ImageDescriptor descImg =
							ImageDescriptor.create(
								StreamResource.Source.GENERIC,
								imageFile.toPath());

					ImageResource resImg =
							ResourceManager.DEFAULT.getImage(
							descImg,
							null);
					

					imageFile_RelativPathShort = imageFile_RelativPath.substring(0, imageFile_RelativPath.lastIndexOf(imageFile_Name));

					if (imageFile_RelativPathShort.endsWith(File.separator))
					{
						imageFile_RelativPathShort = imageFile_RelativPathShort.substring(0, imageFile_RelativPathShort.length() - 1);
					}
					if (!previousFolderName.equals(""))
					{
						if (!imageFile_RelativPathShort.equals(previousFolderName))
						{

							// LastFolderUsedAsNode stops a second node for a folder that already
							// has one, either made here or taken over by an image named after the
							// folder.
							if (!LastFolderUsedAsNode.equals(previousFolderName))
							{
								id = previousFolderName;
								friendlyname2 = previousFolderName;
								parentid = "";
								if (previousFolderName.contains(File.separator))
								{
									friendlyname2 = previousFolderName.substring(previousFolderName.lastIndexOf(File.separator) + 1);
									parentid = previousFolderName.substring(0, previousFolderName.lastIndexOf(File.separator));

								}

								RvAnnotationStructureNode annotationNodeDossier = new RvAnnotationStructureNode(this);
								annotationNodeDossier.setId(id);
								annotationNodeDossier.setName(friendlyname2, false);

								// The folder node takes the icon and anchor file of the last image
								// seen in that folder, and falls back to question.png when that
								// image resource does not exist.
								if (previousResImg.exists())
								{
									annotationNodeDossier.setIcons(previousResImg, false);
								}
								else
								{
									annotationNodeDossier.setIcons(resDefault, false);
								}
								if (!parentid.equals(""))
								{
									annotationNodeDossier.setParentId(parentid);
								}

								Path filePath = previousImageFile.toPath();
								// Swaps the last three characters of the file name for "txt", so
								// red.png looks for red.txt in the same folder.
								Path txtFilePath = filePath.getParent().resolve(previousImageFile.getName().substring(0, previousImageFile.getName().length() - 3) + "txt");
								if (txtFilePath.toFile().exists())
								{
									read_anchorFile(txtFilePath.toString(), annotationNodeDossier);
								}
								annotationNodes.add(annotationNodeDossier);
								mapNodes.put(annotationNodeDossier.id(), annotationNodeDossier);


								LastFolderUsedAsNode = previousFolderName;

							}
						}
					}


					id = imageFile_RelativPath;
					friendlyname2 = imageFile_Name.substring(0, imageFile_Name.lastIndexOf("."));
					parentid = "";

					// Images directly under the root have an empty short path and get no parent
					// id.
					if (!imageFile_RelativPathShort.equals(""))
					{
						parentid = imageFile_RelativPathShort;

						// An image named after its folder stands in for that folder. For
						// cars/cars.png the id becomes cars and the parent id becomes empty,
						// because Math.max turns the missing separator into 0. For a/b/b.png the
						// id becomes a/b and the parent id becomes a.
						if (imageFile_RelativPathShort.substring(imageFile_RelativPathShort.lastIndexOf(File.separator) + 1).equals(friendlyname2))
						{
							LastFolderUsedAsNode = imageFile_RelativPathShort;
							parentid = imageFile_RelativPathShort.substring(0, Math.max(0, imageFile_RelativPathShort.lastIndexOf(File.separator)));
							id = imageFile_RelativPathShort;
							ImageUsedasMainNode = true;
						}

					}
					RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
					annotationNode.setId(id);
					annotationNode.setName(friendlyname2, false);

					annotationNode.setIcons(resImg, false);

					if (!parentid.equals(""))
					{
						annotationNode.setParentId(parentid);
					}
					Path filePath = imageFile.toPath();
					Path txtFilePath = filePath.getParent().resolve(imageFile_Name.substring(0, imageFile_Name.length() - 3) + "txt");
					if (txtFilePath.toFile().exists())
					{
						read_anchorFile(txtFilePath.toString(), annotationNode);
					}
					annotationNodes.add(annotationNode);
					// A later node with the same id replaces the earlier one in the map, but both
					// stay in the list.
					mapNodes.put(annotationNode.id(), annotationNode);

					previousFolderName = imageFile_RelativPathShort;
					previousResImg = resImg;
					previousImageFile = imageFile;
				}
			}

			// After the loop, the folder of the last image still needs a node. It gets the default
			// icon and no anchor file.
			if (!imageFile_RelativPathShort.equals("") && !previousFolderName.equals(""))
			{
				if (!LastFolderUsedAsNode.equals(previousFolderName))
				{

					id = previousFolderName;
					friendlyname2 = previousFolderName;
					parentid = "";
					if (previousFolderName.contains(File.separator))
					{
						friendlyname2 = previousFolderName.substring(previousFolderName.lastIndexOf(File.separator) + 1);
						parentid = previousFolderName.substring(0, previousFolderName.lastIndexOf(File.separator));
					}

					RvAnnotationStructureNode annotationNode = new RvAnnotationStructureNode(this);
					annotationNode.setId(id);
					annotationNode.setName(friendlyname2, false);

					annotationNode.setIcons(resDefault, false);

					if (!parentid.equals(""))
					{
						annotationNode.setParentId(parentid);
					}
					annotationNodes.add(annotationNode);
					mapNodes.put(annotationNode.id(), annotationNode);

					LastFolderUsedAsNode = previousFolderName;
				}
			}

			// Parents are resolved only after every node exists, so the order of files does not
			// matter for linking. Nodes with a null parent id go under the root, and a node whose
			// parent id has no map entry is attached nowhere.
			for (RvAnnotationStructureNode annotationNode : annotationNodes)
			{
				if (annotationNode.parentid() == null)
				{
					root.addChild(annotationNode);
				}
				else
				{
					RvAnnotationStructureNode parentNode = mapNodes.get(annotationNode.parentid());
					if (parentNode != null)
					{
						parentNode.addChild(annotationNode);
					}
				}
			}

			// Runs only after the whole tree is linked, because it searches from the root.
			defaultAnnotationId = findDefaultAnnotationId(root);
		}
		catch (IOException e)
		{
			Rvlog.logger.error("[ANNOTATION] " + e.toString());
		}
	}

	/**
	 * Searches one level at a time. It first returns the first child whose id ends in png or jpg,
	 * ignoring case. Otherwise it recurses into the first child with any other ending and returns
	 * that child's result as it is, even when that result is empty. For root children [cars,
	 * x.png] the result is x.png. For [cars, trucks] only cars is searched.
	 */
	private String findDefaultAnnotationId(RvAnnotationStructureNode annStruct)
	{
		String defAnnId = "";
		for (int i = 0 ; i < annStruct.children().size(); ++i){
			String id = annStruct.children().get(i).id();
			if (id.substring(id.lastIndexOf(".") + 1).toUpperCase().equals("PNG") ||
					id.substring(id.lastIndexOf(".") + 1).toUpperCase().equals("JPG"))
			{
				defAnnId = id;
				return defAnnId;
			}
		}
		if (defAnnId.equals(""))
		{
			for (int i = 0 ; i < annStruct.children().size(); ++i){
				String id = annStruct.children().get(i).id();
				if (!id.substring(id.lastIndexOf(".") + 1).toUpperCase().equals("PNG") &&
						!id.substring(id.lastIndexOf(".") + 1).toUpperCase().equals("JPG"))
				{
					defAnnId = findDefaultAnnotationId(annStruct.children().get(i));
					return defAnnId;
				}
			}
		}
		return defAnnId;
	}


}
