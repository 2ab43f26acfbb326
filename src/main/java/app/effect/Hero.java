/*
 * Player-controlled hero: each updateSprite call reads the canvas keys, lets handleKey and
 * handleDirectionKey move the hero or pick a numbered state, then sets the frame and step speed
 * for that state, advances tick, runs the state's timing and its next state, and clamps the
 * position to the bounds and to blocked tiles. draw renders the frame chosen there, plus buff
 * halo, overlays, flash and floating damage numbers, from the same fields. Attack, defense, max
 * HP, max MP, crit, dodge and speed are recomputed on each getter call from level, statPoints, the
 * titleBonuses row at equipIndex and the six equipment slots. HP and MP are kept as damage taken
 * and mana used, not as current values. State changes go through setState, which resets tick and
 * starts buffs.
 */
package app.effect;

import app.game.DialogManager;
import app.game.GameCanvas;
import app.game.map.MapView;
import app.game2.GameHost;
import app.game2.GameScreen;
import app.game2.HudPainter;
import app.game2.IntList;
import app.game2.MazeGame;
import app.game2.Trig;
import app.item.Equipment;
import app.item.Potion;

/**
 * Hero driven by key input through numbered states; each update animates and moves it by state,
 * and stats come from level, statPoints, the preset row of owner.titleBonuses and the equipped items.
 */
public final class Hero extends RoleSprites
{
    /**
     * Picks the animation frame sets (1, 2 or 3). Only kind 1 passes isKindOne, so only it can
     * attack, cast or dash.
     */
    private int kind;
    /**
     * Read by nearly every switch in the class. Change it through setState so that tick restarts
     * and buff states start their buff.
     */
    private byte state;

    /**
     * Static, so it is shared by every Hero. addEffect sets it together with effectColor and
     * effectAlpha, and the ends of the skill and buff states clear it.
     */
    public static boolean effectActive = false;

    public static int effectColor;

    public static int effectAlpha;

    /**
     * State to enter when the state 3 cast animation ends; a value of -1 or below ends the cast in
     * idle state 0 instead.
     */
    public byte skill;
    /**
     * Skill state for each skill key, in the order 1, 3, 7, 9, *, #. handleKey copies the entry
     * into skill.
     */
    public byte skillSlots[];
    
    /**
     * setState resets it to 0 and updateSprite adds 1 once per call, after the frame is chosen, so
     * frames and timings count from entry into the current state.
     */
    public int tick;    //行动计数
  
    /**
     * Group index that draw loads for the body; the state switch in updateSprite sets it from a
     * base plus the tick.
     */
    private int frame;
    
    private boolean facingRight;   //面向
    private boolean attacking;  //是否是攻击状态
  
    /**
     * Public, so it can be set from outside; updateSprite clears it 21 updates after hurtTicks
     * starts counting.
     */
    public boolean hurt;  //显示受伤红光
    public int hurtTicks;
    /**
     * Overwritten by getFreePoints as level + 4 on each call; nothing else reads it.
     */
    private int pointLimit;  //攻击次数
    /**
     * Raised by usePoint and set by setPointsUsed. getFreePoints subtracts it from the limit.
     */
    private int pointsUsed;  //攻击间隔计数
    /**
     * One slot per equipment category, at index category - 1, so category 1 goes in slot 0 and
     * category 6 in slot 5. Every stat getter sums bonuses over all filled slots.
     */
    public Equipment equipped[];
    /**
     * The item that the last unequip took out of its slot. It is null when that call found the
     * slot empty or rejected the item.
     */
    public Equipment removed;
    private int equipIndex;  //当前装备预设组
    /**
     * Group drawn over the body when above 0. Reset to -1 on each update and set only by states 23
     * and 30.
     */
    private int overlayFrame;
    /**
     * When true, updateSprite passes keys to the handlers only if codeBuffer.matches the direction
     * key written as a decimal string.
     */
    private boolean ready;
    /**
     * draw shows the flash groups 686 to 689, changing every 2 draws, and adds 1 to flashTicks
     * each draw. It turns the flash off when flashTicks / 2 exceeds 5, that is after 12 draws.
     */
    private boolean flashing;
    private int flashTicks;
    /**
     * Read at the same index as skillIds and skillCosts: each level adds 15 to that skill's mana
     * cost.
     */
    public int skillLevels[];  //门系成员英雄的技能等级
    
    /**
     * Read as index 0 by the crit buff, 1 by regen, 2 by the defense buff and 3 by the attack
     * buff; only index 1 starts above 0.
     */
    public int buffLevels[];
    public int statPoints[];
    /**
     * Parallel to skillCosts and skillLevels. handleKey finds a skill's position here with
     * MazeGame.indexOf and uses it in the other two arrays.
     */
    private int skillIds[];
    private int skillCosts[];
    /**
     * This field and the ones down to level, other than level itself, hold the last value of the
     * matching getter; each call recomputes and overwrites them, so nothing reads them as state.
     */
    private int damage;
    private int defense;
    private int hpLeft;
    private int mpLeft;
    private int speedRate;
    private int dodgeRate;
    private int hitRate;
    private int level;
    /**
     * Results of the last rollDodge and rollSpeed calls.
     */
    private boolean dodged;
    private boolean speedHit;
    public int damageTaken;
    private int mpUsed;
    /**
     * Raised by addExp. updateSprite compares it with getExpNeeded to level up; leveling does not
     * subtract it.
     */
    private int exp;
    private int expNeeded;
    private int attack;
    private int spareValue;
    /**
     * Reset to -1 on each update; state 15 sets 0 on odd ticks after its animation. draw passes it
     * as the frame argument unless tinted forces 20.
     */
    private byte drawFrame;
    private boolean spareFlag;
    private int gold;
    /**
     * Weapon look, passed to roleGroups.setPart(1, ...) in draw. Together with weaponGem it is set
     * by equip for category 1 items and by the setters.
     */
    private int weaponLevel;
    private int weaponGem;
    /**
     * While true, handleKey and handleDirectionKey start no attack combo and no skill.
     */
    private boolean attackDone;
    private int maxHp;
    private int maxMp;
    private boolean tinted;
    /**
     * onFight sets these three. draw then shows damageValue for five draws, with style 1, then 2,
     * then 3 three times, turning showDamage off on the fifth.
     */
    private boolean showDamage;
    private int damageTicks;
    private int damageValue;
    /**
     * Half extents of the box that canHit tests: 66 pixels across and 16 pixels vertically from
     * the hero.
     */
    private int reachX;
    private int reachY;
    /**
     * Counts handleDirectionKey calls since construction. An attack combo can start only after
     * more than 5 calls.
     */
    private int moveTicks;
    /**
     * Dash window: a side key in state 0 arms it with dashTicks 0 and stores the key. Each
     * handleKey call adds 1, and pressing the same key in state 1 while dashTicks is below 6
     * starts dash state 13.
     */
    private boolean dashArmed;
    private int dashTicks;
    private int dashKey;
    /**
     * When true, updateSprite forces speed to 0, so states move nothing but still animate and time
     * out.
     */
    private boolean halted;
    /**
     * Copied each update from GameCanvas.pendingKey; actionKey is copied from
     * GameCanvas.currentKey. The combo states check actionKey to see whether the attack key is
     * still held.
     */
    private int directionKey;
    private int actionKey;
    /**
     * minX and maxX come from setBounds and maxY from setMaxY. updateSprite clamps the position to
     * them after each move.
     */
    private int minX;
    private int maxX;
    private int maxY;
    public IntList codeBuffer;
    /**
     * Vertical draw offset, applied only in state 26.
     */
    private int drawOffsetY;
    
    /**
     * Play time in seconds when the current buff began; the regen steps and the 30 second end are
     * both measured from it.
     */
    private int buffStart;
  
    /**
     * Only one buff at a time: setState starts a buff only while buffActive is false, and only
     * endBuffs clears it.
     */
    private boolean buffActive;
    private boolean regenBuff;
    private boolean critBuff;
    private boolean defenseBuff;
    private boolean attackBuff;
    
    /**
     * Number of regen heals given since buffStart; the next heal waits until more than this many
     * seconds have passed.
     */
    private int regenCount;
    /**
     * State 8 spawns nine effects at these pairs, three rows at y -50, 0 and 50 in each of three
     * columns.
     */
    private static int gridOffsetX[] = {
        0, 30, 30, 90, 120, 120, 180, 210, 210
    }; //方形攻击范围的对应位置
    private static int gridOffsetY[] = {
        0, -50, 50, 0, -50, 50, 0, -50, 50
    }; //方形攻击范围的对应位置

