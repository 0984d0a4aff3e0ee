/*
 * Builds a light story summary for lists from one JSON object string, copying nine fields by key:
 * id, author_name, language, language_name, title, slug, text, url and updated_at. Parsing happens
 * only in the constructor; after that, the setters overwrite fields one at a time.
 */
package pt.teldenex.Fastories.classes;

import android.util.Log;

import org.json.JSONObject;

public class StoryListItem {
    private int id;
    private String author_name;
    private String language;
    private String language_name;
    private String title;
    private String slug;
    private String text_sample;
    private String url;
    private String updated_at;

    /**
     * A missing key, a wrong type or malformed JSON jumps to the catch, which logs the message and
     * leaves the object partly filled: fields read before the failure keep their values, and the
     * rest stay 0 or null. No exception reaches the caller, so callers must check the fields
     * themselves.
     */
    public StoryListItem(String json) {
        try{
            JSONObject objStoryFromJson = new JSONObject(json);

            // getInt also accepts a numeric string for id.
            this.id = objStoryFromJson.getInt("id");
            this.author_name = objStoryFromJson.getString("author_name");
            this.language = objStoryFromJson.getString("language");
            this.language_name = objStoryFromJson.getString("language_name");
            this.title = objStoryFromJson.getString("title");
            this.slug = objStoryFromJson.getString("slug");
            // The JSON key is text, but it fills the text_sample field.
            this.text_sample = objStoryFromJson.getString("text");
            this.url = objStoryFromJson.getString("url");
            this.updated_at = objStoryFromJson.getString("updated_at");

        }catch(Exception e) {
            Log.e("fastories", "getStoryFromJson: " + e.getMessage());
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setAuthor_name(String author_name) {
        this.author_name = author_name;
    }

    public String getAuthor_name(){
        return this.author_name;
    }

    public void setLanguage(String lang){
        this.language = lang;
    }

    public String getLanguage(){
        return this.language;
    }

    public void setLanguage_name(String language_name){
        this.language_name = language_name;
    }

    public String getLanguage_name(){
        return this.language_name;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
        return this.title;
    }

    public void setSlug(String slug){
        this.slug = slug;
    }

    public String getSlug(){
        return this.slug;
    }

    public void setText_sample(String text){
        this.text_sample = text;
    }

    public String getText_sample(){
        return this.text_sample;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        return this.url;
    }

    public void setUpdated_at(String updated_at){
        this.updated_at = updated_at;
    }

    public String getUpdated_at(){
        return this.updated_at;
    }

}
