import java.io.DataInputStream;
import java.io.IOException;

/**
 * A map character, effect or battle sprite: a position, flags and the animation state of one
 * action of a shared SpriteSheet.
 *
 * Map walkers use action direction + facing to stand and direction + 4 + facing to walk, with
 * facing 0 down, 1 up, 2 left, 3 right; direction is 0 on the ground and 8 while the player
 * flies (Actor.state 2), so actions 8..15 are the flying set.
 */
public class Actor {
	/**
	 * 0 on the ground, 2 while the player flies.
	 */
	public static int state;
	/**
	 * Sprite layer of the flying player; GameCore sets it to the last byteData entry.
	 */
	public static int flyingLayer;
	/**
	 * Sprite layer of the player on the ground.
	 */
	public static int groundLayer;
	public static int collected;
	public Scene scene;
	public SpriteSheet sprite;
	/**
	 * The sheet a standalone actor loaded; its folder + fileName is the image's cache key.
	 */
	public SpriteSheet imageInfo;
	/**
	 * Position of this record in the level's actor list, as passed to load.
	 */
	public short layer;
	public int group;
	public int actionId;
	/**
	 * Step within the action, and the sheet frame that step shows.
	 */
	public int frameIndex;
	public int frameData;
	public int frameCount;
	/**
	 * The sprite layer: an index into scene.byteData.
	 */
	public int spriteLayer;
	/**
	 * World pixels of the feet point. Both boxes and the drawn frame are placed relative to it.
	 */
	public int posX;
	public int posY;
	/**
	 * Position before the latest move. update sets it before each step, and restorePosition
	 * returns to it.
	 */
	public int prevX;
	public int prevY;
	/**
	 * End point of a flag 0x400 walk. update snaps an axis to it once a step passes it.
	 */
	public int targetX;
	public int targetY;
	public int velocityX;
	public int velocityY;
	/**
	 * Pixels per update for the walking player: 8 on the ground, 11 in flight. A follower moves at
	 * most the speed of the actor ahead.
	 */
	public int speed;
	/**
	 * Position last given to restore or play.
	 */
	public int anchorX;
	public int anchorY;
	public boolean visible;
	public boolean active;
	public boolean onScreen;
	public int flags;
	public int direction;
	/**
	 * A visible collidable actor stops the player's steps in blocked. It never stops followers or
	 * scripted walks.
	 */
	public boolean collidable;
	/**
	 * Culling box (left, top, right, bottom) around the position.
	 */
	public int[] bodyBox;
	/**
	 * Collision box (left, top, right, bottom) around the position.
	 */
	public int[] hitBox;
	/**
	 * Horizontal and vertical mirroring.
	 */
	public boolean flipX;
	public boolean flipY;
	/**
	 * Hide when the action ends; this also stops a looping action after one pass.
	 */
	public boolean flipped;
	public boolean loop;
	/**
	 * Once set, advanceFrame does nothing until setAction restarts or changes the action.
	 */
	public boolean animationEnded;
	public boolean dirty;
	/**
	 * The actor walking behind this one (set by its followActor).
	 */
	public Actor leader;
	public int[] parameters;
	/**
	 * The actor ahead. update follows it only while followed.leader is this actor, so when another
	 * actor calls followActor on the same one, this follower stops.
	 */
	private Actor followed;
	/**
	 * Game frames spent on the current step.
	 */
	private int tick;
	/**
	 * -1, or the scene.partySprites index that init registers this actor under.
	 */
	private int partySlot;

	public Actor(Scene scene) {
		this.scene = scene;
		this.speed = 8;
		// A 16 x 16 box with the feet on its bottom row: x from -8 to 7, y from -15 to 0.
		this.hitBox = new int[] { -8, -15, 7, 0 };
		// Default culling box: 64 wide, from 64 above to 32 below the feet.
		this.bodyBox = new int[] { -32, -64, 32, 32 };
		this.partySlot = -1;
	}

	/**
	 * A standalone sprite reading its own sheet file (see SpriteSheet.load); a file that can't
	 * be read leaves it without a sheet, drawing nothing.
	 */
	public Actor(String path, int action, boolean loop) {
		// No scene: update, act and blocked all read scene, so a standalone actor is only animated
		// and drawn.
		this(null);
		try {
			this.sprite = SpriteSheet.load(path);
		}
		catch (IOException e) {
		}
		// Still null when the load failed.
		this.imageInfo = this.sprite;
		this.loop = loop;
		this.setAction(action, true);
	}

