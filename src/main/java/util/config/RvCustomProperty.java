/*
 * Holds one custom property definition and a static registry of such definitions. The config
 * parser fills each instance through its setters. The instance then works as an ISettable that
 * reads and writes String metadata on RvDEBase nodes, stored under its upper-cased key. The static
 * list stays unset until setList is called; until then getList returns an empty list and find
 * returns null. Static helpers read the TYPE metadata of a node to test whether it matches one or
 * more node types.
 */
package util.config;

import app.de.RvDEBase;
import app.de.RvDENode;

import io.rvm.RvLoaderAtt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ISettable;
import properties.TypeField;

import rv3D.NotNull;

import util.RvNonTranslation;
import util.RvTranslation;
import util.gen.RvUtil;
import util.logging.Rvlog;

public class RvCustomProperty implements ISettable<IRvPropertyProvider, Object> {

    public static final String ALL_OBJECTS_CUSTOM_PROPS = "ALL";
    public static final String TYPE_KEY = "TYPE";

    /**
     * Always upper case, because the constructor converts it, while find and
     * getCustomPropertyByKey compare exactly: find("depth") does not match a property built from
     * "depth".
     */
    protected final String m_sKey;

    public String getKey() {
        return m_sKey;
    }

    @Override
    public String name() {
        return m_sKey;
    }

    // TypeField Type
    protected TypeField m_eType = TypeField.STRING; // default field type = String

    // Caption
    private RvNonTranslation m_caption;

    // Tooltip
    private RvNonTranslation m_tooltip;

    @Override
    public TypeField getTypeField() {
        return m_eType;
    }

    public RvNonTranslation getCaption() {
        return m_caption;
    }

    @Override
    public RvTranslation getTranslation() {
        return getCaption();
    }

    // Tooltip
    public RvNonTranslation getTooltip() {
        return m_tooltip;
    }

    // Bubble
    protected RvConfigCustomProperties.PropertyVisibility m_eBubble = RvConfigCustomProperties.PropertyVisibility.HIDE;

    public RvConfigCustomProperties.PropertyVisibility getBubble() {
        return m_eBubble;
    }

    // Table
    protected RvConfigCustomProperties.PropertyVisibility m_eTable = RvConfigCustomProperties.PropertyVisibility.HIDE;

    public RvConfigCustomProperties.PropertyVisibility isInTable() {
        return m_eTable;
    }

    // Editability, a locked node is always read only
    protected IProperty.EditableState m_bEditable = IProperty.EditableState.READ_ONLY;

    /**
     * A locked RvDEBase is always read-only; any other provider, including null, gets the
     * configured state, which stays READ_ONLY until an EDIT line changes it.
     */
    @Override
    public IProperty.EditableState getEditable(IRvPropertyProvider provider) {
        if (provider instanceof RvDEBase node)
            if (node.isLocked())
                return IProperty.EditableState.READ_ONLY;
        return m_bEditable;
    }

    // Static mechanisms for custom properties.

    protected static List<RvCustomProperty> s_vCustomProperties = null;

    @NotNull
    public static List<RvCustomProperty> getList() {
        // When the registry is unset, a fresh empty list is returned, so anything added to it is
        // not kept.
        return RvCustomProperty.isInit() ? RvCustomProperty.s_vCustomProperties : new ArrayList<>(0);
    }

    public static void setList(List<RvCustomProperty> vCustomProperties) {
        // The given list is stored as is, and passing null returns the class to its uninitialised
        // state.
        RvCustomProperty.s_vCustomProperties = vCustomProperties;
    }

    public static boolean isInit() {
        if (RvCustomProperty.s_vCustomProperties != null)
            return true;
        return false;
    }

    public static RvCustomProperty find(String sKey) {
        if (!RvCustomProperty.isInit())
            return null;

        // A linear scan in which the first match wins when keys repeat.
        for (RvCustomProperty prop : RvCustomProperty.s_vCustomProperties) {
            if (prop.getKey().equals(sKey))
                return prop;
        }

        return null;
    }

    // Constructor with no TypeField
    public RvCustomProperty(@NotNull String sKey) {
        Objects.requireNonNull(sKey);
        // For example, "depth" is stored as "DEPTH".
        m_sKey = sKey.toUpperCase(); // make sure upper case key.
    }

