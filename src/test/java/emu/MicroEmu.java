/*
 * Builds a headless 240 by 320 MicroEmulator phone once per JVM, so tests can use MIDP images,
 * fonts, canvases and in-memory record stores without a window. initBare wires an emulator context
 * into the emulator's common set-up and device, then registers a stub MIDlet as the current one.
 * current reads the Displayable shown by the current MIDlet's display. screen reads the last drawn
 * frame through the context initBare installed.
 */
package emu;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets MicroEmulator up without a window, so that tests can use Image, Font, Canvas and RecordStore
 * (in memory). Static state: one set-up per JVM (surefire starts a JVM per test class).
 */
public final class MicroEmu {
    private MicroEmu() { }

    /** Image.createImage(String) looks resources up through the current MIDlet's class. */
    public static class StubMIDlet extends MIDlet {
        /**
         * Empty lifecycle methods: the stub is only registered as current, never started, so
         * lookups through the current MIDlet have a class.
         */
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean u) { }
    }

    /**
     * Set once set-up has finished, so later calls return at once; the synchronized method keeps
     * two threads from setting up twice.
     */
    private static boolean bare;

    /** The address the MIDlet last passed to platformRequest (the phone would open it). */
    public static volatile String lastPlatformRequest;

    /** An emulated 240x320 phone with no MIDlet started. */
    public static synchronized void initBare() throws Exception {
        if (bare) return;
        // Headless mode lets the J2SE display and fonts work with no screen attached.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources are looked up on this class's class path.
            public InputStream getResourceAsStream(String name) { return MicroEmu.class.getResourceAsStream(name); }
            // Records the address and answers false, so nothing is opened.
            public boolean platformRequest(String url) { lastPlatformRequest = url; return false; }
        };
        Common common = new Common(ctx);
        // Record stores live in memory and are lost when the JVM ends.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        DeviceImpl device = DeviceImpl.create(ctx, MicroEmu.class.getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
        ((J2SEDeviceDisplay) device.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
        common.setDevice(device);
        MIDletBridge.setCurrentMIDlet(new StubMIDlet());
        // Set last, so a failure part-way leaves bare false and the next call tries again.
        bare = true;
    }

    public static Displayable current() {
        // Returns null when there is no MIDlet access or no display access yet.
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        DisplayAccess da = ma == null ? null : ma.getDisplayAccess();
        return da == null ? null : da.getCurrent();
    }

    /** The last frame the emulated screen showed. */
    public static BufferedImage screen() {
        MutableImage img = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        // Returns null while the display component holds no image; the cast assumes the J2SE
        // device set up in initBare.
        return img == null ? null : (BufferedImage) ((J2SEMutableImage) img).getImage();
    }
}
