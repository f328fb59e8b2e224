/*
 * Shows a borderless window with a cover image centered on the screen while the main viewer window
 * is constructed, then hides and disposes of it. The constructor waits on a MediaTracker until the
 * image has loaded, so pack and showSplash see its real size. showSplash blocks until the DXViewer
 * constructor returns.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

/**
* This is the SplashScreen
*/

public class SplashScreen extends JWindow {
    ImageIcon icon;

    public static void main(String[] args) {
    	SplashScreen intro = new SplashScreen();
    	intro.showSplash();
    }

    public SplashScreen() {
        MediaTracker mt = new MediaTracker(this);
        Toolkit tk = Toolkit.getDefaultToolkit();
        Image img = tk.createImage(DXViewer.class.getResource("images/cover.jpg"));
        mt.addImage(img, 0);
        try {
        	mt.waitForID(0);
        }
        catch (InterruptedException ie) {
        	img = null;
        }

        icon = new ImageIcon(img);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new JLabel(icon, JLabel.CENTER), BorderLayout.CENTER);
        setBackground(Color.white);

        pack();
    }

    public void showSplash() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        setLocation(screen.width / 2 - icon.getIconWidth() / 2,
                screen.height / 2 - icon.getIconHeight() / 2);
        setSize(icon.getIconWidth(), icon.getIconHeight());
        setVisible(true);
       	try {
       		// Any exception while building the viewer shows a dialog and ends the program, so the
       		// splash is only taken down when construction succeeds.
       		new DXViewer("DX-Viewer Version 1.0 - Copyright 2007 - Example Vendor Inc.");
        } catch (Exception e)
        	{
        		JOptionPane.showMessageDialog(null, e.toString(), "DX-Viewer Error", JOptionPane.ERROR_MESSAGE);
        		System.exit(0);
	        }
        setVisible(false);
        dispose();

    }
}
