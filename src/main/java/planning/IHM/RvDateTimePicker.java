package planning.IHM;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A modal dialog to pick a date and time: the constructor shows it and returns once the user has
 * closed it; getDate then gives the date picked (the initial date when the dialog was cancelled).
 */
public class RvDateTimePicker extends JDialog {
	private final Calendar m_date = Calendar.getInstance();

	public RvDateTimePicker(int defaultCloseOperation) {
		this(defaultCloseOperation, new Date());
	}

	public RvDateTimePicker(int defaultCloseOperation, Date initialDate) {
		setTitle("Date");
		setModal(true);
		setDefaultCloseOperation(defaultCloseOperation);
		if (initialDate != null) {
			m_date.setTime(initialDate);
		}
		SpinnerDateModel model = new SpinnerDateModel(m_date.getTime(), null, null, Calendar.MINUTE);
		JSpinner spinner = new JSpinner(model);
		spinner.setEditor(new JSpinner.DateEditor(spinner, "dd/MM/yyyy HH:mm"));
		JButton ok = new JButton("OK");
		ok.addActionListener(e -> {
			m_date.setTime(model.getDate());
			dispose();
		});
		JButton cancel = new JButton("Annuler");
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(spinner, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	public Calendar getDate() {
		Calendar copy = Calendar.getInstance();
		copy.setTimeInMillis(m_date.getTimeInMillis());
		return copy;
	}
}
