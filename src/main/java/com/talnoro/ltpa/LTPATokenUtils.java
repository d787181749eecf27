package com.talnoro.ltpa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import com.talnoro.identity.AuthenticationManager;
import com.talnoro.problems.Problem;
import com.talnoro.security.nls.GHMessages;
import com.talnoro.ssl.SslSettings;
import com.talnoro.ssl.SslSettingsUtils;
import com.talnoro.utils.PairValue;

/**
 * Fetches LTPA tokens by a form login (j_username, j_password at /j_security_check) to an LTPA
 * endpoint, reading the token from the LtpaToken2 or LtpaToken cookie of the answer.
 */
public final class LTPATokenUtils {

    private LTPATokenUtils() {
    }

    /**
     * @return the token and a null problem on success, else a null token and the problem
     * @throws IOException when the endpoint cannot be reached
     */
    public static PairValue<LTPATokenWrapper, Problem> getTokenAndProblem(LTPAEndpointResource endpoint, String user,
            String password) throws IOException {
        SslSettings settings = endpoint.getSslSettings();
        boolean useSsl = settings != null && settings.isUseSsl();
        URL url = new URL(useSsl ? "https" : "http", endpoint.getHost(), endpoint.getPort(), "/j_security_check");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (useSsl) {
            SSLContext context = SslSettingsUtils.createClientContext(AuthenticationManager.getInstance(), settings,
                    endpoint.getHost());
            HttpsURLConnection https = (HttpsURLConnection) connection;
            https.setSSLSocketFactory(context.getSocketFactory());
            // the context's trust manager checks the host name when the settings ask for it
            https.setHostnameVerifier((host, session) -> true);
        }
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "j_username=" + encode(user) + "&j_password=" + encode(password);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // header names are case-insensitive: "Set-cookie" is as good as "Set-Cookie"
        List<String> setCookies = connection.getHeaderFields().entrySet().stream()
                .filter(e -> "Set-Cookie".equalsIgnoreCase(e.getKey())).map(Map.Entry::getValue).findFirst()
                .orElse(List.of());
        drain(connection);

        for (LTPAVersion version : new LTPAVersion[] { LTPAVersion.LTPA2, LTPAVersion.LTPA1 }) {
            for (String header : setCookies) {
                for (HttpCookie cookie : HttpCookie.parse(header)) {
                    if (version.getCookieName().equals(cookie.getName()) && !cookie.getValue().isEmpty()) {
                        return new PairValue<LTPATokenWrapper, Problem>(
                                new LTPATokenWrapper(version, cookie.getValue()), null);
                    }
                }
            }
        }
        String report = MessageFormat.format(GHMessages.LTPAAction_problemReport, endpoint.getHost(),
                String.valueOf(endpoint.getPort()), status + " " + connection.getResponseMessage(),
                GHMessages.LTPAAction_cookieNotFound);
        return new PairValue<LTPATokenWrapper, Problem>(null, new Problem(report));
    }

    /**
     * @return the token, never null
     * @throws IllegalStateException carrying the problem text when no token could be had
     */
    public static LTPATokenWrapper getToken(LTPAEndpointResource endpoint, String user, String password) {
        if (endpoint == null) {
            throw new IllegalStateException(GHMessages.LTPAPanel_noProvider);
        }
        PairValue<LTPATokenWrapper, Problem> result;
        try {
            result = getTokenAndProblem(endpoint, user, password);
        } catch (IOException e) {
            throw new IllegalStateException(MessageFormat.format(GHMessages.LTPAAction_problemReport, endpoint.getHost(),
                    String.valueOf(endpoint.getPort()), e.toString(), ""), e);
        }
        if (result.getSecond() != null) {
            throw new IllegalStateException(result.getSecond().getReport());
        }
        return result.getFirst();
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static void drain(HttpURLConnection connection) {
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            if (in != null) {
                in.readAllBytes();
            }
        } catch (IOException e) {
            // the answer's body is not needed
        }
    }
}
