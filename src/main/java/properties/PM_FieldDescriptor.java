package properties;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;

import util.RvTranslation;
import util.gen.RvUtil;
import util.text.RvUtilText;

/**
 * Field descriptor with miglayout constraints and property mapping
 */
public class PM_FieldDescriptor extends AbstractFieldDescriptor
  {
  /**
   * Field definition by header key constraints and property key
   *
   * @param sHeader     header tooltip
   * @param eProp       key for editor
   * @param migConstraints miglayout constraints
   * @param provider    item origin
   */

  public PM_FieldDescriptor(RvTranslation sHeader, IProperty eProp, IRvPropertyProvider provider,
                            RvConstraints migConstraints)
    {
    super(sHeader, eProp, provider, migConstraints);
    }

  public PM_FieldDescriptor(RvTranslation sHeader, IProperty eProp, IRvPropertyProvider provider)
    {
    // Constraints are null with this constructor.
    this(sHeader, eProp, provider, null);
    }

  /**
   * @return editor component, or a label when no editor exists
   */
  @Override
  public JComponent render()
    {
    RvPropertyEditor<?> editor = getEditor();
    // A missing editor yields a label naming the property, its type and the provider class, so the
    // panel still shows something.
    if (editor == null)
      return new JLabel(getProperty() + " " + getType().toString() + " editor missing for " +
                        getProvider().getClass().getSimpleName());
    return editor.getComponent();
    }

  /**
   * @return editor using the mapped property key to feed field content.<br>
   */
  public RvPropertyEditor<?> getEditor()
    {
    return PM_Helper.createSimpleEditor(this);
    }

  @Override
  public boolean toScript(List<String> vLines, int iIndent)
    {
    String sIndent = RvUtilText.getIndent(iIndent);
    // Prop is written at the given indent; Mig and Caption go two spaces deeper and only when
    // non-empty.
    vLines.add(sIndent + "Prop : " + getProperty().toString());
    RvConstraints mig = getConstraints();
    if (!RvUtil.isNullOrEmpty(mig))
      {
      vLines.add(sIndent + "  Mig : " + getConstraints().toScript());
      }
    RvTranslation tr = getHeaderKey();
    if (!RvUtil.isNullOrEmpty(tr))
      {
      vLines.add(sIndent + "  Caption : " + tr.getKey());
      }
    // Always reports success.
    return true;
    }

  }
