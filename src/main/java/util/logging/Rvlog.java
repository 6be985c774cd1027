package util.logging;

import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvDebug;
import util.RvUtilFile;
import util.config.RvConfiguration;
import util.gen.RvUtil;
import util.images.IRvFileExt;

public class Rvlog {
    private static final String FQCN = Rvlog.class.getName();
	/**
	 * In log4j a lower intLevel is more severe. STAMP (350) lies between WARN (300) and INFO
	 * (400), and FLASH (450) lies between INFO and DEBUG (500). A threshold of INFO therefore
	 * passes STAMP but filters out FLASH.
	 */
	private static final Level STAMP = Level.forName("STAMP", 350);
	public static final Level FLASH = Level.forName("FLASH", 450);//between info and warn
	public static final String LOG_DEFAULT_FOLDER_NAME = "logs";
	
	public static long s_timeAt_Applicationstart=0;
	public static long s_timeAt_logInitialized=0;
	public static long timeAt_customProcess=0;
	public static long timeAt_customProcess2=0;
	
	private static final String LOGOUTNAME ="outLog";
	private static final String LOGERRNAME ="errLog";
	private static final String LOGSCRNAME ="ScreenLog";
	private static final String LOGSTAMPNAME ="stampLog";
	private static final String LOGPREFIX ="MS_";
	
	// extension for different logs
	private static final IRvFileExt LOGOUTEXTENSION = new IRvFileExt.RvFileExt("log");
	public static final IRvFileExt LOGERREXTENSION = new IRvFileExt.RvFileExt("err");
	public static final IRvFileExt LOGSCREXTENSION = new IRvFileExt.RvFileExt("scr");
	public static final IRvFileExt LOGSTAMPEXTENSION = RvUtilFormat.EXT_TEXT;
	/**
	 * The cast needs log4j-core as the active implementation; otherwise it throws
	 * ClassCastException.
	 */
	private static LoggerContext getContext(){
		return (LoggerContext) LogManager.getContext(false);
	}
	/**
	 * This is the root logger (empty name), fetched once at class load. Later updateContext calls
	 * change where it writes but keep the same object.
	 */
	public static final Logger logger=getContext().getLogger("");
	
	
	
	@Nullable
	private static Path m_logpath= null;
	
	/**
	 * Never null, because it is only ever replaced by a non-empty value.
	 */
	@NotNull private static String s_prefixFileName =LOGPREFIX;
	

	static{initialize((Path)null,Level.OFF);}

	/** initialize logging system with default settings
	 * 
	 * @param folderPath
	 * @return
	 */
	@Deprecated
	public static Path initialize(String folderPath) {
		return initialize(Paths.get(folderPath));
	}
	/** initialize logging system with default settings
	 * @param folderPath if null, initializes logging to system out only.
	 * If a valid path, it initializes the logs to be stored in folderPath
	 */
	public static Path initialize(final Path folderPath) {
		return initialize( folderPath, Level.INFO);
		
	}
	
	/** initialize logging system
	 * 
	 * @param folderPath if null, initializes logging to system out only.
	 * If a valid path, it initializes the logs to be stored in folderPath
	 * @param startLevelForFile level at which the file appenders will start.
	 * use this to reduce logging in their respecive files
	 * @return path of the file where Error will be sent/saved
	 */
    public static Path initialize(Path folderPath, Level startLevelForFile) {

    	s_timeAt_logInitialized= setStartTimeStamp();    	
    	m_logpath=folderPath;    	
    	try{
    		final File logfolder;
    		logfolder=(folderPath==null)?null:folderPath.toFile();
			
    		// A folder that cannot be created is only reported on stderr. Configuration still goes
    		// on with the same path.
    		if (	logfolder!=null&& 
    				!logfolder.exists() && 
    				!logfolder.mkdirs()){
    			System.err.println("impossible de créer le dossier : "+m_logpath);
    		}
    		
    		Path err =updateContext(startLevelForFile);
    		
    		return err;
    	}
    	catch (Exception ex ){
    		logger.error(ex.getLocalizedMessage());
    		return null;
    	}

    }
    
	/**
	 * A null or empty prefix keeps the previous prefix, "MS_" at first. The file level falls back
	 * to INFO.
	 */
	public static Path initialize(Path folderPath, String prefixFileName) {
		if (!RvUtil.isNullOrEmpty(prefixFileName)){
			s_prefixFileName=prefixFileName;
		}
		return initialize(folderPath );
		
	}

