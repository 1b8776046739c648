/*
 * Shows one of two fixed texts, the about page or the instructions, wrapped into lines and drawn
 * eight at a time over the shared scroll. `setPage` picks the text and rewinds to the top, and UP
 * and DOWN move `scrollOffset` by one line. `drawWrappedText` records in `atEnd` whether the last
 * line is on screen, so `keyPressed` knows when DOWN stops. The left soft key or any key other
 * than UP and DOWN leaves through `game.onHighScoreDone`.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InstructionsCanvas extends FullCanvas {
	
	public static final int PAGE_ABOUT = 0;
	public static final int PAGE_INSTRUCTIONS = 1;
	
	private Image arrowImage = null;
	
	private Icarus game = null;
	private int page = PAGE_ABOUT;
	private int scrollOffset = 0;
	/**
	 * Lines per screen; `drawWrappedText` stops after drawing this many.
	 */
	private int linesPerPage = 8;
	
	/**
	 * Set during `paint`, so `keyPressed` acts on the last painted state; true once the final line
	 * has been drawn.
	 */
	private boolean atEnd = false;
	/**
	 * True whenever the text has more lines than fit, whatever the scroll position; it shows the
	 * arrow hint.
	 */
	private boolean hasMoreLines = false;
	
	private String aboutText = "This game is brought to you by Bluefield Games.\n\nFor more information visit www.bluefield.example or contact us on support@bluefield.example";
	private String instructionsText = "Episode 1 - The Caves of Mordred\n\nGareth, Lamorak, Tristan and Percivale have been taken to the caves of Mordred. Fly between the caves to rescue the knights but look out for Modred's giant bats, sent to end your quest! You'll need nerves of steel to make it to each cave with only your bow and arrow to protect you.\n\nSteer Arthur with the joystick and fire arrows by pressing the joystick button, dodge and weave past the evil bats on your way to each of the caves to reach your destiny!\n\nArthur also has the ability to cast a 'Super Nova' spell to destroy all enemies, but be careful, he can only hold 3 magic power orbs to cast the spell at any one time so use them wisely. Use the '1' key to cast the spell.\n\nAt times a scout balloon will pass by, shoot it down to recieve a bonus!";
	
	public InstructionsCanvas(Icarus game) {
		this.game = game;
		this.page = PAGE_ABOUT;
		
		try {
		    arrowImage = Image.createImage("/icarus/arrows.png");
		} catch (Exception e) {
		}
	}
	
	public void paint(Graphics graphics) {
    	graphics.setColor(0);
    	graphics.fillRect(0, 0, getWidth(), getHeight());
    	
	    int y = (getHeight() - game.scrollImage.getHeight()) / 2;
	    graphics.drawImage(game.scrollImage, 0, y, Graphics.TOP | Graphics.LEFT);
	    
	    if (page == PAGE_ABOUT)
	        drawWrappedText(graphics, aboutText);
	    else
	    	drawWrappedText(graphics, instructionsText);
	    
	    if (hasMoreLines)
	        graphics.drawImage(arrowImage, (getWidth() - arrowImage.getWidth()) / 2, y + 111, Graphics.TOP | Graphics.LEFT);
	    
	    game.font.drawString(graphics, "Back", 3, getHeight() - game.font.getHeight() - 2);
	}
	
	public void setPage(int page) {
		this.page = page;
		scrollOffset = 0;
		atEnd = false;
	}
	
	public void drawWrappedText(Graphics graphics, String text) {
    	int width = getWidth();
    				
    	// The lines are rebuilt on every `paint` from the font's wrap output, split on newlines.
    	Vector lines = BitmapFont.split("\n", game.font.wrap(text, 100));
				
    	int lineCount = 0;
	    int y = (getHeight() - game.scrollImage.getHeight()) / 2;
	    y += 29;
	    
	    hasMoreLines = false;
	    
	    if (lines.size() > linesPerPage)
	    	hasMoreLines = true;

	    // Draws at most one page of lines, starting at the scroll offset
	    for (int i = 0; i < lines.size(); i++) {
	    	if (i >= scrollOffset) {
			    String line = (String) lines.elementAt(i);
			    game.font.drawString(graphics, line, (width - game.font.stringWidth(line)) / 2, y);
			    y += game.font.getHeight() + 1;
			    lineCount++;
			    if (lineCount == linesPerPage) {
			    	if (i == (lines.size() - 1))
			    		atEnd = true;
			    	else
			    		atEnd = false;
			    	
			    	return;
			    }
			    
			    // Reached when less than a full page remains, so a short text counts as at the end
			    // from the start.
			    if (i == (lines.size() - 1))
			    	atEnd = true;
	    	}
	    }
	}
	
	public void keyPressed(int key) {
		
		// Left soft key goes back
		if ((game.altKeyMode == false && key == KEY_SOFT_LEFT) || (game.altKeyMode == true && (key == -21 || key == 21))) {
			game.onHighScoreDone();
    		return;
		}
		
	    int gameAction = getGameAction(key);
	    
	    if (gameAction == Canvas.UP) {
	    	// UP stops at the first line.
	    	if (scrollOffset > 0)
	    	    scrollOffset--;
	    	repaint();
	    } else if (gameAction == Canvas.DOWN) {
	    	if (atEnd == false)
	    	    scrollOffset++;
	    	repaint();
	    } else {
	    	// Any key other than UP and DOWN also leaves the page.
	    	game.onHighScoreDone();
	    }
	}
}
