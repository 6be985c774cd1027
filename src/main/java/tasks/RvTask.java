/*
 * Runs work on a Swing background thread and reports its progress, status, pause, resume,
 * cancellation and completion to registered RvTaskListener objects, while forwarding every
 * notification call to a held IRvNotifProgress, a NullNotification by default. Published progress
 * chunks pass through process() into setPercent, which updates the SwingWorker progress property
 * watched by the progress bar, then the optional progress listener, the notification and finally
 * the task listeners. aknowledgeProgress turns fractions of named steps into percent and needs
 * setProgressRangeManager, setCurrentProgressStep and setTotalAllocatedProgressSlot to be called
 * first. done() notifies listeners, clears them, runs the completion Runnable, finishes the
 * notification and calls then().
 */
package tasks;

import app.site.IRvProgress;
import app.site.RvProgressMulti;

import java.awt.Component;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;
import javax.swing.event.EventListenerList;

import notifications.INotificationFactory;
import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;
import notifications.NullNotification;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.components.RvProgressBar;
import util.debug.StopWatch;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;

public class RvTask extends SwingWorker<Integer, Integer> implements IRvNotifProgress {
	
	/**
	 * Read by the polling loop in cancelMe: while this stays false a cancelMe caller keeps
	 * waiting; volatile so a change made on the worker thread is seen by the polling thread.
	 */
	protected volatile boolean m_isCancellable = true;

	/**
	 * Set by cancelMe before it waits and exposed through isRequestingCancellation; nothing in
	 * this class clears it again.
	 */
	protected volatile boolean m_isRequestingCancellation = false;
	
	/**
	 * Toggled only by pauseMe and resumeMe; the base doInBackground never checks it, so pausing
	 * only affects work that polls isPaused.
	 */
	protected volatile boolean m_isPaused = false;

	/*
	 * can only pause a task if it was designed for it
	 */

	protected boolean m_isPauseable = false;
	
	/**
	 * Set only by the base doInBackground, together with m_dateStart.
	 */
	protected boolean m_isStarted = false;
	
	protected String m_status = "";

	/**
	 * Optional; step and getProgLeaf return false and null while it is unset.
	 */
	@Nullable protected RvProgressMulti m_progress;
	
	/**
	 * Registered as a property change listener in the constructor, so every setProgress call
	 * reaches it; done() also calls acknowledgeDone on it.
	 */
	protected RvProgressBar m_progressBar;
	
	protected RvConfigurationManager m_userDataManager = new RvConfigurationManager();
	
	protected String m_name = "";
	
	protected String m_startMilestone = "";
	
	protected String m_finishMilestone = "";
	
	protected Date m_dateCreation;
	
	protected Date m_dateStart;
	
	protected Date m_dateEnd;

	@NotNull
	protected IRvNotifProgress m_notif;
	
	protected StopWatch m_stopWatch; // validité de cet objet ?!?

	/**
	 * Specifies the overall progression slots that will
	 * be allocated to the steps of the task. 
	 */
	protected List<String> m_progressStepList;
	/**
	 * Specifies the proportion between each
	 * of the progression steps.
	 */
	protected RvConfigurationManager m_progressRangeManager;
	/**
	 * Specifies the current progression step,
	 * whose progression state is aknowledged. 
	 */
	protected String m_currProgressStep;
	
	/**
	 * Accumulated by aknowledgeProgress in percent units, kept as a float so fractions below one
	 * percent are not lost between calls.
	 */
	protected float m_taskProgressSoFarFloat = 0f;
	/**
	 * Scale applied to each normalized step ratio; with 100, step ratios summing to one yield 0 to
	 * 100 percent.
	 */
	protected int m_totalAllocatedProgressSlot = 0;
	
	/**
	 * Returns a new task with its own new progress bar on each call, not a shared instance.
	 */
	public static RvTask NULL() {
		return new RvTask();
	}
	
	public RvTask() {
		this( new RvProgressBar() );	
	}
	
	/**
	 * A null progress bar is accepted: no property listener is added and done() skips
	 * acknowledgeDone.
	 */
	public RvTask(final RvProgressBar progressBar) {
		
		super();		
		
		m_progressBar = progressBar;
		m_dateCreation = new Date();
		m_status = "Non démarré";
		
		m_stopWatch = new StopWatch();
		m_notif = new NullNotification();
		
		if ( m_progressBar != null ) {
			addPropertyChangeListener(m_progressBar);
		}
		
	}
	
