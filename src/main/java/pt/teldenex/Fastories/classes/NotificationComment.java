/*
 * Pairs a Comment with a related object held as a plain Object, which readers must type-check
 * before casting.
 */
package pt.teldenex.Fastories.classes;

public class NotificationComment {
    private Comment comment;
    private Object object;

    public void setComment(Comment comment){
        this.comment = comment;
    }

    public Comment getComment(){
        return this.comment;
    }

    public void setObject(Object object){ this.object = object; }

    public Object getObject(){
        return this.object;
    }
}
