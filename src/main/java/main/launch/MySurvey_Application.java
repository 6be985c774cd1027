package main.launch;

import app.RvApplication;
import app.appstate.RvAppState;
import app.project.ForbiddenProjectError;
import app.project.MySurveyProject;
import external.MySurveyAppState_Remote;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import main.MySurveyAppState;
import preferences.Translation;
import system.MySurveyConfiguration;
import util.logging.Rvlog;
import util.units.RvUtilUnits;

/**
 * The program: {@code main} makes the application state (the remote-controlled one with
 * {@code connected=true}), finds the project to open ({@code project=PATH}, else the launch
 * path, else the first-launch window) and starts it, which shows the splash and then the main
 * window. Arguments are {@code key=value} pairs (station=, lookat=, lookatpolar=, lookattag=,
 * configwindow=, port=...); a lone argument names the project.
 */
public class MySurvey_Application extends RvApplication
{
	private static final List<RvAppState> s_appStates = Collections.synchronizedList(new ArrayList<>());
	private static Class<? extends MySurveyAppState> s_appStateClass = MySurveyAppState.class;

	public static void main(String[] args)
	{
		// the 3D views are heavyweight canvases inside the docks, and Swing parts (key plan, action
		// panel) lie over them. docking-frames lays transparent overlays over its docks and keeps
		// them from cutting the canvases out of the window through com.sun.awt.AWTUtilities, which
		// Java 17 lacks: its public successor gives them an empty cutout shape
		bibliothek.util.Workarounds.getDefault().addWorkaround(new bibliothek.util.workarounds.Workaround() {
			@Override
			public void markAsGlassPane(java.awt.Component c) { c.setMixingCutoutShape(new java.awt.Rectangle()); }
			@Override
			public boolean makeTransparent(java.awt.Window w) { return false; }
		});
		// menus and popups over a 3D view are heavyweight, above its canvas
		javax.swing.JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		runApp(new MySurvey_Application(), args);
	}

	/** The class of the application state this run uses. */
	public static Class<? extends MySurveyAppState> appStateClass() { return s_appStateClass; }

	/** An application state finished its start. */
	public static void appStateCreated(RvAppState appState) { if (appState != null && !s_appStates.contains(appState)) s_appStates.add(appState); }

	public static List<RvAppState> appStates() { return new ArrayList<>(s_appStates); }

	/** Ends the program with the code. */
	public static void exit(int code) { System.exit(code); }

	/** The arguments as a map: key=value pairs; a lone argument is the project. */
	public static Map<String, String> parseArgs(String[] args)
	{
		Map<String, String> map = new LinkedHashMap<>();
		if (args == null) return map;
		for (String a : args) {
			if (a == null || a.isBlank()) continue;
			int eq = a.indexOf('=');
			if (eq > 0) map.put(a.substring(0, eq).trim(), a.substring(eq + 1).trim());
			else map.putIfAbsent("project", a.trim());
		}
		return map;
	}

	public static boolean isConnectedMode(Map<String, String> args) { return "true".equalsIgnoreCase(args.get("connected")); }

	@Override
	protected RvAppState createAppState(String[] args)
	{
		s_appStateClass = isConnectedMode(parseArgs(args)) ? MySurveyAppState_Remote.class : MySurveyAppState.class;
		try {
			return s_appStateClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			Rvlog.logger.error("couldn't create the application state: " + e);
			return null;
		}
	}

	@Override
	protected ExitCode run(RvAppState appState, String[] args)
	{
		if (!(appState instanceof MySurveyAppState as)) return ExitCode.NO_APPSTATE;
		Map<String, String> argsMap = parseArgs(args);
		MySurveyConfiguration config = new MySurveyConfiguration();
		config.initialize_ApplicationPaths(MySurvey_Application.class);
		config.loadAppdataConfig();
		// the user's language (saved by the preferences, which take effect at the next start)
		if (MySurveyConfiguration.get_USERLANGUAGE().isEmpty()) MySurveyConfiguration.set_USERLANGUAGE(Translation.getLocale().getLanguage());
		Translation.setLocalemsg(new Locale(MySurveyConfiguration.get_USERLANGUAGE()));
		RvUtilUnits.setLang(Translation.getLocale());
		as.initGUIEnvironment();

		MySurveyProject project = as.findOrAskForProject(argsMap, config, config.getUser());
		if (project == null) return ExitCode.NO_PROJECT;
		try {
			project.checkSecurity(config);
		} catch (ForbiddenProjectError e) {
			Rvlog.logger.error("the project " + project.getName() + " may not be opened on this computer");
			return ExitCode.PROJECT_SECURITY;
		}
		return as.launch(config, project, argsMap);
	}

	/** A start that failed ends the program with the code's number; a started one goes on in its window. */
	@Override
	protected void postRun(ExitCode code)
	{
		if (code != ExitCode.SUCCESS) {
			Rvlog.logger.error("start ended: " + code);
			exit(code.ordinal());
		}
	}
}
