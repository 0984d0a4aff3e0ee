/*
 * Wraps one Story as a payload; getStory returns null until set.
 */
package pt.teldenex.Fastories.classes;

public class NotificationPostStory {
    private Story story;

    public void setStory(Story story){
        this.story = story;
    }

    public Story getStory(){
        return this.story;
    }
}
