/*
 * Stand-in for the sign-in provider (an OAuth 2.0 / OpenID Connect service), which is not part of
 * this code: a small HTTP server on this machine's loopback address, on the JDK's
 * com.sun.net.httpserver. It serves its discovery document. /authorize redirects to the
 * redirect_uri with a code and the state, or with error and error_description; with prompt=login
 * it shows its sign-in page instead, which nobody fills in here. /token exchanges a code (checking
 * its PKCE verifier) or a refresh token for tokens that it makes: JWT-shaped, HMAC-signed, expiring
 * in an hour. /logout redirects to post_logout_redirect_uri where one is given.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class SignInProvider implements AutoCloseable {
    private static final int EXPIRES_IN = 3600;
    private static final Base64.Encoder BASE64URL = Base64.getUrlEncoder().withoutPadding();

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] signingKey = new byte[32];
    // code -> the authorize request's parameters; refresh token -> client_id
    private final Map<String, Map<String, String>> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

    public SignInProvider() throws IOException {
        random.nextBytes(signingKey);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/.well-known/openid-configuration", this::discovery);
        server.createContext("/authorize", this::authorize);
        server.createContext("/token", this::token);
        server.createContext("/logout", this::logout);
        server.start();
    }

    /** The server's base URL. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void discovery(HttpExchange exchange) throws IOException {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("issuer", getUrl());
        document.put("authorization_endpoint", getUrl() + "/authorize");
        document.put("token_endpoint", getUrl() + "/token");
        document.put("end_session_endpoint", getUrl() + "/logout");
        // The discovery document holds only the issuer and three endpoints; OpenID Connect
        // Discovery also requires fields such as jwks_uri and response_types_supported, so clients
        // that read those get nothing here.
        respond(exchange, 200, "application/json", new JSONObject(document).toString());
    }

    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        // The redirect_uri is used exactly as sent, with no check against a registered value for
        // the client_id, whereas OAuth 2.0 providers reject redirect URIs that were not
        // registered.
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null) {
            respond(exchange, 400, "text/plain", "redirect_uri is missing");
            return;
        }
        if ("login".equals(params.get("prompt"))) {
            respond(exchange, 200, "text/html", "<form method=\"post\">Sign in: <input name=\"user\"> <input type=\"password\" name=\"password\"></form>");
            return;
        }
        Map<String, String> answer = new LinkedHashMap<>();
        if (!"code".equals(params.get("response_type"))) {
            answer.put("error", "unsupported_response_type");
            answer.put("error_description", "response_type must be code");
        } else if (params.get("client_id") == null) {
            answer.put("error", "invalid_request");
            answer.put("error_description", "client_id is missing");
        } else {
            String code = randomText();
            codes.put(code, params);
            answer.put("code", code);
        }
        if (params.containsKey("state")) {
            answer.put("state", params.get("state"));
        }
        redirect(exchange, redirectUri + (redirectUri.contains("?") ? "&" : "?") + form(answer));
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String grantType = String.valueOf(form.get("grant_type"));
        if (grantType.equals("authorization_code")) {
            // Only the code and its PKCE verifier are checked; the request's client_id and
            // redirect_uri are not compared with the authorize request, which RFC 6749 requires of
            // the token endpoint.
            Map<String, String> authorized = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (authorized == null) {
                error(exchange, "invalid_grant", "the code is unknown or used");
            } else if (authorized.containsKey("code_challenge") && !authorized.get("code_challenge").equals(challenge(form.get("code_verifier")))) {
                error(exchange, "invalid_grant", "the code_verifier does not match the code_challenge");
            } else {
                respond(exchange, 200, "application/json", tokens(authorized.get("client_id"), authorized.get("scope"), true));
            }
        } else if (grantType.equals("refresh_token")) {
            String clientId = form.get("refresh_token") == null ? null : refreshTokens.get(form.get("refresh_token"));
            if (clientId == null) {
                error(exchange, "invalid_grant", "the refresh token is unknown");
            } else {
                respond(exchange, 200, "application/json", tokens(clientId, form.get("scope"), false));
            }
        } else {
            error(exchange, "unsupported_grant_type", "grant_type must be authorization_code or refresh_token");
        }
    }

    private void logout(HttpExchange exchange) throws IOException {
        String target = parse(exchange.getRequestURI().getRawQuery()).get("post_logout_redirect_uri");
        if (target != null) {
            redirect(exchange, target);
        } else {
            respond(exchange, 200, "text/html", "Signed out");
        }
    }

    private String tokens(String clientId, String scope, boolean withRefreshToken) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", jwt(clientId));
        answer.put("id_token", jwt(clientId));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", EXPIRES_IN);
        if (scope != null) {
            answer.put("scope", scope);
        }
        if (withRefreshToken) {
            String refreshToken = randomText();
            refreshTokens.put(refreshToken, clientId);
            answer.put("refresh_token", refreshToken);
        }
        return new JSONObject(answer).toString();
    }

    private String jwt(String clientId) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", getUrl());
        // Every token has the fixed subject "user", and the id_token never carries the authorize
        // request's nonce, which OpenID Connect requires the provider to echo when one was sent.
        claims.put("sub", "user");
        claims.put("aud", clientId);
        claims.put("iat", now);
        claims.put("exp", now + EXPIRES_IN);
        claims.put("jti", randomText());
        String signed = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + encode(new JSONObject(claims).toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return signed + "." + BASE64URL.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String challenge(String verifier) throws IOException {
        if (verifier == null) {
            return null;
        }
        try {
            return BASE64URL.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private String randomText() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return BASE64URL.encodeToString(bytes);
    }

    private static String encode(String text) {
        return BASE64URL.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static String form(Map<String, String> values) {
        return values.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static void error(HttpExchange exchange, String error, String description) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("error", error);
        answer.put("error_description", description);
        respond(exchange, 400, "application/json", new JSONObject(answer).toString());
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