	/**
	 * Actor record in a level file, big-endian:
	 *   short group          index into scene.layers (the sheets from the level's long table)
	 *   short posX, short posY   world pixels (the actor's feet point)
	 *   short actionId
	 *   byte  spriteLayer    index into scene.byteData
	 *   int   flags          Scene's flag bits (0x20, 0x200, 0x400, 0x800, 0x10000, 0x20000 ...)
	 *   byte  attrs          bit0 visible, bit1 active, bit2 flipX (h-mirror), bit3 flipY
	 *                        (v-mirror), bit4 collidable (blocks other walkers), bit5 loop
	 *   byte  partySlot      -1, or k: the map sprite of party member k (scene.partySprites[k])
	 *   byte  paramCount, paramCount x short parameters   (at least 1)
	 */
	public void load(DataInputStream in, int index) throws IOException {
		this.layer = (short)index;
		this.group = in.readShort();
		this.posX = in.readShort();
		this.posY = in.readShort();
		this.actionId = in.readShort();
		// readByte is signed, so a layer index runs from 0 to 127.
		this.spriteLayer = in.readByte();
		this.flags = in.readInt();
		final int attrs = in.readByte();
		this.visible = (attrs & 0x1) != 0;
		this.active = (attrs & 0x2) != 0;
		this.flipX = (attrs & 0x4) != 0;
		this.flipY = (attrs & 0x8) != 0;
		this.collidable = (attrs & 0x10) != 0;
		this.loop = (attrs & 0x20) != 0;
		// Signed: 0xFF in the file reads as -1, meaning no slot.
		this.partySlot = in.readByte();
		// A count byte of 0x80 or more reads negative, and the allocation throws
		// NegativeArraySizeException.
		this.parameters = new int[in.readByte()];
		for (int i = 0; i < this.parameters.length; ++i) {
			this.parameters[i] = in.readShort();
		}
	}

	/**
	 * Runs once the sheet is assigned.
	 */
	public void init() {
		// Restarts the loaded action. Without a sheet, only the step state is reset.
		this.setAction(this.actionId, true);
		// Starting prev at the position makes an early restorePosition leave the actor where it
		// is.
		this.prevX = this.posX;
		this.prevY = this.posY;
		this.onScreen = true;
		if (this.partySlot >= 0) {
			// A later actor with the same slot takes the entry over.
			this.scene.partySprites[this.partySlot] = this;
		}
	}

	/**
	 * Starts the action at step 0 when restart is set or the action changes. The same action
	 * without restart keeps its step and tick and only refreshes frameData. A sheet action is a
	 * short array of (frame, duration) pairs.
	 */
	public void setAction(int action, boolean restart) {
		if (restart || action != this.actionId) {
			this.actionId = action;
			this.frameIndex = 0;
			this.tick = 0;
			this.animationEnded = false;
		}
		if (this.sprite != null) {
			// Throws if the action is beyond the sheet's actions; animate checks this before
			// calling.
			this.frameData = this.sprite.actions[this.actionId][this.frameIndex << 1];
		}
	}

	/**
	 * Shows the action as it is `frame` game frames after its start.
	 */
	public void playAction(int action, int frame) {
		this.setAction(action, true);
		// Example: with step durations 3 and 3, frame 4 leaves step 1 with one tick spent.
		for (int i = 0; i < frame; ++i) {
			this.advanceFrame();
		}
	}

	/**
	 * One game frame of animation. At the end of the action a looping actor that isn't flipped
	 * starts again; any other sets animationEnded and holds its last frame, hidden if flipped.
	 */
	public void advanceFrame() {
		if (this.sprite == null || this.animationEnded) {
			return;
		}
		final short[] steps = this.sprite.actions[this.actionId];
		// Example: durations {4, 2} show step 0 until the fourth call and step 1 for two more, six
		// calls in all, as totalDuration counts. A duration of 0 or 1 advances on every call.
		if (++this.tick >= steps[(this.frameIndex << 1) + 1]) {
			this.tick = 0;
			// steps.length >> 1 is the number of steps.
			if (++this.frameIndex >= steps.length >> 1) {
				if (this.loop && !this.flipped) {
					this.frameIndex = 0;
				}
				else {
					this.frameIndex = (steps.length >> 1) - 1;
					this.animationEnded = true;
					if (this.flipped) {
						this.visible = false;
					}
				}
			}
		}
		this.frameData = steps[this.frameIndex << 1];
	}

	/**
	 * Game frames the current action lasts.
	 */
	public int totalDuration() {
		int total = 0;
		if (this.sprite == null) {
			return total;
		}
		final short[] steps = this.sprite.actions[this.actionId];
		// Durations sit at the odd indices: pairs {f0, 4, f1, 2} give 6.
		for (int i = 1; i < steps.length; i += 2) {
			total += steps[i];
		}
		return total;
	}

