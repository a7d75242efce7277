/*
 * A combat unit summoned for an owner, which must be a PlayerCharacter because updateStats casts
 * it, with stats scaled from that owner. setAction picks the pose through applyFrame, and for
 * actions 5 and 6 calls triggerSkill to set up the attack. update then drives that attack through
 * the shared fields facing2, frameIndex2, frameCount, delayTicks, burstCount and offsetX/offsetY,
 * and also runs cooldown, status and hit timers. paint draws from the same state. triggerSkill
 * reads facing2, so setSkillIndex chooses the mode before setAction switches to action 6: 1 is a
 * timed burst of shots, 2 is an area hit and any other value fires one projectile.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Summon extends Unit {
	/**
	 * Offset for the aura pose drawn in paint; applyFrame sets it per animId.
	 */
	private int drawOffsetX = 0;
	private int drawOffsetY = 0;
	/**
	 * Effect position relative to posX/posY, used by update when spawning effects and by paint.
	 */
	private int offsetX;
	private int offsetY;
	/**
	 * Shots left in a burst (mode 1); triggerSkill starts it at 5.
	 */
	private int burstCount;
	Unit owner;

	/**
	 * level must be set before loadActions, which reads its description, attributes and values.
	 * The two cooldown arrays get one slot per entry of level.offsets, which update treats as
	 * per-skill cooldown limits.
	 */
	public Summon(TileData tileData, Unit owner) {
		this.owner = owner;
		this.level = tileData;
		this.actorId = -2;
		this.priority = 1;
		this.groupId = 14;
		this.loadActions();
		this.stateLevel = 4;
		this.skillCooldown = new int[this.level.offsets.length];
		this.skillReady = new boolean[this.level.offsets.length];
	}

	/**
	 * skills[0] (skill_17) drives the area mode and skills[1] (skill_20) supplies the projectile.
	 */
	public final void loadActions() {
		this.loadAnimations(this.level.description, this.level.attributes, this.level.values);
		this.resetState();
		this.skills = new ActionFile[2];
		String[] skill17Parts;
		(skill17Parts = new String[1])[0] = "skill_17";
		this.skills[0] = KeyState.loadActionFile("skill_17", skill17Parts, false);
		String[] skill20Parts;
		(skill20Parts = new String[1])[0] = "skill_20";
		this.skills[1] = KeyState.loadActionFile("skill_20", skill20Parts, false);
	}

	/**
	 * With reset true the ratio is 1/1, so hp fills to the new maxHp. Otherwise, for example, hp
	 * 30 of an old max of 60 with an owner maxHP of 200 gives a max of 140 and hp 140*30/60 = 70.
	 * The long cast keeps that product from overflowing. Integer division truncates, so an owner
	 * attack of 55 gives 44.
	 */
	public final void updateStats(boolean reset) {
		int hpScale = 1;
		int hpBase = 1;
		if (!reset) {
			hpScale = this.hp;
			hpBase = this.maxHp;
		}

		// Stats are derived from the owner; current hp keeps its ratio to max hp
		this.maxHp = ((PlayerCharacter) this.owner).maxHP * 70 / 100;
		this.hp = (int) ((long) this.maxHp * hpScale / hpBase);
		this.areaDamage = ((PlayerCharacter) this.owner).attack * 80 / 100;
		this.defensePower = ((PlayerCharacter) this.owner).defense * 80 / 100;
		this.critThreshold = ((PlayerCharacter) this.owner).critThreshold * 120 / 100;
		this.hitThreshold = ((PlayerCharacter) this.owner).hitThreshold;
		this.dodgeThreshold = ((PlayerCharacter) this.owner).dodgeThreshold * 10 / 100;
	}

	public final void update() {
		// In actionType 2 the unit neither animates nor runs timers; it only counts finishCounter
		// up to finishTicks and then clears both.
		if (this.actionType == 2) {
			if (this.finishTicks > 0) {
				++this.finishCounter;
				if (this.finishCounter >= this.finishTicks) {
					this.finishTicks = 0;
					this.finishCounter = 0;
					return;
				}
			}

		} else {
			this.updateFrame();
			Summon self = this;
			// In action 5 with mode 0 the effect slides 7 px per update for the first four frames,
			// 28 px in all, to the right for animId 10 and to the left otherwise. From frame 4 on,
			// each update spawns pose 18 or 19 at that spot.
			if (this.action == 5 && self.facing2 == 0) {
				if (self.frameIndex < 4) {
					if (self.animId == 10) {
						self.offsetX += 7;
					} else {
						self.offsetX -= 7;
					}
				} else if (self.animId == 10) {
					self.spawnEffect(self, self.actionSet, 18, self.posX + self.offsetX, self.posY + self.offsetY, (byte) 0, (byte) 16, true, false);
				} else {
					self.spawnEffect(self, self.actionSet, 19, self.posX + self.offsetX, self.posY + self.offsetY, (byte) 1, (byte) 16, true, false);
				}
			}

			// Burst: first wait out delayTicks, while paint plays pose 22. Then step frameIndex2
			// to frameCount; at the end spawn a shot, reload frameCount from pose 16 or 17 and
			// pick a new vertical offset of -35 plus randomInt(-15, 15). After the fifth shot the
			// mode returns to -1 and the pose resets.
			if (self.facing2 == 1) {
				if (self.delayTicks > 0) {
					--self.delayTicks;
				} else if (self.burstCount > 0) {
					if (self.frameIndex2 < self.frameCount) {
						++self.frameIndex2;
					} else {
						self.frameIndex2 = 0;
						if (self.animId == 12) {
							self.spawnEffect(self, self.actionSet, 20, self.posX + self.offsetX, self.posY + self.offsetY, (byte) 0, (byte) 16, true, false);
							self.frameCount = self.actionSet.poses[16].size - 1;
							self.offsetX = -26;
							self.offsetY = -35 + ImageUtil.randomInt(-15, 15);
						} else {
							self.spawnEffect(self, self.actionSet, 21, self.posX + self.offsetX, self.posY + self.offsetY, (byte) 1, (byte) 16, true, false);
							self.frameCount = self.actionSet.poses[17].size - 1;
							self.offsetX = 38;
							self.offsetY = -35 + ImageUtil.randomInt(-15, 15);
						}

						--self.burstCount;
						if (self.burstCount == 0) {
							self.facing2 = -1;
							self.resetState();
						}
					}
				}
			} else if (self.facing2 == 2) {
				// Area: on each frame of skills[0] pose 0, every living unit that is not
				// invincible and overlaps part 0 or 1 at skillPos is attacked. A unit that stays
				// in range is hit again on every frame. Past the last frame the mode clears and
				// the pose resets.
				if (self.frameIndex2 < self.frameCount) {
					int size = Game.instance.units.size();

					for (int index = 0; index < size; ++index) {
						Unit target;
						if (!(target = (Unit) Game.instance.units.elementAt(index)).isDead() && target.invincibleTicks <= 0 && (this.isInRange(target, self.skills[0], 0, self.frameIndex2, self.skillPos[0][0], self.skillPos[0][1]) || this.isInRange(target, self.skills[0], 1, self.frameIndex2, self.skillPos[0][0], self.skillPos[0][1]))) {
							self.attack(target, self.skillDamage);
						}
					}

					++self.frameIndex2;
				} else {
					self.frameIndex2 = 0;
					self.frameCount = 0;
					self.facing2 = -1;
					self.resetState();
				}
			}

			// Counting buffTimers down makes paint raise the floating numbers.
			for (int index = 0; index < self.buffTimers.length; ++index) {
				if (self.buffTimers[index] > 0) {
					self.buffTimers[index]--;
				}
			}

			if (!this.isDead()) {
				// Regeneration for group 10: idleTicks climbs from 0 to 80 and the next update
				// heals 10 and restarts, one heal per 81 updates while hp is above 0.
				if (self.groupId == 10) {
					if (this.idleTicks < 80) {
						++this.idleTicks;
					} else if (this.hp > 0) {
						this.idleTicks = 0;
						this.heal(10);
					}
				}

				// Cooldowns advance only in actionType 0, that is actions 0 and 1. A counter that
				// has reached its limit in level.offsets marks the skill ready on the following
				// update.
				if (this.actionType == 0) {
					int count = this.level.offsets.length;

					for (int index = 0; index < count; ++index) {
						if (!this.skillReady[index]) {
							if (this.skillCooldown[index] < this.level.offsets[index]) {
								++this.skillCooldown[index];
							} else {
								this.skillReady[index] = true;
							}
						}
					}
				}

				// effectTimer drains by Game.frameTime; when less than one step remains, the
				// effect is cleared.
				if (this.effectId >= 0) {
					if (this.effectTimer >= Game.frameTime) {
						this.effectTimer -= Game.frameTime;
					} else {
						this.effectTimer = 0;
						this.effectId = -1;
					}
				}

				// With ticksPerSecond at 20, for example, the effect applies every 2 ticks.
				for (int index = 0; index < this.hitDurations.length; ++index) {
					if (this.hitDurations[index] > 0) {
						++this.hitTimers[index];
						// The hit effect plays every ticksPerSecond/10 ticks. If it kills the
						// unit, the update stops at once so a dead unit runs no further timers.
						if (this.hitTimers[index] % (Game.ticksPerSecond / 10) == 0) {
							this.takeDamage(this.hitKinds[index]);
							if (this.isDead()) {
								return;
							}
						}

						// When hit effect 1 ends, a boss phase starts that lasts as many ticks as
						// status pose 5 has frames; paint draws that pose with phaseTicks.
						if (this.hitTimers[index] >= this.hitDurations[index]) {
							this.hitTimers[index] = 0;
							this.hitDurations[index] = 0;
							if (index == 1) {
								this.bossPhase = true;
								this.phaseDuration = Game.statusEffects.poses[5].size;
							}
						}
					}
				}

				if (this.invincibleTicks > 0) {
					--this.invincibleTicks;
				}

				if (this.phaseDuration > 0) {
					++this.phaseTicks;
					if (this.phaseTicks >= this.phaseDuration) {
						this.phaseTicks = 0;
						this.phaseDuration = 0;
						this.bossPhase = false;
					}
				}

				for (int index = 0; index < this.flashTimers.length; ++index) {
					if (this.flashTimers[index] > 0) {
						this.flashTimers[index]--;
					}
				}
			}

			// This runs even for a dead unit, so paint's hit effect can play to its end.
			if (this.effectDuration > 0) {
				++this.effectTicks;
				if (this.effectTicks >= this.effectDuration) {
					this.effectDuration = 0;
					this.effectTicks = 0;
				}
			}

		}
	}

	/**
	 * Nothing advances while paused. With animated set, the frame comes straight from the pose,
	 * skipping applyFrame's hit flags and offsets.
	 */
	public final void updateFrame() {
		if (!super.paused) {
			if (super.frameIndex < super.animation.size - 1) {
				if (super.animated) {
					super.animation = super.actionSet.poses[super.animId];
					super.frame = super.actionSet.actions[super.animation.frameIds[super.frameIndex]];
				} else {
					this.applyFrame();
				}

				++super.frameIndex;
			} else {
				// At the last frame: actions 0 and 1 loop, 4 calls die and 6 loops while facing2
				// is below 3 (the modes -1 to 2). Any other action resets its state.
				if (!super.animated) {
					switch (super.action) {
						case 0:
						case 1:
							this.applyFrame();
							super.frameIndex = 0;
							break;
						case 2:
						case 3:
						case 5:
						default:
							this.resetState();
							break;
						case 4:
							this.die();
							break;
						case 6:
							this.applyFrame();
							if (super.facing2 < 3) {
								super.frameIndex = 0;
							} else {
								this.resetState();
							}
					}
				} else {
					super.animation = super.actionSet.poses[super.animId];
					super.frame = super.actionSet.actions[super.animation.frameIds[super.frameIndex]];
					// With looping false the index wraps to 0; with looping true it holds on the
					// last frame.
					if (!super.looping) {
						super.frameIndex = 0;
					}
				}

			}
		}
	}

	final void triggerSkill() {
		// Called from setAction for action 5 or 6. Action 5 only places the effect at its start:
		// -26/-35 for animId 10, otherwise 38/-35.
		if (this.action == 5) {
			if (this.animId == 10) {
				this.offsetX = -26;
				this.offsetY = -35;
			} else {
				this.offsetX = 38;
				this.offsetY = -35;
			}

		} else if (super.action == 6) {
			if (super.facing2 == 1) {
				this.burstCount = 5;
				// The burst waits one tick per frame of pose 22 after the first; paint uses this
				// countdown to play pose 22.
				this.delayTicks = super.actionSet.poses[22].size - 1;
				if (super.animId == 12) {
					this.frameCount = super.actionSet.poses[16].size - 1;
				} else {
					this.frameCount = super.actionSet.poses[17].size - 1;
				}

				this.frameIndex2 = 0;
				if (super.animId == 12) {
					this.offsetX = -26;
					// Offsets span -35 plus randomInt(-20, 21).
					this.offsetY = -35 + ImageUtil.randomInt(-20, -20 + 41);
				} else {
					this.offsetX = 38;
					this.offsetY = -35 + ImageUtil.randomInt(-20, -20 + 41);
				}

			} else if (super.facing2 == 2) {
				// The area keeps the position the unit had at trigger time, so it does not follow
				// the unit.
				this.frameCount = this.skills[0].poses[0].size - 1;
				this.frameIndex2 = 0;
				this.skillPos = new int[1][2];
				this.skillPos[0][0] = super.posX;
				this.skillPos[0][1] = super.posY;
			} else {
				int velocity;
				int spawnX;
				int direction;
				// applyFrame sets animId to action*2 plus the direction, so an even id means
				// direction 0. That spawns the projectile 5 px left of posX; an odd id spawns it 5
				// px past the right edge. Direction and a speed of 15 are passed on.
				if (super.animId % 2 == 0) {
					velocity = -15;
					spawnX = super.posX - 5;
					direction = 0;
				} else {
					velocity = 15;
					spawnX = super.posX + super.actionSet.width + 5;
					direction = 1;
				}

				this.spawnEffect(this, this.skills[1], 0, spawnX, super.posY, (byte) direction, (byte) Math.abs(velocity), true, false);
			}

		}
	}

	public final void reset() {
		this.resetState();
		// A mode of -1 means no skill is in progress.
		this.facing2 = -1;
		this.delayTicks = 0;
		this.frameCount = 0;
		this.frameIndex2 = 0;
		this.burstCount = 0;
	}

	/**
	 * The damage for the area skill is taken from areaDamage, which updateStats sets to 80% of the
	 * owner's attack.
	 */
	public final void setSkillIndex(int skillIndex) {
		// facing2 holds the skill mode that triggerSkill and update read, not a direction.
		this.facing2 = skillIndex;
		this.skillDamage = this.areaDamage;
	}

	public final void paint(Graphics graphics, int cameraX, int cameraY, int screenX, int screenY) {
		if (this.actionSet != null) {
			int drawX = this.posX - cameraX + screenX;
			int drawY = this.posY - cameraY + screenY;

			// Drawing order: area pose 1 behind the body, then the body, the aura, the action
			// effects and area pose 0 on top. A failed draw is logged with actorId, and the status
			// overlays below still draw.
			try {
				if (this.facing2 == 2 && this.frameCount > 0) {
					this.skills[0].drawPose(graphics, 1, this.frameIndex2, this.skillPos[0][0] - cameraX + screenX, this.skillPos[0][1] - cameraY + screenY);
				}

				this.actionSet.drawPart(graphics, super.frame, drawX, drawY);
				if (this.action < 6) {
					this.actionSet.drawPose(graphics, 14, ImageUtil.tickCount, drawX + this.drawOffsetX, drawY + this.drawOffsetY);
				} else if (this.action == 6) {
					this.actionSet.drawPose(graphics, 15, ImageUtil.tickCount, drawX + this.drawOffsetX, drawY + this.drawOffsetY);
				}

				if (this.animId == 10) {
					this.actionSet.drawPose(graphics, 18, ImageUtil.tickCount, drawX + this.offsetX, drawY + this.offsetY);
				} else if (this.animId == 11) {
					this.actionSet.drawPose(graphics, 19, ImageUtil.tickCount, drawX + this.offsetX, drawY + this.offsetY);
				} else if (this.animId == 12) {
					if (this.delayTicks > 0) {
						// As delayTicks falls toward 1, the frame shown rises from 0 toward the
						// end of pose 22.
						this.actionSet.drawPose(graphics, 22, this.actionSet.poses[22].size - 1 - this.delayTicks, drawX - 24, drawY - 10);
					} else if (this.burstCount > 0) {
						this.actionSet.drawPose(graphics, 20, ImageUtil.tickCount, drawX + this.offsetX, drawY + this.offsetY);
						this.actionSet.drawPose(graphics, 16, this.frameIndex2, drawX - 24, drawY - 10);
					}
				} else if (this.animId == 13) {
					if (this.delayTicks > 0) {
						this.actionSet.drawPose(graphics, 22, this.actionSet.poses[22].size - 1 - this.delayTicks, drawX + 24, drawY - 10);
					} else if (this.burstCount > 0) {
						this.actionSet.drawPose(graphics, 21, ImageUtil.tickCount, drawX + this.offsetX, drawY + this.offsetY);
						this.actionSet.drawPose(graphics, 17, this.frameIndex2, drawX + 24, drawY - 10);
					}
				}

				if (this.facing2 == 2 && this.frameCount > 0) {
					this.skills[0].drawPose(graphics, 0, this.frameIndex2, this.skillPos[0][0] - cameraX + screenX, this.skillPos[0][1] - cameraY + screenY);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("ID=" + this.actorId);
			}

			if (this.effectId >= 0) {
				// The effect icon sits twice the status sheet height above the frame's main box.
				int effectY = drawY + this.frame.mainBox.y - (Game.statusEffects.height << 1);
				Game.statusEffects.drawPose(graphics, this.effectId, ImageUtil.tickCount, drawX, effectY);
			}

			for (int index = 0; index < this.hitTimers.length; ++index) {
				if (this.hitTimers[index] > 0) {
					int hitY = index != 1 ? drawY - this.frame.mainBox.height / 3 : drawY;
					// Centers a 12 px marker: a frameWidth of 40 gives drawX + 14.
					int hitX = drawX + (this.frameWidth - 12 >> 1);
					Game.statusEffects.drawPose(graphics, index, ImageUtil.frameCount, hitX, hitY);
				}
			}

			if (this.bossPhase) {
				Game.statusEffects.drawPose(graphics, 5, this.phaseTicks, drawX, drawY);
			}

			for (int index = 0; index < 2; ++index) {
				if (this.flashTimers[index] > 0) {
					int iconX = drawX + (this.frameWidth >> 1) - (Game.flashImage.getWidth() >> 1);
					// Adding the timer means the icon rises as flashTimers counts down.
					int iconY = drawY - this.frame.mainBox.height - Game.flashImage.getHeight() - 10 + this.flashTimers[index];
					ImageUtil.drawTile(graphics, Game.flashImage, index, Game.flashImage.getWidth(), Game.flashImage.getHeight(), 0, iconX, iconY);
				}
			}

			if (this.effectDuration > 0) {
				Game.hitEffect.drawPose(graphics, 0, this.effectTicks, drawX, drawY);
			}

			for (int index = this.buffTimers.length - 1; index >= 0; --index) {
				if (this.buffTimers[index] > 0 && this.buffValues[index] > 0) {
					int digitWidth = Game.digitImage.getWidth() / 10;
					Image digits = Game.digitImage;
					if (this.buffIsMax[index]) {
						digitWidth = Game.bigDigitImage.getWidth() / 10;
						digits = Game.bigDigitImage;
					}

					String text = "/" + this.buffValues[index];
					// Width is measured for "/" plus the digits, so a value of 25 centers three
					// glyphs. Each tick lowers textY by 5 px: 0 at timer 10, -45 at timer 1.
					int textX = drawX + (this.frameWidth - digitWidth * text.length()) / 2;
					int textY = drawY + this.barOffsetY - (10 - this.buffTimers[index]) * 5;
					Game.drawNumber(graphics, digits, this.buffValues[index], textX, textY, 6, 0, 0);
				}
			}

		}
	}

	public final void setAction(byte newAction) {
		// Setting the current action again does nothing, so an action is never restarted this way.
		if (this.action != newAction) {
			this.action = newAction;
			this.frameIndex = 0;
			if (this.action != 0 && this.action != 1) {
				this.actionType = 1;
			} else {
				this.actionType = 0;
			}

			// The clamp comes after actionType is set, so 7 gives actionType 1 and action 6.
			if (this.action > 6) {
				this.action = 6;
			}

			this.applyFrame();
			// This runs after applyFrame, so triggerSkill sees the new animId.
			if (this.action >= 5) {
				this.triggerSkill();
			}

		}
	}

	public final void applyFrame() {
		try {
			if (this.facing < 2) {
				// Example: action 5 with facing 1 gives animId 11. Facings of 2 and up use
				// altDirection instead.
				this.animId = (this.action << 1) + this.facing;
			} else {
				this.animId = (this.action << 1) + this.altDirection;
			}

			this.animation = this.actionSet.poses[this.animId];
			this.frame = this.actionSet.actions[this.animation.frameIds[this.frameIndex]];
			this.hitActive = this.animation.active[this.frameIndex];
			this.canHit = this.animation.visible[this.frameIndex];
			// For action 1 with facing above 1, only frameOffsetX is zeroed; frameOffsetY keeps
			// its previous value.
			if (this.action == 1 && this.facing > 1) {
				super.frameOffsetX = 0;
			} else {
				super.frameOffsetX = this.animation.offsetX[this.frameIndex];
				super.frameOffsetY = this.animation.offsetY[this.frameIndex];
			}

			// Aura offsets exist only for animIds 0 to 13; other ids keep the previous values.
			switch (this.animId) {
				case 0:
					this.drawOffsetX = 10;
					this.drawOffsetY = -32;
					break;
				case 1:
					this.drawOffsetX = -10;
					this.drawOffsetY = -32;
					break;
				case 2:
					this.drawOffsetX = 16;
					this.drawOffsetY = -36;
					break;
				case 3:
					this.drawOffsetX = -14;
					this.drawOffsetY = -36;
					break;
				case 4:
				case 6:
				case 8:
					this.drawOffsetX = 18;
					this.drawOffsetY = -32;
					break;
				case 5:
				case 7:
				case 9:
					this.drawOffsetX = -16;
					this.drawOffsetY = -32;
					break;
				case 10:
					this.drawOffsetX = 20;
					this.drawOffsetY = -36;
					break;
				case 11:
					this.drawOffsetX = -16;
					this.drawOffsetY = -36;
					break;
				case 12:
					this.drawOffsetX = 20;
					this.drawOffsetY = -36;
					break;
				case 13:
					this.drawOffsetX = -16;
					this.drawOffsetY = -36;
					break;
			}
		} catch (Exception e) {
			System.out.println("ID=" + this.actorId);
			System.out.println("actID=" + this.action);
			System.out.println("curDir=" + this.facing);
			System.out.println("curFrameIndex=" + super.frameIndex);
			System.out.println("frameNum=" + this.animation.size);
			e.printStackTrace();
		}
	}
}
