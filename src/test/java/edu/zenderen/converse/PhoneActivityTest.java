/*
 * Runs the phone call and the volume meter against a fake microphone. Each read sleeps 2 ms and
 * fills the buffer with the current level. The helpers change that level, wait real time for the
 * meter's thread to read it, then idle the main looper so its reports arrive. goQuiet advances
 * both the app's clock and the wall clock past the silence time, because silence has to last by
 * both.
 */
package edu.zenderen.converse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class PhoneActivityTest extends AppTestBase {

    /** Every sample the microphone gives has this level. */
    static volatile short level = 0;

    @Before
    public void feedTheMicrophone() {
        // The level is static, so it is reset before every test.
        level = 0;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // The sleep keeps the meter from spinning and lets real time pass between
                    // reads; an interrupt ends the read with no samples.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, level);
                return sizeInShorts;
            }
        });
    }

    /** Lets the meter read at the current level for a while, then hands its reports on. */
    static void speak(short newLevel) throws InterruptedException {
        level = newLevel;
        // At 2 ms a read, 50 ms gives the meter about 25 reads at the new level.
        Thread.sleep(50);
        idle();
    }

    /** Quiet samples for longer than the silence time, by the app's clock and the wall clock alike. */
    static void goQuiet() throws InterruptedException {
        speak((short) 0);
        // 150 ms on the app's clock and 200 ms on the wall clock both exceed the 100 ms silence
        // time set in the tests.
        passTime(150);
        Thread.sleep(200);
        idle();
    }

    static List<String> spoken() {
        // The newest text-to-speech instance is the call's speaker.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    @Test
    public void theCallRingsAndSpeaksTheScriptAnsweringTheUser() throws Exception {
        // Lines are spoken at 10 ms per character with a 500 ms reaction time; silence counts
        // after 100 ms, and the noise floor is 1000.
        setSetting(R.string.pref_key_name, "Sam");
        setSetting(R.string.pref_key_talking, "10");
        setSetting(R.string.pref_key_reaction, "500");
        setSetting(R.string.pref_key_silence, "100");
        setSetting(R.string.pref_key_noise, "1000");
        String ring = "content://tones/ring";
        setSetting(R.string.pref_key_ring_tone, ring);
        // The media info gives the ring a length, so the fake player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ring)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Both services are registered before the activity, so its bindings get the real binders.
        registerService(ConversationService.class);
        VolumeMeteringService microphone = registerService(VolumeMeteringService.class);
        Intent intent = new Intent(app, PhoneActivity.class);
        // The second line waits for the user to speak.
        intent.putExtra(ConversationService.EXTRA_FILEPATH, writeScript("call.con", new Message("Hello [name]"), new Message("Bye", true)));
        PhoneActivity phone = Robolectric.buildActivity(PhoneActivity.class, intent).setup().get();
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(phone.ringPlayer).getState());

        phone.answerBtn.performClick();
        idle();
        // Answering resets the player, which leaves it idle.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(phone.ringPlayer).getState());

        // "Hello [name]": 12 characters spoken at 10 ms each.
        passTime(119);
        assertTrue(spoken().isEmpty());
        passTime(1);
        assertEquals(Arrays.asList("Hello Sam"), spoken());

        speak((short) 5000);
        assertEquals(5000, phone.volumeMeter.getProgress());
        goQuiet();
        // The user has gone quiet: "Bye" comes after the reaction time and its 3 characters.
        passTime(529);
        assertEquals(1, spoken().size());
        passTime(1);
        // Reaction 500 ms plus 3 characters × 10 ms = 530 ms, so "Bye" is not spoken at 529 ms and
        // is spoken at 530 ms.
        assertEquals(Arrays.asList("Hello Sam", "Bye"), spoken());

        phone.endBtn.performClick();
        // Hanging up unbinds both connections.
        assertEquals(2, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(phone.isFinishing());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
        // Unbinding stops the meter's thread, which join waits up to a second for.
        microphone.onUnbind(new Intent(app, VolumeMeteringService.class));
        microphone.meter.join(1000);
        assertFalse(microphone.meter.isAlive());
    }

    @Test
    public void theMeterReportsPeaksOneSilenceAndEveryVolume() throws Exception {
        final List<String> heard = new ArrayList<>();
        // The service is created without an activity, so this test alone listens to the meter.
        VolumeMeteringService microphone = Robolectric.buildService(VolumeMeteringService.class).create().get();
        microphone.setPauseLength(100);
        microphone.setNoiseFloor(1000);
        microphone.setListener(new VolumeMeteringService.VolumeListener() {
            @Override
            public void onVolume(double newVolume) {
                heard.add(String.valueOf((int) newVolume));
            }

            @Override
            public void onPeak() {
                heard.add("peak");
            }

            @Override
            public void onSilence() {
                heard.add("silence");
            }
        });
        microphone.onBind(new Intent(app, VolumeMeteringService.class));

        // Quiet before any peak is no silence.
        goQuiet();
        // The set drops repeats: only volume 0 was heard, with no peak and no silence.
        assertEquals(Arrays.asList("0"), new ArrayList<>(new LinkedHashSet<>(heard)));

        heard.clear();
        speak((short) 5000);
        // Level 5000 is above the 1000 floor, so it counts as a peak.
        assertTrue(heard.contains("peak"));
        assertTrue(heard.contains("5000"));

        heard.clear();
        speak((short) 0);
        // 50 ms of quiet is shorter than the 100 ms silence time.
        assertFalse(heard.contains("silence"));
        goQuiet();
        goQuiet();
        // Two quiet spells after a single peak give one silence; another would need a new peak.
        assertEquals(1, Collections.frequency(heard, "silence"));

        microphone.onUnbind(new Intent(app, VolumeMeteringService.class));
        microphone.meter.join(1000);
        assertFalse(microphone.meter.isAlive());
    }
}
