import com.hellomoto.fullscreen.FullCn;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable
{
	private static long frameTimeB;

	public int colorBG2 = 0xa0ff;

	public int colorBG = 0x80a000;

	public static byte screenY = -9;

	public static byte versionY = -18;

	// 公用随机数
	public static Random rand = new Random();

	public static int screenWidth;

	public static int screenHeight;

	public static int playerLeft;

	public static int stringC;

	public static int clipMaxY;

	public static int screenCenterX;

	public static int playerRight;

	public static boolean soundEnabled = true;

	public static int difficulty = 2;

	// 图形渲染器
	public static Graphics graphics;

	public static byte currentState = -1;

	public static byte stateConfig = -1;

	public static byte hudMode = -1;

	public static int keyState;

	public boolean flag_nextMap;

	public static int gateX;

	public boolean scrollEnabled;

	public int viewLeft;

	public int world;

	// 横屏还是竖屏
	public int orientation;

	public int stage;

	public int viewWidth;

	public int viewHeight;

	public static byte heroSlot;

	public static byte specialSlot;

	public static byte markerSlot;

	public static byte waveCount;

	public static int triggerX;

	public static int pendingEvent;

	public static int eventState;

	public byte launchStep;

	public byte launchTimer;

	public boolean launchActive;

	public boolean switchPending;

	public boolean markerShown;

	public boolean carryActive;

	public static byte carryStep;

	public static byte carriedSlot;

	public static byte bossStep;

	public static byte bossSlot;

	public static byte bossSprite;

	public static byte eventTimer;

	public static int bossScrollX;

	public static byte spawnTimer;

	public static int spawnDelay;

	public static byte minionCount;

	public static byte bossHealth;

	public static byte bossMaxHealth;

	public static byte jumpSpeed;

	public static int jumpStepX;

	public boolean savedMirror;

	public int scrollOffset;

	public int scrollSpeed;

	public int scrollTarget;

	public int shakeX;

	public int shakeY;

	public static byte carrierSlot;

	public AnimData heroAnim;

	public AnimData enemyAnim;

	public AnimData itemAnim;

	public static boolean[] flipFlags;

	public static Image lifeIcon;

	public static Image gaugeIcon;

	public static int cameraX;

	public static int cameraY;

	public static int heroSpeed;

	public static int heroAction;

	public static int heroDirection;

	public static int heroFrame;

	public static int heroFrameCount;

	public static int heroTimer;

	public static int lifeCount;

	// 无敌时间
	public static int invincibleTime;

	public static int shieldTime;

	public static boolean gateHit;

	public static boolean specialStage;

	public static int comboScore;

	public static int[] nearestIdx;

	public static int[] nearestDist;

	public static boolean feverMode;

	public static byte effectState;

	public static int feverEndX;

	public static int countdown = 80;

	public static int lastHit;

	public static byte[] entityTypes;

	public static byte[] entityFrames;

	public static int[] slotX;

	public static int[] slotY;

	public static byte[] entitySpriteIds;

	public static boolean[] entityDead;

	public static byte[] entityState;

	public static byte[] spriteFrames;

	public static byte[] entityHits;

	private static SoundPlayer gameListener;

	public int initialGateX;

	public boolean mirrorH;

	public static int iconSpacing;

	public final void updateState2() {
		if(pendingEvent != -1){
			// A pending event fires once, when the hero reaches triggerX. triggerX is cleared so
			// the later checks, which need triggerX != 0, do not fire on the same value.
			if(cameraX >= triggerX){
				triggerX=0;
				eventTimer=0;
				eventState = pendingEvent;
				pendingEvent= -1;
				if(eventState==42)
				{
					setState((byte)13);
					setPendingAction((byte)11);

				}
				else if(eventState == 0){
					savedMirror = mirrorH;
					bossStep = 0;
					addSprite((byte)18,(byte)0, viewWidth + viewLeft-40, 20, (byte)0);
					bossScrollX = viewLeft;
					if(world == 6 && stage == 4){
						bossHealth = 60;
					}else if(world == 8 && stage == 7){
						bossHealth = 60;
					}else if(world == 8 && stage == 21){
						bossHealth = 80;
					}
					bossMaxHealth = bossHealth;
					stopAllSounds();
				}
			}
		}
		if(eventState>=0){
			if(eventState==5)
			{
				eventTimer++;
				if(eventTimer >= 20 || keyState==8)
				{
					eventTimer = 0;
					if(heroAction == 12)
					{
						if(entityState[specialSlot] == 3)
						{
							setState((byte)0);
							loadAnimation(specialSlot,(byte)23,(byte)1);
							selectSlot(heroSlot,cameraX , cameraY, (byte)0);
						}
					}
				}
			}
			if(eventState==42)
			{
				eventTimer++;
				if(eventTimer == 20)
				{
					disable();
					eventTimer = 0;
					applyPendingAction();
					setState((byte)0);
				}
			}
			if(eventState==0)
			{
				// bossScrollX advances 10 on every tick of the boss event, at every step.
				bossScrollX += 10;
				// Boss intro: pause 20 ticks, the boss slides to the view centre, pauses, returns
				// to the right edge minus 40, then the hero walks in to the centre and back to 40
				// px from the left. Each move is 5 px per tick.
				if(bossStep == 0)
				{
					eventTimer++;
					if(eventTimer == 20)
					{
						bossStep = 1;
						eventTimer = 0;
					}
				}
				else if(bossStep == 1)
				{
					slotX[bossSlot] -= 5;
					if(slotX[bossSlot] <= viewLeft + viewWidth / 2)
					{
						slotX[bossSlot] = viewLeft + viewWidth / 2;
						bossStep = 2;
						eventTimer = 0;
					}
				}
				else if(bossStep == 2)
				{
					eventTimer++;
					if(eventTimer == 20)
					{
						eventTimer = 0;
						bossStep = 3;
					}

				}
				else if(bossStep == 3)
				{
					slotX[bossSlot] += 5;
					if(slotX[bossSlot] >= viewLeft + viewWidth - 40)
					{
						slotX[bossSlot] = viewLeft + viewWidth - 40;
						bossStep = 4;
					}
				}
				else if(bossStep == 4)
				{
					cameraX += 5;
					if(cameraX >= viewLeft + viewWidth / 2)
					{
						cameraX = viewLeft + viewWidth / 2;
						bossStep = 5;
						eventTimer = 0;
					}
				}
				else if(bossStep == 5)
				{
					eventTimer++;
					if(eventTimer == 20)
					{
						eventTimer = 0;
						bossStep = 6;
					}
				}
				else if(bossStep == 6)
				{
					cameraX -= 5;
					if(cameraX <= viewLeft + 40)
					{
						cameraX = viewLeft + 40;
						bossStep = 7;
					}
				}
				else if(bossStep == 7)
				{
					minionCount = 0;
					// Delay before the next minion. Each stage re-rolls it below with its own
					// range: 6 plus randomInt(20), 14 or 12.
					spawnDelay = 6 + randomInt(20);
					bossStep = 8;
				}
				else if(bossStep == 8)
				{
					if(entityState[bossSprite] == 0)
					{
						spawnTimer++;
						if(spawnTimer>=spawnDelay)
						{
							spawnTimer = 0;
							if(world == 6 && stage == 4)
							{
								spawnDelay = 6 + randomInt(20);
							}
							else if(world == 8 && stage == 7)
							{
								spawnDelay = 6 + randomInt(14);
							}
							else if(world == 8 && stage == 21)
							{
								spawnDelay = 6 + randomInt(12);
							}
							// New minions appear only while fewer than 3 are counted.
							if(minionCount < 3)
								loadAnimation(bossSprite,(byte)18,(byte)1);
						}
					}
					else if(entityState[bossSprite] == 2)
					{
						if(entityHits[bossSprite]> 4)
						{
							bossStep = 9;
							loadAnimation(bossSprite,(byte)18,(byte)4);
							jumpSpeed = 48;
							// Horizontal step for the jump across the view, keeping a 40 px margin
							// on each side. Example: viewWidth 240 gives (240-80)/16 = 10 px per
							// tick.
							jumpStepX = (viewWidth-40-40)/16;
							if(orientation == 3)
							{
								jumpStepX -=2;
							}
						}
					}
					else if(entityState[bossSprite] == 3)
					{
						setState((byte)19);
						bossStep = 10;
						eventTimer = 0;
					}
					if(heroAction == 0)
					{
						if(keyState==8)
						{
							setState((byte)8);
						}
						else
						{
							cameraX +=5;
						}
					}
					else if(heroAction ==7)
					{
						cameraX -= 10;
					}
					// Keeps the hero between 40 px from the view's left edge and 40 px left of the
					// boss.
					if(cameraX >slotX[bossSlot] -40){
						cameraX = slotX[bossSlot] -40;
					}
					else if(cameraX<= viewLeft + 40)
					{
						cameraX = viewLeft +40;
					}
				}
				else if(bossStep == 9)
				{
					if(entityState[bossSprite] == 4)
					{
						// The jump arc: slotY grows by 48, 42, … then shrinks, so from 20 it comes
						// back to 20 on the 17th tick, when the sum of speeds reaches zero.
						slotY[bossSlot] += jumpSpeed;
						jumpSpeed -= 6;
						slotX[bossSlot] -= jumpStepX;
						if(slotY[bossSlot] <= 20)
						{
							slotY[bossSlot] = 20;
							loadAnimation(bossSprite,(byte)18,(byte)0);
							mirrorH = !mirrorH;
							// 镜像主角与BOSS的横坐标
							int distance = viewLeft + viewWidth - cameraX;
							cameraX = viewLeft + distance;
							int offset = slotX[bossSlot] - viewLeft;
							slotX[bossSlot] = viewLeft + viewWidth - offset;
							bossStep = 7;
							for(int i=0; i<12; i++)
							{
								if(entityTypes[i]==16)
								{
									clearSlot(i);
									minionCount--;
									if(minionCount == 0)
										break;
								}
								minionCount = 0;
							}
						}
					}
				}
				else if(bossStep == 10)
				{
					eventTimer++;
					if(eventTimer == 10)
					{
						eventTimer = 0;
						playLevelSound(orientation);
						setState((byte)0);
						clearSlot(bossSlot);
						// An odd number of jumps leaves the scene mirrored, so the hero position
						// is reflected back before mirrorH is restored.
						if(mirrorH != savedMirror)
						{
							cameraX = viewLeft + (viewLeft+viewWidth-cameraX);
						}
						mirrorH = savedMirror;
						disable();
						return;
					}
				}
			}

		}


		if(feverMode)
		{
			if(feverEndX !=0 && cameraX>=feverEndX)
			{
				effectState = 2;
			}
		}
		if(switchPending && world == 4 && stage ==3)
		{
			if(triggerX != 0 && cameraX >= triggerX)
			{
				switchPending = false;
				setState((byte)18); //主角切换
				cameraX += 10; //场景移动
				addSprite((byte)22,(byte)44, triggerX-10, cameraY, (byte)1);
				waveCount = 0;
				triggerX = 0; //重置
			}
		}
		if(!markerShown && world == 6 && stage==4)
		{
			if(triggerX!=0 && cameraX>=triggerX)
			{
				clearSelection();
				selectSlot(markerSlot,cameraX , cameraY, (byte)0);
				loadAnimation(entitySpriteIds[markerSlot],(byte)19,(byte)0);

				flipFlags[entitySpriteIds[markerSlot]] = true;
				markerShown = true;
				triggerX = 0;
			}
		}
		if(markerShown && !carryActive && world == 8 && stage==1)
		{
			if(triggerX!=0 && cameraX>=triggerX)
			{
				triggerX = 0;
				carryActive = true;
				carryStep = 0;
				carriedSlot = carrierSlot;
				deselectSlot();
			}
		}
		if(carryActive)
		{
			if(carryStep==0)
			{
				// Moves 9 px per tick up to x 190. This is an absolute x, not relative to
				// viewLeft.
				slotX[carriedSlot] += 9;
				if(slotX[carriedSlot]>=190)
				{
					slotX[carriedSlot]=190;
					carryStep=1;
					flipFlags[entitySpriteIds[carriedSlot]] = false;
					loadAnimation(entitySpriteIds[carriedSlot],(byte)19,(byte)0);
					eventTimer = 0;
				}
			}
			else if(carryStep==1)
			{
				eventTimer++;
				if(eventTimer==10)
				{
					eventTimer = 0;
					loadAnimation(entitySpriteIds[carriedSlot],(byte)19,(byte)1);
					carryStep=2;
				}
			}
			else if(carryStep==2)
			{
				eventTimer++;
				if(eventTimer==10)
				{
					eventTimer = 0;
					loadAnimation(entitySpriteIds[carriedSlot],(byte)19,(byte)0);
					setState((byte)18); //主角切换
					carryStep=3;
				}
			}
			else if(carryStep==3)
			{
				eventTimer++;
				if(eventTimer==15)
				{
					carryActive = false;
					carriedSlot=-1;
					eventTimer = 0;
					carryStep=0;
					setState((byte)0);
				}
			}
		}
		if(world == 9 && stage ==3 && triggerX !=0 && cameraX >=triggerX && cameraY == 20)
		{
			triggerX = 0;
			setScreenState((byte)6);
		}
	}

	public final void resizeLayout(int opcode, int param) {
		// Everything old is released before the new frame is loaded, and the header is parsed only
		// after loading.
		resetSprites();
		resetSlots();
		resetEffects();
		releaseResources();
		loadFrame(opcode, param);
		parseFrameHeader();
	}

	public final void startLevel(int episode,int level,boolean immediate) {
		cameraX = 0;
		viewLeft=0;
		scrollEnabled = true;
		specialStage = false;
		if(episode == 6 && level < 4)
		{
			specialStage = true;
		}

		viewWidth = screenWidth;
		viewHeight = screenHeight;
		// Orientations 1 and 3 rotate the screen, so the view swaps width and height.
		if(orientation==1 || orientation == 3){ //横屏还是竖屏
			viewWidth = screenHeight;
			viewHeight = screenWidth;
		}
		triggerX = 0;
		feverEndX = 0;
		pendingEvent = -1;
		eventState = -1;
		playLevelSound(orientation);
		applyPendingAction();
		lastHit = -1;
		countdown = 80;
		gateX = initialGateX;
	}

	// 绘制状态条
	public final void drawStatusBar()
	{
		int color = colorFor(orientation);
		// The whole screen is filled first, so the bar is drawn over a cleared background.
		Painter.fillRect(graphics, 0, 0, screenWidth, screenHeight, color);

		if(hudMode == 2)
		{
			int x, y;
			for(int i=0; i<lifeCount; i++)
			{
				x = rotateCoordX(20+i*iconSpacing, viewHeight-20, orientation);
				y = rotateCoordY(20+i*iconSpacing, viewHeight-20, orientation);
				// Anchor 3 is HCENTER | VCENTER, so the rotated point is the icon centre.
				graphics.drawImage(lifeIcon, x,y, 3);
			}

			int width = scaleForWidth(48);
			x = rotateCoordX(viewWidth - width,viewHeight-20-iconSpacing, orientation);
			y = rotateCoordY(viewWidth - width,viewHeight-20-iconSpacing, orientation);
			graphics.drawImage(gaugeIcon,x,y, 3);

		}
	}

	// 查找离主角最近的三个对象
	public final void findNearestEnemies() {
		byte errorIdx = -1;
		int defMax1 = 1000;
		int i,j;

		for(i=0; i<3; i++)
		{
			nearestIdx[i]= errorIdx;
			nearestDist[i] = defMax1;	//最优到最差的距离顺序排列
		}

		for(i=0; i<12; i++)
		{
			// -1 marks an empty slot; empty slots and dead entities are never candidates.
			if(entityTypes[i] == errorIdx || entityDead[i])
			{
				continue;
			}
			int absSYMCX = slotX[i] - cameraX;
			if(absSYMCX<0)
			{
				absSYMCX*=-1;
			}
			for(j=0; j<3; j++)
			{
				// Strict less-than, so on a tie the entity met first keeps the better place.
				// Anything 1000 or more away in x is never picked, and only the x distance counts.
				if(absSYMCX < nearestDist[j])
				{
					defMax1 = j;
					// 后移较远的记录
					for(j=3-1; j>defMax1; j--)
					{
						nearestDist[j] = nearestDist[j-1];
						nearestIdx[j] = nearestIdx[j-1];
					}

					nearestDist[defMax1] = absSYMCX;
					nearestIdx[defMax1] = i;
					break;
				}
			}
		}
	}

	public final void updateEnemies2()
	{
		if(carryActive)
		{
			return;
		}
		findNearestEnemies();
		if(nearestIdx[0] == -1)
		{
			return;
		}
		int index = 0;
		// Unused entries are -1, and handleEntity returns on them.
		while(index<3)//每次取得3个最近的对象,做碰撞测试
		{
			handleEntity(nearestIdx[index]);
			index++;
		}
	}

	// 检测对象是否和主角发生碰撞
	public final void handleEntity(int entityIdx) {
		if(entityIdx == -1){
			return;
		}

		// 主角信息
		int spWidth = Animation.frameWidth(heroAnim,heroFrame);
		int spHeight = Animation.frameHeight(heroAnim,heroFrame);
		int actionX = cameraX + Animation.frameOffsetX(heroAnim,heroFrame);
		int actionY = cameraY + Animation.frameOffsetY(heroAnim,heroFrame) - spHeight;
		// During the boss event only the boss (18) and its minions (16) can collide; every other
		// entity is ignored.
		if(eventState==0 && entityTypes[entityIdx] != 18 && entityTypes[entityIdx] != 16)
		{
			return;
		}

		if(entityTypes[entityIdx] == 9)
		{
			gateX = slotX[entityIdx];
			// Gates stop the hero before the overlap test, so only the x position matters. cameraX
			// is clamped so the hero cannot pass the gate.
			if(cameraX >= slotX[entityIdx] - Animation.insetLeft(heroAnim,heroFrame) - Animation.insetRight(heroAnim,heroFrame))
			{
				cameraX = slotX[entityIdx] - Animation.insetLeft(heroAnim,heroFrame) - Animation.insetRight(heroAnim,heroFrame);
				if(feverMode)
				{
					flag_nextMap = true;
					addScore(50);
					return;
				}
				// The first contact with a gate outside fever only hurts the hero and sets
				// gateHit. A second contact, or heroAction 20, leads to the next map, and the 50
				// points are given only when the gate was never hit.
				if(gateHit || heroAction == 20)
				{
					if(soundEnabled)
					{
						gameListener.stop();
						gameListener.play(7);
					}
					try {
						// Blocks the calling thread for 500 ms before flag_nextMap is set.
						Thread.sleep(500);
					}catch(Exception e){}
					if(!gateHit)
					{
						addScore(50);
					}
					flag_nextMap = true;
					return;
				}
				gateHit = true;
				setState((byte)7);
				drainEnergy(20);
			}
			return;
		}
		if(entityTypes[entityIdx] == 17)
		{
			gateX = slotX[entityIdx];
			if(cameraX >= slotX[entityIdx] - Animation.insetLeft(heroAnim,heroFrame) - Animation.insetRight(heroAnim,heroFrame))
			{
				cameraX = slotX[entityIdx] - Animation.insetLeft(heroAnim,heroFrame) - Animation.insetRight(heroAnim,heroFrame);
				addScore(50);
				flag_nextMap = true;
			}
			return;
		}
		int targetWidth, targetHeight, targetX, targetY;
		byte aframeId;
		byte frameId;
		if(entityTypes[entityIdx] >= 18)
		{
			aframeId = entitySpriteIds[entityIdx];
			frameId = spriteFrames[aframeId];
			targetWidth = Animation.frameWidth(enemyAnim,frameId);
			targetHeight = Animation.frameHeight(enemyAnim,frameId);
			targetX = slotX[entityIdx] + Animation.frameOffsetX(enemyAnim,frameId);
			// For types 18 and up the frame height is added and the offset subtracted, unlike the
			// hero and item boxes.
			targetY = slotY[entityIdx] + targetHeight - Animation.frameOffsetY(enemyAnim,frameId);
		}
		else
		{
			frameId = entityFrames[entityIdx];
			if(entityTypes[entityIdx] ==7)
			{
				// Fixed boxes 50x5 and 90x5 centred on slotX. Example: slotX 100 gives 75 to 125
				// for type 7.
				targetWidth = 50;
				targetHeight = 5;
				targetX = slotX[entityIdx] - 25;
				targetY = slotY[entityIdx];
			}
			else if(entityTypes[entityIdx] ==8)
			{
				targetWidth = 90;
				targetHeight = 5;
				targetX = slotX[entityIdx] - 45;
				targetY = slotY[entityIdx];
			}
			else
			{
				targetWidth = Animation.frameWidth(itemAnim,frameId);
				targetHeight = Animation.frameHeight(itemAnim,frameId);
				targetX = slotX[entityIdx] + Animation.frameOffsetX(itemAnim,frameId);
				targetY = slotY[entityIdx] + Animation.frameOffsetY(itemAnim,frameId) - targetHeight;
			}
		}
		if(!(rectsOverlap(actionX, actionY, spWidth, spHeight, targetX, targetY, targetWidth, targetHeight)))
		{
			return;
		}
		// Any contact outside fever resets the combo, even with pickups.
		if(!(feverMode))
		{
			comboScore = 0;
		}
		// 无敌状态下不受伤害
		if(invincibleTime > 0){
			switch(entityTypes[entityIdx]){
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 15:
				case 16:
					return;
			}
		}
		aframeId = entitySpriteIds[entityIdx];
		switch(entityTypes[entityIdx])
		{
			case 0:
				clearSlot(entityIdx);
				addEnergy(20);
				break;
			case 1:
				if(feverMode)
				{
					addScore(comboScore);
					comboScore = 0;
					break;
				}
				if(invincibleTime == 0)
				{
					setState((byte)6);
					drainEnergy(20);
				}
				break;
			case 2:
				if(feverMode)
				{
					addScore(comboScore);
					comboScore = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(20);
				break;
			case 3:
				if(feverMode)
				{
					addScore(comboScore);
					comboScore = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(20);
				break;
			case 4:
				if(feverMode)
				{
					addScore(comboScore);
					comboScore = 0;
					break;
				}
				setState((byte)6);
				drainEnergy(20);
				break;
			case 5:
			case 6:
				if(feverMode)
				{
					addScore(comboScore);
					comboScore = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(20);
				break;
			case 7:
			case 8:
				if(feverMode)
				{
					addScore(comboScore);
					comboScore = 0;
					break;
				}
				if(heroAction != 22)
				{
					setState((byte)22);
				}
				break;
			case 10:
				clearSlot(entityIdx);
				addScore(20);
				addEffect(slotX[entityIdx], slotY[entityIdx], (byte)20);
				break;
			case 11:
				clearSlot(entityIdx);
				addScore(40);
				addEffect(slotX[entityIdx], slotY[entityIdx], (byte)40);
				break;
			case 12:
				clearSlot(entityIdx);
				addScore(60);
				addEffect(slotX[entityIdx], slotY[entityIdx], (byte)60);
				break;
			case 13:
				// 增加血
				clearSlot(entityIdx);
				addEnergy(100);
				break;
			case 14:
				clearSlot(entityIdx);
				startRound();
				break;
			case 15:
				if(feverMode)
				{
					addScore(comboScore);
					comboScore = 0;
					break;
				}
				setState((byte)7);
				drainEnergy(50);
				break;
			case 16:
				// The minion is removed and counted down even when the hero is attacking (action
				// 8); only the damage is skipped.
				clearSlot(entityIdx);
				minionCount--;
				if(heroAction == 8)
				{
					break;
				}
				setState((byte)7);
				drainEnergy(21);
				break;
			case 18:
				if(heroAction == 8)
				{
					// Damage is only taken while the boss is in state 0 or 1. Hits in other states
					// do nothing.
					if(entityState[aframeId]!=0 && entityState[aframeId]!=1)
						break;
					// Six hits empty 60 health and eight empty 80. The check below only matches an
					// exact 0.
					bossHealth-=10;
					if(bossHealth==0)
					{
						loadAnimation(aframeId,(byte)18,(byte)3);
						addScore(100);
						break;
					}
					loadAnimation(aframeId,(byte)18,(byte)2);
					break;
				}
				if(entityState[aframeId] ==3 || entityState[aframeId]==2 || invincibleTime!=0)
				{
					break;
				}
				setState((byte)7);
				drainEnergy(21);
				break;
			case 19:
				if(entityState[aframeId] ==2)
				{
					break;
				}
				if(feverMode || heroAction == 9)
				{
					loadAnimation(aframeId,(byte)19,(byte)2);
					addScore(60);
					break;
				}
				if(invincibleTime == 0)
				{
					setState((byte)7);
					drainEnergy(33);
				}
				break;
			case 20:
				if(entityState[aframeId] == 3)
					break;
				if(feverMode || heroAction == 10 || heroAction == 11)
				{
					loadAnimation(aframeId,(byte)20,(byte)3);
					addScore(30);
					break;
				}
				if(invincibleTime == 0)
				{
					setState((byte)6);
					drainEnergy(25);
				}
				break;
			case 21:
				if(entityState[aframeId] != 0)
					break;
				if(feverMode || heroAction == 17 || heroAction == 16)
				{
					loadAnimation(aframeId,(byte)21,(byte)1);
					addScore(30);
					break;
				}
				if(invincibleTime == 0)
				{
					setState((byte)6);
					drainEnergy(25);
				}
				break;
			case 22:
				if(entityState[aframeId] == 2)
				{
					clearSlot(entityIdx);
					switchPending = true;
					setState((byte)0);
				}
				break;
			case 23:
				if(entityState[specialSlot]==0)
				{
					if(world == 2)
					{
						if(carrierSlot==-1){
							setState((byte)12);
							loadAnimation(specialSlot,(byte)23,(byte)3);
						}
						break;
					}
					if(world == 9)
					{
						loadAnimation(specialSlot,(byte)23,(byte)1);
						selectSlot(heroSlot,cameraX , cameraY, (byte)0);
					}
				}
				break;

			case 24:
				if(!launchActive && entityState[aframeId]==0)
				{
					launchActive = true;
					launchStep = 0;
					setState((byte)14);
					loadAnimation(aframeId,(byte)24,(byte)1);
					launchTimer = 0;
				}
				break;
		}
	}

	public final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		int i,j,k,l;
		// The only early reject: the first rectangle lies wholly left of the second. All other
		// separations fall through to the touch and centre tests. Edges count as touching (<=).
		if(x1+w1<=x2)
		{
			return false;
		}
		//角接触测试
		if(touchesRect(x1, y1, w1, h1, x2, y2, w2, h2))
			return true;
		// 第一个矩形的中心点在第二个矩形内
		k = x1+(w1/2);
		l = y1+(h1/2);
		if(k>=x2 && k<=x2+w2 && l>=y2 && l<=y2+h2)
		{
			return true;
		}
		// 第二个矩形的中心点在第一个矩形内
		i = x2+(w2/2);
		j = y2+(h2/2);
		if(i>=x1 && i<=x1+w1 && j>=y1 && j<=y1+h1)
		{
			return true;
		}
		// 第二个矩形完全包含在第一个矩形内
		if((x2>=x1 && x2<=x1+w1) && (x2+w2>=x1 && x2+w2<=x1+w1))
		{
			if((y2>=y1 && y2<=y1+h1) && (y2+h2>=y1 && y2+h2<=y1+h1))
			{
				return true;
			}
		}
		// The corner test again with the rectangles swapped, so corners of either one are checked.
		return touchesRect(x2, y2, w2, h2, x1, y1, w1, h1);
	}
}
