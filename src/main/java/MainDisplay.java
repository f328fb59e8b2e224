/*
 * Swing container that lays out ViewerCanvas children in a row/column grid and passes fit and
 * repaint requests only to those reporting isOnDisplay; resetDisplay returns it to a single cell
 * holding the main canvas.
 */
import java.awt.GridLayout;

import javax.swing.JComponent;

public class MainDisplay extends JComponent {

    boolean spl;
    int status;
    DXViewer md;
    ViewerCanvas vPort;

    public MainDisplay(DXViewer md, ViewerCanvas vc) {
        status = 0;
        setLayout(new GridLayout(1, 1, 1, 1));

        vPort = vc;
        this.md = md;
    }

    public void setRowCol(int row, int col) {
        // Replaces the layout; children are laid out again after validate.
        setLayout(new GridLayout(row, col, 1, 1));
    }

    public void resetDisplay() {
        removeAll();
        setRowCol(1, 1);
        add(vPort);
        validate();
        spl = false;
    }

    public void resizeComponents() {

        for (int i = 0; i < getComponentCount(); i++) {
            // Every child is cast to ViewerCanvas, so only ViewerCanvas components may be added.
            ViewerCanvas vc = (ViewerCanvas) getComponent(i);

            if (vc.isOnDisplay()) {
                vc.fitImages();
            }
        }
    }

    public void repaintComponents() {

        for (int i = 0; i < getComponentCount(); i++) {

            //in split mode the first component is skipped
            if (spl && i == 0) {
                i = 1;
            }

            ViewerCanvas vc = (ViewerCanvas) getComponent(i);

            if (vc.isOnDisplay()) {
                vc.repaint();
            }
        }
    }
}
//end class MainDisplay
