/*
 * Builds equipment directly and checks its bonus getters as gems, enchants and enhancement levels
 * change. Each expected value is written as a base, a percentage and a flat gem bonus, so a
 * failure shows which part moved.
 */
package app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.item.Equipment;
import app.item.Stone;

/**
 * Gem, enchant and enhancement rules of Equipment and Stone, on pieces whose stats need no
 * random roll (a ring, a helmet and boots), run outside the emulator.
 */
public class ItemRulesTest {
    @Test
    public void gemsAddTheirBonusesAndTheLastEnchantWins() {
        Equipment ring = new Equipment((byte) 3, 1, 2);
        assertEquals(80, ring.getAttackBonus());
        ring.setGemSlot1(new Stone((byte) 7, 1));
        ring.setGemSlot2(new Stone((byte) 8, 2));
        ring.setMagicGem(new Stone((byte) 1, 1));
        // The category-1 enchant scales the base 80 to 120% (96), and the gems add 10 after
        // scaling: 106.
        assertEquals(80 * 120 / 100 + 10, ring.getAttackBonus());
        assertEquals(1 + 3, ring.getCritBonus());
        ring.setMagicGem(new Stone((byte) 2, 1));
        // Swapping to a category-2 enchant drops the 120% but adds 20 crit, so only the last
        // enchant counts.
        assertEquals(80 + 10, ring.getAttackBonus());
        assertEquals(1 + 3 + 20, ring.getCritBonus());
        assertEquals(2, ring.getMagicGem().getCategory());
        ring.setGemSlot1(new Stone((byte) 5, 3));
        // Replacing the first gem removes the 10 attack, so that 10 came from slot 1.
        assertEquals(80, ring.getAttackBonus());
        assertEquals(400, ring.getHpBonus());
        assertEquals(0, ring.getLifestealBonus());
        ring.setMagicGem(new Stone((byte) 4, 1));
        assertEquals(1, ring.getLifestealBonus());
    }

    @Test
    public void enhancementRaisesDefenceAndCritByTier() {
        Equipment helmet = new Equipment((byte) 4, 0, 2);
        helmet.setGemSlot1(new Stone((byte) 6, 3));
        helmet.setMagicGem(new Stone((byte) 3, 1));
        assertEquals(90 * 120 / 100 + 10, helmet.getDefenseBonus());
        helmet.setEnhancement(6);
        // Enhancement 6 lifts the percentage to 150 under the same enchant: 90*150/100+10 = 145.
        assertEquals(90 * 150 / 100 + 10, helmet.getDefenseBonus());
        helmet.setEnhancement(7);
        assertEquals(90 * 160 / 100 + 10, helmet.getDefenseBonus());
        helmet.setEnhancement(13);
        // From 7 to 13 the multiplier jumps from 160% to 350%, a tier step rather than a linear
        // one.
        assertEquals(90 * 350 / 100 + 10, helmet.getDefenseBonus());
        Equipment ring = new Equipment((byte) 3, 0, 0);
        ring.setEnhancement(12);
        assertEquals(1 + 18, ring.getCritBonus());
        ring.setEnhancement(13);
        // Ring crit gains 18 at level 12 but 46 at level 13.
        assertEquals(1 + 46, ring.getCritBonus());
        // Enhancement gives the helmet no crit.
        assertEquals(0, helmet.getCritBonus());
        Equipment boots = new Equipment((byte) 2, 0, 0);
        boots.setEnhancement(6);
        assertEquals("HP grows 30 a step up to 6", 180, boots.getHpBonus());
    }
}
