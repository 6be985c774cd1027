/*
 * Packages a design element into a zip archive at a destination file. export() renumbers group ids
 * and builds a zip comment of key/value lines from the configuration, project and element. It then
 * runs the packaging on a background task and blocks until it returns a boolean. Packaging stages
 * everything in a folder named after the destination's base name: the element is serialized with
 * RvIoBinaryRV3D, or prepared bytes are written as they are. Textures and an objects text file are
 * added, the folder is zipped and deleted, and the zip is moved into the destination's folder,
 * with failures reported through notif and the log.
 */
package io.files;

import app.appstate.RvAppState;
import app.de.RvDEElement;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemGroup;

import io.gen.ZipUtils;
import io.project.IRvProject;
import io.rv3d.RvIoBinaryRV3D;
import io.util.RvUtilFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import lombok.SneakyThrows;

import notifications.IRvNotifProgress;
import notifications.RvNotificationsManager;

import org.apache.commons.io.FilenameUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.RvSystemDef;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.gen.RvUtilDate;
import util.geom.RvMatrixTransformation;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.Feature;
import util.orga.RvFunctionManager;

public class RvExportOperation
{
	public RvConfiguration config;
	/**
	 * Both argument constructors reject null with requireNonNull. Its base name names the staging
	 * folder, and its parent folder receives the final archive.
	 */
	@NotNull
	public File destination;
	/**
	 * When non-null with a non-empty path, staging happens under this folder instead of under
	 * destination's parent.
	 */
	@Nullable
	public File tmpFolder;
	public RvDEElement elem;
	public IRvProject 		m_project;
	/**
	 * Receives serialization progress from saveBinary. If it is still null when packaging starts,
	 * notif is put in its place.
	 */
	@Deprecated
	public BiConsumer<Float, String> progressHandler;
	public boolean isExportAttachedFiles;
	@Nullable
	public String internalFileFormat;
	/**
	 * Passed only to saveBinary, so it matters only when m_bytes is null.
	 */
	public String	m_internalFormat;
	public String versionId = RvSystemDef.get_Version_File_MSB();
	public String	m_shareAsUser;
	public Date		m_currentDate;
	public String	m_softVersion;
	public boolean	m_bForVR;
	@Nullable
	public Matrices.Mat4d	m_mtxProjToUserMotor;
	/**
	 * Filled by createZipComment2 at the start of export(). It is empty when m_bCreateZipComment
	 * is false.
	 */
	private String	m_zipComment;
	public boolean	m_bCreateZipComment;
	public boolean m_bResetTransiantBufferStartIndex = false;
	@NotNull
	public IRvNotifProgress notif;
	/**
	 * Serialized payload. When null, packaging serializes elem and stores the result here, so a
	 * later export() on the same instance writes these bytes instead of serializing again.
	 */
	private byte[] m_bytes;
	public byte[] getBytes() {
		return m_bytes;
	}
	public void setBytes(byte[] bytes) {
		this.m_bytes = bytes;
	}
	public boolean m_bEmbedTexturesInMSZ = true;
	
	public RvExportOperation() {
		// Each operation gets its own progress notification, which also collects the warnings and
		// errors of the export.
		notif = (IRvNotifProgress)RvNotificationsManager.createNotif("Export Operation", "Export Operation", -1f);
		m_bEmbedTexturesInMSZ = true;
	}

	public RvExportOperation(RvDEElement 		deElem,
							RvConfiguration msConfig,
							File 			fileToSave,
							File			tempFolder,
							IRvProject m_project,
							BiConsumer<Float, String> progressHandler,
							boolean 		bExportAttachedFiles,
							String internalfileFormat,
							String versionIdString,
							String internalFormat,
							String			shareAsUser,
							Date currentDate,
							String			softVersion,
							boolean			bForVR,
							Matrices.Mat4d 	mtxProjToUserMotor)
	{
		// Delegating first guarantees notif exists before any field is assigned.
		this();
		this.elem = deElem;
		this.config = msConfig;
		this.destination = Objects.requireNonNull(fileToSave);
		this.tmpFolder = tempFolder;
		this.m_project = m_project;
		this.progressHandler = progressHandler;
		this.isExportAttachedFiles = bExportAttachedFiles;
		this.internalFileFormat = internalfileFormat;
		this.versionId = versionIdString;
		this.m_internalFormat = internalFormat;
		this.m_shareAsUser = shareAsUser;
		this.m_currentDate = currentDate;
		this.m_softVersion = softVersion;
		this.m_bForVR = bForVR;
		this.m_mtxProjToUserMotor = mtxProjToUserMotor;
	}

