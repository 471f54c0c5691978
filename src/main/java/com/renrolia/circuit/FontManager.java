/*
 * Loads bitmap fonts from a PNG page plus a binary metrics file, then measures, draws and
 * word-wraps text with them. Latin-1 strings are drawn glyph by glyph, clipping the page image to
 * each glyph's rectangle; other strings, or any text when the mode is not 1, go to a system
 * TextFont with optional shadow and outline colours. Accented capitals and lowercase letters are
 * built from a base glyph plus an accent glyph through static state that glyph lookup sets and
 * drawing clears. wrapText fills a shared line buffer and lineCount, which both wrapped-drawing
 * methods then read, so wrapping must come first.
 */
package com.renrolia.circuit;

import java.io.DataInputStream;
import java.io.IOException;

import unnamed.CanvasPainter;
import unnamed.PixelImage;
import unnamed.TextFont;

public final class FontManager
{

    private static final String fontNames[];
    private static final byte fontCount;
    /**
     * Each per-font array below is indexed by font number, 0 or 1, matching the position of its
     * name in fontNames.
     */
    private static TextFont fonts[] = new TextFont[fontCount = (byte)(fontNames = new String[] {
        "fnt_dark", "fnt_light"
    }).length];
    /**
     * Per font: [0] size class 0..2 indexing sizeTable, [1] style indexing modeTable, [2] ARGB
     * text colour used by the TextFont path.
     */
    private static int fontStyles[][] = new int[fontCount][3];
    /**
     * Stays null unless the font file gives a positive outline alpha; drawText checks for null
     * before drawing the outline pass.
     */
    private static int outlineColors[][] = new int[fontCount][];
    /**
     * Null unless both shadow bytes are nonzero; index 0 is the colour, index 1 is added to x and
     * index 2 to y when the shadow pass is drawn.
     */
    private static int shadowParams[][] = new int[fontCount][];
    private static final int sizeTable[] = {
        8, 0, 16
    };
    private static final int modeTable[] = {
        0, 1, 2
    };
    private static byte lineHeights[] = new byte[fontCount];
    private static byte baselines[] = new byte[fontCount];
    private static byte advances[] = new byte[fontCount];
    private static short glyphMetrics[][][] = new short[fontCount][][];
    private static byte rawRows[][][] = new byte[fontCount][][];
    private static short rowOffsets[][][] = new short[fontCount][][];
    private static String charSets[] = new String[fontCount];
    private static byte firstRowHeights[] = new byte[fontCount];
    private static byte firstRowBaselines[] = new byte[fontCount];
    private static byte maxRowHeights[] = new byte[fontCount];
    private static byte letterSpacings[] = new byte[fontCount];
    /**
     * After any loadFont these hold the bitmap first-row height, and maxLineHeights the tallest
     * row, for every font; fonts not yet loaded read 0.
     */
    public static byte displayHeights[] = new byte[fontCount];
    private static byte displayBaselines[] = new byte[fontCount];
    public static byte maxLineHeights[] = new byte[fontCount];
    /**
     * Five page slots per font; loadFont fills only slot 0, and drawText picks the slot from
     * anchor bits 8 and up.
     */
    private static PixelImage pageImages[][] = new PixelImage[fontCount][5];
    /**
     * Charset index of an accent glyph set by findGlyphIndex for drawText to draw over the next
     * base glyph; 0 means no accent is pending.
     */
    private static int pendingAccentIndex;
    private static int accentOffset;
    /**
     * Shared by all fonts and overwritten by each loadFont call, like lineSpacing below.
     */
    private static int accentLift;
    private static int lineSpacing;
    /**
     * Row 0 holds five accents for letter ranges that span five codes, row 1 holds four for ranges
     * of four; findGlyphIndex indexes a row by the offset of the code from the start of its range.
     */
    private static final char accentChars[][] = {
        {
            '`', '\264', '\u02C6', '\u02DC', '\250'
        }, {
            '`', '\264', '\u02C6', '\250'
        }
    };
    /**
     * Only mode 1 lets isLatin1Text pick the bitmap path; any other value sends all text to the
     * TextFont.
     */
    private static int textMode = 1;
    /**
     * Holds at most 32 lines; wrapText nulls every slot before filling it, and the draw loops stop
     * at the first null.
     */
    private static String wrappedLines[] = new String[32];
    public static byte lineCount;
    public static short totalWrapChars;
    /**
     * Running total of characters revealed so far, reset at the start of each wrapped-drawing
     * call.
     */
    private static int charCounter;
    private static int wrapTop;

