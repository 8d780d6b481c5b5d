package brinozo.harness;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator without a window, as its Headless app sets it up, started on the suite's JAD
 * (system property suite.jad) with records in memory, as the start script starts it. Keys go to the MIDlet's display as the
 * device sends them; the MIDlet's own fields are read by name, since its classes live in the
 * emulator's MIDlet class loader.
 */
public class HeadlessEmulator {

    private final NoUiDisplayComponent display = new NoUiDisplayComponent();
    private final Common common;

    public HeadlessEmulator() {
        common = new Common(new EmulatorContext() {
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        });
        List<String> params = new ArrayList<>();
        params.add("--rms");
        params.add("memory");
        // Lets the MIDlet class loader find the Nokia stand-ins on the class path.
        params.add("--appclassloader");
        params.add("relaxed");
        params.add(System.getProperty("suite.jad"));
        common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
    }

    /** Starts the suite again in the same emulator, as a user does after quitting; records stay. */
    public void restart() {
        common.initMIDlet(true);
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    /** True while the MIDlet runs; false once it has ended and the emulator's launcher is back. */
    public boolean running() {
        return !MIDletBridge.getMIDletContext().isLauncher();
    }

    public Displayable current() {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        return access == null ? null : access.getCurrent();
    }

    /** Presses and releases a key, returning once the MIDlet has handled both. */
    public void press(int keyCode) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        access.keyReleased(keyCode);
        handled(access);
    }

    public void hold(int keyCode) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyPressed(keyCode);
        handled(access);
    }

    public void release(int keyCode) {
        DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
        access.keyReleased(keyCode);
        handled(access);
    }

    /** Key events are queued; a call queued behind them runs once they are handled. */
    private static void handled(DisplayAccess access) {
        CountDownLatch done = new CountDownLatch(1);
        access.getDisplay().callSerially(done::countDown);
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The last frame painted, as the phone's screen shows it. */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /**
     * White pixels in columns x0..x1-1 and rows y0..y1-1 of the canvas, which starts below the
     * rows that the emulator's status bar paints white: the most of five frames a tenth of a
     * second apart, as a frame can be read while it is being painted.
     */
    public int whitePixels(int x0, int x1, int y0, int y1) {
        int most = 0;
        for (int frame = 0; frame < 5; frame++) {
            sleep(100);
            BufferedImage screen = screen();
            int top = 0;
            while (white(screen, x0, x1, top) == x1 - x0) {
                top++;
            }
            int white = 0;
            for (int y = top + y0; y < top + y1; y++) {
                white += white(screen, x0, x1, y);
            }
            most = Math.max(most, white);
        }
        return most;
    }

    private static int white(BufferedImage screen, int x0, int x1, int y) {
        int white = 0;
        for (int x = x0; x < x1; x++) {
            white += (screen.getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF ? 1 : 0;
        }
        return white;
    }

    /** Waits until the condition holds, failing after the given time. */
    public void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the object or of its class (static), by name, as an int when it is a number. */
    public static Object get(Object target, String name) {
        try {
            Field f = field(target, name);
            return f.get(f.getDeclaringClass().isInstance(target) ? target : null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static int num(Object target, String name) {
        Object v = get(target, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    public static int num(Object target, String name, int index) {
        return ((Number) Array.get(get(target, name), index)).intValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            Field f = field(target, name);
            Class<?> t = f.getType();
            if (value instanceof Integer && t == byte.class) {
                value = (byte) (int) (Integer) value;
            } else if (value instanceof Integer && t == short.class) {
                value = (short) (int) (Integer) value;
            }
            f.set(f.getDeclaringClass().isInstance(target) ? target : null, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static void setAt(Object target, String name, int index, int value) {
        Object array = get(target, name);
        Class<?> t = array.getClass().getComponentType();
        Array.set(array, index, t == byte.class ? (Object) (byte) value : t == short.class ? (Object) (short) value : (Object) value);
    }

    /** Calls a method of the object by name, on the caller's thread. */
    public static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
