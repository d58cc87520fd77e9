package com.crashlytics.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * A .cls report file left by the crash handler, sent as a multipart form of its identifier and
 * the file itself.
 */
final class CrashReport {
    private final File file;

    CrashReport(File file) {
        this.file = file;
    }

    final boolean send(URL url) {
        byte[] data;
        try {
            data = readFile();
        } catch (IOException e) {
            Utils.logError("Could not read crash report " + file, e);
            return false;
        }
        String name = file.getName();
        StringBuffer header = new StringBuffer();
        header.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n%s", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "report[identifier]", name.substring(0, name.length() - ".cls".length())}));
        header.append(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\nContent-Type: application/octet-stream\r\n\r\n", new Object[]{"uyojvw4tl243hjlkjht2luhkljsdhglkj", "report[file]", name}));
        Utils.logDebug("Sending crash report " + name + " to " + url);
        return Utils.postReport(header, data, url);
    }

    final void delete() {
        file.delete();
    }

    private byte[] readFile() throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream stream = new FileInputStream(file);
        try {
            int offset = 0;
            int read;
            while (offset < data.length && (read = stream.read(data, offset, data.length - offset)) != -1) {
                offset += read;
            }
        } finally {
            stream.close();
        }
        return data;
    }
}
