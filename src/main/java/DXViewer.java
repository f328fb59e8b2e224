/*
 * Main application window. init sizes it to the screen, loads properties.dat from the working
 * directory, reads SERIES_TOTAL and builds the ViewerCanvas, MainDisplay and MainLayout. loadStudy
 * then pulls one image of a series into the canvas and sets its display window, and commands
 * arrive through doCommand from AL listeners. sb is never assigned in this class, so it must
 * already be set once MainLayout has been constructed, because init and setStatusLabel use it.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.Stack;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class DXViewer extends JFrame
{
	public MainLayout ml;					// Main Layout
	public MainDisplay mDisplay;	// Main Display
	public JPanel sb;				// Status Bar
	
	ViewerCanvas vc;
	
    Properties pt;
    String UserDir;
    int SeriesTotal;
	
	public DXViewer(String title)
	{
		super(title);

		// Initialize the components:
		init();
		setVisible(true);
        sb.setSize( sb.getWidth(), 100 );
        
		requestFocus();
	}
	private void init(){
        // Set the initial size of the frame:
        int screenH = Toolkit.getDefaultToolkit().getScreenSize().height;
        int screenW = Toolkit.getDefaultToolkit().getScreenSize().width;
		this.setSize(screenW,screenH-65);

        this.setDefaultCloseOperation(EXIT_ON_CLOSE);

		// Layout: Class MainLayout
		getContentPane().setLayout(new BorderLayout());

        pt = new Properties();
		UserDir = System.getProperty("user.dir");
		
		// Converting '\'-Character of directories to '/'
		// '\' is activiting masked characters in the String-Methods
		// like replace or seperators.
		UserDir = UserDir.replace('\\','/');
		
		// Load the config file
		pt.setProperty("LANGUAGE","english");
		try
		  {
			URL url = new URL("file:///"+UserDir+"/properties.dat");
			// A missing or unreadable file ends in the IOException branch, which shows the error
			// and exits with status 0.
			InputStream is = (InputStream)url.getContent();

		    pt.load(is);
			is.close();
		  }
		catch (MalformedURLException e)
		  {
		    JOptionPane.showMessageDialog(null,e.toString(),"DXViewer Error",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		  }
		catch (IOException e)
		  {
		    JOptionPane.showMessageDialog(null,e.toString(),"DXViewer Error",JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		  }
		  
		// Reading in the main parameters
		SeriesTotal           = Integer.parseInt(pt.getProperty("SERIES_TOTAL"));

		vc             = new ViewerCanvas(this);
		mDisplay       = new MainDisplay(this,vc); // Main display with one viewer canvas
		ml             = new MainLayout(this);   // MainLayout: menu, buttons and main display
		
		setIconImage(new ImageIcon(DXViewer.class.getResource("images/sst.gif")).getImage());
		
		mDisplay.add(vc,0);
		
        // The status label is the first component added, so it sits at index 0, where
        // setStatusLabel looks for it.
        sb.setLayout(new FlowLayout( FlowLayout.LEFT,0,0));
        sb.add(new JLabel("Status") );

    }
	
	public void loadStudy(int SeriesIndex, int ImageIndex){
		vc.ShowLoadingScreen();              // Show the loading Screen
		setStatusLabel("Loading image - please wait!");
		setCursor( new Cursor(Cursor.WAIT_CURSOR) );         // Display Loading Image
		
		// The canvas's existing stack is cleared and refilled rather than replaced, so after
		// loading it holds just the requested image.
		Stack is = vc.getImageStack();
		if (is != null) is.clear();
			else is = new Stack();
		
		// Keys are built from the indices: series 2, image 3 reads SERIE2_FOLDER and
		// SERIE2_IMAGE3.
		String sInd = "SERIE" + SeriesIndex;
		String ImageDir = pt.getProperty(sInd + "_FOLDER");
		String birth    = pt.getProperty(sInd + "_PATIENT_BIRTHDATE", "00.00.0000");
		String sd       = pt.getProperty(sInd + "_STUDYDATE", "00.00.0000");

		// The image's slot is its place in the emptied stack, 0, so its window values are found.
		OpenDicom.fromFile( is, UserDir + "/" + ImageDir, 
					   pt.getProperty(sInd + "_IMAGE" + ImageIndex), is.size());
		
		vc.setImageStack(is, SeriesIndex);
		DicomImage di = vc.getPanel(0).getDicomImage();
		int ww = di.getWindowWidth();
		int wc = di.getWindowCenter();
		DisplayConfig dc = vc.getDisplayConfig();
		dc.setWidthAndCenter(ww, wc);
		dc.setPatientBirthDate(birth);
		// centerHU2PV and widthHU2PV convert the stored width and center with the image's slope
		// and intercept. They must run before getPVW and getPVC are read, or the image would
		// receive the unconverted values.
		dc.centerHU2PV( di.getSlope(), di.getIntercept() );
		dc.widthHU2PV( di.getSlope() );
		di.setPVWC( dc.getPVW(), dc.getPVC() );
		dc.setStudyDate(sd);
		
		is = null;

		setCursor( new Cursor(Cursor.DEFAULT_CURSOR) );
	}
	
	/**
	 * Missing keys give an empty string, so getProperty("X") is "" when X is absent; the
	 * two-argument form returns def instead.
	 */
	public String getProperty(String key)
    {
       	if (pt.getProperty(key) == null )
       	return "";
        else
        return pt.getProperty(key);
    }

	public String getProperty(String key, String def)
    {
       	if (pt.getProperty(key) == null )
        		return def;
        else
        	    return pt.getProperty(key);
    }

	// ActiveCanvas: Index accoridng to settings
	public ViewerCanvas getActiveCanvas()
	{
		return(vc);
	}
	/**
	 * Only EXIT and WINDOW through ZOOM_RECT act here; those five map to canvas modes 1 to 5, and
	 * every other code is ignored.
	 */
	public void doCommand(int action)
	{
		if      ( action == AL.EXIT            ) // Exit
			System.exit(0);
		else if ( action == AL.WINDOW          ) getActiveCanvas().setMode(1);
		else if ( action == AL.PAN             ) getActiveCanvas().setMode(2);
		else if ( action == AL.MAGNIFY         ) getActiveCanvas().setMode(3);
		else if ( action == AL.SIZE            ) getActiveCanvas().setMode(4);
		else if ( action == AL.ZOOM_RECT       ) getActiveCanvas().setMode(5);


	}

	public void setStatusLabel(String message){
		// The cast expects component 0 of sb to be the JLabel added in init.
		JLabel jl = (JLabel) sb.getComponent(0);
		jl.setText(message);
	}	
}
