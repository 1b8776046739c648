import javax.microedition.lcdui.Canvas;

/**
 * Told when a canvas is done with, such as the splash after a key press.
 */
public interface CanvasListener {
	
	public void onCanvasFinished(Canvas canvas);
}