	public RvExportOperation(RvDEElement 		deElem,
							byte[] 			bytes,
							RvConfiguration msConfig,
							File 			fileToSave,
							File			tempFolder,
							IRvProject m_project,
							BiConsumer<Float, String> progressHandler,
							boolean			bExportAttachedFiles,
							String 			internalfileFormat,
							String 			versionIdString,
							String			shareAsUser,
							Date			currentDate,
							String			softVersion,
							Matrices.Mat4d 	mtxExport)
	{
		// Unlike the other constructor, this one leaves m_internalFormat null and m_bForVR false.
		// Both are read only by saveBinary, which runs only when bytes is null.
		this();
		this.elem = deElem;
		this.m_bytes = bytes;
		this.config = msConfig;
		this.destination = Objects.requireNonNull(fileToSave);
		this.tmpFolder = tempFolder;
		this.m_project = m_project;
		this.progressHandler = progressHandler;
		this.isExportAttachedFiles = bExportAttachedFiles;
		this.internalFileFormat = internalfileFormat;
		this.versionId = versionIdString;
		this.m_shareAsUser = shareAsUser;
		this.m_currentDate = currentDate;
		this.m_softVersion = softVersion;
		this.m_mtxProjToUserMotor = mtxExport;
	}

	public boolean export()
	{
		// Group ids are renumbered from zero before serialization, without firing change events.
		if(this.elem instanceof RvDEItemGroup group) {
			group.forceGroupIds_NoEventFired(new AtomicLong(0), 1);
		}

		this.createZipComment2();

		CompletableFuture<Boolean> exportResult = this.exportGroup_MSZAsync();
		boolean bSuccess = false;
		try
		{
			// get() blocks the calling thread until the background packaging finishes. An
			// exception thrown inside it arrives as ExecutionException.
			bSuccess = exportResult.get();
			if(!bSuccess) {
				this.notif.addWarning("Export failed.");
			}
		}
		catch(InterruptedException e)
		{
			String sError = Arrays.toString(e.getStackTrace());
			this.notif.addError(sError);
			// Restores the interrupt flag that InterruptedException cleared, so callers further up
			// can still see the interruption.
			Thread.currentThread().interrupt();
		}
		catch(ExecutionException e)
		{
			this.notif.addError(Rvlog.toString(e));
		}
		return bSuccess;
	}

	private void createZipComment2()
	{
		if(!this.m_bCreateZipComment) {
			this.m_zipComment = "";
			return;
		}
		// The base metadata comes first; project and export matrix lines are appended after it
		// only when the values exist.
		this.m_zipComment = this.createZipComment();

		Matrices.Mat4d matDataToNatif = (this.m_project != null) ? this.m_project.getMatDataToNative(false) : null;
		if(matDataToNatif != null) {
			this.m_zipComment += "PROJECTMATRIXDATATONATIF:: " + RvMatrixTransformation.getStringMatrix(matDataToNatif) + "\r\n";
		}
		Matrices.Mat4d matDataToCommon = (this.m_project != null) ? this.m_project.getMatDataToCommon(false) : null;
		if(matDataToCommon != null) {
			this.m_zipComment += "PROJECTMATRIXDATATOCOMMON:: " + RvMatrixTransformation.getStringMatrix(matDataToCommon) + "\r\n";
		}
		// The native-to-common line appears whenever either project matrix exists. Its value comes
		// from RvMatrixTransformation.prod applied to data-to-common and native-to-data, in that
		// argument order.
		if(matDataToNatif != null || matDataToCommon != null) {
			Matrices.Mat4d matNatifToData = (this.m_project != null) ? this.m_project.getMatNativeToData(false) : null;
			Matrices.Mat4d matNatifToCommon = RvMatrixTransformation.prod(matDataToCommon, matNatifToData);
			this.m_zipComment += "PROJECTMATRIXNATIFTOCOMMON:: " + RvMatrixTransformation.getStringMatrix(matNatifToCommon) + "\r\n";
		}

		if(this.m_mtxProjToUserMotor != null) {
			this.m_zipComment += "MATRIXEXPORT:: " + RvMatrixTransformation.getStringMatrix(this.m_mtxProjToUserMotor) + "\r\n";
		}
	}

