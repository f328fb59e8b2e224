/*
 * Shows a sliding window of DicomImage entries from a Stack in a grid of rows by columns
 * ImagePanel children, where index is the stack position of the first cell and panel i normally
 * shows image index + i. setImageStack resets index and the shared DisplayConfig, then init picks
 * a grid through setRowCol and setPanels and seeds the window width and center from the first
 * image. forward, rewind, fastForward, fastRewind and gotoLeftRightEnd move index and reassign
 * images to panels, clearing the active-panel selection when they do. While WindowAll is set,
 * these paths push the shared window values into the panels' images.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

//--------------------------------------------------
public class ViewerCanvas extends JComponent {
	/**
	 * Static, so the value is shared by every canvas, and the first constructor sets it back to 1
	 * each time a canvas is built.
	 */
	static int mode;
	/**
	 * index is the stack position shown in the first cell, and studyId is -1 while nothing is
	 * loaded (set in the first constructor and in dispose).
	 */
	int xray,rows, columns, activePanel,index,studyId;
	/**
	 * imagePanel is a scratch reference reused by many methods and nulled after most uses, while
	 * activePanelRef holds the selected panel or null.
	 */
	ImagePanel imagePanel, activePanelRef;
	Stack imageStack;
	/**
	 * Animation switches setRowCol from recentring the shared config to scaling the active panel
	 * by 2.0 and centring its image.
	 */
	boolean isActive, onDisplay, Animation = false;
	protected DXViewer dxViewer;
	DisplayConfig displayConfig;
	double scale;
	/**
	 * FlipRotateAll is only toggled and read here, while WindowAll drives the calibratePanel and
	 * calibratePanels calls.
	 */
	boolean WindowAll = false,FlipRotateAll = false;
	//--------------------------------------------------
	public ViewerCanvas(DXViewer dxViewer) {
		super();
		this.dxViewer = dxViewer;
		setBackground(Color.black);
		setBorder(BorderFactory.createLineBorder(Color.white, 3));
		// A single cell with 2-pixel gaps until setRowCol installs the real grid.
		setLayout(new GridLayout(1, 1, 2, 2));
		setDoubleBuffered(true);
		index = 0;
		studyId = -1;
		displayConfig = new DisplayConfig();
		onDisplay = false;
		mode = 1;
	}

	//--------------------------------------------------
	public ViewerCanvas(DXViewer dxViewer, Stack imageStack) {
		super();
		setBorder(BorderFactory.createLineBorder(Color.white, 3));
		setBackground(Color.white);
		// The given stack is used as is and init is not called, so no panels exist until setRowCol
		// or init adds them.
		this.imageStack = imageStack;
		this.dxViewer = dxViewer;
		setLayout(new GridLayout(1, 1, 2, 2));
		setDoubleBuffered(true);
		onDisplay = false;
	}
	//--------------------------------------------------
	public void calibratePanel(ImagePanel imagePanel){
		// A null argument means the first child, and getComponent(0) throws if the canvas has no
		// children.
		if(imagePanel == null)
			imagePanel = (ImagePanel)getComponent(0);
		imagePanel.getDicomImage().setPVWC(displayConfig.getPVW(),displayConfig.getPVC());
		imagePanel.repaint();
	}
	//--------------------------------------------------
	public void calibratePanels(){
		// Only grids with more than one cell are calibrated, and no repaint is issued, so the
		// values show on the next paint.
		if(rows*columns > 1){
		for (int i = 0; i < getComponentCount(); i++) {
			imagePanel  =(ImagePanel)getComponent(i);
			imagePanel.getDicomImage().setPVWC(displayConfig.getPVW(),displayConfig.getPVC());
		}}
	}
	//--------------------------------------------------
	public void dispose() {		
		onDisplay = false;
		studyId = -1;
		index = 0;
		// The stack is the same object passed to setImageStack, so clearing it empties it for
		// every holder of that reference.
		imageStack.clear();
		displayConfig.reset();
		System.gc();
	}
	//--------------------------------------------------
	public void UpdateStatus(String msg){ dxViewer.setStatusLabel(msg); }
	//--------------------------------------------------
	public void clearMeasurements() { repaint(); }
	//--------------------------------------------------
	public void fitImages() {
		imagePanel = (ImagePanel) getComponent(0);
		imagePanel.fitImage();
		repaint();
	}
	//--------------------------------------------------
	public void forward() {
		int dif = rows * columns;
		// The last cell after the step shows index + dif - 1, which must stay below the stack
		// size; with 10 images in a 2x2 grid, index stops at 6, whose last cell shows image 9.
		if(index < imageStack.size() - dif){
			index++;
			if (getComponentCount() > 1) {
				// recycle the first panel as the new last one
				imagePanel = (ImagePanel) getComponent(0);
				// Moving the first panel to the end keeps the panel order matching images
				// index..index+dif-1, and only that one panel gets a new image.
				this.remove(0);
				imagePanel.setDicomImage((DicomImage) imageStack.elementAt(index + dif -1), index + dif -1);
				if(WindowAll)
					calibratePanel(imagePanel);
				add(imagePanel);
				validate();
			} else {
				// With a single panel, that panel simply shows the image at the new index.
				imagePanel = (ImagePanel) getComponent(0);
				imagePanel.setDicomImage((DicomImage) imageStack.elementAt(index),index);
				if(WindowAll)
					calibratePanel(imagePanel);
			}
			imagePanel = null;
			setActivePanel(null);
		}
	}
	//--------------------------------------------------
	public void reloadPanels(){
		for(int i = 0;i< getComponentCount();i++){
			imagePanel = (ImagePanel) getComponent(i);
			// This requires index + getComponentCount() - 1 to be a valid stack position.
			imagePanel.setDicomImage((DicomImage) imageStack.elementAt(i + index),i + index);
			if(WindowAll)
				calibratePanels();
		}
		imagePanel = null;
		setActivePanel(null);
		this.repaint();
	}	
	//--------------------------------------------------
	public void fastForward() {
		// Grids with fewer than 4 panels step by one; otherwise the jump is 4 while it stays below
		// size - cells - 1, else index snaps to the last start. Example with 20 images in 2x2:
		// index 10 goes to 14, then 14 goes to 16.
		if (getComponentCount() < 4)
			forward();
		else if ((index + 4 < (imageStack.size() - (rows * columns) - 1))
				&& index + 4 != (imageStack.size() - (rows * columns) - 1)) {
			index +=4;
			reloadPanels();
		}else if(index != (imageStack.size() - (rows * columns))){
			index = imageStack.size() - (rows * columns);
			reloadPanels();
		}
	}
	//--------------------------------------------------
	public DicomImage getActiveDicomImage(){
		// Without a selection this returns stack element 0, not the image in the first visible
		// cell.
		if (activePanelRef != null) 
			return (DicomImage)imageStack.elementAt(activePanelRef.getImageIndex());
		else
			return (DicomImage)imageStack.elementAt(0);	
	}

	//--------------------------------------------------
	public ImagePanel getActivePanel() {
		// Falls back to the first child when nothing is selected.
		if (activePanelRef != null)
			return activePanelRef;
		else
			return (ImagePanel) getComponent(0);
	}

	//--------------------------------------------------
	public DisplayConfig getDisplayConfig() { return displayConfig; }
	//--------------------------------------------------
	public int getImageCount() {
		if (imageStack == null) return 0;	
		else return imageStack.size();
	}
	
	//--------------------------------------------------
	public Stack getImageStack() { return imageStack; }
	//--------------------------------------------------
	public int getMode() { return mode; }
	//--------------------------------------------------
	public ImagePanel getPanel(int i) {	return (ImagePanel) getComponent(i); }
	//--------------------------------------------------
	public int getStudyID() { return studyId; }
	//--------------------------------------------------
	public int getXRay() { return xray; }
	//--------------------------------------------------
	public void gotoLeftRightEnd(boolean left) {
		boolean doUpdate = false;
		// Left jumps to 0, right to size - rows*columns, and panels are reloaded only when index
		// actually changes.
		if (left) {
			if (index != 0) {
				index = 0;
				doUpdate = true;
			}
		}
		if (!left) {
			if (index != imageStack.size() - (rows * columns)) {
				index = imageStack.size() - (rows * columns);
				doUpdate = true;
			}
		}
		if(doUpdate){
			for (int i = 0; i < getComponentCount(); i++) {
				imagePanel = (ImagePanel) getComponent(i);
				imagePanel.setDicomImage((DicomImage) imageStack.elementAt(index + i),index + i);
			}
			repaint();
		}
		// The selection is cleared and calibration runs even when the index did not move.
		setActivePanel(null);
		if(WindowAll)
			calibratePanels();
	}
	
	//--------------------------------------------------
	public void init() {
		// A new grid is chosen when none exists or the stack is smaller than the grid: 2x2 for
		// four or more images, 1x2 for exactly two, otherwise 1x1, so three images get one cell.
		if (rows * columns == 0 || imageStack.size() < rows * columns) {
			if (imageStack.size() >= 4)
				setRowCol(2, 2);
			else if (imageStack.size() == 2)
				setRowCol(1, 2);
			else
				setRowCol(1, 1);
		}else setPanels();
		// setPanels fills cells from 1 onward, so panel 0 gets image 0 here.
		DicomImage dcmImg = (DicomImage) imageStack.elementAt(0);
		imagePanel = (ImagePanel) getComponent(0);
		imagePanel.setDicomImage(dcmImg,0);
		imagePanel.repaint();
		// The shared config takes the first image's window, then converts center and width with
		// its slope and intercept through centerHU2PV and widthHU2PV.
		displayConfig.setWidthAndCenter(dcmImg.getWindowWidth(),dcmImg.getWindowCenter());
		displayConfig.centerHU2PV(dcmImg.getSlope(), dcmImg.getIntercept());
		displayConfig.widthHU2PV(dcmImg.getSlope());
		dcmImg = null;
		if(WindowAll)
			calibratePanels();
	}
	
	//--------------------------------------------------
	public void setPanels() {
		// One panel a cell; panel 0 gets its image from init, panel i shows image index + i.
		while(getComponentCount() > rows * columns)
			remove(getComponentCount() - 1);
		// An empty canvas gets panel 0 with no image, and init assigns it afterward.
		if(getComponentCount() == 0)
				add(new ImagePanel(this, null, displayConfig,0),0);
		// A panel is created only when i equals the current count, so existing panels are reused;
		// the stack must hold index + rows*columns images.
		for(int i = 1; i < rows * columns; i++) {
			if(i == getComponentCount())
				add(new ImagePanel(this, null, displayConfig, i), i);
			((ImagePanel) getComponent(i)).setDicomImage((DicomImage) imageStack.elementAt(index + i), index + i);
		}
		// Relays out the grid after panels were added or removed.
		validate();
	}
	
	//--------------------------------------------------
	public void setRowCol(int rws, int col) {
		// An unchanged grid returns before setPanels, so panels are not refreshed.
		if ((rows == rws && columns == col))
			return;
		// A grid larger than the stack is refused, leaving rows and columns as they were.
		if (imageStack.size() < rws * col)
			return;
		rows = rws;
		columns = col;
		this.setLayout(new GridLayout(rows, columns, 2, 2));
		if(!Animation)
			displayConfig.setCenter(true);
		else{
			getActivePanel().setScale(2.0);
		}
		setPanels();
		// Centring needs the panels laid out, so it follows setPanels and uses the active panel's
		// image size and panel size.
		if(Animation)
			displayConfig.centerImage(getActivePanel().getDicomImage().getImageWidth(),
					getActivePanel().getDicomImage().getImageHeight(),
					getActivePanel().getWidth(), getActivePanel().getHeight());
		// Both dimensions must exceed 1, so 1x2 or 2x1 grids skip calibration here.
		if(getComponentCount() > 0 && rws > 1 && col >1){
			if(WindowAll)
				calibratePanels();
		}
	}
	
	//--------------------------------------------------
	public boolean isActive() { return isActive; }
	//--------------------------------------------------
	public boolean isOnDisplay() { return onDisplay; }
	//--------------------------------------------------
	public void resetDisplay() {
		// The window is rebuilt from the first panel's image after its reset, in the same steps
		// init uses, and the images are then refitted.
		displayConfig.reset();
		imagePanel = (ImagePanel) getComponent(0);
		DicomImage dcmImg = imagePanel.getDicomImage();
		dcmImg.reset();
		displayConfig.setWidthAndCenter(dcmImg.getWindowWidth(), dcmImg.getWindowCenter());
		displayConfig.centerHU2PV(dcmImg.getSlope(), dcmImg.getIntercept());
		displayConfig.widthHU2PV(dcmImg.getSlope());
		dcmImg = null;
		imagePanel = null;
		setActivePanel(null);
		if(WindowAll)
			calibratePanels();
		fitImages(); 
	}
	
	//--------------------------------------------------
	public void rewind() {
		if (index > 0) {
			index--;
			// Mirrors forward: the last panel moves to the front and shows the image at the new
			// index.
			if (getComponentCount() > 1) {
				// recycle the last panel as the new first one
				imagePanel = (ImagePanel) getComponent(getComponentCount()-1);
				this.remove(getComponentCount()-1);
				imagePanel.setDicomImage((DicomImage) imageStack.elementAt(index),index);
				if(WindowAll)
					calibratePanel(imagePanel);
				add(imagePanel,0);
				validate();
			} else {
				imagePanel = (ImagePanel) getComponent(0);
				imagePanel.setDicomImage((DicomImage) imageStack.elementAt(index),index);
				if(WindowAll)
					calibratePanel(imagePanel);
			}
			imagePanel = null;
			setActivePanel(null);
		}
	}
	//--------------------------------------------------
	public void fastRewind() {
		// Jumps back 4 only with at least 4 panels and index of 4 or more; index 3 steps back once
		// to 2.
		if(getComponentCount() >= 4 && (index - 4) >= 0){			
			index -=4;
			reloadPanels();
		}
		else
			rewind();
	}
	//--------------------------------------------------
	public void setActivePanel(ImagePanel activePanelRef) {
		// The previously selected panel is deactivated before being replaced, and passing null
		// just clears the selection.
		if(this.activePanelRef != null)
			this.activePanelRef.setActive(false);
		this.activePanelRef = activePanelRef;
	}
	//--------------------------------------------------
	public void ShowLoadingScreen(){
		// Paints straight onto the component outside paint, so the next repaint replaces the
		// message.
		Graphics g = getGraphics();
		g.setColor(Color.black);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setFont(new Font("Arial",Font.PLAIN,30));
		g.setColor(Color.white);
		FontMetrics fm = getFontMetrics(g.getFont());
		// The text is centred horizontally by subtracting half its measured width from the centre,
		// and the baseline sits at mid-height.
		g.drawString("Loading image, please wait ...",(getWidth() / 2) - fm.stringWidth("Loading image, please wait ...") / 2,(getHeight() / 2));
		g.dispose();
	}
	//--------------------------------------------------
	public void setImageStack(Stack imageStack, int studyId) {
		// The config is reset before init, so init's window values start from a clean state.
		this.imageStack = imageStack;
		this.studyId = studyId;
		index = 0;
		displayConfig.reset();
		init();
	}
	
	//--------------------------------------------------
	public void setMode(int newMode) { mode = newMode; }
	//--------------------------------------------------
	public void setOnDisplay(boolean stat) { onDisplay = stat; }
	//--------------------------------------------------
	public void SwitchWindowAll(){ WindowAll = !WindowAll;}
	//--------------------------------------------------
	public void SwitchFlipRotateAll(){ FlipRotateAll = !FlipRotateAll;}
	//--------------------------------------------------
	public boolean getWindowAll(){ return WindowAll;}
	//--------------------------------------------------
	public boolean isFlipRotateAll(){ return FlipRotateAll;}
	//--------------------------------------------------
	public String toString(){
		String info = new String();
		// Each child's width and height are written on their own line.
		for(int i=0;i<getComponentCount();i++){
			info += "\n";
			info += "width: " + getComponent(i).getWidth() +
				" height: " + getComponent(i).getHeight();
			info +="\n";
		}
		return info;		
	}
	private void PreloadImages(){
		// Calls loadImage on each stack element in order.
		for(int i=0;i<imageStack.size();i++)
			((DicomImage)imageStack.elementAt(i)).loadImage();

	}
}
