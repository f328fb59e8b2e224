import java.awt.image.IndexColorModel;

/**
 * Colour models for gray images.
 */
public class LookUpTable {

    /**
     * A 256-step gray ramp from black to white, or from white to black when inverted.
     */
    public static IndexColorModel createGrayscaleColorModel(boolean invert) {
        byte[] gray = new byte[256];
        for (int i = 0; i < 256; i++) {
            gray[i] = (byte) (invert ? 255 - i : i);
        }
        return new IndexColorModel(8, 256, gray, gray, gray);
    }
}
