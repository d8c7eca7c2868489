/*
 * Performs blocking HTTP POSTs on the calling thread and returns the response body as a UTF-8
 * string. Both public methods open the connection through open, write their own body, and pass the
 * connection to read. read takes the body even from error responses and then disconnects. One
 * method posts URL-encoded form fields; the other posts a multipart/form-data body with an
 * optional file part.
 */
package util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Blocking form and multipart posts for the upload tasks. Each returns the response body.
 */
public class JSONParser {

    /**
     * Separates the multipart parts: each part is opened by two dashes plus this value, and the
     * body is closed by the same line with two more dashes after it.
     */
    private static final String BOUNDARY = "----SyrilixFormBoundary";

    public JSONParser(Context context) {
    }

    public String execPostScriptJSON(String url, ArrayList<NameValuePair> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : params) {
            if (body.length() > 0) {
                body.append('&');
            }
            // Both name and value are encoded, so the pair (q, "a b&c") becomes q=a+b%26c; pairs
            // are joined by '&' with no leading one.
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = open(url, "application/x-www-form-urlencoded; charset=UTF-8");
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return read(connection);
    }

    /**
     * Posts params as multipart/form-data, with the file at filePath under fileField. An empty
     * filePath sends no file part.
     */
    public String execMultiPartPostScriptJSON(String url, ArrayList<NameValuePair> params, String mimeType,
                                              String filePath, String fileField) throws IOException {
        HttpURLConnection connection = open(url, "multipart/form-data; boundary=" + BOUNDARY);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        for (NameValuePair pair : params) {
            // Each field part is a boundary line, its Content-Disposition header, a blank line,
            // then the UTF-8 value and a CRLF.
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pair.getName() + "\"\r\n\r\n");
            out.write(pair.getValue().getBytes("UTF-8"));
            out.writeBytes("\r\n");
        }
        if (!filePath.isEmpty()) {
            File file = new File(filePath);
            out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileField
                    + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n");
            InputStream in = new FileInputStream(file);
            // Streams the file in 8 KB chunks rather than loading it whole into memory.
            copy(in, out);
            in.close();
            out.writeBytes("\r\n");
        }
        // The closing delimiter ends the multipart body; the flush pushes the buffered bytes out
        // before the response is read.
        out.writeBytes("--" + BOUNDARY + "--\r\n");
        out.flush();
        return read(connection);
    }

    private HttpURLConnection open(String url, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    private String read(HttpURLConnection connection) throws IOException {
        // Codes 400 and above are read from the error stream, so the caller gets the server's body
        // instead of the IOException that getInputStream raises for them.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        copy(in, body);
        in.close();
        connection.disconnect();
        return body.toString("UTF-8");
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
