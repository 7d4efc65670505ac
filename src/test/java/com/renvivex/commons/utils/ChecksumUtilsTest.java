/*
 * Writes the five bytes of hello to a temporary file and checks that ChecksumUtils.getFileMD5
 * gives the expected hex digest and the same value as MD5Utils.calcMD5 over the same bytes,
 * comparing in lower case so the letter case either helper uses does not matter.
 */
package com.renvivex.commons.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The md5 that a received file is checked against (file receive, type 11). */
public class ChecksumUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fileMd5MatchesTheSendersDigest() throws Exception {
        File file = folder.newFile("received.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        assertEquals("5d41402abc4b2a76b9719d911017c592", ChecksumUtils.getFileMD5(file).toLowerCase());
        assertEquals(ChecksumUtils.getFileMD5(file).toLowerCase(),
                MD5Utils.calcMD5("hello".getBytes(StandardCharsets.UTF_8)).toLowerCase());
    }
}
