import javax.microedition.lcdui.Graphics;

public final class Actor {
		// object-specific attributes (saved in savestate)
		public int type;
		private int posX;
		private int posY;
		private int heightOffset;
		private int spriteBase;
		private int frameIndex;
		private int boxW;
		private int boxH;
		private int health;
		private int velX;
		private int velY;
		private int ammo;
		private int moveSpeed;
		public int direction;
		private int team;
		
		// other attributes
		public boolean chasing;
		private boolean seesTarget;
		private int lastSeenX;
		private int lastSeenY;
		private int idleTimer;
		private boolean wandering;
		private int areaX;
		private int areaY;
		private int areaW;
		private int areaH;
		private int[][] actions = new int[20][6];
		private int actionIndex;
		private int actionCount;
		public int mode;
		private boolean executing;
		public boolean paused;
		private int idleDirection;
		
		public int typeIndex; // set by constructor
		private int[] slots; // actor can store default properties here
		private boolean hasCondition; // condition must be met for actor to be active
		private int[] condition;
		
		public Sprite sprite; // image/spritesheet loaded in loadSprite
		private Level scene; // needed for reading class data
		private int delay; // delay after a reverted move
		
		public static int cameraX;
		public static int cameraY;
		
		public static int DEFAULT_SPEED = 6; // default movement speed
		
		public int animGroup; // direction always goes from 0-3, so this is how many group of 4 directions to use
		private int savedSpeed; // used with script action move direction, so speed can be restored afterward
		public int prevX;
		public int prevY;
		
		public boolean needsSpawn;
		private boolean needsInit; // indicates whether the actor has run OnInit or not
		private boolean spriteReady; // indicate whether sprite has been loaded, if any
		private boolean visible;
		private boolean blinking;
		private int blinkMode;
		private int blinkCounter;
		
		private int typeId; // stored on savestate
		
		/**
		 * Resolves typeIndex by a linear search of ids. If the id is not found, typeIndex stays 0.
		 * slots holds one entry per property the class defines itself.
		 */
		public Actor(int type, Level scene) {
			this.typeId = type;
			
			for (int i = 0; i < scene.dataFile.ids.length; i++) {
				if (typeId == scene.dataFile.ids[i]) {
					this.typeIndex = i;
					break;
				}
			}
			
			this.scene = scene;
			slots = new int[this.scene.dataFile.getChildCount(typeIndex)]; // allocate memory for self-defined fields
			moveSpeed = DEFAULT_SPEED;
			// -1 means no mode is set; the wandering and chasing logic only runs in that state.
			mode = -1;
			
			needsSpawn = true;
			needsInit = true;
			visible = true;
		}
		
		public final void show() {
			visible = true;
		}
		
		public final boolean isReady() {
			return spriteReady == true && visible == true;
		}
		
		/**
		 * Runs action type 20 once, and only after the spawn condition holds. The flag is cleared
		 * before the script starts, so a script that calls back here cannot run it twice.
		 */
		public final void init() { // execute OnInit
			if (needsInit == true && conditionMet() == true) {
				needsInit = false;
				tryAction(20, null, null);
			}
		}
		
		/**
		 * Runs action type 7 once, under the same guard-before-start rule as init().
		 */
		public final void spawn() { // execute OnSpawned
			if (needsSpawn == true && conditionMet() == true) {
				needsSpawn = false;
				tryAction(7, null, null);
			}
		}
		
		public final void savePosition() {
			prevX = posX;
			prevY = posY;
		}
		
		/**
		 * Waits 10 ticks before walking resumes. The elapsed counter of the running action is
		 * stepped back so a blocked tick does not count toward its duration.
		 */
		private void resetDelay() {
			delay = 10;
			if (executing == true) {
				actions[actionIndex][3]--;
			}
		}
		
		/**
		 * Undoes the last velocity step and stops the walk animation. Actors without a sprite are
		 * left untouched.
		 */
		public final void revertMove() {
			if (hasSprite() == true) {
				posX -= velX;
				posY -= velY;
				
				setAnimation(0);
				resetDelay();
			}
		}
		
