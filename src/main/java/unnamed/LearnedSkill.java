/*
 * Pairs an ActorDef with its name, taken once at construction, plus two byte fields.
 */
package unnamed;

public final class LearnedSkill {
	public ActorDef def;

	public String ownerName;

	public byte tableIndex, level;

	public LearnedSkill(ActorDef owner) {
		this.def = owner;
		this.ownerName = owner.name;
	}
}
