/*
 * Checks that the right soft key on the title screen exits to the emulator launcher and stores the
 * best chain, set just before, in record byte 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
	@Test
	public void exitSavesAndEndsTheMidlet() throws Exception {
		Host.start();
		Host.set("bestChain", new Integer(3));
		Host.soft("SOFT2");
		// 終了するとエミュレータのランチャーに戻る
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
		assertEquals(3, Host.record()[4]);
	}
}
