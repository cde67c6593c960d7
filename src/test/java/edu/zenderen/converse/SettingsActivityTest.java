/*
 * Checks the settings screen from both sides. Every screen's settings menu opens SettingsActivity,
 * every preference key can be found on it, and values chosen there are read by the screens that
 * use them: phone mode sends Start to PhoneActivity, and the contact name becomes the texting
 * title.
 */
package edu.zenderen.converse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppTestBase {

    /**
     * The keys that the screens read, each of which the settings screen must hold.
     */
    static final int[] KEYS = {R.string.pref_key_contact_name, R.string.pref_key_name, R.string.pref_key_conversation_mode,
            R.string.pref_key_text_tone, R.string.pref_key_ring_tone, R.string.pref_key_vibrate, R.string.pref_key_reaction,
            R.string.pref_key_typing, R.string.pref_key_talking, R.string.pref_key_silence, R.string.pref_key_noise};

    <T extends Activity> T startWithFile(Class<T> activityClass) {
        // Each screen gets a one-line script, so the ones that need a file open normally.
        Intent intent = new Intent(app, activityClass);
        intent.putExtra(ConversationService.EXTRA_FILEPATH, writeScript("settings.con", new Message("Hello")));
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void everyScreenOpensSettingsWhichHoldsEveryKey() {
        // TextingActivity binds the conversation service, so it has to be registered first.
        registerService(ConversationService.class);
        Class<?>[] screens = {WelcomeActivity.class, EditorActivity.class, TextingActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = startWithFile(screen.asSubclass(Activity.class));
            shadowOf(activity).clickMenuItem(R.id.action_settings);
            assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        for (int key : KEYS) {
            // The key's own name is the failure message, showing which key is missing.
            assertNotNull(app.getString(key), settings.findPreference(app.getString(key)));
        }
    }

    @Test
    public void chosenValuesReachTheScreensThatReadThem() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference(app.getString(R.string.pref_key_conversation_mode))).setValue("phone");
        ((EditTextPreference) settings.findPreference(app.getString(R.string.pref_key_contact_name))).setText("Alice");

        WelcomeActivity welcome = startWithFile(WelcomeActivity.class);
        // Selecting the file lets Start go ahead with it.
        WelcomeActivityTest.tapFile(welcome, "settings");
        welcome.startBtn.performClick();
        // With the mode set to "phone", Start opens the call screen.
        assertEquals(PhoneActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        registerService(ConversationService.class);
        assertEquals("Alice", startWithFile(TextingActivity.class).getActionBar().getTitle().toString());
    }
}
