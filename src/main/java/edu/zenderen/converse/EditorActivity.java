/*
 * Screen for building a conversation. Typed messages are inserted into a list backed by
 * MessageAdapter, pause settings and a name marker are added from the menu, and the list is
 * written to a .con file. A ConverseDatabaseHandler created with this activity as its listener
 * loads the file named in the intent at startup and reports load, save and error results back
 * here. The saved flag tracks unsaved edits. Leaving while it is false asks whether to save, and a
 * save started from that prompt closes the screen only once the write has succeeded.
 */
package edu.zenderen.converse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;

import java.util.ArrayList;

public class EditorActivity extends Activity implements AdapterView.OnItemClickListener, ConverseDatabaseHandler.DatabaseParseErrorListener {

    final static String EXTRA_FILEPATH = "file";
    String[] dispValues;
    ListView conversationList;
    EditText textfield;
    Button addBtn;
    MessageAdapter messages;
    ConverseDatabaseHandler dbHandler;
    /**
     * Becomes false after any edit or tap on a row, and true as soon as a save is requested.
     */
    boolean saved = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // Passing this makes the activity the handler's default listener. A non-null path starts a
        // background load that ends in onLoaded or onReadError.
        dbHandler = new ConverseDatabaseHandler(this, getIntent().getStringExtra(EXTRA_FILEPATH));
        messages = new MessageAdapter(this, R.layout.message_row_edit);
        messages.setShowName(false);
        conversationList = (ListView) this.findViewById(R.id.edit_list);
        textfield = (EditText) this.findViewById(R.id.edit_message);
        addBtn = (Button) this.findViewById(R.id.edit_btn);
        conversationList.setEmptyView(findViewById(R.id.edit_empty));
        conversationList.setAdapter(messages);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saved = false;
                // With a row selected, the selection moves down one and the new message is
                // inserted at that index, so it lands right after the old selection and becomes
                // the new one.
                if (messages.getSelectedIndex() >= 0) {
                    messages.setSelectedIndex(messages.getSelectedIndex() + 1);
                }

