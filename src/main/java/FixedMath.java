/**
 * Fixed-point arithmetic with 10 fractional bits, the scale MovingObject keeps its positions and
 * speeds in (1024 stands for 1.0).
 */
public final class FixedMath {

    public static int toFixed(int value) {
        return value << 10;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int sub(int a, int b) {
        return a - b;
    }

    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 10);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 10) / b);
    }

    public static int sqrt(int value) {
        return (int) Math.sqrt((long) value << 10);
    }
}
