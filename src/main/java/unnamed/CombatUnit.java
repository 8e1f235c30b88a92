/*
 * Runs the per-frame behaviour of enemy units in five categories, 41 to 45, each a state machine
 * keyed on the current action and animFrame. update first defers to the base update, then
 * dispatches on the category. While the flag bits 1074266112 are set, a setup branch loads tuning
 * values into extraValues and attributes and then clears those bits, so setup runs once each time
 * they are raised. Later passes may remove units with a negative actorId that drift far off
 * screen, react to a pending damage flag, move, and compute sight and reach against
 * MainCanvas.player. They then register the unit as the player's target and step the action
 * switch. The helpers all write the shared scratch boxes tmpBoxA and tmpBoxB, so a caller must
 * read a box before calling another helper that refills it.
 */
package unnamed;

import game.Geometry;
import game.MainCanvas;

public final class CombatUnit extends Actor implements StageData {

    /**
     * Animation set indices passed to setAnimation: entry 1 for category 41, entry 0 for 42, entry
     * 2 for 43 and entry 3 for 45, while category 44 never selects one. Category 45 also uses
     * entry 3 plus 1 or plus 2, that is 33 or 34, for its aimed shots. Each entry only takes
     * effect when setAnimation finds class flag 1 set.
     */
    private static short[] animationSets = {31, 31, 35, 32};

    static {
        // Unused table
        int[][] frameTableA = {{9, 10}, {12}, {13}, {15, 16, 17}, {18},
                {0, 1, 2, 3, 4, 5, 6, 7},
                new int[0],
                new int[0],
                new int[0], {11}, {11}};
    }

    @Override
    public final byte[][] getTypeTables() {
        // A new outer array is built on every call, with typeIds in slot 0 and an empty table in
        // slot 1.
        return new byte[][]{typeIds, new byte[0]};
    }

    /**
     * Resets the unit. If the unit has class flag 8 set, resets movement
     * and collision state before delegating to the base reset().
     */
    @Override
    public final void reset() {
        if (hasClassFlag(8)) {
            resetMovement();
            clearCarrierBelow();
            clearBlock();

            // 0x1000001 sets bit 0 and bit 24. The damage and falling paths in update later clear
            // bit 24 alone with the mask 0xfeffffff, leaving bit 0 as it is.
            moveFlags |= 0x1000001;
        }

        // The base reset runs for every unit, whether or not class flag 8 caused the local reset
        // above.
        super.reset();
    }

