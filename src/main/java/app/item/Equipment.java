/*
 * Models one piece of equipment whose category, quality, level and enhancement drive formula-based
 * stats, with up to three Stone slots adding flat and percentage bonuses. The constructor decodes
 * a level code and rolls or computes a base attack; create then overwrites attack for a named
 * sword kind. The bonus getters combine base value, summed gem percentages and an enhancement
 * growth percentage, then add flat gem bonuses. getLines and getDescription call those getters to
 * build display text. getCritBonus and getDefenseBonus rewrite baseCrit and defenseBase on every
 * call, so those fields only hold the last computed value.
 */
package app.item;

import app.game.GameCanvas;
import app.game.TextPager;
import app.graphics.SpriteDraw;
import app.game2.GameScreen;
import app.game2.HudPainter;
import app.game2.IntList;

public final class Equipment implements Item {

    /**
     * getLines adds a "not for sale" line for the sword kind equal to this value. Because the
     * field is a mutable static, changing it changes the marked kind for every instance.
     */
    public static int UNSELLABLE_KIND = 3;

    /**
     * Selects the branch in every stat, growth and icon switch; values outside 1 to 6 fall to the
     * zero or no-draw defaults.
     */
    private byte category;
    private int attack;
    /**
     * Recomputed from level and quality at the start of each getDefenseBonus call, so any earlier
     * value is discarded.
     */
    private int defenseBase;
    private int quality;
    private int level;
    private Stone gemSlot1;
    private Stone gemSlot2;
    private Stone magicGem;
    /**
     * Reused by getLines, which clears it and refills it on each call instead of allocating a new
     * list.
     */
    private IntList lines;
    private int enhancement; // 强化等级
    private int baseCrit;
    /**
     * Stays -1 unless the constructor gets a level code of 10 or more; getName only uses the fixed
     * sword names for kinds 0 to 2.
     */
    private int swordKind = -1;

    public static Equipment createSample() {
        // A level code of 13 makes swordKind and level both 3, and kind 3 matches UNSELLABLE_KIND,
        // so getLines adds the not-for-sale line.
        Equipment e = new Equipment((byte) 1, 3, 3 + 10);

        System.out.println("se=" + e.swordKind);
        return e;
    }

    /**
     * A levelCode of 10 or more encodes a sword kind as levelCode - 10. Level then becomes
     * levelCode - 10 only when that exceeds 2, otherwise 0: 13 gives kind 3 and level 3, while 11
     * gives kind 1 and level 0.
     */
    public Equipment(byte category, int quality, int levelCode) {
        lines = new IntList();
        this.category = category;
        this.quality = quality;

        if (levelCode >= 10) {
            level = levelCode - 10 > 2 ? levelCode - 10 : 0;
            swordKind = levelCode - 10;
            // level must be assigned first, because the category 1 formula in computeAttack reads
            // the level field rather than its parameter.
            computeAttack(category, quality, level);
        } else {
            level = levelCode;
            computeAttack(category, quality, levelCode);
        }
    }

    /**
     * Builds a category 1, quality 0 sword. The constructor's random attack is replaced below, and
     * any kind other than 0 or 1 takes the highest attack and crit values.
     */
    public static Equipment create(int kind) {
        Equipment sword = new Equipment((byte) 1, 0, kind + 10);
        sword.swordKind = kind;

        int baseAttack = 0;
        if (kind == 0) {
            baseAttack = 1260;
        } else if (kind == 1) {
            baseAttack = 2000;
        } else {
            baseAttack = 4000;
        }
        sword.attack = baseAttack;

        int crit = 0;
        if (kind == 0) {
            crit = 15;
        } else if (kind == 1) {
            crit = 20;
        } else {
            crit = 30;
        }
        // getCritBonus overwrites baseCrit with 1 or 0 on every call, so this value only lasts
        // until then.
        sword.baseCrit = crit;
        return sword;
    }

