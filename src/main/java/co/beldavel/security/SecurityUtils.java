/*
 * Declares an empty public class that holds no fields or methods.
 */
package co.beldavel.security;

public class SecurityUtils {
}
