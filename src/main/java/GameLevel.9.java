import java.util.Random;

public final class GameLevel
{
    public static int 			levelIndex;
    public static int 			count2;
    public static int 			coinCount2;
    public static long 			timeLimit;
    public static boolean 		paused;
    public static short 		cursorX;
    public static short 		bulletDamage;
    public static short 		bombRadius;
    public static int 			enemyCount;
    public static int 			bulletCount2;
    public static int 			angleBias;
    public static final int 	SLOT_COUNT;
    public static final int 	ACTIVE_MASK;
    public static final int 	MAX_LIFE;
    public static int 			textAlpha;
    public static int 			comboCount;
    public static int 			animTick;
    public static boolean 		isMusicOn;
    public static String 		titleText;
    public static String 		bodyText;
    public static int 			menuSelect;
    public static int 			stateFlags;
    public static long 			elapsedTime;
    public static Random 		random;
    public static int 			frameTick;
    public static Sprite 		player;
    public static int 			effect3X;
    public static int 			effect3Y;
    public static int 			effect3VelX;
    public static int 			effect3VelY;
    public static int 			effect3StartTick;
    public static int 			bulletCount;
    public static final short[] bonusTable;
    public static int 			livesTarget;
    public static int 			barrierHealth;
    public static int 			barrierMax;
    public static int 			barrierStart;
    public static final int 	SPAWN_DELAY;
    public static final int 	TICK_PERIOD;
    public static int 			cameraY;
    public static boolean 		fadeDone;
    private static short[] 		cellTypes;
    private static byte[] 		cellFlags;
    private static int 			cellCount;
    public static final int 	rangeA;
    public static final int 	rangeB;
    private static int 			mapColumns;
    private static int 			mapRows;
    private static int 			mapOffsetX;
    private static int 			mapOffsetY;
    private static int 			fadeLevel;
    private static short 		mapLayer;
    private static int 			mapSeed;
    private static int 			mapTick;
    private static byte 		mapPhase;
    public static final int 	pathX;
    public static final int 	pathY;
    public static final int 	pathZ;

    // Stores a group of four entity ids; each bit of the group's mask marks a live entry (-1 = empty)
    public static final void registerSlotGroup(short id1, short id2, short id3, short id4)
    {
        // Group g fills cellTypes[4g..4g+3]; bit k of cellFlags[g] belongs to cellTypes[4g+k].
        int index = cellCount << 2;
        cellTypes[index++] = id1;
        cellTypes[index++] = id2;
        cellTypes[index++] = id3;
        cellTypes[index] = id4;
        byte mask = 0;
        if (id1 != -1)
        {
            mask = 1;
        }
        if (id2 != -1)
        {
            mask |= 2;
        }
        if (id3 != -1)
        {
            mask |= 4;
        }
        if (id4 != -1)
        {
            mask |= 8;
        }
        cellFlags[cellCount++] = mask;
        // Only four groups exist (16 ids, the range clearSlot scans); a fifth call wraps and
        // overwrites group 0.
        if (cellCount == 4)
        {
            cellCount = 0;
        }
    }

    // Clears the entity's bit in its group; when the whole group is gone a bonus is released
    public static final void clearSlot(Sprite sprite)
    {
        int index = 0,angle = 0,found = 0;
        final short id = sprite.id;
        // Only the first slot with a matching id is cleared; an id not present changes nothing.
        while (index < 16 && found == 0)
            if (cellTypes[index] == id)
                found = 1;
            else
                ++index;
        if (found != 0)
        {
            final int group = index >> 2;
            // Example: index 6 is group 1, bit 2, so mask bit 4 is cleared.
            cellFlags[group] &= ~(byte)(1 << index - (group << 2));
            // The test runs on every call that finds the id, so clearing an id of an already
            // emptied group releases the bonus again.
            if (cellFlags[group] == 0)
            {
                effect3X = sprite.x;
                effect3Y = sprite.y;
                effect3StartTick = frameTick;
                effect3VelX = GameSystem.cos(angle = (Math.abs(random.nextInt()) % 360)) * 250;
                effect3VelY = -GameSystem.sin(angle) * 250;
                // Taking the remainder before abs keeps the index within 0..length-1.
                bulletCount = Math.abs(random.nextInt() % bonusTable.length);
                spawnBonusAt(sprite.x, sprite.y);
            }
        }
    }

