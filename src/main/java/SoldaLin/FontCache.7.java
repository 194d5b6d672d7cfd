package SoldaLin;

import app.font.BitmapFont;
import app.font.TextPanel;
import app.sprite.AnimatedSprite;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class FontCache extends GameCanvas implements Runnable
{
    private static int _W;
    private Thread thread;
    private byte amount;
    public static byte gameState;
    private static byte cacheT;
    public static byte backupGameState;
    public String title;
    private static int mindIndex;
    private static int mindIndex2;
    private static int serverID2;
    private static int serverID;
    public static BitmapFont font;
    public static Font font2;
    private byte index_cached;
    private byte[] bkmindID;
    private static int selectionC;
    private static TextPanel wm;
    private static String pendingMessageOnQueue;
    private byte action;
    private int[][] dropOffsets;
    private int[][][] servoffsety;
    private static final int[] offset;
    private static final int[] charactersTransform;
    private static AnimatedSprite protagonist;
    private static AnimatedSprite actions;
    private int moveFrame;
    private byte direction;
    private static int[] characterIndices;
    private int dropServiceCode1;
    private int dropServiceCode2;
    private static Image[] logos;
    
    /**
     * Draws nothing and returns 0 when there is no protagonist; otherwise returns the current
     * direction.
     */
    private byte drawPlayerToSave(final Graphics g, final int x, final int y) {
        if (FontCache.protagonist == null) {
            return 0;
        }
        FontCache.protagonist.setPosition(x + this.dropServiceCode1, y + this.dropServiceCode2);
        if (this.action == 1 && this.bkmindID[this.index_cached] == 0) {
            // step offset for the current move frame, clamped to the table
            int n2;
            if ((n2 = this.moveFrame - 1) >= this.servoffsety[0].length) {
                n2 = this.servoffsety[0].length - 1;
            }
            // A moveFrame of 0 gives index -1, which is clamped to 0; a moveFrame past the table's
            // end uses its last entry.
            if (n2 < 0) {
                n2 = 0;
            }
            // Directions 0 and 1 read row 0 of the table, and 2 and 3 read row 1. Directions 1 and
            // 3 subtract the x step so the motion is mirrored.
            if (this.direction == 1) {
                FontCache.protagonist.setDrawPosition(FontCache.protagonist.getOffsetX() - this.servoffsety[0][n2][0], FontCache.protagonist.getOffsetY() + this.servoffsety[0][n2][1]);
            }
            else if (this.direction == 0) {
                FontCache.protagonist.setDrawPosition(FontCache.protagonist.getOffsetX() + this.servoffsety[0][n2][0], FontCache.protagonist.getOffsetY() + this.servoffsety[0][n2][1]);
            }
            else if (this.direction == 2) {
                FontCache.protagonist.setDrawPosition(FontCache.protagonist.getOffsetX() + this.servoffsety[1][n2][0], FontCache.protagonist.getOffsetY() + this.servoffsety[1][n2][1]);
            }
            else if (this.direction == 3) {
                FontCache.protagonist.setDrawPosition(FontCache.protagonist.getOffsetX() - this.servoffsety[1][n2][0], FontCache.protagonist.getOffsetY() + this.servoffsety[1][n2][1]);
            }
        }
        else if (this.action == 1 && this.bkmindID[this.index_cached] == 1) {
            if ((FontCache.actions.frame == 2 || FontCache.actions.frame == 3) && (this.direction == 0 || this.direction == 1)) {
                FontCache.actions.setOffset(3, 0);
            }
            else {
                FontCache.actions.setOffset(0, 0);
            }
            if (this.direction == 1) {
                FontCache.actions.transform = 2;
                FontCache.actions.setPosition(FontCache.protagonist.getOffsetX() + 5, FontCache.protagonist.getOffsetY() + 42);
            }
            else if (this.direction == 0) {
                FontCache.actions.transform = 0;
                FontCache.actions.setPosition(FontCache.protagonist.getOffsetX() + FontCache.offset[1] - 5, FontCache.protagonist.getOffsetY() + 42);
            }
            else if (this.direction == 2) {
                FontCache.actions.transform = 0;
                // dropOffsets is indexed by the overlay's current frame, so it needs a row for
                // every frame of actions.
                FontCache.actions.setPosition(FontCache.protagonist.getOffsetX() + FontCache.offset[1] - this.dropOffsets[FontCache.actions.frame][0], FontCache.protagonist.getOffsetY() + this.dropOffsets[FontCache.actions.frame][1]);
            }
            else if (this.direction == 3) {
                FontCache.actions.transform = 2;
                FontCache.actions.setPosition(FontCache.protagonist.getOffsetX() + this.dropOffsets[FontCache.actions.frame][0], FontCache.protagonist.getOffsetY() + this.dropOffsets[FontCache.actions.frame][1]);
            }
            // The overlay is drawn before the protagonist, so it sits underneath; the action 8
            // overlay below is drawn after, so it sits on top.
            FontCache.actions.draw(g);
            FontCache.actions.nextFrame();
        }
        FontCache.protagonist.draw(g);
        if (this.action == 8 && this.bkmindID[this.index_cached] == 0) {
            if (this.direction == 0 || this.direction == 2) {
                FontCache.actions.transform = 0;
                FontCache.actions.setDrawPosition(FontCache.protagonist.getOffsetX() + 22, FontCache.protagonist.getOffsetY() - 8);
            }
            else if (this.direction == 3 || this.direction == 1) {
                FontCache.actions.transform = 2;
                FontCache.actions.setDrawPosition(FontCache.protagonist.getOffsetX() - 6, FontCache.protagonist.getOffsetY() - 8);
            }
            FontCache.actions.draw(g);
            // The overlay holds still until the protagonist reaches frame 5, so the two animations
            // stay in step.
            if (FontCache.protagonist.frame >= 5) {
                FontCache.actions.nextFrame();
            }
        }
        // loop the last frame only for characters flagged as looping
        if ((FontCache.protagonist.frame == FontCache.protagonist.getFrameCount() - 1 && FontCache.charactersTransform[FontCache.characterIndices[FontCache.selectionC]] == 1) || FontCache.protagonist.frame < FontCache.protagonist.getFrameCount() - 1) {
            FontCache.protagonist.nextFrame();
        }
        return this.direction;
    }
    
    public static void resetCounters() {
        FontCache.mindIndex = 0;
        FontCache.mindIndex2 = 0;
        FontCache.serverID = 0;
        FontCache.serverID2 = 0;
    }
    
    private static void showPendingMessage() {
        if (FontCache.pendingMessageOnQueue != null) {
            final int n = FontCache._W - 25;
            int n2 = 0;
            if (FontCache.font != null) {
                // The height fits four lines of text, each with 3px of spacing.
                n2 = 4 * (3 + BitmapFont.getFontHeight());
            }
            else {
                n2 = 4 * (3 + FontCache.font2.getHeight());
            }
            // This centres the panel with a 25px total margin, e.g. _W=240 gives width 215 at x=12
            // (25/2 rounds down).
            final int n3 = (FontCache._W - n) / 2;
            resetCounters();
            FontCache.wm = new TextPanel(FontCache.pendingMessageOnQueue, n3, 23, n, n2, 2, 2, 2, 4608, FontCache.font);
            // The message is cleared so it opens only one panel.
            FontCache.pendingMessageOnQueue = null;
            // Records the game state that was current when the panel opened.
            FontCache.cacheT = FontCache.gameState;
        }
    }
    
    private static void loadLogos() {
        FontCache.logos = new Image[2];
        try {
            FontCache.logos[0] = Image.createImage("/logo/logo0.png");
            FontCache.logos[1] = Image.createImage("/logo/logo1.png");
        }
        catch (Exception ex) {}
    }
}
