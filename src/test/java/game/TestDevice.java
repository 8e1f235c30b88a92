package game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's default J2SE device without a window (the context of its Headless launcher), so
 * that MIDP Image, Graphics and Font work in tests run with -Djava.awt.headless=true: call init()
 * once. As a runner, {@code @RunWith(TestDevice.class)}, it also loads the test and the game
 * classes through MicroEmulator's MIDlet class loader, as the emulator loads the game. That loader
 * rewrites {@code "".getClass().getResourceAsStream(path)}, which on Java 17 finds no class-path
 * file otherwise; files written by resource(name, bytes) are found there as "/name".
 */
public final class TestDevice extends BlockJUnit4ClassRunner {

    public static EmulatorContext context;
    private static MIDletClassLoader loader;
    private static File resources;

    public TestDevice(Class<?> test) throws InitializationError {
        super(reload(test));
    }

    private static Class<?> reload(Class<?> test) throws InitializationError {
        try {
            init();
            return loader.loadClass(test.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** Sets the device and the MIDlet class loader once; later calls do nothing. */
    public static synchronized void init() throws Exception {
        if (context != null) {
            return;
        }
        context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletResourceLoader.getResourceAsStream(TestDevice.class, name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        // Only the game's packages (and the tests in them) are loaded and rewritten here; JUnit,
        // MicroEmulator and this class stay shared with the parent.
        loader = new MIDletClassLoader(TestDevice.class.getClassLoader()) {
            public boolean classLoadByParent(String name) {
                return !(name.startsWith("game.") || name.startsWith("unnamed.")) || name.startsWith(TestDevice.class.getName());
            }
        };
        MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
        config.setDelegationType("relaxed");
        loader.configure(config, true);
        resources = Files.createTempDirectory("test-resources").toFile();
        resources.deleteOnExit();
        loader.addURL(resources.toURI().toURL());
        MIDletResourceLoader.classLoader = loader;
    }

    /** Writes a file that the game's loaders open as "/" + name (no folders). */
    public static void resource(String name, byte[] data) throws IOException {
        File file = new File(resources, name);
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
