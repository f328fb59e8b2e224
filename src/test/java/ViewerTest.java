/*
 * Drives the full viewer on the Swing event thread against a temporary working directory holding a
 * properties.dat of five series and three generated DICOM files. The viewer is built once before
 * all tests and disposed after them. Because the tests share it, each one sets the study and mouse
 * mode it relies on before checking. Helpers find components, print the patient tree, paint a
 * panel to read back the gray drawn at an image pixel, and send synthetic mouse events to the
 * active panel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The viewer as SplashScreen builds it, in a working directory holding the test's properties.dat
 * and images.
 */
class ViewerTest {

    @TempDir
    static File dir;
    /**
     * Saved so it can be restored after all tests, since user.dir is changed for the viewer.
     */
    static String userDir;
    static DXViewer viewer;

    interface EdtAction {
        void run() throws Exception;
    }

    /**
     * Checked exceptions are carried back and rethrown here; assertion errors escape the catch and
     * surface from invokeAndWait as an InvocationTargetException, so either one fails the test.
     */
    static void onEdt(EdtAction action) throws Exception {
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    @BeforeAll
    static void openViewer() throws Exception {
        // Series 1 has two images, image1.dcm and image2.dcm, series 2 uses monochrome1.dcm, and
        // every other series uses image1.dcm; series 3 writes the name in capitals, and series 5
        // comes back to the first patient after another patient.
        String[][] series = {
            // patient, id, study date, description, body part
            {"Doe^John", "1", "01.02.2007", "Chest", "Chest"},
            {"Doe^John", "1", "01.02.2007", "Chest follow-up", "Chest"},
            {"DOE^JOHN", "1", "03.04.2007", "Hand", "Hand"},
            {"Roe^Jane", "2", "03.04.2007", "Knee", "Knee"},
            {"Doe^John", "1", "05.06.2007", "Foot", "Foot"},
        };
        // Keys are numbered from 1 for each series and image, e.g. SERIE1_IMAGE2=image2.dcm with
        // the comment lateral.
        StringBuilder p = new StringBuilder("SERIES_TOTAL=" + series.length + "\n");
        for (int i = 0; i < series.length; i++) {
            String s = "SERIE" + (i + 1);
            p.append(s + "_FOLDER=images\n" + s + "_PATIENT_NAME=" + series[i][0] + "\n")
                    .append(s + "_PATIENT_ID=" + series[i][1] + "\n" + s + "_PATIENT_BIRTHDATE=01.01.1950\n")
                    .append(s + "_STUDYDATE=" + series[i][2] + "\n" + s + "_DESCRIPTION=" + series[i][3] + "\n")
                    .append(s + "_IMAGES=" + (i == 0 ? 2 : 1) + "\n");
            for (int j = 1; j <= (i == 0 ? 2 : 1); j++) {
                p.append(s + "_IMAGE" + j + "=" + (i == 1 ? "monochrome1" : "image" + j) + ".dcm\n")
                        .append(s + "_IMAGE" + j + "_BODYPART=" + series[i][4] + "\n")
                        .append(s + "_IMAGE" + j + "_COMMENT=" + (j == 1 ? "PA" : "lateral") + "\n");
            }
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "properties.dat"))) {
            out.write(p.toString().getBytes("ISO-8859-1"));
        }
        File images = new File(dir, "images");
        images.mkdir();
        // 64x64 images, value a on the left half and b on the right
        int[] gray16 = new int[64 * 64];
        byte[] gray8 = new byte[64 * 64];
        for (int i = 0; i < gray16.length; i++) {
            gray16[i] = i % 64 < 32 ? 1000 : 3000;
            gray8[i] = (byte) (i % 64 < 32 ? 50 : 200);
        }
        // A 16-bit file with window center 2000 and width 4000; the next is 8-bit with 100 and
        // 200, and the MONOCHROME1 file is implicit VR with no window.
        image("2000", "4000").image(64, 64, 1, 16, 0, DicomWriter.shorts(gray16)).write(images, "image1.dcm");
        image("100", "200").image(64, 64, 1, 8, 0, gray8).write(images, "image2.dcm");
        DicomWriter.part10(DicomWriter.IMPLICIT).string(0x00280004, "CS", "MONOCHROME1")
                .image(64, 64, 1, 8, 0, gray8).write(images, "monochrome1.dcm");

