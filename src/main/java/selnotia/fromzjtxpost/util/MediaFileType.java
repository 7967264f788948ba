/*
 * Declares a public class with no fields or methods.
 */
package selnotia.fromzjtxpost.util;

public class MediaFileType {
}
