/*
 * Builds the HTML tooltip of a project as a table of bold label and value rows, escaping both, and
 * leaves out each row whose value is null or empty.
 */
package util;

import app.project.MySurveyProject;
import util.text.RvUtilText;

/** HTML tooltips of the program's objects. */
public final class MySurvey_Tooltip
{
	private MySurvey_Tooltip() {}

	/** The project's name, owner, producer, survey date and folder. */
	public static String get_HtmlProjectTooltip(MySurveyProject project)
	{
		// No project gives null rather than an empty table.
		if (project == null)
			return null;
		StringBuilder sb = new StringBuilder("<html><table>");
		row(sb, RvTranslation.getString("Project.tooltip.name"), project.getName());
		row(sb, RvTranslation.getString("Project.tooltip.owner"), project.getProjectOwner());
		row(sb, RvTranslation.getString("Project.tooltip.producer"), project.getProducer());
		row(sb, RvTranslation.getString("Project.tooltip.surveyDate"), project.getSurveyDate());
		// String.valueOf turns a null path into the text "null", so this row is never skipped.
		row(sb, RvTranslation.getString("Project.tooltip.path"), String.valueOf(project.getPath()));
		return sb.append("</table></html>").toString();
	}

	private static void row(StringBuilder sb, String label, String value)
	{
		if (value == null || value.isEmpty())
			return;
		sb.append("<tr><td><b>").append(RvUtilText.escapeHTML(label)).append("</b></td><td>").append(RvUtilText.escapeHTML(value)).append("</td></tr>");
	}
}
