/*
 * A text placed at a point. setText turns null into an empty string, marks the shape for
 * rebuilding and, if asked, fires a data-modified event. The text is persisted after the position
 * in both the description and the binary form.
 */
package object.obj3d.points;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/** A text shown at a point of the station views. */
public class RvTextAreaItem extends RvPointBaseItem {

	public static final int classId = 3203;

	private String m_text = "";

	public RvTextAreaItem() {
	}

	public RvTextAreaItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Text"; }

	public String getText() {
		return m_text;
	}

	public void setText(String text, boolean bFireEvent) {
		m_text = text != null ? text : "";
		makeShapeObsolete();
		if (bFireEvent) fireEventSpecificDataModified(false);
	}

	/** The text on one line, its line breaks written "||". */
	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		// Line breaks become "||" so that the text fits on one description line; on reading, every
		// "||" becomes a line break again.
		lines.add("TEXT:: " + m_text.replace("\n", "||"));
		return lines;
	}

	@Override
	protected void readDescriptionLine(String tag, String value) {
		if ("TEXT".equals(tag)) m_text = value.replace("||", "\n");
		else super.readDescriptionLine(tag, value);
	}

	@Override
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
		// writeUTF stores a two-byte length before the modified UTF-8 bytes, so a text of more
		// than 65535 encoded bytes throws, and the base class logs the error.
		dos.writeUTF(m_text);
	}

	@Override
	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
		m_text = dis.readUTF();
	}
}
