/*
 * Carries one message between two users as plain fields: the sender and the recipient each as id,
 * name and photo, plus the text, a creation time kept as an unparsed string and a read flag. Each
 * field has its own setter and getter with no checks or conversions, so ints read 0, strings null
 * and the read flag false until they are set.
 */
package pt.teldenex.Fastories.classes;

public class Message {
    private int id;
    private int    from_id;
    private String from_name;
    private String from_photo;
    private int to_id;
    private String to_name;
    private String to_photo;
    private String message;
    /**
     * Kept as text; nothing here parses or orders by it.
     */
    private String created_at;
    private boolean isRead;


    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setFromId(int from_id) { this.from_id = from_id; }

    public int getFromId(){
        return this.from_id;
    }

    public void setFromName(String from_name){
        this.from_name = from_name;
    }

    public String getFromName(){
        return this.from_name;
    }

    public void setFromPhoto(String from_photo){
        this.from_photo = from_photo;
    }

    public String getFromPhoto(){
        return this.from_photo;
    }

    public void setToId(int to_id){ this.to_id = to_id; }

    public int getToId(){
        return this.to_id;
    }

    public void setToName(String to_name){
        this.to_name = to_name;
    }

    public String getToName(){
        return this.to_name;
    }

    public void setToPhoto(String to_photo){
        this.to_photo = to_photo;
    }

    public String getToPhoto(){
        return this.to_photo;
    }

    public void setMessage(String message){
        this.message = message;
    }

    public String getMessage(){
        return this.message;
    }

    /**
     * The getter shares the field's name, while the matching setter is setIsRead.
     */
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
