/*
 * Models one equipment item built from an ItemInfo template and a rank, and keeps its stat totals
 * and a tagged description in step with its base and growth values. The constructor scales base
 * stats by rank and calls rebuild. refreshStats sets growth from per-level tables or clears it,
 * then rebuilds. Any direct change to base or growth fields needs a rebuild call before the totals
 * or description are current. read and write move every saved field through a data stream in one
 * fixed order, so the two methods must stay matched.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Equipment {

    /**
     * Wraps the template name in a colour tag. Rank 0 and any rank outside 1 to 3 use colour 0
     * with -1. Ranks 1 to 3 use Game.qualityColors[rank], with -1 for rank 1 and 0 for ranks 2 and
     * 3.
     */
    public final String toTagString() {
        switch (rank) {
            case 0: // '\0'
            default:
                return new StringBuffer().append(" <c=0,-1,1>")
                .append(template.name).append("</c>").toString();

            case 1: // '\001'
                return new StringBuffer().append(" <c=").append(Game.qualityColors[1])
                .append(",-1,1>").append(template.name).append("</c>").toString();

            case 2: // '\002'
                return new StringBuffer().append(" <c=").append(Game.qualityColors[2])
                .append(",0,1>").append(template.name).append("</c>").toString();

            case 3: // '\003'
                return new StringBuffer().append(" <c=").append(Game.qualityColors[3])
                .append(",0,1>").append(template.name).append("</c>").toString();
        }
    }

    /**
     * Integer division rounds the bonus down, so attack 15 at rank 1 gives 15 + 150/100 = 16. At
     * ranks 1 to 3, a base stat of zero or below leaves the field at 0. Any rank outside 0 to 3
     * leaves all four stats at 0. Crit, hit and dodge are copied unscaled. rebuild runs last so
     * the totals and description match the new values.
     */
    public Equipment(ItemInfo info, byte r) {
        slot = 0;
        counter = 0;
        slots = new Consumable[2];
        hpTable = new int[4];
        mpTable = new int[4];
        attackTable = new int[4];
        defenseTable = new int[4];
        template = info;
        rank = r;
        // higher ranks raise the template's base stats by 10%, 30% or 50%
        switch (rank) {
            case 0: // '\0'
                attack = template.attack;
                defense = template.defense;
                hp = template.hp;
                mp = template.mp;
                break;

            case 1: // '\001'
                if (template.attack > 0)
                    attack = template.attack + (template.attack * 10) / 100;
                if (template.defense > 0)
                    defense = template.defense + (template.defense * 10) / 100;
                if (template.hp > 0)
                    hp = template.hp + (template.hp * 10) / 100;
                if (template.mp > 0)
                    mp = template.mp + (template.mp * 10) / 100;
                break;

            case 2: // '\002'
                if (template.attack > 0)
                    attack = template.attack + (template.attack * 30) / 100;
                if (template.defense > 0)
                    defense = template.defense + (template.defense * 30) / 100;
                if (template.hp > 0)
                    hp = template.hp + (template.hp * 30) / 100;
                if (template.mp > 0)
                    mp = template.mp + (template.mp * 30) / 100;
                break;

            case 3: // '\003'
                if (template.attack > 0)
                    attack = template.attack + (template.attack * 50) / 100;
                if (template.defense > 0)
                    defense = template.defense + (template.defense * 50) / 100;
                if (template.hp > 0)
                    hp = template.hp + (template.hp * 50) / 100;
                if (template.mp > 0)
                    mp = template.mp + (template.mp * 50) / 100;
                break;

            default:
                break;
        }
        critBonus = template.crit;
        hitBonus = template.hit;
        dodgeBonus = template.dodge;
        rebuild();
    }

    /**
     * identified wins over cleared. Table index is enhanceLevel - 2, so enhanceLevel must be 2 to
     * 5 for the four-entry tables; level 3 reads index 1. With neither flag set, growth stays as
     * it is but is still rebuilt.
     */
    public final void refreshStats() {
        if (identified) {
            hpGrowth = hpTable[enhanceLevel - 2];
            mpGrowth = mpTable[enhanceLevel - 2];
            attackGrowth = attackTable[enhanceLevel - 2];
            defenseGrowth = defenseTable[enhanceLevel - 2];
        } else
        if (cleared) {
            hpGrowth = 0;
            mpGrowth = 0;
            attackGrowth = 0;
            defenseGrowth = 0;
        }
        rebuild();
    }

    /**
     * idx must be 0 or 1, since slots holds two entries.
     */
    final void setSlot(byte idx, Consumable c) {
        slots[idx] = c;
    }

    /**
     * Each total is base plus growth, and the three rates copy their bonuses. The description
     * starts with the template note, then the required level in a green tag, then the enhance
     * level in a red tag when it is above zero. Each positive stat is then appended with a fixed
     * label. Rate bonuses are divided by 100 with integer division: a dodge bonus of 250 shows 2%,
     * and anything below 100 shows 0%.
     */
    final void rebuild() {
        totalHp = hp + hpGrowth;
        totalMp = mp + mpGrowth;
        totalAttack = attack + attackGrowth;
        totalDefense = defense + defenseGrowth;
        critRate = critBonus;
        hitRate = hitBonus;
        dodgeRate = dodgeBonus;
        StringBuffer buf = new StringBuffer(template.note);
        buf.append("\u88C5\u5907\u6240\u9700\u7B49\u7EA7<c=00ff00,0,1>");
        buf.append(template.requiredLevel);
        buf.append("</c>");
        if (enhanceLevel > 0) {
            buf.append(",\u5F3A\u5316\u7B49\u7EA7<c=ff0000,0,1>");
            buf.append(enhanceLevel);
            buf.append("</c>");
        }
        buf.append("\n\u88C5\u5907\u540E");
        if (totalAttack > 0)
            buf.append(new StringBuffer().append("\u653B\u51FB\u529B\u589E\u52A0")
            .append(totalAttack).toString());
        if (totalDefense > 0)
            buf.append(new StringBuffer().append("\u9632\u5FA1\u529B\u589E\u52A0")
            .append(totalDefense).toString());
        if (totalHp > 0)
            buf.append(new StringBuffer().append(",\u751F\u547D\u503C\u589E\u52A0")
            .append(totalHp).toString());
        if (totalMp > 0)
            buf.append(new StringBuffer().append(",\u9B54\u6CD5\u503C\u589E\u52A0")
            .append(totalMp).toString());
        if (dodgeBonus > 0)
            buf.append(new StringBuffer().append(",\u95EA\u907F\u7387\u589E\u52A0")
            .append(dodgeBonus / 100).append("%").toString());
        if (hitBonus > 0)
            buf.append(new StringBuffer().append(",\u547D\u4E2D\u7387\u589E\u52A0")
            .append(hitBonus / 100).append("%").toString());
        if (critBonus > 0)
            buf.append(new StringBuffer().append(",\u66B4\u51FB\u7387\u589E\u52A0")
            .append(critBonus / 100).append("%").toString());
        description = buf.toString();
    }

    /**
     * Reads fields in write's order. The template comes from Game.itemInfos at the saved id, so
     * each id must equal its index there. The constructor's rank-scaled stats are then replaced by
     * the saved ones. The flags identified, cleared and locked are not stored and come back false.
     * On any exception the trace is printed and the result is null if the failure came before
     * construction, otherwise a partly filled item.
     */
    static Equipment read(DataInputStream dis) {
        Equipment eq = null;
        try {
            byte idx = dis.readByte();
            byte r = dis.readByte();
            eq = new Equipment(Game.itemInfos[idx], r);
            eq.enhanceLevel = dis.readByte();
            eq.hp = dis.readInt();
            eq.mp = dis.readInt();
            eq.attack = dis.readInt();
            eq.defense = dis.readInt();
            eq.critBonus = dis.readInt();
            eq.hitBonus = dis.readInt();
            eq.dodgeBonus = dis.readInt();
            eq.hpGrowth = dis.readInt();
            eq.mpGrowth = dis.readInt();
            eq.attackGrowth = dis.readInt();
            eq.defenseGrowth = dis.readInt();
            // Tables are interleaved by index: hp, mp, attack and defense for index 0, then for
            // index 1, and so on.
            for (int i = 0; i < 4; i++) {
                eq.hpTable[i] = dis.readInt();
                eq.mpTable[i] = dis.readInt();
                eq.attackTable[i] = dis.readInt();
                eq.defenseTable[i] = dis.readInt();
            }

            // Each slot is a presence flag, followed only when true by a byte index into
            // Game.itemTypes. The slot is rebuilt as a new Consumable with argument 1.
            for (byte i2 = 0; i2 < eq.slots.length; i2++)
                if (!dis.readBoolean()) {
                    eq.slots[i2] = null;
                } else {
                    byte ci = dis.readByte();
                    Consumable cc = new Consumable(Game.itemTypes[ci],
                    1);
                    eq.slots[i2] = cc;
                }

            // Recomputes totals and the description from the loaded base and growth values.
            eq.rebuild();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return eq;
    }

    /**
     * writeByte keeps only the low 8 bits, so id, rank and enhanceLevel must fit in a byte to
     * round-trip. Exceptions are printed and swallowed, so a failed write can leave a partial
     * record with no signal to the caller.
     */
    final void write(DataOutputStream dos) {
        try {
            dos.writeByte(template.id);
            dos.writeByte(rank);
            dos.writeByte(enhanceLevel);
            dos.writeInt(hp);
            dos.writeInt(mp);
            dos.writeInt(attack);
            dos.writeInt(defense);
            dos.writeInt(critBonus);
            dos.writeInt(hitBonus);
            dos.writeInt(dodgeBonus);
            dos.writeInt(hpGrowth);
            dos.writeInt(mpGrowth);
            dos.writeInt(attackGrowth);
            dos.writeInt(defenseGrowth);
            for (int i = 0; i < 4; i++) {
                dos.writeInt(hpTable[i]);
                dos.writeInt(mpTable[i]);
                dos.writeInt(attackTable[i]);
                dos.writeInt(defenseTable[i]);
            }

            for (byte i2 = 0; i2 < slots.length; i2++)
                if (slots[i2] != null) {
                    dos.writeBoolean(true);
                    // This type id is what read uses to pick the Game.itemTypes entry.
                    dos.writeByte(slots[i2].span.typeId);
                } else {
                    dos.writeBoolean(false);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ItemInfo template;
    public String description;
    public byte rank;
    public byte enhanceLevel;
    public int totalHp;
    public int totalMp;
    public int totalAttack;
    public int totalDefense;
    /**
     * Set by rebuild from the private bonus fields.
     */
    public int critRate;
    public int hitRate;
    public int dodgeRate;
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    private int critBonus;
    private int hitBonus;
    private int dodgeBonus;
    /**
     * Added to the matching base stat in rebuild; refreshStats loads them from the tables or
     * zeroes them.
     */
    public int hpGrowth;
    public int mpGrowth;
    public int attackGrowth;
    public int defenseGrowth;
    public byte slot = 0;
    public int counter = 0;
    public boolean identified;
    public boolean cleared;
    public boolean locked;
    public Consumable slots[] = new Consumable[2];
    public int bonusA;
    public int bonusB;
    public int bonusC;
    public int bonusD;
    /**
     * Four growth values per stat, picked by enhanceLevel - 2 in refreshStats and saved with the
     * item.
     */
    int hpTable[];
    int mpTable[];
    int attackTable[];
    int defenseTable[];
    public int unusedP;
    public int unusedQ;
    public int unusedR;
    public int unusedS;
}
