package util;

/** Keys of the metadata that the program itself sets on groups and stations. */
public final class RvMetadataDefinitions
{
	private RvMetadataDefinitions() {}

	/** Sharing state of a group ("" or absent: not shared). */
	public static final String group_Metadata_PUBLICATIONSTATUS = "GROUP_PUBLICATIONSTATUS";
	/** User who shared the group. */
	public static final String group_Metadata_SHAREDBY = "GROUP_SHAREDBY";
	/** When the group was shared. */
	public static final String group_Metadata_SHAREDDATE = "GROUP_SHAREDDATE";
	/** The file the group was shared into. */
	public static final String group_Metadata_SHAREDFILE = "GROUP_SHAREDFILE";
	/** Comment given when sharing. */
	public static final String group_Metadata_SHAREDCOMMENT = "GROUP_SHAREDCOMMENT";
	/** Whether others may appropriate the shared group. */
	public static final String group_Metadata_SHAREDAPPROPRIATE = "GROUP_SHAREDAPPROPRIATE";
	/** When a shared group was imported (its publication date). */
	public static final String group_Metadata_IMPORTEDPUBLISHEDDATE = "GROUP_IMPORTEDPUBLISHEDDATE";
	/** The date a station was surveyed. */
	public static final String locator_SurveyDate = "SURVEYDATE";
}
