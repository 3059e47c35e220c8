/**
 * A fighter of type 6.
 */
public class FrameSet extends Fighter {
    public short[][][] frames;
}
