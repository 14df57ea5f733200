package de.syvorix.radio.utils;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.*;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private void attachment(String name, long size) throws IOException {
        File dir = new File(app.getFilesDir(), "syvorix_tmp");
        dir.mkdirs();
        try (RandomAccessFile file = new RandomAccessFile(new File(dir, name), "rw")) {
            file.setLength(size);
        }
    }

    @Test
    public void zipHoldsOnlyTheNonEmptyAttachments() throws IOException {
        attachment("image.png", 0);
        assertNull(FileUtil.getZipFile(app));
        assertEquals("", FileUtil.getZipFileBase64(app));

        attachment("audio.mp3", 1000);
        try (ZipFile zip = new ZipFile(FileUtil.getZipFile(app))) {
            assertEquals(1, zip.size());
            assertEquals(1000, zip.getEntry("audio.mp3").getSize());
        }
    }

    @Test
    public void moreThan5MbInAllGoesByEmail() throws IOException {
        attachment("image.png", 2 * 1024 * 1024);
        attachment("video.mp4", 3 * 1024 * 1024);
        assertFalse(FileUtil.isGreaterThen5mb(app));
        attachment("audio.mp3", 1);
        assertTrue(FileUtil.isGreaterThen5mb(app));
    }
}