    /**
     * In the combo states, counts updates since the attack key (53 or -5) was last held. A combo
     * step chains on only if this stays at or below frameCount * frameDelay - 2.
     */
    private int releaseTicks;
    /**
     * Pixels moved along the facing direction this update. Reset to 0 each update and then set by
     * the state.
     */
    private int speed;
    /**
     * The frame index is base + (tick / frameDelay) % frameCount, and most end-of-state checks
     * compare tick with frameCount * frameDelay.
     */
    private int frameDelay;
    private int frameCount;
    /**
     * Set by rollDamage on a crit and cleared only by setCritical, so it stays true until the
     * caller resets it.
     */
    private boolean critical;

    public Hero(int heroKind)
    {
        super();
        // Default skill states for the six skill keys; all of them are in skillIds, so their cost
        // lookup finds an index.
        skillSlots = (new byte[] {
            4, 5, 6, 8, 10, 9
        });
        flashing = false;
        flashTicks = 0;
        skillLevels = (new int[] {
            1, 1, 1, 0, 0, 0, 0, 0
        });
        buffLevels = (new int[] {
            0, 1, 0, 0
        });
        // Percent points: 0 max HP, 1 dodge, 2 max MP, 3 speed, 4 exp, 5 defense, 6 attack, 7
        // crit; 8 adds 3 percent to all but speed.
        statPoints = new int[9];
        // Skill states in the order of skillCosts and skillLevels; skillCosts holds the base mana
        // cost at the same index.
        skillIds = (new int[] {
            5, 4, 7, 10, 6, 8, 9, 12
        });
        skillCosts = (new int[] {
            40, 60, 80, 150, 180, 240, 300, 480
        });
        damageTaken = 0;
        mpUsed = 0;
        attack = 0;
        spareValue = 0;
        drawFrame = -1;
        spareFlag = false;
        weaponLevel = 0;
        weaponGem = 0;
        attackDone = false;
        tinted = false;
        showDamage = false;
        damageTicks = 0;
        damageValue = 0;
        reachX = 66;
        reachY = 16;
        moveTicks = 0;
        dashArmed = false;
        dashTicks = 0;
        // Matches none of the side key codes, so no dash can trigger before a side key has been
        // stored.
        dashKey = 0xfffffff;
        codeBuffer = new IntList();
        drawOffsetY = 0;
        buffStart = 0;
        buffActive = false;
        regenCount = 0;
        releaseTicks = 0;
        speed = 0;
        frameDelay = 1;
        frameCount = 0;
        critical = false;
        equipped = new Equipment[6];
        // -1 means no preset; otherwise it is the worn title, the row of owner.titleBonuses.
        equipIndex = -1;
        // Start position; setState(0) then begins in idle with tick 0.
        setPosition(333, 300);
        setState((byte)0);
        kind = heroKind;
        // Kind 1 starts tinted when plot flag 3 is 0; draw then forces frame 20.
        if(heroKind == 1 && GameScreen.plotFlags.get(3) == 0)
        {
            tinted = true;
        }
    }
    
    /**
     * draw plays the flash from its first group on the next draws.
     */
    public final void startFlash()
    {
        flashing = true;
        flashTicks = 0;
    }

    /**
     * Heals by a percentage of damage dealt. restoreHp ignores it in states 15, 19 and 29.
     */
    public final void stealLife(int damage)
    {
        int lifesteal = 0;
        for(int i = 0; i < equipped.length; i++)
        {
            if(equipped[i] != null)
            {
                lifesteal += equipped[i].getLifestealBonus();
            }
        }
        // Sums lifesteal from every filled slot plus column 7 of the preset row, then takes that
        // percent of damage; division truncates, so a total of 10 at damage = 5 gives 0 and at damage = 200 gives
        // 20.
        restoreHp((lifesteal + (equipIndex >= 0 ? owner.titleBonuses[equipIndex][7] : 0)) * damage / 100);
    }

    /**
     * Lowers damageTaken, the value getDamageTaken returns and onFight raises. States 19, 29 and 15 ignore
     * it. Any amount restarts the flash timer, but only a positive one starts the flash.
     */
    private void restoreHp(int amount)
    {
        if(state == 19 || state == 29 || state == 15)
        {
            return;
        } else
        {
            damageTaken -= amount;
            if(amount > 0)
            {
                flashing = true;
            }
            flashTicks = 0;
            return;
        }
    }

    /**
     * Lowers mpUsed, which spendMp raises when casting; getMpLeft is getMaxMp minus mpUsed, so
     * this gives mana back. Zero or negative amounts are ignored.
     */
    private void restoreMp(int amount)
    {
        if(amount <= 0)
        {
            return;
        } else
        {
            mpUsed -= amount;
            flashing = true;
            flashTicks = 0;
            return;
        }
    }

    /**
     * Categories 1 to 6 are handled and the rest do nothing. Category 6 heals 0, which only
     * restarts the flash timer without starting a flash.
     */
    public final void usePotion(Potion potion)
    {
        switch(potion.getCategory())
        {
        default:
            break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            int fullHp = getMaxHp();
            // Category 1 heals 1000, 2 heals 60 percent of max HP, 5 heals all of it, and 3, 4 and
            // 6 heal 0. With max HP 900, category 2 heals 540. The MP switch below then gives 500
            // for 3, 60 percent for 4 and all for 5.
            restoreHp(potion.getCategory() != 1 ? potion.getCategory() != 2 ? potion.getCategory() != 5 ? 0 : fullHp : fullHp * 60 / 100 : 1000);
            int fullMp = getMaxMp();
            switch(potion.getCategory())
            {
            case 3:
                restoreMp(500);
                break;

            case 4:
                restoreMp(fullMp * 60 / 100);
                break;

            case 5:
                restoreMp(fullMp * 100 / 100);
                break;
            }
            break;
        }
    }

    /**
     * Spends one stat point; getFreePoints reports what remains.
     */
    public final void usePoint()
    {
        pointsUsed++;
    }

    public final int getFreePoints()
    {
        // The limit is recomputed from level on each call: at level 3 it is 7, so with 5 points
        // used this returns 2. It goes negative once pointsUsed passes the limit.
        pointLimit = level + 4;
        return pointLimit - pointsUsed;
    }

    /**
     * setState runs only when the state changes, so repeated calls keep tick counting and the walk
     * animation keeps cycling.
     */
    public final void walkToward(int x, int y)
    {
        if(state != 1)
        {
            setState((byte)1);
        }
        // Steps 8 pixels per call toward (x, y) without overshooting: from x 100 toward 105 it
        // lands on 105. Only horizontal motion changes facing.
        if(x > posX)
        {
            facingRight = true;
            posX += 8;
            if(posX > x)
            {
                posX = x;
            }
        }
        if(x < posX)
        {
            facingRight = false;
            posX -= 8;
            if(posX < x)
            {
                posX = x;
            }
        }
        if(posY > y)
        {
            posY -= 8;
            if(posY < y)
            {
                posY = y;
            }
        }
        if(posY < y)
        {
            posY += 8;
            if(posY > y)
            {
                posY = y;
            }
        }
    }
    
    /**
     * True for the cast, the skill and buff states and the combo finisher 30; the combo states 2,
     * 16, 17, 18, 27 and 31 return false.
     */
    public final boolean isAttackState()
    {
        switch(state)
        {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 20:
        case 21:
        case 22:
        case 30:
            return true;
        }
        return false;
    }

    /**
     * Accepts only items whose getSlots() is 1 and whose category is 1 to 6. The item goes in slot
     * category - 1, and the previous occupant of that slot is left in removed.
     */
    public final void equip(Equipment equipment)
    {
        if(equipment.getSlots() != 1)
        {
            return;
        }
        switch(equipment.getCategory())
        {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            break;

        case 1:
            weaponLevel = equipment.getLevel();
            weaponGem = equipment.getMagicGem() == null ? 0 : equipment.getMagicGem().getCategory();
            break;

        default:
            return;
        }
        // Clears the slot with clearLook false so the weapon look just set is kept; the displaced item
        // ends up in removed.
        unequip(equipment, false);
        equipped[equipment.getCategory() - 1] = equipment;
    }

    /**
     * removed is cleared first, so after any early return it is null rather than left from an
     * earlier call.
     */
    public final void unequip(Equipment equipment, boolean clearLook)
    {
        removed = null;
        if(equipment == null)
        {
            return;
        }
        if(equipment.getSlots() != 1)
        {
            return;
        }
        switch(equipment.getCategory())
        {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
            break;

        case 1:
            // With clearLook true the weapon look falls back to level 0 and no gem.
            if(clearLook)
            {
                weaponLevel = 0;
                weaponGem = 0;
            }
            break;

        default:
            return;
        }
        // Only the slot for this item's category is cleared; the item passed in just picks the
        // slot and need not be the one stored there.
        if(equipped[equipment.getCategory() - 1] != null)
        {
            removed = equipped[equipment.getCategory() - 1];
            equipped[equipment.getCategory() - 1] = null;
            return;
        } else
        {
            return;
        }
    }

