/*
 * Holds one image's FileInfo and loads its pixels lazily: getImage reads them through
 * OpenDicom.readPixels, and createProcessor picks a byte, short or colour processor from
 * fi.fileType. The constructor settles windowWidth and windowCenter from the header, guessing them
 * for id 0 when the header gives none, and copies results back into fi. setPVWC pushes a window
 * into the processor and repaints through pixelUpdate, building the processor itself if needed,
 * while reset, getMin, getMax and update need getImage to have run. Orientation markers come from
 * iPos, and RotateState tracks quarter turns.
 */
import java.awt.Image;
import java.util.StringTokenizer;

public class DicomImage
{
	private FileInfo fi;
	private int id;
	private ImageProcessor ip;
	private Object pixels;
	private int type;
	private int width;
	private int height;
	int windowWidth;
	int windowCenter;
	float iPos[];
	private boolean isByte = false;
	private int FlipState;
	private int RotateState;

	public DicomImage(FileInfo fi, int id)
	{
		this.fi = fi;
		this.id = id;

		// Initialization
		width = fi.width;
		height = fi.height;
		iPos = new float[6];
		FlipState   = fi.FlipState;
		RotateState = fi.RotateState;

		if( fi.modality == null ) // Hack for not having modality
			fi.modality = "NA";

		// Patient orientation of CT and MR images
		if ( (fi.modality.equalsIgnoreCase("CT")||
		      fi.modality.equalsIgnoreCase("MR"))
		       && fi.pOrientation != null)
		{
		  // Tokens are split on backslash or '|' and fill iPos in order; more than six tokens run
		  // past the array and throw, and a non-numeric token throws NumberFormatException.
		  StringTokenizer st = new StringTokenizer(fi.pOrientation,"\\|");
		  int i = 0;

		  while(st.hasMoreTokens())
		  {
		    iPos[i] = Float.parseFloat(st.nextToken());
		    i++;
		  }
		}

		// Only id 0 with no window in its header gets a guess; getImage loads the pixels and
		// builds the processor so the range is known. A 16-bit image gets twice its maximum: a
		// maximum of 2000 gives width 4000 and center 2000.
		if( id == 0 && fi.windowCenter == 0 && fi.windowWidth == 0)	// Guess windowcenter and windowWidth for X-Ray and set
		{
			getImage();

			if (ip instanceof ColorProcessor || ip instanceof ByteProcessor)
			{
				fi.windowWidth  = 255;
			  fi.intercept    = 0;
			  fi.windowCenter = 127;
			}
			else
			{
				fi.windowWidth    = (int) ip.getMax()*2;
			  fi.windowCenter   = fi.windowWidth / 2;
			}

			windowCenter = fi.windowCenter;
		}
		else if (id == 0 && fi.ModalityLut) {      // For any file, with modality lut
			getImage();
		}

		if( ( (fi.windowWidth == 0) && fi.modality.equalsIgnoreCase("CR")   // For CR without valid values
		    || (fi.windowWidth == 0) && fi.modality.equalsIgnoreCase("CT")   // For CT without valid values
		    || (fi.windowWidth == 0) && fi.modality.equalsIgnoreCase("MR")) )// For MR without valid values
		{
			// values are left unchanged here
		}
		else if( (fi.windowWidth == 0) && fi.modality.equalsIgnoreCase("US") )     // UltraSound
		{
			windowWidth    = 255;
		  fi.windowWidth = 255;
		  windowCenter   = 0;
		  fi.windowCenter= 0;
		}
		else if( (fi.windowWidth == 0)&&(fi.windowCenter == 0) )
		{
			windowWidth   = 0;
		  windowCenter  = 0;
		}

		// Whatever the branches above set, the values are taken from fi here, and the center is
		// divided by the slope with integer division: center 1025 with slope 2 becomes 512.
		windowWidth   = fi.windowWidth;
		if( fi.slope != 0 )
			windowCenter  = fi.windowCenter / fi.slope;
		else
			windowCenter  = fi.windowCenter;

	}

