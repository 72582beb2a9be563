/*
 * Holds the shared assets: images loaded on demand into numbered slots, the per-stage map data
 * parsed once from a binary file, text drawing helpers and a fixed-size sprite queue. loadMapData
 * must run before Level.load, which copies one stage's arrays into map and mapWidth. Drawing code
 * queues sprites with queueSprite into parallel arrays and draws each entry by its index with
 * drawSprite, which finds the frame through frameWidth.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Resources {

    /**
     * Slot n holds /images/n.png; a null slot is not loaded or was released.
     */
    public static Image[] images = new Image[16];

    // Frame width of each image; its frames stand side by side. 0: the image is one frame.
    // 2 tiles, 3 hero (frame = action), 4 demon, villager, boss, 6 items, 7 attack effects.
    private static final byte[] frameWidth = {0, 0, 16, 32, 32, 0, 16, 32, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Plain font for drawColorString and drawTextBox, which also measures line widths with it.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    /**
     * Map file, big-endian: byte stageCount, then for each stage short width and byte height in
     * tiles, height*width tile bytes row by row (0 empty, n solid, frame n-1 of image 2), short
     * spawnX and spawnY (feet, px), byte count, then count objects of byte type, short x, short y
     * (feet, px). Types: 1 demon, 2 villager, 3 boss, 4-10 items.
     */
    public static short[] stageWidth;
    public static byte[] stageHeight;
    public static byte[][] stageTiles;
    public static short[][] stageSpawn;
    // Per stage, three shorts an object: type, x, y.
    public static short[][] stageObjects;

    // The current stage's tile map and its width, set by Level.load.
    public static byte[] map;
    public static int mapWidth;

    /**
     * Sprites queued past this many are dropped.
     */
    public static final int MAX_SPRITES = 64;
    /**
     * Next free queue slot; queueSprite only ever raises it.
     */
    public static int spriteCount = 0;
    public static int[] spriteOrder = new int[MAX_SPRITES];
    public static int[] spriteDepth = new int[MAX_SPRITES];
    private static byte[] spriteImage = new byte[MAX_SPRITES];
    private static byte[] spriteFrame = new byte[MAX_SPRITES];
    private static int[] spriteX = new int[MAX_SPRITES];
    private static int[] spriteY = new int[MAX_SPRITES];
    private static boolean[] spriteMirror = new boolean[MAX_SPRITES];

    public static void loadImage(byte i) {
        // Loads each slot once; on failure the slot stays null, which drawSprite skips.
        if (images[i] == null) {
            try {
                images[i] = Image.createImage("/images/" + i + ".png");
            } catch (IOException e) {
                System.out.println("erro in loadImage " + i);
            }
        }
    }

    public static void releaseImage(byte i) {
        images[i] = null;
    }

    public static void loadMapData(String path) {
        try {
            // DataInputStream reads shorts big-endian, as the format requires.
            DataInputStream in = new DataInputStream(Resources.class.getResourceAsStream(path));
            // Counts and heights are signed bytes, so each must stay at most 127.
            int count = in.readByte();
            stageWidth = new short[count];
            stageHeight = new byte[count];
            stageTiles = new byte[count][];
            stageSpawn = new short[count][];
            stageObjects = new short[count][];
            for (int s = 0; s < count; s++) {
                stageWidth[s] = in.readShort();
                stageHeight[s] = in.readByte();
                // Row-major, matching Level's row * mapWidth + column index.
                stageTiles[s] = new byte[stageWidth[s] * stageHeight[s]];
                in.readFully(stageTiles[s]);
                stageSpawn[s] = new short[]{in.readShort(), in.readShort()};
                stageObjects[s] = new short[in.readByte() * 3];
                for (int i = 0; i < stageObjects[s].length; i++) {
                    // Each triple is a byte type, then shorts x and y.
                    stageObjects[s][i] = (i % 3 == 0) ? in.readByte() : in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("erro in loadMapData");
        }
    }

    public static void clearMap() {
        map = null;
    }

    public static void drawColorString(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * The text in outlineColor one pixel around, then in color on top.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor,
            int color, int outlineColor) {
        // Nine outline draws at offsets -1..1, centre included, then one in color: ten drawString
        // calls.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                drawColorString(g, s, x + dx, y + dy, anchor, outlineColor);
            }
        }
        drawColorString(g, s, x, y, anchor, color);
    }

    public static void drawMenuString(Graphics g, String s, int x, int y, int anchor, int color) {
        // Leaves the bold font set on g; the font field stays as it was.
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    public static void drawTitleString(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Page page of text is its characters page*26 .. page*26+25, broken into lines that fit w, in
     * white, clipped to the box.
     */
    public static void drawTextBox(Graphics g, String text, int x, int y, int w, int h, int page) {
        // 26 characters a page: page 2 is characters 52..77.
        int start = page * 26;
        int end = Math.min(text.length(), start + 26);
        g.setFont(font);
        g.setColor(0xffffff);
        // The clip stays set after return.
        g.setClip(x, y, w, h);
        int lineY = y;
        while (start < end) {
            // Greedy fill by characters, not words: a line takes at least one character and grows
            // while the next still fits in w.
            int n = 1;
            while (start + n < end && font.substringWidth(text, start, n + 1) <= w) {
                n++;
            }
            g.drawSubstring(text, start, n, x, lineY, Graphics.TOP | Graphics.LEFT);
            start += n;
            // Lines past h are cut off by the clip.
            lineY += font.getHeight();
        }
    }

    /**
     * The image's ARGB pixels scaled to w x h, nearest pixel.
     */
    public static int[] scaleImage(Image img, int w, int h) {
        int iw = img.getWidth(), ih = img.getHeight();
        int[] src = new int[iw * ih];
        img.getRGB(src, 0, iw, 0, 0, iw, ih);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Source pixel (x * iw / w, y * ih / h); e.g. scaling 16 px to 32, output column 5
                // reads source column 2.
                out[y * w + x] = src[(y * ih / h) * iw + (x * iw / w)];
            }
        }
        return out;
    }

    /**
     * Queues frame frame of image image with its top left at (x, y), mirrored when it faces left.
     * A full queue drops the sprite.
     */
    public static void queueSprite(int image, int frame, int x, int y, int depth,
            boolean facingLeft) {
        if (spriteCount >= MAX_SPRITES) {
            return;
        }
        int i = spriteCount++;
        // Order starts as queue order.
        spriteOrder[i] = i;
        spriteDepth[i] = depth;
        spriteImage[i] = (byte) image;
        spriteFrame[i] = (byte) frame;
        spriteX[i] = x;
        spriteY[i] = y;
        spriteMirror[i] = facingLeft;
    }

    public static void drawSprite(Graphics g, int i) {
        Image img = images[spriteImage[i]];
        if (img == null) {
            return;
        }
        // Width from frameWidth, or the whole image for 0; frame n starts n widths in and keeps
        // the full height.
        int w = (frameWidth[spriteImage[i]] > 0) ? frameWidth[spriteImage[i]] : img.getWidth();
        // Mirroring flips the frame in place; its top left stays at (x, y).
        g.drawRegion(img, spriteFrame[i] * w, 0, w, img.getHeight(),
                spriteMirror[i] ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, spriteX[i],
                spriteY[i], Graphics.TOP | Graphics.LEFT);
    }
}
