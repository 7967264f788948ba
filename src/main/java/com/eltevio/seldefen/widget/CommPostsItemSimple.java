/*
 * Renders a compact post preview: a text line plus an optional one- or two-image strip, inflated
 * from a layout into this RelativeLayout. init inflates the layout, looks up the views and hides
 * both image strips. Callers then use setContent for the text and dealPic for the pictures.
 * dealSimple turns a post summary string into a SimpleEntity by scanning it for image and voice
 * tags.
 */
package com.eltevio.seldefen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.entity.SimpleEntity;
import com.eltevio.seldefen.entity.api.PostsSimpleInfo;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.widget.CommonText;

import selnotia.seldefen.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommPostsItemSimple extends RelativeLayout {
	
	private RelativeLayout root;
	private LinearLayout ivLL_1;
	private LinearLayout ivLL_2;
	private ImageView iv_1;
	private ImageView[] ivs = new ImageView[2];
	
	private CommonText commonText;
	private BitmapUtils bitmapUtils;
	private Context mContext;
	
	
	public CommPostsItemSimple(Context context) {
		this(context,null);
	}
	
	public CommPostsItemSimple(Context context,AttributeSet attrs) {
		super(context,attrs);
		init(context,attrs);
	}
	
	public CommPostsItemSimple(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init(context,attrs);
	}
	
	private void init(Context context,AttributeSet attrs) {
		this.mContext = context;
		bitmapUtils = new BitmapUtils(mContext);
		root = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.common_posts_item_simple, null);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The inflated root is added at full size so it fills this view.
		this.addView(root,lp);
		
		commonText = (CommonText)root.findViewById(R.id.posts_item_simple_ct);
		ivLL_1 = (LinearLayout)root.findViewById(R.id.posts_item_simple_one_pic);
		ivLL_2 = (LinearLayout)root.findViewById(R.id.posts_item_simple_two_pic);
		iv_1 = (ImageView)root.findViewById(R.id.posts_item_simple_one_pic_iv1);
		ivs[0] = (ImageView)root.findViewById(R.id.posts_item_simple_two_pic_iv1);
		ivs[1] = (ImageView)root.findViewById(R.id.posts_item_simple_two_pic_iv2);
		/*
		 * 隐藏图片区域
		 */
		ivLL_1.setVisibility(View.GONE);
		ivLL_2.setVisibility(View.GONE);
	}
	
	/**
	 * Type 0 shows the content (a null content becomes "null" through string concatenation); types
	 * 1 and 2 show a fixed label followed by entity.id; any other type leaves the text as it was.
	 */
	public void setContent(SimpleEntity entity) {
		switch (entity.SIMLPE_TYPE) {
		case 0:
			commonText.setText(""+entity.content);
			break;
		case 1:
			commonText.setText("语音"+entity.id);
			break;
		case 2:
			commonText.setText("Pic"+entity.id);
			break;

		default:
			break;
		}
	}
	
	/**
	 * One entity shows the single-image strip; two or more show the two-image strip, filled from
	 * the first two entries, and the rest are ignored; an empty list shows nothing. Each URL comes
	 * from UrlApi.getImgUrl with the entity's imgId and the fixed arguments 500 and 300.
	 */
	public void dealPic(List<SimpleEntity> entityList) {
		if(entityList.size()==1) {
			ivLL_1.setVisibility(View.VISIBLE);
			String imgUrl = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, entityList.get(0).imgId, 500, 300);
			if (entityList.get(0).imgW>0){
				float imgW = entityList.get(0).imgW;
				float imgH = entityList.get(0).imgH;
				bitmapUtils.display(iv_1, imgUrl);
			} else {
				bitmapUtils.display(iv_1, imgUrl);
			}
			
		}else if(entityList.size()>1) {
			ivLL_2.setVisibility(View.VISIBLE);
			for (int i = 0; i < 2; i++) {
				String imgUrl = UrlApi.getImgUrl(mContext, R.string.comm_cut_img_url, entityList.get(i).imgId, 500, 300);
				if (entityList.get(i).imgW>0){
					float imgW = entityList.get(i).imgW;
					float imgH = entityList.get(i).imgH;
					bitmapUtils.display(ivs[i], imgUrl);
				} else {
					bitmapUtils.display(ivs[i], imgUrl);
				}
			}
		}
	}
	
	/**
	 * Scans the i-th summary for tags. A voice tag such as "[yy:123:45]" ends the scan at once
	 * with type 1: dropping four leading characters and one trailing character leaves "123:45",
	 * which gives id "123" and len 45. Image tags let the scan go on, and each accepted id is
	 * added to imgsList with type 2.
	 */
	private SimpleEntity dealSimple(int i, List<PostsSimpleInfo> list) {
		SimpleEntity entity = new SimpleEntity();
		String content = list.get(i).getSimple();
        Pattern pattern = Pattern.compile("\\[img:[0-9]{1,15}\\]{1,1}(.{1,20}\\(\\d{1,15}\\))*|\\[yy:[0-9]{1,15}:[0-9]{1,15}\\]"); 
        Matcher mat = pattern.matcher(content);
        String matStr = "";
		while(mat!=null&&mat.find()) {
			matStr = mat.group();
			if(matStr.startsWith("[yy")) {

				int begin = "yy:".length()+1;
				matStr = matStr.substring(begin,matStr.length()-1);
				String[] infos = matStr.split(":");
				if(infos.length != 2) {
					continue;
				}
				String id = infos[0];
				long len = Long.parseLong(infos[1]);
				entity.SIMLPE_TYPE = 1;
				entity.id = id;
				entity.len = len;
				
				return entity;
			}
			if(matStr.startsWith("[img")) {
				// The search for ']' starts at index 4, and the id starts at index 5, just past
				// "[img:", so "[img:42]" yields "42".
				int lastIdx = matStr.indexOf(']', "img:".length());
				String imgId = matStr.substring("img:".length()+1, lastIdx);
				// If the size map lacks a "ret" of "true", the id is taken as it is. Otherwise the
				// sizes under "w"+id and "h"+id decide, and an image 60 or less in either
				// dimension is skipped, so 120 by 50 is dropped.
				if (list.get(i).getImg_wh().isEmpty() || list.get(i).getImg_wh().get("ret")==null 
						|| !list.get(i).getImg_wh().get("ret").equals("true")) {
					entity.SIMLPE_TYPE = 2;
					entity.imgsList.add(imgId);
				} else {
					// Both keys must hold numbers here, since Float.parseFloat throws otherwise.
					Float imgW = Float.parseFloat(list.get(i).getImg_wh().get("w"+imgId));
					Float imgH = Float.parseFloat(list.get(i).getImg_wh().get("h"+imgId));
					if ((imgW <= 60) || (imgH <= 60) ||(imgW==0.0f) || (imgH==0.0f)){
						continue;
					} else {
						entity.SIMLPE_TYPE = 2;
						entity.imgsList.add(imgId);
						continue;
					}
				}

			}
		}

		// If no tag set a type, the entity keeps the whole summary as plain content.
		if(entity.SIMLPE_TYPE==0){
			entity.content=content;
		}
		
		return entity;
	}
	
}
