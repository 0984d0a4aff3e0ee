/*
 * Holds a view of a user as seen by a viewer: id, name, small photo path, two counters and five
 * relationship flags covering following and blocking in both directions. The constructor sets the
 * counters, viewer id and flags to zero or false explicitly; id, name and photo stay 0 or null
 * until set.
 */
package pt.teldenex.Fastories.classes;

public class UserProfile {

    private int viewer_id;
    private int id;
    private String name;
    private String small_photo;
    private int nb_writers;
    private int nb_readers;
    private boolean blocked_by_me;
    private boolean blocked_me;
    private boolean followed_by_me;
    private boolean following_me;
    private boolean followed_by_me_unapproved;

    public UserProfile() {
      this.nb_writers = 0;
      this.nb_readers = 0;
      this.viewer_id = 0;
      this.blocked_by_me = false;
      this.blocked_me = false;
      this.followed_by_me = false;
      this.following_me = false;
      this.followed_by_me_unapproved = false;
    }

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

    /**
     * The parameter is named culture, but it sets the small photo path.
     */
    public void setSmallPhoto(String culture) {
        this.small_photo = culture;
    }

    public String getSmallPhoto(){
        return this.small_photo;
    }

    public void set_nb_writers(int nb){ nb_writers = nb; }
    public int  get_nb_writers(){ return nb_writers; }

    public void set_nb_readers(int nb){ nb_readers = nb; }
    public int  get_nb_readers(){ return nb_readers; }

    public void set_viewer_id(int vid){ viewer_id = vid; }
    public int  get_viewer_id(){ return viewer_id; }

    /**
     * Each of the five flag setters takes a boxed Boolean that unboxes into a primitive field, so
     * passing null throws NullPointerException.
     */
    public void set_blocked_me(Boolean value){ blocked_me = value; }
    public boolean get_blocked_me(){ return blocked_me; }

    public void set_followed_by_me(Boolean value){ followed_by_me = value; }
    public boolean get_followed_by_me(){ return followed_by_me; }

    public void set_following_me(Boolean value){ following_me = value; }
    public boolean get_following_me(){ return following_me; }

    public void set_blocked_by_me(Boolean value){ blocked_by_me = value; }
    public boolean get_blocked_by_me(){ return blocked_by_me; }

    public void set_followed_by_me_unapproved(Boolean value){ followed_by_me_unapproved = value; }
    public boolean get_followed_by_me_unapproved(){ return followed_by_me_unapproved; }

    /**
     * Returns the name, which is null until setName is called.
     */
    @Override
    public String toString(){
        return this.name;
    }


}
