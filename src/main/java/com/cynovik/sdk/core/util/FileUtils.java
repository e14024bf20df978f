package com.cynovik.sdk.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * Serialized objects on disk and zip extraction.
 */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Null when the file is missing or does not hold a readable serialized object.
     */
    public static Object readObjectFromFile(File file) {
        if (!file.isFile()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts "x.zip" into the folder "destDir/x", replacing what that folder held, and returns
     * that folder. Null on failure, or when the file holds no entries.
     */
    public static File unzipArchive(File zip, File destDir) {
        File target = new File(destDir, FilenameUtils.getBaseName(zip.getName()));
        org.apache.commons.io.FileUtils.deleteQuietly(target);
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    org.apache.commons.io.FileUtils.forceMkdir(file);
                } else {
                    org.apache.commons.io.FileUtils.forceMkdirParent(file);
                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
                        org.apache.commons.io.IOUtils.copy(in, out);
                    }
                }
            }
            // a body that is no zip (an error page, say) has no entries
            return target.exists() ? target : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes one object with Java serialization, creating the parent folders.
     */
    public static class SaveObjectToFileTask {
        private final Object mObject;

        public SaveObjectToFileTask(Object object) {
            mObject = object;
        }

        public void save(String path) throws IOException {
            File file = new File(path);
            org.apache.commons.io.FileUtils.forceMkdirParent(file);
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                out.writeObject(mObject);
            }
        }
    }
}
