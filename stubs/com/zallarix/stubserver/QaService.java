/*
 * Stand-in for the QA test-report server (its three paths, on the one StubServer). get_dy_token
 * issues a token; upload_dy_info takes the url-encoded report and checks its token_id; and
 * upload_dy_picfiles takes the multipart screen-capture zip, named <token>.zip, and checks that token.
 * Answers are {"ret":true,...} or {"ret":false,"info":...}, as the QA uploader reads them.
 */
package com.zallarix.stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class QaService {
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\\.zip\"");

    /** Every token issued so far. */
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Serves the QA paths on server, under prefix (e.g. "/"). */
    public QaService register(StubServer server, String prefix) {
        server.on(prefix + "get_dy_token", r -> {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.add(token);
            return StubServer.Response.json("{\"ret\":true,\"token_id\":\"" + token + "\"}");
        });
        server.on(prefix + "upload_dy_info", r -> answer(formValue(r.bodyText(), "token_id")));
        server.on(prefix + "upload_dy_picfiles", r -> {
            Matcher m = FILE_NAME.matcher(new String(r.body, StandardCharsets.ISO_8859_1));
            return answer(m.find() ? m.group(1) : null);
        });
        return this;
    }

    private StubServer.Response answer(String token) {
        return token != null && tokens.contains(token)
                ? StubServer.Response.json("{\"ret\":true,\"info\":\"ok\"}")
                : StubServer.Response.json("{\"ret\":false,\"info\":\"unknown token\"}");
    }

    private static String formValue(String form, String name) throws java.io.UnsupportedEncodingException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }
}
