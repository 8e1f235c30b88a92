/*
 * Drives the player-controlled actor. update() ticks a shared hit cooldown and stops while paused.
 * It then runs Actor.update(), starts dying when a hit flag is pending with no health left, and
 * calls updateState(), which reads KeyInput and dispatches on action to per-state handlers before
 * moveWithCollision() applies the velocities. Handlers change state through setAction and
 * startAction, which pick frames from UiTables.frameCodes, and most try* helpers return true once
 * they have changed state so the caller ends its chain. Contact fields such as onFixture,
 * ropeInReach and inClimbZone are cleared at the end of each updateState and must be set again
 * before the next one. Static fields hold the loadout, stage unlocks, packed item flags and shop
 * rows shared by every instance; setLoadout or resetLoadout fill them and applyLoadout copies them
 * into attributes and per-slot ammo values.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.Geometry;
import game.Logger;
import game.MainCanvas;

public final class Player2 extends Actor implements UiTables, StageData {

	/**
	 * Read only by handleFire and set to null at the end of every updateState, so a value stored
	 * between updates is seen by at most one update.
	 */
	Actor target;
	Actor secondaryTarget;
	/**
	 * Set in reset() from getAttribute(16399).
	 */
	public static int effectType;
	/**
	 * Shared by every instance; update() counts it down by one per call and holds it at 0.
	 */
	static int hitCooldown;
	/**
	 * While true, update() returns false before Actor.update() runs, so the player neither
	 * animates nor moves.
	 */
	public static boolean paused;
	/**
	 * True only while action is 29; updateState clears it at the start of any other state, and
	 * takeHit refuses damage while it holds.
	 */
	boolean inHiding = false;
	/**
	 * posY when a jump, fall or vault starts; state 10 compares the landing posY against it to
	 * decide fall damage.
	 */
	private static int lastJumpY;
	/**
	 * Counter threshold before the standing idle frame switches to its arm frame; starts at 25 and
	 * is redrawn after each arm animation.
	 */
	private static int idleDelay = 25;
	/**
	 * Pan added to velX and velY in state 11, stepped by 256 per update held and capped at ±2304.
	 * Only state 11 changes these private fields, so the pan carries over into the next visit to
	 * that state.
	 */
	private static int panX;
	private static int panY;
	/**
	 * Updates left in which updateComboInput accepts the next combo key; 12 after each combo step,
	 * and -1 once a key has matched.
	 */
	private int sequenceTimer;
	/**
	 * Rows are candidate combo chains and columns are steps; every entry is 16384, so each row
	 * matches the same key at every step.
	 */
	private static int[][] keyTable = {{16384, 16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}};
	/**
	 * Frame codes played by advanceCombo, indexed by pendingIndex and then sequenceStep.
	 */
	private static int[][] keySequence = {{175, 174, 176}, {-1, -1, -1}};
	private static int keyCount = Player2.keyTable.length;
	/**
	 * One bit per keyTable row still able to continue the combo.
	 */
	private static int activeMask;
	/**
	 * Index of the next combo step; keySequence[0] has three columns, so it reaches 3 after the
	 * third step.
	 */
	private static byte sequenceStep;
	/**
	 * Row matched by the latest combo key, or -1 when advanceCombo has nothing to play.
	 */
	private static int pendingIndex;
	/**
	 * Cleared at the end of each updateState. fixtureKind selects the state updateAirborne enters:
	 * 0 gives 18, 2 gives 25, 1 gives 26 and 3 gives 27, and in state 25 kind 4 makes the player
	 * fall.
	 */
	boolean onFixture;
	int fixtureKind;
	/**
	 * fixtureX and fixtureY are assigned straight to posX and posY, so they use the same 256
	 * scale; fixtureFacing is passed to turn().
	 */
	int fixtureX;
	int fixtureY;
	int fixtureFacing;
	/**
	 * Limits in posX/posY scale: states 18 and 27 keep the box or posX within minX..maxX, and
	 * state 26 keeps the box top at or below minY and falls past maxY.
	 */
	int minX;
	int maxX;
	int minY;
	int maxY;
	/**
	 * Starts at 30, so the first ladder update can already run the target check.
	 */
	private static int idleCounter = 30;
	/**
	 * Rope length at which pressing down in state 24 lets go.
	 */
	int targetDistance;
	public boolean canClimbRope;
	/**
	 * Rope length in unscaled units; state 24 keeps it at 5 or more and shifts it left by 8 to
	 * place the player.
	 */
	int distance;
	/**
	 * Added to swingAngle on each updateSwing and clamped to ±maxSwing.
	 */
	private int swingSpeed;
	/**
	 * Added to swingSpeed on each update; its sign flips each time the rope passes angle 64 while
	 * still moving.
	 */
	private int swingStep = 2;
	/**
	 * Rope pivot in posX/posY scale; state 24 sets posX and posY from it on every update.
	 */
	int anchorX;
	int anchorY;
	/**
	 * Kept within 0..128 by updateSwing. Entering state 24 sets it to 64, together with posX equal
	 * to anchorX.
	 */
	int swingAngle;
	public boolean ropeInReach;
	int ropeId;
	/**
	 * While true, updateSwing does nothing and the angle stays put.
	 */
	boolean atRest = true;
	/**
	 * Each allows one push per half swing. A push clears it, and updateSwing sets both again at
	 * each reversal or on coming to rest.
	 */
	private boolean canSwingLeft;
	private boolean canSwingRight;
	/**
	 * swingingLeft is the current swing side. swingReversed marks that the side just changed, so
	 * the next pass through angle 64 either flips swingStep or stops the swing.
	 */
	private boolean swingingLeft;
	private boolean swingReversed;
	/**
	 * maxSwing caps |swingSpeed|; swingAccel is the magnitude given to swingStep when a swing
	 * starts.
	 */
	private int maxSwing = 15;
	private int swingAccel = 2;
	/**
	 * Cleared at the end of each updateState. topLimit and bottomLimit are unscaled: they are
	 * compared with posY >> 8 and box edges, and shifted left by 8 when written to posY.
	 */
	public boolean inClimbZone;
	int topLimit;
	int bottomLimit;
	int climbX;
	int climbFacing;
	/**
	 * frameTime of the last shot, used by updateShooting to space repeat shots.
	 */
	private static long lastShotTime;
	private static long lastThrowTime = -1L;
	/**
	 * Set to -1536 on entering aim mode; states 32 and 33 step it by 848.
	 */
	public static int lookOffset = 0;
	/**
	 * Cursor actor spawned by the scope action in state 0 and kept in a static field.
	 */
	public static Actor scopeCursor;
	/**
	 * Per-stage values read by isStageUnlocked: 0 or more counts as unlocked, and -1 counts as
	 * unlocked once the previous stage is.
	 */
	public static byte[] unlockFlags = {-1, -1, -1, -1, -1, -1};
	/**
	 * Only entry 0 is read, as the stage that isStageUnlocked always accepts.
	 */
	private static byte[] stageIndexes = {0, 1, 2, 3, 4, 5};
	/**
	 * Six entries, the same count as unlockFlags.
	 */
	public static final String[] taskNames = {"\u4efb\u52a1\u4e00", "\u4efb\u52a1\u4e8c", "\u4efb\u52a1\u4e09",
			"\u4efb\u52a1\u56db", "\u4efb\u52a1\u4e94", "\u4efb\u52a1\u516d"};
	/**
	 * Weapon ids indexing StageData.weaponStats; -1 means the slot is empty.
	 */
	public static byte primaryWeapon = -1;
	public static byte secondaryWeapon = -1;
	public static byte tertiaryWeapon = -1;
	/**
	 * tertiaryType comes from typeOfSpecial and tertiaryCount from weaponStats column 5;
	 * applyLoadout copies them into attributes[40] and attributes[42].
	 */
	public static byte tertiaryType = 0;
	public static byte tertiaryCount = 0;
	/**
	 * Armor id. applyLoadout reads StageData.levelBonuses[bodyArmor - 28] into armorBonus, which
	 * raises computeBaseHp.
	 */
	public static byte bodyArmor = -1;
	private static byte armorBonus = 0;
	/**
	 * 31 packed entries, one per item id, which decodeItemFlags splits into a 2-bit, a 4-bit and a
	 * 10-bit field. Example: -32768 decodes to 2, 0, 0; 16384 to 1, 0, 0; 2048 to 0, 2, 0.
	 */
	public static short[] itemFlags = {-32768, -32768, 2048, 16384, -32768, 2048, -32768, 16384, -32768, 16384, 2048, -32768,
			16384, 2048, -32768, 16384, 2048, -32768, 16384, 2048, 2048, 16384, -32768, -32768, 16384, -32768, -32768,
			16384, -32768, -32768, 16384};
	/**
	 * Same values as itemFlags; resetItemFlags copies them back.
	 */
	private static short[] defaultItemFlags = {-32768, -32768, 2048, 16384, -32768, 2048, -32768, 16384, -32768, 16384, 2048, -32768,
			16384, 2048, -32768, 16384, 2048, -32768, 16384, 2048, 2048, 16384, -32768, -32768, 16384, -32768, -32768,
			16384, -32768, -32768, 16384};
	/**
	 * Rows are read as id at column 0 and price at column 1. While the field is null, both getters
	 * return 0.
	 */
	public static short[][] shopEntries;
	/**
	 * Column 0 of rows 0 to 3 holds the primary, secondary, tertiary and armor ids taken from
	 * getLoadout; no other column is read.
	 */
	private static byte[][] slotTypes = new byte[4][3];
	/**
	 * Per weapon slot: when that slot becomes current, entry 0 goes to attributes[34], 1 to
	 * attributes[35], 2 to attributes[38] and 3 to attributes[39].
	 */
	private int[][] slotParams = new int[2][4];
	/**
	 * Copy of an ActorStates state passed to drawScrolled; null until updateFrameOffset fetches
	 * it.
	 */
	private short[] frameOffsets;
	/**
	 * Shared by every instance. The character-2 heal in state 0 needs energy * 70 above 20000 and
	 * sets energy to 0.
	 */
	public static int energy = 20000;

	public static boolean isThirdCharacter(byte flag) {
		// True exactly when MainCanvas.characterId is 2.
		if (MainCanvas.characterId == 2)
		{
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Used by the scope action in state 0 and to choose sound 4 in updateShooting.
	 */
	private boolean hasSniperRifle()
	{
		// Always false on stage 2. Otherwise true for attributes[37] 17 to 20.
		if (MainCanvas.characterId == 2)
		{
			return false;
		}
		switch (attributes[37])
		{
			case 17:
			case 18:
			case 19:
			case 20:
				return true;
			default:
				return false;
		}
	}


	/**
	 * Gates tryStartCombo, the running attack in state 2 and attack 0 in handleFire.
	 */
	private boolean hasKnife()
	{
		// Always false on stage 2. Otherwise true when attributes[40] is 0.
		if (isThirdCharacter((byte) 2))
		{
			return false;
		} else {
			if (attributes[40] == 0)
			{
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Sets the animation id from the character before Actor.reset runs; fall() and startAction(0)
	 * then leave the player in state 0 with every contact flag cleared.
	 */
	public final void reset() {
		animId = MainCanvas.getCharacter();
		if (hasClassFlag(8)) {
			resetMovement();
		}
		super.reset();
		// 16777217 sets bits 0 and 24 of moveFlags.
		moveFlags |= 16777217;
		fall();
		startAction(0, -1, true);
		paused = false;
		onFixture = false;
		ropeInReach = false;
		hidingSpotNear = false;
		inClimbZone = false;
		effectType = getAttribute(16399);
		return;
	}

	/**
	 * Sets the starting stats. attributes[38] and attributes[34] are both 30, so tryReload cannot
	 * reload until attributes[38] drops below 30. attributes[39] 3 spaces repeat shots by more
	 * than 900 of frameTime.
	 */
	public final void resetAttributes() {
		int length = this.attributes.length;
		for (int i = 0; i < length; ++i) {
			this.attributes[i] = 0;
		}

		this.attributes[5] = 15;
		// Example: difficulty 0 gives 600, difficulty 1 gives 400, difficulty 2 gives 200. This
		// matches computeBaseHp when armorBonus is 0.
		this.attributes[1] = this.attributes[2] = (short)(600 - 200 * MainCanvas.difficulty);
		this.attributes[38] = 30;
		this.attributes[35] = 90;
		this.attributes[34] = 30;
		this.attributes[39] = 3;
		this.attributes[36] = 2;
		this.attributes[33] = 0;
	}

	/**
	 * Copies position and every attribute from another Player2; a null argument leaves this one
	 * unchanged.
	 */
	public final void copyFrom(Player2 other) {
		if (other == null) {
			return;
		}
		this.posX = other.posX;
		this.posY = other.posY;
		// Copies this.attributes.length entries, so other.attributes must be at least as long as this.attributes.
		System.arraycopy(other.attributes, 0, this.attributes, 0, this.attributes.length);
		return;
	}

	/**
	 * Every state change passes through here, including those made inside startAction. The
	 * moveFlags bit, fallbackFlags and the added flags are therefore reset on each change, before
	 * the per-state setup below.
	 */
	public final boolean setAction(int state) {
		super.setAction(state);
		// Bit 0 of moveFlags is set only for states 0, 1, 2, 9 and 10 while carrier is null. Any other state,
		// or any held carrier, clears it.
		if ((state != 1) && (state != 0) && (state != 2) && (state != 9) && (state != 10)  || (this.carrier != null)) {
			this.moveFlags &= -2;
		} else {
			this.moveFlags |= 1;
		}

		this.fallbackFlags = 1547;
		// Added on every state change; states 19 and 23 clear the same bits again.
		this.addFlags(1073750016);
		switch(state) {
			// Entering a jump records the start height for fall damage. settled, which gates
			// updateAirborne, is set at once unless the frame is frameCodes[6][0].
			case 6: {
				Player2.lastJumpY = this.posY;
				if (this.animFrame != UiTables.frameCodes[6][0]) {
					this.settled = true;
				}

				break;
			}
			case 16: {

				Player2.lastJumpY = this.posY;
				break;
			}
			case 19: {
				this.clearFlags(1073750016);
				break;
			}
			case 23: {
				this.clearFlags(1073750016);
				break;
			}
			// Hangs the player straight below the anchor. A swingable carrier starts a swing at
			// once: facing -1 gives swingSpeed 8 and swingStep swingAccel, and facing 1 gives -8
			// and -swingAccel.
			case 24: {
				this.posX = this.anchorX;
				// distance is scaled by 256 to match the scale of posY. Example: distance 20 gives
				// anchorY + 5120.
				this.posY = this.anchorY + (this.distance << 8);
				this.settled = false;
				if ((this.carrier != null) && (this.carrier.swingable)) {
					this.swingingLeft = this.getFacing() == -1;
					this.swingAngle = 64;
					this.swingReversed = true;
					this.atRest = false;
					this.canSwingLeft = true;
					this.canSwingRight = true;
					this.swingSpeed = this.getFacing() == -1 ? 8 : -8;
					this.swingStep = this.getFacing() == -1 ? this.swingAccel : -this.swingAccel;
				}
				else {
					this.atRest = true;
					this.swingAngle = 64;
				}

				this.moveFlags &= -16777217;
				this.moveFlags |= 32;
				break;
			}
			default:
				break;
		}

		return true;
	}

	/**
	 * Enters a state and sets its first frame; states not listed keep the current frame. Always
	 * returns true.
	 */
	public final boolean startAction(int state, int extra, boolean flag) {
		setAction(state);
		switch (state) {
			case 0:
				setAnimFrame(UiTables.frameCodes[0][0]);
				break;
			case 1:
				setAnimFrame(UiTables.frameCodes[1][0]);
				break;
			case 2:
				setAnimFrame(UiTables.frameCodes[2][0]);
				break;
			case 5:
				setAnimFrame(UiTables.frameCodes[5][0]);
				break;
			case 6:
				setAnimFrame(UiTables.frameCodes[6][1]);
				break;
			case 9:
				setAnimFrame(UiTables.frameCodes[9][0]);
				break;
			// Landing uses column 1 when the previous frame was frameCodes[6][7], else column 0,
			// both through setAnimOffset.
			case 10:
				if (animFrame == UiTables.frameCodes[6][7]) {
					setAnimOffset(UiTables.frameCodes[10][1], 8, -1);
					break;
				}
				setAnimOffset(UiTables.frameCodes[10][0], 8, -1);
				break;
			case 11:
				setAnimFrame(UiTables.frameCodes[11][0]);
				break;
			case 12:
				setAnimFrame(UiTables.frameCodes[12][0]);
				break;
			case 13:
				setAnimFrame(UiTables.frameCodes[13][0]);
				break;
			case 14:
				setAnimFrame(UiTables.frameCodes[14][0]);
				break;
			case 18:
				setAnimFrame(UiTables.frameCodes[18][1]);
				break;
			case 22:
				setAnimFrame(UiTables.frameCodes[22][0]);
				break;
			default:
				break;
		}
		return true;
	}

	// Key code of the direction the player faces (forward) or the opposite one
	private int directionKey(boolean forward) {
		// Forward gives 4 when hasFlag(-2147483647) holds and 8 otherwise. Backward gives the reverse.
		if (forward ^ hasFlag(-2147483647)) {
			return 8;
		}
		return 4;
	}

	public final boolean takeHit(int damage) {
		// Damage is refused while stunTimer is positive, once attributes[1] is 0 or less, and while hiding. A
		// hit that lands sets stunTimer to 12.
		if (this.stunTimer <= 0 && this.attributes[1] > 0 && !this.inHiding) {
			if(super.takeHit(damage)) {
				// While stunTimer stays positive, draw() also skips the sprite on odd values.
				this.stunTimer = 12;
				return true;
			}
			return false;
		}

		return false;
	}


	/**
	 * Runs one update of player logic: weapon switch, hiding reset, death zone, combo input and
	 * the per-state switch, then clears the per-update contact fields. Inside each case, handlers
	 * are tried in a fixed order and the first one that changes state ends the case.
	 */
	private void updateState() {
		// Key 64 swaps between the two weapon slots only when attributes[36] says there are two
		// and the player is standing or crouching.
		if (KeyInput.isJustPressed(64)) {
			if (attributes[36] > 1 && (action == 0 || action == 9)) {
				// switch between the two weapon slots
				attributes[20] = (short)((attributes[20] + 1) & 1);

				if (attributes[20] != 0) {
					switchSlot(1);
				} else {
					switchSlot(0);
				}
			}
		}
		// Outside state 29 the draw order comes from ActorStates.frameSets; state 29 sets it to 0
		// itself.
		if (action != 29) {
			drawOrder = ActorStates.frameSets[classId];
			inHiding = false;
		}
		// Forced before the switch, so case 4 runs in this same update.
		if (inDeathZone) {
			setAction(4);
			setAnimFrame(UiTables.frameCodes[4][0]);
		}

		// Runs in every state, so sequenceTimer counts down even when no combo is playing.
		updateComboInput();

		switch (action) {

			// STANDING
			case 0: {
				// Standing: the order below sets priority, from reload, fall, fire, aim, scope,
				// box climb, hide, turn, roll, climb up, climb down, jump, crouch, ledge drop and
				// run through to walking.
				int idle = frameCodes[0][0];
				int arm  = frameCodes[0][1];
				counter++;

				// Only when characterId is 2. energy * 70 > 20000 means energy is at least 286.
				if (isThirdCharacter((byte)2) && energy * 70 > 20000 && KeyInput.isJustPressed(1024)) {
					energy = 0;
					changeHealth(100);
					spawnEffectAt(this, (short)83);
				}

				// While the reload frame plays, tryReload returns true, so nothing else runs until
				// that frame ends.
				if (tryReload((byte)0, false)) break;

				if (tryFall()) break;

				// handleFire returns true whenever key 16384 is pressed or held, so no later
				// handler sees that key in this update.
				if (handleFire()) break;

				if (tryEnterAimMode()) break;

				// open the scope in front of the player
				boolean scoped;
				if (KeyInput.isJustPressed(1024) && (action == 0 || action == 9) && hasSniperRifle()) {
					// 33792 is 132 << 8 and 10240 is 40 << 8. The scope appears on the side given
					// by hasFlag(-2147483647).
					int scopeX = posX + (hasFlag(-2147483647) ? -33792 : 33792);
					int scopeY = posY - 10240;
					// When findTarget(...) returns -1, only the message is shown and no scope cursor is made.
					if (findTarget(posX, scopeY, scopeX, scopeY, false) != -1) {
						(scopeCursor = Actor.spawn(getAttribute(16402), scopeX, scopeY, hasFlag(-2147483647))).setAnimFrame(80);
						scopeCursor.update();
						scoped = true;
					} else {
						addPopup(-1, "\u6b64\u5904\u4e0d\u80fd\u6253\u5f00\u7784\u51c6\u955c", (byte) -1);
						scoped = false;
					}
				} else {
					scoped = false;
				}

				if (!scoped &&
						!tryClimbBox() &&
						!tryHide() &&
						!tryTurn() &&
						!tryRoll() &&
						!tryClimbUp() &&
						!tryClimbDown() &&
						!tryJump() &&
						!tryCrouch() &&
						!tryDropToLedge() &&
						!tryRun()) {

					boolean moved = false;
					// A forward key that no handler took starts walking.
					if ((KeyInput.isDown(directionKey(true)) || KeyInput.isJustPressed(directionKey(true)))) {
						moved = true;
						startAction(1, -1, true);
					}

					if (!moved) {
						// After idleDelay updates on the idle frame, the arm frame plays once; at
						// its end counter resets and the idle frame returns.
						if (animFrame == idle && counter > idleDelay) {
							setAnimFrame(arm);
						}
						if (animFrame == arm && animation.hasFlags(4)) {
							counter = 0;
							// The idle pause before the next arm animation is drawn again from
							// Geometry.randomInt(25, 40).
							idleDelay = Geometry.randomInt(25, 40);
							setAnimFrame(idle);
						}
					}
				}
			}
			break;

			// WALK
			case 1: {
				// Walking uses the standing chain without fire, aim or scope. On the walk frame it
				// counts updates and returns to standing when forward is released after more than
				// 3.
				int idle = UiTables.frameCodes[1][0];
				if (tryReload((byte) 1, false)) {
					break;
				}
				if (tryFall()) {
					break;
				}
				if (tryTurn()) {
					break;
				}
				if (tryRoll()) {
					break;
				}
				if (tryHide()) {
					break;
				}
				if (tryClimbUp()) {
					break;
				}
				if (tryClimbDown()) {
					break;
				}
				if (tryJump()) {
					break;
				}
				if (tryCrouch()) {
					break;
				}
				if (tryDropToLedge()) {
					break;
				}
				if (tryRun()) {
					break;
				}
				if (animFrame != idle) break;
				counter++;
				if (!KeyInput.isDown(directionKey(true)) && counter > 3) {
					startAction(0, -1, true);
					break;
				}
				tryJump();
			}
			break;
			// RUN
			case 2: {
				counter++;
				int idle = frameCodes[2][0];
				int arm = UiTables.frameCodes[2][1];

				// On a hazard tile the speed is fixed instead of read from the move data, so the
				// player keeps running at ±2048.
				if (Actor.isHazardTile(MainCanvas.mapScene.map.getTile((posX >> 8) / TileMap.tileSize, (posY >> 8) / TileMap.tileSize))) {
					// Example: getFacing() of ±1 gives ±2048.
					velX = ((getFacing() * 2 * 4) << 8);
				} else {
					readMoveData();
				}
				if (tryReload((byte)2, false)) break;
				if (tryFall()) break;

				// On the running frame: key 16384 with a knife starts the running attack, and key
				// 1 starts a jump on frame [6][6] (not for character 2). Otherwise combo, crouch,
				// jump and roll are tried, then a ledge vault or a stop.
				if (animFrame == idle) {
					boolean combo = false;

					if (KeyInput.isJustPressed(16384) && hasKnife()) {
						setAction(13);
						setAnimFrame(UiTables.frameCodes[13][0]);
						combo = true;
					}
					if (!combo && !isThirdCharacter((byte)2) && KeyInput.isJustPressed(1)) {
						setAction(6);
						setAnimFrame(UiTables.frameCodes[6][6]);
						addFlags(1073743872);
						animation.setFlags(8);
						combo = true;
					}
					if (!combo && !tryStartCombo() && !tryCrouch() && !tryJump() && !tryRoll()) {
						// posX is set so that the part offset at index 8 sits on ledgeX.
						if (!isThirdCharacter((byte) 2) && ledgeFound &&
								(KeyInput.isDown(directionKey(true)))) {
							setAction(16);
							posX = ledgeX - (animation.partOffsets[8] << 8);
							setAnimOffset(UiTables.frameCodes[16][0], 8, -1);
							combo = true;
						}
						// Releasing forward for more than 8 updates plays the stop frame, which
						// returns to standing when it ends.
						if (!combo && !KeyInput.isDown(directionKey(true)) && counter > 8) {
							counter = 0;
							setAnimFrame(arm);
						}
					}
				}
				else if (animFrame == arm) {
					if (animation.hasFlags(4)) {
						startAction(0, -1, true);
					}
				}
			}
			break;

			// KNIFE COMBO
			case 3: {
				// Knife combo: at the end of each step, advanceCombo plays the next step only if
				// checkAttackHits landed a hit (or at step 0), else the player stands. Clearing
				// the hit flag makes each step need its own hit.
				if (tryFall()) break;
				if (animation.hasFlags(4)) {
					if (!advanceCombo()) {
						startAction(0, -1, true);
					}
					clearFlags(1073807360);
				}
				checkAttackHits();
			}
			break;

			// DYING
			case 4: {
				// Dying: when the death frame ends, dialog flags are cleared and MainCanvas enters
				// state 5, in which update() no longer moves the player.
				if (animFrame == frameCodes[4][0] &&
						animation.hasFlags(4)) {
					MainCanvas.setDialogFlags(false, false);
					MainCanvas.setState(5);
					KeyInput.reset();
				}
			}
			break;

			case 5: {
				if (animation.hasFlags(4)) {
					startAction(0, -1, true);
				}
			}
			break;

			// AIRBORNE
			case 6: {
				// Airborne: updateAirborne handles landing, hanging, fixtures, ropes and steering,
				// and returns true once it has changed state. toss is taken from row 3 of
				// frameCodes.
				int idleDown = frameCodes[6][1];
				int power = frameCodes[6][2];
				int toss = frameCodes[3][3];
				int idleUp = frameCodes[6][3];
				int power2 = frameCodes[6][4];
				int idleDown2 = frameCodes[6][5];
				int idleUp2 = frameCodes[6][8];
				int landing = frameCodes[6][9];

				if (updateAirborne()) break;

				// Rising on idleDown, a ladder at head height is grabbed; otherwise the fall frame
				// starts once velY turns non-negative.
				if (animFrame == idleDown) {
					if (!tryGrabLadder()) {
						if (velY < 0) break;
						clearFlags(1077936128);
						setAnimFrame(power);
					}
				} else if (animFrame == idleUp || animFrame == idleDown2) {
					if (!tryGrabLadder() && velY >= 0) {
						clearFlags(1077936128);
						animation.setFlags(8);
						setAnimFrame(power2);
					}
				} else if (animFrame == toss) {
					// The toss frame checks for hits on each update and returns to the fall frame
					// when it ends.
					checkAttackHits();
					if (animation.hasFlags(4)) setAnimFrame(power);
				} else if (animFrame == idleUp2) {
					if (animation.hasFlags(4)) tryFall();
				} else if (animFrame == landing) {
					// On the landing frame set by tryFall, the player lands if ground is below or
					// grabs a ladder at head height.
					tryLand();
					tryGrabLadder();
				}
			}
			break;

			// CROUCH
			case 9: {
				// Crouch: the weapon's itemSlots row is weaponStats[attributes[37]][2] - 1, and
				// column 5 of that row is its crouching fire frame.
				int weaponIndex = weaponStats[attributes[37]][2] - 1;
				int idleDown = frameCodes[9][0];
				int squat = frameCodes[9][3];
				int fall = frameCodes[9][4];
				int landing = frameCodes[9][5];
				int roll = frameCodes[9][6];
				int crouchFireAnim = itemSlots[weaponIndex][5];

				if(tryReload((byte)9, false)) break;
				if(tryFall()) break;
				if(tryRoll()) break;
				if(tryClimbDown()) break;
				if(tryDropToLedge()) break;
				if(tryEnterAimMode()) break;

				// While the crouching fire frame plays, updateShooting below drives it instead of
				// handleFire.
				if (animFrame != crouchFireAnim && handleFire()) break;


				// On the idle crouch frame: up stands if nothing is above, back flips, a repeated
				// forward starts a roll, and a held forward shows the squat frame.
				if(animFrame == idleDown) {
					if (KeyInput.isJustPressed(1)) {
						standUp();
						KeyInput.reset();
					} else {
						if (KeyInput.isJustPressed(directionKey(false))) {
							flip();
						} else if (KeyInput.isRepeated(directionKey(true))) {
							setAnimFrame(roll);
						} else if (KeyInput.isDown(directionKey(true))) {
							setAnimFrame(squat);
						}
					}
				}
				else if (animFrame == squat) {
					if (!KeyInput.isDown(directionKey(true))) {
						setAnimFrame(idleDown);
					}
				}
				else if(animFrame == fall) {
					if (animation.hasFlags(4)) {
						setAnimFrame(idleDown);
					}
				}
				else if (animFrame == landing) {
					if (animation.hasFlags(4)) {
						setAnimFrame(idleDown);
					}
					checkAttackHits();
				}
				else if (animFrame == roll) {
					if (animation.hasFlags(4)) {
						setAnimFrame(idleDown);
					}
				}
				else if(animFrame == crouchFireAnim) {
					updateShooting();
				}
			}
			break;

			// LANDING; a long fall costs health
			case 10: {
				// 49152 is 192 << 8. A drop of more than 192 scaled units passes the whole of
				// attributes[1] to takeHit(), which still refuses it while stunTimer is positive.
				if (posY - lastJumpY > 49152) {
					takeHit(attributes[1]);
				}
				if (animation.hasFlags(4)) {
					startAction(0, -1, true);
				}
			}
			break;

			// FREE MOVEMENT IN FOUR DIRECTIONS
			case 11: {
				// Free movement: once the aim frame ends, each held direction sets a base speed of
				// ±512 and grows the pan. Example: holding right from panX 0, after 9 updates panX
				// is 2304 and velX is 512 + 2304 = 2816; velY is capped at ±2048 and velX is not.
				int aim     = frameCodes[11][0];
				int shoot   = frameCodes[11][1];

				if (animFrame == aim) {
					if (animation.hasFlags(4)) {
						setAnimFrame(shoot);
					}
				} else if (animFrame == shoot) {
					if (KeyInput.isJustPressed(directionKey(false))) {
						flip();
					}

					boolean moveLeft  = KeyInput.isDown(4);
					boolean moveRight = KeyInput.isDown(8);
					boolean moveUp    = KeyInput.isDown(1);
					boolean moveDown  = KeyInput.isDown(2);
					int moveSpeed = 0;
					int climbSpeed = 0;

					// With both left and right held, right sets moveSpeed last, while the two panX
					// steps cancel out.
					if (moveLeft) {
						moveSpeed = -512;
						if (panX > -2304) panX -= 256;
					}
					if (moveRight) {
						moveSpeed = 512;
						if (panX < 2304) panX += 256;
					}
					if (moveUp) {
						climbSpeed = -512;
						if (panY > -2304) panY -= 256;
					}
					if (moveDown) {
						climbSpeed = 512;
						if (panY < 2304) panY += 256;
					}

					velX = moveSpeed + panX;
					velY = climbSpeed + panY;

					// velY is kept within ±2048.
					if (velY >= 2048) velY = 2048;
					else if (velY <= -2048) velY = -2048;
					if (velX == 2048 * getFacing()) velX = 2048 * getFacing();

					// velX survives only while the forward key is pressed, so moving backward
					// needs the flip above first.
					if (!KeyInput.isDown(directionKey(true)) && !KeyInput.isJustPressed(directionKey(true))) velX = 0;
					if (!KeyInput.isDown(1) && !KeyInput.isJustPressed(1) && !KeyInput.isDown(2) && !KeyInput.isJustPressed(2)) velY = 0;
					// Key 16 leaves free movement: the player falls if there is no ground, else
					// stands.
					if (KeyInput.isJustPressed(16) && !tryFall()) {
						startAction(0, -1, true);
					}
				}
			}
			break;

			case 12: {
				if (animation.hasFlags(4)) {
					startAction(0, -1, true);
				}
			}
			break;

			// RUNNING ATTACK
			case 13: {
				if (tryFall()) break;
				if (animation.hasFlags(4)) startAction(0, -1, true);
				checkAttackHits();
			}
			break;

			// HANGING FROM A LEDGE
			case 14: {
				// Hanging: up climbs onto the ledge, down lets go, and on frame [14][2] the player
				// drops once counter reaches 30.
				if (KeyInput.isJustPressed(1)) {
					setAction(15);
					setAnimFrame(UiTables.frameCodes[15][0]);
					animation.setFlags(8);
				} else if (KeyInput.isJustPressed(2)) {
					tryFall();
					velX = 0;
				} else if (animFrame == UiTables.frameCodes[14][2]) {
					// Waits 30 updates of counter before dropping.
					if (counter < 30) break;
					tryFall();
					velX = 0;
				} else if (animFrame == UiTables.frameCodes[14][1] &&
						animation.hasFlags(4)) {
					setAnimFrame(UiTables.frameCodes[14][0]);
				}
			}
			break;

			// CLIMBING ONTO OR DOWN FROM A LEDGE
			case 15: {
				// Frame [15][1], set by the ledge descent, ends in a hang facing the same way;
				// frame [15][0], set when climbing up, ends through standUp.
				if (animFrame == UiTables.frameCodes[15][1]) {
					if (animation.hasFlags(4)) {
						startAction(14, -1, true);
						turn(getFacing());
					}
				} else if (animFrame == UiTables.frameCodes[15][0] &&
						animation.hasFlags(4)) {
					standUp();
				}
			}
			break;

			case 16: {

				// Shifts bind looser than +, so the bound is (bottomLimit + 10) << 8; example:
				// bottomLimit 100 gives 28160. Inside a climb zone near its bottom, the vault
				// becomes a climb at bottomLimit.
				if (inClimbZone && (prevAction != 28 || counter > 10 * getFrameStep()) && posY <= bottomLimit + 10 << 8) {
					posY = bottomLimit << 8;
					turn(climbFacing);
					posX = climbX + ((getFacing() == -1 ? 1 : 0) << 8);
					setAction(28);
					setAnimOffset(UiTables.frameCodes[28][0], -1, 3);
					animation.clearFlags(8);
					turn(climbFacing);
				}

				// Vault frames: [16][0] runs while forward is held and no hang is taken, [16][1]
				// waits for landing, and key 1 switches either one to [16][2].
				if (animFrame == UiTables.frameCodes[16][0]) {
					if (!tryHang()) {
						if (!KeyInput.isDown(directionKey(true)) || animation.hasFlags(4)) {
							animation.setFlags(8);
							setAnimFrame(UiTables.frameCodes[16][1]);
						}
						if (KeyInput.isJustPressed(1)) setAnimFrame(UiTables.frameCodes[16][2]);
					}
				} else if (animFrame == UiTables.frameCodes[16][1]) {
					if (!tryLand() && KeyInput.isJustPressed(1)) {
						setAnimFrame(UiTables.frameCodes[16][2]);
					}
				} else if (animFrame == UiTables.frameCodes[16][2]) {
					if (animation.hasFlags(4)) {
						settled = true;
						setAnimOffset(UiTables.frameCodes[16][3], 8, -1);
						// Example: getFacing() of -1 gives -4096, with velY -5120.
						velX = getFacing() * 16 * 16 * 16;

						velY = -5120;
						flip();
					}
				} else if (animFrame == frameCodes[16][3] && !tryGrabLadder() &&
						(velY >= 0 || blockedAbove)) {
					tryFall();
				}
			}
			break;

			// Fixture kind 0: posY stays on fixtureY on each update, while the box is kept inside
			// minX..maxX.
			case 18: {
				getBaseBox(1, Actor.tmpBoxA);
				// Box offsets are shifted by 8 to match posX. posX is pushed back so the box stays
				// inside minX..maxX.
				if (posX + velX + (tmpBoxA[0] << 8)
						< minX) {
					posX = minX - (tmpBoxA[0] << 8);
					velX = 0;
				} else if (posX + velX + (tmpBoxA[2] << 8)
						> maxX) {
					posX = maxX - (tmpBoxA[2] << 8);
					velX = 0;
				}

				posY = fixtureY;
				if (animFrame == UiTables.frameCodes[18][0]) {
					if (animation.hasFlags(4)) {
						setAnimFrame(UiTables.frameCodes[18][1]);
					}
				} else if (animFrame == UiTables.frameCodes[18][1]) {
					// Forward starts moving, back starts it with velX negated, and down or leaving
					// the fixture drops off.
					if (KeyInput.isJustPressed(directionKey(true)) || KeyInput.isDown(directionKey(true))) {
						setAnimFrame(UiTables.frameCodes[18][2]);
					} else if (KeyInput.isJustPressed(directionKey(false)) || KeyInput.isDown(directionKey(false))) {
						setAnimFrame(UiTables.frameCodes[18][2]);
						velX = -velX;
					} else if (KeyInput.isJustPressed(2) || !onFixture) {
						tryFall();
					}
				} else if (animFrame == UiTables.frameCodes[18][2]) {
					// While moving, the held key picks the sign of velX and keeps its size.
					if (KeyInput.isDown(4)) {
						velX = -Math.abs(velX);
					} else if (KeyInput.isDown(8)) {
						velX = Math.abs(velX);
					}
					if (!KeyInput.isDown(directionKey(true)) && !KeyInput.isDown(directionKey(false))) {
						setAnimFrame(UiTables.frameCodes[18][1]);
					}
				} else if (animFrame == UiTables.frameCodes[18][4]) {
					checkAttackHits();
					if (animation.hasFlags(4)) {
						setAnimFrame(UiTables.frameCodes[18][1]);
					}
				} else if (animFrame == UiTables.frameCodes[18][3]) {
					if (animation.hasFlags(4)) {
						setAnimFrame(UiTables.frameCodes[18][1]);
					}
				}
			}
			break;

			// MOVING A BOX
			case 19: {
				// Box moving: when the held key points away from the box (key 4 with posX past the
				// box, otherwise posX before it), frame [19][2] is used, else frame [19][3] unless
				// blocked behind.
				if (animFrame == UiTables.frameCodes[19][0]) {
					if (!KeyInput.isDown(4) && !KeyInput.isDown(8)) {
						tryClimbBox();
						break;
					}
					boolean isLeft;
					if ((((isLeft = KeyInput.isDown(4)) && posX > carrier.posX) ||
							(!isLeft && posX < carrier.posX))) {
						setAnimFrame(UiTables.frameCodes[19][2]);
					} else if (blockedBehind) {
						break;
					} else {
						setAnimFrame(UiTables.frameCodes[19][3]);
					}
					followBox();
				} else if (animFrame == UiTables.frameCodes[19][1]) {
					if (!KeyInput.isDown(4) && !KeyInput.isDown(8)) {
						if (!KeyInput.isJustPressed(16384) && !KeyInput.isJustPressed(2)) {
							tryClimbBox();
							break;
						}
						// Key 16384 or down lets go: this update's carrier.velX is taken back off
						// the box, the player stands, and the player is aligned to the tile grid.
						carrier.posX -= carrier.velX;
						carrier.velX = 0;
						startAction(0, -1, true);
						getBox(1, tmpBoxA);
						alignToTile(null, tmpBoxA);
						break;
					}
					boolean isLeft;
					if ((((isLeft = KeyInput.isDown(4)) && posX > carrier.posX) ||
							(!isLeft && posX < carrier.posX))) {
						setAnimFrame(UiTables.frameCodes[19][2]);
					} else if (blockedBehind) {
						break;
					} else {
						setAnimFrame(UiTables.frameCodes[19][3]);
					}
					followBox();
				} else if (animFrame == UiTables.frameCodes[19][2]) {
					followBox();
					// Frame [19][2] ends when velX is 0, or when key 4 is released while facing -1
					// or key 8 while facing 1.
					if (carrier != null && ((velX == 0) ||
							(animFrame == UiTables.frameCodes[19][2] &&
									((getFacing()
											== -1 && !KeyInput.isDown(4)) ||
											(getFacing()
													== 1 && !KeyInput.isDown(8)))))) {
						startAction(0, -1, true);
						getBox(1, tmpBoxA);
						alignToTile(null, tmpBoxA);
						velX = carrier.velX = 0;
					}
				} else if (animFrame == UiTables.frameCodes[19][3]) {
					// Frame [19][3] returns to [19][1] when facing 1 without key 4, facing -1
					// without key 8, or blocked behind; the box's last step is undone.
					if (animFrame == UiTables.frameCodes[19][3] &&
							((getFacing()
									== 1 && !KeyInput.isDown(4)) ||
									(getFacing()
											== -1 && !KeyInput.isDown(8)) || blockedBehind)) {
						setAnimFrame(UiTables.frameCodes[19][1]);
						getBox(1, tmpBoxA);
						carrier.posX -= carrier.velX;
						carrier.velX = 0;
						alignToTile(null, tmpBoxA);
					}
				}
			}
			break;

			// LADDER
			case 23: {
				// Ladder: the frames cover climbing, mounting at either end, sliding, jumping off
				// and a climbing attack.
				int climb = frameCodes[23][0];
				int mountFromBelow = UiTables.frameCodes[23][1];
				int mountFromAbove = UiTables.frameCodes[23][2];
				int climbAttack = UiTables.frameCodes[23][3];
				int slide = frameCodes[23][4];
				int jumpOff = frameCodes[23][5];
				int climbRecover = frameCodes[23][6];

				// idleCounter is static, so it is shared by every instance. It is reset only when
				// findNearestTarget(1, 20, 0, -1) finds an actor.
				idleCounter++;
				if (animFrame == climb) {
					boolean up = KeyInput.isDown(1) | KeyInput.isJustPressed(1);
					boolean down = KeyInput.isDown(2) | KeyInput.isJustPressed(2);
					boolean left = KeyInput.isDown(4) | KeyInput.isJustPressed(4);
					boolean right = KeyInput.isDown(8) | KeyInput.isJustPressed(8);
					// Climbing up past the last ladder tile with nothing above mounts the top.
					if (velY < 0 && !ladderAtHead && !blockedAbove) {
						getBox(1, tmpBoxA);
						// Snaps posY to the last row of the 16-unit cell holding tmpBoxA[1], then
						// scales by 256. Example: 37 gives 47, so posY = 12032.
						posY = (tmpBoxA[1] / TileMap.tileSize << 4) +
								TileMap.tileSize - 1 << 8;
						animation.clearFlags(10);
						setAnimFrame(mountFromAbove);
						break;
					}
					// Moving down onto ground acts as a down press at step end, so the code below
					// dismounts at the bottom.
					if (velY > 0 && groundBelow) {
						down = true;
						animation.setFlags(4);
					} else if (velY > 0 && !ladderAtHead) {
						tryFall();
					}
					animation.clearFlags(1);
					// At most once per 30 updates, a target found by findNearestTarget spawns
					// effect 87 and restarts the count.
					if (idleCounter > 30) {
						getBaseBox(1, tmpBoxA);
						Actor found = this.findNearestTarget(1, 20, 0, -1);
						if (found != null) {
							idleCounter = 0;
							spawnEffectAt(this, (short)87);
						}
					}
					// A repeated down press slides down the ladder.
					if (KeyInput.isRepeated(2)) {
						animation.clearFlags(11);
						setAnimFrame(slide);
						break;
					}
					// Key 16384 attacks only when the target found has attributes[1] above 0.
					if (KeyInput.isJustPressed(16384)) {
						getBaseBox(1, tmpBoxA);
						Actor found = this.findNearestTarget(1, 20, 0, -1);
						if (found != null && found.attributes[1] > 0) {
							setAnimFrame(climbAttack);
						}
					}
					// extraValues[0] 1, set by tryGrabLadder and the mount frames, ends the
					// current step at once so climbing continues without waiting.
					if (extraValues[0] == 1) {
						animation.setFlags(4);
						extraValues[0] = 0;
					}
					// At each step end, the climb goes on while the held key matches the sign of
					// velY (or velY is 0), giving velY ±1024; pressing up while blocked above
					// gives no speed.
					if (animation.hasFlags(4)) {
						if (up && velY <= 0 || down && velY >= 0) {
							if (!up || !blockedAbove) {
								if (animation.getFrameIndex() == 0) {
									animation.setFlags(8);
									animation.clearFlags(2);
									setAnimFrame(climb);
								} else {
									animation.setFlags(10);
									setAnimFrame(climb);
								}
								velY = up ? -1024 : 1024;
							}
							// Going down with ground below dismounts, with posY snapped to the
							// last row of the tile cell under the box.
							if (down) {
								if (groundBelow) {
									getBox(1, tmpBoxA);
									posY = (tmpBoxA[3] / TileMap.tileSize << 4) +
											TileMap.tileSize - 1 << 8;
									animation.clearFlags(10);
									animation.setFlags(8);
									setAnimFrame(mountFromBelow);
								}
								break;
							}
							if (up && !ladderAtHead && !blockedAbove) {
								getBox(1, tmpBoxA);
								posY = (tmpBoxA[1] / TileMap.tileSize << 4) +
										TileMap.tileSize - 1 << 8;
								animation.clearFlags(10);
								setAnimFrame(mountFromAbove);
							}
							break;
						}
						// With no direction held, the step timer is expired and the player stops
						// on the ladder.
						if (!left && !right) {
							animation.expireTimer(-1);
							velY = 0;
							break;
						}
						// Key 4 or key 8 jumps off after turning to -1 or 1 respectively.
						if (left) {
							turn(-1);
							animation.clearFlags(11);
							setAnimFrame(jumpOff);
							settled = true;
							break;
						}
						animation.clearFlags(11);
						turn(1);
						setAnimFrame(jumpOff);
						settled = true;
					}
				}
				else if (animFrame == mountFromBelow) {
					// When the mount from below ends: without animation flag 2 the player stands;
					// with it, climbing starts and posY is lifted by partOffsets[3] + 1 units.
					if (animation.hasFlags(4)) {
						animation.clearFlags(8);
						if (!animation.hasFlags(2)) {
							startAction(0, -1, true);
						} else {
							animation.clearFlags(2);
							animation.setFlags(1);
							setAnimFrame(climb);
							posY -= animation.partOffsets[3] + 1 << 8;
							extraValues[0] = 1;
						}
					}
				}
				else if (animFrame == mountFromAbove) {
					// The mount from above goes on into climbing when animation flag 2 is set, and
					// otherwise ends by standing.
					if (animation.hasFlags(2)) {
						if (animation.hasFlags(4)) {
							animation.setFlags(1);
							extraValues[0] = 1;
							setAnimFrame(climb);
						}
						break;
					}
					if (animation.hasFlags(4)) {
						startAction(0, -1, true);
					}
				} else if (animFrame == slide) {
					checkAttackHits();
					// Sliding attacks on the way down, falls off the ladder's bottom when nothing
					// is below, and stands once ground is reached.
					if (velY > 0 && !ladderAtHead) {
						tryFall();
					}
					if (groundBelow) {
						getBox(1, tmpBoxA);
						posY = (tmpBoxA[3] / TileMap.tileSize << 4) +
								TileMap.tileSize - 1 << 8;
						startAction(0, -1, true);
					}
				} else if (animFrame == jumpOff) {
					// Jumping off moves in the air; at its end posY shifts down by partOffsets[3]
					// and frame [6][2] plays.
					updateAirborne();
					if (animation.hasFlags(4)) {
						posY += animation.partOffsets[3] << 8;
						animation.setFlags(8);
						setAnimFrame(UiTables.frameCodes[6][2]);
					}
				} else if (animFrame == UiTables.frameCodes[6][2]) {
					// Frame [6][2] reached from the ladder falls when it ends, and otherwise lands
					// or grabs another ladder.
					updateAirborne();
					if (animation.hasFlags(4)) {
						clearFlags(1077936128);
						tryFall();
					} else if (!tryLand()) {
						tryGrabLadder();
					}
				} else if (animFrame == climbRecover) {
					if (animation.hasFlags(4)) {
						setAnimFrame(climb);
					}
				} else if (animFrame == climbAttack) {
					checkAttackHits();
					if (animation.hasFlags(4)) {
						setAnimFrame(climb);
					}
				}
			}
			break;

			// ROPE
			case 24: {
				int idle = UiTables.frameCodes[24][0];
				int arm = UiTables.frameCodes[24][1];
				int grapple = UiTables.frameCodes[24][2];
				int jump = UiTables.frameCodes[24][3];
				int dropping = UiTables.frameCodes[24][4];
				// Each push frame returns to idle once it has ended and its key is released.
				if (animation.hasFlags(4) &&
						((animFrame == arm && !KeyInput.isDown(4)) ||
						(animFrame == grapple && !KeyInput.isDown(8)) ||
						(animFrame == dropping && !KeyInput.isDown(2)) ||
						(animFrame == jump && !KeyInput.isDown(1)))) {
					setAnimFrame(idle);
				}
				if (KeyInput.isJustPressed(16384)) {
					// Both release paths clear carrier and break at once, before carrier.swingable is read below.
					carrier = null;
					if (isThirdCharacter((byte)2)) {
						startAction(6, -1, true);
					} else {
						setAction(6);
						setAnimOffset(UiTables.frameCodes[6][6], -1, 1);
					}
					animation.setFlags(8);
					// Restores bit 24 and clears bit 5 of moveFlags, the reverse of what setAction(24) did on
					// entry.
					moveFlags |= 16777216;
					moveFlags &= -33;
					break;
				}
				// Up shortens the rope by 2 per update, down to 5; down lengthens it by 5 and lets
				// go at targetDistance. Example: distance 20 with targetDistance 30 lets go on the
				// second down update.
				if (canClimbRope && (KeyInput.isJustPressed(1) || KeyInput.isDown(1))) {
					distance -= 2;
					if (distance < 5) {
						distance = 5;
					}
					if (animFrame != jump) {
						setAnimFrame(jump);
						animation.clearFlags(8);
					}
				}
				if (canClimbRope && (KeyInput.isJustPressed(2) || KeyInput.isDown(2))) {
					distance += 5;
					if (animFrame != dropping) {
						setAnimFrame(dropping);
						animation.clearFlags(8);
					}
					if (distance >= targetDistance) {
						carrier = null;
						tryFall();
						moveFlags |= 16777216;
						moveFlags &= -33;
						break;
					}
				}
				// A left push from rest starts swingSpeed 8 with swingStep -swingAccel. With speed
				// already 0 or below it grows by half, for example -10 to -15; otherwise it adds
				// 4. updateSwing then caps it at maxSwing.
				if (KeyInput.isDown(4) && canSwingLeft &&
						carrier != null && carrier.swingable) {
					if (animFrame != arm) {
						setAnimFrame(arm);
						animation.setFlags(8);
					}
					if (atRest) {
						swingSpeed = 8;
						atRest = false;
						swingingLeft = true;
						swingReversed = false;
						swingStep = -swingAccel;
					} else if (swingSpeed <= 0) {
						swingSpeed -= Math.abs(swingSpeed / 2);
					} else {
						swingSpeed += 4;
					}
					canSwingLeft = false;
				}
				// A right push mirrors the left one: from rest, speed -8 and step swingAccel, and
				// a back key at that moment also flips.
				if (KeyInput.isDown(8) && canSwingRight &&
						carrier != null && carrier.swingable) {
					if (animFrame != grapple) {
						setAnimFrame(grapple);
						animation.setFlags(8);
					}
					if (atRest) {
						swingSpeed = -8;
						atRest = false;
						swingingLeft = false;
						swingReversed = false;
						swingStep = swingAccel;
						if (KeyInput.isJustPressed(directionKey(false))) {
							flip();
						}
					} else if (swingSpeed >= 0) {
						swingSpeed += Math.abs(swingSpeed / 2);
					} else {
						swingSpeed -= 4;
					}
					canSwingRight = false;
				}
				// Without a swingable carrier, turning is the only action left.
				if (carrier == null || !carrier.swingable) {
					if (KeyInput.isJustPressed(directionKey(false))) {
						flip();
					}
				}
				updateSwing();
				// The rope position is recomputed from anchorX/anchorY every update, so any
				// earlier change to posX or posY in this case is overwritten.
				int offsetX = Geometry.cosScaled(distance << 8, swingAngle);
				int offsetY = Geometry.sinScaled(distance << 8, swingAngle);
				posX = anchorX + offsetX;
				posY = anchorY + offsetY;
			}
			break;

			case 25: {
				checkAttackHits();
				// Fixture kind 2: up jumps off with frame [6][1], and being blocked ahead or
				// fixtureKind 4 drops off.
				if (KeyInput.isJustPressed(1)) {
					setAction(6);
					setAnimOffset(UiTables.frameCodes[6][1], 0, 1);
					animation.setFlags(8);
				} else if (blockedAhead || fixtureKind == 4) {
					tryFall();
				}
			}
			break;

			case 26: {
				// Fixture kind 1: up and down move at ±1024 between minY and maxY, and the player
				// falls off past maxY.
				getBaseBox(1, tmpBoxA);
				if (posY + velY +
						(tmpBoxA[1] << 8) < minY
						) {
					posY = minY - (tmpBoxA[1] << 8);
					velY = 0;
				}
				if (KeyInput.isJustPressed(directionKey(false))) {
					flip();
				}

				if (animFrame == frameCodes[26][0]) {
					if (KeyInput.isDown(1)) {
						setAnimFrame(UiTables.frameCodes[26][1]);
						velY = -1024;
					} else if (KeyInput.isDown(2)) {
						animation.setFlags(2);
						setAnimFrame(UiTables.frameCodes[26][1]);
						velY = 1024;
					}
				} else if (animFrame == UiTables.frameCodes[26][1]) {
					if (posY + velY +
							(tmpBoxA[1] << 8) > maxY
							) {
						tryFall();
					}
					if (!KeyInput.isDown(1) && !KeyInput.isDown(2)) {
						if (animation.hasFlags(2)) {
							animation.clearFlags(2);
						}
						setAnimFrame(UiTables.frameCodes[26][0]);
					}
				}
			}
			break;

			case 27: {
				// counter steps by getFrameStep() here, feeding the re-entry gates in
				// updateAirborne.
				counter += getFrameStep();
				// Fixture kind 3: frame [27][4] is the entry that opened a SceneEffects slot. A
				// repeated up climbs on and closes the slot; otherwise the player falls once the
				// slot is done.
				if (animFrame == frameCodes[27][4]) {
					if (KeyInput.isRepeated(1) && !blockedAbove) {
						setAnimFrame(frameCodes[27][5]);
						SceneEffects.closeSlot();
						posY = fixtureY;
					} else if (SceneEffects.isSlotDone()) {
						tryFall();
					}
				} else if (animFrame == frameCodes[27][5]) {
					if (animation.hasFlags(4)) {
						setAnimFrame(frameCodes[27][7]);
					}
				} else if (animFrame == frameCodes[27][0]) {
					// On frame [27][0]: forward moves and back flips. Otherwise, up climbs to
					// frame [27][2] while on the fixture with nothing above, and down or leaving
					// the fixture falls.
					if (KeyInput.isJustPressed(directionKey(true)) || KeyInput.isDown(directionKey(true))) {
						setAnimFrame(frameCodes[27][1]);
					} else if (KeyInput.isJustPressed(directionKey(false))) {
						flip();
					} else if (!KeyInput.isJustPressed(2) && onFixture) {
						if ((KeyInput.isJustPressed(1) || KeyInput.isDown(1)) && !blockedAbove) {
							setAnimFrame(frameCodes[27][2]);
							posY = fixtureY;
						}
					} else {
						tryFall();
					}
				} else if (animFrame == frameCodes[27][1]) {
					if (!onFixture) {
						tryFall();
					} else if (!KeyInput.isDown(directionKey(true))) {
						setAnimFrame(frameCodes[27][0]);
					}
				} else if (animFrame == frameCodes[27][6]) {
					if (animation.hasFlags(4)) {
						setAnimFrame(frameCodes[27][7]);
					}
				} else if (animFrame == frameCodes[27][7]) {
					// On frame [27][7]: forward moves, back flips, down drops to [27][9] at
					// fixtureY + 256, and up jumps.
					if (KeyInput.isJustPressed(directionKey(true)) || KeyInput.isDown(directionKey(true))) {
						setAnimFrame(frameCodes[27][8]);
					} else if (KeyInput.isJustPressed(directionKey(false))) {
						flip();
					} else if (KeyInput.isJustPressed(2) || KeyInput.isDown(2)) {
						setAnimFrame(frameCodes[27][9]);
						posY = fixtureY + 256;
					} else if (KeyInput.isJustPressed(1)) {
						startAction(6, -1, true);
						animation.setFlags(8);
					}
				} else if (animFrame == frameCodes[27][8]) {
					// On the moving frame, ground ends the fixture in walking and leaving the
					// fixture falls.
					if (onGround) {
						startAction(1, -1, true);
						animation.clearFlags(8);
					} else if (!onFixture) {
						tryFall();
					} else if (!KeyInput.isDown(directionKey(true))) {
						setAnimFrame(frameCodes[27][7]);
					}
				} else if (animFrame == frameCodes[27][2]) {
					if (animation.hasFlags(4)) {
						setAnimFrame(frameCodes[27][7]);
					}
				} else if (animFrame == frameCodes[27][9]) {
					if (animation.hasFlags(4)) {
						setAnimFrame(frameCodes[27][0]);
					}
				} else if (animFrame == frameCodes[27][10]) {
					if (animation.hasFlags(4)) {
						setAnimFrame(frameCodes[27][7]);
					}
				} else if (animFrame == frameCodes[27][3] && animation.hasFlags(4)) {
					setAnimFrame(frameCodes[27][0]);
				}
			}
			break;

			// CLIMBING BETWEEN THE TOP AND BOTTOM LIMITS
			case 28: {
				int climbUp = frameCodes[28][2];
				int climbDown = frameCodes[28][3];

				// In state 28, up with canHang set hangs at the target block.
				if(canHang) {
					if(KeyInput.isJustPressed(1) || KeyInput.isDown(1)) {
						posX = targetBlockX;
						posY = targetBlockY;
						startAction(14, -1, true);
						animation.setFlags(8);
					}
				}

				if(animFrame == frameCodes[28][0] &&
						hasFlag(4)) {
					setAnimFrame(UiTables.frameCodes[28][1]);
				}
				if(animFrame == UiTables.frameCodes[28][1]) {
					if(KeyInput.isJustPressed(1)) {
						setAnimFrame(climbUp);
					}
					if(KeyInput.isJustPressed(2)) {
						setAnimFrame(climbDown);
					}
				} else if(animFrame == climbUp) {
					if(!KeyInput.isDown(1)) {
						setAnimFrame(UiTables.frameCodes[28][1]);
					} else {
						tryHang();
						getBox(1, tmpBoxA);
						// Climbing up stops moving once the box bottom is above topLimit; climbing
						// down past bottomLimit falls off.
						if(tmpBoxA[3] < topLimit) {
							velY = 0;
						}
					}
				} else if(animFrame == climbDown) {
					if(!KeyInput.isDown(2)) {
						setAnimFrame(UiTables.frameCodes[28][1]);
					}
					getBox(1, tmpBoxA);
					if(tmpBoxA[3] > bottomLimit) {
						tryFall();
					}
				}
			}
			break;

			// HIDING
			case 29: {
				// Hiding keeps inHiding true, which blocks takeHit, and draws at order 0; down
				// leaves through frame [29][3].
				inHiding = true;
				drawOrder = 0;
				if(animFrame == frameCodes[29][0]) {
					if(animation.hasFlags(4)) {
						setAnimFrame(frameCodes[29][1]);
					}
				} else if(animFrame == frameCodes[29][1]) {
					if(KeyInput.isJustPressed(2) || KeyInput.isDown(2)) {
						setAnimFrame(frameCodes[29][3]);
					}
					else if (KeyInput.isJustPressed(16384)) {
					}
				} else if(animFrame == frameCodes[29][2]) {
					if(animation.hasFlags(4)) {
						setAnimFrame(frameCodes[29][1]);
					}
				} else if(animFrame == frameCodes[29][3]) {
					if(animation.hasFlags(4)) {
						startAction(0, -1, true);
					}
				}
			}
			break;

			// CLIMBING ONTO A BOX
			case 30: {
				// Box climb end: the player stands on the box with velY 512, and the box is taken
				// as carrier again through checkBlockers with mask 6.
				int smash = UiTables.frameCodes[30][0];

				if(animFrame == smash &&
						animation.hasFlags(4)) {
					animation.clearFlags(8);
					setAction(0);
					setAnimOffset(UiTables.frameCodes[0][0], 8, 3);
					animation.clearFlags(8);
					velY = 128 * 4;
					if (carrier != null) {
						collisionMask = checkBlockers(carrier, 6);
						updateCarrier();
					}
				}
			}
			break;

			// SHOOTING
			case 31: {
				updateShooting();
			}
			break;

			// AIMING WHILE STANDING
			case 32: {
				updateAimStanding();
			}
			break;

			// AIMING WHILE CROUCHING
			case 33: {
				updateAimCrouching();
			}
			break;

			default:
				break;
		}

		// These contact fields last one update; the checks that set them must run again before the
		// next updateState.
		onFixture = false;
		ropeInReach = false;
		inClimbZone = false;
		target = null;
		secondaryTarget = null;
		return;
	}

	/**
	 * A repeated forward press runs; a single press is left to the walk check in state 0.
	 */
	private boolean tryRun() {
		if (KeyInput.isRepeated(directionKey(true))) {
			startAction(2, -1, true);
			return true;
		}
		return false;
	}

	/**
	 * Returns true after a flip, so in states 0 and 1 any back key ends the chain before walking.
	 */
	private boolean tryTurn() {
		if (KeyInput.isDown(directionKey(false)) ||
				KeyInput.isJustPressed(directionKey(false))) {
			flip();
			return true;
		}
		return false;
	}

	/**
	 * Up pressed or held jumps. It comes after the climb and hide checks, so ladders and hiding
	 * spots take the up key first.
	 */
	private boolean tryJump() {
		if (KeyInput.isJustPressed(1) || KeyInput.isDown(1)) {
			startAction(6, -1, true);
			return true;
		}
		return false;
	}

	private boolean tryCrouch() {
		if (KeyInput.isJustPressed(2) || KeyInput.isDown(2)) {
			startAction(9, -1, true);
			return true;
		}
		return false;
	}

	/**
	 * Returns true when it put the player in the air: in state 6 on landing frame [6][9] when
	 * there is no ground below, or, while crouched on tile 17 with down just pressed, through a
	 * drop through the platform. Other states standing on ground return false.
	 */
	private boolean tryFall() {
		if (!groundBelow){
			Player2.lastJumpY = posY;
			setAction(6);
			setAnimOffset(UiTables.frameCodes[6][9], 8, 1);
			return true;
		}
		if (action == 9) {
			int tileX = (this.posX >> 8) / TileMap.tileSize;
			// The +1 samples the row just below posY >> 8.
			int tileY  = ((this.posY >> 8) + 1) / TileMap.tileSize;

			// drop through the platform below
			if (MainCanvas.mapScene.map.getTile(tileX, tileY) == 17 && KeyInput.isJustPressed(2)) {
				Player2.lastJumpY = this.posY;
				this.movingDown = false;
				// Adds 4096, that is 16 unscaled units, before entering the fall frame.
				this.posY += 16 * 16 * 16;
				setAction(6);
				setAnimFrame(UiTables.frameCodes[6][2]);
				return true;
			}

		}

		return false;
	}

	/**
	 * Starts the knife combo with only row 0 active and step 0. updateComboInput then reads the
	 * same key press to set pendingIndex 0, and advanceCombo plays keySequence[0][0]. If the key
	 * is held but not just pressed, nothing matches and state 3 keeps the current frame.
	 */
	private boolean tryStartCombo() {
		if ((KeyInput.isJustPressed(16384) || KeyInput.isDown(16384)) && hasKnife()) {
			setAction(3);
			sequenceTimer = 12;
			pendingIndex = -1;
			activeMask = 0;
			activeMask |= 1;
			sequenceStep = 0;
			updateComboInput();
			advanceCombo();
			return true;
		}
		return false;
	}

	/**
	 * Landing clears settled, so updateAirborne does nothing until the next jump sets it.
	 */
	private boolean tryLand() {
		if (groundBelow) {
			settled = false;
			startAction(10, -1, true);
			return true;
		}
		return false;
	}

	/**
	 * Runs only while settled, in this order: land, hang, low-block vault, fixtures, rope, climb
	 * zone, then air steering. Each success returns true and skips the rest.
	 */
	private boolean updateAirborne() {
		if (settled) {
			if (tryLand()){
				return true;
			}
			if (tryHang()){
				return true;
			}
			if (!isThirdCharacter((byte)2) && (lowBlockAhead) && (KeyInput.isJustPressed(1)) && (lowBlockAhead)) {
				setAction(16);
				setAnimOffset(UiTables.frameCodes[16][2], 8, -1);
				return true;
			}

			// On a fixture this returns true even when no kind matched, so steering is skipped for
			// that update.
			if (onFixture) {
				// The same pattern as tryHang: a state equal to prevAction is only re-entered once counter
				// passes the given multiple of getFrameStep().
				if (fixtureKind == 0 && (prevAction != 18 || counter > 3 * getFrameStep())) {
					posY = fixtureY;
					if (posX < minX) {
						posX = minX;
					} else if (posX > maxX) {
						posX = maxX;
					}

					// Kind 0 snaps to fixtureY and clamps posX into minX..maxX before entering
					// state 18.
					setAction(18);
					setAnimFrame(frameCodes[18][0]);
				} else {
					if (fixtureKind == 2 && (prevAction != 25 || counter > 3 * getFrameStep())) {
						posX = fixtureX;
						posY = fixtureY;
						turn(fixtureFacing);
						setAction(25);
						setAnimFrame(UiTables.frameCodes[25][0]);
					} else if (fixtureKind == 1 && (prevAction != 26 || counter > 3 * getFrameStep())) {
						posX = fixtureX;
						setAction(26);
						setAnimOffset(UiTables.frameCodes[26][0], -1, 1);
						if (posY < minY) posY = minY;
					} else if (fixtureKind == 3 && (prevAction != 27 || counter > 5 * getFrameStep())) {
						posY = fixtureY + 256;
						setAction(27);
						if (posX < minX) posX = minX;
						else if (posX > maxX)
							posX = maxX;

						// Frame [27][4] and a SceneEffects slot are used when velY minus accelY is
						// not negative, else frame [27][0].
						if (velY - accelY >= 0) {
							setAnimFrame(frameCodes[27][4]);
							SceneEffects.openSlot(false, (posX >> 8) - 30,
									posY >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
						} else {
							setAnimFrame(UiTables.frameCodes[27][0]);
						}
					}
					animation.clearFlags(8);
				}
				return true;
			}

			// A rope in reach is grabbed unless the player just left a rope and counter has not
			// passed 5 frame steps.
			if (ropeInReach && (prevAction != 24 || counter > 5 * getFrameStep())) {
				setAnimOffset(frameCodes[24][0], -1, 1);
				setAction(24);
				animation.clearFlags(8);
				return true;
			}

			if (inClimbZone && (prevAction != 28 || counter > 10 * getFrameStep())) {
				// When falling and nearer topLimit than bottomLimit, the climb starts at the top,
				// else at the bottom. Example: posY >> 8 of 120 with top 100 and bottom 200 gives
				// 80 > 20, so the top.
				if ((velY > 0 && Math.abs
						((posY >> 8) - bottomLimit) >
						Math.abs((posY >> 8) - topLimit))) {
					posY = topLimit << 8;
				} else {
					posY = bottomLimit << 8;
				}

				turn(climbFacing);
				// Facing -1 puts posX 256 to the right of climbX.
				posX = climbX + ((getFacing() == -1 ? 1 : 0) << 8);
				setAnimOffset(UiTables.frameCodes[28][0], -1, 3);
				setAction(28);
				animation.clearFlags(8);
				return true;
			}

			// Back flips in the air except on the toss frame; forward sets velX to facing << 10,
			// that is ±1024.
			int idleDown = frameCodes[3][3];
			if (KeyInput.isJustPressed(directionKey(false)) &&
					animFrame != idleDown) {
				flip();
			}
			if (KeyInput.isJustPressed(directionKey(true)) ||
					KeyInput.isDown(directionKey(true))) {
				velX = getFacing() << 10;
			}
			// Moving up into a block stops vertical speed.
			if (velY <= 0 && blockedAbove) velY = 0;
		}
		return false;
	}

	/**
	 * Checks the open rows against this update's keys and records the first match in pendingIndex.
	 * Other rows stay open only if they also matched and still have steps left. Setting
	 * sequenceTimer to -1 stops matching until advanceCombo reopens the window.
	 */
	private void updateComboInput() {
		if (sequenceTimer <= 0) return;
		--sequenceTimer;
		int count = keyCount;

		for (int i = 0; i < count; ++i) {

			// activeMask starts as 1 in tryStartCombo and its bits are only ever cleared. So
			// pendingIndex is only ever 0 or -1, and only keySequence[0] is read. The mask test
			// comes first so keyTable[i][sequenceStep] is never read once a row is dropped, even
			// after sequenceStep reaches 3.
			if ((activeMask & 1 << i) != 0  &&
					KeyInput.isJustPressed(keyTable[i][sequenceStep])) {
				pendingIndex = i;
				System.out.println("index = " + i);

				for (int j = 0; j < count; ++j) {

					if (i == j || (activeMask & 1 << j) == 0) {
						continue;
					}

					if (KeyInput.isJustPressed(keyTable[j][sequenceStep]) && sequenceStep < keyTable[j].length - 1) {
						continue;
					}

					activeMask &= ~(1 << j);
				}

				sequenceTimer = -1;
				break;
			}
		}
	}

	private boolean advanceCombo() {
		if (pendingIndex < 0) return false;
		// Past the first step, a step only advances while hasFlag(1073807360) holds. checkAttackHits
		// calls addFlags(1073807360) on a hit, and case 3 calls clearFlags(1073807360) at each animation end.
		if (hasFlag(1073807360) || sequenceStep == 0) {
			setAnimFrame(keySequence[pendingIndex][sequenceStep]);
			sequenceTimer = 12;
			// After the last column the row's bit is cleared. Example: three steps play
			// keySequence[0][0], [0][1] and [0][2], leaving sequenceStep 3 and activeMask 0.
			if (++sequenceStep >= keySequence[pendingIndex].length) {
				activeMask &= ~(1 << pendingIndex);
			}

			pendingIndex = -1;
			return true;
		}
		return false;
	}

	/**
	 * Scans every live actor in MainCanvas against the attack box (box 2); a zero-width or
	 * zero-height box, or a stopped animation, means no attack this frame. Each hit marks the
	 * player with 1073807360, which lets advanceCombo continue, then marks the target and passes
	 * this player to its saveSnapshot.
	 */
	private void checkAttackHits() {
		getBox(2, Actor.tmpBoxA);
		if (Actor.tmpBoxA[0] == Actor.tmpBoxA[2]) {
			return;
		}
		if (Actor.tmpBoxA[1] == Actor.tmpBoxA[3]) {
			return;
		}
		if (!isAnimating()) {
			return;
		}
		for (int i = MainCanvas.actorHead; i != -1; i = MainCanvas.actorNext[i]) {
			Actor other = MainCanvas.actors[i];
			// A target must have bit 1 of its class flag mask, health above 0, no stun and flag
			// -2147483640.
			if ((ActorStates.flagMasks[other.classId] & 1) != 0 && other.attributes[1] > 0 && other.stunTimer <= 0
					&& other.hasFlag(-2147483640) && touches(other)) {
				addFlags(1073807360);
				applyFrameOffset();
				other.addFlags(1082130432);
				other.saveSnapshot(this);
			}
		}
	}

	/**
	 * Runs contact checks against every actor: class flag 32 actors go through canInteract and
	 * updateCarrier, and class flag 16 boxes start or end box contact.
	 */
	public final void onUpdate() {
		Actor other;
		for(int index = MainCanvas.actorHead; index != -1; index = MainCanvas.actorNext[index]) {
			other = MainCanvas.actors[index];
			if(other.hasClassFlag(32)) {
				if(this.pendingVelX != 0) {
					this.velX += this.pendingVelX;
				}

				// pendingVelX is added to velX only around this test and taken off again, so velX is unchanged
				// after each actor.
				if((other != this) && (this.canInteract(other))) {
					this.updateCarrier();
				}

				if(this.pendingVelX != 0) {
					this.velX -= this.pendingVelX;
				}
			}
			else if((other != this) && (other.hasClassFlag(16))) {
				other.getBaseBox(1, tmpBoxB);
				if(!other.groundBelow) {
					MainCanvas.player.handleBoxContact(2, this);
				}
				else if(this.hitsBox(other.posX, other.posY, tmpBoxB, 10)) {
					// A grounded box within margin 10 of the base box counts as touched: contact 1
					// may start pushing, and collisionMask comes from checkBlockers with mask 6.
					this.handleBoxContact(1, other);
					this.collisionMask = this.checkBlockers(other, 6);
					this.updateCarrier();
				}
				else {
					// A grounded box outside that margin is released.
					this.handleBoxContact(2, other);
				}
			}
		}
		return;
	}

	/**
	 * Decides contact by the other actor's category. Categories other than 21, 37, 26 and 32
	 * always give true; 21 and 37 test mask 2, 26 tests mask 12 and 32 tests mask 7.
	 */
	public final boolean canInteract(Actor other) {
		int combatRange;
		switch(ActorStates.getCategory(other.classId)) {
			case 21:
			case 37:
				combatRange = 2;
				break;
			case 26:
				combatRange = 12;
				break;
			case 32:
				combatRange = 7;
				break;
			default:
				return true;
		}

		// A held carrier is dropped, with collisionMask 0, once the two boxes no longer overlap.
		if(this.carrier == other && this.carrier != null) {
			this.carrier.getBox(1, tmpBoxA);
			this.getBox(1, tmpBoxB);
			if(this.carrier == other && !Geometry.boxesOverlap(tmpBoxA, tmpBoxB)) {
				this.collisionMask = 0;
				this.carrier = null;
				return false;
			}
			return true;
		}

		// This returns false only when the held carrier no longer overlaps. A new contact is stored
		// only when the bit test against combatRange passes.
		int hit = this.checkBlockers(other, combatRange);
		if((hit & combatRange) != 0) {
			this.collisionMask = hit;
			this.carrier = other;
			return true;
		}
		return true;
	}

	/**
	 * Contact 1 means touching a box; contact 2 means leaving it.
	 */
	private void handleBoxContact(int contact, Actor other) {
		switch(contact) {
			case 1: {
				// The touched actor becomes carrier unless the player is on frame [19][0].
				if(this.carrier == null || !this.carrier.equals(other)) {
					if(this.animFrame != frameCodes[19][0]) {
						this.carrier = other;
					}
				}

				if(other != null && (this.isBehind(other))) {
					// Pushing (state 1 or 2) needs ground contact and equal posY. From state 0, key
					// 16384 does the same with equal posY.
					if((this.action) != 1 && this.action != 2 || !other.hasClassFlag(16)) {
						if(this.action == 0 && other.hasClassFlag(16) &&
								this.posY == other.posY && KeyInput.isJustPressed(16384) && this.groundBelow) {
							this.setAction(19);
							this.setAnimFrame(frameCodes[19][1]);
							this.followBox();
						}
					}
					else if(this.groundBelow && !this.blockedAhead && !this.blockedBehind && !this.carrierBelow) {
						if(this.posY == other.posY) {
							this.setAction(19);
							this.setAnimFrame(frameCodes[19][0]);
							this.followBox();
						}
					}
				}

				break;
			}
			case 2: {
				// Leaving the held box stops it, and in state 19 it also returns the player to
				// standing.
				if(this.carrier != null && this.carrier.equals(other)) {
					this.carrier.velX = 0;
					this.carrier = null;
					if(this.action == 19) {
						this.startAction(0, -1, true);
						this.collisionMask = 0;
					}
				}
				break;
			}
			default:
				break;
		}
		return;
	}

	/**
	 * Keeps the player flush against the carrier while moving a box. The box takes the player's
	 * velX, and the side comes from hasFlag(-2147483647). If the player is blocked ahead outside
	 * frames [19][0] and [19][1], the box is released through handleBoxContact(2).
	 */
	private void followBox() {
		if(this.carrier == null) {
			Logger.check(false, "m_relativeMisc is null(in followBox())");
			return;
		}

		this.carrier.velX = this.velX;
		this.carrier.getBaseBox(1, tmpBoxA);
		this.getBaseBox(1, tmpBoxB);
		if(this.hasFlag(-2147483647)) {
			if(!this.blockedAhead || (this.animFrame == frameCodes[19][0] || this.animFrame == frameCodes[19][1])) {
				// Puts the player's box edge flush with the box's far edge (the shift applies to
				// the difference), then takes back this update's velX.
				this.posX = this.carrier.posX + (tmpBoxA[2] - tmpBoxB[0] << 8);
				if(this.velX != 0) {
					this.posX -= this.velX;
				}

				return;
			}
		}
		else if(!this.blockedAhead || (this.animFrame == frameCodes[19][0] || this.animFrame == frameCodes[19][1])) {
			this.posX = this.carrier.posX + (tmpBoxA[0] - tmpBoxB[2] << 8);
			if(this.velX != 0) {
				this.posX -= this.velX;
			}

			return;
		}

		this.handleBoxContact(2, this.carrier);
		return;
	}

	/**
	 * Per-frame entry: returns false while paused or when MainCanvas.state is 2 or 5, and true
	 * otherwise. It also returns true without running updateState when Actor.update() returns
	 * false.
	 */
	public final boolean update() {
		boolean result;
		if(Player2.hitCooldown > 0) {
			--Player2.hitCooldown;
		}

		if(Player2.hitCooldown <= 0) {
			Player2.hitCooldown = 0;
		}

		if(Player2.paused) {
			return false;
		}
		if(super.update()) {
			// A pending hit flag with no health left starts dying; the flag is cleared either way.
			if(this.hasFlag(1074790400)) {
				if(this.attributes[1] <= 0) {
					this.setAction(4);
					this.setAnimFrame(UiTables.frameCodes[4][0]);
				}

				this.clearFlags(1074790400);
			}
			// State logic runs before moveWithCollision, so velocities set by the handlers apply
			// in the same update.
			this.updateState();
			// States 2 and 5 of MainCanvas skip moveWithCollision() and report false.
			if((MainCanvas.state == 2) || (MainCanvas.state == 5)) {
				result = false;
			}
			else {
				this.moveWithCollision();
				result = true;
				// When the camera is clamped, the player is kept inside Camera.viewRect.
				if(Camera.clamped) {
					this.clampToBounds(Camera.viewRect);

				}
			}
			return result;
		}
		result = true;
		return result;
	}


	/**
	 * Draws popups and the effect at screen position (posX >> 8 minus Camera.cameraX), then the
	 * sprite with frameOffsets, and then every EffectSprite after the player.
	 */
	public final void draw(Graphics graphics) {
		if(this.animation == null) {
			return;
		}

		drawPopups(graphics, (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY);
		this.drawEffect(graphics);

		// While stunTimer is positive the sprite is drawn only on even values of stunTimer.
		if((this.stunTimer <= 0 || this.stunTimer % 2 == 0)) {
			this.animation.setPosition(this.posX >> 8, this.posY >> 8);
			this.animation.drawScrolled(graphics, this.frameOffsets);
		}
		EffectSprite.drawAll(graphics);
		return;
	}

	/**
	 * The second table is empty.
	 */
	public final byte[][] getTypeTables() {
		return new byte[][] {Actor.typeIds,  new byte[0]};
	}

	/**
	 * Tries to stand. The standing frame is set first so that the box measured for scanCollisions
	 * is the standing one, and if the player is blocked above they stay crouched in state 9. From
	 * state 15 the frame is first placed through setAnimOffset.
	 */
	private void standUp() {
		if(this.action == 15) {
			this.setAnimOffset(UiTables.frameCodes[0][0], 8, -1);
		}

		this.setAnimFrame(UiTables.frameCodes[0][0]);
		this.getBox(1, tmpBoxA);
		this.scanCollisions(tmpBoxA, this.getFacing());
		if(this.blockedAbove) {
			this.startAction(9, -1, true);
			return;
		}

		this.startAction(0, -1, true);
		return;
	}

	private boolean tryHang() {
		++this.counter;
		if(!this.canHang) {
			return false;
		}
		// When prevAction is already 14, the hang is only taken again after counter exceeds 5 * getFrameStep(). counter is
		// counted up even when this returns false.
		if(this.prevAction != 14 || this.counter > 5 * this.getFrameStep()) {
			this.posX = this.targetBlockX;
			this.posY = this.targetBlockY;
			this.startAction(14, -1, true);
			return true;
		}

		return false;
	}

	/**
	 * Key 512 rolls after turn(1) when facing 1, or after a flip when facing -1. Key 256 flips
	 * when facing 1 and only rolls when facing -1.
	 */
	private boolean tryRoll() {
		boolean faceLeft = KeyInput.isJustPressed(256);
		boolean faceRight = KeyInput.isJustPressed(512);
		// setAction(int) always returns true, so this depends only on keys 256 and 512. setAction(0) still runs
		// here on every such press.
		if(!faceLeft && !faceRight || !this.setAction(0) && !this.setAction(9)) {
			return false;
		}
		if(faceRight && this.getFacing() == 1) {
			this.setAction(9);
			this.setAnimFrame(frameCodes[9][6]);
			this.turn(1);
		}
		else if(faceRight && this.getFacing() == -1) {
			this.setAction(9);
			this.setAnimFrame(frameCodes[9][6]);
			this.animation.computeParts();
			this.flip();
		}
		if(faceLeft && this.getFacing() == 1) {
			this.setAction(9);
			this.setAnimFrame(frameCodes[9][6]);
			this.animation.computeParts();
			this.flip();
		}
		else if(faceLeft && this.getFacing() == -1) {
			this.setAction(9);
			this.setAnimFrame(frameCodes[9][6]);
		}
		return true;
	}

	/**
	 * A ladder below takes priority over a ledge below; both need down just pressed.
	 */
	private boolean tryClimbDown() {
		if(KeyInput.isJustPressed(2)) {
			if(this.ladderBelow) {
				this.setAction(23);
				this.posX = this.targetBlockX;
				this.posY = this.targetBlockY;
				this.animation.setFlags(10);
				this.setAnimFrame(frameCodes[23][2]);
				return true;
			}
			if(this.ledgeBelow) {
				this.setAction(15);
				this.posX = this.ledgeBelowX;
				this.posY = this.ledgeBelowY;
				this.turn(this.ledgeBelowDir);
				this.setAnimFrame(frameCodes[15][1]);
				return true;
			}
		}

		return false;
	}

	private boolean tryClimbUp() {
		if(KeyInput.isJustPressed(1)) {
			if((this.ladderAtHead)) {
				this.setAction(23);
				this.posX = this.targetBlockX;
				this.posY = this.targetBlockY;
				this.animation.setFlags(10);
				this.setAnimFrame(frameCodes[23][1]);
				return true;
			}
		}

		return false;
	}

	/**
	 * Grabs a ladder at head height on frame [23][0], with extraValues[0] 1 so the first step ends
	 * at once. posY is lifted by the box height partOffsets[3] - partOffsets[1], shifted to posY
	 * scale.
	 */
	private boolean tryGrabLadder() {
		if((this.ladderAtHead)) {
			if(this.action != 23) {
				this.setAction(23);
			}

			this.animation.setFlags(1);
			this.extraValues[0] = 1;
			this.setAnimFrame(frameCodes[23][0]);
			this.posX = this.targetBlockX;
			this.posY = this.targetBlockY - (this.animation.partOffsets[3] - this.animation.partOffsets[1] << 8);
			return true;
		}

		return false;
	}

	/**
	 * Same ledge descent as tryClimbDown without the ladder check; in state 0 it runs only after
	 * tryClimbDown returned false.
	 */
	private boolean tryDropToLedge() {
		if(KeyInput.isJustPressed(2)) {
			if((this.ledgeBelow)) {
				this.setAction(15);
				this.posX = this.ledgeBelowX;
				this.posY = this.ledgeBelowY;
				this.turn(this.ledgeBelowDir);
				this.setAnimFrame(frameCodes[15][1]);
				return true;
			}
		}

		return false;
	}

	/**
	 * Damped pendulum: each pass through angle 64 after a reversal flips swingStep, so speed
	 * drains, and the swing rests once |swingSpeed| is 2 or less there. Example entering facing -1
	 * with speed 8 and step 2: the first update keeps angle 64 and sets step -2, then speed goes
	 * 6, 4, 2, 0 as the angle goes 70, 74, 76, 76, after which the side flips.
	 */
	final void updateSwing() {
		if(this.atRest) {
			return;
		}
		// Speed crossing zero against the current side marks a reversal and reopens both pushes.
		if((!this.swingingLeft && this.swingSpeed >= 0 || this.swingingLeft && this.swingSpeed <= 0)) {
			this.swingingLeft = !this.swingingLeft;
			this.swingSpeed = 0;
			this.swingReversed = true;
			this.canSwingRight = true;
			this.canSwingLeft = true;
		}
		else if(((this.swingingLeft && this.swingAngle >= 64 || !this.swingingLeft && this.swingAngle <= 64) && (this.swingReversed))) {
			if(Math.abs(this.swingSpeed) <= 2) {
				this.atRest = true;
				this.swingSpeed = 0;
				if(this.action == 24) {
					this.posX = this.anchorX;
				}
				this.canSwingRight = true;
				this.canSwingLeft = true;
				return;
			}
			this.swingStep = -this.swingStep;
			this.swingReversed = false;
			this.swingAngle = 64;
		}
		this.swingSpeed += this.swingStep;
		if(Math.abs(this.swingSpeed) >= this.maxSwing) {
			this.swingSpeed = this.swingSpeed > 0 ? this.maxSwing : -this.maxSwing;
		}

		// The angle is clamped to 0..128.
		this.swingAngle += this.swingSpeed;
		if(this.swingAngle < 0) {
			this.swingAngle = 0;
			return;
		}
		if(this.swingAngle > 128) {
			this.swingAngle = 128;
		}

		return;
	}

	/**
	 * Climbs onto the carried box while up is held. A column beside the player's front edge is
	 * checked from above the head down to the feet, and any tile 10 there blocks the climb.
	 * Example: topRow 4 and bottomRow 6 check rows 2 to 6.
	 */
	private boolean tryClimbBox() {
		if(KeyInput.isDown(1)) {
			// The column 15 units beyond the front part edge, then one column back toward the
			// player.
			int frontColumn = ((this.posX >> 8) + (this.getFacing() == -1 ? this.animation.partOffsets[0] - 15 : this.animation.partOffsets[2] + 15)) / TileMap.tileSize;
			int column = frontColumn + (this.getFacing() == -1 ? 1 : -1);
			int bottomRow = ((this.posY >> 8) + this.animation.partOffsets[3]) / TileMap.tileSize;
			int topRow = ((this.posY >> 8) + this.animation.partOffsets[1]) / TileMap.tileSize;
			int row = topRow - (bottomRow - topRow);
			// no climbing when a tile of type 10 is above the player
			while (row <= bottomRow && MainCanvas.mapScene.map.getTile(column, row) != 10) {
				row++;
			}
			boolean canClimb = false;
			if(row > bottomRow && this.carrier != null && this.carrier.hasClassFlag(16)) {
				this.carrier.getBaseBox(1, tmpBoxA);
				short[] box = tmpBoxA;
				// The climb needs the same posY and the player on the box's side given by the
				// facing flag; the target is the box's top corner, 256 (one unit) above it.
				if(this.posY == this.carrier.posY) {
					if(this.hasFlag(-2147483647) && this.posX > this.carrier.posX) {
						this.climbTargetX = this.carrier.posX + (box[2] << 8);
						this.climbTargetY = this.carrier.posY + (box[1] << 8) - 256;
						canClimb = true;
					}
					else if(!this.hasFlag(-2147483647) && this.posX < this.carrier.posX) {
						this.climbTargetX = this.carrier.posX + (box[0] << 8);
						this.climbTargetY = this.carrier.posY + (box[1] << 8) - 256;
						canClimb = true;
					}
				}
			}

			if(canClimb) {
				this.posX = this.climbTargetX;
				this.posY = this.climbTargetY;
				this.setAction(30);
				this.animation.setFlags(8);
				this.setAnimFrame(frameCodes[30][0]);
				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * Up near a hiding spot moves posX onto it and enters state 29.
	 */
	private boolean tryHide() {
		if (hidingSpotNear && (KeyInput.isJustPressed(1) || KeyInput.isDown(1))) {
			setAction(29);
			setAnimFrame(UiTables.frameCodes[29][0]);
			posX = hidingSpotX;
			return true;
		}
		return false;
	}

	/**
	 * Tests the given box placed at (x, y) against this player's base box grown by margin on each
	 * side. The subtraction binds before the shift, so dx is (x - posX) >> 8. A zero-width box
	 * never hits.
	 */
	public final boolean hitsBox(int x, int y, short[] box, int margin) {
		if (box[0] == box[2]) {
			return false;
		}
		getBaseBox(1, tmpBoxA);
		short[] ownBox = tmpBoxA;
		int dx = x - posX >> 8;
		int dy = y - posY >> 8;
		if (dx + box[0] <= ownBox[2] + margin && dy + box[1] <= ownBox[3] + margin) {
			if (dx + box[2] >= ownBox[0] - margin && dy + box[3] >= ownBox[1] - margin) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Returns true whenever key 16384 is pressed or held. Attack 0 with a knife starts a combo;
	 * attack 2 fires if attributes[38] is above 0, or else reloads from attributes[35].
	 */
	private boolean handleFire() {
		if (!KeyInput.isJustPressed(16384) && !KeyInput.isDown(16384)) {
			return false;
		}
		getBaseBox(1, tmpBoxA);
		short[] ownBox = tmpBoxA;
		// 0 or 1: a target is within reach, 2: nothing to hit
		int attack;
		if (!KeyInput.isJustPressed(16384) && !KeyInput.isDown(16384)) {
			attack = -1;
		} else if (target != null && !target.isBehind(this) && target.hitsBox(posX, posY, ownBox, 16) && isBehind(target)
				|| secondaryTarget != null && !secondaryTarget.isBehind(this) && secondaryTarget.hitsBox(posX, posY, ownBox, 16) && isBehind(secondaryTarget)) {
			attack = 1;
		} else if (target != null && target.isBehind(this) && target.hitsBox(posX, posY, ownBox, 16) && isBehind(target)
				|| secondaryTarget != null && secondaryTarget.isBehind(this) && secondaryTarget.hitsBox(posX, posY, ownBox, 16) && isBehind(secondaryTarget)) {
			attack = 0;
		} else {
			attack = 2;
		}
		// Attack 1 does nothing here but still returns true, so the caller's chain stops.
		if (attack == 0 && hasKnife()) {
			tryStartCombo();
		} else if (attack == 2) {
			// StageData.weaponStats[attributes[37]][2] must be at least 1, or the index into itemSlots is negative.
			int weaponIndex = weaponStats[attributes[37]][2] - 1;
			short fireAnim = itemSlots[weaponIndex][4];
			short crouchFireAnim = itemSlots[weaponIndex][5];
			// Standing, walking or running fire in state 31; crouching keeps state 9 with its own
			// frame; other states fire nothing.
			if (attributes[38] > 0) {
				if (this.action != 0 && this.action != 1 && this.action != 2) {
					if (this.action == 9) {
						setAction(9);
						animation.setFlags(8);
						setAnimFrame(crouchFireAnim);
						lastShotTime = MainCanvas.frameTime;
					}
				} else {
					setAction(31);
					setAnimFrame(fireAnim);
					animation.setFlags(8);
					lastShotTime = MainCanvas.frameTime;
				}
			} else if (attributes[35] > 0) {
				tryReload((byte) this.action, true);
			}
		}
		return true;
	}

	/**
	 * At animation end, holding 16384 with ammo repeats the shot once frameTime allows; otherwise
	 * the player returns to state 0 or 9. Mid-animation, on frames with an attack box and a
	 * non-negative timer, castSkill runs and a sound is chosen.
	 */
	private void updateShooting() {
		int shootThreshold = 300;
		if(this.animation.hasFlags(4)) {
			if(KeyInput.isDown(16384) && this.attributes[38] > 0) {
				// A repeat shot waits until MainCanvas.frameTime has moved attributes[39] * 300 since the last
				// one. Example: attributes[39] 3 needs a gap over 900.
				if(MainCanvas.frameTime - lastShotTime < this.attributes[39] * shootThreshold) {
					this.animation.setFlags(8);
					return;
				}
				lastShotTime = MainCanvas.frameTime;
				this.animation.clearFlags(8);
				setAnimFrame(animFrame);
			}
			else if(this.action == 31) {
				this.startAction(0, -1, true);
			}
			else if(this.action == 9) {
				this.startAction(9, -1, true);
			}

			return;
		}
		this.getBox(2, Actor.tmpBoxA);
		// Returns only when the box has both zero width and zero height.
		if(Actor.tmpBoxA[0] == Actor.tmpBoxA[2] && Actor.tmpBoxA[1] == Actor.tmpBoxA[3]) {
			return;
		}
		int shotgunSound = 2;
		int loopCount = 1;
		if(this.animation.getTimer() >= 0) {
			castSkill();
			// Weapon ids 0 and 3 play no sound, and 6 and 7 play sound 2. A sniper rifle plays 4;
			// other weapons go by weaponStats column 0, where 1 plays 7 and 2 plays 3.
			if(this.attributes[37] != 0 && this.attributes[37] != 3) {
				if(this.attributes[37] != 6 && this.attributes[37] != 7) {
					if(this.hasSniperRifle()) {
						SoundPlayer.playSound(4, 1);
					} else if(StageData.weaponStats[this.attributes[37]][0] == 1) {
						SoundPlayer.playSound(7, loopCount);
					} else if(StageData.weaponStats[this.attributes[37]][0] == 2) {
						SoundPlayer.playSound(3, loopCount);
					}
					return;
				}
				SoundPlayer.playSound(shotgunSound, loopCount);
			}
		}
	}

	/**
	 * Aim mode needs key 16, attributes[40] equal to 1, attributes[42] above 0, and a player who
	 * is not running. Only states 0 and 9 call it.
	 */
	private boolean tryEnterAimMode() {
		if(!(KeyInput.isJustPressed(16)) || this.attributes[40] != 1 || this.attributes[42] <= 0 || this.action == 2) {
			return false;
		}
		KeyInput.reset();
		if(this.action == 0) {
			setAction(32);
			this.animation.clearFlags(9);
			this.setAnimFrame(UiTables.frameCodes[32][0]);
		} else if(this.action == 9) {
			setAction(33);
			this.animation.clearFlags(9);
			this.setAnimFrame(UiTables.frameCodes[33][0]);
		}
		SceneEffects.setEffect(1, 4);
		lookOffset = -6 * 256;
		return true;
	}

	/**
	 * Standing aim: losing the ground cancels aiming and falls, flipping when moving off a side
	 * without ground. On the aim frame, keys 1 and 2 move lookOffset, 16384 throws and 16 leaves.
	 */
	private void updateAimStanding() {
		boolean left = KeyInput.isDown(4);
		boolean right = KeyInput.isDown(8);
		if(!this.groundBelow) {
			this.animation.clearFlags(10);
			SceneEffects.setEffect(0, 4);
			tryFall();
			if(!this.groundBehind && getFacing() == 1 && this.velX < 0) {
				flip();
				return;

			}

			if(!this.groundAhead && getFacing() == -1 && this.velX > 0) {
				flip();
			}

			return;
		}

		int aim = UiTables.frameCodes[32][0];
		int turn = UiTables.frameCodes[32][1];
		int throwAnim = UiTables.frameCodes[32][2];
		if(this.animFrame == aim) {
			if(getFacing() == 1 && left || getFacing() == -1 && right) {
				if((left && !this.blockedBehind) || (right && !this.blockedBehind)) {
					restartAnim(turn, 2);
					this.velX = -this.velX;
				}
			} else if(getFacing() == -1 && left || getFacing() == 1 && right) {
				this.animation.clearFlags(10);
				setAnimFrame(turn);
			}

			// Starting from -1536, up steps stop at 14576 after 19 steps, and down steps stop at
			// -4080.
			if((KeyInput.isJustPressed(1) || KeyInput.isDown(1))) {
				if(lookOffset < 13824) {
					lookOffset += 848;
				}

				return;
			}
			if(KeyInput.isJustPressed(2) || KeyInput.isDown(2)) {
				if(lookOffset > -256 * 15) {
					lookOffset -= 848;
				}

				return;
			}
			// Throws need more than 5000 of MainCanvas.frameTime since the last one. lastThrowTime starts
			// at -1.
			if(KeyInput.isJustPressed(16384) &&
					MainCanvas.frameTime - lastThrowTime > 5000L) {
				KeyInput.reset();
				lastThrowTime = MainCanvas.frameTime;
				this.animation.clearFlags(11);
				this.setAnimFrame(throwAnim);
			}
			// Key 16 clears the animation flags and returns to standing with the scene effect
			// turned off.
			if(KeyInput.isJustPressed(16)) {
				this.animation.clearFlags(15);
				SceneEffects.setEffect(0, 4);
				this.startAction(0, -1, true);
				return;
			}
		} else if(this.animFrame == turn) {
			if(this.animation.hasFlags(4)) {
				if(!(getFacing() == 1 && left || (getFacing() == -1 && right))) {
					if(getFacing() == -1 && left || getFacing() == 1 && right) {
						this.animation.clearFlags(10);
						setAnimFrame(turn);
						return;
					}
					this.setAnimFrame(aim);
					return;
				}

				if((left && !this.blockedBehind) || (right && !this.blockedBehind)) {
					restartAnim(turn, 2);
					this.velX = -this.velX;
					return;
				}
			}
		} else if(this.animFrame == throwAnim) {
			// shootArrow runs on every update of the throw frame; at its end the player stands and
			// the scene effect is turned off.
			shootArrow();
			if(this.animation.hasFlags(4)) {
				this.animation.clearFlags(10);
				startAction(0, -1, true);
				SceneEffects.setEffect(0, 4);
			}
		}
	}

	/**
	 * Crouching aim follows the same flow as updateAimStanding using row 33, and it returns to
	 * state 9 with counter 5.
	 */
	private void updateAimCrouching() {
		boolean left = KeyInput.isDown(4);
		boolean right = KeyInput.isDown(8);
		if(!this.groundBelow) {
			this.animation.clearFlags(10);
			SceneEffects.setEffect(0, 4);
			tryFall();
			if(!this.groundBehind && getFacing() == 1 && this.velX < 0) {
				flip();
				return;

			}

			if(!this.groundAhead && getFacing() == -1 && this.velX > 0) {
				flip();
			}

			return;
		}

		int turn = UiTables.frameCodes[33][1];
		int aim = UiTables.frameCodes[33][0];
		int throwAnim = UiTables.frameCodes[33][2];
		if(this.animFrame == aim) {
			if(getFacing() == 1 && left || getFacing() == -1 && right) {
				if((left && !this.blockedBehind) || (right && !this.blockedBehind)) {
					restartAnim(turn, 2);
					this.velX = -this.velX;
				}
			} else if(getFacing() == -1 && left || getFacing() == 1 && right) {
				this.animation.clearFlags(11);
				setAnimFrame(turn);
			}

			if((KeyInput.isJustPressed(1) || KeyInput.isDown(1))) {
				if(lookOffset < (13824)) {
					lookOffset += 848;
				}

				return;
			}
			if(KeyInput.isJustPressed(2) || KeyInput.isDown(2)) {
				if(lookOffset > -256 * 15) {
					lookOffset -= 848;
				}

				return;
			}
			if(KeyInput.isJustPressed(16384) && KeyInput.isJustPressed(16384) &&
					MainCanvas.frameTime - lastThrowTime > 5000L) {
				lastThrowTime = MainCanvas.frameTime;
				this.animation.clearFlags(11);
				this.setAnimFrame(throwAnim);
			}

			if(KeyInput.isJustPressed(16)) {
				this.animation.clearFlags(15);
				SceneEffects.setEffect(0, 4);
				this.startAction(9, -1, true);
				this.counter = 5;
				return;
			}
		} else if(this.animFrame == turn) {
			if(this.animation.hasFlags(4)) {
				if(!(getFacing() == 1 && left || (getFacing() == -1 && right))) {
					if(getFacing() == -1 && left || getFacing() == 1 && right) {
						this.animation.clearFlags(10);
						setAnimFrame(turn);
						return;
					}
					this.animation.clearFlags(10);
					this.setAnimFrame(aim);
					return;
				}

				if((left && !this.blockedBehind) || (right && !this.blockedBehind)) {
					restartAnim(turn, 2);
					this.velX = -this.velX;
					return;
				}
			}
		} else if(this.animFrame == throwAnim) {
			shootArrow();
			if(this.animation.hasFlags(4)) {
				this.animation.clearFlags(15);
				KeyInput.reset();
				startAction(9, -1, true);
				SceneEffects.setEffect(0, 4);
			}
		}
	}

	/**
	 * Relocks every stage so that only stage 0 stays open, then sets the default weapons, armor 28
	 * and no armor bonus.
	 */
	public static void resetLoadout() {
		int i;

		for(i = 0; i < Player2.unlockFlags.length; ++i) {
			Player2.unlockFlags[i] = -1;
		}

		Player2.primaryWeapon = 8;
		Player2.secondaryWeapon = 4;
		Player2.tertiaryWeapon = 22;
		Player2.tertiaryType = 0;
		Player2.tertiaryCount = 0;
		Player2.bodyArmor = 28;
		Player2.armorBonus = 0;
	}

	/**
	 * Stage 0 is always open. Stage n is open when its flag is 0 or more, or when it is -1 and
	 * flag n-1 is 0 or more; any other negative flag keeps it closed. Example: flags 0, -1, -1,
	 * ... open stages 0 and 1 only.
	 */
	public static boolean isStageUnlocked(int stage) {
		if(stage == Player2.stageIndexes[0]) {
			return true;
		}

		byte flag = Player2.unlockFlags[stage];
		if(flag >= 0) {
			return true;
		}

		if(Player2.unlockFlags[stage - 1] >= 0 && flag == -1) {
			return true;
		}

		return false;
	}

	/**
	 * Scans down from the last stage and returns the first open one, or 0 if none is open.
	 */
	public static int highestUnlockedStage() {
		int stage;
		for(stage = Player2.unlockFlags.length - 1; stage > 0; --stage) {
			if(Player2.isStageUnlocked(stage)) {
				return stage;
			}
		}

		return 0;
	}

	/**
	 * Sets weapons by characterId. The secondary weapon and armor are left unchanged, and other
	 * ids change nothing.
	 */
	public static void applyStageDefaults() {
		switch (MainCanvas.characterId) {
			case 0:
				Player2.primaryWeapon = 8;
				Player2.tertiaryWeapon = 22;
				break;
			case 1:
				Player2.primaryWeapon = 17;
				Player2.tertiaryWeapon = 25;
				break;
			case 2:
				Player2.primaryWeapon = -1;
				Player2.tertiaryWeapon = 25;
				break;
			default:
				break;
		}
	}

	/**
	 * Order is primary, secondary, tertiary, armor: the same order setLoadout reads and
	 * applyLoadout puts into slotTypes rows 0 to 3.
	 */
	public static final short[] getLoadout() {
		return new short[] {Player2.primaryWeapon, Player2.secondaryWeapon, Player2.tertiaryWeapon, Player2.bodyArmor};
	}

	public static final void setLoadout(short[] loadout) {
		Player2.primaryWeapon = ((byte)loadout[0]);
		Player2.secondaryWeapon = ((byte)loadout[1]);
		Player2.tertiaryWeapon = ((byte)loadout[2]);
		// typeOfSpecial gives 1 for any id outside 22..24, including -1.
		Player2.tertiaryType = Player2.typeOfSpecial(loadout[2]);
		// tertiaryCount comes from StageData only for 22..27. loadout needs at least 4 entries.
		if(Player2.tertiaryWeapon >= 22 && Player2.tertiaryWeapon <= 27) {
			Player2.tertiaryCount = ((byte)StageData.weaponStats[Player2.tertiaryWeapon][5]);
		}
		else {
			Player2.tertiaryCount = 0;
		}

		Player2.bodyArmor = ((byte)loadout[3]);
		return;
	}

	/**
	 * 22 to 24 give 0; every other value gives 1.
	 */
	public static final byte typeOfSpecial(short item) {
		if(item >= 0) {
			switch(item) {
				case 22:
				case 23:
				case 24: {
					return 0;
				}
				case 25:
				case 26:
				case 27: {
					return 1;
				}
				default:
					break;
			}
		}

		return 1;
	}

	// Splits a packed slot value into its 2-bit, 4-bit and 10-bit fields
	private static int[] decodeItemFlags(short[] flags, int index) {
		short packed = flags[index];
		int[] fields = new int[3];
		fields[0] = (packed & 49152) >> 14;
		fields[1] = (packed & 15360) >> 10;
		fields[2] = packed & 1023;
		return fields;
	}

	/**
	 * Sets the top field to 2 and keeps the others. Example: 2048 (fields 0, 2, 0) becomes 34816,
	 * stored as -30720.
	 */
	public static final void markItemOwned(short[] flags, int index) {
		int[] fields = Player2.decodeItemFlags(flags, index);
		fields[0] = 2;
		flags[index] = ((short)(fields[0] << 14 | fields[1] << 10 | fields[2]));
		return;
	}

	/**
	 * Sets the top field to 1 and keeps the others. Example: -32768 becomes 16384.
	 */
	public static final void markItemActivated(short[] flags, int index) {
		int[] fields = Player2.decodeItemFlags(flags, index);
		fields[0] = 1;
		flags[index] = ((short)(fields[0] << 14 | fields[1] << 10 | fields[2]));
		return;
	}

	/**
	 * Restores every item flag to its default value.
	 */
	public static final void resetItemFlags() {
		System.arraycopy(Player2.defaultItemFlags, 0, Player2.itemFlags, 0, Player2.itemFlags.length);
	}

	public static final int getShopItemId(int row) {
		short value = 0;
		if(Player2.shopEntries != null) {
			// Returns 0 while shopEntries is null.
			value = Player2.shopEntries[row][0];
		}

		return value;
	}

	/**
	 * Same as getShopItemId but reads column 1, and returns 0 while shopEntries is null.
	 */
	public static final int getShopItemPrice(int row) {
		short value = 0;
		if(Player2.shopEntries != null) {
			value = Player2.shopEntries[row][1];
		}

		return value;
	}

	/**
	 * Returns one row per matching item: weaponStats columns 1 and 3 plus the item's top flag
	 * field. The array is empty when nothing matches.
	 */
	public static final short[][] itemsOfType(byte kind) {
		Vector items = new Vector();
		int i = 0;
		// Walks all 31 entries of itemFlags. An entry matches when the low byte of
		// StageData.weaponStats[i][0] equals kind.
		while(i < 31) {
			int[] fields = Player2.decodeItemFlags(Player2.itemFlags, i);
			short[] data = StageData.weaponStats[i];
			short[] entry = new short[3];
			if(((byte)data[0]) == kind) {
				entry[0] = data[1];
				entry[1] = data[3];
				entry[2] = ((short)fields[0]);
				items.addElement(entry);
			}

			++i;
		}

		short[][] result = new short[items.size()][];
		i = 0;
		while(i < items.size()) {
			result[i] = (short[])items.elementAt(i);
			++i;
		}

		return result;
	}

	/**
	 * Base health from difficulty and armor, with a factor of 3 minus difficulty.
	 */
	private static final int computeBaseHp() {
		int factor = 3 - MainCanvas.difficulty;
		// Example: bonus 0 at difficulty 1 gives 200 * 2 = 400.
		int hp = (200 + Player2.armorBonus) * factor;
		System.out.println("hp from difficult = " + hp);
		return hp;
	}

	/**
	 * Copies the static loadout into this player: slot count, per-slot ammo from weaponStats, the
	 * current slot's values, health from armor and difficulty, and the special item. frameOffsets
	 * is cleared first so updateFrameOffset fetches a fresh copy.
	 */
	public final void applyLoadout() {
		this.frameOffsets = null;
		short[] loadout = getLoadout();
		short first = loadout[0];
		short second = loadout[1];
		// Slot count is 2 when both weapons are set, 0 when neither is, else 1. It is written to
		// MainCanvas.player while the loop reads this.attributes[36], so this must be that player
		// for the two to agree.
		MainCanvas.player.attributes[36] = (short) (first >= 0 && second >= 0 ? 2 : first < 0 && second < 0 ? 0 : 1);
		slotTypes[0][0] = ((byte)loadout[0]);
		slotTypes[1][0] = ((byte)loadout[1]);
		slotTypes[2][0] = ((byte)loadout[2]);
		slotTypes[3][0] = ((byte)loadout[3]);
		// Example: primary -1 and secondary 4 give one slot. Slot 0 is empty, so slot 1 gets
		// weapon 4's values and attributes[20] becomes 1.
		for(int slot = 0; slot < this.attributes[36]; ++slot) {
			byte type = slotTypes[slot][0];
			if(type != -1) {
				this.slotParams[slot][0] = StageData.weaponStats[type][4];
				this.slotParams[slot][1] = StageData.weaponStats[type][5];
				// Entry 2 starts equal to entry 0, so attributes[38] starts at the same value as
				// attributes[34].
				this.slotParams[slot][2] = StageData.weaponStats[type][4];
				this.slotParams[slot][3] = StageData.weaponStats[type][10];
				this.attributes[20] = 0;
			}
			else if(this.attributes[36] == 1) {
				// With one slot, a missing first type takes its parameters from slot 1, and attributes[20]
				// then points at it.
				byte nextType = slotTypes[slot + 1][0];
				if(nextType != -1) {
					this.slotParams[slot + 1][0] = StageData.weaponStats[nextType][4];
					this.slotParams[slot + 1][1] = StageData.weaponStats[nextType][5];
					this.slotParams[slot + 1][2] = StageData.weaponStats[nextType][4];
					this.slotParams[slot + 1][3] = StageData.weaponStats[nextType][10];
					this.attributes[20] = ((short)(slot + 1));
				}
			}
		}

		short current = this.attributes[20];
		// An empty current slot zeroes attributes[34], [35] and [38] and leaves attributes[37] as
		// it was.
		if(slotTypes[current][0] == -1) {
			this.attributes[34] = 0;
			this.attributes[35] = 0;
			this.attributes[38] = 0;
		}
		else {
			this.attributes[37] = slotTypes[current][0];
			if(this.attributes[37] >= 0) {
				this.attributes[34] = ((short)this.slotParams[current][0]);
				this.attributes[35] = ((short)this.slotParams[current][1]);
				this.attributes[39] = ((short)this.slotParams[current][3]);
				this.attributes[38] = ((short)this.slotParams[current][2]);
			}

			this.updateFrameOffset();
		}

		// bodyArmor must be 28 or more. resetLoadout's 28 reads StageData.levelBonuses[0].
		Player2.armorBonus = StageData.levelBonuses[Player2.bodyArmor - 28];
		// attributes[1] and attributes[2] are both reset to the same computed value.
		this.attributes[1] = ((short)Player2.computeBaseHp());
		this.attributes[2] = ((short)Player2.computeBaseHp());
		// A set special item copies its type into attributes[40] and its count, from weaponStats
		// column 5, into attributes[42], which tryEnterAimMode reads.
		if(Player2.tertiaryWeapon != -1) {
			Player2.tertiaryType = Player2.typeOfSpecial(Player2.tertiaryWeapon);
			Player2.tertiaryCount = (byte)StageData.weaponStats[Player2.tertiaryWeapon][5];
			this.attributes[42] = Player2.tertiaryCount;
			this.attributes[40] = Player2.tertiaryType;
		}
	}

	/**
	 * Called after attributes[20] has already been toggled. The outgoing slot's four values are
	 * saved into its slotParams row and the incoming row is loaded; an empty incoming slot returns
	 * and leaves the attributes as they were.
	 */
	private void switchSlot(int slot) {
		if(!(this.hasClassFlag(1))) {
			if(slotTypes[slot][0] == -1) {
				return;
			}

			this.attributes[37] = slotTypes[slot][0];
			if(this.attributes[37] >= 0) {
				// The outgoing slot's values are saved only when attributes[34] is non-zero.
				if(this.attributes[20] != 0) {
					if(this.attributes[34] != 0) {
						this.slotParams[0][0] = this.attributes[34];
						this.slotParams[0][1] = this.attributes[35];
						this.slotParams[0][2] = this.attributes[38];
						this.slotParams[0][3] = this.attributes[39];
					}

					// Slot 1 becomes current, so slot 0 is the one saved.
					this.attributes[34] = ((short)this.slotParams[1][0]);
					this.attributes[35] = ((short)this.slotParams[1][1]);
					this.attributes[39] = ((short)this.slotParams[1][3]);
					this.attributes[38] = ((short)this.slotParams[1][2]);
				}
				else {
					if(this.attributes[34] != 0) {
						this.slotParams[1][0] = this.attributes[34];
						this.slotParams[1][1] = this.attributes[35];
						this.slotParams[1][2] = this.attributes[38];
						this.slotParams[1][3] = this.attributes[39];
					}

					// Slot 0 becomes current, so slot 1 is the one saved.
					this.attributes[34] = ((short)this.slotParams[0][0]);
					this.attributes[35] = ((short)this.slotParams[0][1]);
					this.attributes[39] = ((short)this.slotParams[0][3]);
					this.attributes[38] = ((short)this.slotParams[0][2]);
				}

				this.updateFrameOffset();
			}
			return;
		}
		// When hasClassFlag(1) holds, attributes[37] is set to the slot number itself.
		this.attributes[37] = ((short)slot);
	}

	/**
	 * Stores weaponStats column 19 of the current weapon, shifted left by 8, at the index given by
	 * column 18. Example: value 3 at index 5 stores 768 into frameOffsets[5].
	 */
	private void updateFrameOffset() {
		short weapon = this.attributes[37];
		short index = StageData.weaponStats[weapon][18];
		short value = StageData.weaponStats[weapon][19];
		// frameOffsets is fetched once from ActorStates and reset to null by applyLoadout(). The value is
		// stored scaled by 256.
		if(this.frameOffsets == null && this.animId != -1) {
			this.frameOffsets = ActorStates.stageMaps[this.animId].copyState();
		}

		if(this.frameOffsets != null) {
			this.frameOffsets[index] = ((short)(value << 8));
		}
	}

	/**
	 * Without key 32 or force, returns true only while the reload frame plays, and restarts the
	 * current action when that frame ends. With key 32 or force it always returns true, and it
	 * reloads only when attributes[35] is above 0 and attributes[38] is below attributes[34].
	 */
	private boolean tryReload(byte state, boolean force) {
		int weaponIndex = StageData.weaponStats[this.attributes[37]][2] - 1;
		short anim;
		// State 9 uses column 7 of the itemSlots row for the crouching reload; every other state
		// uses column 6.
		switch(state) {
			case 0:
			case 1:
			case 2:
				anim = StageData.itemSlots[weaponIndex][6];
				break;
			case 9:
				anim = StageData.itemSlots[weaponIndex][7];
				break;
			default:
				anim = StageData.itemSlots[weaponIndex][6];
				break;
		}

		if(!(KeyInput.isJustPressed(32)) && !force) {
			if(this.animFrame == anim) {
				if(this.animation.hasFlags(4)) {
					this.startAction(this.action, -1, true);
				}
				return true;
			}

			return false;
		}

		if(this.attributes[35] > 0) {
			boolean canReload = this.attributes[35] != 0 && this.attributes[35] > 0 && this.attributes[38] < this.attributes[34];
			if(canReload) {
				this.spawnHelper();
				short weapon = this.attributes[37];
				// Weapons 6 and 7 load one round per reload.
				if(weapon != 6 && weapon != 7) {
					if(this.attributes[35] > 0) {
						short loaded = this.attributes[38];
						// Example with attributes[34] 30 and attributes[38] 10. If attributes[35] is 50, attributes[38] becomes 30
						// and attributes[35] becomes 30. If attributes[35] is 5, all 5 are moved and attributes[35]
						// becomes 0.
						if((this.attributes[35] / this.attributes[34] <= 0) && (this.attributes[35] + this.attributes[38] < this.attributes[34])) {
							this.attributes[38] = ((short)(this.attributes[38] + this.attributes[35]));
							this.attributes[35] = 0;
						}
						else {
							this.attributes[38] = ((short)(this.attributes[38] + (this.attributes[34] - loaded)));
							this.attributes[35] = ((short)(this.attributes[35] - (this.attributes[34] - loaded)));
						}

						if(this.attributes[35] < 0) {
							this.attributes[35] = 0;
						}
					}
				}
				else if(this.attributes[35] > 0) {
					this.attributes[38] = ((short)(this.attributes[38] + 1));
					this.attributes[35] = ((short)(this.attributes[35] - 1));
					if(this.attributes[35] < 0) {
						this.attributes[35] = 0;
					}
				}

				// The reload frame plays only when a reload happened.
				this.setAnimFrame(anim);
			}
		}

		return true;
	}
}
