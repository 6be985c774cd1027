package app.deitem;
import algo.primitives.RvAlgoSegment;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.de.RvDEBase;
import app.de.RvDEElement;
import app.project.RvProject;
import app.site.RvSiteStructure;
import app.site.RvTransformations;

import decision.IRvFilterable;
import io.project.IRvProject;
import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import octree.IRvOctreeComponent;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import pov.RvPov;

import properties.IProperty;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;
import util.RvTranslation;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.config.RvConfiguration;
import util.config.RvCustomProperty;
import util.gen.RvUtil;
import util.geom.IRvCoordinateSystem;
import util.geom.RvMatrixTransformation;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvOverlayCommentHandler;
import util.graphics.RvUtilJava2D;

import view.gen.RvCanvas3D;
import view.pov.IRvMenuProvider;

/**
 * Base for drawable items: parses and exports their description, draws pivots and overlay
 * comments, and maps hovered overlay indices, where comment-handler vertices come first and pivots
 * are offset by 1000.
 */
public abstract class RvDEItem extends RvDEElement implements
  IRvFilterable, IRvTableDisplayable,IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent
{
  /**********************************
   *        ATTRIBUTS 
   *************************************/
  
  /**
   * Whether pivots are drawn in the overlays
   */
  public static boolean displayPivots = true;

  /**********************************
   *     OVERLAYS / DISPLAY  *
   *************************************/
  /**
   * Color overriding the default color of the item (may be null)
   */
  @Nullable
  protected Color m_overrideColor = null;
  
  /**
   * Overlay comment
   */
  protected RvOverlayCommentHandler m_commentHandler = null;

  
  /* ***********************************************************************************************
   * ****************** *
   * STATIC FIELDS * *
   *********************************************************************************************** */
  
  protected final static Map<IProperty,String> FIELD_NAMES;
  
  /**
   * Splits the description lines into display info and specific fields info.
   * 
   * @param description
   * @param displayInfo
   * @param specificFieldsInfo
   */
  protected final void dispatchInfo(String description,
                                    List<String> displayInfo,
                                    List<String> specificFieldsInfo)
  {
    // Both output lists are cleared first, so the caller's previous contents are lost.
    displayInfo.clear();
    specificFieldsInfo.clear();
    String[] lines = description.split("\n");
    
    // Once GEOMDESCRIPTION is open, every line, display tags included, goes to the specific fields
    // until GEOMDESCRIPTION_END, so geometry data may reuse these tag names.
    boolean bInsideOverlayCommentHandlerDescription = false;
    boolean bInsideGeomDescription = false;
    for (String line : lines)
    {
      String[] tmpSplit = line.split("::");
      String tag = tmpSplit[0].trim();
      switch (tag)
      {
      case "OVERLAY_COMMENT_HANDLER":
        if (!bInsideGeomDescription)
        {
          displayInfo.add(line);
          bInsideOverlayCommentHandlerDescription = true;
        }
        break;
        
      case "OVERLAY_COMMENT_HANDLER_END":
        if (!bInsideGeomDescription)
        {
          displayInfo.add(line);
          bInsideOverlayCommentHandlerDescription = false;
        }
        break;
        
      case "COLOR":
      case "TRANSPARENCY":
      case "DISPLAY_OVERLAY_NAME":
      case "DISPLAY_OVERLAY_COMMENTS":
        if (!bInsideGeomDescription)
          displayInfo.add(line);
        break;
        
      case "GEOMDESCRIPTION":
        specificFieldsInfo.add(line);
        bInsideGeomDescription = true;
        break;
        
      case "GEOMDESCRIPTION_END":
        specificFieldsInfo.add(line);
        bInsideGeomDescription = false;
        break;
        
      default:
        // Untagged lines inside an OVERLAY_COMMENT_HANDLER section belong to the handler; all
        // other untagged lines count as specific fields.
        if (bInsideOverlayCommentHandlerDescription)
          displayInfo.add(line);
        else
          specificFieldsInfo.add(line);
      }  
    }
  }
  
  /**
   * Applies the display fields found in the given description lines.
   * 
   * @param lines
   */
  private final void instantiateDisplayInfoWithThisDescription(List<String> lines)
  {
    String overlayCommentHandlerDescription = "";
    List<String> geomDescription = new ArrayList<String>();
    boolean bInsideOverlayCommentHandlerDescription = false;
    boolean bInsideGeomDescription = false;
    
    for (String line : lines)
    {
      String[] tmpSplit = line.split("::");
      String tag = tmpSplit[0];
      String dataStr = "";
      // A line with no data or with more than one "::" leaves dataStr empty, and the numeric cases
      // below then throw NumberFormatException.
      if(tmpSplit.length==2)
        dataStr = tmpSplit[1];
      switch (tag)
      {
      case "OVERLAY_COMMENT_HANDLER": 
        if (!bInsideGeomDescription)
          bInsideOverlayCommentHandlerDescription = true;
        break;
        
      case "OVERLAY_COMMENT_HANDLER_END":
        if (!bInsideGeomDescription)
          bInsideOverlayCommentHandlerDescription = false;
        break;
        
      case "COLOR":
        // Expects three integers separated by single spaces, e.g. "COLOR::255 128 0" gives
        // Color(255,128,0); doubled spaces give an empty token that fails to parse, and values
        // outside 0..255 make Color throw IllegalArgumentException.
        String[] strSplit = dataStr.trim().split(" ");
        int r = Integer.parseInt(strSplit[0].trim());
        int g = Integer.parseInt(strSplit[1].trim());
        int b = Integer.parseInt(strSplit[2].trim());
        
        m_overrideColor = new Color(r, g, b);
        break;
        
      case "TRANSPARENCY":
        setTransparency(Float.parseFloat(dataStr.trim()), false);
        break;
        
      case "DISPLAY_OVERLAY_NAME":
        // Only the value 1 turns the flag on; any other integer turns it off.
        if ( Integer.parseInt( dataStr.trim() ) == 1 )
          setDisplayOverlayName(true,false, false);
        else
          setDisplayOverlayName(false,false, false);
        break;
       
      case "DISPLAY_OVERLAY_COMMENTS":
        if ( Integer.parseInt( dataStr.trim() ) == 1 )
          setDisplayOverlayComments(true,false, false);
        else
          setDisplayOverlayComments(false,false, false);
        break;

      case "GEOMDESCRIPTION":
        bInsideGeomDescription = true;
        break;
        
      case "GEOMDESCRIPTION_END":
        bInsideGeomDescription = false;
        break;
        
      default:
        // Each handler line is prefixed with a newline, so two lines "a", "b" give "\na\nb"; the
        // section markers themselves are not included, and with no section the description stays
        // empty.
        if (bInsideOverlayCommentHandlerDescription)
          overlayCommentHandlerDescription += "\n" + line;
        else if(bInsideGeomDescription)
          geomDescription.add(line);
      }
      
    }
    
    // Called even when no handler section was found, with an empty description.
    instantiateOverlayCommentHandlerWithThisDescription(
      overlayCommentHandlerDescription
    );
  }
  
  
  /**
   * Provides specific instantiation.
   * 
   * @param geomDescription
   * @param csProjet
   */
  public abstract void instantiateInnerFieldsWithThisDescription(
    List<String> geomDescription,
    RvSiteStructure csProjet
  );

  /* ***********************************************************************************************
   ********************* *
   * EXPORT CSV (exportAsCSV, getHeaderCSV) * *
   *********************************************************************************************** */


  /**
   * Writes the CSV row of this item, unless the header is empty.
   */
  public void exportAsCSV(
    BufferedWriter writerCSV,
    Map<IProperty,String> vHeader
  )
    throws IOException
  {
    // A null or empty header writes nothing, not even the row.
    if (RvUtil.isNullOrEmpty(vHeader))
      return;
    String sRow = exportToLineCSV();
    writerCSV.write(sRow);
  }

  public boolean canExportAsTXT()
  {
    return false;
  }

  /**
   * Export face in TXT format. Default method provided.
   * 
   * @param writerTXT
   * @throws IOException
   */
  public void exportItemTXT(BufferedWriter writerTXT)
    throws IOException
  {
    exportHeaderTXT(writerTXT);
    exportBodyTXT(writerTXT);
    exportFooterTXT(writerTXT);
  }

  public void exportHeaderTXT(BufferedWriter writerTXT)
    throws IOException
  {
    writerTXT.write(
      "#" + getPath(true) + "\n"
    );
  }

  public void exportBodyTXT(BufferedWriter writerTXT)
    throws IOException
  {
    // Newlines are flattened to spaces so the notes stay on one $NOTES line; empty notes write no
    // line at all.
    String sNotes = comments().replace("\n", " ");
    if (!sNotes.isEmpty())
      writerTXT.write("$NOTES=" + sNotes + "\n");
  }

  public void exportFooterTXT(BufferedWriter writerTXT)
    throws IOException
  {
    List<RvCustomProperty> vPropsCustom = RvCustomProperty.getList();
    for (RvCustomProperty prop : vPropsCustom)
    {
      String sKey = prop.getKey();
      Object value = prop.getValue(this);
      // Affiche NULL si la valeur de la propriété est nulle
      String sValue = (value == null) ? "NULL" : value.toString();
      writerTXT.write(
        "$"  +  sKey
        + RvConfiguration.KEY_EQUALS
        + sValue
        + RvConfiguration.DELIM_LINE
      );
    }
    // The extra line delimiter leaves an empty line that closes this item's block.
    writerTXT.write(RvConfiguration.DELIM_LINE);
  }

  public boolean canExportAsCirce()
  {
    return false;
  }

  /**
   * Export face in CIRCE format. Default method provided.
   * 
   * @param writerCirce
   * @throws IOException
   */
  public void exportItemCirce(BufferedWriter writerCirce)
    throws IOException
  {
    // The CIRCE export reuses the TXT header and footer; only the body differs.
    exportHeaderTXT(writerCirce);
    exportBodyCirce(writerCirce);
    exportFooterTXT(writerCirce);
  }

  protected void exportBodyCirce(BufferedWriter writerCirce)
    throws IOException
  {
    // Nothing to do here
  }

  /* ************************************************************************************** */
  /* ***************************** getHeadersCSV/FIELD_NAMES ******************************* */
  /* ************************************************************************************** */

  /**
   * Implémente la méthode de IRvFilterable : FIELD_NAMES suivis des propriétés personnalisées.
   */
  @Override
  public Map<IProperty,String> getHeadersCSV()
  {
    // Copies FIELD_NAMES so the static map is never modified; the LinkedHashMap keeps its order,
    // with custom properties appended after it.
    Map<IProperty,String> vValues = new LinkedHashMap<>(RvDEItem.FIELD_NAMES);
    return getCustomHeadersCSV(vValues);
  }

  /**
   * Ajoute les headers des propriétés personnalisées
   * 
   * @param vValues
   * @return
   */
  protected Map<IProperty,String> getCustomHeadersCSV(Map<IProperty,String> vValues)
  {
    // Custom properties are added in list order; one already present as a key keeps its position
    // and gets the new name.
    List<RvCustomProperty> vPropsCustom = RvCustomProperty.getList();
    for (RvCustomProperty prop : vPropsCustom)
      vValues.put(prop, prop.getNameScriptable());
    return vValues;
  }
  
  /**
   * Adds all attributes to the map string
   * 
   * @param mValues
   */
  private void addAttributesToMapString(Map<IProperty,String> mValues)
  {
    List<RvCustomProperty> vPropsCustom = RvCustomProperty.getList();
    for (RvCustomProperty prop : vPropsCustom)
    {
      Object value = prop.getValue(this);
      // Null values become "NULL", matching the TXT footer.
      mValues.put(prop, (value == null) ? "NULL" : value.toString());
    }
  }
  
  /**
   * Uses getCenter() method. Si le calcul du center est impossible, rien n'est ajouté.
   * 
   * @param vValues
   */
  protected void addCenterToLineCSV(Map<IProperty,String> vValues)
  {
    // No center means no CENTER_X/Y/Z columns, so rows may hold fewer columns than the header.
    Points.Point3f pMotor = getCenter();
    if (pMotor == null)
      return;

    // Conversion données -> natif
    Points.Point3d pt = getRelatedProject().getCopyDataToNatif(pMotor, true);
    
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_X, pt.xd(), vValues);
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Y, pt.yd(), vValues);
    RvUtilFormat.addStringMapExport(ItemProperty.CENTER_Z, pt.zd(), vValues);
  }

  /**
   * Ajoute la valeur de la propriété à la ligne CSV.
   * 
   * @param prop
   * @param vValues
   */
  protected void addPropertyToLineCSV(
    IProperty prop,
    Map<IProperty,String> vValues
  )
  {
    RvUtilFormat.addStringMapExport(prop, getValue(prop), vValues);
  }

  /* ************************************************************************************** */
  /* ****************************** getValuesAsMapStrings ******************************** */
  /* ************************************************************************************** */

  /**
   * Values of the item as strings: name, station, group path, transformation matrix, comment, hyperlink, color
   * and custom properties.
   */
  @Override
  public Map<IProperty,String> getValuesAsMapStrings()
  {
    Map<IProperty,String> mFields = 
    getValuesAsMapStrings(
      RvDEBase.BaseProperty.NAME,
      ItemProperty.NAME_STATION, ItemProperty.GROUP_PATH
    );
    getMapStringMatrix( this, mFields );
    insertValuesAsMapStrings(
      mFields, 
      RvDEBase.BaseProperty.COMMENT, RvDEElement.ElementProperty.HYPERLINK, RvDEElement.ElementProperty.COLOR
    );
    addAttributesToMapString( mFields );
    return mFields;
  }
  
  private static void getMapStringMatrix( RvDEItem item, Map<IProperty,String> mFields )
  {
    // Builds item-local to data, data to common, then common to the current coordinate system, in
    // that order of application.
    IRvCoordinateSystem csDest = RvSelectionManager.getCurrent().getCopyCurrentCoordinateSystem();

    RvProject projItem = item.getRelatedProject();

    Matrices.Mat4d matDataToCommon = (projItem != null) ? projItem.getMatDataToCommon(false) : null;

    Matrices.Mat4d mtxCommonToInnerCS = (csDest != null) ? csDest.getCommonToInner() : null;

    Matrices.Mat4d mtxInnerToActiveCS =
      RvMatrixTransformation.prod(
        mtxCommonToInnerCS,
        matDataToCommon,
        item.getTransformationMatrix()
      );

    // Conversion de la matrice moteur en matrice réelle
    Matrices.Mat4d mtx = RvTransformations.motorInOutToRealInOut(mtxInnerToActiveCS);
    // Falls back to identity so the twelve matrix columns and the rotation are always written.
    if ( mtx == null )
      mtx = RvMatrixTransformation.getIdentity4d();

    // The translation column is written first, then the three rotation columns.
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX03, mtx.m03, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX13, mtx.m13, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX23, mtx.m23, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX00, mtx.m00, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX10, mtx.m10, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX20, mtx.m20, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX01, mtx.m01, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX11, mtx.m11, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX21, mtx.m21, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX02, mtx.m02, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX12, mtx.m12, mFields);
    RvUtilFormat.addStringMapExport(ItemProperty.MATRIX22, mtx.m22, mFields);
    // The rotation string is taken from the same matrix, converted to float precision.
    RvUtilFormat.addStringMapExport(
      ItemProperty.ROTATION,
      RvTransformations.getRotationAsString(
        new Matrices.Mat4f(mtx), false
      ),
      mFields
    );

  }
  
  public RvTranslation[] getExportFileHeaderTXT()
  {
    return new RvTranslation[] {};
  }

  /* **********************************************************************************************
   ************************* *
   * OVERLAYS * *
   ********************************************************************************************* */

  public void drawOverlay( RvCanvas3D canvas, Graphics2D draw )
  {
    // Pivots are drawn before the base overlay, so comments are painted over them; displayPivots
    // is static and applies to every item.
    if ( RvDEItem.displayPivots )
      drawPivotsOverlay( canvas, draw );
    drawBaseOverlay( canvas, draw );
  }
  
  /**
   * Draws the pivots of the item when it is selected and valid.
   * 
   * @param canvas
   * @param draw
   */
  public void drawPivotsOverlay( RvCanvas3D canvas, Graphics2D draw )
  {
    // Nothing is drawn unless the item is selected and valid and the mouse is not being dragged.
    if ( !hasPivots() || nbPivots() == 0 )
      return;
    
    Color colUserDefined = Color.DARK_GRAY;
    Color colLocked = Color.YELLOW;
    
    RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
    
    Points.Point3d Pcommun = null;
    Points.Point3f PinDataSys = null;
    
    IRvProject myProject = getRelatedProject();

    if ( isSelected() && isValid() )
    {
      Color poigneeFillColor = colLocked;
      Color poigneeContourColor = Color.WHITE;
      
      // no pivot drawing while the mouse is dragged
      if( !editContextManager.mouseIsDragged  )
      {
        Matrices.Mat4f matInnerToData = getTransformationMatrixByRef();
        // One point is reused for every pivot; set() overwrites it before each transform.
        PinDataSys = new Points.Point3f();
        for (int pivotInd = 0; pivotInd < nbPivots(); pivotInd++)
        {
          RvPivot pivot = getPivot(pivotInd);
          PinDataSys.set(pivot.getPosition());
          // Pivot positions are in the item's inner system; without a matrix they are used as data
          // coordinates.
          if ( matInnerToData != null )
            matInnerToData.transform(PinDataSys);

          Pcommun = IRvProject.data2Common(PinDataSys, myProject);
          boolean bIsSelected = selectedPivotIndex() == pivotInd;
            // User-defined pivots are filled dark gray and all others yellow, always with a white
            // outline.
            poigneeFillColor = ( pivot.getType() == RvPivot.TypePivot.USER_DEFINED ) 
            ? colUserDefined : colLocked;
          Composite fillComposite
            = bIsSelected ? RvDisplay3DManager.fillCompositeSelected : RvDisplay3DManager.fillComposite;
          // The selected pivot is drawn at twice the size, 12 instead of 6.
          int size = bIsSelected ? 12 : 6;
          RvUtilJava2D.drawCircleVertex( 
            Pcommun, 
            size, 
            canvas, 
            draw,
            poigneeContourColor, poigneeFillColor, true, true, fillComposite
          );
        }
      }
    }
  }
  
  /**
   * Draws the overlay comments of the item.
   * 
   * @param canvas
   * @param draw
   */
  public void drawBaseOverlay( RvCanvas3D canvas, Graphics2D draw )
  {
    if ( overlayCommentHandler() != null )
      overlayCommentHandler().drawOverlay( canvas, draw );
  }
  
  @Override
  public boolean selectOverlay( int pixelPosX, int pixelPosY, RvCanvas3D canvas )
  {
    return ( overlayCommentHandler() != null ) 
      ? overlayCommentHandler().selectOverlay( pixelPosX, pixelPosY, canvas ) : false;
  }
  
  @Override
  public int nbVerticesOverlay()
  {
    return (overlayCommentHandler() != null) ? overlayCommentHandler().nbVerticesOverlay() : 0;
  }
  
  @Override
  public Points.Point2i vertexOverlay( int i, RvCanvas3D canvas )
  {
    return (overlayCommentHandler() != null) ? overlayCommentHandler().vertexOverlay( i, canvas ) : null;
  }

  @Override
  public void setSelectedVertexOverlayIndex_DUM(int i, Canvas3D canvas )
  {
    // Indices of 1000 and above come from getHoveredOverlayVertexIndex and stand for pivot index i
    // - 1000, e.g. 1003 selects pivot 3.
    if ( i >= 1000 )
    {
      setSelectedPivotIndex( i - 1000, true );
    }
    else if (overlayCommentHandler() != null)
    {
      overlayCommentHandler().setSelectedVertexOverlayIndex_DUM(i, canvas);
    }
  }
  
  /**
   * Only the comment handler's selection is reported; a selected pivot is not reflected here, and
   * -1 means no handler.
   */
  @Override
  public int selectedVertexOverlayIndex( Canvas3D canvas )
  {
    return ( overlayCommentHandler() != null ) 
      ? overlayCommentHandler().selectedVertexOverlayIndex( canvas ) : -1;
  }
  
  /**
   * Nb points 3D exportable et utilisé pour l'étagère. Contrairement à nbPointsHR, les points
   * renvoyés ici doivent être exportable.
   * 
   * @return
   */
  public abstract int nbPoints3DHR();

  /**
   * Nb points 3D exportable et utilisé pour l'étagère. Contrairement à nbTrianglesHR, les triangles
   * renvoyés ici doivent être exportable.
   * 
   * @return
   */
  public abstract int nbTriangles3DHR();

  /**
   * Nb points 3D réellement utiilisés dans la shape
   * 
   * @return
   */
  public abstract int nbPoints3DInShape();

  /**
   * Nb triangles 3D réellement utilisés dans la shape
   * 
   * @return
   */
  public abstract int nbTriangles3DInShape();
  
  /**
   * Synchronizes the parameters with the application state; does nothing by default.
   */
  public void synchronizeParametersWithAppState( boolean bUpdateAppearance )
  {
    
  }
  
  // -----------------------------------------------------------------------------------------------------
  // ** Picking methods **
  // -----------------------------------------------------------------------------------------------------

  /**
   * Returns the closest segment index of one of its vertices (curves & polylines).
   * 
   * @param mouseX
   * @param mouseY
   * @param localRefToVW
   * @param canvas 
   * @return
   */
  protected int getClosestSegmentIndexOnScreen(
    int mouseX,
    int mouseY,
    Transform3D localRefToVW,
    RvCanvas3D canvas
  )
  {
    double distMin = Double.POSITIVE_INFINITY, dist;
    int indMin = -1;
    Points.Point3f P1, P2;
    Points.Point3d P1_VW, P2_VW;
    Points.Point2d P1ProjImagePlate, P2ProjImagePlate;
    
    // Segment i joins vertices i and i+1, so with fewer than two vertices nothing is tested and -1
    // is returned.
    for (int i = 0; i < nbVertices() - 1; i++)
    {
      P1 = getCopyVertex(i, false);
      P1_VW = new Points.Point3d(P1.x, P1.y, P1.z);

      localRefToVW.transform(P1_VW);

      P1ProjImagePlate = canvas.get3DTo2DPoint(P1_VW);

      P2 = getCopyVertex(i + 1, false);
      P2_VW = new Points.Point3d(P2.x, P2.y, P2.z);

      localRefToVW.transform(P2_VW);

      P2ProjImagePlate = canvas.get3DTo2DPoint(P2_VW);
      
      dist =
        RvAlgoSegment.distanceAuSegment(
          mouseX,
          mouseY,
          P1ProjImagePlate,
          P2ProjImagePlate
        );
      // The strict comparison keeps the lowest index on ties.
      if (dist < distMin)
      {
        distMin = dist;
        indMin = i;
      }
    }
    return indMin;
  }
  
  /**
   * Returns the projected position index of an added point in the current evaluation.
   * 
   * @param pointCoordsVW
   * @param localRefToVW
   * @param canvas
   * @return
   */
  public int getClosestNextPointIndexOnScreen(
    Points.Point3d pointCoordsVW,
    Transform3D localRefToVW,
    RvCanvas3D canvas
  )
  {
    Points.Point2d pointProjImagePlate = canvas.get3DTo2DPoint(pointCoordsVW);
    
    // Screen coordinates are truncated to int before the distance test.
    int closestSegmentInd
    = getClosestSegmentIndexOnScreen(
      (int) pointProjImagePlate.x,
      (int) pointProjImagePlate.y,
      localRefToVW,
      canvas
    );
    
    int index = -1;
    
    if (closestSegmentInd == -1) // evaluation ouverte
    {
      // With no segment, the index is nbVertices() - 1, which is -1 for an item with no vertex.
      index = nbVertices() - 1;
    }
    else if (closestSegmentInd == nbVertices() - 2) // tracé de la dernière arête
                                                   // d'une surface d'évaluation ouverte / dernière
                                                   // arête d'une courbe d'évaluation fermée
    {
      Points.Point3f P1 = getCopyVertex(closestSegmentInd, false);
      Points.Point3f P2 = getCopyVertex(closestSegmentInd + 1, false);

      // On the last segment, a position result of 1 appends after the last vertex, e.g. 5 vertices
      // give index 5; otherwise the point goes before it, index 4.
      int posInfo = RvAlgoSegment.positionParRapportAuSegment(pointCoordsVW, P1, P2);
      if (posInfo == 1)
        index = nbVertices();
      else
        index = nbVertices() - 1;
    }
    else // dernière arête d'une surface d'évaluation
        // fermée
    {
      // For an inner segment the point is inserted between its two ends, e.g. segment 1 gives
      // index 2.
      index = closestSegmentInd + 1;
    }
    
    return index;
  }

  
  // -----------------------------------------------------------------------------------------------------
  // ** Selection methods **
  // -----------------------------------------------------------------------------------------------------

  
  /**
   * Method for Surface Item picking
   */
  @Override
  public int getHoveredFaceIndex(
    int mouseX,
    int mouseY,
    RvCanvas3D canvas,
    Points.Point3d eye,
    double distanceThresholdPix
  )
  {
    // -1 means no face is hovered; surface items override this.
    return -1;
  }
  
  /**
   * Method for Curve/Polyline Item picking
   */
  @Override
  public int getHoveredEdgeIndex(
    int mouseX,
    int mouseY,
    RvCanvas3D canvas,
    Points.Point3d eye,
    double distanceThresholdPix
  )
  {
    // -1 means no edge is hovered; curve and polyline items override this.
    return -1;
  }
  
  /**
   * Point Item picking
   * 
   * @return
   */
  @Override
  public int getHoveredVertexIndex(
    int mouseX,
    int mouseY,
    RvCanvas3D canvas,
    Points.Point3d eye,
    double distanceThresholdPix
  )
  {
    // -1 means no vertex is hovered; point items override this.
    return -1;
  }
  
  @Override
  public int getHoveredOverlayVertexIndex(
    int mouseX,
    int mouseY,
    RvPov pov,
    RvCanvas3D canvas,
    Points.Point3d eye,
    Vectors.Vector3d direction,
    double distanceThresholdPix
  )
  {
    int hoveredInd = -1;
    // The comment handler has priority: a pivot is only tested when no comment vertex is under the
    // cursor.
    if (m_commentHandler != null)
    {
      hoveredInd = m_commentHandler.getHoveredOverlayVertexIndex(
        mouseX,
        mouseY,
        pov,
        canvas,
        eye,
        direction,
        distanceThresholdPix
      );
    }
    if (hoveredInd != -1)
      return hoveredInd;

    hoveredInd = getHoveredOverlayPivotIndex(
      mouseX,
      mouseY,
      canvas,
      distanceThresholdPix
    );
    // The offset is decoded in setSelectedVertexOverlayIndex_DUM, so comment-handler vertex
    // indices must stay below 1000 and pivot indices must not be negative, or the two ranges
    // overlap.
    if (hoveredInd != -1) // we add 1000 to differentiate indices of handler and pivots
      return 1000 + hoveredInd;

    return -1;
  }
}
