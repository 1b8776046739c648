/*
 * Draws the five-item main menu on the shared scroll, with an arrow on each side of the selected
 * row, and turns keys into calls on Icarus. UP and DOWN move `selectedIndex` with wrap-around and
 * skip Resume Game while `resumeDisabled` is set. FIRE or the left soft key passes the index to
 * `onMenuSelected`, and the right soft key exits. Icarus toggles the Resume item through
 * `setResumeEnabled` and loads or purges the two images around gameplay.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenuCanvas extends FullCanvas {
	
    public Image mainMenuImage = null;
    public Image arrowImage = null;
    
    private Icarus game = null;
    
    /**
     * Index into `menuItems`, the same index `onMenuSelected` receives.
     */
    public int selectedIndex = 0;
    
    /**
     * Starts true so UP and DOWN cannot land on Resume Game before Icarus enables it.
     */
    public boolean resumeDisabled = true;
    
    /**
     * Order must match the index checks in `onMenuSelected`.
     */
    public String[] menuItems = new String[] {"New Game", "Resume Game", "High Scores", "Instructions", "About"}; 
    
    public MainMenuCanvas(Icarus game) {
        this.game = game;
        loadResources();
    }
    
    public void purgeResources() {
    	
    	System.out.println("MainMenuCanvas.purgeResources()");
    	
    	mainMenuImage = null;
    	arrowImage = null;
    	System.gc();
    }
    
    public void loadResources() {
    	
    	System.out.println("MainMenuCanvas.loadResources()");
    	
    	try {
            mainMenuImage = Image.createImage("/icarus/mainmenu.png");
            arrowImage = Image.createImage("/icarus/arrow.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void paint(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        
        int top = 0;
        
        // The title image is drawn only together with the scroll, at a fixed offset inside it.
        if (game.scrollImage != null) {
            top = (getHeight() - game.scrollImage.getHeight()) / 2;
            graphics.drawImage(game.scrollImage, 0, top, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(mainMenuImage, 23, top + 21, Graphics.TOP | Graphics.LEFT);
        }
        
        int itemY = top + 57;
        // Rows start at top + 57 and are font height plus 2 apart; with an 8-pixel font item 2
        // sits at top + 77, and the arrows use the same formula.
        int itemSpacing = game.font.getHeight() + 2;
        for (int i = 0; i < menuItems.length; i++) {
            game.font.drawString(graphics, menuItems[i], (getWidth() - game.font.stringWidth(menuItems[i])) / 2, itemY);
            itemY += itemSpacing;
        }
    	    
	    graphics.drawImage(arrowImage, 25, top + 57 + (selectedIndex * itemSpacing), Graphics.TOP | Graphics.LEFT);
	    graphics.drawImage(arrowImage, getWidth() - 25 - arrowImage.getWidth(), top + 57 + (selectedIndex * itemSpacing), Graphics.TOP | Graphics.LEFT);
	    
	    game.font.drawString(graphics, "Select", 3, getHeight() - game.font.getHeight() - 2);
        game.font.drawString(graphics, "Exit", getWidth() - game.font.stringWidth("Exit") - 3, getHeight() - game.font.getHeight() - 2);
    }
    
    public void setResumeEnabled(boolean enabled) {
    	if (enabled)
    	    resumeDisabled = false;
    	else
    		resumeDisabled = true;
    }
    
    public void keyPressed(int key) {
    	// Left soft key selects, right soft key exits
    	if ((game.altKeyMode == false && key == KEY_SOFT_LEFT) || (game.altKeyMode == true && (key == -21 || key == 21))) {
    		game.onMenuSelected(selectedIndex);
    		return;
    	}
    	
    	if ((game.altKeyMode == false && key == KEY_SOFT_RIGHT) || (game.altKeyMode == true && (key == -22 || key == 22))) {
    		game.exitGame();
    		return;
    	}
    	
        int gameAction = getGameAction(key);
        
        // "Resume Game" is skipped while it is disabled
        if (gameAction == Canvas.DOWN) {
            selectedIndex++;
            // With Resume disabled, DOWN from 0 gives 1, bumped to 2; DOWN from 4 gives 5, wrapped
            // to 0.
            if (resumeDisabled == true && selectedIndex == 1) selectedIndex = 2;
            if (selectedIndex == menuItems.length) selectedIndex = 0;
        } else if (gameAction == Canvas.UP) {
            selectedIndex--;
            // With Resume disabled, UP from 2 gives 1, bumped to 0; UP from 0 gives -1, wrapped to
            // 4.
            if (resumeDisabled == true && selectedIndex == 1) selectedIndex = 0;
            if (selectedIndex == -1) selectedIndex = menuItems.length -1;
        } else if (gameAction == Canvas.FIRE) {
        	game.onMenuSelected(selectedIndex);
        }
        
        // Repaints after any key, including ones that change nothing.
        repaint();
    }
}
