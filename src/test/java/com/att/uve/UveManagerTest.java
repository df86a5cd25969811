package com.att.uve;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UveManagerTest extends LibraryTestBase {

	@Test
	public void discoveryReachesLibraryReadyWithTheBox() throws Exception {
		SetTopBox stb = discover();
		assertEquals("Living Room", stb.getFriendlyName());
		assertEquals(uveManager.DiscoveryState.LibraryReady, library.getDiscoveryState());
	}
}
