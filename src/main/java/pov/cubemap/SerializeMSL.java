/*
 * Converts between a legacy .loc locator and a packed MSL structure, choosing the direction from
 * the source. A .loc source is concatenated into an MSL pack and then a .loc file for it is
 * written; a packed source has its image entries extracted into a folder. packOrUnpack works out
 * any missing destination and prepares the output folder. It then calls createSerializers and, for
 * .loc input, overwriteLocFileForMSL, returning 0 or a negative code for the stage that failed.
 * Source, destination and the resulting serializer are kept in fields set by packOrUnpack.
 */
package pov.cubemap;

import app.ITreeNode;
import app.MslNode;

import java.io.File;
import java.nio.file.Path;

import pov.RvLocator;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.indexation.ImageResourcePayload;
import util.indexation.PackMslPayload;
import util.indexation.RvLocatorSerializer;
import util.indexation.RvSpatialIndexingPointGroupFormat;
import util.logging.Rvlog;

/** Converts a legacy .loc locator to MSL, or extracts the images of an MSL pack. */
public class SerializeMSL {

    public static final String IMG_MSL = "IMG_MSL";

    /**
     * Return codes of packOrUnpack: 0 for success, a distinct negative value for each failing
     * stage.
     */
    private static final int SUCCCESS = 0, ERROR_DATA_CREATION_FAILED = -1,
    ERROR_WRITING_TO_FILE_FAILED = -2, ERROR_INVALID_SOURCE = -3,
    ERROR_CREATE_OUT_DIR = -4;

    private RvLocatorSerializer m_serDest;
    private File m_fileSource, m_fileDest;

    //
    // MAIN
    //

    /** Pack or unpack a MSL structure or locator.
     * @param args [0]=src, [1]=dest */
    @Deprecated
    public static void main(String...args) {
        if (args.length < 2)
            throw new IllegalArgumentException("Must specify a valid source! Either .loc file or a folder containing MSL structure file(s)");
        String sSrc = args[0], sDest = args[1];
        if (RvUtil.isNullOrEmpty(sSrc))
            throw new IllegalArgumentException("Must specify non-empty arguments.");

        SerializeMSL job = new SerializeMSL();
        job.packOrUnpack(new File(sSrc), (sDest==null? null : new File(sDest)));
    }

    //
    // ALGORITHMS
    //

    public int packOrUnpack(File fileSource, File fileDest) {
        // The fields are set first because getPathLocOutImg and the later steps read m_fileDest.
        m_fileSource=fileSource; m_fileDest=fileDest;

        // did they specify a *.loc? or MSL
        boolean bLocInput = RvLocator.EXT_LOCATORPLAIN.isFileExtension(m_fileSource),
                bMslInput = RvLocatorSerializer.isPacked(m_fileSource);
        // A source that is neither a .loc file nor a packed structure stops the job before
        // anything is written.
        if (!bLocInput && !bMslInput) {
            Rvlog.logger.error("An invalid source path was given must be an existing MSL/MSS file or a folder containing legacy .loc file(s) (searches recursively):\n"
                    + fileSource);
            return ERROR_INVALID_SOURCE;
        }

        // what is the dest path then?
        Path pathMslOut=null;
        // With no destination given, a packed directory gets <dir>/<dirname>.loc as its
        // destination, with images in IMG_MSL inside that directory. A packed file sends its
        // images to IMG_MSL beside it, and that folder becomes the destination.
        if ( RvUtil.isNullOrEmpty(m_fileDest) ) {
            // The .loc check wins: a source matching both tests is handled as .loc input.
            if (!bLocInput) {
                if (m_fileSource.isDirectory()) {
                    m_fileDest = m_fileSource.toPath().resolve(m_fileSource.getName() + RvLocator.EXT_LOCATORPLAIN.getDotExt())
                            .toFile();
                    pathMslOut = getPathLocOutImg();
                }
                else { // images go to IMG_MSL next to the source file
                    m_fileDest= m_fileSource;
                    pathMslOut = getPathLocOutImg();
                    m_fileDest = pathMslOut.toFile();
                }
            }
            else if (bLocInput) { // a .loc source writes into its parent directory
                // A .loc source with no destination writes into its own parent directory.
                m_fileDest = m_fileSource.toPath().getParent().toFile();
            }
        }
        else {
            // With an explicit destination, a .loc source is backed up once before conversion.
            if (bLocInput)
                RvUtilFile.ensureBackupExistsOnce(m_fileSource, true);
            else if (bMslInput) {
                // A destination with an extension places the images in IMG_MSL beside it; one
                // without an extension is used as the image folder itself.
                if (!IRvFileExt.RvFileExt.EMPTY.isFileExtension(m_fileDest))
                    pathMslOut = getPathLocOutImg();
                else
                    pathMslOut = m_fileDest.toPath();
            }
        }
        // The folder is prepared only when images will be extracted; failing to prepare it returns
        // -4.
        if (pathMslOut!=null && !RvUtilFile.ensureEmptyDirectory(pathMslOut, false))
            return ERROR_CREATE_OUT_DIR;

        Rvlog.logger.debug("\n    Input: "+m_fileSource+"\n    Output:" + m_fileDest );

        if (!createSerializers(bLocInput, pathMslOut))
            return ERROR_DATA_CREATION_FAILED;

        // The new .loc file is written only for .loc input, after the concatenation has succeeded.
        if (bLocInput && !overwriteLocFileForMSL())
            return ERROR_WRITING_TO_FILE_FAILED;

        return SUCCCESS;
    }

