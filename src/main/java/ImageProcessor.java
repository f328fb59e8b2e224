import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;

/**
 * Base of the image processors: the image, its colour model and the source that feeds it new
 * pixels when the window changes.
 */
public abstract class ImageProcessor {

    protected int width, height;
    protected ColorModel cm;
    protected MemoryImageSource source;
    protected Image img;
    protected boolean newPixels;
    protected boolean invertedLut;

    public abstract Image createImage();

    public abstract double getMax();

    public abstract double getMin();

    public abstract void setMinAndMax(double min, double max);

    public abstract void setPVWC(int ww, int wc);

    public abstract Image pixelUpdate();

    public abstract void hu2pv();

    /**
     * Creates the image once; later window changes reach it through pixelUpdate.
     */
    public Image getImage() {
        if (img == null) {
            img = createImage();
        }
        return img;
    }

    /**
     * Reverses the gray colour model; the next pixel update shows the image inverted.
     */
    public void invertLut() {
        IndexColorModel icm = (IndexColorModel) cm;
        int size = icm.getMapSize();
        byte[] reds = new byte[size], greens = new byte[size], blues = new byte[size];
        byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        icm.getReds(r);
        icm.getGreens(g);
        icm.getBlues(b);
        for (int i = 0; i < size; i++) {
            reds[i] = r[size - 1 - i];
            greens[i] = g[size - 1 - i];
            blues[i] = b[size - 1 - i];
        }
        cm = new IndexColorModel(8, size, reds, greens, blues);
        invertedLut = !invertedLut;
        newPixels = true;
    }

    public void makeDefaultColorModel() {
        cm = LookUpTable.createGrayscaleColorModel(false);
    }
}
