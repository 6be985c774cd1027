package external;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import resource.IStreamSupplier;
import util.RvSystemDef;
import util.images.IRvFileExt;
import util.orga.RvConfigurationManager;

/**
 * The application state of the remote-controlled mode: the program that drives it sends
 * actions (initialize, station, lookat, loadmodels...) over the websocket link; each becomes a
 * call of {@link #AcceptParams} on the Swing thread, and its result is answered. Models come in
 * zip files (argument "zip", several separated by ';') whose entries are read by name. Imported
 * models go to the imported-files system group.
 */
public class MySurveyAppState_Remote extends MySurveyAppState_Connected
{
	private final JLabel m_status = new JLabel("\u25cf");

	public MySurveyAppState_Remote()
	{
		super();
		if (s_bidirectionnalConnection == null)
			InitConnection(new MySurveyExternalConnection(this::onMessage, connected -> onConnectionStateChange(connected, false)));
	}

	/** A message of the driving program: its action is done, and the answer sent if one is awaited. */
	private void onMessage(Map<String, String> msg, MySurveyExternalConnection link)
	{
		SwingUtilities.invokeLater(() -> {
			RvConfigurationManager result = new RvConfigurationManager();
			boolean ok = AcceptParams(new HashMap<>(msg), result);
			String id = msg.get("msgId");
			if (id != null) {
				Map<String, String> answer = new HashMap<>();
				for (Object k : result.getKeys()) answer.put(String.valueOf(k), String.valueOf(result.getConfigurationItem(k)));
				answer.put("answerTo", id);
				answer.put("ok", Boolean.toString(ok));
				link.sendMessageWithoutAnswer(answer);
			}
		});
	}

	@Override
	protected Component createStatusPanel()
	{
		onConnectionStateChange(connection().isConnected(), false);
		return m_status;
	}

	@Override
	protected Map<String, IStreamSupplier> LoadZips(Map<String, String> args) throws IOException
	{
		Map<String, IStreamSupplier> res = new HashMap<>();
		String zips = args.get("zip");
		if (zips == null || zips.isBlank()) return res;
		for (String z : zips.split(";")) {
			Path zipPath = Paths.get(z.trim());
			try (ZipFile zf = new ZipFile(zipPath.toFile())) {
				for (ZipEntry entry : java.util.Collections.list(zf.entries())) {
					if (entry.isDirectory()) continue;
					final String name = entry.getName();
					res.put(Paths.get(name).getFileName().toString(), new IStreamSupplier() {
						@Override
						public InputStream getRaw() throws IOException
						{
							ZipFile f = new ZipFile(zipPath.toFile());
							InputStream in = f.getInputStream(f.getEntry(name));
							return new java.io.FilterInputStream(in) {
								@Override
								public void close() throws IOException
								{
									super.close();
									f.close();
								}
							};
						}

						@Override
						public IRvFileExt getExtension() { return new IRvFileExt.RvFileExt(org.apache.commons.io.FilenameUtils.getExtension(name)); }
					});
				}
			}
		}
		return res;
	}

	/** A path of groups is written with '/' or '\' between the names. */
	@Override
	protected String[] splitInputPath(String path) { return path.split("[/\\\\]"); }

	@Override
	protected RvSystemDef.SystemGroup getSystemGroup() { return RvSystemDef.SystemGroup.ImportedFiles; }

	/** The status: whether a site is loaded and the stations shown in the views. */
	@Override
	protected void getStatusMsg(RvConfigurationManager mgr)
	{
		mgr.setConfigurationItem("action", "status");
		mgr.setConfigurationItem("siteLoaded", Boolean.toString(m_siteStructureLoaded));
		for (int i = 0; i < m_lastStations.length; i++)
			if (m_lastStations[i] != null) mgr.setConfigurationItem("station" + i, m_lastStations[i].getName());
	}

	@Override
	public void onConnectionStateChange(boolean isConnected, boolean connectedWithoutAnswer)
	{
		SwingUtilities.invokeLater(() -> {
			m_status.setForeground(isConnected ? new Color(0, 160, 0) : Color.RED);
			m_status.setToolTipText(isConnected ? "connected" : "not connected");
		});
	}
}
