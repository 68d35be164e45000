/*
 * Draws bitmap text from one shared glyph atlas image, using per-character metrics loaded from a
 * binary .fnt resource. The constructor reads the metrics first, because the atlas file name comes
 * from that data, and then loads the PNG. Every drawing and measuring method indexes the same
 * 256-entry glyph table by the character's low byte. drawChar clips to one glyph cell, and the
 * string methods move the pen by each glyph's advance. countLines and drawWrapped share one
 * word-wrap loop, in which backslash forces a line break.
 */
package tdf;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TDFImageFont {
    
    private static int instanceCount = 0;
    private Image image;
    private String fontName = "";
    /**
     * After loading it holds 256 entries, indexed by a character's low byte. Codes missing from
     * the file keep all-zero metrics, so they draw nothing and advance 0.
     */
    private TDFImageFontClosure[] glyphs;
    /**
     * Scratch values for the glyph record that loadFont is reading.
     */
    private byte code;
    private byte width;
    private byte height;
    private byte advance;
    private byte sourceX;
    private byte sourceY;
    private byte unusedA;
    private byte unusedB;
    private byte glyphCount;
    public byte lineHeight;
    /**
     * Gap that the wrap loops add after each character: glyph 69's advance minus its width, set in
     * loadFont.
     */
    public int spacing;
    private DataInputStream reader;

    public TDFImageFont(String fontFile) {
        this(fontFile, "/images/320x240/");
    }

    /**
     * Metrics must be loaded before the image, because the PNG name is the font name read from the
     * .fnt file. If the image fails to load, the message is printed and image stays null.
     */
    private TDFImageFont(String fontFile, String path) {
        this.loadFont(fontFile, path);
        try {
            this.image = Image.createImage(path + this.fontName + ".png");
        } catch (Exception e) {
            System.out.println("-*- Police Non Referencee -*- : " + e);
        }
        ++instanceCount;
    }

    private void drawChar(Graphics g, char c, int x, int y) {
        // Low bytes 92 (the line break marker) and 0 to 32 draw nothing here; moving the pen is
        // left to the callers.
        if ((c & 255) != 92 && (c & 255) > 32) {
            // Clip to the glyph cell so only that glyph's region of the shared atlas image shows,
            // then give the caller its clip back.
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            g.setClip(x, y, this.glyphs[c & 255].width & 255, this.glyphs[c & 255].height & 255);
            // Shifting the whole atlas by the glyph's source offset puts atlas pixel (sourceX,
            // sourceY) at (x, y), inside the clip set above.
            g.drawImage(this.image, x - (this.glyphs[c & 255].sourceX & 255), y - (this.glyphs[c & 255].sourceY & 255), 0);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private int charWidth(char c) {
        // The wrap loops measure glyph width, not advance. Characters below 32 count as 0.
        return (c & 255) < 32 ? 0 : (this.glyphs[c & 255].width & 255);
    }

    public final void drawCentered(Graphics g, int centerX, int y, String text) {
        // Half the width is taken by a shift, so a width of 41 starts the text 20 pixels left of
        // centerX.
        this.drawString(g, centerX - (this.getStringWidth(text) >> 1), y, text);
    }

    public final void drawSpacedCentered(Graphics g, int centerX, int y, String text) {
        this.drawSpaced(g, centerX - (this.getStringWidth(text) >> 1), y, text);
    }

    public final void drawString(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); ++i) {
            this.drawChar(g, text.charAt(i), x, y);
            // The pen moves by advance, not width, so any gap between glyphs comes from the font
            // data. Characters are masked to the 256-entry table, as drawChar does.
            x += this.glyphs[text.charAt(i) & 255].advance & 255;
        }
    }

    private void drawSpaced(Graphics g, int x, int y, String text) {
        for (int i = 0; i < text.length(); ++i) {
            this.drawChar(g, text.charAt(i), x, y);
            // One extra pixel after every character, including ones that draw nothing.
            x += 1 + (this.glyphs[text.charAt(i) & 255].advance & 255);
        }
    }

    public final void drawRight(Graphics g, int right, int y, String text) {
        // Starting at right minus the summed advances makes the last advance end at right.
        this.drawString(g, right - this.getStringWidth(text), y, text);
    }

    private void drawSubstring(Graphics g, int x, int y, String text, int from, int to) {
        for (int i = from; i < to; ++i) {
            // Control characters are skipped without moving the pen, which matches getStringWidth.
            if (text.charAt(i) >= ' ') {
                this.drawChar(g, text.charAt(i), x, y);
                x += this.glyphs[text.charAt(i) & 255].advance & 255;
            }
        }
    }

    public final int getStringWidth(String text) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) >= ' ') {
                totalWidth += this.glyphs[text.charAt(i) & 255].advance & 255;
            }
        }

        return totalWidth;
    }

    /**
     * Runs the same wrap loop as drawWrapped without drawing and returns the line count, or 0 for
     * null or empty text. Example with every glyph 4 wide, spacing 1 and maxWidth 20: "ab cd ef"
     * breaks at d (width 20 + 4 reaches 20) and again at f, so 2 breaks plus the last line give 3.
     */
    public final int countLines(int maxWidth, String text) {
        int totalLines = 0;
        int currentLineWidth = 0;
        int lastSpaceIndex = 0;
        int lineStartIndex = 0;

        if (text == null || text.length() == 0) {
            return 0;
        }

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int charW = this.charWidth(c);

            if (c == ' ' || c == '\\') {
                lastSpaceIndex = i;
            }

            // A width break needs a space or backslash seen after the line start. Because
            // lastSpaceIndex starts at 0, that character must also lie beyond index 0. A backslash
            // always breaks. The new line starts after the break character, and its width is
            // recomputed up to i.
            if (currentLineWidth + charW >= maxWidth && lineStartIndex != lastSpaceIndex + 1 && lastSpaceIndex != 0 || c == '\\') {
                ++totalLines;
                currentLineWidth = 0;
                lineStartIndex = lastSpaceIndex + 1;
                int j = lineStartIndex;
                while (j <= i) {
                    currentLineWidth += this.charWidth(text.charAt(j)) + this.spacing;
                    ++j;
                }
            } else {
                currentLineWidth += charW + this.spacing;
            }
        }

        return totalLines + 1;
    }

    /**
     * Lines are numbered from 1, and only lines startLine to endLine inclusive are drawn. Each
     * drawn line sits lineHeight below the previous drawn one, so skipped lines take no space. A
     * broken line runs from lineStartIndex up to, but not including, the break character. When
     * centered is true, x is the center rather than the left edge.
     */
    public final void drawWrapped(Graphics g, int x, int y, int maxWidth, int startLine, int endLine, String text, boolean centered) {
        if (text == null || text.length() == 0) {
            return;
        }

        int currentLineWidth = 0;
        int currentY = y;
        int lineStartIndex = 0;
        int lastSpaceIndex = 0;
        int lineNumber = 1;

        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            int charW = this.charWidth(c);

            if (c == ' ' || c == '\\') {
                lastSpaceIndex = i;
            }

            if (currentLineWidth + charW >= maxWidth && lineStartIndex != lastSpaceIndex + 1 && lastSpaceIndex != 0 || c == '\\') {
                if (lineNumber >= startLine && lineNumber <= endLine) {
                    if (centered) {
                        this.drawCentered(g, x, currentY, text.substring(lineStartIndex, lastSpaceIndex));
                    } else {
                        this.drawSubstring(g, x, currentY, text, lineStartIndex, lastSpaceIndex);
                    }
                    currentY += this.lineHeight;
                }

                ++lineNumber;
                currentLineWidth = 0;
                lineStartIndex = lastSpaceIndex + 1;
                int j = lineStartIndex;
                while (j <= i) {
                    currentLineWidth += this.charWidth(text.charAt(j)) + this.spacing;
                    ++j;
                }
            } else {
                currentLineWidth += charW + this.spacing;
            }
        }

        // The loop never draws the text after the last break, so it is drawn here as the final
        // line if that line is in range.
        if (lineNumber >= startLine && lineNumber <= endLine) {
            if (centered) {
                this.drawCentered(g, x, currentY, text.substring(lineStartIndex, text.length()));
            } else {
                this.drawSubstring(g, x, currentY, text, lineStartIndex, text.length());
            }
        }
    }

    /**
     * Reads, in order: one ignored byte, the font name as UTF, the glyph count, the line height,
     * then one 8-byte record per glyph (code, width, height, advance, source x, source y and two
     * more bytes). The count is read as unsigned, so up to 255 records. A later record with the
     * same code replaces an earlier one. On IOException the trace is printed and loading stops
     * there.
     */
    private final void loadFont(String fontFile, String path) {
        try {
            this.reader = new DataInputStream(this.getClass().getResourceAsStream(path + fontFile + ".fnt"));
            System.out.println("binReader : " + this.reader + " path: " + path + fontFile + ".fnt");

            this.reader.readByte();
            this.fontName = this.reader.readUTF();
            this.glyphCount = this.reader.readByte();
            this.lineHeight = this.reader.readByte();
            this.glyphs = new TDFImageFontClosure[256];
            int i = 0;
            while (i < this.glyphs.length) {
                // Filling every slot first means that lookups for codes absent from the file find
                // zero metrics rather than null.
                this.glyphs[i] = new TDFImageFontClosure(this, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                ++i;
            }

            for (i = 0; i < (this.glyphCount & 255); ++i) {
                this.code = this.reader.readByte();
                this.width = this.reader.readByte();
                this.height = this.reader.readByte();
                this.advance = this.reader.readByte();
                this.sourceX = this.reader.readByte();
                this.sourceY = this.reader.readByte();
                this.unusedA = this.reader.readByte();
                this.unusedB = this.reader.readByte();
                this.glyphs[this.code & 255] = new TDFImageFontClosure(this, this.code, this.width, this.height, this.advance, this.sourceX, this.sourceY, this.unusedA, this.unusedB);
            }

            // Empty glyph for backslash (line break marker)
            this.glyphs[92] = new TDFImageFontClosure(this, (byte) 92, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
            // Computed after the backslash override, from the record the file gave for code 69, or
            // 0 if it gave none.
            this.spacing = (this.glyphs[69].advance & 255) - (this.glyphs[69].width & 255);
            this.reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
