/*
 * Imports locators from a CSV file into the project's site structure. Each setter stores its value
 * and rebuilds a status log through updateLog. That log is pushed through setLog, which fires a
 * change on the LOG property so the form shows whether the import is ready. validate parses the
 * CSV and rejects the whole batch if any locator already exists. Otherwise it adds every locator
 * under its level node, compiles the structure, then attaches to each node a plan image found by
 * the node's name.
 */
package app.project;

import app.site.RvSiteStructure;
import app.site.RvSiteStructureNode;

import io.util.RvUtilFormat;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import notifications.NullNotification;

import pov.RvLocatorHelper;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.ImageFileExt;
import util.logging.Rvlog;

/**
 * Utility class that handles the import of locators through Comma-Separated-Values
 *
 */
public class LocatorImporterCSV extends ImporterCSV {

    /**
     * Null only through the no-argument constructor; validate then returns false before touching
     * any file.
     */
    @Nullable
    private final RvProject m_project;
    /**
     * When null, validate uses the CSV path instead. When it names an existing file rather than a
     * folder, that file's parent is used.
     */
    private Path m_pathToUHDImages;
    /**
     * When null or empty by RvUtil.isNullOrEmpty, validate looks for plan images in the resolved
     * UHD folder.
     */
    private Path m_pathToPlanImages;
    private boolean m_hasHeader = true;
    /**
     * The constructor takes index 4 as the log property, so reordering these entries changes which
     * property receives log change events.
     */
    private IProperty[] m_properties = new IProperty[]{
            IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "CSV_PATH", ImporterCSV::getPathToCSV, ImporterCSV::setPathToCSV, p -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "UHD_PATH", LocatorImporterCSV::getPathToUHDImages, LocatorImporterCSV::setPathToUHDImages, p -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.PATH, "PLAN_PATH", LocatorImporterCSV::getPathToPlanImages, LocatorImporterCSV::setPathToPlanImages, p -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.BOOLEAN, "HAS_HEADER", LocatorImporterCSV::hasHeader, LocatorImporterCSV::setHasHeader, p -> IProperty.EditableState.ENABLED),
            IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING_LOG, "LOG", ImporterCSV::getLog, LocatorImporterCSV::setLog, p -> IProperty.EditableState.ENABLED)
    };

    private @NotNull IProperty m_logger;

    //region init
    LocatorImporterCSV(@Nullable RvProject project) {
        super();
        m_project = project;
        // Set before updateLog, because updateLog ends in setLog, which dispatches its change on
        // m_logger.
        m_logger = m_properties[4];
        updateLog();
    }

    public LocatorImporterCSV() {
        this(null);
    }

    public Path getPathToUHDImages() {
        return m_pathToUHDImages;
    }

    /**
     * Always returns true; every change refreshes the status log. The same holds for the other two
     * setters.
     */
    public boolean setPathToUHDImages(Path pathToUHDImages) {
        m_pathToUHDImages = pathToUHDImages;
        updateLog();
        return true;
    }

    public Path getPathToPlanImages() {
        return m_pathToPlanImages;
    }

    public boolean setPathToPlanImages(Path pathToPlanImages) {
        m_pathToPlanImages = pathToPlanImages;
        updateLog();
        return true;
    }

    public boolean hasHeader() {
        return m_hasHeader;
    }

    public boolean setHasHeader(boolean hasHeader) {
        m_hasHeader = hasHeader;
        updateLog();
        return true;
    }

    @Override
    public boolean setLog(String sMessage) {
        // The old text is kept so the change event carries the previous value after super.setLog
        // replaces m_log.
        String logOld = m_log;
        super.setLog(sMessage);
        dispatchPropertyChange(m_logger, logOld);
        return true;
    }

    // endregion

    @Override
    protected boolean validate() {
        try {
            if (m_project == null) {
                return false;
            }
            Path pathToCSV = getPathToCSV();
            Path uhdFolder = RvUtil.defaultIfNull(getPathToUHDImages(), pathToCSV);
            // Example: with no UHD path and a CSV at /data/locs.csv, uhdFolder is that file,
            // isFile is true, and /data is used.
            Path pathToUHDImages = uhdFolder != null && uhdFolder.toFile().isFile() ? uhdFolder.getParent() : uhdFolder;
            List<RvLocatorHelper.LocatorCreationData> list = RvLocatorHelper.parseCSV(pathToCSV, hasHeader(), pathToUHDImages);
            RvSiteStructure ss = m_project.getRelatedSiteStructure();
            // Runs before any addition, so one already-present locator leaves the structure
            // untouched.
            checkForDuplicates(list, ss);
            for (RvLocatorHelper.LocatorCreationData data : list) {
                // The first row with a given level creates its node; later rows with the same
                // level reuse it.
                RvSiteStructureNode node = ss.getOrCreateLevelNode(data.level);
                ss.addLocatorNew(data.locator, node, false, NullNotification.NULL);
            }

            // Runs once, after all locators are added and before plan images are looked up.
            ss.compile(true);

            ss.getRoot().forAllChildrenRecursive(node -> {
                Path pathToPlanImages = RvUtil.isNullOrEmpty(m_pathToPlanImages) ? pathToUHDImages : m_pathToPlanImages;
                // Example: folder /data and node "L2" give /data/L2, which is checked for an
                // existing PNG or JPG image.
                pathToPlanImages = pathToPlanImages.resolve(node.name());

                File filePlanImage = RvUtilFile.getFirstExistingFile(pathToPlanImages.toFile(), false, ImageFileExt.PNG, ImageFileExt.JPG);
                if (filePlanImage != null) {
                    node.mainGeoRef().setPathMapImage(filePlanImage.toPath(), node);
                }
                // Returning true keeps the recursive walk going over all descendants.
                return true;
            });

            return true;
        } catch (IOException e) {
            Rvlog.logger.error(e.getMessage());
            // The message, which may list duplicates, replaces the status log so the user can read
            // why nothing was imported.
            setLog(e.getMessage());
            return false;
        }
    }

    /**
     * Example: if locators A and B already exist, it throws with "locator A is already present"
     * and "locator B is already present" on separate lines.
     */
    private void checkForDuplicates(List<RvLocatorHelper.LocatorCreationData> list, RvSiteStructure ss) throws IOException {
        List<String> duplicates = list.stream().filter(data -> {
            return ss.hasLocator(data.locator.getPathLocFile());
        }).map(data -> "locator " + data.locator.name() + " is already present").collect(Collectors.toList());
        if (!RvUtil.isNullOrEmpty(duplicates)) {
            throw new IOException(String.join("\n", duplicates));
        }
    }

    @Override
    protected void updateLog() {
        List<RvTranslation> list = new ArrayList<>();
        // The ready branch reports the header mode and any UHD fallback. The fallback folder it
        // names matches the one validate will use.
        if (canValidate()) {
            if (hasHeader()) {
                list.add(new RvTranslation("Project.CSVImporter.logHasHeader"));
            } else {
                list.add(new RvTranslation("Project.CSVImporter.logHasNoHeader"));
            }

            if (m_pathToUHDImages == null) {
                list.add(new RvTranslation("Project.CSVImporter.noUHDPath", m_pathToUHDImages));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", m_pathToCSV.getParent()));
            } else if (!m_pathToUHDImages.toFile().exists()) {
                list.add(new RvTranslation("Project.CSVImporter.badUHDPath", m_pathToUHDImages));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", m_pathToCSV.getParent()));
            } else if (!m_pathToUHDImages.toFile().isDirectory()) {
                list.add(new RvTranslation("Project.CSVImporter.badUHDPath", m_pathToUHDImages));
                list.add(new RvTranslation("Project.CSVImporter.uhdReplacement", m_pathToUHDImages.getParent()));
            }

            list.add(new RvTranslation("Project.CSVImporter.ready"));
        } else {
            // Reports a missing CSV path first, otherwise a wrong extension; "not ready" is always
            // appended.
            if (!hasCSV()) {
                list.add(new RvTranslation("Project.CSVImporter.noCSVPath", m_pathToCSV));
            } else if (!RvUtilFormat.EXT_CSV.isFileExtension(m_pathToCSV)) {
                list.add(new RvTranslation("Project.CSVImporter.badCSVPath", m_pathToCSV));
            }
            list.add(new RvTranslation("Project.CSVImporter.notReady"));
        }

        // All messages are joined by newlines into one string, so a single change event is fired.
        setLog(list.stream().map(RvTranslation::toString).collect(Collectors.joining("\n")));
    }

    @Override
    public Stream<IProperty> getAllPropertiesStream() {
        return Stream.of(m_properties);
    }

    @Override
    public String contextDependentType() {
        return "Project.CSVImporter";
    }

    @Override
    protected String getTitleTranslateID() {
        return "Project.CSVImporter.windowTitle";
    }
}
