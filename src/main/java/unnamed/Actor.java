/*
 * Simulates one game object whose position, velocity and acceleration are fixed-point values with
 * 8 fractional bits, and whose lasting data lives in ActorStates.actorData at the offset given by
 * actorId. load binds a free slot and reads class, position, flags and action from that record.
 * reset zeroes motion, builds the sprite and runs a first update, and remove writes the flags back
 * and unlinks the actor from MainCanvas's list. Each tick, update runs the actor's script through
 * Names and applies any hit stored by saveSnapshot; moveWithCollision sweeps the body box through
 * map tiles and calls scanCollisions to refresh the blocking flags; updateCarrier resolves contact
 * with another actor. followPath replays a sequence track instead, and the spawn helpers create
 * shots, debris and effects from template slots. tmpBoxA and tmpBoxB are static scratch boxes
 * shared by every actor, so their contents hold only until the next box call.
 */
package unnamed;

import game.CMIDlet;
import game.Geometry;
import game.Settings;
import game.MainCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {
        /**
         * The sprite that supplies box offsets (partOffsets), motion headers and frame data.
         * getBox, flip, clampToCamera and many other methods read it without a null check, so they
         * need it set; reset creates it and detach drops it.
         */
        public EffectSprite animation;
        /**
         * Index in MainCanvas's actor storage, or -1 when free. load refuses while it is 0 or
         * more, and release and remove do nothing while it is negative.
         */
        public int slot;
        /**
         * Index into ActorStates.actorOffsets for this actor's record. A negative value means no
         * record, so setAttribute does nothing and getAttribute reads the template's record
         * through parentSlot instead.
         */
        public int actorId;
        public int classId;
        /**
         * update runs Names.process only while this is 0 or more; spawn sets -1, so spawned actors
         * never run scripts.
         */
        public int spawnMode;
        /**
         * Template slot recorded by spawn. It must be assigned after reset, which sets it back to
         * -1; getAttribute uses it as an actorOffsets index when actorId is negative.
         */
        private int parentSlot = -1;
        /**
         * World x in fixed point: the pixel value shifted left by 8, so 25600 is pixel 100, and a
         * shift right by 8 gives the pixel back, rounding toward minus infinity for negatives.
         */
        public int posX;
        public int posY;
        public int prevPosX;
        public int prevPosY;
        /**
         * Added to the position each tick in the same fixed-point units; readMoveData loads it
         * from the sprite header and mirrors it when the facing is -1.
         */
        public int velX;
        public int velY;
        private int accelX;
        public int accelY;
        public int drawOrder;
        public int action;
        public int animId;
        public int animFrame;
        /**
         * takeHit and changeHealth act only while this is 0 or less; tickStun counts it down and
         * never leaves it negative.
         */
        public int stunTimer;
        /**
         * While true, applyCamera keeps its previous cameraY in the default vertical mode; reset
         * and setAction set it false.
         */
        public boolean settled;
        public boolean mirrored = false;
        /**
         * Static scratch boxes of four shorts, left, top, right and bottom, in world pixels once
         * getBox has filled them. Every actor shares them, so a caller must be done with one
         * before calling another method that fills it.
         */
        public static short[] tmpBoxA = new short[4];
        public static short[] tmpBoxB = new short[4];

        /**
         * Bit word of state flags. addFlags, clearFlags and hasFlag ignore the top two bits of
         * their argument, so a literal such as -2147483647 acts on the value 1 alone. remove and
         * engage save only the bits in 0x300000ff to attribute 2, which load reads back.
         */
        public int stateFlags;
        /**
         * Tick counter for countTo; reset and setAction set it to 0.
         */
        public int counter;

        /**
         * updatePush moves the actor only while this is true, and clears it once pushX and pushY
         * are both used up.
         */
        public boolean pushed;

        /**
         * Remaining push distance in fixed point; updatePush subtracts the absolute velocity each
         * tick and stops at 0.
         */
        public int pushX;

        public int pushY;

        /**
         * updateSequence plays a scripted animation only while this is true; it turns false when
         * repeatCount reaches 0, and Names.activeScripts is decremented then.
         */
        public boolean active;

        /**
         * Animation updateSequence switches to when playback ends with loops set.
         */
        public int afterAnim;

        /**
         * Animation switched in once animDelay has counted down to 0; only values above 0 are
         * used.
         */
        public int pendingAnim;

        /**
         * Ticks to wait before pendingAnim starts; updateSequence sets it to -1 after the switch
         * so the switch happens once.
         */
        public int animDelay;

        /**
         * How many times sprite flag 4 must appear before playback ends; each time decrements it
         * and clears the flag again unless it was the last.
         */
        public int repeatCount;

        /**
         * Chooses how playback ends: true switches to afterAnim, false holds the last frame of the
         * current animation.
         */
        public boolean loops;

        public boolean movingDown;

        /**
         * Runtime values by index. attributes[1] is the value changeHealth changes and clamps to
         * 0..attributes[2], [3] is clamped to 0..[4], [5] is added to damage this actor deals, [6]
         * reduces damage taken, [25] and [26] mirror the current and previous action, [37] selects
         * a weaponStats row, [38] holds castSkill charges and [42] is decremented per arrow.
         */
        public short[] attributes = new short[45];
        /**
         * Zeroed by reset. castSkill fills indices 0 to 7 of a spawned shot, spawnImpact reads [6]
         * and setPushFrom reads [7].
         */
        public int[] extraValues = new int[23];
        public int prevAction;
        /**
         * Track index into the current sequence group's table, or -1 when the actor has none.
         * followPath needs it at 0 or more, and release refuses while a group is active and this
         * is 0 or more.
         */
        public int pathIndex;
        /**
         * Entry reached in the track; it is kept between calls so followPath moves from it one
         * entry at a time instead of searching from the start.
         */
        public int pathStep = 0;
        public byte[][] hitData;
        public byte[][] boxData;
        public short lastTick;
        public short tickCounter = 0;
        public byte[] payload;
        public boolean removed;
        /**
         * Static camera configuration shared by all actors. Its low two bytes set the vertical and
         * horizontal look offsets and its top byte holds mode bits; applyCamera clears it when no
         * mode bit is set, so an offset alone lasts one call.
         */
        public static int inputFlags;
        /**
         * Supplies each of the two low bytes of the camera configuration when inputFlags has 0 in
         * that byte.
         */
        public int fallbackFlags;
        public static int targetX;
        public static int targetY;
        /**
         * Vertical camera target kept between calls, so a settled actor or a held mode reuses it.
         */
        private int cameraY;
        /**
         * Displacement for the current tick, computed by moveWithCollision or set by
         * updateCarrier; cleared at the end of each moveWithCollision.
         */
        private int stepX;
        private int stepY;
        /**
         * Body box from getBox(1) at the start of a move; its edges are where the tile sweep
         * begins.
         */
        private short[] bodyBox = new short[4];
        /**
         * Limits applied to the leading edges in the sweep while clipEnabled is true; resetClip
         * restores the widest short range and disables it.
         */
        private short[] clipBox = new short[4];
        private boolean clipEnabled;
        /**
         * Options for moveWithCollision: 0x1000000 turns on the tile sweep, 1 probes 20 pixels
         * down when not moving vertically, 0x10 keeps a blocked diagonal move on its line, and
         * 0x20 stops position and velocity from changing.
         */
        public int moveFlags;
        public int pendingVelX;
        public int pendingVelY;
        /**
         * Result bits of the last sweep: 1 for the downward probe, 4 for a horizontal block, 8 for
         * a vertical block or a ground snap, 0x40 or 0x80 for the slope side chosen by
         * TileMap.flags, and 0x100 for the tile ids in 0x30000000.
         */
        private int collideFlags;
        /**
         * prevPos and lastPos hold the swept and the starting box edges; their difference on the
         * leading edges gives the pixels actually moved.
         */
        private int[] prevPos = new int[4];
        private int[] lastPos = new int[4];
        /**
         * Box after the intended move; the sweep pulls its leading edges back to the first
         * blocking tile.
         */
        private short[] newPos = new short[4];
        public boolean atMapEdge;
        public boolean inDeathZone;
        public boolean blockedAhead;
        public boolean blockedBehind;
        public boolean blockedAbove;
        public boolean groundBelow;
        public boolean onGround;
        public boolean groundAhead;
        public boolean groundBehind;
        public boolean carrierBelow;
        boolean lowBlockAhead;
        boolean canHang;
        int targetBlockX;
        int targetBlockY;
        int climbTargetX;
        int climbTargetY;
        boolean ledgeBelow;
        public boolean ladderAtHead;
        public boolean ladderBelow;
        int ledgeBelowX;
        int ledgeBelowY;
        int ledgeBelowDir;
        boolean ledgeFound;
        int ledgeX;
        boolean hidingSpotNear;
        int hidingSpotX;
        /**
         * Tile-id sets as bits (1 << id): platformMask is id 17, solidMask ids 10, 11, 15 and 16,
         * and floorMask those four plus 27. tileFlags turns them into sweep flags.
         */
        private static int platformMask = 0x20000;

        private static int floorMask = 0x8018c00;

        private static int solidMask = 0x18c00;

        /**
         * Turn a blocking tile index into the edge coordinate just outside it, ((index +
         * offsetPlus[edge]) << 4) + offsetMinus[edge]. Moving right or down into tile 5 gives 80 -
         * 1 = 79, its last free pixel; moving left or up gives (5 + 1) * 16 = 96, the first pixel
         * past it.
         */
        private static final short[] offsetPlus = {1, 1, 0, 0};

        private static final short[] offsetMinus = {0, 0, -1, -1};

        /**
         * Hit data written by saveSnapshot and read by update.
         */
        private int[] snapshot = new int[5];

        /**
         * Direction of the last hit, 0 when none; update pushes along it in place of the facing,
         * and setAnimFrame resets it.
         */
        private int hitDirection;
        private byte contactLeft;
        private byte contactAbove;
        private byte contactRight;
        private byte contactBelow;
        /**
         * Bits updateCarrier tests: 2 while falling, 1 while rising, and 4 or 8 for the two side
         * contacts.
         */
        public int collisionMask;
        /**
         * The actor updateCarrier resolves contact with; reset and detach set it to null.
         */
        public Actor carrier;
        public boolean swingable;
        /**
         * Returned by getTypeTables as its first table.
         */
        public static final byte[] typeIds = {2, 3, 8, 9, 7};

        /**
         * Pending popups as String[3] entries of text, age and type; drawPopups ages and drops
         * them, and reset empties the list.
         */
        private Vector popups = new Vector();
        /**
         * Id of the current effect, -1 when none; setEffect compares against it, so repeated calls
         * with the same id do nothing.
         */
        private int effectId = -1;

        private EffectSprite effect;

        private static byte tier = 5;
        private static int globalCounter = 0;

        public Actor() {
                new Vector();
        }

        /**
         * Returns the actor to its spawned state from its current fields: motion and timers
         * zeroed, drawOrder from ActorStates.frameSets for the class, previous position set to the
         * current one, and extra values, path, carrier and popups cleared. Setting flag 0x400000
         * before setAnimFrame makes that call load the motion header, so starting velocities come
         * from the animation. It then registers with Names, sets flag 0x80000 and runs update
         * once, which is not final.
         */
        public void reset() {
                this.velX = this.velY = this.accelX = this.accelY = 0;
                this.stunTimer = 0;
                this.drawOrder = ActorStates.frameSets[this.classId];
                this.counter = 0;
                addFlags(1077936128);
                this.prevPosX = this.posX;
                this.prevPosY = this.posY;
                this.settled = false;
                this.parentSlot = -1;
                this.pushed = false;
                this.active = false;
                this.movingDown = false;

                // An existing sprite is kept with its state; one is built only when missing and
                // animId is not -1, at the pixel position.
                if (this.animation == null &&
                        this.animId != -1) {
                        this.animation = new EffectSprite(ActorStates.stageMaps[this.animId], this.posX >> 8, this.posY >> 8);
                }
                int i = 0;
                while (i < this.extraValues.length)
                        this.extraValues[i++] = 0;
                this.pathIndex = -1;
                this.carrier = null;

                this.popups.removeAllElements();
                setAnimFrame(this.animFrame);

                Names.register(this);
                addFlags(1074266112);
                update();
                this.swingable = false;
        }

        /**
         * Frees the slot and returns true, except when it is already free, when a sequence group
         * is active and the actor has a track, or when flag 0x200 is set. Unlike remove it neither
         * writes flags back nor unlinks the actor.
         */
        public final boolean release() {

                if (this.slot < 0) {
                        return false;
                }

                if (MainCanvas.sequenceGroup >= 0 &&
                        this.pathIndex >= 0) {
                        return false;
                }

                if (hasFlag(-2147483136)) {
                        return false;
                }

                this.slot = -1;
                return true;
        }

        /**
         * Binds the actor to slot and returns true, or returns false when it is already bound.
         * With a record, flags come from attribute 2, class from 0, pixel position from 8 and 9,
         * spawnMode from 5, frame from 7 and action from 3. Because remove and engage save flag
         * 0x2 into attribute 2, such a record is refused unless override is true. Without a record
         * the flag word is fixed and only the slot is set.
         */
        public final boolean load(int slot, int actorID, boolean override) {
                if (this.slot >= 0)
                        return false;
                this.actorId = actorID;
                if (this.actorId >= 0) {
                        this.stateFlags = getAttribute(2);


                        // stateFlags has already been replaced from the record even when false is
                        // returned here.
                        if (!override && hasFlag(-2147483646)) {
                                return false;
                        }
                        this.classId = getAttribute(0);
                        this.posX = getAttribute(8) << 8;
                        this.posY = getAttribute(9) << 8;
                        this.spawnMode = getAttribute(5);
                        this.animId = ActorStates.animIds[this.classId];
                        // mirrored follows flag 0x40 from the record.
                        this.mirrored = hasFlag(-2147483584);
                        if (Settings.debug && hasFlag(-2147483640) && this.animId > 0 && ActorStates.stageMaps[this.animId] == null) {
                                System.out.println("you are a foolish pig");
                                System.out.println("m_classID>>=" + this.classId + "   Animationsi's flag is not seleceted");
                        }
                        this.animFrame = getAttribute(7);
                        this.action = getAttribute(3);

                } else {

                        this.stateFlags = -2147483636;
                }


                this.slot = slot;
                return true;
        }

        /**
         * Clears every reference the player holds to this actor (target, secondaryTarget,
         * carrier), drops its own carrier, and resets and releases the sprite. Afterwards
         * animation is null, so draw skips the actor and box methods cannot be called on it.
         */
        public final void detach() {
                if (MainCanvas.player.target == this)
                        MainCanvas.player.target = null;
                if (MainCanvas.player.secondaryTarget == this)
                        MainCanvas.player.secondaryTarget = null;

                if (this.carrier != null) {
                        this.carrier = null;
                }
                if (MainCanvas.player.carrier == this)
                        MainCanvas.player.carrier = null;


                if (this.animation != null) {
                        this.animation.reset();
                        this.animation = null;
                }
        }

        /**
         * Marks the actor with flags 0x100 and 0x2, clears 0x200 and stops horizontal motion, then
         * saves the flags masked by 0x300000ff to the record so a later load without override
         * refuses it.
         */
        public final void remove(boolean force) {
                if (this.slot < 0) {
                        return;
                }

                addFlags(-2147483392);

                clearFlags(-2147483136);

                addFlags(-2147483646);

                this.velX = 0;

                if (this.actorId >= 0) {
                        setAttribute((short) 2, this.stateFlags & 0x300000ff);
                }


                // The successor is read before deactivateActor changes the links; if an iteration
                // over the actor list was about to visit this slot, it moves on to that successor
                // instead.
                int slot = this.slot;
                int next = MainCanvas.actorNext[slot];
                if (MainCanvas.deactivateActor(this.slot) != null) {
                        detach();

                        if (MainCanvas.actorIterNext == slot) {
                                MainCanvas.actorIterNext = next;
                        }
                }


                setAttribute((short) 2, this.stateFlags & 0x300000ff);
        }

        /**
         * Writes value, truncated to a short, to the record at the index's low byte; actors
         * without a record are ignored. Index 16399, for example, writes attribute 15.
         */
        public final void setAttribute(short index, int value) {
                if (this.actorId < 0)
                        return;
                if (this.actorId >= 0) {
                        ActorStates.actorData[(index & 0xFF) + ActorStates.actorOffsets[this.actorId]] = (short) value;
                }
        }

        /**
         * Same write for any record id; a negative id is ignored.
         */
        public static void setAttributeOf(int actorID, short index, int value) {

                if (actorID < 0)
                        return;
                ActorStates.actorData[(index & 0xFF) + ActorStates.actorOffsets[actorID]] = (short) value;
        }

        /**
         * True only when every bit of the masked argument is set. A mask that reduces to 0, such
         * as 0x40000000 alone, always gives true.
         */
        public final boolean hasFlag(int mask) {
                mask &= 1073741823;
                if ((this.stateFlags & mask) == mask) {
                        return true;
                }
                return false;
        }

        /**
         * A negative direction sets flag 1, so getFacing gives -1; a positive one clears it, and 0
         * leaves the facing as it is. The sprite's direction follows.
         */
        public final void turn(int direction) {
                if (direction < 0) {
                        addFlags(-2147483647);
                        if (this.animation != null) {
                                this.animation.setDirection(-1);
                        }
                } else if (direction > 0) {
                        clearFlags(-2147483647);
                        if (this.animation != null)
                                this.animation.setDirection(1);
                }

        }

        /**
         * Uses the sign of the x difference, so a target at the same x leaves the facing
         * unchanged.
         */
        public final void faceActor(Actor a) {
                turn(a.posX - this.posX);
        }

        /**
         * -1 when flag 1 is set, otherwise 1; used as a sign for speeds and offsets throughout.
         */
        public final int getFacing() {
                return hasFlag(-2147483647) ? -1 : 1;
        }

        /**
         * Only 1 maps to 1; 0, 2 and negative values all give -1.
         */
        public static int toDirection(int value) {
                return (value == 1) ? 1 : -1;
        }

        /**
         * Takes pixels and stores them in fixed point.
         */
        public final void setPosition(int x, int y) {
                this.posX = x << 8;
                this.posY = y << 8;
        }

        /**
         * XOR with the facing (-1 is all ones) flips the sign of the x difference when the facing
         * is -1, so the result is true when the target lies on the side this actor faces. Facing 1
         * at x 100 with the target at 150 gives -50 ^ 1 = -49, true. With equal x it is false when
         * facing 1 and true when facing -1.
         */
        public final boolean isBehind(Actor target) {
                if (((this.posX - target.posX) ^ getFacing()) < 0)
                        return true;
                return false;
        }

        /**
         * Sets the given bits, ignoring the top two bits of the argument.
         */
        public final void addFlags(int flags) {
                this.stateFlags |= flags & 1073741823;
        }

        /**
         * & binds before ^, so this is stateFlags & ~(flags & 0x3FFFFFFF): only the named bits
         * among the low 30 are cleared.
         */
        public final void clearFlags(int flags) {
                this.stateFlags &= (flags & 1073741823 ^ 0xFFFFFFFF);
        }

        /**
         * Unlike hasFlag, true when any bit of mask is present in the class's
         * ActorStates.flagMasks entry.
         */
        public final boolean hasClassFlag(int mask) {
                if ((ActorStates.flagMasks[this.classId] & mask) != 0) {
                        return true;
                }
                return false;
        }

        /**
         * Compares the first boxes of both actors; both scratch boxes are overwritten.
         */
        public final boolean overlaps(Actor other) {
                getBox(1, tmpBoxA);
                other.getBox(1, tmpBoxB);
                return Geometry.boxesOverlap(tmpBoxA, tmpBoxB);
        }

        /**
         * Copies the four shorts stored in the record from attribute 10 into box and returns that
         * same array; actorID must be 0 or more.
         */
        public static short[] copyBox(int actorID, short[] box) {
                System.arraycopy(ActorStates.actorData, ActorStates.actorOffsets[actorID] + 10, box, 0, 4);

                return box;
        }

        /**
         * Reads the record at the index's low byte, so 16399, 16400 and 16401 read attributes 15,
         * 16 and 17. Without its own record the actor reads its template's record through
         * parentSlot, and it returns 0 when it has neither.
         */
        public final short getAttribute(int index) {
                if (this.actorId < 0) {
                        if (this.parentSlot < 0) {
                                return 0;
                        }

                        return ActorStates.actorData[(index & 0xFF) + ActorStates.actorOffsets[this.parentSlot]];
                }

                return ActorStates.actorData[(index & 0xFF) + ActorStates.actorOffsets[this.actorId]];
        }

        /**
         * Box 1 comes from partOffsets 0 to 3 and any other value selects 4 to 7;
         * Geometry.transformBox then places the local box at the pixel position. out is
         * overwritten.
         */
        public final void getBox(int which, short[] out) {
                int offset = (which == 1) ? 0 : 4;
                System.arraycopy(this.animation.partOffsets, offset, out, 0, 4);

                Geometry.transformBox(out, this.posX >> 8, this.posY >> 8);
        }

        /**
         * Always copies the first box in local coordinates relative to the origin, whatever which
         * is; callers add the position themselves.
         */
        public final void getBaseBox(int which, short[] out) {
                System.arraycopy(this.animation.partOffsets, 0, out, 0, 4);
        }

        /**
         * The sprite header gives whole pixels per tick for velocity x, y and acceleration x, y,
         * turned into fixed point here. Facing -1 mirrors the x values, so a header speed of 3
         * becomes velX -768.
         */
        public final void readMoveData() {

                byte[] moveData = this.animation.readHeader();
                this.velX = moveData[0] << 8;
                this.velY = moveData[1] << 8;
                this.accelX = moveData[2] << 8;
                this.accelY = moveData[3] << 8;

                if (hasFlag(-2147483647)) {
                        this.velX = -this.velX;
                        this.accelX = -this.accelX;
                }
        }

        /**
         * Returns false for -1 and changes nothing. Otherwise it saves the action to attribute 3
         * so load restores it, keeps the previous action, clears sprite flags 15, copies both
         * actions into attributes 25 and 26 for the script, and resets counter and settled.
         */
        public boolean setAction(int newAction) {
                if (newAction == -1) {
                        return false;
                }
                setAttribute((short) 3, newAction);
                this.prevAction = this.action;
                this.action = newAction;
                this.animation.clearFlags(15);
                this.attributes[25] = (short) this.action;
                this.attributes[26] = (short) this.prevAction;
                this.counter = 0;
                this.settled = false;

                // Action 4 calls SoundPlayer.vibrate with 300 when the actor is a Player2 and
                // vibration is on, sets flag 0x200000, and clears mirrored if flag 0x40 is set.
                if (newAction == 4) {
                        if ((this instanceof Player2) && (SoundPlayer.vibrateOn)) {
                                SoundPlayer.vibrate(CMIDlet.instance, 300);
                        }
                        addFlags(1075838976);
                        if (hasFlag(-2147483584)) {
                                this.mirrored = false;
                        }
                }

                return true;
        }

        /**
         * Switches animation. Motion data is read only if state flag 0x400000 was already set, and
         * the flag is then set for the next call. hitDirection returns to 0, so displacement
         * follows facing again.
         */
        public final void setAnimFrame(int frame) {
                this.animFrame = frame;
                if (this.animation == null) {
                        System.out.println("actorID>>>" + this.actorId + ">>>>的动画数据为null");
                        return;
                }
                this.animation.setDirection(getFacing());
                this.animation.setPosition(this.posX >> 8, this.posY >> 8);
                this.animation.setAnimation(frame);
                if (hasFlag(1077936128)) {

                        readMoveData();
                }
                addFlags(1077936128);
                this.hitDirection = 0;
        }

        /**
         * Sets sprite flag 2 and then switches animation the normal way; mode is not read.
         */
        public final void restartAnim(int anim, int mode) {
                if (this.animation == null) {
                        return;
                }
                this.animation.setFlags(2);

                setAnimFrame(anim);
        }

        /**
         * Advances the sprite one frame; without a sprite nothing happens.
         */
        public final void updateAnim() {
                if (this.animation == null) {
                        return;
                }
                this.animation.advanceFrame();
        }

        /**
         * Acts only while the player's attributes[1] is above 0. Any other actor bound to a
         * sequence has its track cleared and is removed; this one gets flag 0x2, saved to its
         * record, and becomes the sequence actor for the group that holds its id. sequenceFrame -1
         * lets playback start before the first frame.
         */
        public final void engage() {
                if (MainCanvas.player.attributes[1] > 0) {
                        if (MainCanvas.sequenceActor != null && MainCanvas.sequenceActor != this) {
                                MainCanvas.sequenceActor.pathIndex = -1;
                                MainCanvas.sequenceActor.remove(false);
                        }
                        addFlags(-2147483646);
                        if (this.actorId >= 0) {
                                setAttribute((short) 2, this.stateFlags & 0x300000ff);
                        }
                        MainCanvas.sequenceGroup = MainCanvas.findGroupOf(this.actorId);
                        MainCanvas.sequenceActorId = this.actorId;
                        MainCanvas.sequenceActor = this;
                        MainCanvas.sequenceFrame = -1;
                }
        }

        /**
         * Plays this actor's track in the current sequence group; pathIndex must be 0 or more.
         * pathStep walks backward or forward until its entry's frame equals
         * MainCanvas.sequenceFrame, or until the frame falls between two entries or past the last
         * one. A matching entry is applied only on ticks divisible by 3, so each sequence frame
         * spans three ticks.
         */
        public final void followPath() {
                byte[] seq;
                // frameCount is the number of 9-byte entries in this actor's track.
                int frameCount = (seq = ActorStates.sequenceTables[MainCanvas.sequenceGroup][this.pathIndex]).length / 9;
                int entry;

                // Each entry is 9 bytes: frame, anim, x, y and a flag byte.
                while (true) {
                        entry = this.pathStep * 9;
                        byte flags = seq[entry + 8];
                        if (MainCanvas.sequenceFrame == Geometry.readShort(seq[entry], seq[entry + 1])) {
                                if (MainCanvas.sequenceTicks % 3 == 0) {
                                        // Flag bits of the entry: 2 clears state flag 0x8 and its
                                        // absence sets it; 1 sets the facing to -1 and its absence
                                        // to 1; 8 ends the track and keeps the actor; 4 ends it
                                        // and removes the actor unless it is the sequence actor.
                                        if ((flags & 2) == 2) {
                                                clearFlags(-2147483640);
                                        } else {
                                                addFlags(-2147483640);
                                        }
                                        if ((flags & 1) == 1) {
                                                addFlags(-2147483647);
                                        } else {
                                                clearFlags(-2147483647);
                                        }
                                        if ((flags & 8) == 8) {
                                                this.pathIndex = -1;
                                                return;
                                        }
                                        if ((flags & 4) == 4 && this.actorId != MainCanvas.sequenceActorId) {
                                                this.pathIndex = -1;
                                                remove(false);
                                                return;
                                        }
                                        int anim = seq[entry + 2] & 0xff;
                                        this.posX = Geometry.readShort(seq[entry + 4], seq[entry + 4 + 1]) << 8;
                                        this.posY = Geometry.readShort(seq[entry + 6], seq[entry + 6 + 1]) << 8;
                                        // For actors of category 4 the anim byte also works as a
                                        // command. 1 and 2 switch SceneEffects on and off, and 9 to
                                        // 11 choose its mode. Any other value except 12 and 13
                                        // fires MainCanvas.triggerSequenceEvent when animId is 3. The
                                        // byte is still passed to setAnimFrame.
                                        if (ActorStates.categoryOf(this.classId) == 4) {
                                                if (anim == 1) {
                                                        SceneEffects.setSuspended(true);
                                                } else if (anim == 2) {
                                                        SceneEffects.setSuspended(false);
                                                }
                                                if (anim == 9) {
                                                        SceneEffects.setScene(1);
                                                } else if (anim == 10) {
                                                        SceneEffects.setScene(2);
                                                } else if (anim == 11) {
                                                        SceneEffects.setScene(0);
                                                } else if (anim != 12 && anim != 13 && this.animId == 3) {
                                                        MainCanvas.triggerSequenceEvent();
                                                }
                                        }
                                        setAnimFrame(anim);
                                }
                                break;
                        }
                        // The search stops when the frame is past the last entry (read unsigned)
                        // or lies strictly between this entry and the next; that entry is then the
                        // start of the interpolation below.
                        if (MainCanvas.sequenceFrame > (Geometry.readShort(seq[seq.length - 9], seq[seq.length - 9 + 1]) & 0xFFFF)
                                || MainCanvas.sequenceFrame > Geometry.readShort(seq[entry], seq[entry + 1])
                                && MainCanvas.sequenceFrame < Geometry.readShort(seq[entry + 9], seq[entry + 1 + 9])) {
                                break;
                        }
                        // A frame earlier than this entry steps back; stepping below the first
                        // entry clears flag 0x8 and leaves the position untouched.
                        if (MainCanvas.sequenceFrame < Geometry.readShort(seq[entry], seq[entry + 1])) {
                                this.pathStep--;
                                if (this.pathStep < 0) {
                                        clearFlags(-2147483640);
                                        this.pathStep = 0;
                                        return;
                                }
                                continue;
                        }
                        // A frame at or after the next entry moves forward one entry and searches
                        // again.
                        if (MainCanvas.sequenceFrame >= Geometry.readShort(seq[entry + 9], seq[entry + 1 + 9])) {
                                this.pathStep++;
                        }
                }
                // Actors without motion data are placed by linear interpolation, in ticks, between
                // this entry and the next. Example: entries at frames 10 and 12 with x 100 and 160
                // give ticks 6. At sequenceTicks 33, cur is 3 and x is 100 + 60 * 3 / 6 = 130.
                // Consecutive entries need different frame numbers, or ticks is zero.
                if (this.velX == 0 && this.velY == 0 && this.accelX == 0 && this.accelY == 0) {
                        if (this.pathStep < frameCount - 1) {
                                int sX = Geometry.readShort(seq[entry + 4], seq[entry + 4 + 1]);
                                int sY = Geometry.readShort(seq[entry + 6], seq[entry + 6 + 1]);
                                int dX = Geometry.readShort(seq[entry + 4 + 9], seq[entry + 4 + 9 + 1]);
                                int dY = Geometry.readShort(seq[entry + 6 + 9], seq[entry + 6 + 9 + 1]);
                                int ticks = (Geometry.readShort(seq[entry + 9], seq[entry + 1 + 9]) - Geometry.readShort(seq[entry], seq[entry + 1])) * 3;
                                int cur = MainCanvas.sequenceTicks - Geometry.readShort(seq[entry], seq[entry + 1]) * 3;
                                this.posX = sX + (dX - sX) * cur / ticks << 8;
                                this.posY = sY + (dY - sY) * cur / ticks << 8;
                        }
                        return;
                }
                // Actors with motion data move by their own speed instead, slowed by scaleSpeed
                // while effects are suspended.
                this.velX += scaleSpeed(this.accelX);
                this.velY += scaleSpeed(this.accelY);
                this.posX += scaleSpeed(this.velX);
                this.posY += scaleSpeed(this.velY);
        }

        /**
         * Divides by 3 while SceneEffects.suspended, truncating toward 0: 768 becomes 256 and -5
         * becomes -1. Otherwise speed passes through unchanged.
         */
        private static int scaleSpeed(int speed) {
                if (SceneEffects.suspended) {
                        return speed / 3;
                }
                return speed;
        }

        /**
         * Builds a configuration from inputFlags: its top byte as mode bits, and each of the two
         * low bytes from inputFlags or, when that byte is 0 there, from fallbackFlags. Bits 16 to
         * 23 are dropped.
         */
        public final void applyCamera() {
                int cameraCfg = inputFlags & ~0xffffff;
                cameraCfg |= ((inputFlags & 0xff) != 0 ? inputFlags : this.fallbackFlags) & 0xff;
                cameraCfg |= ((inputFlags & 0xff00) != 0 ? inputFlags : this.fallbackFlags) & 0xff00;

                // Default vertical mode: the camera y is (low byte - 8) * 20 pixels above the
                // actor, so a byte of 10 gives posY - 40 and 8 gives the actor's own height; a
                // settled actor keeps the old value. With 0x10000000 or 0x40000000 set, 0x20000000
                // takes the current view height.
                if ((cameraCfg & 0x10000000) == 0 && (cameraCfg & 0x40000000) == 0) {
                        if (!this.settled) {
                                this.cameraY = (this.posY >> 8) - ((cameraCfg & 0xff) - 8) * 20;
                        }
                } else if ((cameraCfg & 0x20000000) != 0) {
                        this.cameraY = Camera.viewY;
                }

                // ((byte << 8) - 2048) >> 8 is byte - 8, so a second byte of 10 puts the camera x
                // 30 pixels left of the actor. The offset is mirrored for facing -1 unless
                // inputFlags itself gave that byte.
                int offsetX = (((cameraCfg & 0xff00) - 2048) >> 8) * 15;
                if (getFacing() == -1 && (inputFlags & 0x0000FF00) == 0)
                        offsetX = -offsetX;
                int cameraX = (this.posX >> 8) - offsetX;


                // Modes 0x02000000, 0x04000000 and 0x08000000 take x, y or both from the static
                // targetX and targetY; the modes that set x also keep the actor inside the view as
                // it was before this call's setView.
                if ((cameraCfg & 0x02000000) != 0) {
                        cameraX = targetX;
                        clampToCamera();
                } else if ((cameraCfg & 0x04000000) != 0) {
                        this.cameraY = targetY;
                } else if ((cameraCfg & 0x08000000) != 0) {
                        cameraX = targetX;
                        this.cameraY = targetY;
                        clampToCamera();
                }

                // Mode 0x40000000 holds the camera on its current view.
                if ((cameraCfg & 0x40000000) != 0) {
                        cameraX = Camera.viewX;
                        this.cameraY = Camera.viewY;
                }
                Camera.setView(cameraX, this.cameraY);

                // With no mode bit set the input is used once and cleared; a mode bit keeps it for
                // later calls.
                if ((cameraCfg & 0x02000000) == 0 &&
                        (cameraCfg & 0x04000000) == 0 &&
                        (cameraCfg & 0x08000000) == 0 && (cameraCfg & 0x10000000) == 0 && (cameraCfg & 0x40000000) == 0 &&
                        (cameraCfg & 0x20000000) == 0) {
                        inputFlags = 0;
                }
        }

        /**
         * Keeps the actor within 120 pixels of Camera.viewX, inset by the box edge on its facing side.
         * Example: Camera.viewX 200 and a box edge of -8 give a left limit of 88. Speed is zeroed only
         * when it points outward, so the actor can always move back in.
         */
        private void clampToCamera() {
                short offsetBase = (getFacing() == 1) ? this.animation.partOffsets[0] : this.animation.partOffsets[2];


                if (this.posX <= (Camera.viewX - 120 + Math.abs(offsetBase)) << 8 &&
                        this.velX <= 0) {
                        this.posX = (Camera.viewX - 120 + Math.abs(offsetBase)) << 8;
                        this.velX = this.accelX = 0;
                } else if (this.posX >= (Camera.viewX + 120 - Math.abs(offsetBase)) << 8 &&
                        this.velX >= 0) {
                        this.posX = (Camera.viewX + 120 - Math.abs(offsetBase)) << 8;
                        this.velX = this.accelX = 0;
                }
        }

        /**
         * Same rule as clampToCamera with bounds[0] and bounds[2] as limits, inset by the box edge
         * on the facing side: bounds[0] of 16 and an edge of -8 give a left limit of 24. Only an
         * outward speed is zeroed, and the left check wins when both apply.
         */
        public final void clampToBounds(short[] bounds) {
                short offsetBase = (getFacing() == 1) ? this.animation.partOffsets[0] : this.animation.partOffsets[2];


                if (this.posX <= (bounds[0] + Math.abs(offsetBase)) << 8 &&
                        this.velX <= 0) {
                        this.posX = (bounds[0] + Math.abs(offsetBase)) << 8;
                        this.velX = this.accelX = 0;
                        return;
                }

                if (this.posX >= (bounds[2] - Math.abs(offsetBase)) << 8 &&
                        this.velX >= 0) {
                        this.posX = (bounds[2] - Math.abs(offsetBase)) << 8;

                        this.velX = this.accelX = 0;
                }
        }

        /**
         * Counts down one tick and never leaves a negative value.
         */
        public final void tickStun() {
                if (--this.stunTimer <= 0)
                        this.stunTimer = 0;
        }

        /**
         * Keeps the point at partOffsets[source] in x and partOffsets[dest] in y fixed in the
         * world while switching to anim; -1 skips that axis. The old offset is added before the
         * switch and the new one subtracted after, so an x offset going from 10 to 4 moves posX by
         * 6 pixels.
         */
        public final void setAnimOffset(int anim, int source, int dest) {
                if (source != -1) {
                        this.posX += this.animation.partOffsets[source] << 8;
                }
                if (dest != -1) {
                        this.posY += this.animation.partOffsets[dest] << 8;
                }
                setAnimFrame(anim);
                if (source != -1) {
                        this.posX -= this.animation.partOffsets[source] << 8;
                }
                if (dest != -1)
                        this.posY -= this.animation.partOffsets[dest] << 8;
        }

        /**
         * Clears the per-tick movement inputs and results before a new set of moves.
         */
        public final void resetMovement() {
                this.moveFlags = 0;
                this.pendingVelX = 0;
                this.pendingVelY = 0;
                this.collideFlags = 0;
                resetClip(null);
        }

        /**
         * Opens the clip box to the widest short range and turns clipping off; bounds is not read.
         */
        private void resetClip(short[] bounds) {
                this.clipBox[0] = -32767;
                this.clipBox[1] = -32767;
                this.clipBox[2] = 32767;
                this.clipBox[3] = 32767;
                this.clipEnabled = false;
        }

        /**
         * Without moveFlags 0x1000000 the step is just the scaled velocity. With it, the leading
         * edges of the body box sweep through the tiles along velocity plus pending velocity, each
         * axis stops at the first blocking tile, and the feet snap onto ground when not rising;
         * scanCollisions then refreshes the blocking flags at the predicted box. Unless moveFlags
         * 0x20 is set, position and then velocity advance. onUpdate runs before the pending
         * velocities are cleared, so overrides can still read them.
         */
        public final void moveWithCollision() {

                if ((this.moveFlags & 0x1000000) != 0) {
                        this.collideFlags = 0;
                        getBox(1, this.bodyBox);

                        // A box with zero width or height skips the sweep; stepX and stepY then
                        // keep whatever they hold.
                        if (this.bodyBox[0] != this.bodyBox[2] && this.bodyBox[1] != this.bodyBox[3]) {
                                int moveX = this.velX + this.pendingVelX;
                                int moveY = this.velY + this.pendingVelY;
                                // With no vertical speed and moveFlags 1, the move probes 5120,
                                // that is 20 pixels, downward so ground within reach is found.
                                if (this.velY == 0 && (this.moveFlags & 1) != 0) {
                                        this.collideFlags |= 0x1;
                                        moveY = 5120;
                                }
                                // The leading edges: right (2) when moving right or not at all,
                                // left (0) otherwise; bottom (3) when moving down or not at all,
                                // top (1) otherwise.
                                int edgeX = moveX >= 0 ? 2 : 0;
                                int edgeY = moveY >= 0 ? 3 : 1;
                                System.arraycopy(this.bodyBox, 0, this.newPos, 0, 4);
                                // Only whole pixels move the edges; >> 8 rounds toward minus
                                // infinity, so a move of -100 shifts the edge by -1 pixel.
                                this.newPos[edgeX] += moveX >> 8;
                                this.newPos[edgeY] += moveY >> 8;

                                // Sweep the tiles between the old and the new leading edges.
                                int hit = 0;
                                if (this.newPos[edgeX] != this.bodyBox[edgeX] || this.newPos[edgeY] != this.bodyBox[edgeY]) {
                                        // Clipping pulls an edge outside clipBox back onto it and
                                        // counts as a block; the clip is used once and reset.
                                        if (this.clipEnabled) {
                                                if (this.newPos[edgeX] < this.clipBox[0] || this.newPos[edgeX] > this.clipBox[2]) {
                                                        this.newPos[edgeX] = this.clipBox[edgeX];
                                                        hit = 4;
                                                }
                                                if (this.newPos[edgeY] < this.clipBox[1] || this.newPos[edgeY] > this.clipBox[3]) {
                                                        this.newPos[edgeY] = this.clipBox[edgeY];
                                                        hit |= 8;
                                                }
                                                resetClip(null);
                                        }
                                        // half is 1 when moving down, so the vertical sweep starts
                                        // in the row of the pixel just below the bottom edge.
                                        int half = edgeY >> 1;
                                        short fromX = this.bodyBox[edgeX];
                                        int fromY = this.bodyBox[edgeY] + half;
                                        short backX = this.bodyBox[2 - edgeX];
                                        short backY = this.bodyBox[4 - edgeY];
                                        short toX = this.newPos[edgeX];
                                        short toY = this.newPos[edgeY];
                                        // Tiles are 16 pixels, so >> 4 turns a pixel into a tile
                                        // index.
                                        int fromCol = fromX >> 4;
                                        int backCol = backX >> 4;
                                        int toCol = toX >> 4;
                                        int fromRow = fromY >> 4;
                                        int backRow = backY >> 4;
                                        int toRow = toY >> 4;
                                        // colStep and rowStep are +1 or -1 along the motion, and
                                        // the end values lie one past the target tile so the loops
                                        // include it.
                                        int colStep = edgeX - 1;
                                        int rowStep = edgeY - 2;
                                        // If the vertical edge stays in its row, only columns from
                                        // the leading one onward are scanned; otherwise the scan
                                        // starts at the back column so every column the box covers
                                        // meets the new rows. Vertical blocks count only from the
                                        // leading row on, horizontal blocks only in columns from
                                        // the leading one on, and in those columns every row of
                                        // the box is checked.
                                        boolean frontCol = fromRow == toRow;
                                        int col = frontCol ? fromCol : backCol;
                                        int endCol = toCol + colStep;
                                        int endRow = toRow + rowStep;
                                        // movingDown becomes true whenever this sweep goes downward
                                        // and false otherwise. scanCollisions counts tile id 17 as
                                        // ground only while it is true.
                                        this.movingDown = rowStep == 1;
                                        scan:
                                        while (col != endCol) {
                                                if (!frontCol) {
                                                        frontCol = col == fromCol;
                                                }
                                                boolean frontRow = !frontCol;
                                                int row = frontCol ? backRow : fromRow;
                                                while (row != endRow) {
                                                        if (!frontRow) {
                                                                frontRow = row == fromRow;
                                                        }
                                                        int tile = tileFlags(col, row);
                                                        // A vertical block (flag 8, or 0x200 when moving
                                                        // down) puts the vertical edge at the tile boundary
                                                        // and shortens endRow, so the remaining columns stop
                                                        // at the same row; the column scan goes on.
                                                        if (frontRow && ((tile & 8) != 0 || (tile & 0x200) != 0 && rowStep == 1)) {
                                                                hit |= 8;
                                                                this.newPos[edgeY] = (short) ((row + offsetPlus[edgeY] << 4) + offsetMinus[edgeY]);
                                                                endRow = row + rowStep;
                                                                break;
                                                        }
                                                        // A horizontal block sets the horizontal edge and
                                                        // ends the whole sweep.
                                                        if (frontCol && (tile & 4) != 0) {
                                                                hit |= 4;
                                                                this.newPos[edgeX] = (short) ((col + offsetPlus[edgeX] << 4) + offsetMinus[edgeX]);
                                                                break scan;
                                                        }
                                                        row += rowStep;
                                                }
                                                col += colStep;
                                        }
                                }
                                this.collideFlags |= hit;
                                this.prevPos[0] = this.newPos[0];
                                this.prevPos[1] = this.newPos[1];
                                this.prevPos[2] = this.newPos[2];
                                this.prevPos[3] = this.newPos[3];
                                if ((this.moveFlags & 4) != 0) {
                                        this.collideFlags |= hit;
                                }
                                this.lastPos[0] = this.bodyBox[0];
                                this.lastPos[1] = this.bodyBox[1];
                                this.lastPos[2] = this.bodyBox[2];
                                this.lastPos[3] = this.bodyBox[3];
                                this.prevPos[0] = this.newPos[0];
                                this.prevPos[1] = this.newPos[1];
                                this.prevPos[2] = this.newPos[2];
                                this.prevPos[3] = this.newPos[3];
                                // dx and dy are the whole pixels the leading edges actually moved.
                                int dx = this.prevPos[edgeX] - this.lastPos[edgeX];
                                int dy = this.prevPos[edgeY] - this.lastPos[edgeY];
                                // With moveFlags 0x10 and a block, the move stays on its line. If
                                // one axis did not move, the other is zeroed. Otherwise each ratio
                                // is the intended fixed-point move per allowed pixel; when both
                                // exceed 256 the larger one rescales the other axis: moves of 1280
                                // and 1280 allowed 2 and 4 pixels give 640 and 320, so dy becomes
                                // 1280 / 640 = 2. A ratio of 256 or less zeroes both.
                                if ((this.moveFlags & 0x10) != 0 &&
                                        (this.collideFlags & 0xC) != 0) {
                                        if (dx == 0) {
                                                dy = 0;
                                        } else if (dy == 0) {
                                                dx = 0;
                                        } else {
                                                int ratioX = moveX / dx;
                                                int ratioY = moveY / dy;
                                                if (ratioX > 256 && ratioY > 256) {
                                                        if (ratioX < ratioY) {
                                                                dx = moveX / ratioY;
                                                        } else if (ratioX > ratioY) {
                                                                dy = moveY / ratioX;
                                                        }
                                                } else {
                                                        dx = 0;
                                                        dy = 0;
                                                }
                                        }
                                }


                                // The foot point is the origin plus the allowed move. If its tile
                                // is not one of the ground ids in 0x37400080, the tile one pixel
                                // lower is tried; on tile 7 the tile above is used when it is one
                                // of those ids.
                                if (this.velY >= 0) {
                                        // Snap the feet onto the ground surface, slopes included.
                                        int footX = (this.posX >> 8) + dx;
                                        int footY = (this.posY >> 8) + dy;
                                        int col = footX >> 4;
                                        int row = footY >> 4;
                                        int tile = MainCanvas.mapScene.map.getTile(col, row);
                                        int bit = 1 << tile;
                                        boolean found = true;
                                        if ((bit & 0x37400080) == 0) {
                                                row = footY + 1 >> 4;
                                                tile = MainCanvas.mapScene.map.getTile(col, row);
                                                bit = 1 << tile;
                                                found = (bit & 0x37400080) != 0;
                                        } else if ((bit & 0x80) != 0) {
                                                tile = MainCanvas.mapScene.map.getTile(col, --row);
                                                bit = 1 << tile;
                                                if ((bit & 0x37400080) == 0) {
                                                        row++;
                                                        tile = MainCanvas.mapScene.map.getTile(col, row);
                                                        bit = 1 << tile;
                                                }
                                        }
                                        int groundY = -1;
                                        if (found) {
                                                // For the sloped ids the height depends on the
                                                // foot's x within the tile, mirrored when
                                                // TileMap.flags lacks 0x80. For tile 22 at x 5
                                                // within the tile with that flag set, groundY is the
                                                // next row's top minus 5; tile 7 gives the top of
                                                // its own row.
                                                if ((bit & 0x37400000) != 0) {
                                                        int offset = footX & 0xF;
                                                        if ((TileMap.flags & 0x80) == 0) {
                                                                offset = 16 - offset;
                                                                this.collideFlags |= 0x40;
                                                        } else {
                                                                this.collideFlags |= 0x80;
                                                        }
                                                        if ((bit & 0x7000000) != 0) {
                                                                groundY = (row + 1 << 4) - ((6 - tile << 4) + offset) / 3;
                                                        } else if ((bit & 0x30000000) != 0) {
                                                                groundY = (row + 1 << 4) - ((9 - tile << 4) + offset) / 2;
                                                                this.collideFlags |= 0x100;
                                                        } else {
                                                                groundY = (row + 1 << 4) - offset;
                                                        }
                                                } else {
                                                        groundY = row << 4;
                                                }
                                        }
                                        // The foot is placed one pixel above the ground surface,
                                        // and the snap counts as a vertical block.
                                        if (groundY >= 0) {
                                                dy += groundY - footY - 1;
                                                this.collideFlags |= 0x8;
                                        }
                                }
                                // When the whole-pixel move was not cut short, the full
                                // fixed-point value is kept so fractions carry on: 640 (2.5
                                // pixels) with dx 2 keeps 640. Otherwise only the allowed whole
                                // pixels are used.
                                if (moveX >> 8 == dx) {
                                        this.stepX = moveX;
                                } else {
                                        this.stepX = dx << 8;
                                }
                                if (moveY >> 8 == dy) {
                                        this.stepY = moveY;
                                } else {
                                        this.stepY = dy << 8;
                                }
                        }

                        // Predicts the box after this tick's step and refreshes the blocking flags
                        // there, along the current facing.
                        getBox(1, tmpBoxA);
                        if (this.stepX != 0) {
                                tmpBoxA[0] += scaleSpeed(this.stepX) >> 8;
                                tmpBoxA[2] += scaleSpeed(this.stepX) >> 8;
                        }
                        if (this.stepY != 0) {
                                tmpBoxA[1] += scaleSpeed(this.stepY) >> 8;
                                tmpBoxA[3] += scaleSpeed(this.stepY) >> 8;
                        }
                        scanCollisions(tmpBoxA, getFacing());
                } else {

                        this.collideFlags = 0;
                        this.stepX = scaleSpeed(this.velX);
                        this.stepY = scaleSpeed(this.velY);
                }

                // moveFlags 0x20 leaves the actor where it is while still producing the step and
                // the flags.
                if ((this.moveFlags & 0x20) == 0) {


                        this.posX += scaleSpeed(this.stepX);
                        this.posY += scaleSpeed(this.stepY);
                        this.velX += scaleSpeed(this.accelX);
                        this.velY += scaleSpeed(this.accelY);
                }

                // Steps are cleared so they never carry into the next tick.
                this.stepY = 0;
                this.stepX = 0;
                onUpdate();
                this.pendingVelX = this.pendingVelY = 0;
        }

        /**
         * Moves by the old velocity and then adds acceleration, the same order moveWithCollision
         * uses.
         */
        public final void applyVelocity() {
                this.posX += scaleSpeed(this.velX);
                this.posY += scaleSpeed(this.velY);
                this.velX += scaleSpeed(this.accelX);
                this.velY += scaleSpeed(this.accelY);
        }

        /**
         * Drops for one call at 100 pixels per tick, then zeroes vertical speed; with the tile
         * sweep on, the actor stops on the first floor within that distance.
         */
        public final void fall() {
                this.velY = 100 << 8;
                moveWithCollision();
                this.velY = 0;
        }

        /**
         * Mirrors both boxes about the origin and shifts posX by left + right so the first box
         * stays put in the world: left -4 and right 12 move posX 8 pixels and become -12 and 4, so
         * the left edge stays at the old x - 4. partOffsets 8 and 9 are negated, and the facing
         * and horizontal speed and acceleration reverse.
         */
        public final void flip() {
                int left = this.animation.partOffsets[0];
                int right = this.animation.partOffsets[2];

                this.posX += left + right << 8;

                this.animation.setPart(0, -right);
                this.animation.setPart(2, -left);

                int a8 = this.animation.partOffsets[8];
                int a9 = this.animation.partOffsets[9];

                this.animation.setPart(8, -a8);
                this.animation.setPart(9, -a9);

                left = this.animation.partOffsets[4];
                right = this.animation.partOffsets[6];

                this.animation.setPart(4, -right);
                this.animation.setPart(6, -left);

                turn(-getFacing());
                this.animation.setDirection(getFacing());

                this.velX = -this.velX;
                this.accelX = -this.accelX;
        }

        public final void clearCarrierBelow() {
                this.carrierBelow = false;
        }

        /**
         * Resets every map-contact flag except carrierBelow before a new scan.
         */
        public final void clearBlock() {
                this.inDeathZone = this.blockedAhead = this.blockedBehind = this.blockedAbove = this.groundBelow = this.onGround = this.groundAhead = this.groundBehind = this.lowBlockAhead = this.ledgeBelow = this.canHang = this.ledgeFound = this.ladderAtHead = this.ladderBelow = this.hidingSpotNear = this.atMapEdge = false;
        }

        /**
         * Sets the blocking flags from the map cells around box, given in world pixels and seen
         * along dir. blockedAhead means blocked in the column ahead and blockedBehind in the column
         * behind, and the map edges follow the same rule. A cell's low six bits are its tile id,
         * and a value of 10 or more under mask 0x7F blocks. A box whose bottom is outside the map
         * gets only atMapEdge and inDeathZone.
         */
        public final void scanCollisions(short[] box, int dir) {
                clearBlock();
                if (box[3] >= MainCanvas.mapScene.map.pixelHeight - 1 || box[3] <= 0) {
                        this.atMapEdge = true;
                        this.inDeathZone = true;
                        return;
                }
                if (box[1] <= 0) {
                        this.atMapEdge = true;
                        box[1] = 1;
                }
                if (box[0] <= 1) {
                        this.atMapEdge = true;
                        if (dir > 0) {
                                this.blockedBehind = true;
                        } else {
                                this.blockedAhead = true;
                        }
                }
                if (box[2] >= MainCanvas.mapScene.map.pixelWidth - 1) {
                        this.atMapEdge = true;
                        if (dir < 0) {
                                this.blockedBehind = true;
                        } else {
                                this.blockedAhead = true;
                        }
                }


                // Box edges in tile units; the mid values are the center tiles, and the out values
                // are the tiles one pixel outside each edge.
                int left = box[0] / 16;
                int right = box[2] / 16;
                int top = box[1] / 16;
                int bottom = box[3] / 16;
                int midCol = (box[0] + box[2]) / 32;
                int midRow = (box[1] + box[3]) / 32;
                int outLeft = (box[0] - 1) / 16;
                int outRight = (box[2] + 1) / 16;
                int outTop = (box[1] - 1) / 16;
                int outBottom = (box[3] + 1) / 16;
                int frontCol;
                int backCol;
                int frontOut;
                int backOut;
                int edgeOffset;
                // edgeOffset puts targets on a column's last pixel when facing +1 and its first
                // pixel when facing -1.
                if (dir > 0) {
                        frontCol = right;
                        backCol = left;
                        frontOut = outRight;
                        backOut = outLeft;
                        edgeOffset = 15;
                } else {
                        frontCol = left;
                        backCol = right;
                        frontOut = outLeft;
                        backOut = outRight;
                        edgeOffset = 0;
                }
                byte[] cells = MainCanvas.mapScene.map.cellTiles;
                int stride = MainCanvas.mapScene.map.rowStride;
                int topIndex = top * stride;
                int bottomIndex = bottom * stride;
                // Tile 14 under the box center sets inDeathZone and skips every other check.
                if ((cells[bottomIndex + midCol] & 0x3F) == 14) {
                        this.inDeathZone = true;
                        return;
                }
                int index = bottomIndex + frontCol;
                // Tile 3 at the front bottom with a blocking neighbour in the facing direction
                // gives ledgeX: front column 5 facing +1 yields (80 + 15) << 8.
                if ((cells[index] & 0x3F) == 3 &&
                        (cells[index + dir] & 0x7F) >= 10) {
                        this.ledgeFound = true;
                        this.ledgeX = (frontCol << 4) + edgeOffset << 8;
                }

                index = topIndex + frontOut;
                int row = top - 1;
                // Every row from top to bottom is checked in the column ahead. A block in the
                // bottom row also sets lowBlockAhead.
                while (row != bottom) {
                        row++;
                        if ((cells[index] & 0x7F) >= 10) {
                                this.blockedAhead = true;
                                if (row == bottom) {
                                        this.lowBlockAhead = true;
                                }
                        }
                        index += stride;
                }

                index = topIndex + frontOut;
                row = top - 1;
                while (row != midRow) {
                        row++;
                        byte tile = cells[index];
                        // Between the top and middle rows of the column ahead, tile 11 or 16 with
                        // a non-blocking cell above gives a target just above that tile (row * 16
                        // - 1). Only tile 11 sets canHang.
                        if ((tile & 0x3F) == 11) {
                                if ((cells[index - stride] & 0x7F) < 10) {
                                        this.canHang = true;
                                        this.targetBlockX = (frontCol << 4) + edgeOffset << 8;
                                        this.targetBlockY = (row << 4) - 1 << 8;
                                }
                        } else if ((tile & 0x3F) == 16 && (cells[index - stride] & 0x7F) < 10) {
                                this.targetBlockX = (frontCol << 4) + edgeOffset << 8;
                                this.targetBlockY = (row << 4) - 1 << 8;
                        }
                        index += stride;
                }

                // The ground row is the row below the box when the pixel under the bottom edge
                // falls into it, else the bottom row; the loop walks from the front column to the
                // back one.
                index = bottomIndex + frontCol;
                if (outBottom > bottom)
                        index += stride;
                int col = frontCol + dir;
                while (col != backCol) {
                        col -= dir;
                        byte tile = cells[index];
                        byte above = cells[index - stride];
                        if ((tile & 0x3F) == 11) {
                                this.ledgeBelow = true;
                                // ledgeBelowDir points away from the neighbour in the facing
                                // direction when that neighbour is open, and ledgeBelowX is the
                                // pixel just outside the column on that side.
                                this.ledgeBelowDir = (cells[index + dir] & 0x3F) < 10 ? -dir : dir;
                                this.ledgeBelowY = (outBottom << 4) - 1 << 8;
                                this.ledgeBelowX = (col << 4) + (this.ledgeBelowDir > 0 ? -1 : 16) << 8;
                        }
                        // Tile 2 below gives a target at the column's center and the last pixel of
                        // the box's bottom row.
                        if ((tile & 0x3F) == 2) {
                                this.ladderBelow = true;
                                this.targetBlockX = (col << 4) + 8 << 8;
                                this.targetBlockY = (bottom << 4) + 16 - 1 << 8;
                        }
                        // A cell counts as ground if it blocks and is not tile 17, if it is one of
                        // isHazardTile's ids, or if it is tile 17 while movingDown is set.
                        // groundAhead, groundBehind and onGround report ground under the front,
                        // back and middle columns.
                        if ((tile & 0x7F) >= 10 && (tile & 0x7F) != 17 || isHazardTile(tile) || this.movingDown && (tile & 0x7F) == 17) {
                                this.groundBelow = true;
                                if (col == frontCol)
                                        this.groundAhead = true;
                                if (col == backCol)
                                        this.groundBehind = true;
                                if (col == midCol)
                                        this.onGround = true;
                                if ((tile & 0x3F) == 14)
                                        this.inDeathZone = true;
                        }
                        // Tile 4 above the middle ground cell marks a hiding spot at that column's
                        // center.
                        if ((above & 0x7F) == 4 && col == midCol) {
                                this.hidingSpotNear = true;
                                this.hidingSpotX = (col << 4) + 8 << 8;
                        }
                        index -= dir;
                }

                // The column behind is checked over the full height, like the one ahead.
                index = topIndex + backOut;
                row = top - 1;
                while (row != bottom) {
                        row++;
                        if ((cells[index] & 0x7F) >= 10) {
                                this.blockedBehind = true;
                        }
                        index += stride;
                }
                // The empty loop leaves lastRow equal to bottom.
                int lastRow;
                for (lastRow = top - 1; lastRow != bottom; lastRow++) {
                }

                // upper is the row above the box when the pixel above the top edge falls into it,
                // and inner is the box's top row; both walk from the front column to the back one.
                int upperIndex = topIndex + frontCol;
                int innerIndex = topIndex + frontCol;
                if (outTop < top)
                        upperIndex -= stride;
                col = frontCol + dir;
                while (col != backCol) {
                        col -= dir;
                        byte upper = cells[upperIndex];
                        byte inner = cells[innerIndex];
                        // Tile 11 above, with a blocking neighbour in the facing direction and
                        // outside the back column, allows hanging with a target just outside that
                        // column.
                        if ((upper & 0x3F) == 11 &&
                                (cells[upperIndex + dir] & 0x3F) >= 10 && col != backCol) {
                                this.canHang = true;
                                this.targetBlockY = (outTop << 4) - 1 << 8;
                                this.targetBlockX = (col << 4) + ((dir > 0) ? -1 : 16) << 8;
                        }
                        // Tile 2 in the top row gives a ladder target at the column's center on
                        // the last pixel of the bottom row. targetBlockX and targetBlockY are
                        // shared by the hang, tile 16 and ladder checks, so the last match in this
                        // scan decides them.
                        if ((inner & 0x3F) == 2) {
                                this.ladderAtHead = true;
                                this.targetBlockX = (col << 4) + 8 << 8;
                                this.targetBlockY = (lastRow + 1 << 4) - 1 << 8;
                        }
                        // blockedAbove is set by any blocking cell other than tile 17 in that upper
                        // row.
                        if ((upper & 0x7F) >= 10 && (upper & 0x7F) != 17)
                                this.blockedAbove = true;
                        upperIndex -= dir;
                        innerIndex -= dir;
                }
                // After the loop, upperIndex + dir is the back column's upper cell. If it blocks
                // while blockedAbove is set, canHang is cleared.
                if (this.blockedAbove && this.canHang &&
                        (cells[upperIndex + dir] & 0x7F) >= 10)
                        this.canHang = false;
        }

        /**
         * True for ids 22 and 24 to 29 under mask 0x3F; scanCollisions counts them as ground.
         */
        public static boolean isHazardTile(int tile) {
                if ((tile & 0x3F) >= 24 && (tile & 0x3F) <= 29 || (tile & 0x3F) == 22) {
                        return true;
                }
                return false;
        }

        /**
         * Tests the two top corners of srcBox against solidMask. The scan starts from the box
         * center when both or neither corner is solid, otherwise from the other top corner. Each
         * scanned column with a horizontally blocking tile overwrites the chosen edge of srcBox
         * with the pixel just outside that tile, so the last such column decides. srcBox is
         * changed in place; when its edge moved, posX shifts by the same pixels and true is
         * returned. box is not read.
         */
        protected final boolean alignToTile(short[] box, short[] srcBox) {
                short[] srcClone = new short[4];
                System.arraycopy(srcBox, 0, srcClone, 0, 4);
                short[] center = new short[4];
                boolean leftSolid = ((1 << MainCanvas.mapScene.map.getTile(srcBox[0] / 16, srcBox[1] / 16)) & solidMask) != 0;
                boolean rightSolid = ((1 << MainCanvas.mapScene.map.getTile(srcBox[2] / 16, srcBox[1] / 16)) & solidMask) != 0;
                if (leftSolid == rightSolid) {
                        center[0] = center[2] = (short) ((srcBox[0] + srcBox[2]) / 2);
                        center[1] = center[3] = (short) ((srcBox[1] + srcBox[3]) / 2);
                } else if (leftSolid) {
                        center[0] = center[2] = srcBox[2];
                        center[1] = center[3] = srcBox[1];
                } else {
                        center[0] = center[2] = srcBox[0];
                        center[1] = center[3] = srcBox[1];
                }
                int edge = 0;
                int startCol = center[0] / 16;
                int endCol = srcBox[2] / 16;
                int startRow = center[1] / 16;
                int endRow = srcBox[3] / 16;
                int step = 1;
                if (leftSolid) {
                        step = -1;
                        edge = 0;
                        endCol = srcBox[0] / 16;
                }
                if (rightSolid) {
                        step = 1;
                        edge = 2;
                }
                for (int col = startCol; col != endCol + step; col += step) {
                        for (int row = startRow; row != endRow + 1; row++) {
                                if ((tileFlags(col, row) & 0x4) != 0) {
                                        srcBox[edge] = (short) ((col + offsetPlus[edge] << 4) + offsetMinus[edge]);
                                        break;
                                }
                        }
                }
                int shift;
                if ((shift = srcBox[edge] - srcClone[edge]) != 0) {
                        this.posX += shift << 8;
                        return true;
                }

                return false;
        }

        /**
         * Maps a tile id to sweep flags: 4 blocks horizontal motion, 8 blocks vertical motion, and
         * 0x200 blocks only downward motion. Every id in solidMask is also in floorMask, so those
         * tiles block both axes.
         */
        private static int tileFlags(int x, int y) {
                int bit = 1 << MainCanvas.mapScene.map.getTile(x, y);
                int result = 0;
                if ((bit & solidMask) != 0) {
                        result |= 0x4;
                }
                if ((bit & floorMask) != 0) {
                        result |= 0x8;
                }
                if ((bit & platformMask) != 0) {
                        result |= 0x200;
                }
                return result;
        }

        /**
         * True when this actor's second box overlaps the other's first; null gives false. Both
         * scratch boxes are overwritten.
         */
        public final boolean touches(Actor other) {
                if (other != null) {
                        getBox(2, tmpBoxA);
                        other.getBox(1, tmpBoxB);
                        return Geometry.boxesOverlap(tmpBoxA, tmpBoxB);
                }
                return false;
        }

        /**
         * Records what the source's current frame does to this actor, read by update when the hit
         * flag is set. [0] is the linked animation, [1] the added frame time, and [2] the push in
         * pixels signed by the source's facing. [3] is the damage, the frame event plus the
         * source's attributes[5]. [4] is the source's facing, used as hitDirection.
         */
        public final void saveSnapshot(Actor source) {
                int i = 0;
                while (i < this.snapshot.length)
                        this.snapshot[i++] = 255;
                this.snapshot[0] = source.animation.getBits0(source.animFrame, source.animation.getFrameIndex());
                this.snapshot[1] = source.getFrameOffset();
                this.snapshot[2] = source.getFramePush() * source.getFacing();
                this.snapshot[3] = source.getFrameEvent() + source.attributes[5];
                this.snapshot[4] = source.getFacing();
        }

        private int getFrameOffset() {
                return this.animation.getBits4(this.animFrame, this.animation.getFrameIndex());
        }

        private int getFramePush() {
                return this.animation.getBits8(this.animFrame, this.animation.getFrameIndex());
        }

        private int getFrameEvent() {
                return this.animation.getBits12(this.animFrame, this.animation.getFrameIndex());
        }

        /**
         * Applies the current frame's offset value to the sprite; checkPlayerContact does this
         * when a hit lands.
         */
        public final void applyFrameOffset() {
                this.animation.setOffset(getFrameOffset());
        }

        /**
         * True only while the current frame carries extra data and the sprite timer reads 0, so
         * the frame triggers in update and checkPlayerContact fire on that tick only.
         */
        public final boolean isAnimating() {
                if (this.animation == null)
                        return false;
                if (this.animation.hasExtra(this.animFrame, this.animation.getFrameIndex()) &&
                        this.animation.getTimer() == 0) {
                        return true;
                }
                return false;
        }

        /**
         * Overridable hooks: canInteract answers false and onUpdate does nothing here;
         * moveWithCollision calls onUpdate on every call.
         */
        public boolean canInteract(Actor other) {
                return false;
        }

        public void onUpdate() {
        }

        /**
         * Tests the other's first box against the box stored in this actor's record, which must
         * exist (actorId 0 or more).
         */
        public final boolean canReach(Actor other) {
                other.getBox(1, tmpBoxA);
                copyBox(this.actorId, tmpBoxB);
                return Geometry.boxesOverlap(tmpBoxA, tmpBoxB);
        }

        /**
         * Returns the requested sides (bits 4, 8, 1, 2) where the target's first box overlaps this
         * one's after both are extended by one tick of velocity. A side is tested only when the
         * two close in on it, or always with bit 0x10, and each extension is undone before the
         * next side.
         */
        public final int checkBlockers(Actor target, int checkFlags) {
                int retFlags = 0;
                if ((checkFlags & 0x7) == 0) {
                        return 0;
                }
                target.getBox(1, tmpBoxA);
                getBox(1, tmpBoxB);

                boolean forced = (checkFlags & 0x10) != 0;
                // Bit 4 checks the side this actor faces. Facing +1 it applies when the target is
                // at or right of this actor and the target moves left or this actor moves right;
                // the target's left edge and this right edge are extended. Bit 8 is the mirror for
                // the other side.
                if ((checkFlags & 0x4) == 4) {
                        boolean moving;
                        int edgeA;
                        int edgeB;
                        if (!hasFlag(-2147483647)) {
                                moving = !(target.velX >= 0 && this.velX <= 0 || target.posX < this.posX);
                                edgeA = 0;
                                edgeB = 2;
                        } else {
                                moving = !(target.velX <= 0 && this.velX >= 0 || target.posX > this.posX);
                                edgeA = 2;
                                edgeB = 0;
                        }
                        if (forced || moving) {
                                if (moving) {
                                        tmpBoxA[edgeA] += target.velX >> 8;
                                        tmpBoxB[edgeB] += this.velX >> 8;
                                }
                                if (Geometry.boxesOverlap(tmpBoxA, tmpBoxB)) {
                                        retFlags = 0x4;
                                }
                                if (moving) {
                                        tmpBoxA[edgeA] -= target.velX >> 8;
                                        tmpBoxB[edgeB] -= this.velX >> 8;
                                }
                        }
                }
                if ((checkFlags & 0x8) == 8) {
                        boolean moving;
                        int edgeA;
                        int edgeB;
                        if (!hasFlag(-2147483647)) {
                                moving = !(target.velX <= 0 && this.velX >= 0 || target.posX > this.posX);
                                edgeA = 2;
                                edgeB = 0;
                        } else {
                                moving = !(target.velX >= 0 && this.velX <= 0 || target.posX < this.posX);
                                edgeA = 0;
                                edgeB = 2;
                        }
                        if (forced || moving) {
                                if (moving) {
                                        tmpBoxA[edgeA] += target.velX >> 8;
                                        tmpBoxB[edgeB] += this.velX >> 8;
                                }
                                if (Geometry.boxesOverlap(tmpBoxA, tmpBoxB)) {
                                        retFlags |= 0x8;
                                }
                                if (moving) {
                                        tmpBoxA[edgeA] -= target.velX >> 8;
                                        tmpBoxB[edgeB] -= this.velX >> 8;
                                }
                        }
                }

                // Bit 1 applies when the target is above (this box's center at or below the
                // target's bottom) and the two move toward each other vertically; the target's
                // bottom and this top edge are extended. Bit 2 is the mirror from below.
                if ((checkFlags & 0x1) == 1) {
                        boolean moving = !(target.velY <= 0 && this.velY >= 0
                                || (this.posY >> 8) + (this.animation.partOffsets[1] + this.animation.partOffsets[3]) / 2 < (target.posY >> 8) + target.animation.partOffsets[3]);
                        if (forced || moving) {

                                if (moving) {
                                        tmpBoxA[3] += target.velY >> 8;
                                        tmpBoxB[1] += this.velY >> 8;
                                }
                                if (Geometry.boxesOverlap(tmpBoxA, tmpBoxB)) {
                                        retFlags |= 0x1;
                                }
                                if (moving) {

                                        tmpBoxA[3] -= target.velY >> 8;
                                        tmpBoxB[1] -= this.velY >> 8;
                                }
                        }
                }
                if ((checkFlags & 0x2) == 2) {
                        boolean moving = !(target.velY >= 0 && this.velY <= 0
                                || (this.posY >> 8) + (this.animation.partOffsets[3] + this.animation.partOffsets[1]) / 2 > (target.posY >> 8) + target.animation.partOffsets[1]);
                        if (forced || moving) {
                                if (moving) {

                                        tmpBoxA[1] += target.velY >> 8;
                                        tmpBoxB[3] += this.velY >> 8;
                                }
                                if (Geometry.boxesOverlap(tmpBoxA, tmpBoxB)) {
                                        retFlags |= 0x2;
                                }

                                if (moving) {
                                        tmpBoxA[1] -= target.velY >> 8;
                                        tmpBoxB[3] -= this.velY >> 8;
                                }
                        }
                }
                return retFlags;
        }

        /**
         * Resolves contact with the carrier using its local box added to the carrier's position.
         * Falling onto it puts this actor's origin at the box top and stops all motion. Rising
         * into it puts the origin at the box bottom and reverses vertical speed. At rest, a flush
         * top or bottom edge counts as contact. The contact fields hold only 10 or -1 and serve as
         * markers for the flags set at the end.
         */
        public final void updateCarrier() {
                this.carrierBelow = false;

                if (this.carrier != null) {
                        Actor b = this.carrier;

                        this.contactLeft = this.contactRight = this.contactAbove = this.contactBelow = -1;
                        // dy is the vertical distance in pixels between the two origins.
                        int dy = this.posY - b.posY >> 8;
                        b.getBaseBox(1, tmpBoxA);
                        short[] box = tmpBoxA;
                        resolve:
                        {
                                if (this.velY > 0) {
                                        if ((this.collisionMask & 0x2) != 0) {

                                                this.posY = b.posY + (box[1] << 8);
                                                this.contactBelow = 10;

                                                this.stepX = this.velX = 0;
                                                this.stepY = this.velY = 0;
                                                this.accelY = 0;
                                                break resolve;
                                        }
                                } else if (this.velY < 0) {
                                        if ((this.collisionMask & 0x1) != 0) {
                                                this.posY = b.posY + (box[3] << 8);
                                                this.velY = this.stepY = -this.velY;
                                                this.contactAbove = 10;
                                                break resolve;
                                        }
                                } else {
                                        if (dy + this.animation.partOffsets[3] == box[1]) {
                                                this.contactBelow = 10;
                                                break resolve;
                                        }
                                        if (dy + this.animation.partOffsets[1] == box[3]) {
                                                this.contactAbove = 10;
                                                break resolve;
                                        }
                                }

                                // When no vertical contact applied, mask 4 places the actor one
                                // pixel right of the carrier's box if it faces -1 and one pixel
                                // left of it if it faces +1; mask 8 swaps the sides. Horizontal
                                // motion stops unless the carrier's class has flag 16.
                                if ((this.collisionMask & 0x4) != 0) {
                                        if (hasFlag(-2147483647)) {
                                                this.contactLeft = 10;
                                        } else {
                                                this.contactRight = 10;
                                        }
                                        if (this.contactLeft == 10) {

                                                this.posX = b.posX + (b.animation.partOffsets[2] - this.animation.partOffsets[0] << 8);
                                                this.posX += 1 << 8;
                                                if (this.carrier != null && !this.carrier.hasClassFlag(16)) {
                                                        this.stepX = 0;
                                                        this.velX = 0;
                                                }
                                        } else if (this.contactRight == 10) {

                                                this.posX = b.posX + (b.animation.partOffsets[0] - this.animation.partOffsets[2] << 8);
                                                this.posX -= 1 << 8;
                                                if (this.carrier != null && !this.carrier.hasClassFlag(16)) {
                                                        this.stepX = 0;
                                                        this.velX = 0;
                                                }
                                        }
                                } else if ((this.collisionMask & 0x8) != 0) {
                                        if (!hasFlag(-2147483647)) {
                                                this.contactLeft = 10;
                                        } else {
                                                this.contactRight = 10;
                                        }
                                        if (this.contactLeft == 10) {

                                                this.posX = b.posX + (b.animation.partOffsets[2] - this.animation.partOffsets[0] << 8);
                                                this.posX += 1 << 8;
                                                if (this.carrier != null && !this.carrier.hasClassFlag(16)) {
                                                        this.stepX = 0;
                                                        this.velX = 0;
                                                }
                                        } else if (this.contactRight == 10) {

                                                this.posX = b.posX + (b.animation.partOffsets[0] - this.animation.partOffsets[2] << 8);
                                                this.posX -= 1 << 8;
                                                if (this.carrier != null && !this.carrier.hasClassFlag(16)) {
                                                        this.stepX = 0;
                                                        this.velX = 0;
                                                }
                                        }
                                }
                        }

                        // The markers become blocking flags, so standing on a carrier sets
                        // groundBelow and onGround as map ground would, plus carrierBelow.
                        if (this.contactAbove == 10)
                                this.blockedAbove = true;
                        if (this.contactBelow == 10) {
                                this.groundBelow = true;
                                this.onGround = true;
                                this.carrierBelow = true;
                        }
                }
        }

        /**
         * Returns false without acting in state 2, after a script removed the actor, or while flag
         * 0x20 is set; otherwise applies any stored hit and the current frame's push and returns
         * true.
         */
        public boolean update() {
                if (MainCanvas.state == 2) {
                        return false;
                }

                // Scripts run only outside states 15 to 19 and while no scripted animation or push
                // is running. Attributes 25 and 26 are cleared after each run, so a script sees an
                // action change once.
                if (MainCanvas.state != 16 &&
                        MainCanvas.state != 19 && MainCanvas.state != 15 &&
                        MainCanvas.state != 17 && MainCanvas.state != 18 &&
                        Names.activeScripts == 0 &&
                        Names.activePushes == 0) {
                        boolean wasRemoved;
                        if (this.spawnMode >= 0 &&
                                !this.removed && !Names.blocked) {
                                Names.process(this);
                                this.attributes[25] = -1;
                                this.attributes[26] = -1;

                                wasRemoved = this.removed;
                        } else {
                                wasRemoved = false;
                        }

                        if (wasRemoved) {
                                return false;
                        }
                }


                if (hasFlag(-2147483616)) {
                        return false;
                }

                // Flag 0x800000, set by checkPlayerContact, marks a saved hit; it is cleared first
                // so the hit applies once. The player only takes the damage here. Other actors
                // count a defeat in MainCanvas.stats[1], switch to the linked animation, take the
                // hit direction and frame offset, and are pushed.
                if (hasFlag(1082130432)) {
                        clearFlags(1082130432);

                        if (takeHit(this.snapshot[3]) &&
                                MainCanvas.player != this) {
                                if (this.attributes[1] <= 0)
                                        MainCanvas.stats[1]++;
                                setAnimFrame(this.snapshot[0]);
                                this.hitDirection = this.snapshot[4];
                                this.animation.setOffset(this.snapshot[1]);


                                // Class flag 8 turns the push into pending velocity, so it passes
                                // through the tile sweep instead of moving the actor directly.
                                if (hasClassFlag(8)) {
                                        this.pendingVelX = this.snapshot[2] << 8;
                                } else {
                                        this.posX += this.snapshot[2] << 8;
                                }
                        }
                }


                // On a trigger frame with a nonzero step, the actor moves that many pixels. Event
                // 11 moves it backward; otherwise it goes in the hitDirection stored by
                // the last hit, or along its facing when that is 0.
                if (isAnimating() && getFramePush() != 0) {
                        if (getFrameEvent() == 11) {
                                if (hasClassFlag(8)) {
                                        this.pendingVelX = (getFramePush() << 8) * -getFacing();
                                } else {
                                        this.posX += (getFramePush() << 8) * -getFacing();
                                }
                        } else {
                                int direction = (this.hitDirection == 0) ? getFacing() : this.hitDirection;
                                if (hasClassFlag(8)) {
                                        this.pendingVelX = (getFramePush() << 8) * direction;
                                } else {
                                        this.posX += (getFramePush() << 8) * direction;
                                }
                        }
                }
                return true;
        }

        /**
         * On a trigger frame with a non-empty second box, a touch hands the hit to the player:
         * this frame's offset is applied, the player gets flag 0x800000 and a snapshot, and the
         * player is flipped to face this actor unless it already does.
         */
        public final void checkPlayerContact() {
                getBox(2, tmpBoxA);
                if (tmpBoxA[0] == tmpBoxA[2] || tmpBoxA[1] == tmpBoxA[3])
                        return;
                if (!isAnimating())
                        return;
                if (touches(MainCanvas.player)) {
                        applyFrameOffset();
                        MainCanvas.player.addFlags(1082130432);
                        MainCanvas.player.saveSnapshot(this);
                        if (!MainCanvas.player.isBehind(this))
                                MainCanvas.player.flip();
                }
        }

        /**
         * Draws the sprite at the pixel position, then the popups at screen coordinates (world
         * minus Camera.cameraX and cameraY), then the effect, then EffectSprite.drawAll, which
         * every drawn actor calls.
         */
        public void draw(Graphics g) {
                if (this.animation == null) {
                        return;
                }

                this.animation.setPosition(this.posX >> 8, this.posY >> 8);
                this.animation.drawScrolled(g, null);

                drawPopups(g, (this.posX >> 8) - Camera.cameraX, (this.posY >> 8) - Camera.cameraY);

                drawEffect(g);

                EffectSprite.drawAll(g);
        }

        /**
         * other is a box relative to the fixed-point point posX, posY; it is moved into this
         * actor's local frame and compared with the base box grown by margin on every side. An
         * empty other (left equal to right) gives false. With this box's right edge at 10 and
         * margin 2, other's left 0 at x 12 passes the right test since 12 <= 12.
         */
        public boolean hitsBox(int posX, int posY, short[] other, int margin) {
                if (other[0] == other[2]) {
                        return false;
                }

                getBaseBox(1, tmpBoxA);
                short[] thisBox = tmpBoxA;
                int x = posX - this.posX >> 8;
                int y = posY - this.posY >> 8;
                if ((x + other[0] <= thisBox[2] + margin) && (
                        y + other[1] <= thisBox[3] + margin)) {
                        if ((x + other[2] >= thisBox[0] - margin) && (
                                y + other[3] >= thisBox[1] - margin)) {
                                return true;
                        }
                        return false;
                }
                return false;
        }

        /**
         * Builds a new outer array on each call, holding typeIds and an empty table.
         */
        public byte[][] getTypeTables() {
                return new byte[][]{typeIds, new byte[0]};
        }

        /**
         * A value of 0 is ignored unless a text is given. Null text shows the value itself.
         */
        public final void addPopup(int value, String text, byte type) {
                if (value == 0 && text == null) {
                        return;
                }
                if (text == null) {
                        text = String.valueOf(value);
                }
                this.popups.addElement(new String[]{text, String.valueOf(0), String.valueOf(type)});
        }

        /**
         * Each glyph cell is a tenth of its font image's width and height. Text starting with "-"
         * is drawn from the font images, font 0 for type 0 and font 1 otherwise, centered and
         * rising 2 pixels per frame from 55 pixels above the origin; other text is drawn as
         * bordered text on the same path.
         */
        public final void drawPopups(Graphics g, int x, int y) {
                if (this.popups.size() == 0) {
                        return;
                }


                int bigCharW = 0;
                int bigCharH = 0;
                int smallCharH = 0;
                int smallCharW = 0;
                if (MainCanvas.fontImages[0] != null) {
                        bigCharW = MainCanvas.fontImages[0].getWidth() / 10;
                        bigCharH = MainCanvas.fontImages[0].getHeight() / 10;
                }
                if (MainCanvas.fontImages[1] != null) {
                        smallCharW = MainCanvas.fontImages[1].getWidth() / 10;
                        smallCharH = MainCanvas.fontImages[1].getHeight() / 10;
                }
                // Each entry holds the text, its age in frames and its style.
                for (int i = 0; i < this.popups.size(); i++) {
                        String[] entry = (String[]) this.popups.elementAt(i);
                        int age = Integer.parseInt(entry[1]);
                        int type = Integer.parseInt(entry[2]);
                        if (entry[0].startsWith("-")) {
                                age++;
                                if (type == 0) {
                                        int halfWidth = String.valueOf(entry[0]).length() * bigCharW >> 1;
                                        Geometry.drawNumber(g, MainCanvas.fontImages[0], String.valueOf(entry[0]),
                                                new int[]{0, x - halfWidth, y - 55 - age * 2 - bigCharH, halfWidth << 1, bigCharH});
                                } else {
                                        int halfWidth = String.valueOf(entry[0]).length() * smallCharW >> 1;
                                        Geometry.drawNumber(g, MainCanvas.fontImages[1], String.valueOf(entry[0]),
                                                new int[]{0, x - halfWidth, y - 55 - age * 2 - smallCharH, halfWidth << 1, 10});
                                }
                        } else if (++age > 0) {
                                Geometry.drawBorderedText(g, entry[0], x, y - 55 - (age << 1), 33, 15979870, 0);
                        }
                        // The entry is taken out and put back with age + 1 until its age reaches
                        // 20, so it is drawn 20 times; when it is dropped, i steps back so the
                        // next entry is not skipped.
                        this.popups.removeElementAt(i);
                        if (age < 20) {
                                entry[1] = String.valueOf(age);
                                entry[2] = String.valueOf(type);
                                this.popups.insertElementAt(entry, i);
                        } else {
                                i--;
                        }
                }
        }

        /**
         * Clamps attributes[3] to 0..attributes[4] and attributes[1] to 0..attributes[2].
         */
        public final void clampStats() {
                if (this.attributes[3] < 0) {
                        this.attributes[3] = 0;
                } else if (this.attributes[3] > this.attributes[4]) {
                        this.attributes[3] = this.attributes[4];
                }
                if (this.attributes[1] < 0) {
                        this.attributes[1] = 0;
                } else if (this.attributes[1] > this.attributes[2]) {
                        this.attributes[1] = this.attributes[2];
                }
        }

        /**
         * Only a change of id does anything. A new id other than -1 creates the effect sprite from
         * the stage map at ActorStates.spriteId, at the box's horizontal center and 20 pixels
         * above its top, but only when no effect exists; otherwise just effectId changes.
         */
        public final void setEffect(int id) {
                if (this.effectId != id) {
                        this.effectId = id;
                        if (this.effectId != -1) {
                                short publicId;
                                if ((publicId = ActorStates.spriteId) < 0 || publicId > ActorStates.stageMaps.length) {
                                        System.out.println(">>公共动画绘制(): Public AnimationID=" + publicId + ", 请检测公共动画的设置是否正确！！！！！");
                                }
                                if (this.effect == null) {
                                        int effectX = (this.posX >> 8) + ((this.animation.partOffsets[0]) +
                                                (this.animation.partOffsets[2])) / 2;
                                        int effectY = (this.posY >> 8) + this.animation.partOffsets[1] - 20;
                                        this.effect = new EffectSprite(ActorStates.stageMaps[publicId], effectX, effectY, this.effectId);
                                }
                        }
                }
        }

        /**
         * When MainCanvas.drawPanel reports the effect finished, it is dropped and effectId
         * returns to -1, so the same id can be set again.
         */
        public final void drawEffect(Graphics g) {
                if (this.effect == null) {
                        return;
                }
                if (MainCanvas.drawPanel(g, this.effect)) {
                        this.effect = null;
                        this.effectId = -1;
                }
        }

        /**
         * pushX and pushY are used up by the absolute velocity each tick, and a zero velocity ends
         * that axis at once. When both are used up, pushed goes false and Names.activePushes is
         * decremented. While still pushed it refreshes the camera through Camera.target, or the
         * player when there is none, and moves with collision.
         */
        public final void updatePush() {
                if (this.velX == 0) {
                        this.pushX = 0;
                } else {
                        this.pushX -= Math.abs(this.velX);
                }
                if (this.pushX <= 0) {
                        this.pushX = 0;
                }
                if (this.velY == 0) {
                        this.pushY = 0;
                } else {
                        this.pushY -= Math.abs(this.velY);
                }
                if (this.pushY <= 0) {
                        this.pushY = 0;
                }
                if (this.pushX <= 0 && this.pushY <= 0) {
                        this.pushed = false;
                        Names.activePushes--;
                }
                if (!this.pushed)
                        return;
                if (Camera.target != null) {
                        Camera.target.applyCamera();
                } else {
                        MainCanvas.player.applyCamera();
                }
                moveWithCollision();
        }

        /**
         * Plays a scripted animation while active: animDelay counts down first, then pendingAnim
         * is switched in once and the sprite advances. Each time the sprite shows flag 4,
         * repeatCount drops; at 0 playback ends, Names.activeScripts drops, and the actor goes to
         * afterAnim when loops is set or else holds the last frame. A repeatCount of 0 ends after
         * one advance. The camera is refreshed on every active tick.
         */
        public final void updateSequence() {
                if (!this.active) {
                        return;
                }
                if (this.animDelay > 0) {
                        this.animDelay--;
                        return;
                }
                if (this.pendingAnim > 0 && this.animDelay == 0) {
                        this.animDelay = -1;
                        this.animation.clearFlags(15);
                        setAnimFrame(this.pendingAnim);
                }

                updateAnim();
                if (this.repeatCount > 0 && this.animation.hasFlags(4)) {
                        this.repeatCount--;
                        if (this.repeatCount > 0) {
                                this.animation.clearFlags(4);
                        }
                }
                if (this.repeatCount == 0) {
                        this.active = false;
                        Names.activeScripts--;
                        if (this.loops) {
                                setAnimFrame(this.afterAnim);
                        } else {
                                int lastFrame = this.animation.getFrameCount(this.animFrame) - 1;
                                this.animation.begin(this.animFrame, lastFrame, 1);
                        }
                }
                if (Camera.target != null) {
                        Camera.target.applyCamera();
                } else {
                        MainCanvas.player.applyCamera();
                }
        }

        /**
         * Class 0 always steps 1; other classes step 3, or 1 while effects are suspended.
         */
        public final int getFrameStep() {
                if (this.classId == 0) {
                        return 1;
                }
                return (SceneEffects.suspended) ?
                        1 : 3;
        }

        /**
         * Creates an actor from the template of type slot at posX, posY given in fixed point. The
         * template must be present in MainCanvas.actorSlots, since it is read without a check;
         * null comes back only when activateActor gives none. Class, frame and the mirror flag are
         * copied, the facing is set before reset so reset's animation uses it, and parentSlot is
         * assigned after reset because reset clears it. Flags 0x8 and 0x4 are then set.
         */
        public static Actor spawn(int slot, int posX, int posY, boolean flip) {

                MainCanvas.initActorType(slot);


                Actor result;
                if ((result = MainCanvas.activateActor(-1, true)) == null) {
                        return null;
                }

                Actor actor = null;
                if (MainCanvas.actorSlots[slot] != -1) {
                        actor = MainCanvas.actors[MainCanvas.actorSlots[slot]];
                }
                result.posX = posX;
                result.posY = posY;
                result.classId = actor.classId;
                result.animFrame = actor.animFrame;
                result.spawnMode = -1;
                result.animId = (result.classId < 0) ? -1 : ActorStates.animIds[result.classId];

                if (actor.hasFlag(-2147483584)) {
                        result.mirrored = true;
                        result.addFlags(-2147483584);
                }
                result.turn(flip ? -1 : 1);
                result.reset();

                result.parentSlot = slot;

                if (result.animFrame != -1) {
                        result.setAnimFrame(result.animFrame);
                }

                result.addFlags(-2147483640);
                result.addFlags(-2147483644);


                return result;
        }

        /**
         * Applies damage only when not stunned and attributes[1] is above 0, then sets flag
         * 0x100000 and returns true, even when changeHealth skipped the damage.
         */
        public boolean takeHit(int amount) {
                if (this.stunTimer <= 0 && this.attributes[1] > 0) {
                        changeHealth(-amount);
                        addFlags(1074790400);
                        return true;
                }
                return false;
        }

        /**
         * Negative amounts are damage: skipped with a return of true when Geometry.randomInt(0,
         * 100) gives 0 or less, reduced by armor, shown as a popup of type 1 from a magnitude of
         * 12 and type 0 below, applied and clamped; reaching 0 or less sets flag 0x100000. Damage
         * while stunned or at 0 returns false. Positive amounts add to attributes[1] with a text
         * popup, and 0 returns true without change.
         */
        public final boolean changeHealth(int amount) {
                if (amount < 0) {
                        if (this.attributes[1] > 0 && this.stunTimer <= 0) {
                                if (Geometry.randomInt(0, 100) <= 0) {
                                        return true;
                                }
                                if (this.attributes[6] > 0) {
                                        // With armor in attributes[6] above 0, 50 damage and
                                        // armor 10 give unblocked = 30 - 10 = 20, so amount =
                                        // -20 - 20 = -40. Armor of 30 or more leaves -20, the 40
                                        // percent floor.
                                        int unblocked = Math.abs(amount) * 60 / 100 - this.attributes[6];
                                        if (unblocked < 0) {
                                                unblocked = 0;
                                        }
                                        amount = amount * 40 / 100 - unblocked;
                                }
                                if (Math.abs(amount) >= 12) {
                                        addPopup(amount, null, (byte) 1);
                                } else if (amount != 0) {
                                        addPopup(amount, null, (byte) 0);
                                }
                                this.attributes[1] = (short) (this.attributes[1] + amount);
                                if (this.attributes[1] <= 0) {
                                        addFlags(1074790400);
                                }
                                clampHealth();
                                return true;
                        }
                        return false;
                }
                if (amount > 0) {
                        addPopup(amount, "生命+" + amount, (byte) 1);
                        this.attributes[1] = (short) (this.attributes[1] + amount);
                        clampHealth();
                        return true;
                }

                return true;
        }

        /**
         * Keeps attributes[1] within 0..attributes[2].
         */
        private void clampHealth() {
                if (this.attributes[1] < 0) {
                        this.attributes[1] = 0;
                } else if (this.attributes[1] > this.attributes[2]) {
                        this.attributes[1] = this.attributes[2];
                }
        }


        /**
         * Candidates are listed actors whose classId equals this class's category or whose class
         * has flag 1, other than this slot, and lying above this one (dy below 0). The nearest
         * under 20 pixels by Geometry.distance wins, and null means none. The range tests on dx
         * and dy exclude only the two extreme int values.
         */
        final Actor findNearestTarget(int unusedA, int unusedB, int unusedC, int unusedD) {
                Actor best = null;
                int bestDist = 20;


                for (int ptr = MainCanvas.actorHead; ptr >= 0; ptr = MainCanvas.actorNext[ptr]) {
                        Actor other;
                        if ((other = MainCanvas.actors[ptr]).classId != ActorStates.categoryOf(this.classId)) {
                                if ((0x1 & ActorStates.flagMasks[other.classId]) == 0)
                                        continue;
                        }
                        if (other.slot == this.slot) {
                                continue;
                        }
                        int dx = other.posX - this.posX;
                        int dy = other.posY - this.posY;

                        if (dx > Integer.MIN_VALUE && dx < Integer.MAX_VALUE &&
                                dy > Integer.MIN_VALUE &&
                                dy < 0) {
                                int dist = Geometry.distance(dx >> 8, dy >> 8);
                                if (dist < bestDist) {
                                        best = other;
                                        bestDist = dist;
                                }
                        }
                }

                return best;
        }

        /**
         * Returns other's x moved by the difference of two of this actor's offsets: offset A of -8
         * and B of 8 give other.posX plus 16 pixels.
         */
        public final int alignedX(short indexA, Actor other, short indexB) {
                return other.posX + (this.animation.partOffsets[indexB] - this.animation.partOffsets[indexA] << 8);
        }

        /**
         * True once every targetTicks calls, resetting the counter; a negative counter restarts at
         * 0, and a target of 1 or less is true on every call.
         */
        protected boolean countTo(int targetTicks) {
                if (this.counter < 0) {
                        this.counter = 0;
                }
                if (++this.counter < targetTicks)
                        return false;
                this.counter = 0;
                return true;
        }

        /**
         * Uses one charge from attributes[38], never going below 0, for the stage row in
         * attributes[37]. Column 13 is a one-based index into itemStats, so it must be at least
         * 1. Returns null when the player's shot starts in tile 10 or no actor slot is free.
         */
        public final Actor castSkill() {
                this.attributes[38]--;
                if (this.attributes[38] < 0) {
                        this.attributes[38] = 0;
                }
                int itemIndex = StageData.weaponStats[this.attributes[37]][13] - 1;
                int shotFrame = StageData.itemStats[itemIndex][3];
                int shotEffect = StageData.itemStats[itemIndex][0];
                int remainsFrame = StageData.itemStats[itemIndex][2];
                int impactFrame = StageData.itemStats[itemIndex][1];
                int piercing = StageData.weaponStats[this.attributes[37]][12];
                int hitFrame = StageData.weaponStats[this.attributes[37]][17];
                int damage = StageData.weaponStats[this.attributes[37]][7];
                int pushSpeed = StageData.weaponStats[this.attributes[37]][16];
                getBox(2, tmpBoxA);
                // (left + right) << 7 is their average in fixed point: 100 and 120 give 28160,
                // pixel 110.
                int x = tmpBoxA[0] + tmpBoxA[2] << 7;
                int y = tmpBoxA[1] + tmpBoxA[3] << 7;

                // The player cannot fire from a tile with id 10 at the shot's start point.
                if (MainCanvas.player == this &&
                        MainCanvas.mapScene.map.getTile((x >> 8) / 16, (y >> 8) / 16) == 10) {
                        return null;
                }

                // 16399 reads attribute 15, the template type passed to spawn.
                short actorID = getAttribute(16399);
                Actor skill;
                if ((skill = spawn(actorID, x, y, hasFlag(-2147483647))) == null) {
                        return null;
                }
                skill.setAnimFrame(shotFrame);


                skill.extraValues[2] = damage;
                skill.extraValues[3] = piercing;

                skill.extraValues[1] = hitFrame;

                skill.extraValues[5] = remainsFrame;
                skill.extraValues[6] = impactFrame;

                skill.extraValues[7] = pushSpeed;

                // Column 11, when 0 or more, is the shot's speed in pixels per tick along the
                // caster's facing.
                if (StageData.weaponStats[this.attributes[37]][11] >= 0) {
                        if (!hasFlag(-2147483647)) {
                                skill.velX = StageData.weaponStats[this.attributes[37]][11] << 8;
                        } else {
                                skill.velX = -StageData.weaponStats[this.attributes[37]][11] << 8;
                        }
                }
                short offsetY = StageData.weaponStats[this.attributes[37]][14];
                short chance;
                // With column 15 above 0 and key 16384 held, the shot moves by column 14 pixels:
                // down when Geometry.randomInt(0, 100) gives 50 or less, up otherwise.
                if ((chance = StageData.weaponStats[this.attributes[37]][15]) > 0 &&
                        KeyInput.isDown(16384) &&
                        Geometry.randomInt(0, chance) <= chance) {
                        if (Geometry.randomInt(0, 100) <= 50) {
                                skill.posY += offsetY << 8;
                        } else {
                                skill.posY -= offsetY << 8;
                        }
                }
                // Class flag 1 marks the shot with extraValues[0] = 1 and also skips the debris
                // below.
                if (hasClassFlag(1)) {
                        skill.extraValues[0] = 1;
                }

                // acquire(23) claims an effect slot, and updateSlot fills the one at lastIndex
                // with the shot effect at the start point and the caster's facing.
                EffectSprite.acquire(23);
                EffectSprite.updateSlot(EffectSprite.lastIndex, shotEffect, x >> 8, y >> 8, getFacing());


                // Debris from attribute 16 flies opposite the facing at one of three speeds picked
                // by randomInt(0, 2), starting upward at 3 pixels per tick with 2 pixels per tick
                // of gravity, with drawOrder 100.
                if (!hasClassFlag(1)) {
                        short secondID = getAttribute(16400);
                        Actor debris;
                        if ((debris = spawn(secondID, x, y, hasFlag(-2147483647))) == null) {
                                return skill;
                        }
                        debris.setAnimFrame(PlayerController.DEBRIS_FRAMES[0]);
                        debris.drawOrder = 100;
                        int roll = Geometry.randomInt(0, 2);
                        if (roll == 1) {
                                debris.velX = !hasFlag(-2147483647) ? -256 : 256;
                        } else if (roll == 2) {
                                debris.velX = !hasFlag(-2147483647) ? -512 : 512;
                        } else {
                                debris.velX = !hasFlag(-2147483647) ? -180 : 180;
                        }
                        debris.velY = -768;
                        debris.accelY = 512;
                }

                return skill;
        }

        /**
         * Placed at victim's edge facing attacker: its left edge when attacker moves toward +x, else
         * its right edge. The height is the center of attacker's second box.
         */
        public final Actor spawnImpact(Actor attacker, Actor victim) {
                // Uses the victim's attribute 15 template, this actor's extraValues[6] as set by
                // castSkill, and this actor's facing.
                victim.getBox(1, tmpBoxA);
                int x = (attacker.velX > 0) ? tmpBoxA[0] << 8 : tmpBoxA[2] << 8;
                attacker.getBox(2, tmpBoxA);
                int y = tmpBoxA[1] + tmpBoxA[3] << 7;
                short actorID = victim.getAttribute(16399);

                Actor impact;

                (impact = spawn(actorID, x, y, hasFlag(-2147483647))).setAnimFrame(this.extraValues[6]);
                impact.drawOrder = 100;
                return impact;
        }

        /**
         * Spawns from attribute 15's template at 40, 80 pixels from the camera origin with frame
         * 82, drawOrder 100 and facing +1.
         */
        public final Actor spawnHelper() {
                int x = (Camera.cameraX + 40) << 8;
                int y = (Camera.cameraY + 80) << 8;
                short actorID = getAttribute(16399);
                Actor helper;
                (helper = spawn(actorID, x, y, false)).setAnimFrame(82);
                helper.drawOrder = 100;
                return helper;
        }

        /**
         * Spawns from this actor's attribute 15 template at the source's position with the given
         * frame and drawOrder 100.
         */
        public final Actor spawnEffectAt(Actor source, short animFrame) {
                int x = source.posX;
                int y = source.posY;
                short actorID = getAttribute(16399);
                Actor effect;
                (effect = spawn(actorID, x, y, false)).setAnimFrame(animFrame);
                effect.drawOrder = 100;
                return effect;
        }

        /**
         * Damage lands only when this second box overlaps the target's first, and the result is
         * then takeHit's.
         */
        public final boolean attackTarget(Actor target, int damage) {
                if (target != null) {
                        getBox(2, tmpBoxA);
                        target.getBox(1, tmpBoxB);
                        if (Geometry.boxesOverlap(tmpBoxA, tmpBoxB)) {
                                return target.takeHit(damage);
                        }
                }
                return false;
        }

        /**
         * Turns the source's extraValues[7], pixels per tick as castSkill stores them, into
         * pending velocity along the source's facing; the next moveWithCollision uses and clears
         * it.
         */
        public final void setPushFrom(Actor source) {
                int vel = source.extraValues[7];
                this.pendingVelX = ((source.getFacing() == 1) ? vel : -vel) << 8;
        }

        /**
         * Tests the point at partOffsets[9] from the origin, at the actor's height, against
         * Camera.bounds, and also needs atMapEdge from the last scan to be false.
         */
        public final boolean isGroundAhead() {
                int x = (this.posX >> 8) + (this.animation.partOffsets[9]);
                if (Geometry.inBounds(Camera.bounds, x, this.posY >> 8) && !this.atMapEdge) {
                        return true;
                }
                return false;
        }

        /**
         * Copies the player's attributes[42] into Player2.tertiaryCount before any decrement. On a
         * frame with extra data and zero elapsed time it uses one shot from this actor's
         * attributes[42] and spawns an arrow from the player's attribute 17 template at the center
         * of this second box, launched along the player's facing.
         */
        public final void shootArrow() {
                Player2.tertiaryCount = (byte) MainCanvas.player.attributes[42];
                if (this.animation.hasExtra(this.animFrame, this.animation.getFrameNumber()) && this.animation.getElapsed() == 0) {
                        this.attributes[42]--;
                        getBox(2, tmpBoxA);
                        int x = tmpBoxA[0] + tmpBoxA[2] << 7;
                        int y = tmpBoxA[1] + tmpBoxA[3] << 7;
                        short arrowID = MainCanvas.player.getAttribute(16401);
                        Actor arrow;
                        (arrow = spawn(arrowID, x, y, hasFlag(-2147483647))).launch(8, 2);
                }
        }

        /**
         * 8 pixels per frame along the player's facing, upward at a sixth of lookOffset, with 2
         * pixels per frame of gravity.
         */
        public final void launch(int unusedA, int unusedB) {
                // 2048 is 8 pixels per tick in fixed point.
                this.velX = MainCanvas.player.hasFlag(-2147483647) ? -2048 : 2048;
                this.velY = -Player2.lookOffset / 6;
                this.accelY = 512;
        }

        /**
         * Walks from start to end, both fixed point, in steps of about 2 pixels: a 100-pixel line
         * gives 25600 / 2 >> 8 = 50 steps of 512. Returns -1 at the first new tile with id 10 or
         * more or id 4, or when the point leaves the 240 by 320 area after Camera.cameraX and
         * cameraY, edges excluded. With collide it returns the actorId of the first other actor
         * with class flag 2 whose box holds the point, ignoring the player while inHiding;
         * otherwise -2. A line under 2 pixels takes no steps and gives -2.
         */
        public int findTarget(int startX, int startY, int endX, int endY, boolean collide) {
                int stepX = 0;
                int stepY = 0;
                int lastTileX = -1;
                int lastTileY = -1;

                int result = -2;
                int steps = Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) / 2;

                steps >>= 8;
                if (steps > 0) {
                        stepX = (endX - startX) / steps;
                        stepY = (endY - startY) / steps;
                }
                for (int i = 0; i < steps; i++) {
                        int tileX = (startX >> 8) / 16;
                        int tileY = (startY >> 8) / 16;
                        if (tileX != lastTileX || tileY != lastTileY) {
                                if (MainCanvas.mapScene.map.getTile(tileX, tileY) >= 10 ||
                                        MainCanvas.mapScene.map.getTile(tileX, tileY) == 4 || startX >> 8 <= Camera.cameraX ||
                                        startX >> 8 >= Camera.cameraX + 240 || startY >> 8 <= Camera.cameraY ||
                                        startY >> 8 >= Camera.cameraY + 320) {
                                        return -1;
                                }

                                lastTileX = tileX;
                                lastTileY = tileY;
                        }

                        if (collide) {
                                for (int idx = MainCanvas.actorHead; idx >= 0; idx = MainCanvas.actorNext[idx]) {
                                        Actor other;
                                        if ((other = MainCanvas.actors[idx]).hasClassFlag(2) &&
                                                other != this && startX >= other.posX + (other.animation.partOffsets[0] << 8) &&
                                                startX <= other.posX + (other.animation.partOffsets[2] << 8) &&
                                                startY >= other.posY + (other.animation.partOffsets[1] << 8) &&
                                                startY <= other.posY + (other.animation.partOffsets[3] + 1 << 8)) {

                                                if (other == MainCanvas.player && MainCanvas.player.inHiding) {
                                                        continue;
                                                }
                                                return other.actorId;
                                        }
                                }
                        }

                        startX += stepX;
                        startY += stepY;
                }
                return result;
        }

        /**
         * True when the horizontal pixel distance is 60 to 200 and the vertical one at most 200;
         * the last two arguments are not read. An actor 50 pixels away horizontally gives false.
         */
        public final boolean isNear(int x, int y, int unusedX, int unusedY) {
                int dx;
                if ((dx = (this.posX >> 8 > x) ? (this.posX >> 8) - x : (x - (this.posX >> 8))) <= 200) {


                        if (dx >= 60) {

                                int dy;
                                if ((dy = (this.posY >> 8 > y) ? (this.posY >> 8) - y : (y - (this.posY >> 8))) > 200) {
                                        return false;
                                }


                                return true;
                        }
                        return false;
                }
                return false;

        }

}
