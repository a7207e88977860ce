import java.util.Random;
import javax.microedition.lcdui.Graphics;

public final class GameLevel {
  public static int levelIndex;
  
  public static int stage;
  
  public static int levelTimer;
  
  public static long startTime;
  
  public static long timeLimit;
  
  public static boolean paused;
  
  public static short cursorX;
  
  public static int enemyCount;
  
  public static int angleBias;
  
  public static int BASE_HEIGHT;
  
  public static int menuMode;
  
  public static int bonusCount;
  
  public static int frameCounter;
  
  public static int displayedProgress;
  
  public static int fadeLevel;
  
  public static int comboCount;
  
  public static int bgmIndex;
  
  public static int stateFlags;
  
  public static long pausedDuration;
  
  public static long elapsedTime;
  
  public static Random random;
  
  public static int frameTick;
  
  public static Sprite player;
  
  public static boolean hasTimer;
  
  public static int targetX;
  
  public static int targetY;
  
  public static boolean compassVisible;
  
  public static boolean hasCountdown;
  
  public static int barY;
  
  public static int livesTarget;
  
  public static int barrierHealth;
  
  public static int barrierMax;
  
  public static int barrierStart;
  
  public static int gravity;
  
  public static int bombCountB;
  
  private static int sceneTimer;
  
  private static boolean dropsEnabled;
  
  private static int dropCutoff0;
  
  private static int dropCutoff1;
  
  private static int dropCutoff2;
  
  private static int dropCutoff3;
  
  private static int dropCutoff4;
  
  private static int dropCutoff5;
  
  private static int dropCutoff6;
  
  private static int brightnessLevel;
  
  private static int contrastLevel;
  
  public static final void spawnRing(Sprite s, int[] params) {
    // 360 / 9 gives a 40-degree step in fixed point, so the nine sprites are evenly spaced around
    // the ring.
    int iStep = GameSystem.fixedDivide(GameSystem.intToFixed(360), GameSystem.intToFixed(9));
    int iAngle = 0;
    int iRadius = GameSystem.intToFixed(params[1]);
    for (int iNum = 0; iNum < 9; iNum++) {
      int iDeg = GameSystem.fixedToInt(iAngle);
      // Angle 0 places the first sprite straight above s (sin for x, negated cos for y). params[1]
      // is the radius in whole units.
      int dX = GameSystem.fixedMultiply(GameSystem.sinFixed(iDeg), iRadius);
      int dY = GameSystem.fixedMultiply(-GameSystem.cosFixed(iDeg), iRadius);
      Sprite newSlave = Sprite.spawn((short)49, GameSystem.fixedToInt(s.posX + dX), GameSystem.fixedToInt(s.posY + dY), Resources.sheets[5], (short)3, s.layer);
      newSlave.init(0, (short)142, (short)iNum, (short)0, (short)0, (short)0, (short)0);
      iAngle += iStep;
    } 
  }
  
