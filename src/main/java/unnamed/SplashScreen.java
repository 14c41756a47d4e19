/*
 * Runs a tick-driven sequence of screens: a loading screen that waits for a key, two logos that
 * spring to the center and then fly off, and a scrolling panel of wrapped texts with icon sprites
 * between them. update either runs the current step or advances step and sets up the next stage.
 * paintContent draws the current step from the same position, target and image state. startIntro
 * and startOutro reset time and set step to the value just before the first stage, so the first
 * update enters that stage; steps 6 and 8 drop the images and end a sequence.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen extends Component {
	// splash screen component
	
	public boolean soundEnabled = true;
	
	/**
	 * time counts update calls. An update that starts with time equal to nextStepTime advances
	 * step instead of running it. A nextStepTime of -1 turns this off, so the step lasts until a
	 * key press or its own exit test schedules time + 1.
	 */
	private int time = 0;
	private int nextStepTime = 0;
	private int step = 0;

	// tolerance bound for position and speed adjustment
	private final static int positionTolerance = GameScreen.toPixel(1);
	private final static int speedTolerance = GameScreen.toPixel(5);

	/**
	 * Spring gain per axis and damping, both out of 256: each tick the velocity gains 30/256 of
	 * the remaining distance and then keeps 230/256 of itself.
	 */
	private final static int xV_max = 30;
	private final static int yV_max = 30;
	private final static int traction = 230;

	private int posX = 0; // position and velocity (part of animation)
	private int posY = 0;
	private int velY = 0;
	private int velX = 0;
	private int targetX = 0; // target location for toward-target animation
	private int targetY = 0;

	/**
	 * Top-right and top-left pixels of frame 0 of images[1], read in loadIntro; paintContent fills
	 * the text column with rightPixel and the margins with leftPixel.
	 */
	private int rightPixel = 0;
	private int leftPixel = 0;

	private int barColor = 0x9B6F3C;

	/**
	 * Built by loadIntro, with wrapped texts at even indices and Sprite icons at odd indices;
	 * barWidth is the full panel width in pixels and is at least 100.
	 */
	private Object[] labels = null;
	private int barWidth = 0;

	private int dragStep = 0;

	/**
	 * Holds the splash sheets in steps 1 to 4 and the intro sheets in steps 5 and 7; set to null
	 * when a sequence ends.
	 */
	private Sprites[] images = null;

	/**
	 * nextStepTime equals time here, so the first update advances from 6 to step 7, the short
	 * two-text panel.
	 */
	public final void startIntro() {
		GameScreen game = GameScreen.getInstance();
		time = 0;
		nextStepTime = 0;
		step = 6;
		game.runScreen(this, 30L);
		setFlag(1, false);
	}

	public final void startOutro() {
		GameScreen game = GameScreen.getInstance();
		time = 0;
		nextStepTime = 0;
		// The first update moves from -1 to step 0, the loading screen; soundEnabled is saved as
		// option 0 before step 0 resets it.
		step = -1;
		game.runScreen(this, 30L);
		GameResources.setOption(0, soundEnabled ? 0 : 1);
		setFlag(1, false);
	}

	public final int getBackgroundColor() {
		return 0x808080;
	}

	/**
	 * Sheets 0 and 1 form the first logo, drawn stacked, and sheet 2 is the second logo.
	 */
	private void loadSplash() {
		try {
			GameResources rs = new GameResources();
			rs.load("/Splash.pak", false);
			images = new Sprites[3];
			images[0] = rs.getSprite(0);
			images[1] = rs.getSprite(1);
			images[2] = rs.getSprite(2);
			rs.unload();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void releaseImages() {
		images = null;
	}

	private void loadIntro(boolean allItems) {
		try {
			GameResources rs = new GameResources();
			rs.load("/Intro.pak", false);
			images = new Sprites[2];
			images[0] = rs.getSprite(0);
			images[1] = rs.getSprite(1);
			rs.unload();
			int[] pixel = new int[1];
			// Image.getRGB copies one pixel each time: first the top-right pixel of frame 0, then
			// its top-left pixel.
			images[1].frames[0].getRGB(pixel, 0, 1, images[1].frames[0].getWidth() - 1, 0, 1, 1);
			rightPixel = pixel[0];
			images[1].frames[0].getRGB(pixel, 0, 1, 0, 0, 1, 1);
			leftPixel = pixel[0];
			//==== calculate the drawable size of items
			GameScreen game = GameScreen.getInstance();
			// Example: a 60-pixel icon sheet and 20-pixel side images give barWidth max(100, 100)
			// = 100 and a text width of 100 - (20 + 3) * 2 = 54, leaving 3 pixels between the text
			// and each side image.
			barWidth = Math.max(100, images[0].frameSize[2] + images[1].frameSize[2] * 2);
			int width = barWidth - (images[1].frameSize[2] + 3) * 2;
			//==== wrapped texts alternate with sprites
			if (allItems) {
				// Seven texts, strings 26 to 32, with six icons between them showing frames 1 to 6
				// of images[0].
				labels = new Object[13];
				labels[0] = GameScreen.wrapText(GameResources.strings[26], 0, width);
				labels[2] = GameScreen.wrapText(GameResources.strings[27], 0, width);
				labels[4] = GameScreen.wrapText(GameResources.strings[28], 0, width);
				labels[6] = GameScreen.wrapText(GameResources.strings[29], 0, width);
				labels[8] = GameScreen.wrapText(GameResources.strings[30], 0, width);
				labels[10] = GameScreen.wrapText(GameResources.strings[31], 0, width);
				labels[12] = GameScreen.wrapText(GameResources.strings[32], 0, width);
				labels[1] = new Sprite(images[0]);
				((Sprite) labels[1]).frame = 1;
				labels[3] = new Sprite(images[0]);
				((Sprite) labels[3]).frame = 2;
				labels[5] = new Sprite(images[0]);
				((Sprite) labels[5]).frame = 3;
				labels[7] = new Sprite(images[0]);
				((Sprite) labels[7]).frame = 4;
				labels[9] = new Sprite(images[0]);
				((Sprite) labels[9]).frame = 5;
				labels[11] = new Sprite(images[0]);
				((Sprite) labels[11]).frame = 6;
			} else {
				// Two texts, strings 46 and 47, around one icon showing frame 6.
				labels = new Object[3];
				labels[0] = GameScreen.wrapText(GameResources.strings[46], 0, width);
				labels[2] = GameScreen.wrapText(GameResources.strings[47], 0, width);
				labels[1] = new Sprite(images[0]);
				((Sprite) labels[1]).frame = 6;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public final void paintContent(Graphics g) {
		GameScreen display = GameScreen.getInstance();
		switch (step) {
		//==== loading
		case 0: {
			display.fillScreen(g, 0xFFFFFF);
			g.setColor(0x000000);
			display.drawTextOutlined(g, 3, GameResources.strings[24], display.clipX + 3, display.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT, 0xC0C0C0);
			display.drawTextOutlined(g, 3, GameResources.strings[14], display.screenWidth - 3, display.screenHeight - 3, Graphics.BOTTOM | Graphics.RIGHT, 0xC0C0C0);
			display.drawTextOutlined(g, 3, GameResources.strings[6], display.centerX, display.centerY, Graphics.HCENTER | Graphics.BASELINE, 0xC0C0C0);
		}
		break;
		//==== first logo screen
		case 1:
		case 2: {
			display.fillScreen(g, 0xFFFFFF);
			// posY is the vertical center of the two stacked images, so images[0] starts half
			// their combined height above it.
			int posY = GameScreen.toTile(this.posY) - (images[0].frameSize[3] + images[1].frameSize[3]) / 2;
			int centerX = GameScreen.toTile(posX);
			//==== draw the two images arranged vertically, relative to their common x-center
			images[0].drawFrame(g, centerX - images[0].frameSize[2] / 2, posY, 1, false);
			posY += images[0].frameSize[3];
			images[1].drawFrame(g, centerX - images[1].frameSize[2] / 2, posY, 1, false);
		}
		break;
		//==== second logo screen
		case 3:
		case 4:
			display.fillScreen(g, 0xFFFFFF);
			images[2].drawFrame(g,
								GameScreen.toTile(posX) - images[2].frameSize[2] / 2,
								GameScreen.toTile(posY) - images[2].frameSize[3] / 2, 1, false);
			break;
		//==== scrolling intro text
		case 5:
		case 7: {
			// The panel is centered and barWidth wide. top follows posY, which never goes above 0,
			// so side images and text scroll together.
			int left = display.centerX - barWidth / 2;
			int right = display.centerX + barWidth / 2;
			int width = barWidth - images[1].frameSize[2] * 2;
			int innerLeft = left + images[1].frameSize[2];
			int innerRight = innerLeft + width;
			int top = GameScreen.toTile(posY);
			//==== side images, the right one mirrored
			images[1].drawTiled(g, left, top, 1, false, 1, 0);
			images[1].drawTiled(g, innerRight, top, 1, true, 1, 0);
			//==== color between the side images
			g.setColor(rightPixel);
			g.fillRect(innerLeft, display.clipY, width, display.viewHeight);
			//==== color outside the side images
			g.setColor(leftPixel);
			if (left > display.clipX) g.fillRect(display.clipX, display.clipY, left - display.clipX, display.viewHeight);
			if (right < display.screenWidth) g.fillRect(right, display.clipY, display.screenWidth - right, display.viewHeight);
			int lineHeight = GameScreen.fontHeight(0);
			g.setColor(0x000000);
			// Texts start one view height below top, so they enter from the bottom as posY falls.
			// The returned value becomes targetY, which update compares with clipY to end the
			// step.
			targetY = display.drawItems(g, 0, labels, display.centerX, top + display.viewHeight, Graphics.HCENTER | Graphics.TOP, lineHeight, barColor, display.clipY, display.screenHeight, lineHeight * 2, rightPixel);
		}
		break;
		default:
			break;
		}
	}

	/**
	 * Clears flag 1, then spins with Thread.yield and returns only once flag 2 is set.
	 */
	public final void close() {
		setFlag(1, false);
		while (!hasFlags(2)) {
			Thread.yield();
		}
	}

	/**
	 * Moves one tick along a damped spring. Returns true only on the tick that snaps onto the
	 * target, with both offsets within positionTolerance and both speeds within speedTolerance;
	 * after that it returns false at once. Example: 1000 units away with no speed, velX becomes
	 * 30000 / 256 = 117, then 117 * 230 / 256 = 105. Integer division gives no pull below 9 units,
	 * so the snap ends the motion.
	 */
	private boolean moveTowardTarget() {
		if (posX == targetX && posY == targetY) {
			return false;
		}
		//====
		velX += ((targetX - posX) * xV_max) / 256;
		velY += ((targetY - posY) * yV_max) / 256;
		velX = (velX * traction) / 256;
		velY = (velY * traction) / 256;
		//====
		posX += velX;
		posY += velY;
		//====
		if (Math.abs(posY - targetY) <= positionTolerance && Math.abs(posX - targetX) <= positionTolerance && Math.abs(velX) <= speedTolerance && Math.abs(velY) <= speedTolerance) {
			//==== stabilize at the target and stop moving
			posX = targetX;
			posY = targetY;
			velX = 0;
			velY = 0;
			return true;
		}
		return false;
	}

	/**
	 * One tick per call; time is incremented at the end whichever branch ran.
	 */
	public final void update() {
		GameScreen game = GameScreen.getInstance();
		if (nextStepTime < 0 || time != nextStepTime) {
			int keysPressed = game.keysPressedSnapshot;
			switch (step) {
			case 0:
				// 0x400 also falls inside the 0x700 mask below, so this key both turns sound off
				// and ends the loading screen.
				if ((keysPressed & 0x400) != 0) {
					soundEnabled = false;
				}
				break;
			case 1:
				// A settled logo holds for 10 ticks; if it never settles, the 200-tick limit set
				// on entry advances the step.
				if (moveTowardTarget()) {
					nextStepTime = time + 10;
				}
				break;
			case 2:
				moveTowardTarget();
				// Once the logo is above or right of its off-screen target, the next tick
				// advances.
				if (posY < targetY || posX > targetX) {
					nextStepTime = time + 1;
				}
				break;
			case 3:
				if (moveTowardTarget()) {
					nextStepTime = time + 10;
				}
				break;
			case 4:
				moveTowardTarget();
				if (posY < targetY || posX > targetX) {
					nextStepTime = time + 1;
				}
				break;
			case 5:
			case 7:
				// targetY comes from the last paint; once it is above clipY the text has left the
				// view.
				if (targetY < game.clipY) {
					nextStepTime = time + 1;
				}
				int keysDown = game.keysDownSnapshot;
				// Bit 0x40 moves posY 4 pixels down per tick and bit 2 moves it 4 pixels up; with
				// neither, it falls by half a pixel. The clamp at 0 keeps the text from moving
				// below where it started.
				if ((keysDown & 0x40) != 0) {
					dragStep = GameScreen.toPixel(-4);
				} else if ((keysDown & 2) != 0) {
					dragStep = GameScreen.toPixel( 4);
				} else {
					dragStep = GameScreen.toPixel( 1) / -2;
				}
				posY += dragStep;
				if (posY > 0) posY = 0;
				break;
			case 6:
			case 8:
				break;
			}
			//==== key press moves on to the next step
			if ((keysPressed & 0x700) != 0) {
				nextStepTime = time + 1;
			}
		} else {
			step++;
			switch (step) {
			case 0:
				soundEnabled = true;
				nextStepTime = -1;
				game.prepareTransition(0, null);
				break;
			case 1:
				//==== first logo flies in
				loadSplash();
				// Starts half its width left of the screen and below the bottom by the height of
				// images[2]; 200 ticks is the longest this step lasts.
				posX = GameScreen.toPixel(-(images[0].frameSize[2] / 2));
				posY = GameScreen.toPixel(game.screenHeight + images[2].frameSize[3]);
				velX = 20000;
				velY = 7000;
				targetX = GameScreen.toPixel(game.centerX);
				targetY = GameScreen.toPixel(game.centerY);
				nextStepTime = time + 200;
				break;
			case 2:
				// Target lies past the right edge and one view height above clipY.
				targetX = GameScreen.toPixel(game.screenWidth + game.viewWidth);
				targetY = GameScreen.toPixel(game.clipY - game.viewHeight);
				nextStepTime = time + 200;
				break;
			case 3:
				//==== second logo flies in
				posX = GameScreen.toPixel(-(images[2].frameSize[2] / 2));
				posY = GameScreen.toPixel(game.screenHeight);
				velX = 20000;
				velY = 7000;
				targetX = GameScreen.toPixel(game.centerX);
				targetY = GameScreen.toPixel(game.centerY);
				nextStepTime = time + 200;
				break;
			case 4:
				targetX = GameScreen.toPixel(game.screenWidth);
				targetY = GameScreen.toPixel(game.clipY - game.viewHeight);
				nextStepTime = time + 200;
				break;
			case 5:
				game.startTransition(0, null);
				loadIntro(true);
				//==== set text position
				posY = 0;
				posX = 0;
				// targetY starts at screenHeight so the clipY test in update cannot end the step
				// before the first paint sets it.
				targetY = game.screenHeight;
				nextStepTime = -1;
				game.prepareTransition(0, null);
				break;
			case 6:
				game.startTransition(0, null);
				// Both ending steps leave no timed advance pending.
				setFlag(1, false);
				releaseImages();
				break;
			case 7:
				loadIntro(false);
				//==== set text position
				posY = 0;
				posX = 0;
				targetY = game.screenHeight;
				nextStepTime = -1;
				game.prepareTransition(0, null);
				break;
			case 8:
				//==== dismissing splash screen
				game.startTransition(0, null);
				setFlag(1, false);
				releaseImages();
				break;
			default:
				break;
			}
		}
		time++;
	}
}