	public void draw(int cameraX, int cameraY) {
		if (this.sprite != null) {
			this.sprite.drawFrame(this.posX - cameraX, this.posY - cameraY, this.flipX, this.flipY, this.frameData);
		}
	}

	/**
	 * Restarts the action at (x, y). show makes the actor visible and mirror mirrors it (flipX);
	 * false leaves either as it was, so a sprite hidden or mirrored elsewhere stays so.
	 * hideAtEnd is flipped.
	 */
	public void restore(int action, boolean show, boolean hideAtEnd, boolean loop, boolean mirror, int x, int y) {
		this.setAction(action, true);
		if (show) {
			this.visible = true;
		}
		if (mirror) {
			this.flipX = true;
		}
		this.flipped = hideAtEnd;
		this.loop = loop;
		this.posX = x;
		this.posY = y;
		this.anchorX = x;
		this.anchorY = y;
	}

	public void play(int action, boolean show, boolean hideAtEnd, boolean loop, boolean mirror, int x, int y) {
		this.restore(action, show, hideAtEnd, loop, mirror, x, y);
	}

	public Actor copy() {
		return this.duplicate(this);
	}

	/**
	 * The result is a copy of src; this actor is not changed.
	 */
	public Actor copyFrom(Actor src) {
		return this.duplicate(src);
	}

	/**
	 * A new actor like src with its own animation state, sharing src's sheet.
	 */
	public Actor duplicate(Actor src) {
		// Not copied: target, velocity, follow links and partySlot. The copy stands still, outside
		// any chain, and init never registers it as a party sprite.
		final Actor actor = new Actor(src.scene);
		actor.sprite = src.sprite;
		actor.imageInfo = src.imageInfo;
		actor.layer = src.layer;
		actor.group = src.group;
		actor.actionId = src.actionId;
		actor.frameIndex = src.frameIndex;
		actor.frameData = src.frameData;
		actor.frameCount = src.frameCount;
		actor.tick = src.tick;
		actor.spriteLayer = src.spriteLayer;
		actor.posX = src.posX;
		actor.posY = src.posY;
		actor.prevX = src.prevX;
		actor.prevY = src.prevY;
		actor.speed = src.speed;
		actor.anchorX = src.anchorX;
		actor.anchorY = src.anchorY;
		actor.visible = src.visible;
		actor.active = src.active;
		actor.onScreen = src.onScreen;
		actor.flags = src.flags;
		actor.direction = src.direction;
		actor.collidable = src.collidable;
		// Copied into the copy's own arrays, so changing one box leaves the other's alone.
		System.arraycopy(src.bodyBox, 0, actor.bodyBox, 0, 4);
		System.arraycopy(src.hitBox, 0, actor.hitBox, 0, 4);
		actor.flipX = src.flipX;
		actor.flipY = src.flipY;
		actor.flipped = src.flipped;
		actor.loop = src.loop;
		actor.animationEnded = src.animationEnded;
		if (src.parameters != null) {
			// Its own array for the same reason. A src without parameters leaves the copy's null.
			actor.parameters = new int[src.parameters.length];
			System.arraycopy(src.parameters, 0, actor.parameters, 0, src.parameters.length);
		}
		return actor;
	}

	/**
	 * Drops the references; the sheet stays with its owner (Scene.layers or the copies).
	 */
	public void release() {
		this.sprite = null;
		this.imageInfo = null;
		this.leader = null;
		this.followed = null;
	}

