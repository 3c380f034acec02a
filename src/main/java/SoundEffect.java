/*
 * Plays one audio resource as a device AudioClip and registers it in the shared game.currentSound.
 * Each play first releases whatever sound is registered there, then builds a fresh clip from the
 * loaded bytes and registers itself. play() repeats the loop count stored by the last play(int),
 * which stays 0 until that is called.
 */
import com.samsung.util.AudioClip;

public final class SoundEffect 
{
	private BaseCanvas game;
	private int loops;
	private ResourceReader data;
	private AudioClip clip;
	
	public SoundEffect(BaseCanvas game, String path) 
	{
		this.game = game;
		data = game.loadResource(path);
	}
	
	// -1 loops the clip, any other value plays it once
	public final void play(int loop) 
	{
		try 
		{
			int v=(loop == -1 )?0xff:1;
			this.loops =v;
			if(game.currentSound != null)
				game.currentSound.release();
			clip = new AudioClip( 1, data.data, 0, data.length );
			clip.play( v, 3);
			game.currentSound = this;
		} 
		catch(Exception ex) 
		{
			
		}
	}
	
	public final void play()
	{
		try 
		{
			if(game.currentSound != null)
				game.currentSound.release();
			
			clip = new AudioClip(1, data.data,0,data.length);
			clip.play(loops, 3);
			game.currentSound = this;
		} 
		catch(Exception ex) 
		{
			
		}
	}
	
	public final void stop()
	{
		try 
		{
			clip.stop();
			clip = null;
		} 
		catch(Exception ex) 
		{
		}
	}
	
	public final void release()
	{
		try 
		{
			clip.stop();
			game.currentSound = null;
			clip = null;
		} 
		catch(Exception ex) 
		{
		}
	}
}
