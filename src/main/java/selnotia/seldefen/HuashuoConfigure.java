/*
 * Holds static state for the whole process: the sliding menu, notification center and user home
 * screen, with helpers that fall back when those objects are not yet set.
 */
package selnotia.seldefen;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import selnotia.basic.UserHomeActivity;

public class HuashuoConfigure {

  public static boolean bMenuShowing = false;
  public static boolean DEBUG = true;
  public static SlidingMenu slidingMenu = null;
  public static HuashuoNotifyCenter notifyCenter = null;
  public static UserHomeActivity userHomeInstance = null;
  public static boolean isShowing() {
    if (slidingMenu != null) {
      return slidingMenu.isMenuShowing();
    } else {
      return bMenuShowing;
    }
  }
  
  /**
   * Returns false without querying when no notification center has been set.
   */
  public static boolean startNotifyCenter() {
    
    if (notifyCenter != null) {
      notifyCenter.startQuery();
      return true;
    } else {
      return false;
    }
  }

}