                messages.add(messages.getSelectedIndex(), new Message(textfield.getText().toString()));
                // The scroll is posted so it runs after this click has been handled. It goes to
                // the new message, or to the last row when nothing is selected.
                conversationList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (messages.getSelectedIndex() >= 0) {
                            conversationList.post(new Runnable() {
                                @Override
                                public void run() {
                                    conversationList.smoothScrollToPosition(messages.getSelectedIndex());
                                }
                            });
                        } else {
                            conversationList.post(new Runnable() {
                                @Override
                                public void run() {
                                    conversationList.smoothScrollToPosition(messages.getCount() - 1);
                                }
                            });
                        }
                    }
                });
                textfield.setText("");
            }
        });

        // These are the labels for the pause picker: index 0 reads None and index i reads i
        // seconds. The picked index is therefore the pause in seconds, from 0 to 999.
        dispValues = new String[1000];
        for (int i = 0; i < dispValues.length; i++) {
            if (i == 0) {
                dispValues[i] = "None";
            } else {
                dispValues[i] = i + " seconds";
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.editor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_save) {
            save();
        } else if (id == R.id.action_saveAs) {
            saveAs();
        } else if (id == R.id.action_addPause) {
            final Message selected = messages.getSelectedMessage();
            // Acts only on a selected message. The dialog opens showing its current pause and wait
            // flag and writes both back when Set is pressed.
            if (selected != null) {
                View layout = getLayoutInflater().inflate(R.layout.dialog_pause, null);
                final NumberPicker pauseLength = (NumberPicker) layout.findViewById(R.id.pause_timePicker);
                pauseLength.setMaxValue(dispValues.length - 1);
                pauseLength.setMinValue(0);
                pauseLength.setDisplayedValues(dispValues);
                pauseLength.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                pauseLength.setValue(selected.getPauseTime());
                final Switch waitSwitch = (Switch) layout.findViewById(R.id.pause_waitSwitch);
                waitSwitch.setChecked(selected.getWaitForUser());
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Pause Settings").setView(layout).setPositiveButton("Set", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selected.setPauseTime(pauseLength.getValue());
                        selected.setWaitForUser(waitSwitch.isChecked());
                        messages.refresh();
                    }
                }).create();
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        } else if (id == R.id.action_insertName) {
            // The selection ends can come in either order, so they are sorted before the selected
            // text is replaced by the name marker. For example, in Hi there with the selection
            // running from 8 back to 3, the text becomes Hi, a space and the marker, and the
            // cursor lands just after the marker.
            int selStart = Math.min(textfield.getSelectionStart(), textfield.getSelectionEnd()), selEnd = Math.max(textfield.getSelectionStart(), textfield.getSelectionEnd());
            CharSequence text = textfield.getText();
            textfield.setText(text.subSequence(0, selStart) + MessageAdapter.NAME_CONSTANT + text.subSequence(selEnd, text.length()));
            textfield.setSelection(selStart + MessageAdapter.NAME_CONSTANT.length());
        }

        return super.onOptionsItemSelected(item);
    }

    public void save(ConverseDatabaseHandler.DatabaseParseErrorListener tempListener) {
        // Marked as saved when the save is requested, before the background write reports back. A
        // write error, which a missing name also ends in, marks it unsaved again.
        saved = true;
        dbHandler.saveAsync(messages.getList(), tempListener);
    }

    public void save() {
        save(dbHandler.getListener());
    }

    public void saveAs(final ConverseDatabaseHandler.DatabaseParseErrorListener tempListener) {
        final EditText fileName = new EditText(this);
        AlertDialog saveAsDialog = new AlertDialog.Builder(this).setTitle("Save As").setMessage("All files are saved as .con files in the downloads directory").setView(fileName).setNegativeButton("Cancel", null).setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //save messages to file
                saved = true;
                // The name goes into the downloads directory with .con appended, so the handler's
                // extension check always passes; for example, chat becomes downloads/chat.con.
                // saveAsync makes this the current path before writing.
                dbHandler.saveAsync(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString()+"/"+fileName.getText()+ConverseDatabaseHandler.EXTENSION, messages.getList(), tempListener);
            }
        }).create();
        saveAsDialog.setCanceledOnTouchOutside(true);
        saveAsDialog.show();
    }

    public void saveAs() {
        saveAs(dbHandler.getListener());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //deselect last list item
        saved = false;
        // Outlines the tapped row and clears the background of the previously selected row, but
        // only if that row is on screen. Its child index is counted from the first visible
        // position, so with row 10 first and row 12 selected, child 2 is cleared.
        view.setBackground(this.getResources().getDrawable(R.drawable.outline));
        if (messages.getSelectedIndex() < conversationList.getFirstVisiblePosition() || messages.getSelectedIndex() >= (conversationList.getFirstVisiblePosition() + conversationList.getChildCount())) {
            //nothing
        } else {
            conversationList.getChildAt(messages.getSelectedIndex() - conversationList.getFirstVisiblePosition()).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void discard() {
        dbHandler.closeDb();
        // Calls the base back handling directly, which skips the unsaved check in the override
        // below.
        super.onBackPressed();
    }

    public void setActionBarTitle(String filePath) {
        // The title is the text between the last slash and the last dot. For /x/chat.con, start is
        // 3 and end is 7, which gives chat.
        int startPoint = filePath.lastIndexOf('/') + 1, endPoint = filePath.lastIndexOf('.');
        if (startPoint >= 0 && endPoint < filePath.length()) {
            getActionBar().setTitle(filePath.subSequence(startPoint, endPoint));
        }
    }

    @Override
    public void onBackPressed() {
        if (!saved) {
            AlertDialog saveDialog = new AlertDialog.Builder(this).setTitle("Save Changes?").setInverseBackgroundForced(true).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    discard();
                }
            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This listener is used only for this save. The screen closes once the write
                    // succeeds. A missing name opens Save As with this same listener, so naming
                    // the file also ends in closing. A write error leaves the screen open and
                    // marked unsaved.
                    ConverseDatabaseHandler.DatabaseParseErrorListener exitOnSave = new ConverseDatabaseHandler.DatabaseParseErrorListener() {
                        @Override
                        public void onLoadingStart() {

                        }

                        @Override
                        public void onLoadingEnd() {

                        }

                        @Override
                        public void onNoSaveName() {
                            final ConverseDatabaseHandler.DatabaseParseErrorListener o = this;
                            // onNoSaveName arrives on the saving task's background thread, so the
                            // dialog is shown on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveAs(o);
                                }
                            });

                        }

                        @Override
                        public void onLoaded(ArrayList<Message> m, String filePath) {

                        }

                        @Override
                        public void onSaved(String filePath) {
                            EditorActivity.this.discard();
                        }

                        @Override
                        public void onReadError() {
                            Log.d("AFFAFSSDFASDSFDAD", "Read Errordfasdfasdf");
                        }

                        @Override
                        public void onWriteError() {
                            saved = false;
                        }
                    };
                    save(exitOnSave);
                }
            }).create();
            saveDialog.setCanceledOnTouchOutside(true);
            saveDialog.show();

        } else {
            discard();
        }
    }

    @Override
    public void onReadError() {
        Log.d("ConVerse", "Read Error");
    }

    @Override
    public void onWriteError() {
        // Marks the edits unsaved again so that pressing back still offers to save.
        saved = false;
        Log.d("ConVerse", "Write Error");
    }

    @Override
    public void onLoadingStart() {

    }

    @Override
    public void onLoadingEnd() {

    }

    @Override
    public void onNoSaveName() {
        //save as
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                saveAs();
            }
        });

    }

    @Override
    public void onLoaded(ArrayList<Message> m, String filePath) {
        Log.d("", "AFAFAFAFasdf");
        // Replaces the list contents with the loaded messages and titles the screen after the
        // file.
        messages.setTo(m);
        setActionBarTitle(filePath);
    }

    @Override
    protected void onDestroy() {
        // Releases the database connection held by the handler.
        dbHandler.closeDb();
        super.onDestroy();
    }

    @Override
    public void onSaved(String filePath) {
        // Refreshes the title, which changes when Save As writes to a new path.
        setActionBarTitle(filePath);
    }
}
