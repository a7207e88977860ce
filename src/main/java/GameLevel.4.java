import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
   public static int levelIndex;
   public static int stage;
   public static boolean paused;
   public static short cursorX;
   public static short bulletDamage;
   public static short actionBits;
   public static short bombRadius;
   public static int angleBias;
   public static int fontSize;
   public static int menuMode;
   public static int markerX;
   public static int dragDelta;
   public static int bonusCount;
   public static int energy;
   public static int comboCount;
   public static int bgmIndex;
   public static boolean isMusicOn;
   public static boolean isGameOver;
   public static String titleText;
   public static String bodyText;
   public static int screenMode;
   public static int menuSelect;
   public static int levelMode;
   public static int healthValue;
   public static int cursorRow;
   public static boolean hitFlag;
   public static boolean downArrowEnabled;
   public static boolean isOverlay;
   public static int currentStop;
   public static int dragMinIndex;
   public static int dragMaxIndex;
   public static int slideOffset;
   public static int menuY;
   public static int columnOffset;
   public static boolean extraFlag;
   public static int animFrame;
   public static int animSpeed;
   public static String levelTitle;
   public static char currentLetter;
   public static int letterOffset;
   public static StringBuffer nameBuffer;
   public static char countdownChar;
   public static int countdownPercent;
   public static int arrowAngleA;
   public static int arrowAngleB;
   public static int arrowAngleC;
   public static boolean continuePrompt;
   public static String confirmText;
   public static String[] lines;
   public static int dialogTimeout;

   // Glowing red bar that bounces between minVal and maxVal; colorFlag selects which stored bar state is used.
   public static final void drawSlider(Graphics g, int color, int minVal, int maxVal, int posX, int bottomY, int baseSpeed, int colorFlag) {
      int minF = GameSystem.intToFixed(minVal);
      int maxF = GameSystem.intToFixed(maxVal);
      // Speed is baseSpeed scaled by the fixed-point angleBias. comboCount and bgmIndex hold
      // fixed-point positions, and isMusicOn and isGameOver hold the matching directions.
      int speed = GameSystem.fixedMultiply(GameSystem.intToFixed(baseSpeed), angleBias);
      boolean rising = true;
      int valF;
      if(colorFlag != 0) {
         rising = isGameOver;
         valF = bgmIndex;
      } else {
         rising = isMusicOn;
         valF = comboCount;
      }

      // Clamp first, so a stored value outside a changed range snaps to the nearest bound and
      // heads back inward.
      if(valF < minF) {
         valF = minF;
         rising = false;
      }

      if(valF > maxF) {
         valF = maxF;
         rising = true;
      }

      int position = GameSystem.fixedToInt(valF);
      g.setColor(color, 0, 0);
      // position is the x coordinate, posX is used as y and bottomY as the height.
      g.fillRect(position, posX, 2, bottomY);

      // Nine 2-px strips on each side fade the color by tenths. With color 255, strip 1 is 229 and
      // strip 9 is 25, so the glow reaches 18 px either way.
      for(int nextVal = 1; nextVal < 10; ++nextVal) {
         g.setColor(color *(10 - nextVal) / 10, 0, 0);
         g.fillRect(position - nextVal * 2, posX, 2, bottomY);
         g.fillRect(position + nextVal * 2, posX, 2, bottomY);
      }

      // When rising is false the value grows by speed, and when true it shrinks. The flag flips
      // once a bound is reached, so the bar bounces between minF and maxF.
      if(!rising) {
         valF += speed;
         if(valF >= maxF) {
            rising = true;
         }
      } else {
         valF -= speed;
         if(valF <= minF) {
            rising = false;
         }
      }

      // Only flags 0 and 1 store the updated state. Any other nonzero flag reads the second bar's
      // state on every call but never writes it back, so that bar stays still.
      if(colorFlag == 0) {
         isMusicOn = rising;
         comboCount = valF;
      } else if(colorFlag == 1) {
         isGameOver = rising;
         bgmIndex = valF;
      }

   }

   public static final void drawBlinkArrowsH(Graphics g, int offset, int startX, int centerY) {
      int amplitude = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(arrowAngleA), GameSystem.intToFixed(4)));
      // Each arrow keeps its own angle, advanced by 10 scaled by angleBias and wrapped at 360, so
      // the arrows bob independently within about 4 px.
      arrowAngleA += GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), angleBias));
      arrowAngleA %= 360;
      g.setColor(16711680);
      // The two arrows move in opposite directions, so the gap between them pulses.
      g.fillRect(offset - startX - 3 + amplitude, centerY + 2, 5, 2);
      g.fillRect(offset + startX - amplitude, centerY + 2, 5, 2);
   }

   public static final void drawScrollArrowDown(Graphics g, int offset, int startY, int centerX) {
      int amplitude = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(arrowAngleB), GameSystem.intToFixed(4)));
      arrowAngleB += GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), angleBias));
      arrowAngleB %= 360;
      // The last argument goes on to drawPattern, and callers pass a color in it.
      drawPattern(g, 1, 8, offset, startY + amplitude + 7, centerX);
   }

   public static final void drawScrollArrowUp(Graphics g, int offset, int startY, int centerX) {
      int amplitude = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(arrowAngleC), GameSystem.intToFixed(4)));
      arrowAngleC += GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), angleBias));
      arrowAngleC %= 360;
      drawPattern(g, 0, 8, offset, startY + amplitude, centerX);
   }

   public static final void drawMessageBox(Graphics g) {
      // energy is a percentage that scales the box about (64,64). At 100 it is 126x126 at (1,1),
      // and at 50 it is 63x63 at (33,33).
      int boxW = 126 * energy / 100;
      int boxH = 126 * energy / 100;
      int boxX = 64 - 63 * energy / 100;
      int boxY = 64 - 63 * energy / 100;
      GameView.resetClip(g);
      g.setColor(0);
      g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
      g.setColor(16777215);
      g.drawRoundRect(boxX, boxY, boxW, boxH, 10, 10);
      g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
      GameSystem.font.drawWrapped(g, titleText, 64, 3, 0, 128, (byte)1);
      // The body scrolls inside y 71..106, and cursorRow is its top, where 71 means unscrolled.
      g.clipRect(0, 71, 128, 35);
      healthValue = GameSystem.font.drawWrapped(g, bodyText, 64, cursorRow, 61, 116, (byte)1);
      // Restore the box clip, because clipRect above narrowed it to the body band.
      g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
      if(cursorRow != 71) {
         drawScrollArrowUp(g, 64, 61, isOverlay?16777215:16711680);
      }

      // The down arrow shows while the value returned for the body passes the band bottom at 106.
      if(healthValue > 106) {
         drawScrollArrowDown(g, 64, 119, downArrowEnabled?16777215:16711680);
      }

      // A side arrow turns white only when dragDelta points its way and bonusCount is not -1.
      drawPattern(g, 2, 6, 14, 27, dragDelta > 0 && bonusCount != -1?16777215:16711680);
      drawPattern(g, 3, 6, 114, 27, dragDelta < 0 && bonusCount != -1?16777215:16711680);
      g.clipRect(19, 19, 90, 45);
      // Each label is drawn at markerX, so it slides with the marker. An unknown menuMode draws no
      // label.
      switch(menuMode) {
      case 0:
         GameSystem.font.drawWrapped(g, GameSystem.textStrings[262], markerX, 25, 0, 128, (byte)1);
         break;
      case 1:
         GameSystem.font.drawWrapped(g, GameSystem.textStrings[36], markerX, 25, 0, 128, (byte)1);
         break;
      case 2:
         if(GameSystem.soundEnabled) {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[13] + "|" + GameSystem.textStrings[11] + "|", markerX, 25, 0, 128, (byte)1);
         } else {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[13] + "|" + GameSystem.textStrings[12] + "|", markerX, 25, 0, 128, (byte)1);
         }

         drawBlinkArrowsH(g, markerX, 18, 43);
         break;
      case 3:
         if(GameSystem.vibrationEnabled) {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[14] + "|" + GameSystem.textStrings[11] + "|", markerX, 25, 0, 128, (byte)1);
         } else {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[14] + "|" + GameSystem.textStrings[12] + "|", markerX, 25, 0, 128, (byte)1);
         }

         drawBlinkArrowsH(g, markerX, 18, 40);
         break;
      case 4:
         GameSystem.font.drawAligned(g, GameSystem.textStrings[37], markerX, 25, (byte)1);
         break;
      default:
         break;
      }

      GameView.resetClip(g);
   }

   public static final void drawNameEntryScreen(Graphics g) {
      int radiusX = GameSystem.intToFixed(50);
      int radiusY = GameSystem.intToFixed(45);
      char letter = currentLetter;
      int angleEnd = GameSystem.intToFixed(360);
      // 26 letters share the full circle, about 13.8 degrees each.
      int angleStep = GameSystem.fixedDivide(GameSystem.intToFixed(360), GameSystem.intToFixed(26));
      GameView.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      GameView.setInsetClip(g);
      int centerX = 64;
      int centerY = 60;
      drawGradient(g, 0, 0, 70, 0, 0, 255);
      GameSystem.font.drawWrapped(g, "登记", 2, 2, 0, 128, (byte)4);
      // With an empty name only the right soft key is shown.
      if(nameBuffer.length() > 0) {
         GameSystem.font.drawAligned(g, GameSystem.textStrings[43], 5, '\u0080' - TextRenderer.fontHeight - 2, (byte)4);
         GameSystem.font.drawAligned(g, GameSystem.textStrings[42], '{', '\u0080' - TextRenderer.fontHeight - 2, (byte)2);
      } else {
         GameSystem.font.drawAligned(g, GameSystem.textStrings[15], '{', '\u0080' - TextRenderer.fontHeight - 2, (byte)2);
      }

      GameView.setInsetClip(g);
      g.setColor(16777215);
      g.drawRect(centerX - 3, centerY - 49, 11, 15);
      String nameText = nameBuffer.toString();
      GameSystem.font.drawAligned(g, nameText, 64, 60, (byte)1);
      drawBlinkArrowsH(g, 64, (GameSystem.font.getStringWidth(nameText) >> 1) + 8, centerY + 2);
      int curAngle = letterOffset;

      // Letters A..Z laid out on an ellipse around the entered name
      for(int i = 0; i < 26; ++i) {
         int angle = GameSystem.fixedToInt(curAngle);
         int arcX = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(angle), radiusX));
         // Negated cosine puts angle 0 at the top. Its letter lands at y 10, inside the frame
         // drawn at (61,11).
         int arcY = GameSystem.fixedToInt(GameSystem.fixedMultiply(-GameSystem.cosFixed(angle), radiusY));
         String letterStr = String.valueOf(letter);
         GameSystem.font.drawString(g, letterStr, centerX + arcX, 60 + arcY - 5);
         // Letters wrap from Z (90) back to A (65).
         if(++letter > 90) {
            letter = 65;
         }

         // Keep the angle within 0..360 for the next letter.
         if((curAngle += angleStep) > angleEnd) {
            curAngle -= angleEnd;
         }
      }

      // Chosen letter flying towards the end of the name
      if(countdownPercent != 0) {
         centerX += GameSystem.font.getStringWidth(nameBuffer.toString()) >> 1;
         // countdownPercent moves the letter from (60,9) to the end of the name at y 60. With a
         // 20-px name and 50 percent it is drawn at (67,34).
         int flyX = (centerX - 60) * countdownPercent / 100 + 60;
         int flyY = 51 * countdownPercent / 100 + 9;
         GameSystem.font.drawString(g, String.valueOf(countdownChar), flyX, flyY);
      }

   }

   // Vertical color gradient from (startRed, startGreen, startBlue) to (endRed, endGreen, endBlue)
   public static final void drawGradient(Graphics g, int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue) {
      for(int i = 0; i < 128; ++i) {
         // The gradient never quite reaches the end color. For blue 70 to 255, the last line (i =
         // 127) gets 253.
         g.setColor((endRed - startRed) * i / 128 + startRed, (endGreen - startGreen) * i / 128 + startGreen, (endBlue - startBlue) * i / 128 + startBlue);
         g.drawLine(0, i, 128, i);
      }

   }

   public static final void drawSmsStatus(Graphics g) {
      int W = 128;
      int H = 128;
      if(SmsStatus.status == 1) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         // Anchor 1|32 is HCENTER|BOTTOM, so the message is centred on the screen.
         g.drawString("短信发送中...", W >> 1, H >> 1, 1 | 32);
      } else if(SmsStatus.status == 2) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         g.drawString("短信发送成功.", W >> 1, H >> 1, 1 | 32);
      } else if(SmsStatus.status == 3) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         g.drawString("短信发送失败.", W >> 1, H >> 1, 1 | 32);
      } else if(continuePrompt) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         int clipHeight = 108;
         g.setClip(0, 0, W, clipHeight);
         String[] wrapped = wrapText("想要继续挑战吗？后面的关卡更精彩，它将带给您无穷的快乐，试试吧！关卡开启2元！", Font.getDefaultFont(), 88);

         for(int i = 0; i < wrapped.length; ++i) {
            g.drawString(wrapped[i], W >> 1, dialogTimeout + i * 20, 1 | 16);
         }

         try {
            // The sleep paces the scroll and blocks each draw for 100 ms.
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         // Scroll the text upwards and restart once it has left the screen
         dialogTimeout -= 3;
         // dialogTimeout is the first line's y. It drops 3 px per draw and restarts at the clip
         // bottom (108) once every 20-px line is above the top. With 4 lines that happens below
         // -80.
         if(dialogTimeout < 0 - wrapped.length * 20) {
            dialogTimeout = clipHeight;
         }

         g.setClip(0, 0, W, H);
         g.drawString("关卡开启", 2, H - 2, 32 | 4);
         g.drawString("返回 ", W - 2, H - 2, 32 | 8);

      } else {
         GameView.setFullClip(g);
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         if(GameView.setInsetClip(g)) {
            drawGradient(g, 0, 0, 70, 0, 0, 255);
            GameSystem.font.drawAligned(g, GameSystem.textStrings[25], W >> 1, 10, (byte)1);
            // The left arrow is hidden at stop 1 and the right arrow from stop 10 on. Stops 1..10
            // read texts 151..160.
            if(currentStop != 1) {
               drawPattern(g, 2, 6, 10, 50, dragMaxIndex > 0 && dragMinIndex != -1?16777215:16711680);
            }

            if(currentStop < 10) {
               drawPattern(g, 3, 6, 112, 50, dragMaxIndex < 0 && dragMinIndex != -1?16777215:16711680);
            }

            GameSystem.font.drawWrapped(g, GameSystem.textStrings[150 + currentStop], slideOffset, 45, 0, 128, (byte)1);
            if(levelMode == 5 || levelMode == 8) {
               GameSystem.font.drawAligned(g, confirmText, 5, '\u0080' - TextRenderer.fontHeight - 2, (byte)4);
               GameSystem.font.drawAligned(g, GameSystem.textStrings[15], '{', '\u0080' - TextRenderer.fontHeight - 2, (byte)2);
            }

         }
      }
   }

   public static final void drawStageResultScreen(Graphics g) {
      String result = null;
      GameView.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      GameView.setInsetClip(g);
      boolean isBonusLevel = false;
      // isBonusLevel(levelIndex) is a method call, so it reaches the static method even though a
      // local boolean of the same name is declared just above.
      if(isBonusLevel(levelIndex)) {
         drawSlider(g, 255, 0, 128, 0, 128, 6, 0);
         isBonusLevel = true;
      } else {
         drawGradient(g, 0, 0, 70, 0, 0, 255);
      }

      // Only screen modes 1 to 3 draw text. Other modes leave just the background.
      switch(screenMode) {
      case 1:
      case 2:
      case 3:
         GameSystem.font.drawAligned(g, confirmText, 5, '\u0080' - TextRenderer.fontHeight - 2, (byte)4);
         // Level 10 shows one fixed text and skips the summary and percentages.
         if(levelIndex == 10) {
            result = GameSystem.textStrings[205];
         } else {
            GameSystem.font.drawAligned(g, GameSystem.textStrings[196], 64, 10, (byte)1);
            String summary = levelIndex == 20? GameSystem.textStrings[199] : (isBonusLevel? GameSystem.textStrings[198] : GameSystem.textStrings[197]);
            if(extraFlag) {
               summary = summary + GameSystem.textStrings[201];
            }

            if(!GameSystem.unlockFlagM && GameSystem.unlockFlagK) {
               summary = summary + GameSystem.textStrings[200];
            }

            result = summary + GameSystem.textStrings[207] + GameSystem.textStrings[258] + "|" + GameSystem.textStrings[208];
            switch(levelIndex) {
            case 0:
            case 7:
            case 10:
            case 12:
            case 13:
            case 18:
            case 21:
               result = result + GameSystem.textStrings[256];
               break;
            default:
               if(GameSystem.unlockedLevels[levelIndex]) {
                  result = result + GameSystem.textStrings[258];
               } else {
                  result = result + GameSystem.textStrings[257];
               }
            }

            switch(levelIndex) {
            case 1:
            case 3:
            case 5:
            case 12:
            case 17:
            case 18:
            case 20:
            case 21:
               int percent = 100;
               if(actionBits != 0) {
                  // A zero total shows 100 percent instead of dividing by zero. Integer division
                  // truncates, so 2 of 3 gives 66.
                  percent = bombRadius * 100 / actionBits;
               }

               String suffix = levelIndex == 21?GameSystem.textStrings[203]:GameSystem.textStrings[202];
               result = result + "||" + String.valueOf(percent) + suffix;
               percent = 100;
               if(cursorX != 0) {
                  percent = bulletDamage * 100 / cursorX;
               }

               result = result + "|" + String.valueOf(percent) + GameSystem.textStrings[204];
            default:
            }
         }

         // The result is clipped to two lines of the default font starting at y 50. menuY scrolls
         // it, and 50 means the top.
         g.clipRect(0, 50, 128, Font.getDefaultFont().getHeight() * 2);
         // The text is rewrapped on every draw and kept in lines for the scroll checks.
         lines = wrapText(result, Font.getDefaultFont(), 128);
         g.setFont(Font.getDefaultFont());

         for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 64, menuY + i * Font.getDefaultFont().getHeight(), 1 | 16);
         }

         GameView.setInsetClip(g);
         if(menuY != 50) {
            drawScrollArrowUp(g, 64, 37, isOverlay?16777215:16711680);
         }

         if(columnOffset > 73 && menuY + (lines.length - 1) * Font.getDefaultFont().getHeight() > 50) {
            drawScrollArrowDown(g, 64, 86, downArrowEnabled?16777215:16711680);
         }

         return;
      default:
      }
   }

   public static final void drawStageStatusScreen(Graphics g) {
      String headerText = null;
      GameView.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      GameView.setInsetClip(g);
      boolean isBonusLevel = false;
      if(isBonusLevel(levelIndex)) {
         drawSlider(g, 255, 0, 128, 0, 128, 6, 0);
         isBonusLevel = true;
      } else {
         drawGradient(g, 0, 0, 70, 0, 0, 255);
      }

      // Mode 3 draws no text here, unlike the result screen.
      switch(screenMode) {
      case 1:
      case 2:
      case 4:
         if(levelIndex == 0) {
            headerText = GameSystem.textStrings[27];
         } else if(isBonusLevel) {
            // Bonus headers count from level 21, so level 21 shows 1.
            headerText = GameSystem.textStrings[29] + (levelIndex - 20);
         } else {
            headerText = GameSystem.textStrings[28] + levelIndex;
         }

         GameSystem.font.drawWrapped(g, headerText, 64, 10, 0, 128, (byte)1);
         GameSystem.font.drawWrapped(g, GameSystem.textStrings[23], 64, 93, 0, 128, (byte)1);
         if(hitFlag) {
            GameSystem.font.drawAligned(g, GameSystem.textStrings[15], '{', '\u0080' - TextRenderer.fontHeight - 2, (byte)2);
         }

         GameSystem.font.drawAligned(g, confirmText, 5, '\u0080' - TextRenderer.fontHeight - 2, (byte)4);
         g.clipRect(0, 50, 128, 31);
         // animFrame is the title's scroll y, where 50 means the top. The returned value decides
         // the down arrow.
         animSpeed = GameSystem.font.drawWrapped(g, levelTitle, 64, animFrame, 40, 83, (byte)1);
         GameView.setInsetClip(g);
         if(animFrame != 50) {
            drawScrollArrowUp(g, 64, 37, isOverlay?16777215:16711680);
         }

         if(animSpeed > 73) {
            drawScrollArrowDown(g, 64, 86, downArrowEnabled?16777215:16711680);
         }
      default:
      }
   }
}
