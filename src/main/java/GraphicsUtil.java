/*
 * Static loading and drawing helpers used by the screens. They load PNGs and return null on
 * failure, cut sheets into tile images, draw word-wrapped scrolling text, framed panels, outlined
 * text, bars and letterbox bands, test rectangle overlap and give bounded random numbers. Several
 * helpers change the Graphics color or font and leave it changed. drawWrappedText advances the
 * shared scroll offset in GameState on every call.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsUtil
{
    public static Random random     = new Random();

    /**
     * Appends ".png" to name. On an IOException it prints the name and returns null, so callers
     * check for null before drawing.
     */
    public static Image loadImage(String name)
    {
        Image retval = null;
        try
        {
            retval = Image.createImage(name + ".png");

        }
        catch (IOException e)
        {  
            System.out.println("This:" + name + ".png" + "--image error");
        }
        return retval;
    }

    public static void drawBar(Graphics g, int length, int x, int y, int width,
            int height)
    {
        // Outline and fill both use the caller's color. The fill starts 2 pixels below y and is
        // height - 3 tall, so length sets how much of the bar is filled.
        g.drawRect(x, y, width, height);
        g.fillRect(x, y + 2, length, height - 3);
    }

    public static Image[] loadSlicedImages(String path, int[] coords)
    {
        Image sheet = GraphicsUtil.loadImage(path);
        // coords holds x, y, width, height for each tile. 8 values give 2 tiles, the second cut
        // from coords[4..7], and values past a multiple of four are ignored.
        Image tiles[] = new Image[coords.length >> 2];
        for (int i = 0; i < tiles.length; i++)
        {
            tiles[i] = Image.createImage(sheet, coords[(i << 2)],
                    coords[(i << 2) + 1], coords[(i << 2) + 2],
                    coords[(i << 2) + 3], Sprite.TRANS_NONE);
        }

        return tiles;
    }

    public static boolean drawWrappedText(Graphics g, String text, int x,
            int top, int width, int height,int oindent)
    {

        int endOfLine = 0;
          int indent = oindent;
        int textPos = 0;

        // Each call moves the text up 2 pixels while scrolling is on, so the scroll speed follows
        // the frame rate.
        if (GameState.scrolling)
            GameState.scrollOffset++;

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int len = text.length();
        
        int heightf = font.getHeight();

        for (int i = 0; i < len; i++)
        {

            String character = text.substring(i, i + 1);
            endOfLine += font.stringWidth(character);
            // The character that brings the line width to width - 20 or beyond still goes on the
            // current line.
            if ((endOfLine >= width - 20) || (i == (len - 1))) // at end?
            {
                g.drawSubstring(text, textPos, (i - textPos) + 1, x, top + indent - (GameState.scrollOffset << 1),
                        Graphics.TOP | Graphics.LEFT);

                textPos = i + 1;
                indent += heightf;
                endOfLine = 0; // reset end of line counter
                // True once the position of the line after the last one has reached top, meaning
                // all the text has scrolled past. With oindent 320 and ten 15-pixel lines, that is
                // when 470 - 2 * scrollOffset <= 0, at offset 235.
                if ((i == (len - 1))
                        && (top + indent - (GameState.scrollOffset << 1) <= (top)))
                {
                    GameState.scrollOffset = 0;


                    return true;
                }

            }

        }

        // An empty string also returns false, since the loop never draws.
        return false;

    }

    

    public static void drawLetterbox(Graphics g, short boxHeight)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameState.width, boxHeight);
        g.fillRect(0, GameState.height - boxHeight, GameState.width, boxHeight);
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height)
    {
        g.setColor(0);
        // Three one-pixel rings go from a black outer ring inward, and the fill color is still set
        // on g afterwards.
        g.drawRect(x - 3, y - 3, width + 5, height + 5);
        g.setColor(0xa77838);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.setColor(0xccb465);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        g.setColor(0xffdbbc);
        g.fillRect(x, y, width, height);
    }



    public static void drawOutlinedText(Graphics g, int color, String str,
            int x, int y, int positionVal)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));
        // Black copies shifted one pixel in four directions form the outline; the small font and
        // the final color stay set on g.
        g.setColor(0x0);
        g.drawString(str, x - 1, y, positionVal);
        g.drawString(str, x, y - 1, positionVal);
        g.drawString(str, x + 1, y, positionVal);
        g.drawString(str, x, y + 1, positionVal);

        g.setColor(color);
        g.drawString(str, x, y, positionVal);
    }

    public static Image[] sliceTiles(Image image, byte w, byte h, byte xtiles)
    {
        // Tiles are row-major with xtiles per row. A 64x32 sheet with 16x16 tiles and xtiles 4
        // gives 8 tiles, and tile 5 (column 1, row 1) is copied from (16, 16) by drawing the sheet
        // shifted by (-16, -16).
        Image[] tiles = new Image[(image.getWidth() / w) * (image.getHeight() / h)];
        for (int i = 0; i < tiles.length; i++)
        {
            tiles[i] = Image.createImage(w, h);
            tiles[i].getGraphics().drawImage(image, -(w * (i % xtiles)),
                    -(h * (i / xtiles)), Graphics.TOP | Graphics.LEFT);
        }
        return tiles;
    }
    
    public static final boolean intersects(int aX, int aY, int aWidth,
            int aHeight, int bX, int bY, int bWidth, int bHeight)
    {

        // Empty or negative sizes never overlap. Touching edges count as overlap: a at x 0 width
        // 10 and b at x 10 pass the x test.
        if (aWidth <= 0 || aHeight <= 0 || bWidth <= 0 || bHeight <= 0)
        {
            return false;
        }

        return (((bY + bHeight >= aY) && (aY + aHeight >= bY)) && ((bX
                + bWidth >= aX) && (aX + aWidth >= bX)));
    }

  public static int randomInt(int max)
    {
        // nextInt() % max lies between -(max - 1) and max - 1, so the result falls in 0..max - 1.
        // max 0 throws ArithmeticException.
        return Math.abs(random.nextInt() % max);
    }
}