    @Override
    public Object getValue(IRvPropertyProvider prov) {
        if (prov instanceof RvDEBase node) {
            Object value = node.getMetadata(getKey());
            // Missing metadata, or metadata that is not a String, reads as an empty string rather
            // than null.
            if (!(value instanceof String valStr))
                return ""; // also covers a missing value
            return valStr;
        }
        // A provider that is not an RvDEBase gets a descriptive message back as its value instead
        // of an exception.
        return prov.getClass().getSimpleName() + " is NOT a DEBase. Key was " + getKey();
    }

    @Override
    public boolean setValue(IRvPropertyProvider prov, Object value, boolean bFire) {
        if (prov instanceof RvDEBase item) {
            // A value that is not a String is not stored, yet the call still returns true.
            if (value instanceof String)
                item.addMetadata(getKey(), value, bFire);
            return true;
        }
        Rvlog.logger.error("Unsure how to set the value " + getKey() + " for non DEBase class "
                + prov.getClass().getSimpleName());
        return false;
    }

    public void setTooltip(String sValue) {
        m_tooltip = new RvNonTranslation(sValue);
    }

    public void setCaption(String sValue) {
        this.m_caption = new RvNonTranslation(sValue);
    }

    protected boolean setEditable(String sEditable) {
        try {
            // The name must match an EditableState constant exactly; when it fails, the previous
            // state is kept.
            this.m_bEditable = IProperty.EditableState.valueOf(sEditable);
            return true;
        } catch (IllegalArgumentException e) {
            Rvlog.logger.error(sEditable + " is an unknown editability flag.");
            return false;
        }
    }

    protected boolean setType(String sTypeField) {
        // A null result means the name matched no TypeField, and the current type, STRING by
        // default, is left unchanged.
        final TypeField eType = RvUtil.valueOf(TypeField.class, sTypeField);
        if (eType == null) {
            Rvlog.logger.error(sTypeField + " is an unknown TypeField.");
            return false;
        }
        this.m_eType = eType;
        return true;
    }

    protected boolean setBubble(String sEnumName) {
        try {
            // On an unknown name the visibility stays HIDE or whatever it was set to before.
            this.m_eBubble = RvConfigCustomProperties.PropertyVisibility.valueOf(sEnumName);
            return true;
        } catch (IllegalArgumentException e) {
            Rvlog.logger.error(sEnumName + " is an unknown visibility flag.");
            return false;
        }
    }

    protected boolean setInTable(String sEnumName) {
        try {
            this.m_eTable = RvConfigCustomProperties.PropertyVisibility.valueOf(sEnumName);
            return true;
        } catch (IllegalArgumentException e) {
            Rvlog.logger.error(sEnumName + " is an unknown visibility flag.");
            return false;
        }
    }

    public static String getTypeFromMetaData(RvDEBase base) {
        return getValueFromMetaData(base, TYPE_KEY);
    }

    /** Get the value of the custom property named by the given key from the given base node. */
    public static String getValueFromMetaData(RvDEBase base, String sKey) {
        Object type = base.getMetadata(sKey);
        // Unlike getValue, a missing or non-String entry gives null here, not an empty string.
        return type instanceof String ? (String) type : null;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("Key=" + getKey());
        s.append("\nType=" + getTypeField());
        s.append("\nCaption=" + getCaption());
        s.append("\nTooltip=" + getTooltip());
        s.append("\nBubble Visibility=" + this.getBubble().name());
        s.append("\nTable Visibility=" + this.isInTable().name());
        // Passing null skips the lock check, so this shows the configured editability.
        s.append("\nEditability=" + this.getEditable(null).name());
        return s.toString();
    }

    public static boolean isType(RvDENode node, RvLoaderAtt.TypeNode eType) {
        return eType.matches(getTypeFromMetaData(node));
    }

    public static boolean isType(RvDENode node, List<RvLoaderAtt.TypeNode> vTypes) {
        // A null or empty type list puts no limit on the type, so any node passes.
        if (RvUtil.isNullOrEmpty(vTypes))
            return true;
        for (RvLoaderAtt.TypeNode eType : vTypes) {
            // The node's TYPE metadata may be null, and each TypeNode's matches decides how to
            // handle that.
            if (eType.matches(getTypeFromMetaData(node)))
                return true;
        }
        return false;
    }

    public static RvCustomProperty getCustomPropertyByKey(String sKey) {
        // Works like find, but goes through getList, so an unset registry yields null after
        // scanning an empty list.
        for (RvCustomProperty prop : getList()) {
            if (prop.getKey().equals(sKey))
                return prop;
        }
        return null;
    }

} // END OF CLASS RvCustomProperty
