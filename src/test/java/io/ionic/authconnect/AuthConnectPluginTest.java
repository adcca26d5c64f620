/*
 * Calls the AuthConnect plugin through the host's bridge with JSON argument strings and checks its
 * "resolved …" or "rejected …" answers for setup, the discovery document, PKCE keys, random
 * strings and the tokens of a hand-built auth result. jwt builds unsigned tokens with a chosen
 * exp, and auth wraps them with a provider into the call's argument. The setup lives in a static
 * field of AuthConnect, so forgetSetup clears it for the tests that need the state before setup,
 * and the other tests call setup first.
 */
package io.ionic.authconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrivik.nexus.AndroidHost;

import io.ionic.authconnect.android.AuthConnect;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SignInProvider;

/** The sign-in plugin's calls that need no browser, sent through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class AuthConnectPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test talks to its own host.
     */
    private final AndroidHost android = new AndroidHost();

    private String call(String method, String args) {
        return android.call("AuthConnect", method, args);
    }

    /**
     * Fails with the whole answer as its message, so a rejection shows its reason; otherwise it
     * parses the JSON after the prefix.
     */
    private JSONObject resolved(String method, String args) throws Exception {
        String answer = call(method, args);
        assertTrue(answer, answer.startsWith("resolved "));
        return new JSONObject(answer.substring("resolved ".length()));
    }

    /**
     * Header {"alg":"none"}, a payload with sub ada and the given exp in seconds, and the literal
     * signature sig, all in unpadded URL-safe Base64 as JWTs use: enough to decode, not to verify.
     */
    static String jwt(long exp) {
        Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
        return base64url.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64url.encodeToString(("{\"sub\":\"ada\",\"exp\":" + exp + "}").getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /**
     * The idToken is always jwt(1), whose exp is one second after the epoch; refreshToken is put
     * only when given, so null gives an auth without one.
     */
    private static String auth(String accessToken, String refreshToken) throws Exception {
        JSONObject provider = new JSONObject("{\"options\": {\"redirectUri\": \"com.syrivik.nexus://callback\"}, \"config\": {\"url\": \"http://127.0.0.1/token\"}, \"manifest\": {}, \"authorizeUrl\": \"\"}");
        JSONObject auth = new JSONObject().put("provider", provider).put("config", new JSONObject()).put("accessToken", accessToken)
                .put("idToken", jwt(1)).put("tokenType", "Bearer").put("expiresIn", 3600);
        return new JSONObject().put("auth", refreshToken == null ? auth : auth.put("refreshToken", refreshToken)).toString();
    }

    private static void forgetSetup() throws Exception {
        // set(null, null) works because config is static; clearing it brings back the state before
        // any setup call.
        Field config = AuthConnect.class.getDeclaredField("config");
        config.setAccessible(true);
        config.set(null, null);
    }

    @Test
    public void callsBeforeSetupRejectAndSetupIsReadBack() throws Exception {
        forgetSetup();
        // Each of these methods needs setup first and rejects without it.
        for (String method : new String[] {"getConfig", "login", "logout", "getToken", "decodeToken", "getAccessTokenExpiration", "isAccessTokenExpired", "refreshSession", "expire"}) {
            assertEquals(method, "rejected Auth Connect Not Setup", call(method, "{}"));
        }
        // The two availability checks answer false before setup instead of rejecting, even with a
        // future exp and a refresh token present.
        assertEquals("resolved {\"available\":false}", call("isAccessTokenAvailable", auth(jwt(4102444800L), null)));
        assertEquals("resolved {\"available\":false}", call("isRefreshTokenAvailable", auth(jwt(4102444800L), "r")));

        assertEquals("resolved null", call("setup", "{\"config\": {\"logLevel\": \"ERROR\", \"android\": {\"toolbarColor\": \"#336699\", \"showDefaultShareMenuItem\": true}}}"));
        JSONObject config = resolved("getConfig", "{}");
        assertEquals("capacitor", config.getString("platform"));
        assertEquals("ERROR", config.getString("logLevel"));
        JSONObject options = config.getJSONObject("nativeOptions");
        assertEquals("#336699", options.getString("toolbarColor"));
        // isAnimated was not sent, so its true here is the plugin's default.
        assertTrue(options.getBoolean("showDefaultShareMenuItem") && options.getBoolean("isAnimated"));

        // A second setup replaces the config rather than merging it: the ERROR level falls back to
        // DEBUG.
        assertEquals("resolved null", call("setup", "{\"config\": {}}"));
        assertEquals("DEBUG", resolved("getConfig", "{}").getString("logLevel"));
        // An unknown level is rejected with the No enum constant message of Enum.valueOf.
        assertTrue(call("setup", "{\"config\": {\"logLevel\": \"LOUD\"}}").startsWith("rejected No enum constant"));
    }

    @Test
    public void fetchManifestResolvesTheDiscoveryDocumentAndRejectsWhatIsNone() throws Exception {
        forgetSetup();
        try (SignInProvider provider = new SignInProvider()) {
            // SignInProvider serves the discovery document at the well-known path, and its
            // token_endpoint is read back from the manifest.
            JSONObject manifest = resolved("fetchManifest", "{\"discoveryUrl\": \"" + provider.getUrl() + "/.well-known/openid-configuration\"}");
            assertEquals(provider.getUrl() + "/token", manifest.getString("token_endpoint"));
            // A path that answers with no manifest and, below, a server that is closed both reject
            // with the same prefix.
            assertTrue(call("fetchManifest", "{\"discoveryUrl\": \"" + provider.getUrl() + "/logout\"}")
                    .startsWith("rejected manifest error: Could Not Fetch Manifest from Discovery Url: "));
        }
        // Closing at once leaves a URL where nothing listens.
        SignInProvider closed = new SignInProvider();
        closed.close();
        assertTrue(call("fetchManifest", "{\"discoveryUrl\": \"" + closed.getUrl() + "\"}")
                .startsWith("rejected manifest error: Could Not Fetch Manifest from Discovery Url: "));
        // An empty URL and a missing key take two different rejections.
        assertEquals("rejected manifest error: Discovery Url is empty", call("fetchManifest", "{\"discoveryUrl\": \"\"}"));
        assertEquals("rejected discoveryUrl is missing", call("fetchManifest", "{}"));
    }

    @Test
    public void pkceKeyAndRandomString() throws Exception {
        JSONObject key = resolved("getPKCEKey", "{}");
        // The challenge must be SHA-256 of the verifier's ASCII bytes in unpadded URL-safe Base64,
        // PKCE's S256 method.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getString("verifier").getBytes(StandardCharsets.US_ASCII));
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(hash), key.getString("challenge"));

        String random = resolved("getRandomString", "{\"length\": 16}").getString("random");
        // length counts random bytes, not characters: 16 bytes encode to 22 characters and decode
        // back to 16.
        assertEquals(16, Base64.getUrlDecoder().decode(random).length);
        assertEquals("rejected length is missing", call("getRandomString", "{}"));
    }

    @Test
    public void tokensAreReadFromTheAuthResult() throws Exception {
        // JUnit runs tests in no fixed order and other tests clear the setup, so this test sets it
        // up itself.
        assertEquals("resolved null", call("setup", "{\"config\": {}}"));
        String access = jwt(4102444800L);
        String auth = auth(access, "refresh-1");
        // Replacing the leading {"auth" puts a tokenType key beside auth in the argument.
        assertEquals(access, resolved("getToken", auth.replace("{\"auth\"", "{\"tokenType\": \"Access\", \"auth\"")).getString("token"));
        assertEquals(jwt(1), resolved("getToken", auth.replace("{\"auth\"", "{\"tokenType\": \"ID\", \"auth\"")).getString("token"));
        assertEquals("refresh-1", resolved("getToken", auth.replace("{\"auth\"", "{\"tokenType\": \"refresh\", \"auth\"")).getString("token"));
        // Access, ID, refresh and access each pick a token; bearer names none and is rejected.
        assertEquals("rejected Invalid token type", call("getToken", auth.replace("{\"auth\"", "{\"tokenType\": \"bearer\", \"auth\"")));
        assertEquals("ada", resolved("decodeToken", auth.replace("{\"auth\"", "{\"tokenType\": \"access\", \"auth\"")).getString("sub"));

        assertEquals(4102444800L, resolved("getAccessTokenExpiration", auth).getLong("expiration"));
        assertEquals(false, resolved("isAccessTokenExpired", auth).getBoolean("expired"));
        // An exp of 1000 seconds after the epoch is long past, so the token counts as expired.
        assertEquals(true, resolved("isAccessTokenExpired", auth(jwt(1000), null)).getBoolean("expired"));
        assertEquals(true, resolved("isAccessTokenAvailable", auth).getBoolean("available"));
        // A string that is no JWT counts as not available.
        assertEquals(false, resolved("isAccessTokenAvailable", auth("not-a-token", null)).getBoolean("available"));
        assertEquals(true, resolved("isRefreshTokenAvailable", auth).getBoolean("available"));
        assertEquals(false, resolved("isRefreshTokenAvailable", auth(access, null)).getBoolean("available"));
    }

    @Test
    public void expireSetsTheAccessTokensExpToZero() throws Exception {
        assertEquals("resolved null", call("setup", "{\"config\": {}}"));
        String access = jwt(4102444800L);
        // expire rewrites only the payload's exp, to 0; the header and the sig segment come back
        // as they were, and other claims such as sub stay.
        JSONObject expired = resolved("expire", auth(access, "refresh-1"));
        String[] parts = expired.getString("accessToken").split("\\.");
        assertEquals(access.split("\\.")[0], parts[0]);
        assertEquals("sig", parts[2]);
        JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        assertEquals(0, payload.getLong("exp"));
        assertEquals("ada", payload.getString("sub"));
        assertEquals(0, expired.getInt("expiresIn"));
        // Fed back in, the expired result reports expired, since an exp of 0 lies in the past.
        assertEquals(true, resolved("isAccessTokenExpired", new JSONObject().put("auth", expired).toString()).getBoolean("expired"));
    }
}
