/*
 * Carries the settings and status of importing one file, and runs the import. Setting the file
 * immediately picks a parser format from the file path, so the file must be set, and must be
 * non-null, before any format lookup. load() checks that the file exists and is a regular file,
 * rejects the null format, and hands this operation to the format's load method. It then finalizes
 * the returned group and passes it to each registered post-load consumer. The progress, state,
 * comment, tooltip, warning and ok/miss counts are plain fields that callers read and write.
 */
package io.files;

import app.appstate.RvAppState;
import app.de.RvTransientData;
import app.deitem.RvDEItemGroup;
import app.deitem.RvElementStatusFlag;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;

import util.components.RvProgressBar;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvMessageManager;

/**
 * class helping to import a file and manage its status.
 * This class can provide information on its status and the progress of its import.
 */
public class RvImportOperation {

	private File				m_file 			= null;
	private IFileFormat			m_fileFormat 	= null;
	private int					m_id 			= -1;
	/**
	 * Progress starts at -2 and the previous value at -100, so the first setProgress call always
	 * differs from the stored previous value.
	 */
	private int					m_progress 		= -2;
	private int 				m_progressPrevious = -100;
	private RvProgressBar		m_progressBar 	= null;
	private int				 	m_state 		= -1;
	private String				m_comment		= "";
	private String 				m_tooltip;
	private int				 	m_warning 		= -1;
	
	protected Color				m_color;
	protected RvAppState		m_appState;
	protected RvProject			m_project;
	protected boolean			m_oneSingleGroup;	
	private boolean 				m_fireEventGroupAdded;

	/**
	 * May stay null when no user-to-project matrix is set, so getUserMatrixMotor callers must
	 * handle null.
	 */
	@Nullable
	private Matrices.Mat4d			m_mtxUserToProjMotor;
	private boolean 				m_readOnly;
	private Object 					m_additionnalParams = null;
	
	/**
	 * Never null by default; setShowInViews writes into whatever flag object is current, so
	 * replacing it with setElementStatusFlag redirects later view settings to the new object.
	 */
	@NotNull
	private RvElementStatusFlag m_statusFlag = new RvElementStatusFlag();
	
	private boolean 				m_convertRVMBinaryToAscii;
	private boolean 				m_multithreaded;
	
	public RvElementStatusFlag getElementStatusFlag() {
		return m_statusFlag;
	}
	
	public void setElementStatusFlag( RvElementStatusFlag statusFlag ) {
		m_statusFlag = statusFlag;
	}
	
	private boolean 				m_tryToOptimize = false;
	
	private int missCount, okCount;
	
	public void setTryToOptimize( boolean val ) {
		m_tryToOptimize = val;
	}
	public boolean tryToOptimize() {
		return m_tryToOptimize;
	}
	
	private boolean bEmbedInFilenamedGroup = true;
	private boolean m_bAddTransiantDataToProject = true;
	private boolean m_writeTransiantData = true;
	private RvTransientData		m_relatedTransientData = null;
	public void setRelatedTransientData( RvTransientData data ) {
		m_relatedTransientData = data;
	}
	public RvTransientData getRelatedTransientData() {
		return m_relatedTransientData;
	}
	private boolean m_addToDE = true;
	private boolean bStoreInDB = false;
	private boolean m_allowTexture = true;
	
	private RvMessageManager	messageMgr = null;

	private RvGroupStructureNode	fatherGroupNode = null;
	private RvDEItemGroup			highestLevelGroup = null;	
	
	private boolean						m_createRootGroupInAdvance = false; 

	/**
	 * A copy-on-write list lets consumers be added while load() iterates; that loop walks a
	 * snapshot taken when it starts, in registration order.
	 */
	private final List<Consumer<RvDEItemGroup>> m_postLoads = new CopyOnWriteArrayList<>();

	/**
	 * One-element array holding only the sentinel format that load() rejects as an unsupported
	 * extension.
	 */
	public static final IFileFormat[]	LIST_NULL_FILE_FORMAT = { IFileFormat.NULL_FILE_FORMAT };

