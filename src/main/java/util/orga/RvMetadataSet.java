package util.orga;

import app.ITreeNode;
import app.deitem.WriteBinaryParameters;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.components.parsing.RuleAction;
import util.components.parsing.RvRuleManager;
import util.gen.RvUtil;

/**
 * Stores a set of metadata irrespective of parent, i.e. either a domain or an entity or...
 * Basically, a map of objects.
 */
public class RvMetadataSet
{
    public final static String KEY_MEAN_SQUARE_FIT_PARAMETERS = "meanSquareFitParameters";

    /**
     * This separates key from value in XML text, in serialized lines and in files read by read().
     */
    public static final String SEP = "::";
    // map holding the metadata set
    protected RvConfigurationManager metadataManager;

    /**
     * Creates an empty RvMetadataSet
     */
    public RvMetadataSet()
    {
        metadataManager = new RvConfigurationManager();
    }

    /**
     * Creates a RvMetadataSet as a copy of the given set.
     *
     * @param set to copy; if null, the new set has no underlying map
     */
    public RvMetadataSet(@Nullable RvMetadataSet set)
    {
        if (set == null) {
            // With no map, only getStringMetadata and addFromString check for it. addFromString
            // creates a map on demand.
            metadataManager = null;
        }
        else {
            metadataManager = new RvConfigurationManager(set.metadataManager);
        }
    }

    public void addMetadata(String key, Object val)
    {
        metadataManager.setConfigurationItem(key, val);
    }

    /**
     * Suppress a specific entry in the Metadataset's map
     *
     * @param key is the entry to remove
     */
    public void removeMetadata(String key)
    {
        metadataManager.removeConfigurationItem(key);
    }

    public void removeAll()
    {
        metadataManager.removeAllConfigurationItems();
    }

    /**
     * Store elements of another RvMetadataSet into this one.
     *
     * @param aSet is a RvMetadataSet that is used to extend this RvMetadataSet.
     */
    public void addMetadata(RvMetadataSet aSet)
    {
        if (aSet != null) {
            metadataManager.add(aSet.metadataManager);
        }
    }

    /**
     * Returns an empty string if the key is missing or its value is null.
     *
     * @param key label
     * @return string value of the metadata
     */
    @NotNull
    public String getStringMetadata(String key)
    {
        return getStringMetadata(key, "");
    }

    public String getStringMetadata(String key, String valueIfNull)
    {
        // A missing key and a key stored with a null value both yield valueIfNull.
        if (key != null && metadataManager != null && metadataManager.containsConfigurationItem(key)) {
            Object val = metadataManager.getConfigurationItem(key);
            return (val != null) ? val.toString() : valueIfNull;
        }
        return valueIfNull;
    }

    // Accessers to retrieve all structure items of the metadataset.
    // FIXME: value is of type Object and not a string. Useful to have getKey() too?
    public Set<Map.Entry<Object, Object>> getIterableSet()
    {
        return metadataManager.getiterableSet();
    }

    /**
     * Access metadata for a given key.
     *
     * @param key label
     * @return object
     */
    public Object getMetadata(String key)
    {
        if (!metadataManager.containsConfigurationItem(key)) {
            return null;
        }
        return metadataManager.getConfigurationItem(key);
    }