  public static final void fireVolley(boolean enabled, int state, int setcnt, int times) {
    // Only a call with state 0 restarts the count. Each enabled call spawns at most one sprite
    // until times have been spawned.
    if (enabled && state == 0)
      sceneTimer = 0; 
    if (enabled) {
      if (sceneTimer < times) {
        int iEdge = Math.abs(random.nextInt() % 4);
        int iPosX = 0;
        int iPosY = 0;
        int iViewX = GameSystem.fixedToInt(TileMap.cameraX[TileMap.cameraIndex]);
        int iViewY = GameSystem.fixedToInt(TileMap.cameraY[TileMap.cameraIndex]);
        int iAng = Math.abs(random.nextInt()) % 180;
        int iMargin = 0;
        int iKind = 0;
        int iAnim = 0;
        int iWay = 0;
        switch (setcnt) {
          case 0:
            iMargin = 12;
            iKind = 66;
            iAnim = 162;
            break;
          case 1:
            iMargin = 20;
            iKind = 69;
            iAnim = 192;
            iWay = Math.abs(random.nextInt() % 5);
            break;
        } 
        // enter from a random edge of the 128x128 view
        switch (iEdge) {
          case 0:
            iPosY = iViewY - iMargin;
            iPosX = iViewX + Math.abs(random.nextInt() % 128);
            iAng += 90;
            break;
          case 1:
            iPosY = iViewY + 128 + iMargin;
            iPosX = iViewX + Math.abs(random.nextInt() % 128);
            iAng += 270;
            break;
          case 2:
            iPosX = iViewX - 12;
            iPosY = iViewY + Math.abs(random.nextInt() % 128);
            break;
          case 3:
            iPosX = iViewX + 128 + iMargin;
            iPosY = iViewY + Math.abs(random.nextInt() % 128);
            iAng += 180;
            break;
        } 
        // The edge offset is added to the random 0..179 spread and then wrapped into 0..359.
        iAng %= 360;
        int iAngStop;
        switch (levelIndex) {
          case 19:
            iAngStop = GameSystem.scaleDecimal(15, 1);
            break;
          default:
            iAngStop = GameSystem.scaleDecimal(5, 1);
            break;
        } 
        (Sprite.spawn((short)iKind, iPosX, iPosY, Resources.sheets[4], (short)3, (short)-1))
          .init(0, (short)iAnim, (short)iAng, (short)iAngStop, (short)iWay, (short)0, (short)0);
        sceneTimer++;
      } 
    } else {
      sceneTimer--;
    } 
  }
  
  public static final void emitSparks(Sprite s, int entity_col) {
    burstParticles(s, entity_col);
    switch (entity_col) {
      case 0:
      case 1:
        int iCount = Math.abs(random.nextInt()) % 3 + 1;
        for (int iNum = 0; iNum < iCount; iNum++) {
          int iAng = Math.abs(random.nextInt()) % 360;
          int iSpeed = GameSystem.scaleDecimal(7, 1);
          Sprite newSlave = Sprite.spawn((short)69, GameSystem.fixedToInt(s.posX), GameSystem.fixedToInt(s.posY), Resources.sheets[4], (short)3, s.layer);
          int iWay = Math.abs(random.nextInt()) % 2 + 3;
          newSlave.init(0, (short)192, (short)iAng, (short)iSpeed, (short)iWay, (short)1, (short)0);
        } 
        break;
    } 
    rollDrop(s.posX, s.posY);
  }
  
  public static final void stopDrops() {
    dropsEnabled = false;
  }
  
  public static final void rollDropTable(int source) {
    int iSum = 0;
    // The nine weights are read in this order, so the first short read sets dropCutoff0 and the
    // last sets contrastLevel.
    short iVal9 = GameSystem.readShort(source);
    short iVal8 = GameSystem.readShort(source);
    short iVal7 = GameSystem.readShort(source);
    short iVal6 = GameSystem.readShort(source);
    short iVal5 = GameSystem.readShort(source);
    short iVal4 = GameSystem.readShort(source);
    short iVal3 = GameSystem.readShort(source);
    short iVal2 = GameSystem.readShort(source);
    short iVal1 = GameSystem.readShort(source);
    dropsEnabled = true;
    // cutoffs are running totals out of 1000; a zero weight disables the entry
    if (iVal9 > 0) {
      dropCutoff0 = iSum += iVal9;
    } else {
      dropCutoff0 = 0;
    } 
    if (iVal8 > 0) {
      dropCutoff1 = iSum += iVal8;
    } else {
      dropCutoff1 = 0;
    } 
    if (iVal7 > 0) {
      dropCutoff2 = iSum += iVal7;
    } else {
      dropCutoff2 = 0;
    } 
    if (iVal6 > 0) {
      dropCutoff3 = iSum += iVal6;
    } else {
      dropCutoff3 = 0;
    } 
    if (iVal5 > 0) {
      dropCutoff4 = iSum += iVal5;
    } else {
      dropCutoff4 = 0;
    } 
    if (iVal4 > 0) {
      dropCutoff5 = iSum += iVal4;
    } else {
      dropCutoff5 = 0;
    } 
    if (iVal3 > 0) {
      dropCutoff6 = iSum += iVal3;
    } else {
      dropCutoff6 = 0;
    } 
    if (iVal2 > 0) {
      brightnessLevel = iSum += iVal2;
    } else {
      brightnessLevel = 0;
    } 
    if (iVal1 > 0) {
      contrastLevel = iSum + iVal1;
    } else {
      contrastLevel = 0;
    } 
  }
  
