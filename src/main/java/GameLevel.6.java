import java.util.Random;

public final class GameLevel
{
    public static int levelIndex;
    public static int stage;
    public static long timeLimit;
    public static boolean paused;
    public static short sectionId;
    public static int enemyCount;
    public static int bulletCount2;
    public static int menuCursor;
    public static int angleBias;
    public static final int baseSpeed;
    public static final int topSpeed;
    public static final int minDepth;
    public static final int maxDepth;
    public static int hudMode;
    public static String bodyText;
    public static int stateFlags;
    public static int highScore;            // bitmask of pickup popups already shown
    public static int gameState;
    public static Random random;
    public static Sprite player;
    public static int stateTimer;
    public static int barY;
    public static int bottomClamp;
    public static final int playerStepX;
    public static final int playerStepY;
    public static final int normalBufferLimit;
    public static final int normalBufferMark;
    public static final int normalFuelRate;
    public static final int altBufferLimit;
    public static final int altBufferMark;
    public static final int altFuelRate;
    public static final int initialBoost;
    public static final int initialBoostLimit;
    public static final int initialBoostStep;
    public static final int energyDuration;
    public static int cameraX;
    public static int cameraY;
    public static int bufferSize;
    public static int bufferOffset;
    public static int bufferLimit;
    public static int bufferMark;
    public static int fuelRate;
    public static int boost;
    public static int boostLimit;
    public static int boostStep;
    public static byte pendingType;
    public static int maxScrollSpeed;
    public static int queueMark;
    public static int queueSize;            // vertical scroll speed, sign gives direction
    public static int targetSpeed;
    public static int jumpPhase;
    public static int subState;
    public static int queueStep;            // turn-around animation step
    public static int animFrame2;           // walk animation frame (0-8)
    public static int nextScreen;
    public static int respawnTicks;
    public static int invulnTicks;
    public static int energyBoostTicks;
    public static int energy2;
    public static int levelCounter;
    public static int bombCountA;
    public static int bombCountB;
    public static int mineCount;
    public static boolean fireHeld;
    public static boolean actionPending;
    public static final int gravity;
    public static final int turnThreshold;
    public static final int turnSpeed;
    public static final int cameraStep;
    public static int sceneIndex;
    public static int sceneCount;
    private static int altStage;

