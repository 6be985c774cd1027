/*
 * Builds a project's index.html from a template packaged with the application. It fills numbered
 * placeholders with site owner and name, info text and survey date, and three images. The
 * constructor fixes the output folder, STRUCTURE under the project data folder, and its _Images
 * subfolder for default and copied images. createHTML loads the template and substitutes the
 * placeholders, failing if any brace remains. It then writes the page and asks the current app
 * state to refresh it. Each existing image is resized and re-saved into _Images, and the page
 * refers to it by bare file name.
 */
package app.project;

import app.appstate.RvAppState;

import io.util.RvUtilFormat;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import notifications.IRvNotifProgress;
import notifications.NotificationsUtil;

import resource.ResourceManager;
import resource.ResourceString;
import resource.StreamResource;
import resource.StringDescriptor;

import rv3D.NotNull;
import rv3D.Nullable;

import util.RvTranslation;
import util.gen.RvUtilFrom;
import util.images.RvUtilImage;
import util.logging.Rvlog;

public class RvCreateProjectHTML  {

	// fichier formaté HTML
    public static final String INDEX_TEMPLATE_HTML = "indexTemplate" + RvUtilFormat.EXT_HTML.getDotExt();
    
	/**
	 * Written into the STRUCTURE folder, replacing any earlier page.
	 */
	public static final String INDEX_HTML = "index" + RvUtilFormat.EXT_HTML.getDotExt();

	@NotNull protected final RvProject m_project;

	public static final RvTranslation TEXT_INFO = new RvTranslation("PM_RvProject.ttc.infoTextDef");
	/**
	 * Relative names resolved against _Images to give the default image paths.
	 */
	public Path PATH_LOGO_CUSTOMER = Paths.get("Customer_logo.jpg");
	public Path PATH_LOGO_PRODUCER = Paths.get("Producer_logo.jpg");
	public Path PATH_IMAGE_SCENIC = Paths.get("image_fond.jpg");

	public String m_sTextInfo;
	public Path m_pathLogoCustomer;
	public Path m_pathLogoProducer;
	public Path m_pathImageScenic;
	private Path m_pathSS;   
	private Path m_pathImages; 
	public String m_siteOwner;
	public String m_siteName;

	
	
	//region ::[ init ] ------------------------------------------------------------------------------------------------------------v
	public RvCreateProjectHTML(@NotNull RvProject project) { 

		m_project = Objects.requireNonNull(project);
		// Example: data folder /p/data gives /p/data/STRUCTURE and /p/data/STRUCTURE/_Images.
		m_pathSS = m_project.getFullPathToDataFolder().resolve("STRUCTURE");
		m_pathImages = m_pathSS.resolve("_Images");
		// Must follow the path setup, since the default image paths resolve against m_pathImages.
		this.reset();
	}
	//region ::[ defaultPaths ] ----------------------------------------------------------------------------------------------------v   
	public  Path getDefImageScenic() { return m_pathImages.resolve(PATH_IMAGE_SCENIC); }
	   
	public  Path getDefLogoProducer() { return m_pathImages.resolve(PATH_LOGO_PRODUCER); }
	   
	public  Path getDefLogoCustomer() { return m_pathImages.resolve(PATH_LOGO_CUSTOMER); }
	//end region ----------------------------------------------------------------------------------------------------------^
	    
	private void reset() {
		
		this.m_sTextInfo = TEXT_INFO.toString();
		this.m_pathLogoCustomer = this.getDefLogoCustomer();
		this.m_pathLogoProducer = this.getDefLogoProducer();
		this.m_pathImageScenic = this.getDefImageScenic();
		
		// Owner and site name are copied once here; reset runs only from the constructor.
		m_siteOwner = m_project.getSiteowner();
		m_siteName = m_project.getSitename();
	}
	 
	//end region  ------------------------------------------------------------------------------------------------------------^

	
	 
