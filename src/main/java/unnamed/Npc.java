/*
 * Two kinds of actor. Drops from the first constructor have no action set; in group 13 they arc,
 * drift, wait, then home toward the player, hand over reward on contact and are drawn from icon
 * sheets. NPCs built from an ItemData load animations, pick a pose from action and facing and
 * advance one frame per update; non-animated ones fall back to action 0 after one-shot actions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Npc extends Actor
{

    /**
     * Drop lifetime in updates: it starts at 300, drops by one each update, and the drop finishes
     * at 0.
     */
    int lifeTimer;
    private byte homingSpeed;
    byte iconIndex;
    private byte fallSpeed;
    private byte maxFallSpeed;
    /**
     * 0 drifts left and 1 drifts right by 2 pixels per airborne update; other values do not drift.
     */
    private byte moveDir;
    private boolean turning;
    private boolean landed;
    private ItemData template;
    Object reward;

    public Npc(int id, byte type, byte iconIndex, int x, int y, byte speed, byte unused1, int unused2, byte moveDirection, Object reward)
    {
        flipped = false;
        actorId = id;
        groupId = type;
        priority = 1;
        this.iconIndex = iconIndex;
        posX = x;
        posY = y;
        lifeTimer = 300;
        this.reward = reward;
        homingSpeed = speed;
        fallSpeed = 10;
        maxFallSpeed = 10;
        moveDir = moveDirection;
    }

    /**
     * loadAnimations must leave actionSet set, since pose 0 and the frame size are read from it
     * next; the start position is also kept as home.
     */
    public Npc(int id, ItemData template, int x, int y)
    {
        flipped = true;
        actorId = id;
        int j = y;
        int k = x;
        ItemData keydata = template;
        Npc npc = this;
        npc.template = keydata;
        npc.groupId = keydata.category;
        npc.layer = npc.template.itemId;
        npc.posX = k;
        npc.posY = j;
        npc.homeX = k;
        npc.homeY = j;
        loadAnimations(this.template.description, this.template.attributes, this.template.values);
        animation = actionSet.poses[0];
        frameWidth = actionSet.width;
        frameHeight = actionSet.height;
        resetState();
    }

    public final void dispose()
    {
        if(actionSet != null)
        {
            actionSet.images = null;
            actionSet = null;
        }
    }

    /**
     * A paused NPC is unpaused and the game phase is set to 3. Non-animated NPCs return to action
     * 0, frame 0; animated ones jump to their last frame.
     */
    public final void resetState()
    {
        if(paused)
        {
            paused = false;
            Game.instance.setPhase((byte)3);
        }
        if(!animated)
        {
            frameIndex = 0;
            action = 0;
            actionType = 0;
            applyFrame();
        } else
        {
            frameIndex = animation.size - 1;
        }
    }

    public final void moveBy(int dx, int dy)
    {
        posX += dx;
        posY += dy;
    }

    public final void setFacing(byte facing)
    {
        this.facing = facing;
    }

    /**
     * Poses come in pairs per action: animId is action * 2 plus facing when facing is 0 or 1,
     * otherwise plus altDirection. Example: action 2, facing 1 gives pose 5. For action 1 with
     * facing above 1, only the x offset is reset, to 0.
     */
    private void applyFrame()
    {
        try
        {
            if(facing < 2)
                animId = (action << 1) + facing;
            else
                animId = (action << 1) + altDirection;
            animation = actionSet.poses[animId];
            frame = actionSet.actions[animation.frameIds[frameIndex]];
            if(action == 1 && facing > 1)
            {
                frameOffsetX = 0;
                return;
            }
            frameOffsetX = animation.offsetX[frameIndex];
            frameOffsetY = animation.offsetY[frameIndex];
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println((new StringBuffer()).append("NPCID=").append(actorId).toString());
        }
    }

    public final void update()
    {
        // An attacking NPC is frozen: no effect countdown and no frame advance.
        if(attacking)
            return;
        if(effectId >= 0)
            if(effectTimer >= Game.frameTime)
                effectTimer -= Game.frameTime;
            else
            {
                effectTimer = 0;
                effectId = -1;
            }
        // A group 13 drop spends 40 updates, from 300 down to 260, rising, slowing and then
        // falling. After that it homes toward the player by homingSpeed per step.
        if(groupId == 13)
        {
            if(lifeTimer > 0)
            {
                // Homing starts once lifeTimer is below 260. Each axis moves homingSpeed toward
                // the player until it is within homingSpeed of the player's box; when both axes
                // are, reward is given and the drop finishes. Example: speed 4, player x 100,
                // width 20: x 90 steps to 94, and x 97 to 124 counts as reached.
                if(lifeTimer < 260)
                {
                    boolean flag = false;
                    boolean flag1 = false;
                    if(posX <= Game.instance.player.posX - homingSpeed)
                        posX += homingSpeed;
                    else
                    if(posX > Game.instance.player.posX + Game.instance.player.frameWidth + homingSpeed)
                        posX -= homingSpeed;
                    else
                        flag = true;
                    if(posY <= Game.instance.player.posY - homingSpeed)
                        posY += homingSpeed;
                    else
                    if(posY > Game.instance.player.posY + Game.instance.player.frameHeight + homingSpeed)
                        posY -= homingSpeed;
                    else
                        flag1 = true;
                    if(flag && flag1)
                    {
                        finished = true;
                        Game.instance.player.receive(reward);
                    }
                } else
                if(!landed)
                {
                    // Rising moves posY up by 10, 8, 6, 4, 2, then speed 0 sets turning; falling
                    // moves it down by 2, 4, 6, 8, 10, then landed is set. Unclamped, the drop is
                    // back at its start height after 12 updates and sits still until homing. Each
                    // move is skipped if it would leave the range from 0 to map height.
                    if(!turning)
                        if(fallSpeed > 1)
                        {
                            if(posY >= fallSpeed)
                                posY -= fallSpeed;
                            fallSpeed -= 2;
                        } else
                        {
                            turning = true;
                        }
                    else
                    if(fallSpeed <= maxFallSpeed - 2)
                    {
                        fallSpeed += 2;
                        if(posY <= Game.instance.map.mapHeight - fallSpeed)
                            posY += fallSpeed;
                    } else
                    {
                        landed = true;
                    }
                    if(moveDir == 0)
                    {
                        if(posX > 1)
                            posX -= 2;
                    } else
                    if(moveDir == 1 && posX < Game.instance.map.mapWidth - 1)
                        posX += 2;
                }
                // This also counts during homing, so a drop not reached in its remaining 259
                // updates ends without giving reward.
                lifeTimer--;
            } else
            {
                finished = true;
            }
        } else
        {
            Npc npc = this;
            // Paused NPCs keep their frame. The frame is applied before the increment, so the one
            // drawn is at the old index.
            if(!paused)
                if(npc.frameIndex < npc.animation.size - 1)
                {
                    if(npc.animated)
                    {
                        npc.animation = npc.actionSet.poses[npc.animId];
                        npc.frame = npc.actionSet.actions[npc.animation.frameIds[npc.frameIndex]];
                    } else
                    {
                        npc.applyFrame();
                    }
                    npc.frameIndex++;
                } else
                if(!npc.animated)
                {
                    // At the last frame, a one-shot action returns to action 0 through resetState;
                    // action 0 or 1 loops from frame 0.
                    if(npc.actionType != 0)
                        npc.resetState();
                    else
                    {
                        npc.applyFrame();
                        npc.frameIndex = 0;
                        // A group 12 NPC facing 2 turns to facing 1 and becomes attacking, which
                        // stops its updates.
                        if(npc.groupId == 12 && npc.facing == 2)
                        {
                            npc.facing = 1;
                            npc.attacking = true;
                        }
                    }
                } else
                {
                    // Animated NPCs rewind unless looping is set, in which case the last frame is
                    // held.
                    if(!npc.looping)
                        npc.frameIndex = 0;
                    npc.animation = npc.actionSet.poses[npc.animId];
                    npc.frame = npc.actionSet.actions[npc.animation.frameIds[npc.frameIndex]];
                }
        }
    }

    /**
     * Repeating the current action is ignored, so a running animation is not restarted.
     */
    public final void setAction(byte action)
    {
        if(this.action == action)
        {
            return;
        } else
        {
            this.action = action;
            frameIndex = 0;
            if(this.action == 0 || this.action == 1)
                actionType = 0;
            else
                actionType = 1;
            applyFrame();
            return;
        }
    }

    public final void paint(Graphics g, int cameraX, int cameraY, int offsetX, int offsetY)
    {
        if(actionSet != null)
        {
            int k = posX - cameraX + offsetX;
            int l = posY - cameraY + offsetY;
            try
            {
                actionSet.drawPart(g, frame, k, l);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                System.out.println(template.description);
                System.out.println(template.attributes[0]);
            }
            if(effectId >= 0)
            {
                // Effect poses sit above the frame's main box by twice the effect sheet's height
                // and are timed by tickCount.
                int i1 = l + frame.mainBox.y - Game.statusEffects.height * 2;
                Game.statusEffects.drawPose(g, effectId, ImageUtil.tickCount, k, i1);
            }
            if(hitEffectId >= 0)
            {
                int j1 = l + frame.mainBox.y - Game.effects.height * 2;
                Game.effects.drawPose(g, hitEffectId, ImageUtil.tickCount, k, j1);
            }
            return;
        }
        // Without an action set, only group 13 drops draw. A negative iconIndex shows gold;
        // otherwise Consumable icons sit 6 per row and Equipment icons 10 per row, so iconIndex 8
        // is column 2, row 1 or column 8, row 0.
        if(groupId == 13)
        {
            int i = posX - cameraX + offsetX;
            int j = posY - cameraY + offsetY;
            if(iconIndex < 0)
            {
                ImageUtil.drawRegionClipped(g, Game.instance.goldIcon, 0, 0, Game.instance.goldIcon.getWidth(), Game.instance.goldIcon.getHeight(), 0, i, j);
                return;
            }
            if(reward instanceof Consumable)
                ImageUtil.drawRegionClipped(g, Game.instance.player.propIcon, iconIndex % 6 * Game.instance.player.iconWidth, iconIndex / 6 * Game.instance.player.iconHeight, Game.instance.player.iconWidth, Game.instance.player.iconHeight, 0, i, j);
            else
            if(reward instanceof Equipment)
                ImageUtil.drawRegionClipped(g, Game.instance.equipIcons, iconIndex % 10 * Game.instance.player.iconWidth, iconIndex / 10 * Game.instance.player.iconHeight, Game.instance.player.iconWidth, Game.instance.player.iconHeight, 0, i, j);
        }
    }

    /**
     * The tested area is always 240 by 320 at targetX, targetY; drops use the icon size at their
     * position, others the frame's main box.
     */
    public final boolean canHit(int targetX, int targetY, int targetW, int targetH)
    {
        if(groupId == 13)
            return ImageUtil.rectsOverlap(posX, posY, Game.instance.player.iconWidth, Game.instance.player.iconHeight, targetX, targetY, 240, 320);
        else
            return ImageUtil.rectsOverlap(posX + frame.mainBox.x, posY + frame.mainBox.y, frame.mainBox.width, frame.mainBox.height, targetX, targetY, 240, 320);
    }
}
