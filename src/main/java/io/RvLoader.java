package io;

import algo.octree.RvModel3DOctree;

import app.de.RvTransientData;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;
import app.group.RvGroupStructure;
import app.group.RvGroupStructureEvent;
import app.group.RvGroupStructureNode;
import app.project.RvProject;

import io.files.GroupFileFormat;
import io.files.IGroupFileFormat;
import io.files.RvExportOperation;
import io.rv3d.RvLoaderBinaryRV3D;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jogamp.java3d.loaders.IncorrectFormatException;
import org.jogamp.java3d.loaders.Loader;
import org.jogamp.java3d.loaders.LoaderBase;
import org.jogamp.java3d.loaders.ParsingErrorException;
import org.jogamp.java3d.loaders.Scene;

import tuples.Matrices;
import tuples.Points;

import util.RvSystemDef;
import util.RvUtilFile;
import util.gen.RvBoundingBox;
import util.gen.RvUtilParsing;
import util.images.IRvFileExt;
import util.logging.Rvlog;
import util.orga.RvBaseOBS;
import util.orga.RvConfigurationManager;
import util.orga.RvMessageManager;
import util.orga.RvMetadataSet;

/**
 * Generic class to load scene elements from source files.<br>
 * In this case, the source file is directly a file.<br>
 */
public abstract class RvLoader extends LoaderBase implements Loader
{
    /**
     * If this constant is enabled, a concrete loader may set the color of a parent element from the colors of its children.
     */
    protected static final boolean ALLOW_SETPARENTCOLOR_FROMCHILD = true;
    /**
     * The default watcher. It lets setProgress be called without a watcher being set.
     */
    public static final BiConsumer<Long, Long> EMPTY_WATCHER = (a, b) -> {};
    public static final String PRIMITIVE_TYPE = "PRIMITIVE TYPE";

    /**
     * \brief Return a unique identifier of file version.
     *
     * \return Unique file version Id
     **/
    public String getInputFileVersionId()
    {
        return inputFileVersionId;
    }

    /**
     * \brief Return the content type of the file.<br>
     *
     * \return The content type of the file.
     **/
    public String getInputFileInternalFormat()
    {
        return inputFileInternalFormat;
    }

    /**
     * @return the root node of this loader.
     */
    public abstract RvBaseOBS getRootNode();
    
    /**
     * Version identifier specified in the input file.
     */
    protected String inputFileVersionId = "";
    /**
     * Content type specified in the input file.
     */
    protected String inputFileInternalFormat = "";
    /**
     * Transformation matrix from user axes to project axes, if any.
     */
    protected Matrices.Mat4d m_mtxUserToProjMotor = null;

    /** To set a matrix representing a transformation from user axes to project axes */
    public void setMatUserToProjMotor(Matrices.Mat4d mtx)
    {
        m_mtxUserToProjMotor = mtx;
    }

    /** @return Matrix representing a transformation from user axes to project axes */
    public Matrices.Mat4d getMatUserToProjMotor()
    {
        return m_mtxUserToProjMotor;
    }


    /**
     * Collects the messages produced while loading.
     */
    protected RvMessageManager messageMgr = new RvMessageManager();

    public RvMessageManager getMessageManager()
    {
        return messageMgr;
    }

    /**
     * Set after every load attempt, successful or not. It must be cleared to reuse this loader on
     * another file.
     */
    public boolean bLoaded = false;

    public RvTransientData getTransientData()
    {
        return m_transientData;
    }

    /** Folder containing the source file. */
    protected File rootPath;
    protected File completeFilename = null;
    /**
     * Name of the source file without extension and without path.
     */
    protected String shortFilenameNoExtension = null;

    /**
     * Stops the parsing of the token stream when set.
     */
    protected boolean bAbortLoad = false;

    /** Transient data of the loaded file. */
    protected RvTransientData m_transientData;

    /**
     * \protected Not public : use instead #nbPoints() to access to this field.<br>
     * Number of points calculated based on simple analysis of the source file.<br>
     * Can be not coherent with the effective number of elements in the data structure after loading.<br>
     */
    protected int nbPoints = 0;
    /**
     * Number of triangles.<br>
     * Can be not coherent with the effective number of elements in the data structure after loading.<br>
     */
    protected int nbTriangles = 0;

