package app.de;

import app.ITreeNode;
import app.RvPayload;
import app.appstate.ISelectable;
import app.appstate.RvAppState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;
import properties.ObservableProperties;
import properties.PropertyMeta;
import properties.TypeField;

import rv3D.NotNull;
import rv3D.Nullable;
import rv3D.Reflect;

import util.HyperPath;
import util.components.BubbleEntry;
import util.components.IRvPopupProvider;
import util.components.RvPopupContent;
import util.components.parsing.RuleAction;
import util.components.parsing.RvRuleManager;
import util.config.RvCustomProperty;
import util.gen.ILineWriter;
import util.gen.RvUtilDate;
import util.gen.RvUtilExceptions;
import util.gen.RvUtilFrom;
import util.logging.Rvlog;
import util.orga.RvMetadataSet;
import util.text.RvUtilText;

/**Base data Entity class*/
public abstract class RvDEBase extends RvPayload implements IRvPopupProvider, ISelectable {
	
	/**
	 * Each instance has its own observer registry, used by observeProperty, stopObservingParameter
	 * and dispatchPropertyChange.
	 */
	private final ObservableProperties m_observableProperties = new ObservableProperties();
	
	protected RvDEBase(){ }
	
	/**Hook for copying the instance fields of source to this instance.
	 * Does nothing by default.
	 * @param source*/
	protected void overwriteFrom(RvDEBase source){
	}

	/**@return Static "DE Base Type" of the DE.*/
	public abstract String printType();
	
	/**@return A string describing the context-dependant type of the DE.*/
	public abstract String type();

	/**@return context-dependant type of element
	 * eg: A MItem could be of "PARAMITEM" type, instead of "MITEM" in some projects.*/
	@Override
	public  String contextDependentType() { return type(); }

	/**@return Name of the item, as per this "Name" property displayed.*/
	@Reflect
	public abstract String name();
		
	public abstract long id();
	
	/**@return Short, technical name of the item, same as {@link #name()}.
	 */
	public final String getName() { return name(); }
	
	/**Sets the * {@link #getName()} of the instance.
	 * @param newValue
	 * @param bInformWorld if true, a world notification will be sent.*/
	abstract protected boolean setName(String newValue, boolean bInformWorld);
	public abstract boolean isLocked();
	public abstract String getComments();
	public abstract boolean setComments(String newValue, boolean bInformWorld);
	public boolean setComments(Object comments) { return setComments(Objects.toString(comments)); }
	public abstract boolean isCommentShown();
	public abstract boolean setShowComment(boolean b, boolean bInformWorld);
	
	/**
	 * Non-String values are rejected with false.
	 */
	public boolean setComments(Object newValue, boolean bInformWorld){
		if(newValue instanceof String)
			return setComments((String)newValue, bInformWorld);
		return false;
	}

	/**
	 * Returns false when newValue cannot be converted to a Boolean.
	 */
	public boolean setShowComment(Object newValue, boolean bInformWorld){
		Boolean b = RvUtilFrom.toBoolean(newValue);
		return b!=null? setShowComment(b.booleanValue(), bInformWorld) : false;
	}
	
	public IProperty.EditableState getEditable() {return IProperty.EditableState.READ_ONLY;} 
	
	/**
	 * Only ENABLED counts, so with the default getEditable() this is false.
	 */
	public boolean isEditable() {
		return (getEditable()==IProperty.EditableState.ENABLED)?	true : false;
	}
	
	protected void setEditable(IProperty.EditableState bEditable) {;}
	public abstract String getCreatorName();
	protected String getDateModifiedAsString(String format){
		return RvUtilDate.getDateTimeString(this.getDateModified(),format);
	}
	/**Hook for application of a custom "DateLastModified/DateCreation" in sub-classes.
	 * @return the modification date formatted as "yyyy/MM/dd"*/
	public String getDateModifiedAsString(){
		return getDateModifiedAsString("yyyy/MM/dd");
	}
	/**Returns null by default, providing ability to have no such fields for item without implementing it.
	 * @see {@link #getDateModifiedAsString()}*/
	public Date getDateModified() {return null;}
	/**@return same value as {@link #getDateModified()}*/
	public Date dateLastModified() {return getDateModified();}
	/**Sets the item's "DateCreation/DateLastModified/ Creation" and informs views of that change.
	 * @param date
	 * @return true if successful.
	 * @see {@link #setDateModified}*/
	protected boolean setDateModified(Date date){
		return setDateModified(date, true);
	}
	/**Sets the item's "DateCreation/DateLastModified/ Creation" and informs views of that change.
	 * 
	 * @param date
	 * @param bInformWorld if true, a world notification will be sent.
	 * @return true if successful.
	 * @see {@link #setDateModified}*/
	protected abstract boolean setDateModified(Date date, boolean bInformWorld);

