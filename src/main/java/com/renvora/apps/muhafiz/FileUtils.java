package com.renvora.apps.muhafiz;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the content at uri into a file named displayName in the app's cache folder and
     * returns that file; an existing file of that name is overwritten.
     */
    public static File saveTempFile(String displayName, Context context, Uri uri) throws IOException {
        // displayName is used as given, so it alone decides the file's name in the cache folder.
        File tempFile = new File(context.getCacheDir(), displayName);
        // Opened before the output file, so a uri that cannot be opened leaves no new file behind.
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        OutputStream outputStream = new FileOutputStream(tempFile);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed even when copying fails partway.
            outputStream.close();
            inputStream.close();
        }
        return tempFile;
    }
}
