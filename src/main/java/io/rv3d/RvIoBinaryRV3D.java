/*
 * Reads and writes a binary format of groups and items, the zipped share packages built around it,
 * and small text and coordinate helpers for these files. Import goes through load. It unzips a
 * compressed package into a temporary folder if needed, passes the binary file to
 * RvLoaderBinaryRV3D with options in an RvConfigurationManager, and then finalizes the resulting
 * group. Export goes through saveBinary, which writes a header with writeHeaderBinary and then
 * either a flat list of groups and items or a recursive tree. ShareRV3D_Binary zips that output
 * with a metadata comment, and readHeaderBinary and readHeader read the header and metadata back.
 */
package io.rv3d;

import app.appstate.RvAppState;
import app.de.RvDE;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.deitem.RvDEItemLegacyManager;
import app.deitem.WriteBinaryParameters;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import io.CountingDataInputStream;
import io.CountingDataOutputStream;
import io.RvLoader;
import io.files.GroupFileFormat;
import io.files.RvImportOperation;
import io.gen.ZipUtils;
import io.project.IRvProject;
import io.util.FileFinder;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import object.obj3d.volumes.RvGenericBoxItem;
import object.obj3d.volumes.RvGenericCylinderItem;
import object.obj3d.volumes.RvMeshItem;
import object.obj3d.volumes.RvSphereItem;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.output.TeeOutputStream;
import org.jogamp.vecmath.Tuple3d;

import pov.RvLocator;

import rv3D.Nullable;

import tag.object.RvRFItem;

import tuples.Matrices;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;

import util.RvMutable;
import util.RvSystemDef;
import util.RvUtilFile;
import util.components.RvProgressBar;
import util.components.parsing.RvRuleManager;
import util.config.RvConfiguration;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.gen.VersionNumber;
import util.graphics.RvColorHelper;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.Feature;
import util.orga.RvConfigurationManager;
import util.orga.RvFunctionManager;
import util.orga.RvMessageManager;

/**
 * Only load and the three getters use instance state; all other methods declared directly in this
 * class are static and share nothing between calls.
 */
public class RvIoBinaryRV3D
{

    public static final boolean SETTING_DEBUG_READ = false;
    /**
     * Prefix that ShareRV3D_Binary puts before the saved file path in its MSG result on success; a
     * MSG without this prefix carries an error text instead.
     */
    public final static String FILEOK = "FILEOK:";

    private RvAppState appState;

    private int nbPrim = 0;

    private int nbPrimNonInst = 0;

    /**
     * Collects the error messages for load, which checks the KEY_ERROR list so it does not add a
     * generic error when the loader already logged one. The constructor replaces it when it is
     * given a non-null manager.
     */
    private RvMessageManager messageMgr = new RvMessageManager();

    public RvMessageManager getMessageManager()
    {
        return messageMgr;
    }

    public boolean isVerbose = false;

    // vrai par défaut
    public boolean keepFullPaths = true;

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------
    public RvIoBinaryRV3D(RvAppState appState, RvMessageManager mgr)
    {
        // appState is handed to the loader and used by load to create a root group in advance.
        this.appState = appState;
        // A null manager keeps the private default instance, which getMessageManager still
        // returns.
        if (mgr != null)
        {
            messageMgr = mgr;
        }
    }

    public int getNbPrim()
    {
        return nbPrim;
    }

    public int getNbPrimNonInst()
    {
        return nbPrimNonInst;
    }

    // loading file
    public RvDEItemGroup load(RvImportOperation parameters)
    {

        // The import is always finalized as MSZ, whatever extension the input file has.
        GroupFileFormat format = GroupFileFormat.MSZ;

        File completefileName = parameters.getFile();
        RvGroupStructureNode fatherGroupNode = parameters.getFatherGroupNode();
        RvDEItemGroup highestLevelGroup = parameters.getHighestLevelGroup();
        Matrices.Mat4d mtxUserToProjMotor = parameters.getUserMatrixMotor();
        Color col = parameters.getColor();
        boolean bStoreInDB = parameters.getStoreInDB();
        boolean bFireEventGroupAdded = parameters.getFireEventGroupAdded();
        boolean bReadOnly = parameters.getReadOnly();
        boolean bEmbedInFilenamedGroup = parameters.isEmbedInFilenamedGroup();
        boolean bAddTransiantDataToProject = parameters.addTransiantDataToProject();
        boolean bWriteTransiantData = parameters.getWriteTransiantData();
        RvProgressBar progressBar = parameters.getProgressBar();

        boolean addToDE = parameters.getAddToDE();

        boolean bCreateRootGroupInAdvance = parameters.getCreateRootGroupInAdvance();
        boolean bAllowTexture = parameters.getAllowTexture();

        // Makes unzipFile extract into a subfolder named after the file, which is why the
        // extracted content is looked up under that subfolder below.
        boolean createFolderfromFileName = true;

        String fileName = completefileName.getName();
        IRvFileExt fileExtension = IRvFileExt.RvFileExt.NONE;

        // Stays an empty path when a compressed package holds no binary file; loadBinary is then
        // given that empty path.
        File filetoImport = RvUtilFile.PATH_EMPTY.toFile();

        RvProject project = RvProjectManager.getRelatedProject(fatherGroupNode, RvProject.class);

        // Only a name containing a dot gets an extension: 'scan.ext' is split into an extension
        // and the name 'scan', while 'scan' keeps NONE and is read directly as an uncompressed
        // file.
        if (fileName.contains("."))
        {
            fileExtension = new IRvFileExt.RvFileExt(fileName);
            fileName = IRvFileExt.removeExt(fileName);
        }

        Path tempFolder = null; // ZIP contents temporary location
        Path tempfolderName = null;
        File attachedFilesDirectoryF = null;

        // handling zipfile format
        boolean isNativExt = fileExtension.equals(RvConfiguration.mySurveyObjectFilesExtension_compressed)
                || fileExtension.equals(RvUtilFormat.EXT_VSZ);
        if (isNativExt)
        {
            // Creating a Temporary folder
            try
            {
                // From here on, every exit must remove this folder or the extracted copy stays on
                // disk; the error paths call deleteTempFolder, and the success path deletes it
                // inline.
                tempFolder = Files.createTempDirectory("MySurveyTEMP");
            }
            catch (IOException e1)
            {
                String errMsg = "error in load MSZ : can't create temp directory";
                Rvlog.logger.error(errMsg);
                messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
                return null;
            }

            Boolean bZipfolderSucess = ZipUtils.unzipFile(completefileName, tempFolder.toAbsolutePath(),
                    createFolderfromFileName);
            if (bZipfolderSucess == false)
            {
                String errMsg = "erreur lors de la décompression du fichier de partage : " +
                        tempFolder + File.separator + completefileName;
                Rvlog.logger.error(errMsg);
                messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
                deleteTempFolder(tempFolder);
                return null;
            }

            // Gestion de l'existence d'un dossier temporaire
            tempfolderName = createFolderfromFileName ? tempFolder.resolve(fileName.trim()) : tempFolder;
            // Content is expected under a folder named after the trimmed base name, for example
            // 'site A.ext' extracting to <temp>/site A. Attached files shipped in the package sit
            // in ATTACHEDFILES there, and the directory is passed as null to the loader when it is
            // absent.
            attachedFilesDirectoryF = tempfolderName.resolve("ATTACHEDFILES").toFile();
            if (!attachedFilesDirectoryF.exists())
            {
                attachedFilesDirectoryF = null;
            }
            Path searchPath = tempfolderName; // Location of extracted files

            FileFinder finder;
            boolean bFoundMyFile = false;

            // Finding in temp
            if (!bFoundMyFile)
            {
                // Searches the whole extracted tree for binary files and takes the first path
                // found; if several exist, the winner depends on the file system's walk order.
                finder = new FileFinder("*" + RvUtilFormat.EXT_MSB.getDotExt());
                try
                {
                    Files.walkFileTree(searchPath, finder);
                }
                catch (IOException e)
                {
                    // A failed walk is only logged; filetoImport then stays empty unless the
                    // finder had already collected a path.
                    Rvlog.logger.error(e);
                }

                if (finder.filenamelist != null && finder.filenamelist.size() > 0)
                {
                    filetoImport = new File(finder.filenamelist.get(0));
                    bFoundMyFile = true;
                }
            }
        }
        else
        {
            filetoImport = completefileName;
        }

        // The source file must still exist even after a successful unzip; otherwise null is
        // returned without any logged message.
        if (!completefileName.exists())
        {
            deleteTempFolder(tempFolder);
            return null;
        }

        // Only the last extension is stripped from the root group name: 'site.v2.ext' becomes
        // 'site.v2'.
        String rootGroupName = completefileName.getName();
        if (rootGroupName.contains("."))
        {
            rootGroupName = rootGroupName.substring(0, rootGroupName.lastIndexOf("."));
        }

        // The loader receives the same message manager, so its errors land in the list that load
        // inspects afterwards.
        RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(appState, project, messageMgr, bEmbedInFilenamedGroup,
                rootGroupName, progressBar);
        loader.setMatUserToProjMotor(mtxUserToProjMotor);

        byte[] bytes = null;

        // Options travel to the loader as named items; the loader's own result manager, read
        // below, carries its outputs back.
        RvConfigurationManager mgr = new RvConfigurationManager();
        mgr.setConfigurationItem("bStoreInDB", bStoreInDB);
        mgr.setConfigurationItem("fatherGroupNode", fatherGroupNode);
        mgr.setConfigurationItem("col", col);
        mgr.setConfigurationItem("statusFlag", parameters.getElementStatusFlag());
        mgr.setConfigurationItem("srcAttachedFilesDirectory", attachedFilesDirectoryF);
        mgr.setConfigurationItem("addToDE", addToDE);
        mgr.setConfigurationItem("allowTexture", bAllowTexture);

        // A target group supplied by the caller wins. Otherwise, when asked, a root group is
        // created and announced with GROUP_ADDED before any content is read, and it is handed to
        // the loader as highestLevelGroup.
        if (highestLevelGroup != null)
        {
            mgr.setConfigurationItem("highestLevelGroup", highestLevelGroup);
        }
        else if (bCreateRootGroupInAdvance)
        {
            Date now = new Date();
            // Created under fatherGroupNode with the literal name shown and the current date.
            RvGroupStructureNode rootNode = RvGroupStructureNode.createGroup(appState, "TEST", fatherGroupNode, addToDE, bStoreInDB, now);
            highestLevelGroup = rootNode.getItemGroup();
            mgr.setConfigurationItem("highestLevelGroup", highestLevelGroup);
            RvGroupStructure structure = highestLevelGroup.getRelatedGroupStructure();
            structure.fireEvent(RvDEItemEvent.Type.GROUP_ADDED, highestLevelGroup.getGroupStructureNode(), false);
        }

        loader.setConfigurationManager(mgr);

        try
        {
            // Returns the raw bytes of the file, which finalizeImportAttributes later receives;
            // any exception aborts the import with a logged error and temp folder cleanup.
            bytes = loader.loadBinary(filetoImport);
        }
        catch (Exception e)
        {
            String errMsg = "error trying to load file " + filetoImport;
            Rvlog.logger.error(errMsg);
            messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
            deleteTempFolder(tempFolder);
            return null;
        }

        // Read before deciding on a generic message, so a specific error from the loader is not
        // followed by a vague one. Because the manager can be shared with the caller, errors left
        // from earlier operations also suppress the generic message.
        List<String> errorLogs = messageMgr.getMessages(RvMessageManager.KEY_ERROR);

        // The loader's result replaces any group passed in or created above, and it is null when
        // the loader produced none.
        highestLevelGroup = (RvDEItemGroup) loader.getResultManager().getConfigurationItem("highestLevelGroup");

        // Success needs both the bytes and a group; if either is missing, the caller gets null.
        if (bytes != null && highestLevelGroup != null)
        {

            // Performing cleaning after reading zip and binary files
            if (tempFolder != null)
            {
                // Same removal as deleteTempFolder, except that a failed delete is also reported
                // to the message manager; the group is still returned when the delete fails.
                File fd = tempFolder.toFile();
                if (fd.exists())
                {
                    try
                    {
                        RvUtil.delete(fd);
                    }
                    catch (IOException e)
                    {
                        Rvlog.logger.error(Rvlog.toString(e));
                        String errMsg = "Couldn't delete temporary folder : " + tempFolder;
                        messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
                    }
                }
            }

            // --------------------------------------------------------------------------

            RvLoader.finalizeImportAttributes(highestLevelGroup, completefileName, format, addToDE, bStoreInDB,
                    bAddTransiantDataToProject, bWriteTransiantData, false,
                    fatherGroupNode, loader.getMatUserToProjMotor(), bReadOnly, bFireEventGroupAdded,
                    bytes, false,
                    loader.getInputFileInternalFormat(), loader.getInputFileVersionId(), parameters.getRelatedTransientData());

            return highestLevelGroup;
        }
        else if (errorLogs == null || errorLogs.isEmpty())
        {
            // generic error logging
            String errMsg = "error trying to load file : " + filetoImport;
            Rvlog.logger.error(errMsg);
            messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
        }

        // Reached on every failure after the loader ran, whether the loader logged its own error
        // or the generic one was added just above.
        deleteTempFolder(tempFolder);
        return null;
    }

