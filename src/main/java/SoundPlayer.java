import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Two players are used: slot 0 for the looping background and slot 1 for one-shot sounds. Source
 * files are held in memory and replayed from byte arrays.
 */
public final class SoundPlayer implements PlayerListener {

    /**
     * attributes ========================================================
     */
  /**
   * This indexes each playerStates row. The stored values are 0 (closed), PREFETCHED or STARTED,
   * all tracked by this class.
   */
  public static int stateSlot = 1; // slot in playerStates per player
  public int currentSource = -1; // attempt to close the player if it plays another song
  public int volume = 30; // 0-100
  /**
   * Every method that touches a player acts on this slot, so the public entry points set it first.
   */
  private int activeSlot = 0; // slot of the player to be used; is set by methods
  public int[][] playerStates; // player state per player
  private int primarySlot = 0; // player index for primary player (background loop)
  private int secondarySlot = 1; // player index for secondary player (one-shot sounds)
  private int lastSource = 0; // last source played by the primary player
  private String[] sourceNames = null; // names of the sources
  private byte[][] sourceData = null; // data of the sources
  private Player[] players; // the actual players
  
    /**
     * An unknown suffix throws, so allocatePlayer returns false for it.
     */
    private static String contentTypeFor(String url) throws Exception {
        final String type;
        if (url.endsWith("wav")) {
            type = "audio/x-wav";
        } else if (url.endsWith("jts")) {
            type = "audio/x-tone-seq";
        } else if (url.endsWith("mid")) {
            type = "audio/midi";
        } else if (url.endsWith("mp3")) {
            type = "audio/mpeg";
        } else {
            throw new Exception("Cannot guess content type from URL: " + url);
        }
        return type;
    }
    
