package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import game.Geometry;
import game.Logger;
import game.MainCanvas;

/**
 * Player2 drives one actor's per-frame state machine through updateState, plus the static loadout,
 * stage-unlock and packed-slot tables shared by every instance.
 */
public final class Player2 extends Actor implements ActionIds, StageData {

	Actor target;
	Actor secondaryTarget;
	public static int maxHealth;
	static int hitCooldown;
	public static boolean paused;
	boolean inRecovery = false;
	private static int lastJumpY;
	private static int comboDelay = 25;
	private static int panX;
	private static int panY;
	private int sequenceTimer;
	private static int[][] keyTable = {{16384, 16384, 16384}, {16384, 16384, 16384}, {16384, 16384, 16384}};
	private static int[][] keySequence = {{175, 174, 176}, {-1, -1, -1}};
	private static int keyCount = Player2.keyTable.length;
	private static int activeMask;
	private static byte sequenceStep;
	private static int pendingIndex;
	boolean hasInput;
	int moveDirection;
	int spawnX;
	int spawnY;
	int jumpHeight;
	int minX;
	int maxX;
	int minY;
	int maxY;
	private static int idleCounter = 30;
	int targetDistance;
	public boolean canMoveHorizontal;
	int distance;
	private int swingSpeed;
	private int swingStep = 2;
	int anchorX;
	int anchorY;
	int swingAngle;
	public boolean interactPressed;
	int counter2;
	boolean atRest = true;
	private boolean canSwingLeft;
	private boolean canSwingRight;
	private boolean swingingLeft;
	private boolean swingReversed;
	private int maxSwing = 15;
	private int swingAccel = 2;
	public boolean trapped;
	int topLimit;
	int bottomLimit;
	int dropX;
	int dropY;
	private static long lastShotTime;
	private static long lastBurstTime = -1L;
	public static int lookOffset = 0;
	public static Actor activeProjectile;
	public static byte[] unlockFlags = {-1, -1, -1, -1, -1, -1};
	private static byte[] stageIndexes = {0, 1, 2, 3, 4, 5};
	public static final String[] taskNames = {"\u4efb\u52a1\u4e00", "\u4efb\u52a1\u4e8c", "\u4efb\u52a1\u4e09",
			"\u4efb\u52a1\u56db", "\u4efb\u52a1\u4e94", "\u4efb\u52a1\u516d"};
	public static byte primaryWeapon = -1;
	public static byte secondaryWeapon = -1;
	public static byte tertiaryWeapon = -1;
	public static byte stageType = 0;
	public static byte stageKind = 0;
	public static byte stageIndex = -1;
	private static byte difficultyBonus = 0;
	public static short[] nodeFlags = {-32768, -32768, 2048, 16384, -32768, 2048, -32768, 16384, -32768, 16384, 2048, -32768,
			16384, 2048, -32768, 16384, 2048, -32768, 16384, 2048, 2048, 16384, -32768, -32768, 16384, -32768, -32768,
			16384, -32768, -32768, 16384};
	private static short[] defaultNodeFlags = {-32768, -32768, 2048, 16384, -32768, 2048, -32768, 16384, -32768, 16384, 2048, -32768,
			16384, 2048, -32768, 16384, 2048, -32768, 16384, 2048, 2048, 16384, -32768, -32768, 16384, -32768, -32768,
			16384, -32768, -32768, 16384};
	public static short[][] levelMeta;
	private static byte[][] slotTypes = new byte[4][3];
	private int[][] slotParams = new int[2][4];
	private short[] frameOffsets;
	public static int energy = 20000;

	public static boolean isDemoMode(byte flag) {
		// True exactly when MainCanvas.stageId is 2.
		if (MainCanvas.stageId == 2)
		{
			return true;
		} else {
			return false;
		}
	}


