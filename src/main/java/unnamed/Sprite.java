/*
 * Animates one sprite from a sheet of frames. update advances a signed, 1-based frame position by
 * a 256-based delay, either through the sheet or through a byte table of sheet frame numbers.
 * getFrame turns that position into the sheet frame used by paint and the bounds helpers. A
 * negative position marks a mirrored frame, and flag 4 also mirrors. x and y use toPixel units and
 * are converted with toTile when drawn.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class Sprite extends Component {
	// sprite animation
	private byte[] frames = null;
	private int elapsed = 0;
	public byte scaleX = 1;
	public byte scaleY = 1;
	public byte frame = 0;
	public int x = 0;
	public int y = 0;
	public Sprites sheet;
	/**
	 * elapsed gains 256 per update and a step is taken once it reaches frameDelay. Example: with
	 * 384, two updates give 512 / 384 = 1 step and elapsed resets to 0, so the leftover is
	 * dropped.
	 */
	public int frameDelay = 0;
	
	/**
	 * REPEAT wraps at either end instead of holding the end frame; LOOPED is set whenever an end
	 * is passed and cleared by setFrames or clearFlags.
	 */
	public final static int REPEAT = 0x10;
	public final static int LOOPED = 0x08;
	
	
	public Sprite() {}
	
	public Sprite(Sprites s) {
		setSheet(s);
	}

	/**
	 * Throws on null; restarts at frame 1 of the sheet with no table, keeping frameDelay and
	 * flags.
	 */
	public final void setSheet(Sprites s) {
		if (s == null) {
			throw new NullPointerException();
		}
		sheet = s;
		elapsed = 0;
		frames = null;
		frame = 1;
	}

	/**
	 * After clearing all flags only REPEAT is set; frameDelay 256 gives one frame per update.
	 */
	public void reset() {
		super.clearFlags();
		x = 0;
		y = 0;
		elapsed = 0;
		frame = 1;
		frames = null;
		frameDelay = 256;
		setFlag(REPEAT, true);
	}

	public void update() {
		int delay = frameDelay;
		if (delay == 0 || frame == 0) {
			return;
		}
		elapsed += 256;
		int steps = elapsed / delay;
		if (steps == 0) {
			return;
		}
		int length = this.frames == null ? sheet.frameCount : this.frames.length;
		// frame is 1-based; a negative frame plays mirrored
		int newPos = (frame < 0 ? -frame : frame) - 1 + steps;

		// Example with 4 frames and REPEAT: frame 4 at delay 256 gives newPos 4, wrapped to 0 and
		// stored as frame 1. Backwards from frame 1 at delay -256, steps is -1 and newPos becomes
		// 4 + (-1 % 4) = 3, stored as frame 4. Without REPEAT it stays on the end frame.
		if (steps > 0) {
			if (newPos >= length) {
				if (hasFlags(REPEAT)) {
					newPos = newPos % length;
				} else {
					newPos = (byte) (length - 1);
				}
				setFlag(LOOPED, true);
			}
		} else if (newPos < 0) {
			if (hasFlags(REPEAT)) {
				newPos = (byte) (length + (newPos % length));
			} else {
				newPos = 0;
			}
			setFlag(LOOPED, true);
		}
		elapsed = 0;
		newPos += 1;
		frame = (byte) (frame < 0 ? -newPos : newPos);
	}

	/**
	 * Maps through the table when present and keeps the sign, so the result is a signed sheet
	 * frame number.
	 */
	public final int getFrame() {
		int frame;
		if (frames == null) {
			frame = this.frame;
		} else if (this.frame < 0) {
			frame = -frames[-this.frame - 1];
		} else {
			frame = frames[this.frame - 1];
		}
		return frame;
	}

	public void drawFrame(Graphics g, int x, int y, int frame, boolean mirror) {
		sheet.drawFrame(g, x, y, frame, mirror);
	}

	/**
	 * Draws only while flag 1 is set; a scale other than 1 on either axis goes through drawTiled.
	 */
	public void paint(Graphics g) {
		if (!hasFlags(1)) {
			return;
		}
		int f = getFrame();
		boolean mirror = hasFlags(4);
		int a = x;
		int b = y;
		a = GameScreen.toTile(a);
		b = GameScreen.toTile(b);
		if (scaleX != 1 || scaleY != 1) {
			sheet.drawTiled(g, a, b, f, mirror, scaleX, scaleY);
			return;
		}
		drawFrame(g, a, b, f, mirror);
	}

	public int getWidth() {
		return sheet.frameSize[2];
	}

	public int getHeight() {
		return sheet.frameSize[3];
	}

	public final int getCenterX() {
		return x + getScaledWidth() / 2;
	}

	public final int getCenterY() {
		return y + getScaledHeight() / 2;
	}

	public int getScaledHeight() {
		return GameScreen.toPixel(getHeight());
	}

	public int getScaledWidth() {
		return GameScreen.toPixel(getWidth());
	}

	public final int getRight() {
		return x + GameScreen.toPixel(getWidth());
	}

	public final int getBottom() {
		return y + GameScreen.toPixel(getHeight());
	}

	public final int getFrameCount() {
		if (frames == null) {
			return sheet.frameCount;
		}
		return frames.length;
	}

	/**
	 * Writes left, top, right and bottom. Mirroring, from flag 4 and flipped again by a negative
	 * index, reflects the left offset: width 32, offset 4 and size 10 give 32 - (4 + 10) = 18.
	 */
	public final void computeBounds(int frameIndex, int curX, int curY, int[] result) {
		// bounds of the given frame at the given position
		short[] origSize = sheet.getAlternateBounds(frameIndex);
		boolean mirror = hasFlags(4);
		if (frameIndex < 0) {
			mirror = !mirror;
		}
		result[0] = curX + GameScreen.toPixel(mirror ? getWidth() - (origSize[0] + origSize[2]) : origSize[0]);
		result[1] = curY + GameScreen.toPixel(origSize[1]);
		result[2] = result[0] + GameScreen.toPixel(origSize[2]);
		result[3] = result[1] + GameScreen.toPixel(origSize[3]);
	}

	public final void getBounds(int[] bounds) {
		int frame = getFrame();
		computeBounds(frame, x, y, bounds);
	}

	public final boolean containsPoint(int px, int py) {
		int[] bounds = new int[4];
		getBounds(bounds);
		return GameScreen.rectContains(px, py, px, py, bounds[0], bounds[1], bounds[2], bounds[3]);
	}

	/**
	 * Returns the first sprite in e that contains the point and overlaps this sprite's bounds, or
	 * null. Every element must be a Sprite. The two arrays are scratch buffers, allocated when
	 * null.
	 */
	public final Sprite findSpriteAt(Enumeration e, int x, int y, int[] myArea, int[] otherArea) {
		Sprite hit = null;
		if (myArea == null) {
			myArea = new int[4];
		}
		if (otherArea == null) {
			otherArea = new int[4];
		}
		getBounds(myArea);
		while (e.hasMoreElements()) {
			Sprite s = (Sprite) e.nextElement();
			if (!s.containsPoint(x, y)) {
				continue;
			}
			s.getBounds(otherArea);
			if (GameScreen.rectsOverlap(myArea, otherArea)) {
				hit = s;
				break;
			}
		}
		return hit;
	}

	/**
	 * Squared distance against squared range, so a distance equal to range counts.
	 */
	public static final boolean isWithinRadius(int x1, int y1, int x2, int y2, int range) {
		int dX = x1 - x2;
		int dY = y1 - y2;
		if (dX * dX + dY * dY <= range * range) {
			return true;
		}
		return false;
	}

	public final boolean isNear(Sprite other, int radius) {
		return isWithinRadius(getCenterX(), getCenterY(), other.getCenterX(), other.getCenterY(), radius);
	}

	public final void release() {
		sheet = null;
		frames = null;
	}

	public final void setFrames(byte[] f, int delay, boolean repeat) {
		frames = f;
		frameDelay = delay;
		setFlag(REPEAT, repeat);
		setFlag(LOOPED, false);
		elapsed = 0;
		// A negative delay starts at the last frame of the new table, or of the sheet when f is
		// null.
		frame = (byte) (delay < 0 ? getFrameCount() : 1);
	}

	public void placeFrame(int frameIndex, boolean repeat, boolean mirror) {
		// starts one of the sheet's animations; a negative delay plays it backwards
		setFrames(sheet.frameData[frameIndex], (mirror ? -sheet.frameTypes[frameIndex] : sheet.frameTypes[frameIndex]) << 8, repeat);
	}

	public final String toString() {
		return super.toString() + "\n" + sheet;
	}

	/**
	 * Moves the sprite so the anchored point of its box lands on (thisX, thisY); only axes with
	 * anchor bits change. Example: bounds from x + 8 to x + 24 with HCENTER give offset 8 and
	 * width 16, so x becomes thisX - 16. HCENTER wins over RIGHT and RIGHT over LEFT; vertical
	 * bits follow the same order.
	 */
	public final void alignEdges(int thisX, int thisY, int anchor, boolean dynamicAlign) {
		int[] me = new int[4];
		if (dynamicAlign) {
			getBounds(me);
		} else {
			me[0] = x;
			me[1] = y;
			me[2] = getRight();
			me[3] = getBottom();
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			me[2] -= me[0];
			me[0] -= x;
			int x2;
			if ((anchor & Graphics.HCENTER) != 0) {
				x2 = me[0] + me[2] / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				x2 = me[0] + me[2];
			} else {
				x2 = me[0];
			}
			x = thisX - x2;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			me[3] -= me[1];
			me[1] -= y;
			int y2;
			if ((anchor & Graphics.VCENTER) != 0) {
				y2 = me[1] + me[3] / 2;
			} else if ((anchor & Graphics.BOTTOM) != 0) {
				y2 = me[1] + me[3];
			} else {
				y2 = me[1];
			}
			y = thisY - y2;
		}
	}

	/**
	 * Takes the other sprite's box from its frame bounds or its plain position and size, picks its
	 * anchor point, then aligns this sprite to it.
	 */
	public final void alignToSprite(Sprite other, int anchor, int otherAnchor, boolean dynamicAlign, boolean dynamicOtherAlign) {
		int[] bounds = new int[4];
		if (dynamicOtherAlign) {
			other.getBounds(bounds);
		} else {
			bounds[0] = other.x;
			bounds[1] = other.y;
			bounds[2] = other.getRight();
			bounds[3] = other.getBottom();
		}
		int otherX = 0;
		int otherY = 0;
		if ((otherAnchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) != 0) {
			if ((otherAnchor & Graphics.HCENTER) != 0) {
				otherX = (bounds[0] + bounds[2]) / 2;
			} else if ((otherAnchor & Graphics.RIGHT) != 0) {
				otherX = bounds[2];
			} else {
				otherX = bounds[0];
			}
		}
		if ((otherAnchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
			if ((otherAnchor & Graphics.VCENTER) != 0) {
				otherY = (bounds[1] + bounds[3]) / 2;
			} else if ((otherAnchor & Graphics.BOTTOM) != 0) {
				otherY = bounds[3];
			} else {
				otherY = bounds[1];
			}
		}
		// anchor holds both horizontal and vertical anchor bits. An axis with no anchor bit in
		// otherAnchor uses 0 as its target.
		alignEdges(otherX, otherY, anchor, dynamicAlign);
	}
}
