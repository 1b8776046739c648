/**
 * Told when the player leaves the game screen.
 */
public interface GameListener {
	
	public void onGameEnded(GameplayCanvas ended, int reason);
}
