/** Build settings read at start-up. */
public final class Config {

    // start-up logos IntroScreen shows from /logo0.png on; IntroScreen has a background colour for two
    public static final int logoCount = 2;
}
