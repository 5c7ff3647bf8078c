// 带状态数据加载的抽象基类
public abstract class StatefulActor {
  public byte stateId = 0;
  public byte frame = 1;
  public byte actionType = 0;
  public String animName = "";
  private String animTrack = "";
  private int baseValue = 0;
  public static int difficultyLevel = 0;
  public int cooldown = 0;
  public byte priority = 0;
  public short hitboxWidth = 0;
  public short hitboxHeight = 0;
  public String[] labels;

  
  // 加载指定状态的数据和动画信息
  public final ActorData loadState(byte stateId) {
    this.stateId = stateId;
    // stateId must be a valid index into shopItems; a negative byte or one past the end throws.
    ActorData data = MovingObject.shopItems[stateId];
    this.actionType = data.category;
    this.animName = data.name;
    this.animTrack = data.label;
    this.baseValue = data.duration;

    // 初始化冷却时间，防止负数
    this.cooldown = data.interval;
    if (this.cooldown < 0)
        this.cooldown = 0;

    this.priority = data.direction;
    this.hitboxWidth = data.width;
    this.hitboxHeight = data.height;
    
    // 重置帧到起始位置
    this.frame = 1;

    return data;
  }
    
    // 可被子类覆盖的空钩子
  public void onReset() {
  }

  // 推进动画帧
  public final void advanceFrame(byte i) {
    // Byte addition wraps, so going past 127 turns negative.
    this.frame += i;
  }

  // 直接设置当前帧到指定数字
  public final void setFrame(byte frame) {
    this.frame = frame;
  }

   // 全局替换字符串中的所有指定子串
  public static String replaceAll(String str, String pattern, String replacement) {
    int l = pattern.length();
    int i = 0;

    // Example: replaceAll("aaa", "a", "ba") gives "bababa"; i moves 0, 2, 4, 6 and stops because 6
    // + 1 > 6.
    while((i + l) <= str.length()) {
      if((i = str.indexOf(pattern, i)) == -1) break;
      str = new StringBuffer(str.substring(0, i)).append(replacement).append(str.substring(i + l, str.length())).toString();
      // 跳过已替换的内容，避免替换串中含有目标子串时反复替换
      i += replacement.length();
    }

    return str;
  }

  // 获取角色名称标签
  public String getName() {
    return this.animTrack;
  }

  // 计算经难度调整后的基础数值
  // difficultyLevel 为 0 时返回原值，否则约按 difficultyLevel/10 的比例缩放
  public final int getScaledValue() {
    // Integer arithmetic: baseValue 50 at level 3 gives 50 - 350/10 = 15; baseValue 7 at level 3
    // gives 7 - 4 = 3.
    return this.difficultyLevel == 0 ? this.baseValue : this.baseValue - this.baseValue * (10 - this.difficultyLevel) / 10;
  }
}
