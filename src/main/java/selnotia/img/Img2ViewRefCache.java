/*
 * Tracks which image ids are shown in which Views, in both directions, so an image can be handed
 * to a listener for recycling once the last View using it is released. refImgAndView records a
 * pair in both maps, and recycleViewImgs removes a View's entry and calls recycleImg for each of
 * its ids. The listener is asked only for ids whose View list became empty. refImgAndView,
 * recycleViewImgs and recycleImg are synchronized on the instance; clearCache and
 * setRecycleListener are not.
 */
package selnotia.img;

import android.view.View;

import selnotia.seldefen.HuashuoConfigure;
import selnotia.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class Img2ViewRefCache{
	public String tag = "Img2ViewRefCache-TAG";

	protected HashMap<View,ArrayList<String> > view2imgList = new HashMap<View,ArrayList<String> >();
	protected HashMap<String,ArrayList<View> > img2viewList = new HashMap<String,ArrayList<View> >();
	
	protected RecycleImgInterface recycleImgLisetner = null;
	
	/**
	 * Returns false only for a null id or view. Adding the same pair twice stores it twice in both
	 * lists, so a later recycleViewImgs visits that id twice.
	 */
	synchronized public boolean refImgAndView(String id,View view){
		if(HuashuoConfigure.DEBUG) MyLog.d(tag,"into refImgAndView!");
		if(id == null || view == null) return false;
		
		ArrayList<String> strs = view2imgList.get(view);
		if(strs == null) strs = new ArrayList<String>();
		strs.add(id);
		
		view2imgList.put(view,strs);
		
		ArrayList<View>	views = img2viewList.get(id);
		if(views == null) views = new ArrayList<View>();
		views.add(view);
		
		img2viewList.put(id,views);
		
		if(HuashuoConfigure.DEBUG) 
			MyLog.d(tag,"add " + id + " ref view success!" +
                   "\nstrs-size:" + strs.size() +
                   " views:" + views.size());
		return true;
	}
	
	/**
	 * Returns how many images the listener reported as recycled. For example, with image "a" on V1
	 * and V2, recycling V1 leaves [V2] and returns 0; recycling V2 then empties the list and asks
	 * the listener. Nothing is counted when no listener is set.
	 */
	synchronized public int recycleViewImgs(View view){
		ArrayList<String> strs = view2imgList.remove(view);
		int iCnt = 0;
		
		if(strs != null){
			for(int i = 0;i < strs.size(); i++){
				if(recycleImg(strs.get(i),view)){
					//no view refers to this image any more; let the listener recycle it
					if(recycleImgLisetner != null){
						if(recycleImgLisetner.recycleImg(strs.get(i))) iCnt ++;
					}
				}
			}
		}
		if(HuashuoConfigure.DEBUG) MyLog.d(tag,"recycleViewImgs:" + iCnt);
		return iCnt;
	}
	
	synchronized protected boolean recycleImg(String id,View view){
		boolean blRet = false;
		ArrayList<View>	views = img2viewList.get(id);
        
		// A missing or empty list is treated as unreferenced, so the caller still offers the id to
		// the listener.
		if(views == null ||
           views.size() == 0 ){
			//it may be some problems;
			img2viewList.remove(id);
			blRet = true;
		}else{
			// ArrayList.remove drops only the first matching occurrence of this view.
			views.remove(view);
			if(views.size() == 0){
				blRet = true;
				img2viewList.remove(id);
			}else{
				blRet = false;
			}
		}

		return blRet;
	}
	
	public void clearCache(){
		if(HuashuoConfigure.DEBUG) MyLog.d(tag,"into clearCache!");
		if(view2imgList != null) view2imgList.clear();
		if(img2viewList != null) img2viewList.clear();
	}
	
	public interface RecycleImgInterface{
		public boolean recycleImg(String id);
	}
	
	public void setRecycleListener(RecycleImgInterface inter){
		recycleImgLisetner = inter;
	}
}
