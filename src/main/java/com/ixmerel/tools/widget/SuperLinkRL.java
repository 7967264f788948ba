/*
 * Builds a super-link view inside a caller-supplied RelativeLayout. requestLink POSTs app_kind to
 * a URL, parses the JSON reply with Gson into SuperLinkApi, and adds views according to the
 * returned preview type. An img preview adds an ImageView sized from the returned width and
 * height, and loads the picture through BitmapUtils from the API set by setStartClass; when the
 * next view is html, tapping the image starts the class given to setStartClass with post_id, title
 * and load_url. An html preview inflates a host layout holding a SuperLinkWebView, and a false ret
 * shows the request URL as clickable blue text. setStartClass's fields are read when the reply is
 * handled or the image is tapped, not when requestLink is called.
 */
package com.ixmerel.tools.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ixmerel.tools.bitmap.BitmapUtils;
import com.ixmerel.tools.bitmap.callback.BitmapLoadCallBack;
import com.ixmerel.tools.bitmap.callback.BitmapLoadFrom;
import com.ixmerel.tools.bitmap.config.BitmapDisplayConfig;
import com.ixmerel.tools.entity.LinkImgApi;
import com.ixmerel.tools.entity.api.SuperLinkApi;
import com.ixmerel.tools.exception.WHttpException;
import com.ixmerel.tools.http.ResponseInfo;
import com.ixmerel.tools.http.WHttpUtils;
import com.ixmerel.tools.http.WRequestParams;
import com.ixmerel.tools.http.callback.RequestCallBack;
import com.ixmerel.tools.http.client.WHttpRequest;
import com.ixmerel.tools.utils.LogUtils;
import com.ixmerel.tools.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 超链显示布局
 * 调用 requestLink 方法获取超链显示
 * 显示后会按照服务器返回的类型（img 或 html）显示对应的效果
 * 当为 img 类型且下一步为 html 时，点击图片会启动传来的 class Activity.
 *
 */
public class SuperLinkRL extends RelativeLayout{

    /**
     * Context used for screen width, bitmap loading, resource lookup and starting activities; each
     * constructor assigns it.
     */
    private Context mContext;
    //超链显示的 web view
    public static List<WebView> wvList = new ArrayList<WebView>();
    /**
     * Target activity, post id and image API base from setStartClass; each stays null until that
     * method is called.
     */
    private Class<?> cls;
    private String post_id;
    private String imgUrlApi;
    public SuperLinkRL(Context context) {
        // Delegates to the two-argument constructor, which already assigns mContext.
        this(context, null);
        mContext = context;
    }

    public SuperLinkRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SuperLinkRL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * 当超链按照 img 显示后，点击该超链会启动传来的 Activity
     * @param cls
     * @param post_id
     * @param imgUrlApi 图片预览的loadImgApi
     */
    public void setStartClass(Class<?> cls,String post_id,String imgUrlApi){
        // These values are only read later, inside the response callback and the click listener,
        // so they need to be set before the reply arrives or the image is tapped.
        this.cls = cls;
        this.post_id = post_id;
        this.imgUrlApi = imgUrlApi;
    }