		/**
		 * Searches this class, then each ancestor through getParentIndex until -1, for an action of the
		 * given type. An argument matches if it equals the stored argument. If the condition flag
		 * for that position is nonzero, it also matches when any ancestor of other's class has
		 * that id. The first action whose arguments all match starts its script. The script id
		 * sits right after the arguments, at position arguments.length. With null arguments, it is
		 * at position 0.
		 */
		public final boolean tryAction(int action, int[] arguments, Actor other) {
			if (conditionMet() == false) {
				return false;
			}
			
			int classIndex = this.typeIndex;
			int matches = 0;
			
			do {
				for (int actionIndex = 0; actionIndex < scene.dataFile.getActionCount(classIndex); actionIndex++) {
					if (scene.dataFile.getActionType(classIndex, actionIndex) == action) {
						matches = 0;
						
						if (arguments != null) {
							ValueIterator:
							for (int i = 0; i < arguments.length; i++) {
								if (arguments[i] == scene.dataFile.getActionArg(classIndex, actionIndex, i)) {
									matches++;
								} else {
									if (scene.dataFile.getHighBit(scene.dataFile.getActionTypeIndex(classIndex, actionIndex), i) != 0) {
										int ancestor = other.typeIndex;
										
										while ((ancestor = scene.dataFile.getParentIndex(ancestor)) != -1) {
											if (scene.dataFile.ids[ancestor] == scene.dataFile.getActionArg(classIndex, actionIndex, i)) {
												matches++;
												continue ValueIterator;
											}
										}
									}
								}
							}
						}
						
						if (arguments == null) {
							GameCanvas.startScript(scene.dataFile.getActionArg(classIndex, actionIndex, 0), this, other, true, null);
							return true;
						} else if (matches >= arguments.length) {
							GameCanvas.startScript(scene.dataFile.getActionArg(classIndex, actionIndex, arguments.length), this, other, true, null);
							return true;
						}
					}
				}
			} while ((classIndex = scene.dataFile.getParentIndex(classIndex)) != -1);
			
			return false;
		}
		
		/**
		 * A persistent actor kept across a map change drops the queued actions of the old map and
		 * stands still.
		 */
		public final void resetState() {
			clearActions();
			executing = false;
			setAnimation(0);
		}
		
		public final void saveSpeed() {
			savedSpeed = moveSpeed;
		}
		
		public final void restoreSpeed() {
			moveSpeed = savedSpeed;
		}
		
		public final void startActions() {
			if (actionIndex < actionCount) {
				executing = true;
			}
		}
		
		/**
		 * At most 20 actions fit between clears; a 21st throws ArrayIndexOutOfBoundsException. Row
		 * layout: [0] code, [1] direction, [2] duration, [3] elapsed ticks, [4] animation group,
		 * [5] speed.
		 */
		public final void addAction(int code, int[] data) { // actioncode, data
			actions[actionCount][0] = code;
			
			switch (code) {
				// 0 = setdirection
				case 0: // direction, duration, animation, speed
					actions[actionCount][1] = data[0];
					actions[actionCount][2] = data[1];
					actions[actionCount][3] = 0;
					actions[actionCount][4] = data[2];
					actions[actionCount][5] = data[3];
					break;
			}
			
			actionCount++;
		}
		
		public final boolean actionsDone() {
			if (actionIndex >= actionCount) {
				return true;
			}
			return false;
		}
		
		public final void clearActions() {
			actionIndex = 0;
			actionCount = 0;
		}
		
		// idle/movement functions
		private void tickIdle() {
			if (paused == false) {
				return;
			}

			if (delay > 0) {
				delay--;
				
				if (delay <= 0) {
					setAnimation(1);
					setDirection(idleDirection);
				}
			}
		}
		
