/*
 * Runs many kinds of scripted level objects from one update, each branch chosen by
 * ActorStates.getCategory(classId): camera lock triggers, shuttling and opening platforms, beam
 * emitters, zones and fixtures that hand their bounds to the player, segmented swinging ropes,
 * pushers, projectiles, damage sources, tip popups and pickups. Most branches first copy their
 * settings from attributes into extraValues, then run a small state machine on action, animFrame
 * and counter, writing results into MainCanvas.player and Camera fields. Beams go through
 * probeEntity, which calls findTarget; findTarget leaves the ray's end point in traceX and traceY
 * for the caller to read right after. The static offset fields are shared by every instance, and
 * draw replaces the base drawing only for the rope category, using segment values that update
 * computed.
 */
package unnamed;

import game.MainCanvas;
import game.Geometry;
import javax.microedition.lcdui.Graphics;

/**
 * Scripted level objects. update picks a behaviour from ActorStates.getCategory(classId). In most
 * types, attributes 16399 and up are copied into extraValues once, on the first update after flag
 * 1074266112 is set, and that flag is then cleared.
 */
public final class ScriptedActor extends Actor {

    /**
     * Tip text wrapped to 200 pixels by the category 38 setup. It stays null when extraValues[3]
     * is -1, and the popup opens only while it is non-null.
     */
    private String[] textLines;

    /**
     * Last seen partOffsets[0] and [1] in 8.8, used by category 37 to turn part movement into
     * player velocity. Being static, they are shared by every instance, and zero is read as unset,
     * so the first carried update yields a delta of zero.
     */
    private static int prevX;
    private static int prevY;
    private static int curX;
    private static int curY;
    private static int deltaX;
    private static int deltaY;

    /**
     * Holds -1 until advanceTimer first runs, and advanceTimer treats any negative value as 0.
     * Category 38 also writes 0 or 36 here directly.
     */
    private int timerCounter = -1;

    // End point of the last traced line, in 8.8 fixed point
    private int traceX;
    /**
     * Written by findTarget on every return, either the hit point or the last sampled point.
     * probeEntity draws to it and category 24 spawns its hit effect there, so it only has meaning
     * right after a probe.
     */
    private int traceY;

    /**
     * Actors with class flag 8 get their movement reset and bits 0x1000001 set in moveFlags. This
     * happens before super.reset, so the base reset runs last.
     */
    public final void reset() {
        if (hasClassFlag(8)) {
            resetMovement();
            moveFlags |= 0x1000001;
        }
        super.reset();
    }

