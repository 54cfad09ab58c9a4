/*
 * Draws an image either in one call or as 16 one-pixel strips, each shifted 2 pixels, then
 * restores the caller's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WipeDrawer
{
	private Graphics graphics;

	public WipeDrawer(Graphics graphics)
	{
		this.graphics = graphics;
	}
	
	public void drawWipe(Image image, int x, int y, int anchor, int mode)
	{
		int prevX = graphics.getClipX(), prevY = graphics.getClipY(), prevW = graphics.getClipWidth(), prevH = graphics.getClipHeight();
		// Mode 1 draws columns 15 down to 0 of a fixed 16x16 area and mode 2 draws rows; all other
		// modes draw once with the anchor.
		if (mode == 1)
		{
			int px = x + 15;
			int clipX = 15;
			for (int i = 0; i < 16; i++)
			{
				graphics.setClip(clipX, 0, 1, 16);
				graphics.drawImage(image, px, y, 0);
				px -= 2;
				clipX--;
			}
		}
		else if (mode == 2)
		{
			int py = y + 15;
			int clipY = 15;
			for (int i = 0; i < 16; i++)
			{
				graphics.setClip(0, clipY, 16, 1);
				graphics.drawImage(image, x, py, 0);
				py -= 2;
				clipY--;
			}
		}
		else
		{
			graphics.drawImage(image, x, y, anchor);
		}
		// The strips' clip gives way to the one the caller had.
		graphics.setClip(prevX, prevY, prevW, prevH);
	}
}
