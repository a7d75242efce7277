/*
 * A tick-driven combat unit whose stats come from a TileData record, scaled by level_. Each update
 * advances the animation through updateFrame, runs the per-layer skill hit checks against target,
 * the player or the partner, and counts down the buff, damage-over-time, phase, flash,
 * invincibility and effect timers. On non-animated frames updateFrame calls applyFrame and then
 * triggerSkill, which arms skill state (frameIndex2, frameCount, skillPos) that update and paint
 * later read. Damage goes through attackTarget or attack into takeDamage, which queues the
 * floating numbers paint draws. The death animation (actionType 2) ends in die, which finishes the
 * unit or sends it home to wait for revival in update.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Unit extends Actor {
	public TileData level;
	public boolean hitActive;
	public boolean canHit;
	/**
	 * Sized in the constructor to level.offsets.length. A used skill has its cooldown reset to 0
	 * and counts up in update until it reaches offsets[i], after which it is ready again.
	 */
	public boolean []skillReady;
	public int []skillCooldown;
	boolean fallen;
	boolean hidden = false;
	
	/**
	 * Three-slot queue of floating damage numbers, slot 0 newest. takeDamage shifts slot 1 into 2
	 * and slot 0 into 1 before writing slot 0 with a 10-tick timer. buffIsMax records whether that
	 * hit was critical.
	 */
	public int []buffTimers = new int[]{0,0,0};
	public int barOffsetY;
	public int []buffValues = new int[]{0,0,0};
	public boolean []buffIsMax = new boolean[]{false,false,false};
	public boolean critical;
	public int idleTicks;
	
	public int lastDirection;
	public int effectDuration;
	public int effectTicks;
	public int finishTicks;
	public int finishCounter;

	int hp;
	int maxHp;
	int areaDamage;
	int defensePower;
	short  level_;
	int exp;
	int expToNext;
	int dodgeThreshold;
	int critThreshold;
	int hitThreshold;
	/**
	 * Five damage-over-time slots: hitDurations is the slot length in ticks, hitTimers the elapsed
	 * ticks, and hitKinds the damage applied on each tick. attackNearby does nothing while slot 3
	 * runs, and slot 1 ending starts bossPhase.
	 */
	int[] hitTimers = new int[5];
	int[] hitDurations = new int[5];
	short[] hitKinds = new short[5];
	boolean bossPhase;
	int phaseDuration;
	int phaseTicks;
	/**
	 * Skill index last chosen by setSkillIndex, -1 until then. The per-layer branches in update
	 * and paint pick their skill path from it.
	 */
	int facing2 = -1;
	int skillDamage;
	ActionFile[] skills;
	int delayTicks;
	private int stunTicks;
	/**
	 * Second animation counter for a skill effect that is separate from the body animation.
	 * frameCount > 0 means an effect is running, frameIndex2 is its step, and skillPos is where it
	 * is drawn and hit-tested.
	 */
	int frameCount;
	int frameIndex2;
	int[][] skillPos;
	int skillDir;
	boolean skillActivated;
	/**
	 * Screen y values for the two units that layer 224 summons.
	 */
	private int[] minionY = new int[]{235, 275};
	/**
	 * Revivals left outside mode 751. update spends one after a 60-tick wait.
	 */
	private byte lives = 1;
	private short respawnTicks;
	Unit target;
	public int[] flashTimers = new int[2];
	public int invincibleTicks;
	
	public Unit() {
		flipped = false;
		hidden = false;
	}

	public Unit(int id, TileData _level, int x, int y) {
		// stateLevel is the vertical step and dead zone in moveToward; loadSkills raises it to 4
		// for layer 222.
		stateLevel = 2;
		actorId = id;
		groupId = _level.category;

		// 加载数据
		level = _level;
		layer = level.itemId;
		// Animations must load before resetState, because applyFrame indexes actionSet.
		loadAnimations(level.description, level.attributes, level.values);

		hidden = false;
		homeX = x;
		posX = x;
		homeY = y;
		posY = y;

		if (Game.instance.mode != 751) {
			flipped = true;
		} else {
			flipped = false;
		}
		
		// Both arrays need their length before attackNearby loops over level.frames and update
		// loops over level.offsets. level_ is still 0 here, so applyLevelStats yields the base
		// stats.
		skillCooldown = new int[level.offsets.length];
		skillReady = new boolean[level.offsets.length];
		
		applyLevelStats();
		resetState();
		loadSkills();
	}
	/**
	 * Loads the extra skill animations for layers 221 to 225. Other layers keep skills null, and
	 * only the layer-specific cases in triggerSkill, update and paint read it.
	 */
	void loadSkills(){
		switch (this.layer) {
		case 225:
			skills = new ActionFile[1];
			skills[0] = KeyState.loadActionFile("skill_16", new String [] { "skill_16" }, true);
			break;
		case 223:
			this.flipped=false;
			skills = new ActionFile[2];
			skills[0] = KeyState.loadActionFile("skill_17", new String [] { "skill_17" }, true);
			skills[1] = KeyState.loadActionFile("skill_09", new String [] { "skill_09" }, true);
			break;
		case 222:
		case 221:
			skills = new ActionFile[1];
			skills[0] = KeyState.loadActionFile("skill_14", new String [] { "skill_14" }, true);
			if(this.layer==222){
				this.stateLevel=4;
			}
			break;
		default:
			break;
		}

	}
	public void applyLevelStats() {
		// Each stat is base + (level_ - 1) * growth, so level_ 0 and 1 both give the base. For
		// example width 100, flags 15 and level_ 3 give 100 + 2 * 15 = 130 hp, with hp refilled to
		// maxHp.
		hp = maxHp = level.width + (level_ > 0 ? (level_ - 1) * level.flags : 0);
		dodgeThreshold = level.frame + (level_ > 0 ? (level_ - 1) * level.spriteW : 0);
		critThreshold = level.originY + (level_ > 0 ? (level_ - 1) * level.spriteY : 0);
		hitThreshold = level.layer + (level_ > 0 ? (level_ - 1) * level.spriteH : 0);
		defensePower = level.originX + (level_ > 0 ? (level_ - 1) * level.spriteX : 0);
	}

	public void setSkillIndex(int skill) {
		facing2 = skill;
		// Same growth rule with per-skill arrays: tileIds[1] = 40, widths[1] = 5 and level_ 4 give
		// a skillDamage of 55.
		skillDamage = level.tileIds[facing2] + (level_ > 0 ? (level_ - 1) * level.widths[facing2] : 0);
	}

	public final void resetState() {
		frameIndex = 0;
		action = 0;
		actionType = 0;
		applyFrame();
	}
	
	public void dispose() {
		if (actionSet != null) {
			actionSet.images = null;
			actionSet = null;
		}
		if (skills != null) {
			for (int i = 0; i < skills.length; i++) {
				if (skills[i] != null) {
					skills[i].images = null;
					skills[i] = null;
				}
			}
			skills = null;
		}
	}

	public void setAction(byte actID) {
		// Repeating the current action does not restart it. Actions 0 and 1 give actionType 0,
		// which lets attackNearby choose moves and update tick cooldowns; every other action gives
		// 1.
		if (action == actID)
			return;
		action = actID;
		frameIndex = 0;
		if (action != 0 && action != 1) {
			actionType = 1;
		} else {
			actionType = 0;
		}
		applyFrame();
	}

	public void updateFrame() {
		if (paused) {
			return;
		}
		// Still before the last frame. A non-animated actor resolves the frame first, so
		// triggerSkill sees the current frameIndex before it is incremented.
		if (frameIndex < animation.size - 1) {
			if (animated) {
				animation = actionSet.poses[animId];
				frame = actionSet.actions[animation.frameIds[frameIndex]];
			} else {
				applyFrame();
				triggerSkill();
			}
			frameIndex++;
			return;
		}
		// 动画结束
		if (!animated) {
			applyFrame();
			switch (action) {
			case 6:
				switch (layer) {
				case 223:
					// While skillActivated is set, action 6 of layer 223 jumps back to frame 12
					// instead of ending.
					if (skillActivated) {
						this.action = 6;
						frameIndex = 12;
					} else {
						resetState();
					}
					break;
				// Layer 224 holds the last frame of action 6; update resets it once pendingSpawns
				// reaches 0.
				case 224:
					break;
				default:
					resetState();
				}
				break;
			case 2:
			case 3:
				switch (layer) {
				case 223:
					if (skillActivated) {
						this.action = 6;
						frameIndex = 12;
					} else {
						resetState();
					}
					break;
				default:
					resetState();
				}
				break;
			case 4:
				// Action 4 hands over to the death effect: actionType 2 makes update count
				// finishCounter up to finishTicks and then call die, and paint draws only the
				// death effect.
				finishTicks = Game.deathEffect.poses[0].size - 1;
				finishCounter = 0;
				actionType = 2;
				break;
			case 0:
			case 1:
				// Actions 0 and 1 loop from frame 0.
				frameIndex = 0;
				break;
			default:
				resetState();
			}
		} else {
			animation = actionSet.poses[animId];
			frame = actionSet.actions[animation.frameIds[frameIndex]];
			// Animated actors stay on the last frame when looping is true; otherwise they restart
			// at 0.
			if (!looping) {
				frameIndex = 0;
			}
		}
	}

	public void applyFrame() {
		try {
			if (facing < 2) {
				// Poses are stored as pairs per action: animId = action * 2 + direction, so action
				// 5 facing 1 gives pose 11. Facings 2 and 3 (vertical moves) borrow altDirection,
				// the last horizontal facing.
				animId = (action << 1) + facing;
			} else {
				animId = (action << 1) + altDirection;
			}
			animation = actionSet.poses[animId];
			frame = actionSet.actions[animation.frameIds[frameIndex]];
			hitActive = animation.active[frameIndex];
			canHit = animation.visible[frameIndex];

			// During a vertical walk frameOffsetX is zeroed and frameOffsetY is left as moveToward
			// set it, so applyVelocity moves straight up or down.
			if (action == 1 && facing > 1) {
				frameOffsetX = 0;
			} else {
				frameOffsetX =  animation.offsetX[frameIndex];
				frameOffsetY =  animation.offsetY[frameIndex];
			}
		} catch (Exception e) {
			System.out.println("ID=" + actorId);
			System.out.println("sortID=" + layer);
			System.out.println("actID=" + action);
			System.out.println("curDir=" + facing);
			System.out.println("curFrameIndex=" + frameIndex);
			System.out.println("frameNum=" + animation.size);
			e.printStackTrace();
		}
	}

	void triggerSkill() {
		switch (layer) {
		case 225:
			castEffect();
			break;
		case 223:
			// At frame 2, skill 0 (action 5) starts skills[0] at the unit's own position; update
			// then tests poses 0 and 1 against the player and partner on each step.
			if (action == 5) {
				if (frameIndex == 2) {
					frameCount = skills[0].poses[0].size - 1;
					frameIndex2 = 0;
					skillPos = new int[1][2];
					skillPos[0][0] = posX;
					skillPos[0][1] = posY;
					return;
				}
				return;
			} else if (action == 6) {
				if (frameIndex == 2) {
					this.skillActivated = true;
					PlayerCharacter player = Game.instance.player;
					// Action 6 spawns one Monster at the player's position. It uses skills[1],
					// takes this unit's skillDamage and gets a random repeat count from
					// randomInt(8, 11).
					int repeatCount = ImageUtil.randomInt(8, 11);
					Monster skill = new Monster(-this.layer, skills[1], player.posX, player.posY);
					skill.target = player;
					skill.owner = this;
					skill.repeatCount = repeatCount;
					skill.waitFrames = 5;
					skill.priority = 1;
					skill.skillDamage = this.skillDamage;
					Game.instance.addSprite(skill);
					return;
				}
				return;
			}
			break;
		case 222:
			if (action == 6) {
				// Layer 222 places its effect at a fixed offset (-80, -35) and always uses pose 0.
				// skillDir is still recorded.
				if (frameIndex == 17) {
					if (facing < 2) {
						skillDir = facing;
					} else {
						skillDir = altDirection;
					}
					frameIndex2 = 0;
					frameCount = skills[0].poses[0].size - 1;
					skillPos = new int[1][2];
					skillPos[0][0] = posX - 80;
					skillPos[0][1] = posY - 35;
					return;
				}
				return;
			}
			break;
		case 221:
			if (action == 6) {
				if (frameIndex == 2) {
					if (facing < 2) {
						skillDir = facing;
					} else {
						skillDir = altDirection;
					}
					frameIndex2 = 0;
					// Layer 221 picks the effect pose by skillDir and places it 40 px to the side
					// the unit faces: -40 for direction 0, +40 otherwise.
					frameCount = skills[0].poses[skillDir].size - 1;
					skillPos = new int[1][2];
					skillPos[0][0] = posX + (skillDir == 0 ? -40 : 40);
					skillPos[0][1] = posY - 20;
					return;
				}
				return;
			}
			break;
		case 224:
			if (action == 6 && frameIndex == 20) {
				// Both summons use the last entry of the unitDefs table. pendingSpawns is set to 2
				// first so each spawned unit's die can count it back down. The caster leaves its
				// skill only when it reaches 0.
				int rank = Game.unitDefs.length;
				Game.instance.pendingSpawns = 2;
				// The two summons stand 25 px in from each side of a 240-wide span starting at
				// cameraX, the left one facing 1 and the right one facing 0.
				spawnUnit(-this.layer, Game.unitDefs[rank - 1],
						Game.instance.cameraX + 25, minionY[0],
						(byte) 1, target);
				spawnUnit(-this.layer, Game.unitDefs[rank - 1],
						Game.instance.cameraX + 240 - 25, minionY[1],
						(byte) 0, target);
			}
			return;
		default:
			break;
		}
	}

	/**
	 * Returns the nearer available unit, where available means not dead and not attacking.
	 * Distance is measured between frame centres as |dx| + |dy|. With primary at 50 and secondary
	 * at 30, secondary wins; on a tie primary is kept if it is available. If neither is available
	 * the result is null.
	 */
	public final Unit pickTarget(Unit primary, Unit secondary) {
		if (primary == null) {
			if (secondary != null && !secondary.isDead() && !secondary.attacking) {
					return secondary;
			}
		} else if (secondary == null) {
			if (!primary.attacking && !primary.isDead()) {
					return primary;
			}
		} else if (!secondary.attacking && !secondary.isDead()) {
			int primaryDistance = Math.abs(this.posX + (this.frameWidth >> 1) - primary.posX - (primary.frameWidth >> 1))
					+ Math.abs(this.posY + (this.frameHeight >> 1) - primary.posY - (primary.frameHeight >> 1));
			int secondaryDistance = Math
					.abs(this.posX + (this.frameWidth >> 1) - secondary.posX - (secondary.frameWidth >> 1))
					+ Math.abs(this.posY + (this.frameHeight >> 1) - secondary.posY - (secondary.frameHeight >> 1));
			
			if (primaryDistance > secondaryDistance) {
				return secondary;
			} else if (!primary.attacking && !primary.isDead()) {
					return primary;
			}
			return secondary;
		} else {      
			if (!primary.attacking && !primary.isDead()) {
				return primary;
			}
		}
		return null;
	}

	final void attackNearby() {
		// Needs a non-null target. It does nothing while damage-over-time slot 3 runs or while the
		// game phase is not 0.
		if (this.hitTimers[3] > 0) {
			return;
		} else if (Game.instance.getPhase() != 0) {
			return;
		} else {
			if (actionType == 0) {
				int targetMidX = target.posX + (target.frameWidth >> 1);
				int targetFootY = target.posY + target.frameHeight;
				int midX = posX + (frameWidth >> 1);
				int footY = posY + frameHeight;
				// Horizontal distance is measured between centres and vertical distance between
				// feet.
				int absDx = Math.abs(midX - targetMidX);
				int absDy = Math.abs(footY - targetFootY);
				boolean foundSkill = false;
				for (int i = 0; i < level.frames.length; i++) {
					// frames[i] holds {horizontal reach, reach when the target's feet are higher,
					// reach when lower}. With {40, 10, 15} and a target 30 px across and 12 px
					// lower, 30 < 40 and 12 < 15, so skill i is eligible. Feet at exactly the same
					// height never qualify.
					if (skillReady[i] && absDx < level.frames[i][0] && (
							targetFootY < footY && absDy < level.frames[i][1] ||
							    targetFootY > footY && absDy < level.frames[i][2])) {
						int roll = ImageUtil.randomInt(0, 100);
						// Skills are tried in index order, and each one in range has pixelsA[i]
						// percent chance to fire. The first success becomes action 5 + i, facing
						// the target.
						if (roll < level.pixelsA[i]) {
							foundSkill = true;
							this.skillReady[i] = false;
							this.skillCooldown[i] = 0;
							setSkillIndex(i);
							setAction((byte) (5 + i));

							if (midX < targetMidX) {
								setFacing( (byte) 1);
							} else {
								setFacing((byte) 0);
							}
							break;
						}
					}
				}
				if (foundSkill) {
					return;
				} else {
					// If no skill fired, the unit approaches using skill 0's reach. Group 9 picks
					// a random spot in that box instead of the nearest edge.
					if (groupId != 9) {
						moveToward(targetMidX, targetFootY, level.frames[0][0], level.frames[0][1], level.frames[0][2], false);
					} else {
						moveToward(targetMidX, targetFootY, level.frames[0][0], level.frames[0][1], level.frames[0][2], true);
					}
				}
				return;
			} else {
				// A busy unit skips the AI but still gets the same updateSprite call that
				// moveToward makes.
				Game.instance.updateSprite(this, 11, 5);
			}
		}
	}

	final void castEffect() {
		// Only called for layer 225. Frame 13 is checked before updateFrame increments it, and the
		// projectile starts at (posX + 6, posY - 40).
		if (frameIndex == 13) {
			spawnEffect(this, skills[0], this.facing, posX + 6, posY - 40, facing, (byte) 15, false, false);
			return;
		}
	}

	public final void moveToward(int targetX, int targetY, int rangeLeft, int rangeDown, int rangeUp, boolean loose) {
		int centerX = posX + (frameWidth >> 1);
		int footY = posY + frameHeight;
		
		int desiredX;
		int desiredY;
		// The loose mode aims at a random point inside the box around the target, rangeLeft to
		// each side, rangeUp above and rangeDown below.
		if (loose) {
			desiredX = targetX + ImageUtil.randomInt(-rangeLeft, rangeLeft);
			desiredY = targetY + ImageUtil.randomInt(-rangeUp, rangeDown);
		} else {
			// The strict mode clamps the unit's centre and feet into that box, so a unit already
			// inside stays put. Centre x 100, target 200 and rangeLeft 40 give desiredX 160.
			if (centerX < targetX - rangeLeft) {
				desiredX = targetX - rangeLeft;
			} else if (centerX > targetX + rangeLeft) {
				desiredX = targetX + rangeLeft;
			} else {
				desiredX = centerX;
			}
			if (footY < targetY - rangeUp) {
				desiredY = targetY - rangeUp;
			} else if (footY > targetY + rangeDown) {
				desiredY = targetY + rangeDown;
			} else {
				desiredY = footY;
			}
		}
		
		// A random pick decides which axis is tried first, so diagonal approaches zigzag. 0 means
		// horizontal first; any other value means vertical first.
		int axis = ImageUtil.randomInt(0, 2);
		if (axis == 0) {
			// The unit steps horizontally only when the gap exceeds the current frame's x step, so
			// it does not overshoot the spot.
			if (Math.abs(centerX - desiredX) > Math.abs(frameOffsetX)) {
				if (centerX > desiredX) {
					setFacing( (byte) 0);
				} else {
					setFacing( (byte) 1);
				}
				setAction( (byte) 1);
			} else {
				if (Math.abs(footY - desiredY) > stateLevel) {
					if (footY > desiredY) {
						// frameOffsetY is set here because applyFrame keeps it for action 1 with
						// facing 2 or 3. The step of stateLevel pixels is also the vertical dead
						// zone.
						frameOffsetY = -stateLevel;
						frameOffsetX = 0;
						setFacing((byte) 2);
					} else {
						frameOffsetY = stateLevel;
						setFacing((byte) 3);
					}
					setAction((byte) 1);
				} else {
					setAction( (byte) 0);
				}
			}
		} else if (Math.abs(footY - desiredY) > stateLevel) {
			if (footY > desiredY) {
				frameOffsetY = -stateLevel;
				
				setFacing((byte) 2);
			} else {
				frameOffsetY = stateLevel;
				setFacing((byte) 3);
			}
			setAction((byte) 1);
		} else if (Math.abs(centerX - desiredX) > Math.abs(frameOffsetX)) {
			if (centerX > desiredX) {
				setFacing((byte) 0);
			} else {
				setFacing((byte) 1);
			}
			setAction((byte) 1);
		} else {
			setAction((byte) 0);
		}
		
		Game.instance.updateSprite(this, 11, 5);
	}

	

	public final int rollAttack() {
		// Base attack grows 20 per level_, plus or minus 5 percent. Base 200 gives variance 10, so
		// about 190 to 210. Under 20 the variance is 0.
		int base = level.paletteIndex + level_ * 20;
		int variance = base * 5 / 100;
		return base + ImageUtil.randomInt(-variance, variance);
	}

	public final int rollDefense() {
		// Like rollAttack, but with no level scaling.
		int base = level.paletteSize;
		int variance = base * 5 / 100;
		return base + ImageUtil.randomInt(-variance, variance );
	}

	public final void applyVelocity() {
		// The current frame offsets act as this tick's movement.
		posX += frameOffsetX;
		posY += frameOffsetY;
	}

	public final void moveBy(int x, int y) {
		posX += x;
		posY += y;
	}

	public final void setFacing(byte direction) {
		// Remembers the last horizontal facing so vertical facings can still pick a left or right
		// pose.
		if (facing < 2) {
			altDirection = facing;
		}
		facing = direction;
	}

	public final boolean canHit(Unit other) {
		// Needs this frame to be active and the other to be hittable, alive and not invincible. It
		// then tests each of this frame's hitBoxes against each of the other's attackBoxes at
		// their world positions; this.frame.hitBoxes must not be null.
		if(other.isDead() || other.invincibleTicks>0 || !this.hitActive || !other.canHit)return false;
		for (int i = 0; i < this.frame.hitBoxes.length; i++) {
			if (other.frame.attackBoxes != null) {
				for (int j = 0; j < other.frame.attackBoxes.length; j++) {
					if (ImageUtil.boxesOverlap(this.posX, this.posY, this.frame.hitBoxes[i],
							other.posX, other.posY, other.frame.attackBoxes[j])) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public final boolean rollDodge(Unit attacker) {
		int attackerRoll = ImageUtil.randomInt(0, 10000);
		// Both thresholds are out of 10000. A hit lands only if the attacker's roll is below its
		// hitThreshold and a second roll is at least this unit's dodgeThreshold: 9000 and 1000
		// give about 0.9 * 0.9 = 81 percent.
		if (attackerRoll < attacker.hitThreshold && ImageUtil.randomInt(0, 10000) >= this.dodgeThreshold) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean rollCrit() {
		// critThreshold is out of 10000, so 2500 gives about a 25 percent chance.
		if (ImageUtil.randomInt(0, 10000) < critThreshold) {
			return true;
		}
		return false;
	}

	void attackTarget(Unit target) {
		if(target.isDead() || target.attacking){ return; }
		// Only skill actions (5 and up) deal contact damage.
		if (action < 5) {
			return;
		}
		if (canHit(target)) {
			// Only groups 9 and 10 let the target dodge. A dodge flashes the target and clears its
			// invincibility.
			if (groupId == 9 || groupId == 10) {
				boolean dodge = target.rollDodge(this);
				if (dodge) {
					target.startFlash(0);
					target.setInvincible(0);
					return;
				}
			}

			int defendPower = 0;
			if (target.groupId == 0) {
				defendPower = ((PlayerCharacter) target).defense;
			}
			// Only the player subtracts defense. With skillDamage 50 and defense 20, raw damage is
			// 30 with ±3 variance; a result of 0 or less becomes 1. A crit of 33 gives 49.
			int rawDamage = skillDamage - defendPower;
			int finalDamage = rawDamage + ImageUtil.randomInt(-rawDamage * 10 / 100, rawDamage * 10 / 100);
			if (finalDamage <= 0) {
				finalDamage = 1;
			}

			if (this.rollCrit()) {
				// The target's critical flag must be set before takeDamage, which copies it into
				// the floating number.
				target.critical = true;
				finalDamage = finalDamage * 3 / 2;
			} else {
				target.critical = false;
			}

			if (target.groupId == 0) {
				faceTarget(target);
				if (!target.isDead()) {
					// setAction(2) runs before takeDamage, so a lethal hit's action 4 in
					// takeDamage is not overwritten.
					target.setAction((byte) 2);
				}
				// 10 ticks of invincibility keep the same swing from hitting again on the
				// following frames.
				target.setInvincible(10);
				target.takeDamage(finalDamage);
				target.resetHitBox();
				((PlayerCharacter) target).recalcDamage();
				((PlayerCharacter) target).comboCount = 0;
			} else {
				faceTarget(target);
				if (!target.isDead()) {
					target.setAction((byte) 2);
				}
				target.setInvincible(10);
				target.takeDamage(finalDamage);
				target.resetHitBox();
			}
		}
	}

	/**
	 * Tests a skill effect frame placed at (tx, ty) against a candidate. The step wraps modulo the
	 * pose length, and only active frames count. An invincible living candidate or a null one is
	 * never in range.
	 */
	static boolean isInRange(Unit candidate, ActionFile skill, int pose, int step, int tx, int ty) {
		if(candidate==null){ return false; }
		if (candidate.invincibleTicks>0 && !candidate.isDead()) {
			return false;
		} else {
			int frameIndex = step % skill.poses[pose].size;
			boolean active = skill.poses[pose].active[frameIndex];
			HitData frame = skill.actions[skill.poses[pose].frameIds[frameIndex]];
			if (active && candidate.canHit) {
				for (int j = 0; j < frame.hitBoxes.length; j++) {
					if (candidate.frame.attackBoxes != null) {
						for (int k = 0; k < candidate.frame.attackBoxes.length; k++) {
							if (ImageUtil.boxesOverlap(tx, ty, frame.hitBoxes[j], candidate.posX, candidate.posY, candidate.frame.attackBoxes[k])) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

	final void attack(Unit other, int damage) {
		// The passed damage is replaced for the player (group 0) and for group 14 by skillDamage
		// minus their defense. Other groups take the passed damage as given.
		if (other.groupId == 0) {
			damage = this.skillDamage - ((PlayerCharacter) other).defense;
		} else if (other.groupId == 14) {
			damage = this.skillDamage - ((Summon) other).defensePower;
		}
		// There is no hit-box or dodge check here; the callers in update use isInRange first. The
		// variance, minimum 1 and crit rule match attackTarget.
		faceTarget(other);
		int attack = damage + ImageUtil.randomInt(-damage * 10 / 100, damage * 10 / 100);

		if (attack <= 0) {
			attack = 1;
		}

		if (this.rollCrit()) {
			other.critical = true;
			attack = attack * 3 / 2;
		} else {
			other.critical = false;
		}

		if (other.groupId == 0) {
			if (!other.isDead()) {
				other.setAction((byte) 2);
			}
			((PlayerCharacter) other).recalcDamage();
			((PlayerCharacter) other).comboCount = 0;
		} else if (other.groupId == 14) {
			if (!other.isDead()) {
				other.setAction((byte) 2);
			}
		}
		other.takeDamage(attack);
		other.resetHitBox();
		// The 5-tick invincibility makes isInRange skip the target on the next steps of the same
		// effect.
		other.setInvincible(5);
	}

	public final void takeDamage(int damage) {
		// The player takes no damage while the game phase is not 0.
		if (groupId == 0 && Game.instance.getPhase() != 0) {
			return;
		}
		idleTicks = 0;
		canHit = false;
		// The floating number is queued before the death check, so hits on a unit with 0 hp still
		// show a number.
		if (buffTimers[1] > 0) {
			buffTimers[2] = buffTimers[1];
			buffValues[2] = buffValues[1];
			buffIsMax[2] = buffIsMax[1];
		}
		if (buffTimers[0] > 0) {
			buffTimers[1] = buffTimers[0];
			buffValues[1] = buffValues[0];
			buffIsMax[1] = buffIsMax[0];
		}
		buffTimers[0] = 10;
		buffValues[0] = damage;
		buffIsMax[0] = this.critical;
		barOffsetY = frame.mainBox.y;
		if(isDead()){return;}
		if (hp > damage) {
			hp -= damage;
			
			// Group 10 units with a description show it and cancel the player's skills on every
			// hit that leaves hp at or below a third of maxHp, e.g. 100 of 300.
			if (hp <= maxHp / 3) {
				if (groupId == 10 && description != null) {
					Game.instance.player.cancelSkills(true);
					Game.instance.showText(description, false);
				}
			}
			if (groupId == 0) {
				// Damage the player takes is added to Game.instance.score.
				Game.instance.score += damage;
			}
		} else {
			// Lethal hit. The player starts action 4, the death animation. Group 14 has its own
			// handling depending on partner and summon state, and every other group is reported
			// through onDefeated.
			hp = 0;
			if (groupId == 0) {
				setAction((byte) 4);
			} else if (groupId == 14) {
				if (Game.instance.hasPartner) {
					if (Game.instance.hasSummon) {
						if(Game.instance.escaped){return;}
						Game.instance.openShop(5);
					} else {
						resetState2();
						Game.instance.showMessage("阿希娜丧失了战斗力。", 0);
					}
				} else {
					Game.instance.player.energy = 0;
					resetState2();
					Game.instance.showMessage("阿希娜丧失了战斗力。", 0);
				}
			} else {
				Game.instance.onDefeated(this);
			}
		}
	}

	final boolean isDead() {
		if(this.hp<=0)return true;
		return false;
	}

	public final void startFlash(int type) {
		// type is not used; slot 0 restarts at 10 ticks. paint draws tile i of flashImage for each
		// live slot, rising as the timer runs down.
		flashTimers[0] = 10;
	}

	public final void clearInvincible() {
		invincibleTicks = 0;
	}

	public final void setInvincible(int duration) {
		invincibleTicks = duration;
	}

	public final void resetHitBox() {
		// Starts the hit effect for one run of hitEffect's pose 0; update counts effectTicks and
		// paint draws it.
		effectDuration = Game.hitEffect.poses[0].size - 1;
		effectTicks = 0;
	}

	public final void die() {
		// Groups 10 and 16 are finished at once. For group 16 each finish counts down the summon
		// count that layer 224 waits on.
		if (groupId == 10) {
			finished = true;
			return;
		}
		if (groupId == 16) {
			finished = true;
			Game.instance.pendingSpawns--;
			return;
		}
		// Outside mode 751, a unit out of lives stays dead and is finished. Otherwise it goes
		// back to its spawn point, homeX and homeY, set in the constructor, and waits in the
		// attacking state to revive.
		if (Game.instance.mode != 751 && lives <= 0) {
			finished = true;
			return;
		}
		// attacking = true marks the unit as waiting: update's revive path needs it, and
		// pickTarget skips the unit.
		hp = 0;
		attacking = true;
		active = false;
		posX = homeX;
		posY = homeY;
		resetState2();
		resetState();
	}

	public void resetState2() {
		// Clears every timer and returns to action 0; hp and lives are left unchanged.
		for (int i = 0; i < buffTimers.length; i++) {
			buffTimers[i] = 0;
		}
		for (int i = 0; i < flashTimers.length; i++) {
			flashTimers[i] = 0;
		}
		for (int i = 0; i < hitDurations.length; i++) {
			hitDurations[i] = 0;
			hitTimers[i] = 0;
			hitKinds[i] = 0;
		}
		idleTicks = 0;
		effectDuration = 0;
		invincibleTicks = 0;
		phaseTicks = 0;
		phaseDuration = 0;
		frameIndex2 = 0;
		frameCount = 0;
		delayTicks = 0;
		stunTicks = 0;
		fallen = false;
		resetState();
	}

	public void update() { 

		// During the death effect only the counter runs; after finishTicks ticks die takes over.
		if (actionType == 2) {
			if (finishTicks > 0) {
				finishCounter++;
				if (finishCounter >= finishTicks) {
					finishTicks = 0;
					finishCounter = 0;
					die();
					return;
				}
			}
		} else {
			if (isDead() && attacking) {
				// Outside mode 751 a waiting unit revives at full hp after 60 ticks, using one of
				// its lives (one by default). In mode 751 it revives at once while the shared
				// Game.reviveCount is below 40.
				if (Game.instance.mode != 751) {
					if (lives > 0) {
						if (respawnTicks < 60) {
							respawnTicks++;
						} else {
							respawnTicks=0;
							lives--;
							this.hp=this.maxHp;
							attacking = false;
						}
					}
				} else if (Game.instance.reviveCount < 40) {
					Game.instance.reviveCount++;
					this.hp=this.maxHp;
					attacking = false;
				}

			}
			
			// The animation is advanced before the skill checks, so triggerSkill has already set
			// up frameCount and skillPos for this tick.
			updateFrame();

			switch (this.layer) {
			case 223:
				// Skill 1 of layer 223 runs while stunTicks > 0. Each round waits delayTicks,
				// plays skills[1] pose 1 over frameCount steps at skillPos, then re-aims at target
				// after a 20-tick delay. When stunTicks reaches 0 the unit goes back to action 0
				// and the player's target2 is cleared.
				if (this.facing2 == 1) {
					if (this.stunTicks > 0) {
						if (this.delayTicks > 0) {
							this.delayTicks--;
							break;
						}
						if (this.frameIndex2 < this.frameCount) {
							if (isInRange(target, this.skills[1], 1, this.frameIndex2, this.skillPos[0][0],
									this.skillPos[0][1])) {
								this.attack(target, this.skillDamage);
							}
							this.frameIndex2++;
							break;
						}
						this.stunTicks--;
						if (this.stunTicks == 0) {
							this.setAction((byte) 0);
							Game.instance.player.target2=null;
							break;
						}
						this.frameIndex2 = 0;
						this.delayTicks = 20;
						this.frameCount = this.skills[1].poses[1].size - 1;
						this.skillPos[0][0] = target.posX;
						this.skillPos[0][1] = target.posY;
					}
					break;
				}
				// Skill 0 checks both effect poses against the player and against the partner
				// while one is present and the game has not escaped.
				if (this.frameIndex2 < this.frameCount) {
					if (isInRange(Game.instance.player, this.skills[0], 0, this.frameIndex2, this.skillPos[0][0],
							this.skillPos[0][1])
							|| isInRange(Game.instance.player, this.skills[0], 1, this.frameIndex2,
									this.skillPos[0][0], this.skillPos[0][1])) {
						this.attack(Game.instance.player, this.skillDamage);
					}
					if (Game.instance.partner != null && !Game.instance.escaped
							&& (isInRange(Game.instance.partner, this.skills[0], 0, this.frameIndex2,
									this.skillPos[0][0], this.skillPos[0][1])
									|| isInRange(Game.instance.partner, this.skills[0], 1, this.frameIndex2,
											this.skillPos[0][0], this.skillPos[0][1]))) {
						this.attack(Game.instance.partner, this.skillDamage);
					}
					this.frameIndex2++;
					break;
				}
				// The effect ended; frameCount 0 also stops paint drawing it.
				this.frameIndex2 = 0;
				this.frameCount = 0;
				break;
			case 222:
				if (this.facing2 == 1) {
					if (this.frameIndex2 < this.frameCount) {
						if (isInRange(target, this.skills[0], 0, this.frameIndex2, this.skillPos[0][0],
								this.skillPos[0][1])) {
							this.attack(target, this.skillDamage);
						}
						this.frameIndex2++;
						break;
					}
					this.frameIndex2 = 0;
					this.frameCount = 0;
				}
				break;
			case 221:
				if (this.facing2 == 1){
					if(this.frameIndex2 < this.frameCount){
						if (isInRange(target, skills[0], skillDir, this.frameIndex2, skillPos[0][0], skillPos[0][1])){
							attack(target, skillDamage);
						}
						frameIndex2++;
						break;
					}
					this.frameIndex2 = 0;
					this.frameCount = 0;
				}
				break;
			default:
				break;
			}

			// Floating numbers fade even while the unit is dead.
			for (int i = 0; i < buffTimers.length; i++) {
				if (buffTimers[i] > 0) {
					buffTimers[i]--;
				}
			}
			if (!isDead()) {
				if (groupId == 10) {
					// slow regeneration every 80 ticks
					if (idleTicks < 80) {
						idleTicks++;
					} else if (hp > 0) {
						idleTicks = 0;
						heal(10);
					}
					// Ends the summoning pose held by updateFrame once both summons are finished.
					if (layer == 224 && action == 6 && frameIndex == animation.size - 1
							&& Game.instance.pendingSpawns == 0) {
						resetState();
					}
				}
				if (actionType == 0) {
					// Cooldowns run only while the unit is idle or walking. With offsets[i] = 30
					// the counter reaches 30 after 30 ticks, and the next tick marks the skill
					// ready.
					for (int i = 0; i < level.offsets.length; i++) {
						if (!skillReady[i]) {
							if (skillCooldown[i] < level.offsets[i]) {
								skillCooldown[i]++;
							} else {
								skillReady[i] = true;
							}
						}
					}
				}
				if (effectId >= 0) {
					// effectTimer counts down by Game.frameTime, and effectId -1 hides the status
					// icon.
					if (effectTimer >= Game.frameTime) {
						effectTimer -= Game.frameTime;
					} else {
						effectTimer = 0;
						effectId = -1;
					}
				}
				for (int i = 0; i < hitDurations.length; i++) {
					if (hitDurations[i] > 0) {
						hitTimers[i]++;
						// Damage-over-time applies each time the timer hits a multiple of ticksPerSecond
						// / 10; ticksPerSecond must be at least 10 or the modulo divides by zero.
						if (hitTimers[i] % (Game.ticksPerSecond / 10) == 0) {
							takeDamage(hitKinds[i]);
							if (isDead()) {
								return;
							}
						}
						// Slot i ends. Ending slot 1 starts bossPhase for the length of
						// statusEffects pose 5.
						if (hitTimers[i] >= hitDurations[i]) {
							hitTimers[i] = 0;
							hitDurations[i] = 0;
							if (i == 1) {
								bossPhase = true;
								phaseDuration = Game.statusEffects.poses[5].size;
							}
						}
					}
				}
				if (invincibleTicks > 0) {
					invincibleTicks--;
					System.out.println("无敌时间：" + invincibleTicks);
				}
				if (phaseDuration > 0) {
					phaseTicks++;
					if (phaseTicks >= phaseDuration) {
						phaseTicks = 0;
						phaseDuration = 0;
						bossPhase = false;
					}
				}
				for (int i = 0; i < flashTimers.length; i++) {
					if (flashTimers[i] > 0) {
						flashTimers[i]--;
					}
				}
			}
			// The hit effect keeps playing after death.
			if (effectDuration > 0) {
				effectTicks++;
				if (effectTicks >= effectDuration) {
					effectDuration = 0;
					effectTicks = 0;
				}
			}
		}
	}

	public void paint(Graphics g, int screenX, int screenY, int offsetX, int offsetY) {
		// World to screen: subtract the camera position, then add the caller's offset.
		int drawX = posX - screenX + offsetX;
		int drawY = posY - screenY + offsetY;
		if (actionType == 2) {
			Game.deathEffect.drawPose(g, 0, finishCounter, drawX, drawY);
			return;
		}
		if (actionSet != null) {
			try {
				switch (this.layer) {
				// Layer 223 draws skill 0's pose 1 behind the body and pose 0 in front.
				case 223:
					if (frameCount > 0) {
						if (facing2 == 0) {
							skills[0].drawPose(g, 1,
									this.frameIndex2,
									skillPos[0][0] - screenX + offsetX,
									skillPos[0][1] - screenY + offsetY);
						}
					}
				default:
					break;
				}

				actionSet.drawPart(g, frame, drawX, drawY);
				

				switch (this.layer) {
				case 223:
					if (frameCount > 0) {
						if (facing2 == 0) {
							skills[0].drawPose(g, 0, frameIndex2,
									skillPos[0][0] - screenX + offsetX,
									skillPos[0][1] - screenY + offsetY);
						}
					}
					break;
				case 222:
					if (frameCount > 0) {
						if (facing2 == 1) {
							skills[0].drawPose(g, 0, this.frameIndex2,
									skillPos[0][0] - screenX + offsetX,
									skillPos[0][1] - screenY + offsetY);
						}
					}
					break;
				case 221:
					if (frameCount > 0) {
						if (facing2 == 1) {
							skills[0].drawPose(g, skillDir, frameIndex2,
									skillPos[0][0] - screenX + offsetX,
									skillPos[0][1] - screenY + offsetY);
						}
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("ID=" + layer);
			}
			if (effectId >= 0) {
				int effectY = drawY + frame.mainBox.y - (Game.statusEffects.height << 1);
				Game.statusEffects.drawPose(g, effectId, ImageUtil.tickCount, drawX, effectY);
			}
			if (hitEffectId >= 0) {
				int hitY = drawY + frame.mainBox.y - (Game.effects.height << 1);
				Game.effects.drawPose(g, hitEffectId, ImageUtil.tickCount, drawX, hitY);
			}

			if (groupId == 9 && action == 2) {
				// Group 9 shows a 20 by 4 hp bar only while in action 2. The fill is hp * 19 /
				// maxHp, so 50 of 100 hp gives 9 px.
				int barX = drawX + (frameWidth - 20) / 2;
				int barY = drawY + frame.mainBox.y - 8;
				g.setClip(barX, barY, 20 + 1, 4 + 1);
				g.setColor(0x3D3D38);
				g.fillRect(barX + 1, barY + 1, 20 - 1, 4 - 1);
				g.setColor(0xFFFF00);
				g.fillRect(barX + 1, barY + 1, hp * (20 - 1) / maxHp, 4 - 1);
				g.setColor(0xF3C86C);
				g.drawLine(barX + 1, barY + 1, barX + hp * (20 - 1) / maxHp, barY + 1);
				g.drawLine(barX + 1, barY + 4 - 1, barX + hp * (20 - 1) / maxHp, barY + 4 - 1);
				g.setColor(0xF3886C);
				g.drawLine(barX + 1, barY, barX + 20 - 1, barY);
				g.drawLine(barX + 1, barY + 4, barX + 20 - 1, barY + 4);
				g.drawLine(barX, barY + 1, barX, barY + 4 - 1);
				g.drawLine(barX + 20, barY + 1, barX + 20, barY + 4 - 1);
			}

			for (int i = 0; i < hitTimers.length; i++) {
				if (hitTimers[i] <= 0)
					continue;
				// Slot 1's icon sits at the top of the frame; the other slots are raised by a
				// third of mainBox height.
				if (i == 1) {
					int effectY = drawY;
					int effectX = drawX + (frameWidth - 12 >> 1);
					Game.statusEffects.drawPose(g, i, ImageUtil.frameCount, effectX, effectY);
				} else {
					int effectY = drawY - frame.mainBox.height / 3;
					int effectX = drawX + (frameWidth - 12 >> 1);
					Game.statusEffects.drawPose(g, i, ImageUtil.frameCount, effectX, effectY);
				}
			}

			if (bossPhase) {
				Game.statusEffects.drawPose(g, 5, phaseTicks, drawX, drawY);
			}
			for (int i = 0; i < 2; i++) {
				if (flashTimers[i] > 0) {
					int headX = drawX + (frameWidth >> 1) - (Game.flashImage.getWidth() >> 1);
					int headY = drawY - frame.mainBox.height - Game.flashImage.getHeight() - 10
							+ flashTimers[i];
					ImageUtil.drawTile(g, Game.flashImage, i, Game.flashImage.getWidth(), Game.flashImage.getHeight(),
							0, headX, headY);

				}
			}
			
			if (effectDuration > 0) {
				int effectScreenX = drawX;
				int effectScreenY = drawY;
				// The hit effect is drawn higher for the larger layers 222 to 224 and 10 px up for
				// the rest.
				switch (layer) {
				case 224:
				case 223:
					effectScreenY -= 70;
					break;
				case 222:
					effectScreenX -= 20;
					effectScreenY -= 70;
					break;
				default:
					effectScreenY -= 10;
					break;
				}
				int pose = this.facing < 2 ? this.facing : this.altDirection;
				Game.hitEffect.drawPose(g, pose, effectTicks, effectScreenX, effectScreenY);
			}
			

			// Older numbers are drawn first so the newest ends up on top. Each rises 5 px per
			// tick, e.g. timer 4 is 30 px up. Crit numbers use bigDigitImage, and each strip holds
			// 10 glyphs.
			for (int i = buffTimers.length - 1; i >= 0; i--) {
				if (buffTimers[i] > 0 && buffValues[i] > 0) {
					int glyphW = Game.digitImage.getWidth() / 10;
					Image glyphImage = Game.digitImage;
					if(buffIsMax[i]){
						glyphW = Game.bigDigitImage.getWidth() / 10;
						glyphImage = Game.bigDigitImage;
					}
				
					String text = "/" + buffValues[i];
					// Centring uses the value's width plus one extra glyph for the prefix.
					int numberX = drawX + (frameWidth - glyphW * text.length()) / 2;
					int numberY = drawY + barOffsetY - (10 - buffTimers[i]) * 5;
					Game.drawNumber(g, glyphImage, buffValues[i], numberX, numberY, 6, 0, 0);
				}
			}
			
		}
	}

	public final boolean canHit(int x, int y, int w, int h) {
		if (actionSet == null)
			return false;
		boolean hit;
		// The w and h arguments are not used: the test is against a 240 by 320 area at (x, y),
		// first using mainBox and then the frame bounds.
		hit = ImageUtil
				.rectsOverlap(this.posX + this.frame.mainBox.x, this.posY + this.frame.mainBox.y, this.frame.mainBox.width,
						this.frame.mainBox.height, x, y, 240, 320);
		if (hit)return hit;
		return ImageUtil.rectsOverlap(posX, posY, frameWidth, frameHeight, x, y, 240, 320);
	}

	public final boolean collidesWith(Actor other) {
		int centerX = this.posX + (this.frameWidth >> 1);
		int centerY = this.posY + (this.frameHeight >> 1);
		int otherCenterX = other.posX + (other.frameWidth >> 1);
		int otherCenterY = other.posY + (other.frameHeight >> 1);
		int deltaX = Math.abs(otherCenterX - centerX);
		int deltaY = Math.abs(otherCenterY - centerY);
		// True when the centres are within the summed half-sizes plus 15 px across and 10 px down.
		// Widths 30 and 40 allow deltaX < 15 + 15 + 20 = 50.
		if (deltaX < 15 + (this.frameWidth >> 1) + (other.frameWidth >> 1)
				&& deltaY < 10 + (this.frameHeight >> 1) + (other.frameHeight >> 1)) {
			return true;
		}
		return false;
	}

	public final void faceTarget(Unit target) {
		// Turns the target toward this unit: a target with greater x gets facing 0, otherwise 1.
		if (target.posX > this.posX) {
			target.setFacing((byte) 0);
		} else {
			target.setFacing((byte) 1);
		}
	}

	public final void heal(int healAmount) {
		// Adds 10 hp and clamps to the range 0 to maxHp; update's regeneration passes 10.
		this.hp += 10;
		if (this.hp > this.maxHp) {
			this.hp = this.maxHp;
		} else if (this.hp < 0) {
			this.hp = 0;
		}
	}

	private static void spawnUnit(int id, TileData level, int spawnX, int spawnY, byte direction, Unit target) {
		// A summon shares the caster's target and gets priority 1 and the given facing before it
		// joins the game.
		Unit spawn = new Unit(id, level, spawnX, spawnY);
		spawn.target=target;
		spawn.priority = 1;
		spawn.setFacing(direction);
		Game.instance.addSprite(spawn);
	}

	public final void spawnEffect(Unit owner, ActionFile skillAction, int skillIndex, int posX, int posY, byte skillDirection,
			byte status, boolean hit, boolean flipped) {
		ActionSprite skill = new ActionSprite(owner, posX, posY, skillDirection, status, skillAction, skillIndex);

		// A player owner passes its attack stat. Other owners pass skillDamage, which layer 225
		// first recomputes for skill 0 with the setSkillIndex formula.
		if (owner instanceof PlayerCharacter) {
			skill.start(((PlayerCharacter) owner).attack, (byte) 0);
		} else {
			if (this.layer == 225) {
				this.skillDamage = this.level.tileIds[0] + (this.level_ > 0 ? (this.level_ - 1) * this.level.widths[0] : 0);
			}
			skill.start(this.skillDamage, (byte) 0);
		}
		skill.hit = hit;
		skill.flipped = false;
		Game.instance.addSprite(skill);
	}

}
