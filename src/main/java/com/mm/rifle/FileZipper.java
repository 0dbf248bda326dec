/*
 * Writes a file or a whole directory tree into a ZipOutputStream that the caller opens and closes.
 * A file becomes one entry named zipPath, or its own name when zipPath is empty. Directories
 * recurse, either joining names into full paths or flattening to bare child names. Any Throwable,
 * checked or not, leaves unchanged through sneakyThrow.
 */
package com.mm.rifle;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Recursive file/directory zipper utility.
 */
public class FileZipper {

    public static void addFileToZip(File file, ZipOutputStream zos, String zipPath, boolean includeFullPath) {
        try {
            // A 2048-byte copy buffer is allocated on every call, including each recursive one.
            byte[] buffer = new byte[2048];
            if (file.isFile()) {
                FileInputStream fis = null;
                try {
                    if (TextUtils.isEmpty(zipPath)) {
                        zipPath = file.getName();
                    }
                    zos.putNextEntry(new ZipEntry(zipPath));
                    fis = new FileInputStream(file);
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, bytesRead);
                    }
                } catch (IOException e) {
                    Logger.printError(e);
                    // The rethrow reaches the outer catch and leaves through sneakyThrow, so
                    // callers see the original IOException.
                    throw e;
                } finally {
                    // the entry stays open when closing the input fails
                    try {
                        if (fis != null) {
                            fis.close();
                        }
                        zos.closeEntry();
                    } catch (IOException e) {
                        Logger.printError(e);
                    }
                }
            } else {
                File[] children = file.listFiles();
                if (children != null && children.length != 0) {
                    for (File child : children) {
                        if (includeFullPath) {
                            // Path segments accumulate, e.g. ("crash", true) on a directory
                            // holding logs/a.txt gives the entry crash/logs/a.txt.
                            addFileToZip(child, zos, zipPath + "/" + child.getName(), true);
                        } else {
                            // Without full paths every file is named only by itself, so equal
                            // names in different subdirectories collide, which ZipOutputStream
                            // rejects with a ZipException.
                            addFileToZip(child, zos, child.getName(), false);
                        }
                    }
                } else if (includeFullPath) {
                    try {
                        zos.putNextEntry(new ZipEntry(zipPath + "/"));
                        zos.closeEntry();
                    } catch (IOException e) {
                        Logger.printError(e);
                    }
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