	//region ::[ createPage ] ------------------------------------------------------------------------------------------------------v
	protected boolean createHTML() {
		
		IRvNotifProgress notif = NotificationsUtil.createAndAddNotification("Creating HTML for project: " + m_project.name());
		
		 
		Path pathText = Paths.get(INDEX_TEMPLATE_HTML);
		// Looked up inside the application package, not on disk.
		StringDescriptor desc = StringDescriptor.create(StreamResource.Source.APP_PACKAGE,pathText);
		ResourceString resHTML = ResourceManager.DEFAULT.getString(desc);
		
		String html = resHTML.tryToLoadNow();
		if (html == null) {
			Rvlog.logger.error("Could not load resource " + pathText); 
			return false;
		}
		
		// Placeholders: {0} producer logo, {1} "owner - name", {2} "info - date", {3} customer
		// logo, {4} scenic image, {5}/{6} its width and height. Logos are bounded by 70 in height
		// and the scenic image by 1200 in width.
		html = replaceImageHTML(notif, html, m_pathLogoProducer, 0, new Dimension(0, 70));
		String s = String.valueOf(this.m_siteOwner)+ " - " + m_siteName;
		html = html.replace("{1}", s);
		// Empty values only raise a warning; the page is still produced.
		if (m_siteOwner.isEmpty() || m_siteName.isEmpty()) {
			notif.addWarning("Owner Site and/or Owner Name are empty!");
		}
		
		
		String sDate = RvUtilFrom.toString(m_project.getValue(RvProject.ProjectProperty.DATE_SURVEY));
		if(m_sTextInfo.isEmpty() || sDate.isEmpty()) {
			notif.addWarning("Project info and/or Survey Date are empty!");
		}
		s = m_sTextInfo + " - "  + sDate;
		html = html.replace("{2}", s);
		
		
		
		html = replaceImageHTML(notif, html, m_pathLogoCustomer, 3, new Dimension(0, 70));
		html = replaceImageHTML(notif, html, m_pathImageScenic, 4, new Dimension(1200,  0));
		// Any leftover brace fails, whether from an unfilled placeholder or one in the inserted
		// text. Example: a non-Path image source leaves its placeholder in place.
		if(html.contains("{") || html.contains("}")) {
			notif.fail("Could not properly parse the HTML file.");
			return false;
		}
		Path pathHTML = m_pathSS.resolve(INDEX_HTML);
		// Only FileNotFoundException is handled; the stream is closed by try-with-resources.
		try (PrintStream out = new PrintStream(new FileOutputStream(pathHTML.toFile()))){
			out.print(html);
		} catch (FileNotFoundException e) {
			Rvlog.logger.error(Rvlog.toString(e));
			notif.addError("Could not write file: " + pathHTML);
			return false;
		}
		
		// Progress is set to 100 only after the file has been written.
		notif.accept(100f, null); 
		notif.hover(); 
		
		this.refreshPageHTML();
		
		return true;
	}

	private void refreshPageHTML() {
		RvAppState as = RvAppState.getCurrent();
		// Without a current app state the refresh is skipped.
		if (as != null) {
			as.siteNodeContainer().refreshPage();
		}
	}
	
	/**
	 * Returns html unchanged unless source is a Path. An existing file is loaded, bounded by
	 * dimsMax when given, and saved under the same name into _Images. A missing file still has its
	 * name inserted and uses a 70 x 70 size.
	 */
	public String replaceImageHTML(IRvNotifProgress notif, String html, Object source, int index, @Nullable Dimension dimsMax) {
		if (source instanceof Path) {
		File file = ((Path)source).toFile();
		String fileName = file.getName();
		Dimension dims;
		if (file.exists()) {
			BufferedImage img = RvUtilImage.load(file);
			
			if (dimsMax != null) {
				img = RvUtilImage.getImageConstrainedSize(img, dimsMax);
			}
			
			File fileOut = m_pathImages.resolve(fileName).toFile();
			
			RvUtilImage.saveImage(img, fileOut);
			notif.addInfo(String.format("Copied source image: %s to %s", file, fileOut.toString())); 
			dims = new Dimension(img.getWidth(), img.getHeight());
		} else {
			notif.addWarning("Missing source file: " + file);
			dims = new Dimension(70, 70);
		}
		// Example: index 3 builds "{3}", which is replaced by the file name.
		String sInd = String.format("{%d}", index);
		html = html.replace(sInd, fileName);
		
    	// Only the scenic image at index 4 fills the size placeholders {5} and {6}.
    	if (index == 4) {
    		html = html.replace("{5}", Integer.toString(dims.width));
    		html = html.replace("{6}", Integer.toString(dims.height));
    	}
		}
		return html;
    }

	//end region  ------------------------------------------------------------------------------------------------------------^
	
	
	
	
	}
