package app.de;

import app.RvPayload;
import app.appstate.RvAppState;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;

import io.files.RvExportOperation;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import notifications.IRvNotifProgress;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;

import tuples.Matrices;

import util.RvSystemDef;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.ContextualMenuHelper;
import util.components.popup.IRvMenuItem;
import util.config.RvProjectAccessConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.geom.RvMatrixTransformation;
import util.logging.Rvlog;
import util.orga.LicenceVersion;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;

/**
 * Gestion des fichiers transient
 *
 */
public class RvTransiantDataManager extends RvPayload
{
	//	Visibilité des fichiers autoload
	public final IProperty draw3DProperty = 
			IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, 
											"drawIn3DView", 
											RvTransiantDataManager::isShownIn3D, 
											RvTransiantDataManager::setShownIn3D, 
											RvTransiantDataManager::transiantDataAvailable);
	public final IProperty drawTopProperty = 
			IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, 
											"drawInTopView", 
											RvTransiantDataManager::isShownInTop, 
											RvTransiantDataManager::setShownInTop, 
											RvTransiantDataManager::transiantDataAvailable);
	public final IProperty drawPovProperty = 
			IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, 
											"drawInPovView", 
											RvTransiantDataManager::isShownInPov, 
											RvTransiantDataManager::setShownInPov, 
											RvTransiantDataManager::transiantDataAvailable);
	//===========================================================================
	//----------------------------------------------------------------------------------------
	private IProperty[] m_properties=new IProperty[]{
			IRvPropertyProvider.createSimpleReadOnly(TypeField.STRING, "NAME", RvTransiantDataManager::getName),
			IRvPropertyProvider.createSimpleReadOnly(TypeField.INTEGER, "NB_TRANSIANT_FILES", RvTransiantDataManager::getNbAutoloadTransiantData),
			IRvPropertyProvider.createSimpleReadOnly(TypeField.INTEGER, "NB_TRIANGLES", RvTransiantDataManager::getNbAutoloadTriangles)
	};
	//===========================================================================
	//	GETTERS VALEURS
	//==========================================================================
	/**
	 * Nombre de fichiers autoload
	 * @return
	 */
	public int getNbAutoloadTransiantData()
	{
		// A null project or a null autoload list counts as zero.
		if (m_project == null)
			return 0;
		List<RvTransientData> autoloads = m_project.getAutoloadData();
		return (autoloads == null) ? 0 : autoloads.size();
	}
	/**
	 * Nombre de triangles
	 * @return
	 */
	public long getNbAutoloadTriangles()
	{
		if (m_project == null)
			return 0;
		List<RvTransientData> autoloads = m_project.getAutoloadData();
		if (autoloads == null)
			return 0;
		// Sum of the triangle counts over all autoload entries.
		int nbTri = 0;
		for (RvTransientData data : autoloads)
			nbTri += data.getNbTriangles();
		return nbTri;
	}
	//-----------------------------------------------------------------------------------
	//	VISIBILITE
	//-----------------------------------------------------------------------------------
	private boolean setShownIn3D(Boolean value)
	{
		// Returns true even when nothing changed, that is with no main project or with an autoload
		// group without items. The POV and top setters follow the same rule.
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if (mainProject == null)
			return true;
		
		RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
		if (group == null || !group.hasItemsRecursive())
			return true;
		
		group.setDrawnOn3DView(value, true);		
		
		return true;
	}
	private IProperty.EditableState transiantDataAvailable(){		
		// The three draw properties are editable only while at least one autoload entry exists.
		return (this.getNbAutoloadTransiantData()>0)?IProperty.EditableState.ENABLED:IProperty.EditableState.DISABLED;
	}
	private Boolean isShownIn3D()
	{
		// Without a current app state the 3D flag reads as false.
		Boolean result = RvAppState.ifCurrent(this::isShownIn3D, false);
		
		//on s'assure que l'élément n'est pas null
		return result.booleanValue();
	}
	private boolean isShownIn3D(@NotNull RvAppState appState)
	{
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if (mainProject == null)
			return false;
		
		RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
		if (group == null || !group.hasItemsRecursive())
			return false;
		
		return group.isDrawnOn3DView();
	}
	private Boolean isShownInPov()
	{
		Boolean result = RvAppState.ifCurrent(this::isShownInPov, false);
		
		//on s'assure que l'élément n'est pas null
		return result.booleanValue();
	}
	private boolean isShownInPov(@NotNull RvAppState appState)
	{
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if (mainProject == null)
			return false;
		
		RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
		if (group == null || !group.hasItemsRecursive())
			return false;
		
		return group.isDrawnOnPovView();
	}
	private boolean setShownInPov(Boolean value)
	{
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if (mainProject == null)
			return true;
		
		RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
		if (group == null || !group.hasItemsRecursive())
			return true;
		
		group.setDrawnOnPovView(value, true);		
		return true;
	}
