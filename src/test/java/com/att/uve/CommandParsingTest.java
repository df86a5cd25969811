package com.att.uve;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Box replies read without a box: the library's own activity check, lists of programs and apps,
 * and replies the box garbles.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandParsingTest {

	@Test
	public void activityReplyGivesTheBoxFlags() {
		ActivityCommand activity = new ActivityCommand();
		activity.processResponse("<?xml version=\"1.0\"?><response><data><item name=\"awake\" value=\"0\"/>"
				+ "<item name=\"recording\" value=\"1\"/></data></response>", 200);
		assertTrue(activity.isSuccessful);
		assertFalse(activity.isAwake);
		assertTrue(activity.isRecording);
	}

	@Test
	public void aReplyWithStrayTextAndBareAmpersandsIsRepaired() {
		uveCurrentChannelCommand current = new uveCurrentChannelCommand();
		current.processResponse("HTTP/1.1 junk<?xml version=\"1.0\"?><response><channel ch=\"7\" ref=\"1007\" "
				+ "shortName=\"A&E\" longName=\"Arts & Entertainment\"/></response>\u0000\u0000", 200);
		assertEquals(7, current.getUverseChannel().getNumber());
		assertEquals("A&E", current.getUverseChannel().getCallLetters());
		assertEquals("Arts & Entertainment", current.getUverseChannel().getName());
	}

	@Test
	public void aPairedBoxReplyDecryptsToItsLengthTextAndChecksum() throws Exception {
		Codec codec = new Codec("0f8fad5b-d9cb-469f-a165-70867728950e", "00112233445566778899aabbccddeeff", "127.0.0.1",
				SetTopBox.KeyVariant.Custom_2);
		byte[] tail = null;
		for (String reply : new String[] { "<response><channel ch=\"7\"/></response>", "<response/>" }) {
			byte[] buffer = codec.encrypt(reply);
			// decrypted in place: the length, the reply, and the codec's one checksum in the last 8 bytes
			assertEquals(reply, codec.decrypt(buffer).substring(4, 4 + reply.length()));
			byte[] checksum = Arrays.copyOfRange(buffer, buffer.length - 8, buffer.length);
			assertArrayEquals(tail == null ? checksum : tail, checksum);
			tail = checksum;
		}
	}

	@Test
	public void listsEndAtTheirOwnEndTagEvenWhenEmpty() {
		uveCurrentChannelCommand current = new uveCurrentChannelCommand();
		current.processResponse("<?xml version=\"1.0\"?><response><programs><program assetType=\"live\" ch=\"7\" title=\"Headlines\"/>"
				+ "<program assetType=\"live\" ch=\"7\" title=\"Weather Desk\"/></programs><channel ch=\"7\" shortName=\"WSVN\"/></response>", 200);
		assertEquals(2, current.programs.size());
		assertEquals(7, current.getUverseChannel().getNumber());
		uveCurrentChannelCommand noPrograms = new uveCurrentChannelCommand();
		noPrograms.processResponse("<?xml version=\"1.0\"?><response><programs></programs><channel ch=\"5\"/></response>", 200);
		assertEquals(5, noPrograms.getUverseChannel().getNumber());

		uveInfoCommand info = new uveInfoCommand();
		info.processResponse("<?xml version=\"1.0\"?><response><programs><program assetType=\"live\" ch=\"7\" title=\"Headlines\"/>"
				+ "<program assetType=\"DVR\" ch=\"5\" title=\"Quiz Night\"/></programs></response>", 200);
		assertEquals(2, info.programs.size());
		uveInfoCommand nothingPlaying = new uveInfoCommand();
		nothingPlaying.processResponse("<?xml version=\"1.0\"?><response><programs></programs></response>", 200);
		assertTrue(nothingPlaying.programs.isEmpty());

		uveIsAppCurrentlyRunningCommand apps = new uveIsAppCurrentlyRunningCommand("Weather");
		apps.processResponse("<?xml version=\"1.0\"?><response><applications></applications></response>", 200);
		assertFalse(apps.isCurrentRunning());
	}

	@Test
	public void aRepairedReplyKeepsEachEntryOnce() {
		uveCurrentChannelCommand current = new uveCurrentChannelCommand();
		current.processResponse("<?xml version=\"1.0\"?><response><channel ch=\"5\"/><programs><program assetType=\"live\" ch=\"5\" title=\"Quiz Night\"/>"
				+ "<program assetType=\"live\" ch=\"5\" title=\"Tom & Jerry\"/></programs></response>", 200);
		assertEquals(2, current.programs.size());
		uveRecordingsCommand recordings = new uveRecordingsCommand();
		recordings.processResponse("<?xml version=\"1.0\"?><response><recordings><recording ch=\"5\" title=\"Quiz Night\"/>"
				+ "<recording ch=\"5\" title=\"Tom & Jerry\"/></recordings></response>", 200);
		assertEquals(2, SetTopBoxTest.list(recordings.getRecordedPrograms()).size());
	}
}
