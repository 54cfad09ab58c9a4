/*
 * Models an animated screen element that is text, an image or a menu item, its kind chosen by an
 * init method. Coordinates are stored offset by an anchor origin, and each update() eases the
 * sprite toward its target until it is marked arrived. remove() turns it into an accelerating exit
 * that ends once it leaves the screen. Arriving, retargeting and removing each report to
 * RaceGame's shared counters and helpers, and menu items read and set RaceGame's menuCursor and
 * selectedItem.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  public int anchor;
  public short posX;
  public short posY;
  public short targetX;
  public short targetY;
  /**
   * Exit direction after remove(): 0 down, 1 up, 2 left, 3 right.
   */
  public byte type;
  public short velY = 0;
  public short accelY = 0;
  public short velX = 0;
  public short accelX = 0;
  public boolean arrived = false;
  public boolean removed = false;
  public boolean offscreen = false;
  public boolean resetOnRemove = true;
  /**
   * Number of update() calls skipped before the sprite does anything.
   */
  public int delay = 0;
  public int offsetX;
  public int offsetY;
  public int id;
  public Image image;
  public String text;
  public Font font;
  /**
   * 1 is text, 2 is an image and 3 is a menu item, each set by its init method.
   */
  public int kind;
  public int menuIndex;
  public int value;
  public boolean visible = true;
  public int color;
  
  /**
   * Anchor bits choose an origin that is added to every coordinate: RIGHT gives x 240, HCENTER
   * 120, BOTTOM y 180 and VCENTER 90. The later check wins, so HCENTER overrides RIGHT. Example:
   * HCENTER with targetPosX -20 stores targetX 100.
   */
  public Sprite(int anchor, int startX, int startY, int targetPosX, int targetPosY, int type)
  {
    this.anchor = anchor;
    this.type = ((byte)type);
    this.offsetX = 0;
    this.offsetY = 0;
    if ((anchor & Graphics.RIGHT) > 0) {
      this.offsetX = 240;
    }
    if ((anchor & Graphics.HCENTER) > 0) {
      this.offsetX = 120;
    }
    if ((anchor & Graphics.BOTTOM) > 0) {
      this.offsetY = 180;
    }
    if ((anchor & Graphics.VCENTER) > 0) {
      this.offsetY = 90;
    }
    this.targetX = ((short)(targetPosX + this.offsetX));
    this.targetY = ((short)(targetPosY + this.offsetY));
    this.posX = ((short)(startX + this.offsetX));
    this.posY = ((short)(startY + this.offsetY));
  }
  
  /**
   * Only text sprites take the trailing "_" cursor; other kinds ignore the call.
   */
  public void setTextWithCursor(String newText)
  {
    if (this.kind == 1) {
      this.text = (newText + "_");
    }
  }
  
  /**
   * Retargeting an arrived sprite clears arrived and increments RaceGame.activeSprites.
   */
  public void setTargetX(int x)
  {
    this.targetX = ((short)(x + this.offsetX));
    if (this.arrived)
    {
      this.arrived = false;
      RaceGame.activeSprites += 1;
    }
  }
  
  /**
   * Works like setTargetX, on the vertical axis.
   */
  public void setTargetY(int y)
  {
    this.targetY = ((short)(y + this.offsetY));
    if (this.arrived)
    {
      this.arrived = false;
      RaceGame.activeSprites += 1;
    }
  }
  
  public boolean isMenuItem()
  {
    return this.kind == 3;
  }
  
  /**
   * Only the first call has an effect. It increments RaceGame.removingSprites, drops the selection
   * if it points here, and sets acceleration by type so update() carries the sprite off screen;
   * image sprites release their image at once.
   */
  public void remove()
  {
    if (!this.removed)
    {
      this.removed = true;
      if (this.resetOnRemove) {
        this.id = 0;
      }
      RaceGame.removingSprites += 1;
      if (RaceGame.selectedItem == this) {
        RaceGame.selectedItem = null;
      }
      if (this.type == 0) {
        this.accelY = 3;
      } else if (this.type == 1) {
        this.accelY = -3;
      } else if (this.type == 2) {
        this.accelX = -4;
      } else if (this.type == 3) {
        this.accelX = 4;
      }
      if (this.kind == 2)
      {
        this.image = null;
        RaceGame.collectGarbage();
      }
    }
  }
  
  public void initText(String text, Font font)
  {
    this.kind = 1;
    this.text = text;
    this.font = font;
    this.color = 16777215;
  }
  
  public void initMenuItem(String text, int menuIndex, int value)
  {
    this.kind = 3;
    this.text = text;
    this.font = RaceGame.fontMenu;
    this.menuIndex = menuIndex;
    this.value = value;
  }
  
  public void initImage(Image img)
  {
    this.kind = 2;
    this.image = img;
  }
  
  public void initArrow(int direction)
  {
    if (direction == -1) {
      initText("＜", RaceGame.fontLarge);
    } else {
      initText("＞", RaceGame.fontLarge);
    }
  }
  
  public void update()
  {
    if (this.delay > 0)
    {
      this.delay -= 1;
      return;
    }
    // While on screen, the menu item under menuCursor makes itself RaceGame's selected item on
    // every update.
    if ((this.kind == 3) && (RaceGame.menuCursor == this.menuIndex) && (!this.removed)) {
      RaceGame.selectedItem = this;
    }
    if (this.removed)
    {
      if (!this.offscreen)
      {
        // Position moves by velocity before velocity gains acceleration, so with accelY 3 the
        // steps are 0, 3, 6 and so on; once outside x -150..390 or y -50..230 the sprite goes to
        // removeItem once.
        this.posX = ((short)(this.posX + this.velX));
        this.posY = ((short)(this.posY + this.velY));
        this.velX = ((short)(this.velX + this.accelX));
        this.velY = ((short)(this.velY + this.accelY));
        if ((this.posY > 230) || (this.posY < -50) || (this.posX > 390) || (this.posX < -150))
        {
          RaceGame.removeItem(this);
          this.offscreen = true;
        }
      }
    }
    else if (!this.arrived)
    {
      // Halves the gap each tick, with >> rounding toward negative infinity. Example from 0 toward
      // 100: 50, 75, 87, 93, 96, 98, 99; then the gap is below 2, so it snaps to 100 and
      // releaseItem runs.
      this.posX = ((short)(this.posX + (this.targetX - this.posX >> 1)));
      this.posY = ((short)(this.posY + (this.targetY - this.posY >> 1)));
      
      int dx = RaceGame.absValue(this.posX - this.targetX);
      int dy = RaceGame.absValue(this.posY - this.targetY);
      if ((dx < 2) && (dy < 2))
      {
        this.posX = this.targetX;
        this.posY = this.targetY;
        RaceGame.releaseItem(this);
        this.arrived = true;
      }
    }
  }
  
  public void paint(Graphics g)
  {
    if (!this.visible) {
      return;
    }
    if (this.kind == 2)
    {
      if (this.image != null) {
        g.drawImage(this.image, this.posX, this.posY, this.anchor);
      }
    }
    else if (this.kind == 1)
    {
      g.setColor(this.color);
      drawText(g, this.posX, this.posY, this.font);
    }
    else if (this.kind == 3)
    {
      // The item under menuCursor is drawn in the bold font and another colour; the rest are drawn
      // white in their own font.
      if ((RaceGame.menuCursor == this.menuIndex) && (!this.removed))
      {
        g.setColor(16739328);
        drawText(g, this.posX, this.posY, RaceGame.fontBold);
      }
      else
      {
        g.setColor(16777215);
        drawText(g, this.posX, this.posY, this.font);
      }
    }
  }
  
  /**
   * Exceptions from setting the font or drawing are caught and printed, so the caller's paint
   * carries on.
   */
  public void drawText(Graphics g, int x, int y, Font font)
  {
    try
    {
      g.setFont(font);
      g.drawString(this.text, x, y, this.anchor);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void setType(byte newType)
  {
    this.type = newType;
  }
}
