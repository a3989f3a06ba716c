/*
 * Runs the game MIDlet inside MicroEmulator with no window and gives the tests helpers to drive
 * and inspect it. start builds an emulator context, launches GameMidlet with an in-memory record
 * store and waits for state 1. key and soft then send input through the display, sync waits on the
 * event queue, and field, get, intOf, set and ints read and write ChainCanvas fields by
 * reflection. await polls a field every 10 ms until the game thread changes it, and frame and
 * state are built on it; each gives up with an AssertionError after a bounded number of tries.
 * play, pause, topOut and title combine these into the screen changes the tests need.
 */
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

// 試験用のホスト: MicroEmulator を画面なしで動かし、GameMidlet を起動する
final class Host {
	/**
	 * Key codes passed to keyPressed; the tests send digit keys as their character values instead.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

	// 起動してタイトル画面を待つ
	static void start() throws Exception {
		final DisplayComponent component = new NoUiDisplayComponent();
		final InputMethod inputMethod = new J2SEInputMethod();
		final FontManager fontManager = new J2SEFontManager();
		// The context hands the emulator the headless display component and J2SE input and fonts,
		// and loads resources through the class of the current MIDlet.
		EmulatorContext context = new EmulatorContext() {
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

			public DisplayComponent getDisplayComponent() {
				return component;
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
		};
		Common common = new Common(context);
		// These arguments take the emulator's command-line form: an in-memory record store, the
		// system class loader, and the MIDlet class to run.
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--usesystemclassloader");
		params.add("GameMidlet");
		common.initParams(params, new DeviceEntry("Large device", null,
				"org/microemu/device/large/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		// Returns only once the game reports state 1 and has finished a frame.
		state(1);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// キーを押して離し、処理されるまで待つ
	static void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		sync();
	}

	// イベント列が空になるまで待つ
	static void sync() throws Exception {
		// A Runnable is queued with callSerially and its flag is polled, so this returns only when
		// the event thread reaches it; after more than 500 sleeps of 10 ms it fails.
		final boolean[] done = new boolean[1];
		Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		for (int n = 0; !done[0]; n++) {
			if (n > 500) {
				throw new AssertionError("event queue stuck");
			}
			Thread.sleep(10);
		}
	}

	// "SOFT1"(左) か "SOFT2"(右) のソフトキー
	static SoftButton button(String name) {
		// An unknown name fails the test.
		Enumeration buttons = DeviceFactory.getDevice().getSoftButtons().elements();
		while (buttons.hasMoreElements()) {
			SoftButton button = (SoftButton) buttons.nextElement();
			if (button.getName().equals(name)) {
				return button;
			}
		}
		throw new AssertionError("no soft button " + name);
	}

	static void soft(String name) {
		// Sends the command bound to this button now to the current displayable, which changes as
		// the game relabels its keys.
		display().commandAction(button(name).getCommand(), display().getCurrent());
	}

	static String label(String name) {
		return button(name).getCommand().getLabel();
	}

	static Field field(String name) throws Exception {
		Field field = ChainCanvas.class.getDeclaredField(name);
		// The field is made accessible whether or not it is private.
		field.setAccessible(true);
		return field;
	}

	// 走っている ChainCanvas (玉の色はインスタンスのフィールド)
	static Object canvas() throws Exception {
		Field field = GameMidlet.class.getDeclaredField("canvas");
		field.setAccessible(true);
		// canvas is a static field of GameMidlet, hence get(null).
		return field.get(null);
	}

	static Object get(String name) throws Exception {
		// Reads from the canvas instance; intOf and set pass null, so they work only on static
		// fields.
		return field(name).get(canvas());
	}

	static int intOf(String name) throws Exception {
		return field(name).getInt(null);
	}

	static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	static int[] ints(String name) throws Exception {
		return (int[]) get(name);
	}

	static int[][][] board() throws Exception {
		return (int[][][]) get("board");
	}

	// ゲームのスレッドが値を変えるまで待つ(index < 0 は配列でない)
	static void await(String name, int value) throws Exception {
		await(name, -1, value, true);
	}

	static void await(String name, int index, int value) throws Exception {
		await(name, index, value, true);
	}

	static void await(String name, int index, int value, boolean equal) throws Exception {
		// Loops while the field's match with value differs from equal: true waits until it
		// matches, false until it leaves value; after more than 1000 sleeps of 10 ms it fails
		// naming the field.
		for (int n = 0; ((index < 0 ? intOf(name) : ints(name)[index]) == value) != equal; n++) {
			if (n > 1000) {
				throw new AssertionError(name + "[" + index + "]" + (equal ? " != " : " == ") + value);
			}
			Thread.sleep(10);
		}
	}

	// タイトルから選択でモードを選ぶ: 0 ひとり, 1 ふたり, 2 とことん
	static void play(int mode) throws Exception {
		// Each DOWN between the two SELECT presses moves one mode down, and play starts in state
		// 2.
		key(SELECT);
		for (int n = 0; n < mode; n++) {
			key(DOWN);
		}
		key(SELECT);
		state(2);
	}

	// 1フレーム進むまで待つ
	static void frame() throws Exception {
		// Two changes of flashColor are awaited so a full frame passes, not just the end of one
		// already running.
		for (int n = 0; n < 2; n++) {
			int color = intOf("flashColor");
			await("flashColor", -1, color, false);
		}
	}

	// 状態が変わり、ソフトキーを差し替えたフレームが終わるまで待つ
	static void state(int value) throws Exception {
		await("state", value);
		// The frame and sync let soft-key labels set during the state change take effect before
		// tests read them.
		frame();
		sync();
	}

	// 右ソフトキーで休憩
	static void pause() throws Exception {
		soft("SOFT2");
		state(3);
	}

	// 盤面を埋め、再開して積み上がりで終わらせる
	static void topOut(int player) throws Exception {
		pause();
		// Columns 1 to 6, rows 1 to 13, are filled with 7 while paused, and pieceY goes back to 0
		// before resuming; the game must then reach state 9.
		for (int col = 6; col >= 1; col--) {
			for (int row = 13; row >= 1; row--) {
				board()[player][col][row] = 7;
			}
		}
		ints("pieceY")[player] = 0;
		soft("SOFT2");
		state(9);
	}

	// 試験の前にタイトルへ戻す
	static void title() throws Exception {
		// From any state but the title, retry is cleared and state forced to 4, then this waits
		// for the game to reach state 1.
		if (intOf("state") != 1) {
			set("retry", Boolean.FALSE);
			set("state", new Integer(4));
			state(1);
		}
	}

	static byte[] record() throws Exception {
		// false means the store is not created, so opening fails if the game has not saved yet.
		RecordStore store = RecordStore.openRecordStore("ren", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}
}
