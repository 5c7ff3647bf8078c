/**
 * Holds one of two skills, chosen by id as an index into names, descriptions and baseStats;
 * baseStats stores four values per skill: energy cost, cooldown seconds, damage and range, so id 0
 * starts at cost 20, cooldown 20000 ms, damage 400 and range 200. levelUp, up to level 4, adds 10
 * to the cost and doubles damage and range, and upgradeTo(n) calls it n - 1 times. lastUsedTime
 * starts one cooldown below zero, so the cooldown part of canUse passes at once. scaleByCooldown
 * returns (n × progress + 127) / 256 with progress 0 to 255, e.g. n 100 halfway through gives 50.
 */
public final class Skill {

	public String name;// 技能名字
	private String description;// 技能的描述

	public long cooldownMs;// 技能所需要的时间
	public long lastUsedTime;	//上一次使用的时间

	public byte energyCost;// 技能耗魔值
	public short damage;// 技能的伤害量
	public short range;// 技能的距离

	public byte level = -1;// 技能等级
	public byte maxLevel;// 最高等级为4级

	public boolean ready; // 技能是否就绪

	// 技能参数
	private short[] baseStats = { 20, 20, 400, 200, 20, 12, 300, 100 };

	private String[] descriptions = {
			"使用第三只眼射出净化世间一切妖物的圣光，会对画面中全体敌人造成连续五次的巨大伤害。", "召唤哮天犬对敌人进行火焰突袭，对面向的敌人造成连续物理伤害。" };
	private String[] names = { "三眼天目", "天犬破军" };

	// 技能升级到
	public final void upgradeTo(int level) {
		for (int i = 1; i < level; ++i) {
			this.levelUp();
		}
	}

	// 技能 初始化
	public Skill(int id) {
		this.name = this.names[id];
		this.description = this.descriptions[id];
		// 耗魔值
		this.energyCost = (byte) this.baseStats[0 + id * 4];
		// 技能冷却时间
		this.cooldownMs = this.baseStats[1 + id * 4] * 1000;
		this.damage = (short) this.baseStats[2 + id * 4];
		this.range = (short) this.baseStats[3 + id * 4];
		this.level = 1;
		this.maxLevel = 4;
		this.ready = true;
		this.lastUsedTime = -this.cooldownMs;
		
		Sprite.loadResource(Sprite.extraSortNames[id + 1]);//加载技能攻击资源

		System.out.println(Sprite.extraSortNames[id + 1]
				+ "//DeviceImage.ANI_BULLET_NAME[id+1]" + id + 1);
	}

	// 获取技能描述
	public final String getDescription() {
		return this.description;
	}

	// 升级技能，每次耗魔值+10
	public final boolean levelUp() {
		if (this.level >= this.maxLevel) {
			return false;
		}
		++this.level;
		this.energyCost+=10;
		this.range <<= 1;
		this.damage <<= 1;
		return true;
	}

	// 检测时间是否到了，并且魔值是否够
	public final boolean canUse() {
		if (GameCanvas.frameClock - this.lastUsedTime >= this.cooldownMs
				&& InGame.currentGame.player.mp >= this.energyCost) {
			return true;
		}
		return false;
	}

	// 按冷却进度缩放数值
	public final int scaleByCooldown(int n) {
		if (GameCanvas.frameClock - this.lastUsedTime >= this.cooldownMs
				&& InGame.currentGame.player.mp < this.energyCost) {
			return n;
		}
		long progress = (GameCanvas.frameClock - this.lastUsedTime) * 255L
				/ this.cooldownMs;
		if (progress < 0L) {
			progress = 0L;
		}
		if (progress > 255L) {
			progress = 255L;
		}
		return (int) (n * progress + 127L >> 8);
	}
}
