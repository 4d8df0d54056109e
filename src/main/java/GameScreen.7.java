import com.hellomoto.fullscreen.FullCn;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCn implements Runnable {
    private static long startTime = 0L;
    private static long lastTime = 0L;
    public int bgColor2 = 41215;
    public static byte hitBase = -18;
    public static int screenHeight;
    public static int tileCount;
    public static int cellCount;
    public static int rowCount;
    public static int columnCount;
    public static boolean soundEnabled = true;
    public static Image backgroundImage;
    public static int stateTimerD;
    public boolean running = true;
    public boolean gameOver;
    public boolean exitRequested;
    public int animFrame2;
    public static int previousState;
    public static int stateTime;
    public static int currentState;
    public static int stateValue;
    public byte attackStage;
    public boolean dirtyLayerA;
    //为真时改用另一套动作表
    public boolean dirtyLayerB;
    public boolean bridgeActive;
    public static int timerStart;
    public static int timerLength;
    public static int timerValue;
    public int hitSlot;
    public int lastCursorY;
    public int actionCount;
    public static int cameraBase;
    //角色位置Y坐标
    public static int cursorY;
    public static int energy;
    public static int eventLock;
    public static int playerFrame;
    public static int playerSprite;
    //角色运动水平速度
    public static int frameWidth;
    public static int cameraY;
    public static int nearestSlot;
    //主角运动竖直速度
    public static int gravity;
    public static int levelReached;
    public static int combo;
    public static int frameCounter;
    public static int bonus;
    public static boolean isAnimating;
    public static boolean exitReached;
    public static boolean introMode;
    //动作信息表
    public static byte[] opcodeTable;
    //动作信息表
    public static byte[] scriptData;
    //按步骤的Y坐标表
    public static int[] stateLengths;
    //动作执行循环阶段计数器
    public static int menuFocus;
    public static int idleCount;
    public static boolean wasAnimating;
    public static int bonusDelay;
    public static boolean prevAnimating;
    //主角运动竖直加速度
    public static int jumpVelocity;
    public static byte[] slotEvents;
    public static int[] slotX;
    public static byte[] entityState;
    public static byte[][] animFrames;
    public static byte[][] animScripts;
    public static byte[] frameCounters;
    public static byte[] entityHits;
    public static byte[] frameSpeeds;
    private static SoundPlayer gameListener;
    public static final byte[] state27Frames = {6, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72,
            73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84};
    public static final byte[] state28Frames = {86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 100};
    public static final byte[] state28Script = {7, 7, 8, 7, 8, 7, 8, 8, 8, 0, 0, 6, 4, 5, 5, 4, 6, 1, 2, 3, 12, 13, 14, 15, 16,
            12, 13, 14, 15, 16, 91};
    public static final byte[] entity19Script2 = {0, 91};
    public static final byte[] entity23Script2;
    public static final byte[] entityDefaultScript;
    public static final byte[] entitySecondaryScript;
    public static final byte[] entity20Script4;
    public static final byte[] state0Frames;
    public static final byte[] state0Script;
    public static final byte[] state24Frames;
    public static final byte[] state24Script;
    public static final byte[] state25Frames;
    public static final byte[] state25Script;
    public static final byte[] state1Frames;
    public static final byte[] state1Script;
    public static final byte[] state3Frames;
    public static final byte[] state3Script;
    public static final byte[] state4Frames;
    public static final byte[] state4Script;
    public static final byte[] state5Script;
    public static final byte[] state6Frames;
    public static final byte[] state6Script;
    public static final byte[] state7Frames;
    public static final byte[] state7Script;
    public static final byte[] state8Frames;
    public static final byte[] state8Script;
    public static final byte[] state9Frames;
    public static final byte[] state9Script;
    public static final byte[] state10Frames;
    public static final byte[] state10Script;
    public static final byte[] state11Frames;
    public static final byte[] state11Script;
    public static final byte[] state12Frames;
    public static final byte[] state12Script;
    public static final byte[] state13Frames;
    public static final byte[] state13Script;
    public static final byte[] state14Frames;
    public static final byte[] state14Script;
    public static final byte[] altFrames;
    public static final byte[] altScript;
    public static final byte[] altAirScript;
    public static final byte[] state16Frames;
    public static final byte[] state16Script;
    public static final byte[] state17Frames;
    public static final byte[] state17Script;
    public static final byte[] state18Frames;
    public static final byte[] state18Script;
    public static final byte[] state19Frames;
    public static final byte[] state19Script;
    public static final byte[] state20Frames;
    public static final byte[] state20Script;
    public static final byte[] state21Frames;
    public static final byte[] state21Script;
    public static final byte[] state22Frames;
    public static final byte[] state22Script;
    public static final byte[] entity18Frames0;
    public static final byte[] entity18Frames1;
    public static final byte[] entity18Script1;
    public static final byte[] entity18Frames2;
    public static final byte[] entity18Script2;
    public static final byte[] entity18Frames3;
    public static final byte[] entity18Script3;
    public static final byte[] entity18Frames4;
    public static final byte[] entity18Script4;
    public static final byte[] entity19Frames1;
    public static final byte[] entity19Frames0;
    public static final byte[] entity19Frames2;
    public static final byte[] entity20Frames;
    public static final byte[] entity20Script0;
    public static final byte[] entity20Script1;
    public static final byte[] entity20Script2;
    public static final byte[] entity20Script3;
    public static final byte[] entity21Frames;
    public static final byte[] entity21Script1;
    public static final byte[] entity22Frames1;
    public static final byte[] entity22Frames0;
    public static final byte[] entity22Script0;
    public static final byte[] entity23Frames0;
    public static final byte[] entity23Frames1;
    public static final byte[] entity23Frames2;
    public static final byte[] entity24Frames;
    public static final byte[] entity24Script;
    public int nextScreen = -1;
    public int mapWidth;

    /**
     * Puts the player on the ground at 20 in state 0, with combo 1, full energy and the camera at
     * 0.
     */
    public final void resetPlayer() {
        cameraBase = 0;
        GameScreen.cursorY = 20;
        GameScreen.combo = 1;
        this.addEnergy(100);
        frameWidth = 10;
        frameWidth = GameScreen.scaleForWidth(10);
        GameScreen.frameCounter = 0;
        setState((byte) 0);
        playerSprite = GameScreen.state0Frames[0];
        exitReached = false;
        introMode = false;
        GameScreen.idleCount = 0;
    }

    public final void increaseLevel(int v) {
        levelReached += v;
    }

    /**
     * Energy is capped at 100. Negative values are not clamped at 0 here.
     */
    public final void addEnergy(final int value) {
        energy += value;
        if (energy > 100) {
            energy = 100;
        }
    }

    /**
     * Vibrates on every call, even for 0. Energy is floored at 0.
     */
    public final void drainEnergy(final int value) {
        this.vibrate2(100);
        energy -= value;
        if (energy <= 0) {
            energy = 0;
        }
    }

    /**
     * Resets entity n's counters and picks its frame and script tables by type b and sub-state b2.
     * A type or sub-state with no branch keeps the tables entity n already had.
     */
    public final void initEntityState(final int n, final byte b, final byte b2) {
        entityState[n] = b2;
        frameCounters[n] = 0;
        entityHits[n] = 0;
        if (b == 18) {
            if (b2 == 0) {
                animFrames[n] = GameScreen.entity18Frames0;
                animScripts[n] = GameScreen.entityDefaultScript;
            } else if (b2 == 1) {
                animFrames[n] = GameScreen.entity18Frames1;
                animScripts[n] = GameScreen.entity18Script1;
            } else if (b2 == 2) {
                animFrames[n] = GameScreen.entity18Frames2;
                animScripts[n] = GameScreen.entity18Script2;
                // These sub-states also set nextScreen, and others queue a sound. Entering them
                // again repeats that.
                nextScreen = 11;
            } else if (b2 == 3) {
                animFrames[n] = GameScreen.entity18Frames3;
                animScripts[n] = GameScreen.entity18Script3;
                nextScreen = 12;
            } else if (b2 == 4) {
                animFrames[n] = GameScreen.entity18Frames4;
                animScripts[n] = GameScreen.entity18Script4;
            }
        } else if (b == 19) {
            if (b2 == 0) {
                animFrames[n] = GameScreen.entity19Frames0;
                animScripts[n] = GameScreen.entitySecondaryScript;
            } else if (b2 == 1) {
                animFrames[n] = GameScreen.entity19Frames1;
                animScripts[n] = GameScreen.entitySecondaryScript;
            } else if (b2 == 2) {
                animFrames[n] = GameScreen.entity19Frames2;
                animScripts[n] = GameScreen.entity19Script2;
                this.setPendingSound(15);
            }
        } else if (b == 20) {
            animFrames[n] = GameScreen.entity20Frames;
            if (b2 == 0) {
                animScripts[n] = GameScreen.entity20Script0;
            }
            else if (b2 == 1) {
                animScripts[n] = GameScreen.entity20Script1;
            }
            else if (b2 == 2) {
                animScripts[n] = GameScreen.entity20Script2;
            }
            else if (b2 == 3) {
                animScripts[n] = GameScreen.entity20Script3;
                this.setPendingSound(16);
            }
            else if (b2 == 4) {
                animScripts[n] = GameScreen.entity20Script4;
            }
        }
        else if (b == 21) {
            animFrames[n] = GameScreen.entity21Frames;
            if (b2 == 0) {
                animScripts[n] = GameScreen.entityDefaultScript;
            }
            else if (b2 == 1) {
                // Only type 21, sub-state 1 changes frameSpeeds. Other entries keep their value.
                frameSpeeds[n] = 12;
                animScripts[n] = GameScreen.entity21Script1;
                this.setPendingSound(17);
            }
        }
        else if (b == 22) {
            if (b2 == 0 || b2 == 2) {
                animFrames[n] = GameScreen.entity22Frames0;
                animScripts[n] = GameScreen.entity22Script0;
            }
            else if (b2 == 1) {
                animFrames[n] = GameScreen.entity22Frames1;
                animScripts[n] = GameScreen.entityDefaultScript;
            }
        }
        else if (b == 23) {
            if (b2 == 0) {
                animFrames[n] = GameScreen.entity23Frames0;
                animScripts[n] = GameScreen.entityDefaultScript;
            }
            else if (b2 == 1) {
                animFrames[n] = GameScreen.entity23Frames1;
                animScripts[n] = GameScreen.entitySecondaryScript;
            }
            else if (b2 == 2) {
                animFrames[n] = GameScreen.entity23Frames2;
                animScripts[n] = GameScreen.entity23Script2;
            }
        }
        else if (b == 24) {
            animFrames[n] = GameScreen.entity24Frames;
            animScripts[n] = GameScreen.entity24Script;
        }
    }

    /**
     * The three speed values are read before eventLock changes, and they depend on dirtyLayerB.
     * Set dirtyLayerB before calling this.
     */
    public final void setState(final byte b) {
        isAnimating = false;
        frameWidth = this.getMoveSpeedValue(b);
        gravity = this.getSpeedValue(b);
        jumpVelocity = this.getGravityValue(b);
        GameScreen.idleCount = 0;
        GameScreen.eventLock = b;
        playerFrame = -1;
        // The tables are cleared first, so a state with no case here, such as 15, keeps null
        // tables.
        scriptData = null;
        opcodeTable = null;
        stateLengths = null;
        menuFocus = 0;
        switch (GameScreen.eventLock) {
            case 0: {
                opcodeTable = GameScreen.state0Frames;
                scriptData = GameScreen.state0Script;
                break;
            }
            case 1:
            case 2: {
                isAnimating = true;
                opcodeTable = GameScreen.state1Frames;
                scriptData = GameScreen.state1Script;

                break;
            }
            case 3: {
                isAnimating = true;
                opcodeTable = GameScreen.state3Frames;
                scriptData = GameScreen.state3Script;
                stateLengths = new int[7];
                stateLengths[0] = GameScreen.scaleForWidth(38);
                stateLengths[1] = GameScreen.scaleForWidth(57);
                stateLengths[2] = GameScreen.scaleForWidth(74);
                stateLengths[3] = GameScreen.scaleForWidth(74);
                stateLengths[4] = GameScreen.scaleForWidth(54);
                stateLengths[5] = GameScreen.scaleForWidth(36);
                stateLengths[6] = 20;
                break;
            }
            case 4: {
                isAnimating = true;
                opcodeTable = GameScreen.state4Frames;
                scriptData = GameScreen.state4Script;

                break;
            }
            case 5: {
                isAnimating = true;
                opcodeTable = GameScreen.state4Frames;
                scriptData = GameScreen.state5Script;

                break;
            }
            case 6: {
                isAnimating = true;
                opcodeTable = GameScreen.state6Frames;
                scriptData = GameScreen.state6Script;
                GameScreen.frameCounter = 10;
                stateLengths = new int[3];
                stateLengths[0] = GameScreen.cursorY + 10;
                stateLengths[1] = GameScreen.stateLengths[0] - (GameScreen.stateLengths[0] - 20) / 2;
                stateLengths[2] = 20;

                break;
            }
            case 7: {
                isAnimating = true;
                opcodeTable = GameScreen.state7Frames;
                scriptData = GameScreen.state7Script;
                GameScreen.frameCounter = 16;

                final int[] stateLengths3 = new int[4];
                stateLengths = stateLengths3;
                stateLengths3[0] = GameScreen.scaleForWidth(GameScreen.cursorY + 10);
                stateLengths[1] = GameScreen.scaleForWidth(GameScreen.stateLengths[0] - (GameScreen.stateLengths[0] - 20) / 2);
                stateLengths[2] = GameScreen.scaleForWidth(GameScreen.stateLengths[1] - (GameScreen.stateLengths[1] - 20) / 2);
                stateLengths[3] = 20;

                break;
            }
            case 8: {
                opcodeTable = GameScreen.state8Frames;
                scriptData = GameScreen.state8Script;
                nextScreen = 9;
                break;
            }
            case 9: {
                opcodeTable = GameScreen.state9Frames;
                scriptData = GameScreen.state9Script;
                break;
            }
            case 10: {
                opcodeTable = GameScreen.state10Frames;
                scriptData = GameScreen.state10Script;
                break;
            }
            case 11: {
                opcodeTable = GameScreen.state11Frames;
                scriptData = GameScreen.state11Script;
                break;
            }
            case 12: {
                opcodeTable = GameScreen.state12Frames;
                scriptData = GameScreen.state12Script;
                break;
            }
            case 13: {
                opcodeTable = GameScreen.state13Frames;
                scriptData = GameScreen.state13Script;
                break;
            }
            case 14: {
                opcodeTable = GameScreen.state14Frames;
                scriptData = GameScreen.state14Script;
                break;
            }
            case 16: {
                opcodeTable = GameScreen.state16Frames;
                scriptData = GameScreen.state16Script;
                break;
            }
            case 17: {
                opcodeTable = GameScreen.state17Frames;
                scriptData = GameScreen.state17Script;
                break;
            }
            case 18: {
                opcodeTable = GameScreen.state18Frames;
                scriptData = GameScreen.state18Script;
                break;
            }
            case 19: {
                opcodeTable = GameScreen.state19Frames;
                scriptData = GameScreen.state19Script;
                break;
            }
            case 20: {
                opcodeTable = GameScreen.state20Frames;
                scriptData = GameScreen.state20Script;

                final int[] stateLengths4 = new int[5];
                stateLengths = stateLengths4;
                stateLengths4[0] = 20 + GameScreen.scaleForWidth(5);
                stateLengths[1] = 20 + GameScreen.scaleForWidth(17);
                stateLengths[2] = 20 + GameScreen.scaleForWidth(40);
                stateLengths[3] = 20 + GameScreen.scaleForWidth(40);
                stateLengths[4] = 20 + GameScreen.scaleForWidth(40);

                break;
            }
            case 21: {
                // State 21 starts at screenHeight with no initial speed. The default gravity value
                // of 8 then pulls it down to the ground at 20.
                GameScreen.cursorY = GameScreen.screenHeight;
                opcodeTable = GameScreen.state21Frames;
                scriptData = GameScreen.state21Script;
                GameScreen.frameCounter = 10;
                this.addEnergy(100);
                break;
            }
            case 22: {
                opcodeTable = GameScreen.state22Frames;
                scriptData = GameScreen.state22Script;
                break;
            }
            case 23: {
                isAnimating = true;
                opcodeTable = GameScreen.state1Frames;
                scriptData = GameScreen.state1Script;
                break;
            }
            case 24: {
                isAnimating = true;
                opcodeTable = GameScreen.state24Frames;
                scriptData = GameScreen.state24Script;

                break;
            }
            case 25:
            case 26: {
                isAnimating = true;
                opcodeTable = GameScreen.state25Frames;
                scriptData = GameScreen.state25Script;

                break;
            }
            case 27: {
                opcodeTable = GameScreen.state27Frames;
                scriptData = GameScreen.state27Script;
                break;
            }
            case 28: {
                opcodeTable = GameScreen.state28Frames;
                scriptData = GameScreen.state28Script;
                break;
            }
        }
        // With dirtyLayerB set, every state uses altFrames. Airborne states take altAirScript and
        // states 6 and 7 keep their own script. stateLengths from the switch is left as it was.
        if (dirtyLayerB) {
            opcodeTable = GameScreen.altFrames;
            scriptData = GameScreen.altScript;
            switch (b) {
                case 1:
                case 2:
                case 3:
                case 24:
                case 25:
                case 26: {
                    scriptData = GameScreen.altAirScript;
                    break;
                }
                case 6: {
                    scriptData = GameScreen.state6Script;
                    break;
                }
                case 7: {
                    scriptData = GameScreen.state7Script;
                    break;
                }
            }
        }
    }

    /**
     * The horizontal speed, scaled, is added to cameraBase every frame. The default is 10; 0 keeps
     * the camera still, and state 7's -10 moves it back.
     */
    public final int getMoveSpeedValue(final int n) {
        int scaleForWidth = 10;
        switch (n) {
            case 1:
            case 2:
            case 3: {
                scaleForWidth = 10;
                break;
            }
            case 6: {
                scaleForWidth = 10;
                break;
            }
            case 7: {
                scaleForWidth = -10;
                break;
            }
            case 9: {
                scaleForWidth = 6;
                break;
            }
            case 16:
            case 17: {
                scaleForWidth = 6;
                break;
            }
            case 20: {
                scaleForWidth = 8;
                break;
            }
            case 10:
            case 11: {
                scaleForWidth = 6;
                break;
            }
            case 12:
            case 13:
            case 14:
            case 18:
            case 22:
            case 27: {
                scaleForWidth = 0;
                break;
            }
            case 24:
            case 25:
            case 26: {
                scaleForWidth = 10;
                break;
            }
        }
        return GameScreen.scaleForWidth(scaleForWidth);
    }

    /**
     * The starting vertical speed, scaled. The default is 0. State 22 starts downward at -6.
     */
    public final int getSpeedValue(final int n) {
        int scaleForWidth = 0;
        switch (n) {
            case 1: {
                scaleForWidth = 10;
                break;
            }
            case 2: {
                scaleForWidth = 20;
                break;
            }
            case 3: {
                scaleForWidth = 28;
                break;
            }
            case 20: {
                scaleForWidth = 28;
                break;
            }
            case 24: {
                scaleForWidth = 5;
                break;
            }
            case 25: {
                scaleForWidth = 20;
                break;
            }
            case 26: {
                scaleForWidth = 25;
                break;
            }
            case 5: {
                scaleForWidth = 21;
                break;
            }
            case 23: {
                scaleForWidth = 10;
                break;
            }
            case 4: {
                scaleForWidth = 15;
                break;
            }
            case 22: {
                scaleForWidth = -6;
                break;
            }
        }
        // With dirtyLayerB, only the airborne states 1-3 and 24-26 are replaced. Of these, only 24
        // and 26 differ from the normal values.
        if (dirtyLayerB) {
            switch (n) {
                case 1: {
                    scaleForWidth = 10;
                    break;
                }
                case 2: {
                    scaleForWidth = 20;
                    break;
                }
                case 3: {
                    scaleForWidth = 28;
                    break;
                }
                case 24: {
                    scaleForWidth = 10;
                    break;
                }
                case 25: {
                    scaleForWidth = 20;
                    break;
                }
                case 26: {
                    scaleForWidth = 28;
                    break;
                }
            }
        }
        return GameScreen.scaleForWidth(scaleForWidth);
    }

    /**
     * The value subtracted from the vertical speed each frame, scaled. The default is 8. A 0 keeps
     * the starting speed constant, and the table-driven states ignore it.
     */
    public final int getGravityValue(final int n) {
        int scaleForWidth = 8;
        switch (n) {
            case 0: {
                scaleForWidth = 0;
                break;
            }
            case 1: {
                scaleForWidth = 4;
                break;
            }
            case 2: {
                scaleForWidth = 8;
                break;
            }
            case 3: {
                scaleForWidth = 8;
                break;
            }
            case 4:
            case 5: {
                scaleForWidth = 6;
                break;
            }
            case 14: {
                scaleForWidth = 0;
                break;
            }
            case 20: {
                scaleForWidth = 8;
                break;
            }
            case 6:
            case 7:
            case 28: {
                scaleForWidth = 0;
                break;
            }
            case 24: {
                scaleForWidth = 2;
                break;
            }
            case 25: {
                scaleForWidth = 8;
                break;
            }
            case 26: {
                scaleForWidth = 10;
                break;
            }
        }
        // With dirtyLayerB, state 24 uses 4 instead of 2, and state 26 uses 8 instead of 10.
        if (dirtyLayerB) {
            switch (n) {
                case 1: {
                    scaleForWidth = 4;
                    break;
                }
                case 2: {
                    scaleForWidth = 8;
                    break;
                }
                case 3: {
                    scaleForWidth = 8;
                    break;
                }
                case 24: {
                    scaleForWidth = 4;
                    break;
                }
                case 25: {
                    scaleForWidth = 8;
                    break;
                }
                case 26: {
                    scaleForWidth = 8;
                    break;
                }
            }
        }
        return GameScreen.scaleForWidth(scaleForWidth);
    }

    public final void updatePlayer() {
        // Counts down to 0 and stays there.
        if (GameScreen.frameCounter > 0) {
            --GameScreen.frameCounter;
        }
        GameScreen.prevAnimating = GameScreen.isAnimating;
        this.updateActionState();
        this.updateState2();
        // -1 means no slot is near. updateActionState sends -1 to state 23.
        GameScreen.cameraY = -1;
        GameScreen.nearestSlot = this.findNearestSlot();
        if (GameScreen.nearestSlot != -1) {
            GameScreen.cameraY = GameScreen.slotEvents[GameScreen.nearestSlot];
        }
        this.updateEnemies2();

        // After gameOver, physics, the energy check and the script step are all skipped for the
        // rest of this frame.
        if(gameOver) {
            return;
        }

        this.updatePhysics();
        this.checkEnergy();
        this.advanceScript();
        // bonusDelay is paid out once, on the frame an animating action stops, and is then
        // cleared. A state change that keeps isAnimating true does not pay it.
        if (GameScreen.prevAnimating && !GameScreen.isAnimating && GameScreen.bonusDelay != 0) {
            this.increaseLevel(GameScreen.bonusDelay);
            GameScreen.bonusDelay = 0;
        }
        this.checkPassedSlot();
    }

    public final void checkPassedSlot() {
        // hitSlot -1 means no slot. Once that slot's x is less than 20 ahead of the camera, its
        // icon is released and the slot cleared.
        if(hitSlot>=0 && slotX[hitSlot]-cameraBase<20) {
            hitSlot=-1;
            hideMenuIcon();
        }
    }

    public final void updateActionState() {
        if(bridgeActive)
            return;
        if (GameScreen.currentState == 0) {
            return;
        }
        // An airborne action has just ended. Setting stateTimerD back to 8 lets the next action be
        // chosen.
        if (GameScreen.wasAnimating && !GameScreen.isAnimating) {
            GameScreen.stateTimerD = 8;
            GameScreen.wasAnimating = false;
        }

        // Entering one of these states marks wasAnimating, so its end is caught by the check
        // above.
        if (GameScreen.stateTimerD == 8) {
            switch (GameScreen.eventLock) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 24:
                case 25:
                case 26: {
                    GameScreen.wasAnimating = true;
                    break;
                }
            }
            if (!GameScreen.isAnimating) {
                // No new action starts until animFrame2 is at least 2.
                if (animFrame2 < 2) {
                    return;
                }
                // The bonus is cleared before the switch, so cases that do not set it start an
                // action with no bonus.
                GameScreen.bonusDelay = 0;
                if (GameScreen.eventLock == 0) {
                    // A new action is picked from cameraY only while in state 0. Values not listed
                    // leave the state unchanged.
                    switch (GameScreen.cameraY) {
                        case 2: {
                            if (GameScreen.introMode) {
                                this.setState((byte) 11);
                                break;
                            }
                            this.setState((byte) 10);
                            break;
                        }
                        case 23:
                        case 24: {
                            this.setState((byte) 2);
                            break;
                        }
                        case 16: {
                            this.setState((byte) 24);
                            GameScreen.bonusDelay = 10;
                            break;
                        }
                        case 14: {
                            this.setState((byte) 2);
                            GameScreen.bonusDelay = 20;
                            break;
                        }
                        case 28:
                        case 29:
                        case 30:
                        case 34: {
                            this.setState((byte) 3);
                            break;
                        }
                        case 17: {
                            this.setState((byte) 25);
                            GameScreen.bonusDelay = 20;
                            break;
                        }
                        case 15: {
                            GameScreen.bonusDelay = 30;
                            this.setState((byte) 3);
                            break;
                        }
                        case 31:
                        case 32:
                        case 33:
                            this.setState((byte) 3);
                            break;
                        case 25:
                        case 26:
                        case 27:
                            this.setState((byte) 2);
                            break;
                        case 18: {
                            this.setState((byte) 26);
                            GameScreen.bonusDelay = 30;
                            break;
                        }
                        case 13:
                            this.setState((byte) 1);
                            GameScreen.bonusDelay = 10;
                            break;
                        case 9:
                        case 10:
                        case 11:
                            this.setState((byte) 1);
                            break;
                        case 19: {
                            this.setState((byte) 4);
                            GameScreen.bonusDelay = 50;
                            break;
                        }
                        case 20: {
                            this.setState((byte) 5);
                            GameScreen.bonusDelay = 100;
                            break;
                        }
                        case 21: {
                            // The bridge action (state 20) starts only if mapWidth - cameraBase
                            // lies in 30..110. Outside that range state 23 is used.
                            if (this.mapWidth - GameScreen.cameraBase > 110 || this.mapWidth - GameScreen.cameraBase < 30) {
                                this.setState((byte) 23);
                                break;
                            }
                            this.setState((byte) 20);
                            // The camera snaps to 90 before mapWidth, which lies inside the range
                            // checked above.
                            GameScreen.cameraBase = this.mapWidth - 90;
                            break;
                        }
                        case 36:
                            this.setState((byte) 1);
                            GameScreen.bonusDelay = 100;
                            break;
                        case -1:
                            this.setState((byte) 23);
                            break;
                        case 1:
                            this.setState((byte) 9);
                            break;
                        case 3: {
                            if (GameScreen.introMode) {
                                this.setState((byte) 16);
                                break;
                            }
                            this.setState((byte) 17);
                            break;
                        }
                    }
                    return;
                }
                // attackStage moving to 1 makes this level bonus and sound play once, until
                // attackStage is reset.
                if (GameScreen.eventLock == 14 && this.dirtyLayerA && this.attackStage == 0) {
                    this.attackStage = 1;
                    increaseLevel(10);
                    if(soundEnabled){
                        gameListener.stopSecondary();
                        gameListener.playOnce(14);
                    }
                }
            }
        }
    }

    public final void checkEnergy() {
        if(bridgeActive)
            return;
        if (energy <= 0) {
            // In state 22 with no energy, bonus is used as a frame counter. It sets nextScreen on
            // its first count and ends the phase when it reaches 7.
            if(eventLock==22){
                ++bonus;
                if (bonus == 7) {
                    bonus = 0;
                    this.endPhase(eventLock);
                }
                else if (bonus == 1) {
                    nextScreen = 10;
                }
            }
            else if (GameScreen.eventLock == 0
                    && GameScreen.cursorY == 20
                    ) {
                // Energy runs out in state 0 only while the player stands on the ground.
                endPhase(eventLock);
            }
        } else if (28 == GameScreen.eventLock) {
            ++bonus;
            if (GameScreen.bonus == 33) {
                GameScreen.bonus = 0;
                this.setScreenState((byte) 8);
            }
        }
    }

    public final void endPhase(final int b) {
        --GameScreen.combo;
        // State 22 set nextScreen in checkEnergy already, so it is not set again here.
        if (b != 22) {
            nextScreen = 10;
        }
        dirtyLayerB = false;
        extraModeActive = false;
        this.clearSelection();
        // When combo reaches 0, the game leaves for screen state 3. Otherwise state 21 restarts
        // the player with full energy.
        if (GameScreen.combo <= 0) {
            this.setScreenState((byte) 3);
            GameScreen.menuState = 9;
        } else {
            this.setState((byte) 21);
            exitRequested = true;
        }
    }

    public final void updatePhysics() {
        if(bridgeActive){
            GameScreen.cursorY = 20;
            return;
        }
        switch (GameScreen.eventLock) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 23:
            case 24:
            case 25:
            case 26: {
                // idleCount is zeroed by setState, so the landing test waits one frame. Without
                // that, a jump starting at height 20 would land on its first frame.
                if (GameScreen.cursorY <= 20 && GameScreen.idleCount > 0) {
                    GameScreen.cursorY = 20;
                    this.setState((byte) 0);
                    // On landing, the nearest entity is handled only if its type is 7 or 8. The
                    // index -1 means there is none.
                    if (GameScreen.nearestIdx[0] != -1 && (GameScreen.entityTypes[GameScreen.nearestIdx[0]] == 7 || GameScreen.entityTypes[GameScreen.nearestIdx[0]] == 8)) {
                        this.handleEntity(GameScreen.nearestIdx[0]);
                    }
                }
                ++idleCount;
                break;
            }
        }
        //这些状态按表逐步设置Y坐标
        if (GameScreen.eventLock == 6 || GameScreen.eventLock == 7|| GameScreen.eventLock == 20 || GameScreen.eventLock == 3) {
            // States 3, 6, 7 and 20 take cursorY from stateLengths, one entry per frame, indexed
            // by menuFocus. setState allocates the table only for these four states, so entering
            // this branch in any other state would dereference a null table.
            GameScreen.cursorY = GameScreen.stateLengths[GameScreen.menuFocus];
            ++GameScreen.menuFocus;
            // The index stays on the last entry, so cursorY holds the final height (20 for states
            // 3, 6 and 7) until the state changes.
            if (GameScreen.menuFocus >= GameScreen.stateLengths.length) {
                GameScreen.menuFocus = GameScreen.stateLengths.length - 1;
            }
        }
        else {
            // Other states integrate: the position moves by the vertical speed, then the speed
            // drops by jumpVelocity. Before scaling, state 1 gives steps of 10, 6 and 2, then
            // turns negative and the player falls back.
            GameScreen.cursorY += GameScreen.gravity;
            GameScreen.gravity -= GameScreen.jumpVelocity;
        }
        // 20 is the ground height. Every state except 22 is clamped there with both speed values
        // zeroed.
        if (GameScreen.cursorY < 20) {
            // In state 22 the player may sink below the ground. Once below 0, 100 energy is
            // drained, the full amount addEnergy allows, so energy reaches 0.
            if(eventLock==22) {
                if(GameScreen.cursorY<0) {
                    this.drainEnergy(100);
                }
            }
            else {
                GameScreen.cursorY = 20;
                GameScreen.jumpVelocity = 0;
                GameScreen.gravity = 0;
            }
        }
        if (GameScreen.currentState == 0) {
            return;
        }

        GameScreen.cameraBase += GameScreen.frameWidth;

        if(gameOver) {
            // The camera is pinned so that the right edge of the player frame lines up with
            // boardLimit.
            GameScreen.cameraBase = boardLimit
                    -LayerUtil.getFrameOffsetX(heroSprite, playerSprite)
                    -LayerUtil.getFrameWidth(heroSprite, playerSprite);
        }
    }

    /**
     * The icon id is stored so that hideMenuIcon can release the same one.
     */
    public final void showMenuIcon(final byte lastCursorY) {
        this.lastCursorY = lastCursorY;
        this.loadMenuIcons(lastCursorY);
    }

    public final void hideMenuIcon() {
        this.releaseIcon(this.lastCursorY);
        // -1 marks that no icon is loaded.
        this.lastCursorY = -1;
    }

    /**
     * -1 is not 0, so updateActionState and the camera scroll in updatePhysics run again.
     */
    public final void resetCurrentState() {
        GameScreen.currentState = -1;
    }
}