	/**
	 * Used for Object-typed arguments such as those from setValueDirect. A String-typed argument
	 * selects setDateModified(String) instead.
	 */
	protected final boolean setDateModified(Object obj){
		return setDateModified(RvUtilDate.toDate(obj));
	}
	
	public String getDateCreatedAsString(){
		return getDateCreatedAsString("yyyy/MM/dd");
	}
	
	
	public final String dateCreationString(){
		return getDateCreatedAsString();
	}
	public final String dateCreationString(String format){
		return getDateCreatedAsString(format);
	}
	public String getDateCreatedAsString(String format){
	return RvUtilDate.getDateTimeString(this.getDateCreated(),format);
	}
	/**
	 * Falls back to the modification date, so subclasses without a creation date report the same
	 * value for both.
	 */
	public Date getDateCreated() {return getDateModified();}
	public final Date dateCreation() {return getDateCreated();}
	
	/**
	 * Without an override, writing the creation date overwrites the modification date.
	 */
	protected boolean setDateCreated(Date date){
		return setDateModified(date);//Fallback
	}
	
	protected boolean setDateCreated(Object obj){
		return setDateCreated(RvUtilDate.toDate(obj));
	}
	
	/**
	 * Returns false and changes nothing when the string cannot be converted.
	 */
	protected boolean setDateModified(String sDate){
		Date date = RvUtilDate.toDate(sDate);
		if(date!=null){
			return setDateModified(date);
		} else return false;
	}
	/**
	 * Unlike setDateModified(String), only the yyyy/MM/dd pattern is parsed. A parse failure is
	 * logged and leaves the date unchanged. A new SimpleDateFormat is built per call because
	 * instances are not thread-safe.
	 */
	protected void setDateCreated(String sDate){
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		try {
			date = sdf.parse(sDate);
			setDateCreated(date);
		} catch (ParseException e) {
			Rvlog.logger.error(Rvlog.toString(e));
		};
	}
	
	public final void setDateCreation(Date date){
		setDateCreated(date);
	}
	
	public boolean setCreatorName(String creatorName){
		throw new RvUtilExceptions.NotImplementedException();
	}

	@Nullable
	public String getModifiedOrigin(){ return null; }

	/**Sets the origin of the modifications
	 * For example "projectName/databaseName" <br/>
	 * @return false by default, sub-classes which need it override it.*/
	public boolean setModifiedOrigin(@Nullable String sProjectID_dataBase) { return false; }

	public abstract Object getMetadata(String key);

	@Nullable protected abstract RvMetadataSet getMetadataSet();
	/**@return the metadata value as a String, or "" if there is no metadata set.*/
	@Nullable
	public String getStringMetadata(String key) {
		return getMetadataSet()==null? "" : getMetadataSet().getStringMetadata(key);
	}
	@NotNull
	public String getStringMetadata(String key, @NotNull String valueifNull) {
		return getMetadataSet()==null? valueifNull: getMetadataSet().getStringMetadata(key, valueifNull);
	}

	public abstract void addMetadata(String key, Object value, boolean bInformWorld);
	public abstract void removeMetadata(String key, boolean bInformWorld);

	/**Tries to open hyperpath
	 * @return false if not existing or OS is incompatible*/
	public boolean openHyperPath() {
		return HyperPath.open(getHyperlink());
	}
	
	/**@return An hyperlink to an ressource.*/
	protected abstract HyperPath getHyperlink();
	
//Observable impl.
	
	@Override
	public void observeProperty(IProperty prop, Observer observer) {
		m_observableProperties.observeProperty(prop, observer);
	}
	@Override
	public void stopObservingParameter(IProperty prop, Observer observer) {
		m_observableProperties.stopObservingParameter(prop, observer);
	}
	