	public static String loggableCurrentTimeStamp() {
	    Date dt =new Date();
		return loggableTimeStamp(dt) ;
	}
	private static String loggableTimeStamp(Date dt) {
	  	// Example: a time part of 14_05.09 becomes 14h05m09. The date part holds no '_' or '.', so
	  	// it is unchanged.
	  	String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt);
		fdt = fdt.replace("_", "h");
		fdt = fdt.replace(".", "m");
		return fdt;
   }
	private static Path  updateContext(Level startLevelForFile) {
    	final Date dt =new Date();

    	// format date and time
    	String fdt = new SimpleDateFormat("yyyy-MM-dd HH_mm.ss").format(dt);
		// The same format is used in the log file names, which contain no colons.
		fdt = fdt.replace("_", "h");
		fdt = fdt.replace(".", "m");
    	
    	System.out.println("Initializing logs in path : "+m_logpath);    	
		Path errorPath =null;
		LoggerContext logContext =getContext();
		// synchronize with logcontext
		synchronized(logContext){
			Configuration config = logContext.getConfiguration();
			
			AppenderRef[] refs = {
					AppenderRef.createAppenderRef("STDOUT", Level.DEBUG, 
									LevelRangeFilter.createFilter(Level.WARN,Level.DEBUG, null,null)),
					AppenderRef.createAppenderRef("STDERR", Level.ERROR, null),
				
					AppenderRef.createAppenderRef("FileLogout", startLevelForFile, null),
					AppenderRef.createAppenderRef("FileLogerr", Level.ERROR, null)
			};		
			
			// Additivity is false and the name is "", so this config replaces the root logger.
			// includeLocation "true" is needed for the %F:%L parts of the patterns.
			LoggerConfig loggerConfig = LoggerConfig.createLogger(false, Level.DEBUG, "", "true", refs, null, config, null);
			
			// File appenders are added only when a folder was given. The .log and .err files of
			// one session share the prefix and timestamp, e.g. MS_<stamp>.log and MS_<stamp>.err.
			if (m_logpath!=null){
				// create path
				final Path outfname,errfname;
				outfname=m_logpath.resolve(s_prefixFileName+fdt+ LOGOUTEXTENSION.getDotExt());
				errfname=m_logpath.resolve(s_prefixFileName+fdt+LOGERREXTENSION.getDotExt());
				errorPath=errfname;
				// outfile logging has starting level startLevelForFile which defines which level to be output 
				addFileLogger(loggerConfig,config,
						"%d{yyyyMMdd_HH:mm:ss} %-5p %c{2} (%F:%L) [%t] - %m%n",
						"FileLogout",outfname,startLevelForFile);
				addFileLogger(loggerConfig,config,
						"%d %-5p %c{2} (%F:%L) [%t] - %m%n",
						"FileLogerr",errfname,Level.ERROR);
			}
	
			// In development, stdout takes everything from TRACE up to WARN. Otherwise it takes
			// only INFO to WARN. ERROR and FATAL go only to stderr, so no event is printed on both
			// streams.
			if (RvDebug.isDevelopmentEnvironment()){
				addStdLogger(loggerConfig, config, "%-5p (%F:%L) %m %n", 
						ConsoleAppender.Target.SYSTEM_ERR,Level.ERROR,Level.FATAL);
				addStdLogger(loggerConfig, config, "[%-5p] (%F:%L) %m %n", 
						ConsoleAppender.Target.SYSTEM_OUT,Level.ALL,Level.WARN);
			}else{
				addStdLogger(loggerConfig, config, "[%-5p] %m %n", 
						ConsoleAppender.Target.SYSTEM_ERR,Level.ERROR,Level.FATAL);
				addStdLogger(loggerConfig, config, "[%-5p] %m %n", 
						ConsoleAppender.Target.SYSTEM_OUT,Level.INFO,Level.WARN);
			}
			// activate the configurator with this changes
			config.addLogger("", loggerConfig); // update it with external FileLogger
			// updateLoggers pushes the new config to loggers that already exist, including the
			// static logger field.
			logContext.updateLoggers(); // sync with logger
			logContext.initialize();
		}
		// The host name comes from the current configuration when there is one, and from a local
		// lookup otherwise. This first message already goes through the new appenders.
		String computerName = RvConfiguration.getcurrent()!=null?
				RvConfiguration.getcurrent().get_HOSTCOMPUTER_NAME():
				RvConfiguration.getComputerName_Local();
		logger.info("log started on "+computerName+ 
				" at "+fdt);
		return errorPath;
	}
	
	
	
	private static void addFileLogger(LoggerConfig root, Configuration config,
			String pattern,String name, Path filePath,Level level) {

		// An absolute path fixes the file regardless of any later change of working directory.
		String fullPath = filePath.toAbsolutePath().toString();
		
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern(pattern).build();
		Appender appender =
				FileAppender.newBuilder()
				.setName(name)
				.withFileName(fullPath)
				.setLayout(layout)
				.build();
				
		// The appender is started before use and registered in the config as well as on the root
		// logger. The level on the root ref sets its threshold.
		appender.start();
		config.addAppender(appender);
		root.addAppender(appender, level, null);
	}
	
	/*
	 * add a console appender accepting only levels between minLevel and maxLevel
	 */
	private static void addStdLogger(LoggerConfig root, Configuration config,
			String pattern,ConsoleAppender.Target target,Level maxLevel,Level minLevel) {
		
		PatternLayout layout = PatternLayout.newBuilder().withConfiguration(config).withPattern(pattern).build();

		String name= target.name();
		// In LevelRangeFilter the minLevel is the most severe end. For example, FATAL..ERROR
		// passes only errors and fatals, and WARN..INFO passes STAMP (350) but not FLASH (450).
		Filter filter = LevelRangeFilter.createFilter(minLevel, maxLevel, Filter.Result.ACCEPT, Filter.Result.DENY);
		
		Appender appender= ConsoleAppender.newBuilder()
				.setName(name)
				.setTarget(target)
				.setFilter(filter)
				.setLayout(layout)
				.build();
		appender.start();
		config.addAppender(appender);
		// The ref level lets through events at least as severe as maxLevel. The filter then denies
		// those more severe than minLevel.
		root.addAppender(appender, maxLevel, null);

	}
	
	
	/**
	 * highlight an information with Eclipse log
	 * @param msg
	 */
	public static void EclipseLog(String msg){
		if (RvDebug.isDevelopmentEnvironment()){
	        // se[0] is this method and se[1] is its direct caller. Calling it through another
	        // helper would report that helper's location.
	        final Throwable t = new Throwable();
	        final StackTraceElement[] se = t.getStackTrace();
			logger.log(FLASH,se[1].toString()+" "+msg);
		}
	}
    /**
     * 
     * @param cname
     * @return
     */
    public static Logger getLogger(String cname){
    	return LogManager.getLogger(cname);
    }
    /**
     * release the logs
     * @return
     */
    public static boolean release(){
        boolean success=false;
        getContext().stop();
        logger.exit();
       
        success=true;
        // true is returned whenever stop() returns normally.
        return success;
    }
    /**
     * delete old logs files in the log folder
     * @param latestLogToKeep
     * @return
     */
    public static boolean deleteOldestLogs(int latestLogToKeep){
        boolean success=true;
        success&=deleteOldestLogs(LOGOUTEXTENSION,latestLogToKeep);
        success&=deleteOldestLogs(LOGERREXTENSION,latestLogToKeep);
        success&=deleteOldestLogs(LOGSCREXTENSION,latestLogToKeep);
        success&=deleteOldestLogs(LOGSTAMPEXTENSION,latestLogToKeep);

        return success;
    }
    /**
     * delete old logs files in the log folder with the log extension
     * @param logExtension
     * @param latestLogToKeep 
     * @return
     */
    private static boolean deleteOldestLogs(IRvFileExt logExtension,int latestLogToKeep){
        boolean success=true;
        
        // Without a log folder nothing is deleted.
        if (m_logpath==null) return false;
        
       List<File> files = RvUtilFile.getFilesByExt(m_logpath.toFile(), logExtension);
       if (files.size()>latestLogToKeep){
    	   int nblogstoDelete = files.size()-latestLogToKeep;
    	   int ctr=0;
    	   // Names share the prefix and a yyyy-MM-dd HHhmmmss stamp, so path order is
    	   // chronological and the first files are the oldest. For example, with 5 files and 2 to
    	   // keep, the first 3 are deleted.
    	   Collections.sort(files);
    	   for (File logfile:files){
    			if (++ctr<=nblogstoDelete){
    				try{
    					if (!logfile.delete()){
    						success=false;
    						logger.error("can't delete old log file: "+logfile.getAbsolutePath());
    					}
    				}
    				catch (Exception e){
    					success=false;
    					logger.error("can't delete old log file: "+logfile.getAbsolutePath());
    				}
    			}
    		}
       }
    	return success;
    }

    /** 
     * set a stamp to calculate ellapsed
     * @return the time the stamp was set
     */
    public static long setStartTimeStamp(){
    	return System.currentTimeMillis();
    }
    
 	/**
	 * return time elapsed since timeStart in seconds 
	 * @param timeStart
	 * @return
	 */
	public static double getTimeSpan_seconds(long timeStart){
			long timeFinish=System.currentTimeMillis();
			double timespan = ((double)(timeFinish-timeStart));
			// 1500 ms gives 1.5 s. The division is in double, so the fraction is kept.
			timespan/=1000; // return in seconds
			return timespan;		
	}
