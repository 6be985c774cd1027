/*
 * Keeps the tuning values of the point-cloud detection and fitting code as public static fields,
 * so every instance and every caller share one set. The constructor registers each value as text
 * in a configuration manager. load_ConfigurationAlgo then reads the application, project and user
 * algo.conf files into that manager, parses each key back into its field (angles from degrees to
 * radians) and calls compile() to refresh the derived thresholds. The property methods let an
 * editor read a subset of values and change them within checked ranges, again ending in compile().
 * A static registry rebuilds fitter parameter objects from their text form by class id.
 */
package settings;

import algo.detection.RvAlgoCircleLevenbergMarquardt;
import algo.detection.RvAlgoCylinderLevenbergMarquardt;
import algo.detection.RvAlgoPlaneDetection;
import algo.detection.RvAlgoSphere;
import algo.detection.RvMeanSquareFitParameters;

import app.appstate.RvAppState;
import app.project.RvProjectManager;

import io.project.IRvProject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.TypeField;

import util.RvTranslation;
import util.config.RvConfiguration;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.IRvUnit;
import util.units.Measurable;
import util.units.RvMeasurement;

/**
 * Instance methods read and write the static fields, so a load, edit or save through any instance
 * changes the values seen by all code using this class. Each instance still owns its own
 * configuration manager and its own observer list.
 */
public class RvAlgoSettings implements IRvPropertyProvider
{
  /**
   * Key-to-value store for the load path: filled with defaults by initialize_SystemVariables,
   * overlaid by readConfigFile for each layer, then parsed back into the static fields. Its keys
   * are also what the end of load_ConfigurationAlgo logs.
   */
  private RvConfigurationManager m_cmAlgo = new RvConfigurationManager();


  /**
   * Reset to false at the start of each load and set true when any of the three algo.conf layers
   * is found on disk.
   */
  private boolean app_configFile_Exist = false;
  private boolean project_configFile_Exist = false;

  /**
   * Resolved against the application data folder, the main project's data folder and the user
   * application data folder; the save path writes only the user copy.
   */
  public static final String ALGO_CONFIG_FILENAME = "algo.conf";


  public static final boolean SAVE_ALGO_RESULTS = false; //enregistre ou non toutes les étapes de la segmentation

  /**
   * Fixed one-degree angle in radians; being final, neither the file nor compile() changes it, and
   * its cosine is computed once when the class is loaded.
   */
  public static final double colinearityAngularThreshold_1deg =0.017453292519943295; //1°
  public static final double colinearityAngularThresholdCos_1deg = Math.cos(colinearityAngularThreshold_1deg);

  public static double circleSearchCellSize = 0.005; // dimension de la cellule utilisée pour la recherche de cercle

  public static double circleSearchThickness = 0.15; // epaiseur autorisée pour un cercle

  public static double ratioToleranceDeltaRadius = 0.2; // tolérance
  // pour que l'on considère que deux cylindres sont du même même;
  // pourcentage par rapport au rayon
  public static int circleSearchNbPointsMin = 20; // nombre de points minimal pour accepter une detection de cercle
  // (si en dessous --> aucune possibilité )

  public static double circleScoreThreshold = 0.0001;

  /**
   * Exposed as SEARCH_VOL_SIZE, a SCALE property returned as a plain double; setValue only accepts
   * values above zero.
   */
  public static double searchVolumeSize = 0.5;

  // ======= Definition du rayon maxi d'un cylindre
  public static final double defaultRadiusAllowedMax = 10.0;
  public static final double defaultRadiusAllowedMin = 0.02;
  /**
   * Cylinder radius bounds: setValue keeps min strictly below max, and isPropertyEditable reports
   * both enabled only while useCylRadiusConstraint is true.
   */
  public static double cylRadiusAllowedMax = 2.0;
  public static double cylRadiusAllowedMin = 0.02;
  public static boolean useCylRadiusConstraint = true;

  /**
   * Sphere radius bounds, kept in order and enabled the same way as the cylinder bounds, but
   * governed by useSphereRadiusConstraint.
   */
  public static double sphereRadiusAllowedMax = 2.0;
  public static double sphereRadiusAllowedMin = 0.02;
  public static boolean useSphereRadiusConstraint = true;

  /**
   * Changed only through PLANE_WITH_TEXTURE_HQ; it has no key in the configuration manager and the
   * save path does not write it.
   */
  public static boolean planeWithTextureHQ = false;

  // ====== nbrDecoupageAutorises
  // nombre maxi de découpe en tranche de l'amas de nuage de point
  // avec une détection de cercle efficace

  public static int nbSliceTryMaxAllowed = 5;

  public static double cylinderLengthAllowedMin = 0.2; // 20 cm longueur de cylindre mini acceptée

  public static int nbIterMinFollowingAFirstAcceptableResult = 30;

  // nombre d'itération maxi autorisée pour faire du recalculusFitting
  public static int nbRecalculusFittingAllowedMax = 30;

  // ratio pour augmenter le rayon si besoin ou le diminuer
  public static double radiusInflateRatio = 1.15;

  // longueur en m que l'on rajoute au cylindre trouvé
  public static double extensionLength = 2;

  // distance entre point voxelisé
  public static double distanceMoyenneEntrePoints = 0.003;

  // % d'écart toléré sur les deux cylindres trouvés pour se désaxage
  public static double ratioToleranceDesaxage = 0.1;

  // nombre de point minimal pour tenter un recalculusFitting
  public static int nbPtsMinForRecalculusFitting = 500;

  // definition de la distance acceptée par rapport à un cylindre théorique pour qu'un point soit considéré comme
  // appartenant au cylindre
  public static double acceptableFitDistance = 0.005;

  // ======= précision de l'algorithme MCD en fonction de la taille du cylindre
  // le facteur de voxel est déterminé en fonction de la taille requise par l'algorithme
  // il est rajouté / retiré à la distance ciblée
  public static int nbPtsCloseToCylRadius1mLength10cmVoxel1cm = 5000;
  public static int nbPtsInsideCylRadius1mLength10cmVoxel1cm = 1000;

  // ======= Valeur utilisé pour la détection de cylindre
  // par action d'étirement:
  // pas d'histogramme utilisé
  public static double stretchActionHistoStep = 0.01;
  // nombre de fois ou l'histogramme n'est pas amélioré pour arrêter les actions
  public static int stretchActionNbStepsStopCriteria = 5;

  // correspond au ratio par rapport au rayon du cylindre soit un cylindre de
  // 1m aura un ratio de 10%, soit un voisinage de 10 cm
  // 1m -- 10cm
  // 0.5m -- 5cm
  // 0.1m -- 1cm
  public static double ratioCylinderRadiusNeighborhood = 0.1;

  // ======= déclaration
  // correspond à la taille minimum considérée comme acceptable
  // (par exemple pour eviter des fitting à 0)
  public static double stopCriteriaWindowSize = stretchActionHistoStep
      * stretchActionNbStepsStopCriteria;

  // score correspond à la distance au cylindre mise au carré
  public static double acceptableFitScore = acceptableFitDistance
      * acceptableFitDistance;

  /**
   * Texture-locator search values; of these only searchHalfThicknessDefault is exposed as a
   * property (SEARCH_HALF_THICK_DEFAULT, a LENGTH wrapped in the current unit).
   */
  public static double searchSlabScaleZ = 0.001;
  public static double searchHalfThicknessDefault = 0.04;
  public static double searchSlabSize = 0.4;
  public static int searchNbMosaiksMinPerHole = 20;
  /**
   * Held as a short, so it is registered with Short.valueOf and loaded with Short.parseShort; a
   * file value outside -32768..32767 throws, the load's error dialog appears, and every key parsed
   * after it keeps its old value.
   */
  public static short searchHalfNbSlabsPerAreaPerAxis = 2;

