/*
 * Keeps a one-dimensional histogram of integer counts over evenly spaced bins, defined by a lower
 * bound, a step and a bin count, along with a running record count, the tallest bin and a sum used
 * for the mean. Constructors either take ready-made counts or feed values through addRecord, which
 * rounds each value to its nearest bin. Static helpers build 256-bin grey-level count arrays from
 * images, byte buffers, point records or colour lists, and pick a clipped intensity range.
 * getIntegralHistogram smooths counts with a sliding window sum, getPicHistogram keeps isolated
 * peaks of that sum, and the index searches walk such peak arrays. Histograms can be drawn to a
 * JPG image and written to or read from text made of "tag:: value" lines.
 */
package util.gen;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import pov.panoramic.RvUtilPano;

import resource.RvDepthBufferPano;

import rv3D.Nullable;

import tuples.Points;

import util.images.ImageFileExt;
import util.images.RvUtilImage;
import util.indexation.IRvSpatialIndexingRecord;
import util.orga.RvConfigurationManager;

/**
 * Bin i covers values that round to index i from (value - histoXMin) / histoStep, so its centre is
 * histoXMin + i * histoStep.
 */
public class RvHistogram
{
    //////////////////////////////////////////////////////////
    // Debug
    //////////////////////////////////////////////////////////

    private static final Color colBackground  = Color.BLACK;
    /**
     * The background colour, the histogram colour, the fill flag and the stroke are the defaults
     * passed by the saveHistogram overloads that take no drawing parameters.
     */
    private static final Color colHisto = Color.GREEN;  
    private static final boolean bFill = false;
    private static final Stroke stroke = new BasicStroke(1f);
    
    //////////////////////////////////////////////////////////
    // Members
    //////////////////////////////////////////////////////////   
    
    private int[] histogram;
    /**
     * histoXMax is set by each constructor, either from the bin count or from the data maximum,
     * and addRecord can only raise it.
     */
    private double histoXMin;
    private double histoXMax;
    private double histoStep;
    private long   nbRecords;
    /**
     * Most constructors start histoYMax at Integer.MIN_VALUE, so it stays there until a first
     * count is stored; init and fromString start it at 0.
     */
    private int    histoYMax;
    
    /**
     * The meaning depends on the constructor: addRecord adds raw values, while the int[]
     * constructors add count times bin start (histoXMin + histoStep * i).
     */
    private double histoSumRecords; // sum of the recorded values
    private RvConfigurationManager[] histogramUserData;
    
    public int[] getHistogram(){return this.histogram;}
    public double getHistoXMin(){return this.histoXMin;}
    public double getHistoXMax(){return this.histoXMax;}
    public double getHistoStep(){return this.histoStep;}
    public int getHistoYMax(){return this.histoYMax;}
    public long getHistoNbRecords(){return this.nbRecords;}
    public int getHistoSize(){return this.histogram!=null?this.histogram.length:0;}
    /**
     * Any index outside the bins, or a histogram that is not yet built, reads as 0 instead of
     * throwing.
     */
    public int getHistoVal(int i){return (this.histogram!=null && i >= 0 && i < this.histogram.length)?this.histogram[i]:0;}
    /**
     * With no records the mean is 0; otherwise it is histoSumRecords / nbRecords, e.g. sum 65 over
     * 5 records gives 13.
     */
    public double getMeanVal(){return (this.nbRecords == 0)?0:(this.histoSumRecords/this.nbRecords);}
    
    //////////////////////////////////////////////////////////
    // Constructor/destructor
    //////////////////////////////////////////////////////////    

    public RvHistogram()
    {

       // Leaves the histogram null; createFrom relies on this state before fromString fills it.
       init();
    }
    
    /**
     * Resets bounds, counts and user data; histoSumRecords is not touched here.
     */
    public void init()
    {
        this.histoStep = 0.;
        this.histoXMin = 0.;
        this.histoXMax = 0.;
        this.nbRecords = 0;
        this.histogram = null;
        this.histoYMax = 0;
        this.histogramUserData = null;

    }
    /**
     * create a sampled empty histogram
     * @param fixedHistoSize
     * @param fixedHistoStep
     * @param fixedXMin
     */
    public RvHistogram(int fixedHistoSize, double fixedHistoStep, double fixedXMin)
    {

        // histoXMax is the upper edge after fixedHistoSize steps, e.g. size 10, step 0.5, min 2
        // gives 7. Counts start at zero and each bin gets its own RvConfigurationManager.
        this.histoStep = fixedHistoStep;
        this.histoXMin = fixedXMin;
        this.histoXMax = this.histoXMin + this.histoStep * fixedHistoSize;
        this.nbRecords = 0;
        this.histogram = new int[fixedHistoSize];
        this.histoYMax = Integer.MIN_VALUE;
        
        this.histogramUserData = new RvConfigurationManager[fixedHistoSize];
        for (int i = 0; i < fixedHistoSize; i++)
        {
           this.histogramUserData[i] = new RvConfigurationManager();
        }

    }
    
