/*
 * Shows the device's images in day-labelled sections and lets the user pick up to nine of them for
 * a post. A background thread loads the image list and posts message 111; the handler then renders
 * the first batch of up to 20, and each scroll event appends the next batch through loadMoreData.
 * The chosen paths live in checkImages and are also published through the static Variable fields.
 * The done button passes them back to PostNewEditActivity or PostedNewActivity, depending on the
 * "from" intent extra. Small 90x90 thumbnails are cached under an "ibg_zjtx" folder on external
 * storage and recorded in SelnotiaDb.
 */
package selnotia.fromzjtxpost.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selnotia.dbop.SelnotiaDb;
import selnotia.fromzjtxpost.FileInfo;
import selnotia.fromzjtxpost.MyGridView;
import selnotia.fromzjtxpost.MyScrollView;
import selnotia.fromzjtxpost.MyScrollView.OnScrollListener;
import selnotia.fromzjtxpost.Variable;
import selnotia.fromzjtxpost.adapter.AddPhotosNewAdapter;
import selnotia.fromzjtxpost.adapter.AddPhotosNewAdapter.PhotoView;
import selnotia.fromzjtxpost.util.SDCardNewImagesFile;
import selnotia.fromzjtxpost.util.ThumbnailUtils;
import selnotia.seldefen.R;
import selnotia.util.FileIO;
import selnotia.widget.MyAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddPhotosNewActivity extends Activity {
    private Context mContext;
	private LinearLayout layout;
	/**
	 * Full image list from the loader thread; stays null until that thread finishes and message
	 * 111 arrives.
	 */
	List<FileInfo> files;
	/**
	 * Images already rendered, kept in the order of files; its size is the paging cursor that
	 * loadMoreData resumes from.
	 */
	List<FileInfo> files2 ;
	private TextView textView;
	private LinearLayout layout2;
	private MyGridView gridView;
	private Button button;
	/**
	 * Current selection, with each path stored as both key and value, so a duplicate pick is
	 * absorbed; insertion order keeps the order the user picked. The UI caps it at 9 entries.
	 */
	private LinkedHashMap<String,String> checkImages;
	private TextView checkNum ;
	private MyScrollView myScrollView;
	
	private LinearLayout backLy;
	private Map<String,String> sendImages; 
	//如果需要延时可以用postDelayed(Runnable , long)
	private AddPhotosNewAdapter adapter;
	/**
	 * Day label ("M月d日") of the last section rendered; null until the first image is laid out.
	 * Together with gridView, adapter, button, textView and layout2 it marks the open section, so
	 * a new batch can keep filling it.
	 */
	private String timeChar = null;
	private RelativeLayout loadingRL;
	private SelnotiaDb db ;
	
	
	/**
	 * Created on the UI thread, so handleMessage runs there; the loader thread must only hand
	 * results over through this handler, because views are touched here.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The message's obj is not read; the files field was already assigned by the loader
			// thread before it sent the message.
			case 111:// 图片列表加载完成
				paizhao(files);
				loadingRL.setVisibility(View.GONE);
				iteratorData();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the screen, wires the back and done buttons, restores any earlier selection, and
	 * starts loading the image list off the UI thread; grid rendering waits for message 111.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        
		setContentView(R.layout.activity_add_photos);
		
		mContext = this;
		
		// Publishes this instance through a static field so other screens can reach it.
		Variable.addPhotosNewAdapter = AddPhotosNewActivity.this ;
		
			db = new SelnotiaDb(this);
		
		loadingRL = (RelativeLayout)findViewById(R.id.add_loading);
		loadingRL.setVisibility(View.VISIBLE);
		
		layout=(LinearLayout)findViewById(R.id.list_grid);
		
		myScrollView=(MyScrollView)findViewById(R.id.myscroll);
		// Each scroll callback asks for the next page; loadMoreData works out from files2 how far
		// it has got.
		myScrollView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScroll(MyScrollView v) {
				loadMoreData();
			}
		});
		backLy=(LinearLayout)findViewById(R.id.update_left);
		backLy.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
					// Leaving through the header button throws away the whole draft held in
					// Variable (selection, title, content, address, channel and pending images)
					// before closing.
					if(Variable.checkImages!=null){
						Variable.checkImages.clear();
						Variable.checkImages=null;
					}
					if(Variable.sendTile!=null){
						Variable.sendTile="";
						Variable.sendTile=null;
					}
					if(Variable.sendContent!=null){
						Variable.sendContent="";
						Variable.sendContent=null;
					}
					
					Variable.selectAddress.clear();
					Variable.selectPindao.clear();
					
					Variable.sendImages.clear();
					
					finish();
				
			}
		});
		
		// Resolved once here and captured by the done-button listener below.
		final String ibgDir = FileIO.getSelnotiaPath(this,"img_tmp");
		
		checkNum=(TextView)findViewById(R.id.update_btn);
		checkNum.setOnClickListener(new OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				// The selection is published before newUpdate runs, so the receiving screen can
				// read it from Variable.checkImages.
				Variable.checkImages = checkImages;
				Variable.addPhotosNewAdapter = AddPhotosNewActivity.this ;
				
				newUpdate(Variable.checkImages,ibgDir);
			}
		});
		
		// The fresh map is always empty at this point, so an existing Variable.checkImages is
		// always reused; the map is shared rather than copied, so earlier picks survive re-entry.
		checkImages=new LinkedHashMap<String, String>();
		if(checkImages.size()<=0){
			if(Variable.checkImages!=null){
				checkImages=Variable.checkImages;
			}
		}
		checkNum.setText("完成("+checkImages.size()+"/9)");
		
		// Scanning storage can be slow, so it runs here; files2 is created before the message is
		// sent, which iteratorData depends on.
		new Thread(){
			public void run() {
			SDCardNewImagesFile images=new SDCardNewImagesFile();
			files=images.getByListFile();
			files2=new ArrayList<FileInfo>();
			handler.sendMessage(handler.obtainMessage(111, files));
			};
		}.start();
		
	}
	/**
	 * File name of the pending camera shot; onActivityResult uses it to rebuild the output path.
	 */
	String rukouImg ;
	/**
	 * Called once the list is loaded; it acts only when no images were found. It then offers
	 * either taking a photo or cancelling, which returns to the calling screen.
	 */
	public void paizhao(List<FileInfo> files){
		if(files==null || files.size()<=0){
    		final MyAlertDialog dialog = MyAlertDialog.getInstance(this);
    		dialog.setTitle("图片选择操作").
    		setMessage("没有找到相机图片，请选择拍照 \n").
    		setBtnLisenter("拍照", 1, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					File fileDir = new File(Variable.IMAGE_DIR);
		        	if(!fileDir.exists() && !fileDir.isDirectory()){
		        		fileDir.mkdirs();
		        	}
		        	// A millisecond timestamp gives each capture its own name inside
		        	// Variable.IMAGE_DIR.
		        	rukouImg = String.valueOf(System.currentTimeMillis())+".jpg";
		            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		            intent.putExtra("orientation", 0);
		            
		            //此方法为设置输出路径方法
		            intent.putExtra(MediaStore.EXTRA_OUTPUT, 
		            		Uri.fromFile(new File(Variable.IMAGE_DIR + "/" + rukouImg))
		            		);
		            
		            // Request code 1 is the value onActivityResult checks for.
		            startActivityForResult(intent, 1);
				}
			}).
    		setBtnLisenter("取消", 4, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.cancel();
					// The "from" extra picks which of the two posting screens receives the result;
					// both get addImage followed by uploadingImages.
					if("postNewEditActivity".equals(getIntent().getStringExtra("from"))){
						PostNewEditActivity posted = Variable.postNewEditActvity;
						posted.addImage();
						posted.uploadingImages();
						finish();
						return;
					}
					PostedNewActivity pto = Variable.postedNewActivity;
					pto.addImage();
					pto.uploadingImages();
					finish();
				}
			});
    		dialog.show();
		}
	}
	
	/**
	 * Handles the camera result: when the capture succeeded and a file name was prepared, the shot
	 * is added to the selection if fewer than nine are already chosen. The counter is refreshed in
	 * either case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The image is taken from the file path set in EXTRA_OUTPUT, not from the returned intent,
		// so data may be null here.
		if(requestCode==1 && resultCode==RESULT_OK && rukouImg!=null){
			String path = Variable.IMAGE_DIR + "/" + rukouImg;
			if(checkImages.size()<9){
				checkImages.put(path, path);
			}
			Variable.checkImages = checkImages;
			checkNum.setText("完成("+checkImages.size()+"/9)");
		}
	}

	/**
	 * 添加图片
	 * 点击完成之后调动这个方法
	 * @param checkImages
	 * @param ibgDir
	 */
	public void newUpdate(final LinkedHashMap<String, String> checkImages,String ibgDir) {
		
			
			// With nothing chosen, the user gets a toast, the shared selection is reset to null
			// and the screen stays open.
			if(checkImages.size()<=0){
				Toast.makeText(this, "请选择图片再上传", Toast.LENGTH_SHORT).show();
				Variable.checkImages=null;
			}else{
				// Previous upload results are cleared before the target screen rebuilds its images
				// from Variable.checkImages.
				Variable.listJsonObjects.clear();
				Variable.checkImages=checkImages;
				// addImage runs before uploadingImages, so the upload sees the newly added images,
				// and finish() then returns to that screen.
				if("postNewEditActivity".equals(getIntent().getStringExtra("from"))){
		    		PostNewEditActivity posted = Variable.postNewEditActvity;
		    		posted.addImage();
					posted.uploadingImages();
					finish();
		    	}else{
		    		PostedNewActivity pto = Variable.postedNewActivity;
					pto.addImage();
					pto.uploadingImages();
					finish();
		    	}
			    
				
			}
		
	}

	/**
	 * Renders the first page, up to 20 images, from files. Images are grouped by consecutive runs
	 * of the same day label: a match extends the open section's adapter list, and a change
	 * inflates a new section. For example, with days 3月5日, 3月5日, 3月4日, the first two share a grid
	 * and the third starts a new one. Since only adjacent items are compared, the same day can
	 * appear twice if the list is not ordered by time.
	 */
	public void iteratorData() {
		String sdcardDir=Environment.getExternalStorageDirectory().getPath();
		if(files!=null&&files.size()>0){
			// The two branches differ only in their upper bound: 20 when there are at least 20
			// files, otherwise files.size().
			if(files.size()>=20){
				for (int i = 0; i < 20; i++) {

					// The label has no year, so images from the same month and day of different
					// years land in one section when they are adjacent.
					String timeChar2 = getTimeChar2(files.get(i).lastModified);
					
					files2.add(files.get(i));
					
					String tmp = db.getSDCardLoadingImage(files.get(i).name);
					File tmpFile = new File(Environment.getExternalStorageDirectory().getPath()+"/ibg_zjtx/"+files.get(i).name);
					
					// A thumbnail is regenerated when the database has no entry or an empty entry
					// for this name, or the cached file is missing.
					if (tmp == null || tmp.equals("") || !tmpFile.exists() ) {
						Options options = new Options();
						// Subsampling means the full-resolution photo is not decoded only to be
						// reduced to 90x90.
						options.inSampleSize = 10;
						Bitmap bitmap = BitmapFactory.decodeFile(files.get(i).path, options);
						if(bitmap!=null){
							Bitmap saveBitmap = ThumbnailUtils.extractThumbnail(bitmap, 90, 90);
							bitmap.recycle();
							if(bitmap!=null && bitmap.isRecycled()) 
							{  
								bitmap.recycle(); 
								bitmap = null;
							} 
							saveBitmap(files.get(i).name,files.get(i).path,saveBitmap);
							if(saveBitmap!=null && saveBitmap.isRecycled()) 
							{  
								saveBitmap.recycle();  
								saveBitmap = null;
							} 
						}
					}
					
					// The first image ever shown opens the first section; timeChar is never reset,
					// so later pages carry on from the last open section.
					if (timeChar == null) {
						ViewGridView viewGridView=new ViewGridView();
						List<FileInfo> ff=new ArrayList<FileInfo>();
						ff.add(files.get(i));
						
						timeChar = timeChar2;
						layout2=(LinearLayout)getLayoutInflater().
								inflate(R.layout.add_item_layout, null);
						textView=(TextView) layout2.findViewById(R.id.date);
						textView.setText(timeChar);
							
						gridView=(MyGridView)layout2.findViewById(R.id.grid);
						
						button=(Button) layout2.findViewById(R.id.btn_flag);
						button.setTag(gridView);
						buttonListener(button);
						viewGridView.infos=ff;
						viewGridView.button=button;
						adapter=new AddPhotosNewAdapter(this, ff);
						gridView.setTag(viewGridView);
						gridView.setAdapter(adapter);
						gridViewListener(gridView);
						layout.addView(layout2);

					} else {
						// Same day as the open section: the file is appended to that section's
						// list, and the adapter is given the list and refreshed.
						if (timeChar.equals(timeChar2)) {
							ViewGridView viewGridView=(ViewGridView)gridView.getTag();
							List<FileInfo> infos=viewGridView.infos;
							infos.add(files.get(i));
							viewGridView.infos=infos;
							gridView.setTag(viewGridView);
							adapter.setFileInfos(infos);
							adapter.notifyDataSetChanged();
	
						} else {
							// A new day closes the open section with a final refresh, then builds
							// a fresh header, grid, select-all button and adapter, and appends
							// them to layout.
							ViewGridView viewGridView = new ViewGridView();  
							
							adapter.notifyDataSetChanged();
							List<FileInfo> ff=new ArrayList<FileInfo>();
							ff.add(files.get(i));
							timeChar = timeChar2;
							layout2=(LinearLayout)getLayoutInflater().
									inflate(R.layout.add_item_layout, null);
							textView=(TextView) layout2.findViewById(R.id.date);
							textView.setText(timeChar);
						
							gridView=(MyGridView)layout2.findViewById(R.id.grid);
							
							button=(Button) layout2.findViewById(R.id.btn_flag);
							button.setTag(gridView);
							buttonListener(button);
							viewGridView.button= button;
							viewGridView.infos=ff;
							adapter=new AddPhotosNewAdapter(this, ff);
							gridView.setTag(viewGridView);
							gridView.setAdapter(adapter);
							gridViewListener(gridView);
							layout.addView(layout2);
						}
					}
				}
			} else {// 小于20张图
				// Same per-image steps as above, for lists shorter than 20.
				for (int i = 0; i < files.size(); i++) {
					String timeChar2 = getTimeChar2(files.get(i).lastModified);

					files2.add(files.get(i));
					
					
					String tmp = db.getSDCardLoadingImage(files.get(i).name);
					
					File tmpFile = new File(Environment.getExternalStorageDirectory().getPath()+"/ibg_zjtx/"+files.get(i).name);
					
					if (tmp == null || tmp.equals("") || !tmpFile.exists() ) {
						Options options = new Options();
						options.inSampleSize = 10;
						Bitmap bitmap = BitmapFactory.decodeFile(files.get(i).path, options);
						if(bitmap!=null){
							Bitmap saveBitmap = ThumbnailUtils.extractThumbnail(bitmap, 90, 90);
							bitmap.recycle();
							if(bitmap!=null && bitmap.isRecycled()) 
							{  
								bitmap.recycle(); 
								bitmap = null;
							} 
							saveBitmap(files.get(i).name,files.get(i).path,saveBitmap);
							if(saveBitmap!=null && saveBitmap.isRecycled()) 
							{  
								saveBitmap.recycle();  
								saveBitmap = null;
							} 
						}
					}
					
					
					if (timeChar == null) {
						ViewGridView viewGridView=new ViewGridView();
						List<FileInfo> ff=new ArrayList<FileInfo>();
						ff.add(files.get(i));
						timeChar = timeChar2;
						layout2=(LinearLayout)getLayoutInflater().
								inflate(R.layout.add_item_layout, null);
						textView=(TextView) layout2.findViewById(R.id.date);
						textView.setText(timeChar);
							
						gridView=(MyGridView)layout2.findViewById(R.id.grid);
						
						button=(Button) layout2.findViewById(R.id.btn_flag);
						button.setTag(gridView);
						buttonListener(button);
						viewGridView.infos=ff;
						viewGridView.button=button;
						adapter=new AddPhotosNewAdapter(this, ff);
						gridView.setTag(viewGridView);
						gridView.setAdapter(adapter);
						gridViewListener(gridView);
						layout.addView(layout2);

					} else {
						if (timeChar.equals(timeChar2)) {
							ViewGridView viewGridView=(ViewGridView)gridView.getTag();
							List<FileInfo> infos=viewGridView.infos;
							infos.add(files.get(i));
							viewGridView.infos=infos;
							gridView.setTag(viewGridView);
							adapter.setFileInfos(infos);
							adapter.notifyDataSetChanged();
						
						
						} else {
							ViewGridView viewGridView = new ViewGridView();  
							
							adapter.notifyDataSetChanged();
							List<FileInfo> ff=new ArrayList<FileInfo>();
							ff.add(files.get(i));
							timeChar = timeChar2;
							layout2=(LinearLayout)getLayoutInflater().
									inflate(R.layout.add_item_layout, null);
							textView=(TextView) layout2.findViewById(R.id.date);
							textView.setText(timeChar);
						
							gridView=(MyGridView)layout2.findViewById(R.id.grid);
							
							button=(Button) layout2.findViewById(R.id.btn_flag);
							button.setTag(gridView);
							buttonListener(button);
							viewGridView.button= button;
							viewGridView.infos=ff;
							adapter=new AddPhotosNewAdapter(this, ff);
							gridView.setTag(viewGridView);
							gridView.setAdapter(adapter);
							gridViewListener(gridView);
							layout.addView(layout2);
							
							
						}
					}

				}
			}
		}
	}
	
	/**
	 * Toggles select-all for one section. The button's tag is its grid, and the grid's tag is the
	 * ViewGridView holding the section's files and the button. The label is flipped before the cap
	 * is checked, so with nine already chosen the label changes but nothing is added.
	 */
	public void buttonListener(final Button button){
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MyGridView grid=(MyGridView)button.getTag();
				ViewGridView viewGridView=(ViewGridView)grid.getTag();
				boolean flag;
				List<FileInfo> fileInfos=viewGridView.infos;
				// The current label decides the direction: "全选" means the tap selects, anything
				// else deselects.
				flag=button.getText().toString().equals("全选");
				if (flag) {
					button.setText("全不选");
					button.setTextColor(getResources().getColor(R.drawable.white));
					button.setBackgroundDrawable(getResources().
							getDrawable(R.drawable.sure2_ico2));
				} else{
					button.setText("全选");
					button.setTextColor(getResources().getColor(R.drawable.black));
					button.setBackgroundDrawable(getResources().
							getDrawable(R.drawable.sure_ico));
				}
				// Stops adding once nine are chosen, so a large section may be only partly
				// selected.
				if(checkImages.size()<9 && flag){
					for (int i = 0; i <grid.getChildCount(); i++) {
						if(checkImages.size()<9){
							// Walks the grid's child views and indexes fileInfos by the same i,
							// which relies on child i showing file i.
							RelativeLayout linearLayout=(RelativeLayout)grid.getChildAt(i);
							PhotoView itemView=(PhotoView)linearLayout.getTag();
							itemView.button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_12));
							checkImages.put(fileInfos.get(i).path, fileInfos.get(i).path); 
							itemView.flag=flag;
							linearLayout.setTag(itemView);
							checkNum.setText("完成("+checkImages.size()+"/9)");
						}
					}
				}else if(!flag){
					// Deselection also drops each path from Variable.sendImages so it is not sent
					// later.
					for (int i = 0; i <grid.getChildCount(); i++) {
						RelativeLayout linearLayout=(RelativeLayout)grid.getChildAt(i);
						PhotoView itemView=(PhotoView)linearLayout.getTag();
						checkImages.remove(fileInfos.get(i).path);
						Variable.sendImages.remove(fileInfos.get(i).path);
						itemView.button.setBackgroundDrawable(getResources().getDrawable(R.drawable.ico_11));
						itemView.flag=flag;
						linearLayout.setTag(itemView);
						checkNum.setText("完成("+checkImages.size()+"/9)");
					}
				}
				
			}
		});
	}
	
	/**
	 * Toggles one image on tap. PhotoView.flag records whether that cell is selected, and the tick
	 * icon and counter follow it.
	 */
	public void gridViewListener(final MyGridView gridView){
		// A transparent selector hides the default highlight, since the tick icon shows the state.
		gridView.setSelector(new ColorDrawable(0));
        gridView.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				 
				 ViewGridView viewGridView=(ViewGridView)gridView.getTag();
				 List<FileInfo> fileInfos=viewGridView.infos;
				 	 
				 PhotoView itemView=(PhotoView)view.getTag();
				 // Selecting is refused once nine are chosen; the early return skips the flag flip
				 // so the cell stays unselected.
				 if(!itemView.flag){
					 if(checkImages.size()<9){
						 itemView.button.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top2));
						 
						 String checkPath = fileInfos.get(position).path; 
						 checkImages.put(checkPath, checkPath);
						 checkNum.setText("完成("+checkImages.size()+"/9)");
					 }else{
						 Toast.makeText(AddPhotosNewActivity.this, "选择已达到最大数量...", Toast.LENGTH_SHORT).show();
						 return;
					 }
				 }else{
					 checkImages.remove(fileInfos.get(position).path);
					 Variable.sendImages.remove(fileInfos.get(position).path);
					 itemView.button.setBackgroundDrawable(getResources().getDrawable(R.drawable.photos_right_top1));
					 checkNum.setText("完成("+checkImages.size()+"/9)");
				 }
				 // Once the whole selection is empty, this section's select-all button goes back
				 // to its select state.
				 if(checkImages.size()<=0){
					 viewGridView.button.setText("全选");
					 viewGridView.button.setBackgroundDrawable(getResources().
								getDrawable(R.drawable.sure_ico));
				 }
				 // The flag is flipped only after the map was updated, so it ends up matching
				 // whether the path is in checkImages.
				 itemView.flag=!itemView.flag;
				 view.setTag(itemView);
				 
			}
		});
	}
	
	/**
	 * Start index of the page being loaded, read again from files2 on each call.
	 */
	int count=0;
	/**
	 * Appends the next page using the same grouping and thumbnail steps as iteratorData,
	 * continuing the open section. Example with 45 files: after the first 20, one scroll loads
	 * indexes 20–39 (40 < 45), the next loads 40–44, and later scrolls do nothing because count
	 * equals files.size().
	 */
	public void loadMoreData(){
		String sdcardDir=Environment.getExternalStorageDirectory().getPath();
		count=files2.size();
		// The strict "<" means that when exactly 20 remain (count + 20 == files.size()), they are
		// loaded by the tail branch instead.
		if ((count+20)<files.size()) {
		for ( int i = count; i < count+20; i++) {
			String timeChar2 = getTimeChar2(files.get(i).lastModified);
			files2.add(files.get(i));
			
			String tmp = db.getSDCardLoadingImage(files.get(i).name);
			File tmpFile = new File(Environment.getExternalStorageDirectory().getPath()+"/ibg_zjtx/"+files.get(i).name);
			
			if (tmp == null || tmp.equals("") || !tmpFile.exists()  ) {
				Options options = new Options();
				options.inSampleSize = 10;
				Bitmap bitmap = BitmapFactory.decodeFile(files.get(i).path, options);
				if(bitmap!=null){
					Bitmap saveBitmap = ThumbnailUtils.extractThumbnail(bitmap, 90, 90);
					if(bitmap!=null && bitmap.isRecycled()) 
					{  
						bitmap.recycle(); 
						bitmap = null;
					} 
					saveBitmap(files.get(i).name,files.get(i).path,saveBitmap);
					if(saveBitmap!=null && saveBitmap.isRecycled()) 
					{  
						saveBitmap.recycle();  
						saveBitmap = null;
					} 
				}
			}
			
			if (timeChar == null) {
				ViewGridView viewGridView=new ViewGridView();
				List<FileInfo> ff=new ArrayList<FileInfo>();
				ff.add(files.get(i));
				
				timeChar = timeChar2;
				layout2=(LinearLayout)getLayoutInflater().
						inflate(R.layout.add_item_layout, null);
				textView=(TextView) layout2.findViewById(R.id.date);
				textView.setText(timeChar);
					
				gridView=(MyGridView)layout2.findViewById(R.id.grid);
				gridViewListener(gridView);
				
				button=(Button) layout2.findViewById(R.id.btn_flag);
				button.setTag(gridView);
				buttonListener(button);
				viewGridView.infos=ff;
				viewGridView.button=button;
				gridView.setTag(viewGridView);
				adapter=new AddPhotosNewAdapter(this, ff);
				
				layout.addView(layout2);

			} else {
				if (timeChar.equals(timeChar2)) {
					ViewGridView viewGridView=(ViewGridView)gridView.getTag();
					List<FileInfo> infos=viewGridView.infos;
					infos.add(files.get(i));
					viewGridView.infos=infos;
					gridView.setTag(viewGridView);
					adapter.setFileInfos(infos);
					adapter.notifyDataSetChanged();

				} else {
					adapter.notifyDataSetChanged();
					ViewGridView viewGridView=new ViewGridView();
					List<FileInfo> ff=new ArrayList<FileInfo>();
					ff.add(files.get(i));
					timeChar = timeChar2;
					layout2=(LinearLayout)getLayoutInflater().
							inflate(R.layout.add_item_layout, null);
					textView=(TextView) layout2.findViewById(R.id.date);
					textView.setText(timeChar);
						
					gridView=(MyGridView)layout2.findViewById(R.id.grid);
					gridViewListener(gridView);
					
					button=(Button) layout2.findViewById(R.id.btn_flag);
					button.setTag(gridView);
					buttonListener(button);
					viewGridView.button= button;
					viewGridView.infos=ff;
					adapter=new AddPhotosNewAdapter(this, ff);
					gridView.setTag(viewGridView);
					gridView.setAdapter(adapter);
					
					layout.addView(layout2);
				}
			}

		}
		}else{
			// Loads whatever remains after the last full page.
			for (int i = count; i < files.size(); i++) {
				String timeChar2 = getTimeChar2(files.get(i).lastModified);

				files2.add(files.get(i));
				
				
				if (timeChar == null) {
					ViewGridView viewGridView=new ViewGridView();
					List<FileInfo> ff=new ArrayList<FileInfo>();
					ff.add(files.get(i));
					timeChar = timeChar2;
					layout2=(LinearLayout)getLayoutInflater().
							inflate(R.layout.add_item_layout, null);
					textView=(TextView) layout2.findViewById(R.id.date);
					textView.setText(timeChar);
						
					gridView=(MyGridView)layout2.findViewById(R.id.grid);
					
					button=(Button) layout2.findViewById(R.id.btn_flag);
					button.setTag(gridView);
					buttonListener(button);
					viewGridView.infos=ff;
					viewGridView.button=button;
					gridView.setTag(viewGridView);
					adapter=new AddPhotosNewAdapter(this, ff);
					gridViewListener(gridView);
					layout.addView(layout2);

				} else {
					if (timeChar.equals(timeChar2)) {
						ViewGridView viewGridView=(ViewGridView)gridView.getTag();
						List<FileInfo> infos=viewGridView.infos;
						infos.add(files.get(i));
						viewGridView.infos=infos;
						gridView.setTag(viewGridView);
						textView.setText(timeChar);
						adapter.setFileInfos(infos);
						adapter.notifyDataSetChanged();
	
					} else {
						adapter.notifyDataSetChanged();
						ViewGridView viewGridView = new ViewGridView();  
						List<FileInfo> ff=new ArrayList<FileInfo>();
						ff.add(files.get(i));
						timeChar = timeChar2;
						layout2=(LinearLayout)getLayoutInflater().
								inflate(R.layout.add_item_layout, null);
						textView=(TextView) layout2.findViewById(R.id.date);
						textView.setText(timeChar);
						
						gridView=(MyGridView)layout2.findViewById(R.id.grid);
						
						button=(Button) layout2.findViewById(R.id.btn_flag);
						button.setTag(gridView);
						buttonListener(button);
						viewGridView.infos=ff;
						viewGridView.button=button;
						adapter=new AddPhotosNewAdapter(this, ff);
						gridView.setTag(viewGridView);
						gridView.setAdapter(adapter);
						gridViewListener(gridView);
						layout.addView(layout2);
					}
				}

			}
		
		}

	}
	
	/**
	 * Writes the thumbnail as a PNG named after the source file into the "ibg_zjtx" folder, then
	 * records it in the database. I/O errors are printed and swallowed, so the caller does not
	 * learn that the save failed.
	 */
	public void saveBitmap(String fileName , String filePath , Bitmap b){  
		Log.e("AddPhotosAdapter","保存图片"+b);
        File f =null;  
        String path = Environment.getExternalStorageDirectory().getPath()+"/ibg_zjtx";  
        File file = new File(path);  
          
        if(!file.exists()){  
            // mkdir creates only this last folder level, under the external storage root.
            boolean f2 = file.mkdir();  
            Log.e("创建目录：",""+f2);  
        }  
          
        try {  
            f = new File(path + "/", fileName);  
            FileOutputStream fos = new FileOutputStream(f);  
            // PNG is lossless, so the quality value 90 has no effect on the output.
            b.compress(Bitmap.CompressFormat.PNG, 90, fos);  
            fos.flush();  
            fos.close();
             
            Log.i("AddPhotosAdapter", "已经保存");  
            
			String tmp = db.getSDCardLoadingImage(fileName);
			// Only a missing record is inserted; an existing record, even an empty one, is left as
			// it is, so a rewritten file keeps its old entry.
			if (tmp == null ) {
				Log.e("成功吗？？？？",db.saveSDCard( fileName,filePath ,f.getPath()  ) ? "成功":"失败");
			}
			 
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }  
	
	/**
	 * Parses a "yyyy年MM月dd日" date to epoch milliseconds in the default time zone; if parsing fails
	 * it returns 0.
	 */
	public long getByDateTime(String date){

		long time=0;
	
		SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日");
	
		try {
			Date d = format.parse(date);
			time=d.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time;
	}
	
	public String getTimeChar(long time){
		SimpleDateFormat format=new SimpleDateFormat("yyyy年MM月dd日");
		String date=format.format(new Date(time));
		return date;
	}
	/**
	 * Day label used for grouping, in the default time zone: 5 March becomes "3月5日", with no
	 * padding and no year.
	 */
	public String getTimeChar2(long time){
		SimpleDateFormat format=new SimpleDateFormat("M月d日");
		String date=format.format(new Date(time));
		return date;
	}
	
	/**
	 * Per-section record stored as the grid's tag, holding the section's file list and its
	 * select-all button.
	 */
	class  ViewGridView{
		public List<FileInfo> infos;
	    public Button button;
	}
	
	 /**
	  * The back key clears the shared selection, title, content and pending images, then closes,
	  * like the header back button.
	  */
	 @Override  
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
		    if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
		    	if(Variable.checkImages!=null){
					Variable.checkImages.clear();
					Variable.checkImages=null;
				}
				if(Variable.sendTile!=null){
					Variable.sendTile="";
					Variable.sendTile=null;
				}
				if(Variable.sendContent!=null){
					Variable.sendContent="";
					Variable.sendContent=null;
				}
				
				Variable.sendImages.clear();
				
				finish();
		    }
	        return super.onKeyDown(keyCode, event);  
	 } 
	/**
	 * Only the most recent section's adapter is held in this field, so its bitmap is the one
	 * recycled here.
	 */
	@Override
	protected void onDestroy() {
		if(adapter!=null){
			if(adapter.bitmap!=null)
				adapter.bitmap.recycle();
			adapter.bitmap = null;
		}
		finish();
		super.onDestroy();
	}
}
