// 带状态数据加载的抽象基类
public abstract class StatefulActor {
  public byte itemId = 0;
  public byte quantity = 1;
  public byte category = 0;
  public String name = "";
  private String description = "";
  private int price = 0;
  public static int discount = 0;
  public int sellPrice = 0;
  public byte slot = 0;
  public short life = 0;
  public short mp = 0;
  public String[] labels;

  
  // 加载指定物品的数据
  public final ActorData loadItem(byte itemId) {
    this.itemId = itemId;
    // itemId must be a valid index into shopItems; a negative byte or one past the end throws.
    ActorData data = MovingObject.shopItems[itemId];
    this.category = data.category;
    this.name = data.name;
    this.description = data.label;
    this.price = data.duration;

    // 初始化出售价格，防止负数
    this.sellPrice = data.interval;
    if (this.sellPrice < 0)
        this.sellPrice = 0;

    this.slot = data.direction;
    this.life = data.width;
    this.mp = data.height;
    
    // 重置数量为 1
    this.quantity = 1;

    return data;
  }
    
    // 可被子类覆盖的空钩子
  public void use() {
  }

  // 增加数量
  public final void addQuantity(byte i) {
    // Byte addition wraps, so going past 127 turns negative.
    this.quantity += i;
  }

  // 直接设置数量到指定数字
  public final void setQuantity(byte quantity) {
    this.quantity = quantity;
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

  // 获取描述文字
  public String getDescription() {
    return this.description;
  }

  // 计算经折扣调整后的价格
  // discount 为 0 时返回原值，否则约按 discount/10 的比例缩放
  public final int getPrice() {
    // Integer arithmetic: price 50 at discount 3 gives 50 - 350/10 = 15; price 7 at discount 3
    // gives 7 - 4 = 3.
    return this.discount == 0 ? this.price : this.price - this.price * (10 - this.discount) / 10;
  }
}
