package preferences;

import input.IGesture;
import input.InputBinding;
import input.MouseGesture;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import main.MySurvey_Core;
import util.config.RvConfiguration;

/**
 * The preferences page of the mouse bindings of the views: one line per binding, its gestures
 * written as in the configuration file (separated by ';'). Applying reads them back; a binding
 * that can't be read, or gestures used twice by one navigation mode, are refused.
 */
public class InputControlsPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	private final Map<InputBinding, JTextField> m_fields = new LinkedHashMap<>();

	public InputControlsPanel(MySurvey_Core core, Runnable onChange)
	{
		super(new GridLayout(0, 2, 6, 4));
		for (InputBinding b : RvConfiguration.getBindingsAll()) {
			JTextField f = new JTextField(written(b));
			f.setToolTipText(b.getTooltip().toString());
			f.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void insertUpdate(DocumentEvent e) { onChange.run(); }
				@Override public void removeUpdate(DocumentEvent e) { onChange.run(); }
				@Override public void changedUpdate(DocumentEvent e) { onChange.run(); }
			});
			add(new JLabel(b.getCaption().toString()));
			add(f);
			m_fields.put(b, f);
		}
	}

	private static String written(InputBinding b)
	{
		String line = b.writeLine();
		return line.substring(line.indexOf("::") + 2);
	}

	/** Puts the edited bindings in force; false (nothing changed) if one is wrong. */
	public Boolean apply()
	{
		Map<InputBinding, List<String>> before = new LinkedHashMap<>();
		for (InputBinding b : m_fields.keySet()) {
			List<String> gestures = new ArrayList<>();
			for (IGesture g : b.getGestures()) gestures.add(g.write());
			before.put(b, gestures);
		}
		for (Map.Entry<InputBinding, JTextField> e : m_fields.entrySet()) {
			String typed = e.getValue().getText().trim();
			// parseLine keeps a gesture it can't read (it only logs it): each is read here first
			for (String g : typed.split(";"))
				if (!new MouseGesture(0).parse(g)) {
					JOptionPane.showMessageDialog(this, Translation.getString("InputControlsPanel.ttc.unreadable") + "\n" + e.getKey().getCaption() + ": " + typed);
					return restore(before);
				}
			if (!e.getKey().parseLine(Arrays.asList(e.getKey().getName(), typed))) return restore(before);
		}
		if (RvConfiguration.hasDuplicates()) {
			JOptionPane.showMessageDialog(this, Translation.getString("InputControlsPanel.ttc.duplicates"));
			return restore(before);
		}
		return true;
	}

	private static Boolean restore(Map<InputBinding, List<String>> before)
	{
		for (Map.Entry<InputBinding, List<String>> e : before.entrySet())
			e.getKey().parseLine(Arrays.asList(e.getKey().getName(), String.join(";", e.getValue())));
		return false;
	}
}
