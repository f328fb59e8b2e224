/*
 * Loads a DICOM image from a directory and file name. A DicomDecoderX reads the header into a
 * FileInfo, which is given the file name, header data and a color model before a DicomImage for
 * the slot is pushed onto the caller's stack. readPixels later gets a stream through
 * createInputStream and hands it to an ImageReader. It tries an already open stream first, then
 * the URL plus file name, then the directory plus file name. Load and read failures are shown in
 * an error dialog instead of being thrown.
 */
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.swing.JOptionPane;

/**
 *
 * Opens DICOM images either from a URL or from a file.
 */
public class OpenDicom {

    @SuppressWarnings("unchecked")
    public static boolean fromFile(Stack ImgArray, String path, String file, int slot)
    {
        FileInfo fi = null;
        // The path becomes a file URL ending in a slash, so the decoder gets a base location and a
        // file name separately.
        DicomDecoderX dd = new DicomDecoderX("file:///"+path+"/", file);
        try
        {
            fi = dd.getFileInfo();
        }
        catch(IOException e)
        {
            JOptionPane.showMessageDialog(null, "Loading image failed.\n\n" + e.toString(),"MeDiViewer Error",JOptionPane.ERROR_MESSAGE);
            return false;
        }
        fi.fileName = file;
        fi.HeaderDaten = dd.getHeaderDaten();

        fi.cm = createColorModel(fi);
        ImgArray.add(new DicomImage(fi, slot));

        return true;
    }

    public static ColorModel createColorModel(FileInfo fi)
    {
        // file type 5: 8-bit indexed color
        if(fi.fileType==5 &&  fi.lutSize>0)
            return new IndexColorModel(8, fi.lutSize, fi.reds, fi.greens, fi.blues);
        else
            return LookUpTable.createGrayscaleColorModel(fi.whiteIsZero);
    }

    //! Read the image pixels from an input stream.
    static Object readPixels(FileInfo fi)
    {
        Object pixels = null;
        InputStream is = null;
        try
        {
            is = createInputStream(fi);
            if(is == null)
                return null;
            ImageReader reader = new ImageReader(fi);
            pixels = reader.readPixels(is);
            is.close();
        }
        catch(Exception e)
        {
            // A failed read closes the stream too.
            try { if(is != null) is.close(); } catch(IOException c) {}
            JOptionPane.showMessageDialog(null,e.toString(),"MeDiViewer Error",JOptionPane.ERROR_MESSAGE);
        }
        return pixels;
    }

    public static InputStream createInputStream(FileInfo fi)throws IOException, MalformedURLException
    {
        if(fi.inputStream!=null)
            return fi.inputStream;
        else if(fi.url!=null && !fi.url.equals(""))
        {
            return new URL(fi.url+fi.fileName).openStream();
        }
        else
        {

            File f = new File(fi.directory + fi.fileName);
            // A path naming a directory yields no stream, so readPixels returns null without
            // showing a dialog.
            if (f!=null && !f.isDirectory())
                return new FileInputStream(f);
        }
        return null;
    }
}
