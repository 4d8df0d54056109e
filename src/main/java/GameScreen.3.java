import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCn implements Runnable
{
	
	public final synchronized void paint(Graphics g) {
		backBuffer = g;
		// painting only happens while the game loop has released the lock
		if (cheatEnabled) {
			return;
		}
		backBuffer.setClip(clipX, clipY, clipW, clipH);
		switch (currentScreen) {
		case 0:
			if (initPhase > 0) {
				backBuffer.setClip(0, 0, screenWidth, screenHeight);
				if ((initPhase == 1) || (dirty)) {
					GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
				}
				drawSplash(backBuffer, animFrame3);
			}
			break;
		case 1: {
				backBuffer.setClip(0, 0, screenWidth, screenHeight);
				if ((initPhase == 0) || (dirty)) {
					GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
				}
				int y = 0;
				// On screens 132 pixels wide or less in demo mode the layer is lifted by 22
				// pixels.
				if ((demoMode) && (screenWidth <= 132)) {
					y = -22;
				}
				GraphicsUtil.fillRectColor(backBuffer, centerX - 12, centerY - 14, 24, 26, bgColor);
				// Frame 4 + initPhase % 3 cycles through 4, 5 and 6 as frames pass.
				drawLayer(activeMenu, centerX, centerY + 9 + y, 4 + initPhase % 3);
				showMessage(getString(200), null);
				drawPlayerNameShadow();
				
			}
			break;
		case 2:
			GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
			drawSelection(backBuffer);
			break;
		case 3:
			drawScene(backBuffer);
			if ((3 <= difficulty) && (bonusStage == 6)) {
				showMessage(getString(200), null);
				drawPlayerNameShadow();
			}
			break;
		case 5:
			{
			if (initPhase == 1) {
				LayerUtil.draw(backBuffer);
			}
			tickAnimation();
			int i = colorFor(animFrame);

			GraphicsUtil.fillRectColor(backBuffer, 0, 0, screenWidth, screenHeight, i);

			wrapText(textLines, getString(900), lineWidth);
			for (int i2 = 0; i2 < textLines.size(); i2++) {
				setFontValue(font, 0);
				drawText(font, backBuffer, (String)textLines.elementAt(i2), centerX, centerY + i2 * lineHeight, 33);
			}
			
			showMessage(getString(203), getString(204));
			drawPlayerNameShadow();

			drawFooter();
			}
			break;
		case 100:
			backBuffer.setClip(0, 0, screenWidth, screenHeight);
			GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
			break;
		case 101:
			GraphicsUtil.drawImageIfPresent(backBuffer, 0, 0, backgroundImage);
			paintDialog(backBuffer);

			break;
		default:
			break;
		}
		// The full background is redrawn only while dirty is set or on the frame named in the
		// check, so it is cleared once the frame is drawn.
		dirty = false;
	}

	// turns the collected dirty bounds into the clip rectangle and resets them
	public final synchronized void updateClip()
	{
		// Width and height are max - min + 1; e.g. marked x from 10 to 29 gives a clip 20 wide.
		// The bounds are reset inverted, min to the screen size and max to 0, so the next marks
		// can only narrow min and widen max; with nothing marked the width comes out zero or
		// negative.
		clipX = cellSize;
		clipY = tileCount;
		clipW = (cellCount - cellSize + 1);
		clipH = (clipMaxY - tileCount + 1);
		cellSize = screenWidth;
		tileCount = screenHeight;
		clipMaxY = 0;
		cellCount = 0;
	}
	
	public final void sleepMillis(long ms)
	{
		try
		{
			Thread.yield();
			Thread.sleep(ms);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void run()
	{
		initGame();
		changeScreen((byte)100);
		while (true) {
			if (!running) break;
			if ((resumePending) && (isShown()) && (resumePending)) {
				resumePending = false;
				// After more than one resume with sound on, music is marked to be queued again.
				if ((resumeCount > 1) && (soundEnabled)) {
					needsLoad = true;
					System.out.println(" flg_resumeSnd #2 ");
				}
			}
			if (!resumePending) {
				checkSoundResume();
				resumeSound();
				processPendingKey();

				animationStartMillis = System.currentTimeMillis();
				colorIndexUnset = currentScreen;
				
				
				switch (currentScreen) {
				case 0:
					updateScreen();
					break;
				case 1:
					refreshIfMenu();
					break;
				case 2:
					renderIfReady();
           			break;
				case 3:
					updateState();
					break;
				case 100:
					resetClipBounds();
					// The first pass only sets 1, so one frame is painted before the slow loading
					// on the second pass; after that the screen moves on 2500 ms after loading
					// began.
					if (0L == frameTime) {
						frameTime = 1L;
					} else {
						if (1L == frameTime) {
							frameTime = System.currentTimeMillis();
							
							checkDemo();
							
							loadGame();
							
							audioDisabled = false;
							if (!checkSavedLanguage()) {
								audioDisabled = true;
								if (languageIndex == 0) {
									languageIndex = 1;
								}
								loadLanguageText();
							} else {
								loadLanguageText();
							}
							
							handler = new TextFont(new byte[][] {{0, 0, 0, -8, -8, -8, 113, -77, -118, 60}, {0, 0, 0, -8, -8, -8, 113, -77, -118, 60}}); 
							font = new TextFont(new byte[][] {{0, 0, 0, -8, -8, -8, 113, -77, -118, 60}, {0, 0, 0, 0, 0, 0, -91, 103, -71, -49}, {0, 0, 0, -103, -103, -103, 126, -11, 32, 3}});
							largeFont = new TextFont(new byte[][] {{0, 0, 0, -8, -8, -8, 113, -77, -118, 60}, {0, 0, 0, 0, 0, 0, -91, 103, -71, -49}}); 
							
							
							handler.load("sfont.png", "sfont.bin");
							font.load((String)null, (String)null);
							largeFont.load("lfont.png", "lfont.bin");
							layoutScreen();
							
						} else if (2500L < System.currentTimeMillis() - frameTime)
				              {
				              	
				                changeScreen((byte)0);
				               
				                updateScreen();
				              }
					}
					break;
				case 101:
					paintMenuItems();
					
					break;
				default:
					break;
				}
				flushSoundQueue();
				resetClipBounds();
				if (needsRepaint) {
					needsRepaint = false;
          			// The flag is cleared only around this repaint so paint draws; once set again,
          			// repaints the system asks for return early. serviceRepaints blocks until the
          			// paint has finished.
          			cheatEnabled = false;
          			updateClip();
					System.currentTimeMillis();
					repaint(clipX, clipY, clipW, clipH);
					serviceRepaints();
					cheatEnabled = true;
					System.currentTimeMillis();
					
					
				}
				// initPhase counts the frames spent on one screen; it is not advanced on a frame
				// in which the screen changed.
				if (currentScreen == colorIndexUnset) {
					initPhase++;
				}
				
				// The frame period is never below 50 ms, so at most 20 frames a second; e.g. fps
				// 30 gives 33, which is raised to 50. fps must not be 0.
				frameDelay = (1000 / fps);
				if (frameDelay < 50)
					frameDelay = 50;
				// The loop waits out the rest of the frame by yielding repeatedly.
				while (System.currentTimeMillis() - animationStartMillis < frameDelay) {
					sleepMillis(0L);
				}
				
				frameCount++;
			}
		}
		midlet.exitApp();
	}


	public final byte[] readResource(String name)
	{
		try
		{
			InputStream is = null;
			byte[] bin = null;
			int len = 0;
			is = getClass().getResourceAsStream(name);
			if (is == null) {
				return null;
			}
			// The buffer starts at one byte and grows by 4096 whenever it fills, so the returned
			// array can be longer than the resource, with zero bytes after the data. null means
			// the resource is missing or reading failed.
			bin = new byte[1];
			int offset = 0;
			while ((len = is.read(bin, offset, bin.length - offset)) != -1) {
				offset += len;
				if (offset != bin.length) continue;
				byte[] newBin = new byte[bin.length + 4096];
				System.arraycopy(bin, 0, newBin, 0, offset);
				bin = newBin;
			}
			is.close();
			return bin;
		} catch (Exception e) {}
		return null;
	}

	public final boolean saveGame()
	{
		
		RecordStore rs = null;
		ByteArrayOutputStream bos = null;
		DataOutputStream dos = null;
		Calendar cal = null;
		try {
			rs = RecordStore.openRecordStore(demoSuffixBase, true);
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);
			byte b;
			// An empty store means a first run, so the saved fields get their starting values
			// before being written.
			if (rs.getNumRecords() == 0)
			{
				layoutMode = 0;
				levelReached = 0;
				flagG = false;
				bestScore = 0;
				combo = 1;
				energy = 100;
				playerLevel = 3;
				bestScore2 = 0;
			
				cal = Calendar.getInstance();
				// The date is packed as YYYYMMDD; the month gets +1 because Calendar months count
				// from 0.
				saveDate = (cal.get(1) * 10000 + (cal.get(2) + 1) * 100 + cal.get(5));
				extraScores = new int[10];
			}
			byte[] rms = null;
			try {
				b = (byte)(soundEnabled ? 1 : 0);
				dos.writeByte(b);
				dos.writeByte((byte)difficulty2);
				b = (byte)(optionOneEnabled ? 1 : 0);
				dos.writeByte(b);
				savedState = languageIndex;
				dos.writeByte((byte)savedState);
				dos.writeByte((byte)playerLevel);
				dos.writeInt(layoutMode);
				dos.writeInt(bestScore);
				// The record layout is 5 bytes, 4 ints, 10 ints, 3 longs and a boolean, 86 bytes
				// in all, and loadGame reads it back in exactly this order; any field added or
				// moved must change both methods together.
				dos.writeInt(bestScore2);
				dos.writeInt(saveDate);
				for (int i = 0; i < 10; i++) {
					dos.writeInt(extraScores[i]);
				}

				dos.writeLong(frameStartMillis);
				dos.writeLong(frameTimeB);
				dos.writeLong(accumulatedMillis);
				dos.writeBoolean(flagG);

				dos.flush();
				rms = bos.toByteArray();
				// On an empty store record 1 does not exist yet, so setRecord throws
				// InvalidRecordIDException and the handler adds the record instead; the first
				// record added to a store gets ID 1, which loadGame reads.
				rs.setRecord(1, rms, 0, rms.length);
			} catch (InvalidRecordIDException e) {
				e.printStackTrace();
				rs.addRecord(rms, 0, rms.length);
			}
		} catch (Exception ex) {
			return false;
		} finally {
			try {
				if (null != rs)
					rs.closeRecordStore();
				if (null != dos)
					dos.close();
			} catch (Exception e) {
			}finally{
				cleanup();
			}
		}
		return true;
	}

	 public final boolean loadGame()
	 {
		RecordStore rs = null;
		DataInputStream dis = null;
		byte[] rms = null;
		try {
			rs = RecordStore.openRecordStore(demoSuffixBase, true);
			// If the record is missing or shorter than the layout, false is returned; fields read
			// before the failure keep their new values.
			rms = rs.getRecord(1);
			dis = new DataInputStream(new ByteArrayInputStream(rms));
			soundEnabled = (dis.readByte() == 1);
			difficulty2 = dis.readByte();
			optionOneEnabled = (dis.readByte() == 1);
			savedState = dis.readByte();
			languageIndex = savedState;
			playerLevel = dis.readByte();
			layoutMode = dis.readInt();
			bestScore = dis.readInt();
			bestScore2 = dis.readInt();
			saveDate = dis.readInt();
			for (int i = 0; i < 10; i++) {
				extraScores[i] = dis.readInt();
			}
			frameStartMillis = dis.readLong();
			frameTimeB = dis.readLong();
			accumulatedMillis = dis.readLong();
			flagG = dis.readBoolean();
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (null != rs)
					rs.closeRecordStore();
				if (null != dis)
					dis.close();
			} catch (Exception e) {
			}finally{
				cleanup();
			}
		}
		return true;
	 }

  public final String getString(int id) {
    try {
      // An id packs table and entry as table * 100 + entry; e.g. 203 reads menuTexts[2][3]. A bad
      // id yields a visible placeholder instead of throwing.
      return menuTexts[(id / 100)][(id % 100)];
    } catch (Exception ex) {
    }
    return "warnning " + id;
  }
  
  public static final int wrapText(Vector vec,String text,int w)
  {
 	 vec.removeAllElements();
     int i;
     // Only the first row of the wrap result is used; the vector is emptied first, so it holds
     // just this text's lines.
     String[][] str = font.wrap(text, w, 10000);
     for (i = 0; i < str[0].length;i++)
     {
         vec.addElement( str[0][i] );
     }  
	 return vec.size();
  }
  
	public final void setVolume(int v)
	{
		int level = v;
		// The level is clamped to 1..5 and passed on as 20..100.
		if (level > 5)
			level = 5;
		if (level < 1)
			level = 1;
		if (null != gameListener) {
			gameListener.setVolume(level * 20);
		}
	}

	public final void playSound(int id)
	{
		if (soundEnabled) {
			try {
				gameListener.stopSecondary();
				int index = id;
				
				// these effects alternate between two variants on each play
				if ((id == 15) || (id == 16) || (id == 17) || (id == 18)) {
					// soundIds holds the variant to play next for ids 15 to 18 and flips between
					// id and id + 4 on each play; loadSoundList seeds them with 19 to 22, so the
					// first play uses the +4 variant.
					id = soundIds[index];
					
					if (soundIds[index] == index + 4) {
						soundIds[index] = index;
					}
					else if (soundIds[index] == index) {
						soundIds[index] = index + 4;
					}
				}
				
				gameListener.playOnce(id);
			} catch (Exception ex) {}
		}
	}

	public final void queueSoundEffect(int id)
	{
		if (id < 0) {
			return;
		}
		// Only one effect is held per frame; a later call before flushSoundQueue replaces the
		// earlier one.
		nextScreen = id;
	}

	public final void stopSound()
	{
		System.out.println(" stopSound");
		gameListener.stopSecondary();
		clearSound();
		nextScreen = -1;
	}

	public final void stopAllSounds() {
		stopSound();
	}

	public final void startSound(int id, boolean repeat) {
		if (soundEnabled)
		{
			clearSound();
			currentSound = id;
			if (repeat) {
				gameListener.playLoop(currentSound);
			} else {
				gameListener.playOnce(currentSound);
			}
		}
	}

	public final void queueSound(int id, boolean repeat) {
		queuedSound = id;
		queuedLoop = repeat;
	}

	public final void clearSound() {
		gameListener.stopPrimary();
		currentSound = -1;
		queuedSound = -1;
	}

	public final void flushSoundQueue()
	{
		if (gameListener == null)
			return;
		// With sound off, pending requests are dropped so they do not play later when sound is
		// turned back on.
		if (!soundEnabled) {
			queuedSound = -1;
			nextScreen = -1;
			return;
		}
		if (queuedSound >= 0) {
			startSound(queuedSound, queuedLoop);
			queuedSound = -1;
			queuedLoop = false;
		}
		if (nextScreen >= 0) {
			playSound(nextScreen);
			nextScreen = -1;
		}
	}

	public static final void createSoundPlayer() {
		gameListener = new SoundPlayer();
	}

	public final void loadSoundList(boolean load) {
		if (load) {
			try {
				TextResource res = new TextResource("/snd.txt");
				gameListener.loadList(res.getValue("list"));
				res.close();
				soundIds[15] = 19;
				soundIds[16] = 20;
				soundIds[17] = 21;
				soundIds[18] = 22;
			} catch (Exception ex) {}
		}
		cleanup();
	}

	public final void playLevelSound(int index) {
		if (hinted) {
			queueSound(23, true);
		}
		else if (flagE) {
			queueSound(24, true);
		}
		else if (index == 0) {
			queueSound(2, true);
		}
		else if (index == 1) {
			queueSound(3, true);
		}
		else if (index == 2) {
			queueSound(4, true);
		}
		else if (index == 3) {
			queueSound(5, true);
		}
	}

	public final void checkSoundResume() {
		if (!soundEnabled)
			return;
		if ((dialogState != 0) || (editMode) || (inputLocked)) {
			return;
		}
		needsLoad = true;
	}

	public final void resumeSound() {
		if (!needsLoad) {
			return;
		}
		if (!soundEnabled) {
			return;
		}
		if (gameListener.getPrimaryState() == 400)
		{
			return;
		}
		if (currentScreen == 1) {
			queueSound(0, true);
		} else if (currentScreen == 2) {
			queueSound(1, true);
		} else if (currentScreen == 3) {
			if (bonusStage == 2) {
				if (currentState != 0) {
					playLevelSound(cursorCol);
				}
			} else if (bonusStage == 4) {
				queueSound(6, false);
			}
		} else if ((currentScreen == 11) || (currentScreen == 12)) {
			queueSound(1, true);
		}
	}

	public final void vibrate(int duration)
	{
		if (!optionOneEnabled) {
			return;
		}
		try {
			// vibrate(0) stops any running vibration; the short pause comes before the new one is
			// started.
			Display.getDisplay(midlet).vibrate(0);
			Thread.sleep(10L);
			Display.getDisplay(midlet).vibrate(duration);
		} catch (Exception ex) {}
	}

	public static final int randomInt(int range) {
		// range must be from 1 to 65535, otherwise the divisor is 0 and this throws.
		return (random.nextInt() >>> 16 & 0xffff) / (65535 / range);
	}

	public static final void copyArray(Object dest, int destPos, Object src, int srcPos, int length) {
		System.arraycopy(src, srcPos, dest, destPos, length);
	}

	// true once per second
	public final boolean secondElapsed() {
		currentMillis = System.currentTimeMillis();
		if (currentMillis >= lastSecondMillis + 1000L) {
			lastSecondMillis = currentMillis;
			return true;
		}
		return false;
	}

	public static final int scale(int value) {
		if (value == 0) {
			return 0;
		}
		// Doubles the value; e.g. 37 becomes 74.
		return value * 200 / 100;
	}

	public final int centeredStart(int count, int spacing) {
		// Returns the first y of count rows centred on the screen; e.g. height 160, 3 rows 20
		// apart gives 60, with rows at 60, 80 and 100.
		return screenHeight / 2 - spacing * (count - 1) / 2;
	}

	public final void loadResourceTable(String name) {
		resourceData = readResource(name);
		resourceCount = resourceData[0] & 0xff;
		resourceOffsets = new int[resourceCount];
		int pos = 0;
		for (int i = 0; i < resourceCount; i++) {
			resourceOffsets[i] = resourceData[++pos] & 0xff | (resourceData[++pos] & 0xff) << 8 | (resourceData[++pos] & 0xff) << 16
					| (resourceData[++pos] & 0xff) << 32;
		}
	}

	public final void clearFrame() {
		frameData = null;
		eventTypes = null;
		eventTimes = null;
		eventParams = null;
	}

	public final void loadFrame(int index, int frame) {
		int offset = resourceOffsets[index];
		frameTableSize = resourceData[offset] & 0xff;
		int[] starts = new int[frameTableSize];
		int[] counts = new int[frameTableSize];
		int[] sizes = new int[frameTableSize];
		// Frames are laid out one after another, each a 4-byte header whose byte 3 holds the entry
		// count, then 4 bytes per entry; e.g. 5 entries take 24 bytes. A frame's start is known
		// only by walking the sizes of all frames before it. frame must be below frameTableSize.
		starts[0] = offset + 1;
		for (int i = 0; i < frameTableSize; i++) {
			counts[i] = resourceData[starts[i] + 3] & 0xff;
			sizes[i] = 4 + 4 * counts[i];
			if (i < frameTableSize - 1) {
				starts[i + 1] = starts[i] + sizes[i];
			}
		}
		frameData = new byte[sizes[frame]];
		copyArray(frameData, 0, resourceData, starts[frame], sizes[frame]);
	}

	public final void parseFrame() {
		// Header bytes 0 and 1 hold the width low byte first, byte 2 holds the mirror flag in the
		// high nibble and cursorCol in the low nibble; for cursorCol 1 or 3 the width is measured
		// against the screen height.
		mapWidth = frameData[0] & 0xff | (frameData[1] & 0xff) << 8;
		mapWidth = scale(mapWidth);
		mirrored = (frameData[2] & 0xf0) >> 4 == 1;
		cursorCol = frameData[2] & 0xf;
		int minWidth = screenWidth;
		if (cursorCol == 1 || cursorCol == 3) {
			minWidth = screenHeight;
		}
		boolean widened = false;
		if (mapWidth < minWidth) {
			mapWidth = minWidth;
			widened = true;
		}
		spriteCount = frameData[3] & 0xff;
		eventParams = null;
		eventTimes = null;
		eventTypes = null;
		eventTypes = new int[spriteCount];
		eventTimes = new int[spriteCount];
		eventParams = new int[spriteCount];
		for (int i = 0; i < spriteCount; i++) {
			int base = 4 + 4 * i;
			eventTypes[i] = frameData[base] & 0xff;
			int high = frameData[base + 1] & 0xff;
			// The second byte counts steps of 120; e.g. 2 and 15 give 255, which scale turns into
			// 510. Scaling happens before mirroring, so mirrored times are taken from the already
			// scaled map width.
			eventTimes[i] = high * 120 + (frameData[base + 2] & 0xff);
			eventParams[i] = frameData[base + 3] & 0xff;
			if ((eventTypes[i] == 21 || eventTypes[i] == 39) && !mirrored && widened) {
				eventTimes[i] = mapWidth - 20;
			}
			eventTimes[i] = scale(eventTimes[i]);
			eventParams[i] = scale(eventParams[i]);
			if (mirrored) {
				eventTimes[i] = mapWidth - eventTimes[i];
			}
		}
	}

	public final int screenXOffset(int x, int y, byte dx, byte dy, int dir) {
		return projectX(x + dx - scrollOffset, y - dy, dir);
	}

	public final int screenX(int x, int y, int dir) {
		return projectX(x - scrollOffset, y, dir);
	}

	public final int screenYOffset(int x, int y, byte dx, byte dy, int dir) {
		return projectY(x + dx - scrollOffset, y - dy, dir);
	}

	public final int screenY(int x, int y, int dir) {
		return projectY(x - scrollOffset, y, dir);
	}

	public final int screenXOffsetMirrored(int x, int y, byte dx, byte dy, int dir, boolean flip) {
		int sx = screenXOffset(x, y, dx, dy, dir);
		// Mirroring flips x only for directions 0 and 2; y is flipped for 1 and 3.
		if (flip && (dir == 0 || dir == 2)) {
			sx = screenWidth - sx;
		}
		return sx;
	}

	public final int screenXMirrored(int x, int y, int dir, boolean flip) {
		int sx = screenX(x, y, dir);
		if (flip && (dir == 0 || dir == 2)) {
			sx = screenWidth - sx;
		}
		return sx;
	}

	public final int screenYOffsetMirrored(int x, int y, byte dx, byte dy, int dir, boolean flip) {
		int sy = screenYOffset(x, y, dx, dy, dir);
		if (flip && (dir == 1 || dir == 3)) {
			sy = screenHeight - sy;
		}
		return sy;
	}
	
	private static long frameStartMillis = 0L;
	private static long frameTimeB = 0L;
	private static long accumulatedMillis = 0L;
	public int bgColor = 16752640;
	public int bgColor2 = 41215;
	public int frameColor = 8429568;
	private boolean inputLocked = false;

	private int[] cheat1Codes = {
		42, 52, 54, 42, 
		35
	};
	private int[] bufA = new int[cheat1Codes.length];

	private int[] cheat2Codes = {
		42, 35, 
		55, 50, 51, 57, 54, 55, 53, 51, 
		35
	};

	private int[] cheatBaseCodes = {
			42, 35, 
			52, 54, 52, 52, 55, 55, 57, 
			35
		};
	private int[] cheatEnterBuffer = new int[cheatEnterCodes.length];

	private boolean hinted = false;
	private int pendingState2 = 0;
	private boolean flagE = false;
	private boolean flagG = false;

	private Image[] cornerImages = new Image[2];

	private static TextFont handler;
	private static TextFont font;
	private static TextFont largeFont;

	public static long frameTime;
	public static boolean cheatEnabled = false;
	public static byte specialKey1 = -9;
	public static byte specialKey2 = -18;

	public Thread gameThread;

	public static Random random = new Random();

	public static int screenWidth;
	public static int screenHeight;
	public static int fps;
	public static int dragState;
	public static int dragStartX;
	public static int dragStartY;
	// bounds of the region that needs repainting
	public static int cellSize;
	public static int tileCount;
	public static int cellCount;
	public static int clipMaxY;
	public static int centerX;
	public static int centerY;
	public static Graphics backBuffer;
	public static boolean optionOneEnabled = true;
	public static boolean soundEnabled = true;
	public static int difficulty2 = 2;
	public static int playerLevel;
	public static int savedState;
	public static boolean dirty;

	public boolean resumePending;
	public static long animationStartMillis;
	public static int frameDelay;
	
	public static Nom1 midlet;
	public static Image backgroundImage;

	public int clipX;
	public int clipY;
	public int clipW;
	public int clipH;

	public static byte currentScreen = -1;
	public static byte colorIndexUnset = -1;
	public static byte bonusStage = -1;

	public static int initPhase;
	public static int frameCount;
	public static boolean needsRepaint;

	public boolean running = true;

	public static int animFrame;
	public static int dialogState;
	public static int menuIndex;
	public static int menuOffset;
	public int scrollOffset;
	public int layoutMode;
	public int cursorCol;
	public int stageNumber;
	public static int lineWidth;
	public static int currentState;
	public static boolean editMode;
	public AnimatedSprite activeMenu;
	public static int energy;
	public static int levelReached;
	public static int combo;
	public static int bestScore;
	public static int bestScore2;
	public static int playCount;
	public static int saveDate;
	public static int[] extraScores = new int[10];
	public static byte difficulty;
	public static int selectedItem;
	
	private static SoundPlayer gameListener;

	public int resumeCount;
	public static String demoSuffixBase;
	private String[][] menuTexts;
	public static Vector textLines;
	public static int[] soundIds;

	public int nextScreen = -1;
	public int currentSound = -1;
    public int queuedSound = -1;
    public boolean queuedLoop = false;
	public boolean needsLoad;

	public long currentMillis;
	public long lastSecondMillis;

	public int resourceCount;
	public int[] resourceOffsets;
	public byte[] resourceData;
	public byte[] frameData;
	public int frameTableSize;
	public int[] eventTypes;
	public int[] eventTimes;
	public int[] eventParams;
	public int mapWidth;
	public boolean mirrored;
	public int spriteCount;
	public int animFrame3 = 0;
	public static int lineHeight;
	public static int languageIndex;
	private static boolean audioDisabled;
	private static boolean demoMode;
	
}
