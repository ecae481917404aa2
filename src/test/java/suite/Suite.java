package suite;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Runs the packaged suite (target/jukebox.jad) in MicroEmulator inside the test JVM, as a user starts
 * it. The suite's classes live in the emulator's MIDlet class loader, so they are reached by name.
 */
public final class Suite {
	public static MIDlet midlet;

	private Suite() {
	}

	/** Starts the suite once per JVM and waits for its first screen. */
	public static synchronized void boot() {
		if (midlet != null) return;
		Headless.main(new String[] { "target/jukebox.jad" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null, 10000);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
	}

	/** Presses and releases a key, giving the frame loops time to see it. */
	public static void key(int code) {
		DisplayAccess d = display();
		d.keyPressed(code);
		sleep(150);
		d.keyReleased(code);
		sleep(150);
	}

	public static Class<?> cls(String name) {
		try {
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Field field(String cls, String name) throws Exception {
		Field f = cls(cls).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	public static Object get(String cls, String name) {
		try {
			return field(cls, name).get(null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static int getInt(String cls, String name) {
		return ((Number) get(cls, name)).intValue();
	}

	public static void set(String cls, String name, Object value) {
		try {
			field(cls, name).set(null, value);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a static method by name (the first one with that many parameters). */
	public static Object call(String cls, String name, Object... args) {
		try {
			for (Method m : cls(cls).getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException(cls + "." + name);
	}

	/**
	 * From the start, as a user: sound off, the game's row (0 PSOL .. 4 PETZ) in the list, its panel,
	 * then Try, with the given plays left for it.
	 */
	public static void tryGame(int game, int plays) {
		boot();
		state(2, 20000);
		((byte[]) get("jukebox.JukeboxCanvas", "saveData"))[game] = (byte) plays;
		key(-7);
		state(4, 20000);
		for (int i = 0; i < game; i++) key(-2);
		key(-5);
		state(5, 5000);
		key(-5);
		state(10, 5000);
		key(-2);
		key(-5);
	}

	private static void state(int s, long ms) {
		if (!waitFor(() -> getInt("jukebox.JukeboxCanvas", "screenState") == s, ms)) {
			throw new AssertionError("launcher state " + s + ", not " + getInt("jukebox.JukeboxCanvas", "screenState"));
		}
	}

	/** Waits until the condition holds; false if it did not within ms. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			try {
				if (cond.getAsBoolean()) return true;
			} catch (RuntimeException e) {
				// not ready yet
			}
			sleep(50);
		}
		return cond.getAsBoolean();
	}

	/**
	 * The screen as last shown (the frame loop's own paint, not a second one), as 176x220 ARGB
	 * pixels; with a name, also saved as target/name.png.
	 */
	public static int[] shot(String name) {
		Image img = ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		int[] rgb = new int[176 * 220];
		img.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		if (name != null) {
			BufferedImage bi = new BufferedImage(176, 220, BufferedImage.TYPE_INT_ARGB);
			bi.setRGB(0, 0, 176, 220, rgb, 0, 176);
			try {
				ImageIO.write(bi, "png", new File("target/" + name + ".png"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return rgb;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
