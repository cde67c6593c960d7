/*
 * Reads and writes message lists in an SQLite file that holds one table with text, pause time and
 * wait flag columns. load and saveAs do the work on the calling thread and keep the last used path
 * in database. loadAsync and saveAsync wrap them in AsyncTasks that report start, result, errors
 * and end to a listener on the UI thread. Only one connection is held, and each load or save
 * closes the previous one first. A context that implements the listener interface becomes the
 * default listener.
 */
package edu.zenderen.converse;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class ConverseDatabaseHandler {
    final static String EXTENSION = ".con";
    enum DatabaseSchema{
        TABLENAME_MESSAGES;

        /**
         * These are positions within a row and match the column order of SQL_CreateTable.
         */
        public static int COLUMNID_MESSAGE = 0, COLUMNID_PAUSETIME = 1, COLUMNID_WAITFORUSER = 2;
    }

    final static String SQL_CreateTable = "CREATE TABLE "+ DatabaseSchema.TABLENAME_MESSAGES +
            "( MESSAGE TEXT, PAUSETIME INTEGER, WAITFORUSER INTEGER);",
    SQL_DropTable = "DROP TABLE IF EXISTS "+DatabaseSchema.TABLENAME_MESSAGES+";";

    Context context;
    String database;
    SQLiteDatabase saveFile;
    DatabaseParseErrorListener listener = null;


    public ConverseDatabaseHandler(Context context, String database){
        // Runs first so the default listener is already set when the load below starts with it.
        this(context);
        if(database != null) {
            loadAsync(database);
        }
    }

    public ConverseDatabaseHandler(Context context){
        this.context = context;
        if (context instanceof DatabaseParseErrorListener) {
            listener = (DatabaseParseErrorListener) context;
        }
    }

    /**
     * Returns every row in table order, with the wait flag true only for a stored 1. Gives null
     * when the path is null, the file doesn't exist, or opening or querying throws. An empty table
     * gives an empty list. The path is remembered before opening, so a later save goes to the same
     * file.
     */
    public ArrayList<Message> load(String database){
        ArrayList<Message> loadedMessages = null;
        if(database != null && (new File(database)).exists()) {
            try {
                this.database = database;
                closeDb();
                saveFile = context.openOrCreateDatabase(this.database, Context.MODE_PRIVATE, null);
                Cursor table = saveFile.rawQuery("SELECT * FROM " + DatabaseSchema.TABLENAME_MESSAGES + ";", null);
                loadedMessages = new ArrayList<Message>();
                while (table.moveToNext()) {
                    loadedMessages.add(new Message(
                            table.getString(DatabaseSchema.COLUMNID_MESSAGE),
                            table.getInt(DatabaseSchema.COLUMNID_PAUSETIME),
                            table.getInt(DatabaseSchema.COLUMNID_WAITFORUSER) == 1));
                }
                table.close();
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
        return loadedMessages;
    }

    public void loadAsync(String database){
         loadAsync(database, listener);
    }

    /**
     * The task reports to tempListener, not to the handler's own listener.
     */
    public void loadAsync(String database, DatabaseParseErrorListener tempListener){
        LoadingTask loader = new LoadingTask();
        loader.setTempListener(tempListener);
        loader.execute(database);
    }

    public String sanitize(String dirty){
        // Doubles single quotes so the text fits inside the quoted literal built in saveAs. For
        // example, it's becomes it''s. A message with no text is saved as empty text.
        return dirty == null ? "" : dirty.replace("'", "''");
    }

    /**
     * Rewrites the file from scratch: dropping and recreating the table leaves it holding exactly
     * messagesToSave, in list order. A path that doesn't end in .con writes nothing and returns
     * false. The path becomes the current one only after every insert has gone through.
     */
    public boolean saveAs(String database, ArrayList<Message> messagesToSave){
        boolean success = false;
        if(database != null && (database.endsWith(EXTENSION))) {
            try {
                closeDb();
                saveFile = context.openOrCreateDatabase(database, Context.MODE_PRIVATE, null);
                saveFile.execSQL(SQL_DropTable);
                saveFile.execSQL(SQL_CreateTable);
                for(Message m:messagesToSave){
                    // Text goes in as a quoted literal, and the pause time and the wait flag (1 or
                    // 0) go in as numbers.
                    saveFile.execSQL("INSERT INTO "+DatabaseSchema.TABLENAME_MESSAGES+" VALUES('"+ sanitize(m.getText())+"', "+m.getPauseTime()+", "+(m.getWaitForUser()?"1":"0")+");");
                }
                this.database = database;
                success = true;
            }
            catch (SQLiteException e){
                e.printStackTrace();
            }
        }
        return success;
    }

    /**
     * Writes to the current path. With no path, the handler's own listener (not any task listener)
     * is asked for a name, and false is returned.
     */
    public boolean save(ArrayList<Message> messages){
        boolean success = false;
        if(database != null){
            success = saveAs(database, messages);
        }
        else if(listener != null){
            listener.onNoSaveName();
        }
        return success;
    }

    /**
     * The path is set before the task runs, so it stays set even if the write fails.
     */
    public void saveAsync(String database, ArrayList<Message> messagesToSave, DatabaseParseErrorListener tempListener){
        this.database = database;
        SavingTask saver = new SavingTask();
        saver.setTempListener(tempListener);
        saver.execute(messagesToSave);
    }

    public void saveAsync(String database, ArrayList<Message> messagesToSave){
        saveAsync(database, messagesToSave, listener);
    }

    /**
     * Keeps the current path, which may be null; in that case the task reports a missing name.
     */
    public void saveAsync(ArrayList<Message> messagesToSave, DatabaseParseErrorListener tempListener){
        saveAsync(database, messagesToSave, tempListener);
    }

    public void saveAsync(ArrayList<Message> messagesToSave){
        saveAsync(database, messagesToSave, listener);
    }

    /**
     * Does nothing when no file is open, so it can be called before any load or save.
     */
    public void closeDb(){
        if(saveFile != null && saveFile.isOpen()) {
            saveFile.close();
        }
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public DatabaseParseErrorListener getListener() {
        return listener;
    }

    public void setListener(DatabaseParseErrorListener listener) {
        this.listener = listener;
    }

    public class SavingTask extends AsyncTask<ArrayList<Message>,Void,Boolean>{
        DatabaseParseErrorListener tempListener;

        @Override
        protected Boolean doInBackground(ArrayList<Message>... messages) {
            Boolean b = false;
            if(database != null){
                b = save(messages[0]);
            }
            else if(tempListener != null){
                tempListener.onNoSaveName();
            }
            return b;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(tempListener != null){
                tempListener.onLoadingEnd();
            }
        }

        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            if(!b){
                if(tempListener != null){
                    tempListener.onWriteError();
                }
                else {
                    new AlertDialog.Builder(context).setTitle("Error")
                            .setMessage("There was a problem writing to the file").setPositiveButton("Ok", null).create().show();
                }
            }
            else if(tempListener != null){
                tempListener.onSaved(database);
            }
            if(tempListener != null){
                tempListener.onLoadingEnd();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(tempListener != null){
                tempListener.onLoadingStart();
            }
        }

        public DatabaseParseErrorListener getTempListener() {
            return tempListener;
        }

        public void setTempListener(DatabaseParseErrorListener tempListener) {
            this.tempListener = tempListener;
        }
    }

    public class LoadingTask extends AsyncTask<String, Integer, ArrayList<Message>>   {
        DatabaseParseErrorListener tempListener;

        @Override
        protected ArrayList<Message> doInBackground(String... strings) {
           return load(strings[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(tempListener != null){
                tempListener.onLoadingEnd();
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Message> m) {
            super.onPostExecute(m);
            if(m == null){
                if(tempListener != null){
                    tempListener.onReadError();
                }
                else {
                    new AlertDialog.Builder(context).setTitle("Error")
                            .setMessage("There was a problem reading the file").setPositiveButton("Ok", null).create().show();
                }
            }
            else{
                if(tempListener != null){
                    tempListener.onLoaded(m, database);
                }
            }
            if(tempListener != null){
                tempListener.onLoadingEnd();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(tempListener != null){
                tempListener.onLoadingStart();
            }
        }

        public DatabaseParseErrorListener getTempListener() {
            return tempListener;
        }

        public void setTempListener(DatabaseParseErrorListener tempListener) {
            this.tempListener = tempListener;
        }
    }

    /**
     * Callbacks for both tasks. onLoadingStart and onLoadingEnd bracket each run. A finished load
     * reports either onLoaded or onReadError. A finished save reports onSaved or onWriteError, and
     * a missing name gives onNoSaveName followed by onWriteError.
     */
    public interface DatabaseParseErrorListener{
        void onLoadingStart();

        void onLoadingEnd();

        void onNoSaveName();

        void onLoaded(ArrayList<Message> m, String filePath);

        void onSaved(String filePath);

        void onReadError();

        void onWriteError();
    }
}
