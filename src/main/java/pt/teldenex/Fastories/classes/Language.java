package pt.teldenex.Fastories.classes;

/**
 * A story language: its code (the culture sent to the server) and the name shown.
 */
public class Language {
    private String culture;
    private String name;

    public Language(String culture, String name){
        this.culture = culture;
        this.name = name;
    }

    public String getCulture(){
        return this.culture;
    }

    public String getName(){
        return this.name;
    }

    @Override
    public String toString(){
        return this.name;
    }
}
