/*
 * Unit-tests the Volley request parsers and token expiry. GsonRequest maps JSON to TokenResponse
 * and gives a ParseError for bad JSON. LicenseStringRequest decodes the body with the charset
 * named in Content-Type. TokenManager drops a token whose stored creation time is old enough.
 */
package ixdetec.tabs.com.iotapplication.cloud.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseRequestsTest {
    /**
     * ISO-8859-1 turns each character up to U+00FF into exactly one byte, so the raw bytes are
     * known.
     */
    private static NetworkResponse response(String body, String contentType) {
        return new NetworkResponse(body.getBytes(StandardCharsets.ISO_8859_1), Collections.singletonMap("Content-Type", contentType));
    }

    @Test
    public void gsonRequestParsesJsonAndFlagsBadJson() {
        // The null argument and the empty listeners are enough here, because only
        // parseNetworkResponse is called.
        GsonRequest<TokenResponse> request = new GsonRequest<>("http://127.0.0.1/", TokenResponse.class, null, r -> { }, e -> { });
        Response<TokenResponse> ok = request.parseNetworkResponse(response("{\"token\":\"abc\"}", "application/json"));
        assertEquals("abc", ok.result.token);
        // Malformed JSON gives a failed response whose error is a ParseError, and no exception is
        // thrown.
        Response<TokenResponse> bad = request.parseNetworkResponse(response("{token", "application/json"));
        assertFalse(bad.isSuccess());
        assertTrue(bad.error instanceof ParseError);
    }

    @Test
    public void stringRequestUsesTheHeaderCharset() {
        LicenseStringRequest request = new LicenseStringRequest("http://127.0.0.1/", null, r -> { }, e -> { });
        // In ISO-8859-1, é is the single byte 0xE9. Decoding with ISO-8859-1 gives back "café",
        // while 0xE9 alone is not valid UTF-8, so decoding as UTF-8 gives a different string.
        String body = "caf\u00e9";
        assertEquals(body, request.parseNetworkResponse(response(body, "text/plain; charset=ISO-8859-1")).result);
        assertNotEquals(body, request.parseNetworkResponse(response(body, "text/plain; charset=UTF-8")).result);
    }

    @Test
    public void tokenExpiresAfterTenMinutes() {
        Context c = RuntimeEnvironment.getApplication();
        TokenManager tokens = TokenManager.getInstance();
        tokens.saveToken("t1", c);
        // A token saved just now survives the expiry check.
        tokens.clearExpiredToken(c);
        assertEquals("t1", tokens.getToken());
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putLong("TOKEN_CREATE_TIME", System.currentTimeMillis() - 11 * 60 * 1000).commit();
        tokens.clearExpiredToken(c);
        assertEquals("", tokens.getToken());
    }
}