	@Override
	public Stream<IProperty> getAllPropertiesStream(){
		// Base properties come first, then one entry per String metadata key.
		return Stream.concat(Stream.of(BaseProperty.values()), getMetaProps().stream());
	}
	
	/**@return a filtered view of all metadata of item as a PropertyMeta*/
	@NotNull
	public List<PropertyMeta> getMetaProps(){
		// A new list is returned on each call, empty when there is no metadata set. Entries whose
		// key is not a String are skipped.
		List<PropertyMeta> vPropsMeta = new ArrayList<>();
		RvMetadataSet metaData = this.getMetadataSet();
		if(metaData==null)
			return vPropsMeta;
		
		for (Map.Entry<Object, Object> data : metaData.getIterableSet()) {
			if (data.getKey()instanceof String) {//non valid if test is on data.getValue() instanceof String 
				String sKey = (String) data.getKey();
				PropertyMeta propMeta = new PropertyMeta(sKey);
				vPropsMeta.add(propMeta);
			}
		}
		
		return vPropsMeta;
	}

	@Override
	public void dispatchPropertyChange(IProperty prop, Object oldValue) {
		m_observableProperties.dispatchPropertyChange(prop, oldValue);
	}


public enum BaseProperty implements IProperty
	{
	 @Scriptable(aliases= "NAME", providerClass = RvDEBase.class)
	 NAME(TypeField.STRING)
,@Scriptable(aliases= "LOCKED", providerClass = RvDEBase.class) LOCKED(TypeField.BOOLEAN)
,@Scriptable(aliases= "CREATOR", providerClass = RvDEBase.class ) CREATOR(TypeField.STRING)
,@Scriptable(aliases= "DATE_MOD", providerClass = RvDEBase.class) DATE_MOD(TypeField.STRING)
,@Scriptable(aliases= "MOD_BY", providerClass = RvDEBase.class)MOD_BY(TypeField.STRING)
,@Scriptable(aliases= {"DATE_CREATED", "DATECREATION"}, providerClass = RvDEBase.class) DATE_CREATED(TypeField.STRING)
,@Scriptable(aliases= "COMMENT", providerClass = RvDEBase.class)COMMENT(TypeField.STRING_MULTILINE)
,@Scriptable(aliases= "SHOWCOMMENT", providerClass = RvDEBase.class) SHOWCOMMENT(TypeField.BOOLEAN)
,@Scriptable(aliases= "TYPE_MS", providerClass = RvDEBase.class) TYPE_MS(TypeField.STRING)
,@Scriptable(aliases= "VERSION_SOFT", providerClass = RvDEBase.class)VERSION_SOFT(TypeField.STRING)
,@Scriptable(aliases= "EXPORT_SCRIPT", providerClass = RvDEBase.class) EXPORT(TypeField.BUTTON)
;
	private TypeField m_typeField; 
	private BaseProperty(TypeField typeField) { m_typeField =typeField;}	
	@Override
	public TypeField getTypeField() {return m_typeField;}
	}

