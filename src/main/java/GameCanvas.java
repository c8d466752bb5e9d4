/*
 * Runs a small side-scrolling action game on a 128×128 play area. run() works on its own thread
 * and moves through the phases in order: splash, high-score entry, the title and credits screen,
 * then a chain of up to 33 levels and an ending text. It enters each phase by setting state and
 * calling gameLoop, which repaints, paces frames to about 20 ms and calls update with the elapsed
 * milliseconds until update returns false. loadLevel unpacks a level from the data files that the
 * constructor indexes, and update then moves actors, resolves contacts and steers the camera.
 * drawGame renders whatever the current state shows. keyPressed and keyReleased run on the UI
 * thread and change the same static fields that the game thread reads, such as state, inputDone,
 * levelEnding, deathTimer and exitRequested.
 */
import com.jalridor.replacement.FullscreenBase;
import com.jalridor.replacement.ImageFactory;
import com.jalridor.replacement.SpriteDrawer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullscreenBase implements Runnable {
	/**
	 * Cleared in the constructor when a vendor-specific system property is present. It gates the
	 * level music (sound 1) and the wait for the death sound before a respawn.
	 */
	static boolean musicEnabled = true;
	/**
	 * States used here: 1 is loading, 2 the ending text, 3 initials entry, 4 the title and credits
	 * screen, 5 playing and 7 the splash. update and drawGame both branch on it.
	 */
	static int state = 0;
	static final Font font = Font.getFont(Font.FACE_MONOSPACE,
	    Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Score at which addScore grants an extra life, doubled after each grant. run sets it to 1000
	 * for every new game.
	 */
	static int bonusThreshold = 0;
	static Actor player = null;
	static Actor[] sprites;
	/**
	 * This list holds the world's actors; sprites is an array copy of it that update rebuilds on
	 * the frame after objectsChanged is set.
	 */
	static Vector objectList;
	static boolean objectsChanged;
	/**
	 * Set from the level's third byte being 1. The camera then follows the player directly, and
	 * hold-attack, turn-attack and shielding are disabled.
	 */
	static boolean freeCamera;
	/**
	 * Camera position in 16.16 fixed point along the x+y diagonal. On the initials screen it holds
	 * the score being entered instead.
	 */
	static int cameraX;
	/**
	 * After loadLevel this is the level length in units (columns × 3). During initials entry it
	 * holds the new score's rank instead.
	 */
	static int levelWidth;
	static byte[] backgroundIndex = null;
	/**
	 * Four bytes per column, one per depth row. 1 is a block (an actor falls through it), 2 and 3
	 * change enemy speed and pick spike frames, and 0 is plain ground.
	 */
	static byte[] terrain = null;
	static Image hillImage;
	static Image sideImage;
	static Image panelImage;
	static Image digitImage;
	static Image blockImage;
	static Image platformImage;
	static Image spikeImage;
	/**
	 * Milliseconds left on the level clock. The player dies when it drops below 0 before the level
	 * is cleared.
	 */
	static int timeLeft;
	static int startTime;
	/**
	 * Outside play this also serves as a millisecond timer (states 3, 4 and 7) or a key-press
	 * counter (state 2).
	 */
	static int lives;
	static int score;
	/**
	 * Parallel arrays, one entry per checkpoint: camera X in whole units, kind (0 shows a text
	 * page and pauses), and the localeStrings index of its text.
	 */
	static short[] checkpointX;
	static byte[] checkpointKinds;
	static byte[] checkpointTextIds;
	static byte checkpointIndex;
	static boolean atCheckpoint = false;
	static int loadProgress;
	static int hillIndex;
	static int logoIndex;
	static int level;
	static boolean levelCleared;
	/**
	 * Runs after death or once the level is ending. After 1000 ms the world freezes and the result
	 * text shows, and at 4000 ms update ends the level loop.
	 */
	static int deathTimer;
	static boolean levelEnding;
	static int checkpointTimer;
	/**
	 * Actor.time when attack key 5 or 9 went down, or 0 when neither is held. A hold of 500 ms or
	 * more turns the attack into a charged one.
	 */
	static int keyDownTime = 0;
	static boolean inMenu = false;
	static final String[] menuLabels = new String[] {
	    "Continue", "Main Menu", "Exit"
	  };
	static int menuIndex = 0;
	static boolean resetPending;
	/**
	 * Slots 0 to 7 come from data entries 70 to 77. Usage here: 0 for a charge, 1 for level music,
	 * 3 for a clear, 4 for a pickup, 5 for death.
	 */
	static Player[] sounds = new Player[10];
	static PlayerThread audio = null;
	/**
	 * Starts 2000 ms before time zero, so a first pickup at any non-negative Actor.time is not
	 * counted as a quick repeat.
	 */
	static int lastScorePickupTime = -2000;
	static Actor lastPickup = null;
	static int lastPickupTime = -1;
	static Image splashImage = null;
	/**
	 * Holds 33 entries, one per level, read as levelTextIndex[level - 1]. Each value is an index
	 * into localeStrings for the loading-screen description.
	 */
	static byte[] levelTextIndex = new byte[] {
	    46, 42, 40, 41, 45, 42, 40, 41, 45, 42, 45, 43, 47, 44, 41, 42, 43, 44, 45, 40, 41, 43, 48, 42, 44, 45, 40, 41, 42, 43, 44, 45, 41
	  };
	/**
	 * Lines of /locale.txt, with room for up to 80 entries.
	 */
	static String[] localeStrings = null;
	static String[] highScoreNames;
	static int[] highScores;
	/**
	 * Three editable characters for the high-score entry. They are saved as record 12 so the next
	 * entry starts from them.
	 */
	static char[] playerInitials = new char[3];
	static int initialIndex;
	/**
	 * Stays -1 until read from the record store. It counts completed groups of 11 levels, and each
	 * group unlocks one more start choice on the title screen.
	 */
	static int maxLevelReached = -1;
	static boolean inputDone;
	static int startLevel;
	static boolean exitRequested = false;
	/**
	 * Offsets that centre the fixed 128×128 play area on larger screens.
	 */
	static int offsetX;
	static int offsetY;
	/**
	 * On screens at least 140 px tall, the scene moves down 12 px and the HUD panel is drawn in
	 * the strip above it.
	 */
	static int hudOffset = 0;
	/**
	 * Used only when the platform is not double-buffered. It is tall enough for the scene plus the
	 * HUD strip.
	 */
	static Image offscreen = null;
	static Graphics offGraphics;
	/**
	 * Entry table filled from /Data.table. Each id maps to a packed file-and-position offset and a
	 * byte size used by loadData.
	 */
	static final int[] dataOffsets = new int[135];
	static final int[] dataSizes = new int[135];
	static boolean audioEnabled = true;
	static Player musicPlayer = null;
	static boolean jumpBonus;
	static int[] keyStates = new int[5];
	static int exitState;
	static int pauseState;
	/**
	 * Resets per-level state and then parses data entry 100 + levelNumber in this order: hill
	 * index, side index, camera flag, time in seconds, objects, links, checkpoints, background
	 * bytes and terrain bytes. The progress bar rises from 0 to 90 along the way. A read error is
	 * printed and loading continues with whatever was already read. Terrain images, the digit
	 * image and the sound players load only when needed.
	 */
	final void loadLevel (int levelNumber) {
	  level = levelNumber;
	  setProgress(0);
	  sprites = null;
	  objectList = null;
	  blockImage = null;
	  platformImage = null;
	  spikeImage = null;
	  Actor.images = new Image[101];
	  checkpointX = null;
	  checkpointTextIds = null;
	  checkpointKinds = null;
	  if (player == null) {
	    player = new Actor(1);
	  } else {
	    // A reused player keeps its sprite sheet by putting it back into slot 31 of the fresh
	    // image table.
	    Actor.images[31] = player.sheet;
	  }
	  player.link = null;
	  player.hp = 40;
	  // The player starts 3 units high (16.16) with upward speed 1 and jumping set, so each level
	  // begins mid-air.
	  player.z = 196608;
	  player.vz = 65536;
	  player.jumping = true;
	  player.facingRight = true;
	  resetPending = false;
	  if (panelImage == null) {
	    panelImage = loadImage(26);
	  }
	  setProgress(10);
	  try {
	    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(loadData(100 + levelNumber)));
	    setProgress(20);
	    int hill = stream.read();
	    // Images are reloaded only when the index differs from the cached one, which avoids
	    // decoding the same picture again between levels.
	    if (hill != hillIndex) {
	      hillImage = loadImage(27 + hill);
	      hillIndex = hill;
	    }
	    int logo = stream.read();
	    if (logo != logoIndex) {
	      sideImage = loadImage(21 + logo);
	      logoIndex = logo;
	    }
	    setProgress(30);
	    freeCamera = stream.read() == 1;
	    if (!freeCamera) {
	      // This actor image is loaded only for fixed-camera levels.
	      Actor.loadImage(25);
	    }
	    setProgress(40);
	    // The stored byte counts seconds. For example, 90 gives 90000 ms, and the value is also
	    // kept in startTime for respawns.
	    startTime = timeLeft = stream.readUnsignedByte() * 1000;
	    player.setPosition(0, 0);
	    int objectCount = stream.readUnsignedByte();
	    objectList = new Vector(objectCount + 1);
	    int objectIndex = 0;
	    while (objectIndex < objectCount) {
	      int kind = stream.readUnsignedByte();
	      int startX = stream.readUnsignedShort();
	      int startY = stream.readUnsignedByte();
	      Actor actor;
	      // Kinds 80 to 94 become pickup types 64 to 78 (kind − 16), and kind 95 picks a random
	      // type from 64 to 67. The actor is then set to type 95, and the chosen pickup type is
	      // kept in state. Example: kind 82 gives type 66.
	      if (kind >= 80 && kind <= 95) {
	        int type;
	        if (kind == 95) {
	          type = 64 + Actor.randomInt(4);
	        } else {
	          type = kind - 16;
	        }
	        actor = new Actor(type);
	        actor.setType(95);
	        actor.state = type;
	      } else {
	        actor = new Actor((byte) kind);
	      }
	      // The file stores whole units, and shifting by 16 makes them 16.16 fixed point.
	      actor.setPosition(startX << 16, startY << 16);
	      // Advances the bar from 40 to 50 across the objects. With 5 objects, the third gives 40
	      // + 10·3/5 = 46. When the count is 0 the loop body never runs, so nothing is divided by
	      // zero.
	      setProgress(40 + 10 * (objectIndex + 1) / objectCount);
	      objectIndex++;
	    }
	    // The player is appended after the file's objects, so actor indices in the link records
	    // follow file order and the player sits at index objectCount.
	    objectList.addElement(player);
	    sprites = new Actor[objectList.size()];
	    objectList.copyInto(sprites);
	    setProgress(50);
	    // Each link record names an actor and a link type, which is also stored in state. Type 0
	    // reads a partner actor index, type 1 reads four unsigned bytes into a short[4], and other
	    // types read nothing more.
	    int linkCount = stream.readUnsignedByte();
	    int linkIndex = 0;
	    while (linkIndex < linkCount) {
	      Actor actor = sprites[stream.readUnsignedByte()];
	      int linkType = stream.readUnsignedByte();
	      actor.state = linkType;
	      if (linkType == 0) {
	        int partnerIndex = stream.readUnsignedByte();
	        actor.link = sprites[partnerIndex];
	      } else if (linkType == 1) {
	        actor.link = new short[4];
	        int part = 0;
	        while (part < 4) {
	          ((short[]) actor.link)[part] = (short) stream.readUnsignedByte();
	          part++;
	        }
	      }
	      linkIndex++;
	    }
	    setProgress(60);
	    int checkpointCount = stream.readUnsignedByte();
	    // Levels that are multiples of 11 get checkpoint arrays even with no stored checkpoints,
	    // with extra scripted slots added after the stored ones. Level 11 fills 7 extra slots,
	    // level 22 fills 9 and level 33 fills 5.
	    if (checkpointCount > 0 || levelNumber % 11 == 0) {
	      int size = checkpointCount;
	      if (sprites[0].type == 9) {
	        size += 7;
	      } else if (levelNumber == 22) {
	        size += 9;
	      } else if (levelNumber == 33) {
	        size += 5;
	      }
	      checkpointX = new short[size];
	      checkpointKinds = new byte[size];
	      checkpointTextIds = new byte[size];
	      int index = 0;
	      while (index < checkpointCount) {
	        checkpointX[index] = stream.readShort();
	        checkpointKinds[index] = (byte) stream.readUnsignedByte();
	        checkpointTextIds[index] = (byte) stream.readUnsignedByte();
	        index++;
	      }
	      if (levelNumber == 11) {
	        // An X of 0 fires as soon as the previous checkpoint is passed, because cameraX is at
	        // least 0. Each page is therefore shown in turn and dismissed by a key press. The
	        // entry at 10000 fires only once cameraX reaches 10000 << 16, so the pages after it
	        // wait behind it.
	        checkpointX[checkpointCount] = 10000;
	        int page = 0;
	        while (page < 6) {
	          checkpointX[checkpointCount + page + 1] = 0;
	          checkpointKinds[checkpointCount + page + 1] = 0;
	          checkpointTextIds[checkpointCount + page + 1] = (byte) (page + 12);
	          page++;
	        }
	      } else if (levelNumber == 22) {
	        player.setPosition(196608, 65536);
	        checkpointX[checkpointCount] = 10000;
	        int page = 0;
	        while (page < 8) {
	          checkpointX[checkpointCount + page + 1] = 0;
	          checkpointKinds[checkpointCount + page + 1] = 0;
	          checkpointTextIds[checkpointCount + page + 1] = (byte) (page + 22);
	          page++;
	        }
	      } else if (levelNumber == 33) {
	        checkpointX[checkpointCount] = 10000;
	        checkpointX[checkpointCount + 2] = 10000;
	        checkpointX[checkpointCount + 1] = 0;
	        checkpointKinds[checkpointCount + 1] = 0;
	        checkpointTextIds[checkpointCount + 1] = 35;
	        int page = 0;
	        while (page < 2) {
	          checkpointX[checkpointCount + page + 3] = 0;
	          checkpointKinds[checkpointCount + page + 3] = 0;
	          checkpointTextIds[checkpointCount + page + 3] = (byte) (page + 36);
	          page++;
	        }
	      }
	    }
	    checkpointIndex = 0;
	    setProgress(70);
	    // The level stores a column count. backgroundIndex takes one byte per column and terrain
	    // four, and multiplying by 3 turns columns into units. For example, 40 columns give a
	    // levelWidth of 120.
	    levelWidth = stream.readShort();
	    backgroundIndex = new byte[levelWidth];
	    stream.readFully(backgroundIndex);
	    setProgress(80);
	    terrain = new byte[levelWidth * 4];
	    stream.readFully(terrain);
	    levelWidth *= 3;
	    setProgress(90);
	    cameraX = 0;
	  } catch (Exception loadError) {
	    loadError.printStackTrace();
	  }
	  // Scans the terrain so that block and platform images load only if a cell is 1, and spike
	  // images only if a cell is above 1.
	  int hasBlock = 0;
	  int hasSpike = 0;
	  int cell = 0;
	  while (cell < terrain.length) {
	    if (terrain[cell] == 1) {
	      hasBlock = 1;
	    }
	    if (terrain[cell] > 1) {
	      hasSpike = 1;
	    }
	    cell++;
	  }
	  if (hasSpike != 0) {
	    spikeImage = loadImage(27);
	  }
	  if (hasBlock != 0) {
	    platformImage = loadImage(20);
	    blockImage = loadImage(32);
	  }
	  if (digitImage == null) {
	    digitImage = ImageFactory.createFilledImage(70, font.getHeight(), 0);
	    Graphics graphics = digitImage.getGraphics();
	    graphics.setColor(-1);
	    graphics.setFont(font);
	    graphics.drawString("0123456789", 0, 7, 68);
	    digitImage = Image.createImage(digitImage);
	  }
	  // Players are created once per game and closed again by unloadLevel. Entries 73 and 75 are
	  // MIDI and the rest AMR. An exception stops the creation of the remaining slots.
	  if (sounds[0] == null) {
	    try {
	      int soundIndex;
	      for (soundIndex = 0; soundIndex < 8; soundIndex++) {
	        if (soundIndex == 3 || soundIndex == 5) {
	          sounds[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(loadData(70 + soundIndex)), "audio/midi");
	        } else {
	          sounds[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(loadData(70 + soundIndex)), "audio/amr");
	        }
	      }
	    } catch (Exception soundError) {
	      soundError.printStackTrace();
	    }
	  }
	  if (musicEnabled) {
	    playSound(1);
	  }
	  levelCleared = false;
	  levelEnding = false;
	  deathTimer = 0;
	}
	/**
	 * Drops all level references and closes the eight sound players. It resets the cached image
	 * indices to 0 so that later levels compare against those.
	 */
	final void unloadLevel () {
	  terrain = null;
	  player = null;
	  sprites = null;
	  objectList = null;
	  blockImage = null;
	  platformImage = null;
	  spikeImage = null;
	  Actor.images = null;
	  hillImage = null;
	  sideImage = null;
	  int i = 0;
	  while (i < 8) {
	    if (sounds[i] != null) {
	      sounds[i].close();
	    }
	    sounds[i] = null;
	    i++;
	  }
	  logoIndex = 0;
	  hillIndex = 0;
	}
	// Overlap test on the same depth lane (kind 99 spans neighbouring lanes) with an 8192 margin on each side.
	static final boolean collides(Actor attacker, Actor target)
	{
	    int slack = 0;
	    if(target.type == 99)
	        slack = 0x8000;
	    // The x test uses the target's width xS and the z test uses yS as its height. Example:
	    // attacker x = 0 with xS = 65536 and target xS = 65536 hit only when the target's x lies
	    // strictly between −57344 and 57344.
	    return target.y >= attacker.y - slack && target.y <= attacker.y + slack && target.x > attacker.x - target.xS + 8192 && target.x < (attacker.x + attacker.xS) - 8192 && target.z > attacker.z - target.yS + 8192 && target.z < (attacker.z + attacker.yS) - 8192;
	}

	/**
	 * Pickup 64 adds 20 hp, 65 adds 10 hp, 67 adds a life, and 66 adds 100 points, or 200 if the
	 * previous 66 came less than 2000 ms earlier. hp is then capped at 40.
	 */
	final void applyPickup(int kind) {
	  playSound(4);
	  if (kind == 64) {
	    player.hp += 20;
	  } else if (kind == 65) {
	    player.hp += 10;
	  } else if (kind == 67) {
	    lives++;
	  } else if (kind == 66) {
	    if (Actor.time - lastScorePickupTime < 2000) {
	      addScore(200);
	    } else {
	      addScore(100);
	    }
	    lastScorePickupTime = Actor.time;
	  }
	  if (player.hp > 40) {
	    player.hp = 40;
	  }
	}
	/**
	 * Advances one frame by elapsed ms and returns false to end the current gameLoop. The splash
	 * ends once its timer in lives reaches 4000. State 2 ends on inputDone, and states 3 and 4
	 * advance their lives timer until inputDone. Other non-play states keep looping. In play, the
	 * steps run in order: checkpoints, end timers, actors, death, camera and the clear test.
	 */
	final boolean update(int elapsed) {
	  if (exitRequested) {
	    return false;
	  }
	  if (state == 7) {
	    lives += elapsed;
	    if (lives < 4000) {
	      return true;
	    }
	    return false;
	  }
	  if (state == 2) {
	    if (!inputDone) {
	      return true;
	    }
	    return false;
	  }
	  if (state == 4 || state == 3) {
	    lives += elapsed;
	    if (!inputDone) {
	      return true;
	    }
	    return false;
	  }
	  if (state != 5) {
	    return true;
	  }
	  if (inMenu) {
	    return true;
	  }
	  // Reaching a checkpoint locks the camera there. Kind 0 also starts levelEnding with
	  // checkpointTimer, which freezes the world on a text page until a key is pressed after 1000
	  // ms.
	  if (!atCheckpoint && checkpointX != null && checkpointIndex < checkpointX.length && cameraX >= checkpointX[checkpointIndex] << 16) {
	    atCheckpoint = true;
	    if (checkpointKinds[checkpointIndex] == 0) {
	      levelEnding = true;
	      checkpointTimer = 0;
	    }
	  }
	  // While a text page shows, only checkpointTimer runs. Otherwise deathTimer runs: below 1000
	  // ms the world keeps moving, from 1000 ms it freezes, and at 4000 ms the loop ends. The
	  // menu's 5000 therefore ends it on the next frame.
	  if (levelEnding) {
	    if (atCheckpoint) {
	      checkpointTimer += elapsed;
	      return true;
	    }
	    deathTimer += elapsed;
	    if (deathTimer >= 4000) {
	      return false;
	    }
	    if (deathTimer >= 1000) {
	      return true;
	    }
	  }
	  // Actor.time advances only while the world runs, so all timestamps compared with it ignore
	  // pauses and menus.
	  Actor.time += elapsed;
	  timeLeft -= elapsed;
	  // In fixed-camera levels, holding attack key 5 or 9 for 500 ms while grounded starts attack
	  // 3 on every frame until the key is released.
	  if (!freeCamera && !player.jumping && keyDownTime != 0 && Actor.time - keyDownTime >= 500) {
	    player.startAttack(3);
	  }
	  // The snapshot is rebuilt before the loop. Removals made during this frame still leave the
	  // removed actors in the array being iterated and take effect next frame.
	  if (objectsChanged) {
	    sprites = new Actor[objectList.size()];
	    objectList.copyInto(sprites);
	    objectsChanged = false;
	  }
	  // Every non-player actor of type below 22 that is not dead (and not a hurt type 2) counts as
	  // an enemy. Enabled ones also widen the left and right bounds used to frame the camera.
	  boolean noEnemies = true;
	  boolean noAliveEnemies = true;
	  int leftBound = Integer.MAX_VALUE;
	  int rightBound = Integer.MIN_VALUE;
	  // The scan stops at once when the player dies, so later actors skip this frame.
	  for (int objectIndex = 0; !player.dead && objectIndex < sprites.length; objectIndex++) {
	    Actor actor = sprites[objectIndex];
	    int screenX;
	    if (actor != player && (actor.type < 22 || actor.type >= 64) && !actor.dead && (actor.type != 2 || !actor.hurt)) {
	      // screenX converts the diagonal x + y relative to the camera into pixels at 16 px per
	      // unit, then subtracts 12. Example: 5 units ahead gives 80 − 12 = 68, which is on
	      // screen, so the actor is enabled. Enabling is one-way here.
	      if (!actor.enabled && (screenX = (actor.x + actor.y - cameraX >> 12) - 4 - 8) > -(actor.xS >> 12) && screenX < 128) {
	        actor.enabled = true;
	      }
	      if (actor.type < 22) {
	        noEnemies = false;
	        if (actor.enabled) {
	          noAliveEnemies = false;
	          int alive = actor.x + actor.y - 262144;
	          if (alive < leftBound) {
	            leftBound = alive;
	          }
	          if (alive > rightBound) {
	            rightBound = alive;
	          }
	        }
	      }
	    }
	    // Types from 64 up, such as pickups, do not act, except type 99.
	    if (actor.type < 64 || actor.type == 99) {
	      actor.act(elapsed);
	    }
	    // The cell under a grounded enemy is column·4 + 3 − row, where column is the centre x
	    // divided by 3 units and row is y in whole units. Example: a centre of 7.5 units and y = 1
	    // give cell 2·4 + 3 − 1 = 10. A 1 starts a fall, 2 sets speed 200, 3 sets speed 50, and
	    // anything else sets 100.
	    if (actor.type < 22 && !actor.jumping && actor.gravity) {
	      if (!actor.falling) {
	        if (actor.x > 0 && ((actor.x + actor.xS / 2) / 3 >> 16) * 4 + 3 < terrain.length) {
	          actor.speed = 100;
	          switch (terrain[((actor.x + actor.xS / 2 >> 16) / 3 << 2 | 3) - (actor.y >> 16)]) {
	          case 1:
	            actor.falling = true;
	            break;
	          case 2:
	            actor.speed = 200;
	            break;
	          case 3:
	            actor.speed = 50;
	            break;
	          }
	        }
	      } else if (terrain[((actor.x + actor.xS / 2 >> 16) / 3 << 2 | 3) - (actor.y >> 16)] != 1) {
	        actor.dir = 0;
	        actor.targetY = actor.y;
	      }
	    }
	    // Once a falling actor is below −5 units of height, it is marked dead and removed.
	    if (actor.falling && actor.z < -327680) {
	      actor.dead = true;
	      actor.enabled = false;
	      actor.removed = true;
	      actor.dir = 0;
	      actor.falling = false;
	    }
	    // A type 44 object touching an unhurt player is blocked for 10 points only if the player
	    // faces right and shields. Otherwise it deals 25 damage and knockback. Either way it
	    // becomes type 23, and continue skips the remaining checks for it.
	    if (actor.type == 44 && !player.hurt) {
	      if (collides(player, actor)) {
	        if (player.facingRight && player.shielding) {
	          addScore(10);
	        } else {
	          player.takeDamage(25);
	          player.knockback = -500;
	        }
	        actor.setType(23);
	        actor.stamp = Actor.time;
	        actor.dir = 0;
	        continue;
	      }
	    } else if (actor.type == 45 && collides(player, actor)) {
	      actor.setType(23);
	      actor.stamp = Actor.time;
	      actor.dir = 0;
	      actor.z = 32768;
	      player.takeDamage(25);
	      player.knockback = -500;
	      continue;
	    }
	    if (actor.enabled) {
	      // Touching a type 2 kills it and costs the player 10 hp, with knockback pushing the
	      // player away from it.
	      if (actor.type == 2 && !actor.hurt) {
	        if (collides(player, actor)) {
	          actor.dead = true;
	          actor.stamp = Actor.time;
	          actor.enabled = false;
	          player.takeDamage(10);
	          player.knockback = actor.x > player.x ? -500 : 500;
	        }
	      } else if (actor.type == 6 && actor.state == 0) {
	        if (collides(player, actor)) {
	          actor.state = 1;
	          Actor.restrictSpawns = true;
	          player.dir = -player.dir;
	          player.facingRight = !player.facingRight;
	        }
	      } else if (actor.type == 9 && actor.attacking && !player.hurt && actor.state == 2 && actor.vz < 0) {
	        if (collides(player, actor)) {
	          player.takeDamage(15);
	          player.knockback = actor.facingRight ? -1000 : 1000;
	          actor.hp -= 2;
	          actor.state = 3;
	        }
	      } else if (actor.type == 11) {
	        if (!player.hurt && actor.vz < 0) {
	          if (collides(player, actor)) {
	            player.takeDamage(20);
	          }
	        } else if (!actor.active && actor.vz == 0 && player.attacking && player.state <= 1 && abs(actor.y - player.y) < 32768 && player.z + 65536 > actor.z + 245760 && (player.facingRight && actor.x + actor.xS / 2 > player.x + player.xS / 2 && actor.x + actor.xS / 2 < player.x + 163840 || !player.facingRight && actor.x + actor.xS / 2 < player.x + player.xS / 2 && actor.x + actor.xS / 2 > player.x - 65536)) {
	          actor.active = true;
	          actor.stamp = Actor.time;
	        }
	      } else if (actor.type >= 64 && actor.type < 80) {
	        if (collides(player, actor)) {
	          lastPickup = actor;
	          lastPickupTime = Actor.time;
	          applyPickup(actor.type);
	          objectList.removeElement(actor);
	          objectsChanged = true;
	          continue;
	        }
	      } else if (actor.type == 99) {
	        int scanIndex = 0;
	        while (scanIndex < sprites.length) {
	          Actor other = sprites[scanIndex];
	          if (other.type == 11 && other.dir != 0 && collides(other, actor)) {
	            other.dir = -other.dir;
	            actor.stamp = Actor.time - 500;
	          } else if (other.type < 22 && other.type != 11 && other != actor && collides(other, actor)) {
	            if (other.dir <= 0 && other.knockback <= 0) {
	              other.x = actor.x + 12288;
	            } else {
	              other.x = actor.x - other.xS;
	            }
	            other.dir = 0;
	            other.knockback = 0;
	          }
	          scanIndex++;
	        }
	      } else if ((player.vz < 0 && actor.type > 2 && actor.type < 22 || actor.type >= 96 && !actor.hurt) && collides(player, actor) && Actor.playerZ > actor.yS + actor.z - 8192) {
	        actor.guard();
	        player.jumping = true;
	        Actor.doubleJumped = false;
	        player.vz = 134348;
	      }
	    }
	    // An attack hits targets within half a unit of lane and height. The reach runs to 2.5
	    // units beyond the player's x when facing right, or 1 unit to the left when facing left.
	    // Valid targets are enabled types 2 to 21, any type from 42 to 95, and type 100.
	    if (player.attacking && player.state != 3 && !actor.hurt && !actor.dead && ((actor.type >= 2 && actor.type < 22 && actor.enabled || actor.type >= 42 && actor.type < 96) || actor.type == 100) && abs(actor.y - player.y) < 32768 && abs(actor.z - player.z) < 32768 && (player.facingRight && actor.x + actor.xS > player.x + player.xS && actor.x < player.x + 163840 || !player.facingRight && actor.x < player.x && actor.x + actor.xS > player.x - 65536)) {
	      actor.collide(player);
	    }
	  }
	  if (!levelCleared && timeLeft < 0) {
	    player.dead = true;
	  }
	  // On death, sound 5 plays once. After 1000 ms (and after the sound finishes when music is
	  // on), a spare life respawns the player with full hp, the full clock, camera 0, the first
	  // checkpoint and reset enemies. With no lives, levelEnding lets deathTimer run on to the
	  // Game Over end at 4000 ms.
	  if (player.dead) {
	    if (deathTimer == 0) {
	      playSound(5);
	    }
	    levelCleared = false;
	    noEnemies = false;
	    deathTimer += elapsed;
	    if (deathTimer >= 1000 && (!musicEnabled || !audio.isPlaying())) {
	      if (atCheckpoint) {
	        atCheckpoint = false;
	      }
	      if (lives > 0 && deathTimer >= 1000) {
	        player.hp = 40;
	        lives--;
	        cameraX = 0;
	        player.z = 196608;
	        player.vz = 65536;
	        player.reset();
	        player.jumping = true;
	        player.facingRight = true;
	        player.enabled = true;
	        player.link = null;
	        Actor.restrictSpawns = false;
	        deathTimer = 0;
	        timeLeft = startTime;
	        if (musicEnabled) {
	          playSound(1);
	        }
	        checkpointIndex = 0;
	        if (level == 33) {
	          // Level 33 trims the world back to its first four objects and resets the third one's
	          // state.
	          objectList.setSize(4);
	          objectsChanged = true;
	          sprites[2].state = 0;
	        }
	        int objectIndex = 0;
	        while (objectIndex < sprites.length) {
	          Actor actor = sprites[objectIndex];
	          if (actor != player && actor.type < 22 || actor.type == 100) {
	            actor.reset();
	          }
	          if (actor.type == 42) {
	            objectList.removeElement(actor);
	          } else if (actor.type == 22 && actor.state == 2) {
	            actor.setType(2);
	            actor.reset();
	          }
	          objectIndex++;
	        }
	        objectsChanged = true;
	      } else if (lives == 0) {
	        levelEnding = true;
	      }
	    }
	  }
	  // The free camera keeps the player 0.75 units from the left edge and is clamped to [0,
	  // levelWidth − 8] units. Example: levelWidth 120 allows at most 112 << 16.
	  if (freeCamera) {
	    cameraX = player.x + player.y - 49152;
	    if (cameraX < 0) {
	      cameraX = 0;
	    }
	    if (cameraX > levelWidth - 8 << 16) {
	      cameraX = levelWidth - 8 << 16;
	    }
	  } else if (atCheckpoint) {
	    cameraX = checkpointX[checkpointIndex] << 16;
	    if (player.x > cameraX + 491520 - player.y) {
	      player.x = cameraX + 491520 - player.y;
	      player.dir = 0;
	    } else if (player.x < cameraX + 32768 - player.y) {
	      player.x = cameraX + 32768 - player.y;
	      player.dir = 0;
	    }
	    if (noAliveEnemies) {
	      atCheckpoint = false;
	      checkpointIndex++;
	    }
	  } else {
	    // The anchor sits 4 units behind the player, and the target looks ahead 1.75 units per dir
	    // step. When enemies spread more than 1.75 units beyond both sides of the target, it
	    // centres on them; otherwise it shifts so the outer one stays within 1.75 units. The
	    // result is finally held within 3.5 units of the anchor.
	    int anchor = player.x + player.y - 262144;
	    int target = anchor + (player.dir * 7 << 14);
	    if (leftBound != Integer.MAX_VALUE) {
	      if (leftBound < target - 114688) {
	        if (rightBound > target + 114688) {
	          target = (leftBound + rightBound) / 2;
	        } else {
	          target = leftBound + 114688;
	        }
	      } else if (rightBound > target + 114688) {
	        target = rightBound - 114688;
	      }
	      if (player.facingRight && target < anchor) {
	        anchor += 114688;
	      }
	      if (!player.facingRight && target > anchor) {
	        anchor -= 114688;
	      }
	      if (target < anchor - 229376) {
	        target = anchor - 229376;
	      } else if (target > anchor + 229376) {
	        target = anchor + 229376;
	      }
	    }
	    if (target < 0) {
	      target = 0;
	    }
	    if (target > levelWidth - 8 << 16) {
	      target = levelWidth - 8 << 16;
	    }
	    // The camera moves 6 units per second (12 when dir is ±2) without overshooting. At 20 ms a
	    // step is (60 << 17)/1000 = 7864, about 0.12 units.
	    if (cameraX < target) {
	      if (player.dir != -2 && player.dir != 2) {
	        cameraX += (3 * elapsed << 17) / 1000;
	      } else {
	        cameraX += (6 * elapsed << 17) / 1000;
	      }
	      if (cameraX > target) {
	        cameraX = target;
	      }
	    }
	    if (cameraX > target) {
	      if (player.dir != -2 && player.dir != 2) {
	        cameraX -= (3 * elapsed << 17) / 1000;
	      } else {
	        cameraX -= (6 * elapsed << 17) / 1000;
	      }
	      if (cameraX < target) {
	        cameraX = target;
	      }
	    }
	  }
	  // A level clears when no enemy remains and either the level is 11 or 33, or the player is
	  // within 2 units of the end. Level 33 also needs every checkpoint passed. The bonus is 20
	  // points per whole second left, so 37.5 s gives 740.
	  if (!levelCleared && noEnemies && ((level - 11) % 22 == 0 || player.x + player.y - 49152 >= levelWidth - 2 << 16) && (level != 33 || checkpointIndex >= checkpointX.length)) {
	    levelCleared = true;
	    levelEnding = true;
	    addScore(timeLeft / 1000 * 20);
	    playSound(3);
	  }
	  return true;
	}
	/**
	 * Grants at most one life per call even if the points cross the threshold twice. Example:
	 * thresholds 1000, 2000, 4000 are met in turn.
	 */
	final static void addScore (int points) {
	  score += points;
	  if (score >= bonusThreshold) {
	    lives++;
	    bonusThreshold *= 2;
	  }
	}
	/**
	 * In play the whole scene is shifted down by hudOffset. States 3, 4, 5 and 6 draw over the
	 * loaded images, while the others start from a black screen.
	 */
	final void drawGame (Graphics graphics) {
	  if (state == 5) {
	    graphics.translate(0, hudOffset);
	  }
	  graphics.setClip(0, 0, 128, 128);
	  if (state > 2 && state != 7) {
	    graphics.setFont(font);
	    SpriteDrawer drawer = ImageFactory.createDrawer(graphics);
	    if (state == 3) {
	      graphics.drawImage(panelImage, 0, 0, 20);
	      drawer.setColor(2130706432);
	      graphics.fillRect(0, 0, 128, 128);
	      graphics.setColor(16777215);
	      drawWrappedText(graphics, "Congratulations!", 32);
	      drawWrappedText(graphics, cameraX + " points", 64);
	      drawWrappedText(graphics, new String(playerInitials), 96);
	      // The underline marks the character being edited, 8 px per character starting at x 52.
	      graphics.drawLine(52 + initialIndex * 8, 100, 60 + initialIndex * 8, 100);
	      return;
	    }
	    if (state == 4) {
	      graphics.drawImage(panelImage, 0, 0, 20);
	      // lives counts milliseconds here. In each 15 s cycle, the first 5 s show only the panel,
	      // the next 5 s the credit text and the last 5 s the high-score table. Example: 23000
	      // gives 8000, which is credits.
	      if (lives % 15000 > 5000) {
	        drawer.drawBackdrop();
	        graphics.setColor(16777215);
	        if (lives % 15000 > 10000) {
	          int row = 0;
	          while (row < 5) {
	            graphics.drawString(highScoreNames[row], 20, 16 * (row + 1), 68);
	            graphics.drawString(Integer.toString(highScores[row]), 102, 16 * (row + 1), 72);
	            graphics.drawString("Press # to exit now", 64, 106, 65);
	            row++;
	          }
	        } else {
	          drawWrappedText(graphics, "Game Design", 16);
	          drawWrappedText(graphics, "Sam Carter", 28);
	          drawWrappedText(graphics, "Code", 46);
	          drawWrappedText(graphics, "Jordan Lee", 58);
	          drawWrappedText(graphics, "Graphics", 76);
	          drawWrappedText(graphics, "Robin Moore", 88);
	          graphics.drawString("bluefield.example/play", 64, 106, 65);
	        }
	      }
	      // The side image alternates between two placements every half second.
	      if (lives % 1000 > 500) {
	        graphics.setClip(0, 0, 128, 128);
	        graphics.drawImage(hillImage, 38, 112, 20);
	        graphics.setClip(102, 0, 26, 32);
	        graphics.drawImage(sideImage, 102, 0, 20);
	      } else {
	        graphics.setClip(101, 3, 26, 32);
	        graphics.drawImage(sideImage, 75, 3, 20);
	      }
	      return;
	    }
	    // Actors draw themselves through these shared statics, so they must be set before any
	    // render call.
	    Actor.canvasGraphics = graphics;
	    Actor.drawer = ImageFactory.createDrawer(graphics);
	    drawTerrain (Actor.drawer);
	    // counting sort of the sprites by depth lane, then drawn from the back
	    int[] order = new int[sprites.length];
	    int[] depth = new int[sprites.length];
	    int[] count = new int[25];
	    // The lane is y in eighths of a unit. For y from 0 to 3 units this gives 0 to 24, which is
	    // why count has 25 slots. Example: y = 1.5 units gives lane 12.
	    for (int idx = 0; idx < sprites.length; ++idx) depth[idx] = sprites[idx].y * 8 >> 16;
	    for (int idx = 0; idx < sprites.length; ++idx) ++count[depth[idx]];
	    for (int idx = 1; idx < 25; ++idx) count[idx] += count[idx-1];
	    for (int idx = 0; idx < sprites.length; ++idx) {
	      int pos = depth[idx];
	      --count[pos];
	      order[count[pos]] = idx;
	    }
	    // Sprites are drawn from the highest lane down, so actors with smaller y are painted last
	    // and appear in front.
	    for (int idx = sprites.length - 1; idx >= 0; --idx) {
	      sprites[order[idx]].render(cameraX);
	    }
	    drawHud(graphics);
	    return;
	  }
	  graphics.setColor(0);
	  graphics.fillRect(0, 0, 128, 128);
	  if (state == 2) {
	    graphics.setFont(font);
	    graphics.setColor(16777215);
	    // The ending shows string 38, then 39 after the first key press. The second press ends it.
	    drawWrappedText(graphics, localeStrings[38 + lives], 48);
	    return;
	  }
	  if (state == 7) {
	    // For the first 2000 ms the splash image shows on white, then the notice text until update
	    // stops the phase at 4000.
	    if (lives < 2000) {
	      graphics.setColor(255, 255, 255);
	      graphics.fillRect(0, 0, 128, 128);
	      graphics.drawImage(splashImage, 30, 48, 20);
	    } else {
	      graphics.setFont(font);
	      graphics.setColor(16777215);
	      drawWrappedText(graphics, "Yata!! is a trademark of Bluefield Studio. All rights reserved.", 100);
	    }
	  } else {
	    graphics.setColor(16776960);
	    if (level > 0) {
	      drawWrappedText(graphics, new StringBuffer("Level ").append(level).toString(), 19);
	    }
	    graphics.setFont(font);
	    drawWrappedText(graphics, "Loading ...", 100);
	    graphics.setColor(16777215);
	    graphics.drawRect(13, 110, 102, 8);
	    graphics.setColor(32767);
	    // loadProgress maps directly to pixels inside the 102-px frame, so 100 fills it.
	    graphics.fillRect(14, 111, loadProgress, 7);
	    if (level > 0 && level <= 33) {
	      graphics.setColor(-1);
	      drawWrappedText(graphics, localeStrings[levelTextIndex[level - 1]], 52);
	    }
	  }
	}
	/**
	 * Each column is 3 units, or 48 px. first is the column under the camera and offset is the
	 * pixel shift into it. Example: cameraX 491520 (7.5 units) gives first 2 and offset 24.
	 * Background columns draw first, then terrain from column −1, because the cells lean left by
	 * 16 px per row and can reach into view.
	 */
	final void drawTerrain (SpriteDrawer drawer) {
	  int first = cameraX / 3 >> 16;
	  int offset = cameraX - (first * 3 << 16) >> 12;
	  int col = 0;
	  while (col < 4) {
	    if (col + first < levelWidth / 3 && col * 48 - offset < 128) {
	      drawer.drawFrameFromSheet(hillImage, false, backgroundIndex[col + first] * 48, hillImage.getWidth(), col * 48 - offset, 0, 48, 80, 0, 444);
	      drawer.drawFrameFromSheet(sideImage, false, 0, 48, col * 48 - offset, 80, 48, 48, 0, 444);
	      col++;
	    } else {
	      break;
	    }
	  }
	  // run counts consecutive block cells in the column, scanning rows 0 to 3, and resets at any
	  // other cell. Entries run·2 and run·2+1 give the edge and body slices. Entry 8+run gives the
	  // edge used when the column to the left also has a block in that row.
	  int[] widths = new int[] {
	    15, 48, 34, 33, 51, 14, 64, 0, 15, 33, 51, 64
	  };
	  int[] srcX = new int[] {
	    0, 15, 63, 97, 130, 181, 358, 0, 195, 210, 243, 294
	  };
	  int terrainCol = -1;
	  while (terrainCol < 4) {
	    if (terrainCol + first >= 0 && terrainCol + first < levelWidth / 3 && terrainCol * 48 - offset - 18 < 128) {
	      int run = 0;
	      int row = 0;
	      while (row < 4) {
	        byte cell = terrain[(terrainCol + first << 2) + row];
	        if (cell == 1) {
	          if (terrainCol + first > 0 && terrain[(terrainCol + first - 1 << 2) + row] != 1) {
	            drawer.drawImageClipped(blockImage, terrainCol * 48 - offset + 30 - row * 16 - widths[run * 2] + 16 * (run + 1), 80 + row * 12, widths[run * 2], 12, srcX[run * 2], 0);
	          } else {
	            drawer.drawFrameFromSheet(blockImage, true, srcX[8 + run], 422, terrainCol * 48 - offset + 30 - row * 16 - widths[8 + run] + 16 * (run + 1), 80 + row * 12, widths[8 + run], 12, 0, 4444);
	          }
	          drawer.drawFrameFromSheet(blockImage, true, srcX[run * 2 + 1], 422, terrainCol * 48 - offset + 30 - row * 16 + 16 * (run + 1), 80 + row * 12, widths[run * 2 + 1], 12, 0, 4444);
	          // A thin platform strip is drawn under a block whose next row is not a block.
	          if (row < 3 && terrain[(terrainCol + first << 2) + row + 1] != 1) {
	            drawer.drawFrameFromSheet(platformImage, true, 0, 48, terrainCol * 48 - offset + 30 - row * 16, 90 + row * 12, 48, 2, 0, 4444);
	          }
	          run++;
	        } else {
	          run = 0;
	          if (cell >= 2) {
	            drawer.drawFrameFromSheet(spikeImage, true, 780 * (cell - 2), 65, terrainCol * 48 - offset + 30 - row * 16, 80 + row * 12, 65, 12, 0, 4444);
	          }
	        }
	        row++;
	      }
	    }
	    terrainCol++;
	  }
	}
	/**
	 * Draws text centred at x 64 with the baseline anchor. While the text is wider than 128 px, it
	 * breaks after the longest run of whole words that fits and drops the space. A first word that
	 * alone is too wide is cut by characters instead (end = −1, nothing dropped). Each line moves
	 * down one font height.
	 */
	final static void drawWrappedText (Graphics graphics, String text, int y) {
	  Font font = graphics.getFont();
	  while (font.stringWidth(text) > 128) {
	    int end = 0;
	    int start = 0;
	    while (start < text.length()) {
	      if ((end = text.indexOf(' ', start + 1)) == -1) {
	        end = text.length();
	      }
	      if (font.substringWidth(text, 0, end) >= 128) {
	        break;
	      }
	      start = end;
	    }
	    if (start == 0) {
	      while (start < text.length() && font.substringWidth(text, 0, start) < 128) {
	        start++;
	      }
	      start--;
	      end = -1;
	    }
	    graphics.drawSubstring(text, 0, start, 64, y, 65);
	    if (end == -1) {
	      text = text.substring(start);
	    } else {
	      text = text.substring(start + 1);
	    }
	    y += font.getHeight();
	  }
	  graphics.drawString(text, 64, y, 65);
	}
	final void drawHud (Graphics graphics) {
	  SpriteDrawer drawer = ImageFactory.createDrawer(graphics);
	  graphics.setColor(16777215);
	  if (inMenu) {
	    drawWrappedText(graphics, new StringBuffer("<").append(menuLabels[menuIndex]).append(">").toString(), 120);
	  }
	  // A kind 0 checkpoint keeps its text page on screen until a key press moves past it.
	  if (atCheckpoint && checkpointKinds[checkpointIndex] == 0) {
	    drawWrappedText(graphics, localeStrings[checkpointTextIds[checkpointIndex]], 22);
	  }
	  if (deathTimer > 1000) {
	    if (levelCleared) {
	      drawWrappedText(graphics, "Level Cleared", 32);
	    } else if (lives <= 0) {
	      drawWrappedText(graphics, "Game Over", 32);
	    }
	  } else if (!levelEnding && timeLeft > 0) {
	    // Below 10 s the clock blinks every 250 ms. Example: 9400 / 250 = 37 is odd, so it is
	    // hidden on that frame.
	    if (timeLeft >= 10000 || timeLeft / 250 % 2 == 0) {
	      drawNumber(graphics, 64, 20, timeLeft / 1000);
	    }
	  } else  if (timeLeft <= 0) {
	    drawWrappedText(graphics, "Out of Time", 32);
	  }
	  // With a HUD strip, drawing moves back up into the strip, which is cleared to black. The
	  // translation and clip are restored afterwards.
	  if (hudOffset != 0) {
	    graphics.translate(0, -hudOffset);
	    graphics.setClip(0, 0, 128, hudOffset);
	    graphics.setColor(0);
	    graphics.fillRect(0, 0, 128, hudOffset);
	  }
	  graphics.drawImage(panelImage, 0, 0, 20);
	  // The health bar is 21 px at the 40 hp maximum. Example: 20 hp gives 10 px.
	  int healthWidth = 21 * player.hp / 40;
	  graphics.setColor(16760832);
	  graphics.fillRect(10, 4, healthWidth, 6);
	  graphics.setColor(16769119);
	  graphics.fillRect(10, 5, healthWidth, 4);
	  graphics.setColor(16777215);
	  int textY = 3;
	  if (hudOffset != 0) {
	    textY = 0;
	  }
	  drawNumber(graphics, 42, textY, lives);
	  drawNumber(graphics, 80, textY, score);
	  // The last pickup's icon shows for one second of game time.
	  if (lastPickup != null && Actor.time - lastPickupTime < 1000) {
	    if (lastPickup.type == 67) {
	      drawer.drawFrameFromSheet(lastPickup.sprite, true, 0, 30, 110, 0, 15, 12, 0, 4444);
	    } else {
	      drawer.drawFrameFromSheet(lastPickup.sprite, true, 0, lastPickup.xS >> 12, 110, 0, lastPickup.xS >> 12, lastPickup.yS >> 12, 0, 4444);
	    }
	  }
	  if (hudOffset != 0) {
	    graphics.translate(0, hudOffset);
	    graphics.setClip(0, 0, 128, 128);
	  }
	  if (!inMenu) {
	    graphics.setColor(16744192);
	    graphics.fillTriangle(106, 121, 114, 121, 110, 125);
	  }
	  if (player.link != null) {
	    drawer.drawFrameFromSheet(((Actor) player.link).sprite, true, 0, 17, 108, 118, 17, 6, 8192, 4444);
	  }
	}
	/**
	 * Handles keys by state. Loading ignores keys. The splash, ending, initials and title screens
	 * each use keys their own way. In play, the menu key opens a three-choice menu, and other keys
	 * move, attack or advance text pages.
	 */
	protected final void keyPressed (int keyCode) {
	  if (exitRequested) {
	    return;
	  }
	  if (state == 1) {
	    return;
	  }
	  int action = 0;
	  try {
	    action = getGameAction(keyCode);
	  } catch (Exception noActionError) {
	  }
	  if (state == 7) {
	    // Jumps the splash timer to the next 2000 ms boundary. Example: 700 becomes 2000, skipping
	    // to the notice, and 2500 becomes 4000, which ends the splash.
	    lives = (lives / 2000 + 1) * 2000;
	    return;
	  }
	  if (state == 2) {
	    lives++;
	    if (lives == 2) {
	      inputDone = true;
	    }
	    return;
	  }
	  if (state == 3) {
	    if (inputDone) {
	      return;
	    }
	    int charIndex;
	    if (action == LEFT) {
	      // Adding 2 modulo 3 steps one position left with wraparound.
	      initialIndex = (initialIndex + 2) % 3;
	    } else if (action == RIGHT) {
	      initialIndex = (initialIndex + 1) % 3;
	    } else if (action == UP) {
	      // Steps through the 37-character alphabet with wraparound. A character not found gives
	      // −1, so UP turns it into 'A'.
	      charIndex = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".indexOf(playerInitials[initialIndex]) + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".length();
	      playerInitials[initialIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".charAt(charIndex);
	    } else if (action == DOWN) {
	      charIndex = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".indexOf(playerInitials[initialIndex]) - 1 + "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".length()) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".length();
	      playerInitials[initialIndex] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ 0123456789".charAt(charIndex);
	    }
	    if (action == FIRE) {
	      // levelWidth holds the new entry's rank here
	      int slot = 4;
	      // Shifts lower entries down one slot to make room at the new rank, dropping the old
	      // fifth entry.
	      while (slot > levelWidth) {
	        highScores[slot] = highScores[slot - 1];
	        highScoreNames[slot] = highScoreNames[slot - 1];
	        slot--;
	      }
	      highScores[levelWidth] = cameraX;
	      highScoreNames[levelWidth] = new String(playerInitials);
	      try {
	        RecordStore store = RecordStore.openRecordStore("hs", true);
	        int recordIndex = 0;
	        while (recordIndex < 5) {
	          // Records 1 to 10 alternate between name and score. Each score is saved as three
	          // base-100 digits, so 12345 becomes 45, 23, 1. Record 12 keeps the last initials.
	          // Store errors are ignored.
	          store.setRecord((recordIndex << 1) + 1, highScoreNames[recordIndex].getBytes(), 0, 3);
	          store.setRecord((recordIndex << 1) + 2, new byte[] {
	            (byte) (highScores[recordIndex] % 100), (byte) (highScores[recordIndex] / 100 % 100), (byte) (highScores[recordIndex] / 10000)
	          }, 0, 3);
	          recordIndex++;
	        }
	        store.setRecord(12, new String(playerInitials).getBytes(), 0, 3);
	        store.closeRecordStore();
	      } catch (Exception storeError) {
	      }
	      inputDone = true;
	    }
	    return;
	  }
	  if (state == 4) {
	    // Keys 2 to 4 are accepted only after enough groups of 11 levels are cleared. Start level
	    // 50 is read by run as the alternate-level mode. Unlisted keys return without ending the
	    // screen.
	    if (keyCode == KEY_NUM1) {
	      startLevel = 1;
	    } else if (keyCode == KEY_NUM2 && maxLevelReached >= 1) {
	      startLevel = 12;
	    } else if (keyCode == KEY_NUM3 && maxLevelReached >= 2) {
	      startLevel = 23;
	    } else if (keyCode == KEY_NUM4 && maxLevelReached >= 3) {
	      startLevel = 50;
	    } else if (action == FIRE) {
	      startLevel = 1;
	    } else if (keyCode == KEY_POUND) {
	      stopMusic();
	      Yata.instance.destroyApp(false);
	      Yata.instance.notifyDestroyed();
	      Yata.canvas = null;
	      exitRequested = true;
	      if (musicPlayer != null) {
	        musicPlayer.close();
	      }
	      musicPlayer = null;
	    } else {
	      return;
	    }
	    inputDone = true;
	    return;
	  }
	  if (inMenu) {
	    if (keyCode == menuKeyCode) {
	      // Main Menu ends the level as not cleared, since deathTimer 5000 passes update's 4000
	      // limit at once. Exit shuts the application down and releases the audio.
	      if (menuIndex == 1) {
	        levelEnding = true;
	        atCheckpoint = false;
	        checkpointX = null;
	        deathTimer = 5000;
	        levelCleared = false;
	      } else if (menuIndex == 2) {
	        Yata.instance.destroyApp(false);
	        Yata.instance.notifyDestroyed();
	        Yata.canvas = null;
	        exitRequested = true;
	        audio.halt();
	        audio = null;
	        int sound = 0;
	        while (sound < 8) {
	          if (sounds[sound] != null) {
	            sounds[sound].close();
	          }
	          sounds[sound] = null;
	          sound++;
	        }
	      }
	      inMenu = false;
	    } else if (action == UP) {
	      menuIndex = (menuIndex - 1 + menuLabels.length) % menuLabels.length;
	    } else if (action == DOWN) {
	      menuIndex = (menuIndex + 1) % menuLabels.length;
	    }
	    return;
	  }
	  if (keyCode == menuKeyCode) {
	    inMenu = true;
	    menuIndex = 0;
	  } else {
	    if (player.dead) {
	      return;
	    }
	    // While a text page shows, any key except the menu key advances past it, but only after
	    // 1000 ms.
	    if (levelEnding && atCheckpoint) {
	      if (checkpointTimer > 1000) {
	        atCheckpoint = false;
	        levelEnding = false;
	        checkpointIndex++;
	      }
	    } else {
	      if (Actor.restrictSpawns) {
	        // With the MIDP game-action values, 7 − action swaps UP (1) with DOWN (6) and LEFT (2)
	        // with RIGHT (5).
	        action = 7 - action;
	      }
	      if (action == UP) {
	        // Lane changes start only when the player is not already moving between lanes, and
	        // stay within 0 to 3 units.
	        if (player.y == player.targetY && player.y < 196608) {
	          player.targetY = (player.y >> 16) + 1 << 16;
	        }
	      } else if (action == DOWN) {
	        if (player.y == player.targetY && player.y > 0) {
	          // Subtracting 1 and masking floors to the previous whole unit. Example: 131072
	          // becomes 65536.
	          player.targetY = player.y - 1 & -65536;
	        }
	      } else if (action == RIGHT) {
	        player.accelerateRight();
	      } else if (action == LEFT) {
	        player.accelerateLeft();
	      } else if (keyCode == KEY_NUM1) {
	        if (!player.jumping) {
	          playSound(0);
	        }
	        player.startCharge();
	      } else if (keyCode == KEY_NUM5 || keyCode == KEY_NUM9 && !freeCamera) {
	        // Records the press time so that update and keyReleased can tell a held attack from a
	        // tap.
	        keyDownTime = Actor.time;
	      } else if (keyCode == KEY_POUND) {
	        // On level 1, the pound key ends the level as cleared.
	        if (level == 1) {
	          levelEnding = true;
	          atCheckpoint = false;
	          deathTimer = 5000;
	          levelCleared = true;
	        }
	      } else if (keyCode == KEY_NUM7 && !freeCamera && !player.jumping) {
	        player.shielding = true;
	        player.dir = 0;
	        player.targetY = player.y;
	        player.stamp = Actor.time;
	      }
	    }
	  }
	}
	/**
	 * Releasing 5 after a short press, in the air or in free-camera levels gives attack 0, and a
	 * hold of 500 ms or more gives attack 2. A charged attack while the controls are mirrored
	 * restores them and launches every triggered type 6 from index 4 on. Key 9 turns around before
	 * attacking.
	 */
	protected final void keyReleased (int keyCode) {
	  if (state != 5) {
	    return;
	  }
	  if (keyCode == KEY_NUM5) {
	    if (freeCamera || player.jumping || Actor.time - keyDownTime < 500) {
	      player.startAttack(0);
	    } else {
	      player.startAttack(2);
	      if (Actor.restrictSpawns) {
	        Actor.restrictSpawns = false;
	        int index = 4;
	        while (index < sprites.length) {
	          if (sprites[index].type == 6 && sprites[index].state != 0) {
	            sprites[index].hurt = true;
	            sprites[index].dir = sprites[index].facingRight ? -1 : 1;
	            sprites[index].vz = 196608;
	            sprites[index].maxSpeed *= 2;
	          }
	          index++;
	        }
	      }
	    }
	    // Resetting to 0 stops update from repeating the held attack.
	    keyDownTime = 0;
	  } else if (keyCode == KEY_NUM9 && !freeCamera) {
	    player.facingRight = !player.facingRight;
	    player.dir = 0;
	    if (player.jumping || Actor.time - keyDownTime < 500) {
	      player.startAttack(0);
	    } else {
	      player.startAttack(2);
	    }
	    keyDownTime = 0;
	  } else if (keyCode == KEY_NUM7) {
	    player.shielding = false;
	  }
	}
	/**
	 * Anchor 17 is TOP|HCENTER, so x is the number's centre.
	 */
	final static void drawNumber (Graphics graphics, int x, int y, int value) {
	  graphics.drawString(new StringBuffer("").append(value).toString(), x, y, 17);
	}
	/**
	 * The "hs" store must hold exactly 12 records: ten name and score pairs, the level-group byte
	 * in 11 and the initials in 12. Anything else is rebuilt with defaults. Returns true and
	 * enters state 3 when the current score ranks in the top five.
	 */
	final boolean loadHighScores () {
	  state = 1;
	  setProgress(0);
	  panelImage = loadImage(52);
	  try {
	    highScoreNames = new String[5];
	    highScores = new int[5];
	    RecordStore store = RecordStore.openRecordStore("hs", true);
	    playerInitials = new char[] {
	      65, 65, 65
	    };
	    if (store.getNumRecords() == 12) {
	      int recordIndex = 0;
	      while (recordIndex < 5) {
	        highScoreNames[recordIndex] = new String(store.getRecord((recordIndex << 1) + 1));
	        byte[] record = store.getRecord((recordIndex << 1) + 2);
	        highScores[recordIndex] = record[0] + record[1] * 100 + record[2] * 10000;
	        recordIndex++;
	      }
	      // The first read takes the unlocked level count from the store, and later calls write
	      // the in-memory value back to it.
	      if (maxLevelReached == -1) {
	        maxLevelReached = store.getRecord(11)[0];
	      } else {
	        store.setRecord(11, new byte[] {
	          (byte) maxLevelReached
	        }, 0, 1);
	      }
	      playerInitials = new String(store.getRecord(12)).toCharArray();
	    } else {
	      store.closeRecordStore();
	      RecordStore.deleteRecordStore("hs");
	      store = RecordStore.openRecordStore("hs", true);
	      int recordIndex = 0;
	      while (recordIndex < 5) {
	        highScoreNames[recordIndex] = "YAT";
	        highScores[recordIndex] = 0;
	        store.addRecord(highScoreNames[recordIndex].getBytes(), 0, 3);
	        store.addRecord(new byte[] {
	          0, 0, 0
	        }, 0, 3);
	        recordIndex++;
	      }
	      store.addRecord(new byte[] {
	        0
	      }, 0, 1);
	      maxLevelReached = 0;
	      store.addRecord(new String(playerInitials).getBytes(), 0, 3);
	    }
	    store.closeRecordStore();
	  } catch (Exception storeError) {
	    storeError.printStackTrace();
	  }
	  int rank;
	  // The rank is the number of stored scores at or above the current one. Example: with 500,
	  // 400, 300, 200, 100 and a score of 350, the rank is 3.
	  for (rank = 0; rank < 5 && highScores[rank] >= score; rank++);
	  levelWidth = rank;
	  cameraX = score;
	  initialIndex = 0;
	  if (levelWidth != 5) {
	    state = 3;
	  }
	  inputDone = false;
	  if (levelWidth != 5) {
	    return true;
	  }
	  return false;
	}
	/**
	 * Loads the title images, starts the credits music and resets the lives timer for state 4.
	 * When playMidi leaves no player, one is created for the same data but not started.
	 */
	final void showCredits () {
	  setProgress(50);
	  hillImage = loadImage(50);
	  setProgress(75);
	  sideImage = loadImage(51);
	  lives = 0;
	  inputDone = false;
	  state = 4;
	  playMidi(78, false);
	  if (musicPlayer == null) {
	    try {
	      musicPlayer = Manager.createPlayer(new ByteArrayInputStream(loadData(78)), "audio/midi");
	    } catch (Exception creditsError) {
	    }
	  }
	}
	final void setProgress (int progress) {
	  loadProgress = progress;
	  repaint();
	}
	final void releaseAssets () {
	  if (musicPlayer != null) {
	    musicPlayer.close();
	  }
	  musicPlayer = null;
	  panelImage = null;
	  hillImage = null;
	  sideImage = null;
	  highScoreNames = null;
	  highScores = null;
	  playerInitials = null;
	}
	/**
	 * The splash phase is skipped if its image cannot be read. Each pass of the outer loop runs
	 * high-score entry, the title screen, and then levels from startLevel until one is not cleared
	 * or level 33 is done.
	 */
	public final void run () {
	  try {
	    splashImage = Image.createImage("/hkb40.png");
	    lives = 0;
	    inputDone = false;
	    state = 7;
	    gameLoop();
	    splashImage = null;
	  } catch (IOException splashError) {
	  }
	  while (true) {
	    if (loadHighScores()) {
	      gameLoop();
	    }
	    showCredits();
	    gameLoop();
	    releaseAssets();
	    if (exitRequested) {
	      break;
	    }
	    state = 1;
	    score = 0;
	    lives = 2;
	    bonusThreshold = 1000;
	    // Alternate mode plays odd levels 3 to 21 except 11, then even levels 24 to 32, and ends
	    // with the ending text.
	    boolean skipLevels = false;
	    if (startLevel == 50) {
	      startLevel = 1;
	      skipLevels = true;
	    }
	    audio = new PlayerThread();
	    audio.start();
	    level = startLevel;
	    while (level <= 33) {
	      if (!skipLevels || ((level > 22 || level % 2 != 0) && (level <= 22 || level % 2 != 1) && level != 1 && level != 11)) {
	        state = 1;
	        loadLevel(level);
	        state = 5;
	        gameLoop();
	        if (levelCleared) {
	          level++;
	        } else {
	          break;
	        }
	      } else {
	        level++;
	      }
	    }
	    // Example: failing on level 15 gives 14 / 11 = 1, unlocking the start at level 12.
	    // Finishing gives 33 / 11 = 3.
	    if (maxLevelReached < (level - 1) / 11) {
	      maxLevelReached = (level - 1) / 11;
	    }
	    unloadLevel();
	    // Exit from the in-game menu has already halted the audio thread and cleared it.
	    if (audio != null) {
	      audio.halt();
	    }
	    if (exitRequested) {
	      break;
	    }
	    if (level == 34) {
	      lives = 0;
	      inputDone = false;
	      state = 2;
	      gameLoop();
	    }
	    // The next loading screen then skips the level title and description.
	    level = -1;
	  }
	  exitRequested = false;
	}
	/**
	 * lastTime is taken before the sleep, so each frameMs covers the whole previous frame
	 * including its sleep. The first call sees only the first frame's drawing time. Frames shorter
	 * than 20 ms are padded by sleeping.
	 */
	final void gameLoop () {
	  long lastTime = System.currentTimeMillis();
	  int frameMs;
	  do {
	    repaint();
	    serviceRepaints();
	    long now = System.currentTimeMillis();
	    frameMs = (int) (now - lastTime);
	    if (frameMs < 20) {
	      try {
	        Thread.sleep(20 - frameMs);
	      } catch (Throwable sleepError) {
	        sleepError.printStackTrace();
	      }
	    } else {
	      Thread.yield();
	    }
	    lastTime = now;
	  } while (update(frameMs));
	}
	/**
	 * Repeats the read until loadData returns data.
	 */
	final static Image loadImage (int index) {
	  byte[] data = null;
	  while (data == null) {
	    data = loadData(index);
	  }
	  return Image.createImage(data, 0, data.length);
	}
	public GameCanvas () {
	  setFullScreenMode(true);
	  // With this vendor-specific property present, the menu key becomes −4, sprite translation is
	  // off and music is disabled.
	  if (System.getProperty("com.siemens.mp.imei") != null) {
	    menuKeyCode = -4;
	    SpriteDrawer.translated = false;
	    musicEnabled = false;
	  }
	  offsetX = (getWidth() - 128) / 2;
	  offsetY = (getHeight() - 128) / 2;
	  if (getHeight() >= 140) {
	    hudOffset = 12;
	  }
	  if (!isDoubleBuffered()) {
	    offscreen = Image.createImage(128, 128 + hudOffset);
	    offGraphics = offscreen.getGraphics();
	  }
	  try {
	    localeStrings = new String[80];
	    InputStream resourceAsStream = getClass().getResourceAsStream("/locale.txt");
	    boolean done = false;
	    byte[] byteBuf = new byte[1];
	    StringBuffer buffer = new StringBuffer();
	    int count = 0;
	    // Bytes are split at newline (10) and trimmed, which also removes carriage returns.
	    // Negative bytes become chars 128 to 255. Only lines ended by a newline are stored.
	    while (!done) {
	      if (resourceAsStream.read(byteBuf) != -1) {
	        if (byteBuf[0] == 10) {
	          String line = buffer.toString().trim();
	          localeStrings[count++] = line;
	          buffer.setLength(0);
	        } else {
	          if (byteBuf[0] < 0) {
	            buffer.append((char) (256 + byteBuf[0]));
	          } else {
	            buffer.append((char) byteBuf[0]);
	          }
	        }
	      } else {
	        done = true;
	      }
	    }
	    resourceAsStream.close();
	    // entries are read until the end of the table ends the loop with an exception
	    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/Data.table"));
	    // Each table record is an id byte, an int packed offset and an unsigned short size.
	    while (true) {
	      int id = stream.readUnsignedByte();
	      dataOffsets[id] = stream.readInt();
	      dataSizes[id] = stream.readUnsignedShort();
	    }
	  } catch (Exception stringError) {
	    System.out.println(new StringBuffer().append("in exception:").append(dataSizes.length).toString());
	    System.out.println(new StringBuffer().append("after exception:").append(dataSizes.length).toString());
	  }
	}
	protected final void paint (Graphics graphics) {
	  // On double-buffered screens, the border around the centred area is cleared, and drawing is
	  // translated onto the screen graphics directly.
	  if (isDoubleBuffered()) {
	    if (offsetX != 0 || offsetY != 0) {
	      graphics.setColor(0);
	      graphics.fillRect(0, 0, getWidth(), offsetY);
	      graphics.fillRect(0, getHeight() - offsetY, getWidth(), offsetY);
	      graphics.fillRect(0, offsetY, offsetX, 128);
	      graphics.fillRect(getWidth() - offsetX, offsetY, offsetX, 128);
	      graphics.translate(offsetX, offsetY);
	    }
	    drawGame(graphics);
	    return;
	  }
	  // drawGame leaves the scene's translation on the graphics, and offGraphics lasts across
	  // frames, so each frame starts from no translation.
	  offGraphics.translate(0, -offGraphics.getTranslateY());
	  drawGame(offGraphics);
	  graphics.drawImage(offscreen, offsetX, offsetY, 20);
	}
	/**
	 * Prints the error and returns null if the entry cannot be read.
	 */
	static final byte[] loadData (int index) {
	  try {
	    // the offset packs the data file number and the position inside that file
	    int offset = dataOffsets[index];
	    DataInputStream stream = new DataInputStream(Integer.class.getResourceAsStream(new StringBuffer().append("/Data").append(offset / 100000).toString()));
	    stream.skipBytes(offset % 100000);
	    // Reads the stored size in full. For example, an offset of 212345 opens "/Data2" and skips
	    // 12345 bytes.
	    byte[] data = new byte[dataSizes[index]];
	    stream.readFully(data);
	    stream.close();
	    return data;
	  } catch (Exception dataError) {
	    dataError.printStackTrace();
	    return null;
	  }
	}
	/**
	 * Only places the player into audio.pending. Nothing here starts playback, and audio must
	 * already exist.
	 */
	final static void playSound (int index) {
	  if (!audioEnabled) {
	    return;
	  }
	  audio.pending = sounds[index];
	}
	final void playMidi (int index, boolean repeat) {
	  if (!audioEnabled) {
	    return;
	  }
	  try {
	    // Each call creates a new player from the data entry and replaces the musicPlayer
	    // reference.
	    musicPlayer = Manager.createPlayer(new ByteArrayInputStream(loadData(index)), "audio/midi");
	    musicPlayer.realize();
	    musicPlayer.start();
	  } catch (Exception midiError) {
	    midiError.printStackTrace();
	  }
	}
	final void stopMusic () {
	  if (musicPlayer != null) {
	    try {
	      musicPlayer.stop();
	    } catch (MediaException mediaError) {
	    }
	  }
	}
	final static int abs (int value) {
	  if (value < 0) {
	    return -value;
	  }
	  return value;
	}
}
