/*
 * Lists the files found by a recursive search of external storage whose names end with
 * ConverseDatabaseHandler.EXTENSION, previews the messages of the one the user picks, and launches
 * a conversation, the editor, settings or a delete for it. onCreate wires one ListView to a
 * FileAdapter and another to a MessageAdapter. onResume writes default preferences if needed,
 * rescans storage on a background task and reapplies the saved selection index before refreshing
 * the preview. setPreview loads the selected file through ConverseDatabaseHandler and pushes the
 * loaded messages into the preview adapter. A nested fragment shows a banner ad and passes its
 * lifecycle on to the ad view.
 */
package edu.zenderen.converse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class WelcomeActivity extends Activity {

    ListView converseList, previewList;
    TextView emptyView;
    ImageView logo;
    Button startBtn;
    /**
     * Holds the scanned file list and the current selection; the rescan in onResume keeps only the
     * selection's index.
     */
    FileAdapter files;
    MessageAdapter preview;

    /**
     * Created once in onCreate and reused by every preview load.
     */
    ConverseDatabaseHandler dbHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // Initialize UI
        previewList = (ListView) findViewById(R.id.welcome_conv_preview);
        converseList = (ListView) findViewById(R.id.welcome_conv_list);
        logo = (ImageView) findViewById(R.id.welcome_logo);
        emptyView = (TextView) findViewById(R.id.welcome_listEmpty);
        startBtn = (Button) findViewById(R.id.welcome_startBtn);

        // The logo shows while the preview has no messages, and the text view shows when no files
        // were found.
        previewList.setEmptyView(logo);
        converseList.setEmptyView(emptyView);

        // Init file adapter
        files = new FileAdapter(this);
        converseList.setAdapter(files);

        preview = new MessageAdapter(this, R.layout.message_row);
        preview.setHighlightSelected(false);
        previewList.setAdapter(preview);

        dbHandler = new ConverseDatabaseHandler(this);

        files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Outlines the clicked row, and only then clears the old one, while
                // getSelectedFileIndex still points at the previous selection.
                view.setBackground(getResources().getDrawable(R.drawable.outline));

                // The old row is reset only if it is on screen, because getChildAt indexes visible
                // children only; with first visible 5, child count 6 and old index 7, 7 lies in
                // [5,11), so child 2 is reset.
                if(files.getSelectedFileIndex() >= converseList.getFirstVisiblePosition() &&
                        files.getSelectedFileIndex() < converseList.getFirstVisiblePosition() + converseList.getChildCount())
                    converseList.getChildAt(files.getSelectedFileIndex() - converseList.getFirstVisiblePosition()).setBackground(getResources().getDrawable(R.drawable.row_selector));

                files.setSelectedFile((File) converseList.getItemAtPosition(position));
                setPreview(files.getSelectedFile());
            }
        });

        startBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing selected the button does nothing.
                if(files.getSelectedFile() != null) {

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);

                    Intent conversation;

                    // The mode defaults to "text", so any other stored value opens PhoneActivity.
                    if (pref.getString(getResources().getString(R.string.pref_key_conversation_mode), "text").equals("text"))
                        conversation = new Intent(WelcomeActivity.this, TextingActivity.class);
                    else
                        conversation = new Intent(WelcomeActivity.this, PhoneActivity.class);

                    // The conversation screen receives the file by its absolute path under
                    // ConversationService's extra key.
                    conversation.putExtra(ConversationService.EXTRA_FILEPATH, files.getSelectedFile().getAbsolutePath());
                    startActivity(conversation);
                }
            }
        });
    }

    /**
     * Only pref_key_name is checked; if it is missing, all eleven defaults are written,
     * overwriting any of the other keys already set.
     */
    public void initPreferences(){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        Resources res = getResources();

        if(pref.getString(res.getString(R.string.pref_key_name),null) == null) {
            SharedPreferences.Editor edit = pref.edit();

            edit.putString(res.getString(R.string.pref_key_contact_name), res.getString(R.string.pref_def_contact_name));
            edit.putString(res.getString(R.string.pref_key_name), res.getString(R.string.pref_def_name));
            edit.putString(res.getString(R.string.pref_key_conversation_mode), res.getString(R.string.pref_def_conversation_mode));
            edit.putString(res.getString(R.string.pref_key_text_tone), res.getString(R.string.pref_def_text_tone));
            edit.putString(res.getString(R.string.pref_key_ring_tone), res.getString(R.string.pref_def_ring_tone));
            // Boolean.valueOf gives true only for "true" in any letter case, so any other default
            // string stores false.
            edit.putBoolean(res.getString(R.string.pref_key_vibrate), Boolean.valueOf(res.getString(R.string.pref_def_vibrate)));
            edit.putString(res.getString(R.string.pref_key_reaction), res.getString(R.string.pref_def_reaction));
            edit.putString(res.getString(R.string.pref_key_typing), res.getString(R.string.pref_def_typing));
            edit.putString(res.getString(R.string.pref_key_talking), res.getString(R.string.pref_def_talking));
            edit.putString(res.getString(R.string.pref_key_silence), res.getString(R.string.pref_def_silence));
            edit.putString(res.getString(R.string.pref_key_noise), res.getString(R.string.pref_def_noise));

            // apply saves in the background, while the in-memory values are visible at once.
            edit.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        // Runs on every resume, so the defaults exist again after the preferences are cleared.
        initPreferences();

        // Scans storage off the main thread; onPreExecute shows the loader frame and onPostExecute
        // hides it after updating the list.
        new AsyncTask<Void, Void, ArrayList<File>>(){

            @Override
            protected ArrayList<File> doInBackground(Void... params) {
                return getListOfFiles(Environment.getExternalStorageDirectory(), ConverseDatabaseHandler.EXTENSION);
            }

            @Override
            protected void onPostExecute(ArrayList<File> result){
                super.onPostExecute(result);
                // The selection is restored by position, not by file, so if the rescan changes the
                // order, the same index may name a different file.
                int saveSelected = files.getSelectedFileIndex();
                files.setTo(result);
                files.setSelectedFileIndex(saveSelected);
                // Refreshes the preview for whatever file now sits at the restored index, or
                // clears it if there is none.
                setPreview(files.getSelectedFile());
                findViewById(R.id.welcome_conv_list_loader_frame).setVisibility(View.GONE);
            }

            @Override
            protected void onPreExecute(){
                super.onPreExecute();
                findViewById(R.id.welcome_conv_list_loader_frame).setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    /**
     * Walks the tree depth-first, descending into each directory and keeping each file whose name
     * ends with the extension; the match is case-sensitive.
     */
    public ArrayList<File> getListOfFiles(File parentDir, String extension) {
        ArrayList<File> filesFound = new ArrayList<>();
        File[] filesAndDirs = parentDir.listFiles();
        // Unreadable directories yield null
        if (filesAndDirs == null)
            return filesFound;
        for(File fileOrDir : filesAndDirs){
            if (fileOrDir.isDirectory())
                filesFound.addAll(getListOfFiles(fileOrDir, extension));
            else if(fileOrDir.getName().endsWith(extension))
                filesFound.add(fileOrDir);
        }

        return filesFound;
    }

    /**
     * A null argument clears the preview with an empty list; otherwise the adapter's current
     * selection is loaded, not the argument itself.
     */
    public void setPreview(File selected){
        if(selected != null) {
            Log.d("ConVerse", "Opening preview for " + selected.getName());
            if (files.getSelectedFile() != null) {
                // Only the loading start and end callbacks and onLoaded act; the error and save
                // callbacks do nothing here.
                dbHandler.loadAsync(files.getSelectedFile().getAbsolutePath(), new ConverseDatabaseHandler.DatabaseParseErrorListener() {
                    @Override
                    public void onWriteError() {

                    }

                    @Override
                    public void onReadError() {

                    }

                    @Override
                    public void onNoSaveName() {

                    }

                    @Override
                    public void onLoadingStart() {
                        findViewById(R.id.welcome_preview_loader_frame).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingEnd() {
                        findViewById(R.id.welcome_preview_loader_frame).setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoaded(ArrayList<Message> loadedMessages, String filePath) {
                        // Replaces the preview's contents with the messages from this load.
                        preview.setTo(loadedMessages);
                    }

                    @Override
                    public void onSaved(String filePath) {

                    }
                });
            }
        } else {
            preview.setTo(new ArrayList<Message>());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.welcome, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if(id == R.id.action_new){
            startActivity(new Intent(this, EditorActivity.class));
        } else if(id == R.id.action_edit){
            // Edit passes the selected file's path, taken from toString, under the editor's own
            // extra key; with no selection nothing opens.
            if(files.getSelectedFile() != null){
                Intent newEditor = new Intent(this, EditorActivity.class);
                newEditor.putExtra(EditorActivity.EXTRA_FILEPATH, files.getSelectedFile().toString());

                startActivity(newEditor);
            }
        } else if(id == R.id.action_delete && files.getSelectedFile() != null){
            new AlertDialog.Builder(this)
                    .setTitle("Delete Conversation?")
                    .setMessage("This action cannot be undone")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // SQLiteDatabase.deleteDatabase removes the database file along with
                            // its journal and related files.
                            SQLiteDatabase.deleteDatabase(files.getSelectedFile());
                            // After removal from the adapter, the preview follows whatever
                            // selection the adapter now reports, clearing if there is none.
                            files.remove(files.getSelectedFile());
                            setPreview(files.getSelectedFile());
                        }
                    })
                    .create().show();
        }

        // Every menu id still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the ad layout, then in onActivityCreated finds the AdView and loads a request;
     * pause, resume and destroy are forwarded to it.
     */
    public static class AdFragment extends Fragment {

        private AdView mAdView;

        @Override
        public void onActivityCreated(Bundle bundle){
            super.onActivityCreated(bundle);

            // The view exists here because onCreateView has already returned the inflated layout.
            mAdView = (AdView) getView().findViewById(R.id.adView);

            // Marks the emulator as a test device so ad requests from it are treated as test
            // traffic.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
            mAdView.loadAd(adRequest);
        }

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_ad, container, false);
        }

        @Override
        public void onPause() {
            // mAdView stays null until onActivityCreated runs, so each lifecycle call checks
            // before using it.
            if (mAdView != null) {
                mAdView.pause();
            }
            super.onPause();
        }

        /** Called when resuming the fragment. */
        @Override
        public void onResume() {
            super.onResume();
            if (mAdView != null) {
                mAdView.resume();
            }
        }

        /** Called before the fragment is destroyed. */
        @Override
        public void onDestroy() {
            if (mAdView != null) {
                mAdView.destroy();
            }
            super.onDestroy();
        }
    }
}