  public static final void rollDrop(int iPosX, int iPosY) {
    int iPackId = -1;
    int iKey = 3;
    int iVal = 0;
    // Nothing drops before rollDropTable has run or after stopDrops.
    if (!dropsEnabled)
      return; 
    // The roll is in 0..999 to match the cutoffs built by rollDropTable.
    int iRate = Math.abs(random.nextInt() % 1000);
    if (iRate < dropCutoff0) {
      iPackId = 107;
      iVal = 8192;
    } else if (iRate < dropCutoff1) {
      iPackId = 102;
      iVal = 2;
    } else if (iRate < dropCutoff2) {
      iPackId = 103;
      iVal = 8;
    } else if (iRate < dropCutoff3) {
      iPackId = 104;
      iVal = 16;
    } else if (iRate < dropCutoff4) {
      iPackId = 105;
      iVal = 32;
    } else if (iRate < dropCutoff5) {
      iPackId = 106;
      iVal = 64;
    } else if (iRate < dropCutoff6) {
      iPackId = 108;
      iVal = 8388608;
    } else if (iRate < brightnessLevel) {
      iPackId = 109;
      iVal = 4194304;
      iKey = 1;
    } else if (iRate < contrastLevel) {
      iPackId = 110;
      iVal = 16777216;
    } 
    if (iPackId != -1)
      spawnDrop(iPosX, iPosY, (short)iPackId, (short)iKey, iVal); 
  }
  
  public static final void spawnDrop(int iPosX, int iPosY, short iPackId, short iKey, int iVal) {
    Sprite popup = Sprite.spawn((short)101, GameSystem.fixedToInt(iPosX), GameSystem.fixedToInt(iPosY), Resources.sheets[4], (short)3, (short)-1);
    // index of the highest set bit of iVal
    short iRedirectSet = -1;
    // iVal must not be negative: the sign-extending shift would hold it at -1 and the loop would
    // never end. Zero gives -1, 32 gives 5 and 8388608 gives 23.
    while (iVal != 0) {
      iVal >>= 1;
      iRedirectSet++;
    } 
    popup.init(0, (short)206, (short)1, (short)0, iPackId, iKey, iRedirectSet);
  }
  
  public static final void blinkSprite(Sprite s, short timeLeft) {
    if (timeLeft > 80)
      return; 
    // Within the last 80 ticks the sprite is hidden 6 frames out of every 14. Above 80 the flag is
    // left as it is.
    if (frameTick % 14 > 7) {
      s.flags |= 0x20;
    } else {
      s.flags &= 0xFFFFFFDF;
    } 
  }
  
  public static final void burstParticles(Sprite s, int size) {
    int iWidth;
    int iClearMargin;
    int iCurX = GameSystem.fixedToInt(s.posX);
    int iCurY = GameSystem.fixedToInt(s.posY);
    switch (size) {
      case 0:
      case 1:
        iWidth = 6;
        iClearMargin = 30;
        break;
      case 2:
        iWidth = 4;
        iClearMargin = 20;
        break;
      default:
        iWidth = 2;
        iClearMargin = 10;
        break;
    } 
    for (int iCol = 0; iCol < iWidth; iCol++) {
      // Offsets fall in -margin/2 .. margin/2 - 1, e.g. -15..14 for the largest size.
      Sprite newSlave = Sprite.spawn((short)42, iCurX + (Math.abs(random.nextInt()) % iClearMargin - (iClearMargin >> 1)), iCurY + (Math.abs(random.nextInt()) % iClearMargin - (iClearMargin >> 1)), Resources.sheets[5], (short)3, s.layer);
      newSlave.init(0, (short)136, (short)(iCol << 1), (short)0, (short)0, (short)0, (short)0);
    } 
  }
  
