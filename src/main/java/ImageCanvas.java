import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one image centred on a background colour, as the loading screen and the splash do. A key
 * press tells the listener, if one is set, that the canvas is finished.
 */
public class ImageCanvas extends FullCanvas {
	
	private Image image = null;
	private int backgroundColor = 0;
	private CanvasListener listener = null;
	
	public ImageCanvas(String imagePath, int backgroundColor) {
		this.backgroundColor = backgroundColor;
		
		try {
			image = Image.createImage(imagePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setListener(CanvasListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Drops the image so its memory can be reclaimed; the canvas then paints only its background.
	 */
	public void release() {
		image = null;
	}
	
	public void paint(Graphics graphics) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		
		if (image != null)
			graphics.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	public void keyPressed(int key) {
		if (listener != null)
			listener.onCanvasFinished(this);
	}
}