// log to stamp level the time elapsed 
	public static void doStamp(String text,long startTime){
	        final Throwable t = new Throwable();
	        final StackTraceElement[] se = t.getStackTrace();
	        // se[1] is the caller, as in EclipseLog, so the caller's location is logged.
	        logger.log(STAMP,se[1].toString()+" "+text+" : "+getTimeSpan_seconds(startTime)+"s");		
	}
	/**
	 * Log everything in development environment
	 * @param text to be log
	 */
	public static void flash(String text){
		if (RvDebug.isDevelopmentEnvironment()){
	        final Throwable t = new Throwable();
	        final StackTraceElement[] se = t.getStackTrace();
	        logger.log(FLASH,se[1].toString()+" "+text);
		
		}
	}

	
	public static String toString(Throwable exception){
		if (exception==null){
			return "Exception was NULL";
		}
		// get error attrs
		String message = String.format("showing stacktrace for exception of type %s with message \"%s\"",exception.getClass().getName(),exception.getMessage());
		
		return exceptionToString(exception, message);
		
	}
	
	/**
	 * write exception stack trace into a string
	 * @param exception exception to extract stack trace from it
	 * @param headerLine if nonnull, a first line to write (usually a description about the exception). can be null
	 * @return
	 */
	public static String exceptionToString(@NotNull Throwable exception,@Nullable String headerLine){
		try (final StringWriter sw = new StringWriter();
	             final PrintWriter pw = new PrintWriter(sw)) {

			printStack(exception, headerLine,pw, new HashSet<Throwable>());
	        return sw.toString();
	    } catch (IOException e) {
			// Needed because StringWriter.close() declares IOException.
			return "impossible to log exception "+exception.toString();
		}
		
	}

	/**
	 * convert stack element to string
	 * @param trace
	 * @param start first stack element
	 * @param maxLength max number of element to extract
	 * @return
	 */
	public static String stackToString(StackTraceElement [] trace,int start,int maxLength){
		try (
				final StringWriter sw = new StringWriter();
				final PrintWriter pw = new PrintWriter(sw);){
			printStack(trace, pw,start,maxLength);
			return sw.toString();

		}
		catch(IOException e){
			return "impossible to log exception stack ";
		}
	}
	
	private static void printStack(Throwable exception,String headerLine, PrintWriter pw, Set<Throwable> dejaVu) {
		// check if alrady visited exception, to avoid loop;
		if(!dejaVu.add(exception)){
			pw.println("[Circular exception reference] : "
					+exception.toString());
			return;
		}

		if (headerLine != null){ // allow to provide header line or not
			pw.println(headerLine);	
		}
		
		// print stack trace
		final StackTraceElement[] stackTrace = exception.getStackTrace();
		printStack(stackTrace,pw,0,stackTrace.length);
		final Throwable cause = exception.getCause();
		if (cause != null) {
			final String header = String.format(
					" >>> caused by exception of type %s with message \"%s\"",cause.getClass().getName(),
					cause.getMessage());
			printStack(cause, header, pw, dejaVu);
		}
		
	}
	/**
	 * helper method to print stack trace elements in array order
	 * @param trace
	 * @param pw
	 * @param start start index
	 * @param maxLength number of elements to extract
	 */
	public static void printStack(StackTraceElement[] trace,PrintWriter pw,int start,int maxLength) {
		// clamp the range to the array bounds
		start=Math.max(0, start);
		// The range is clamped to the array. For example, with length 10, start 8 and maxLength 5,
		// only indexes 8 and 9 are printed. A start beyond the end prints nothing.
		maxLength=Math.min(maxLength, trace.length-start);
		for (int i = start; i < (start+maxLength); i++) {
			final StackTraceElement traceElement = trace[i];
			pw.println("\tat " + traceElement);
		}
		
	}
	/**
	 * duration since now
	 * @param startMillis
	 * @return
	 */
	public static String durationSinceMilli(long startMillis) {
		return durationBetweenMilli(startMillis, System.currentTimeMillis());
	}
	public static String durationBetweenMilli(long startMillis, long currentTimeMillis) {
		long duration =currentTimeMillis-startMillis;		
		// A negative span (end before start) counts as 0 ms.
		duration=(duration>=0)? duration : 0;
		return durationMilli(duration);
	}
	
	/**
	 * 
	 * @param duration millliseconds
	 * @return
	 */
	public static String durationMilli(long duration){
         
		//milliseconds
         if (duration < 1000)
        	 return duration + "ms";
         float totalSeconds;
         float seconds; 
         int minutes;       
         int hours;
         // Example: 3725500 ms gives totalSeconds 3725.5, then 62 minutes and 5.5 s, then 1 h 2 m,
         // so the result is "1h 2m 5.50s". Anything under 1000 stays in ms, e.g. "999ms".
         totalSeconds=duration /1000f;
		  // approximated but will get done
		 minutes=(int)(totalSeconds/60f);
		 seconds=totalSeconds-60*minutes;
		 hours=minutes/60;
		 minutes=minutes-60*hours;

		StringBuilder sb=new StringBuilder();
		if (hours > 0)
			sb.append(hours+"h ");
			
		if ( minutes> 0|| hours>0)
			sb.append(minutes+"m ");
		sb.append(String.format("%.2fs",seconds));
		return sb.toString();
   }
	public static String durationMilliSimplified(long duration){

         if (duration < 1000)
        	 return duration + "ms";
         float totalSeconds;
         float seconds; 
         int minutes;       
         int hours;
         totalSeconds=duration /1000f;
		  // approximated but will get done
		 minutes=(int)(totalSeconds/60f);
		 seconds=totalSeconds-60*minutes;
		 hours=minutes/60;
		 minutes=minutes-60*hours;

		StringBuilder sb=new StringBuilder();
		
		if (hours > 0)
			sb.append(hours+"h ");
			
		if ( minutes> 0 || hours>0)
			sb.append(minutes+"m ");

		// Seconds appear only under one hour, as decimals under one minute and as whole seconds
		// under ten minutes. For example, 125000 ms gives "2m 5s" and 3725500 ms gives "1h 2m ".
		if (hours==0){
			if (minutes==0){// it has to show a decimal
				sb.append(String.format("%.2fs",seconds));
			}else if (minutes<10){// just show the integral part of seconds
				sb.append(String.format("%ds",(int)seconds));
			}
		}
		return sb.toString();
   }

	
	/**
	 * return the name of the latest log files
	 * @param nbSession number of session
	 * @return
	 */
	@NotNull
	public static File[] getLatestLogs(int nbSession) {
		// Each extension adds nothing unless it has at least nbSession files.
		List<File> latestFiles = new ArrayList<File>();
				latestFiles.addAll(Arrays.asList(getLatestLogs(LOGOUTEXTENSION,nbSession)));
				latestFiles.addAll(Arrays.asList(getLatestLogs(LOGERREXTENSION,nbSession)));
				latestFiles.addAll(Arrays.asList(getLatestLogs(LOGSTAMPEXTENSION,nbSession)));
				latestFiles.addAll(Arrays.asList(getLatestLogs(LOGSCREXTENSION,nbSession)));

		File[] files = new File[latestFiles.size()]; 
		for (int i=0;i<files.length;i++){
			files[i]=latestFiles.get(i);
		}
		return files;
	}