  public static final void updateTargets(int mode, int id) {
    if (mode == 0) {
      // Mode 0 must run before mode 2, which writes into candidateAlive.
      candidateAlive = new boolean[candidateIds.length];
      for (int iIdx = 0; iIdx < candidateIds.length; iIdx++)
        candidateAlive[iIdx] = true; 
      selectedLevel = 0;
      chosenId = -1;
    } 
    if (mode == 1)
      switch (selectedLevel) {
        case 0:
          int minH = GameSystem.fixedToInt(GameSystem.fixedDivide(maxDelay, angleBias));
          int minV = GameSystem.fixedToInt(GameSystem.fixedDivide(maxTurns, angleBias));
          // minH must differ from minV or the remainder is taken by zero and throws. When minH is
          // larger, the countdown lands in minV..minH-1.
          maxLevel = Math.abs(random.nextInt() % (minH - minV)) + minV;
          selectedLevel = 1;
          hasTimer = false;
          compassVisible = false;
          break;
        case 1:
          maxLevel--;
          if (maxLevel == 0) {
            int iEnemyCount = 0;
            for (int iIdx = 0; iIdx < candidateAlive.length; iIdx++) {
              if (candidateAlive[iIdx])
                iEnemyCount++; 
            } 
            if (iEnemyCount > 0) {
              // pick a random remaining candidate
              int iRand = Math.abs(random.nextInt() % iEnemyCount) + 1;
              int iControllerSlaveId = 0;
              while (iRand > 0) {
                if (candidateAlive[iControllerSlaveId] == true)
                  iRand--; 
                iControllerSlaveId++;
              } 
              iControllerSlaveId--;
              chosenId = candidateIds[iControllerSlaveId];
              Sprite iControllerSlave = Sprite.find((short)chosenId);
              Resources.setByteParam(iControllerSlave.data[0], 0, (byte)10);
              int iDistH = Math.abs(player.posX - iControllerSlave.posX);
              int iDistV = Math.abs(player.posY - iControllerSlave.posY);
              int iAng = GameSystem.atan2Degrees(iDistH, iDistV);
              int iStep = GameSystem.sinFixed(iAng);
              int iOffset = 0;
              // At 175 degrees and above the sine is small enough that dividing by it would blow
              // up, so the vertical distance is used directly.
              if (iAng < 175) {
                iOffset = GameSystem.fixedToInt(GameSystem.fixedDivide(iDistH, iStep));
              } else {
                iOffset = GameSystem.fixedToInt(iDistV);
              } 
              // Stores three quarters of the offset, rounded down to a multiple of 3: an offset of
              // 100 gives 75.
              Resources.setShortParam(iControllerSlave.data[0], 1, (short)((iOffset >> 2) * 3));
              targetX = iControllerSlave.posX;
              targetY = iControllerSlave.posY;
              hasTimer = true;
              compassVisible = true;
              selectedLevel = 2;
              // Leaving the switch here skips the fallback to stage 3. Stage 2 has no case, so it
              // holds until mode 2 removes the chosen id.
              break;
            } 
            selectedLevel = 3;
            maxLevel = GameSystem.fixedToInt(GameSystem.fixedDivide(idleDelay, angleBias));
          } 
          break;
        case 3:
          if (maxLevel == 0) {
            // Raised again on every call once the idle countdown has run out.
            stateFlags |= 0x100;
            break;
          } 
          maxLevel--;
          break;
      }  
    if (mode == 2) {
      boolean FOUND = false;
      int iIdx = 0;
      // The continue re-tests !FOUND, so the loop ends at the first match. An unknown id changes
      // nothing.
      while (!FOUND && iIdx < candidateIds.length) {
        if (candidateIds[iIdx] == id) {
          candidateAlive[iIdx] = false;
          if (id == chosenId)
            selectedLevel = 0; 
          FOUND = true;
          continue;
        } 
        iIdx++;
      } 
    } 
  }
  
