/*
 * Models a prism-shaped volume: a planar base polygon handled by the inherited line machinery,
 * extruded along the inner Z axis by a height stored in local units, so the world height is that
 * value times the transformation scale. calculateInnerFields is the hub. After a geometry change
 * it rebuilds the top ring, bounding boxes, side quads, side frames and common-system copies.
 * Picking, ray casting, distance, drawing, mesh and OpenCL export all read those caches, so they
 * only see a change once it has run again. Faces are numbered 0 for the bottom, 1..n for the sides
 * and n+1 for the top. Vertices are 0..n-1 bottom and n..2n-1 top; edges are 0..n-1 vertical,
 * n..2n-1 bottom and 2n..3n-1 top. Interactive edits read reference data from the manipulator
 * under the keys getCurrentProperties fills, and write new base vertices back through the vertex
 * managers.
 */
package object.obj3d.volumes;

import algo.gen.RvAlgoConvexHull;
import algo.primitives.RvAlgoPolygon;
import algo.primitives.RvAlgoPolygonParameters;
import algo.primitives.RvRectangleCalculator;

import app.appstate.RvAppState;
import app.appstate.RvEditContextManager;
import app.appstate.RvSelectionManager;
import app.deitem.RvDEItem;
import app.deitem.RvDEItemHelper;
import app.deitem.WriteBinaryParameters;
import app.project.RvProject;
import app.project.RvProjectManager;
import app.site.RvSiteStructure;

import io.util.RvUtilFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.util.Pair;

import object.obj3d.lines.RvLineEigenVertexManager;
import object.obj3d.lines.RvLineItem;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Geometry;
import org.jogamp.java3d.Shape3D;
import org.jogamp.vecmath.TexCoord2f;

import pov.RvLocator;

import properties.IProperty;
import properties.PM_Helper;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Reflect;

import settings.RvAlgoSettings;

import tuples.Matrices.Mat4d;
import tuples.Matrices.Mat4f;
import tuples.Points.Point2d;
import tuples.Points.Point3d;
import tuples.Points.Point3f;
import tuples.Vectors.Vector3d;
import tuples.Vectors.Vector3f;

import ui.edition.RvEditMode;
import ui.edition.RvManipulatorManager;

import util.RvTranslation;
import util.gen.RvArrayPoint3f;
import util.gen.RvBoundingBox;
import util.gen.RvUtil;
import util.geom.RvCartesianSystem;
import util.geom.RvMatrixTransformation;
import util.geom.RvUtilGeom;
import util.graphics.RvDisplay3DManager;
import util.graphics.RvGeometryManager;
import util.graphics.RvUtilJava2D;
import util.indexation.IRvMutableSpatialIndexingRecord;
import util.indexation.RvSpatialIndexingHelper;
import util.logging.Rvlog;
import util.model.RvIndexedFace;
import util.model.RvIndexedGroup;
import util.model.primitives.RvPrimIndexedMesh;
import util.orga.RvConfigurationManager;
import util.picking.RvNormalTool;
import util.picking.RvPickElem;
import util.picking.RvPickingManager;
import util.units.DimensionUniverse;
import util.units.RvMeasurement;
import util.units.UnitOfLength;
import util.units.UnitOfSurface;
import util.units.UnitOfVolume;

import view.gen.RvCanvas3D;
import view.gen.RvCanvas3DHelper;
import view.gen.RvPanelActionHelper;
import view.gen.RvPickRayParam;

/**
 * Reuses RvLineItem for the base polygon, its holes, the vertex managers, the inner frame
 * m_cartesianInner and the polygon parameters m_polygonParamInner. This subclass adds the height
 * and the caches derived from it, and overrides the picking, editing, measurement and export hooks
 * so they see a closed prism rather than a flat polygon.
 */
public class RvGenericExtrudedPolygonItem extends RvLineItem 
{
   public static final int classId = 3419;

   public static final int BOTTOM = 1;
   public static final int TOP = 2;

   /**
    * Extrusion length along the inner Z axis, in the item's local units; the world height is this
    * value times getTransformationScale(). Setters store the absolute value floored to
    * geometryEpsilon. Several methods treat exactly 0 as "no extrusion" and fall back to the
    * flat-polygon behaviour of the superclass.
    */
   private float m_height;
   /**
    * Local-system base ring, read from the calculated vertices, and the top ring built from it in
    * calculateInnerFields. Top vertex k is bottom vertex k moved by m_height along the inner Z
    * axis, so both lists share size and index order.
    */
   private List<Point3f> m_verticesBottom, m_verticesTop;
   /**
    * The same two rings in the common coordinate system, produced with getInnerToCommonMatrix.
    * Overlay drawing and magnetizing read these, so they need no transform of their own.
    */
   private List<Point3d> m_verticesBottomInCommonSystem, m_verticesTopInCommonSystem;
   /**
    * One four-point quad per side in local coordinates, ordered top, bottom, next bottom, next top
    * as getSide builds it; the common-system list on the next line holds the same quads
    * transformed.
    */
   private List<List<Point3f>> m_sides;
   private List<List<Point3d>> m_sidesInCommonSystem;
   /**
    * Per-side frame whose origin is the side's centre, with U along the bottom edge and V along
    * the inner Z axis; ray casting tests each side as a rectangle in it. An entry is null when the
    * side's bottom edge has zero length, which keeps the list index equal to the side index.
    */
   private List<RvCartesianSystem> m_sideCartesiansInner;

   /**
    * Extra properties exposed to the property system. Only HEIGHT is writable (see
    * isPropertyEditable and setValueDirect); the other three are computed from the geometry each
    * time they are read.
    */
   public enum ExtPolygonProperty implements IProperty
   {
      HEIGHT(TypeField.LENGTH),
      AREA(TypeField.SURFACE),     
      AREAUV(TypeField.SURFACE),
      VOLUME(TypeField.VOLUME);

      private TypeField m_typeField;

      private ExtPolygonProperty(TypeField typeField)
      {
         m_typeField = typeField;
      }

      @Override
      public TypeField getTypeField()
      {
         return m_typeField;
      }
   }

   /**
    * These type queries present the item only as a volume: isSurface and isRectangle answer false
    * here even when the internal flags m_bisSurface and m_bisRectangle are set.
    */
   @Override
   public boolean isSurface()
   {
      return false;
   }

   @Override
   public boolean isRectangle()
   {
      return false;
   }

   @Override
   public boolean isCloseLine()
   {
      return false;
   }

   @Override
   public boolean isSegment()
   {
      return false;
   }

   @Override
   public boolean isVolume()
   {
      return true;
   }

   /**
    * Returns the stored local height, or the world height when bInLocalSystem is false; for
    * example m_height 1.5 with a transformation scale of 2 gives 3.
    */
   public float getHeight(boolean bInLocalSystem)
   {
      return m_height*(bInLocalSystem ? 1f : getTransformationScale());
   }

   /**
    * Marks the displayed shape stale and rebuilds every derived cache from the current base and
    * height. Only then does it flag the item as fully created, so anything reacting to that state
    * already finds the top ring and sides.
    */
   @Override
   public void doneCreating_DUM()
   {
      makeShapeObsolete();
      calculateInnerFields();
      setFullyCreated(true);
   }

   public RvGenericExtrudedPolygonItem()
   {
      super();
      init();
   }

   public RvGenericExtrudedPolygonItem(RvAppState appState, RvProject project)
   {
      super(appState, project);
      init();
   }

   /**
    * Shared by both constructors: the item starts with zero height and a closed, surface-type
    * ring. The superclass's line-level shapes and overlay vertices are switched off, because this
    * class builds its own edges, faces and handles in getLocalGeometrySatelliteBranchGroup and
    * drawOverlay.
    */
   private void init()
   {
      m_height = 0f;
      m_bCloseLine = true;
      m_bisSurface = true;
      m_bIgnoreLineLevelShapes = true;
      m_bIgnoreLineLevelOverlayVertices = true;
      m_bIsPickableByJava = false;
   }

   /**
    * Convenience overloads that default to no holes and/or to allowing the rectangle constraint;
    * each ends in the four-argument version below.
    */
   public void setGeometry_DUM(List<Point3f> polygonBase, double height)
   {
      setGeometry_DUM(polygonBase, null, height, true);
   }

   public void setGeometry_DUM(List<Point3f> polygonBase, double height, boolean constraintBaseToRectangleIfRelevant)
   {
      setGeometry_DUM(polygonBase, null, height, constraintBaseToRectangleIfRelevant);
   }

   public void setGeometry_DUM(List<Point3f> polygonBase, List<RvArrayPoint3f> holes, double height)
   {
      setGeometry_DUM(polygonBase, holes, height, true);
   }

   /**
    * Replaces the base polygon and the height without rebuilding the derived caches;
    * extrudePolygon calls doneCreating_DUM afterwards to get the top ring, sides and bounds. A
    * null or empty base leaves the item untouched.
    */
   public void setGeometry_DUM(List<Point3f> polygonBase, List<RvArrayPoint3f> holes, double height, boolean constraintBaseToRectangleIfRelevant)
   {
      if (RvUtil.isNullOrEmpty(polygonBase))
      {
         return;
      }
      List<Point3f> polygonBaseToConsider = polygonBase;
      // A negative height is not stored as such. The base is passed through
      // RvAlgoPolygon.invertPolygon_Point3f instead, and only the absolute height is kept below.
      if (height<0)
      {
         polygonBaseToConsider = RvAlgoPolygon.invertPolygon_Point3f(polygonBase, 0);
      }
      super.setGeometry_DUM(polygonBaseToConsider, holes);
      // This method only raises the rectangle flag, when the base tests as a rectangle within
      // geometryEpsilon and the caller allows it; a non-rectangular base does not lower a flag
      // that is already set.
      if (RvRectangleCalculator.isRectangle(polygonBaseToConsider, RvAlgoSettings.geometryEpsilon)&&constraintBaseToRectangleIfRelevant)
      {
         m_bisRectangle = true;
      }
      // Height is floored before the scale division. With height -2, an epsilon far smaller and
      // scale 4, m_height becomes 2/4 = 0.5 local units, which getHeight(false) turns back into 2.
      m_height = (float)Math.max(Math.abs(height), RvAlgoSettings.geometryEpsilon)/getTransformationScale();
   }

   /**
    * Builds a Lu by Lv rectangular base through the superclass. Each dimension and the height take
    * their absolute value, are floored to geometryEpsilon and are divided by the transformation
    * scale, so Lu = -3 at scale 1 yields a width of 3.
    */
   public void setGeometry_DUM(double Lu, double Lv, double height)
   {
      double LuToApply = Math.max(Math.abs(Lu), RvAlgoSettings.geometryEpsilon)/getTransformationScale();
      double LvToApply = Math.max(Math.abs(Lv), RvAlgoSettings.geometryEpsilon)/getTransformationScale();
      super.setGeometry_DUM(LuToApply, LvToApply);
      m_height = (float)Math.max(Math.abs(height), RvAlgoSettings.geometryEpsilon)/getTransformationScale();
   }

   /**
    * Builds a slab from a planar polygon. The base is each vertex moved by -halfThickness along
    * the polygon normal, and the height is 2*halfThickness: halfThickness 0.1 gives a base offset
    * of -0.1 and a height of 0.2. Returns null for fewer than three points or when no normal can
    * be computed.
    */
   public static RvGenericExtrudedPolygonItem extrudePolygon(List<Point3f> polygon, double halfThickness, RvProject refProject)
   {
      if (RvUtil.isNullOrEmpty(polygon)||(polygon.size()<3))
      {
         return null;
      }
      Vector3d n = RvAlgoPolygon.normaleAuPolygone(polygon);
      if (n==null)
      {
         return null;
      }
      List<Point3f> polyBase = new ArrayList<>();
      for (Point3f P: polygon)
      {
         Point3d Pbase = RvUtilGeom.additionne(P, n, -halfThickness);
         polyBase.add(new Point3f(Pbase));
      }
      RvGenericExtrudedPolygonItem extrudedPoly = new RvGenericExtrudedPolygonItem(null, refProject);
      extrudedPoly.setGeometry_DUM(polyBase, 2.0*halfThickness);
      // doneCreating_DUM computes the top ring, sides and bounds; without it the returned item
      // would hold only a base.
      extrudedPoly.doneCreating_DUM();
      return extrudedPoly;
   }

   @Override
   @Deprecated
   public boolean setParameters_DUM(String params)
   {
      if ((params==null)||"".equals(params))
      {
         return true;
      }
      boolean bEverythingCouldBeAnalyzed = true;
      RvConfigurationManager paramMgr = RvDEItemHelper.parseItemParameters(params);
      if (paramMgr!=null)
      {
         Set<Map.Entry<Object, Object>> set = paramMgr.getiterableSet();
         // NEGATIVE_INFINITY marks a value as not supplied, so any finite value, even 0, counts as
         // given.
         float Lu = Float.NEGATIVE_INFINITY;
         float Lv = Float.NEGATIVE_INFINITY;
         float height = Float.NEGATIVE_INFINITY;
         String tag, valStr;
         for (Map.Entry<Object, Object> entry: set)
         {
            tag = (String)entry.getKey();
            valStr = (String)entry.getValue();
            switch (tag.toLowerCase())
            {
               case "lu":
               {
                  Lu = Float.parseFloat(valStr);
                  break;
               }
               case "lv":
               {
                  Lv = Float.parseFloat(valStr);
                  break;
               }
               case "height":
               {
                  height = Float.parseFloat(valStr);
                  break;
               }
               default:
               {
                  bEverythingCouldBeAnalyzed = false;
               }
            }
         }
         // Geometry changes only when all three values were found. For example lu=2 and lv=3
         // without height leave the item as it was, yet still return true if no unknown key
         // appeared.
         if ((Lu!=Float.NEGATIVE_INFINITY)&&(Lv!=Float.NEGATIVE_INFINITY)&&(height!=Float.NEGATIVE_INFINITY))
         {
            setGeometry_DUM(Lu, Lv, height);
         }
      }
      return bEverythingCouldBeAnalyzed;
   }

