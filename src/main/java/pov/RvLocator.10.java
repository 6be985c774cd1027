package pov;

import app.de.RvDEBase;

import octree.RvPointCloud;

import properties.IProperty;
import properties.TypeField;
import util.gen.RvUtil;

public class RvLocator extends RvPointCloud
{

   public enum VersionDate
   {
      MSL("01.11.2022"),
      DEFAULT("13.07.2015");

      /**
       * Set once by the constructor and only read afterwards. fromString compares it as text.
       */
      String dateStr;

      public String getDateStr()
      {
         return dateStr;
      }

      /**
       * Matching is by prefix, and the first match in declaration order wins, so MSL is tried
       * before DEFAULT. For example, "01/11/2022" becomes "01.11.2022" and yields MSL. "01.11"
       * also yields MSL. "2022-11-01" becomes "2022.11.01", matches nothing and yields DEFAULT.
       */
      static VersionDate fromString(String str)
      {
         if (RvUtil.isNullOrEmpty(str))
            return DEFAULT;
         // The reference date format is 13.07.2015; other separators such as '-' or '/' are replaced by '.'
         str = str.replace("-", ".");
         str = str.replace("/", ".");
         // The comparison is plain text, so input must be in day.month.year order to match. Any
         // other order, or a missing leading zero, falls through to DEFAULT.
         for (VersionDate value : values())
         {
            if (value.getDateStr().startsWith(str))
            {
               return value;
            }
         }
         // unknown dates fall back to the default version
         return DEFAULT;
      }

      VersionDate(String valueStr)
      {
         dateStr = valueStr;
      }

   }

   /**
    * This label has a space, while the LocatorProperty constant IMAGE_ROTATION has an underscore,
    * so the two strings are not interchangeable.
    */
   public static final String IMAGE_ROTATION = "IMAGE ROTATION";

   /**
    * Each constant carries the TypeField returned by getTypeField. The Scriptable aliases are the
    * names under which scripts reach it.
    */
   public enum LocatorProperty implements IProperty
   {
      // @formatter:off

      @Scriptable(aliases = "LOC_ID", providerClass = RvLocator.class)
      LOC_ID( TypeField.INTEGER ),
      @Scriptable(aliases = "VERSIONDATE", providerClass = RvLocator.class)
      VERSIONDATE( TypeField.STRING ),
      /**
       * This constant has two aliases, so either LOC_SOURCE or INFILETYPE reaches this one
       * property.
       */
      @Scriptable(aliases =
      { "LOC_SOURCE", "INFILETYPE" }, providerClass = RvLocator.class)
      LOC_SOURCE( TypeField.STRING ),
      @Scriptable(aliases = "LOC_TYPE", providerClass = RvLocator.class)
      LOC_TYPE( TypeField.STRING ),
      @Scriptable(aliases = "LOC_STATUS", providerClass = RvLocator.class)
      LOC_STATUS( TypeField.STRING ),
      @Scriptable(aliases = "LOC_TYPE_DESC", providerClass = RvLocator.class)
      LOC_TYPE_DESC( TypeField.STRING ),
      @Scriptable(aliases = "UHD_SOURCE", providerClass = RvLocator.class)
      UHD_SOURCE( TypeField.PATH ),

