/*
 * Displays a packed 0xRRGGBB int array as an AWT image and applies a window to it. Red, green and
 * blue go through one 256-entry lookup table into a separate buffer, mpixels, and pixels is left
 * untouched. createImage has to run first, because it builds the MemoryImageSource, the image and
 * mpixels that pixelUpdate and applyTable write to. setPVWC stores a window width and center as
 * min and max, and pixelUpdate turns them into the table.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

public class ColorProcessor
    extends ImageProcessor {
	protected int[] pixels;
	int[] mpixels;
	private int min=0;
	private int max=255;
	private FileInfo fi;
	// image parameters
	private int currentWidth;
	private int currentCenter;
	private int defaultWidth;
	private int defaultCenter;

    
    /**
     * fi must be non-null, since its colour model is set to the one built here.
     */
    public ColorProcessor(int width,int height, int[] pixels,FileInfo fi) {
        if (pixels!=null && width*height != pixels.length)
            throw new IllegalArgumentException("(width*height) != pixels.length");
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        createColorModel();
        fi.cm = cm;
    }

    public Image createImage() {
        if (source == null) {
            // The source is animated with full-buffer updates, so later newPixels calls push whole
            // frames to the existing image instead of needing a new one.
            source = new MemoryImageSource(width, height, cm, pixels, 0, width);
            source.setAnimated(true);
            source.setFullBufferUpdates(true);
            img = Toolkit.getDefaultToolkit().createImage(source);
			mpixels = new int[pixels.length];
        } else if (newPixels) {
            source.newPixels(pixels, cm, 0, width);
            newPixels=false;
        } else {
        	source.newPixels();
        }

        return img;
    }
  	public double getMax() {
  		return(max);
  	}
  	public double getMin() {
  		return(min);
  	}
  	public Image pixelUpdate() {
   		int v;
   		int[] lut = new int[256];

   		// Each level i maps to 256*(i-min)/(max-min), clamped to 0..255; with min -100 and max
   		// 300, level 100 becomes 128.
   		for(int i=0;i<256;i++) {
   			v = i - min;
   			v = (int)(256d * v / ((double)max - min));
    		if (v<0)
    			v=0;

    		if (v>255)
    			v=255;

   			lut[i] = v;
   		}
   		applyTable(lut);
   		// The windowed copy is shown, not pixels, so every new window is computed from the
   		// original colours.
   		source.newPixels(mpixels, cm, 0, width);

   		return(img);
   	}
   	public void setMinAndMax(double min, double max) {
   		if (max > 255)
   			max = 255;

   		this.min = (int)min;
   		this.max = (int)max;
   	}
  	public void setMinAndMax(int min, int max) {
   		if (max > 255)
   			max = 255;

   		this.min = min;
   		this.max = max;
   	}
  	public void applyTable(int[] lut) {
  	    int i,y,x,c,r,g,b;

  		for (y=0; y<height; y++) {
			i = y*width;
			for (x=0; x<width; x++) {
				c = pixels[i];
				r = lut[(c&0xff0000)>>16];
				g = lut[(c&0xff00)>>8];
				b = lut[c&0xff];
				mpixels[i] = 0xff000000 + (r<<16) + (g<<8) + b;
				i++;
			}
  		}
  	}
  	private void calculateMinAndMax() {
  		int theWidth;
  		int theCenter;

  		// Example: setPVWC(400, 100) gives width 400 and center 100, so min becomes -100 and
  		// max 300.
  		theWidth = max;
		theCenter = min;

		if (theWidth<1)
			theWidth=1;

		min= theCenter - theWidth/2;
		max= theCenter + theWidth/2;
 	}
 	public void setPVWC(int cw,int cc) {
 		min = cc;
 		max = cw;
 		calculateMinAndMax();
 	}
 	private void createColorModel() {
        cm = new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
 	}
 	/**
 	 * Restores the 0..255 range, under which the table is close to identity: level 128 gives
 	 * 256*128/255, truncated to 128.
 	 */
 	public void hu2pv() {
 		setMinAndMax(0,255);
 	}
	
}