	public File getFile() {
		return m_file;
	}
	public IFileFormat getFileFormat() {
		return m_fileFormat;
	}

	/**
	 * A null argument means deriving the format from the file path. If no format matches, the
	 * sentinel is added so get(0) still succeeds and load() later throws BadExtension. If several
	 * match, an error is logged and the first in the returned list is used. getFile() must be
	 * non-null here or toPath() throws NullPointerException.
	 */
	public void setFormat( IFileFormat format ) {
		if ( format == null ) {
			List<IFileFormat> vFormats = IFileFormat.getFormatsForFile( getFile().toPath() );
			if ( vFormats.isEmpty() ) {
				vFormats.add( IFileFormat.NULL_FILE_FORMAT );
			} else if ( vFormats.size() > 1 ) {
				Rvlog.logger.error( "Dangerous to load this file extension without a specific format because multiple formats use it:\n" + getFile() );
			}
			format = vFormats.get( 0 );
		}
		m_fileFormat = format;
	}
	
	public void setColor(Color col){
		m_color=col;
	}
	public Color getColor(){
		return m_color;
	}
	
	public RvAppState getAppState() {
		return m_appState;
	}

	public RvProject getProject() {
		return m_project;
	}
	
	public void setProject( RvProject project ) {
		m_project = project;
	}
	
	public boolean getBOneSingleGroup(){
		return m_oneSingleGroup;
	}

	public RvMessageManager getMessageMgr() {
		return messageMgr;
	}

	public void setMessageMgr(RvMessageManager messageMgr) {
		this.messageMgr = messageMgr;
	}
	public RvGroupStructureNode getFatherGroupNode() {
		return fatherGroupNode;
	}
	public void setFatherGroupNode(RvGroupStructureNode fatherGroupNode) {
		this.fatherGroupNode = fatherGroupNode;
	}
	
	public RvDEItemGroup getHighestLevelGroup() {
		return highestLevelGroup;
	}
	public void setHighestLevelGroup( RvDEItemGroup group ) {
		highestLevelGroup = group;
	}
	
	public boolean isEmbedInFilenamedGroup() {
		return bEmbedInFilenamedGroup;
	}
	public void setEmbedInFilenamedGroup(boolean bEmbedInFilenamedGroup) {
		this.bEmbedInFilenamedGroup = bEmbedInFilenamedGroup;
	}

	public boolean addTransiantDataToProject() {
		return m_bAddTransiantDataToProject;
	}
	
	public boolean getWriteTransiantData() {
		return m_writeTransiantData;
	}

	public boolean getAddToDE() {
		return m_addToDE;
	}
	public void setWriteTransientData( boolean bWriteTransiantData ) {
		m_writeTransiantData = bWriteTransiantData;
	}
	
	
	public void setAddToDE( boolean bAddToDE ) {
		m_addToDE = bAddToDE;
	}
	public void setAddTransientDataToProject( boolean bAddTransiantDataToProject ){
		m_bAddTransiantDataToProject = bAddTransiantDataToProject;
	}
	
	public void setCreateRootGroupInAdvance(boolean val) {
		m_createRootGroupInAdvance = val;
	}
	public boolean getCreateRootGroupInAdvance() {
		return m_createRootGroupInAdvance;
	}

	public boolean getAllowTexture() {
		return m_allowTexture;
	}
	public void setAllowTexture(boolean bAllowTexture) {
		this.m_allowTexture = bAllowTexture;
	}
	
	public boolean getStoreInDB() {
		return bStoreInDB;
	}

	public void setStoreInDB(boolean bStoreInDB) {
		this.bStoreInDB = bStoreInDB;
	}

	/**
	 * Argument order is point-of-view, 3D, then top view, which differs from the order of the
	 * setter calls below.
	 */
	public void setShowInViews( boolean bShowInPovView, boolean bShowIn3D, boolean bShowInTopView ) {
		m_statusFlag.setDrawnOn3DView(bShowIn3D);
		m_statusFlag.setDrawnOnPovView(bShowInPovView);
		m_statusFlag.setDrawnOnTopView(bShowInTopView);		
	}
	public boolean getFireEventGroupAdded() {
		return m_fireEventGroupAdded;
	}
	