	public RvTask(RvConfigurationManager userDataMgr, RvProgressBar progressBar) {
		// Replaces the manager created by the field initializer.
		this( progressBar );
		setUserDataManager( userDataMgr );
	}
	
	public RvProgressBar getProgressBar() {
		return m_progressBar;
	}
	
	@Nullable
	public RvProgressMulti getProg() {
		return m_progress;
	}
	
	@Nullable
	public IRvProgress getProgLeaf() {
		return ( m_progress == null ) ? null : m_progress.getProgLeaf();
	}
	
	public void setProg(RvProgressMulti prog) {
		m_progress = prog;
	}
	
	@Deprecated
	protected JLabel m_labelProgress;
	
	/**
	 * Only the deprecated label receives a trailing space; the progress listener gets the text
	 * unchanged.
	 */
	protected void setLabelListenText(String sText) {
		if ( m_labelProgress != null )
			m_labelProgress.setText( sText + " ");
		if ( m_progressListener != null )
			m_progressListener.setStepText(sText);
	}
	
	/**
	 * Returns false when no RvProgressMulti has been set, else the result of its step call.
	 */
	public boolean step(@Nullable RvTranslation trDesc) {
		IRvProgress prog = getProg();
		if ( prog == null )
			return false;
		return prog.step( trDesc );
	}
	
	public void setCancellable(boolean bValue) {
		m_isCancellable = bValue;
	}
	
	public boolean isRequestingCancellation() {
		return m_isRequestingCancellation;
	}
	
	public String name() {
		return m_name;
	}
	
	public void setName(String sName) {
		m_name = sName;
	}
	
	public String startMilestone() {
		return m_startMilestone;
	}
	
	public void setStartMilestone(String sStartMilestone) {
		m_startMilestone = sStartMilestone;
	}
	
	public String finishMilestone() {
		return m_finishMilestone;
	}
	
	public void setFinishMilestone(String sFinishMilestone) {
		m_finishMilestone = sFinishMilestone;
	}
	
	public StopWatch getStopWatch() {
		return m_stopWatch;
	}
	
	public void setStopWatch(StopWatch stopWatch) {
		m_stopWatch = stopWatch;
	}

	@NotNull
	public IRvNotifProgress getNotif() {
		return m_notif;
	}

	public boolean setNotif(@NotNull IRvNotifProgress i_notif) {
		// Rejecting null keeps m_notif usable, since every delegating method below calls it
		// without a check.
		if ( i_notif == null )
			return false;
		m_notif = i_notif;
		return true;
	}
	
	@Deprecated
	public void setProgressStepList(List<String> progressStepList) {
		m_progressStepList = progressStepList;
	}
	
	/**
	 * <p>Specifies the relative proportions of the different
	 * steps of the task. Step names are identical to the ones
	 * set via {@link #setProgressStepList}.</p>
	 * 
	 * <p>The progression ratios actually used by this task
	 * will be a normalization of the contents of the given
	 * manager, i.e., for each ratio entry
	 * X of this manager, the following entry will be used by
	 * the task:</p>
	 * <p>myRatio / (the sum of all ratios that make up the
	 * contents of this manager)</p>
	 * <p>This <i>normalization</i> ensures that all entries add up
	 * to one (renormalization, if you will).</p>
	 * @param progressRangeManager
	 */
	@Deprecated
	public void setProgressRangeManager(RvConfigurationManager progressRangeManager) {
		m_progressRangeManager = getNormalizedProgressRangeManager( progressRangeManager );
	}
	
