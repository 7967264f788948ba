package selnotia.fromzjtxpost.activity;

/**
 * The post screen with photos that the theme screen's title button (发帖) opens: the posting
 * screen PostedNewActivity (title, text, photos uploaded with comm_up_img_url).
 */
public class UploadingPhotosActivity extends PostedNewActivity {
}