   /**
    * Returns a fresh four-point quad for side iSide, or null when iSide is past either ring. The
    * points are top k, bottom k, bottom k', top k', with k = n-1-iSide and k' = n-1-((iSide+1) mod
    * n). For n = 4, side 0 uses vertices 3 and 2 and side 3 uses 0 and 3. Side iSide is face
    * iSide+1 in getFace and in ray casting.
    */
   private List<Point3f> getSide(int iSide, boolean bInLocalSystem)
   {
      List<Point3f> verticesBottom = m_verticesBottom;
      List<Point3f> verticesTop = m_verticesTop;
      if ( (verticesBottom==null)||
           (iSide>=verticesBottom.size())
         )
      {
         return null;
      }
      if ( (verticesTop==null)||
           (iSide>=verticesTop.size())
         )
      {
         return null;
      }
      int nbPtsBase = verticesBottom.size();
      // Sides are numbered in reverse order of the base vertices
      List<Integer> sameIndicesAsGeom = new ArrayList<>();
      for (int i = 0; i<nbPtsBase; i++) 
      {
         sameIndicesAsGeom.add(nbPtsBase-1-i);
      }
      int i = iSide;
      List<Point3f> sideRect = new ArrayList<>();
      sideRect.add(new Point3f(verticesTop.get(sameIndicesAsGeom.get(i))));
      sideRect.add(new Point3f(verticesBottom.get(sameIndicesAsGeom.get(i))));
      sideRect.add(new Point3f(verticesBottom.get(sameIndicesAsGeom.get((i+1)%nbPtsBase))));
      sideRect.add(new Point3f(verticesTop.get(sameIndicesAsGeom.get((i+1)%nbPtsBase))));
      // The matrix is taken by reference, but only the freshly copied quad points are transformed,
      // so the cached rings stay in local coordinates.
      Mat4f myMtx = getTransformationMatrixByRef();
      if (!bInLocalSystem)
      {
         for (Point3f P : sideRect)
         {
            myMtx.transform(P);
         }
      }
      return sideRect;
   }

   /**
    * Side width taken from m_polygonParamInner's edge length at the reversed index n-1-iSide,
    * scaled to world units unless bInLocalSystem is true; returns 0 when the polygon parameters
    * are absent.
    */
   private double getSideLength(int iSide, boolean bInLocalSystem)
   {
      if (m_polygonParamInner==null)
      {
         return 0.0;
      }
      int nbPtsBase = m_verticesBottom.size();
      List<Integer> sameIndicesAsGeom = new ArrayList<>();
      for (int i = 0; i<nbPtsBase; i++) 
      {
         sameIndicesAsGeom.add(nbPtsBase-1-i);
      }
      int i = iSide;
      float lengthLocal = m_polygonParamInner.getLength(sameIndicesAsGeom.get(i));
      return lengthLocal*(bInLocalSystem ? 1f : getTransformationScale());
   }

   /**
    * calculateInnerFields fills m_sideCartesiansInner in side order, so the side index reads it
    * directly. Returns null before the first calculation, and the entry itself is null for sides
    * whose frame could not be built.
    */
   private RvCartesianSystem getSideCartesianInner(int iSide)
   {
      if (m_sideCartesiansInner==null)
      {
         return null;
      }
      int nbPtsBase = m_verticesBottom.size();
      List<Integer> sameIndicesAsGeom = new ArrayList<>();
      for (int i = 0; i<nbPtsBase; i++) 
      {
         sameIndicesAsGeom.add(nbPtsBase-1-i);
      }
      int i = iSide;
      return m_sideCartesiansInner.get(i);
   }

   /**
    * Vertex indices of side iSide in a combined table where the bottom ring occupies 0..n-1 and
    * top vertex k sits at n+k, the layout getMesh uses. For n = 4 and side 0 it returns [7, 3, 2,
    * 6], matching getSide's top, bottom, bottom, top order.
    */
   private List<Integer> getSideIndices(int iSide)
   {
      if (m_verticesBottom==null)
      {
         return null;
      }
      int nbPtsBase = m_verticesBottom.size();
      List<Integer> sameIndicesAsGeom = new ArrayList<>();
      for (int i = 0; i<nbPtsBase; i++) 
      {
         sameIndicesAsGeom.add(nbPtsBase-1-i);
      }
      int i = iSide;
      List<Integer> sideRectIndices = new ArrayList<>();
      sideRectIndices.add(nbPtsBase+sameIndicesAsGeom.get(i));
      sideRectIndices.add(sameIndicesAsGeom.get(i));
      sideRectIndices.add(sameIndicesAsGeom.get((i+1)%nbPtsBase));
      sideRectIndices.add(nbPtsBase+sameIndicesAsGeom.get((i+1)%nbPtsBase));
      return sideRectIndices;
   }

   /**
    * Only the height can be edited, and only while the item is not locked. Area, base area and
    * volume are derived and are read-only; properties outside ExtPolygonProperty go to the
    * superclass.
    */
   @Override
   public IProperty.EditableState isPropertyEditable(IProperty prop, Object context)
   {
      ExtPolygonProperty propExt = prop.as(ExtPolygonProperty.class);
      if (propExt!=null)
      {
         switch (propExt)
         {
            case AREA:
            case AREAUV:
            case VOLUME:
            {
               return IProperty.EditableState.READ_ONLY;
            }
            default:
            {
               return (isLocked() ? IProperty.EditableState.READ_ONLY : IProperty.EditableState.ENABLED);
            }
         }
      }
      return super.isPropertyEditable(prop, context);
   }

   @Override
   public Stream<IProperty> getAllPropertiesStream()
   {
      return Stream.concat(super.getAllPropertiesStream(), Stream.of(ExtPolygonProperty.values()));
   }

