package util.opencv;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import app.appstate.RvAppState;
import app.appstate.RvSelectionManager;
import app.project.RvProject;
import object.obj3d.lines.RvLineItem;
import properties.PM_Helper;
import tuples.Points.Point3f;
import util.logging.Rvlog;

/**
 * The path of a camera through the images of a structure-from-motion solution (a Meshroom
 * cameras.sfm file), made a line item of the active project. The centres are taken as they are in
 * the file, in the order of the image numbers.
 */
public class RvPathline
{
	private static final Pattern POSE = Pattern.compile(
			"\"poseId\"\\s*:\\s*\"(\\d+)\"\\s*,\\s*\"pose\"\\s*:\\s*\\{\\s*\"transform\"\\s*:\\s*\\{\\s*\"rotation\"\\s*:\\s*\\[[^\\]]*\\]\\s*,\\s*\"center\"\\s*:\\s*\\[([^\\]]*)\\]");
	private static final Pattern VIEW = Pattern.compile("\"poseId\"\\s*:\\s*\"(\\d+)\"((?:(?!\"poseId\").)*?)\"path\"\\s*:\\s*\"([^\"]*)\"",
			Pattern.DOTALL);
	private static final Pattern LAST_NUMBER = Pattern.compile("(\\d+)\\D*$");

	private RvPathline() {}

	/** Asks for a cameras.sfm file and adds the camera path to the active project. */
	public static void importFromMeshroom()
	{
		final RvProject project = RvSelectionManager.getActiveProject();
		if (project == null || project.getDE() == null)
			return;
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("Structure from motion (*.sfm)", "sfm"));
		if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return;
		final List<Point3f> centres;
		try
		{
			centres = readCameraCentres(Files.readString(chooser.getSelectedFile().toPath(), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			Rvlog.logger.error("Cannot read " + chooser.getSelectedFile() + ": " + e.getMessage());
			return;
		}
		if (centres.size() < 2)
		{
			Rvlog.logger.warn("Fewer than two camera poses in " + chooser.getSelectedFile());
			return;
		}
		final RvLineItem line = new RvLineItem(RvAppState.getCurrent(), project);
		line.name("Pathline " + chooser.getSelectedFile().toPath().getFileName(), false);
		final PM_Helper.PropertyList<Point3f> vertices = new PM_Helper.PropertyList<>();
		vertices.addAll(centres);
		line.setValueDirect(RvLineItem.LineProperty.VERTEX_TABLE, vertices, true);
		line.introduceToDE(project.getDE().getDefaultGroup(), null);
	}

	/**
	 * @return the camera centres of the posed views, ordered by the number ending their image
	 *         file names (views without such a number follow, in file order)
	 */
	static List<Point3f> readCameraCentres(String sfm)
	{
		final Map<String, Point3f> centreByPose = new HashMap<>();
		final Matcher pm = POSE.matcher(sfm);
		while (pm.find())
		{
			final String[] v = pm.group(2).replace("\"", "").trim().split("\\s*,\\s*");
			if (v.length == 3)
				centreByPose.put(pm.group(1), new Point3f(Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2])));
		}
		final TreeMap<Long, List<Point3f>> numbered = new TreeMap<>();
		final List<Point3f> others = new ArrayList<>();
		final Matcher vm = VIEW.matcher(sfm);
		while (vm.find())
		{
			final Point3f c = centreByPose.get(vm.group(1));
			if (c == null)
				continue;
			final Matcher n = LAST_NUMBER.matcher(Path.of(vm.group(3)).getFileName().toString());
			if (n.find() && n.group(1).length() < 18)
				numbered.computeIfAbsent(Long.parseLong(n.group(1)), k -> new ArrayList<>()).add(c);
			else
				others.add(c);
		}
		final List<Point3f> out = new ArrayList<>();
		for (final List<Point3f> same : numbered.values())
			out.addAll(same);
		out.addAll(others);
		return out;
	}
}
