/*
 * Simulates one racing kart in fixed-point world coordinates and prepares it for drawing. Each
 * step, think gets steering bits from the keypad, from a recorded bit stream or from a
 * track-following solver, and passes them to steer, which turns the kart, probes the surface and
 * updates velocity. updatePhysics then applies altitude, tile effects, pushes between karts and
 * the respawn sequence, and on refresh it computes a clipped screen box. The checkpoint and track
 * searches leave their results in shared static fields, so callers read them straight after each
 * search. draw and drawShadow use the box from the last refresh.
 */
import javax.microedition.lcdui.Graphics;

public class Kart
{
	// controller kinds
	static final int PLAYER = 1;
	static final int BOT_SOLVER = 2;
	static final int BOT_HUMAN = 3;

	/**
	 * Stays -1 until a checkpoint search sets it; bots compare their own value with
	 * karts[0].progress.
	 */
	public int progress = -1; 
	/**
	 * Output of findTrackPoint, shared by all karts and overwritten by each call.
	 */
	public static int trackX, trackY, trackIndex;
	/**
	 * Output of findNearestCheckpoint; both are -1 when no checkpoint qualified.
	 */
	public static int nearestSegment, nextIndex;
	// world positions are fixed point, 5 fractional bits
	public int worldX, worldY;
	public int velX = 0, velY = 0;
	/**
	 * Angle in 512 steps (turn masks with 0x1ff); getAngle divides by 16 to give 32 directions.
	 */
	public short angle = 0;
	public int altitude;
	public int vertSpeed;
	public final int size = 35;
	/**
	 * checkpointIndex points into trackData and starts at 5, because lookups read back to idx-5.
	 */
	public int checkpointIndex, segment, phase, tick;
	public int kind;
	public int speedCap, straightCount, boostTimer;
	public int jitterX, jitterY, spanOffset;
	public int heading;
	/**
	 * Set by probeSurface when a probe hits a blocked tile; null means no contact this step.
	 */
	public byte[] bounce;
	public boolean finished = false;
	public int hitCount = 0;
	/**
	 * stuckCount counts searches where the segment did not change although the kart moved far;
	 * savedMode is the mode when the segment last changed and is restored after a respawn.
	 */
	public byte stuckCount = 0, savedMode = 1;
	public int lastX, lastY;
	public int stepsPastFinish = 0;
	public byte imageIndex;
	public boolean onScreen, visible = false;
	public short drawX, drawY;
	public int frame;
	public short   shadowX, shadowY, right, left, top, bottom, width, height;
	public short  cooldown = 0, jumpTimer = 0, pauseTimer = 0;
	public byte mode = 1;
	public int invulnTimer = 0;
	public boolean wasTurning = false;
	/**
	 * 0 is normal, 1 waits for landing, and 2 to 30 counts down the frozen respawn.
	 */
	public int resetState = 0;
	public int savedX, savedY;
	public byte lastMode;
	public byte laps = 0;
	public int lapOffset = 0;
	public int stunTimer = 0;
	
	public Kart(int kind)
	{
		this.kind = kind;
		checkpointIndex = 5;
		segment = 0;
		phase = 0;
		tick = 0;
		speedCap = 70;
		straightCount = 0;
		boostTimer = 0;
		randomizeJitter();
		if (kind == BOT_HUMAN)
		{
			// The replay kart reads its steering bits from the selected record; release closes
			// this reader.
			RaceGame.initBitReader(RaceGame.selectedRecord.data, 3);
		}
	}
	public void release()
	{
		if (kind == BOT_HUMAN)
			RaceGame.closeBitReader();
	}
	
