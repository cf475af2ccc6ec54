package com.tallania.profileimages;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

/**
 * MD5 of a picked image file, kept with the profile image it becomes.
 */
public class MD5 {

    /**
     * Lowercase hex MD5 of the file's bytes.
     */
    @SuppressWarnings("deprecation")
    public static String calculateMD5(File file) throws IOException {
        return Files.asByteSource(file).hash(Hashing.md5()).toString();
    }
}