		/**
		 * Steps the queued actions one tick. After a revert delay expires, the current action's
		 * speed, animation and direction are reapplied. With duration 3, the elapsed counter
		 * reaches 1, 2 and 3 on three ticks, and the action advances on the fourth.
		 */
		private void tickActions() {
			if (executing == false) {
				return;
			}
			
			if (delay > 0) {
				delay--;
				
				if (delay > 0) {
					return;
				}
				
				moveSpeed = actions[actionIndex][5];
				setAnimation(actions[actionIndex][4]);
				setDirection(actions[actionIndex][1]);
			}
			
			switch (actions[actionIndex][0]) {
				case 0:
					if (actions[actionIndex][3] < actions[actionIndex][2]) {
						break;
					}
					
					actionIndex++;
					
					break;
			}
			
			// Queue finished: stop, empty the queue, and restore the saved speed unless it is 0.
			if (actionIndex >= actionCount) {
				setAnimation(0);
				actionIndex = 0;
				actionCount = 0;
				executing = false;
				
				if (savedSpeed != 0) {
					moveSpeed = savedSpeed;
				}
				
				return;
			}

			switch (actions[actionIndex][0]) {
				case 0: // setdirection
					// An elapsed count of 0 marks a freshly started action, so its settings are
					// applied once before counting starts.
					if (actions[actionIndex][3] == 0) {
						// set initial speed, animation and direction
						moveSpeed = actions[actionIndex][5];
						setAnimation(actions[actionIndex][4]);
						setDirection(actions[actionIndex][1]);
					}
					actions[actionIndex][3]++;
					break;
			}
		}
		
		// returns typeid from gameclass (individual ID of actor)
		public final int getTypeId() {
			return scene.dataFile.ids[typeIndex];
		}
		
		// returns actor-specific value; starts with fields from classproperty
		public final int getProperty(int field) {
			if (field < 0) {
				return -1;
			} else if (field < slots.length) {
				return slots[field];
			} else if (field < scene.dataFile.getFlagCount(typeIndex)) {
				return scene.dataFile.getExtraValue(typeIndex, field - slots.length);
			} else {
				return -1;
			}
		}
		
		public final void loadProperties() {
			readProperties();
			applyProperties(); // sets classproperties to actorproperties where necessary
		}
		
		/**
		 * Copies inherited class defaults into the fields. The property type is read at i +
		 * childCount, but the value at i. Codes: 0 type, 2/3 position, 4 sprite base, 5 frame, 6/7
		 * box size, 8 health, 9/10 velocity, 11 ammo, 12 speed, 13 direction, 14 team, 15 height
		 * offset. Code 1 is not used.
		 */
		private void readProperties() {
			for (int i = 0; i < scene.dataFile.getFlagCount(typeIndex) - scene.dataFile.getChildCount(typeIndex); i++) { // only compare with parent properties, not self-defined ones
				if (scene.dataFile.getValueId(typeIndex, i + scene.dataFile.getChildCount(typeIndex)) != -1) {
					switch (scene.dataFile.getValueId(typeIndex, i + scene.dataFile.getChildCount(typeIndex))) {
						case 0:
							this.type = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 2:
							this.posX = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 3:
							this.posY = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 4:
							this.spriteBase = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 5:
							this.frameIndex = scene.dataFile.getExtraValue(typeIndex, i);
							// Frames below 12 belong to the directional groups 0 to 2, so a
							// still-zero direction is taken from the frame. Frame 7 gives
							// direction 3.
							if (direction == 0 && this.frameIndex < 12) {
								this.direction = this.frameIndex % 4;
							}
							break;
						case 6:
							this.boxW = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 7:
							this.boxH = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 8:
							this.health = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 9:
							this.velX = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 10:
							this.velY = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 11:
							this.ammo = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 12:
							this.moveSpeed = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 13:
							this.direction = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 14:
							this.team = scene.dataFile.getExtraValue(typeIndex, i);
							break;
						case 15:
							this.heightOffset = scene.dataFile.getExtraValue(typeIndex, i);
							break;
					}
				}
			}
		}
		
