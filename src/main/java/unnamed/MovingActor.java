/*
 * Abstract sprite base that adds 16.16 fixed-point movement and one-shot actions to Sprite:
 * stepping by a direction bit mask, wandering with damped random velocity, travelling to random
 * points on a circle, per-frame hit checks and projectile launches. The hit and launch methods
 * compare the current animation frame or index with animState and store it after acting, so each
 * fires at most once per frame until initState clears it. limitVelocity normalises the wander
 * velocity that wander and randomizeVelocity share. Subclasses supply getType and may override the
 * empty hooks and the boolean defaults.
 */
package unnamed;

public abstract class MovingActor extends Sprite
{
	/**
	 * Frame or animation index at which the last hit or launch fired; -1, set by initState, means
	 * none.
	 */
	public byte animState;
	private int originX;
	private int originY;
	private int targetX;
	private int targetY;
	private int moveSpeed;
	public int velocityX;
	public int velocityY;
	/**
	 * 10.0 and 20.0 in the 16.16 format used here, where 65536 is 1.0.
	 */
	public int maxVelocity = 655360;
	public short frameTimer;
	public int damping = 1310720;
	public short frameInterval = 100;

	public MovingActor()
	{
	}

	public MovingActor(int pX, int pZ)
	{
		super(pX, pZ);
	}

	/**
	 * Bits 1 and 2 are -X and +X, 4 and 8 are -Z and +Z; combined masks and the codes 16 to 128
	 * are diagonals, scaled so their speed matches a straight move. The speed becomes a
	 * per-millisecond 16.16 rate, e.g. 100 gives 6553600 / 1000 = 6553. An unknown mask moves by
	 * zero but still turns the animation.
	 */
	public final void moveInDirection(LevelScene pMap, int pSpeedPerSec, int pDirectionMask, int pMagnitude)
	{
		int velocityPerFrame = (pSpeedPerSec << 16) / 1000; 
		int deltaX = 0;
		int deltaZ = 0;
		// 46340 is about 1/sqrt(2) in 16.16 fixed point
		switch (pDirectionMask)
		{
		case 2:
			deltaX = pMagnitude;
			break;

		case 1:
			deltaX = -pMagnitude;
			break;

		case 8:
			deltaZ = pMagnitude;
			break;

		case 4:
			deltaZ = -pMagnitude;
			break;

		case 10:
		case 32:
			deltaZ = deltaX = MathUtil.mulFixed(pMagnitude, 46340); 
			break;

		case 5:
		case 64:
			deltaZ = deltaX = -MathUtil.mulFixed(pMagnitude, 46340); 
			break;

		case 6:
		case 128:
			deltaZ = -(deltaX = MathUtil.mulFixed(pMagnitude, 46340)); 
			break;

		case 9:
		case 16:
			deltaZ = -(deltaX = -MathUtil.mulFixed(pMagnitude, 46340)); 
			break;
		}

		int frameX = MathUtil.mulFixed(deltaX, velocityPerFrame);
		int frameZ = MathUtil.mulFixed(deltaZ, velocityPerFrame);

		moveWithCollision(pMap, frameX, frameZ);
		turnAnimation(frameX);
	}

	/**
	 * Clearing animState and flag 16384 lets checkCollisions fire again.
	 */
	public final void initState(int pState)
	{
		animState = (byte) -1;
		clearFlag(16384);
		setState(pState);
	}

