/*
 * Checks DicomDecoderX and pixel reading end to end: small files are written with DicomWriter into
 * a temporary folder and opened as the viewer opens them. Each case covers one encoding or pixel
 * layout, the Modality LUT handling, or a file that must fail with an IOException.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomReadingTest {

    @TempDir
    File dir;

    /** Loads a file as OpenDicom does, then reads its pixels. */
    private DicomImage open(DicomWriter file) throws IOException {
        file.write(dir, "image.dcm");
        Stack<Object> stack = new Stack<>();
        // fromFile reports success and pushes the opened image onto the given stack, from which it
        // is popped.
        assertTrue(OpenDicom.fromFile(stack, dir.getPath(), "image.dcm", 1));
        DicomImage di = (DicomImage) stack.pop();
        di.loadImage();
        return di;
    }

    @Test
    void explicitVr16BitUnsignedHeaderAndPixels() throws IOException {
        // The private OB element takes the 4-byte length path and is skipped by length; the 16-bit
        // unsigned pixels come back unchanged, with 65535 as the short -1.
        DicomImage di = open(DicomWriter.part10(DicomWriter.EXPLICIT)
                .string(0x00080060, "CS", "DX")
                .element(0x00091010, "OB", new byte[6])
                .string(0x00100010, "PN", "Doe^John")
                .string(0x00180060, "DS", "70.5")
                .string(0x00181150, "IS", "200 ")
                .string(0x00181151, "IS", "50")
                .string(0x00280030, "DS", "0.2\\0.15")
                .string(0x00281050, "DS", "2000\\40")
                .string(0x00281051, "DS", "4000")
                .string(0x00281053, "DS", "0.5")
                .string(0x00282110, "CS", "01")
                .image(2, 2, 1, 16, 0, DicomWriter.shorts(0, 1000, 4095, 65535)));

        FileInfo fi = di.getFileInfo();
        assertEquals(2, fi.fileType);
        assertEquals("DX", fi.modality);
        assertEquals("Doe^John", fi.patName);
        // 70.5 is truncated by readDecimal.
        assertEquals(70, fi.KVP);
        assertEquals("10", di.getMAS());
        assertEquals(0.2, fi.pixelHeight);
        assertEquals(0.15, fi.pixelWidth);
        assertEquals("mm", fi.unit);
        // Only the first of the two window centres is kept.
        assertEquals(2000, fi.windowCenter);
        assertEquals(4000, fi.windowWidth);
        assertEquals(1, fi.slope, "a slope that comes out 0 stays 1");
        assertTrue(fi.compression);
        assertTrue(di.getHeaderInformation().contains("(0010,0010) Doe^John\n"));
        assertArrayEquals(new short[] {0, 1000, 4095, (short) 65535}, (short[]) di.getPixels());
    }

    @Test
    void implicitVrWithoutPreamble16BitSigned() throws IOException {
        // With no preamble, the decoder goes back to the first byte and reads implicit VR
        // throughout.
        DicomImage di = open(new DicomWriter(false)
                .string(0x00281052, "DS", "-1024")
                .string(0x00281053, "DS", "2")
                .image(3, 1, 1, 16, 1, DicomWriter.shorts(-1000, 0, 1000)));

        assertEquals(1, di.getFileInfo().fileType);
        assertEquals(-1024, di.getIntercept());
        assertEquals(2, di.getSlope());
        // ImageReader adds 32768 to signed values: -1000 becomes 31768, and 1000 becomes 33768,
        // which wraps when stored in a short.
        assertArrayEquals(new short[] {(short) 31768, (short) 32768, (short) 33768}, (short[]) di.getPixels());
    }

    @Test
    void eightBitAndRgbPixels() throws IOException {
        DicomImage gray = open(DicomWriter.part10(DicomWriter.IMPLICIT)
                .image(2, 1, 1, 8, 0, new byte[] {7, (byte) 200}));
        assertEquals(0, gray.getFileInfo().fileType);
        assertArrayEquals(new byte[] {7, (byte) 200}, (byte[]) gray.getPixels());

        byte[] rgb = {1, 2, 3, 4, 5, 6};
        DicomImage interleaved = open(DicomWriter.part10(DicomWriter.EXPLICIT)
                .image(2, 1, 3, 8, 0, rgb));
        assertEquals(6, interleaved.getFileInfo().fileType);
        // Interleaved: the bytes 1 2 3 form the first pixel, 0x010203.
        assertArrayEquals(new int[] {0x010203, 0x040506}, (int[]) interleaved.getPixels());

        DicomImage planar = open(DicomWriter.part10(DicomWriter.EXPLICIT)
                .us(0x00280006, 1)
                .image(2, 1, 3, 8, 0, rgb));
        assertEquals(7, planar.getFileInfo().fileType);
        // Planar: the red plane is 1 2, green 3 4 and blue 5 6, so the first pixel takes 1, 3 and
        // 5.
        assertArrayEquals(new int[] {0x010305, 0x020406}, (int[]) planar.getPixels());
    }

    @Test
    void modalityLutIsReadFromItsSequenceOnlyAndAppliedByShortProcessor() throws IOException {
        // The descriptor gives 4 entries, first value mapped 10 and 16 bits, so the table covers
        // values 10..13 with 100..400.
        DicomWriter lut = new DicomWriter(true)
                .us(0x00283002, 4, 10, 16)
                .element(0x00283006, "OW", DicomWriter.shorts(100, 200, 300, 400));
        DicomImage di = open(DicomWriter.part10(DicomWriter.EXPLICIT)
                .sequence(0x00283000, lut)
                .image(4, 1, 1, 16, 0, DicomWriter.shorts(5, 10, 12, 20)));
        assertTrue(di.getFileInfo().ModalityLut);
        // The pixels are compared after getImage, and the expected values show the table applied:
        // 12 is two past 10 and gives 300.
        di.getImage();
        // below the first value mapped gives 0, beyond the table the 16-bit maximum
        assertArrayEquals(new short[] {0, 100, 300, 32767}, (short[]) di.getPixels());
        assertEquals(32767, di.getWindowWidth());
        // the window found from the pixels spans them
        assertEquals(0, di.getMin());
        assertEquals(32766, di.getMax());

        // The same LUT inside another sequence of defined length is skipped whole by the decoder's
        // default branch, so ModalityLut stays false.
        DicomImage voi = open(DicomWriter.part10(DicomWriter.EXPLICIT)
                .sequence(0x00283010, lut)
                .image(1, 1, 1, 16, 0, DicomWriter.shorts(5)));
        assertFalse(voi.getFileInfo().ModalityLut);
    }

    @Test
    void unreadableFilesRaiseIOException() throws IOException {
        String url = "file:///" + dir.getPath() + "/";
        // A missing file fails when the URL stream is opened.
        assertThrows(IOException.class, () -> new DicomDecoderX(url, "missing.dcm").getFileInfo());

        DicomWriter.part10("1.2.840.10008.1.2.4.50").image(1, 1, 1, 8, 0, new byte[2]).write(dir, "jpeg.dcm");
        // The decoder throws on reading the meta group's transfer syntax, and the message names
        // that syntax.
        IOException e = assertThrows(IOException.class, () -> new DicomDecoderX(url, "jpeg.dcm").getFileInfo());
        assertTrue(e.getMessage().contains("1.2.840.10008.1.2.4.50"));

        DicomWriter.part10(DicomWriter.EXPLICIT).image(1, 1, 1, 32, 0, new byte[4]).write(dir, "int.dcm");
        // 32 bits allocated with one sample reaches the last branch of the file type choice.
        assertThrows(IOException.class, () -> new DicomDecoderX(url, "int.dcm").getFileInfo());
    }
}