  // correspond au nombre de points minimal au dessus duquel on considère que cela
  // impacte significativement le decoupage
  public static int locatorNbPointsInfluenceThreshold = 100000;

  // correspond au % maxi d'influence au dessus duquel on considère que cela
  // impacte significativement le decoupage
  public static double locatorInfluenceRatioThreshold = 0.1;

  public static int closeDistanceThreshold = 3;

  public static int nbPixelsSansInfoMaxAllowed = 10000000;

  public static int blankPixelsSearchRange = 2;

  /**
   * Both texture precisions are SCALE properties returned as plain doubles by getValue; setValue
   * accepts only values above zero for either.
   */
  public static double precisionTextureLowQuality = 0.005;
  public static double precisionTextureHighQuality = 0.001;
  public static int maxTextureSizeAllowed = 4096;

  public static double scalThresholdLocatorRasant = 0.2;

  public static int nbFurtherAwaySteps = 10;

  /**
   * compile() recomputes obliqueAngularThresholdCos from this field, but the field itself has no
   * configuration key, so it is neither loaded nor saved here.
   */
  public static double obliqueAngularThreshold=0.17453292519943295; //10°
  public static double obliqueAngularThresholdCos=Math.cos(obliqueAngularThreshold);//10°

  public static double searchCubeSizeRatio=2; //facteur de prolongation des exemplaires sur les tubes pour aider à l'accrochage

  public static double tubeJunctionEcartementThresholdRatio =0.1; //ratio maximal autorisé pour augmenter le rayon d'un tube si l'on pense qu'il est mal dimenssioné
  /**
   * Stored in radians, persisted in degrees: 0.5235987755982988 rad is written as 30.0 (value *
   * 180 / PI), and a file value of 30 is read back as PI * 30 / 180 = 0.5236 rad; compile() then
   * refreshes elbowAngularThresholdCos.
   */
  public static double elbowAngularThreshold =0.5235987755982988; //30°
  public static double elbowAngularThresholdCos=Math.cos(elbowAngularThreshold);

  // significantly small value
  public static double EPSILON = 1.0e-10;// can't use 0.0

  /**
   * Float counterpart of EPSILON; unlike EPSILON it has no configuration key and keeps this value.
   */
  public static float EPSILON_FLOAT = 1.0e-5f;

  // amount for which inflate the cable radius for proxy neighbor search
  public static double inflateOffset = 0.05;

  /**
   * Stored in radians and persisted in degrees like elbowAngularThreshold; compile() recomputes
   * colinearityAngularThresholdCos after a load so the two stay consistent.
   */
  public static double colinearityAngularThreshold = 0.002617993877991494;
  public static double colinearityAngularThresholdCos = Math.cos(colinearityAngularThreshold);

  // Tolerance for geometric calculation
  public static double geometryEpsilon = 0.001; // tolerance for geometric distances 1 mm
  public static double geometryInfinity = 10000000000.0; // infinite distance
  public static double angleRadianEpsilon = 1.0e-6;   // tolerance for angle values in radians

  /**
   * geometryToleranceSquared starts as 0.001 * 0.001 = 1.0e-6 and is recomputed by compile()
   * whenever geometryTolerance is loaded from a file.
   */
  public static double geometryTolerance = 0.001;    //distance geometrique acceptee pour remonter dans la hiérarchie d'objets espaghetti
  public static double geometryToleranceSquared = geometryTolerance * geometryTolerance;


  public static int regionGrowthNbPointsIncr = 100; // increment of number of points in region growth analysis


  public static int nbPtsMinNeededForNormalCalculation = 50; // Minimal number of points for normal calculation
  public static double seedNormalSearchRadius = 0.15; // 15 cm radius to search points for seed normal calculation
  public static double normalCalculationPointsMinRatio = 0.3; // 30 % of points
                                                              // needed to
                                                              // calculate
                                                              // pipeSeed normal

  private static double magnetAngularThreshold=0.08726646259971647;//5°
  /**
   * magnetAngularThreshold is private, so other code sees it only through this cosine; the file
   * carries it in degrees (5 by default) and compile() refreshes the cosine after a load.
   */
  public static double magnetAngularThresholdCos=Math.cos(magnetAngularThreshold);


  // Observable properties.
  protected final ObservableProperties m_observableProperties = new ObservableProperties();

  /**
   * Subset of settings exposed as editable properties. Each constant carries a TypeField: getValue
   * wraps LENGTH constants in an RvMeasurement in the current unit of the field's Measurable,
   * while SCALE and BOOLEAN constants are returned as plain values. getAllPropertiesStream yields
   * them in declaration order.
   */
  public enum AlgoSettingProperty implements IProperty
  {
    RATIO_TOLERANCE_DELTA_RADIUS(TypeField.SCALE),
    SEARCH_VOL_SIZE(TypeField.SCALE),
    ACCEPT_FIT_DIST(TypeField.LENGTH),
    CYL_RADIUS_ALLOWED_MAX(TypeField.LENGTH),
    CYL_RADIUS_ALLOWED_MIN(TypeField.LENGTH),
    CYL_ENABLE_RADIUS_CONSTRAINT(TypeField.BOOLEAN),
    SPHERE_RADIUS_ALLOWED_MAX(TypeField.LENGTH),
    SPHERE_RADIUS_ALLOWED_MIN(TypeField.LENGTH),
    SPHERE_ENABLE_RADIUS_CONSTRAINT(TypeField.BOOLEAN),
    /**
     * Maps to the field ratioToleranceDesaxage in both getValue and setValue, not to a field with
     * a matching name.
     */
    RATIO_TOLERANCE_AXIS(TypeField.SCALE),
    SEARCH_HALF_THICK_DEFAULT(TypeField.LENGTH),
    PRECISION_LOW_QUALITY(TypeField.SCALE),
    PRECISION_HIGH_QUALITY(TypeField.SCALE),
    PLANE_WITH_TEXTURE_HQ(TypeField.BOOLEAN)
    ;

    private TypeField m_typeField;

    AlgoSettingProperty(TypeField typeField)
    {
      m_typeField = typeField;

    }

    @Override
    public TypeField getTypeField()
    {
      return m_typeField;
    }
  }

  @Override
  public String contextDependentType()
  {
    return "Algo Settings";
  }

  /**
   * Only registers the current static values as defaults in the manager; nothing is read from disk
   * until load_ConfigurationAlgo is called.
   */
  public RvAlgoSettings(RvAppState appState)
  {
    initialize_SystemVariables(appState);
  }

