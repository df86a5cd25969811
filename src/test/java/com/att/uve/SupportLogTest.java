package com.att.uve;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The support log file on its own; its upload is in UveManagerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportLogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Reads a support log as its reader does: the session key, wrapped with the default key, up to
	 * the first separator, then each segment's IV and the CBC text that follows it. An upload can end
	 * within the last IV.
	 */
	static String read(byte[] log) throws Exception {
		String[] parts = new String(log, ISO_8859_1).split(Pattern.quote(new String(SessionCipherStream.separator, ISO_8859_1)));
		Cipher unwrap = Cipher.getInstance("AES");
		unwrap.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AesEncryptor.defaultKey, "AES"));
		SecretKeySpec key = new SecretKeySpec(unwrap.doFinal(parts[0].getBytes(ISO_8859_1)), "AES");
		StringBuilder text = new StringBuilder();
		for (int i = 1; i < parts.length && parts[i].length() >= 16; i++) {
			byte[] segment = parts[i].getBytes(ISO_8859_1);
			Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
			cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(segment, 0, 16));
			text.append(new String(cbc.doFinal(segment, 16, (segment.length - 16) / 16 * 16), ISO_8859_1));
		}
		return text.toString();
	}

	@Test
	public void aLogWhoseFolderIsMissingSettlesAfterTheFailedWrite() throws Exception {
		Set<Thread> running = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		FileSupportLog log = new FileSupportLog(new File(folder.getRoot(), "missing"));
		log.write("a message with no file to go to");
		Thread.sleep(1000);
		Thread writer = null;
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("MessageSender".equals(thread.getName()) && !running.contains(thread)) {
				writer = thread;
			}
		}
		// the failure is noted once, and the writer then waits for the next message
		assertEquals(Thread.State.WAITING, writer.getState());
	}
}
