package planning.my4DElement.inconsistency;

import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;

import planning.helper.IRvMy4DInconsistency;

import rv3D.Reflect;

import util.logging.Rvlog;
import util.orga.RvMethodHandler;

/**
 * One inconsistency found in the planning: its name (INC_0, INC_1...), the kind of problem (the
 * message key), the message, and the task or element it concerns.
 */
public class RvMy4DInconsistencyElement {
	private final String m_name;
	private final String m_type;
	private final String m_message;
	private final IRvMy4DInconsistency m_inconsistencyObject;

	public RvMy4DInconsistencyElement(String name, String type, String message, IRvMy4DInconsistency inconsistencyObject) {
		m_name = name;
		m_type = type;
		m_message = message;
		m_inconsistencyObject = inconsistencyObject;
	}

	@Reflect
	public String getName() {
		return m_name;
	}

	@Reflect
	public String getType() {
		return m_type;
	}

	@Reflect
	public String getMessage() {
		return m_message;
	}

	@Reflect
	public String getOriginSourceType() {
		return m_inconsistencyObject != null ? m_inconsistencyObject.getOriginSourceType() : "";
	}

	@Reflect
	public String getOriginSourceName() {
		return m_inconsistencyObject != null ? m_inconsistencyObject.getOriginSourceName() : "";
	}

	public IRvMy4DInconsistency getInconsistencyObject() {
		return m_inconsistencyObject;
	}

	public Object getAttribute(String methodNameWithPossibleStringArgument) {
		return RvMethodHandler.invokeMethod(methodNameWithPossibleStringArgument, this);
	}

	/**
	 * Writes the inconsistency as one tab-separated line, in the columns of
	 * RvMy4DHelper.inconsistencyExport's header.
	 */
	public boolean csvFileWriter(DataOutputStream data_out) {
		String line = String.join("\t", m_name, m_type, getOriginSourceType(), getOriginSourceName(),
				m_message.replace('\t', ' ').replace('\n', ' ')) + "\n";
		try {
			data_out.write(line.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			return false;
		}
	}
}
