/**
 * Unit stats loaded from ActorData that grow each time a step threshold in steps is reached.
 */
public final class UnitStats extends StatefulActor {

	private byte growthHp = 0;
	private byte growthMp = 0;

	public byte tick = 0;
	public short hp = 0;

	public byte growthAtk = 0;
	public short attack = 0;

	public byte growthDef = 0;
	public short defense = 0;
	
	public byte growthSpd = 0;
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
	 * Replays count - 1 advances. Each sets progress equal to the threshold so the advance
	 * succeeds, then progress is restored.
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
		ActorData actorData = loadState(type);
		growthHp = actorData.spawnType;
		growthMp = actorData.spawnCount;
		tick = actorData.speed;
		stepCount = actorData.pathLength;
		// Upper bound of tick, because advance stops after stepCount steps.
		maxLevel = (byte) (tick + stepCount);
		hp = actorData.hitPoints;
		growthAtk = actorData.armor;
		attack = actorData.moveRange;
		growthDef = actorData.attackType;
		defense = actorData.attackRange;
		growthSpd = actorData.cooldown;
		speed = actorData.projectileSpeed;
		speedGrowth = actorData.flags;
		expPerStep = actorData.rank;
		steps = actorData.pathPoints;
		stepIndex = 0;
		// With an empty step list currentStep stays 0.
		if(stepIndex<steps.length) {
			currentStep = steps[stepIndex];
		}
	}
	
	public final void onReset() {
		
	}
	
	public final boolean hasRemainingSteps() {
		if(stepIndex>= stepCount) {
			return false;
		} else {
			return true;
		}
	}
	
	public final boolean advance() {
		// tick is raised before the gains, so gains use the new value. With tick going from 1 to 2
		// and growthAtk 15, hp gains 3.
		if(stepIndex < stepCount &&(stepProgress >= currentStep)) {
			tick++;
			stepIndex++;
			hitboxWidth += (tick * growthHp) / 10;
			hitboxHeight += (tick * growthMp) / 10;

			hp += (tick * growthAtk) / 10;
			attack += (tick * growthDef) / 10;
			defense += FrameBuffer.capAt((tick * growthSpd), 10) / 10;

			speed += (speedGrowth);

			// Past the last listed step, progress and threshold keep their old values.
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
	 * Placeholders $0 to $5 in the base name are replaced by the current stats.
	 */
	public final String getName() {
		String ss = super.getName();
		ss = replaceAll(ss,"$0", String.valueOf(hp));
		ss = replaceAll(ss,"$1", String.valueOf(attack));
		ss = replaceAll(ss,"$5", String.valueOf(speed));
		ss = replaceAll(ss,"$4", String.valueOf(defense));
		ss = replaceAll(ss,"$2", String.valueOf(hitboxWidth));
		ss = replaceAll(ss,"$3", String.valueOf(hitboxHeight));
		return ss;
	}

}
