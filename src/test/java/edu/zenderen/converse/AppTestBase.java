package edu.zenderen.converse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** What the app's tests share: the app, its settings, script files and the services to bind. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    SharedPreferences pref;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Background tasks run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As on a device, the public folders (Downloads) lie in external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void passTime(int milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    String writeScript(String relativePath, Message... lines) {
        File file = new File(Environment.getExternalStorageDirectory(), relativePath);
        file.getParentFile().mkdirs();
        ConverseDatabaseHandler handler = new ConverseDatabaseHandler(app);
        assertTrue(handler.saveAs(file.getPath(), new ArrayList<>(Arrays.asList(lines))));
        handler.closeDb();
        return file.getPath();
    }

    /** Leaves a line with no text at all (NULL), as a script written elsewhere may. */
    static String clearText(String path, int line) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE TABLENAME_MESSAGES SET MESSAGE = NULL WHERE rowid = ?", new Object[] {line});
        db.close();
        return path;
    }

    void setSetting(int key, String value) {
        pref.edit().putString(app.getString(key), value).commit();
    }

    /** Binding hands over the binder of the real service, as Android does. */
    <T extends Service> T registerService(Class<T> serviceClass) {
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }
}
