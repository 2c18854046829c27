/*
 * Drives the MIDlet inside MicroEmulator for the tests. start writes a copy of the JAD with
 * overridden properties and launches the headless emulator. press sends key events through the
 * current display, and screen renders that display into a 352x416 image. A static message listener
 * keeps the text after "following URL: " from every emulator message, and the tests read selected
 * URLs from there. Every helper acts on the MIDlet that MIDletBridge currently holds, so start
 * must come first.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

/** Runs GloftASP3 in MicroEmulator in this JVM and works it as a person does: keys in, pixels out. */
final class Phone {
	/**
	 * Filled by whichever thread posts the message and read by the test thread, hence a concurrent
	 * list.
	 */
	static final List<String> URLS = new CopyOnWriteArrayList<>();
	static final String URL_MESSAGE = "following URL: ";

	static {
		Message.addListener((level, title, text, error) -> {
			if (text != null && text.contains(URL_MESSAGE)) {
				URLS.add(text.substring(text.indexOf(URL_MESSAGE) + URL_MESSAGE.length()));
			}
		});
	}

	/** Starts the MIDlet on the shipped JAD, each "KEY: value" given replacing that key's line. */
	static void start(String... properties) throws Exception {
		List<String> jad = Files.readAllLines(new File("target/urlmenu.jad").toPath(), StandardCharsets.UTF_8);
		for (String property : properties) {
			// The prefix keeps the colon: for "URL-BS: DEL" it is "URL-BS:", so lines such as
			// "URL-BS-MMN: ..." are kept.
			String key = property.substring(0, property.indexOf(':') + 1);
			jad.removeIf(line -> line.startsWith(key));
			jad.add(property);
		}
		File file = File.createTempFile("urlmenu", ".jad");
		file.deleteOnExit();
		Files.write(file.toPath(), jad, StandardCharsets.UTF_8);
		// Cleared before launch so that URLs seen in an earlier test are not counted.
		URLS.clear();
		// The device size matches the 352x416 frame that screen and pixel index.
		Headless.main(new String[] { "--resizableDevice", "352", "416", "GloftASP3", "--propertiesjad", file.getPath() });
		// waitFor gives the first displayable five seconds to appear.
		if (!waitFor(() -> current() != null)) {
			throw new IllegalStateException("the MIDlet did not start");
		}
	}

	/** Ends the MIDlet with the back key, once it takes keys. */
	static void stop() throws InterruptedException {
		// Presses back only while a canvas is shown. Otherwise it waits 100 ms a round and gives
		// up after 50 rounds.
		for (int i = 0; i < 50 && !ended(); i++) {
			if (current() instanceof Canvas) {
				press(-7);
			} else {
				Thread.sleep(100);
			}
		}
	}

	static Object current() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		DisplayAccess display = access == null ? null : access.getDisplayAccess();
		return display == null ? null : display.getCurrent();
	}

	static boolean ended() {
		return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}

	/** Presses a game action (Canvas.LEFT...) or, when negative, that raw key code. */
	static void press(int key) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Game actions are turned into key codes by the current canvas, so a Canvas must be shown.
		int code = key < 0 ? key : ((Canvas) display.getCurrent()).getKeyCode(key);
		display.keyPressed(code);
		display.keyReleased(code);
		// The pause is longer than the MIDlet's 80 ms tick, so a tick reads this key before the
		// next press overwrites it.
		Thread.sleep(150);
	}

	/** The screen as 0xRRGGBB pixels, row by row. */
	static int[] screen() {
		Image image = Image.createImage(352, 416);
		MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics());
		int[] rgb = new int[352 * 416];
		image.getRGB(rgb, 0, 352, 0, 0, 352, 416);
		for (int i = 0; i < rgb.length; i++) {
			// Drops the alpha byte so pixels compare equal to the 0xRRGGBB constants.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int pixel(int x, int y) {
		return screen()[y * 352 + x];
	}

	/** A static field of UrlMenu as the running MIDlet holds it. */
	static Object menuField(String name) throws ReflectiveOperationException {
		// Loaded through the running MIDlet's class loader, so the field read is the one that
		// MIDlet uses.
		Field field = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("UrlMenu").getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 5000 ms and returns false on timeout.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