	/**@return value object/data looked up from a specific {@link IProperty} key*/
	@Override
	public Object getValue(IProperty prop){
		// PropertyMeta is checked before BaseProperty, so metadata keys never reach the switch.
		// Other property types go to the interface default.
		if(prop instanceof PropertyMeta propMeta){
			return this.getMetadata(propMeta.getKey());
		}else {
			BaseProperty propBase = prop.as(BaseProperty.class);
			if(propBase==null)
				return IRvPopupProvider.super.getValue(prop);
		
			switch(propBase){
			case NAME: return getName();
			case LOCKED: return isLocked();
			case CREATOR: return getCreatorName(); 
			case DATE_MOD: return getDateModifiedAsString();
			case MOD_BY: return getModifiedOrigin();
			case DATE_CREATED: return getDateCreatedAsString();
			case COMMENT: return getComments();
			case SHOWCOMMENT: return this.isCommentShown();
			case TYPE_MS: return this.contextDependentType();
			// VERSION_SOFT and EXPORT carry no value at this level and give "".
			case VERSION_SOFT: return "";
			case EXPORT: return "";
			default : 
				Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".getValue("+prop+")");
				return null;
			}
		}
	}

	/**Converts value to be properly printed in some exports format.
	 * CAUTION: All value types does not have a specific line delimiter, and the IStringWriter used in this function must always feature a fallback delimiter for such case.*/
	@Override
	@Deprecated//Use getValueAsString
	public String printValue(IProperty prop, ILineWriter writer){
		// Only COMMENT is handled. Any other BaseProperty logs an error and returns "Undefined".
		BaseProperty propBase = prop.as(BaseProperty.class);
		if(propBase==null)
			return IRvPopupProvider.super.printValue(prop, writer);
		switch(propBase){
		case COMMENT: return getComments();
		default : 
			Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".printValue("+prop+")");
			return "Undefined";
		}
	}
	
	/**@return value looked up from a specific {@link IProperty} key, as a String*/
	@Override
	public String getValueAsString(IProperty prop){
		BaseProperty propBase = prop.as(BaseProperty.class);
		// Non-base properties fall back to the interface default. The error is logged for all of
		// them except RvCustomProperty instances.
		if(propBase==null)	{
			if(!(prop instanceof RvCustomProperty))
				Rvlog.logger.error("Falling back to "+"IRvPropertyGetter.getValueAsString("+prop+")");
			return IRvPopupProvider.super.getValueAsString(prop);
		}
			
		switch(propBase){
		case NAME: return name();
		case CREATOR: return getCreatorName(); 
		case DATE_MOD: return getDateModifiedAsString();
		case MOD_BY: return getModifiedOrigin();
		case DATE_CREATED: return getDateCreatedAsString();
		case COMMENT: 
			String comment = getComments();
			// Flattens the comment to one line without semicolons: ";" becomes a space and each
			// run of newlines becomes one "|". So "a;b\n\nc" becomes "a b|c".
			comment = comment.replaceAll(";"," ");
			comment = comment.replaceAll("[\\n]+","|");
			return comment;
		case SHOWCOMMENT: return Objects.toString(isCommentShown());
		case TYPE_MS: return this.contextDependentType();
		case VERSION_SOFT: return "";
		case EXPORT: return "";
		default : 
			Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".getValueAsString("+prop+")");
			return null;
		}
	}
	
	/**Set value to self, then updates the modification date unless locked
	 * @param prop
	 * @param newValue the value to set.
	 * @return the result of {@link #setValueDirect(IProperty, Object, boolean)}.*/
	@Override
	public final boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
		boolean bOk = setValueDirect(prop, newValue, bInformWorld);
		// The modification date is stamped only after a successful set. It is never stamped when
		// DATE_MOD itself is set, since that would overwrite the value just written, and never on
		// a locked item.
		if(bOk && prop!=BaseProperty.DATE_MOD && !this.isLocked())
			this.setDateModified(new Date(), bInformWorld);		
		return bOk;
	}
	
	/**Protected version of {@link #setValue(IProperty, Object, boolean)}, without updating the modification date.
	 * This is where the data structure could be concretly changed. 
	 * @param newValue the value to set.
	 * @return false if the property is unhandled or not settable, true otherwise.
	 * */
	protected boolean setValueDirect(IProperty prop, Object newValue, boolean bInformWorld) {
		// Metadata properties are always stored and reported as success.
		if(prop instanceof PropertyMeta propMeta){
			addMetadata(propMeta.getKey(), newValue, bInformWorld);
			return true;
		}else {
			BaseProperty propBase = prop.as(BaseProperty.class);
		if(propBase==null)
			return IRvPopupProvider.super.setValue(prop, newValue, bInformWorld);
		
		// The old value is read before the change so observers receive it through
		// dispatchPropertyChange.
		Object oldValue = getValue(prop);
		boolean bChanged = false;
		switch(propBase){
		case NAME: 
			if(newValue instanceof String)
				bChanged = setName((String)newValue, bInformWorld);
			break;
		// CREATOR and MOD_BY cast newValue to String, so a value of another type throws
		// ClassCastException.
		case CREATOR: bChanged = setCreatorName((String)newValue);break;
		case DATE_MOD: bChanged = setDateModified( newValue);break;
		case MOD_BY: bChanged= setModifiedOrigin( (String)newValue);;break;
		case DATE_CREATED: bChanged= setDateCreated(newValue);break;
		// COMMENT and SHOWCOMMENT return the setter's result directly and dispatch no change here.
		case COMMENT: return setComments(newValue, bInformWorld);
		case SHOWCOMMENT: return setShowComment(newValue, bInformWorld);
		// LOCKED, TYPE_MS and EXPORT are accepted without effect and still return true.
		case LOCKED: break;
		case VERSION_SOFT: return false;
		case TYPE_MS: break;
		case EXPORT: break;
		default : 
			Rvlog.logger.error("Unhandled "+this.getClass().getSimpleName()+".setValue("+prop+")");
			return false;
		}
		// Observers are notified only on a real change, but handled cases return true either way.
		if(bChanged)
			dispatchPropertyChange(prop, oldValue);
		return true;}
	}
	
	@Override
	public IProperty.EditableState isPropertyEditable(IProperty prop, Object context) {
		BaseProperty propBase = prop.as(BaseProperty.class);
		if(propBase==null)
			return IRvPopupProvider.super.isPropertyEditable(prop, context);
		
		switch(propBase){
		// A locked item's name is always read-only.
		case NAME: return this.isLocked()? IProperty.EditableState.READ_ONLY : this.getEditable();
		case CREATOR:
		case DATE_MOD:
		case MOD_BY:
		case DATE_CREATED:
		case TYPE_MS:
		case VERSION_SOFT: return IProperty.EditableState.READ_ONLY;
		// SHOWCOMMENT and EXPORT stay enabled even on items that are otherwise read-only.
		case SHOWCOMMENT:
		case EXPORT: return IProperty.EditableState.ENABLED;
		default : return this.getEditable();
		}
	}

	@Override
	public RvPopupContent createPopupContent(IRvPropertyProvider prov) {
		RvPopupContent popupContent = new RvPopupContent(prov);
		addCustomEntries(popupContent, prov);
		return popupContent;
	}

	/**Adds custom popup entries that are defined in properties config file. 
	 * @return false if prov is null, otherwise the result of walking the rule nodes*/
	protected boolean addCustomEntries(RvPopupContent popupContent, IRvPropertyProvider prov) {
		if(prov == null)
			return false;

		Consumer<ITreeNode<IRvPropertyProvider>> whatToApply = ( nodeRuleAction)->{
			// Each walked node must be a RuleAction, or the cast throws ClassCastException.
			RuleAction rule = (RuleAction)nodeRuleAction;
			RvRuleManager.EvaluatedRule eval = RvRuleManager.evalBubbleRule(rule, prov);
			// Rules that give no result, or no property, add no entry.
			if(eval==null || eval.prop == null)
				return;
			
			String sText = RvUtilText.wrapHTML(eval.prop.name() + ": " + eval.sText, true);
		    BubbleEntry entry = new BubbleEntry(sText, null, eval.bCollapsed);
		    popupContent.addContent(entry);
		};

		RvRuleManager man = RvRuleManager.getCurrent();
		// The debug trace is written only above verbosity 1.
		if(man.verbosity()>1)
			Rvlog.logger.debug("Applying custom bubble rules for "+prov.getValue(BaseProperty.NAME));
		return man.walkNodes(whatToApply, prov);
	}

	public void putAll(RvMetadataSet dataSet){
		// Requires getMetadataSet() to be non-null.
		getMetadataSet().putAll(dataSet);
	}
	
	public abstract void setDrawnAll(boolean b, boolean bInformWorld);

	/**
	 * @return true if the {@link RvDEBase} is dirty, meaning it has been modified in some way.
	 * The practical use is for database items, to see if they needed to be written to db
	 * Always false/considered not dirty by default until its dirty state is implemented in child classes.
	 */
	public boolean isDirty() {
		return false;
	}
	/**Not supported by default.
	 * @throws UnsupportedOperationException always*/
	public boolean setDirty() {
		throw new UnsupportedOperationException();
	}
	/**Sets the state of dirty flag. Does nothing by default.
	 * @throws UnsupportedOperationException when the app is in editor mode
	 * @return false*/
	public boolean setDirty(boolean bIsDirty) {
		// Nothing is stored here: editor mode throws, and any other case returns false. setClean()
		// therefore also throws in editor mode.
		RvAppState as = RvAppState.getCurrent();
		if(as!=null && as.getEditorMode())
			throw new UnsupportedOperationException();
		return false;
	}
	/**Just an alias for setDirty(false);
	 * Useful to have parsed items not considered dirty when added to a grid in edition	 */
	public void setClean() {
		setDirty(false);
	}


}