    /**
     * Fills every per-font array for one font from "/name.png" and "/name.dat", then creates the
     * matching TextFont. Read or parse errors become a RuntimeException carrying the font name.
     * Errors while building glyph metrics are swallowed, leaving the remaining entries zero.
     */
    public static void loadFont(int fontIndex)
    {
        DataInputStream dis = null;
        try
        {
            pageImages[fontIndex][0] = PixelImage.load((new StringBuffer()).append("/").append(fontNames[fontIndex]).append(".png").toString());
            System.gc();
            dis = new DataInputStream(Circuit.instance.getClass().getResourceAsStream((new StringBuffer()).append("/").append(fontNames[fontIndex]).append(".dat").toString()));
            // The stored font name is read only to move the stream past it.
            byte nameLength = dis.readByte();
            String fontName = "";
            for(int i = 0; i < nameLength; i++)
                fontName = (new StringBuffer()).append(fontName).append(dis.readChar()).toString();

            charSets[fontIndex] = "";
            short charCount = dis.readShort();
            for(int i = 0; i < charCount; i++)
                charSets[fontIndex] = (new StringBuffer()).append(charSets[fontIndex]).append(String.valueOf(dis.readChar())).toString();

            // Each glyph row lists x edges in the page image; a row with n edges holds n - 1
            // glyphs.
            short rowCount = dis.readShort();
            rowOffsets[fontIndex] = new short[rowCount][];
            for(int row = 0; row < rowCount; row++)
            {
                short offsetCount = dis.readShort();
                rowOffsets[fontIndex][row] = new short[offsetCount];
                for(int i = 0; i < offsetCount; i++)
                    rowOffsets[fontIndex][row][i] = dis.readShort();

            }

            // Byte 0 of each raw row is its pixel height and byte 1 its baseline.
            short rawRowCount = dis.readShort();
            rawRows[fontIndex] = new byte[rawRowCount][];
            for(int row = 0; row < rawRowCount; row++)
            {
                short rowLength = dis.readShort();
                rawRows[fontIndex][row] = new byte[rowLength];
                for(int i = 0; i < rowLength; i++)
                    rawRows[fontIndex][row][i] = dis.readByte();

            }

            letterSpacings[fontIndex] = dis.readByte();
            accentLift = dis.readByte();
            // Stored one less than the value used for bottom and centre anchoring in drawText.
            lineSpacing = dis.readByte() + 1;
            short fSize = dis.readShort();
            // A size of 45 gives 45 / 20 = 2, the large entry of sizeTable; any size of 60 or more
            // is capped at 2 as well.
            fontStyles[fontIndex][0] = Math.min(2, fSize / 20);
            fontStyles[fontIndex][1] = dis.readByte();
            fontStyles[fontIndex][2] = dis.readInt();
            byte outlineAlpha = dis.readByte();
            byte shadowAlpha = dis.readByte();
            byte dropShadow = dis.readByte();
            int outlineColor = dis.readInt();
            int shadowColor = dis.readInt();
            if(outlineAlpha > 0)
            {
                outlineColors[fontIndex] = new int[1];
                outlineColors[fontIndex][0] = outlineColor;
            }
            if(shadowAlpha != 0 && dropShadow != 0)
            {
                shadowParams[fontIndex] = new int[3];
                shadowParams[fontIndex][0] = shadowColor;
                shadowParams[fontIndex][1] = shadowAlpha;
                shadowParams[fontIndex][2] = dropShadow;
            }
        }
        catch(Exception e)
        {
            throw new RuntimeException("Cannot load the font " + fontNames[fontIndex] + ": " + e);
        }
        try
        {
            if(dis != null)
                dis.close();
        }
        catch(IOException e) { }
        // The style picks the TextFont mode and the size class picks its pixel size; either index
        // outside 0..2 would throw here.
        fonts[fontIndex] = TextFont.createFont(0, modeTable[fontStyles[fontIndex][1]], sizeTable[fontStyles[fontIndex][0]]);
        advances[fontIndex] = (byte)fonts[fontIndex].getHeight();
        lineHeights[fontIndex] = (byte)fonts[fontIndex].getHeight();
        baselines[fontIndex] = (byte)fonts[fontIndex].getBaseline();
        // These whole-array copies are overwritten a few lines later by the bitmap values, so the
        // display arrays end up holding bitmap row metrics.
        System.arraycopy(lineHeights, 0, displayHeights, 0, lineHeights.length);
        System.arraycopy(baselines, 0, displayBaselines, 0, baselines.length);
        System.arraycopy(advances, 0, maxLineHeights, 0, advances.length);
        // Assumes at least one raw row with two bytes; otherwise this throws outside the try
        // block.
        firstRowHeights[fontIndex] = rawRows[fontIndex][0][0];
        firstRowBaselines[fontIndex] = rawRows[fontIndex][0][1];
        maxRowHeights[fontIndex] = 0;
        for(int row = 0; row < rawRows[fontIndex].length; row++)
            if(rawRows[fontIndex][row][0] > maxRowHeights[fontIndex])
                maxRowHeights[fontIndex] = rawRows[fontIndex][row][0];

        System.arraycopy(firstRowHeights, 0, displayHeights, 0, displayHeights.length);
        System.arraycopy(firstRowBaselines, 0, displayBaselines, 0, displayBaselines.length);
        System.arraycopy(maxRowHeights, 0, maxLineHeights, 0, maxLineHeights.length);
        try
        {
            // per glyph: x in page, width, row y, row height, vertical offset
            glyphMetrics[fontIndex] = new short[255][5];
            for(int charIndex = 0; charIndex < charSets[fontIndex].length(); charIndex++)
            {
                int rowY = 0;
                int rowStart = 0;
                int row;
                // Walks rows until the glyph falls inside one, summing row heights to get its y in
                // the page. With edge counts 4 and 3, glyph 3 skips row 0 (rowStart becomes 3,
                // rowY becomes row 0's height) and lands in row 1 at slot 0.
                for(row = 0; row < rowOffsets[fontIndex].length; row++)
                {
                    if(charIndex < rowStart + rowOffsets[fontIndex][row].length - 1)
                        break;
                    rowStart += rowOffsets[fontIndex][row].length - 1;
                    rowY += rawRows[fontIndex][row][0];
                }

                glyphMetrics[fontIndex][charIndex][0] = rowOffsets[fontIndex][row][charIndex - rowStart];
                // Width is the gap between this glyph's x edge and the next one in the same row.
                glyphMetrics[fontIndex][charIndex][1] = (short)(rowOffsets[fontIndex][row][(charIndex - rowStart) + 1] - rowOffsets[fontIndex][row][charIndex - rowStart]);
                glyphMetrics[fontIndex][charIndex][2] = (short)rowY;
                glyphMetrics[fontIndex][charIndex][3] = (short)rawRows[fontIndex][row][0];
                // Shifts glyphs in rows with a different baseline so that every row lines up with
                // the first row's baseline.
                glyphMetrics[fontIndex][charIndex][4] = (short)(firstRowBaselines[fontIndex] - rawRows[fontIndex][row][1]);
            }

        }
        catch(Exception e) { }
        // The row tables are needed only to build glyphMetrics, so they are dropped once it is
        // filled.
        rawRows[fontIndex] = null;
        rowOffsets[fontIndex] = null;
    }

