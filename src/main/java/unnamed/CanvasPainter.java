/*
 * Wraps an MIDP Graphics with drawing helpers. A caller builds the painter with a clip size, calls
 * attach to bind a Graphics, and then sets colour, font and clip before drawing shapes, text and
 * images through it. Colour state includes an alpha level, taken from the top byte of ARGB
 * colours, and in this class it only decides whether images are drawn at all. saveClip and
 * restoreClip share one saved clip rectangle. The first construction reads one reference colour
 * from a bundled image into a static field.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CanvasPainter {
    
    public Graphics g;              // ref ao grafico
    public boolean initialized;     // estado de init
    /**
     * Alpha level on a 0–255 scale; zero or below makes both image-drawing methods return without
     * drawing.
     */
    private int alpha = 0xff;      
    private TextFont font  = TextFont.createDefault();
    private int[] _clip = new int[4];
    /**
     * Clip slot shared by saveClip and restoreClip; until the first save it holds 0, 0 and the
     * constructor's width and height.
     */
    private int[] cl = new int[4];
    
    /**
     * Zero means the colour has not been read yet, so a failed load or a fully zero pixel makes
     * the next constructor try again.
     */
    private static int COLOR_TRANS = 0;
    private static PixelImage trans;
    
    public CanvasPainter(int clipwidth, int clipheight) 
    {
        _clip[2] = clipwidth;
        cl[2] = clipwidth;
        _clip[3] = clipheight;
        cl[3] = clipheight;
        
        if (COLOR_TRANS == 0) {
            try {
                int color [] = new int[1];
                // Reads only the top-left pixel, then drops the image so that just the colour
                // value is kept.
                trans = PixelImage.load("/transparent.png");
                trans.image.getRGB(color, 0, 1, 0, 0, 1, 1);
                COLOR_TRANS = color[0];
                trans = null;
            } catch (Exception e) {
                COLOR_TRANS = 0;
            }
        }
    }
    
    /**
     * Every drawing method calls through g, so this must run before any of them.
     */
    public final void attach(Graphics g) 
    {
        this.g = g;
        initialized = true;
    }
    
    // STROKE STYPE
    public final void setStroke(int n) {
        g.setStrokeStyle(n);
    }
    
    //SET CLIP
    public final void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }
    
    //INTERSECT CLIP
    public final void intersectClip(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }
    
    //SAVE CLIP
    public final void saveClip() {
        // Only one rectangle is kept: a second save overwrites the first, so saves cannot be
        // nested.
        cl[0] = g.getClipX();
        cl[1] = g.getClipY();
        cl[2] = g.getClipWidth();
        cl[3] = g.getClipHeight();
    }
    
    //RESTORE CLIP
    public final void restoreClip() {
        g.setClip(cl[0], cl[1], cl[2], cl[3]);
    }
    
    //ALPHA
    public final void resetAlpha(int alpha) {
        this.alpha = alpha;
    }
    
    //SET RGB COLOR
    public final void setRGB(int red, int green, int blue) {
        // Components are shifted without masking, so each must be in 0–255; (255, 128, 0) gives
        // 0xFF8000.
        g.setColor((red << 16) | (green << 8) | blue);
    }
    
    /**
     * A zero top byte leaves the previous alpha in place, so plain 0x00RRGGBB colours do not stop
     * images from being drawn.
     */
    public final void setArgbColor(int color) {
        int alp = color >>> 24;
        if (alp > 0) {
            this.alpha = alp;
        }
        g.setColor(color);
    }
     
    /**
     * Interpolates each channel linearly with gradient on a 0–256 scale, where 0 gives src and 256
     * gives dest. For example, red going from 0 to 255 at gradient 128 gives (255*128)>>8 = 127.
     * Alpha is blended only when both inputs have nonzero alpha; otherwise the result's top byte
     * is 0.
     */
    public static int blendColors(int src, int dest, int gradient)
    {
        int argb = 0;
        int sa = (src >>> 24);
        int da = (dest >>> 24);
        int sr = ((src >> 16) & 0xFF);
        int dr = ((dest >> 16) & 0xFF);
        int sg = ((src >> 8) & 0xFF);
        int dg = ((dest >> 8) & 0xFF);
        int sb = (src & 0xFF);
        int db = (dest & 0xFF);
        
        if (sa > 0 && da > 0) {
            
            int a = (sa + ((((da - sa) * gradient) >> 8)));
            argb |= a << 24;
        }
        
        int red = (sr + (((dr - sr) * gradient) >> 8));
        argb |= (red << 16);
        
        int green = (sg + (((dg - sg) * gradient) >> 8));
        argb |= (green << 8);
        
        int blue = (sb + (((db - sb) * gradient) >> 8));
        argb |= blue;
        
        return argb;
    }
    
    public final void fadeColor(int src, int dest, int gradient) 
    {
        int fadeColor = blendColors(src, dest, gradient);
        setArgbColor(fadeColor);
    }
    
    //DRAW LINE
    public final void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }
    
    //DRAW RECT
    public final void drawRect(int x, int y, int width, int height) {
        g.drawRect(x, y, width, height);
    }
    
    //FILL RECT
    public final void fillRect(int x, int y, int width, int height) 
    {
        g.fillRect(x, y, width, height);
    }
    
    /**
     * Passing width and height as the arc sizes makes the corners as round as possible, so a
     * square is drawn as a circle.
     */
    public final void strokeRoundRect(int x, int y, int width, int height) {
        g.drawRoundRect(x, y, width, height, width, height);
    }
    
    public final void fillRoundRect(int x, int y, int width, int height) {
        g.fillRoundRect(x, y, width, height, width, height);
    }
    
    public final void outlineRoundRect(int x, int y, int width, int height) {
        g.drawRoundRect(x, y, width, height, width, height);
    }
    
    public final void fillRoundRect(int x, int y, int width, int height, int radius1, int radius2) {
        g.fillRoundRect(x, y, width, height, radius1, radius2);
    }
    
    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) 
    {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
    
    //SETAR TEXT FONT
    public final void setFont(TextFont font) {
        this.font = font;
        this.g.setFont(font.font);
    }
    
    //DRAW STRING
    public final void drawText(String str, int x, int y, int anchor) 
    {
        g.drawString(str, x, y, anchor);
    }
    
    //ADD IMAGE
    public final void drawImageAnchored(PixelImage img, int x, int y, int anchor) 
    {
        if (alpha <= 0) {
            return;
        }
        // Turns the MIDP anchor bits (BOTTOM 0x20, RIGHT 0x8, VCENTER 0x2, HCENTER 0x1) into a
        // top-left position, then draws with anchor 0. A 40×20 image anchored BOTTOM|HCENTER at
        // (100, 50) lands at (80, 30).
        if ((anchor & 0x20) != 0) {
            y -= img.getHeight();
        }
        if ((anchor & 0x8) != 0) {
            x -= img.getWidth();
        }
        if ((anchor & 0x2) != 0) {
            y -= img.getHeight() >> 1;
        }
        if ((anchor & 0x1) != 0) {
            x -= img.getWidth() >> 1;
        }
        
        g.drawImage(img.image, x, y, 0);
    }
    
    //DRAW REGION
    public final void drawImageRegion(PixelImage img, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) 
    {
        // Unlike drawImageAnchored, this passes the anchor straight to drawRegion.
        if (alpha <= 0) return;
        g.drawRegion(img.image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
    }
}
