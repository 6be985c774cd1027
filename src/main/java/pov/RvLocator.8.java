package pov;

import calibration.RvCalibrationJob;

import converter.pano.UltraHDImageConverter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.function.IntConsumer;

import octree.RvPointCloud;

import pov.cubemap.CubeMapPovBranchGroup;
import pov.cubemap.RvCubeMapResourcePack;
import pov.panoramic.PanoramicPovBranchGroup;
import pov.panoramic.RvPanoResourcePack;
import pov.panoramic.RvUtilPano;

import resource.CacheOperation;
import resource.RvDepthBuffer;
import resource.RvDepthBufferPano;

import rv3D.NotNull;
import rv3D.Nullable;

import tuples.Matrices;
import tuples.Points;
import util.gen.RvUtil;
import util.geom.RvUtilGeom;
import util.images.RvUtilImage;
import util.logging.Rvlog;
import util.picking.IRvPointQualityFilter;
import view.pov.RvPanelPointOfView;

public class RvLocator extends RvPointCloud {

	@Nullable protected RvLocatorResourcePack				m_packResources;
	
	@NotNull
	public RvLocatorResourcePack getPack() {
		return m_packResources;
	}
	
	@Nullable public RvPanoResourcePack getPackPano() {
		return getPack(RvPanoResourcePack.class);
	}

	@Nullable public RvCubeMapResourcePack getPackCube() {
		return getPack(RvCubeMapResourcePack.class);
	}
	
	/**
	 * This returns null when the pack is null or not of type c.
	 */
	@Nullable
	public <T extends RvLocatorResourcePack> T getPack(Class<? extends T> c) {
		return c.isInstance(m_packResources)
		? c.cast(m_packResources)
		: null;
	}

	/**
	 * A UHD locator pairs with its standard version, and any other locator pairs with its
	 * high-resolution version.
	 */
	public RvLocator getPartner() {
		if(isUHD()) {
			return getStandardVersion();
		} else {
			return getHighResoVersion();
		}
	}
	
	protected boolean isCubemap() {
		return m_packResources instanceof RvCubeMapResourcePack;
	}
	
	/**
	 * withHighReso only reaches the cubemap branch; panoramic packs always get true. A null pack,
	 * or any other pack type, throws.
	 */
	public PovRepresentation createRepresentation(RvPanelPointOfView panel, boolean withHighReso) {
		if(isCubemap())
			return new CubeMapPovBranchGroup(withHighReso, panel, this);
		if(getPack() instanceof RvPanoResourcePack)
			return new PanoramicPovBranchGroup(true, panel, this);
		throw new IllegalStateException("can only show panoramic povs (for now)");
	}
	
	public boolean ensureCanWriteResources() {
		return getPack().ensureWriteable();
	}

	public void fromConverter(UltraHDImageConverter converter) {
		setPathLocFile(converter.getLocFile());
		getPackPano().setNbSubdivLong(converter.p_subdivLong);
	}