        userDir = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getPath());
        onEdt(() -> viewer = new DXViewer("DX-Viewer"));
    }

    static DicomWriter image(String center, String width) {
        return DicomWriter.part10(DicomWriter.EXPLICIT)
                .string(0x00080060, "CS", "DX")
                .string(0x00281050, "DS", center)
                .string(0x00281051, "DS", width);
    }

    @AfterAll
    static void closeViewer() throws Exception {
        onEdt(() -> viewer.dispose());
        System.setProperty("user.dir", userDir);
    }

    /**
     * Depth first through every nested container, so components at any depth are collected.
     */
    static <T extends Component> List<T> find(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
        return found;
    }

    /**
     * One line per node, each level indented by one more space, in the form the tree test expects.
     */
    static String tree(DefaultMutableTreeNode node, String indent) {
        StringBuilder s = new StringBuilder(indent + node + "\n");
        for (int i = 0; i < node.getChildCount(); i++) {
            s.append(tree((DefaultMutableTreeNode) node.getChildAt(i), indent + " "));
        }
        return s.toString();
    }

    static ImagePanel panel() {
        return viewer.getActiveCanvas().getPanel(0);
    }

    /** Paints the panel as Swing does and returns the gray level drawn at image pixel (x, y). */
    static int grayAt(int x, int y) {
        ImagePanel panel = panel();
        BufferedImage b = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = b.getGraphics();
        panel.paintComponent(g);
        g.dispose();
        DisplayConfig dc = viewer.getActiveCanvas().getDisplayConfig();
        Point pos = dc.getImagePosition();
        // Maps the centre of image pixel (x, y) through scale and position; e.g. at scale 2 and
        // position (10, 5), pixel (16, 32) is read at panel point (43, 70).
        int rgb = b.getRGB(pos.x + (int) ((x + 0.5) * dc.getScale()), pos.y + (int) ((y + 0.5) * dc.getScale()));
        // Red must equal blue, so the drawn pixel is gray and one channel stands for it.
        assertEquals(rgb & 0xff, rgb >> 16 & 0xff);
        return rgb & 0xff;
    }

    static void mouse(int id, int modifiers, int x, int y) {
        ImagePanel panel = panel();
        // Sent straight to the panel with time 0, click count 1 and no popup trigger.
        panel.dispatchEvent(new MouseEvent(panel, id, 0, modifiers, x, y, 1, false));
    }

    static void drag(int modifiers, int x0, int y0, int x1, int y1) {
        // A single drag step, so the whole move from start to end arrives as one delta.
        mouse(MouseEvent.MOUSE_PRESSED, modifiers, x0, y0);
        mouse(MouseEvent.MOUSE_DRAGGED, modifiers, x1, y1);
        mouse(MouseEvent.MOUSE_RELEASED, modifiers, x1, y1);
    }

    @Test
    void treeGroupsSeriesByPatientAndStudyDateAndALeafLoadsItsImage() throws Exception {
        onEdt(() -> {
            JTree jtree = find(viewer.getContentPane(), JTree.class, new ArrayList<>()).get(0);
            DefaultMutableTreeNode top = (DefaultMutableTreeNode) jtree.getModel().getRoot();
            // Series 1 and 2 share one study node with their three images in order, and series 3
            // joins the same patient despite its capitalised name; series 5, coming after another
            // patient, has a patient node of its own.
            assertEquals("Patients\n"
                    + " Doe^John - 1 - 01.01.1950\n"
                    + "  01.02.2007 Chest\n   Chest, PA\n   Chest, lateral\n   Chest, PA\n"
                    + "  03.04.2007 Hand\n   Hand, PA\n"
                    + " Roe^Jane - 2 - 01.01.1950\n"
                    + "  03.04.2007 Knee\n   Knee, PA\n"
                    + " Doe^John - 1 - 01.01.1950\n"
                    + "  05.06.2007 Foot\n   Foot, PA\n", tree(top, ""));

            // Patient Doe^John, study 01.02.2007, second leaf: the lateral image of series 1, the
            // 8-bit image2.dcm.
            DefaultMutableTreeNode leaf = (DefaultMutableTreeNode) top.getFirstChild().getChildAt(0).getChildAt(1);
            jtree.setSelectionPath(new TreePath(leaf.getPath()));
            assertEquals(8, panel().getDicomImage().getFileInfo().bitsStored);
        });
    }

    @Test
    void menuItemsAndButtonsSetTheMouseMode() throws Exception {
        onEdt(() -> {
            JMenu edit = viewer.getJMenuBar().getMenu(1);
            List<AbstractButton> buttons = find(viewer.getContentPane(), AbstractButton.class, new ArrayList<>());
            // Buttons without text are dropped, which leaves the labelled buttons in component
            // order, followed by the Edit menu items.
            buttons.removeIf(b -> b.getText().isEmpty());
            for (int i = 0; i < edit.getItemCount(); i++) {
                buttons.add(edit.getItem(i));
            }
            String modes = "";
            for (AbstractButton b : buttons) {
                // Mode 0 is set before each click, so each recorded mode comes from that click
                // alone.
                viewer.getActiveCanvas().setMode(0);
                b.doClick();
                modes += b.getText() + "=" + viewer.getActiveCanvas().getMode() + " ";
            }
            assertEquals("Window/Level=1 Pan=2 Zoom=4 Magnify=3 Pan=2 Window Width/Level=1 Zoom=4 ", modes);
        });
    }

    @Test
    void imagesAreDrawnWithTheirFileWindow() throws Exception {
        onEdt(() -> {
            DisplayConfig dc = viewer.getActiveCanvas().getDisplayConfig();
            // Series 1, image 1: image1.dcm, whose values 1000 and 3000 sit a quarter and three
            // quarters of the way up the window 0..4000.
            viewer.loadStudy(1, 1);
            // window 0..4000 onto 256 levels
            assertEquals(63, grayAt(16, 32));
            assertEquals(191, grayAt(48, 32));
            assertEquals(4000, dc.getWindowWidth());
            assertEquals(2000, dc.getWindowCenter());

            // Series 1, image 2: the 8-bit image2.dcm.
            viewer.loadStudy(1, 2);
            // 8-bit: center 100 and width 200 give the table 0..200
            assertEquals(64, grayAt(16, 32));
            assertEquals(255, grayAt(48, 32));
            assertEquals(200, dc.getWindowWidth());
            assertEquals(100, dc.getWindowCenter());

            // Series 2: the MONOCHROME1 file.
            viewer.loadStudy(2, 1);
            // no window in the file: 255/127 gives the table 0..254, white is zero
            assertEquals(255 - 50, grayAt(16, 32));
            assertEquals(255 - 201, grayAt(48, 32));
            assertEquals(255, dc.getWindowWidth());
            assertEquals(127, dc.getWindowCenter());
        });
    }

    @Test
    void mouseMagnifiesWindowsPansAndZooms() throws Exception {
        onEdt(() -> {
            ViewerCanvas vc = viewer.getActiveCanvas();
            DisplayConfig dc = vc.getDisplayConfig();
            viewer.loadStudy(1, 1);
            // The panel is painted once before scale and position are read for the mouse
            // coordinates below.
            grayAt(0, 0);

            vc.setMode(3);
            // The panel point over image column 30, row 32, in the left half.
            int x = dc.getImagePosition().x + (int) (30 * dc.getScale());
            int y = dc.getImagePosition().y + (int) (32 * dc.getScale());
            mouse(MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, x, y);
            // the loupe doubles the image around the press: image x 32.5 shows x 31.25
            assertEquals(63, grayAt(32, 32));
            mouse(MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, x, y);
            // After release the plain image shows again, and column 33 lies in the 3000 half.
            assertEquals(191, grayAt(33, 32));

            vc.setMode(1);
            // Dragging 500 pixels left narrows the width from 4000 to 3000 and keeps the centre.
            drag(InputEvent.BUTTON1_MASK, 600, 300, 100, 300);
            assertEquals(3000, dc.getWindowWidth());
            assertEquals(2000, dc.getWindowCenter());
            // window 500..3500
            assertEquals(42, grayAt(16, 32));
            assertEquals(213, grayAt(48, 32));
            // Right button, 100 right and 50 down: the width grows by 100 and the centre drops by
            // 50.
            drag(InputEvent.BUTTON3_MASK, 100, 100, 200, 150);
            assertEquals(3100, dc.getWindowWidth());
            assertEquals(1950, dc.getWindowCenter());

            vc.setMode(2);
            Point pos = dc.getImagePosition();
            drag(InputEvent.BUTTON1_MASK, 200, 200, 230, 190);
            // Pan moves the image by the drag delta, +30 and -10.
            assertEquals(new Point(pos.x + 30, pos.y - 10), dc.getImagePosition());

            vc.setMode(4);
            double scale = dc.getScale();
            double centerX = dc.getImagePosition().x + 64 * scale / 2;
            // Dragging 100 pixels down raises the scale by 0.1, while the image centre stays
            // within a pixel of where it was.
            drag(InputEvent.BUTTON1_MASK, 200, 200, 200, 300);
            assertEquals(scale + 0.1, dc.getScale(), 1e-9);
            assertEquals(centerX, dc.getImagePosition().x + 64 * dc.getScale() / 2, 1.0);

            vc.setMode(5);
            scale = dc.getScale();
            // Image coordinates of panel point (100, 120), the corner where the drag ends.
            double imageX = (100 - dc.getImagePosition().x) / scale;
            double imageY = (120 - dc.getImagePosition().y) / scale;
            ImagePanel panel = panel();
            // Dragged from bottom right to top left, a 200 x 100 rectangle.
            drag(InputEvent.BUTTON1_MASK, 300, 220, 100, 120);
            // the rectangle fills the panel: its corner moves to the panel's corner
            assertEquals(Math.min(panel.getWidth() * scale / 200, panel.getHeight() * scale / 100), dc.getScale(), 1e-9);
            assertEquals(imageX, -dc.getImagePosition().x / dc.getScale(), 1.0);
            assertEquals(imageY, -dc.getImagePosition().y / dc.getScale(), 1.0);
            // After the rectangle the mode falls back to 0.
            assertEquals(0, vc.getMode());
        });
    }

    @Test
    void rightClickPopupSetsTheModeAndResetDisplayKeepsTheCanvas() throws Exception {
        onEdt(() -> {
            viewer.loadStudy(1, 1);
            ImagePanel panel = panel();
            // A right-button click shows the panel's popup.
            mouse(MouseEvent.MOUSE_CLICKED, InputEvent.BUTTON3_MASK, 50, 50);
            assertTrue(panel.popup.isVisible());
            ((JMenuItem) panel.popup.getComponent(1)).doClick();
            // Popup entry 1 sets mode 2, and entry 0 sets mode 1.
            assertEquals(2, viewer.getActiveCanvas().getMode());
            ((JMenuItem) panel.popup.getComponent(0)).doClick();
            assertEquals(1, viewer.getActiveCanvas().getMode());
            // Hidden again, since the viewer is shared with the other tests.
            panel.popup.setVisible(false);

            // resetDisplay leaves one canvas, the active one.
            viewer.mDisplay.resetDisplay();
            assertEquals(1, viewer.mDisplay.getComponentCount());
            assertSame(viewer.getActiveCanvas(), viewer.mDisplay.getComponent(0));
        });
    }

    @Test
    void fourImagesFillATwoByTwoGridAndOneImageOneCell() throws Exception {
        onEdt(() -> {
            Stack<Object> stack = new Stack<>();
            for (int i = 0; i < 4; i++) {
                // Four opened images of the same file are pushed onto one stack.
                OpenDicom.fromFile(stack, dir.getPath() + "/images", "image1.dcm", i);
            }
            ViewerCanvas vc = new ViewerCanvas(viewer);
            vc.setImageStack(stack, 1);
            // Four images give four panels, with panel i holding stack entry i.
            assertEquals(4, vc.getComponentCount());
            for (int i = 1; i < 4; i++) {
                assertSame(stack.get(i), vc.getPanel(i).getDicomImage());
            }
            // Cut to one image, the canvas is rebuilt with a single panel.
            stack.setSize(1);
            vc.setImageStack(stack, 1);
            assertEquals(1, vc.getComponentCount());
        });
    }
}