	private static RvConfigurationManager getNormalizedProgressRangeManager(RvConfigurationManager progressRangeManager) {
		// Works on a new manager built from the argument; keys must be Strings and values Floats,
		// or the casts below throw ClassCastException.
		RvConfigurationManager ratios = new RvConfigurationManager( progressRangeManager );
		float totalProgressSlot = 0f;
		for ( int i = 0; i < ratios.nbConfigurationItems(); ++i ) {
			String key = (String) ratios.configurationItemKey(i);
			totalProgressSlot += ((Float) ratios.getConfigurationItem( key )).floatValue();
		}
		// Example: {load: 2, parse: 6} sums to 8, ratioToApply is 0.125, giving load 0.25 and
		// parse 0.75. An empty manager or all-zero values leave the sum at 0, and the entries are
		// returned unscaled.
		if ( totalProgressSlot != 0 ) {
			/*
			 * By multiplying the ratios by this quantity, we guarantee
			 * they'll add up to one
			 */
			float ratioToApply = 1f / totalProgressSlot;
			for ( int i = 0; i < ratios.nbConfigurationItems(); ++i ) {
				String key = (String) ratios.configurationItemKey(i);
				ratios.setConfigurationItem(
					key,
					Float.valueOf( ratioToApply * ((Float) ratios.getConfigurationItem( key )).floatValue() )
				);
			}
			return ratios;
		}
		return ratios;
	}
	
	public void setCurrentProgressStep(String sName) {
		// Must name a key of the range manager, or aknowledgeProgress logs an error and adds
		// nothing.
		m_currProgressStep = sName;
	}
	
	public void setTotalAllocatedProgressSlot(int totalAllocatedProgressSlot) {
		m_totalAllocatedProgressSlot = totalAllocatedProgressSlot;
	}
	
	public RvConfigurationManager userDataManager() {
		return m_userDataManager;
	}
	
	public void setUserDataManager(RvConfigurationManager manager) {
		m_userDataManager = manager;
	}
	
	/*
	 * listener management
	 */
	
    @NotNull
    private final EventListenerList m_listeners = new EventListenerList();
    
    private Runnable m_whatTodoWhenDone;
    
    protected IRvTaskProgressListener m_progressListener;

	public void addListener(RvTaskListener listener) {
		// EventListenerList.add accepts the same listener twice, so this identity scan keeps each
		// listener registered once.
		RvTaskListener[] list = m_listeners.getListeners( RvTaskListener.class );
		int i = 0;
		while ( i < list.length ) {
			if ( list[i] == listener )
				return;
			++i;
		}
		m_listeners.add( RvTaskListener.class, listener );
		return;
	}
	
	public void removeAllListeners() {
		// Iterates a snapshot array, so removing entries during the loop does not skip any.
		RvTaskListener[] list = m_listeners.getListeners( RvTaskListener.class );
		for ( int i = 0; i < list.length; ++i )
			m_listeners.remove( RvTaskListener.class, list[i] );
	}
	
	public void removeListener(RvTaskListener listener) {
		m_listeners.remove( RvTaskListener.class, listener );
	}
	
	public RvTaskListener[] getListeners() {
		// Each call returns a fresh array, so listeners may add or remove listeners while being
		// notified without affecting the current loop.
		return m_listeners.getListeners( RvTaskListener.class );
	}
	
	/*
	 * task state management
	 */
	
	public void setStepToProceedWhenDone(Runnable whatToDo) {
		// Run by done() after listeners and the progress bar are told, before the notification
		// finishes and then() is called.
		m_whatTodoWhenDone = whatToDo;
	}
	
	/**
	 * 
	 * @return int the current task progress, as an integer, from 0 to 100
	 */
	public int getTaskProgress() {
		// Reads the SwingWorker progress property that setPercent writes.
		return getProgress();
	}
	
	/**
	 * 
	 * @param percent is a value from 0 to 100 : if the acknowledged progression
	 * is a float value, call {@link #aknowledgeProgress} instead. 
	 * 
	 */
    @Override
	public void setPercent(@Nullable Float percent) {
    	if ( percent != null ) {
    		// intValue truncates and values over 100 are capped: 42.7 becomes 42 and 130 becomes
    		// 100; SwingWorker.setProgress throws for values below 0.
    		setProgress( Math.min(percent.intValue(), 100) );
    		if ( m_progressListener != null )
    			m_progressListener.setProgres0to1(((float) percent) / 100.0);
    		getNotif().setPercent(percent);
    	}
		// The event is built once, on the first listener, and shared by all; later data managers
		// are discarded and no event is built when there are no listeners. A null percent still
		// notifies listeners. The same pattern is repeated in every notify method below.
		RvTaskEvent event = null;
		for ( RvTaskListener listener : getListeners() ) {
			RvConfigurationManager dataManager = new RvConfigurationManager();
			dataManager.setConfigurationItem("TASK", this);
			if ( event == null )
				event = new RvTaskEvent( dataManager );
			listener.progressModified(event);
		}
	}
    
