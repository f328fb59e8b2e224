/*
 * Parses a DICOM header into a FileInfo, one element at a time, from the start of the file to the
 * pixel data. getFileInfo opens the stream and lets skipPreamble choose between a Part 10 file and
 * a bare data set. It then loops reading tag, length and value through readLength and the read
 * helpers, all of which advance position, the count of bytes consumed from the first byte of the
 * file. Each helper that decodes a value also leaves its text in value, and the loop writes that
 * text into the header text for getHeaderDaten. After the loop, the collected samples, planar
 * configuration, bits allocated and representation pick the file type.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

/**
 * Reads the header of an uncompressed little endian DICOM file, implicit or explicit VR, with or
 * without the Part 10 preamble, up to the pixel data.
 */
public class DicomDecoderX {

    /**
     * Only these two transfer syntaxes are accepted; any other one named in the meta group ends
     * reading with an IOException.
     */
    private static final String IMPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2";
    private static final String EXPLICIT_VR_LITTLE_ENDIAN = "1.2.840.10008.1.2.1";
    /**
     * readInt gives this value for the length bytes FF FF FF FF.
     */
    private static final int UNDEFINED_LENGTH = -1;
    private static final int ITEM = 0xFFFEE000;
    private static final int SEQUENCE_DELIMITER = 0xFFFEE0DD;
    private static final int MODALITY_LUT_SEQUENCE = 0x00283000;
    private static final int PIXEL_DATA = 0x7FE00010;

    private String directory;
    private String fileName;
    private DataInputStream in;
    /**
     * Counts bytes consumed since the first byte of the file, preamble included; it becomes
     * fi.offset at the pixel data and bounds the Modality LUT Sequence.
     */
    private long position;
    /**
     * Reset to empty for each element, so an element skipped by length shows an empty value in the
     * header text.
     */
    private String value;
    /**
     * Never cleared, so a second getFileInfo call on the same decoder appends a second set of
     * lines.
     */
    private StringBuilder header = new StringBuilder();

