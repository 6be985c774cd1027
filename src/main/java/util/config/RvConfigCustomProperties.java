/*
 * Reads a custom-rules config file into an ordered list of RvCustomProperty definitions. Each
 * parsed line arrives as a token list: the first token names an AttributeKey and the remaining
 * tokens are its values. An ATTRIBUTE line starts a new property, and every other key changes the
 * most recently started one, so an ATTRIBUTE line must come before the lines that describe that
 * property. The constructor runs the whole parse at once through m_parserAtt, and
 * getConfigAttributes returns null if anything throws during it.
 */
package util.config;

import io.util.RvUtilFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import util.gen.ILineParser;
import util.gen.RvUtil;
import util.gen.RvUtilParsing;
import util.logging.Rvlog;

public class RvConfigCustomProperties {

    public enum PropertyVisibility {
        SHOW, HIDE, COLLAPSED;
    }

    public static final String SOURCE_FILE_CUSTOM_RULES = RvUtilFormat.EXT_RULES.ensureAppend("main", false);

    public static enum AttributeKey {

        UNDEFINED((prop, vValues) -> {
            // do nothing
        }),
        ATTRIBUTE((prop, vValues) -> {
            // do nothing, handled by addAttribute
        }),
        /**
         * An alias constant runs the same consumer as the constant it names, so ATTRIBUT and
         * ATTRIBUTE behave the same when applyValue is called on either.
         */
        ATTRIBUT(ATTRIBUTE), // fallback to ATTRIBUTE
        /**
         * Only the first value is used and any extra tokens are ignored; parseAttributes
         * guarantees that at least one value exists.
         */
        CAPTION((prop, vValues) -> prop.setCaption(vValues.get(0))),
        TOOLTIP((prop, vValues) -> prop.setTooltip(vValues.get(0))),
        TYPE_ATTRIBUTE((prop, vValues) -> prop.setType(vValues.get(0))),
        TYPE_ATTRIBUT(TYPE_ATTRIBUTE), // fallback to TYPE_ATTRIBUTE
        EDIT((prop, vValues) -> prop.setEditable(vValues.get(0))),
        AFFICHAGE_PM(EDIT),
        BUBBLE((prop, vValues) -> prop.setBubble(vValues.get(0))),
        TABLE((prop, vValues) -> prop.setInTable(vValues.get(0))),
        ;
        private BiConsumer<RvCustomProperty, List<String>> m_applyStringToProvider;

        private AttributeKey(BiConsumer<RvCustomProperty, List<String>> c) {
            this.m_applyStringToProvider = c;
        }

        /**
         * The source constant must be declared above its alias, because the method reference is
         * bound to it while the alias is being constructed.
         */
        private AttributeKey(AttributeKey source) {
            this.m_applyStringToProvider = source::applyValue;
        }

        /**
         * The result is true whether or not the setter accepted the value, because the consumer's
         * own outcome is not returned.
         */
        public boolean applyValue(RvCustomProperty prop, List<String> vValues) {
            this.m_applyStringToProvider.accept(prop, vValues);
            return true;
        }
    }

    protected List<RvCustomProperty> m_vProperties = new ArrayList<>();

    @Deprecated
    public RvCustomProperty getLastProperty() {
        // Returns null when no ATTRIBUTE line has been read yet, and parseAttributes relies on
        // that.
        return m_vProperties.isEmpty() ? null : m_vProperties.get(m_vProperties.size() - 1);
    }

    @Deprecated
    public static List<RvCustomProperty> getConfigAttributes(File fileConfig) {
        try {
            RvConfigCustomProperties cfg = new RvConfigCustomProperties(fileConfig);
            // Returns the parser's own list, not a copy.
            return cfg.m_vProperties;
        } catch (Exception e) {
            Rvlog.logger.info(e.getMessage());
            return null;
        }
    }

    /**
     * Field initializers run before this body, so m_parserAtt and m_vProperties already exist when
     * parsing starts.
     */
    private RvConfigCustomProperties(File fileConfig) throws FileNotFoundException {
        RvUtilParsing.parseConfigFile(m_parserAtt, fileConfig);
    }

    @Deprecated
    protected ILineParser m_parserAtt = new ILineParser() {
        @Override
        public boolean parseLine(List<String> vParams) {
            return parseAttributes(vParams);
        }
    };

    @Deprecated
    public boolean parseAttributes(List<String> vParams) {

        if (RvUtil.isNullOrEmpty(vParams))
            return false;
        if (vParams.size() == 1)
            return false;// ignore keys without values.

        // For the tokens ["CAPTION", "Depth"], the key is CAPTION and the values are ["Depth"].
        final List<String> vValues = vParams.subList(1, vParams.size());
        final AttributeKey key;
        try {
            // valueOf is case-sensitive, so a token such as "caption" counts as unknown and the
            // line is skipped.
            key = AttributeKey.valueOf(vParams.get(0));
        } catch (IllegalArgumentException e) {
            Rvlog.logger.debug("Cannot set unknown custom property key: " + vParams.get(0));
            return false;
        }
        if (key == AttributeKey.ATTRIBUTE || key == AttributeKey.ATTRIBUT)
            return addAttribute(vValues.get(0));
        final RvCustomProperty prop = getLastProperty();
        if (prop == null) {
            Rvlog.logger.error("Tried to set a value of a custom property without creating one first.");
            return false;
        }
        return key.applyValue(prop, vValues);
    }

    @Deprecated
    protected boolean addAttribute(String sKey) {
        // Keys are not checked for duplicates, so a repeated ATTRIBUTE line adds a second property
        // with the same key.
        RvCustomProperty prop = new RvCustomProperty(sKey);
        m_vProperties.add(prop);
        return true;
    }

}
