/*
 * Starts the game and checks the title screen's soft keys, the 43-byte saved record with its
 * defaults, and that speed, spawnX and textColors[3] were read back into the canvas fields.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTitleAndWritesDefaults() throws Exception {
		Host.start();
		assertEquals(1, Host.intOf("state"));
		assertEquals("設定", Host.label("SOFT1"));
		assertEquals("終了", Host.label("SOFT2"));
		// 色数 5, スピード 50, 出現位置 48, 背景 1, 背景3の文字色は白
		byte[] record = Host.record();
		assertEquals(43, record.length);
		assertEquals(5, record[5]);
		assertEquals(50, record[6]);
		assertEquals(48, record[11]);
		assertEquals(1, record[15]);
		// Java bytes are signed, so a stored 0xff reads back as -1.
		assertEquals(-1, record[25]);
		// 読み込んだ設定
		assertEquals(50, Host.intOf("speed"));
		assertEquals(48, Host.intOf("spawnX"));
		assertEquals(0xffffff, Host.ints("textColors")[3]);
	}
}
