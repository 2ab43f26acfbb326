/*
 * Models a stone item whose type picks its group: types 1 to 4 give a fixed stat, types 5 to 8
 * give a stat that grows with a tier from 0 to 3, type 9 is a further named stone, and 10 to 12
 * are only drawn or named. Each stat getter returns a bonus only for its own types, so at most one
 * is nonzero for any stone. getDescription and getLines both walk the getters in the same order to
 * build text, and getName joins a tier adjective to the stone name for types 5 to 8.
 */
package app.item;

import app.game2.HudPainter;
import app.game2.IntList;
import app.graphics.SpriteDraw;

public final class Stone implements Item {
    private byte type;
    /**
     * Stored only for types 5 to 8; other types leave it at 0, which getLevel then reports.
     */
    private int tier;
    /**
     * Indexed by type - 1: entries 0 to 3 serve types 1 to 4, entries 4 to 7 serve types 5 to 8,
     * and the last serves type 9.
     */
    private String[] stoneNames = new String[] {
        "青龙之力", "狂暴白虎", "不破玄武", "朱雀泣血", "蓝宝石", "绿宝石", "红宝石", "紫宝石", "强化石"
    };
    /**
     * Prefixes for tiers 0 to 3 of types 5 to 8.
     */
    private String[] adjectives = new String[] {"破碎的", "小块的", "完美的", "极致的"};
    private IntList lines = new IntList();

    public Stone(byte type, int tier) {
        this.type = type;
        if (this.type >= 5 && this.type <= 8) {
            this.tier = tier;
        }
    }

    /**
     * Only type 5 grants HP, scaling 60, 120, 200, 400 over tiers 0 to 3; a tier outside that
     * range yields 0.
     */
    public final int getHpBonus() {
        switch (this.type) {
            case 5:
                switch (this.tier) {
                    case 0: return 60;
                    case 1: return 120;
                    case 2: return 200;
                    case 3: return 400;
                    default: return 0;
                }
            default: return 0;
        }
    }

    /**
     * Types 1, 3 and 4 give fixed values that ignore tier, since the constructor never stores a
     * tier for them.
     */
    public final int getAttackPercent() {
        switch (this.type) {
            case 1: return 20;
            default: return 0;
        }
    }

    /**
     * Type 7 only: 5, 10, 15 or 25 by tier.
     */
    public final int getAttackBonus() {
        switch (this.type) {
            case 7:
                switch (this.tier) {
                    case 0: return 5;
                    case 1: return 10;
                    case 2: return 15;
                    case 3: return 25;
                    default: return 0;
                }
            default: return 0;
        }
    }

    /**
     * Type 2 gives a flat 20, while type 8 gives 1 to 4 by tier; for example, tier 2 returns 3.
     */
    public final int getCritBonus() {
        switch (this.type) {
            case 2: return 20;
            case 8:
                switch (this.tier) {
                    case 0: return 1;
                    case 1: return 2;
                    case 2: return 3;
                    case 3: return 4;
                    default: return 0;
                }
            default: return 0;
        }
    }

    /**
     * Type 6 only: 2, 4, 7 or 10 by tier.
     */
    public final int getArmorBonus() {
        switch (this.type) {
            case 6:
                switch (this.tier) {
                    case 0: return 2;
                    case 1: return 4;
                    case 2: return 7;
                    case 3: return 10;
                    default: return 0;
                }
            default: return 0;
        }
    }

    public final int getDefensePercent() {
        switch (this.type) {
            case 3: return 20;
            default: return 0;
        }
    }

    public final int getLifestealPercent() {
        switch (this.type) {
            case 4: return 1;
            default: return 0;
        }
    }

