package util.indexation;

import app.MslPayload;

import io.CountingDataInputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Objects;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.gen.LongRange;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/**
 * Local filename-path of a file (WITHIN a saved msl). which is embedded within the msl fil 
 */
public class RawFilePayload extends MslPayload { 
	@NotNull protected File m_file;
	/**
	 * For Reading:		Range of bytes describing the whole sub-byte format (stored unsigned), of this file <br>
	 *               	Sub-bytes include an integer [Point2D] which describes individual offets of each (serialized) point<br>
	 *               	Copied over from the heavy partner. Sometimes we want to know where each file is (light or not light)<br>
	 * For Writing:		Range of bytes describing the whole sub-byte format (stored unsigned), of this file <br>
	 * <br>
	 */
	@NotNull LongRange m_rangeFile = new LongRange(); 
	/** This payload's partner (if it's light, there will be a heavy partner, if it's heavy, there will be a light partner <br>
	 * Used to get the real address. Can be used to find the raw file; <br> */
	@Nullable RawFilePayload m_payloadPartner;
	
	/* Constructor */
	public RawFilePayload(@NotNull final File file, final long iStart, final long iEnd) {	
		super(iStart, iEnd);
		m_file = Objects.requireNonNull(file);
		final long iFileLength = file.length();
		// The length must fit the int prefix written by serializePayload; a missing file reports
		// length 0 and passes.
		if (iFileLength > Integer.MAX_VALUE) throw new IllegalArgumentException("File is too large! " + file);
	}
	/* Constructor */
	public RawFilePayload(final File file, final long iStart) { this(file, iStart, iStart + (file == null ? 0L : file.length())); }
	/* Constructor */
	public RawFilePayload(@NotNull File file) { this(file, 0L); }
	/* Copy constructor */
	public RawFilePayload(@NotNull final RawFilePayload pSrc)  {
		super(pSrc);
		m_file = pSrc.getFile();
		// A light copy finds its partner again through findPartner when it is serialized.
		m_payloadPartner = null; // Don't clone out the partner. only a same-different copy
		// A new range keeps later set calls on the copy from moving the source's range.
		m_rangeFile = new LongRange(pSrc.m_rangeFile);
	}
	@Override public RawFilePayload cloneSelf() { return new RawFilePayload(this); }
	/** @return our block type. Is always {@link BlockType#RAW_FILE} */
	@Override @NotNull public BlockType getBlockType() { return BlockType.RAW_FILE; }
	/* @return The file of this payload */
	public File getFile() { return m_file; }
	/** 
	 * Return the byte range defining the whole subfile, including extra data at the beginning like counters. <br>
	 * Copied over from the heavy file. Going through this can get you a handle to the light file directly <br>
	 * Is 0,0 if the light file does not have a heavy partner <br>
	 */
	@NotNull public final LongRange getRangeFile() { return m_rangeFile; }
	/* @return (loading) The start index of the raw bytes to parse within the main file, only if not loaded as a 'light file' */
	public final long getByteStartFile() { return m_rangeFile.min(); }
	/* @return (loading) The end index of the raw bytes to parse within the main file, only if not loaded as a 'light file' */
	public final long getByteEndFile() { return m_rangeFile.max(); }
	/* @return (loading) The number of raw bytes to parse within the main file, only if not loaded as a 'light file' */
	public final long getByteSizeFile() { return m_rangeFile.size(); }
	/** @return True if the file range (^ above) is empty. Suggests that there is no light counterpart */
	public final boolean isEmptyRangeFile() { return getRangeFile().size() == 0; }
	/* Parses out the overhead bytes covered by the header of the raw-file payload. ex: int for byte length, int for light (file address) */
	public int getBytesPayloadHeader() {
		// Heavy payloads have a 4-byte header; light ones have 8, since they also carry the
		// partner address.
		int iBytesExtra = 4;	// byte-length
		if (isLight()) iBytesExtra += 4;	// Light file address only if payload-lightness is light
		return iBytesExtra;
	}
	
	/** @return our file, by name */
	public String getFileName() { return getFile() == null ? null : getFile().getName(); }

	/** @return True if there is no msl file, or the msl file is packed. */
	@Override public boolean isReading() {
		if (getFileMsl() == null || RvLocatorSerializer.isPacked(getFileMsl())) return true;
		return false;
	}
	/* Replaces the local filename. Not usually recommended! */
	public boolean setFileName(@Nullable File fileName) {
		// A null or empty argument leaves m_file unchanged.
		if (RvUtil.isNullOrEmpty(fileName)) return false;
		// Only the last name component is kept, so "a/b/c.png" becomes "c.png".
		m_file = new File(fileName.getName());
		if (getExtFile().isEmpty()) Rvlog.logger.warn("Sub-file has no extension!");
		return true; 
	}
	/* @return The extension of our file (not necessarily the view-extension, that is, the data type). If there is no extension, this is the "NONE" extension. */
	@NotNull public IRvFileExt.RvFileExt getExtFile() { return IRvFileExt.RvFileExt.getExtension(m_file); }
	/** @return General extension. Get this from our nearest view-parent (by default it should be NONE) */
	@NotNull public IRvFileExt getExtView() {
		final ViewMslPayload nodeView = getNodeMsl().findAncestorPayload(ViewMslPayload.class); 
		return nodeView == null ? IRvFileExt.NONE : nodeView.getExt();
	}

