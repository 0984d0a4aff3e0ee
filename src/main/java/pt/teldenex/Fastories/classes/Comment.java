/*
 * Built by GlobalVars.commentFrom from a comment object: its id, description, created_at text and
 * author, parsed as a User. The date is kept as the server's string; nothing here parses it.
 */
package pt.teldenex.Fastories.classes;

/**
 * One comment on a story: who wrote it, when, and its text.
 */
public class Comment {
    private int id;
    private User user;
    private String description;
    private String created_at;

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setUser(User user){
        this.user = user;
    }

    public User getUser(){
        return this.user;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getDescription(){
        return this.description;
    }

    public void setCreatedAt(String created_at){
        this.created_at = created_at;
    }

    public String getCreatedAt(){
        return this.created_at;
    }
}
