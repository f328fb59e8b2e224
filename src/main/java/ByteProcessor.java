import java.awt.image.ColorModel;

/**
 * 8-bit gray image. It windows as ColorProcessor does, but its pixels are indices into the gray
 * colour model, so an inverted (MONOCHROME1) model is kept.
 */
public class ByteProcessor extends ColorProcessor {

    public ByteProcessor(int width, int height, byte[] pixels, ColorModel cm, FileInfo fi) {
        super(width, height, toIndices(pixels), fi);
        this.cm = cm;
        if (cm == null) {
            makeDefaultColorModel();
        }
        fi.cm = this.cm;
    }

    private static int[] toIndices(byte[] pixels) {
        int[] indices = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            indices[i] = pixels[i] & 0xff;
        }
        return indices;
    }

    /**
     * Maps each gray value through the window's table into the display copy.
     */
    public void applyTable(int[] lut) {
        for (int i = 0; i < pixels.length; i++) {
            mpixels[i] = lut[pixels[i]];
        }
    }
}