    /**
     * Draws in layers: buff halo, dash afterimages, body, role sprite, level-up frame, overlay,
     * flash, damage number. State 19 draws nothing.
     */
    public final void draw()
    {
        if(state == 19)
        {
            return;
        }
        // The halo is frame 0 of RoleSprites.player, drawn 24 pixels above the feet while any buff
        // runs.
        if(buffActive)
        {
            RoleSprites.player.loadFrame(0);
            if(RoleSprites.player.currentImage != null)
            {
                GameCanvas.graphics.drawImage(RoleSprites.player.currentImage, MapView.toScreenX(posX), MapView.toScreenY(posY - 24), 3);
            }
        }
        // Loads the body group chosen by updateSprite and applies the weapon look before every
        // body draw that uses this group.
        roleGroups.loadGroup(frame);
        roleGroups.setPart(1, weaponLevel, weaponGem);
        // Dash state 13 adds two copies of the body 42 and 20 pixels behind the hero, on the side
        // opposite its facing.
        if(state == 13)
        {
            roleGroups.drawGroupFrame(MapView.toScreenX(posX + (facingRight ? -42 : 42)), MapView.toScreenY(posY), 3, facingRight ? 0 : 2, -1, 100);
            roleGroups.drawGroupFrame(MapView.toScreenX(posX + (facingRight ? -20 : 20)), MapView.toScreenY(posY), 3, facingRight ? 0 : 2, -1, 100);
        }
        // The y offset applies only in state 26. tinted forces frame 20; otherwise drawFrame gives
        // -1 or, on blinking ticks of state 15, 0.
        roleGroups.drawGroupFrame(MapView.toScreenX(posX), MapView.toScreenY(posY + (state != 26 ? 0 : drawOffsetY)), 3, facingRight ? 0 : 2, tinted ? 20 : (int)drawFrame, 100);
        // The role sprite is drawn 60 pixels above posY.
        drawRole(MapView.toScreenX(posX), MapView.toScreenY(posY - 60));
        if(state == 23)
        {
            roleGroups.drawGroupFrame(MapView.toScreenX(posX), MapView.toScreenY(posY), 3, facingRight ? 0 : 2, 4, 100);
        }
        if(overlayFrame > 0)
        {
            roleGroups.loadGroup(overlayFrame);
            roleGroups.drawGroupFrame(MapView.toScreenX(posX), MapView.toScreenY(posY), 3, facingRight ? 0 : 2, -1, 100);
        }
        if(flashing)
        {
            roleGroups.loadGroup(686 + (flashTicks / 2) % 4);
            roleGroups.drawGroupFrame(MapView.toScreenX(posX), MapView.toScreenY(posY), 3, facingRight ? 0 : 2, -1, 100);
            flashTicks++;
            if(flashTicks / 2 > 5)
            {
                flashing = false;
            }
        }
        // damageTicks rises once per draw, so the number shows on five draws: style 1, style 2,
        // then style 3 three times. Case 4 turns it off and still draws it.
        if(showDamage)
        {
            switch(damageTicks)
            {
            case 0:
                HudPainter.drawNumber(MapView.toScreenX(posX), MapView.toScreenY(posY - 50), damageValue, 1);
                break;

            case 1:
                HudPainter.drawNumber(MapView.toScreenX(posX), MapView.toScreenY(posY - 50), damageValue, 2);
                break;

            case 4:
                showDamage = false;
                // fall through

            default:
                HudPainter.drawNumber(MapView.toScreenX(posX), MapView.toScreenY(posY - 50), damageValue, 3);
                break;
            }
            damageTicks++;
            return;
        } else
        {
            return;
        }
    }

