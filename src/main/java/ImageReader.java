import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the uncompressed, little endian pixel data that FileInfo describes.
 */
public class ImageReader {

    private FileInfo fi;

    public ImageReader(FileInfo fi) {
        this.fi = fi;
    }

    /**
     * Skips the header, then reads width x height pixels: byte[] for type 0, short[] for 1 and 2
     * (signed values shifted up by 32768), int[] of 0xRRGGBB for 6 and 7.
     */
    public Object readPixels(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        in.skipBytes(fi.offset);
        int size = fi.width * fi.height;
        byte[] data;
        switch (fi.fileType) {
            case 0:
                data = new byte[size];
                in.readFully(data);
                return data;
            case 1:
            case 2:
                data = new byte[size * 2];
                in.readFully(data);
                short[] shorts = new short[size];
                int shift = fi.fileType == 1 ? 32768 : 0;
                for (int i = 0; i < size; i++) {
                    shorts[i] = (short) (((data[2 * i] & 0xff) | (data[2 * i + 1] << 8)) + shift);
                }
                return shorts;
            case 6:
            case 7:
                data = new byte[size * 3];
                in.readFully(data);
                int[] rgb = new int[size];
                for (int i = 0; i < size; i++) {
                    if (fi.fileType == 6) {
                        rgb[i] = (data[3 * i] & 0xff) << 16 | (data[3 * i + 1] & 0xff) << 8 | data[3 * i + 2] & 0xff;
                    } else {
                        rgb[i] = (data[i] & 0xff) << 16 | (data[size + i] & 0xff) << 8 | data[2 * size + i] & 0xff;
                    }
                }
                return rgb;
            default:
                return null;
        }
    }
}
