/*
 * Saves URL records keyed by a user, game and key triple. It checks that each triple finds its own
 * record and that saving under an existing triple replaces only that record. It also checks that a
 * triple never saved returns null.
 */
package com.evnotec.yqbsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlDaoTest {

    @Test
    public void recordsAreFoundByTheirThreeKeysAndReplacedUnderTheSameKeys() {
        UrlDao dao = new UrlDao(RuntimeEnvironment.getApplication());
        dao.saveUrl(new UrlInfo("u1", "g1", "k1", "http://a.example/?1", 3, "pasv", true, 0));
        // This record has the same game and key as the first and differs only in the user, so
        // lookups must use all three keys.
        dao.saveUrl(new UrlInfo("u2", "g1", "k1", "http://b.example/?2", 0, "proactive", false, 0));

        UrlInfo first = dao.getURL("u1", "g1", "k1");
        assertEquals("http://a.example/?1", first.getYqbUrl());
        assertEquals(3, first.getRemainAds());
        assertEquals("pasv", first.getMode());
        assertTrue(first.isAutoPlay());
        UrlInfo second = dao.getURL("u2", "g1", "k1");
        assertEquals("http://b.example/?2", second.getYqbUrl());
        assertFalse(second.isAutoPlay());

        // Replaces u1's record, while u2's record under the same game and key stays.
        dao.saveUrl(new UrlInfo("u1", "g1", "k1", "http://c.example/?3", 1, "proactive", false, 0));
        assertEquals("http://c.example/?3", dao.getURL("u1", "g1", "k1").getYqbUrl());
        assertEquals("http://b.example/?2", dao.getURL("u2", "g1", "k1").getYqbUrl());
        assertNull(dao.getURL("u1", "g1", "other"));
    }
}