	/**
	 * Movement: a scripted walk (flag 0x400), the player's direction keys, or following.
	 */
	public void update() {
		if ((this.flags & 0x400) != 0x0) {
			// Ops 0x10/0x11: each axis steps by its velocity and stops on the target; the flag
			// clears on arrival, which releases waitSpriteFlag.
			this.prevX = this.posX;
			this.prevY = this.posY;
			if (this.posX != this.targetX) {
				this.posX += this.velocityX;
				// The test depends on the sign: a step that passes the target on either side snaps
				// to it.
				if (this.velocityX > 0 ? this.posX > this.targetX : this.posX < this.targetX) {
					this.posX = this.targetX;
				}
			}
			if (this.posY != this.targetY) {
				this.posY += this.velocityY;
				if (this.velocityY > 0 ? this.posY > this.targetY : this.posY < this.targetY) {
					this.posY = this.targetY;
				}
			}
			if (this.posX == this.targetX && this.posY == this.targetY) {
				this.flags &= ~0x400;
			}
			// On arrival both distances are 0, so animate turns the walk into the matching stand.
			this.animate(this.targetX - this.posX, this.targetY - this.posY);
		}
		else if (this == this.scene.playerSprite) {
			// Keys as Graphics.keyCodeToMask maps them: 1 up, 16 down, 64 left, 4 right.
			int dx = 0;
			int dy = 0;
			// Up wins over down, and left over right, when both are held. A diagonal moves the
			// full speed on both axes.
			if (Graphics.isKeyHeld(1)) {
				dy = -this.speed;
			}
			else if (Graphics.isKeyHeld(16)) {
				dy = this.speed;
			}
			if (Graphics.isKeyHeld(64)) {
				dx = -this.speed;
			}
			else if (Graphics.isKeyHeld(4)) {
				dx = this.speed;
			}
			this.velocityX = dx;
			this.velocityY = dy;
			this.prevX = this.posX;
			this.prevY = this.posY;
			// A pixel at a time and each axis on its own, so the player slides along walls. A step
			// is refused only from a free box into a blocked one, so a player placed inside a wall
			// or an actor can still walk out.
			final int sx = dx > 0 ? 1 : -1;
			for (int i = Math.abs(dx); i > 0 && (!this.blocked(this.posX + sx, this.posY) || this.blocked(this.posX, this.posY)); --i) {
				this.posX += sx;
			}
			final int sy = dy > 0 ? 1 : -1;
			for (int i = Math.abs(dy); i > 0 && (!this.blocked(this.posX, this.posY + sy) || this.blocked(this.posX, this.posY)); --i) {
				this.posY += sy;
			}
			// Animates the intended move, so pushing against a wall still plays the walk.
			this.animate(dx, dy);
		}
		else if (this.followed != null && this.followed.leader == this) {
			// Followers stay out of sight while the party flies; refreshParty brings them back.
			if (Actor.state == 2) {
				this.visible = false;
				return;
			}
			// Keeps within 16 px of the actor ahead on each axis, at its speed, through walls.
			final int dx = this.followed.posX - this.posX;
			final int dy = this.followed.posY - this.posY;
			// Example with speed 8: dx 30 gives 8, dx 20 gives 4, dx 10 gives 0.
			final int sx = dx > 16 ? Math.min(dx - 16, this.followed.speed) : (dx < -16 ? Math.max(dx + 16, -this.followed.speed) : 0);
			final int sy = dy > 16 ? Math.min(dy - 16, this.followed.speed) : (dy < -16 ? Math.max(dy + 16, -this.followed.speed) : 0);
			this.prevX = this.posX;
			this.prevY = this.posY;
			this.posX += sx;
			this.posY += sy;
			this.animate(sx, sy);
		}
	}

	/**
	 * Keeps onScreen, which Scene recomputes only around cutscenes; flag 0x800 actors keep theirs.
	 */
	public void act() {
		if ((this.flags & 0x800) == 0x0) {
			// Inclusive edges: a box just touching the view counts as on screen.
			this.onScreen = (this.posX + this.bodyBox[2] >= this.scene.cameraX && this.posX + this.bodyBox[0] <= this.scene.cameraX + this.scene.viewWidth && this.posY + this.bodyBox[3] >= this.scene.cameraY && this.posY + this.bodyBox[1] <= this.scene.cameraY + this.scene.viewHeight);
		}
	}

