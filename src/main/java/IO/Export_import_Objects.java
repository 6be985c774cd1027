/*
 * Static helpers for two jobs: exporting the POVs of a site structure node and its descendants to
 * a file the user picks, and building the 4x4 matrix that takes coordinates from a user system
 * into a project. The export path runs from the translation overload to the notification overload,
 * then through a JavaFX save dialog, then into the node's own recursive export, and ends with a
 * result popup. The matrix helper gathers up to three optional matrices and a scale factor, then
 * hands them to RvTransformations to compose.
 */
package IO;

import app.project.RvProject;
import app.site.RvSiteStructureNode;
import app.site.RvTransformations;

import io.files.GroupFileFormat;
import io.files.IGroupFileFormat;
import io.gen.RvIOHelper;
import io.project.IRvProject;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.stage.FileChooser;

import notifications.IRvNotification;
import notifications.RvNotificationsManager;

import rv3D.NotNull;
import rv3D.Nullable;

import subscriptions.SubscriptionObject;
import subscriptions.SubscriptionsUtils;

import tuples.Matrices;

import util.IFileChooser;
import util.RvTranslation;
import util.browser.JFXFileChooser;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;

/**
 * Utility class: static methods only.
 */
public class Export_import_Objects
{
	
	public static boolean exportPovsRecursively(@NotNull GroupFileFormat format, @NotNull RvSiteStructureNode nodeLevel, @NotNull RvTranslation tr)
	{
		// The notification is finished with the same value that is returned, so a cancelled dialog
		// finishes it as a failure.
		IRvNotification notif = RvNotificationsManager.createNotif("", tr.toString(),null);
		boolean bSuccess = exportPovsRecursively(format, nodeLevel, notif);
		notif.finish(bSuccess);
		return bSuccess;
	}
	
	public static boolean exportPovsRecursively(@NotNull GroupFileFormat format, @NotNull RvSiteStructureNode nodeLevel, @NotNull IRvNotification notif)
	{
		List<FileChooser.ExtensionFilter> vList = new ArrayList<FileChooser.ExtensionFilter>();
		List<String> vExt = new ArrayList<String>();
		// The format adds its own extension filters to vList, and vList is the only filter list
		// the save dialog receives.
		format.addFilterToListFX(false, vList, vExt);
		
		RvProject project = nodeLevel.getRelatedProject();
		File folderStart = null;
		// A file name is suggested even without a project, but folderStart stays null when the
		// node has no related project.
		String sFileName = RvIOHelper.getSuggestedExportFileName(project, nodeLevel.name(), true);
		if (project != null)
		{
			Path path = Dialog_Export.getSuggestedExportFolder(project);
			folderStart = path.toFile();
		}
		IFileChooser.FileSelectionResult result = JFXFileChooser.showFileChooser(IFileChooser.SelectMode.SAVE_ONE, folderStart, sFileName, vList);
		// If the user cancels or the selection is invalid, the method returns before any export
		// and before the result popup.
		if (!result.isValid())
		{
			return false;
		}
		
		Path pathOut = result.getFile().toPath();
		boolean bSuccess = nodeLevel.exportPovsRecursively(format, pathOut, notif);
		
		// popup resultat
		Dialog_Export.popupExportResult(pathOut, bSuccess, null, null);
		
		return bSuccess;
	}
	
	/**
	 * Only an MSZ file with a non-empty path can contribute a source-project matrix, read from its
	 * shared header; every other input may leave its matrix null, and nulls are passed through
	 * unchanged with the scale factor.
	 */
	public static Matrices.Mat4d getMatrixFromUserToProject(IGroupFileFormat format, @Nullable Path filePath, IRvCoordinateSystem csUserToCommon, double scaleFactorSrc, IRvProject proj)
	{
		Matrices.Mat4d mtxToSrcProj = null;
		if (format == GroupFileFormat.MSZ && !RvUtil.isNullOrEmpty(filePath))
		{
			SubscriptionObject mszHeaderInfos = SubscriptionsUtils.get_SharedFileInfos(filePath);
			mtxToSrcProj = mszHeaderInfos != null ? mszHeaderInfos.getMatrixExport() : null;
		}
		Matrices.Mat4d mtxUserToCommon = csUserToCommon != null ? csUserToCommon.getInnerToCommon() : null;
		Matrices.Mat4d mtxCommonToProj = proj != null ? proj.getMatCommonToData(false) : null;
		Matrices.Mat4d mtxUserToProjMotor = RvTransformations.getMatrixFromSourceSystemToDestProject(scaleFactorSrc, mtxToSrcProj, mtxUserToCommon, mtxCommonToProj);
		return mtxUserToProjMotor;
	}
	
}
