package com.velvano.android.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velvano.android.TapVoxApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps as PNG files in a folder of the application's cache directory. When the files pass the
 * size limit, the least recently used ones are deleted. Once cleared, the cache is closed and
 * keeps nothing until a new one is opened.
 */
public class DiskLruImageCache {
    private final File directory;
    private final long maxBytes;
    // File sizes by key, in order of use, least recent first.
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private long size = 0;
    private boolean closed = false;

    public DiskLruImageCache(String uniqueName, int maxBytes) {
        this.directory = new File(TapVoxApplication.getInstance().getCacheDir(), uniqueName);
        this.maxBytes = maxBytes;
        directory.mkdirs();
        // Files left by an earlier run count as used in the order they were written.
        File[] files = directory.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return Long.valueOf(lhs.lastModified()).compareTo(rhs.lastModified());
                }
            });
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".png")) {
                    entries.put(name.substring(0, name.length() - ".png".length()), file.length());
                    size += file.length();
                }
            }
        }
    }

    private File fileFor(String key) {
        return new File(directory, key + ".png");
    }

    public synchronized boolean containsKey(String key) {
        return !closed && entries.containsKey(key);
    }

    public synchronized void put(String key, Bitmap bitmap) {
        if (closed) {
            return;
        }
        File file = fileFor(key);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                }
            }
        }
        Long old = entries.put(key, file.length());
        size += file.length() - (old == null ? 0 : old);
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> eldest = entries.entrySet().iterator();
        while (size > maxBytes && eldest.hasNext()) {
            Map.Entry<String, Long> entry = eldest.next();
            fileFor(entry.getKey()).delete();
            size -= entry.getValue();
            eldest.remove();
        }
    }

    public synchronized Bitmap getBitmap(String key) {
        if (!containsKey(key)) {
            return null;
        }
        entries.get(key);
        return BitmapFactory.decodeFile(fileFor(key).getAbsolutePath());
    }

    public synchronized void remove(String key) {
        Long old = entries.remove(key);
        if (old != null) {
            size -= old;
            fileFor(key).delete();
        }
    }

    public synchronized boolean checkClosed() {
        return closed;
    }

    public synchronized void clearCache() {
        for (String key : entries.keySet()) {
            fileFor(key).delete();
        }
        entries.clear();
        size = 0;
        closed = true;
    }
}
