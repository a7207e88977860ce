import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel {
	public static int coinCount;
	public static long timestamp;
	public static short cursorX, actionBits;
	public static int bulletCount2, menuCursor, angleBias;
	public static final int baseSetting;
	public static int stage, dragDelta, bonusCount, energy;
	public static int frameCounter, scaleFactor, phase, stateFlags, menuType, frameTick, angleRange;

	public static int energyState, energyY, panelWidth, energyTarget;
	public static int barX;
	public static int barY;
	public static int barWidth, barHeight, pulseTimer;
	public static int livesTarget, livesStep;
	public static int barrierHealth, barrierMax;
	public static int buttonWidth, buttonHeight, coinTarget;
	public static int coinDisplay, coinPrev, coinOffset;

	public static int margin, padding, popupState;
	public static int columnCount, queuedDelay;
	public static String currentText, descText, extraText;
	public static int costValue, prevTextId, queuedTextId;
	public static boolean currentFlag, isPurchased, isUnlocked;
	private static int popupHeight, tempY, popupPause;
	private static int popupOffset;
	private static int highlightIndex;
	private static Image cachedImage;

	private static final int layoutTopPad;
	private static final int fadeInRate;
	private static final int fadeOutRate;
	private static final int holdTicks;

	// Slides the barrier panel in, follows the value while it changes, then slides it out.
	public static final void updateBarrierPanel() {
		switch (barWidth) {
		case 1:
			barHeight += 6;
			if (barHeight >= 5) {
				barHeight = 5;
				barWidth = 2;
				pulseTimer = 30;
				return;
			}
			break;
		// Panel states: 0 hidden, 1 sliding in, 2 shown, 3 sliding out. The timer restarts while
		// barrierHealth differs from barrierMax, so the panel stays up until the value is full
		// again.
		case 2:
			if (barrierHealth != barrierMax)
				pulseTimer = 30;
			// The displayed value falls by livesStep and rises by 30 per tick, and never
			// overshoots barrierHealth.
			if (livesTarget > barrierHealth) {
				livesTarget -= livesStep;
				if (livesTarget < barrierHealth)
					livesTarget = barrierHealth;
			}
			if (livesTarget < barrierHealth) {
				livesTarget += 30;
				if (livesTarget > barrierHealth)
					livesTarget = barrierHealth;
			}
			pulseTimer--;
			if (pulseTimer == 0) {
				barWidth = 3;
				return;
			}
			break;
		case 3:
			// A change while sliding out sends the panel back into the slide-in state.
			if (barrierHealth != barrierMax) {
				barWidth = 1;
				pulseTimer = 30;
			}
			barHeight -= 6;
			if (barHeight < -30)
				barWidth = 0;
			break;
		default:
			break;
		}
	}

	// Slides the energy panel in, follows the player's health while it changes, then slides it out.
	public static final void updateEnergyPanel() {
		switch (energyState) {
		case 1:
			energyY += 3;
			if (energyY >= 5) {
				energyY = 5;
				energyState = 2;
				panelWidth = 30;
				return;
			}
			break;
		case 2:
			// Same state machine as the barrier panel, with barY as the health reference and barX
			// as the falling step.
			if (player.health != barY)
				panelWidth = 30;
			if (energyTarget > player.health) {
				energyTarget -= barX;
				if (energyTarget < player.health)
					energyTarget = player.health;
			}
			if (energyTarget < player.health) {
				energyTarget += 30;
				if (energyTarget > player.health)
					energyTarget = player.health;
			}
			panelWidth--;
			if (panelWidth == 0) {
				energyState = 3;
				return;
			}
			break;
		case 3:
			if (player.health != barY) {
				energyState = 1;
				panelWidth = 30;
			}
			energyY -= 3;
			if (energyY < -20)
				energyState = 0;
			break;
		default:
			break;
		}
	}

	// Slides the coin panel in, shows the new count after a short delay, then slides it out.
	public static final void updateCoinPanel() {
		switch (buttonWidth) {
		case 1:
			buttonHeight += 3;
			if (buttonHeight >= 5) {
				buttonHeight = 5;
				buttonWidth = 2;
				coinTarget = 30;
				coinOffset = 15;
				return;
			}
			break;
		case 2:
			if (coinCount != coinPrev)
				coinTarget = 30;
			// The new count is shown only after a 15-tick delay.
			if (coinOffset > 0)
				coinOffset--;
			if (coinOffset == 0)
				coinDisplay = coinCount;
			coinTarget--;
			if (coinTarget == 0) {
				buttonWidth = 3;
				return;
			}
			break;
		case 3:
			// A coin change while sliding out restarts the slide-in and the delay.
			if (coinCount != coinPrev) {
				buttonWidth = 1;
				coinTarget = 30;
				coinOffset = 15;
			}
			buttonHeight -= 3;
			if (buttonHeight < -20)
				buttonWidth = 0;
			break;
		default:
			break;
		}
	}

	public static final void reset() {
		popupState = 0;
		columnCount = -1;
		if (cachedImage == null)
			cachedImage = GameSystem.loadImageWithPalette("radioIcon.png", 0);
		currentText = null;
		descText = null;
		extraText = null;
		queuedTextId = 0;
		prevTextId = 0;
		costValue = 0;
		isUnlocked = false;
		currentFlag = false;
		highlightIndex = -1;
	}

	public static final void setText(String txt) {
		currentText = txt;
	}

	public static final void setTextId(int n) {
		// Durations are divided by angleBias and rates multiplied by it, so the bigger angleBias
		// is, the faster everything runs. This value becomes the wait ticks of state 1.
		costValue = GameSystem.fixedToInt(GameSystem.fixedDivide(GameSystem.intToFixed(n), angleBias));
	}

	public static final void setFlag() {
		currentFlag = true;
	}

	// Shows a popup now, or queues it behind the visible one when its delay is shorter.
	public static final void queuePopup(int i, int delay) {
		// Only one popup can wait. A later call with a shorter delay overwrites the waiting one
		// and forces the visible one to slide out; any other call is dropped.
		if (popupState != 0) {
			if (delay < padding) {
				columnCount = i;
				queuedDelay = delay;
				extraText = currentText;
				queuedTextId = costValue;
				isUnlocked = currentFlag;
				popupState = 5;
			}
			// The staged text, delay and flag are cleared on every path so they never carry into
			// the next call.
			currentText = null;
			costValue = 0;
			currentFlag = false;
			return;
		}
		margin = i;
		padding = delay;
		descText = currentText;
		prevTextId = costValue;
		isPurchased = currentFlag;
		currentText = null;
		costValue = 0;
		currentFlag = false;
		popupHeight = 0;
		popupState = 1;
		// Text starts at x = 28, the left edge of the text clip, and scrolls left in state 3.
		popupOffset = GameSystem.intToFixed(28);
	}

	public static final void paint(Graphics g) {
		// While menuType is 1 the popup freezes but stays drawn. Nothing is drawn in state 0
		// (idle) or state 1 (waiting).
		if (menuType != 1)
			updatePopup();
		if (popupState != 0 && popupState != 1)
			paintPopup(g);
	}

	public static final void paintPopup(Graphics g) {
		int popupH = GameSystem.fixedToInt(popupHeight);
		// The popup rises from the bottom of the 128-pixel screen, and its height is kept in fixed
		// point.
		int sy = 128 - popupH;
		int ty = sy + 5;
		GameView.resetClip(g);
		g.setColor(0);
		g.fillRect(0, sy, 128, popupH);
		g.setColor(255, 0, 0);
		g.drawLine(0, sy, 128, 128 - popupH);
		g.drawLine(0, sy + 2, 128, 128 - popupH + 2);
		sy -= 5;
		// With bit 0x200000 set, an animated slider box replaces the icon.
		if ((stateFlags & 0x200000) != 0) {
			g.setColor(0);
			g.fillRect(2, sy, 23, 23);
			g.setColor(255, 0, 0);
			g.drawRect(2, sy, 23, 23);
			g.clipRect(3, sy + 1, 22, 22);
			drawSlider(g, 255, 3, 22, sy + 1, 22, 2, 0);
			GameView.resetClip(g);
		} else {
			g.drawImage(cachedImage, 2, sy, 20);
		}
		g.clipRect(28, ty, 128, 128);
		String text;
		if (descText == null)
			text = GameSystem.textStrings[margin];
		else
			text = new StringBuffer(String.valueOf(descText)).append(GameSystem.textStrings[margin]).toString();
		tempY = GameSystem.font.drawAligned(g, text, GameSystem.fixedToInt(popupOffset), ty, (byte) 4);
		// Key 0x400 marks the popup dismissed; states 3 and 4 then slide it out early.
		if ((GameView.gameKeys & 0x400) != 0)
			highlightIndex = margin;
	}

	// Popup states: 1 wait, 2 slide in, 3 scroll text, 4 hold, 5 slide out.
	public static final void updatePopup() {
		switch (popupState) {
		case 1:
			if (prevTextId > 0) {
				prevTextId--;
				return;
			}
			// A popup with the flag holds menuType at 3 from the moment it appears until it has
			// slid out, when menuType becomes 5.
			if (isPurchased)
				menuType = 3;
			popupState = 2;
			return;
		case 2:
			popupHeight += GameSystem.fixedMultiply(fadeInRate, angleBias);
			if (popupHeight >= GameSystem.intToFixed(25)) {
				popupHeight = GameSystem.intToFixed(25);
				popupState = 3;
				popupPause = GameSystem.fixedToInt(GameSystem.fixedDivide(holdTicks, angleBias));
				return;
			}
			break;
		case 3:
			if (popupPause > 0)
				popupPause--;
			else if (tempY < 128) {
				popupState = 4;
				popupPause = GameSystem.fixedToInt(GameSystem.fixedDivide(holdTicks, angleBias));
			} else
				popupOffset -= GameSystem.fixedMultiply(layoutTopPad, angleBias);
			if (highlightIndex != -1) {
				popupState = 5;
				return;
			}
			break;
		case 4:
			if (popupPause > 0)
				popupPause--;
			else
				popupState = 5;
			if (highlightIndex != -1) {
				popupState = 5;
				return;
			}
			break;
		case 5:
			popupHeight -= GameSystem.fixedMultiply(fadeOutRate, angleBias);
			if (popupHeight <= 0) {
				popupState = 0;
				highlightIndex = -1;
				if (isPurchased)
					menuType = 5;
				if (columnCount != -1) {
					setText(extraText);
					setTextId(queuedTextId);
					if (isUnlocked)
						setFlag();
					// popupState is already 0 here, so the queued popup takes the show-now path of
					// queuePopup instead of being queued again.
					queuePopup(columnCount, queuedDelay);
					columnCount = -1;
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	public static int levelCounter;
	public static int bombCountA;
	public static int bombCountB;
	public static int mineCount;
	public static int mineTimer;
	public static int mineCooldownBase;
	public static int cameraX;
	public static int cameraY;
	public static int bufferSize;
	public static int bufferOffset;
	public static int bufferLimit;
	public static boolean paused;
	public static int boost;
	public static byte pendingType;
	public static int queueMark;
	public static int nextScreen;
	public static int invulnTicks;
	public static int endDelay;
	public static int energyBoostTicks;
	public static int energy2;
	public static boolean fireHeld;
	public static boolean actionPending;

	public static final int accelStep;
	public static final int maxSpeed;
	public static int fireMask;
	public static final int modeS;
	public static final int modeT;
	public static final int modeU;
	public static final int minSpeed;
	public static final int maxReverse;
	public static final int modeX;
	public static final int heightSmoothStep;
	public static Sprite player;
	public static final int slotN;
	public static final int slotM;

	public static final void updatePlayer(Sprite s) {
		player = s;
		// Runs once, on the first update after the sprite was created.
		if (frameTick == s.createdFrame + 1)
			initStage(s);
		actionPending = true;
		fireHeld = true;
		// With bit 0x10000 set, no damage, invulnerability, energy or sub-state logic runs at all.
		if ((stateFlags & 0x10000) == 0) {
			// Clears bits 0x400 and 0x800 each tick. They are only set again further on.
			stateFlags &= -3073;
			if ((s.flags & 0x100) != 0)
				s.health = 0;
			if (invulnTicks > 0) {
				invulnTicks--;
				// blink while invulnerable
				if (frameTick % 10 > 5) {
					actionPending = false;
					fireHeld = false;
				}
				s.hitMode = 2;
				stateFlags |= 0x8000000;
			} else {
				s.hitMode = 6;
				stateFlags &= -134217729;
			}
			if ((stateFlags & 0x8100) != 0)
				s.hitMode = 0;
			if ((stateFlags & 0x1c0207a) != 0)
				processPickups(s);
			if (energyBoostTicks > 0) {
				energy2 += GameSystem.fixedToInt(GameSystem.fixedMultiply(slotN, angleBias));
				if (energy2 > 100)
					energy2 = 100;
				energyBoostTicks--;
			} else {
				energy2 -= GameSystem.fixedToInt(GameSystem.fixedMultiply(slotM, angleBias));
				// energy2 is not clamped at 0. Going negative only clears bit 0x4.
				if (energy2 < 0)
					stateFlags &= -5;
			}
			switch (nextScreen) {
			case 0:
				updateTurret(s);
				break;
			case 1:
				updateRespawn(s);
				break;
			case 2:
				updateDelay();
				break;
			}
		}
		if ((stateFlags & 0x40000) != 0)
			s.hitMode = 0;
		if (paused) {
			actionPending = false;
			fireHeld = false;
		}
		if (fireHeld)
			s.flags &= -33;
		else
			s.flags |= 32;
		// The type-2 sprite follows actionPending the same way the player follows fireHeld: bit 32
		// is set when the value is false.
		Sprite _cur = Sprite.findByType((short) 2);
		if (actionPending) {
			if (_cur != null)
				_cur.flags &= -33;
		} else if (_cur != null)
			_cur.flags |= 32;
	}

	public static final void updateTurret(Sprite s) {
		if (s.health == 0)
			explodePlayer(s);
		switch (pendingType) {
		case 1:
			updateMovement(s);
			break;
		case 3:
			updatePlayerMotion(s);
			break;
		case 0:
		case 2:
			updateCamera(s);
			break;
		}
		TileMap.scrollTo(cameraX, cameraY);
		if ((stateFlags & 0x8100) == 0) {
			if ((GameView.gameKeysPressed & 0x100) != 0 && bombCountA > 0) {
				spawnShot(61, 160, s.posX, s.posY, s.angle, s.angle, GameSystem.intToFixed(3), 24, 3);
				bombCountA--;
			}
			if ((GameView.gameKeysPressed & 0x200) != 0 && bombCountB > 0) {
				spawnShot(94, 197, s.posX, s.posY, s.angle, s.angle, GameSystem.intToFixed(3), 24, 3);
				bombCountB--;
			}
			if ((GameView.gameKeysPressed & 0x10) != 0)
				bufferOffset ^= fireMask;
			// Fires only when auto-fire is toggled on, the reload counter is at 0 and no mine
			// boost is running. When the counter drops below 0 it reloads from bufferSize.
			if ((bufferOffset & fireMask) != 0 && bufferLimit == 0 && mineTimer == 0)
				drawShotSpread(s);
			bufferLimit--;
			if (bufferLimit < 0)
				bufferLimit = GameSystem.fixedToInt(GameSystem.fixedDivide(bufferSize, angleBias));
		}
	}

	public static final void drawShotSpread(Sprite s) {
		int angle;
		if (pendingType == 1)
			angle = Sprite.aimAngle(s, 128, 15, 48);
		else
			angle = s.angle;
		int lauchSpaceX = 0;
		int launchSpaceY = 0;
		if ((stateFlags & 0x200000) != 0) {
			lauchSpaceX = 8;
			launchSpaceY = 10;
		} else {
			lauchSpaceX = 12;
			launchSpaceY = 24;
		}
		// Counts shots fired: level 0 fires one, level 1 two, and level 2 three.
		cursorX += levelCounter + 1;
		switch (levelCounter) {
		default:
			break;
		case 0:
			spawnShot(20, 124, s.posX, s.posY, angle, s.angle, boost, launchSpaceY, 3);
			break;
		case 1: {
			int ang_5 = s.angle - 30;
			if (ang_5 < 0)
				ang_5 += 360;
			spawnShot(20, 124, s.posX, s.posY, angle, ang_5, boost, lauchSpaceX, 3);
			ang_5 = s.angle + 30;
			if (ang_5 > 360)
				ang_5 -= 360;
			spawnShot(20, 124, s.posX, s.posY, angle, ang_5, boost, lauchSpaceX, 3);
			break;
		}
		case 2:
			spawnShot(20, 124, s.posX, s.posY, angle, s.angle, boost, launchSpaceY, 3);
			int ang = s.angle - 30;
			if (ang < 0)
				ang += 360;
			int ang2 = angle - 7;
			if (ang2 < 0)
				ang2 += 360;
			spawnShot(20, 124, s.posX, s.posY, ang2, ang, boost, lauchSpaceX, 3);
			ang = s.angle + 30;
			if (ang > 360)
				ang -= 360;
			ang2 = angle + 7;
			if (ang2 > 360)
				ang2 -= 360;
			spawnShot(20, 124, s.posX, s.posY, ang2, ang, boost, lauchSpaceX, 3);
			break;
		}
	}

	public static final void updateDelay() {
		actionPending = false;
		fireHeld = false;
		if (endDelay > 0) {
			endDelay--;
			return;
		}
		setScreen(11, 11, true);
	}

	public static final void updateMovement(Sprite s) {
		Sprite last;
		if ((GameView.gameKeysPressed & 0x200) != 0 && mineCount > 0 && mineTimer == 0) {
			mineCount--;
			mineTimer = GameSystem.fixedToInt(GameSystem.fixedDivide(mineCooldownBase, angleBias));
		}
		int ang_entry = GameSystem.fixedMultiply(modeS, angleBias);
		if ((GameView.gameKeys & 4) != 0)
			s.heading -= ang_entry;
		if ((GameView.gameKeys & 8) != 0)
			s.heading += ang_entry;
		if ((GameView.gameKeys & 1) != 0 && mineTimer == 0)
			s.thrust += modeT;
		if ((GameView.gameKeys & 2) != 0 && mineTimer == 0)
			s.thrust -= modeU;
		// While the mine timer runs, thrust keys are ignored, thrust climbs toward maxSpeed and a
		// trail sprite is spawned every tick.
		if (mineTimer > 0) {
			s.thrust += accelStep;
			if (s.thrust > maxSpeed)
				s.thrust = maxSpeed;
			mineTimer--;
			last = Sprite.spawn((short) 40, GameSystem.fixedToInt(s.posX), GameSystem.fixedToInt(s.posY),
					Resources.animations[4], (short) 3, (short) -1);
			last.setAnimation(0, (short) 207, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0);
		} else {
			// Without a mine boost, thrust decays toward minSpeed and reverse is capped at
			// maxReverse.
			if (s.thrust > minSpeed) {
				s.thrust -= modeU;
				if (s.thrust < minSpeed)
					s.thrust = minSpeed;
			}
			if (s.thrust < -maxReverse)
				s.thrust = -maxReverse;
		}
		if (s.heading < 0)
			s.heading += angleRange;
		if (s.heading >= angleRange)
			s.heading -= angleRange;
		s.moveHeading = s.heading;
		s.speed = s.thrust;
		int pow;
		// queueMark trails s.speed by at most heightSmoothStep per tick. It sets only the camera
		// lead, not the movement.
		if (queueMark < s.speed) {
			queueMark += heightSmoothStep;
			if (queueMark > s.speed)
				queueMark = s.speed;
		} else {
			queueMark -= heightSmoothStep;
			if (queueMark < s.speed)
				queueMark = s.speed;
		}
		pow = GameSystem.fixedMultiply(queueMark, angleBias);
		// Math.abs means the lead always points along the heading, even while thrust is negative.
		int dx = GameSystem.fixedMultiply(
				GameSystem.sinFixed(GameSystem.fixedToInt(s.heading)),
				Math.abs(pow));
		int dy = GameSystem.fixedMultiply(
				-GameSystem.cosFixed(GameSystem.fixedToInt(s.heading)),
				Math.abs(pow));
		int conv_factor = GameSystem.fixedDivide(modeX, angleBias);
		dx = GameSystem.fixedMultiply(dx, conv_factor);
		dy = GameSystem.fixedMultiply(dy, conv_factor);
		int spd;
		if (dx > 0) {
			spd = GameSystem.intToFixed(44);
			if (dx > spd)
				dx = spd;
		} else {
			spd = GameSystem.intToFixed(44);
			if (dx < -spd)
				dx = -spd;
		}
		if (dy > 0) {
			spd = GameSystem.intToFixed(44);
			if (dy > spd)
				dy = spd;
		} else {
			spd = GameSystem.intToFixed(44);
			if (dy < -spd)
				dy = -spd;
		}
		// The camera target leads the player along its heading, and the lead is capped at 44
		// pixels per axis. The 64 offset is half the 128-pixel view, which centres the player.
		int cam_dx = s.posX + dx - GameSystem.intToFixed(64);
		if (cam_dx < 0)
			cam_dx = 0;
		int cam_dy = s.posY + dy - GameSystem.intToFixed(64);
		if (cam_dy < 0)
			cam_dy = 0;
		int mul_factor = GameSystem.scaleDecimal(35, 2);
		// The camera closes a fixed fraction of the gap each tick instead of snapping to the
		// target.
		cameraX = GameSystem.fixedMultiply(cam_dx - cameraX, mul_factor) + cameraX;
		cameraY = GameSystem.fixedMultiply(cam_dy - cameraY, mul_factor) + cameraY;
		int _minCameraX = GameSystem.intToFixed(20);
		if (cameraX < 0)
			cameraX = 0;
		// Keeps the player at least 20 pixels inside every map edge. The camera is kept a full
		// 128-pixel view inside the map.
		if (s.posX < _minCameraX)
			s.posX = _minCameraX;
		if (cameraY < 0)
			cameraY = 0;
		if (s.posY < _minCameraX)
			s.posY = _minCameraX;
		int _maxCameraX = GameSystem.intToFixed(TileMap.mapWidths[TileMap.currentMap] * TileMap.tileWidth);
		if (s.posX > _maxCameraX - _minCameraX)
			s.posX = _maxCameraX - _minCameraX;
		_maxCameraX -= GameSystem.intToFixed(128);
		if (cameraX > _maxCameraX)
			cameraX = _maxCameraX;
		_maxCameraX = GameSystem.intToFixed(TileMap.mapHeights[TileMap.currentMap] * TileMap.tileHeight);
		if (s.posY > _maxCameraX - _minCameraX)
			s.posY = _maxCameraX - _minCameraX;
		_maxCameraX -= GameSystem.intToFixed(128);
		if (cameraY > _maxCameraX)
			cameraY = _maxCameraX;
		if ((GameView.gameKeys & 2) != 0 || s.speed <= 0)
			actionPending = false;
	}
}