	@NotNull
	private String createZipComment()
	{
		// Falls back to the current configuration lazily, and stores it on this operation for
		// later use.
		if(this.config == null) {
			this.config = RvConfiguration.getcurrent();
		}

		String sNameHostComp = this.config.get_HOSTCOMPUTER_NAME();
		String sNameUser = this.config.get_USER_NAME();
		String currDateStr = RvUtilDate.getDateTimeString(this.m_currentDate, "dd.MM.yyyy HH:mm:ss");

		String zipComment = "";
		// Every entry is written as "KEY:: value" followed by CRLF, one entry per line.
		zipComment += "MSVERSION:: " + this.m_softVersion + "::" + RvSystemDef.get_Version_File_MSZ() + "\r\n";
		zipComment += "MSLIC:: " + RvFunctionManager.get_LicencedVersion().getName() + "\r\n";
		zipComment += "ORIGINHOST:: " + sNameHostComp + "\r\n";
		zipComment += "SHAREUSER:: " + this.m_shareAsUser + "\r\n";
		zipComment += "USERNAME:: " + sNameUser + "\r\n";
		zipComment += "SHAREDDATE:: " + currDateStr + "\r\n";
		if(this.m_project != null) {
			zipComment += "PROJECTNAME:: " + this.m_project.getName() + "\r\n";
			zipComment += "PROJECTID:: " + this.m_project.getProjectID(true) + "\r\n";
		}
		zipComment += "GROUPNAME:: " + this.elem.name() + "\r\n";
		zipComment += "GROUPID:: " + this.elem.id() + "\r\n";
		Date now = new Date();
		Date dateCreation = this.elem.dateCreation();
		// A missing creation or modification date is replaced by the current time. Both are
		// written as epoch milliseconds.
		Date dateToConsider = (dateCreation != null) ? dateCreation : now;
		zipComment += "GROUPCREATED:: " + dateToConsider.getTime() + "\r\n";
		dateToConsider = (this.elem.dateLastModified() != null) ? this.elem.dateLastModified() : now;
		zipComment += "GROUPMODIFIED:: " + dateToConsider.getTime() + "\r\n";
		zipComment += "SHARED2ALL:: " + Feature.Sharing2All.isAvailable() + "\r\n";
		// A null internal format writes an empty value instead of the text "null".
		zipComment += "FORMAT:: " + ((this.internalFileFormat != null) ? this.internalFileFormat : "") + "\r\n";
		zipComment += "FORMATVERSION:: " + this.versionId + "\r\n";

		return zipComment;
	}

	private CompletableFuture<Boolean> exportGroup_MSZAsync()
	{
		// supplyAsync without an executor runs on the common ForkJoinPool.
		return CompletableFuture.supplyAsync(() -> this.exportGroup_MSZ());
	}