    /**
     * attacking is reset on each call, so isAttacking reports only the last test. It is set for
     * states 27 and 31 and for state 30 from tick 8.
     */
    public final boolean canHit(int x, int y)
    {
        attacking = false;
        switch(state)
        {
        case 27:
        case 31:
            attacking = true;
            // fall through

        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 12:
        case 16:
        case 17:
        case 18:
            // The target must be on the facing side: facing right at x 100, a target at x 160
            // within 16 in y is hit, and one at x 170 is not, since 70 exceeds 66.
            if(facingRight)
            {
                if(x > posX && Math.abs(x - posX) <= reachX && Math.abs(y - posY) <= reachY)
                {
                    return true;
                }
            } else
            if(x < posX && Math.abs(x - posX) <= reachX && Math.abs(y - posY) <= reachY)
            {
                return true;
            }
            break;

        // State 30 hits on both sides, but only from tick 8, the tick at which updateSprite starts
        // its overlay and sets MapView.scrollOffsetY.
        case 30:
            if(tick < 8)
            {
                return false;
            }
            attacking = true;
            if(Math.abs(x - posX) <= reachX && Math.abs(y - posY) <= reachY)
            {
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Draw order key: posY 300 gives 37. updateSprite also sets depth the same way after each
     * move.
     */
    public final int getDepth()
    {
        depth = posY / 8;
        return depth;
    }

    /**
     * Runs before handleDirectionKey on each update. In state 0 it starts skills and combos, then
     * shows key hints, then arms a dash in state 0 or fires it in state 1.
     */
    private void handleKey(int key)
    {
        // Ages the dash window on each call in any state: at 7 calls after arming it closes.
        if(dashArmed)
        {
            dashTicks++;
            if(dashTicks > 6)
            {
                dashArmed = false;
            }
        }
        switch(state)
        {
        default:
            break;

        case 0:
            switch(key)
            {
            default:
                break;

            case 35: // '#'
            case 42: // '*'
            case 49: // '1'
            case 51: // '3'
            case 55: // '7'
            case 57: // '9'
                // Skills need kind 1 and attackDone false; the key hints below still show either
                // way.
                if(attackDone || !isKindOne())
                {
                    break;
                }
                switch(key)
                {
                    default:
                        skill = -1;
                    break;

                    case 49: // '1'
                        skill = skillSlots[0];
                    break;

                    case 51: // '3'
                        skill = skillSlots[1];
                    break;

                    case 55: // '7'
                        skill = skillSlots[2];
                    break;

                    case 57: // '9'
                        skill = skillSlots[3];
                    break;

                    case 42: // '*'
                        skill = skillSlots[4];
                    break;

                    case 35: // '#'
                        skill = skillSlots[5];
                    break;
                }
                // States 11, 20, 21 and 22 skip the state 3 cast and enter their own state with a
                // flat cost of 100, 200, 150 or 200. Any other skill pays its table cost and casts
                // first.
                switch(skill)
                {
                default:
                    if(skill <= -1)
                    {
                        break;
                    }
                    // The cost is skillCosts plus 15 per skill level, both read at the index
                    // MazeGame.indexOf gives for skill in skillIds; at index 1 with level 1 that
                    // is 60 + 15 = 75. getMpLeft is the mana still available and spendMp spends
                    // it. The skill itself starts after the state 3 cast animation.
                    if(getMpLeft() >= skillCosts[MazeGame.indexOf(skillIds, skill)] + 15 * skillLevels[MazeGame.indexOf(skillIds, skill)])
                    {
                        spendMp(skillCosts[MazeGame.indexOf(skillIds, skill)] + 15 * skillLevels[MazeGame.indexOf(skillIds, skill)]);
                        setState((byte)3);
                        break;
                    } else
                    {
                        GameHost.addMessage("mp不足", posX, posY - 50, 0xff8d36);
                        break;
                    }

                case 21:
                    if(getMpLeft() >= 150)
                    {
                        setState(skill);
                        spendMp(150);
                    } else
                    {
                        GameHost.addMessage("mp不足", posX, posY - 50, 0xff8d36);
                    }
                    break;

                case 22:
                    if(getMpLeft() >= 200)
                    {
                        setState(skill);
                        spendMp(200);
                    } else
                    {
                        GameHost.addMessage("mp不足", posX, posY - 50, 0xff8d36);
                    }
                    break;

                case 11:
                    if(getMpLeft() >= 100)
                    {
                        setState(skill);
                        spendMp(100);
                    } else
                    {
                        GameHost.addMessage("mp不足", posX, posY - 50, 0xff8d36);
                    }
                    break;

                case 20:
                    if(getMpLeft() >= 200)
                    {
                        setState(skill);
                        spendMp(200);
                    } else
                    {
                        GameHost.addMessage("mp不足", posX, posY - 50, 0xff8d36);
                    }
                    break;
                }
                break;

            // The fire key starts the first combo state 2 only for kind 1, while attackDone is
            // false and after more than 5 direction calls.
            case -5: 
            case 53: // '5'
                if(!attackDone && isKindOne() && moveTicks > 5)
                {
                    setState((byte)2);
                }
                break;
            }
        break;
        }
        // no hints while lying (19) or knocked back (15)
        if(state != 19 && state != 15)
        {
            // Each skill key shows its entry of GameHost.keyHints when the matching entry of
            // GameHost.mappedKeyIndex is negative, in the same key order as skillSlots.
            switch(key)
            {
            default:
                break;

            case 49: // '1'
                if(GameHost.mappedKeyIndex[0] < 0)
                {
                    DialogManager.showMessage(GameHost.keyHints[0], 7);
                }
                break;

            case 51: // '3'
                if(GameHost.mappedKeyIndex[1] < 0)
                {
                    DialogManager.showMessage(GameHost.keyHints[1], 7);
                }
                break;

            case 55: // '7'
                if(GameHost.mappedKeyIndex[2] < 0)
                {
                    DialogManager.showMessage(GameHost.keyHints[2], 7);
                }
                break;

            case 57: // '9'
                if(GameHost.mappedKeyIndex[3] < 0)
                {
                    DialogManager.showMessage(GameHost.keyHints[3], 7);
                }
                break;

            case 42: // '*'
                if(GameHost.mappedKeyIndex[4] < 0)
                {
                    DialogManager.showMessage(GameHost.keyHints[4], 7);
                }
                break;

            case 35: // '#'
                if(GameHost.mappedKeyIndex[5] < 0)
                {
                    DialogManager.showMessage(GameHost.keyHints[5], 7);
                }
                break;
            }
        }
        // Because handleKey runs before handleDirectionKey, a side key in state 0 arms the dash
        // before the walk starts. A later call in state 1 with the same key and dashTicks 1 to 5
        // then fires it.
        switch(state)
        {
        default:
            break;

        case 0:
            switch(key)
            {
            default:
                break;

            case 52: // '4'
            case 54: // '6'
            case -4: 
            case -3: 
                dashArmed = true;
                dashKey = key;
                dashTicks = 0;
                break;
            }
            break;

        case 1:
            switch(key)
            {
            default:
                break;

            case 52: // '4'
            case 54: // '6'
            case -4: 
            case -3: 
                if(isKindOne() && dashTicks < 6 && dashKey == key && dashArmed)
                {
                    setState((byte)13);
                    dashArmed = false;
                }
                break;
            }
            break;
        }
    }

    private boolean isKindOne()
    {
        return kind == 1;
    }

    /**
     * Moves 8 pixels per call in states 0, 1 and 2 only, then updates the idle/walk state.
     * moveTicks counts every call, whatever the state.
     */
    private void handleDirectionKey(int key)
    {
        moveTicks++;
        if(state == 1 || state == 0 || state == 2)
        {
            switch(key)
            {
            // Keys 2 and -1 move up (posY lower) and keys 8 and -2 move down; only these and an
            // actual sideways step update direction.
            case 50: // '2'
            case -1: 
                posY -= 8;
                direction = 1;
                break;

            case 54: // '6'
            case -4: 
                // A side key first only turns the hero; it moves 8 pixels only if already facing
                // that way. direction keeps the last step's direction (0 left, 1 up, 2 right, 3 down)
                // for the tile check in updateSprite.
                if(!facingRight)
                {
                    facingRight = true;
                } else
                {
                    posX += 8;
                    direction = 2;
                }
                break;

            case 56: // '8'
            case -2: 
                posY += 8;
                direction = 3;
                break;

            case 52: // '4'
            case -3: 
                if(facingRight)
                {
                    facingRight = false;
                } else
                {
                    posX -= 8;
                    direction = 0;
                }
                break;
            }
        }
        // In state 0 any direction key starts walking. In state 1 the fire key may start a combo,
        // and any key that is not a direction or fire key, including no key, returns to idle.
        switch(state)
        {
        default:
            break;

        case 0:
            switch(key)
            {
            default:
                break;

            case 50: // '2'
            case 52: // '4'
            case 54: // '6'
            case 56: // '8'
            case -4: 
            case -3: 
            case -2: 
            case -1: 
                setState((byte)1);
                break;
            }
            break;

        case 1:
            switch(key)
            {
            case -4: 
            case -3: 
            case 52: // '4'
            case 54: // '6'
                break;

            case -2: 
            case -1: 
            case 50: // '2'
            case 56: // '8'
                break;

            case 53: // '5'
            case -5: 
                if(!attackDone && isKindOne() && moveTicks > 5)
                {
                    setState((byte)2);
                }
                break;

            default:
                setState((byte)0);
                break;
            }
            break;
        }
    }

    /**
     * Gives the tileIndex of the point 8 pixels ahead in the walking direction, or -1 outside
     * state 1 or for another direction. updateSprite calls it only in state 1 with direction 0 to 3, so -1
     * never reaches the array lookup.
     */
    private int findTileIndex()
    {
        switch(state)
        {
        default:
            return -1;

        case 1:
            switch(direction)
            {
            default:
                return -1;

            case 0:
                return tileIndex(posX - 8, posY);

            case 1:
                return tileIndex(posX, posY - 8);

            case 2:
                return tileIndex(posX + 8, posY);

            case 3:
                return tileIndex(posX, posY + 8);
            }
        }
    }
    
    /**
     * updateSprite clamps posX to min + 24 through max - 24 after each move.
     */
    public final void setBounds(int min, int max)
    {
        minX = min;
        maxX = max;
    }

    /**
     * Clears every buff flag at once; since setState starts a buff only when buffActive is false,
     * a new buff can begin only after this.
     */
    public final void endBuffs()
    {
        buffActive = false;
        defenseBuff = false;
        critBuff = false;
        regenBuff = false;
        attackBuff = false;
    }

    /**
     * Order each update: read the keys, run the handlers, pick frame and speed, run the buff
     * timer, advance tick, run the state's move and next state, clamp the position, check tiles,
     * level up, age the hurt timer. State 19 skips all of it.
     */
    public final void updateSprite()
    {
        if(state == 19)
        {
            return;
        }
        actionKey = GameCanvas.currentKey;
        directionKey = GameCanvas.pendingKey;
        // When ready is false, input goes straight to the handlers; when it is true, it goes
        // through only if codeBuffer.matches the direction key.
        if(!ready)
        {
            handleKey(actionKey);
            handleDirectionKey(directionKey);
        } else
        if(codeBuffer.matches(new StringBuffer().append(directionKey).append("").toString()))
        {
            handleKey(actionKey);
            handleDirectionKey(directionKey);
        }
        // Cleared each update, so a state that does not set speed or overlayFrame stands still
        // with no overlay.
        speed = 0;
        overlayFrame = -1;
        switch(state)
        {
        case 0:
        case 26: 
            frameDelay = 1;
            frameCount = 4;
            if(kind == 1)
            {
                // Kind 1 idle advances one frame per 2 ticks from 758, whatever frameDelay is; at
                // tick 5 it shows frame 760. Kinds 2 and 3 use frameDelay 1.
                frame = 758 + ((tick / 2) % 4);
            } else
            if(kind == 2)
            {
                frame = 813 + ((tick / frameDelay) % frameCount);
            }
            if(kind == 3)
            {
                frame = 1001 + ((tick / frameDelay) % frameCount);
            }
            break;

        case 1:
            frameDelay = 1;
            frameCount = 4;
            if(kind == 1)
            {
                frame = 754 + ((tick / frameDelay) % frameCount);
            } else
            if(kind == 2)
            {
                frame = 809 + ((tick / frameDelay) % frameCount);
            }
            if(kind == 3)
            {
                frame = 997 + ((tick / frameDelay) % frameCount);
            }
            break;

        case 2:
        case 16:
            frameDelay = 1;
            frameCount = 5;
            frame = 690 + ((tick / frameDelay) % frameCount);
            // The first combo step moves 1 pixel per update after its first tick.
            speed = tick <= 0 ? 0 : 1;
            break;

        case 3:
            frameDelay = 1;
            frameCount = 11;
            frame = 596 + ((tick / frameDelay) % frameCount);
            // Skills 8 and 12 cast with effect alpha 100, every other skill with 50.
            if(skill != 8 && skill != 12)
            {
                addEffect(0, 50);
            } else
            {
                addEffect(0, 100);
            }
            break;

        case 4:
            frameDelay = 1;
            frameCount = 7;
            frame = 607 + ((tick / frameDelay) % frameCount);
            // After the first 7-frame cycle the last frame is held, and speed becomes 0.
            if(tick / frameDelay / frameCount >= 1)
            {
                frame = 607 + frameCount - 1;
            }
            speed = tick / frameDelay / frameCount < 1 ? MazeGame.scaleClamp(frameCount * frameDelay, 50, tick) : 0;
            // At tick 2, four effects of type 1 are spawned 50, 85, 120 and 155 pixels ahead,
            // mirrored when facing left, with delays 0, 3, 6 and 9.
            if(tick == 2)
            {
                for(int i = 0; i < 4; i++)
                {
                    BattleEffects.spawn(1, posX + (facingRight ? (i * 35) + 50 : -(i * 35) - 50), posY, facingRight, i * 3);
                }

            }
            break;

        case 5:
            frameDelay = 1;
            frameCount = 6;
            frame = 628 + ((tick / frameDelay) % frameCount);
            if(tick / frameDelay / frameCount >= 1)
            {
                frame = 628 + frameCount - 1;
            }
            speed = tick / frameDelay / frameCount < 1 ? MazeGame.scaleClamp(frameCount * frameDelay, 16, tick) : 0;
            // At tick 2, four type 2 effects form a diamond ahead: 50 ahead, 80 ahead 20 up, 110
            // ahead, and 80 ahead 20 down.
            if(tick == 2)
            {
                BattleEffects.spawn(2, posX + (facingRight ? 50 : -50), posY, facingRight, 0);
                BattleEffects.spawn(2, posX + (facingRight ? 30 + 50 : -30 - 50), posY - 20, facingRight, 1);
                BattleEffects.spawn(2, posX + (facingRight ? 60 + 50 : -60 - 50), posY, facingRight, 2);
                BattleEffects.spawn(2, posX + (facingRight ? 30 + 50 : -30 - 50), posY + 20, facingRight, 3);
            }
            break;

        case 6:
            frameDelay = 1;
            frameCount = 16;
            frame = 647 + ((tick / frameDelay) % frameCount);
            // Tick 0 spawns types 4 to 7, 15 pixels left, right, up and down of the hero. Tick 5
            // adds a type 3 effect 100 ahead. From tick 6 the screen effect swaps between two
            // colors on even and odd ticks.
            if(tick == 0)
            {
                BattleEffects.spawn(4, posX - 15, posY, facingRight, 0);
                BattleEffects.spawn(5, posX + 15, posY, facingRight, 0);
                BattleEffects.spawn(6, posX, posY - 15, facingRight, 0);
                BattleEffects.spawn(7, posX, posY + 15, facingRight, 0);
            }
            if(tick == 5)
            {
                BattleEffects.spawn(3, posX + (facingRight ? 100 : -100), posY, facingRight, 0);
            }
            if(tick > 5)
            {
                addEffect(tick % 2 == 0 ? 0xffffff : 0xff1d1d, 50);
            }
            break;

        case 7:
            frameDelay = 1;
            frameCount = 12;
            frame = 634 + ((tick / frameDelay) % frameCount);
            // Moves only for the first 6 ticks of its 12-frame animation; state 12 below reuses
            // the same frames and motion.
            speed = tick / frameDelay < 6 ? MazeGame.scaleClamp(6 * frameDelay, 50, tick) : 0;
            if(tick == 0)
            {
                BattleEffects.spawn(11, posX + (facingRight ? 57 : -57), posY, facingRight, 0);
            }
            break;

        case 8:
            frameDelay = 1;
            frameCount = 12;
            frame = 736 + ((tick / frameDelay) % frameCount);
            speed = tick / frameDelay / frameCount < 1 ? MazeGame.scaleClamp(frameCount * frameDelay, 16, tick) : 0;
            if(tick != 0)
            {
                break;
            }
            // Places the nine effects from gridOffsetX and gridOffsetY, starting 80 pixels on the
            // side opposite the facing and 60 up, mirrored when facing left.
            for(int i = 0; i < 9; i++)
            {
                BattleEffects.spawn(8, posX + (facingRight ? -gridOffsetX[i] - 80 : gridOffsetX[i] + 80), (posY - 60) + gridOffsetY[i], facingRight, 0);
            }

            break;

        case 9:
            frameDelay = 1;
            frameCount = 7;
            frame = 679 + ((tick / frameDelay) % frameCount);
            if(tick / frameDelay / frameCount >= 1)
            {
                frame = 679 + frameCount - 1;
            }
            speed = 0;
            if(tick == 3)
            {
                // Eight type 10 effects at 45-degree steps; Trig.cos gives the x offset and
                // Trig.sin, of 30, the y offset.
                for(int i = 1; i < 9; i++)
                {
                    BattleEffects.spawn(10, posX + (facingRight ? Trig.cos(360 - i * 45, 81) : -Trig.cos(i * 45, 90)), posY + Trig.sin(360 - i * 45, 30), facingRight, i);
                }

            }
            break;

        case 10:
            frameDelay = 1;
            frameCount = 7;
            // State 10 reuses the frames of state 4 (607 to 613) but spawns one type 9 effect 40
            // pixels up at tick 3.
            frame = 607 + ((tick / frameDelay) % frameCount);
            if(tick / frameDelay / frameCount >= 1)
            {
                frame = 607 + frameCount - 1;
            }
            speed = tick / frameDelay / frameCount < 1 ? MazeGame.scaleClamp(frameCount * frameDelay, 50, tick) : 0;
            if(tick == 3)
            {
                BattleEffects.spawn(9, posX + (facingRight ? 20 : -20), posY - 40, facingRight, 0);
            }
            break;

        // All four buff states share frames 663 to 678 and hold the last one; setState starts the
        // buff itself.
        case 11:
        case 20:
        case 21:
        case 22:
            frameDelay = 1;
            frameCount = 16;
            frame = 663 + ((tick / frameDelay) % frameCount);
            if(tick / frameDelay / frameCount >= 1)
            {
                frame = 663 + frameCount - 1;
            }
            break;

        case 12:
            frameDelay = 1;
            frameCount = 12;
            frame = 634 + ((tick / frameDelay) % frameCount);
            speed = tick / frameDelay < 6 ? MazeGame.scaleClamp(6 * frameDelay, 50, tick) : 0;
            if(tick / frameDelay / frameCount >= 1)
            {
                frame = 634 + frameCount - 1;
            }
            // Type 12 effects fall at ticks 2, 4, 6 and 8, moving from in front of the hero to
            // behind it, alternating 40 below and 40 above.
            if(tick == 2)
            {
                BattleEffects.spawn(12, posX + (facingRight ? 100 : -100), posY + 40, facingRight, 0);
            }
            if(tick == 4)
            {
                BattleEffects.spawn(12, posX + (facingRight ? 67 : -67), posY - 40, facingRight, 0);
            }
            if(tick == 6)
            {
                BattleEffects.spawn(12, posX + (facingRight ? -37 : 37), posY - 40, facingRight, 0);
            }
            if(tick == 8)
            {
                BattleEffects.spawn(12, posX + (facingRight ? -67 : 67), posY + 40, facingRight, 0);
            }
            break;

        case 13:
            frameDelay = 1;
            frameCount = 6;
            frame = 748 + ((tick / frameDelay) % frameCount);
            // Dash speed comes from scaleClamp over 11 ticks with 200. direction is kept in line
            // with the facing.
            speed = MazeGame.scaleClamp((frameCount * frameDelay) + 5, 200, tick);
            if(tick / frameDelay / frameCount >= 1)
            {
                frame = 748 + frameCount - 1;
            }
            if(facingRight)
            {
                direction = 2;
            } else
            {
                direction = 0;
            }
            break;

        case 14:
            frameDelay = 2;
            frameCount = 2;
            frame = 621 + ((tick / frameDelay) % frameCount);
            break;

        case 15:
        case 28: 
            // Knockback for 14 ticks (7 frames at 2 ticks each) with speed from scaleClamp and 40,
            // then holds frame 627 and stops.
            frameDelay = 2;
            frameCount = 7;
            frame = 621 + ((tick / frameDelay) % frameCount);
            speed = tick <= ((frameCount * frameDelay) - 1) ? MazeGame.scaleClamp(frameCount * frameDelay, 40, tick) : 0;
            if(tick > (frameCount * frameDelay) - 1)
            {
                frame = 627;
            }
            break;

        case 17:
            frameDelay = 1;
            frameCount = 6;
            frame = 699 + ((tick / frameDelay) % frameCount);
            speed = 1;
            break;

        case 18:
            frameDelay = 1;
            frameCount = 6;
            frame = 705 + ((tick / frameDelay) % frameCount);
            speed = 1;
            break;

        case 23:
            frameDelay = 2;
            frameCount = 4;
            // Level-up: idle frame 758 with the flash groups 686 to 689 as overlay, each shown for
            // 2 ticks.
            frame = 758;
            overlayFrame = 686 + ((tick / frameDelay) % frameCount);
            break;

        case 24:
            // Only kinds 2 and 3 set frames here; for kind 1, frame, frameCount and frameDelay
            // keep their values from the previous state.
            if(kind == 2)
            {
                frameDelay = 1;
                frameCount = 31;
                frame = 778 + ((tick / frameDelay) % frameCount);
            }
            if(kind == 3)
            {
                frameDelay = 1;
                frameCount = 29;
                frame = 968 + ((tick / frameDelay) % frameCount);
            }
            addEffect(0, 50);
            break;

        case 25:
            if(kind == 2)
            {
                frameDelay = 2;
                frameCount = 5;
                frame = 778 + ((tick / frameDelay) % frameCount);
                if(tick > (frameCount * frameDelay) - 1)
                {
                    frame = 778 + frameCount - 1;
                }
            }
            break;

        case 27:
            frameDelay = 1;
            frameCount = 5;
            frame = 710 + ((tick / frameDelay) % frameCount);
            if(tick > (frameCount * frameDelay) - 1)
            {
                frame = 710 + (frameCount * frameDelay) - 1;
            }
            speed = 1;
            break;

        case 29:
            frameDelay = 1;
            frameCount = 6;
            frame = 398 + ((tick / frameDelay) % frameCount);
            // After its 6-frame animation, state 29 cycles frames 401 to 403 every 2 ticks, and
            // after tick 4 it moves up 10 pixels per update.
            if(tick > (frameCount * frameDelay) - 1)
            {
                frame = 401 + ((tick - (frameCount * frameDelay)) / 2) % 3;
            }
            if(tick > 4 * frameDelay)
            {
                posY -= 10;
            }
            break;

        case 30:
            frameDelay = 1;
            frameCount = 18;
            frame = 716 + ((tick / frameDelay) % frameCount);
            // The overlay shows groups 13 to 17 on ticks 8 to 12. Tick 8, when canHit starts to
            // hit, also sets MapView.scrollOffsetY to 10.
            if(tick >= 8 && tick <= 12)
            {
                overlayFrame = 13 + (tick - 8);
            }
            if(tick == 8)
            {
                MapView.scrollOffsetY = 10;
            }
            speed = tick < 8 ? MazeGame.scaleClamp(8, 30, tick) : 0;
            break;

        case 31:
            frameDelay = 1;
            frameCount = 2;
            frame = 734 + ((tick / frameDelay) % frameCount);
            if(tick > (frameCount * frameDelay) - 1)
            {
                frame = 735;
            }
            if(tick == 0)
            {
                // Picks effect type 1 or 13 at random when the state starts.
                if(GameCanvas.randomRange(0, 1) == 1)
                {
                    BattleEffects.spawn(1, posX + (facingRight ? 35 : -35), posY, facingRight, 0);
                } else
                {
                    BattleEffects.spawn(13, posX + (facingRight ? 35 : -35), posY, facingRight, 0);
                }
            }
            speed = 1;
            break;
        }
        if(buffActive)
        {
            // Regen heals once each time the play time in seconds moves past buffStart +
            // regenCount, by buffLevels[1] * 300 / 30, so level 1 gives 10 per step. The buff ends
            // once it is more than 30 past buffStart.
            if(regenBuff && GameHost.elapsedSeconds() - buffStart > regenCount)
            {
                restoreHp((buffLevels[1] * 300) / 30);
                regenCount++;
                GameHost.addMessage(new StringBuffer().append("HP↑").append((buffLevels[1] * 300) / 30).toString(), posX, posY - 50, 0x5e505);
            }
            if(GameHost.elapsedSeconds() - buffStart > 30)
            {
                endBuffs();
            }
        }
        // Applied after the state switch so setHalted(true) overrides any state speed before posX
        // moves.
        if(halted)
        {
            speed = 0;
        }
        // Advanced after the frame is chosen, so the checks below see the value one higher. State
        // 14 spans 4 ticks and ends when tick passes 3, which is its fourth update.
        tick++;
        drawFrame = -1;
        switch(state)
        {
        default:
            break;

        // Combo chain: 2 goes to 16, 16 to 17, 17 to 30 or 18, and 18 to 27 or 31. Each step goes
        // to idle instead if the fire key has been up too long.
        case 2:
            if(actionKey == 53 || actionKey == -5)
            {
                releaseTicks = 0;
            } else
            {
                releaseTicks++;
            }
            if(tick > 0)
            {
                posX += facingRight ? speed : -speed;
            }
            if(tick > (frameCount * frameDelay) - 1)
            {
                // With 5 frames the limit is -2 + 5 = 3: releasing the key for 4 or more updates
                // ends the combo in state 0, otherwise state 16 follows.
                setState(releaseTicks > -2 + (frameCount * frameDelay) ? (byte)0 : (byte)16);
            }
            break;

        case 3:
            // Uses > with no -1, so the 11-frame cast lasts 12 updates before entering the chosen
            // skill state.
            if(tick > (frameCount * frameDelay))
            {
                if(skill > -1)
                {
                    setState(skill);
                } else
                {
                    setState((byte)0);
                    effectActive = false;
                }
            }
            break;

        case 4:
            posX += facingRight ? speed : -speed;
            // Holds the last frame for 12 more updates after the 7-frame swing before returning to
            // idle and clearing the screen effect.
            if(tick > (frameCount * frameDelay) + 12)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 5:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) + 10)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 6:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 7:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 8:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 9:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) + 12)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 10:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) + 12)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 11:
        case 20:
        case 21:
        case 22:
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 12:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) + 4)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 13:
            posX += facingRight ? speed : -speed;
            // The dash ends 5 updates after its 6 frames and leaves effectActive as it is.
            if(tick > ((frameCount * frameDelay) - 1) + 5)
            {
                setState((byte)0);
            }
            break;

        case 14:
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState((byte)0);
            }
            break;

        case 15:
            // After the 14 knockback ticks, drawFrame 0 on odd ticks makes the body blink; after 8
            // more ticks state 29 follows. The push is opposite to the facing.
            if(tick > (frameCount * frameDelay) - 1 && tick % 2 == 1)
            {
                drawFrame = 0;
            }
            if(tick > (frameCount * frameDelay) - 1 + 8)
            {
                setState((byte)29);
            }
            posX += facingRight ? -speed : speed;
            break;

        case 16:
            if(actionKey == 53 || actionKey == -5)
            {
                releaseTicks = 0;
            } else
            {
                releaseTicks++;
            }
            if(tick > 0)
            {
                posX += facingRight ? speed : -speed;
            }
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState(releaseTicks > -2 + (frameCount * frameDelay) ? (byte)0 : (byte)17);
            }
            break;

        case 17:
            if(actionKey == 53 || actionKey == -5)
            {
                releaseTicks = 0;
            } else
            {
                releaseTicks++;
            }
            if(tick > 0)
            {
                posX += facingRight ? speed : -speed;
            }
            if(tick > (frameCount * frameDelay) - 1)
            {
                // Step 17 chains to finisher 30 when randomRange(0, 3) returns 1, otherwise to
                // step 18.
                setState(releaseTicks > -2 + (frameCount * frameDelay) ? (byte)0 : GameCanvas.randomRange(0, 3) == 1 ? (byte)30 : (byte)18);
            }
            break;

        case 18:
            if(actionKey == 53 || actionKey == -5)
            {
                releaseTicks = 0;
            } else
            {
                releaseTicks++;
            }
            if(tick > 0)
            {
                posX += facingRight ? speed : -speed;
            }
            if(tick > (frameCount * frameDelay) - 1)
            {
                // Step 18 picks 27 or 31 from randomRange(0, 2); both return to idle when they
                // end.
                setState(releaseTicks > -2 + (frameCount * frameDelay) ? (byte)0 : GameCanvas.randomRange(0, 2) == 1 ? (byte)27 : (byte)31);
            }
            break;

        case 23:
        case 24:
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState((byte)0);
                effectActive = false;
            }
            break;

        case 25:
            if(tick > ((frameCount * frameDelay) - 1) + 10)
            {
                setState((byte)0);
            }
            break;

        case 27:
            if(actionKey == 53 || actionKey == -5)
            {
                releaseTicks = 0;
            } else
            {
                releaseTicks++;
            }
            if(tick > 0)
            {
                posX += facingRight ? speed : -speed;
            }
            if(tick > ((frameCount * frameDelay) - 1) + 3)
            {
                setState((byte)0);
            }
            break;

        case 29:
            // State 29 moves up each update, and once posY is below 0 it becomes state 19, which
            // stops both update and drawing.
            if(posY < 0)
            {
                setState((byte)19);
            }
            break;

        case 30:
            posX += facingRight ? speed : -speed;
            if(tick > (frameCount * frameDelay) - 1)
            {
                setState((byte)0);
            }
            break;

        case 31:
            if(actionKey == 53 || actionKey == -5)
            {
                releaseTicks = 0;
            } else
            {
                releaseTicks++;
            }
            if(tick > 0)
            {
                posX += facingRight ? speed : -speed;
            }
            if(tick > (frameCount * frameDelay) - 1 + 4)
            {
                setState((byte)0);
            }
            break;
        }
        // Keeps x 24 pixels inside the range from setBounds and y at most maxY - 10. There is
        // no lower limit on y, so state 29 can rise past 0 and reach state 19.
        if(posX < minX + 24)
        {
            posX = minX + 24;
        }
        if(posX > maxX - 24)
        {
            posX = maxX - 24;
        }
        if(posY > maxY - 10)
        {
            posY = maxY - 10;
        }
        // keep the hero out of blocked tiles
        switch(state)
        {
        // Walking checks the tile 8 pixels ahead. Attribute 1 pushes the hero back to that tile's
        // edge. Attribute 2 blocks sideways moves only while posY is in the tile's upper half, and
        // stops upward moves at its middle.
        case 1:
            switch(direction)
            {
            default:
                break;

            case 0:
                if(MapView.tileMap.cellAttributes[findTileIndex()] == 1)
                {
                    // Column = index % cols, so with tileW 16 and column 3, a blocked tile to the
                    // left sets posX to 48 + 16 + 8 - 2 = 70.
                    posX = (findTileIndex() % MapView.cols) * MapView.tileW + MapView.tileW + 8 - 2;
                } else
                if(MapView.tileMap.cellAttributes[findTileIndex()] == 2 && posY < (findTileIndex() / MapView.cols) * MapView.tileW + MapView.tileH / 2)
                {
                    posX = (findTileIndex() % MapView.cols) * MapView.tileW + MapView.tileW;
                }
                break;

            case 1:
                if(MapView.tileMap.cellAttributes[findTileIndex()] == 1)
                {
                    posY = (findTileIndex() / MapView.cols) * MapView.tileW + MapView.tileW + 8 - 2;
                } else
                if(MapView.tileMap.cellAttributes[findTileIndex()] == 2)
                {
                    posY = (findTileIndex() / MapView.cols) * MapView.tileW + MapView.tileW / 2 + 8 - 2;
                }
                break;

            case 2:
                if(MapView.tileMap.cellAttributes[findTileIndex()] == 1)
                {
                    posX = ((findTileIndex() % MapView.cols) * MapView.tileW - 8) + 2;
                } else
                if(MapView.tileMap.cellAttributes[findTileIndex()] == 2 && posY < (findTileIndex() / MapView.cols) * MapView.tileW + MapView.tileH / 2)
                {
                    posX = (findTileIndex() % MapView.cols) * MapView.tileW - 12;
                }
                break;

            // Downward moves stop only at attribute 1 tiles, 6 pixels above the tile's top edge.
            case 3:
                if(MapView.tileMap.cellAttributes[findTileIndex()] == 1)
                {
                    posY = ((findTileIndex() / MapView.cols) * MapView.tileW - 8) + 2;
                }
                break;
            }
            break;

        // Knockback moves opposite to the facing, so a hero facing right is pushed to the right
        // edge of the tile it is in. The default branch, for forward motion, does the reverse.
        case 14:
        case 15:
        case 28:
            if(speed > 0 && facingRight)
            {
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 1)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW + MapView.tileW + 2;
                } else
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 2 && posY < (tileIndex(posX, posY) / MapView.cols) * MapView.tileW + MapView.tileH / 2)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW + MapView.tileW + 2;
                }
            } else
            if(speed > 0)
            {
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 1)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW - 2;
                } else
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 2 && posY < (tileIndex(posX, posY) / MapView.cols) * MapView.tileW + MapView.tileH / 2)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW - 2;
                }
            }
            break;

        // States that move forward are checked at the current position, and only while speed is
        // above 0.
        default:
            if(speed > 0 && facingRight)
            {
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 1)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW - 2;
                } else
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 2 && posY < (tileIndex(posX, posY) / MapView.cols) * MapView.tileW + MapView.tileH / 2)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW - 2;
                }
            } else
            if(speed > 0)
            {
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 1)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW + MapView.tileW + 2;
                } else
                if(MapView.tileMap.cellAttributes[tileIndex(posX, posY)] == 2 && posY < (tileIndex(posX, posY) / MapView.cols) * MapView.tileW + MapView.tileH / 2)
                {
                    posX = (tileIndex(posX, posY) % MapView.cols) * MapView.tileW + MapView.tileW + 2;
                }
            }
            break;
        }
        depth = posY / 8;
        // Leveling waits for idle or walking so it does not cut into another state. It needs exp
        // strictly above the threshold.
        if(state == 1 || state == 0)
        {
            if(exp > getExpNeeded())
            {
                levelUpPopup();
            }
        }
        // The hurt tint stays on for 21 updates, until hurtTicks passes 20.
        if(hurt)
        {
            hurtTicks++;
            if(hurtTicks > 20)
            {
                hurt = false;
                hurtTicks = 0;
            }
        }
    }

    public final void setState(byte newState)
    {
        // A buff state starts a buff only when none is active; otherwise the state still plays but
        // no flag changes. buffStart is the play time in seconds and regenCount restarts at 0.
        switch(newState)
        {
        case 11:
        case 20:
        case 21:
        case 22:
            if(buffActive)
            {
                break;
            }
            buffActive = true;
            buffStart = GameHost.elapsedSeconds();
            regenCount = 0;
            switch(newState)
            {
            case 11:
                defenseBuff = true;
                break;

            case 20:
                regenBuff = true;
                break;

            case 21:
                attackBuff = true;
                break;

            case 22:
                critBuff = true;
                break;
            }
            break;
        }
        // tick resets even when newState equals the current state, so calling this again restarts
        // that state's animation.
        state = newState;
        tick = 0;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }
    
    /**
     * Static and shared by all heroes: the color and alpha stay until another call, while
     * effectActive is cleared by the ends of the skill and buff states.
     */
    private static void addEffect(int color, int alpha)
    {
        effectActive = true;
        effectAlpha = alpha;
        effectColor = color;
    }

    private void spendMp(int amount)
    {
        // When plot flag 8 is 0, casting spends nothing.
        if(GameScreen.plotFlags.get(8) == 0)
        {
            return;
        } else
        {
            mpUsed += amount;
            return;
        }
    }

    /**
     * The hit is enemyAttack minus half of getDefense, scaled by randomRange(8, 12) tenths, at least 1: enemyAttack
     * 100 against defense 60 with a roll of 10 gives 70.
     */
    public final void onFight(int enemyAttack)
    {
        int hit = (enemyAttack - getDefense() / 2) * GameCanvas.randomRange(8, 12) / 10;
        if(hit < 1)
        {
            hit = 1;
        }
        switch(owner.mode)
        {
        case 0:
        case 1:
            break;

        // From map 2, while level is below (map - 1) * 10, ((500 + 50*level) * gap * 2) / 100 is
        // added: map 2 at level 4 adds 700 * 6 * 2 / 100 = 84.
        default:
            if(level < (owner.mode - 1) * 10)
            {
                hit += ((500 + 50 * level) * (((owner.mode - 1) * 10) - level) << 1) / 100;
            }
            break;
        }
        showDamage = true;
        damageValue = hit;
        damageTicks = 0;
        damageTaken += hit;
        // Capped one above getMaxHp, so getHpLeft then returns 0.
        if(damageTaken > getMaxHp())
        {
            damageTaken = getMaxHp() + 1;
        }
    }

    public final byte getState()
    {
        return state;
    }

    public final boolean isAttacking()
    {
        return attacking;
    }
    
    /**
     * Level 0 with no points, title or gear gives 100 * 101 / 100 = 101; without attackBuff the
     * sum gets 1, with it 2 * buffLevels[3], which starts at 0. Equipment bonuses are added after
     * the percent, so they are not scaled.
     */
    public final int getAttack()
    {
        attack = ((100 + 30 * level) * (100 + statPoints[6] * 5 + statPoints[8] * 3 + (attackBuff ? 2 * buffLevels[3] : 1) + (equipIndex >= 0 ? owner.titleBonuses[equipIndex][0] : 0))) / 100;
        for(int i = 0; i < equipped.length; i++)
        {
            if(equipped[i] != null)
            {
                attack += equipped[i].getAttackBonus();
            }
        }

        return attack;
    }

    public final boolean isCritical()
    {
        return critical;
    }

    /**
     * Crits when randomMask(99) is at most getHitRate and multiply by 1.5, then the result is
     * scaled by 80 to 100 percent. Attack 101 with a crit and a roll of 90 gives 151, then 135.
     */
    public final int rollDamage()
    {
        damage = getAttack();
        if(GameCanvas.randomMask(99) <= getHitRate())
        {
            critical = true;
            damage = damage * 150 / 100;
            RoleSprites.armFlash(true);
        }
        return damage * GameCanvas.randomRange(80, 100) / 100;
    }

    /**
     * Level 0 with nothing else gives 50 * 101 / 100 = 50; the defense buff scales by
     * buffLevels[2], which starts at 0.
     */
    public final int getDefense()
    {
        defense = ((50 + 8 * level) * (100 + statPoints[5] * 5 + statPoints[8] * 3 + (defenseBuff ? 2 * buffLevels[2] : 1) + (equipIndex >= 0 ? owner.titleBonuses[equipIndex][1] : 0))) / 100;
        for(int i = 0; i < equipped.length; i++)
        {
            if(equipped[i] != null)
            {
                defense += equipped[i].getDefenseBonus();
            }
        }

        return defense;
    }

    /**
     * getDamageTaken clamps healing past full to 0 first, so this never exceeds getMaxHp; damage
     * past the cap gives 0.
     */
    public final int getHpLeft()
    {
        hpLeft = getMaxHp() - getDamageTaken();
        if(hpLeft < 0)
        {
            hpLeft = 0;
        }
        return hpLeft;
    }

    public final int getMpLeft()
    {
        mpLeft = getMaxMp() - mpUsed;
        if(mpLeft < 0)
        {
            mpLeft = 0;
        }
        return mpLeft;
    }

    /**
     * Uses only statPoints[3], at 2 percent each; level 0 gives 5 and level 10 gives 5 + 3 = 8.
     */
    public final int getSpeedRate()
    {
        speedRate = ((5 + (30 * level) / 100) * (100 + (statPoints[3] << 1))) / 100;
        return speedRate;
    }

    /**
     * At level 0 with no points this is 100, against the randomMask(99) roll in rollDodge.
     */
    public final int getDodgeRate()
    {
        dodgeRate = ((100 + (30 * level) / 100) * (100 + statPoints[1] * 5 + statPoints[8] * 3)) / 100;
        return dodgeRate;
    }

    /**
     * Crit chance: level 0 gives 1 and level 4 gives 1 + 10 = 11, before percent points, the crit
     * buff and equipment crit bonuses.
     */
    public final int getHitRate()
    {
        hitRate = ((1 + (25 * level) / 10) * (100 + statPoints[7] * 5 + statPoints[8] * 3 + (critBuff ? 1 * buffLevels[0] : 0) + (equipIndex >= 0 ? owner.titleBonuses[equipIndex][2] : 0))) / 100;
        for(int i = 0; i < equipped.length; i++)
        {
            if(equipped[i] != null)
            {
                hitRate += equipped[i].getCritBonus();
            }
        }

        return hitRate;
    }

    public final int getLevel()
    {
        return level;
    }

    /**
     * The state 23 animation and the message show once; the loop then raises level until exp is no
     * longer above getExpNeeded. With 2000 exp at level 0 the threshold goes 435, 1740, 3915, so
     * it stops at level 2.
     */
    private void levelUpPopup()
    {
        setState((byte)23);
        GameHost.addMessage("升级!", posX, posY - 50, 0xef45ff);
        while(exp > getExpNeeded()) 
        {
            gainLevel(1, false);
        }
    }

    /**
     * Plays the state 23 animation and adds one level.
     */
    public final void gainLevel(int i1, boolean flag)
    {
        setState((byte)23);
        level++;
        // 0x30d40 is 200000; pushing damageTaken and mpUsed far below 0 lets getDamageTaken and getMpUsed clamp
        // them to 0.
        restoreHp(0x30d40);
        restoreMp(0x30d40);
    }

    /**
     * Adds a level with no animation and no refill.
     */
    public final void levelUp()
    {
            level++;
    }

    /**
     * Stores the result in dodged as well as returning it; rollSpeed below does the same with
     * speedHit.
     */
    public final boolean rollDodge()
    {
        dodged = GameCanvas.randomMask(99) <= getDodgeRate();
        return dodged;
    }

    public final boolean rollSpeed()
    {
        speedHit = GameCanvas.randomMask(99) <= getSpeedRate();
        return speedHit;
    }

    /**
     * Writes the clamp back, so overhealing is lost here rather than kept as extra HP.
     */
    public final int getDamageTaken()
    {
        if(damageTaken < 0)
        {
            damageTaken = 0;
        }
        return damageTaken;
    }

    public final int getMpUsed()
    {
        if(mpUsed < 0)
        {
            mpUsed = 0;
        }
        return mpUsed;
    }

    public final int getExp()
    {
        return exp;
    }

    /**
     * statPoints[4] adds 2 percent each, statPoints[8] 3 percent, and title column 6 adds its
     * value; 100 exp with statPoints[4] at 5 gives 110.
     */
    public final void addExp(int amount)
    {
        exp += (amount * (100 + (statPoints[4] << 1) + statPoints[8] * 3 + (equipIndex >= 0 ? owner.titleBonuses[equipIndex][6] : 0))) / 100;
    }

    public final void setExp(int value)
    {
        exp = value;
    }

    /**
     * Threshold to pass for the next level: level 3 needs 16 * 870 / 2 = 6960.
     */
    public final int getExpNeeded()
    {
        expNeeded = ((level + 1) * (level + 1) * (870)) / 2;
        return expNeeded;
    }

    public static int expForLevel(int i1)
    {
        return (1600 * (870)) / 2;
    }

    /**
     * Same formula for the current level, so at level 2 it gives 1740, equal to getExpNeeded at
     * level 1. A negative level counts as 0.
     */
    public final int getLevelExp()
    {
        int levelOrZero = level >= 0 ? level : 0;
        return (levelOrZero * levelOrZero * (870)) / 2;
    }

    public final void setLevel(int value)
    {
        level = value;
    }

    public final void setMaxY(int value)
    {
        maxY = value;
    }

    public final boolean isHurt()
    {
        return hurt;
    }

    public final boolean isFacingRight()
    {
        return facingRight;
    }

    public final void setFacing(boolean flag)
    {
        facingRight = flag;
    }

    /**
     * Writes the clamp back, so a balance below 0 becomes 0 on the next read.
     */
    public final int getGold()
    {
        if(gold < 0)
        {
            gold = 0;
        }
        return gold;
    }

    public final void spendGold(int amount)
    {
        gold -= amount;
    }

    public final void addGold(int amount)
    {
        if(amount > 0)
        {
            // Only gains get the preset bonus, from column 5 (gold); a negative amount is added as
            // is and still shown.
            amount += ((equipIndex >= 0 ? owner.titleBonuses[equipIndex][5] : 0) * amount) / 100;
        }
        gold += amount;
        GameHost.addMessage(new StringBuffer().append("获得金钱：").append(amount).toString(), posX, posY - 50, 0xf9ff44);
    }

    public final void setGold(int value)
    {
        gold = value;
    }

    public final void setCritical(boolean flag)
    {
        critical = flag;
    }

    public final void setWeaponLevel(int value)
    {
        weaponLevel = value;
    }

    public final int getWeaponGem()
    {
        return weaponGem;
    }

    public final void setWeaponGem(int value)
    {
        weaponGem = value;
    }

    public final void setAttackDone(boolean flag)
    {
        attackDone = flag;
    }

    /**
     * Level 0 with nothing else gives 500; each level adds 50 before the percent points and title
     * column 3, then equipment adds flat HP.
     */
    public final int getMaxHp()
    {
        maxHp = ((500 + 50 * level) * (statPoints[0] * 5 + 100 + statPoints[8] * 3 + (equipIndex >= 0 ? owner.titleBonuses[equipIndex][3] : 0))) / 100;
        for(int i = 0; i < equipped.length; i++)
        {
            if(equipped[i] != null)
            {
                maxHp += equipped[i].getHpBonus();
            }
        }

        return maxHp;
    }

    private int getMaxMp()
    {
        // Level 0 gives 200; equipment adds getMpBonus here.
        maxMp = ((200 + (20 * level)) * (statPoints[2] * 5 + 100 + statPoints[8] * 3 + (equipIndex >= 0 ? owner.titleBonuses[equipIndex][4] : 0))) / 100;
        for(int i = 0; i < equipped.length; i++)
        {
            if(equipped[i] != null)
            {
                maxMp += equipped[i].getMpBonus();
            }
        }

        return maxMp;
    }

    public final int getEquipIndex()
    {
        return equipIndex;
    }

    /**
     * Every stat getter indexes owner.titleBonuses with this when it is 0 or more, so it has to be
     * -1 or a valid row.
     */
    public final void setEquipIndex(int value)
    {
        equipIndex = value;
    }

    /**
     * Turns on the codeBuffer.matches gate on input in updateSprite.
     */
    public final void setReady(boolean flag)
    {
        ready = flag;
    }

    public final int getKind()
    {
        return kind;
    }

    /**
     * Stops movement from state speed without changing the state or its timing.
     */
    public final void setHalted(boolean flag)
    {
        halted = flag;
    }

    public final int getDrawOffsetY()
    {
        return drawOffsetY;
    }

    public final void setDrawOffsetY(int value)
    {
        drawOffsetY = value;
    }

    public final int getPointsUsed()
    {
        return pointsUsed;
    }
    
    /**
     * Sets pointsUsed, read by getFreePoints.
     */
    public final void setPointsUsed(int value)
    {
        pointsUsed = value;
    }

    /**
     * While true, draw uses frame 20 for the body, whatever the state.
     */
    public final void setTinted(boolean flag)
    {
        tinted = flag;
    }

    public final int getWeaponLevel()
    {
        return weaponLevel;
    }
}
