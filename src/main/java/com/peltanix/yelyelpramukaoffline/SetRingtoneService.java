/*
 * Each intent is handled on the IntentService worker thread. It reads the AudioItem, asset folder
 * and sound type from extras, then copies the audio from the app's assets or from the path in
 * mediaUri. It inserts a media store row flagged for that one kind of sound and passes the new URI
 * to RingtoneManager. Any IOException or RuntimeException, including one from a missing extra,
 * ends in the ERROR broadcast, and neither broadcast carries extras.
 */
package com.peltanix.yelyelpramukaoffline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio into the
 * shared folder of that kind of sound, makes it known to the media store and sets it with
 * RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.peltanix.yelyelpramukaoffline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "RINGTONE_SET";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing or unknown type picks the ringtones folder, while the media store flags
            // below test the same raw value.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The extension is the text after the last dot; with no dot, lastIndexOf gives -1 and
            // the whole URI becomes the extension.
            String extension = item.mediaUri.substring(item.mediaUri.lastIndexOf('.') + 1);
            // Characters other than letters, digits, space, dot, underscore and hyphen become
            // underscores, so "A/B" gives A_B. A file of the same name is overwritten.
            File file = new File(dir, item.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + "." + extension);
            InputStream in = item.isAsset()
                    ? getAssets().open(item.getAssetPath(folder))
                    : new FileInputStream(item.mediaUri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally {
                out.close();
                // Both streams close even when the copy fails; a partly written file is left in
                // the folder.
                in.close();
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type comes straight from the extension; mp3, for example, gives audio/mp3.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + extension.toLowerCase());
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider takes no row; the exception routes that case
            // to ERROR.
            if (uri == null)
                throw new IOException("The media store took no " + file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
        catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
