/*
 * Bundles the media files staged in the app-private syvorix_tmp folder (image.png, video.mp4,
 * audio.mp3) into a zip and returns it in three forms: a file path, a copy on external storage,
 * and a Base64 string. getZipFile does the zipping, and the other two read its result, so each of
 * those calls rebuilds syvorix_tmp/data.zip. isGreaterThen5mb checks the same three files by size
 * without zipping them. All methods are static and share no state besides the files on disk.
 */
package de.syvorix.radio.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {


    /**
     * Builds the zip with getZipFile and copies it to Syvorix/data.zip on external storage. Any
     * exception gives null. When there is no media, getZipFile returns null, new
     * FileInputStream(null) throws, and the result is null.
     */
    public static File getZipFileOnSdcard(Context context) {
        // Holds the target path on success; the catch block resets it to null so callers see null
        // for any failure.
        File file = null;
        try {
            File root = Environment.getExternalStorageDirectory();
            File appDirectory = new File(root, "/Syvorix");
            appDirectory.mkdirs();

            file = new File(appDirectory, "data.zip");
            // createNewFile does nothing if the file already exists, and the FileOutputStream
            // opened below truncates any earlier content.
            file.createNewFile();

            // Copy the zip file to external storage
            InputStream in = new FileInputStream(getZipFile(context));
            FileOutputStream out = new FileOutputStream(file);

            byte[] buf = new byte[1024];
            int len;
            try {
                // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                in.close();
                out.close();
            }

        } catch (Exception e) {
            file = null;
        }
        return file;
    }

    /**
     * Returns the zip from getZipFile as a single-line Base64 string, or "" when no zip exists or
     * reading fails. A null file makes file.length() throw a NullPointerException, which the
     * RuntimeException catch absorbs, leaving "".
     */
    public static String getZipFileBase64(Context context) {


        File file = getZipFile(context);

        String returnValue = "";

        try {
            // The buffer is sized to the whole file, and readFully blocks until exactly that many
            // bytes are read.
            byte bt[] = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bt);
            in.close();
            // Flag 0 is Base64.DEFAULT, which breaks lines every 76 characters. A 100-byte zip
            // gives 136 characters, split as 76 and 60, and the next line joins them.
            returnValue = new String(Base64.encode(bt, 0));

            returnValue = returnValue.replace("\n", "");
        } catch (RuntimeException ex) {

        } catch (Exception e) {

        }

        return returnValue;
    }

    /**
     * Zips whichever of image.png, video.mp4 and audio.mp3 exist and are non-empty in syvorix_tmp
     * into syvorix_tmp/data.zip. Returns null when none qualify. When at least one qualifies, the
     * path is returned even if writing failed partway.
     */
    public static File getZipFile(Context context) {

        final File baseFolder = new File(context.getFilesDir(), "syvorix_tmp");
        baseFolder.mkdirs();

        File file_image = null;
        File file_video = null;
        File file_audio = null;


        // Collects absolute paths in the fixed order image, video, audio, which is also the order
        // of the entries in the zip.
        List<String> mediaFileNames = new ArrayList<String>();

        // image
        file_image = new File(baseFolder, "image.png");
        if (file_image != null && file_image.exists() && file_image.length() > 0)
            mediaFileNames.add(file_image.toString());

        // video
        file_video = new File(baseFolder, "video.mp4");
        if (file_video != null && file_video.exists() && file_video.length() > 0)
            mediaFileNames.add(file_video.toString());

        // audio
        file_audio = new File(baseFolder, "audio.mp3");
        if (file_audio != null && file_audio.exists() && file_audio.length() > 0)
            mediaFileNames.add(file_audio.toString());

        File[] files = baseFolder.listFiles();
        for (File f : files) {

        }

        File file = null;

        if (mediaFileNames.size() > 0) {
            try {
                BufferedInputStream origin = null;
                FileOutputStream dest = null;
                ZipOutputStream out = null;
                String[] files_ = mediaFileNames.toArray(new String[]{});

                final int BUFFER = 1024;

                file = new File(baseFolder, "data.zip");

                // Opening the stream truncates any data.zip left from an earlier call.
                dest = new FileOutputStream(file);
                out = new ZipOutputStream(new BufferedOutputStream(dest));
                byte data[] = new byte[BUFFER];

                for (int i = 0; i < files_.length; i++) {
                    FileInputStream fi = new FileInputStream(files_[i]);
                    origin = new BufferedInputStream(fi, BUFFER);

                    // Entries are stored flat under the base name, e.g.
                    // ".../syvorix_tmp/video.mp4" becomes "video.mp4".
                    ZipEntry entry = new ZipEntry(files_[i].substring(files_[i]
                            .lastIndexOf("/") + 1));

                    out.putNextEntry(entry);

                    int count = 0;
                    // Streams each file into its current entry in chunks of up to 1024 bytes until
                    // read returns -1.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }

                    origin.close();
                }

                // Closing the ZipOutputStream writes the zip's central directory and closes the
                // buffered and file streams under it.
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The path is set here whether or not the try block completed.
            file = new File(baseFolder, "data.zip");
        }

        return file;
    }

    /**
     * Adds up the sizes of the three media files, where a missing or empty file adds 0. It returns
     * true only above 5 × 1024 × 1024 = 5,242,880 bytes. For example, 3,000,000 + 2,500,000 =
     * 5,500,000 gives true.
     */
    public static boolean isGreaterThen5mb(Context context) {

        final File baseFolder = new File(context.getFilesDir(), "syvorix_tmp");
        baseFolder.mkdirs();

        int totalSize = 0;

        File file_image = null;
        File file_video = null;
        File file_audio = null;

        file_image = new File(baseFolder, "image.png");
        if (file_image != null && file_image.exists() && file_image.length() > 0)
            totalSize += file_image.length();

        // video
        file_video = new File(baseFolder, "video.mp4");
        if (file_video != null && file_video.exists() && file_video.length() > 0)
            totalSize += file_video.length();

        // audio
        file_audio = new File(baseFolder, "audio.mp3");
        if (file_audio != null && file_audio.exists() && file_audio.length() > 0)
            totalSize += file_audio.length();

        // The comparison is strict, so a total of exactly 5,242,880 bytes returns false.
        if (totalSize > 1024 * 1024 * 5) {
            return true;
        } else {
            return false;
        }

    }

}
