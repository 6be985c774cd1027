package app.deitem;

import app.de.RvDEElement;
import app.de.RvDENode;
import app.group.RvGroupStructureNode;
import app.project.RvProject;
import app.site.RvTransformations;

import campaign.RvAcquisitionCampaign;

import decision.IRvFilterable;

import java.awt.Color;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import octree.IRvOctreeComponent;
import org.jogamp.java3d.BranchGroup;

import properties.IProperty;
import properties.TypeField;

import tuples.Matrices;
import tuples.Points;
import tuples.Tuple3;
import tuples.Vectors;
import util.components.IRvPopupProvider;
import util.components.treeTable.IRvTableDisplayable;
import util.components.treeTable.IRvTreeTableComponent;
import util.gen.RvUtil;
import util.gen.RvUtilFrom;
import util.indexation.IRvSpatialIndexingRecord;
import util.indexation.RvOctreeSpatialIndexingHelper;
import util.indexation.RvSpatialIndexingHelper;
import util.picking.RvPickPointInfo;
import util.units.Measurable;
import view.pov.IRvMenuProvider;

/**
 * Défintition minimale d'un élement aucomposition équipements
 * 
 */
abstract public class RvDEItem extends RvDEElement implements IRvFilterable, IRvTableDisplayable, IRvMenuProvider, IRvTreeTableComponent, IRvPopupProvider, IRvOctreeComponent {

	public RvDEItem getInflatedVolume(double inflate) {
		return null;
	}

	public RvDEItem getDeflatedVolume(double deflate) {
		return null;
	}

	/**
	 * Collects the records inside this item's volume and within fThreshold around it into a fresh
	 * list.
	 */
	public List<IRvSpatialIndexingRecord> getNeighborsAndContainedPoints(double fThreshold) {
		List<IRvSpatialIndexingRecord> points = new ArrayList<>();
		RvProject project = getRelatedProject();
		RvAcquisitionCampaign mainCampaign = project.getMainAcquisitionCampaign();
		// Returns null rather than an empty list when there is no main campaign, so callers must
		// check for null.
		if (mainCampaign == null)
			return null;
		RvSpatialIndexingHelper helper = mainCampaign.spatialIndexingHelper();
		// Also returns null when the campaign's index is not an octree, because only that helper
		// offers the distance query.
		if (!(helper instanceof RvOctreeSpatialIndexingHelper))
			return null;
		RvOctreeSpatialIndexingHelper octreeSpatialIndex = (RvOctreeSpatialIndexingHelper) helper;
		// les points dans le volume et autour (Mode 2)
		octreeSpatialIndex.getSpatialIndexingRecordsWithinDistance(this, fThreshold, points, 2, 10000000, false, 0, null, 0, IRvSpatialIndexingRecord.Coord3D::new, null);
		return points;
	}

	public List<IRvSpatialIndexingRecord> simulateToPointCloud(double voxelSize, double coordPrecision, Random randGen) {
		return null;
	}

	/** Pivot lors des déplacements etc **/
	public enum PivotType {
		/**
		 * The pivot is the point that moves and rotations are taken about.
		 */
		CENTER, // Centre de gravité
		BOTTOM, // Bas du discout (pour les VDR)
		TOP, // Haut du discout (pour les VDR)
		HEAD, // Head du segment uq
		QUEUE // Queue du segment uq
	}

	public enum ItemProperty implements IProperty {

