package app.game2;

import app.game.gfx.SpriteDraw;
import app.effect.Hero;
import app.item.Equipment;
import app.item.Item;
import app.game.map.MapView;
import app.game.DialogManager;
import app.game.TextPager;
import javax.microedition.lcdui.Graphics;

public final class GameHost
{
  private static long elapsedMillis = 0L;
  public GameScreen assets;
  public static int[] keyCodesB = { -1, -1, -1, -1, -1, -1 };
  public static MapView activeState;
  public int[] chapterStates;
  public Hero player;
  public HudPainter panel;
  private int blinkTick;
  private int pageOffset2;
  private int scrollOffset;
  private int originX;
  private int originY;
  private boolean buyMode;
  private int buyCount;
  private int[] colors;
  private String[] labels;
  private int packedLabels;
  private int labelCount;
  private static IntList lifetimes;
  private static IntList xs;
  private static IntList ys;
  private static IntList offsets;
  private static IntList messages;
  public IntList[] buttons2;
  public boolean dirty2;
  public final int[][] layout;
  public Item[] items;
  public int[] counts;
  public boolean[] unlocked;

  private void drawShop(Graphics g){
	    resetTimers();
	    updateMessageTimers();

	    panel.drawBox(g, 120, 50, 150, 24, true);
	    panel.drawSliderPanel(g, 120, 90, 180, 160);

	    HudPainter.drawIndicator(g, this.originX + 50, this.originY + (this.pageOffset2 -
	      this.scrollOffset) * 25 + 5, 10);

	    // Four rows are visible, 25 px apart, starting at scrollOffset.
	    for (int i = this.scrollOffset; i < this.scrollOffset + 4; i++)
	    {
	      g.drawImage(HudPainter.sheet.getImage(14), 
	        this.originX - 5 - 15, this.originY + (i - this.scrollOffset) * 25 - 3, 17);
	      if ((i % 6 == 0) && (i / 6 > 2))
	      {
	        if (i / 6 < 7)
	        {
	          SpriteDraw.draw(HudPainter.sheet.getImage(19), 
	            this.originX - 5 - 15, this.originY + (i - this.scrollOffset) * 25 - 3, 126, 0, 21, 21, 17);
	        }
	        else {
	          SpriteDraw.draw(HudPainter.sheet.getImage(19), 
	            this.originX - 5 - 15, this.originY + (i - this.scrollOffset) * 25 - 3, 147, 0, 21, 21, 17);
	        }
	      }
	      else
	      {
	        SpriteDraw.draw(HudPainter.sheet.getImage(16), 
	          this.originX - 5 - 15, this.originY + (i - this.scrollOffset) * 25 - 3, i % 6 * 22, 0, 22, 22, 
	          17);
	      }

	      if (i == this.pageOffset2)
	      {
	        // blinkTick / 2 % 2 flips between 0 and 1 every two frames, swapping images 31 and 32
	        // and bobbing the title by one pixel.
	        g.drawImage(HudPainter.sheet.getImage(31 + this.blinkTick / 2 % 2), 
	          this.originX - 5 - 15, this.originY + (i - this.scrollOffset) * 25 - 3 - 5, 17);
	        g.setColor(this.colors[(i / 6)]);
	        g.drawString(GameScreen.imageA.getLine(i % 6 * 10 + i / 6), 120, 51 - this.blinkTick / 2 % 2, 17);
	      }
	      g.setColor(this.colors[(i / 6)]);
	      g.drawString(new StringBuffer().append("").append(getDelay(i)).toString(), 
	        this.originX + 5 + 10, this.originY + (i - this.scrollOffset) * 25, 20);
	    }

	    g.setColor(12841471);
	    TextPager.drawScrollBar(200, this.originY - 3, this.scrollOffset, 4, GameScreen.imageA.lineCount, 
	      8, 100);

	    HudPainter.drawRectFrame(g, 38, this.originY + 100, 164, 46);

	    MazeGame.drawWrappedText(g, "\u5c5e\u6027\u672a\u77e5", 45, this.originY + 100 + 5, 9);
	    MazeGame.drawWrappedText(g, new StringBuffer().append("\u88c5\u5907\u7b49\u7ea7").append(this.pageOffset2 / 6 * 10).append("\u7ea7")
	      .toString(), 45, this.originY + 100 + 5 + 18, 9);

	    SpriteDraw.draw(HudPainter.sheet.getImage(19), 55, this.originY + 100 + 5 + 60, 504, 0, 21, 20, 3);
	    HudPainter.drawImageNumber(HudPainter.sheet.getImage(21), 75, this.originY + 100 + 5 + 60, this.player.getGold(), 
	      6, 12);

	    if (this.buyMode)
	    {
	      int price = getDelay(this.pageOffset2);
	      int totalPrice = price * this.buyCount;
	      this.panel.drawBox(g, 120, 113 + 20, GameScreen.getSampleWidth() * 10, 72, true);
	      g.setColor(16514217);
	      g.drawString("\u8d2d\u4e70\u6570\u91cf:", 120 - GameScreen.getSampleWidth() * 5, 122 + 20, 20);
	      g.drawString(new StringBuffer().append("\u82b1\u8d39:").append(totalPrice).toString(), 
	        120 - GameScreen.getSampleWidth() * 5, 143 + 20, 20);
	      g.setColor(16417090);
	      g.drawString(new StringBuffer().append("").append(this.buyCount).toString(), 
	        60 + g.getFont().stringWidth("\u8d2d\u4e70\u6570\u91cf:") + 20, 122 + 20, 20);
	      HudPainter.drawCursor(60 + g.getFont().stringWidth("\u8d2d\u4e70\u6570\u91cf:") + 
	        g.getFont().stringWidth(new StringBuffer().append("").append(this.buyCount).toString()) / 2 + 20, 
	        124 + 20, 
	        g.getFont().stringWidth(new StringBuffer().append("").append(this.buyCount).toString()) + 20);
	      this.blinkTick += 1;
	      // Masking to 4095 keeps the counter bounded. Because 4096 is a multiple of 4, the blink
	      // phase does not jump when it wraps.
	      this.blinkTick &= 4095;

	      switch (MazeGame.pickValue())
	      {
	      case -7:
	        this.buyMode = false;
	        break;
	      case -6:
	      case -5:
	      // 50, 52, 53, 54 and 56 are the Canvas key codes for the numeric keys 2, 4, 5, 6 and 8.
	      case 53:
	        if (totalPrice <= this.player.getGold())
	        {
	          // buyCount is still 0 on the first frame after entering buy mode, so confirming then
	          // buys nothing and only closes the prompt.
	          if (totalPrice > 0)
	          {
	            int position = this.pageOffset2;
	            byte kind = 0;
	            // The equipment kind is the slot plus one, 1 to 6.
	            switch (position % 6)
	            {
	            case 0:
	              kind = 1;
	              break;
	            case 1:
	              kind = 2;
	              break;
	            case 2:
	              kind = 3;
	              break;
	            case 3:
	              kind = 4;
	              break;
	            case 4:
	              kind = 5;
	              break;
	            case 5:
	              kind = 6;
	              break;
	            }
	            onItemGained(new Equipment(kind, 0, position / 6), this.buyCount, false);
	            this.player.spendGold(totalPrice);
	            DialogManager.show("\u8d2d\u4e70\u6210\u529f\uff01", 10);
	          }
	        } else {
	          DialogManager.show("\u91d1\u94b1\u4e0d\u8db3\uff01", 10);
	        }this.buyMode = false;
	        this.buyCount = 0;
	        break;
	      case -4:
	      case 54:
	        this.buyCount += 1;
	        break;
	      case -3:
	      case 52:
	        this.buyCount -= 1;
	      }

	      // The count never stays below 1 after input is handled, so decrementing from 1 has no
	      // effect.
	      if (this.buyCount < 1) {
	        this.buyCount = 1;
	      }
	      return;
	    }

	    DialogManager.paint(g);
	    // Shop input is ignored while a dialog is showing.
	    if (DialogManager.isActive()) {
	      return;
	    }
	    switch (MazeGame.pickValue())
	    {
	    case -7:
	      setMode(1, true);
	      break;
	    case -5:
	    case 53:
	      this.buyMode = true;
	      this.buyCount = 0;
	      break;
	    case -1:
	    case 50:
	      this.pageOffset2 -= 1;
	      if (this.pageOffset2 - this.scrollOffset < 0) {
	        this.scrollOffset -= 1;
	      }
	      break;
	    case -2:
	    case 56:
	      this.pageOffset2 += 1;
	      if (this.pageOffset2 - this.scrollOffset > 3) {
	        this.scrollOffset += 1;
	      }
	      break;
	    }

	    // Moving past either end wraps the selection around, and the window jumps so the selection
	    // stays visible.
	    if (this.pageOffset2 < 0) {
	      this.pageOffset2 = (GameScreen.imageA.lineCount - 1);
	      this.scrollOffset = (this.pageOffset2 - 3);
	    }
	    else if (this.pageOffset2 > GameScreen.imageA.lineCount - 1) {
	      this.pageOffset2 = 0;
	      this.scrollOffset = 0;
	    }

	    // The window always holds four whole rows inside 0 to lineCount - 4.
	    if (this.scrollOffset > GameScreen.imageA.lineCount - 4) {
	      this.scrollOffset = (GameScreen.imageA.lineCount - 4);
	    }
	    else if (this.scrollOffset < 0) {
	      this.scrollOffset = 0;
	    }

	    this.blinkTick += 1;
	    this.blinkTick &= 4095;
	  }
  /**
   * Any stat not listed here reuses the packedLabels and labelCount left by the previous call.
   */
  private String[] labelsFor(int stat){
	  switch (stat) {
	  case 31:
	  case 33:
	  case 34:
	  case 36:
	  case 37:
	  case 38:
	  case 39:
	    // 1040 is 0x410, giving labels 0, 1 and 4.
	    this.packedLabels = 1040;
	    this.labelCount = 3;
	    break;
	  case 32:
	    this.packedLabels = 275728;
	    this.labelCount = 5;
	    break;
	  case 35:
	    // 16912 is 0x4210, giving labels 0, 1, 2 and 4.
	    this.packedLabels = 16912;
	    this.labelCount = 4;
	    break;
	  }

	  // each 4-bit group of packedLabels is an index into labels
	  String[] result = new String[labelCount];
	  for (int i = 0; i < labelCount; i++) {
	    // Each 4-bit group of packedLabels, lowest first, indexes labels. For example, 275728 is
	    // 0x43510, giving labels 0, 1, 5, 3 and 4.
	    result[i] = this.labels[(this.packedLabels >> i * 4 & 0xF)];
	  }
	  return result;
	}
	/**
	 * Matching is by type and subtype across all stacks. It returns true as soon as the running
	 * total reaches count, and false if no matching stack with a positive count exists, even when
	 * count is 0.
	 */
	private boolean hasEnough(Item item, int count)
	  {
	    int nonArmorCount = 0;
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getType() == item.getType()) && 
	        (this.items[i].getSubtype() == item.getSubtype()))
	      {
	        nonArmorCount += this.counts[i];
	        if (nonArmorCount >= count) return true;
	      }
	    return false;
	  }

	  public final int countOf(Item template)
	  {
	    int count = 0;
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getType() == template.getType()) && 
	        (this.items[i].getSubtype() == template.getSubtype()))
	        count += this.counts[i];
	    return count;
	  }

	  /**
	   * Stacks are consumed in array order. A stack that is used up exactly, or is smaller than
	   * what remains to take, is disposed and cleared. If the matching stacks hold less than
	   * count, all of them are removed.
	   */
	  public final void removeItem(Item template, int count)
	  {
	    int nonArmorRemoved = 0;
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getType() == template.getType()) && 
	        (this.items[i].getSubtype() == template.getSubtype()))
	        if (this.counts[i] > count - nonArmorRemoved)
	        {
	          this.counts[i] -= count - nonArmorRemoved;
	          return;
	        }
	        else
	        {
	          nonArmorRemoved += this.counts[i];
	          this.items[i].dispose();
	          this.items[i] = null;
	          this.counts[i] = 0;
	        }
	  }

	  private boolean hasItem(Item item)
	  {
	    for (int i = 0; i < this.items.length; i++)
	      if ((this.items[i] != null) && (this.counts[i] > 0) && (this.items[i].getType() == item.getType()) && 
	        (this.items[i].getSubtype() == item.getSubtype()))
	        return true;
	    return false;
	  }

	  // queues a floating text at the given map position
	  public static void addMessage(String text, int destX, int destY, int type)
	  {
	    if (messages == null)
	    {
	      messages = new IntList();
	      lifetimes = new IntList();
	      xs = new IntList();
	      ys = new IntList();
	      offsets = new IntList();
	    }
	    messages.addObject((Object) text);
	    lifetimes.addInt(0);
	    xs.addInt(destX);
	    ys.addInt(destY);
	    offsets.addInt(type);
	  }

	  // draws the floating texts, moves them upwards and drops the expired ones
	  private static void updateMessages() {
	    if (messages == null) {
	      return;
	    }
	    for (int i = 0; i < messages.size(); i++) {
	      MazeGame.drawOutlinedString(messages.objectAt(i), 
	        0, offsets.intAt(i), 
	        MapView.screenX(xs.intAt(i)), MapView.screenY(ys.intAt(i)), 33);

	      // For the first 15 ticks a message rises by a scaled step, then by 2 per tick until tick
	      // 30. It is removed once its lifetime exceeds 24.
	      if (lifetimes.intAt(i) < 15)
	      {
	        ys.setInt(ys.intAt(i) - MazeGame.scaleClamp(25, 40, lifetimes.intAt(i)), i);
	        if (lifetimes.intAt(i) < 7)
	        {
	          lifetimes.setInt(lifetimes.intAt(i) + 1, i);
	          return;
	        }
	      }
	      else if (lifetimes.intAt(i) < 30)
	      {
	        ys.setInt(ys.intAt(i) - 2, i);
	      }
	      lifetimes.setInt(lifetimes.intAt(i) + 1, i);
	      if (lifetimes.intAt(i) > 24)
	      {
	        messages.removeAt(i);
	        lifetimes.removeAt(i);
	        xs.removeAt(i);
	        ys.removeAt(i);
	        offsets.removeAt(i);
	      }
	    }
	  }
}
