package app;

import app.appstate.RvAppState;

/** App-global class definitions and app-states-related classes */
public abstract class RvApplication
{

  /**
   * Encodes a success/failure-code to be queried by the caller
   */
  public enum ExitCode
  {
    SUCCESS,
    @Deprecated FAILED,
    USER_ABORT,
    NO_APPSTATE,
    NO_PROJECT,
    DUPLICATE_PROJECT,
    PROJECT_SECURITY,
    LICENCE_REJECTED,
    NO_LICENCE,
    NOTALLOAWED_BYADMIN;
  }

  /**
   * Initialization sequence: creates the app state, runs it and shuts down
   */
  protected static final void runApp(final RvApplication application, final String[] args)
  {
    // Order is fixed: create the state, run, then shut down. postRun gets whatever code run
    // returned, but is skipped if run throws.
    final RvAppState appState = application.createAppState(args);
    /* run app state etc */
    final ExitCode code = application.run(appState, args);
    /* shut down app after state has run */
    application.postRun(code);
  }

  /** Create an appropriate {@link RvAppState} for the given arguments */
  protected abstract RvAppState createAppState(final String[] args);

  /** Run application-state-dependent main operations */
  protected abstract ExitCode run(final RvAppState appState, final String[] args);

  /** Shutdown routine after the run */
  protected abstract void postRun(final ExitCode code);

}
