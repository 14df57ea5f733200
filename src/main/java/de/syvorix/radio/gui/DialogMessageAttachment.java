/*
 * Lets the user attach one photo, one video and one audio file, each kept in a fixed file under
 * the app's files folder, and shows each slot as filled or empty. Taps start a camera, recorder or
 * content picker; onActivityResult puts the request code and result intent in static fields and
 * starts a ResultTask, which copies or re-encodes the media off the UI thread and then refreshes
 * the slots. Files over the size limit are emptied, and Save dismisses only when the three files
 * together stay within it. Slot state lives only in the files on disk, so refreshGui can rebuild
 * it at any time.
 */
package de.syvorix.radio.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.syvorix.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DialogMessageAttachment extends DialogFragment implements View.OnClickListener{
    private View mView;
    /**
     * Set by onActivityResult and read by ResultTask; being static, it is shared by every instance
     * of the dialog.
     */
    private static int mRequestCode;
    private static ResultTask mResultTask;
    private Context mContext;
    /**
     * Folder in the app's private files directory holding the three slot files.
     */
    private File baseFolder;
    private File videoFile;
    private File audioFile;
    private File imageFile;
    /**
     * The camera writes its full-size photo here; handleImageResult re-encodes it into imageFile.
     */
    private File imageTmpFile;
    /**
     * Result intent of the last accepted activity result, read by the copy and decode methods
     * through ResultTask.
     */
    private static Intent mData;
    /**
     * Label of the slot whose file could not be processed, or 0. The copy runs off the UI thread,
     * so onPostExecute shows the error there, after refreshGui has set the slots.
     */
    private int mErrorLabel;

    /**
     * Each medium has a capture code and a gallery code (100 and 110 for photos); ResultTask tests
     * both of a pair to choose the slot.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    private static final int CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE = 300;
    private static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 110;
    private static final int GALLERY_VIDEO_ACTIVITY_REQUEST_CODE = 210;
    private static final int GALLERY_AUDIO_ACTIVITY_REQUEST_CODE = 310;
    /**
     * Limit in bytes, used per file in checkFileSize and on the sum of all three files when
     * saving.
     */
    private static final long MAX_FILE_SIZE = 25000000;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.dialog_message_attachment, container);
        mContext = inflater.getContext();
        mResultTask = new ResultTask();

        // Any failure here is swallowed, so later fields may stay null; refreshGui checks for null
        // before using them.
        try {
            baseFolder = new File(inflater.getContext().getFilesDir(), "syvorix_tmp");
            baseFolder.mkdirs();
            videoFile = new File(baseFolder, "video.mp4");
            // createNewFile only creates a missing file, so files from an earlier opening of the
            // dialog are kept and shown as filled.
            videoFile.createNewFile();
            imageFile = new File(baseFolder, "image.png");
            imageFile.createNewFile();
            audioFile = new File(baseFolder, "audio.mp3");
            audioFile.createNewFile();

            File dir = Environment.getExternalStorageDirectory();
            File folder = new File(dir, "/Syvorix");
            folder.mkdirs();
            imageTmpFile = new File(folder, "image.png");
            imageTmpFile.createNewFile();

            log();
        }
        catch (Exception e){
        }

        // Hide the title bar
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // All nine slot buttons share onClick and get the same tint.
        ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_add_photo));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_add_sound));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_add_video));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_delete_photo));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_delete_sound));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_delete_video));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_select_photo));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_select_sound));
        imageViews.add((ImageView) mView.findViewById(R.id.attachment_btn_select_video));
        for (ImageView iv : imageViews){
            iv.setOnClickListener(this);
            iv.setColorFilter(getResources().getColor(R.color.syvorix_red), PorterDuff.Mode.SRC_IN);
        }

        TextView btnSave = (TextView) mView.findViewById(R.id.attachment_btn_save);
        btnSave.setOnClickListener(this);

        // Sets each slot from what is already on disk before the dialog is shown.
        refreshGui();

        return mView;
    }

    private void log(){
    }

    @Override
    public void onClick(View v) {

        // Save does not return early, but none of the other ids match, so only this block runs.
        if (v.getId() == R.id.attachment_btn_save){

            // check, if file size is not to big..
            int filesSize = 0;

            // Fresh File objects with the same names shadow the fields here.
            File imageFile = new File(baseFolder, "image.png");
            if (imageFile != null && imageFile.exists() && imageFile.length() > 0){
                filesSize += imageFile.length();
            }

            File videoFile = new File(baseFolder, "video.mp4");
            if (videoFile != null && videoFile.exists() && videoFile.length() > 0){
                filesSize += videoFile.length();
            }

            File audioFile = new File(baseFolder, "audio.mp3");
            if (audioFile != null && audioFile.exists() && audioFile.length() > 0){
                filesSize += audioFile.length();
            }

            // Each file has passed its own check, yet a 10,000,000-byte photo plus a
            // 20,000,000-byte video gives 30,000,000, which exceeds the limit and blocks saving.
            if (filesSize > MAX_FILE_SIZE){
                Toast.makeText(getActivity(), getString(R.string.kontakt_toast_max_zip_size), Toast.LENGTH_LONG).show();
            }
            else {
                // Dismissing leaves the files in place on disk.
                getDialog().dismiss();
            }
        }
        if (v.getId() == R.id.attachment_btn_add_photo) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to imageTmpFile, so handleImageResult reads that file and not the
            // result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageTmpFile));
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
        else if (v.getId() == R.id.attachment_btn_select_photo){
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    "Bild auswählen"), GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        else if(v.getId() == R.id.attachment_btn_add_video){
            // No output file is given, so handleVideoResult copies from the URI in the result
            // intent.
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
        else if (v.getId() == R.id.attachment_btn_select_video){
            Intent intent = new Intent();
            intent.setType("video/*");
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    "Video auswählen"), GALLERY_VIDEO_ACTIVITY_REQUEST_CODE);
        }
        else if(v.getId() == R.id.attachment_btn_add_sound){
            final Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
            // Checking first avoids starting an intent that no installed app can handle.
            if (isIntentAvailable(recordIntent))
                startActivityForResult(recordIntent, CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE);
            else{
                Toast.makeText(getActivity(), "Kein Soundrecorder gefunden", Toast.LENGTH_LONG).show();
            }
        }
        else if (v.getId() == R.id.attachment_btn_select_sound){
            Intent intent = new Intent();
            intent.setType("audio/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent,
                    "Audio auswählen"), GALLERY_AUDIO_ACTIVITY_REQUEST_CODE);
        }

        else if (v.getId() == R.id.attachment_btn_delete_photo){
            // Deleting the file is what empties the slot, since refreshGui only looks at the
            // files.
            imageFile.delete();
            ((TextView)mView.findViewById(R.id.attachment_tv_selected_photo)).setText("Kein Bild ausgewählt");
            refreshGui();
        }
        else if (v.getId() == R.id.attachment_btn_delete_video){
            videoFile.delete();
            ((TextView)mView.findViewById(R.id.attachment_tv_selected_video)).setText("Kein Video ausgewählt");
            refreshGui();
        }
        else if (v.getId() == R.id.attachment_btn_delete_sound){
            audioFile.delete();
            ((TextView)mView.findViewById(R.id.attachment_tv_selected_sound)).setText("Kein Audio ausgewählt");
            refreshGui();
        }
    }

    /**
     * True when at least one activity can handle the intent as a default match.
     */
    private boolean isIntentAvailable(Intent intent) {
        final PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick leaves the slot unchanged.
        if (resultCode == Activity.RESULT_OK){
            // ResultTask takes no parameters, so the request code and intent must be stored before
            // it starts.
            mRequestCode = requestCode;
            mData = data;
            // The copy or decode runs off the UI thread, and the slots update in onPostExecute.
            new ResultTask().execute();
        }
    }

    /**
     * Copies the picked audio into audioFile in 1 KB chunks. If copying throws, the label is marked
     * for the error, but the size check still runs on whatever was written.
     */
    private boolean handleAudioResult(int requestCode, Intent data) {
        try {
            //copy file
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            // Opening the stream empties any earlier audio, so a copy that fails halfway leaves a
            // partial file.
            OutputStream out = new FileOutputStream(audioFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch( Exception e){
            // This label gets the error text after the slots are refreshed.
            mErrorLabel = R.id.attachment_tv_selected_sound;
        }

        // An oversize file is emptied, and false makes ResultTask show the size toast.
        return checkFileSize(audioFile);
    }


    /**
     * Copies the picked or recorded video into videoFile the same way handleAudioResult copies
     * audio, marking the video label if copying throws.
     */
    private boolean handleVideoResult(int requestCode, Intent data) {
        try {
            //copy file
            InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
            OutputStream out = new FileOutputStream(videoFile);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch( Exception e){
            mErrorLabel = R.id.attachment_tv_selected_video;
        }

        return checkFileSize(videoFile);
    }

    /**
     * Decodes the photo from imageTmpFile (camera) or the picked URI (gallery). It reads the size
     * first; if the longer side exceeds 800 px, it decodes with a sample size. It then writes the
     * bitmap as PNG into imageFile and checks the size.
     */
    private boolean handleImageResult(int requestCode, Intent data) {

        Bitmap bitmap = null;

        // A captured photo is read from imageTmpFile; a gallery pick is read from the URI in the
        // result intent.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){
            try {
                // Only the size is read first, so a large photo is decoded once, at its sample size.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                InputStream tmpStream = new FileInputStream(imageTmpFile);
                BitmapFactory.decodeStream(tmpStream, null, bounds);
                tmpStream.close();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                if(bounds.outWidth>800||
                        bounds.outHeight>800){

                    if(bounds.outHeight>bounds.outWidth){
                        // The longer side sets the sample size by integer division: a 3000 by 2000
                        // photo gives 3000/800 = 3, while 1000 by 900 gives 1, so there is hardly
                        // any reduction just above the threshold.
                        options.inSampleSize = bounds.outHeight/800;
                    }
                    else{
                        options.inSampleSize = bounds.outWidth/800;
                    }

                }
                InputStream scaledStream = new FileInputStream(imageTmpFile);
                bitmap = BitmapFactory.decodeStream(scaledStream, null, options);
                scaledStream.close();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        else if (requestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE){
            // Gallery branch: same size check and sampling as for the camera, but read through a
            // file descriptor opened from the picked URI.
            bitmap = null;
            Uri selectedImage = data.getData();
            AssetFileDescriptor fileDescriptor = null;
            try {
                fileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(selectedImage, "r");
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, bounds);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                if(bounds.outWidth>800||
                        bounds.outHeight>800){

                    if(bounds.outHeight>bounds.outWidth){
                        options.inSampleSize = bounds.outHeight/800;
                    }
                    else{
                        options.inSampleSize = bounds.outWidth/800;
                    }

                }
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // If opening failed, fileDescriptor is null and this close throws, which is
                    // only logged.
                    fileDescriptor.close();
                } catch (Exception e) {
                   Log.w("Syvorix", "Exception " + e);
                }
            }
        }

        // write file
        try {
            // If decoding failed, bitmap is still null and compress throws, which is caught below
            // and marks the photo slot.
            FileOutputStream out = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        catch(Exception e){
            e.printStackTrace();
            mErrorLabel = R.id.attachment_tv_selected_photo;
        }

        // check filesize
        return checkFileSize(imageFile);
    }

    /**
     * Returns false only when the file exceeds the limit and was emptied; a 30,000,000-byte file
     * is replaced by an empty one, so refreshGui shows the slot as empty.
     */
    private boolean checkFileSize(File file){
        if (file.length() > MAX_FILE_SIZE){
            try {
                file.delete();
                // Recreating the file keeps it present but empty, like the files made in
                // onCreateView.
                file.createNewFile();
                return false;
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
        // Also reached when emptying throws, so the caller sees success then.
        return true;
    }

    /**
     * A slot counts as filled only if its file exists and is longer than 0 bytes; this decides
     * which buttons, label and preview are shown.
     */
    private void refreshGui(){
        // Hide/Show
        if(imageFile != null && imageFile.exists() && imageFile.length() > 0) {

            mView.findViewById(R.id.attachment_btn_add_photo).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_btn_select_photo).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_tv_selected_photo).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_btn_delete_photo).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) mView.findViewById(R.id.attachment_iv_selected_photo);
            // The previous picture is cleared before the new one is shown.
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageURI(Uri.fromFile(imageFile));
        }
        else
        {
            mView.findViewById(R.id.attachment_btn_add_photo).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_btn_select_photo).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_tv_selected_photo).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_btn_delete_photo).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_iv_selected_photo).setVisibility(View.INVISIBLE);
            ((TextView)mView.findViewById(R.id.attachment_tv_selected_photo)).setText("Kein Bild ausgewählt");

        }

        if(videoFile != null && videoFile.exists() && videoFile.length() > 0) {

            mView.findViewById(R.id.attachment_btn_add_video).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_btn_select_video).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_tv_selected_video).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_btn_delete_video).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) mView.findViewById(R.id.attachment_iv_selected_video);
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.VISIBLE);
            // The preview is a small thumbnail made from the video file on disk.
            imageView.setImageBitmap(ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND));

        }
        else
        {
            mView.findViewById(R.id.attachment_btn_add_video).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_btn_select_video).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_btn_delete_video).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_tv_selected_video).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_iv_selected_video).setVisibility(View.INVISIBLE);
            ((TextView)mView.findViewById(R.id.attachment_tv_selected_video)).setText("Kein Video ausgewählt");
        }

        if(audioFile != null && audioFile.exists() && audioFile.length() > 0) {

            mView.findViewById(R.id.attachment_btn_add_sound).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_btn_select_sound).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_tv_selected_sound).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_btn_delete_sound).setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) mView.findViewById(R.id.attachment_iv_selected_sound);
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.VISIBLE);
            // Audio has no preview, so a fixed icon marks the slot as filled.
            imageView.setImageResource(R.drawable.icon_attachment_soundfile);
        }
        else
        {
            mView.findViewById(R.id.attachment_btn_add_sound).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_btn_select_sound).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_tv_selected_sound).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.attachment_btn_delete_sound).setVisibility(View.INVISIBLE);
            mView.findViewById(R.id.attachment_iv_selected_sound).setVisibility(View.INVISIBLE);
            ((TextView)mView.findViewById(R.id.attachment_tv_selected_sound)).setText("Kein Audio ausgewählt");
        }
    }


    /**
     * onPreExecute shows "Lade.." on the slot matching mRequestCode. doInBackground copies or
     * decodes. onPostExecute shows a toast on false, refreshes the slots and shows a copy error.
     */
    class ResultTask extends AsyncTask<Void, Void, Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only the label of the slot being loaded changes; the others keep their text.
            if (mRequestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || mRequestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE)
                ((TextView) mView.findViewById(R.id.attachment_tv_selected_photo)).setText("Lade..");
            if (mRequestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE|| mRequestCode == GALLERY_VIDEO_ACTIVITY_REQUEST_CODE)
                ((TextView) mView.findViewById(R.id.attachment_tv_selected_video)).setText("Lade..");
            if (mRequestCode == CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE || mRequestCode == GALLERY_AUDIO_ACTIVITY_REQUEST_CODE)
                ((TextView) mView.findViewById(R.id.attachment_tv_selected_sound)).setText("Lade..");
        }
        @Override
        protected Boolean doInBackground(Void... params) {

            // Stays true for a request code that matches no slot.
            Boolean result = true;

            // The request codes differ, so at most one of these three branches runs.
            if (mRequestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE || mRequestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE){
                    result = handleImageResult(mRequestCode,mData);
            }
            if (mRequestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE|| mRequestCode == GALLERY_VIDEO_ACTIVITY_REQUEST_CODE){
                    result = handleVideoResult(mRequestCode,mData);
            }
            if (mRequestCode == CAPTURE_AUDIO_ACTIVITY_REQUEST_CODE|| mRequestCode == GALLERY_AUDIO_ACTIVITY_REQUEST_CODE){
                    result = handleAudioResult(mRequestCode,mData);
            }

            // Asks for a collection after decoding, which may have left a large bitmap behind.
            System.gc();
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog may have been closed while the file was copied; there is nothing to show.
            if (!isAdded()) {
                return;
            }

            // false only comes from checkFileSize, so this toast means the single file was too
            // large.
            if (!result){
                Toast.makeText(getActivity(), getString(R.string.kontakt_toast_max_file_size), Toast.LENGTH_LONG).show();
            }

            refreshGui();
            // Set after refreshGui, which would otherwise replace the label with the empty-slot
            // text.
            if (mErrorLabel != 0) {
                ((TextView) mView.findViewById(mErrorLabel)).setText("Die Datei konnte leider nicht verarbeitet werden");
                // Cleared so the next result does not show the same error again.
                mErrorLabel = 0;
            }
            log();
        }
    }
}