//-----------------------------------------------------------------------------------
	private Boolean isShownInTop()
	{
		// Unlike the 3D and POV getters, this one does not go through RvAppState.ifCurrent and
		// reads the group directly.
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if (mainProject == null)
			return false;
		
		RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
		if (group == null || !group.hasItemsRecursive())
			return false;
		
		return group.isDrawnOnTopView();
	}
	private boolean setShownInTop(Boolean value)
	{
		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if (mainProject == null)
			return true;
		
		RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
		if (group == null || !group.hasItemsRecursive())
			return true;
		
		group.setDrawnOnTopView(value, true);		
		return true;
	}
	//===================================================================================
	//	FIN - GETTERS VALEURS
	//====================================================================================
	/**
	 * 	Map des données transiantes déjà mailloées (clé : nom complet du fichier)
	 */
	private Map<String, RvTransientData> m_mapTransiantFiles = new TreeMap<>();
	private RvProject m_project;
	
	/**
	 * 	Renvoie le projet propriétaire de cet objet
	 * 	@return
	 */
	public RvProject getProject() {
		return m_project;
	}
	
	/**
	 * 	Constructeur.
	 */
	public RvTransiantDataManager(RvProject project)
	{
		m_project = project;
	}
	/**
	 * 	Renvoie le transiant mailloé réellement rattaché au groupe passé en paramètre
	 */
	public RvTransientData getRelatedTransiantData(RvDEItemGroup group)
	{
		if (!RvDE.isTransient(group))
			return null;

		for (Map.Entry<String, RvTransientData> entry : m_mapTransiantFiles.entrySet()) {			
			RvTransientData data = entry.getValue();
			// Identity comparison: only the exact root group instance matches.
			if (data.getRootGroup() == group)
				return data;
		}
		return null;
	}	
	/**
	 * 	Renvoie le transiant mailloé correspondant au nom de fichier passé en paramètre;
	 * 	S'il n'existe pas, il est créé puis enregistré
	 */
	public RvTransientData getRegisteredData_createIfNeeded(File pathAsFile)
	{
		return getRegisteredData_createIfNeeded(pathAsFile.toPath());
	}
	/**
	 * 	Renvoie le transiant mailloé correspondant au nom de fichier passé en paramètre;
	 * 	S'il n'existe pas, il est créé puis enregistré
	 */
	public RvTransientData getRegisteredData_createIfNeeded(Path path)
	{
		// A new entry gets only its path; format and flags are left to the caller.
		RvTransientData data = getRegisteredData(path);
		if (data != null)
			return data;
		
		data = new RvTransientData();
		data.setPathFull(path);
		
		registerData(data);
		return data;
	}
	/**
	 * 	Renvoie le transiant mailloeé correspondant au nom de fichier passé en paramètre 
	 * 	@return null si never met
	 */
	public RvTransientData getRegisteredData(String pathAsString)
	{
		return m_mapTransiantFiles.get(pathAsString);
	}
	/**
	 * 	Renvoie le transiant mailloeé correspondant au nom de fichier passé en paramètre 
	 * 	@return null si never met
	 */
	public RvTransientData getRegisteredData(Path path)
	{
		return m_mapTransiantFiles.get(path.toString());
	}
	/**
	 * 	Enregistre le transiant mailloé data
	 */
	public void registerData(RvTransientData data)
	{
		// The key is the full path as text, so the same file reached through two differently
		// written paths makes two entries. An entry with identical path text is replaced.
		m_mapTransiantFiles.put(data.getPathFull().toString(), data);
	}
	/**
	 * 	Retire le transiant mailloé data
	 * 	@return false s'il n'a pas trouvé d'entrée avec le nom de fichier de data
	 */
	public boolean unregisterData(RvTransientData data)
	{
		// Removes whichever entry has data's path text, even if that entry is a different object
		// than data.
		if (m_mapTransiantFiles.remove(data.getPathFull().toString()) != null)
			return true;
		return false;
	}
	/**
	 * 	Ajoute et enregistre le transiant mailloé passé en paramètre s'il n'est pas déjà 
	 * 	contenu dans la liste des autoload du projet
	 */
	public void addTransiantData(RvTransientData data, boolean bWriteTransiantData)
	{
		// Requires a project with an access configuration. An entry with the same source file as a
		// configured autoload is neither registered nor written.
		List<RvTransientData> files = m_project.getAccessConfig().getAutoLoadFlatList();
		if (files != null && !files.isEmpty())
		{
			for (RvTransientData td : files)
				if (td.isSameSourceFile(data))
					return;
		}
		registerData(data);
		
		if (bWriteTransiantData)
			writeTransiantData();			
	}
	/**
	 * 	Ecriture du fichier dédié aux données transientes
	 */
	public void writeTransiantData()
	{
		// Under the SWITCH licence the configuration file is never written, so changes to the
		// registered entries stay in memory only.
		if (RvFunctionManager.get_LicencedVersion() != LicenceVersion.SWITCH)
		{
			Path	userRootDirectory	= m_project.userRootDirectory();
			Path	destinationPath		= userRootDirectory.resolve(RvSystemDef.get_TransiantData_ConfFileName());
			String	destinationFilename	= destinationPath.toFile().getPath();
			
			Rvlog.logger.debug("writing transiant data file " + destinationFilename);
			writeTransiantData(destinationFilename, RvSystemDef.get_Version_File_TransiantDataConfFile());
		}
		else
		{
			Rvlog.logger.debug("skip write transiant data file : not available with switch license ! ");
		}
	}
	/**
	 *	Enlève le transiant mailloé passé en paramètre de la liste des autoload du projet
	 */
	public boolean removeTransiantData(RvTransientData data, boolean bWriteTransiantData)
	{
		if (data == null)
			return false;
		
		// The result of unregisterData is not checked, so this returns true for any non-null data,
		// registered or not.
		unregisterData(data);
		
		if (bWriteTransiantData)
			writeTransiantData();
		
		return true;
	}
	/**
	 * 	Supprime tous les transiants mailloés enregistrés (avec le nom de fichier)
	 */
	public void removeAllTransiantData()
	{
		m_mapTransiantFiles.clear();
	}
	/**
	 * 	Supprime les transiants mailloés dédiés aux groupes de la liste.
	 * 	<br>Supprime les fichiers temporaires s'ils ne sont plus utilisés
	 */
	public void removeAllRelatedTransiantData(List<RvDEItemGroup> groupsToDelete)
	{
		if (RvUtil.isNullOrEmpty(groupsToDelete))
			return;
		
		//	On liste les maillées dédiés aux groupes
		List<RvTransientData>	transientDataToDelete	= new ArrayList<>();
		for (RvDEItemGroup itemGroup : groupsToDelete)
		{
			if (!RvDE.isTransient(itemGroup))
				continue;
			
			RvTransientData trad = getRelatedTransiantData(itemGroup);
			// One entry can be reached from several groups; the contains check keeps it once.
			if (trad != null && !transientDataToDelete.contains(trad))
				transientDataToDelete.add(trad);
		}
		if (RvUtil.isNullOrEmpty(transientDataToDelete))
			return;
		
		//	On garde en mémoire les transiants non mis à mort 
		List<RvTransientData> transiantDataToKeepAlive = new ArrayList<>();
		// Survivors are listed before any entry is unregistered, so the shared-copy check below
		// sees all of them.
		for (Map.Entry<String, RvTransientData> entry : m_mapTransiantFiles.entrySet())
		{			
			RvTransientData data = entry.getValue();
			if (!transientDataToDelete.contains(data) )
				transiantDataToKeepAlive.add(data);			
		}
		
		//	On procède aux suppressions
		String	DEDirectory = m_project.getDE().DEDirectory();
		// The configuration file is rewritten once, after all removals.
		for (RvTransientData data : transientDataToDelete)
		{
			Path	transiantFilePath	= getTransiantFilePath(data);
			File	transiantFile		= transiantFilePath.toFile();
			// Only files whose own path text contains the DE directory are deleted. Sources
			// outside it are only unregistered.
			if (transiantFile.exists() && data.getPathFull().toString().contains(DEDirectory))
			{
				//	On teste si le mailloé est utilisé par un autre mailloé qui reste en vie
				boolean bUsedBySomeLiveData = false;
				// getTransiantFilePath keeps only the file name, so sources with the same name
				// share one copy path. With DE directory /p/DE, both /p/DE/a.msz and /q/a.msz give
				// /p/DE/a.msz, and the file stays while the surviving entry is alive.
				for (RvTransientData dataToKeepAlive : transiantDataToKeepAlive)
				{
					Path dataToKeepAliveFilePath = getTransiantFilePath(dataToKeepAlive);
					if (dataToKeepAliveFilePath != null && dataToKeepAliveFilePath.equals(transiantFilePath))					{
						bUsedBySomeLiveData = true;
						break;
					}
				}
				if (!bUsedBySomeLiveData)
					try {
						// Deletes the entry's own path, not the computed copy path. A failure is
						// logged, and the entry is still unregistered below.
						Files.delete(data.getPathFull());
					}
					catch (Exception e)
					{
						Rvlog.logger.error("[Fichier import cloné] Impossible d'effacer le clone %s", data.getPathFull());
					}
			}
			unregisterData(data);
		}
		//	On écrit cette nouvelle version des données transientes
		writeTransiantData();
	}
	/**
	 * 	@return	Le chemin du fichier copié au sein du répertoire DE des données transientes
	 */
	private Path getTransiantFilePath(RvTransientData data)
	{
		// Returns null whenever the entry, its path, the project, the DE or its directory is
		// missing.
		if (data == null)
			return null;
		
		if (data.getPathFull() == null)
			return null;
		
		if (m_project == null)
			return null;
		
		if (m_project.getDE() == null)
			return null;
		
		String DEDirectory = m_project.getDE().DEDirectory();
		if (DEDirectory == null)
			return null;
		
		// Only the file name of the source is kept: /data/models/a.msz with DE directory /p/DE
		// gives /p/DE/a.msz.
		String	fileName = data.getPathFull().getFileName().toString();
		return Paths.get(DEDirectory).resolve(fileName);
	}
	/**
	 * 	Ecriture de la liste des données transientes.
	 */
	public void writeTransiantData(String filename, String transiantVersionId)
	{		
		boolean bWrite = true;
		if (!bWrite)
			return;
		//------------------------------------------------------------------------------------
		List<RvTransientData> transiantFilesToWrite = new ArrayList<RvTransientData>();
		
		// The map is a TreeMap keyed by path text, so entries are written sorted by full path.
		// Autoload entries, and those the app state marks as not to be written, are left out of
		// the file.
		for (Map.Entry<String, RvTransientData> entry : m_mapTransiantFiles.entrySet()) 
		{
			RvTransientData data = entry.getValue();
			
			//	si la donnée ne doit pas être écrite dans la conf, on ne la prend pas en compte
			if (!data.isAutoload() && !RvAppState.getCurrent().transientDataIsNoWrite(data, m_project))
				transiantFilesToWrite.add(data);
		}
		writeTransiantData(transiantFilesToWrite, filename, transiantVersionId);
	}
	/**
	 * 	Méthode statique d'écriture des données transientes dans un fichier indiqué par son nom;
	 * 	Cela pour pouvoir utiliser une méthode statique
	 * */
	public static void writeTransiantData(List<RvTransientData> transiantFiles, String filename, String transiantVersionId)
	{
		// Opening the FileWriter empties the file before anything is written. Errors are only
		// logged, so the caller is never told whether the write succeeded.
		try(PrintWriter out = new PrintWriter(new FileWriter(filename)))
		{
			// Only "1.0" writes a 1.0 header; every other id writes 1.1.
			switch(transiantVersionId)
			{
				case "1.0": 
					out.println("VERSION::1.0");
					break;
			
				case "1.1":
				default	: 
					out.println("VERSION::1.1");
			}
			
			if (!RvUtil.isNullOrEmpty(transiantFiles))
			{			
				Map<RvTransientData, Integer> mapIndices = new HashMap<>();
				
				int dataIndex = 0;
				// Two passes: the first writes one block per entry and records its index, and the
				// second writes another block per entry with the same index, so both blocks of an
				// entry share one number. For three entries, both passes use 0, 1, 2 in list
				// order.
				for (RvTransientData data : transiantFiles)
				{					
					Rvlog.logger.info("Writing transiant data : " + data.getPathFull());
					data.write(out, transiantVersionId, true, false, dataIndex);
					mapIndices.put(data, dataIndex);
					dataIndex ++;
				}
				for (RvTransientData data : transiantFiles)
				{					
					if (!mapIndices.containsKey(data))
						continue;
					
					data.write(out, transiantVersionId, false, true, mapIndices.get(data));
				}
			}
		} 
		catch (Exception e)
		{
			Rvlog.logger.error("Error in writing TransiantData : " + Rvlog.toString(e));
		}
	}
	/**
	 * 	Copie le groupe transient donné dans la base utilisateur
	 */
	public boolean putTransiantGroupInUserDatabase(RvGroupStructureNode nodeGroupTrans)
	{
		//	Copie dans la base utilisateur racine
		RvDEItemGroup		grpSource	= nodeGroupTrans.getItemGroup();
		
		if (!RvDE.isTransient(grpSource))
			return false;
		
		RvTransientData		transiantData				= grpSource.relatedTransientData();
		
		if (transiantData == null)
			return false;
		
		RvGroupStructure	groupStructure				= m_project.getGroupStructure();
		// The copy starts from the transient data's root group node, which may differ from the
		// node passed in.
		RvGroupStructureNode transiantRootGroupNode 	= groupStructure.getGroupNodeById(transiantData.rootGroupId);
		if (transiantRootGroupNode == null)
			return false;
		
		RvDEItemGroup       grpDest         			= m_project.getDE().getDefaultGroup();
		RvGroupStructureNode nodeDest         			= groupStructure.getGroupNodeById(grpDest.id());
		if (nodeDest == null)
			return false;
		
		//	Faut-il supprimer la source (ie: si le groupe ne dispose pas d'un parent dans l'arborescence Subscriptions)
		RvDEItemGroup grpSystem = grpSource.getParentSystemGroup(RvSystemDef.SystemGroup.Subscriptions);
		
		// The source is deleted only when it has no Subscriptions system group above it.
		boolean bRemoveSrc = grpSystem == null;
		//	Copie de la donnée dans la base
		RvDEItemGroup	grpCopy = RvDE.copyGroup(transiantRootGroupNode, nodeDest, true, null, false);
		
		if (grpCopy == null)
		{
			Rvlog.logger.error("Copy Group : function returned null on copy of group : " + nodeGroupTrans.name());
			return false;
		}
		// Toggling and then setting unlocked leaves the copy unlocked whatever its state after
		// copying.
		grpCopy.toggleLock();
		grpCopy.setLocked(false, true);
		
		//	Suppression de la donnée de la source (le mailloé le cas échéant)
		try {
			// A failure while deleting the source is logged, and the method still returns true
			// because the copy exists.
			if (bRemoveSrc)
			{
				RvConfigurationManager deleteActionMgr = new RvConfigurationManager(); 
				deleteActionMgr.setConfigurationItem("GROUP NODE", grpSource.getGroupStructureNode());
				deleteActionMgr.setConfigurationItem("FORCE DELETION", true);
				RvAppState.getCurrent().processChangeInApplication(RvAppState.OperationType.DELETE_ITEM_GROUP, deleteActionMgr);				
			}
		}
		catch (Exception e)
		{
			Rvlog.logger.error("Could not remove the source group : " + grpSource.name());
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return true;
	}
	/**
	 * 	Crée la donnée transiente en fonction de la chaine passée en entrée
	 */
	private RvTransientData createFrom(String line, String versionTag)
	{
		String[] 			tmpSplit	= line.split("::");
		String tag                      = tmpSplit[0].trim();
        String dataStr                     = tmpSplit[1].trim();
        RvTransientData data = null;
        String[] tmpSplit2;
        
        // Only NumberFormatException is caught here. A line with fewer than two " # " fields
        // throws out of this method, and that ends the whole parse in parseTransientFile.
        try {
        	switch(tag)
			{
				case "DATA":
					// Field positions depend on the version tag. In "1.0" the single-group flag,
					// matrix flag and matrix sit at indices 4, 6 and 7 of the " # " split. In
					// "1.1", and under any other tag, they move one place left to 3, 5 and 6. An
					// empty tag, as before any VERSION line, takes the 1.1 layout.
					switch(versionTag.trim().toLowerCase()) 
			    	{
					case "1.0": 
						tmpSplit2						= dataStr.split(" # ");
					
						String	sPath					= tmpSplit2[0].trim();
						
						// The entry is registered in this manager as a side effect, so parsing a
						// file fills m_mapTransiantFiles. A path that is already registered
						// returns the existing object, and its format and flags are overwritten
						// below.
						data							= getRegisteredData_createIfNeeded(Paths.get(sPath));
						data.format						= tmpSplit2[1].trim();
						
						if (tmpSplit2.length >= 5)
							data.bOneSingleGroup		= RvUtilParsing.string2Number(tmpSplit2[4].trim()).intValue() == 1 ? true : false;
						
						//	champ lu mais non exploité
						if (tmpSplit2.length >= 6)
							RvUtilParsing.string2Number(tmpSplit2[5].trim()).intValue();
						
						if (tmpSplit2.length >= 7)
						{
							boolean hasMtx				= RvUtilParsing.string2Number(tmpSplit2[6].trim()).intValue() == 1 ? true : false;
							if (hasMtx)
							{
								
								Matrices.Mat4d mtx		= RvMatrixTransformation.parseMatrix(tmpSplit2[7]);
								if (mtx != null)
									data.setMatUserToProjMotor(mtx);
							}
						}
						break;
						
					case "1.1":
					default	: 
						tmpSplit2						= dataStr.split(" # ");
						sPath							= tmpSplit2[0].trim();
						
						data							= getRegisteredData_createIfNeeded(new File(sPath));
						data.format						= tmpSplit2[1].trim();
						
						if (tmpSplit2.length >= 4)
							data.bOneSingleGroup		= RvUtilParsing.string2Number(tmpSplit2[3].trim()).intValue() == 1 ? true : false;
						
						//	champ lu mais non exploité
						if (tmpSplit2.length >= 5)
							RvUtilParsing.string2Number(tmpSplit2[4].trim()).intValue();
						
						if (tmpSplit2.length >= 6)
						{
							boolean hasMtx				= RvUtilParsing.string2Number(tmpSplit2[5].trim()).intValue() == 1 ? true : false;
							if (hasMtx)
							{
								
								Matrices.Mat4d mtx		= RvMatrixTransformation.parseMatrix(tmpSplit2[6]);
								if (mtx != null)
									data.setMatUserToProjMotor(mtx);
							}
						}
			    	}      
					break;
				}
        }
        catch (NumberFormatException e) 
		{
        	Rvlog.logger.error("error in createFrom");
        	Rvlog.logger.error(Rvlog.toString(e));
		}
		return data;
	}
	/**
	 * 	Parse le fichier passé en entrée et renvoie la liste des transiants mailloés correspondants
	 */
	@NotNull
	public List<RvTransientData> parseTransientFile(File filename)
	{
		List<RvTransientData> transiantDataToImport = new ArrayList<>();		
		//	on charge le fichier de configuration client
		if (filename == null || !filename.exists()) 
			return transiantDataToImport;
		
		String				line			= "";
		int					linectr			= 0;
		try(FileReader fileReader = new FileReader(filename))
		{
			// lecture du fichier des données transientes
			// Par défaut, pas de versionTag
			// il existe des différences de formats d'enregistrement de la donnée TRANSIENT, dont il faut tenir compte à la lecture du fichier
			
			BufferedReader		bufferedReader	= new BufferedReader(fileReader);
			
			String versionTag                      	= "";
			
			// A VERSION line only affects the lines after it, so it has to come before the DATA,
			// ITEM and GROUP lines. Lines without "::" and unknown tags are skipped.
			while((line = bufferedReader.readLine()) != null)
			{		
				linectr++;
				String 	[]			tmpSplit	= line.split("::");
				
				if (tmpSplit.length > 1)
				{
					String tag                      	= tmpSplit[0].trim();
					String dataStr                     	= tmpSplit[1].trim();
					
					switch(tag)
					{
						case "DATA":
							RvTransientData data = createFrom(line, versionTag);
							if (data != null)
							{
								// Entries read from this file are never treated as autoload.
								data.setAutoload(false);
								transiantDataToImport.add(data);
							}
							break;
						case "ITEM":
							RvTransientData.addItemRecord(line, versionTag, transiantDataToImport);
							break;
						case "GROUP":
							//read caractéristiques du groupe
							RvTransientData.addGroupRecord(line, versionTag, transiantDataToImport);	
							break;
						case "VERSION":
							versionTag	= dataStr;
							break;
					}
				}
			}
			bufferedReader.close();
			bufferedReader = null;
		}
		catch (Exception ex)
		{
			// Any exception stops reading at the current line. The entries gathered up to that
			// point are still returned.
			Rvlog.logger.error("readTransiantData => failed loading transiant data at line "+line+"("+linectr+")" + " => "+ex);
			Rvlog.logger.error(Rvlog.toString(ex));
		}
		return transiantDataToImport;
	}
	//-----------------------------------------------------------------------------------------
	// 	INTERFACE IRvAttributeProvider
	//-----------------------------------------------------------------------------------------
	@Override
	public Stream<IProperty> getAllPropertiesStream()
	{
		return Stream.of(m_properties);
	}
	@Override
	public String contextDependentType() {
		return "TransientDataManager";
	}

	public String type() {
		return "TransientDataManager";
	}

	public String getName() {
		return "MAQUETTES 3D";
	}

	@Override
	public Object invoke(String name, String... params)
	{
		switch (name)
		{
			case "getAttributeString":
			case "getAttribute":
				if (params.length > 0)				
					return invoke(params);
				else
					return "";
				
			case "getStringMetadata":
				if (params.length > 0)				
					return getStringMetadata(params[0]);
				else
					return type();
				
			case "getTranslatedName":
			case "getName":
			case "name":
			case "userName":
				return getName();
				
			case "contextDependentType":
				return contextDependentType();
				
			case "type":
				return type();
				
			case "comments":
				return getStringMetadata("comments");
				
			default:
				return "";
		}		
	}

	public String getStringMetadata(String key)
	{
		String value = "";
		switch (key)
		{
			default: break;
		};
		return value;
	}
	//-----------------------------------------------------------------------------------------
	// 	FIN - INTERFACE IRvAttributeProvider
	//-----------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------
	// 	INTERFACE IRvContextualMenuProvider
	//-----------------------------------------------------------------------------------------
	// seules les options liées à la configuration générale de l'objet distant maquette MSB sont proposées dans ce menu
	// (Voir RvDEItemGroup autre provider de menu contextuels pour les opérations sur l'objet ponctuel SEL)
	@Override
	public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent)
	{		
		List<IRvMenuItem>	contextualMenuItems	= new ArrayList<>();

		IRvProject mainProject = RvProjectManager.getCurrent().getMainProject();
		if (mainProject == null)
			return contextualMenuItems;

		RvDEItemGroup group = mainProject.getDE().getExistingItemGroup(RvSystemDef.SystemGroup.AutoloadFiles);
		if (group != null)
		{
			ContextualMenuHelper.addEntriesGroupView360( 		contextualMenuItems, group);
			ContextualMenuHelper.addEntriesGroupView2D( 		contextualMenuItems, group);
			ContextualMenuHelper.addEntriesGroupView3D( 		contextualMenuItems, group);
			ContextualMenuHelper.addEntriesGroupChangeBehaviorType(contextualMenuItems, group);			
		}
		return contextualMenuItems;	
	}
	//-----------------------------------------------------------------------------------------
	// 	FIN - INTERFACE IRvContextualMenuProvider
	//-----------------------------------------------------------------------------------------
	/**
	 * 	Copie les données donnée dans la structure site 3D (groupe "autoload" par défaut)
	 * 	<br>dans le dossier autoload par défaut!
	 * 	@param elem, groupe / item à exporter
	 * 	@return true si l'opération s'est déroulée sans encombre, false sinon
	 */
	@SuppressWarnings("boxing")
	public boolean publishTo3dSiteStructure(RvDEElement elem, @NotNull IRvNotifProgress notif)
	{
		Path pathAutoload = getFirstAutoloadOrCreateDefault(notif);
		// An empty path means getFirstAutoloadOrCreateDefault failed, and it has already reported
		// the error to notif.
		if (RvUtil.isNullOrEmpty(pathAutoload))
			return false;

		RvExportOperation op = new RvExportOperation();		
		op.notif = notif;
		
		File fileMSZ = pathAutoload.resolve(elem.name() + RvUtilFormat.EXT_MSZ.getDotExt()).toFile();
		// An existing file of the same name is never overwritten. An element named "Tower" gives
		// "Tower" plus the MSZ extension inside the first autoload folder.
		if (fileMSZ.exists())
		{
			notif.addError(RvTranslation.getString("ContextualMenuManager.ttc.pubDupAutoload"));
			return false;
		}
			
		op.destination			= fileMSZ;
		op.versionId			= RvSystemDef.get_Version_File_MSB();
		op.m_internalFormat		= null;
		op.internalFileFormat	= "MSB";
		op.isExportAttachedFiles= true;
		op.tmpFolder			= null;
		op.elem					= elem;
		if (!op.export())
			return false;
		
		// After a successful export the element is hidden in every view, and the exported file is
		// then loaded asynchronously as read-only autoload data.
		elem.setDrawnOnViews(false, true);
		RvTransientData data = new RvTransientData();
		data.setPathFull(fileMSZ.toPath());		
		data.format = RvTransientData.getFormatFromFilename(fileMSZ.getName().toString());		
		data.setAutoload(true);
		data.bReadOnly = true;
		getProject().loadTransiantAsync(data);
		return true;
	}
	/**
	 * 	Renvoie le chemin du premier répertoire Autoload
	 * 	<br>Si aucun autoload n'est défini, l'autoload
	 * 	par défaut est créé
	 */
	@NotNull
	private Path getFirstAutoloadOrCreateDefault(@NotNull IRvNotifProgress notif)
	{
		RvProjectAccessConfiguration accessConfig	= m_project.getAccessConfig(); 
		Path pathAutoload = accessConfig.getFirstAutoloadPath();
		if (!RvUtil.isNullOrEmpty(pathAutoload))
			return pathAutoload;
		
		Path pathData	= m_project.getPathData();		
		// With no autoload folder configured, the default is <data path>/AUTOLOADS, created if
		// absent.
		pathAutoload	= pathData.resolve(AUTOLOADS);
		if (!RvUtilFile.ensureFolderExists(pathAutoload))
		{
			notif.addError("Could not create default output path for the autoloads: " + pathAutoload);
			// Failures return an empty path rather than null to keep the @NotNull contract. The
			// caller tests for emptiness.
			return Paths.get("");
		}			
		
		// The entry text refers to the folder through the <PROJECT_PATH> token rather than its
		// absolute path.
		if (!accessConfig.addAutoLoadPath(pathAutoload, "\nAUTOLOAD_FILES:: <PROJECT_PATH>/DATA/" + AUTOLOADS))
		{
			notif.addError("Was not able to add the autoload: " + pathAutoload);
			return Paths.get("");
		}			
		
		return pathAutoload;
	}
	
	public static final String AUTOLOADS = "AUTOLOADS";
	
	/**
	 * 	Supprime la donnée transiente data et lance la suppression du groupe dédié
	 */
	boolean delete(@NotNull RvTransientData data, @NotNull IRvNotifProgress notif) 
	{
		File fileMSZ = data.getPathFull().toFile();
		if (!fileMSZ.exists())
			return false;
		
		// The file is removed before the group. If the file is missing or cannot be deleted, the
		// group is left untouched.
		if (!RvUtilFile.deleteFile(fileMSZ.toPath()))
		{
			notif.addError("Could not delete file: " + fileMSZ);
			return false;
		}			

		boolean bSuccess = RvAppState.getCurrent().callItemGroupDeletion(data.getRootGroup(), true);
		if (bSuccess)
		{
			notif.addInfo(RvTranslation.getString("Base.SUCCESS"));
			// Only autoload data notifies the site structure, and only after the group deletion
			// succeeded.
			if (m_project != null && data.isAutoload())
				m_project.getRelatedSiteStructure().fireEventStructureModified();
		}			
		
		return bSuccess;
	}	
}
