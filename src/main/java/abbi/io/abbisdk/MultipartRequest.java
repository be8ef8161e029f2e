/*
 * Sends a multipart/form-data request body over HttpURLConnection and collects the server's reply
 * as text lines. The constructor sets the headers and opens the output stream. writeFilePart then
 * writes any number of file parts one after another. readResponseLines closes the body with the
 * final boundary and reads the answer. Calls must follow that order: once readResponseLines has
 * closed the writer, no further part can be written.
 */
package abbi.io.abbisdk;

import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartRequest {
    private final String boundary;
    private HttpURLConnection connection;
    private OutputStream outputStream;
    private PrintWriter writer;
    private String charset;

    public MultipartRequest(String requestUrl, String charset, @Nullable String apiKey, @Nullable String authToken) throws IOException {
        this.charset = charset;
        // The same boundary string must open each part, close the body and appear in the
        // Content-Type header, so it is fixed once here from the current time in milliseconds.
        boundary = "===" + System.currentTimeMillis() + "===";
        URL url = new URL(requestUrl);
        connection = (HttpURLConnection) url.openConnection();
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        connection.setRequestProperty("User-Agent", "ABBI SDK Agent");
        if (authToken != null) {
            connection.setRequestProperty("auth", authToken);
        }
        if (apiKey != null) {
            connection.setRequestProperty("X-ABBI-KEY", apiKey);
        }
        connection.setRequestProperty("OS", "Android");
        // getOutputStream connects the request, so every request property has to be set before
        // this line; HttpURLConnection rejects setRequestProperty once connected.
        outputStream = connection.getOutputStream();
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * Writes one part: its headers through the text writer, the raw file bytes straight to
     * outputStream, then a line break that ends the part. Exceptions are swallowed, and the input
     * file is closed in the finally block either way.
     */
    public void writeFilePart(String fieldName, File uploadFile, String fileName) {
        FileInputStream inputStream = null;
        try {
            writer.append("--" + boundary).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"" + fieldName
                    + "\"; filename=\"" + fileName + "\"")
                    .append("\r\n");
            writer.append("Content-Type: "
                    + URLConnection.guessContentTypeFromName(fileName))
                    .append("\r\n");
            writer.append("Content-Transfer-Encoding: binary").append("\r\n");
            writer.append("\r\n");
            // An explicit flush is needed because autoflush fires only on println, printf and
            // format. The part headers must reach outputStream before the file bytes are written
            // to it directly, or the buffered text would land after the content.
            writer.flush();
            byte[] buffer = new byte[4096];
            int bytesRead = -1;
            inputStream = new FileInputStream(uploadFile);
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
            inputStream.close();
            writer.append("\r\n");
            writer.flush();
        } catch (Exception e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Ends the body with "--" + boundary + "--", closes the writer and the output stream beneath
     * it, then asks for the status. Only a 200 status yields lines. Any other status gives an
     * empty list, and an exception returns whatever lines were collected before it.
     */
    public List<String> readResponseLines() {
        List<String> response = new ArrayList<>();
        BufferedReader reader = null;
        try {
            writer.append("\r\n").flush();
            writer.append("--" + boundary + "--").append("\r\n");
            writer.close();
            // checks server's status code first
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    response.add(line);
                }
                reader.close();
                connection.disconnect();
            }
        } catch (Exception e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                }
            }
        }

        return response;
    }
}
