/*
 * Menu box that slides onto the screen, reacts to keys and slides away again. An init method
 * chooses a mode and content; layout then stores the resting geometry in target and an off-screen
 * start in layout, and clearFlags copies that start into position. Each update eases position
 * toward target, handles pressed keys and scrolls content, and paintContent draws from position.
 * Confirming swaps the two arrays so the box animates back out, and shortly afterwards bit 1 is
 * cleared. showAndWait hands the box to the screen loop and returns the chosen label, or null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends Component {
   // Modes: 1 option selector, 2 list, 3 scrollable text, 4 text input, 5 two columns, 6 message, 7 mixed items.
   private int mode = 0;
   /**
    * Chooses how update moves position toward target: 1 jumps at once, 2 takes doubling steps, 3
    * eases by fractions of the remaining gap.
    */
   private int animStyle = 1;
   // Layout arrays: 0 x, 1 y, 2 width, 3 height, 4 left label x, 5 right label x, 6 icon x, 7 icon y, 8 scroll offset.
   private int[] layout = new int[9];
   /**
    * Values actually drawn this frame; update moves each entry toward the entry with the same
    * index in target.
    */
   private int[] position = new int[9];
   /**
    * Resting values that position animates toward; after confirmSelection this array holds the
    * off-screen start values instead.
    */
   private int[] target = new int[9];
   /**
    * How far the content is taller than the box, so the scroll entry at index 8 stays between
    * -scrollRange and 0; zero means there is nothing to scroll.
    */
   private int scrollRange = 0;
   /**
    * In list mode, how many pixels the selected item is wider than the box; only a positive value
    * makes the item slide sideways.
    */
   private int scrollLimit = 0;
   /**
    * Sideways offset of the selected list item; it moves by scrollSpeed pixels per update and
    * reverses at the bounds set in update.
    */
   private int scrollOffset = 0;
   private int scrollSpeed = 0;
   /**
    * Update counter, reset on open and on confirm; it drives the doubling animation, the exit
    * timeout and the bobbing of the scroll arrows.
    */
   private int animTime = 0;
   /**
    * Selected option or row in modes 1 and 2; in text input it indexes charset, where the two
    * slots after the last character both mean Del and the next two mean End.
    */
   private int cursor = 0;
   /**
    * Update count at which the exit ends; -1 means no exit is under way, and key input is ignored
    * whenever this is not negative.
    */
   private int timeout = -1;
   private String title = null;
   private Object items = null;
   private String leftLabel = null;
   private String rightLabel = null;
   /**
    * Label picked by the confirm or right key, returned by showAndWait.
    */
   private String result = null;
   /**
    * Component updated and painted underneath the box; when set, it also supplies the background.
    */
   public Component overlay = null;
   public static Sprites icon = null;
   public static Sprites scrollArrow = null;
   public int padding = 6;
   public int charWidth = 15;
   public int itemHeight = GameScreen.fontHeight(0);
   public int titleHeight = GameScreen.fontHeight(2);
   public int textColor = 16051688;
   public int labelColor = 16051688;
   public int backColor = 2252169;
   public int selectColor = 0;
   public int defaultAnimStyle = 3;
   public int confirmAnimStyle = 2;
   public boolean drawBackground = true;
   /**
    * Map pan steps used while flag 4 is set; each one flips sign when a pan leaves its axis
    * unmoved.
    */
   public int panStepX = 500;
   public int panStepY = 200;

   /**
    * Entries are Sprite objects or String arrays, as measureContentWidth and update expect. The
    * mode is set before layout because layout measures the content by mode, and clearFlags runs
    * after layout so it copies the fresh start values.
    */
   public final void initMixed(String title, Object[] items, String leftLabel, String rightLabel, boolean fitContent) {
      this.mode = 0;
      this.title = title;
      this.items = items;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.mode = 7;
      this.layout(fitContent);
      this.clearFlags();
   }

   public final void initScrollable(String title, String[] lines, String leftLabel, String rightLabel, boolean fitContent) {
      this.mode = 0;
      this.title = title;
      this.items = lines;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.mode = 3;
      this.layout(fitContent);
      this.clearFlags();
   }

   public final void initMessage(String title, String leftLabel, String rightLabel, boolean fitContent) {
      this.mode = 0;
      this.title = title;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.mode = 6;
      this.layout(fitContent);
      this.clearFlags();
   }

   /**
    * Rows are drawn by the length of the left column, so the right array must be at least as long.
    */
   public final void initTwoColumn(String title, String[] leftColumn, String[] rightColumn, String leftLabel, String rightLabel, boolean fitContent) {
      this.mode = 0;
      this.title = title;
      this.items = new String[][]{leftColumn, rightColumn};
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.mode = 5;
      this.layout(fitContent);
      this.clearFlags();
   }

   public final void initList(String title, String[] items, String leftLabel, String rightLabel, boolean fitContent) {
      this.mode = 0;
      this.title = title;
      this.items = items;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.mode = 2;
      this.layout(fitContent);
      this.clearFlags();
   }

   /**
    * The StringBuffer holds the cursor option's value text with arrows; updateArrows fills it only
    * after clearFlags has moved the cursor to the first visible option.
    */
   public final void initSelector(String title, String rightLabel, boolean fitContent) {
      this.mode = 0;
      this.title = title;
      this.items = new StringBuffer();
      this.leftLabel = GameResources.strings[20];
      this.rightLabel = rightLabel;
      this.mode = 1;
      this.layout(fitContent);
      this.clearFlags();
      this.updateArrows();
   }

   /**
    * items keeps prompt, typed text, charset and the two button labels in that order; getText,
    * handleTextInput and drawCharacterGrid read them by these indices.
    */
   public final void initTextInput(String title, String[] prompt, String defaultText, boolean fitContent) {
      this.mode = 0;
      StringBuffer text = new StringBuffer();
      String charset = GameResources.strings[0];
      String deleteLabel = "Del";
      String endLabel = "End";
      this.title = title;
      this.items = new Object[]{prompt, text, charset, deleteLabel, endLabel};
      this.leftLabel = GameResources.strings[20];
      this.rightLabel = null;
      this.mode = 4;
      this.layout(fitContent);
      this.clearFlags();
      if (defaultText != null) {
         text.append(defaultText);
         // Set after clearFlags, which resets the cursor to 0, so prefilled text starts with End
         // selected.
         this.cursor = charset.length() + 2;
      }
   }

   public final int getAvailableWidth() {
      // Leaves a 3-pixel margin plus the padding on each side, e.g. a view 176 wide with padding 6
      // gives 158.
      return GameScreen.getInstance().viewWidth - (3 + this.padding) * 2;
   }

   /**
    * Fits the box into the view less a 3-pixel margin, minus a row for the soft labels and the
    * icon height, and optionally shrinks it to the content plus padding before storing both end
    * states.
    */
   private void layout(boolean var1) {
      GameScreen var2 = GameScreen.getInstance();
      int var3 = var2.viewWidth - 6;
      int var4;
      int var5 = var4 = var2.viewHeight - 6;
      int var6 = 0;
      short var7 = 0;
      if (this.leftLabel != null || this.rightLabel != null) {
         // Reserves the label strip under the box; var4 keeps this height for centring, while var5
         // also loses the icon height below.
         var4 = var5 -= this.itemHeight + 3;
      }

      if (icon != null) {
         var7 = icon.frameSize[2];
         var6 = icon.frameSize[3] + 3;
         var5 -= var6;
      }

      int var8 = this.measureContentWidth();
      int var9 = this.measureContentHeight();
      int var10;
      if (var1) {
         var10 = var9 + this.padding * 2;
         if (var10 < var5) {
            var5 = var10;
         }

         var10 = var8 + this.padding * 2;
         if (var10 < var3) {
            var3 = var10;
         }
      }

      this.scrollRange = var9 + this.padding * 2 - var5;
      if (this.scrollRange <= 0) {
         this.scrollRange = 0;
      } else if (this.scrollRange < this.padding * 2 && var5 > this.itemHeight + this.padding * 2) {
         this.scrollRange += this.itemHeight;
         var5 -= this.itemHeight;
      }

      this.target[2] = var3;
      this.target[3] = var5;
      this.target[0] = var2.centerX - var3 / 2;
      // Centres box and icon together in the space above the label strip, with the icon directly
      // above the box.
      this.target[1] = var2.clipY + 3 + (var4 - var5 - var6) / 2 + var6;
      this.target[4] = this.leftLabel != null ? var2.clipX + 3 : 0;
      this.target[5] = this.rightLabel != null ? var2.screenWidth - 3 : 0;
      this.target[6] = var2.centerX - var7 / 2;
      this.target[7] = this.target[1] - var6;
      this.target[8] = 0;
      this.layout[0] = this.target[0];
      // Start values put the box below the screen bottom, the labels just past the left and right
      // edges and the icon above the top, so the first updates slide everything in.
      this.layout[1] = var2.screenHeight;
      this.layout[2] = this.target[2];
      this.layout[3] = this.target[3];
      this.layout[4] = this.leftLabel != null ? -GameScreen.stringWidth(this.leftLabel, 3) : 0;
      this.layout[5] = this.rightLabel != null ? var2.screenWidth + GameScreen.stringWidth(this.rightLabel, 3) : 0;
      this.layout[6] = this.target[6];
      this.layout[7] = -var6;
      this.layout[8] = 0;
   }

   /**
    * Makes the off-screen start the new target so the box slides back out; the old resting values
    * are kept in layout.
    */
   private void swapLayouts() {
      int[] previous = this.layout;
      this.layout = this.target;
      this.target = previous;
   }

   public final int getBackgroundColor() {
      return this.backColor;
   }

   /**
    * Restarts the opening animation by copying the start values into position and clearing bit 2,
    * result and the exit timeout.
    */
   public final void clearFlags() {
      this.setFlag(2, false);
      GameScreen.getInstance();
      System.arraycopy(this.layout, 0, this.position, 0, this.layout.length);
      this.result = null;
      this.animTime = 0;
      this.animStyle = this.defaultAnimStyle;
      int first = 0;
      if (this.mode == 1) {
         // Selector mode starts on the first option whose flag is set.
         while (!GameResources.optionFlags[first] && first < GameResources.optionFlags.length) {
            ++first;
         }
      }

      this.selectIndex(first);
      this.timeout = -1;
   }

   /**
    * Clears bit 1 and then yields until another thread sets bit 2; when bit 1 is already clear it
    * returns at once.
    */
   public final void close() {
      if (this.hasFlags(1)) {
         this.setFlag(1, false);

         while (!this.hasFlags(2)) {
            Thread.yield();
         }
      }
   }

   public final String showAndWait() {
      GameScreen screen = GameScreen.getInstance();
      // After the screen loop returns, bit 1 is cleared and the label stored by the key handling
      // is returned, or null.
      screen.runScreen(this, 50L);
      this.setFlag(1, false);
      return this.result;
   }

   /**
    * Starts the exit: the box heads for the off-screen values with confirmAnimStyle, and update
    * clears bit 1 once animTime passes 8, which happens in the ninth update after this one.
    */
   private void confirmSelection() {
      GameScreen.getInstance();
      this.swapLayouts();
      this.animStyle = this.confirmAnimStyle;
      this.animTime = 0;
      this.timeout = this.animTime + 8;
   }

   public final String getText() {
      if (this.mode == 4) {
         StringBuffer text = (StringBuffer)((Object[])this.items)[1];
         return text.toString();
      } else {
         throw new IllegalStateException();
      }
   }

   public final int getSelectedIndex() {
      if (this.mode != 2 && this.mode != 1) {
         throw new IllegalStateException();
      } else {
         return this.cursor;
      }
   }

   /**
    * Works out where the row lies relative to the top of the box's content and changes the scroll
    * target only if the row is outside the box; other modes just store the index.
    */
   public final void selectIndex(int index) {
      this.cursor = index;
      if (this.mode == 2 || this.mode == 1) {
         int rowY = this.position[8] + this.cursor * this.itemHeight;
         if (this.title != null) {
            rowY += this.titleHeight;
         }

         if (rowY < 0) {
            // Row above the top: scroll so it becomes the first visible row.
            this.target[8] = -(this.itemHeight * this.cursor);
            if (this.target[8] > 0) {
               this.target[8] = 0;
            }
         } else if (rowY > this.position[3] - this.itemHeight - this.padding) {
            // Row below the bottom: scroll so it sits one padding above the lower edge, never
            // scrolling past the end of the content.
            this.target[8] = this.position[3] - this.itemHeight - this.padding * 2 - this.itemHeight * this.cursor;
            if (this.title != null) {
               this.target[8] -= this.titleHeight;
            }

            if (this.target[8] < -this.scrollRange) {
               this.target[8] = -this.scrollRange;
            }
         }

         this.animStyle = 3;
         if (this.mode == 2) {
            // Positive when the item is wider than the box, which starts the sideways slide moving
            // left from the centre.
            this.scrollLimit = GameScreen.stringWidth(((String[])this.items)[this.cursor], 1) - this.target[2];
            this.scrollOffset = 0;
            this.scrollSpeed = -1;
         } else {
            this.updateArrows();
         }
      }

   }

   // Steps the cursor with wrap-around, skipping hidden options in selector mode.
   private void moveCursor(boolean var1, String[] var2) {
      // var2 supplies only the length for wrapping, e.g. with 4 entries moving forward from 3
      // gives 0 and moving back from 0 gives 3; in selector mode options whose flag is clear are
      // stepped over.
      int var3 = this.cursor;

      do {
         if (var1) {
            ++var3;
            var3 %= var2.length;
         } else if (--var3 < 0) {
            var3 = var2.length - 1;
         }
      } while (this.mode == 1 && !GameResources.optionFlags[var3]);

      this.selectIndex(var3);
   }

   /**
    * Puts "< " before and " >" after the cursor option's text when a lower or higher value is
    * valid, so the arrows show which ways the value can still change.
    */
   private void updateArrows() {
      if (this.mode == 1) {
         StringBuffer text = (StringBuffer)this.items;
         text.setLength(0);
         if (GameResources.isValidOption(this.cursor, GameResources.getOption(this.cursor) - 1)) {
            text.append("< ");
         }

         text.append(GameResources.getOptionText(this.cursor));
         if (GameResources.isValidOption(this.cursor, GameResources.getOption(this.cursor) + 1)) {
            text.append(" >");
         }

      }
   }

   /**
    * Modes 1, 4 and 5 take the full available width, lists and text their widest line, and mixed
    * content its widest sprite or line; message mode returns 0.
    */
   private int measureContentWidth() {
      int var1 = 0;
      int var2 = 0;
      int var3 = 0;
      switch(this.mode) {
      case 1:
      case 4:
      case 5:
         var3 = this.getAvailableWidth();
         break;
      case 2:
         var3 = GameScreen.maxStringWidth((String[])((String[])this.items), 1);
         break;
      case 3:
         var3 = GameScreen.maxStringWidth((String[])((String[])this.items), 0);
         break;
      case 7:
         Object[] var4 = (Object[])this.items;

         for(var1 = 0; var1 < var4.length; ++var1) {
            if (var4[var1] instanceof Sprite) {
               var2 = ((Sprite)var4[var1]).getWidth();
            } else {
               var2 = GameScreen.maxStringWidth((String[])var4[var1], 0);
            }

            if (var2 > var3) {
               var3 = var2;
            }
         }
      }

      return var3;
   }

   private int measureContentHeight() {
      int var1 = 0;
      switch(this.mode) {
      case 1:
         // Counts only options whose flag is set, matching what paintContent draws.
         for(int var4 = 0; var4 < GameResources.optionFlags.length; ++var4) {
            if (GameResources.optionFlags[var4]) {
               var1 += this.itemHeight;
            }
         }
         break;
      case 2:
         var1 += ((String[])this.items).length * this.itemHeight;
         break;
      case 3:
         var1 += ((String[])this.items).length * this.itemHeight;
         break;
      case 4:
         String[] var2;
         if ((var2 = (String[])((Object[])((Object[])this.items))[0]) != null) {
            var1 += var2.length * this.itemHeight;
            var1 += 3;
         }

         int var5 = this.getCharsPerLine();
         String var3;
         // Character grid rows with three extra slots for the Del and End labels, e.g. 40
         // characters at 10 per line give (40+3+10)/10 = 5 rows.
         int var6 = ((var3 = (String)((Object[])((Object[])this.items))[2]).length() + 3 + var5) / var5 * this.itemHeight;
         var1 += var6;
         // Gap and one row for the quoted text drawn under the grid.
         var1 += 3;
         var1 += this.itemHeight;
         break;
      case 5:
         var1 += ((String[][])((String[][])this.items))[0].length * this.itemHeight;
         break;
      case 7:
         // Mixed mode falls into the empty message case; message mode counts only the title.
         var1 += GameScreen.measureItems((Object[])((Object[])this.items), this.itemHeight);
      case 6:
      }

      if (this.title != null) {
         var1 += this.titleHeight;
      }

      return var1;
   }

   /**
    * Acts on the cursor slot: a character is appended unless the text would grow wider than the
    * available width less a sample string, Del removes the last character, and End starts the exit
    * without setting result, so the text has to be read with getText.
    */
   private void handleTextInput() {
      String charset = (String)((Object[])this.items)[2];
      StringBuffer text = (StringBuffer)((Object[])this.items)[1];
      int charCount = charset.length();
      if (this.cursor < charCount) {
         text.append(charset.charAt(this.cursor));
         int maxWidth = this.getAvailableWidth() - GameScreen.stringWidth("0. 00000", 0);
         if (GameScreen.stringWidth(text.toString(), 0) > maxWidth) {
            text.deleteCharAt(text.length() - 1);
            return;
         }
      } else if (this.cursor < charCount + 2) {
         if (text.length() > 0) {
            text.deleteCharAt(text.length() - 1);
            return;
         }
      } else if (this.cursor < charCount + 4) {
         this.confirmSelection();
      }

   }

   /**
    * Runs each frame in this order: the overlay and sprites, the list marquee, the move of
    * position toward target, key handling and the exit timeout.
    */
   public final void update() {
      GameScreen screen = GameScreen.getInstance();
      if (this.overlay != null) {
         this.overlay.update();
         // With flag 4 set the map pans behind the box; an axis that did not move has hit an edge,
         // so its step changes sign.
         if (this.hasFlags(4)) {
            int oldMapX = screen.mapX;
            int oldMapY = screen.mapY;
            screen.scrollBy(this.panStepX, this.panStepY, true);
            if (oldMapX == screen.mapX) {
               this.panStepX *= -1;
            }

            if (oldMapY == screen.mapY) {
               this.panStepY *= -1;
            }
         }
      }

      int keys;
      if (this.mode == 7) {
         Object[] entries = (Object[])this.items;

         for(int i = 0; i < entries.length; ++i) {
            if (entries[i] instanceof Sprite) {
               ((Sprite)entries[i]).update();
            }
         }
      }

      if (this.mode == 2 && this.scrollLimit > 0) {
         this.scrollOffset += this.scrollSpeed;
         int limit;
         if (this.scrollSpeed < 0) {
            // The slide bounces between minus and plus half the overflow plus padding, e.g. limit
            // 40 and padding 6 gives -26 to 26, which shows both ends of the centred item.
            limit = this.scrollLimit / -2 - this.padding;
            if (this.scrollOffset < limit) {
               this.scrollOffset = limit;
               this.scrollSpeed = -this.scrollSpeed;
            }
         } else {
            limit = this.scrollLimit / 2 + this.padding;
            if (this.scrollOffset > limit) {
               this.scrollOffset = limit;
               this.scrollSpeed = -this.scrollSpeed;
            }
         }
      }

      if (this.animTime >= 0) {
         for(int i = 0; i < this.position.length; ++i) {
            if (this.position[i] != this.target[i]) {
               int delta;
               switch(this.animStyle) {
               case 1:
                  this.position[i] = this.target[i];
                  break;
               case 2:
                  if (this.target[i] - this.position[i] < 0) {
                     // Steps are 1, 2, 4 and so on as animTime counts 1, 2, 3, so the move speeds
                     // up, snapping to the target once the next step would overshoot.
                     delta = -1 << this.animTime - 1;
                     if (delta < this.target[i] - this.position[i]) {
                        this.position[i] = this.target[i];
                     } else {
                        this.position[i] += delta;
                     }
                  } else {
                     delta = 1 << this.animTime - 1;
                     if (delta > this.target[i] - this.position[i]) {
                        this.position[i] = this.target[i];
                     } else {
                        this.position[i] += delta;
                     }
                  }
                  break;
               case 3:
                  // Eases in: a gap of 40 closes by 10, then 7, then 5; gaps of 2 or 3 are halved
                  // and a gap of 1 closes at once.
                  delta = this.target[i] - this.position[i];
                  if (delta <= 3 && delta >= -3) {
                     if (delta <= 1 && delta >= -1) {
                        this.position[i] += delta;
                     } else {
                        this.position[i] += delta / 2;
                     }
                  } else {
                     this.position[i] += delta / 4;
                  }
               }
            }
         }
      }

      // Keys are ignored while an exit is running, because timeout is then not negative.
      if ((keys = screen.keysPressedSnapshot) != 0 && this.timeout < 0) {
         String charset;
         // Mask 768 covers bits 256 and 512; message mode accepts only bit 512 here.
         if ((keys & 768) != 0) {
            switch(this.mode) {
            case 1:
               // A selector option without value text acts as a command and is passed to the
               // midlet.
               if (GameResources.getOptionText(this.cursor) == null) {
                  GameScreen.midlet.onAction(this.cursor);
               }
               break;
            case 4:
               this.handleTextInput();
               break;
            default:
               if (this.leftLabel != null && (this.mode != 6 || (keys & 512) != 0)) {
                  this.result = this.leftLabel;
                  this.confirmSelection();
               }
            }
         } else if ((keys & 1024) != 0) {
            if (this.rightLabel != null) {
               this.result = this.rightLabel;
               this.confirmSelection();
            }
         } else if ((keys & 64) != 0) {
            switch(this.mode) {
            case 1:
               this.moveCursor(true, GameResources.optionNames);
               break;
            case 2:
               this.moveCursor(true, (String[])this.items);
               break;
            case 3:
            case 5:
            case 7:
               if (this.scrollRange > 0) {
                  // Pages by the box's inner height less one row so a row stays in view, e.g.
                  // height 120, padding 6 and row 12 give 96, clamped to the end of the content.
                  this.target[8] -= this.position[3] - this.padding * 2 - this.itemHeight;
                  if (this.target[8] < -this.scrollRange) {
                     this.target[8] = -this.scrollRange;
                  }

                  this.animStyle = 3;
               }
               break;
            case 4:
               charset = (String)((Object[])this.items)[2];
               int rowLength = (this.position[2] - this.padding * 2) / this.charWidth;
               this.cursor += rowLength;
               // Moves a whole grid row forward, stopping on the last End slot.
               if (this.cursor > charset.length() + 3) {
                  this.cursor = charset.length() + 3;
               }
            }
         } else if ((keys & 2) != 0) {
            switch(this.mode) {
            case 1:
               this.moveCursor(false, GameResources.optionNames);
               break;
            case 2:
               this.moveCursor(false, (String[])this.items);
               break;
            case 3:
            case 5:
            case 7:
               this.target[8] += this.position[3] - this.padding * 2 - this.itemHeight;
               if (this.target[8] > 0) {
                  this.target[8] = 0;
               }

               this.animStyle = 3;
               break;
            case 4:
               int rowLength = (this.position[2] - this.padding * 2) / this.charWidth;
               this.cursor -= rowLength;
               if (this.cursor < 0) {
                  this.cursor = 0;
               }
            }
         } else if ((keys & 4) != 0) {
            switch(this.mode) {
            case 1:
               if (GameResources.setOption(this.cursor, (byte)(GameResources.getOption(this.cursor) - 1))) {
                  this.updateArrows();
                  GameScreen.midlet.onAction(this.cursor);
               }
               break;
            case 4:
               charset = (String)((Object[])this.items)[2];
               int charCount = charset.length();
               // Moving back: the first character wraps to End, Del goes to the last character and
               // End goes to Del.
               if (this.cursor == 0) {
                  this.cursor = charCount + 2;
               } else if (this.cursor < charCount && this.cursor > 0) {
                  --this.cursor;
               } else if (this.cursor < charCount + 2) {
                  this.cursor = charCount - 1;
               } else {
                  this.cursor = charCount;
               }
            }
         } else if ((keys & 32) != 0) {
            switch(this.mode) {
            case 1:
               if (GameResources.setOption(this.cursor, (byte)(GameResources.getOption(this.cursor) + 1))) {
                  this.updateArrows();
                  GameScreen.midlet.onAction(this.cursor);
               }
               break;
            case 4:
               charset = (String)((Object[])this.items)[2];
               int charCount = charset.length();
               // Moving on: the last character leads to Del, Del to End and End wraps to the first
               // character, e.g. with 40 characters 39, 40, 42, 0.
               if (this.cursor < charCount) {
                  ++this.cursor;
               } else if (this.cursor < charCount + 2) {
                  this.cursor = charCount + 2;
               } else if (this.cursor >= charCount + 2) {
                  this.cursor = 0;
               }
            }
         }
      }

      // timeout stays -1 until confirmSelection sets it, so this only fires during an exit.
      if (this.timeout > 0 && this.animTime > this.timeout) {
         this.setFlag(1, false);
      }

      ++this.animTime;
   }

   private int getCharsPerLine() {
      int count;
      // At least one, so measureContentHeight never divides by zero.
      if ((count = this.getAvailableWidth() / this.charWidth) <= 0) {
         count = 1;
      }

      return count;
   }

   /**
    * Lays charset out in rows of getCharsPerLine cells centred on centerX, then the Del and End
    * labels, and returns the y just below the label row.
    */
   public final int drawCharacterGrid(Graphics g, int centerX, int y) {
      GameScreen screen = GameScreen.getInstance();
      String charset = (String)((Object[])this.items)[2];
      String deleteLabel = (String)((Object[])this.items)[3];
      String endLabel = (String)((Object[])this.items)[4];
      int charCount = charset.length();
      int color = g.getColor();
      screen.setFontIndex(g, 0);
      int perLine = this.getCharsPerLine();
      int rowStart = centerX - perLine * this.charWidth / 2;
      rowStart += 4;
      int charX = rowStart + 1;
      int charY = y + 1;

      // First pass draws the shadow offset by one pixel, second pass the text itself.
      for(int pass = 0; pass < 2; ++pass) {
         if (pass == 0) {
            g.setColor(this.selectColor);
         } else {
            g.setColor(color);
            charX = rowStart;
            charY = y;
         }

         int leftInRow = perLine;

         for(int i = 0; i < charCount; ++i) {
            screen.drawChar(g, i == this.cursor ? 1 : 0, charset.charAt(i), charX, charY, 0);
            if (--leftInRow == 0) {
               charX = rowStart;
               leftInRow = perLine;
               if (pass == 0) {
                  // The shadow pass keeps its one-pixel offset on each new row.
                  ++charX;
               }

               charY += this.itemHeight;
            } else {
               charX += this.charWidth;
            }
         }

         // Fewer than three free cells in the last row moves the labels to a new row; a row that
         // filled exactly has already wrapped.
         if (leftInRow < 3) {
            charX = rowStart;
            charY += this.itemHeight;
         }

         // Both Del slots highlight this label and both End slots the next one, which is drawn 22
         // pixels further right.
         screen.drawText(g, this.cursor != charCount && this.cursor != charCount + 1 ? 0 : 1, deleteLabel, charX, charY, 0);
         charX += 22;
         screen.drawText(g, this.cursor != charCount + 2 && this.cursor != charCount + 3 ? 0 : 1, endLabel, charX, charY, 0);
      }

      return charY + this.itemHeight;
   }

   public final void paintBackground(Graphics g) {
      GameScreen screen = GameScreen.getInstance();
      if (this.overlay != null) {
         // The overlay paints the background when one is set; otherwise the screen is filled.
         this.overlay.paintBackground(g);
      } else {
         screen.fillScreen(g, 0);
      }

   }

   public final void paintContent(Graphics var1) {
      GameScreen var2 = GameScreen.getInstance();
      if (this.overlay != null) {
         this.overlay.paintContent(var1);
      }

      if (icon != null) {
         icon.drawFrame(var1, this.position[6], this.position[7], 1, false);
      }

      var1.setColor(this.labelColor);
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT in MIDP Graphics; in selector mode the
      // left label is hidden while the cursor option has an optionValues entry.
      if (this.leftLabel != null && this.leftLabel.length() > 0 && (this.mode != 1 || GameResources.optionValues[this.cursor] == null)) {
         var2.drawTextOutlined(var1, 3, this.leftLabel, this.position[4], var2.screenHeight - 3, 36, this.selectColor);
      }

      if (this.rightLabel != null && this.rightLabel.length() > 0) {
         var2.drawTextOutlined(var1, 3, this.rightLabel, this.position[5], var2.screenHeight - 3, 40, this.selectColor);
      }

      var1.setColor(this.textColor);
      int var3 = this.position[0] + this.position[2] / 2;
      int var4 = this.position[1];
      // Message mode draws only the title, with no box and no content.
      if (this.mode == 6) {
         if (this.title != null) {
            var2.drawTextOutlined(var1, 3, this.title, var3, var4, 17, this.selectColor);
         }
      } else {
         if (this.drawBackground) {
            var1.setColor(this.backColor);
            var1.fillRect(this.position[0], this.position[1], this.position[2], this.position[3]);
            var1.setColor(this.textColor);
            var1.drawRect(this.position[0], this.position[1], this.position[2] - 1, this.position[3] - 1);
         }

         int var5 = var1.getClipX();
         int var6 = var1.getClipY();
         int var7 = var1.getClipWidth();
         int var8 = var1.getClipHeight();
         // Content is clipped to the inside of the border. The saved clip is restored before
         // the arrows are drawn.
         var1.clipRect(this.position[0] + 1, this.position[1] + 1, this.position[2] - 2, this.position[3] - 2);
         // Content starts one padding below the box top, shifted by the scroll offset at index 8.
         int var9 = var4 + (this.padding + this.position[8]);
         if (this.title != null) {
            if (this.mode != 3 && this.mode != 5 && this.mode != 7) {
               var2.drawTextOutlined(var1, 2, this.title, var3, var9, 17, this.selectColor);
            } else {
               var2.drawTextFadedOutlined(var1, 2, this.title, var3, var9, 17, this.titleHeight, this.selectColor, this.position[1], this.position[1] + this.position[3], 30, this.backColor);
            }

            var9 += this.titleHeight;
         }

         String var10;
         int var11;
         switch(this.mode) {
         case 1:
            for(var11 = 0; var11 < GameResources.optionNames.length; ++var11) {
               if (GameResources.optionFlags[var11]) {
                  var2.drawTextOutlined(var1, var11 == this.cursor ? 1 : 0, GameResources.optionNames[var11], this.position[0] + this.padding, var9, 20, this.selectColor);
                  if ((var10 = GameResources.getOptionText(var11)) != null) {
                     if (var11 == this.cursor) {
                        // The cursor row shows the arrow-decorated text kept in items instead of
                        // the plain value.
                        var2.drawTextOutlined(var1, 0, ((StringBuffer)this.items).toString(), this.position[0] + this.position[2] - this.padding, var9, 24, this.selectColor);
                     } else {
                        var2.drawTextOutlined(var1, 0, var10, this.position[0] + this.position[2] - this.padding, var9, 24, this.selectColor);
                     }
                  }

                  var9 += this.itemHeight;
               }
            }
            break;
         case 2:
            for(var11 = 0; var11 < ((String[])this.items).length; ++var11) {
               if (var11 == this.cursor) {
                  // Only the selected item uses font 1 and the sideways offset.
                  var2.drawTextOutlined(var1, 1, ((String[])this.items)[var11], var3 + this.scrollOffset, var9, 17, this.selectColor);
               } else {
                  var2.drawTextOutlined(var1, 0, ((String[])this.items)[var11], var3, var9, 17, this.selectColor);
               }

               var9 += this.itemHeight;
            }
            break;
         case 3:
            if (this.items != null) {
               var2.drawLinesFadedOutlined(var1, 0, (String[])this.items, this.position[0] + this.padding, var9, 20, this.itemHeight, this.selectColor, this.position[1], this.position[1] + this.position[3], 30, this.backColor);
            }
            break;
         case 4:
            String[] var15;
            if ((var15 = (String[])((Object[])((Object[])this.items))[0]) != null) {
               var9 = var2.drawLinesOutlined(var1, 0, var15, this.position[0] + this.padding, var9, 20, this.itemHeight, this.selectColor);
               var9 += 3;
            }

            var9 = this.drawCharacterGrid(var1, var3, var9);
            var9 += 3;
            StringBuffer var12 = (StringBuffer)((Object[])((Object[])this.items))[1];
            // The typed text is shown in quotes under the grid.
            var2.drawTextOutlined(var1, 0, (new StringBuffer("\"")).append(var12).append("\"").toString(), var3, var9, 17, this.selectColor);
            break;
         case 5:
            String[] var13 = ((String[][])((String[][])this.items))[0];
            String[] var14 = ((String[][])((String[][])this.items))[1];

            for(var11 = 0; var11 < var13.length; ++var11) {
               var2.drawTextFadedOutlined(var1, 0, var13[var11], this.position[0] + this.padding, var9, 20, this.itemHeight, this.selectColor, this.position[1], this.position[1] + this.position[3], 30, this.backColor);
               // Anchor 24 is TOP|RIGHT, so the right column lines up against the inner right
               // edge.
               var2.drawTextFadedOutlined(var1, 0, var14[var11], this.position[0] + this.position[2] - this.padding, var9, 24, this.itemHeight, this.selectColor, this.position[1], this.position[1] + this.position[3], 30, this.backColor);
               var9 += this.itemHeight;
            }
            break;
         case 7:
            if (this.items != null) {
               var2.drawItems(var1, 0, (Object[])this.items, this.position[0] + this.padding, var9, 20, this.itemHeight, this.selectColor, this.position[1], this.position[1] + this.position[3], 30, this.backColor);
            }
         }

         // Restoring the clip lets the arrows overhang the border.
         var1.setClip(var5, var6, var7, var8);
         if (scrollArrow != null) {
            // Frame 2 shows when content is scrolled away from the top and frame 1 when more lies
            // below; both sit at the bottom-right corner and bob one pixel every five updates in
            // opposite directions.
            if (this.position[8] < 0) {
               scrollArrow.drawFrame(var1, this.position[0] + this.position[2] - scrollArrow.frameSize[2] / 2, this.position[1] + this.position[3] - scrollArrow.frameSize[3] / 2 + -(this.animTime / 5) % 2, 2, false);
            }

            if (this.position[8] > -this.scrollRange) {
               scrollArrow.drawFrame(var1, this.position[0] + this.position[2] - scrollArrow.frameSize[2] / 2, this.position[1] + this.position[3] - scrollArrow.frameSize[3] / 2 + this.animTime / 5 % 2, 1, false);
            }
         }

      }
   }

   public final boolean isScrollable() {
      return this.scrollRange != 0;
   }
}
