/*
 * Checks Sprite's combat formulas and GameScreen2's move filters without a server, against small
 * tables set once. Every level gets the same eight stat bytes, and the healing and scene tables
 * are all zero. meanDamage averages 400 calcDamage rolls to smooth out the randomness, so the
 * damage ratio is checked within a tolerance.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import pip.kWulinMIDlet;

public class CombatRulesTest {

    @BeforeClass
    public static void tables() throws Exception {
        // the emulator's device, for the fonts that popups measure with
        Play.start(false);
        GameScreen.statTable = new byte[40][8];
        for (int i = 0; i < 40; i++) GameScreen.statTable[i] = new byte[] { 20, 20, 20, 2, 2, 2, 1, 1 };
        GameScreen.healingTable = new byte[6][5];
        GameScreen.sceneTable = new byte[12][4];
    }

    static double meanDamage(int durability, int level) {
        // A seven-byte attack record whose last two bytes hold the durability high byte first. The
        // target's record has durability 0.
        byte[] att = { 0, 8, 8, 24, 24, (byte) (durability >> 8), (byte) durability };
        long sum = 0;
        for (int i = 0; i < 400; i++) sum += Sprite.calcDamage(10, level, 1, 100, att, new byte[] { 0, 8, 8, 24, 24, 0, 0 });
        return sum / 400.0;
    }

    @Test
    public void damageFollowsDurabilityAndVanishesFromLevel100() {
        // (20 + durability / 100) / 70: 5000 gives 70/70, 2500 gives 45/70
        double ratio = meanDamage(5000, 1) / meanDamage(2500, 1);
        // Worked: (20 + 50) / (20 + 25) = 70/45, about 1.56, with 0.08 left for the random rolls.
        assertEquals(70.0 / 45, ratio, 0.08);
        assertEquals(0.0, meanDamage(5000, 100), 0.0);
    }

    @Test
    public void hitChanceIsClampedAtBothEnds() {
        for (int i = 0; i < 50; i++) {
            // 30 against 10 must always hit and 0 against 100 must never hit, and fifty tries make
            // a random pass unlikely.
            assertTrue(Sprite.rollHit(30, 10));
            assertFalse(Sprite.rollHit(0, 100));
        }
    }

    @Test
    public void levelUpMovesOnOneLevelAPassAndKeepsTheRest() {
        Unit player = new Unit((byte) 3);
        // Stat 0 is the level and stat 5 the experience carried toward the next level. 5 is below
        // the 10 that level 1 needs, so the level stays at 1 and 5 is kept.
        player.stats = new int[] { 1, 10, 10, 50, 51, 0, 0, 0, 0 };
        GameScreen2.actors[0] = player;
        Sprite.levelUp(5);
        assertEquals(1, player.getStat(0));
        assertEquals(5, player.getStat(5));
        GameScreen2.popupQueue.removeAllElements();
        // level 1 needs 10 and level 2 needs 31: 45 gives level 3 with 4 left
        Sprite.levelUp(45);
        assertEquals(3, player.getStat(0));
        assertEquals(4, player.getStat(5));
        // Stat 3 is filled up to the new stat 4, and each level reached queues one popup, so there
        // are two, for levels 2 and 3.
        assertEquals(Sprite.statForLevel(3), player.getStat(4));
        assertEquals(player.getStat(4), player.getStat(3));
        assertEquals(2, GameScreen2.popupQueue.size());
    }

    static byte[] list(int... values) {
        byte[] list = kWulinMIDlet.newList((byte) 1);
        for (int v : values) list = kWulinMIDlet.appendValue(list, v);
        return list;
    }

    @Test
    public void moveChoicesKeepTheirBodyPartAndTheLastOfARecentMove() {
        // Moves 1, 9, 12 and 30 are held 2, 1, 2 and 1 times.
        byte[] ids = list(1, 9, 12, 30), counts = list(2, 1, 2, 1);
        assertArrayEquals(new byte[] { -1, 1 }, Sprite.filterCodes(ids, counts, 0, (byte) -1, true));
        // 9 is the partner slot's move and the only one left, 12 has a second one
        assertArrayEquals(new byte[] { 12 }, Sprite.filterCodes(ids, counts, 1, (byte) 9, false));
        assertArrayEquals(new byte[] { 30 }, Sprite.filterCodes(ids, counts, 3, (byte) 12, false));
        // the default combo: one body move, two arm moves (a pair from one with two), two leg moves
        assertArrayEquals(new byte[] { 1 }, GameScreen2.filterSequence(ids, counts, 0));
        assertArrayEquals(new byte[] { 9, 12 }, GameScreen2.filterSequence(ids, counts, 1));
        assertArrayEquals(new byte[] { 30 }, GameScreen2.filterSequence(ids, counts, 2));
        assertArrayEquals(new byte[] { 12, 12 }, GameScreen2.filterSequence(list(12), list(2), 1));
    }
}