  public static final void updateStage(int mode) {
    // milliseconds left on the level clock
    int remainder = (int)(timeLimit - (System.currentTimeMillis() - startTime - elapsedTime - pausedDuration));
    if (mode == 0) {
      livesLeft = 3;
      altStage = 0;
      // Three lives and a 120-second clock. Spawn slots 2..9 stay off until 20 s remain.
      timeLimit = 120000L;
      for (int i = 2; i <= 9; i++) {
        TileMap.spawnFlags[0][i] = 0;
        TileMap.spawnCounters[0][i] = 0;
      } 
    } 
    if (mode == 1)
      switch (altStage) {
        case 0:
          if (remainder < 20000) {
            setFlag();
            queuePopup(89, 1);
            altStage = 1;
            for (int i = 2; i <= 9; i++)
              TileMap.spawnFlags[0][i] = 1; 
          } 
          break;
        case 1:
          TileMap.locateMarker(2);
          int d1X = TileMap.markerX - GameSystem.fixedToInt(player.posX);
          int d1Y = TileMap.markerY - GameSystem.fixedToInt(player.posY);
          // Squared pixel distances, so 300 means within about 17 pixels of either marker (17 * 17
          // = 289).
          int d1 = d1X * d1X + d1Y * d1Y;
          TileMap.locateMarker(3);
          d1X = TileMap.markerX - GameSystem.fixedToInt(player.posX);
          d1Y = TileMap.markerY - GameSystem.fixedToInt(player.posY);
          int d2 = d1X * d1X + d1Y * d1Y;
          if (d1 < 300 || d2 < 300) {
            queuePopup(90, 0);
            lastChangeTime = System.currentTimeMillis() + 2000L;
            paused = true;
            // 327680 is 0x50000. Stage 5 clears exactly those two bits with the 0xFFFAFFFF mask.
            stateFlags |= 327680;
            altStage = 2;
            setTargetSource((byte)2, (short)0, 0, 0);
            for (int i = 2; i <= 9; i++) {
              TileMap.spawnFlags[0][i] = 0;
              TileMap.spawnCounters[0][i] = 0;
            } 
          } else if (remainder <= 0) {
            queuePopup(90, 0);
            lastChangeTime = System.currentTimeMillis() + 2000L;
            altStage = 8;
            for (int i = 2; i <= 9; i++) {
              TileMap.spawnFlags[0][i] = 0;
              TileMap.spawnCounters[0][i] = 0;
            } 
          } 
          break;
        case 2:
          if (System.currentTimeMillis() > lastChangeTime) {
            startTransition();
            altStage = 3;
          } 
          break;
        case 3:
          // isFogOn only turns true in paintTransition once the fade reaches full, so this stage
          // waits on the painter.
          if (isFogOn) {
            TileMap.beginEvent((byte)4, (byte)1);
            TileMap.inputEnabled = false;
            altStage = 4;
            lastChangeTime = System.currentTimeMillis() + 4000L;
            hasCountdown = false;
            Sprite.remove((short)27);
            Sprite.remove((short)9);
            Sprite.remove((short)13);
            Sprite.remove((short)40);
            for (int i = 40; i <= 52; i++)
              TileMap.hideObject(i); 
          } 
          break;
        case 4:
          if (System.currentTimeMillis() > lastChangeTime) {
            startTransition();
            altStage = 5;
          } 
          break;
        case 5:
          if (isFogOn) {
            TileMap.endEvent((byte)4, (byte)1);
            TileMap.inputEnabled = true;
            paused = false;
            livesLeft--;
            setTargetSource((byte)1, (short)1, 0, 0);
            stateFlags &= 0xFFFAFFFF;
            // Every pass through this stage costs one life, and the last one leads to stage 12
            // instead of restarting.
            if (livesLeft > 0) {
              for (int i = 40; i <= 52; i++)
                TileMap.showObject(i); 
              altStage = 6;
            } else {
              altStage = 12;
            } 
          } 
          break;
        case 6:
          // bonusReady clears only when paintTransition has faded back to zero, so the clock
          // restarts after the screen is clear.
          if (!bonusReady) {
            queuePopup(91, 1);
            altStage = 7;
            lastChangeTime = System.currentTimeMillis() + 3000L;
            timeLimit = 120000L;
            startTime = System.currentTimeMillis();
            pausedDuration = 0L;
            hasCountdown = true;
            // Keeps barY from equalling 600 after the refill when hp was already 600.
            if (player.hp == 600 && barY == 600)
              barY = 599; 
            player.hp = 600;
          } 
          break;
        case 7:
          if (System.currentTimeMillis() > lastChangeTime) {
            queuePopup(92, 1);
            altStage = 0;
          } 
          break;
        case 8:
          if (System.currentTimeMillis() > lastChangeTime) {
            startTransition();
            altStage = 9;
          } 
          break;
        case 9:
          if (isFogOn) {
            TileMap.beginEvent((byte)4, (byte)1);
            TileMap.inputEnabled = false;
            altStage = 10;
            lastChangeTime = System.currentTimeMillis() + 3000L;
            hasCountdown = false;
            stateFlags |= 0x20000;
          } 
          break;
        case 10:
          if (System.currentTimeMillis() > lastChangeTime) {
            queuePopup(93, 0);
            lastChangeTime = System.currentTimeMillis() + 4000L;
            altStage = 11;
          } 
          break;
        case 11:
          if (System.currentTimeMillis() > lastChangeTime)
            setScreen(12, -1, true); 
          break;
        case 12:
          if (!bonusReady) {
            queuePopup(94, 0);
            altStage = 13;
            lastChangeTime = System.currentTimeMillis() + 5000L;
          } 
          break;
        case 13:
          if (System.currentTimeMillis() > lastChangeTime)
            setScreen(9, 9, false); 
          break;
      }  
  }
  
