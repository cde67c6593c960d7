package edu.zenderen.converse;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

public class VolumeMeteringService extends Service 
{
	private AudioRecord recorder;
	private short [] mBuffer;
	
	volatile boolean listening = false;
	double noiseFloor = 1250;
	long pauseLength = 800;
	VolumeListener listener = null;
	
	private Handler uiThreadHandler = new Handler();
	
	Thread meter = new Thread(new Runnable() 
	{		
		long lastPeak = 0;
		
		@Override
		public void run() 
		{
			while(listening)
			{
				final int numSamples = readMic();
				long totalIntensity = 0;
				for(int i = 0; i < numSamples; i++)
				{
					// Each square is at most 32768 * 32768 = 1073741824, which fits in an int, and
					// the sum is kept in a long.
					totalIntensity += mBuffer[i] * mBuffer[i];
				}
				if(numSamples > 0)
				{
					//Root mean square of the samples read
					final double amplitude = Math.sqrt(totalIntensity / numSamples);
					if(amplitude > noiseFloor)
					{
						if (listener != null) 
						{
							// The handler is created with the service, so the listener callbacks
							// run on that thread rather than on the meter thread.
							uiThreadHandler.post(new Runnable() 
							{
								@Override
								public void run() 
								{
									listener.onPeak();
								}
								
							});
						}
						lastPeak = System.currentTimeMillis();
					}
					else if (lastPeak != 0 && (System.currentTimeMillis() - lastPeak) > pauseLength)
					{
						if (listener != null) 
						{
							uiThreadHandler.post(new Runnable() 
							{
								@Override
								public void run() 
								{
									listener.onSilence();
								}
								
							});
						}
						lastPeak = 0;
					}
					// onVolume is posted for every non-empty read, whether or not a peak or
					// silence was reported.
					if (listener != null) 
					{
						uiThreadHandler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								listener.onVolume(amplitude);
							}
							
						});
					}
				}
			}
			
		}
		
		
	});
	
	
	private final IBinder volumeBinder = new myBinder();
	
	/**
	 *  Starts listening on the microphone and hands out the binder
	 */
	@Override
	public IBinder onBind(Intent i)
	{
		setupMic(MediaRecorder.AudioSource.MIC, 16000);
		return volumeBinder;
	}
	
	/**
	 * Reads under the service's lock, which onUnbind and setupMic hold while they stop and release
	 * the recorder, so that it never goes in the middle of a read.
	 */
	private synchronized int readMic()
	{
		return recorder.read(mBuffer, 0, mBuffer.length);
	}
	
	@Override
	public synchronized boolean onUnbind(Intent intent) {
		// Clearing the flag ends the meter loop after its current read.
		listening = false;
		recorder.stop();
		recorder.release();
		return super.onUnbind(intent);
	}
	
	public synchronized void setupMic(int typeMic, int rateHz)
	{
		// Any earlier recorder is stopped and released before a new one takes over the microphone.
		if(recorder != null){
			recorder.stop();
			recorder.release();
		}
		listening = false;
		int miniSize = AudioRecord.getMinBufferSize(rateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[miniSize];
	    //Set up the recorder
	    recorder = new AudioRecord(typeMic, rateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, miniSize);
	    recorder.startRecording();
	    listening = true;
	    // A Thread can be started only once, which is why isAlive is checked before start.
	    if(!meter.isAlive()) meter.start();
	}
	
	public boolean isListening() {
		return listening;
	}
	
	public void setListening(boolean listening) {
		this.listening = listening;
	}
	
	public VolumeListener getListener() {
		return listener;
	}
	
	public void setListener(VolumeListener listener) {
		this.listener = listener;
	}
	
	public double getNoiseFloor()
	{
		return noiseFloor;
	}
	
	public void setNoiseFloor(double noiseFloor)
	{
		this.noiseFloor = noiseFloor;
	}
	
	public long getPauseLength()
	{
		return pauseLength;
	}
	
	public void setPauseLength(long pauseLength)
	{
		this.pauseLength = pauseLength;
	}

	/**
	 * Interface meant for the listeners to have. Allows us to know if there was a volume increase/peak / silence or the new volume
	 *
	 */
	interface VolumeListener
	{
		public void onVolume(double newVolume);
		
		public void onPeak();
		
		public void onSilence();
	}
	
	/**
	 * Inner-class meant to allow activity to access the status of the AudioRecorder.
	 *
	 */
	class myBinder extends Binder
	{
		public VolumeMeteringService getService()
		{
			return VolumeMeteringService.this;
		}
	}
}
