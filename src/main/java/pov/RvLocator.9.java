package pov;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import notifications.RvNotificationsManager;

import octree.RvPointCloud;
import org.jogamp.vecmath.AxisAngle4d;

import rv3D.NotNull;
import rv3D.Nullable;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.RvTranslation;
import util.RvUtilFile;
import util.components.popup.IRvMenuItem;
import util.gen.RvUtil;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.logging.Rvlog;
import util.picking.RvPickPointInfo;

public class RvLocator extends RvPointCloud {

    @Nullable
    private RvAppState m_appState;

    private void writePTXHeader(PrintWriter out, final int ptxWidth, final int ptxHeight, DecimalFormat ldf, String sep) {
        // PTX header: dimensions, scanner position and axes, then the 4x4 transform
        out.println(ptxWidth);
        out.println(ptxHeight);
        // Coordinates are written as (-x, z, y): Y and Z swap and X is negated. The axes are then
        // written in the order X, Z, Y, so the file's second axis is the internal Z.
        out.println(ldf.format(-this.position().x) + sep + ldf.format(this.position().z) + sep + ldf.format(this.position().y) + sep);
        out.println(ldf.format(-this.axisX().x) + sep + ldf.format(this.axisX().z) + sep + ldf.format(this.axisX().y) + sep);
        out.println(ldf.format(-this.axisZ().x) + sep + ldf.format(this.axisZ().z) + sep + ldf.format(this.axisZ().y) + sep);
        out.println(ldf.format(-this.axisY().x) + sep + ldf.format(this.axisY().z) + sep + ldf.format(this.axisY().y) + sep);
        // The 4x4 transform rows repeat the axes with a trailing 0 and the position with a
        // trailing 1, as homogeneous coordinates.
        out.println(ldf.format(-this.axisX().x) + sep + ldf.format(this.axisX().z) + sep + ldf.format(this.axisX().y) + sep + "0");
        out.println(ldf.format(-this.axisZ().x) + sep + ldf.format(this.axisZ().z) + sep + ldf.format(this.axisZ().y) + sep + "0");
        out.println(ldf.format(-this.axisY().x) + sep + ldf.format(this.axisY().z) + sep + ldf.format(this.axisY().y) + sep + "0");
        out.println(ldf.format(-this.position().x) + sep + ldf.format(this.position().z) + sep + ldf.format(this.position().y) + sep + "1");

    }