    /**
     * Each name gets a leading '/' and gets ".mid" appended unless it already ends in "wav" or
     * ".mid". For example, "intro" becomes "/intro.mid". A resource that fails to read leaves
     * null, and allocatePlayer then returns false for that handle.
     */
    public final synchronized boolean loadSources(String[] srcs) {
        try {
            sourceNames = new String[srcs.length];
            for (int i = 0; i < srcs.length; i++) {
                if (srcs[i].indexOf('/') != 0)
            		sourceNames[i] = "/" + srcs[i];
            	else
            		sourceNames[i] = srcs[i];
            	if(!sourceNames[i].endsWith("wav")&&!sourceNames[i].endsWith(".mid"))
            		sourceNames[i] = sourceNames[i] + ".mid";
            }
            players = new Player[2];
            playerStates = new int[2][];
            for (int i = 0; i < 2; i++) {
                playerStates[i] = new int[2];
            }
            sourceData = new byte[sourceNames.length][];
            for (int i = 0; i < sourceNames.length; i++) {
                sourceData[i] = readResource(sourceNames[i]);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    
    /**
     * Failures in realize, prefetch or adding the listener are ignored one by one, so a player is
     * still stored in the active slot. It is tracked as PREFETCHED, so closePlayer releases it.
     */
    public final synchronized boolean allocatePlayer(int handle) {
        try {
            final InputStream is = openStream(handle);
            players[activeSlot] = Manager.createPlayer(is, contentTypeFor(sourceNames[handle]));
            playerStates[activeSlot][stateSlot] = Player.PREFETCHED;
            try {
                players[activeSlot].realize();
            } catch (Exception ex) {
            }
            try {
                players[activeSlot].prefetch();
            } catch (Exception ex) {
            }
            try {
                players[activeSlot].addPlayerListener(this);
            } catch (Exception ex) {
            }
            try {
                is.close();
            } catch (Exception ex) {
            }
            this.setVolume(this.volume);
            Thread.yield();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false without restarting when the active slot is already STARTED. Switching to
     * another source closes the old player first. The same source in PREFETCHED state reuses its
     * player.
     */
    private synchronized boolean startPlayer(int theSource, int theLoopCount) {
        if (sourceNames.length <= theSource) {
            return false;
        }
        try {
            if (this.getPlayerState() == Player.STARTED) {
                return false;
            }
            if (this.currentSource != theSource) {
                this.closePlayer();
            }
            if (null == players || (Player.STARTED != this.getPlayerState() && Player.PREFETCHED != this.getPlayerState())) {
                if (!allocatePlayer(theSource)) {
                    return false;
                }
            }
            // A loop count of 1 plays once and -1 loops forever.
            players[activeSlot].setLoopCount(theLoopCount);
            players[activeSlot].start();
            this.setVolume(this.volume);
            // The state is recorded here because getPlayerState reads this array, not the Player.
            playerStates[activeSlot][stateSlot] = Player.STARTED;
            currentSource = theSource;
            return true;
        } catch (Exception e) {
            this.closePlayer();
            return false;
        }
    }

    public final synchronized void stopActive() {

        this.closePlayer();
    }

    /**
     * Acts only when the tracked state is STARTED or PREFETCHED. Each teardown step ignores its
     * own failure so the slot is always cleared.
     */
    public final synchronized void closePlayer() {
        try {
            if (null != players && (Player.STARTED == this.getPlayerState() || Player.PREFETCHED == this.getPlayerState())) {
                // Player is active (prefetched or started)
                if (Player.STARTED == this.getPlayerState()) {
                    try {
                        players[activeSlot].stop();
                    } catch (Exception ex) {
                    }
                }
                try {
                    players[activeSlot].removePlayerListener(this);
                } catch (Exception ex) {
                }
                try {
                    players[activeSlot].deallocate();
                } catch (Exception ex) {
                }
                try {
                    players[activeSlot].close();
                } catch (Exception ex) {
                }
                players[activeSlot] = null;
                playerStates[activeSlot][stateSlot] = 0;
            }
        } catch (Exception e) {
        }
    }

  /**
   * Returns 0 before loadSources has run.
   */
  public final int getPlayerState() {
		if (null == players) {
			return 0;
		}
        return playerStates[activeSlot][stateSlot];
    }

    /**
     * The level runs from 0 to 100 and is stored even if applying it fails. A failure on one
     * player leaves the rest unchanged.
     */
    public final synchronized void setVolume(int theVolume) {
        try {
            this.volume = theVolume;
            for (int i = 0; i < players.length; i++) {
                if (null == players[i]) {
                    continue; // skip unused players
                }
                final VolumeControl vc = (VolumeControl) players[i].getControl("VolumeControl");
                vc.setLevel(this.volume);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * player functions ==================================================
     */
    /**
     * play a non-looping file (short tone, FX sound). One-shot sounds can be interrupted, use them for short sounds only.
     */
    public final boolean playOnce(int theSource) {
        // Use slot 1, whose player END_OF_MEDIA keeps for reuse.
        activeSlot = secondarySlot;
        return startPlayer(theSource, 1);
    }

    public final void stopSecondary() {
        activeSlot = secondarySlot;
        stopActive();
    }

    /**
     * play a looping file
     */
    public final boolean playLoop(int theSource) {
        // Remembered so replayLast can restart the loop after the device comes back.
        lastSource = theSource;
        activeSlot = primarySlot;
        return startPlayer(this.lastSource, -1); // -1 -> infinite loop
    }

    public final boolean replayLast() {
        activeSlot = primarySlot;
        return startPlayer(this.lastSource, -1); // -1 -> infinite loop
    }

    public final void stopPrimary() {
        activeSlot = primarySlot;
        stopActive();
    }

    public final int getPrimaryState() {
        activeSlot = primarySlot;
        return getPlayerState();
    }

    /**
     * END_OF_MEDIA from the one-shot player marks its slot PREFETCHED. The next start of the same
     * source then skips reallocation.
     */
    public final void playerUpdate(Player thePlayer, String theEvent, Object theData) {
        try {
            if (theEvent == PlayerListener.END_OF_MEDIA) {
                if (thePlayer == players[secondarySlot]) {
                    playerStates[secondarySlot][stateSlot] = Player.PREFETCHED;
                }
            }
            // Closes the primary player, blocks this thread for 3 s, then restarts the last looping
            // source on the primary slot.
            if (theEvent == PlayerListener.DEVICE_UNAVAILABLE) {
            	try{
            		stopPrimary();
            		Thread.yield();
            		Thread.sleep(3000);
            		replayLast();
            	}catch(Exception e){}
        }
        } catch (Exception ex) {
        }
    }

  /**
   * data reading =====================================================
   */
  private byte[] readResource(String theName) {
    // The resource is read one byte at a time. null is returned when it is missing or unreadable.
    byte[] data = null;
    try {
            final InputStream is = this.getClass().getResourceAsStream(theName);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            int ch = is.read();
            while (ch >= 0) {
                bo.write(ch);
                ch = is.read();
            }
            data = bo.toByteArray();
            is.close();
            System.gc();
    } catch (Exception ex) {
    }
    return data;
  }

  private InputStream openStream(int theHandle) {
    return new ByteArrayInputStream(sourceData[theHandle]);
  }
}