    protected RvConfigurationManager configManager = new RvConfigurationManager();
    protected RvConfigurationManager resultManager = new RvConfigurationManager();
    protected RvBoundingBox BB = new RvBoundingBox();
    /**
     * The progress watcher.<br>
     * {@link #EMPTY_WATCHER} by default.<br>
     */
    protected BiConsumer<Long, Long> m_progressWatcher = EMPTY_WATCHER;
    /**
     * \brief Bounding sphere center.<br>
     * 
     * @return Center of the bounding box, or null if the bounding box is not valid
     **/
    public Points.Point3d boundingSphereCenter()
    {
        // Null until the bounding box becomes valid, for example before loading or when nothing
        // was read.
        return RvBoundingBox.isValid(BB) ? BB.center() : null;
    }

    /**
     * \brief Return the number of points estimated.<br>
     * Can be not coherent with the effective number of elements in the data structure after loading.<br>
     * 
     * @return the number of points estimated
     **/
    public int nbPoints()
    {
        return nbPoints;
    }

    /**
     * \brief Return the number of triangles estimated.<br>
     * 
     * @return the number of triangles estimated
     **/
    public int nbTriangles()
    {
        return nbTriangles;
    }

    /** Sets a copy of the given configuration manager. */
    public void setConfigurationManager(RvConfigurationManager mgr)
    {
        // A new manager built from mgr is stored, not mgr itself.
        configManager = new RvConfigurationManager(mgr);
    }

    public RvConfigurationManager getConfigurationManager()
    {
        return configManager;
    }

    public RvConfigurationManager getResultManager()
    {
        return resultManager;
    }

    public RvBoundingBox getBoundingBox()
    {
        return BB;
    }

    private long totalSize;

    protected void setTotalSize(long l)
    {
        totalSize = l;
    }

    /**
     * \brief Estimate the total size of the source file.<br>
     * This value is used as nbTotal when reporting progress via {@link BiConsumer#accept(Object, Object)}.<br>
     *
     * @param filename Name of the source file to read. The size is the file length, or 0 if the file does not exist.<br>
     **/
    public void estimateTotalSize(File filename)
    {
        // A missing file gives a total of 0, so progress is then reported against 0.
        if (filename.exists())
        {
            setTotalSize(filename.length());
        }
        else
        {
            setTotalSize(0);
        }
    }

    /** Constructor. */
    public RvLoader()
    {
    }

    /** Constructor. */
    public RvLoader(RvMessageManager mgr)
    {
        messageMgr = mgr;
    }

    /** Cleanup internal fields. */
    public void cleanupInnerFields()
    {
    }

    /**
     * Load file.<br>
     *
     * @param fileName Name of the file to load.
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    private void loadInnerFields(File fileName) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        completeFilename = fileName;
        URL baseUrl = null;
        File objFile = null;
        if (basePath != null)
            objFile = new File(basePath);
        else
            objFile = fileName;

        // The inherited basePath, when set, overrides the loaded file for the short name and the
        // base URL. rootPath is always the parent of the loaded file.
        shortFilenameNoExtension = FilenameUtils.getBaseName(objFile.getName());
        rootPath = fileName.getParentFile();

        try
        {
            baseUrl = objFile.toURI().toURL();
        }
        catch (MalformedURLException e1)
        {
        	// If the URL cannot be built, loading goes on with a null base URL and the failure is
        	// logged at debug level only.
        	Rvlog.logger.debug(Rvlog.toString(e1));
        }

        estimateTotalSize(fileName);

        /* Process input file using defined concrete implementation */

        try
        {

            try (InputStream in = createInputStream(fileName))
            {
                try
                {
                    // The stream is decoded with the configured encoding. Only an encoding the JVM
                    // does not support triggers the fallback below. Malformed bytes do not trigger
                    // it.
                    loadInnerFields(new InputStreamReader(in, RvSystemDef.defaultFileEncoding), baseUrl);
                }
                catch (UnsupportedEncodingException ex)
                {
                    // try to recover
                    Rvlog.logger.error("error '" + ex.getClass().getSimpleName() + "' using " + RvSystemDef.defaultFileEncoding + " encoding on file " + fileName);
                    Rvlog.logger.error(ex.getMessage());
                    Rvlog.logger.info("trying to load file without specifying encoding");
                    // The fallback opens a second stream with the platform default charset and
                    // passes no base URL. Closing the reader in the Reader overload closes that
                    // second stream. The first stream is closed by the enclosing
                    // try-with-resources.
                    loadInnerFields(new InputStreamReader(createInputStream(fileName)));
                }
            }
        }
        catch (FileNotFoundException ex)
        {
            Rvlog.logger.error("error 'FileNotFound' using ");
            Rvlog.logger.error(Rvlog.toString(ex));
        }
        catch (IOException ex)
        {
            Rvlog.logger.error("error 'IOException' using ");
            Rvlog.logger.error(Rvlog.toString(ex));
        }