    /**
     * Recursive delete used on the error paths of load; it accepts null, and a failed delete is
     * logged and never thrown.
     */
    private static void deleteTempFolder(Path folder)
    {
        if (folder == null)
        {
            return;
        }
        File fd = folder.toFile();
        if (fd.exists())
        {
            try
            {
                RvUtil.delete(fd);
            }
            catch (IOException e)
            {
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    /**
     * Writes objects.txt into exportFolderTemp, replacing any existing file, with one CSV-like
     * line per object: the quoted bounding box, then the quoted names along its path. For a single
     * item 'x' the group path is the item's own name, so it yields BB(x),"x","x" followed by a
     * second box line BB,"x". Other element kinds leave an empty file.
     */
    public static void writeObjectsTxtFile(RvDEElement element, File exportFolderTemp) throws IOException
    {
        File outFileName = new File(exportFolderTemp, "objects.txt");
        try (PrintWriter out = new PrintWriter(new FileWriter(outFileName)))
        {
            if (element instanceof RvDEItemGroup)
            {
                RvDEItemGroup rootGroup = (RvDEItemGroup) element;
                // Starts with an empty path stack, which the recursion pushes each group name
                // onto.
                writeObjectsTxtFileRecursuive(rootGroup, out, new ArrayDeque<>());
            }
            else if (element instanceof RvDEItem)
            {
                String groupPath = getQuotedName(element);
                RvDEItem item = (RvDEItem) element;
                RvSiteStructure relatedSiteStructure = element.getRelatedSiteStructure();
                out.println(writeItemBB(relatedSiteStructure, groupPath, item));
                out.println(writeBB(element.getBoundingBox(), 3, relatedSiteStructure)
                        + "," + groupPath);
            }
        }
    }

    /**
     * Path-stack recursion: the group's quoted name is pushed, its direct items are written, the
     * children recurse, then the group's own line comes last and the name is popped. For root A
     * holding item x and child B holding y, the lines are BB(x),"A","x" then BB(y),"A","B","y"
     * then BB(B),"A","B" then BB(A),"A".
     */
    protected static void writeObjectsTxtFileRecursuive(RvDEItemGroup rootGroup, PrintWriter out,
            Deque<String> list)
    {
        list.add(getQuotedName(rootGroup));
        RvSiteStructure relatedSiteStructure = rootGroup.getRelatedSiteStructure();
        // Joined before the children push their names; they pop them again, so this string stays
        // the path of this group for its item lines and its own line.
        String groupPath = String.join(",", list);

        rootGroup.forAllItems(item -> out.println(writeItemBB(relatedSiteStructure, groupPath, item)));
        rootGroup.forAllChildren(gp -> writeObjectsTxtFileRecursuive(gp, out, list));

        out.println(writeBB(rootGroup.getBoundingBox(), 3, relatedSiteStructure)
                        + "," + groupPath);
        // Pops this group so the deque matches the caller's path again; without this, sibling
        // groups would inherit this group's name in their paths.
        list.removeLast();
    }

    /**
     * Builds one item line: its box converted through its site structure, then groupPath followed
     * by the item's quoted name.
     */
    private static String writeItemBB(RvSiteStructure relatedSiteStructure, String groupPath, RvDEItem item)
    {
        final String safeName = getQuotedName(item);
        RvBoundingBox boundingBox = item.getBoundingBox();
        String path = groupPath + "," + safeName;
        return writeBB(boundingBox, 3, relatedSiteStructure) + "," + path;
    }

    /**************************************************************************************************/

    public static CompletableFuture<RvConfigurationManager> ShareRV3D_Binary_Async(File fileToSave,
            String groupName, File tempFolder, RvGroupStructureNode gsnode, String shareAsUser, long sharedDateStamp,
            RvConfiguration mySurvey_Config, String mySurveyVersion, String mySurveyVersionDate,
            String appropriationList, String comments, BiConsumer<Float, String> progressHandler, String additionalZipMetaDatas)
    {
        // Runs ShareRV3D_Binary on the common ForkJoinPool because no executor is given, so
        // progressHandler is called from that pool's thread. Since the method catches Exception
        // itself, such failures come back as an error MSG rather than as an exceptionally
        // completed future.
        return CompletableFuture.supplyAsync(
                () -> ShareRV3D_Binary(fileToSave, groupName, tempFolder, gsnode, shareAsUser, sharedDateStamp,
                        mySurvey_Config, mySurveyVersion, mySurveyVersionDate,
                appropriationList, comments, progressHandler, additionalZipMetaDatas));
    }

    /**************************************************************************************************/
    public static RvConfigurationManager ShareRV3D_Binary(File fileToSave, String groupName, File tempFolder,
            RvGroupStructureNode gsnode, String shareAsUser, long sharedDateStamp, RvConfiguration mySurvey_Config,
        String mySurveyVersion, String mySurveyVersionDate, String appropriationList, String comments,
        BiConsumer<Float, String> progressHandler, String additionalZipMetaDatas)
    {
        // MSG is set on every return path: it starts as a generic error text and becomes
        // FILEOK:<path> only when the zip is produced and placed. BYTES, FILE_EXTENSION,
        // VERSION_ID and INTERNAL_FORMAT are set after saveBinary returns, with BYTES null if that
        // step failed.
        RvConfigurationManager resultMgr = new RvConfigurationManager();

        String result = "Erreur lors du partage !"; // par défaut => erreur
        
        try
        {
            // A project is required because its name and id go into the zip comment.
            IRvProject msProject = RvProjectManager.getRelatedProject(gsnode);
            if (msProject == null)
            {
                // this case is not allowed
                result = "Group structure node is attached to no project (not allowed)";
                Rvlog.logger.error(MessageFormat.format("Error while trying to export {0}", gsnode.name()));
                Rvlog.logger.error(result);
                resultMgr.setConfigurationItem("MSG", result);
                return resultMgr;
            }
            
            IRvFileExt fileExtension = RvUtilFormat.EXT_MSB;
            String versionId = RvSystemDef.get_Version_File_MSB();
            
            // The base name of fileToSave also names the inner binary file and prefixes the
            // temporary staging directory.
            String fileName = FilenameUtils.getBaseName(fileToSave.getName());
            String destinationFolderName = fileToSave.getParent();

            File destinationFolder = new File(destinationFolderName);
            // A failure in mkdirs is swallowed here and caught by the existence check that
            // follows, which turns it into a MSG for the user.
            if (!destinationFolder.exists())
            {
                try
                {
                    destinationFolder.mkdirs();
                }
                catch (Exception e)
                {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }

            if (!destinationFolder.exists())
            {
                // le dossier de partage n'existe pas...
                result = "Le dossier de partage n'existe pas. Vous devez configurer les partages dans les préférences.";
                resultMgr.setConfigurationItem("MSG", result);
                return resultMgr;
            }

            // ------------------------------------------------------------------------------------------------------------
            // Creation des propriétés du fichier
            // ------------------------------------------------------------------------------------------------------------
            if (RvUtil.isNullOrEmpty(shareAsUser))
            {
                // An empty share user falls back to the configured user name, which then appears
                // in both the binary header and the SHAREUSER comment line.
                shareAsUser = mySurvey_Config.get_USER_NAME();
            }
            // The binary file and its ATTACHEDFILES folder are staged here, zipped as a whole, and
            // the directory is removed afterwards.
            Path tmpDirectory = Files.createTempDirectory(fileName);
            File subDirectory = tmpDirectory.toFile();

            RvDEItemGroup grp = gsnode.getItemGroup();
            
            boolean bCopyAttachedData = true;
            String internalFormat = null;
            boolean bIgnoreRootLevel = false;
            // Writes the flat layout with items and attached files, without resetting transient
            // indices and without the VR or tree variants.
            byte[] bytes = saveBinary(grp, true, bIgnoreRootLevel, shareAsUser,
                    subDirectory.toPath(), fileName, fileExtension, versionId, internalFormat,
                    grp.appState(), bCopyAttachedData, progressHandler, false, false, false);

            resultMgr.setConfigurationItem("BYTES", bytes);
            resultMgr.setConfigurationItem("FILE_EXTENSION", fileExtension);
            resultMgr.setConfigurationItem("VERSION_ID", versionId);
            resultMgr.setConfigurationItem("INTERNAL_FORMAT", internalFormat);

            // On écrit les infos dans le commentaire du fichier zip
            String zipComment = "";
            // Metadata lines use 'TAG:: value' with CRLF endings, the shape readHeader splits on
            // '::'. readHeader gives an empty value for any line containing '::' more than once.
            zipComment += "MSVERSION:: " + mySurveyVersionDate + "::" + mySurveyVersion + "::" + RvSystemDef.get_Version_Database()
                    + "::"
                    + RvSystemDef.get_Version_File_MSZ() + "\r\n";
            zipComment += "MSLIC:: " + RvFunctionManager.get_LicencedVersion().getName() + "\r\n";
            zipComment += "ORIGINHOST:: " + mySurvey_Config.get_HOSTCOMPUTER_NAME() + "\r\n";
            zipComment += "SHAREUSER:: " + shareAsUser + "\r\n";
            zipComment += "USERNAME:: " + mySurvey_Config.get_USER_NAME() + "\r\n";
            zipComment += "SHAREDDATE:: " + sharedDateStamp + "\r\n";
            zipComment += "PROJECTNAME:: " + msProject.getName() + "\r\n";
            zipComment += "PROJECTID:: " + msProject.getProjectID(true) + "\r\n";
            zipComment += "GROUPNAME:: " + groupName + "\r\n";
            // MULTILINE lets ^ match at every line start, so a GROUPID line anywhere in the
            // additional metadata replaces the default GROUPID line instead of duplicating it.
            Pattern p = Pattern.compile("^GROUPID::", Pattern.MULTILINE);
            if (additionalZipMetaDatas == null || !p.matcher(additionalZipMetaDatas).find())
            {
                zipComment += "GROUPID:: " + grp.id() + "\r\n";
            }
            zipComment += "GROUPCREATED:: " + grp.dateCreation().getTime() + "\r\n";
            zipComment += "GROUPMODIFIED:: " + grp.dateLastModified().getTime() + "\r\n";
            zipComment += "APPROPRIATION:: " + appropriationList + "\r\n";
            zipComment += "COMMENTS:: " + comments + "\r\n";
            zipComment += "SHARED2ALL:: " + Feature.Sharing2All.isAvailable() + "\r\n";
            // additional infos
            if (additionalZipMetaDatas != null)
            {
                zipComment += additionalZipMetaDatas + "\r\n";
            }
            zipComment += "FORMAT:: " + fileExtension + "\r\n";
            zipComment += "FORMATVERSION:: " + versionId + "\r\n";

            // The zip is built from the staging directory with the comment above; only the
            // returned flag decides whether the compression error message is used.
            Boolean zipfolderSucess = ZipUtils.zipFolder(subDirectory.toPath().toAbsolutePath(), zipComment,
                    RvConfiguration.mySurveyObjectFilesExtension_compressed);
            // The staging directory is deleted before the zip is located; the zip's path is
            // derived from the directory's path through ensureAppend, not looked up inside it.
            if (subDirectory.exists())
            {
                try
                {
                    RvUtil.delete(subDirectory);
                }
                catch (IOException e)
                {
                    Rvlog.logger.debug(Rvlog.toString(e));
                }
            }

            if (zipfolderSucess == false)
            {
                // une erreur est survenue lors de la création du zip
                result = "Erreur lors de la compression du fichier de partage : " + subDirectory +
                        File.separator + fileName;
                Rvlog.logger.error(result);
            }
            else
            {
                // le zip est créé dans un dossier temporaire, puis déplacé vers "fileToSave" si un dossier
                // temporaire est fourni
                File exportedZipFile = RvConfiguration.mySurveyObjectFilesExtension_compressed.ensureAppend(subDirectory, false);
                // tempFolder works only as a switch. When it holds a non-empty path, the zip is
                // moved onto fileToSave, replacing any file there; otherwise MSG reports the zip
                // where it was built. If the zip is missing in the first case, MSG keeps the
                // generic error text.
                if (tempFolder != null && !tempFolder.getAbsolutePath().isEmpty())
                {
                    if (exportedZipFile.exists())
                    {
                        try
                        {
                            Files.move(exportedZipFile.toPath(), fileToSave.toPath(), StandardCopyOption.REPLACE_EXISTING);
                            result = "FILEOK:" + fileToSave.toString();
                        }
                        catch (IOException e)
                        {
                            result = "Erreur lors du déplacement du fichier depuis le dossier temporaire vers " +
                                    fileToSave;
                            Rvlog.logger.debug(Rvlog.toString(e));
                        }
                    }
                }
                else
                {
                    result = "FILEOK:" + exportedZipFile.toString();
                }
            }

            // A second removal of the staging directory that does not follow symlinks; it runs
            // whether or not zipping succeeded.
            RvUtilFile.deleteDirNotSymLinks(subDirectory.toPath(), true);
        }
        catch (Exception e)
        {
            // Any exception, such as a failure of createTempDirectory, is logged at debug level
            // and leaves MSG at the generic error text.
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        resultMgr.setConfigurationItem("MSG", result);
        return resultMgr;
    }

    // ---------------------------------------------------------------------------------------------
    // utils pour export shared data
    // une forme de texte "csv" est produite : les guillemets sont retirés des noms, qui sont ensuite
    // placés entre guillemets

    private static String getQuotedName(RvDEElement element)
    {
        // When RvUtil.defaultIfNull yields an empty or null name, the result is just a pair of
        // quotes. Otherwise double quotes inside the name are dropped before wrapping, so Box "A"
        // becomes "Box A". Commas are kept, and the surrounding quotes hold them inside one field.
        String name = RvUtil.defaultIfNull(element, RvDEBase::name, "");

        if (RvUtil.isNullOrEmpty(name))
        {
            return "\"\"";
        }
        return "\"" + name.replace("\"", "") + "\"";
    }

    /**
     * Formats a box as its origin plus three edge vectors, quoted so that its spaces and
     * semicolons stay in one CSV field. Points and vectors go through the native conversion of the
     * site's project when one exists, and otherwise through the RvTransformations motor-to-real
     * functions, with separate converters for points and vectors.
     */
    public static String writeBB(RvBoundingBox boundingBox, int decimals,
            RvSiteStructure siteStructure)
    {
        final Function<Point3d, Tuple3d> convertorP = p ->
        {
            if (siteStructure != null && siteStructure.getProject() != null)
            {
                return siteStructure.getProject().getCopyDataToNatif(p, true);
            }
            return RvTransformations.motorToReal(p.x, p.y, p.z);
        };
        final Function<Vector3d, Tuple3d> convertorV = v ->
        {
            if (siteStructure != null && siteStructure.getProject() != null)
            {
                return siteStructure.getProject().getCopyDataToNatif(v, true);
            }
            return RvTransformations.motorToRealVector(v.x, v.y, v.z);
        };

        // Each axis is scaled by its extent, so a box with lengths 2, 1 and 3 on unit axes gives
        // edge vectors 2 0 0, 0 1 0 and 0 0 3 before conversion. A null or invalid box gives the
        // all-zero string instead.
        if (boundingBox != null && boundingBox.isValid())
        {
            Point3d min = boundingBox.min();
            Vector3d vX = boundingBox.axisX();
            vX.scale(boundingBox.lengthX());
            Vector3d vY = boundingBox.axisY();
            vY.scale(boundingBox.lengthY());
            Vector3d vZ = boundingBox.axisZ();
            vZ.scale(boundingBox.lengthZ());
            return String.format("\"[ %s ; %s ; %s ; %s ]\"", write(convertorP.apply(min), decimals),
                    write(convertorV.apply(vX), decimals),
                    write(convertorV.apply(vY), decimals),
                    write(convertorV.apply(vZ), decimals));
        }

        return "\"[ 0 0 0 ; 0 0 0 ; 0 0 0 ; 0 0 0 ]\"";
    }

    /**
     * Formats x, y and z separated by spaces, with at most 'decimals' fraction digits and the
     * English '.' separator; trailing zeros are dropped and large values get grouping commas. With
     * 3 decimals, (1234.56789, 2.0, -0.5) gives '1,234.568 2 -0.5'.
     */
    public static String write(Tuple3d t, int decimals)
    {
        NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
        f.setMaximumFractionDigits(decimals);
        f.setMaximumFractionDigits(decimals);
        String[] values = {f.format(t.x), f.format(t.y), f.format(t.z)};

        return String.join(" ", values);
    }

    /**************************************************************************************************/
    // export

    public static byte[] saveBinary(RvDEElement elem, boolean bWithItems, boolean bIgnoreRootLevel,
            String ShareAsUser, Path outputDir, String fileName, IRvFileExt fileExtension, String versionId, String format, RvAppState appState,
            boolean exportAttachedFiles, BiConsumer<Float, String> progressHandler, boolean bResetTransiantBufferStartIndex,
            boolean bForVR, boolean bAsTreeStructure)
    {
        // A null handler becomes a no-op, so later progress calls need no null checks.
        if (progressHandler == null)
        {
            progressHandler = ((i, j) ->
            {
            });
        }

        // setting up for attached files
        Path attachedFilesDirectory = null;
        File outputDirAttachedFilesF = null;
        // An existing ATTACHEDFILES folder is deleted and recreated empty, which clears leftovers
        // from an earlier export into the same directory; a failed delete is only logged.
        if (exportAttachedFiles)
        {
            attachedFilesDirectory = outputDir.resolve("ATTACHEDFILES");
            outputDirAttachedFilesF = attachedFilesDirectory.toFile();
            if (outputDirAttachedFilesF.exists())
            {
                try
                {
                    RvUtil.delete(outputDirAttachedFilesF);
                }
                catch (Exception e)
                {
                    Rvlog.logger.error("Unable to delete directory " + attachedFilesDirectory);
                }

                outputDirAttachedFilesF = attachedFilesDirectory.toFile();
            }
            outputDirAttachedFilesF.mkdir();
        }

        // The file name is made to carry the extension through ensureAppend, and FileOutputStream
        // overwrites any existing file of that name.
        File outputfile = outputDir.resolve(fileExtension.ensureAppend(fileName, true)).toFile();

        byte[] bytes = null;

        try (FileOutputStream fileOutput = new FileOutputStream(outputfile);)
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Construction du Data OutputStream utilise sur le TeeOutputStream
            // Toute donnee ecrite est envoyee a la fois dans "fileOutput" et dans "bos"
            CountingDataOutputStream ctdos = new CountingDataOutputStream(new BufferedOutputStream(new TeeOutputStream(fileOutput, bos)));

            saveBinary(ctdos, elem, bWithItems, ShareAsUser, versionId, format, appState, progressHandler,
                    fileName, bIgnoreRootLevel, exportAttachedFiles,
                    attachedFilesDirectory, bResetTransiantBufferStartIndex, bForVR, bAsTreeStructure);
            // Flushing pushes what the BufferedOutputStream still holds through the tee; without
            // it, both the file and the byte array could miss the tail of the data. The returned
            // bytes therefore match the file content.
            ctdos.flush();
            bytes = bos.toByteArray();
        }
        catch (FileNotFoundException e)
        {
            // bytes stay null on either failure, unless the failure came from closing the file
            // after the array was already taken.
            Rvlog.logger.error("Unable to export MSZ.");
            Rvlog.logger.error(Rvlog.toString(e));
        }
        catch (IOException e)
        {
            Rvlog.logger.error("Unable to close output stream.");
            Rvlog.logger.error(Rvlog.toString(e));
        }

        // clearing attached files folder if applicable
        if (outputDirAttachedFilesF != null)
        {
            // An ATTACHEDFILES folder that received nothing is removed so the package carries no
            // empty folder; list() returns null when the folder can't be read, and that case is
            // handled the same way.
            String[] contentList = outputDirAttachedFilesF.list();
            if (contentList == null || contentList.length == 0)
            {
                // folder may be removed
                try
                {
                    RvUtil.delete(outputDirAttachedFilesF);
                }
                catch (Exception e)
                {
                    Rvlog.logger.error("Unable to delete directory " + attachedFilesDirectory);
                }
            }
        }

        return bytes;
    }

    public static void saveBinary(CountingDataOutputStream data_out, RvDEElement elem, boolean bWithItems,
            String ShareAsUser, String versionId, String format, RvAppState appState, BiConsumer<Float, String> progressHandler,
            String fileName,
            boolean bIgnoreRootLevel,
            boolean exportAttachedFiles,
            Path attachedFilesDirectory,
            boolean bResetTransiantBufferStartIndex,
            boolean bForVR,
            boolean bAsTreeStructure)
    {
        // the transient buffer index can not be reset when preparing a VR file
        if (bForVR && bResetTransiantBufferStartIndex)
        {
            Rvlog.logger.error("can not reset transient buffer index when preparing a VR MSZ !!!");
            bResetTransiantBufferStartIndex = false; // can not
        }

        // The global app state is used only to build the replacement mesh items in VR mode; the
        // appState parameter goes into the header.
        RvAppState appstate = RvAppState.getCurrent(); // pour la création de nouveaux objets
        
        // Normalizes the version for comparisons: null becomes 'v1.0' and ' V1.1 ' becomes 'v1.1'.
        // The raw versionId still goes to the header, which normalizes it again, and to the write
        // parameters.
        String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
        
        if (progressHandler == null)
        {
            progressHandler = ((i, j) ->
            {
            });
        }

        RvDEItemGroup rootGroup = null;

        String rootGroupName = "";

        boolean bNameInHeader = false;
        // A single item is exported inside a root group: its own group, or a new empty group
        // carrying its group id when it has none. The header then uses fileName, when given, as
        // the root name and carries the 'name in header' flag.
        if (elem instanceof RvDEItem)
        {
            bNameInHeader = true;
            RvDEItem item = (RvDEItem) elem;
            rootGroup = item.getGroup();
            if (rootGroup == null)
            {
                // the item has no group: a group carrying the item's group id is created
                rootGroup = RvDE.createGroup("");
                rootGroup.setIdForced_DUM(item.getItemGroupId());
            }
            rootGroupName = (fileName != null ? fileName : rootGroup.name());
        }
        else if (elem instanceof RvDEItemGroup)
        {
            rootGroup = (RvDEItemGroup) elem;
            rootGroupName = rootGroup.name();
        }
        else
        {
            // Any other element kind writes only a zero int, with no header, and returns.
            try
            {
                data_out.writeInt(0);
            }
            catch (Exception e)
            {
                Rvlog.logger.debug(Rvlog.toString(e));
            }

            return;
        }

        RvProject project = elem.getRelatedProject();

        String additionalInfoStr = "";
        // Flags are joined with ';' in a fixed order. For example, format 'complete' with
        // ignore-root and tree set gives 'internal format = complete;ignore root level;tree
        // structure'. Only headers newer than v1.0 store this string.
        if (format != null && !format.equals(""))
        {
            additionalInfoStr += (RvUtil.isNullOrEmpty(additionalInfoStr) ? "" : ";") + "internal format = " + format;
        }
        
        if (bIgnoreRootLevel)
        {
            additionalInfoStr += (RvUtil.isNullOrEmpty(additionalInfoStr) ? "" : ";") + "ignore root level";
        }
        
        if (bNameInHeader)
        {
            additionalInfoStr += (RvUtil.isNullOrEmpty(additionalInfoStr) ? "" : ";") + "name in header";
        }
        
        if (bAsTreeStructure)
        {
            additionalInfoStr += (RvUtil.isNullOrEmpty(additionalInfoStr) ? "" : ";") + "tree structure";
        }

        // The header gets the real group id cast to int, while the flat layout below numbers
        // groups from 1 on its own.
        int rootGroupIdToConsider = (rootGroup != null ? (int) rootGroup.id() : 0);

        writeHeaderBinary("", "", rootGroupIdToConsider, rootGroupName, rootGroup.color(), ShareAsUser,
                additionalInfoStr, appState, data_out, versionId);

        // les classes autorisées pour le mode VR
        List<Class<? extends RvDEItem>> acceptedClassesForVR = new ArrayList<>();
        // Exact classes that VR mode writes as themselves. The check uses getClass rather than
        // instanceof, so subclasses of these are converted to mesh items like any other class.
        acceptedClassesForVR.add(RvGenericBoxItem.class);
        acceptedClassesForVR.add(RvGenericCylinderItem.class);
        acceptedClassesForVR.add(RvSphereItem.class);
        acceptedClassesForVR.add(RvRFItem.class);

        // two cases to consider
        if (!bAsTreeStructure) // legacy case
        {
            // flat list of groups and items, no tree structure
            List<RvDEItemGroup> theGroups = new ArrayList<>();
            List<RvDEItem> retainedItems = new ArrayList<>();

            // Flat layout ids: groups are numbered from 1 in the visiting order of
            // forAllGroupsRecursiveIncludingMe, so the root gets 1 and its next two visited groups
            // get 2 and 3. The map lets each writeBinary call refer to groups by these ids.
            long rootGroupId = 1;

            RvMutable.Long currGroupId = new RvMutable.Long();
            currGroupId.set(rootGroupId);
            Map<RvDEItemGroup, Long> mapFromGroupToId = new HashMap<>(); // the HashMap stores <itemGroup, Id>

            // A single item exports only its root group and, if the target version supports it,
            // the item itself; the VR mesh filter is not applied here and the id map stays empty.
            if (elem instanceof RvDEItem)
            {
                theGroups.add(rootGroup);

                if (RvDEItemLegacyManager.isItemSupported((RvDEItem) elem, versionNumber))
                {
                    retainedItems.add((RvDEItem) elem);
                }
            }
            else if (elem instanceof RvDEItemGroup)
            {
                rootGroup = (RvDEItemGroup) elem;

                rootGroup.forAllGroupsRecursiveIncludingMe(group ->
                {
                    theGroups.add(group);
                    mapFromGroupToId.put(group, currGroupId.get());
                    currGroupId.set(currGroupId.get() + 1);

                });

                // Items of all nested groups are kept only if the target version supports them
                // and, in VR mode, only if they can provide a mesh.
                rootGroup.forAllItemsRecursive(item ->
                {
                    if (RvDEItemLegacyManager.isItemSupported(item, versionNumber) && (!bForVR || item.canProvideMesh()))
                    {
                        retainedItems.add(item);
                    }
                });
            }

            // ----------------------------------------------------------------
            // Export
            // ----------------------------------------------------------------

            WriteBinaryParameters params = new WriteBinaryParameters()
                    .setDataOut(data_out)
                    .setVersionId(versionId)
                    .setFormat(formatVersion)
                    .setMapGroupIds(mapFromGroupToId)
                    .setCopyAttachedData(exportAttachedFiles)
                    .setOutputDirectory(attachedFilesDirectory);

            // The parameters carry the normalized version as format and the raw versionId; in VR
            // mode the current rule manager is added as the parser.
            if (bForVR)
            {
                params.setParser(RvRuleManager.getCurrent());
            }

            // Progress counts groups and kept items together: with 2 groups and 3 items it reports
            // 20, 40, 60, 80 and 100 percent. When items are excluded, it stops at the groups'
            // share, here 40.
            int nbObjectToExport = theGroups.size() + retainedItems.size();
            int nbObjectExported = 0;

            float percent = 0;
            String msg = "";

            // groups
            try
            {
                // Layout: group count, each group record, a true marker, then the item count and
                // the item records. Write errors in these fields are logged and the export
                // continues.
                data_out.writeInt(theGroups.size());
            }
            catch (Exception e)
            {
                Rvlog.logger.debug(Rvlog.toString(e));
            }

            for (RvDEItemGroup grp : theGroups)
            {
                // output progress
                nbObjectExported++;
                percent = (float) (100 * nbObjectExported) / (float) nbObjectToExport;
                msg = grp.name();
                progressHandler.accept(percent, msg);

                grp.writeBinary(params);
            }

            // ----------------------------------------------------------------
            // les objets
            // ----------------------------------------------------------------
            try
            {
                data_out.writeBoolean(true);
            }
            catch (Exception e)
            {
                Rvlog.logger.error(Rvlog.toString(e));
            }

            if (bWithItems)
            {
                try
                {
                    data_out.writeInt(retainedItems.size());
                }
                catch (Exception e)
                {
                    Rvlog.logger.error(Rvlog.toString(e));
                }

                for (RvDEItem item : retainedItems)
                {
                    // output progress
                    nbObjectExported++;
                    percent = (float) (100 * nbObjectExported) / (float) nbObjectToExport;
                    msg = item.getGroupName() + " / " + item.type() + "." + item.getName();
                    progressHandler.accept(percent, msg);

                    // Byte position before the item record, counted from the start of this stream
                    // including the header; it is used only when transient indices are reset.
                    long positionBefore = data_out.getByteCount();

                    // In place of the item, a new mesh item is written built from the item's mesh
                    // and transform, with the item's group and name, fresh dates and the current
                    // user.
                    if (bForVR && !acceptedClassesForVR.contains(item.getClass()))
                    {
                        // the object is not supported in VR with its class: it is written as a simple mesh item
                        RvPrimIndexedMesh theMeshVersion = item.getMesh();
                        RvMeshItem theMeshItem = new RvMeshItem(appstate, project);
                        theMeshItem.setTransformationMatrix_DUM(theMeshVersion.getTransformMatrix());
                        theMeshItem.compileWithThisPrimitive(theMeshVersion, true);
                        // configuration de l'item
                        theMeshItem.setGroup_DUM(item.getGroup());
                        theMeshItem.name(item.name(), false);
                        // default settings
                        theMeshItem.setDateCreation(new Date());
                        theMeshItem.setDateModified(theMeshItem.dateCreation(), false);
                        theMeshItem.setCreatorName(appstate.userName());
                        // on écrit ce mesh item dans ce fichier
                        theMeshItem.writeBinary(params);
                    }
                    else
                    {
                        item.writeBinary(params);
                    }

                    // the start index is shifted by 4 bytes
                    positionBefore += 4;
                    // Stores where the item record sits in this stream, from the shifted start to
                    // the byte count after writing. VR exports never reach this, because reset was
                    // switched off above.
                    if (bResetTransiantBufferStartIndex)
                    {
                        item.setTransientBufferStartIndex(positionBefore);
                        item.setTransientBufferEndIndex(data_out.getByteCount());
                    }

                }
            }
            else
            {
                // Without items, the count is written as 0 so the layout keeps its item count
                // field.
                try
                {
                    data_out.writeInt(0);
                }
                catch (Exception e)
                {
                    Rvlog.logger.error(Rvlog.toString(e));
                }
            }
        }
        else    // tree structure case
        {

            // Tree layout: the recursive group writer sits between BEGIN_STRUCTURE and
            // END_STRUCTURE markers. It gets no id map and no progress reports, and it receives
            // the raw format argument rather than the normalized version.
            try
            {
                data_out.writeUTF("BEGIN_STRUCTURE");
                
                rootGroup.writeBinaryRecursive(data_out, versionId, format, exportAttachedFiles, attachedFilesDirectory, bWithItems, bForVR,
                        acceptedClassesForVR);
                
                data_out.writeUTF("END_STRUCTURE");
            }
            catch (IOException e)
            {
                // An IO error is only logged, and the stream can then lack its end marker.
                Rvlog.logger.error("error in saveBinary");
                Rvlog.logger.error(Rvlog.toString(e));
            }
        }
    }

    /** écrit le header du format */
    public static void writeHeaderBinary(String projectName, String projectId, RvDEItemGroup rootGroup,
            String ShareAsUser, String additionalInfoStr, RvAppState appState, DataOutputStream data_out, String versionId)
    {
        // For a null group this passes id 0, an empty name and a null color, which the main
        // overload writes as orange.
        writeHeaderBinary(projectName, projectId,
                rootGroup != null ? (int) rootGroup.id() : 0,
                rootGroup != null ? rootGroup.name() : "",
                rootGroup != null ? rootGroup.color() : null,
                ShareAsUser, additionalInfoStr, appState, data_out, versionId);
    }

    /**
     * The field order must match readHeaderBinary exactly: version, project name, project id, root
     * id, root name, color, share user, current user, date, plus the additional info string from
     * v1.1 on. Version v1.0 formats the date with RvUtilDate's long format, and the others with
     * its sorting format.
     */
    public static void writeHeaderBinary(String projectName, String projectId, int rootGroupId, String rootGroupName,
            Color rootGroupColor, String ShareAsUser, String additionalInfoStr, RvAppState appState,
            DataOutputStream data_out, String versionId)
    {
        // Any value other than exactly 'v1.0' after trimming and lowercasing, including unknown
        // values, takes the newer layout.
        String formatVersion = (versionId != null ? versionId : "V1.0").trim().toLowerCase();
        try
        {
            switch (formatVersion)
            {
                case "v1.0":
                {
                    data_out.writeUTF(formatVersion);
                    data_out.writeUTF(projectName);
                    data_out.writeUTF(projectId);
                    data_out.writeInt(rootGroupId);
                    // writeUTF cannot take null, so names are defaulted to empty. projectName and
                    // projectId are not defaulted, and a null there throws, ending the header
                    // early with only a debug log.
                    data_out.writeUTF(rootGroupName != null ? rootGroupName : "");
                    // Stored as getRGB, which packs alpha, red, green and blue into one int; a
                    // null color becomes orange.
                    data_out.writeInt(rootGroupColor != null ? rootGroupColor.getRGB() : Color.ORANGE.getRGB());
                    // on inscrit l'utilisateur initial et l'utilisateur pour lequel on partage
                    if (ShareAsUser == null || ShareAsUser.equals(""))
                    {
                        // An empty share user falls back to the current user, so both user fields
                        // then name the same person.
                        ShareAsUser = appState != null ? appState.userName() : "";
                    }
                    data_out.writeUTF(ShareAsUser);
                    data_out.writeUTF((appState != null ? appState.userName() : ""));
                    // on inscrit la date de création de ce fichier de partage
                    DateFormat dateFormat = RvUtilDate.getFormatLongFR(); // version "longue"
                    Calendar cal = Calendar.getInstance();
                    String currDateStr = dateFormat.format(cal.getTime());
                    data_out.writeUTF(currDateStr);
                    break;
                }
                default: // v1.1 et versions suivantes
                {
                    data_out.writeUTF(formatVersion);
                    data_out.writeUTF(projectName);
                    data_out.writeUTF(projectId);
                    data_out.writeInt(rootGroupId);
                    data_out.writeUTF(rootGroupName != null ? rootGroupName : "");
                    data_out.writeInt(rootGroupColor != null ? rootGroupColor.getRGB() : Color.ORANGE.getRGB());
                    // on inscrit l'utilisateur initial et l'utilisateur pour lequel on partage
                    if (ShareAsUser == null || ShareAsUser.equals(""))
                    {
                        ShareAsUser = appState != null ? appState.userName() : "";
                    }
                    data_out.writeUTF(ShareAsUser);
                    data_out.writeUTF((appState != null ? appState.userName() : ""));
                    // on inscrit la date de création de ce fichier de partage
                    DateFormat dateFormat = RvUtilDate.getFormatSorting();
                    Calendar cal = Calendar.getInstance();
                    String currDateStr = dateFormat.format(cal.getTime());
                    data_out.writeUTF(currDateStr);
                    // readHeaderBinary reads this field only for versions other than v1.0.
                    data_out.writeUTF(additionalInfoStr != null ? additionalInfoStr : "");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    // lit le header (pour import/export) --> on a besoin de savoir d'où vient le fichier
    public static RvConfigurationManager readHeaderBinary(DataInputStream dis, RvMessageManager messageMgr)
    {

        // Result keys are VERSIONID, PROJECTNAME, PROJECTID, ID, NAME, GROUPCOLOR, SHAREUSER,
        // USERNAME, DATE and, from v1.1, ADDITIONAL INFO. If reading fails midway, the keys read
        // so far are returned. null is returned only for an unknown or too new version, with a
        // message logged.
        RvConfigurationManager mgr = new RvConfigurationManager();

        try
        {
            String formatVersion = dis.readUTF();
            mgr.setConfigurationItem("VERSIONID", formatVersion);

            VersionNumber versionNumber = RvSystemDef.getVersionNumber(formatVersion);
            // getVersionNumber decides which versions are known; a null result rejects the file
            // before any more bytes are read.
            if (versionNumber == null)
            {
                String errMsg = "Format non reconnu : " + (formatVersion != null ? formatVersion : "null");
                messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
                return null;
            }
            
            // Files newer than the highest accepted version are rejected; older known versions are
            // read with the layout chosen below.
            if (VersionNumber.isStrictlyNewer(versionNumber, RvSystemDef.getHighestAcceptedVersionNumber()))
            {
                String errMsg = "La version du fichier (" + versionNumber.toString() + ") est incompatible avec la version actuelle de MySurvey.\nVeuillez mettre à jour l'application afin de charger ce fichier.";
                messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
                return null;
            }

            // Lowercasing makes 'V1.0' take the v1.0 layout too; every other accepted version
            // reads the extended layout with the additional info string.
            switch (formatVersion.toLowerCase())
            {
                case "v1.0":
                    // lecture du projet
                    mgr.setConfigurationItem("PROJECTNAME", dis.readUTF());
                    mgr.setConfigurationItem("PROJECTID", dis.readUTF());
                    // lecture du group
                    mgr.setConfigurationItem("ID", dis.readInt());
                    mgr.setConfigurationItem("NAME", dis.readUTF());
                    // The four entries of the array are passed to Color as red, green, blue and
                    // alpha, in that order.
                    int[] rgba = RvColorHelper.intToRGBA(dis.readInt());
                    mgr.setConfigurationItem("GROUPCOLOR", new Color(rgba[0], rgba[1], rgba[2], rgba[3]));
                    // lecture du username pour le partage
                    mgr.setConfigurationItem("SHAREUSER", dis.readUTF());
                    // lecture réelle du username
                    mgr.setConfigurationItem("USERNAME", dis.readUTF());
                    // lecture de la date de partage
                    mgr.setConfigurationItem("DATE", dis.readUTF());
                    break;
                default: // v1.1 et versions suivantes
                    // lecture du projet
                    mgr.setConfigurationItem("PROJECTNAME", dis.readUTF());
                    mgr.setConfigurationItem("PROJECTID", dis.readUTF());
                    // lecture du group
                    mgr.setConfigurationItem("ID", dis.readInt());
                    mgr.setConfigurationItem("NAME", dis.readUTF());
                    rgba = RvColorHelper.intToRGBA(dis.readInt());
                    mgr.setConfigurationItem("GROUPCOLOR", new Color(rgba[0], rgba[1], rgba[2], rgba[3]));
                    // lecture du username pour le partage
                    mgr.setConfigurationItem("SHAREUSER", dis.readUTF());
                    // lecture réelle du username
                    mgr.setConfigurationItem("USERNAME", dis.readUTF());
                    // lecture de la date de partage
                    mgr.setConfigurationItem("DATE", dis.readUTF());
                    // infos additionnelles
                    mgr.setConfigurationItem("ADDITIONAL INFO", dis.readUTF());
                    break;
            }

        }
        catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }

        return mgr;
    }

    // -------------------------------------------------------------------------------
    // coordonnées
    public static void writeCoordinatesBinaryMotorToReal(Point3d P, RvLocator srcLocator, DataOutputStream data_out)
    {
        writeCoordinatesBinaryMotorToReal(P.x, P.y, P.z, srcLocator, data_out);
    }

    public static void writeCoordinatesBinaryMotorToReal(Point3f P, RvLocator srcLocator, DataOutputStream data_out)
    {
        writeCoordinatesBinaryMotorToReal(P.x, P.y, P.z, srcLocator, data_out);
    }

    /**
     * Writes a motor point as three 4-byte floats in file axes: first made relative to srcLocator
     * if one is given, then x negated and y and z swapped. Motor (1, 2, 3) is stored as -1, 3, 2.
     * Values are narrowed to float, so about seven significant digits survive.
     */
    public static void writeCoordinatesBinaryMotorToReal(double px, double py, double pz, RvLocator srcLocator,
            DataOutputStream data_out)
    {

        double x = px;
        double y = py;
        double z = pz;

        // contribution relative locator
        if (srcLocator != null)
        {
            Point3d P = srcLocator.getRelativeCoordinates(px, py, pz);
            x = P.x;
            y = P.y;
            z = P.z;
        }

        try
        {
            // x inversé, y et z permutés
            data_out.writeFloat(-(float) x);
            data_out.writeFloat((float) z);
            data_out.writeFloat((float) y);
        }
        catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * Returns null instead of a partly filled point when reading fails.
     */
    public static Point3f readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId)
    {
        Point3f result = new Point3f();
        return readCoordinatesBinaryRealToMotor(dis, versionId, result) ? result : null;
    }

    public static Point3f readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId, RvLocator srcLocator)
    {
        Point3f result = new Point3f();
        return readCoordinatesBinaryRealToMotor(dis, versionId, srcLocator, result) ? result : null;
    }

    /**
     * Inverse of writeCoordinatesBinaryMotorToReal: floats -1, 3, 2 give motor (1, 2, 3), and
     * srcLocator, if given, then turns the relative point back into absolute coordinates. On a
     * read error it returns false, and result may already hold some of the new components.
     */
    public static boolean readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId, RvLocator srcLocator,
            Point3f result)
    {
        try
        {
            // x inversé, y et z permutés
            result.x = -dis.readFloat();
            result.z = dis.readFloat();
            result.y = dis.readFloat();

            // contribution relative locator
            if (srcLocator != null)
            {
                srcLocator.toAbsoluteCoordinates(result);
            }
            return true;

        }
        catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
            return false;
        }
    }

    /**
     * Variant without a locator; the point stays as read, after the axis swap.
     */
    public static boolean readCoordinatesBinaryRealToMotor(DataInputStream dis, String versionId, Point3f result)
    {
        return readCoordinatesBinaryRealToMotor(dis, versionId, null, result);
    }

    // lit et ignore les trois coordonnées
    public static void skipCoordinatesBinary(DataInputStream dis, String versionId)
    {
        // Consumes the 12 bytes that a coordinate triple occupies, so the stream stays aligned on
        // the next field; a read error is only logged.
        try
        {
            dis.readFloat();
            dis.readFloat();
            dis.readFloat();

        }
        catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    // ----------------------
    // utilitaires pour les textes
    //
    // ici on part de véritables coordonnées (motor)
    // on l'enregistre en real-map-project
    // le srcLocator est passé en paramètre pour avoir des coordonnées relatives à un point (l'offset par
    // exemple)
    // si ce n'est pas le cas on ne fournit rien

    public static String writeCoordinatesMotorToReal(Point3d localP, int nbDecimals)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, null);
    }

    public static String writeCoordinatesMotorToReal(Point3f localP, int nbDecimals)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, null);
    }

    public static String writeCoordinatesMotorToReal(Point3d localP, int nbDecimals, RvLocator srcLocator)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, srcLocator);
    }

    public static String writeCoordinatesMotorToReal(Point3f localP, int nbDecimals, RvLocator srcLocator)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, nbDecimals, srcLocator);
    }

    /**
     * Overloads without a decimal count end in the locator overload, which uses 4 decimals.
     */
    public static String writeCoordinatesMotorToReal(Point3d localP)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z);
    }

    public static String writeCoordinatesMotorToReal(Point3f localP)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z);
    }

    public static String writeCoordinatesMotorToReal(Point3d localP, RvLocator srcLocator)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, srcLocator);
    }

    public static String writeCoordinatesMotorToReal(Point3f localP, RvLocator srcLocator)
    {
        return writeCoordinatesMotorToReal(localP.x, localP.y, localP.z, srcLocator);
    }

    // cette fonction sauve jusque 4 décimales...
    public static String writeCoordinatesMotorToReal(double localX, double localY, double localZ)
    {
        return writeCoordinatesMotorToReal(localX, localY, localZ, null);
    }

    public static String writeCoordinatesMotorToReal(double localX, double localY, double localZ, int nbDecimals)
    {
        return writeCoordinatesMotorToReal(localX, localY, localZ, nbDecimals, null);
    }

    public static String writeCoordinatesMotorToReal(double localX, double localY, double localZ, RvLocator srcLocator)
    {
        return writeCoordinatesMotorToReal(localX, localY, localZ, 4, srcLocator);
    }

    /**
     * Text counterpart of the binary writer: relative to srcLocator if one is given, then '-x z
     * y', each value rounded by RvUtil.round to nbDecimals and joined by single spaces. For motor
     * (1.23456, 2, 3) with 4 decimals, the tokens are about -1.2346, 3 and 2;
     * readCoordinatesRealToMotor reads them back.
     */
    public static String writeCoordinatesMotorToReal(double localX, double localY, double localZ, int nbDecimals,
            RvLocator srcLocator)
    {

        double x = localX;
        double y = localY;
        double z = localZ;

        // contribution relative locator
        if (srcLocator != null)
        {
            Point3d P = srcLocator.getRelativeCoordinates(localX, localY, localZ);
            x = P.x;
            y = P.y;
            z = P.z;
        }

        return String.valueOf(-RvUtil.round(x, nbDecimals)) + " " +
                String.valueOf(RvUtil.round(z, nbDecimals)) + " " +
                String.valueOf(RvUtil.round(y, nbDecimals));
    }

    // ---------------------------
    // cette fois il s'agit de coordonnées telles qu'enregistrées dans le fichier
    // ... ou tels qu'attendues pour l'enregistrement
    public static String writeCoordinates(double x, double y, double z, int nbDecimals)
    {
        // Rounds and joins the values as given, without the axis swap and negation of the
        // motor-to-real writers.
        return String.valueOf(RvUtil.round(x, nbDecimals)) + " " +
                String.valueOf(RvUtil.round(y, nbDecimals)) + " " +
                String.valueOf(RvUtil.round(z, nbDecimals));
    }

    // ---------------------------------
    public static Point3d readCoordinatesRealToMotor(String dataStr, RvLocator srcLocator)
    {
        // The text is trimmed and split on single spaces, so '1 2 3' works, but '1  2 3' yields an
        // empty token, the parse fails, and null is returned.
        String[] strSplit = dataStr.trim().split(" ");
        Point3d result = new Point3d();
        boolean bOk = readCoordinatesRealToMotor(strSplit, 0, srcLocator, result);
        return bOk ? result : null;
    }

    public static Point3d readCoordinatesRealToMotor(String dataStr)
    {
        return readCoordinatesRealToMotor(dataStr, null);
    }

    /**
     * Needs three tokens starting at startingAt; further tokens are ignored. Token order is -x, z,
     * y, so '-1 3 2' gives motor (1, 2, 3) before srcLocator makes it absolute. A number format
     * error returns false, possibly after some components were already set.
     */
    public static boolean readCoordinatesRealToMotor(String[] strSplit, int startingAt, RvLocator srcLocator,
            Point3d result)
    {
        if (strSplit != null && (startingAt + 2) < strSplit.length)
        {
            try
            {
                result.x = -Double.parseDouble(strSplit[startingAt + 0].trim());
                result.y = Double.parseDouble(strSplit[startingAt + 2].trim());
                result.z = Double.parseDouble(strSplit[startingAt + 1].trim());

                // contribution relative locator
                if (srcLocator != null)
                {
                    srcLocator.toAbsoluteCoordinates(result);
                }
                return true;
            }
            catch (Exception e)
            {
                Rvlog.logger.debug(Rvlog.toString(e));
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    // ===========================================================================================================
    // lecture d'un header texte (lignes "TAG:: valeur") jusqu'à "HEADER END"
    //
    public static RvConfigurationManager readHeader(BufferedReader bufferedReader)
    {
        // Reads 'TAG:: value' lines until the end of input or a HEADER END line, the shape that
        // ShareRV3D_Binary writes into zip comments. Known tags map to the keys that
        // readHeaderBinary uses, such as GROUPID to ID and GROUPNAME to NAME; any other tag is
        // stored under itself, so 'COMMENTS:: ok' gives COMMENTS = ok.
        RvConfigurationManager mgr = new RvConfigurationManager();

        String line;
        try
        {
            boolean bDone = false;
            while (!bDone)
            {
                line = bufferedReader.readLine();
                if (line == null)
                {
                    // done too
                    bDone = true;
                    break;
                }

                // A value is kept only when the line splits into exactly two parts, so 'A::b::c'
                // and a bare 'A' both give an empty value. The tag is not trimmed, so ' GROUPNAME'
                // falls to the default case.
                String[] tmpSplit = line.split("::");
                String tag = tmpSplit[0];
                String dataStr;
                if (tmpSplit.length == 2)
                {
                    dataStr = tmpSplit[1];
                }
                else
                {
                    dataStr = "";
                }
                dataStr = dataStr.trim();

                switch (tag)
                {
                    case "PROJECTNAME":
                        mgr.setConfigurationItem("PROJECTNAME", dataStr);
                        break;
                    case "PROJECTID":
                        mgr.setConfigurationItem("PROJECTID", dataStr);
                        break;
                    case "GROUPID":
                        // A non-numeric id, or a GROUPCOLOR with fewer than four parts, throws a
                        // runtime exception out of this method, because only IOException is
                        // caught.
                        mgr.setConfigurationItem("ID", Integer.parseInt(dataStr));
                        break;
                    case "GROUPNAME":
                        mgr.setConfigurationItem("NAME", dataStr);
                        break;
                    case "FATHER ID":
                        mgr.setConfigurationItem("FATHER ID", Integer.parseInt(dataStr));
                        break;
                    case "GROUPCOLOR":
                        String[] dataSplit = dataStr.split(" ");
                        // The color is four integers separated by spaces, r g b a, for example
                        // '255 128 0 255'.
                        int r = Integer.parseInt(dataSplit[0].trim());
                        int g = Integer.parseInt(dataSplit[1].trim());
                        int b = Integer.parseInt(dataSplit[2].trim());
                        int a = Integer.parseInt(dataSplit[3].trim());
                        mgr.setConfigurationItem("GROUPCOLOR", new Color(r, g, b, a));
                        break;
                    case "SHAREUSER":
                        mgr.setConfigurationItem("SHAREUSER", dataStr);
                        break;
                    case "USERNAME":
                        mgr.setConfigurationItem("USERNAME", dataStr);
                        break;
                    case "DATE":
                        mgr.setConfigurationItem("DATE", dataStr);
                        break;
                    case "HEADER END":
                        bDone = true;
                        break;
                    default: // any other case
                        mgr.setConfigurationItem(tag, dataStr); // stocké sous le tag lui-même
                        break;
                }
            }
        }
        catch (IOException e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
        return mgr;
    }

    // ---------------------------------------------------------------------------------------------
    // getBufferBinaryRV3D
    @Nullable
    public static byte[] getBufferBinaryRV3D(RvDEItemGroup srcGroup, boolean bWithItems, boolean bIgnoreRootLevel,
            boolean bAsTreeStructure)
    {
        // Defaults to the current binary version and the 'complete' internal format.
        return getBufferBinaryRV3D(srcGroup, bWithItems, bIgnoreRootLevel, bAsTreeStructure, RvSystemDef.get_Version_File_MSB(), "complete");
    }

    /**
     * Serializes a group into memory only: the share user is empty, so the header uses the current
     * user, and there is no file name, progress, attached files, transient reset or VR conversion.
     * A null group gives null. addToDEBufferBinaryRV3D reads such buffers back.
     */
    public static byte[] getBufferBinaryRV3D(RvDEItemGroup srcGroup, boolean bWithItems, boolean bIgnoreRootLevel,
            boolean bAsTreeStructure, String versionId, String format)
    {
        if (srcGroup == null)
        {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        CountingDataOutputStream ctdos = new CountingDataOutputStream(baos);
        saveBinary(ctdos, srcGroup, bWithItems, "", versionId, format, RvAppState.getCurrent(), null, null,
                bIgnoreRootLevel, false, null, false, false, bAsTreeStructure);
        // la variable format indique le type d'export (par exemple "complete")
        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    // ---------------------------------------------------------------------------------------------
    // addToDEBufferBinaryRV3D
    public static class DrawParams
    {
        /**
         * A null flag leaves that view setting unchanged; true or false is applied, with
         * fireEvents passed on to the setters.
         */
        public Boolean in3D;
        public Boolean inPOV;
        public Boolean inTOP;

        /**
         * recursive extends a group call to all descendant groups; objects extends it to the
         * direct items of each visited group.
         */
        public boolean recursive;
        public boolean objects;

        public boolean fireEvents;

        /**
         * Null items are ignored; otherwise only the non-null view flags are set.
         */
        public void apply(@Nullable RvDEItem i)
        {
            if (i == null)
            {
                return;
            }

            if (in3D != null)
            {
                i.setDrawnOn3DView(in3D, fireEvents);
            }
            if (inPOV != null)
            {
                i.setDrawnOnPovView(inPOV, fireEvents);
            }
            if (inTOP != null)
            {
                i.setDrawnOnTopView(inTOP, fireEvents);
            }
        }

        public void apply(@Nullable RvDEItemGroup g)
        {
            if (g == null)
            {
                return;
            }

            if (in3D != null)
            {
                g.setDrawnOn3DView(in3D, fireEvents);
            }
            if (inPOV != null)
            {
                g.setDrawnOnPovView(inPOV, fireEvents);
            }
            if (inTOP != null)
            {
                g.setDrawnOnTopView(inTOP, fireEvents);
            }

            // Each descendant also goes through apply(group), so with objects set their items are
            // reached too.
            if (recursive)
            {
                g.forAllChildrenRecursive(this::apply);
            }
            if (objects)
            {
                g.forAllItems(this::apply);
            }
        }
    }

    /**
     * Copies a serialized group, as getBufferBinaryRV3D produces it, into the node of destGroup by
     * parsing the bytes with a new loader. Returns the new group, renamed when copyGroupName is
     * given, finalized as added, stored and announced, stripped of uncopyable content and with
     * drawParams applied. Null bytes, a null destination or any exception give null.
     */
    @Nullable
    public static RvDEItemGroup addToDEBufferBinaryRV3D(byte[] bytes, RvDEItemGroup destGroup, Color srcCol,
            boolean bAllowTexture, boolean bReadOnly, DrawParams drawParams, String copyGroupName)
    {
        if (destGroup == null || bytes == null)
        {
            return null;
        }

        // copy group and copy items
        // === === === === === === === === === ===

        RvAppState appState = RvAppState.getCurrent();

        // bytes --> data stream
        CountingDataInputStream ctdis = new CountingDataInputStream(new ByteArrayInputStream(bytes));

        try
        {
            RvLoaderBinaryRV3D loader = new RvLoaderBinaryRV3D(appState, destGroup.getRelatedProject());
            RvConfigurationManager mgr = new RvConfigurationManager();
            // Unlike load, no statusFlag, addToDE or highestLevelGroup item is set, and no
            // attached files directory is given.
            mgr.setConfigurationItem("bStoreInDB", true);
            mgr.setConfigurationItem("fatherGroupNode", destGroup.getGroupStructureNode());
            mgr.setConfigurationItem("col", srcCol);
            mgr.setConfigurationItem("srcAttachedFilesDirectory", null); // no attached files when copying
            mgr.setConfigurationItem("allowTexture", bAllowTexture);

            loader.setConfigurationManager(mgr);

            // Reads straight from the in-memory stream, with no file, temporary folder or unzip
            // step.
            loader.parseObjectStreamBinary(ctdis);

            RvConfigurationManager resultManager = loader.getResultManager();
            RvDEItemGroup copiedGroup = resultManager.get("highestLevelGroup", RvDEItemGroup.class);

            if (copyGroupName != null)
            {
                copiedGroup.setName(copyGroupName, true);
            }

            // this step may use information returned by the loader result
            RvLoader.finalizeImportAttributes(copiedGroup, null, GroupFileFormat.MSZ, true, mgr.getBoolean("bStoreInDB", false), false, false, false,
                    destGroup.getGroupStructureNode(),
                    null, bReadOnly, true, bytes, false,
                    loader.getInputFileInternalFormat(), loader.getInputFileVersionId(),
                    null);

            // removes what can not be copied from the copied group
            copiedGroup.stripUncopyables();

            if (drawParams != null)
            {
                drawParams.apply(copiedGroup);
            }

            return copiedGroup;


        }
        catch (Exception e)
        {
            Rvlog.logger.error("Error thrown during Copy Group : " + copyGroupName);
            Rvlog.logger.error(Rvlog.toString(e));
        }
        return null;
    }

    // =========================================================================================================================

    public static float readFloat(DataInputStream dis, String key) throws Exception
    {
        // These helpers return one big-endian value straight from the stream. key only labels the
        // field and does not change the value, and EOF or IO errors propagate to the caller.
        float val = dis.readFloat();
        return val;
    }

    public static double readDouble(DataInputStream dis, String key) throws Exception
    {
        double val = dis.readDouble();
        return val;
    }

    public static int readInt(DataInputStream dis, String key) throws Exception
    {
        if ("masterItemId".equals(key))
        {
            int debug = 0;
            debug = 1;
        }
        int val = dis.readInt();
        return val;
    }

    public static long readLong(DataInputStream dis, String key) throws Exception
    {
        long val = dis.readLong();
        return val;
    }

    public static boolean readBoolean(DataInputStream dis, String key) throws Exception
    {
        boolean val = dis.readBoolean();
        return val;
    }

    public static String readUTF(DataInputStream dis, String key) throws Exception
    {
        String val = dis.readUTF();
        return val;
    }

//--------------------------------------------------------------------------------------------------------------------------------
}
