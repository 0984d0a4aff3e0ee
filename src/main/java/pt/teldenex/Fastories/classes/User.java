/*
 * Models one user with identity, session token, photo, privacy flags and lazily created lists of
 * followers, followed users, stories, favorite stories and comments. Each list stays null until
 * its first add, so the count methods return 0 for null while the raw getters may return null. The
 * follow checks scan by user id, while every add method appends without checking for duplicates.
 * code_error also serves as a status: any value above zero makes hasError true.
 */
package pt.teldenex.Fastories.classes;

import android.text.TextUtils;

import java.util.ArrayList;

public class User {

    private int id;
    private ArrayList<User> followers; //all the users that are following this user
    private ArrayList<User> following; //all the users that this user is following
    private ArrayList<Story> stories; //all the stories of this user
    private ArrayList<Story> favorites;
    private String name;
    private ArrayList<Comment> comments;
    private String token;
    private String photo;
    private String culture;
    /**
     * Stays 0 unless setError is called; hasError counts only positive codes as errors, so a
     * negative code reads as no error.
     */
    private int code_error = 0;
    /**
     * Both flags default to false and change only through their setters.
     */
    private boolean is_private = false;
    private boolean is_blocked = false;
    private int viewer_id;
    private boolean followed_by_viewer = false; //current user follows this user


    public void setId(int id) {
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName(){
        return this.name;
    }

    public void setCulture(String culture) {
        this.culture = culture;
    }

    public String getCulture(){
        return this.culture;
    }

    public void setError(int error) {
        this.code_error = error;
    }

    public int getError(){
        return this.code_error;
    }

    public boolean hasError(){
        return (this.code_error>0);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken(){
        return this.token;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPhoto(){
        // Returns null for a null or empty path and for any value that contains no_photo, so
        // callers have one null case to handle for every absent photo.
        return (photo!=null && TextUtils.isEmpty(photo) == false && photo.contains("no_photo")==false) ? photo : null;
    }

    /**
     * Appends without a duplicate check, so the same story can appear twice and raise
     * getNbOfFavoriteStories.
     */
    public void addFavoriteStory(Story st){
        if (favorites == null) favorites = new ArrayList<Story>();

        favorites.add(st);
    }

    public ArrayList<Story> getFavoriteStories(){
        return this.favorites;
    }

    public int getNbOfFavoriteStories(){
        return (favorites == null) ? 0 : favorites.size();
    }

    public void addComment(Comment co){
        if (comments == null) comments = new ArrayList<Comment>();

        comments.add(co);
    }

    public ArrayList<Comment> getComments(){
        return this.comments;
    }

    public void addFollower(User user){
        if (followers == null) followers = new ArrayList<User>();

        followers.add(user);
    }

    public ArrayList<User> getFollowers(){
        return this.followers;
    }

    public void addFollowing(User user){
        if (following == null) following = new ArrayList<User>();

        following.add(user);
    }

    public ArrayList<User> getFollowing(){
        return this.following;
    }

    public int getNbOfFollowers(){
        return (followers == null) ? 0 : followers.size();
    }

    /**
     * Gives the same count as getNbOfStories; both read the stories list.
     */
    public int getNbOfFastories(){
        return (stories == null) ? 0 : stories.size();
    }

    public int getNbOfFollowing(){
        return (following == null) ? 0 : following.size();
    }

    /**
     * Scans following by id and returns true at the first match, so a null or empty list gives
     * false.
     */
    public boolean isFollowing(int user_id){
        if (following == null) return false; //doesn't have one user - returns false

        for (int i=0 ; i<following.size() ; i++){
            if (following.get(i).getId() == user_id )
                return true; //user is being followed
        }

        return false;
    }

    /**
     * Same scan as isFollowing, run over the followers list.
     */
    public boolean hasUserInHisFollowers(int user_id){
        if (followers == null) return false; //doesn't have one user - returns false

        for (int i=0 ; i<followers.size() ; i++){
            if (followers.get(i).getId() == user_id )
                return true; //user is a follower
        }

        return false;
    }


    public void addStory(Story st){
        if (stories == null) stories = new ArrayList<>();

        stories.add(st);
    }

    public ArrayList<Story> getStories(){
        return this.stories;
    }

    public int getNbOfStories(){
        return (stories== null) ? 0 : stories.size();
    }
    
    public void setIsPrivate(boolean is_private){
      this.is_private = is_private;
    }
    
    public boolean isPrivate(){
      return this.is_private;
    }
    
    public void setIsBlocked(boolean is_blocked){
      this.is_blocked = is_blocked;
    }
    
    public boolean isBlocked(){
      return this.is_blocked;
    }

    public void setFollowedByViewer(boolean followed_by_viewer){
      this.followed_by_viewer = followed_by_viewer;
    }

    public boolean isFollowedByViewer(){
      return this.followed_by_viewer;
    }

    public void setViewerId(int id){
      this.viewer_id = id;
    }

    public int getViewerId(){
      return this.viewer_id;
    }

    /**
     * Returns the name, which is null if setName was never called, so string concatenation then
     * prints null.
     */
    @Override
    public String toString(){
        return this.name;
    }


}