    public static final void randomizeHeading(final Sprite sprite, final int n)
    {
        sprite.targetAngle = GameSystem.toFixed(Sprite.rollValue(sprite,200,360,n));
        sprite.turnSpeed = GameSystem.toFixed(6);
    }

    public static final void steerTowardPlayer(final Sprite sprite)
    {
        int dx = Math.abs(player.x - sprite.x);
        int dy = Math.abs(player.y - sprite.y);
        int angle;
        int cos = GameSystem.cos(angle = GameSystem.angleOf(dx, dy));
        int distance;
        if (angle < 175)
        {
            // Dividing the horizontal gap by the cosine of the angle gives the straight-line
            // distance.
            distance = GameSystem.toInt(GameSystem.fixedDiv(dx,cos));
        }
        else    distance = GameSystem.toInt(dy);

        final int roll = Sprite.rollValue(sprite,300,30,8);
        if (distance < 60)
        {
            // Close in, the sprite copies the player's heading and speed and travels alongside.
            sprite.targetAngle=player.targetAngle;
            sprite.speed=player.speed;
            if(Sprite.lureActive&&roll<30)
            {
                sprite.targetAngle=GameSystem.toFixed(GameSystem.angleOf(Sprite.lure.x-sprite.x,Sprite.lure.y-sprite.y));
            }
        }
        else
        {
            int heading = GameSystem.angleOf(player.x - sprite.x,player.y - sprite.y);
            sprite.targetAngle = GameSystem.toFixed(heading);
            int turn;
            // Smallest turn between the new heading and the current angle, 0..180 degrees.
            if ((turn = heading - GameSystem.toInt(sprite.angle)) < 0) turn = -turn;
            if (turn > 180) turn = 360 - turn;
            if (turn < 25) sprite.targetAngle = sprite.angle;
            // Capping at 120 keeps the ratio at most 1; at 90 the ratio is 0.5 and speed lands
            // halfway between rangeA and rangeB.
            if (distance > 120) distance = 120;
            // speed scales from rangeA to rangeB over distances 60..120
            int ratio = GameSystem.fixedDiv(GameSystem.toFixed(distance-60),GameSystem.toFixed(60));
            sprite.speed = GameSystem.fixedMul(rangeB - rangeA, ratio) + rangeA;
        }
        // Fires only while the lure is active, once every toInt(TICK_PERIOD) frames.
        if (frameTick % GameSystem.toInt(TICK_PERIOD) == 0 && Sprite.lureActive)
        {
            spawnBullet(20,124,sprite.x,sprite.y,sprite.facing,sprite.facing,GameSystem.toFixed(7),24,3);
        }
    }

    public static final void applyStateFlags(Sprite sprite,int id)
    {
        Sprite source = Sprite.findById((short)id);
        // Without a source sprite, depth and flags stay as they were.
        if(source==null)
            return;
        sprite.depth=source.depth;
        // Flag 32 is cleared first so it reflects only the tile under the sprite now; it is set
        // when that tile on the active layer is 0.
        sprite.flags &= ~32;
        if(TileMap.activeLayer!=-1
            && TileMap.tileAt((byte)TileMap.activeLayer,GameSystem.toInt(sprite.x),GameSystem.toInt(sprite.y))==0)
        {
            sprite.flags|=32;
        }
    }

