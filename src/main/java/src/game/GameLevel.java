import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
    public static final short[] pairTable;
    public static int levelIndex;
    public static int score;
    public static int stage;
    public static long startTime;
    public static long timeLimit;
    public static boolean timerStarted;
    public static short cursorX;
    public static short cursorY;
    public static short viewX;
    public static short viewY;
    public static int levelWidth;
    public static int levelHeight;
    public static int angleBias;
    public static final int PLAYER_SPEED;
    public static final int SLOT_COUNT;
    public static final int BULLET_SPEED;
    public static final int ENEMY_SPEED;
    public static final int MISSILE_SPEED;
    public static final int ROTATE_SPEED;
    public static final int fadeInStep;
    public static final int SCROLL_SPEED;
    public static final int BLINK_SPEED;
    public static final int frameCounter;
    public static int menuMode;
    public static int dragDelta;
    public static int menuCursor;
    public static int markerX;
    public static int energy;
    public static int fadeTarget;
    public static boolean objectiveDone;
    public static String objectiveText;
    public static int menuPhase;
    public static int objectiveIndex;
    public static int menuType;
    public static boolean hasTarget;
    public static int healthValue;
    public static int scrollY;
    public static long pausedDuration;
    public static long elapsedTime;
    public static long lastLoadMillis;
    public static int frameTick;
    public static Sprite player;
    public static byte spriteSetId;
    public static boolean isOverlay;
    public static boolean downArrowEnabled;
    public static boolean cheatUnlocked;
    public static short[] hudIndexMap;
    public static int menuScreen;
    public static int bombRadius;
    public static int optionScroll;
    public static int levelNumber;
    public static int slideOffset;
    public static int bulletDamage;
    public static int actionBits;
    public static int scrollThreshold;
    public static String confirmText;
    public static boolean introShown;
    public static boolean paused;
    public static boolean isHelpOpen;
    public static int helpItem;
    public static boolean helpShowDetail;
    public static int dialogTimeout;
    public static boolean confirmEnabled;
    public static boolean hasTimer;
    public static boolean hasArrows;
    public static Image arrowsImage;
    public static Image bannerImage;
    public static int targetX;
    public static int targetY;
    public static boolean compassVisible;
    public static boolean hasCountdown;
    public static boolean hasFleetBar;
    public static Image energyBarImage;
    public static Image frameImage;
    public static Image fleetBarImage;
    public static int energyState;
    public static int energyY;
    public static int energyHold;
    public static int energyTarget;
    public static int barX;
    public static int barrierStart;
    public static int barWidth;
    public static int barHeight;
    public static int livesTarget;
    public static int livesStep;
    public static int barrierHealth;
    public static int barrierMax;
    public static int fleetBarMax;
    public static int buttonWidth;
    public static int coinOffset;
    public static int coinHold;
    public static int coinDisplay;
    public static int coinPrev;
    public static int coinStep;
    public static int nextScreen;
    public static int coinCount2;
    public static int bombCountA;
    public static int mineCount;
    public static int[] rowHeights;
    public static int[] colWidths;

    public static final void paintMenu(Graphics g) {
        // The screen is 128×128. The bottom title sits one text line above the lower edge.
        int bottomY = 128 - GameSystem.fontLineHeight - 1;
        boolean paintArrows = true;

        GameView.setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        switch (menuScreen) {
            case 0:
                {
                    if (menuPhase == 4) {
                        GameSystem.font.drawAligned(g, GameSystem.textStrings[20], 64, 31, (byte)1);
                        int arrowY;
                        // levelNumber is the highlighted option, and it moves the arrows between
                        // the two choices.
                        if (levelNumber == 0) {
                            arrowY = 50;
                        } else {
                            arrowY = 72;
                        }
                        drawBlinkArrowsH(g, 64, 60, arrowY);
                        String text = GameSystem.textStrings[21] + "|" + GameSystem.textStrings[22] + "|";
                        GameSystem.font.drawWrapped(g, text, 64, 48, 0, 128, (byte)1);
                        paintArrows = false;
                        break;
                    }
                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[23], 64, 23, 0, 128, (byte)1);
                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[24], 64, 48, 0, 128, (byte)1);
                    break;
                }
            case 1:
            case 4:
                {
                    String text;
                    if (menuScreen == 1) {
                        text = GameSystem.textStrings[9];
                    } else {
                        text = GameSystem.textStrings[10];
                    }

                    // Option text scrolls inside the band y 20..66. optionScroll 20 is the top
                    // position, so the up arrow appears once it has moved.
                    g.setClip(0, 20, 128, 46);
                    // drawWrapped's return value is kept. While it is above 58, text lies below
                    // the band and the down arrow is shown.
                    scrollThreshold = GameSystem.font.drawWrapped(g, text, 64, optionScroll, 10, 68, (byte)1);
                    GameView.setFullClip(g);

                    if (optionScroll != 20) {
                        drawScrollArrowUp(g, 64, 7, downArrowEnabled ? 16777215 : 16711680);
                    }
                    if (scrollThreshold > 58) {
                        drawScrollArrowDown(g, 64, 71, isOverlay ? 16777215 : 16711680);
                    }
                    break;
                }
            case 2:
                {
                    int lineY = 10;

                    for (int index = 0; index < 6; index++) {
                        // slideOffset pushes names left and scores right together. The loop reads
                        // six entries from rankIds and rankScores.
                        GameSystem.font.drawAligned(g, GameSystem.highScoreNames[GameSystem.rankIds[index]], 20 - slideOffset, lineY, (byte)4);
                        GameSystem.font.drawAligned(g, String.valueOf(GameSystem.rankScores[index]), 108 + slideOffset, lineY, (byte)2);
                        lineY += (GameSystem.fontLineHeight + 2);
                    }

                    break;
                }
            case 3:
                {
                    String text;
                    if (GameSystem.soundEnabled) {
                        text = GameSystem.textStrings[11];
                    } else {
                        text = GameSystem.textStrings[12];
                    }

                    GameSystem.font.drawAligned(g, GameSystem.textStrings[13], 64, 14, (byte)1);
                    int newY = 14 + (GameSystem.fontLineHeight + 2);
                    if (levelNumber == 0) {
                        drawBlinkArrowsH(g, 64, 20, newY + 2);
                    }
                    GameSystem.font.drawAligned(g, text, 64, newY, (byte)1);
                    newY += (GameSystem.fontLineHeight + 8);

                    newY += (GameSystem.fontLineHeight + 2);
                    if (levelNumber == 1) {
                        drawBlinkArrowsH(g, 64, 20, newY + 2);
                    }
                    newY += (GameSystem.fontLineHeight + 12);

                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[17], 64, newY, 0, 128, (byte)1);
                    break;
                }
            case 5:
                {
                    if (menuPhase == 3) {
                        int arrowY;
                        if (levelNumber == 0) {
                            arrowY = 50;
                        } else {
                            arrowY = 68;
                        }
                        drawBlinkArrowsH(g, 64, 18, arrowY);
                        GameSystem.font.drawWrapped(g, GameSystem.textStrings[18], 64, 18, 0, 128, (byte)1);
                        String text = GameSystem.textStrings[35] + "|" + GameSystem.textStrings[34];
                        GameSystem.font.drawWrapped(g, text, 64, 48, 0, 128, (byte)1);
                        paintArrows = false;
                        break;
                    }
                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[19], 64, 58, 0, 128, (byte)1);
                    break;
                }
            default:
                break;
        }

        if (menuScreen == 0 && menuPhase == 4) {
            GameView.setFullClip(g);
            GameSystem.font.drawAligned(g, confirmText, 5, 128 - TextFont.height - 2, (byte)4);
            GameSystem.font.drawAligned(g, GameSystem.textStrings[15], 123, 128 - TextFont.height - 2, (byte)2);
        } else {
            g.setClip(15, 0, 103, 128);
            // hudIndexMap needs an entry for every menuScreen value. bulletDamage is used as the x
            // position of this title.
            GameSystem.font.drawAligned(g, GameSystem.textStrings[hudIndexMap[menuScreen]], bulletDamage, bottomY, (byte)1);
        }

        GameView.setFullClip(g);

        if (paintArrows) {
            GameView.setFullClip(g);
            int leftColor;
            // The side arrows are white (0xFFFFFF) when enabled and red (0xFF0000) otherwise. The
            // sign of actionBits picks the lit side, and bombRadius -1 disables both.
            if (actionBits > 0 && bombRadius != -1) {
                leftColor = 16777215;
            } else {
                leftColor = 16711680;
            }

            drawPattern(g, 2, 6, 8, bottomY + 2, leftColor);

            int rightColor;
            if (actionBits < 0 && bombRadius != -1) {
                rightColor = 16777215;
            } else {
                rightColor = 16711680;
            }

            drawPattern(g, 3, 6, 120, bottomY + 2, rightColor);
        }
    }

    public static final void updateKeyEdgesAndGame() {
        GameView.updateKeyEdges();
        GameSystem.updateSoundFades();
    }

    public static final void updateGame() {
        if (cheatUnlocked && (GameView.gameKeysPressed & 0x40) != 0) {
            System.out.println("KEYPRESSED ?");
            setScreen(9, 9, false);
            return;
        }

        // Shown once, only during play. togglePause runs first so the game is paused under the
        // notice, which is drawn straight to the screen graphics before this frame returns.
        if (!introShown && menuType == 0) {
            introShown = true;
            togglePause();
            GameView.screenGraphics.setColor(0);
            GameView.screenGraphics.fillRect(0, 0, 128, 128);
            GameView.screenGraphics.setColor(0, 255, 0);
            GameView.screenGraphics.drawString("游戏中按左软键购", 64, 14, 17);
            GameView.screenGraphics.drawString("买相应的功能，飞", 64, 34, 17);
            GameView.screenGraphics.drawString("机将获得强大的火", 64, 54, 17);
            GameView.screenGraphics.drawString("力，可以试试哦～！", 64, 74, 17);
            GameView.screenGraphics.drawString("确定", 2, 126, 36);
            return;
        }
        if (!isHelpOpen && ((GameView.gameKeysPressed & 0x40) != 0 || hasTarget) && menuType == 0) {
            GameView.gameKeysPressed &= ~0x40;
            isHelpOpen = true;
            helpItem = 1;
            helpShowDetail = false;
            // togglePause moves play (0) to paused (1) and stamps the time. menuType 6 is then set
            // over that value to open the shop.
            togglePause();
            menuType = 6;
            return;
        }
        if (!isHelpOpen && ((GameView.gameKeysPressed & 0x80) != 0 || hasTarget) && menuType == 0) {
            GameView.gameKeysPressed &= ~0x40;
            isHelpOpen = true;
            helpItem = 1;
            helpShowDetail = false;
            togglePause();
            menuType = 6;
            return;
        }
        // 0 play, 1 pause menu, 2 resume countdown, 3 to 5 suspend and resume with the pause time
        // recorded, 6 shop, 7 purchase prompt.
        switch (menuType) {
            case 0:
                resetGame();
                return;
            case 1:
                if (paused) {
                    updateRunning();
                    return;
                }
                if ((GameView.gameKeysPressed & 0x40) != 0) {
                    menuType = 2;
                    paused = true;
                    return;
                }
                break;
            case 2:
                updateCountdown();
                return;
            case 3:
                menuType = 4;
                lastLoadMillis = System.currentTimeMillis();
                return;
            case 4:
                elapsedTime = System.currentTimeMillis() - lastLoadMillis;
                return;
            case 5:
                menuType = 0;
                // Same hand-over as in updateCountdown: the finished pause is added to
                // pausedDuration before elapsedTime is cleared.
                pausedDuration = pausedDuration + System.currentTimeMillis() - lastLoadMillis;
                elapsedTime = 0L;
                break;
            case 6:
                updateOptionsMenu();
                return;
            case 7:
                // payment states: 1 waiting for a reply, 2 paid, 3 failed
                if (SmsStatus.statusState == 1) {
                    // statusTimer counts frames. A reply that doesn't arrive within just over 300
                    // frames becomes a failure. Results are then shown for just over 100 frames.
                    if (SmsStatus.statusTimer++ > 300) {
                        SmsStatus.statusTimer = 0;
                        SmsStatus.statusState = 3;
                    }
                    return;
                }
                if (SmsStatus.statusState == 2) {
                    if (SmsStatus.statusTimer++ > 100) {
                        SmsStatus.statusTimer = 0;
                        SmsStatus.statusState = 0;
                        menuType = 1;
                        stage++;
                        hasTarget = false;
                    }
                    return;
                }
                if (SmsStatus.statusState == 3) {
                    if (SmsStatus.statusTimer++ > 100) {
                        SmsStatus.statusTimer = 0;
                        SmsStatus.statusState = 0;
                        menuType = 2;
                        nextScreen = 2;
                        hasTarget = false;
                        nextScreen = 2;
                    }
                    return;
                }
                if ((GameView.gameKeysPressed & 0x80) != 0) {
                    GameView.gameKeysPressed &= ~0x80;
                    menuType = 2;
                    nextScreen = 2;
                    return;
                }
                if ((GameView.gameKeysPressed & 0x40) != 0) {
                    GameView.gameKeysPressed &= ~0x40;
                    GameView.gameKeysPressed &= ~0x10;
                    // The request runs on its own thread so the game loop keeps running. The
                    // statusState checks above pick up the result on later frames.
                    SmsStatus smsStatus = SmsStatus.getInstance();
                    smsStatus.send(BSG.midlet, BSG.appNames[0] + " " + BSG.appVersion + BSG.appId + " IF5");
                    Thread smsThread = new Thread(smsStatus);
                    smsThread.start();
                    return;
                }
                break;
            default:
                break;
        }
    }

    public static final void updateOptionsMenu() {
        if (SmsStatus.statusState == 1) {
            if (SmsStatus.statusTimer++ > 300) {
                SmsStatus.statusTimer = 0;
                SmsStatus.statusState = 3;
            }
            return;
        }
        if (SmsStatus.statusState == 2) {
            if (SmsStatus.statusTimer++ > 100) {
                SmsStatus.statusTimer = 0;
                SmsStatus.statusState = 0;
                helpShowDetail = false;
                hasTarget = false;

                // hand out the purchased item
                if (helpItem == 1) {
                    // Item 1 is granted only while coinCount2 is below 2, so it never goes past 2.
                    if (coinCount2 < 2) {
                        coinCount2++;
                        return;
                    }
                } else {
                    if (helpItem == 2) {
                        bombCountA += 5;
                        return;
                    }
                    if (helpItem == 3) {
                        mineCount = 1000;
                        return;
                    }
                    if (helpItem == 4) {
                        // Adds 30 s to the level's time limit.
                        timeLimit += 30000L;
                        return;
                    }
                    if (helpItem == 5) {
                        // Item 5 unlocks the current level and leaves the game screen straight
                        // away.
                        GameSystem.unlockedLevels[levelIndex] = true;
                        setScreen(9, 9, false);
                        return;
                    }
                    if (helpItem == 6) {
                        stage += 3;
                    }
                }
            }
            return;
        }
        if (SmsStatus.statusState == 3) {
            if (SmsStatus.statusTimer++ > 100) {
                SmsStatus.statusTimer = 0;
                SmsStatus.statusState = 0;
                helpShowDetail = false;
                hasTarget = false;
            }
            return;
        }
        // Up and down move through items 1 to 6 only while the list is shown, stopping at either
        // end.
        if ((GameView.gameKeysPressed & 2) != 0 && !helpShowDetail) {
            if (helpItem < 6) {
                helpItem++;
                return;
            }
        } else if ((GameView.gameKeysPressed & 1) != 0 && !helpShowDetail) {
            if (helpItem > 1) {
                helpItem--;
                return;
            }
        } else {
            // number keys pick an item directly
            if ((GameView.keyState & 2) != 0 && !helpShowDetail) {
                helpItem = 1;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 4) != 0 && !helpShowDetail) {
                helpItem = 2;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 8) != 0 && !helpShowDetail) {
                helpItem = 3;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 0x10) != 0 && !helpShowDetail) {
                helpItem = 4;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 0x20) != 0 && !helpShowDetail) {
                helpItem = 5;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 0x40) != 0 && !helpShowDetail) {
                helpItem = 6;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.gameKeysPressed & 0x80) != 0 && !helpShowDetail) {
                GameView.gameKeysPressed &= ~0x80;
                GameView.gameKeysPressed &= ~0x40;
                menuType = 1;
                isHelpOpen = false;
                System.out.println("back");
                return;
            }
            // Back closes the detail view only when no request is pending.
            if ((GameView.gameKeysPressed & 0x80) != 0 && helpShowDetail && SmsStatus.statusState == 0) {
                GameView.gameKeysPressed &= ~0x80;
                helpShowDetail = false;
                return;
            }
            if (((GameView.gameKeysPressed & 0x10) != 0 || (GameView.gameKeysPressed & 0x40) != 0) && !helpShowDetail) {
                GameView.gameKeysPressed &= ~0x40;
                GameView.gameKeysPressed &= ~0x10;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            // A second confirm while the detail view is open sends the request, but only if
            // confirmEnabled is set and no request is pending. Keys are reset first so a held key
            // doesn't repeat.
            if (((GameView.gameKeysPressed & 0x10) != 0 || (GameView.gameKeysPressed & 0x40) != 0) && helpShowDetail && SmsStatus.statusState == 0) {
                GameView.resetKeyState();
                if (confirmEnabled) {
                    SmsStatus smsStatus = SmsStatus.getInstance();
                    smsStatus.send(BSG.midlet, BSG.appNames[0] + " " + BSG.appVersion + BSG.appId + " IF12");
                    Thread smsThread = new Thread(smsStatus);
                    smsThread.start();
                }
            }
        }
    }

    public static final void updateRunning() {
        // Fades energy up by a fixed-point step scaled by angleBias, capped at 100.
        energy += GameSystem.fixedToInt(GameSystem.fixedMultiply(frameCounter, angleBias));
        if (energy > 100) {
            energy = 100;
        }

        elapsedTime = System.currentTimeMillis() - lastLoadMillis;

        switch (menuPhase) {
            case 0:
                updatePauseMenu();
                return;
            case 1:
                animateSlide();
                break;
            default:
                break;
        }
    }

    public static final void animateSlide() {
        // markerX other than -1 means a slide to a new entry is under way. dragDelta moves by
        // menuCursor until it leaves 0..128, then menuMode switches and dragDelta restarts from
        // the opposite edge. Example with +8 from 64: 72 … 136, switch, then 0, 8 … 64.
        if (markerX != -1) {
            dragDelta += menuCursor;
            if (dragDelta > 128 || dragDelta < 0) {
                menuMode = markerX;
                markerX = -1;
                if (menuCursor > 0) {
                    dragDelta = 0;
                    return;
                }
                dragDelta = 128;
                return;
            }
        } else if (dragDelta < 64) {
            dragDelta += menuCursor;

            if (dragDelta >= 64) {
                dragDelta = 64;
                menuPhase = 0;
                menuCursor = 0;
                return;
            }
        } else {
            dragDelta += menuCursor;

            if (dragDelta < 64) {
                dragDelta = 64;
                menuPhase = 0;
                menuCursor = 0;
            }
        }
    }

    public static final void updatePauseMenu() {
        // entry 3 is skipped when moving sideways
        if ((GameView.gameKeys & 4) != 0) {
            markerX = menuMode - 1;
            if (markerX < 0) {
                markerX = 4;
            }
            if (markerX == 3) {
                markerX--;
            }
            // Left gives a positive speed and right a negative one. animateSlide uses the sign to
            // choose which edge the new entry enters from.
            menuCursor = GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, angleBias));
            dragDelta = 64;
            menuPhase = 1;
        }
        if ((GameView.gameKeys & 8) != 0) {
            markerX = menuMode + 1;
            if (markerX > 4) {
                markerX = 0;
            }
            if (markerX == 3) {
                markerX++;
            }
            menuCursor = -GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, angleBias));
            dragDelta = 64;
            menuPhase = 1;
        }

        // Both flags are cleared every frame, so the scroll arrows in paintMenu only light while a
        // key is held.
        downArrowEnabled = false;
        isOverlay = false;
        // Scrolling one way is allowed only while healthValue is above 106 (togglePause sets it to
        // 999). Only the upper limit of 71 is enforced.
        if ((GameView.gameKeysPressed & 2) != 0 && healthValue > 106) {
            scrollY -= GameSystem.fixedToInt(GameSystem.fixedMultiply(SLOT_COUNT, angleBias));
            isOverlay = true;
        }
        if ((GameView.gameKeysPressed & 1) != 0) {
            scrollY += GameSystem.fixedToInt(GameSystem.fixedMultiply(SLOT_COUNT, angleBias));
            downArrowEnabled = true;
        }

        if (scrollY > 71) {
            scrollY = 71;
        }

        if ((GameView.gameKeysPressed & 0x40) != 0) {
            System.out.println("key pressed in pause menu");

            GameView.gameKeysPressed &= ~0x40;
            switch (menuMode) {
                case 0:
                    System.out.println("resume game");
                    menuType = 2;
                    isHelpOpen = false;
                    return;
                case 1:
                    menuType = 0;
                    setScreen(12, -1, true);
                    return;
                case 2:
                    {
                        if (GameSystem.soundEnabled) {
                            GameSystem.soundEnabled = false;
                        } else {
                            GameSystem.soundEnabled = true;
                        }

                        GameSystem.saveSettings();
                        return;
                    }
                case 3:
                    {
                        if (GameSystem.vibrationEnabled) {
                            GameSystem.vibrationEnabled = false;
                        } else {
                            GameSystem.vibrationEnabled = true;
                        }

                        GameSystem.saveSettings();
                        return;
                    }
                // Menu resources are loaded before setScreen so the next screen has them.
                case 4:
                    menuType = 0;
                    GameSystem.loadMenuResources();
                    setScreen(5, 5, false);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void resetGame() {
        findNearestTarget();
        Resources.loadSprite(spriteSetId, (Sprite) null);
        Sprite.releaseAll();
        TileMap.resetTiles();
        checkLevelTimer();
    }

    public static final void updateCountdown() {
        elapsedTime = System.currentTimeMillis() - lastLoadMillis;
        energy -= GameSystem.fixedToInt(GameSystem.fixedMultiply(frameCounter, angleBias));

        if (energy < 0) {
            menuType = 0;
            // The finished pause is moved into pausedDuration and elapsedTime is cleared at the
            // same moment. If they were not updated together, paintTimer would count that pause
            // twice or not at all.
            pausedDuration = pausedDuration + System.currentTimeMillis() - lastLoadMillis;
            elapsedTime = 0L;
        }
    }

    public static final void togglePause() {
        // Leaving the pause menu goes through the countdown (menuType 2), not straight back to
        // play. hasTarget holds the menu open.
        if (menuType == 1 && !hasTarget) {
            System.out.println("handlePauseKeyPressed():PAUSEMODE_UNPAUSE");
            menuType = 2;
        } else if (menuType == 0) {
            System.out.println("handlePauseKeyPressed():PAUSEMODE_PAUSED");
            menuType = 1;
            menuMode = 0;
            dragDelta = 64;
            menuCursor = 0;
            energy = 0;
            healthValue = 999;
            scrollY = 71;
            menuPhase = 0;
            buildObjectiveText();
            // Stamps the start of this pause. updateRunning and updateCountdown measure
            // elapsedTime from it.
            lastLoadMillis = System.currentTimeMillis();
        }

        // Cleared on every call, so a pending hasTarget triggers at most one menu opening.
        hasTarget = false;
    }

    /**
     * Scans pairTable as interleaved key/value shorts, so its length must be even. The first
     * matching key wins, and 0 is returned when no key matches, which looks the same as a stored
     * value of 0.
     */
    public static final short lookupPair(short key) {
        int len = pairTable.length;
        for (int i = 0; i < len; i += 2) {
            if (pairTable[i] == key) {
                return pairTable[i + 1];
            }
        }
        return 0;
    }

    public static final void loadHud() {
        // Images already loaded are kept, so calling this again only resets the panel state.
        // unloadHud drops them.
        if (energyBarImage == null) {
            energyBarImage = GameSystem.loadImageWithPalette("energyBar.png", 0);
        }

        if (frameImage == null) {
            frameImage = GameSystem.loadImageWithPalette("noLives.png", 0);
        }

        // Both panel states start nonzero, so the energy bar and coin box show as soon as play
        // begins. barrierStart and energyTarget start at the full scale of 600.
        energyState = 2;
        energyY = 5;
        energyHold = 30;
        barrierStart = 600;
        energyTarget = 600;
        barWidth = 0;
        buttonWidth = 2;
        coinOffset = 5;
        coinHold = 30;
        coinStep = 0;
        coinPrev = 5;
        coinDisplay = 5;
    }

    public static final void unloadHud() {
        energyBarImage = null;
        frameImage = null;
    }

    public static final void paintHud(Graphics g) {
        // Panel animations only advance while not in the pause menu (menuType 1), but panels
        // already shown are still drawn.
        if (menuType != 1) {
            if (buttonWidth == 0) {
                if (stage != coinPrev) {
                    buttonWidth = 1;
                    coinDisplay = coinPrev;
                    coinOffset = -20;
                }
            } else {
                updateShakeAnimation();
            }
        }

        if (buttonWidth != 0) {
            paintCoins(g);
        }

        GameSystem.drawNumber(g, 118, 7, score, true);

        if (player != null) {
            if (menuType != 1) {
                if (energyState == 0) {
                    if (player.health != barrierStart) {
                        energyState = 1;
                        energyTarget = barrierStart;
                        energyY = -20;
                        // barX is one twelfth of the gap. Example: target 600 and health 480 give
                        // 10.
                        barX = (energyTarget - player.health) / 12;
                    }
                } else {
                    updateSwayAnimation();
                }
            }

            if (energyState != 0) {
                paintEnergyBar(g);
            }
        }

        if (menuType != 1 && hasFleetBar) {
            if (barWidth == 0) {
                if (barrierHealth != barrierMax) {
                    barWidth = 1;
                    livesTarget = barrierMax;
                    barHeight = -30;
                    // livesStep is one twelfth of the gap between the old and new barrier values.
                    // Integer division makes it 0 for gaps under 12.
                    livesStep = (livesTarget - barrierHealth) / 12;
                }
            } else {
                updatePulseAnimation();
            }
        }

        if (barWidth != 0) {
            paintLivesBar(g);
        }

        if (hasTimer && compassVisible) {
            paintCompass(g);
        }

        if (hasArrows && energyState == 0) {
            GameView.resetClip(g);
            g.drawImage(bannerImage, 15, 12, Graphics.HCENTER | Graphics.VCENTER);
            GameSystem.drawNumber(g, 33, 7, rowHeights[0] - colWidths[0], false);
        }

        // The countdown is hidden while the energy bar or the coin box is on screen, because they
        // would overlap it.
        boolean inView = energyState == 0 && buttonWidth == 0;

        if (hasCountdown && inView) {
            paintTimer(g);
        }

        // These copies must stay after the checks above. They are the previous values against
        // which the next frame spots a change in health, barrierHealth or stage.
        if (player != null) {
            barrierStart = player.health;
        }
        barrierMax = barrierHealth;
        coinPrev = stage;
    }

    public static final void paintLivesBar(Graphics g) {
        // Same two-half drawing as paintEnergyBar, scaled by fleetBarMax, which must not be 0.
        // barHeight is used as the x position here.
        int width = fleetBarImage.getWidth() * livesTarget / fleetBarMax;

        // filled part from the upper half of the image, empty part from the lower half
        g.setClip(barHeight, 25, width, fleetBarImage.getHeight() >> 1);
        g.drawImage(fleetBarImage, barHeight, 25, Graphics.LEFT | Graphics.TOP);

        g.setClip(barHeight + width, 25, fleetBarImage.getWidth() - width, fleetBarImage.getHeight() >> 1);
        g.drawImage(fleetBarImage, barHeight, 25 - (fleetBarImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
    }

    public static final void paintEnergyBar(Graphics g) {
        // 600 is the full scale, matching the 600 set in loadHud. Example: a 60 px wide image at
        // energyTarget 300 fills 30 px.
        int width = energyBarImage.getWidth() * energyTarget / 600;

        // The image stacks a full bar over an empty bar. The first clip shows the top half up to
        // width; the second draws the image half a height higher, so the bottom half shows over
        // the rest.
        g.setClip(5, energyY, width, energyBarImage.getHeight() >> 1);
        g.drawImage(energyBarImage, 5, energyY, Graphics.LEFT | Graphics.TOP);

        g.setClip(5 + width, energyY, energyBarImage.getWidth() - width, energyBarImage.getHeight() >> 1);
        g.drawImage(energyBarImage, 5, energyY - (energyBarImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
    }

    public static final void paintCoins(Graphics g) {
        GameView.resetClip(g);
        g.drawImage(frameImage, 63, coinOffset, Graphics.LEFT | Graphics.TOP);
        GameSystem.drawNumber(g, 73, coinOffset + 2, coinDisplay, false);
    }

    public static final void paintCompass(Graphics g) {
        // The direction is rounded to one of eight 45° steps using tenths of a degree. Example:
        // 100° becomes 1000 + 225 = 1225, and 1225 / 450 = 2. 350° becomes 3725 / 450 = 8, which
        // wraps to 0 so it matches the 0° arrow.
        int realDegree = GameSystem.atan2Degrees(targetX - player.posX, targetY - player.posY);

        // round to one of eight directions in tenths of a degree
        int direction = realDegree * 10;
        direction += 225;
        direction = direction / 450;
        if (direction == 8) {
            direction = 0;
        }

        // arrowsImage is a grid of 16×16 cells, four per row, and the clip shows exactly one of
        // them. Direction 5 is row 1, column 1, so the image is drawn at (84, 5), putting that
        // cell in the clip at (100, 21).
        int row = direction / 4;
        int column = direction % 4;
        g.setClip(100, 21, 16, 16);
        g.drawImage(arrowsImage, 100 - column * 16, 5 - row * 16 + 16, Graphics.LEFT | Graphics.TOP);
    }

    public static final void paintTimer(Graphics g) {
        // elapsedTime (the pause in progress) and pausedDuration (finished pauses) are both
        // subtracted, so paused time never uses up timeLimit. Example: 90500 ms left is shown as 1
        // : 30.
        int timeLeft = (int)(timeLimit - (System.currentTimeMillis() - startTime - elapsedTime - pausedDuration));

        if (timeLeft < 0) {
            timeLeft = 0;
        }

        int minutes = timeLeft / 60000;
        int seconds = timeLeft % 60000 / 1000;
        String text = ":";

        // blink during the last ten seconds
        if (timeLeft > 10000 || frameTick % 30 > 15) {
            GameSystem.drawNumber(g, 2, 25, minutes, false);
            GameView.resetClip(g);
            GameSystem.font.drawAligned(g, text, 9, 19, (byte)4);

            // Seconds under 10 are drawn as a separate 0 followed by the digit, so the field
            // always has two digits.
            if (seconds < 10) {
                GameSystem.drawNumber(g, 15, 25, 0, false);
                GameSystem.drawNumber(g, 22, 25, seconds, false);
                return;
            }
            GameSystem.drawNumber(g, 15, 25, seconds, false);
        }
    }
}
