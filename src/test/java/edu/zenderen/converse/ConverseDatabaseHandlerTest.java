/*
 * Checks ConverseDatabaseHandler on its own. A saved script loads back with its text, pause and
 * wait flag intact. A path without the .con extension is refused and no file is created. Loading a
 * file that does not exist gives null.
 */
package edu.zenderen.converse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;

public class ConverseDatabaseHandlerTest extends AppTestBase {

    @Test
    public void saveAsThenLoadGivesTheLinesBack() {
        // The first line holds brackets and an apostrophe, so the test also shows that quoting
        // survives the round trip.
        String path = writeScript("quotes.con", new Message("it's [name]'s turn"), new Message("wait", 3, true));

        ArrayList<Message> loaded = new ConverseDatabaseHandler(app).load(path);

        assertEquals(2, loaded.size());
        assertEquals("it's [name]'s turn", loaded.get(0).getText());
        // A line built from text alone has no pause and does not wait.
        assertEquals(0, loaded.get(0).getPauseTime());
        assertFalse(loaded.get(0).getWaitForUser());
        assertEquals(3, loaded.get(1).getPauseTime());
        assertEquals(true, loaded.get(1).getWaitForUser());
    }

    @Test
    public void saveAsRefusesAPathWithoutTheExtensionAndLoadOfAMissingFileIsNull() {
        File notCon = new File(Environment.getExternalStorageDirectory(), "script.db");
        ConverseDatabaseHandler handler = new ConverseDatabaseHandler(app);

        assertFalse(handler.saveAs(notCon.getPath(), new ArrayList<Message>()));
        assertFalse(notCon.exists());
        assertNull(handler.load(new File(Environment.getExternalStorageDirectory(), "missing.con").getPath()));
    }
}