		EXPORT(TypeField.BUTTON),
		PIVOTS_DRAWN(TypeField.BOOLEAN),
		ANIMATED(TypeField.BOOLEAN),
		GROUP(TypeField.ENUMERATION),
		CENTER(TypeField.POSITION3),
		CENTER_X(TypeField.LENGTH),
		CENTER_Y(TypeField.LENGTH),
		CENTER_Z(TypeField.LENGTH),
		EULER_ANGLES(TypeField.ANGLE3),
		AXISX(TypeField.DIRECTION3),	
		AXISY(TypeField.DIRECTION3),	
		AXISZ(TypeField.DIRECTION3),
		AXISX_PRECEDENCE(TypeField.ENUMERATION),
		AXISY_PRECEDENCE(TypeField.ENUMERATION),
		AXISZ_PRECEDENCE(TypeField.ENUMERATION),
		QUATERNION(TypeField.QUATERNION),
		ROTATION(TypeField.MATRIX3),
		MATRIX(TypeField.MATRIX4),
		MATRIX00(TypeField.SCALE),	
		MATRIX01(TypeField.SCALE),	
		MATRIX02(TypeField.SCALE),	
		MATRIX03(TypeField.SCALE),
		MATRIX10(TypeField.SCALE),	
		MATRIX11(TypeField.SCALE),	
		MATRIX12(TypeField.SCALE),	
		MATRIX13(TypeField.SCALE),
		MATRIX20(TypeField.SCALE),	
		MATRIX21(TypeField.SCALE),	
		MATRIX22(TypeField.SCALE),	
		MATRIX23(TypeField.SCALE),
		MATRIX30(TypeField.SCALE),	
		MATRIX31(TypeField.SCALE),	
		MATRIX32(TypeField.SCALE),	
		MATRIX33(TypeField.SCALE),
		DEVIATION_UNDER_TOLERANCE(TypeField.PERCENTAGE),
		DEVIATION_DEVIANTS(TypeField.PERCENTAGE),
		DEVIATION_OUTER_LIMIT(TypeField.PERCENTAGE),
		AUTOFIT_RMS(TypeField.LENGTH_SMALL), // dernier autofit
		AUTOFIT_RATIO(TypeField.PERCENTAGE), // dernier autofit
		FIT_NUM_PTS(TypeField.INTEGER), // dernier autofit
		FIT_NUM_PTS_OUT(TypeField.INTEGER), // dernier autofit
		NAME_STATION(TypeField.STRING), 
		GROUP_PATH(TypeField.STRING);
		
		private TypeField m_typeField;

		private ItemProperty(TypeField typeField) {
			m_typeField = typeField;
		}

		@Override
		public TypeField getTypeField() {
			return m_typeField;
		}
	}
	
	// Opérations géométriques (influencées par la transformation)
	public float getInSystem(float fInner, boolean bInLocalSystem) {
		// Only the transformation scale applies to a scalar, never rotation or translation: with
		// scale 2, a local 2.5 becomes 5.0.
		return (bInLocalSystem ? fInner : fInner * getTransformationScale());
	}

	public double getInSystem(double dInner, boolean bInLocalSystem) {
		return (bInLocalSystem ? dInner : dInner * getTransformationScale());
	}

	/**
	 * In local mode the same instance is returned, so changing the result changes the argument.
	 */
	public Points.Point3f getInSystem(Points.Point3f pInner, boolean bInLocalSystem) {
		if (bInLocalSystem)
			return pInner;
		else {
			// The copy keeps the matrix returned by reference from being applied to the caller's
			// point.
			Points.Point3f pOuter = new Points.Point3f(pInner);
			Matrices.Mat4f m = getTransformationMatrixByRef();
			m.transform(pOuter);
			return pOuter;
		}
	}

	public Vectors.Vector3f getInSystem(Vectors.Vector3f vInner, boolean bInLocalSystem) {
		if (bInLocalSystem)
			return vInner;
		else {
			// The copy keeps the caller's vector unchanged in the non-local case.
			Vectors.Vector3f vOuter = new Vectors.Vector3f(vInner);
			Matrices.Mat4f m = getTransformationMatrixByRef();
			m.transform(vOuter);
			return vOuter;
		}
	}
	
	// *********************************************
	// Sorties utilisateur
	// *********************************************

	/**
	 * en mode réel (unité du projet)
	 */
	public String printTupleReal(IProperty prop, String sDelim, boolean bShowUnits) {	
		Tuple3 pReal = RvTransformations.providerToGUI(prop, (Tuple3) getValue(prop), getRelatedProject(), null);
		return RvUtilFrom.toStringTupleUnits(pReal, Measurable.LENGTH_GENERIC, sDelim, bShowUnits);
	}

	/**
	 * en mode réel (unité du projet)
	 */
	public String printTupleReal(IProperty prop) {
		return printTupleReal(prop, "\t", false);
	}
	
	// *********************************************************
	// Nettoyage complexe 
	// *********************************************************
	
	/**
	 * Libération de la géométrie inutile
	 */
	public void freeUnecessaryGeometry() {
	}

	/**
	 * Libération de champs 
	 */
	public void clearSupportFields() {
	}	
	
	@Override
	protected boolean addChild(RvDENode rvDENode) {
		// Item n'a pas d'enfants!
		return false;
	}

	@Override
	protected boolean removeChild(RvDENode nodeChild) {
		// Item n'a pas d'enfants!
		return false;
	}

	// *********************************************************
	// Export
	// *********************************************************