	public void setFireEventGroupAdded(boolean bFireEventGroupAdded) {
		this.m_fireEventGroupAdded = bFireEventGroupAdded;
	}
	
	public @Nullable Matrices.Mat4d getUserMatrixMotor() {
		return m_mtxUserToProjMotor;
	}
	
	public boolean getReadOnly() {
		return m_readOnly;
	}
	
	public void setAdditionnalParams(Object params) {
		this.m_additionnalParams = params;
	}
	public Object getAdditionnalParams() {
		return m_additionnalParams;
	}
	
	/**
	 * Leaves every field at its default, including a null file, format, app state and message
	 * manager; setFile must be called before load().
	 */
	public RvImportOperation()
	{
	}

	/**
	 * setFile runs before the message manager is created, so the format is already chosen when
	 * construction ends.
	 */
	public RvImportOperation(RvAppState appState, File file) {
		m_appState = appState;
		setFile(file);
		messageMgr = new RvMessageManager();
	}
	/**
	 * Builds an operation with no app state.
	 */
	public RvImportOperation(File file) {
		this(null, file);
	}	
	
	public int getId() {
		return m_id;
	}
	public int getProgress() {
		return m_progress;
	}
	public RvProgressBar getProgressBar() {
		return m_progressBar;
	}
	public String getComment() {
		return m_comment;
	}
	public int getState() {
		return m_state;
	}
	public String getTooltip() {
		return m_tooltip;
	}
	public int getWarning(){
		return m_warning;
	}
	
	public void setId(int i) {
		m_id=i;
	}
	/**
	 * After any call the previous value equals the new progress; the assignment is skipped only
	 * when it already holds that value.
	 */
	public void setProgress(int i) {
		m_progress=i;
		if(m_progress != m_progressPrevious){
			m_progressPrevious=m_progress;
		}
	}
	public void setProgressBar(RvProgressBar rp) {
		m_progressBar=rp;
	}
	public void setComment(String s) {
		m_comment=s;
	}
	public void setState(int i) {
		m_state=i;
	}
	public void setTooltip(String s) {
		m_tooltip=s;
	}
	public void setWarning(int i){
		m_warning=i;
	}
	
	public RvDEItemGroup load() throws LoadException {
		// The file checks come before the format check, so a missing path or a directory always
		// gives NoFile, even with an unsupported extension.
		if ( RvUtil.isNullOrEmpty(m_file) || !m_file.exists() || !m_file.isFile() )
			throw new NoFile(m_file);

		RvDEItemGroup ret = null;
		Rvlog.logger.info( "Start loading file " + m_file.getAbsolutePath() );
		
		// Check if we can parse the file. 
		IFileFormat fileFormat = getFileFormat();
		// Identity comparison with the sentinel, which setFormat(null) selects when no format
		// matches the path.
		if ( fileFormat == IFileFormat.NULL_FILE_FORMAT )
			throw new BadExtension(m_file);
		
		try {
			// Parsing is delegated to the chosen format, with this operation itself passed as the
			// argument.
			ret = fileFormat.load(this);

			// A null result counts as a parse failure. It is logged to the message manager and the
			// logger but not thrown, so load() returns null.
			if (ret == null) {
				String sError = "Failed to parse file: " + m_file.getName();
				messageMgr.logMessage(RvMessageManager.KEY_ERROR, sError);
				Rvlog.logger.error(sError);
			}
			else {
				// Post import stuff ...
				ret.postImportFinalize();
				Rvlog.logger.info( "Finished loading file: " + m_file.getName() );
			}
		}
		catch ( Throwable e ) {
			ret = null;
			Rvlog.logger.error("there was an error loading " + getFile() + " :");
			Rvlog.logger.error(Rvlog.toString(e));
		}finally{
			// If postImportFinalize throws after ret was assigned, ret is reset to null, so the
			// post-load consumers do not run and no partly finalized group is returned.
			if(ret!=null){
				// These calls sit in the finally block outside the catch, so an exception thrown
				// by a consumer propagates to the caller of load().
				for(Consumer<RvDEItemGroup> p:m_postLoads){
					p.accept(ret);
				}
			}else
				Rvlog.logger.error("The RvDEItemGroup ret object is null.");
		}

		return ret;	
	}
	
