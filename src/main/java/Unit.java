/*
 * Holds one map unit's stats, position and animation state. A unit is built either from a
 * fixed-size record in GameScreen.unitRecords or by copying another unit's position and hit box.
 * The record constructor reads fields in order through readPos, picks a resource archive, loads or
 * cuts the frame images and then calls reset. tick advances the action and health-bar timers by
 * GameScreen.frameMillis; draw advances the per-draw counters, expires messages, picks an image
 * from animMode, direction, action kind and movement, and saves the position so the next draw can
 * tell whether the unit moved. move and step change the position by moveStep, setDirection and
 * setStance set the facing and the shift draw applies when an action starts, and isHit and
 * containsPoint test points against two rectangles. The class reads and writes static state in
 * GameScreen and GameMidlet.canvas: the unit table, skills, frame length, rolePak, gameMode and
 * the effects list.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A map unit: sprite loading, animation, movement and hit testing.
public final class Unit {
   /**
    * Attack combo level. In startAction and in draw's 23-image layout, values 1, 2 and 3 select
    * cycles of 6, 12 and 18 draws; any other value matches none of those cases.
    */
   public int tier;
   public int maxRage;
   /**
    * 1 from startAction until tick sees actionTimer reach actionDuration, otherwise 0; draw
    * applies the start-of-action shift only while it is 1.
    */
   public int actionActive;
   /**
    * 0 means idle, and only then can startAction begin a new action. startAction handles 1
    * (resolveHit) and 2 (spell), and draw picks its still poses from this value.
    */
   public byte actionKind;
   int actionTimer = 0;
   int actionDuration = 0;
   /**
    * Image size read from the record. Draw's 23-image layout overwrites both with the size of the
    * image it just drew, and containsPoint, the health bar and message placement all read them.
    */
   int width;
   int height;
   /**
    * Set only when the record's flag byte is exactly 1; nothing in this class clears it.
    */
   public boolean interactive;
   public int rage;
   /**
    * Hit box relative to posX/posY, used by isHit; the record constructor moves its top up 4 and
    * makes it 2 taller.
    */
   int hitOffsetX;
   int hitOffsetY;
   int hitWidth;
   int hitHeight;
   /**
    * Map position; draw adds the camera offset to get the screen position, and step changes it
    * with no limit check.
    */
   int posX;
   int posY;
   /**
    * hp, maxHp, attack and defense come from unsigned 16-bit record fields. mp starts at 100 and
    * is what spells spend.
    */
   int hp;
   int maxHp;
   int mp;
   int maxMp;
   int stamina;
   int maxStamina;
   int level;
   int exp;
   int gold;
   int moveDirection;
   /**
    * Tracked beside posX/posY by move, which checks its limits against these fields but steps both
    * pairs by the same amount; reset zeroes both pairs.
    */
   int screenPosY;
   int screenPosX;
   /**
    * Counts draw calls. startAction zeroes it, so draw's shift window and the attack pose cycles
    * count from the start of the action.
    */
   int frameCounter;
   /**
    * Count draw calls since spell 0 or spell 1 was last cast; reset starts both at 200.
    */
   int healTimer;
   int shieldTimer;
   int moveStep;
   /**
    * 0 draws from rows of framesPerDir images per direction, and 1 picks a layout by image count;
    * any other value draws no image.
    */
   int animMode;
   String deathScript;
   String resourcePath;
   String touchScript;
   int spellType;
   /**
    * The value 1, compared with any other, changes setDirection's shift size, draw's shift window,
    * spell cost and which still poses draw can show.
    */
   int variant;
   int kind;
   boolean active;
   boolean enabled;
   /**
    * Two entries written by setStance for stances 5 to 8 only.
    */
   byte[] motionBuf;
   private boolean hasMessage;
   /**
    * messageTimer grows by frameMillis in each draw; the message hides once it passes
    * messageDuration.
    */
   int messageDuration;
   int messageTimer;
   String[] messageLines;
   int unitId;
   byte direction;
   /**
    * Image index chosen by draw's animMode 1 layouts; it is reset to 0 at the start of each such
    * draw.
    */
   int frame;
   int framesPerDir;
   /**
    * Column within a direction's row for animMode 0; step advances it on every second draw and
    * wraps at framesPerDir.
    */
   int frameIndex;
   Image[] frames;
   /**
    * Read only by the 16-image layout's still attack pose, at indexes 1, 5 and 9. This class never
    * assigns it, so it has to hold at least 10 images before that pose is drawn.
    */
   Image[] altFrames;
   /**
    * Position at the end of the previous draw; animMode 1 treats any difference from the current
    * position as moving.
    */
   int lastX;
   int lastY;
   /**
    * Per-pose drawing offsets set by the animMode 1 layouts; only the 16- and 23-image layouts add
    * them to the draw position.
    */
   int offsetX;
   int offsetY;
   /**
    * Index computed by animMode 0: the direction's row plus frameIndex, clamped to the array.
    */
   int frameNo;
   /**
    * Starts at 2000 so the health bar, shown while this timer is between 0 and 999, stays hidden
    * until showHealthBar zeroes it.
    */
   int barTimer = 2000;
   /**
    * Static and shared by every unit; the first record-built unit loads it, and draw alternates
    * its tiles 0 and 1.
    */
   static Image[] shadowImages;
   /**
    * Nudge set by setDirection and added to the draw position during the first few draws of an
    * action.
    */
   byte shiftX;
   byte shiftY;
   /**
    * Cursor into GameScreen.unitRecords, advanced by readByte, readShort and readName while the
    * record constructor runs.
    */
   int readPos;
   int skillPoints;
   /**
    * Archive the frames were loaded from; for the player it keeps the /ro.pak archive after
    * rolePak is cleared.
    */
   ResourceArchive resources;
   int attack;
   int defense;
   int vitalityPoints;
   int energyPoints;
   boolean paused;
   int hitRate;
   int value;
   int attributePoints;
   int strengthPoints;
   int agilityPoints;

   /**
    * Copies only variant, position, hit box, moveStep and direction from source and sets the same
    * defaults as the record constructor. frames, resources, size, stats and screenPosX/Y keep
    * their Java defaults of null or 0. isHit, step and move work from the copied fields.
    */
   public Unit(Unit source) {
      this.motionBuf = new byte[2];
      this.maxRage = 100;
      this.rage = 100;
      this.offsetX = 0;
      this.offsetY = 0;
      this.gold = 300;
      this.mp = 100;
      this.maxMp = 100;
      this.stamina = 100;
      this.maxStamina = 100;
      this.hitRate = 70;
      this.paused = false;
      this.ready = true;
      this.variant = source.variant;
      this.posX = source.posX;
      this.posY = source.posY;
      this.hitOffsetX = source.hitOffsetX;
      this.hitOffsetY = source.hitOffsetY;
      this.hitWidth = source.hitWidth;
      this.hitHeight = source.hitHeight;
      this.moveStep = source.moveStep;
      this.direction = source.direction;
   }

   /**
    * Builds a unit from its record in GameScreen.unitRecords, then loads its frames and resets its
    * state.
    */
   public Unit(int kind, int unitId) {
      this.motionBuf = new byte[2];
      this.maxRage = 100;
      this.rage = 100;
      this.offsetX = 0;
      this.offsetY = 0;
      this.gold = 300;
      this.mp = 100;
      this.maxMp = 100;
      this.stamina = 100;
      this.maxStamina = 100;
      this.hitRate = 70;
      this.paused = false;
      this.ready = true;
      this.actionActive = 0;
      this.actionKind = 0;
      this.unitId = unitId;
      this.kind = kind;
      // Each spawn record is unitRecordSize bytes long and the table starts after a 2-byte header,
      // so record n begins at 2 + n * unitRecordSize; the read order below must match the record
      // layout byte for byte.
      this.readPos = 2 + kind * GameScreen.unitRecordSize;
      // The first byte is read and dropped. The reads below take 44 bytes in all: 12 single bytes,
      // 4 shorts and three 8-byte names.
      this.readByte();
      // readByte returns a signed byte, so a stored value of 128 or more arrives here negative;
      // every single-byte field below has the range -128 to 127.
      this.animMode = this.readByte();
      this.hp = this.readShort();
      this.maxHp = this.readShort();
      this.attack = this.readShort();
      this.defense = this.readShort();
      this.width = this.readByte();
      this.height = this.readByte();
      // Another byte read only to move the cursor past it.
      this.readByte();
      this.framesPerDir = this.readByte();
      this.moveStep = this.readByte();
      if(this.readByte() == 1) {
         this.interactive = true;
      }

      this.hitOffsetX = this.readByte();
      this.hitOffsetY = this.readByte();
      this.hitWidth = this.readByte();
      this.hitHeight = this.readByte();
      // Example: a stored box at offset 10 with height 20 spans 10 to 30. After these two lines it
      // spans 6 to 28, so the top rises by 4 and the bottom by 2.
      this.hitOffsetY -= 4;
      this.hitHeight += 2;
      // Each name takes 8 bytes. A blank name gives null, so any of these three strings can be
      // null.
      this.resourcePath = this.readName();
      this.touchScript = this.readName();
      this.deathScript = this.readName();
      ResourceArchive archive;
      // Kind 0 is the player: its archive is opened fresh and dropped again at the end of the
      // constructor, so rolePak is only set while this constructor runs.
      if(this.kind == 0) {
         // Each player construction creates a new archive object for /ro.pak.
         GameScreen.rolePak = new ResourceArchive("/ro.pak", true);
         archive = GameScreen.rolePak;
      } else if(GameScreen.oePak.indexOf(this.resourcePath) >= 0) {
         archive = GameScreen.oePak;
      } else {
         archive = GameScreen.imageLoader;
      }

      this.resources = archive;
      if(this.kind != 0) {
         // Non-player frames come from the canvas image cache, which is passed the record's width
         // and height.
         this.frames = GameMidlet.canvas.loadCachedImages(this.resources, this.resourcePath, this.width, this.height, false, false);
      } else {
         // The player's frames are cut out of a single sprite sheet.
         Image sheet = this.resources.loadImage("/rl.png");
         // The 23 rectangles are fixed coordinates in /rl.png, and their order is the index order
         // draw's 23-image layout relies on, so reordering them changes which pose each index
         // shows.
         Image[] cut = new Image[23];
         cut[0] = GameScreen.removeBackground(sheet, 0, 0, 29, 35);
         cut[1] = GameScreen.removeBackground(sheet, 29, 0, 30, 35);
         cut[2] = GameScreen.removeBackground(sheet, 59, 0, 31, 35);
         cut[3] = GameScreen.removeBackground(sheet, 90, 0, 30, 35);
         cut[4] = GameScreen.removeBackground(sheet, 120, 0, 30, 35);
         cut[5] = GameScreen.removeBackground(sheet, 150, 0, 30, 35);
         cut[6] = GameScreen.removeBackground(sheet, 180, 0, 23, 35);
         cut[7] = GameScreen.removeBackground(sheet, 203, 0, 23, 37);
         cut[8] = GameScreen.removeBackground(sheet, 0, 36, 29, 35);
         cut[9] = GameScreen.removeBackground(sheet, 29, 36, 28, 36);
         cut[10] = GameScreen.removeBackground(sheet, 57, 36, 38, 33);
         cut[11] = GameScreen.removeBackground(sheet, 95, 36, 26, 45);
         cut[12] = GameScreen.removeBackground(sheet, 121, 36, 24, 34);
         cut[13] = GameScreen.removeBackground(sheet, 145, 35, 21, 46);
         cut[14] = GameScreen.removeBackground(sheet, 166, 36, 36, 40);
         cut[15] = GameScreen.removeBackground(sheet, 202, 37, 25, 38);
         cut[16] = GameScreen.removeBackground(sheet, 0, 71, 17, 60);
         cut[17] = GameScreen.removeBackground(sheet, 17, 71, 43, 45);
         cut[18] = GameScreen.removeBackground(sheet, 61, 69, 26, 36);
         cut[19] = GameScreen.removeBackground(sheet, 90, 81, 34, 35);
         cut[20] = GameScreen.removeBackground(sheet, 124, 81, 36, 32);
         cut[21] = GameScreen.removeBackground(sheet, 192, 74, 37, 38);
         cut[22] = GameScreen.removeBackground(sheet, 144, 112, 48, 39);
         this.frames = cut;
         // Asks the VM to collect garbage once the cutting is done.
         System.gc();
      }

      if(shadowImages == null) {
         // Split into 50 by 50 tiles; draw uses the first two.
         shadowImages = GameCanvas.splitImage(GameScreen.imageLoader.loadImage("/m1.png"), 50, 50);
      }

      // reset runs last, so the record values above survive, but position and facing start at 0,0
      // and direction 1.
      this.reset();
      // rolePak is cleared again, but the player archive stays reachable through resources.
      GameScreen.rolePak = null;
   }

   private byte readByte() {
      // Returns the next byte of the unit table and advances readPos; a read past the array's end
      // throws ArrayIndexOutOfBoundsException.
      return GameScreen.unitRecords[this.readPos++];
   }

   // Big-endian unsigned 16-bit value.
   private int readShort() {
      // The high byte is read first because Java evaluates the left operand first. Masking with
      // 255 drops the sign, so bytes 0x01 and 0x2C give 300.
      return (this.readByte() & 255) << 8 | this.readByte() & 255;
   }

   // Fixed 8-byte name field; blank means no resource.
   private String readName() {
      // Decoded with the platform default charset, and the cursor moves 8 bytes whether or not the
      // name is blank. Example: abc padded with spaces trims to abc and returns /abc.
      String name = new String(GameScreen.unitRecords, this.readPos, 8);
      this.readPos += 8;
      String trimmed;
      return (trimmed = name.trim()).length() > 0?"/" + trimmed:null;
   }

   /**
    * Moves the unit to 0,0 facing up and re-enables it; shieldTimer and healTimer start at 200 so
    * timed effects that compare them against small limits are off until those counters are
    * cleared.
    */
   public final void reset() {
      this.screenPosY = 0;
      this.screenPosX = 0;
      this.posY = 0;
      this.posX = 0;
      this.direction = 1;
      this.enabled = true;
      this.active = true;
      this.shieldTimer = 200;
      this.healTimer = 200;
   }

   public final void showHealthBar() {
      // Restarts barTimer; draw keeps the bar visible until tick has added 1000 or more.
      this.barTimer = 0;
   }

   public final void showMessage(String text, int duration) {
      // Lines are wrapped to two thirds of the screen width. messageTimer is not cleared here, so
      // a call while a message is still shown keeps the time already elapsed on the earlier one.
      this.messageLines = GameScreen.wrapText(text, 2 * GameCanvas.screenWidth / 3);
      this.messageDuration = duration;
      this.hasMessage = true;
   }

   public final boolean hasMessage() {
      return this.hasMessage;
   }

   private void hideMessage() {
      // Called from draw when the message time runs out. Besides clearing the flag, it sets
      // GameScreen.gameMode to 3.
      this.hasMessage = false;
      GameScreen.gameMode = 3;
   }

   int energy;
   boolean ready;
   int spawnDelay;
   /**
    * Starts an action only when none is running and the previous duration has elapsed. The action
    * fields, timer and frameCounter are set before the kind-specific work, so they stay set even
    * when a spell is refused for lack of mp.
    */
   public final void startAction(byte nextActionKind, int initialDuration) {
      if(this.actionKind != 0 || this.actionTimer < this.actionDuration) {
         return;
      }

      this.actionKind = nextActionKind;
      this.actionDuration = initialDuration;
      this.actionTimer = 0;
      this.actionActive = 1;
      this.frameCounter = 0;
      int cost;
      int type;
      // Action kinds other than 1 and 2 get only the bookkeeping above.
      switch(this.actionKind) {
      case 1:
         if(this.kind == 0) {
            switch(this.tier) {
            case 1:
               if(this.frameCounter % 6 == 4) {
                  GameMidlet.canvas.resolveHit(this);
               }
               break;
            case 2:
               if(this.frameCounter % 12 == 4 || this.frameCounter % 12 == 10) {
                  GameMidlet.canvas.resolveHit(this);
               }
               break;
            case 3:
               if(this.frameCounter % 18 == 4 || this.frameCounter % 18 == 10 || this.frameCounter % 18 == 15) {
                  GameMidlet.canvas.resolveHit(this);
               }
            }
         }

         // Each started kind 1 action reaches this call, passing this unit.
         GameMidlet.canvas.resolveHit(this);
         return;
      case 2:
         // cost is skill field 5 of this unit's spellType, and type is field 1 of the selected
         // skill. A unit whose variant is not 1 pays nothing and always casts spell 2.
         cost = GameScreen.skillValue(this.spellType, 5);
         type = GameScreen.skillValue(GameScreen.selectedSkill, 1);
         if(this.variant != 1) {
            cost = 0;
            this.spellType = 2;
         }

         // mp is the spell resource: with less than the cost nothing is cast and a
         // message is shown instead.
         if(this.mp < cost) {
            // Example: with cost 20 and mp 15 nothing is cast, and the message lasts 500 in the
            // units draw adds frameMillis in.
            this.showMessage("魔法不足", 500);
            return;
         }

         // Spell 0 restarts healTimer and spell 1 restarts shieldTimer; draw shows the shadow while
         // shieldTimer is below 30 times skillLevels[1].
         if(this.spellType == 0) {
            // Restarted before the full-hp check below, so a spell that returns there still
            // restarts its timer.
            this.healTimer = 0;
         } else if(this.spellType == 1) {
            this.shieldTimer = 0;
         }

         // An Effect is created and mp spent only when type is 2; for any other type the timer
         // restart above is all that happens, and mp stays unchanged.
         if(type == 2) {
            // A spell 0 that would take effect on the player is skipped when the player already
            // has full hp, and no mp is spent.
            if(this.spellType == 0 && GameScreen.player.hp >= GameScreen.player.maxHp) {
               return;
            }

            // An Effect of kind 0 starts at the caster's position and goes into the shared effects
            // list before mp is spent.
            Effect effect = new Effect((byte)0, this, GameMidlet.canvas, this.posX, this.posY);
            GameScreen.effects.addElement(effect);
            this.mp -= cost;
         }
      default:
      }
   }

   /**
    * Advances the action and health-bar timers by one frame length and ends the current action
    * once actionTimer reaches actionDuration.
    */
   public final void tick() {
      // Both timers grow by GameScreen.frameMillis per tick, so durations are in the same unit as
      // frameMillis.
      this.actionTimer += GameScreen.frameMillis;
      this.barTimer += GameScreen.frameMillis;
      if(this.actionKind != 0) {
         // Exact equality test: actionTimer starts at 0 and grows by frameMillis, so this holds
         // only 5 and 10 ticks after the action started.
         if(this.actionTimer == GameScreen.frameMillis * 5 || this.actionTimer == GameScreen.frameMillis * 10) {
            this.startAction(this.actionKind, 0);
         }

         // A duration of 0 or less ends the action on the first tick.
         if(this.actionTimer >= this.actionDuration) {
            this.actionKind = 0;
            this.actionActive = 0;
         }
      }

   }

   /**
    * Draws the wrapped lines above the unit, 14 pixels apart. The block starts lineCount * 15
    * above posY, so it ends above the unit's top. Each line is centred on screen and then moved
    * halfway toward the unit's centre: with screenWidth 240 and the unit's centre at screen x 180,
    * lines shift (180 - 120) / 2 = 30 pixels right.
    */
   public final void drawMessage(Graphics g) {
      if(this.hasMessage) {
         int lineCount = this.messageLines.length;
         int topY = this.posY + GameMidlet.canvas.cameraY - lineCount * 15;
         g.setColor(0);

         for(int i = 0; i < lineCount; ++i) {
            GameScreen.drawOutlinedText(g, this.messageLines[i], (GameCanvas.screenWidth - GameCanvas.defaultFont.stringWidth(this.messageLines[i])) / 2 + (GameMidlet.canvas.cameraX + this.posX + this.width / 2 - GameCanvas.screenWidth / 2) / 2, topY + i * 14, 0, 16776960);
         }
      }

   }

   /**
    * Draws one frame at the map position plus the camera offset and advances the per-draw
    * counters. It must run once per displayed frame for animation and spell timers to advance, and
    * messages expire only here.
    */
   public final void draw(Graphics g, int cameraX, int cameraY) {
      int transform = 0;
      int movePhase = 0;
      if(this.hasMessage) {
         this.messageTimer += GameScreen.frameMillis;
         if(this.messageTimer > this.messageDuration) {
            this.hideMessage();
            this.messageLines = null;
            this.messageTimer = 0;
         }
      }

      // These three counters advance per draw, not per tick, so healTimer and shieldTimer count
      // draws since the last spell.
      ++this.frameCounter;
      ++this.healTimer;
      ++this.shieldTimer;
      int screenX = this.posX + cameraX;
      int screenY = this.posY + cameraY;
      int drawXOffset = 0;
      int drawYOffset = 0;
      // frameCounter was zeroed by startAction and incremented above. The shift therefore covers
      // the first 2 draws of an action when variant is not 1, and the first 5 when it is 1.
      if(this.actionActive == 1 && this.frameCounter <= 2 && this.variant != 1) {
         drawXOffset = this.shiftX;
         drawYOffset = this.shiftY;
      }

      if(this.actionActive == 1 && this.frameCounter <= 5 && this.variant == 1) {
         drawXOffset = this.shiftX;
         drawYOffset = this.shiftY;
      }

      // Also needs GameScreen.dialogPending. The two shadow tiles alternate each draw and sit 3
      // pixels further left for directions 2 and 4.
      if(GameScreen.dialogPending && this.shieldTimer < 30 * GameScreen.skillLevels[1]) {
         if(this.direction != 2 && this.direction != 4) {
            g.drawImage(shadowImages[this.frameCounter % 2], screenX + drawXOffset - 10, screenY + drawYOffset - 12, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawImage(shadowImages[this.frameCounter % 2], screenX + drawXOffset - 13, screenY + drawYOffset - 12, Graphics.TOP | Graphics.LEFT);
         }
      }

      // The bar is 20 pixels at full hp and centred on the unit. With hp 30 of maxHp 120 it fills
      // 30 * 20 / 120 = 5 pixels, and for width 30 it starts at screenX + 5. maxHp must not be 0
      // here.
      if(this.barTimer >= 0 && this.barTimer < 1000) {
         g.setColor(16711680);
         g.fillRect(screenX - (20 - this.width) / 2, screenY - 3, this.hp * 20 / this.maxHp, 3);
         g.setColor(0);
         // drawRect covers width + 1 by height + 1 pixels, so this outline is one pixel outside
         // the 20 by 3 bar on every side.
         g.drawRect(screenX - (20 - this.width) / 2 - 1, screenY - 4, 21, 4);
      }

      boolean isMoving = false;
      switch(this.animMode) {
      case 0:
         // Example: direction 3, framesPerDir 4 and frameIndex 2 give image 10. Indexes past the
         // end, such as those from directions 5 to 8, are clamped to the last image.
         this.frameNo = (this.direction - 1) * this.framesPerDir + this.frameIndex;
         if(this.frameNo >= this.frames.length) {
            this.frameNo = this.frames.length - 1;
         }

         GameScreen.drawImage(g, this.frames[this.frameNo], screenX + drawXOffset, screenY + drawYOffset);
         break;
      case 1:
         // Movement is judged against the position saved at the end of the previous draw, so a
         // move between two draws counts as moving for one draw; movePhase then alternates 0 and 1
         // with frameCounter.
         if(this.lastX != this.posX || this.lastY != this.posY) {
            isMoving = true;
            movePhase = this.frameCounter % 2;
         }

         this.frame = 0;
         transform = 0;
         this.offsetX = 0;
         this.offsetY = 0;
         // The layout is chosen by how many images the unit has; counts other than 3, 4, 6, 9, 10,
         // 16 and 23 draw nothing.
         int frameCount = this.frames.length;
         switch(frameCount) {
         case 3:
            // Three images, one per facing. Direction 4 reuses direction 2's image with transform
            // 8192, as every layout here does, and the frame switches cover directions 1 to 4
            // only.
            switch(this.direction) {
            case 1:
               this.frame = 0;
               break;
            case 2:
               this.frame = 1;
               break;
            case 3:
               this.frame = 2;
               break;
            case 4:
               this.frame = 1;
               transform = 8192;
            }

            GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            break;
         case 4:
            // Directions 1 and 3 show one image and toggle transform with movePhase, while 2 and 4
            // toggle between images 1 and 2.
            switch(this.direction) {
            case 1:
               this.frame = 0;
               transform = movePhase == 0 ? 0 : 8192;
               break;
            case 2:
               this.frame = 1 + movePhase;
               break;
            case 3:
               this.frame = 3;
               transform = movePhase == 0 ? 0 : 8192;
               break;
            case 4:
               this.frame = 1 + movePhase;
               transform = 8192;
            }

            GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            break;
         case 6:
            switch(this.direction) {
            case 1:
               this.frame = 0;
               break;
            case 2:
               this.frame = 1;
               break;
            case 3:
               this.frame = 2;
               break;
            case 4:
               this.frame = 1;
               transform = 8192;
            }

            // Images 3 to 5 are the still set; a moving unit alternates between 0 to 2 and 3 to 5
            // on each draw.
            if(movePhase == 0) {
               this.frame += 3;
            }

            GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            // Kind 13 stores offsets during action 1 for directions 2 and 4; this layout draws
            // without them.
            if(this.kind == 13 && this.actionKind == 1) {
               if(this.direction == 2) {
                  this.offsetX = 3;
                  this.offsetY = 20;
               } else if(this.direction == 4) {
                  this.offsetX = 50;
                  this.offsetY = 20;
               }
            }

            break;
         case 9:
            // Walking cycle: each image of a pair stays for two draws, since frameCounter % 4
            // falls in 0-1 or 2-3.
            switch(this.direction) {
            case 1:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 0;
               } else {
                  this.frame = 1;
               }
               break;
            case 2:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 3;
               } else {
                  this.frame = 4;
               }
               break;
            case 3:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 6;
               } else {
                  this.frame = 7;
               }
               break;
            case 4:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 3;
               } else {
                  this.frame = 4;
               }

               transform = 8192;
            }

            // A still unit shows the first image of its pair, and a still action 1 flips between
            // the first and third image every draw. A still unit with any other action kind draws
            // nothing in this layout.
            if(isMoving == false && (this.actionKind == 0 || this.actionKind == 2)) {
               if(this.direction == 1) {
                  this.frame = 0;
               } else if(this.direction == 2) {
                  this.frame = 3;
               } else if(this.direction == 3) {
                  this.frame = 6;
               } else if(this.direction == 4) {
                  this.frame = 3;
                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == false && this.actionKind == 1) {
               if(this.direction == 1) {
                  if(this.frameCounter % 2 == 0) {
                     this.frame = 0;
                  } else {
                     this.frame = 2;
                  }
               } else if(this.direction == 2) {
                  if(this.frameCounter % 2 == 0) {
                     this.frame = 3;
                  } else {
                     this.frame = 5;
                  }
               } else if(this.direction == 3) {
                  if(this.frameCounter % 2 == 0) {
                     this.frame = 6;
                  } else {
                     this.frame = 8;
                  }
               } else if(this.direction == 4) {
                  if(this.frameCounter % 2 == 0) {
                     this.frame = 3;
                  } else {
                     this.frame = 5;
                  }

                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == true) {
               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            }

            break;
         case 10:
            // Walking: directions 1 and 3 alternate two images, while 2 and 4 cycle through images
            // 2, 3 and 4.
            switch(this.direction) {
            case 1:
               if(this.frameCounter % 2 == 0) {
                  this.frame = 0;
               } else {
                  this.frame = 1;
               }
               break;
            case 2:
               if(this.frameCounter % 3 == 0) {
                  this.frame = 2;
               } else if(this.frameCounter % 3 == 1) {
                  this.frame = 3;
               } else {
                  this.frame = 4;
               }
               break;
            case 3:
               if(this.frameCounter % 2 == 0) {
                  this.frame = 5;
               } else {
                  this.frame = 6;
               }
               break;
            case 4:
               if(this.frameCounter % 3 == 0) {
                  this.frame = 2;
               } else if(this.frameCounter % 3 == 1) {
                  this.frame = 3;
               } else {
                  this.frame = 4;
               }

               transform = 8192;
            }

            // The still poses need variant 1, so a still unit of any other variant draws nothing
            // in this layout. Sideways idle images are drawn 2 pixels further right.
            if(isMoving == false && this.actionKind == 0 && this.variant == 1) {
               if(this.direction == 1) {
                  this.frame = 7;
               } else if(this.direction == 2) {
                  this.frame = 8;
               } else if(this.direction == 3) {
                  this.frame = 9;
               } else if(this.direction == 4) {
                  this.frame = 8;
                  transform = 8192;
               }

               if(this.direction == 2 || this.direction == 4) {
                  drawXOffset += 2;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == false && this.actionKind != 0 && this.variant == 1) {
               if(this.direction == 1) {
                  this.frame = 1;
               } else if(this.direction == 3) {
                  this.frame = 6;
               } else if(this.direction == 2) {
                  this.frame = 4;
               } else if(this.direction == 4) {
                  this.frame = 4;
                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == true) {
               // Moving in direction 4 is drawn 10 pixels further left; image 4 then moves 7 back,
               // 3 pixels left in total.
               if(this.direction == 4) {
                  drawXOffset -= 10;
               }

               if(this.direction == 4 && this.frame == 4) {
                  GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset + 7, screenY + drawYOffset, transform);
               } else {
                  GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
               }
            }

            break;
         case 16:
            // Walking: four images per facing, one per draw, taken from 0-3, 4-7 and 8-11.
            switch(this.direction) {
            case 1:
               if(this.frameCounter % 4 == 0) {
                  this.frame = 0;
               } else if(this.frameCounter % 4 == 1) {
                  this.frame = 1;
               } else if(this.frameCounter % 4 == 2) {
                  this.frame = 2;
               } else if(this.frameCounter % 4 == 3) {
                  this.frame = 3;
               }
               break;
            case 2:
               if(this.frameCounter % 4 == 0) {
                  this.frame = 4;
               } else if(this.frameCounter % 4 == 1) {
                  this.frame = 5;
               } else if(this.frameCounter % 4 == 2) {
                  this.frame = 6;
               } else if(this.frameCounter % 4 == 3) {
                  this.frame = 7;
               }
               break;
            case 3:
               if(this.frameCounter % 4 == 0) {
                  this.frame = 8;
               } else if(this.frameCounter % 4 == 1) {
                  this.frame = 9;
               } else if(this.frameCounter % 4 == 2) {
                  this.frame = 10;
               } else if(this.frameCounter % 4 == 3) {
                  this.frame = 11;
               }
               break;
            case 4:
               if(this.frameCounter % 4 == 0) {
                  this.frame = 4;
               } else if(this.frameCounter % 4 == 1) {
                  this.frame = 5;
               } else if(this.frameCounter % 4 == 2) {
                  this.frame = 6;
               } else if(this.frameCounter % 4 == 3) {
                  this.frame = 7;
               }

               transform = 8192;
            }

            // Still poses with variant 1: idle uses 0, 15 and 8, action 2 uses 12 to 14, and
            // action 1 draws from altFrames with per-facing offsets.
            if(isMoving == false && this.actionKind == 0 && this.variant == 1) {
               if(this.direction == 1) {
                  this.frame = 0;
               } else if(this.direction == 2) {
                  this.frame = 15;
               } else if(this.direction == 3) {
                  this.frame = 8;
               } else if(this.direction == 4) {
                  this.frame = 15;
                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == false && this.actionKind == 1 && this.variant == 1) {
               if(this.direction == 1) {
                  this.frame = 1;
                  this.offsetX = -14;
                  this.offsetY = -10;
               } else if(this.direction == 2) {
                  this.frame = 5;
                  this.offsetX = -18;
                  this.offsetY = -14;
               } else if(this.direction == 3) {
                  this.frame = 9;
                  this.offsetX = -10;
                  this.offsetY = -12;
               } else if(this.direction == 4) {
                  this.frame = 5;
                  this.offsetX = -3;
                  this.offsetY = -14;
                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.altFrames[this.frame], screenX + drawXOffset + this.offsetX, screenY + drawYOffset + this.offsetY, transform);
            } else if(isMoving == false && this.actionKind == 2 && this.variant == 1) {
               if(this.direction == 1) {
                  this.frame = 12;
               } else if(this.direction == 2) {
                  this.frame = 13;
               } else if(this.direction == 3) {
                  this.frame = 14;
               } else if(this.direction == 4) {
                  this.frame = 13;
                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == true) {
               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            }

            break;
         case 23:
            // Walking on the 23-image player sheet: each facing alternates two images every two
            // draws, with a 1-pixel correction on images 5 and 2.
            switch(this.direction) {
            case 1:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 4;
                  this.offsetX = 0;
                  this.offsetY = 0;
               } else {
                  this.frame = 5;
                  this.offsetX = -1;
                  this.offsetY = 0;
               }
               break;
            case 2:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 6;
                  this.offsetX = 0;
                  this.offsetY = 0;
               } else {
                  this.frame = 7;
                  this.offsetX = 0;
                  this.offsetY = 0;
               }
               break;
            case 3:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 1;
                  this.offsetX = 0;
                  this.offsetY = 0;
               } else {
                  this.frame = 2;
                  this.offsetX = 1;
                  this.offsetY = 0;
               }
               break;
            case 4:
               if(this.frameCounter % 4 <= 1) {
                  this.frame = 6;
               } else {
                  this.frame = 7;
               }

               this.offsetX = 0;
               this.offsetY = 0;
               transform = 8192;
            }

            // Idle uses images 3, 6 and 0, the same as the action 2 branch below.
            if(isMoving == false && this.actionKind == 0 && this.variant == 1) {
               switch(this.direction) {
               case 1:
                  this.frame = 3;
                  break;
               case 2:
                  this.frame = 6;
                  break;
               case 3:
                  this.frame = 0;
                  break;
               case 4:
                  this.frame = 6;
                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == false && this.actionKind == 1 && this.variant == 1) {
               // Attack combo: tier 1 loops 2 poses over 6 draws, tier 2 up to 4 over 12, and tier
               // 3 up to 6 over 18; the offsets line up images cut at different sizes. Example:
               // tier 3, direction 2 and frameCounter 13 give 13 % 18 = 13, so image 21 at offset
               // -20, -10. Any other tier keeps the walking image and offsets chosen above.
               switch(this.tier) {
               case 1:
                  switch(this.direction) {
                  case 1:
                     if(this.frameCounter % 6 <= 2) {
                        this.frame = 13;
                        this.offsetX = 5;
                        this.offsetY = -14;
                     } else {
                        this.frame = 14;
                        this.offsetX = 6;
                        this.offsetY = 5;
                     }
                     break;
                  case 2:
                     if(this.frameCounter % 6 <= 2) {
                        this.frame = 18;
                        this.offsetX = -2;
                        this.offsetY = -3;
                     } else {
                        this.frame = 19;
                        this.offsetX = -14;
                        this.offsetY = 2;
                     }
                     break;
                  case 3:
                     if(this.frameCounter % 6 <= 2) {
                        this.frame = 8;
                        this.offsetX = 6;
                        this.offsetY = 2;
                     } else {
                        this.frame = 10;
                        this.offsetX = -12;
                        this.offsetY = 0;
                     }
                     break;
                  case 4:
                     if(this.frameCounter % 6 <= 2) {
                        this.frame = 18;
                        this.offsetX = -3;
                        this.offsetY = -2;
                     } else {
                        this.frame = 19;
                        this.offsetX = 8;
                        this.offsetY = 4;
                     }

                     transform = 8192;
                  }
                  break;
               case 2:
                  switch(this.direction) {
                  case 1:
                     if(this.frameCounter % 12 <= 2) {
                        this.frame = 13;
                        this.offsetX = 5;
                        this.offsetY = -14;
                     } else if(this.frameCounter % 12 <= 6) {
                        this.frame = 14;
                        this.offsetX = 6;
                        this.offsetY = 5;
                     } else if(this.frameCounter % 12 > 6) {
                        this.frame = 17;
                        this.offsetX = -17;
                        this.offsetY = 2;
                     }
                     break;
                  case 2:
                     if(this.frameCounter % 12 <= 2) {
                        this.frame = 18;
                        this.offsetX = -2;
                        this.offsetY = -3;
                     } else if(this.frameCounter % 12 <= 5) {
                        this.frame = 19;
                        this.offsetX = -14;
                        this.offsetY = 2;
                     } else if(this.frameCounter % 12 <= 8) {
                        this.frame = 18;
                        this.offsetX = -2;
                        this.offsetY = -3;
                     } else {
                        this.frame = 20;
                        this.offsetX = -10;
                        this.offsetY = 2;
                     }
                     break;
                  case 3:
                     if(this.frameCounter % 12 <= 2) {
                        this.frame = 8;
                        this.offsetX = 6;
                        this.offsetY = 2;
                     } else if(this.frameCounter % 12 <= 6) {
                        this.frame = 10;
                        this.offsetX = -12;
                        this.offsetY = 0;
                     } else if(this.frameCounter % 12 > 6) {
                        this.frame = 9;
                        this.offsetX = 6;
                        this.offsetY = 4;
                     }
                     break;
                  case 4:
                     if(this.frameCounter % 12 <= 2) {
                        this.frame = 18;
                        this.offsetX = -3;
                        this.offsetY = -2;
                     } else if(this.frameCounter % 12 <= 5) {
                        this.frame = 19;
                        this.offsetX = 8;
                        this.offsetY = 4;
                     } else if(this.frameCounter % 12 <= 8) {
                        this.frame = 18;
                        this.offsetX = -3;
                        this.offsetY = -2;
                     } else {
                        this.frame = 20;
                        this.offsetX = -3;
                        this.offsetY = 2;
                     }

                     transform = 8192;
                  }
                  break;
               case 3:
                  switch(this.direction) {
                  case 1:
                     if(this.frameCounter % 18 <= 2) {
                        this.frame = 13;
                        this.offsetX = 5;
                        this.offsetY = -14;
                     } else if(this.frameCounter % 18 <= 6) {
                        this.frame = 14;
                        this.offsetX = 6;
                        this.offsetY = 5;
                     } else if(this.frameCounter % 18 <= 11) {
                        this.frame = 17;
                        this.offsetX = -17;
                        this.offsetY = 2;
                     } else if(this.frameCounter % 18 <= 14) {
                        this.frame = 15;
                        this.offsetX = 0;
                        this.offsetY = -5;
                     } else {
                        this.frame = 16;
                        this.offsetX = 5;
                        this.offsetY = 5;
                     }
                     break;
                  case 2:
                     if(this.frameCounter % 18 <= 2) {
                        this.frame = 18;
                        this.offsetX = -2;
                        this.offsetY = -3;
                     } else if(this.frameCounter % 18 <= 5) {
                        this.frame = 19;
                        this.offsetX = -14;
                        this.offsetY = 2;
                     } else if(this.frameCounter % 18 <= 8) {
                        this.frame = 18;
                        this.offsetX = -2;
                        this.offsetY = -3;
                     } else if(this.frameCounter % 18 <= 11) {
                        this.frame = 20;
                        this.offsetX = -10;
                        this.offsetY = 2;
                     } else if(this.frameCounter % 18 <= 14) {
                        this.frame = 21;
                        this.offsetX = -20;
                        this.offsetY = -10;
                     } else {
                        this.frame = 22;
                        this.offsetX = -40;
                        this.offsetY = 0;
                     }
                     break;
                  case 3:
                     if(this.frameCounter % 18 <= 2) {
                        this.frame = 8;
                        this.offsetX = 6;
                        this.offsetY = 2;
                     } else if(this.frameCounter % 18 <= 6) {
                        this.frame = 10;
                        this.offsetX = -12;
                        this.offsetY = 0;
                     } else if(this.frameCounter % 18 <= 11) {
                        this.frame = 9;
                        this.offsetX = 6;
                        this.offsetY = 4;
                     } else if(this.frameCounter % 18 <= 14) {
                        this.frame = 11;
                        this.offsetX = 4;
                        this.offsetY = -10;
                     } else {
                        this.frame = 12;
                        this.offsetX = 0;
                        this.offsetY = -4;
                     }
                     break;
                  case 4:
                     if(this.frameCounter % 18 <= 2) {
                        this.frame = 18;
                        this.offsetX = -3;
                        this.offsetY = -2;
                     } else if(this.frameCounter % 18 <= 5) {
                        this.frame = 19;
                        this.offsetX = 8;
                        this.offsetY = 4;
                     } else if(this.frameCounter % 18 <= 8) {
                        this.frame = 18;
                        this.offsetX = -3;
                        this.offsetY = -2;
                     } else if(this.frameCounter % 18 <= 11) {
                        this.frame = 20;
                        this.offsetX = -3;
                        this.offsetY = 2;
                     } else if(this.frameCounter % 18 <= 14) {
                        this.frame = 21;
                        this.offsetX = 5;
                        this.offsetY = -10;
                     } else {
                        this.frame = 22;
                        this.offsetX = 15;
                        this.offsetY = 0;
                     }

                     transform = 8192;
                  }
               }

               // Frame 9 is never mirrored.
               if(this.frame == 9) {
                  transform = 0;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset + this.offsetX, screenY + drawYOffset + this.offsetY, transform);
            } else if(isMoving == false && this.actionKind == 2 && this.variant == 1) {
               switch(this.direction) {
               case 1:
                  this.frame = 3;
                  break;
               case 2:
                  this.frame = 6;
                  break;
               case 3:
                  this.frame = 0;
                  break;
               case 4:
                  this.frame = 6;
                  transform = 8192;
               }

               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset, screenY + drawYOffset, transform);
            } else if(isMoving == true) {
               // Moving uses the walking image together with its small offsets.
               GameScreen.drawRotatedImage(g, this.frames[this.frame], screenX + drawXOffset + this.offsetX, screenY + drawYOffset + this.offsetY, transform);
            }

            // In this layout width and height follow the image just drawn, which changes what
            // containsPoint, the health bar and message placement use next.
            this.width = this.frames[this.frame].getWidth();
            this.height = this.frames[this.frame].getHeight();
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Saved after every draw, whatever the animMode, for the next draw's movement test.
      this.lastX = this.posX;
      this.lastY = this.posY;
   }

   /**
    * Changes the screen position by one step in the given direction unless it is already past the
    * given limit, then moves the position one step as well. Each limit check comes before the step,
    * so the screen position can go past a limit by up to one step.
    */
   public final void move(int direction, int minX, int minY, int maxX, int maxY) {
      int actualStep = this.moveStep;
      // Above moveDirection 4 (the diagonals) vertical steps are halved; example: step 5 becomes 2.
      // Horizontal steps are never halved.
      if(this.moveDirection > 4) {
         actualStep /= 2;
      }

      switch(direction) {
      case 1:
         // Directions 1 and 3 move along Y, and 2 and 4 along X.
         if(this.screenPosY > minY) {
            this.screenPosY -= actualStep;
         } else {
            return;
         }
         break;
      case 2:
         if(this.screenPosX < maxX) {
            this.screenPosX += this.moveStep;
         } else {
            return;
         }
         break;
      case 3:
         if(this.screenPosY < maxY) {
            this.screenPosY += actualStep;
         } else {
            return;
         }
         break;
      case 4:
         if(this.screenPosX > minX) {
            this.screenPosX -= this.moveStep;
         } else {
            return;
         }
         break;
      default:
         // Unknown directions return without stepping.
         return;
      }

      // step repeats the same displacement on posX/posY and advances the walk frame; it is skipped
      // whenever a limit stopped the move.
      this.step(direction);
   }

   /**
    * Moves posX/posY by one step with no limit check and advances frameIndex on every second draw.
    * With framesPerDir 4, frameIndex runs 0, 1, 2, 3, 0; with framesPerDir 0 or 1 it stays 0 after
    * each call.
    */
   public final void step(int direction) {
      if(this.frameCounter % 2 == 0) {
         ++this.frameIndex;
      }

      if(this.frameIndex >= this.framesPerDir) {
         this.frameIndex = 0;
      }

      // Same halving as move, also keyed on the moveDirection field.
      int actualStep = this.moveStep;
      if(this.moveDirection > 4) {
         actualStep /= 2;
      }

      switch(direction) {
      case 1:
         this.posY -= actualStep;
         break;
      case 2:
         this.posX += this.moveStep;
         break;
      case 3:
         this.posY += actualStep;
         break;
      case 4:
         this.posX -= this.moveStep;
      }

   }

   /**
    * Bounds are inclusive on every side, so the box is hitWidth + 1 by hitHeight + 1 pixels, and a
    * disabled unit is never hit. Example: posX 100, hitOffsetX 5 and hitWidth 10 accept x from 105
    * to 115.
    */
   public final boolean isHit(int x, int y) {
      if(this.enabled) {
         int left = this.posX + this.hitOffsetX;
         int top = this.posY + this.hitOffsetY;
         if(x >= left && y >= top && x <= left + this.hitWidth && y <= top + this.hitHeight) {
            return true;
         }
      }

      return false;
   }

   /**
    * Same inclusive test against the rectangle at posX, posY of width by height; width and height
    * may have been changed by the last draw.
    */
   public final boolean containsPoint(int x, int y) {
      if(this.enabled) {
         if(x >= this.posX && y >= this.posY && x <= this.posX + this.width && y <= this.posY + this.height) {
            return true;
         }
      }

      return false;
   }

   /**
    * Sets the facing and the shift draw adds when an action starts. For directions 1 to 4 the
    * shift points opposite to the way step moves, 2 pixels for variant 1 and 4 otherwise
    * (direction 2 gives shiftX -4). Diagonals 5 to 8 always use 2 pixels on both axes, and any
    * other value keeps the current direction with zero shift.
    */
   public final void setDirection(int dir) {
      this.shiftY = 0;
      this.shiftX = 0;
      switch(dir) {
      case 1:
         this.direction = 1;
         if(this.variant == 1) {
            this.shiftY = 2;
         } else {
            this.shiftY = 4;
         }
         break;
      case 2:
         this.direction = 2;
         if(this.variant == 1) {
            this.shiftX = -2;
         } else {
            this.shiftX = -4;
         }
         break;
      case 3:
         this.direction = 3;
         if(this.variant == 1) {
            this.shiftY = -2;
         } else {
            this.shiftY = -4;
         }
         break;
      case 4:
         this.direction = 4;
         if(this.variant == 1) {
            this.shiftX = 2;
         } else {
            this.shiftX = 4;
         }
         break;
      case 5:
         this.direction = 5;
         this.shiftX = -2;
         this.shiftY = -2;
         break;
      case 6:
         this.direction = 6;
         this.shiftX = 2;
         this.shiftY = -2;
         break;
      case 7:
         this.direction = 7;
         this.shiftX = -2;
         this.shiftY = 2;
         break;
      case 8:
         this.direction = 8;
         this.shiftX = 2;
         this.shiftY = 2;
      }

   }

   /**
    * Maps stance to direction: stances 1 to 4 give 3, 4, 1 and 2, and stances 5 to 8 give 8, 7, 6
    * and 5. Only stances 5 to 8 write motionBuf, each with a pair of values from 1 to 4 such as 1
    * and 4 for stance 5; other stances leave its old contents.
    */
   public final void setStance(int stance) {
      switch(stance) {
      case 1:
         this.setDirection(3);
         return;
      case 2:
         this.setDirection(4);
         return;
      case 3:
         this.setDirection(1);
         return;
      case 4:
         this.setDirection(2);
         return;
      case 5:
         this.setDirection(8);
         this.motionBuf[0] = 1;
         this.motionBuf[1] = 4;
         return;
      case 6:
         this.setDirection(7);
         this.motionBuf[0] = 1;
         this.motionBuf[1] = 2;
         return;
      case 7:
         this.setDirection(6);
         this.motionBuf[0] = 3;
         this.motionBuf[1] = 4;
         return;
      case 8:
         this.setDirection(5);
         this.motionBuf[0] = 3;
         this.motionBuf[1] = 2;
      default:
      }
   }
}
