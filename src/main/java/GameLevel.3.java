import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {

  // ==================== Field declarations (types only) ====================
  public static int levelIndex;              public static int stage;
  public static long timeLimit;              public static boolean paused;
  public static short bulletDamage;          public static short actionBits;
  public static short bombRadius;            public static int enemyCount;
  public static int bulletCount2;            public static int angleBias;
  public static int fontSize;       public static int frameCounter;
  public static int displayedProgress;       public static int fadeLevel;
  public static String titleText;          public static int popupMode;
  public static int menuSelect;    public static int stateFlags;  public static int menuType;
  public static Random random;
  public static int frameTick; public static Image loadingImage;
  public static int dialogIndex;       
  public static int dialogTimer;  public static int effect1VelX;
  public static int effect1VelY;   public static int effect1StartTick;
  public static int effect1Value;   public static int effect2X;
  public static int effect2Y;    public static int bestScore;
  public static int effect2VelY;   public static int ammo;
  public static int coinCount;   public static int effect3X;
  public static int effect3Y;   public static int effect3VelX;
  public static int comboCount2;   public static int effect3StartTick;
  public static int bulletCount;
  public static int cycleLength;
  public static short[] bonusTable;
  public static Image buttonImage;
  private static short[] sparkX;      private static short[] sparkY;     private static boolean[] sparkActive;

  private static int[] particleX;     private static int[] particleY;
  private static byte[] particleSpeed;                  private static boolean[] particleActive;
  private static boolean particlesInitialized;
  public static int helpItem;
  public static boolean helpShowDetail;  public static int dialogTimeout;
  public static boolean confirmEnabled;          public static int cameraX;
  public static int cameraY;
  // ==================== Main Rendering Dispatcher ====================

  /** Top-level paint dispatcher: routes paintScreen call to the correct
   *  state-specific drawing function based on s_paintState. */
  public static final void paintScreen(Graphics g) {
    if (menuSelect != 10) System.out.println("s_paintState="+menuSelect);
    switch (menuSelect) {

      case 0: // Title screen
      case 13: {
        // The image loads once. If loading fails, buttonImage stays null and loading is retried on
        // the next paint.
        if(buttonImage==null){
            try { buttonImage=Image.createImage("/title.png");}
                    catch(Exception e){e.printStackTrace();}
        }

        GameView.setFullClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
		// Anchor 17 is HCENTER | TOP.
		g.drawImage(buttonImage,64,2,17);
        // fadeLevel must be non-zero or this division throws. displayedProgress climbs 25 per
        // paint and is clamped at targetY, e.g. frameCounter 50 and fadeLevel 100 give a target of
        // 85 + 85 = 170.
        int targetY= (frameCounter * 170 / fadeLevel)+85;
        if (displayedProgress < targetY) {
          displayedProgress += 25;
          if (displayedProgress > targetY) displayedProgress = targetY;
        }

        GameSystem.font.drawAligned(g,GameSystem.textStrings[0], 64, 64, (byte) 1);

        if (menuSelect == 13) {
          GameSystem.font.drawWrapped(g,titleText, 64,64 + TextRenderer.fontHeight + 10, 0, 128,(byte) 1);
         }
        break;
      }

      case 1:
      case 2:
      case 3:
      case 12:
        GameView.setFullClip(g);
		g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        // Anchor 3 is HCENTER | VCENTER.
        g.drawImage(loadingImage, 64, 64,3); break;

      case 4:
        GameView.setFullClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        GameSystem.font.drawAligned(g,GameSystem.textStrings[1], 64, 64, (byte) 1);
        // Softkeys
         GameSystem.font.drawAligned(g, GameSystem.textStrings[34], 5, 128 - TextRenderer.fontHeight - 2, (byte) 4);
        GameSystem.font.drawAligned(g, GameSystem.textStrings[35], 123,  128 - TextRenderer.fontHeight - 2, (byte) 2);
        break;

      case 5: paintMenu(g); break;
      case 6: drawNameEntryScreen(g); break;
      case 7: drawSmsStatus(g); break;
      case 8: drawStageStatusScreen(g); break;
      case 9: drawStageResultScreen(g); break;

      case 10: { /* In-game loop */
        // SMS sending status
        if(SmsStatus.status==1){
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          g.drawString("短信发送中...",64, 64, Graphics.HCENTER | Graphics.BOTTOM);
          return;
        }else if(SmsStatus.status==2){
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          g.drawString("短信发送成功.",64, 64, Graphics.HCENTER | Graphics.BOTTOM);
          return;
        }else if(SmsStatus.status==3){
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          g.drawString("短信发送失败.",64, 64, Graphics.HCENTER | Graphics.BOTTOM);
          return;
        }

        // Check if player died (menuType==7 means death)
        if (menuType == 7) {
          // Death screen
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          String contex = "真可惜，您死亡了，但没关系，您可以选择复活继续游戏，复活2元。";
          // The clip stops at 108 so the scrolling text stays out of the softkey row.
          g.setClip(0,0,128,108);
          String [] contexs = wrapText(contex,Font.getDefaultFont(),88);
          for(int i=0;i<contexs.length;i++){
              g.drawString(contexs[i], 64, i * 20 + dialogTimeout, Graphics.HCENTER | Graphics.TOP);
          }
          try{
            // The sleep slows the scroll to 3 px per paint at about 10 paints per second, and it
            // blocks the painting thread.
            Thread.sleep(100);
          }catch(Exception e){}
          dialogTimeout -= 3;
          // The text wraps back to the clip bottom once its last line has scrolled above the top,
          // e.g. 5 lines reset below -100.
          if ( dialogTimeout < 0-contexs.length*20) {
              dialogTimeout = 108;
          }

          g.setClip(0,0,128,128);
          g.drawString("复活", 2,126, Graphics.LEFT|Graphics.BOTTOM);
          g.drawString("返回 ", 126,126, Graphics.RIGHT|Graphics.BOTTOM);
          return;
        }

        // Check if in shop
        if (menuType == 6) {

          if(!helpShowDetail){

              g.setClip(0,0,128,128);

              // Draw background
              g.setColor(0x000000);
              g.fillRect(0, 0, 128, 128);
              g.setColor(0,255,0);
              final int lineHeight = Font.getDefaultFont().getHeight()+2;

              // Centers a block seven line heights tall, and the six items use its first six rows.
              // With lineHeight 14 this is (128 - 98) / 2 = 15.
              int hlineTop = (128-lineHeight*7)/2;
              g.drawString("1.购买火力",64,hlineTop,Graphics.HCENTER|Graphics.TOP);
              g.drawString("2.购买炸弹",64,hlineTop+lineHeight,Graphics.HCENTER|Graphics.TOP);
              g.drawString("3.增加飞行速度",64,hlineTop+lineHeight*2,Graphics.HCENTER|Graphics.TOP);
              g.drawString("4.增加关卡时间",64,hlineTop+lineHeight*3,Graphics.HCENTER|Graphics.TOP);
              g.drawString("5.一键过关",64,hlineTop+lineHeight*4,Graphics.HCENTER|Graphics.TOP);
              g.drawString("6.增加生命",64,hlineTop+lineHeight*5,Graphics.HCENTER|Graphics.TOP);

              g.drawString("确定", 2,126, Graphics.LEFT|Graphics.BOTTOM);
              g.drawString("返回 ", 126,126, Graphics.RIGHT|Graphics.BOTTOM);
              // Draw selection cursor
              g.setColor(0xFF0000);
              int start = 0;
              // Items 3 and 4 have longer labels, so their cursor sits 8 px left of the wider
              // centered text.
              if(helpItem==3||helpItem==4){
                  start = (128-Font.getDefaultFont().stringWidth("3.增加飞行速度"))/2-8;
              }else{
                  start = (128-Font.getDefaultFont().stringWidth("1.购买火力"))/2-8;
              }
              int top = hlineTop + (Font.getDefaultFont().getHeight() - 5) / 2;
              // helpItem is 1-based, so item 1 uses the first row.
              top += lineHeight * (helpItem-1);
              g.fillTriangle(start, top, start, top+5, start+5, top+2);
          }else{

              g.setColor(0x000000);
              g.fillRect(0, 0, 128, 128);
              g.setColor(0,255,0);
              g.setClip(0,0,128,108);
              String contex = null;
              if(helpItem==1){
                  contex = "火力太弱了？您可以选择直接购买火力哦，让您轻松的消灭敌人，试试吧！增强火力只在本关有效，2元！";
              }else if(helpItem==2){
                  contex = "敌人太难打了？武器弹药又不够了？购买超级炸弹吧，威力无穷，瞬间消灭敌人，试试吧！炸弹数量增加5，只在第2、4、5、9关当关有效，2元。";
              }else if(helpItem==3){
                  contex = "“毒蛇”飞得太慢了，试试增加飞行速度吧，让您瞬间摆脱敌人，继续在蓝天翱翔，游刃有余，增加飞行速度，只在第2、4、9关当关有效,2元。";
              }else if(helpItem==4){
                  contex = "时间好紧张啊，总是没有充足的时间完成任务，试试增加关卡时间吧，您将会有充足的时间去完成任务，消灭敌人哦，增加时间30秒，只在第2、4、6、8、9关当关有效，2元。";
              }else if(helpItem==5){
                  contex = "游戏太难了？您可以选择直接过关哦，更多的乐趣都隐藏在后面的关卡中哦，试试吧！只在第1、2、3、4、5、6、7、8、9关当关有效，2元！";
              }else if(helpItem==6){
                  contex = "生命数用光了？？？不能继续游戏了？？试试增加生命吧，让您瞬间增加3个生命数量，继续流畅的进行游戏，增加生命数量3，2元！";
              }

              // helpItem must be 1 to 6; otherwise contex stays null.
              String [] contexs = wrapText(contex,Font.getDefaultFont(),88);
              for(int i=0;i<contexs.length;i++){
                  g.drawString(contexs[i], 64, i * 20 + dialogTimeout, Graphics.HCENTER | Graphics.TOP);
              }
              try{
                Thread.sleep(100);
              }catch(Exception e){}
              dialogTimeout -= 3;
              if ( dialogTimeout < 0-contexs.length*20) {
                  dialogTimeout = 108;
              }

              // Offer confirm only where the item applies to the current level
              switch(helpItem){
                case 1:
                    confirmEnabled = true;
                    break;
                case 2:
                    if(levelIndex==2||levelIndex==4||levelIndex==5||levelIndex==9) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 3:
                    if(levelIndex==2||levelIndex==4||levelIndex==9) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 4:
                    if(levelIndex==2||levelIndex==4||levelIndex==6||levelIndex==8||levelIndex==9) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 5:
                    if(levelIndex<10) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 6:
                    confirmEnabled = true;
                    break;
             }

              g.setClip(0,0,128,128);
              if(confirmEnabled){
                  g.drawString("确定", 2,126, Graphics.LEFT|Graphics.BOTTOM);
              }
              g.drawString("返回 ", 126,126, Graphics.RIGHT|Graphics.BOTTOM);
          }
          return;
        }


        // Draw game elements in order
        GameSystem.drawEventQueues(g);
        // initSparks and initParticles set these bits. The free methods do not clear them, so
        // clear the bit before freeing, or the draw method reads null arrays.
        if ((stateFlags & 0x2000000) != 0) drawSparks(g);
        if ((stateFlags & 0x4000000) != 0) drawParticles(g);

        // Floating value popup
        int ammoPatternLen = GameSystem.fixedToInt(GameSystem.fixedDivide(cycleLength, angleBias));
        int ammoElapsed = frameTick - effect1StartTick;
        if (ammoElapsed < ammoPatternLen && frameTick > ammoPatternLen) {
          // Positions are fixed point. Each paint the popup moves by velocity / 100, then velocity
          // decays to 95%, e.g. 1000 moves 10 and becomes 950.
          dialogIndex += effect1VelX / 100;
          dialogTimer += effect1VelY / 100;
          effect1VelX = effect1VelX * 95 / 100;
          effect1VelY = effect1VelY * 95 / 100;
          int drawX = GameSystem.fixedToInt(dialogIndex - cameraX);
          int drawY = GameSystem.fixedToInt(dialogTimer - cameraY);
          GameView.resetClip(g);
          GameSystem.font.drawAligned(g, String.valueOf( effect1Value), drawX, drawY, (byte) 1);
        }

        // Floating "+" bonus popup
        int scoreElapsed = frameTick - ammo;

        // A coinCount of 0 suppresses a "+0" popup.
        if (scoreElapsed < ammoPatternLen && coinCount != 0 && frameTick > ammoPatternLen) {
          effect2X += bestScore / 100;
          effect2Y += effect2VelY / 100;
          bestScore = bestScore * 95 / 100;
          effect2VelY = effect2VelY * 95 / 100;
          int drawX = GameSystem.fixedToInt(effect2X - cameraX);
          int drawY = GameSystem.fixedToInt(effect2Y - cameraY);
          GameView.resetClip(g);

          GameSystem.font.drawAligned(g,"+"+ String.valueOf( coinCount), drawX, drawY, (byte) 1);
        }

        // Floating bonus text popup
        int goldElapsed = frameTick - effect3StartTick;
        if (goldElapsed < ammoPatternLen && frameTick > ammoPatternLen) {
          effect3X += effect3VelX / 100;
          effect3Y += comboCount2 / 100;
          effect3VelX = effect3VelX * 95 / 100;
          comboCount2 =  comboCount2* 95 / 100;
          int drawX = GameSystem.fixedToInt(effect3X - cameraX);
          int drawY = GameSystem.fixedToInt(effect3Y - cameraY);
          GameView.resetClip(g);

        // bulletCount must index bonusTable, and its entry must index textStrings.
        GameSystem.font.drawAligned(g, GameSystem.textStrings[bonusTable[bulletCount]], drawX, drawY, (byte) 1);
        }

        // Draw order sets layering: pattern, HUD, then paint, with the message box last on top.
        drawPattern(g);
        paintHud(g);

        paint(g);

        if ((menuType == 1) || (menuType == 2)) { drawMessageBox(g);  }
        break;
      }

      case 11: { // Popup dialog
        GameView.setFullClip(g);
        g.setColor(0x000000);
        // Dialog background
        g.fillRoundRect(4, 44, 120, 50, 10, 10);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(4, 44, 120, 50, 10, 10);
        if (popupMode == 1) {

          GameSystem.font.drawAligned(g, GameSystem.textStrings[38], 64, 54, (byte) 1);
          GameSystem.font.drawAligned(g, GameSystem.textStrings[39], 64, 74, (byte) 1);
        } else {

          GameSystem.font.drawAligned(g,GameSystem.textStrings[38], 64, 64, (byte) 1);
        }
        break;
      }

    }
  }

  // ==================== Sparkle effect ====================

  /** Initialize sparkle particle array (25 particles). */
  public static final void initSparks() {
    sparkX = new short[25];
    sparkY = new short[25];
    sparkActive = new boolean[25];
    for (int i = 0; i < 25; i++) sparkActive[i] = false;
    stateFlags |= 0x2000000;
  }

  /** Release sparkle particle arrays. */
  public static final void freeSparks() {
    sparkY = null; sparkX = null; sparkActive = null;
  }

  /** Update and draw sparkle particles. */
  public static final void drawSparks(Graphics g) {
    // New sparks spawn, and sparks move, only when menuType is 0; otherwise they stay frozen but
    // are still drawn.
    if (menuType == 0) spawnSpark();
    g.setColor(200, 200, 200);
    for (int j = 0; j < 25; j++) {
      if (sparkActive[j]) {
        if (menuType == 0) {
          sparkX[j] = (short) (sparkX[j] + 6);
          sparkY[j] = (short) (sparkY[j] + 4);
        }
        // Sparks only move right and down, so only the right and bottom edges retire them.
        if ((sparkX[j] > 128) || (sparkY[j] > 128)) {
          sparkActive[j] = false;
        } else {
          g.drawLine(sparkX[j], sparkY[j], sparkX[j] + 8, sparkY[j] + 4);
        }
      }
    }
  }

  /** Activate the first free sparkle slot at the top or left screen edge. */
   public static final void spawnSpark() {
    boolean foundFree = false;
    int slotIdx = 0;
    // Linear scan for the first free slot. When all 25 are active, no spark spawns.
    while (!foundFree && slotIdx < 25) {
      if (!sparkActive[slotIdx]) {
        foundFree = true;
      } else {
        slotIdx++;
      }
    }

    if (foundFree) {
      // % keeps the sign of nextInt, so abs is needed. The result is 0 or 1, and % 128 gives 0 to
      // 127 without abs overflow.
      switch (Math.abs(random.nextInt() % 2)) {
		  case 0:
        sparkX[slotIdx] = (short)(Math.abs(random.nextInt() % 128));
        sparkY[slotIdx] = 0;
		break;
		  case 1:
		  sparkX[slotIdx] = 0;
        sparkY[slotIdx] = (short)(Math.abs(random.nextInt() % 128));
		break;
      }
      sparkActive[slotIdx] = true;
    }
  }

  public static final void initParticles() {
    particleX = new int[100];
    particleY = new int[100];
    particleSpeed = new byte[100];
    particleActive = new boolean[100];
    for (int i = 0; i < 100; i++) particleActive[i] = false;
    particlesInitialized = false;
    stateFlags |= 0x4000000;
  }

  /** Release background particle arrays. */
  public static final void freeParticles() {
    particleY = null; particleX = null;
    particleSpeed = null; particleActive = null;
  }

/** Update and draw background particles. */
  public static final void drawParticles(Graphics g) {
	 int csl=14;
	 // Particles track the camera multiplied by shift rather than the raw camera position.
	 int shift=GameSystem.scaleDecimal(csl,1);
    int camX = GameSystem.fixedToInt(GameSystem.fixedMultiply(cameraX,shift)), camY = GameSystem.fixedToInt(GameSystem.fixedMultiply(cameraY,shift));
    int screenRight = camX + 128;
    int screenBottom = camY + 128;
    // The first draw after initParticles scatters 50 particles over the visible area. Later spawns
    // come only from the top or left edge.
    if (!particlesInitialized) {
      for (int i = 0; i < 50; i++) { spawnParticle(camX, camY, true); }
      particlesInitialized = true;
    }
    if (menuType == 0) {
      spawnParticle(camX, camY, false);
      spawnParticle(camX, camY, false);
    }
    g.setColor(200, 200, 200);
    GameView.resetClip(g);
    for (int j = 0; j < 100; j++) {
      if (particleActive[j]) {
        if (menuType == 0) {
          // particleSpeed is 10 to 109, so the divisor is never 0. Speed 10 steps 3000 in X and
          // 1800 in Y; speed 100 steps 300 and 180.
          particleX[j] = particleX[j] + 30000 / particleSpeed[j];
          particleY[j] = particleY[j] + 18000 / particleSpeed[j];
        }
        int screenPX = GameSystem.fixedToInt(particleX[j]);
        int screenPY = GameSystem.fixedToInt(particleY[j]);

        // Particles leaving the 128 by 128 window around the scaled camera are retired, and their
        // slot is reused.
        if ((screenPX < camX) || (screenPY < camY) || (screenPX > screenRight) || (screenPY > screenBottom)) {
          particleActive[j] = false;
        } else {
          int drawX = screenPX - camX;
          int drawY = screenPY - camY;
          // Equal endpoints draw a single pixel.
          g.drawLine(drawX, drawY, drawX, drawY);
        }
      }
    }

  }

  /** Activate the first free particle slot, anywhere on screen or at the top or left edge. */
   public static final void spawnParticle(int camX,int camY,boolean screenBased) {
    boolean foundFree = false;
    int slotIdx = 0;
    // When all 100 slots are active, no particle spawns.
    while (!foundFree && slotIdx < 100) {
      if (!particleActive[slotIdx]) {
        foundFree = true;
      } else {
        slotIdx++;
      }
    }

    if (foundFree) {
      if (screenBased) {
        particleX[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camX);
        particleY[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camY);
     } else {
	  switch (Math.abs(random.nextInt() % 2)) {
		  case 0:
          particleX[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camX);
          particleY[slotIdx] = GameSystem.intToFixed(camY);
		  break;
		  case 1:
          particleX[slotIdx] = GameSystem.intToFixed(camX);
          particleY[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camY);
		  break;
		  }
      }
      // 10 to 109 fits in a signed byte.
      particleSpeed[slotIdx] = (byte) (Math.abs(random.nextInt() % 100) + 10);
      particleActive[slotIdx] = true;
    }
  }
}