  public static final void updateBonusShots(int mode) {
    int remainder = (int)(timeLimit - (System.currentTimeMillis() - startTime - elapsedTime - pausedDuration));
    int minVal = GameSystem.fixedDivide(GameSystem.intToFixed(60), angleBias);
    int maxVal = GameSystem.fixedDivide(GameSystem.intToFixed(30), angleBias);
    if (mode == 0) {
      burstInterval = GameSystem.fixedToInt(minVal);
      barrierStage = 0;
      lastHitTick = frameTick;
      isShaking = false;
      livesTarget = 800;
      barrierMax = 800;
      barrierHealth = 800;
      barrierStart = 800;
    } 
    // burstInterval must be non-zero here, so mode 0 has to run first. No shots are fired in the
    // last 8 seconds.
    if (frameTick % burstInterval == 0 && remainder > 8000) {
      int startH = GameSystem.fixedToInt(TileMap.cameraX[TileMap.cameraIndex]);
      int startV = GameSystem.fixedToInt(TileMap.cameraY[TileMap.cameraIndex]);
      int iAng = Math.abs(random.nextInt()) % 100 + 130;
      int iUnit = GameSystem.scaleDecimal(12, 1);
      int dX = GameSystem.fixedMultiply(GameSystem.sinFixed(iAng), iUnit);
      int dY = -GameSystem.fixedMultiply(GameSystem.cosFixed(iAng), iUnit);
      Sprite newSlave = Sprite.spawn((short)69, startH + Math.abs(random.nextInt() % 128), startV - 20, Resources.sheets[4], (short)3, (short)-1);
      int iWay = Math.abs(random.nextInt()) % 5;
      newSlave.init(0, (short)173, (short)iWay, (short)dX, (short)dY, (short)0, (short)0);
      // interval shrinks from minVal towards maxVal as the clock runs down
      int remainderPercent = GameSystem.fixedDivide(GameSystem.intToFixed(remainder), GameSystem.intToFixed(120000));
      burstInterval = GameSystem.fixedToInt(GameSystem.fixedMultiply(minVal - maxVal, remainderPercent) + maxVal);
    } 
    // A timeout only raises 0x100 if the barrier has not already been broken (0x8000).
    if (remainder <= 0 && 
      (stateFlags & 0x8000) == 0)
      stateFlags |= 0x100; 
  }
  
