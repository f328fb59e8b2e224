/*
 * Builds a DICOM byte stream in memory, element by element, in the encoding chosen at
 * construction, for the tests to write to disk. part10 starts a stream with the preamble and an
 * explicit meta group, then goes on in the data set's encoding. sequence nests a second writer's
 * bytes as a single item. Builder methods return the writer so calls chain, and image comes last
 * because the decoder stops at the pixel data.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes small uncompressed little endian DICOM data sets for the tests.
 */
class DicomWriter {

    static final String EXPLICIT = "1.2.840.10008.1.2.1";
    static final String IMPLICIT = "1.2.840.10008.1.2";

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final boolean explicit;

    DicomWriter(boolean explicit) {
        this.explicit = explicit;
    }

    /** A Part 10 file: preamble, "DICM" and the meta group naming the transfer syntax. */
    static DicomWriter part10(String syntax) {
        DicomWriter w = new DicomWriter(true);
        // 128 zero bytes, then DICM at offset 128, where the decoder looks for it.
        w.out.write(new byte[128], 0, 128);
        w.out.write('D'); w.out.write('I'); w.out.write('C'); w.out.write('M');
        w.string(0x00020010, "UI", syntax);
        // The meta group is always written explicit; the data set after it is explicit for every
        // syntax but implicit VR, matching the switch in DicomDecoderX.
        DicomWriter data = new DicomWriter(!syntax.equals(IMPLICIT));
        data.out.write(w.out.toByteArray(), 0, w.out.size());
        return data;
    }

    DicomWriter element(int tag, String vr, byte[] value) {
        short16(tag >>> 16);
        short16(tag & 0xffff);
        // Items and delimiters carry no VR in either encoding, which is why sequence can pass null
        // as the VR.
        if (explicit && tag >>> 16 != 0xFFFE) {
            out.write(vr.charAt(0));
            out.write(vr.charAt(1));
            // Long VRs get two zero reserved bytes and a 4-byte length.
            if (vr.matches("O.|SQ|UN|UT")) {
                short16(0);
                int32(value.length);
            } else {
                short16(value.length);
            }
        } else {
            int32(value.length);
        }
        out.write(value, 0, value.length);
        return this;
    }

    DicomWriter string(int tag, String vr, String value) {
        // Values must have even length: UIDs are padded with NUL and other strings with a space,
        // e.g. 100 becomes "100 ".
        if (value.length() % 2 == 1) {
            value += vr.equals("UI") ? "\0" : " ";
        }
        return element(tag, vr, value.getBytes(StandardCharsets.ISO_8859_1));
    }

    DicomWriter us(int tag, int... values) {
        return element(tag, "US", shorts(values));
    }

    /** A sequence of defined length holding one item. */
    DicomWriter sequence(int tag, DicomWriter item) {
        DicomWriter seq = new DicomWriter(explicit);
        // One item of defined length holding the nested writer's elements.
        seq.element(0xFFFEE000, null, item.bytes());
        return element(tag, "SQ", seq.bytes());
    }

    /** The image pixel module and its pixel data. */
    DicomWriter image(int width, int height, int samples, int bits, int representation, byte[] pixels) {
        us(0x00280002, samples);
        us(0x00280010, height);
        us(0x00280011, width);
        us(0x00280100, bits);
        us(0x00280101, bits);
        us(0x00280103, representation);
        // Pixel data is written after the module elements the decoder needs before it stops.
        return element(0x7FE00010, bits == 16 ? "OW" : "OB", pixels);
    }

    static byte[] shorts(int... values) {
        byte[] b = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            // Low 16 bits, little endian; -1000 becomes the bytes 18 FC.
            b[2 * i] = (byte) values[i];
            b[2 * i + 1] = (byte) (values[i] >> 8);
        }
        return b;
    }

    byte[] bytes() {
        return out.toByteArray();
    }

    File write(File dir, String name) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream fos = new FileOutputStream(f)) {
            fos.write(bytes());
        }
        return f;
    }

    private void short16(int v) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of v.
        out.write(v);
        out.write(v >> 8);
    }

    private void int32(int v) {
        short16(v);
        short16(v >> 16);
    }
}