  /**
   * Registers each key with its current static value as text, in the file's units (angles in
   * degrees). Flags are stored as 1/0 to match the file format read back with "1".equals.
   */
  public void initialize_SystemVariables(RvAppState appState)
  {
    // VERSIONDATE is registered with an empty value and has no matching field; the load path never
    // parses it back.
    m_cmAlgo.setConfigurationItem("VERSIONDATE", "");
    // Algorithme de detection du cercle
    /////////////////////////////////////
    m_cmAlgo.setConfigurationItem("circleSearchCellSize", Double.valueOf(circleSearchCellSize));
    m_cmAlgo.setConfigurationItem("circleSearchThickness", Double.valueOf(circleSearchThickness));
    m_cmAlgo.setConfigurationItem("ratioToleranceDeltaRadius", Double.valueOf(ratioToleranceDeltaRadius));
    m_cmAlgo.setConfigurationItem("circleSearchNbPointsMin", Integer.valueOf(circleSearchNbPointsMin));
    m_cmAlgo.setConfigurationItem("circleScoreThreshold", Double.valueOf(circleScoreThreshold));

    // Algorithme de découpage adaptatif (ou locator)
    /////////////////////////////////////////////////////////

    m_cmAlgo.setConfigurationItem("searchVolumeSize", Double.valueOf(searchVolumeSize));

    m_cmAlgo.setConfigurationItem("cylRadiusAllowedMax", Double.valueOf(cylRadiusAllowedMax));
    m_cmAlgo.setConfigurationItem("cylRadiusAllowedMin", Double.valueOf(cylRadiusAllowedMin));
    m_cmAlgo.setConfigurationItem("sphereRadiusAllowedMax", Double.valueOf(sphereRadiusAllowedMax));
    m_cmAlgo.setConfigurationItem("sphereRadiusAllowedMin", Double.valueOf(sphereRadiusAllowedMin));
    m_cmAlgo.setConfigurationItem("useSphereRadiusConstraint", Integer.valueOf(useSphereRadiusConstraint ? 1 : 0));
    m_cmAlgo.setConfigurationItem("useCylRadiusConstraint", Integer.valueOf(useCylRadiusConstraint ? 1 : 0));

    m_cmAlgo.setConfigurationItem("nbSliceTryMaxAllowed", Integer.valueOf(nbSliceTryMaxAllowed));

    m_cmAlgo.setConfigurationItem("cylinderLengthAllowedMin", Double.valueOf(cylinderLengthAllowedMin));

    // Algorithme de calcul recursif
    ///////////////////////////////////////
    m_cmAlgo.setConfigurationItem("nbIterMinFollowingAFirstAcceptableResult",
        Integer.valueOf(nbIterMinFollowingAFirstAcceptableResult));
    m_cmAlgo.setConfigurationItem("nbRecalculusFittingAllowedMax", Integer.valueOf(nbRecalculusFittingAllowedMax));
    m_cmAlgo.setConfigurationItem("radiusInflateRatio", Double.valueOf(radiusInflateRatio));

    m_cmAlgo.setConfigurationItem("extensionLength", Double.valueOf(extensionLength));

    // Algorithme MCD
    //////////////////////////
    m_cmAlgo.setConfigurationItem("distanceMoyenneEntrePoints", Double.valueOf(distanceMoyenneEntrePoints));

    // Algorithme de détection de cylindre
    ////////////////////////////////////////////
    m_cmAlgo.setConfigurationItem("ratioToleranceDesaxage", Double.valueOf(ratioToleranceDesaxage));
    m_cmAlgo.setConfigurationItem("nbPtsMinForRecalculusFitting", Integer.valueOf(nbPtsMinForRecalculusFitting));
    m_cmAlgo.setConfigurationItem("acceptableFitDistance", Double.valueOf(acceptableFitDistance));
    m_cmAlgo.setConfigurationItem("nbPtsCloseToCylRadius1mLength10cmVoxel1cm",
        Integer.valueOf(nbPtsCloseToCylRadius1mLength10cmVoxel1cm));
    m_cmAlgo.setConfigurationItem("nbPtsInsideCylRadius1mLength10cmVoxel1cm",
        Integer.valueOf(nbPtsInsideCylRadius1mLength10cmVoxel1cm));
    m_cmAlgo.setConfigurationItem("stretchActionHistoStep", Double.valueOf(stretchActionHistoStep));
    m_cmAlgo.setConfigurationItem("stretchActionNbStepsStopCriteria", Integer
        .valueOf(stretchActionNbStepsStopCriteria));
    m_cmAlgo.setConfigurationItem("ratioCylinderRadiusNeighborhood", Double.valueOf(ratioCylinderRadiusNeighborhood));

    // Algorithme de localisation de la texture
    //////////////////////////////////////////////
    m_cmAlgo.setConfigurationItem("searchSlabScaleZ", Double.valueOf(searchSlabScaleZ));
    m_cmAlgo.setConfigurationItem("searchHalfThicknessDefault", Double.valueOf(searchHalfThicknessDefault));
    m_cmAlgo.setConfigurationItem("searchSlabSize", Double.valueOf(searchSlabSize));
    m_cmAlgo.setConfigurationItem("searchNbMosaiksMinPerHole", Integer.valueOf(searchNbMosaiksMinPerHole));
    // Registered as a Short; after the text conversion at the end of this method it is parsed back
    // with Short.parseShort.
    m_cmAlgo.setConfigurationItem("searchHalfNbSlabsPerAreaPerAxis", Short.valueOf(searchHalfNbSlabsPerAreaPerAxis));

    m_cmAlgo.setConfigurationItem("locatorNbPointsInfluenceThreshold", Integer.valueOf(locatorNbPointsInfluenceThreshold));
    m_cmAlgo.setConfigurationItem("locatorInfluenceRatioThreshold", Double.valueOf(locatorInfluenceRatioThreshold));

    m_cmAlgo.setConfigurationItem("closeDistanceThreshold", Integer.valueOf(closeDistanceThreshold));

    m_cmAlgo.setConfigurationItem("nbPixelsSansInfoMaxAllowed", Integer.valueOf(nbPixelsSansInfoMaxAllowed));

    m_cmAlgo.setConfigurationItem("blankPixelsSearchRange", Integer.valueOf(blankPixelsSearchRange));

    m_cmAlgo.setConfigurationItem("precisionTextureLowQuality", Double.valueOf(precisionTextureLowQuality));
    m_cmAlgo.setConfigurationItem("precisionTextureHighQuality", Double.valueOf(precisionTextureHighQuality));
    m_cmAlgo.setConfigurationItem("maxTextureSizeAllowed", Integer.valueOf(maxTextureSizeAllowed));

    // Autres
    /////////////////
    m_cmAlgo.setConfigurationItem("scalThresholdLocatorRasant", Double.valueOf(scalThresholdLocatorRasant));
    m_cmAlgo.setConfigurationItem("nbFurtherAwaySteps", Integer.valueOf(nbFurtherAwaySteps));
    m_cmAlgo.setConfigurationItem("searchCubeSizeRatio", Double.valueOf(searchCubeSizeRatio));

    m_cmAlgo.setConfigurationItem("tubeJunctionEcartementThresholdRatio", Double.valueOf(tubeJunctionEcartementThresholdRatio));
    m_cmAlgo.setConfigurationItem("EPSILON", Double.valueOf(EPSILON));

    m_cmAlgo.setConfigurationItem("inflateOffset", Double.valueOf(inflateOffset));
    m_cmAlgo.setConfigurationItem("colinearityAngularThreshold", Double.valueOf(colinearityAngularThreshold * 180.0 / Math.PI));

    m_cmAlgo.setConfigurationItem("geometryEpsilon", Double.valueOf(geometryEpsilon));
    m_cmAlgo.setConfigurationItem("angleRadianEpsilon", Double.valueOf(angleRadianEpsilon));
    m_cmAlgo.setConfigurationItem("geometryTolerance", Double.valueOf(geometryTolerance));


    m_cmAlgo.setConfigurationItem("regionGrowthNbPointsIncr", Integer.valueOf(regionGrowthNbPointsIncr));
    m_cmAlgo.setConfigurationItem("nbPtsMinNeededForNormalCalculation", Integer.valueOf(nbPtsMinNeededForNormalCalculation));
    m_cmAlgo.setConfigurationItem("seedNormalSearchRadius", Double.valueOf(seedNormalSearchRadius));
    m_cmAlgo.setConfigurationItem("normalCalculationPointsMinRatio", Double.valueOf(normalCalculationPointsMinRatio));

    m_cmAlgo.setConfigurationItem("magnetAngularThreshold", Double.valueOf(magnetAngularThreshold * 180.0 / Math.PI));

    m_cmAlgo.setConfigurationItem("elbowAngularThreshold", Double.valueOf(elbowAngularThreshold * 180. / Math.PI));

    // Replaces each value by its String form, so that the (String) casts in load_ConfigurationAlgo
    // find text for every registered key, including keys that no file overrides.
    for (Object s : m_cmAlgo.getKeys())
      m_cmAlgo.setConfigurationItem(String.valueOf(s), String.valueOf(m_cmAlgo.getConfigurationItem(s)));
  }

