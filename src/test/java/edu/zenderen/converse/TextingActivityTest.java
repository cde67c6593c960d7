/*
 * Drives TextingActivity with Robolectric. The start helpers register the conversation service,
 * open a script and idle so the loaded lines arrive. Tests move the app's clock to check when
 * received texts appear. They also cover splitting sent texts into 160-character pieces, attaching
 * a picture from the gallery or the camera, notifying while paused, tone failures, and the time
 * line and how to end a conversation. The timing worked in comments is reaction time plus
 * characters × typing time, after any pause.
 */
package edu.zenderen.converse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextingActivityTest extends AppTestBase {

    ActivityController<TextingActivity> start(Message... lines) {
        return start(writeScript("chat.con", lines));
    }

    /**
     * Registration has to come before setup, because the activity binds the service while it is
     * being created.
     */
    ActivityController<TextingActivity> start(String path) {
        registerService(ConversationService.class);
        Intent intent = new Intent(app, TextingActivity.class);
        intent.putExtra(ConversationService.EXTRA_FILEPATH, path);
        ActivityController<TextingActivity> controller = Robolectric.buildActivity(TextingActivity.class, intent).setup();
        idle();
        return controller;
    }

    static TextMessageAdapter.TextMessage message(TextingActivity texting, int position) {
        return (TextMessageAdapter.TextMessage) texting.messenger.getItem(position);
    }

    /**
     * A null convertView makes the adapter build a fresh row for each check.
     */
    static View row(TextingActivity texting, int position) {
        return texting.messenger.getView(position, null, texting.conversationList);
    }

    static void send(TextingActivity texting, String text) {
        texting.textField.setText(text);
        texting.sendBtn.performClick();
        idle();
    }

    @Test
    public void theScriptPlaysAsReceivedTextsOnItsTiming() {
        setSetting(R.string.pref_key_contact_name, "Alice");
        setSetting(R.string.pref_key_name, "Sam");
        setSetting(R.string.pref_key_typing, "10");
        setSetting(R.string.pref_key_reaction, "500");
        TextingActivity texting = start(clearText(writeScript("chat.con", new Message("Hi [name]"), new Message("How are you", 2), new Message("Great", true), new Message("")), 4)).get();
        assertEquals("Alice", texting.getActionBar().getTitle().toString());

        // "Hi [name]": 9 characters typed at 10 ms each.
        passTime(89);
        assertEquals(0, texting.messenger.getCount());
        passTime(1);
        assertEquals(1, texting.messenger.getCount());
        assertTrue(message(texting, 0).receiving);
        assertEquals("Hi Sam", ((TextView) row(texting, 0).findViewById(R.id.text_body)).getText().toString());

        // A pause of 2 seconds, then 11 characters.
        passTime(2109);
        assertEquals(1, texting.messenger.getCount());
        passTime(1);
        assertEquals("How are you", message(texting, 1).getText());

        // The last line waits for the user, then comes after the reaction time and its typing.
        passTime(60000);
        assertEquals(2, texting.messenger.getCount());
        send(texting, "fine");
        assertFalse(message(texting, 2).receiving);
        // 500 ms reaction plus 5 × 10 ms = 550 ms.
        passTime(549);
        assertEquals(3, texting.messenger.getCount());
        passTime(1);
        assertEquals("Great", message(texting, 3).getText());
        assertTrue(message(texting, 3).receiving);
        // A line with no text is passed over.
        passTime(1000);
        // The NULL line adds nothing, so the count stays at 4.
        assertEquals(4, texting.messenger.getCount());
    }

    @Test
    public void sentTextsAreSplitAt160CharactersAndCounted() {
        TextingActivity texting = start().get();
        // The counter shows the characters left in the current piece and the number of pieces.
        assertEquals("160/1", texting.charCounter.getText().toString());

        // An empty text is not sent.
        send(texting, "");
        assertEquals(0, texting.messenger.getCount());

        send(texting, "hello");
        assertEquals("", texting.textField.getText().toString());
        assertEquals("hello", message(texting, 0).getText());
        assertFalse(message(texting, 0).receiving);

        texting.textField.setText(new String(new char[170]).replace('\0', 'b'));
        // 170 characters need 2 pieces, and 2 × 160 − 170 = 150 characters are left.
        assertEquals("150/2", texting.charCounter.getText().toString());

        send(texting, new String(new char[350]).replace('\0', 'a'));
        // 350 characters split into 160 + 160 + 30, which with "hello" makes 4 rows.
        assertEquals(4, texting.messenger.getCount());
        assertEquals(160, message(texting, 1).getText().length());
        assertEquals(160, message(texting, 2).getText().length());
        assertEquals(30, message(texting, 3).getText().length());
    }

    @Test
    public void aPhotoFromTheGalleryOrTheCameraIsSent() throws Exception {
        TextingActivity texting = start().get();
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }

        texting.attachBtn.performClick();
        // The positive choice picks from the gallery; the chooser's result carries the file's URI.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(texting).getNextStartedActivityForResult().intent;
        shadowOf(texting).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        idle();

        assertEquals(1, texting.messenger.getCount());
        assertNotNull(message(texting, 0).image);
        assertEquals(View.VISIBLE, row(texting, 0).findViewById(R.id.text_image).getVisibility());

        // A camera activity that answers ACTION_IMAGE_CAPTURE is registered, so the camera choice
        // has something to start.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        texting.attachBtn.performClick();
        // The negative choice takes a photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        Intent capture = shadowOf(texting).getNextStartedActivityForResult().intent;
        // Without an output location the camera hands back a small picture in the result.
        shadowOf(texting).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)));
        idle();

        assertEquals(2, texting.messenger.getCount());
        assertNotNull(message(texting, 1).image);
    }

    @Test
    public void whileAwayATextNotifiesVibratesAndPlaysTheTone() {
        setSetting(R.string.pref_key_contact_name, "Alice");
        setSetting(R.string.pref_key_typing, "100");
        String tone = "content://tones/ping";
        setSetting(R.string.pref_key_text_tone, tone);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone), new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<TextingActivity> controller = start(new Message("one"), new Message("two"));
        // Pausing the activity means the texts arrive while the user is away.
        controller.pause();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each line takes 3 × 100 ms, so both have arrived within 1000 ms.
        passTime(1000);

        Notification notification = shadowOf(notifications).getNotification(controller.get().notification_id);
        assertEquals("Alice", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's number counts both texts.
        assertEquals(2, notification.number);
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(controller.get().tonePlayer).getState());

        controller.resume();
        // Coming back removes the notification.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void withTheSilentOrAnUnplayableToneNothingPlays() {
        setSetting(R.string.pref_key_typing, "100");
        setSetting(R.string.pref_key_text_tone, app.getString(R.string.pref_ringtone_silent));
        ActivityController<TextingActivity> controller = start(new Message("one"), new Message("two"));
        controller.pause();

        // By 400 ms only "one" has arrived, so there is one notification; the silent tone leaves
        // the player idle.
        passTime(400);

        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(controller.get().tonePlayer).getState());

        String deleted = "content://tones/deleted";
        // This tone cannot be opened, so setting it as the source throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(deleted), new IOException("no such tone"));
        setSetting(R.string.pref_key_text_tone, deleted);
        // As on a device, a call in the wrong state throws.
        shadowOf(controller.get().tonePlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        passTime(400);
        assertEquals(2, controller.get().messenger.getCount());
        // The second text still arrives, and the failed tone leaves the player idle.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(controller.get().tonePlayer).getState());
    }

    @Test
    public void timeLinesEndAndBack() {
        TextingActivity texting = start().get();
        send(texting, "first");
        send(texting, "second");
        assertEquals(View.VISIBLE, row(texting, 0).findViewById(R.id.text_time).getVisibility());
        // The first text shows its time; the second, sent right after it, does not.
        assertEquals(View.GONE, row(texting, 1).findViewById(R.id.text_time).getVisibility());

        texting.onBackPressed();
        // Back does not leave a conversation; the end item does.
        assertFalse(texting.isFinishing());
        shadowOf(texting).clickMenuItem(R.id.action_end_conv);
        assertTrue(texting.isFinishing());
    }
}
