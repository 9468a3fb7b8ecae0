/*
 * Checks WebApi.parseLinkCode: a missing expiry defaults to 600 seconds and a given one is kept. A
 * blank code throws IllegalStateException, and a missing code throws a RuntimeException.
 */
package net.evlaria.core.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** What the plugin accepts from the website. */
class WebRulesTest {

    @Test
    void linkCodeAnswersNeedACodeAndDefaultTheirExpiry() {
        assertEquals(new WebApi.LinkCode("C0DE", 600), WebApi.parseLinkCode("{\"code\":\"C0DE\"}"));
        assertEquals(90, WebApi.parseLinkCode("{\"code\":\"C0DE\",\"expiresInSeconds\":90}").expiresInSeconds());
        assertThrows(IllegalStateException.class, () -> WebApi.parseLinkCode("{\"code\":\" \"}"));
        assertThrows(RuntimeException.class, () -> WebApi.parseLinkCode("{\"expiresInSeconds\":90}"));
    }
}
