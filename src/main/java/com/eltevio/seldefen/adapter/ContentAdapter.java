/*
 * Splits one content string into an ordered list of text, image and voice entries and shows each
 * entry as one ListView row. The constructor runs dealContent once. dealContent scans for
 * `[img:id]` and `[yy:id:length]` tags, adds a text entry for the text around them and hands each
 * tag to addImgOrYY. getView reuses a single row layout for every entry and shows only its text
 * view, its image view or its audio player, according to the entry's type. Images are fetched
 * through BitmapUtils and faded in, and voice rows pass their id and length to AudioPlayLayout.
 */
package com.eltevio.seldefen.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.eltevio.seldefen.UrlApi;
import com.eltevio.seldefen.widget.custom.AudioPlayLayout;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.bitmap.callback.BitmapLoadCallBack;
import com.ixmerel.tools.bitmap.callback.BitmapLoadFrom;
import com.ixmerel.tools.bitmap.config.BitmapDisplayConfig;
import com.ixmerel.tools.utils.ScreenUtil;
import com.ixmerel.tools.widget.CommonText;

import selnotia.seldefen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentAdapter extends BaseAdapter {
	/**
	 * These codes are stored in ContentEntity.type and switched on in getView. getItemViewType is
	 * not overridden, so every row shares one layout.
	 */
	private final int VIEW_TYPE_TEXT = 0;
	private final int VIEW_TYPE_IMG = 1;
	private final int VIEW_TYPE_YY = 2;
	
	private Context mContext;
	private List<ContentEntity> list;
	private HashMap<String, String> imgwh;
	
	public ContentAdapter(Context mContext,String content,HashMap<String, String> imgwh) {
		this.mContext = mContext;
		this.list = new ArrayList<>();
		this.imgwh = imgwh;
		bitmapUtils = new BitmapUtils(mContext);
		if(!TextUtils.isEmpty(content)){
			list.addAll(dealContent(content));
		}
	}

	
	private List<ContentEntity> dealContent(String content) {

		// Matches either an image tag of up to 15 digits or a voice tag with two numeric fields.
		// An image tag may be followed by repeated runs of 1 to 20 characters that each end in a
		// parenthesised number, and those runs become part of the match rather than text entries.
		Pattern pattern = Pattern.compile("\\[img:[0-9]{1,15}\\]{1,1}(.{1,20}\\(\\d{1,15}\\))*|\\[yy:[0-9]{1,15}:[0-9]{1,15}\\]");
		Matcher matcher = pattern.matcher(content);
		int oldEnd = 0;
		List<ContentEntity> tmpList = new ArrayList<>();
		// imgId and yyId carry over between matches. addImgOrYY picks one by the match prefix, so
		// a leftover value of the other kind is never read.
		String imgId = "",yyId="";
		long yyLen = 0l;
		while (matcher != null && matcher.find()) {
			String matStr = matcher.group();
			// [img:31(123456)]
			// 取出id
			if (matStr.startsWith("[img")) {
				// For "[img:31]" the search starts at index 4 and finds ']' at 7, so substring(5,
				// 7) gives "31".
				int lastIdx = matStr.indexOf(']', "img:".length());
				imgId = matStr.substring("img:".length() + 1, lastIdx);
			}
			// 取出id和语音长度
			if (matStr.startsWith("[yy")) {
				// For "[yy:12:3000]" this drops the 4-character prefix and the closing bracket,
				// giving "12:3000", which splits into id "12" and length 3000.
				String tmpStr = matStr.substring("yy:".length()+1, matStr.length()-1);
				String[] infos = tmpStr.split(":");
				if(infos.length != 2){
					continue;
				}else {
					yyId = infos[0];
					yyLen = Long.parseLong(infos[1]);
				}
			}

			// The gap equals matcher.start() only while oldEnd is still 0, which means only for
			// the first match, since every later oldEnd is a positive match end.
			int jianxi = matcher.start() - oldEnd;
			// 两者之间有间隔，不是紧随而来
			if (jianxi == matcher.start() && matcher.start() != 0) {
				ContentEntity entity = new ContentEntity();
				entity.type = VIEW_TYPE_TEXT;
				entity.text = content.substring(0, matcher.start());
				tmpList.add(entity);
				addImgOrYY(matStr, tmpList, imgId, yyId, yyLen);
			} else if (matcher.start() == 0) {// 置顶的情况
				addImgOrYY(matStr, tmpList, imgId, yyId, yyLen);
			}
			
			// This handles the second match onward. A gap of 0 or 1 characters adds only the
			// media, so a single character such as a line break between two tags is not shown.
			if (jianxi != matcher.start() && oldEnd > 0) {
				if (jianxi <= 1) {
					addImgOrYY(matStr, tmpList, imgId, yyId, yyLen);
				} else {
					ContentEntity entity = new ContentEntity();
					entity.type = VIEW_TYPE_TEXT;
					entity.text = content.substring(oldEnd, matcher.start());
					tmpList.add(entity);
					addImgOrYY(matStr, tmpList, imgId, yyId, yyLen);
				}
			}
			oldEnd = matcher.end();
		}
		
		// Text after the last tag becomes the final text entry. When no tag matched at all, the
		// whole string does.
		if (oldEnd < content.length()) {
			ContentEntity entity = new ContentEntity();
			entity.type = VIEW_TYPE_TEXT;
			entity.text = content.substring(oldEnd, content.length());
			tmpList.add(entity);
		}
		return tmpList;
	
	}
	
	private void addImgOrYY(String matStr,List<ContentEntity> tmpList,String imgId,String yyId,long yyLen){
		if (matStr.startsWith("[img")) {
			ContentEntity entity = new ContentEntity();
			entity.type = VIEW_TYPE_IMG;
			entity.imgId = imgId;
			tmpList.add(entity);
		}
		if (matStr.startsWith("[yy")) {
			ContentEntity entity = new ContentEntity();
			entity.type = VIEW_TYPE_YY;
			entity.yyId = yyId;
			entity.yyLen = yyLen;
			tmpList.add(entity);
		}
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private BitmapUtils bitmapUtils;

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if(view == null){
			// All three children start hidden. The first switch then sets all three visibilities
			// on every bind, because a recycled row may still show another type's child.
			view = LayoutInflater.from(mContext).inflate(R.layout.content_item_layout, null);
			holder = new ViewHolder();
			holder.ct = (CommonText) view.findViewById(R.id.content_item_ct);
			holder.iv = (ImageView) view.findViewById(R.id.content_item_iv);
			holder.ap = (AudioPlayLayout) view.findViewById(R.id.content_item_ap);
			holder.ct.setVisibility(View.GONE);
			holder.iv.setVisibility(View.GONE);
			holder.ap.setVisibility(View.GONE);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		final int type = list.get(position).type;
		switch (type) {
		case VIEW_TYPE_TEXT:
			holder.ct.setVisibility(View.VISIBLE);
			holder.iv.setVisibility(View.GONE);
			holder.ap.setVisibility(View.GONE);
			break;
		case VIEW_TYPE_IMG:
			holder.ct.setVisibility(View.GONE);
			holder.iv.setVisibility(View.VISIBLE);
			holder.ap.setVisibility(View.GONE);
			break;
		case VIEW_TYPE_YY:
			holder.ct.setVisibility(View.GONE);
			holder.iv.setVisibility(View.GONE);
			holder.ap.setVisibility(View.VISIBLE);
			break;
		}
		
		switch (type) {
		case VIEW_TYPE_TEXT:
			holder.ct.setText(""+list.get(position).text);
			break;
		case VIEW_TYPE_IMG:
			String url = UrlApi.getUrl(mContext, R.string.comm_cut_img_url)+"?id="+list.get(position).imgId+"&w=540&h=960";
			holder.iv.setAdjustViewBounds(true); // 设置ImageView调整自己的边界，来保持图片的比例
			// Width is capped at the screen width, and because adjustViewBounds is on, the height
			// follows the image's aspect ratio.
			holder.iv.setMaxWidth(ScreenUtil.getScreenWidth(mContext));
			BitmapLoadCallBack callBack = new BitmapLoadCallBack() {
				@Override
				public void onPreLoad(View container, String uri, BitmapDisplayConfig displayConfig) {
					super.onPreLoad(container, uri, displayConfig);
				}
				@Override
				public void onLoadCompleted(View container, String uri, Bitmap bitmap,BitmapDisplayConfig displayConfig, BitmapLoadFrom loadFrom) {
					super.onLoadCompleted(container, uri, bitmap, displayConfig,loadFrom);
					// After the library's default handling, a two-layer drawable replaces the
					// image and fades from TRANSPARENT_DRAWABLE to the loaded bitmap over 500 ms.
					TransitionDrawable transitionDrawable = new TransitionDrawable(	new Drawable[] {TRANSPARENT_DRAWABLE,	new BitmapDrawable(container.getResources(), bitmap) });
					((ImageView)container).setImageDrawable(transitionDrawable);
					transitionDrawable.startTransition(500);
					
				}
			};
			bitmapUtils.display(holder.iv, url, callBack);
			break;
		case VIEW_TYPE_YY:
			holder.ap.setAudioInfo(list.get(position).yyId, list.get(position).yyLen);
			break;
		}
		return view;
	}
	
	class ViewHolder{
		CommonText ct;
		ImageView iv;
		AudioPlayLayout ap;
	}
	
	private static final ColorDrawable TRANSPARENT_DRAWABLE = new ColorDrawable(android.R.color.transparent);

	/**
	 * Applies the same 500 ms fade from TRANSPARENT_DRAWABLE to a bitmap that the load callback in
	 * getView runs, but directly on a given ImageView.
	 */
	private void fadeInDisplay(ImageView imageView, Bitmap bitmap) {
		final TransitionDrawable transitionDrawable = new TransitionDrawable(
				new Drawable[] {
						TRANSPARENT_DRAWABLE,
						new BitmapDrawable(imageView.getResources(), bitmap) });
		imageView.setImageDrawable(transitionDrawable);
		transitionDrawable.startTransition(500);
	}
	
	/**
	 * type decides which of the other fields is filled: text for text entries, imgId for images,
	 * and yyId with yyLen for voice.
	 */
	class ContentEntity{
		public int type;
		public String text;
		public String imgId;
		public String yyId;
		public long yyLen;
	}

}