   /**
    * Values are returned as measurements in metres. HEIGHT is the world height, AREA the full
    * surface from area() (both caps plus the sides), AREAUV only the base area from areaUV(), and
    * VOLUME the base area times the world height.
    */
   @Override
   public Object getValue(IProperty prop)
   {
      ExtPolygonProperty propExt = prop.as(ExtPolygonProperty.class);
      if (propExt==null)
      {
         return super.getValue(prop);
      }
      switch (propExt)
      {
         case HEIGHT:
         {
            return new RvMeasurement<>(UnitOfLength.METRE, getHeight(false));
         }
         case AREA:
         {
            return new RvMeasurement<>(UnitOfSurface.METRE2, area());
         }
         case AREAUV:
         {
            return new RvMeasurement<>(UnitOfSurface.METRE2, areaUV());
         }
         case VOLUME:
         {
            return new RvMeasurement<>(UnitOfVolume.METRE3, volume());
         }
         default:
         {
            Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".getValue("+prop+")");
            return null;
         }
      }
   }

   /**
    * Only HEIGHT can be written, and only from an RvMeasurement whose dimension is a length; the
    * value is converted to metres and passed to setHeight. Any other value type, or a measurement
    * of another dimension, returns false without changing anything. The derived properties refuse
    * every write.
    */
   @Override
   public boolean setValueDirect(IProperty prop, Object newValue, boolean bFireEvents)
   {
      ExtPolygonProperty propSphere = prop.as(ExtPolygonProperty.class);
      if (propSphere==null)
      {
         return super.setValueDirect(prop, newValue, bFireEvents);
      }
      // Captured before setHeight runs, so the change notification below carries the previous
      // measurement.
      Object oldValue = getValue(prop);
      switch (propSphere)
      {
         case HEIGHT:
         {
            if (newValue instanceof RvMeasurement)
            {
               RvMeasurement<?> measurement = (RvMeasurement<?>)newValue;
               if (measurement.is(DimensionUniverse.LENGTH))
               {
                  setHeight(measurement.convertTo(UnitOfLength.METRE).doubleValue(), bFireEvents);
                  compileAndInformWorld(prop, oldValue, true, bFireEvents, bFireEvents);
               }
               else
               {
                  return false;
               }
            }
            else
            {
               return false;
            }
            return true;
         }
         case AREA:
         case AREAUV:
         case VOLUME:
         {
            return false;
         }
         default:
         {
            Rvlog.logger.error("Unhandled "+getClass().getSimpleName()+".setValue("+prop+")");
            return false;
         }
      }
   }

   /**
    * Rebuilds every cache that depends on the base ring and height, in dependency order: the base
    * ring, the top ring and bounding boxes, the inner-to-world matrices, the common-system copies,
    * then the side quads and side frames, and finally the spatial index link. With fewer than
    * three calculated vertices or no transformation matrix it returns early. The top ring, sides
    * and common-system copies then keep their previous contents.
    */
   @Override
   public void calculateInnerFields() 
   {
      // The superclass pass runs first; everything below reads state the superclass owns: the
      // vertex managers, m_cartesianInner, m_polygonParamInner and the bounding boxes.
      super.calculateInnerFields(false);
      // A zero or negative stored height, as after reading binary data whose extrusion flag was
      // false, is made positive and at least geometryEpsilon/scale, so the stored thickness is
      // non-zero.
      if (m_height<=0)
      {
         m_height = (float)Math.max(Math.abs(m_height), RvAlgoSettings.geometryEpsilon/getTransformationScale());
      }
      // The base ring is read from the CALCULATED VERTEX entries, which are the positions the
      // editing methods write.
      m_verticesBottom = m_vertexManagers.getCopyVertices("CALCULATED VERTEX", null);
      if ( (m_verticesBottom==null)||
           (m_verticesBottom.size()<3)
         )
      {
         return;
      }
      Mat4f myMtx = getTransformationMatrix();
      if (myMtx==null)
      {
         return;
      }
      // Each base vertex and its top counterpart are added to m_innerBB in local coordinates, and
      // to m_BB after the transformation, so the world box encloses both caps. Pabs is a reusable
      // scratch point.
      m_verticesTop = new ArrayList<>();
      Point3f Pabs = new Point3f();
      for (Point3f Plocal: m_verticesBottom)
      {
         m_innerBB.add(Plocal);
         Pabs.set(Plocal);
         myMtx.transform(Pabs);
         m_BB.add(Pabs);
         // Without an inner frame the top vertex is a plain copy of the base vertex, which gives a
         // flat item.
         Point3f PtopLocal = (m_cartesianInner!=null ? RvUtilGeom.additionne(Plocal, m_cartesianInner.axisZ(), m_height) : new Point3f(Plocal));
         m_verticesTop.add(PtopLocal);
         m_innerBB.add(PtopLocal);
         Pabs.set(PtopLocal);
         myMtx.transform(Pabs);
         m_BB.add(Pabs);
      }

      // Derives the centring matrix and the local-to-world matrix with its inverse from the
      // transformation and the local box; setLocalToWorldTransformMatrix_DUM later combines the
      // first two to rebuild the item transformation. When nothing is returned, the previous
      // matrices stay.
      Mat4f[] matrices = this.calculateItemInnerSystemToWorldMatrices(myMtx, m_innerBB);
      if (matrices!=null)
      {
         m_centricAdaptor = matrices[0];
         m_localToWorldTransformationMatrix = matrices[1];
         m_calculatedLocalToWorldTransformationMatrixInverse = matrices[2];
      }

      Mat4d mtx = getInnerToCommonMatrix();
      m_verticesBottomInCommonSystem = getCopyVertices(m_verticesBottom, mtx);
      m_verticesTopInCommonSystem = getCopyVertices(m_verticesTop, mtx);
      int nbSides = m_verticesBottom.size();
      m_sides = new ArrayList<>(nbSides);
      m_sidesInCommonSystem = new ArrayList<>(nbSides);
      m_sideCartesiansInner = new ArrayList<>(nbSides);
      List<Point3f> sideRect;
      List<Point3d> sideRectInCommonSystem;
      Vector3f U, V;
      RvCartesianSystem sideCart;
      double lengthU;
      Point3d P3d;
      int nbPtsBase = m_verticesBottom.size();
      List<Integer> sameIndicesAsGeom = new ArrayList<>();
      for (int i = 0; i<nbPtsBase; i++) 
      {
         sameIndicesAsGeom.add(nbPtsBase-1-i);
      }
      // Each side keeps the same slot in m_sides, m_sidesInCommonSystem and m_sideCartesiansInner,
      // even when its frame is null, so one side index addresses all three lists.
      for (int iSide = 0; iSide<nbSides; iSide++)
      {
         sideRect = getSide(iSide, true);
         m_sides.add(sideRect);
         sideRectInCommonSystem = new ArrayList<>();
         for (Point3f P: sideRect)
         {
            P3d = new Point3d(P);
            // A null inner-to-common matrix leaves the side points in local coordinates.
            if (mtx!=null)
            {
               mtx.transform(P3d);
            }
            sideRectInCommonSystem.add(P3d);
         }
         m_sidesInCommonSystem.add(sideRectInCommonSystem);
         lengthU = RvUtilGeom.distance(sideRect.get(1), sideRect.get(2));
         // U follows the side's bottom edge from bottom k to bottom k'. A degenerate edge yields
         // no unit vector and the side gets a null frame, which ray casting skips.
         U = RvUtilGeom.vecteurUnitaire(sideRect.get(1), sideRect.get(2));
         if (U==null)
         {
            m_sideCartesiansInner.add(null);
            continue;
         }
         V = m_cartesianInner.axisZ();
         sideCart = new RvCartesianSystem();
         // The origin is the midpoint of the quad's diagonal from top k to bottom k', the centre
         // of the side rectangle, and V runs along the extrusion axis. The ray test is then given
         // the side width and m_height as the rectangle's size.
         sideCart.setOrigin(RvUtilGeom.centre(sideRect.get(0),sideRect.get(2)));
         sideCart.setAxis(U, V, false, false);
         m_sideCartesiansInner.add(sideCart);
      }
      // Runs last, once the bounds and every cache above are current.
      updateModelOctreeLink();
   }

   /**
    * Builds the scene-graph content for one canvas: a line for every edge, one or two face shapes,
    * then the magnet support shapes. Returns null without a canvas. The rings are read once into
    * locals, so the whole build uses one pair of lists even if the fields are reassigned
    * meanwhile.
    */
   @Override
   public BranchGroup getLocalGeometrySatelliteBranchGroup(RvCanvas3D canvas) 
   {
      if (canvas==null)
      {
         return null;
      }

      synchronizeParametersWithAppState(false);

      RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
      RvEditMode.ActionType actionType = editContextManager.actionType;
      boolean isSelected = this.isSelectedOrBelongsToSelectedAssembly();
      boolean isHovered = this.isHoveredOrBelongsToHoveredAssembly();
      RvPickElem pickElem = null;

      // A picked sub-element is honoured only while the item is selected and the editor is in
      // create mode, in the default action or without an edit context; otherwise every edge and
      // face is drawn plainly.
      if ( (isSelected)&&
           ( (editContextManager==null)||
             editContextManager.createModeIsOn()||
             (actionType==RvEditMode.ActionType.DEFAULT) ) )
      {
         pickElem = getSelectedBestElement();
      }
      Shape3D shp = null;
      String edgeType;
      BranchGroup satelliteBG = new BranchGroup();
      RvDEItem userData = this;

      int i;
      Point3f P1, P2;
      List<Point3f> verticesBottom = m_verticesBottom;
      List<Point3f> verticesTop = m_verticesTop;
      int nbSides = verticesBottom.size();
      String behaviorType = getBehaviorType(canvas.panel());
      // Each pass adds three lines whose pick numbers follow the edge scheme: vertical edge i,
      // bottom edge n+i from vertex i to i+1, and top edge 2n+i. For n = 4 and i = 3 those are 3,
      // 7 and 11, the last two wrapping back to vertex 0. A line is tagged PICKED EDGE when the
      // picked edge index equals its number.
      for (i = 0; i<nbSides; i++)
      {
         P1 = verticesBottom.get(i);
         P2 = verticesTop.get(i);
         edgeType = (pickElem!=null)&&
                    (pickElem.type==RvPickElem.ElemType.EDGE)&&
                    (pickElem.index!=-1)&&
                    (i==pickElem.index) ? "PICKED EDGE" : "";

         shp = RvDEItemHelper.getShapeLineAsLineArray(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, 
                                                 getBasisColor(), edgeType, isPickable(), 0f, true, canvas, 
                                                 isSelected, isHovered, behaviorType);
         if (shp!=null)
         {
            satelliteBG.addChild(shp);
         }

         P1 = verticesBottom.get(i);
         P2 = verticesBottom.get((i+1)%nbSides);
         edgeType = (pickElem!=null)&&
                    (pickElem.type==RvPickElem.ElemType.EDGE)&&
                    (pickElem.index!=-1)&&
                    (i+nbSides==pickElem.index) ? "PICKED EDGE" : "";

         shp = RvDEItemHelper.getShapeLineAsLineArray(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, 
                                                 getBasisColor(), edgeType, isPickable(), 0f, true, canvas, 
                                                 isSelected, isHovered, behaviorType);
         if (shp!=null)
         {
            satelliteBG.addChild(shp);
         }

         P1 = verticesTop.get(i);
         P2 = verticesTop.get((i+1)%nbSides);
         edgeType = (pickElem!=null)&&
                    (pickElem.type==RvPickElem.ElemType.EDGE)&&
                    (pickElem.index!=-1)&&
                    (i+2*nbSides==pickElem.index) ? "PICKED EDGE" : "";

         shp = RvDEItemHelper.getShapeLineAsLineArray(P1.x, P1.y, P1.z, P2.x, P2.y, P2.z, 
                                                 getBasisColor(), edgeType, isPickable(), 0f, true, canvas, 
                                                 isSelected, isHovered, behaviorType);
         if (shp!=null)
         {
            satelliteBG.addChild(shp);
         }
      }

      Appearance app1;

      String paramDrawStyle = "SURFACE";

      List<Integer> faceIndices_standard = new ArrayList<>();
      List<Integer> faceIndices_picked = new ArrayList<>();
      int nbPts = verticesBottom.size();
      // Faces are numbered 0..n+1 (bottom, sides, top). With a picked face the geometry is split
      // so that face can get its own appearance: for n = 4 and picked face 2, the standard shape
      // gets faces 0, 1, 3, 4 and 5, and the picked shape only face 2.
      int pickedFaceInd = ((pickElem!=null)&&(pickElem.type==RvPickElem.ElemType.FACE) ? pickElem.index : -1);
      if (pickedFaceInd!=-1)
      {
         for (i = 0; i<(2+nbPts); i++)
         {
            if (i!=pickedFaceInd)
            {
               faceIndices_standard.add(i);
            }
            else
            {
               faceIndices_picked.add(i);
            }
         }
      }
      else
      {
         // Null lists ask createGeometryInstance for every face in one shape, and the picked-face
         // shape below is skipped.
         faceIndices_standard = null;
         faceIndices_picked = null;
      }
      app1 = RvCanvas3D.getAppearanceInstance(paramDrawStyle, isSelected, isHovered, overridenTransparency(),
                                              behaviorType, null, getBasisColor(), canvas, true);
      shp = new Shape3D();
      RvGeometryManager.assignGeometryToShape(shp, createGeometryInstance(faceIndices_standard));
      // Geometry-read and appearance-write capabilities are set before the shape goes live, since
      // Java 3D refuses those accesses on a live or compiled node without them. The user data
      // points back to this item so a picked shape leads to it.
      shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
      shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
      shp.setUserData(userData);
      shp.setPickable(isPickable());
      shp.setAppearance(app1);
      satelliteBG.addChild(shp);
      if (!RvUtil.isNullOrEmpty(faceIndices_picked))
      {
         app1 = RvCanvas3D.getAppearanceInstance("PICKED FACE", isSelected, isHovered, overridenTransparency(),
                                              behaviorType, null, getBasisColor(), canvas, true);
         shp = new Shape3D();
         RvGeometryManager.assignGeometryToShape(shp, createGeometryInstance(faceIndices_picked));
         shp.setCapability(Shape3D.ALLOW_GEOMETRY_READ);
         shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
         shp.setUserData(userData);
         shp.setPickable(isPickable());
         shp.setAppearance(app1);
         satelliteBG.addChild(shp);
      }

      // Magnet shapes are placed with the data-to-shape matrix, the inverse of the shape-to-data
      // copy. The inversion runs on a new Mat4f, so matFromShapeToData keeps its value.
      Mat4f matFromShapeToData = getCopyMatrixFromShapeToData();
      Mat4f matFromDataToShape = new Mat4f(matFromShapeToData);
      matFromDataToShape.invert();
      RvEditContextManager.addMagnetSupportShapes(satelliteBG, canvas, isSelected, isHovered,
                                                 behaviorType, getBasisColor(),
                                                 matFromDataToShape, getRelatedProject());
      return satelliteBG;
   }

   @Override
   public Object createGeometryInstance()
   {
      return createGeometryInstance(null);
   }

   /**
    * Builds the Java 3D geometry from local data: the bottom cap (face 0), the local holes and the
    * local height, so the shapes are expressed in the item's own system. A null index list means
    * every face; otherwise only the listed face numbers are produced.
    */
   private List<Geometry> createGeometryInstance(List<Integer> concernedFaceIndices)
   {
      List<Point3f> verticesBottomLocal = this.getFace(0, true);
      List<Geometry> geomInstanceLst = RvGeometryManager.createExtrudedPolygonGeometry(verticesBottomLocal, this.getHolesCopy(true), getHeight(true), concernedFaceIndices);
      return geomInstanceLst;
   }

   /**
    * Adds the local height as a HEIGHT:: line to the superclass's text description;
    * instantiateInnerFieldsWithThisDescription reads it back.
    */
   @Override
   public List<String> getMyInnerDescription()
   {
      List<String> lines = super.getMyInnerDescription();
      lines.add("HEIGHT:: "+m_height);
      return lines;
   }

   /**
    * Restores the superclass fields from the same lines, then picks the HEIGHT entry. Each line is
    * split on "::", the tag must match exactly and the value is trimmed before parsing, so
    * "HEIGHT:: 2.5" gives 2.5. Other tags are ignored here. The final calculateInnerFields
    * rebuilds the top ring and sides from the restored height.
    */
   @Override
   public void instantiateInnerFieldsWithThisDescription(List<String> lines, RvSiteStructure siteStructure)
   {
      super.instantiateInnerFieldsWithThisDescription(lines, siteStructure);
      String  tag, dataStr;
      for (String line: lines)
      {
         String[] tmpSplit = line.split("::"); 
         tag = tmpSplit[0];
         dataStr = "";
         if (tmpSplit.length==2)
         {
            dataStr = tmpSplit[1];
         }
         switch(tag)
         {
            case "HEIGHT":
            {
               m_height = Float.parseFloat(dataStr.trim());
               break;
            }
         }
      }
      calculateInnerFields();
   }    

   @Override
   public String type()
   {
      // Items tagged with the KEY_ANIMATED_OBJECT metadata report a different type string;
      // contextDependentType returns the same value as this method.
      if (this.getMetadata("KEY_ANIMATED_OBJECT")!=null)
      {
         return "ANIMATED OBJECT";
      }
      return "Extruded polygon";
      
   }

   @Override
   public String contextDependentType()
   {
      return type();
   }

   @Override
   @Reflect
   public String getTranslatedName()
   {
      return getTranslatedNameForID(classId());
   }

   /**
    * Distance from a world point to the prism, in world units. Zero height uses the flat-polygon
    * distance of the superclass; without an inner frame or polygon parameters the point is treated
    * as infinitely far.
    */
   @Override
   public double distanceToSigned_raw(double x, double y, double z)
   {
      if (m_height==0f)
      {
         return super.distanceToSigned_raw(x,y,z);
      }
      if (m_cartesianInner==null)
      {
         return Double.POSITIVE_INFINITY;
      }
      if (m_polygonParamInner==null)
      {
         return Double.POSITIVE_INFINITY;
      }

      // The point goes into local coordinates through the cached inverse transformation, with w =
      // 1 so the translation applies. Everything below is measured locally and scaled back at the
      // end.
      Mat4f mtxInv = getTransformationMatrixInverseByRef();
      double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, mtxInv);
      double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, mtxInv);
      double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, mtxInv);

      double L = Math.abs(m_height);

      double ZinBottomInner = m_cartesianInner.getLocalZ(xLocal, yLocal, zLocal);
      double distanceDansLePlan = m_polygonParamInner.distancePlanarTo(xLocal, yLocal, zLocal);

      double distanceAuPlan, distanceWithLike;
      distanceAuPlan = 0;
      // Inside the slab 0 <= Z <= height, only the in-plane distance counts. Outside it, the
      // distance to the nearer cap plane is added: the top ring's plane when above and the base
      // ring's when below, each through its first vertex with its normal along the inner Z axis.
      if ( (ZinBottomInner<0.0)||
           (ZinBottomInner>L)
         )
      {
         Vector3f normalLocal;
         Point3f pivotLocal;
         List<Point3f> closestPolygonLocal = (ZinBottomInner>L ? m_verticesTop : m_verticesBottom);
         pivotLocal = closestPolygonLocal.get(0);
         normalLocal = m_cartesianInner.axisZ();
         distanceAuPlan = RvUtilGeom.distanceAuPlan(xLocal, yLocal, zLocal, pivotLocal.x, pivotLocal.y, pivotLocal.z, normalLocal.x, normalLocal.y, normalLocal.z);
      }

      // The two parts combine like the legs of a right triangle and are then scaled to world
      // units: an in-plane distance of 3 and a point 4 above the top give 5 local units, or 10 at
      // scale 2.
      distanceWithLike = Math.sqrt((distanceDansLePlan)*(distanceDansLePlan)+(distanceAuPlan)*(distanceAuPlan))*
                         getTransformationScale();

      return distanceWithLike;
   }

   /**
    * Casts a world ray against every face and keeps the hit nearest the eye, tinted with the
    * item's basis colour (0 when there is none). Returns null when no face is hit.
    */
   @Override
   public IRvMutableSpatialIndexingRecord getRayCastedSurfaceElement_raw(Point3d eye, Vector3d dir)
   {
      List<Pair<Integer,IRvMutableSpatialIndexingRecord>> facesTraversees = getRayCastedSurfaceElementList_raw(eye, dir, true);
      if (RvUtil.isNullOrEmpty(facesTraversees))
      {
         return null;
      }
      double d;
      double closestD = Double.POSITIVE_INFINITY;
      IRvMutableSpatialIndexingRecord rec;
      IRvMutableSpatialIndexingRecord closestRec = null;
      for (Pair<Integer,IRvMutableSpatialIndexingRecord> pickInfo: facesTraversees)
      {
         rec = pickInfo.getValue();
         if (rec==null)
         {
            continue;
         }
         d = RvUtilGeom.distance(rec.getCoords(), eye);
         if (d<closestD)
         {
            closestD = d;
            closestRec = rec;
         }
      }
      if (closestRec==null)
      {
         return null;
      }
      closestRec.setColor(getBasisColor()!=null ? getBasisColor().getRGB() : 0 );
      return closestRec;
   }

   /**
    * Collects ray hits per face as (face index, surface element) pairs: 0 for the bottom, iSide+1
    * for the sides and n+1 for the top, the numbering getFace uses. Each hit is transformed back
    * to world coordinates before it is added. Returns null for an invalid item or when the rings
    * are absent.
    */
   private List<Pair<Integer,IRvMutableSpatialIndexingRecord>> 
           getRayCastedSurfaceElementList_raw(Point3d eye, Vector3d dir, boolean bKeepOnlyIfTowards)
   {
      if (!this.isValid())
      {
         return null;
      }
      if ( (!m_bisSurface)||
           (m_verticesBottom ==null)||
           (m_verticesTop ==null)
         )
      {
         return null;
      }
      int nbSides = m_verticesBottom.size();


      // The eye and direction go into local coordinates. The direction uses w = 0, so the
      // translation part of the inverse matrix does not affect it.
      Mat4f mtxInv = getTransformationMatrixInverseByRef();
      double x0 = RvMatrixTransformation.getTransformedX(eye.x, eye.y, eye.z, 1.0, mtxInv);
      double y0 = RvMatrixTransformation.getTransformedY(eye.x, eye.y, eye.z, 1.0, mtxInv);
      double z0 = RvMatrixTransformation.getTransformedZ(eye.x, eye.y, eye.z, 1.0, mtxInv);

      double ux = RvMatrixTransformation.getTransformedX(dir.x, dir.y, dir.z, 0.0, mtxInv);
      double uy = RvMatrixTransformation.getTransformedY(dir.x, dir.y, dir.z, 0.0, mtxInv);
      double uz = RvMatrixTransformation.getTransformedZ(dir.x, dir.y, dir.z, 0.0, mtxInv);

      Point3d eyeInner = new Point3d(x0, y0, z0);
      Vector3d dirInner = new Vector3d(ux, uy, uz);

      List<Pair<Integer,IRvMutableSpatialIndexingRecord>> facesTraversees = new ArrayList<>();

      // The bottom cap is tested with the base polygon parameters directly.
      IRvMutableSpatialIndexingRecord surfel = m_polygonParamInner.getRayCastedSurfaceElement_raw(eyeInner, dirInner, bKeepOnlyIfTowards, Double.POSITIVE_INFINITY);
      if (surfel!=null)
      {
         Vector3f n = surfel.getNormal();
         if (n!=null)
         {
            // The hit normal is negated before being repacked, so the bottom hit faces the
            // opposite way from the top hit, which keeps the polygon's own normal.
            n.negate();
            surfel.setNormalPacked(RvNormalTool.normal2defaultNormalPacked(n.x, n.y, n.z, 10));
         }
         surfel.applyTransform(getTransformationMatrixByRef());
         facesTraversees.add(new Pair<>(0, surfel));
      }

      double lengthU;
      RvCartesianSystem sideCartInner;
      Point3d eyeTranslated;
      Point3f P;
      // Each side is tested as a rectangle in its own frame, with width getSideLength and height
      // m_height; sides without a frame are skipped.
      for (int iSide = 0; iSide<nbSides; iSide++)
      {
         lengthU = getSideLength(iSide, true);
         sideCartInner = getSideCartesianInner(iSide);
         if (sideCartInner==null)
         {
            continue;
         }
         surfel = sideCartInner.getRayCastedSurfaceElementOnRectangle_raw(eyeInner, dirInner, bKeepOnlyIfTowards, lengthU, m_height);
         if (surfel!=null)
         {
            surfel.applyTransform(this.getTransformationMatrixByRef());
            facesTraversees.add(new Pair<>(iSide+1, surfel));
         }
      }

      // The top cap is tested without a second polygon. The eye is shifted down by the height so
      // the same base polygon parameters can be used, and the hit is shifted back up by that
      // amount before the world transform.
      eyeTranslated = RvUtilGeom.additionne(eyeInner, m_cartesianInner.axisZ(), -m_height);
      surfel = m_polygonParamInner.getRayCastedSurfaceElement_raw(eyeTranslated, dirInner, bKeepOnlyIfTowards, Double.POSITIVE_INFINITY);
      if (surfel!=null)
      {
         P = RvUtilGeom.additionne(surfel.getCoords(), m_cartesianInner.axisZ(), m_height);
         surfel.setCoord(P);
         surfel.applyTransform(this.getTransformationMatrixByRef());
         facesTraversees.add(new Pair<>(nbSides+1, surfel));
      }
      return facesTraversees;
   }

   /**
    * Bounding-box overlap test in world coordinates against m_BB, which calculateInnerFields grew
    * to hold both rings. Zero height defers to the flat polygon; an absent frame, absent
    * parameters or an invalid box give false.
    */
   @Override
   public boolean intersects_raw(RvBoundingBox BB)
   {
      if (m_height==0f)
      {
         return super.intersects_raw(BB);
      }
      if (m_cartesianInner==null)
      {
         return false;
      }
      if (m_polygonParamInner==null)
      {
         return false;
      }
      if ((m_BB==null)||!m_BB.isValid())
      {
         return false;
      }
      return m_BB.intersects_raw(BB);
   }

   /**
    * Point-in-prism test. The world point goes to local coordinates and must lie between the base
    * plane and the height along the inner Z axis; then its orthogonal projection must fall inside
    * the base polygon. With a height of 2, a point at Z = 2.5 is rejected before the polygon test.
    */
   @Override
   public boolean contains_raw(double x, double y, double z)
   {
      if (m_height==0f)
      {
         return super.contains_raw(x, y, z);
      }
      if (m_cartesianInner==null)
      {
         return false;
      }
      if (m_polygonParamInner==null)
      {
         return false;
      }

      double L = Math.abs(m_height);
      Mat4f mtxInv = getTransformationMatrixInverseByRef();
      double xLocal = RvMatrixTransformation.getTransformedX(x, y, z, 1.0, mtxInv);
      double yLocal = RvMatrixTransformation.getTransformedY(x, y, z, 1.0, mtxInv);
      double zLocal = RvMatrixTransformation.getTransformedZ(x, y, z, 1.0, mtxInv);

      double ZinBottomInner = m_cartesianInner.getLocalZ(xLocal, yLocal, zLocal);
      if ( (ZinBottomInner<0)||
           (ZinBottomInner>L)
         )
      {
         return false;
      }

      return m_polygonParamInner.containsOrtho(xLocal, yLocal, zLocal);
   }

   /**
    * Changes the height from a world-unit value; nothing happens before the base has three
    * calculated vertices. It stores |val| floored to geometryEpsilon and divided by the scale, so
    * val = -3 at scale 1.5 stores 2. The old height, area, base area and volume are captured
    * first, so the change events for the derived properties carry the previous values.
    */
   public void setHeight(double val, boolean bFireEvent)
   {
      if (nbCalculatedVertices()<3)
      {
         return;
      }
      RvMeasurement<UnitOfLength> mHeightOld = new RvMeasurement<>(UnitOfLength.METRE, getHeight(false));
      RvMeasurement<UnitOfLength> mAreaOld = new RvMeasurement<>(UnitOfLength.METRE, area());
      RvMeasurement<UnitOfLength> mAreaUVOld = new RvMeasurement<>(UnitOfLength.METRE, areaUV());
      RvMeasurement<UnitOfLength> mVolumeOld = new RvMeasurement<>(UnitOfLength.METRE, volume());

      m_height = (float)Math.max(Math.abs(val), RvAlgoSettings.geometryEpsilon)/getTransformationScale();

      this.dispatchPropertyChange(ExtPolygonProperty.AREA, mAreaOld);
      this.dispatchPropertyChange(ExtPolygonProperty.AREAUV, mAreaUVOld);
      this.dispatchPropertyChange(ExtPolygonProperty.VOLUME, mVolumeOld);
      compileAndInformWorld(ExtPolygonProperty.HEIGHT, mHeightOld, true, bFireEvent, bFireEvent);
   }

   public double volume()
   {
      double vol = volume_raw();
      return vol;
   }

   @Override
   public double volume_raw()
   {
      // World height times the base area from areaUV(): a height of 2 over a base of 6 at scale 1
      // gives 12.
      return getTransformationScale()*Math.abs(m_height)*areaUV();
   }

   /**
    * Reports the full surface of the prism, not only the base; areaUV() gives the base alone.
    */
   @Override
   public double area()
   {
      return areaUV_raw();
   }

   /**
    * Total surface: both caps (2 × base area) plus each side as world height times world edge
    * length. A 2 × 3 rectangle extruded by 4 at scale 1 gives 2·6 + 4·(2+3+2+3) = 52. Zero height
    * or no base ring falls back to the flat polygon area.
    */
   @Override
   public double areaUV_raw()
   {
      if ( (m_height==0f)||
           (m_verticesBottom==null)
         )
      {
         return super.areaUV_raw();
      }
      double areaAbs;
      double Habs;
      double Labs;
      int iSide;
      areaAbs = 2.0*areaUV();
      Habs = getTransformationScale()*Math.abs(m_height);
      int nbSides = m_verticesBottom.size();
      for (iSide = 0; iSide<nbSides; iSide++)
      {
         Labs = getTransformationScale()*RvUtilGeom.distance(m_verticesBottom.get(iSide), m_verticesBottom.get((iSide+1)%nbSides));
         areaAbs += Habs*Labs;
      }
      return areaAbs;
   }

   /**
    * Base polygon area as computed by the superclass. It bypasses this class's areaUV_raw
    * override, so it includes neither the sides nor the second cap.
    */
   public double areaUV()
   {
      return super.areaUV_raw();
   }

   /**
    * Snaps the picked point to the prism edges in this order: the bottom outline, the top outline,
    * then each vertical edge; the first successful snap ends the search. Zero height uses the
    * flat-polygon snapping.
    */
   @Override
   public boolean magnetizePickedPoint(RvPickingManager pickedPointMgr)
   {
      if (m_height==0f)
      {
         return super.magnetizePickedPoint(pickedPointMgr);
      }
      if (pickedPointMgr.magnetizeOnLine(m_verticesBottomInCommonSystem, true))
      {
         return true;
      }
      if (pickedPointMgr.magnetizeOnLine(m_verticesTopInCommonSystem, true))
      {
         return true;
      }
      for (int iSide = 0; iSide<m_verticesBottomInCommonSystem.size(); iSide++)
      {
         if (pickedPointMgr.magnetizeOnSegment(m_verticesBottomInCommonSystem.get(iSide), m_verticesTopInCommonSystem.get(iSide)))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Tabular export columns. The area column is the base area (AREAUV) and the height is in world
    * units, matching getValuesAsMapStrings below.
    */
   @Override
   public Map<IProperty, String> getHeadersCSV()
   {
      Map<IProperty, String> vHeaders = super.getHeadersCSV();
      vHeaders.put(LineProperty.NUM_POINTS, RvTranslation.getString("Items.ttc.NbPoints"));
      vHeaders.put(ExtPolygonProperty.HEIGHT, RvTranslation.getString("Items.ttc.Hauteur"));
      vHeaders.put(ExtPolygonProperty.AREAUV, RvTranslation.getString("PM_RvDEItem.ttc.labelsurface"));
      vHeaders.put(ExtPolygonProperty.VOLUME, RvTranslation.getString("Items.ttc.Volume"));
      return vHeaders;
   }

   @Override
   public Map<IProperty, String> getValuesAsMapStrings()
   {
      Map<IProperty, String> vValues = super.getValuesAsMapStrings();
      RvUtilFormat.addStringMapExport(LineProperty.NUM_POINTS, nbCalculatedVertices(), vValues);
      RvUtilFormat.addStringMapExport(ExtPolygonProperty.HEIGHT, getHeight(false), vValues);
      RvUtilFormat.addStringMapExport(ExtPolygonProperty.AREAUV, areaUV(), vValues);
      RvUtilFormat.addStringMapExport(ExtPolygonProperty.VOLUME, volume(), vValues);
      return vValues;
   }

   /**
    * Vertices of both rings, 2n points in all.
    */
   @Override
   public int nbPoints3DHR()
   {
      return 2*nbCalculatedVertices();
   }

   @Override
   public int nbTriangles3DHR()
   {
      // Two caps of n-2 triangles each, plus two triangles per side: a 4-sided base gives 2·2 + 8
      // = 12.
      return 2*(nbCalculatedVertices()-2) + 2*nbCalculatedVertices();
   }

   @Override
   public int nbPoints3DInShape()
   {
      return 2*nbCalculatedVertices();
   }

   @Override
   public int nbTriangles3DInShape()
   {
      return 2*(nbCalculatedVertices()-2) + 2*nbCalculatedVertices();
   }

   @Override
   public int classId()
   {
      return classId;
   }

   /**
    * Edge hovering tests only the vertical edges returned by getEdges, in the common system. The
    * returned index is therefore a vertical edge number, 0..n-1 in the edge scheme.
    */
   @Override
   public int getHoveredEdgeIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
   {
      Mat4d mtxInnerToCommon = getInnerToCommonMatrix();
      List<Pair<Point3d, Point3d>> edgesInCommon = getEdges(mtxInnerToCommon);
      return RvCanvas3DHelper.getHoveredEdgeIndex(mouseX, mouseY, edgesInCommon, null,
                                                  canvas, distanceThresholdPix);
   }

   /**
    * Pairs bottom k with top k for every k, optionally transformed by matInnerToDest. Each point
    * is copied into a new Point3d before the transform, so the rings themselves are not changed.
    * Returns null when either ring is empty.
    */
   private List<Pair<Point3d, Point3d>> getEdges(Mat4d matInnerToDest)
   {
      List<Point3d> verticesBottom = getCopyVertices(m_verticesBottom, (Mat4d)null);
      List<Point3d> verticesTop = getCopyVertices(m_verticesTop, (Mat4d)null);
      if (RvUtil.isNullOrEmpty(verticesBottom)||RvUtil.isNullOrEmpty(verticesTop))
      {
         return null;
      }
      int i;
      int nbSides = verticesBottom.size();
      List<Pair<Point3d, Point3d>> edges = new ArrayList<>();
      Point3d P1, P2;
      for (i = 0; i<nbSides; i++)
      {
         P1 = verticesBottom.get(i);
         P2 = verticesTop.get(i);
         if (matInnerToDest!=null)
         {
            P1 = new Point3d(P1);
            matInnerToDest.transform(P1);
            P2 = new Point3d(P2);
            matInnerToDest.transform(P2);
         }
         edges.add(new Pair<>(P1, P2));
      }
      return edges;
   }

   /**
    * Bottom handles are checked first, so when a bottom and a top vertex overlap on screen the
    * bottom one wins. Top hits are offset by n: top vertex 2 of a 5-sided base returns 7.
    */
   @Override
   public int getHoveredVertexIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
   {
      Mat4d mtx = getInnerToCommonMatrix();
      List<Point3d> verticesBottom = getCopyVertices(m_verticesBottom, mtx);
      List<Point3d> verticesTop = getCopyVertices(m_verticesTop, mtx);
      if ( (verticesBottom==null)||
           (verticesTop==null)
         )
      {
         return -1;
      }
      int nbSides = verticesBottom.size();
      if (nbSides==0)
      {
         return -1;
      }
      int hoveredCalculatedVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, verticesBottom, null, 
                                                                      canvas, distanceThresholdPix);
      if (hoveredCalculatedVertexIndex!=-1)
      {
         return hoveredCalculatedVertexIndex;
      }
      
      hoveredCalculatedVertexIndex = RvCanvas3DHelper.getHoveredVertexIndex(mouseX, mouseY, verticesTop, null, 
                                                                      canvas, distanceThresholdPix);
      if (hoveredCalculatedVertexIndex!=-1)
      {
         return nbSides+hoveredCalculatedVertexIndex;
      }
      return -1;
   }

   /**
    * An index k < n reads the bottom ring and k >= n reads top vertex k-n; valid indices are
    * 0..2n-1. The result is a new point, transformed to world coordinates when bInLocalSystem is
    * false.
    */
   @Override
   public Point3f getCopyVertex(int i, boolean bInLocalSystem)
   {
      if ( (m_verticesBottom==null)||
           (m_verticesBottom==null)
         )
      {
         return null;
      }
      int nbSides = m_verticesBottom.size();
      if (nbSides==0)
      {
         return null;
      }
      Point3f P = new Point3f();
      if (i<nbSides)
      {
         P.set(m_verticesBottom.get(i));
      }
      else
      {
         P.set(m_verticesTop.get(i-nbSides));
      }
      if (!bInLocalSystem)
      {
         Mat4f myMtx = getTransformationMatrix();
         myMtx.transform(P);
      }
      return P;
   }

   /**
    * Builds a pick ray in the data system from the mouse position and casts it against all faces.
    * Returns the face number (0 bottom, 1..n sides, n+1 top) of the hit nearest the eye, or -1.
    */
   @Override
   public int getHoveredFaceIndex(int mouseX, int mouseY, RvCanvas3D canvas, Point3d eye, double distanceThresholdPix)
   {
      RvPickRayParam pickRayParamInDataSys = new RvPickRayParam(canvas, null, new Point2d(mouseX, mouseY), getRelatedProject());
      Point3d eyeInDataSystem = pickRayParamInDataSys.eye;
      Vector3d dirInDataSystem = pickRayParamInDataSys.clickedDirection;

      List<Pair<Integer,IRvMutableSpatialIndexingRecord>> facesTraversees = getRayCastedSurfaceElementList_raw(eyeInDataSystem, dirInDataSystem, true);
      if (RvUtil.isNullOrEmpty(facesTraversees))
      {
         return -1;
      }
      int ind;
      double d2;
      double d2minToEye = Double.POSITIVE_INFINITY;
      int iminToEye = -1;
      IRvMutableSpatialIndexingRecord surfelInDataSystem;
      for (Pair<Integer,IRvMutableSpatialIndexingRecord> pickres: facesTraversees)
      {
         ind = pickres.getKey();
         surfelInDataSystem = pickres.getValue();
         if (surfelInDataSystem==null)
         {
            continue;
         }
         // Squared distance is enough to choose the nearest hit and avoids a square root.
         d2 = RvUtilGeom.distanceCarree(eyeInDataSystem, surfelInDataSystem.getCoordsD());
         if (d2<d2minToEye)
         {
            d2minToEye = d2;
            iminToEye = ind;
         }
      }
      return iminToEye;
   }

   /**
    * Vertex drag, applied only when the best selected element is a scene vertex with a valid
    * index. The manipulator is loaded through loadIfNotDoneYet and supplies the reference state to
    * edit from. The pick rays use both the pivot mouse position and the current one. Change
    * notifications fire only when the geometry changed, with the vertex list captured before the
    * edit.
    */
   @Override
   public boolean updateStructureAtGivenStage_modificationVertex(RvEditContextManager editContextManager, 
                                                                 RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, 
                                                                 int mousePosPivotX, int mousePosPivotY,
                                                                 Point3d clickedPoint, boolean bIsAPointOfTheCloud, 
                                                                 RvLocator locator)
   {
      PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
      RvPickElem pickElem = getSelectedBestElement();
      if ( (pickElem==null)||
           (pickElem.type!=RvPickElem.ElemType.VERTEX)||
           (pickElem.containerType!=RvPickElem.ContainerType.SCENE)||
           (pickElem.index==-1)
         )
      {
         return false;
      }

      final int selVertInd = pickElem.index;

      RvEditMode.ActionType actionType = editContextManager.actionType;
      RvManipulatorManager.getInstance().loadIfNotDoneYet(actionType, null, getManipulatorInput(actionType, editContextManager.mouseEvent), getRelatedProject());
      RvManipulatorManager.RvManipulatorParams manipulatorInput = RvManipulatorManager.getInstance().getManipulatorParams();
      RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas,
              new Point2d(mousePosPivotX, mousePosPivotY),
              new Point2d(me.mouseX, me.mouseY), getRelatedProject());

      boolean bSomethingWasDone = modifyVertex_DUM(selVertInd, 
                           manipulatorInput,
                           pickRayParam.eye, pickRayParam.clickedDirection, pickRayParam.clickedDirectionPivot);
      if (bSomethingWasDone)
      {
         onVertexChanged(listOld);
      }
      return bSomethingWasDone;
   }

   /**
    * Adds notifications for the derived area, base area and volume, with no previous value, to the
    * superclass's vertex-change handling.
    */
   @Override
   protected void onVertexChanged(PM_Helper.PropertyList<Point3f> listOld)
   {
      super.onVertexChanged(listOld);
      this.dispatchPropertyChange(ExtPolygonProperty.AREA, null);
      this.dispatchPropertyChange(ExtPolygonProperty.AREAUV, null);
      this.dispatchPropertyChange(ExtPolygonProperty.VOLUME, null);
   }

   /**
    * Same flow as the vertex case, for a selected scene edge, delegating to modifyEdge_DUM.
    */
   @Override
   public boolean updateStructureAtGivenStage_modificationEdge(RvEditContextManager editContextManager, 
                                                               RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, 
                                                               int mousePosPivotX, int mousePosPivotY, 
                                                               Point3d clickedPoint, 
                                                               boolean bIsAPointOfTheCloud, RvLocator locator)
   {
      PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
      RvPickElem pickElem = getSelectedBestElement();
      if ( (pickElem==null)||
           (pickElem.type!=RvPickElem.ElemType.EDGE)||
           (pickElem.containerType!=RvPickElem.ContainerType.SCENE)||
           (pickElem.index==-1)
         )
      {
         return false;
      }
      final int selEdgInd = pickElem.index;
      
      if (selEdgInd==-1)
      {
         return false;
      }

      RvEditMode.ActionType actionType = editContextManager.actionType;

      RvManipulatorManager.getInstance().loadIfNotDoneYet(actionType, null, 
                                   getManipulatorInput(actionType, editContextManager.mouseEvent), 
                                   getRelatedProject());
      RvManipulatorManager.RvManipulatorParams params = RvManipulatorManager.getInstance().getManipulatorParams();
      RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas,
              new Point2d(mousePosPivotX, mousePosPivotY),
              new Point2d(me.mouseX, me.mouseY), getRelatedProject());
      boolean bSomethingWasDone = modifyEdge_DUM(selEdgInd, params,
                           pickRayParam.eye, pickRayParam.clickedDirection, pickRayParam.clickedDirectionPivot);
      if (bSomethingWasDone)
      {
         onVertexChanged(listOld);
      }
      return bSomethingWasDone;
   }

   /**
    * Same flow, for a selected scene face. The face edit reads its reference data from the
    * manipulator's property set (getProps) rather than from its manipulator parameters.
    */
   @Override
   public boolean updateStructureAtGivenStage_modificationFace(RvEditContextManager editContextManager, 
                                                               RvCanvas3D srcCanvas, RvPanelActionHelper.RvPanelMouseEvent me, 
                                                               int mousePosPivotX, int mousePosPivotY, 
                                                               Point3d clickedPoint, 
                                                               boolean bIsAPointOfTheCloud, RvLocator locator)
   {
      PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
      RvPickElem pickElem = getSelectedBestElement();
      if ( (pickElem==null)||
           (pickElem.type!=RvPickElem.ElemType.FACE)||
           (pickElem.containerType!=RvPickElem.ContainerType.SCENE)||
           (pickElem.index==-1)
         )
      {
         return false;
      }
      final int selFaceInd = pickElem.index;

      if (selFaceInd==-1)
      {
         return false;
      }

      RvEditMode.ActionType actionType = editContextManager.actionType;

      RvManipulatorManager.getInstance().loadIfNotDoneYet(actionType, null, 
                                   getManipulatorInput(actionType, editContextManager.mouseEvent), 
                                   getRelatedProject());
      RvConfigurationManager referenceProperties = RvManipulatorManager.getInstance().getProps();
      RvPickRayParam pickRayParam = new RvPickRayParam(srcCanvas,
              new Point2d(mousePosPivotX, mousePosPivotY),
              new Point2d(me.mouseX, me.mouseY), getRelatedProject());
      boolean bSomethingWasDone = modifyFace_DUM(selFaceInd, referenceProperties,
                           pickRayParam.eye, pickRayParam.clickedDirection, pickRayParam.clickedDirectionPivot);
      if (bSomethingWasDone)
      {
         onVertexChanged(listOld);
      }
      return bSomethingWasDone;
   }

   /**
    * A vertex drag is handled as a drag of its vertical edge. Taking the index modulo n maps
    * bottom vertex k and top vertex n+k to edge k, so vertex 6 of a 4-sided base drags edge 2.
    */
   private boolean modifyVertex_DUM(int selVertInd, RvManipulatorManager.RvManipulatorParams manipulatorInput, 
                           Point3d eye, Vector3d clickedDirection, Vector3d clickedDirectionPivot)
   {
      if ( (selVertInd==-1)||
           (manipulatorInput==null)||
           (m_verticesBottom == null)
         )
      {
         return false;
      }
      int nbSides = m_verticesBottom.size();
      int selEdgeInd = selVertInd%nbSides;
      return modifyEdge_DUM(selEdgeInd, manipulatorInput, eye, clickedDirection, clickedDirectionPivot);
   }

   /**
    * Removes one base vertex (bottom k and top n+k both remove k) and rebuilds the base with the
    * same holes and height. Refused for rectangles, segments, absent rings, or when only three
    * vertices remain. For n = 5 and i = 7, vertex 2 is removed and four remain.
    */
   @Override
   public void removeVertex(RvEditContextManager editContextManager, int i, boolean bRecalculateShape)
   {
      if ( (m_bisRectangle)||
           (m_bisSegment)||
           (m_verticesBottom ==null)
         )
      {
         return;
      }

      int nbSides = m_verticesBottom.size();
      if (nbSides<=3)
      {
         return;
      }
      PM_Helper.PropertyList<Point3f> listOld = getSelectedList(false);
      int baseInd = i%nbSides;

      List<Point3f> newBase = new ArrayList<>();
      newBase.addAll(m_verticesBottom);
      newBase.remove(baseInd);
      List<RvArrayPoint3f> holesCopy = getHolesCopy(true);
      setGeometry_DUM(newBase, holesCopy, m_height);
      compileAndInformWorld(LineProperty.VERTEX_TABLE, listOld, true, false, false);
   }

   /**
    * Only vertical edges (i < n) can be removed, and removing one removes its base vertex; bottom
    * and top edge indices do nothing.
    */
   @Override
   public void removeEdge(RvEditContextManager editContextManager, int i, boolean bRecalculateShape)
   {
      if ( (m_bisRectangle)||
           (m_bisSegment)||
           (m_verticesBottom ==null)
         )
      {
         return;
      }
      
      int nbSides = m_verticesBottom.size();
      if (nbSides<=3)
      {
         return;
      }
      if (i<nbSides)
      {
         removeVertex(editContextManager, i, bRecalculateShape);
      }
   }

   /**
    * Moves base vertices relative to the reference snapshot in refProp (VERTICES BOTTOM, PIVOT
    * AXIS Z, MYMTX, MYMTX INVERSE) rather than the current rings, so each call sets an absolute
    * position instead of adding to the last step. A vertical edge moves its base vertex. Bottom
    * and top edges slide sideways, perpendicular to both the edge and the extrusion axis.
    */
   private boolean modifyEdge_DUM(int selEdgInd, RvManipulatorManager.RvManipulatorParams refProp, 
                           Point3d eye, Vector3d clickedDirection, Vector3d clickedDirectionPivot)
   {
      boolean bSomethingWasDone = false;
      if ( (selEdgInd==-1)||
           (refProp==null)||
           (clickedDirectionPivot==null)||
           (clickedDirection==null)||
           (eye==null)
         )
      {
         return false;
      }
      List<Point3f> verticesBottomLocal = (List<Point3f>)refProp.getConfigurationItem("VERTICES BOTTOM");
      if (verticesBottomLocal==null)
      {
         return false;
      }
      
      int nbSides = verticesBottomLocal.size();
      if ( (!m_bisSurface)||
           (verticesBottomLocal.size()<3)
         )
      {
         return false;
      }
      
      Vector3d pivotAxisZlocal_3d = (Vector3d)refProp.getConfigurationItem("PIVOT AXIS Z");
      if (pivotAxisZlocal_3d==null)
      {
         return false;
      }
      Vector3f pivotAxisZlocal = new Vector3f(pivotAxisZlocal_3d);

      Mat4f myMtx_reference = (Mat4f)refProp.getConfigurationItem("MYMTX");
      if (myMtx_reference==null)
      {
         return false;
      }
      Mat4f myMtxInverse_reference = (Mat4f)refProp.getConfigurationItem("MYMTX INVERSE");
      if (myMtxInverse_reference==null)
      {
         return false;
      }
      
      // The world eye and both ray directions are expressed in the snapshot's local system through
      // the snapshot inverse matrix, so every intersection below is computed against the snapshot
      // geometry.
      Point3f eyeLocal = new Point3f(eye);
      myMtxInverse_reference.transform(eyeLocal);
      Vector3f clickedDirectionLocal = new Vector3f(clickedDirection);
      myMtxInverse_reference.transform(clickedDirectionLocal);
      Vector3f clickedDirectionPivotLocal= new Vector3f(clickedDirectionPivot);
      myMtxInverse_reference.transform(clickedDirectionPivotLocal);

      // Vertical edge k: the pivot ray meets the vertical line through base vertex k at a start
      // point. The current ray then meets the plane through that start point whose normal is the
      // extrusion axis, which gives the target at the same height.
      if (selEdgInd<nbSides)
      {
         Vector3f areteLocal;
         Point3f pivot1Local = verticesBottomLocal.get(selEdgInd);
         areteLocal = new Vector3f(pivotAxisZlocal);
         Point3f pivotStartLocal = RvUtilGeom.intersectionDroiteDroite(eyeLocal, 
                     clickedDirectionPivotLocal, 
                     pivot1Local, areteLocal, false);
         Point3f toHereLocal = RvUtilGeom.intersectionDroitePlan(pivotStartLocal, areteLocal, 
                     eyeLocal, 
                     clickedDirectionLocal);
         if ( (pivotStartLocal==null)||
              (toHereLocal==null)
            )
         {
            return false;
         }
         // applyMoveVertex returns the positions to set, keyed by vertex index; entries with a
         // null point or index -1 are skipped. They are applied to a copy of the snapshot ring so
         // the result can be tested before anything is written.
         RvConfigurationManager mgrResult = RvLineEigenVertexManager.applyMoveVertex(verticesBottomLocal, 
                                                                selEdgInd, new Point3d(toHereLocal),
                                                                m_bisRectangle, m_bisSurface, 
                                                                areteLocal, null);
         if (mgrResult!=null)
         {
            List<Point3f> newVerticesBottomLocal = new ArrayList<>();
            newVerticesBottomLocal.addAll(verticesBottomLocal);
            Set<Map.Entry<Object, Object>> set = mgrResult.getiterableSet();
            int vertInd;
            Point3f aVertex;
            for (Map.Entry<Object, Object> entry: set)
            {
               vertInd = (int)entry.getKey();
               aVertex = (Point3f)entry.getValue();
               if ((aVertex==null)||(vertInd==-1))
               {
                  continue;
               }
               newVerticesBottomLocal.set(vertInd, aVertex);
            }
            // The move is refused when either normal is undefined, or when the new base's normal
            // points against the old one (dot product <= 0), meaning the drag would fold the
            // polygon over.
            Vector3d oldNormal = RvAlgoPolygon.normaleAuPolygone(verticesBottomLocal);
            Vector3d newNormal = RvAlgoPolygon.normaleAuPolygone(newVerticesBottomLocal);
            if ( (oldNormal==null)||
                 (newNormal==null)||
                 (RvUtilGeom.produitScalaire(oldNormal, newNormal)<=0.0)
               )
            {
               return bSomethingWasDone;
            }

            // Only vertex selEdgInd is written back, converted to world coordinates with the
            // snapshot matrix. The vertex manager receives the current transformation and inner
            // frame to store it.
            Point3f toHereGlobal = new Point3f(toHereLocal);
            myMtx_reference.transform(toHereGlobal);
            m_vertexManagers.moveCalculatedVertex(selEdgInd, new Point3d(toHereGlobal), 
                                             getTransformationMatrix(), getTransformationMatrixInverse(),
                                             m_bisSegment, m_bisRectangle, m_bisSurface, m_cartesianInner); 
            bSomethingWasDone = true;
         }
      }
      else
      {
         // Bottom edge n+k and top edge 2n+k both give k, with the edge running from base vertex k
         // to k+1; for n = 4, index 9 gives vertices 1 and 2.
         int ind1 = selEdgInd%nbSides;
         int ind2 = (ind1+1)%nbSides;
         
         Point3f pivot1Local = verticesBottomLocal.get(ind1);
         Point3f pivot2Local = verticesBottomLocal.get(ind2);
         
         Vector3f areteLocal = RvUtilGeom.vecteurUnitaire(pivot1Local, pivot2Local);
         // The slide direction is the extrusion axis crossed with the edge, perpendicular to both.
         // The pivot ray meets the plane through vertex k with that normal at the start point. The
         // current ray's meeting with the line through the start point along that direction gives
         // the end point.
         Vector3f nLocal = RvUtilGeom.produitVectoriel(pivotAxisZlocal, areteLocal);
         Point3f pivotStartLocal = RvUtilGeom.intersectionDroitePlan(pivot1Local, nLocal,  
                     eyeLocal, 
                     clickedDirectionPivotLocal);
         Point3f interLocal = RvUtilGeom.intersectionDroiteDroite(eyeLocal, 
                     clickedDirectionLocal, 
                     pivotStartLocal, nLocal, false);
         Vector3f pivotStartLocal_inter = RvUtilGeom.vecteur(pivotStartLocal, interLocal);
         // The signed slide amount is the projection of start-to-end on the slide direction. Both
         // edge vertices are offset by it from their snapshot positions, so the edge keeps its
         // length and direction.
         double translationScalLocal = RvUtilGeom.produitScalaire(pivotStartLocal_inter, nLocal);
         Point3f pivotVertexPositionLocalModified;
         // For each end, the REAL VERTEX entry is cleared and the CALCULATED VERTEX entry is set
         // to the new local position; makeShapeObsolete then marks the shape for rebuilding.
         m_vertexManagers.setVertex(ind1, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
         pivotVertexPositionLocalModified = RvUtilGeom.additionne(pivot1Local, nLocal, translationScalLocal);
         m_vertexManagers.setVertex(ind1, "CALCULATED VERTEX", pivotVertexPositionLocalModified, null, null);
         
         m_vertexManagers.setVertex(ind2, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
         pivotVertexPositionLocalModified = RvUtilGeom.additionne(pivot2Local, nLocal, translationScalLocal);
         m_vertexManagers.setVertex(ind2, "CALCULATED VERTEX", pivotVertexPositionLocalModified, null, null);
         
         makeShapeObsolete();
         bSomethingWasDone = true;
      }
      return bSomethingWasDone;
   }

   /**
    * Pushes or pulls one face along its normal, relative to the reference snapshot. The caps
    * change the height, and the bottom also moves the base; a side moves its two base vertices. It
    * reads the keys getCurrentProperties fills (VERTICES BOTTOM, PIVOT AXIS Z, PIVOT HEIGHT) plus
    * the MYMTX pair; PIVOT HEIGHT defaults to 0 when absent.
    */
   private boolean modifyFace_DUM(int selFaceInd, RvConfigurationManager refProp, 
                           Point3d eye, Vector3d clickedDirection, Vector3d clickedDirectionPivot)
   {
      boolean bSomethingWasDone = false;
      if ( (selFaceInd==-1)||
           (refProp==null)
         )
      {
         return false;
      }

      List<Point3f> verticesBottomLocal = (List<Point3f>)refProp.getConfigurationItem("VERTICES BOTTOM");
      if ((verticesBottomLocal==null)||!m_bisSurface)
      {
         return false;
      }

      if (verticesBottomLocal.size()<3)
      {
         return false;
      }
      
      Vector3d pivotAxisZlocal_3d = (Vector3d)refProp.getConfigurationItem("PIVOT AXIS Z");
      if (pivotAxisZlocal_3d==null)
      {
         return false;
      }
      Vector3f pivotAxisZlocal = new Vector3f(pivotAxisZlocal_3d);
      
      double pivotHeightLocal = refProp.getDouble("PIVOT HEIGHT", 0.0);
      
      Mat4f myMtx_reference = (Mat4f)refProp.getConfigurationItem("MYMTX");
      if (myMtx_reference==null)
      {
         return false;
      }
      Mat4f myMtxInverse_reference = (Mat4f)refProp.getConfigurationItem("MYMTX INVERSE");
      if (myMtxInverse_reference==null)
      {
         return false;
      }


      Point3f eyeLocal = new Point3f(eye);
      myMtxInverse_reference.transform(eyeLocal);
      Vector3f clickedDirectionLocal = new Vector3f(clickedDirection);
      myMtxInverse_reference.transform(clickedDirectionLocal);
      Vector3f clickedDirectionPivotLocal= new Vector3f(clickedDirectionPivot);
      myMtxInverse_reference.transform(clickedDirectionPivotLocal);

      int iSide;
      int nbSides = verticesBottomLocal.size();
      Vector3f nLocal = null;
      List<Point3f> face;
      Vector3d nLocal3d;
      Point3f pivotLocal = null;
      // Face plane and pivot: the bottom uses the extrusion axis through base vertex 0; the top
      // uses the same axis through that vertex raised by the snapshot height; a side uses its own
      // quad normal through its first point. The side quad comes from the current rings, not the
      // snapshot.
      if (selFaceInd==0)
      {
         nLocal = pivotAxisZlocal;
         pivotLocal = verticesBottomLocal.get(0);
      }
      else if (selFaceInd==nbSides+1)
      {
         nLocal = pivotAxisZlocal;
         pivotLocal = RvUtilGeom.additionne(verticesBottomLocal.get(0), pivotAxisZlocal, pivotHeightLocal);
      }
      else
      {
         face = getFace(selFaceInd, true);
         nLocal3d = RvAlgoPolygon.normaleAuPolygone(face);
         if (nLocal3d==null)
         {
            return false;
         }
         nLocal = new Vector3f(nLocal3d);
         nLocal.normalize();
         pivotLocal = face.get(0);
      }

      // The pivot ray meets the face plane at the start point, and the current ray's meeting with
      // the normal line through it gives the end point. Their offset projected on the normal is
      // the signed push distance.
      Point3f pivotStartLocal = RvUtilGeom.intersectionDroitePlan(pivotLocal, nLocal, 
                     eyeLocal, 
                     clickedDirectionPivotLocal);
      Point3f interLocal = RvUtilGeom.intersectionDroiteDroite(eyeLocal, 
                        clickedDirectionLocal, 
                        pivotStartLocal, nLocal, false);

      if ( (pivotStartLocal==null)||
           (interLocal==null)
         )
      {
         return false;
      }
      Vector3f pivotStartLocal_inter = RvUtilGeom.vecteur(pivotStartLocal, interLocal);
      double translationLocalScal = RvUtilGeom.produitScalaire(pivotStartLocal_inter, nLocal);

      Point3f pivotVertexPositionModified_local;
      // Dragging the bottom by t shortens the prism by t and lifts the base by t, so the top stays
      // put: height 3 and t = 1 give height 2 with the base raised by 1. If the result would fall
      // below geometryEpsilon, t is reduced to height - epsilon, so the base stops just under the
      // top.
      if (selFaceInd==0)
      {
         double newHeightLocal = pivotHeightLocal - translationLocalScal;
         if (newHeightLocal<RvAlgoSettings.geometryEpsilon)
         {
            newHeightLocal = RvAlgoSettings.geometryEpsilon;
            translationLocalScal = pivotHeightLocal - newHeightLocal;
         }

         List<Point3f> polygonBaseLocal = new ArrayList<>();
         for (iSide = 0; iSide<nbSides; iSide++)
         {
            pivotVertexPositionModified_local = RvUtilGeom.additionne(verticesBottomLocal.get(iSide), pivotAxisZlocal, translationLocalScal);
            polygonBaseLocal.add(pivotVertexPositionModified_local);
         }
         setGeometry_DUM(polygonBaseLocal, this.getHolesCopy(true), newHeightLocal);
         bSomethingWasDone = true;
         return bSomethingWasDone;
      }
      else if (selFaceInd==nbSides+1)
      {
         double newHeightLocal = pivotHeightLocal + translationLocalScal;
         if (newHeightLocal<RvAlgoSettings.geometryEpsilon)
         {
            newHeightLocal = RvAlgoSettings.geometryEpsilon;
         }
         setGeometry_DUM(verticesBottomLocal, this.getHolesCopy(true), newHeightLocal);
         bSomethingWasDone = true;
         return bSomethingWasDone;
      }
      else
      {
         // Side face f covers side f-1, whose base vertices use getSide's reversed numbering: for
         // n = 4, face 1 moves base vertices 3 and 2. Both move by t along the side normal, so the
         // side face translates parallel to itself.
         iSide = selFaceInd-1;
         int ind1, ind2;

         int nbPtsBase = nbSides;
         List<Integer> sameIndicesAsGeom = new ArrayList<>();
         for (int i = 0; i<nbPtsBase; i++) 
         {
            sameIndicesAsGeom.add(nbPtsBase-1-i);
         }
         int i = iSide;
         ind1 = sameIndicesAsGeom.get(i);
         ind2 = sameIndicesAsGeom.get((i+1)%nbPtsBase);
         Point3f pivotVertexPositionModified1Local, pivotVertexPositionModified2Local;
         Point3f pivot1Local = verticesBottomLocal.get(ind1);
         Point3f pivot2Local = verticesBottomLocal.get(ind2);
         pivotVertexPositionModified1Local = RvUtilGeom.additionne(pivot1Local, nLocal, translationLocalScal);
         pivotVertexPositionModified2Local = RvUtilGeom.additionne(pivot2Local, nLocal, translationLocalScal);

         List<Point3f> newVerticesBottomLocal = new ArrayList<>();
         newVerticesBottomLocal.addAll(verticesBottomLocal);

         newVerticesBottomLocal.set(ind1, pivotVertexPositionModified1Local);
         newVerticesBottomLocal.set(ind2, pivotVertexPositionModified2Local);
         Vector3d oldNormal = RvAlgoPolygon.normaleAuPolygone(verticesBottomLocal);
         Vector3d newNormal = RvAlgoPolygon.normaleAuPolygone(newVerticesBottomLocal);
         // As with edge drags, a move that would flip the base polygon's orientation is rejected
         // and nothing is written.
         if ( (oldNormal==null)||
              (newNormal==null)||
              (RvUtilGeom.produitScalaire(oldNormal, newNormal)<=0.0)
            )
         {
            return bSomethingWasDone;
         }
         
         m_vertexManagers.setVertex(ind1, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
         m_vertexManagers.setVertex(ind1, "CALCULATED VERTEX", pivotVertexPositionModified1Local, null, null);
         
         m_vertexManagers.setVertex(ind2, "REAL VERTEX", (Point3f)null, (Mat4f)null, (String)null);
         m_vertexManagers.setVertex(ind2, "CALCULATED VERTEX", pivotVertexPositionModified2Local, null, null);
         
         makeShapeObsolete();
         bSomethingWasDone = true;
         return bSomethingWasDone;
      }
   }

   /**
    * Snapshot for the edit methods. It adds copies of both rings, the inner Z axis as PIVOT AXIS Z
    * and the absolute local height as PIVOT HEIGHT to the superclass's properties. Copies are
    * taken so later edits of the rings do not alter the snapshot. When either ring is empty, only
    * the superclass properties are returned.
    */
   @Override
   public RvConfigurationManager getCurrentProperties()
   {
      RvConfigurationManager currProp = super.getCurrentProperties();
      List<Point3f> verticesBottom = m_verticesBottom;
      List<Point3f> verticesTop = m_verticesTop;
      if ( RvUtil.isNullOrEmpty(verticesBottom)||
           RvUtil.isNullOrEmpty(verticesTop)
          )
      {
         return currProp;
      }
      Vector3d nTopLocal = new Vector3d(m_cartesianInner.axisZ());
      int nbSides = verticesBottom.size();
      List<Point3f> verticesBottomCopy = new ArrayList<>();
      List<Point3f> verticesTopCopy = new ArrayList<>();
      for (int i = 0; i<nbSides; i++)
      {
         verticesBottomCopy.add(new Point3f(verticesBottom.get(i)));
         verticesTopCopy.add(new Point3f(verticesTop.get(i)));
      }
      currProp.setConfigurationItem("VERTICES BOTTOM", verticesBottomCopy);
      currProp.setConfigurationItem("VERTICES TOP", verticesTopCopy);
      currProp.setConfigurationItem("PIVOT AXIS Z", nTopLocal);
      currProp.setConfigurationItem("PIVOT HEIGHT", Math.abs(m_height));
      return currProp;
   }

   /**
    * Edge indices run 0..n-1 vertical (bottom k to top k), n..2n-1 bottom and 2n..3n-1 top,
    * wrapping at the last vertex: for n = 4, index 6 is bottom 2 to 3 and index 11 is top 3 to 0.
    * Returns new points, transformed to world coordinates when bInLocalSystem is false, and null
    * for index -1 or absent rings.
    */
   @Override
   public Point3f[] getEdge(int index, boolean bInLocalSystem)
   {
      if ( (index==-1)||
           (m_verticesBottom==null)||
           (m_verticesTop==null)
         )
      {
         return null;
      }
      int nbSides = m_verticesBottom.size();
      if (nbSides==0)
      {
         return null;
      }
      Point3f[] edge = new Point3f[2];
      edge[0] = new Point3f(); edge[1] = new Point3f();
      if (index<nbSides)
      {
         edge[0].set(m_verticesBottom.get(index));
         edge[1].set(m_verticesTop.get(index));
      }
      else if (index<2*nbSides)
      {
         edge[0].set(m_verticesBottom.get(index-nbSides));
         edge[1].set(m_verticesBottom.get((index-nbSides+1)%nbSides));
      }
      else
      {
         edge[0].set(m_verticesTop.get(index-2*nbSides));
         edge[1].set(m_verticesTop.get((index-2*nbSides+1)%nbSides));
      }
      if (!bInLocalSystem)
      {
         Mat4f myMtx = getTransformationMatrix();
         myMtx.transform(edge[0]);
         myMtx.transform(edge[1]);
      }
      return edge;
   }

   /**
    * Face 0 is a copy of the bottom ring, face n+1 a copy of the top ring, and faces 1..n are side
    * quads from getSide. Indices outside 0..n+1, a non-surface item or rings of fewer than three
    * points give null.
    */
   @Override
   public List<Point3f> getFace(int index, boolean bInLocalSystem)
   {
      if ( (!m_bisSurface)||
           (m_verticesBottom==null)||
           (m_verticesBottom.size()<3)
         )
      {
         return null;
      }
      if ( (m_verticesTop==null)||
           (m_verticesTop.size()<3)
         )
      {
         return null;
      }
      int nbSides = m_verticesBottom.size();
      if ( (index<0)||
           (index>nbSides+1)
         )
      {
         return null;
      }
      Mat4f myMtx = getTransformationMatrix();
      if ( (index==0)||
           (index==nbSides+1)
         )
      {
         List<Point3f> verticesSrc = (index==0 ? m_verticesBottom : m_verticesTop);
         List<Point3f> face = new ArrayList<>();
         for (Point3f P: verticesSrc)
         {
            Point3f vert = new Point3f(P);
            if (!bInLocalSystem)
            {
               myMtx.transform(vert);
            }
            face.add(vert);
         }
         return face;
      }
      return getSide(index-1, bInLocalSystem);
   }

   /**
    * Draws the 2D overlay: vertex handles, edge length labels and the selected vertex's
    * coordinates, all from the common-system rings. Without rings, the superclass overlay is drawn
    * instead.
    */
   @Override
   public void drawOverlay(RvCanvas3D canvas, Graphics2D draw)
   {
      if ( RvUtil.isNullOrEmpty(m_verticesBottom)||
           RvUtil.isNullOrEmpty(m_verticesTop)
         )
      {
         super.drawOverlay(canvas, draw);
         return;
      }
      RvSelectionManager selectionManager = RvSelectionManager.getCurrent();
      boolean bIsEditable = isCurrentlyEditable(canvas.panel(), false, true);

      Color colSelected = RvCanvas3D.getPointColor2D(RvAppState.ElementStatus.SELECTED_VERTEX, "", getBasisColor(), null, canvas);
      Color colLocked = Color.DARK_GRAY;
      // Handles are dark grey with a white outline when the item is not editable in this panel;
      // when it is editable they take the basis-colour outline and the selected-vertex fill.
      Color poigneeFillColor = colLocked;
      Color poigneeContourColor = Color.WHITE;

      if (bIsEditable)
      {
         poigneeContourColor = getBasisColor();
         poigneeFillColor = colSelected;
      }


      int selInd = selectedVertexIndex();

      int nbSides = m_verticesBottom.size();
      Point3d Ptmp3d = new Point3d(), P2tmp3d = new Point3d();

      RvEditContextManager editContextManager = RvEditContextManager.getCurrent();
      // Handles appear only for a selected item and are hidden while the mouse is dragged. The
      // selected vertex (bottom k, or top k matched as n+k) is drawn at double size with the
      // selected composite.
      if (isSelected()&&(nbCalculatedVertices()>1))
      {
         if (!editContextManager.mouseIsDragged)
         {
            for (int i = 0; i<nbSides; i++)
            {
               Ptmp3d = m_verticesBottomInCommonSystem.get(i);
               if (i!=selInd)
               {
                  RvUtilJava2D.drawCircleVertex(Ptmp3d, 
                             6, 
                             canvas, draw, poigneeContourColor, poigneeFillColor, 
                             true, true, RvDisplay3DManager.fillComposite);
               }
               else
               {
                  RvUtilJava2D.drawCircleVertex(Ptmp3d, 
                             12, 
                             canvas, draw, poigneeContourColor, poigneeFillColor, 
                             true, true, RvDisplay3DManager.fillCompositeSelected);
               }
            }
            for (int i = 0; i<nbSides; i++)
            {
               Ptmp3d = m_verticesTopInCommonSystem.get(i);
               if (i+nbSides!=selInd)
               {
                  RvUtilJava2D.drawCircleVertex(Ptmp3d, 
                             6, 
                             canvas, draw, poigneeContourColor, poigneeFillColor, 
                             true, true, RvDisplay3DManager.fillComposite);
               }
               else
               {
                  RvUtilJava2D.drawCircleVertex(Ptmp3d, 
                             12, 
                             canvas, draw, poigneeContourColor, poigneeFillColor, 
                             true, true, RvDisplay3DManager.fillCompositeSelected);
               }
            }
         }
         // Free polygons label every bottom edge, and the closing edge only when the line is
         // closed.
         if (!m_bisRectangle)
         {
            for (int i = 0; i<nbSides-1; i++)
            {
               Ptmp3d = m_verticesBottomInCommonSystem.get(i);
               P2tmp3d = m_verticesBottomInCommonSystem.get((i+1)%nbSides);
               RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, 
                                             Color.white, canvas, draw);
            }
            if (m_bCloseLine)
            {
               Ptmp3d = m_verticesBottomInCommonSystem.get(nbSides-1);
               P2tmp3d = m_verticesBottomInCommonSystem.get(0);
               RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, 
                                             Color.white, canvas, draw);
            }
         }
         else
         {
            // A rectangular 4-sided base labels only the two bottom edges at the vertex nearest
            // the camera, k to k+1 and k to k+3 (its predecessor), then, in cyan, the vertical
            // edge under the top vertex nearest the camera. With vertex 1 nearest, the labelled
            // bottom edges are 1-2 and 1-0. A rectangle with another vertex count gets no labels.
            if (nbSides==4)
            {
               Point3d C = canvas.getCameraCoordinates(null);
               int closestPointIndex = -1;
               double d2, dist2Min = Double.POSITIVE_INFINITY;
               for (int i = 0; i<nbSides; i++)
               {
                  d2 = RvUtilGeom.distanceCarree(C, m_verticesBottomInCommonSystem.get(i));
                  if (d2<dist2Min)
                  {
                     dist2Min = d2;
                     closestPointIndex = i;
                  }
               }
               Ptmp3d = m_verticesBottomInCommonSystem.get(closestPointIndex);
               P2tmp3d = m_verticesBottomInCommonSystem.get((closestPointIndex+1)%nbSides);
               RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, 
                                             Color.white, canvas, draw);
               P2tmp3d = m_verticesBottomInCommonSystem.get((closestPointIndex+3)%nbSides);
               RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, 
                                             Color.white, canvas, draw);

               closestPointIndex = -1;
               dist2Min = Double.POSITIVE_INFINITY;
               for (int i = 0; i<nbSides; i++)
               {
                  d2 = RvUtilGeom.distanceCarree(C, m_verticesTopInCommonSystem.get(i));
                  if (d2<dist2Min)
                  {
                     dist2Min = d2;
                     closestPointIndex = i;
                  }
               }
               if (closestPointIndex!=-1)
               {
                  Ptmp3d = m_verticesBottomInCommonSystem.get(closestPointIndex);
                  P2tmp3d = m_verticesTopInCommonSystem.get(closestPointIndex);
                  RvUtilJava2D.drawDistanceInfo(Ptmp3d, P2tmp3d, 0.01, 
                                             Color.cyan, canvas, draw);
               }
            }
         }

         // Coordinates of the selected vertex are shown in the selection manager's current
         // coordinate system.
         if (selectedVertexIndex()!=-1)
         {
            Ptmp3d = this.getCopyVertexInCommonSystem(selectedVertexIndex());
            RvUtilJava2D.drawCoordinatesInfo( Ptmp3d, null, selectionManager.getCopyCurrentCoordinateSystem(),
                                       paramDraw2D(RvAppState.ElementStatus.SELECTED), canvas, draw);
         }
      }
      super.superDrawOverlay(canvas, draw);
   }

   /**
    * Type code for the RVM export: -1 for non-surface items, and one code each for non-rectangular
    * and rectangular bases. getCartesianForExportRVM and stringForExportRVM_Specific follow the
    * same split.
    */
   @Override
   public int getPrimitiveTypeRVM()
   {
      if (!m_bisSurface)
      {
         return -1;
      }
      if (!m_bisRectangle)
      {
         return 11;
      }
      return 2;
   }

   /**
    * Rectangular bases export a frame with the inner orientation, centred on the bounding box
    * centre, to go with the box dimensions written by stringForExportRVM_Specific; other bases use
    * the item transformation.
    */
   @Override
   public Mat4f getCartesianForExportRVM()
   {
      if (!m_bisSurface)
      {
         return null;
      }
      if (!m_bisRectangle)
      {
         return getTransformationMatrix();
      }
      RvCartesianSystem cart = new RvCartesianSystem();
      Point3d middleP = this.getBoundingBox().center();
      if (middleP==null)
      {
         return null;
      }
      cart.set(m_cartesianInner);
      cart.setOrigin(middleP);
      return cart.getTransformationMatrix();
   }

   /**
    * Rectangles are written as the U dimension, V dimension and height in millimetres, with seven
    * decimals and Locale.US, so 2.5 m becomes 2500.0000000 whatever the user locale. Other bases
    * reuse the text of the mesh version, or give an empty list if no mesh is created.
    */
   @Override
   public List<String> stringForExportRVM_Specific()
   {
      if (!m_bisSurface)
      {
         return null;
      }
      List<String> linesSpecific = new ArrayList<>();
      if (m_bisRectangle)
      {
         double dimUmilli, dimVmilli;
         double dimHmilli = 0f;
         dimUmilli = getDimensionU(false)*1000;
         dimVmilli = getDimensionV(false)*1000;
         dimHmilli = getHeight(false)*1000;
         linesSpecific.add("\t "+String.format(Locale.US, "%.7f", dimUmilli)+"    "
                 +String.format(Locale.US, "%.7f", dimVmilli)+"    "
                 +String.format(Locale.US, "%.7f", dimHmilli));
      }
      else
      {
         RvMeshItem meshItem = createMeshVersion();
         if (meshItem!=null)
         {
            linesSpecific = meshItem.stringForExportRVM_Specific();
         }
      }
      return linesSpecific;
   }

   /**
    * Appends a true flag and the local height after the superclass data; readBinarySpecificData
    * reads them back in the same order. Write errors are logged, not thrown.
    */
   @Override
   public void writeBinarySpecificData(@NotNull WriteBinaryParameters params)
   {
      super.writeBinarySpecificData(params);      
      try
      {
         params.getDataOut().writeBoolean(true);
         params.getDataOut().writeFloat(m_height);
      }
      catch(Exception e)
      {
         Rvlog.logger.error(Rvlog.toString(e));
      }
   }   

   /**
    * A false flag leaves the height at 0, which calculateInnerFields then floors to a minimal
    * thickness. Any read error is logged at debug level and reported as false.
    */
   @Override
   public boolean readBinarySpecificData(DataInputStream dis, String versionId, String format)
   {
      super.readBinarySpecificData(dis, versionId, format);
      try
      {
         m_height = 0f;
         boolean bExtrusionDefined = dis.readBoolean();
         if (bExtrusionDefined)
         {
            m_height = dis.readFloat();
         }
         calculateInnerFields();
         return true;
      }
      catch(Exception e)
      {
         Rvlog.logger.debug(Rvlog.toString(e));
         return false;
      }
   }

   /**
    * Builds an indexed mesh in local coordinates with the item transformation attached. Vertices
    * 0..n-1 are the bottom ring and n..2n-1 the top ring. Normals 0..n-1 belong to the sides, n to
    * the top (inner Z axis) and n+1 to the bottom (its negation). Returns null without two rings
    * of at least three points or without an inner frame.
    */
   @Override
   public RvPrimIndexedMesh getMesh(boolean bWithTexture, boolean bUsingPanoForTextures, 
                                    double precisionTexture, int maxTextureSizeAllowed, 
                                    double searchHalfThickness, boolean withTransparency, boolean colored) 
   {
      int i;
      List<Point3f> verticesBottom = m_verticesBottom;
      List<Point3f> verticesTop = m_verticesTop;
      if ( (verticesBottom==null)||
           (verticesBottom.size()<3)
         )
      {
         return null;
      }
      if ( (verticesTop==null)||
           (verticesTop.size()<3)
         )
      {
         return null;
      }
      if (m_cartesianInner==null)
      {
         return null;
      }
      String textureDirectory = (getRelatedDE()!=null ? getRelatedDE().DEDirectory() : "");
      List<RvSpatialIndexingHelper> spatialIndexingHelpers = RvProjectManager.getAllLoadedSpatialIndexingHelpers();
      RvIndexedFace f;
      RvIndexedGroup g;
      Vector3d n;
      int nbSides = verticesBottom.size();
      RvPrimIndexedMesh prim = new RvPrimIndexedMesh(null);
      prim.tabVerticesLocal = new Point3d[2*nbSides];
      prim.tabNormalsLocal = new Vector3f[nbSides+2];

      int texCoordCtr = 0;
      if (bWithTexture)
      {
         // Texture coordinate storage is sized for 2n cap corners plus four per side.
         prim.tabTextureCoordinates = new TexCoord2f[2*nbSides+nbSides*4];
      }
      Mat4f myMtx = getTransformationMatrixByRef();
      prim.setTransformationMatrix(new Mat4d(myMtx));
      for (i = 0; i<nbSides; i++)
      {
         prim.tabVerticesLocal[i] = new Point3d(verticesBottom.get(i));
         prim.tabVerticesLocal[nbSides+i] = new Point3d(verticesTop.get(i));
      }
      List<Point3f> side;
      // Side k's normal comes from the quad bottom k, bottom k+1, top k+1, top k, the same vertex
      // order its face uses below.
      for (i = 0; i<nbSides; i++)
      {
         side = new ArrayList<>();
         side.add(verticesBottom.get(i));
         side.add(verticesBottom.get((i+1)%nbSides));
         side.add(verticesTop.get((i+1)%nbSides));
         side.add(verticesTop.get(i));

         n = RvAlgoPolygon.normaleAuPolygone(side);
         prim.tabNormalsLocal[i] = new Vector3f(n);
      }
      prim.tabNormalsLocal[nbSides] = m_cartesianInner.axisZ();
      prim.tabNormalsLocal[nbSides+1] = new Vector3f(m_cartesianInner.axisZ());
      prim.tabNormalsLocal[nbSides+1].negate();
      

      prim.indexedGroups = new ArrayList<>();
      g = new RvIndexedGroup("");
      prim.indexedGroups.add(g);

      // Side faces are added from the last side down to the first, so the group lists sides n-1
      // down to 0, then the top cap, then the bottom cap.
      for (i = nbSides-1; i>=0; i--)
      {
         f = new RvIndexedFace();
         g.addFace(f);
         f.addVertexIndex(i);
         f.addNormalIndex(i);
         
         f.addVertexIndex((i+1)%nbSides);
         f.addNormalIndex(i);
         
         f.addVertexIndex(nbSides+(i+1)%nbSides);
         f.addNormalIndex(i);
         
         f.addVertexIndex(nbSides+i);
         f.addNormalIndex(i);
      }
      f = new RvIndexedFace();
      g.addFace(f);
      for (i = 0; i<nbSides; i++)
      {
         f.addVertexIndex(nbSides+i);
         f.addNormalIndex(nbSides);
      }
      // The bottom cap lists the ring in reverse order (n-1 down to 0), so it winds opposite the
      // top cap, consistent with its negated normal.
      f = new RvIndexedFace();
      g.addFace(f);
      for (i = 0; i<nbSides; i++)
      {
         f.addVertexIndex(nbSides-1-i);
         f.addNormalIndex(nbSides+1);
      }
      // Panorama texturing works face by face, each face with a material name built from a new
      // timestamp; texCoordCtr carries the next free texture coordinate slot from one face to the
      // next.
      if (bUsingPanoForTextures)
      {
         String materialName;
         for (RvIndexedFace indexedFace: g.faces)
         {
           materialName = "TEXTURE_"+String.valueOf(Rvlog.setStartTimeStamp());
           texCoordCtr = prim.createAndApplyTextureToFace(indexedFace, getRelatedProject(), textureDirectory,
                         materialName, texCoordCtr, spatialIndexingHelpers, bUsingPanoForTextures,
                         precisionTexture, searchHalfThickness, maxTextureSizeAllowed,
                         false, null);
         }
      }
      
      prim.compile();
      return prim;
   }

   @Override
   public boolean isCapableOCL()
   {
      return true;
   }


   @Override
   public boolean canDemolish()
   {
      return true;
   }

   @Override
   public boolean canClip()
   {
      return true;
   }

   /**
    * Buffer size requested for serializeInnerOCL, linear in the number of base vertices: for n = 4
    * it is 1 + 2·(17 + 28) + 180 = 271. Zero when there is no base ring.
    */
   @Override
   public int getSizeInnerOCL()
   {
      List<Point3f> poly = m_verticesBottom;
      if (RvUtil.isNullOrEmpty(poly))
      {
         return 0;
      }
      int nbVerticesBase = poly.size();
      return 1 + 2*(17 + 7*nbVerticesBase) + nbVerticesBase*45;
   }

   /**
    * Writes the absolute local height, then the bottom polygon, the top polygon and every side
    * quad in side order, all in local coordinates; intersectsHalfLine walks the polygons in that
    * order. Nothing is written if the base does not give valid polygon parameters.
    */
   @Override
   public boolean serializeInnerOCL(ByteBuffer buff)
   {
      List<Point3f> polyBase = m_verticesBottom;
      int nbVertices = polyBase.size();
      RvAlgoPolygonParameters param = new RvAlgoPolygonParameters(polyBase, false);
      if (!param.isValid())
      {
         return false;
      }
      buff.putFloat(Math.abs(m_height));
      RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buff, polyBase);
      RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buff, m_verticesTop);
      for (int iSide = 0; iSide<nbVertices; iSide++)
      {
         RvAlgoPolygonParameters.serializeToPolygonOCLBuffer(buff, getSide(iSide, true));
      }
      return true;
   }

   /**
    * Assembles OpenCL source: the contains function followed by a belongsToVolume kernel in which
    * each work item tests one point and stores 1 or 0 in its w component. Work items at or beyond
    * numPoints return at once, since the global size can exceed the point count.
    */
   public static String getGPUCode_Contains_kernel()
   {
      List<String> lines = new ArrayList<>();
      lines.addAll(getGPUCode_ContainsMethod());

      lines.add("kernel void belongsToVolume(__global float4* listPoints, const int numPoints, __global float4 *volumeParamBuffer)");
      lines.add("{");
      lines.add("\t   int iGID = get_global_id(0);");
      lines.add("\t   if (iGID >= numPoints)");
      lines.add("\t   {");
      lines.add("\t      return;");
      lines.add("\t   }");      
      lines.add("\t   listPoints[iGID].w = 0;");
      lines.add("\t   float3 lePoint = listPoints[iGID].xyz;");
      lines.add("\t   listPoints[iGID].w = (float)contains(lePoint, volumeParamBuffer);");
      lines.add("}");
      
      return String.join("\n", lines);
   }

   /**
    * OpenCL point-in-prism test on the parameter buffer. Element 0 holds the height, and the base
    * polygon block starts at element 1. The block holds the vertex count, the origin O, axes U and
    * V, normal N and the U/V bounds, then two float4 per edge: the start point, and the unit
    * direction with the length in w.
    */
   public static List<String> getGPUCode_ContainsMethod()
   {
      List<String> lines = new ArrayList<>();
      
      
      lines.add("int contains(float3 lePoint, global float4 *volumeParamBuffer)");
      lines.add("{");
      lines.add("\t   float3 areteNormalisee;");
      lines.add("\t   float3 P1;");
      lines.add("\t   float longueurArete;");      
      lines.add("\t   float height = volumeParamBuffer[0].x;");      
      lines.add("\t   int i0 = 1;");
      lines.add("\t   int nbVertices = (int)volumeParamBuffer[i0+0].x;");      
      lines.add("\t   float3 O = volumeParamBuffer[i0+1].xyz;");      
      lines.add("\t   float3 U = volumeParamBuffer[i0+2].xyz;");      
      lines.add("\t   float3 V = volumeParamBuffer[i0+3].xyz;");      
      lines.add("\t   float3 N = volumeParamBuffer[i0+4].xyz;");  
      lines.add("\t   float uMin = volumeParamBuffer[i0+5].x;");
      lines.add("\t   float vMin = volumeParamBuffer[i0+5].y;");
      lines.add("\t   float uMax = volumeParamBuffer[i0+5].z;");
      lines.add("\t   float vMax = volumeParamBuffer[i0+5].w;");   
      // The point is expressed in the base frame. It is rejected when its U/V coordinates fall
      // outside the polygon bounds or its N coordinate lies outside 0..height; otherwise it is
      // projected onto the base plane.
      lines.add("\t   float3 OP = lePoint-O;");
      lines.add("\t   float scalU = dot(OP, U);");
      lines.add("\t   float scalV = dot(OP, V);");
      lines.add("\t   float scalN = dot(OP, N);");
      lines.add("\t   if ((scalU<uMin)||(scalU>uMax)||(scalV<vMin)||(scalV>vMax)||(scalN<0)||(scalN>height))");
      lines.add("\t   {");
      lines.add("\t      return 0;");
      lines.add("\t   }");
      lines.add("\t   float3 lePointProj = (float3)(O.x + scalU*U.x + scalV*V.x, O.y + scalU*U.y + scalV*V.y, O.z + scalU*U.z + scalV*V.z);");     
      lines.add("\t   int nbIntersections = 0;");
      lines.add("\t   int startInd;");
      // Even-odd test in the base plane: a half-line from the projected point along +U is
      // intersected with every edge, and an odd crossing count means inside. A point inside a
      // square crosses one edge and returns 1; a point in the notch of a U-shaped base crosses
      // both arms and returns 0.
      lines.add("\t   for (int i=0; i<nbVertices; i++)");
      lines.add("\t   {");
      lines.add("\t      startInd = i0+6+2*i;");
      lines.add("\t      P1 = volumeParamBuffer[startInd].xyz;");
      lines.add("\t      areteNormalisee = volumeParamBuffer[startInd+1].xyz;");
      lines.add("\t      longueurArete = volumeParamBuffer[startInd+1].w;");
      lines.add("\t      if (longueurArete>epsilon)");
      lines.add("\t      {");
      lines.add("\t         float scal = dot(U, areteNormalisee);");
      // Edges parallel to U (|cos| within epsilon of 1) add no crossing, and edges no longer than
      // epsilon are skipped.
      lines.add("\t         if (fabs(fabs(scal)-1.f)<epsilon)");
      lines.add("\t         {");
      lines.add("\t         }");
      lines.add("\t         else");
      lines.add("\t         {");
      lines.add("\t            //Cas g\u00e9n\u00e9ral");
      // crossProd is the unit normal of the plane holding U and the edge direction, and w lies in
      // that plane perpendicular to U; the edge counts only when its start lies within tolerance
      // of the plane through the point.
      lines.add("\t            float3 crossProd = cross(U, areteNormalisee);");
      lines.add("\t            float norm = length(crossProd);");
      lines.add("\t            crossProd /= norm;");
      lines.add("\t            float3 w = cross(U, crossProd);");
      lines.add("\t            float3 PP1 = P1 - lePointProj;");
      lines.add("\t            float dist = dot(PP1, crossProd);");
      lines.add("\t            if (fabs(dist)<tolerance)");
      lines.add("\t            {");
      lines.add("\t               float dotWithW = dot(areteNormalisee, w);");
      // lambda is the distance along the edge at which it meets the line along U, kept when it
      // lies within the edge. mu is the signed position of that meeting along U from the point,
      // and only mu >= 0 counts, which makes the line a half-line.
      lines.add("\t               float lambda = -(PP1.x*w.x+PP1.y*w.y+PP1.z*w.z)/dotWithW;");
      lines.add("\t               if ((lambda>=0.0)&&(lambda<=longueurArete))");
      lines.add("                {");
      lines.add("                  float dotWithU = dot(areteNormalisee, U);");
      lines.add("                  float mu = (PP1.x*U.x+PP1.y*U.y+PP1.z*U.z) + lambda*dotWithU;");
      lines.add("                  if (mu>=0.0)");
      lines.add("                  {");
      lines.add("                    nbIntersections = nbIntersections+1;");
      lines.add("                  }");
      lines.add("                }");
      lines.add("            }");
      lines.add("         }");
      lines.add("      }");
      lines.add("   }");
      lines.add("   if (nbIntersections%2 != 0)");
      lines.add("   {");
      lines.add("\t     return 1;");
      lines.add("   }");
      lines.add("   return 0;");
      lines.add("}");

      return lines;
   }
   
   /**
    * OpenCL test of whether the half-line from C along dir hits the bottom polygon, then the top,
    * then each side, returning 1 on the first hit. Each block spans 6 + 2·count float4 elements,
    * so for a 4-sided base the top starts at 1 + 14 = 15 and the first side at 29. The OpenCL
    * program must also define intersectionDroitePolygone, which this function calls.
    */
   public static List<String> getGPUCode_IntersectsHalfLineMethod()
   {
      List<String> lines = new ArrayList<>();
      
      lines.add("int intersectsHalfLine(float3 C, float3 dir, global float4 *volumeParamBuffer)");
      lines.add("{");
      lines.add("   float4 inter;");
      lines.add("   int startPtr = 1;");
      lines.add("\t  int nbVerticesBase = (int)volumeParamBuffer[startPtr+0].x;");
      lines.add("\t  int nbVertices;");
      lines.add("   startPtr = 1;");
      lines.add("   inter = intersectionDroitePolygone(C, dir, volumeParamBuffer, startPtr);");
      // A result of all zeros means no intersection; otherwise a hit counts only when its w
      // component is not negative.
      lines.add("   if ((inter.x!=0.f)||(inter.y!=0.f)||(inter.y!=0.f)||(inter.w!=0.f))");
      lines.add("   {");
      lines.add("      if (inter.w>=0.f)");
      lines.add("      {");
      lines.add("         return 1;");
      lines.add("      }");
      lines.add("   }");
      lines.add("\t  nbVertices = (int)volumeParamBuffer[startPtr+0].x;");
      lines.add("   startPtr += 6 + 2*nbVertices;");
      lines.add("   inter = intersectionDroitePolygone(C, dir, volumeParamBuffer, startPtr);");
      lines.add("   if ((inter.x!=0.f)||(inter.y!=0.f)||(inter.y!=0.f)||(inter.w!=0.f))");
      lines.add("   {");
      lines.add("      if (inter.w>=0.f)");
      lines.add("      {");
      lines.add("         return 1;");
      lines.add("      }");
      lines.add("   }");
      lines.add("\t  nbVertices = (int)volumeParamBuffer[startPtr+0].x;");
      lines.add("   startPtr += 6 + 2*nbVertices;");
      lines.add("   for (int iSide=0; iSide<nbVerticesBase; iSide++)");
      lines.add("   {");
      lines.add("      inter = intersectionDroitePolygone(C, dir, volumeParamBuffer, startPtr);");
      lines.add("      if ((inter.x!=0.f)||(inter.y!=0.f)||(inter.y!=0.f)||(inter.w!=0.f))");
      lines.add("      {");
      lines.add("         if (inter.w>=0.f)");
      lines.add("         {");
      lines.add("            return 1;");
      lines.add("         }");
      lines.add("      }");
      lines.add("\t     nbVertices = (int)volumeParamBuffer[startPtr+0].x;");
      lines.add("      startPtr += 6 + 2*nbVertices;");
      lines.add("   }");
      lines.add("   return 0;");
      lines.add("}");

      return lines;
   }
   /**
    * Footprint hull: both rings are taken to world coordinates and reduced to (x, z) by dropping
    * y, and the convex hull of those 2n points is returned.
    */
   @Override
   public List<Point2d> getThePlanarConvexHull()
   {
      List<Point2d> allVerticesPlanar = new ArrayList<>();
      Mat4f myMtx = getTransformationMatrix();
      Point3f Pglobal;
      for (Point3f pt: m_verticesBottom)
      {
         Pglobal = new Point3f(pt);
         myMtx.transform(Pglobal);
         allVerticesPlanar.add(new Point2d(Pglobal.x, Pglobal.z));
      }
      for (Point3f pt: m_verticesTop)
      {
         Pglobal = new Point3f(pt);
         myMtx.transform(Pglobal);
         allVerticesPlanar.add(new Point2d(Pglobal.x, Pglobal.z));
      }
      return RvAlgoConvexHull.getConvexHull(allVerticesPlanar);
   }

   /**
    * Returns the stored matrix itself, not a copy, so changing it changes the item's state.
    */
   @Override
   public Mat4f getLocalToWorldTransformationMatrix() 
   {
      return m_localToWorldTransformationMatrix;
   }

   /**
    * Replaces the local-to-world part of the transformation. The new matrix is copied into the
    * existing field with set(), the inverse is recomputed, and the full transformation is rebuilt
    * as localToWorld multiplied by m_centricAdaptor. References handed out by
    * getLocalToWorldTransformationMatrix therefore see the new value.
    */
   @Override
   public void setLocalToWorldTransformMatrix_DUM(Mat4f mtx) 
   {
      m_localToWorldTransformationMatrix.set(mtx);
      m_calculatedLocalToWorldTransformationMatrixInverse.set(m_localToWorldTransformationMatrix);
      m_calculatedLocalToWorldTransformationMatrixInverse.invert();
      
      Mat4f totalMtx = new Mat4f(m_localToWorldTransformationMatrix);
      totalMtx.mul(m_centricAdaptor);
      setTransformationMatrix_DUM(totalMtx);
   }

   /**
    * The item is already a volume and reports that it cannot be extruded again.
    */
   @Override
   public boolean canBeExtruded() 
   {
      return false;
   }
}
