/*
 * Declares an empty package-private class with no members.
 */
package bradero;

class SuperApplet2BeanInfo {
}
