package planning.helper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.Calendar;

import util.logging.Rvlog;

/**
 * A free time anchor of a scenario: a named instant, not tied to a task of the planning. Its end
 * date is its start date.
 */
public class RvTopChrono implements IRvTopChrono {
	private String m_id = "-1";
	private String m_name = "TopChrono";
	private Calendar m_startDate = Calendar.getInstance();

	@Override
	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		m_id = id;
	}

	@Override
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	@Override
	public Calendar getStartDate() {
		return m_startDate;
	}

	/** Keeps its own copy of the date. */
	public void setStartDate(Calendar cal) {
		if (cal != null) {
			m_startDate.setTimeInMillis(cal.getTimeInMillis());
		}
	}

	@Override
	public Calendar getEndDate() {
		return m_startDate;
	}

	/** Writes id, name and start time; readBinary reads them back in the same order. */
	public void writeBinary(DataOutputStream data_out, String versionId, boolean bCopyAttachedData, Path outputDirectory) {
		try {
			data_out.writeUTF(m_id);
			data_out.writeUTF(m_name);
			data_out.writeLong(m_startDate.getTimeInMillis());
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}

	public void readBinary(DataInputStream dis, String versionId) {
		if (dis == null) {
			return;
		}
		try {
			String id = dis.readUTF();
			String name = dis.readUTF();
			long startMillis = dis.readLong();
			m_id = id;
			m_name = name;
			m_startDate.setTimeInMillis(startMillis);
		} catch (Exception e) {
			Rvlog.logger.debug(Rvlog.toString(e));
			throw new RuntimeException(e);
		}
	}
}