	public static void setImagesPathForJob(RvCalibrationJob job) {
		// This only runs when either image name is missing, and then both are overwritten. The
		// reference image prefers Z_RES_COLOR over Z_RES_BW.
		if(job.referenceImageFileName == null || job.toFitImageFileName == null) {
			{
				Path pathtoScanlocator = Paths.get(job.referenceLocatorFileName());
                RvLocator loc = new RvLocator(pathtoScanlocator, null);
                RvPanoResourcePack pack = (RvPanoResourcePack)loc.getPackPano();
                if(pack == null) {
                	Rvlog.logger.error("Invalid resource pack for locator "+loc.name());
                	return;
                }
				Path zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_COLOR);
				if(zScanImage == null) {
					zScanImage = pack.getExistingImagePath(LocImageType.Z_RES_BW);
				}
				job.referenceImageFileName = zScanImage.toString();
			}

			{
				Path pathtoUHDlocator = Paths.get(job.toFitLocatorFileName());
                RvLocator locUHD = new RvLocator(pathtoUHDlocator, null);
                RvPanoResourcePack packUHD = (RvPanoResourcePack)locUHD.getPackPano();
                // Returning here leaves the reference image name already set.
                if (packUHD == null) {
                        Rvlog.logger.error("Invalid resource pack for UHD locator "+locUHD.name());
                        return;
                }
				Path zUHDImage = packUHD.getExistingImagePath(LocImageType.Z_RES_COLOR);
				job.toFitImageFileName = zUHDImage.toString();
			}
		}
		return;
	}	
	

	public void exportToPTX(String indexationDir, String fileExtensionForFilteredPoints, boolean addPseudoPointforSafePTXinRealworks, boolean includeNormalPoints,boolean useMaskColor, boolean includeFilteredPoints,String FileFormatForFilteredPoints, IntConsumer cbProgress, double maxD2) {
		File fileOut = null;
		if(includeFilteredPoints)
		{
			// The filtered file name is name + extension + "." + lowercased format, e.g. "S1" +
			// "_f" + "XYZ" gives "S1_f.xyz". An empty extension means no filtered file.
			fileOut =  (!fileExtensionForFilteredPoints.equals(""))? new File(indexationDir, name() + fileExtensionForFilteredPoints +"."+FileFormatForFilteredPoints.toLowerCase()):null;
		}
		try {
			Boolean useTransparency=useMaskColor;
			// try-with-resources skips closing a null resource, so a stream that was not requested
			// can be null here.
			try (PrintWriter outNormal = (!includeNormalPoints) ? null : new PrintWriter(new BufferedOutputStream(new FileOutputStream(indexationDir + "/" + name() + ".ptx"), 4 * 1024 * 1024))) {
				try (PrintWriter outFiltered = (fileOut == null) ? null : new PrintWriter(new BufferedOutputStream(new FileOutputStream(fileOut), 4 * 1024 * 1024))) {

					// This timing covers only the depth buffer fetch.
					long timeStart = System.currentTimeMillis();

					/*
					 * Profiling Information
					 */
					Rvlog.s_timeAt_Applicationstart = Rvlog.setStartTimeStamp();

					RvPanoResourcePack packPano = (RvPanoResourcePack)getPackPano();
					if(packPano == null) {
						Rvlog.logger.error("Invalid resource pack for locator "+name());
						return;
					}
					RvDepthBufferPano db = (RvDepthBufferPano)packPano.getBestDepthBufferNow(false);
					if (db == null){
						Rvlog.logger.error("The locator wasn't able to provide a depth buffer !");
						return;
					}
					long timeFinish = System.currentTimeMillis();
					double timespan=timeFinish-timeStart;
					Rvlog.logger.debug("--------------------------------------------------------");
					Rvlog.logger.debug("milliseconds in getDepth : "+timespan);
					Rvlog.logger.debug("--------------------------------------------------------");

					BufferedImage imageBuffer_Color = null;
					BufferedImage imageBuffer_BW = null;
					
					// For the colour channel, the colour mask is preferred over the BW mask.
					// Intensity always comes from HIGH_RES_BW. A failed load is only logged at
					// debug and leaves the image null.
					if(useTransparency) {
						try {
							imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR_MASK,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
						if(imageBuffer_Color==null) {
							try {
								imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_BW_MASK,CacheOperation.NONE).tryToLoadNow();
							}
							catch(Exception loadError) {
								Rvlog.logger.debug(Rvlog.toString(loadError));
							}
						}
						try {
							imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
					}
					else {
						try {
							imageBuffer_Color = packPano.getResource(LocImageType.HIGH_RES_COLOR,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
						try {
							imageBuffer_BW = packPano.getResource(LocImageType.HIGH_RES_BW,CacheOperation.NONE).tryToLoadNow();
						}
						catch(Exception loadError) {
							Rvlog.logger.debug(Rvlog.toString(loadError));
						}
					}
					
					// If neither image loads, the output files already opened stay empty, without
					// a header.
					if((imageBuffer_Color!=null || imageBuffer_BW!=null ))
					{
						int[] bwgamma_LUT = null;
						int[] colorgamma_LUT = null;

						Locale currentLocale = Locale.getDefault();
						DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(currentLocale);
						// Numbers use '.' whatever the default locale is.
						otherSymbols.setDecimalSeparator('.');
						DecimalFormat ldf = new DecimalFormat("#.######",otherSymbols);
						//ptx format
						String sep=" ";
						Matrices.Mat4d matDepthToData = matDepthToData();

						int ptxWidth = db.getWidth(); //nbPointsInRow
						// Columns are longitude and rows are latitude, so the grid is twice as
						// wide as it is tall. A width of 8000 gives 4000 rows and 32,000,000 lines
						// per PTX file.
						int ptxUtilHeight = ptxWidth/2;

						if(includeNormalPoints)
							writePTXHeader(outNormal, ptxWidth, ptxUtilHeight, ldf,sep);
						if(outFiltered!=null) {
							if(FileFormatForFilteredPoints.equalsIgnoreCase("ptx"))
								writePTXHeader(outFiltered, ptxWidth, ptxUtilHeight, ldf,sep);
						}
						int locpercent = 0;
						int prevlocpercent = 0;
						int nbpointProcess = 0;
						int nbpoints = db.getWidth() * ptxUtilHeight;
						Color color = new Color(0, 0, 0);
						Color grey = new Color(0, 0, 0);
						float intensity = 0;
						Points.Point3d P=new Points.Point3d();
						StringBuilder sb = new StringBuilder(50);
						StringBuilder sbNoPoint=new StringBuilder(50);
						// Normal file only uses the pickable filter. Both files use the any
						// filter, so the normal file can hold every point while SKIM and CLEANED
						// are split off. Filtered file only uses SKIM.
						IRvPointQualityFilter pointQualityFilter=RvDepthBuffer.DepthBufferPointQuality.pickableFilterPointQuality;
						if(includeNormalPoints) {
							if (includeFilteredPoints) //Si fichier normal demandé et filtré => writer le fichier non filtré complet
								pointQualityFilter=RvDepthBuffer.DepthBufferPointQuality.anyFilterPointQuality;
						}
						else {
							if (includeFilteredPoints) // si fichier normal non demandé=> writer le fichier filtré uniquement
								pointQualityFilter=RvDepthBuffer.DepthBufferPointQuality.SKIM;
						}

						int maxtopPseudocount = 200;

						int maxBottomPseudocount = 150;

						int nbleftColforPseudo = 0;
						int nbrightColforPseudo = 0;
						// With this flag set, a non-SKIM/CLEANED point still goes to the filtered
						// PTX if it lies in the top 200 or bottom rows. With 4000 rows, the bottom
						// band is rows 3851 to 3999. Left and right halves together cover every
						// column except width/2.
						if(addPseudoPointforSafePTXinRealworks)
						{
							nbleftColforPseudo = ptxWidth/2;
							nbrightColforPseudo = ptxWidth/2;
						}

						for (int iCol = 0; iCol < ptxWidth ; ++iCol) {//les colonnes correspondent à la longitude
							int leftpseudocount =0;
							int rightpseudocount = 0;
							for (int iRow = 0; iRow < ptxUtilHeight ; ++iRow) {//les lignes correspondent à la lattitude
								nbpointProcess ++;
								// A callback fires only when the whole percentage rises, so it
								// fires at most 100 times.
								locpercent = (int) (nbpointProcess * 100.0f / nbpoints);
								if (locpercent > prevlocpercent) {
									prevlocpercent = locpercent;
									if(cbProgress != null)	cbProgress.accept(locpercent);
									System.out.print("\rlocator progress : " + locpercent + "%");
								}
								// P is reused for every cell and is zeroed before each lookup.
								P.x=0;
								P.y=0;

								P.z=0;
								RvDepthBuffer.DepthBufferPointQuality qualifiedCoordinates = db.getQualifiedCoordinates(null,iCol, iRow, pointQualityFilter, P);
								boolean write3DPoint = false;
								if(qualifiedCoordinates != RvDepthBuffer.DepthBufferPointQuality.NOPOINT) {
									// maxD2 is a squared distance from the origin; a value of 0 or
									// less disables the cut. With maxD2 = 2500, points beyond 50
									// units are written as placeholders.
									if(maxD2>0 && RvUtilGeom.distanceCarree(0, 0, 0, P.x, P.y, P.z) > maxD2) {
										P.x=0;P.y=0;P.z=0;
									}else
									{
									write3DPoint = true;
									}
								}
								// intensity and color persist across cells, so a cell whose image
								// lookup falls outside the image reuses the previous cell's value.
								if (imageBuffer_BW != null)
								{

									Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, packPano.imageMargin(), imageBuffer_BW.getWidth());
									if(imgCoord.x < imageBuffer_BW.getWidth() && imgCoord.y < imageBuffer_BW.getHeight()) {
										int rgb = imageBuffer_BW.getRGB(imgCoord.x, imgCoord.y);
										grey = new Color(rgb);
										// Intensity is the red channel scaled to 0..1, so 128
										// gives about 0.50196.
										intensity = grey.getRed() / 255f;
									}
									else {
										Rvlog.logger.error("Error, search point is not inside BW image: "+imgCoord);
									}
	
								}
								if (imageBuffer_Color != null)
								{

									Points.Point2i imgCoord = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, ptxWidth, packPano.imageMargin(), imageBuffer_Color.getWidth());
									if(imgCoord.x < imageBuffer_Color.getWidth() && imgCoord.y < imageBuffer_Color.getHeight()) {
										int rgb=imageBuffer_Color.getRGB(imgCoord.x, imgCoord.y);
										if(colorgamma_LUT != null) {
											rgb = RvUtilImage.getColorGammaCorrected(rgb, colorgamma_LUT);
										}
										color = new Color(rgb);
									}
								}

								boolean foredecimalifZero = false;
								sbNoPoint.setLength(0);
								// Placeholder line with zero coordinates but real intensity and
								// colour. It keeps one line per grid cell, so a PTX file always
								// has width × height point lines.
								sbNoPoint.append( "0.0"+sep+"0.0"+sep+"0.0" +sep); 

								RvUtil.fastDoubleInStringBuilder(intensity, 5, sbNoPoint,foredecimalifZero);
								String rgbString = "";

								if(imageBuffer_Color!=null) {
									rgbString = sep + color.getRed() + sep + color.getGreen() + sep + color.getBlue(); 
									sbNoPoint.append(rgbString); 
								}


								if(write3DPoint) {
									sb.setLength(0);
									// The depth buffer point is written as (-x, z, y).
									RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);sb.append(sep);
									RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);  sb.append(sep);
									RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);  sb.append(sep);
									RvUtil.fastDoubleInStringBuilder(intensity, 5, sb,foredecimalifZero); 
									if(imageBuffer_Color!=null) {
										sb.append(rgbString); 
									}
								}

								if(includeNormalPoints) {
									if(write3DPoint) 
									{
										// When a filtered file is also written, SKIM and CLEANED
										// points are blanked in the normal file, so each such
										// point lands in exactly one of the two files.
										if(outFiltered != null && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) 
											outNormal.println(sbNoPoint.toString());
										else
											outNormal.println(sb.toString());
									}
									else {
										outNormal.println(sbNoPoint.toString());
									}
								}
								if(outFiltered != null) {
									if(FileFormatForFilteredPoints.equalsIgnoreCase("ptx")) {

											if(write3DPoint && (qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)) {
											outFiltered.println(sb.toString());
										} 
										else 
											if(iCol<nbleftColforPseudo && write3DPoint && ( iRow>ptxUtilHeight-maxBottomPseudocount || iRow<maxtopPseudocount)) {
											outFiltered.println(sb.toString());
											leftpseudocount++;
										}
										else 
											if(iCol>ptxWidth-nbrightColforPseudo && write3DPoint&& ( iRow>ptxUtilHeight-maxBottomPseudocount|| iRow<maxtopPseudocount)) {
											outFiltered.println(sb.toString());
											rightpseudocount++;
										} 
										else 
										{
											outFiltered.println(sbNoPoint.toString());
										}
									}
									else {
										// Formats other than PTX get no header and no placeholder
										// lines. Only SKIM and CLEANED points are written,
										// recomputed in data coordinates, while PTX lines use the
										// null-matrix position.
										if(write3DPoint)
										{
											if(qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.SKIM || qualifiedCoordinates == RvDepthBuffer.DepthBufferPointQuality.CLEANED)
											{


												// recompute the point in data coordinates
												P.x=0;P.y=0;P.z=0;
												db.getQualifiedCoordinates(matDepthToData,iCol, iRow, pointQualityFilter, P);

												sb.setLength(0);
												RvUtil.fastDoubleInStringBuilder(-P.x, 5, sb, foredecimalifZero);sb.append(sep);
												RvUtil.fastDoubleInStringBuilder(P.z, 5, sb, foredecimalifZero);  sb.append(sep);
												RvUtil.fastDoubleInStringBuilder(P.y, 5, sb, foredecimalifZero);  sb.append(sep);
												RvUtil.fastDoubleInStringBuilder(intensity, 5, sb,foredecimalifZero); 
												if(imageBuffer_Color!=null) {
													sb.append(rgbString); 
												}

												outFiltered.println(sb.toString());
											}
										}
									}

								}

							}
						}	
					}
				}}} catch (Exception ex) {
					Rvlog.logger.error("Error: " + ex.getMessage());
					Rvlog.logger.error("Error: " + ex.getStackTrace());
				}
	}


}