	/**
	 * search says whether to run a checkpoint search this step.
	 */
	public void think(boolean search)
	{
		if (kind == PLAYER)
		{
			steer(RaceGame.canvas.keyMask);
			if (search) checkpoint();
		}
		else if (kind == BOT_HUMAN)
		{
			steer(RaceGame.readBit());
			if (search) checkpoint();
		}
		else if (kind == BOT_SOLVER)
		{
			int cx = (worldX >> 5);
			int cy = (worldY >> 5);
			int nextSeg;
			if (search)
			{
				findNearestCheckpoint(cx, cy, checkpointIndex, segment);
				nextSeg = nearestSegment;
				if (nextSeg == -1)
				{
					nextSeg = segment;
				}
				else
				{
					// A nearest checkpoint whose segment is lower than the current one means the
					// kart wrapped past the start, so a lap is counted and progress keeps rising
					// across laps.
					if (nextSeg < segment)
					{
						laps++;
						lapOffset += RaceGame.trackLength;
					}

					checkpointIndex = nextIndex;
				}

				setSegment(nextSeg);
			}
			else
			{
				nextSeg = segment;
			}

			// Progress is segment plus accumulated track lengths, so comparing it ranks karts
			// even on different laps.
			progress = nextSeg + lapOffset;
			// Without a boost, the solver aims from the position projected 8 steps ahead (velocity
			// << 3, still in fixed point).
			if (boostTimer > 0) boostTimer--;
			if (boostTimer == 0)
			{
				cx = (worldX + (velX << 3)) >> 5;
				cy = (worldY + (velY << 3)) >> 5;
			}

			// The target is the track point spanOffset units past the current segment.
			findTrackPoint(nextSeg + spanOffset, checkpointIndex);
			int dx = cx - trackX;
			int dy = cy - trackY;
			// Positive when the player is ahead of this bot.
			int ahead = RaceGame.karts[0].progress - progress;
			// Bots that lead the player, or that are boosting, aim at a point offset by jitter.
			if (ahead < 0 || boostTimer != 0)
			{
				dx += jitterX;
				dy += jitterY;
			}

			int turnBits = 0;
			// The difference is wrapped into -16..16 so the shorter turn is chosen; for example,
			// target 30 and heading 2 give 28, then -4, which sets bit 2 (turn -10).
			int diff = angleOf(-dx, -dy) - getAngle();
			if (diff > 16) diff -= 32;
			if (diff < (-16)) diff += 32;
			if (diff == 0)
			{
				steer(0);
				straightCount++;
			}
			else
			{
				int tolerance;
				// A trailing bot corrects errors above 1 step, a leading bot only above 3, and a
				// boosting one above 4; after more than 7 straight steps any non-zero error is
				// corrected.
				if (ahead > 0)
				{
					tolerance = 1;
				}
				else
				{
					tolerance = 3;
				}

				if (boostTimer != 0) tolerance = 4;
				if (RaceGame.absValue(diff) > tolerance || straightCount > 7)
				{
					straightCount = 0;
					if (diff > 0) turnBits |= 1;
					if (diff < 0) turnBits |= 2;
					steer(turnBits);
				}
				else
				{
					steer(0);
					straightCount++;
				}
			}

			// Occasionally re-rolls jitter, boost and look-ahead.
			if (RaceGame.randomInt(20) == 1) randomizeJitter();
		}
	}
	
