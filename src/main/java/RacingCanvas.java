/*
 * Runs a dodge game: three bombs and a bonus fall down a full-screen canvas while the player moves
 * a sprite with the keys or by touch. A MIDlet sets running to true and gives the canvas to a
 * thread. Each pass of run moves the falling objects, respawns any that pass the bottom, checks
 * collisions, reads the keys and repaints. gameOver is called from inside that loop, blocks it for
 * 3 s and then resets the shared fields.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;

public final class RacingCanvas extends GameCanvas implements Runnable
{
	private GameSprite playerSprite, bomb1Sprite, bomb2Sprite, bomb3Sprite,
			bonusSprite;
	private LayerManager layers;
	/**
	 * Checked on every loop pass, so clearing it from another thread ends run after the current
	 * frame.
	 */
	volatile boolean running;
	/**
	 * Each y starts at -23, so every 23-pixel-tall object begins just above the top edge.
	 */
	private int bomb1X = 10, bomb2X = 120, bonusX = 70, bonusY = -23,
			bomb3X = 30, bomb3Y = -23;

	private int bomb1Y = -23, bomb2Y = -23, bomb1SpeedY = 1, bomb2SpeedY = 2,
			bonusSpeedY = 1, bomb3SpeedY = 2;

	private int score = 0;


	public RacingCanvas() throws IOException
	{

		// Passing true suppresses key events, so movement is read by polling getKeyStates.
		super(true);
		setFullScreenMode(true);

		Image playerImg = Image.createImage("/bol1.png");
		Image bonusImg = Image.createImage("/bonus.png");
		
		playerSprite = new GameSprite(playerImg, 23, 23);
		bonusSprite = new GameSprite(bonusImg, 23, 23);
		playerSprite.setPosition(getWidth() / 2, getHeight() - 23);
		bonusSprite.setPosition(bonusX, bonusY);

		Image bombImg = Image.createImage("/bomba1.png");

		bomb1Sprite = new GameSprite(bombImg, 23, 23);
		bomb1Sprite.setPosition(bomb1X, bomb1Y);
		bomb2Sprite = new GameSprite(bombImg, 23, 23);
		bomb2Sprite.setPosition(bomb2X, bomb2Y);
		bomb3Sprite = new GameSprite(bombImg, 23, 23);
		bomb3Sprite.setPosition(bomb3X, bomb3Y);
		// LayerManager paints index 0 on top, so the player is drawn over the bombs and the bonus.
		layers = new LayerManager();
		layers.append(playerSprite);
		layers.append(bomb1Sprite);
		layers.append(bomb2Sprite);
		layers.append(bomb3Sprite);
		layers.append(bonusSprite);
	}

	public final void run() 
	{
		Graphics g = getGraphics();
		Random ran = new Random();

		while(running)
		{
			bomb1Y += bomb1SpeedY;
			bomb2Y += bomb2SpeedY;
			bonusY += bonusSpeedY;
			bomb3Y += bomb3SpeedY;
			score++;
			bomb1Sprite.setPosition(bomb1X, bomb1Y);
			bomb2Sprite.setPosition(bomb2X, bomb2Y);
			bomb3Sprite.setPosition(bomb3X, bomb3Y);
			bonusSprite.setPosition(bonusX, bonusY);
			if (bomb1Y > getHeight()) 
			{
				// Respawns at a random column with speed abs(n) % 4 + 1, which gives 1 to 4 pixels
				// per frame; for example abs(n) = 10 gives 10 % 4 + 1 = 3.
				bomb1SpeedY = Math.abs(ran.nextInt()) % 4 + 1;
				bomb1X = Math.abs(ran.nextInt()) % getWidth();
				bomb1Y = -23;
			}
			if (bomb3Y > getHeight()) 
			{
				bomb3SpeedY = Math.abs(ran.nextInt()) % 4 + 1;
				bomb3X = Math.abs(ran.nextInt()) % getWidth();
				bomb3Y = -23;
			}
			if (bomb2Y > getHeight())
			{
				bomb2SpeedY = Math.abs(ran.nextInt()) % 4 + 1;
				bomb2X = Math.abs(ran.nextInt()) % getWidth();
				bomb2Y = -23;
			}
			if (bonusY > getHeight()) 
			{
				bonusSpeedY = Math.abs(ran.nextInt()) % 4 + 1;
				bonusX = Math.abs(ran.nextInt()) % getWidth();
				bonusY = -23;
			}
			// Collision is checked pixel by pixel; nextFrame switches to the second frame, so the
			// hit is visible on the game-over screen.
			if (playerSprite.collidesWith(bomb1Sprite, true)) 
			{
				playerSprite.nextFrame();
				bomb1Sprite.nextFrame();
				gameOver();
			}
			if (playerSprite.collidesWith(bomb2Sprite, true))
			{
				playerSprite.nextFrame();
				bomb2Sprite.nextFrame();
				gameOver();
			}
			if (playerSprite.collidesWith(bomb3Sprite, true)) 
			{
				playerSprite.nextFrame();
				bomb3Sprite.nextFrame();
				gameOver();
			}
			if (playerSprite.collidesWith(bonusSprite, true)) 
			{
				// Setting bonusY to the screen height means the next pass's increment pushes it
				// past the bottom, so the bonus respawns at a new column.
				score += 100;
				bonusY = getHeight();
			}

			// Pressed keys combine and each one moves the player one pixel per frame, so LEFT with
			// UP moves it diagonally.
			int ks = getKeyStates();

			if ((ks & LEFT_PRESSED) != 0)
			{
				playerSprite.move(-1, 0);
			}

			if ((ks & RIGHT_PRESSED) != 0) 
			{
				playerSprite.move(1, 0);
			}

			if ((ks & UP_PRESSED) != 0) 
			{
				playerSprite.move(0, -1);
			}

			if ((ks & DOWN_PRESSED) != 0) 
			{
				playerSprite.move(0, 1);
			}

			// The whole screen is filled before the layers are painted, so moving sprites leave no
			// trails.
			g.setColor(0x88);
			g.fillRect(0, 0, getWidth(), getHeight());

			layers.paint(g, 0, 0);
			flushGraphics();

			try 
			{
				Thread.sleep(10);
			} 
			catch (InterruptedException ie) {}
		}
	}

	protected final void pointerPressed(int x, int y)
	{
		// Places the sprite's top-left corner at the touch point.
		playerSprite.setPosition(x, y);
	}

	private void gameOver()
	{
		// Drawn on the game thread, so the 3 s sleep below freezes play before the reset.
		Graphics g = getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString("Game Over", getWidth() / 2, getHeight() / 2,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("SCORE: " + score, getWidth() / 2, getHeight() / 2 + 20,
				Graphics.HCENTER | Graphics.TOP);
		layers.paint(g, 0, 0);
		flushGraphics();
		repaint();
		try 
		{
			Thread.sleep(3000);
		} catch (InterruptedException ie)
		{
		}

		// Restores positions, speeds, score and frame 0, so the next loop pass starts a new round.
		bomb1X = 10;
		bomb2X = 120;
		bomb1Y = -23;
		bomb2Y = -23;
		bomb1SpeedY = 2;
		bomb2SpeedY = 1;
		bonusSpeedY = 1;
		bomb3SpeedY = 2;
		score = 0;
		bonusX = 70;
		bonusY = -23;
		bomb3X = 30;
		bomb3Y = -23;
		playerSprite.setPosition(getWidth() / 2, getHeight() - 23);
		bomb1Sprite.setPosition(bomb1X, bomb1Y);
		bomb2Sprite.setPosition(bomb2X, bomb2Y);
		bomb3Sprite.setPosition(bomb3X, bomb3Y);
		bonusSprite.setPosition(bonusX, bonusY);
		playerSprite.setFrame(0);
		bomb1Sprite.setFrame(0);
		bomb2Sprite.setFrame(0);
		bomb3Sprite.setFrame(0);
	}
}
