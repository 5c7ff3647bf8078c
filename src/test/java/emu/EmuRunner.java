package emu;

import java.io.File;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class as the emulator runs a MIDlet: the game's classes and the test class are loaded
 * through MicroEmulator's MIDletClassLoader, which rewrites Class.getResourceAsStream so that the
 * game finds its resources as it does on the phone. Use with @RunWith(EmuRunner.class).
 */
public class EmuRunner extends BlockJUnit4ClassRunner {

    public EmuRunner(Class<?> test) throws Exception {
        super(load(test));
    }

    private static Class<?> load(Class<?> test) throws Exception {
        MicroEmu.initBare();
        MIDletClassLoader loader = new MIDletClassLoader(EmuRunner.class.getClassLoader()) {
            protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // the test framework and the emulator stay with the class path's loader
                if (name.startsWith("org.") || name.startsWith("junit.") || name.startsWith("emu.")) {
                    return EmuRunner.class.getClassLoader().loadClass(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        loader.configure(config, true);
        File testClasses = new File(EmuRunner.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        loader.addURL(new File(testClasses.getParentFile(), "classes").toURI().toURL());
        loader.addURL(testClasses.toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
        return loader.loadClass(test.getName());
    }
}
