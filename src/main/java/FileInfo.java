import java.awt.image.ColorModel;
import java.io.InputStream;

/**
 * What the DICOM header of one image holds, and where its pixels are. File types: 0 8-bit gray,
 * 1 16-bit signed, 2 16-bit unsigned, 5 8-bit indexed colour, 6 RGB interleaved, 7 RGB planar.
 */
public class FileInfo {

    public String fileName, url, directory;
    public InputStream inputStream;
    public ColorModel cm;
    public String HeaderDaten;

    public int fileType, width, height, offset, bitsStored, lutSize;
    public byte[] reds, greens, blues;
    public boolean whiteIsZero, ModalityLut, compression;
    public int[] mDescriptor, LutData;

    public int windowCenter, windowWidth, intercept;
    public int slope = 1;
    public int FlipState, RotateState, imageNr, KVP;

    public String modality, pOrientation, institution, patID, patName, patBirth, patSex, InstanceUID, unit;
    public String ExposureTime = "0", XRayTubeCurrent = "0";
    public double pixelWidth, pixelHeight;
}
