/*
 * Shows one DICOM image in a Swing panel and turns mouse input into changes to its display
 * settings. DrawImage draws the image through a transform built from DisplayConfig's position,
 * scale and angle, with paintImage adding the flip. It then draws the ROI rectangle, the measuring
 * line, the text overlay and the circular magnifier on top. The mouse handlers act on the owner
 * ViewerCanvas's current mode number: they write position, scale or window values into
 * DisplayConfig (window values also into DicomImage) and then repaint. Press, drag and release
 * share their state through fields: the pressed point, the previous point, the current point, the
 * click count and the ROI. A right-button drag adjusts window/level in every mode.
 */
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.text.DecimalFormat;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class ImagePanel extends JPanel
        implements ActionListener {

    /**
     * The image on display; setDicomImage replaces it and disposes of the old one unless
     * CineBuffer is set.
     */
    DicomImage di;
    /**
     * Position, scale, angle, flip and window settings; painting reads them and the mouse handlers
     * write them.
     */
    DisplayConfig dc;
    /**
     * Clip circle for the magnifier, rebuilt on every magnifier paint.
     */
    Shape ch;
    boolean center = true;
    boolean doUpdate = false;
    boolean isActive = false;
    /**
     * When true, setDicomImage keeps the previous image instead of disposing of it.
     */
    boolean CineBuffer = false;
    /**
     * Set on a mode-3 press and cleared on release; DrawImage draws the loupe only while it is
     * true.
     */
    boolean magnifier = false;
    /**
     * Zero-based index; the overlay shows it as "Image #" plus one.
     */
    int aIndex;
    /**
     * curX/curY are the pointer end of the measuring line; preX/preY hold the last drag point so
     * each drag event adds only its own delta; iw/ih are the image's pixel size, cached by
     * setDicomImage for the flip and zoom arithmetic.
     */
    int curX, curY, preX, preY, iw, ih;
    int pvW, pvC;
    /**
     * Panel coordinates of the last press: the anchor of the ROI, the centre of the loupe and the
     * start of the measuring line.
     */
    int xpressed, ypressed;
    /**
     * Measurement presses counted as 0, 1, 2; reset to 0 when the second press is released.
     */
    int clicks;
    JMenuItem menuItem;
    ViewerCanvas owner;
    JPopupMenu popup;
    /**
     * Reused on every paint; getGraphics2D only overwrites its interpolation entry.
     */
    HashMap RenderMap;
    /**
     * Rubber-band rectangle in panel coordinates, built during a mode-5 drag and used and cleared
     * on release.
     */
    Rectangle ROI;
    DecimalFormat format;

    public ImagePanel(ViewerCanvas vc, DicomImage ndi, DisplayConfig dc, int index) {
        super();

        aIndex = index;
        RenderMap = new HashMap();
        // setDicomImage does not touch dc, so calling it before dc is assigned is possible.
        setDicomImage(ndi, aIndex);

        owner = vc;
        this.dc = dc;
        clicks = 0;

        // Without this, the overridden processMouseEvent and processMouseMotionEvent would get no
        // events, because no listeners are registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        initPopupMenu();
        setBackground(Color.black);
        setDoubleBuffered(true);
        format = new DecimalFormat("0.0");
        // Pan is the mode the owner starts in once this panel exists.
        owner.setMode(2);
    }

    /**
     * Each branch matches one of the labels made in initPopupMenu and sets the owner to that mode
     * number, following the mode list above processMouseEvent.
     */
    public void actionPerformed(ActionEvent e) {
        JMenuItem source = (JMenuItem) e.getSource();
        String mText;

        mText = source.getText();

        if (mText == "Window level") {
            owner.setMode(1);

        } else if (mText == "Pan") {
            owner.setMode(2);

        } else if (mText == "Magnifying glass") {
            owner.setMode(3);

        } else if (mText == "Zoom") {
            owner.setMode(4);
        }
    }

    /**
     * Keeps the image centre fixed on screen while dc.addScale changes the scale, using the same
     * recentring as setScale.
     */
    public void addScale(double value) {
        int xfak = (int) (iw * dc.getScale()) / 2;
        int yfak = (int) (ih * dc.getScale()) / 2;
        dc.addScale(value);
        xfak -= (int) (iw * dc.getScale()) / 2;
        yfak -= (int) (ih * dc.getScale()) / 2;
        dc.setImagePosition(dc.getImagePosition().x + xfak, dc.getImagePosition().y + yfak);
        owner.repaint();
    }

    /**
     * Draws a black copy offset by one pixel first and then a white copy on top, so the text stays
     * readable over both light and dark pixels.
     */
    private void draw2Attribute(Graphics g, String info, String sep, String info1, int xstart, int ystart) {
        g.setColor(Color.black);

        for (int i = 1; i >= 0; i--) {
            g.drawString(info + sep + info1, xstart + i, ystart + i);
            g.setColor(Color.white);
        }
    }

    /**
     * Uses the same black-shadow-then-white drawing as draw2Attribute; null text draws nothing.
     */
    private void drawText(Graphics g, String Text, int xstart, int ystart) {

        if (Text == null) {
            return;

        } else {
            g.setColor(Color.black);

            for (int i = 1; i >= 0; i--) {
                g.drawString(Text, xstart + i, ystart + i);
                g.setColor(Color.white);
            }
        }
    }

    /**
     * Called by DrawImage when dc's center flag is set, so the fit uses the panel's current size.
     */
    public void fitImage() {
        dc.fitImage(iw, ih, getWidth(), getHeight());
    }

    public void setCine(boolean state) {
        CineBuffer = state;
    }

    //getter method
    public DicomImage getDicomImage() {
        return di;
    }

    private Graphics2D getGraphics2D(Graphics g, int InterpolutionType) {
        Graphics2D g2;

        g2 = (Graphics2D) g;

        // Images larger than 1500 pixels in both dimensions are forced to type 3, which falls into
        // the nearest-neighbour branch whatever was asked for.
        if (iw > 1500 && ih > 1500) {
            InterpolutionType = 3;
        }

        if (InterpolutionType == 1) {
            RenderMap.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        } else if (InterpolutionType == 2) {
            RenderMap.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

        } else {
            RenderMap.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }

        g2.setRenderingHints(RenderMap);

        return g2;
    }

    public int getHeight() {
        return (getSize().height);
    }

    public int getImageIndex() {
        return aIndex;
    }

    /**
     * Goes straight to paintComponent, so the border and children painting that JComponent.paint
     * adds does not happen on this path.
     */
    public void update(Graphics g) {
        paintComponent(g);
    }

    public int getWidth() {
        return (getSize().width);
    }

    public void imagePixelUpdate() {
        di.update();
    }

    public void initPopupMenu() {
        // The labels here must match those tested in actionPerformed; menuItem is reused and ends
        // up holding the last item.
        popup = new JPopupMenu();

        menuItem = new JMenuItem("Window level");
        menuItem.addActionListener(this);
        popup.add(menuItem);
        menuItem = new JMenuItem("Pan");
        menuItem.addActionListener(this);
        popup.add(menuItem);
        menuItem = new JMenuItem("Magnifying glass");
        menuItem.addActionListener(this);
        popup.add(menuItem);
        menuItem = new JMenuItem("Zoom");
        menuItem.addActionListener(this);
        popup.add(menuItem);
    }

    /**
     * Draws text in four corners: left-top at y 15, 30, 45; bottom blocks start 45 pixels above
     * the bottom edge; the right column is right-aligned by subtracting each string's width from
     * width minus 5.
     */
    private void paintAnnotation(Graphics g) {
        int xstart, ystart;
        int xMark, yMark, yspace;
        String lMark, rMark;

        String imgnr;

        imgnr = "Image #" + (aIndex + 1);
        yspace = 15;

        FontMetrics fm = getFontMetrics(g.getFont());

        g.setColor(Color.black);
        xstart = 0;
        ystart = 0;

        //left corner (field)
        xstart += 5;
        ystart += 15;
        drawText(g, di.getPatName(), xstart, ystart);
        ystart += yspace;

        drawText(g, dc.getPatientBirthDate(), xstart, ystart);
        ystart += yspace;

        drawText(g, di.getPatSex(), xstart, ystart);

        //left down corner
        ystart = getHeight() - 45;

        if (di.isCompressed()) {
            drawText(g, "!compressed", xstart, ystart);
            ystart += yspace;
        }

        //size
        draw2Attribute(g, "" + di.getImageWidth(), "x", "" + di.getImageHeight(), xstart, ystart);
        ystart += yspace;

        drawText(g, "W: " + dc.getWindowWidth() + " / L: " + dc.getWindowCenter(), xstart, ystart);
        ystart += yspace;

        //print KVP/MAS when exist
        if (!(di.getKVP().equals("0")) && !(di.getMAS().equals("0"))) {
            drawText(g, "KVP: " + di.getKVP() + " / MAS: " + di.getMAS(), xstart, ystart);
        }

        //right corner (field)
        xstart = getWidth() - 5;
        ystart = 15;

        drawText(g, dc.getStudyDate(), xstart - fm.stringWidth(dc.getStudyDate()), ystart);
        ystart += yspace;

        drawText(g, dc.getScalePercent(), xstart - fm.stringWidth(dc.getScalePercent()), ystart);

        //right down corner
        ystart = getHeight() - 45;

        //get modality
        drawText(g, di.getModality(), xstart - fm.stringWidth(di.getModality()), ystart);
        ystart += yspace;

        drawText(g, di.getInstitution(), xstart - fm.stringWidth(di.getInstitution()), ystart);
        ystart += yspace;

        drawText(g, imgnr, xstart - fm.stringWidth(imgnr), ystart);

        // Side markers are drawn only for CT and MR.
        if (di.getModality().equalsIgnoreCase("CT") || di.getModality().equalsIgnoreCase("MR")) {
            //swap the side markers when the image is mirrored horizontally or turned around
            if (dc.getFlipState() >= 2 && dc.getAngle() != 180 && dc.getAngle() != 270) {
                rMark = di.getLeftMarker();
                lMark = di.getRightMarker();

            } else if (dc.getFlipState() < 2 && (dc.getAngle() == 180 || dc.getAngle() == 270)) {
                rMark = di.getLeftMarker();
                lMark = di.getRightMarker();

            } else {
                lMark = di.getLeftMarker();
                rMark = di.getRightMarker();
            }

            // At 90 or 270 degrees the markers sit at top centre and bottom centre; otherwise they
            // sit at mid-left and mid-right.
            if (dc.getAngle() == 90 || dc.getAngle() == 270) {
                xstart = getWidth() / 2;
                ystart = 15;

                xMark = xstart;
                yMark = getHeight() - 5;

            } else {
                xstart = 5;
                ystart = getHeight() / 2;

                xMark = getWidth() - 5;
                yMark = ystart;
            }

            drawText(g, lMark, xstart, ystart);
            xstart = xMark;
            ystart = yMark;
            drawText(g, rMark, xstart - fm.stringWidth(rMark), ystart);
        }
    }

    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        DrawImage(g);
    }

    public void DrawImage(Graphics g) {
        Graphics2D g2d;

        double angle = 0;
        AffineTransform at;

        if (di != null) {
            // Fits only once, then clears the flag so later pans and zooms are not undone on the
            // next paint.
            if (dc.isCenter()) {
                fitImage();
                dc.setCenter(false);
            }

            // Calls doInvert and update only when the image's inverted state disagrees with the
            // configured display.
            if (dc.invertedDisplay() && !di.isInverted() || !dc.invertedDisplay() && di.isInverted()) {
                di.doInvert();
                di.update();
            }

            //1 = bilinear interpolation
            g2d = getGraphics2D(g, 1);
            // The saved transform lets the overlays below be drawn in plain panel coordinates.
            at = g2d.getTransform();

            g2d.setColor(Color.black);
            g2d.fillRect(0, 0, getWidth(), getHeight());

            // Flip-rotate-all uses the shared angle from dc; otherwise each image uses its own
            // angle.
            if (owner.isFlipRotateAll()) {
                angle = dc.getAngle();

            } else {
                angle = di.getImageAngle();
            }

            // Turns about the centre of the image as shown on screen; with position (10,20), scale
            // 2 and a 100x100 image, the pivot is (110,120). Translate and scale then place image
            // pixel (0,0) at the position.
            g2d.rotate(Math.toRadians(angle), dc.getImagePosition().x + (iw * dc.getScale()) / 2.0, dc.getImagePosition().y + (ih * dc.getScale()) / 2.0);
            g2d.translate(dc.getImagePosition().x, dc.getImagePosition().y);

            g2d.scale(dc.getScale(), dc.getScale());
            paintImage(g2d);
            g2d.setTransform(at);

            //Draw ROI
            if (ROI != null) {
                g2d.setColor(Color.lightGray);
                // XOR mode draws the rectangle and line in colours that differ from the pixels
                // under them.
                g2d.setXORMode(Color.black);
                g2d.drawRect(ROI.x, ROI.y, ROI.width, ROI.height);
            }

            // Preview of the measurement from the first press to the pointer while only one click
            // has been made.
            if (clicks == 1) {
                g2d.setColor(Color.lightGray);
                g2d.setXORMode(Color.black);
                g2d.drawLine(xpressed, ypressed, curX, curY);
            }
            // Paint mode must be restored before drawing text, or the annotation would also be
            // XORed.
            g2d.setPaintMode();

            //Draw annotation
            if (dc.getAnnotation()) {
                paintAnnotation(g);
            }

            //Draw magnifier
            if (magnifier) {
                // Chosen so the image point under the press stays under it at the higher zoom.
                // With the position x at 0, a press at 100 and a magnify zoom of 2, transx is
                // -100, and the point shown at 100 is drawn at -100 + 200 = 100.
                double ms = dc.getScale() * dc.getMagnifyZoom();
                int xpr = xpressed - dc.getImagePosition().x;
                int ypr = ypressed - dc.getImagePosition().y;
                int transx = dc.getImagePosition().x + (xpr - xpr * dc.getMagnifyZoom());
                int transy = dc.getImagePosition().y + (ypr - ypr * dc.getMagnifyZoom());
                // A circle of loupe-size diameter centred on the pointer.
                ch = new Ellipse2D.Float(xpressed - dc.getLoupeSize() / 2, ypressed - dc.getLoupeSize() / 2, dc.getLoupeSize(), dc.getLoupeSize());

                g2d.setColor(Color.black);
                g2d.clip(ch);
                // Filling black first makes loupe areas outside the image black instead of showing
                // the unmagnified picture.
                g2d.fill(ch);
                g2d.translate(transx, transy);
                g2d.rotate(Math.toRadians(angle), iw * ms / 2.0, ih * ms / 2.0);
                g2d.scale(ms, ms);
                paintImage(g2d);
                // The transform is restored before drawing the outline so the circle edge is drawn
                // in panel coordinates, and the clip is then cleared for later painting.
                g2d.setTransform(at);
                g2d.draw(ch);
                g2d.setClip(null);
            }
        }

        // Runs on every paint, even when there is no image.
        owner.UpdateStatus("Image on display");
    }

    /**
     * Flips by swapping the destination corners of drawImage within 0..iw and 0..ih, so the
     * transform set up by the caller still places the image; for example, fs 1 maps the source top
     * to destination y ih. A flip state outside 0 to 3 draws nothing.
     */
    public void paintImage(Graphics2D g2d) {
        int fs = 0;

        if (owner.isFlipRotateAll()) {
            fs = dc.getFlipState();

        } else {
            fs = di.getFlipState();
        }

        //flip states: 0 none, 1 vertical, 2 horizontal, 3 both
        if (fs == 0) {
            g2d.drawImage(di.getImage(), 0, 0, this);

        } else if (fs == 1) {
            g2d.drawImage(di.getImage(), 0, ih, iw, 0, 0, 0, iw, ih, this);

        } else if (fs == 2) {
            g2d.drawImage(di.getImage(), iw, 0, 0, ih, 0, 0, iw, ih, this);

        } else if (fs == 3) {
            g2d.drawImage(di.getImage(), iw, ih, 0, 0, 0, 0, iw, ih, this);
        }
    }

    //modes: 1 window/level, 2 pan, 3 magnify, 4 zoom, 5 zoom to ROI, 10 measurement
    public void processMouseEvent(MouseEvent e) {

        // The modifiers must equal the button mask exactly, so a press with Shift or Ctrl held is
        // ignored here.
        if (e.getID() == MouseEvent.MOUSE_PRESSED &&
                (e.getModifiers() == InputEvent.BUTTON1_MASK ||
                e.getModifiers() == InputEvent.BUTTON3_MASK)) {
            owner.setActivePanel(this);

            // Only changes the border and repaints when the panel was not already active.
            if (!isActive) {
                setActive(true);
            }

            // The press point is both the anchor and the initial current point.
            curX = xpressed = e.getX();
            curY = ypressed = e.getY();

            if (owner.getMode() == 1) {
                setCursor(new Cursor(Cursor.MOVE_CURSOR));
                preX = xpressed;
                preY = ypressed;
            }

            if (owner.getMode() == 2) {
                setCursor(new Cursor(Cursor.HAND_CURSOR));
            }

            if (owner.getMode() == 3 || owner.getMode() == 4 || owner.getMode() == 5 || owner.getMode() == 10) {
                setCursor(new Cursor(Cursor.CROSSHAIR_CURSOR));
            }

            if (owner.getMode() == 3) {
                magnifier = true;
                repaint();
            }

            // Seeds the previous point so the first drag event of pan or zoom measures its delta
            // from the press.
            if (owner.getMode() == 4 || owner.getMode() == 2) {
                preX = xpressed;
                preY = ypressed;
            }

            // Every left or right press counts in measurement mode.
            if (owner.getMode() == 10) {
                clicks = clicks + 1;
            }
        }

        if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getModifiers() == InputEvent.BUTTON3_MASK) {
            popup.show(this, e.getX(), e.getY());
        }

        //toggles window/level mouse mode
        if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getModifiers() == InputEvent.BUTTON3_MASK) {
            setCursor(new Cursor(Cursor.MOVE_CURSOR));
            preX = xpressed;
            preY = ypressed;
        }

        // Measurement keeps its crosshair between the two clicks, so it is excluded here.
        if (e.getID() == MouseEvent.MOUSE_RELEASED && owner.getMode() != 10) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            magnifier = false;
        }

        if (e.getID() == MouseEvent.MOUSE_RELEASED && owner.getMode() == 1 && owner.getWindowAll()) {
            owner.calibratePanels();
        }

        if (e.getID() == MouseEvent.MOUSE_RELEASED && owner.getMode() == 3) {
            magnifier = false;
            repaint();
        }

        if (e.getID() == MouseEvent.MOUSE_RELEASED && (owner.getMode() == 4 || owner.getMode() == 2)) {
            owner.repaint();
        }

        // Scales so the ROI fills the panel along its tighter dimension: a 500x400 panel at scale
        // 1 with a 100x50 ROI gives xf 5 and yf 8, so 5 is used. The ROI corner is converted to
        // image pixels and then placed at the panel origin at the new scale. The owner is then set
        // to mode 0.
        if (e.getID() == MouseEvent.MOUSE_RELEASED && owner.getMode() == 5 && ROI != null) {
            double xf = getWidth() * dc.getScale() / ROI.width;
            double yf = getHeight() * dc.getScale() / ROI.height;
            int xdiff = (int) ((ROI.x - dc.getImagePosition().x) / dc.getScale());
            int ydiff = (int) ((ROI.y - dc.getImagePosition().y) / dc.getScale());

            if (xf <= yf) {
                dc.setScale(xf);

            } else if (yf < xf) {
                dc.setScale(yf);
            }

            dc.setImagePosition(-(int) (xdiff * dc.getScale()), -(int) (ydiff * dc.getScale()));

            ROI = null;
            owner.repaint();
            owner.setMode(0);
        }

        // Converted with (panel minus position) divided by scale, truncated: with position 50 and
        // scale 2, a point at 150 becomes 50.
        if (e.getID() == MouseEvent.MOUSE_RELEASED && owner.getMode() == 10 && clicks == 2) {
            //
            //convert both points to image coordinates:
            //
            clicks = 0;
            preX -= dc.getImagePosition().x;
            preX = (int) (preX / dc.getScale());
            preY -= dc.getImagePosition().y;
            preY = (int) (preY / dc.getScale());
            curX -= dc.getImagePosition().x;
            curX = (int) (curX / dc.getScale());
            curY -= dc.getImagePosition().y;
            curY = (int) (curY / dc.getScale());

            //reset the mouse mode
            owner.setMode(0);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            owner.repaint();
        }

        // Hands the event on to any listeners registered through the superclass.
        super.processMouseEvent(e);
    }

    public void processMouseMotionEvent(MouseEvent e) {
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && e.getModifiers() == InputEvent.BUTTON1_MASK) {

            // Left-drag window/level at double speed: with w 400 and c 40, dragging 10 right and 5
            // up gives w 420 and c 50. The width is first raised to at least 1. A zero centre on a
            // non-8-bit image is taken from the image. dc then converts the values with the
            // image's slope and intercept, and its getPVW/getPVC results are pushed into the
            // image.
            if (owner.getMode() == 1) {
                int xval = e.getX() - preX;
                int yval = e.getY() - preY;
                int w = dc.getWindowWidth();
                int c = dc.getWindowCenter();

                if (w <= 1) {
                    w = 1;
                }

                if (!di.is8Bit() && c == 0) {
                    c = di.getWindowCenter();
                }

                preX = e.getX();
                preY = e.getY();
                dc.setWidthAndCenter(w + xval * 2, c - yval * 2);
                dc.widthHU2PV(di.getSlope());
                dc.centerHU2PV(di.getSlope(), di.getIntercept());
                di.setPVWC(dc.getPVW(), dc.getPVC());
                repaint();

            } else if (owner.getMode() == 2) {
                int xval = e.getX() - preX;
                int yval = e.getY() - preY;

                // Moving preX/preY forward on every event keeps each pan step incremental.
                preX = e.getX();
                preY = e.getY();
                dc.setImagePosition(dc.getImagePosition().x + xval, dc.getImagePosition().y + yval);
                repaint();

            } else if (owner.getMode() == 3) {
                xpressed = e.getX();
                ypressed = e.getY();
                repaint();

            } else if (owner.getMode() == 4) {
                // Each 100 pixels of downward drag adds 0.1 to the scale, and the position is
                // recentred as in setScale.
                double val = (e.getY() - preY) / 1000.0;
                preY = e.getY();
                int xfak = (int) (iw * dc.getScale()) / 2;
                int yfak = (int) (ih * dc.getScale()) / 2;

                dc.addScale(val);

                xfak -= (int) (iw * dc.getScale()) / 2;
                yfak -= (int) (ih * dc.getScale()) / 2;
                dc.setImagePosition(dc.getImagePosition().x + xfak, dc.getImagePosition().y + yfak);
                repaint();

            } else if (owner.getMode() == 5) {
                int startx;
                int endx;
                int starty;
                int endy;

                if (ROI == null) {
                    ROI = new Rectangle();
                }

                // Orders the corners so the width and height are never negative: a press at
                // (200,100) dragged to (150,180) gives bounds (150,100,50,80).
                if (e.getX() > xpressed) {
                    startx = xpressed;
                    endx = e.getX();

                } else {
                    startx = e.getX();
                    endx = xpressed;
                }

                if (e.getY() > ypressed) {
                    starty = ypressed;
                    endy = e.getY();

                } else {
                    starty = e.getY();
                    endy = ypressed;
                }

                ROI.setBounds(startx, starty, endx - startx, endy - starty);
                repaint();
            }

        } else if (owner.getMode() == 10 && e.getID() == MouseEvent.MOUSE_MOVED && clicks == 1) {
            curX = e.getX();
            curY = e.getY();
            preX = xpressed;
            preY = ypressed;
            repaint();

        } else {
            super.processMouseMotionEvent(e);
        }

        //toggles window/level mouse mode
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && e.getModifiers() == InputEvent.BUTTON3_MASK) {
            int xval = e.getX() - preX;
            int yval = e.getY() - preY;
            int w = dc.getWindowWidth();
            int c = dc.getWindowCenter();

            if (w <= 1) {
                w = 1;
            }

            if (!di.is8Bit() && c == 0) {
                c = di.getWindowCenter();
            }

            preX = e.getX();
            preY = e.getY();
            dc.setWidthAndCenter(w + xval, c - yval);
            dc.widthHU2PV(di.getSlope());
            dc.centerHU2PV(di.getSlope(), di.getIntercept());
            di.setPVWC(dc.getPVW(), dc.getPVC());
            repaint();
        }
    }

    public void setActive(boolean stat) {
        isActive = stat;

        if (isActive) {
            // A 2-pixel blue border marks the active panel; an empty border removes it.
            setBorder(BorderFactory.createLineBorder(Color.blue, 2));

        } else {
            setBorder(BorderFactory.createEmptyBorder());
        }

        repaint();
    }

    public void setDicomImage(DicomImage ndi, int index) {

        // With CineBuffer off, the old image is disposed of even if ndi is null, which leaves di
        // null so DrawImage draws nothing.
        if (di != null && !CineBuffer) {
            di.dispose();
            di = null;
        }

        // iw/ih must follow the new image, because the flip, zoom and magnifier arithmetic uses
        // them.
        if (ndi != null) {
            aIndex = index;
            di = ndi;
            iw = di.getImageWidth();
            ih = di.getImageHeight();
        }
    }

    /**
     * Recentres so the image centre stays put: a 512-pixel-wide image going from scale 1.0 to 1.5
     * changes the half width from 256 to 384, so the x position moves 128 pixels to the left.
     */
    public void setScale(double value) {
        int xfak = (int) (iw * dc.getScale()) / 2;
        int yfak = (int) (ih * dc.getScale()) / 2;
        dc.setScale(value);
        xfak -= (int) (iw * dc.getScale()) / 2;
        yfak -= (int) (ih * dc.getScale()) / 2;
        dc.setImagePosition(dc.getImagePosition().x + xfak, dc.getImagePosition().y + yfak);
        owner.repaint();
    }
}
//end class ImagePanel
