/*
 * Drives EditorActivity with Robolectric. The helpers open a script, read rows, type and add
 * lines, answer the newest dialog, and reload a file from disk. Tests check adding and selecting
 * lines, deleting, pause settings, inserting [name], saving, and the prompt on leaving with
 * unsaved changes. Each helper idles the main looper after acting, because loading, saving and
 * dialog actions only deliver their results through it.
 */
package edu.zenderen.converse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

public class EditorActivityTest extends AppTestBase {

    /**
     * With no path the editor starts on a new, unnamed script.
     */
    EditorActivity open(String path) {
        Intent intent = new Intent(app, EditorActivity.class);
        if (path != null) {
            intent.putExtra(EditorActivity.EXTRA_FILEPATH, path);
        }
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        idle();
        return editor;
    }

    /**
     * getChildAt counts only the rows laid out on screen, which matches positions here because
     * every list is short and unscrolled.
     */
    static View row(EditorActivity editor, int position) {
        return editor.conversationList.getChildAt(position);
    }

    static String rowText(EditorActivity editor, int position, int id) {
        return ((TextView) row(editor, position).findViewById(id)).getText().toString();
    }

    static void add(EditorActivity editor, String text) {
        editor.textfield.setText(text);
        editor.addBtn.performClick();
        idle();
    }

    static ArrayList<String> texts(ArrayList<Message> messages) {
        ArrayList<String> texts = new ArrayList<>();
        for (Message m : messages) {
            texts.add(m.getText());
        }
        return texts;
    }

    /**
     * A fresh handler reads the file itself, so the result shows what was written, not what the
     * editor holds.
     */
    ArrayList<String> saved(String path) {
        return texts(new ConverseDatabaseHandler(app).load(path));
    }

    static AlertDialog answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void openListsTheLinesUnderTheFileName() {
        EditorActivity editor = open(writeScript("intro.con", new Message("Hi [name]"), new Message("Bye")));

        // The title is the file name without its .con extension.
        assertEquals("intro", editor.getActionBar().getTitle().toString());
        assertEquals(2, editor.conversationList.getChildCount());
        assertEquals("Hi [name]", rowText(editor, 0, R.id.text_body));
    }

    @Test
    public void addAppendsOrGoesAfterTheSelectedLine() {
        EditorActivity editor = open(writeScript("add.con", new Message("one"), new Message("two")));

        // Nothing is selected, so the line is appended: [one, two] becomes [one, two, three].
        // Selecting "one" then puts "after one" right after it.
        add(editor, "three");
        assertEquals("", editor.textfield.getText().toString());
        row(editor, 0).performClick();
        add(editor, "after one");

        assertEquals("[one, after one, two, three]", texts(editor.messages.getList()).toString());
    }

    @Test
    public void tappingARowOutlinesItAndItsButtonDeletesIt() {
        EditorActivity editor = open(writeScript("del.con", new Message("one"), new Message("two")));

        row(editor, 1).performClick();
        assertEquals(R.drawable.outline, shadowOf(row(editor, 1).getBackground()).getCreatedFromResId());
        assertEquals(1, editor.messages.getSelectedIndex());

        // Deleting a row above the selection moves the selection with "two" from index 1 to 0.
        row(editor, 0).findViewById(R.id.delBtn).performClick();
        idle();

        assertEquals("[two]", texts(editor.messages.getList()).toString());
        assertEquals("two", editor.messages.getSelectedMessage().getText());
    }

    @Test
    public void pauseSettingsOfTheSelectedLine() {
        EditorActivity editor = open(writeScript("pause.con", new Message("one")));
        shadowOf(editor).clickMenuItem(R.id.action_addPause);
        // With no line selected, the pause menu item opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        row(editor, 0).performClick();
        shadowOf(editor).clickMenuItem(R.id.action_addPause);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.pause_timePicker)).setValue(5);
        ((Switch) dialog.findViewById(R.id.pause_waitSwitch)).setChecked(true);
        answer(AlertDialog.BUTTON_POSITIVE);

        // The row's time line describes the pause and the wait.
        assertEquals("Wait 5 seconds for a response", rowText(editor, 0, R.id.text_timestamp));
        assertEquals(5, editor.messages.getList().get(0).getPauseTime());
    }

    @Test
    public void insertNameReplacesTheSelection() {
        EditorActivity editor = open(null);
        editor.textfield.setText("Hi ");
        editor.textfield.setSelection(3);

        shadowOf(editor).clickMenuItem(R.id.action_insertName);

        assertEquals("Hi [name]", editor.textfield.getText().toString());
        // "[name]" has 6 characters, so inserting it at position 3 leaves the cursor at 3 + 6 = 9.
        assertEquals(9, editor.textfield.getSelectionStart());
    }

    @Test
    public void saveWritesTheOpenFileAndAsksForANameWithoutOne() {
        String path = clearText(writeScript("save.con", new Message("one"), new Message("")), 2);
        EditorActivity editor = open(path);
        add(editor, "two");

        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        assertEquals("[one, , two]", saved(path).toString());

        EditorActivity newEditor = open(null);
        add(newEditor, "hello");
        shadowOf(newEditor).clickMenuItem(R.id.action_save);
        idle();
        // A new script has no path, so Save asks for a name; dismissing the dialog leaves the
        // changes unsaved, and Back then asks to save them.
        assertEquals("Save As", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getTitle().toString());
        newEditor.onBackPressed();
        assertFalse(newEditor.isFinishing());
        assertEquals("Save Changes?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void saveAsWritesToDownloadsAndTheWelcomeScreenListsIt() {
        EditorActivity editor = open(null);
        add(editor, "hello");

        shadowOf(editor).clickMenuItem(R.id.action_saveAs);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("intro");
        answer(AlertDialog.BUTTON_POSITIVE);

        // Save As puts the name with .con into the public Downloads folder, where the welcome
        // screen finds it.
        File intro = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "intro.con");
        assertEquals("[hello]", saved(intro.getPath()).toString());
        assertEquals("intro", editor.getActionBar().getTitle().toString());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idle();
        assertTrue(welcome.files.getList().contains(intro));
    }

    @Test
    public void backWithUnsavedChangesAsks() {
        String path = writeScript("back.con", new Message("one"));
        EditorActivity unchanged = open(path);
        unchanged.onBackPressed();
        // With no changes, Back finishes at once and shows no dialog.
        assertTrue(unchanged.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        EditorActivity discarding = open(path);
        add(discarding, "two");
        discarding.onBackPressed();
        assertFalse(discarding.isFinishing());
        // Discarding finishes without writing, so the file still holds only "one".
        assertEquals("Save Changes?", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getTitle().toString());
        assertTrue(discarding.isFinishing());
        assertEquals("[one]", saved(path).toString());

        EditorActivity saving = open(path);
        add(saving, "three");
        saving.onBackPressed();
        // Saving writes "three" and then finishes.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(saving.isFinishing());
        assertEquals("[one, three]", saved(path).toString());
    }
}