	/**
	 * Runs once per animation frame and, except for kind 0, only until flag 16384 is set. The box
	 * comes from the current frame's area, falling back to pAnim's frame clamped to its last one,
	 * and is mirrored in X when facing right. Each overlapped sprite in its idle state spawns an
	 * effect (94 when canCollide refuses, 93 otherwise) unless the state is 114.
	 */
	public void checkCollisions(LevelScene pMap, int pHitType, int pAnim, int pLayerMask)
	{
		if ((kind == 0) || (!hasFlag(16384)))
		{
			Anchor spr = animator;

			byte id = (byte) spr.getFrame();

			if (animState != id)
			{
				boolean ok = false;

				int[] bounds = Sprite.scratchBoundsA;
				int[] colBox = Sprite.scratchBoundsB;

				if (!(ok = SpriteData.getArea(bounds, spr.element, spr.getFrame(), 0)))
				{
					if (pAnim >= 0)
					{
						int seq = spr.getFrame();

						seq = Math.min(seq, SpriteData.getFrameCount(pAnim) - 1);

						ok = SpriteData.getArea(bounds, pAnim, seq, 0);
					}

				}

				if (ok)
				{
					if (isFacingRight())
					{
						colBox[0] = (posX + (-bounds[0] - bounds[2] << 16));
						colBox[1] = (posX + (-bounds[0] << 16));
					}
					else
					{
						colBox[0] = (posX + (bounds[0] << 16));
						colBox[1] = (posX + (bounds[0] + bounds[2] << 16));
					}

					if (AttackInfo.isPressed(pHitType))
					{
						colBox[2] = (posZ + Collision.toFixedOffset(bounds[1] << 16));
						colBox[3] = (colBox[2] + Collision.toFixedOffset(bounds[3] << 16));
					}
					else
					{
						colBox[2] = (posZ + topOffset);
						colBox[3] = (colBox[2] + height);
					}

					int cnt;
					if ((cnt = pMap.collectOverlaps(colBox, pLayerMask, true, false)) > 0)
					{
						Sprite[] objs = pMap.overlapped;
						int[] offs = pMap.overlapWidths;
						for (int i = 0; i < cnt; i++)
						{
							if (objs[i].isIdleState(pHitType))
							{
								boolean flag = !objs[i].canCollide(this, pHitType);

								if (state != 114)
								{
									boolean otherOnRight = objs[i].posX >= posX;

									// X sits half the overlap width inside the near edge; Y is
									// minus the box's mid-height, (bounds[1] + bounds[3] / 2) in
									// 16.16; Z is one above the nearer of the two sprites.
									Sprite obj = pMap.spawnObject(otherOnRight ? colBox[1] - (offs[i] >> 1)
											: colBox[0] + (offs[i] >> 1), -((bounds[1] << 16)
											+ (bounds[3] << 15)), Math.max(posZ, objs[i].posZ) + 1, subtype, 94, false);

									if (flag)
									{
										obj.startAnim(94, false);
									}
									else
									{
										obj.startAnim(93, false);
									}
								}

								animState = id;

								setFlag(16384);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Fires along the facing direction from the point of frame box 1; a null projectile returns
	 * false without marking the index.
	 */
	public final boolean tryApproach(Projectile pProjectile, int pSpeed, int pVelY, int pVelZ, int pLayer, int pMask)
	{
		int seq = getAnimIndex();

		if (seq != animState)
		{
			int[] bounds = Sprite.scratchBoundsA;

			if (checkFrameBoxDefault(bounds, 1))
			{
				if (pProjectile != null)
				{
					pProjectile.prepare(pLayer, pMask);

					pProjectile.readPosition(bounds);

					pProjectile.setVelocity(applyFacing(pSpeed), pVelY, pVelZ, this);

					animState = getAnimIndex();

					return true;
				}
			}

		}

		return false;
	}

	/**
	 * When the target lies on the side given by the facing test, the offset is scaled by pSpeed /
	 * distance so the speed is pSpeed, e.g. offset (3.0, 4.0) and speed 10.0 give (6.0, 8.0);
	 * otherwise, or at zero distance, it fires straight along the facing. pProjectile must not be
	 * null.
	 */
	public final boolean tryFlee(Projectile pProjectile, int pTargetX, int pTargetZ, int pSpeed, int pLayer, int pMask)
	{
		int seq = getAnimIndex();
		if (seq != animState)
		{
			int[] bounds = Sprite.scratchBoundsA;

			if (checkFrameBoxDefault(bounds, 1))
			{
				int distX = pTargetX - bounds[0];
				if (((distX < 0) && (isFacingRight())) || ((distX > 0) && (!isFacingRight())))
				{
					int distZ = pTargetZ - bounds[2];
					int dist = MathUtil.hypot(distX, distZ);
					if (dist > 0)
					{
						int dirScale = MathUtil.divFixed(pSpeed, dist);

						pProjectile.prepare(pLayer, pMask);

						pProjectile.readPosition(bounds);

						pProjectile.setVelocity(MathUtil.mulFixed(distX, dirScale), 0,
								MathUtil.mulFixed(distZ, dirScale), this);
						animState = getAnimIndex();

						return true;
					}
				}

				pProjectile.prepare(pLayer, pMask);

				pProjectile.readPosition(bounds);

				pProjectile.setVelocity(applyFacing(pSpeed), 0, 0, this);

				animState = getAnimIndex();

				return true;
			}

		}

		return false;
	}

	public final boolean tryApproachTimed(Projectile pProjectile, int pTargetX, int pTargetZ, int pTime,
			int pGravity, int pLayer, int pMask)
	{
		return tryApproachScaled(pProjectile, pTargetX, pTargetZ, pTime, pGravity, pLayer, pMask, 1);
	}

	public final boolean tryApproachScaled(Projectile pProjectile, int pTargetX, int pTargetZ, int pTime, int pGravity,
			int pLayer, int pMask, int pMode)
	{
		if (getAnimIndex() != animState)
		{
			int[] bounds = Sprite.scratchBoundsA;

			if (checkFrameBoxDefault(bounds, 1))
			{
				pProjectile.setPosition(bounds[0], bounds[1], bounds[2]);

				return moveTowardTarget(pProjectile, pTargetX, pTargetZ, pTime, pGravity, pLayer, pMask, pMode);
			}
		}

		return false;
	}

	/**
	 * vY is chosen so Y returns to 0 after pTime under pGravity: vY = (-y0 - g·t²/2) / t. vH and
	 * vZ are the average speeds to reach the target in pTime. When pMode is non-zero and vH agrees
	 * with the facing test, mode 1 fires with -vH and no Z and other modes return false; otherwise
	 * the full aimed velocity is used.
	 */
	public final boolean moveTowardTarget(Projectile pProjectile, int pTargetX, int pTargetZ, int pTime, int pGravity,
			int pLayer, int pMask, int pMode)
	{
		int vH = pTargetX;

		int vY = MathUtil.divFixed(-pProjectile.posY - (MathUtil.mulFixed(pGravity, MathUtil.mulFixed(pTime, pTime)) >> 1), pTime);

		vH = MathUtil.divFixed(vH - pProjectile.posX, pTime);
		int vZ = MathUtil.divFixed(pTargetZ - pProjectile.posZ, pTime);

		if (((pMode != 0)
				&& ((vH >= 0) || (!isFacingRight()))
				&& ((vH <= 0) || (isFacingRight()))))
		{
			if (pMode == 1)
			{

				pProjectile.prepare(pLayer, pMask);

				pProjectile.setVelocity(-vH, vY, 0, this);

				animState = getAnimIndex();
				return true;
			}

		}
		else
		{

			pProjectile.prepare(pLayer, pMask);

			pProjectile.setVelocity(vH, vY, vZ, this);

			animState = getAnimIndex();
			return true;
		}

		return false;
	}

	/**
	 * After the animation ends while frozen, flag 262144 is set once; reset clears it.
	 */
	public void tick(LevelScene pMap, int pFrameTime)
	{
		super.tick(pMap, pFrameTime);

		if (isFrozen())
		{
			if (!hasFlag(262144))
			{
				if (!isPlayingAnim())
				{
					setFlag(262144);
				}
			}
		}
	}

	/**
	 * dx and dz run from pOther to this actor. Within pMinDist the result always holds one X bit
	 * (1 when dx <= 0, else 2) and one Z bit (4 or 8); farther away it is 0.
	 */
	public final int getRegionOfActor(Character pOther, int pMinDist)
	{
		int region = 0;
		int dx = posX - pOther.posX;
		int dz = posZ - pOther.posZ;

		if (MathUtil.hypot(dx, dz) < pMinDist)
		{
			region = dx <= 0 ? 1 : dx > 0 ? 2 : 0;

			region |= (dz <= 0 ? 4 : dz > 0 ? 8 : 0);
		}

		return region;
	}

	public void onHit(int pX, int pY, int pZ, boolean pFromRight)
	{
	}

	/**
	 * Bit 1 when -pRight < dx < 0 or dx > pTop, bit 2 when 0 < dx < pRight or dx < -pTop; Z uses
	 * pMinLeft and pMinRight the same way with bits 4 and 8.
	 */
	public final int getRegionOfRect(int pLeft, int pBottom, int pRight, int pTop, int pMinLeft, int pMinRight)
	{
		int dx = posX - pLeft;
		int dz = posZ - pBottom;

		int dir = 0;

		dir = ((dx < 0) && (dx > -pRight)) || (dx > pTop) ? 1
				: ((dx > 0) && (dx < pRight)) || (dx < -pTop) ? 2 : 0;

		dir |= (((dz < 0) && (dz > -pMinLeft)) || (dz > pMinRight) ? 4
				: ((dz > 0) && (dz < pMinLeft)) || (dz < -pMinRight) ? 8 : 0);

		return dir;
	}

	public final int getDirectionTo(Sprite pOther, int pMinDx, int pMinDz)
	{
		return getRegion(pOther.posX, pOther.posZ, pMinDx, pMinDz);
	}

	/**
	 * Uses the same bits as moveInDirection, from this actor toward the point, with a dead zone,
	 * e.g. pMinDx 10 gives 2 for dx 15 and 0 for dx -5.
	 */
	public final int getRegion(int pX, int pZ, int pMinDx, int pMinDz)
	{
		int dx = pX - posX;
		int dz = pZ - posZ;

		int region = 0;

		region = dx < -pMinDx ? 1 : dx > pMinDx ? 2 : 0; 
		region |= (dz < -pMinDz ? 4 : dz > pMinDz ? 8 : 0);

		return region;
	}

	public boolean canDie()
	{
		return false;
	}

	public boolean isBlocking()
	{
		return false;
	}

	public boolean isVisible2()
	{
		return true;
	}

	public boolean isInvulnerable()
	{
		return false;
	}

	public void onRemoved()
	{
	}

	public  void onStart2()
	{
	}

	public void onStop()
	{
	}

	public void onTouch()
	{
	}

	public void onIdle()
	{
	}

	public final void reset(int pKind, int pSubtype)
	{
		super.reset(pKind, pSubtype);

		clearFlag(262144);
	}

	public boolean isFrozen()
	{
		return true;
	}

	public boolean isAlive()
	{
		return true;
	}

	public abstract int getType();

	/**
	 * The start position becomes the circle centre and pDistance its radius.
	 */
	public final void startTravel(int pDistance)
	{
		originX = posX;
		originY = posZ;
		moveSpeed = pDistance;

		computeTarget();

		setState(18);
	}

	/**
	 * The angle is randomFullRange() scaled by pi, and the target lies on the circle around the
	 * origin at that angle.
	 */
	private void computeTarget()
	{
		// 205887 is PI in 16.16 fixed point
		int angle = MathUtil.mulFixed(randomFullRange(), 205887); 

		int deltaX = MathUtil.cos(angle); 
		int deltaZ = MathUtil.sin(angle); 

		targetX = (originX + MathUtil.mulFixed(deltaX, moveSpeed));
		targetY = (originY + MathUtil.mulFixed(deltaZ, moveSpeed));
	}

	/**
	 * When canMoveIn fails, a new point is picked on the same circle.
	 */
	public final void moveToTarget(LevelScene pMap, int pDelta, int pSpeed)
	{
		faceToward(Sprite.getRenderer());

		if (!canMoveIn(pMap, pDelta, targetX, targetY, pSpeed))
		{
			computeTarget();
		}
	}

	/**
	 * Gives a random direction of length 1.0 and restarts the wander timer.
	 */
	public final void randomizeVelocity()
	{
		frameTimer = 0;

		velocityX = randomFullRange(); 
		velocityY = randomFullRange(); 

		limitVelocity(65536); 
	}

	/**
	 * Every frameInterval ms a new random heading of length maxVelocity is added to the damped
	 * previous one and normalised to 1.0, so only the direction changes; the actor steps toward
	 * position plus velocity times pSpeed.
	 */
	public final void wander(LevelScene pMap, int pDelta, int pSpeed)
	{
		faceToward(Sprite.getRenderer());

		frameTimer += pDelta;
		if (frameTimer >= frameInterval)
		{
			frameTimer = 0;

			int dampedX = MathUtil.mulFixed(damping, velocityX);
			int dampedY = MathUtil.mulFixed(damping, velocityY);

			velocityX = randomFullRange();
			velocityY = randomFullRange();

			limitVelocity(maxVelocity);

			velocityX += dampedX;
			velocityY += dampedY;

			limitVelocity(65536); 
		}
		canMoveIn(pMap, pDelta, posX + MathUtil.mulFixed(velocityX, pSpeed), posZ + MathUtil.mulFixed(velocityY, pSpeed), pSpeed);
	}

	/**
	 * Rescales to length pLimit, e.g. (3.0, 4.0) with limit 1.0 becomes (0.6, 0.8); a zero vector
	 * becomes (pLimit, 0).
	 */
	private void limitVelocity(int pLimit)
	{
		int len = MathUtil.hypot(velocityX, velocityY);

		if (len == 0)
		{
			velocityX = pLimit;
			velocityY = 0;
			return;
		}

		int scale = MathUtil.divFixed(pLimit, len);

		velocityX = MathUtil.mulFixed(velocityX, scale);
		velocityY = MathUtil.mulFixed(velocityY, scale);
	}

	public boolean canCollide(Sprite pOther, int pOtherIndex)
	{
		return true;
	}
}
