/*
 * Checks the combat, skill, pool, level and movement rules with the loop frozen once for the whole
 * class. Before each test, start(0) and five updates rebuild the field; keys and messages are
 * cleared and the player is reset to hp 100 and action timer 0. Tests build fighters directly with
 * 1000 hp and put them straight into GameState.fighters. strike runs one pooled projectile against
 * a lone target, key feeds GameView.keyState for one update, and shotHits counts the ticks in
 * which a hotkey skill hits.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the field rests on, with the game loop held (the canvas hidden) so the test steps the
 * scene itself.
 */
public class FightRulesTest extends GameHarness {
    /**
     * Separate from FieldTest's flag: only the first test boots to the field and freezes the loop.
     */
    private static boolean frozen;

    @Before
    public void heldInTheField() throws Exception {
        if (!frozen) {
            FieldTest.toField();
            FieldTest.freeze();
            frozen = true;
        }
        // Restarting each time also restores GameState.fighters, which several tests replace.
        GameState.getInstance().start(0);
        for (int i = 0; i < 5; i++) {
            GameState.getInstance().update();
        }
        GameView.keyState = 0;
        GameState.dialogOpen = false;
        Inventory.player.actTimer = 0;
        Inventory.player.hp = 100;
    }

    static Fighter fighter(String set, int team, int x, int y) {
        Fighter f = new Fighter();
        f.loadSet(set);
        f.team = (byte) team;
        // Max hp is stat 5; it is set to match hp so that damage is easy to read off.
        f.stats[5] = 1000;
        f.hp = 1000;
        f.x = x;
        f.y = y;
        return f;
    }

    /**
     * One projectile of the attacker's right-facing attack (frame box top -40, bottom 0, left 4,
     * right 60) at (0, 0) against only the target; true when it hit.
     */
    static boolean strike(Fighter attacker, Fighter target, int variant, int skill, int power) {
        // With the target as the only fighter, the projectile has nothing else to meet.
        GameState.fighters = new Actor[] {target};
        GameState.fighterCount = 1;
        Projectile p = ProjectilePool.getInstance().acquire();
        p.configure(attacker, 11, -1, 0, 0, 0, 0, 10, 0);
        p.setMode(1, variant, 0, skill, power);
        // advance returning false is counted as a hit.
        boolean hit = !p.advance();
        p.reset();
        // Returns the projectile and empties the pool, so each strike starts alike.
        ProjectilePool.getInstance().resetAll();
        return hit;
    }

    @Test
    public void hitTestEdgesAreStrict() {
        Fighter a = fighter("/r/p", 1, 0, 0);
        a.stats[7] = 20;
        // The target's body box is top -40, bottom 0, left -12, right 12.
        assertFalse(strike(a, fighter("/r/e0", 2, 72, 0), 0, -1, 100));
        assertTrue(strike(a, fighter("/r/e0", 2, 71, 0), 0, -1, 100));
        assertFalse(strike(a, fighter("/r/e0", 2, -8, 0), 0, -1, 100));
        assertTrue(strike(a, fighter("/r/e0", 2, -7, 39), 0, -1, 100));
        assertFalse(strike(a, fighter("/r/e0", 2, 30, 40), 0, -1, 100));
        // A target on the attacker's own team is never hit.
        assertFalse(strike(a, fighter("/r/e0", 1, 30, 0), 0, -1, 100));
    }

    @Test
    public void damageScalesByPowerAndResistByVariant() {
        Fighter a = fighter("/r/p", 1, 0, 0);
        a.stats[7] = 100;
        Fighter t = fighter("/r/e0", 2, 30, 0);
        t.stats[8] = 100;
        t.stats[11] = 50;
        // Attack 100 against defence 100 at power 150 takes 75 with variant 0, even though stat 11
        // is 50.
        strike(a, t, 0, -1, 150);
        assertEquals(1000 - 75, t.hp);
        // Variant 1 takes 56 from the same strike, so only this variant is cut by stat 11.
        strike(a, t, 1, -1, 150);
        assertEquals(925 - 56, t.hp);
    }

