package util.browser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import util.IFileChooser;
import util.logging.Rvlog;
import util.RvTranslation;

/**
 * The file chooser of JavaFX, called from Swing code: the dialog runs on the JavaFX thread and
 * the caller waits for its answer.
 */
public class JFXFileChooser
{
	public static IFileChooser.FileSelectionResult showFileChooser(IFileChooser.SelectMode mode, File startDir, List<ExtensionFilter> vFilters)
	{ return showFileChooser(mode, startDir, null, vFilters, null, null); }

	public static IFileChooser.FileSelectionResult showFileChooser(IFileChooser.SelectMode mode, File startDir, String sFileName, List<ExtensionFilter> vFilters)
	{ return showFileChooser(mode, startDir, sFileName, vFilters, null, null); }

	/**
	 * @param startDir folder (or a file in the folder) shown first; may be null
	 * @param sFileName suggested name when saving; may be null
	 * @param selected filter chosen first; may be null
	 * @param title dialog title; may be null
	 */
	public static IFileChooser.FileSelectionResult showFileChooser(IFileChooser.SelectMode mode, File startDir, String sFileName,
		List<ExtensionFilter> vFilters, ExtensionFilter selected, RvTranslation title)
	{
		final List<File> vFiles = new ArrayList<>();
		try
		{
			new JFXPanel(); // starts the JavaFX toolkit once
			Platform.setImplicitExit(false);
			final CountDownLatch latch = new CountDownLatch(1);
			Platform.runLater(() -> {
				try
				{
					final FileChooser chooser = new FileChooser();
					if (title != null)
						chooser.setTitle(title.toString());
					File dir = startDir;
					if (dir != null && !dir.isDirectory())
						dir = dir.getParentFile();
					if (dir != null && dir.isDirectory())
						chooser.setInitialDirectory(dir);
					if (sFileName != null)
						chooser.setInitialFileName(sFileName);
					if (vFilters != null)
						chooser.getExtensionFilters().addAll(vFilters);
					if (selected != null)
						chooser.setSelectedExtensionFilter(selected);
					switch (mode)
					{
						case OPEN_MULTIPLE:
							final List<File> files = chooser.showOpenMultipleDialog(null);
							if (files != null)
								vFiles.addAll(files);
							break;
						case SAVE_ONE:
							final File save = chooser.showSaveDialog(null);
							if (save != null)
								vFiles.add(save);
							break;
						default:
							final File open = chooser.showOpenDialog(null);
							if (open != null)
								vFiles.add(open);
							break;
					}
				}
				finally
				{
					latch.countDown();
				}
			});
			latch.await();
		}
		catch (Exception | Error e)
		{
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return new IFileChooser.FileSelectionResult(vFiles);
	}
}