    /**
     * Gets the lines from locator file
     */
    @NotNull
    public List<String> readLocLines() {
        List<String> vLines = new ArrayList<>();
        File fileLoc = getPathLocFile().toFile();
        // A null or empty file gives an empty list. On a read error, the lines read before the
        // failure are returned.
        if (RvUtil.isNullOrEmpty(fileLoc)) {
            Rvlog.logger.error("Error in reading locator's file: " + this.toString());
            return vLines;
        }
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(fileLoc))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                vLines.add(line);
            }
        } catch (IOException ex) {
            Rvlog.logger.error("Error in reading file "+fileLoc+"\n" + Rvlog.toString(ex));
        }
        return vLines;
    }

    public static final String IMAGE_ROTATION = "IMAGE ROTATION";

    /**
     * Updates (or adds) im image rotation tag, as well as optionally
     * updates the north pole axis on other locator tags.
     *
     * @param fullMatrixUpdate - if <code>true</code> will also update the
     *                         north pole axis on other locator tags, if <code>false</code> will only
     *                         add/update the image rotation tag
     * @param imageDeltaRotation - the value written to the image rotation tag
     */
    protected void writeDeltaRotationInLines(@NotNull List<String> vLines, boolean fullMatrixUpdate, double imageDeltaRotation) {
        int i = 0;
        int indexImageRotationLine = -1; int indexPixelTypeLine = -1 ;
        for (String aLine : vLines) {
            // Lines without "::" are left unchanged. The value part keeps the leading space
            // written after "::".
            String[] tmpSplit = aLine.split("::");
            if (tmpSplit.length > 1) {
                switch (tmpSplit[0]) {
                    case IMAGE_ROTATION:
                        // If the tag appears several times, the last index wins and only that line
                        // is updated.
                        indexImageRotationLine = i;
                        break;
                    case "SCANNER POSITION":
                        if (fullMatrixUpdate) {
                            // String concatenation of a double always uses a dot but may switch to
                            // exponent form, such as 1.0E-4. The tag written by setNorthAngle uses
                            // DecimalFormat instead.
                            vLines.set(i, "SCANNER POSITION" + ":: " + (-this.position().x) + " " + this.position().z + " " + this.position().y);
                        }
                        break;
                    case "SCANNER AXIS X":
                        if (fullMatrixUpdate) {
                            vLines.set(i, "SCANNER AXIS X" + ":: " + (-this.axisX().x) + " " + this.axisX().z + " " + this.axisX().y);
                        }
                        break;
                    case "SCANNER AXIS Y":
                        if (fullMatrixUpdate) {
                            // The file's Y axis takes the internal Z axis and vice versa, with X
                            // negated, matching the position mapping; keep all four tags and the
                            // PTX header consistent.
                            vLines.set(i, "SCANNER AXIS Y" + ":: " + (-this.axisZ().x) + " " + this.axisZ().z + " " + this.axisZ().y);
                        }
                        break;
                    case "SCANNER AXIS Z":
                        if (fullMatrixUpdate) {
                            vLines.set(i, "SCANNER AXIS Z" + ":: " + (-this.axisY().x) + " " + this.axisY().z + " " + this.axisY().y);
                        }
                        break;
                    case "PIXEL TYPE":
                        indexPixelTypeLine = i; break;
                }

            }
            i++;
        }
        // The rotation tag is only inserted after the loop, because adding to the list while
        // iterating it would throw ConcurrentModificationException. It goes just before the PIXEL
        // TYPE line, pushing that line down, or at the end if there is none.
        if (indexImageRotationLine==-1)
        {  if (indexPixelTypeLine==-1)vLines.add(IMAGE_ROTATION + ":: " + imageDeltaRotation);
            else vLines.add(indexPixelTypeLine,IMAGE_ROTATION + ":: " + imageDeltaRotation);
            return;
        }
        vLines.set(indexImageRotationLine, IMAGE_ROTATION + ":: " + imageDeltaRotation);
    }

    protected void writeLocLines(List<String> theLines) {
        File fileLoc = getPathLocFile().toFile();
        // FileWriter truncates the file first. A write error is only logged.
        try (PrintWriter outLocator = new PrintWriter(new FileWriter(fileLoc))) {
            for (String aLine : theLines) {
                outLocator.println(aLine);
            }
        } catch (IOException e) {
            Rvlog.logger.error("Error writing delta rotation to file:\n\t" + fileLoc + "\n" + Rvlog.toString(e));
        }
    }



    public void overwriteDeltaRotationInFile(double imageDeltaRotation, boolean fullMatrixUpdate) {
        List<String> vLines = readLocLines();
        writeDeltaRotationInLines(vLines, fullMatrixUpdate, imageDeltaRotation);
        writeLocLines(vLines);
    }


    public void parseLocString(String sLocFile) {
        try (Scanner sc = new Scanner(sLocFile)) {
            int linecounter = 0;
            while (sc.hasNextLine()) {
                // Line numbers start at 0.
                setLocatorTag(new LocFileLine(sc.nextLine(), linecounter++));
            }
        }
    }


    @Nullable
    protected Path getPathFolderProjectRelative() {
        if (isIncomplete()) {
            return null;
        }
        // Without a site structure or project, or for external and virtual locators, the folder is
        // the locator file's parent, which may be null.
        if (siteStructurePov() == null || getRelatedProject()==null ||  isExternal() || isVirtual()) {
            // use locator file itself
            return RvUtil.defaultIfNull(getPathLocFile(), Path::getParent, null);
        }
        try {
            // relativize throws IllegalArgumentException when the two paths cannot be related,
            // such as on different roots. That case gives null.
            return getRelatedProject().getFullPathToDataFolder().relativize(getPathRootDir());
        } catch (IllegalArgumentException e) {
            Rvlog.logger.warn("Cannot relativize external path " + getPathRootDir());
            return null;
        }
    }


    public double getNorthAngleFromDir(@NotNull Vectors.Vector3d clickedDirectionInDataSystem) {
        // Get clicked direction relative to scanner
        Vectors.Vector3d relativeDirection = fromDataToImageSystem(clickedDirectionInDataSystem);

        // compute actual angle phi
        Points.Point2d pickedPointSpherical = getSphericalCoordinates(relativeDirection, Math.PI / 2);
        double fAngleClicked = pickedPointSpherical.x;
        // The north angle is the negated azimuth of the clicked direction in the image system.
        double fAngle = -fAngleClicked;
        return fAngle;
    }


    public boolean setNorthAngle(Object obj) {
        double fAngle;
        if (obj instanceof RvPickPointInfo) {
            RvPickPointInfo ptInfo = (RvPickPointInfo) obj;
            var ray = ptInfo.getPickRay();
            if (ray == null) {
                Rvlog.logger.error("Null pick ray for north direction!");
                return false;
            }
            fAngle = getNorthAngleFromDir(ray.clickedDirection);
        } else if (obj instanceof Tuple3) {
            // set normal as north dir
            Points.Point3d ptCommon = ((Tuple3)obj).toPoint3d();
            Points.Point3d ptData = RvProjectManager.getPoint(ptCommon, null, getRelatedProject());
            Points.Point3d ptEye = getCenter();

            Vectors.Vector3d vNorth = RvUtilGeom.vecteur(ptEye, ptData);
            fAngle = getNorthAngleFromDir(vNorth);
        } else {
            // Only pick infos and tuples are accepted. Anything else returns false.
            return false;
        }
        return setNorthAngle(fAngle);
    }


    /**
     * Set the angle for the north of the scan, stored as the image rotation of this locator.
     *
     * @param imageRotation the north angle
     */
    public boolean setNorthAngle(double imageRotation) {
        // Only UHD locators store a north angle. Other locators return false with nothing changed.
        if (!isUHD()) {
            return false;
        }
        RvLocator locScan = getStandardVersion();
        if (locScan != null) {
            // Compensate for the rotation of the standard version
            AxisAngle4d angles = RvMatrixTransformation.getAxisAngle(locScan.matDepthToData());
            // Twice the standard version's rotation angle is removed. For example, a standard
            // angle of 0.1 rad and an input of 1.0 store 0.8.
            imageRotation -= 2 * angles.angle;
        }
        boolean bRes = setValue(LocatorProperty.IMAGE_ROTATION, (double) imageRotation, true);
        // The matrices are recomputed before app state is told that the locator matrix changed, so
        // listeners see the new rotation.
        calcMatrices();
        if (m_appState != null) {
            m_appState.processChangeInApplication(RvAppState.OperationType.LOCATOR_MATRIX_MODIFIED, this);
        }

        //Update the image rotation tag of the locator
        java.text.DecimalFormat df6 = new java.text.DecimalFormat("#.######");
        String dstr = df6.format(getValue(LocatorProperty.IMAGE_ROTATION));
        // ensure a dot as decimal separator
        dstr = dstr.replace(",", ".");
        Update_Locator_Tag("IMAGE ROTATION", dstr);

        String sText = bRes ?
                RvTranslation.getString("ContextualMenuManager.ttc.pickedNorthDir", getName(), dstr) : "Failed to set north direction";
        RvNotificationsManager.createNotif(sText, "Image Rotation", null);
        return bRes;
    }

    public boolean isPacked() {
        return getPack().isPacked();
    }

    public void refreshLocPath() {
        this.setPathLocFile(calcPathLocFile());
    }

    /**
     * @return null if no destination can be computed, {@link RvUtilFile#PATH_EMPTY} if already in the good folder,
     * or a new path to move the loc to
     */
    @Nullable
    public Path needsToMoveTo() {
        Path pathLocDest = calcPathLocFile();
        if (pathLocDest==null) return null;
        return pathLocDest.equals(this.getPathLocFile()) ? RvUtilFile.PATH_EMPTY : pathLocDest;
    }

    @Override
    public Object invoke(String name, String... params) {
        return null;
    }

    @Override
    public Collection<IRvMenuItem> getContextualMenuItems(Object fromThisComponent) {
        return null;
    }
}
