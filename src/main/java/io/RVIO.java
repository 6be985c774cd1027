package io;

import app.de.RvDE;
import app.group.RvGroupStructure;

import io.files.RvExportOperation;
import io.files.RvImportOperation;

import java.nio.file.Path;

public class RVIO {
    /**
     * Creates a read-only importer with a new group structure.
     * @param path file to import
     * @return RvImportOperation to run.
     */
    public static RvImportOperation loaderFor(final Path path) {
        final RvImportOperation importOperation = new RvImportOperation(path.toFile());
        initializeWithDE(importOperation, null);
        return importOperation;
    }
    /**
     * The given RvDE may be null. If not null, the importer uses the group structure of the DE.
     * @param path file to import
     * @param deTarget (null for creating a new group structure)
     * @return RvImportOperation to run.
     */
    public static RvImportOperation loaderFor(final Path path, final RvDE deTarget) {
        final RvImportOperation importOperation = new RvImportOperation(path.toFile());
        initializeWithDE(importOperation, deTarget);
        return importOperation;
    }



    /**
     * The imported data is placed below the root of the given structure.
     * @param path file to import
     * @param structure group structure whose root becomes the father node
     * @return RvImportOperation to run.
     */
    public static RvImportOperation loaderFor(final Path path, final RvGroupStructure structure) {
        final RvImportOperation importOperation = new RvImportOperation(path.toFile());
        initializeWithStructure(importOperation, structure);
        return importOperation;
    }

    public static RvImportOperation emptyLoader() {
        final RvImportOperation importOperation = new RvImportOperation();
        initializeWithDE(importOperation, null);
        return importOperation;
    }
    private static void initializeWithDE(final RvImportOperation importer, final RvDE theDE) {
        RvGroupStructure structure;
        if (theDE == null) {
            structure = new RvGroupStructure(false, null);
        } else {
            structure = theDE.getGroupStructure();
        }
        initializeWithStructure(importer, structure);
    }

    private static void initializeWithStructure(final RvImportOperation importer, final RvGroupStructure structure) {
        importer.setFatherGroupNode(structure.root());
        importer.setStoreInDB(false);
        importer.setShowInViews(false, false, false);
        importer.setReadOnly(true);
        importer.setEmbedInFilenamedGroup(false);

        importer.setAddTransientDataToProject(true);
        importer.setWriteTransientData(false);


        importer.setAddToDE(false);
    }

    private RVIO() {
        // prevent instantiation
    }

    public static RvExportOperation emptyExporter() {
        final RvExportOperation exportOperation = new RvExportOperation();
        initialize(exportOperation);
        return exportOperation;
    }

    private static void initialize(final RvExportOperation exportOperation) {

    }
}
