/*
 * Manages one pooled animated sprite that moves each frame and may deal damage on contact.
 * configure sets its sprite, timing and straight-line step, and setMode or setTarget then picks
 * its behaviour. Each frame ProjectilePool calls move and animate, then advance, which counts down
 * duration, checks hits and returns false when the object should be recycled. reset marks the
 * object free by clearing source. kind decides drawing and hit rules: kind 6 draws from
 * AppSession.effects, kind 3 spawns an Inventory item just before it expires, kind 5 hits team 2
 * fighters, and kinds 0 and 6 never hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile
{
	public final void configure(Actor source, int spriteIndex, int hitSequence,
			int speed, int angle, int posX, int posY, int duration, int width)
	{
		this.source = source;
		this.spriteIndex = spriteIndex;
		this.hitSequence = hitSequence;
		this.speed = speed;
		this.angle = angle;
		// trigonometric values are fixed-point, scaled by 1024
		stepX = speed * RandomUtil.cos(angle) >> 10;
		stepY = speed *  RandomUtil.sin(angle) >> 10;
		this.posX = posX;
		this.posY = posY;
		this.duration = duration;
		this.width = width;
		frameIndex = 0;
		frameTimer = 0;
	}
	
	public final void setTarget(int skillIndex, int power, int spawnValue)
	{
		// spawnValue is read only by kind 3 when it spawns the Inventory item.
		this.skillIndex = skillIndex;
		this.power = power;
		this.spawnValue = spawnValue;
	}
	
	public final void setMode(int kind, int variant, int moveType, int skillIndex, int power)
	{
		this.kind = (byte) kind;
		this.variant = (byte) variant;
		this.moveType = (byte) moveType;
		this.skillIndex = skillIndex;
		this.power = power;
	}

	public final void render(Graphics g)
	{
		switch (kind)
		{
			case 6:
				AppSession.effects.drawFrame(g, spriteIndex, frameIndex, posX, posY);
				return;
			default:
				source.drawFrame(g, spriteIndex, frameIndex, posX, posY);
				return;
		}
	}

	public final boolean advance()
	{
		// A negative duration is never decremented, so the object lives until a hit ends it. A
		// duration of 1 reaches 0 on this call and ends at once.
		if (duration > 0)
		{
			duration--;
		}
		if (duration == 0)
		{
			return false;
		}
		switch (kind)
		{
			case 0:
			case 6:
				break;
			case 3:
				// After the decrement, duration 1 means this is the last live frame. The drop
				// marker created here uses moveType 3 to stay on Inventory.spawned.
				if (duration == 1)
				{
					Inventory.clear();
					Inventory.spawn(skillIndex, power, spawnValue);
					Projectile projectile = ProjectilePool.getInstance().acquire();
					projectile.configure(GameMenu.dropSprites, 0, -1, 0, 0, 0, 0, GameMenu.dropSprites.sequenceDuration(0), 0);
					projectile.target = Inventory.spawned;
					projectile.setMode(0, -1, 3, 0, 0);
				}
				break;
			case 5:
				for (int i = 0; i < GameState.fighterCount; i++)
				{
					if (((Fighter) GameState.fighters[i]).team != 2)
					{
						continue;
					}
					if (hitsTarget((Fighter) GameState.fighters[i]))
					{
						return false;
					}
				}
				break;
			default:
				for (short i = 0; i < GameState.fighterCount; i++)
				{
					// The hostility check casts source to Fighter, so kinds that reach this branch
					// need a Fighter source.
					if (!Fighter.isHostile(((Fighter) source).team, ((Fighter) GameState.fighters[i]).team))
					{
						continue;
					}
					if (hitsTarget((Fighter) GameState.fighters[i]))
					{
						return false;
					}
				}
		}
		return true;
	}

	public final void move()
	{
		switch (moveType)
		{
			case 1:
			case 2:
			case 3:
				switch (target.type)
				{
					case 6:
					case 7:
					case 8:
					case 10:
						// When a targeted fighter has no hp left, duration becomes 0, and the next
						// advance returns false.
						if (((Fighter) target).hp <= 0)
						{
							duration = 0;
						}
						break;
					default:
				}
				break;
			default:
		}
		switch (moveType)
		{
			case 1:
				// moveType 1 homes in on the target at constant speed by recomputing the angle
				// each frame.
				angle = RandomUtil.angle(target.x - posX, target.y - posY);
				stepX = (speed * RandomUtil.cos(angle)) >> 10;
				stepY = (speed * RandomUtil.sin(angle)) >> 10;
				break;
			case 2:
				// moveType 2 splits the remaining distance over the remaining frames. For example,
				// 60 pixels with duration 5 gives a step of 60 / 6 = 10.
				stepX = (target.x - posX) / (duration + 1);
				stepY = (target.y - posY) / (duration + 1);
				break;
			case 3:
				// moveType 3 snaps onto the target each frame, one pixel below its y.
				stepX = (target.x - posX);
				stepY = (target.y + 1 - posY);
				break;
			default:
				break;
		}
		posX += stepX;
		posY += stepY;
	}

	private boolean hitsTarget(Fighter targetFighter)
	{
		if (targetFighter.isAlive())
		{
			// overlap of the target's body box with the current frame's box
			if (targetFighter.bodyBound(4) + targetFighter.y < source.frameBox(spriteIndex, frameIndex, 1) + posY &&
					targetFighter.bodyBound(5) + targetFighter.y > source.frameBox(spriteIndex, frameIndex, 0) + posY &&
					targetFighter.bodyBound(6) + targetFighter.x < source.frameBox(spriteIndex, frameIndex, 3) + posX &&
					targetFighter.bodyBound(7) + targetFighter.x > source.frameBox(spriteIndex, frameIndex, 2) + posX)
			{
				switch (kind)
				{
					case 1:
					case 2:
					case 4:
						// Kind 4 deals damage only on ticks where frameTimer is odd, so it hits on
						// alternate frames. When it does hit, it falls through to the damage code.
						if (kind == 4 && (frameTimer & 1) != 1)
						{
							return false;
						}
					case 5:
						int attack = ((Fighter) source).getStat((byte) 7);
						// For example, attack 50, defence 50 and power 120 give (2500 / 100) * 120
						// / 100 = 30. With variant > 0 and a resist stat of 50, this becomes 30 *
						// 150 / 200 = 22.
						int damage = ((attack * attack) / (attack + targetFighter.getStat((byte) 8))) * power / 100;
						if (variant > 0)
						{
							damage = damage * (200 - targetFighter.getStat((byte) (variant + 13 - 3))) / 200;
						}
						if (skillIndex >= 0)
						{
							// skillEffects row: [0] is the percent chance, [1] is passed to
							// addStatus as its last argument, [2] is the effect count, and pairs
							// of type and value start at [3]. Type 3 values are a percentage of
							// the damage.
							if (RandomUtil.nextInt(0, 99) < AppSession.skillEffects[skillIndex][0])
							{
								for (int i = 0; i < AppSession.skillEffects[skillIndex][2]; i++)
								{
									switch (AppSession.skillEffects[skillIndex][3 + (i << 1)])
									{
										case 3:
											targetFighter.addStatus(AppSession.skillEffects[skillIndex][3 + (i << 1)], AppSession.skillEffects[skillIndex][4 + (i << 1)] * damage / 100, AppSession.skillEffects[skillIndex][1]);
											break;
										default:
											targetFighter.addStatus(AppSession.skillEffects[skillIndex][3 + (i << 1)], AppSession.skillEffects[skillIndex][4 + (i << 1)], AppSession.skillEffects[skillIndex][1]);
									}
								}
							}
						}
						GameState.getInstance().addPopup(8, targetFighter.team == 1 ? 2 : 0, damage, targetFighter.x, targetFighter.y - 50, 0, -2);
						targetFighter.addHp(-damage);
						// The follow-up animation stays on the hit fighter for frame count times
						// frameDelay ticks.
						if (hitSequence != -1)
						{
							Projectile projectile = ProjectilePool.getInstance().acquire();
							switch (source.type)
							{
								case 6:
									projectile.configure(source, hitSequence, -1, 0, 0, 0, 0, ((FrameSet) source).frames[hitSequence].length * source.frameDelay, 0);
									break;
								default:
									projectile.configure(source, hitSequence, -1, 0, 0, 0, 0, source.sequences[hitSequence].length * source.frameDelay, 0);
							}
							projectile.setMode(0, -1, 3, 0, 0);
							projectile.target = targetFighter;
						}
				}
				// Kind 4 keeps going after a hit, so it can strike again. Every other kind that
				// overlaps ends here.
				switch (kind)
				{
					case 4:
						return false;
					default:
						return true;
				}
			}
		}
		return false;
	}

	public final void animate()
	{
		frameTimer++;
		switch (kind)
		{
			case 6:
				if (frameIndex >= AppSession.effects.sequences[spriteIndex].length)
				{
					frameTimer = 2;
				}
				break;
			default:
				// An index past the end forces an immediate step, which wraps it to 0.
				if (frameIndex >= source.frameCount(spriteIndex))
				{
					frameTimer = 2;
				}
		}
		// The frame advances once every 2 ticks.
		if (frameTimer >= 2)
		{
			frameTimer = 0;
			switch (kind)
			{
				case 6:
					frameIndex++;
					frameIndex = frameIndex >= AppSession.effects.sequences[spriteIndex].length ? 0 : frameIndex;
					break;
				default:
					frameIndex++;
					frameIndex = frameIndex >= source.frameCount(spriteIndex) ? 0 : frameIndex;
					break;
			}
		}
	}
	
	public final void reset()
	{
		duration = 0;
		frameIndex = 0;
		frameTimer = 0;
		// A null source is what ProjectilePool.acquire treats as a free slot.
		source = null;
		target = null;
	}

	private int posX;
	public int posY;
	private byte kind = 0;
	private byte variant;
	private byte moveType = 0;
	private int skillIndex;
	private int power;
	private int spawnValue;
	private int duration;
	private int spriteIndex;
	private int hitSequence;
	private int frameIndex;
	private byte frameTimer = 0;
	/**
	 * width is added to posY as the depth key when the pool sorts projectiles.
	 */
	public int width = 0;
	public Actor source;
	public Actor target;
	private int stepX;
	private int stepY;
	private int speed;
	private int angle;
}
