/*
 * Runs the game's single full-screen canvas: the frame loop, the camera, key input and the shared
 * text, bar and transition drawing. runScreen loops latchKeys, updateFrame and waitFrame.
 * waitFrame sets repaintPending, asks for a repaint and yields until paint clears the flag, so the
 * game thread and the paint thread take turns each frame. Key callbacks fill bitmasks under the
 * object lock, and latchKeys copies them into per-frame snapshots. The viewport is kept in map
 * units with 9 fractional bits, with whole-unit tile edges beside it; setFocusTarget sets the
 * bounds that scrollBy clamps the viewport to.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import framework.Core;

public final class GameScreen extends GameCanvas {
       /**
        * Shared four-slot bounds array; Java fills it with zeros, and nothing in this class writes
        * to it.
        */
       public static final short[] emptyBounds = new short[4];
       /**
        * Index of the font last set on the Graphics. -1 makes the next setFontIndex call setFont
        * whatever index it gets; paint resets it to -1 at the start of each frame.
        */
       private int fontIndex      = -1;
       /**
        * Indexed like fonts. A true entry makes drawText and drawChar draw a rectangle around the
        * text and makes maxStringWidth add 4 pixels; only index 1 is set.
        */
       private static final boolean[] fontShadow = {
              false,
              true,
              false,
              false
       };
       /**
        * Fonts chosen by every font index parameter in this class. 32 is Font.FACE_PROPORTIONAL
        * and 8 is Font.SIZE_SMALL, so index 0 is plain small proportional.
        */
       private static Font[] fonts = new Font[] {
              Font.getFont(32, 0, 8), 
              Font.getFont(32, Font.STYLE_BOLD, Font.SIZE_SMALL), 
              Font.getFont(32, Font.STYLE_BOLD | Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM), 
              Font.getFont(32, Font.STYLE_BOLD, Font.SIZE_SMALL)
       };
       /**
        * Singleton created lazily by getInstance and cleared by release.
        */
       private static GameScreen instance    = null;
       /**
        * Must be set before the first getInstance, because Display.getDisplay(midlet) is called
        * there and in showError and shake.
        */
       public static HugoEvilMirror midlet;
       /**
        * Half of the screen size, set by resetLayout; the title, the progress bar and transitions
        * are centred on it.
        */
       public int centerX         = 0;
       public int centerY         = 0;
       /**
        * Top-left corner of the view inside paint, after the centring translate; resetLayout sets
        * it to 0,0.
        */
       public int clipX           = 0;
       public int clipY           = 0;
       /**
        * Canvas size in pixels as read by resetLayout; paint centres a view of viewWidth by
        * viewHeight inside the canvas.
        */
       public int screenWidth     = 0;
       public int screenHeight    = 0;
       public int viewWidth       = 0;
       public int viewHeight      = 0;
       /**
        * Camera viewport in map units with 9 fractional bits. mapRight and mapBottom are always
        * kept equal to mapX + mapWidth and mapY + mapHeight by setViewport and scrollBy.
        */
       public int mapX            = 0;
       public int mapY            = 0;
       public int mapWidth        = 0;
       public int mapHeight       = 0;
       public int mapRight        = 0;
       public int mapBottom       = 0;
       /**
        * Centre of the viewport in map units; updateFrame moves it toward the target's centre.
        */
       public int focusX          = 0;
       public int focusY          = 0;
       /**
        * Viewport edges shifted right by 9 bits; drawView translates and clips with them, and
        * hitBox tests against them.
        */
       public int tileLeft        = 0;
       public int tileTop         = 0;
       public int tileRight       = 0;
       public int tileBottom      = 0;
       /**
        * Sprite the camera follows in updateFrame; null leaves the camera still.
        */
       public Sprite target         = null;
       /**
        * Multiplier applied to the camera distance after it is divided by 255 in updateFrame.
        */
       public int scrollSpeed     = 42;
       /**
        * Rectangle of the focus level in map units; scrollBy keeps the viewport inside it, and
        * overlapsView tests against it.
        */
       public int boundLeft       = 0;
       public int boundTop        = 0;
       public int boundRight      = 0;
       public int boundBottom     = 0;
       public int contentWidth    = 0;
       public int contentHeight   = 0;
       public Level focusTarget = null;
       /**
        * -1 hides the progress bar; any value of 0 or more makes paint draw the bar and the
        * message.
        */
       public int stepPercent     = -1;
       private String message       = null;
       /**
        * Denominator of the bar percentage; it starts at 1 so the division in paint is defined
        * before showMessage is called.
        */
       private int progressMax     = 1;
       private int progressValue   = 0;
       /**
        * Component driven by runScreen; runScreen restores the previous one when a nested run
        * ends.
        */
       private Component screen          = null;
       private long frameDelay;
       /**
        * keysHeld collects bits while keys are down. keysReleased holds releases that are applied
        * only at the next latch. keysPressed collects presses since the last latch. All three are
        * written by the key callbacks and read by latchKeys under the object lock.
        */
       private int keysHeld       = 0;
       private int keysReleased   = 0;
       private int keysPressed    = 0;
       /**
        * Per-frame copies made by latchKeys; game code reads these rather than the live masks.
        */
       public int keysDownSnapshot    = 0;
       public int keysPressedSnapshot = 0;
       /**
        * Typed characters waiting for '#'; entries past the twelfth are dropped.
        */
       private char[] textBuffer    = new char[12];
       private int textLength    = 0;
       /**
        * Set to the typed text when '#' is pressed; it keeps that value until a caller changes it.
        */
       public String enteredText     = null;
       /**
        * Volatile because the game thread spins on it in waitFrame while paint clears it on the
        * paint thread.
        */
       public volatile boolean repaintPending = false;
       /**
        * Frames of screen shake left; -1 means no shake and no vibration to stop.
        */
       private int shakeTimer     = -1;
       /**
        * While true, paint draws only the title texts and updateFrame waits for a key in mask
        * 0x700.
        */
       private boolean showingTitle  = false;
       /**
        * Makes the next paint fill the whole canvas, including the margins around the centred
        * view.
        */
       public boolean needsBackground = true;
       /**
        * Transition window as {left inset, top inset, width, height} relative to the view; null
        * means no transition is drawn.
        */
       private int[] transition      = null;
       private int transitionColor   = 0;
       /**
        * True only while startTransition runs its blocking closing loop; it stops paint from
        * drawing content and stops updateFrame from opening the window.
        */
       private boolean transitionActive = false;
       /**
        * Per-frame change of the window; it grows by 4 each frame, so the window speeds up.
        */
       private int transitionStep    = 0;
       private String transitionText    = null;
       /**
        * Shared source for randomInt, used for shake offsets.
        */
       private static Random random     = new Random();  
       
       private GameScreen() {
              // false means keys are still delivered to keyPressed and keyReleased rather than
              // only to getKeyStates.
              super(false);
       }
       
       public static final GameScreen getInstance() {
              if (instance == null) {
                     // Full-screen mode is set and the canvas is made current before resetLayout
                     // reads getWidth and getHeight, so the layout uses the size of the shown
                     // canvas.
                     instance = new GameScreen();
                     Display display = Display.getDisplay(midlet);
                     instance.setFullScreenMode(true);
                     Core.setCurrent(display, instance);
                     // Busy-waits with yields until the display reports this canvas as current.
                     while (Core.getCurrent(display) != instance) {
                            Thread.yield();
                     }
                     instance.resetLayout();
                     // Display.vibrate returns false when the vibrator cannot be controlled, and
                     // then option flag 2 is cleared; a duration of 0 also stops any vibration.
                     if (!display.vibrate(0)) {
                            GameResources.optionFlags[2] = false;
                     }
              }
              return instance;
       }
       
       public static final void release() {
              if (instance != null) {
                     // Closes the running component first, then clears the display and drops the
                     // singleton, so the next getInstance builds a new canvas.
                     if (instance.screen != null) {
                            instance.screen.close();
                            instance.screen = null;
                     }
                     Core.setCurrent(Display.getDisplay(midlet), null);
                     instance = null;
              }
       }

       public final void hideNotify() {
              Component active;
              // When the canvas is hidden and a PlayScreen instance exists without flag 32, flag
              // 16 is set on it.
              if ((active = PlayScreen.getInstance()) != null && !active.hasFlags(32)) {
                     active.setFlag(16, true);
              }
              super.hideNotify();
       }
       
       /**
        * Coming back on screen makes paint() redraw the margins around the view and shows the
        * pause/title screen.
        */
       public final void showNotify() {
              // Without this, the margins painted before the canvas was hidden would not be
              // refilled.
              needsBackground = true;
              showingTitle = true;
              super.showNotify();
       }
       
       public final void runScreen(final Component screen, long frameDelayMillis) {
              // This first latch throws away presses made before the run, so they do not reach the
              // new component's first frame.
              latchKeys();
              Component previousScreen = this.screen;
              this.screen = screen;
              frameDelay = frameDelayMillis;
              // Flag 1 keeps the loop going; the loop ends only once it is cleared, and flag 2 is
              // then set to mark the end.
              screen.setFlag(1, true);
              while (screen.hasFlags(1)) {
                     latchKeys();
                     updateFrame();
                     waitFrame();
              }
              screen.setFlag(2, true);
              // Restoring the caller's component lets a component call runScreen from its own
              // update and resume once the nested run ends.
              this.screen = previousScreen;
       }
       
       public final void setFontIndex(final Graphics graphics, int index) {
              // Skips setFont when the index has not changed; paint resets the cache each frame
              // because the Graphics may be a different object.
              if (index != fontIndex) {
                     fontIndex = index;
                     graphics.setFont(fonts[index]);
              }
       }
       
       public static final int stringWidth(final String text, int index) {
              // Measures without setting a font, so it can be called outside paint.
              return fonts[index].stringWidth(text);
       }
       
       public static final int maxStringWidth(final String[] lines, int index) {
              // An empty array gives 0, or 4 for a framed font.
              int maxWidth  = 0;
              int textWidth = 0;
              for (int i = 0; i < lines.length; i++) {
                     if ((textWidth = fonts[index].stringWidth(lines[i])) > maxWidth) {
                            maxWidth = textWidth;
                     }
              }
              // The 4 extra pixels cover the rectangle drawFrame puts around framed text.
              if (fontShadow[index]) {
                     maxWidth += 4;
              }
              return maxWidth;
       }
       
       public static final int fontHeight(int index) {
              return fonts[index].getHeight();
       }
       
       public final void setStepPercent(int percent, boolean repaint) {
              // Repaints only on a real change. Passing false to setRepaintPending makes paint
              // draw the bar alone, without the component's view and content.
              if (stepPercent != percent) {
                     stepPercent = percent;
                     if (repaint) {
                            setRepaintPending(false);
                     }
              }
       }
       
       public final void showMessage(int stepPercent, int progressValue, int progressMax, final String message, boolean repaint) {
              // Sets the values used by paint for the bar and its message; the repaint request
              // happens only through setStepPercent.
              this.message = message;
              this.progressMax   = progressMax;
              this.progressValue = progressValue;
              setStepPercent(stepPercent, repaint);
       }
       
       public final void tick() {
              // Forces any pending paint to finish before the counter moves, so the bar reaches
              // the next step on the following paint. With progressMax 10, each tick adds 10
              // percent.
              serviceRepaints();
              progressValue = progressValue + 1;
       }
       
       public final void resetLayout() {
              clipY                 = 0;
              clipX                 = 0;
              // The view takes the whole canvas. The viewport is the screen size shifted into map
              // units, so a 240 pixel wide screen gives mapWidth 122880.
              screenHeight = viewHeight = getHeight();
              screenWidth = viewWidth  = getWidth();
              centerY                 = screenHeight / 2;
              centerX                 = screenWidth / 2;
              needsBackground                 = true;
              setViewport(    0,
                           0,
                           toPixel(viewWidth),
                           toPixel(viewHeight));
              // Clearing the key masks here keeps keys from an earlier layout out of the new one.
              keysHeld                = 0;
              keysReleased            = 0;
              keysDownSnapshot        = 0;
              keysPressedSnapshot     = 0;
       }
       
       public static final int keyToMask(final int keyCode) {
              // Each key gets one bit, and a digit key shares its bit with a negative device key
              // code: 2 and -1 give 2, 4 and -3 give 4, 6 and -4 give 32, 8 and -2 give 64, 5 and
              // -5 give 256. -6 gives 512 and -7 gives 1024. Any other code gives 0, so the key
              // sets no bit but can still be typed as text.
              switch (keyCode) {
              case KEY_NUM1:
                     return 2048;
              case KEY_NUM2:
              case -1:
                     return 2;
              case KEY_NUM3:
                     return 8192;
              case KEY_NUM4:
              case -3:
                     return 4;
              case KEY_NUM5:
              case -5:
                     return 256;
              case KEY_NUM6:
              case -4:
                     return 32;
              case KEY_NUM7:
                     return 4096;
              case KEY_NUM9:
                     return 16384;
              case KEY_NUM8:
              case -2:
                     return 64;
              case -6:
                     return 512;
              case -7:
                     return 1024;
              }
              return 0;
       }
       
       public final synchronized void keyReleased(final int keyCode) {
              int mask = keyToMask(keyCode);
              // The bit stays in keysHeld until the next latch, so a key pressed and released
              // within one frame still shows as down in keysDownSnapshot.
              keysReleased |= mask;
       }
       
       public final synchronized void keyPressed(final int keyCode) {
              int mask = keyToMask(keyCode);
              keysHeld |= mask;
              // Clearing the release bit means a release followed by a new press in the same frame
              // leaves the key held.
              keysReleased &= ~mask;
              keysPressed |= mask;
              appendTextChar(keyCode);
       }

       // Collects typed key codes; '#' completes the entered text.
       private void appendTextChar(final int keyCode) {
              // Codes of zero or less, which keyToMask uses for the device keys, are not typed.
              if (keyCode > 0) {
                     
                     if (keyCode == KEY_POUND)
                     {
                            // '#' itself is not stored. It publishes the buffer as a String and
                            // starts a new buffer.
                            enteredText = new String(textBuffer, 0, textLength);
                            textLength = 0;
                     }
                     else if (textLength < textBuffer.length) {
                            textBuffer[textLength] = (char)keyCode;
                            ++textLength;
                     }
              }
              
       }
       
       private synchronized void latchKeys() {
              // Snapshots come from the masks before releases are applied, so a key released this
              // frame still appears down for one more frame.
              keysDownSnapshot = keysHeld;
              keysPressedSnapshot = keysPressed;
              // Only now do releases take keys out of keysHeld; both edge masks are then cleared
              // for the next frame.
              keysHeld = keysHeld & ~keysReleased;
              keysReleased = 0;
              keysPressed = 0;
       }
       
       // Fixed-point values carry 9 fractional bits.
       public static final int toTile(int v) {
              // For example 122880 >> 9 is 240; negative values round toward minus infinity.
              return v >> 9;
       }
       
       public static final int toPixel(int v) {
              return v << 9;
       }
       
       public final int toScreenX(int v) {
              // Both values are in map units, so the result stays in map units.
              return v - mapX;
       }
       
       public final int toScreenY(int v) {
              return v - mapY;
       }
       
       private void setRepaintPending(boolean v) {
              // Sets the flag before asking for a repaint, so paint sees the value for this frame.
              repaintPending = v;
              repaint();
       }
       
       public final void fillScreen(final Graphics graphics, int color) {
              graphics.setColor(color);
              // Fills only the current clip, not the whole canvas.
              graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
       }
       
       public final void updateFrame() {
              if (showingTitle) {
                     // fire or either soft key leaves the title
                     if ((keysPressedSnapshot & 0x700) != 0) {
                            // Leaving the title takes one frame; while a component is running,
                            // that key press is not passed on to its update.
                            showingTitle = false;
                            if (screen != null)
                                   return;
                     }
              } else {
                     if (screen != null) {
                            // Opening animation after prepareTransition. Each frame the insets
                            // shrink by the step and the sizes grow by twice the step, until the
                            // window covers the view.
                            if ((transition != null) && !transitionActive) {
                                   if (transition[0] > 0) {
                                          transition[0] -= transitionStep;
                                          transition[2] += transitionStep * 2;
                                   }
                                   if (transition[1] > 0) {
                                          transition[1] -= transitionStep;
                                          transition[3] += transitionStep * 2;
                                   }
                                   transitionStep += 4;
                                   if ((transition[2] < viewWidth) || (transition[3] < viewHeight)) {
                                          // While the window is still opening, the key snapshots
                                          // are cleared so the component does not react to input.
                                          keysDownSnapshot = 0;
                                          keysPressedSnapshot = 0;
                                   } else{
                                          transition = null;
                                   }
                            }
                            screen.update();
                     }
                     if (shakeTimer >= 0) {
                            // When the count falls below zero, vibrate(0) stops the vibration that
                            // shake started.
                            --shakeTimer;
                            if (shakeTimer < 0) {
                                   Display.getDisplay(midlet).vibrate(0);
                            }
                     }
                     int dx = 0;
                     int dy = 0;
                     if (target != null) {
                            // For distances above 1 or below -1, integer division by 255 comes
                            // first, so any distance under 255 map units gives 0. A distance of
                            // 1000 gives 3 * 42 = 126 per frame; a distance of 1, 0 or -1 is used
                            // as it is.
                            if (((dx = target.getCenterX() - focusX) > 1) || (dx < -1))
                                   dx = dx / 255 * scrollSpeed;
                            if (((dy = target.getCenterY() - focusY) > 1) || (dy < -1))
                                   dy = dy / 255 * scrollSpeed;
                            // Clamping in scrollBy keeps the camera inside the focus bounds.
                            scrollBy(dx, dy, true);
                     }
              }
       }
       
       public final void drawView(final Graphics graphics, int x, int y, boolean fillBackground) {
              // Draws only during a game frame, when repaintPending is set and a component is
              // running.
              if ((screen != null)
                  && repaintPending) {
                     int clipX = graphics.getClipX();
                     int clipY = graphics.getClipY();
                     int clipWidth = graphics.getClipWidth();
                     int clipHeight = graphics.getClipHeight();
                     int w = tileRight - tileLeft;
                     int h = tileBottom - tileTop;
                     // Shifts the origin so that tile coordinate tileLeft, tileTop lands on x, y.
                     // The component can then paint in tile coordinates, and clipRect narrows the
                     // clip to the visible tiles.
                     graphics.translate(x - tileLeft, y - tileTop);
                     graphics.clipRect(tileLeft, tileTop, w, h);
                     if (fillBackground) {
                            graphics.setColor(screen.getBackgroundColor());
                            graphics.fillRect(tileLeft, tileTop, w, h);
                     }
                     if (shakeTimer > 0) {
                            // The offset is random, up to plus or minus the frames left, so the
                            // shake shrinks as it runs out.
                            int dx = randomInt(-shakeTimer, shakeTimer);
                            int dy = randomInt(-shakeTimer, shakeTimer);
                            graphics.translate(dx, dy);
                            screen.paintBackground(graphics);
                            graphics.translate(-dx, -dy);
                     } else{
                            screen.paintBackground(graphics);
                     }
                     // Undoing the translate and restoring the saved clip returns the Graphics to
                     // paint's state for the content drawn next.
                     graphics.translate(-(x - tileLeft), -(y - tileTop));
                     graphics.setClip(clipX, clipY, clipWidth, clipHeight);
              }
       }
       
       public final void waitFrame() {
              // Requests the paint, sleeps for the frame delay, then yields until paint clears the
              // flag. A frame therefore lasts at least frameDelay and never overlaps the next
              // paint.
              setRepaintPending(true);
              try {
              Thread.sleep(frameDelay);
              } catch (InterruptedException e){}
              
              while (repaintPending) {
                     Thread.yield();
              }
       }
       
       public final void paint(final Graphics graphics) {
              try {
                     // Resets any translation left on the Graphics, so all later offsets start
                     // from the canvas origin.
                     graphics.translate(-graphics.getTranslateX(),
                                        -graphics.getTranslateY());
                     int canvasHeight = getHeight() + 1;
                     int canvasWidth = getWidth() + 1;
                     // Centres the view in the canvas. With a 241 pixel high canvas and a 220
                     // pixel view, (242 - 220) / 2 = 11; equal sizes give (1) / 2 = 0.
                     int deltaY = (canvasHeight - viewHeight) / 2;
                     int deltaX = (canvasWidth - viewWidth) / 2;
                     // The margins are filled only once after a layout change or showNotify, and
                     // only when there is a margin.
                     if (needsBackground && ((deltaY > 0) || (deltaX > 0))) {
                            graphics.setColor(screen != null ? screen.getBackgroundColor() : 0);
                            graphics.setClip(0, 0, canvasWidth, canvasHeight);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            needsBackground = false;
                     }
                     graphics.translate(deltaX, deltaY);
                     graphics.setClip(clipX, clipY, viewWidth, viewHeight);
                     if (!transitionActive) {
                            // Forces the first setFontIndex of this paint to call setFont on this
                            // Graphics.
                            fontIndex = -1;
                            if (showingTitle) {
                            
                            graphics.setColor(0xFFFFFF);
                            graphics.fillRect(clipX, clipY, viewWidth, viewHeight);
                            graphics.setColor(0);
                            // Anchor 65 is Graphics.HCENTER | Graphics.BASELINE and 36 is
                            // Graphics.LEFT | Graphics.BOTTOM.
                            drawTextOutlined(graphics,
                                          3,
                                          GameResources.strings[25],
                                          centerX, centerY, 65, 0x808080);
                            drawTextOutlined(graphics,
                                           3,
                                           GameResources.strings[19],
                                           clipX + 3, screenHeight - 3, 36, 0x808080);
                            } else {
                                   // When the flag is false, the repaint came from setStepPercent
                                   // or the system, and only the bar is redrawn over what is
                                   // already there.
                                   if (repaintPending) {
                                          if (screen != null) {
                                                 drawView(graphics, clipX, clipY, false);
                                                 screen.paintContent(graphics);
                                                 graphics.setColor(screen.getForegroundColor());
                                          } else {
                                                 graphics.setColor(0);
                                                 graphics.fillRect(clipX, clipY, viewWidth, viewHeight);
                                          }
                                   }
                                   if (stepPercent >= 0) {
                                          int barHeight = 6;
                                          // With a 240 pixel view, the bar is 160 wide and starts
                                          // at x 40 when centerX is 120.
                                          int barWidth = viewWidth * 2 / 3;
                                          int barX = centerX - barWidth / 2;
                                          int barY = centerY;
                                          // progressMax must not be zero. With progressValue 3,
                                          // stepPercent 0 and progressMax 10, the bar shows 30
                                          // percent.
                                          int barPercent = (100 * progressValue + stepPercent)
                                          / progressMax;
                                          drawBar(graphics, barX, barY, barWidth, barHeight,
                                                1, 1, barPercent, 0x6F4830, 0x2C170A, 0xF89F04, 0xFBDE36,
                                                0xD05A03);
                                          if (message != null) {
                                                 graphics.setColor(0x6F4830);
                                                 drawText(graphics, 0, message, centerX, barY - 3,
                                                               Graphics.HCENTER | Graphics.BOTTOM);
                                          }
                                   }
                            }
                     }
                     // Drawn last, so the transition window covers everything else.
                     if (transition != null) { 
                            drawTransition(graphics);
                     }
              } catch (Exception ex) {
                     ex.printStackTrace();
                     // Any exception in drawing is printed and shown in an alert; the flag below
                     // is still cleared, so waitFrame is released.
                     showError(ex.toString());
              }
              repaintPending = false;
       }
       
       public static final void drawBar(final Graphics graphics,
                                 int x, int y,
                                 int width, int height,
                                 int borderSize, int marginSize,
                                 int percent,
                                 int outerBorderColor, int clearBackgroundColor,
                                 int gradientBaseColor, int gradientLightColor,
                                 int gradientDarkColor) {
              
              // Each pass draws a one-pixel rectangle and moves the box in by one pixel on every
              // side. With width 160 and border 1, the inner width is 158.
              if (outerBorderColor != -1 && borderSize > 0) {
                     graphics.setColor(outerBorderColor);
                     for (int i = 0; i < borderSize; ++i) {
                            graphics.drawRect(x, y, width - 1, height - 1);
                            ++x;
                            ++y;
                            width -= 2;
                            height -= 2;
                     }
              }
              
              // Taken from the inner width: 30 percent of 158 gives 47.
              int filledWidth = (width * percent) / 100;
              // -1 skips the fill; otherwise the unfilled part to the right of the filled width is
              // painted.
              if (clearBackgroundColor != -1) {
                     graphics.setColor(clearBackgroundColor);
                     graphics.fillRect(x + filledWidth, y, width - filledWidth, height);
              }
              
              // Light lines on the top and left and dark lines on the bottom and right of the
              // filled part, one inset ring for each margin pixel.
              if (marginSize > 0) {
                     int startY = y;
                     //top and left edges
                     int x0 = x;
                     int y0 = startY;
                     int x1 = x + filledWidth - 1;
                     int y1 = startY + height - 1;
                     graphics.setColor(gradientLightColor);
                     for (int i = 0; i < marginSize; ++i) {
                            graphics.drawLine(x0, y0, x1, y0);
                            graphics.drawLine(x0, y0, x0, y1);
                            ++x0;
                            ++y0;
                            --x1;
                            --y1;
                     }
                     //bottom and right edges
                     x0 = x;
                     y0 = startY + 1;
                     x1 = x + filledWidth - 1;
                     y1 = startY + height - 1;
                     graphics.setColor(gradientDarkColor);
                     for (int i = 0; i < marginSize; ++i) {
                            graphics.drawLine(x1, y0, x1, y1);
                            graphics.drawLine(x0, y1, x1, y1);
                            ++x0;
                            ++y0;
                            --x1;
                            --y1;
                     }
              }
              graphics.setColor(gradientBaseColor);
              // The base fill sits inside the margin lines. At 0 percent its width is negative,
              // and fillRect then draws nothing.
              graphics.fillRect(x + marginSize, y + marginSize,
                              filledWidth - marginSize * 2, height - marginSize * 2);
       }
       
       public final void drawTextOutlined(final Graphics graphics, int font, final String text, int x, int y,
                                          int anchor, int outlineColor) {
              // The outline is the same text drawn one pixel down and right in outlineColor, under
              // the main text; -1 skips it, and the caller's colour is restored.
              if (outlineColor != -1) {
                     int prevColor = graphics.getColor();
                     graphics.setColor(outlineColor);
                     drawText(graphics, font, text, x + 1, y + 1, anchor);
                     graphics.setColor(prevColor);
              }
              drawText(graphics, font, text, x, y, anchor);
       }
       
       public final int drawLinesOutlined(final Graphics graphics, int font, final String[] str, int x, int y,
                                          int anchor, int lineHeight, int outlineColor) {
              // Returns the y below the last line, as drawLines does.
              if (outlineColor != -1) {
                     int prevColor = graphics.getColor();
                     graphics.setColor(outlineColor);
                     drawLines(graphics, font, str, x + 1, y + 1, anchor, lineHeight);
                     graphics.setColor(prevColor);
              }
              return drawLines(graphics, font, str, x, y, anchor, lineHeight);
       }
       
       public final int drawTextFadedOutlined(final Graphics graphics, int font, final String text, int x, int y,
                                              int anchor, int lineHeight, int outlineColor,
                                              int clipTop, int clipBottom, int fadedHeight, int edgeColor) {
              // Same outline scheme as drawTextOutlined, around the faded single-line draw.
              if (outlineColor != -1) {
                     int prevColor = graphics.getColor();
                     graphics.setColor(outlineColor);
                     drawTextFaded(graphics, font, text, x + 1, y + 1, anchor, lineHeight,
                                 clipTop, clipBottom, fadedHeight, edgeColor);
                     graphics.setColor(prevColor);
              }
              return drawTextFaded(graphics, font, text, x, y, anchor, lineHeight,
                                 clipTop, clipBottom, fadedHeight, edgeColor);
       }
       
       public final int drawLinesFadedOutlined(final Graphics graphics, int font, final String[] str, int x, int y,
                                               int anchor, int lineHeight, int outlineColor,
                                               int clipTop, int clipBottom, int fadeDistance, int edgeColor) {
              // Same outline scheme, around the faded multi-line draw; drawItems uses it for text
              // blocks.
              if (outlineColor != -1) {
                     int prevColor = graphics.getColor();
                     graphics.setColor(outlineColor);
                     drawLinesFaded(graphics, font, str, x + 1, y + 1, anchor, lineHeight,
                                  clipTop, clipBottom, fadeDistance, edgeColor);
                     graphics.setColor(prevColor);
              }
              return drawLinesFaded(graphics, font, str, x, y, anchor, lineHeight,
                                  clipTop, clipBottom, fadeDistance, edgeColor);
       }
       
       public final int drawItems(final Graphics graphics, int font, final Object[] items, int x, int y,
                                  int anchor, int lineHeight, int outlineColor,
                                  int clipTop, int clipBottom, int fadeDistance, int edgeColor) {
              // Items must be Sprite or String[], since anything else is cast to String[].
              setFontIndex(graphics, font);
              for (int i = 0; i < items.length; ++i) {
                     if (items[i] instanceof Sprite) {
                            //sprite entry, aligned horizontally by anchor
                            y += 3;
                            Sprite image = (Sprite)items[i];
                            int offsetX;
                            // Sprites are not aligned by the drawString anchor, so the anchor is
                            // turned into a left offset here.
                            if ((anchor & Graphics.HCENTER) != 0) {
                                   offsetX = -(image.getWidth() / 2);
                            } else if ((anchor & Graphics.RIGHT) != 0){
                                   offsetX = -image.getWidth();
                            } else {
                                   offsetX = 0;
                            }
                            image.drawFrame(graphics, x + offsetX, y, image.getFrame(),
                                          image.hasFlags(4));
                            y += image.getHeight();
                            y += 3;  
                     } else{
                            // The returned y is the line below the block; it becomes the start for
                            // the next item.
                            y = drawLinesFadedOutlined(graphics, font, (String[])items[i], x, y, anchor, lineHeight, outlineColor,
                            clipTop, clipBottom, fadeDistance, edgeColor);
                     }
              }
              return y;
       }
       
       public static final int measureItems(final Object[] items, int lineHeight) {
              int height = 0;
              for (int i = 0; i < items.length; ++i) {
                     // Must match the layout in drawItems: sprite height plus 6, and lineHeight
                     // for each text line.
                     if (items[i] instanceof Sprite) {
                            height += 6;
                            height += ((Sprite)items[i]).getHeight();
                     } else {
                            height += ((String[])items[i]).length * lineHeight;
                     }
              }
              return height;
       }
       
       public final int drawLines(final Graphics graphics, int font, final String[] str, int x, int y,
                                   int anchor, int lineHeight) {
              setFontIndex(graphics, font);
              for (int i = 0; i < str.length; ++i) {
                     // Lines below the screen or above clipY are skipped, but y still advances, so
                     // the positions of later lines do not change.
                     if ((y < screenHeight)
                         && ((y + lineHeight) > clipY)) {
                            graphics.drawString(str[i], x, y, anchor);
                     }
                     y += lineHeight;
              }
              return y;
       }
       
       private void drawFrame(final Graphics graphics, int x, int y, int width, int height, int anchor) {
              // Turns the anchor into a top-left corner: RIGHT and HCENTER move x, and BOTTOM
              // moves y. Any other vertical anchor leaves y as the top.
              if ((anchor & Graphics.RIGHT) != 0) {
                     x -= width;
              } else if ((anchor & Graphics.HCENTER) != 0) {
                     x -= width / 2;
              }
              if ((anchor & Graphics.BOTTOM) != 0) {
                     y -= height;
              }
              graphics.drawRect(x - 2, y - 2, width + 2, height);
       }
       
       public final void drawText(final Graphics graphics, int font, final String text, int x, int y, int anchor) {
              setFontIndex(graphics, font);
              // Framed fonts get a rectangle sized to the measured text.
              if (fontShadow[font]) {
                     drawFrame(graphics, x, y, stringWidth(text, font),
                             fontHeight(font), anchor);
              }
              graphics.drawString(text, x, y, anchor);
       }
       
       public final void drawChar(final Graphics graphics, int font, char ch, int x, int y, int anchor) {
              setFontIndex(graphics, font);
              if (fontShadow[font]) {
                     // Same framing as drawText, sized to one character.
                     drawFrame(graphics, x, y, fonts[font].charWidth(ch), fontHeight(font), anchor);
              }
              graphics.drawChar(ch, x, y, anchor);
       }
       
       public final int drawTextFaded(final Graphics graphics, int font, final String text, int x, int y,
                               int anchor, int lineHeight,
                               int clipTop, int clipBottom, int fadeDistance, int edgeColor) {
              setFontIndex(graphics, font);
              int prevColor = graphics.getColor();
              // The colour fades from the current colour to edgeColor within 30 pixels of the clip
              // edges.
              graphics.setColor(fadeEdge(y, lineHeight, clipTop, clipBottom, 30, prevColor, edgeColor));
              graphics.drawString(text, x, y, anchor);
              graphics.setColor(prevColor);
              return y + lineHeight;
       }
       
       public final int drawLinesFaded(final Graphics graphics, int font, final String[] str, int x, int y,
                                    int anchor, int lineHeight,
                                    int clipTop, int clipBottom, int fadeDistance, int edgeColor) {
              setFontIndex(graphics, font);
              int prevColor = graphics.getColor();
              for (int i = 0; i < str.length; ++i) {
                     // Only lines that overlap clipTop to clipBottom are drawn, each in its own
                     // faded colour; y advances for every line.
                     if ((y < clipBottom)
                         && ((y + lineHeight) > clipTop)) {
                            graphics.setColor(fadeEdge(y, lineHeight, clipTop,
                                                     clipBottom, 30, prevColor, edgeColor));
                            graphics.drawString(str[i], x, y, anchor);
                            graphics.setColor(prevColor);
                     }
                     y += lineHeight;
              }
              return y;
       }
       
       private static int blendColor(int c1, int c2, int weight) {
              // weight 255 gives c1 and 0 gives c2; any alpha byte is dropped. With 0xFF0000 and
              // 0x0000FF at weight 128: red 255 * 128 / 255 = 128, blue 255 * 127 / 255 = 127,
              // giving 0x80007F.
              int inv = 255 - weight;
              int red1 = c1 >>> 16 & 255;
              int green1 = c1 >>> 8 & 255;
              int blue1 = c1 & 255;
              int red2 = c2 >>> 16 & 255;
              int green2 = c2 >>> 8 & 255;
              int blue2 = c2 & 255;
              int red = red1 * weight / 255 + red2 * inv / 255;
              int green = green1 * weight / 255 + green2 * inv / 255;
              int blue = blue1 * weight / 255 + blue2 * inv / 255;
              return (red << 16) | (green << 8) | blue;
       }
       
       private static int fadeEdge(int y, int lineHeight, int clipTop, int clipBottom,
                             int fadeDistance, int centerColor, int edgeColor) {
              int dist;
              // dist is the smaller of how far the line bottom lies below clipTop and how far the
              // line top lies above clipBottom. With clipTop 0, clipBottom 200 and lineHeight 15,
              // y 5 gives min(20, 195) = 20, which blends at weight 20 * 255 / 30 = 170.
              if ((dist = Math.min(y + lineHeight - clipTop, -(y - clipBottom))) > 0) {
                     if (dist < fadeDistance) {
                            return blendColor(centerColor, edgeColor, (dist * 255) / fadeDistance);
                     }
                     return centerColor;
              }
              // A line wholly outside the clip range gets the edge colour.
              return edgeColor;
       }
       
       private static int findWrapEnd(final String text, int start, int width, final Font font) {
              // Grows the substring one character at a time and returns the end of the longest
              // prefix that fits. If even the first character is too wide, it returns start.
              int end = start + 1;
              while (end <= text.length()) {
                     if (font.substringWidth(text, start, end - start) > width) {
                            return end - 1;
                     }
                     ++end;
              }
              return text.length();
       }
       
       private static int findBreak(final String str, int start, int width, final Font font) {
              int end;
              int last;
              last = end = start;
              while (end < str.length()) {
                     char ch;
                     // Any character up to a space counts as a break point. At each break, the
                     // text so far is checked against the width.
                     if ((ch = str.charAt(end)) <= ' ') {
                            if (font.substringWidth(str, start, end - start) > width)
                                   return last;
                            // A newline ends the line at once; the returned index is just past it.
                            if (ch == '\n')
                                   return end + 1;
                            last = end + 1;
                     }
                     ++end;
              }
              // The last word runs to the end of the string, so the full remainder is checked once
              // more.
              if (font.substringWidth(str, start, str.length() - start) > width) {
                     return last;
              }
              return str.length();
       }
       
       public static final String[] wrapText(final String str, int font, int width) {
              int next;
              Vector items = new Vector();
              // Each pass starts where the previous line ended, and every branch moves start
              // forward by at least one character, so the loop ends.
              for (int start = 0; start < str.length(); start = next) {
                     if ((next = findBreak(str, start, width, fonts[font])) == start) {
                            // No break fits, so the word is cut at the width; at least one
                            // character is taken even when it is too wide.
                            if ((next = findWrapEnd(str, start, width, fonts[font])) == start) {
                                   next = start + 1;
                            }
                            items.addElement(str.substring(start, next));
                     } else if (next < str.length()) {
                            // The separator just before next is dropped. A line made only of a
                            // separator, such as a second newline in a row, adds nothing. For
                            // example "ab cd" with room only for "ab" gives "ab", then "cd".
                            if (next - 1 > start) {
                                   items.addElement(str.substring(start, next - 1));
                            }
                     } else{
                            items.addElement(str.substring(start));
                     }
              }
              String[] result = new String[items.size()];
              items.copyInto(result);
              return result;
       }
       
       public static final void showError(final String str) {
              Alert alert = new Alert(null, str, null, AlertType.ERROR);
              // -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
              alert.setTimeout(-2);
              // The displayable shown at this point is passed as the third argument.
              Core.setCurrent(Display.getDisplay(midlet), alert, Core.getCurrent(Display.getDisplay(midlet)));
              try {
                     // Blocks the calling thread for 10 seconds, the paint thread included when
                     // paint calls this.
                     Thread.sleep(10000L);
              }
              catch (InterruptedException e) {
              }
       }
       
       public static final boolean rectContains(int ax1, int ay1, int ax2, int ay2,
                                     int bx1, int by1, int bx2, int by2) {
              // An overlap test with inclusive corners, not a containment test: rectangles that
              // only touch still count. 0,0,10,10 and 10,5,20,8 overlap.
              if ((ax1 <= bx2) 
                  && (ax2 >= bx1) 
                  && (ay1 <= by2)
                  && (ay2 >= by1)) {
                     return true;
              }
              return false;
       }
       
       public static final boolean rectsOverlap(final int[] a, final int[] b) {
              // Same inclusive test, with each array holding {x1, y1, x2, y2}.
              if ((a[0] <= b[2])
                  && (a[2] >= b[0])
                  && (a[1] <= b[3])
                  && (a[3] >= b[1])) {
                     return true;
              }
              return false;
       }
       
       public static final int findHit(int x1, int y1, int x2, int y2, int[][] zones, int startIndex) {
              // Returns the first zone from startIndex that overlaps the box. Calling again with
              // the last result plus one steps through every hit; -1 means there are no more.
              for (int i = startIndex; i < zones.length; ++i) {
                     if (rectContains(x1, y1, x2, y2,
                                    zones[i][0], zones[i][1], zones[i][2], zones[i][3])) {
                            return i;
                     }
              }
              return -1;
       }
       
       public final boolean hitBox(int x, int y, final short[] hitbox) {
              // hitbox is {offsetX, offsetY, width, height} from x, y. It is compared with the
              // tile edges, so x and y must be in the same whole units.
              int hitX1 = x + hitbox[0];
              int hitY1 = y + hitbox[1];
              int hitX2 = hitX1 + hitbox[2];
              int hitY2 = hitY1 + hitbox[3];
              return rectContains(hitX1, hitY1, hitX2, hitY2,
                                tileLeft, tileTop, tileRight, tileBottom);
       }
       
       public final boolean overlapsView(int x1, int y1, int x2, int y2) {
              // Tests against the focus bounds, not the current viewport.
              return rectContains(boundLeft, boundTop, boundRight, boundBottom, x1, y1, x2, y2);
       }
       
       public final void setFocusTarget(final Level focus) {
              focusTarget = focus;
              if (focus != null) {
                     boundLeft = focus.x;
                     boundTop = focus.y;
                     contentWidth = focus.getScaledWidth();
                     contentHeight = focus.getScaledHeight();
                     boundRight = boundLeft + contentWidth;
                     boundBottom = boundTop + contentHeight;
                     // Centres the viewport horizontally on the area and aligns it with the bottom
                     // of the area. With boundLeft 0, contentWidth 2000 and mapWidth 1000, mapX
                     // becomes 500.
                     setViewport(boundLeft + contentWidth / 2 - mapWidth / 2, boundTop + contentHeight - mapHeight,
                               mapWidth, mapHeight);
                     if (target != null) {
                            // Moves the camera to the target at once, clamped to the new bounds,
                            // instead of scrolling there over several frames.
                            scrollBy(target.getCenterX() - focusX, target.getCenterY() - focusY, true);
                     }
              } else{
                     // null returns to the full-screen viewport; resetLayout also clears the key
                     // masks.
                     resetLayout();
              }
       }
       
       public final void setViewport(int x, int y, int width, int height) {
              mapX    = x;
              mapY    = y;
              mapWidth  = width;
              mapHeight = height;
              mapRight  = x + width;
              mapBottom = y + height;
              // The focus centre and the tile edges are derived from the same values, so the three
              // views of the viewport stay in step.
              focusX    = x + width / 2;
              focusY    = y + height / 2;
              tileLeft   = toTile(mapX);
              tileTop  = toTile(mapY);
              tileRight   = toTile(mapRight);
              tileBottom  = toTile(mapBottom);
       }
       
       public final void scrollBy(int dx, int dy, boolean andCenter) {
              if (andCenter) {
                     // Content smaller than the viewport never scrolls on that axis. Otherwise the
                     // step is cut so that mapX stays at or above boundLeft and mapRight at or
                     // below boundRight. With boundLeft 0, mapX 100 and dx -300, dx becomes -100.
                     if (contentWidth < mapWidth) {
                            dx = 0;
                     } else if (dx < boundLeft - mapX) {
                            dx = boundLeft - mapX;
                     } else if (dx > boundRight - mapRight) {
                            dx = boundRight - mapRight;
                     }
                     if (contentHeight < mapHeight) {
                            dy = 0;
                     } else if (dy < boundTop - mapY) {
                            dy = boundTop - mapY;
                     } else if (dy > boundBottom - mapBottom) {
                            dy = boundBottom - mapBottom;
                     }
              }
              // Only the axes that move have their tile edges recomputed.
              if (dx != 0) {
                     mapX += dx;
                     mapRight += dx;
                     focusX += dx;
                     tileLeft = toTile(mapX);
                     tileRight = toTile(mapRight);
              }
              if (dy != 0) {
                     mapY += dy;
                     mapBottom += dy;
                     focusY += dy;
                     tileTop = toTile(mapY);
                     tileBottom = toTile(mapBottom);
              }
       }
       
       public final void shake(int duration) {
              // A shorter shake never cuts a longer one short.
              if (duration > shakeTimer) {
                     shakeTimer = duration;
                     // Vibrates for 200 ms per frame of shake when option 2 is 0, so a duration of
                     // 5 gives 1000 ms.
                     if (GameResources.getOption(2) == 0) {
                            Display.getDisplay(midlet).vibrate(duration * 200);
                     }
              }
       }
       
       public static final int randomInt(int min, int max) {
              int x = Math.abs(random.nextInt());
              // Inclusive of both ends: min -3 and max 3 give x % 7 - 3, which ranges from -3 to
              // 3.
              return x % (++max - min) + min;
       }
       
       // Newton iteration for a fixed-point square root: the first step lands at or above the root,
       // and the steps after it fall until they reach it.
       public static final long sqrtApprox(long n) {
              // n of 0 or 1 gives 0, because n >> 1 is 0 and the loop never runs. + binds tighter
              // than >>, so each step is (result + (n << 18) / result) >> 1, which works toward
              // sqrt(n) * 512.
              long result = n >> 1;
              long next;
              for (int iteration = 0; result != 0; ++iteration) {
                     next = result + (n << 18) / result >> 1;
                     if ((iteration > 0) && (next >= result)) break;
                     result = next;
              }
              return result;
       }
       
       public static final void normalize(final int[] vector, int scale) {
              long x = vector[0];
              long y = vector[1];
              long len;
              // With the length scaled by 512, the components come out at length scale. For (3, 4)
              // and scale 10: sqrtApprox(25) is 2560, and 3 * 5120 / 2560 = 6 and 4 * 5120 / 2560
              // = 8.
              if ((len = sqrtApprox(x * x + y * y)) != 0L) {
                     vector[0] = (int)((x * ((long) scale << 9)) / len);
                     vector[1] = (int)((y * ((long) scale << 9)) / len);
              } else {
                     vector[0] = vector[1] = 0;
              }
       }
       
       public final void startTransition(int color, String text) {
              transitionText = text;
              // Blocking closing animation. While it is active, paint draws only the window, and
              // updateFrame leaves the window alone.
              transitionActive = true;
              transitionColor = color;
              transition = new int[4];
              transition[0] = clipX;
              transition[1] = clipY;
              transition[2] = viewWidth;
              transition[3] = viewHeight;
              transitionStep = 1;
              int fadeTimeLeft = SoundPlayer.getVolume();
              // The loop runs while the window is still open or while volume is left to fade. With
              // a 240 by 320 view and steps 1, 5, 9 and so on, the width drops below zero on the
              // ninth step.
              while (((transition[2] >= 0) && (transition[3] >= 0))
                     || (fadeTimeLeft > 0)) {
                     transition[0] += transitionStep;
                     transition[1] += transitionStep;
                     transition[2] -= transitionStep * 2;
                     transition[3] -= transitionStep * 2;
                     if (fadeTimeLeft > 0) {
                            
                            // The music volume falls by the same growing step; the sound is
                            // stopped once the volume would drop below 1.
                            if ((fadeTimeLeft -= transitionStep) < 1) {
                                   SoundPlayer.stopCurrent();
                            }
                            else
                            {
                                   SoundPlayer.setVolume(fadeTimeLeft);
                            }
                     }
                     // Each step is shown by a full paint before the next one.
                     waitFrame();
                     transitionStep += 4;
              }
              // Clearing the window here means that paint draws content again unless
              // prepareTransition is called.
              transition = null;
              transitionActive = false;
       }
       
       public final void prepareTransition(int startColor, String text) {
              transitionText = text;
              transitionActive = false;
              transitionColor = startColor;
              transition = new int[4];
              // Starts as a zero-size window at the centre, and transitionActive is false, so
              // updateFrame opens it frame by frame while paint covers the rest of the view.
              transition[0] = centerX;
              transition[1] = centerY;
              transition[2] = 0;
              transition[3] = 0;
              transitionStep = 1;
       }
       
       public final void drawTransition(final Graphics graphics) {
              graphics.setColor(transitionColor);
              // While the window has no size, the whole view is covered, with the optional text
              // centred in white.
              if ((transition[2] <= 0)
                  || (transition[3] <= 0)) {
                     graphics.fillRect(clipX, clipY, viewWidth, viewHeight);
                     if (transitionText != null) {
                            graphics.setColor(16777215);
                            drawText(graphics, 0, transitionText, centerX, centerY,
                                          Graphics.HCENTER | Graphics.BASELINE);
                     }
              } else{
                     // right and bottom are the far edges of the window. The four rectangles are
                     // the bands above, below, left and right of it, so only the window shows
                     // through.
                     int right = clipX + (transition[0] + transition[2]);
                     int bottom = clipY + (transition[1] + transition[3]);
                     graphics.fillRect(clipX, clipY, viewWidth, transition[1]);
                     graphics.fillRect(clipX, bottom, viewWidth, viewHeight - bottom);
                     graphics.fillRect(clipX, transition[1], transition[0], bottom - transition[1]);
                     graphics.fillRect(right, transition[1], viewWidth - right, bottom - transition[1]);
              }
       }
    }
