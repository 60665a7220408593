/*
 * filled builds a ResumeObject with pages of two, the given token lifetime in hours and a fresh
 * temporary directory, then announces the size, adds every item and ends with noMoreData, the
 * order a producer follows. The tests then serve the first page and walk the tokens, checking
 * cursors, expiry, the tokens to add and to delete, and refusals. Each test builds its own object.
 */
package hu.ixvirel.oai.server.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.ResumptionToken;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/**
 * ResumeObject cutting a collected list into pages and resumption tokens.
 */
public class ResumeObjectTest {

	static ResumeObject filled(double hours, int items) throws Exception {
		// The lifetime is a double, so 0 hours gives a token that expires when it is issued.
		ResumeObject r = new ResumeObject(2, hours, Files.createTempDirectory("resume").toString());
		r.setListSize(items);
		for (int i = 0; i < items; i++) {
			// addData returns true while the list still accepts items.
			assertTrue(r.addData("item" + i));
		}
		r.noMoreData();
		return r;
	}

	@Test
	public void pagesAndTokens() throws Exception {
		// Five items in pages of two give pages holding items 0-1, 2-3 and 4: two tokens with
		// identifiers and a final token without one.
		ResumeObject r = filled(1, 5);
		assertEquals(Arrays.asList("item0", "item1"), r.getFirstList());
		ResumptionToken t1 = r.getNextToken();
		// the cursor of a token is the position of the page it comes with
		assertEquals(0, t1.getCursor());
		assertEquals(5, t1.getCompleteListSize());
		assertTrue(t1.getIdentifier().endsWith("-1"));
		// 3500 seconds is just under an hour, leaving room for the time the test itself takes.
		assertTrue(t1.getExpirationDate().getTime() > System.currentTimeMillis() + 3500 * 1000);
		assertEquals(Arrays.asList("item2", "item3"), r.getList(t1.getIdentifier()));
		ResumptionToken t2 = r.getNextToken();
		// The add token is the one issued most recently.
		assertEquals(t2, r.getAddToken());
		assertEquals(2, t2.getCursor());
		// the page just served may be asked for again
		assertEquals(Arrays.asList("item2", "item3"), r.getList(t1.getIdentifier()));
		assertEquals(Arrays.asList("item4"), r.getList(t2.getIdentifier()));
		ResumptionToken last = r.getNextToken();
		// The last page's token has no identifier, and its cursor 4 is the position of item4.
		assertNull(last.getIdentifier());
		assertEquals(4, last.getCursor());
		// Once the third page has been served, the delete token is the first token.
		assertEquals(t1, r.getDeleteToken());
	}

	@Test
	public void onePageListHasNoTokenAndLeavesNoCache() throws Exception {
		ResumeObject r = filled(1, 2);
		assertEquals(2, r.getFirstList().size());
		// Two items fill exactly one page, so no token is issued.
		assertNull(r.getNextToken());
		// the served one-page list is released at once
		assertFalse(r.addData("late"));
	}

	@Test
	public void unknownOrExpiredTokenIsRefused() throws Exception {
		ResumeObject r = filled(1, 5);
		r.getFirstList();
		try {
			r.getList("nonsense-7");
			fail();
		} catch (OaiServerException e) {
			assertEquals(OaiServerException.BAD_RESUMPTION_TOKEN, ((OaiServerException.ErrorEntry) e.getErrorEntries().get(0)).getErrorCode());
		}
		// A zero-hour lifetime makes the token expire at once; the short sleep makes sure the
		// clock has moved past it.
		ResumeObject old = filled(0, 5);
		old.getFirstList();
		String token = old.getNextToken().getIdentifier();
		Thread.sleep(5);
		try {
			old.getList(token);
			fail();
		} catch (OaiServerException e) {
			assertEquals("Resumption token expired.", ((OaiServerException.ErrorEntry) e.getErrorEntries().get(0)).getMessage());
		}
	}

	@Test
	public void itemsOfAnotherClassAreRefused() throws Exception {
		ResumeObject r = new ResumeObject(2, 1, Files.createTempDirectory("resume").toString());
		r.setListSize(2);
		r.addData("a");
		try {
			// The first item fixes the element class; an item of another class is refused with
			// IllegalArgumentException.
			r.addData(Integer.valueOf(1));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(String.class, r.getElementClass());
		}
	}
}
