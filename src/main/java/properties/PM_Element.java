/*
 * Adds element-specific fields to the property panel built by PM_Base. For an RvDEElement
 * provider, the principal list gains a comments text area paired with a visibility eye toggle,
 * plus an optional hyperlink field. The body gets one collapsible item section that holds a
 * position/orientation subsection followed by any subfields a subclass appends through
 * getBodySubFields. Both sections keep their expanded state in static AtomicBoolean flags, which
 * every element panel shares.
 */
package properties;

import app.de.RvDEBase;
import app.de.RvDEElement;
import app.de.RvDENode;
import app.deitem.RvDEItem;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

import rv3D.NotNull;

import util.RvTranslation;
import util.components.ButtonFeatures;
import util.components.RvUtilComponent;
import util.components.TextFeatures;

/**
 * Model item tree element
 */
public abstract class PM_Element extends PM_Base
  {

  /**
   * Starts from the base list and appends only when the provider is an RvDEElement. Other
   * providers get the base fields unchanged. The link field is skipped only when bLink is HIDDEN.
   */
  @Override
  public List<IFieldDescriptor> getPrincipleFields(IRvPropertyProvider provider, IProperty.EditableState bGroup,
                                                   IProperty.EditableState bComments,
                                                   IProperty.EditableState bCommentsEye,
                                                   IProperty.EditableState bLink)
    {
    List<IFieldDescriptor> list = super.getPrincipleFields(provider, bGroup, bComments, bCommentsEye, bLink);
    if (provider instanceof RvDEElement element)
      {
      list.add(createCommentsTFD(element, bComments, bCommentsEye));
      if (bLink != IProperty.EditableState.HIDDEN)
        {
        // The action has an empty caption and captures the element, so clicking the link calls
        // openHyperPath on the element this panel was built for.
        Action actHyper = new AbstractAction("")
          {
            @Override
            public void actionPerformed(ActionEvent e)
              {
              element.openHyperPath();
              }
          };
        list.add(TypeField.createHyperPathDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelLink"),
                                                     RvDEElement.ElementProperty.HYPERLINK,
                                                     RvDENode.NodeProperty.FOLLOW_LINK,
                                                     element, actHyper));
        }
      }
    return list;
    }

  private PM_TextFieldDescriptor createCommentsTFD(RvDEElement element, IProperty.EditableState bComments,
                                                   IProperty.EditableState bCommentsEye)
    {
    // A HIDDEN comments state returns null instead of a descriptor, and the eye toggle is not
    // built either.
    if (bComments == IProperty.EditableState.HIDDEN)
      return null;

    // comment view eye descriptor
    List<String> listToggleIcons =
      ButtonFeatures.createIconStates("oeil_gris_16", "oeil_orange_16", "oeil_gris_16", "oeil_orange_16");

    // The four icon names give the toggle's icon states, and bCommentsEye sets whether the eye can
    // be edited independently of the text.
    ButtonFeatures ftCommentEye =
      new ButtonFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, null, listToggleIcons, s_sizeToggleIcon, bCommentsEye, false,
                         JToggleButton.class, null, null, TextFeatures.ACTION_NONE);

    //  Comments descriptor
    TextFeatures ftCommentText =
      new TextFeatures(RvTranslation.EMPTY, RvTranslation.EMPTY, bComments, JTextArea.class, null, false);

    RvConstraints.Mig migName = RvUtilComponent.getMigLabel();
    // Copies the label constraints and overrides the vertical row: minimum 25px, preferred 40px,
    // maximum 100px, growing and filling within that range.
    RvConstraints.Mig migComment = new RvConstraints.Mig(migName).vert("[25px:40px:100px, grow, fill]");

    // Binds COMMENT to the text area and SHOWCOMMENT to the eye toggle in one descriptor.
    return new PM_TextFieldDescriptor(new RvTranslation("PM_RvDEItem.ttc.labelComments"),
                                      RvDEBase.BaseProperty.COMMENT, RvDEBase.BaseProperty.SHOWCOMMENT, element,
                                      migComment, ftCommentText, ftCommentEye);
    }

  /**
   * Transformation section expansion state
   */
  protected static AtomicBoolean s_bTrans = new AtomicBoolean(false);

  /**
   * Item expansion property
   */
  private static AtomicBoolean s_bElement = new AtomicBoolean(false);

  /**
   * @return true if the element is orientable
   */
  protected boolean isOrientable()
    {
    // Feeds getBodyFields. An override returning false passes DISABLED for the Euler angles, which
    // also switches the section title to the position-only key.
    return true;
    }

  @Override
  public List<IFieldDescriptor> getBodyFields(IRvPropertyProvider provider)
    {
    List<IFieldDescriptor> vFields = new ArrayList<>();
    // Base body fields come first, and the item section is appended after them.
    vFields.addAll(super.getBodyFields(provider));

    List<IFieldDescriptor> subs = new ArrayList<>();
    IFieldDescriptor secTransformation =
      getTransformationFields(IProperty.EditableState.ENABLED,
                              isOrientable() ? IProperty.EditableState.ENABLED : IProperty.EditableState.DISABLED,
                              provider);
    // The null check lets getTransformationFields return no section without adding an empty entry.
    if (secTransformation != null)
      subs.add(secTransformation);
    // Subclass subfields are added after the transformation section, so they always appear below
    // it.
    getBodySubFields(provider, subs);

    // Uses s_bElement, a static flag, so every element panel opens with the item section expanded
    // or collapsed the way it was last left. The section is dropped when it has no fields.
    PM_FieldSection secItem = new PM_FieldSection(getBodyTitle(), subs).collapsable(s_bElement);
    if (!secItem.isEmpty())
      vFields.add(secItem);
    return vFields;
    }

  /**
   * @return item title
   */
  @NotNull
  public RvTranslation getBodyTitle()
    {
    return new RvTranslation("PM_RvDEItem.ttc.item");
    }

  /**
   * Override to add additional subfields
   *
   * @param provider data handler
   * @param subs      item fields
   */
  protected void getBodySubFields(IRvPropertyProvider provider, List<IFieldDescriptor> subs)
    {
    }

  /**
   * Item transformation fields
   *
   * @param bCenter EditableState of the center
   * @param bEuler  EditableState of the euler angles
   * @return field section containing transformation properties
   */
  public IFieldDescriptor getTransformationFields(IProperty.EditableState bCenter, IProperty.EditableState bEuler,
                                                  IRvPropertyProvider provider)
    {
    RvConstraints.Mig migTransform =
      new RvConstraints.Mig("insets 0, alignx, center, wrap 1", "[grow,fill]", "[][]");

    // Sets empty child constraints for the section's fields.
    migTransform.child(""); // empty child constraints

    // Only ENABLED selects the position-and-orientation title. For example, isOrientable returning
    // false passes DISABLED, which selects "PM_RvDEItem.ttc.pos".
    String stringID = (bEuler == IProperty.EditableState.ENABLED) ? "PM_RvDEItem.ttc.pos_orientation"
                                                                  : "PM_RvDEItem.ttc.pos";
    // A HIDDEN state passes null in place of that descriptor. The center and Euler fields get
    // empty headers, and the section title serves as their caption.
    PM_FieldSection section =
      new PM_FieldSection(new RvTranslation(stringID), 3, migTransform,
                          (bCenter != IProperty.EditableState.HIDDEN)
                          ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.CENTER, provider)
                          : null,
                          (bEuler != IProperty.EditableState.HIDDEN)
                          ? new PM_FieldDescriptor(RvTranslation.EMPTY, RvDEItem.ItemProperty.EULER_ANGLES,
                                                   provider)
                          : null);
    // The static s_bTrans flag shares the transformation section's expansion state across all
    // element panels and subclasses.
    section.collapsable(s_bTrans);
    return section;
    }
  }
