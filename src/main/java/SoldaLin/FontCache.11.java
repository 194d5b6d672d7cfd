package SoldaLin;

import app.audio.MusicPlayer;
import app.font.BitmapFont;
import app.font.MenuScreen;
import app.font.TextPanel;
import app.sprite.AnimatedSprite;
import app.storage.StorageUtil;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class FontCache extends GameCanvas implements Runnable {
    private static int screenWidth;
    private static int screenHeight;
    private ActionThread overlay;
    private byte digging;
    public static MusicPlayer soundPlayer;
    private static int cellCount;
    public static byte ON;
    public static JAmain midlet2;
    private static byte currentState;
    public static boolean paused2;
    public static byte cursor2;
    public static byte gameState;
    private int[][] fadeBuffer;
    private byte fadeState;
    private byte fadeSteps;
    private byte cursorRow;
    public String title;
    private static int keyState;
    public long idleTicks;
    private static String resourcePath;
    public static BitmapFont dialogFont;
    public static BitmapFont alertIcon;
    public static BitmapFont font;
    public byte blinkPhase;
    private byte nextState;
    private byte hoverIndex;
    private byte[][] itemQuantities;
    private byte[][] itemPrices;
    public static byte screenState;
    private static TextPanel dialog;
    private byte difficulty;
    private byte focusedButton;
    private int choiceIndex;
    private int panelX;
    private int boardTop;
    private int panelTargetX;
    private int listTargetY;
    private int bannerTargetX;
    private int cellWidth2;
    private int cellHeight2;
    private int margin;
    private int cellGap;
    private int panelEdge;
    private int cursorX;
    private int cursorY;
    private byte actionReady;
    private int infoY;
    private int listX;
    private int barX;
    private int barY;
    private int barSlideX;
    private int barHeight;
    private int bottomMargin;
    private long lastStepTime;
    private byte busyFlag;
    private byte pendingAction;
    private byte difficulty2;
    private Image fascioImage;
    private Image boardImage;
    private Image[] digitImages;
    private Image backgroundImage2;
    private Image flagImage;
    private static String[] labels;
    public static final int[] ITEM_TEXT_IDS;
    private static byte bestScore;
    private static byte bestStreak;
    private int fadeRed;
    private int fadeGreen;
    private int fadeBlue;
    private static AnimatedSprite boardView;
    private byte[] bonusCounts;
    private byte[] careerScores;
    private int coins;
    private int restoredTick;
    public byte lastDirection;
    private byte bonusType;
    private byte bonusKind;
    private static byte exitCode;
    private int displayCoins;
    private byte choiceIndex2;
    private boolean needsRedraw2;
    private TextPanel bonusPopup;
    private byte bonusArmed;
    private byte blinkTick;
    private Image buttonsImage;
    private int frameCounter2;

    private byte paintMenu(Graphics graphics) {
        graphics.setColor(fadeRed, fadeGreen, fadeBlue);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        int focus = bestScore;
        if (difficulty == 2 && focus == 1) {
            focus++;
        }

        if (difficulty == 0 && pendingAction == ON) {
            enterShop();
            return 0;
        }

        if (difficulty == 0 && busyFlag == ON) {
            Graphics gfx = graphics;
            FontCache self = this;
            if (overlay == null) {
                if (self.backgroundImage2 == null) {
                    self.backgroundImage2 = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(self.bonusType).append(".png").toString());
                }
                self.overlay = new ActionThread(self, (byte) 0, self.bonusType, self.bonusKind, self.busyFlag, (byte) 2);
                self.overlay.start();
                screenState = 2;
            }
            if (self.backgroundImage2 == null) {
                self.backgroundImage2 = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("bf").append(self.bonusType).append(".png").toString());
            }
            gfx.setColor(90);
            gfx.fillRect(0, 0, screenWidth, screenHeight);
            gfx.drawImage(self.backgroundImage2, (screenWidth - self.backgroundImage2.getWidth()) / 2, (screenHeight - self.backgroundImage2.getHeight()) / 2, 0);

            int top = self.margin;

            String spotTitle = new StringBuffer().append(StorageUtil.getText(129)).append(" ").append(self.bonusType + 1).toString();
            BitmapFont.drawString(gfx, spotTitle, (screenWidth - dialogFont.stringWidth(spotTitle)) >> 1, top);
            int i = top + BitmapFont.getFontHeight();

            gfx.drawRegion(self.flagImage, self.cellWidth2 * self.bonusType, 0, self.cellWidth2, self.cellHeight2, 0, (screenWidth - (self.cellWidth2 + font.stringWidth(StorageUtil.getText(ITEM_TEXT_IDS[self.bonusType])) + 2)) >> 1, i, 0);
            BitmapFont.drawString(gfx, StorageUtil.getText(ITEM_TEXT_IDS[self.bonusType]), ((screenWidth - (self.cellWidth2 + font.stringWidth(StorageUtil.getText(ITEM_TEXT_IDS[self.bonusType])) + 2)) >> 1) + self.cellWidth2 + 2, i);

            i += self.cellHeight2 + 5;
            if (dialog == null) {
                // Each text template holds a '#' placeholder for the value
                String itemText = StorageUtil.getText(130);
                String priceText = new StringBuffer().append(itemText.substring(0, itemText.indexOf("#"))).append(self.itemPrices[self.bonusType][self.bonusKind]).append(itemText.substring(itemText.indexOf("#") + 1)).toString();

                String sizeText = new StringBuffer().append(priceText).append(" ").append(StorageUtil.getText(131).substring(0, StorageUtil.getText(131).indexOf("#"))).append(self.itemQuantities[self.bonusType][0]).append("x").append(self.itemQuantities[self.bonusType][1]).append(StorageUtil.getText(131).substring(StorageUtil.getText(131).indexOf("#") + 1)).toString();

                String durationText = new StringBuffer().append(sizeText).append(" ").append(StorageUtil.getText(132).substring(0, StorageUtil.getText(132).indexOf("#"))).append((self.itemPrices[self.bonusType][self.bonusKind] * 20) / 60).append(":").append(padLeft(new StringBuffer().append("").append((self.itemPrices[self.bonusType][self.bonusKind] * 20) % 60).toString(), 2)).append(StorageUtil.getText(132).substring(StorageUtil.getText(132).indexOf("#") + 1)).toString();

                String effectText = new StringBuffer().append(durationText).append(" ").append(StorageUtil.getText(133)).append(" ").append(StorageUtil.getText(134)).toString();
                dialog = new TextPanel(effectText, 0, i, screenWidth, screenHeight, 15, 10, 10, 1024, font);
            }
            dialog.draw(gfx);
            i += dialog.height;

            gfx.drawImage(self.digitImages[self.bonusType], screenWidth - self.digitImages[self.bonusType].getWidth() - 15, i + (self.digitImages[4].getHeight() - self.digitImages[self.bonusType].getHeight()), 0);

            int leafWS = 0;
            int leafWP = 24;
            byte oamF = self.lastDirection;
            if (oamF >= 1) {
                leafWS += 24;
                leafWP = 19;
            }
            if (oamF == 2) {
                leafWS += 19;
                leafWP = 56;
            }
            gfx.drawRegion(self.boardImage, leafWS, 0, leafWP, self.boardImage.getHeight(), 0, 15, i, 0);

            if (getTime() - self.lastStepTime >= 3000L && self.overlay != null && self.overlay.finished) {
                if (self.blinkPhase == ON) {
                    BitmapFont.drawString(gfx, StorageUtil.getText(29), (screenWidth - font.stringWidth(StorageUtil.getText(29))) >> 1, screenHeight - BitmapFont.getFontHeight() - 2);
                }

                if (exitCode == 0 && keyState == 256) {
                    if (dialog != null) {
                        dialog.release();
                    }
                    dialog = null;
                    exitCode = ON;
                    self.fadeOut();
                    self.fadeIn();
                }

                if (!self.isFadeOut() && exitCode == ON) {
                    exitCode = 0;
                    self.boardImage = null;
                    self.backgroundImage2 = null;
                    if (self.digitImages != null) {
                        for (int i5 = 0; i5 < self.digitImages.length; i5++) {
                            self.digitImages[i5] = null;
                        }
                    }
                    self.digitImages = null;
                    self.flagImage = null;
                    screenState = 0;
                    JAmain.collectGarbage();
                    if (soundPlayer != null && MenuScreen.soundOn == 1) {
                        soundPlayer.playMusic(self.bonusType);
                    }
                }
            } else {
                self.drawTextCursor(gfx, screenHeight - BitmapFont.getFontHeight() - 2);
            }

            if (!isFadeOut() && exitCode == ON) {
                fadeIn();
                lastStepTime = getTime();
                exitCode = 0;
            }

            return 0;
        }

        long ct = getTime();
        byte tick = 0;
        if (ct - lastStepTime >= 1000) {
            lastStepTime = ct;
            tick = ON;
        }

        drawMenuBackground(graphics);

        // Top banner: category title
        String menuTitle = "";
        if (focusedButton != 22) {
            if (difficulty == 0) {
                menuTitle = StorageUtil.getText(17);

                int subY = 20 + BitmapFont.getFontHeight();
                int subW = dialogFont.stringWidth(StorageUtil.getText(26 + bonusKind));
                int subH = BitmapFont.getFontHeight() + 1;
                drawMenuItem(graphics, subY, subW, 3, subH, 17, null, 0, 0, 0, 0, (byte) 1, true);
                BitmapFont.drawString(graphics, StorageUtil.getText(26 + bonusKind), 4, 20 + BitmapFont.getFontHeight());
            } else if (difficulty == 1) {
                menuTitle = StorageUtil.getText(18);
            } else if (difficulty == 2) {
                menuTitle = StorageUtil.getText(23);
            } else if (difficulty == 3) {
                menuTitle = StorageUtil.getText(24);
            }
            MenuScreen.drawMenuItem(graphics, menuTitle, 0, 10);
        }

        // Description text
        if (difficulty != 0 && difficulty != 22 || (difficulty == 0 && focusedButton == 19)) {
            String desc = "";
            if (focusedButton < 22) {
                desc = StorageUtil.getText(focusedButton);
            }
            if (difficulty == 2 && focusedButton == 19 && pendingAction == 0) {
                desc = new StringBuffer().append(StorageUtil.getText(175)).append(" 1 ").append(desc).toString();
            } else if (difficulty == 2 && focusedButton == 19 && pendingAction == ON) {
                desc = new StringBuffer().append(StorageUtil.getText(175)).append(" 2 ").append(desc).toString();
            }
            if (focusedButton == 19 && difficulty == 0 && busyFlag == 1) {
                desc = "";
            }

            if (difficulty == 0) {
                int descY = 26 + BitmapFont.getFontHeight() + BitmapFont.getFontHeight();
                BitmapFont.drawString(graphics, desc, 2, descY);
            } else {
                int descY = margin + BitmapFont.getFontHeight() + 16;
                BitmapFont.drawString(graphics, desc, (screenWidth - alertIcon.stringWidth(desc)) / 2, descY);
            }
        }

        if (focusedButton == 19) {
            // Slide panel in, then reveal its entries one by one
            if (panelX < panelTargetX) {
                panelX += (panelTargetX - panelX) / 3 + 1;
                if (panelX >= panelTargetX) {
                    panelX = panelTargetX;
                }
            } else if (cursorX < labels.length) {
                if (getTime() - lastStepTime >= 200L) {
                    cursorX++;
                    needsRedraw2 = true;
                    if (cursorX == labels.length) {
                        if (busyFlag == ON) {
                            nextState = lastDirection;
                        } else {
                            nextState = 0;
                        }
                        actionReady = ON;
                    }
                    lastStepTime = getTime();
                }
            }

            // Slide item list out
            if (listX > listTargetY) {
                listX -= (listX - listTargetY) / 3 + 1;
                if (listX <= listTargetY) {
                    listX = listTargetY;
                    listTargetY = (cellWidth2 - cellGap) * ITEM_TEXT_IDS.length + (margin << 1) * (ITEM_TEXT_IDS.length + 1);
                    actionReady = ON;
                }
                drawMenuItem(graphics, infoY, listX, listTargetY, bottomMargin, panelEdge, flagImage, hoverIndex, -1, cursorY, bestStreak, (byte) 20, false);
            }
        }

        if (focusedButton >= 19 && focusedButton != 22 && difficulty != 2 && nextState != -1 && boardView != null) {
            boardView.setVisible(true);
            if (difficulty == 0) {
                boardView.setPosition(screenWidth - 65 + (56 - boardView.getWidth()) / 2, (screenHeight - boardView.getHeight()) >> 1);
            } else {
                boardView.setPosition((panelX - boardView.getWidth()) / 2, boardTop - boardView.getHeight() - 15);
            }
            boardView.draw(graphics);
            if (blinkTick == 1) {
                boardView.nextFrame();
                blinkTick = 0;
            } else {
                blinkTick++;
            }
            boardView.setVisible(false);
        }

        if (focusedButton >= 19 && difficulty == 0) {
            drawMenuItem(graphics, screenHeight - bottomMargin - 30, panelX, panelTargetX, bottomMargin, panelEdge, fascioImage, nextState, difficulty2, cursorX, focus, (byte) 19, false);
            if (focusedButton == 19 && tick == ON) {
                int idx = 0;
                if (pendingAction == 0) {
                    idx = nextState;
                } else {
                    idx = difficulty2;
                }
                drawTab(graphics, margin + idx * (cellWidth2 - cellGap + (margin << 1)), screenHeight - bottomMargin - 30 + margin, cellWidth2, cellHeight2, cellGap);
            }
        } else if (focusedButton >= 19) {
            drawMenuItem(graphics, boardTop, panelX, panelTargetX, bottomMargin, panelEdge, fascioImage, nextState, difficulty2, cursorX, focus, (byte) 19, false);
            if (focusedButton == 19 && tick == ON) {
                int idx = 0;
                if (pendingAction == 0) {
                    idx = nextState;
                } else {
                    idx = difficulty2;
                }
                drawTab(graphics, margin + idx * (cellWidth2 - cellGap + (margin << 1)), boardTop + margin, cellWidth2, cellHeight2, cellGap);
            }
        }

        if (pendingAction == 0 && nextState != -1 && focusedButton != 22 && difficulty == 0) {
            BitmapFont.drawString(graphics, labels[nextState], margin << 1, screenHeight - bottomMargin - 30 - BitmapFont.getFontHeight() - (margin >> 1));
        } else if (pendingAction == 0 && nextState != -1 && focusedButton != 22) {
            BitmapFont.drawString(graphics, labels[nextState], margin << 1, boardTop - BitmapFont.getFontHeight() - (margin >> 1));
        } else if (pendingAction == ON && difficulty2 != -1 && focusedButton != 22) {
            BitmapFont.drawString(graphics, labels[difficulty2], margin << 1, boardTop - BitmapFont.getFontHeight() - (margin >> 1));
        }

        // Item list panel
        if (focusedButton == 20) {
            if (listX < listTargetY) {
                listX += (listTargetY - listX) / 3 + 1;
                if (listX >= listTargetY) {
                    listX = listTargetY;
                }
            } else if (cursorY < ITEM_TEXT_IDS.length) {
                if (getTime() - lastStepTime >= 200L) {
                    cursorY++;
                    needsRedraw2 = true;
                    if (cursorY == ITEM_TEXT_IDS.length) {
                        actionReady = ON;
                        if (difficulty == 0) {
                            hoverIndex = bonusType;
                        } else {
                            hoverIndex = 0;
                        }
                    }
                    lastStepTime = getTime();
                }
            }

            if (barSlideX > bannerTargetX) {
                barSlideX -= (barSlideX - bannerTargetX) / 3 + 1;
                barX = screenWidth - barSlideX + 10;
                if (barSlideX <= bannerTargetX) {
                    barSlideX = bannerTargetX;
                    barX = screenWidth - barSlideX + 10;
                    actionReady = ON;

                    ct = getTime();
                    lastStepTime = ct;

                    bannerTargetX = Math.max(alertIcon.stringWidth(StorageUtil.getText(26)), alertIcon.stringWidth(StorageUtil.getText(27)));
                    bannerTargetX = Math.max(bannerTargetX, alertIcon.stringWidth(StorageUtil.getText(28)));
                    bannerTargetX += 6 * margin + 10;
                }
            }
        }

        // Item grid
        if (focusedButton >= 20) {
            drawMenuItem(graphics, infoY, listX, listTargetY, bottomMargin, panelEdge, flagImage, hoverIndex, -1, cursorY, bestStreak, (byte) 20, false);
            if (focusedButton == 20 && tick == ON && hoverIndex != -1) {
                drawTab(graphics, margin + hoverIndex * (cellWidth2 - cellGap + (margin << 1)), infoY + margin, cellWidth2, cellHeight2, cellGap);
            }
        }

        // Item name label
        if (hoverIndex != -1 && focusedButton != 22) {
            BitmapFont.drawString(graphics, StorageUtil.getText(ITEM_TEXT_IDS[hoverIndex]), margin << 1, infoY - BitmapFont.getFontHeight() - (margin >> 1));
        }

        // Item preview (image + size)
        int digitX = 0;
        if (focusedButton >= 20 && focusedButton != 22 && hoverIndex != -1) {
            digitX = (screenWidth / 3) + (screenWidth - 47 - (screenWidth / 3) - digitImages[hoverIndex].getWidth()) / 2;
            graphics.drawImage(digitImages[hoverIndex], digitX, barY - margin * 3 + BitmapFont.getFontHeight() + 20, 0);
            String stockStr = new StringBuffer().append("").append(itemQuantities[hoverIndex][0]).append(" x ").append(itemQuantities[hoverIndex][1]).toString();
            BitmapFont.drawString(graphics, stockStr, digitX + (digitImages[hoverIndex].getWidth() - alertIcon.stringWidth(stockStr) >> 1), barY - margin * 3 + 20);
        }

        // Slide option bar in, then show the price
        if (focusedButton == 21) {
            if (barSlideX < bannerTargetX) {
                barSlideX += (bannerTargetX - barSlideX) / 3 + 1;
                barX = screenWidth - barSlideX + 10;
                if (barSlideX >= bannerTargetX) {
                    barSlideX = bannerTargetX;
                    barX = screenWidth - barSlideX + 10;
                    actionReady = ON;

                    ct = getTime();
                    lastStepTime = ct;
                }
            } else {
                String priceStr = new StringBuffer().append("").append(itemPrices[hoverIndex][choiceIndex]).append(" ").append(StorageUtil.getText(25)).toString();
                BitmapFont.drawString(graphics, priceStr, digitX + (digitImages[hoverIndex].getWidth() - alertIcon.stringWidth(priceStr) >> 1), barY + barHeight - BitmapFont.getFontHeight() + 3 * margin);
            }
        }

        // Option bar frame
        graphics.setColor(16758132);
        graphics.fillRoundRect(barX - (margin << 1), barY - (margin << 1), screenWidth, 30, 10, 10);
        graphics.setColor(9585664);
        graphics.fillRoundRect(barX - (margin << 1), barY + barHeight - 30, screenWidth, 30 + (margin << 1), 10, 10);
        graphics.setColor(16762259);
        graphics.fillRect(barX + 1, barY - (margin << 1), screenWidth, 1 + (margin << 1));
        graphics.setColor(16678155);
        graphics.fillRect(barX - (margin << 1), barY + 1, (margin << 1) + 1, barHeight - 2);
        graphics.setColor(5646336);
        graphics.fillRect(barX + 1, barY + barHeight - 1, screenWidth, 1 + (margin << 1));
        graphics.setColor(12474624);
        graphics.fillRoundRect(barX, barY, screenWidth, barHeight, 4, 4);

        // Three option rows; the selected one gets a blinking arrow
        int paddedX = barX + margin;
        int rowY = barY + (margin << 1);
        int btnLabel = 26;
        for (int i = 0; i < 3; i++) {
            if (i == choiceIndex) {
                int btnY = rowY;
                if (BitmapFont.getFontHeight() % 2 != 0) {
                    btnY++;
                }
                if (tick == ON) {
                    graphics.setColor(-1);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillTriangle(paddedX, btnY + margin, paddedX + (margin << 1) + 1, btnY + BitmapFont.getFontHeight() / 2, paddedX, btnY + BitmapFont.getFontHeight() - margin);
                BitmapFont.drawString(graphics, StorageUtil.getText(btnLabel++), paddedX + 3 * margin + 1, rowY);
            } else {
                BitmapFont.drawString(graphics, StorageUtil.getText(btnLabel++), paddedX, rowY);
            }
            rowY += margin + BitmapFont.getFontHeight();
        }

        // Leave the menu: slide panels away, darken, then start the worker thread
        if (focusedButton == 22) {
            if (overlay == null && panelX <= panelEdge && listX <= panelEdge && barSlideX <= panelEdge && fadeRed == 0 && fadeGreen == 0 && fadeBlue == 0) {
                fadeOut();
                overlay = new ActionThread(this, difficulty, hoverIndex, (byte) choiceIndex, busyFlag);
                overlay.start();
            }
            panelX -= 19;
            listX -= 19;
            barX += 38;
            barSlideX = screenWidth - barX;
            if (fadeRed >= 10) {
                fadeRed -= 10;
            } else {
                fadeRed = 0;
            }
            if (fadeGreen >= 10) {
                fadeGreen -= 10;
            } else {
                fadeGreen = 0;
            }
            if (fadeBlue >= 10) {
                fadeBlue -= 10;
            } else {
                fadeBlue = 0;
            }
        }

        if (busyFlag == 0) {
            MenuScreen.drawRightBanner(graphics, StorageUtil.getText(15));
        }
        MenuScreen.drawBanner(graphics, StorageUtil.getText(75));
        return 0;
    }

    public static final boolean hasFlag(byte flags, int bit) {
        if ((flags & bit) != 0) {
            return true;
        }
        return false;
    }

    public static final int getLowNibble(byte v) {
        return v & 0x0F;
    }

    private static byte withLowNibble(byte orig, int nibble) {
        return (byte) ((byte) (orig & ~0x0F) | nibble);
    }

    // ===================================================
    // FADE
    // ===================================================
    public final boolean isTransitioning() {
        return fadeState != 0;
    }

    public final boolean isFadeIn() {
        return fadeState == 1;
    }

    public final boolean isFadeOut() {
        return fadeState == 2;
    }

    // One black scanline per fade step, alpha rising with the step index
    private void initFadeBuffer() {
        fadeBuffer = new int[fadeSteps][screenWidth];
        for (int i = 0; i < fadeSteps; i++) {
            int alpha = (255 / fadeSteps) * i;
            int color = (alpha << 24) & 0xFF000000;
            for (int j = 0; j < screenWidth; j++) {
                fadeBuffer[i][j] = color;
            }
        }
    }

    public final void fadeIn() {
        if (fadeState == 0) {
            cursorRow = (byte) (fadeSteps - 1);
            fadeState = 1;
        } else if (fadeState == 2) {
            fadeState = 4;
        }
    }

    public final void fadeOut() {
        if (fadeState == 0) {
            cursorRow = 0;
            fadeState = 2;
        } else if (fadeState == 1) {
            fadeState = 3;
        }
    }

    private void drawFade(Graphics gfx) {
        if (fadeState == 0) {
            return;
        }

        gfx.setClip(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < screenHeight; i++) {
            gfx.drawRGB(fadeBuffer[cursorRow], 0, screenWidth, 0, i, screenWidth, 1, true);
        }

        if (fadeState == 1 || fadeState == 3) {
            cursorRow--;
            if (cursorRow < 0) {
                if (fadeState == 1) {
                    fadeState = 0;
                } else if (fadeState == 3) {
                    fadeState = 2;
                    cursorRow = 0;
                }
            }
        } else if (fadeState == 2 || fadeState == 4) {
            cursorRow++;
            if (cursorRow == fadeBuffer.length) {
                if (fadeState == 2) {
                    fadeState = 0;
                } else if (fadeState == 4) {
                    fadeState = 1;
                    cursorRow = (byte) (fadeBuffer.length - 1);
                }
            }
        }
    }


    // ===================================================
    // TRANSITIONS
    // ===================================================
    private void enterShop() {
        screenState = 3;

        choiceIndex2 = 0;
        restoredTick = coins;

        for (int i = 0; i < 4; i++) {
            careerScores[i] = bonusCounts[i];
        }
        displayCoins = coins;

        if (bonusPopup != null) {
            bonusPopup.release();
        }
        bonusPopup = null;

        currentState = 0;

        blinkTick = ON;
        backgroundImage2 = null;
        JAmain.collectGarbage();

        bonusArmed = 1;
        buttonsImage = StorageUtil.loadImage(new StringBuffer().append(resourcePath).append("shopbar.png").toString());
        fadeIn();
    }

}