	public void steer(int bits)
	{
		// After three laps, input is replaced: no bits for 10 steps, then bit 4, which stops
		// acceleration so friction slows the kart.
		if (laps >= 3)
		{
			finished = true;
			stepsPastFinish++;
			if (stepsPastFinish > 10)
			{
				bits = 4;
			}
			else
			{
				bits = 0;
			}
		}

		boolean turnLeft = (bits & 1) != 0;
		boolean turnRight = (bits & 2) != 0;
		boolean brake = (bits & 4) != 0;
		// While jumpTimer runs, input is ignored and the kart spins by -30 per step.
		if (jumpTimer == 0)
		{
			if (turnLeft) turn(10);
			if (turnRight) turn(-10);
		}
		else
		{
			turn(-30);
		}

		// heading follows angle only near the ground and when not spinning, so a kart in the air
		// keeps accelerating along its takeoff direction.
		if (altitude < 10 && jumpTimer == 0) heading = getAngle();
		int vx = velX;
		int vy = velY;
		int cx = vx >> 5;
		int cy = vy >> 5;
		int probe = 0; 
		bounce = null;
		// Four probes are placed around the velocity offset using pairs from wheelOffsets; the
		// loop stops at the first blocked one.
		do
		{
			probeSurface(cx + RaceGame.wheelOffsets[probe], cy + RaceGame.wheelOffsets[(probe - 1) & 3]);
			probe++;
		} while (bounce == null && probe < 4);

		if (bounce != null)
		{
			if (bounce == RaceGame.dirNone)
			{
				// A tile with no push direction reverses the velocity and scales it by 3/4 (vx 100
				// becomes -75). While both parts stay under 45, each is doubled with a tick-based
				// nudge, up to 6 times.
				if (altitude < 10)
				{
					vx = (-vx * 3) >> 2;
					vy = (-vy * 3) >> 2;
					int tries = 0;
					int seed = tick * 1234;
					while (RaceGame.absValue(vx) < 45 && RaceGame.absValue(vy) < 45 && tries < 6)
					{
						vx += vx + ((seed + vy) % 10) - 5;
						vy += vy + ((seed + vx) % 10) - 5;
						tries++;
						tryJump(20);
					}
				}
			}
			else
			{
				// Parsed as (vx + bounce[0]*7) >> 1: the tile direction is added and the result
				// halved.
				vx = vx + bounce[0] * 7 >> 1;
				vy = vy + bounce[1] * 7 >> 1;
			}

			// Any contact stuns the kart for 7 steps without acceleration, clears the kick
			// cooldown, tries a hop and ends a spin.
			stunTimer = 7;
			cooldown = 0;
			tryJump(12);
			jumpTimer = 0;
		}

		if (jumpTimer > 0)
		{
			// While spinning, each velocity part is shaken by a tick-based amount from -15 to 14.
			vx += -15 + tick % 30;
			vy += -15 + (tick * 3) % 30;
		}

		if (stunTimer > 0)
		{
			stunTimer--;
		}
		else if (!brake)
		{
			// heading is rounded to an even index so that it addresses an x,y pair; velocity moves
			// 1/45 of the way toward twice that point, or 1/40 during a kick cooldown.
			int idx = heading & 0xfffffffe;
			int tx = RaceGame.circlePoints[idx] << 1;
			int ty = RaceGame.circlePoints[idx + 1] << 1;
			if (cooldown == 0)
			{
				vx += (tx - vx) / 45;
				vy += (ty - vy) / 45;
			}
			else
			{
				vx += (tx - vx) / 40;
				vy += (ty - vy) / 40;
			}
		}

		// friction
		velX = vx * 100 / 104;
		// Each step keeps 100/104 of the speed, for example 104 becomes 100, so speed levels off
		// where acceleration equals this loss.
		velY = vy * 100 / 104;
		tick++;
	}
	
	public void randomizeJitter()
	{
		// Sometimes starts a boost of 25 plus randomInt(35) steps with wider jitter (±35 instead
		// of ±20).
		if (RaceGame.randomInt(6) == 1)
		{
			boostTimer = 25 + RaceGame.randomInt(35);
			jitterX = RaceGame.randomInt(70) - 35;
			jitterY = RaceGame.randomInt(70) - 35;
		}
		else
		{
			jitterX = RaceGame.randomInt(40) - 20;
			jitterY = RaceGame.randomInt(40) - 20;
		}

		// Bots aim 70 to 109 track units ahead of their current segment.
		spanOffset = 70 + RaceGame.randomInt(40);
	}
	
	/**
	 * Lap and progress logic used by the player and replay karts; it matches the solver branch of
	 * think, but also updates the best time for karts[0].
	 */
	public void checkpoint()
	{
		findNearestCheckpoint(worldX >> 5, worldY >> 5, checkpointIndex, segment);
		int idx = nearestSegment;
		if (idx == -1)
		{
			idx = segment;
		}
		else
		{
			if (idx < segment)
			{
				laps++;
				lapOffset += RaceGame.trackLength;
				if (this == RaceGame.karts[0]) RaceGame.updateBestTime();
			}

			checkpointIndex = nextIndex;
		}

		setSegment(idx);
		progress = idx + lapOffset;
	}
	
