package app.appstate;

import algo.detection.RvDetectionListener;
import app.RvGenericEvent;
import app.group.RvGroupBrowser;
import app.project.RvProjectListener;
import app.site.RvSiteBrowser;
import calibration.RvImagePanelListener;

import io.pointcloud.RvLoaderE57;
import io.xml.RvXmlHelper;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.table.TableColumn;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import octree.OctreeTask;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import rv3D.Nullable;

import tuples.Col3f;
import util.components.popup.RvContextualMenuManager;
import util.config.RvConfiguration;
import util.logging.Rvlog;
import util.orga.RvConfigurationManager;
import util.pointcloud.RvPointCloudBranchGroup;
import view.gen.RvCanvas3D;
import view.gen.RvPanel;
import view.gen.RvPanelListener;
import view.pov.RvPanelPointOfView;
import view.threed.RvPanel3D;

/**
 * Base application state. Each setter writes its value to the configuration, and when bFireEvent
 * is true it also pushes the value to the registered panels that match the setter's panel type.
 * With bFireEvent false, only the stored value changes.
 */
public abstract class RvAppState implements RvPanelListener, RvImagePanelListener, RvProjectListener, RvDetectionListener
		 {
	protected RvConfigurationManager m_configManager = new RvConfigurationManager();
	/**
	 * This is a HashSet, so the panels are visited in no fixed order. Nothing here may rely on one
	 * panel being updated before another.
	 */
	private final Set<RvPanel> m_panels = new HashSet<>(); 

	protected RvSiteBrowser m_siteBrowser = null;
	protected RvGroupBrowser m_groupBrowser = null;
	
   	// 3D cursor (temporarily directly stored in config file).
	public void setCursor3DColorCursor_DUM(Col3f col) { m_configManager.setConfigurationItem("CURSOR3D COLOR CURSOR", col); }

	public void setCursor3DColorRay_DUM(Col3f col) { m_configManager.setConfigurationItem("CURSOR3D COLOR RAY", col); }


	public void setCursor3DShininessCursor_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D SHININESS CURSOR", val); }

	public void setCursor3DTransparencyCursor_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D TRANSPARENCY CURSOR", val); }

	public void setCursor3DRadiusCursor_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D RADIUS CURSOR", val); }

	public void setCursor3DLineSizeRay_DUM(double val) { m_configManager.setConfigurationItem("CURSOR3D LINE SIZE RAY", val); }


	// Navigation items (temporarily directly stored in config file).
	public void setNavigationSphereColor_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION SPHERE COLOR", col); }

	public void setNavigationSphereTransparency_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION SPHERE TRANSPARENCY", val); }

	public void setNavigationSphereRadius_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION SPHERE RADIUS", val); }

	public void setNavigationSphereShininess_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION SPHERE SHININESS", val); }


	public void setNavigationTriedreColorAxisX_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS X", col); }

	public void setNavigationTriedreColorAxisY_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Y", col); }

	public void setNavigationTriedreColorAxisZ_DUM(Col3f col) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE COLOR AXIS Z", col); }

	public void setNavigationTriedreAxisLength_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE AXIS LENGTH", val); }

	public void setNavigationTriedreLineSize_DUM(double val) { m_configManager.setConfigurationItem("NAVIGATION TRIEDRE LINE SIZE", val); }


	public void setBackgroundColorView3D(Color col, boolean bFireEvent) {
		RvConfiguration.getcurrent().getCloudVisParams().setColorBG(col);
		if(bFireEvent){
			// cycle over all panels
			for (RvPanel panel : m_panels) {
				RvCanvas3D canvas = panel.canvas();
				canvas.setBackgroundColor(col);			
			}
		}
	}
	public Color getBackgroundColorView3D() { 
		return RvConfiguration.getcurrent().getCloudVisParams().getColorBG(); 
	}

	/**
	 * The new maximum is set on point-of-view panels only. A field of view already above it is
	 * pulled down, so a current 75 with a new max of 60 becomes 60.
	 */
	public void setFovMaxView3D(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("RICH FRAME FOV MAX", val);
		if(bFireEvent){
			// cycle over the Rich Frame panels
			for (RvPanel panel : m_panels) {
				if (panel instanceof RvPanelPointOfView){
					panel.canvas().setFieldOfViewMax(val);
					if((panel.canvas().fieldOfView()>val)){
						panel.canvas().setFieldOfView(val);
					}
				}
			}
		}		
	}

	/**
	 * This mirrors the maximum: a current field of view below the new minimum is raised to it, so
	 * 20 with a new min of 30 becomes 30.
	 */
	public void setFovMinView3D(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("RICH FRAME FOV MIN", val); 			
		if(bFireEvent){
			// cycle over the Rich Frame panels
			for (RvPanel panel : m_panels) {
				if (panel instanceof RvPanelPointOfView){
					panel.canvas().setFieldOfViewMin(val);
					if((panel.canvas().fieldOfView()<val)){
						panel.canvas().setFieldOfView(val);
					}
				}
			}
		}
	}

	// Point cloud. 
	public float getPointCloudPointSizeHR() { return (float)(RvConfiguration.getcurrent().getCloudVisParams().getSizeEnhance()) / 100.0f; }

	/**
	 * The size is stored as an int in hundredths and truncated. 1.5 is stored as 150, while 1.237
	 * is stored as 123 and reads back as 1.23.
	 */
	public void setPointCloudPointSizeHR(float val, boolean bFireEvent) { 
		RvConfiguration.getcurrent().getCloudVisParams().setSizeEnhance((int) (val * 100.0f)); 
		if(bFireEvent){ recalculatePointCloudAppearances(); }	
	}

	@Deprecated
	public void setPointCloudPointSizeMR(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE MR", val); 
		if(bFireEvent){ recalculatePointCloudAppearances(); }	
	}

	@Deprecated
	public void setPointCloudPointSizeLR(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("POINT CLOUD POINT SIZE LR", val); 
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	public void setPointCloudAntialiasing(int val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("POINT CLOUD ANTIALIASING", val);
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	/**
	 * This reads the size back from the configuration rather than taking the caller's float, so
	 * the hundredths truncation applies everywhere. Only 3D panel canvases are updated, followed
	 * by the static point size in RvPointCloudBranchGroup and RvLoaderE57.
	 */
	private void recalculatePointCloudAppearances() {
		float pointSizeHR = getPointCloudPointSizeHR();
		for (RvPanel panel : m_panels) {
			if (!(panel instanceof RvPanel3D)) { continue; }
			RvCanvas3D canvas = panel.canvas();
			canvas.updatePointSize(pointSizeHR);
		}
		RvPointCloudBranchGroup.updatePointSize(pointSizeHR);
		RvLoaderE57.setPointSize(pointSizeHR);
	}

	public void setPointCloudBasisColor(Col3f col, boolean bFireEvent) {
		m_configManager.setConfigurationItem("3DVIEW POINT CLOUD BASIC COLOR", col);
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	public void setPointCloudGammaCorrection(double val, boolean bFireEvent) {
		m_configManager.setConfigurationItem("POINTCLOUD ITEM GAMMA CORRECTION", val);
		if(bFireEvent){ recalculatePointCloudAppearances(); }
	}

	public int getPointCloudMaxDisplayedMillions() { 
		return RvConfiguration.getcurrent().getCloudVisParams().getBudget(); 
	}

	/**
	 * The configuration keeps the millions truncated to an int, while the panels receive val * 1e6
	 * untruncated. For 2.7, the getter returns 2 but each 3D panel gets 2,700,000.
	 */
	public void setPointCloudMaxDisplayedMillions(double val, boolean bFireEvent) { 
		RvConfiguration.getcurrent().getCloudVisParams().setBudget((int) val); 
		if(bFireEvent){
			// cycle over the 3D Panels
			for (RvPanel panel : m_panels) {
				if (!(panel instanceof RvPanel3D)) { continue; }
				panel.setNbPointsMaxAllowed((int) (val * 1e6));
			}
		}
	}

	public void setPointCloudTanQualityRatio(double val, boolean bFireEvent) {
		// The value returned by OctreeTask is the one it actually applied, and that value is
		// stored instead of the requested one.
		double actualvalue = OctreeTask.setTanQualityFactor(val);
		m_configManager.setConfigurationItem("POINTCLOUD ITEM TAN QUALITY", actualvalue);
		if(bFireEvent){
			// cycle over the 3D Panels
			for (RvPanel panel : m_panels) {
				if (!(panel instanceof RvPanel3D)) { continue; }
				panel.updateOctreeItemAndPointCloudDisplayed(false);
			}
		}
	}

	/**
	 * Any nonzero value means on. The configuration flag always changes, but OctreeTask only
	 * follows it when bFireEvent is true.
	 */
	public void setPointCloudDegradeMode(int val, boolean bFireEvent) {
		RvConfiguration.getcurrent().getCloudVisParams().setDoDegrade(val != 0);
		if(bFireEvent){
			OctreeTask.setDegradeMode(val != 0);
		}	
	}

	public boolean getPointCloudDegradeMode() { return RvConfiguration.getcurrent().getCloudVisParams().isDoDegrade(); }

	// annotations
	public void setAnnotationSizeIn3D(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("ANNOTATION3D ITEM DEFAULT SIZE", val);
		if(bFireEvent){
			// A null or empty listener array skips notification. The event source is a new
			// RvConfigurationManager, not m_configManager.
			if(getListeners()!=null && getListeners().length>0) {
				RvConfigurationManager mgr = new RvConfigurationManager();
				RvGenericEvent event = new RvGenericEvent(mgr);
				for (RvAppStateListener listener : getListeners())
					listener.iconSizeModifiedIn3D(event);
			}
		}
	}
	// stations
	public void setStationSizeIn3D(double val, boolean bFireEvent) { 
		m_configManager.setConfigurationItem("STATION ITEM DEFAULT SIZE", val);
		if(bFireEvent){
			if(getListeners()!=null && getListeners().length>0) {
				RvConfigurationManager mgr = new RvConfigurationManager();
				RvGenericEvent event = new RvGenericEvent(mgr);
				for (RvAppStateListener listener : getListeners())
					listener.stationSizeModifiedIn3D(event);
			}
		}
	}


	/**
	 * This has no bFireEvent, so the speed goes straight into every panel that is not 3D. The 3D
	 * variant below covers the rest.
	 */
	public void setMouseZoomDirectionSpeedInPanel(int val) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL", val); 
		// cycle over the Rich Frame panels (not 3D)
		for (RvPanel panel : m_panels) {
			if (panel instanceof RvPanel3D) { continue; } 
			panel.m_mouseDirectionSpeedZoom = val;
		}           		
	}

	public void setMouseZoomIsInvertInPanel(boolean invert) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL", invert); 
		// cycle over the Rich Frame panels (not 3D)
		for (RvPanel panel : m_panels) {
			if (panel instanceof RvPanel3D) { continue; } 
			panel.setMouseZoomIsInvert(invert);
		}           		
	}	

	public void setMouseZoomDirectionSpeedInPanel3D(int val) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM DIRECTION AND SPEED IN PANEL 3D", val); 
		// cycle over the 3D Panels
		for (RvPanel panel : m_panels) {
			if (!(panel instanceof RvPanel3D)) { continue; } 
			panel.m_mouseDirectionSpeedZoom = val;
		}           		
	}

	public void setMouseZoomIsInvertInPanel3D(boolean invert) { 
		m_configManager.setConfigurationItem("MOUSE ZOOM CONTROL INVERT IN PANEL 3D", invert); 
		// cycle over the 3D Panels
		for (RvPanel panel : m_panels) {
			if (!(panel instanceof RvPanel3D)) { continue; } 
			panel.setMouseZoomIsInvert(invert);
		}           		
	}


	public void setUseTrashBin(boolean val) {
		m_configManager.setConfigurationItem("USE TRASHBASKET", val); 
		setbUseTrashBasket(val);
	}
	public void setEmptyTrashBinOnExit(boolean val) {
		m_configManager.setConfigurationItem("EMPTY TRASHBASKET ON EXIT", val); 
		setbEmptyTrashBasketOnExit(val);
	}

	/**
	 * This writes one column element per model column, in model order. A column hidden from the
	 * view (view index -1) is still written, with visible=false and width 40, so its slot in the
	 * saved list is kept.
	 */
	public void writeXML_SiteStructureTreeview(Document doc,Element xml_parentElem) {
		if (m_siteBrowser == null)
			return;
		Element xml_main = doc.createElement("siteStructureTreeview");
		xml_parentElem.appendChild(xml_main);
		
		int nbcol = m_siteBrowser.getModel().getColumnCount();
		for(int i=0;i<nbcol;++i) {
			Boolean b = false;
			int w = 40;
			int viewindex = m_siteBrowser.convertColumnIndexToView(i);
			if (viewindex > -1) {
				TableColumnExt colext = m_siteBrowser.getColumnExt(viewindex);
				w = colext.getWidth();
				b = true;
			}		
			
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute("index", String.valueOf(i));
			xml_el.setAttribute("width", String.valueOf(w));
			xml_el.setAttribute("visible", String.valueOf(b));
			xml_main.appendChild(xml_el);
		}
	}

	/**
	 * Elements missing any of index, width or visible are skipped. A bad number or other exception
	 * stops the loop and is only logged, so columns applied before it keep their new settings.
	 */
	public void readXML_SiteStructureTreeview(Element doc) {
		if (m_siteBrowser == null)
			return;
		int index=-1;
		try {
			Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "siteStructureTreeview");
			if (XMLsiteStructureTreeview == null)
				return;
			
			int nbcol = m_siteBrowser.getModel().getColumnCount();
			TableColumnModelExt columnModel = (TableColumnModelExt)m_siteBrowser.getColumnModel();
			// Passing true includes hidden columns, so a saved index can still reach a column that
			// is currently hidden.
			List<TableColumn> allColumnsList = columnModel.getColumns(true);
			
			TableColumnExt colext = null;
			NodeList items = XMLsiteStructureTreeview.getElementsByTagName("column");
			if (items != null && items.getLength() > 0) {
				for (int i = 0; i < items.getLength(); i++) {
					Element el = (Element) items.item(i);
					String name = "";
					String value = "";
					String visi = "";
					if (el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible")) {
						name = RvXmlHelper.getTextAttribute(el, "index");
						value = RvXmlHelper.getTextAttribute(el, "width");
						visi = RvXmlHelper.getTextAttribute(el, "visible");

						index = Integer.parseInt(name);
						int width = Integer.parseInt(value);
						Boolean visible = Boolean.parseBoolean(visi);						

						// A saved first-column width of exactly 75 is applied as 200; every other
						// width is applied as stored.
						if(index==0 && width==75) {
							width = 200;
						}
						// Indexes at or beyond the model's column count are ignored.
						if(index<nbcol) {
							colext = (TableColumnExt)allColumnsList.get(index);
							if (colext != null) {
								colext.setVisible(visible);
								colext.setPreferredWidth(width);
							}
						}
					}
				}
			}
		}
		catch (Exception e) {
			Rvlog.logger.error(e.getMessage());
		}
	}
	public void writeXML_GroupsTreeview(Document doc,Element xml_parentElem) {
		if (m_groupBrowser == null)
			return;
		Element xml_main = doc.createElement("groupsTreeview");
		xml_parentElem.appendChild(xml_main);
		int nbcol = m_groupBrowser.getModel().getColumnCount();
		for(int i=0;i<nbcol;++i) {
			Boolean b = false;
			int w = 40;
			int viewindex = m_groupBrowser.convertColumnIndexToView(i);
			if (viewindex > -1) {
				TableColumnExt colext = m_groupBrowser.getColumnExt(viewindex);
				w = colext.getWidth(); 
				b = true;
			}		
			
			Element xml_el = doc.createElement("column");
			xml_el.setAttribute("index", String.valueOf(i));
			xml_el.setAttribute("width", String.valueOf(w));
			xml_el.setAttribute("visible", String.valueOf(b));
			xml_main.appendChild(xml_el);
		}
	}

	/**
	 * Unlike the site reader, this one has no try block, so a non-numeric index or width throws
	 * NumberFormatException to the caller.
	 */
	public void readXML_GroupsTreeview(Element doc) {
		Element XMLsiteStructureTreeview = RvXmlHelper.getFirstChild(doc, "groupsTreeview");
		if (XMLsiteStructureTreeview == null)
			return;
		if (m_groupBrowser == null)
			return;

		int nbcol = m_groupBrowser.getModel().getColumnCount();
			
		TableColumnModelExt columnModel = (TableColumnModelExt)m_groupBrowser.getColumnModel();
		List<TableColumn> allColumnsList = columnModel.getColumns(true);			
		TableColumnExt colext = null;
		NodeList items = XMLsiteStructureTreeview.getElementsByTagName("column");
		if (items != null && items.getLength() > 0) {
			for (int i = 0; i < items.getLength(); i++) {
				Element el = (Element) items.item(i);
				String name = "";
				String value = "";
				String visi = "";
				if (el.hasAttribute("index") && el.hasAttribute("width") && el.hasAttribute("visible")) {
					name = RvXmlHelper.getTextAttribute(el, "index");
					value = RvXmlHelper.getTextAttribute(el, "width");
					visi = RvXmlHelper.getTextAttribute(el, "visible");

					int index = Integer.parseInt(name);
					int width = Integer.parseInt(value);
					
					if(index==0 && width==75) {
						width = 200;
					}
					
					Boolean visible = Boolean.parseBoolean(visi);

					// The index must be below both the model column count and the column model's
					// list size before it is used.
					if(index<nbcol && index<allColumnsList.size()) {
						colext = (TableColumnExt)allColumnsList.get(index);
						if (colext != null) {
							colext.setVisible(visible);
							colext.setPreferredWidth(width);
						}
					}
				}
			}
		}
	}	
	
	/**
	 * This converts the old layout, where name, type and value are child elements of item, into
	 * attributes under a new Configuration root. For example, an item with name X, type T and
	 * value V becomes item name="X" type="T" value="V". It returns null when the file cannot be
	 * parsed (logged at debug only) or when it has no item elements. Transformer failures are
	 * thrown.
	 */
	private static File convertConfigurationFileToNewFormat(String configFileName, String configFileNameOut) throws ParserConfigurationException, TransformerException{
		File configFileSort = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities when reading the config file
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setXIncludeAware(false);
		dbf.setExpandEntityReferences(false);
		// create config document
		Document dom = null;
		// This second factory only builds the empty output document; nothing is parsed with it.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document dom2 = builder.newDocument();
		// first step : parsing the loaded config file
		File configFile = new File(configFileName);
		// second step : create a source document
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		Transformer transformer = transformerFactory.newTransformer();
		// parsing file
		try {
			// Using factory get an instance of document builder
			DocumentBuilder db = dbf.newDocumentBuilder();
			// parse using builder to get DOM representation of the XML file
			dom = db.parse(configFile);
		}
		catch (ParserConfigurationException pce) {
			Rvlog.logger.debug(Rvlog.toString(pce));
		}
		catch (SAXException se) {
			Rvlog.logger.debug(Rvlog.toString(se));
		}
		catch (IOException ioe) {
			Rvlog.logger.debug(Rvlog.toString(ioe));
		}
		if(dom == null) {
			return null;
		}
		
		// Normalizing merges adjacent text nodes, so each child's text is read as one value before
		// trimming.
		dom.getDocumentElement().normalize();
		
		// create a source element from dom
		Element docEle = dom.getDocumentElement();
		Element docEle2 = dom2.createElement("Configuration");
		dom2.appendChild(docEle2);

		
		//parcours des items de la config
		NodeList items = docEle.getElementsByTagName("item");
		// configFileSort is still null here, so an input without items yields null and no output
		// file is written.
		if (items == null || items.getLength() <= 0) {
			return configFileSort;
		}
		for (int i = 0; i < items.getLength(); i++) {
			Element el = (Element) items.item(i);
			Element el2 = dom2.createElement("item");
			docEle2.appendChild(el2);
			// Values are trimmed, so leading and trailing whitespace in the old file is dropped.
			String value = RvXmlHelper.getTextValue(el, "value").trim();
			String type = RvXmlHelper.getTextValue(el, "type").trim();
			String name = RvXmlHelper.getTextValue(el, "name").trim();
			el2.setAttribute("name", name);
			el2.setAttribute("type", type);
			el2.setAttribute("value", value);
			
		}    
		
		// third step : transforming new config dom and writing result
		DOMSource source = new DOMSource(dom2);
        configFileSort = new File(configFileNameOut);
        StreamResult sortie = new StreamResult(configFileSort);

        //configuration du transformer
        //ces options permettent d'indenter comme il faut
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.VERSION, "1.0");
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, "UTF-8");
        
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.STANDALONE,"yes");
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        // This property is only honoured by transformers that recognise the Apache xslt namespace;
        // others ignore it and may not indent.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        //transformation
        transformer.transform(source, sortie);
		return configFileSort;
	}	
	// end of getter and setter
	
	public abstract void configureKeyEvents( );
	
	/**
	 * This may return null, so callers must check before using the panel.
	 */
	@Nullable
	public RvPanel activePanel() { return RvFocusManager.getCurrent().activePanel(); }
	@Nullable
	public Component activeComponent() { return RvFocusManager.getCurrent().activeComponent(); }

	public abstract boolean isReady();

	public abstract RvContextualMenuManager contextualMenuManager();
}
