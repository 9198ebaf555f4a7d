/*
 * Puts the racing game behind VservManager. While VservManager.startMainApp is false, startApp
 * only builds a config table and calls showAtStart, and pauseApp does nothing. Once the flag is
 * true, startApp creates a new RacingCanvas, starts its loop thread and shows it; pause and
 * destroy stop that loop by clearing running. The Exit command stops the game, then calls
 * showAtEnd with a matching config.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class RacingVVS extends MIDlet implements CommandListener{

	private Command exitCommand;

	private RacingCanvas gameCanvas;

	static Hashtable configHashTable;

	/**
	 * Static, so repeated startApp calls before the flag flips set up the start screen only once.
	 */
	static boolean isStartInstanceRunning = false;

	public void constructorMainApp()
	{
		// Must run before startMainApp, which attaches this command to the canvas.
		exitCommand = new Command("Exit", Command.EXIT, 0);
	}

	public void startMainApp() 
	{	
		try 
		{
			// Each start builds a new canvas and thread; an IOException from loading images is
			// swallowed and the display stays as it was.
			gameCanvas = new RacingCanvas();

			// Set before the thread starts; otherwise run would see false and exit at once.
			gameCanvas.running = true;
			Thread game = new Thread(gameCanvas);
			game.start();
			gameCanvas.addCommand(exitCommand);
			gameCanvas.setCommandListener(this);
			Display.getDisplay(this).setCurrent(gameCanvas);
		}
		catch (IOException ioe) {}
	}


	public void pauseMainApp()
	{
		// Stops the game loop; a resume goes through startApp, which starts a new one.
		if (gameCanvas != null)
			gameCanvas.running = false;
	}

	public void destroyMainApp(boolean unconditional)
	{
		if (gameCanvas != null)
			gameCanvas.running = false;
	}
	
	
	public void commandAction(Command command, Displayable display) 
	{

		if (command == exitCommand) 
		{
			// Stops the game loop before the end screen takes over.
			destroyApp(false);
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "6067");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("showAt", "both");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");//name_and_extension
			configHashTable.put("showAds", "true");

			VservManager vservManager = new VservManager(this, configHashTable);
			vservManager.showAtEnd();
		}
	}

	public void pauseApp()
	{
		if(!VservManager.startMainApp)
			return;		
		else
		{
			pauseMainApp();
		}
	}
	
	public void destroyApp(boolean unconditional)
	{
		destroyMainApp(unconditional);
	}

	protected void startApp() 
	{
		if(VservManager.startMainApp)
		{
			startMainApp();
		}
		else
		{
			if(isStartInstanceRunning)
				return;		
			isStartInstanceRunning = true;			
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("staticAdTemplate", "staticAd_start.txt");//name_and_extension
			configHashTable.put("zoneId", "6067");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("showAt", "both");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("showAds", "true");

			VservManager vservManager = new VservManager(this, configHashTable);
			vservManager.showAtStart();
		}
	}
}