    /**
     * Sums the flat attack bonus of each filled slot; with no stones it returns 0.
     */
    private int getGemBonus() {
        int bonus = 0;
        if (gemSlot1 != null) {
            bonus += gemSlot1.getAttackBonus();
        }
        if (gemSlot2 != null) {
            bonus += gemSlot2.getAttackBonus();
        }
        if (magicGem != null) {
            bonus += magicGem.getAttackBonus();
        }
        return bonus;
    }

    /**
     * Returns the attack percentage for category 1 only, as a piecewise table. Enhancement 8 gives
     * 30 + 10*2 = 50, and 13 gives 90 + 20*7 = 230. getAttackBonus passes the enhancement field
     * itself, so there the argument and the field agree.
     */
    public final int getAttackGrowth(int enhan) {
        switch (category) {
            case 1://武器
                // only the first check uses the argument; the values come from the enhancement field
                if (enhan <= 6) {
                    return 5 * enhancement;
                }
                if (enhancement < 13) {
                    return (30 + 10 * (enhancement - 6));
                }
                if (enhancement >= 13) {
                    return (90 + 20 * (enhancement - 6));
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Returns the defense percentage for categories 4 and 5, using the same table as attack
     * growth. Enhancement 10 gives 30 + 10*4 = 70.
     */
    public final int getDefenseGrowth(int enhan) {
        switch (category) {
            case 4:
            case 5:
                if (enhan <= 6) {
                    return enhan * 5;
                }
                if (enhan < 13) {
                    return (30 + 10 * (enhan - 6));
                }
                if (enhan >= 13) {
                    return (90 + 20 * (enhan - 6));
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Returns extra crit for category 3: one per level up to 6, then 6 + 2 per level past 6, then
     * 18 + 4 per level past 6. Enhancement 13 gives 18 + 28 = 46.
     */
    public final int getCritGrowth() {
        switch (category) {
            case 3:
                if (enhancement <= 6) {
                    return enhancement;
                }
                if (enhancement < 13) {
                    return (6 + 2 * (enhancement - 6));
                }
                if (enhancement >= 13) {
                    return (18 + 4 * (enhancement - 6));
                } else {
                    return 0;
                }
            default:
                return 0;
        }
    }

    /**
     * Returns extra MP for category 6. Enhancement 9 gives 120 + 40*3 = 240, and a negative
     * enhancement gives a negative result.
     */
    public final int getMpGrowth() {
        switch (category) {
            case 6:
                if (enhancement <= 6) {
                    return enhancement * 20;
                }
                if (enhancement < 13) {
                    return (120 + 40 * (enhancement - 6));
                }
                if (enhancement >= 13) {
                    return (360 + 80 * (enhancement - 6));
                } else {
                    return 0;
                }
            default:
                return 0;
        }

    }

    /**
     * Returns extra HP for categories 6 and 2 on separate tables. For category 2, enhancement 7
     * gives 180 + 60 = 240.
     */
    public final int getHpGrowth() {
        switch (category) {
            case 6:
                if (enhancement <= 6) {
                    return enhancement * 10;
                }
                if (enhancement < 13) {
                    return (60 + 20 * (enhancement - 6));
                }
                if (enhancement >= 13) {
                    return (180 + 40 * (enhancement - 6));
                }
                break;
            case 2:
                if (enhancement <= 6) {
                    return enhancement * 30;
                }
                if (enhancement < 13) {
                    return (180 + 60 * (enhancement - 6));
                }
                if (enhancement >= 13) {
                    return (540 + 100 * (enhancement - 6));
                }
                break;
            default:
                return 0;
        }
        return 0;
    }

    /**
     * Category 1 rolls attack between two bounds built from the level and quality fields, ignoring
     * l and q. At level 0 and quality 0 the bounds are 4+7+12 = 23 and 5+10+30 = 45. Category 3
     * uses the parameters, so l = 2, q = 1 gives 20*4 = 80. Other categories leave attack
     * unchanged.
     */
    private void computeAttack(byte b, int q, int l) {
        // 随机攻击力
        switch (b) {
            case 1://武器
                attack = GameCanvas.randomRange(4 * (level + 1) * (level + 1) + 7 * (level * 10 + level + 1) + 12 * (level + 1) + quality * (level * 10 + 20),
                        5 * (level + 1) * (level + 1) + 10 * (level * 10 + level + 1) + 30 * (level + 1) + quality * (level * 10 + 20));
                break;
            case 2:
            case 4:
            case 5:
            case 6:
                break;
            case 3:
                attack = 20 * (l + 1 + q);
                break;
        }

    }

    public final void draw(int scrX, int scrY, int anchor) {
        // 绘制品质颜色指示
        SpriteDraw.drawRegion(HudPainter.uiTwoSheet.loadFrame(0), scrX, scrY, 21 * quality, 0, 21, 21, 3);
        switch (category) {
            case 1: // 武器
                // 武器图标
                if (this.level < 3) {
                    SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(16), scrX, scrY, 0, 0, 22, 22, 3);
                } else if (this.level < 7) {
                    SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), scrX, scrY, 126, 0, 21, 21, 3);
                } else {
                    SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), scrX, scrY, 147, 0, 21, 21, 3);
                }
                break;
            case 2:
                // Categories 2 to 6 step 22 pixels along frame 16; any other category draws only
                // the quality square.
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(16), scrX, scrY, 22, 0, 22, 22, 3);
                break;
            case 3:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(16), scrX, scrY, 44, 0, 22, 22, 3);
                break;
            case 4:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(16), scrX, scrY, 66, 0, 22, 22, 3);
                break;
            case 5:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(16), scrX, scrY, 88, 0, 22, 22, 3);
                break;
            case 6:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(16), scrX, scrY, 110, 0, 22, 22, 3);
                break;
        }
    }

    public final byte getCategory() {
        return category;
    }

    public final int getLevel() {
        return level;
    }

    public final int getRawLevel() {
        return level;
    }

    public final int getEnhancement() {
        return enhancement;
    }

    /**
     * No range check is made; negative values give negative growth from every table, and the value
     * also appears in the default name.
     */
    public final void setEnhancement(int enhancement) {
        this.enhancement = enhancement;
    }

    /**
     * For categories 1 and 3, attack is scaled by (100 + gem percent + growth) / 100 and then flat
     * gem bonuses are added. With attack 200, 10 gem percent and category 1 enhancement 4 (growth
     * 20), the result is 200*130/100 = 260 plus flat bonuses. Category 3 gets no growth because
     * getAttackGrowth only serves category 1.
     */
    public final int getAttackBonus() {
        switch (category) {
            case 1: // 武器
            case 3:
                int attackBonus = attack;
                int gemPercent = 0;
                if (gemSlot1 != null) {
                    gemPercent += gemSlot1.getAttackPercent();
                }
                if (gemSlot2 != null) {
                    gemPercent += gemSlot2.getAttackPercent();
                }
                if (magicGem != null) {
                    gemPercent += magicGem.getAttackPercent();
                }
                // The multiplication happens before the integer division, so truncation happens
                // once, on the final value.
                attackBonus = attackBonus * (100 + (gemPercent + getAttackGrowth(enhancement))) / 100;
                return attackBonus + getGemBonus();
            default:
                return getGemBonus();
        }
    }

    public final int getAttack() {
        return attack;
    }

    public final void setAttack(int attack) {
        this.attack = attack;
    }

    /**
     * Starts from 1 for categories 1 and 3 and 0 otherwise, then adds gem crit and category 3 crit
     * growth. For example, category 3 at enhancement 2 with no gems gives 1 + 2 = 3.
     */
    public final int getCritBonus() {
        switch (category) {
            case 1: // 武器
            case 3:
                baseCrit = 1;
                break;
            default:
                baseCrit = 0;
                break;
        }
        int bonus = baseCrit;
        if (gemSlot1 != null) {
            bonus += gemSlot1.getCritBonus();
        }
        if (gemSlot2 != null) {
            bonus += gemSlot2.getCritBonus();
        }
        if (magicGem != null) {
            bonus += magicGem.getCritBonus();
        }
        return bonus + getCritGrowth();
    }

    /**
     * The base uses a per-category multiplier m as m*(level+1) + m*quality/2, where the quality
     * part is multiplied before halving. Category 4, level 2, quality 1 gives 90 + 15 = 105. Gem
     * percent and growth (categories 4 and 5 only) scale that base, and flat armor bonuses are
     * added last.
     */
    public final int getDefenseBonus() {
        switch (category) {
            case 6:
                defenseBase = 15 * (level + 1) + 15 * quality / 2;
                break;
            case 4:
                defenseBase = 30 * (level + 1) + 30 * quality / 2;
                break;
            case 5:
                defenseBase = 20 * (level + 1) + 20 * quality / 2;
                break;
            case 2:
                defenseBase = 10 * (level + 1) + 10 * quality / 2;
                break;
            default:
                defenseBase = 0;
                break;
        }
        int defense = defenseBase;
        int gemPercent = 0;
        if (gemSlot1 != null) {
            gemPercent += gemSlot1.getDefensePercent();
        }
        if (gemSlot2 != null) {
            gemPercent += gemSlot2.getDefensePercent();
        }
        if (magicGem != null) {
            gemPercent += magicGem.getDefensePercent();
        }
        defense = defense * (100 + (gemPercent + getDefenseGrowth(enhancement))) / 100;

        int armorBonus = 0;
        if (gemSlot1 != null) {
            armorBonus += gemSlot1.getArmorBonus();
        }
        if (gemSlot2 != null) {
            armorBonus += gemSlot2.getArmorBonus();
        }
        if (magicGem != null) {
            armorBonus += magicGem.getArmorBonus();
        }
        return defense + armorBonus;
    }

    /**
     * Sums gem HP bonuses and adds the HP growth for categories 2 and 6.
     */
    public final int getHpBonus() {
        int bonus = 0;
        if (gemSlot1 != null) {
            bonus += gemSlot1.getHpBonus();
        }
        if (gemSlot2 != null) {
            bonus += gemSlot2.getHpBonus();
        }
        if (magicGem != null) {
            bonus += magicGem.getHpBonus();
        }
        return bonus + getHpGrowth();
    }

    /**
     * Gems add nothing here; only category 6 growth counts.
     */
    public final int getMpBonus() {
        return getMpGrowth();
    }

    /**
     * Only the magic gem slot contributes lifesteal.
     */
    public final int getLifestealBonus() {
        int percent = 0;
        if (magicGem != null) {
            percent += magicGem.getLifestealPercent();
        }
        return percent;
    }

    public final int getSlots() {
        return 1;
    }

    /**
     * A quality outside 0 to 3 gets no label text.
     */
    public final String getQualityName() {
        switch (quality) {
            case 0: return "普通级";
            case 1: return "精良级";
            case 2: return "史诗级";
            case 3: return "传说级";
            default: return "";
        }
    }

    public final String getName() {
        switch (swordKind) {
            case 0:
                return "无双剑";
            case 1:
                return "命运剑";
            case 2:
                return "皇者剑";
            default:
                StringBuffer buffer = new StringBuffer();
                TextPager names = GameScreen.itemNames;
                int base = (this.category - 1) * 10;
                buffer.append(names.getLine(base + this.level));
                return buffer.append("（").append(enhancement).append("）").toString();
        }
    }

    /**
     * Clears and refills the shared list on each call, then copies it into a new array so callers
     * get their own array. Bonus lines appear only when positive, and each getter runs twice, once
     * for the test and once for the text.
     */
    public final String[] getLines() {
        if (this.lines == null) {
            this.lines = new IntList();
        }

        this.lines.clear();
        this.lines.add(getName());
        if (swordKind == UNSELLABLE_KIND) {
            this.lines.add("不可出售");
        }
        // The stored level is shown times ten, so level 3 displays as 30.
        this.lines.add("装备等级" + (this.level * 10) + "级");
        this.lines.add("装备品质:" + getQualityName());
        if (this.getAttackBonus() > 0) {
            this.lines.add("附加攻击:" + this.getAttackBonus());
        }
        if (this.getDefenseBonus() > 0) {
            this.lines.add("附加防御:" + this.getDefenseBonus());
        }
        if (this.getCritBonus() > 0) {
            this.lines.add("附加暴击:" + this.getCritBonus());
        }
        if (this.getLifestealBonus() > 0) {
            this.lines.add("附加吸血:" + this.getLifestealBonus() + "%");
        }
        if (this.getHpBonus() > 0) {
            this.lines.add("附加血值:" + this.getHpBonus());
        }
        if (this.gemSlot1 != null) {
            this.lines.add("镶嵌宝石:" + this.gemSlot1.getName());
        }
        if (gemSlot2 != null) {
            this.lines.add("镶嵌宝石:" + this.gemSlot2.getName());
        }

        if (magicGem != null) {
            this.lines.add("附魔宝石:" + this.magicGem.getName());
        }
        String[] result = new String[this.lines.size()];
        for (int i = 0; i < this.lines.size(); ++i) {
            result[i] = this.lines.getAt(i);
        }

        return result;
    }

    /**
     * Builds the same facts as getLines in one string separated by spaces, but without the
     * not-for-sale line.
     */
    public final String getDescription() {
        // String concatenation turns a null name into the text "null" instead of throwing.
        String name = "" + this.getName();
        StringBuffer buffer = new StringBuffer();
        String text = buffer.append(name).append("  装备等级").append(this.level * 10).append("级").toString();
        text = text + "   装备品质:" + this.getQualityName();
        if (this.getAttackBonus() > 0) {
            text = text + "  附加攻击:" + this.getAttackBonus();
        }
        if (this.getDefenseBonus() > 0) {
            text = text + "  附加防御:" + this.getDefenseBonus();
        }
        if (this.getCritBonus() > 0) {
            text = text + "  附加暴击:" + this.getCritBonus();
        }
        if (this.getLifestealBonus() > 0) {
            text = text + "  附加吸血:" + this.getLifestealBonus() + "%";
        }
        if (this.getHpBonus() > 0) {
            text = text + "  附加血值:" + this.getHpBonus();
        }
        if (this.gemSlot1 != null) {
            text = text + "  镶嵌宝石:" + this.gemSlot1.getName();
        }
        if (gemSlot2 != null) {
            text = text + "  镶嵌宝石:" + this.gemSlot2.getName();
        }
        if (magicGem != null) {
            text = text + "  附魔宝石:" + this.magicGem.getName();
        }

        return text;
    }

    public final void clear() {
    }

    public final Stone getGemSlot1() {
        return gemSlot1;
    }

    /**
     * Clears the displaced stone before storing the new one; passing null just empties the slot.
     */
    public final void setGemSlot1(Stone stone) {
        if (gemSlot1 != null) {
            gemSlot1.clear();
            gemSlot1 = null;
        }
        gemSlot1 = stone;
    }

    public final Stone getGemSlot2() {
        return gemSlot2;
    }

    /**
     * Follows the same replace-and-clear order as the first gem slot.
     */
    public final void setGemSlot2(Stone stone) {
        if (gemSlot2 != null) {
            gemSlot2.clear();
            gemSlot2 = null;
        }
        gemSlot2 = stone;
    }

    public final Stone getMagicGem() {
        return magicGem;
    }

    /**
     * Follows the same replace-and-clear order as the gem slots.
     */
    public final void setMagicGem(Stone stone) {
        if (magicGem != null) {
            magicGem.clear();
            magicGem = null;
        }
        magicGem = stone;
    }

    public final int getQuality() {
        return quality;
    }

    public final int getSwordKind() {
        return swordKind;
    }

}
