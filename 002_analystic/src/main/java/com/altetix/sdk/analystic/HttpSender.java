/*
 * POSTs a request body to a URL through HttpURLConnection with the given headers and throws
 * HttpResponseException for any status outside 200–299. The connection is disconnected whether the
 * call succeeds or throws.
 */
package com.altetix.sdk.analystic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.http.HttpEntity;

public class HttpSender {

    /**
     * POSTs the entity with the headers; a status that is not 2xx throws HttpResponseException.
     */
    public static void send(String url, HttpEntity entity, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The body is fully written and the stream closed before getResponseCode, which is
            // what sends the request and waits for the reply.
            OutputStream out = connection.getOutputStream();
            entity.writeTo(out);
            out.close();
            int code = connection.getResponseCode();
            // For example, 200 or 204 passes, while 304 or 500 throws with the server's reason
            // phrase.
            if (code < 200 || code >= 300) {
                throw new HttpResponseException(code, connection.getResponseMessage());
            }
            InputStream in = connection.getInputStream();
            // The reply body is read to its end and dropped; callers learn only whether the status
            // was accepted.
            while (in.read() != -1) {
            }
            in.close();
        } finally {
            connection.disconnect();
        }
    }
}