    @Test
    public void statusEffectsApplyAndTick() {
        Fighter a = fighter("/r/p", 1, 0, 0);
        a.stats[7] = 100;
        Fighter t = fighter("/r/e0", 2, 30, 0);
        t.stats[8] = 100;
        // Skill 1 always applies type 3 (10% of the damage each tick), for 40.
        strike(a, t, 0, 1, 100);
        assertEquals(950, t.hp);
        assertEquals(5, t.statusValue[3]);
        assertEquals(40, t.statusTime[3]);
        t.tickStatus();
        assertEquals(945, t.hp);
        // addStatus replaces what was left rather than adding to it: 3 more ticks of 7 take 21,
        // and the last two ticks take nothing.
        t.addStatus(3, 7, 3);
        for (int i = 0; i < 5; i++) {
            t.tickStatus();
        }
        assertEquals(945 - 21, t.hp);
        assertEquals(0, t.statusTime[3]);
    }

    static void key(int flag) {
        // keyState is a flag set; in these tests 32 fires hotkey 0 and 64 fires hotkey 1.
        GameView.keyState = flag;
        GameState.getInstance().update();
        GameView.keyState = 0;
    }

    @Test
    public void skillsCostMpAndCoolDown() {
        // Hotkey 0 holds skill 0; hotkey 1 holds skill 2, which the comment below treats as
        // passive.
        Inventory.setHotkey(0, 8, 0);
        Inventory.setHotkey(1, 8, 2);
        Inventory.mp = 7;
        key(32);
        // mp 7 minus a cost of 5 leaves 2, and the cooldown starts at 20.
        assertEquals(2, Inventory.mp);
        assertEquals(20, Inventory.hotkeys[0][2]);
        Inventory.mp = 7;
        // Nineteen more updates, pressing from the eleventh on, stay inside the cooldown; the cast
        // succeeds on the twentieth update after the first.
        for (int i = 0; i < 19; i++) {
            key(i >= 10 ? 32 : 0);
        }
        assertEquals(7, Inventory.mp);
        key(32);
        assertEquals(2, Inventory.mp);
        assertEquals(20, Inventory.hotkeys[0][2]);
        // Too little mp, or a passive skill: nothing is cast.
        Inventory.hotkeys[0][2] = 0;
        // With the cooldown cleared, mp 2 is below the cost of 5.
        key(32);
        Inventory.mp = 7;
        key(64);
        assertEquals(7, Inventory.mp);
        assertEquals(0, Inventory.hotkeys[0][2] + Inventory.hotkeys[1][2]);
    }

    /**
     * Casts skill from hotkey 0 facing right at an enemy (dx, dy) away and counts the ticks in
     * which a hit takes its hp (the skill's status is cleared each tick, so it takes none).
     */
    static int shotHits(int skill, int dx, int dy) {
        Fighter p = Inventory.player;
        Fighter t = fighter("/r/e0", 2, p.x + dx, p.y + dy);
        // Row 0 of the enemy table is given to the target as its data.
        t.enemyRow = GameState.enemyTable[0];
        GameState.fighters = new Actor[] {p, t};
        GameState.fighterCount = 2;
        Inventory.setHotkey(0, 8, skill);
        Inventory.mp = Inventory.maxMp;
        // dir 3 faces right, towards a target at a positive dx.
        p.dir = 3;
        key(32);
        int hits = 0;
        for (int i = 0, hp = t.hp; i < 30; i++, hp = t.hp) {
            t.statusTime[3] = 0;
            key(0);
            // A hit tick is any update that lowers the target's hp from what it was before that
            // update.
            hits += t.hp < hp ? 1 : 0;
        }
        return hits;
    }