/**
 *  return the name of the latest log files
 * @param logExtension extension of the required logs
 * @param nbSession number of sessions
 * @return
 */
	public static File[] getLatestLogs(IRvFileExt logExtension, int nbSession) {
		if (m_logpath!=null){
			List<File> logFiles = RvUtilFile.getFilesByExt(m_logpath.toFile(), logExtension);
			
			// An empty array is returned when there are fewer files than requested or nbSession is
			// 0 or less. Otherwise the ascending sort is read from the end, so the newest files
			// come first.
			if ((logFiles.size()>=nbSession) && nbSession>0){
				File[] latestLogFiles = new File[nbSession]; 
				Collections.sort(logFiles);
				for (int i=0;i<nbSession;i++){
					latestLogFiles[i]=logFiles.get(logFiles.size()-1-i);
				}
				return latestLogFiles;
			}
		}	
		return new File[0];
	}
	/**
	 * get the path of logs for a tool and all its sub modules
	 * @param tool
	 */
	public static Path defaultToolPath(String tool) {
		// APPDATA is a Windows environment variable. When it is unset, Paths.get gets a null first
		// element and throws NullPointerException.
		String appdata =System.getenv("APPDATA");
		return Paths.get(appdata, "Quadrica", tool, LOG_DEFAULT_FOLDER_NAME);
	}

}