	/**
	 * Export des items d'équipement en format pdms
	 * 
	 * @param lines
	 *            ajoute ses lignes à ce conteneur
	 * @param profondeur
	 * @param relativeGp
	 *            élément de base pour export (null: l'item lui-même)
	 * @param mtxDelta
	 *            matrice de recalage
	 * @param levelType
	 * @param exportFullPath
	 * @param bModePDMSRF
	 */
	@Override
	public void exportPDMS(List<String> lines, int profondeur, RvDEElement relativeGp, Matrices.Mat4d mtxDelta, String levelType, boolean exportFullPath, boolean bModePDMSRF) {
		// A null base element means the export is relative to this item itself.
		if (relativeGp == null) {
			relativeGp = this;
		}
		// The profondeur argument is not passed on to the description.
		List<String> linesThisItem = getDescriptionExportPDMS(relativeGp, mtxDelta, levelType, exportFullPath, bModePDMSRF);
		// An item with no description lines adds nothing to the output.
		if (!RvUtil.isNullOrEmpty(linesThisItem)) {
			lines.addAll(linesThisItem);
		}
	}

	/**
	 * Export des items d'équipement en format rvm
	 * 
	 * @param lines
	 *            ajoute ses lignes à ce conteneur
	 * @param profondeur
	 * @param relativeGp
	 *            élément de base pour export (null: l'item lui-même)
	 * @param allColors
	 *            couleurs utilisées
	 * @param mtxDelta
	 *            matrice de recalage
	 */
	@Override
	public void exportRVM(List<String> lines, int profondeur, RvDEElement relativeGp, ArrayList<Color> allColors, Matrices.Mat4d mtxDelta) {
		if (relativeGp == null) {
			relativeGp = this;
		}
		// Everything from here to the closing CNTE pair forms one block per item, so nothing may
		// be returned early between the two markers.
		lines.add("CNTB");
		lines.add("\t 1 \t 2");
		RvDEItemGroup group = getGroup();
		Color myColor = getBasisColor();
		RvGroupStructureNode gsnode = (group != null ? group.getGroupStructureNode() : null);
		String rootPath = "";
		// A path relative to the export root is used only when the root is an item group and this
		// item has a group node. In every other case the item's own name is written.
		if ((relativeGp instanceof RvDEItemGroup) && (gsnode != null)) {
			rootPath = gsnode.pathRelativeTo(((RvDEItemGroup) relativeGp).getGroupStructureNode());
		} else {
			rootPath = name();
		}
		// Accents are stripped from the written path.
		lines.add(RvUtil.withoutAccent("/" + rootPath));
		lines.add("\t 0\t 0\t 0");

		// allColors is shared across items, so one color keeps one index for the whole export. A
		// color not yet listed is appended and gets the old size as its index: with 3 colors
		// listed, a new one becomes index 3.
		int colorIndex = allColors.indexOf(myColor);
		if (colorIndex == -1) {
			colorIndex = allColors.size();
			allColors.add(myColor);
		}
		lines.add("\t " + colorIndex);

		List<String> linesThisItem = getDescriptionExportRVM(mtxDelta);
		if (!RvUtil.isNullOrEmpty(linesThisItem)) {
			lines.addAll(linesThisItem);
		}

		lines.add("CNTE");
		lines.add("\t 1\t 2");
	}

	// *******************************************
	// Extrusion depuis nuage de points
	// *******************************************

	public boolean canBeExtruded() {
		return false;
	}

	public RvDEItem extrude(Object parentComponent) {
		return null;
	}

	/**
	 * méthode à appeler à la fin du setMatrix
	 */
	@Override
	public void finishMatrixModified() {
		// changement de matrice => date de dernière modification
		setDateLastModified_DUM(new Date());
	};

	public void copyTexturesInLocalFolder(Map<Path, Path> pathIndirectionMap, File zipFile, Path exportTmpFolder, Path textureSubFolder) {
	};

	// *************************************************************
	// Paramétrage du picking point / cast ray
	// *************************************************************

	@Override
	public RvPickPointInfo.UserDataType getUserDataType() {
		return RvPickPointInfo.UserDataType.ITEM;
	}

	/**
	 * Classe du BranchGroup enveloppe du ou des éléments géométriques {@code RvDEItem} 
	 * Donne accès à la partie identifiants nécessaire au picking.
	 */
	public static class RvDEItemBranchGroup extends BranchGroup {

		/**
		 * Extra data can be replaced at any time and may be null.
		 */
		private Object m_additionalData;

		/**
		 * The item id is fixed at construction, so a picked branch group always maps back to the
		 * same item.
		 */
		private final long m_itemId;

		/**
		 * @return identifiant numérique de l'item, unique dans le projet
		 */
		public long getItemId() {
			return m_itemId;
		}

		public void setAdditionalData(Object data) {
			m_additionalData = data;
		};

		public Object getAdditionalData() {
			return m_additionalData;
		};

		public RvDEItemBranchGroup(long itemId) {
			m_itemId = itemId;
		}
	}

}
