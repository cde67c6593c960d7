/*
 * Plays a loaded script as a ringing phone call. onCreate reads the contact name and ring tone
 * from the default shared preferences and starts the ring without blocking, unless the silent tone
 * is chosen. answer stops the ring and binds the conversation and volume-metering services. Each
 * connection stores its service and applies the timing settings, and the conversation connection
 * also starts loading the script named in the intent; the loaded lines reach the service in
 * onLoaded. Lines from the service are queued on text-to-speech, the meter's volume drives the
 * progress bar, and its silence report tells the conversation that the user has replied.
 */
package edu.zenderen.converse;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays a conversation as a phone call: it rings, and once answered each line is spoken. The
 * microphone's volume meter tells when the user has spoken and gone quiet.
 */
public class PhoneActivity extends Activity implements ConversationService.ConversationListener, VolumeMeteringService.VolumeListener,
        ConverseDatabaseHandler.DatabaseParseErrorListener {

	Button answerBtn;
	Button endBtn;
	ProgressBar volumeMeter;
	SharedPreferences pref;
	Resources res;
	/**
	 * penpal and microphone stay null until their connections report in, and become null again
	 * after hangUp or a disconnect, so the callbacks that use them check first.
	 */
	ConversationService penpal;
	VolumeMeteringService microphone;
	/**
	 * Created even when the ring is silent, so answer's reset and hangUp's release always have a
	 * player to act on.
	 */
	MediaPlayer ringPlayer = new MediaPlayer();
	TextToSpeech speaker;
	/**
	 * Guards answer against a second tap, and tells hangUp whether there are bindings to undo,
	 * since unbinding a connection that was never bound throws.
	 */
	boolean answered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone);

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		res = getResources();
		getActionBar().setTitle(pref.getString(res.getString(R.string.pref_key_contact_name), "John Smith"));

		answerBtn = (Button) findViewById(R.id.phone_answerBtn);
		endBtn = (Button) findViewById(R.id.phone_endBtn);
		volumeMeter = (ProgressBar) findViewById(R.id.phone_volume);
		speaker = new TextToSpeech(this, null);

		answerBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				answer();
			}
		});
		endBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUp();
			}
		});

		String ringTone = pref.getString(res.getString(R.string.pref_key_ring_tone), res.getString(R.string.pref_def_ring_tone));
		// With the silent choice the player is never given a source and stays idle.
		if(!ringTone.equals(res.getString(R.string.pref_ringtone_silent))){
			// The ring plays on the ringer stream, so the device's ring volume applies.
			ringPlayer.setAudioStreamType(AudioManager.STREAM_RING);
			ringPlayer.setLooping(true);
			try {
				ringPlayer.setDataSource(this, Uri.parse(ringTone));
			} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
				e.printStackTrace();
			}
			ringPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Preparing asynchronously keeps onCreate from waiting on the tone; the listener above
			// starts playback once it is ready.
			ringPlayer.prepareAsync();
		}
	}

	public void answer() {
		if(!answered){
			answered = true;
			// reset stops the ring from any state, prepared or not.
			ringPlayer.reset();
			// Its connection applies the timing and starts loading the script.
			bindService(new Intent(this, ConversationService.class), conn, BIND_AUTO_CREATE);
			// Binding starts the microphone.
			bindService(new Intent(this, VolumeMeteringService.class), meterConn, BIND_AUTO_CREATE);
		}
	}

	public void hangUp() {
		// Only an answered call has bindings to undo; an unanswered call just stops ringing and
		// closes.
		if(answered){
			unbindService(conn);
			unbindService(meterConn);
			penpal = null;
			microphone = null;
		}
		ringPlayer.release();
		speaker.shutdown();
		finish();
	}

	/**
	 * Both connections call this, so whichever service connects second still gets its settings.
	 * Example: a talking value of "10" sets 10 ms per character, so "Hello [name]" is spoken after
	 * 120 ms. If a value does not parse, the values after it are not applied.
	 */
	public void setTiming() {
		try{
			if(penpal != null){
				penpal.setReactionTime(Integer.valueOf(pref.getString(res.getString(R.string.pref_key_reaction), "0")));
				penpal.setTypingTime(Integer.valueOf(pref.getString(res.getString(R.string.pref_key_talking), "0")));
			}
			if(microphone != null){
				microphone.setPauseLength(Long.valueOf(pref.getString(res.getString(R.string.pref_key_silence), res.getString(R.string.pref_def_silence))));
				microphone.setNoiseFloor(Double.valueOf(pref.getString(res.getString(R.string.pref_key_noise), res.getString(R.string.pref_def_noise))));
			}
		}catch(NumberFormatException e){
			e.printStackTrace();
		}
	}

	@Override
	public void onNewMessage(Message m) {
		// Every overload ends in the three-argument form, which ignores the picture and the
		// direction and speaks each line.
		onNewMessage(m, null, true);
	}

	@Override
	public void onNewMessage(Message m, boolean receiving) {
		onNewMessage(m, null, receiving);
	}

	@Override
	public void onNewMessage(Message m, Bitmap image, boolean receiving) {
		// [name] is replaced by the user's name ("Hello [name]" becomes "Hello Sam"). QUEUE_ADD
		// lets a line that arrives during speech wait its turn instead of cutting off the one
		// being spoken.
		speaker.speak(MessageAdapter.replaceNameInText(this, m.getText()), TextToSpeech.QUEUE_ADD, null);
	}

	@Override
	public void onVolume(double newVolume) {
		// The volume is truncated to an int, so a level of 5000.7 shows as 5000.
		volumeMeter.setProgress((int) newVolume);
	}

	@Override
	public void onPeak() {}

	@Override
	public void onSilence() {
		// The user has spoken and gone quiet, so a line that waits for them can follow.
		if(penpal != null){
			penpal.onUserMessage();
		}
	}

	@Override
	public void onLoaded(ArrayList<Message> loadedMessages, String filePath) {
		// As in TextingActivity, the listener is attached only once the lines are loaded.
		if(penpal != null){
			penpal.setListener(this);
			penpal.setData(loadedMessages);
		}
	}

	/**
	 * Loading and saving reports need no action on this screen.
	 */
	@Override
	public void onLoadingStart() {}

	@Override
	public void onLoadingEnd() {}

	@Override
	public void onNoSaveName() {}

	@Override
	public void onSaved(String filePath) {}

	@Override
	public void onReadError() {}

	@Override
	public void onWriteError() {}

	/**
	 * Runs after the conversation service binds: timing is set before any lines are given, and the
	 * handler created here reports back to this activity.
	 */
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			penpal = ((ConversationService.myBinder)service).getService();
			setTiming();
			// This activity is the handler's listener, so loading ends in onLoaded.
			new ConverseDatabaseHandler(PhoneActivity.this, getIntent().getStringExtra(ConversationService.EXTRA_FILEPATH));
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			penpal = null;
		}
	};

	/**
	 * The listener is set before the timing so no meter report is missed once the service is held.
	 */
	private ServiceConnection meterConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			microphone = ((VolumeMeteringService.myBinder)service).getService();
			microphone.setListener(PhoneActivity.this);
			setTiming();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			microphone = null;
		}
	};
}
