/**
 * An actor that fights: team 1 is the player's, team 2 the enemies'. stats are indexed by stat id
 * (5 max hp, 7 attack, 8 defence, 10 + n the resist against variant n).
 */
public class Fighter extends Actor {
    public byte team;
    public int hp;
    public int[] stats = new int[18];

    public boolean isAlive() {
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
        if (hp > getStat((byte) 5)) {
            hp = getStat((byte) 5);
        } else if (hp < 0) {
            hp = 0;
        }
    }

    public void addStatus(int type, int value, int time) {
    }

    public void recalculate() {
    }

    /**
     * Team 0 is neutral; any two other different teams fight.
     */
    public static boolean isHostile(int teamA, int teamB) {
        return teamA != 0 && teamB != 0 && teamA != teamB;
    }
}
