/*
 * Builds a side panel with three parts: a tree of patients, study dates and images read from the
 * viewer's numbered SERIE properties; a column of tool buttons whose action commands are AL's mode
 * constants as strings; and a logo painted below them. The tree is filled once, in the
 * constructor. Only one node can be selected at a time, and selecting an image leaf calls
 * md.loadStudy with its one-based series and image indices.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

/**
* TreePanel class to display loaded Dicom Files
*/

public class TreePanel extends JPanel implements TreeSelectionListener {
    private JTree tree;
    private DXViewer md;
    private JScrollPane treeView;
    private JPanel cPanel;

    public TreePanel(DXViewer md, AL al)
    {
    	// Three rows hold the tree view and the button panel, and the empty third row is where
    	// paintComponent draws the logo.
    	super(new GridLayout(3,0));
		this.md = md;
		this.setBackground(Color.black);

    	DefaultMutableTreeNode top = new DefaultMutableTreeNode("Patients");
        tree = new JTree(top);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        //Listen for when the selection changes.
        tree.addTreeSelectionListener(this);

        treeView = new JScrollPane(tree);

        cPanel = new JPanel();
        cPanel.setLayout(new GridLayout(4,1));

        JButton cb = new JButton("Window/Level");
        cb.addActionListener(al);
        cb.setActionCommand(String.valueOf(AL.WINDOW));
        cPanel.add(cb);
        cb = new JButton("Pan");
        cb.addActionListener(al);
        cb.setActionCommand(String.valueOf(AL.PAN));
        cPanel.add(cb);
        cb = new JButton("Zoom");
        cb.addActionListener(al);
        cb.setActionCommand(String.valueOf(AL.SIZE));
        cPanel.add(cb);

        add(treeView);
        add(cPanel);

        createNodes(top);
        expandAll(tree);
	}

	public void paintComponent(Graphics g)
    {
    	Image img;
		// The logo is read from logo.jpg in the working directory on every paint, with backslashes
		// turned into slashes for the path.
		String UserDir = System.getProperty("user.dir").replace('\\','/');
    	img =	Toolkit.getDefaultToolkit().getImage(UserDir+"/logo.jpg");
    	g.clearRect(0,0,getWidth(),getHeight());
        if (img!=null)
	        g.drawImage(img, 1, treeView.getHeight()+cPanel.getHeight(),
	        	getWidth()-1, img.getHeight(null), this);
    }

	public void createNodes(DefaultMutableTreeNode top)
	{
    DefaultMutableTreeNode patient = null;
    DefaultMutableTreeNode serie = null;
    DefaultMutableTreeNode image = null;
    int ImgTotal = 0;
    String CurPatName = "";
    String CurPatID = "";
    String CurStdDate = "";
    String SerDesc;
    String PatName;
    String PatID;
    String PatDOB;
    String StdDate;

    // Series keys are numbered from 1, so the loop builds names with i+1; for example, i = 0 reads
    // SERIE1_PATIENT_NAME.
    int SerTotal = Integer.parseInt(md.getProperty("SERIES_TOTAL"));

    for (int i=0; i < SerTotal; i++)
    	{
    		PatName = md.getProperty("SERIE" + (i+1) + "_PATIENT_NAME");
    		PatID = md.getProperty("SERIE" + (i+1) + "_PATIENT_ID");
			PatDOB = md.getProperty("SERIE" + (i+1) + "_PATIENT_BIRTHDATE");
    		// A patient node starts with the first series and whenever name or ID differs,
    		// ignoring case, from the previous series, so a patient who reappears after another
    		// patient gets a second node.
    		if (CurPatName.length() == 0)
    			{
    				CurPatName = PatName;
    				CurPatID = PatID;
    				patient = new DefaultMutableTreeNode(CurPatName+" - "+PatID+" - "+PatDOB);
    				top.add(patient);
    			}
    		else if (!PatName.equalsIgnoreCase(CurPatName) || !PatID.equalsIgnoreCase(CurPatID))
				{
    				CurPatName = PatName;
    				CurPatID = PatID;
    				// Clearing the date forces a new series node under the new patient even when
    				// its study date matches the previous one.
    				CurStdDate = "";
    				patient = new DefaultMutableTreeNode(CurPatName+" - "+PatID+" - "+PatDOB);
    				top.add(patient);
				}
       		StdDate = md.getProperty("SERIE" + (i+1) + "_STUDYDATE");
       		// Consecutive series of one patient with the same study date share one series node.
       		if (CurStdDate.length() == 0)
    			{
    				// The node label uses the description of the first series with that date, and
    				// later series merged into it only add their images.
    				CurStdDate = StdDate;
           			SerDesc = md.getProperty("SERIE" + (i+1) + "_DESCRIPTION");
    				serie = new DefaultMutableTreeNode(StdDate+" "+SerDesc);
    				patient.add(serie);
    			}
    		else if (!StdDate.equalsIgnoreCase(CurStdDate))
				{
    				CurStdDate = StdDate;
    				SerDesc = md.getProperty("SERIE" + (i+1) + "_DESCRIPTION");
  					serie = new DefaultMutableTreeNode(StdDate+" "+SerDesc);
    				patient.add(serie);
				}
    		ImgTotal = Integer.parseInt(md.getProperty("SERIE" + (i+1) + "_IMAGES"));
    		for (int j=0; j<ImgTotal; j++)
    		{
    			// Each leaf is labelled "body part, comment" and keeps one-based numbers; for
    			// example, the second image of the third series holds 3 and 2.
    			image = new DefaultMutableTreeNode(new ImageInfo(md.getProperty("SERIE" + (i+1) + "_IMAGE" + (j+1) + "_BODYPART") + ", "+ md.getProperty("SERIE" + (i+1) + "_IMAGE" + (j+1) + "_COMMENT"), i+1, j+1));
        		serie.add(image);
    		}
        }
    }

    /**
     * toString returns the label, so the JTree shows it as the leaf text.
     */
    private class ImageInfo {
		public String imageName;
    	public int sIndex;
    	public int iIndex;

		public ImageInfo(String label, int SeriesIndex, int ImageIndex)
		{
			imageName = label;
			sIndex = SeriesIndex;
			iIndex = ImageIndex;
		}

		public String toString()
		{
			return imageName;
		}
	}

    public void expandAll(JTree tree)
    {
        // getRowCount is read again on each pass, so rows revealed by expanding a node are
        // expanded too, which opens every level.
        for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
	}

    public void valueChanged(TreeSelectionEvent e)
    {
    	DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
	    if (node == null) return;
	    Object nodeInfo = node.getUserObject();
	    // Image leaves carry their indices to loadStudy; the root or an empty series may be a leaf too.
	    if (node.isLeaf() && nodeInfo instanceof ImageInfo)
	    {
	    	ImageInfo imginfo = (ImageInfo)nodeInfo;
	    	md.loadStudy(imginfo.sIndex, imginfo.iIndex);
	    	}
	}

}