    /**
     * Copies the counts and derives nbRecords, histoYMax and histoSumRecords from them. With a
     * null array only the step and minimum are set and the histogram stays null.
     */
    public RvHistogram(int[] fixedHisto, double fixedHistoStep, double fixedXMin)
    {
        init();
        this.histoStep = fixedHistoStep;
        this.histoXMin = fixedXMin;
        if (fixedHisto!=null)
        {       
            int fixedHistoSize = fixedHisto.length;
            this.histoXMax = this.histoXMin + this.histoStep * fixedHistoSize;
            this.histoYMax = Integer.MIN_VALUE;
            this.histogram = new int[fixedHistoSize];
            this.nbRecords = 0;
            for (int i = 0;i < fixedHistoSize;i++)
            {
                this.histogram[i] = fixedHisto[i];
                if (this.histogram[i] > this.histoYMax)
                {
                    this.histoYMax = this.histogram[i];
                    
                }

                this.nbRecords += fixedHisto[i];
                // Each count is weighted by the start value of its bin. For counts [2, 3] with min
                // 10 and step 5, nbRecords is 5 and the sum is 2*10 + 3*15 = 65.
                this.histoSumRecords += fixedHisto[i] * (this.histoXMin+this.histoStep*i);
            }

            this.histogramUserData = new RvConfigurationManager[fixedHistoSize];
            for (int i = 0;i < fixedHistoSize;i++)
            {
               this.histogramUserData[i] = new RvConfigurationManager();
            }
            
        }
    }

    /**
     * The given array is stored by reference, not copied, and nbRecords and histoYMax are taken as
     * given rather than recomputed from it. Only histoSumRecords is derived, weighting each count
     * by its bin start.
     */
    public RvHistogram(int[] histogram, double histoXMin, double histoXMax, double histoStep, long nbRecords, int histoYMax)
    {
        this.histogram = histogram;
        this.histoXMin = histoXMin;
        this.histoXMax = histoXMax;
        this.histoStep = histoStep;
        this.nbRecords = nbRecords;
        this.histoYMax = histoYMax;
        this.histoSumRecords = 0;
        
        if (histogram!=null)
        {    
            for (int i=0;i<histogram.length;i++)
            {
                this.histoSumRecords += histogram[i]*(histoXMin+histoStep*i);
            }
            this.histogramUserData = new RvConfigurationManager[histogram.length];  
            for (int i = 0;i < histogram.length;i++)
            {
               this.histogramUserData[i] = new RvConfigurationManager();
            }
        }
        
    }

    /**
     * Builds a 256-bin grey-level histogram (step 1, range 0 to 255) from the image pixels that
     * correspond to non-zero depths of the panoramic depth buffer. A null depth buffer leaves the
     * bins empty and histoYMax at Integer.MIN_VALUE.
     */
    public RvHistogram(@Nullable RvDepthBufferPano depthBuffer, BufferedImage imageBuffer, int imageMargin)
    {
        // Table pour l'histogramme
        histogram = new int[256];
        // Bornes sur histogramme
        histoXMin = 0.;
        histoXMax = 255.;
        histoStep = 1.;
        nbRecords = 0;
        histoYMax = Integer.MIN_VALUE; 
        // Securite
        if (depthBuffer == null) return;
       
        int depthW = depthBuffer.getWidth();
        int depthH = depthBuffer.getHeight();
        int imgW = imageBuffer.getWidth();
        int imgH = imageBuffer.getHeight();
                         
        // The loop walks depth-buffer cells, not image pixels; each kept cell is mapped to an
        // image column and row by RvUtilPano, using the image margin and both widths.
        for (int iCol = 0; iCol < depthW; iCol++)
        {
            for (int iRow = 0; iRow < depthH; iRow++)
            {
              double Rbuffer = depthBuffer.getDepth(iCol, iRow);
              if (Rbuffer == 0)
              {
                 continue; // zero -> something to skip
              }
              Points.Point2i imgColRow = RvUtilPano.srcColRow2destColRow_Panoramic(iCol, iRow, 0, depthW, imageMargin, imgW);
              
              int rgb = imageBuffer.getRGB(imgColRow.x, imgColRow.y);
             
              Color col = new Color(rgb);
              int colBW = RvUtilImage.rgbToGrey(col.getRed(), col.getGreen(), col.getBlue());  
              
              // Clamps the grey value so that it always indexes one of the 256 bins.
              if (colBW >= 256) {colBW=255;}
              histogram[colBW]++;
              if (histogram[colBW] > histoYMax) {histoYMax = histogram[colBW];}
              nbRecords++;           
            }
        }
        
    }