    /**
     * Returns false without running any category behaviour when the base update returns false;
     * otherwise runs the branch and returns true.
     */
    public final boolean update() {
        if (!super.update()) {
            return false;
        }
        // Categories with no case here get only the base update.
        switch (ActorStates.getCategory(this.classId)) {
            // Camera lock trigger. Three modes are checked in order: extraValues[10] freezes the
            // current view, extraValues[4] locks around tmpBoxA, and otherwise the trigger writes
            // inputFlags while its box overlaps the player's box 1.
            case 5: {
                if (this.hasFlag(1074266112)) {
                    this.extraValues[0] = this.getAttribute(16399);
                    this.extraValues[1] = this.getAttribute(16400);
                    this.extraValues[2] = this.getAttribute(16401);
                    this.extraValues[3] = this.getAttribute(16402);
                    this.extraValues[4] = this.getAttribute(16403);
                    this.extraValues[5] = this.getAttribute(16404);
                    this.extraValues[6] = this.getAttribute(16405);
                    this.extraValues[7] = this.getAttribute(16406);
                    this.extraValues[8] = this.getAttribute(16407);
                    this.extraValues[9] = this.getAttribute(16408);
                    this.extraValues[10] = this.getAttribute(16409);
                    this.clearFlags(1074266112);
                }
                if (this.extraValues[10] != 0) {
                    if (this.canReach(MainCanvas.player)) {
                        // Bounds are copied only on the change into the clamped state, so later
                        // updates keep the view saved first.
                        if (!Camera.clamped) {
                            System.arraycopy(Camera.viewRect, 0, Camera.bounds, 0, 4);
                        }
                        Camera.clamped = true;
                    }

                } else if (this.extraValues[4] != 0) {
                    if (this.canReach(MainCanvas.player)) {
                        if (!Camera.clamped) {
                            // tmpBoxA is widened by 240 on both sides; for example, x from 300 to
                            // 500 becomes -60 to 740.
                            System.arraycopy(Actor.tmpBoxA, 0, Camera.bounds, 0, 4);
                            Camera.bounds[0] = (short) (Camera.bounds[0] - 240);
                            Camera.bounds[2] = (short) (Camera.bounds[2] + 240);
                        }
                        Camera.clamped = true;
                    }

                } else {
                    copyBox(this.actorId, Actor.tmpBoxA);
                    MainCanvas.player.getBox(1, Actor.tmpBoxB);
                    if (Geometry.boxesOverlap(Actor.tmpBoxA, Actor.tmpBoxB)) {
                        // When both axis values are zero, the low nibbles of extraValues[2] and
                        // [3] go into bits 8 to 11 and 0 to 3, so 5 and 3 give 0x503. Otherwise
                        // bit 0x8000000, 0x2000000 or 0x4000000 marks which axes take this actor's
                        // pixel position as target.
                        if (this.extraValues[0] == 0 && this.extraValues[1] == 0) {
                            inputFlags |= (this.extraValues[2] & 0xF) << 8;
                            inputFlags |= this.extraValues[3] & 0xF;
                        } else if (this.extraValues[0] != 0 && this.extraValues[1] != 0) {
                            targetX = this.posX >> 8;
                            targetY = this.posY >> 8;
                            inputFlags |= 0x8000000;
                        } else if (this.extraValues[0] != 0) {
                            inputFlags |= 0x2000000;
                            targetX = this.posX >> 8;
                        } else if (this.extraValues[1] != 0) {
                            inputFlags |= 0x4000000;
                            targetY = this.posY >> 8;
                        }

                    } else {
                        // On leaving the box, inputFlags is wiped only when a target axis was set
                        // and extraValues[5] is zero. The break then leaves the whole category,
                        // skipping the frame bits and the release check below.
                        if (this.extraValues[5] == 0) {
                            if (this.extraValues[0] != 0 || this.extraValues[1] != 0) {
                                inputFlags = 0;
                            }
                        }
                        break;
                    }
                }

                // The trigger's animFrame is ORed into bits 24 and up. Bits only build up here, so
                // they stay until some path assigns inputFlags = 0.
                inputFlags |= this.animFrame << 24;
                // The clamp holds while any actor meets all of these: it has class flag 1, its
                // partOffsets box moved to its pixel position overlaps Camera.bounds, it has flag
                // -2147483584 but not -2147483616, and it is mirrored. Once no such actor remains,
                // the clamp ends, this trigger is removed, and its inputs and axis values are
                // cleared.
                if ((this.extraValues[5] != 0) && (Camera.clamped)) {
                    boolean releaseClamp = true;

                    // Walks the live actor list from actorHead through actorNext until it reaches
                    // -1.
                    for (int i = MainCanvas.actorHead; i != -1; i = MainCanvas.actorNext[i]) {
                        Actor target;
                        if (((target = MainCanvas.actors[i]) != null) && (target.hasClassFlag(1))) {
                            System.arraycopy(target.animation.partOffsets, 0, Actor.tmpBoxA, 0, 4);
                            Geometry.transformBox(Actor.tmpBoxA, target.posX >> 8, target.posY >> 8);
                            if ((Geometry.boxesOverlap(Camera.bounds, Actor.tmpBoxA)) && (target.hasFlag(-2147483584)) && (!target.hasFlag(-2147483616)) &&
                                (target.mirrored)) {
                                releaseClamp = false;
                                break;
                            }
                        }
                    }
                    if ((releaseClamp) && (Camera.clamped)) {
                        Camera.clamped = false;
                        this.remove(false);

                        inputFlags = 0;
                        this.extraValues[0] = 0;
                        this.extraValues[1] = 0;
                    }
                }
                break;
            }
            // Platform shuttling along one axis between two end points. extraValues[3] picks the
            // axis and first direction, [2] the travel distance, [1] the speed, [0] the start rule
            // and [4] the delay for rule 1. [5] and [6] hold the end points and [7] the current
            // sign.
            case 21: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.extraValues[0] = this.getAttribute(16399);
                    this.extraValues[1] = this.getAttribute(16400);
                    this.extraValues[2] = this.getAttribute(16401);
                    this.extraValues[3] = this.getAttribute(16402);
                    this.extraValues[4] = this.getAttribute(16403);
                    // End points are built from prevPos: [5] is the start plus the distance when
                    // the sign is +1, and the start itself when the sign is -1. For example, [3]=0
                    // with start y 100 and distance 50 gives [7]=-1, [5]=100 and [6]=50, so the
                    // platform first moves up toward 50.
                    if (this.extraValues[3] == 0) {
                        this.extraValues[7] = -1;
                        this.extraValues[5] = this.prevPosY >> 8;
                        this.extraValues[6] = (this.prevPosY >> 8) + this.extraValues[2] * this.extraValues[7];
                    } else if (this.extraValues[3] == 1) {
                        this.extraValues[7] = 1;
                        this.extraValues[6] = this.prevPosY >> 8;
                        this.extraValues[5] = (this.prevPosY >> 8) + this.extraValues[2] * this.extraValues[7];
                    } else if (this.extraValues[3] == 2) {
                        this.extraValues[7] = -1;
                        this.extraValues[5] = this.prevPosX >> 8;
                        this.extraValues[6] = (this.prevPosX >> 8) + this.extraValues[2] * this.extraValues[7];
                    } else if (this.extraValues[3] == 3) {
                        this.extraValues[7] = 1;
                        this.extraValues[6] = this.prevPosX >> 8;
                        this.extraValues[5] = (this.prevPosX >> 8) + this.extraValues[2] * this.extraValues[7];
                    }
                    this.setAction(0);
                } else {
                    MainCanvas.player.canInteract(this);
                    this.counter += this.getFrameStep();
                    switch (this.action) {
                        case 0:
                            if (this.extraValues[0] == 1) {
                                // Rule 1 starts after extraValues[4] frames' worth of counter,
                                // because counter grows by getFrameStep on each update.
                                if (this.counter > this.extraValues[4] * this.getFrameStep()) {
                                    this.setAction(1);
                                    if ((this.extraValues[3] == 1) || (this.extraValues[3] == 0)) {
                                        // Speed is made positive, given the travel sign, and put
                                        // in 8.8, so speed 3 with sign -1 gives velY -768. Axes 0
                                        // and 1 move vertically, 2 and 3 horizontally.
                                        this.velY = (Math.abs(this.extraValues[1]) * this.extraValues[7] << 8);
                                    } else {
                                        this.velX = (Math.abs(this.extraValues[1]) * this.extraValues[7] << 8);
                                    }
                                }
                            } else if ((this.extraValues[0] == 0) && (
                                (MainCanvas.player.carrier == this) || (this.prevPosY != this.posY) || (this.prevPosX != this.posX))) {
                                // Rule 0 starts once the player rides this platform or its
                                // position differs from prevPos.
                                this.setAction(1);
                                if ((this.extraValues[3] == 1) || (this.extraValues[3] == 0)) {
                                    this.velY = (Math.abs(this.extraValues[1]) * this.extraValues[7] << 8);
                                } else {
                                    this.velX = (Math.abs(this.extraValues[1]) * this.extraValues[7] << 8);
                                }
                            }
                            break;
                        case 1:
                            // On reaching or passing the end in the travel direction ([5] for +1,
                            // [6] for -1), the position is snapped onto that end so it never
                            // overshoots. The sign then flips and the platform waits again in
                            // action 0.
                            this.applyVelocity();
                            if (this.extraValues[7] == 1) {
                                if ((this.extraValues[3] == 1) || (this.extraValues[3] == 0)) {
                                    if (this.posY >= this.extraValues[5] << 8) {
                                        this.posY = (this.extraValues[5] << 8);
                                        this.extraValues[7] = (-this.extraValues[7]);
                                        this.setAction(0);
                                    }
                                } else if (this.posX >= this.extraValues[5] << 8) {
                                    this.posX = (this.extraValues[5] << 8);
                                    this.extraValues[7] = (-this.extraValues[7]);
                                    this.setAction(0);
                                }
                            } else if ((this.extraValues[3] == 1) || (this.extraValues[3] == 0)) {
                                if (this.posY <= this.extraValues[6] << 8) {
                                    this.posY = (this.extraValues[6] << 8);
                                    this.extraValues[7] = (-this.extraValues[7]);
                                    this.setAction(0);
                                }
                            } else if (this.posX <= this.extraValues[6] << 8) {
                                this.posX = (this.extraValues[6] << 8);
                                this.extraValues[7] = (-this.extraValues[7]);
                                this.setAction(0);
                            }
                            break;
                    }
                    // While carrying the player, this pins the player's y to this platform's y
                    // plus partOffsets[1] in 8.8. Horizontal platforms pass velX on; the action 0
                    // test comes after, so a waiting platform gives zero.
                    if ((MainCanvas.player.carrier != null) && (MainCanvas.player.carrier == this)) {
                        MainCanvas.player.posY = (this.posY + (this.animation.partOffsets[1] << 8));
                        if ((this.extraValues[3] == 2) || (this.extraValues[3] == 3)) {
                            MainCanvas.player.pendingVelX = (this.velX);
                        }
                        if (this.action == 0) {
                            MainCanvas.player.pendingVelX = (0);
                        }
                    }
                }
                break;
            }
            // Solid block that opens and returns. Setup stores the wait time in [0] and the open
            // time in [1], and marks the tiles under hit box 1 as 10.
            case 22: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.extraValues[0] = this.getAttribute(16400);
                    this.extraValues[1] = this.getAttribute(16401);
                    this.getBox(1, Actor.tmpBoxB);
                    // Tile value 10 is at or above the blocking threshold used in findTarget, so
                    // while the block is in place it also stops beams.
                    MainCanvas.mapScene.map.setTileRect(Actor.tmpBoxB, 10, true);
                    this.setAction(0);
                } else {
                    Player2 player = MainCanvas.player;
                    switch (this.action) {
                        case 0:
                            // The wait only counts while canReach(player) holds. After
                            // extraValues[0] frames' worth, the block shows frame 1 for a fixed 10
                            // frames before its tiles are cleared to -1.
                            if (this.canReach(player)) {
                                this.counter += this.getFrameStep();
                                if (this.counter > this.extraValues[0] * this.getFrameStep()) {
                                    this.setAction(1);
                                    this.setAnimFrame(1);
                                }
                            }
                            break;
                        case 1:
                            this.counter += this.getFrameStep();
                            if (this.counter > 10 * this.getFrameStep()) {
                                this.getBox(1, Actor.tmpBoxB);
                                MainCanvas.mapScene.map.setTileRect(Actor.tmpBoxB, -1, false);
                                this.setAction(2);
                                this.setAnimFrame(2);
                            }
                            break;
                        case 2:
                            this.counter += this.getFrameStep();
                            // While open, it moves with collision for extraValues[1] frames'
                            // worth. It then snaps back to prevPos (setPosition takes pixels,
                            // hence the shift) and marks the tiles at that spot again, so they sit
                            // under it once more.
                            this.moveWithCollision();
                            if (this.counter > this.extraValues[1] * this.getFrameStep()) {
                                this.setAction(0);
                                this.setAnimFrame(0);
                                this.setPosition(this.prevPosX >> 8, this.prevPosY >> 8);
                                this.getBox(1, Actor.tmpBoxB);
                                MainCanvas.mapScene.map.setTileRect(Actor.tmpBoxB, 10, true);
                            }
                            break;
                    }
                }
                break;
            }
            // Beam emitter. extraValues[0] picks the pattern: 0 and 1 sweep a single beam, 2 spins
            // evenly spaced beams, and 3 and 4 fire a flickering horizontal or vertical beam.
            // Attributes are read out of order: 16402 goes to [5], 16403 to [7] and 16404 to [6].
            case 24: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.extraValues[0] = this.getAttribute(16399);
                    this.extraValues[1] = this.getAttribute(16400);
                    this.extraValues[2] = this.getAttribute(16401);
                    this.extraValues[5] = this.getAttribute(16402);
                    this.extraValues[7] = this.getAttribute(16403);
                    this.extraValues[6] = this.getAttribute(16404);
                    this.extraValues[8] = this.getAttribute(16405);
                    this.extraValues[9] = this.getAttribute(16406);
                    this.setAnimFrame(1);
                }
                // Frame 0 is never kept; it is forced to 1 on every update.
                if (this.animFrame == 0) {
                    this.setAnimFrame(1);
                }
                switch (this.extraValues[0]) {
                    case 0:
                    case 1:
                        // The sweep runs extraValues[4] between -[1] and [1]. At either end it
                        // holds on frame 2 until advanceTimer([2]) fires; the break leaves the
                        // pattern switch without moving. It then takes frame 3 and sets [3] to 1
                        // at the positive end so it counts down, or 0 at the negative end so it
                        // counts up. With [1]=20 it pauses at 20, steps 19, 18 and on to -20,
                        // pauses, and climbs back.
                        if ((this.extraValues[4] == -this.extraValues[1]) || (this.extraValues[4] == this.extraValues[1])) {
                            if (!this.advanceTimer(this.extraValues[2])) {
                                if (this.animFrame != 2) {
                                    this.setAnimFrame(2);
                                }
                                break;
                            }
                            if (this.animFrame != 3) {
                                this.setAnimFrame(3);
                            }
                            this.extraValues[3] = ((this.extraValues[4] > 0) ? 1 : 0);
                        } else if (this.probeEntity(this.extraValues[4], this.extraValues[7], true, 65280) ==
                            MainCanvas.player) {
                            // Away from the ends, the beam is aimed at (extraValues[4],
                            // extraValues[7]) and drawn in colour 65280. The effect is set only
                            // when the first actor on the ray is the player.
                            SceneEffects.setEffect(1, 0);
                        }
                        if (this.extraValues[3] == 1) {
                            this.extraValues[4]--;
                            break;
                        }
                        this.extraValues[4]++;
                        break;
                    case 2:
                        // The spin spaces [5] beams 360/[5] degrees apart by integer division: 4
                        // beams sit at a, a+90, a+180 and a+270, while 7 beams use 51-degree
                        // steps. Nothing is probed when [5] is zero or negative, which also keeps
                        // the divisor non-zero.
                        if (this.extraValues[5] > 0) {
                            int step = 360 / this.extraValues[5];
                            for (int slot = 0; slot < this.extraValues[5]; slot++) {
                                this.probeEntity(Geometry.angleComponent(1, this.extraValues[4] + step * slot),
                                    -Geometry.angleComponent(0, this.extraValues[4] + step * slot), true, 16737677);
                            }
                            // The base angle turns by [6] each update and is wrapped into 0..359.
                            // A result of 0 goes to 360 and then back to 0, and 365 becomes 5.
                            this.extraValues[4] += this.extraValues[6];
                            if (this.extraValues[4] <= 0) {
                                this.extraValues[4] += 360;
                            }
                            if (this.extraValues[4] >= 360) {
                                this.extraValues[4] -= 360;
                            }

                        }
                        break;
                    case 3:
                    case 4:
                        // counter grows by 1 here, not by getFrameStep, so [8] and [9] count plain
                        // updates.
                        this.counter++;
                        // With [2] zero, the beam cycles through frame 1 (wait [8] updates), frame
                        // 2 (until the animation sets flag 4) and frame 3 (active for [9]
                        // updates). The breaks in frames 1 and 2 leave the pattern switch, so only
                        // frame 3 reaches the probe. With [2] non-zero it probes on every update.
                        if (this.extraValues[2] == 0) {
                            if (this.animFrame == 1) {
                                if (this.counter > this.extraValues[8]) {
                                    this.setAnimFrame(2);
                                }
                                break;
                            } else if (this.animFrame == 2) {
                                if (this.animation.hasFlags(4)) {
                                    this.counter = 0;
                                    this.setAnimFrame(3);
                                }
                                break;
                            } else if (this.animFrame == 3) {
                                if (this.counter > this.extraValues[9]) {
                                    this.counter = 0;
                                    this.setAnimFrame(1);
                                }
                            }
                        }
                        int dx = 0;
                        int dy = 0;
                        Actor target;

                        // Direction is one unit of 256 along x for pattern 3, or along y for
                        // pattern 4, negated when flag -2147483647 is set.
                        if (this.extraValues[0] == 3) {
                            if (this.hasFlag(-2147483647)) {
                                dx = -256;
                            } else {
                                dx = 256;
                            }
                            dy = 0;
                        } else if (this.extraValues[0] == 4) {
                            dx = 0;
                            if (this.hasFlag(-2147483647)) {
                                dy = -256;
                            } else {
                                dy = 256;
                            }
                        }
                        // Odd counter values draw in 16711680 and even ones pass -1, which skips
                        // drawing, so the beam flickers every other update. A player hit counts
                        // only when the shared Player2.hitCooldown is zero, which then becomes 7.
                        // A successful takeHit(10) spawns an effect at traceX, traceY, the point
                        // where the ray met the player.
                        if ((target = this.probeEntity(dx, dy, true, (this.counter & 0x1) == 0 ? -1 : 16711680)) != null) {
                            if (target instanceof Player2) {
                                if (Player2.hitCooldown == 0) {
                                    Player2.hitCooldown = 7;
                                    if (MainCanvas.player.takeHit(10)) {
                                        Actor spawned = Actor.spawn(MainCanvas.player.getAttribute(16399), this.traceX,
                                            this.traceY, this.hasFlag(-2147483647));
                                        spawned.setAnimFrame(48);
                                        spawned.drawOrder = 100;
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            }
            // Fixture that sets the player's fixture fields from its own box, position and facing.
            // On setup, when animFrame equals Constants.animFrames[3], posY moves to one pixel
            // above the box top, so a top of 120 gives 119 << 8.
            case 25: {
                if (this.hasFlag(1074266112)) {
                    if (this.animFrame == Constants.animFrames[3]) {
                        copyBox(this.actorId, Actor.tmpBoxA);
                        this.posY = (Actor.tmpBoxA[1] - 1 << 8);
                    }
                    this.clearFlags(1074266112);
                }
                Player2 player = MainCanvas.player;
                copyBox(this.actorId, Actor.tmpBoxA);
                // Frame 3 raises the box top by 2 pixels before the overlap test, widening the
                // catch area above it.
                if (this.animFrame == 3) {
                    Actor.tmpBoxA[1] = (short) (Actor.tmpBoxA[1] - 2);
                }
                player.getBox(1, Actor.tmpBoxB);
                // The player is taken when not already on a fixture and this frame is not 4, or
                // when this frame equals Constants.animFrames[4] and the player is in action 25.
                // For the animFrames[3] kind with the player in action 6, the two box tops must be
                // within 20 pixels: 100 and 115 pass, 100 and 125 do not. Limits are stored in
                // 8.8.
                if (((!player.onFixture) && (this.animFrame != 4)) || ((this.animFrame == Constants.animFrames[4]) &&
                    (player.action == 25))) {
                    if (Geometry.boxesOverlap(Actor.tmpBoxA, Actor.tmpBoxB)) {
                        if ((this.animFrame != Constants.animFrames[3]) || (player.action != 6) || (Math.abs(Actor.tmpBoxA[1] - Actor.tmpBoxB[1]) <= 20)) {
                            player.onFixture = true;
                            player.fixtureKind = this.animFrame;
                            player.fixtureFacing = this.getFacing();
                            player.fixtureX = this.posX;
                            player.fixtureY = this.posY;
                            player.minX = (Actor.tmpBoxA[0] << 8);
                            player.minY = (Actor.tmpBoxA[1] << 8);
                            player.maxX = (Actor.tmpBoxA[2] << 8);
                            player.maxY = (Actor.tmpBoxA[3] << 8);
                        }
                    }
                }
                break;
            }
            // Setup calls fall once and sets action 0; every later update just moves with
            // collision.
            case 26: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.fall();
                    this.setAction(0);
                } else {
                    this.moveWithCollision();
                }
                break;
            }
            // Segmented rope. Setup stores the segment length, the height of hit box 1, in [3],
            // and the segment count, the full box height divided by it, in [1]. A segment of 8
            // with height 100 gives 12 segments, and the remainder is dropped. [0] holds the
            // angle, which is 64 at rest.
            case 30: {
                Player2 player = MainCanvas.player;
                if (this.hasFlag(1074266112)) {
                    this.getBox(1, Actor.tmpBoxA);
                    this.extraValues[3] = (Actor.tmpBoxA[3] - Actor.tmpBoxA[1]);
                    copyBox(this.actorId, Actor.tmpBoxA);
                    int span = Actor.tmpBoxA[3] - Actor.tmpBoxA[1];
                    this.extraValues[1] = (span / this.extraValues[3]);
                    this.extraValues[0] = 64;
                    this.clearFlags(1074266112);
                }
                // Flag -2147483136 tracks whether the player is in action 24 or not at rest, and
                // is recomputed on every update.
                if ((player.action == 24) || (!player.atRest)) {
                    this.addFlags(-2147483136);
                } else {
                    this.clearFlags(-2147483136);
                }
                // Attaching happens only while player.ropeInReach is false, canReach holds and the
                // player is in action 6. targetDistance covers the whole rope, so 12 segments of 8
                // give 96.
                if ((!player.ropeInReach) && (this.canReach(player)) && (player.action == 6)) {
                    player.carrier = this;
                    this.swingable = this.getAttribute(16400) == 1;
                    player.ropeInReach = true;
                    player.ropeId = this.actorId;
                    player.canClimbRope = this.getAttribute(16399) == 1;
                    player.targetDistance = (this.extraValues[1] * this.extraValues[3]);
                    player.anchorX = this.posX;
                    player.anchorY = this.posY;
                    // distance is reset unless the player is in action 24, or left it less than 5
                    // frames' worth of counter ago. With attribute 16399 zero the player goes to
                    // the rope's end. Otherwise distance snaps down to whole segments from the
                    // anchor to the player's box top: top 150, anchor 100 and segment 8 give 50/8
                    // = 6 segments, so 48.
                    if ((player.action != 24) && ((player.prevAction != 24) || (!(player.counter < 5 * this.getFrameStep())))) {
                        if (this.getAttribute(16399) == 0) {
                            player.distance = player.targetDistance;
                        } else {
                            player.getBox(1, Actor.tmpBoxA);
                            int offset = Actor.tmpBoxA[1] - (this.posY >> 8);
                            this.extraValues[2] = (offset / this.extraValues[3]);
                            player.distance = (this.extraValues[2] * this.extraValues[3]);
                        }
                    }
                }
                break;
            }
            // Vertical zone. Setup centres posX on the box, so edges 40 and 60 give 50 << 8. Each
            // update, a player that is not yet in a zone and overlaps this one gets its top and
            // bottom in pixels, its x in 8.8, and its facing.
            case 31: {
                if (this.hasFlag(1074266112)) {
                    copyBox(this.actorId, Actor.tmpBoxA);
                    this.posX = ((Actor.tmpBoxA[2] + Actor.tmpBoxA[0]) / 2 << 8);
                    this.clearFlags(1074266112);
                }
                Player2 player;
                (player = MainCanvas.player).getBox(1, Actor.tmpBoxA);
                copyBox(this.actorId, Actor.tmpBoxB);
                if ((!player.inClimbZone) && (Geometry.boxesOverlap(Actor.tmpBoxA, Actor.tmpBoxB))) {
                    player.inClimbZone = true;
                    player.topLimit = Actor.tmpBoxB[1];
                    player.bottomLimit = Actor.tmpBoxB[3];
                    player.climbX = this.posX;
                    player.climbFacing = this.getFacing();
                }
                break;
            }
            // Setup stores the push speed, and the setup update pushes nothing. Later, while
            // canReach holds, the player gets pendingVelX of speed << 8 (-2 gives -512). When out
            // of reach but still carried by this actor, the player gets 0.
            case 32: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.extraValues[0] = this.getAttribute(16399);
                } else if (this.canReach(MainCanvas.player)) {
                    MainCanvas.player.pendingVelX = (this.extraValues[0] << 8);
                } else if ((MainCanvas.player.carrier != null) && (MainCanvas.player.carrier == this)) {
                    MainCanvas.player.pendingVelX = (0);
                }
                break;
            }
            // animFrame picks the role. Frame 11, on reach, sets dialog flags and state 5, removes
            // itself and adds money from player attributes[1] and [2]. Frame 10, on reach, stores
            // its pixel position and masked stateFlags in player attributes 8, 9 and 2, removes
            // itself, and then saves actor states. Any other frame toggles flag -2147483640 with
            // reach.
            case 33: {
                boolean reached = this.canReach(MainCanvas.player);
                if (this.animFrame == 11) {
                    if (reached) {
                        MainCanvas.setDialogFlags(true, false);
                        MainCanvas.setState(5);
                        this.remove(false);
                        if (MainCanvas.player.attributes[2] > 0) {
                            // This is evaluated left to right in integer math, so 30 and 40 give
                            // 3000/40 = 75, times 10 = 750. The > 0 test keeps the divisor
                            // non-zero.
                            MainCanvas.addMoney(MainCanvas.player.attributes[1] * 100 / MainCanvas.player.attributes[2] * 10);
                        }
                    }
                } else if ((reached) && (this.animFrame == 10)) {
                    if (reached) {
                        MainCanvas.player.setAttribute((short) 8, this.posX >> 8);
                        MainCanvas.player.setAttribute((short) 9, this.posY >> 8);
                        MainCanvas.player.setAttribute((short) 2, MainCanvas.player.stateFlags & 0x300000FF);
                        this.remove(false);
                        MainCanvas.saveActorStates();
                    }
                } else {
                    // When the animation has set flag 4 while flag -2147483640 is on, counter
                    // advances one step and flag 4 is cleared, so each finished cycle counts once.
                    if (this.animation.hasFlags(4) && this.hasFlag(-2147483640)) {
                        this.counter += this.getFrameStep();
                        this.animation.clearFlags(4);
                    }
                    if (reached) {
                        this.addFlags(-2147483640);
                    } else {
                        this.clearFlags(-2147483640);
                    }
                }
                break;
            }
            // Projectile. Setup fills attributes[2] and [1] from 16402, attributes[5] and
            // extraValues[1] from 16403, [3] from 16400 and the speed [2] from 16401. It then
            // moves once and ends this update through the break.
            case 34: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.attributes[2] = this.getAttribute(16402);
                    this.attributes[1] = this.attributes[2];
                    this.extraValues[1] = this.getAttribute(16403);
                    this.attributes[5] = (short) this.extraValues[1];
                    this.extraValues[3] = this.getAttribute(16400);
                    this.extraValues[2] = this.getAttribute(16401);
                    this.moveWithCollision();
                    this.setAction(0);
                    this.setAnimFrame(0);
                    break;
                }
                // Only actors with a negative actorId are culled here. They are removed when
                // outside the view rect grown by 150 pixels sideways and 100 vertically; with a
                // view x of 0..240, px 400 is past 390.
                if (this.actorId < 0) {
                    int marginY = 100;
                    int marginX = 150;
                    int px = this.posX >> 8;
                    int py = this.posY >> 8;

                    int offscreen;

                    if ((px >= Camera.viewRect[0] - marginX) && (px <= Camera.viewRect[2] + marginX) && (py >= Camera.viewRect[1] - marginY) &&
                        (py <= Camera.viewRect[3] + marginY)) {
                        offscreen = 0;
                    } else {
                        offscreen = 1;
                    }

                    if (offscreen != 0) {
                        this.remove(false);
                        break;
                    }
                }
                // Nothing below runs unless flag -2147483640 is set, and flag 1074790400 is
                // cleared each time it is found.
                if (this.hasFlag(-2147483640)) {
                    if (this.hasFlag(1074790400)) {
                        this.clearFlags(1074790400);
                        // The same burst is spawned on three paths: when health reaches zero, when
                        // blockedAhead is set, and when touching the player. Each spawn passes
                        // extraValues[1] on in extraValues[2].
                        if (this.attributes[1] <= 0) {
                            this.setAction(1);
                            this.setAnimFrame(1);
                            this.getBox(2, Actor.tmpBoxA);
                            Actor spawned = Actor.spawn(this.getAttribute(16399), this.posX, this.posY, this.hasFlag(-2147483647));
                            spawned.setAnimFrame(31);
                            spawned.extraValues[2] = this.extraValues[1];
                        }
                    }
                    this.moveWithCollision();

                    if ((this.blockedAhead) && (this.animFrame != 1)) {
                        this.setAction(1);
                        this.setAnimFrame(1);
                        this.getBox(2, Actor.tmpBoxA);
                        Actor spawned = Actor.spawn(this.getAttribute(16399), this.posX, this.posY, this.hasFlag(-2147483647));
                        spawned.setAnimFrame(31);
                        spawned.extraValues[2] = this.extraValues[1];
                    }

                    this.counter += this.getFrameStep();
                    boolean overlapping = this.overlaps(MainCanvas.player);
                    boolean animDone = this.animation.hasFlags(4);

                    switch (this.action) {
                        case 0:
                            // velX is rebuilt from |[2]| and the current facing on every update,
                            // so speed -3 with facing -1 gives -768, and a change of facing turns
                            // it at once.
                            this.velX = (Math.abs(this.extraValues[2]) * this.getFacing() << 8);
                            if (overlapping) {
                                this.setAction(1);
                                this.setAnimFrame(1);
                                this.getBox(2, Actor.tmpBoxA);
                                Actor spawned = Actor.spawn(this.getAttribute(16399), this.posX, this.posY, this.hasFlag(-2147483647));
                                spawned.setAnimFrame(31);
                                spawned.extraValues[2] = this.extraValues[1];
                            }
                            break;
                        // Action 1 waits for the animation to finish (flag 4), then removes the
                        // projectile.
                        case 1:
                            if (animDone) {
                                this.remove(false);
                            }
                    }
                }
                break;
            }
            // Damage source. Setup sets attributes[2] and [1] from 16399 and the attack value
            // attributes[5] from 16400. In action 0 it attacks the player whenever the shared
            // Player2.hitCooldown is zero; setting it to 7 also holds off every other shown user
            // of that cooldown. Once attributes[1] is zero or below after flag 1074790400, it
            // plays frame 1 and is removed when that finishes.
            case 35: {
                if (this.hasFlag(1074266112)) {
                    this.attributes[2] = this.getAttribute(16399);
                    this.attributes[1] = this.attributes[2];
                    this.attributes[5] = this.getAttribute(16400);
                    this.setAction(0);
                    this.setAnimFrame(0);
                    this.clearFlags(1074266112);
                } else {
                    if (this.hasFlag(1074790400)) {
                        this.clearFlags(1074790400);
                        if (this.attributes[1] <= 0) {
                            this.setAction(1);
                            this.setAnimFrame(1);
                        }
                    }
                    this.counter += this.getFrameStep();
                    boolean animDone = this.animation.hasFlags(4);
                    switch (this.action) {
                        case 0:
                            if (Player2.hitCooldown == 0) {
                                Player2.hitCooldown = 7;
                                if (this.attackTarget(MainCanvas.player, this.attributes[5])) {
                                }
                            }
                            break;
                        case 1:
                            if (animDone) {
                                this.remove(false);
                            }
                    }
                }
                break;
            }
            // Pulsing damage source. It cycles through action 0 until the animation finishes,
            // action 1 attacking under the shared cooldown until counter reaches [2]*3, and action
            // 2 until the animation finishes. counter grows by getFrameStep but is compared with
            // [2]*3, so [2]=20 gives 60.
            case 36: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.attributes[5] = this.getAttribute(16399);
                    this.extraValues[1] = this.attributes[5];
                    this.extraValues[2] = this.getAttribute(16400);
                    this.setAction(0);
                    this.setAnimFrame(0);
                } else {
                    this.counter += this.getFrameStep();
                    boolean animDone = this.animation.hasFlags(4);
                    switch (this.action) {
                        case 0:
                            if (animDone) {
                                this.counter = 0;
                                this.setAction(1);
                                this.setAnimFrame(1);
                            }
                            break;
                        case 1:
                            if (this.counter >= this.extraValues[2] * 3) {
                                this.setAction(2);
                                this.setAnimFrame(2);
                            } else if (Player2.hitCooldown == 0) {
                                Player2.hitCooldown = 7;
                                if (this.attackTarget(MainCanvas.player, this.attributes[5])) {
                                }
                            }
                            break;
                        case 2:
                            if (animDone) {
                                this.setAction(0);
                                this.setAnimFrame(0);
                            }
                    }
                }
                break;
            }
            // Carrier driven by its animation. While it carries the player, the change in
            // partOffsets[0] and [1] since the previous update becomes the player's pending
            // velocity, so the player moves with the animated part.
            case 37: {
                if (this.hasFlag(1074266112)) {
                    this.clearFlags(1074266112);
                    this.setAction(0);
                } else {

                    MainCanvas.player.canInteract(this);
                    this.counter += this.getFrameStep();

                    if ((MainCanvas.player.carrier != null) && (MainCanvas.player.carrier == this)) {
                        if (prevX == 0) {
                            prevX = (this.animation.partOffsets[0] << 8);
                        }
                        if (prevY == 0) {
                            prevY = (this.animation.partOffsets[1] << 8);
                        }

                        curX = (this.animation.partOffsets[0] << 8);
                        curY = (this.animation.partOffsets[1] << 8);

                        // partOffsets[0] moving from 10 to 12 gives deltaX = 512.
                        deltaX = curX - prevX;
                        deltaY = curY - prevY;

                        MainCanvas.player.pendingVelX = (deltaX);
                        MainCanvas.player.pendingVelY = (deltaY);

                        prevX = curX;
                        prevY = curY;
                    }
                }
                break;
            }
            // Tip trigger. Setup stores the actor slot to follow in [0], the style in [1], the key
            // bit in [2] (-1 for none) and the tip index in [3] (-1 for none), and wraps the tip
            // once.
            case 38: {
                if (this.hasFlag(1074266112)) {
                    this.extraValues[0] = this.getAttribute(16400);
                    this.extraValues[1] = this.getAttribute(16399);
                    this.extraValues[2] = this.getAttribute(16401);
                    this.extraValues[3] = this.getAttribute(16402);
                    if (this.extraValues[3] != -1) {
                        this.textLines = Geometry.wrapText(Texts.tipLines[this.extraValues[3]], TextBank.font, 200);
                    }
                    this.setAction(0);
                    this.clearFlags(1074266112);
                } else {
                    switch (this.action) {
                        case 0:
                            copyBox(this.actorId, Actor.tmpBoxA);
                            MainCanvas.player.getBox(1, Actor.tmpBoxB);
                            // On overlap, it opens the tip popup at 20,110 with size 200 by 100.
                            // It moves to the followed actor's position plus partOffsets[10] and
                            // [11] when that slot is positive, and pauses the player when a key
                            // bit is given.
                            if (Geometry.boxesOverlap(Actor.tmpBoxA, Actor.tmpBoxB)) {
                                if ((this.extraValues[3] != -1) && (this.textLines != null)) {
                                    SceneEffects.openMenu(this.textLines, 20, 110, 200, 100);
                                }
                                Actor target = null;
                                if (this.extraValues[0] >= 0) {
                                    // actorSlots maps the id in [0] to an actors index, and a slot
                                    // of 0 or less is treated as no actor.
                                    if (MainCanvas.actorSlots[this.extraValues[0]] > 0) {
                                        target = MainCanvas.actors[MainCanvas.actorSlots[this.extraValues[0]]];
                                    }
                                    if (target != null) {
                                        this.posX = (target.posX + (target.animation.partOffsets[10] << 8));
                                        this.posY = (target.posY + (target.animation.partOffsets[11] << 8));
                                    }
                                }
                                if (this.extraValues[2] >= 0) {
                                    Player2.paused = true;
                                }
                                // The style sets the intro frame (0, 6 or 3) before action 2. Any
                                // other style leaves action 0, so the trigger runs again on the
                                // next overlapping update.
                                if (this.extraValues[1] == 0) {
                                    this.setAction(2);
                                    this.setAnimFrame(0);
                                } else if (this.extraValues[1] == 1) {
                                    this.setAction(2);
                                    this.setAnimFrame(6);
                                } else if (this.extraValues[1] == 2) {
                                    this.setAction(2);
                                    this.setAnimFrame(3);
                                }
                            }
                            break;
                        case 1:
                            // While paused, the timer only runs once the expected key is pressed
                            if ((this.extraValues[2] >= 0) && (Player2.paused)) {
                                // extraValues[2] is a bit index into the key mask. Setting the
                                // timer to 36 makes the next advanceTimer(36) return true at once,
                                // while 0 holds it for as long as the game stays paused. The player
                                // gets one update on the frame it is released.
                                if (KeyInput.isJustPressed(1 << this.extraValues[2])) {
                                    Player2.paused = false;
                                    MainCanvas.player.update();
                                    this.timerCounter = 36;
                                } else {
                                    this.timerCounter = 0;
                                }
                            }
                            // Without a pause, the loop lasts 36 calls from its first one: a timer
                            // starting at -1 or 0 counts from 1 to 36. Then the outro plays on
                            // frame 2, 8 or 5, by style.
                            if (this.advanceTimer(36)) {
                                this.setAction(3);
                                if (this.extraValues[1] == 0) {
                                    this.setAnimFrame(2);
                                } else if (this.extraValues[1] == 1) {
                                    this.setAnimFrame(8);
                                } else if (this.extraValues[1] == 2) {
                                    this.setAnimFrame(5);
                                }
                            }
                            break;
                        // Actions 2 and 3 wait for the animation to finish. The intro leads to the
                        // looping frame in action 1 (frame 1 for styles 0 and 2, frame 7 for style
                        // 1), and the outro removes the trigger.
                        case 2:
                        case 3:
                            if (this.animation.hasFlags(4)) {
                                if (this.action == 2) {
                                    this.setAction(1);
                                    if ((this.extraValues[1] == 0) || (this.extraValues[1] == 2)) {
                                        this.setAnimFrame(1);
                                    } else if (this.extraValues[1] == 1) {
                                        this.setAnimFrame(7);
                                    }
                                } else {
                                    this.remove(false);
                                }
                            }
                    }
                }
                break;
            }
            // Pickup. Even frames 0, 2, 4 and 6 wait for overlap, then step to the next odd frame,
            // which plays and then removes the pickup. Setup stores the amount in [0], the money
            // in [1] and the item index in [3].
            case 39: {
                if (this.hasFlag(1074266112)) {
                    this.extraValues[0] = this.getAttribute(16399);
                    this.extraValues[1] = this.getAttribute(16400);
                    this.extraValues[2] = this.getAttribute(16401);
                    this.extraValues[3] = this.getAttribute(16402);
                    this.clearFlags(1074266112);
                }

                Actor player = MainCanvas.player;
                if ((this.animFrame == 0) || (this.animFrame == 2) || (this.animFrame == 4) || (this.animFrame == 6)) {
                    if (this.overlaps(player)) {
                        if (this.animFrame == 0) {
                            // Frame 0 is taken only while player attributes[36] is non-zero;
                            // otherwise the break leaves the pickup in place. When taken, it
                            // copies columns 4 and 5 of weaponStats row attributes[37] into
                            // attributes[38] and [35].
                            if (player.attributes[36] == 0) {
                                break;
                            }

                            player.attributes[38] = StageData.weaponStats[player.attributes[37]][4];
                            player.attributes[35] = StageData.weaponStats[player.attributes[37]][5];
                        } else if (this.animFrame == 2) {
                            // Adds [0] to attributes[1], capped at attributes[2], so 25 + 30 with
                            // a cap of 40 gives 40.
                            player.attributes[1] = (short) Math.min(player.attributes[2], player.attributes[1] + this.extraValues[0]);
                        } else if (this.animFrame == 4) {
                            MainCanvas.addMoney(this.extraValues[1]);
                        } else if (this.animFrame == 6) {
                            // Marks item [3], queues it as the pending value, and shows a two-line
                            // popup (a fixed label and the weapon's name) before raising
                            // hasPendingValue.
                            Player2.markItemActivated(Player2.itemFlags, this.extraValues[3]);

                            MainCanvas.setPendingValue(this.extraValues[3]);

                            SceneEffects.openMenu(new String[]{"激活新武器", StageData.weaponNames[this.extraValues[3]]}, 20, 110, 200, 100);

                            MainCanvas.hasPendingValue = true;
                        }

                        this.setAnimFrame(this.animFrame + 1);
                    }
                } else if ((this.animFrame == 1) || (this.animFrame == 3) || (this.animFrame == 5) || (this.animFrame == 7)) {
                    if (this.animation.hasFlags(4)) {
                        this.remove(false);
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Returns true on every frames-th call and then restarts, so frames 3 gives false, false,
     * true, false, false, true. A frames value of 1 or less returns true on each call.
     */
    public final boolean advanceTimer(int frames) {
        if (this.timerCounter < 0) {
            this.timerCounter = 0;
        }
        if (++this.timerCounter < frames) {
            return false;
        }
        this.timerCounter = 0;
        return true;
    }

    // Casts a ray from the centre of the hit box in the given direction and
    // draws it when a colour is given; returns the actor hit, if any
    private Actor probeEntity(int dx, int dy, boolean checkHits, int color) {
        // A zero direction returns null before distance is used as a divisor.
        if (dx == 0 && dy == 0) return null;
        getBox(1, Actor.tmpBoxA);
        // Centre in 8.8: (left + right) << 7 equals their average << 8, so 10 and 30 give 5120,
        // which is pixel 20.
        int centerX = (tmpBoxA[0] + tmpBoxA[2]) << 7;
        int centerY = (tmpBoxA[1] + tmpBoxA[3]) << 7;
        int len = Geometry.distance(dx, dy);

        // Each component becomes (d << 8) / len and is then shifted left by 9. With dx 256, dy 0
        // and len 256, stepX is 131072, a reach of 512 pixels.
        int stepX = ((dx << 8) / len) << 9;
        int stepY = ((dy << 8) / len) << 9;
        int hit;
        // A line is drawn only when the trace ended on something (result not -2) and color is
        // non-negative. A second line is offset by one 8.8 unit before the shift: to the left for
        // a vertical ray, upward for a horizontal one, and both for a diagonal.
        if (((hit = findTarget(centerX, centerY, centerX + stepX, centerY + stepY, true)) != -2) && color >= 0) {
            SceneEffects.addLine(color, centerX >> 8, centerY >> 8, traceX >> 8, traceY >> 8);
            if (stepX == 0) {
                SceneEffects.addLine(color, centerX - 1 >> 8, centerY >> 8, traceX - 1 >> 8, traceY >> 8);
            } else if (stepY == 0) {
                SceneEffects.addLine(color, centerX >> 8, centerY - 1 >> 8, traceX >> 8, traceY - 1 >> 8);
            } else {
                SceneEffects.addLine(color, centerX - 1 >> 8, centerY - 1 >> 8, traceX - 1 >> 8, traceY - 1 >> 8);
            }
        }
        // Both -1 (blocked) and -2 (nothing hit) give null.
        if (hit >= 0) {
            // findTarget returns an actorId, which actorSlots maps to an index into actors.
            return MainCanvas.actors[MainCanvas.actorSlots[hit]];
        }
        return null;
    }

    // Returns the id of the actor hit, -1 when blocked by a tile or the screen edge, -2 when nothing was hit
    public final int findTarget(int px, int py, int endX, int endY, boolean checkEntities) {
        int stepX = 0;
        int stepY = 0;
        int lastTileX = -1;
        int lastTileY = -1;
        int result = -2;
        // Samples every 2 pixels along the longer axis. A 512-pixel ray (131072 in 8.8) gives
        // 131072/2 >> 8 = 256 steps of 512 units. Anything under 2 pixels gives 0 steps, so the
        // loop is skipped and -2 is returned with the trace at the start.
        int steps = Math.max(Math.abs(endX - px), Math.abs(endY - py)) / 2 >> 8;
        int camY = Camera.cameraY;
        if (steps > 0) {
            stepX = (endX - px) / steps;
            stepY = (endY - py) / steps;
        }
        for (int s = 0; s < steps; s++) {
            int tileX = (px >> 8) / TileMap.tileSize;
            int tileY = (py >> 8) / TileMap.tileSize;
            // The tile test runs only when the sample enters a new tile. A tile value of 10 or
            // more, or a point not strictly inside the 240 by 320 window at the camera position,
            // stops the ray with -1 and leaves the trace at that sample.
            if ((tileX != lastTileX) || (tileY != lastTileY)) {
                if (((MainCanvas.mapScene.map.getTile(tileX, tileY) >= 10) ||
                    (!((px >> 8 > Camera.cameraX) && (px >> 8 < Camera.cameraX + 240) && (py >> 8 > camY) && (py >> 8 < Camera.cameraY + 320))))) {
                    result = -1;
                    break;
                }
                lastTileX = tileX;
                lastTileY = tileY;
            }
            // Entities are tested at every sample. The first actor in list order that is not this
            // one, has an animation, and whose partOffsets box (bottom edge plus one pixel)
            // contains the point is returned, with the trace set to that point.
            if (checkEntities) {
                for (int idx = MainCanvas.actorHead; idx >= 0; idx = MainCanvas.actorNext[idx]) {
                    Actor candidate;
                    if (((candidate = MainCanvas.actors[idx]) != null) && (candidate.animation != null) && (candidate != this) &&
                        (px >= candidate.posX + (candidate.animation.partOffsets[0] << 8)) &&
                        (px <= candidate.posX + (candidate.animation.partOffsets[2] << 8)) &&
                        (py >= candidate.posY + (candidate.animation.partOffsets[1] << 8)) &&
                        (py <= candidate.posY + (candidate.animation.partOffsets[3] + 1 << 8))) {
                        result = candidate.actorId;
                        traceX = px;
                        this.traceY = py;
                        return result;
                    }
                }
            }
            px += stepX;
            py += stepY;
        }
        // Reached when the ray was blocked or ran out of steps. The trace is then the blocked
        // sample, or one step past the last sample.
        traceX = px;
        this.traceY = py;
        return result;
    }

    /**
     * For the rope category, the angle follows the player while it is in action 24 on this rope,
     * and [2] becomes the number of whole segments its distance covers. When the player is neither
     * at rest nor in action 24 but ropeId still matches, updateSwing advances the angle here. Once
     * the player is at rest, the angle returns to 64. Other categories use the base draw.
     */
    public final void draw(Graphics graphics) {
        if (ActorStates.getCategory(this.classId) == 30) {
            if ((MainCanvas.player.action == 24) && (MainCanvas.player.ropeId == this.actorId)) {
                this.extraValues[0] = MainCanvas.player.swingAngle;
                this.extraValues[2] = (MainCanvas.player.distance / this.extraValues[3]);
            } else if ((!MainCanvas.player.atRest) && (MainCanvas.player.action != 24)) {
                if (MainCanvas.player.ropeId == this.actorId) {
                    MainCanvas.player.updateSwing();
                    this.extraValues[0] = MainCanvas.player.swingAngle;
                }
            } else {
                this.extraValues[0] = 64;
            }
            // Sets a full-screen 240 by 320 clip before the segments are drawn.
            graphics.setColor(65280);
            graphics.setClip(0, 0, 240, 320);
            int drawX = this.posX;
            int drawY = this.posY;

            // Draws [1] + 1 poses. Pose 1 goes at the anchor, segments up to [2] step [3] pixels
            // along the angle through cosScaled and sinScaled, and the rest hang straight down.
            // With [1]=12 and [2]=6, that is the anchor, 6 angled segments and 6 vertical ones.
            for (int seg = 0; seg <= this.extraValues[1]; seg++) {
                int nextX;
                int nextY;
                if (seg == 0) {
                    nextX = drawX;
                    nextY = drawY;
                } else if (seg <= this.extraValues[2]) {
                    nextX = drawX + Geometry.cosScaled(this.extraValues[3] << 8, this.extraValues[0]);
                    nextY = drawY + Geometry.sinScaled(this.extraValues[3] << 8, this.extraValues[0]);
                } else {
                    nextX = drawX;
                    nextY = drawY + (this.extraValues[3] << 8);
                }
                // Each point is converted from 8.8 world coordinates to screen pixels by
                // subtracting the camera position.
                this.animation.drawPose(graphics, seg == 0 ? 1 : 0, 0, (nextX >> 8) - Camera.cameraX, (nextY >> 8) - Camera.cameraY, this.hasFlag(-2147483647), null);

                drawX = nextX;
                drawY = nextY;
            }
            return;
        }
        super.draw(graphics);
    }

    /**
     * Returns a new two-element array on each call, holding Actor.typeIds and an empty table.
     */
    public final byte[][] getTypeTables() {
        return new byte[][]{Actor.typeIds, new byte[0]};
    }
}
