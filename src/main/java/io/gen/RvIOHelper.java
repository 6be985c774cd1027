/*
 * Loads files from disk into byte arrays, optionally passing them through
 * CompressionUtils.decompress, and builds suggested export file names. Each file reader opens a
 * buffered stream, logs failures at debug level rather than throwing them, and returns null when
 * the file cannot be opened or decompression fails. getBytes(String) hands the copying to
 * getBytes(InputStream) and closes the stream in a finally block, and getBytes(String, boolean)
 * adds decompression on top of it.
 */
package io.gen;

import io.project.IRvProject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.logging.Rvlog;

/** Reading/Writing/Examining files on disk
 * methods for manipulating files & paths
 * 
 *
 */
public class RvIOHelper  {
	
	/**
	 * Reads the whole file in one call into a buffer sized before reading; when decompression is
	 * requested and fails, null is returned instead of the raw bytes.
	 */
	public static byte[] binaryFile2byteBuffer(String completeFN, boolean bIsCompressed) {
		File fichier = new File( completeFN );
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(fichier)); 
		} catch (FileNotFoundException e1) {
			Rvlog.logger.debug(  Rvlog.toString(e1) );
		};
		// A null stream here means the FileNotFoundException above was caught, so the caller gets
		// null.
		if( fis==null ) return null;
		byte[] bytes = null;
		try {
			// The buffer length comes from available(), the count of bytes the stream reports it
			// can read without blocking.
			bytes = new byte[fis.available()];
		} catch (IOException e1) {
			Rvlog.logger.debug(  Rvlog.toString(e1) );
		};
		try {
			fis.read(bytes);
		} catch (IOException e) {
			Rvlog.logger.debug(  Rvlog.toString(e) );
		};
		if( bIsCompressed) {
			byte[] bytesCompressed=null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (Exception e) {
				Rvlog.logger.debug( "Couldn't uncompress file "+completeFN+ " (this file will not be taken into consideration)");
				bytesCompressed = null;
			}
			// The stream is still closed below even when decompression has turned bytes into null.
			bytes= bytesCompressed;
		}
		try {
			fis.close();
		} catch (IOException e) {
			Rvlog.logger.debug(  Rvlog.toString(e) );
		};		
		return bytes;
	}

	/**
	 * Skips begin bytes, then reads up to length bytes. For example, on a 100-byte file with begin
	 * 90 and length 20, only 10 bytes remain, so a 10-byte array is returned.
	 */
	public static byte[] binaryFile2byteBuffer(String completeFN, long begin,  int length, boolean bIsCompressed) {
		File fichier = new File( completeFN );
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(fichier)); 
		} catch (FileNotFoundException e1) {
			Rvlog.logger.debug(  Rvlog.toString(e1) );
		};
		if( fis==null ) return null;
		byte[] bytes = null;
		bytes = new byte[length];
		try {
			fis.skip(begin);
			int total = 0;
			int n;
			// A single read may return fewer bytes than requested, so total accumulates until
			// length is reached or read returns -1 at end of stream.
			while (total < length && (n = fis.read(bytes, total, length - total)) != -1)
				total += n;
			// Trims the array when the end of the file came first, so no trailing zero bytes are
			// returned.
			if (total < length)
				bytes = Arrays.copyOf(bytes, total);
		} catch (IOException e) {
			Rvlog.logger.debug(  Rvlog.toString(e) );
		};
		if( bIsCompressed) {
			byte[] bytesCompressed=null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (Exception e) {
				Rvlog.logger.debug( "Couldn't uncompress file "+completeFN+ " (this file will not be taken into consideration)");
				bytesCompressed = null;
			}
			bytes= bytesCompressed;
		}
		try {
			fis.close();
		} catch (IOException e) {
			Rvlog.logger.debug(  Rvlog.toString(e) );
		};		
		return bytes;
	}
	
	/**
	 * Same steps as the String overload, but starts from a File; its log message shows only the
	 * file name.
	 */
	public static byte[] binaryFile2byteBuffer(File file, boolean bIsCompressed) {
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(file)); 
		} catch (FileNotFoundException e1) {
			Rvlog.logger.debug(  Rvlog.toString(e1) );
		};
		if( fis==null ) return null;
		byte[] bytes = null;
		try {
			bytes = new byte[fis.available()];
		} catch (IOException e1) {
			Rvlog.logger.debug(  Rvlog.toString(e1) );
		};
		try {
			fis.read(bytes);
		} catch (IOException e) {
			Rvlog.logger.debug(  Rvlog.toString(e) );
		};
		if( bIsCompressed) {
			byte[] bytesCompressed=null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (Exception e) {
				Rvlog.logger.debug( "Couldn't uncompress file "+file.getName()+ " (this file will not be taken into consideration)");
				bytesCompressed = null;
			}
			bytes= bytesCompressed;
		}
		try {
			fis.close();
		} catch (IOException e) {
			Rvlog.logger.debug(  Rvlog.toString(e) );
		};		
		return bytes;
	}
	

	/**
	 * A ByteArrayInputStream is read in one call of available() bytes; any other stream is copied
	 * in 1024-byte chunks into a ByteArrayOutputStream until read returns -1. The stream is left
	 * open for the caller to close.
	 */
	public static byte[] getBytes(InputStream is) throws IOException {

	    int len;
	    int size = 1024;
	    byte[] buf;

	    if (is instanceof ByteArrayInputStream) {
	      size = is.available();
	      buf = new byte[size];
	      len = is.read(buf, 0, size);
	    } else {
	      ByteArrayOutputStream bos = new ByteArrayOutputStream();
	      buf = new byte[size];
	      while ((len = is.read(buf, 0, size)) != -1)
	        bos.write(buf, 0, len);
	      buf = bos.toByteArray();
	    }
	    return buf;
	}
	
	/**
	 * Returns null when the file cannot be opened. A read IOException propagates, but the finally
	 * block still closes the stream.
	 */
	public static byte[] getBytes(String binaryFileName) throws IOException {

		File fichier = new File( binaryFileName );
		InputStream fis = null;
		try {
			fis = new BufferedInputStream(new FileInputStream(fichier)); 
		} catch (FileNotFoundException e1) {
			Rvlog.logger.debug(  Rvlog.toString(e1) );
		};
		if( fis==null ) {
			return null;
		}
		
		byte[] bytes = null;
		try {
			bytes = getBytes(fis);	
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				Rvlog.logger.debug(  Rvlog.toString(e) );
			};
		}
		return bytes;
	}

	/**
	 * A null from getBytes passes straight through. A decompression exception is logged and leaves
	 * the result null.
	 */
	public static byte[] getBytes(String binaryFileName, boolean bIsCompressed) throws IOException {
		byte[] bytes = RvIOHelper.getBytes(binaryFileName);
		if( bytes==null) {
			return null;
		}
		if( bIsCompressed) {
			byte[] bytesCompressed=null;
			try {
				bytesCompressed = CompressionUtils.decompress(bytes);
			} catch (Exception e) {
				Rvlog.logger.debug( Rvlog.toString(e) );
			}
			bytes= bytesCompressed;
		}		
		return bytes;
	}

	
	/** Constructs a string with a project name + a file name + current date, according to 
	 * the recommendations for file explorer.
	 * 
	 * @param project
	 * @param sName
	 * @param addDate
	 * @return
	 */
	public static String getSuggestedExportFileName(@Nullable IRvProject project, @NotNull String sName, boolean addDate) {
		// Pieces are joined in this order: project name, then an underscore and the timestamp,
		// then an underscore and sName after removeExtension. For example, project "Demo" with
		// addDate false and sName "scan" gives "Demo_scan".
		String fileName = "";
		if( project!=null) {
			fileName += project.getName();
		}
		if( addDate ) {
			String fdt = new SimpleDateFormat("yy-MM-dd_HH,mm").format(new java.util.Date());
			// The pattern's comma becomes "h", so a time of 14:07 is written as 14h07.
			fdt = fdt.replace(",", "h");
			fileName += "_"+fdt;
		}
		// The separator is added only when a prefix exists, so with no project and no date the
		// result is just the processed sName.
		if( !fileName.isEmpty() ) {
			fileName += "_";
		}
		fileName += RvUtilFile.removeExtension(sName);
		fileName = RvUtilFile.removeInvalidChar(fileName);
		return fileName;
	}

}
