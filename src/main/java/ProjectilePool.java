/**
 * Keeps a growable singleton pool of Projectile objects. The first activeCount entries of
 * activeIndices name the live ones in draw order. acquire grows both arrays by 5 when full and
 * returns the first slot that is null or has no source, so the caller must set source via
 * configure at once, or the slot can be handed out again. Each frame updateAll moves and animates
 * live projectiles. removeFinished resets those whose advance returns false, shifts the indices
 * down, and on odd frames reorders them by posY + width with an insertion pass. spawnEffect sets
 * duration to frame count times frameDelay.
 */
public final class ProjectilePool
{
	public Projectile[] pool = new Projectile[10];
	public short[] activeIndices = new short[10];
	public int activeCount = 0;

	public static ProjectilePool getInstance()
	{
		if (instance == null)
		{
			instance = new ProjectilePool();
		}
		return instance;
	}
	
	private ProjectilePool()
	{
	}

	public final void resetAll()
	{
		for (int i = 0; i < pool.length; i++)
		{
			if (pool[i] != null)
			{
				pool[i].reset();
			}
		}
		activeCount = 0;
	}
	
	public final Projectile acquire()
	{
		if (activeCount >= pool.length)
		{
			Projectile[] poolNew = new Projectile[pool.length + 5];
			short[] activeIndicesNew = new short[pool.length + 5];
			System.arraycopy(pool, 0, poolNew, 0, pool.length);
			System.arraycopy(activeIndices, 0, activeIndicesNew, 0, activeIndices.length);
			pool = poolNew;
			activeIndices = activeIndicesNew;
		}
		// a slot is free when it was never used or its projectile has no source
		for (short j = 0; j < pool.length; j++)
		{
			if (pool[j] == null || pool[j].source == null)
			{
				if (pool[j] == null)
				{
					pool[j] = new Projectile();
				}
				activeIndices[activeCount] = j;
				activeCount++;
				return pool[j];
			}
		}
		return null;
	}
	
	public final void updateAll()
	{
		for (int i = 0; i < activeCount; i++)
		{
			pool[activeIndices[i]].move();
			pool[activeIndices[i]].animate();
		}
	}
	
	public final void removeFinished()
	{
		for (int i = 0; i < activeCount; i++)
		{
			if (!pool[activeIndices[i]].advance())
			{
				pool[activeIndices[i]].reset();
				for (int j = i; j < activeCount - 1; j++)
				{
					activeIndices[j] = activeIndices[j + 1];
				}
				i--;
				activeCount--;
			}
		}
		// every other frame, insertion-sort the active projectiles by depth (posY + width)
		if ((GameView.frameCount & 1) != 0)
		{
			int swaps = 0;
			for (short j = 0; j < activeCount - 1; j++)
			{
					if (pool[activeIndices[j]].posY + pool[activeIndices[j]].width > pool[activeIndices[j+1]].posY + pool[activeIndices[j+1]].width)
					{
						short last = activeIndices[j+1];
						for (short k = j; k >= 0; k--)
						{
							if (pool[last].posY + pool[last].width < pool[activeIndices[k]].posY + pool[activeIndices[k]].width)
							{
								if (k == 0)
								{
									for (int l = j+1; l > k; l--)
									{
										activeIndices[l] = activeIndices[l-1];
									}
									activeIndices[k] = last;
								}
								continue;
							}
								for (int l = j+1; l > k+1; l--)
								{
									activeIndices[l] = activeIndices[l-1];
								}
								activeIndices[k+1] = last;
								break;
						}
					}
			}
		}
	}

	public final void spawnEffect(Actor source, int spriteIndex)
	{
		spawnEffectWithDuration(source, spriteIndex, AppSession.effects.sequences[spriteIndex].length * AppSession.effects.frameDelay);
	}

	public final void spawnEffectWithDuration(Actor source, int spriteIndex, int duration)
	{
		Projectile projectile = acquire();
			projectile.configure(AppSession.effects, spriteIndex, -1, 0, 0, 0, 0, duration, 0);
			projectile.setMode(6, -1, 3, 0, 0);
			projectile.target = source;
	}
	
	private static ProjectilePool instance;
}
