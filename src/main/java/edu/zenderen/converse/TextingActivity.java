/*
 * Runs a simulated text conversation: typed text or a chosen photo is added to the list adapter as
 * a sent message, and the bound ConversationService hears of it through onUserMessage so it can
 * answer through the ConversationListener callbacks. onCreate builds the views and binds the
 * service. Once connected, the saved conversation named by the launching intent's extra is loaded
 * and handed to the service, along with reaction and typing times read from preferences. Received
 * messages take the same onNewMessage path, and while the activity is paused they also raise one
 * notification, an optional vibration and a tone; onResume clears that notification and its count.
 */
package edu.zenderen.converse;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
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
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class TextingActivity extends Activity implements ConversationService.ConversationListener{

	ImageButton sendBtn;
	ImageButton attachBtn;
	ListView conversationList;
	EditText textField;
	TextView charCounter;
	TextMessageAdapter messenger;
	SharedPreferences pref;
	Resources res;
	/**
	 * Null until onServiceConnected runs and again after a disconnect, so setTiming and the
	 * sent-message branch check it before use.
	 */
	ConversationService penpal;
	/**
	 * True between onResume and onPause; a received message raises a notification only while this
	 * is false.
	 */
	boolean isVisible;
	
	/**
	 * Used for notify and for both cancel calls, so each new received message replaces the single
	 * notification instead of adding another.
	 */
	final int notification_id = 69;
	/**
	 * Reset to zero in onResume, so it counts only the messages received while the activity was
	 * last hidden.
	 */
	int notificationCount = 0;			//Used for counting how many notifications we have
	final int CHARACTER_LIMIT = 160;	//How many characters per txt.
	String contactName = "John Smith";  //The name that shows up on your screen
	/**
	 * One player is reused for every tone and released only in onDestroy.
	 */
	MediaPlayer tonePlayer = new MediaPlayer();
	
	//IDs used to identify the various kinds of requests when they return
	final int PICTURE_ID = 69;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_texting);
		
		//Loading in the preferences for texting
		pref = PreferenceManager.getDefaultSharedPreferences(this);
	    res = getResources();
	    
	    // Read only here, so the title and notification text keep the name set when the activity
	    // was created.
	    contactName = pref.getString(res.getString(R.string.pref_key_contact_name), "John Smith");
	    getActionBar().setTitle(contactName);
	    	    
		//Loads in and sets up the conversation correctly
		conversationList = (ListView) findViewById(R.id.texting_list);
		textField = (EditText) findViewById(R.id.texting_input);
		sendBtn = (ImageButton) findViewById(R.id.texting_sendBtn);
		attachBtn = (ImageButton) findViewById(R.id.texting_attachBtn);
		charCounter = (TextView) findViewById(R.id.texting_char_count);
		messenger = new TextMessageAdapter(this);
		conversationList.setAdapter(messenger);
		sendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Empty input sends nothing and leaves the field as it is.
				if(textField.getText().length() > 0){
					//Break up the message and send them out
					for(int i = 0; i < textField.getText().length(); i+=CHARACTER_LIMIT){
						// Each chunk is at most 160 characters and the last takes the remainder:
						// 350 characters send 0-160, 160-320 and 320-350. Each chunk is sent with
						// receiving false, so each one also calls penpal.onUserMessage.
						onNewMessage(new Message(textField.getText().toString().substring(i, (i + CHARACTER_LIMIT >= textField.getText().length()) ? textField.getText().length() : i + CHARACTER_LIMIT)), false);
					}				
					
					// Clearing the field fires afterTextChanged, which puts the counter back to
					// 160/1.
					textField.setText("");
				}
			}
		});
		attachBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Gallery and camera both use request code PICTURE_ID, so onActivityResult tells
				// them apart only by whether the result carries a URI or a bitmap extra.
				new AlertDialog.Builder(TextingActivity.this)
					.setTitle("Send a Photo")
					.setPositiveButton("From Gallery", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent chooserIntent = new Intent();
							chooserIntent.setType("image/*");
							chooserIntent.setAction(Intent.ACTION_GET_CONTENT);
							startActivityForResult(Intent.createChooser(chooserIntent, "Select Picture"), PICTURE_ID);
						}
					})
					.setNegativeButton("From Camera", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							// With no app able to take the picture, the tap does nothing.
							if(takePictureIntent.resolveActivity(getPackageManager()) != null){
								startActivityForResult(takePictureIntent, PICTURE_ID);
							}
						}
					})
					.setCancelable(true)
					.create()
					.show();
			}
		});
		
		textField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) 
			{
				calcCharacterCount();
			}
		});
				
		// Sets the counter before any typing, since the watcher only fires on a change.
		calcCharacterCount();
		//Binds to the service and starts it
		bindService(new Intent(this, ConversationService.class), conn, BIND_AUTO_CREATE);
	}
	
	public void calcCharacterCount()
	{
		int numOfChars = textField.getText().length();
		// i is how many characters are left in the current text, and numOfTexts is how many texts
		// the input fills. For example, 170 characters gives 160 - 10 = 150 left across 2 texts.
		// Exactly 160 characters give 0/1, and empty input shows 160/1.
		int i = (numOfChars > 0) ? CHARACTER_LIMIT - 1 - (numOfChars - 1) % CHARACTER_LIMIT : CHARACTER_LIMIT;
		int numOfTexts = (numOfChars > 0) ? (numOfChars - 1) / CHARACTER_LIMIT + 1 : 1;
		charCounter.setText(i + "/" + numOfTexts);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		isVisible = true;
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(notification_id);
		notificationCount = 0;
		// Re-reads the timing settings after returning from SettingsActivity; this does nothing
		// until the service is connected.
		setTiming();
	}
	
	@Override
	protected void onDestroy() {
		NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancel(notification_id);
		// The binding made in onCreate stands even before onServiceConnected or after a disconnect.
		unbindService(conn);
		tonePlayer.release();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back sends the user to the home screen instead of finishing, so the activity and its
		// service binding stay alive. Only the end-conversation menu item finishes it.
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startMain);
	}
	
	public void setTiming()
	{
		if(penpal != null){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			Resources res = getResources();
			// Both values share one try, so if the reaction time fails to parse, the typing time
			// is not set either.
			try{
				penpal.setReactionTime(Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_reaction), "0")));
				penpal.setTypingTime(Integer.valueOf(prefs.getString(res.getString(R.string.pref_key_typing), "0")));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onNewMessage(Message m) 
	{
		// A callback that carries only a message is treated as received.
		onNewMessage(m, null, true);
	}

	@Override
	public void onNewMessage(Message m, boolean receiving) {
		onNewMessage(m, null, receiving);
	}
	
	@Override
	public void onNewMessage(Message m, Bitmap image, boolean receiving) 
	{
		TextMessageAdapter.TextMessage newestMessage = new TextMessageAdapter.TextMessage(m, System.currentTimeMillis(), receiving);
		newestMessage.image = image;
		// Computed before add, so the check compares against the previous message and not this
		// one.
		newestMessage.showTimeStamp = haveFiveMinutesPassed();
		messenger.add(newestMessage);
		// Posting defers the scroll until the list has taken in the new item, so the last position
		// is valid.
		conversationList.post(new Runnable() {             
		        @Override
		        public void run() 
		        {
		        	conversationList.smoothScrollToPosition(messenger.getCount() - 1);
		        }
		});  
		
		if(receiving){
			if(!isVisible){
				Intent	notificationIntent = new Intent(this, TextingActivity.class);
					    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					    // Request code 0 and flags 0 are used, and the intent flags bring the
					    // existing activity forward instead of stacking a new one.
					    PendingIntent inServiceIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
				Notification.Builder notifBuilder = new Notification.Builder(this)
						   .setSmallIcon(android.R.drawable.sym_action_email)
						   .setContentTitle(contactName)
						   .setContentText(messenger.replaceNameInText(newestMessage))
						   .setAutoCancel(true)
						   .setOnlyAlertOnce(false)
						   .setTicker("New Message From " + contactName)
						   .setPriority(Notification.PRIORITY_MAX)
						   .setContentIntent(inServiceIntent);
				// The post-increment leaves the first notification without a number; the second
				// shows 2, the third 3.
				if(notificationCount++ > 0){
					notifBuilder.setNumber(notificationCount)
								.setContentInfo(String.valueOf(notificationCount));
				}
				Notification textNotification = notifBuilder.build();
				NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				manager.notify(notification_id, textNotification);

				// Vibration is on unless the preference was turned off.
				if(pref.getBoolean(res.getString(R.string.pref_key_vibrate), true)){
					Vibrator vibe = (Vibrator)getSystemService(VIBRATOR_SERVICE);
					vibe.vibrate(500);
				}
				
				String textTone = pref.getString(res.getString(R.string.pref_key_text_tone), res.getString(R.string.pref_def_text_tone));
				
				// The silent choice skips the tone but still leaves the notification and
				// vibration.
				if(!textTone.equals(res.getString(R.string.pref_ringtone_silent))){
					// The single player is stopped and reset so it can take a new data source for
					// every tone. A tone that can't be set is skipped.
					tonePlayer.stop();
					tonePlayer.reset();
					tonePlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					try {
						tonePlayer.setDataSource(textTone);
						tonePlayer.prepareAsync();
					} catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
						e.printStackTrace();
					}
					// Playback starts from this callback once prepareAsync finishes, not straight
					// after the call.
					tonePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});				
				}
			}
		}else if(penpal != null){
			// A sent message notifies the service, which is what prompts it to reply through
			// onNewMessage.
			penpal.onUserMessage();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("IMAGE", "It worked");
		// A gallery pick returns the image as a content URI in the intent data.
		if(resultCode == RESULT_OK && requestCode == PICTURE_ID && data != null && data.getData() != null)
		{
			Uri image = data.getData();
			Bitmap bmp = null;
			try {
				// If the image can't be read, bmp stays null and the message is still added, with
				// the path as its text.
				bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), image);
			} catch (IOException e) {
				e.printStackTrace();
			}
			onNewMessage(new Message(image.getPath()), bmp, false);
		}
		// Without an output location, the camera hands back a small picture and no URI.
		else if(resultCode == RESULT_OK && requestCode == PICTURE_ID && data != null && data.getParcelableExtra("data") instanceof Bitmap)
		{
			// The camera thumbnail is sent with empty text.
			onNewMessage(new Message(""), data.getParcelableExtra("data"), false);
		}
	}
	
	/**
	 * Returns true when the list is empty or more than 300000 ms (5 minutes) have passed since the
	 * last message's timestamp. Exactly 5 minutes gives false.
	 */
	public boolean haveFiveMinutesPassed()
	{
		boolean atLeast5MinutesPassed = true;
		if(messenger.getCount() > 0){
			long previousTimeStamp = ((TextMessageAdapter.TextMessage) messenger.getItem(messenger.getCount() - 1)).timestamp;
			if((System.currentTimeMillis() - previousTimeStamp) > 1000 * 60 * 5){
				atLeast5MinutesPassed = true;
			} else {
				atLeast5MinutesPassed = false;
			}
		}
		return atLeast5MinutesPassed;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.texting, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			startActivity(new Intent(this, SettingsActivity.class));
		} else if(id == R.id.action_end_conv) {
			// Finishing lets onDestroy unbind the service, cancel the notification and release the
			// player.
			finish();
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the service's own, so the cast yields the running ConversationService
			// itself.
			penpal = ((ConversationService.myBinder)service).getService();
			
			Log.d("ConVerse", "Nope! It Definitely Connected");
			ConverseDatabaseHandler dbHandler = new ConverseDatabaseHandler(TextingActivity.this);
			// The file to load comes from the intent that started the activity, and only onLoaded
			// acts on the result.
			dbHandler.loadAsync(getIntent().getStringExtra(ConversationService.EXTRA_FILEPATH),new ConverseDatabaseHandler.DatabaseParseErrorListener() {
				
				@Override
				public void onWriteError() {}
				
				@Override
				public void onSaved(String filePath) {}
				
				@Override
				public void onReadError() {}
				
				@Override
				public void onNoSaveName() {}
				
				@Override
				public void onLoadingStart() {}
				
				@Override
				public void onLoadingEnd() {}
				
				@Override
				public void onLoaded(ArrayList<Message> loadedMessages, String filePath) 
				{
					// The listener and data are given only after loading, so the service can't
					// call back before the saved messages are in.
					penpal.setListener(TextingActivity.this);
					penpal.setData(loadedMessages);
				}
			});
			// Timing is applied at once, which can be before the asynchronous load has finished.
			setTiming();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the reference makes later sent messages skip the service until it
			// reconnects.
			penpal = null;
		}
	};
}