    public static final void updateReversibleScroll( Sprite p )
    {
        // When either bit of 0x8100 is set, nothing moves this frame: no scroll, camera, input or
        // clamping.
        if ( ( stateFlags & 0x8100 ) != 0 )
        {
            return;
        }

        int margin = GameSystem.intToFixed( 60 );

        // A positive queueSize moves the player up, since y decreases.
        p.y -= GameSystem.fixedMultiply( queueSize, angleBias );

        int targetY;
        // The camera target keeps the player 78 px below the view top when heading up and 50 px
        // when heading down. This gives more view ahead in the direction of travel.
        if ( queueSize > 0 )
        {
            targetY = p.y - GameSystem.intToFixed( 78 );
        }
        else
        {
            targetY = p.y - GameSystem.intToFixed( 50 );
        }

        if ( targetY < 0 )
        {
            targetY = 0;
        }

        // The camera eases toward the target by cameraStep per frame and never overshoots it.
        if ( cameraY < targetY )
        {
            cameraY += GameSystem.fixedMultiply( cameraStep, angleBias );
            if ( cameraY > targetY )
            {
                cameraY = targetY;
            }
        }
        else
        {
            cameraY -= GameSystem.fixedMultiply( cameraStep, angleBias );
            if ( cameraY < targetY )
            {
                cameraY = targetY;
            }
        }

        // Within 60 px of a side of the 128 px view, the camera moves by the same step as the
        // player, so the player holds still on screen. The camera stays within [0, map width −
        // 128].
        if ( p.x - cameraX < margin )
        {
            cameraX -= GameSystem.fixedMultiply( playerStepX, angleBias );
            if ( cameraX < 0 )
            {
                cameraX = 0;
            }
        }

        if ( cameraX + GameSystem.intToFixed( 128 ) - p.x < margin )
        {
            cameraX += GameSystem.fixedMultiply( playerStepX, angleBias );
            int mapWidth = GameSystem.intToFixed( TileMap.mapWidths[ TileMap.currentMap ] * TileMap.tileWidth );
            int maxCameraX = mapWidth - GameSystem.intToFixed( 128 );
            if ( cameraX > maxCameraX )
            {
                cameraX = maxCameraX;
            }
        }

        // reached the top: turn around and head down
        if ( cameraY < GameSystem.intToFixed( 50 ) && queueSize > 0 && jumpPhase == 0 )
        {
            jumpPhase = 1;
            targetSpeed = -queueSize;
        }

        if ( jumpPhase == 1 )
        {
            queueSize -= gravity;
            if ( queueSize < turnThreshold )
            {
                queueSize = -turnSpeed;
                queueStep = 1;
                jumpPhase = 2;
            }
        }

        if ( jumpPhase == 2 )
        {
            queueSize -= gravity;
            if ( queueSize < targetSpeed )
            {
                queueSize = targetSpeed;
                jumpPhase = 0;
            }
        }

        int mapHeight = GameSystem.intToFixed( TileMap.mapHeights[ TileMap.currentMap ] * TileMap.tileHeight );

        // reached the bottom: turn around and head up
        if ( cameraY > mapHeight - GameSystem.intToFixed( 128 ) - GameSystem.intToFixed( 50 ) && queueSize < 0 && jumpPhase == 0 )
        {
            jumpPhase = 3;
            targetSpeed = -queueSize;
        }

        if ( jumpPhase == 3 )
        {
            queueSize += gravity;
            if ( queueSize > -turnThreshold )
            {
                queueSize = turnSpeed;
                queueStep = 1;
                jumpPhase = 4;
            }
        }

        if ( jumpPhase == 4 )
        {
            queueSize += gravity;
            if ( queueSize > targetSpeed )
            {
                queueSize = targetSpeed;
                jumpPhase = 0;
            }
        }

        // Holding key bit 1 only works while the camera is more than 200 px below the map top.
        // When already heading up it accelerates, capped at maxScrollSpeed, and sets 0x400. When
        // heading down it brakes and snaps to +turnSpeed once within turnThreshold, starting the
        // turn animation without using jumpPhase, and sets 0x800.
        if ( ( GameView.keys & 1 ) != 0 && cameraY > GameSystem.intToFixed( 200 ) )
        {
            if ( queueSize > 0 )
            {
                queueSize += gravity;
                if ( queueSize > maxScrollSpeed )
                {
                    queueSize = maxScrollSpeed;
                }
                stateFlags |= 0x400;
            }
            else
            {
                queueSize += gravity;
                if ( queueSize > -turnThreshold )
                {
                    queueSize = turnSpeed;
                    queueStep = 1;
                }
                stateFlags |= 0x800;
            }
        }

        // Mirror of the key bit 1 case for heading down. It applies only while the camera is more
        // than 200 px above its lowest position.
        if ( ( GameView.keys & 2 ) != 0 && cameraY < mapHeight - GameSystem.intToFixed( 128 ) - GameSystem.intToFixed( 200 ) )
        {
            if ( queueSize > 0 )
            {
                queueSize -= gravity;
                if ( queueSize < turnThreshold )
                {
                    queueSize = -turnSpeed;
                    queueStep = 1;
                }
                stateFlags |= 0x800;
            }
            else
            {
                queueSize -= gravity;
                if ( queueSize < -maxScrollSpeed )
                {
                    queueSize = -maxScrollSpeed;
                }
                stateFlags |= 0x400;
            }
        }

        // Sprite 2 may be absent; when present it follows the same facing flag.
        Sprite companion = Sprite.findById( ( short ) 2 );
        if ( queueSize > 0 )
        {
            p.flags &= ~0x80;
            stateFlags &= ~0x1000;
            if ( companion != null )
            {
                companion.flags &= ~0x80;
            }
            p.rotation = 0;
            p.drawRotation = 0;
        }
        else
        {
            p.flags |= 0x80;
            stateFlags |= 0x1000;
            if ( companion != null )
            {
                companion.flags |= 0x80;
            }
            // Heading down draws the player rotated 180°, so left and right walk frames swap
            // meaning below.
            p.drawRotation = p.rotation = GameSystem.intToFixed( 180 );
        }

        // animFrame2 ranges 0–8, and frame = animFrame2 / 2 gives 0–4, with 4 → frame 2 as the
        // neutral pose.
        if ( ( GameView.keys & 4 ) != 0 )
        {
            p.x -= GameSystem.fixedMultiply( playerStepX, angleBias );
            if ( queueSize > 0 )
            {
                animFrame2--;
                if ( animFrame2 < 0 )
                {
                    animFrame2 = 0;
                }
            }
            else
            {
                animFrame2++;
                if ( animFrame2 > 8 )
                {
                    animFrame2 = 8;
                }
            }
        }

        if ( ( GameView.keys & 8 ) != 0 )
        {
            p.x += GameSystem.fixedMultiply( playerStepX, angleBias );
            if ( queueSize < 0 )
            {
                animFrame2--;
                if ( animFrame2 < 0 )
                {
                    animFrame2 = 0;
                }
            }
            else
            {
                animFrame2++;
                if ( animFrame2 > 8 )
                {
                    animFrame2 = 8;
                }
            }
        }

        // With no left or right input, the frame eases one step per frame back to 4.
        if ( ( GameView.keys & 0xc ) == 0 )
        {
            if ( animFrame2 < 4 )
            {
                animFrame2++;
            }
            if ( animFrame2 > 4 )
            {
                animFrame2--;
            }
        }

        // queueStep runs 1 → 2 → 3 → 0. Step 1 starts animation 3, step 2 waits for it to finish
        // and starts animation 4, and step 3 waits again and restores the walk animation with the
        // frame centred. While it runs, the 0x80 flag set above from the direction is overridden
        // each frame. In steps 1–2 it is the inverse of the 0x1000 bit, and in step 3 it matches
        // it.
        if ( queueStep == 0 )
        {
            p.frame = ( byte ) ( animFrame2 / 2 );
        }
        else
        {
            actionPending = false;
            if ( queueStep == 1 )
            {
                p.setAnimation( ( short ) 3, ( byte ) 1, ( byte ) 2, ( short ) 1, true );
                if ( ( stateFlags & 0x1000 ) != 0 )
                {
                    p.flags &= ~0x80;
                }
                else
                {
                    p.flags |= 0x80;
                }
                queueStep = 2;
            }
            else if ( queueStep == 2 )
            {
                if ( ( stateFlags & 0x1000 ) != 0 )
                {
                    p.flags &= ~0x80;
                }
                else
                {
                    p.flags |= 0x80;
                }
                if ( p.animRemaining == 0 )
                {
                    p.setAnimation( ( short ) 4, ( byte ) 1, ( byte ) 2, ( short ) 1, true );
                    if ( ( stateFlags & 0x1000 ) != 0 )
                    {
                        p.flags |= 0x80;
                    }
                    else
                    {
                        p.flags &= ~0x80;
                    }
                    queueStep = 3;
                }
            }
            else
            {
                if ( ( stateFlags & 0x1000 ) != 0 )
                {
                    p.flags |= 0x80;
                }
                else
                {
                    p.flags &= ~0x80;
                }
                if ( p.animRemaining == 0 )
                {
                    p.setAnimation( ( short ) 1, ( byte ) 1, ( byte ) 0, ( short ) -1, false );
                    animFrame2 = 4;
                    p.frame = ( byte ) ( animFrame2 / 2 );
                    queueStep = 0;
                }
            }
        }

        // This runs after the camera has moved, so the player is kept at least 14 px inside this
        // frame's 128×128 view.
        int right = cameraX + GameSystem.intToFixed( 128 );
        int bottom = cameraY + GameSystem.intToFixed( 128 );
        int edge = GameSystem.intToFixed( 14 );

        if ( p.x > right - edge )
        {
            p.x = right - edge;
        }
        if ( p.x < cameraX + edge )
        {
            p.x = cameraX + edge;
        }
        if ( p.y > bottom - edge )
        {
            p.y = bottom - edge;
        }
        if ( p.y < cameraY + edge )
        {
            p.y = cameraY + edge;
        }
    }