    /**
     * In bitmap mode, adds each glyph's width plus letter spacing, so the result includes one
     * spacing after the last glyph. Glyph lookup can leave an accent pending, which is cleared so
     * a later draw does not pick it up.
     */
    static int measureText(int fontIndex, String s)
    {
        if(isLatin1Text(s))
        {
            int width = 0;
            int length;
            if((length = s.length()) == 0)
                return 0;
            for(int i = 0; i < length; i++)
            {
                char c = s.charAt(i);
                int glyph = findGlyphIndex(fontIndex, c) & 0xff;
                width += glyphMetrics[fontIndex][glyph][1] + letterSpacings[fontIndex];
            }

            pendingAccentIndex = 0;
            accentOffset = 0;
            return width;
        } else
        {
            return fonts[fontIndex].measureWidth(s);
        }
    }

    /**
     * Returns the tallest bitmap row height for the font, set by loadFont.
     */
    static int getLineHeight(int fontIndex)
    {
        return maxLineHeights[fontIndex];
    }

    /**
     * Draws at most limit characters, or all when limit is negative. Anchor bit 1 centres
     * horizontally and bit 8 right-aligns, both using the full string width even when limit cuts
     * it short. Bit 0x40 lifts by lineSpacing and bit 2 by half of it on the bitmap path, while
     * the TextFont path uses the baseline or half the line height.
     */
    public static void drawText(CanvasPainter g, int fontIndex, String s, int x, int y, int anchor, int limit)
    {
        if(isLatin1Text(s))
        {
            int page = anchor >> 8;
            int i = 0;
            int drawX = x;
            int drawY = y;
            int end = limit >= 0 ? Math.min(limit, s.length()) : s.length();
            if((anchor & 1) != 0)
                drawX = x - (measureText(fontIndex, s) >> 1);
            else
            if((anchor & 8) != 0)
                drawX = x - measureText(fontIndex, s);
            if((anchor & 0x40) != 0)
                drawY = y - lineSpacing;
            else
            if((anchor & 2) != 0)
                drawY = y - (lineSpacing >> 1);
            int glyph = 0;
            for(; i < end; i++)
            {
                char c = s.charAt(i);
                int glyphIndex = findGlyphIndex(fontIndex, c);
                glyph = glyphIndex & 0xff;
                // Clips to the glyph's rectangle on screen and then draws the whole page image
                // offset so that the glyph's page position lands at drawX.
                g.setClip(drawX, drawY + glyphMetrics[fontIndex][glyph][4], glyphMetrics[fontIndex][glyph][1], glyphMetrics[fontIndex][glyph][3]);
                g.drawImageAnchored(pageImages[fontIndex][page], drawX - glyphMetrics[fontIndex][glyph][0], (drawY - glyphMetrics[fontIndex][glyph][2]) + glyphMetrics[fontIndex][glyph][4], 20);
                // accented letters: draw the accent glyph centred above the base glyph
                if(pendingAccentIndex != 0)
                {
                    // Centres the accent over the base glyph. With a base width of 6 and an accent
                    // width of 3, accentX = drawX + 3 - 1 = drawX + 2.
                    int accentX = (drawX + (glyphMetrics[fontIndex][glyph][1] >> 1)) - (glyphMetrics[fontIndex][pendingAccentIndex][1] >> 1);
                    g.setClip(accentX, drawY + glyphMetrics[fontIndex][pendingAccentIndex][4] - accentOffset, glyphMetrics[fontIndex][pendingAccentIndex][1], glyphMetrics[fontIndex][pendingAccentIndex][3]);
                    g.drawImageAnchored(pageImages[fontIndex][page], accentX - glyphMetrics[fontIndex][pendingAccentIndex][0], ((drawY - glyphMetrics[fontIndex][pendingAccentIndex][2]) + glyphMetrics[fontIndex][pendingAccentIndex][4]) - accentOffset, 20);
                    pendingAccentIndex = 0;
                    accentOffset = 0;
                }
                drawX += glyphMetrics[fontIndex][glyph][1] + letterSpacings[fontIndex];
            }
            // Leaves a fixed 128 by 160 clip rather than the clip that was in place before the
            // call.
            g.setClip(0, 0, 128, 160);
        } else
        {
            int end = limit >= 0 ? Math.min(limit, s.length()) : s.length();
            g.setFont(fonts[fontIndex]);
            if((anchor & 1) != 0)
                x -= fonts[fontIndex].measureWidth(s) >> 1;
            else
            if((anchor & 8) != 0)
                x -= fonts[fontIndex].measureWidth(s);
            if((anchor & 2) != 0)
                y -= lineHeights[fontIndex] >> 1;
            if((anchor & 0x40) != 0)
                y -= baselines[fontIndex];
            // Drawing order is shadow, then outline, then the text colour, so the text ends up on
            // top.
            if(shadowParams[fontIndex] != null)
            {
                g.setArgbColor(shadowParams[fontIndex][0]);
                g.drawText(s.substring(0, end), x + shadowParams[fontIndex][1], y + shadowParams[fontIndex][2], 0);
            }
            if(outlineColors[fontIndex] != null)
            {
                g.setArgbColor(outlineColors[fontIndex][0]);
                g.drawText(s.substring(0, end), x, y, 0);
            }
            g.setArgbColor(fontStyles[fontIndex][2]);
            g.drawText(s.substring(0, end), x, y, 0);
        }
    }

