import java.awt.Point;

/**
 * View state shared by one ViewerCanvas and its ImagePanels: the window, in display values and in
 * pixel values, the scale and position of the image, and the dates the annotation shows.
 */
public class DisplayConfig {

    int windowWidth, windowCenter;
    int pvW, pvC;
    double scale;
    Point imagePosition;
    boolean center;
    String patientBirthDate = "";
    String studyDate = "";
    boolean annotation = true;
    boolean invertedDisplay = false;
    double angle = 0;
    int flipState = 0;
    int magnifyZoom = 2;
    int loupeSize = 200;

    public DisplayConfig() {
        reset();
    }

    /**
     * Window values 0, scale 1, position 0,0, and the next image is fitted.
     */
    public void reset() {
        windowWidth = windowCenter = 0;
        pvW = pvC = 0;
        scale = 1.0;
        imagePosition = new Point(0, 0);
        center = true;
    }

    public void setWidthAndCenter(int w, int c) {
        windowWidth = w;
        windowCenter = c;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public int getWindowCenter() {
        return windowCenter;
    }

    /**
     * The width in pixel values, as ShortProcessor.hu2pv converts it.
     */
    public void widthHU2PV(int slope) {
        pvW = windowWidth / slope;
    }

    /**
     * The center in pixel values, as ShortProcessor.hu2pv converts it.
     */
    public void centerHU2PV(int slope, int intercept) {
        pvC = windowCenter - intercept / slope;
    }

    public int getPVW() {
        return pvW;
    }

    public int getPVC() {
        return pvC;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public void addScale(double value) {
        scale += value;
    }

    public String getScalePercent() {
        return Math.round(scale * 100) + "%";
    }

    public Point getImagePosition() {
        return imagePosition;
    }

    public void setImagePosition(int x, int y) {
        imagePosition = new Point(x, y);
    }

    /**
     * The largest scale at which the whole image fits the panel, centred.
     */
    public void fitImage(int iw, int ih, int panelWidth, int panelHeight) {
        scale = Math.min((double) panelWidth / iw, (double) panelHeight / ih);
        centerImage(iw, ih, panelWidth, panelHeight);
    }

    /**
     * Centres the image in the panel at the current scale.
     */
    public void centerImage(int iw, int ih, int panelWidth, int panelHeight) {
        setImagePosition((int) ((panelWidth - iw * scale) / 2), (int) ((panelHeight - ih * scale) / 2));
    }

    public void setCenter(boolean center) {
        this.center = center;
    }

    public boolean isCenter() {
        return center;
    }

    public void setPatientBirthDate(String date) {
        patientBirthDate = date;
    }

    public String getPatientBirthDate() {
        return patientBirthDate;
    }

    public void setStudyDate(String date) {
        studyDate = date;
    }

    public String getStudyDate() {
        return studyDate;
    }

    public boolean getAnnotation() {
        return annotation;
    }

    public boolean invertedDisplay() {
        return invertedDisplay;
    }

    public double getAngle() {
        return angle;
    }

    public int getFlipState() {
        return flipState;
    }

    public int getMagnifyZoom() {
        return magnifyZoom;
    }

    public int getLoupeSize() {
        return loupeSize;
    }
}