    /**
     * @param directory the folder as a URL, ending in '/'
     * @param fileName  the file's name in it
     */
    public DicomDecoderX(String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    /**
     * Reads the header; offset in the result is where the pixel data starts.
     */
    public FileInfo getFileInfo() throws IOException {
        FileInfo fi = new FileInfo();
        fi.url = directory;
        fi.fileName = fileName;
        in = new DataInputStream(new BufferedInputStream(new URL(directory + fileName).openStream()));
        // Defaults for files that lack these elements: one sample, interleaved, and bits allocated
        // 0, which ends in the IOException after the loop.
        int samples = 1, planar = 0, bitsAllocated = 0, representation = 0;
        try {
            boolean explicit = skipPreamble();
            // The meta group of a Part 10 file is read as explicit VR; the data set's own encoding
            // is known only once a group other than 2 appears.
            boolean inMetaGroup = explicit;
            // Without a transfer syntax element the data set is read as implicit VR.
            String syntax = IMPLICIT_VR_LITTLE_ENDIAN;
            long lutEnd = 0;
            int tag;

            do {
                int group = readShort();
                tag = group << 16 | readShort();
                // Switches encoding at the first element past the meta group, using the syntax
                // read there; a file without the preamble never enters this branch and stays
                // implicit.
                if (inMetaGroup && group != 2) {
                    inMetaGroup = false;
                    explicit = syntax.equals(EXPLICIT_VR_LITTLE_ENDIAN);
                }
                int length = readLength(group, explicit);
                value = "";

                if (tag == MODALITY_LUT_SEQUENCE) {
                    // Position is already past the length field, so position + length is the first
                    // byte after the sequence's value; an undefined length keeps the mark open
                    // until a sequence delimiter.
                    lutEnd = length == UNDEFINED_LENGTH ? Long.MAX_VALUE : position + length;
                } else if (tag == SEQUENCE_DELIMITER) {
                    // Any sequence delimiter clears the mark, so LUT elements after it are
                    // skipped.
                    lutEnd = 0;
                }
                // Items, sequences of undefined length and the Modality LUT Sequence are read on
                // element by element; every other element is read or skipped by its length.
                if (tag != ITEM && tag != MODALITY_LUT_SEQUENCE && length != UNDEFINED_LENGTH) {
                    switch (tag) {
                        case PIXEL_DATA: // the header ends here
                            // Position is just past the pixel data's length field, where the pixel
                            // values begin; nothing is read, and the loop ends after this element.
                            fi.offset = (int) position;
                            break;
                        case 0x00020010: // transfer syntax
                            syntax = readString(length);
                            // The check runs as soon as the element is read, so an unsupported
                            // syntax fails before any data set element.
                            if (!syntax.equals(IMPLICIT_VR_LITTLE_ENDIAN) && !syntax.equals(EXPLICIT_VR_LITTLE_ENDIAN)) {
                                throw new IOException("Unsupported transfer syntax " + syntax);
                            }
                            break;
                        case 0x00080018: fi.InstanceUID = readString(length); break;
                        case 0x00080060: fi.modality = readString(length); break;
                        case 0x00080080: fi.institution = readString(length); break;
                        case 0x00100010: fi.patName = readString(length); break;
                        case 0x00100020: fi.patID = readString(length); break;
                        case 0x00100030: fi.patBirth = readString(length); break;
                        case 0x00100040: fi.patSex = readString(length); break;
                        case 0x00180060: fi.KVP = readDecimal(length); break;
                        case 0x00181150: fi.ExposureTime = readString(length); break;
                        case 0x00181151: fi.XRayTubeCurrent = readString(length); break;
                        case 0x00200013: fi.imageNr = readDecimal(length); break;
                        case 0x00200037: fi.pOrientation = readString(length); break;
                        case 0x00280002: samples = readUS(length); break;
                        case 0x00280004: fi.whiteIsZero = readString(length).equals("MONOCHROME1"); break;
                        case 0x00280006: planar = readUS(length); break;
                        case 0x00280010: fi.height = readUS(length); break;
                        case 0x00280011: fi.width = readUS(length); break;
                        case 0x00280030: // pixel spacing: row spacing \ column spacing
                            // Values are separated by a backslash; with one value both spacings
                            // take it, and e.g. 0.2\0.15 gives height 0.2 and width 0.15.
                            String[] spacing = readString(length).split("\\\\");
                            fi.pixelHeight = Double.parseDouble(spacing[0]);
                            fi.pixelWidth = Double.parseDouble(spacing[spacing.length - 1]);
                            fi.unit = "mm";
                            break;
                        case 0x00280100: bitsAllocated = readUS(length); break;
                        case 0x00280101: fi.bitsStored = readUS(length); break;
                        case 0x00280103: representation = readUS(length); break;
                        case 0x00281050: fi.windowCenter = readDecimal(length); break;
                        case 0x00281051: fi.windowWidth = readDecimal(length); break;
                        case 0x00281052: fi.intercept = readDecimal(length); break;
                        case 0x00281053:
                            // readDecimal truncates, so a slope below 1 such as 0.5 comes out 0,
                            // and the default slope of 1 stays.
                            int slope = readDecimal(length);
                            if (slope > 0) {
                                fi.slope = slope;
                            }
                            break;
                        case 0x00282110: fi.compression = readString(length).equals("01"); break;
                        case 0x00283002: // LUT descriptor: entries, first value mapped, bits
                        case 0x00283006: // LUT data
                            // Descriptor and data are kept only inside the Modality LUT Sequence,
                            // while position is before lutEnd; elsewhere they are skipped by
                            // length.
                            if (position >= lutEnd) {
                                readBytes(length);
                            } else if (tag == 0x00283002) {
                                fi.mDescriptor = readShorts(length);
                            } else {
                                fi.LutData = readShorts(length);
                                fi.ModalityLut = true;
                            }
                            break;
                        default:
                            readBytes(length);
                    }
                }
                // One line per element, items and delimiters included, e.g. (0010,0010) Doe^John;
                // the element number is the low 16 bits of tag.
                header.append(String.format("(%04X,%04X) %s\n", group, tag & 0xffff, value));
            } while (tag != PIXEL_DATA);
        } finally {
            // Closing in finally means the stream is also closed when an unsupported syntax or a
            // short file throws.
            in.close();
        }

        // Three samples mean RGB whatever the bits allocated; planar configuration 1 gives type 7
        // and any other value 6. Otherwise 8 bits give type 0, and 16 bits give 1 for
        // representation 1 and 2 for anything else.
        if (samples == 3) {
            fi.fileType = planar == 1 ? 7 : 6;
        } else if (bitsAllocated == 8) {
            fi.fileType = 0;
        } else if (bitsAllocated == 16) {
            fi.fileType = representation == 1 ? 1 : 2;
        } else {
            throw new IOException("Unsupported bits allocated: " + bitsAllocated);
        }
        return fi;
    }

    /**
     * The header as text, one line per element read.
     */
    public String getHeaderDaten() {
        return header.toString();
    }

    /**
     * Skips the 128-byte preamble and "DICM" of a Part 10 file; any other file is read from its
     * first byte.
     */
    private boolean skipPreamble() throws IOException {
        // The mark covers the 132 bytes read below, so reset returns to the first byte when the
        // file is not Part 10.
        in.mark(132);
        byte[] start = new byte[132];
        int read = 0, n;
        // A single read may return fewer bytes than asked, so it loops until 132 bytes are in or
        // the stream ends.
        while (read < start.length && (n = in.read(start, read, start.length - read)) > 0) {
            read += n;
        }
        // A file shorter than 132 bytes counts as having no preamble, and position stays 0.
        if (read == start.length && new String(start, 128, 4, "ISO-8859-1").equals("DICM")) {
            position = start.length;
            return true;
        }
        in.reset();
        return false;
    }

    /**
     * Items and delimiters have no VR; of the explicit VRs, the long ones have a 4-byte length.
     */
    private int readLength(int group, boolean explicit) throws IOException {
        // Four-byte length for items and delimiters (group FFFE) in both encodings, and for every
        // element in implicit VR.
        if (group == 0xFFFE || !explicit) {
            return readInt();
        }
        String vr = new String(readBytes(2), "ISO-8859-1");
        // These VRs have two reserved bytes and then a 4-byte length: OB reads 2 reserved bytes
        // and 4 length bytes, while CS reads a 2-byte length.
        if (vr.matches("O[BDFLVW]|S[QV]|U[CNRTV]")) {
            readShort();
            return readInt();
        }
        // readShort is unsigned, so a short length lies in 0..65535 and never equals
        // UNDEFINED_LENGTH.
        return readShort();
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        // Every read goes through here, so position counts each byte consumed; readFully throws
        // EOFException if the stream ends early.
        position += length;
        return bytes;
    }

    private int readShort() throws IOException {
        byte[] b = readBytes(2);
        // Little endian and unsigned: the bytes 34 12 give 0x1234.
        return (b[0] & 0xff) | (b[1] & 0xff) << 8;
    }

    private int readInt() throws IOException {
        // Low half first; the bytes FF FF FF FF give -1, the undefined length.
        return readShort() | readShort() << 16;
    }

    private String readString(int length) throws IOException {
        // trim drops trailing spaces and the NUL padding of UIDs, since both are at or below
        // U+0020.
        value = new String(readBytes(length), "ISO-8859-1").trim();
        return value;
    }

    /**
     * The first value of a decimal or integer string, as int; an empty one gives 0.
     */
    private int readDecimal(int length) throws IOException {
        // E.g. 2000\40 gives 2000, and 70.5 gives 70.
        String first = readString(length).split("\\\\")[0].trim();
        return first.length() == 0 ? 0 : (int) Double.parseDouble(first);
    }

    private int readUS(int length) throws IOException {
        int us = readShort();
        // Keeps only the first of several values and skips the rest of the element.
        readBytes(length - 2);
        value = String.valueOf(us);
        return us;
    }

    private int[] readShorts(int length) throws IOException {
        int[] values = new int[length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort();
        }
        // Tables of more than three values show only their count in the header text, e.g. 4
        // entries.
        value = values.length > 3 ? values.length + " entries" : Arrays.toString(values);
        return values;
    }
}