	private void createProcessor() {
		// fileType picks the processor: 0 byte, 1 or 2 short, and 6, 7 or 9 packed colour.
		switch (fi.fileType) {
			case 0:
				ip = new ByteProcessor(width, height, (byte[])pixels, fi.cm,fi);
				isByte = true;
				break;
			case 1:
			case 2:
				ip = new ShortProcessor(width, height, (short[])pixels, fi.cm,fi);
				break;
			case 6:
			case 7:
			case 9:
				ip = new ColorProcessor(width, height, (int[])pixels,fi);
				break;
		}

		if( ip instanceof ColorProcessor || ip instanceof ByteProcessor )
		{
   		windowWidth    = 255;
		  windowCenter   = 127;
		  fi.windowWidth = 255;
		  fi.windowCenter= 127;
		}

		// When set, this overrides the fixed 255/127 above: a maximum of 1000 gives width 1000 and
		// center 500.
		if( fi.ModalityLut ){
			windowWidth    = (int) ip.getMax();
		  windowCenter   = (int) ip.getMax() / 2;
		}

		// Fallback when nothing has set a window. Width is the maximum times the slope, and center
		// is the minimum times the slope minus the intercept: max 4095, min 0, slope 1 and
		// intercept -1024 give width 4095 and center 1024.
		if( windowWidth == 0 && windowCenter == 0 )
		{
			windowWidth  = (int) ip.getMax()*fi.slope;
			windowCenter = (int) ip.getMin()*fi.slope - fi.intercept;
		}

		// Written back so later reads of fi agree with this image's window.
		fi.windowWidth  = windowWidth;
		fi.windowCenter = windowCenter;
	}
	public void dispose() {
		ip = null;
		pixels = null;
	}
	public void doInvert() {
		if (ip!=null&&(ip instanceof ByteProcessor||ip instanceof ShortProcessor))
			ip.invertLut();
	}
 
