/*
 * Filled by GlobalVars.getNotificationFromJson from the content's follower and followed objects:
 * for verb 1 directly, and for verb 6 through NotificationRequestFollow.
 */
package pt.teldenex.Fastories.classes;

/**
 * Payload of a follow notification: who follows whom.
 */
public class NotificationFollow {
    private User follower;
    private User followed;

    public void setFollower(User follower){
        this.follower = follower;
    }

    public User getFollower(){
        return this.follower;
    }

    public void setFollowed(User followed){
        this.followed = followed;
    }

    public User getFollowed(){
        return this.followed;
    }
}
