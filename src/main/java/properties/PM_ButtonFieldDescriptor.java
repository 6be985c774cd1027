/*
 * Describes one button-style property field and builds its Swing component. render chooses an
 * action-button editor when the property's field type is BUTTON, and otherwise a toggle editor
 * shaped by the stored button features.
 */
package properties;

import javax.swing.AbstractButton;

import util.RvTranslation;
import util.components.ButtonFeatures;

/**
 * JButton field descriptor @see RvTogglePropertyEditor
 */
public class PM_ButtonFieldDescriptor extends PM_FieldDescriptor
  {
  public ButtonFeatures m_ftButton;

  public PM_ButtonFieldDescriptor(RvTranslation headerString, IProperty prop, IRvPropertyProvider provider,
                                  ButtonFeatures features, RvConstraints mig)
    {
    super(headerString, prop, provider, mig);
    m_ftButton = features;
    }

  @Override
  public AbstractButton render()
    {
    AbstractButton button;
    switch (m_property.getTypeField())
      {
      case BUTTON ->
        button = new RvActionButtonPropertyEditor(this).getComponent();
      // Every field type other than BUTTON ends up here, so m_ftButton is read only on this toggle
      // path.
      default -> button = new RvTogglePropertyEditor(this, m_ftButton).getComponent();
      }
    return button;
    }
  }
