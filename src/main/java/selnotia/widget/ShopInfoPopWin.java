/*
 * Shows a shop preview in MyAlertDialog. The constructor builds a padded, white-backed
 * ShopInfoLayout and starts loading the shop by id. Tapping the layout or the 查看 button opens
 * ShopServiceActivity with only the id and name given to the constructor, not the loaded details.
 * 查看 also closes the dialog, and 取消 just closes it.
 */
package selnotia.widget;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import selnotia.basic.ShopServiceActivity;
import selnotia.seldefen.R;
import selnotia.util.ScreenUtil;

public class ShopInfoPopWin {
  public String tag = "ShopInfoPopWin-TAG";
	
  ShopInfoLayout shopInfoLayout = null;  
  Context context = null; 
  String shop_id = null; 
  String name = null; 
  PopupWindow popWin = null; 
	
  public ShopInfoPopWin(Context context, String shop_id, String name) {
    this.context = context;
    this.shopInfoLayout = new ShopInfoLayout(context);
    this.shop_id = shop_id;
    this.name = name;
		
    this.shopInfoLayout.setShopId(shop_id);
    // The padding on all four sides is the value ScreenUtil.dip derives from 5 for this context.
    int padding = ScreenUtil.dip(context, 5);
    this.shopInfoLayout.setPadding(padding, padding, padding, padding);
    this.shopInfoLayout.setBackgroundResource(R.drawable.white);
    this.shopInfoLayout.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        onViewClick();
      }
    });
  }
	
  public void showDialog(){
    final MyAlertDialog dialog = MyAlertDialog.getInstance(this.context);
    dialog.setTitle(context.getString(R.string.preview_tips));
    dialog.setView(this.shopInfoLayout);
    dialog.setBtnLisenter("查看", 1, new View.OnClickListener() {
      public void onClick(View v) {
        onViewClick();
        dialog.dismiss();
      }
    }).setBtnLisenter("取消", 4, new View.OnClickListener() {
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }
	
  void onViewClick(){
    Intent intent = new Intent(this.context, ShopServiceActivity.class);
    intent.putExtra("shop_id", this.shop_id);
    intent.putExtra("shop_name", this.name);
    this.context.startActivity(intent);
  }
	
}
