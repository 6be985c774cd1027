package converter;

/**
 * Command-line parameters understood by the external import programs that the application
 * launches. defaultKey is the switch put before the value on their command line.
 */
public enum MySurveyImportParameters {
	FOLDER_INPUT_PATH("-input"),
	FOLDER_OUTPUT_PATH("-output");

	private final String m_key;

	MySurveyImportParameters(String key) {
		m_key = key;
	}

	public String defaultKey() {
		return m_key;
	}
}
