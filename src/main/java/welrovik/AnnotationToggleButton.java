package welrovik;

import javax.swing.ButtonGroup;
import javax.swing.JToggleButton;

/** The button of an annotation tool: selecting it starts an annotation of its kind. */
public class AnnotationToggleButton extends JToggleButton
{
	private static final long serialVersionUID = 1L;

	private final ToolProperties m_type;

	public AnnotationToggleButton(String label, ScreenshotManager manager, ButtonGroup group, ToolProperties type)
	{
		super(label);
		m_type = type;
		setFocusable(false);
		addActionListener(e -> {
			manager.cleanAnnotation();
			if (isSelected()) manager.initAnnotation(m_type);
		});
	}

	public ToolProperties getType() { return m_type; }
}
