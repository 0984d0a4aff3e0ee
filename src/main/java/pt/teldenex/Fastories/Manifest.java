/*
 * Holds the custom permission string that guards the notification action broadcasts.
 */
package pt.teldenex.Fastories;

public final class Manifest {
   public static final class permission {
       public static final String C2D_MESSAGE = "pt.teldenex.Fastories.permission.C2D_MESSAGE";
   }
}