    @Test
    public void shotSkillsFlyStraightHomeInAndLinger() {
        // Skill 0 swings in reach only; skill 1 flies straight past the melee reach; skill 3 turns
        // to an enemy off its line; skill 4 reaches its target and hits it again and again.
        assertEquals(0, shotHits(0, 150, 0));
        assertEquals(1, shotHits(1, 150, 0));
        assertEquals(0, shotHits(1, 150, 100));
        assertTrue(shotHits(3, 150, 100) > 0);
        assertTrue(shotHits(4, 150, 0) > 1);
    }

    @Test
    public void poolGrowsKeepingEntriesAndOrder() {
        ProjectilePool pool = ProjectilePool.getInstance();
        // The pool starts empty, so the 11 acquires below fill indices 0 to 10.
        pool.resetAll();
        Fighter a = fighter("/r/p", 1, 0, 0);
        Projectile first = null;
        for (int i = 0; i < 11; i++) {
            Projectile p = pool.acquire();
            first = i == 0 ? p : first;
            // Only the entry at i 3 gets 1 in place of 50, so it is the one removed below; the
            // descending values at i give the depth sort something to reorder.
            p.configure(a, 0, -1, 0, 0, 0, 100 - i * 5, i == 3 ? 1 : 50, 0);
            p.setMode(0, -1, 0, -1, 0);
        }
        // Growing to 15 keeps the first projectile at index 0, the same object as before.
        assertEquals(15, pool.pool.length);
        assertSame(first, pool.pool[0]);
        GameView.frameCount = 2;
        pool.removeFinished();
        assertEquals(10, pool.activeCount);
        // With entry 3 gone, the fourth live index is 4.
        assertEquals(4, pool.activeIndices[3]);
        // On odd frames the live ones are sorted by depth (posY + width), nearest last.
        GameView.frameCount = 3;
        pool.removeFinished();
        for (int i = 1; i < pool.activeCount; i++) {
            assertTrue(pool.pool[pool.activeIndices[i - 1]].posY <= pool.pool[pool.activeIndices[i]].posY);
        }
        pool.resetAll();
    }

    @Test
    public void killsRaiseLevelsAtExpToNextLevel() {
        Inventory.level = 1;
        // A single kill from level 1 with 290 exp reaches level 3 with 20 exp left over.
        Inventory.exp = 290;
        int money = Inventory.money;
        Fighter enemy = (Fighter) GameState.fighters[1];
        enemy.hp = 0;
        // The dead enemy is handled on the next update.
        key(0);
        assertEquals(3, Inventory.level);
        assertEquals(20, Inventory.exp);
        assertEquals(money + enemy.enemyRow[6], Inventory.money);
        // A level up refills both hp and mp.
        assertEquals(Inventory.player.getStat((byte) 5), Inventory.player.hp);
        assertEquals(Inventory.maxMp, Inventory.mp);
    }

    @Test
    public void wallsBlockAndTheCameraStaysInTheMap() {
        Fighter p = Inventory.player;
        p.x = 24;
        p.y = 20;
        // From (24, 20), the step to (20, 16) is refused and the position stays put.
        p.walk(-4, -4);
        assertEquals(24, p.x);
        assertEquals(20, p.y);
        // At x 4 the 8 px feet box would reach x -4, outside the map; getCollision gives -2 for a
        // tile outside it.
        assertFalse(p.canStand(4, 20));
        assertTrue(p.canStand(24, 20));
        assertEquals(-2, TileMap.getInstance().getCollision(-1, 0));
        key(0);
        // The camera is clamped at the top-left corner.
        assertEquals(0, GameState.cameraX);
        assertEquals(0, GameState.cameraY);
        p.x = 900;
        p.y = 600;
        key(0);
        // At (900, 600) the camera is clamped to the 960x640 map less the 640x360 screen.
        assertEquals(960 - 640, GameState.cameraX);
        assertEquals(640 - 360, GameState.cameraY);
    }
}
