/*
 * Holds one notification: an int verb code, the User who caused it, a creation time string, a read
 * flag and a content object whose class is not fixed here.
 */
package pt.teldenex.Fastories.classes;

public class Notification{
    private int    id;
    private int    verb;
    private User author;
    /**
     * Typed as Object, so any payload fits; readers must check its runtime class before casting,
     * and getNotificationContent returns null until it is set.
     */
    private Object content;
    private String created_at;
    private boolean isRead;

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setVerb(int verb){
        this.verb = verb;
    }

    public int getVerb(){
        return this.verb;
    }

    public void setAuthor(User author){
        this.author = author;
    }

    public User getAuthor(){
        return this.author;
    }

    public void setNotificationContent(Object content){
        this.content = content;
    }

    public Object getNotificationContent(){
        return this.content;
    }

    public boolean isRead(){
        return this.isRead;
    }

    public void setIsRead(boolean isRead){
        this.isRead = isRead;
    }

    public String getCreatedAt(){
        return this.created_at;
    }

    public void setCreatedAt(String created_at){
        this.created_at = created_at;
    }

}