    /**
     * 请求超链信息，并按返回结果将超链显示到 rl 中
     * @param app_kind 请求参数 app_kind 的值
     * @param superLinK 请求超链的 URL
     * @param rl 显示超链的布局
     */
    public void requestLink(String app_kind , final String superLinK , final  RelativeLayout rl){
        // A new WHttpUtils is made per call; the request is asynchronous, and the callback adds
        // views to rl rather than to this layout.
        WHttpUtils httpUtils = new WHttpUtils();
        WRequestParams params = new WRequestParams();
        params.addBodyParameter("app_kind" , app_kind  ,"csret","json");
        httpUtils.send(WHttpRequest.WHttpMethod.POST, superLinK, params, new RequestCallBack<String>() {
            // Receives the response body as a string; each early return below leaves rl unchanged.
            @SuppressLint("JavascriptInterface")
			@Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                //debug
                LogUtils.e("request link:" + responseInfo.result);
                //返回将 json转实体
                Gson gson = new Gson();
                SuperLinkApi api;
                try {
                    api = gson.fromJson(responseInfo.result,SuperLinkApi.class);
                } catch (JsonParseException e) {
                    // A malformed body is logged and no view is added.
                    LogUtils.e("request super link parse error :" + e.getMessage(), e);
                    return;
                }
                // A null result, for example from an empty body, also stops here.
                if(api == null){
                    LogUtils.e("request super link error : empty response");
                    return;
                }
                //如果返回为true 才进行显示
                if(api.isRet()){
                	//预览
                    if(api.getPreview().equals("img")){
                        // prevalue is itself a JSON string, so it is parsed a second time into
                        // LinkImgApi.
                        LinkImgApi imgApi = gson.fromJson(api.getPrevalue(),LinkImgApi.class);
                        // An image id that is null or "0" means there is no picture, so a short
                        // toast is shown instead of a view.
                        if(imgApi.getImg_id()!=null&&!imgApi.getImg_id().equals("0")){
                            ImageView iv = new ImageView(rl.getContext());
                            rl.addView(iv);
                            
                            int w = imgApi.getW();  //获取宽
                            int h = imgApi.getH();  //获取高
                            
                            // Height follows the reported aspect ratio scaled to the screen width:
                            // w=500 and h=250 on a 1080 px screen give ratio 0.5, height 540 and a
                            // layout of 1055 by 540. A zero width or height falls back to full
                            // width with wrap-content height.
                            if(w!=0&&h!=0){	
	                           float wh1 = (float)h/(float)w; //计算比
	                           int screen_width =ScreenUtil.getScreenWidth(mContext);  //获取屏幕宽
	                           int height =(int)(screen_width*wh1);   //计算得出控件高
	                           iv.setLayoutParams(new RelativeLayout.LayoutParams(screen_width - 25, height)); //设置控件大小
	                           // Placeholder background until the bitmap arrives; the callback
	                           // below resets it to transparent.
	                           iv.setBackgroundColor(-8552057);
                            }else{
                            	iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            	iv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                            }
                            
                            BitmapLoadCallBack callBack = new BitmapLoadCallBack() {
                                @Override
                                public void onLoadCompleted(View container, String uri, Bitmap bitmap, BitmapDisplayConfig displayConfig, BitmapLoadFrom from) {
                                    // Clears the placeholder colour before delegating to the
                                    // default completion handling.
                                    container.setBackgroundColor(Color.TRANSPARENT);
                                    super.onLoadCompleted(container, uri, bitmap, displayConfig, from);
                                }
                            };
                            // Without an image API from setStartClass, the view keeps its size and
                            // click handling but gets no image.
                            if(imgUrlApi!=null){
	                            // The query is joined with "?" or "&" depending on whether the
	                            // base already has one: "api/img" becomes
	                            // "api/img?id=7&w=500&h=600", and "api/img?k=1" becomes
	                            // "api/img?k=1&id=7&w=500&h=600".
	                            int index = imgUrlApi.indexOf("?");
	                            String prifx = "&";
	                            if(index == -1)
	                                prifx = "?";
	                            String imgUrl = imgUrlApi+prifx+"id="+imgApi.getImg_id()+"&w=500&h=600";
	                            LogUtils.e("imgUrl:"+imgUrl);
								BitmapUtils bitmapUtils = new BitmapUtils(mContext);
	                            bitmapUtils.display(iv, imgUrl, callBack);
                            }else{
                            	LogUtils.e("imgUrlApi is null , please check setStartClass()");
                            }

                            //获取yourLink信息
                            if(api.getNextview().equals("html")){try {
                                JSONObject nextValueJson = new JSONObject(api.getNextvalue());
                                final String url = nextValueJson.getString("url");
                                
                                final String title_name = api.getLink_name();
                                iv.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        //当启动跳转的内容不为空时，进行
                                        if(cls!=null&&post_id!=null){
                                            Intent intent = new Intent();
                                            intent.setClass(mContext,cls);//设置跳转类
                                            Bundle b = new Bundle();  //用于传参
                                            b.putString("post_id",post_id);
                                            // Concatenating with an empty string turns a null link
                                            // name into the text "null".
                                            b.putString("title",""+ title_name);
                                            b.putString("load_url",url);
                                            // All extras travel inside one Bundle under the key
                                            // "data".
                                            intent.putExtra("data",b);
                                            mContext.startActivity(intent);
                                        }else{
                                            LogUtils.e("should call setStartClass() first !");
                                        }
                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }}
                        }else{
                            Toast.makeText(rl.getContext(),"超链 图片无法获取",Toast.LENGTH_SHORT).show();
                        }
                    } else if(api.getPreview().equals("html")){
                        //如果预览界面是 html 的话 进行webView 显示。
                        try {
                        	LogUtils.e("---"+api.getPrevalue());
                            JSONObject prevalueJson = new JSONObject(api.getPrevalue());
                            final String prevalueUrl = prevalueJson.getString("url");
                            LogUtils.e(prevalueUrl+"url:--");
                            // Layout and id are resolved by name in the host app's package, so
                            // that package must define a layout w_super_link_web_view_item
                            // containing a RelativeLayout with id cw_rl.
                            View view = LayoutInflater.from(rl.getContext()).inflate(getResources().getIdentifier("w_super_link_web_view_item","layout",mContext.getPackageName()),null);
                            RelativeLayout cw_rl = (RelativeLayout) view.findViewById(getResources().getIdentifier("cw_rl", "id", mContext.getPackageName()));
                            SuperLinkWebView wv = new SuperLinkWebView(cw_rl.getContext());
                            cw_rl.addView(wv);
                            wvList.add(wv);
                            rl.addView(view);
                            // Resets the row to white on release or cancel; returning false leaves
                            // the touch for other handlers.
                            view.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if(event.getAction()==MotionEvent.ACTION_DOWN){

                                    }else if (event.getAction()==MotionEvent.ACTION_UP){
                                        //设置一开始背景颜色
                                        v.setBackgroundColor(Color.parseColor("#ffffff"));
                                    }else if(event.getAction()==MotionEvent.ACTION_CANCEL){
                                        v.setBackgroundColor(Color.parseColor("#ffffff"));
                                    }
                                    return false;
                                }
                            });
                            // Loading starts only after the web view has been attached to rl.
                            wv.loadUrl(prevalueUrl);
                        } catch (JSONException e) {
                            LogUtils.e(e.getMessage(), e);
                        }
                    }

                    if(api.getNextview().equals("html")){try{
                        //字符串不为空的情况下 才进行解析
                        if(!TextUtils.isEmpty(api.getNextvalue())){
                            JSONObject nextValueJson = new JSONObject(api.getNextvalue());
                        }
                    } catch (JSONException e) {
                        LogUtils.e(e.getMessage(), e);
                    }}
                    
                }else {
                	//返回失败时直接显示超链文字
                	//申明一个TextView
	                TextView tv =  new TextView(mContext);
	                // Fallback when ret is false: the request URL itself is shown, and tapping it
	                // sends an ACTION_VIEW intent for that URL.
	                tv.setText(superLinK);
	                tv.setTextColor(Color.BLUE);
	                rl.addView(tv);
	                //点击单击后调用系统跳转其他链接
	                tv.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                        Intent intent =new Intent();
		                    intent.setAction(Intent.ACTION_VIEW);
		                    Uri content_url = Uri.parse(superLinK);
		                    intent.setData(content_url);
		                    mContext.startActivity(intent);
	                    }
	                });
                }
            }
            
            /**
             * 返回错误的情况下状态
             */
            @Override
            public void onFailure(WHttpException error, String msg) {
                // A network failure is only logged, and nothing is added to rl.
                LogUtils.e("request super link error :" + msg);
            }
        });
    }
    
    
}