      @Scriptable(aliases = "IMAGE_DIRECTORY", providerClass = RvLocator.class)
      IMAGE_DIRECTORY( TypeField.STRING ),
      @Deprecated
      @Scriptable(aliases = "CUBEMAP_DIRECTORY", providerClass = RvLocator.class)
      CUBEMAP_DIRECTORY( TypeField.STRING ),
      @Scriptable(aliases = "POINT_CLOUD_DIRECTORY", providerClass = RvLocator.class)
      POINT_CLOUD_DIRECTORY( TypeField.STRING ),
      @Scriptable(aliases = "IMAGE_PREFIX", providerClass = RvLocator.class)
      IMAGE_PREFIX( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_GREY", providerClass = RvLocator.class)
      SUFFIX_GREY( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_COLOR", providerClass = RvLocator.class)
      SUFFIX_COLOR( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_MASK", providerClass = RvLocator.class)
      SUFFIX_MASK( TypeField.STRING ),
      @Scriptable(aliases = "SUFFIX_DEZOOM", providerClass = RvLocator.class)
      SUFFIX_DEZOOM( TypeField.STRING ),
      @Scriptable(aliases = "POINT_CLOUD_PREFIX", providerClass = RvLocator.class)
      POINT_CLOUD_PREFIX( TypeField.STRING ),
      @Scriptable(aliases = "SCANNER_POSITION", providerClass = RvLocator.class)
      SCANNER_POSITION( TypeField.POSITION3 ),
      @Scriptable(aliases = "SCANNER_AXIS_X", providerClass = RvLocator.class)
      SCANNER_AXIS_X( TypeField.DIRECTION3 ),
      @Scriptable(aliases = "SCANNER_AXIS_Y", providerClass = RvLocator.class)
      SCANNER_AXIS_Y( TypeField.DIRECTION3 ),
      @Scriptable(aliases = "SCANNER_AXIS_Z", providerClass = RvLocator.class)
      SCANNER_AXIS_Z( TypeField.DIRECTION3 ),
      @Scriptable(aliases = "ORIGINAL_WIDTH", providerClass = RvLocator.class)
      ORIGINAL_WIDTH( TypeField.INTEGER ),
      @Scriptable(aliases = "ORIGINAL_HEIGHT", providerClass = RvLocator.class)
      ORIGINAL_HEIGHT( TypeField.INTEGER ),
      @Scriptable(aliases = "WIDTH", providerClass = RvLocator.class)
      WIDTH( TypeField.INTEGER ),
      @Scriptable(aliases = "HEIGHT", providerClass = RvLocator.class)
      HEIGHT( TypeField.INTEGER ),
      @Scriptable(aliases = "IMAGE_LONGITUDE_SUBDIVISION", providerClass = RvLocator.class)
      IMAGE_LONGITUDE_SUBDIVISION( TypeField.INTEGER ),
      @Scriptable(aliases = "IMAGE_MARGIN", providerClass = RvLocator.class)
      IMAGE_MARGIN( TypeField.INTEGER ),
      @Scriptable(aliases = "LIMIT_LATTITUDE", providerClass = RvLocator.class)
      LIMIT_LATTITUDE( TypeField.SCALE ),
      @Scriptable(aliases = "IMAGE_BLOCK_LOAD_MODE", providerClass = RvLocator.class)
      IMAGE_BLOCK_LOAD_MODE( TypeField.STRING ),
      @Scriptable(aliases = "IMAGE_ROTATION", providerClass = RvLocator.class)
      IMAGE_ROTATION( TypeField.ANGLE ),
      @Scriptable(aliases = "BWINTENSITY_MIN", providerClass = RvLocator.class)
      BWINTENSITY_MIN( TypeField.INTEGER),
      @Scriptable(aliases = "BWINTENSITY_MED", providerClass = RvLocator.class)
      BWINTENSITY_MED( TypeField.INTEGER),
      @Scriptable(aliases = "BWINTENSITY_MAX", providerClass = RvLocator.class)
      BWINTENSITY_MAX( TypeField.INTEGER),

      @Scriptable(aliases = "HYPERLINK", providerClass = RvLocator.class)
      HYPERLINK( TypeField.STRING ),
      @Scriptable(aliases = "CREATORID", providerClass = RvLocator.class)
      CREATORID( TypeField.STRING ),
      @Scriptable(aliases = "PRODUCERNAME", providerClass = RvLocator.class)
      PRODUCERNAME( TypeField.STRING ),
      @Scriptable(aliases = "DATECREATION", providerClass = RvLocator.class)
      DATECREATION( TypeField.STRING ),
      @Scriptable(aliases = "PIXEL_TYPE", providerClass = RvLocator.class)
      PIXEL_TYPE( TypeField.STRING ),
      @Scriptable(aliases = "CALIBRATED", providerClass = RvLocator.class)
      CALIBRATED( TypeField.STRING ),
      @Scriptable(aliases = "DEPTHBUFFERFORMAT", providerClass = RvLocator.class)
      DEPTHBUFFERFORMAT( TypeField.STRING ),
      @Scriptable(aliases = "INFILENAME", providerClass = RvLocator.class)
      INFILENAME( TypeField.STRING ),

      /**
       * Unlike every other constant, PICK_ANGLE names RvDEBase as its provider and has the BUTTON
       * type.
       */
      @Scriptable(aliases = "PICK_ANGLE", providerClass = RvDEBase.class)
      PICK_ANGLE( TypeField.BUTTON ),
      ;
      // @formatter:on

      private TypeField m_typeField;

      private LocatorProperty(TypeField typeField)
      {
         m_typeField = typeField;
      }

      @Override
      public TypeField getTypeField()
      {
         return m_typeField;
      }
   }

   public enum LocDataLocation
   {
      NONE, FOLDER, MSL
   }

   /**
    * Immutable pair of an int key and a string value. Both fields are final and assigned only in
    * the constructor.
    */
   private static class IntString
   {

      public IntString(int k, String val)
      {
         key = k;
         value = val;
      }

      final int key;
      final String value;

   }

   public enum ImageMode
   {
      COLOR,
      GRAY,
      DEPTH
   }

   /** Image buffer formats with their file name suffixes */
   public enum ImageFormat
   {
                /**
                 * COLOR, GRAY and MASK suffixes start with an underscore, while the rest start
                 * with a space. getSuffix returns them verbatim, so the separator differs between
                 * formats.
                 */
                COLOR("_C"),
                GRAY("_G"),
      @Deprecated MASK("_MSK"),
                DEPTH(" DEPTH"),
                NORMAL(" NORMAL"),
                DUALNORMAL(" DUAL_NORMAL");

      private final String m_sSuffix;

      private ImageFormat(String strSuffix)
      {
         m_sSuffix = strSuffix;
      }

      public String getSuffix()
      {
         return m_sSuffix;
      }
   }
}
