package util.appearance;

import util.orga.RvConfigurationManager;

/**
 * Holds the appearance settings read from the application configuration at start.
 */
public class RvBasicAppearanceManager
{
	private static RvConfigurationManager s_config = new RvConfigurationManager();

	/**
	 * Keeps the configuration the appearances are read from.
	 */
	public static void initialize(RvConfigurationManager config)
	{
		if (config != null)
			s_config = config;
	}
}
