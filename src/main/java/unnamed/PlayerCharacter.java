/*
 * Models the player's fighter: its stats, experience, equipment, skills, combo attacks, skill
 * effects and saved state. updateStats rebuilds every stat from per-level base values in the
 * ActorDef plus training, passive-skill, equipment, gem and unlockable bonuses, and equip,
 * learnSkill, activateSkill and level gains all end by calling it. Input arrives through
 * startAttack, useSlot and useSkill, which set an action and fill activeSkills, skillDurations and
 * skillFrames. Each tick, update advances timers, cooldown icons and skill effects and calls
 * updateFrame; hitTarget applies damage and paint draws the body, effects and floating numbers.
 * save and load use one fixed field order, so a change to one must be mirrored in the other.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PlayerCharacter extends Unit {
    private static int heroIndex;
    /**
     * Offset added to action 5 by startAttack to pick the next basic attack. It runs 0 to 2,
     * reaches 3 only with comboQueued, then goes to 4 or 5, and then back to 0.
     */
    int comboStep = 0;
    /**
     * Current MP. update regenerates 2 per regen step and useSlot spends it.
     */
    int mp;
    private int baseMaxMp;
    /**
     * baseMaxHp, baseAttack and baseDefense are the level-only values from updateStats.
     * skillDirection is the direction captured when a skill starts, used to place, aim and draw
     * its effect. slowTime counts down only on ticks where ImageUtil.frameChanged is true.
     */
    private int baseMaxHp, baseAttack, baseDefense, skillDirection, slowTime;
    /**
     * World positions of the current effect of skill 2, 4 or 5, one {x, y} row per sub-effect.
     * activateSkill sets them; hitTarget and paint read them.
     */
    private int[][] effectPositions;
    /**
     * Energy value. The char literal 'd' is 100, and hitTarget raises energy only while it is
     * below 100.
     */
    byte energy = 'd';
    /**
     * Landed basic hits since the last energy gain. Every second one adds 1 energy and resets this
     * count.
     */
    private byte energyHits;
    /**
     * Unspent points. initLevelStats sets this to the level, each gained level adds one, and
     * learnSkill spends one.
     */
    short skillPoints;
    short usedSkillPoints;
    /**
     * Eight unlockable bonuses set by checkBonus. Once a flag is true it stays true, and save
     * writes every flag.
     */
    public boolean[] unlockedBonus = new boolean[8];
    /**
     * Stat additions for each bonus, using the index map shared by the bonus arrays: 0 HP, 1 MP, 2
     * attack, 3 defense, 4 hit, 5 dodge, 6 crit. A row is filled once, when its bonus unlocks, and
     * updateStats adds it every time.
     */
    int[][] bonusStats = new int[8][7];
    /**
     * Temporary buffs from table 2 skills: defense at index 3 and attack at index 2. update sets
     * them back to 0 when the buff ends.
     */
    private int[] trainingBonus = new int[7];
    /**
     * Percent bonuses from passive skills, written by applyPassive.
     */
    private int[] skillBonus = new int[7];
    /**
     * Running sum of the equipped items' stats. equip adds the new item's stats and subtracts
     * those of the item it replaces.
     */
    private int[] equipBonus = new int[7];
    /**
     * Gem results per equipment slot, socket and stat, recomputed in updateStats. recalcDamage
     * reads the attack entry at index 2.
     */
    private int[][][] gemBonus = new int[7][2][7];
    /**
     * Final stats, rebuilt by updateStats. attack is also raised by combos in hitTarget and
     * rebuilt by recalcDamage.
     */
    int maxHP;
    int maxMP;
    int attack;
    int defense;
    /**
     * Level-only values feeding critThreshold, hitThreshold and dodgeThreshold.
     */
    private int baseCrit, baseAccuracy, baseEvasion;
    /**
     * Avatar image name taken from the slot 0 equipment. loadResources reapplies it once the
     * action set exists.
     */
    private String avatarName = null;
    /**
     * LearnedSkill entries in learning order. findSkill searches this list and save writes it.
     */
    private Vector skillList = new Vector<>(15);
    /**
     * Static and shared by every player. Row 0 comes from damageSkill.tbd, row 1 holds passive
     * skills and row 2 other skills. Each constructor reloads it.
     */
    public static ActorDef[][] skillTable = new ActorDef[3][];
    /**
     * Level used by each running skill effect: indices 0 to 7 for table 0, and 8 and 9 for table 2
     * skills 0 and 1.
     */
    private byte[] skillLevels = new byte[10];
    /**
     * One icon strip per skill table, cut into 16-pixel frames by createIcon.
     */
    Image[] skillIcons;
    Image propIcon;
    int iconWidth;
    int iconHeight;
    /**
     * Per quick slot, the cooldown length and the ticks elapsed. A slot counts up until elapsed
     * reaches max.
     */
    public short[] cooldownMax = new short[6];
    public short[] cooldownElapsed = new short[6];
    /**
     * ARGB pixels of each slot's icon. startCooldown lowers their alpha and the sweep in update
     * raises it again.
     */
    int[][] cooldownPixels = new int[6][];
    /**
     * Quick slots. Skill entries are {table, index, level}; load also restores two-int entries
     * whose second value is a prop icon frame. null means empty.
     */
    public int[][] slots = new int[6][];
    /**
     * True for skill slots. save writes the level only for these, and load treats false as a prop
     * slot.
     */
    public boolean[] slotActive = new boolean[6];
    /**
     * Set when attack is pressed during an attack. updateFrame then chains to the next attack
     * action instead of ending.
     */
    boolean pendingNext;
    /**
     * Ticks since the last landed basic hit, counted by update in phase 0. hitTarget keeps the
     * combo going while this is below 40.
     */
    public int ticksSinceHit;
    public int comboCount;
    public int maxCombo;
    /**
     * Number of calls to checkBonus(2); the thousandth call unlocks bonus 2.
     */
    private int triggerCounter;
    /**
     * Worn items by slot, 0 to 6. Slot 0 also decides the avatar image.
     */
    public Equipment[] equipped = new Equipment[7];
    Inventory inventory;
    private int shieldTimer;
    Unit target2;
    /**
     * Which skill effects are running, using the same index as skillLevels.
     */
    boolean[] activeSkills = new boolean[10];
    /**
     * For each running skill, one entry per sub-effect: the last frame to play (0 means idle) and
     * the current frame. Skill 5 has five entries; the others have one.
     */
    int[][] skillDurations = new int[10][];
    int[][] skillFrames = new int[10][];
    /**
     * Number of hits a skill's damage is split over. It is 1 for most skills and the count of
     * active frames for skills 1 and 6.
     */
    private int[] skillHitCounts = new int[8];
    /**
     * Current frame of the level-up effect and its last frame. A duration of 0 means no effect is
     * shown.
     */
    private int levelUpTick;
    private int levelUpDuration;
    private ActionFile levelUpEffect;
    /**
     * Set when a hit lands during action 7. It lets the combo continue past the third attack.
     */
    private boolean comboQueued;

    /**
     * Builds a player for Game.actorDefs[unitIndex] at the given level. Stats are not computed
     * here, so initLevelStats or updateStats must run before hp and attack hold values.
     */
    public PlayerCharacter(int unitIndex, short level) {
        groupId = 0;
        flipped = true;
        // heroIndex is static, so it holds the index of the most recently constructed player and
        // is what save writes.
        heroIndex = unitIndex;
        actorId = -1;
        layer = -1;
        groupId = 0;
        this.level_ = level;
        priority = 1;
        stateLevel = 4;
        // The ActorDef stored in level supplies the base values and per-level steps used by
        // updateStats.
        this.level = Game.actorDefs[unitIndex];
        // Reloads the static skill tables and resets bonuses, slots and inventory.
        loadSkillTables();
    }

    /**
     * Must run before update or paint. applyFrame reads actionSet poses, and levelUpBonus reads
     * levelUpEffect, which is loaded only here.
     */
    public final void loadResources() {
        loadAnimations(level.description, level.attributes, level.values);
        resetState();
        loadSkills();
        levelUpEffect = KeyState.loadActionFile("skill_up", new String[]{"skill_up"}, true);
        // An avatar chosen by equip before resources were loaded is applied now; image 2 of the
        // action set holds it.
        if (avatarName != null) {
            actionSet.images[2] = ImageUtil.loadCompressedImage("/action/" + avatarName + ".p");
        }
    }

    /**
     * Effect animations indexed like activeSkills. Indices 0 and 7 stay null, because those skills
     * play the player's own actions 13 and 16.
     */
    public final void loadSkills() {
        skills = new ActionFile[10];
        skills[1] = KeyState.loadActionFile("skill_12", new String[]{"skill_12_0", "skill_12_1"}, true);
        skills[2] = KeyState.loadActionFile("skill_10", new String[]{"skill_10"}, true);
        skills[3] = KeyState.loadActionFile("skill_08", new String[]{"skill_08"}, true);
        skills[4] = KeyState.loadActionFile("skill_01", new String[]{"skill_01", "skill_gun1"}, true);
        skills[5] = KeyState.loadActionFile("skill_05", new String[]{"skill_05", "skill_gun2", "skill_02"}, true);
        skills[6] = KeyState.loadActionFile("skill_03", new String[]{"skill_03", "skill_04"}, true);
        skills[8] = KeyState.loadActionFile("skill_06", new String[]{"skill_06"}, true);
        skills[9] = KeyState.loadActionFile("skill_07", new String[]{"skill_07"}, true);
    }

    /**
     * Reads the three skill tables into skillTable, loads the icons and resets bonus, slot and
     * inventory state. A read failure is printed and the rest of the method still runs, so a table
     * not yet assigned keeps its previous value.
     */
    private void loadSkillTables() {
        flipped = true;
        // Sets expToNext from the constructor's level before any exp is added.
        updateExpToNext();
        comboCount = 1;
        try {
            ActorDef[][] tables = skillTable;
            InputStream in = getClass().getResourceAsStream("/damageSkill.tbd");
            DataInputStream stream = new DataInputStream(in);
            // Record layout: an int count, then per record a byte id, UTF name, UTF description, a
            // comma list of prerequisite ids, a byte max level, a short cooldown, then comma lists
            // of durations, MP costs, values and one more column.
            int count = stream.readInt();
            ActorDef[] defs = new ActorDef[count];
            for (int i = 0; i < count; i++) {
                defs[i] = new ActorDef();
                defs[i].id = stream.readByte();
                defs[i].name = stream.readUTF();
                defs[i].description = stream.readUTF();
                // Prerequisite ids are parsed as bytes; isSkillLocked stops at the first -1.
                String[] prerequisites = ImageUtil.split(stream.readUTF(), ',');
                defs[i].prerequisites = new byte[prerequisites.length];
                for (int j = 0; j < defs[i].prerequisites.length; j++) {
                    defs[i].prerequisites[j] = Byte.parseByte(prerequisites[j]);
                }
                defs[i].maxLevel = stream.readByte();
                // Cooldown and durations are in tenths of a second. initSkillSlot and
                // activateSkill convert them to ticks.
                defs[i].cooldown = stream.readShort();
                String[] durations = ImageUtil.split(stream.readUTF(), ',');
                defs[i].durations = new short[durations.length];
                for (int j = 0; j < durations.length; j++) {
                    defs[i].durations[j] = Short.parseShort(durations[j]);
                }
                String[] costs = ImageUtil.split(stream.readUTF(), ',');
                // One MP cost per skill level, read as mpCosts[level - 1] by useSlot.
                defs[i].mpCosts = new short[costs.length];
                for (int j = 0; j < costs.length; j++) {
                    defs[i].mpCosts[j] = Short.parseShort(costs[j]);
                }
                // Kept as strings. dealSkillDamage parses values[0] and values[1] as the base
                // percent and the per-level percent.
                defs[i].values = ImageUtil.split(stream.readUTF(), ',');
                // this column is read but not used
                ImageUtil.split(stream.readUTF(), ',');
            }
            stream.close();
            in.close();
            tables[0] = defs;
            skillTable[1] = loadPassiveSkills("/passiveSkill.tbd");
            skillTable[2] = loadOtherSkills("/otherSkill.tbd");
        } catch (Exception e) {
            e.printStackTrace();
        }
        skillIcons = new Image[3];
        for (int i = 0; i < 3; i++) {
            skillIcons[i] = ImageUtil.loadCompressedImage("/pic/icon_skill" + i + ".p");
        }
        if (propIcon == null) {
            propIcon = ImageUtil.loadCompressedImage("/pic/icon_prop.p");
        }
        // createIcon cuts 16 by 16 frames from the icon strips.
        iconWidth = 16;
        iconHeight = 16;
        // A fresh inventory; load replaces it with the saved one.
        inventory = new Inventory();
        for (int i = 0; i < 7; i++) {
            trainingBonus[i] = 0;
            equipBonus[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 7; j++) {
                bonusStats[i][j] = 0;
            }
        }
        for (int i = 0; i < 6; i++) {
            slots[i] = null;
        }
        comboQueued = false;
    }

    /**
     * Clears the icon images, the effect images and the skills array. loadResources must run again
     * before the next update or paint that uses them.
     */
    final void releaseResources() {
        target2 = null;
        skillIcons = null;
        propIcon = null;
        if (skills != null) {
            for (int i = 0; i < skills.length; i++) {
                if (skills[i] != null) {
                    skills[i].images = null;
                    skills[i] = null;
                }
            }
            skills = null;
        }
    }

    /**
     * Starts a fresh character with one skill point per level and stats at their level values,
     * with HP and MP full.
     */
    public final void initLevelStats() {
        skillPoints = level_;
        updateStats(true);
    }

    private void updateExpToNext() {
        // For example, level 4 needs 4 * 4 * 75 = 1200 exp.
        expToNext = level_ * level_ * 75;
    }

    /**
     * Adds exp and levels up as many times as it covers, up to level 60; at 60, further exp is
     * ignored. For example, at level 1 with 0 exp, gaining 400 spends 75 to reach level 2 and 300
     * to reach level 3, leaving 25 toward the 675 needed next.
     */
    final void addExp(int amount) {
        if (this.level_ < 60) {
            exp += amount;
            short oldLevel = this.level_;
            while (exp >= expToNext) {
                exp -= expToNext;
                this.level_++;
                skillPoints++;
                updateExpToNext();
                // Stops at the cap even with exp left over; the leftover stays in exp.
                if (this.level_ == 60) {
                    break;
                }
            }
            // After a gain, bonus 1 is tested and updateStats(true) refills HP and MP to the new
            // maximum. The message ends with the new level.
            if (this.level_ > oldLevel) {
                checkBonus((byte) 1);
                updateStats(true);
                Game.instance.showMessage("\u7b49\u7ea7\u63d0\u5347\u4e3a" + this.level_, 0);
            }
        }
    }

    /**
     * Grants five levels at once, cut at 60, with one skill point per level actually gained; exp
     * is not changed. For example, level 58 rises to 63, adds 5 - 63 + 60 = 2 points, and is then
     * set to 60.
     */
    final void levelUpBonus(int amount) {
        if (level_ < 60) {
            level_ += 5;
            if (level_ > 60) {
                skillPoints += 5 - level_ + 60;
                level_ = 60;
            } else {
                skillPoints += 5;
            }
            // Restarts the level-up animation; paint draws it while levelUpDuration is above 0.
            levelUpTick = 0;
            // This plays the level-up effect once over its action. update counts levelUpTick up to
            // this value.
            levelUpDuration = levelUpEffect.poses[0].size - 1;
            checkBonus((byte) 1);
            updateExpToNext();
            updateStats(true);
            Game.instance.showMessage("\u7b49\u7ea7\u63d0\u5347\u4e3a" + level_, 0);
        }
    }

    /**
     * Rebuilds every stat from base values and bonuses. With reset true, HP and MP end at their
     * maximum; with false, they keep their ratio to the maximum.
     */
    final void updateStats(boolean reset) {
        // The 1/1 defaults make the ratio step at the end set HP and MP to their maximum when
        // reset is true.
        int hpBefore = 1;
        int maxHpBefore = 1;
        int mpBefore = 1;
        int maxMpBefore = 1;
        if (!reset) {
            hpBefore = hp;
            mpBefore = mp;
            maxHpBefore = maxHP;
            maxMpBefore = maxMP;
        }
        // Each base stat is a level 1 value plus a per-level step from the ActorDef. For example,
        // level.width 100 and level.flags 20 at level 5 give 100 + 4 * 20 = 180 HP.
        baseMaxHp = level.width + (level_ > 0 ? (level_ - 1) * level.flags : 0);
        baseMaxMp = level.height + (level_ > 0 ? (level_ - 1) * level.tileHeight : 0);
        baseCrit = level.originY + (level_ > 0 ? (level_ - 1) * level.spriteY : 0);
        baseAccuracy = level.layer + (level_ > 0 ? (level_ - 1) * level.spriteH : 0);
        baseEvasion = level.frame + (level_ > 0 ? (level_ - 1) * level.spriteW : 0);
        baseAttack = level.tileIds[0] + (level_ > 0 ? (level_ - 1) * level.widths[0] : 0);
        baseDefense = level.originX + (level_ > 0 ? (level_ - 1) * level.spriteX : 0);
        // Index map shared by the bonus arrays: 0 HP, 1 MP, 2 attack, 3 defense, 4 hit, 5 dodge, 6
        // crit.
        maxHP = baseMaxHp + trainingBonus[0] + skillBonus[0] + equipBonus[0];
        maxMP = baseMaxMp + trainingBonus[1] + skillBonus[1] + equipBonus[1];
        attack = baseAttack + trainingBonus[2] + skillBonus[2] + equipBonus[2];
        defense = baseDefense + trainingBonus[3] + skillBonus[3] + equipBonus[3];
        critThreshold = baseCrit + trainingBonus[6] + skillBonus[6] + equipBonus[6];
        hitThreshold = baseAccuracy + trainingBonus[4] + skillBonus[4] + equipBonus[4];
        dodgeThreshold = baseEvasion + trainingBonus[5] + skillBonus[5] + equipBonus[5];
        // bonuses from gems set into the equipment
        for (int i = 0; i < equipped.length; i++) {
            if (equipped[i] != null) {
                for (int j = 0; j < equipped[i].slots.length; j++) {
                    if (equipped[i].slots[j] != null) {
                        // Gem percentages apply to the base values only, not to values already
                        // raised by equipment or skills. For example, baseMaxHp 500 with a 10% gem
                        // adds 50. Each result is kept per equipment slot and socket in
                        // gemBonus.
                        gemBonus[i][j][0] = baseMaxHp * equipped[i].slots[j].span.hpPercent / 100;
                        maxHP += gemBonus[i][j][0];
                        gemBonus[i][j][2] = baseAttack * equipped[i].slots[j].span.attackPercent / 100;
                        attack += gemBonus[i][j][2];
                        gemBonus[i][j][3] = baseDefense * equipped[i].slots[j].span.defensePercent / 100;
                        defense += gemBonus[i][j][3];
                        // Hit from gems is added as a flat amount, not as a percent.
                        gemBonus[i][j][4] = equipped[i].slots[j].span.accuracyBonus;
                        hitThreshold += gemBonus[i][j][4];
                    }
                }
            }
        }
        // Every row is added whether or not its flag is set; a row stays zero until checkBonus
        // fills it.
        for (int i = 0; i < unlockedBonus.length; i++) {
            maxHP += bonusStats[i][0];
            maxMP += bonusStats[i][1];
            attack += bonusStats[i][2];
            defense += bonusStats[i][3];
            critThreshold += bonusStats[i][6];
            hitThreshold += bonusStats[i][4];
            dodgeThreshold += bonusStats[i][5];
        }
        // keep the current HP and MP at the same ratio to their maximum
        hp = (int) ((long) maxHP * hpBefore / maxHpBefore);
        // MP is handled the same way. Computing in long keeps maxMP * mpBefore from overflowing an
        // int. For example, 30 of 120 MP with maxMP raised to 200 gives 50.
        mp = (int) ((long) maxMP * mpBefore / maxMpBefore);
        // Refreshes the status panel only when one exists and is showing.
        if (Game.instance.statusPanel != null && !Game.instance.statusPanel.isHidden()) {
            Game.instance.statusPanel.refresh(reset);
        }
    }

    /**
     * Spends a skill point. A known skill (skill not null) gains a level: passives are reapplied
     * and active skills update their quick slot. A new skill is wrapped in a LearnedSkill and
     * added to skillList, and an active one goes into the first empty slot. skillPoints, maxLevel
     * and prerequisites are not checked here.
     */
    final void learnSkill(LearnedSkill skill, int table, int index) {
        skillPoints--;
        usedSkillPoints++;
        if (skill != null) {
            skill.level++;
            // Tables 0 and 2 hold active skills kept in slots; any other table is treated as
            // passive.
            if (table != 0 && table != 2) {
                applyPassive(skill, index);
                return;
            }
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null && slots[i][0] == table && slots[i][1] == index) {
                    slots[i][2] = skill.level;
                    slotActive[i] = true;
                    // Reinitialising the slot also sets its elapsed cooldown to full, so the skill
                    // is ready at once.
                    initSkillSlot(i);
                    return;
                }
            }
            return;
        }
        ActorDef def = skillTable[table][index];
        LearnedSkill learned = new LearnedSkill(def);
        learned.tableIndex = (byte) table;
        learned.level = 1;
        // If all six slots are full, the skill is learned but not placed in a slot.
        if (table == 0 || table == 2) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null) {
                    slots[i] = new int[3];
                    slots[i][0] = table;
                    slots[i][1] = index;
                    slots[i][2] = 1;
                    slotActive[i] = true;
                    initSkillSlot(i);
                    break;
                }
            }
        } else {
            applyPassive(learned, index);
        }
        skillList.addElement(learned);
    }

    /**
     * Sets skillBonus entries from values[level - 1], taken as a percent of the base stat, except
     * index 3, which adds a flat hit value. Each case assigns rather than adds, so the latest call
     * for a stat decides it; indices 0 and 5 both write HP. For example, baseMaxHp 800 with value
     * "15" gives 120.
     */
    private void applyPassive(LearnedSkill skill, int index) {
        switch (index) {
            case 0:
                skillBonus[0] = baseMaxHp * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                break;
            case 1:
                skillBonus[1] = baseMaxMp * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                break;
            case 2:
                skillBonus[3] = baseDefense * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                break;
            case 3:
                skillBonus[4] = Integer.parseInt(skill.def.values[skill.level - 1]);
                break;
            case 4:
                skillBonus[2] = baseAttack * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                break;
            case 5:
                skillBonus[0] = baseMaxHp * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                skillBonus[1] = baseMaxMp * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                skillBonus[2] = baseAttack * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                skillBonus[3] = baseDefense * Integer.parseInt(skill.def.values[skill.level - 1]) / 100;
                break;
            default:
                break;
        }
        updateStats(false);
    }

    /**
     * A skill is locked while any prerequisite in the same table is unlearned or below its max
     * level. The list ends at the first -1, and an empty list means unlocked.
     */
    public final boolean isSkillLocked(int table, int index) {
        for (int i = 0; i < skillTable[table][index].prerequisites.length; i++) {
            byte required = skillTable[table][index].prerequisites[i];
            if (required == -1) {
                break;
            }
            LearnedSkill skill = findSkill(table, required);
            if (skill == null || skill.def.maxLevel > skill.level) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search by table and def id, not by array index. Returns null when no match is found.
     */
    public final LearnedSkill findSkill(int table, int id) {
        for (int i = 0; i < skillList.size(); i++) {
            LearnedSkill skill = (LearnedSkill) skillList.elementAt(i);
            if (skill.tableIndex == table && skill.def.id == id) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Draws the given frame of a horizontal icon strip onto a solid background and stores the
     * pixels in target[slot]. For example, frame 3 shifts the strip 48 pixels left, so strip
     * columns 48 to 63 fill the icon.
     */
    final void createIcon(Image image, int[][] target, int slot, int frame) {
        Image icon = Image.createImage(iconWidth, iconHeight);
        Graphics graphics = icon.getGraphics();
        graphics.setColor(17232);
        graphics.fillRect(0, 0, iconWidth, iconHeight);
        graphics.setClip(0, 0, iconWidth, iconHeight);
        graphics.drawImage(image, -frame * iconWidth, 0, 0);
        target[slot] = ImageUtil.getPixels(icon, 0, 0, iconWidth, iconHeight);
    }

    /**
     * Replaces the top byte of one pixel and keeps its RGB. alpha must already sit in the top
     * byte; for example, -16777216 is 0xFF000000.
     */
    private static void setAlpha(int[] pixels, int x, int y, int stride, int alpha) {
        pixels[y * stride + x] = pixels[y * stride + x] & 0xffffff | alpha;
    }

    /**
     * The icon frame is the def's id, and the cooldown becomes ticks: a cooldown of 30 at 20 ticks
     * per second gives 60. The slot starts ready.
     */
    final void initSkillSlot(int slot) {
        createIcon(skillIcons[slots[slot][0]], cooldownPixels, slot, skillTable[slots[slot][0]][slots[slot][1]].id);
        cooldownMax[slot] = (short) (skillTable[slots[slot][0]][slots[slot][1]].cooldown * Game.ticksPerSecond / 10);
        cooldownElapsed[slot] = cooldownMax[slot];
    }

    /**
     * Prop slots use a fixed cooldown of one fifth of a second, in ticks.
     */
    final void initPropSlot(int slot, int frame) {
        createIcon(propIcon, cooldownPixels, slot, frame);
        cooldownMax[slot] = (short) (Game.ticksPerSecond / 5);
        cooldownElapsed[slot] = cooldownMax[slot];
    }

    /**
     * Restarts the slot's cooldown and sets each icon pixel's alpha to 0x50 (1342177280); the
     * sweep in update raises it back to 0xFF.
     */
    final void startCooldown(int slot) {
        cooldownElapsed[slot] = 0;
        int[] pixels = cooldownPixels[slot];
        int width = iconWidth;
        int height = iconHeight;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                setAlpha(pixels, row, col, height, 1342177280);
            }
        }
    }

    /**
     * In the free state (actionType 0), starts attack action 5 + comboStep and moves comboStep on.
     * During an attack below action 9, it queues the next one through pendingNext, which
     * updateFrame reads when the action ends. Action 7 needs a landed hit (comboQueued) first.
     */
    public final void startAttack() {
        if (actionType == 0) {
            setAction((byte) (5 + comboStep));
            if (comboStep < 2) {
                comboStep++;
                return;
            }
            if (comboStep == 2) {
                if (comboQueued) {
                    comboQueued = false;
                    comboStep++;
                    return;
                }
                comboStep = 0;
                return;
            }
            if (comboStep == 3) {
                // From step 3, a random choice leads to step 4 or 5, so the finisher is action 9
                // or 10.
                if (ImageUtil.randomInt(0, 2) == 0) {
                    comboStep++;
                    return;
                }
                comboStep += 2;
                return;
            }
            comboStep = 0;
            return;
        }
        if (action < 9) {
            if (action == 7) {
                if (comboQueued) {
                    pendingNext = true;
                    comboQueued = false;
                }
            } else {
                pendingNext = true;
            }
        }
    }

    /**
     * Rebuilds attack from its parts, which drops the +5 added for every fifth combo hit, and
     * records the best combo.
     */
    final void recalcDamage() {
        if (comboCount > maxCombo) {
            maxCombo = comboCount;
        }
        attack = baseAttack + trainingBonus[2] + skillBonus[2] + equipBonus[2];
        for (int i = 0; i < equipped.length; i++) {
            for (int j = 0; equipped[i] != null && j < equipped[i].slots.length; j++) {
                if (equipped[i].slots[j] != null) {
                    attack += gemBonus[i][j][2];
                }
            }
        }
        for (int i = 0; i < unlockedBonus.length; i++) {
            attack += bonusStats[i][2];
        }
    }

    /**
     * Applies a hit from the current action. Basic attacks (actions 5 to 10) roll dodge, damage
     * and crit. Actions 13 and 16 deal skills 0 and 7. Otherwise each running skill effect tests
     * range and may deal its damage.
     */
    public final void hitTarget(Unit target) {
        if (action >= 5 && action <= 10) {
            if (canHit(target)) {
                if (action == 7) {
                    comboQueued = true;
                }
                if (!target.rollDodge(this)) {
                    // Energy rises only while a status panel exists.
                    if (energy < 100 && Game.instance.statusPanel != null) {
                        energyHits++;
                        if (energyHits == 2) {
                            energyHits = 0;
                            energy++;
                        }
                    }
                    faceTarget(target);
                    int baseDamage = attack;
                    // A ±20% spread: attack 200 gives 200 plus a random value from randomInt(-40,
                    // 40).
                    int spread = baseDamage * 20 / 100;
                    int damage = baseDamage + ImageUtil.randomInt(-spread, spread);
                    if (damage < 0) {
                        damage = 1;
                    }
                    if (rollCrit()) {
                        target.critical = true;
                        // A crit multiplies damage by 1.5 using a shift: 201 becomes 603 >> 1 =
                        // 301.
                        damage = damage * 3 >> 1;
                    } else {
                        target.critical = false;
                    }
                    // Living targets in group 9 or 10 are switched to action 2.
                    if ((target.groupId == 10 || target.groupId == 9) && !target.isDead()) {
                        target.setAction((byte) 2);
                    }
                    if (target.paused) {
                        target.paused = false;
                    }
                    target.takeDamage(damage);
                    target.resetHitBox();
                    target.clearInvincible();
                    // Hits less than 40 ticks apart keep the combo going. Every fifth hit adds 5
                    // attack, which lasts until recalcDamage rebuilds attack from its parts.
                    if (ticksSinceHit < 40) {
                        comboCount++;
                        if (comboCount % 5 == 0) {
                            attack += 5;
                        }
                    } else {
                        recalcDamage();
                        comboCount = 1;
                    }
                    ticksSinceHit = 0;
                    return;
                }
                // On a dodge, the target only flashes and loses invincibility.
                target.startFlash(0);
                target.clearInvincible();
            }
        } else if (action == 13) {
            if (canHit(target)) {
                dealSkillDamage(target, 0, skillLevels[0]);
            }
        } else if (action == 16) {
            if (canHit(target)) {
                dealSkillDamage(target, 7, skillLevels[7]);
            }
        } else {
            // Damage is dealt after the switch, and continue skips it. Skill 1 tests range at the
            // target's own position; skills 2 and 4 test at the effect position. Skill 3 tests
            // pose directions d and d + 2 and can hit twice. Skill 5 tests each live burst, and
            // skill 6 deals without a range test. Other indices deal nothing here.
            for (int i = 0; i < activeSkills.length; i++) {
                if (activeSkills[i]) {
                    switch (i) {
                        case 1:
                            if (isInRange(target, skills[i], 0, skillFrames[i][0], target.posX, target.posY)) {
                                break;
                            }
                            continue;
                        case 2:
                            if (isInRange(target, skills[i], skillDirection, skillFrames[i][0], effectPositions[0][0], effectPositions[0][1])) {
                                break;
                            }
                            continue;
                        case 3:
                            if (isInRange(target, skills[i], facing > 1 ? altDirection : facing, skillFrames[i][0], posX, posY)) {
                                dealSkillDamage(target, i, skillLevels[i]);
                            }
                            if (isInRange(target, skills[i], (facing > 1 ? altDirection : facing) + 2, skillFrames[i][0], posX, posY)) {
                                break;
                            }
                            continue;
                        case 4:
                            if (isInRange(target, skills[i], skillDirection, skillFrames[i][0], effectPositions[0][0], effectPositions[0][1])) {
                                break;
                            }
                            continue;
                        case 5:
                            for (int j = 0; j < skillDurations[i].length; j++) {
                                if (skillDurations[i][j] > 0 && isInRange(target, skills[i], skillDirection, skillFrames[i][j], effectPositions[j][0], effectPositions[j][1])) {
                                    dealSkillDamage(target, i, skillLevels[i]);
                                }
                            }
                            continue;
                        case 6:
                            break;
                        default:
                            continue;
                    }
                    dealSkillDamage(target, i, skillLevels[i]);
                }
            }
        }
    }

    /**
     * Skill damage is attack times (values[0] + values[1] * level) percent, split evenly over
     * skillHitCounts[skill] hits, with ±5% jitter. For example, attack 200 with values 120 and 10
     * at level 3 gives 200 * 150 / 100 = 300; with 3 hits, each deals 100 plus up to ±5.
     */
    private void dealSkillDamage(Unit target, int skill, int skillLevel) {
        faceTarget(target);
        int total = attack * (Short.parseShort(skillTable[0][skill].values[0]) + Short.parseShort(skillTable[0][skill].values[1]) * skillLevel) / 100;
        int perHit = total / skillHitCounts[skill];
        target.takeDamage(perHit + ImageUtil.randomInt(-perHit * 5 / 100, perHit * 5 / 100));
        target.resetHitBox();
        // Sets invincible frames on the target for each running skill below 6: 8 for skill 3 and 5
        // for the rest. Calls happen in index order, so the last one wins.
        for (int i = 0; i < activeSkills.length; i++) {
            if (activeSkills[i]) {
                if (i == 3) {
                    target.setInvincible(8);
                } else if (i < 6) {
                    target.setInvincible(5);
                }
            }
        }
    }

    /**
     * Advances one animation frame. Before the last frame it only steps. At the last frame, a
     * non-animated action loops, chains or resets according to the action, and then the game
     * refreshes its units.
     */
    public final void updateFrame() {
        if (!paused && actionSet != null) {
            if (frameIndex < animation.size - 1) {
                if (animated) {
                    animation = actionSet.poses[animId];
                    frame = actionSet.actions[animation.frameIds[frameIndex]];
                } else {
                    applyFrame();
                }
                frameIndex++;
                return;
            }
            if (!animated) {
                applyFrame();
                switch (action) {
                    case 0:
                    case 1:
                    case 17:
                        frameIndex = 0;
                        break;
                    // Action 4 moves to actionType 2, where update counts 10 ticks and then calls
                    // onPlayerDead.
                    case 4:
                        finishCounter = 0;
                        finishTicks = 10;
                        actionType = 2;
                        break;
                    case 5:
                    case 6:
                        // Actions 5 and 6 chain to the next attack when one was queued; otherwise
                        // resetState returns the player to idle.
                        if (pendingNext) {
                            pendingNext = false;
                            setAction((byte) (action + 1));
                            break;
                        }
                        resetState();
                        break;
                    case 7:
                        if (pendingNext) {
                            pendingNext = false;
                            setAction((byte) (action + 1));
                            break;
                        }
                        comboStep = 0;
                        // falls through
                    default:
                        resetState();
                        break;
                    // Action 8 chains to a later attack, stepping ahead by randomInt(1, 3) when
                    // one was queued.
                    case 8:
                        if (pendingNext) {
                            pendingNext = false;
                            setAction((byte) (action + ImageUtil.randomInt(1, 3)));
                            break;
                        }
                        resetState();
                        break;
                    case 13:
                        // Ending action 13 during tutorial step 7 moves the game to phase 3.
                        if (!Game.instance.tutorialDone && Game.instance.tutorialStep == 7) {
                            Game.instance.tutorialStep = -1;
                            Game.instance.tutorialTimer = 0;
                            Game.instance.setPhase((byte) 3);
                        }
                        resetState();
                        break;
                }
                Game.instance.refreshUnits();
                return;
            }
            animation = actionSet.poses[animId];
            frame = actionSet.actions[animation.frameIds[frameIndex]];
            if (!looping) {
                frameIndex = 0;
            }
        }
    }

    /**
     * The pose index is action * 2 plus direction 0 or 1, and directions 2 and up use
     * altDirection. For example, action 6 with facing 1 gives pose 13. Per-frame flags say whether
     * the frame can hit.
     */
    public final void applyFrame() {
        if (facing < 2) {
            animId = (action << 1) + facing;
        } else {
            animId = (action << 1) + altDirection;
        }
        animation = actionSet.poses[animId];
        frame = actionSet.actions[animation.frameIds[frameIndex]];
        hitActive = animation.active[frameIndex];
        canHit = animation.visible[frameIndex];
        // While action 1 runs in directions 2 and up, horizontal movement is zeroed and frameOffsetY is
        // left as it was.
        if (action == 1 && facing > 1) {
            frameOffsetX = 0;
        } else {
            frameOffsetX = animation.offsetX[frameIndex];
            frameOffsetY = animation.offsetY[frameIndex];
        }
        Game.instance.onFrameChanged();
    }

    /**
     * Runs one tick. In actionType 2 it runs only the finish countdown. Otherwise it handles
     * regen, timers, cooldown icons, the animation and running skill effects, in that order.
     */
    public final void update() {
        if (actionType == 2) {
            if (finishTicks > 0) {
                finishCounter++;
                if (finishCounter >= finishTicks) {
                    finishTicks = 0;
                    finishCounter = 0;
                    Game.instance.onPlayerDead();
                }
            }
        } else {
            if (Game.instance.getPhase() == 0) {
                ticksSinceHit++;
                // Regen fires once per 41 ticks in phase 0: idleTicks counts to 40, then the next
                // tick resets it and adds 5 HP and 2 MP, capped at the maximum. A player at 0 HP
                // gets none.
                if (idleTicks < 40) {
                    idleTicks++;
                } else if (hp > 0) {
                    idleTicks = 0;
                    hp += 5;
                    if (hp > maxHP) {
                        hp = maxHP;
                    } else if (hp < 0) {
                        hp = 0;
                    }
                    mp += 2;
                    if (mp > maxMP) {
                        mp = maxMP;
                    } else if (mp < 0) {
                        mp = 0;
                    }
                }
            }
            if (levelUpDuration > 0) {
                if (levelUpTick < levelUpDuration) {
                    levelUpTick++;
                } else {
                    levelUpTick = 0;
                    levelUpDuration = 0;
                }
            }
            if (effectId >= 0) {
                // effectTimer is measured in milliseconds and counts down by one tick's length.
                // When it runs out, the effect is cleared.
                if (effectTimer >= Game.frameTime) {
                    effectTimer -= Game.frameTime;
                } else {
                    effectTimer = 0;
                    effectId = -1;
                }
            }
            // Each filled slot counts its cooldown up and restores icon alpha inside the swept
            // angle.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    if (cooldownElapsed[i] < cooldownMax[i]) {
                        cooldownElapsed[i]++;
                    }
                    // darken the part of the icon not yet swept by the cooldown clock
                    int[] pixels = cooldownPixels[i];
                    // This is the share of the cooldown already elapsed, in degrees, rounded down
                    // to a multiple of 3. For example, 11 of 30 ticks gives 11*360/30 = 132, and
                    // 132/3*3 = 132. 10 of 45 gives 80. A cooldownElapsed equal to cooldownMax gives
                    // 360.
                    int angle = cooldownElapsed[i] * 360 / cooldownMax[i] / 3 * 3;
                    int width = iconWidth;
                    int height = iconHeight;
                    int centerX = width >> 1;
                    int centerY = height >> 1;
                    int edge = 0;
                    // Each branch covers a quarter of the angle range and one quarter of the icon,
                    // with theta = 90 - angle. A pixel gets alpha 0xFF when dy * sin(theta) /
                    // cos(theta) passes the comparison with dx. When cos(theta) is 0, the division
                    // is skipped and the pixel is set directly.
                    if (angle <= 90) {
                        int theta = -angle + 90;
                        for (int row = 0; row < centerY; row++) {
                            for (int col = centerX; col < width; col++) {
                                int dy = centerY - row;
                                int dx = col - centerX;
                                if (Game.instance.cos(theta) == 0) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                } else {
                                    edge = dy * Game.instance.sin(theta) / Game.instance.cos(theta);
                                }
                                if (edge >= dx) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                }
                            }
                        }
                    } else if (angle <= 180) {
                        // At angles up to 145, the whole top-right quarter is also set.
                        if (angle <= 145) {
                            for (int row = 0; row < centerY; row++) {
                                for (int col = centerX; col < width; col++) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                }
                            }
                        }
                        int theta = -angle + 90;
                        for (int row = centerY; row < height; row++) {
                            for (int col = centerX; col < width; col++) {
                                int dy = centerX - row;
                                int dx = col - centerX;
                                if (Game.instance.cos(theta) == 0) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                } else {
                                    edge = dy * Game.instance.sin(theta) / Game.instance.cos(theta);
                                }
                                if (edge <= dx) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                }
                            }
                        }
                    } else if (angle <= 270) {
                        // At angles up to 225, the whole bottom-right quarter is set.
                        if (angle <= 225) {
                            for (int row = centerY; row < height; row++) {
                                for (int col = centerX; col < width; col++) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                }
                            }
                        }
                        int theta = -angle + 90;
                        for (int row = centerY; row < height; row++) {
                            for (int col = 0; col < centerX; col++) {
                                int dy = centerX - row;
                                int dx = col - centerX;
                                if (Game.instance.cos(theta) == 0) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                } else {
                                    edge = dy * Game.instance.sin(theta) / Game.instance.cos(theta);
                                }
                                if (edge <= dx) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                }
                            }
                        }
                    } else if (angle <= 360) {
                        // At angles up to 315, the whole bottom-left quarter is set.
                        if (angle <= 315) {
                            for (int row = centerY; row < height; row++) {
                                for (int col = 0; col < centerX; col++) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                }
                            }
                        }
                        int theta = -angle + 90;
                        for (int row = 0; row < centerY; row++) {
                            for (int col = 0; col < centerX; col++) {
                                int dy = centerX - row;
                                int dx = col - centerX;
                                if (Game.instance.cos(theta) == 0) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                } else {
                                    edge = dy * Game.instance.sin(theta) / Game.instance.cos(theta);
                                }
                                if (edge >= dx) {
                                    setAlpha(pixels, col, row, height, -16777216);
                                }
                            }
                        }
                    }
                }
            }
            // Buff, invincibility and flash timers count down one per tick. slowTime and
            // shieldTimer count down only on ticks where ImageUtil.frameChanged is true.
            for (int i = 0; i < buffTimers.length; i++) {
                if (buffTimers[i] > 0) {
                    buffTimers[i]--;
                }
            }
            if (invincibleTicks > 0) {
                invincibleTicks--;
            }
            if (slowTime > 0 && ImageUtil.frameChanged()) {
                slowTime--;
            }
            if (shieldTimer > 0 && ImageUtil.frameChanged()) {
                shieldTimer--;
            }
            for (int i = 0; i < flashTimers.length; i++) {
                if (flashTimers[i] > 0) {
                    flashTimers[i]--;
                }
            }
            if (effectDuration > 0) {
                effectTicks++;
                if (effectTicks >= effectDuration) {
                    effectDuration = 0;
                    effectTicks = 0;
                }
            }
            updateFrame();
            // Starts at 1, so skill 0 is skipped; its duration stays 0 and its damage comes from
            // action 13.
            for (int i = 1; i < activeSkills.length; i++) {
                if (activeSkills[i]) {
                    for (int j = 0; j < skillDurations[i].length; j++) {
                        if (skillDurations[i][j] > 0) {
                            if (skillFrames[i][j] < skillDurations[i][j]) {
                                skillFrames[i][j]++;
                                // skill 5 starts its next hit once the current one reaches frame 3
                                if (i == 5 && skillFrames[i][j] == 3 && j + 1 < skillDurations[i].length) {
                                    skillDurations[i][j + 1] = skills[i].poses[0].size - 1;
                                }
                            } else {
                                skillFrames[i][j] = 0;
                                skillDurations[i][j] = 0;
                                if (i != 5 || j == skillDurations[i].length - 1) {
                                    activeSkills[i] = false;
                                }
                                // Ending buffs 8 and 9 removes their trainingBonus and rebuilds
                                // stats. Ending skills 1 and 6 unpauses living units and resumes
                                // time.
                                if (i != 1 && i != 6) {
                                    if (i == 8) {
                                        trainingBonus[3] = 0;
                                    } else if (i == 9) {
                                        trainingBonus[2] = 0;
                                    }
                                    if (i >= 8) {
                                        updateStats(false);
                                    }
                                } else {
                                    int count = Game.instance.units.size();
                                    for (int k = 0; k < count; k++) {
                                        Unit unit = (Unit) Game.instance.units.elementAt(k);
                                        if (!unit.isDead()) {
                                            unit.paused = false;
                                        }
                                    }
                                    Game.instance.timeStopped = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws in layers: the rear part of skill 3, the body frame, the level-up effect, running
     * skill effects, the status icon, the hit effect, flash icons and floating buff numbers.
     * Screen positions are world positions minus the camera plus the offset.
     */
    public final void paint(Graphics graphics, int camX, int camY, int offsetX, int offsetY) {
        if (this.actionSet != null) {
            int screenX = posX - camX + offsetX;
            int screenY = posY - camY + offsetY;
            // Skill 3's pose d + 2 is drawn before the body so it appears behind it.
            if (activeSkills[3] && skillDurations[3][0] > 0) {
                skills[3].drawPose(graphics, (facing > 1 ? altDirection : facing) + 2, skillFrames[3][0], posX - camX + offsetX, posY - camY + offsetY);
            }
            this.actionSet.drawPart(graphics, frame, screenX, screenY);
            if (levelUpDuration > 0) {
                levelUpEffect.drawPose(graphics, 0, levelUpTick, screenX, screenY);
            }
            if (skillDurations != null) {
                int shiftX = -camX + offsetX;
                int shiftY = -camY + offsetY;
                for (int i = 0; i < activeSkills.length; i++) {
                    if (activeSkills[i]) {
                        switch (i) {
                            case 2:
                                skills[i].drawPose(graphics, skillDirection, skillFrames[i][0], effectPositions[0][0] + shiftX,
                                        effectPositions[0][1] + shiftY);
                                break;
                            case 3:
                                skills[i].drawPose(graphics, facing > 1 ? altDirection : facing, skillFrames[i][0],
                                        posX + shiftX, posY + shiftY);
                                break;
                            case 4:
                                skills[i].drawPose(graphics, skillDirection, skillFrames[i][0], effectPositions[0][0] + shiftX,
                                        effectPositions[0][1] + shiftY);
                                break;
                            case 5:
                                for (int j = 0; j < skillDurations[i].length; j++) {
                                    if (skillDurations[i][j] > 0) {
                                        skills[i].drawPose(graphics, skillDirection, skillFrames[i][j], effectPositions[j][0] + shiftX,
                                                effectPositions[j][1] + shiftY);
                                    }
                                }
                                break;
                            // Skills 6 and 7 are drawn at fixed screen positions, not relative to
                            // the camera.
                            case 6:
                                skills[i].drawPose(graphics, 0, skillFrames[i][0], 0, 0);
                                break;
                            case 7:
                                skills[i].drawPose(graphics, 0, skillFrames[i][0], 120, 200);
                                break;
                            case 8:
                            case 9:
                                // Effects 8 and 9 show only during their first actionCount * 4
                                // frames, 40 pixels above the player.
                                if (skillFrames[i][0] < skills[i].actionCount << 2) {
                                    skills[i].drawPose(graphics, 0, skillFrames[i][0], posX + shiftX, posY + shiftY - 40);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            if (effectId >= 0) {
                int iconY = screenY + frame.mainBox.y - (Game.statusEffects.height << 1);
                Game.statusEffects.drawPose(graphics, effectId, ImageUtil.frameCount, screenX, iconY);
            }
            if (effectDuration > 0) {
                Game.hitEffect.drawPose(graphics, 0, effectTicks, screenX, screenY - 25);
            }
            for (int i = 0; i < flashTimers.length; i++) {
                if (flashTimers[i] > 0) {
                    // Flash icons are centred over the body and rise one pixel per tick as their
                    // timer counts down.
                    int iconX = screenX + (frameWidth - Game.flashImage.getWidth() >> 1);
                    int iconY = screenY - frame.mainBox.height - Game.flashImage.getHeight() - 10 + flashTimers[i];
                    ImageUtil.drawTile(graphics, Game.flashImage, i, Game.flashImage.getWidth(), Game.flashImage.getHeight(), 0, iconX, iconY);
                }
            }
            // Buff numbers rise 5 pixels per tick: a timer of 10 gives offset 0, and 4 gives 30
            // pixels up. Each digit image holds 11 glyphs, and the text string is used only to
            // measure width for centring.
            for (int i = buffTimers.length - 1; i >= 0; i--) {
                if (buffTimers[i] > 0 && buffValues[i] > 0) {
                    int digitWidth = Game.digitImage.getWidth() / 11;
                    Image digits = Game.digitImage;
                    if (buffIsMax[i]) {
                        digitWidth = Game.bigDigitImage.getWidth() / 11;
                        digits = Game.bigDigitImage;
                    }
                    String text = "/" + buffValues[i];
                    int textX = screenX + (frameWidth - digitWidth * text.length()) / 2;
                    int textY = screenY + barOffsetY - (10 - buffTimers[i]) * 5;
                    Game.drawNumber(graphics, digits, buffValues[i], textX, textY, 6, 0, 0);
                }
            }
        }
    }

    /**
     * Puts item in slot, returns any previous item to the inventory and moves its stats out of
     * equipBonus. A null item empties the slot. Slot 0 also sets the avatar. Ends with
     * updateStats(false), so HP and MP keep their ratio.
     */
    public final void equip(byte slot, Equipment item) {
        if (item != null) {
            inventory.remove(item);
            if (equipped[slot] != null) {
                equipBonus[0] -= equipped[slot].hp;
                equipBonus[1] -= equipped[slot].mp;
                equipBonus[2] -= equipped[slot].attack;
                equipBonus[3] -= equipped[slot].defense;
                equipBonus[6] -= equipped[slot].critRate;
                equipBonus[4] -= equipped[slot].hitRate;
                equipBonus[5] -= equipped[slot].dodgeRate;
                inventory.add(equipped[slot]);
            }
            equipped[slot] = item;
            equipBonus[0] += equipped[slot].hp;
            equipBonus[1] += equipped[slot].mp;
            equipBonus[2] += equipped[slot].attack;
            equipBonus[3] += equipped[slot].defense;
            equipBonus[4] += equipped[slot].hitRate;
            equipBonus[5] += equipped[slot].dodgeRate;
            equipBonus[6] += equipped[slot].critRate;
            if (slot == 0) {
                setAvatar(item.template.iconFile);
            }
            // The three equipment set bonuses are checked after each equip; their stats take
            // effect in the updateStats call below.
            checkBonus((byte) 3);
            checkBonus((byte) 4);
            checkBonus((byte) 5);
        } else {
            if (equipped[slot] != null) {
                equipBonus[0] -= equipped[slot].hp;
                equipBonus[1] -= equipped[slot].mp;
                equipBonus[2] -= equipped[slot].attack;
                equipBonus[3] -= equipped[slot].defense;
                equipBonus[4] -= equipped[slot].hitRate;
                equipBonus[5] -= equipped[slot].dodgeRate;
                equipBonus[6] -= equipped[slot].critRate;
                inventory.add(equipped[slot]);
                equipped[slot] = null;
            }
            // Emptying slot 0 restores the default avatar, even if the slot was already empty.
            if (slot == 0) {
                setAvatar(null);
            }
        }
        updateStats(false);
    }

    /**
     * Tests one bonus and, the first time it is met, fills its bonusStats row from current values;
     * rows are not recomputed later. Bonus 0 needs 1,000,000 money and adds 10% base HP. Bonus 1
     * needs level 60 and adds 10% base defense. Bonus 2 unlocks on the thousandth call and adds
     * 10% attack. Bonuses 3 to 5 need all seven slots to meet a condition.
     */
    final void checkBonus(byte index) {
        switch (index) {
            case 0:
                if (!unlockedBonus[index] && inventory.money >= 1000000) {
                    unlockedBonus[index] = true;
                    bonusStats[index][0] = baseMaxHp * 10 / 100;
                    updateStats(false);
                }
                break;
            case 1:
                // No updateStats here; addExp and levelUpBonus call it right after.
                if (!unlockedBonus[index] && level_ == 60) {
                    unlockedBonus[index] = true;
                    bonusStats[index][3] = baseDefense * 10 / 100;
                }
                break;
            case 2:
                if (!unlockedBonus[index]) {
                    triggerCounter++;
                    if (triggerCounter == 1000) {
                        unlockedBonus[index] = true;
                        bonusStats[index][2] = baseAttack * 10 / 100;
                        updateStats(false);
                    }
                }
                break;
            case 3:
                if (!unlockedBonus[index]) {
                    boolean complete = true;
                    for (int i = 0; i < equipped.length; i++) {
                        if (equipped[i] == null) {
                            complete = false;
                            break;
                        }
                        // Bonus 3 needs every slot filled at enhanceLevel 11 or more, and adds 10%
                        // base attack and defense.
                        if (equipped[i].enhanceLevel < 11) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) {
                        unlockedBonus[index] = true;
                        bonusStats[index][2] = baseAttack * 10 / 100;
                        bonusStats[index][3] = baseDefense * 10 / 100;
                        // Bonus 6 unlocks together with the last of bonuses 3, 4 and 5. It adds
                        // 20% of current HP and MP and 20% of base attack and defense.
                        if (unlockedBonus[4] && unlockedBonus[5]) {
                            unlockedBonus[6] = true;
                            bonusStats[6][0] = hp * 20 / 100;
                            bonusStats[6][1] = mp * 20 / 100;
                            bonusStats[6][2] = baseAttack * 20 / 100;
                            bonusStats[6][3] = baseDefense * 20 / 100;
                        }
                    }
                }
                break;
            case 4:
                if (!unlockedBonus[index]) {
                    boolean complete = true;
                    for (int i = 0; i < equipped.length; i++) {
                        if (equipped[i] == null) {
                            complete = false;
                            break;
                        }
                        // Bonus 4 needs every item at rank 2 or more.
                        if (equipped[i].rank < 2) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) {
                        unlockedBonus[index] = true;
                        bonusStats[index][2] = baseAttack * 10 / 100;
                        bonusStats[index][3] = baseDefense * 10 / 100;
                        if (unlockedBonus[3] && unlockedBonus[5]) {
                            unlockedBonus[6] = true;
                            bonusStats[6][0] = hp * 20 / 100;
                            bonusStats[6][1] = mp * 20 / 100;
                            bonusStats[6][2] = baseAttack * 20 / 100;
                            bonusStats[6][3] = baseDefense * 20 / 100;
                        }
                    }
                }
                break;
            case 5:
                if (!unlockedBonus[index]) {
                    boolean complete = true;
                    for (int i = 0; i < equipped.length; i++) {
                        if (equipped[i] == null) {
                            complete = false;
                            break;
                        }
                        // Bonus 5 needs both sockets of every item to hold tier 4 or higher, and
                        // adds 500 hit.
                        if (equipped[i].slots[0] == null) {
                            complete = false;
                            break;
                        }
                        if (equipped[i].slots[0].span.tier < 4) {
                            complete = false;
                            break;
                        }
                        if (equipped[i].slots[1] == null) {
                            complete = false;
                            break;
                        }
                        if (equipped[i].slots[1].span.tier < 4) {
                            complete = false;
                            break;
                        }
                    }
                    if (complete) {
                        unlockedBonus[index] = true;
                        bonusStats[index][4] = 500;
                        if (unlockedBonus[3] && unlockedBonus[4]) {
                            unlockedBonus[6] = true;
                            bonusStats[6][0] = hp * 20 / 100;
                            bonusStats[6][1] = mp * 20 / 100;
                            bonusStats[6][2] = baseAttack * 20 / 100;
                            bonusStats[6][3] = baseDefense * 20 / 100;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pays the slot skill's MP cost at its level, from table 0 or else table 2, then starts the
     * cooldown, action and effect. Payment needs mp strictly above the cost: 20 MP against a cost
     * of 20 fails, adds a log line and does nothing else. The entry must be a three-int skill
     * entry.
     */
    final void useSlot(int slot) {
        int[] entry = slots[slot];
        int cost = entry[0] == 0 ? skillTable[0][entry[1]].mpCosts[entry[2] - 1] : skillTable[2][entry[1]].mpCosts[entry[2] - 1];
        boolean paid;
        if (mp > cost) {
            mp -= cost;
            paid = true;
        } else {
            Game.instance.addLog("<c=" + Game.textColors[0] + ",-1,1>" + "\u6cd5\u529b\u4e0d\u8db3\uff01");
            paid = false;
        }
        if (paid) {
            startCooldown(slot);
            // Action per skill: table 0 skill 0 plays 13, 2 plays 15, 4 plays 11, 7 plays 16, and
            // the others play 12. Table 2 skills play 12.
            switch (slots[slot][0]) {
                case 0:
                    switch (slots[slot][1]) {
                        case 0:
                            setAction((byte) 13);
                            break;
                        case 1:
                            setAction((byte) 12);
                            break;
                        case 2:
                            setAction((byte) 15);
                            break;
                        case 3:
                            setAction((byte) 12);
                            break;
                        case 4:
                            setAction((byte) 11);
                            break;
                        case 5:
                            setAction((byte) 12);
                            break;
                        case 6:
                            setAction((byte) 12);
                            break;
                        case 7:
                            setAction((byte) 16);
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    switch (slots[slot][1]) {
                        case 0:
                            setAction((byte) 12);
                            break;
                        case 1:
                            setAction((byte) 12);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            activateSkill(slots[slot]);
        }
    }

    /**
     * Same action and effect as useSlot, but without paying MP. The cooldown starts only if the
     * skill sits in a slot.
     */
    final void useSkill(int table, int index, int skillLevel) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i][0] == table && slots[i][1] == index) {
                startCooldown(i);
                break;
            }
        }
        switch (table) {
            case 0:
                switch (index) {
                    case 0:
                        setAction((byte) 13);
                        break;
                    case 1:
                        setAction((byte) 12);
                        break;
                    case 2:
                        setAction((byte) 15);
                        break;
                    case 3:
                        setAction((byte) 12);
                        break;
                    case 4:
                        setAction((byte) 11);
                        break;
                    case 5:
                        setAction((byte) 12);
                        break;
                    case 6:
                        setAction((byte) 12);
                        break;
                    case 7:
                        setAction((byte) 16);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (index) {
                    case 0:
                        setAction((byte) 12);
                        break;
                    case 1:
                        setAction((byte) 12);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // A temporary entry in slot layout, so activateSkill handles both paths the same way.
        int[] entry = new int[3];
        entry[0] = table;
        entry[1] = index;
        entry[2] = skillLevel;
        activateSkill(entry);
    }

    /**
     * Starts the effect for {table, index, level}. Table 0 skills below 7 get frame arrays, a
     * direction and positions. Table 2 skills become timed buffs at index + 8.
     */
    private void activateSkill(int[] entry) {
        switch (entry[0]) {
            case 0:
                skillLevels[entry[1]] = (byte) entry[2];
                if (entry[1] < 7) {
                    activeSkills[entry[1]] = true;
                    // Skill 5 has five bursts; update starts each one after the previous reaches
                    // frame 3.
                    if (entry[1] != 5) {
                        skillDurations[entry[1]] = new int[1];
                        skillFrames[entry[1]] = new int[1];
                    } else {
                        skillDurations[entry[1]] = new int[5];
                        skillFrames[entry[1]] = new int[5];
                    }
                    // Skill 3 lasts a time from the table, converted from tenths of a second to
                    // ticks. Skill 0 keeps 0 and plays as action 13. The rest last one play of
                    // pose 0.
                    if (entry[1] == 3) {
                        skillDurations[entry[1]][0] = skillTable[0][entry[1]].durations[entry[2] - 1] * Game.ticksPerSecond / 10;
                    } else if (entry[1] != 0) {
                        skillDurations[entry[1]][0] = skills[entry[1]].poses[0].size - 1;
                    }
                    // Skills 1 and 6 stop time instead of taking a direction.
                    if (entry[1] != 6 && entry[1] != 1) {
                        if (facing < 2) {
                            skillDirection = facing;
                        } else {
                            skillDirection = altDirection;
                        }
                    } else {
                        Game.instance.timeStopped = true;
                    }
                    switch (entry[1]) {
                        case 2:
                            effectPositions = new int[1][2];
                            // For example, at posX 400, facing 0 puts skill 2 at x 288 and facing
                            // 1 puts it at 512.
                            effectPositions[0][0] = posX + (skillDirection == 0 ? -112 : 112);
                            effectPositions[0][1] = posY + 5;
                            break;
                        case 4:
                            effectPositions = new int[1][2];
                            effectPositions[0][0] = posX + (skillDirection == 0 ? -67 : 67);
                            effectPositions[0][1] = posY - 14;
                            break;
                        case 5:
                            effectPositions = new int[5][2];
                            for (int i = 0; i < effectPositions.length; i++) {
                                // Each of skill 5's bursts lands 100 pixels ahead, shifted by
                                // randomInt(-30, 31) horizontally and randomInt(-20, 21)
                                // vertically.
                                effectPositions[i][0] = posX + (skillDirection == 0 ? -100 : 100) + ImageUtil.randomInt(-30, 31);
                                effectPositions[i][1] = posY + ImageUtil.randomInt(-20, 21);
                            }
                            break;
                        default:
                            break;
                    }
                    if (entry[1] != 1 && entry[1] != 6) {
                        skillHitCounts[entry[1]] = 1;
                        return;
                    }
                    // screen-wide skills: damage is split over their hit frames and all units are frozen
                    skillHitCounts[entry[1]] = 0;
                    // For example, a pose with 4 active frames splits the damage into 4 parts.
                    for (int i = 0; i < skills[entry[1]].poses[0].size; i++) {
                        if (skills[entry[1]].poses[0].active[i]) {
                            skillHitCounts[entry[1]]++;
                        }
                    }
                    int count = Game.instance.units.size();
                    for (int i = 0; i < count; i++) {
                        Unit unit = (Unit) Game.instance.units.elementAt(i);
                        if (!unit.isDead()) {
                            unit.paused = true;
                        }
                    }
                    return;
                }
                // Skills 7 and above only set the hit count; skill 7 plays as action 16.
                skillHitCounts[entry[1]] = 1;
                break;
            case 2:
                skillLevels[entry[1] + 8] = (byte) entry[2];
                activeSkills[entry[1] + 8] = true;
                skillDurations[entry[1] + 8] = new int[1];
                skillFrames[entry[1] + 8] = new int[1];
                skillFrames[entry[1] + 8][0] = 0;
                // Buff length in ticks: a duration of 50 at 20 ticks per second gives 100.
                skillDurations[entry[1] + 8][0] = skillTable[2][entry[1]].durations[entry[2] - 1] * Game.ticksPerSecond / 10;
                if (entry[1] == 0) {
                    // The buff is a percent of the current, already raised stat, parsed as a byte.
                    // For example, defense 300 with value 20 gives +60 until update clears it.
                    trainingBonus[3] = defense * Byte.parseByte(skillTable[2][entry[1]].values[entry[2] - 1]) / 100;
                } else {
                    trainingBonus[2] = attack * Byte.parseByte(skillTable[2][entry[1]].values[entry[2] - 1]) / 100;
                }
                updateStats(false);
                break;
            default:
                break;
        }
    }

    /**
     * Passive table layout: id, name, description, values list, max level, prerequisites list.
     * Cooldown, durations and costs are not read.
     */
    private ActorDef[] loadPassiveSkills(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        int count = stream.readInt();
        ActorDef[] defs = new ActorDef[count];
        for (int i = 0; i < count; i++) {
            defs[i] = new ActorDef();
            defs[i].id = stream.readByte();
            defs[i].name = stream.readUTF();
            defs[i].description = stream.readUTF();
            defs[i].values = ImageUtil.split(stream.readUTF(), ',');
            defs[i].maxLevel = stream.readByte();
            String[] prerequisites = ImageUtil.split(stream.readUTF(), ',');
            defs[i].prerequisites = new byte[prerequisites.length];
            for (int j = 0; j < defs[i].prerequisites.length; j++) {
                defs[i].prerequisites[j] = Byte.parseByte(prerequisites[j]);
            }
        }
        stream.close();
        in.close();
        return defs;
    }

    /**
     * Other-skill layout: id, name, description, max level, cooldown, durations, values, costs. No
     * prerequisites are read.
     */
    private ActorDef[] loadOtherSkills(String path) throws IOException {
        InputStream in = getClass().getResourceAsStream(path);
        DataInputStream stream = new DataInputStream(in);
        int count = stream.readInt();
        ActorDef[] defs = new ActorDef[count];
        for (int i = 0; i < count; i++) {
            defs[i] = new ActorDef();
            defs[i].id = stream.readByte();
            defs[i].name = stream.readUTF();
            defs[i].description = stream.readUTF();
            defs[i].maxLevel = stream.readByte();
            defs[i].cooldown = stream.readShort();
            String[] durations = ImageUtil.split(stream.readUTF(), ',');
            defs[i].durations = new short[durations.length];
            for (int j = 0; j < durations.length; j++) {
                defs[i].durations[j] = Short.parseShort(durations[j]);
            }
            defs[i].values = ImageUtil.split(stream.readUTF(), ',');
            String[] costs = ImageUtil.split(stream.readUTF(), ',');
            defs[i].mpCosts = new short[costs.length];
            for (int j = 0; j < costs.length; j++) {
                defs[i].mpCosts[j] = Short.parseShort(costs[j]);
            }
        }
        stream.close();
        in.close();
        return defs;
    }

    /**
     * Extends the base reset: clears target2, resumes time, ends slow and cancels skills except
     * skill 3 and buffs 8 and 9.
     */
    public final void resetState2() {
        super.resetState2();
        target2 = null;
        Game.instance.timeStopped = false;
        slowTime = 0;
        cancelSkills(false);
    }

    /**
     * With all false, skill 3 and indices 8 and 9 keep running; with all true, every effect is
     * cleared. Either way, the combo and queued attacks end.
     */
    public final void cancelSkills(boolean all) {
        resetState();
        pendingNext = false;
        comboQueued = false;
        this.comboStep = 0;
        for (int i = 0; i < activeSkills.length; i++) {
            if (all || i != 3 && i <= 7) {
                activeSkills[i] = false;
                skillDurations[i] = null;
                skillFrames[i] = null;
            }
        }
    }

    /**
     * Writes the player in a fixed order that load reads back in the same order. Errors are
     * printed and leave a partial stream.
     */
    final void save(DataOutputStream stream) {
        try {
            stream.writeByte(heroIndex);
            stream.writeShort(level_);
            stream.writeInt(exp);
            stream.writeInt(expToNext);
            stream.writeInt(posX);
            stream.writeInt(posY);
            stream.writeByte(facing);
            stream.writeShort(skillPoints);
            stream.writeShort(usedSkillPoints);
            for (int i = 0; i < unlockedBonus.length; i++) {
                stream.writeBoolean(unlockedBonus[i]);
                for (int j = 0; j < 7; j++) {
                    stream.writeInt(bonusStats[i][j]);
                }
            }
            for (int i = 0; i < equipped.length; i++) {
                if (equipped[i] == null) {
                    stream.writeBoolean(false);
                } else {
                    stream.writeBoolean(true);
                    equipped[i].write(stream);
                }
            }
            // skillPoints is written a second time here, and load reads it again at the matching
            // place.
            stream.writeShort(skillPoints);
            stream.writeInt(skillList.size());
            for (int i = 0; i < skillList.size(); i++) {
                LearnedSkill skill = (LearnedSkill) skillList.elementAt(i);
                stream.writeByte(skill.tableIndex);
                stream.writeByte(skill.def.id);
                stream.writeByte(skill.level);
            }
            stream.writeInt(hp);
            stream.writeInt(mp);
            // Inventory block: money, count, then per entry a tag, 0 followed by the equipment or
            // 1 followed by type id and count. A failure here is caught on its own, so the slot
            // block is still written.
            try {
                stream.writeInt(inventory.money);
                stream.writeInt(inventory.entries.size());
                for (int i = 0; i < inventory.entries.size(); i++) {
                    Object item = inventory.entries.elementAt(i);
                    if (item instanceof Equipment) {
                        stream.writeByte(0);
                        ((Equipment) item).write(stream);
                    } else if (item instanceof Consumable) {
                        stream.writeByte(1);
                        Consumable prop = (Consumable) item;
                        stream.writeByte(prop.span.typeId);
                        stream.writeByte(prop.count);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Per slot: a present flag, an active flag, then three ints for a skill or two for a
            // prop.
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] != null) {
                    stream.writeBoolean(true);
                    stream.writeBoolean(slotActive[i]);
                    if (slotActive[i]) {
                        stream.writeInt(slots[i][0]);
                        stream.writeInt(slots[i][1]);
                        stream.writeInt(slots[i][2]);
                    } else {
                        stream.writeInt(slots[i][0]);
                        stream.writeInt(slots[i][1]);
                    }
                } else {
                    stream.writeBoolean(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds a player from save's layout. Construction and initLevelStats give fresh state, and
     * saved fields then overwrite it. Returns null if the first reads fail, or a partly filled
     * player after a later error, with the exception printed.
     */
    static PlayerCharacter load(DataInputStream stream) {
        PlayerCharacter player = null;
        try {
            heroIndex = stream.readByte();
            short savedLevel = stream.readShort();
            player = new PlayerCharacter(heroIndex, savedLevel);
            player.initLevelStats();
            player.exp = stream.readInt();
            player.expToNext = stream.readInt();
            player.posX = stream.readInt();
            player.posY = stream.readInt();
            player.facing = stream.readByte();
            player.skillPoints = stream.readShort();
            player.usedSkillPoints = stream.readShort();
            for (int i = 0; i < player.unlockedBonus.length; i++) {
                player.unlockedBonus[i] = stream.readBoolean();
                for (int j = 0; j < 7; j++) {
                    player.bonusStats[i][j] = stream.readInt();
                }
            }
            for (int i = 0; i < player.equipped.length; i++) {
                if (!stream.readBoolean()) {
                    player.equipped[i] = null;
                } else {
                    // equip runs against the fresh inventory from the constructor and recomputes
                    // stats; Inventory.load later replaces that inventory.
                    player.equip((byte) i, Equipment.read(stream));
                }
            }
            player.skillPoints = stream.readShort();
            int count = stream.readInt();
            for (int i = 0; i < count; i++) {
                byte table = stream.readByte();
                byte id = stream.readByte();
                byte skillLevel = stream.readByte();
                LearnedSkill skill = new LearnedSkill(skillTable[table][id]);
                skill.tableIndex = table;
                skill.level = skillLevel;
                // Passive skills are reapplied here; active ones return through the slot block.
                if (table == 1) {
                    player.applyPassive(skill, id);
                }
                player.skillList.addElement(skill);
            }
            // Read after equipment and passives, so these saved values replace the ratio-scaled HP
            // and MP.
            player.hp = stream.readInt();
            player.mp = stream.readInt();
            player.inventory = Inventory.load(stream);
            for (int i = 0; i < player.slots.length; i++) {
                if (stream.readBoolean()) {
                    player.slotActive[i] = stream.readBoolean();
                    if (!player.slotActive[i]) {
                        // prop slot: its icon frame is saved with it
                        player.slots[i] = new int[2];
                        player.slots[i][0] = stream.readInt();
                        player.slots[i][1] = stream.readInt();
                        player.initPropSlot(i, player.slots[i][1]);
                        continue;
                    }
                    player.slots[i] = new int[3];
                    player.slots[i][0] = stream.readInt();
                    player.slots[i][1] = stream.readInt();
                    player.slots[i][2] = stream.readInt();
                    player.initSkillSlot(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }

    /**
     * Stores the avatar name, reloads image 2 of the action set when it exists, and tells the
     * game. A null name selects the default avatar_s_10, which needs actionSet loaded.
     */
    private void setAvatar(String avatar) {
        if (avatar != null) {
            this.avatarName = avatar;
            if (actionSet != null) {
                actionSet.images[2] = ImageUtil.loadCompressedImage("/action/" + avatar + ".p");
            }
            Game.instance.avatarChanged = true;
            return;
        }
        this.avatarName = "avatar_s_10";
        actionSet.images[2] = ImageUtil.loadCompressedImage("/action/" + this.avatarName + ".p");
        Game.instance.avatarChanged = true;
    }

    /**
     * An Integer is money. Equipment goes to the inventory, and a Consumable adds one of its kind
     * and notifies the game. Each adds a log line; other types log with a null name.
     */
    final void receive(Object item) {
        if (item instanceof Integer) {
            int amount = (Integer) item;
            addMoney(amount);
            Game.instance.addLog("\u5f97\u5230" + amount + "\u679a\u91d1\u5e01");
            return;
        }
        String name = null;
        if (item instanceof Equipment) {
            inventory.add((Equipment) item);
            name = ((Equipment) item).toTagString();
        } else if (item instanceof Consumable) {
            inventory.addProp(((Consumable) item).span, 1);
            Game.instance.notifyProp(((Consumable) item).span, 1, true);
            name = ((Consumable) item).toColoredText();
        }
        Game.instance.addLog("\u5f97\u5230\u4e86" + name);
    }

    /**
     * Adds money, 10% more once bonus 3 is unlocked (500 becomes 550). The total is clamped to
     * 0..99,999,999, so negative amounts lower it but never below 0. Bonus 0 is then tested.
     */
    public final void addMoney(int amount) {
        if (!unlockedBonus[3]) {
            inventory.money += amount;
        } else {
            inventory.money += amount * 110 / 100;
        }
        if (inventory.money > 99999999) {
            inventory.money = 99999999;
        }
        if (inventory.money < 0) {
            inventory.money = 0;
        }
        checkBonus((byte) 0);
    }
}
