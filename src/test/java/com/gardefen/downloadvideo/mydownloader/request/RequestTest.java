/*
 * Checks that build adds "?" before the first pair on the default root but appends pairs directly
 * to the googlesearch link.
 */
package com.gardefen.downloadvideo.mydownloader.request;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RequestTest {

    @Test
    public void pairsOnARootWithoutAQueryStartOne() {
        assertEquals(Request.Links.root + "?q=video", new Request().put("q", "video").build());
        assertEquals(Request.Links.googlesearch + "q=video",
                new Request(Request.Links.googlesearch).put("q", "video").build());
    }
}