    @Override
	public void accept(@Nullable Float percent, @Nullable String text) {
    	if ( percent != null )
    		setPercent(percent);
    	if ( text != null )
    		setLabelText(text);
	}
	
	public void setLabelText(@Nullable String text) {
		// Sets the notification text, then the deprecated label and the progress listener.
		getNotif().setText( text );
		setLabelListenText(text);
	}
	
	/**
	 * Aknowledges a progression report 
	 */
	@Override
	protected void process(List<Integer> chunks) {
		// SwingWorker may merge several published values into one call, so only the latest counts;
		// chunks is never empty here.
		int progress = chunks.get( chunks.size() - 1 );
		setPercent( (float) progress );
	}
	
	@Override
	public Integer doInBackground() {
		m_dateStart = new Date();
		m_isStarted = true;
        return null;
	}
	
	/**
	 * Gets called once the doInBackground() method
	 * has finished.
	 */
	@Override
	public void done() {
		m_dateEnd = new Date();
		RvTaskEvent event = null;
		for ( RvTaskListener listener : getListeners() ) {
			RvConfigurationManager dataManager = new RvConfigurationManager();
			dataManager.setConfigurationItem("TASK", this);
			if ( event == null )
				event = new RvTaskEvent( dataManager );
			listener.taskCompleted(event);
		}
		// Cleared after taskCompleted, so events fired by the completion Runnable or then() reach
		// no listener.
		removeAllListeners();
		if ( m_progressBar != null )
			m_progressBar.acknowledgeDone();
		if ( m_whatTodoWhenDone != null ) {
			m_whatTodoWhenDone.run();
		}
		getNotif().finish();
		then();
	}

	/**
	 * Called at the end of done(); does nothing by default.
	 * Override to chain further work once the task is done.
	 */
	public void then() {};
	
	/**
	 * Does nothing unless the task is pauseable, not yet paused and not done; listeners get
	 * taskPaused once per real transition.
	 */
	public final void pauseMe() {
		if ( ! m_isPauseable )
			return;
		if ( isPaused() )
			return;
		if ( isDone() )
			return;
		m_isPaused = true;
		RvTaskEvent event = null;
		for ( RvTaskListener listener : getListeners() ) {
			RvConfigurationManager dataManager = new RvConfigurationManager();
			dataManager.setConfigurationItem("TASK", this);
			if ( event == null )
				event = new RvTaskEvent( dataManager );
			listener.taskPaused(event);
		}
	}
	
	/**
	 * Tells the listeners that the inner datastruct
	 * used by the task has been modified.
	 */
	public void acknowledgeInnerDataModified() {
		RvTaskEvent event = null;
		for ( RvTaskListener listener : getListeners() ) {
			RvConfigurationManager dataManager = new RvConfigurationManager();
			dataManager.setConfigurationItem("TASK", this);
			if ( event == null )
				event = new RvTaskEvent( dataManager );
			listener.innerDataModified(event);
		}
	}
	
	public final void setStatus(String sStatus) {
		// Listeners are told on every call, even when the status text does not change.
		m_status = sStatus;
		RvTaskEvent event = null;
		for ( RvTaskListener listener : getListeners() ) {
			RvConfigurationManager dataManager = new RvConfigurationManager();
			dataManager.setConfigurationItem("TASK", this);
			if ( event == null )
				event = new RvTaskEvent( dataManager );
			listener.statusModified(event);
		}
	}
	
	public final void resumeMe() {
		// No pauseable check is needed: m_isPaused can only become true through pauseMe, which
		// already checked it.
		if ( ! isPaused() )
			return;
		if ( isDone() )
			return;
		m_isPaused = false;
		RvTaskEvent event = null;
		for ( RvTaskListener listener : getListeners() ) {
			RvConfigurationManager dataManager = new RvConfigurationManager();
			dataManager.setConfigurationItem("TASK", this);
			if ( event == null )
				event = new RvTaskEvent( dataManager );
			listener.taskResumed(event);
		}
	}
	