  public static final void handleBarrierHit(Sprite s, int mode, int size) {
    if (mode == 0) {
      int dY = s.posY;
      int barMargin = GameSystem.fixedToInt(TileMap.cameraY[TileMap.cameraIndex]) + 128;
      // The hit counts only if the sprite is below the bottom of the 128-pixel view and more than
      // 20 ticks have passed since the last counted hit.
      if (GameSystem.fixedToInt(dY) > barMargin && frameTick - lastHitTick > 20) {
        GameView.shakeTime = 30;
        lastHitTick = frameTick;
        switch (size) {
          case 0:
            barrierHealth -= 150;
            break;
          case 1:
            barrierHealth -= 100;
            break;
          case 2:
            barrierHealth -= 75;
            break;
          case 3:
          case 4:
            barrierHealth -= 50;
            break;
        } 
        if (barrierHealth < 0)
          barrierHealth = 0; 
        if (levelTimer == 1) {
          queuePopup(46, 1);
          levelTimer = 0;
        } 
        // The thresholds are half and a quarter of barrierStart (400 and 200 for 800).
        // barrierStage makes each warning fire once. A hit that drops past both thresholds at once
        // skips the first popup. For example, 250 minus 150 gives 100, which shows only popup 106.
        if (barrierStage == 0 && barrierHealth < barrierStart >> 1) {
          if (barrierHealth >= barrierStart >> 2)
            queuePopup(105, 2); 
          barrierStage = 1;
        } 
        if (barrierStage == 1 && barrierHealth < barrierStart >> 2) {
          if (barrierHealth >= 1)
            queuePopup(106, 2); 
          barrierStage = 2;
        } 
        if (barrierHealth == 0)
          stateFlags |= 0x8000; 
      } 
      // Set whether or not the hit was counted.
      s.flags |= 0x2;
    } else if (mode == 1) {
      burstParticles(s, size);
      int remainder = (int)(timeLimit - (System.currentTimeMillis() - startTime - elapsedTime - pausedDuration));
      // The first destruction with under 60 s left always drops entry 105, once per mode 0 reset.
      // Every later one rolls the table.
      if (remainder < 60000 && !isShaking) {
        spawnDrop(s.posX, s.posY, (short)105, (short)3, 32);
        isShaking = true;
      } else {
        rollDrop(s.posX, s.posY);
      } 
      if (size == 0 || size == 1) {
        int iCount = Math.abs(random.nextInt()) % 3 + 1;
        for (int iNum = 0; iNum < iCount; iNum++) {
          int iAng = Math.abs(random.nextInt()) % 100 + 130;
          int iUnit = GameSystem.scaleDecimal(12, 1);
          Sprite newSlave = Sprite.spawn((short)69, GameSystem.fixedToInt(s.posX), GameSystem.fixedToInt(s.posY), Resources.sheets[4], (short)3, s.layer);
          int iWay = Math.abs(random.nextInt()) % 2 + 3;
          newSlave.init(0, (short)173, (short)iWay, (short)iAng, (short)iUnit, (short)0, (short)0);
        } 
      } 
    } 
  }
  