  /**
   * Reads the three algo.conf layers into m_cmAlgo, copies every known key back into its static
   * field and calls compile(). Keys absent from the manager leave their field untouched. Any
   * exception inside the try jumps to the catch: fields parsed before it keep their new values,
   * later fields and all derived values stay as they were, and an error dialog is shown. The final
   * log lists every key and value held in the manager.
   */
  public void load_ConfigurationAlgo(RvAppState appState)
  {
    int linenumber = 0;
    String line = null;
    // Application-wide layer, read first.
    Path algo_configFilepath = RvConfiguration.getcurrent().get_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME);
    try
    {
      this.app_configFile_Exist = false;
      File f = algo_configFilepath.toFile();
      if (f.exists())
      {
        this.app_configFile_Exist = true;
        if(Rvlog.logger != null)
          Rvlog.logger.info("Loading app graphical configuration file : " + algo_configFilepath);
        else
          System.out.println("Loading app graphical configuration file : " + algo_configFilepath);
        readConfigFile(f);
      }
      else
      {
        if(Rvlog.logger != null)
          Rvlog.logger.error("Graphical configuration for app file not found : " + algo_configFilepath);
        else
          System.out.println("Graphical configuration for app file not found : " + algo_configFilepath);
      }
      // Project layer: algo.conf inside the main project's data folder, read second so its entries
      // are applied on top of what the application file left in the manager.
      IRvProject main = RvProjectManager.getCurrent().getMainProject();

      algo_configFilepath = main.getPath().resolve(Paths.get(main.getDataFolderName(), ALGO_CONFIG_FILENAME));

      Rvlog.logger.info("Trying to load project graphical configuration file : " + algo_configFilepath);
      f = algo_configFilepath.toFile();
      if (f.exists())
      {
        this.app_configFile_Exist = true;
        if(Rvlog.logger != null)
          Rvlog.logger.info("Loading project graphical configuration file : " + algo_configFilepath);
        else
          System.out.println("Loading project graphical configuration file : " + algo_configFilepath);
        readConfigFile(f);
      }
      else
      {
        if(Rvlog.logger != null)
          Rvlog.logger.warn("Project Graphical configuration file not found : " + algo_configFilepath);
        else
          System.out.println("Project Graphical configuration file not found : " + algo_configFilepath);
      }

      // User layer, read last; it is also the file that save_userProjectConfigurationAlgo writes.
      algo_configFilepath = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH()
          .resolve(ALGO_CONFIG_FILENAME);
      Rvlog.logger.info("Trying to load user graphical configuration file : " + algo_configFilepath);
      f = algo_configFilepath.toFile();
      if (f.exists())
      {
        this.app_configFile_Exist = true;
        if(Rvlog.logger != null)
          Rvlog.logger.info("Loading user graphical configuration file : " + algo_configFilepath);
        else
          System.out.println("Loading user graphical configuration file : " + algo_configFilepath);
        readConfigFile(f);
      }
      else
      {
        if(Rvlog.logger != null)
          Rvlog.logger.warn("user Graphical configuration file not found : " + algo_configFilepath);
        else
          System.out.println("user Graphical configuration file not found : " + algo_configFilepath);
      }

// Algorithme de detection du cercle
    /////////////////////////////////////


    if (m_cmAlgo.containsConfigurationItem("circleSearchCellSize")) circleSearchCellSize = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("circleSearchCellSize"));
    // From here each key present in the manager is parsed from text into its field; the order of
    // these assignments has no effect except that an exception stops all the ones after it.
    if (m_cmAlgo.containsConfigurationItem("circleSearchThickness")) circleSearchThickness = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("circleSearchThickness"));
    if (m_cmAlgo.containsConfigurationItem("ratioToleranceDeltaRadius")) ratioToleranceDeltaRadius = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("ratioToleranceDeltaRadius"));
    if (m_cmAlgo.containsConfigurationItem("circleSearchNbPointsMin")) circleSearchNbPointsMin = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("circleSearchNbPointsMin"));
    if (m_cmAlgo.containsConfigurationItem("circleScoreThreshold")) circleScoreThreshold = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("circleScoreThreshold"));

    // Algorithme de découpage adaptatif (ou locator)
    /////////////////////////////////////////////////////////
    if (m_cmAlgo.containsConfigurationItem("searchVolumeSize")) searchVolumeSize = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("searchVolumeSize"));
    if (m_cmAlgo.containsConfigurationItem("cylRadiusAllowedMax")) cylRadiusAllowedMax = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("cylRadiusAllowedMax"));
    if (m_cmAlgo.containsConfigurationItem("cylRadiusAllowedMin")) cylRadiusAllowedMin = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("cylRadiusAllowedMin"));
    if (m_cmAlgo.containsConfigurationItem("sphereRadiusAllowedMax")) sphereRadiusAllowedMax = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("sphereRadiusAllowedMax"));
    if (m_cmAlgo.containsConfigurationItem("sphereRadiusAllowedMin")) sphereRadiusAllowedMin = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("sphereRadiusAllowedMin"));
    // A flag is true only for the exact text "1"; any other value, including "true" or "yes",
    // turns the constraint off.
    if (m_cmAlgo.containsConfigurationItem("useSphereRadiusConstraint")) useSphereRadiusConstraint = "1".equals(m_cmAlgo.getConfigurationItem("useSphereRadiusConstraint"));
    if (m_cmAlgo.containsConfigurationItem("useCylRadiusConstraint")) useCylRadiusConstraint = "1".equals(m_cmAlgo.getConfigurationItem("useCylRadiusConstraint"));
    if (m_cmAlgo.containsConfigurationItem("nbSliceTryMaxAllowed")) nbSliceTryMaxAllowed = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbSliceTryMaxAllowed"));
    if (m_cmAlgo.containsConfigurationItem("cylinderLengthAllowedMin")) cylinderLengthAllowedMin = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("cylinderLengthAllowedMin"));

    // Algorithme de calcul recursif
    ///////////////////////////////////////
    if (m_cmAlgo.containsConfigurationItem("nbIterMinFollowingAFirstAcceptableResult")) nbIterMinFollowingAFirstAcceptableResult = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbIterMinFollowingAFirstAcceptableResult"));
    if (m_cmAlgo.containsConfigurationItem("nbRecalculusFittingAllowedMax")) nbRecalculusFittingAllowedMax = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbRecalculusFittingAllowedMax"));
    if (m_cmAlgo.containsConfigurationItem("radiusInflateRatio")) radiusInflateRatio = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("radiusInflateRatio"));
    if (m_cmAlgo.containsConfigurationItem("extensionLength")) extensionLength = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("extensionLength"));

    // Algorithme MCD
    //////////////////////////
    if (m_cmAlgo.containsConfigurationItem("distanceMoyenneEntrePoints")) distanceMoyenneEntrePoints = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("distanceMoyenneEntrePoints"));

    // Algorithme de détection de cylindre
    ////////////////////////////////////////////
    if (m_cmAlgo.containsConfigurationItem("ratioToleranceDesaxage")) ratioToleranceDesaxage = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("ratioToleranceDesaxage"));
    if (m_cmAlgo.containsConfigurationItem("nbPtsMinForRecalculusFitting")) nbPtsMinForRecalculusFitting = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbPtsMinForRecalculusFitting"));
    if (m_cmAlgo.containsConfigurationItem("acceptableFitDistance")) acceptableFitDistance = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("acceptableFitDistance"));
    if (m_cmAlgo.containsConfigurationItem("nbPtsCloseToCylRadius1mLength10cmVoxel1cm")) nbPtsCloseToCylRadius1mLength10cmVoxel1cm = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbPtsCloseToCylRadius1mLength10cmVoxel1cm"));
    if (m_cmAlgo.containsConfigurationItem("nbPtsInsideCylRadius1mLength10cmVoxel1cm")) nbPtsInsideCylRadius1mLength10cmVoxel1cm = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbPtsInsideCylRadius1mLength10cmVoxel1cm"));
    if (m_cmAlgo.containsConfigurationItem("stretchActionHistoStep")) stretchActionHistoStep = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("stretchActionHistoStep"));
    if (m_cmAlgo.containsConfigurationItem("stretchActionNbStepsStopCriteria")) stretchActionNbStepsStopCriteria = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("stretchActionNbStepsStopCriteria"));
    // Parsed with Float.parseFloat, so the stored value is rounded to float precision before it is
    // widened to double.
    if (m_cmAlgo.containsConfigurationItem("ratioCylinderRadiusNeighborhood")) ratioCylinderRadiusNeighborhood = Float.parseFloat((String)m_cmAlgo.getConfigurationItem("ratioCylinderRadiusNeighborhood"));

    // Algorithme de localisation de la texture
    //////////////////////////////////////////////
    if (m_cmAlgo.containsConfigurationItem("searchSlabScaleZ")) searchSlabScaleZ = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("searchSlabScaleZ"));
    if (m_cmAlgo.containsConfigurationItem("searchHalfThicknessDefault")) searchHalfThicknessDefault = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("searchHalfThicknessDefault"));
    if (m_cmAlgo.containsConfigurationItem("searchSlabSize")) searchSlabSize = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("searchSlabSize"));
    if (m_cmAlgo.containsConfigurationItem("searchNbMosaiksMinPerHole")) searchNbMosaiksMinPerHole = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("searchNbMosaiksMinPerHole"));
    if (m_cmAlgo.containsConfigurationItem("searchHalfNbSlabsPerAreaPerAxis")) searchHalfNbSlabsPerAreaPerAxis = Short.parseShort((String)m_cmAlgo.getConfigurationItem("searchHalfNbSlabsPerAreaPerAxis"));

    if (m_cmAlgo.containsConfigurationItem("locatorNbPointsInfluenceThreshold")) locatorNbPointsInfluenceThreshold = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("locatorNbPointsInfluenceThreshold"));
    if (m_cmAlgo.containsConfigurationItem("locatorInfluenceRatioThreshold")) locatorInfluenceRatioThreshold = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("locatorInfluenceRatioThreshold"));

    if (m_cmAlgo.containsConfigurationItem("closeDistanceThreshold")) closeDistanceThreshold = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("closeDistanceThreshold"));

    if (m_cmAlgo.containsConfigurationItem("nbPixelsSansInfoMaxAllowed")) nbPixelsSansInfoMaxAllowed = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbPixelsSansInfoMaxAllowed"));

    if (m_cmAlgo.containsConfigurationItem("blankPixelsSearchRange")) blankPixelsSearchRange = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("blankPixelsSearchRange"));

    if (m_cmAlgo.containsConfigurationItem("precisionTextureLowQuality")) precisionTextureLowQuality = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("precisionTextureLowQuality"));
    if (m_cmAlgo.containsConfigurationItem("precisionTextureHighQuality")) precisionTextureHighQuality = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("precisionTextureHighQuality"));
    if (m_cmAlgo.containsConfigurationItem("maxTextureSizeAllowed")) maxTextureSizeAllowed = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("maxTextureSizeAllowed"));

    // Autres
    /////////////////
    if (m_cmAlgo.containsConfigurationItem("scalThresholdLocatorRasant")) scalThresholdLocatorRasant = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("scalThresholdLocatorRasant"));
    if (m_cmAlgo.containsConfigurationItem("nbFurtherAwaySteps")) nbFurtherAwaySteps = Integer.parseInt((String)m_cmAlgo.getConfigurationItem("nbFurtherAwaySteps"));
    if (m_cmAlgo.containsConfigurationItem("searchCubeSizeRatio")) searchCubeSizeRatio = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("searchCubeSizeRatio"));

    if (m_cmAlgo.containsConfigurationItem("tubeJunctionEcartementThresholdRatio")) tubeJunctionEcartementThresholdRatio = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("tubeJunctionEcartementThresholdRatio"));
    // Degrees in the file become radians here: 30 gives PI * 30 / 180 = 0.5236; the matching
    // cosine is refreshed by the compile() call below.
    if (m_cmAlgo.containsConfigurationItem("elbowAngularThreshold")) elbowAngularThreshold=Math.PI*Double.parseDouble((String)m_cmAlgo.getConfigurationItem("elbowAngularThreshold"))/180.;

    if (m_cmAlgo.containsConfigurationItem("EPSILON")) EPSILON = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("EPSILON"));

    if (m_cmAlgo.containsConfigurationItem("inflateOffset")) inflateOffset = Double.parseDouble((String)m_cmAlgo.getConfigurationItem("inflateOffset"));
    // Same degree-to-radian conversion as the elbow threshold; the cosine follows in compile().
    if (m_cmAlgo.containsConfigurationItem("colinearityAngularThreshold")) colinearityAngularThreshold = (Math.PI * Double.parseDouble((String)
            m_cmAlgo.getConfigurationItem("colinearityAngularThreshold")))/180.0;
    if (m_cmAlgo.containsConfigurationItem("geometryEpsilon")) geometryEpsilon= Double.parseDouble((String)m_cmAlgo.getConfigurationItem("geometryEpsilon"));
    if (m_cmAlgo.containsConfigurationItem("angleRadianEpsilon")) angleRadianEpsilon= Double.parseDouble((String)m_cmAlgo.getConfigurationItem("angleRadianEpsilon"));
    if (m_cmAlgo.containsConfigurationItem("geometryTolerance")) geometryTolerance= Double.parseDouble((String)m_cmAlgo.getConfigurationItem("geometryTolerance"));

    if (m_cmAlgo.containsConfigurationItem("regionGrowthNbPointsIncr")) regionGrowthNbPointsIncr= Integer.parseInt((String)
            m_cmAlgo.getConfigurationItem("regionGrowthNbPointsIncr"));

    if (m_cmAlgo.containsConfigurationItem("nbPtsMinNeededForNormalCalculation")) nbPtsMinNeededForNormalCalculation= Integer.parseInt((String)
            m_cmAlgo.getConfigurationItem("nbPtsMinNeededForNormalCalculation"));
    if (m_cmAlgo.containsConfigurationItem("seedNormalSearchRadius")) seedNormalSearchRadius= Double.parseDouble((String)
            m_cmAlgo.getConfigurationItem("seedNormalSearchRadius"));
    if (m_cmAlgo.containsConfigurationItem("normalCalculationPointsMinRatio")) normalCalculationPointsMinRatio= Double.parseDouble((String)
            m_cmAlgo.getConfigurationItem("normalCalculationPointsMinRatio"));

    // The private magnet angle is loaded in degrees and converted to radians;
    // magnetAngularThresholdCos is only refreshed by the compile() call that follows.
    if (m_cmAlgo.containsConfigurationItem("magnetAngularThreshold"))
        magnetAngularThreshold = Math.PI * Double.parseDouble((String)m_cmAlgo.getConfigurationItem("magnetAngularThreshold")) /180.0;

    // Calcul des variables interdépendantes
    compile();
    }
    catch (Exception ex)
    {
      // The path shown is the layer resolved last before the exception; once the parse step is
      // reached that is the user file, whichever layer supplied the failing value.
      String msg = RvTranslation.getString("Errors.ttc.configFile1") + algo_configFilepath + "\n"
          + "on line #" + linenumber + " (" + line + ")";
      String title = RvTranslation.getString("Errors.ttc.ErrorTitle1");
      JFrame appframe = null;
      // Without a current app state the dialog gets a null parent frame, which Swing accepts by
      // showing it over a default frame.
      if(RvAppState.getCurrent()!=null)
        appframe = RvAppState.getCurrent().getApplicationFrame();
      JOptionPane.showMessageDialog(appframe, msg, title, JOptionPane.ERROR_MESSAGE);
      if (Rvlog.logger != null)
      {
          Rvlog.logger.error("Error while reading the file : " + algo_configFilepath + "on line #"
              + linenumber + " (" + line + ")");
        Rvlog.logger.error(Rvlog.toString(ex));
      }
    }
    // Runs after both success and failure, so the log shows the values the manager holds after the
    // load attempt.
    Rvlog.logger.info("********************************");
    Rvlog.logger.info("Algo settings were loaded :");
    for (Object s : m_cmAlgo.getKeys()) {
      Rvlog.logger.info(String.format(" > %s :: %s", s, m_cmAlgo.getConfigurationItem(s)));
    }

  }

  /**
   * Passes the file together with m_cmAlgo to RvUtilParsing.readConfigFile; the callers in this
   * class ignore the returned String.
   */
  private String readConfigFile(File f) {
    return RvUtilParsing.readConfigFile(f, m_cmAlgo);
  }

  /**
   * Writes the current static values as "key:: value" lines to the user-layer algo.conf, the layer
   * load_ConfigurationAlgo reads last. Angles are written in degrees and flags as 1/0 so the load
   * path reads them back into the same form. PrintWriter does not throw on write errors, so the
   * IOException catch sees failures from opening or closing the FileWriter.
   */
  public void save_userProjectConfigurationAlgo(RvAppState appState)
  {
    Path path = RvConfiguration.getcurrent().get_OS_USER_APPLICATION_DATAPATH().resolve(ALGO_CONFIG_FILENAME);

    try
    {

      // Try-with-resources closes the PrintWriter and then the FileWriter, in reverse order of
      // opening, which flushes the buffered lines to disk.
      try
          (
              FileWriter outWriter = new FileWriter(path.toFile());
              PrintWriter outFileprinter = new PrintWriter(outWriter);
          ) {
          // Same "::" separator that findMeanSquareFitClassId splits on; each line reads "key::
          // value" with one space after it.
          final String sep = "::";

// Algorithme de detection du cercle
/////////////////////////////////////
          outFileprinter.println("circleSearchCellSize" + sep + " " + circleSearchCellSize);
          outFileprinter.println("circleSearchThickness" + sep + " " + circleSearchThickness);
          outFileprinter.println("ratioToleranceDeltaRadius" + sep + " " + ratioToleranceDeltaRadius);
          outFileprinter.println("circleSearchNbPointsMin" + sep + " " + circleSearchNbPointsMin);
          outFileprinter.println("circleScoreThreshold" + sep + " " + circleScoreThreshold);

    // Algorithme de découpage adaptatif (ou locator)
    /////////////////////////////////////////////////////////
          outFileprinter.println("searchVolumeSize" + sep + " " + searchVolumeSize);

          outFileprinter.println("cylRadiusAllowedMax" + sep + " " + cylRadiusAllowedMax);
          outFileprinter.println("cylRadiusAllowedMin" + sep + " " + cylRadiusAllowedMin);
          outFileprinter.println("sphereRadiusAllowedMax" + sep + " " + sphereRadiusAllowedMax);
          outFileprinter.println("sphereRadiusAllowedMin" + sep + " " + sphereRadiusAllowedMin);
          // Flags become 1 or 0, the form the load path compares against "1".
          outFileprinter.println("useSphereRadiusConstraint" + sep + " " + (useSphereRadiusConstraint ? 1 : 0));
          outFileprinter.println("useCylRadiusConstraint" + sep + " " + (useCylRadiusConstraint ? 1 : 0));

          outFileprinter.println("nbSliceTryMaxAllowed" + sep + " " + nbSliceTryMaxAllowed);

          outFileprinter.println("cylinderLengthAllowedMin" + sep + " " + cylinderLengthAllowedMin);

    // Algorithme de calcul recursif
    ///////////////////////////////////////
          outFileprinter
              .println("nbIterMinFollowingAFirstAcceptableResult" + sep + " " + nbIterMinFollowingAFirstAcceptableResult);
          outFileprinter.println("nbRecalculusFittingAllowedMax" + sep + " " + nbRecalculusFittingAllowedMax);
          outFileprinter.println("radiusInflateRatio" + sep + " " + radiusInflateRatio);
          outFileprinter.println("extensionLength" + sep + " " + extensionLength);

    // Algorithme MCD
    //////////////////////////
          outFileprinter.println("distanceMoyenneEntrePoints" + sep + " " + distanceMoyenneEntrePoints);

    // Algorithme de détection de cylindre
    ////////////////////////////////////////////
          outFileprinter.println("ratioToleranceDesaxage" + sep + " " + ratioToleranceDesaxage);
          outFileprinter.println("nbPtsMinForRecalculusFitting" + sep + " " + nbPtsMinForRecalculusFitting);
          outFileprinter.println("acceptableFitDistance" + sep + " " + acceptableFitDistance);
          outFileprinter
              .println("nbPtsCloseToCylRadius1mLength10cmVoxel1cm" + sep + " " + nbPtsCloseToCylRadius1mLength10cmVoxel1cm);
          outFileprinter.println("nbPtsInsideCylRadius1mLength10cmVoxel1cm" + sep + " "
              + nbPtsInsideCylRadius1mLength10cmVoxel1cm);
          outFileprinter.println("stretchActionHistoStep" + sep + " " + stretchActionHistoStep);
          outFileprinter.println("stretchActionNbStepsStopCriteria" + sep + " " + stretchActionNbStepsStopCriteria);
          outFileprinter.println("ratioCylinderRadiusNeighborhood" + sep + " " + ratioCylinderRadiusNeighborhood);

    // Algorithme de localisation de la texture
    //////////////////////////////////////////////
          outFileprinter.println("searchSlabScaleZ" + sep + " " + searchSlabScaleZ);
          outFileprinter.println("searchHalfThicknessDefault" + sep + " " + searchHalfThicknessDefault);
          outFileprinter.println("searchSlabSize" + sep + " " + searchSlabSize);
          outFileprinter.println("searchNbMosaiksMinPerHole" + sep + " " + searchNbMosaiksMinPerHole);
          outFileprinter.println("searchHalfNbSlabsPerAreaPerAxis" + sep + " " + searchHalfNbSlabsPerAreaPerAxis);

          outFileprinter
              .println("locatorNbPointsInfluenceThreshold" + sep + " " + locatorNbPointsInfluenceThreshold);
          outFileprinter.println("locatorInfluenceRatioThreshold" + sep + " " + locatorInfluenceRatioThreshold);

          outFileprinter.println("closeDistanceThreshold" + sep + " " + closeDistanceThreshold);

          outFileprinter.println("nbPixelsSansInfoMaxAllowed" + sep + " " + nbPixelsSansInfoMaxAllowed);

          outFileprinter.println("blankPixelsSearchRange" + sep + " " + blankPixelsSearchRange);

          outFileprinter.println("precisionTextureLowQuality" + sep + " " + precisionTextureLowQuality);
          outFileprinter.println("precisionTextureHighQuality" + sep + " " + precisionTextureHighQuality);
          outFileprinter.println("maxTextureSizeAllowed" + sep + " " + maxTextureSizeAllowed);

    // Autres
    /////////////////
          outFileprinter.println("scalThresholdLocatorRasant" + sep + " " + scalThresholdLocatorRasant);
          outFileprinter.println("nbFurtherAwaySteps" + sep + " " + nbFurtherAwaySteps);
          outFileprinter.println("searchCubeSizeRatio" + sep + " " + searchCubeSizeRatio);
          outFileprinter.println("tubeJunctionEcartementThresholdRatio" + sep + " " + tubeJunctionEcartementThresholdRatio);
          // Angles go back to degrees here, the inverse of the load path's PI * value / 180.
          outFileprinter.println("elbowAngularThreshold" + sep + " " + elbowAngularThreshold * 180. / Math.PI);
          outFileprinter.println("EPSILON" + sep + " " + EPSILON);
          outFileprinter.println("inflateOffset" + sep + " " + inflateOffset);
          outFileprinter.println("colinearityAngularThreshold" + sep + " "
              + colinearityAngularThreshold * 180.0 / Math.PI);
          outFileprinter.println("geometryEpsilon" + sep + " " + geometryEpsilon);
          outFileprinter.println("angleRadianEpsilon" + sep + " " + angleRadianEpsilon);
          outFileprinter.println("geometryTolerance" + sep + " " + geometryTolerance);

          outFileprinter.println("regionGrowthNbPointsIncr" + sep + " " + regionGrowthNbPointsIncr);
          outFileprinter
              .println("nbPtsMinNeededForNormalCalculation" + sep + " " + nbPtsMinNeededForNormalCalculation);
          outFileprinter.println("seedNormalSearchRadius" + sep + " " + seedNormalSearchRadius);
          outFileprinter.println("normalCalculationPointsMinRatio" + sep + " " + normalCalculationPointsMinRatio);

          // The private magnet angle is saved in degrees; this line and the load path are its only
          // route to and from the file.
          outFileprinter.println("magnetAngularThreshold" + sep + " " + magnetAngularThreshold * 180.0 / Math.PI);
      }
    }
    catch (IOException ex)
    {
      Rvlog.logger.error("Error while save user configuration file : \n" + Rvlog.toString(ex));
    }
  }

  /**
   * Recomputes every value derived from other settings: with defaults, stopCriteriaWindowSize =
   * 0.01 * 5 = 0.05 and acceptableFitScore = 0.005 * 0.005 = 2.5e-5. Code that changes a source
   * field must call it, or the squared and cosine thresholds keep their old values; the load path
   * and the setValue cases do so.
   */
  public static void compile()
  {
    // Calcul des variables interdépendantes
    stopCriteriaWindowSize = stretchActionHistoStep * stretchActionNbStepsStopCriteria;
    acceptableFitScore = acceptableFitDistance * acceptableFitDistance;

    // With the default tolerance of 0.001 this gives 1.0e-6.
    geometryToleranceSquared = geometryTolerance * geometryTolerance;

    // The angle fields are in radians, so Math.cos applies directly; a 30-degree elbow threshold
    // gives a cosine of about 0.866.
    magnetAngularThresholdCos = Math.cos(magnetAngularThreshold);
    elbowAngularThresholdCos = Math.cos(elbowAngularThreshold);
    colinearityAngularThresholdCos=Math.cos(colinearityAngularThreshold);
    obliqueAngularThresholdCos=Math.cos(obliqueAngularThreshold);
  }

 /**
  * Disables the radius bounds of a shape whose constraint flag is off; every other property,
  * including the flags themselves, stays enabled. When a flag flips, setValue dispatches changes
  * for the two bounds so observers can ask again.
  */
 @Override
  public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {


    AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);

    switch (propAlgo) {
      case CYL_RADIUS_ALLOWED_MAX:
      case CYL_RADIUS_ALLOWED_MIN:
        return useCylRadiusConstraint ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;

      case SPHERE_RADIUS_ALLOWED_MAX:
      case SPHERE_RADIUS_ALLOWED_MIN:
        return useSphereRadiusConstraint ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED;
    }
    return (IProperty.EditableState.ENABLED);
  }

  @Override
  public Stream<IProperty> getAllPropertiesStream() {
    return Stream.of(AlgoSettingProperty.values());
  }

  /**
   * Returns LENGTH settings as an RvMeasurement in the current unit of the field's Measurable, and
   * SCALE and BOOLEAN settings as a plain Double or Boolean. A property that is not an
   * AlgoSettingProperty, or a constant with no case, gives null after an error log.
   */
  @Override
  public Object getValue(IProperty prop) {
    AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);

    if (propAlgo == null) {
      Rvlog.logger.error(prop + " is not an AlgoSettingProperty");
      return null;
    }
    // A type field without a Measurable falls back to the generic scalar, so getCurrent() is
    // called on a non-null Measurable in every case.
    Measurable eMable = prop.getTypeField().getMeasurable();

    if (eMable == null) {
      eMable = Measurable.SCALAR_GENERIC;
    }
    IRvUnit units = eMable.getCurrent();

    switch (propAlgo) {
      case RATIO_TOLERANCE_DELTA_RADIUS:
        return ratioToleranceDeltaRadius;

      case SEARCH_VOL_SIZE:
        return searchVolumeSize;

      case ACCEPT_FIT_DIST:
        return new RvMeasurement<>(units, acceptableFitDistance);

      case CYL_RADIUS_ALLOWED_MAX:
        return new RvMeasurement<>(units, cylRadiusAllowedMax);

      case CYL_RADIUS_ALLOWED_MIN:
        return new RvMeasurement<>(units, cylRadiusAllowedMin);

      case CYL_ENABLE_RADIUS_CONSTRAINT:
        return useCylRadiusConstraint;

      case SPHERE_RADIUS_ALLOWED_MAX:
        return new RvMeasurement<>(units, sphereRadiusAllowedMax);

      case SPHERE_RADIUS_ALLOWED_MIN:
        return new RvMeasurement<>(units, sphereRadiusAllowedMin);

      case SPHERE_ENABLE_RADIUS_CONSTRAINT:
        return useSphereRadiusConstraint;

      case RATIO_TOLERANCE_AXIS:
        return ratioToleranceDesaxage;

      case SEARCH_HALF_THICK_DEFAULT:
        return new RvMeasurement<>(units, searchHalfThicknessDefault);

      case PRECISION_LOW_QUALITY:
        return precisionTextureLowQuality;

      case PRECISION_HIGH_QUALITY:
        return precisionTextureHighQuality;

      case PLANE_WITH_TEXTURE_HQ:
          return planeWithTextureHQ;

      default:
        Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
    }

    return null;
  }

  /**
   * Converts the new value to a double in the current unit, applies it only if it passes the
   * case's range check, and calls compile() after each change. Returns false only for a foreign
   * property, a null conversion or an unhandled constant; a value refused by a range check leaves
   * the field unchanged and still returns true.
   */
  @Override
  public boolean setValue(IProperty prop, Object newValue, boolean bFireEvents) {
    AlgoSettingProperty propAlgo = prop.as(AlgoSettingProperty.class);

    if (propAlgo == null) {
      Rvlog.logger.error(prop + " is not an AlgoSettingProperty");
      return false;
    }
    Measurable eMable = prop.getTypeField().getMeasurable();

    // A type field with no Measurable yields 0.0, which passes the null check; the boolean cases
    // read newValue directly, while that 0.0 would fail every numeric check below.
    Double dResult = (eMable != null) ? RvMeasurement.toDouble(newValue, eMable.getCurrent()) : 0.;

    if (dResult == null) {
      Rvlog.logger.error("Unhandled " + getClass().getSimpleName() + ".getValue(" + prop + ")");
      return false;
    }

    // Update parameters
    switch (propAlgo) {
      case RATIO_TOLERANCE_DELTA_RADIUS:
        // A radius ratio must lie strictly between 0 and 1: 0.3 is stored, while 0 or 1.2 leave
        // the field unchanged.
        if (dResult > 0.0 && dResult < 1.0) {
          ratioToleranceDeltaRadius = dResult;
          compile();
        }
        break;

      case SEARCH_VOL_SIZE:
        if (dResult > 0.0) {
          searchVolumeSize = dResult;
          compile();
        }
        break;

      case ACCEPT_FIT_DIST:
        if (dResult > 0.0) {
          acceptableFitDistance = dResult;
          compile();
        }
        break;

    // Min / Max for Radius
      case CYL_RADIUS_ALLOWED_MAX:
        // Keeps max strictly above the current min: with min 0.02, a new max of 0.015 is ignored.
        // When lowering both bounds below the old min, set min first; when raising both above the
        // old max, set max first.
        if (dResult > 0.0 && dResult > cylRadiusAllowedMin) {
          cylRadiusAllowedMax = dResult;
          compile();
        }
        break;

      case CYL_RADIUS_ALLOWED_MIN:
        // Mirror of the max check: min must stay strictly below the current max, so with max 2.0 a
        // new min of 2.5 is ignored.
        if (dResult > 0.0 && dResult < cylRadiusAllowedMax) {
          cylRadiusAllowedMin = dResult;
          compile();
        }
        break;

      case CYL_ENABLE_RADIUS_CONSTRAINT:
        // newValue must be a Boolean here; any other type makes the cast throw ClassCastException.
        useCylRadiusConstraint = (Boolean)newValue;
        compile();

        // Notify editable state changed for properties
        dispatchPropertyChange(AlgoSettingProperty.CYL_RADIUS_ALLOWED_MAX, cylRadiusAllowedMax);
        dispatchPropertyChange(AlgoSettingProperty.CYL_RADIUS_ALLOWED_MIN, cylRadiusAllowedMin);
        break;

      case SPHERE_RADIUS_ALLOWED_MAX:
        if (dResult > 0.0 && dResult > sphereRadiusAllowedMin) {
          sphereRadiusAllowedMax = dResult;
          compile();
        }
        break;

      case SPHERE_RADIUS_ALLOWED_MIN:
        if (dResult > 0.0 && dResult < sphereRadiusAllowedMax) {
          sphereRadiusAllowedMin = dResult;
          compile();
        }
        break;

      // Same pattern as the cylinder flag: store the Boolean, then re-announce the two sphere
      // bounds.
      case SPHERE_ENABLE_RADIUS_CONSTRAINT:
        useSphereRadiusConstraint = (Boolean)newValue;
        compile();

        // Notify editable state changed for properties
        dispatchPropertyChange(AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MAX, sphereRadiusAllowedMax);
        dispatchPropertyChange(AlgoSettingProperty.SPHERE_RADIUS_ALLOWED_MIN, sphereRadiusAllowedMin);
        break;

      case RATIO_TOLERANCE_AXIS:
        if (dResult > 0.0) {
          ratioToleranceDesaxage = dResult;
          compile();
        }
        break;

      case SEARCH_HALF_THICK_DEFAULT:
        if (dResult > 0.0) {
          searchHalfThicknessDefault = dResult;
          compile();
        }
        break;

      case PRECISION_LOW_QUALITY:
        if (dResult > 0.0) {
          precisionTextureLowQuality = dResult;
          compile();
        }
        break;

      case PRECISION_HIGH_QUALITY:
        if (dResult > 0.0) {
          precisionTextureHighQuality = dResult;
          compile();
        }
        break;

      case PLANE_WITH_TEXTURE_HQ:
        planeWithTextureHQ = (Boolean)newValue;
        compile();
        break;

      default:
        Rvlog.logger.error("Unhandled Number/Measurement " + getClass().getSimpleName() + ".getValue(" + prop + ")");
        return false;
    }

    return true;
  }