	public FileInfo getFileInfo() {
		return fi;
	}
	public String getHeaderInformation()
	{
		return fi.HeaderDaten;
	}
	/** ID Number */
	public int getID() {
		return id;
	}
	public String getInstitution() {

		if (fi.institution == null)
			return("Unknown");
		else {
			if(fi.institution.length()==0)
				return("Unknown");
			else
				return(fi.institution);
		}
	}
	public int getFlipState() {
		return(FlipState);
	}
	public double getImageAngle() {
		double angle = 0;

		// RotateState counts quarter turns: 0, 1, 2 and 3 give 0, 270, 180 and 90 degrees, so
		// RotateClockwise from 0 steps to 3, which is 90.
		if( RotateState == 3 )
		  angle = 90;
		else if( RotateState == 2 )
		  angle = 180;
		else if( RotateState == 1 )
		  angle = 270;

		return(angle);
	}
	public void RotateClockwise() {
		if( RotateState == 0 )
			RotateState = 3;
		else
			RotateState--;
	}
	public void RotateAntiClockwise() {
		if( RotateState == 3 )
			RotateState = 0;
		else
			RotateState++;
	}
	/** ImageProcessor will be initialized if not initialized before*/
	public Image getImage()
	{
		// Pixels are read on first use and the processor is built once; later calls reuse both
		// until dispose clears them.
		if( pixels == null )
			loadImage();

		InitProcessor();

		return(ip.getImage());
	}
	public void InitProcessor()
	{
		if( ip == null && pixels != null)
			createProcessor();
	}
	public boolean is8Bit() {
		return(isByte);
	}
	public int getImageHeight() {
		return(height);
	}
	public int getImageWidth() {
		return(width);
	}
	public int getIntercept() {
		return(fi.intercept);
	}
	public double getMax() {
		return(ip.getMax());
	}
	public double getMin() {
		return(ip.getMin());
	}
	public String getLeftMarker()
	{
		// Only the exact values 1 and -1 give a marker, so a slightly oblique row such as 0.98
		// gives none.
		if     ( iPos[0] ==  1 )
			return("R");
		else if( iPos[0] == -1 )
			return("L");
		else
			return("");
	}
	public String getRightMarker()
	{
		if     ( iPos[0] ==  1 )
			return("L");
		else if( iPos[0] == -1 )
			return("R");
		else
			return("");
	}
	public String getUpperMarker()
	{
		// Unlike the left and right markers, only the sign counts here: a column running to
		// posterior puts anterior at the top.
		if     ( iPos[4] >  0 )
			return("A");
		else if( iPos[4] <  0 )
			return("P");
		else
			return("");
	}
	public String getBottomMarker()
	{
		if     ( iPos[4] > 0 )
			return("P");
		else if( iPos[4] < 0 )
			return("A");
		else
			return("");
	}
	public String getModality()
	{
		if (fi.modality == null)
			return("Unknown");
		else
		{
			if (fi.modality.length()==0)
				return("Unknown");
			else
				return(fi.modality);
		}
	}
	public String getPatBirth() {
		return(fi.patBirth);
	}
	public String getPatID() {
		if (fi.patID == null)
			return("Unknown");
		else {
			if(fi.patID.length()==0)
				return("Unknown");
			else
				return(fi.patID);
		}
	}
    public String getPatName() {
		return(fi.patName);
	}
	public String getKVP() {
		return(fi.KVP+"");
	}
    public String getMAS() {
    	// Both header fields are parsed as integers and their product divided by 1000 with
    	// truncation, so 100 and 250 give 25; null or non-numeric fields throw
    	// NumberFormatException.
    	int mVal = (Integer.parseInt(fi.ExposureTime)*Integer.parseInt(fi.XRayTubeCurrent))/1000;
		return(mVal+"");
	}
	public String getPatSex() {
		return(fi.patSex);
	}
	public String getInstanceUID() {
		return(fi.InstanceUID);
	}
	public double getPixelHeight() {
		return(fi.pixelHeight);
	}
	public Object getPixels() {
		return pixels;
	}
	public double getPixelWidth() {
		return(fi.pixelWidth);
	}
	public int getSlope() {
		return(fi.slope);
	}
	public String getUnit() {
		return(fi.unit);
	}
	/** Returns the windowCenter of the image. */	
	public int getWindowCenter() {
		return(windowCenter);
	}
	/** Returns the windowWidth of the image. */
	public int getWindowWidth() {
		return(windowWidth);
	}
	public int getXRayNumber() {

		return(fi.imageNr);
	}
	public boolean isCompressed() {
		return(fi.compression);
	}
	public boolean isInverted() {
		// Reports false until getImage has built a processor.
		if (ip!=null)
			return ip.invertedLut;
		else
			return false;
	}
	public void loadImage() {
		pixels = OpenDicom.readPixels(fi);
	}
	public void reset() {
		// hu2pv runs before pixelUpdate, so the repaint uses the reset range.
		ip.hu2pv();
   		ip.pixelUpdate();
  	}
	public void setMinAndMax(double min, double max)
	{
		ip.setMinAndMax(min,max);
	}
 	public void setPVWC(int ww,int wc)
 	{
		// if ImageProcessor is not initialized, it takes the default WW and WC
		if( ip == null )
			getImage();

        // 8-bit images clamp a negative center to 0 before the window is applied and repainted.
        if( isByte == true )
		{
			if( wc<0 )
		      wc=0;
		}

  	    ip.setPVWC(ww,wc);
      	ip.pixelUpdate();
  	}
	public void setWindowCenter(int center)
	{
		windowCenter = center;
	}
	public void setWindowWidth(int width)
	{
		windowWidth = width;
	}
	public void update(){
       ip.pixelUpdate();
  	}	
}
