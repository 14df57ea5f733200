/*
 * Tests the attachment dialog opened from the contact screen. Files are picked through chooser
 * results, and the capture buttons start camera and recorder intents. A limit of 25,000,000 bytes
 * applies to each file and to the whole save. Picked files are copied into syvorix_tmp under the
 * files dir with fixed names such as video.mp4 and audio.mp3. The tests read those copies directly
 * or write them to preset the dialog's state. Sparse files give large sizes without writing data.
 * The Decoder shadow lets setImageURI decode from a file descriptor. MediaProvider answers calls
 * at MediaStore's authority.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.syvorix.R;
import de.syvorix.radio.AppHost;

import java.io.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DialogMessageAttachmentTest.Decoder.class)
public class DialogMessageAttachmentTest {
    private ActMain activity;
    private DialogFragment dialog;

    private void openDialog() {
        // The activity is kept across calls in one test, so a second open shows the dialog again
        // in the same activity, over files saved by the first.
        if (activity == null) {
            activity = AppHost.start();
            activity.findViewById(R.id.start_btn_nav_kontakt).performClick();
            AppHost.idle(500);
            shadowOf(activity).clearNextStartedActivities(); // the splash screen
        }
        activity.findViewById(R.id.kontakt_btn_attachment).performClick();
        AppHost.idle(100);
        // The dialog is found by the empty tag it is shown under.
        dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("");
    }

    private View view(int id) {
        return dialog.getView().findViewById(id);
    }

    private File slot(String name) {
        // The slash is stripped so that "/video.mp4" and "video.mp4" both map to
        // syvorix_tmp/video.mp4.
        return new File(activity.getFilesDir(), "syvorix_tmp/" + name.replace("/", ""));
    }

    /** Picks the file in the chooser, waits for the slot or a toast. */
    private void pick(int button, File file, int delete) {
        view(button).performClick();
        // Answers the chooser intent with RESULT_OK and the file's Uri, as a picker app would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Waits for the slot's delete button or any toast. The toast count covers the whole test,
        // so this only tells picks apart until the first toast.
        AppHost.idleUntil("the file", () -> view(delete).getVisibility() == View.VISIBLE || ShadowToast.shownToastCount() > 0);
    }

    /** A file to pick, or with a leading "/" one in the attachments folder. */
    private File sparse(String name, long size) throws IOException {
        File file = name.startsWith("/") ? slot(name) : new File(activity.getCacheDir(), name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // setLength sets the size without writing bytes, so files of 25 MB are cheap to
            // create.
            raf.setLength(size);
        }
        return file;
    }

    @Test
    public void pickedFilesShowAndSurviveReopeningAndDeleteEmptiesASlot() throws IOException {
        openDialog();
        // A real PNG from the source tree, so the dialog's image view has something it can
        // actually decode.
        File png = new File("src/main/res/drawable/ic_launcher.png").getAbsoluteFile();
        pick(R.id.attachment_btn_select_photo, png, R.id.attachment_btn_delete_photo);
        pick(R.id.attachment_btn_select_video, sparse("v.mp4", 4096), R.id.attachment_btn_delete_video);
        pick(R.id.attachment_btn_select_sound, sparse("a.mp3", 2048), R.id.attachment_btn_delete_sound);
        assertNotNull(((ImageView) view(R.id.attachment_iv_selected_photo)).getDrawable());
        // The copies keep the picked sizes, 4096 and 2048 bytes.
        assertEquals(4096, slot("video.mp4").length());
        assertEquals(2048, slot("audio.mp3").length());

        view(R.id.attachment_btn_save).performClick();
        AppHost.idle(100);
        assertFalse(dialog.isAdded());
        openDialog();
        assertEquals(View.VISIBLE, view(R.id.attachment_iv_selected_photo).getVisibility());

        view(R.id.attachment_btn_delete_video).performClick();
        // A length of 0 holds whether delete emptied the copy or removed it.
        assertEquals(0, slot("video.mp4").length());
        assertEquals(View.VISIBLE, view(R.id.attachment_btn_select_video).getVisibility());
    }

    @Test
    public void aFileThatCannotBeReadLeavesItsSlotEmptyAndSaysSo() {
        openDialog();
        File gone = new File(activity.getCacheDir(), "gone");
        // Each pair is a select button and the text view that reports that slot's result.
        int[][] slots = {{R.id.attachment_btn_select_photo, R.id.attachment_tv_selected_photo},
                {R.id.attachment_btn_select_video, R.id.attachment_tv_selected_video},
                {R.id.attachment_btn_select_sound, R.id.attachment_tv_selected_sound}};
        for (int[] slot : slots) {
            view(slot[0]).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(gone)));
            AppHost.idleUntil("the error", () -> "Die Datei konnte leider nicht verarbeitet werden".equals(
                    ((TextView) view(slot[1])).getText().toString()));
            // After the failure the select button stays visible, so the user can pick again.
            assertEquals(View.VISIBLE, view(slot[0]).getVisibility());
        }
    }

    @Test
    public void captureButtonsSendTheirIntentsAndAMissingRecorderIsSaid() {
        // Registered before the dialog opens, so MediaStore calls made while capturing reach
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        openDialog();
        view(R.id.attachment_btn_add_photo).performClick();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        view(R.id.attachment_btn_add_video).performClick();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, shadowOf(activity).getNextStartedActivity().getAction());
        view(R.id.attachment_btn_add_sound).performClick();
        // At first no app resolves RECORD_SOUND_ACTION, so a toast appears and nothing starts;
        // once a ResolveInfo is added, the intent is started.
        assertEquals("Kein Soundrecorder gefunden", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        Intent record = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(record, new ResolveInfo());
        view(R.id.attachment_btn_add_sound).performClick();
        assertEquals(record.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aPickedFileAbove25MbIsEmptiedWithAToast() throws IOException {
        openDialog();
        // The limit is inclusive: exactly 25,000,000 bytes is kept, while 25,000,001 is emptied
        // with a toast.
        pick(R.id.attachment_btn_select_sound, sparse("a.mp3", 25_000_000), R.id.attachment_btn_delete_sound);
        assertEquals(25_000_000, slot("audio.mp3").length());
        pick(R.id.attachment_btn_select_video, sparse("v.mp4", 25_000_001), R.id.attachment_btn_delete_video);
        assertEquals(activity.getString(R.string.kontakt_toast_max_file_size), ShadowToast.getTextOfLatestToast());
        assertEquals(0, slot("video.mp4").length());
    }

    @Test
    public void saveAbove25MbInAllShowsAToastAndStaysOpen() throws IOException {
        openDialog();
        // Neither file is over the limit alone, but together they reach 25,000,001 bytes, so save
        // refuses; after shrinking the audio, the total is exactly 25,000,000 and save closes.
        sparse("/video.mp4", 20_000_000);
        sparse("/audio.mp3", 5_000_001);
        view(R.id.attachment_btn_save).performClick();
        AppHost.idle(100);
        assertEquals(activity.getString(R.string.kontakt_toast_max_zip_size), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.getDialog().isShowing());

        sparse("/audio.mp3", 5_000_000);
        view(R.id.attachment_btn_save).performClick();
        AppHost.idle(100);
        assertFalse(dialog.isAdded());
    }

    /** The phone's media provider: it turns the camera's file output into a content Uri. */
    public static class MediaProvider extends SearchRecentSuggestionsProvider {
        @Override
        public boolean onCreate() { return true; }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns the same content Uri under EXTRA_STREAM whatever method is called.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    /** ImageView.setImageURI(file) needs this form, which Robolectric's legacy decoder lacks. */
    @Implements(ImageDecoder.class)
    public static class Decoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean animated, ImageDecoder.Source source)
                throws IOException {
            // Wraps the descriptor in a stream with a 4096-byte buffer and hands it to the stream
            // form of nCreate; the length argument is not used.
            return nCreate(new FileInputStream(fd), new byte[4096], animated, source);
        }
    }
}
