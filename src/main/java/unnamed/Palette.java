package unnamed;

/**
 * One course record: a position in metres and a code. GameState keeps its lane-change events
 * (codes 7 to 10) and its curve segments (end position, curve code 0 to 10) in this form.
 */
public final class Palette {
    /**
     * In metres; for a curve segment this is its end, not its start.
     */
    public int position;
    public int code;

    public Palette(int position, int code) {
        this.position = position;
        this.code = code;
    }
}