	public void setSegment(int seg)
	{
		// If the segment has not changed while the kart is more than 4800 fixed (150 units) away
		// from where it last changed, the stuck count rises; above 35 a respawn starts unless the
		// race is finished.
		if (seg == segment)
		{
			int dx = RaceGame.absValue(lastX - worldX);
			int dy = RaceGame.absValue(lastY - worldY);
			if (dx > 4800 || dy > 4800)
			{
				stuckCount += 1;
			}
		}
		else
		{
			stuckCount = 0;
			savedMode = mode;
			lastX = worldX;
			lastY = worldY;
		}

		if (stuckCount > 35 && !finished)
		{
			resetState = 1;
			stuckCount = 0;
			if (this == RaceGame.karts[0]) RaceGame.wrongDirTimer = 30;
		}

		segment = seg;
	}
	
	// direction in 32 steps
	public static int angleOf(int dx, int dy)
	{
		int ny = -dy;
		if (dx == 0)
		{
			return ny > 0 ? 8 : 24;
		}
		else if (ny == 0)
		{
			return dx > 0 ? 0 : 16;
		}
		else
		{
			int ratio = (dx << 10) / ny; 
			if (dx < 0 && ny < 0)
			{
				return 16 + angleBucket(ratio);
			}
			else if (ratio < 0)
			{
				if (dx < 0)
				{
					return 16 - angleBucket(-ratio);
				}
				else
				{
					return (32 - angleBucket(-ratio)) & 0x1f;
				}
			}
			else
			{
				return angleBucket(ratio);
			}
		}
	}
	
	/**
	 * Maps 1024·dx/ny within one quadrant to 0 (along x) through 8 (along y).
	 */
	public static int angleBucket(int r)
	{
		if (r > 10434) return 0;
		if (r > 3378) return 1;
		if (r > 1914) return 2;
		if (r > 1247) return 3;
		if (r > 840) return 4;
		if (r > 547) return 5;
		if (r > 310) return 6;
		if (r > 100) return 7;
		return 8;
	}
	
	public static void findTrackPoint(int pos, int idx)
	{
		// trackData holds triples (x, y, distance) from index 0, and idx points at the distance of
		// the later triple. The scan moves forward, wrapping to 5, until that distance is at least
		// p, so some entry must reach p. Near the lap start it restarts from 5 instead of scanning
		// from a late index.
		int p = pos % RaceGame.trackLength;
		if (p < 100 && idx > 20) idx = 5;
		int end = RaceGame.checkpointCount * 3 + 5;
		short s;
		while (true)
		{
			s = RaceGame.trackData[idx];
			if (s >= p) break;
			idx += 3;
			if (idx >= end) idx = 5;
		}

		short s1 = RaceGame.trackData[idx - 3];
		int span = s - s1;
		int off = p - s1;
		short x0 = RaceGame.trackData[idx - 5];
		// Linear interpolation: with distances 200 and 300, x 10 to 60 and p 250, off is 50 and x
		// is 10 + 50·50/100 = 35.
		int x = x0 + (RaceGame.trackData[idx - 2] - x0) * off / span;
		short y0 = RaceGame.trackData[idx - 4];
		int y = y0 + (RaceGame.trackData[idx - 1] - y0) * off / span;
		trackX = x;
		trackY = y;
		trackIndex = idx;
	}
	
	public static void findNearestCheckpoint(int x, int y, int idx, int pos)
	{
		// The search only accepts checkpoints within 150 units (150² = 22500) and scans just three
		// triples from idx. A checkpoint behind pos is allowed only when it is near a lap wrap.
		int bestDist = 22500;
		int end = RaceGame.checkpointCount * 3 + 5;
		short best = -1;
		int bestIdx = -1;
		for (int n = 0; n < 3; n++)
		{
			int dist = RaceGame.distanceSquared(x - RaceGame.trackData[idx - 5], y - RaceGame.trackData[idx - 4]);
			if (dist < bestDist)
			{
				short s1 = RaceGame.trackData[idx - 3];
				// Accepted when at or ahead of pos, or when pos is at least trackLength-200 past
				// it. For example, with length 3000, pos 2900 and s1 50, the gap 2850 counts as
				// just having crossed the start.
				if (s1 >= pos || pos - s1 >= RaceGame.trackLength - 200)
				{
					best = s1;
					bestIdx = idx;
					bestDist = dist;
				}
			}

			idx += 3;
			if (idx >= end) idx = 5;
		}

		nearestSegment = best;
		nextIndex = bestIdx;
	}
	
