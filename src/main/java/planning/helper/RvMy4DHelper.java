package planning.helper;

import algo.IRvElement4D;

import app.deitem.RvDEItem;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import tuples.Matrices;
import tuples.Points;
import tuples.Vectors;

import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.units.UnitOfTime;

/**
 * Static helpers of the 4D planning: dates of the planning files, durations, CSV headers, and the
 * matrices of the animated objects.
 */
public class RvMy4DHelper {
	/** "05/03/21 14:30", "05/03/2021 14:30", "05/03/21" (a leading day name such as "lun " is skipped). */
	private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{2,4})(?:\\s+(\\d{1,2}):(\\d{2}))?");

	/**
	 * Sets cal to the date written in a planning file, day first: "dd/MM/yy HH:mm" with a two-digit
	 * year in the 2000s, or a four-digit year; without a time it is midnight. Seconds and
	 * milliseconds are set to 0. Returns false (cal unchanged) when the text holds no such date.
	 */
	public static boolean parseTimes(String dateStr, Calendar cal) {
		if (dateStr == null) {
			return false;
		}
		Matcher m = DATE_PATTERN.matcher(dateStr.trim());
		if (!m.find()) {
			Rvlog.logger.debug("RvMy4DHelper.parseTimes: not a date: " + dateStr);
			return false;
		}
		int day = Integer.parseInt(m.group(1));
		int month = Integer.parseInt(m.group(2)) - 1;
		int year = Integer.parseInt(m.group(3));
		if (m.group(3).length() == 2) {
			year += 2000;
		}
		int hour = m.group(4) != null ? Integer.parseInt(m.group(4)) : 0;
		int minute = m.group(5) != null ? Integer.parseInt(m.group(5)) : 0;
		cal.clear();
		cal.set(year, month, day, hour, minute, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return true;
	}

	/** The largest unit in which the duration (milliseconds) is at least 1: 90000 gives MINUTES. */
	public static UnitOfTime getDurationUnit(long durationMs) {
		long d = Math.abs(durationMs);
		UnitOfTime[] units = { UnitOfTime.DAY, UnitOfTime.HOURS, UnitOfTime.MINUTES, UnitOfTime.SECONDS };
		for (UnitOfTime unit : units) {
			if (d >= unit.m_scaleToDefault) {
				return unit;
			}
		}
		return UnitOfTime.MILLISECONDS;
	}

	/** A duration written with its largest parts: 93784000 ms gives "1 j 2 h 3 min 4 s". */
	public static String getDurationSmartString(long durationMs) {
		String sign = durationMs < 0 ? "-" : "";
		long s = Math.abs(durationMs) / 1000;
		long days = s / 86400, hours = (s % 86400) / 3600, minutes = (s % 3600) / 60, seconds = s % 60;
		StringBuilder sb = new StringBuilder();
		if (days > 0) sb.append(days).append(" j ");
		if (hours > 0) sb.append(hours).append(" h ");
		if (minutes > 0) sb.append(minutes).append(" min ");
		if (seconds > 0 || sb.length() == 0) sb.append(seconds).append(" s");
		return sign + sb.toString().trim();
	}

	/** A length in metres rounded to the millimetre. */
	public static double castInMillimiters(double value) {
		return Math.round(value * 1000.0) / 1000.0;
	}

	public static float castInMillimiters(float value) {
		return Math.round(value * 1000.0f) / 1000.0f;
	}

	private static void writeLine(DataOutputStream data_out, String line) {
		try {
			data_out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
		}
	}

	/** Writes the header line of a planning file: the column names, tab-separated, in column order. */
	public static void csvFileWriter(DataOutputStream data_out, HashMap<String, Integer> columnNames) {
		if (columnNames == null) {
			return;
		}
		String[] header = new String[columnNames.size()];
		for (Map.Entry<String, Integer> entry : columnNames.entrySet()) {
			if (entry.getValue() >= 0 && entry.getValue() < header.length) {
				header[entry.getValue()] = entry.getKey();
			}
		}
		for (int i = 0; i < header.length; i++) {
			if (header[i] == null) header[i] = "";
		}
		writeLine(data_out, String.join("\t", header));
	}

	/** Writes the header line of the inconsistency export (the columns of RvMy4DInconsistencyElement.csvFileWriter). */
	public static void inconsistencyExport(DataOutputStream data_out) {
		writeLine(data_out, String.join("\t", "Nom", "Type", "Objet", "Nom objet", "Message"));
	}

	/** The element as a project item, or null when it is not one (a group...). */
	public static RvDEItem getRvDEItem(IRvElement4D element) {
		return element instanceof RvDEItem ? (RvDEItem) element : null;
	}

	/**
	 * The absolute (local to world) matrix of an animated object: the one saved in its reference
	 * (getCurrentProperties, key "MATRIX") when there is one, else its current one. A copy; null
	 * when there is neither.
	 */
	public static Matrices.Mat4f getAbsoluteMtx(Object reference, IRvElement4D element) {
		if (reference instanceof RvConfigurationManager) {
			Object mtx = ((RvConfigurationManager) reference).getConfigurationItem("MATRIX");
			if (mtx instanceof Matrices.Mat4f) {
				return new Matrices.Mat4f((Matrices.Mat4f) mtx);
			}
		}
		if (element != null && element.getLocalToWorldTransformationMatrix() != null) {
			return new Matrices.Mat4f(element.getLocalToWorldTransformationMatrix());
		}
		return null;
	}

	/**
	 * The move of a hooked object along the segment pt1 -> pt2 (reversed: pt2 -> pt1) at ratio in
	 * [0,1], lifted along up by elevation * sin(pi * ratio) (an arc that leaves and lands on the
	 * segment), and turned so that its axis "forward" follows the segment in the horizontal plane.
	 */
	public static Matrices.Mat4f getMatrix_ELEVATION_1(Points.Point3d pt1, Points.Point3d pt2, Vectors.Vector3f up, Vectors.Vector3f forward,
			double elevation, double ratio, boolean reverse) {
		Matrices.Mat4f mtx = new Matrices.Mat4f();
		mtx.setIdentity();
		if (pt1 == null || pt2 == null) {
			return mtx;
		}
		double r = Math.max(0, Math.min(1, ratio));
		Points.Point3d from = reverse ? pt2 : pt1, to = reverse ? pt1 : pt2;
		double lift = elevation * Math.sin(Math.PI * r);
		double dx = to.x - from.x, dy = to.y - from.y;
		double heading = Math.atan2(dy, dx) - Math.atan2(forward.y, forward.x);
		mtx.rotZ((float) heading);
		mtx.m03 = (float) (from.x + r * (to.x - from.x) + lift * up.x);
		mtx.m13 = (float) (from.y + r * (to.y - from.y) + lift * up.y);
		mtx.m23 = (float) (from.z + r * (to.z - from.z) + lift * up.z);
		return mtx;
	}

	/**
	 * Adds the editors of one driving axis on row "row" of a MigLayout panel (name, enabled,
	 * bounded, min, max, step in columns 0 to 5) and returns them.
	 */
	public static AnimationStandardCapacity drivingCapacities(JPanel panel, String name, int row, String min, String max, String step,
			boolean bConstraint, boolean bEnable) {
		AnimationStandardCapacity capacity = new AnimationStandardCapacity();
		capacity.nameLabel = new JLabel(name);
		capacity.enableCB = new JCheckBox("actif", bEnable);
		capacity.constraintCB = new JCheckBox("borné", bConstraint);
		capacity.minTF = new JTextField(min, 6);
		capacity.maxTF = new JTextField(max, 6);
		capacity.stepTF = new JTextField(step, 6);
		panel.add(capacity.nameLabel, "cell 0 " + row + ",growx");
		panel.add(capacity.enableCB, "cell 1 " + row + ",growx");
		panel.add(capacity.constraintCB, "cell 2 " + row + ",growx");
		panel.add(capacity.minTF, "cell 3 " + row + ",growx");
		panel.add(capacity.maxTF, "cell 4 " + row + ",growx");
		panel.add(capacity.stepTF, "cell 5 " + row + ",growx");
		return capacity;
	}

	private static double parse(JTextField tf, double defaultValue) {
		try {
			return Double.parseDouble(tf.getText().trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** Copies the editors of one axis into its parameter (a field that is not a number keeps the old value). */
	public static void setAnimationCapacityParameter(AnimationStandardCapacity ihm, AnimationCapacityParameter parameter) {
		if (ihm == null || parameter == null) {
			return;
		}
		parameter.bEnable = ihm.enableCB.isSelected();
		parameter.bConstraint = ihm.constraintCB.isSelected();
		parameter.min = parse(ihm.minTF, parameter.min);
		parameter.max = parse(ihm.maxTF, parameter.max);
		parameter.step = parse(ihm.stepTF, parameter.step);
	}

	/** Shows the parameter of one axis in its editors. */
	public static void setAnimationCapacityParameterOfIhm(AnimationCapacityParameter parameter, AnimationStandardCapacity ihm) {
		if (ihm == null || parameter == null) {
			return;
		}
		ihm.enableCB.setSelected(parameter.bEnable);
		ihm.constraintCB.setSelected(parameter.bConstraint);
		ihm.minTF.setText("" + parameter.min);
		ihm.maxTF.setText("" + parameter.max);
		ihm.stepTF.setText("" + parameter.step);
	}

	/**
	 * Adds the editors of a point on the next row (pos) of a MigLayout panel: its label, x, y, z
	 * (the translation of matrix, in millimetres, or 0), and with showCenterOffset the offsets to
	 * the object's centre, named after center ("centerX"...). pos moves to the next row.
	 */
	public static PivotMatrixEdition pivotMatrixEdition(JPanel panel, String label, String center, Matrices.Mat4f matrix, AtomicInteger pos,
			boolean showCenterOffset) {
		PivotMatrixEdition edition = new PivotMatrixEdition();
		int row = pos.getAndIncrement();
		edition.label = new JLabel(label);
		edition.xTF = new JTextField(matrix != null ? "" + castInMillimiters(matrix.m03) : "0", 8);
		edition.yTF = new JTextField(matrix != null ? "" + castInMillimiters(matrix.m13) : "0", 8);
		edition.zTF = new JTextField(matrix != null ? "" + castInMillimiters(matrix.m23) : "0", 8);
		edition.xRefereToCenterLabel = new JLabel(showCenterOffset ? "(" + center + "X)" : "");
		edition.yRefereToCenterLabel = new JLabel(showCenterOffset ? "(" + center + "Y)" : "");
		edition.zRefereToCenterLabel = new JLabel(showCenterOffset ? "(" + center + "Z)" : "");
		panel.add(edition.label, "cell 0 " + row + ",growx");
		panel.add(edition.xTF, "flowx,cell 1 " + row + ",growx");
		panel.add(edition.xRefereToCenterLabel, "cell 1 " + row);
		panel.add(edition.yTF, "flowx,cell 2 " + row + ",growx");
		panel.add(edition.yRefereToCenterLabel, "cell 2 " + row);
		panel.add(edition.zTF, "flowx,cell 3 " + row + ",growx");
		panel.add(edition.zRefereToCenterLabel, "cell 3 " + row);
		return edition;
	}
}
