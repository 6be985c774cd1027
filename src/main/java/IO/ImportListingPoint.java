/*
 * Imports point listings from .txt or .csv files into the active project as 3D annotations. The
 * base dialog first lets the user pick several files, and each one is then read line by line.
 * Every line split on ';' that yields at least five fields becomes an annotation. Its position is
 * converted from the project's native coordinates to data coordinates, and its target group path
 * is stored as temporary "path" metadata. Only after every file is parsed does addToDE place each
 * annotation into its group and fire a single structure event. The last folder and filter are
 * static, so all instances share them.
 */
package IO;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javafx.stage.FileChooser;

import main.MySurveyTopFrame;

import object.obj3d.points.RvAnnotation3DItem;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Points;

import util.HyperPath;
import util.IFileChooser;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class ImportListingPoint extends ImportDialog
{
	// Classe | Variables //
    
	private static final long serialVersionUID = 7594394434573422671L;
	
	/**
	 * US locale means '.' is the decimal mark and ',' a grouping mark, which is why getDouble
	 * swaps commas for dots before parsing.
	 */
	public static final NumberFormat nf = NumberFormat.getInstance(Locale.US);
	
	/** Dernier répertoire utilisé par l'utilisateur. */
	@Nullable
	public static File s_folderLast = null;
	
	private String pathGroup = "";
	
	/**
	 * Static like s_folderLast, so the last chosen filter carries over to the next dialog opened
	 * in the same session.
	 */
	@Nullable
	private static FileChooser.ExtensionFilter s_formatLast = null;
	
	/**
	 * Returns false when the base file selection fails; otherwise it returns the import result.
	 */
	public static boolean askUserToSelect(MySurveyTopFrame frame, @NotNull RvAppState as)
	{
		ImportListingPoint dlgImport = new ImportListingPoint(frame, as);
		return dlgImport.chooseFiles();
	}
	
	protected ImportListingPoint(MySurveyTopFrame frame, RvAppState appState)
	{
		super(frame, appState);
	}
		
////////////////////////////////////////////////////
///////////////// GETTER | SETTER

	@Override
	public List<FileChooser.ExtensionFilter> getFilters()
	{
		List<FileChooser.ExtensionFilter> filters = new ArrayList<FileChooser.ExtensionFilter>();
		filters.add( new FileChooser.ExtensionFilter("Text files (*.txt)", "*.txt"));
		filters.add( new FileChooser.ExtensionFilter("CSV files (*.csv)", "*.csv"));

		return filters;
	}
	
	@Override
	public IFileChooser.SelectMode getOpenMode()
	{
		return IFileChooser.SelectMode.OPEN_MULTIPLE;
	}

	@Override
	public File getPersistentPath()
	{
		return s_folderLast;
	}
	
	@Override
	protected boolean setPersistentPath(File fileLast)
	{
		s_folderLast = fileLast;
		return true;
	}

	@Override
	public FileChooser.ExtensionFilter getPersistentFormat()
	{
		return s_formatLast;
	}
	
	@Override
	protected boolean setPersistentFormat(FileChooser.ExtensionFilter formatLast)
	{
		s_formatLast = formatLast;
		return true;
	}
	
////////////////////////////////////////////////////
///////////////// METIER

	@Override
	public boolean chooseFiles()
	{
		// Parsing starts only after a successful selection from the base dialog, which fills
		// getFiles().
		if (!super.chooseFiles())
		{
			return false;
		}
		
		return importPointFiles();
	}

	/**
	 * Every file is parsed before any annotation enters the DE, and the method returns true even
	 * when files fail. A ParseException is caught outside the line loop, so it stops the rest of
	 * that file but keeps its earlier annotations, and the next file is still read.
	 */
	public boolean importPointFiles()
	{
		RvProject projActive = RvSelectionManager.getActiveProject();
		List<RvAnnotation3DItem> annotations = new ArrayList<RvAnnotation3DItem>();
		for (File f : getFiles())
		{
			try (Scanner fileScanner = new Scanner(f);)
			{
				while (fileScanner.hasNextLine())
				{
					parseLineToAnnotation(projActive, f, annotations, fileScanner);
				}
			
			}
			catch (FileNotFoundException | ParseException e)
			{
				Rvlog.logger.error("Error in loading the tag file (import de listes de points) : {}", Rvlog.toString(e));
			}
		}
		
		// Runs even when no annotation was parsed, in which case only the structure event is
		// fired.
		addToDE(projActive, annotations);
	
		return true;
	}

	/**
	 * Introduces the annotations into the DE, each one in the group named by its "path" metadata
	 * (split on '/', resolved from the root group of the default group), then removes that metadata.
	 */
	private void addToDE(RvProject projActive, List<RvAnnotation3DItem> annotations)
	{
		RvDEItemGroup rootGroup = projActive.getDE().getDefaultGroup();
		RvGroupStructureNode rootGs = rootGroup.getGroupStructureNode();
		for (RvAnnotation3DItem	annotation : annotations)
		{
			String annoPath = (String)annotation.getMetadata("path");
			// A path such as "A/B" becomes ["A","B"], while a null or empty path becomes an empty
			// segment array.
			String[] path = RvUtil.isNullOrEmpty(annoPath) ? new String[0] : annoPath.split("/");
			RvGroupStructureNode gsNode = rootGs.getChildByPath(path, true, true, true, true);
			// The metadata only carries the target group from parsing to here, so it is removed
			// before the item is introduced.
			annotation.removeMetadata("path", false);
			annotation.introduceToDE( gsNode.getItemGroup(), null );
		}
		// One event for the whole batch instead of one per annotation.
		rootGs.structure().fireEvent(RvDEItemEvent.Type.STRUCTURE_MODIFIED, rootGs, false, null);
	}

	private void parseLineToAnnotation(RvProject projActive, File f, List<RvAnnotation3DItem> annotations, Scanner fileScanner) throws ParseException
	{
		try
        {
			String line = fileScanner.nextLine();
			RvAnnotation3DItem annotation = lineToAnnotation(f, projActive, line);
			if ( annotation == null ) return;
			annotations.add(annotation);
        }
        catch (ParseException e)
        {
        	// Rethrown so that bad numbers reach importPointFiles, whereas any other exception
        	// only skips the current line.
        	throw e;
        }
        catch (Exception e)
        {
            Rvlog.logger.error("Error while reading the imported tag file (import de listes de points) : {}", Rvlog.toString(e));
        }
	}
	
	private RvAnnotation3DItem lineToAnnotation(File file, RvProject projet, String line) throws ParseException
	{
		String[] values = line.split(";");
		// Lines with fewer than five fields are logged and yield null, which parseLineToAnnotation
		// skips.
		if (values.length < 5)
		{
			Rvlog.logger.error("error loading file {} : ", file.getAbsolutePath());
			Rvlog.logger.error(">>> line {} means nothing to me !", line);
			return null;
		}
		RvAnnotation3DItem ann = null;
		String name = "";
		String imageAnnotation = "";
		StringBuilder commentaire = new StringBuilder();
		String station = "";
		String hyperlien = "";
		String annoPath = "";
		double x=0,y=0,z=0;
		// 21-field layout: name, then station, then comment at 15, hyperlink at 16, coordinates at
		// 17 to 19 and category at 20 (not trimmed). A header row starting with "Nom" is skipped,
		// and annoPath stays empty.
		if (values.length == 21)
		{
			if (values[0].equals("Nom"))
			{// ligne les champs
				return null;
			}
			name = values[0].trim(); // nom de l'anno
			station = values[1].trim(); // station
			commentaire.append(values[15].trim());
			hyperlien = values[16].trim();
			x = getDouble(values[17].trim());
			y = getDouble(values[18].trim());
			z = getDouble(values[19].trim());
			imageAnnotation = values[20];
		}
		else if (values.length >= 5)
		{
			// name;path;x;y;z[;category[;hyperlink[;comment...]]]
			String nameTag = values[0].trim();
			// Only the last segment of the first field is used as the name, so "A/B/P1" gives
			// "P1"; the group comes from field 1.
			String[] pathSplit = nameTag.split("/");
			name = pathSplit[pathSplit.length-1];
			annoPath = values[1].trim();
			if (values.length >= 6)
			{
				imageAnnotation = values[5].trim();
				if (values.length >= 7)
				{
					hyperlien = values[6].trim();
					if (values.length >= 8)
					{
						// Fields 7 and beyond are joined, each with a leading space, so "a" and
						// "b" give " a b".
						for (int i = 7; i < values.length; i++)
						{
							commentaire.append(" ").append(values[i].trim());
						}
					}
				}
			}
			x = getDouble(values[2].trim());
			y = getDouble(values[3].trim());
			z = getDouble(values[4].trim());
		}
		
		// The file's x, y, z are read as native project coordinates and converted to data
		// coordinates here.
		Points.Point3d pos = projet.getNatifToData(x, y, z, true);
		ann = new RvAnnotation3DItem(m_appState, projet);
		// Creation and last-modified dates share the same instant.
		Date now = new Date();
		ann.setDateCreation(now);
		ann.setDateLastModified_DUM(now);
		ann.name(name, false);
		ann.setPosition_raw(pos,null,false);
		ann.setComments(commentaire.toString(), false, false);
		ann.setHyperlink(new HyperPath(hyperlien,URI.class), false);
		ann.setCategory(imageAnnotation, false, true);
		
		ann.addMetadata("path", annoPath, false);
		
		return ann;

	}

	private double getDouble(String string) throws ParseException
	{
		try
		{
			// "1,5" becomes "1.5", which parses to 1.5; without the swap, the US grouping mark
			// would make it 15. NumberFormat.parse reads a leading number, so "2.5m" gives 2.5,
			// and text with no leading number throws ParseException.
			return nf.parse(string.replace(",", ".")).doubleValue();
		}
		catch (NumberFormatException e)
		{
			Rvlog.logger.error("value {} doesn't parse to a double ! returning 0.0", string);
			return 0.0;
		}
	}

}
