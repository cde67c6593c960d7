/*
 * Holds one scripted message: its text, a pause in seconds and whether to wait for a user
 * response; the shorter constructors all delegate to the full one, filling in 0 and false.
 */
package edu.zenderen.converse;

public class Message
{
    /**
     * The list row treats zero or less as no pause.
     */
    private int pauseTime = 0;
    private boolean waitForUser = false;
    private String text = "";

    public Message(String text, int pauseTime, boolean waitForUser)
    {
        this.text = text;
        this.waitForUser = waitForUser;
        this.pauseTime = pauseTime;
    }

    public Message(String text)
    {
        this(text, 0, false);
    }

    public Message(String text, boolean waitForUser)
    {
        this(text, 0, waitForUser);
    }

    public Message(String text, int pauseTime)
    {
        this(text, pauseTime, false);
    }

    public int getPauseTime()
    {
        return pauseTime;
    }

    public void setPauseTime(int pauseTime)
    {
        this.pauseTime = pauseTime;
    }

    public boolean getWaitForUser()
    {
        return waitForUser;
    }

    public void setWaitForUser(boolean waitForUser)
    {
        this.waitForUser = waitForUser;
    }

    public String getText()
    {
        return text;
    }

    /**
     * Null or empty text is shown dimmed in the list row, without name substitution.
     */
    public void setText(String text)
    {
        this.text = text;
    }
}
