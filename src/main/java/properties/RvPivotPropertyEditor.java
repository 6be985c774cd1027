/*
 * Edits an RvPivot by keeping a working copy in m_data and exposing its name and point as two
 * read-write sub-properties whose getters and setters act on that copy. createComponent stacks a
 * nested string editor and a nested point editor, each built on a descriptor that passes this
 * editor as the provider. An edit in either nested editor changes m_data and pushes a copy outward
 * through informProvider. A provider update goes the other way: updateComponent re-reads the
 * value, informGUI overwrites m_data, and change events for both sub-properties make the nested
 * editors refresh.
 */
package properties;

import app.deitem.RvPivot;

import java.awt.Dimension;
import java.util.Observer;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JTextField;

import tuples.Points;

import util.RvTranslation;
import util.components.TextFeatures;

/**
 * GUI for editing an object RvPivot.
 * The name and the point of the pivot are exposed as sub-properties
 * and edited by their own nested editors.
 */
public class RvPivotPropertyEditor
        extends RvPropertyEditor<RvPivot>
        implements IRvPropertyProvider
{
        /**
         * Working copy that both nested editors read and write through the getters and setters
         * below; createComponent and informGUI replace its contents with the provider's value.
         */
        RvPivot m_data = new RvPivot();
        /**
         * Getter and setter are method references on this class, and the sub-property's editable
         * state follows this editor's getEditable.
         */
        IProperty m_nameP = IRvPropertyProvider.createSimpleReadWrite(TypeField.STRING,"NAME", RvPivotPropertyEditor::getName,RvPivotPropertyEditor::setName,RvPropertyEditor::getEditable );
        IProperty m_pointP = IRvPropertyProvider.createSimpleReadWrite(TypeField.DISPLACEMENT3_INVARIANT,"PIVOT_POINT",RvPivotPropertyEditor::getPoint,RvPivotPropertyEditor::setPoint,RvPropertyEditor::getEditable);
        protected RvPivotPropertyEditor(AbstractFieldDescriptor desc) {
                super(desc);
                // The type check runs after the superclass constructor, so a wrong descriptor
                // still passes through super before the exception is thrown.
                if(desc.getType( )!=TypeField.PIVOT) throw new IllegalArgumentException("This editor is for pivots only");
        }



        // explicitly we write getters and setters for the PivotObject...

        public String getName() { return m_data.getName(); }
        /**
         * Changes the working copy, then sends getCopy() of it to the provider; it always reports
         * success.
         */
        public boolean setName(String name) {
                m_data.setName(name);
                informProvider(m_data.getCopy());
                return true;
        }

        /**
         * Hands out a new Point3d built from the stored position rather than the position object
         * itself.
         */
        public Points.Point3d getPoint() { return new Points.Point3d(m_data.getPosition()); }
        public boolean setPoint(Points.Point3d value) {
                m_data.setPosition(value.x,value.y,value.z);
                informProvider(m_data.getCopy());
                return true;
        }

        @Override
        public String contextDependentType() { return "Pivot Editor"; }

        /**
         * Ignores the event's contents and re-reads the whole pivot from the provider.
         */
        @Override
        protected void updateComponent(PropertyEvent arg) {
                informGUI(getTypedValueFromProvider());
        }

        @Override
        protected JComponent createComponent() {
                // Must come before the nested editors are built, because they take their first
                // values through getName and getPoint.
                m_data.set(getTypedValueFromProvider());

                // first element is the name.
                Box box =   Box.createVerticalBox();
                box.setAlignmentX(Box.CENTER_ALIGNMENT);

                TextFeatures ftText = new TextFeatures(
                        RvTranslation.EMPTY,
                        RvTranslation.EMPTY,
                        getEditable(),
                        JTextField.class );

                // Binds the name sub-property with this editor as provider and no validation.
                PM_TextFieldDescriptor pm_string = new PM_TextFieldDescriptor(
                        RvTranslation.EMPTY,
                        m_nameP,
                        this,
                        ftText,
                        null/*validation*/
                );

                RvPropertyEditor<?> sEd = new RvLabelAndStringPropertyEditor( pm_string );
                JComponent comp = sEd.getComponent();

                // Unbounded maximum size lets the vertical box stretch the name row.
                comp.setMaximumSize(new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE));
        comp.setAlignmentX(Box.CENTER_ALIGNMENT);
                box.add(comp);
                PM_FieldDescriptor pm_point = new PM_FieldDescriptor(
                        RvTranslation.EMPTY,
                        m_pointP,
                        this);

                // DISPLACEMENT3_INVARIANT is in RvPointPropertyEditor's accepted types, so this
                // construction passes its type check.
                sEd = new RvPointPropertyEditor( pm_point );
                comp = sEd.getComponent();
                // second is the point - re-using the implementation;
          comp.setAlignmentX(Box.CENTER_ALIGNMENT);
                box.add(comp);
                return box;
        }

        @Override
        protected void informGUI(RvPivot valueFromProvider) {
                // Old values are captured before m_data is overwritten so the change events below
                // can carry them.
                String prevName = m_data.getName();
                Points.Point3d prevPos = new Points.Point3d(m_data.getPosition());

                m_data.set(valueFromProvider);

                // Both changes are dispatched on every update, even if only one field differs.
                dispatchPropertyChange( m_nameP, prevName );
                dispatchPropertyChange( m_pointP, prevPos );
        }

        //////////////////////// observable properties ////////////////////////
        protected final ObservableProperties m_observableProperties = new ObservableProperties( );
        @Override public void observeProperty( IProperty property, Observer observer ) { m_observableProperties.observeProperty( property, observer ); }
        @Override public void stopObservingParameter( IProperty property, Observer observer ) { m_observableProperties.stopObservingParameter( property, observer ); }
    @Override public void dispatchPropertyChange( IProperty property, Object oldValue ) { m_observableProperties.dispatchPropertyChange( property, oldValue ); }

    ////////////////////////////////////////////////////////////
    @Override
    protected RvPivot getTypedValueFromProvider() {
        // Unchecked cast: a provider value of another type throws ClassCastException here.
        return (RvPivot) getValueDirectFromProvider();
    }

    @Override
    public RvPivot getValueFromGUI() { return m_data.getCopy(); }

    //////////////////////////////////////////////////////
    @Override
    public Stream<IProperty> getAllPropertiesStream() { return Stream.of(); }


}
