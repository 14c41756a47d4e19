/*
 * Runs one play session as a single shared screen. It loads sprites and sounds once, steps through
 * numbered level files and keeps a per-level turn clock. It also draws the health icons, the
 * score, a turn dial and the health bar of the last attacker over the level. openSlot builds or
 * reuses the instance and then restores a 13-byte save or starts fresh. start hands the screen to
 * the GameScreen loop at 50 ms per frame. State passes through inherited flag bits:
 * FLAG_LEVEL_READY makes update load the next level, and FLAG_DIALOG_OPEN switches update from
 * play to scrolling and number entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class PlayScreen extends Component {

	public int turn = 0;
	public byte level = 0;
	/**
	 * Turn at which the timed effect entity appears. loadLevel sets it to 12000 / (2 +
	 * difficulty), so difficulty 0 gives 6000 and difficulty 2 gives 3000.
	 */
	private int turnLimit = 6000;
	/**
	 * Entity whose health bar paintContent draws; update sets it from the player's attacker and
	 * drops it when targetTimer runs out.
	 */
	private Entity target = null;
	private int targetTimer = 0;
	public byte difficulty;

	private SoundPlayer[] sfx = null;
	public Entity player = null;
	private Entity effect = null;
	/**
	 * Sheets 0 and 1 hold the digits for drawNumber, sheet 2 the health icons and sheet 3 the turn
	 * dial.
	 */
	private Sprites[] sheets = new Sprites[4];
	private static PlayScreen instance = null;
	/**
	 * Shared modal box for the level-start, quit, level-end and game-over messages; each use
	 * points its overlay at this screen first.
	 */
	private static MenuScreen dialog = new MenuScreen();

	/**
	 * Number-entry code still waiting for its value; 0 means none is pending.
	 */
	private int pendingCode = 0;

	/**
	 * A slot above 0 restores that save, and anything else starts a new game; loadResources does
	 * its loading only on the first call.
	 */
	public static final PlayScreen openSlot(int slot) throws IOException {
		if (instance == null)
			instance = new PlayScreen();
		instance.loadResources();
		if (slot > 0)
			instance.load(slot);
		else
			instance.reset();
		return instance;
	}

	public static final PlayScreen getInstance() {
		return instance;
	}

	public static final void release() {
		if (instance != null)
			instance.shutdown();
	}

	/**
	 * When the loop is running, this clears FLAG_LOOP_ACTIVE and yields until the loop reports
	 * FLAG_LOOP_EXITED, so the instance is dropped only after the loop has stopped.
	 */
	public final void shutdown() {
		setFlag(FLAG_RUNNING, false);
		if (hasFlags(FLAG_LOOP_ACTIVE)) {
			setFlag(FLAG_LOOP_ACTIVE, false);
			while (!hasFlags(FLAG_LOOP_EXITED))
				Thread.yield();
		}
		instance = null;
	}

	public final void stopPlaying() {
		setFlag(FLAG_LOOP_ACTIVE, false);
	}

	/**
	 * Level 0 makes the first update load level 1.
	 */
	public final void reset() {
		super.clearFlags();
		level = 0;
		difficulty = GameResources.getOption(4);
		player = Entity.create(32);
		player.reset();
		player.score = 0;
	}

	/**
	 * Save layout: version, level, difficulty, int score, inventory, short health. The 13-byte
	 * check leaves 4 bytes for the inventory. A wrong length or version keeps the fresh game from
	 * reset.
	 */
	public final void load(final int slot) {
		reset();
		byte data[];
		if ((data = GameResources.readSave(slot)) != null && data.length == 13)
			try {
				DataInputStream in;
				if ((in = new DataInputStream(new ByteArrayInputStream(data))).read() == SAVE_VERSION) {
					// The stored level is lowered by one and FLAG_LEVEL_READY is set, so update
					// reloads the saved level from its start: a save at level 3 becomes 2, and
					// update loads 3.
					level = (byte) (in.read() - 1);
					difficulty = (byte) in.read();
					player.score = in.readInt();
					in.readFully(player.getInventory());
					player.health = in.readShort();
					setFlag(FLAG_LEVEL_READY, true);
				}
			} catch (final IOException e) {
			}
	}

	/**
	 * Writes the same 13-byte layout that load and describeSlot read.
	 */
	public final void save(final int slot) throws IOException {
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream(13);
			DataOutputStream out;
			(out = new DataOutputStream(buffer)).write(SAVE_VERSION);
			out.write(level);
			out.write(difficulty);
			out.writeInt(player.score);
			out.write(player.getInventory());
			out.writeShort(player.health);
			GameResources.writeSave(buffer.toByteArray(), slot);
		} catch (final IOException e) {
			throw e;
		}
	}

	/**
	 * Builds "Lvl n, <difficulty name>, score Pts" for a valid save, or a dash placeholder for a
	 * missing, wrong-sized or wrong-version slot.
	 */
	public static final String describeSlot(final int slot) {
		final StringBuffer text = new StringBuffer();
		byte data[];
		if ((data = GameResources.readSave(slot)) == null || data.length != 13)
			text.append("        -        ");
		else
			try {
				DataInputStream in;
				if ((in = new DataInputStream(new ByteArrayInputStream(data)))
						.read() == SAVE_VERSION)
					text.append("Lvl ").append(in.read())
							.append(", ").append(
									GameResources.optionValues[4][in.read()])
							.append(", ").append(in.readInt()).append(
									" Pts");
				else
					text.append("        -        ");
			} catch (final IOException e) {
			}
		return text.toString();
	}

	/**
	 * Lists slots 1 to 9 and returns the chosen slot number, 1-based, or 0 if the menu was closed
	 * with any answer other than strings[20]; showAndWait's result is compared by reference.
	 */
	public static final int chooseSlot(final Component owner, final boolean save)
			throws IOException {
		GameScreen.getInstance();
		final MenuScreen menu = new MenuScreen();
		menu.setFlag(4, save);
		menu.overlay = owner;
		final String slots[] = new String[9];
		for (int i = 0; i < slots.length; ++i)
			slots[i] = describeSlot(i + 1);
		menu.initList(null, slots, GameResources.strings[20], GameResources.strings[3], true);
		return menu.showAndWait() == GameResources.strings[20] ? menu.getSelectedIndex() + 1
				: 0;
	}

	public final int getTextColor() {
		return 16051688;
	}

	/**
	 * Shows a progress message and reads the four sheets. The seven sounds are read only when
	 * option 0 is 0; otherwise sfx stays null and playSound stays silent. The entity 32 entry is
	 * read only if it is not already loaded.
	 */
	public final void loadResources() throws IOException {
		setFlag(FLAG_RUNNING, false);
		if (!hasFlags(FLAG_RESOURCES_LOADED)) {
			final GameScreen dash = GameScreen.getInstance();
			dash.showMessage(-1, 0, 3, GameResources.strings[18],
					true);
			final GameResources res = new GameResources();
			res.load("/Overlay.pak", true);
			sheets[0] = res.getSprite(0);
			sheets[1] = res.getSprite(1);
			sheets[2] = res.getSprite(2);
			sheets[3] = res.getSprite(3);
			dash.tick();
			if (GameResources.getOption(0) == 0) {
				res.load("/Sfx.pak", true);
				sfx = new SoundPlayer[7];
				for (int i = 0; i < sfx.length; ++i)
					sfx[i] = res.getSound(i);
			}
			dash.tick();
			final byte id = Entity.findIndex(32);
			if (!Entity.isUsed(id))
				Entity.loadEntry(id, res, true);
			dash.setStepPercent(100, true);
			setFlag(FLAG_RESOURCES_LOADED, true);
			dash.showMessage(-1, 0, 1, null, true);
		}
	}

	/**
	 * The level file "/N.lvl" is opened before the current level is torn down, so a missing file
	 * throws while the old level is still intact; for example, lvl 4 opens "/4.lvl".
	 */
	private final void loadLevel(final byte lvl) throws IOException {
		final GameScreen dash = GameScreen.getInstance();
		dash.startTransition(0, null);
		final String path = "/" + lvl + ".lvl";
		final InputStream in;
		if ((in = path.getClass().getResourceAsStream(path)) == null)
			throw new IOException(path + " not found");
		setFlag(FLAG_RUNNING, false);
		unloadLevel();
		level = lvl;
		dash.target = player;
		dash.setFocusTarget(new Level(in, lvl));
		dash.focusTarget.reset();
		turn = 0;
		// The turn clock restarts with each level, so the effect at turnLimit can fire once per
		// level.
		turnLimit = 12000 / (2 + difficulty);
		dash.prepareTransition(0, null);
		// Sets FLAG_DIALOG_OPEN during the level-start box, so update scrolls instead of playing
		// until the end of this method, and clears the level-end flags.
		replaceFlags(FLAG_DIALOG_OPEN | FLAG_RUNNING, FLAG_LEVEL_COMPLETE | FLAG_LEVEL_READY);
		dialog.overlay = this;
		dialog.initMessage(GameResources.strings[12] + " " + level,
				GameResources.strings[5],
				hasFlags(FLAG_AUTOSAVE_PENDING) ? GameResources.strings[43]
						: null, true);
		// The view stops following the player while the box is up and follows it again afterwards.
		dash.target = null;
		// A save is offered only while FLAG_AUTOSAVE_PENDING is set, and the flag is cleared only
		// after a save succeeds.
		if (dialog.showAndWait() == GameResources.strings[43])
			try {
				final int slot;
				// Backing out of the slot list gives 0: nothing is saved and the offer stays.
				if ((slot = chooseSlot(this, false)) > 0) {
					save(slot);
					setFlag(FLAG_AUTOSAVE_PENDING, false);
					dialog.initMessage(GameResources.strings[44],
							GameResources.strings[5], null, true);
					dialog.showAndWait();
				}
			} catch (final IOException e) {
				e.printStackTrace();
				GameScreen.showError("Error saving game: " + e);
			}
		dash.target = player;
		dash.scrollSpeed = 63;
		setFlag(FLAG_DIALOG_OPEN, false);
	}

	public final void unloadLevel() {
		setFlag(FLAG_RUNNING, false);
		final GameScreen dash = GameScreen.getInstance();
		dash.setFocusTarget(null);
		dash.target = null;
		level = -1;
	}

	/**
	 * After runScreen returns, the loop is marked inactive.
	 */
	public final void start() throws IOException {
		GameScreen.getInstance().runScreen(this, 50L);
		setFlag(FLAG_LOOP_ACTIVE, false);
	}

	/**
	 * Checks three cases in priority order: a quit request or the clear key, then the end of the
	 * level, then game over. Each one shows a blocking dialog from inside update.
	 */
	private final void handleEvents() {
		final GameScreen dash = GameScreen.getInstance();
		final int keys = dash.keysPressedSnapshot;
		if (!hasFlags(FLAG_DIALOG_OPEN) && (hasFlags(FLAG_USER_QUIT)
				|| (keys & KEY_CLEAR) != 0)) {
			replaceFlags(FLAG_DIALOG_OPEN, FLAG_USER_QUIT);
			dash.target = null;
			dialog.overlay = this;
			dialog.initMessage(GameResources.strings[17], GameResources.strings[7],
					GameResources.strings[19], true);
			if (dialog.showAndWait() == GameResources.strings[7]) {
				dialog.initMessage(GameResources.strings[45],
						GameResources.strings[7], GameResources.strings[19],
						true);
				if (dialog.showAndWait() == GameResources.strings[7]) {
					// Quitting needs two confirmations and zeroes the score first, so getScore
					// reports 0 for a quit game.
					player.score = 0;
					stopPlaying();
				} else
					dash.target = player;
			} else
				dash.target = player;
			setFlag(FLAG_DIALOG_OPEN, false);
		} else if (!hasFlags(FLAG_LEVEL_COMPLETE)
				&& (hasFlags(FLAG_PLAYER_DIED) || noActiveSprites())) {
			setFlag(FLAG_LEVEL_COMPLETE, true);
			// Flag 64 on the level removes the timed effect in update and hides the turn dial in
			// paintContent.
			dash.focusTarget.setFlag(64, true);
			dialog.overlay = this;
			dialog.initMessage(GameResources.strings[hasFlags(FLAG_PLAYER_DIED) ? 8
					: 13], GameResources.strings[5], null, true);
			dialog.showAndWait();
			// On the next update this either stops play, if the player died, or loads level + 1.
			setFlag(FLAG_LEVEL_READY, true);
		} else if (hasFlagsAndNot(FLAG_GAME_OVER, FLAG_GAME_OVER_SHOWN)) {
			setFlag(FLAG_GAME_OVER_SHOWN, true);
			dialog.overlay = this;
			dialog.initMessage(GameResources.strings[9], GameResources.strings[5],
					null, true);
			dialog.showAndWait();
			stopPlaying();
		}
	}

	/**
	 * An empty sprite list also counts as having no active sprites.
	 */
	public final boolean noActiveSprites() {
		final GameScreen dash = GameScreen.getInstance();
		final int count = dash.focusTarget.sprites.size();
		for (int i = 0; i < count; ++i)
			if (((Entity) dash.focusTarget.sprites.elementAt(i))
					.hasAnyFlag(3145728))
				return false;
		return true;
	}

	public final void update() {
		// A ready level or a fresh game at level 0 triggers a level load; a missing level file
		// ends the loop with an unchecked exception.
		if (hasFlags(FLAG_LEVEL_READY) || level == 0)
			if (hasFlags(FLAG_PLAYER_DIED))
				stopPlaying();
			else
				try {
					loadLevel((byte) (level + 1));
				} catch (final IOException e) {
					e.printStackTrace();
					throw new RuntimeException();
				}
		final GameScreen dash = GameScreen.getInstance();
		if (!hasFlags(FLAG_DIALOG_OPEN)) {
			handleEvents();
			++turn;
			if (dash.focusTarget.hasFlags(64)) {
				if (effect != null) {
					effect.setOwner(null);
					effect = null;
				}
			} else if (turn == turnLimit) {
				effect = Entity.create(17);
				effect.reset();
				effect.x = dash.focusTarget.getScaledWidth()
						- effect.getScaledWidth();
				effect.activate();
				playSound(SFX_FANFARE);
			}
			dash.focusTarget.update();
			// An attacker becomes the target for 20 frames unless it is kind 24 or 34 or has flag
			// 33554432. Without an attacker, the target is dropped when the timer runs out or its
			// health exceeds stats[8].
			if (player != null && player.attacker != null)
				if (player.attacker.kind != 24
						&& player.attacker.kind != 34
						&& !player.attacker.hasFlags(33554432)) {
					target = player.attacker;
					targetTimer = 20;
				} else {
					target = null;
					targetTimer = 0;
				}
			else if (target != null) {
				--targetTimer;
				if (targetTimer <= 0 || target.health > target.stats[8])
					target = null;
			}
		} else {
			// While a dialog is open, the arrow keys scroll 2000 units per frame; left wins over
			// right and up wins over down.
			int horz = 0;
			int vert = 0;
			int keys;
			if (((keys = dash.keysDownSnapshot) & KEY_LEFT) != 0)
				horz = -2000;
			else if ((keys & KEY_RIGHT) != 0)
				horz = 2000;
			if ((keys & KEY_UP) != 0)
				vert = -2000;
			else if ((keys & KEY_DOWN) != 0)
				vert = 2000;
			if ((horz | vert) != 0)
				dash.scrollBy(horz, vert, true);
			if (dash.enteredText != null) {
				// Text that does not parse, or a negative number, is discarded and leaves
				// pendingCode unchanged.
				int num = -1;
				try {
					num = Integer.parseInt(dash.enteredText);
				} catch (final NumberFormatException e) {
				}
				dash.enteredText = null;
				if (num >= 0) {
					// Some codes only select a value that the next entered number sets.
					if (pendingCode > 0) {
						switch (pendingCode) {
						case 7687:
							player.score = num;
							break;
						case 4276:
							player.health = (short) num;
							break;
						case 585:
							// Accepts 1 to 26 and stores num - 1 with FLAG_LEVEL_READY, so update
							// loads level num; for example, 5 stores 4 and loads 5.
							if (num >= 1 && num <= 26) {
								level = (byte) (num - 1);
								setFlag(FLAG_LEVEL_READY, true);
							}
							break;
						case 6253:
							if (Entity.findIndex(num) >= 0) {
								Entity entity;
								if ((entity = Entity.create(num)) != null) {
									entity.reset();
									entity.alignToSprite(player, 1, 1, true,
											true);
									dash.focusTarget.sprites
											.addElement(entity);
								}
							}
							break;
						case 8463:
							turn = num;
							break;
						case 423:
							// Spawns a kind-24 entity showing frame num only when getCost(num) is
							// positive, and registers it as solid in the level.
							final int cost = Entity.getCost(num);
							if (cost > 0) {
								Entity entity;
								(entity = Entity.create(24))
										.reset();
								entity.frame = (byte) num;
								entity.owner = player.owner;
								entity.alignToSprite(player, 33, 33, true, true);
								dash.focusTarget.sprites.addElement(entity);
								dash.focusTarget.addSolid(entity);
							}
							break;
						}
						pendingCode = 0;
					} else
						switch (num) {
						case 4686:
							player.setFlag(536870912, !player
									.hasFlags(536870912));
							break;
						case 7738:
							setFlag(FLAG_LEVEL_READY, true);
							// Lowers the level by 2 before update adds 1, which goes back one
							// level: at level 5 it stores 3 and loads 4.
							level -= 2;
							break;
						case 6398:
							setFlag(FLAG_LEVEL_READY, true);
							break;
						case 9577:
							// Toggles flag 32768 on the player; setting it also clears the owner
							// and state and takes a life.
							if (player.hasFlags(32768))
								player.setFlag(32768, false);
							else {
								player.setFlag(32768, true);
								player.owner = null;
								player.state = 0;
								--player.lives;
							}
							break;
						case 7687:
						case 4276:
						case 585:
						case 6253:
						case 8463:
						case 423:
							pendingCode = num;
							break;
						}
				}
			}
		}
	}

	public final void paintBackground(final Graphics g) {
		if (hasFlags(FLAG_RUNNING)) {
			final GameScreen dash = GameScreen.getInstance();
			// When FLAG_POPUP_ANIMATION is set, the screen is filled white for exactly one frame
			// in place of the level background.
			if (hasFlags(FLAG_POPUP_ANIMATION)) {
				dash.fillScreen(g, 0xFFFFFF);
				setFlag(FLAG_POPUP_ANIMATION, false);
			} else
				dash.focusTarget.paintBackground(g);
		}
	}

	public final void paintContent(final Graphics g) {
		final GameScreen dash = GameScreen.getInstance();
		if (!hasFlags(FLAG_DIALOG_OPEN)) {
			g.setColor(getTextColor());
			dash.focusTarget.paintContent(g);
			final int clipX = g.getClipX();
			final int clipY = g.getClipY();
			final int clipWidth = g.getClipWidth();
			final int clipHeight = g.getClipHeight();
			Sprites sheet;
			final short fw = (sheet = sheets[2]).frameSize[2];
			final short fh = sheet.frameSize[3];
			// Each icon stands for 30 points of stats[8], and qty counts the fully empty icons.
			// With stats[8] 100 and health 55: 3 icons, 45 missing, qty 1, icon 1 half empty and
			// icon 2 full.
			final int icons = player.stats[8] / 30;
			final int perRow = dash.viewWidth / 2 / fw;
			int qty = (player.stats[8] - player.health) / 30;
			int x = dash.clipX + 3;
			int y = dash.clipY + 3;
			for (int i = 0; i < icons; ++i) {
				if (i < qty)
					sheet.drawFrame(g, x, y, 1 /* Empty */, false);
				else if (i == qty) {
					// Pixel width of the empty part of the split icon. It is drawn in two clipped
					// passes, with the clip restored after each pass.
					final int part = (player.stats[8] - player.health) % 30 * fw / 30;
					g.clipRect(x, y, part, fh);
					sheet.drawFrame(g, x, y, 1 /* Empty */, false);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
					g.clipRect(x + part, y, fw, fh);
					sheet.drawFrame(g, x, y, 2 /* Full */, false);
					g.setClip(clipX, clipY, clipWidth, clipHeight);
				} else
					sheet.drawFrame(g, x, y, 2 /* Full */, false);
				// Icons wrap to a new row after perRow icons, which fill half the view width.
				if (i % perRow == perRow - 1) {
					x = dash.clipX + 3;
					y += fh;
				} else
					x += fw;
			}
			drawNumber(g, player.score, dash.screenWidth
					- (sheet = sheets[3]).frameSize[2] - 6, dash.clipY + 3, true);
			if (!dash.focusTarget.hasFlags(64)) {
				x = dash.screenWidth - 3 - sheet.frameSize[2];
				y = dash.clipY + 3;
				short c[] = sheet.getAlternateBounds(1);
				g.setColor(0xFFFFFF);
				g.fillRect(x + c[0], y + c[1], c[2], c[3]);
				// Dial angle is turn * 360 / turnLimit, capped at 360. The red arc ends at 90
				// degrees, so it grows clockwise from the top: turn 1500 of 6000 gives 90 degrees.
				qty = Math.min(turn * 360 / turnLimit, 360);
				if (qty > 0) {
					g.setColor(0xFF0000);
					g.fillArc(x + c[0], y + c[1], c[2], c[3], 90 - qty, qty);
				}
				sheet.drawFrame(g, x, y, 1, false);
			}
			if (target != null) {
				// The base health stat grows by half per difficulty level, with integer steps. A
				// target at that scaled maximum spans the whole view width, and the fill shows
				// health as a percent of stats[8].
				qty = Entity.baseStats[8];
				for (int i = 0; i < difficulty; ++i)
					qty += qty / 2;
				int w;
				w = target.stats[8] * dash.viewWidth / qty;
				GameScreen.drawBar(g, dash.centerX - w / 2, (sheets[0]
						.frameSize[2] * 2), w, 10, 2, 2, target.health
						* 100 / target.stats[8], 7292976, -1, 10607615,
						16317695, 9027035);
			}
		}
	}

	public final void playSound(final int index) {
		if (sfx != null)
			sfx[index].play(false);
	}

	/**
	 * Draws right-aligned so that it ends at x, least significant digit first, moving left. Frame
	 * digit + 1 is used, so frame 1 is zero; 407 draws frames 8, 1 and 5 from right to left, and
	 * values of 0 or below draw a single zero.
	 */
	public final void drawNumber(final Graphics g, int val, int x, final int y,
			final boolean fill) {
		final Sprites sheet = sheets[fill ? 0 : 1];
		if (val <= 0)
			sheet.drawFrame(g, x - sheet.getBounds(1)[2], y, 1,
					false);
		else
			while (val > 0) {
				final int digit = val % 10 + 1;
				val /= 10;
				x -= sheet.getBounds(digit)[2];
				sheet.drawFrame(g, x, y, digit, false);
			}
	}

	public final int getScore() {
		return player.score;
	}

	/**
	 * Bit masks tested against the GameScreen key snapshots.
	 */
	static final short KEY_UP = 1 << 1;
	static final short KEY_LEFT = 1 << 2;
	static final short KEY_RIGHT = 1 << 5;
	static final short KEY_DOWN = 1 << 6;
	static final short KEY_CLEAR = 1 << 10;
	static final short SFX_FANFARE = 5;
	/**
	 * Bits in the inherited flag word shared by the loop, update and paint methods.
	 */
	static final int FLAG_LOOP_ACTIVE = 1 << 0;
	static final int FLAG_LOOP_EXITED = 1 << 1;
	static final int FLAG_USER_QUIT = 1 << 4;
	static final int FLAG_DIALOG_OPEN = 1 << 5;
	static final int FLAG_RUNNING = 1 << 6;
	static final int FLAG_RESOURCES_LOADED = 1 << 7;
	static final int FLAG_LEVEL_COMPLETE = 1 << 8;
	static final int FLAG_LEVEL_READY = 1 << 9;
	static final int FLAG_AUTOSAVE_PENDING = 1 << 11;
	static final int FLAG_POPUP_ANIMATION = 1 << 12;
	static final int FLAG_GAME_OVER = 1 << 14;
	static final int FLAG_PLAYER_DIED = 1 << 16;
	static final int FLAG_GAME_OVER_SHOWN = 1 << 17;
	static final short SAVE_VERSION = 1;

}