		/**
		 * Copies the field with the given code into every own slot whose property type is that
		 * code.
		 */
		private void storeProperties(int code) {
			for (int i = 0; i < slots.length; i++) {
				if (scene.dataFile.getValueId(typeIndex, i) == code) {
					switch (scene.dataFile.getValueId(typeIndex, i)) {
						case 0:
							slots[i] = this.type;
							break;
						case 2:
							slots[i] = this.posX;
							break;
						case 3:
							slots[i] = this.posY;
							break;
						case 4:
							slots[i] = this.spriteBase;
							break;
						case 5:
							slots[i] = this.frameIndex;
							break;
						case 6:
							slots[i] = this.boxW;
							break;
						case 7:
							slots[i] = this.boxH;
							break;
						case 8:
							slots[i] = this.health;
							break;
						case 9:
							slots[i] = this.velX;
							break;
						case 10:
							slots[i] = this.velY;
							break;
						case 11:
							slots[i] = this.ammo;
							break;
						case 12:
							slots[i] = this.moveSpeed;
							break;
						case 13:
							slots[i] = this.direction;
							break;
						case 14:
							slots[i] = this.team;
							break;
						case 15:
							slots[i] = this.heightOffset;
							break;
					}
				}
			}
		}
		
		private void loadProperty(int index) {
			if (scene.dataFile.getValueId(typeIndex, index) != -1) {
				switch (scene.dataFile.getValueId(typeIndex, index)) {
					case 0:
						this.type = slots[index];
						break;
					case 2: // default position
						this.posX = slots[index];
						break;
					case 3:
						this.posY = slots[index];
						break;
					case 4: // default spritebase
						this.spriteBase = slots[index];
						break;
					case 5:
						this.frameIndex = slots[index];
						if (direction == 0 && this.frameIndex < 12) {
							this.direction = this.frameIndex % 4;
						}
						break;
					case 6:
						this.boxW = slots[index];
						break;
					case 7:
						this.boxH = slots[index];
						break;
					case 8: // health
						this.health = slots[index];
						break;
					case 9:
						this.velX = slots[index];
						break;
					case 10:
						this.velY = slots[index];
						break;
					case 11:
						this.ammo = slots[index];
						break;
					case 12: // actorspeed
						this.moveSpeed = slots[index];
						break;
					case 13: // initial direction
						this.direction = slots[index];
						break;
					case 14:
						this.team = slots[index];
						break;
					case 15: // height offset
						this.heightOffset = slots[index];
						break;
				}
			}
		}
		
		/**
		 * Must run after readProperties so that own slot values override inherited defaults.
		 */
		private void applyProperties() {
			for (int i = 0; i < slots.length; i++) { // class properties
				loadProperty(i); // copies slot values into actor fields
			}
		}
		
		// sets actor property
		public final void setProperty(int index, int value) {
			if (index < 0) {
				return;
			}
			
			if (index < slots.length) {
				slots[index] = value; // only overwrite own fields
			}
		}
		
		public final void setCondition(int[] parameters) {
			if (parameters == null) {
				return;
			}
			
			hasCondition = true;
			condition = parameters;
		}
		
		/**
		 * condition layout: [0] flag index or -1; [1] counter index or -1; [2] comparison (0
		 * equal, 1 greater, 2 less, anything else passes); [3] the value compared against. Without
		 * a condition, the actor is always active.
		 */
		private boolean conditionMet() {
			if (hasCondition == false) {
				return true;
			}
			if (condition[0] == -1 || GameCanvas.flags[condition[0]] == true) { // check if flag is on
				if (condition[1] == -1) {
					return true;
				}
				if (condition[2] == 0) {
					if (GameCanvas.counters[condition[1]] == condition[3]) {
						return true;
					}
				} else if (condition[2] == 1) {
					if (GameCanvas.counters[condition[1]] > condition[3]) {
						return true;
					}
				} else if (condition[2] == 2) {
					if (GameCanvas.counters[condition[1]] < condition[3]) {
						return true;
					}
				} else {
					return true;
				}
			}
			
			return false;
		}
		