        bLoaded = true;
    }
    
    private InputStream createInputStream(String fileName) throws FileNotFoundException, IOException 
    {
        return createInputStream(new File (fileName));    
    }

    /**
     * Every file-based load opens its stream here, so overriding this changes the source of all of
     * them.
     */
    protected InputStream createInputStream(File file) throws FileNotFoundException, IOException 
    {
        return new FileInputStream(file);    
    }

    /**
     * Load file.
     *
     * @param file String name of the file to load
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    @Override
    public Scene load(String file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        return load(new File(file));
    }

    /**
     * Load file.
     *
     * @param file File
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    public Scene load(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        // Each load overload reads only once per loader and always returns null. Results stay in
        // the loader fields, such as the bounding box, the counts and the transient data.
        if (!bLoaded)
        {
            loadInnerFields(file);
        }
        return null;
    }

    /**
     * Load file. Load the indicated URL.<br>
     *
     * @param url URL
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    @Override
    public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        if (!bLoaded)
        {
            loadInnerFields(url);
        }
        return null;
    }

    /**
     * Load reader.<br>
     *
     * @param reader Reader
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    @Override
    public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        if (!bLoaded)
        {
            loadInnerFields(reader);
        }
        return null;
    }

    /**
     * Load the indicated URL.<br>
     *
     * @param url URL
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    private void loadInnerFields(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        // The inherited baseUrl, when set, takes precedence over the URL being loaded.
        URL baseUrl = this.baseUrl;
        if (this.baseUrl == null)
            baseUrl = url;

        try
        {
            try (InputStream in = url.openStream())
            {
                // available() only estimates the bytes readable without blocking. For a network
                // URL it may be far below the real size, or 0.
                setTotalSize(in.available());
                
                try
                {
                    loadInnerFields(new InputStreamReader(in, RvSystemDef.defaultFileEncoding), baseUrl);
                }
                catch (UnsupportedEncodingException ex)
                {
                    // try to recover
                    Rvlog.logger.error("error '" + ex.getClass().getSimpleName() + "' using " + RvSystemDef.defaultFileEncoding + " encoding on file " + in);
                    Rvlog.logger.error(ex.getMessage());
                    Rvlog.logger.info("trying to load file without specifying encoding");
                    // The same stream can be reused because the reader constructor rejects the
                    // charset name before any byte is read.
                    loadInnerFields(new InputStreamReader(in));
                }
            }
        }
        catch (IOException ex)
        {
            // Unlike the file path, an unreadable URL is reported to the caller, as a
            // FileNotFoundException naming the URL.
            throw new FileNotFoundException("Can't read " + url);
        }
        bLoaded = true;
    }

    /**
     * Load reader.
     *
     * @param reader Reader
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    private void loadInnerFields(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        loadInnerFields(reader, null);
        bLoaded = true;
    }
    
    /**
     * Load reader. Any exception raised while reading is reported as a {@link ParsingErrorException}.
     *
     * @param reader Reader to read
     * @param baseUrl baseUrl
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    private void loadInnerFields(Reader reader, URL baseUrl) throws FileNotFoundException
    {
        // The tokenizer reads one character at a time, so an unbuffered reader is wrapped first.
        if (reader instanceof BufferedReader == false)
        {
            reader = new BufferedReader(reader);
        }

        try
        {
            parseObjectStream(reader, baseUrl);
        } 
        catch (IOException ex)
        {
            throw new ParsingErrorException(ex.getMessage());
        }
        catch (Throwable ex)
        {
            throw new ParsingErrorException(ex.getMessage());
        }
        finally
        {
            // The reader is closed on every path. A failure in close throws from finally and
            // replaces any exception already being thrown by the parse.
            try
            {
                reader.close();
            }
            catch (IOException ex)
            {
                throw new ParsingErrorException(ex.getMessage());
            }
        }
        
        bLoaded = true;
    }

    /**
     * To override for specific treatments before to begin read file.
     */
    public void getPreparedForReading()
    {
    }

    /**
     * Read the stream.
     * 
     * @param reader input reader
     * @param baseUrl base URL
     * @throws IOException IO Exception
     * @throws IncorrectFormatException The file is not corresponding to the loader expectations.
     * @throws ParsingErrorException The data inside the file is not corresponding to the loader expectations (including incorrect numbering, etc.).
     */
    private void parseObjectStream(Reader reader, URL baseUrl) throws IOException
    {
        getPreparedForReading();
        
        long charIndex = 0; 
        // Example: a 50,000,000 byte file gives mod 1000, so the watcher is called on every 1000th
        // word line. A 3,000,000,000 byte file gives mod 100000. A total size of 0, for a missing
        // file or an empty URL stream, keeps mod at 100.
        int mod = 100; // progress is reported every 'mod' lines, more rarely for bigger files

        if (totalSize>20000000) 
            mod=1000;
        if (totalSize>200000000) 
            mod=10000;
        if (totalSize>2000000000) 
            mod=100000;
        
        // Used only in error messages. It is empty when there is no base URL.
        String shortfileName = baseUrl != null ? FilenameUtils.getBaseName(baseUrl.toString()) : "";

        StreamTokenizer tokenizer = RvUtilParsing.createTokenizerASCII(reader);

        // The abort flag is only checked between tokens. A line already being parsed always runs
        // to its end.
        while ((tokenizer.nextToken() != StreamTokenizer.TT_EOF) && !bAbortLoad)
        {
            switch (tokenizer.ttype)
            {
                case StreamTokenizer.TT_WORD:
                    try
                    {
                      // Progress is the sum of the values returned by parseObjectLine. The default
                      // implementation returns 0, so the reported progress stays at 0 unless a
                      // subclass returns the bytes it consumed.
                      charIndex += parseObjectLine(tokenizer, baseUrl);
                      
                      // lineIndex is checked before it is incremented, so the first word line
                      // (index 0) always reports progress. lineIndex is only reset by the ASCII
                      // path, so here it keeps counting from wherever an earlier read left it.
                      if (lineIndex % mod == 0)
                          setProgress(charIndex, totalSize);                     
                    }
                    catch (Exception ex)
                    {
                    	Rvlog.logger.error("Error reading file '" + shortfileName + "' at line " + tokenizer.lineno());
                    	Rvlog.logger.error(Rvlog.toString(ex));
                    }
                    lineIndex++;
                    break;
                case StreamTokenizer.TT_EOL:
                    break;
                default:
                    // Any token other than a word or an end of line aborts the whole stream. The
                    // caller rewraps this exception as a ParsingErrorException.
                    throw new IncorrectFormatException("Unexpected token " + tokenizer.sval + " at row " + tokenizer.lineno());
            }
        }
    }

    /**
     * Read the stream, provided a pre-built tokenizer. To override.
     * 
     * @param tokenizer input tokenizer
     * @param baseUrl base URL
     * 
     * @return number of read bytes
     * @throws IOException IO Exception
     */
    public int parseObjectLine(StreamTokenizer tokenizer, URL baseUrl) throws IOException
    {
    	Rvlog.logger.debug("parseObjectLine NOT overridden!");
        return 0;
    }

    /**
     * parse integer.
     *
     * @param tokenizer the stream tokenizer
     * @return an int
     * @exception IncorrectFormatException if incorrect format
     * @exception IOException if an i/o exception occurs
     */
    public static int parseInteger(StreamTokenizer tokenizer) throws java.io.IOException
    {
        // Exactly one token is consumed, even when it is rejected. The token must be a word: "12"
        // gives 12, while "1.5" or "x" throw IncorrectFormatException with the line number.
        if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
        {
            throw new IncorrectFormatException("Expected an integer at line " + tokenizer.lineno());
        }
        try
        {
            return Integer.parseInt(tokenizer.sval);
        }
        catch (NumberFormatException ex)
        {
            throw new IncorrectFormatException("Found " + tokenizer.sval + " instead of an integer at line " + tokenizer.lineno());
        }
    }

    /**
     * parse word.
     *
     * @param tokenizer the stream tokenizer
     * @return a word
     * @exception IncorrectFormatException if incorrect format
     * @exception IOException if an i/o exception occurs
     */
    public static String parseWord(StreamTokenizer tokenizer) throws IOException
    {
        if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
        {
            throw new IncorrectFormatException("Expected a word at line " + tokenizer.lineno());
        }
        return tokenizer.sval;
    }

    /**
     * parse number.
     *
     * @param tokenizer the stream tokenizer
     * @return a float
     * @exception IncorrectFormatException if incorrect format
     * @exception IOException if an i/o exception occurs
     */
    public static float parseNumber(StreamTokenizer tokenizer) throws IOException
    {
        // "1e3" gives 1000.0f. Values outside float range become infinity rather than an error.
        if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
        {
            throw new IncorrectFormatException("Expected a number at line " + tokenizer.lineno());
        }
        try
        {
            return Float.parseFloat(tokenizer.sval);
        }
        catch (NumberFormatException ex)
        {
            throw new IncorrectFormatException("Found " + tokenizer.sval + " instead of a number at line " + tokenizer.lineno());
        }
    }
    

    public static double parseNumberDouble(StreamTokenizer tokenizer) throws IOException
    {
        if (tokenizer.nextToken() != StreamTokenizer.TT_WORD)
        {
            throw new IncorrectFormatException("Expected a number at line " + tokenizer.lineno());
        }
        try
        {
            return Double.parseDouble(tokenizer.sval);
        }
        catch (NumberFormatException ex)
        {
            throw new IncorrectFormatException("Found " + tokenizer.sval + " instead of a number at line " + tokenizer.lineno());
        }
    }

    /**
     * Load file with ASCII content.
     *
     * @param file File
     * @exception java.io.FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    public void loadAscii(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {

        if (!bLoaded)
        {
            loadInnerFieldsAscii(file);
        }
    }

    /**
     * Load file with ASCII content.
     *
     * @param file File to load
     **/
    private void loadInnerFieldsAscii(File file)
    {
        completeFilename = file;
        URL baseUrl = null;
        File objFile = null;
        if (basePath != null)
            objFile = new File(basePath);
        else
            objFile = file;

        // Only the last extension is removed: "part.v2.obj" gives "part.v2". A name without a dot
        // is kept whole.
        shortFilenameNoExtension = objFile.getName();
        if (shortFilenameNoExtension.contains("."))
            shortFilenameNoExtension = shortFilenameNoExtension.substring(0, shortFilenameNoExtension.lastIndexOf("."));
        rootPath = file.getParentFile();

        try
        {
            baseUrl = objFile.toURI().toURL();
        }
        catch (Exception e1)
        {
        	Rvlog.logger.error("Unable to properly access to file " + file + " => " + e1.getMessage());
        }

        try (InputStream fis = createInputStream(file);
             InputStreamReader reader = new InputStreamReader(fis, RvSystemDef.defaultFileEncoding))
        {
            parseObjectStream(reader);
        }
        catch (Exception e1)
        {
        	// Every failure is only logged. bLoaded still becomes true below.
        	Rvlog.logger.error("Unable to properly read file " + file + " => " + e1.getMessage());
        }

        bLoaded = true;
    }

    /** Index of currently read line. */
    protected int lineIndex = 0;

    /**
     * Method for access to ASCII information for the source file.<br>
     * It is the main loop for processing ASCII information before to construct data structure and collect associated geometry (or other data) for Scene elements.<br>
     *
     * @param reader InputStreamReader
     * @throws Exception in case of general exception reading (IO exception for example).
     **/
    public void parseObjectStream(InputStreamReader reader) throws Exception
    {
        getPreparedForReading();

        BufferedReader br = new BufferedReader(reader);
        String line;
        // The ASCII path restarts line numbering at 0 on each stream.
        lineIndex = 0;
        while ((line = br.readLine()) != null)
        {
            parseObjectLine(line);
            lineIndex++;
        }
        try
        {
            br.close();
        }
        catch (Exception e)
        {
            Rvlog.logger.debug(Rvlog.toString(e));
        }
    }

    /**
     * To override : processing of one ASCII line of the source file.<br>
     *
     * @param line String to parse
     * @throws IOException in case of general exception reading (IO exception for example).
     **/
    public void parseObjectLine(String line) throws IOException
    {
    }

    /**
     * Load file with binary content.
     *
     * @param file File to load
     * @return byte array
     * @exception FileNotFoundException if File not found
     * @exception IncorrectFormatException if incorrect format
     * @exception ParsingErrorException if parsing error
     **/
    public byte[] loadBinary(File file) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException
    {
        if (!bLoaded)
        {
            return loadInnerFieldsBinary(file);
        }
        else
        {
            return null;
        }
    }

    /**
     * Load file with binary content.
     *
     * @param file File to load
     * @return byte array
     **/
    private byte[] loadInnerFieldsBinary(File file)
    {
        completeFilename = file;
        File objFile = null;
        if (basePath != null)
            objFile = new File(basePath);
        else
            objFile = file;

        shortFilenameNoExtension = IRvFileExt.removeExt(objFile.getName());
        rootPath = file.getParentFile();

        try
        {
            // This assigns the inherited baseUrl field, so it also applies to later URL loads
            // through this loader.
            baseUrl = objFile.toURI().toURL();
        }
        catch (Exception e1)
        {
            String errMsg = "Unable to properly access file " + file;
            Rvlog.logger.error(errMsg + " => " + e1.getMessage());
            messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
            // A file whose URL cannot be built counts as loaded, reports an error to the message
            // manager and yields null.
            bLoaded = true;
            return null;
        }

        CountingDataInputStream ctdis = null;

        try
        {
            ByteArrayOutputStream boss;
            try (InputStream fis = createInputStream(file))
            {
                // available() only sizes the initial buffer. copy still reads the whole file.
                boss = new ByteArrayOutputStream(fis.available());
                IOUtils.copy(fis, boss);
            }
            // The whole file is held in memory. The same array becomes the transient data buffer
            // and the return value.
            byte[] bytes = boss.toByteArray();

            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            ctdis = new CountingDataInputStream(bis);

            RvDEItemGroup highestLevelGroup = null;
            getPreparedForReading();

            highestLevelGroup = parseObjectStreamBinary(ctdis);
            
            if (m_transientData!=null && highestLevelGroup!=null)
            {
                m_transientData.buffer = bytes;
                highestLevelGroup.setRelatedTransiantData(m_transientData);
            }     
            
            ctdis.close();
            
            // A parse that yields no group returns null, even though the stream was read without
            // error.
            if (highestLevelGroup == null)
                bytes = null;
            
            bLoaded = true;
            return bytes;
        }
        catch (Exception e1)
        {
            int nbPrimSoFar = -1;
            // Example message: "Unable to properly read file (when reading primitive 42)
            // model.bin". Only the RV3D binary loader adds the primitive count. -1 means unknown.
            if (this instanceof RvLoaderBinaryRV3D)
                nbPrimSoFar = ((RvLoaderBinaryRV3D) this).getNbPrim();
            String errMsg = "Unable to properly read file " + (nbPrimSoFar != -1 ? "(when reading primitive " + nbPrimSoFar + ") " : "") + file;
            Rvlog.logger.error(errMsg + " => " + e1.getMessage());
            Rvlog.logger.error(Rvlog.toString(e1));
            messageMgr.logMessage(RvMessageManager.KEY_ERROR, errMsg);
            bLoaded = true;
            return null;
        }
        
    }

    /**
     * To override : Method for access to binary information for the source file.<br>
     * It is the main loop for processing binary information before to construct data structure and collect associated geometry (or other data) for Scene elements.<br>
     *
     * @param ctdis input stream counting the read bytes
     * @return The loaded group.
     * @throws Exception in case of general exception reading (IO exception for example).
     **/
    public RvDEItemGroup parseObjectStreamBinary(CountingDataInputStream ctdis) throws Exception
    {
        return null;
    }

    public static RvTransientData finalizeImportAttributes(RvDEItemGroup highestLevelGroup, File inputFilename, IGroupFileFormat inputFileFormat, boolean bAddedToDE, boolean bStoreInDB, boolean bAddTransiantDataToProject, boolean bWriteTransiantData, boolean bOneSingleGroup, RvGroupStructureNode fatherGroupNode, Matrices.Mat4d mtxUserToProjMotor, boolean bReadOnly, boolean bFireEventGroupAdded, byte[] bytes, boolean bForceCreateMSZ, String internalFormat, String versionId, RvTransientData relatedData)
    {
        // Returns null with no side effect when either the group or the father node is missing.
        if ((highestLevelGroup == null) || (fatherGroupNode == null))
            return null;
        RvTransientData data = null;
        if (bAddedToDE)
        {
            RvProject project = fatherGroupNode.getRelatedProject();

            Matrices.Mat4d mtxUserToProjToRecord = null;

            if (bStoreInDB == false) // not stored in DB
            {
                File inputFilenameToConsider = inputFilename;
                IGroupFileFormat inputFileFormatToConsider = inputFileFormat;

                boolean bCloneExternalFilesIntoRV3DBinary = true;

                // MSZ input is kept as it is, unless bForceCreateMSZ is set. Any other format is
                // re-exported as a new MSZ file in the DE directory.
                if (inputFileFormat instanceof GroupFileFormat)
                    switch ((GroupFileFormat) inputFileFormat)
                    {
                        case MSZ:
                            bCloneExternalFilesIntoRV3DBinary = false;
                            break;
                        default:
                            break;
                    }

                byte[] bytesBinaryRV3D = null;
                String internalFormatBinaryRV3D = null;
                String versionIdBinaryRV3D = null;

                if (bCloneExternalFilesIntoRV3DBinary || bForceCreateMSZ)
                {
                    Path userDir = Paths.get(project.getDE().DEDirectory());
                    inputFileFormatToConsider = GroupFileFormat.MSZ;
                    IRvFileExt.RvFileExt ext = inputFileFormatToConsider.getExtensionMain();
                    // The new file is named after the input file, or after the group when there is
                    // no input file. getNonDuplicateFileName picks a name not already used in that
                    // folder.
                    String shortName = FilenameUtils.getBaseName(inputFilename != null ? inputFilename.getName() : highestLevelGroup.name());
                    inputFilenameToConsider = RvUtilFile.getNonDuplicateFileName(shortName, userDir, ext);
                    File tempFolder = null;
                    RvGroupStructureNode gsNode = highestLevelGroup.getGroupStructureNode();
                    versionIdBinaryRV3D = RvSystemDef.get_Version_File_MSB();
                    internalFormatBinaryRV3D = "complete";
                    boolean bIncludeAttachedFiles = false;
                    RvExportOperation op = new RvExportOperation();
                    op.setBytes(bytes);
                    op.destination = inputFilenameToConsider;
                    op.tmpFolder = tempFolder;
                    op.internalFileFormat = internalFormatBinaryRV3D;
                    op.versionId = versionIdBinaryRV3D;
                    op.elem = highestLevelGroup;
                    op.isExportAttachedFiles = bIncludeAttachedFiles;
                    op.progressHandler = null;
                    op.m_bResetTransiantBufferStartIndex = true;
                    op.m_bForVR = false;
                    op.m_bCreateZipComment = false;

                    // An export failure is only logged. The transient data below is still
                    // registered with whatever bytes the export produced.
                    boolean bResult = op.export();

                    bytesBinaryRV3D = op.getBytes();

                    if (!bResult)
                        Rvlog.logger.error("Error while exporting group ' " + highestLevelGroup.name() + " ' into file ' " + inputFilenameToConsider + " ' : " + op.notif.createMessageReport());

                    // Item geometry is freed after the export, whether or not the export
                    // succeeded.
                    gsNode.forAllItemsRecursive(item -> item.freeUnecessaryGeometry());
                }
                else // take inputFile if content was kept
                {
                    bytesBinaryRV3D = bytes;
                    internalFormatBinaryRV3D = internalFormat;
                    versionIdBinaryRV3D = versionId;
                    // The user-to-project matrix is recorded only when the original bytes are
                    // kept. After an MSZ export it is not stored.
                    mtxUserToProjToRecord = mtxUserToProjMotor;
                }

                // Registration is keyed by the file actually recorded, which is the new MSZ file
                // when an export took place.
                data = project.getTransiantDataManager().getRegisteredData_createIfNeeded(inputFilenameToConsider);
                if(relatedData!=null)
                    data.metadataSet=new RvMetadataSet(relatedData.metadataSet);
                data.setPathFull(inputFilenameToConsider.toPath());
                data.format = inputFileFormatToConsider.getExtensionMain().getExt();
                data.fatherGroupId = (int) fatherGroupNode.id();
                data.setRootGroup(highestLevelGroup);
                data.rootGroupId = (int) highestLevelGroup.id();
                data.bOneSingleGroup = bOneSingleGroup;
                data.bReadOnly = bReadOnly;
                data.buffer = bytesBinaryRV3D;
                data.versionId = versionIdBinaryRV3D;
                data.internalFormat = internalFormatBinaryRV3D;
                // Autoload follows the read-only flag.
                data.setAutoload(bReadOnly);
                if (mtxUserToProjToRecord != null)
                    data.setMatUserToProjMotor(mtxUserToProjToRecord);
                highestLevelGroup.setRelatedTransiantData(data);

                if (bAddTransiantDataToProject)
                    project.addTransiantData(data, bWriteTransiantData);
            }
            // Read-only takes precedence. Read-only-deletable is set only for groups that are
            // neither read-only nor stored in the DB.
            if (bReadOnly == true)// store this file in readonly files
                highestLevelGroup.setCapabilityReadOnly(true);
            else
            if (bStoreInDB == false)
                highestLevelGroup.setCapabilityReadOnlyDeletable(true);

        }

        // In all cases (loaded independently or as a group in another one), do here the job for a group:
        // Colorimetry computing
        List<RvDEItemGroup> changedGroups = new ArrayList<>();

        // compileColor fills changedGroups. The list is only used by the color event fired when
        // the group is stored in the DB.
        highestLevelGroup.compileColor(changedGroups);

        highestLevelGroup.doneLoading();

        RvModel3DOctree modelOctree = highestLevelGroup.getRelatedGroupStructure()!=null
                                        ? highestLevelGroup.getRelatedGroupStructure().getModel3DOctree()
                                        : null;
        if (modelOctree!=null)
        {
            RvBoundingBox bb = highestLevelGroup.getBoundingBox();
            int nbItems = highestLevelGroup.nbItemsRecursive();
            boolean bValidBB = RvBoundingBox.isValid(bb);
            // Only a warning in the log. Example: with an octree tiny size of 0.001, more than
            // 1000 items whose bounding box is under 0.002 on every side get logged.
            if(bValidBB && nbItems>1000 && bb.lengthMax()<2.0*modelOctree.getTinySize())
            {
                // anormal import of a lot of items in a very small bounding box
                Rvlog.logger.error("Imported group contains "+nbItems+" items compacted in a very small bounding box (max dimension is "+bb.lengthMax()+")");
            }
        }
        

        // Notify the group structure
        RvGroupStructure groupStructure = highestLevelGroup.getRelatedGroupStructure();
        // Nothing is fired when the group has no group structure.
        if (bFireEventGroupAdded && (groupStructure != null))
        {
            RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.GROUP_ADDED, false).setNode(highestLevelGroup.getGroupStructureNode());

            groupStructure.fireEvent(e);
        }

        if (bStoreInDB && (groupStructure != null))
        {
            RvGroupStructureEvent e = new RvGroupStructureEvent(RvDEItemEvent.Type.GROUP_COLOR_MODIFIED, false).setConcernedGroups(changedGroups);
            groupStructure.fireEvent(e);
        }

        // Returns null whenever the group was not added to the DE or is stored in the DB. Only the
        // file-backed path creates data.
        return data;
    }

    /**
     * \brief Set the progress watcher.
     *
     * @param watcher the progress watcher
     **/
    public void setProgressWatcher(BiConsumer<Long, Long> watcher)
    {
        // A null watcher is replaced by the no-op one, so watchers set here are never null.
        if (watcher != null)
            m_progressWatcher = watcher;
        else
            m_progressWatcher = EMPTY_WATCHER;
    }

    /**
     * \brief Set the progress information to the progress watcher.<br>
     * To call for keeping trace of process when loading.<br>
     * Call {@linkplain BiConsumer#accept(Object, Object)} for the current progress watcher {@link #m_progressWatcher}, if not null.<br>
     *
     * @param nbAchieved achieved amount.
     * @param nbTotal estimated total amount.
     * @see #m_progressWatcher
     **/
    public void setProgress(Long nbAchieved, Long nbTotal)
    {
        // The field is protected and may be assigned directly, hence this check.
        if (m_progressWatcher != null)
            m_progressWatcher.accept(nbAchieved, nbTotal);
    }

    /**
     * To override : create geometry data for the group.<br>
     *
     * @param bCenterOnRelativeBoundingBox boolean
     **/
    public void createGeometryData(boolean bCenterOnRelativeBoundingBox)
    {
    }

}