	/**
	 * x and y are whole units; facing << 5 makes getAngle return facing·2. lastX and lastY are
	 * reset so stuck detection starts from here.
	 */
	public void place(int x, int y, int facing, byte image)
	{
		worldX = x << 5;
		worldY = y << 5;
		angle = (short)(facing << 5);
		imageIndex = image;
		lastX = worldX;
		lastY = worldY;
		altitude = 0;
		vertSpeed = 0;
	}
	
	public void updatePhysics(boolean refresh)
	{
		// Once a reset has begun the kart is frozen at its saved spot for about 28 ticks. It is
		// then dropped back onto the track 50 units behind its progress, facing along the track.
		if (resetState >= 2)
		{
			resetState++;
			if (resetState < 30)
			{
				velX = velY = 0;
				worldX = savedX;
				worldY = savedY;
			}

			if (resetState == 30)
			{
				// findTrackPoint only searches forward: start four checkpoints back, or at the first.
				int start = RaceGame.maxValue(5, checkpointIndex - 12);
				findTrackPoint(progress - 50, start);
				worldX = trackX << 5;
				worldY = trackY << 5;
				int px = trackX;
				int py = trackY;
				findTrackPoint(progress, checkpointIndex);
				// Faces from the point 50 units back toward the progress point, scaled into
				// 512-step angle units.
				angle = (short)(angleOf(trackX - px, trackY - py) << 4);
				altitude = 36;
				vertSpeed = -8;
				mode = lastMode;
				resetState = 0;
				stuckCount = 0;
				mode = savedMode;
			}

			visible = false;
		}
		else
		{
			// Gravity is 2 per step. A landing in resetState 1 starts the frozen phase; any other
			// landing bounces at 2/3 speed, so -12 becomes 8.
			vertSpeed -= 2;
			altitude += vertSpeed;
			if (altitude < 0)
			{
				if (resetState == 1)
				{
					resetState = 2;
					velX = velY = 0;
					savedX = worldX;
					savedY = worldY;
				}
				else
				{
					altitude = 4;
					vertSpeed = (RaceGame.absValue(vertSpeed) << 2) / 6;
				}
			}

			worldX += velX;
			worldY += velY;
		}

		if (cooldown > 0) cooldown--;
		if (jumpTimer > 0) jumpTimer--;
		boolean turning = false;
		// The tile under the kart's centre selects the effect: 247 to 250 kick along one axis, 117
		// and 118 set mode 2 or 1, 101 starts a spin, 38/39 and 54/55 jump, and the listed group
		// marks turning in mode 1.
		int tile = tileAt(0, 0);
		switch (tile)
		{
		case 247:
			kick(-1, 0);
			break;
		case 248:
			kick(0, -1);
			break;
		case 249:
			kick(1, 0);
			break;
		case 250:
			kick(0, 1);
			break;
		case 117:
			mode = 2;
			break;
		case 118:
			mode = 1;
			break;
		case 101:
			if (altitude < 10 && isMoving()) jumpTimer = (short)(14 + tick % 3);
			break;
		case 38:
		case 39:
			if (isMoving()) tryJump(11 + tick % 3);
			break;
		case 54:
		case 55:
			if (isMoving()) tryJump(16 + tick % 3);
			break;
		case 144:
		case 145:
		case 146:
		case 160:
		case 161:
		case 162:
		case 176:
		case 177:
		case 178:
		case 192:
		case 193:
		case 194:
		case 208:
		case 209:
		case 210:
		case 224:
		case 225:
		case 226:
			if (mode == 1) turning = true;
			break;
		}

		// Leaving a turning tile onto any tile outside these exceptions, while low and not
		// respawning, moves the kart 12 units down in y, lifts it to altitude 48 and starts a
		// respawn.
		if (turning != wasTurning && wasTurning == true && tile != 70 && tile != 117 && tile != 118 && tile != 38 && tile != 39 && tile != 54 && tile != 55)
		{
			if (altitude < 20 && resetState == 0)
			{
				worldY += 384;
				altitude = 48;
				vertSpeed = 4;
				resetState = 1;
			}
		}

		if (altitude < 20 && resetState == 0) lastMode = mode;
		wasTurning = turning;
		if (RaceGame.hasRivals)
		{
			int count = RaceGame.karts.length;
			// Karts in the same mode within 448 fixed (14 units) on both axes push apart by twice
			// the offset, capped at 100 and limited by clampSymmetric to min(18, half own speed).
			for (int k = 0; k < count; k++)
			{
				Kart other = RaceGame.karts[k];
				if (other != this && other.mode == mode)
				{
					int dx = worldX - other.worldX;
					int dy = worldY - other.worldY;
					if (RaceGame.absValue(dx) < 448 && RaceGame.absValue(dy) < 448)
					{
						velX += RaceGame.clampSymmetric(RaceGame.minValue(100, dx + dx), RaceGame.minValue(18, RaceGame.absValue(velX) >> 1));
						velY += RaceGame.clampSymmetric(RaceGame.minValue(100, dy + dy), RaceGame.minValue(18, RaceGame.absValue(velY) >> 1));
					}
				}
			}
		}

		if (invulnTimer != 0) invulnTimer--;
		if (refresh)
		{
			// A 20x20 box around the centre, raised by altitude/4; in mode 2 each obstacle (5
			// shorts: kind, x1, y1, x2, y2) trims it in world coordinates before the camera is
			// subtracted.
			int cx = worldX >> 5;
			int cy = worldY >> 5;
			int hh = altitude >> 2;
			left = (short)(-10 + cx);
			top = (short)(-10 + cy - hh);
			right = (short)(left + 20);
			bottom = (short)(top + 20);
			visible = true;
			if (mode == 2)
			{
				int oi = 0; 
				for (int n = 0; n < RaceGame.obstacleCount; n++)
				{
					if (RaceGame.obstacles[oi] == 1)
					{
						bounceOffTop(RaceGame.obstacles[oi + 1], RaceGame.obstacles[oi + 2], RaceGame.obstacles[oi + 3], RaceGame.obstacles[oi + 4]);
					}
					else
					{
						bounceOffSide(RaceGame.obstacles[oi + 1], RaceGame.obstacles[oi + 2], RaceGame.obstacles[oi + 3], RaceGame.obstacles[oi + 4]);
					}

					oi += 5;
				}
			}

			// Converts to view coordinates and clamps to the 240x140 view; the 40 added later
			// shifts everything below a top band.
			int sx = cx - (RaceGame.camX + 10);
			int sy = cy - (RaceGame.camY + 10 + hh);
			left -= RaceGame.camX;
			top -= RaceGame.camY;
			right -= RaceGame.camX;
			bottom -= RaceGame.camY;
			left = (short)RaceGame.maxValue(left, 0);
			top = (short)RaceGame.maxValue(top, 0);
			right = (short)RaceGame.minValue(right, 240);
			bottom = (short)RaceGame.minValue(bottom, 140);
			if (resetState > 1)
			{
				visible = false;
				// While respawning, onScreen flips on each refresh, so the explosion shows on
				// every other frame.
				onScreen = !onScreen;
			}
			else
			{
				onScreen = left <= right && top <= bottom;
				visible = onScreen && visible;
			}

			if (onScreen)
			{
				sy += 40;
				if (resetState < 2)
				{
					top += 40;
					bottom += 40;
					short sh = (short)(sy + 7 + hh);
					// The shadow drops further as height grows: hh 10 adds 5.
					if (hh > 0) sh += 1 + hh * 4 / 10;
					shadowX = (short)(sx + 4);
					shadowY = (short)(sh + 5);
					width = (short)(right - left);
					height = (short)(bottom - top);
					// angle >> 5 gives 16 frames; offsetOf shifts the image left by 20 per frame
					// past frame 4, so the 20-wide clip shows one frame (frame 5 gives -20).
					int frameIdx = (angle >> 5) & 0xf;
					drawX = (short) offsetOf(sx, frameIdx);
					frame = alwaysZero(frameIdx);
					drawY = (short)sy;
				}
				else
				{
					drawX = (short)(sx - 1 + RaceGame.randomInt(3));
					drawY = (short)(sy - 1 + RaceGame.randomInt(3));
					if (RaceGame.randomInt(3) != 0)
					{
					}

					frame = 0;
				}
			}
		}

		tick++;
	}
	
