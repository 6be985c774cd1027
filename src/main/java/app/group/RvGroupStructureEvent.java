/*
 * Carries the data of one group-structure change. The event type and the light-operation flag are
 * fixed when the event is built, and the node, item, concerned groups and items, matrix, relative
 * flag and stage are set afterwards. Each setter returns this, so an event can be built in one
 * chained expression, e.g. new RvGroupStructureEvent(type).setNode(n).setStage(EventStage.BEGIN).
 * Fields never set stay null or false, and the stage stays UNKNOWN.
 */
package app.group;

import app.deitem.RvDEItem;
import app.deitem.RvDEItemEvent;
import app.deitem.RvDEItemGroup;

import java.util.List;

import rv3D.NotNull;

import tuples.Matrices;

public class RvGroupStructureEvent {

	private RvGroupStructureNode node; // The group concerned by the event
	private RvDEItem item; // The item concerned by the event
	/**
	 * Final and set only by the constructors; the one-argument constructor makes it false.
	 */
	private final boolean isLightOperation;

	/**
	 * The setters store the caller's list reference without copying, so the getters hand back that
	 * same list.
	 */
	private List< RvDEItemGroup > concernedGroups;
	private List< RvDEItem > concernedItems;
	private boolean bUpdateDB;
	private RvDEItemGroup.GroupModificationDetail modifDetail;
	private final RvDEItemEvent.Type m_type;

	/**
	 * BEGIN, MIDDLE and END tell which call of a sequence this event is; UNKNOWN means setStage
	 * was never called.
	 */
	public static enum EventStage { UNKNOWN, BEGIN, MIDDLE, END };
	@NotNull private EventStage stage = EventStage.UNKNOWN;  

	private Matrices.Mat4d matrix;
	private boolean isRelative;
	@Deprecated
	private boolean isInnerSystem;
	
	public RvDEItemEvent.Type type() {
		return m_type;
	}

	public List< RvDEItemGroup > getConcernedGroups() {
		return concernedGroups;
	}

	public RvDEItemGroup.GroupModificationDetail getModifDetail() {
		return modifDetail;
	}

	public RvGroupStructureEvent setModifDetail( RvDEItemGroup.GroupModificationDetail modifDetail ) {
		this.modifDetail = modifDetail;
		return this;
	}

	public RvGroupStructureEvent setUpdateDB( boolean bUpdateDB ) {
		this.bUpdateDB = bUpdateDB;
		return this;
	}

	public RvGroupStructureEvent setConcernedGroups( List< RvDEItemGroup > concernedGroups ) {
		this.concernedGroups = concernedGroups;
		return this;
	}

	public RvGroupStructureEvent setConcernedItems( List< RvDEItem > concernedItems ) {
		this.concernedItems = concernedItems;
		return this;
	}

	public RvGroupStructureEvent setItem( RvDEItem item ) {
		this.item = item;
		return this;
	}

	public RvGroupStructureEvent setNode( RvGroupStructureNode node ) {
		this.node = node;
		return this;
	}

	public List< RvDEItem > getConcernedItems() {
		return concernedItems;
	}

	public RvGroupStructureNode getGroupStructureNode() {
		return node;
	}

	public RvDEItem item() {
		return item;
	}

	public boolean isLightOperation() {
		return isLightOperation;
	}

	/** Returns whether concern the first call, the middle one or the last one */
	public EventStage getStage() {
		return stage;
	}

	public RvGroupStructureEvent setStage( EventStage stage ) {
		this.stage = stage;
		return this;
	}

	public Matrices.Mat4d getMatrix() {
		return matrix;
	}

	public RvGroupStructureEvent setMatrix( Matrices.Mat4d matrix ) {
		this.matrix = matrix;
		return this;
	}

	public boolean isRelative() {
		return isRelative;
	}

	public RvGroupStructureEvent setRelative( boolean isRelative ) {
		this.isRelative = isRelative;
		return this;
	}

	public boolean isInnerSystem() {
		return isInnerSystem;
	}

	public RvGroupStructureEvent setInnerSystem( boolean isInnerSystem ) {
		this.isInnerSystem = isInnerSystem;
		return this;
	}

	/**
	 * Same as passing false for isLightOperation.
	 */
	public RvGroupStructureEvent( RvDEItemEvent.Type type ) {
		this( type, false );
	}
	
	public RvGroupStructureEvent( RvDEItemEvent.Type type, boolean isLightOperation ) {
		this.m_type = type;
		this.isLightOperation = isLightOperation;
	}
}
