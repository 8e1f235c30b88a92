package unnamed;

/**
 * Actor whose per-frame logic is picked by ActorStates.getCategory(classId): 60 runs hit checks and
 * removal, 61 a timed bounce that bursts, 62 a bounce that ends in frame DEBRIS_FRAMES[1], and 63
 * the aiming cursor. mode, boostX, boostY, target and the drift counters are static, so every
 * instance shares them.
 */
public final class PlayerController extends Actor {

    // Animation frames of the bouncing state
    public static final byte[]  DEBRIS_FRAMES = {0x4C, 0x4D, -1};
    private static boolean canFire = false;
    
    public static byte mode;    // 0=aim, 1=cursor
    
    /**
     * Phase counters for idle cursor drift. Entering cursor mode reseeds them to 0 and -4.
     */
    private static short driftY;
    private static short driftX;
    /**
     * Extra cursor speed in 8.8 fixed point while a direction is held. It grows by 256 (1 px) per
     * frame up to ±2304 and resets to 0 when the axis is released.
     */
    private static int boostY;
    private static int boostX;
    /**
     * The actor under this actor's position this frame, or null. The deferred ability fire reads
     * it.
     */
    private static Actor target;
    /**
     * Set only in a frame where target was found non-null, and consumed before the method returns,
     * so the fire step never sees a null target.
     */
    private static boolean abilityFired;
    /**
     * The line-of-sight walk takes max(|dx|,|dy|) >> 4 as its step count, one step per 16 px
     * before doubling.
     */
    private static byte pathShift = 4;
    private static int deltaY;
    private static int deltaX;
    /**
     * After a check, holds the blocking sample in pixels, or the destination in pixels when the
     * path is clear.
     */
    private static int[] pathPoint = new int[2];
    public static boolean isCursorMode() {
        if (mode == 1) return true;
        return false;
    }

    /**
     * Class-flag-8 actors reset movement and set bit 0x1000000 of moveFlags before the base reset.
     * The flag word 1074266112 added afterwards is the first-update marker that each update
     * handler tests and clears.
     */
    public final void reset() {
        if (hasClassFlag(8)) {
            resetMovement();

            moveFlags |= 0x1000000;
        }
        super.reset();
        addFlags(1074266112);
    }

