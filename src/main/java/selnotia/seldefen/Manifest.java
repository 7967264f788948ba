/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package selnotia.seldefen;

public final class Manifest
{
  public static final class permission
  {
      public static final String SENDMAIL = "oem.permission.SENDMAIL";
  }

}
