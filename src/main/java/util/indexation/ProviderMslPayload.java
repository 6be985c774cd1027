/*
 * Exposes one property of an IRvPropertyProvider as a typed payload node that can be written to a
 * DataOutputStream and read back from a CountingDataInputStream. Each nested subclass fixes a Java
 * type, a length of 8 passed to the BlockType read and write helpers, and a type name. On writing,
 * getValue reads the raw provider value through getValueDirect and converts it with RvUtilFrom. On
 * reading, the decoded value is pushed back to the provider with setValue. The base constructor
 * resolves the property once from the block type. Copies share that property and the same
 * provider.
 */
package util.indexation;

import app.GenericMslPayload;
import app.MslNodeHelper;

import io.CountingDataInputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Objects;
import java.util.stream.Stream;

import properties.IProperty;
import properties.IRvPropertyProvider;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.RvUtilFrom;
import util.logging.Rvlog;

/**
 * A MslPayload Node where the data comes from a IRvPropertyProvider. 
 */
public abstract class ProviderMslPayload<P> extends GenericMslPayload {
	/**
	 * Copies receive this same reference, so a clone and its source read and write the same stored
	 * value.
	 */
	@NotNull final protected IRvPropertyProvider m_provider;
	/**
	 * Resolved once by the constructor from the block type and provider, and used as the key for
	 * every get and set.
	 */
	@NotNull final protected IProperty m_property;
	
	/**
	 * A MslPayload Node that returns a string value. 
	 * Read byte count should be a multiple of 8!
	 */
	public static class StringMslPayload extends ProviderMslPayload<String> {
		public StringMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
			// A null provider is replaced by a new SingleProvider, giving this payload its own
			// value slot, so the base constructor's null check does not fail on it.
			super(eType, prov == null ? new SingleProvider() : prov, iMin, iMax);
		}
		public StringMslPayload(@NotNull final StringMslPayload pSrc) { super(pSrc); }
		@Override public StringMslPayload cloneSelf() { return new StringMslPayload(this); }
		
