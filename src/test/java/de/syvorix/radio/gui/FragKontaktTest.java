/*
 * Tests the contact fragment. The name and email fields are prefilled from a Google account. The
 * impressum menu item opens FragImpressum and is hidden there. Any empty field blocks sending.
 * Small attachments are POSTed to the SyvorixServer stub as a Base64 zip, and larger ones go into
 * a zip handed to an email app. Attachments are written straight into syvorix_tmp, where the
 * fragment collects them. The options menu is read by reflection from the window's panel state.
 */
package de.syvorix.radio.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.accounts.*;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.Menu;
import android.widget.EditText;

import de.syvorix.R;
import de.syvorix.radio.AppHost;
import de.syvorix.stubs.SyvorixServer;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.zip.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FragKontaktTest {
    private ActMain activity;

    private void openKontakt() {
        // The email field takes the account address, and the name field takes the part before the
        // @, "hoerer.eins".
        shadowOf(AccountManager.get(AppHost.app())).addAccount(new Account("hoerer.eins@gmail.com", "com.google"));
        activity = AppHost.start();
        activity.findViewById(R.id.start_btn_nav_kontakt).performClick();
        AppHost.idle(500);
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    /** The action bar's options menu. */
    private Menu menu() {
        // Calls the window's getPanelState(0, false), where 0 is FEATURE_OPTIONS_PANEL, and reads
        // the menu field of the returned panel state.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity.getWindow(), "getPanelState",
                from(int.class, 0), from(boolean.class, false)), "menu");
    }

    private byte[] attach(String name, int size) throws IOException {
        File dir = new File(activity.getFilesDir(), "syvorix_tmp");
        dir.mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size makes the contents repeatable, so zip entries can be compared byte
        // for byte with what was written.
        new Random(size).nextBytes(data);
        Files.write(new File(dir, name).toPath(), data);
        return data;
    }

    @Test
    public void kontaktIsPrefilledAndItsImpressumItemOpensImpressum() {
        // Added before the Google account; the prefill still shows the gmail address, so the other
        // account type is passed over.
        shadowOf(AccountManager.get(AppHost.app())).addAccount(new Account("other@example.com", "com.example"));
        openKontakt();
        assertEquals("hoerer.eins", field(R.id.kontakt_et_name).getText().toString());
        assertEquals("hoerer.eins@gmail.com", field(R.id.kontakt_et_email).getText().toString());
        assertTrue(menu().findItem(R.id.menu_impressum).isVisible());

        menu().performIdentifierAction(R.id.menu_impressum, 0);
        AppHost.idle(500);
        assertTrue(shown() instanceof FragImpressum);
        // While FragImpressum is shown, its own menu item is hidden.
        assertFalse(menu().findItem(R.id.menu_impressum).isVisible());
    }

    @Test
    public void sendWithAnEmptyFieldShowsErrorAndSendsNothing() {
        openKontakt();
        int posted = SyvorixServer.contactForms().size();
        int[] fields = {R.id.kontakt_et_name, R.id.kontakt_et_email, R.id.kontakt_et_nachricht};
        // Each round empties one of the three fields and fills the other two with "x"; the reset
        // keeps a round's toast from passing for the next one.
        for (int empty : fields) {
            for (int id : fields) {
                field(id).setText(id == empty ? "" : "x");
            }
            activity.findViewById(R.id.kontakt_btn_send).performClick();
            assertEquals(activity.getString(R.string.error_kontakt), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        AppHost.idle(500);
        // After idling, the stub must hold no more forms than before, so no failed round sent
        // anything.
        assertEquals(posted, SyvorixServer.contactForms().size());
    }

    @Test
    public void sendPostsFormWithAttachmentsAndClearsThemOnSuccess() throws IOException {
        openKontakt();
        byte[] image = attach("image.png", 1024 * 1024);
        byte[] audio = attach("audio.mp3", 4 * 1024 * 1024); // 5 MB in all: POST
        EditText message = field(R.id.kontakt_et_nachricht);
        message.setText("Grüße ans Studio");
        activity.findViewById(R.id.kontakt_btn_send).performClick();

        assertEquals("Nachricht wird versandt..", ShadowToast.getTextOfLatestToast());
        // Both buttons are disabled while the message is sent.
        assertFalse(activity.findViewById(R.id.kontakt_btn_send).isEnabled());
        assertFalse(activity.findViewById(R.id.kontakt_btn_attachment).isEnabled());
        AppHost.idle(400);
        // Back on FragStart after 400 ms, while the server's answer may still be pending, hence
        // the wait for its toast.
        assertTrue(shown() instanceof FragStart);
        AppHost.idleUntil("the answer", () -> "Nachricht ist im Studio angekommen!".equals(ShadowToast.getTextOfLatestToast()));

        // The last form posted to the stub.
        Map<String, String> form = SyvorixServer.contactForms().get(SyvorixServer.contactForms().size() - 1);
        assertEquals("hoerer.eins", form.get("name"));
        assertEquals("hoerer.eins@gmail.com", form.get("email"));
        assertEquals("Grüße ans Studio", form.get("message"));
        // The attachment field is a Base64 zip, decoded with flag 0 (DEFAULT), whose entries come
        // in order: the image, then the audio.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Base64.decode(form.get("attachment"), 0)));
        assertEquals("image.png", zip.getNextEntry().getName());
        assertArrayEquals(image, zip.readAllBytes());
        assertEquals("audio.mp3", zip.getNextEntry().getName());
        assertArrayEquals(audio, zip.readAllBytes());
        // On success the message field is cleared and syvorix_tmp is removed with its files.
        assertEquals("", message.getText().toString());
        assertFalse(new File(activity.getFilesDir(), "syvorix_tmp").exists());
    }

    @Test
    public void sendAbove5MbHandsTheZipToAnEmailApp() throws IOException {
        openKontakt();
        attach("video.mp4", 6_000_000);
        field(R.id.kontakt_et_nachricht).setText("Mein Video");
        int posted = SyvorixServer.contactForms().size();
        activity.findViewById(R.id.kontakt_btn_send).performClick();

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"studio@syvorix.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Syvorix Radio - Kontakt aus der App", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Name: hoerer.eins\nEmail: hoerer.eins@gmail.com\n\nMein Video", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The zip is written to Syvorix/data.zip on external storage and attached as a file Uri.
        File zipFile = new File(Environment.getExternalStorageDirectory(), "Syvorix/data.zip");
        assertEquals(Uri.fromFile(zipFile), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        try (ZipFile zip = new ZipFile(zipFile)) {
            assertEquals(6_000_000, zip.getEntry("video.mp4").getSize());
        }
        AppHost.idle(500);
        // The email path posts nothing to the stub.
        assertEquals(posted, SyvorixServer.contactForms().size());
    }
}