	@SneakyThrows
	private boolean exportGroup_MSZ()
	{
		if(this.elem == null) {
			return false;
		}

		RvAppState	appState = RvAppState.getCurrent();
		if(this.progressHandler == null) {
			// The assignment compiles only because notif is itself a BiConsumer<Float, String>.
			// Progress and errors therefore go to the same notification.
			this.progressHandler = this.notif;
		}

		IRvFileExt internalExtension = RvUtilFormat.EXT_MSB;
		String fileName = FilenameUtils.getBaseName(destination.getName());
		String finalExtension = FilenameUtils.getExtension(destination.getName());
		// A destination with no extension falls back to the MSZ extension. This local value is
		// separate from the one the static overload computes.
		if(RvUtil.isNullOrEmpty(finalExtension)) {
			finalExtension = RvUtilFormat.EXT_MSZ.getExt();
		}
		File outputFolder = destination.getParentFile();
		if(this.tmpFolder != null && !this.tmpFolder.getPath().equals("")) {
			outputFolder = this.tmpFolder;
		}
		// Example: destination /out/scene.msz with no tmpFolder gives staging folder /out/scene;
		// with tmpFolder /tmp it gives /tmp/scene. ensureEmptyDirectory clears any leftovers from
		// an earlier run.
		File exportFolderTemp = new File(outputFolder, fileName);
		RvUtilFile.ensureEmptyDirectory(exportFolderTemp.toPath(), false);

		if(this.m_bytes == null) {
			// A single item is saved without its root level; a group keeps it.
			boolean bIgnoreRootLevel = (this.elem instanceof RvDEItem);
			this.m_bytes = RvIoBinaryRV3D.saveBinary(this.elem, true, bIgnoreRootLevel, (appState != null) ? appState.userName() : "", exportFolderTemp.toPath(), fileName, internalExtension, this.versionId, this.m_internalFormat, appState, this.isExportAttachedFiles, this.progressHandler, this.m_bResetTransiantBufferStartIndex, this.m_bForVR, false);
		} else {
			// Prepared bytes are written as <base name> plus the MSB dotted extension inside the
			// staging folder. The same name is passed to saveBinary in the other branch.
			String outFileName = exportFolderTemp.toPath() + "/" + fileName + internalExtension.getDotExt();
			File outputFile = new File(outFileName);
			try(FileOutputStream fileOutput = new FileOutputStream(outputFile))
			{
				fileOutput.write(this.m_bytes);
			}
			catch(FileNotFoundException e)
			{
				// Write failures are logged and abort the export.
				Rvlog.logger.error("Unable to export MSZ.");
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
			catch(IOException e)
			{
				Rvlog.logger.error("Unable to close output stream.");
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}

		// Only a null result aborts here; a failed write of prepared bytes has already returned.
		if(this.m_bytes == null) {
			if(this.notif != null) {
				this.notif.addError("error in exportGroup_MSZ");
			}
			Rvlog.logger.error("saveBinary returned an empty byte array => export aborted");
			return false;
		}

		boolean bEmbedTexturesInMSZ = this.m_bEmbedTexturesInMSZ;

		// The static overload receives all state as arguments, so it reads no instance fields.
		boolean bSuccess = RvExportOperation.exportGroup_MSZ(this.elem, bEmbedTexturesInMSZ, this.m_bytes, this.m_zipComment, this.destination, exportFolderTemp, this.notif);
		return bSuccess;
	}

	private static boolean exportGroup_MSZ(@NotNull RvDEElement elem, boolean bEmbedTexturesInMSZ, byte[] bytes, String zipComment, @NotNull File destination, @NotNull File exportFolderTemp, IRvNotifProgress notif)
	{
		boolean bSuccess = true;
		// The archive's extension comes from the destination name, with MSZ as the fallback.
		IRvFileExt finalExtension = new IRvFileExt.RvFileExt(FilenameUtils.getExtension(destination.getName()));
		if(RvUtil.isNullOrEmpty(finalExtension)) {
			finalExtension = RvUtilFormat.EXT_MSZ;
		}
		File destinationFolder = destination.getParentFile();
		try
		{

			// Copy texture files in temp folder
			if(bEmbedTexturesInMSZ) {
				Path textureSubFolder = Paths.get("TEXTURES");
				// One map is shared by every item of a group, so all texture copies record their
				// path redirections in a single table under the TEXTURES subfolder.
				Map<Path, Path> pathIndirectionMap = new HashMap<>();
				if(elem instanceof RvDEItem) {
					((RvDEItem)elem).copyTexturesInLocalFolder(pathIndirectionMap, destination, exportFolderTemp.toPath(), textureSubFolder);
				} else if(elem instanceof RvDEItemGroup) {
					((RvDEItemGroup)elem).forAllItemsRecursive((RvDEItem el) -> el.copyTexturesInLocalFolder(pathIndirectionMap, destination, exportFolderTemp.toPath(), textureSubFolder));
				}
			}

			if(elem != null) {
				// Writes a text listing of the element's objects into the staging folder, next to
				// the serialized payload.
				RvIoBinaryRV3D.writeObjectsTxtFile(elem, exportFolderTemp);
			}
		}
		catch(Exception e)
		{
			if(notif != null) {
				notif.addError("error in exportGroup_MSZ");
			}
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}

		// The staging folder is zipped with the comment and then deleted, whether or not zipping
		// succeeded.
		Boolean bZipfolderSucess = ZipUtils.zipFolder(exportFolderTemp.toPath().toAbsolutePath(), zipComment, finalExtension);
		if(exportFolderTemp.exists()) {
			RvUtilFile.deleteDirNotSymLinks(exportFolderTemp.toPath(), true);
		}

		if(!bZipfolderSucess) {
			if(notif != null) {
				notif.addError("erreur lors de la compression du fichier: " + exportFolderTemp);
			}
			return false;
		} else {
			// The zip is looked for at the staging folder's path with the extension appended. If
			// it is absent, nothing is moved and bSuccess stays true.
			File exportedZipFile = new File(exportFolderTemp.getAbsolutePath() + finalExtension);
			if(exportedZipFile.exists()) {
				File destinationFile = new File(destinationFolder, exportedZipFile.getName());
				try
				{
					// Moves the archive into the destination's folder under the zip's own name,
					// replacing any file already there.
					Files.move(exportedZipFile.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				catch(IOException e)
				{
					bSuccess = false;
					if(notif != null) {
						notif.addError("Erreur lors du déplacement du fichier depuis le dossier temporaire vers " + destinationFile.toPath());
					}
					Rvlog.logger.error(Rvlog.toString(e));
				}
			}
		}
		return bSuccess;
	}

	public boolean isVSZ()
	{
		return this.m_bVSZ;
	}

	public void setVSZ(boolean isVSZActive)
	{
		this.m_bVSZ = isVSZActive;
	}

	private boolean m_bVSZ;

}
