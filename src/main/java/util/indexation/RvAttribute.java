package util.indexation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reading and writing of the values of the index files: integers and floats of 1 to 8 bytes,
 * UTF-8 strings (with their 2-byte size) and short UTF-16 strings (1-byte count, 2 bytes a
 * character). Multi-byte values are big-endian.
 */
public class RvAttribute
{
	/**
	 * The byte size is always written first (on 2 bytes), as {@link #readString} reads it.
	 * 
	 * @param bSizeToo whether the returned count takes in the 2 bytes of the size
	 * @return bytes written
	 */
	public static int writeString(DataOutputStream os, String str, boolean bSizeToo) throws IOException
	{
		final byte[] b = (str == null ? "" : str).getBytes(StandardCharsets.UTF_8);
		if (b.length > 0xFFFF)
			throw new IOException("String too long: " + b.length + " bytes");
		os.writeShort(b.length);
		os.write(b);
		return b.length + (bSizeToo ? 2 : 0);
	}

	/**
	 * A string written with its size.
	 */
	public static String readString(DataInputStream in) throws IOException
	{
		final int n = in.readUnsignedShort();
		final byte[] b = new byte[n];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/**
	 * At most 255 characters.
	 * 
	 * @return bytes written
	 */
	public static int writeStringUTF16(DataOutputStream os, String str) throws IOException
	{
		final String s = str == null ? "" : str;
		if (s.length() > 0xFF)
			throw new IOException("String too long: " + s.length() + " characters");
		os.writeByte(s.length());
		os.writeChars(s);
		return 1 + 2 * s.length();
	}

	public static String readStringUTF16(DataInputStream in) throws IOException
	{
		final int n = in.readUnsignedByte();
		final char[] c = new char[n];
		for (int i = 0; i < n; i++)
			c[i] = in.readChar();
		return new String(c);
	}

	/**
	 * The low byteSize bytes of the value.
	 * 
	 * @return bytes written
	 */
	public static int writeIntType(DataOutputStream os, long value, int byteSize) throws IOException
	{
		for (int i = byteSize - 1; i >= 0; i--)
			os.writeByte((int) (value >>> (8 * i)));
		return byteSize;
	}

	/**
	 * An integer of byteSize bytes, sign-extended when it fills 8, 4, 2 or 1 bytes.
	 */
	public static long readIntType(DataInputStream in, int byteSize) throws IOException
	{
		switch (byteSize)
		{
			case 1: return in.readByte();
			case 2: return in.readShort();
			case 4: return in.readInt();
			case 8: return in.readLong();
			default:
				long v = 0;
				for (int i = 0; i < byteSize; i++)
					v = (v << 8) | in.readUnsignedByte();
				return v;
		}
	}

	/**
	 * A float on 4 bytes or a double on 8.
	 */
	public static int writeFloatType(DataOutputStream os, double value, int byteSize) throws IOException
	{
		if (byteSize == 8)
			os.writeDouble(value);
		else if (byteSize == 4)
			os.writeFloat((float) value);
		else
			throw new IOException("Unsupported float size: " + byteSize);
		return byteSize;
	}

	public static double readFloatType(DataInputStream in, int byteSize) throws IOException
	{
		if (byteSize == 8)
			return in.readDouble();
		if (byteSize == 4)
			return in.readFloat();
		throw new IOException("Unsupported float size: " + byteSize);
	}
}