    public boolean isEmpty()
    {
        if (metadataManager.nbConfigurationItems() <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Read the RvMetadataSet of an entity from a Xml Element.
     * Each metadata entry is a descendant element named "meta"
     * holding "key::value" as text.
     *
     * @param xml_node to parse
     */
    public void readXML(Element xml_node)
    {
        // This replaces all current entries rather than merging. getElementsByTagName matches
        // "meta" elements at any depth below xml_node.
        metadataManager = new RvConfigurationManager();
        NodeList lst;
        lst = xml_node.getElementsByTagName("meta");
        if ((lst != null) && (lst.getLength() > 0)) {
            for (int j = 0; j < lst.getLength(); j++) {
                Element eltmp = (Element) lst.item(j);
                if (eltmp.getFirstChild() != null) {
                    String str = eltmp.getFirstChild().getNodeValue();
                    // Only the first child node's text is parsed, and elements without the
                    // separator are ignored.
                    if (str.contains(SEP)) {
                        // Only the first separator splits the text, e.g. "k::x::y" gives key "k"
                        // and value "x::y".
                        String[] tmpSplit = str.split(SEP, 2);
                        String val = "";
                        if ((tmpSplit.length > 1) && (tmpSplit[1] != null)) {
                            val = tmpSplit[1].trim();
                        }
                        addMetadata(tmpSplit[0].trim(), val);
                    }
                }
            }
        }
    }

    /**
     * Create an XML element from the metadataset.
     */
    public Element writeXML(Document doc)
    {
        // An empty set yields null rather than an empty element.
        if (isEmpty()) {
            return null;
        }

        Element xml_node = doc.createElement("MetadataSet");
        for (int i = 0; i < metadataManager.nbConfigurationItems(); i++) {
            String key = (String) metadataManager.configurationItemKey(i);
            // Values are written through toString, so non-string values come back as strings from
            // readXML.
            String dataStr = this.getStringMetadata(key);

            // add this key, value pair to the entity node:
            Element xml_el = doc.createElement("meta");
            xml_el.appendChild(doc.createTextNode(key + SEP + dataStr));
            xml_node.appendChild(xml_el);

        }
        return xml_node;
    }

    public void write(PrintWriter out)
    {
        if (this.isEmpty()) {
            return;
        }
        out.println("-- METADASET --");
        out.println(this.toString());
        out.println("-- METADASET END --");
    }

    @Override
    @NotNull
    public String toString()
    {
        return serialize();
    }

    /**
     * Convert the RvMetadataSet to a single line String, entries are separated by "; "
     * useful e.g. for writing to binary
     *
     * @return string of separated key & values
     */
    @NotNull
    public String toStringSingleLine()
    {
        // Line breaks inside values are already encoded as "||", so this gives one physical line.
        // addFromString cannot split it back, e.g. "a::1; b::2" reads as key "a" with value "1;
        // b::2".
        return serialize(new WriteBinaryParameters().setDelim("; "));
    }

    @NotNull
    public String serialize()
    {
        return serialize(new WriteBinaryParameters().setDelim("\n"));
    }

    @NotNull
    public String serialize(@Nullable WriteBinaryParameters params)
    {
        List<String> entries = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : metadataManager.getiterableSet()) {
            String key = (String) entry.getKey();
            String dataStr = (entry.getValue() != null) ? entry.getValue().toString() : "";
            entries.add(writeEntry(key, dataStr));
        }
        // Rule entries always come after the plain metadata entries.
        addRules(params, entries);

        return String.join(params.getDelim(), entries);
    }

    /**
     * Line breaks in the value are replaced by "||".
     */
    private String writeEntry(@NotNull String key, @Nullable String dataStr)
    {
        if (dataStr == null) {
            dataStr = "";
        }
        // A value "a\nb" becomes "key::a||b". addFromString and read turn "||" back into a line
        // break, so a literal "||" in a value does not survive a round trip.
        return key + SEP + dataStr.replace("\n", "||");
    }

    protected boolean addRules(@NotNull WriteBinaryParameters params, @NotNull List<String> entries)
    {
        RvRuleManager parser = params.getParser();
        IRvPropertyProvider prov = params.getProvider();
        // Without a parser and a provider, no rule entries are added and false is returned.
        if (parser == null || prov == null) {
            return false;
        }

        List<String> vOutPMs = new ArrayList<>();
        List<String> vBubbles = new ArrayList<>();
        Consumer<ITreeNode<IRvPropertyProvider>> applyExtracts = (nodeRuleAction) ->
        {
            // Each walked node is cast to RuleAction. One node may add to both lists, to one of
            // them or to neither.
            evalRulesForVSZ(prov, vOutPMs, vBubbles, (RuleAction) nodeRuleAction);
        };
        parser.walkNodes(applyExtracts, prov);
        // Both rule entries are added even when their lists are empty, giving "RULES_OUT_PM::" and
        // "RULES_BUBBLES::".
        entries.add(writeEntry("RULES_OUT_PM", String.join("||", vOutPMs)));
        entries.add(writeEntry("RULES_BUBBLES", String.join("||", vBubbles)));
        return true;
    }

    private void evalRulesForVSZ(IRvPropertyProvider prov, List<String> vOutPMs, List<String> vBubbles, RuleAction nodeRuleAction)
    {
        RvRuleManager.EvaluatedRule valuesOutPM = RvRuleManager.evalOutPMRule(nodeRuleAction, prov);
        if (valuesOutPM != null) {
            vOutPMs.add(valuesOutPM.serialize());
        }
        RvRuleManager.EvaluatedRule bubbleVals = RvRuleManager.evalBubbleRule(nodeRuleAction, prov);
        if (bubbleVals != null) {
            vBubbles.add(bubbleVals.serialize());
        }
    }

    /**
     * Initializes entries of metadata, clears existing ones.
     *
     * @param str is a String serialized with line breaks
     */
    public void fromString(String str)
    {
        metadataManager = new RvConfigurationManager();
        addFromString(str);
    }

    /**
     * Adds to string of metadata, will NOT clear existing ones.
     *
     * @param str is a String serialized with line breaks
     */
    public void addFromString(String str)
    {
        if (RvUtil.isNullOrEmpty(str)) {
            return;
        }
        if (metadataManager == null) {
            metadataManager = new RvConfigurationManager();
        }
        // Line-based format as produced by serialize(). Lines without the separator are ignored.
        String[] theLines = str.split("\n");
        for (int i = 0; i < theLines.length; i++) {
            String line = theLines[i].trim();
            if (line.contains(SEP)) {
                // Only the first separator splits the line, so "k::x::y" gives key "k" and value
                // "x::y". The key is not trimmed, so "k ::v" gives key "k ".
                int indexFirstOccurence = line.indexOf(SEP);
                String myKey = line.substring(0, indexFirstOccurence);
                String myVal = line.length() > (myKey.length() + SEP.length()) ? line.substring(indexFirstOccurence + SEP.length()) : "";
                metadataManager.setConfigurationItem(myKey, myVal.trim().replace("||", "\n"));
            }
        }
    }

    public void read(Reader reader) throws IOException
    {
        BufferedReader br = new BufferedReader(reader);

        String str;
        while ((str = br.readLine()) != null) {
            // Unlike addFromString, this splits on every separator and rejoins the rest with the
            // separator, so "k::x::y" gives value "x::y". "k::" yields one part, because split
            // drops trailing empty strings, so the line is ignored. Existing entries are kept.
            String[] split = str.split(SEP);
            if (split.length >= 2) {
                this.addMetadata(split[0].trim(), String.join(SEP, Arrays.copyOfRange(split, 1, split.length)).trim().replace("||", "\n"));
            }
        }

    }

    /**
     * copies the properties from another RvMetadataSet into this
     *
     * @param copyFrom is the RvMetadataset that will be copied.
     */
    public void putAll(RvMetadataSet copyFrom)
    {
        metadataManager.putAll(copyFrom.metadataManager);
    }

    public Object[] getKeys()
    {
        return metadataManager.getKeys();
    }
}
