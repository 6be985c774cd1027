package object.obj3d.points;

import app.appstate.RvAppState;
import app.project.RvProject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import util.logging.Rvlog;

/**
 * Photos placed at a point. The photos are files of the project's item directory; the first one
 * is the item's attached file, the one the photo window shows.
 */
public class RvPhotoItem extends RvPointBaseItem {

	public static final int classId = 3204;

	/** File names in the project's item directory. */
	private final List<String> m_photoNames = new ArrayList<>();

	public RvPhotoItem() {
	}

	public RvPhotoItem(RvAppState appState, RvProject project) {
		super(appState, project);
	}

	@Override public int classId() { return classId; }
	@Override public String type() { return "Photo"; }

	public List<String> getPhotoNames() {
		return new ArrayList<>(m_photoNames);
	}

	/**
	 * Adds the photo, copied into the project's item directory when bCopyToProject (else it must
	 * already be there), after the others or in place of them when bReplaceList.
	 */
	public boolean addListPhotoPath(Path photo, boolean bReplaceList, boolean bCopyToProject) {
		if (photo == null) return false;
		String fileName = photo.getFileName().toString();
		if (bCopyToProject) {
			try {
				Path dir = Paths.get(getRelatedProject().getDEDirectory());
				Files.createDirectories(dir);
				Path dest = dir.resolve(fileName);
				if (!dest.toAbsolutePath().equals(photo.toAbsolutePath())) {
					dest = freeDestination(dir, fileName);
					fileName = dest.getFileName().toString();
					Files.copy(photo, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			} catch (IOException e) {
				Rvlog.logger.error("Unable to copy the photo " + photo + ": " + e.getMessage());
				return false;
			}
		}
		if (bReplaceList) m_photoNames.clear();
		m_photoNames.add(fileName);
		setAttachedFileName(m_photoNames.get(0), false);
		return true;
	}

	/** A path in dir named after fileName that no file uses yet. */
	private static Path freeDestination(Path dir, String fileName) {
		Path dest = dir.resolve(fileName);
		int dot = fileName.lastIndexOf('.');
		String base = dot > 0 ? fileName.substring(0, dot) : fileName;
		String ext = dot > 0 ? fileName.substring(dot) : "";
		for (int i = 1; Files.exists(dest); i++) dest = dir.resolve(base + "_" + i + ext);
		return dest;
	}

	@Override
	public List<String> getMyInnerDescription() {
		List<String> lines = super.getMyInnerDescription();
		for (String name : m_photoNames) lines.add("PHOTO:: " + name);
		return lines;
	}

	@Override
	protected void readDescriptionLine(String tag, String value) {
		if ("PHOTO".equals(tag)) m_photoNames.add(value);
		else super.readDescriptionLine(tag, value);
	}

	@Override
	protected void writeBinaryOwnData(DataOutputStream dos) throws IOException {
		dos.writeInt(m_photoNames.size());
		for (String name : m_photoNames) dos.writeUTF(name);
	}

	@Override
	protected void readBinaryOwnData(DataInputStream dis) throws IOException {
		m_photoNames.clear();
		int n = dis.readInt();
		for (int i = 0; i < n; i++) m_photoNames.add(dis.readUTF());
	}
}