    public static final void updateForwardScroll( Sprite p )
    {
        int margin = GameSystem.intToFixed( 20 );
        // Camera and player scroll up by the same amount, keeping their relative position.
        int scroll = GameSystem.fixedMultiply( maxScrollSpeed, angleBias );
        int edge = GameSystem.intToFixed( 14 );

        cameraY -= scroll;
        p.y -= scroll;

        // drift the camera back to its resting column
        if ( ( GameView.keys & 4 ) == 0 && cameraX < queueMark )
        {
            // p.x moves with the camera so the drift does not shift the player on screen.
            // queueMark is set by initStage.
            cameraX += GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), angleBias );
            if ( cameraX > queueMark )
            {
                cameraX = queueMark;
            }
            p.x += GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), angleBias );
        }

        if ( ( GameView.keys & 8 ) == 0 && cameraX > queueMark )
        {
            cameraX -= GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), angleBias );
            if ( cameraX < queueMark )
            {
                cameraX = queueMark;
            }
            p.x -= GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), angleBias );
        }

        // Pushing within 20 px of an edge scrolls the camera 2 px per frame in that direction.
        if ( p.x - cameraX < margin && ( GameView.keys & 4 ) != 0 )
        {
            cameraX -= GameSystem.fixedMultiply( GameSystem.intToFixed( 2 ), angleBias );
            if ( cameraX < 0 )
            {
                cameraX = 0;
            }
        }

        if ( cameraX + GameSystem.intToFixed( 128 ) - p.x < margin && ( GameView.keys & 8 ) != 0 )
        {
            cameraX += GameSystem.fixedMultiply( GameSystem.intToFixed( 2 ), angleBias );
            int mapWidth = GameSystem.intToFixed( TileMap.mapWidths[ TileMap.currentMap ] * TileMap.tileWidth );
            int maxCameraX = mapWidth - GameSystem.intToFixed( 128 );
            maxCameraX += 0;
            if ( cameraX > maxCameraX )
            {
                cameraX = maxCameraX;
            }
        }

        if ( ( GameView.keys & 4 ) != 0 )
        {
            p.x -= GameSystem.fixedMultiply( playerStepX, angleBias );
            animFrame2--;
            if ( animFrame2 < 0 )
            {
                animFrame2 = 0;
            }
        }

        if ( ( GameView.keys & 8 ) != 0 )
        {
            p.x += GameSystem.fixedMultiply( playerStepX, angleBias );
            animFrame2++;
            if ( animFrame2 > 8 )
            {
                animFrame2 = 8;
            }
        }

        // Vertical movement is only allowed when pendingType is 0.
        if ( ( GameView.keys & 1 ) != 0 && pendingType == 0 )
        {
            p.y -= GameSystem.fixedMultiply( playerStepY, angleBias );
            stateFlags |= 0x400;
        }

        if ( ( GameView.keys & 2 ) != 0 && pendingType == 0 )
        {
            p.y += GameSystem.fixedMultiply( playerStepY, angleBias );
            stateFlags |= 0x800;
        }

        if ( ( GameView.keys & 0xc ) == 0 )
        {
            if ( animFrame2 < 4 )
            {
                animFrame2++;
            }
            if ( animFrame2 > 4 )
            {
                animFrame2--;
            }
        }

        // Bit 0x200000 forces frame 0; the same bit swaps the offsets in attachTo.
        if ( ( stateFlags & 0x200000 ) != 0 )
        {
            p.frame = 0;
        }
        else
        {
            p.frame = ( byte ) ( animFrame2 / 2 );
        }

        int right = cameraX + GameSystem.intToFixed( 128 );
        int bottom = cameraY + GameSystem.intToFixed( 128 );

        if ( p.x > right - edge )
        {
            p.x = right - edge;
        }
        if ( p.x < cameraX + edge )
        {
            p.x = cameraX + edge;
        }
        if ( p.y > bottom - edge )
        {
            p.y = bottom - edge;
        }
        if ( p.y < cameraY + edge )
        {
            p.y = cameraY + edge;
        }

        // Below 93 px into the view, the player is pushed back by one vertical step. This cancels
        // a held down key.
        if ( bottomClamp != 0 )
        {
            int limitY = cameraY + GameSystem.intToFixed( 93 );
            if ( p.y > limitY )
            {
                p.y -= GameSystem.fixedMultiply( playerStepY, angleBias );
            }
        }
    }

    public static final void explodePlayer( Sprite p )
    {
        int centerX = GameSystem.fixedToInt( p.x );
        int centerY = GameSystem.fixedToInt( p.y );

        // 15 debris sprites are scattered within ±7 px of the centre, since abs % 15 − 7 gives
        // −7..7. The third init value steps 0, 2 … 28.
        for ( int n = 0; n < 15; n++ )
        {
            Sprite s = Sprite.spawn( ( short ) 42, centerX + ( Math.abs( random.nextInt() ) % 15 - 7 ), centerY + ( Math.abs( random.nextInt() ) % 15 - 7 ), Resources.layerIds[ 5 ], ( short ) 3, p.ownerId );
            s.init( 0, ( short ) 136, ( short ) ( n << 1 ), ( short ) 0, ( short ) 0, ( short ) 0, ( short ) 0 );
        }

        nextScreen = 1;
        respawnTicks = 40;
        // Reaching zero ends play with gameState 7 and a 108-tick stateTimer.
        stage--;
        stateFlags &= ~4;
        p.hitState = 0;
        p.hitTimer = 0;

        if ( stage == 0 )
        {
            onLivesDepleted();
            gameState = 7;
            stateTimer = 108;
        }
    }

    public static final void updateRespawn( Sprite p )
    {
        p.hitState = 0;

        // This check comes before the decrement, so health refills 30 ticks after the 40-tick
        // countdown starts.
        if ( respawnTicks == 10 )
        {
            p.health = 600;
        }

        respawnTicks--;

        // Only pendingType 0 and 2 reposition the player, at the centre column 78 px down; other
        // types keep their position.
        if ( respawnTicks == 0 )
        {
            nextScreen = 0;

            switch ( pendingType )
            {
            case 0:
            case 2:
                p.x = cameraX + GameSystem.intToFixed( 64 );
                p.y = cameraY + GameSystem.intToFixed( 78 );
                animFrame2 = 4;
                break;
            default:
                break;
            }
            // Per-frame steps are multiplied by angleBias, so durations are divided by it to keep
            // the same real time. At a bias of 1.0 this gives 100 ticks; at 2.0 it gives 50.
            invulnTicks = GameSystem.fixedToInt( GameSystem.fixedDivide( GameSystem.intToFixed( 100 ), angleBias ) );
            return;
        }

        // Input is dropped on every waiting tick.
        actionPending = false;
        fireHeld = false;
    }

    public static final void processPickups( Sprite p )
    {
        // Each stateFlags bit here is a one-shot pickup request and is cleared once applied.
        // Several pickups can be applied in the same frame. A highScore bit is set with each popup
        // so each popup is queued only once.
        if ( ( stateFlags & 2 ) != 0 )
        {
            energyBoostTicks = GameSystem.fixedToInt( GameSystem.fixedDivide( energyDuration, angleBias ) );
            stateFlags &= ~2;
            energy2 = 0;
            // Bit 4 stays set until explodePlayer clears it.
            stateFlags |= 4;
            if ( ( highScore & 2 ) == 0 )
            {
                queuePopup( 48, 2 );
                highScore |= 2;
            }
        }

        if ( ( stateFlags & 8 ) != 0 )
        {
            stage++;
            stateFlags &= ~8;
            if ( ( highScore & 4 ) == 0 )
            {
                queuePopup( 50, 2 );
                highScore |= 4;
            }
        }

        if ( ( stateFlags & 16 ) != 0 )
        {
            // If health and barY both read 600, barY is set to 599 before healing.
            if ( p.health == 600 && barY == 600 )
            {
                barY = 599;
            }

            // +200 health, capped at 600.
            p.health += 200;
            if ( p.health > 600 )
            {
                p.health = 600;
            }
            stateFlags &= ~16;
            if ( ( highScore & 8 ) == 0 )
            {
                queuePopup( 49, 2 );
                highScore |= 8;
            }
        }

        if ( ( stateFlags & 8192 ) != 0 )
        {
            bombCountA += 3;
            stateFlags &= ~8192;
            if ( ( highScore & 1 ) == 0 )
            {
                queuePopup( 51, 2 );
                highScore |= 1;
            }
        }

        // levelCounter is only ever raised, never lowered, by these two pickups. Both show popup
        // 52 but track it with separate highScore bits, 16 and 32.
        if ( ( stateFlags & 32 ) != 0 )
        {
            if ( levelCounter < 1 )
            {
                levelCounter = 1;
            }
            stateFlags &= ~32;
            if ( ( highScore & 16 ) == 0 )
            {
                queuePopup( 52, 2 );
                highScore |= 16;
            }
        }

        if ( ( stateFlags & 64 ) != 0 )
        {
            if ( levelCounter < 2 )
            {
                levelCounter = 2;
            }
            stateFlags &= ~64;
            if ( ( highScore & 32 ) == 0 )
            {
                queuePopup( 52, 2 );
                highScore |= 32;
            }
        }

        if ( ( stateFlags & 8388608 ) != 0 )
        {
            boost += boostStep;
            if ( boost > boostLimit )
            {
                boost = boostLimit;
            }
            stateFlags &= ~8388608;
            if ( ( highScore & 64 ) == 0 )
            {
                queuePopup( 53, 2 );
                highScore |= 64;
            }
        }

        // bufferLimit shrinks by fuelRate per pickup and never goes below bufferMark. initStage
        // picks all three values from the normal or alt set.
        if ( ( stateFlags & 4194304 ) != 0 )
        {
            bufferLimit -= fuelRate;
            if ( bufferLimit < bufferMark )
            {
                bufferLimit = bufferMark;
            }
            stateFlags &= ~4194304;
            if ( ( highScore & 128 ) == 0 )
            {
                queuePopup( 54, 2 );
                highScore |= 128;
            }
        }

        if ( ( stateFlags & 16777216 ) != 0 )
        {
            mineCount++;
            stateFlags &= ~16777216;
            if ( ( highScore & 256 ) == 0 )
            {
                queuePopup( 55, 2 );
                highScore |= 256;
            }
        }
    }

    public static final void initStage( Sprite p )
    {
        switch ( pendingType )
        {
        case 0:
        case 2:
            // The player sits 78 px below the view top, the same spot updateRespawn uses.
            cameraY = p.y - GameSystem.intToFixed( 78 );
            bufferLimit = normalBufferLimit;
            bufferMark = normalBufferMark;
            fuelRate = normalFuelRate;
            // The resting camera column centres the 128 px view on the map. It is computed in
            // pixels and converted once. For example, a 640 px wide map gives 320 − 64 = 256, and
            // the player starts at 256 + 64 = 320.
            queueMark = TileMap.mapWidths[ TileMap.currentMap ] * TileMap.tileWidth;
            queueMark >>= 1;
            queueMark -= 64;
            queueMark = GameSystem.intToFixed( queueMark );
            cameraX = queueMark;
            p.x = cameraX + GameSystem.intToFixed( 64 );
            break;
        case 1:
            cameraX = p.x - GameSystem.intToFixed( 64 );
            cameraY = p.y - GameSystem.intToFixed( 64 );
            bufferLimit = altBufferLimit;
            bufferMark = altBufferMark;
            fuelRate = altFuelRate;
            subState = 0;
            break;
        case 3:
            cameraX = p.x - GameSystem.intToFixed( 64 );
            cameraY = p.y - GameSystem.intToFixed( 78 );
            bufferLimit = normalBufferLimit;
            bufferMark = normalBufferMark;
            fuelRate = normalFuelRate;
            // The reversible mode starts moving up at turnThreshold speed with no turn in
            // progress.
            queueSize = turnThreshold;
            jumpPhase = 0;
            queueStep = 0;
            break;
        default:
            break;
        }

        boost = initialBoost;
        boostLimit = initialBoostLimit;
        boostStep = initialBoostStep;

        // Only the lower bound is clamped here; the scroll routines clamp the upper bound.
        if ( cameraX < 0 )
        {
            cameraX = 0;
        }

        if ( cameraY < 0 )
        {
            cameraY = 0;
        }

        GameView.ready = true;
        bufferSize = 0;
        bufferOffset = 0;
        animFrame2 = 4;
        nextScreen = 0;
        invulnTicks = 0;
        levelCounter = 0;
        // levelIndex 11 starts with 6 bombs; all other levels start with none.
        if ( levelIndex == 11 )
        {
            bombCountA = 6;
        }
        else
        {
            bombCountA = 0;
        }
        bombCountB = 0;
        mineCount = 0;
    }

    public static final void attachTo( Sprite p, int targetId )
    {
        Sprite target = Sprite.findById( ( short ) targetId );
        int i;
        int flip = 0;

        switch ( target.type )
        {
        case 9:
        case 15:
            i = 0;
            break;
        default:
            i = 1;
            break;
        }

        if ( ( stateFlags & 2097152 ) != 0 )
        {
            flip = 1;
        }

        i ^= flip;
        // Types 9 and 15 use an offset of 15 and others 10; bit 0x200000 swaps the two.
        int offset = 10;
        switch ( i )
        {
        case 0:
            offset = 15;
            break;
        case 1:
            offset = 10;
            break;
        default:
            break;
        }

        // The offset vector (0, offset) is rotated by the target's angle. At angle 0 the sprite
        // sits offset px below the target.
        p.x = target.x + ( GameSystem.sinFixed( target.angle ) * -offset );
        p.y = target.y + ( GameSystem.cosFixed( target.angle ) * offset );

        // Flag 2 is set when a type 9 or 15 target lacks flag 4. attachTo does not check for a
        // missing target.
        if ( ( target.type == 9 || target.type == 15 ) && ( target.flags & 4 ) == 0 )
        {
            p.flags |= 2;
        }
    }

    public static final void updateFlagState( Sprite p, int flagPhase )
    {
        int tile;
        // 0x20 is rebuilt on every call: cleared, then set from the source sprite, stateFlags
        // 0x20000, or a zero tile in the mask layer.
        p.flags &= ~0x20;
        Sprite companion;
        switch ( flagPhase )
        {
        case 1:
            p.frame = player.frame;
            // falls through
        case 0:
            if ( ( player.flags & 32 ) != 0 )
            {
                p.flags |= 32;
            }
            break;
        case 3:
            // Phase 3 takes 0x20 from sprite 2 and 0x80 from the scroll direction, as
            // updateReversibleScroll does for the player.
            companion = Sprite.findById( ( short ) 2 );
            if ( companion != null )
            {
                if ( ( companion.flags & 32 ) != 0 )
                {
                    p.flags |= 32;
                }
            }

            if ( queueSize > 0 )
            {
                p.flags &= ~0x80;
            }
            else
            {
                p.flags |= 128;
            }
            break;
        default:
            break;
        }

        if ( ( stateFlags & 131072 ) != 0 )
        {
            p.flags |= 32;
        }

        if ( TileMap.maskLayer != -1 )
        {
            tile = TileMap.tileAt( ( byte ) TileMap.maskLayer, GameSystem.fixedToInt( p.x ), GameSystem.fixedToInt( p.y ) );
            if ( tile == 0 )
            {
                p.flags |= 32;
            }
        }
    }

    public static final void linkToSprite( Sprite p, short targetId )
    {
        int tile;
        Sprite sTarget = Sprite.findById( targetId );

        // The sprite follows only while the target exists and has flag 4; otherwise flag 2 is set.
        if ( sTarget != null )
        {
            if ( ( sTarget.flags & 4 ) != 0 )
            {
                p.frame = sTarget.frame;
                p.flags &= ~0x20;

                if ( TileMap.maskLayer != -1 )
                {
                    tile = TileMap.tileAt( ( byte ) TileMap.maskLayer, GameSystem.fixedToInt( p.x ), GameSystem.fixedToInt( p.y ) );
                    if ( tile == 0 )
                    {
                        p.flags |= 32;
                    }
                }

                if ( levelIndex == 8 && ( altStage == 10 || altStage == 11 ) )
                {
                    p.flags |= 32;
                }

                // The sprite is also hidden via 0x20 whenever the target's state is not 10.
                if ( sTarget.state != 10 )
                {
                    p.flags |= 32;
                }
                return;
            }
        }

        p.flags |= 2;
    }

    public static final void updateAim( Sprite p, short targetId )
    {
        int tile;
        Sprite sTarget;
        p.flags &= ~0x20;
        if ( TileMap.maskLayer != - 1 )
        {
            tile = TileMap.tileAt( ( byte ) TileMap.maskLayer, GameSystem.fixedToInt( p.x ), GameSystem.fixedToInt( p.y ) );

            if ( tile == 0 )
            {
                p.flags |= 32;
            }
        }

        sTarget = Sprite.findById( targetId );

        // A missing target sets flag 2, while the mask check still runs.
        if ( sTarget == null )
        {
            p.flags |= 2;
        }
    }

    public static final void decrementCount( int type )
    {
        switch ( type )
        {
        case 0:
            bulletCount2--;
            return;
        case 1:
            enemyCount--;
            return;
        case 2:
            menuCursor--;
            break;
        default:
            break;
        }
    }

    public static final void spawnShot( int g, int colourSet, int rotD, int rotR, int offsetX, int offsetY, int duration, int fireRate, int type )
    {
        // These counts are raised here and lowered by decrementCount with the same type, so the
        // two calls must pair up.
        switch ( type )
        {
        case 0:
            bulletCount2++;
            break;
        case 1:
            enemyCount++;
            break;
        case 2:
            menuCursor++;
            break;
        default:
            break;
        }

        // Java % keeps the sign, so −30 stays −30 rather than becoming 330.
        offsetX %= 360;
        offsetY %= 360;

        int sin = GameSystem.sinFixed( offsetY );
        // Angle 0 points up, toward negative y. The spawn point is (rotD, rotR) plus fireRate
        // along offsetY.
        int cos = -GameSystem.cosFixed( offsetY );

        int x = GameSystem.fixedToInt( rotD + ( sin * fireRate ) );
        int y = GameSystem.fixedToInt( rotR + ( cos * fireRate ) );

        Sprite s = Sprite.spawn( ( short ) g, x, y, Resources.layerIds[ 5 ], ( short ) 3, ( short ) -1 );

        s.init( 0, ( short ) colourSet, ( short ) offsetX, ( short ) duration, ( short ) type, ( short ) 0, ( short ) 0 );
    }

    public static final void updateTurn( Sprite p, int[] nodes, int ip, boolean b )
    {
        Sprite target;
        int angle2;
        int angleDiff;
        int turretAngle = p.aiValue;
        int count = p.aiCounter;

        // nodes is rewritten in place, so the caller's array holds the scaled values afterwards.
        // nodes[1], the turn step, is multiplied by angleBias and then by ip. nodes[2], the reload
        // delay, is divided by angleBias and then by ip with truncation. For example, 30 at a bias
        // of 1.0 with ip 4 gives 7.
        nodes[ 1 ] = GameSystem.fixedMultiply( GameSystem.intToFixed( nodes[ 1 ] ), angleBias );
        nodes[ 2 ] = GameSystem.fixedDivide( GameSystem.intToFixed( nodes[ 2 ] ), angleBias );
        nodes[ 2 ] = GameSystem.fixedToInt( nodes[ 2 ] );
        nodes[ 1 ] *= ip;
        nodes[ 2 ] /= ip;

        if ( b )
        {
            p.angle = ( short ) p.aiValue;
            Sprite.findTarget( p, 128, 180, 16 );

            if ( Sprite.targetFound )
            {
                target = Sprite.foundTarget;
            }
            else
            {
                target = null;
            }
        }
        else
        {
            target = player;
        }

        if ( target != null )
        {
            angle2 = GameSystem.atan2Degrees( target.x - p.x, target.y - p.y );
            if ( angle2 < 0 )
            {
                angle2 += 360;
            }

            int newTurretAngle = GameSystem.moveTowardWrapped( GameSystem.intToFixed( turretAngle ), GameSystem.intToFixed( angle2 ), nodes[ 1 ] );
            turretAngle = GameSystem.fixedToInt( newTurretAngle );
            // 16 directions of 22.5° each. For example, 350° gives frame 15. A turret angle of
            // exactly 360 would give 16, which wraps to frame 0.
            p.frame = ( byte ) ( turretAngle * 16 / 360 );
            if ( p.frame == 16 )
            {
                p.frame = 0;
            }

            angleDiff = Math.abs( angle2 - turretAngle );

            if ( angleDiff > 180 )
            {
                angleDiff -= 180;
            }
        }
        else
        {
            angleDiff = 180;
        }

        // Fires only when the reload count is zero, the turret is within 40° of the target and
        // fewer than 10 type-2 shots are counted. With no target, angleDiff 180 blocks firing, but
        // the count still runs down.
        if ( count == 0 && angleDiff < 40 && menuCursor < 10 )
        {
            fireBurst( p, nodes[ 3 ], b );
            count = nodes[ 2 ];
        }
        else if ( count > 0 )
        {
            count--;
        }

        // In this routine aiValue holds the turret angle and aiCounter the reload count.
        p.aiValue = turretAngle;
        p.aiCounter = count;
    }

    public static final void fireBurst( Sprite p, int rate, boolean b )
    {
        Sprite s;

        int x;
        int y;

        int sinFixed;
        int cosFixed;
        // The direction comes from the frame, not from the angle. It is truncated to whole
        // degrees: frame 3 gives 67.
        int totalAngle = p.frame * 360 / 16;

        if ( totalAngle > 360 )
        {
            totalAngle -= 360;
        }

        sinFixed = GameSystem.sinFixed( totalAngle );
        cosFixed = -GameSystem.cosFixed( totalAngle );

        // rate is a percentage turned into a fixed-point fraction; 150 becomes 1.5.
        rate = GameSystem.fixedDivide( GameSystem.intToFixed( rate ), GameSystem.intToFixed( 100 ) );

        int id;
        int totalAngleKeyed;

        if ( b )
        {
            id = 114;
            totalAngleKeyed = 209;
        }
        else
        {
            id = 27;
            totalAngleKeyed = 127;
        }

        // The shot appears 10 px ahead of the turret along its facing.
        x = GameSystem.fixedToInt( p.x + ( sinFixed * 10 ) );
        y = GameSystem.fixedToInt( p.y + ( cosFixed * 10 ) );

        s = Sprite.spawn( ( short ) id, x, y, Resources.layerIds[ 5 ], ( short ) 3, ( short ) -1 );

        s.init( 0, ( short ) totalAngleKeyed, ( short ) totalAngle, ( short ) rate, ( short ) 2, ( short ) 0, ( short ) 0 );
        // Like spawnShot with type 2, each shot adds to menuCursor, which the fire routines cap at
        // 10.
        menuCursor++;
    }

    public static final void updateRotation( Sprite p, int[] nodes )
    {
        // Here aiValue is the reload count, unlike in updateTurn.
        int count = p.aiValue;
        int RotationAngleDest = GameSystem.intToFixed( 360 );

        nodes[ 1 ] = GameSystem.fixedMultiply( GameSystem.intToFixed( nodes[ 1 ] ), angleBias );
        nodes[ 2 ] = GameSystem.fixedDivide( GameSystem.intToFixed( nodes[ 2 ] ), angleBias );
        nodes[ 2 ] = GameSystem.fixedToInt( nodes[ 2 ] );

        int RotationAngleSpeed = 5;
        int ip = 5;

        // Same scaling as updateTurn, with a fixed factor of 5 for both values.
        nodes[ 1 ] *= RotationAngleSpeed;
        nodes[ 2 ] /= ip;

        p.rotation += nodes[ 1 ];

        // Only one wrap is applied per frame, so rotation stays in [0, 360) only while the step is
        // under 360 in either direction.
        if ( p.rotation >= RotationAngleDest )
        {
            p.rotation -= RotationAngleDest;
        }

        if ( p.rotation < 0 )
        {
            p.rotation += RotationAngleDest;
        }

        p.drawRotation = p.rotation;

        if ( count == 0 && menuCursor < 10 )
        {
            fireAt( p, nodes[ 3 ] );
            count = nodes[ 2 ];
        }
        else if ( count > 0 )
        {
            count--;
        }
        p.aiValue = count;
    }

    public static final void fireAt( Sprite p, int rate )
    {
        short shotAngle;

        Sprite s;

        int sinFixed;
        int cosFixed;
        int x;
        int y;

        shotAngle = p.angle;

        sinFixed = GameSystem.sinFixed( shotAngle );
        cosFixed = -GameSystem.cosFixed( shotAngle );

        rate = GameSystem.fixedDivide( GameSystem.intToFixed( rate ), GameSystem.intToFixed( 100 ) );

        int id = 27;
        int totalAngleKeyed = 127;

        x = GameSystem.fixedToInt( p.x + ( sinFixed * 10 ) );
        y = GameSystem.fixedToInt( p.y + ( cosFixed * 10 ) );

        s = Sprite.spawn( ( short ) id, x, y, Resources.layerIds[ 5 ], ( short ) 3, ( short ) -1 );

        s.init( 0, ( short ) totalAngleKeyed, ( short ) shotAngle, ( short ) rate, ( short ) 2, ( short ) 0, ( short ) 0 );
        menuCursor++;
    }

    public static final void spawnDebris( Sprite p, int[] nodes )
    {
        Sprite s;
        int xPosition;
        int yPosition;
        int free;
        byte g = Resources.layerIds[ 5 ];

        xPosition = GameSystem.fixedToInt( p.x ) + nodes[ 1 ];
        yPosition = GameSystem.fixedToInt( p.y ) + nodes[ 2 ];

        // nodes[1] and nodes[2] are pixel offsets from the sprite, and nodes[3] is the piece
        // count.
        for ( int n = 0; n < nodes[ 3 ]; n++ )
        {
            // stop when the sprite pool is nearly full
            free = GameSystem.eventCapacities[ g ] - GameSystem.eventCounts[ g ];

            // The loop returns early, so fewer than nodes[3] pieces may appear.
            if ( free < 10 )
            {
                return;
            }

            // Scatter is centred on the point. A sceneIndex of 16 gives x offsets −8..7.
            s = Sprite.spawn( ( short ) 42, xPosition + ( Math.abs( random.nextInt() ) % sceneIndex - ( sceneIndex >> 1 ) ), yPosition + ( Math.abs( random.nextInt() ) % sceneCount - ( sceneCount >> 1 ) ), g, ( short ) 3, p.ownerId );
            s.init( 0, ( short ) 136, ( short ) ( n << 1 ), ( short ) 0, ( short ) 0, ( short ) 0, ( short ) 0 );
        }
    }
}
