/*
 * Wraps an MIDP Font, built from face, style and size or taken from the platform default. Height,
 * baseline and string-width queries are answered by delegating to that Font, and CanvasPainter
 * reads the font field directly when applying it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFont 
{
    Font font;
    
    private TextFont(int n, int style, int size) 
    {
        font = Font.getFont(n, style, size);
    }
    
    private TextFont(Font font) 
    {
        this.font = font;
    }
    
    //CREATE FONT
    public static TextFont createFont(int n, int style, int size) 
    {
        return new TextFont(n, style, size);
    }
    
    //DEFAULT FONT
    public static TextFont createDefault() 
    {
        return new TextFont(Font.getDefaultFont());
    }
    
    //GET FONT HEIGHT
    public final int getHeight() 
    {
        return this.font.getHeight();
    }
    
    //GET FONT BASELINE
    public final int getBaseline() 
    {
        return this.font.getBaselinePosition();
    }
    
    //GET STRING WIDTH
    public final int measureWidth(String text) 
    {
        return this.font.stringWidth(text);
    }
}