    /**
     * Returns false only when the base update does. Every behavior, known or not, then reports
     * true.
     */
    public final boolean update() {
        if (!super.update()) {
            return false;
        }
        switch (ActorStates.getCategory(classId)) {
            case 60:
            {
                updateProjectile();
                return true;
            }
            case 61:
            {
                updateGrenade();
                return true;
            }
            case 62:
            {
                updateDebris();
                return true;
            }
            case 63:
            {
                updateTargeting();
                return true;
            }
            default:
                break;
        }
        return true;
    }
    /**
     * extraValues: [0]==1 aims at the player, otherwise at class-flag-1 actors. [1] is the
     * frame given to a hit actor, [2] the damage, [3]==0 removes this after its first hit, and [5]
     * the frame for the actor left behind.
     */
    private void updateProjectile() {

        // On the first update, movement is reset and moveFlags bit 0x1000000 is set, except in
        // frames 39-41, which keep their direction.
        if (hasFlag(1074266112)) {
            this.resetMovement();
            if (this.animFrame != 39 && this.animFrame != 40 && this.animFrame != 41) {
                this.moveFlags |= 0x1000000;
            }
            this.clearFlags(1074266112);
        }
        // Leaving the ground ends this actor with no hit.
        if (!this.isGroundAhead()) {
            this.remove(false);
            return;
        }
        if (this.animFrame == 34 || this.animFrame == 36 || this.animFrame == 74 || this.animFrame == 39 || this.animFrame == 40 || this.animFrame == 41 || this.animFrame == 8) {
            if (this.extraValues[0] == 1) {
                // In this case no damage is dealt. This actor is replaced by the one from
                // spawn, which takes frame [5] and damage [2].
                if (Player2.isThirdCharacter((byte)2) && this.touches(game.MainCanvas.player) && game.MainCanvas.player.action == 0 && game.MainCanvas.player.isBehind(this)) {
                    this.remove(false);
                    Actor sp;
                    (sp = Actor.spawn(Player2.effectType, this.posX, this.posY, this.hasFlag(-2147483647))).setAnimFrame(this.extraValues[5]);
                    sp.extraValues[2] = this.extraValues[2];
                    return;
                }
                if (this.touches(game.MainCanvas.player)) {
                    game.MainCanvas.player.takeHit(this.extraValues[2]);
                    if (game.MainCanvas.player.hasFlag(1073750016)) {
                        game.MainCanvas.player.setPushFrom(this);
                    }
                    Actor sp;
                    (sp = this.spawnImpact(this, game.MainCanvas.player)).extraValues[2] = this.extraValues[2];
                    this.animation.clearFlags(15);
                    if (this.extraValues[3] == 0) {
                        this.remove(false);
                        return;
                    }
                }
            }
            else {
                // Walks the live actor list through actorHead/actorNext. A negative index ends the
                // walk.
                for (int index = game.MainCanvas.actorHead; index >= 0; index = game.MainCanvas.actorNext[index]) {
                    final Actor victim;
                    if ((victim = game.MainCanvas.actors[index]).hasClassFlag(1) && victim != this && victim.hasFlag(-2147483640) && victim.attributes[1] > 0 && victim != null) {
                        // A victim stamped with this slot in [6] cannot be hit by it again while
                        // its [8] is above zero. Each hit restamps [6] and sets [8] to 5.
                        if ((victim.extraValues[6] != this.slot || victim.extraValues[8] <= 0) && this.touches(victim)) {
                            victim.takeHit(this.extraValues[2]);
                            final Actor impact = this.spawnImpact(this, victim);
                            if (victim.classId != -1) {
                                victim.setPushFrom(this);
                                victim.extraValues[6] = this.slot;
                                victim.extraValues[8] = 5;
                                if (victim.attributes[1] > 0) {
                                    if (!(victim instanceof Player2)) {
                                        victim.setAnimFrame(this.extraValues[1]);
                                        if (victim.classId == 44 && !victim.isBehind(game.MainCanvas.player)) {
                                            victim.flip();
                                        }
                                    }
                                }
                                else {
                                    // The hit that leaves health at zero or below scores 100.
                                    game.MainCanvas.addMoney(100);
                                }
                                victim.update();
                            }
                            else {
                                impact.setAnimFrame(this.extraValues[5]);
                            }
                            if (victim.attributes[1] <= 0) {
                                game.MainCanvas.stats[2]++;
                            }
                            if (this.extraValues[3] == 0) {
                                this.remove(false);
                                return;
                            }
                        }
                    }
                }
            }

            // Moves only after the hit tests, so hits use the position from before this frame's
            // move.
            this.moveWithCollision();

            // Being blocked ahead or above, or having ground below, ends the actor unless
            // atMapEdge is set or the frame is 74 or 39-41. The remains get frame [5] and
            // damage [2].
            if ((this.blockedAhead || this.blockedAbove || this.groundBelow) && !this.atMapEdge && this.animFrame != 74 && this.animFrame != 39 && this.animFrame != 40 && this.animFrame != 41) {
                this.remove(false);
                Actor remains;
                (remains = Actor.spawn(Player2.effectType, this.posX, this.posY, this.hasFlag(-2147483647))).setAnimFrame(this.extraValues[5]);
                remains.extraValues[2] = this.extraValues[2];
            }

            // Animation flag 4 is raised when the sequence passes its end, so these frames last
            // one play-through.
            if ((this.animFrame == 74 || this.animFrame == 8) && this.animation.hasFlags(4)) {
                this.remove(false);
            }
        }

        if ((this.animFrame == 22 || this.animFrame == 23 || this.animFrame == 24 || this.animFrame == 47 || this.animFrame == 48 || this.animFrame == 49 || this.animFrame == 58 || this.animFrame == 25 || this.animFrame == 32 || this.animFrame == 33 || this.animFrame == 82 || this.animFrame == 83 || this.animFrame == 87) && this.animation.hasFlags(4)) {
            this.remove(false);
        }

        // Frames 27-31 are area hits. Each frame, every live class-flag-1 actor or the player
        // whose box 1 overlaps this actor's box 2 takes damage [2], or 10 when [2] is zero or
        // less. There is no per-victim cooldown here, so damage repeats on every overlapping
        // frame. Each dead class-flag-1 actor inside the blast counts one ranged kill, once, on the
        // blast's last frame.
        if (this.animFrame == 27 || this.animFrame == 28 || this.animFrame == 30 || this.animFrame == 29 || this.animFrame == 31) {
            for (int index = game.MainCanvas.actorHead; index >= 0; index = game.MainCanvas.actorNext[index]) {
                final Actor victim;
                if (((victim = game.MainCanvas.actors[index]).hasClassFlag(1) || game.MainCanvas.player == victim) && victim != this && victim.hasFlag(-2147483640) && victim.attributes[1] > 0) {
                    this.getBox(2, Actor.tmpBoxA);
                    victim.getBox(1, Actor.tmpBoxB);
                    if (game.Geometry.boxesOverlap(Actor.tmpBoxA, Actor.tmpBoxB)) {
                        if (victim.classId != -1) {
                            // Only non-Player2 actors for which takeHit returned true switch
                            // to frame 2.
                            if (victim.takeHit((this.extraValues[2] > 0) ? this.extraValues[2] : 10) && !(victim instanceof Player2)) {
                                victim.setAnimFrame(2);
                            }
                        }
                        else {
                            victim.takeHit((this.extraValues[2] > 0) ? this.extraValues[2] : 10);
                        }
                    }
                }
                if (victim.hasClassFlag(1) && victim != this && victim.hasFlag(-2147483640) && victim.attributes[1] <= 0 && this.animation.hasFlags(4) && this.touches(victim)) {
                    game.MainCanvas.stats[2]++;
                }
            }
            if (this.animation.hasFlags(4)) {
                this.remove(false);
            }
        }
    }