    public static final void updateWander(final Sprite sprite,int flag,int id)
    {
        int tX,tY;
        Sprite s;
        // flag 0 and 1 are tested separately; any other value does nothing.
        if(flag==0)
        {
            // Waypoints fall 50 pixels inside each map edge: for a 320-pixel width tX is 220 and X
            // is 50..269. The map must exceed 100 pixels each way, since exactly 100 makes the
            // remainder divide by zero.
            tX=TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth-100;
            tY=TileMap.rows[TileMap.mapIndex]*TileMap.tileHeight-100;
            sprite.waypointX=GameSystem.toFixed(Math.abs(random.nextInt()%tX)+50);
            sprite.waypointY=GameSystem.toFixed(Math.abs(random.nextInt()%tY)+50);
            sprite.aiState=0;
        }
        if(flag==1)
        {
            updateTarget(sprite.linkId,0,sprite.x,sprite.y);
            switch(sprite.aiState)
            {
                case 0 :
                {
                    tX=sprite.waypointX-sprite.x;
                    tY=sprite.waypointY-sprite.y;
                    int heading=GameSystem.angleOf(tX,tY);
                    int turn=heading-GameSystem.toInt(sprite.angle);
                    if (turn < 0) turn = -turn;
                    if (turn > 180) turn = 360 - turn;
                    // small deviations keep the current heading
                    if (turn >= 25) sprite.targetAngle=GameSystem.toFixed(heading);
                    tX=GameSystem.toInt(tX);
                    tY=GameSystem.toInt(tY);
                    // Within 100 pixels of the waypoint a new one is picked.
                    if(tX*tX+tY*tY<10000)
                    {
                        tX=TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth-100;
                        tY=TileMap.rows[TileMap.mapIndex]*TileMap.tileHeight-100;
                        sprite.waypointX=GameSystem.toFixed(Math.abs(random.nextInt()%tX)+50);
                        sprite.waypointY=GameSystem.toFixed(Math.abs(random.nextInt()%tY)+50);
                    }
                    tX=player.x-sprite.x;
                    tY=player.y-sprite.y;
                    tX=GameSystem.toInt(tX);tY=GameSystem.toInt(tY);
                    tX=tX*tX+tY*tY;
                    // Within 60 pixels of the player the sprite is caught: it is hidden, the
                    // sprite with the given id is destroyed, and it stops and waits in state 1.
                    if(tX<60*60)
                    {
                        markTargetHit(sprite,sprite.linkId);
                        hideEntity(sprite);
                        GameSystem.triggerEffect(1);
                        queuePopup(115,1);
                        if((s=Sprite.findById((short)id))!=null)
                            s.destroy();
                        sprite.aiState=1;
                        sprite.flags|=1<<11;
                        sprite.counter=0;
                        sprite.flags&=~8;
                        sprite.speed=0;sprite.velocity=0;
                        return;
                    }
                    break;
                }
                case 1 :
                {
                    // State 1 waits for fadeDone, then plays animation 77 and moves to state 2,
                    // which sets flag 2 unless flag 512 is set.
                    if(fadeDone)
                    {
                        sprite.setAnimation((short)77,(byte)1,(byte)1,(short)-1,false);
                        sprite.aiState=2;
                        return;
                    }
                    break;
                }
                case 2 :
                {
                    if((sprite.flags&512)==0)
                        sprite.flags|=2;
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static final void setupSpawn(Sprite sprite,int side,int barrier)
    {
        // With angleBias at fixed-point 1, step is 4 for side 0 and 5 otherwise, so a leg takes
        // 250 or 200 frames; a larger bias moves faster.
        int step=GameSystem.toInt(GameSystem.fixedMul(GameSystem.toFixed(side==0?4:5),angleBias));
        // These fields carry the path between frames: waypointX is the leg's start X, waypointY
        // its end X, homeX the start height, homeY the end height, and homeRadius the progress
        // 0..1000.
        int startX=sprite.waypointX;
        int endX=sprite.waypointY;
        int startY=sprite.homeX;
        int endY=sprite.homeY;
        int progress=sprite.homeRadius;
        // On the first frame after spawning, progress is forced to 1000 so a new leg starts at
        // once from a quarter (side 0) or three quarters of the map width at height 30; for 320
        // pixels that is 80 or 240.
        if(frameTick==sprite.spawnTick+1)
        {
            progress=1000;
            endY=GameSystem.toFixed(30);
            endX=GameSystem.toFixed(TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth)>>1;
            if(side==0)endX>>=1;
            else endX+=endX>>1;
            livesTarget=barrier;
            barrierMax=barrier;
            barrierHealth=barrier;
            barrierStart=barrier;
        }
        // barrierHealth only drops here, following the sprite's health down.
        if(barrierHealth>sprite.health)
            barrierHealth=sprite.health;
        // progress runs 0..1000 between the previous and the next random position
        if(progress==1000)
        {
            startX=endX;startY=endY;
            // Only levels 12 and 20 pick a new X; other levels keep the previous X and move only
            // vertically.
            switch(levelIndex)
            {
                case 12:
                    endX=GameSystem.toFixed(TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth)>>1;
                    int offset=GameSystem.toFixed(48+38);
                    offset=Math.abs(random.nextInt()%offset);
                    // Level 12 keeps each side 10 to under 96 pixels from the centre, side 0 to
                    // the left and the other to the right.
                    if(side==0)
                        endX=endX-GameSystem.toFixed(10)-offset;
                    else
                        endX=endX+GameSystem.toFixed(10)+offset;
                    break;
                case 20:
                    int width=TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth;
                    endX=Math.abs(random.nextInt()%(96+76));
                    // Shift binds looser than minus, so this adds (width-172)>>1 and centres a
                    // 172-pixel band; for a 320-pixel map X falls in 74..245.
                    endX+=width-(96+76)>>1;
                    endX=GameSystem.toFixed(endX);
                    break;
                default:
                break;
            }
            // The new height is 0 up to under 60 pixels.
            endY=random.nextInt()%GameSystem.toFixed(60);
            if(endY<0)endY=-endY;
            progress=0;
        }
        sprite.x=(endX-startX)*progress/1000+startX;
        int height=(endY-startY)*progress/1000+startY;
        // Height is measured upward from 128 pixels below cameraY, lifted a further 10 pixels.
        sprite.y=cameraY+GameSystem.toFixed(128)-height-GameSystem.toFixed(10);
        progress+=step;
        if(progress>1000)progress=1000;
        sprite.waypointX=startX;sprite.waypointY=endX;
        sprite.homeX=startY;sprite.homeY=endY;
        sprite.homeRadius=progress;
    }

    public static final void updateDrift(Sprite s,int barrier)
    {
        if(s.cooldown==0)
        {
            Sprite.rollValue(s,300,15,8);
            if(Sprite.lureActive)
                spawnBullet(20,124,s.x,s.y,0,s.facing,GameSystem.toFixed(7),2,3);
            // A larger angleBias shortens the wait between shots.
            s.cooldown=GameSystem.toInt(GameSystem.fixedDiv(SPAWN_DELAY<<1,angleBias));
        }
        else s.cooldown--;
        // At angleBias fixed-point 1, steps of 6 make a leg last about 167 frames.
        int step=GameSystem.toInt(GameSystem.fixedMul(GameSystem.toFixed(6),angleBias));
        int startX=s.waypointX;
        int endX=s.waypointY;
        int startY=s.homeX;
        int endY=s.homeY;
        int progress=s.homeRadius;
        if(frameTick==s.spawnTick+1)
        {
            progress=1000;
            endY=GameSystem.toFixed(30);
            endX=GameSystem.toFixed(TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth)>>1;
            // Every leg here starts from a quarter of the map width.
            endX=endX>>1;
            livesTarget=barrier;
            barrierMax=barrier;
            barrierHealth=barrier;
            barrierStart=barrier;
            // Zeroing the cooldown makes the next frame fire.
            s.cooldown=0;
        }
        if(progress==1000)
        {
            int width=TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth;
            startX=endX;startY=endY;
            endX=Math.abs(random.nextInt()%(96+76));
            // As in setupSpawn this adds (width-172)>>1, so X stays in a 172-pixel band centred on
            // the map.
            endX+=width-(96+76)>>1;endX=GameSystem.toFixed(endX);
            endY=random.nextInt()%GameSystem.toFixed(60);
            if(endY<0)endY=-endY;
            progress=0;
        }
        // Unlike setupSpawn, barrierHealth tracks health both up and down here.
        barrierHealth=s.health;
        s.x=(endX-startX)*progress/1000+startX;
        int height=(endY-startY)*progress/1000+startY;
        s.y=cameraY+GameSystem.toFixed(128)-height;
        progress+=step;
        if(progress>1000)progress=1000;
        s.waypointX=startX;s.waypointY=endX;
        s.homeX=startY;s.homeY=endY;
        s.homeRadius=progress;
    }

    public static final void updateSway(final Sprite sprite,int barrier)
    {
        int step=GameSystem.toInt(GameSystem.fixedMul(GameSystem.toFixed(4),angleBias));
        // Path state lives in class statics, not in the sprite, so every sprite running this
        // shares one path.
        if(frameTick==sprite.spawnTick+1)
        {
            fadeLevel=1000;
            mapOffsetX=0;
            mapColumns=GameSystem.toFixed(TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth)>>1;
            livesTarget=barrier;
            barrierMax=barrier;
            barrierHealth=barrier;
            barrierStart=barrier;
        }
        // mapColumns/mapOffsetX hold the next position, mapRows/mapOffsetY the previous one
        if(fadeLevel==1000)
        {
            int width=TileMap.columns[TileMap.mapIndex]*TileMap.tileWidth;
            mapRows=mapColumns;
            mapOffsetY=mapOffsetX;
            mapColumns=Math.abs(random.nextInt()%192);
            // This adds (width-192)>>1 and centres a 192-pixel band; for a 320-pixel map X lands
            // in 64..255.
            mapColumns+=width-192>>1;
            mapColumns=GameSystem.toFixed(mapColumns);
            mapOffsetX=random.nextInt()%2048;
            fadeLevel=0;
        }
        sprite.x=(mapColumns-mapRows)*fadeLevel/1000+mapRows;
        int offsetY=(mapOffsetX-mapOffsetY)*fadeLevel/1000+mapOffsetY;
        sprite.y=cameraY+GameSystem.toFixed(128)+offsetY;
        fadeLevel+=step;
        if(fadeLevel>1000)
        {
            fadeLevel=1000;
        }
        barrierHealth=sprite.health;
        // No shots above 500 health; below that the interval shortens to 30, 20, 15, then 9 frames
        // at 200 or less.
        if(sprite.health>500)
            return;
        int period;
        if(sprite.health>400)period=30;
        else
        if(sprite.health>300)period=20;
        else
        if(sprite.health>200)period=15;
        else period=9;
        if(frameTick%period==0)
        {
            int px=GameSystem.toInt(sprite.x);
            int py=GameSystem.toInt(sprite.y);
            // Offsets are -20..19 pixels in X and -30..9 in Y.
            Sprite s=Sprite.spawn((short)42,px+(Math.abs(random.nextInt()%40)-20),py+(Math.abs(random.nextInt()%40)-30),
                    Resources.animations[5],(short)3,sprite.layer);
            s.setBehavior(0,(short)136,(short)0,(short)0,(short)0,(short)0,(short)0);
        }
    }

    public static final void updateChase(final Sprite sprite,int maxHealth,int spreadX,int spreadY)
    {
        // At full health nothing spawns and the countdown resets.
        if(sprite.health==maxHealth)
        {
            sprite.delay=0;
            return;
        }
        if(sprite.delay==0)
        {
            int kind=sprite.type==79?3:5;
            int x = GameSystem.toInt(sprite.x);
            int y = GameSystem.toInt(sprite.y);
            // spreadX, spreadY and maxHealth must be nonzero; a spread of 40 gives offsets
            // -20..19.
            spreadX=Math.abs(random.nextInt()%spreadX)-(spreadX>>1);
            spreadY=Math.abs(random.nextInt()%spreadY)-(spreadY>>1);
            Sprite s=Sprite.spawn((short)42,x+spreadX,y+spreadY,Resources.animations[kind],(short)3,sprite.layer);
            s.setBehavior(0,(short)136,(short)0,(short)0,(short)0,(short)0,(short)0);
            // Lower health means shorter waits: maxHealth 200 and health 100 give 25 plus 0..4
            // frames.
            sprite.delay=sprite.health*50/maxHealth;
            sprite.delay+=Math.abs(random.nextInt()%5);
        }
        else
            sprite.delay--;
    }

    /**
     * Phase 0 disables targeting, 1 follows the sprite with id node, and 2 aims at the pixel point
     * x,y.
     */
    public static final void setTargetSource(byte phase, short node, int x, int y)
    {
        mapPhase = phase;
        mapLayer = node;
        mapSeed = x;
        mapTick = y;
    }

    public static final void updateTargeting(final Sprite sprite, int type)
    {
        int x = 0, y = 0;
        short rotation = 0;
        Sprite t = null;
        switch (mapPhase)
        {
        case 0:
            return;
        case 1:
            // A missing sprite skips both aiming and movement this frame.
            if ((t = Sprite.findById(mapLayer)) == null)
            {
                return;
            }
            x = t.x;
            y = t.y;
            // The target's type is passed on so updateApproach can widen its stop distance for
            // type 53.
            rotation = t.type;
            break;
        case 2:
            x = GameSystem.toFixed(mapSeed);
            y = GameSystem.toFixed(mapTick);
            break;
        }
        // Phase values other than 0..2 leave x and y at 0 and aim at the origin; only type 0 acts.
        switch (type)
        {
        case 0:
            aimAt(sprite, x, y, rotation);
            break;
        }
    }

    public static final void aimAt(final Sprite sprite,int x, int y, short g)
    {
        int rotation = GameSystem.angleOf(x - sprite.x, y - sprite.y);    // Rotation (deg)
        int difference = Math.abs((short) rotation - sprite.facing);
        if (difference > 180)
            difference = 360 - difference;
        int coneSpan;                    // half-span of the firing arc, in degrees
        switch (sprite.weaponType)
        {
        case 0:
        case 1:
        case 2:
            coneSpan = 40;              // narrow cone for weapon types 0-2
            break;
        default:
            coneSpan = 180;             // full-circle fire
            break;
        }
        
        // Here cooldown holds the frame at which the next shot is allowed, while updateDrift
        // counts the same field down to zero; delay is the fire interval here but a countdown in
        // updateChase.
        if (frameTick >= sprite.cooldown && difference < coneSpan)
        {
            fireWeapon(sprite, x, y, sprite.weaponType, sprite.shotSpeed);
            // A larger angleBias shortens the interval between shots.
            sprite.cooldown = frameTick +
                        GameSystem.toInt(GameSystem.fixedDiv(sprite.delay, angleBias));
        }
        
        // States other than 0 and 1 still fire but do not move.
        switch(sprite.aiState)
        {
            case 0: 
                updateApproach(sprite, x, y, g);
                return;
            case 1: 
                updateReturn(sprite, x, y);
                break;
        }
    }

    public static final void updateReturn(final Sprite sprite,int x,int y)
    {
        int dx = sprite.homeX - sprite.x;
        int dy = sprite.homeY - sprite.y;
        sprite.targetAngle = GameSystem.toFixed((short) GameSystem.angleOf(dx, dy));
        sprite.turnSpeed = pathZ;
        sprite.speed = pathX;
        sprite.accel = pathY;

        // Example with homeRadius 100 pixels: approach resumes when the target is within 80 pixels
        // of home on both axes, and state 2 starts once the sprite is within 40 pixels of home.
        int runtimeObjectScale = sprite.homeRadius * 4 / 5;
        // Resume the approach once the target is back inside the home area
        if (x > sprite.homeX - runtimeObjectScale && x < sprite.homeX + runtimeObjectScale
            && y > sprite.homeY - runtimeObjectScale && y < sprite.homeY + runtimeObjectScale)
        {
            sprite.aiState = 0;
        }
        // x and y now hold the sprite's pixel offset from home. This test comes after the state 0
        // test, so state 2 wins when both hold.
        x = GameSystem.toInt(dx);
        y = GameSystem.toInt(dy);
        runtimeObjectScale = GameSystem.toInt(sprite.homeRadius) * 2 / 5;
        if (x * x + y * y < runtimeObjectScale * runtimeObjectScale && (sprite.flags & 4) == 0)
        {
            sprite.aiState = 2;
        }
    }

    
    public static final void updateApproach(final Sprite sprite,int x,int y,short g)
    {
        int dx = x - sprite.x;
        int dy = y - sprite.y;
        short rotation = (short) GameSystem.angleOf(dx, dy);    // Rotation (deg)
        sprite.targetAngle = GameSystem.toFixed(rotation);
        
        int turn = rotation - GameSystem.toInt(sprite.angle);
        if (turn < 0) turn = -turn;
        if (turn > 180) turn = 360 - turn;
        if (turn < 25) 
        {
        	sprite.targetAngle = sprite.angle;
        }	// Smooth turning at small angles
        sprite.turnSpeed = sprite.baseTurnSpeed;
        
        sprite.speed=sprite.baseSpeed;
        sprite.accel = GameSystem.toFixed(1);
        int distX = GameSystem.toInt(dx);
        int distY = GameSystem.toInt(dy);
        int distance = distX * distX + distY * distY;
        // Speed scales with squared distance capped at 5000 (about 71 pixels); at 50 pixels,
        // 2500/5000 gives half of baseSpeed.
        if (distance > 5000)
        {
            distance = 5000;
        }
        // squared stop distance; larger when following an entity of type 53
        int magnetDistance = (mapPhase == 1 && g == 53) ? 3500 : 500;
        // 500 is about 22 pixels and 3500 about 59.
        if (distance < magnetDistance)
        {
            distance = 0;
        }
        sprite.speed = (sprite.speed * distance) / 5000;
        // Leaving the square of homeRadius around home hands over to updateReturn.
        if (x < sprite.homeX - sprite.homeRadius || x > sprite.homeX + sprite.homeRadius
        	|| y < sprite.homeY - sprite.homeRadius || y > sprite.homeY + sprite.homeRadius)
        {
        	sprite.aiState = 1;
        }
    }

    public static final void fireWeapon(final Sprite sprite,int x,int y,byte type,int speed)
        {
            int angle = 0;
            int group = -1;
            // Types 4..6 match no case here: angle stays 0 and group stays -1, so they pass
            // neither cap. Type 11 has no cap either.
            switch(type)
            {
                case 3:
                group=1;
                break;
                case 0:
                case 1:
                case 2:
                angle=sprite.facing;
                group=0;
                break;
                case 11:
                angle=sprite.facing;
                break;
                case 7:
                case 8:
                case 9:
                angle=(short)GameSystem.angleOf(x-sprite.x,y-sprite.y);
                group=0;
                break;
                case 10:
                // waypointX is reused as a rotating angle, advancing 40 degrees per shot and kept
                // in 0..359.
                sprite.waypointX+=40;
                sprite.waypointX%=360;
                angle=sprite.waypointX;
                group=1;
            }
            // group 0 and group 1 shots have separate caps
            switch(group)
            {
                case 0:if(bulletCount2>=8)return;break;
                case 1:if(enemyCount>=9)return;
            }
            int offsetAngle=0,offset=0;
            // Bit 21 of stateFlags moves the muzzle 24 units along the facing.
            if((stateFlags&2097152)!=0)
            {
                offset=24;
                offsetAngle=sprite.facing;
            }
            emitShot(type,angle,sprite,offsetAngle,speed,offset,group);
        }
        public static final void fireAttack(final Sprite sprite,int type)
        {
        	int angle=0,speed=0,group=-1;
            switch(type)
            {
            case 3:group=1;speed=GameSystem.toFixed(2);break;
            case 4:
            case 5:
            // Fixed types fire at 180 degrees; 7..9 aim at the player.
            case 6:angle=180;speed=GameSystem.toFixed(2);group=0;break;
            case 11:angle=180;speed=GameSystem.toFixed(3);break;
            case 10:
                sprite.waypointX+=40;
                sprite.waypointX%=360;
                angle=sprite.waypointX;
                group=1;break;
            case 0:
            case 1:
            case 2:
                angle=180;speed=GameSystem.toFixed(3);group=0;break;
            case 7:
            case 8:
            case 9:
                angle=(short)GameSystem.angleOf(player.x-sprite.x,player.y-sprite.y);
                speed=GameSystem.fixedFraction(25,1);group=0;
            }
            switch(group)
            {
                case 0:
                if(bulletCount2>=8)
                return;
                break;
                case 1:
                if(enemyCount>=9)
                return;
            }
            int offset=0,offsetAngle=sprite.facing;
            if((stateFlags&2097152)!=0)
                offset=24;
            else offsetAngle=0;
            emitShot(type,angle,sprite,offsetAngle,speed,offset,group);
        }
    public static final void emitShot(int type,int angle,final Sprite sprite,int offsetAngle,int speed,int offset,int group)
    {
        // Unlisted types emit nothing.
        switch(type)
        {
            case 0:
            case 4:
            case 7:
                spawnBullet(27,127,sprite.x,sprite.y,angle,offsetAngle,speed,offset,group);
            return;
            case 1:
            case 5:
            case 8:
                emitSpread(angle,sprite.x,sprite.y,offsetAngle,speed,offset,group);
            return;
            case 2:
            case 6:
            case 9:
                emitWideSpread(angle,sprite.x,sprite.y,offsetAngle,speed,offset,group);
            return;
            case 3:
                emitRing(sprite.x,sprite.y,speed,group);
            return;
            case 10:
	            spawnBullet(27,127,sprite.x,sprite.y,angle,0,GameSystem.toFixed(2),0,group);
	            return;
            case 11:
	            // Type 11 fires only while sprite flag 4 is set.
	            if((sprite.flags&4)!=0)
	            spawnBullet(87,188,sprite.x,sprite.y,angle,angle,GameSystem.toFixed(3),0,group);
	            return;
        }
    }

    // Nine shots spaced 40 degrees apart from a random start angle
    public static final void emitRing(int x,int y,int speed,int group)
    {
        // Taking the remainder before abs keeps the start angle in 0..359.
        int angle=Math.abs(random.nextInt()%360);
        for(int shot=0;shot<9;shot++)
        {
            spawnBullet(27,127,x,y,angle,0,speed,0,group);
            if((angle+=360/9)>=360)angle-=360;
        }
    }

    public static final void emitSpread(int angle,int x,int y,int offsetAngle,int speed,int offset,int group)
    {
        int i;
        // Two shots 7 degrees either side with no centre shot; angle 3 gives 356 and 10.
        if((i=angle-7)<0)i+=360;
        spawnBullet(27,127,x,y,i,offsetAngle,speed,offset,group);
        if((i=angle+7)>=360)i-=360;
        spawnBullet(27,127,x,y,i,offsetAngle,speed,offset,group);
    }

    public static final void emitWideSpread(int angle,int x,int y,int offsetAngle,int speed,int offset,int group)
    {
        int i;
        // A centre shot plus two 10 degrees either side, wrapped into 0..359.
        spawnBullet(27,127,x,y,angle,offsetAngle,speed,offset,group);
        if((i=angle-10)<0)i+=360;
        spawnBullet(27,127,x,y,i,offsetAngle,speed,offset,group);
        if((i=angle+10)>=360)i-=360;
        spawnBullet(27,127,x,y,i,offsetAngle,speed,offset,group);
    }
}
