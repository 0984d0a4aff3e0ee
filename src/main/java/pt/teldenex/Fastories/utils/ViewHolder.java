/*
 * Holds references to text, image and button widgets through paired getters and setters, with no
 * logic of its own. A caller stores the widgets it has looked up and reads them back later.
 */
package pt.teldenex.Fastories.utils;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder{

    /**
     * Each field stays null until its setter runs, and until then its getter returns null, so
     * callers must not assume a widget was stored.
     */
    private TextView text_user;
    private TextView text_title;
    private TextView text_content;
    private TextView text_date;

    /**
     * Each getter returns the same object that was last passed to its setter.
     */
    private ImageView is_favorite;
    private ImageView user_picture;
    private TextView text_comments_number;
    private TextView text_likes_number;

    /**
     * Calling a setter twice keeps only the most recent widget.
     */
    private Button accept_button;
    private Button refuse_button;

    private Button user_Follow_Button;


    public TextView getTextUser() {
        return text_user;
    }

    public void setTextUser(TextView text_user) {
        this.text_user = text_user;
    }

    public TextView getTextTitle() {
        return text_title;
    }

    public void setTextTitle(TextView text_title) {
        this.text_title = text_title;
    }

    public TextView getTextContent() {
        return text_content;
    }

    public void setTextContent(TextView text_content) {
        this.text_content = text_content;
    }

    public TextView getTextDate() {
        return text_date;
    }

    public void setTextDate(TextView text_date) {
        this.text_date = text_date;
    }

    public ImageView getIsFavorite() {
        return is_favorite;
    }

    public void setIsFavorite(ImageView is_favorite) {
        this.is_favorite = is_favorite;
    }

    public void setUserPicture(ImageView picture){
        this.user_picture=picture;
    }

    public ImageView getUserPicture(){
        return this.user_picture;
    }

    public void setTextCommentsNumber(TextView comm){
        this.text_comments_number=comm;
    }

    public TextView getTextCommentsNumber(){
        return this.text_comments_number;
    }

    public void setTextLikesNumber(TextView likes){
        this.text_likes_number=likes;
    }

    public TextView getTextLikesNumber(){
        return this.text_likes_number;
    }

    public void setAcceptButton(Button b){this.accept_button=b;}

    public Button getAcceptButton (){return this.accept_button;}

    public void setRefuseButton(Button b){this.refuse_button=b;}

    public Button getRefuseButton (){return this.refuse_button;}

    public Button getUserFollowButton() {
        return user_Follow_Button;
    }

    public void setUserFollowButton(Button user_Follow_Button) {
        this.user_Follow_Button = user_Follow_Button;
    }
}
