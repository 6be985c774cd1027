package io.gen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvUtilFile;
import util.gen.RvUtil;
import util.images.IRvFileExt;
import util.logging.Rvlog;

/** This class utility deals with ZipFiles, particularly making Zips from Folders, and Unziping.
 * 
 *
 */
public class ZipUtils {

	private ZipUtils() {}
	
	/** returns true if success, false else.
	 * 
	 * @param pathSourceFolder
	 * @param comments
	 * @param ext
	 * @return
	 */
	public static boolean zipFolder(@NotNull Path pathSourceFolder, @Nullable String comments, @NotNull IRvFileExt ext) {
		// The archive path is derived from the source folder through ext.ensureAppend.
		Path zipFile = ext.ensureAppend(pathSourceFolder, true);
		return zipFolder(pathSourceFolder, comments, zipFile);
	}
	
	/** zip all the files contained inside pathSrc (recursively), and save the zip file as fileOutZip
	 * 
	 * @param pathSrc
	 * @param comments
	 * @param fileOutZip
	 * @return if success or not.
	 */
	public static boolean zipFolder(@NotNull Path pathSrc, @Nullable String comments, @NotNull Path fileOutZip) {
		// Any exception, including I/O errors from zipFiles, is logged and turned into false.
		try {
			if( ! pathSrc.toFile().exists() ){ 
				return false;
			}
			List<String> vFiles = RvUtilFile.getAllFilesIn(pathSrc);
			zipFiles( pathSrc, comments, fileOutZip, vFiles );
			return true;
		} catch (Exception ex) {
			Rvlog.logger.error("error while saving file "+pathSrc+"\n"+ ex.getMessage());
			return false;
		} 
	}
	
			
	public static void zipFiles(@NotNull Path pathSrc, @Nullable String comments, @NotNull Path fileOutZip, @NotNull List<String> vFiles) throws IOException {
		// A null list returns before the output file is created.
		if( vFiles==null) { return; }
		// try-with-resources closes the stream even if an entry fails. Closing writes the
		// archive's trailing data and comment.
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream( fileOutZip.toFile() ))) {
			Rvlog.logger.info("Started packing file: "+fileOutZip);
			if( ! RvUtil.isNullOrEmpty(comments) ) {
				zos.setComment(comments);
			}
			zipFilesStream( pathSrc, vFiles, zos);
			Rvlog.logger.info("Succesfully packed "+fileOutZip);
		}
	}

	public static void zipFilesStream(Path pathSrc, List<String> vFiles, ZipOutputStream zos) throws IOException {
		byte[] buffer = new byte[2048];
		for(String filename : vFiles) {
			// Entry names are relative to pathSrc, so every file in vFiles is expected to lie
			// under it.
			Path pathRelative = pathSrc.relativize( Paths.get(filename) );
			// A file equal to pathSrc relativizes to an empty path and gets no entry.
			if( ! RvUtil.isNullOrEmpty(pathRelative) ) {
				// Zip entry names use '/' as separator on every platform.
				String sPathRel = RvUtilFile.convertDelimsUnix(pathRelative);
				Rvlog.logger.debug("  File Added : " + sPathRel );
				ZipEntry ze= new ZipEntry(sPathRel);
				// putNextEntry closes the previous entry, so no closeEntry is needed between
				// files.
				zos.putNextEntry(ze);
				try (InputStream in = new FileInputStream(filename)) {
					int len;
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
				}
			}
		}
	}
	
	public static String getZipFileComments(String zipFileName){
		return getZipFileComments(new File(zipFileName));
	}
	public static String getZipFileComments(File zipFile){
		try { 
			// getComment returns null when the archive has no comment. "" below only signals a
			// read failure.
			try (ZipFile zfile = new ZipFile(zipFile) ) { // open zip file as ZipFile
				return (zfile.getComment());   // get comment for zip file
			}
		}catch(Exception ex) {
			Rvlog.logger.error("error while reading file "+zipFile+"\n"+ ex.getMessage());
			return "";
		} 
	}	

	/**
	 * Extract a zip stream to a supplied destination directory.
	 * 
	 * @param in
	 *            The zip stream to extract.
	 * @param outfolder
	 *            The destination directory to extract to (created if it
	 *            doesn't exist).
	 * @throws IOException
	 */
	public static Boolean unzipStream(InputStream in, Path outfolder) throws IOException {
		if( ! outfolder.toFile().exists() ) {
			outfolder.toFile().mkdirs();
		}
		
		try (ZipInputStream zis = new ZipInputStream(in)) {
		byte[] buffer = new byte[1024];
		ZipEntry ze = zis.getNextEntry();

		while (ze != null) {
			String fileName = ze.getName();
			File newFile = null;
			newFile = outfolder.resolve(fileName).toFile();
			// Entries whose resolved path normalizes outside outfolder are logged and skipped,
			// never written.
			if( ! isInsideFolder(outfolder, newFile.toPath()) ) {
				Rvlog.logger.error("Skipping zip entry outside of destination folder: "+fileName);
				ze = zis.getNextEntry();
				continue;
			}
			String parentStr = newFile.getParent();
			// Parents are created per entry because an archive may list a file before its folder,
			// or have no folder entries at all.
			new File(parentStr).mkdirs();
			if (!ze.isDirectory()) {
				try (FileOutputStream fos = new FileOutputStream(newFile)) {

				// extract to this file
				int len;
				// zis.read returns only the current entry's data, then signals its end.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				}
			} else {
				// it is a folder: we create it
				newFile.mkdirs();
			}
			ze = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
		}
		
		// Always true when no exception is thrown. Failures reach the caller as IOException.
		return true;
	}	
	
	
	
	/**
	 * Extract a specified zip archive to a supplied destination directory.
	 * 
	 * @param zipFile
	 *            The zip file to extract.
	 * @param destinationFolder
	 *            The destination directory to extract to.
	 * @param createFolderfromFileName
	 *            If true, a sub-folder named after the zip file is created
	 *            under destinationFolder and used as destination.
	 */
	public static Boolean unzipFile(File zipFile, Path destinationFolder, boolean createFolderfromFileName) {
		try {
			if( createFolderfromFileName ) {
				// we create a new folder with same name as compressed file.
				String filenameshort = IRvFileExt.removeExt( zipFile.getName() );
				destinationFolder = destinationFolder.resolve(filenameshort);			
			}
			// A destination that cannot be made an empty directory ends in the catch below and
			// yields false.
			if( ! RvUtilFile.ensureEmptyDirectory(destinationFolder, false) ) { 
				throw new FileAlreadyExistsException( destinationFolder.toString() );
			}
			return unzipStream(new FileInputStream(zipFile), destinationFolder);
		} catch (Exception e) {
			Rvlog.logger.error("Error while unziping file : "+zipFile +" in folder "+destinationFolder);
			Rvlog.logger.error(Rvlog.toString(e));
			return false;
		}
	}

	/**
	 * True once any non-directory entry name starts with "ATTACHEDFILES". The loop stops at the
	 * first match.
	 */
	public static Boolean isZipContainingAttachedFiles(String fname) throws IOException {
		try (InputStream in = new FileInputStream(fname);
		     ZipInputStream zis = new ZipInputStream(in)) {

		boolean containsFileInsideAttachedFilesFolder = false;
				
		ZipEntry ze = zis.getNextEntry();
		while (ze != null && ! containsFileInsideAttachedFilesFolder ) {
			if( ! ze.isDirectory() ) {
				String fileName = ze.getName();	
				if( fileName.startsWith("ATTACHEDFILES")) {
					containsFileInsideAttachedFilesFolder = true;
				} else {
					containsFileInsideAttachedFilesFolder = false;
				}
			}
			ze = zis.getNextEntry();
		}
		zis.closeEntry();
		zis.close();
		return containsFileInsideAttachedFilesFolder;
		}
	}
	
	/**
	 * Argument order is target first, source second. Returns false on a missing file or an I/O
	 * error.
	 */
	public static boolean unzipTo(Path targetPath, Path sourcePath) {
		try (InputStream input = new FileInputStream( sourcePath.toFile()) ) {
			unzipTo(targetPath, input);
			return true;
		} catch (FileNotFoundException e) {
			Rvlog.logger.error("could not unzip "+sourcePath+" : file doesn't exist.");
		} catch (IOException e) {
			Rvlog.logger.error("problem while unzipping "+sourcePath+" :");
			Rvlog.logger.error(Rvlog.toString(e));
		}
		return false;
		}
	
	public static void unzipTo(Path targetPath, InputStream input) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(input)) {
			ZipEntry ze = zis.getNextEntry();
			while ( ze != null) {
				String entryName = ze.getName();
				Path destPath = targetPath.resolve(entryName);
				if( ! isInsideFolder(targetPath, destPath) ) {
					Rvlog.logger.error("Skipping zip entry outside of destination folder: "+entryName);
				} else if (ze.isDirectory()) {
					// create Folder
					if(  ! destPath.toFile().exists() ) {
						// Directory entries are created only when absent, and existing directories
						// are left as they are.
						if( ! RvUtilFile.ensureEmptyDirectory(destPath, false) ) {
							Rvlog.logger.error(destPath+" could not be emptied while unzipping!");
						}
					}
				} else {
					File file = destPath.toFile();
					RvUtilFile.ensureEmptyFile( file );
					try { 
						try (FileOutputStream fileOutputStream = new FileOutputStream(file,false) ) {
						    // IOUtils.copy stops at the end of the current entry. Closing
						    // fileOutputStream does not close zis, so the loop continues, and an
						    // error on one entry does not stop the next.
						    IOUtils.copy(zis, fileOutputStream);				    
					    }
					} catch( Exception e ) {
						Rvlog.logger.error(Rvlog.toString(e) );
					}
				}
				ze = zis.getNextEntry();
			}
		}		
	}

	// guards against entries such as "../x" escaping the destination folder
	private static boolean isInsideFolder(Path folder, Path target) {
		// Both paths are made absolute and normalized, so "a/../../x" is caught. startsWith
		// compares whole components, so "out2" does not count as inside "out".
		return target.toAbsolutePath().normalize().startsWith(folder.toAbsolutePath().normalize());
	}
				
	public static boolean extractFileFromZip(@NotNull Path pathZip, @NotNull Path pathInternal, @NotNull Path outputFile) {
		try {
			// Files.copy without options throws if outputFile already exists, which yields false.
			try (FileSystem fileSystem = FileSystems.newFileSystem(pathZip) ) {
			    Path source = fileSystem.getPath(pathInternal.toString());
			    Files.copy(source, outputFile);
			}
		}catch(Exception ex) {
			Rvlog.logger.error( Rvlog.toString(ex) );
			return false;
		}
		return true;
	}

	@Nullable
	public static ZipEntry getZipEntry(@NotNull Path pathInternal, ZipFile zf) {
		// Tries the path as formatted first, then the '/'-delimited form used by zip entry names.
		ZipEntry ze = zf.getEntry( pathInternal.toString() );
		if( ze!=null) {
			return ze;
		}
		
		// otherwise, we try with the path converted to unix delimiters:
		String pathUnixDelims = RvUtilFile.convertDelimsUnix(pathInternal);
		return zf.getEntry(pathUnixDelims);
	}
	
	public static Enumeration<? extends ZipEntry> getZipEntries(Path pathZip) {
		try {
		      // Returns null when the archive cannot be opened.
		      try (ZipFile zf = new ZipFile(pathZip.toFile())) {
		          return Collections.enumeration(Collections.list(zf.entries()));
		      }
		} catch(Exception e){
		      System.out.println(e);
		}
		return null;
	}
	
}
