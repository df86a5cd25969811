package com.att.uve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Box replies that no command reaches the app with: the library's own activity check, and replies
 * the box garbles.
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
}
