import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's manager. It shows no ad: the start screen goes straight on to the
 * game, and the end screen ends the MIDlet.
 */
public class VservManager
{
	static boolean startMainApp = false;

	private RacingVVS midlet;

	public VservManager(MIDlet midlet, Hashtable config)
	{
		this.midlet = (RacingVVS) midlet;
	}

	public void showAtStart()
	{
		startMainApp = true;
		midlet.constructorMainApp();
		midlet.startApp();
	}

	public void showAtEnd()
	{
		midlet.notifyDestroyed();
	}
}
