import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel
{
    public static int levelIndex;
    public static int levelFrame;
    public static int stage;
    /**
     * Meaning depends on the level: a remaining count for countdown levels, or 1 and 0 for success
     * and failure on target and timed levels.
     */
    public static int levelTimer; 

    public static long startTime; 

    /**
     * Milliseconds; checkLevelTimer measures it against System.currentTimeMillis differences.
     */
    public static long timeLimit; 

    public static boolean paused; 

    public static short cursorX;
    public static short bulletDamage;
    public static short actionBits;
    public static short bombRadius;
    public static int  enemyCount;
    public static int  bulletCount2;
    public static int   menuCursor;
    public static int   angleBias;
    public static final int ACTIVE_MASK;
    public static int   markerX;
    public static int   dragDelta;

    public static boolean isMusicOn; 

    public static boolean isGameOver; 

    public static String current_Level; 

    public static String bodyText; 

    public static int screenId; 

    public static int spareCounter;

    public static int menuSelect;


    public static int levelMode; 

    /**
     * Bit 0x100 marks the level complete, 0x8000 marks it failed, and 0x200 records that the time
     * limit ran out.
     */
    public static int stateFlags; 
    public static int highScore; 
    public static int menuType; 

    public static boolean levelFlag; 

    public static long pausedDuration; 

    public static long elapsedTime;

    public static Random         random;
    public static int frameTick;
    public static Sprite player;

    public static boolean hasTimer; 

    public static boolean hasArrows; 

    public static boolean hasTarget; 

    public static Image arrowsImage; 

    public static Image bannerImage; 

    public static int targetX; 

    public static int targetY; 

    public static boolean compassVisible; 

    public static boolean hasCountdown; 

    public static boolean hasFleetBar; 

    public static Image fleetBarImage; 

    public static byte pendingType;

    public static int energy2; 
    public static boolean[] candidateAlive;

    public static boolean bonusReady; 

    /**
     * Blue-white ring shade, kept between 0x80 and 0xff by drawPulseRing.
     */
    public static int pulseColor; 

    /**
     * In drawPulseRing this records whether pulseColor is rising (true) or falling.
     */
    public static boolean isSnowOn; 

    private static byte ringSizes[];

    /**
     * Fade progress from 0 to 100, driven by drawFadeCircles.
     */
    public static int fadeLevel2; 

    public static boolean fadeDone; 

    private static int levelTargetsA[];

    private static int levelTargetsB[];

    private static int levelTargetsC[];

    private static int levelTargetsD[];

    private static int levelTargetsE[];


    /**
     * Parallel per-group target arrays, one row per group from allocateTargets: gridCells and
     * gridCosts hold fixed-point X and Y, gridBlocked marks entries hit, rowHeights is the entry
     * count, colWidths the hit count, rowIndices the sprite type and colIndices the refs.
     */
    public static int gridCells[][];
    public static int gridCosts[][];
    public static boolean gridBlocked[][];
    public static int rowHeights[];
    public static int colWidths[];
    public static short rowIndices[];
    public static int colIndices[][];
    public static int[] frameHistory; 

    public static int historyHead; 

    public static int historyTail; 

    public static int historyCount; 

    public static int stepEnd; 

    private static short cellTypes[];
    private static byte cellFlags[]; 
    private static int cellCount; 


    /**
     * Eases the sprite toward destX/destY and picks a new point on a circle of the given radius
     * around home once it is close. pathSegments must not be zero, because it is a divisor.
     */
    public static final void wander(Sprite sprite,int moveFlag, int pathSegments, int radius)
    {
        int dx2, dy2;
        int dx1, dy1=0;
       
        // A zero moveFlag makes the current position both home and destination, so the sprite
        // wanders around where it stands.
        if(moveFlag == 0){
            sprite.destX = sprite.homeX = sprite.posX;
            sprite.destY = sprite.homeY = sprite.posY;
        }
        dx1 = sprite.destX - sprite.posX;
        // Covers 1/pathSegments of the remaining gap each call: a gap of 1000 with 4 segments
        // moves 250, then 187, and so on.
        sprite.posX += (dx1/pathSegments);
        dy1 = sprite.destY - sprite.posY;
        sprite.posY += (dy1/pathSegments);
       
        dx2 = 0x1400;
        dy2 = 0x1400;

        // close enough to the current destination: pick a new random point around home
        if(dx1  < dx2 && dy1 < dy2) {
            int angle;
            angle = Math.abs(random.nextInt());
            angle = angle%360;
            sprite.destX = sprite.homeX + GameSystem.sinFixed(angle)*radius;
            sprite.destY = sprite.homeY - GameSystem.cosFixed(angle)*radius;
        }
    }
    
    /**
     * Draws a pulsing double ellipse scaled to energy2 percent and steps its shade by 10 per call.
     */
    public static final void drawPulseRing(Graphics g,int poX,int poY, byte impact)
    {
        int width;
        int    height;
        int    dWidth;
        int    sWidth;
        switch(GameLevel.pendingType) {
            case 1:
            // impact selects a width/height pair, so ringSizes needs at least 2*impact+2 entries.
            width   = ringSizes[impact<<1];
            height  = ringSizes[(impact<<1)+1];
            dWidth  = 40;
            break;
            default:
            width   = 13;
            height  = 18;
            dWidth  = 26;
            break;
        }
        
         // energy2 acts as a percentage, so at 50 the default width of 13 becomes 6 under integer
         // division.
         width   = (width*(energy2))/100;
         height  = (height*(energy2))/100;
         dWidth  = (dWidth*(energy2))/100;
         sWidth  = (40*(energy2))/100;

         GameView.resetClip(g);
         g.setColor(pulseColor,pulseColor, 0xff);
         g.drawArc(poX-width,poY-height,dWidth,sWidth,0,360);
         // The second arc sits one pixel inside the first to thicken the outline.
         g.drawArc(poX-(width-1),poY-(height-1),dWidth-2,sWidth-2,0,360);
         
         if (isSnowOn){
            pulseColor+=10;
               
            if (pulseColor > 0xff)
               {
                  // Clamps at full brightness and turns the pulse around. The next call starts
                  // darkening.
                  pulseColor = 0xff;
                  isSnowOn=false;
                  return;
               }
         }
         else {      
            pulseColor -= 10;

            if (pulseColor < 0x80)
               {
                  pulseColor = 0x80;
                  isSnowOn=true;
               }
         }

    }

    /**
     * Sets flag 0x200 and restarts the fade. drawFadeCircles clears that flag again once the fade
     * has grown and shrunk back to zero.
     */
    public static final void hideEntity(Sprite sprite)
    {
      fadeDone= false;
      fadeLevel2 = 0;
      sprite.flags |= 0x00000200;
    }

    public static final void drawFadeCircles(Graphics g,Sprite sprite ,int poX, int poY)
    {
        int size, sizeY, alpha, width, height;
        // The per-frame fade step is 10 scaled by angleBias, so the fade speed follows that bias.
        int step = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10),GameLevel.angleBias));

        int width_stepSize=30;
        int height_starSize=20;
        int height_stepSize=40;

        int w=6,z=5;
        int r=192;
        // The offsets are half the drawn sizes, so every ellipse stays centred on poX,poY. At
        // fadeLevel2 100 the outer one is 100 by 40 with offsets 50 and 20.
        width = (width_stepSize*fadeLevel2)/60;
        height = (height_starSize*fadeLevel2)/100;

        size = (60*fadeLevel2)/60;
        sizeY = (height_stepSize*fadeLevel2)/100;

        // The sizes above use the value from before this step. A frame that ends the fade returns
        // before drawing anything.
        if (fadeDone){ 
            fadeLevel2 -= step;

            if (fadeLevel2 <= 0)
            {
                sprite.flags &= ~0x00000200;
                return;
            }
        }
        else {
            fadeLevel2 += step;

            if (fadeLevel2 >= 100)
            {
                fadeLevel2 = 100;
                fadeDone= true;
            }
        }

        GameView.resetClip(g);

        // The largest ellipse is drawn first so the smaller, brighter ones land on top. The grey
        // runs from 204 at i=5 to 255 at i=1.
        for (int i=z;i>0;--i)
            {
                int x,y;
                alpha = r+(63*(w-i))/z;
                g.setColor(alpha,alpha,alpha);
                x=(width*i)/z;
                y=(height*i)/z;
                g.fillArc(poX - x  ,poY - y  , size*i/z
                        ,sizeY*i/z
                        ,0,360);
            }


    }

    /**
     * Reuses homeX as the animation phase and homeY as its size. Phase 0 grows a three-pixel
     * crosshair, phase 1 a framed square with ticks, and any other phase draws nothing.
     */
    public static final void drawTargetMarker(Graphics g, Sprite sprite ,int poX, int poY)
    {
        GameView.resetClip(g);
        switch(sprite.homeX) {
        case 0:
            for(int i=-1;i<=1;i++) {
                if (i == 0) g.setColor(0xff,0,0);
                else g.setColor(0x0,0x0,0x0);
                g.drawLine(poX+i,poY - sprite.homeY,poX+i,poY + sprite.homeY);
                g.drawLine(poX - sprite.homeY,poY+i,poX + sprite.homeY,poY+i);
            }
           // The crosshair arms grow by 2 per frame. Once they pass 10, the marker switches to
           // phase 1 with its size reset.
           sprite.homeY += 2;
            
            if (sprite.homeY > 10) {
                sprite.homeX = 1;
                sprite.homeY = 0;
                return;
            }
            break;
        case 1:
            g.setColor(0xff,0,0);
            g.drawRect(poX - sprite.homeY, poY - sprite.homeY,sprite.homeY<<1,sprite.homeY<<1);
            g.setColor(0x0,0x0,0x0);
            g.drawRect(poX - sprite.homeY - 1, poY - sprite.homeY - 1,(sprite.homeY<<1)+2,(sprite.homeY<<1)+2);
            for(int i=-1;i<=1;i++) {
                if (i == 0) g.setColor(0xff,0,0);
                else g.setColor(0x0,0x0,0x0);
                g.drawLine(poX+i, poY - 10 - sprite.homeY, poX+i, poY - sprite.homeY - 1);
                g.drawLine(poX+i, poY + sprite.homeY + 1, poX+i, poY + 10 + sprite.homeY);
                g.drawLine(poX - 10 - sprite.homeY, poY+i, poX - sprite.homeY - 1, poY+i);
                g.drawLine(poX + sprite.homeY + 1, poY+i, poX + 10 + sprite.homeY, poY+i);
            }
            sprite.homeY++;
            
            // The square stops growing at a half-size of 7 and holds there.
            if (sprite.homeY > 7) {
                sprite.homeY = 7;
            }
            break;
        }
    }
    /**
     * Clears every HUD and target flag, then applies the per-level setup. TileMap must already be
     * loaded, because initTarget looks up tile positions.
     */
    public static final void setupLevel()
    {
        boolean arrowsRequired = false;

        hasTarget  = false;
        hasArrows  = false;
        hasCountdown  = false;
        hasTimer  = false;
        hasFleetBar  = false;
        bonusReady = false;
        GameLevel.paused = false;
        TileMap.mapMode = 0;
        switch(GameLevel.levelIndex) {
        	case 1:
                levelTimer = 90;
				break;
            case 2:
                allocateTargets(1);
                initTarget(levelTargetsA,(short)51,0);
                timeLimit = 120000;
                hasTarget=true;
                hasArrows = true;
                hasCountdown = true;
                hasTimer = true;
                arrowsRequired = true;
                levelTimer = 0;
                bannerImage = GameSystem.loadImageWithPalette("supplies.png",0);
                break;
			case 4:
                // No break here: level 4 also runs all of the level 19 setup below.
                initParticles();
                // level 4 continues with the setup shared with level 19
     		case 19:
                allocateTargets(1);
                arrowsRequired = true;
                initTarget(levelTargetsB,(short)53,0);
                if (levelIndex == 4){
                    timeLimit = 90000;
                    TileMap.mapMode = 16;
                } 
                else timeLimit = 120000;
                hasTarget=true;
                hasArrows = true;
                hasCountdown = true;
                hasTimer = true;
                levelTimer = 0;
                bannerImage = GameSystem.loadImageWithPalette("civilianShipIcon.png",0);
                break;
            case 5:
            case 12:
                hasFleetBar = true;
                break;                    
            case 6:
                allocateTargets(2);
                arrowsRequired = true;
                initTarget(levelTargetsC,(short)51,0);
                initTarget(levelTargetsD,(short)64,1);                
                timeLimit = 180000;
                hasTarget=true;
                hasArrows = true;
                hasCountdown = true;
                hasTimer = true;
                levelTimer = 0;
                bannerImage = GameSystem.loadImageWithPalette("supplies.png",0);
                break;
            case 7: 
                levelTimer = 1;
                arrowsRequired = true;
                break;
            case 9:
                hasCountdown = true;
                levelTimer = 17;
                timeLimit = 180000;
                break;
            case 10:
                levelTimer = 19;
                break;
            case 14:
                if (levelFrame == 0) {
                    timeLimit = 180000;
                    hasCountdown = true;
                    levelTimer = 1;
                    arrowsRequired = true;
                }
                else {
                    hasFleetBar = true;
                }
                break;
            case 16:
                timeLimit = 120000;
                hasCountdown = true;
                levelTimer = 17;
                break;
            case 15:
                timeLimit = 180000;
                hasCountdown = true;
                levelTimer = 31;
                break;
     		case 18:
                initSparks();
                break;
     		case 20:
                hasFleetBar = true;
                levelTimer = 9;
                break;
            case 8:
                hasCountdown = true;
                levelTimer = 50;
                break;
     		case 11:
                timeLimit = 120000;
                levelTimer = 1;
                hasFleetBar = true;
                break;
     		case 13:
                initParticles();
                allocateTargets(1);
                initTarget(levelTargetsE,(short)75,0);
                timeLimit = 90000;
                hasCountdown = true;
                hasTarget=true;
                hasTimer = true;
                arrowsRequired = true;
                hasArrows = true;
                bannerImage = GameSystem.loadImageWithPalette("npcViperIcon.png",0);
                TileMap.mapMode = 16;
                break;
     		case 17:
             	levelTimer = 40;
                break;
        }

        // Images are loaded only when missing, so they carry over between levels until
        // releaseLevelData clears them.
        if (arrowsRequired && arrowsImage==null)
            {
                arrowsImage = GameSystem.loadImageWithPalette("arrows.png",0);
            }



        if (hasFleetBar && fleetBarImage==null)
            {
                fleetBarImage = GameSystem.loadImageWithPalette("fleetBar.png",0);
            }

        if (GameLevel.levelIndex==0) {
            GameLevel.current_Level = GameSystem.textStrings[31];
        }
        else if (isBonusLevel(GameLevel.levelIndex)) {         
            GameLevel.current_Level = GameSystem.textStrings[32] 
                + (GameLevel.levelIndex-20);
            stateFlags|= 0x00200000;
        }
        else {
            GameLevel.current_Level=GameSystem.textStrings[30]+GameLevel.levelIndex;
        }

        GameLevel.menuCursor = 0;

        GameLevel.bulletCount2 = 0;
        GameLevel.enemyCount   = 0;
        
    }
    /**
     * Builds the objective text from textStrings. Level 14 frame 1 uses a single fixed entry and
     * skips the per-level suffixes.
     */
    public static final void buildObjectiveText()
    {
        boolean mainLevel=true;

        int intLevelIndex = 209+GameLevel.levelIndex;


        if (GameLevel.levelIndex == 14 && levelFrame==1){
            intLevelIndex = 232;
            mainLevel=false;
        }

        GameLevel.bodyText=null;
        GameLevel.bodyText = new StringBuffer(String.valueOf(GameSystem.textStrings[206+1])).
            append(GameSystem.textStrings[intLevelIndex]).
            toString();


        switch(GameLevel.levelIndex) {
            case 9:
            case 15:
            case 16:
                {
                    // Drops the last character before the bracketed count is appended.
                    GameLevel.bodyText = GameLevel.bodyText.substring(0,GameLevel.bodyText.length()-1);
                    GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                        append("(").
                        append(String.valueOf(GameLevel.levelTimer)).
                        append(GameSystem.textStrings[44]).
                        append(")||").
                        toString();
                }
		break;
        }

        if (mainLevel) {
          	GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                append(GameSystem.textStrings[208]).
                append(GameSystem.textStrings[233+GameLevel.levelIndex]).
                toString();
          	GameLevel.bodyText = GameLevel.bodyText.substring(0,GameLevel.bodyText.length()-1);

            switch(GameLevel.levelIndex) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 15:
                case 16:
                case 19:
                        // Bit 0x200 is set when the time limit ran out, so textStrings[45] is
                        // appended only in that case.
                        if ((GameLevel.stateFlags & 0x00000200) != 0)
                            GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                            append(GameSystem.textStrings[45]).
                            toString();
			break;
                case 11:
                    if (GameLevel.levelTimer == 0) {
                        GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                            append(GameSystem.textStrings[45]).
                            toString();
                    }
                        break;
                case 20:
                    if (GameLevel.levelTimer == 0) {
                        GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                            append("(").
                            append(GameSystem.textStrings[258]).
                            append(")").
                            toString();
                    }
                        break;
                case 14:
                    if (GameLevel.levelFrame== 0
                        && ((GameLevel.stateFlags & 0x00000200) != 0))
                        GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                            append(GameSystem.textStrings[45]).
                            toString();
                    break;
                case 6:
                    {
                        // Shows the targets left in the second group, so 5 entries with 2 hit
                        // gives "(3...)". This relies on setupLevel having allocated two groups
                        // for level 6.
                        GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                            append("(").
                            append(String.valueOf(GameLevel.rowHeights[1]-GameLevel.colWidths[1])).
                            append(GameSystem.textStrings[44]).
                            append(")").
                            toString();
                    }
                        break;
                case 1:
                case 8:
                case 17:
                    {
                        if (GameLevel.levelTimer == 0) 
                            GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                                append("(").
                                append(GameSystem.textStrings[258]).
                                append(")").
                                toString();
                        else
                            GameLevel.bodyText = new StringBuffer(String.valueOf(GameLevel.bodyText)).
                            append("(").
                            append(String.valueOf(GameLevel.levelTimer)).
                            append(GameSystem.textStrings[44]).
                            append(")").
                            toString();
                    }
                        break;
            }            
        } 
    }

     
    /**
     * Drops per-level arrays and images so the next setupLevel allocates and loads them again.
     */
    public static final void releaseLevelData()
    {
        GameLevel.gridCells    = null;
        GameLevel.gridCosts    = null;
        GameLevel.gridBlocked    = null;
        GameLevel.rowHeights    = null;
        GameLevel.colWidths    = null;
        GameLevel.colIndices    = null;
        GameLevel.candidateAlive    = null;

        GameLevel.arrowsImage= null;
        GameLevel.fleetBarImage= null;
        GameLevel.bannerImage= null;
        GameLevel.freeSparks();
        GameLevel.freeParticles();
    }
    
    private static void allocateTargets(int entries)
    {
        gridCells = new int[entries][];
        gridCosts = new int[entries][];
        gridBlocked = new boolean[entries][];
        rowHeights = new int[entries];
        colWidths = new int[entries];
        colIndices = new int[entries][];
        rowIndices = new short[entries];
    }
    /**
     * Fills one target group. Each ref in data is located on the current layer, and that tile's
     * pixel position is stored in fixed point. The hit count starts at 0.
     */
    private static void initTarget(int[] data, short type, int index)
    {
        int numElements=data.length ;
        
        rowHeights[index] = numElements;
        colWidths[index]  = 0;
        rowIndices[index]  = type;
        gridCells[index]  = new int[numElements];
        gridCosts[index]  = new int[numElements];
        gridBlocked[index]  = new boolean[numElements];
        colIndices[index]  = data;
        for(int i=0;i<numElements;i++) {
            TileMap.locateTile((byte)TileMap.currentLayer,data[i]);
            gridCells[index][i]  = GameSystem.intToFixed(TileMap.tileColumn*TileMap.tileWidth);
            gridCosts[index][i]  = GameSystem.intToFixed(TileMap.tileRow*TileMap.tileHeight);
            gridBlocked[index][i]  = false;
        }
    }

    /**
     * Moves only the first entry in group i whose ref equals refNo. When nothing matches, nothing
     * changes.
     */
    private static void updateTarget(int refNo,int i,int val1, int val2)
    {
        for(int c=0;c<GameLevel.rowHeights[i];c++) {
            if (colIndices[i][c] == refNo) {
                gridCells[i][c]=val1;
                gridCosts[i][c]=val2;
                break;
            }
        }
    }

   
    public static final void markTargetHit(Sprite sprite,int refCode)
    {
        int     index;
        boolean typeFound=false;
          index=0;
       
        // This loop ends only on a match, so sprite.type must equal one of the group types.
        // Otherwise the index runs past rowIndices.
        for(int i=0;typeFound==false;i++) {
            if ((GameLevel.rowIndices[i]==sprite.type)) {
                index = i;
                typeFound=true;
                break;
            }
        }

        for(int i=0;i<GameLevel.rowHeights[index];i++) {
            if (colIndices[index][i]==refCode) {
                gridBlocked[index][i]=true;
                // The hit count rises on every call that finds the ref, even if that entry was
                // already marked. checkCollectTimer and the other checks compare this count with
                // rowHeights.
                colWidths[index]+=1;
                if (sprite.type==51){
                	sprite.posX=sprite.posX-TileMap.offsetX;
                    sprite.posY=sprite.posY-TileMap.offsetY;
                    sprite.flags |=0x00000040;
                }
                break;
            }
        }

    }


    /**
     * Points the compass at the nearest target in group 0 that has not been hit, and hides it when
     * none is left or there is no player.
     */
    public static final void findNearestTarget()
    {
        int shortestDistance;
        int nearest;
        boolean initTargetSet=false;

        if (!hasTarget) return;
        if (GameLevel.player==null) {
            GameLevel.compassVisible=false;
            return;
        }

        // Distances are squared and in whole pixels, so a target more than about 3162 pixels away
        // is never chosen.
        shortestDistance = 9999999;
        nearest = -1;

        int playerX = GameSystem.fixedToInt(GameLevel.player.posX);
        int playerY = GameSystem.fixedToInt(GameLevel.player.posY);
        for(int i=0;i<rowHeights[0];i++) {
            int temp_y;
            int temp_x;
            temp_x=GameSystem.fixedToInt(gridCells[0][i]);
            temp_y=GameSystem.fixedToInt(gridCosts[0][i]);
            
            int distance = (playerX - temp_x)*(playerX - temp_x)+(playerY - temp_y)*(playerY - temp_y);
            if (distance < shortestDistance && !gridBlocked[0][i]) {
                shortestDistance = distance;
                nearest = i;
                initTargetSet=true;
            }
        }
        if (initTargetSet) {
            compassVisible=true;
            GameLevel.targetX = gridCells[0][nearest];
            GameLevel.targetY = gridCosts[0][nearest];
        }
        else {
            compassVisible=false;
        }
    }


    public static final void jitterEntity(Sprite sprite)
    {
        int tRad = GameSystem.fixedMultiply(GameSystem.scaleDecimal(15,2),angleBias);
        // Moves each coordinate the fraction tRad of the way toward the fixed-point position
        // 15,12.
        sprite.posX=GameSystem.fixedMultiply(GameSystem.intToFixed(15) - sprite.posX,tRad)+sprite.posX;
        sprite.posY=GameSystem.fixedMultiply(GameSystem.intToFixed(12) - sprite.posY,tRad)+sprite.posY;
    }
    public static final boolean isBonusLevel(int levelNo) 
    {
        return false;
    }
    public static final void onEntityTouched(Sprite sprite)
    {
        boolean found=false;

        switch(GameLevel.levelIndex) {
            case 1:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
                if (sprite.type==9) 
                    found=true;
                break;
            case 20:
                if (sprite.type==24 || sprite.type==33) 
                    found=true;
                break;
        }
        if (found) announceCountdown();
    }
    public static final void announceCountdown()
    {
        boolean above=false;
        boolean below=false;
        boolean end=false ;  
        // The countdown stops at zero. At milestones it shows the number and queues a popup.
        if (levelTimer>0 ) {
            levelTimer--;
             
            if (GameLevel.levelIndex==1 && 
                (levelTimer==50 || levelTimer==20 || levelTimer==10 )) above=true; 
            if (GameLevel.levelIndex==8 &&
                (levelTimer==25 || levelTimer==10 )) above=true;
            if (GameLevel.levelIndex==9 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) below=true;
            if (GameLevel.levelIndex==10 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) end=true;
            if (GameLevel.levelIndex==15 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) below=true;
            if (GameLevel.levelIndex==16 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) below=true;
            if (GameLevel.levelIndex==17 &&
                (levelTimer==20 || levelTimer==10)) above=true;
            
            if (above){
                setText(new StringBuffer(String.valueOf(levelTimer)).
                    append(" ").toString());
                queuePopup(57,2);
            }
            if (below){
                setText(new StringBuffer(String.valueOf(levelTimer)).
                    append(" ").toString());
                if (levelTimer==1)
                    queuePopup(59,2);
                else
                    queuePopup(58,2);
            }
            if (end){
                setText(new StringBuffer(String.valueOf(levelTimer)).
                    append(" ").toString());
                if (levelTimer==1)
                    queuePopup(61,2);
                else
                    queuePopup(60,2);
            }
            // On levels 9, 15 and 16, reaching zero is handled as success by checkSurvivalTimer,
            // so popup 47 is not queued there.
            if (levelTimer==0 
                && levelIndex!=9 && levelIndex!=15 && levelIndex!=16) {
                queuePopup(47,1);
            }
      	}
    }
 
    public static final void recordLevelVisit()
    {
        boolean success=false;
        System.out.println(new StringBuffer("s_levelNo:").append(levelIndex).toString());
        // Success follows the levelTimer convention for each group: 0 for countdowns, 1 for target
        // levels, and a clear 0x200 bit for timed survival.
        switch(levelIndex) {
      		case  1:
     		case  8:
     		case 17:
     		case 20:
        		if (levelTimer==0) success=true;
        		break;
     		case  2:
    		case  4:
    		case  6:
     		case 11:
     		case 14:
     		case 19:
        		if (levelTimer==1) success=true;
        		break;
    		case  3:
    		case  5:
    		case  9:
    		case 10:
     		case 15:
     		case 16:
        		if ((stateFlags & 0x00000200)==0)
                    success=true;
        		break;
     		default:
        		success=true;
			break;
        }
        
        if (!GameSystem.unlockedLevels[levelIndex] && success==true){
            GameSystem.unlockedLevels[levelIndex]=true;
        }
    }
   public static final void checkLevelTimer()
   {  
        long timelapsed = System.currentTimeMillis();
        // Time left is the limit minus the wall time since startTime, less elapsedTime and
        // pausedDuration. With a limit of 120000, a start 30000 ms ago and 5000 ms paused, rem is
        // 95000.
        int rem = (int)(GameLevel.timeLimit - (timelapsed - GameLevel.startTime - GameLevel.elapsedTime - GameLevel.pausedDuration));

        switch(GameLevel.levelIndex) {
            case 6:
                checkSixTimer(rem);
                break;
            case 2:
            case 4:
            case 19:
                checkCollectTimer(rem);
                break;
            case 9:
            case 15:
            case 16:
                checkSurvivalTimer(rem);
                break;
            case 13:
                checkCaptureTimer(rem);
                break;
            case 10:
                if (GameLevel.levelTimer==0) 
                    GameLevel.stateFlags |= 0x00000100;
                break;
            case 14:
                checkLevel14Timer(rem);
                break;
       }
   }

   public static final void checkCaptureTimer(int rem) {
       // Checks stop once the level is either complete (0x100) or failed (0x8000).
       if ((GameLevel.stateFlags & 0x8100)==0) {
           if (GameLevel.colWidths[0]==GameLevel.rowHeights[0]) 
               {
                   stateFlags|=0x00000100;
                   return;
               }
           if (rem <= 0)
               stateFlags |= 0x00008000;
       }
   }
   
   public static final void checkCollectTimer(int rem) {
       if (GameLevel.colWidths[0] == GameLevel.rowHeights[0]) 
           {
               GameLevel.stateFlags|=0x00000100;
               // levelTimer 1, the success value for recordLevelVisit, is set only when the last
               // target was hit before time ran out.
               if (rem > 0)
                   GameLevel.levelTimer = 1;
           } 
       else {
           // Bit 0x200 makes the out-of-time popup fire only once.
           if (rem <= 0 && ((GameLevel.stateFlags & 0x00000200)==0)) {
               queuePopup(46,1);
               GameLevel.stateFlags |= 0x00000200;
           }
       }
   }

   public static final void checkSixTimer(int rem) {
       if ((GameLevel.stateFlags & 0x8100)==0) {
           if (GameLevel.colWidths[0]==GameLevel.rowHeights[0]
               && GameLevel.colWidths[1]==GameLevel.rowHeights[1]) 
               {
                   stateFlags|=0x00000100;
                   GameLevel.levelTimer = 1;
               }
           // This runs after the check above, so finishing both groups after the limit still
           // leaves levelTimer 0. Finishing only the first group in time ends the level without
           // the success value.
           if (colWidths[0]==rowHeights[0]
               && rem <= 0)
               {
                   stateFlags|=0x00000100;
                   GameLevel.levelTimer = 0;
               } else {
                   if (colWidths[0] != rowHeights[0]
                       && rem <=0) {
                       stateFlags |= 0x00008000;
                   }
                   
               }
       }
   }

   public static final void checkSurvivalTimer(int rem) {
       if (GameLevel.levelTimer ==0) {
           GameLevel.stateFlags |= 0x100;
       }
       else {
           if (rem <= 0 && ((GameLevel.stateFlags & 0x00000200)==0)) {
               queuePopup(46,1);
               GameLevel.stateFlags |= 0x00000200;
           }
       }
   }
   
   public static final void checkLevel14Timer(int rem) {
       // Mask 0x300 fires this only while the level is neither complete nor already timed out.
       // Setting levelTimer to 0 denies the success value of 1.
       if (GameLevel.levelFrame==0 && ((GameLevel.stateFlags & 0x00000300)==0)
           && rem <= 0) {
           queuePopup(46,1);
           GameLevel.stateFlags |= 0x00000200;
           GameLevel.levelTimer = 0;
       }
   }


   public static final void countKill(short type)
   { 
        switch(type) {
            case 9:
            case 15:
            case 24:
            case 33:
            case 96:
                actionBits++;
                break;
        }
   }
    /**
     * Must run before trackFrameTrend, which writes into frameHistory without a null check.
     */
    public static final void initFrameHistory()
    {
      frameHistory    = new int[10];
      historyTail     = 0;
      historyHead     = 0;
      stepEnd         = 0;
      historyCount    = 0;
    }

    public static final void clearFrameHistory()
    {
      frameHistory    = null;
    }

    // Ring buffer of the last ten frame ticks; counts consecutive calls where
    // those ten entries span less than 300 ticks.
    public static final int trackFrameTrend()
    {
        frameHistory[historyHead++] = GameLevel.frameTick;
        
        if (historyHead == 10) historyHead = 0;

        // When the head catches the tail, the tail is pushed one slot ahead so it always points at
        // the oldest kept entry.
        if (historyTail == historyHead) {
            historyTail++;
            if (historyTail == 10) historyTail = 0;
        }

        historyCount++;
        // Returns 0 until the buffer has been filled once.
        if (historyCount<10) return 0;

        if ((frameTick - frameHistory[historyTail]) < 300) stepEnd++;
        else stepEnd=0;

        return stepEnd;
    }


    public static final void initSlotTable()
    {
        cellTypes = new short [16];
        cellFlags = new byte  [4];
        // -1 marks an empty type slot.
        for(int i=0;i<16;i++) cellTypes[i] = -1;
        cellCount = 0;
    }

    
    public static final void releaseSlotTable()
    {
        cellTypes = null;
        cellFlags = null;
    }

    
}