		// draw and update
		public final void draw(Graphics g) {
			if (sprite == null || scene.dataFile.isDrawn(typeIndex) == false) {
				return;
			}
			
			// A level without a tile map draws at offset 0.
			int offsetX = scene.tileMap == null ? 0 : scene.tileMap.offsetX;
			int offsetY = scene.tileMap == null ? 0 : scene.tileMap.offsetY;
			
			// In low-memory mode, the blink counter is never advanced.
			if (GameCanvas.lowMemory == true) {
				if (visible == true) {
					sprite.setPosition(this.posX + offsetX + cameraX, this.posY + offsetY + cameraY - heightOffset);
					sprite.draw(g);
				}
				return;
			}
			
			if (visible == true) {
				// Screen position is the world position plus the tile map offset and camera,
				// raised by heightOffset.
				sprite.setPosition(this.posX + offsetX + cameraX, this.posY + offsetY + cameraY - heightOffset);
				sprite.draw(g);
			}
			
			// Blinking is counted in drawn frames. Mode 0 hides the actor on frame 2, mode 1 shows
			// it on frame 4, and the blink ends on frame 6.
			if (blinking == true) {
				blinkCounter++;
				if (blinkMode == 0 && blinkCounter == 2) {
					visible = false;
				}
				if (blinkMode == 1 && blinkCounter == 4) {
					visible = true;
				}
				
				if (blinkCounter >= 6) {
					blinking = false;
				}
			}
		}
		
		/**
		 * AI and queued actions set the velocity before the move is tried. The move is applied
		 * only when tryMove reports no blocking tile.
		 */
		public final void update() {
			updateAI();
			tickActions();
			tickIdle();
			
			if (tryMove(this.posX + velX, this.posY + velY) == false) {
				this.posX += velX;
				this.posY += velY;
			}
			
			if (sprite != null) {
				sprite.update();
				sprite.setPosition(posX, posY);
			}
		}
		
		// frame and property accessors
		public final void setFrame(int frame) {
			// Needs a loaded sprite. Groups 0 to 2 encode direction as frame % 4. Frame 9 gives
			// group 2, direction 1.
			if (frame < 0 || frame >= sprite.animationCount) {
				return;
			}
			
			this.frameIndex = frame;
			this.animGroup = this.frameIndex / 4;
			if (this.animGroup < 3) { // groups from 3 on have no direction
				this.direction = this.frameIndex % 4;
			}
			sprite.setAnimation(frame, true);
		}
		
		public final void setFrameAndSolid(int frame, int solid) {
			if (frame < 0 || frame >= sprite.animationCount) {
				return;
			}
			
			this.frameIndex = frame;
			this.animGroup = this.frameIndex / 4;
			if (this.animGroup < 3) { // groups from 3 on have no direction
				this.direction = this.frameIndex % 4;
			}
			sprite.setAnimation(frame, true);
			
			// 0 means solid; any other value means not solid.
			if (solid == 0) { // 0 = solid, otherwise not solid
				sprite.solid = true;
			} else {
				sprite.solid = false;
			}
		}
		
		/**
		 * Uses the same codes as the class properties. Code 1 and unknown codes return -1.
		 */
		public final int getValue(int code) {
			int value = -1;
			switch (code) {
				case 0:
					value = this.type;
					break;
				case 2:
					value = this.posX;
					break;
				case 3:
					value = this.posY;
					break;
				case 4:
					value = this.spriteBase;
					break;
				case 5:
					value = this.frameIndex;
					break;
				case 6:
					value = boxW;
					break;
				case 7:
					value = boxH;
					break;
				case 8:
					value = this.health;
					break;
				case 9:
					value = velX;
					break;
				case 10:
					value = velY;
					break;
				case 11:
					value = this.ammo;
					break;
				case 12:
					value = this.moveSpeed;
					break;
				case 13:
					value = this.direction;
					break;
				case 14:
					value = this.team;
					break;
				case 15:
					value = this.heightOffset;
					break;
			}
			
			return value;
		}
		
		public final void setValue(int code, int value) {
			switch (code) {
				case 0:
					this.type = value;
					break;
				case 2:
					this.posX = value;
					break;
				case 3:
					this.posY = value;
					break;
				case 4:
					this.spriteBase = value;
					break;
				case 5:
					this.frameIndex = value;
					break;
				case 6:
					boxW = value;
					break;
				case 7:
					boxH = value;
					break;
				case 8:
					this.health = value;
					break;
				case 9:
					velX = value;
					break;
				case 10:
					velY = value;
					break;
				case 11:
					this.ammo = value;
					break;
				case 12:
					this.moveSpeed = value;
					break;
				case 13:
					this.direction = value;
					break;
				case 14:
					this.team = value;
					break;
				case 15:
					this.heightOffset = value;
					break;
			}
			
			// copy the value into the matching self-defined slot, if any
			storeProperties(code);
		}
		