    /**
     * Types 1 to 4 take cells from x 315 in steps of 21 (type 4 at 378), types 5 to 8 from 231
     * (type 8 at 294), and type 9 uses 399, the cell after type 4; types outside 1 to 12 draw
     * nothing.
     */
    public final void draw(int x, int y, int anchor) {
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 4:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 315 + (this.type - 1) * 21, 0, 21, 21, 3);
                return;
            case 5:
            case 6:
            case 7:
            case 8:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 231 + (this.type - 5) * 21, 0, 21, 21, 3);
                return;
            case 9:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 399, 0, 21, 21, 3);
                return;
            case 10:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 168, 0, 21, 21, 3);
                return;
            case 11:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 210, 0, 21, 21, 3);
                return;
            case 12:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 462, 0, 21, 21, 3);
                return;
            default: return;
        }
    }

    public final int getSlots() {
        return 0;
    }

    public final byte getCategory() {
        return this.type;
    }

    @Override
    public final String getName() {
        switch (this.type) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
                return this.stoneNames[this.type - 1];
            case 5:
            case 6:
            case 7:
            case 8:
                // A tier above 3 is clamped in the field itself, so once the name is read, the
                // stat getters and getLevel also see 3.
                if (this.tier > this.adjectives.length - 1) {
                    this.tier = 3;
                }
                // For example, type 6 at tier 2 yields adjectives[2] followed by stoneNames[5].
                return this.adjectives[this.tier] + this.stoneNames[this.type - 1];
            case 11:
                return "火焰杯";
            default:
                return "石头" + this.type;
        }
    }

    @Override
    public final String getDescription() {
        // Appends a space-led phrase for each nonzero stat, in the same order getLines uses, so a
        // stone with no bonus returns an empty string.
        String desc = "";
        if (this.getDefensePercent() > 0) {
            desc = desc + " \u589e\u52a0\u9632\u5fa1" + this.getDefensePercent() + "%";
        }
        if (this.getArmorBonus() > 0) {
            desc = desc + " \u589e\u52a0\u9632\u5fa1" + this.getArmorBonus();
        }
        if (this.getCritBonus() > 0) {
            desc = desc + " \u589e\u52a0\u66b4\u51fb" + this.getCritBonus();
        }
        if (this.getAttackPercent() > 0) {
            desc = desc + " \u589e\u52a0\u653b\u51fb" + this.getAttackPercent() + "%";
        }
        if (this.getAttackBonus() > 0) {
            desc = desc + " \u589e\u52a0\u653b\u51fb" + this.getAttackBonus();
        }
        if (this.getHpBonus() > 0) {
            desc = desc + " \u589e\u52a0\u8840\u503c" + this.getHpBonus();
        }
        if (this.getLifestealPercent() > 0) {
            desc = desc + " \u589e\u52a0\u5438\u8840" + this.getLifestealPercent() + "%";
        }
        return desc;
    }

    @Override
    public final void clear() {
        if (this.lines != null) {
            this.lines.clear();
            this.lines = null;
        }
    }

    @Override
    public final String[] getLines() {
        if (this.lines == null) {
            this.lines = new IntList();
        }
        this.lines.clear();
        this.lines.add(this.getName());
        // Adds a usage line for the three named groups before the stat lines; other types get only
        // their name.
        switch (this.type) {
            case 1: case 2: case 3: case 4: this.lines.add("可给武器附魔"); break;
            case 5: case 6: case 7: case 8: this.lines.add("可镶嵌在装备上"); break;
            case 9: this.lines.add("提升装备强化等级"); break;
            default: break;
        }
        if (this.getDefensePercent() > 0) this.lines.add("增加防御" + this.getDefensePercent() + "%");
        if (this.getArmorBonus() > 0) this.lines.add("增加防御" + this.getArmorBonus());
        if (this.getCritBonus() > 0) this.lines.add("增加暴击" + this.getCritBonus());
        if (this.getAttackPercent() > 0) this.lines.add("增加攻击" + this.getAttackPercent() + "%");
        if (this.getAttackBonus() > 0) this.lines.add("增加攻击" + this.getAttackBonus());
        if (this.getHpBonus() > 0) this.lines.add("增加血值" + this.getHpBonus());
        if (this.getLifestealPercent() > 0) this.lines.add("增加吸血" + this.getLifestealPercent() + "%");
        // All collected lines are returned; for example, a type 8 stone at tier 1 gives its name,
        // the inlay line and a crit line of 2.
        String[] result = new String[this.lines.size()];
        for (int i = 0; i < this.lines.size(); i++) {
            result[i] = this.lines.getAt(i);
        }
        return result;
    }

    /**
     * Returns the stored tier, which is 0 for types outside 5 to 8.
     */
    public final int getLevel() {
        return this.tier;
    }
}
