/*
 * Robolectric tests that start WelcomeActivity through the app's launcher intent and check its
 * file list, file preview, Start button, menu actions, first-run settings and ad request. launch()
 * builds and sets up the activity and then idles, so rows exist before any check. tapFile() picks
 * a file by the visible text of its row, and that selection is what the later Start, Edit and
 * Delete steps act on. Scripts written before launch() are expected in the list at once; the
 * browse test writes after launch and pauses and resumes the activity so it lists them again.
 */
package edu.zenderen.converse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class WelcomeActivityTest extends AppTestBase {

    /**
     * Asserting the launcher's component first makes the tests fail if the launcher opens some
     * other activity, since checks on WelcomeActivity would then test a screen users never see
     * first.
     */
    ActivityController<WelcomeActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        idle();
        return controller;
    }

    /**
     * position indexes the list's child views, so it must be below getChildCount(); the row's
     * TextView with the given id supplies the text.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Taps the row of the file with that name, as the user does. */
    static void tapFile(WelcomeActivity welcome, String name) {
        // Only rows that exist as child views are searched; a file with no such row ends in the
        // AssertionError below.
        ListView list = welcome.converseList;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (rowText(list, i, R.id.name).equals(name)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + name);
    }

    @Test
    public void browseListsEveryConFileInSubfoldersToo() {
        ActivityController<WelcomeActivity> controller = launch();
        WelcomeActivity welcome = controller.get();
        assertEquals(View.VISIBLE, welcome.emptyView.getVisibility());

        writeScript("first.con", new Message("a"));
        writeScript("scripts/second.con", new Message("b"));
        // The files appear after the first listing, so the pause and resume make the activity list
        // them again.
        controller.pause().resume();
        idle();

        assertEquals(View.GONE, welcome.emptyView.getVisibility());
        assertEquals(2, welcome.converseList.getChildCount());
        String names = rowText(welcome.converseList, 0, R.id.name) + " " + rowText(welcome.converseList, 1, R.id.name);
        // Row order is not fixed, so both orders pass; the names carry no ".con" and no folder, so
        // "scripts/second.con" shows as "second".
        assertTrue(names, names.equals("first second") || names.equals("second first"));
    }

    @Test
    public void tappingAFileShowsItsLinesWithTheName() {
        // Three lines are written: "Hi [name]" is expected as "Hi Friend", and the empty third
        // line is expected as a row drawn at alpha 0.25.
        clearText(writeScript("hello.con", new Message("Hi [name]"), new Message("Bye", 2), new Message("")), 3);
        WelcomeActivity welcome = launch().get();
        assertEquals(View.VISIBLE, welcome.logo.getVisibility());

        tapFile(welcome, "hello");

        assertEquals(View.GONE, welcome.logo.getVisibility());
        assertEquals(3, welcome.previewList.getChildCount());
        assertEquals("Hi Friend", rowText(welcome.previewList, 0, R.id.text_body));
        assertEquals("Bye", rowText(welcome.previewList, 1, R.id.text_body));
        assertEquals(0.25f, welcome.previewList.getChildAt(2).findViewById(R.id.text_body).getAlpha(), 0);
    }

    @Test
    public void startOpensTheConversationOfTheModeWithTheFile() {
        String path = writeScript("call.con", new Message("Hello"));
        WelcomeActivity welcome = launch().get();

        welcome.startBtn.performClick();
        // With no file selected, Start must not open any screen.
        assertNull(shadowOf(welcome).getNextStartedActivity());

        tapFile(welcome, "call");
        welcome.startBtn.performClick();
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TextingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getStringExtra(ConversationService.EXTRA_FILEPATH));

        // With the same file still selected, switching the mode setting to "phone" makes Start
        // open PhoneActivity instead of TextingActivity, with the same path.
        setSetting(R.string.pref_key_conversation_mode, "phone");
        welcome.startBtn.performClick();
        started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getStringExtra(ConversationService.EXTRA_FILEPATH));
    }

    @Test
    public void newAndEditOpenTheEditor() {
        String path = writeScript("draft.con", new Message("Hello"));
        WelcomeActivity welcome = launch().get();

        shadowOf(welcome).clickMenuItem(R.id.action_new);
        Intent started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        // New opens the editor with no path, unlike Edit, which passes the selected file's path.
        assertFalse(started.hasExtra(EditorActivity.EXTRA_FILEPATH));

        tapFile(welcome, "draft");
        shadowOf(welcome).clickMenuItem(R.id.action_edit);
        started = shadowOf(welcome).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getStringExtra(EditorActivity.EXTRA_FILEPATH));
    }

    @Test
    public void deleteAsksThenRemovesTheFile() {
        File file = new File(writeScript("old.con", new Message("Hello")));
        WelcomeActivity welcome = launch().get();
        tapFile(welcome, "old");

        shadowOf(welcome).clickMenuItem(R.id.action_delete);
        // The Delete item only opens a confirmation dialog; the file stays until its positive
        // button is clicked.
        assertTrue(file.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(file.exists());
        // After deleting, the list must hold no entries and the selection must be cleared, so
        // Start and Edit have no stale path.
        assertEquals(0, welcome.files.getCount());
        assertNull(welcome.files.getSelectedFile());
    }

    @Test
    public void firstStartWritesTheDefaultSettings() {
        launch();
        Resources res = app.getResources();

        // Each pair holds a key resource id and a default resource id; both are resolved to
        // strings before comparing, so each stored value must equal its default text.
        int[][] keysAndDefaults = {
                {R.string.pref_key_contact_name, R.string.pref_def_contact_name},
                {R.string.pref_key_name, R.string.pref_def_name},
                {R.string.pref_key_conversation_mode, R.string.pref_def_conversation_mode},
                {R.string.pref_key_text_tone, R.string.pref_def_text_tone},
                {R.string.pref_key_ring_tone, R.string.pref_def_ring_tone},
                {R.string.pref_key_reaction, R.string.pref_def_reaction},
                {R.string.pref_key_typing, R.string.pref_def_typing},
                {R.string.pref_key_talking, R.string.pref_def_talking},
                {R.string.pref_key_silence, R.string.pref_def_silence},
                {R.string.pref_key_noise, R.string.pref_def_noise}};
        for (int[] keyAndDefault : keysAndDefaults) {
            assertEquals(res.getString(keyAndDefault[1]), pref.getString(res.getString(keyAndDefault[0]), null));
        }
        // Vibrate is stored as a boolean, and the false fallback makes a missing value fail the
        // check.
        assertTrue(pref.getBoolean(res.getString(R.string.pref_key_vibrate), false));
    }

    @Test
    public void theAdViewIsAskedForATestAd() {
        WelcomeActivity welcome = launch().get();

        AdView adView = (AdView) welcome.findViewById(R.id.adView);

        // The ad request the activity loads into the view must name the emulator as a test device.
        assertTrue(adView.getAdRequest().getTestDevices().contains(AdRequest.DEVICE_ID_EMULATOR));
    }
}