		/**
		 * Entry 0 holds the class id, and entries 1 to 15 hold the fields in code order, skipping
		 * code 1.
		 */
		public final int[] getState() {
			int[] state = new int[16];
			
			state[0] = typeId;
			state[1] = type;
			state[2] = posX;
			state[3] = posY;
			state[4] = spriteBase;
			state[5] = frameIndex;
			state[6] = boxW;
			state[7] = boxH;
			state[8] = health;
			state[9] = velX;
			state[10] = velY;
			state[11] = ammo;
			state[12] = moveSpeed;
			state[13] = direction;
			state[14] = team;
			state[15] = heightOffset;
			
			return state;
		}
		
		/**
		 * Takes entries 1 to 15 of getState: loadSaveData reads entry 0, the class id, to build the
		 * actor, and hands on the rest.
		 */
		public final void setState(int[] state) {
			setValue(0, state[0]);
			setValue(2, state[1]);
			setValue(3, state[2]);
			setValue(4, state[3]);
			setValue(5, state[4]);
			setValue(6, state[5]);
			setValue(7, state[6]);
			setValue(8, state[7]);
			setValue(9, state[8]);
			setValue(10, state[9]);
			setValue(11, state[10]);
			setValue(12, state[11]);
			setValue(13, state[12]);
			setValue(14, state[13]);
			setValue(15, state[14]);
			
			// Loaded after the values are set because it reads spriteBase and frameIndex.
			loadSprite();
			
			
			// don't execute scripts from savestate
			needsSpawn = false;
			needsInit = false;
		}
		
		public final boolean hasSprite() {
			if (sprite == null) {
				return false;
			}
			return true;
		}
		
		/* loads sprite based on spriteBase. if the condition is not met, the sprite is not loaded
		   and a loaded one is released.
		 */
		public final void loadSprite() {
			if (this.conditionMet() == false) { // if condition for spawning is not met, do not load sprite; only unload when currently spawned
				if (sprite != null) {
					unloadSprite();
				}
				return;
			}
			
			// Classes without a sprite count as ready and collide by their box only.
			if (scene.dataFile.isVisible(typeIndex) == false) {
				spriteReady = true;
				return;
			}
			
			if (sprite == null) {
				// The top 8 bits of spriteBase select the resource file, and the low 24 bits
				// select the entry in it. Entry value 1 names the sprite file and value 0 the
				// image, both in hex. 0x03000005 looks up key "3000000", entry 5.
				int resourceFile = GameCanvas.loadScriptIndex(Integer.toHexString((spriteBase >> 24) << 24));
				sprite = new Sprite(GameCanvas.loadSprite("/sprite/" + Integer.toHexString(GameCanvas.readScriptValue(resourceFile, spriteBase & 0xFFFFFF, 1)) + ".sprite"),
						GameCanvas.loadImage("/png/" + Integer.toHexString(GameCanvas.readScriptValue(resourceFile, spriteBase & 0xFFFFFF, 0)) + ".png"));
				sprite.setAnimation(frameIndex, true);
				
				spriteReady = true;
			}
		}
		
		public final void unloadSprite() {
			if (sprite != null) {
				GameCanvas.releaseSprite(sprite, true);
				sprite = null;
			}
			
			spriteReady = false;
		}
		
