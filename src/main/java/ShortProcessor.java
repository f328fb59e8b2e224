import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;

/**
 * This is an 16-bit unsigned integer image processor.
 */
public class ShortProcessor extends ImageProcessor {

	private int currentWidth;
	private int currentCenter;
	private int defaultWidth;
	private int defaultCenter;
	private FileInfo fi;
	private boolean findMinMax=false;
	private int min, max;
	private short[] pixels;
	private byte[] pixels8;

	private short MaxGray;

	/**
	* Create a ShortProcessor from a short array.
	* @param width	width of the image
	* @param height	height of the image
	* @param pixels	pixel data, 16-bit unsigned values stored in an array of shorts.
	* @param cm	ColorModel to be used to display the image
	* @param fi	FileInfo to be used to display patient and instance information
	*/
	public ShortProcessor(int width, int height, short[] pixels, ColorModel cm, FileInfo fi)
	{
		if (pixels!=null && width*height!=pixels.length)
			throw new IllegalArgumentException("(width*height) != pixels.length");
		this.width = width;
		this.height = height;
		this.pixels = pixels;
		this.fi = fi;
		this.cm=cm;

		// Clamp value for out-of-range LUT input.
		if (fi.bitsStored <= 12)
			MaxGray = 4095;
		else if (fi.bitsStored == 16)
			MaxGray = 32767;
		else
			MaxGray = (short) ((1 << fi.bitsStored) - 1);

		// Aktive ModalityLUT Daten ?
		if(fi.ModalityLut)
		{		
			// Modality LUT Bild wandeln
			short pval;
			for(int i=0;i<this.pixels.length;i++)
			{
				pval = this.pixels[i];

				// Below mDescriptor[1] maps to 0; above mDescriptor[0]+mDescriptor[1], or past the
				// LutData end, maps to MaxGray. With mDescriptor {100, 50}, pixel 60 becomes
				// LutData[10].
				if(pval < fi.mDescriptor[1])
					pval = 0;
				else if(pval > (fi.mDescriptor[0] + fi.mDescriptor[1]))
					pval = MaxGray;
				else if ((pval - fi.mDescriptor[1]) < fi.LutData.length)
					pval = (short) fi.LutData[pval - fi.mDescriptor[1]];
				else
					pval = MaxGray;
		
				this.pixels[i] = pval;
			}		
			findMinAndMax();
		}
	    else
		{		
			// keine ModalityLUT Daten vorhanden -->
			hu2pv();
		}
	}


	/**
	 * Leaves the window from min to max in currentWidth and currentCenter.
	 */
	public void findMinAndMax() 
	{
		int size = width*height;
		int value;
		
		min = 65535;
		max = 0;
		for (int i=0; i<size; i++) 
		{
            value = pixels[i]&0xffff;
            if (value<min) min = value;
            if (value>max) max = value;
 		}
 		
		currentWidth = max - min;
		currentCenter = min + (max - min) / 2;
 	}

	/**
	* Converts actual Hounsfield Units to Presentation Values
	*/
	public void hu2pv()
	{
		// Both zero makes calculateMinAndMax fall back to the defaults below.
		currentCenter = 0;
		currentWidth = 0;

		// A zero or negative slope becomes 1, avoiding division by zero.
		if (fi.slope <= 0) fi.slope = 1;

		// Example: center 40, intercept -1024, slope 1 gives defaultCenter 1064.
		defaultCenter = fi.windowCenter - (fi.intercept /fi.slope);
		defaultWidth = fi.windowWidth / fi.slope;

		calculateMinAndMax();
	}



	@Override
	public Image createImage()
	{
        if (!findMinMax)
			calculateMinAndMax();

		int size = width*height;
		int value;

		if (pixels8==null) pixels8 = new byte[size];
		// Maps min..max onto 0..255; for 0..4095 the scale is 1/16, so 4095 becomes 255.
		double scale = 256.0/(max-min+1);

		for (int i=0; i<size; i++)
		{
			value = (pixels[i]&0xffff) - min;
			if (value<0) value = 0;
			value = (int)(value*scale);
			if (value > 255) value = 255;
				pixels8[i] = (byte)value;
		}
		if (cm==null)
			makeDefaultColorModel();
		if (source==null)
		{
			source = new MemoryImageSource(width, height, cm, pixels8, 0, width);
			source.setAnimated(true);
			source.setFullBufferUpdates(true);
			img = Toolkit.getDefaultToolkit().createImage(source);
		}
		else if (newPixels)
		{
			source.newPixels(pixels8, cm, 0, width);
			newPixels = false;
		}
		else
			source.newPixels();

		return img;
	}

	private void calculateMinAndMax()
	{
		// A window with center 0 and width 0 counts as unset and is replaced by the defaults.
		if(currentCenter == 0 && currentWidth == 0)
		{
			currentCenter = defaultCenter;
			currentWidth = defaultWidth;
        }

		int theCenter = currentCenter;
		int theWidth = currentWidth;
		if (theWidth<1)
			theWidth = 1;
		// Example: center 40, width 400 gives min -160, max 240.
		min = theCenter-(theWidth/2);
		max = theCenter+(theWidth/2);

		// file type 1: signed 16-bit
		if (fi.fileType==1) { min+=32768; max+=32768; }
	}

	/**
	 * Width comes first, then center.
	 */
	public void setPVWC(int cw, int cc)
	{
		currentCenter = cc;
		currentWidth = cw;
		if (!findMinMax)
			calculateMinAndMax();
	}

	/**
	 * Requires createImage to have run, since it reuses source and pixels8.
	 */
	public Image pixelUpdate()
	{
		int size = width*height;
		int value;

		double scale = 256.0/(max-min+1);

		for (int i=0; i<size; i++)
		{
			value = (pixels[i]&0xffff) - min;
			if (value<0) value = 0;
			value = (int)(value*scale);
			if (value > 255) value = 255;
				pixels8[i] = (byte)value;
		}

		source.newPixels(pixels8, cm, 0, width);
		return img;
	}

	public void setMinAndMax(double minimum, double maximum)
	{
		if(maximum<0.0) maximum = 0.0;
		this.min = (int) minimum;
		this.max = (int) maximum;
	}
	@Override
	public double getMax() {return max;}
	@Override
	public double getMin() {return min;}

}
