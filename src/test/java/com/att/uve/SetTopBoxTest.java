/*
 * Checks SetTopBox engagement and commands end to end against the box and dcm from
 * LibraryTestBase. Each test discovers the box and engages it with BoxListener on the app handler.
 * Commands then go through send(), which waits for the next box event and rethrows it if it is a
 * uveException. Results are read from the returned command and from what box and dcm recorded.
 * Refusals arrive in two ways: sendCommand itself throws for a box that is not engaged and for
 * dcm's access lists, while a box in use, a path dcm does not serve and an unreachable box come as
 * listener errors.
 */
package com.att.uve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SetTopBoxTest extends LibraryTestBase {

	/**
	 * JUnit makes a new test instance for each test, so each test starts with an empty event
	 * queue.
	 */
	final BoxListener boxListener = new BoxListener();

	/** What a box tells the app. */
	static final class BoxListener implements SetTopBoxListener {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		@Override
		public void onSetTopBoxError(uveException e) {
			events.add(e);
		}

		@Override
		public void onSTBStateChanged(SetTopBox.STBState newState) {
			events.add(newState);
		}

		@Override
		public void onCommandResponse(uveBaseCommand cmd) {
			events.add(cmd);
		}

		Object next() throws InterruptedException {
			// Takes whatever comes next, unfiltered, within 30 seconds; callers cast it to the
			// kind they expect.
			Object event = events.poll(30, TimeUnit.SECONDS);
			assertNotNull("nothing from the box", event);
			return event;
		}
	}

	SetTopBox engaged() throws Exception {
		SetTopBox stb = discover();
		stb.engage(handler, boxListener);
		assertEquals(SetTopBox.STBState.STBEngaged, boxListener.next());
		return stb;
	}

	@SuppressWarnings("unchecked")
	<T extends uveBaseCommand> T send(SetTopBox stb, T command) throws Exception {
		stb.sendCommand(command);
		// The object handed to onCommandResponse is returned, cast unchecked to T; a response of
		// another command type would fail with ClassCastException where the caller uses it.
		Object answer = boxListener.next();
		if (answer instanceof uveException) {
			throw (uveException) answer;
		}
		assertTrue(((uveBaseCommand) answer).isSuccessful);
		return (T) answer;
	}

	static <T> List<T> list(Iterator<T> items) {
		List<T> list = new ArrayList<T>();
		while (items.hasNext()) {
			list.add(items.next());
		}
		return list;
	}

	@Test
	public void engageAndDisengageThroughDcm() throws Exception {
		SetTopBox stb = engaged();
		assertTrue(stb.isEngaged());
		// Engaging records the library's daisDeviceId at dcm as the box's user.
		assertEquals(uveManager.daisDeviceId, dcm.getSetTopBoxUser(BOX_ID));

		stb.disengage();
		assertEquals(SetTopBox.STBState.STBNotEngaged, boxListener.next());
		assertNull(dcm.getSetTopBoxUser(BOX_ID));
	}

	@Test
	public void aBoxInUseByAnotherDeviceIsRefused() throws Exception {
		SetTopBox stb = engaged();
		String device = uveManager.daisDeviceId;
		// The static id is swapped so the second engage reaches dcm as another device while the
		// first still holds the box. finally restores it because the static field outlives this
		// test.
		uveManager.daisDeviceId = "another-phone";
		try {
			stb.engage(handler, boxListener);
			assertEquals(uveException.uveErrorCodes.uveAllSetTopBoxInUse.getErrorCode(),
					((uveException) boxListener.next()).getErrorCode());
		} finally {
			uveManager.daisDeviceId = device;
		}
	}

	@Test
	public void tuneByNumberCallLettersProgramAndUrl() throws Exception {
		SetTopBox stb = engaged();
		send(stb, new uveTuneToChannelNumberCommand(7));
		assertEquals(7, box.getChannel());
		send(stb, new uveTuneToCallLettersCommand("SPHD"));
		assertEquals(105, box.getChannel());

		UverseProgram next = list(send(stb, new uveAdjacentProgramsCommand(5)).getPrograms()).get(0);
		// Tuning by a program tunes its channel: the first program adjacent to channel 5 lands on
		// 5.
		send(stb, new uveTuneToChannelNumberCommand(next));
		assertEquals(5, box.getChannel());

		List<UverseProgram> recordings = list(send(stb, new uveRecordingsCommand(0)).getRecordedPrograms());
		send(stb, new uveTuneToURLCommand(recordings.get(0)));
		assertEquals("dvr://1", box.getTunedUrl());
		send(stb, new uveTuneToURLCommand(recordings.get(1).getTune()));
		assertEquals("dvr://2", box.getTunedUrl());
		send(stb, new uveTuneToURLCommand("http://example.com/movie?s=1"));
		assertEquals("http://example.com/movie?s=1", box.getTunedUrl());
	}

	@Test
	public void currentChannelAndItsPrograms() throws Exception {
		SetTopBox stb = engaged();
		send(stb, new uveTuneToChannelNumberCommand(5));
		uveCurrentChannelCommand current = send(stb, new uveCurrentChannelCommand());
		assertEquals(5, current.getUverseChannel().getNumber());
		assertEquals("KFIV", current.getUverseChannel().getCallLetters());
		UverseProgram program = list(current.getPrograms()).get(0);
		assertEquals(5, program.getChannel());
		assertNotNull(program.getTitle());
	}

	@Test
	public void adjacentProgramsOfAChannel() throws Exception {
		SetTopBox stb = engaged();
		List<UverseProgram> programs = list(send(stb, new uveAdjacentProgramsCommand(7)).getPrograms());
		assertEquals(3, programs.size());
		assertTrue(programs.get(0).getTime().before(programs.get(1).getTime()));
		assertEquals(7, programs.get(2).getChannel());
	}

	@Test
	public void recordingsArePagedByIndex() throws Exception {
		SetTopBox stb = engaged();
		uveRecordingsCommand first = send(stb, new uveRecordingsCommand(0));
		// Paging example: 6 recordings in all, 4 on the page from index 0, and the page from index
		// 4 holds the remaining 2.
		assertEquals(6, first.getTotalResults());
		assertEquals(4, list(first.getRecordedPrograms()).size());
		uveRecordingsCommand second = send(stb, new uveRecordingsCommand(4));
		assertEquals(4, second.getStartIndex());
		assertEquals(2, list(second.getRecordedPrograms()).size());
	}

	@Test
	public void appRunningSeekPositionAndKeptCommands() throws Exception {
		SetTopBox stb = engaged();
		box.setRunningApps("LiveTV", "Weather");
		assertTrue(send(stb, new uveIsAppCurrentlyRunningCommand("Weather")).isCurrentRunning());
		assertFalse(send(stb, new uveIsAppCurrentlyRunningCommand("Games")).isCurrentRunning());

		send(stb, new uveTuneToURLCommand("dvr://2"));
		box.setSeekPosition(754);
		assertEquals(754, send(stb, new uveSeekTimeCommand()).getTime());

		// Backspace reaches the box as two keys, RemoteKey.clear and then a backspace character.
		send(stb, new uveRemoteButtonCommand(RemoteKey.backspace));
		assertEquals(Arrays.asList(RemoteKey.clear.toString(), "\b"), box.getRemoteKeys());
		send(stb, new uveSendEventCommand("com:example:ping"));
		// The event name gains a urn: prefix on its way to the box.
		assertEquals(Collections.singletonList("urn:com:example:ping"), box.getEvents());
		send(stb, new uveSubtitlesCommand(true));
		// Turning subtitles on reaches the box as cc1.
		assertEquals("cc1", box.getSubtitles());
		send(stb, new uveOpenURLCommand("http://example.com/a?b=c"));
		assertEquals("http://example.com/a?b=c", box.getOpenedUrls().get(0));
		send(stb, new uveListenCommand("com:example:events"));
		// The listen address is loopback with HostModeWebServer's HTTP port, and the event name
		// again takes the urn: prefix.
		assertEquals("127.0.0.1:" + HostModeWebServer.httpPort, box.getListenAddress());
		assertEquals("urn:com:example:events", box.getListenEvent());
	}

	@Test
	public void anErrorFromDcmWithNoBodyIsReported() throws Exception {
		SetTopBox stb = discover();
		// the DCM stand-in answers 404 with no body to a name it does not serve
		uveManager.baseUrl = dcm.getUrl() + "gone/";
		// Discovery already ran against the served base URL; the engage request from here on goes
		// to the path dcm rejects, and its empty 404 is expected as uveNetworkError.
		stb.engage(handler, boxListener);
		assertEquals(uveException.uveErrorCodes.uveNetworkError.getErrorCode(), ((uveException) boxListener.next()).getErrorCode());
	}

	@Test
	public void aCommandNeedsAnEngagedBox() throws Exception {
		SetTopBox stb = discover();
		try {
			// sendCommand itself throws here, rather than reporting through the listener.
			stb.sendCommand(new uveTuneToChannelNumberCommand(7));
			fail("sent to a box that is not engaged");
		} catch (uveException e) {
			assertEquals(uveException.uveErrorCodes.uveSetTopBoxNotEngaged.getErrorCode(), e.getErrorCode());
		}
	}

	@Test
	public void anUnreachableBoxIsReported() throws Exception {
		SetTopBox stb = engaged();
		box.stop();
		// Unlike the refusals, an unreachable box is reported through the listener rather than
		// thrown.
		stb.sendCommand(new uveTuneToChannelNumberCommand(7));
		assertEquals(uveException.uveErrorCodes.uveSetTopBoxUnreachable.getErrorCode(),
				((uveException) boxListener.next()).getErrorCode());
	}

	@Test
	public void dcmForbidsOperations() throws Exception {
		// Access example: the default is deny, remotekey is in both the black and the white list,
		// and tune is in the white list only. Tune passes. Remotekey is refused, so the black list
		// wins. sendEvent, in neither list, falls to the default and is refused.
		dcm.setAppAccess("deny", Collections.singletonList("remotekey"), Arrays.asList("remotekey", "tune"));
		SetTopBox stb = engaged();
		send(stb, new uveTuneToChannelNumberCommand(7));
		assertRefused(stb, new uveRemoteButtonCommand(RemoteKey.clear), uveException.uveErrorCodes.uveOperationNotAllowed);
		assertRefused(stb, new uveSendEventCommand("ping"), uveException.uveErrorCodes.uveOperationNotAllowed);
	}

	@Test
	public void dcmForbidsUrls() throws Exception {
		dcm.setBlackListedUrls("http://blocked.example.com");
		SetTopBox stb = engaged();
		// The host is expected to match the black-listed URL regardless of case. A tune string
		// whose URL-encoded s= value names a blocked URL is expected to be refused too.
		assertRefused(stb, new uveOpenURLCommand("http://BLOCKED.example.com/page"), uveException.uveErrorCodes.uveURLNotAllowed);
		assertRefused(stb, new uveTuneToURLCommand("s=" + java.net.URLEncoder.encode("http://blocked.example.com/clip", "UTF-8")
				+ "&type=url"), uveException.uveErrorCodes.uveURLNotAllowed);
		send(stb, new uveOpenURLCommand("http://open.example.com/page"));
	}

	void assertRefused(SetTopBox stb, uveBaseCommand command, uveException.uveErrorCodes code) {
		try {
			stb.sendCommand(command);
			fail("DCM's lists allowed " + command.getString());
		} catch (uveException e) {
			assertEquals(code.getErrorCode(), e.getErrorCode());
		}
	}

	@Test
	public void companionCheckIsReportedToDcm() throws Exception {
		String uuid = "0f8fad5b-d9cb-469f-a165-70867728950e";
		// The box holds a pairing for this uuid and key with variant Custom_2, and dcm asks for a
		// companion check at the box's /companion URL with pairingSet uuid:key:0.
		box.setPairing(uuid, "00112233445566778899aabbccddeeff", SetTopBox.KeyVariant.Custom_2);
		dcm.setCompanion(BOX_ID, "127.0.0.1", String.valueOf(boxPort), uuid + ":00112233445566778899aabbccddeeff:0",
				"Base", "Custom_2", "http://127.0.0.1:" + boxPort + "/companion");
		discover();
		DcmStandIn.Report report = awaitReport();
		// The test expects the check to end as StbHelloFailedWithPrimary, reported with the box id
		// as stbId.
		assertEquals(DCMReportRequest.DCMStatusCode.StbHelloFailedWithPrimary.getCode(), report.code);
		assertEquals(BOX_ID, report.info.get("stbId"));
	}

	DcmStandIn.Report awaitReport() throws InterruptedException {
		// Waits up to 100 × 200 ms, that is 20 seconds, for dcm's first report.
		for (int i = 0; i < 100 && dcm.getReports().isEmpty(); i++) {
			Thread.sleep(200);
		}
		assertFalse("no report at DCM", dcm.getReports().isEmpty());
		return dcm.getReports().get(0);
	}
}