	private boolean inSafeZone()
	{
		// Always false on stage 2. Otherwise true for az[37] 17 to 20.
		if (MainCanvas.stageId == 2)
		{
			return false;
		}
		switch (az[37])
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


	private boolean isUnarmed()
	{
		// Always false on stage 2. Otherwise true when az[40] is 0.
		if (isDemoMode((byte) 2))
		{
			return false;
		} else {
			if (az[40] == 0)
			{
				return true;
			} else {
				return false;
			}
		}
	}

	public final void a() {
		ag = MainCanvas.getStage();
		if (l(8)) {
			reset();
		}
		super.a();
		// 16777217 sets bits 0 and 24 of aO.
		aO |= 16777217;
		y();
		a(0, -1, true);
		paused = false;
		hasInput = false;
		interactPressed = false;
		bp = false;
		trapped = false;
		maxHealth = m(16399);
		return;
	}

	public final void d() {
		int length = this.az.length;
		for (int i2 = 0; i2 < length; ++i2) {
			this.az[i2] = 0;
		}

		this.az[5] = 15;
		// Example: speed 0 gives 600, speed 1 gives 400, speed 2 gives 200. This matches
		// computeBaseHp when difficultyBonus is 0.
		this.az[1] = this.az[2] = (short)(600 - 200 * MainCanvas.speed);
		this.az[38] = 30;
		this.az[0x23] = (byte)90;
		this.az[34] = 30;
		this.az[39] = 3;
		this.az[36] = 2;
		this.az[33] = 0;
	}

	public final void copyFrom(Player2 other) {
		if (other == null) {
			return;
		}
		this.X = other.X;
		this.Y = other.Y;
		// Copies this.az.length entries, so other.az must be at least as long as this.az.
		System.arraycopy(other.az, 0, this.az, 0, this.az.length);
		return;
	}

	public final boolean b(int state) {
		super.b(state);
		// Bit 0 of aO is set only for states 0, 1, 2, 9 and 10 while bs is null. Any other state,
		// or any held bs, clears it.
		if ((state != 1) && (state != 0) && (state != 2) && (state != 9) && (state != 10)  || (this.bs != null)) {
			this.aO &= -2;
		} else {
			this.aO |= 1;
		}

		this.aL = 1547;
		this.j(1073750016);
		switch(state) {
			case 6: {
				Player2.lastJumpY = this.Y;
				if (this.ah != ActionIds.b_[6][0]) {
					this.aj = true;
				}

				break;
			}
			case 16: {

				Player2.lastJumpY = this.Y;
				break;
			}
			case 19: {
				this.k(1073750016);
				break;
			}
			case 23: {
				this.k(1073750016);
				break;
			}
			case 24: {
				this.X = this.anchorX;
				// distance is scaled by 256 to match the scale of Y. Example: distance 20 gives
				// anchorY + 5120.
				this.Y = this.anchorY + (this.distance << 8);
				this.aj = false;
				if ((this.bs != null) && (this.bs.bt)) {
					this.swingingLeft = this.o() == -1;
					this.swingAngle = 64;
					this.swingReversed = true;
					this.atRest = false;
					this.canSwingLeft = true;
					this.canSwingRight = true;
					this.swingSpeed = this.o() == -1 ? 8 : -8;
					this.swingStep = this.o() == -1 ? this.swingAccel : -this.swingAccel;
				}
				else {
					this.atRest = true;
					this.swingAngle = 64;
				}

				// -16777217 clears only bit 24 and 32 sets bit 5. Leaving the rope in case 24
				// undoes both.
				this.aO &= -16777217;
				this.aO |= 32;
				break;
			}
			default:
				break;
		}

		return true;
	}

	public final boolean a(int state, int extra, boolean flag) {
		b(state);
		switch (state) {
			case 0:
				n(ActionIds.b_[0][0]);
				break;
			case 1:
				n(ActionIds.b_[1][0]);
				break;
			case 2:
				n(ActionIds.b_[2][0]);
				break;
			case 5:
				n(ActionIds.b_[5][0]);
				break;
			case 6:
				n(ActionIds.b_[6][1]);
				break;
			case 9:
				n(ActionIds.b_[9][0]);
				break;
			case 10:
				if (ah == ActionIds.b_[6][7]) {
					a(ActionIds.b_[10][1], 8, -1);
					break;
				}
				a(ActionIds.b_[10][0], 8, -1);
				break;
			case 11:
				n(ActionIds.b_[11][0]);
				break;
			case 12:
				n(ActionIds.b_[12][0]);
				break;
			case 13:
				n(ActionIds.b_[13][0]);
				break;
			case 14:
				n(ActionIds.b_[14][0]);
				break;
			case 18:
				n(ActionIds.b_[18][1]);
				break;
			case 22:
				n(ActionIds.b_[22][0]);
				break;
			default:
				break;
		}
		return true;
	}

	// Key code of the direction the player faces (forward) or the opposite one
	private int directionKey(boolean forward) {
		// Forward gives 4 when g(-2147483647) holds and 8 otherwise. Backward gives the reverse.
		if (forward ^ g(-2147483647)) {
			return 8;
		}
		return 4;
	}

	public final boolean c(int damage) {
		// Damage is refused while ai is positive, once az[1] is 0 or less, and during recovery. A
		// hit that lands sets ai to 12.
		if (this.ai <= 0 && this.az[1] > 0 && !this.inRecovery) {
			if(super.c(damage)) {
				this.ai = 12;
				return true;
			}
			return false;
		}

		return false;
	}


	private void updateState() {
		if (Keys.d(64)) {
			if (az[36] > 1 && (af == 0 || af == 9)) {
				// switch between the two weapon slots
				az[20] = (short)((az[20] + 1) & 1);

				if (az[20] != 0) {
					switchSlot(1);
				} else {
					switchSlot(0);
				}
			}
		}
		if (af != 29) {
			ae = SpriteTypes.e_2[a_];
			inRecovery = false;
		}
		if (aS) {
			b(4);
			n(ActionIds.b_[4][0]);
		}

		updateComboInput();

		switch (af) {

			// STANDING
			case 0: {
				int idle = b_[0][0];
				int arm  = b_[0][1];
				ao++;

				// Only when stageId is 2. energy * 70 > 20000 means energy is at least 286.
				if (isDemoMode((byte)2) && energy * 70 > 20000 && Keys.d(1024)) {
					energy = 0;
					q(100);
					a(this, (short)83);
				}

				if (tryMeleeAction((byte)0, false)) break;

				if (tryFall()) break;

				if (handleFire()) break;

				if (tryEnterAimMode()) break;

				// open the scope in front of the player
				boolean scoped;
				if (Keys.d(1024) && (af == 0 || af == 9) && inSafeZone()) {
					// 33792 is 132 << 8 and 10240 is 40 << 8. The scope appears on the side given
					// by g(-2147483647).
					int scopeX = X + (g(-2147483647) ? -33792 : 33792);
					int scopeY = Y - 10240;
					// When a(...) returns -1, only the message is shown and no projectile is made.
					if (a(X, scopeY, scopeX, scopeY, false) != -1) {
						(activeProjectile = Actor.a(m(16402), scopeX, scopeY, g(-2147483647))).n(80);
						activeProjectile.b();
						scoped = true;
					} else {
						a(-1, "\u6b64\u5904\u4e0d\u80fd\u6253\u5f00\u7784\u51c6\u955c", (byte) -1);
						scoped = false;
					}
				} else {
					scoped = false;
				}

				// The first check that succeeds wins, so this order sets priority. Walking is the
				// fallback.
				if (!scoped &&
						!tryClimbBox() &&
						!tryEnterRecovery() &&
						!tryTurn() &&
						!tryQuickTurn() &&
						!tryClimbUp() &&
						!tryClimbDown() &&
						!tryJump() &&
						!tryCrouch() &&
						!tryDropToLedge() &&
						!tryRun()) {

					boolean moved = false;
					if ((Keys.b(directionKey(true)) || Keys.d(directionKey(true)))) {
						moved = true;
						a(1, -1, true);
					}

					if (!moved) {
						if (ah == idle && ao > comboDelay) {
							n(arm);
						}
						if (ah == arm && c_2.b(4)) {
							ao = 0;
							// The idle pause before the next arm animation is drawn again from
							// Geometry.a(25, 40).
							comboDelay = Geometry.a(25, 40);
							n(idle);
						}
					}
				}
			}
			break;

			// WALK
			case 1: {
				int idle = ActionIds.b_[1][0];
				if (tryMeleeAction((byte) 1, false)) {
					break;
				}
				if (tryFall()) {
					break;
				}
				if (tryTurn()) {
					break;
				}
				if (tryQuickTurn()) {
					break;
				}
				if (tryEnterRecovery()) {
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
				if (ah != idle) break;
				ao++;
				if (!Keys.b(directionKey(true)) && ao > 3) {
					a(0, -1, true);
					break;
				}
				tryJump();
			}
			break;
			// RUN
			case 2: {
				ao++;
				int idle = b_[2][0];
				int arm = ActionIds.b_[2][1];

				if (Actor.o(MainCanvas.mapScene.a.a((X >> 8) / 16, (Y >> 8) / 16))) {
					// Example: o() of ±1 gives ±2048.
					ab = ((o() * 2 * 4) << 8);
				} else {
					p();
				}
				if (tryMeleeAction((byte)2, false)) break;
				if (tryFall()) break;

				if (ah == idle) {
					boolean combo = false;

					if (Keys.d(16384) && isUnarmed()) {
						b(13);
						n(ActionIds.b_[13][0]);
						combo = true;
					}
					if (!combo && !isDemoMode((byte)2) && Keys.d(1)) {
						b(6);
						n(ActionIds.b_[6][6]);
						j(1073743872);
						c_2.a(8);
						combo = true;
					}
					if (!combo && !tryStartCombo() && !tryCrouch() && !tryJump() && !tryQuickTurn()) {
						if (!isDemoMode((byte) 2) && bn &&
								(Keys.b(directionKey(true)))) {
							b(16);
							X = bo - (c_2.a[8] << 8);
							a(ActionIds.b_[16][0], 8, -1);
							combo = true;
						}
						if (!combo && !Keys.b(directionKey(true)) && ao > 8) {
							ao = 0;
							n(arm);
						}
					}
				}
				else if (ah == arm) {
					if (c_2.b(4)) {
						a(0, -1, true);
					}
				}
			}
			break;

			// UNARMED COMBO
			case 3: {
				if (tryFall()) break;
				if (c_2.b(4)) {
					if (!advanceCombo()) {
						a(0, -1, true);
					}
					k(1073807360);
				}
				checkAttackHits();
			}
			break;

			// DYING
			case 4: {
				if (ah == b_[4][0] &&
						c_2.b(4)) {
					MainCanvas.setDialogFlags(false, false);
					MainCanvas.setState(5);
					Keys.a();
				}
			}
			break;

			case 5: {
				if (c_2.b(4)) {
					a(0, -1, true);
				}
			}
			break;

			// AIRBORNE
			case 6: {
				int idleDown = b_[6][1];
				int power = b_[6][2];
				int toss = b_[3][3];
				int idleUp = b_[6][3];
				int power2 = b_[6][4];
				int idleDown2 = b_[6][5];
				int idleUp2 = b_[6][8];
				int landing = b_[6][9];

				if (updateAirborne()) break;

				if (ah == idleDown) {
					if (!tryGrabLadder()) {
						if (ac < 0) break;
						k(1077936128);
						n(power);
					}
				} else if (ah == idleUp || ah == idleDown2) {
					if (!tryGrabLadder() && ac >= 0) {
						k(1077936128);
						c_2.a(8);
						n(power2);
					}
				} else if (ah == toss) {
					checkAttackHits();
					if (c_2.b(4)) n(power);
				} else if (ah == idleUp2) {
					if (c_2.b(4)) tryFall();
				} else if (ah == landing) {
					tryLand();
					tryGrabLadder();
				}
			}
			break;

			// CROUCH
			case 9: {
				int flag = c_[az[37]][2] - 1;
				int idleDown = b_[9][0];
				int squat = b_[9][3];
				int fall = b_[9][4];
				int landing = b_[9][5];
				int squat2 = b_[9][6];
				int melee = e_[flag][5];

				if(tryMeleeAction((byte)9, false)) break;
				if(tryFall()) break;
				if(tryQuickTurn()) break;
				if(tryClimbDown()) break;
				if(tryDropToLedge()) break;
				if(tryEnterAimMode()) break;

				if (ah != melee && handleFire()) break;


				if(ah == idleDown) {
					if (Keys.d(1)) {
						standUp();
						Keys.a();
					} else {
						if (Keys.d(directionKey(false))) {
							z();
						} else if (Keys.c(directionKey(true))) {
							n(squat2);
						} else if (Keys.b(directionKey(true))) {
							n(squat);
						}
					}
				}
				else if (ah == squat) {
					if (!Keys.b(directionKey(true))) {
						n(idleDown);
					}
				}
				else if(ah == fall) {
					if (c_2.b(4)) {
						n(idleDown);
					}
				}
				else if (ah == landing) {
					if (c_2.b(4)) {
						n(idleDown);
					}
					checkAttackHits();
				}
				else if (ah == squat2) {
					if (c_2.b(4)) {
						n(idleDown);
					}
				}
				else if(ah == melee) {
					updateShooting();
				}
			}
			break;

			// LANDING; a long fall costs health
			case 10: {
				// 49152 is 192 << 8. A drop of more than 192 scaled units passes the whole of
				// az[1] to c(), which still refuses it while ai is positive.
				if (Y - lastJumpY > 49152) {
					c(az[1]);
				}
				if (c_2.b(4)) {
					a(0, -1, true);
				}
			}
			break;

			// FREE MOVEMENT IN FOUR DIRECTIONS
			case 11: {
				int aim     = b_[11][0];
				int shoot   = b_[11][1];

				if (ah == aim) {
					if (c_2.b(4)) {
						n(shoot);
					}
				} else if (ah == shoot) {
					if (Keys.d(directionKey(false))) {
						z();
					}

					boolean moveLeft  = Keys.b(4);
					boolean moveRight = Keys.b(8);
					boolean moveUp    = Keys.b(1);
					boolean moveDown  = Keys.b(2);
					int moveSpeed = 0;
					int climbSpeed = 0;

					if (moveLeft) {
						moveSpeed = -512;
						// The static panX and panY grow by 256 per update up to ±2304, nine steps.
						// They are not reset when leaving this state.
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

					ab = moveSpeed + panX;
					ac = climbSpeed + panY;

					// ac is kept within ±2048.
					if (ac >= 2048) ac = 2048;
					else if (ac <= -2048) ac = -2048;
					if (ab == 2048 * o()) ab = 2048 * o();

					if (!Keys.b(directionKey(true)) && !Keys.d(directionKey(true))) ab = 0;
					if (!Keys.b(1) && !Keys.d(1) && !Keys.b(2) && !Keys.d(2)) ac = 0;
					if (Keys.d(16) && !tryFall()) {
						a(0, -1, true);
					}
				}
			}
			break;

			case 12: {
				if (c_2.b(4)) {
					a(0, -1, true);
				}
			}
			break;

			// RUNNING ATTACK
			case 13: {
				if (tryFall()) break;
				if (c_2.b(4)) a(0, -1, true);
				checkAttackHits();
			}
			break;

			// HANGING FROM A LEDGE
			case 14: {
				if (Keys.d(1)) {
					b(15);
					n(ActionIds.b_[15][0]);
					c_2.a(8);
				} else if (Keys.d(2)) {
					tryFall();
					ab = 0;
				} else if (ah == ActionIds.b_[14][2]) {
					// Waits 30 updates of ao before dropping.
					if (ao < 30) break;
					tryFall();
					ab = 0;
				} else if (ah == ActionIds.b_[14][1] &&
						c_2.b(4)) {
					n(ActionIds.b_[14][0]);
				}
			}
			break;

			// CLIMBING ONTO OR DOWN FROM A LEDGE
			case 15: {
				if (ah == ActionIds.b_[15][1]) {
					if (c_2.b(4)) {
						a(14, -1, true);
						h(o());
					}
				} else if (ah == ActionIds.b_[15][0] &&
						c_2.b(4)) {
					standUp();
				}
			}
			break;

			case 16: {

				// The shift binds after the addition, so this compares with (bottomLimit + 10) <<
				// 8. Example: 100 gives 28160.
				if (trapped && (aB != 28 || ao > 10 * J()) && Y <= bottomLimit + 10 << 8) {
					Y = bottomLimit << 8;
					h(dropY);
					X = dropX + ((o() == -1 ? 1 : 0) << 8);
					b(28);
					a(ActionIds.b_[28][0], -1, 3);
					c_2.c(8);
					h(dropY);
				}

				if (ah == ActionIds.b_[16][0]) {
					if (!tryHang()) {
						if (!Keys.b(directionKey(true)) || c_2.b(4)) {
							c_2.a(8);
							n(ActionIds.b_[16][1]);
						}
						if (Keys.d(1)) n(ActionIds.b_[16][2]);
					}
				} else if (ah == ActionIds.b_[16][1]) {
					if (!tryLand() && Keys.d(1)) {
						n(ActionIds.b_[16][2]);
					}
				} else if (ah == ActionIds.b_[16][2]) {
					if (c_2.b(4)) {
						aj = true;
						a(ActionIds.b_[16][3], 8, -1);
						// Example: o() of -1 gives -4096, with ac -5120.
						ab = o() * 16 * 16 * 16;

						ac = -5120;
						z();
					}
				} else if (ah == b_[16][3] && !tryGrabLadder() &&
						(ac >= 0 || aV)) {
					tryFall();
				}
			}
			break;

			case 18: {
				c(1, Actor.tmpBoxA);
				// Box offsets are shifted by 8 to match X. X is pushed back so the box stays
				// inside minX..maxX.
				if (X + ab + (tmpBoxA[0] << 8)
						< minX) {
					X = minX - (tmpBoxA[0] << 8);
					ab = 0;
				} else if (X + ab + (tmpBoxA[2] << 8)
						> maxX) {
					X = maxX - (tmpBoxA[2] << 8);
					ab = 0;
				}

				Y = spawnY;
				if (ah == ActionIds.b_[18][0]) {
					if (c_2.b(4)) {
						n(ActionIds.b_[18][1]);
					}
				} else if (ah == ActionIds.b_[18][1]) {
					if (Keys.d(directionKey(true)) || Keys.b(directionKey(true))) {
						n(ActionIds.b_[18][2]);
					} else if (Keys.d(directionKey(false)) || Keys.b(directionKey(false))) {
						n(ActionIds.b_[18][2]);
						ab = -ab;
					} else if (Keys.d(2) || !hasInput) {
						tryFall();
					}
				} else if (ah == ActionIds.b_[18][2]) {
					if (Keys.b(4)) {
						ab = -Math.abs(ab);
					} else if (Keys.b(8)) {
						ab = Math.abs(ab);
					}
					if (!Keys.b(directionKey(true)) && !Keys.b(directionKey(false))) {
						n(ActionIds.b_[18][1]);
					}
				} else if (ah == ActionIds.b_[18][4]) {
					checkAttackHits();
					if (c_2.b(4)) {
						n(ActionIds.b_[18][1]);
					}
				} else if (ah == ActionIds.b_[18][3]) {
					if (c_2.b(4)) {
						n(ActionIds.b_[18][1]);
					}
				}
			}
			break;

			// MOVING A BOX
			case 19: {
				if (ah == ActionIds.b_[19][0]) {
					if (!Keys.b(4) && !Keys.b(8)) {
						tryClimbBox();
						break;
					}
					boolean isLeft;
					if ((((isLeft = Keys.b(4)) && X > bs.X) ||
							(!isLeft && X < bs.X))) {
						n(ActionIds.b_[19][2]);
					} else if (aU) {
						break;
					} else {
						n(ActionIds.b_[19][3]);
					}
					followBox();
				} else if (ah == ActionIds.b_[19][1]) {
					if (!Keys.b(4) && !Keys.b(8)) {
						if (!Keys.d(16384) && !Keys.d(2)) {
							tryClimbBox();
							break;
						}
						bs.X -= bs.ab;
						bs.ab = 0;
						a(0, -1, true);
						b(1, tmpBoxA);
						a(null, tmpBoxA);
						break;
					}
					boolean isLeft;
					if ((((isLeft = Keys.b(4)) && X > bs.X) ||
							(!isLeft && X < bs.X))) {
						n(ActionIds.b_[19][2]);
					} else if (aU) {
						break;
					} else {
						n(ActionIds.b_[19][3]);
					}
					followBox();
				} else if (ah == ActionIds.b_[19][2]) {
					followBox();
					if (bs != null && ((ab == 0) ||
							(ah == ActionIds.b_[19][2] &&
									((o()
											== -1 && !Keys.b(4)) ||
											(o()
													== 1 && !Keys.b(8)))))) {
						a(0, -1, true);
						b(1, tmpBoxA);
						a(null, tmpBoxA);
						ab = 0;
					}
				} else if (ah == ActionIds.b_[19][3]) {
					if (ah == ActionIds.b_[19][3] &&
							((o()
									== 1 && !Keys.b(4)) ||
									(o()
											== -1 && !Keys.b(8)) || aU)) {
						n(ActionIds.b_[19][1]);
						b(1, tmpBoxA);
						bs.X -= bs.ab;
						bs.ab = 0;
						a(null, tmpBoxA);
					}
				}
			}
			break;

			// LADDER
			case 23: {
				int climb = b_[23][0];
				int mountFromBelow = ActionIds.b_[23][1];
				int mountFromAbove = ActionIds.b_[23][2];
				int climbAttack = ActionIds.b_[23][3];
				int slide = b_[23][4];
				int jumpOff = b_[23][5];
				int climbRecover = b_[23][6];

				// idleCounter is static, so it is shared by every instance. It is reset only when
				// a(1, 20, 0, -1) finds an actor.
				idleCounter++;
				if (ah == climb) {
					boolean up = Keys.b(1) | Keys.d(1);
					boolean down = Keys.b(2) | Keys.d(2);
					boolean left = Keys.b(4) | Keys.d(4);
					boolean right = Keys.b(8) | Keys.d(8);
					if (ac < 0 && !bi && !aV) {
						b(1, tmpBoxA);
						// Snaps Y to the last row of the 16-unit cell holding tmpBoxA[1], then
						// scales by 256. Example: 37 gives 47, so Y = 12032.
						Y = (tmpBoxA[1] / 16 << 4) +
								16 - 1 << 8;
						c_2.c(10);
						n(mountFromAbove);
						break;
					}
					if (ac > 0 && aW) {
						down = true;
						c_2.a(4);
					} else if (ac > 0 && !bi) {
						tryFall();
					}
					c_2.c(1);
					if (idleCounter > 30) {
						c(1, tmpBoxA);
						Actor found = this.a(1, 20, 0, -1);
						if (found != null) {
							idleCounter = 0;
							a(this, (short)87);
						}
					}
					if (Keys.c(2)) {
						c_2.c(11);
						n(slide);
						break;
					}
					if (Keys.d(16384)) {
						c(1, tmpBoxA);
						Actor found = this.a(1, 20, 0, -1);
						if (found != null && found.az[1] > 0) {
							n(climbAttack);
						}
					}
					if (aA[0] == 1) {
						c_2.a(4);
						aA[0] = 0;
					}
					if (c_2.b(4)) {
						if (up && ac <= 0 || down && ac >= 0) {
							if (!up || !aV) {
								if (c_2.e() == 0) {
									c_2.a(8);
									c_2.c(2);
									n(climb);
								} else {
									c_2.a(10);
									n(climb);
								}
								ac = up ? -1024 : 1024;
							}
							if (down) {
								if (aW) {
									b(1, tmpBoxA);
									Y = (tmpBoxA[3] / 16 << 4) +
											16 - 1 << 8;
									c_2.c(10);
									c_2.a(8);
									n(mountFromBelow);
								}
								break;
							}
							if (up && !bi && !aV) {
								b(1, tmpBoxA);
								Y = (tmpBoxA[1] / 16 << 4) +
										16 - 1 << 8;
								c_2.c(10);
								n(mountFromAbove);
							}
							break;
						}
						if (!left && !right) {
							c_2.f(-1);
							ac = 0;
							break;
						}
						if (left) {
							h(-1);
							c_2.c(11);
							n(jumpOff);
							aj = true;
							break;
						}
						c_2.c(11);
						h(1);
						n(jumpOff);
						aj = true;
					}
				}
				else if (ah == mountFromBelow) {
					if (c_2.b(4)) {
						c_2.c(8);
						if (!c_2.b(2)) {
							a(0, -1, true);
						} else {
							c_2.c(2);
							c_2.a(1);
							n(climb);
							Y -= c_2.a[3] + 1 << 8;
							aA[0] = 1;
						}
					}
				}
				else if (ah == mountFromAbove) {
					if (c_2.b(2)) {
						if (c_2.b(4)) {
							c_2.a(1);
							aA[0] = 1;
							n(climb);
						}
						break;
					}
					if (c_2.b(4)) {
						a(0, -1, true);
					}
				} else if (ah == slide) {
					checkAttackHits();
					if (ac > 0 && !bi) {
						tryFall();
					}
					if (aW) {
						b(1, tmpBoxA);
						Y = (tmpBoxA[3] / 16 << 4) +
								16 - 1 << 8;
						a(0, -1, true);
					}
				} else if (ah == jumpOff) {
					updateAirborne();
					if (c_2.b(4)) {
						Y += c_2.a[3] << 8;
						c_2.a(8);
						n(ActionIds.b_[6][2]);
					}
				} else if (ah == ActionIds.b_[6][2]) {
					updateAirborne();
					if (c_2.b(4)) {
						k(1077936128);
						tryFall();
					} else if (!tryLand()) {
						tryGrabLadder();
					}
				} else if (ah == climbRecover) {
					if (c_2.b(4)) {
						n(climb);
					}
				} else if (ah == climbAttack) {
					checkAttackHits();
					if (c_2.b(4)) {
						n(climb);
					}
				}
			}
			break;

			// ROPE
			case 24: {
				int idle = ActionIds.b_[24][0];
				int arm = ActionIds.b_[24][1];
				int grapple = ActionIds.b_[24][2];
				int jump = ActionIds.b_[24][3];
				int dropping = ActionIds.b_[24][4];
				if (c_2.b(4) &&
						((ah == arm && !Keys.b(4)) ||
						(ah == grapple && !Keys.b(8)) ||
						(ah == dropping && !Keys.b(2)) ||
						(ah == jump && !Keys.b(1)))) {
					n(idle);
				}
				if (Keys.d(16384)) {
					// Both release paths clear bs and break at once, before bs.bt is read below.
					bs = null;
					if (isDemoMode((byte)2)) {
						a(6, -1, true);
					} else {
						b(6);
						a(ActionIds.b_[6][6], -1, 1);
					}
					c_2.a(8);
					// Restores bit 24 and clears bit 5 of aO, the reverse of what b(24) did on
					// entry.
					aO |= 16777216;
					aO &= -33;
					break;
				}
				if (canMoveHorizontal && (Keys.d(1) || Keys.b(1))) {
					// distance never goes below 5. It grows by 5 per update and releases the rope
					// once it reaches targetDistance.
					distance -= 2;
					if (distance < 5) {
						distance = 5;
					}
					if (ah != jump) {
						n(jump);
						c_2.c(8);
					}
				}
				if (canMoveHorizontal && (Keys.d(2) || Keys.b(2))) {
					distance += 5;
					if (ah != dropping) {
						n(dropping);
						c_2.c(8);
					}
					if (distance >= targetDistance) {
						bs = null;
						tryFall();
						aO |= 16777216;
						aO &= -33;
						break;
					}
				}
				if (Keys.b(4) && canSwingLeft &&
						(bs.bt)) {
					if (ah != arm) {
						n(arm);
						c_2.a(8);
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
				if (Keys.b(8) && canSwingRight &&
						(bs.bt)) {
					if (ah != grapple) {
						n(grapple);
						c_2.a(8);
					}
					if (atRest) {
						swingSpeed = -8;
						atRest = false;
						swingingLeft = false;
						swingReversed = false;
						swingStep = swingAccel;
						if (Keys.d(directionKey(false))) {
							z();
						}
					} else if (swingSpeed >= 0) {
						swingSpeed += Math.abs(swingSpeed / 2);
					} else {
						swingSpeed -= 4;
					}
					canSwingRight = false;
				}
				if (!bs.bt) {
					if (Keys.d(directionKey(false))) {
						z();
					}
				}
				f();
				// The rope position is recomputed from anchorX/anchorY every update, so any
				// earlier change to X or Y in this case is overwritten.
				int offsetX = Geometry.c(distance << 8, swingAngle);
				int offsetY = Geometry.d(distance << 8, swingAngle);
				X = anchorX + offsetX;
				Y = anchorY + offsetY;
			}
			break;

			case 25: {
				checkAttackHits();
				if (Keys.d(1)) {
					b(6);
					a(ActionIds.b_[6][1], 0, 1);
					c_2.a(8);
				} else if (aT || moveDirection == 4) {
					tryFall();
				}
			}
			break;

			case 26: {
				c(1, tmpBoxA);
				if (Y + ac +
						(tmpBoxA[1] << 8) < minY
						) {
					Y = minY - (tmpBoxA[1] << 8);
					ac = 0;
				}
				if (Keys.d(directionKey(false))) {
					z();
				}

				if (ah == b_[26][0]) {
					if (Keys.b(1)) {
						n(ActionIds.b_[26][1]);
						ac = -1024;
					} else if (Keys.b(2)) {
						c_2.a(2);
						n(ActionIds.b_[26][1]);
						ac = 1024;
					}
				} else if (ah == ActionIds.b_[26][1]) {
					if (Y + ac +
							(tmpBoxA[1] << 8) > maxY
							) {
						tryFall();
					}
					if (!Keys.b(1) && !Keys.b(2)) {
						if (c_2.b(2)) {
							c_2.c(2);
						}
						n(ActionIds.b_[26][0]);
					}
				}
			}
			break;

			case 27: {
				ao += J();
				if (ah == b_[27][4]) {
					if (Keys.c(1) && !aV) {
						n(b_[27][5]);
						Particles.i();
						Y = spawnY;
					} else if (Particles.h()) {
						tryFall();
					}
				} else if (ah == b_[27][5]) {
					if (c_2.b(4)) {
						n(b_[27][7]);
					}
				} else if (ah == b_[27][0]) {
					if (Keys.d(directionKey(true)) || Keys.b(directionKey(true))) {
						n(b_[27][1]);
					} else if (Keys.d(directionKey(false))) {
						z();
					} else if (!Keys.d(2) && hasInput) {
						if ((Keys.d(1) || Keys.b(1)) && !aV) {
							n(b_[27][2]);
							Y = spawnY;
						}
					} else {
						tryFall();
					}
				} else if (ah == b_[27][1]) {
					if (!hasInput) {
						tryFall();
					} else if (!Keys.b(directionKey(true))) {
						n(b_[27][0]);
					}
				} else if (ah == b_[27][6]) {
					if (c_2.b(4)) {
						n(b_[27][7]);
					}
				} else if (ah == b_[27][7]) {
					if (Keys.d(directionKey(true)) || Keys.b(directionKey(true))) {
						n(b_[27][8]);
					} else if (Keys.d(directionKey(false))) {
						z();
					} else if (Keys.d(2) || Keys.b(2)) {
						n(b_[27][9]);
						Y = spawnY + 256;
					} else if (Keys.d(1)) {
						a(6, -1, true);
						c_2.a(8);
					}
				} else if (ah == b_[27][8]) {
					if (aX) {
						a(1, -1, true);
						c_2.c(8);
					} else if (!hasInput) {
						tryFall();
					} else if (!Keys.b(directionKey(true))) {
						n(b_[27][7]);
					}
				} else if (ah == b_[27][2]) {
					if (c_2.b(4)) {
						n(b_[27][7]);
					}
				} else if (ah == b_[27][9]) {
					if (c_2.b(4)) {
						n(b_[27][0]);
					}
				} else if (ah == b_[27][10]) {
					if (c_2.b(4)) {
						n(b_[27][7]);
					}
				} else if (ah == b_[27][3] && c_2.b(4)) {
					n(b_[27][0]);
				}
			}
			break;

			// CLIMBING BETWEEN THE TOP AND BOTTOM LIMITS
			case 28: {
				int climbUp = b_[28][2];
				int climbDown = b_[28][3];

				if(bc) {
					if(Keys.d(1) || Keys.b(1)) {
						X = bd;
						Y = be;
						a(14, -1, true);
						c_2.a(8);
					}
				}

				if(ah == b_[28][0] &&
						g(4)) {
					n(ActionIds.b_[28][1]);
				}
				if(ah == ActionIds.b_[28][1]) {
					if(Keys.d(1)) {
						n(climbUp);
					}
					if(Keys.d(2)) {
						n(climbDown);
					}
				} else if(ah == climbUp) {
					if(!Keys.b(1)) {
						n(ActionIds.b_[28][1]);
					} else {
						tryHang();
						b(1, tmpBoxA);
						if(tmpBoxA[3] < topLimit) {
							ac = 0;
						}
					}
				} else if(ah == climbDown) {
					if(!Keys.b(2)) {
						n(ActionIds.b_[28][1]);
					}
					b(1, tmpBoxA);
					if(tmpBoxA[3] > bottomLimit) {
						tryFall();
					}
				}
			}
			break;

			// RECOVERY
			case 29: {
				inRecovery = true;
				ae = 0x0;
				if(ah == b_[29][0]) {
					if(c_2.b(4)) {
						n(b_[29][1]);
					}
				} else if(ah == b_[29][1]) {
					if(Keys.d(2) || Keys.b(2)) {
						n(b_[29][3]);
					}
					else if (Keys.d(16384)) {
					}
				} else if(ah == b_[29][2]) {
					if(c_2.b(4)) {
						n(b_[29][1]);
					}
				} else if(ah == b_[29][3]) {
					if(c_2.b(4)) {
						a(0, -1, true);
					}
				}
			}
			break;

			// CLIMBING ONTO A BOX
			case 30: {
				int smash = ActionIds.b_[30][0];

				if(ah == smash &&
						c_2.b(4)) {
					c_2.c(8);
					b(0);
					a(ActionIds.b_[0][0], 8, 3);
					c_2.c(8);
					// 128 * 4 is 512.
					ac = (short)128 * 4;
					if (bs != null) {
						br = a(bs, 6);
						E();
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

		// These are cleared at the end of every update, so anything set before this call holds for
		// one update only.
		hasInput = false;
		interactPressed = false;
		trapped = false;
		target = null;
		secondaryTarget = null;
		return;
	}

	private boolean tryRun() {
		if (Keys.c(directionKey(true))) {
			a(2, -1, true);
			return true;
		}
		return false;
	}

	private boolean tryTurn() {
		if (Keys.b(directionKey(false)) ||
				Keys.d(directionKey(false))) {
			z();
			return true;
		}
		return false;
	}

	private boolean tryJump() {
		if (Keys.d(1) || Keys.b(1)) {
			a(6, -1, true);
			return true;
		}
		return false;
	}

	private boolean tryCrouch() {
		if (Keys.d(2) || Keys.b(2)) {
			a(9, -1, true);
			return true;
		}
		return false;
	}

	private boolean tryFall() {
		if (!aW){
			Player2.lastJumpY = Y;
			b(6);
			a(ActionIds.b_[6][9], 8, 1);
			return true;
		}
		if (af == 9) {
			int tileX = (this.X >> 8) / 16;
			// The +1 samples the row just below Y >> 8.
			int tileY  = ((this.Y >> 8) + 1) / 16;

			// drop through the platform below
			if (MainCanvas.mapScene.a.a(tileX, tileY) == 17 && Keys.d(2)) {
				Player2.lastJumpY = this.Y;
				this.ay = false;
				// 4096 is 16 << 8, one 16-unit row down, so the platform tile no longer counts as
				// ground.
				this.Y += 16 * 16 * 16;
				b(6);
				n(ActionIds.b_[6][2]);
				return true;
			}

		}

		return false;
	}

	private boolean tryStartCombo() {
		if ((Keys.d(16384) || Keys.b(16384)) && isUnarmed()) {
			b(3);
			// 12 updates to press the next key before updateComboInput stops counting down.
			sequenceTimer = 12;
			pendingIndex = -1;
			activeMask = 0;
			// Only row 0 of keyTable is enabled at the start of a sequence.
			activeMask |= 1;
			sequenceStep = 0;
			updateComboInput();
			advanceCombo();
			return true;
		}
		return false;
	}

	private boolean tryLand() {
		if (aW) {
			aj = false;
			a(10, -1, true);
			return true;
		}
		return false;
	}

	private boolean updateAirborne() {
		if (aj) {
			if (tryLand()){
				return true;
			}
			if (tryHang()){
				return true;
			}
			if (!isDemoMode((byte)2) && (bb) && (Keys.d(1)) && (bb)) {
				b(16);
				a(ActionIds.b_[16][2], 8, -1);
				return true;
			}

			if (hasInput) {
				// The same pattern as tryHang: a state equal to aB is only re-entered once ao
				// passes the given multiple of J().
				if (moveDirection == 0 && (aB != 18 || ao > 3 * J())) {
					Y = spawnY;
					if (X < minX) {
						X = minX;
					} else if (X > maxX) {
						X = maxX;
					}

					b(18);
					n(b_[18][0]);
				} else {
					if (moveDirection == 2 && (aB != 25 || ao > 3 * J())) {
						X = spawnX;
						Y = spawnY;
						h(jumpHeight);
						b(25);
						n(ActionIds.b_[25][0]);
					} else if (moveDirection == 1 && (aB != 26 || ao > 3 * J())) {
						X = spawnX;
						b(26);
						a(ActionIds.b_[26][0], -1, 1);
						if (Y < minY) Y = minY;
					} else if (moveDirection == 3 && (aB != 27 || ao > 5 * J())) {
						Y = spawnY + 256;
						b(27);
						if (X < minX) X = minX;
						else if (X > maxX)
							X = maxX;

						if (ac - ad >= 0) {
							n(b_[27][4]);
							Particles.a(false, (X >> 8) - 30,
									Y >> 8, 0, 1, 35, 6, 34, 5, 255, 2, 2, 1);
						} else {
							n(ActionIds.b_[27][0]);
						}
					}
					c_2.c(8);
				}
				return true;
			}

			if (interactPressed && (aB != 24 || ao > 5 * J())) {
				a(b_[24][0], -1, 1);
				b(24);
				c_2.c(8);
				return true;
			}

			if (trapped && (aB != 28 || ao > 10 * J())) {
				if ((ac > 0 && Math.abs
						((Y >> 8) - bottomLimit) >
						Math.abs((Y >> 8) - topLimit))) {
					Y = topLimit << 8;
				} else {
					Y = bottomLimit << 8;
				}

				h(dropY);
				X = dropX + ((o() == -1 ? 1 : 0) << 8);
				a(ActionIds.b_[28][0], -1, 3);
				b(28);
				c_2.c(8);
				return true;
			}

			int idleDown = b_[3][3];
			if (Keys.d(directionKey(false)) &&
					ah != idleDown) {
				z();
			}
			if (Keys.d(directionKey(true)) ||
					Keys.b(directionKey(true))) {
				ab = o() << 10;
			}
			if (ac <= 0 && aV) ac = 0;
		}
		return false;
	}

	private void updateComboInput() {
		if (sequenceTimer <= 0) return;
		--sequenceTimer;
		int count = keyCount;

		for (int i0 = 0; i0 < count; ++i0) {

			// activeMask starts as 1 in tryStartCombo and its bits are only ever cleared. So
			// pendingIndex is only ever 0 or -1, and only keySequence[0] is read. The mask test
			// comes first so keyTable[i0][sequenceStep] is never read once a row is dropped, even
			// after sequenceStep reaches 3.
			if ((activeMask & 1 << i0) != 0  &&
					Keys.d(keyTable[i0][sequenceStep])) {
				pendingIndex = i0;
				System.out.println("index = " + i0);

				for (int i1 = 0; i1 < count; ++i1) {

					// Every other active row whose key at this step was not pressed too, or which
					// has no later step, is dropped from activeMask.
					if (i0 == i1 || (activeMask & 1 << i1) == 0) {
						continue;
					}

					if (Keys.d(keyTable[i1][sequenceStep]) && sequenceStep < keyTable[i1].length - 1) {
						continue;
					}

					activeMask &= ~(1 << i1);
				}

				// -1 stops polling until advanceCombo sets the window back to 12 updates.
				sequenceTimer = -1;
				break;
			}
		}
	}

	private boolean advanceCombo() {
		if (pendingIndex < 0) return false;
		// Past the first step, a step only advances while g(1073807360) holds. checkAttackHits
		// calls j(1073807360) on a hit, and case 3 calls k(1073807360) at each animation end.
		if (g(1073807360) || sequenceStep == 0) {
			n(keySequence[pendingIndex][sequenceStep]);
			sequenceTimer = 12;
			// After the third entry of a keySequence row the row leaves activeMask, so no further
			// step can become pending.
			if (++sequenceStep >= keySequence[pendingIndex].length) {
				activeMask &= ~(1 << pendingIndex);
			}

			pendingIndex = -1;
			return true;
		}
		return false;
	}

	private void checkAttackHits() {
		b(2, Actor.tmpBoxA);
		// A zero-width or zero-height box skips every target.
		if (Actor.tmpBoxA[0] == Actor.tmpBoxA[2]) {
			return;
		}
		if (Actor.tmpBoxA[1] == Actor.tmpBoxA[3]) {
			return;
		}
		if (!D()) {
			return;
		}
		// actorNext links the list and -1 ends it.
		for (int i = MainCanvas.actorHead; i != -1; i = MainCanvas.actorNext[i]) {
			Actor other = MainCanvas.actors[i];
			if ((SpriteTypes.o[other.a_] & 1) != 0 && other.az[1] > 0 && other.ai <= 0
					&& other.g(-2147483640) && e(other)) {
				j(1073807360);
				C();
				other.j(1082130432);
				other.f(this);
			}
		}
	}

	public final void e() {
		Actor other;
		for(int index = MainCanvas.actorHead; index != -1; index = MainCanvas.actorNext[index]) {
			other = MainCanvas.actors[index];
			if(other.l(32)) {
				if(this.aP != 0) {
					this.ab += this.aP;
				}

				// aP is added to ab only around this test and taken off again, so ab is unchanged
				// after each actor.
				if((other != this) && (this.a(other))) {
					this.E();
				}

				if(this.aP != 0) {
					this.ab -= this.aP;
				}
			}
			else if((other != this) && (other.l(16))) {
				other.c(1, tmpBoxB);
				if(!other.aW) {
					MainCanvas.level.a(2, this);
				}
				else if(this.a(other.X, other.Y, tmpBoxB, 10)) {
					this.handleBoxContact(1, other);
					this.br = this.a(other, 6);
					this.E();
				}
				else {
					this.handleBoxContact(2, other);
				}
			}
		}
		return;
	}

	public final boolean a(Actor other) {
		int combatRange;
		switch(SpriteTypes.b(other.a_)) {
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

		if(this.bs == other && this.bs != null) {
			this.bs.b(1, tmpBoxA);
			this.b(1, tmpBoxB);
			if(this.bs == other && !Geometry.a(tmpBoxA, tmpBoxB)) {
				this.br = 0;
				this.bs = null;
				return false;
			}
			return true;
		}

		// This returns false only when the held bs no longer overlaps. A new contact is stored
		// only when the bit test against combatRange passes.
		int hit = this.a(other, combatRange);
		if((hit & combatRange) != 0) {
			this.br = hit;
			this.bs = other;
			return true;
		}
		return true;
	}

	private void handleBoxContact(int contact, Actor other) {
		switch(contact) {
			case 1: {
				if(this.bs == null || !this.bs.equals(other)) {
					if(this.ah != b_[19][0]) {
						this.bs = other;
					}
				}

				if(other != null && (this.c(other))) {
					// Pushing (state 1 or 2) needs ground contact and equal Y. From state 0, key
					// 16384 does the same with equal Y.
					if((this.af) != 1 && this.af != 2 || !other.l(16)) {
						if(this.af == 0 && other.l(16) &&
								this.Y == other.Y && Keys.d(16384) && this.aW) {
							this.b(19);
							this.n(b_[19][1]);
							this.followBox();
						}
					}
					else if(this.aW && !this.aT && !this.aU && !this.ba) {
						if(this.Y == other.Y) {
							this.b(19);
							this.n(b_[19][0]);
							this.followBox();
						}
					}
				}

				break;
			}
			case 2: {
				if(this.bs != null && this.bs.equals(other)) {
					this.bs.ab = 0;
					this.bs = null;
					if(this.af == 19) {
						this.a(0, -1, true);
						this.br = 0;
					}
				}
				break;
			}
			default:
				break;
		}
		return;
	}

	private void followBox() {
		if(this.bs == null) {
			Logger.a(false, "m_relativeMisc is null(in followBox())");
			return;
		}

		this.bs.ab = this.ab;
		this.bs.c(1, tmpBoxA);
		this.c(1, tmpBoxB);
		if(this.g(-2147483647)) {
			if(!this.aT || (this.ah == b_[19][0] || this.ah == b_[19][1])) {
				// Puts the player's box edge flush with the box's far edge (the shift applies to
				// the difference), then takes back this update's ab.
				this.X = this.bs.X + (tmpBoxA[2] - tmpBoxB[0] << 8);
				if(this.ab != 0) {
					this.X -= this.ab;
				}

				return;
			}
		}
		else if(!this.aT || (this.ah == b_[19][0] || this.ah == b_[19][1])) {
			this.X = this.bs.X + (tmpBoxA[0] - tmpBoxB[2] << 8);
			if(this.ab != 0) {
				this.X -= this.ab;
			}

			return;
		}

		// Any other combination releases the box, as contact type 2.
		this.handleBoxContact(2, this.bs);
		return;
	}

	public final boolean b() {
		boolean result;
		// hitCooldown counts down to 0 and never goes below it. It runs even while paused.
		if(Player2.hitCooldown > 0) {
			--Player2.hitCooldown;
		}

		if(Player2.hitCooldown <= 0) {
			Player2.hitCooldown = 0;
		}

		if(Player2.paused) {
			return false;
		}
		if(super.b()) {
			if(this.g(1074790400)) {
				if(this.az[1] <= 0) {
					this.b(4);
					this.n(ActionIds.b_[4][0]);
				}

				this.k(1074790400);
			}
			this.updateState();
			// States 2 and 5 of MainCanvas skip w() and report false.
			if((MainCanvas.state == 2) || (MainCanvas.state == 5)) {
				result = false;
			}
			else {
				this.w();
				result = true;
				if(Camera.g) {
					this.b(Camera.e);

				}
			}
			return result;
		}
		result = true;
		return result;
	}


	public final void a(Graphics graphics) {
		if(this.c_2 == null) {
			return;
		}

		a(graphics, (this.X >> 8) - Camera.c, (this.Y >> 8) - Camera.d);
		this.b(graphics);

		// While ai is positive the sprite is drawn only on even values of ai.
		if((this.ai <= 0 || this.ai % 2 == 0)) {
			this.c_2.g(this.X >> 8, this.Y >> 8);
			this.c_2.a(graphics, this.frameOffsets);
		}
		Hud.b(graphics);
		return;
	}

	public final byte[][] c() {
		return new byte[][] {Actor.typeIds,  new byte[0]};
	}

	private void standUp() {
		if(this.af == 15) {
			this.a(ActionIds.b_[0][0], 8, -1);
		}

		this.n(ActionIds.b_[0][0]);
		this.b(1, tmpBoxA);
		this.c(tmpBoxA, this.o());
		if(this.aV) {
			this.a(9, -1, true);
			return;
		}

		this.a(0, -1, true);
		return;
	}

	private boolean tryHang() {
		++this.ao;
		if(!this.bc) {
			return false;
		}
		// When aB is already 14, the hang is only taken again after ao exceeds 5 * J(). ao is
		// counted up even when this returns false.
		if(this.aB != 14 || this.ao > 5 * this.J()) {
			this.X = this.bd;
			this.Y = this.be;
			this.a(14, -1, true);
			return true;
		}

		return false;
	}

	private boolean tryQuickTurn() {
		boolean faceLeft = Keys.d(256);
		boolean faceRight = Keys.d(512);
		// b(int) always returns true, so this depends only on keys 256 and 512. b(0) still runs
		// here on every such press.
		if(!faceLeft && !faceRight || !this.b(0) && !this.b(9)) {
			return false;
		}
		if(faceRight && this.o() == 1) {
			this.b(9);
			this.n(b_[9][6]);
			this.h(1);
		}
		else if(faceRight && this.o() == -1) {
			this.b(9);
			this.n(b_[9][6]);
			this.c_2.b();
			this.z();
		}
		if(faceLeft && this.o() == 1) {
			this.b(9);
			this.n(b_[9][6]);
			this.c_2.b();
			this.z();
		}
		else if(faceLeft && this.o() == -1) {
			this.b(9);
			this.n(b_[9][6]);
		}
		return true;
	}

	private boolean tryClimbDown() {
		if(Keys.d(2)) {
			if(this.bj) {
				this.b(23);
				this.X = this.bd;
				this.Y = this.be;
				this.c_2.a(10);
				this.n(b_[23][2]);
				return true;
			}
			if(this.bh) {
				this.b(15);
				this.X = this.bk;
				this.Y = this.bl;
				this.h(this.bm);
				this.n(b_[15][1]);
				return true;
			}
		}

		return false;
	}

	private boolean tryClimbUp() {
		if(Keys.d(1)) {
			if((this.bi)) {
				this.b(23);
				this.X = this.bd;
				this.Y = this.be;
				this.c_2.a(10);
				this.n(b_[23][1]);
				return true;
			}
		}

		return false;
	}

	private boolean tryGrabLadder() {
		if((this.bi)) {
			if(this.af != 23) {
				this.b(23);
			}

			this.c_2.a(1);
			this.aA[0] = 1;
			this.n(b_[23][0]);
			this.X = this.bd;
			this.Y = this.be - (this.c_2.a[3] - this.c_2.a[1] << 8);
			return true;
		}

		return false;
	}

	private boolean tryDropToLedge() {
		if(Keys.d(2)) {
			if((this.bh)) {
				this.b(15);
				this.X = this.bk;
				this.Y = this.bl;
				this.h(this.bm);
				this.n(b_[15][1]);
				return true;
			}
		}

		return false;
	}

	final void f() {
		if(this.atRest) {
			return;
		}
		// Once swingSpeed reaches zero or goes against the current direction, the direction flips
		// and both swing keys are enabled again.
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
				if(this.af == 24) {
					this.X = this.anchorX;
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
		// swingSpeed stays within ±maxSwing (15). swingAngle stays within 0..128, and 64 is the
		// mid value used as the rest angle.
		if(Math.abs(this.swingSpeed) >= this.maxSwing) {
			this.swingSpeed = this.swingSpeed > 0 ? this.maxSwing : -this.maxSwing;
		}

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

	private boolean tryClimbBox() {
		if(Keys.b(1)) {
			// 15 units beyond the sprite's front edge. Column is then the cell one step back
			// toward the player.
			int frontColumn = ((this.X >> 8) + (this.o() == -1 ? this.c_2.a[0] - 15 : this.c_2.a[2] + 15)) / 16;
			int column = frontColumn + (this.o() == -1 ? 1 : -1);
			int bottomRow = ((this.Y >> 8) + this.c_2.a[3]) / 16;
			int topRow = ((this.Y >> 8) + this.c_2.a[1]) / 16;
			// Example: topRow 3 and bottomRow 5 scan rows 1 to 5. A climb needs no tile of type 10
			// in that column.
			int row = topRow - (bottomRow - topRow);
			// no climbing when a tile of type 10 is above the player
			while (row <= bottomRow && MainCanvas.mapScene.a.a(column, row) != 10) {
				row++;
			}
			boolean canClimb = false;
			if(row > bottomRow && this.bs != null && this.bs.l(16)) {
				this.bs.c(1, tmpBoxA);
				short[] box = tmpBoxA;
				if(this.Y == this.bs.Y) {
					if(this.g(-2147483647) && this.X > this.bs.X) {
						this.bf = this.bs.X + (box[2] << 8);
						// 256 places the player one scaled unit above the box top.
						this.bg = this.bs.Y + (box[1] << 8) - 256;
						canClimb = true;
					}
					else if(!this.g(-2147483647) && this.X < this.bs.X) {
						this.bf = this.bs.X + (box[0] << 8);
						this.bg = this.bs.Y + (box[1] << 8) - 256;
						canClimb = true;
					}
				}
			}

			if(canClimb) {
				this.X = this.bf;
				this.Y = this.bg;
				this.b(30);
				this.c_2.a(8);
				this.n(b_[30][0]);
				return true;
			}

			return false;
		}

		return false;
	}

	private boolean tryEnterRecovery() {
		if (bp && (Keys.d(1) || Keys.b(1))) {
			b(29);
			n(ActionIds.b_[29][0]);
			X = bq;
			return true;
		}
		return false;
	}

	public final boolean a(int x, int y, short[] box, int margin) {
		if (box[0] == box[2]) {
			return false;
		}
		c(1, tmpBoxA);
		short[] ownBox = tmpBoxA;
		int dx = x - X >> 8;
		int dy = y - Y >> 8;
		// dx and dy are shifted after the subtraction. A zero-width box never overlaps.
		if (dx + box[0] <= ownBox[2] + margin && dy + box[1] <= ownBox[3] + margin) {
			if (dx + box[2] >= ownBox[0] - margin && dy + box[3] >= ownBox[1] - margin) {
				return true;
			}
			return false;
		}
		return false;
	}

	private boolean handleFire() {
		if (!Keys.d(16384) && !Keys.b(16384)) {
			return false;
		}
		c(1, tmpBoxA);
		short[] ownBox = tmpBoxA;
		// 0 or 1: a target is within reach, 2: nothing to hit
		int action;
		if (!Keys.d(16384) && !Keys.b(16384)) {
			action = -1;
		} else if (target != null && !target.c(this) && target.a(X, Y, ownBox, 16) && c(target)
				|| secondaryTarget != null && !secondaryTarget.c(this) && secondaryTarget.a(X, Y, ownBox, 16) && c(secondaryTarget)) {
			action = 1;
		} else if (target != null && target.c(this) && target.a(X, Y, ownBox, 16) && c(target)
				|| secondaryTarget != null && secondaryTarget.c(this) && secondaryTarget.a(X, Y, ownBox, 16) && c(secondaryTarget)) {
			action = 0;
		} else {
			action = 2;
		}
		// Action 1 does nothing here but still returns true, so the caller's chain stops.
		if (action == 0 && isUnarmed()) {
			tryStartCombo();
		} else if (action == 2) {
			// StageData.c_[az[37]][2] must be at least 1, or the index into e_ is negative.
			int weaponIndex = c_[az[37]][2] - 1;
			short fireAnim = e_[weaponIndex][4];
			short crouchFireAnim = e_[weaponIndex][5];
			if (az[38] > 0) {
				if (af != 0 && af != 1 && af != 2) {
					if (af == 9) {
						b(9);
						c_2.a(8);
						n(crouchFireAnim);
						lastShotTime = MainCanvas.G;
					}
				} else {
					b(31);
					n(fireAnim);
					c_2.a(8);
					lastShotTime = MainCanvas.G;
				}
			} else if (az[35] > 0) {
				tryMeleeAction((byte) af, true);
			}
		}
		return true;
	}

	private void updateShooting() {
		int ShootThreshold = 300;
		if(this.c_2.b(4)) {
			if(Keys.b(16384) && this.az[38] > 0) {
				// A repeat shot waits until MainCanvas.G has moved az[39] * 300 since the last
				// one. Example: az[39] 3 needs a gap over 900.
				if(MainCanvas.G - lastShotTime < ((long)(this.az[39] * ShootThreshold))) {
					this.c_2.a(8);
					return;
				}
				lastShotTime = MainCanvas.G;
				this.c_2.c(8);
				n(ah);
			}
			else if(this.af == 31) {
				this.a(0, -1, true);
			}
			else if(this.af == 9) {
				this.a(9, -1, true);
			}

			return;
		}
		this.b(2, Actor.tmpBoxA);
		if(Actor.tmpBoxA[0] == Actor.tmpBoxA[2] && Actor.tmpBoxA[1] == Actor.tmpBoxA[3]) {
			return;
		}
		int ShootSound = 2;
		int HitSound = 1;
		if(this.c_2.i() >= 0) {
			K();
			if(this.az[37] != 0 && this.az[37] != 3) {
				if(this.az[37] != 6 && this.az[37] != 7) {
					if(this.inSafeZone()) {
						SoundPlayer.a(4, 1);
					} else if(StageData.c_[this.az[37]][0] == 1) {
						SoundPlayer.a(7, HitSound);
					} else if(StageData.c_[this.az[37]][0] == 2) {
						SoundPlayer.a(3, HitSound);
					}
					return;
				}
				SoundPlayer.a(ShootSound, HitSound);
			}
		}
	}

	private boolean tryEnterAimMode() {
		if(!(Keys.d(16)) || this.az[40] != 1 || this.az[42] <= 0 || this.af == 2) {
			return false;
		}
		Keys.a();
		if(this.af == 0) {
			b(32);
			this.c_2.c(9);
			this.n(ActionIds.b_[32][0]);
		} else if(this.af == 9) {
			b(33);
			this.c_2.c(9);
			this.n(ActionIds.b_[33][0]);
		}
		Particles.b(1, 4);
		// -1536 is -6 << 8.
		lookOffset = -6 * 256;
		return true;
	}

	private void updateAimStanding() {
		boolean left = Keys.b(4);
		boolean right = Keys.b(8);
		if(!this.aW) {
			this.c_2.c(10);
			Particles.b(0, 4);
			tryFall();
			if(!this.aZ && o() == 1 && this.ab < 0) {
				z();
				return;

			}

			if(!this.aY && o() == -1 && this.ab > 0) {
				z();
			}

			return;
		}

		int aim = ActionIds.b_[32][0];
		int turn = ActionIds.b_[32][1];
		int burst = ActionIds.b_[32][2];
		if(this.ah == aim) {
			if(o() == 1 && left || o() == -1 && right) {
				if((left && !this.aU) || (right && !this.aU)) {
					b(turn, 2);
					this.ab = -this.ab;
				}
			} else if(o() == -1 && left || o() == 1 && right) {
				this.c_2.c(10);
				n(turn);
			}

			if((Keys.d(1) || Keys.b(1))) {
				// Moves in steps of 848. It stops stepping at 13824 (54 << 8) going up and at
				// -3840 going down, so it can overshoot by up to 847.
				if(lookOffset < 13824) {
					lookOffset += 848;
				}

				return;
			}
			if(Keys.d(2) || Keys.b(2)) {
				if(lookOffset > -256 * 15) {
					lookOffset -= 848;
				}

				return;
			}
			// Bursts need more than 5000 of MainCanvas.G since the last one. lastBurstTime starts
			// at -1.
			if(Keys.d(16384) &&
					MainCanvas.G - lastBurstTime > 5000L) {
				Keys.a();
				lastBurstTime = MainCanvas.G;
				this.c_2.c(11);
				this.n(burst);
			}
			if(Keys.d(16)) {
				this.c_2.c(15);
				Particles.b(0, 4);
				this.a(0, -1, true);
				return;
			}
		} else if(this.ah == turn) {
			if(this.c_2.b(4)) {
				if(!(o() == 1 && left || (o() == -1 && right))) {
					if(o() == -1 && left || o() == 1 && right) {
						this.c_2.c(10);
						n(turn);
						return;
					}
					this.n(aim);
					return;
				}

				if((left && !this.aU) || (right && !this.aU)) {
					b(turn, 2);
					this.ab = -this.ab;
					return;
				}
			}
		} else if(this.ah == burst) {
			N();
			if(this.c_2.b(4)) {
				this.c_2.c(10);
				a(0, -1, true);
				Particles.b(0, 4);
			}
		}
	}

	private void updateAimCrouching() {
		boolean left = Keys.b(4);
		boolean right = Keys.b(8);
		if(!this.aW) {
			this.c_2.c(10);
			Particles.b(0, 4);
			tryFall();
			if(!this.aZ && o() == 1 && this.ab < 0) {
				z();
				return;

			}

			if(!this.aY && o() == -1 && this.ab > 0) {
				z();
			}

			return;
		}

		int turn = ActionIds.b_[33][1];
		int aim = ActionIds.b_[33][0];
		int burst = ActionIds.b_[33][2];
		if(this.ah == aim) {
			if(o() == 1 && left || o() == -1 && right) {
				if((left && !this.aU) || (right && !this.aU)) {
					b(turn, 2);
					this.ab = -this.ab;
				}
			} else if(o() == -1 && left || o() == 1 && right) {
				this.c_2.c(11);
				n(turn);
			}

			if((Keys.d(1) || Keys.b(1))) {
				if(lookOffset < (13824)) {
					lookOffset += 848;
				}

				return;
			}
			if(Keys.d(2) || Keys.b(2)) {
				if(lookOffset > -256 * 15) {
					lookOffset -= 848;
				}

				return;
			}
			if(Keys.d(16384) && Keys.d(16384) &&
					MainCanvas.G - lastBurstTime > 5000L) {
				lastBurstTime = MainCanvas.G;
				this.c_2.c(11);
				this.n(burst);
			}

			if(Keys.d(16)) {
				this.c_2.c(15);
				Particles.b(0, 4);
				this.a(9, -1, true);
				this.ao = 5;
				return;
			}
		} else if(this.ah == turn) {
			if(this.c_2.b(4)) {
				if(!(o() == 1 && left || (o() == -1 && right))) {
					if(o() == -1 && left || o() == 1 && right) {
						this.c_2.c(10);
						n(turn);
						return;
					}
					this.c_2.c(10);
					this.n(aim);
					return;
				}

				if((left && !this.aU) || (right && !this.aU)) {
					b(turn, 2);
					this.ab = -this.ab;
					return;
				}
			}
		} else if(this.ah == burst) {
			N();
			if(this.c_2.b(4)) {
				this.c_2.c(15);
				Keys.a();
				a(9, -1, true);
				Particles.b(0, 4);
			}
		}
	}

	public static void resetLoadout() {
		int i0;

		for(i0 = 0; i0 < Player2.unlockFlags.length; ++i0) {
			Player2.unlockFlags[i0] = -1;
		}

		Player2.primaryWeapon = 8;
		Player2.secondaryWeapon = 4;
		Player2.tertiaryWeapon = 22;
		Player2.stageType = 0;
		Player2.stageKind = 0;
		Player2.stageIndex = 28;
		Player2.difficultyBonus = 0;
	}

	public static boolean isStageUnlocked(int stage) {
		if(stage == Player2.stageIndexes[0]) {
			return true;
		}

		// Stage 0 is always open, so stage - 1 is never negative here. stage must be 1..5 to index
		// unlockFlags.
		byte flag = Player2.unlockFlags[stage];
		if(flag >= 0) {
			return true;
		}

		// A stage also counts as unlocked when the previous flag is non-negative and its own flag
		// is exactly -1.
		if(Player2.unlockFlags[stage - 1] >= 0 && flag == -1) {
			return true;
		}

		return false;
	}

	public static int highestUnlockedStage() {
		int stage;
		// Scans from 5 down to 1. It returns 0 when none of those is unlocked.
		for(stage = Player2.unlockFlags.length - 1; stage > 0; --stage) {
			if(Player2.isStageUnlocked(stage)) {
				return stage;
			}
		}

		return 0;
	}

	public static void applyStageDefaults() {
		switch (MainCanvas.stageId) {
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

	public static final short[] getLoadout() {
		return new short[] {((short)Player2.primaryWeapon), ((short)Player2.secondaryWeapon), ((short)Player2.tertiaryWeapon), ((short)Player2.stageIndex)};
	}

	public static final void setLoadout(short[] loadout) {
		Player2.primaryWeapon = ((byte)loadout[0]);
		Player2.secondaryWeapon = ((byte)loadout[1]);
		Player2.tertiaryWeapon = ((byte)loadout[2]);
		Player2.stageType = Player2.typeOfSpecial(loadout[2]);
		// stageKind comes from StageData only for 22..27. loadout needs at least 4 entries.
		if(Player2.tertiaryWeapon >= 22 && Player2.tertiaryWeapon <= 27) {
			Player2.stageKind = ((byte)StageData.c_[Player2.tertiaryWeapon][5]);
		}
		else {
			Player2.stageKind = 0;
		}

		Player2.stageIndex = ((byte)loadout[3]);
		return;
	}

	public static final byte typeOfSpecial(short item) {
		// 22 to 24 give 0. Every other value, negatives included, gives 1.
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
	private static int[] decodeSlot(short[] slots, int index) {
		// Example: packed 0x4C05 gives fields 1, 3 and 5. Masking after promotion to int keeps the
		// top field 0..3 even for negative shorts.
		short packed = slots[index];
		int[] fields = new int[3];
		fields[0] = (packed & 49152) >> 14;
		fields[1] = (packed & 15360) >> 10;
		fields[2] = packed & 1023;
		return fields;
	}

	public static final void markSlotDone(short[] slots, int index) {
		int[] fields = Player2.decodeSlot(slots, index);
		fields[0] = 2;
		// Only the top 2-bit field changes. Field 2 shifted by 14 is 32768, which becomes -32768
		// as a short.
		slots[index] = ((short)(fields[0] << 14 | fields[1] << 10 | fields[2]));
		return;
	}

	public static final void markSlotOpen(short[] slots, int index) {
		int[] fields = Player2.decodeSlot(slots, index);
		fields[0] = 1;
		slots[index] = ((short)(fields[0] << 14 | fields[1] << 10 | fields[2]));
		return;
	}

	public static final void resetNodeFlags() {
		System.arraycopy(Player2.defaultNodeFlags, 0, Player2.nodeFlags, 0, Player2.nodeFlags.length);
	}

	public static final int getLevelMetaFirst(int level) {
		short value = 0;
		if(Player2.levelMeta != null) {
			// Returns 0 while levelMeta is null.
			value = Player2.levelMeta[level][0];
		}

		return value;
	}

	public static final int getLevelMetaSecond(int level) {
		short value = 0;
		if(Player2.levelMeta != null) {
			value = Player2.levelMeta[level][1];
		}

		return value;
	}

	public static final short[][] nodesOfType(byte kind) {
		Vector nodes = new Vector();
		int i = 0;
		// Walks all 31 entries of nodeFlags. An entry matches when the low byte of
		// StageData.c_[i][0] equals kind.
		while(i < 31) {
			int[] fields = Player2.decodeSlot(Player2.nodeFlags, i);
			short[] data = StageData.c_[i];
			short[] entry = new short[3];
			if(((byte)data[0]) == kind) {
				entry[0] = data[1];
				entry[1] = data[3];
				entry[2] = ((short)fields[0]);
				nodes.addElement(entry);
			}

			++i;
		}

		short[][] result = new short[nodes.size()][];
		i = 0;
		while(i < nodes.size()) {
			result[i] = (short[])nodes.elementAt(i);
			++i;
		}

		return result;
	}

	private static final int computeBaseHp() {
		int factor = 3 - MainCanvas.speed;
		// Example: bonus 0 at speed 1 gives 200 * 2 = 400.
		int hp = (200 + Player2.difficultyBonus) * factor;
		System.out.println("hp from difficult = " + hp);
		return hp;
	}

	public final void l() {
		this.frameOffsets = null;
		short[] loadout = getLoadout();
		short[] levelAz = MainCanvas.level.az;
		short first = loadout[0];
		short second = loadout[1];
		// 2 when both loadout slots hold a type, 0 when neither does, 1 otherwise.
		levelAz[36] = (short) (first >= 0 && second >= 0 ? 2 : first < 0 && second < 0 ? 0 : 1);
		slotTypes[0][0] = ((byte)loadout[0]);
		slotTypes[1][0] = ((byte)loadout[1]);
		slotTypes[2][0] = ((byte)loadout[2]);
		slotTypes[3][0] = ((byte)loadout[3]);
		for(int slot = 0; slot < this.az[36]; ++slot) {
			byte type = slotTypes[slot][0];
			if(type != -1) {
				this.slotParams[slot][0] = StageData.c_[type][4];
				this.slotParams[slot][1] = StageData.c_[type][5];
				this.slotParams[slot][2] = StageData.c_[type][4];
				this.slotParams[slot][3] = StageData.c_[type][10];
				this.az[20] = 0;
			}
			else if(this.az[36] == 1) {
				// With one slot, a missing first type takes its parameters from slot 1, and az[20]
				// then points at it.
				byte nextType = slotTypes[slot + 1][0];
				if(nextType != -1) {
					this.slotParams[slot + 1][0] = StageData.c_[nextType][4];
					this.slotParams[slot + 1][1] = StageData.c_[nextType][5];
					this.slotParams[slot + 1][2] = StageData.c_[nextType][4];
					this.slotParams[slot + 1][3] = StageData.c_[nextType][10];
					this.az[20] = ((short)(slot + 1));
				}
			}
		}

		short current = this.az[20];
		if(slotTypes[current][0] == -1) {
			this.az[34] = 0;
			this.az[35] = 0;
			this.az[38] = 0;
		}
		else {
			this.az[37] = ((short)slotTypes[current][0]);
			if(this.az[37] >= 0) {
				this.az[34] = ((short)this.slotParams[current][0]);
				this.az[35] = ((short)this.slotParams[current][1]);
				this.az[39] = ((short)this.slotParams[current][3]);
				this.az[38] = ((short)this.slotParams[current][2]);
			}

			this.updateFrameOffset();
		}

		// stageIndex must be 28 or more. resetLoadout's 28 reads StageData.a[0].
		Player2.difficultyBonus = StageData.a[Player2.stageIndex - 28];
		this.az[1] = ((short)Player2.computeBaseHp());
		this.az[2] = ((short)Player2.computeBaseHp());
		if(Player2.tertiaryWeapon != -1) {
			Player2.stageType = Player2.typeOfSpecial((short)Player2.tertiaryWeapon);
			Player2.stageKind = (byte)StageData.c_[Player2.tertiaryWeapon][5];
			this.az[42] = (short)Player2.stageKind;
			this.az[40] = (short)Player2.stageType;
		}
	}

	private void switchSlot(int slot) {
		if(!(this.l(1))) {
			if(slotTypes[slot][0] == -1) {
				return;
			}

			this.az[37] = ((short)slotTypes[slot][0]);
			if(this.az[37] >= 0) {
				// The outgoing slot's values are saved only when az[34] is non-zero.
				if(this.az[20] != 0) {
					if(this.az[34] != 0) {
						this.slotParams[0][0] = this.az[34];
						this.slotParams[0][1] = this.az[35];
						this.slotParams[0][2] = this.az[38];
						this.slotParams[0][3] = this.az[39];
					}

					this.az[34] = ((short)this.slotParams[1][0]);
					this.az[35] = ((short)this.slotParams[1][1]);
					this.az[39] = ((short)this.slotParams[1][3]);
					this.az[38] = ((short)this.slotParams[1][2]);
				}
				else {
					if(this.az[34] != 0) {
						this.slotParams[1][0] = this.az[34];
						this.slotParams[1][1] = this.az[35];
						this.slotParams[1][2] = this.az[38];
						this.slotParams[1][3] = this.az[39];
					}

					this.az[34] = ((short)this.slotParams[0][0]);
					this.az[35] = ((short)this.slotParams[0][1]);
					this.az[39] = ((short)this.slotParams[0][3]);
					this.az[38] = ((short)this.slotParams[0][2]);
				}

				this.updateFrameOffset();
			}
			return;
		}
		// When l(1) holds, az[37] is set to the slot number itself.
		this.az[37] = ((short)slot);
	}

	private void updateFrameOffset() {
		short weapon = this.az[37];
		short index = StageData.c_[weapon][18];
		short value = StageData.c_[weapon][19];
		// frameOffsets is fetched once from SpriteTypes and reset to null by l(). The value is
		// stored scaled by 256.
		if(this.frameOffsets == null && this.ag != -1) {
			this.frameOffsets = SpriteTypes.j[this.ag].b();
		}

		if(this.frameOffsets != null) {
			this.frameOffsets[index] = ((short)(value << 8));
		}
	}

	private boolean tryMeleeAction(byte state, boolean force) {
		int weaponIndex = StageData.c_[this.az[37]][2] - 1;
		short anim;
		switch(state) {
			case 0:
			case 1:
			case 2:
				anim = StageData.e_[weaponIndex][6];
				break;
			case 9:
				anim = StageData.e_[weaponIndex][7];
				break;
			default:
				anim = StageData.e_[weaponIndex][6];
				break;
		}

		// With key 32 pressed or force set, this returns true even when nothing is moved, so the
		// caller's chain stops.
		if(!(Keys.d(32)) && !force) {
			if(this.ah == anim) {
				if(this.c_2.b(4)) {
					this.a(this.af, -1, true);
				}
				return true;
			}

			return false;
		}

		if(this.az[35] > 0) {
			boolean canReload = this.az[35] != 0 && this.az[35] > 0 && this.az[38] < this.az[34];
			if(canReload) {
				this.L();
				short weapon = this.az[37];
				if(weapon != 6 && weapon != 7) {
					if(this.az[35] > 0) {
						short loaded = this.az[38];
						// Example with az[34] 30 and az[38] 10. If az[35] is 50, az[38] becomes 30
						// and az[35] becomes 30. If az[35] is 5, all 5 are moved and az[35]
						// becomes 0.
						if((this.az[35] / this.az[34] <= 0) && (this.az[35] + this.az[38] < this.az[34])) {
							this.az[38] = ((short)(this.az[38] + this.az[35]));
							this.az[35] = 0;
						}
						else {
							this.az[38] = ((short)(this.az[38] + (this.az[34] - loaded)));
							this.az[35] = ((short)(this.az[35] - (this.az[34] - loaded)));
						}

						if(this.az[35] < 0) {
							this.az[35] = 0;
						}
					}
				}
				else if(this.az[35] > 0) {
					// Types 6 and 7 move one unit per call instead of filling up.
					this.az[38] = ((short)(this.az[38] + 1));
					this.az[35] = ((short)(this.az[35] - 1));
					if(this.az[35] < 0) {
						this.az[35] = 0;
					}
				}

				this.n(anim);
			}
		}

		return true;
	}
}
