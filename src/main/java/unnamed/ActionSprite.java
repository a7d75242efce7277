/*
 * Spawns a short-lived animated unit owned by another unit, shifts its frame offset according to
 * its facing, and applies its damage to targets. The constructor picks a pose, and applyFrame
 * copies the current action and its active and visible flags from that pose. update advances one
 * frame per call and ends the sprite after finishTicks calls while attacking, or when the owner
 * dies. paint draws the current action relative to the camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionSprite extends Unit {
    private byte timer2;
    private boolean paused2;
    Unit owner;
    public boolean hit;

    public ActionSprite(Unit owner, int x, int y, byte dir, byte offset, ActionFile af, int poseIndex) {
        this(x, y);
        this.owner = owner;
        timer2 = 0;
        priority = 2;
        facing = dir;
        // shift the sprite away from the owner along its facing
        switch (facing) {
            case 0: frameOffsetX = -offset; break;
            case 1: frameOffsetX = offset; break;
            case 2: frameOffsetY = -offset; break;
            case 3: frameOffsetY = offset; break;
            case 11: frameOffsetY = -offset; frameOffsetX = -offset >> 1; break;
            case 12: frameOffsetY = -offset; frameOffsetX = offset >> 1; break;
            case 21: frameOffsetY = offset; frameOffsetX = -offset >> 1; break;
            case 22: frameOffsetY = offset; frameOffsetX = offset >> 1; break;
            case 31: frameOffsetY = -offset >> 1; frameOffsetX = -offset; break;
            case 32: frameOffsetY = offset >> 1; frameOffsetX = -offset; break;
            case 41: frameOffsetY = -offset >> 1; frameOffsetX = offset; break;
            case 42: frameOffsetY = offset >> 1; frameOffsetX = offset; break;
        }
        actionSet = af;
        animation = actionSet.poses[poseIndex];
        applyFrame();
    }

    final void start(int damage, byte range) {
        paused2 = false;
        skillDamage = damage;
        // The owner's crit threshold is copied when the sprite starts, so hits use the value the
        // owner had at that moment.
        critThreshold = owner.critThreshold;
    }

    private ActionSprite(int x, int y) {
        posX = x;
        posY = y;
        groupId = 11;
    }

    public final void attackTarget(Unit target) {
        if (target.rollDodge(owner)) {
            target.startFlash(0);
            target.clearInvincible();
            return;
        }
        // Defence is subtracted only for player characters (group 0) and summons (group 14); any
        // other group takes the full skill damage.
        int dmg = skillDamage;
        if (target.groupId == 0) {
            dmg -= ((PlayerCharacter) target).defense;
            ((PlayerCharacter) target).recalcDamage();
            ((PlayerCharacter) target).comboCount = 0;
        } else if (target.groupId == 14) {
            dmg -= ((Summon) target).defensePower;
        }
        // random spread of +/-5%
        int variance = dmg * 5 / 100;
        dmg += ImageUtil.randomInt(-variance, variance);
        if (dmg < 0) dmg = 1;
        if (!target.isDead()) {
            faceTarget(target);
            target.setAction((byte) 2);
        }
        target.takeDamage(dmg);
        target.resetHitBox();
        target.clearInvincible();
    }

    public final void update() {
        if (finished) return;
        if (attacking && finishTicks > 0) {
            finishCounter++;
            if (finishCounter >= finishTicks) {
                finishTicks = 0;
                finishCounter = 0;
                finished = true;
            }
        }
        if (owner.isDead()) {
            finished = true;
        }
        updateFrame();
    }

    public final void updateFrame() {
        // The animation loops, so after the last frame the index returns to 0.
        frameIndex++;
        if (frameIndex >= animation.size) {
            frameIndex = 0;
        }
        applyFrame();
    }

    public final void applyFrame() {
        frame = actionSet.actions[animation.frameIds[frameIndex]];
        hitActive = animation.active[frameIndex];
        canHit = animation.visible[frameIndex];
    }

    public final void paint(Graphics g, int camX, int camY, int screenX, int screenY) {
        // Nothing is drawn once the owner is dead, even before update has marked the sprite
        // finished.
        if (finished || owner.isDead()) return;
        int sx = posX - camX + screenX;
        int sy = posY - camY + screenY;
        actionSet.drawPart(g, frame, sx, sy);
    }

    public final void dispose() {
        if (actionSet != null) {
            actionSet.images = null;
            actionSet = null;
        }
    }
}
