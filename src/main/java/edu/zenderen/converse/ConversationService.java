/*
 * Plays a list of messages out over time as a bound service. setData hands over the queue and
 * schedules the head message on a Handler. Each firing removes the head, passes it to the listener
 * if it has text, and schedules the next one. A head message that waits for the user and has no
 * pause is held until onUserMessage schedules it. Clients reach the instance through the binder's
 * getService.
 */
package edu.zenderen.converse;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;

public class ConversationService extends Service {
    public static String EXTRA_FILEPATH = "file";
    private final IBinder conversationBinder = new myBinder();
    ArrayList<Message> data;
    ConversationListener listener;
    int reactionTime = 0, typingTime = 0;
    Handler pauseHandler = new Handler();
    /**
     * Runs on the thread whose looper the Handler took when the service was built. Each run
     * advances the queue by exactly one message.
     */
    Runnable pauses = new Runnable() {
        @Override
        public void run() {
            nextMessage();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return conversationBinder;
    }

    public void setData(ArrayList<Message> data) {
        this.data = data;
        managePause();
    }

    private void nextMessage() {
        if (data != null && data.size() > 0) {
            Message m = data.remove(0);
            if(listener != null && m.getText() != null && m.getText().length() > 0){
                listener.onNewMessage(m);
            }
            managePause();
        }
    }

    /**
     * The delay is in milliseconds: the pause in seconds times 1000, plus typingTime for each
     * character. For example, pause 2, text hello and typingTime 100 give 2000 + 500 = 2500. When
     * there is no pause and the wait flag is set, nothing is posted here.
     */
    private void managePause() {
        if (data.size() > 0) {
            if (data.get(0).getPauseTime() > 0) {
                pauseHandler.postDelayed(pauses, data.get(0).getPauseTime() * 1000 + (textLength(data.get(0)) * typingTime));
            } else if (!data.get(0).getWaitForUser()) {
                pauseHandler.postDelayed(pauses, (textLength(data.get(0)) * typingTime));
            }
        }
    }

    /**
     * A message may have no text at all, which takes no typing time.
     */
    private static int textLength(Message m) {
        return m.getText() == null ? 0 : m.getText().length();
    }

    /**
     * Any pending post is dropped first, so the head fires once, after reactionTime plus its
     * typing delay, instead of also on an earlier schedule from its pause.
     */
    public void onUserMessage() {
        if (data != null && data.size() > 0 && data.get(0).getWaitForUser()) {
            pauseHandler.removeCallbacks(pauses);
            pauseHandler.postDelayed(pauses, reactionTime + (textLength(data.get(0)) * typingTime));
        }
    }

    public void setListener(ConversationListener listener) {
        this.listener = listener;
    }

    public int getReactionTime() {
        return reactionTime;
    }

    public void setReactionTime(int reactionTime) {
        this.reactionTime = reactionTime;
    }

    public int getTypingTime() {
        return typingTime;
    }

    public void setTypingTime(int typingTime) {
        this.typingTime = typingTime;
    }

    interface ConversationListener{
        void onNewMessage(Message newMessage);
        void onNewMessage(Message newMessage, Bitmap newImage, boolean alignLeft);
        void onNewMessage(Message newMessage, boolean alignLeft);
    }

    class myBinder extends Binder {
        public ConversationService getService() {
            return ConversationService.this;
        }
    }
}
