/*
 * Edits a demolition campaign in a modal dialog. The constructor fills a name field and two combo
 * boxes from the campaign's current values. OK writes the trimmed name, the stage and the
 * projection type back to the campaign and closes the dialog. Cancel, or closing the window,
 * changes nothing.
 */
package preferences;

import demolition.RvDemoCampaign;
import demolition.RvDemoManager.OctreeProjectionType;
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** The properties of a demolition campaign: its name, stage and kind of projection. Modal. */
public class DemoCampaignDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final RvDemoCampaign m_campaign;
	private final JTextField m_name;
	private final JComboBox<RvDemoCampaign.DEMO_CAMP_STAGE> m_stage;
	private final JComboBox<OctreeProjectionType> m_projType;

	public DemoCampaignDialog(Window owner, RvDemoCampaign campaign)
	{
		// The title is the campaign's name at opening. Application modality makes setVisible in
		// doModal block until dispose is called.
		super(owner, campaign.getName(), ModalityType.APPLICATION_MODAL);
		m_campaign = campaign;
		m_name = new JTextField(campaign.getName(), 24);
		m_stage = new JComboBox<>(RvDemoCampaign.DEMO_CAMP_STAGE.values());
		m_stage.setSelectedItem(campaign.getStage());
		m_projType = new JComboBox<>(OctreeProjectionType.values());
		m_projType.setSelectedItem(campaign.getProjType());
		JPanel fields = new JPanel(new GridLayout(0, 2, 4, 4));
		fields.add(new JLabel(Translation.getString("DemoCampaignDialog.ttc.name")));
		fields.add(m_name);
		fields.add(new JLabel(Translation.getString("DemoCampaignDialog.ttc.stage")));
		fields.add(m_stage);
		fields.add(new JLabel(Translation.getString("DemoCampaignDialog.ttc.projection")));
		fields.add(m_projType);
		JButton ok = new JButton("OK");
		// The campaign is written only here, so its fields keep their old values until OK. The
		// name is stored with surrounding spaces removed.
		ok.addActionListener(e -> {
			m_campaign.setName(m_name.getText().trim());
			m_campaign.setStage((RvDemoCampaign.DEMO_CAMP_STAGE) m_stage.getSelectedItem());
			m_campaign.setProjType((OctreeProjectionType) m_projType.getSelectedItem());
			dispose();
		});
		JButton cancel = new JButton(Translation.getString("Base.CANCEL"));
		cancel.addActionListener(e -> dispose());
		JPanel buttons = new JPanel();
		buttons.add(ok);
		buttons.add(cancel);
		getContentPane().add(fields, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * This returns only once OK or Cancel has disposed the dialog, because the dialog is modal.
	 */
	public void doModal() { setVisible(true); }
}
