/*
 * Runs the AuthConnect sign-in flows through the host against SignInProvider. Login opens the
 * authorize URL in the host's browser and trades the code for tokens, logout opens the logout URL,
 * and refreshSession posts the refresh token. openTab starts AuthActivityManager directly to read
 * the Custom Tab intent. provider and login build the JSON providers by splicing raw JSON text, so
 * callers pass fragments that begin with a comma or a key. Each test gets its own provider server,
 * started in the constructor and closed after the test.
 */
package io.ionic.authconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

import com.syrivik.nexus.AndroidHost;

import io.ionic.authconnect.android.AuthActivityManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SignInProvider;

/** Sign-in flows through the bridge, the Custom Tab played by the host's browser, against the provider's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthFlowsTest {
    private static final String REDIRECT = "com.syrivik.nexus://callback";
    /**
     * A login that sends VERIFIER succeeds only if the provider accepts it against CHALLENGE, so
     * the two are a pair: change one and the other must change with it.
     */
    private static final String VERIFIER = "web-layer-verifier-0123456789-abcdefghijklmnopqrstuvwxyz";
    private static final String CHALLENGE = "nohOwlH7VYONWQBPYA-4KiVFtRw9OOA-a60wZN5DJ5Y";

    private final AndroidHost android = new AndroidHost();
    private final SignInProvider provider;

    /**
     * JUnit builds a new instance for each test, so every test has a fresh server and a setup
     * config.
     */
    public AuthFlowsTest() throws Exception {
        provider = new SignInProvider();
        assertEquals("resolved null", android.call("AuthConnect", "setup", "{\"config\": {}}"));
    }

    @After
    public void stopProvider() {
        provider.close();
    }

    /**
     * config is raw JSON text spliced after url, and audience, discoveryUrl and logoutUrl are
     * empty strings.
     */
    private String provider(String path, String config) {
        return "{\"options\": {\"clientId\": \"app\", \"audience\": \"\", \"scope\": \"openid\", \"discoveryUrl\": \"\", \"redirectUri\": \"" + REDIRECT
                + "\", \"logoutUrl\": \"\"}, \"config\": {\"url\": \"" + provider.getUrl() + path + "\", " + config + "}, \"manifest\": {}, \"authorizeUrl\": \"\"}";
    }

    private String login(String authorizeParams, String verifier) {
        // The token request carries the code verifier, which the provider checks against the
        // CHALLENGE sent with the authorize request.
        String payload = "\"payload\": {\"grant_type\": \"authorization_code\", \"client_id\": \"app\", \"code_verifier\": \"" + verifier + "\"}";
        return login(authorizeParams, "/token", payload);
    }

    private String login(String authorizeParams, String tokenPath, String tokenConfig) {
        // authorizeParams is spliced after code_challenge_method, so it must start with a comma;
        // state is always s1.
        String params = "\"params\": {\"redirect_uri\": \"" + REDIRECT + "\", \"scope\": \"openid\", \"state\": \"s1\", \"code_challenge\": \"" + CHALLENGE
                + "\", \"code_challenge_method\": \"S256\"" + authorizeParams + "}";
        // login gets two providers: the authorize one opens /authorize, and the token one names
        // where the code is exchanged.
        return android.call("AuthConnect", "login", "{\"provider\": " + provider("/authorize", params) + ", \"tokenProvider\": " + provider(tokenPath, tokenConfig) + "}");
    }

    private JSONObject loggedIn() throws Exception {
        String answer = login(", \"client_id\": \"app\", \"response_type\": \"code\"", VERIFIER);
        assertTrue(answer, answer.startsWith("resolved "));
        return new JSONObject(answer.substring("resolved ".length()));
    }

    private static JSONObject payload(String jwt) throws Exception {
        return new JSONObject(new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8));
    }

    @Test
    public void loginExchangesTheRedirectsCodeForTheProvidersTokens() throws Exception {
        JSONObject auth = loggedIn();
        // browsed lists the URLs that the host opened in its browser, and the first is the
        // authorize request.
        Uri authorize = Uri.parse(android.browsed.get(0));
        // Clearing the query leaves the URL to compare without its parameters.
        assertEquals(provider.getUrl() + "/authorize", authorize.buildUpon().clearQuery().build().toString());
        assertEquals("s1", authorize.getQueryParameter("state"));
        assertEquals("app", payload(auth.getString("accessToken")).getString("aud"));
        // exp is in seconds, so the current time in milliseconds is divided by 1000.
        assertTrue(payload(auth.getString("idToken")).getLong("exp") > System.currentTimeMillis() / 1000);
        assertFalse(auth.getString("refreshToken").isEmpty());
        assertEquals(3600, auth.getInt("expiresIn"));
        assertEquals("Bearer", auth.getString("tokenType"));
    }

    @Test
    public void loginRejectsAProviderErrorACanceledTabAndARefusedCode() {
        // Without client_id the provider answers with an error, which login rejects behind the
        // authentication error prefix.
        assertEquals("rejected authentication error: client_id is missing", login(", \"response_type\": \"code\"", VERIFIER));
        // prompt=login: the provider shows its sign-in page, and the user comes back without signing in
        assertEquals("rejected user canceled auth", login(", \"client_id\": \"app\", \"response_type\": \"code\", \"prompt\": \"login\"", VERIFIER));
        // the token endpoint answers 400 to a verifier that does not match
        assertEquals("rejected token error: HTTP CODE 400 - Bad Request", login(", \"client_id\": \"app\", \"response_type\": \"code\"", "another-verifier"));
        // a token URL that answers 200 with the sign-in page, not JSON
        String answer = login(", \"client_id\": \"app\", \"response_type\": \"code\"", "/authorize", "\"params\": {\"redirect_uri\": \"" + REDIRECT + "\", \"prompt\": \"login\"}, \"payload\": {}");
        // Only the prefix is checked: the rest is the parser's message about the HTML page.
        assertTrue(answer, answer.startsWith("rejected token error: "));
    }

    @Test
    public void logoutOpensTheLogoutUrlInATabAndResolves() throws Exception {
        JSONObject auth = loggedIn();
        // A logout provider whose params become the query of the /logout URL.
        String logoutProvider = provider("/logout", "\"params\": {\"post_logout_redirect_uri\": \"com.syrivik.nexus://logout\"}");
        auth.put("provider", new JSONObject(logoutProvider));
        assertEquals("resolved null", android.call("AuthConnect", "logout", new JSONObject().put("auth", auth).toString()));
        // The redirect URI is percent-encoded in the query, with : as %3A and / as %2F.
        assertEquals(provider.getUrl() + "/logout?post_logout_redirect_uri=com.syrivik.nexus%3A%2F%2Flogout", android.browsed.get(android.browsed.size() - 1));
    }

    @Test
    public void refreshSessionPostsTheRefreshTokenAndKeepsWhatTheAnswerLacks() throws Exception {
        JSONObject auth = loggedIn();
        // The provider is swapped for one that asks the token endpoint for a refresh_token grant.
        auth.put("provider", new JSONObject(provider("/token", "\"tokenCodeName\": \"refresh_token\", \"payload\": {\"grant_type\": \"refresh_token\", \"client_id\": \"app\"}")));
        String answer = android.call("AuthConnect", "refreshSession", new JSONObject().put("auth", auth).toString());
        assertTrue(answer, answer.startsWith("resolved "));
        JSONObject refreshed = new JSONObject(answer.substring("resolved ".length()));
        assertNotEquals(auth.getString("accessToken"), refreshed.getString("accessToken"));
        assertNotEquals(auth.getString("idToken"), refreshed.getString("idToken"));
        // The refresh token of the old result is carried over to the new one.
        assertEquals(auth.getString("refreshToken"), refreshed.getString("refreshToken"));

        auth.remove("refreshToken");
        // Without a refresh token, the call rejects with a token error.
        assertEquals("rejected token error: Refresh token is not available",
                android.call("AuthConnect", "refreshSession", new JSONObject().put("auth", auth).toString()));
    }

    /** Opens AuthActivityManager as login does; gives the tab's intent. */
    private Intent openTab() {
        // The flag is static, so it is cleared first, then checked as set by the activity, and
        // cleared again for the next opening.
        AuthActivityManager.Companion.setCustomTabsOpen(false);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), AuthActivityManager.class).putExtra("url", Uri.parse(provider.getUrl() + "/authorize"));
        Robolectric.buildActivity(AuthActivityManager.class, start).setup();
        assertTrue(AuthActivityManager.Companion.isCustomTabsOpen());
        AuthActivityManager.Companion.setCustomTabsOpen(false);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theCustomTabFollowsTheNativeOptions() {
        Intent tab = openTab();
        assertEquals(provider.getUrl() + "/authorize", tab.getDataString());
        // With no Android options, sharing is off and no incognito extra is set.
        assertEquals(CustomTabsIntent.SHARE_STATE_OFF, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1));
        assertFalse(tab.hasExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB"));

        // A new setup reaches the next tab without a new host.
        android.call("AuthConnect", "setup", "{\"config\": {\"android\": {\"toolbarColor\": \"#336699\", \"isIncognito\": true, \"showDefaultShareMenuItem\": true}}}");
        tab = openTab();
        // #336699 becomes an opaque colour, alpha ff, as the int 0xff336699.
        assertEquals(0xff336699, tab.getIntExtra(CustomTabsIntent.EXTRA_TOOLBAR_COLOR, 0));
        assertEquals(CustomTabsIntent.SHARE_STATE_ON, tab.getIntExtra(CustomTabsIntent.EXTRA_SHARE_STATE, -1));
        assertTrue(tab.getBooleanExtra("com.google.android.apps.chrome.EXTRA_OPEN_NEW_INCOGNITO_TAB", false));
    }
}