	public void cancelMe() {
		// A finished task is left as it is, without even setting the cancellation request flag.
		if ( isDone() )
			return;
		m_isRequestingCancellation = true;
		boolean bCanBeCancelled = false;
		// Polls every 10 ms until m_isCancellable is true or the task is done, so the calling thread blocks while the
		// task refuses cancellation. Listeners get taskCancelled only once, when the loop exits.
		while ( bCanBeCancelled == false && ! isDone() ) {
			if ( m_isCancellable ) {
				bCanBeCancelled = true;
				// cancel(true) interrupts the worker thread if it is running, and SwingWorker then
				// schedules done(). If the task finishes while this loop waits, the loop ends
				// without cancel or taskCancelled.
				cancel(true);
				RvTaskEvent event = null;
				for ( RvTaskListener listener : getListeners() ) {
					RvConfigurationManager dataManager = new RvConfigurationManager();
					dataManager.setConfigurationItem("TASK", this);
					if ( event == null )
						event = new RvTaskEvent( dataManager );
					listener.taskCancelled(event);
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Rvlog.logger.debug(Rvlog.toString(e));
			}
		}
	}
	
	public final boolean isPaused() {
		return m_isPaused;
	}
	
	public final boolean isStarted() {
		return m_isStarted;
	}
	
	public float aknowledgeProgress(float fProgressSinceLastCall) {
		// Integer part before the update, compared below so setPercent fires only when a whole
		// percent is crossed.
		int taskProgressSoFar = (int) m_taskProgressSoFarFloat;
		float currMilestoneProgressSlot = 0;
		// Throws NullPointerException if setProgressRangeManager was never called, since the field
		// starts as null.
		if ( m_progressRangeManager.containsConfigurationItem( m_currProgressStep ) )
			currMilestoneProgressSlot = ((Float) m_progressRangeManager.getConfigurationItem( m_currProgressStep )).floatValue();
		else Rvlog.logger.error("RvTask::aknowledgeProgress : progress manager doesn't know step '" + m_currProgressStep + "'");
		// Example: 100 slots, step ratio 0.25 and 0.1 of the step done adds 2.5; from 1.9 this
		// gives 4.4, the integer part goes from 1 to 4, and setPercent(4.4) runs.
		m_taskProgressSoFarFloat += m_totalAllocatedProgressSlot * currMilestoneProgressSlot * fProgressSinceLastCall;
		if ( taskProgressSoFar != (int) m_taskProgressSoFarFloat )
			setPercent( m_taskProgressSoFarFloat );
		return m_taskProgressSoFarFloat;
	}

	@Override
	public void setText(String sText) {
		m_notif.setText(sText);
	}

	@Override
	public void setId(int sId) {
		m_notif.setId(sId);
	}

	@Override
	public int getId() {
		return m_notif.getId();
	}

	@Override
	public INotificationFactory getType() {
		return m_notif.getType();
	}

	@Override
	public String getTitle() {
		return m_notif.getTitle();
	}

	@Override
	public void setTitle(String sTitle) {
		m_notif.setTitle(sTitle);
	}

	@Override
	public List<String> getTags() {
		return m_notif.getTags();
	}

	@Override
	public void addTag(String sTag) {
		m_notif.addTag(sTag);
	}

	@Override
	public void addTags(String[] tags) {
		m_notif.addTags(tags);
	}

	@Override
	public void removeTag(String sTag) {
		m_notif.removeTag(sTag);
	}

	@Override
	public void removeTags(String[] tags) {
		m_notif.removeTags(tags);
	}

	@Override
	public Component render(NotificationsUtil.RenderContext renderContext) {
		return m_notif.render(renderContext);
	}

	@Override
	public void notifyUpdate() {
		m_notif.notifyUpdate();
	}

	@Override
	public AbstractButton getExitButton() {
		return m_notif.getExitButton();
	}

	@Override
	public void hover() {
		m_notif.hover();
	}

	@Override
	public RvMessageManager getMessages() {
		return m_notif.getMessages();
	}

	@Override
	public void addMessage(String sKey, String sValue) {
		m_notif.addMessage(sKey, sValue);
	}

	@Override
	public void clear() {
		m_notif.clear();
	}

	@Override
	public void setStartTime() {
		m_notif.setStartTime();
	}

	@Override
	public long getStartTime() {
		return m_notif.getStartTime();
	}

	@Override
	public long getTimeElapsed() {
		return m_notif.getTimeElapsed();
	}
	
}
