/*
 * Builds the main window: a status bar to the south, then a horizontal split with the tree panel
 * on the left and the display on the right, then a menu bar. The File and Edit menu items all go
 * to one AL listener, which tells them apart by numeric action commands.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTree;

public class MainLayout implements PropertyChangeListener {

    DXViewer md;
    AL al;
    private JSplitPane splitPaneChild;
    private JSplitPane splitPaneParent;
    private JPanel ControlPanel;
    private JTree tree;
    private TreePanel tp;
    JMenuBar menuBar;
    JMenu menu,  submenu;
    JMenuItem menuItem;

    public MainLayout(DXViewer md) {
        this.md = md;
        setLayout(md);
    }

    private void setLayout(DXViewer md) {
        // One AL instance serves both the tree panel and every menu item.
        al = new AL(md);
        tp = new TreePanel(md, al);

        //initialize status bar
        md.sb = new JPanel();
        md.getContentPane().add(md.sb, BorderLayout.SOUTH);

        //split pane: tree on the left, display on the right
        splitPaneParent = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                tp, md.mDisplay);
        // The divider starts 270 pixels from the left, and continuous layout redraws both sides
        // while it is dragged.
        splitPaneParent.setDividerLocation(270);
        splitPaneParent.setContinuousLayout(true);

        splitPaneParent.setBackground(Color.black);
        splitPaneParent.setDoubleBuffered(true);
        md.getContentPane().add(splitPaneParent, BorderLayout.CENTER);

        // Create the menu bar.
        menuBar = new JMenuBar();

        this.menu = new JMenu("File");
        // Alt+F opens this menu; each item's second constructor argument is its mnemonic within
        // the menu.
        this.menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(this.menu);

        menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        menuItem.addActionListener(al);
        // AL dispatches on these command numbers, not on labels.
        menuItem.setActionCommand(String.valueOf(AL.EXIT));
        this.menu.add(menuItem);

        this.menu = new JMenu("Edit");
        this.menu.setMnemonic(KeyEvent.VK_E);
        menuBar.add(this.menu);

        menuItem = new JMenuItem("Magnify", KeyEvent.VK_M);
        menuItem.addActionListener(al);
        menuItem.setActionCommand(String.valueOf(AL.MAGNIFY));
        this.menu.add(menuItem);
        menuItem = new JMenuItem("Pan", KeyEvent.VK_P);
        menuItem.addActionListener(al);
        menuItem.setActionCommand(String.valueOf(AL.PAN));
        this.menu.add(menuItem);
        menuItem = new JMenuItem("Window Width/Level", KeyEvent.VK_W);
        menuItem.addActionListener(al);
        menuItem.setActionCommand(String.valueOf(AL.WINDOW));
        this.menu.add(menuItem);
        menuItem = new JMenuItem("Zoom", KeyEvent.VK_Z);
        menuItem.addActionListener(al);
        // The Zoom item sends AL.SIZE as its command.
        menuItem.setActionCommand(String.valueOf(AL.SIZE));
        this.menu.add(menuItem);

        //install the menu bar
        md.setJMenuBar(menuBar);
    }

    /**
     * Property changes are received but ignored.
     */
    public void propertyChange(PropertyChangeEvent evt) {
    }
}
//end class MainLayout
