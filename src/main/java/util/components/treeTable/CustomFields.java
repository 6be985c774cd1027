package util.components.treeTable;

import java.awt.Color;
import java.awt.Font;

/**
 * What a custom renderer changes on one row: font, colours and load progress.
 */
public class CustomFields
{
	public Font fontToApply = null;
	public Color foregroundColor = null;
	public Color backgroundColor = null;
	/**
	 * Load progress between 0 and 1, shown while isLoading.
	 */
	public float progressVal = 0f;
	public boolean isLoading = false;
}
