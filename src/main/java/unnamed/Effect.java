package unnamed;

/**
 * A roadside object or banner on the road view.
 */
public final class Effect {
    // 0 start banner, 17 finish, 21 sprint, 22 climb, 16 fan banner, the rest scenery
    public int kind;
    // road row, counted from the front; it falls as the object comes nearer
    public int row;
    // lateral offset in px from the road edge
    public int offset;
    // depth band 0..6, also the sprite frame
    public int frame;
    // 0 left, 1 right
    public int side;

    /**
     * Stores the values as given, in field order, with no range check.
     */
    public Effect(int kind, int row, int offset, int frame, int side) {
        this.kind = kind;
        this.row = row;
        this.offset = offset;
        this.frame = frame;
        this.side = side;
    }
}