    /**
     * Main update method for CombatUnit. Handles spawn setup, off-screen removal
     * and the per-type AI state machines (types 41-45).
     */
    @Override
    public final boolean update() {
        // When the base update reports false, none of the category logic runs and false is passed
        // back to the caller.
        if (!super.update()) {
            return false;
        }

        // Categories outside 41 to 45 fall to the default case and do nothing, but update still
        // returns true for them.
        switch (ActorStates.getCategory(this.classId)) {
            case 41: {
                // Setup pass: the bits are cleared at the end of this block, so the tuning values
                // are loaded once and the rest of the logic is skipped on this frame.
                if (this.hasFlag(1074266112)) {
                    // A non-negative actorId reads tuning from getAttribute keys starting at
                    // 16400. A negative actorId uses the fixed defaults below instead, and only
                    // such units are removed later for leaving the camera margin.
                    if (this.actorId >= 0) {
                        // attributes[1] is the value later tested for <= 0 to pick the dying
                        // action and for > 0 to register as a target, so it starts equal to
                        // attributes[2].
                        this.attributes[1] = this.attributes[2] = this.getAttribute(16400);
                        this.extraValues[2] = this.attributes[5] = this.getAttribute(16402);

                        this.extraValues[1] = this.getAttribute(16401);
                        this.extraValues[3] = this.getAttribute(16403);
                        this.extraValues[4] = this.getAttribute(16404);
                        this.extraValues[5] = this.getAttribute(16405);
                        this.extraValues[6] = this.getAttribute(16406);
                        this.extraValues[9] = this.getAttribute(16406);
                        this.extraValues[10] = this.getAttribute(16407);
                        this.extraValues[11] = this.getAttribute(16408);
                        this.extraValues[12] = this.getAttribute(16409);
                        this.extraValues[13] = this.getAttribute(16410);
                        this.extraValues[14] = this.getAttribute(16411);
                        this.extraValues[15] = this.getAttribute(16412);
                        this.extraValues[19] = this.getAttribute(16413);

                        // Starting in frame 9 sets extraValues[21], which makes idle action 0
                        // treat frame 9 as a post. After the post animation completes and the
                        // counter passes extraValues[10] * 3, the unit plays frame 10 and then
                        // returns to 9, instead of walking its patrol.
                        if (this.animFrame == 9) {
                            this.extraValues[21] = 1;
                        }
                    } else {
                        // Defaults: a sight and patrol range of 50 px in extraValues[1], a delay
                        // of 30 in extraValues[4] giving a ranged threshold of 90 counter units,
                        // 25 in extraValues[5] giving 75, a post delay of 45 giving 135, and
                        // extraValues[9] = 0, which keeps the spawn call in action 5 disabled.
                        this.extraValues[1] = 0x32;
                        this.extraValues[2] = 0xa;

                        this.extraValues[3] = 0x1e;
                        this.extraValues[4] = 0x1e;

                        this.extraValues[5] = 0x19;
                        this.attributes[1] = 0x1e;

                        this.extraValues[9] = 0;
                        this.extraValues[10] = 0x2d;

                        this.extraValues[11] = -1;
                        this.extraValues[15] = -1;

                        this.setAction(0);
                        // Frame 15 is the walking frame of idle action 0; the unit walks until
                        // atPatrolEnd stops it.
                        this.setAnimFrame(15);
                    }

                    this.setAnimation(CombatUnit.animationSets[1]);
                    this.setAction(0);
                    // fall is called after the animation and action are chosen, so the unit begins
                    // its first active pass from whatever state fall leaves it in.
                    this.fall();

                    // Clearing the setup bits here is what stops the tuning values from being
                    // reloaded on the next frame.
                    this.clearFlags(1074266112);
                    break;
                }

                // Only units with a negative actorId are removed, and only once they are more than
                // 150 px horizontally or 100 px vertically beyond the camera view.
                if (this.actorId < 0 &&
                        this.isOffScreen(0x96, 0x64)) {
                    this.remove(false);

                    break;
                }

                // Everything below runs only while the flag bits -2147483640 are set; otherwise
                // the unit is left untouched this frame.
                if (this.hasFlag(-2147483640)) {
                    Actor player;

                    player = MainCanvas.player;

                    // The damage flag is consumed once. With attributes[1] at zero or below, the
                    // unit enters death action 8, with frame 0x17 or 0x19 depending on
                    // isBehind(player). Otherwise it enters hurt action 7, with animation flag 8
                    // raised until action 7 clears it.
                    if ((this.hasFlag(1074790400))) {
                        this.clearFlags(1074790400);

                        if (this.attributes[1] <= 0) {
                            this.setAction(8);
                            if (this.isBehind(player)) {
                                this.setAnimFrame(0x17);
                            } else {
                                this.setAnimFrame(0x19);
                            }
                        } else {
                            this.animation.setFlags(8);
                            this.setAction(7);

                            if (this.animFrame == 4) {
                                // Only a hit that lands during frame 4 clears bit 24 of moveFlags;
                                // bit 24 is set again only by reset.
                                this.moveFlags &= 0xfeffffff;
                            }
                        }
                    }

                    // Sight, reach and every case below read the position and the blocked and
                    // ground flags as they stand after this call.
                    this.moveWithCollision();

                    boolean hasLineOfSight;
                    boolean detected;
                    boolean animDone;

                    // During frame 10 the unit looks opposite to its facing, because the direction
                    // is negated. The horizontal reach is extraValues[1] and the vertical band is
                    // three tiles.
                    hasLineOfSight = this.canSeeTarget(this.animFrame == 10 ? -this.getFacing() : this.getFacing(), (this.extraValues[1]), 3 * TileMap.tileSize);

                    // counter grows by the frame step each pass. Every delay compares it to an
                    // extraValues entry times 3, so the default extraValues[4] of 30 means a wait
                    // of 90 counter units.
                    this.counter += this.getFrameStep();

                    detected = this.canReach(player);

                    // Animation flag 4 marks a completed animation. Several cases clear it by hand
                    // so that the same frame can be counted again.
                    animDone = this.animation.hasFlags(4);

                    // Only units with attributes[1] above zero compete to become the player's
                    // tracked target.
                    if (this.attributes[1] > 0) {
                        this.registerAsTarget();
                    }

                    switch (this.action) {
                        case 0:
                            if (this.animFrame == 15) {
                                // When the patrol ends, the unit stops in frame 9 and records the
                                // stop in extraValues[20]. counter restarts from 0, so the 90-unit
                                // wait before turning back is measured from the stop.
                                if (this.atPatrolEnd(
                                        this.extraValues[1])) {
                                    this.setAnimFrame(9);

                                    this.extraValues[20] = 1;
                                    this.counter = 0;
                                }
                            } else if (this.animFrame == 9) {
                                // With extraValues[21] set, the unit stays on its post and, after
                                // the completed post animation, waits more than extraValues[10] *
                                // 3 units before playing frame 10. For example, with a value of 45
                                // it waits until counter exceeds 135.
                                if (this.extraValues[21] == 1 && animDone) {
                                    if (this.counter >
                                            (this.extraValues[10] * 3)) {
                                        this.setAnimFrame(10);

                                        this.counter = 0;
                                    }
                                } else if (this.extraValues[21] ==
                                        0) {
                                    // Without extraValues[21], the turn back to walking happens
                                    // only when extraValues[12] is positive, the animation is done
                                    // and counter exceeds 90; the unit flips first so it walks the
                                    // other way.
                                    if (this.extraValues[12] > 0) {
                                        if (animDone) {
                                            if (this.counter > 90) {
                                                this.flip();

                                                this.setAnimFrame(15);
                                                this.extraValues[20] = 0;
                                            }
                                        }
                                    }
                                }
                            } else if (this.animFrame == 10) {
                                if (animDone) {
                                    this.setAnimFrame(9);

                                    this.counter = 0;
                                }
                            }

                            // Except in frame 10, sight and reach are only checked once the
                            // current animation has completed.
                            if (!animDone) {
                                if (this.animFrame != 10) {
                                    break;
                                }
                            }

                            // In frame 10, reacting to sight waits until the counter exceeds 9.
                            // Detection through canReach has no such wait.
                            if (((hasLineOfSight)) && (
                                    this.animFrame != 10 || (this.counter > 9))) {
                                // The first engagement plays frame 32 once and marks
                                // extraValues[7]; every later engagement goes straight to frame 9.
                                // The same choice is repeated for detection without sight.
                                this.faceActor(player);
                                this.setAction(1);
                                if (this.extraValues[7] == 0) {
                                    this.setAnimFrame(0x20);
                                    this.extraValues[7] = 1;
                                } else {
                                    this.setAnimFrame(9);
                                }
                            } else if (detected) {
                                this.faceActor(player);
                                this.setAction(1);
                                if (this.extraValues[7] == 0) {
                                    this.setAnimFrame(0x20);
                                    this.extraValues[7] = 1;
                                } else {
                                    this.setAnimFrame(9);
                                }
                            }
                            break;
                        case 1:

                            // The unit turns toward the player only while isBehind(player) is
                            // false; when it is true, the facing is kept.
                            if (!this.isBehind(player)) {
                                this.faceActor(player);
                            }

                            // Frame 32 and frame 0x0d both move on when complete, to frames 9 and
                            // 14 respectively, which are two of the frames where action 1 makes
                            // its decisions.
                            if (this.animFrame == 32) {
                                if (animDone) {
                                    this.setAnimFrame(9);
                                }
                            }

                            if (this.animFrame == 0x0d) {
                                if (animDone) {
                                    this.setAnimFrame(14);
                                }
                            }

                            // Decisions in action 1 are made only at the end of frames 9, 11 or
                            // 14; any other frame just keeps playing.
                            if (this.animFrame == 9 ||
                                    this.animFrame == 11 ||
                                    this.animFrame == 0x0e) {
                                if (!animDone) {
                                    break;
                                }

                                // On losing sight, frame 14 falls back to frame 9 but stays in
                                // action 1. Other frames return to action 0, either on the post in
                                // frame 9 when extraValues[21] is set or walking in frame 15.
                                if (!hasLineOfSight) {
                                    if (this.animFrame == 14) {
                                        this.setAnimFrame(9);

                                        break;
                                    }

                                    this.setAction(0);

                                    if (this.extraValues[21] > 0) {
                                        this.setAnimFrame(9);

                                        break;
                                    }

                                    this.setAnimFrame(15);
                                } else {
                                    // The spawn call in action 5 happens at most once, because
                                    // action 5 sets extraValues[16] to 1 and nothing shown clears
                                    // it. A zero in extraValues[9] disables it entirely.
                                    if (this.extraValues[9] != 0) {
                                        if (this.extraValues[16] == 0) {
                                            if (hasLineOfSight) {
                                                this.setAction(5);
                                                this.setAnimFrame(12);

                                                break;
                                            }
                                        }
                                    }

                                    // The attack starts once counter reaches extraValues[4] * 3,
                                    // or at once from frame 11. From frame 14, frame 0x14 or 0x15
                                    // is chosen by the findTarget result. Any other frame uses
                                    // 0x12.
                                    if (this.counter >= (this.extraValues[4] * 3) ||
                                            this.animFrame == 11) {
                                        this.setAction(6);

                                        if (this.animFrame == 0x0e) {
                                            this.getBox(1, tmpBoxA);
                                            player.getBox(1, tmpBoxB);

                                            // (top + bottom) << 7 turns a pixel box centre into
                                            // fixed point. For example, a box from y 40 to y 60
                                            // gives 100 << 7 = 12800, which equals 50 << 8, the
                                            // centre 50 in the same scale as posY.
                                            if (this.findTarget(this.posX,
                                                    (tmpBoxA[1] + tmpBoxA[3]) << 7,
                                                    player.posX,
                                                    (tmpBoxB[1] + tmpBoxB[3]) << 7,
                                                    false) == -1) {
                                                this.setAnimFrame(0x14);
                                            } else {
                                                this.setAnimFrame(0x15);
                                            }
                                        } else {
                                            this.setAnimFrame(0x12);
                                        }

                                    }
                                }
                            }
                            break;
                        case 2: {
                            // Retreat action 2 plays frame 16 once, then loops frame 17 until one
                            // of the stop conditions below ends the retreat.
                            if (this.animFrame == 0x10) {
                                if (animDone) {
                                    this.setAnimFrame(0x11);
                                }
                            }

                            boolean outOfBounds;

                            outOfBounds = this.isOutsideSpawnBox();

                            // The unit stops when within 5 px of either view edge, when blocked
                            // ahead, when groundAhead is false, or when outside its spawn box.
                            if (!(this.posX >> 8 > Camera.viewRect[0] + 5 && this.posX >> 8 < Camera.viewRect[2] - 5) ||
                                    this.blockedAhead || !this.groundAhead || (outOfBounds)) {
                                // When stopped, the unit turns back toward the player and resumes
                                // deciding in action 1 from frame 9.
                                this.setAction(1);

                                this.setAnimFrame(9);

                                this.faceActor(player);
                            }

                            break;
                        }
                        case 3:
                            // stunTimer is held at 1 for the whole of action 3 and set back to 0
                            // in the same pass that hands over to action 4.
                            this.stunTimer = 1;

                            if (animDone) {
                                this.setAction(4);
                                this.setAnimOffset(13, 8, -1);
                                this.flip();
                                this.animation.clearFlags(8);

                                this.stunTimer = 0;
                            }
                            break;
                        case 4:
                            // Box 2 is refilled every frame. It counts as empty when its left
                            // equals its right or its top equals its bottom, and castSkill only
                            // fires from a non-empty box during frame 0x14.
                            this.getBox(2, tmpBoxA);

                            if (this.animFrame == 0x14) {
                                if (!((tmpBoxA[0] == tmpBoxA[2]) || (tmpBoxA[1] == tmpBoxA[3]))) {
                                    this.castSkill();
                                }
                            }

                            if (animDone) {
                                // Action 4 runs a chain: frame 0x0d leads to 14, and 14 either
                                // hands back to action 1 when isBehind(player) is false, or fires
                                // frame 0x14 once counter reaches extraValues[5] * 3, for example
                                // 75 with the default of 25.
                                if (this.animFrame == 0x0d) {
                                    this.setAnimFrame(14);
                                } else if (this.animFrame == 14) {
                                    if (!this.isBehind(player)) {
                                        this.setAction(1);
                                        this.setAnimFrame(9);
                                    } else {
                                        if (this.counter >= (this.extraValues[5] * 3)) {
                                            this.setAnimFrame(0x14);
                                        }
                                    }
                                } else if (this.animFrame == 0x14) {
                                    // Clearing flag 4 lets frame 0x14 complete again.
                                    // extraValues[17] counts the plays, and after two the unit
                                    // returns to frame 14 with counter at 0, while extraValues[18]
                                    // counts these bursts.
                                    this.animation.clearFlags(4);

                                    this.extraValues[17]++;

                                    if (this.extraValues[17] >= 2) {
                                        this.setAnimFrame(14);

                                        this.counter = 0;
                                        this.extraValues[17] = 0;
                                        this.extraValues[18]++;
                                    }
                                }
                            }

                            break;
                        case 5:
                            // Once the call animation completes, the unit returns to action 1 and
                            // marks extraValues[16] so that action 5 is not chosen again.
                            if (animDone) {
                                this.setAction(1);
                                this.setAnimFrame(9);

                                this.extraValues[16] = 1;

                                if (this.extraValues[13] == 1) {
                                    // Actors of type extraValues[12] appear at the left view edge
                                    // when extraValues[13] is 1 and at the right edge when
                                    // extraValues[14] is 1. The pixel edge is shifted left by 8 to
                                    // match posX, and the last argument is false for the left edge
                                    // and true for the right.
                                    spawn(this.extraValues[12], Camera.viewRect[0] << 8, this.posY, false);
                                }

                                if (this.extraValues[14] == 1) {
                                    spawn(this.extraValues[12], Camera.viewRect[2] << 8, this.posY, true);
                                }
                            }

                            break;
                        case 6:

                            // Unlike action 4, action 6 calls castSkill on every frame whose box 2
                            // is non-empty, whatever the animFrame.
                            this.getBox(2, tmpBoxA);

                            if (!((tmpBoxA[0] == tmpBoxA[2]) || (tmpBoxA[1] == tmpBoxA[3]))) {
                                this.castSkill();
                            }

                            if (animDone) {
                                this.getBox(1, tmpBoxA);
                                player.getBox(1, tmpBoxB);

                                // tileResult is computed before the frame 0x1d check, but it is
                                // only read when a follow-up frame is chosen after a finished
                                // volley.
                                int tileResult = this.findTarget(this.posX,
                                        (tmpBoxA[1] + tmpBoxA[3]) << 7,
                                        player.posX,
                                        (tmpBoxB[1] + tmpBoxB[3]) << 7,
                                        false);
                                // Frame 0x1d ends with frame 9 while the action stays 6.
                                if (this.animFrame == 0x1d) {
                                    this.setAnimFrame(9);

                                    break;
                                }

                                // Each shot frame plays twice per volley, counted in
                                // extraValues[17]. extraValues[18] counts volleys, and after four
                                // volleys in frame 0x12 the unit plays frame 0x1d and restarts the
                                // volley count.
                                this.animation.clearFlags(4);

                                this.extraValues[17]++;

                                if (this.extraValues[17] >= 2) {
                                    this.extraValues[17] = 0;
                                    this.extraValues[18]++;

                                    if (this.extraValues[18] >= 4) {
                                        if (this.animFrame == 0x12) {
                                            this.setAnimFrame(0x1d);

                                            this.extraValues[18] = 0;

                                            break;
                                        }
                                    }

                                    // After a volley, counter restarts and the unit returns to
                                    // action 1 with a follow-up frame. From frame 18, a findTarget
                                    // result of -1 or a roll of 35 or more gives frame 0x0d,
                                    // otherwise frame 9. Frame 0x15 gives 14 on a roll of 70 or
                                    // more. Frame 0x14 gives 14 only when findTarget returned -1.
                                    this.counter = 0;
                                    this.setAction(1);

                                    if (animFrame == 18) {
                                        if (tileResult == -1) {
                                            this.setAnimFrame(0x0d);
                                        } else if (Geometry.randomInt(0, 100) >= 35) {
                                            this.setAnimFrame(0x0d);
                                        } else
                                            this.setAnimFrame(9);
                                    } else {
                                        if (this.animFrame == 0x15) {
                                            if (Geometry.randomInt(0, 100) >= 70) {
                                                this.setAnimFrame(14);
                                            } else
                                                this.setAnimFrame(9);
                                        } else if (this.animFrame == 0x14) {
                                            if (tileResult == -1) {
                                                this.setAnimFrame(14);
                                            } else
                                                this.setAnimFrame(9);

                                        }
                                    }
                                }
                            }
                            break;
                        case 7:
                            // In the falling frames 4 or 5, a unit fully outside the view, with
                            // zero margins, adds to MainCanvas.stats[2] and is removed.
                            if ((this.animFrame == 4 || this.animFrame == 5) && this.isOffScreen(0, 0)) {
                                MainCanvas.stats[2]++;

                                this.remove(false);
                            }
                            if (animDone) {

                                boolean outOfBounds = this.isOutsideSpawnBox();
                                // Being hit marks the unit as alerted, so later engagements skip
                                // the first-sight frame 32.
                                this.extraValues[7] = 1;

                                // A hit taken during action 4 resumes action 4 at frame 14 rather
                                // than going through the normal recovery choice.
                                if (this.prevAction == 4) {
                                    this.setAction(4);

                                    this.setAnimFrame(0x0e);

                                    break;
                                }

                                // The recovery chain runs frame 2, then 8, then 0x16, and only the
                                // end of a later frame reaches the stand-or-retreat choice.
                                if (animFrame == 2) {
                                    this.setAnimFrame(8);
                                } else if (this.animFrame == 8) {
                                    this.setAnimFrame(0x16);
                                } else if (this.animFrame != 4 && this.animFrame != 5) {
                                    // Java groups this as (roll <= 35 and attributes[1] >= 11 and
                                    // prevAction != 2) or blockedBehind or !groundBehind or
                                    // outOfBounds. When it holds, the unit stands: a further roll
                                    // above 65 attacks in action 6, otherwise it waits in action
                                    // 1. When it fails, the unit retreats in action 2.
                                    if (Geometry.randomInt(0, 100) <= 35 &&
                                            this.attributes[1] >= 11 &&
                                            this.prevAction != 2 ||
                                            this.blockedBehind ||
                                            !this.groundBehind ||
                                            outOfBounds) {
                                        if (Geometry.randomInt(0, 100) > 65) {
                                            this.faceActor(player);

                                            this.setAction(6);

                                            this.setAnimFrame(0x12);
                                        } else {
                                            this.setAction(1);

                                            this.setAnimFrame(9);
                                        }
                                    } else {
                                        this.setAction(2);

                                        this.setAnimFrame(16);

                                        // The retreating unit flips when isBehind(player) is true
                                        // before it walks off.
                                        if (this.isBehind(player))
                                            this.flip();
                                    }
                                } else if (isOffScreen(0, 0)) {
                                    // A unit that finishes frame 4 or 5 while outside the view
                                    // adds to MainCanvas.stats[1] and is removed.
                                    MainCanvas.stats[1]++;

                                    this.remove(false);
                                }

                                // Clears the animation flag 8 raised when the hit was taken.
                                this.animation.clearFlags(8);
                            }

                            break;
                        case 8:
                            if (animDone) {
                                // Death plays two frames, 0x17 then 0x18 or 0x19 then 0x1c;
                                // completing any other frame removes the unit.
                                if (this.animFrame == 0x17) {
                                    this.setAnimFrame(0x18);
                                } else if (this.animFrame == 0x19) {
                                    this.setAnimFrame(0x1c);
                                } else {
                                    this.remove(false);
                                }
                            }
                            break;
                        case 9:
                            // Action 9 is a one-frame redirect back to idle on the post frame.
                            this.setAction(0);
                            this.setAnimFrame(9);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 42: {
                // The setup for category 42 always ends in action 9. There is no off-screen
                // removal for this category, and units with a negative actorId get no starting
                // frame of their own.
                if (this.hasFlag(1074266112)) {
                    if (this.actorId >= 0) {
                        this.attributes[1] = this.attributes[2] = this.getAttribute(16400);
                        this.extraValues[2] = this.attributes[5] = this.getAttribute(16402);

                        this.extraValues[1] = this.getAttribute(16401);
                        this.extraValues[3] = this.getAttribute(16403);
                        this.extraValues[4] = this.getAttribute(16404);
                        this.extraValues[5] = this.getAttribute(16405);
                        this.extraValues[6] = this.getAttribute(16406);
                    } else {
                        // Defaults: a 50 px sight and patrol range, a melee reach of 30 in
                        // extraValues[3], a 30 delay giving a ranged threshold of 90, and a 25
                        // delay giving a melee threshold of 75.
                        this.extraValues[1] = 0x32;

                        this.extraValues[3] = 0x1e;
                        this.extraValues[4] = 0x1e;
                        this.extraValues[5] = 0x19;

                        this.attributes[1] = 0x1e;

                        this.setAction(9);
                    }

                    this.setAnimation(CombatUnit.animationSets[0]);
                    this.fall();
                    this.setAction(9);
                    this.clearFlags(1074266112);

                    break;
                }

                if ((this.hasFlag(-2147483640))) {
                    Actor targetActor;

                    targetActor = MainCanvas.player;

                    // With attributes[1] at zero or below, the damage flag leads to death action
                    // 16 with frame 0x12 or 0x14 chosen by isBehind. Otherwise it leads to hurt
                    // action 15 with animation flag 8 raised.
                    if (this.hasFlag(1074790400)) {
                        this.clearFlags(1074790400);

                        if (this.attributes[1] <= 0) {
                            this.setAction(0x10);
                            if (this.isBehind(targetActor)) {
                                this.setAnimFrame(0x12);
                            } else {
                                this.setAnimFrame(0x14);
                            }
                        } else {
                            this.setAction(0x0f);
                            this.animation.setFlags(8);

                            if (this.animFrame == 4) {
                                this.moveFlags &= 0xfeffffff;
                            }
                        }
                    }

                    this.moveWithCollision();

                    // When groundBelow and ladderBelow are both false and the unit is not
                    // already in frame 4 or 5, it is forced into action 15, frame 5, and the
                    // 0x01000000 move bit is cleared.
                    if (!this.groundBelow) {
                        if (!this.ladderBelow) {
                            if (!(this.animFrame == 4 || this.animFrame == 5)) {
                                this.setAction(0x0f);
                                this.setAnimFrame(5);

                                this.moveFlags &= 0xfeffffff;
                            }
                        }
                    }

                    boolean hasLineOfSight;
                    boolean detected;
                    boolean animDone;

                    // Here counter advances before sight is tested; the result is the same because
                    // canSeeTarget does not read counter.
                    this.counter += this.getFrameStep();

                    // As in category 41, sight looks backward while in frame 10, over
                    // extraValues[1] px and three tiles vertically.
                    hasLineOfSight = this.canSeeTarget(this.animFrame == 10 ? -this.getFacing() : this.getFacing(), (this.extraValues[1]), 3 * TileMap.tileSize);

                    detected = this.canReach(targetActor);

                    animDone = this.animation.hasFlags(4);

                    if (this.attributes[1] > 0) {
                        this.registerAsTarget();
                    }

                    switch (this.action) {
                        case 9:
                            // After frame 0x19 completes, the unit marks itself alerted and
                            // separates from any overlapping unit with class flag 32 found on its
                            // right.
                            if (this.animFrame == 0x19 && animDone) {
                                this.setAction(9);
                                this.setAnimFrame(9);

                                this.faceActor(targetActor);
                                this.extraValues[7] = 1;

                                Actor otherActor;

                                otherActor = this.findNearbyUnit(0, -1);

                                if (otherActor != null) {
                                    // When neither side is blocked, this unit steps beside the
                                    // other one; otherwise the other unit is moved beside this
                                    // one.
                                    if (!this.blockedBehind &&
                                            !this.blockedAhead) {
                                        this.posX = this.xBeside(otherActor);
                                    } else {
                                        otherActor.posX = this.xBeside(this);
                                    }
                                }

                                break;
                            }

                            // Frame 0xc is the walking frame: when the patrol ends, the unit stops
                            // in frame 9, records the stop in extraValues[12] and restarts
                            // counter, then turns and walks back once counter reaches 90 after the
                            // animation completes.
                            if (this.animFrame == 0xc) {
                                if (this.atPatrolEnd(
                                        this.extraValues[1])) {
                                    this.setAnimFrame(9);

                                    this.extraValues[12] = 1;
                                    this.counter = 0;
                                }
                            } else if (this.animFrame == 9) {
                                if (this.extraValues[12] > 0) {
                                    if (animDone) {
                                        if (this.counter >= 90) {
                                            this.flip();

                                            this.setAnimFrame(0xc);
                                            this.extraValues[12] = 0;
                                        }
                                    }
                                }
                            }

                            // The grouping is !animDone || (!detected && (!hasLineOfSight ||
                            // frame 10)). Detection alone is enough to engage, even without sight.
                            if (!animDone || !detected && (!hasLineOfSight || this.animFrame == 10)) {
                                break;
                            }

                            this.faceActor(targetActor);
                            this.setAction(0xa);

                            // Within melee reach, counter is preset to extraValues[5] * 3 so that
                            // action 10 can strike on its first decision. Out of reach, an already
                            // alerted unit waits with counter preset to extraValues[4] * 3 / 2,
                            // for example 45 of the 90 needed. Otherwise it plays the alert frame
                            // 0x1a once.
                            if (this.canAttackFrom(this.extraValues[3], false)) {
                                this.setAnimFrame(9);

                                this.counter = (this.extraValues[5] * 3);
                                this.extraValues[7] = 1;
                            } else {
                                if (this.extraValues[7] != 0) {
                                    this.setAnimFrame(9);

                                    this.counter = ((this.extraValues[4] * 3) / 2);
                                    break;
                                }

                                this.setAnimFrame(0x1a);
                                this.extraValues[7] = 1;
                            }
                            break;
                        case 10:
                            if (!this.isBehind(targetActor)) {
                                this.faceActor(targetActor);
                            }

                            // Frame 0x1a leads to frame 11, and the end of frame 11 skips both
                            // counter waits below.
                            if (this.animFrame == 0x1a) {
                                if (animDone) {
                                    this.setAnimFrame(11);
                                }
                            } else {
                                if (this.animFrame == 0x0b || this.animFrame == 9) {
                                    if (!animDone) {
                                        break;
                                    }

                                    // Clearing flag 4 keeps frames 9 and 11 from counting as done
                                    // again until they have played through once more.
                                    this.animation.clearFlags(4);

                                    if (!hasLineOfSight) {
                                        // On losing sight, the unit returns to idle action 9,
                                        // standing in frame 9 when extraValues[11] is positive and
                                        // walking in frame 0xc otherwise.
                                        this.setAction(9);

                                        if (this.extraValues[0xb] > 0) {
                                            this.setAnimFrame(9);

                                            break;
                                        }

                                        this.setAnimFrame(0xc);
                                    } else {
                                        if (!this.canAttackFrom(this.extraValues[3],
                                                false)) {
                                            boolean outOfBounds = this.isOutsideSpawnBox();

                                            // extraValues[10] counts finished ranged volleys from
                                            // action 14. From the second volley on, a roll above
                                            // 55 with the player at least 0x3c00 away charges:
                                            // 0x3c00 is 60 << 8, so 60 px. The charge also needs
                                            // the unit to be inside its spawn box, unblocked ahead
                                            // and with ground ahead.
                                            if (this.extraValues[10] >= 2) {
                                                if (Geometry.randomInt(0, 100) > 55) {
                                                    if (Math.abs(targetActor.posX - this.posX) >= 0x3c00) {
                                                        if (!(outOfBounds)) {
                                                            if (!this.blockedAhead) {
                                                                if (this.groundAhead) {
                                                                    this.setAction(12);

                                                                    this.setAnimFrame(13);

                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // The ranged shot waits until counter reaches
                                            // extraValues[4] * 3 unless the decision comes from
                                            // frame 11, then plays frame 15 or 17 on an even split
                                            // of the roll at 50.
                                            if (!(this.animFrame == 0x0b)) {
                                                if (this.counter < ((this.extraValues[4] * 3))) {
                                                    break;
                                                }
                                            }

                                            this.setAction(14);

                                            if (Geometry.randomInt(0, 100) > 50) {
                                                this.setAnimFrame(15);
                                            } else {
                                                this.setAnimFrame(17);
                                            }
                                        } else {
                                            // Within reach, the melee strike in action 13 waits
                                            // for extraValues[5] * 3 unless the decision comes
                                            // from frame 11.
                                            if (this.animFrame != 0x0b) {
                                                if (this.counter < (this.extraValues[5] * 3)) {
                                                    break;
                                                }
                                            }

                                            this.setAction(13);
                                            this.setAnimFrame(16);
                                        }
                                    }
                                }
                            }

                            break;
                        case 11:
                            // The walk back ends within extraValues[1] px of prevPosX. The shift
                            // turns pixels into the fixed-point scale, so the default of 50 allows
                            // 12800. stunTimer returns to 0, undoing the 1000 set when the charge
                            // stopped.
                            if (Math.abs(this.prevPosX - this.posX) <= (this.extraValues[1] << 8)) {
                                this.setAction(9);

                                if (this.extraValues[11] > 0) {
                                    this.setAnimFrame(9);
                                } else {
                                    this.setAnimFrame(0xc);
                                }

                                this.stunTimer = 0;
                            }

                            break;
                        case 12: {
                            // The charge calls castSkill whenever box 2 is non-empty.
                            this.getBox(2, tmpBoxA);

                            if (!((tmpBoxA[0] == tmpBoxA[2]) || (tmpBoxA[1] == tmpBoxA[3]))) {
                                this.castSkill();
                            }

                            boolean outOfBounds;

                            outOfBounds = this.isOutsideSpawnBox();

                            // A charge that leaves its box, is blocked or runs out of ground
                            // either returns to action 10 when the player is still seen, or starts
                            // walking back in action 11.
                            if ((outOfBounds) || this.blockedAhead || !this.groundAhead) {
                                if (hasLineOfSight) {
                                    this.setAction(0xa);
                                    this.setAnimFrame(9);

                                    break;
                                }

                                this.setAction(0xb);

                                this.setAnimFrame(0xc);

                                // The product is negative when prevPosX lies opposite to the
                                // current facing. For example, facing +1 at posX 200 with prevPosX
                                // 100 gives (100 - 200) * 1 < 0, so the unit flips to face its
                                // earlier position.
                                if (((this.prevPosX - this.posX) * this.getFacing()) < 0) {
                                    this.flip();
                                }

                                this.stunTimer = 0x3e8;
                                break;
                            }

                            // Mid-charge, losing sight ends the charge in idle action 9, and
                            // reaching melee range switches to action 10 with the melee wait
                            // already met.
                            if (!hasLineOfSight) {
                                this.setAction(9);

                                if (this.extraValues[11] > 0) {
                                    this.setAnimFrame(9);
                                } else {
                                    this.setAnimFrame(0xc);
                                }
                            } else {
                                if (this.canAttackFrom(this.extraValues[3], false)) {
                                    this.setAction(10);
                                    this.setAnimFrame(9);

                                    this.counter = (this.extraValues[5] * 3);
                                }
                            }

                            break;
                        }
                        case 13:
                            // The contact check runs on every frame of the melee animation, not
                            // only when it completes.
                            this.checkPlayerContact();

                            if (animDone) {
                                this.setAction(10);
                                this.setAnimFrame(9);
                            }
                            break;
                        case 14:
                            // The ranged animation fires through castSkill on any frame with a
                            // non-empty box 2.
                            this.getBox(2, tmpBoxA);

                            if (!(tmpBoxA[0] == tmpBoxA[2] || tmpBoxA[1] == tmpBoxA[3])) {
                                this.castSkill();
                            }

                            if (animDone) {
                                this.animation.clearFlags(4);

                                // extraValues[9] counts plays of the shot animation; every second
                                // play finishes a volley, adds to extraValues[10] and returns to
                                // action 10.
                                this.extraValues[9]++;

                                if (this.extraValues[9] >= 2) {
                                    this.extraValues[9] = 0;
                                    this.extraValues[10]++;

                                    this.setAction(10);

                                    this.setAnimFrame(9);
                                }
                            }

                            break;
                        case 15:
                            // In frames 4 or 5, this hurt action removes a unit once it is fully
                            // outside the view, without touching MainCanvas.stats.
                            if ((this.animFrame == 4) || (this.animFrame == 5)) {
                                if (isOffScreen(0, 0)) {
                                    this.remove(false);
                                }
                            }

                            if (animDone) {
                                this.extraValues[7] = 1;

                                // Recovery runs frame 2, then 8, then 14. The end of frame 14
                                // makes the choice below, and the end of frames 4 or 5 removes the
                                // unit if it is outside the view, counting it in
                                // MainCanvas.stats[1].
                                if (this.animFrame == 2) {
                                    this.setAnimFrame(8);
                                } else if (this.animFrame == 8) {
                                    this.setAnimFrame(14);
                                } else {
                                    if (this.animFrame == 4 || this.animFrame == 5) {
                                        if (isOffScreen(0, 0)) {
                                            MainCanvas.stats[1]++;

                                            this.remove(false);
                                        }
                                    } else {
                                        // After recovery, a roll above 40 returns to action 10
                                        // without facing the player. Otherwise the unit faces the
                                        // player and strikes in melee with half the usual wait
                                        // when in reach, or shoots.
                                        if (Geometry.randomInt(0, 100) > 40) {
                                            this.setAction(10);

                                            this.setAnimFrame(9);
                                        } else {
                                            this.faceActor(targetActor);

                                            if (this.canAttackFrom(this.extraValues[3],
                                                    false)) {
                                                this.setAction(13);

                                                this.setAnimFrame(0x10);

                                                this.counter = ((this.extraValues[5] * 3) / 2);
                                            } else {
                                                this.setAction(14);

                                                if (Geometry.randomInt(0, 100) > 50) {
                                                    this.setAnimFrame(15);
                                                } else {
                                                    this.setAnimFrame(17);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Clears the animation flag 8 raised when the hit was taken.
                                this.animation.clearFlags(8);
                            }

                            break;
                        case 16:
                            if (animDone) {
                                // Death plays frame 0x12 then 19, or 0x14 then 23; completing any
                                // other frame removes the unit.
                                if (this.animFrame == 0x12) {
                                    this.setAnimFrame(19);
                                } else {
                                    if (this.animFrame == 0x14) {
                                        this.setAnimFrame(23);
                                    } else {
                                        this.remove(false);
                                    }
                                }
                            }
                            break;
                        case 18:
                            // Action 18 redirects to idle action 9 in frame 9 on the next pass.
                            this.setAction(9);

                            this.setAnimFrame(9);
                            break;
                        default:
                            break;
                    }
                }

                break;
            }
            case 43: {
                // The setup for category 43 always ends in action 9. Starting in frame 9 sets
                // extraValues[11], so the unit begins as though it had just reached a patrol end.
                if (this.hasFlag(1074266112)) {
                    if (this.actorId >= 0) {
                        this.attributes[1] = this.attributes[2] = this.getAttribute(16400);
                        this.extraValues[2] = this.attributes[5] = this.getAttribute(16402);

                        this.extraValues[1] = this.getAttribute(16401);
                        this.extraValues[3] = this.getAttribute(16403);
                        this.extraValues[4] = this.getAttribute(16404);
                        this.extraValues[5] = this.getAttribute(16405);
                        this.extraValues[6] = this.getAttribute(16406);

                        if (this.animFrame == 9) {
                            this.extraValues[0xb] = 1;
                        }
                    } else {
                        this.extraValues[1] = 0x32;
                        this.extraValues[3] = 0x1e;
                        this.extraValues[4] = 0x1e;
                        this.extraValues[5] = 0x19;
                        this.attributes[1] = 0x1e;

                        this.setAction(9);
                    }

                    this.setAnimation(CombatUnit.animationSets[2]);
                    this.fall();
                    this.setAction(9);
                    this.clearFlags(1074266112);
                    break;
                }

                if (this.actorId < 0 &&
                        this.isOffScreen(0x96, 0x64)) {
                    this.remove(false);

                    break;
                }

                if (this.hasFlag(-2147483640)) {
                    boolean hasLineOfSight;
                    boolean detected;
                    boolean animDone;
                    Actor player;

                    if ((this.hasFlag(1074790400))) {
                        this.clearFlags(1074790400);

                        // A hit during jump action 15 first calls fall.
                        if (this.action == 15) {
                            this.fall();
                        }

                        // On death the horizontal speed is reversed when isBehind(player) is
                        // false, then death action 17 plays from frame 0x14. A surviving hit
                        // enters action 16 with animation flag 8 raised.
                        if (this.attributes[1] <= 0) {
                            this.setAction(0x11);
                            this.setAnimFrame(0x14);

                            if (!this.isBehind(MainCanvas.player)) {
                                this.velX = -this.velX;
                            }
                        } else {
                            this.animation.setFlags(8);

                            if (this.animFrame == 4) {
                                this.moveFlags &= 0xfeffffff;
                            }

                            this.setAction(0x10);
                        }
                    }

                    this.moveWithCollision();

                    this.counter += this.getFrameStep();

                    // Unlike categories 41 and 42, sight here always looks along the current
                    // facing, over extraValues[1] px and three tiles vertically.
                    hasLineOfSight = this.canSeeTarget(this.getFacing(), (this.extraValues[1]), 3 * TileMap.tileSize);

                    player = MainCanvas.player;

                    detected = this.canReach(player);

                    animDone = this.animation.hasFlags(4);

                    if (this.attributes[1] > 0) {
                        this.registerAsTarget();
                    }

                    switch (this.action) {
                        case 9:
                            // In idle action 9, every step, including engagement, waits for the
                            // current animation to complete.
                            if (animDone) {
                                // Frame 0xc is the walking frame: at the patrol end, the unit
                                // stops in frame 9 with extraValues[11] set and counter at 0, then
                                // flips and walks again once counter reaches 90.
                                if (this.animFrame == 0xc) {
                                    if (this.atPatrolEnd(
                                            this.extraValues[1])) {
                                        this.setAnimFrame(9);

                                        this.extraValues[0xb] = 1;
                                        this.counter = 0;
                                    }
                                } else {
                                    if (this.animFrame == 9) {
                                        if (this.extraValues[0xb] > 0) {
                                            if (animDone) {
                                                if (this.counter >= 90) {
                                                    this.flip();

                                                    this.setAnimFrame(0xc);

                                                    this.extraValues[0xb] = 0;
                                                }
                                            }
                                        }
                                    }
                                }

                                // Detection is tested before sight and engages even from frame 10.
                                // Sight alone engages only outside frame 10.
                                if (detected) {

                                    this.faceActor(player);
                                    this.setAction(0xa);

                                    // Within melee reach, counter is preset to extraValues[5] * 3
                                    // so action 10 can strike at once. Otherwise the first
                                    // engagement plays frame 0x19 once, and later ones go straight
                                    // to frame 9.
                                    if (this.canAttackFrom(this.extraValues[3],
                                            false)) {
                                        this.setAnimFrame(9);

                                        this.counter = (this.extraValues[5] * 3);
                                        this.extraValues[7] = 1;
                                        break;
                                    }

                                    if (this.extraValues[7] == 0) {
                                        this.setAnimFrame(0x19);
                                        this.extraValues[7] = 1;
                                    } else {
                                        this.setAnimFrame(9);
                                    }
                                } else {
                                    if (hasLineOfSight &&
                                            this.animFrame != 10) {

                                        this.faceActor(player);

                                        this.setAction(0xa);

                                        if (this.canAttackFrom(this.extraValues[3],
                                                false)) {
                                            this.setAnimFrame(9);

                                            this.counter = (this.extraValues[5] * 3);
                                            this.extraValues[7] = 1;
                                        } else {
                                            if (this.extraValues[7] == 0) {
                                                this.setAnimFrame(0x19);

                                                this.extraValues[7] = 1;
                                            } else {
                                                this.setAnimFrame(9);
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case 10:

                            if (!this.isBehind(player)) {
                                this.faceActor(player);
                            }

                            // After the alert frame 0x19, counter is preset to extraValues[4] * 3,
                            // so the first ranged shot needs no further wait.
                            if (this.animFrame == 0x19) {
                                if (animDone) {
                                    this.setAnimFrame(9);

                                    this.counter = (this.extraValues[4] * 3);
                                }
                            } else {
                                if (this.animFrame == 0x0b || this.animFrame == 9) {
                                    if (!animDone) {
                                        break;
                                    }

                                    this.animation.clearFlags(4);

                                    // On losing sight, the unit returns to idle action 9, standing
                                    // in frame 9 when extraValues[10] is positive and walking in
                                    // frame 0xc otherwise.
                                    if (!hasLineOfSight) {
                                        this.setAction(9);

                                        if (this.extraValues[0xa] > 0) {
                                            this.setAnimFrame(9);

                                            break;
                                        }

                                        this.setAnimFrame(0xc);
                                    } else {
                                        if (!this.canAttackFrom(this.extraValues[3],
                                                false)) {
                                            boolean outOfBounds = this.isOutsideSpawnBox();

                                            // extraValues[9] counts shots from action 14. From the
                                            // second shot on, a charge needs a roll above 30 or a
                                            // gap of at least 0x5a00, which is 90 px. It also
                                            // needs a gap of at least 0x2800, 40 px, and the usual
                                            // box, blocking and ground tests. A charge resets the
                                            // shot count.
                                            if (this.extraValues[9] >= 2) {
                                                if (Geometry.randomInt(0, 100) > 30 ||
                                                        Math.abs(player.posX - this.posX) >= 0x5a00) {
                                                    if (Math.abs(player.posX - this.posX) >= 0x2800)
                                                        if (!(outOfBounds)) {
                                                            if (!this.blockedAhead) {
                                                                if (this.groundAhead) {
                                                                    this.setAction(0xc);

                                                                    this.setAnimFrame(0xd);

                                                                    this.extraValues[9] = 0;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                }
                                            }
                                            // Outside frame 11, the ranged shot waits until
                                            // counter reaches extraValues[4] * 3, then plays frame
                                            // 0x11 in action 14.
                                            if (this.animFrame != 0x0b) {
                                                if (this.counter < (this.extraValues[4] * 3)) {
                                                    break;
                                                }
                                            }

                                            this.setAction(0xe);
                                            this.setAnimFrame(0x11);
                                        } else {
                                            // Within reach, the melee strike waits for
                                            // extraValues[5] * 3 unless the decision comes from
                                            // frame 11, then plays frame 0x12 in action 13.
                                            if (this.animFrame != 0x0b) {
                                                if (this.counter < (this.extraValues[5] * 3)) {
                                                    break;
                                                }
                                            }

                                            this.setAction(13);
                                            this.setAnimFrame(0x12);
                                        }
                                    }
                                }
                            }

                            break;
                        case 12: {
                            boolean outOfBounds;

                            outOfBounds = this.isOutsideSpawnBox();

                            // A stopped charge either returns to action 10 while the player is
                            // seen, or walks back in action 0x14, turning toward prevPosX by the
                            // same sign test as category 42 and setting stunTimer to 1000.
                            if ((outOfBounds) || this.blockedAhead || !this.groundAhead) {
                                if (hasLineOfSight) {
                                    this.setAction(0xa);
                                    this.setAnimFrame(9);

                                    break;
                                }

                                this.setAction(0x14);
                                this.setAnimFrame(0xc);

                                if (((this.prevPosX - this.posX) * this.getFacing()) < 0) {
                                    this.flip();
                                }

                                this.stunTimer = 0x3e8;
                            } else {
                                if (hasLineOfSight) {
                                    if (this.canAttackFrom(this.extraValues[3], false)) {
                                        this.setAction(10);
                                        this.setAnimFrame(9);

                                        this.counter = (this.extraValues[5] * 3);
                                    } else {
                                        // While charging in sight but out of melee reach, the unit
                                        // jumps in action 15 once the player is within 0x3200,
                                        // that is 50 px.
                                        if (Math.abs(player.posX - this.posX) < 0x3200 &&
                                                hasLineOfSight) {
                                            this.setAction(0xf);
                                            this.setAnimFrame(0xe);
                                        }
                                    }
                                } else {
                                    // Losing sight mid-charge returns to idle, standing in frame 9
                                    // when extraValues[10] is positive and walking in frame 0xc
                                    // otherwise.
                                    this.setAction(9);

                                    if (this.extraValues[0xa] > 0) {
                                        this.setAnimFrame(9);
                                    } else
                                        this.setAnimFrame(0xc);

                                }
                            }
                            break;
                        }
                        case 13:
                            // The contact check runs on every frame of the melee animation.
                            this.checkPlayerContact();

                            if (animDone) {
                                this.setAction(10);

                                this.setAnimFrame(9);
                            }

                            break;
                        case 14:
                            // The shot fires through castSkill on any frame with a non-empty box
                            // 2.
                            this.getBox(2, tmpBoxA);

                            if (!((tmpBoxA[0] == tmpBoxA[2]) || (tmpBoxA[1] == tmpBoxA[3]))) {
                                this.castSkill();
                            }

                            if (animDone) {
                                // Each completed shot returns to action 10 and adds one to
                                // extraValues[9], which the charge test in action 10 reads.
                                this.animation.clearFlags(4);

                                this.setAction(0xa);

                                this.setAnimFrame(9);

                                this.extraValues[9]++;

                            }

                            break;
                        case 15:
                            // The jump runs frame 14, then airborne frame 15, where contact is
                            // checked each pass, then landing frame 16, which returns to action 10
                            // when it completes.
                            if (this.animFrame == 14) {
                                if (animDone) {
                                    this.setAnimFrame(15);
                                }
                            } else {
                                if (this.animFrame == 15) {
                                    this.checkPlayerContact();

                                    // Frame 15 moves on to frame 16 only while groundBelow is
                                    // set and velY is positive.
                                    if (this.groundBelow && this.velY > 0) {
                                        this.setAnimFrame(16);
                                    }
                                } else {
                                    if (this.animFrame == 16 && animDone) {
                                        this.setAction(10);
                                        this.setAnimFrame(9);
                                    }
                                }
                            }
                            break;
                        case 16:
                            // In frames 4 or 5, a unit fully outside the view adds to
                            // MainCanvas.stats[2] and is removed.
                            if ((this.animFrame == 4) || (this.animFrame == 5)) {
                                if (isOffScreen(0, 0)) {
                                    MainCanvas.stats[2]++;

                                    this.remove(false);
                                }
                            }

                            if (animDone) {
                                // Being hit marks the unit as alerted, so later engagements skip
                                // the alert frame 0x19.
                                this.extraValues[7] = 1;

                                // Recovery runs frame 2, then 8, then 19. The end of frames 4 or 5
                                // removes the unit only if it is outside the view, counting it in
                                // MainCanvas.stats[1].
                                if (this.animFrame == 2) {
                                    this.setAnimFrame(8);
                                } else {
                                    if (this.animFrame == 8) {
                                        this.setAnimFrame(19);
                                    } else {
                                        if (this.animFrame == 4 || this.animFrame == 5) {
                                            if (isOffScreen(0, 0)) {
                                                MainCanvas.stats[1]++;

                                                this.remove(false);
                                            }
                                        } else {
                                            // After recovery, a roll above 45 returns to action
                                            // 10. Otherwise the unit strikes when canAttackFrom,
                                            // with its side test on, allows it. If not, a roll
                                            // above 60 faces the player and shoots; any other roll
                                            // charges.
                                            if (Geometry.randomInt(0, 100) > 45) {
                                                this.setAction(10);

                                                this.setAnimFrame(9);
                                            } else {
                                                if (this.canAttackFrom(this.extraValues[3],
                                                        true)) {
                                                    this.setAction(13);

                                                    this.setAnimFrame(0x12);
                                                } else {
                                                    if (Geometry.randomInt(0, 100) > 60) {
                                                        this.faceActor(player);

                                                        this.setAction(0xe);

                                                        this.setAnimFrame(0x11);
                                                    } else {
                                                        this.setAction(0xc);

                                                        this.setAnimFrame(0xd);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Clears the animation flag 8 raised when the hit was taken.
                                this.animation.clearFlags(8);
                            }
                            break;
                        case 17:
                            if (animDone) {
                                // Death plays frame 0x14 then 21; completing any other frame
                                // removes the unit.
                                if (this.animFrame == 0x14) {
                                    this.setAnimFrame(21);
                                } else {
                                    this.remove(false);
                                }
                            }
                            break;
                        case 18:
                            // Action 18 redirects to idle action 9 in frame 9.
                            this.setAction(9);

                            this.setAnimFrame(9);
                            break;
                        case 0x14:
                            // The walk back ends within extraValues[1] px of prevPosX, compared in
                            // the fixed-point scale, and stunTimer returns to 0 from the 1000 set
                            // when the charge stopped.
                            if (Math.abs(this.prevPosX - this.posX) <= (this.extraValues[1] << 8)) {
                                this.setAction(9);

                                if (this.extraValues[0xa] > 0) {
                                    this.setAnimFrame(9);
                                } else {
                                    this.setAnimFrame(0xc);
                                }
                                this.stunTimer = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 44: {
                // The setup for category 44 never calls setAnimation. extraValues[6] reads key
                // 16407 and extraValues[9] reads key 16406. Starting in frame 10 sets
                // extraValues[10], which keeps the unit standing in frame 10 instead of
                // patrolling.
                if (this.hasFlag(1074266112)) {
                    if (this.actorId >= 0) {
                        this.attributes[1] = this.attributes[2] = this.getAttribute(16400);
                        this.extraValues[2] = this.attributes[5] = this.getAttribute(16402);

                        this.extraValues[1] = this.getAttribute(16401);
                        this.extraValues[3] = this.getAttribute(16403);
                        this.extraValues[4] = this.getAttribute(16404);
                        this.extraValues[5] = this.getAttribute(16405);
                        this.extraValues[6] = this.getAttribute(16407);
                        this.extraValues[9] = this.getAttribute(16406);

                        if (this.animFrame == 10) {
                            this.extraValues[10] = 1;
                        }
                    } else {
                        // Defaults include extraValues[9] = 70, the time limit of rush action 11,
                        // and extraValues[7] = 1, which makes the unit count as already alerted so
                        // that it never plays frame 0x16.
                        this.extraValues[1] = 0x32;
                        this.extraValues[2] = 0xa;
                        this.extraValues[3] = 0x1e;
                        this.extraValues[4] = 0x1e;
                        this.extraValues[5] = 0x19;
                        this.extraValues[9] = 0x46;
                        this.attributes[1] = 0x1e;

                        this.setAnimFrame(0xc);

                        this.extraValues[7] = 1;
                    }

                    this.fall();
                    this.setAction(9);
                    this.clearFlags(1074266112);

                    break;
                }

                if (this.actorId < 0 &&
                        this.isOffScreen(0x96, 0x64)) {
                    this.remove(false);

                    break;
                }

                if (this.hasFlag(-2147483640)) {
                    Player2 player;

                    if ((this.hasFlag(1074790400))) {
                        this.clearFlags(1074790400);

                        // A killing hit plays sound 6 and spawns an actor of type
                        // getAttribute(16399) at the unit's own position, with the same flipped
                        // flag tested by -2147483647. The spawned actor gets frame 0x1f and a copy
                        // of extraValues[2].
                        if (this.attributes[1] <= 0) {
                            this.setAction(0xd);
                            this.setAnimFrame(0x10);

                            this.getBox(2, tmpBoxA);
                            SoundPlayer.playSound(6, 1);

                            Actor spawned = spawn(this.getAttribute(16399), this.posX, this.posY, this.hasFlag(-2147483647));
                            spawned.setAnimFrame(0x1f);
                            spawned.extraValues[2] = this.extraValues[2];
                        } else {
                            // A surviving hit turns the unit toward the player and enters hurt
                            // action 12 with animation flag 8 raised.
                            this.faceActor(MainCanvas.player);
                            this.setAction(0xc);
                            this.animation.setFlags(8);

                            if (this.animFrame == 4) {
                                this.moveFlags &= 0xfeffffff;
                            }
                        }
                    }

                    this.moveWithCollision();

                    // Without ground, ladder or hiding spot below, and outside frames 4 and 5, the
                    // unit is put into hurt action 12 at frame 5 and bit 24 of moveFlags is
                    // cleared.
                    if (!this.groundBelow && !this.ladderBelow &&
                            !this.ladderBelow &&
                            !this.hidingSpotNear) {
                        if (!(this.animFrame == 4 || this.animFrame == 5)) {
                            this.setAction(0xc);
                            this.setAnimFrame(5);

                            this.moveFlags &= 0xfeffffff;
                        }
                    }

                    boolean hasLineOfSight;
                    boolean detected;
                    boolean animDone;

                    this.counter += this.getFrameStep();

                    // Sight here always looks along the current facing, over extraValues[1] px and
                    // three tiles vertically.
                    hasLineOfSight = this.canSeeTarget(this.getFacing(), (this.extraValues[1]), 3 * TileMap.tileSize);

                    player = MainCanvas.player;

                    detected = this.canReach(player);

                    animDone = this.animation.hasFlags(4);

                    if (this.attributes[1] > 0) {
                        this.registerAsTarget();
                    }

                    switch (this.action) {
                        case 9:
                            // The patrol end is checked on every frame of walking frame 12, not
                            // only after it completes, and stops the unit in frame 10 with
                            // extraValues[11] set and counter at 0.
                            if (this.animFrame == 12 && this.atPatrolEnd(
                                    this.extraValues[1])) {
                                this.setAnimFrame(10);

                                this.extraValues[11] = 1;
                                this.counter = 0;
                            }

                            if (animDone) {
                                // A stationary unit, marked by extraValues[10], keeps replaying
                                // frame 10 by clearing flag 4, and switches to frame 11 on a roll
                                // above 85; frame 11 returns to 10 when it completes. A patrolling
                                // unit turns and walks again once counter reaches 90.
                                if (this.animFrame == 10) {
                                    if (this.extraValues[10] > 0) {
                                        this.animation.clearFlags(4);

                                        if (Geometry.randomInt(0, 100) > 85) {
                                            this.setAnimFrame(11);
                                        }
                                    } else {
                                        if (this.extraValues[11] > 0) {
                                            if (animDone) {
                                                if (this.counter >= 90) {
                                                    this.flip();

                                                    this.setAnimFrame(0xc);
                                                    this.extraValues[11] = 0;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (this.animFrame == 11) {
                                        this.setAnimFrame(10);
                                    }
                                }

                                // The end of frame 0x15 settles the unit in frame 10 facing the
                                // player, marks it alerted, and separates it from an overlapping
                                // unit with class flag 32 found on its right, as in category 42.
                                if (this.animFrame == 0x15) {
                                    this.setAction(9);

                                    this.setAnimFrame(10);

                                    this.faceActor(player);
                                    this.extraValues[7] = 1;

                                    Actor otherActor;

                                    otherActor = this.findNearbyUnit(0, -1);

                                    if (otherActor != null) {
                                        if (!this.blockedBehind &&
                                                !this.blockedAhead) {
                                            this.posX = this.xBeside(otherActor);
                                        } else {
                                            otherActor.posX = this.xBeside(this);
                                        }
                                    }
                                } else {
                                    // Either detection or sight engages: the unit faces the player
                                    // and enters action 10, skipping the alert frame 0x16 once it
                                    // has been alerted.
                                    if (!detected &&
                                            !hasLineOfSight) {
                                        break;
                                    }

                                    this.faceActor(player);
                                    this.setAction(10);

                                    if (this.extraValues[7] != 0) {
                                        this.setAnimFrame(10);

                                        break;
                                    }

                                    this.setAnimFrame(0x16);
                                    this.extraValues[7] = 1;
                                }
                            }

                            break;
                        case 10:
                            if (!this.isBehind(player)) {
                                this.faceActor(player);
                            }

                            // Action 10 runs frame 0x16 or 10, then 14, and the end of frame 14
                            // starts rush action 11 in frame 13.
                            if (animDone) {
                                if (this.animFrame == 0x16) {
                                    this.setAnimFrame(14);
                                } else if (this.animFrame == 10) {
                                    this.setAnimFrame(14);
                                } else if (this.animFrame == 14) {
                                    this.setAction(0xb);

                                    this.setAnimFrame(13);
                                }
                            }

                            break;
                        case 11: {
                            boolean outOfBounds;

                            outOfBounds = this.isOutsideSpawnBox();

                            // Action 11 persists only while the unit is inside its spawn box, not
                            // blocked ahead, has groundAhead set, and is still undetected. The
                            // counter must also stay below extraValues[9] * 3, which is 210 with
                            // the default 70. Breaking any of these ends it.
                            if (!(outOfBounds) && !this.blockedAhead && this.groundAhead &&
                                    this.counter < (this.extraValues[9] * 3) && !detected) {
                                break;
                            }

                            // Ending the rush zeroes attributes[1], so the unit stops registering
                            // as a target. It then plays sound 6 and spawns an actor of type
                            // Player2.effectType at its own position with the same facing flag and
                            // a copy of extraValues[2].
                            this.attributes[1] = 0;

                            this.setAction(0xd);

                            this.setAnimFrame(0x10);

                            this.getBox(2, tmpBoxA);

                            SoundPlayer.playSound(6, 1);

                            Actor spawned = spawn(Player2.effectType, this.posX, this.posY, this.hasFlag(-2147483647));
                            spawned.setAnimFrame(0x1f);
                            spawned.extraValues[2] = this.extraValues[2];

                            break;
                        }
                        case 12:
                            // Any hit marks the unit as alerted.
                            this.extraValues[7] = 1;

                            if ((this.animFrame == 4) || (this.animFrame == 5)) {
                                if (isOffScreen(0, 0)) {
                                    MainCanvas.stats[2]++;

                                    this.remove(false);
                                }
                            }

                            if (animDone) {
                                this.animation.clearFlags(8);

                                // A hit taken during the rush resumes action 11 in frame 13. The
                                // rush's own time limit keeps counting, because counter is not
                                // reset here.
                                if (this.prevAction == 11) {
                                    this.setAction(11);

                                    this.setAnimFrame(13);
                                } else {
                                    // Recovery from frames other than 4 and 5 returns straight to
                                    // action 10 in frame 10. Frames 4 and 5 remove the unit only
                                    // when it is outside the view, counting it in
                                    // MainCanvas.stats[1].
                                    if (this.animFrame != 4 && this.animFrame != 5) {
                                        this.setAction(10);

                                        this.setAnimFrame(10);

                                        break;
                                    }

                                    if (isOffScreen(0, 0)) {
                                        MainCanvas.stats[1]++;

                                        this.remove(false);
                                    }
                                }
                            }
                            break;
                        case 13:
                            if (animDone) {
                                // Frame 0x10 leads to 0x11, and the end of any other frame removes
                                // the unit; this ends both the rush and the killing hit.
                                if (this.animFrame == 0x10) {
                                    this.setAnimFrame(0x11);
                                } else {
                                    this.remove(false);
                                }
                            }

                            break;
                        case 14:
                            // Action 14 redirects to idle action 9 in frame 10.
                            this.setAction(9);

                            this.setAnimFrame(10);
                            break;
                        default:

                            break;
                    }
                }

                break;
            }
            case 45:
                this.updateType45();
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Per-frame update for type 45 units.
     */
    private void updateType45() {
        // The setup for category 45 always ends in action 0. Starting in frame 10 sets
        // extraValues[9], which keeps the unit standing; the defaults start it walking in frame
        // 12.
        if (this.hasFlag(1074266112)) {
            if (this.actorId >= 0) {
                this.attributes[1] = this.attributes[2] = this.getAttribute(16400);
                this.extraValues[2] = this.attributes[5] = this.getAttribute(16402);

                this.extraValues[1] = this.getAttribute(16401);
                this.extraValues[3] = this.getAttribute(16403);
                this.extraValues[4] = this.getAttribute(16404);
                this.extraValues[5] = this.getAttribute(16405);
                this.extraValues[6] = this.getAttribute(16406);

                if (this.animFrame == 10) {
                    this.extraValues[9] = 1;
                }
            } else {
                this.extraValues[1] = 0x32;
                this.extraValues[2] = 0xa;
                this.extraValues[3] = 0x1e;
                this.extraValues[4] = 0x1e;
                this.extraValues[5] = 0x19;
                this.attributes[1] = 0x1e;

                this.setAction(0);
                this.setAnimFrame(12);
            }

            this.setAnimation(animationSets[3]);
            this.setAction(0);

            this.fall();
            this.clearFlags(1074266112);
            return;
        }

        // Only units with a negative actorId are removed, and only once they are more than 150 px
        // horizontally or 100 px vertically beyond the view.
        if (this.actorId < 0) {
            if (isOffScreen(0x96, 0x64)) {
                this.remove(false);

                return;
            }
        }

        if (!this.hasFlag(-2147483640)) {
            return;
        }

        Actor target;

        if ((this.hasFlag(1074790400))) {
            this.clearFlags(1074790400);

            // A killing hit enters death action 5 at frame 0x12, reversing the horizontal speed
            // when isBehind(player) is false. A surviving hit enters hurt action 4 with animation
            // flag 8 raised.
            if (this.attributes[1] <= 0) {
                this.setAction(0x05);
                this.setAnimFrame(0x12);

                if (!this.isBehind(MainCanvas.player)) {
                    this.velX = -this.velX;
                }
            } else {
                this.setAction(0x04);

                this.animation.setFlags(8);

                if (this.animFrame == 4) {
                    this.moveFlags &= 0xfeffffff;
                }
            }
        }

        this.moveWithCollision();

        // When groundBelow and ladderBelow are both false, a unit not in frame 4 or 5 is put
        // into action 4, frame 5.
        if (!this.groundBelow && !this.ladderBelow &&
                this.animFrame != 4 && this.animFrame != 5) {
            this.setAction(0x04);
            this.setAnimFrame(5);

            this.moveFlags &= 0xfeffffff;
        }

        boolean hasLineOfSight;
        boolean detected;
        boolean animDone;

        // Category 45 sees over a vertical band of ten tiles instead of three, along its current
        // facing.
        hasLineOfSight = this.canSeeTarget(this.getFacing(), (this.extraValues[1]), 10 * TileMap.tileSize);

        this.counter += this.getFrameStep();

        target = MainCanvas.player;

        detected = this.canReach(target);

        animDone = this.animation.hasFlags(4);

        if (this.attributes[1] > 0) {
            this.registerAsTarget();
        }

        switch (this.action) {
            case 0:
                // The patrol end is checked on every frame of walking frame 12 and stops the unit
                // in frame 10 with extraValues[10] set and counter at 0.
                if (this.animFrame == 12 && this.atPatrolEnd(this.extraValues[1])) {
                    this.setAnimFrame(10);

                    this.extraValues[10] = 1;
                    this.counter = 0;
                }

                if (animDone) {
                    // Flag 4 is cleared on every completed animation here, so each branch below
                    // acts on the completion exactly once.
                    this.animation.clearFlags(4);

                    if (this.animFrame == 10) {
                        // A standing unit, marked by extraValues[9], switches to frame 11 on a
                        // roll above 85. A patrolling unit, marked by extraValues[10], turns and
                        // walks again once counter reaches 90.
                        if (this.extraValues[9] > 0) {
                            this.animation.clearFlags(4);

                            if (Geometry.randomInt(0, 100) > 85) {
                                this.setAnimFrame(11);
                            }
                        } else if (this.extraValues[10] > 0) {
                            if (animDone) {
                                if (this.counter >= 90) {
                                    this.flip();

                                    this.setAnimFrame(12);
                                    this.extraValues[10] = 0;
                                }
                            }
                        }
                    } else {
                        if (this.animFrame == 11) {
                            this.setAnimFrame(10);
                        }
                    }

                    // Sight or detection engages: the unit faces the player and enters action 1,
                    // playing the alert frame 23 only the first time, as tracked by
                    // extraValues[7].
                    if (!hasLineOfSight && !detected) {
                        break;
                    }

                    this.faceActor(target);

                    this.setAction(0x01);

                    if (this.extraValues[7] == 0) {
                        this.setAnimFrame(23);
                        this.extraValues[7] = 1;
                        return;
                    }

                    this.setAnimFrame(10);
                    return;
                }
                break;
            case 1:
                if (!this.isBehind(target)) {
                    this.faceActor(target);
                }

                // Frame 23 returns to frame 10 when complete; no decision is made on that pass.
                if (this.animFrame == 23) {
                    if (animDone) {
                        this.setAnimFrame(10);
                    }

                    return;
                }

                if (this.animFrame == 10) {
                    if (animDone) {

                        // On losing sight, the unit returns to action 0, standing in frame 10 when
                        // extraValues[9] is set and walking in frame 12 otherwise.
                        if (!hasLineOfSight) {
                            this.setAction(0);
                            if (this.extraValues[9] > 0) {
                                this.setAnimFrame(10);
                            } else {
                                this.setAnimFrame(12);
                            }

                            return;
                        }

                        // Once counter reaches extraValues[4] * 3, for example 90 with the default
                        // 30, the unit fires in action 3 using one of three aim frames.
                        if (this.counter >= ((this.extraValues[4] * 3)) ||
                                this.animFrame == 11) {
                            this.setAction(0x03);
                            int angle;
                            // The angle from angleOf sorts the shot. A value strictly between 20
                            // and 108 gives frame 16 with animation set entry plus 2, for example
                            // 32 + 2 = 34. A value strictly between 148 and 236 gives frame 15
                            // with set 33. Any other angle gives frame 14 with the base set.
                            if ((angle = Geometry.angleOf(target.posX - this.posX, target.posY - this.posY)) > 20 &&
                                    angle < 108) {
                                this.setAnimFrame(16);
                                this.setAnimation(animationSets[3] + 2);
                            } else if (angle > 148 &&
                                    angle < 236) {
                                this.setAnimFrame(15);

                                this.setAnimation(animationSets[3] + 1);
                            } else {
                                this.setAnimFrame(14);
                                this.setAnimation(animationSets[3]);
                                return;
                            }
                        }
                    }

                    return;
                }
                return;
            case 2: {
                boolean outOfBounds;

                outOfBounds = this.isOutsideSpawnBox();

                // Unlike category 41, the retreat ends only when the unit is more than 5 px beyond
                // a view edge, since the bounds are widened by 5 rather than narrowed.
                if (!(this.posX >> 8 > Camera.viewRect[0] - 5 && this.posX >> 8 < Camera.viewRect[2] + 5) ||
                        this.blockedAhead || !this.groundAhead || (outOfBounds)) {
                    this.setAction(1);
                    this.setAnimFrame(10);
                    this.faceActor(target);
                }

                return;
            }
            case 3:
                this.getBox(2, tmpBoxA);

                if (!((tmpBoxA[0] == tmpBoxA[2]) || (tmpBoxA[1] == tmpBoxA[3]))) {

                    // castSkill returns the actor it created, or null. Frames 15 and 16 turn that
                    // actor's speed into a diagonal through cosScaled with 32, and set the
                    // vertical speed to the same magnitude, negative for frame 15 and positive for
                    // frame 16.
                    Actor spawned = this.castSkill();

                    if (spawned != null && this.animFrame == 15) {

                        spawned.velX = Geometry.cosScaled(spawned.velX, (1 << 5));
                        spawned.velY = -Math.abs(spawned.velX);
                    } else {
                        if (spawned != null && this.animFrame == 16) {
                            spawned.velX = Geometry.cosScaled(spawned.velX, (1 << 5));
                            spawned.velY = Math.abs(spawned.velX);
                        }
                    }
                }

                // After the shot, the unit returns to action 1 in frame 10, and flag 4 is cleared
                // so that frame 10 is not already counted as done.
                if (animDone) {
                    this.setAction(0x01);
                    this.setAnimFrame(10);

                    this.animation.clearFlags(4);
                    return;
                }

                return;
            case 4:
                // In frames 4 or 5, a unit fully outside the view adds to MainCanvas.stats[2] and
                // is removed.
                if ((this.animFrame == 4) || (this.animFrame == 5)) {
                    if (isOffScreen(0, 0)) {
                        MainCanvas.stats[2]++;

                        this.remove(false);
                    }
                }

                if (animDone) {
                    boolean outOfBounds = this.isOutsideSpawnBox();
                    this.extraValues[7] = 1;

                    // Recovery runs frame 2, then 9, then 17. The end of frames 4 or 5 counts
                    // MainCanvas.stats[1] and removes the unit without testing whether it is on
                    // screen.
                    if (this.animFrame == 2) {
                        this.setAnimFrame(9);
                        return;
                    }

                    if (this.animFrame == 9) {
                        this.setAnimFrame(17);
                    } else {
                        if (this.animFrame == 4 || this.animFrame == 5) {
                            MainCanvas.stats[1]++;

                            this.remove(false);

                            return;
                        }

                        // Java groups this as (roll <= 75 and attributes[1] >= 11 and prevAction
                        // != 2) or blockedBehind or !groundBehind or outOfBounds. When it holds,
                        // the unit returns to action 1; otherwise it retreats in action 2,
                        // flipping first when isBehind(target) is true.
                        if (Geometry.randomInt(0, 100) <= 75 &&
                                this.attributes[1] >= 11 &&
                                this.prevAction != 2 ||
                                this.blockedBehind ||
                                !this.groundBehind ||
                                outOfBounds) {
                            this.setAction(1);
                            this.setAnimFrame(10);
                        } else {
                            this.setAction(2);

                            this.setAnimFrame(13);

                            if (this.isBehind(target)) {
                                this.flip();
                            }
                        }
                    }
                    // Clears the animation flag 8 raised when the hit was taken.
                    this.animation.clearFlags(8);
                }
                return;
            case 5:
                if (animDone) {
                    // Death plays frame 18 then 19; completing any other frame removes the unit.
                    if (this.animFrame == 18) {
                        this.setAnimFrame(19);
                    } else {
                        this.remove(false);
                    }
                }
                return;
            case 6:
                // Action 6 redirects to idle action 0 in frame 10.
                this.setAction(0);

                this.setAnimFrame(10);
                return;
            default:

                return;
        }
    }

    /**
     * Returns true if the actor is off-screen (beyond camera bounds plus the given margins).
     */
    private boolean isOffScreen(int edgeX, int edgeY) {
        int posX;
        int posY;

        // Positions are fixed point with 8 fractional bits, so the shift gives whole pixels to
        // compare with Camera.viewRect.
        posX = this.posX >> 8;
        posY = this.posY >> 8;

        // The test is inclusive on every edge. For example, with viewRect[0] = 100 and edgeX =
        // 150, x = -50 still counts as on screen and x = -51 does not.
        if (posX >= Camera.viewRect[0] - edgeX && posX <= Camera.viewRect[2] + edgeX &&
                posY >= Camera.viewRect[1] - edgeY && posY <= Camera.viewRect[3] + edgeY) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the actor's horizontal position is outside the bounds of the
     * box belonging to this actor's spawn id.
     */
    private boolean isOutsideSpawnBox() {
        boolean flag = false;

        // A negative actorId never counts as outside. Otherwise copyBox overwrites tmpBoxA with
        // the box for actorId, so a caller must not rely on tmpBoxA afterwards.
        if (this.actorId >= 0) {
            copyBox(this.actorId, tmpBoxA);

            // Touching an edge counts as outside. For example, with a box from 100 to 300, x = 100
            // is outside and x = 101 is inside.
            if (this.posX >> 8 <= tmpBoxA[0] || this.posX >> 8 >= tmpBoxA[2]) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Returns true if the unit has moved farther than the given distance from prevPosX
     * in its facing direction, is blocked, or has no walkable tile ahead.
     */
    private boolean atPatrolEnd(int range) {
        // A range of zero or less never ends the patrol, not even at a wall or an edge.
        if (range <= 0) {
            return false;
        }

        int posX;
        int prevX;

        posX = this.posX >> 8;
        prevX = this.prevPosX >> 8;

        getBox(1, tmpBoxA);

        // The tile tested is the one just below the bottom of box 1, in the column under the
        // leading edge of the box: the left edge when facing -1 and the right edge otherwise.
        int rowBelow = tmpBoxA[3] / TileMap.tileSize + 1;
        int frontColumn = (getFacing() == -1 ? tmpBoxA[0] : tmpBoxA[2]) / TileMap.tileSize;

        int tileId;

        // A tile counts as walkable when its id is 10 or more, or exactly 2 or 4; any other id
        // ends the patrol.
        boolean walkablePath = (tileId =
                MainCanvas.mapScene.map.getTile(frontColumn, rowBelow)) >= 10 ||
                tileId == 2 || tileId == 4;

        // This clause ends the patrol after moving more than range px from prevPosX in the facing
        // direction. For example, facing +1 with prevX 100 and posX 160 against range 50 gives 60
        // > 50 and (100 - 160) * 1 < 0, so it returns true.
        if (Math.abs(posX - prevX) > range &&
                ((prevX - posX) * this.getFacing() < 0)) {
            return true;
        }
        if (this.blockedAhead || !walkablePath) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the actor has unobstructed line-of-sight to the target,
     * checking that the target is in the correct direction and within view range.
     */
    private boolean canSeeTarget(final int direction, final int rangeX, final int rangeY) {
        final int myX;
        final int myY;

        myX = this.posX >> 8;
        myY = this.posY >> 8;


        // tmpBoxA and tmpBoxB are filled here and refilled by getBaseBox below, so their contents
        // after the call are the base boxes.
        getBox(1, tmpBoxA);

        Player2 player;

        int playerX;
        int playerY;
        player = MainCanvas.player;

        playerX = player.posX >> 8;
        playerY = player.posY >> 8;

        player.getBox(1, tmpBoxB);

        // rangeY bounds the vertical gap between the two box centres. The
        // first clause rejects a target lying on the opposite side of the given direction. A
        // target at the same x passes that clause because the product is 0.
        if ((playerX - myX) * direction < 0 || Math.abs((tmpBoxA[3] + tmpBoxA[1]) / 2 - (tmpBoxB[3] + tmpBoxB[1]) / 2) >= rangeY) {
            return false;
        }

        // rangeX is the exclusive horizontal reach. With extraValues[1] = 50, a target 50 px
        // away is already out of sight.
        if (Math.abs(playerX - myX) >= rangeX) {
            return false;
        }

        // A hiding player is never seen, whatever the distance or line.
        if (player.inHiding) {
            return false;
        }

        // The ray starts at the unit's x at the top of its base box and reaches the player's x at
        // either the bottom or the top of the player's base box; one clear line is enough.
        getBaseBox(1, tmpBoxA);
        player.getBaseBox(1, tmpBoxB);

        if (!Geometry.isLineClear(myX, myY + tmpBoxA[1], playerX, playerY + tmpBoxB[3]) && !Geometry.isLineClear(myX, myY + tmpBoxA[1], playerX, playerY + tmpBoxB[1])) {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the actor can hit the target at the given range.
     * When checkBehind is true, also verifies the target is on the correct side.
     */
    private boolean canAttackFrom(int weaponRange, boolean checkBehind) {
        Actor target;
        int actorX;
        int actorY;
        int targetX;
        int targetY;
        int weaponCenterY;

        target = MainCanvas.player;

        actorX = this.posX >> 8;
        actorY = this.posY >> 8;

        targetX = target.posX >> 8;
        targetY = target.posY >> 8;

        // partOffsets[1] of the current animation sets the height from which the unit strikes.
        weaponCenterY = actorY + this.animation.partOffsets[1];

        if (checkBehind) {
            // With checkBehind, the target must lie on the side that matches the flag tested with
            // -2147483647: when the flag is set, the unit must be to the right of the target, and
            // when it is clear, at or to the left.
            if ((actorX > targetX) !=
                    this.hasFlag(-2147483647)) {
                return false;
            }
        }

        // The target must be within 62 px vertically of the strike height, since a gap of 0x3f,
        // which is 63, already fails.
        if (Math.abs(targetY - weaponCenterY) >= 0x3f) {
            return false;
        }

        // The clear line runs from the strike height to the target at attribute 3 or attribute 1
        // below its position; either clear line is enough.
        if (!Geometry.isLineClear(actorX, weaponCenterY, targetX, targetY + target.getAttribute(3)) &&
                !Geometry.isLineClear(actorX, weaponCenterY, targetX, targetY + target.getAttribute(1))) {
            return false;
        }
        // The horizontal reach is inclusive: with a range of 30, a target exactly 30 px away can
        // be hit.
        if (Math.abs(actorX - targetX) <= weaponRange) {
            return true;
        }

        return false;
    }

    /**
     * Registers this actor as the player's target on the matching side
     * if it is closer than the actor currently tracked there.
     */
    private void registerAsTarget() {
        Player2 player;
        boolean leftOfPlayer;
        Actor occupant;

        player = MainCanvas.player;

        // Both sides compare box centres in fixed point. (partOffsets[0] + partOffsets[2]) << 7 equals the
        // box midpoint shifted left by 8. For example, partOffsets 10 and 30 give 40 << 7 = 5120 = 20
        // << 8. The flag is true when this unit's centre lies left of the player's centre.
        leftOfPlayer =
                this.posX + (this.animation.partOffsets[2] + this.animation.partOffsets[0] << 7) <
                        player.posX + (player.animation.partOffsets[2] + player.animation.partOffsets[0] << 7);

        if (leftOfPlayer) {
            occupant = player.target;
        } else {
            occupant = player.secondaryTarget;
        }

        // An empty slot is always taken. Otherwise this unit replaces the occupant only when the
        // occupant is strictly farther from the player, so on a tie the unit already held keeps
        // the slot.
        if (occupant == null ||
                Geometry.distance(player.posX - occupant.posX,
                        player.posY - occupant.posY) > Geometry.distance(player.posX - this.posX, player.posY - this.posY)) {
            if (leftOfPlayer) {
                player.target = this;
            } else {
                player.secondaryTarget = this;
            }
        }
    }

    /**
     * Computes the X position for this actor relative to the given actor,
     * based on which side each one is on.
     */
    private int xBeside(Actor other) {
        final short edge;
        final short otherEdge;

        // Each side passes 8 or 9 to alignedX according to its own isBehind test. The result is
        // an x position placing one unit next to the other.
        edge = this.isBehind(other) ? (short) 8 : (short) 9;
        otherEdge = other.isBehind(this) ? (short) 8 : (short) 9;

        // Callers assign the result to posX of the unit being moved, so only the horizontal
        // position changes.
        return alignedX(edge, other, otherEdge);
    }

    /**
     * Returns the first other unit with class flag 32 at or to the right of this actor
     * whose box overlaps this actor's box, or null if none is found.
     */
    private Actor findNearbyUnit(int xDirection, int direction) {
        // Walks the actor list from MainCanvas.actorHead through MainCanvas.actorNext until an
        // index below zero, returning the first match in list order, not the closest one.
        for (int i = MainCanvas.actorHead; i >= 0; i = MainCanvas.actorNext[i]) {
            Actor candidate;

            if ((candidate = MainCanvas.actors[i]).hasClassFlag(32)) {
                if (candidate != this) {
                    // Only candidates at the same x or to the right of this unit are considered,
                    // and they must also carry the flag bits -2147483640.
                    if (candidate.posX - this.posX >= 0) {
                        if (candidate.hasFlag(-2147483640)) {
                            // Box 1 of both units is written into tmpBoxA and tmpBoxB, and the
                            // overlap test decides the match.
                            this.getBox(1, tmpBoxA);
                            candidate.getBox(1, tmpBoxB);

                            if (Geometry.boxesOverlap(tmpBoxA, tmpBoxB)) {
                                return candidate;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Stores the given animation set index when class flag 1 is set.
     */
    private void setAnimation(int index) {
        if (this.hasClassFlag(1)) {
            // The index is stored as a short in attributes[37]; without class flag 1 the call
            // changes nothing.
            this.attributes[37] = (short) index;
        }
    }
}
