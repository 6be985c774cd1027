package components;

import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;

/** The languages of the interface, by code, each shown in its own language. */
public class LanguageSelector extends JComboBox<String> {

	private static final long serialVersionUID = 1L;
	private static final String[] LANGUAGES = { "en", "fr" };

	public LanguageSelector() {
		super(LANGUAGES);
		setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				String label = value == null ? "" : new Locale(value.toString()).getDisplayLanguage(new Locale(value.toString()));
				return super.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
			}
		});
	}

	/** the code of the chosen language */
	public String getSelectedLanguage() {
		Object o = getSelectedItem();
		return o == null ? LANGUAGES[0] : o.toString();
	}

	/** Chooses the language of this code (its main part: "fr_FR" is "fr"); an unknown one is added. */
	public void setSelectedLanguage(String code) {
		if (code == null || code.isEmpty())
			return;
		String lang = code.split("[_-]")[0].toLowerCase(Locale.ROOT);
		for (int i = 0; i < getItemCount(); i++) {
			if (getItemAt(i).equals(lang)) {
				setSelectedIndex(i);
				return;
			}
		}
		addItem(lang);
		setSelectedItem(lang);
	}
}
