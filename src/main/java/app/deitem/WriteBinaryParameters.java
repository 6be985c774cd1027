package app.deitem;

import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Map;

import properties.IRvPropertyProvider;

import util.RvSystemDef;
import util.components.parsing.RvRuleManager;
import util.gen.VersionNumber;

/**
 * Parameters of a binary export of items and groups: the output stream, the format version and
 * flavour ("light" or full), where attached files go, the ids given to the groups, and for the
 * metadata the delimiter, the rule parser and the element whose properties the rules read.
 * Every setter returns this, so the parameters are built in one chain.
 */
public class WriteBinaryParameters {

	private DataOutputStream m_dataOut;
	private String m_versionId;
	private String m_format = "";
	private boolean m_copyAttachedData = false;
	private Path m_outputDirectory;
	private Map<RvDEItemGroup, Long> m_mapGroupIds;
	private String m_delim = "\n";
	private RvRuleManager m_parser;
	private IRvPropertyProvider m_provider;

	public DataOutputStream getDataOut() { return m_dataOut; }
	public WriteBinaryParameters setDataOut(DataOutputStream dataOut) { m_dataOut = dataOut; return this; }

	public String getVersionId() { return m_versionId; }
	public WriteBinaryParameters setVersionId(String versionId) { m_versionId = versionId; return this; }

	/**
	 * The version id as the readers compare it: trimmed and lower case, "V1.1 " giving "v1.1"; a
	 * missing version id is the first format, "v1.0".
	 */
	public String getVersionIdSanitized() {
		return (m_versionId != null ? m_versionId : "v1.0").trim().toLowerCase();
	}

	public VersionNumber getVersionNumber() { return RvSystemDef.getVersionNumber(getVersionIdSanitized()); }

	/** The format flavour, "light" or anything else for the full one; never null. */
	public String getFormat() { return m_format; }
	public WriteBinaryParameters setFormat(String format) { m_format = format != null ? format : ""; return this; }

	public boolean isCopyAttachedData() { return m_copyAttachedData; }
	public WriteBinaryParameters setCopyAttachedData(boolean b) { m_copyAttachedData = b; return this; }

	public Path getOutputDirectory() { return m_outputDirectory; }
	public WriteBinaryParameters setOutputDirectory(Path dir) { m_outputDirectory = dir; return this; }

	public Map<RvDEItemGroup, Long> getMapGroupIds() { return m_mapGroupIds; }
	public WriteBinaryParameters setMapGroupIds(Map<RvDEItemGroup, Long> map) { m_mapGroupIds = map; return this; }

	/** The id given to this group by the export, or null when the export keeps the group ids. */
	public Long getGroupIdInMap(RvDEItemGroup group) {
		return (m_mapGroupIds == null || group == null) ? null : m_mapGroupIds.get(group);
	}

	public String getDelim() { return m_delim; }
	public WriteBinaryParameters setDelim(String delim) { m_delim = delim; return this; }

	public RvRuleManager getParser() { return m_parser; }
	public WriteBinaryParameters setParser(RvRuleManager parser) { m_parser = parser; return this; }

	public IRvPropertyProvider getProvider() { return m_provider; }
	public WriteBinaryParameters setProvider(IRvPropertyProvider provider) { m_provider = provider; return this; }
}