		@Override public int getLength() { return 8;	}
		@Override @NotNull public String getValue() { return RvUtilFrom.toString(getValueDirect()); }
		@Override public boolean serializePayload(DataOutputStream dos) throws IOException {
			// writeStringType returns a count, and only a positive count is reported as success.
			if (BlockType.writeStringType(dos, getValue(), false) > 0) return true;
			return false;
		}
		@Override public boolean serializePayload(CountingDataInputStream dis) throws IOException { 
			final String s = BlockType.readStringType(dis);
			// The decoded string goes to the provider without informing listeners, and the
			// provider's result becomes this method's result.
			return setValue(s, false);
		}
		@Override public String getType() { return "STRING"; }
	}
	/**
	 * A MslPayload Node that returns a short value. Read byte count should be a multiple of 8!
	 *
	 */
	public static class ShortMslPayload extends ProviderMslPayload<Short> {
		public ShortMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) { 
			super(eType, prov == null ? new SingleProvider() : prov, iMin, iMax);
		}
		public ShortMslPayload(@NotNull final ShortMslPayload pSrc) {
			super(pSrc);
		}
		@Override public ShortMslPayload cloneSelf() { return new ShortMslPayload(this); }
		
		@Override public int getLength() { return 8;	}
		/**
		 * The raw provider value is converted with 0 passed as the fallback argument.
		 */
		@Override public Short getValue() { return RvUtilFrom.toShort(getValueDirect(), (short) 0); }
		@Override public boolean serializePayload(DataOutputStream dos) throws IOException {
			if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) return true;
			return false;
		}
		/**
		 * The cast keeps only the low 16 bits, so a decoded 70000 is stored as 4464.
		 */
		@Override public boolean serializePayload(CountingDataInputStream dis) throws IOException { return setValue((short) BlockType.readIntType(dis, getLength()), false); }
		@Override public String getType() { return "INT16"; }
	}
	/**
	 * A MslPayload Node that returns a long value. Read byte count should be a multiple of 8!
	 */
	public static class LongMslPayload extends ProviderMslPayload<Long> {
		/**
		 * Package-private, so outside this package only the subclass DateMslPayload can reach it.
		 */
		LongMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) { 
			super(eType, prov == null ? new SingleProvider() : prov, iMin, iMax);
		}
		public LongMslPayload(@NotNull final LongMslPayload pSrc) {
			super(pSrc);
		}
		@Override public LongMslPayload cloneSelf() { return new LongMslPayload(this); }
		
		@Override public int getLength() { return 8; }
		@Override public Long getValue() { return RvUtilFrom.toLong(getValueDirect(), 0L); }
		@Override public boolean serializePayload(DataOutputStream dos) throws IOException {
			if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) return true;
			return false;
		}
		/**
		 * The decoded value is handed to the provider without any narrowing cast, unlike the
		 * short, int and byte variants.
		 */
		@Override public boolean serializePayload(CountingDataInputStream dis) throws IOException { return setValue(BlockType.readIntType(dis, getLength()), false); }
		@Override public String getType() { return "INT64"; }
	}
	/**
	 * A MslPayload Node that returns an intetger. Read byte count should be a multiple of 8!
	 */
	public static class IntMslPayload extends ProviderMslPayload<Integer> {
		public IntMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
			super(eType, prov == null ? new SingleProvider() : prov, iMin, iMax);	
		}
		public IntMslPayload(@NotNull final IntMslPayload pSrc) {
			super(pSrc);
		}
		@Override public IntMslPayload cloneSelf() { return new IntMslPayload(this); }
		
		@Override public int getLength() { return 8; }
		@Override public Integer getValue() { return RvUtilFrom.toInt(getValueDirect(), 0); }
		@Override public boolean serializePayload(DataOutputStream dos) throws IOException {
			if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) return true;
			return false;
		}
		/**
		 * The int cast keeps only the low 32 bits of the decoded value.
		 */
		@Override public boolean serializePayload(CountingDataInputStream dis) throws IOException { return setValue((int) BlockType.readIntType(dis, getLength()), false); }
		@Override public String getType() { return "INT32"; }
	}
	/**
	 * A MslPayload Node that returns a double value. Read byte count should be a multiple of 8!
	 */
	public static class DoubleMslPayload extends ProviderMslPayload<Double> {
		public DoubleMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
			super(eType, prov == null ? new SingleProvider() : prov, iMin, iMax);	
		}
		public DoubleMslPayload(final DoubleMslPayload pSrc) {
			super(pSrc);
		}
		@Override public DoubleMslPayload cloneSelf() { return new DoubleMslPayload(this); }
		
		@Override public int getLength() { return 8; }
		@Override public Double getValue() { return RvUtilFrom.toDouble(getValueDirect(), 0.0); }
		@Override public boolean serializePayload(DataOutputStream dos) throws IOException {
			// Uses the float writer rather than the int writer, with the same length of 8.
			if (BlockType.writeFloatType(dos, getValue(), getLength()) > 0) return true;
			return false;
		}
		/**
		 * Decoded with readFloatType and stored through the provider without informing listeners.
		 */
		@Override public boolean serializePayload(CountingDataInputStream dis) throws IOException { return setValue(BlockType.readFloatType(dis, getLength()), false); }
		@Override public String getType() { return "FLOAT64"; }
	}
	/**
	 * A MslPayload Node that returns a date value. Read byte count should be a multiple of 8!
	 */
	public static class DateMslPayload extends LongMslPayload {
		/**
		 * Inherits the length, both serializers and the cloning pattern from LongMslPayload; only
		 * the value conversion and the names differ.
		 */
		public DateMslPayload(BlockType eType, IRvPropertyProvider prov, long iMin, long iMax) {
			super(eType, prov == null ? new SingleProvider() : prov, iMin, iMax);
		}
		public DateMslPayload(@NotNull final DateMslPayload pSrc) {
			super(pSrc);
		}
		@Override public DateMslPayload cloneSelf() { return new DateMslPayload(this); }
		
		/**
		 * The provider value is converted to a Date and returned as epoch milliseconds, so a
		 * missing date is written as 0.
		 */
		@Override public Long getValue() {
			final Date d = RvUtilFrom.toDate(getValueDirect());
			return d == null ? 0L : d.getTime();
		}
		/**
		 * Calls getValue again, so a missing date prints as the epoch.
		 */
		@Override public String toString() { return super.toString() + " " + new Date(getValue()); }
		/**
		 * Yields "INT64:DATE", because the parent's name is extended.
		 */
		@Override public String getType() { return super.getType() + ":DATE"; }
	}
	/**
	 * A MslPayload Node that returns a byte value. Read byte count should be a multiple of 8!
	 */
	public static class ByteMslPayload extends ProviderMslPayload<Byte> {
		public ByteMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov) {
			// Delegates with a range of 0 to 0.
			this(eType, prov, 0L, 0L);
		}
		public ByteMslPayload(@Nullable BlockType eType, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
			super(eType, prov == null ? new SingleProvider() : prov, iMin, iMax);
		}
		public ByteMslPayload(@NotNull final ByteMslPayload pSrc) {
			super(pSrc);
		}
		@Override public ByteMslPayload cloneSelf() { return new ByteMslPayload(this); }
		
		@Override public int getLength() { return 8; }
		@Override public Byte getValue() { return RvUtilFrom.toByte(getValueDirect(), (byte) 0); }
		@Override public boolean serializePayload(DataOutputStream dos) throws IOException {
			if (BlockType.writeIntType(dos, getValue(), getLength()) > 0) return true;
			return false;
		}
		/**
		 * The byte cast keeps only the low 8 bits, so a decoded 200 becomes -56.
		 */
		@Override public boolean serializePayload(CountingDataInputStream dis) throws IOException { return setValue((byte) BlockType.readIntType(dis, getLength()), false); }
		@Override public String getType() { return "INT8"; }
	}
	/** @return The associated value provider */
	@Override public IRvPropertyProvider getProvider() { return m_provider; }
	/* @return The property to get/set from the {@link #getProvider() provider} */
	public IProperty getProperty() { return m_property; }
	
	/**
	 * Provider that lists no properties.
	 */
	public static class NullProvider implements IRvPropertyProvider { 
		@Override public Stream<IProperty> getAllPropertiesStream() { return Stream.empty(); }
		@Override public String contextDependentType() { return "NullProvider"; }
	};
	/**
	 * One shared instance; it holds no fields of its own.
	 */
	public static final NullProvider NULL_PROVIDER = new NullProvider();
	
	/**
	 * Reads the provider through getValue, so the printed text reflects the current stored value,
	 * for example an IntMslPayload shows "(INT32) "5"".
	 */
	@Override public String toString() { return String.format("%s (%s) \"%s\"", super.toString(), getType(), getValue()); }

	/**
	 * Holds one value for whatever property it is asked about, which is how each payload without a
	 * real provider gets a private slot.
	 */
	public static class SingleProvider<T> implements IRvPropertyProvider { 
		@Nullable protected T m_value; 
		@Override public Stream<IProperty> getAllPropertiesStream() { return Stream.empty(); }
		@Override public String contextDependentType() { return "StringProvider"; }
		/**
		 * Ignores the property argument and returns the single stored value, which may be null
		 * before the first set.
		 */
		@Override @Nullable public T getValue(IProperty prop) { return m_value; }
		/**
		 * Ignores the property and bInformWorld, stores the value and returns true; any exception
		 * is logged and false is returned.
		 */
		@Override public boolean setValue(IProperty prop, Object newValue, boolean bInformWorld) {
			try {
				m_value = (T) newValue;
				return true;
			} catch (Exception e) { 
				Rvlog.logger.error(Rvlog.toString(e));
				return false;
			}
		}
	};
	/* Constructor */
	ProviderMslPayload(@Nullable BlockType eBlock, @NotNull IRvPropertyProvider prov, long iMin, long iMax) {
		// The base class receives the block type and the min and max range before the provider and
		// property are checked.
		super(eBlock, iMin, iMax);
		m_provider = Objects.requireNonNull(prov);
		// A null block type throws NullPointerException here, after the base constructor has
		// already run.
		m_property = MslNodeHelper.blockToProp(Objects.requireNonNull(eBlock), m_provider);
	}
	/* Copy Constructor */
	public ProviderMslPayload(@NotNull final ProviderMslPayload<?> pSrc) { 
		super(pSrc);
		// Shares the provider and property, not copies of them, so setValue on either payload
		// changes what both return.
		m_provider = pSrc.m_provider;
		m_property = pSrc.m_property;
	}
	/** @return The current value of the property attached to the provider */
	public abstract P getValue();
	/**
	 * Raw untyped provider value; each subclass's getValue converts it and supplies its own
	 * fallback.
	 */
	protected Object getValueDirect() { return m_provider.getValue(m_property); }
	/** @return The type name of this payload */
	public abstract String getType();
	/**
	 * This will update the actual node's internal property value
	 * @param value The new value
	 * @param bInformWorld Passed on to the provider
	 * @return The provider's result of setting the value
	 */
	public boolean setValue(Object value, boolean bInformWorld) { return m_provider.setValue(m_property, value, bInformWorld); }
}