		private void updateAI() {
			if (type == GameCanvas.playerType) {
				return;
			}
			
			if (hasSprite() == false) {
				return;
			}
			
			// no AI in game state 10
			if (GameCanvas.state == 10) {
				return;
			}
			
			// Wandering runs only with an empty action queue, no mode, not paused, and an area of
			// positive size. Every 10 ticks, a random value 0 to 4 either stops the actor or walks
			// it in direction value - 1.
			if (wandering == true && actionIndex >= actionCount && mode == -1 && paused == false && areaW > 0 && areaH > 0) { // wander around 
				if (idleTimer < 10) {
					idleTimer++;
				} else {
					// if wandering hasn't been initialised with animations, don't wander
					if (sprite.animationCount < 8) {
						return;
					}
					
					// change animation
					idleTimer = 0;
					
					int value = Math.abs(GameCanvas.random.nextInt() % 5);
					switch (value) {
						case 0: // idle
							setAnimation(0);
							break;
						default: // direction 1,2,3,4
							setAnimation(1); // animate in specific direction
							setDirection(value - 1);
							break;
					}
				}
				
				// Stepping outside the area stops the actor and sets the timer to 10, so a new
				// choice is made on the next tick.
				if (posX + velX < areaX || posX + velX > areaW + areaX || posY + velY < areaY || posY + velY > areaH + areaY)  {
					setAnimation(0);
					idleTimer = 10;
				}
			}
			
			if (scene.findPlayer() == null) {
				return;
			}
			
			if (GameCanvas.loading == true || GameCanvas.hidden == true || GameCanvas.ready == true) {
				// During loading or hidden states, a chasing actor drops to its idle group.
				if (chasing == true && animGroup != 0) {
					setAnimation(0);
				}
				return;
			}
			
			if (chasing == true && actionIndex >= actionCount && mode == -1 && paused == false) { // check if waiting for actions
				if (seesTarget == true) { // chase player
					// find distance to target
					if (Math.abs(lastSeenX - scene.findPlayer().getValue(2)) > 80 || Math.abs(lastSeenY - scene.findPlayer().getValue(3)) > 80) { // reset search
						this.seesTarget = false;
						this.idleTimer = 0;
						this.velY = 0;
						this.velX = 0;
						return;
					} else {
						if (this.posY - scene.findPlayer().getValue(3) > 0) { // target is north
							setDirection(0);
							velY = -moveSpeed;
							// Each step is clamped so the actor never passes the player. At y 100,
							// with the player at 97 and speed 6, velY becomes -3 rather than -6.
							if (this.posY + velY < scene.findPlayer().getValue(3)) {
								velY = scene.findPlayer().getValue(3) - this.posY;
							}
						} else if (this.posY - scene.findPlayer().getValue(3) < 0) { // target is south
							setDirection(1);
							velY = moveSpeed;
							if (this.posY + velY > scene.findPlayer().getValue(3)) {
								velY = scene.findPlayer().getValue(3) - this.posY;
							}
						} else {
							velY = 0;
						}
						
						if (this.posX - scene.findPlayer().getValue(2) > 0) { // target is west
							setDirection(2);
							velX = -moveSpeed;
							if (this.posX + velX < scene.findPlayer().getValue(2)) {
								velX = scene.findPlayer().getValue(2) - this.posX;
							}
						} else if (this.posX - scene.findPlayer().getValue(2) < 0) { // target is east
							setDirection(3);
							velX = moveSpeed;
							if (this.posX + velX > scene.findPlayer().getValue(2)) {
								velX = scene.findPlayer().getValue(2) - this.posX;
							}
						} else {
							velX = 0;
						}
						
						return;
					}
				}
				
				// search randomly for player
				if (idleTimer > 0) {
					idleTimer--;
				} else {
					// change animation
					idleTimer = Math.abs(GameCanvas.random.nextInt() % 5) + 5;
					
					int value = Math.abs(GameCanvas.random.nextInt() % 5);
					switch (value) {
						case 0: // idle
							setAnimation(0);
							break;
						default: // direction 1,2,3,4
							setAnimation(1); // animate in specific direction
							setDirection(value - 1);
							break;
					}
				}
				
				// check if enemy is in the vicinity
				if ((scene.findPlayer().getValue(14) == -1 || this.team == -1 || scene.findPlayer().getValue(14) == this.team) && Math.abs(this.posX - scene.findPlayer().getValue(2)) <= 100 && Math.abs(this.posY - scene.findPlayer().getValue(3)) <= 100) {
					seesTarget = true;
					lastSeenX = this.posX;
					lastSeenY = this.posY;
				}
			}
		}
		
		// moves the actor to an absolute pixel position and updates sprite data accordingly
		public final void setPosition(int x, int y) {
			posX = x;
			posY = y;
			
			sprite.setPosition(posX, posY);
		}
		
