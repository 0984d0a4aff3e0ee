/*
 * Filled by GlobalVars.getNotificationFromJson for verb 5 from the content's from, shared_story
 * and message entries.
 */
package pt.teldenex.Fastories.classes;

import android.text.TextUtils;

/**
 * Payload of a shared-story notification: who shared which story, with an optional message.
 */
public class NotificationStoryShare {
    private User from;
    private Story shared_story;
    private String message;

    public void setFrom(User from){
        this.from = from;
    }

    public User getFrom(){
        return this.from;
    }

    public void setSharedStory(Story shared_story){
        this.shared_story = shared_story;
    }

    public Story getSharedStory(){
        return this.shared_story;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    /**
     * optString turns a missing message into an empty string, so this checks for emptiness as well
     * as null.
     */
    public boolean hasMessage(){
        return !TextUtils.isEmpty(message);
    }
}