	@Override public String toString() { 
		String s = String.format("%s File='%s'", super.toString(), getFileName()); 
		if (m_payloadPartner != null) {
			// The label names the partner's kind, the opposite of this payload's own lightness.
			s += ", " + (isLight() ? "Heavy" : "Light") + " partner: " + m_payloadPartner.getRangePayload();
		}
		return s;
	}
	/* Called when we want to embed a file into the serialization. Output data stream gets added to */
	@Override public boolean serializePayload(DataOutputStream dos) throws IOException {
		if (super.serializePayload(dos) == false) return false;
		// prefix with the length of the file
		final int iByteLengthFile = (int) getFile().length();
		dos.writeInt(iByteLengthFile);
		// The range is taken after the prefix is written; with dos.size() at 100 before the prefix
		// and a 50-byte file it becomes 104..154.
		m_rangeFile.set(dos.size(), dos.size() + iByteLengthFile); // Set our range to readjust
		// Write out the light file or not??
		if (isLight()) {
			// The partner is looked up once and cached for later writes.
			if (m_payloadPartner == null) m_payloadPartner = (RawFilePayload) findPartner();
			int iAddress;
			if (m_payloadPartner == null) {
				// A 0 address is still written so the record keeps its 4 bytes and readers that
				// skip exactly 4 stay aligned.
				iAddress = 0;
				Rvlog.logger.error("No partner exists for RawFilePayload " + this);
			} else {
				// The address is the start of the partner's payload range, truncated to int.
				iAddress = (int) m_payloadPartner.getRangePayload().min();	// This node's partner has the range
			}
			dos.writeInt(iAddress);
		} else {
			if (serializeRawFile(dos, iByteLengthFile, getFile()) == false) return false;	// Write our real file
		}
		// The name is always last, after either the address or the data, matching the read order.
		dos.writeUTF(m_file.getName());
		return true;
	}
	
	/**
	 * Special action for RawFiles. Two RawFiles are partners if they have the same file. Optionally they can have differening 
	 * payload-lightness. This allows us to bind sterilization of a saved file with a non-saved-yet FILE 
	 */
	@Override public boolean isPartner(@Nullable MslPayload p) {
		if (super.isPartner(p) == false) return false;
		// Payloads DO have the same type,
		if (p instanceof RawFilePayload) {
			RawFilePayload pFile = (RawFilePayload) p; 
			// File.equals compares pathnames, not file contents.
			return pFile.getFile().equals(getFile()); 
		}
		return false;
	}
	
	/* Called when we are reading from a file. Note how we record the position the payload starts. */
	@Override public boolean serializePayload(CountingDataInputStream dis) throws IOException {
		if (super.serializePayload(dis) == false) return false;
		final int iByteLengthFile = dis.readInt();
		// On reading, the range starts after the 4-byte length has been consumed.
		m_rangeFile.set((int) dis.getByteCount(), (int) dis.getByteCount() + iByteLengthFile);
		// Skip the partner address (we're a light container)
		if (isLight()) {
			// skip may move fewer bytes than asked at end of stream, so any short skip is treated
			// as failure.
			final long iSkipped = dis.skip(4);
			if (iSkipped != 4) return false;	// FAIL
		} else {
			// Go ahead and skip the file data
			final long iSkipped = IOUtils.skip(dis, iByteLengthFile);
			if (iSkipped != iByteLengthFile) return false;	// FAIL
		}
		// Read out the extra (non-cos) data we need to finish our serialization
		final String sName = dis.readUTF();
		// The name passes through setFileName, so only its last component is kept and an empty
		// name leaves m_file as it was.
		setFileName(new File(sName));
		return true;
	}
	/** 
	 * Extract the (raw) sub-file bytes we represent out of the local main file <br>
	 * Only do this if we are not "light"! We won't read correctly otherwise <br> 
	 * @param raf: File handle to read data from should be attached to the BIG or OUTER blueprint, blockheavy file
	 * @returns The raw bytes of the data. If this fails then you'll get a zero length array 
	 * @throws IOException */
	public byte[] getRawFileBytes(RandomAccessFile raf) throws IOException {
		// An empty array is the failure result, including when the payload is not being read.
		if (isReading() == false || getByteSizePayload() < 0) return new byte[0];
		final long iStart = getByteStartPayload();
		raf.seek(iStart);
		final byte[] bytes = new byte[(int) getByteSizePayload()];
		// A single read is used; any short read, or -1 at end of file, gives the empty array.
		final int iRead = raf.read(bytes);
		if (iRead < getByteSizePayload()) return new byte[0];
		return bytes;
	}

	/**
	 * Take this sub-file, and stream it to the specified output file. The file can be basically any size <br>
	 * You can only do this if the sub-file is HEAVY. Light files cannot be extracted because they don't know about the
	 * raw-sub-bytes. This will copy out the data stream and give you a locally-writable subfile.<br>
	 * @param fileDest The file to output to
	 * @return True on success, false otherwise. */
	public boolean extractToFile(@Nullable File fileDest) {
		if (isLight()) return false;
		try {
			try (
				DataInputStream dis = new DataInputStream(getInputStream(false)); 
				FileOutputStream fos = new FileOutputStream(fileDest);
			) {
				// A light payload has already returned false before either stream was opened.
				if (isLight()) {
					return false;
				} else {
					// Everything before the sub-file's start is consumed and discarded; a short
					// skip fails.
					if (IOUtils.skip(dis, getByteStartFile()) != getByteStartFile()) return false;	// Eat bytes we don't need to read. FAIL
					final long iBytes = IOUtils.copyLarge(dis, fos, 0, this.getByteSizeFile());
					// A short copy is logged and the method returns false.
					if (iBytes != getByteSizeFile()) {
						Rvlog.logger.error("Could not stream entire filesize " + getByteSizeFile() 
							+ ", only " + iBytes + " of file " + this.getFileName());
						return false;
					}
				}
				return true; 
			}
		} catch (Exception e) { Rvlog.logger.error(Rvlog.toString(e)); }
		return false;
	}
}
