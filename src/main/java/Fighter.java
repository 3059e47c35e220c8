/*
 * Gives an actor combat state and behaviour: hp and stats by id, facing and pose animation, status
 * timers, walking that stops at walls, attacks that take a Projectile from ProjectilePool, and a
 * simple enemy routine. GameState creates the fighters, calls think and tickStatus once per field
 * tick and paint once per frame. recalculate builds the player's stats from Inventory and the
 * shared tables, so those must be loaded first. Every pose goes through pose, which restarts the
 * animation only when the sequence really changes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An actor that fights: team 1 is the player's, team 2 the enemies'. stats are indexed by stat id
 * (0 max mp, 5 max hp, 7 attack, 8 defence, 10 + n the resist against variant n).
 */
public class Fighter extends Actor {
    /**
     * The player's stats at level 1 and their rise per level, by stat id.
     */
    private static final short[] baseStats = {30, 5, 5, 5, 5, 100, 10, 20, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * A stat at level n is base + growth × (n − 1); for example, max hp at level 3 is 100 + 20 × 2
     * = 140.
     */
    private static final short[] statGrowth = {5, 1, 1, 1, 1, 20, 2, 5, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public byte team;
    public int hp;
    /**
     * 18 entries, one per id of baseStats.
     */
    public int[] stats = new int[18];
    /**
     * An enemy's row of GameState.enemyTable.
     */
    public short[] enemyRow;
    /**
     * Facing: 0 down, 1 up, 2 left, 3 right. Sequences 0..3 stand, 4..7 walk and 8..11 attack
     * in these directions; sequence 12 is the spark shown on whoever an attack hits.
     */
    public int dir;
    /**
     * The angle of each facing, and the ticks a travelling shot lasts.
     */
    private static final int[] faceAngles = {90, 270, 180, 0};
    private static final int shotTicks = 24;
    public int seq;
    public int frame;
    /**
     * Counts paint calls between frame steps.
     */
    private int tick;
    /**
     * Ticks left of an attack pose, during which the fighter does nothing else.
     */
    public int actTimer;
    /**
     * Ticks before an enemy may attack again; think sets it to 30 after each attack.
     */
    private int cooldown;
    /**
     * Status effects by type: value and ticks left.
     */
    public int[] statusValue = new int[8];
    /**
     * A status is active while its time is above 0.
     */
    public int[] statusTime = new int[8];

    public boolean isAlive() {
        // At 0 hp a fighter counts as dead.
        return hp > 0;
    }

    public int bodyBound(int i) {
        return bounds[i];
    }

    public int getStat(byte stat) {
        return stats[stat];
    }

    /**
     * Keeps hp within 0..max hp.
     */
    public void addHp(int amount) {
        hp += amount;
        // The cap is stats[5], so max hp must be set before hp changes; enemies take it from their
        // table row.
        if (hp > getStat((byte) 5)) {
            hp = getStat((byte) 5);
        } else if (hp < 0) {
            hp = 0;
        }
    }

    /**
     * Sets status type for time ticks; a new status of a type replaces the old one.
     */
    public void addStatus(int type, int value, int time) {
        // Statuses of one type do not stack: the new value and time overwrite the old.
        statusValue[type] = value;
        statusTime[type] = time;
    }

    /**
     * Counts the statuses down; type 3 takes its value of hp each tick.
     */
    public void tickStatus() {
        for (int type = 0; type < statusTime.length; type++) {
            if (statusTime[type] > 0) {
                statusTime[type]--;
                // Type 3 at value 2 for 10 ticks takes 20 hp in all, though addHp stops at 0.
                if (type == 3) {
                    addHp(-statusValue[type]);
                }
            }
        }
    }

    /**
     * Whether the feet box (bounds 0..3) at (x, y) lies on free tiles only: attribute 0.
     */
    public boolean canStand(int x, int y) {
        TileMap map = TileMap.getInstance();
        // Checks the four corners of the feet box; the shift by 4 turns pixels into 16-pixel
        // cells. For example, x 40 with bounds[2] −6 tests column 34 >> 4 = 2.
        return map.getCollision((x + bounds[2]) >> 4, (y + bounds[0]) >> 4) == 0
                && map.getCollision((x + bounds[3]) >> 4, (y + bounds[0]) >> 4) == 0
                && map.getCollision((x + bounds[2]) >> 4, (y + bounds[1]) >> 4) == 0
                && map.getCollision((x + bounds[3]) >> 4, (y + bounds[1]) >> 4) == 0;
    }

    /**
     * Steps by (dx, dy), each axis on its own so a wall stops only the blocked one, and turns to
     * the direction stepped; no step stands.
     */
    public void walk(int dx, int dy) {
        // x is tried with the old y, then y with the new x, so sliding along a wall keeps the free
        // axis moving.
        if (dx != 0 && canStand(x + dx, y)) {
            x += dx;
        }
        if (dy != 0 && canStand(x, y + dy)) {
            y += dy;
        }
        if (dx != 0 || dy != 0) {
            // Horizontal movement wins for facing: dx −4 with dy 4 faces left (2).
            dir = dx < 0 ? 2 : dx > 0 ? 3 : dy < 0 ? 1 : 0;
            pose(4 + dir);
        } else {
            stand();
        }
    }

    public void stand() {
        pose(dir);
    }

    private void pose(int s) {
        // Calling it again with the same sequence keeps the running animation rather than
        // rewinding it.
        if (seq != s) {
            seq = s;
            frame = 0;
            tick = 0;
        }
    }

    /**
     * Attacks facing dir with a projectile kept on the fighter.
     */
    public void attack(int kind, int variant, int skill, int power) {
        // Movement 3 with speed 0 and the fighter itself as target.
        shoot(kind, variant, skill, power, 3, 0, this);
    }

    /**
     * Attacks facing dir: a projectile of kind with the attack sequence's hit boxes that shows the
     * spark sequence on what it hits. Movement 3 keeps it on target for the attack pose; the
     * others last shotTicks: 0 flies straight at speed at the angle faced, 1 homes in on target,
     * 2 reaches target in equal steps.
     */
    public void shoot(int kind, int variant, int skill, int power, int moveType, int speed, Actor target) {
        pose(8 + dir);
        // The attack pose's full length becomes the time the fighter is held still.
        actTimer = sequenceDuration(8 + dir);
        Projectile projectile = ProjectilePool.getInstance().acquire();
        // Uses the attack sequence for hit boxes and sequence 12 as the spark, starting at the
        // fighter's position with the angle of its facing. A movement 3 projectile lives exactly
        // as long as the attack pose.
        projectile.configure(this, 8 + dir, 12, speed, faceAngles[dir], x, y, moveType == 3 ? actTimer : shotTicks, 0);
        projectile.setMode(kind, variant, moveType, skill, power);
        projectile.target = target;
    }

    /**
     * An enemy's tick: attacks a player in reach when its cooldown allows, else walks towards a
     * player in sight.
     */
    public void think(Fighter player) {
        // The cooldown also runs down during an attack pose.
        if (cooldown > 0) {
            cooldown--;
        }
        if (actTimer > 0) {
            actTimer--;
            // While an attack pose lasts, the enemy neither moves nor turns.
            return;
        }
        int dx = player.x - x;
        int dy = player.y - y;
        // A dead player, or one more than 300 px away horizontally or 200 px vertically, leaves
        // the enemy standing.
        if (!player.isAlive() || Math.abs(dx) > 300 || Math.abs(dy) > 200) {
            stand();
        } else if (Math.abs(dx) < 40 && Math.abs(dy) < 24) {
            // Faces along the longer axis: dx −30, dy 10 faces left (2).
            dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 1 : 0);
            if (cooldown == 0) {
                // Uses the enemy's own attack variant from row column 11, no skill (−1) and power
                // 100.
                attack(2, enemyRow[11], -1, 100);
                cooldown = 30;
            } else {
                stand();
            }
        } else {
            // Steps at most 2 px per axis and none on an axis within 2 px: dx 50, dy 1 gives
            // walk(2, 0).
            walk(dx < -2 ? -2 : dx > 2 ? 2 : 0, dy < -2 ? -2 : dy > 2 ? 2 : 0);
        }
    }

    /**
     * Draws the current pose, stepping its frame once every frameDelay calls.
     */
    public void paint(Graphics g) {
        // The animation advances in paint, so its speed follows the paint rate.
        if (++tick >= frameDelay) {
            tick = 0;
            frame = (frame + 1) % frameCount(seq);
        }
        // The modulo keeps the index in range even if frame was left from a longer sequence.
        drawFrame(g, seq, frame % frameCount(seq), x, y);
    }

    /**
     * Rebuilds the player's stats: base by Inventory.level, plus each worn item's stats scaled by
     * its strengthen level, plus the gems in its sockets, plus each learned passive skill's stat
     * pairs (skillTable column 11 and on) times its level. Sets Inventory.maxMp from stat 0 and
     * keeps hp and mp within their maximums.
     */
    public void recalculate() {
        for (int stat = 0; stat < stats.length; stat++) {
            // At level 1 the result is exactly baseStats.
            stats[stat] = baseStats[stat] + statGrowth[stat] * (Inventory.level - 1);
        }
        // Only kinds 1..4 are worn. item[0] is the kind, 0 for an empty slot, and item[1] is the
        // id, item[3] the strengthen level, item[4] the socket count and item[5] on the gem ids.
        for (int kind = 1; kind < 5; kind++) {
            short[] item = Inventory.equipped[kind];
            if (item[0] != 0) {
                short[] row = EquipTable.data[kind][item[1]];
                for (int i = 0; i < row[5]; i++) {
                    // For example, the pair (7, 10) on an item at level 3 adds 16 attack.
                    stats[row[6 + i * 2]] += EquipTable.scaledStat(row[6 + i * 2], row[7 + i * 2], item[3]);
                }
                for (int socket = 0; socket < item[4]; socket++) {
                    if (item[5 + socket] != 0) {
                        row = EquipTable.data[5][item[5 + socket]];
                        for (int i = 0; i < row[5]; i++) {
                            // Gem stats are added as they are, without strengthen scaling.
                            stats[row[6 + i * 2]] += row[7 + i * 2];
                        }
                    }
                }
            }
        }
        for (int skill = 0; skill < AppSession.skillTable.length; skill++) {
            short[] row = AppSession.skillTable[skill];
            // A negative row[1] asks for skillFlags bit −row[1] (−2 needs bit value 4); otherwise
            // row[1] is the level needed.
            if (row[0] == -1 && (row[1] < 0 ? (Inventory.skillFlags & 1 << -row[1]) != 0 : row[1] <= Inventory.level)) {
                for (int i = 0; i < row[11]; i++) {
                    // Each pair's value is multiplied by the skill's level, so level 0 adds
                    // nothing.
                    stats[row[12 + i * 2]] += row[13 + i * 2] * Inventory.skillLevels[skill];
                }
            }
        }
        Inventory.maxMp = stats[0];
        // The current hp and mp are only lowered to the new maximums, never raised.
        Inventory.mp = Math.min(Inventory.mp, Inventory.maxMp);
        hp = Math.min(hp, stats[5]);
    }

    /**
     * Team 0 is neutral; any two other different teams fight.
     */
    public static boolean isHostile(int teamA, int teamB) {
        // For example, (1, 2) is hostile, while (2, 2) and (0, 2) are not.
        return teamA != 0 && teamB != 0 && teamA != teamB;
    }
}