    /**
     * create a sampled non empty histogram with given size (and associated step)
     * @param values
     * @param activeValues
     * @param histoSize
     */
    public RvHistogram(double[] values, short[] activeValues, int histoSize)
    {
        // Starts the bounds at opposite infinities so that the first value counted sets both the
        // minimum and the maximum.
        histoXMin = Double.POSITIVE_INFINITY; // +Infinity
        histoXMax = Double.NEGATIVE_INFINITY; // -Infinity
        histoYMax = Integer.MIN_VALUE;
        nbRecords = 0;
        histogram = new int[histoSize];
        
        
        // When activeValues is given, only entries flagged exactly 1 count, both for the bounds
        // and for the records; it must be at least as long as values.
        if (activeValues == null)
        {
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] < histoXMin) { histoXMin = values[i]; }
                if (values[i] > histoXMax) { histoXMax = values[i]; }
            }
        }
        else
        {
         for (int i = 0; i < values.length; i++)
         {
         if (activeValues[i] == 1)
         {
                if (values[i] < histoXMin) {histoXMin = values[i];}
                if (values[i] > histoXMax) {histoXMax = values[i];}
         }
         }
        }

        // The step makes the minimum land on bin 0 and the maximum on the last bin. For min 2, max
        // 10 and size 5 the step is 2, so 10 goes to bin 4. If all values are equal the step is 0,
        // dX / 0 gives NaN, Math.round returns 0 and every value lands in bin 0.
        histoStep = (histoXMax-histoXMin)/(histoSize-1);
      
        if (activeValues == null)
        {
            for (int i = 0; i < values.length; i++)
            {
                addRecord(values[i]);
            }
        }
        else
        {
            for (int i = 0;i < values.length;i++)
            {
                if (activeValues[i] == 1)
                {addRecord(values[i]);}
            }
        }
        
    }
    /**
     * create a sampled non empty histogram with given step (and associated histo size)
     * @param values
     * @param activeValues
     * @param fixedHistoStep
     */
    public RvHistogram(double[] values, short[] activeValues, double fixedHistoStep)
    {
        
        // The bin count follows from the data range and the fixed step. The bounds are scanned
        // first with the same active filter, then every value is recorded.
        this.histoStep = fixedHistoStep;
        this.histoXMin = Double.POSITIVE_INFINITY; // +Infinity
        this.histoXMax = Double.NEGATIVE_INFINITY; // -Infinity
        this.histoYMax = Integer.MIN_VALUE;
        this.nbRecords = 0;
        if (activeValues == null)
        {
            for (int i = 0; i < values.length; i++)
            {
                if (values[i] < histoXMin) {histoXMin = values[i];}
                if (values[i] > histoXMax) {histoXMax = values[i];}
            }
        }
        else
        {
         for (int i = 0; i < values.length; i++)
         {
         if (activeValues[i] == 1)
         {
                if (values[i] < histoXMin) {histoXMin = values[i];}
                if (values[i] > histoXMax) {histoXMax = values[i];}
         }
         }
        }

        // One bin more than the whole steps in the range, e.g. min 0, max 9.4 and step 1 give 1 +
        // 9 = 10 bins, and 9.4 rounds into bin 9.
        int histoSize = 1+(int)((histoXMax - histoXMin) / fixedHistoStep);
        histogram = new int[histoSize];
        
        if (activeValues == null)
        {
            for (int i = 0; i < values.length; i++)
            {
                addRecord(values[i]);
            }
        }
        else
        {
            for (int i = 0; i < values.length; i++)
            {
            if (activeValues[i] == 1)
            {
                   addRecord(values[i]);
            }
            }
        }
        
    }
    /**
     * The bins are fixed by the caller, so values whose rounded index falls outside 0 to
     * histoSize-1 are dropped by addRecord and not counted.
     */
    public RvHistogram(double[] values, short[] activeValues, int histoSize, double fixedHistoStep, double fixedXMin)
    {
        
        // Remplissage des valeurs de base de l'histogramme
        this.histoStep = fixedHistoStep;
        this.histoXMin = fixedXMin;
        this.histoXMax = this.histoXMin + this.histoStep * histoSize;
        this.nbRecords = 0;
        this.histogram = new int[histoSize];
        this.histoYMax = Integer.MIN_VALUE;
        
        if (activeValues == null)
        {
            for (int i = 0; i < values.length; i++)
            {
                addRecord(values[i]);
            }
        }
        else
        {
         for (int i = 0; i < values.length; i++)
         {
         if (activeValues[i] == 1)
         {
                addRecord(values[i]);
         }
         }
        }

        
    }
    
    ////////////////////////////////////////////////////////////////
    // Build from collection of intensities/colors
    ////////////////////////////////////////////////////////////////
    /**
     * Ajoute une valeur a l'histogramme
     * @param valX
     * @return Indice de l'histogramme rempli
     */
    public int addRecord(double valX)
    {
        // The bin is the nearest index, not the floor: with min 0 and step 0.5, the value 1.3
        // gives 2.6 and lands in bin 3. Out-of-range indices change nothing, but are still
        // returned so the caller can tell.
        double dX = valX - this.histoXMin;
        double indDbl = dX / this.histoStep;
        int ind = (int)Math.round(indDbl);

        if ((ind >= 0) && (ind < this.histogram.length))
        {
            this.histogram[ind]++;
            if (this.histogram[ind] > this.histoYMax) {this.histoYMax = this.histogram[ind];}
            if (valX > this.histoXMax) {this.histoXMax = valX;}
            // Only values that land in a bin add to the sum and the record count, so getMeanVal
            // stays consistent with the stored counts.
            this.histoSumRecords += valX;
            this.nbRecords++;
        }

        return ind;
    }  

    
    /**
     * Returns [low, high] bin indices after trimming, from each end, whole bins whose running
     * total stays below the given fraction of all records, then widens the range to at least
     * rangeMinAllowed bins.
     */
    public static int[] getRangeHistogram(int[] histogram, double percentNbRecordsAllowedToBeCroppedEachSide, int rangeMinAllowed)
    {
        

        int intensityLowLevel = 0;
        int intensityHighLevel = histogram.length-1;
        
        int nbRecords = 0;
        for (int i=0;i<histogram.length;i++)
        {
            nbRecords += histogram[i];
        }
        
        // The fraction is applied to the total count, e.g. 0.1 of 100 records allows strictly
        // fewer than 10 records to be cropped on each side.
        double nbRecordsAllowedToBeCroppedEachSide = percentNbRecordsAllowedToBeCroppedEachSide * nbRecords;
       
        
        // Trace for counts [5,0,10,70,10,0,5] at 0.1: from the left, 5 and then 5+0 stay below 10,
        // so low becomes 1, and 5+10 stops the loop. From the right, high becomes 5 the same way,
        // giving [1,5].
        int nbLowIntensity = 0;
        for (int i=0;i<histogram.length;i++)
        {
            if (nbLowIntensity+histogram[i]<nbRecordsAllowedToBeCroppedEachSide)
            {
                nbLowIntensity += histogram[i];
                intensityLowLevel = i;
            }
            else
            {
                break;
            }
        }
        
        int nbHighIntensity = 0;
        for (int i=histogram.length-1;i>=0;i--)
        {
            if (nbHighIntensity+histogram[i]<nbRecordsAllowedToBeCroppedEachSide)
            {
                nbHighIntensity += histogram[i];
                intensityHighLevel = i;
            }
            else
            {
                break;
            }
        }
        
        // A range that is too narrow is widened downward from high. If that goes below 0 it is
        // pinned to [0, rangeMinAllowed]; e.g. [1,5] with minimum 6 gives low -1, so the result is
        // [0,6].
        if (intensityHighLevel-intensityLowLevel < rangeMinAllowed)
        {

            intensityLowLevel = intensityHighLevel-rangeMinAllowed;
            if (intensityLowLevel<0)
            {
                intensityLowLevel = 0;
                intensityHighLevel = rangeMinAllowed;
            }
        }

        
        
        int[] range = new int[2];
        range[0] = intensityLowLevel;
        range[1] = intensityHighLevel;
        return range;
    }
    
    
    /**
     * Counts every pixel of the image into 256 grey levels computed by RvUtilImage.rgbToGrey from
     * the red, green and blue parts; alpha is ignored.
     */
    public static int[] getHistogramBW(BufferedImage srcBuf)
    {
        int[] histogramBW = new int[256];
        
        for (int iCol = 0; iCol < srcBuf.getWidth(); iCol++)
        {
            for (int iRow = 0; iRow < srcBuf.getHeight(); iRow++)
            {
                 int rgb = srcBuf.getRGB(iCol, iRow);
                 Color col = new Color(rgb);
                 int r = col.getRed();
                 int g = col.getGreen();
                 int b = col.getBlue();
                 int colBW = RvUtilImage.rgbToGrey(r, g, b);
                 
                 if (colBW>=256){colBW=255;} 
                 histogramBW[colBW]++;
            }
        }
        
        return histogramBW;
    }
    
    
    /**
     * Same count restricted to the rectangle of width w and height h at (x0, y0). Pixels outside
     * the image are skipped, so x0 = -2 with w = 5 counts columns 0 to 2 only.
     */
    public static int[] getHistogramBW(BufferedImage srcBuf,int x0, int y0, int w, int h)
    {
        int[] histogramBW = new int[256];
        
        for (int iCol = x0; iCol < x0+w; iCol++)
        {
            if((iCol<0)||(iCol>=srcBuf.getWidth())){continue;}
            
            for (int iRow = y0; iRow < y0+h; iRow++)
            {
                if((iRow<0)||(iRow>=srcBuf.getHeight())){continue;}
                 int rgb = srcBuf.getRGB(iCol, iRow);
                 Color col = new Color(rgb);
                 int r = col.getRed();
                 int g = col.getGreen();
                 int b = col.getBlue();
                 int colBW = RvUtilImage.rgbToGrey(r, g, b);
                 
                 if (colBW>=256){colBW=255;} 
                 histogramBW[colBW]++;
            }
        }
        
        return histogramBW;
    }
    
    /**
     * Reads width*height bytes and shifts each signed byte by 128, so -128 goes to bin 0, 0 to bin
     * 128 and 127 to bin 255.
     */
    public static int[] getHistogramBW(byte[] bytes, int width, int height, boolean bIncludeValueZero)
    {
        int[] histogramBW = new int[256];
        
        for (int i=0;i<width*height;i++)
        {
            int colBW = (int)bytes[i] - Byte.MIN_VALUE;
            if (colBW>=256){colBW=255;} 
            // With bIncludeValueZero false, bytes that map to bin 0 (the value -128) are left out
            // of the counts.
            if (!((colBW==0)&&(bIncludeValueZero==false)))
            {
                histogramBW[colBW]++;
            }
            
        }
         
        return histogramBW;
    }
    
    
    /**
     * Grey levels come from each record's packed RGB colour, one count per record.
     */
    public static int[] getHistogramBW(List<IRvSpatialIndexingRecord> ptsLum)
    {
        int[] histogramBW = new int[256];

        for(IRvSpatialIndexingRecord P:ptsLum)
        {
            Color col = new Color(P.getColor());
            int r = col.getRed();
            int g = col.getGreen();
            int b = col.getBlue();
            int colBW = RvUtilImage.rgbToGrey(r, g, b);
                
            if (colBW>=256){colBW=255;}
            histogramBW[colBW]++;
        }

        return histogramBW;
    }
    
    /**
     * Each Integer is read as a packed RGB colour, not as an intensity.
     */
    public static int[] getHistogramBWfromColors(List<Integer> colors)
    {
        int[] histogramBW = new int[256];

        for(Integer val:colors)
        {
            Color col = new Color(val);
            int r = col.getRed();
            int g = col.getGreen();
            int b = col.getBlue();
            int colBW = RvUtilImage.rgbToGrey(r, g, b);
                
            if (colBW>=256){colBW=255;}
            histogramBW[colBW]++;
        }

        return histogramBW;
    }
    /**
     * Values are used directly as bin indices, and only those below 255 are counted.
     */
    public static int[] getHistogramBWfromIntensities(List<Integer> intensities0to255)
    {
        int[] histogramBW = new int[256];

        for(Integer val:intensities0to255)
        {
            if (val<255)
            {
                histogramBW[val]++;
            }
        }

        return histogramBW;
    }    
        
    /**
     * Draws the histogram as an outline or a filled polygon on a square image and saves it as JPG.
     * The x axis maps the graph range onto the image width, and the tallest bin reaches 80 percent
     * of the height from the bottom.
     */
    public void saveHistogram(double graphXMin, double graphXMax, int imageSize, String filename, Color colBackground, Color colHisto, boolean bFill, Stroke stroke)
    {
        // Dimensions
        double histoDeltaX = this.histoStep;
        
        int maxVal = 0;
        for (int i = 0;i<this.histogram.length;i++)
        {
            if (this.histogram[i]>maxVal)
            {
                maxVal = this.histogram[i];
            }
        }
        int W = imageSize;
        int H = imageSize;
        int utilH = (int) (0.8f*H);
        
       
        BufferedImage histoImage = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = histoImage.createGraphics();
        g.setColor(colBackground);
        g.fillRect(0, 0, histoImage.getWidth(), histoImage.getHeight());
        
        // The two extra points close the shape at the bottom row, at the left edge of the first
        // bin and the right edge of the last.
        int[] xPoly = new int[this.histogram.length+2];
        
        int[] yPoly = new int[this.histogram.length+2];
       
        double graphRange = graphXMax-graphXMin;
        // One bin is histoStep * W / graphRange pixels wide; with a graph range equal to length *
        // step this is W / length.
        double deltaX_pix = histoDeltaX*W/graphRange;
        double currX = (this.histoXMin-graphXMin)*W/graphRange;
        
        xPoly[0] = (int)currX;
        yPoly[0] = H-1;
        for (int ctr = 0; ctr < this.histogram.length; ctr++)
        {
            currX += deltaX_pix;
            xPoly[ctr + 1] = (int) currX;
            // The height is scaled against the tallest bin, e.g. for imageSize 100 utilH is 80, so
            // a count of 20 against a maximum of 40 gives y = 99 - 40 = 59.
            yPoly[ctr + 1] = (H-1) - (int) ((((float)utilH)*this.histogram[ctr]) / maxVal);
        }
        xPoly[this.histogram.length + 1] = (int) currX;
        yPoly[this.histogram.length + 1] = H-1;

        // Show histogram
        g.setColor(colHisto);

        if (bFill == false)
        {
            g.setStroke(stroke);
            for (int ctr = 0; ctr < xPoly.length - 1; ctr++)
            {
                g.drawLine(xPoly[ctr], yPoly[ctr], xPoly[ctr+1],yPoly[ctr+1]);
            }
        }
        else
        {
            Polygon poly = new Polygon(xPoly, yPoly, xPoly.length);
            g.fillPolygon(poly);
        }
        g.dispose();
        RvUtilImage.saveImage(histoImage, filename, ImageFileExt.JPG);
    }
    
     public void saveHistogram(int imageSize, String filename)
     {
         double graphXMin = this.histoXMin;
         // The graph spans one step per bin, starting at histoXMin, and uses the class default
         // colours and stroke.
         double graphXMax = this.histoXMin+this.histogram.length*this.histoStep;
         
         saveHistogram(graphXMin,graphXMax,imageSize,filename,colBackground,colHisto,bFill,stroke);
     }
     
     /**
      * Uses one pixel of width and height per bin, so a 256-bin histogram becomes a 256 by 256
      * image.
      */
     public void saveHistogram(String filename)
     {
         int imageSize = this.histogram.length;
         
         double graphXMin = this.histoXMin;
         double graphXMax = this.histoXMin+this.histogram.length*this.histoStep;
         
         saveHistogram(graphXMin,graphXMax,imageSize,filename,colBackground,colHisto,bFill,stroke);
     }
    
    /**
     * Applies an integral filtering to the histogram (sliding window sum)
     * @param integralRange : range of integration 
     * @return Generated histogram (integrated)
     */
    private RvHistogram getIntegralHistogram(int integralRange)
    {
       // Each output bin sums integralRange input bins starting at i - integralRange/2, so an odd
       // range is centred (3 gives i-1 to i+1) and an even one leans left (4 gives i-2 to i+1).
       // Bins beyond the ends add nothing.
       int histoYMax_integrale = Integer.MIN_VALUE;
       int nbVals_integrale = 0;
       int histoSize = this.histogram.length;
       
       int halfIntervalSize = integralRange/2;
       int[] histogram_integrale = new int[histoSize];
       // Calcul de l'integrale dans un tableau 
        
       for (int i = 0;i < histoSize;i++)
       {            
              // Somme à partir d'une position
              int sum = 0;
              for (int j = 0;j < integralRange;j++)
              {
                  int ind = i-halfIntervalSize+j;
                  if (ind >= 0 && ind < histoSize)
                      sum += this.histogram[i-halfIntervalSize+j];
              }
              histogram_integrale[i] = sum;
              if (sum > histoYMax_integrale) {histoYMax_integrale = sum;}
              // The record count of the result is the total of the window sums, so each input
              // count is counted up to integralRange times.
              nbVals_integrale += sum;
              
        }
       
        
       // The result keeps this histogram's bounds and step, so its bin indices line up with this
       // one.
       return new RvHistogram(histogram_integrale, this.histoXMin, this.histoXMax, this.histoStep, nbVals_integrale, histoYMax_integrale);
    }
    
   /**
    * Keeps the local peaks of the integral histogram.<br/>
    * Peaks are processed by decreasing value, and each retained peak neutralizes its neighborhood.
    * @param integralRange
    * @param bKeepOnlyTheBigOnes
    * @param bigOnesPruneRatio : in [0,1.], a peak is pruned if its integral value is not above highest integral value * ratio
    * @return peak histogram
    */
    public RvHistogram getPicHistogram(int integralRange, boolean bKeepOnlyTheBigOnes, double bigOnesPruneRatio)
    {
       // Calcul de l'histgramme intégral
       RvHistogram histo_integral = getIntegralHistogram(integralRange);     
       // Candidate peaks are bins with a non-zero raw count whose integral value is not below
       // either neighbour. The first bin only compares to its right neighbour; the last bin must
       // be strictly above its left one.
       int[] histogram_integral = histo_integral.getHistogram();
       int histoYMax_integral = histo_integral.getHistoYMax();
        
       // With two peaks very near, only the higher is retained
       int picInfluenceHalfRange = integralRange/2;
       
       int histoYMax_pics = Integer.MIN_VALUE;
       int nbVals_pics = 0;
       int histoSize = this.histogram.length;
       int[] histogram_pics = new int[histoSize];
       boolean[] histogram_pics_flags = new boolean[histoSize];
        
       for (int i = 0;i < histoSize;i++)
       {
           // Select local maxima
           if (this.histogram[i] > 0)
           {
              // Compare avec les voisins droite, gauche
              boolean weHaveALocalPick = false;
              
              if (i == 0)
              {
                  if (histogram_integral[i+1] <= histogram_integral[i])
                      weHaveALocalPick = true;
              }
              else if (i == histoSize-1)
              {
                  if (histogram_integral[i-1] < histogram_integral[i])
                      weHaveALocalPick = true;
              }
              else
              {
                  if ((histogram_integral[i-1] <= histogram_integral[i]) && (histogram_integral[i+1] <= histogram_integral[i]))
                      weHaveALocalPick = true;
              }

              if (weHaveALocalPick)
              {
                  histogram_pics[i] = histogram_integral[i];
                  histogram_pics_flags[i] = true;
                  if (histogram_pics[i] > histoYMax_pics) histoYMax_pics = histogram_pics[i];
                  nbVals_pics++;
              }
           }
       }
   
       //Extraction des maxima
       if (bKeepOnlyTheBigOnes)
       {
           // Peaks at or below the threshold are dropped, e.g. with an integral maximum of 200 and
           // ratio 0.5, a peak of 100 goes and one of 101 stays.
           int pruneThreshold_integral = (int)(bigOnesPruneRatio*histoYMax_integral);
           for (int i=0;i<histogram_pics.length;i++)
           {
              if (histogram_pics_flags[i] && (histogram_integral[i] <= pruneThreshold_integral))
              {
                 histogram_pics[i] = 0;
                 histogram_pics_flags[i] = false;
              }
           }
        }
        
        // Peaks sorted by decreasing value, with their indices
        List<Integer> listeOrdonnee_pics = new ArrayList<>();
        List<Integer> listeOrdonnee_pics_indices = new ArrayList<>();
        // Insertion sort into decreasing order: each peak is inserted before the first strictly
        // smaller value, so equal peaks keep increasing index order.
        for (int i=0;i<histogram_pics.length;i++)
        {
           if (histogram_pics_flags[i])
           {
              int picVal = histogram_pics[i];
              int index = -1;
              int ctr = 0;
              for (Integer picValInList : listeOrdonnee_pics)
              {
                 if (picVal > picValInList)
                 {
                    index = ctr;
                    break;
                 }
                 ctr++;
              }
              if (index == -1)
              {
                 listeOrdonnee_pics.add(picVal);
                 listeOrdonnee_pics_indices.add(i);
              }
              else
              {
                 listeOrdonnee_pics.add(index, picVal);
                 listeOrdonnee_pics_indices.add(index, i);
              }
           }
        }
        
       boolean[] histogram_picsRetained_flags = new boolean[histoSize];
       
       for (int i=0;i<histogram_picsRetained_flags.length;i++)
       {
           histogram_picsRetained_flags[i] = false;
       }
       
       // Walks peaks from the highest down, clearing the flags of every neighbour within
       // integralRange/2 that is not yet retained, and retains a peak only if its own flag is
       // still set. A peak already cleared still clears its own neighbours: peaks at 10, 12 and 14
       // (values 50, 40, 30) with half range 2 keep only 10, because 12 clears 14.
       for (int ii=0;ii<listeOrdonnee_pics.size();ii++)
       {
           int V = listeOrdonnee_pics.get(ii);
           int index = listeOrdonnee_pics_indices.get(ii);
           // Neutralize the neighborhood of the peak, except already retained peaks
           for (int k=-picInfluenceHalfRange;k<=picInfluenceHalfRange;k++)
           {
               if (k == 0)
                   continue;
               int ind = index+k;
               if (ind >= 0 && ind < histogram_pics.length && !histogram_picsRetained_flags[ind])
               {
                   histogram_pics_flags[ind] = false;
               }
           }
           if (histogram_pics_flags[index])
           {
               histogram_picsRetained_flags[index] = true;
           }
       }
       
       int histoYMax_pics_retained = Integer.MIN_VALUE;
       int nbVals_pics_retained = 0;
       int[] histogram_pics_retained = new int[histoSize];
       
       // Bins whose flag survived keep their integral value and all others become 0; the record
       // count of the result is the sum of the kept peak values.
       for (int i=0;i<histogram_pics.length;i++) 
       {
           int picVal=0;
           if (histogram_pics_flags[i])
           {
               picVal = histogram_pics[i];
           }
           histogram_pics_retained[i] = picVal;
           nbVals_pics_retained += picVal;
           if (picVal > histoYMax_pics_retained) {histoYMax_pics_retained = picVal;}
       }
    
     return new RvHistogram(histogram_pics_retained, this.histoXMin, this.histoXMax, this.histoStep, nbVals_pics_retained, histoYMax_pics_retained);
    
    }

    ////////////////////////////////////////////////////////////////
    // Serialisation
    ////////////////////////////////////////////////////////////////

    public static RvHistogram createFrom(String description)
    {
        // Builds an empty histogram and fills it from text in the format written by
        // getDescriptionAsList.
        RvHistogram histogram = new RvHistogram();
        histogram.fromString(description);
        return histogram;
    }

    /**
     * Parses newline-separated lines split on "::", trimming each value; unknown tags and lines
     * without "::" are ignored. Any field missing from the text keeps the reset value set just
     * below.
     */
    public void fromString(String description)
    {
        this.histoStep = 0.;
        this.histoXMin = 0.;
        this.histoXMax = 0.;
        this.nbRecords = 0;
        this.histoYMax = 0;
        this.histogram = null;
        this.histogramUserData = null;
        this.histoSumRecords = 0.;
        int histoSize = 0;

        String histoAsString = new String();

        String[] lines = description.split("\n");
        String line = null;
        
        for(int i=0; i<lines.length; i++)
        {
            line = lines[i];
            String[] tmpSplit = line.split("::"); // should be in that order : tag, space, and then dataStr

            String tag = tmpSplit[0];
            String dataStr = (tmpSplit.length==2)?tmpSplit[1]:"";
            
            switch (tag)
            {
                case "histoSize":
                    histoSize = Integer.parseInt(dataStr.trim()); break;
                case "histoXMin":
                    this.histoXMin = Double.parseDouble(dataStr.trim()); break;
                case "histoXMax":
                    this.histoXMax = Double.parseDouble(dataStr.trim()); break;
                case "histoStep":
                    this.histoStep = Double.parseDouble(dataStr.trim()); break;
                case "nbRecords":
                    this.nbRecords = Long.parseLong(dataStr.trim()); break;
                case "histoYMax":
                    this.histoYMax = Integer.parseInt(dataStr.trim()); break;
                case "histoSumRecords":
                        this.histoSumRecords = Double.parseDouble(dataStr.trim()); break;
                case "histogram":
                    histoAsString = dataStr.trim(); break;


                default: break;
            }
        }

        // Counts are read only when histoSize is positive. Missing trailing counts stay 0, and the
        // comma-separated list is expected to hold no more than histoSize entries.
        if(histoSize > 0)
        {
            this.histogram = new int[histoSize];
            if(!RvUtil.isNullOrEmpty(histoAsString))
            {
                String[] strSplit = histoAsString.split(",");
                for (int i=0; i<(strSplit.length); i++)
                {
                    this.histogram[i] = Integer.parseInt(strSplit[i].trim());
                }
            }
            this.histogramUserData = new RvConfigurationManager[histoSize];
        }

    }
    
    /**
     * Writes each field as "tag:: value" in a fixed order, ending with the counts as one
     * comma-separated line. Joining the lines with newlines gives text that fromString reads back;
     * the histogram must not be null.
     */
    public List<String> getDescriptionAsList()
    {
       
        int histoSize = this.histogram.length;
        List<String> lines = new ArrayList<>();
        lines.add("histoSize" + ":: " +
                histoSize);
        lines.add("histoXMin" + ":: " +
                this.histoXMin);
        lines.add("histoXMax" + ":: " +
                this.histoXMax);
        lines.add("histoStep" + ":: " +
                this.histoStep);
        lines.add("nbRecords" + ":: " +
                this.nbRecords);
        lines.add("histoSumRecords" + ":: " +
                this.histoSumRecords);
        lines.add("histoYMax" + ":: " +
                this.histoYMax);
     
        StringBuilder str = new StringBuilder();

        
        for (int i = 0;i<histoSize;i++)
        {
            str.append(this.histogram[i]);
            if (i < histoSize-1)
            {
                str.append(",");
            }
        }

        lines.add("histogram" + ":: " +
                str.toString());

        return lines;
    }
    
    /**
     * Looks for a peak from the middle bin outward in both directions, stopping in each at the
     * first value above the threshold, and returns the nearer hit. On equal distance the backward
     * one wins; if neither direction finds anything, both searches return the middle index.
     */
    public int getClosestNeighborPicIndex(int densityThresholdInHistogramSearch)
    {
        int histoSize = getHistoSize();
        
        int startIndex = histoSize/2; 
        int indexForward = getBestCandidateIndex(
                getHistogram(), 
                startIndex, 
                histoSize-1, 
                histoSize, 
                startIndex, 
                true,
                densityThresholdInHistogramSearch);
        
        int indexBackward = getBestCandidateIndex(
                getHistogram(), 
                startIndex, 
                0, 
                histoSize, 
                startIndex, 
                true,
                densityThresholdInHistogramSearch);
        
        // Example with 10 bins: the start is 5; a forward hit at 7 is 2 steps away and a backward
        // hit at 2 is 3 steps away, so 7 is returned.
        int stepsForward = Math.abs(indexForward-startIndex);
        int stepsBackward = Math.abs(indexBackward-startIndex);
        
        
        int index = (stepsForward<stepsBackward)?indexForward:indexBackward;
        return index;
    }   
    
    
    
    /**
     * Scans the window from theoricIndexFromStart minus to plus
     * nbStepsRelatedToSearchAreaThickness, clipped to the bins, from low to high. It returns the
     * first index whose value is positive and above the threshold, not the largest one, or -1 if
     * none qualifies; e.g. start 10 and thickness 3 scan 7 to 13.
     */
    public static int getNeighborHighestDensityIndex(
            int[] histogram_pics,
            int theoricIndexFromStart, 
            int nbStepsRelatedToSearchAreaThickness, 
            int histoSize, 
            int densityThresholdInHistogramSearch)
    {
        
        int recul = 1;
        int j0 = Math.max(theoricIndexFromStart - recul * nbStepsRelatedToSearchAreaThickness , 0);
        int j1 = Math.min(theoricIndexFromStart + recul * nbStepsRelatedToSearchAreaThickness,histoSize-1);
    
        for (int j = j0;j <= j1;j++)
        {
            int valPic = histogram_pics[j];
            if ((valPic > 0) && (valPic > densityThresholdInHistogramSearch))
            {
                return j;
            }
        }
        
        return -1;
    }
    
    /**
     * Walks from startIndex to endIndex inclusive in either direction, skipping indices outside
     * the bins. With the stop flag set it returns the first positive value above densityThreshold,
     * which includes startIndex itself. Otherwise, or if nothing passes, it returns the index of
     * the strictly highest positive value, compared against the value at
     * highestDensityIndexAtStart, or against nothing when that index is -1.
     */
    public static int getBestCandidateIndex(
            int[] histogram_pics,
            int startIndex,
            int endIndex,
            int histoSize, 
            int highestDensityIndexAtStart,
            boolean bStopAsSoonAsFoundSomethingRelevant,
            int densityThreshold)
    {
        int sens = (endIndex<startIndex)?-1:1;
       
        int highestDensityIndex = highestDensityIndexAtStart;
        int highestPicVal = (highestDensityIndex!=-1)?histogram_pics[highestDensityIndex]:Integer.MIN_VALUE;
        
        for (int j = 0;j <= Math.abs(endIndex-startIndex);j++)
        {
            int index = startIndex+sens*j;
            if (index < 0 || index >= histoSize)
            {
                continue;
            }
               
            int valPic = histogram_pics[index];
            if (valPic > 0)
            {
                if (bStopAsSoonAsFoundSomethingRelevant)
                {
                    if (valPic > densityThreshold)
                    {
                        highestDensityIndex = index;
                        return highestDensityIndex;
                    }
                }
                if (valPic > highestPicVal)
                {
                    highestPicVal = valPic;
                    highestDensityIndex = index;
                }
            }
        }
       
        return highestDensityIndex;
    }

}
