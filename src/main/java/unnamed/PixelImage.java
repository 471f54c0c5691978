/*
 * Wraps an MIDP Image, either loaded from a resource through load or created blank at a given
 * size. Width, height and their halves are cached at construction. createPainter binds a
 * CanvasPainter to the image's own Graphics, so drawing lands in the image.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

public final class PixelImage {
    
    Image image;
    private int width;
    private int height;
    private int halfWidth;
    private int halfHeight;
    
    private PixelImage(String arq) throws IOException {
        this.image = Image.createImage(arq);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        // The halves round down, so a 7-pixel-wide image gives 3.
        this.halfWidth = (short)(this.width >> 1);
        this.halfHeight = (short)(this.height >> 1);
    }
    
    public PixelImage(int width, int height) {
        this.image = Image.createImage(width, height);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        this.halfWidth = (short)(this.width >> 1);
        this.halfHeight = (short)(this.height >> 1);
    }
    
    /**
     * Image.getGraphics works only on mutable images, so this suits images from the (width,
     * height) constructor; MIDP throws IllegalStateException for resource-loaded ones.
     */
    public final CanvasPainter createPainter() {
        CanvasPainter canvas = new CanvasPainter(this.width, this.height);
        canvas.attach(this.image.getGraphics());
        return canvas;
    }
    
    public final int getHeight() {
        return this.height;
    }
    
    public final int getWidth() {
        return this.width;
    }
    
    public final int getHalfHeight() {
        return this.halfHeight;
    }
    
    public final int getHalfWidth() {
        return this.halfWidth;
    }
    
    public static PixelImage load(String name) throws IOException {
        PixelImage img = new PixelImage(name);
        return img;
    }
}
