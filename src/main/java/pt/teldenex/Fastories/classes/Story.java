/*
 * Models one story with its author, language, genres, text and lazily created lists of comments,
 * favoriting users and badges. Each list stays null until its first add, so the count methods
 * treat null as zero while the raw getters can return null. Favorites are matched by user id:
 * adding skips an id already present, and removing drops the first match. Stories compare by
 * numeric id, and the next and previous values are plain ints with no checks.
 */
package pt.teldenex.Fastories.classes;

import java.util.ArrayList;

public class Story implements Comparable<Story> {

    private int id;
    private User author;
    private Language language;
    /**
     * A single genre read and written through setGenre and getGenre, kept apart from the genres
     * list.
     */
    private Genre category;
    private String title;
    private String text;
    private ArrayList<Comment> comments;
    private String url;
    private String json;
    private String created_at;
    private ArrayList<User> favorites;
    private ArrayList<Badge> badges;
    private ArrayList<Genre> genres;
    private int nextFastory;
    private int previousFastory;
    
    
    public void setId(int id) {
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setUser(User author) {
        this.author = author;
    }

    public User getUser(){
        return this.author;
    }

    public void setLanguage(Language lang){
        this.language = lang;
    }

    public Language getLanguage(){
        return this.language;
    }

    public void setGenre(Genre category){
        this.category = category;
    }

    public Genre getGenre(){
        return this.category;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return this.title;
    }

    public void setText(String text){
        this.text = text;
    }

    public String getText(){
        return this.text;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        return this.url;
    }

    public void setJson(String json){
        this.json = json;
    }

    public String getJson(){
        return this.json;
    }

    /**
     * Creates the list on first use; unlike favorites, duplicates are not checked.
     */
    public void addComment(Comment co){
        if (comments == null) comments = new ArrayList<>();

        comments.add(co);
    }

    /**
     * Returns the live list, or null if no comment was ever added; getNbOfComments covers that
     * case.
     */
    public ArrayList<Comment> getComments(){
        return this.comments;
    }

    public int getNbOfComments(){
        return (comments == null) ? 0 : comments.size();
    }

    public void setCreatedAt(String created_at){
        this.created_at = created_at;
    }

    public String getCreatedAt(){
        return this.created_at;
    }

    /**
     * Matches by id, not by object, so another User with an id already present is ignored; for
     * example, ids [3, 7] plus a user with id 7 stays [3, 7].
     */
    public void addFavoriteUser(User us){
        if (favorites == null) favorites = new ArrayList<>();

        //checks that this user is not already in the favorites array list
        boolean exists = false;
        for (int i=0; i<favorites.size(); i++) {
            if (favorites.get(i).getId() == us.getId())
                exists = true;
        }

        if (!exists) favorites.add(us);
    }

    /**
     * Removes only the first entry with a matching id; the break also stops the loop before it
     * runs on indexes shifted by remove(i).
     */
    public void removeFavoriteUser(User us){
        if (favorites == null || favorites.size() <= 0) return;
        
        for (int i=0; i<favorites.size(); i++) {
            if (favorites.get(i).getId() == us.getId()){
                favorites.remove(i);
                break;
            }
        }
    }

    public ArrayList<User> getFavorites(){
        return this.favorites;
    }

    public int getNbOfFavoriteUsers(){
        return (favorites == null) ? 0 : favorites.size();
    }

    /**
     * Returns false when the list was never created.
     */
    public boolean userHasThisStoryAsFavorite(int user_id){
        boolean hasIt = false;
        if (favorites == null) return hasIt;

        for (User us : favorites){
            if (us.getId() == user_id){
                hasIt = true;
                break;
            }
        }
        return hasIt;
    }

    public void addBadge(Badge b){
        if (badges == null) badges = new ArrayList<>();

        badges.add(b);
    }

    public ArrayList<Badge> getBadges(){
        return this.badges;
    }

    /**
     * Sums getNbOfResults over the badges instead of counting them; for example, badges with 2 and
     * 5 results give 7, and a null list gives 0.
     */
    public int getNbOfBadges(){
        if (badges == null)
            return 0;
        else{
            int nb = 0;
            for (int i=0 ; i<badges.size() ; i++){
                nb += badges.get(i).getNbOfResults();
            }

            return nb;
        }
    }


    /**
     * Orders by ascending id through Integer.compare, so sorting puts lower ids first.
     */
    @Override
    public int compareTo(Story arg0) {
        return Integer.compare(this.id, arg0.getId());
    }

    public ArrayList<Genre> getGenres() {
        return genres;
    }

    public void setGenres(ArrayList<Genre> genres) {
        this.genres = genres;
    }

    public int getNextFastory() {
        return nextFastory;
    }

    public void setNextFastory(int nextFastory) {
        this.nextFastory = nextFastory;
    }

    public int getPreviousFastory() {
        return previousFastory;
    }

    public void setPreviousFastory(int previousFastory) {
        this.previousFastory = previousFastory;
    }

}
