/*
 * Represents a consumable or quest item identified only by a numeric type, which selects its icon,
 * its name and its tooltip text. draw picks a 21-pixel cell from uiSheet frame 19 by type. getName
 * and getItemName map types 1 to 19 to fixed names. getLines builds the tooltip in a reusable
 * IntList that clear discards and getLines recreates on demand.
 */
package app.item;

import app.game.GameCanvas;
import app.game2.HudPainter;
import app.game2.IntList;
import app.graphics.SpriteDraw;

public final class Potion implements Item {
    private byte type;
    /**
     * Scratch list of tooltip strings, filled by getLines and released by clear.
     */
    private IntList lines = new IntList();

    public Potion(byte type) {
        this.type = type;
    }

    /**
     * Icons are 21 by 21 cells laid side by side, so the x offset is the column times 21; types
     * that share a case, such as 6, 8, 9 and 11, draw the same icon.
     */
    public final void draw(int x, int y, int anchor) {
        switch (this.type) {
            case 6:
            case 8:
            case 9:
            case 11:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 105, 0, 21, 21, 3);
                return;
            case 10:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 210, 0, 21, 21, 3);
                return;
            case 12:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 441, 0, 21, 21, 3);
                return;
            case 13:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 462, 0, 21, 21, 3);
                return;
            case 14:
            case 16:
            case 17:
            case 18:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 483, 0, 21, 21, 3);
                return;
            case 15:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 168, 0, 21, 21, 3);
                return;
            case 19:
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 189, 0, 21, 21, 3);
                return;
            default:
                // Only unlisted types reach here: above 7 then means above 19, drawn whole from
                // uiTwoSheet frame 21; types up to 6 take column type - 1, so type 1 starts at 0
                // and type 5 at 84; type 7 uses the cell at 189, as type 19 does.
                if (this.type > 7) {
                    GameCanvas.graphics.drawImage(HudPainter.uiTwoSheet.loadFrame(21), x, y, 3);
                    return;
                }
                if (this.type != 7 && this.type <= 6) {
                    SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, (this.type - 1) * 21, 0, 21, 21, 3);
                    return;
                }
                SpriteDraw.drawRegion(HudPainter.uiSheet.loadFrame(19), x, y, 189, 0, 21, 21, 3);
                return;
        }
    }

    public final int getSlots() {
        return 2;
    }

    public final byte getCategory() {
        return this.type;
    }

    @Override
    public final String getName() {
        return getItemName(this.type);
    }

    /**
     * Static so callers can name a type without an instance; unknown types fall back to a generic
     * label followed by the number.
     */
    public static String getItemName(byte type) {
        switch (type) {
            case 1: return "红瓶";
            case 2: return "大红瓶";
            case 3: return "蓝瓶 ";
            case 4: return "大蓝瓶";
            case 5: return "紫瓶";
            case 6: return "酒";
            case 7: return "回城卷";
            case 8: return "传说中的仙酒";
            case 9: return "冰酒";
            case 10: return "火焰杯";
            case 11: return "梦幻之液";
            case 12: return "铁矿石";
            case 13: return "精炼石";
            case 14: return "火之刻印";
            case 15: return "牛肉";
            case 16: return "雷之刻印";
            case 17: return "水之刻印";
            case 18: return "风之刻印";
            case 19: return "武功秘籍";
            default: return "药品" + type;
        }
    }

    @Override
    public final String getDescription() {
        return "";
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
        // Recreates the list if clear dropped it, then empties it so repeated calls start fresh.
        if (this.lines == null) {
            this.lines = new IntList();
        }
        this.lines.clear();
        this.lines.add(getItemName(this.type));
        // items of type 8 and above cannot be sold
        boolean unsellable = this.type >= 8 || (this.type == 8) || (this.type == 9) || (this.type == 10) || (this.type == 11) || (this.type == 15) || (this.type == 19);
        if (unsellable) {
            this.lines.add("不可出售");
        }
        switch (this.type) {
            case 1: this.lines.add("HP增加1000"); break;
            case 2: this.lines.add("HP增加30%"); break;
            case 3: this.lines.add("MP增加500"); break;
            case 4: this.lines.add("MP增加30%"); break;
            case 5: this.lines.add("HP增加100%，MP增加100%"); break;
            case 6: this.lines.add("攻击增加100,持续10秒，效果不可叠加"); break;
            case 7: this.lines.add("瞬间回到主城"); break;
            case 8: this.lines.add("传说中的仙酒。"); break;
            case 9: this.lines.add("暗法师酿造的美酒。"); break;
            case 10: this.lines.add("盛酒的杯子。"); break;
            case 11: this.lines.add("听说味道不错。"); break;
            case 12: this.lines.add("任务物品。"); break;
            case 13: this.lines.add("任务物品。"); break;
            case 14: case 16: case 17: case 18: this.lines.add("神秘的石头。"); break;
            case 15: this.lines.add("野蛮牛的肉。"); break;
            case 19: this.lines.add("任务物品。"); break;
            default: break;
        }
        // Only the first two entries are returned: for types 1 to 7 these are the name and the
        // effect text, while for types 8 and above they are the name and the not-for-sale notice,
        // so the text added after the notice is not part of the result.
        String[] result = new String[2];
        result[0] = this.lines.getAt(0);
        result[1] = this.lines.getAt(1);
        return result;
    }
}
