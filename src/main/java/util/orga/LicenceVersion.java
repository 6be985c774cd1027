/*
 * Lists the licence levels. Each level has a name that is matched against licence text and a
 * display name translated once from a derived key when the enum loads. Static helpers map a header
 * line or plain text to a constant, falling back to UNDEFINED, and test for the two EDF levels.
 */
package util.orga;

import java.util.EnumSet;

import util.RvTranslation;

/**
 * the different versions of the licencing (Local or Network)
 *
 */
public enum LicenceVersion
{
    UNDEFINED("UNDEFINED", "licenseUNDEFINED"), //$NON-NLS-1$ //$NON-NLS-2$

    DAC("DAC", "licenseDAC"), //$NON-NLS-1$ //$NON-NLS-2$

    DISCOVERPLUS("DISCOVERPLUS", "licenseDISCOVERPLUS"), //$NON-NLS-1$ //$NON-NLS-2$

    DESIGN("DESIGN", "licenseDESIGN"), //$NON-NLS-1$ //$NON-NLS-2$

    EVAL("EVAL", "licenseEVAL"), //$NON-NLS-1$ //$NON-NLS-2$

    DECIDE("DECIDE", "licenseDECIDE"), //$NON-NLS-1$ //$NON-NLS-2$

    STANDARD("STANDARD", "licenseSTANDARD"), //$NON-NLS-1$ //$NON-NLS-2$

    EXPERT("EXPERT", "licenseEXPERT"), //$NON-NLS-1$ //$NON-NLS-2$

    EDFSTANDARD("EDFSTANDARD", "licenseEDFSTANDARD"), //$NON-NLS-1$ //$NON-NLS-2$

    EDFAVANCEE("EDFAVANCEE", "licenseEDFAVANCEE"), //$NON-NLS-1$ //$NON-NLS-2$

    SWITCH("SWITCH", "licenseSWITCH"), //$NON-NLS-1$ //$NON-NLS-2$

    DISTRIB("DISTRIB", "licenseDISTRIBUTEUR"), //$NON-NLS-1$ //$NON-NLS-2$

    ADMIN("ADMIN", "licenseADMINISTRATEUR") //$NON-NLS-1$ //$NON-NLS-2$
    ; // $codepro.audit.disable

    private String name = ""; //$NON-NLS-1$

    private String translatedName = ""; //$NON-NLS-1$

    private String langPropertyRef = ""; //$NON-NLS-1$

    @Override
    public String toString()
    {
        return name;
    }

    public String getName()
    {
        return name;
    }

    public String gettranslatedName()
    {
        return translatedName;
    }

    /**
     * Shifts the ordinal down by one, so UNDEFINED gives -1, DAC gives 0 and ADMIN gives 11.
     */
    public int getIndex()
    {
        return this.ordinal() - 1;
    }

    public String getLicenseLangKey()
    {
        return langPropertyRef;
    }

    LicenceVersion(final String name, final String translatedName)
    {
        this.name = name;
        // For example, "licenseDAC" becomes "RvFunctionManager.ttc.licenseDAC". The translation is
        // fetched only here, so translatedName keeps the text obtained at load time.
        this.langPropertyRef = "RvFunctionManager.ttc." + translatedName; //$NON-NLS-1$
        this.translatedName = RvTranslation.getString(langPropertyRef);
    }

    public static LicenceVersion getFromHeaderString(final String headerString)
    {
        // Skips the 11-character prefix "** VERSION=" without checking it is present, and the
        // version text runs up to the next " **". For "** VERSION=EXPERT **" the slice runs from
        // 11 to 17 and gives "EXPERT".
        int start = "** VERSION=".length(); //$NON-NLS-1$
        for (int i = 0; i < LicenceVersion.values().length; i++)
        {
            // If " **" does not follow, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException.
            int end = headerString.indexOf(" **", start); //$NON-NLS-1$
            String str = headerString.substring(start, end);
            // Compares the slice exactly and case-sensitively with each name field; if nothing
            // matches, the result is UNDEFINED.
            if (str.equals(LicenceVersion.values()[i].getName()))
            {
                return LicenceVersion.values()[i];
            }
        }
        return UNDEFINED;
    }

    public static boolean isEDFLicenceVersion(final LicenceVersion versionTested)
    {
        // A null argument gives false, as EnumSet.contains does for null.
        return EnumSet.of(EDFSTANDARD, EDFAVANCEE).contains(versionTested);
    }

    public static LicenceVersion fromString(String text, boolean ignoreCase)
    {
        for (LicenceVersion version : LicenceVersion.values())
        {
            // Matches on the name field, not the constant identifier; null or unknown text matches
            // nothing and gives UNDEFINED.
            if (ignoreCase ? version.name.equalsIgnoreCase(text) : version.name.equals(text))
                return version;
        }
        return UNDEFINED;
    }
}
