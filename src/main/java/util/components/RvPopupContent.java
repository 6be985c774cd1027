package util.components;

import java.util.ArrayList;
import java.util.List;

import properties.IRvPropertyProvider;

import rv3D.NotNull;

import util.gen.RvUtil;

/**
 * Plain old data to contain the texts to be displayed in the RvComponentPopup menu.
 *
 */
public class RvPopupContent {

    /**
     * getEntries returns this list itself, so entries added through it show up here; insertion
     * order is kept.
     */
    private List<BubbleEntry> m_vBubbleEntries = new ArrayList<>();

    @NotNull
    private IRvPropertyProvider m_source;

    @Override
    public String toString() {
        return "Popup content for " + m_source;
    }

    public List<BubbleEntry> getEntries() {
        return m_vBubbleEntries;
    }

    public RvPopupContent(@NotNull IRvPropertyProvider source) {
        // Rejecting null guarantees that isSource always has a source to compare.
        if (source == null)
            throw new IllegalArgumentException("Provider cannot be null!");
        m_source = source;
    }

    /**
     * Add a new entry as a bubble
     * @param htmlText text of the entry
     */
    public void addContent(String htmlText) {
        // Plain entries have no action and are never collapsed.
        addContent(new BubbleEntry(htmlText, null, false));
    }

    public void addContent(BubbleEntry entry) {
        m_vBubbleEntries.add(entry);
    }

    /**
     * Contents match by their source alone, not their entries; a null on either side gives false.
     */
    public boolean isSource(RvPopupContent other) {
        if(other == null || other.m_source == null || m_source == null) return false;
        return RvUtil.equalityCheck(other.m_source, m_source);
    }

    public boolean isSource(IRvPropertyProvider other) {
        if(other == null || m_source == null) return false;
        return RvUtil.equalityCheck(other, m_source);
    }

}
