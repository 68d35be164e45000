package tdf;

/**
 * One glyph of a TDFImageFont: its size, pen advance and position in the font's atlas image. The
 * last two bytes of the file record are not used.
 */
final class TDFImageFontClosure {
    /**
     * Java bytes are signed, so any value over 127 in a record reads back negative in these
     * fields.
     */
    byte code;
    byte width;
    byte height;
    byte advance;
    byte sourceX;
    byte sourceY;

    /**
     * The font and the last two bytes are accepted but not kept; the argument order follows the
     * record layout.
     */
    TDFImageFontClosure(TDFImageFont font, byte code, byte width, byte height, byte advance,
            byte sourceX, byte sourceY, byte unusedA, byte unusedB) {
        this.code = code;
        this.width = width;
        this.height = height;
        this.advance = advance;
        this.sourceX = sourceX;
        this.sourceY = sourceY;
    }
}