    /**
     * For example, a destination of /data/pack.msl yields /data/IMG_MSL.
     */
    public Path getPathLocOutImg() {
        // The path is made absolute first, because getParent returns null for a bare name.
        return m_fileDest.toPath().toAbsolutePath().getParent().resolve(IMG_MSL);
    }


    protected boolean overwriteLocFileForMSL() {
        // Reads the locator from the direct-child node of the new serializer's table of contents,
        // so createSerializers must have set m_serDest first.
        PackMslPayload nodePack = MslNode.getLocNode(
                m_serDest.getTocOrCreate().getNodeMsl(),
                ITreeNode.SearchStyle.CHILD_DIRECT);
        // A missing node or locator makes packOrUnpack return -2.
        if (nodePack == null || nodePack.getLocator() == null)
            return false;
        else
            return RvLocatorSerializer.writeLocFileForMSL(nodePack.getLocator(), m_fileDest.toPath().getParent());
    }

    /** Converts a legacy .loc source to MSL, or extracts the images of an MSL source to the image folder made ready for them. */
    private boolean createSerializers(boolean bLocInput, Path pathTopDest) {
        if (bLocInput) {
            // Reads the legacy source and targets the destination path for the concatenated pack.
            RvLocatorSerializer serSrc = new RvLocatorSerializer(m_fileDest.toPath(),
                    m_fileSource.toPath(), null, true, RvSpatialIndexingPointGroupFormat.LOCATOR_LEGACY );
            m_serDest = RvLocatorSerializer.createConcatSerializerFromLegacy(serSrc, m_fileDest.toPath());
            return m_serDest.startConcat(null);
        }
        else {
            // Made absolute and normalized so that the containment check below compares like with
            // like.
            final Path pathTopDestAbs = pathTopDest.toAbsolutePath().normalize();
            RvLocatorSerializer serSrc = new RvLocatorSerializer(m_fileSource.toPath(), null,
                    null, false, RvSpatialIndexingPointGroupFormat.LOCATOR_V1);
            if (!serSrc.buildFromFile()) return false;

            final MslNode nodeRoot = serSrc.getRoot();
            Rvlog.logger.debug(nodeRoot.toStringRecursive());
            nodeRoot.forAllChildrenRecursive(n -> {
                if (n.getPayload() instanceof ImageResourcePayload) {
                    @SuppressWarnings("unchecked") ImageResourcePayload nodeFile = (ImageResourcePayload) n.getPayload();
                    // Light entries are skipped and not extracted.
                    if ( nodeFile.isLight() ) return;
                    String sFileName = nodeFile.getKeyLoc().toString().trim() + nodeFile.getExtFile().getDotExt();
                    Path pathFileDest = pathTopDestAbs.resolve(sFileName).normalize();
                    // Names that resolve outside the output folder or to the folder itself are
                    // logged and skipped; for example, "../x.jpg" is not written.
                    if (!pathFileDest.startsWith(pathTopDestAbs) || pathFileDest.equals(pathTopDestAbs)) {
                        Rvlog.logger.error("Skipping pack entry outside the output folder:\n" + sFileName);
                        return;
                    }
                    File fileDest = pathFileDest.toFile();
                    nodeFile.extractToFile(fileDest);
                }});

            // Reaching the end of the walk counts as success; skipped entries do not fail the job.
            return true;
        }
    }
}