	/**
	 * Walks while moving by (dx, dy), facing the larger axis; a walker that stops stands facing
	 * the same way. Other actions (set by scripts) stay until the actor moves, and actions the
	 * sheet lacks are not set.
	 */
	private void animate(int dx, int dy) {
		int action;
		if (dx != 0 || dy != 0) {
			// Ties go to the horizontal axis. Example on the ground: (-8, 8) gives 4 + 2 = 6, walk
			// left; (0, 8) gives 4, walk down.
			action = this.direction + 4 + (Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? 3 : 2) : (dy > 0 ? 0 : 1));
		}
		else if (this.actionId >= this.direction + 4 && this.actionId < this.direction + 8) {
			action = this.actionId - 4;
		}
		else {
			return;
		}
		// The sheet is read without a null check, so an actor that moves needs one.
		if (action < this.sprite.actions.length) {
			this.setAction(action, false);
		}
	}

	/**
	 * Whether the player's hitBox at (x, y) hits a wall, the map edge or a collidable actor.
	 * Flying only keeps to the map.
	 */
	private boolean blocked(int x, int y) {
		final int left = x + this.hitBox[0];
		final int top = y + this.hitBox[1];
		final int right = x + this.hitBox[2];
		final int bottom = y + this.hitBox[3];
		// In flight, walls and actors are ignored. The last valid pixel is pixelWidth - 1.
		if (Actor.state == 2) {
			return left < 0 || top < 0 || right >= this.scene.pixelWidth || bottom >= this.scene.pixelHeight;
		}
		if (this.scene.tileMap != null && this.scene.tileMap.isBlocked(left, top, right, bottom)) {
			return true;
		}
		for (int i = 0; i < this.scene.spriteCount; ++i) {
			final Actor other = this.scene.sprites[i];
			// Overlap is inclusive on all sides and tested only against other visible collidable
			// actors.
			if (other != this && other.visible && other.collidable && other.posX + other.hitBox[0] <= right && left <= other.posX + other.hitBox[2] && other.posY + other.hitBox[1] <= bottom && top <= other.posY + other.hitBox[3]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Key 9: lands the flying player on free ground, or takes off when scene.checkSkillUnlock
	 * allows it.
	 */
	public void trySkill(boolean interactive) {
		if (Actor.state == 2) {
			// Landing checks only the tile walls under the hitBox, not actors.
			if (this.scene.tileMap != null && this.scene.tileMap.isBlocked(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.posX + this.hitBox[2], this.posY + this.hitBox[3])) {
				return;
			}
			Actor.state = 0;
			this.direction = 0;
			this.spriteLayer = Actor.groundLayer;
			this.speed = 8;
			// & 3 keeps the facing: flying walk up, 13, becomes stand up, 1.
			this.setAction(this.actionId & 0x3, true);
			this.scene.refreshParty();
		}
		else if (this.scene.checkSkillUnlock(interactive)) {
			Actor.state = 2;
			this.direction = 8;
			this.spriteLayer = Actor.flyingLayer;
			this.speed = 11;
			// Flying stand with the same facing, 8 to 11.
			this.setAction(8 + (this.actionId & 0x3), true);
		}
	}

	/**
	 * A tile with attribute 2 under the feet grounds the actor: its action set drops to 0. Scene
	 * lands a flying player after a cutscene when this returns true.
	 */
	public boolean applyTileEffect() {
		if (this.scene.tileMap != null && this.scene.tileMap.attributeAt(this.posX, this.posY) == 2) {
			// Only the action set changes; state, layer and speed are left for the caller.
			this.direction = 0;
			return true;
		}
		return false;
	}

	/**
	 * Makes this actor walk behind a; a.leader then names this actor, so the chain runs from the
	 * player backwards. A hidden follower (newly shown by refreshParty) starts on a.
	 */
	public void followActor(Actor a) {
		a.leader = this;
		this.followed = a;
		if (!this.visible) {
			this.posX = a.posX;
			this.posY = a.posY;
		}
	}

	/**
	 * Tile layer j lies above this actor's own: it is drawn again over the body box so it covers
	 * the actor. Scene calls this for type 2 layers and attackTarget for type 0 ones.
	 */
	public void damageInArea(int j) {
		this.scene.tileMap.drawArea(j, this.posX + this.bodyBox[0], this.posY + this.bodyBox[1], this.posX + this.bodyBox[2], this.posY + this.bodyBox[3]);
	}

	public void attackTarget(int j) {
		this.damageInArea(j);
	}

	public int getBoxLeft() {
		return this.bodyBox[0];
	}

	public int getBoxTop() {
		return this.bodyBox[1];
	}

	public int getBoxRight() {
		return this.bodyBox[2];
	}

	public int getBoxBottom() {
		return this.bodyBox[3];
	}

	/**
	 * Stops a walk in progress.
	 */
	public void resetState() {
		this.flags &= ~0x400;
		this.velocityX = 0;
		this.velocityY = 0;
	}

	/**
	 * Back to the position before the last move or teleport.
	 */
	public void restorePosition() {
		this.posX = this.prevX;
		this.posY = this.prevY;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setFlag(int mask, boolean on) {
		if (on) {
			this.flags |= mask;
		}
		else {
			this.flags &= ~mask;
		}
	}

	public boolean getFlag(int mask) {
		// True when any bit of mask is set.
		return (this.flags & mask) != 0x0;
	}

	public void setParameter(int i, int value) {
		// No bounds check: a missing or short parameters array throws.
		this.parameters[i] = value;
	}

	public int getParameter(int i) {
		return this.parameters[i];
	}

	/**
	 * Hover target test for flag 0x20000 actors: the first one still shown gets the hint.
	 */
	public boolean matchesCondition() {
		return this.visible;
	}
}
