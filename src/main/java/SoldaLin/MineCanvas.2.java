package SoldaLin;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.audio.MusicPlayer;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MineCanvas extends GameCanvas implements Runnable {
    private static int screenWidth;
    private static int screenHeight;
    private Thread gameThread;
    private ActionThread actionThread;
    private byte dying;
    public static MusicPlayer soundPlayer;
    public static final Random rnd;
    private static int flagsPlaced;
    public static byte on;
    private byte waitedAdapt;
    public static JAmain midlet;
    private static Graphics bufferGraphics;
    private static long lastTime;
    public static boolean paused;
    public static byte cursorMode;
    public static byte userMode;
    public static byte zeroGravity;
    private byte middleCounter;
    private Vector waits;
    /**
     * Each entry holds x, y, horizontal drift and fall speed. Rain and snow share the array.
     */
    private static int[][] waterDrops;
    public String MyGameUrl;
    private static int keyRepeat;
    private static int lastKey;
    private static String resourcePath;
    public static BitmapFont titleFont;
    public static BitmapFont smallFont;
    public static Font systemFont;
    public byte highlight;
    private int pressTimer;
    private byte playerIndex;
    private int tileSetIndex;
    private byte barShown;
    private byte bonusMode;
    private byte pageIndex;
    private Vector[] pages;
    private Vector tutorialKeys;
    private byte tutorialStep;
    private int hintTextId;
    private byte infoShown;
    public byte[] levelFlags;
    private byte tutorialMode;
    private byte popupState;
    private byte dialogState;
    private byte currentLevel;
    private static Image shopIcons;
    private static Image bonusIcons;
    private static final int[] bonusPrices;
    private static final int[] bonusNameIds;
    private static final int[] bonusDescIds;
    public static byte overlayMode;
    private static String messageText;
    private static byte cursorFrames;
    private static final int[][] cursorSequences;
    private static AnimatedSprite cursorSprite;
    private static TextPanel confirmPanel;
    private static String hintText;
    private static byte replaying;
    private byte levelIndex;
    private long levelStartTime;
    private byte currentStage;
    private Image backgroundImage;
    public static final int[] palette;
    private static byte savedMode;
    private static byte unlockedLevels;
    private byte[][] cells;
    private byte[][][] tileLayers;
    private byte topLayer;
    private int boardColumns;
    private int offsetX;
    private int boardRows;
    private int offsetY;
    private int mineCount;
    private byte[] bonusCounts;
    private byte[] savedBonusCounts;
    /**
     * Bonus indices in the order they were bought.
     */
    private Vector purchases;
    private byte muteEffects;
    private int coins;
    private int savedCoins;
    public byte levelNumber;
    private byte stageNumber;
    private byte world;
    private byte stormActive;
    private byte campaignMode;
    public byte difficulty;
    public byte[] settings;
    private byte subLevel;
    private long score;
    private static byte levelEnded;
    private boolean gameOver;
    private int[] flagCounts;
    private boolean exploded;
    private boolean flagSoundMuted;
    private int[] tileOffsets;
    private Image decorImage;
    private Image decorImage2;
    private int shownCoins;
    private byte selectedBonus;
    private TextPanel infoPanel;
    private byte shopFocus;
    private Image shopBackground;
    private AnimatedSprite coinSprite;
    private int[] coinIdleFrames;
    private int[] coinSpinFrames;
    private Image inventoryBar;
    private Image shopBar;
    private byte barClosing;
    private int barOffset;
    private byte barSelection;
    private int lightningTimer;
    private int[] flashRow;
    private int tick;

    private void drawShop(Graphics g) {
        if (shopBackground == null) {
            shopBackground = StorageUtil.loadImage(resourcePath + "shopbg.png");
        }

        if (shopIcons == null) {
            shopIcons = StorageUtil.loadImage(resourcePath
                    + "bonus_icons_shop.png");
        }
        if (bonusIcons == null) {
            bonusIcons = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
        }
        g.drawImage(shopBackground, 0, 0, 0);
        g.setColor(0x4499);
        g.fillRect(0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight());

        g.setColor(0xFFFFFF);
        if (infoPanel == null && shopFocus == 1 && selectedBonus < bonusDescIds.length) {
            infoPanel = new TextPanel(StorageUtil.getText(bonusDescIds[selectedBonus]), 0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight() - 9, 2, 2, 3, 256, smallFont);
        }
        int startX = 0,
                space = 21;
        int k = 0;

        g.setColor(0xFFFFFF);
        // The shop sheet holds 8 equal columns: 0 to 3 normal, 4 to 7 the darkened versions at i +
        // 4.
        int w2 = shopIcons.getWidth() / 8;

        for (int i = 0; i < bonusPrices.length; i++) {
            if (shopFocus == 1 && selectedBonus == i && highlight == on) { // darkened button

                g.drawRegion(shopIcons, w2 * (i + 4), 0, w2, shopIcons.getHeight(), 0, space, 149 + BitmapFont.getFontHeight() - 4, 0);
            } else {
                g.drawRegion(shopIcons, w2 * i, 0, w2, shopIcons.getHeight(), 0, space, 149 + BitmapFont.getFontHeight() - 4, 0);

            }
            // Centres the price over its icon. With a 40 px column and a 10 px price at space 21:
            // 21 + (39 - 10) / 2 = 35.
            k = space + ((w2 - 1) - titleFont.stringWidth("" + bonusPrices[i])) / 2;
            BitmapFont.drawString(g, "" + bonusPrices[i] + "", k, 147);

            // Icons sit 57 px apart, starting at x = 21.
            space += 57;
        }

        if (infoPanel != null) {
            infoPanel.draw(g);

            if (infoShown == 0) {
                BitmapFont.drawString(g, StorageUtil.getText(bonusNameIds[selectedBonus]),
                        (screenWidth - smallFont.stringWidth(StorageUtil.getText(bonusNameIds[selectedBonus])) >> 1), 186);
            }
        }

        if (shopBar == null) {
            shopBar = StorageUtil.loadImage(resourcePath + "shopbar.png");
        }
        // The null check also ends the loop if the bar image could not be loaded.
        for (int x = 10; x < (screenWidth - 10) && shopBar != null; x += shopBar.getWidth()) {
            g.drawImage(shopBar, x, screenHeight - shopBar.getHeight() - 2, 0);
        }


        int xww = 0;
        int[] wConf = new int[]{12, 17, 14, 13};
        for (int i = 0; i < 4; i++) {
            xww += wConf[i] + titleFont.stringWidth("" + bonusCounts[i]);
        }
        xww += 10;

        // The whole count row is centred on its summed width, 5 px further left.
        int x2 = (screenWidth - xww >> 1) - 5;
        int y2 = screenHeight - 12;

        for (int i = 0; i < bonusCounts.length; i++) {
            // Each bonus icon is centred in a 17 px slot of the sheet. For icon 0 (12 px) the
            // source x is 0 + (17 - 12) / 2 = 2.
            g.drawRegion(bonusIcons, i * wConf[1] + (wConf[1] - wConf[i] >> 1), 0, wConf[i], bonusIcons.getHeight(), 0, x2, y2 - 2, 0);

            BitmapFont.drawString(g, "" + bonusCounts[i], x2 + wConf[i] + 1, y2 - 1 - 5);

            x2 += 3 + titleFont.stringWidth("" + bonusCounts[i]) + wConf[i];
        }

        if (coinSprite == null) {
            coinSprite = new AnimatedSprite(StorageUtil.loadImage(resourcePath + "coin.png"), 13, 13);
            coinSprite.setFrames(coinIdleFrames);
            coinSprite.setOffset(6, 6);
            coinSprite.moveTo(screenWidth - 2 - coinSprite.getFrameWidth(), 2);
        }
        coinSprite.draw(g);
        coinSprite.nextFrame();

        BitmapFont.drawString(g, "" + shownCoins + "",
                screenWidth - coinSprite.getFrameWidth() - smallFont.stringWidth("" + shownCoins) - 5, 0);

        // the shown coin count runs towards the real one
        if (shownCoins > coins) {

            // Steps of 5 per frame, clamped to the target. From 100 towards 88 this gives 95, 90,
            // then 88. The coin spin ends at the target.
            shownCoins -= 5;
            if (shownCoins <= coins) {
                shownCoins = coins;
                coinSprite.setFrames(coinIdleFrames);

            }
        } else if (shownCoins < coins) {

            shownCoins += 5;
            if (shownCoins >= coins) {
                shownCoins = coins;
                coinSprite.setFrames(coinIdleFrames);
            }
        }
        // When the panel's draw returns false, it receives the last key and the key state is
        // cleared, so the press does not also reach the shop.
        if (confirmPanel != null && !confirmPanel.draw(g)) {
            confirmPanel.handleAction(lastKey);
            lastKey = 0;
            clearKeys();
            keyRepeat = 0;
        }
        if (tutorialMode == on) {
            if (confirmPanel == null) {
                if (infoShown == 0) {
                    MenuScreen.drawBanner(g, StorageUtil.getText(179));
                    MenuScreen.drawRightBanner(g, StorageUtil.getText(71));
                } else {
                    MenuScreen.drawBanner(g, StorageUtil.getText(33));
                    MenuScreen.drawRightBanner(g, StorageUtil.getText(34));
                }
            } else {
                // blank labels as wide as the usual ones while a panel is open
                String t1 = "";
                // Padding with spaces keeps the banners as wide as the hidden labels.
                while (titleFont.stringWidth(t1) < titleFont.stringWidth(StorageUtil.getText(179))) {
                    t1 += " ";
                }
                MenuScreen.drawBanner(g, t1);

                String t2 = "";
                while (titleFont.stringWidth(t2) < titleFont.stringWidth(StorageUtil.getText(71))) {
                    t2 += " ";
                }
                MenuScreen.drawRightBanner(g, t2);
            }
        } else {
            MenuScreen.drawBanner(g, StorageUtil.getText(82));
            MenuScreen.drawRightBanner(g, StorageUtil.getText(179));
        }
    }

    private void handleShopInput() {

        if (tutorialMode == on) {
            if (hintText != null) {
                showHintText();
            }
            if (confirmPanel != null) {
                // While the panel is open in the tutorial, all other shop input is held back. When
                // it closes, it is released and keys are cleared.
                if (confirmPanel.closing) {
                    if (confirmPanel != null) {
                        confirmPanel.release();
                    }
                    confirmPanel = null;
                    lastKey = 0;
                    clearKeys();
                    keyRepeat = 0;
                }
                return;
            }
        }
        if (middleCounter == 0) {
            char app = '?';
            int acc = 0;
            int contains = -1;
            // key codes: 4 left, 2 up, 64 down, 32 right, 256 fire, 512 and 1024 soft keys
            if (tutorialMode == on) {
                if (infoShown == on) {
                    if (lastKey == 1024) {
                        infoShown = 0;
                        if (infoPanel != null) {
                            infoPanel.release();
                        }
                        infoPanel = null;
                        clearKeys();
                        return;
                    }
                    // Skips the rest of the tutorial: it jumps to the last page and clears this
                    // level's flag.
                    if (lastKey == 512) {
                        clearKeys();
                        infoShown = 0;
                        tutorialStep = 0;
                        pageIndex = (byte) (pages.length - 1);
                        levelFlags[levelIndex] = 0;
                        overlayMode = 0;
                        return;
                    }
                } else if (lastKey == 4) {
                    app = 'L';
                    acc = 1;
                } else if (lastKey == 2) {
                    app = 'U';
                    acc = 1;
                } else if (lastKey == 64) {
                    app = 'D';
                    acc = 1;
                } else if (lastKey == 32) {
                    app = 'R';
                    acc = 1;
                } else if (lastKey == 256) {
                    acc = 1;
                    if (shopFocus == 0) {
                        app = 'X';
                    } else if (shopFocus == 1) {
                        // Gives the digit of the selected bonus, so '0' to '2' stand for buying
                        // that bonus in the tutorial key list.
                        app = ("" + selectedBonus).charAt(0);
                    }
                } else {
                    if (lastKey == 1024 && hintText == null && confirmPanel == null) {
                        infoShown = on;

                        infoPanel = new TextPanel(StorageUtil.getText(181), 0, shopBackground.getHeight(), screenWidth, screenHeight - shopBackground.getHeight() - 9, 2, 2, 3, 256, smallFont);

                        clearKeys();
                        return;
                    }
                    if (lastKey == 512) {
                        app = 'X';
                    }
                }

                // the tutorial only lets through the keys it expects
                if (tutorialKeys != null) {
                    for (int ff = 0; ff < tutorialKeys.size(); ff++) {
                        char expected = (Character) tutorialKeys.elementAt(ff);
                        // The ternary binds looser than &&, so acc drops to 0 as soon as any
                        // pending tutorial key is outside L, R, 0, 1, 2 and X. It stays 1 only
                        // while every expected key is a shop key.
                        acc &= expected != 'L' && expected != 'R' && expected != '0' && expected != '1'
                                && expected != '2' && expected != 'X' ? 0 : 1;
                    }
                    // Only the first matching expected key is consumed, and contains keeps its
                    // index; -1 means this press was not expected.
                    for (int ff = 0; ff < tutorialKeys.size(); ff++) {
                        if (((Character) tutorialKeys.elementAt(ff)).charValue() == app) {
                            contains = ff;
                            tutorialKeys.removeElementAt(ff);
                            break;
                        }
                    }
                }
                // A press the tutorial did not ask for only shows the hint. Buy and confirm keys
                // (0, 1, 2, X) always need a match, while moves are let through when acc is 1.
                if (contains == -1 && acc == 0 && hintTextId != -1 && confirmPanel == null && app != '?'
                        || app != '?' && (app == '0' || app == '1' || app == '2' || app == 'X') && contains == -1 && hintTextId != -1) {
                    hintText = StorageUtil.getText(hintTextId);
                    clearKeys();
                    return;
                }
            }
            if (lastKey == 2) {
                if (infoPanel != null) {
                    infoPanel.handleAction(lastKey);
                    return;
                }

            } else if (lastKey == 64) {
                if (infoPanel != null) {
                    infoPanel.handleAction(lastKey);
                    return;
                }

            } else if (lastKey == 32) {

                // Moving the selection shows the new item darkened at once. Dropping infoPanel
                // makes drawShop build the description for the new item.
                if (shopFocus == 1 && selectedBonus < bonusPrices.length - 1
                        && (tutorialMode == 0 || tutorialMode == on && (acc != 0 || contains != -1))) {

                    selectedBonus++;
                    pressTimer = 0;
                    highlight = on;
                    if (infoPanel != null) {
                        infoPanel.release();
                    }
                    infoPanel = null;
                    return;
                }
            } else if (lastKey == 4 && selectedBonus > 0) {

                if (tutorialMode == 0 || tutorialMode == on && (acc != 0 || contains != -1)) {
                    selectedBonus--;
                    pressTimer = 0;
                    highlight = on;
                    if (infoPanel != null) {
                        infoPanel.release();
                    }
                    infoPanel = null;
                    return;
                }
            } else if (lastKey == 256) {
                if (shopFocus == 1 && bonusPrices[selectedBonus] <= coins
                        && (tutorialMode == 0 || tutorialMode == on && contains != -1)
                        && (selectedBonus != 2 || selectedBonus == 2 && bonusCounts[2] < 3)) {
                    //user bought a bonus
                    coins -= bonusPrices[selectedBonus];
                    bonusCounts[selectedBonus]++;
                    highlight = on;

                    pressTimer = -10;
                    coinSprite.setFrames(coinSpinFrames);
                    if (purchases == null) {
                        purchases = new Vector<>();
                    }
                    // Purchases are kept in buying order, so 512 refunds the most recent one
                    // first.
                    purchases.addElement(new Byte(selectedBonus));
                    // The purchase sound plays only outside the tutorial.
                    if (tutorialMode == 0 && soundPlayer != null) {
                        soundPlayer.queueEffect(6);
                        return;
                    }
                }
            } else if (lastKey == 1024) {
                if (tutorialMode == 0) {
                    // Leaving the shop advances to the next level before the board is reset.
                    leaveShop();
                    resetBoard();
                    return;
                }
            } else if (lastKey == 512 && purchases != null && purchases.size() > 0) {
                if (tutorialMode == 0) {
                    byte bb = (Byte) purchases.elementAt(purchases.size() - 1);
                    // A purchase whose bonus count is already 0 stays in the list and nothing is
                    // refunded.
                    if (bonusCounts[bb] != 0) {
                        //restored bonus

                        purchases.removeElementAt(purchases.size() - 1);
                        coinSprite.setFrames(coinSpinFrames);
                        bonusCounts[bb]--;
                        coins += bonusPrices[bb];

                        return;
                    }
                } else if (tutorialMode == on && contains != -1) {
                    // In the tutorial an expected 512 leaves the shop: its images are dropped and
                    // the title panel, level sprite, cursor and inventory bar are loaded.
                    overlayMode = 0;
                    shopBackground = null;
                    shopIcons = null;
                    shopBar = null;
                    Image image = Image.createImage(1, 1);
                    // Swaps in a 1x1 sheet before dropping the sprite, so the sprite no longer
                    // refers to the coin sheet.
                    coinSprite.setSheet(image, 1, 1);
                    coinSprite = null;
                    JAmain.collectGarbage();
                    createTitlePanel();
                    loadLevelSprite((byte) 0);
                    if (cursorSprite == null) {
                        Image cursorImage = StorageUtil.loadImage(resourcePath + "cursore.png");
                        (cursorSprite = new AnimatedSprite(cursorImage, cursorImage.getWidth() / cursorFrames, cursorImage.getHeight())).setFrames(cursorSequences[0]);
                        setCursorAnimation(0);
                    }
                    inventoryBar = StorageUtil.loadImage(resourcePath + "invbar.png");
                    JAmain.collectGarbage();
                }
            }
        }
    }

    private void drawInventoryBar(Graphics g) {


        if (inventoryBar == null) //init bar
        {
            inventoryBar = StorageUtil.loadImage(resourcePath + "invbar.png");
            barOffset = -inventoryBar.getWidth();
        }
        if (bonusIcons == null) //init bar
        {
            bonusIcons = StorageUtil.loadImage(resourcePath + "bonus_ico.png");
        }


        if (barShown == on && barClosing == 0 && barOffset < 0) { //intro
            // The +1 keeps the bar moving once -barOffset/3 rounds to 0. For a 120 px bar the
            // offsets are -79, -52, -34, -22, -14, -9, -5, -3, -1, 0.
            barOffset += (-barOffset / 3) + 1;
            if (barOffset > 0) {
                barOffset = 0;
            }
        } else if (barClosing == on && barOffset > -inventoryBar.getWidth()) { //outro
            // The -1 likewise guarantees progress, and the clamp below stops the bar exactly at
            // its hidden position.
            barOffset += ((-inventoryBar.getWidth() - barOffset) / 3) - 1;
            if (barOffset < -inventoryBar.getWidth()) {
                barOffset = -inventoryBar.getWidth();
            }
            // The bar counts as closed only when it is fully off screen. Both flags are reset so
            // it can be opened again.
            if (barOffset == -inventoryBar.getWidth()) {
                barShown = 0;
                barClosing = 0;
            }
        }

        if (barOffset == 0 && tutorialMode == on) {
            // In the tutorial, a fully opened bar satisfies the expected 'O' step.
            tutorialKeys.removeElement(new Character('O'));
        }


        g.drawImage(inventoryBar, barOffset, 0, 0);

        int x = barOffset + 2; //start offset 2 pixel

        int w = bonusIcons.getWidth() / 8;
        int h = bonusIcons.getHeight();

        for (int i = 0; i < 4; i++) {
            if (barSelection == i && bonusMode >= on && highlight == on) {
                g.drawRegion(bonusIcons, (i + 4) * w, 0, w, h, 0, x, 1, 0);
            } else {
                g.drawRegion(bonusIcons, i * w, 0, w, h, 0, x, 1, 0);
            }

            int textX = x + (w + 1);

            BitmapFont.drawString(g, "" + bonusCounts[i], textX, 0);

            // Each count gets a slot as wide as "00" plus 2 px, so the icons do not shift when a
            // count goes from one digit to two.
            x = textX + (titleFont.stringWidth("00") + 2);
        }
        if (bonusMode >= on && messageText == null && infoShown == 0 && popupState == 0 && dialogState == 0 && !gameOver) {
            // two-line message, lines split at '|'
            String tt = StorageUtil.getText(128);
            if (smallFont != null) {
                // The "-" binds tighter than ">>", so this is (screenWidth - width) / 2. The two
                // lines are centred as a block, the second one font height plus 1 px lower.
                BitmapFont.drawString(g, tt.substring(0, tt.indexOf("|")), (screenWidth - smallFont.stringWidth(tt.substring(0, tt.indexOf("|"))) >> 1), (screenHeight - (BitmapFont.getFontHeight() * 2) + 1) >> 1);
                BitmapFont.drawString(g, tt.substring(tt.indexOf("|") + 1), (screenWidth - smallFont.stringWidth(tt.substring(tt.indexOf("|") + 1)) >> 1), (((screenHeight - (BitmapFont.getFontHeight() * 2) + 1) >> 1) + BitmapFont.getFontHeight() + 1));
                return;
            }
            g.setFont(systemFont);
            if (highlight == on) {
                g.setColor(0);
            } else {
                // -1 is white once the top byte is ignored, so the text alternates black and white
                // with highlight.
                g.setColor(-1);
            }
            g.drawString(tt.substring(0, tt.indexOf("|")), (screenWidth - systemFont.stringWidth(tt.substring(0, tt.indexOf("|"))) >> 1), (screenHeight - (systemFont.getHeight() * 2) + 1) >> 1, 0);
            g.drawString(tt.substring(tt.indexOf("|") + 1), (screenWidth - systemFont.stringWidth(tt.substring(tt.indexOf("|") + 1)) >> 1), (((screenHeight - (systemFont.getHeight() * 2) + 1) >> 1) + systemFont.getHeight() + 1), 0);
        }
    }

    private void leaveShop() {
        levelEnded = on;
        Object pending = null;
        long startTime = 0L;
        Object previous = null;
        levelStartTime = currentTime();
        purchases = null;
        backgroundImage = null;
        MenuScreen.cachedImage = null;
        inventoryBar = null;
        decorImage = null;
        decorImage2 = null;
        bonusIcons = null;
        shopBackground = null;
        coinSprite = null;
        shopIcons = null;
        JAmain.collectGarbage();
        // Replays do not advance the world or unlock levels; the replay flag is only cleared.
        if (replaying == 0) {
            world++;
            // Unlocks stop at 5. The store gets six comma-separated values in this fixed order:
            // savedMode, unlockedLevels, difficulty, settings 0 to 2.
            if (unlockedLevels < 5) {
                unlockedLevels++;

                StorageUtil.openStore("MS_Unlocked");
                StorageUtil.writeString("" + savedMode + "," + unlockedLevels + "," + difficulty + "," + settings[0] + "," + settings[1] + "," + settings[2]);
                StorageUtil.closeStore();
            }
        } else {
            replaying = 0;
        }
        clearKeys();
        initLevel((byte) 0, false, (byte) 1);
    }

    private void sortWaits() {
        if (!waits.isEmpty()) {
            quickSort(waits, 0, waits.size() - 1);
        }
    }

    // sorts the entries of waits by their third value
    private void quickSort(Vector bc, int l, int r) {
        if (r <= l) {
            return;
        }
        int pivot = r;
        int j = l - 1;
        int i = pivot;
        while (true) {
            // The scan for j always stops at the pivot at the latest, because the pivot's value is
            // >= itself, so j never runs past r.
            if (((int[]) waits.elementAt(++j))[2] >= ((int[]) waits.elementAt(pivot))[2]) {
                // The i scan stops at l, so it never reads below the range; the empty loop body is
                // intended, since all the work is in the condition.
                while (((int[]) waits.elementAt(pivot))[2]
                        < ((int[]) waits.elementAt(--i))[2] && i != l) {
                }
                // Crossed scans mean the partition is done; the pivot then goes to j, so
                // everything left of j is below its value and the order comes out ascending.
                if (j < i) {
                    swapWaits(j, i);
                    continue;
                }
                swapWaits(j, pivot);
                quickSort(bc, l, j - 1);
                quickSort(bc, j + 1, r);
                return;
            }
        }
    }

    private void swapWaits(int i, int j) {
        int[] temp = (int[]) waits.elementAt(i);

        waits.setElementAt(waits.elementAt(j), i);
        waits.setElementAt(temp, j);
    }

    private void revealCell(int x, int y) {
        // 16 marks a mine, 0x80 an opened cell
        if (!hasFlag(cells[x][y], 16)) {
            if (muteEffects == 0 && dying == 0 && !exploded && MenuScreen.soundSetting == 1 && MenuScreen.soundLock == 0) {
                soundPlayer.queueEffect(1);
            }
            cells[x][y] |= 0x80;
            tileLayers[0][x + offsetX][y + offsetY] = (byte) (8 + tileOffsets[tileSetIndex]);
            int mines = 0;
            // Counts mines in the 3x3 block around the cell. The cell itself is not a mine, and
            // edge cells skip neighbours outside the board.
            for (int column = x - 1; column <= x + 1; column++) {
                for (int row = y - 1; row <= y + 1; row++) {
                    if (column >= 0 && column < cells.length && row >= 0 && row < cells[0].length && hasFlag(cells[column][row], 16)) {
                        mines++;
                    }
                }
            }
            // Tile mines - 1 shows the numbers 1 to 8. An empty neighbourhood leaves the top layer
            // unchanged.
            if (mines > 0) {
                tileLayers[topLayer][x + offsetX][y + offsetY] = (byte) (mines - 1 + tileOffsets[tileSetIndex]);
            }
        }
    }

    private void placeFlag(int x, int y) {
        if (!flagSoundMuted) {
            if (muteEffects == 0 && MenuScreen.soundSetting == 1 && MenuScreen.soundLock == 0) {
                soundPlayer.queueEffect(2);
            } else {
                flagSoundMuted = false;
            }
        }
        // 0x20 marks a flag, 0x40 a mark set when no flags are left
        if (!hasFlag(cells[x - offsetX][y - offsetY], 32) && !hasFlag(cells[x - offsetX][y - offsetY], 64)) {
            // The limit is checked against flagCounts[0], while the count for playerIndex is the
            // one raised. At the limit, a 0x40 mark is set instead of a flag.
            if (flagCounts[0] < mineCount) {
                flagCounts[playerIndex]++;
                tileLayers[0][x][y] = (byte) (17 + tileOffsets[tileSetIndex]);
                tileLayers[topLayer][x][y] = (byte) (12 + playerIndex + tileOffsets[tileSetIndex]);
                cells[x - offsetX][y - offsetY] |= 0x20;
                return;
            }
            tileLayers[0][x][y] = (byte) (17 + tileOffsets[tileSetIndex]);
            tileLayers[topLayer][x][y] = (byte) (16 + tileOffsets[tileSetIndex]);
            cells[x - offsetX][y - offsetY] |= 0x40;
            return;
        }
        // A marked cell becomes a flag once the count is under the limit again.
        if (hasFlag(cells[x - offsetX][y - offsetY], 64) && flagCounts[0] < mineCount) {
            flagCounts[playerIndex]++;
            cells[x - offsetX][y - offsetY] |= 0x20;
            cells[x - offsetX][y - offsetY] &= ~0x40;
            tileLayers[0][x][y] = (byte) (17 + tileOffsets[tileSetIndex]);
            tileLayers[topLayer][x][y] = (byte) (12 + playerIndex + tileOffsets[tileSetIndex]);
        }
    }

    private void drawWeather(Graphics g) {
        if (world == 1 && stormActive == on) {
            // rain with lightning
            g.setColor(200, 200, 200);
            for (int i = 0; i < waterDrops.length; i++) {
                waterDrops[i][1] += waterDrops[i][3] + 10;
                if (waterDrops[i][1] >= screenHeight) {
                    // Drops respawn at a random x from -5 to screenWidth + 4, so the edges are
                    // covered too. Their fall speed is 1 to 3, plus 10 per frame.
                    waterDrops[i][0] = Math.abs(rnd.nextInt() % (screenWidth + 10)) - 5;
                    waterDrops[i][1] = -3;
                    waterDrops[i][2] = 0;
                    waterDrops[i][3] = Math.abs(rnd.nextInt() % 3) + 1;
                }
                g.drawLine(waterDrops[i][0], waterDrops[i][1], waterDrops[i][0] + waterDrops[i][2], waterDrops[i][1] + waterDrops[i][3]);
            }
            // A flash lasts while the timer runs from -1 to -10, about ten frames. flashRow must
            // hold at least screenWidth values.
            if (lightningTimer < 0) {
                for (int i = 0; i < screenHeight; i++) {
                    g.drawRGB(flashRow, 0, screenWidth, 0, i, screenWidth, 1, true);
                }
                g.setColor(0xFFFFFF);
                if (Math.abs(rnd.nextInt() % 3) == 0) {
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if (lightningTimer == -10) {
                    // After a flash, the next one comes in 0 to 699 frames.
                    lightningTimer = Math.abs(rnd.nextInt() % 700);
                }
            }
            lightningTimer--;
            return;
        }
        if (world == 3) {
            // snow
            g.setColor(0xFFFFFF);
            for (int i = 0; i < waterDrops.length; i++) {
                waterDrops[i][0] += waterDrops[i][2];
                waterDrops[i][1] += waterDrops[i][3];
                if (waterDrops[i][1] >= screenHeight) {
                    // Flakes drift 0 or 1 px and fall 1 or 2 px per frame. The fall speed is also
                    // the flake size.
                    waterDrops[i][0] = Math.abs(rnd.nextInt() % (screenWidth + 10)) - 5;
                    waterDrops[i][1] = 0;
                    waterDrops[i][2] = Math.abs(rnd.nextInt() % 2);
                    waterDrops[i][3] = Math.abs(rnd.nextInt() % 2) + 1;
                }
                g.fillRect(waterDrops[i][0], waterDrops[i][1], waterDrops[i][3], waterDrops[i][3]);
            }
        }
    }

    public final void restartLevel(byte mode) {
        if (mode == 0) {
            score += (long) calcScore(3);
        }
        pageIndex = 0;
        // The tutorial level restores the coins and bonuses saved at its start. Setting replaying
        // keeps leaveShop from advancing the world.
        if (levelIndex == 0) {
            replaying = on;
            coins = savedCoins;
            for (int i = 0; i < 4; i++) {
                bonusCounts[i] = savedBonusCounts[i];
            }
            restartTutorial();
            return;
        }
        // Campaign levels are rebuilt from the saved level and stage numbers. Other boards reuse
        // their size and mine count.
        if (campaignMode == on) {
            currentLevel = levelNumber;
            currentStage = stageNumber;
            actionThread = new ActionThread(this, levelIndex, world, subLevel, (byte) 0);
            actionThread.start();
            return;
        }
        resetBoard();
        actionThread = new ActionThread(this, boardColumns, boardRows, mineCount, on);
        actionThread.start();
    }
}
