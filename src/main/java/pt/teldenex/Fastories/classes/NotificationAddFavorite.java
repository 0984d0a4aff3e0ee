/*
 * Pairs a User profile with a target held as a plain Object, which readers must type-check before
 * casting.
 */
package pt.teldenex.Fastories.classes;

public class NotificationAddFavorite {
    private User   profile;
    private Object target;

    public void setProfile(User profile){
        this.profile = profile;
    }

    public User getProfile(){
        return this.profile;
    }

    public void setTarget(Object target){
        this.target = target;
    }

    public Object getTarget(){
        return this.target;
    }
}