// Underlying fitting parameters.

  private static final Map<Integer, Class<? extends RvMeanSquareFitParameters>> s_meanSquareFitterClassMap = new HashMap<>();
  static {
    // Runs once when the class is loaded, so the id map is filled before any static factory call
    // can read it.
    registerMeanSquareFitters();
  }

  /**
   * Maps fixed integer ids to fitter parameter classes; the id comes from the MSFCLASSID line of a
   * text description. Calling it again puts the same classes under the same ids.
   */
  public static void registerMeanSquareFitters() {
    s_meanSquareFitterClassMap.put(100001, RvAlgoCircleLevenbergMarquardt.class);
    s_meanSquareFitterClassMap.put(100002, RvAlgoCylinderLevenbergMarquardt.class);
    s_meanSquareFitterClassMap.put(100003, RvAlgoSphere.class);
    s_meanSquareFitterClassMap.put(100004, RvAlgoPlaneDetection.class);
  }

  /**
   * Splits the description on newlines, finds the MSFCLASSID entry and instantiates the matching
   * class, which then parses the same lines itself. For example the line "msfClassId:: 100002"
   * matches after trimming and upper-casing, so an RvAlgoCylinderLevenbergMarquardt is created. A
   * class id of 0, from an absent or unreadable entry, returns null.
   */
  public static RvMeanSquareFitParameters createMeanSquareFitParameters(String description)
  {
    String[] lines = description.split("\n");
    int classId = findMeanSquareFitClassId(lines);
    if (classId == 0) return null;
    return createMeanSquareFitParameters(classId, lines);
  }

  private static int findMeanSquareFitClassId(String[] lines)
  {
    if (lines == null) {
      return 0;
    }
    for (String line : lines) {
      // Lines have the form "tag:: value"; only the first line whose tag equals MSFCLASSID counts,
      // and any later one is ignored.
      String[] tmpSplit = line.split("::");
      String tag = tmpSplit[0].trim().toUpperCase();
      if (tag.equals("MSFCLASSID")) {
        int classId = 0;
        try {
          // A non-numeric value is logged and 0 is returned, which the caller treats as no class.
          classId = Integer.parseInt(tmpSplit[1].trim());
        } catch (NumberFormatException e) {
          Rvlog.logger.error("error in findMeanSquareFitClassId");
          Rvlog.logger.error(Rvlog.toString(e));
        }
        return classId;
      }
    }
    return 0;
  }

  /**
   * Instantiates through the declared no-argument constructor, so each registered class needs one;
   * an id missing from the map returns null without logging.
   */
  private static RvMeanSquareFitParameters createMeanSquareFitParameters(int classId, String[] lines)
  {
    Class<? extends RvMeanSquareFitParameters> thisClass = s_meanSquareFitterClassMap.get(classId);
    if (thisClass == null) {
      return null;
    }
    RvMeanSquareFitParameters myParams = null;
    try
    {
      Constructor<? extends RvMeanSquareFitParameters> c = thisClass.getDeclaredConstructor();
      myParams = c.newInstance();
      // The whole array, the MSFCLASSID line included, is handed to fromString.
      myParams.fromString(lines);
    } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
        | IllegalArgumentException | InvocationTargetException e) {
      // Reflection failures are logged and yield null. NumberFormatException
      // is an IllegalArgumentException, so a parse error inside fromString is caught too. In that
      // case null is returned as well.
      Rvlog.logger.error(Rvlog.toString(e));
      myParams = null;
    }
    return myParams;
  }

// IRvPropertyProvider implementation.

  /**
   * Adds an observer for an observable property contained by this provider.
   * @param property: the property, as defined by the provider.
   * @param observer: the observer to be added to the observable property.
   */
  @Override
  public void observeProperty(IProperty property, Observer observer) {
    // Observers live in this instance's ObservableProperties, not in the static fields, so an
    // instance only notifies the observers registered on it.
    m_observableProperties.observeProperty(property, observer);
  }

  /**
   * Removes an observer from the observers stack of a specific parameter.
   * @param property: the observed property.
   * @param observer: the observer to be removed from the property observers
   * stack.
   */
  @Override
  public void stopObservingParameter(IProperty property, Observer observer) {
    m_observableProperties.stopObservingParameter(property, observer);
  }

  /**
   * Dispatches a property changed event to all observers of a specific
   * parameter.
   * @param property: The property that has changed.
   * @param oldValue: the old property value, before change.
   */
  @Override
  public void dispatchPropertyChange(IProperty property, Object oldValue) {
    // setValue calls this with the current bounds when a radius-constraint flag flips; delivery to
    // observers is left to ObservableProperties.
    m_observableProperties.dispatchPropertyChange(property, oldValue);
  }
}