	/**
	 * Moving means over 100 fixed (about 3 units) per step on either axis.
	 */
	private boolean isMoving() { return RaceGame.absValue(velX) > 100 || RaceGame.absValue(velY) > 100; }
	private void kick(int dx, int dy)
	{
		// Adds 128 fixed (4 units per step), then blocks further kicks for 15 steps.
		if (cooldown == 0)
		{
			velX += dx << 7;
			velY += dy << 7;
			cooldown = 15;
		}
	}
	
	public int tileAt(int dx, int dy)
	{
		int cx = (worldX >> 5) + dx;
		int cy = (worldY >> 5) + dy;
		// Tiles are 16 units square with 64 per row, so (40, 35) reads tile 2 + 2·64 = 130.
		return RaceGame.trackTiles[(cx >> 4) + ((cy << 2) & (~0x3f))] & 0xff;
	}
	
	private void bounceOffTop(int x1, int y1, int x2, int y2)
	{
		// When the box lies within the obstacle's x span, an edge inside its y span is moved to
		// the obstacle's edge, and the shadow is hidden.
		if (left >= x1 && right <= x2)
		{
			if (top >= y1 && top < y2)
			{
				top = (short)y2;
				visible = false;
			}

			if (bottom >= y1 && bottom < y2)
			{
				bottom = (short)y1;
				visible = false;
			}
		}
	}
	
