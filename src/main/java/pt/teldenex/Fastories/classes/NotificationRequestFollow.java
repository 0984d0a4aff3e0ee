package pt.teldenex.Fastories.classes;

/**
 * Payload of a follow request: who asks to follow whom.
 */
public class NotificationRequestFollow {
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
