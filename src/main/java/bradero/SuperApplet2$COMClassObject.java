/*
 * Holds its enclosing SuperApplet2; construction fails with a NullPointerException when given
 * null.
 */
package bradero;

public class SuperApplet2$COMClassObject {
    final SuperApplet2 outer;
    
    public SuperApplet2$COMClassObject(SuperApplet2 outer) {
        this.outer = outer;
        outer.getClass();
    }
}
