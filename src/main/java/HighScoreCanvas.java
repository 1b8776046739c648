/*
 * Shows either the five-entry score table or a name-entry screen for a new high score, and
 * `showingScores` picks which one. Icarus opens entry mode with `setPendingScore`, or opens the
 * table from the menu with `showScoreTable`. The player spells a six-character name with the
 * joystick. The right soft key then merges the score with `insertScore`, writes the table through
 * `ScoreStore` under the key "scores", and switches to the table. Any key on the table hands
 * control back through `game.onHighScoreDone`. Names and scores are parallel arrays indexed
 * together, and `paint` draws with the font and scroll image held by Icarus.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoreCanvas extends FullCanvas {
	
	/**
	 * Table size; the two arrays, the paint loop and `insertScore` all assume exactly this many
	 * entries.
	 */
	private static final int MAX_SCORES = 5; 
	/**
	 * Width of `nameBuffer` and the number of boxes drawn; the cursor limit of 5 in `keyPressed`
	 * is this minus one.
	 */
	private static final int MAX_NAME_LENGTH = 6;
	
	/**
	 * True shows the table, false the name-entry screen; both `paint` and `keyPressed` branch on
	 * it.
	 */
	private boolean showingScores = true;
	
	private Icarus game = null;
	/**
	 * Chooses the table's footer: Back when opened from the menu, Continue after a game.
	 */
	private boolean fromMenu = false;
	/**
	 * Defaults in descending order, used until `loadScores` finds saved data; `insertScore` relies
	 * on that descending order.
	 */
	private int[] scores = new int[] {10000, 8000, 6000, 4000, 2000};
	private String[] names = new String[] {"Ada", "Tim", "Lou", "Sam", "Ivy"};
	private Image upArrow;
	private Image downArrow;
	
	private int cursorIndex = 0;
	/**
	 * Six spaces so every box starts blank; `keyPressed` edits one character at a time and the
	 * whole string becomes the stored name.
	 */
	private String nameBuffer = "      ";
	
	/**
	 * Score waiting to be placed, set by `setPendingScore` and read by `insertScore`.
	 */
	private int pendingScore = 0;
	
	public HighScoreCanvas(Icarus game) {
		this.game = game;
		
		loadScores();
		loadResources();
	}
	
	public void loadResources() {
		
		System.out.println("HighScoreCanvas.loadResources()");
		
		try {
			upArrow = Image.createImage("/icarus/up_arrow.png");
			downArrow = Image.createImage("/icarus/down_arrow.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void purgeResources() {
		
		System.out.println("HighScoreCanvas.purgeResources()");
		
		upArrow = null;
		downArrow = null;
		System.gc();
	}
	
	public void setPendingScore(int pendingScore) {
		this.pendingScore = pendingScore;
		// Entering a score always opens the entry screen, and the table shown after it offers
		// Continue.
		showingScores = false;
		fromMenu = false;
	}
	
	public void showScoreTable() {
		showingScores = true;
		fromMenu = true;
	}
	
	public void paint(Graphics graphics) {
		
		try {
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			
		    int top = 0;
		    
    		// Centres the scroll vertically; without it everything is laid out from the top edge.
    		if (game.scrollImage != null) {
    		    top = (getHeight() - game.scrollImage.getHeight()) / 2;
    		    graphics.drawImage(game.scrollImage, 0, top, Graphics.TOP | Graphics.LEFT);
    		}
    		
    		if (showingScores == true) {
			    int titleY = top + 29;
			    int leftX = 25;
    		    
	    	    game.font.drawString(graphics, "High Scores", (getWidth() - game.font.stringWidth("High Scores")) / 2, titleY);
    		    
	    	    // Rows are one and a half font heights apart; with an 8-pixel font that is 8 + 4 =
	    	    // 12 pixels.
	    	    int rowY = titleY + (game.font.getHeight() + (game.font.getHeight() / 2));
	    	    for (int i = 0; i < MAX_SCORES; i++) {
    		        game.font.drawString(graphics, (i + 1) + ". " + names[i], leftX, rowY);
    	    
	        	    // Scores are right-aligned so each ends `leftX` pixels from the right edge.
	        	    game.font.drawString(graphics, Integer.toString(scores[i]), getWidth() - game.font.stringWidth(Integer.toString(scores[i])) - leftX, rowY);
    		    
    		        rowY += game.font.getHeight() + (game.font.getHeight() / 2);
	    	    }
	    	    
	    	    if (fromMenu == true) {
	    	        game.font.drawString(graphics, "Back", 3, getHeight() - game.font.getHeight() - 2);
	    	    } else {
    	            game.font.drawString(graphics, "Continue", getWidth() - 3 - game.font.stringWidth("Continue"), getHeight() - game.font.getHeight() - 2);
	    	    }
    		} else {
    		    top += 29;
    		    
    		    game.font.drawString(graphics, "Well Done!", (getWidth() - game.font.stringWidth("Well Done!")) / 2, top);
    		    
    		    int messageY = top + (game.font.getHeight() + (game.font.getHeight() / 2));
    		    game.font.drawString(graphics, "You got a new high score,", (getWidth() - game.font.stringWidth("You got a new high score,")) / 2, messageY);

    		    int enterY = messageY + game.font.getHeight();
    		    game.font.drawString(graphics, "enter your name below.", (getWidth() - game.font.stringWidth("enter your name below.")) / 2, enterY);
    		    
    		    int boxY = enterY + (game.font.getHeight() * 2);
    		    
    		    boxY += 8;
    		    
    		    // Six 10-pixel boxes 14 pixels apart from x = 25, so they start at 25, 39, 53, 67,
    		    // 81 and 95.
    		    int boxSize = 10;
    		    int boxX = 25;
    		    graphics.setColor(0);
    		    for (int i = 0; i < MAX_NAME_LENGTH; i++) {
    		    	graphics.drawRect(boxX, boxY, boxSize, boxSize);
    		    	boxX += boxSize + 4;
    		    }
    		    
    		    int boxStartX = 25;
    		    graphics.setColor(0xffffff);
    		    // The cursor box gets a white outline one pixel outside it and a black one two
    		    // pixels outside, with the arrows above and below it.
    		    graphics.drawRect(boxStartX + (cursorIndex * (boxSize + 4)) - 1, boxY - 1, boxSize + 2, boxSize + 2);
    		    graphics.setColor(0x000000);
    		    graphics.drawRect(boxStartX + (cursorIndex * (boxSize + 4)) - 2, boxY - 2, boxSize + 4, boxSize + 4);
    		    graphics.drawImage(upArrow, boxStartX + (cursorIndex * (boxSize + 4)), boxY - upArrow.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
    		    graphics.drawImage(downArrow, boxStartX + (cursorIndex * (boxSize + 4)), boxY + boxSize + 4, Graphics.TOP | Graphics.LEFT);
    		    
    		    for (int i = 0; i < MAX_NAME_LENGTH; i++) {
    		    	String ch = nameBuffer.substring(i, i + 1);
    		    	// Each character is centred in its box; a 4-pixel glyph gets (10 - 4) / 2 = 3
    		    	// pixels of left padding.
    		    	int charOffset = (boxSize - game.font.stringWidth(ch)) / 2;
    		    	game.font.drawString(graphics, ch, boxStartX + (i * (boxSize + 4)) + charOffset, boxY + 2);
    		    }
    		    
    	        game.font.drawString(graphics, "Continue", getWidth() - 3 - game.font.stringWidth("Continue"), getHeight() - game.font.getHeight() - 2);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void keyRepeated(int key) {
		keyPressed(key);
	}
	
	public void keyPressed(int key) {
		// On the table any key leaves the screen.
		if (showingScores == true) {
			game.onHighScoreDone();
		} else {
		
		    // Right soft key confirms the entered name
		    if ((game.altKeyMode == false && key == KEY_SOFT_RIGHT) || (game.altKeyMode == true && (key == -22 || key == 22))) {
		    	// The score is merged first, then the whole table is written, then the table is
		    	// shown with the new entry in it.
		    	insertScore();
		    	saveScores();
				showingScores = true;
			    repaint();
			    return;
		    }
    		
    		int gameAction = getGameAction(key);
    		
    		// Characters cycle through Z..A, 9..0, z..a and space
    		if (gameAction == Canvas.RIGHT && cursorIndex < 5) {
    			cursorIndex++;
    		} else if (gameAction == Canvas.LEFT && cursorIndex > 0) {
    			cursorIndex--;
    		} else if (gameAction == Canvas.UP) {
    			// From a blank box UP gives Z, then Y, and after A it jumps to 9, after 0 to z,
    			// and after a back to space.
    			char[] chars = nameBuffer.toCharArray();
    			if (chars[cursorIndex] == 'A')
    				chars[cursorIndex] = '9';
    			else if (chars[cursorIndex] == '0')
    				chars[cursorIndex] = 'z';
    			else if (chars[cursorIndex] == 'a')
    				chars[cursorIndex] = ' ';
    			else if (chars[cursorIndex] == ' ')
    				chars[cursorIndex] = 'Z';
    			else
        			chars[cursorIndex]--;
    			nameBuffer = new String(chars);
    			repaint();
    		} else if (gameAction == Canvas.DOWN) {
    			// DOWN walks the same cycle the other way, so a blank box gives a, then b.
    			char[] chars = nameBuffer.toCharArray();
    			if (chars[cursorIndex] == '9')
    				chars[cursorIndex] = 'A';
    			else if (chars[cursorIndex] == 'z')
    				chars[cursorIndex] = '0';
    			else if (chars[cursorIndex] == 'Z')
    				chars[cursorIndex] = ' ';
    			else if (chars[cursorIndex] == ' ')
    				chars[cursorIndex] = 'a';
    			else
    			    chars[cursorIndex]++;
    			nameBuffer = new String(chars);
    			repaint();
    		}
    		// Repaints after every key, so cursor moves show too.
    		repaint();
		}
	}
	
	/**
	 * Writes each entry as a UTF name followed by a 4-byte int in table order; an I/O error is
	 * only printed and whatever was written so far is returned.
	 */
	public byte[] serializeScores() {
		
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		
		try {
			for (int i = 0; i < scores.length; i++) {
				stream.writeUTF(names[i]);
				stream.writeInt(scores[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bytes.toByteArray();
	}
	
	/**
	 * Reads entries in the order `serializeScores` writes them; null leaves the table untouched,
	 * and a short record stops reading partway, leaving later entries as they were.
	 */
	public void deserializeScores(byte[] data) {
		
		if (data == null) return;
		
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		try {
			for (int i = 0; i < scores.length; i++) {
				names[i] = stream.readUTF();
				scores[i] = stream.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing record keeps the defaults, and any storage failure is ignored silently.
	 */
	public void loadScores() {
		try {
    		if (ScoreStore.exists("scores")) {
    			deserializeScores(ScoreStore.read("scores"));
    		}
    	} catch (Exception e) {
    	}
	}
	
	/**
	 * Places the pending score at the first slot it strictly beats, shifts the rest down and drops
	 * the last; 7000 against 10000, 8000, 6000, 4000, 2000 gives 10000, 8000, 7000, 6000, 4000. A
	 * tie ranks below the existing entry.
	 */
	public void insertScore() {
		
		String[] newNames = new String[MAX_SCORES];
		int[] newScores = new int[MAX_SCORES];
		
		int oldIndex = 0;
		boolean inserted = false;
		for (int newIndex = 0; newIndex < MAX_SCORES; newIndex++) {
			if (pendingScore > scores[newIndex] && inserted == false) {
				newNames[newIndex] = nameBuffer;
				newScores[newIndex] = pendingScore;
				inserted = true;
			} else {
				newNames[newIndex] = names[oldIndex];
				newScores[newIndex] = scores[oldIndex];
				oldIndex++;
			}
		}
		
		// Copies back into the existing arrays, so `paint` and `serializeScores` see the new
		// order.
		for (int i = 0; i < newNames.length; i++) {
		    names[i] = newNames[i];
		    scores[i] = newScores[i];
		}
	}
	
	/**
	 * Storage errors are swallowed; the in-memory table still holds the new entry.
	 */
	public void saveScores() {
		try {
			ScoreStore.write(serializeScores(), "scores");
	    } catch (Exception e) {
	    }
	}
	
	/**
	 * Uses a strict comparison, so a score equal to an entry does not beat it, as in
	 * `insertScore`.
	 */
	public boolean isHighScore(int score) {
		for (int i = 0; i < scores.length; i++) {
			if (score > scores[i])
				return true;
		}
		return false;
	}
}
