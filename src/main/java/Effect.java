/*
 * Manages one spell or hit effect tied to a caster Unit as a small array of Particles. The
 * constructor picks the effect kind from the owner's spellType, takes that kind's sprite frames
 * from the shared frameCache and builds a kind-specific particle layout in setup. Each game tick,
 * update moves the particles, tests them against units or the player and applies damage, and marks
 * the effect finished once every particle has used up its life. Between ticks, render and
 * renderOverlay draw the live particles. They share tick and dir with update, and render also
 * changes both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effect {

	/**
	 * Facing codes 1..16 stored so that directions[i] == i + 1, so directions[owner.direction + k]
	 * yields facing direction + k + 1; e.g. direction 2 with +7 gives facing 10.
	 */
	byte[] directions = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	/**
	 * Cosine and sine in 24 steps, scaled by 1000; index t % 24 advances a quarter turn every 6
	 * steps (index 6 gives cos 0, sin 1000).
	 */
	int[] cosTable = new int[] { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 500, 707, 866, 966 };
	int[] sinTable = new int[] { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256 };
	static int[] frameWidths = new int[] { 14, 6, 13, 32, 18, 12, 20 };
	static int[] frameHeights = new int[] { 32, 18, 41, 33, 42, 12, 21 };
	/**
	 * Set once by update when no particle has life left; after that update, render and
	 * renderOverlay all do nothing.
	 */
	boolean finished;
	Unit owner;
	GameScreen canvas;
	/**
	 * Animation counter advanced by update and wrapped back to 0 by render at a kind-specific
	 * limit.
	 */
	int tick;
	Particle[] particles;
	Image[] frames;
	/**
	 * Facing used by render to choose the sprite rotation; kinds 5 and 7 overwrite it per particle
	 * while drawing.
	 */
	byte dir;
	int kind;
	/**
	 * One frame array per sprite kind 2..8, indexed by kind - 2; shared by all effects of the same
	 * kind.
	 */
	public static Image[][] frameCache = new Image[7][1];

	/**
	 * The effect kind comes from unit.spellType; id is not read, and startX/startY only position
	 * the kind -1 burst.
	 */
	public Effect(final byte id, final Unit unit, final GameScreen screen, final int startX, final int startY) {
		this.owner = unit;
		this.canvas = screen;
		this.finished = false;
		this.kind = this.owner.spellType;

		if (this.kind >= 2 && this.kind <= 8 && this.frames == null) {
			this.frames = frameCache[this.kind - 2];
		}

		setup(startX, startY);
	}

	/**
	 * Particle scattered around the owner: Java's % keeps the sign, so x lies within ±39 of
	 * owner.posX and y within -29..49 of posY - screenPosY, drifting sideways by -1, 0 or 1 and
	 * falling 5 per tick for 36 ticks.
	 */
	private Particle spawnRandom() {
		Particle part = new Particle();
		part.posX = this.owner.posX + GameCanvas.random.nextInt() % 40;
		part.posY = (this.owner.posY - this.owner.screenPosY) + GameCanvas.random.nextInt() % 40 + 10;
		part.velX = GameCanvas.random.nextInt() % 2;
		part.velY = 5;
		part.gravity = 0;
		part.life = 36;
		part.size = 0;
		return part;
	}

	/**
	 * Motionless particle at the owner that lives 72 ticks; for kind 5, render moves it onto an
	 * orbit each frame.
	 */
	private Particle spawnStatic() {
		Particle part = new Particle();
		part.posX = this.owner.posX;
		part.posY = this.owner.posY;
		part.velX = 0;
		part.velY = 0;
		part.gravity = 0;
		part.life = 72;
		part.size = 0;
		return part;
	}

	/**
	 * Turns a facing 1..16 into a velocity. Cardinals 1..4 move 8 on one axis and zero the offset
	 * along that axis, diagonals 5..8 move 5 on both axes, and 9..16 mix 3 and 7. Some facings
	 * mirror xOffset. A facing outside 1..16 leaves velocity 0 and the offsets as given. Each
	 * result lives 20 ticks.
	 */
	private Particle makeParticle(int facing, int xOffset, int yOffset) {
		int vx = 0;
		int vy = 0;
		Particle part = new Particle();

		switch (facing) {
		case 1:
			vy = 8;
			yOffset = 0;
			break;
		case 2:
			vx = -8;
			xOffset = 0;
			break;
		case 3:
			vy = -8;
			yOffset = 0;
			break;
		case 4:
			vx = 8;
			xOffset = 0;
			break;
		case 5:
			vx = -5;
			vy = -5;
			xOffset = -xOffset;
			break;
		case 6:
			vx = 5;
			vy = -5;
			break;
		case 7:
			vx = -5;
			vy = 5;
			break;
		case 8:
			vx = 5;
			vy = 5;
			xOffset = -xOffset;
			break;
		case 9:
			vx = -3;
			vy = 7;
			xOffset = -xOffset;
			break;
		case 10:
			vx = -7;
			vy = -3;
			break;
		case 11:
			vx = 3;
			vy = -7;
			xOffset = -xOffset;
			break;
		case 12:
			vx = 7;
			vy = 3;
			break;
		case 13:
			vx = -7;
			vy = 3;
			xOffset = -xOffset;
			break;
		case 14:
			vx = -3;
			vy = -7;
			break;
		case 15:
			vx = 7;
			vy = -3;
			xOffset = -xOffset;
			break;
		case 16:
			vx = 3;
			vy = 7;
			break;
		}

		part.posX = this.owner.posX + xOffset;
		part.posY = this.owner.posY + yOffset;
		part.velX = vx;
		part.velY = vy;
		part.gravity = 0;
		part.life = 20;
		part.size = 0;
		return part;
	}

	/**
	 * Builds the particle set for this kind; the count can depend on the owner's level tier.
	 */
	private void setup(int startX, int startY) {
		this.dir = this.owner.direction;

		// Kind -1 is a burst of ten sparks around the given start point rather than around the
		// owner.
		if (this.kind == -1) {
			this.particles = new Particle[10];

			for (int i = 0; i < 10; i++) {
				this.particles[i] = new Particle();
				this.particles[i].posX = startX + GameCanvas.random.nextInt() % 5;
				this.particles[i].posY = startY + (GameCanvas.random.nextInt() % 5);
				// Velocities are fixed-point with scale 200: values -1200..1200 in steps of 200,
				// which update turns into -6..6 pixels per tick.
				this.particles[i].velX = GameCanvas.random.nextInt() % 7 * 200;
				this.particles[i].velY = GameCanvas.random.nextInt() % 7 * 200;
				this.particles[i].gravity = 100;
				this.particles[i].life = 6;
				this.particles[i].size = Math.abs(GameCanvas.random.nextInt()) % 4;
			}

			return;
		}

		switch (this.kind) {
		case 2:
			this.particles = new Particle[1];
			// A single projectile 10 pixels off the owner along the non-travel axis; kind 8 builds
			// the same layout.
			this.particles[0] = makeParticle(this.dir, 0, 10);
			this.dir = owner.direction;
			break;
		case 3:
			// Three tiers of spread: up to level 5 one direction with two offsets, up to 15 a fan
			// of 3, above that a fan of 5.
			if (this.owner.level <= 5) {
				this.particles = new Particle[2];
				this.particles[0] = makeParticle(this.dir, -5, 0);
				this.particles[1] = makeParticle(this.dir, 2, 5);
			} else if (this.owner.level <= 15) {
				this.particles = new Particle[3];

				// Middle tier for facing 1 (straight down, vy 8): indexes 8, 0 and 15 give facings
				// 9, 1 and 16, i.e. (-3,7), (0,8) and (3,7), a three-way downward fan.
				if (this.owner.direction == 1) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 7], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 14], 0, 0);
				} else if (this.owner.direction <= 4) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 7], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 10], 0, 0);
				} else if (this.owner.direction <= 6) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 4], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 8], 0, 0);
				} else if (this.owner.direction == 7) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 1], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 5], 0, 0);
				} else if (this.owner.direction == 8) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 3], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 7], 0, 0);
				}
			} else {
				this.particles = new Particle[5];

				// Top tier adds two diagonals to the middle-tier fan; for facing 1, indexes 5 and
				// 6 add facings 7 and 8, i.e. (-5,5) and (5,5).
				if (this.owner.direction == 1) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 7], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 14], 0, 0);
					this.particles[3] = makeParticle(this.directions[this.owner.direction + 5], 0, 0);
					this.particles[4] = makeParticle(this.directions[this.owner.direction + 6], 0, 0);
				} else if (this.owner.direction <= 4) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 7], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 10], 0, 0);

					if (this.owner.direction == 2) {
						this.particles[3] = makeParticle(this.directions[this.owner.direction + 2], 0, 0);
						this.particles[4] = makeParticle(this.directions[this.owner.direction + 4], 0, 0);
					} else if (this.owner.direction == 3) {
						this.particles[3] = makeParticle(this.directions[this.owner.direction + 1], 0, 0);
						this.particles[4] = makeParticle(this.directions[this.owner.direction + 2], 0, 0);
					} else if (this.owner.direction == 4) {
						this.particles[3] = makeParticle(this.directions[this.owner.direction + 1], 0, 0);
						this.particles[4] = makeParticle(this.directions[this.owner.direction + 3], 0, 0);
					}
				} else if (this.owner.direction <= 6) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 4], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 8], 0, 0);
					this.particles[3] = makeParticle(this.directions[this.owner.direction - 4], 0, 0);
					this.particles[4] = makeParticle(this.directions[this.owner.direction - 3], 0, 0);
				} else if (this.owner.direction == 7) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 1], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 5], 0, 0);
					this.particles[3] = makeParticle(this.directions[this.owner.direction - 6], 0, 0);
					this.particles[4] = makeParticle(this.directions[this.owner.direction - 7], 0, 0);
				} else if (this.owner.direction == 8) {
					this.particles[0] = makeParticle(this.directions[this.owner.direction + 3], 0, 0);
					this.particles[1] = makeParticle(this.directions[this.owner.direction - 1], 0, 0);
					this.particles[2] = makeParticle(this.directions[this.owner.direction + 7], 0, 0);
					this.particles[3] = makeParticle(this.directions[this.owner.direction - 8], 0, 0);
					this.particles[4] = makeParticle(this.directions[this.owner.direction - 5], 0, 0);
				}
			}
			break;
		case 4:
			// More particles as level grows: 3 up to 7, 6 up to 20, else 9.
			if (this.owner.level <= 7) {
				this.particles = new Particle[3];

				for (int i = 0; i < 3; i++) {
					this.particles[i] = spawnRandom();
				}
			} else if (this.owner.level <= 20) {
				this.particles = new Particle[6];

				for (int i = 0; i < 6; i++) {
					this.particles[i] = spawnRandom();
				}
			} else {
				this.particles = new Particle[9];

				for (int i = 0; i < 9; i++) {
					this.particles[i] = spawnRandom();
				}
			}
			break;
		case 5:
			this.particles = new Particle[1];
			// A single particle, which render keeps in orbit around the owner.
			this.particles[0] = spawnStatic();
			break;
		case 6:
			this.particles = new Particle[2];
			// Two parallel shots 24 pixels apart; for facing 1 makeParticle zeroes yOffset, giving
			// owner x - 12 and x + 12 at the same y, while facing 5 mirrors x to give (12,12) and
			// (-12,-12).
			this.particles[0] = makeParticle(this.dir, -12, 12);
			this.particles[1] = makeParticle(this.dir, 12, -12);
			break;
		case 7:
			this.particles = new Particle[16];

			// One particle for each of the 16 facings, a full ring burst.
			for (int i = 0; i < this.particles.length; i++) {
				this.particles[i] = makeParticle(this.directions[i], 0, 0);
			}
			break;
		case 8:
			this.particles = new Particle[1];
			this.particles[0] = makeParticle(this.dir, 0, 10);
			this.dir = owner.direction;
			break;
		}
	}

	/**
	 * Advances the tick, moves each live particle and resolves hits. The effect is finished only
	 * when every slot holds a particle with life 0 or less. Null slots are never counted as dead,
	 * so an array holding a null never finishes.
	 */
	public final void update() {
		if (!this.finished) {
			this.tick++;
			int deadCount = 0;

			if (this.particles != null) {
				int count = this.particles.length;

				if (count > 0) {
					Unit target = null;

					outer: for (int index = 0; index < count; index++) {
						if (this.particles[index] != null) {
							if (this.particles[index].life > 0) {
								if (this.kind == -1) {
									// Integer division drops the fractional part of the
									// fixed-point velocity, so a velocity of 199 or less does not
									// move the spark.
									this.particles[index].posX += this.particles[index].velX / 200;
									this.particles[index].posY += this.particles[index].velY / 200;
									// Divisor falls in 1..19 (0 is mapped to 1), so gravity 100
									// adds between 5 and 100 to velY each tick; e.g. a divisor of
									// 4 adds 25.
									int rand = (Math.abs(GameCanvas.random.nextInt()) + 1) % 20;
									if (rand == 0) {
										rand = 1;
									}
									this.particles[index].velY += this.particles[index].gravity / rand;
									this.particles[index].life--;
								} else {
									this.particles[index].posX += this.particles[index].velX;
									this.particles[index].posY += this.particles[index].velY;
									this.particles[index].life--;

									// When variant is 1, the particles hit other sprites; for any
									// other variant they hit the player.
									if (this.owner.variant == 1) {
										int enemyCount = GameScreen.sprites.size();
										// The scan starts at index 1, so element 0 of sprites is
										// never tested here.
										for (int i = 1; i < enemyCount; i++) {
											target = (Unit) GameScreen.sprites.elementAt(i);
											// The hit point is the particle position plus half of
											// the first frame's size. A hit counts only while
											// gameState is 11 and the target is visible.
											if (this.canvas.isVisible(target) && GameScreen.gameState == 11 && target.containsPoint(this.particles[index].posX + this.frames[0].getWidth() / 2, this.particles[index].posY + this.frames[0].getHeight() / 2)) {
												// Damage lands only when a roll of 1 to 100 is at
												// most the player's hitRate.
												if (Math.abs(GameCanvas.random.nextInt() % 100) + 1 <= GameScreen.player.hitRate) {
													// Damage is the upgraded value for this kind plus a
													// tenth of the player's maxMp; e.g. maxMp 45 adds 4.
													target.hp = target.hp - (this.canvas.calcUpgradedValue(this.kind) + (GameScreen.player.maxMp / 10));
												}
												// Kind 5 loses 5 life per hit and can keep hitting;
												// every other kind dies on its first hit, even when
												// the roll misses.
												if (this.kind == 5) {
													this.particles[index].life -= 5;
												} else {
													this.particles[index].life = 0;
												}

												if (target.attack > 0) {
													target.showHealthBar();
												}

												if (target.hp <= 0) {
													this.canvas.dropLoot(target, target.unitId);
												}
												// A particle hits at most one target per tick; it
												// moves on to the next particle without scanning
												// further sprites.
												continue outer;
											}
										}
									} else if (GameScreen.player.containsPoint(this.particles[index].posX + this.frames[0].getWidth() / 2, this.particles[index].posY + this.frames[0].getHeight() / 2)) {
										// abs(random % 100) lies in 0..99, so the hit lands 81
										// times in 100; only a landed hit removes the particle.
										if (Math.abs(GameCanvas.random.nextInt() % 100) <= 80) {
											if (this.owner.spellType == 1) {
												GameScreen.player.hp -= this.owner.attack / 5;
											} else {
												GameScreen.player.hp -= this.owner.attack / 2;
											}
											this.particles[index].life = 0;
										}
										this.canvas.checkDeath();
										// This leaves the whole particle loop, so later particles
										// do not move this tick and deadCount cannot reach count,
										// which keeps the effect alive for at least one more tick.
										break;
									}
								}
							} else {
								deadCount++;
							}
						}
					}

					// Dropping frames and particles makes render and renderOverlay return at once
					// from here on.
					if (deadCount >= count) {
						this.finished = true;
						this.frames = null;
						this.particles = null;
					}
				}
			}
		}
	}

	/**
	 * Draws live particles offset by the camera; kind -1 is drawn as filled squares and kinds
	 * above 1 as sprite frames. Any exception, for instance a frame index past the array, is
	 * caught and that frame's drawing stops.
	 */
	public final void render(Graphics graphics, int cameraX, int cameraY) {
		if (this.particles != null && !this.finished) {
			try {
				int drawOffsetY = 0;
				int drawOffsetX = 0;
				int count = this.particles.length;
				for (int index = 0; index < count; index++) {
					if (this.particles[index] != null && this.particles[index].life > 0) {
						if (this.kind == -1) {
							// 16711680 is 0xFF0000, pure red; each spark is a 0..3 pixel square.
							graphics.setColor(16711680);
							graphics.fillRect(this.particles[index].posX + cameraX, this.particles[index].posY + cameraY, this.particles[index].size, this.particles[index].size);
						} else if (this.kind > 1) {
							// Kinds 7 and 5 take each particle's facing from its slot (index + 1);
							// kind 4 always uses facing 3, which gives rotation 0.
							if (this.kind == 7) {
								this.dir = this.directions[index];
							}

							if (this.kind == 5) {
								this.dir = this.directions[index];
							}

							if (this.kind == 4) {
								this.dir = 3;
							}

							int rotation = 0;
							int frame = 0;

							// Rotation repeats every four facings: 1→180, 2→90, 3→0, 4→270, and so
							// on up to 16.
							switch (this.dir) {
							case 1:
								rotation = 180;
								break;
							case 2:
								rotation = 90;
								break;
							case 3:
								rotation = 0;
								break;
							case 4:
								rotation = 270;
								break;
							case 5:
								rotation = 90;
								break;
							case 6:
								rotation = 0;
								break;
							case 7:
								rotation = 180;
								break;
							case 8:
								rotation = 270;
								break;
							case 9:
								rotation = 180;
								break;
							case 10:
								rotation = 90;
								break;
							case 11:
								rotation = 0;
								break;
							case 12:
								rotation = 270;
								break;
							case 13:
								rotation = 180;
								break;
							case 14:
								rotation = 90;
								break;
							case 15:
								rotation = 0;
								break;
							case 16:
								rotation = 270;
								break;
							}

							// tick wraps at frames.length and then alternates between the first
							// two frames of the rotation block.
							if (this.kind == 2) {
								if (this.tick >= this.frames.length) {
									this.tick = 0;
								}
								frame = this.tick % 2;
							} else if (this.kind == 8) {
								if (this.tick >= this.frames.length) {
									this.tick = 0;
								}
								frame = this.tick % 2;
							} else if (this.kind == 3) {
								if (this.tick >= this.frames.length) {
									this.tick = 0;
								}
								frame = this.tick % 3;
								drawOffsetX = 5;
								drawOffsetY = 5;
							} else if (this.kind == 4) {
								// Kind 4 wraps at 24 ticks and draws its own sprite here: frame 0
								// for 6 ticks, then frame 1 for 6 ticks.
								if (this.tick >= 24) {
									this.tick = 0;
								}
								frame = this.tick;
								if (this.tick % 12 < 6) {
									GameScreen.drawImage(graphics, this.frames[0], this.particles[index].posX + cameraX, this.particles[index].posY + cameraY);
								} else {
									GameScreen.drawImage(graphics, this.frames[1], this.particles[index].posX + cameraX, this.particles[index].posY + cameraY);
								}
							} else if (this.kind == 5) {
								// Orbit of radius 40 around the owner; e.g. tick 6 gives cos 0 and
								// sin 1000, placing the particle at (owner.posX, owner.posY + 40).
								// One circle takes 24 ticks, so the 72-tick wrap covers three
								// circles.
								if (this.tick >= 72) {
									this.tick = 0;
								}
								frame = this.tick % 4;
								this.particles[index].posX = this.owner.posX + 40 * this.cosTable[this.tick % 24] / 1000;
								this.particles[index].posY = this.owner.posY + 40 * this.sinTable[this.tick % 24] / 1000;
							} else if (this.kind == 7) {
								if (this.tick >= this.frames.length) {
									this.tick = 0;
								}
								drawOffsetX = 5;
								drawOffsetY = 10;
								if (this.directions[index] <= 16) {
									frame = this.tick % 2;
								}
							} else if (this.kind == 6) {
								if (this.tick >= this.frames.length) {
									this.tick = 0;
								}
								frame = this.tick % 2;
							}

							// The frame array holds four equal blocks, one per rotation 0, 90, 180
							// and 270; e.g. 8 frames, rotation 180 and tick 3 give 3 % 2 + 2 * 2 =
							// 5.
							switch (rotation) {
							case 90:
								frame += this.frames.length / 4;
								break;
							case 180:
								frame += (this.frames.length / 4) * 2;
								break;
							case 270:
								frame += (this.frames.length / 4) * 3;
								break;
							}

							// Kind 4 has already drawn its frame above.
							if (this.kind != 4) {
								GameScreen.drawImage(graphics, this.frames[frame], this.particles[index].posX + cameraX + drawOffsetX, this.particles[index].posY + cameraY + drawOffsetY);
							}
						}
					}
				}
			} catch (Exception e) {
				// drawing errors are ignored
			}
		}
	}

	/**
	 * Draws a second layer for each live particle of kinds 2..8 except 4, copying from the shared
	 * map buffer 20 pixels below the particle. It uses buffer index 2 for kind 6 and 1 for the
	 * other kinds, with a mode taken from overlayModes at the kind.
	 */
	public final void renderOverlay(Graphics graphics, int cameraX, int cameraY) {
		if (this.particles != null && !this.finished) {
			if (this.kind >= 2 && this.kind <= 8) {
				if (this.kind != 4) {
					int bufferIndex = 1;
					int count = this.particles.length;
					for (int index = 0; index < count; index++) {
						if (this.particles[index] != null && this.particles[index].life > 0) {
							if (this.kind == 6) {
								bufferIndex = 2;
							}
							GameMidlet.canvas.drawWithCamera(graphics, GameScreen.mapBuffer, null, this.particles[index].posX + cameraX, this.particles[index].posY + cameraY + 20, GameScreen.overlayModes[this.kind], bufferIndex, GameCanvas.fullScreen);
						}
					}
				}
			}
		}
	}
}