    /**
     * Returns the charset index for c, falling back to the last glyph when c is missing. For the
     * accented Latin-1 ranges it returns the base letter instead and sets pendingAccentIndex. For
     * example, c = 201 gives c - 200 = 1 and accentChars[1][1]. Only the capital ranges set
     * accentOffset to accentLift; lowercase leaves it as it was.
     */
    private static int findGlyphIndex(int fontIndex, int c)
    {
        int index = charSets[fontIndex].indexOf(c);
        if(c >= 192 && c <= 196)
        {
            index = charSets[fontIndex].indexOf("A");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[0][c - 192]);
            accentOffset = accentLift;
        } else
        if(c >= 200 && c <= 203)
        {
            index = charSets[fontIndex].indexOf("E");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[1][c - 200]);
            accentOffset = accentLift;
        } else
        if(c >= 204 && c <= 207)
        {
            index = charSets[fontIndex].indexOf("I");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[1][c - 204]);
            accentOffset = accentLift;
        } else
        if(c >= 210 && c <= 214)
        {
            index = charSets[fontIndex].indexOf("O");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[0][c - 210]);
            accentOffset = accentLift;
        } else
        if(c >= 217 && c <= 220)
        {
            index = charSets[fontIndex].indexOf("U");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[1][c - 217]);
            accentOffset = accentLift;
        } else
        if(c >= 224 && c <= 228)
        {
            index = charSets[fontIndex].indexOf("a");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[0][c - 224]);
        } else
        if(c >= 232 && c <= 235)
        {
            index = charSets[fontIndex].indexOf("e");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[1][c - 232]);
        } else
        if(c >= 236 && c <= 239)
        {
            // The lowercase i range uses code point 305 as its base glyph instead of "i".
            index = charSets[fontIndex].indexOf(305);
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[1][c - 236]);
        } else
        if(c >= 242 && c <= 246)
        {
            index = charSets[fontIndex].indexOf("o");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[0][c - 242]);
        } else
        if(c >= 249 && c <= 252)
        {
            index = charSets[fontIndex].indexOf("u");
            pendingAccentIndex = charSets[fontIndex].indexOf(accentChars[1][c - 249]);
        }
        if(index == -1)
            index = charSets[fontIndex].length() - 1;
        return index;
    }

    public static void setTextMode(int mode)
    {
        textMode = mode;
    }

    public static int getTextMode()
    {
        return textMode;
    }

    /**
     * Only the first character is checked, so a string starting below 256 takes the bitmap path
     * even if later characters are wide.
     */
    private static boolean isLatin1Text(String text)
    {
        return textMode == 1 && (text.length() == 0 || text.charAt(0) < 256);
    }

    public static void drawWrappedText(CanvasPainter g, int fontIndex, String text[], int indices[], int xPos, int yPos, int width,
                                       int lineHeight, int align, int padding, int count, boolean scrollText)
    {
        charCounter = 0;
        wrapTop = yPos - (lineHeight * lineCount >> 1);
        if(count < 0)
            count = 999;
        if(wrappedLines == null || count == 0)
            return;
        int lineY = wrapTop;
        for(int line = 0; line < wrappedLines.length && wrappedLines[line] != null; line++)
        {
            // Each line counts as its length minus one toward the revealed total.
            charCounter += wrappedLines[line].length() - 1;
            if(count < charCounter)
            {
                drawText(g, fontIndex, wrappedLines[line], xPos, lineY, align, (wrappedLines[line].length() - 1) - (charCounter - count));
                return;
            }
            drawText(g, fontIndex, wrappedLines[line], xPos, lineY, align, -1);
            lineY += lineHeight;
        }

    }

    /**
     * Same reveal rule as drawWrappedText, but padding bit 0x40 places the block above yPos and
     * bit 2 centres it, otherwise it starts at yPos; empty lines are skipped and still take
     * vertical space.
     */
    public static void drawTextLimited(CanvasPainter g, int fontIndex, String text[], int xPos, int yPos,
                                       int width, int lineHeight, int align, int padding, int count,
                                       boolean preferWrappedLines)
    {
        charCounter = 0;
        if(count < 0)
            count = 999;
        wrapTop = yPos;
        if((padding & 0x40) != 0)
            wrapTop -= lineHeight * lineCount;
        else
        if((padding & 2) != 0)
            wrapTop -= (lineHeight * lineCount) >> 1;
        if(wrappedLines == null || count == 0)
            return;
        int lineY = wrapTop;
        for(int line = 0; line < wrappedLines.length && wrappedLines[line] != null; line++)
        {
            charCounter += wrappedLines[line].length() - 1;
            if(count < charCounter)
            {
                if(!wrappedLines[line].equals(""))
                    drawText(g, fontIndex, wrappedLines[line], xPos, lineY, align, (wrappedLines[line].length() - 1) - (charCounter - count));
                return;
            }
            if(!wrappedLines[line].equals(""))
                drawText(g, fontIndex, wrappedLines[line], xPos, lineY, align, -1);
            lineY += lineHeight;
        }

    }

    /**
     * Greedy wrap of each non-null string into wrappedLines, with each array entry starting a new
     * line. Breaks follow spaces and slashes, and any char above 255 when the language is "ja".
     * The break character stays at the end of its line. A word wider than width is cut at the
     * breaking position. Returns the line count and stores it in lineCount.
     */
    public static byte wrapText(String text[], int width, int fontIndex)
    {
        int pos = 0;
        int lineStart = 0;
        int breakPos = 0;
        int lineWidth = 0;
        byte count = 0;
        totalWrapChars = 0;
        for(int i = 0; i < wrappedLines.length; i++)
            wrappedLines[i] = null;

        for(int textIndex = 0; textIndex < text.length;)
        {
            String s;
            for(s = text[textIndex]; s != null && pos < s.length();)
            {
                // in Japanese every wide character is a possible break point
                boolean isWide = Circuit.ms_zLanguage.equals("ja") && s.charAt(pos) > '\377';
                boolean isBreak = s.charAt(pos) == ' ' || s.charAt(pos) == '/' || isWide;
                if(isBreak || pos + 1 == s.length())
                    lineWidth = lineStart >= (pos + 1) ? 0 : measureText(fontIndex, s.substring(lineStart, pos + 1));
                if((isBreak || pos + 1 == s.length()) && lineWidth < width)
                    breakPos = pos + 1;
                // With "ab cd" where "ab " fits and "ab cd" does not, the space sets breakPos 3.
                // The last char then emits "ab " and moves lineStart to 3, and the check after
                // pos++ emits "cd".
                if(isBreak && lineWidth >= width || pos + 1 == s.length())
                {
                    // Nothing fitted since the line start, so the line is cut at the current
                    // position.
                    if(lineStart == breakPos)
                        breakPos = pos;
                    wrappedLines[count] = s.substring(lineStart, breakPos);
                    totalWrapChars += breakPos - lineStart;
                    count++;
                    lineStart = breakPos;
                    breakPos = pos + 1;
                }
                pos++;
                // Emits whatever remains after the last break once the string is used up; nothing
                // is emitted when lineStart already reached the end.
                if(pos >= s.length() && lineStart < pos)
                {
                    wrappedLines[count] = s.substring(lineStart, pos);
                    totalWrapChars += pos - lineStart;
                    count++;
                }
            }

            // The position and width state is reset so the next string starts on a fresh line.
            textIndex++;
            pos = 0;
            lineStart = 0;
            breakPos = 0;
            lineWidth = 0;
        }

        lineCount = count;
        return count;
    }
}
