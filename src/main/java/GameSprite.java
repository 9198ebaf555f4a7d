/*
 * Sprite subclass whose image is sliced into 23-by-23-pixel frames.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameSprite extends Sprite 
{
	public GameSprite(Image image, int spriteW, int spriteH) 
	{
		super(image, 23, 23);
	}
}
