/*
 * Carried between the two edit screens and FastoriesApi. getSfGuardUserFromJson fills the five
 * text fields with optString, so a missing key gives an empty string rather than null.
 */
package pt.teldenex.Fastories.classes;

/**
 * The account and profile fields the user edits. The passwords are only sent, never read back.
 */
public class SfGuardUser {
    private String name;
    private String city;
    private String homepage;
    private String bio;
    private String email;
    /**
     * The password screen sets both on a copy fetched from the server; the general settings screen
     * sends a new object with both left null.
     */
    private String old_password;
    private String new_password;

    public void setName(String name){ this.name = name; }

    public String getName(){
        return this.name;
    }

    public void setCity(String city){ this.city = city; }

    public String getCity(){
        return this.city;
    }

    public void setHomepage(String homepage){ this.homepage = homepage; }

    public String getHomepage(){
        return this.homepage;
    }

    public void setBio(String bio){ this.bio = bio; }

    public String getBio(){
        return this.bio;
    }

    public void setEmail(String email){ this.email = email; }

    public String getEmail(){
        return this.email;
    }

    public void setOldPassword(String old_password){ this.old_password = old_password; }

    public String getOldPassword(){
        return this.old_password;
    }

    public void setNewPassword(String new_password){ this.new_password = new_password; }

    public String getNewPassword(){
        return this.new_password;
    }
}