		public final void setAnimation(int value) {
			if (hasSprite() == false) {
				return;
			}
			
			animGroup = value;
			// Group 1, direction 2 gives frame 6. Groups 0 and 3 stand still, while 1 and 2 move
			// along the direction.
			frameIndex = animGroup * 4 + direction;
			
			sprite.setAnimation(frameIndex, true);
			switch (animGroup) {
				case 0: // no velX
				case 3:
					velY = 0;
					velX = 0;
					break;
				case 1: // velX = speed over direction
				case 2:
					updateVelocity();
					break;
			}
		}
		
		private void updateVelocity() {
			if (animGroup == 0) {
				return;
			}
			
			// 0 up, 1 down, 2 left, 3 right. The speed's sign is dropped, so direction alone sets
			// the sign.
			switch (direction) {
				case 0:
					velX = 0;
					velY = -Math.abs(moveSpeed);
					break;
				case 1:
					velX = 0;
					velY = Math.abs(moveSpeed);
					break;
				case 2:
					velX = -Math.abs(moveSpeed);
					velY = 0;
					break;
				case 3:
					velX = Math.abs(moveSpeed);
					velY = 0;
					break;
			}
		}
		
		/**
		 * Needs a loaded sprite. The velocity is recomputed for the new facing.
		 */
		public final void setDirection(int value) {
			direction = value % 4;
			frameIndex = animGroup * 4 + value;
			
			sprite.setAnimation(frameIndex, true);
			updateVelocity();
		}
		
		public final void setHeightOffset(int value) {
			if (hasSprite() == false) {
				return;
			}
			
			heightOffset = value;
		}
		
		/**
		 * Only the sprite is moved for the test; posX and posY stay as they are. The target is put
		 * back at its own position first. Sprite or box tests are chosen by whether each class has
		 * a sprite.
		 */
		public final boolean checkCollision(int x, int y, boolean relative, Actor target) {
			if (target.conditionMet() == false) { // only check collision for spawned actors
				return false;
			}
			
			if (relative == true) {
				x = posX + x; // offset relative to the current position
				y = posY + y;
				if (sprite != null) {
					sprite.setPosition(x, y);
				}
			} else {
				// only the sprite is moved, not the actor
				if (sprite != null) {
					sprite.setPosition(x, y);
				}
			}
			
			if (scene.dataFile.isVisible(target.typeIndex) == true) { // target must also be a sprite collision
				target.setPosition(target.getValue(2), target.getValue(3));
				if (scene.dataFile.isVisible(typeIndex) == true) { // both must be a sprite
					return sprite.overlaps(target.sprite);
				} else {
					return target.sprite.overlapsBox(x, y, boxW, boxH);
				}
			} else {
				if (scene.dataFile.isVisible(typeIndex) == true) { // target must be a box overlap test
					// The sprite was just placed at the world position, so the box is tested there.
					return sprite.overlapsBox(target.getValue(2), target.getValue(3), target.getValue(6), target.getValue(7));
				} else {
					return Sprite.collides(x, y, boxW, boxH, target.getValue(2), target.getValue(3), target.getValue(6), target.getValue(7));
				}
			}
		}	
		
		/**
		 * Places the sprite at the candidate position and tests its hitboxes against the tile map.
		 * Returns true and restores the old sprite position when blocked. No sprite, no hitboxes or
		 * no tile map counts as free.
		 */
		private boolean tryMove(int x, int y) {
			if (sprite != null) {
				int spriteX = sprite.spriteX;
				int spriteY = sprite.spriteY;
				sprite.setPosition(x, y);
				if (sprite.getHitboxCount() >  0 && scene.tileMap != null) {
					for (int i = 0; i < sprite.getHitboxCount(); i++) {
						if (scene.tileMap.isAreaFree(sprite.getHitboxX(i), sprite.getHitboxY(i), sprite.getHitboxW(i), sprite.getHitboxH(i)) == false) {
							sprite.setPosition(spriteX, spriteY);
							return true;
						}
					}
				} else {
					return false;
				}
			}
			return false;
		}
	}
