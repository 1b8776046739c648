import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws text from an image holding one row of equal-width glyph cells, one for each printable
 * ASCII character from 32 (space) to 126 (~) in order.
 */
public class BitmapFont {
	
	private static final int FIRST_CHAR = 32;
	private static final int LAST_CHAR = 126;
	
	private Image image = null;
	private int charWidth = 0;
	private int charHeight = 0;
	// Pixels left after each character
	private int spacing = 0;
	
	public BitmapFont(String path, int spacing) {
		this.spacing = spacing;
		
		try {
			image = Image.createImage(path + ".png");
			charWidth = image.getWidth() / (LAST_CHAR - FIRST_CHAR + 1);
			charHeight = image.getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Recolours every glyph pixel that is not fully transparent, keeping its alpha. E.g. -1 makes
	 * the glyphs white.
	 */
	public void setColor(int argb) {
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, 0, 0, width, height);
		
		for (int i = 0; i < pixels.length; i++) {
			if ((pixels[i] & 0xff000000) != 0)
				pixels[i] = (pixels[i] & 0xff000000) | (argb & 0x00ffffff);
		}
		image = Image.createRGBImage(pixels, width, height, true);
	}
	
	public int getHeight() {
		return charHeight;
	}
	
	/**
	 * The step from one line of text to the next, one pixel more than a character.
	 */
	public int getLineHeight() {
		return charHeight + 1;
	}
	
	public int stringWidth(String text) {
		return text.length() * (charWidth + spacing);
	}
	
	/**
	 * Draws text with its top left at x, y. Each character is drawn with drawRegion, so the
	 * caller's clip is left as it is; a character outside the font is drawn as a space.
	 */
	public void drawString(Graphics graphics, String text, int x, int y) {
		for (int i = 0; i < text.length(); i++) {
			int c = text.charAt(i);
			if (c < FIRST_CHAR || c > LAST_CHAR)
				c = ' ';
			
			graphics.drawRegion(image, (c - FIRST_CHAR) * charWidth, 0, charWidth, charHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth + spacing;
		}
	}
	
	/**
	 * Returns the text with newlines put between words, so that no line is wider than width
	 * pixels. The text's own newlines stay, and a word wider than width stands on its own line.
	 */
	public String wrap(String text, int width) {
		StringBuffer result = new StringBuffer();
		Vector paragraphs = split("\n", text);
		
		for (int p = 0; p < paragraphs.size(); p++) {
			if (p > 0)
				result.append('\n');
			
			Vector words = split(" ", (String) paragraphs.elementAt(p));
			String line = (String) words.elementAt(0);
			for (int w = 1; w < words.size(); w++) {
				String word = (String) words.elementAt(w);
				if (stringWidth(line + " " + word) <= width) {
					line = line + " " + word;
				} else {
					result.append(line).append('\n');
					line = word;
				}
			}
			result.append(line);
		}
		return result.toString();
	}
	
	/**
	 * Returns the pieces of text between delimiters. Empty pieces are kept, so "a\n\nb" split on
	 * "\n" gives "a", "" and "b".
	 */
	public static Vector split(String delimiter, String text) {
		Vector pieces = new Vector();
		int start = 0;
		int index = text.indexOf(delimiter);
		
		while (index != -1) {
			pieces.addElement(text.substring(start, index));
			start = index + delimiter.length();
			index = text.indexOf(delimiter, start);
		}
		pieces.addElement(text.substring(start));
		return pieces;
	}
}
