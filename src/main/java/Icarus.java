/*
 * Runs the game as a MIDlet and changes screens by setting `loadingStage`, showing the loading
 * canvas and starting a new thread whose `run` does that stage's work. Stage 0 shows the splash, 1
 * builds the canvases and font, 2 starts a new game and 3 resumes one. Stage 4 stops a game and
 * returns to the menu, 5 opens high-score entry, and 6 continues play after it. Menu and score
 * images are purged before gameplay and reloaded when leaving it. The canvases call
 * `onMenuSelected`, `onHighScoreDone`, `onGameEnded` and `checkHighScore` to request these moves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Icarus extends MIDlet implements Runnable, CanvasListener, GameListener {
	
    public Display display;
    public ImageCanvas loadingCanvas;
    public ImageCanvas splashCanvas;
    public GameplayCanvas gameCanvas = null;
    public MainMenuCanvas mainMenuCanvas = null;
    public HighScoreCanvas highScoreCanvas = null;
    public InstructionsCanvas instructionsCanvas = null;
    
    // Selects the work done by the next run of the loading thread
    public int loadingStage = 0;
    // Go back to the running game once the high score screen is left
    public boolean resumeAfterScores = false;
    
    /**
     * Used by every canvas for text; created in stage 1, before the menu is first shown.
     */
    public BitmapFont font;
    /**
     * Background scroll shared by the menu, score and instructions screens; null after
     * `purgeResources` until reloaded.
     */
    public Image scrollImage;
    
    /**
     * When true, soft keys are matched by the raw codes -21/21 (left) and -22/22 (right) instead
     * of `KEY_SOFT_LEFT` and `KEY_SOFT_RIGHT`.
     */
    public boolean altKeyMode = false;
    
    public Icarus() {
        this.display = Display.getDisplay(this);
        this.loadingCanvas = new ImageCanvas("/loading.png", 0);
        this.display.setCurrent(this.loadingCanvas);
        
        // Stage 0 runs on its own thread while the loading image is already current.
        new Thread(this).start();
    }
    
    public void run() {
    	System.out.println("Icarus.loadingStage = " + loadingStage);
    	
    	if (loadingStage == 0) {
            splashCanvas = new ImageCanvas("/icarus/splash.png", 0);
            splashCanvas.setListener(this);
            display.setCurrent(splashCanvas);
    	} else if (loadingStage == 1) {
            splashCanvas.release();
            splashCanvas = null;
            System.gc();
            
            mainMenuCanvas = new MainMenuCanvas(this);
            instructionsCanvas = new InstructionsCanvas(this);
            // All three canvases must exist before `loadResources`, which calls into the menu and
            // score canvases.
            highScoreCanvas = new HighScoreCanvas(this);
            loadResources();
            
    	    // The font is ready before the menu becomes current, because `MainMenuCanvas.paint`
    	    // draws with it.
    	    font = new BitmapFont("/icarus/fonts/nano_font", 0);
    	    font.setColor(-1);
    	    
            display.setCurrent(mainMenuCanvas);
    	} else if (loadingStage == 2) {
            // Menu and score images are dropped before the gameplay canvas is built.
            purgeResources();
            
            gameCanvas = new GameplayCanvas(this, this);
    	    gameCanvas.start(true);
    	    display.setCurrent(gameCanvas);
    	} else if (loadingStage == 3) {
            purgeResources();
    		
            gameCanvas.loadResources();
    		gameCanvas.resume();
    		display.setCurrent(gameCanvas);
    	} else if (loadingStage == 4) {
            // Holds the loading thread 300 ms between stopping the game and dropping its
            // resources; an interrupted sleep only ends the wait early.
            gameCanvas.stop();
            
        	try {
    			Thread.sleep(300);
    		} catch (Exception e) {}
    		
            gameCanvas.purgeResources();
            
            loadResources();
            display.setCurrent(mainMenuCanvas);
    	} else if (loadingStage == 5) {
            gameCanvas.purgeResources();
            
            loadResources();
            // Hands the game's score to the score screen, which switches it into name entry.
            highScoreCanvas.setPendingScore(gameCanvas.score);
            display.setCurrent(highScoreCanvas);
    	} else if (loadingStage == 6) {
            purgeResources();
    		
            gameCanvas.loadResources();
    		gameCanvas.continueGame();
    		resumeAfterScores = false;
    		display.setCurrent(gameCanvas);
    	}
    }
    
    public void loadResources() {
    	
    	System.out.println("Icarus.loadResources()");
    	
    	try {
    	    scrollImage = Image.createImage("/icarus/scroll.png");
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	mainMenuCanvas.loadResources();
    	highScoreCanvas.loadResources();
    }
    
    public void purgeResources() {
    	
    	System.out.println("Icarus.purgeResources()");
    	
    	scrollImage = null;
    	mainMenuCanvas.purgeResources();
    	highScoreCanvas.purgeResources();
    	System.gc();
    }
    
    /**
     * Only the splash's finish is handled; it starts stage 1 behind the loading image.
     */
    public void onCanvasFinished(Canvas canvas) {
    	if (canvas == splashCanvas) {
    	    display.setCurrent(loadingCanvas);
    	    loadingStage = 1;
    	    new Thread(this).start();
    	}
    }
    
    public void startApp() {
    	
    }
    
    /**
     * `gameCanvas` stays null until New Game is chosen.
     */
    public void destroyApp(boolean unconditional) {
    	if (gameCanvas != null)
        	gameCanvas.stop();
    }
    
    public void pauseApp() {
    	
    }
    
    /**
     * The ended game is paused, not stopped, and Resume is enabled in the menu before stage 4
     * returns there.
     */
    public void onGameEnded(GameplayCanvas ended, int reason) {
    	ended.pause();
    	
        mainMenuCanvas.setResumeEnabled(true);
        display.setCurrent(loadingCanvas);
        loadingStage = 4;
        new Thread(this).start();
    }
    
	public void onHighScoreDone() {
		// After a score entered mid-game, a finished game goes to the menu via stage 4 and a
		// running one continues via stage 6; otherwise the menu is shown directly.
		if (resumeAfterScores == true) {
    		if (gameCanvas.gameOver) {
    	        display.setCurrent(loadingCanvas);
    	        loadingStage = 4;
    	        new Thread(this).start();
    		} else {
    	        display.setCurrent(loadingCanvas);
    	        loadingStage = 6;
    	        new Thread(this).start();
    		}
		} else {
    	    display.setCurrent(mainMenuCanvas);
		}
	}
	
	public void checkHighScore() {
	    // Disables Resume, then sends a qualifying score to stage 5, noting whether play should go
	    // on afterwards. Otherwise a running game continues at once and a finished one returns to
	    // the menu through stage 4.
	    mainMenuCanvas.setResumeEnabled(false);
	    
	    if (highScoreCanvas.isHighScore(gameCanvas.score) == true) {
    		if (gameCanvas.gameOver == false) {
    			resumeAfterScores = true; 
    		} else {
    			resumeAfterScores = false;
    		}
	    
    	    display.setCurrent(loadingCanvas);
    	    loadingStage = 5;
    	    new Thread(this).start();
    	} else {
    		if (gameCanvas.gameOver == false) {
    			gameCanvas.continueGame();
    		} else {
    	        display.setCurrent(loadingCanvas);
    	        loadingStage = 4;
    	        new Thread(this).start();
    		}
    	}
	}

	// Indexes follow the items of the main menu
	public void onMenuSelected(int index) {
		// New Game and Resume Game go through the loading thread; indexes 2 to 4 switch straight
		// to canvases built in stage 1.
		if (index == 0) {
	        display.setCurrent(loadingCanvas);
	        loadingStage = 2;
	        new Thread(this).start();
		} else if (index == 1) {
	        display.setCurrent(loadingCanvas);
	        loadingStage = 3;
	        new Thread(this).start();
		} else if (index == 2) {
    		// A table opened from the menu must return to the menu, not resume a game.
    		resumeAfterScores = false;
    		highScoreCanvas.showScoreTable();
	        display.setCurrent(highScoreCanvas);
		} else if (index == 3) {
			instructionsCanvas.setPage(InstructionsCanvas.PAGE_INSTRUCTIONS);
	        display.setCurrent(instructionsCanvas);
		} else if (index == 4) {
			instructionsCanvas.setPage(InstructionsCanvas.PAGE_ABOUT);
	        display.setCurrent(instructionsCanvas);
		}
	}
	
	/**
	 * Stops any game before telling the platform the MIDlet is finished.
	 */
	public void exitGame() {
		destroyApp(false);
		notifyDestroyed();
	}
}