    /**
     * Action 0 bounces until countTo(30). Action 1 then bursts on the next ground contact into
     * an actor in frame 27 (the area-hit frames of updateProjectile), with damage from
     * weaponStats[Player2.tertiaryWeapon][7]. The first update only clears the marker.
     */
    private void updateGrenade() {
        if (hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            return;
        }
        this.tickCounter++;
        this.moveWithCollision();
        switch (this.action) {
            case 0:
                if (this.blockedAhead) {
                    this.flip();
                    this.velX /= 2;
                }
                if (this.velY > 0 && this.groundBelow) {
                    // A landing with |velX| under 128 (half a pixel) stops it, and it hops at
                    // -accelY. Faster landings bounce with division truncating toward zero:
                    // velX 300 halves to 150, then 75, and the third landing stops it.
                    if (this.velX < 128 && this.velX > -128) {
                        this.velX = 0;
                        this.animation.resetTimer(-1);
                    }
                    if (this.velX != 0) {
                        this.velY /= -3;
                        this.velX /= 2;
                    }
                    else {
                        this.velY = -this.accelY;
                    }
                }
                if (this.countTo(30)) {
                    this.setAction(1);
                    this.tickCounter = 0;
                }
                return;
            case 1:
                if (this.groundBelow) {
                    SoundPlayer.playSound(5, 1);
                    if (game.MainCanvas.player.attributes[40] == 24) {
                        SceneEffects.setEffect(1, 7);
                        EffectSprite.acquire(23);
                        EffectSprite.updateSlot(EffectSprite.lastIndex, 32, this.posX >> 8, this.posY >> 8, this.getFacing());
                    }
                    short damage = StageData.weaponStats[Player2.tertiaryWeapon][7];
                    Actor sp;
                    (sp = Actor.spawn(this.getAttribute(16399), this.posX, this.posY, this.hasFlag(-2147483647))).setAnimFrame(27);
                    sp.extraValues[2] = damage;
                    this.remove(false);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Each landing keeps a third or a quarter of the fall speed, chosen at random, and halves
     * velX. A landing with velX 0 does not bounce. The actor is removed once countTo(10) holds
     * in frame DEBRIS_FRAMES[1].
     */
    private void updateDebris() {
        if (hasFlag(1074266112)) {
            this.clearFlags(1074266112);
        }
        this.moveWithCollision();
        if (this.animFrame == DEBRIS_FRAMES[0]) {
            if (this.blockedAhead) {
                this.flip();
                this.velX /= 2;
            }
            if (this.velY > 0 && this.groundBelow && this.velX != 0) {
                if (game.Geometry.randomInt(0, 1) == 1) {
                    this.velY /= -3;
                    this.velX /= 2;
                }
                else {
                    this.velY /= -4;
                    this.velX /= 2;
                }
            }
            if (this.countTo(15)) {
                this.fall();
                this.setAnimFrame(DEBRIS_FRAMES[1]);
            }
            return;
        }
        if (this.animFrame == DEBRIS_FRAMES[1] && this.countTo(10)) {
            this.remove(false);
        }
    }

    /**
     * Player2.scopeCursor carries the cursor position. The first call enters cursor mode and
     * key 1024 leaves it. Keys 20480 spend one charge of player attribute 38 to hit the actor under
     * this actor's position. Positions are 8.8 fixed point.
     */
    private void updateTargeting() {
        if (hasFlag(1074266112)) {
            this.clearFlags(1074266112);
            return;
        }

        // ── Find the first actor whose box contains this actor's position ──
        Actor found = null;
        for (int index = game.MainCanvas.actorHead; index >= 0; index = game.MainCanvas.actorNext[index]) {
            Actor candidate;
            if ((candidate = game.MainCanvas.actors[index]).hasClassFlag(1) && candidate != this && candidate != game.MainCanvas.player && candidate.hasFlag(-2147483640)) {
                candidate.getBox(1, Actor.tmpBoxB);
                if (game.Geometry.inBounds(Actor.tmpBoxB, this.posX >> 8, this.posY >> 8)) {
                    found = candidate;
                    break;
                }
            }
        }
        target = found;
        // extraValues[0] latches whether no-target frame 80 is showing, so frames 80 and 81 are
        // set only when a target is gained or lost.
        if (found != null && this.extraValues[0] == 1) {
            this.extraValues[0] = 0;
            this.setAnimFrame(81);
        } else if (this.extraValues[0] == 0 && target == null) {
            this.setAnimFrame(80);
            this.extraValues[0] = 1;
        }

        boolean hasTarget = target != null;
        boolean up = KeyInput.isDown(1);
        boolean down = KeyInput.isDown(2);
        boolean left = KeyInput.isDown(4);
        boolean right = KeyInput.isDown(8);
        int vx = 0;
        int vy = 0;
        
        // ── Analog smoothing ──
        int ONE_PIXEL = 256;
        int BASE_SPEED = 1280;
        final int MAX_BOOST = 2304;

        final short DRIFT_LIMIT = 8;
        short DRIFT_SEED_Y = -4;
        byte MODE_AIM = 0;
        byte MODE_CURSOR = 1;

        if (left) {
            vx = -BASE_SPEED;
            if (boostX > -MAX_BOOST) {
                boostX -= ONE_PIXEL;
            }
        }
        if (right) {
            vx = BASE_SPEED;
            if (boostX < MAX_BOOST) {
                boostX += ONE_PIXEL;
            }
        }
        if (up) {
            vy = -BASE_SPEED;
            if (boostY > -MAX_BOOST) {
                boostY -= ONE_PIXEL;
            }
        }
        if (down) {
            vy = BASE_SPEED;
            if (boostY < MAX_BOOST) {
                boostY += ONE_PIXEL;
            }
        }

        // Releasing an axis drops its build-up, so the next press starts at 5 px again.
        if (vx == 0) {
            boostX = 0;
        }
        else {
            vx += boostX;
        }
        if (vy == 0) {
            boostY = 0;
        }
        else {
            vy += boostY;
        }

        // ── Cursor drift ──
        if (vx == 0 && vy == 0 && mode == MODE_CURSOR) {
            // The counter runs -7..0 with -1 px steps, then 1..9 with +1 px steps, and wraps to -8
            // at 9: a 17-frame cycle. driftY is seeded at -4, so the two axes drift out of phase.
            if (++driftX <= 0) {
                vx = -ONE_PIXEL;
            }
            else {
                vx = ONE_PIXEL;
                if (driftX > DRIFT_LIMIT) {
                    driftX = -DRIFT_LIMIT;
                }
            }
            if (++driftY <= 0) {
                vy = -ONE_PIXEL;
            }
            else {
                vy = ONE_PIXEL;
                if (driftY > DRIFT_LIMIT) {
                    driftY = -DRIFT_LIMIT;
                }
            }
        }
        
        // The candidate is committed only if the line-of-sight walk below finds no solid tile.
        int newX = vx + Player2.scopeCursor.posX;
        int newY = vy + Player2.scopeCursor.posY;

        int TILE_WIDTH = 16; // 16px per tile

        // ── Line-of-sight check from the player to the new cursor position ──
        if (game.MainCanvas.player.isNear(newX >> 8, newY >> 8, 200, 60)) {
            // A candidate outside isNear(..., 200, 60) of the player is dropped, and the
            // cursor stays where it was.
            int srcX = game.MainCanvas.player.posX >> 8;
            int srcY = (game.MainCanvas.player.posY >> 8) + game.MainCanvas.player.animation.partOffsets[1];
            int dstX = newX >> 8;
            int dstY = newY >> 8;
            
            int[] point = pathPoint;
            int x, y;
            boolean blocked = false;

            deltaX = dstX - srcX;
            deltaY = dstY - srcY;
            // Samples come at twice the 16 px rate in 20.12 fixed point. Delta (100, 40) px gives
            // steps 6, totalSteps 13 and stepX 409600/13 = 31507 (about 7.7 px). The loop tests 12
            // points and stops short of the destination itself.
            int steps = Math.max(Math.abs(deltaX) >> pathShift, Math.abs(deltaY) >> pathShift);
            int totalSteps = (steps << 1) + 1;

            // Starts at the player's x and at its y plus partOffsets[1] of its animation.
            int curX = srcX << 12;
            point[0] = curX;
            int curY = srcY << 12;
            point[1] = curY;
            int stepX = (deltaX << 12) / totalSteps;
            int stepY = (deltaY << 12) / totalSteps;

            for (int i = 0; i < totalSteps - 1; i++) {
                curX += stepX;
                curY += stepY;
                point[0] += stepX;
                point[1] += stepY;
                // Tiles are 16 px. Ids 10 and up block.
                x = (curX >> 12) / TILE_WIDTH;
                y = (curY >> 12) / TILE_WIDTH;
                if (game.MainCanvas.mapScene.map.getTile(x, y) >= 10) {
                    // The blocking sample is stored back in pixels.
                    point[0] >>= 12;
                    point[1] >>= 12;
                    
                    blocked = true;
                    break;
                }
            }
            if (!blocked) {
                point[0] = dstX;
                point[1] = dstY;
                Player2.scopeCursor.posX = newX;
                Player2.scopeCursor.posY = newY;
            }
        }

        // Clamp cursor within map bounds
        if ((Player2.scopeCursor.posX >> 8) + 52 >= game.MainCanvas.mapScene.map.pixelWidth) {
            Player2.scopeCursor.posX = game.MainCanvas.mapScene.map.pixelWidth - 52 << 8;
        }
        if ((Player2.scopeCursor.posX >> 8) - 52 < 0) {
            Player2.scopeCursor.posX = 13312;
        }

        // ── Mode switching ──
        if (mode == MODE_AIM) {
            // Enter cursor mode
            mode = MODE_CURSOR;
            // Entry pauses Player2, adds flag -2147483616 to the player and moves the camera
            // to this actor.
            SceneEffects.setEffect(1, 1);
            Player2.paused = true;
            game.MainCanvas.player.addFlags(-2147483616);
            this.fallbackFlags = 1548;
            this.applyCamera();
            Camera.target = this;
            driftX = 0;
            driftY = DRIFT_SEED_Y;
        } else if (mode == MODE_CURSOR) {
            // Holds the cursor's action at 0 every frame in cursor mode.
            Player2.scopeCursor.action = 0;
            // Exit cursor mode
            if (KeyInput.isJustPressed(1024)) {
                // Exit undoes each entry step: player flags cleared, pause lifted, camera back on
                // the player, and scopeCursor removed and nulled.
                game.MainCanvas.player.startAction(0, -1, true);
                Camera.updateCamera(false);
                game.MainCanvas.cameraDirty = true;
                Player2.paused = false;
                game.MainCanvas.player.clearFlags(-2147483616);
                KeyInput.reset();
                SceneEffects.setEffect(0, 1);
                mode = MODE_AIM;
                Player2.scopeCursor.remove(false);
                Player2.scopeCursor = null;
                Camera.target = game.MainCanvas.player;
                game.MainCanvas.player.applyCamera();
            } else {
                // Only fire when the button is freshly pressed (not held down).
                if (hasTarget) {
                    if (KeyInput.isJustPressed(20480)) {
                        // With no charge left in player attribute 38, the press does nothing.
                        if (game.MainCanvas.player.attributes[38] > 0) {
                            game.MainCanvas.player.attributes[38]--;
                            SoundPlayer.playSound(4, 1);
                            abilityFired = true;
                        }
                    }
                }
            }
        }

        // ── Ability fire (deferred) ──
        if (abilityFired) {
            // Cleared first so that one press fires once.
            abilityFired = false;
            short weapon = game.MainCanvas.player.attributes[37];
            // Column 13 is 1-based, hence the -1 before indexing itemStats.
            int projId = StageData.weaponStats[weapon][13] - 1;
            short projVelX = StageData.weaponStats[weapon][16];
            short animIdx = StageData.weaponStats[weapon][17];
            short projDamage = StageData.weaponStats[weapon][7];
            short effectId = StageData.itemStats[projId][1];

            // Spawn projectile visual effect
            EffectSprite.acquire(23);
            EffectSprite.updateSlot(EffectSprite.lastIndex, effectId, this.posX >> 8, this.posY >> 8, this.getFacing());

            // Apply damage to target
            target.pendingVelX = -projVelX << 8;
            target.takeHit(projDamage);
            // The hit frame is set only for a target left with health.
            if (target.attributes[1] > 0) {
                target.setAnimFrame(animIdx);
            }
            target.update();
        }
        // Skipped after exit, since scopeCursor is then null.
        if (Player2.scopeCursor != null) {
            Camera.setView(Player2.scopeCursor.posX >> 8, Player2.scopeCursor.posY >> 8);
        }
    }

    public PlayerController() {
        super();
        
    }
}