	private void bounceOffSide(int x1, int y1, int x2, int y2)
	{
		if (top >= y1 && bottom <= y2)
		{
			if (left >= x1 && left < x2)
			{
				left = (short)x2;
				visible = false;
			}

			if (right >= x1 && right < x2)
			{
				right = (short)x1;
				visible = false;
			}
		}
	}
	
	public static int offsetOf(int a, int b) { return bucketOffset(a, b, 20); }
	public static int bucketOffset(int a, int b, int scale) { return a - ((b - 4) & 0xf) * scale;}
	public static int alwaysZero(int v)
	{
		return 0;
	}
	
	public void draw(Graphics g, WipeDrawer wipe)
	{
		if (onScreen)
		{
			if (resetState > 1)
			{
				g.setClip(0, 40, 240, 140);
				g.drawImage(RaceGame.explosionImage, drawX - 8, drawY - 8, 0);
			}
			else
			{
				// The clip limits the strip image to the single frame and the trimmed box.
				g.setClip(left, top, width, height);
				g.drawImage(RaceGame.carImages[imageIndex], drawX, drawY, 0);
			}
		}
	}
	
	public void drawShadow(Graphics g)
	{
		if (visible)
		{
			g.drawImage(RaceGame.shadowImage, shadowX, shadowY, 0);
		}
	}
	
	public void probeSurface(int dx, int dy)
	{
		int cx = dx + (worldX >> 5);
		int cy = dy + (worldY >> 5);
		// isBlocked receives the position within the tile (0 to 15) and the kart's mode.
		int tile = RaceGame.trackTiles[(cx >> 4) + ((cy << 2) & (~0x3f))] & 0xff;
		if (RaceGame.isBlocked((byte)(cx & 0xf), (byte)(cy & 0xf), tile, mode))
		{
			bounce = RaceGame.tileDirection(tile);
		}
	}

	public int aheadX()
	{
		// Camera origin: kart position led by half the velocity (clamped to 65), minus 120, and
		// kept within 0 to 783.
		int x = (worldX >> 5) + RaceGame.clampSymmetric(velX >> 1, 65);
		x -= 120;
		return RaceGame.minValue(783, RaceGame.maxValue(0, x));
	}

	public int aheadY()
	{
		// Same as aheadX, with an offset of 70 and a limit of 883.
		int y = (worldY >> 5) + RaceGame.clampSymmetric(velY >> 1, 65);
		y -= 70;
		return RaceGame.minValue(883, RaceGame.maxValue(0, y));
	}

	public int getAngle() { return angle >> 4; }
	public void turn(int amount) 
	{
		angle += amount;
		angle &= 0x1ff;
	}
	
	public boolean tryJump(int v)
	{
		// Starts a jump only near the ground, and reports whether it did.
		if (altitude < 2)
		{
			vertSpeed = v;
			return true;
		}
		else return false;
	}
}