	/**
	 * Turns the two checked failures into a logged null, so callers get null both for an unusable
	 * file and for a failed parse; exceptions from post-load consumers still propagate.
	 */
	public RvDEItemGroup tryLoad() {
		try {
			return load();
		} catch (LoadException e) {
			Rvlog.logger.error( Rvlog.toString(e) );
		}
		return null;
	}
	
	
	@SuppressWarnings("serial")
	public static class LoadException extends Exception {
		public LoadException(String message) {
			super(message);
		}
	}
	@SuppressWarnings("serial")
	public static class NoFile extends LoadException {
		public NoFile(Path path) {
			// A null path stays null through the conversion, so the message becomes the no-file
			// text.
			this(createMessage(RvUtil.defaultIfNull(path, Path::toFile, null)));
		}
		public NoFile(File file) {
			this(createMessage(file));
		}
		public NoFile(String message) {
			super(message);
		}
		/**
		 * The first failing check picks the message. For example, an existing directory fails the
		 * exists test but passes it, then fails isFile and gets the folder text. A readable
		 * regular file reaches the generic text.
		 */
		private static String createMessage(File file) {
			if ( file == null )
				return "no file to import";
			
			if ( !file.exists() )
				return RvUtil.sprintf("file %s doesn't exist ! Will not attempt to import", file.toString());
			
			if ( ! file.isFile() )
				return RvUtil.sprintf("%s is a folder ! Will not attempt to import", file.toString());
				
			return RvUtil.sprintf("file %s has an unknown problem ! Will not attempt to import", file.toString());
		}
	}
	@SuppressWarnings("serial")
	public static class BadExtension extends LoadException {
		public BadExtension(File file) {
			super(createMessage(file));
		}
		private static String createMessage(File file) {
			// The message includes the extension as RvFileExt reports it through getDotExt.
			IRvFileExt.RvFileExt ext = new IRvFileExt.RvFileExt(file);
			return RvUtil.sprintf("file %s has unsupported extension %s !", file.toString(), ext.getDotExt());
		}
	}
	

	public void setMatUserToProjMotor(Matrices.Mat4d m_mtxUserToProjMotor) {
		this.m_mtxUserToProjMotor = m_mtxUserToProjMotor;
	}
		
	public void setReadOnly(boolean bReadOnly) {
		this.m_readOnly = bReadOnly;
	}
	

	public void setOneSingleGroup(boolean bOneSingleGroup) {
		this.m_oneSingleGroup = bOneSingleGroup;
	}
	
	public void addPostLoadProcess( Consumer<RvDEItemGroup> p ) {
		m_postLoads.add(p);
	}

	public void convertRVMBinaryToAscii(boolean b) {
		m_convertRVMBinaryToAscii = b;
	}
	
	public void setMultithreaded(boolean bMultiThreaded) {
		this.m_multithreaded = bMultiThreaded;
	}

	/**
	 * @return last reported number of missed items
	 */
	public int missCount() {
		// Stays 0 until reportOkAndMissCounts is called; each report overwrites both counts rather
		// than adding to them.
		return missCount;
	}
	/**
	 * @return last reported number of ok items
	 */
	public int okCount() {
		return okCount;
	}
	/**
	 * @param ok number of ok items
	 * @param miss number of missed items
	 */
	public void reportOkAndMissCounts(int ok, int miss) {
		// Both counts are replaced together, so okCount and missCount always come from the same
		// report.
		okCount = ok;
		missCount = miss;
	}
	/**
	 * Any format set earlier is discarded and re-derived from the new path. To force a specific
	 * format, call setFormat after setFile.
	 */
	public void setFile( File file ) {
		m_file = file;
		setFormat( null );
	}
}
