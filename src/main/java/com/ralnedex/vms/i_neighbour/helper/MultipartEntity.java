package com.ralnedex.vms.i_neighbour.helper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A multipart/form-data request body for the photo uploads to upload_file.php. Each file part is
 * read in full when it is added, so the body can be sent more than once and its length is known.
 */
public class MultipartEntity implements HttpEntity {

    private static final String CRLF = "\r\n";

    private final String boundary = "----iNeighbour" + UUID.randomUUID().toString().replace("-", "");
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();

    /**
     * Adds a file part. The stream is read to its end (the caller closes it); the part's content
     * type follows the file name's extension.
     */
    public void addPart(String name, String fileName, InputStream in) {
        String type = URLConnection.guessContentTypeFromName(fileName);
        String head = "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
                + "Content-Type: " + (type != null ? type : "application/octet-stream") + CRLF
                + "Content-Transfer-Encoding: binary" + CRLF + CRLF;
        try {
            parts.write(head.getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                parts.write(buffer, 0, n);
            }
            parts.write(CRLF.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read part " + name, e);
        }
    }

    private byte[] body() {
        byte[] end = ("--" + boundary + "--" + CRLF).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream body = new ByteArrayOutputStream(parts.size() + end.length);
        body.write(parts.toByteArray(), 0, parts.size());
        body.write(end, 0, end.length);
        return body.toByteArray();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        return body().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(body());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(body());
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    /** The body is held in memory, so there is nothing to release. */
    @Override
    @Deprecated
    public void consumeContent() {
    }
}
