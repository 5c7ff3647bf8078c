/**
 * Holds a unit's level and combat stats loaded from item data, and raises them one level at a time
 * as progress reaches each step threshold. advance checks stepProgress against currentStep, then
 * raises level and adds growth-scaled gains to life, mp, hp, attack, defense and speed before
 * loading the next threshold from steps. The three-argument constructor replays count - 1
 * level-ups to rebuild a saved unit, then restores its progress. getDescription fills the current
 * stats into placeholders in the base description.
 */
public final class UnitStats extends StatefulActor {

	private byte lifeGrowth = 0;
	private byte mpGrowth = 0;

	public byte level = 0;
	public short hp = 0;

	public byte hpGrowth = 0;
	public short attack = 0;

	public byte attackGrowth = 0;
	public short defense = 0;
	
	public byte defenseGrowth = 0;
	public short speed = 0;

	public byte speedGrowth = 0;
	public byte expPerStep;
	private byte stepCount;
	public byte maxLevel;

	private short[] steps;
	public short currentStep;

	private byte stepIndex;
	public short stepProgress;


	/**
	 * Setting stepProgress to currentStep before each advance meets that step's threshold, so each
	 * pass gains exactly one level while steps remain; once none remain, advance does nothing.
	 */
	public UnitStats(byte type, byte count, short progress) {
		this(type);
		for(int i=1;i<count;i++) {
			stepProgress = currentStep;
			advance();
		}
		stepProgress = progress;
	}
	
	public UnitStats(byte type) {
		super();
		ActorData actorData = loadItem(type);
		lifeGrowth = actorData.spawnType;
		mpGrowth = actorData.spawnCount;
		level = actorData.speed;
		stepCount = actorData.pathLength;
		// Upper bound of level, because advance stops after stepCount steps.
		maxLevel = (byte) (level + stepCount);
		hp = actorData.hitPoints;
		hpGrowth = actorData.armor;
		attack = actorData.moveRange;
		attackGrowth = actorData.attackType;
		defense = actorData.attackRange;
		defenseGrowth = actorData.cooldown;
		speed = actorData.projectileSpeed;
		speedGrowth = actorData.flags;
		expPerStep = actorData.rank;
		steps = actorData.pathPoints;
		stepIndex = 0;
		if(stepIndex<steps.length) {
			currentStep = steps[stepIndex];
		}
	}
	
	public final void use() {
		
	}
	
	/**
	 * True while fewer than stepCount levels have been gained since loading.
	 */
	public final boolean hasRemainingSteps() {
		if(stepIndex>= stepCount) {
			return false;
		} else {
			return true;
		}
	}
	
	public final boolean advance() {
		// level is raised before the gains, so gains use the new value. With level going from 1 to 2
		// and hpGrowth 15, hp gains 3.
		if(stepIndex < stepCount &&(stepProgress >= currentStep)) {
			level++;
			stepIndex++;
			life += (level * lifeGrowth) / 10;
			mp += (level * mpGrowth) / 10;

			hp += (level * hpGrowth) / 10;
			attack += (level * attackGrowth) / 10;
			defense += FrameBuffer.capAt((level * defenseGrowth), 10) / 10;

			speed += (speedGrowth);

			// When steps has no entry for the new index, currentStep and stepProgress keep their
			// old values.
			if((stepIndex)<steps.length) {
				stepProgress = 0;
				currentStep = steps[stepIndex];
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Placeholders $0 to $5 in the base description are replaced by the current stats.
	 */
	public final String getDescription() {
		String text = super.getDescription();
		text = replaceAll(text,"$0", String.valueOf(hp));
		text = replaceAll(text,"$1", String.valueOf(attack));
		text = replaceAll(text,"$5", String.valueOf(speed));
		text = replaceAll(text,"$4", String.valueOf(defense));
		text = replaceAll(text,"$2", String.valueOf(life));
		text = replaceAll(text,"$3", String.valueOf(mp));
		return text;
	}

}