  public static final void dismissFlagged(int unused) {
    Sprite popup = null;
    boolean FOUND = false;
    short i = 9;
    // Every flagged popup in ids 9..16 is passed in turn, so the highest one is the last set. With
    // none flagged, target 1 is used.
    while (i <= 16) {
      popup = Sprite.find(i);
      if (popup != null && (popup.flags & 0x4) != 0) {
        setTargetSource((byte)1, i, 0, 0);
        FOUND = true;
      } 
      i++;
    } 
    if (!FOUND)
      setTargetSource((byte)1, (short)1, 0, 0); 
  }
  
  public static final void applySpeedMod(int mode) {
    switch (mode) {
      case 0:
        return;
      case 1:
        bombCountB = 1;
        return;
      case 2:
        // Multiplying before dividing keeps precision: 1000 becomes 950, but 19 becomes 18.
        gravity *= 95;
        gravity /= 100;
        break;
    } 
  }
  
  public static final void updateTargetFocus() {
    Sprite iEnemySlave = Sprite.find((short)29);
    if (iEnemySlave != null && iEnemySlave.active != 0) {
      targetX = iEnemySlave.posX;
      targetY = iEnemySlave.posY;
      hasTimer = true;
      compassVisible = true;
    } else {
      hasTimer = false;
      compassVisible = false;
    } 
  }
  
  public static final void resetSpawnCounters() {
    for (int i = 2; i <= 9; i++) {
      TileMap.spawnFlags[0][i] = 0;
      TileMap.spawnCounters[0][i] = 0;
    } 
  }
  
  private static int livesLeft;
  
  private static int altStage;
  
  private static long lastChangeTime;
  
  private static int burstInterval;
  
  private static int barrierStage;
  
  private static int lastHitTick;
  
  private static boolean isShaking;
  
  public static int fogLevel;
  
  public static boolean isFogOn;
  
  public static boolean bonusReady;
  
  public static int[] candidateIds;
  
  public static boolean[] candidateAlive;
  
  public static int selectedLevel;
  
  public static int maxLevel;
  
  public static int chosenId;
  
  public static int maxTurns;
  
  public static int maxDelay;
  
  public static int idleDelay;
  
  public static final void startTransition() {
    fogLevel = 0;
    isFogOn = false;
    bonusReady = true;
  }
  
  public static final void paintTransition(Graphics g) {
    if (bonusReady) {
      int shdW4 = 0;
      int shdH4 = 0;
      int shdW5 = 0;
      int shdH5 = 0;
      // fogLevel is a percentage moved by 10 * angleBias per frame. The sizes below use the value
      // from before this frame's step.
      int shdStep = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), angleBias));
      int clpW = 96 * fogLevel / 100;
      int clpH = 96 * fogLevel / 100;
      int round_w = 192 * fogLevel / 100;
      int round_h = 192 * fogLevel / 100;
      if (isFogOn) {
        fogLevel -= shdStep;
        // When the fade-out reaches zero, this frame draws nothing.
        if (fogLevel <= 0) {
          bonusReady = false;
          return;
        } 
      } else {
        fogLevel += shdStep;
        if (fogLevel >= 100) {
          fogLevel = 100;
          isFogOn = true;
        } 
      } 
      GameView.fillBackground(g);
      // concentric discs, lighter towards the centre
      int i = 5;
      while (i >= 1) {
        int shdColor = 192 + 63 * (6 - i) / 5;
        g.setColor(shdColor, shdColor, shdColor);
        shdW4 = clpW * i / 5;
        shdH4 = clpH * i / 5;
        shdW5 = round_w * i / 5;
        shdH5 = round_h * i / 5;
        // Discs are centred on (64, 64), the middle of the 128x128 view. At full fog the outer
        // disc is 192 pixels wide, starting at -32. Shades run from 204 for the outer disc to 255
        // for the inner one.
        g.fillArc(64 - shdW4, 64 - shdH4, shdW5, shdH5, 0, 360);
        i--;
      } 
    } 
  }
}
