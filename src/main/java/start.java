/*
 * MIDlet entry point that creates one SpeechGame, resumes it whenever the platform starts the app,
 * and releases its resources on destroy.
 */
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {
	private SpeechGame game;

	public start() 
	{
		game = new SpeechGame();
		// The game keeps this MIDlet so it can reach the application lifecycle.
		game.setMidlet(this);
	}

	public void startApp() 
	{
		game.resumeGame();
	}

	public void pauseApp() 
	{
	}

	public void destroyApp(boolean arg0) 
	{
		game.releaseResources();
	}	
}
