package unnamed;

public final class PlayerRef {
	public ActorDef owner;

	public String ownerName;

	public byte status, kind;

	/**
	 * The name is copied when constructed, so later changes to owner.name are not picked up; a
	 * null owner throws.
	 */
	public PlayerRef(ActorDef owner) {
		this.owner = owner;
		this.ownerName = owner.name;
	}
}
