/*
 * Pairs an int type with a result count, both fixed at construction; Story.getNbOfBadges adds
 * these counts up.
 */
package pt.teldenex.Fastories.classes;

public class Badge {
    private int type;
    private int nb_results;

    public Badge(){}

    public Badge(int type, int nb_results){
        this.type = type;
        this.nb_results = nb_results;
    }

    public int getType(){
        return this.type;
    }

    public int getNbOfResults(){
        return this.nb_results;
    }
}
