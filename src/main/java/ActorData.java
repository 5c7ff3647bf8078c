/*
 * Decodes one actor definition from a binary stream, reading each field in a fixed order.
 * createUnit picks the runtime class for a unit from the category of MovingObject.shopItems[id]:
 * category 7 builds a RecoverySkill and any other category builds a UnitStats.
 */
import java.io.DataInputStream;
import java.io.IOException;

// 角色属性定义数据
public class ActorData {

	public byte category;// 类型
	public String name;// 名称
	public String label;// 名称
	public boolean repeatable;// 一次性/可重复
	public int duration;// 持续时间
	public int interval;// 时间间隔
	public byte direction;// 方向
	public byte speed = 0;// 移动速度
	public byte delay = 0;// 物体大小
	public short width = 0;// 宽
	public byte spawnType = 0;// 上级复活ID（斩首之用）
	public short height = 0;// 高
	public byte spawnCount = 0;// 斩首（复活）数
	public short hitPoints = 0;// 生命点数
	public byte armor = 0;// 生命条长度
	public short moveRange = 0;// 移动范围
	public byte attackType = 0;// 攻击类型
	public short attackRange = 0;// 攻击范围
	public byte cooldown = 0;// 攻击间隔
	public short projectileSpeed = 0;// 子弹速度
	public byte flags = 0;// 部分属性掩码
	public long lifetimeMs;// 生存时间
	public byte tier;// 等级
	public byte rank;// 级别
	public byte pathLength;// 路径点数
	public short[] pathPoints;// 路径轨迹

	/**
	 * Fields are read with DataInputStream's big-endian primitives in exactly this sequence, so
	 * the data must be written in the same order; adding, removing or reordering one read shifts
	 * every later field.
	 */
	public ActorData(DataInputStream dis) throws IOException {
		this.label = "";
		this.direction = -1;
		this.category = dis.readByte();
		this.name = dis.readUTF();
		this.label = dis.readUTF();
		this.repeatable = dis.readByte() == 1;
		this.duration = dis.readInt();
		this.interval = dis.readInt();
		// The stored value is the raw byte minus one, so a raw 0 becomes -1 and a raw 3 becomes 2.
		this.direction = (byte) (dis.readByte() - 1);
		this.speed = dis.readByte();
		this.delay = dis.readByte();
		this.width = dis.readShort();
		this.spawnType = dis.readByte();
		this.height = dis.readShort();
		this.spawnCount = dis.readByte();
		this.hitPoints = dis.readShort();
		this.armor = dis.readByte();
		this.moveRange = dis.readShort();
		this.attackType = dis.readByte();
		this.attackRange = dis.readShort();
		this.cooldown = dis.readByte();
		this.projectileSpeed = dis.readShort();
		this.flags = dis.readByte();
		// The stream holds seconds, and multiplying gives milliseconds, e.g. 5 becomes 5000.
		this.lifetimeMs = dis.readLong() * 1000;
		this.tier = dis.readByte();
		this.rank = dis.readByte();
		this.pathLength = dis.readByte();
		// A count of 0 gives an empty array and no further reads, while a negative count makes the
		// array allocation throw.
		this.pathPoints = new short[this.pathLength];

		for (int i = 0; i < this.pathLength; i++) {
			this.pathPoints[i] = dis.readShort();
		}
	}

	public ActorData() {
	}

	public static StatefulActor createUnit(byte id) {
		byte type = MovingObject.shopItems[id].category;

		switch (type) {
		case 7:
			return new RecoverySkill(id);
		}
		return new UnitStats(id);
	}
}
