/*
 * Only actorId -223 has behaviour: it plays pose 0 once, then loops pose 1, hurting target on any
 * frame where canHit(target) holds. Each finished pose 1 pass spends one repeat. It ends when
 * repeats run out, the target or owner is dead or owner.active is set. Otherwise attacking is set,
 * and update waits waitFrames steps, then restarts at pose 0 on the target's position. Other ids
 * only reapply their frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Monster extends Unit
{

    int repeatCount;
    int waitFrames;
    /**
     * Steps waited so far; reset to 0 when the wait ends.
     */
    private int waitCounter;
    Unit owner;

    public Monster(int id, ActionFile file, int x, int y)
    {
        groupId = 15;
        actorId = id;
        actionSet = file;
        posX = x;
        posY = y;
    }

    public final void update()
    {
        if(attacking)
        {
            if(actorId == -223)
                if(waitCounter < waitFrames)
                {
                    waitCounter++;
                    return;
                } else
                {
                    attacking = false;
                    waitCounter = 0;
                    animId = 0;
                    frameIndex = 0;
                    applyFrame();
                    posX = target.posX;
                    posY = target.posY;
                    return;
                }
        } else
        {
            updateFrame();
            return;
        }
    }

    public final void updateFrame()
    {
        if(actorId == -223)
        {
            applyFrame();
            if(canHit(target))
            {
                Monster monster = this;
                int i = 0;
                // Base damage is skillDamage minus the defence of a player (group 0) or a summon
                // (group 14); other groups start from 0.
                if(monster.target.groupId == 0)
                    i = monster.skillDamage - ((PlayerCharacter)monster.target).defense;
                else
                if(monster.target.groupId == 14)
                    i = monster.skillDamage - ((Summon)monster.target).defensePower;
                // About ±10% spread, then at least 1. Example: base 20 plus randomInt(-2, 2),
                // which is -2 to 1, gives 18 to 21, and a crit makes 20 into 30. A base of 0 or
                // less gives an empty range, so randomInt returns -1 and the clamp yields 1.
                i = (i + ImageUtil.randomInt((-i * 10) / 100, (i * 10) / 100));
                if(i <= 0)
                    i = 1;
                if(monster.rollCrit())
                {
                    monster.target.critical = true;
                    i = (i * 3) / 2;
                } else
                {
                    monster.target.critical = false;
                }
                // A living target is set to action 2 before the damage lands; a player also gets
                // recalcDamage and loses its combo.
                if(monster.target.groupId == 0)
                {
                    if(!monster.target.isDead())
                        monster.target.setAction((byte)2);
                    ((PlayerCharacter)monster.target).recalcDamage();
                    ((PlayerCharacter)monster.target).comboCount = 0;
                } else
                if(monster.target.groupId == 14 && !monster.target.isDead())
                    monster.target.setAction((byte)2);
                monster.target.takeDamage(i);
                monster.target.resetHitBox();
                monster.target.setInvincible(5);
            }
            if(frameIndex < animation.size - 1)
                frameIndex++;
            else
            if(animId == 0)
            {
                animId = 1;
                frameIndex = 0;
            } else
            {
                repeatCount--;
                if(repeatCount <= 0 || target.isDead() || owner.isDead() || owner.active)
                {
                    finished = true;
                    owner.skillActivated = false;
                    return;
                }
                attacking = true;
            }
        }
        applyFrame();
    }

    /**
     * If an index is out of range, the state is printed and fields not yet assigned keep their old
     * values.
     */
    public final void applyFrame()
    {
        try
        {
            animation = actionSet.poses[animId];
            frame = actionSet.actions[animation.frameIds[frameIndex]];
            hitActive = animation.active[frameIndex];
            canHit = animation.visible[frameIndex];
            frameOffsetX = animation.offsetX[frameIndex];
            frameOffsetY = animation.offsetY[frameIndex];
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("ID=").append(actorId).toString());
            System.out.println((new StringBuffer()).append("sortID=").append(layer).toString());
            System.out.println((new StringBuffer()).append("actID=").append(action).toString());
            System.out.println((new StringBuffer()).append("curDir=").append(facing).toString());
            System.out.println((new StringBuffer()).append("curFrameIndex=").append(frameIndex).toString());
            System.out.println((new StringBuffer()).append("frameNum=").append(animation.size).toString());
            exception.printStackTrace();
        }
    }

    /**
     * Screen position is world position minus camera plus offset.
     */
    public final void paint(Graphics g, int cameraX, int cameraY, int offsetX, int offsetY)
    {
        int i = posX - cameraX + offsetX;
        int j = posY - cameraY + offsetY;
        actionSet.drawPart(g, frame, i, j);
    }
}
