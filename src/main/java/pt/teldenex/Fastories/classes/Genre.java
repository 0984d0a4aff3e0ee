package pt.teldenex.Fastories.classes;

/**
 * A story category. Id 0 named "All" stands for every category.
 */
public class Genre {
    private int id;
    private String name;

    public Genre(){}

    public Genre(int id, String name){
        this.id = id;
        this.name = name;
    }

    public void setId(int id){
        this.id = id;
    }

    public int getId(){
        return this.id;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return this.name;
    }
}
