/*
 * Keeps every value as a string in one private SharedPreferences file through a process-wide
 * singleton, with all reads and writes going through putIn and getOut. init must supply a Context
 * before the first getInstance call, because the preferences are loaded only when the instance is
 * created. Keys come in three kinds: plain constants for device-wide values, constants prefixed
 * with the stored udid for per-user values, and constants prefixed with the stored app kind.
 * Changing the udid or the app kind therefore switches the prefixed getters to a different set of
 * entries.
 */
package com.eltevio.seldefen.util.sp;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixmerel.tools.utils.LogUtils;

public class SharedPrefUtils {

    /**
     * Name of the preferences file; changing it makes every previously stored value unreachable.
     */
    private static final String SP_NAME = "s_oc_sp";
    /**
     * The udid itself is stored under a plain key because most per-user keys are built from its
     * value.
     */
    private static final String S_UDID = "s_udid";
    private static final String S_ID = "s_id";
    private static final String SAFE_MD5 = "safe_md5";
    private static final String S_IBG_KIND = "s_ibg_kind";
    private static final String S_IBG_VER = "s_ibg_ver";
    private static final String S_NET_STATUS = "s_net_status";
    private static final String USER_IMG_ID = "user_img_id";
    private static final String PHONE_NUM = "phone_num";
    private static final String USER_NAME = "user_name";
    private static final String PWD = "user_pwd";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ADDRESS = "address";
    private static final String TIPS_VER = "tips_ver";
    private static final String DNS_URL = "dns_url";
    private static final String TEMP_UDID = "temp_udid";
    private static final String T_UDID = "t_udid";
    private static final String NF_CNT = "nf_cnt";
    private static final String GF_CNT = "gf_cnt";
    private static final String UF_CNT = "uf_cnt";
    private static final String NF_NEW = "nf_new";
    private static final String GF_NEW = "gf_new";
    private static final String UMSG_NEW = "umsg_new";
    private static final String CIRCLE_CNT = "circle_cnt";
    private static final String FREQ_CNT = "freq_cnt";
    private static final String CREQ_CNT = "creq_cnt";
    private static final String FEED_CNT = "feed_cnt";
    private static final String PD_NEW = "pd_new";
    private static final String NEW_APP_VER = "new_app_ver";
    private static final String IS_OPEN_LIFE = "is_open_life";
    private static final String IS_HAS_BRIDGE = "is_has_bridge";
    private static final String IS_OPEN_CODE = "is_open_code";
    /**
     * Set by init and read only when getInstance creates the instance.
     */
    private static Context mContext;
    /**
     * Stays null if the instance was created before a Context was available; every later putIn or
     * getOut then throws a NullPointerException.
     */
    private static SharedPreferences sp = null;
    private static SharedPrefUtils instance = null;

    /**
     * If the instance already exists, this only replaces mContext; sp is not reloaded.
     */
    public static void init(Context context) {
        mContext = context;
        getInstance();
    }

    /**
     * Checks for null again inside the lock so two threads racing here create only one instance.
     */
    public static SharedPrefUtils getInstance() {
        if (instance == null) {
            synchronized (SharedPrefUtils.class) {
                if (instance == null) {
                    instance = new SharedPrefUtils();
                    try {
                        // MODE_PRIVATE limits the file to this application.
                        sp = mContext.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                    } catch (NullPointerException e) {
                        LogUtils.e(e.getMessage() + "Context", e);
                    }
                }
            }
        }
        return instance;
    }

    public void putSUDID(String udid) {
        putIn(S_UDID, udid);
    }

    /**
     * Returns null when no udid has been stored, because getOut defaults to null.
     */
    public String getsUdid() {
        if (TextUtils.isEmpty(getOut(S_UDID))) {

        }
        return getOut(S_UDID);
    }

    public void putTempUDID(String temp_udid) {
        putIn(T_UDID, temp_udid);
    }

    public String getTempUdid() {
        return getOut(T_UDID);
    }

    /**
     * The key is the udid followed by "s_id"; for example, udid "abc" gives "abcs_id". With no
     * udid stored, Java string concatenation gives "nulls_id".
     */
    public void putSId(String s_ID) {
        putIn(getsUdid() + S_ID, s_ID);
    }

    /**
     * After putSUDID changes the udid, a session id stored under the previous udid is no longer
     * found.
     */
    public String getsId() {
        return getOut(getsUdid() + S_ID);
    }

    /**
     * Scoped to the udid like the session id. getsUdid and getSafeMd5 are read together when a new
     * session is requested.
     */
    public void putSafeMd5(String safe_md5) {
        putIn(getsUdid() + SAFE_MD5, safe_md5);
    }

    public String getSafeMd5() {
        return getOut(getsUdid() + SAFE_MD5);
    }

    /**
     * The app kind is stored under a plain key because its value is the prefix for the
     * IS_OPEN_LIFE, IS_HAS_BRIDGE and IS_OPEN_CODE entries.
     */
    public void putAppKind(String app_kind) {
        putIn(S_IBG_KIND, app_kind);
    }

    public String getsIbgKind() {
        return getOut(S_IBG_KIND);
    }

    public void putAppVer(String app_ver) {
        putIn(S_IBG_VER, app_ver);
    }

    public String getsIbgVer() {
        return getOut(S_IBG_VER);
    }

    public void putNetStatus(String s_net_status) {
        putIn(S_NET_STATUS, s_net_status);
    }

    public String getsNetStatus() {
        return getOut(S_NET_STATUS);
    }

    public void putUsrImgId(String img_id) {
        putIn(getsUdid() + USER_IMG_ID, img_id);
    }

    public String getUserImgId() {
        return getOut(getsUdid() + USER_IMG_ID);
    }

    public void putPhoneNum(String phoneNum) {
        putIn(getsUdid() + PHONE_NUM, phoneNum);
    }

    public String getPhoneNum() {
        return getOut(getsUdid() + PHONE_NUM);
    }

    public void putUserName(String userName) {
        putIn(getsUdid() + USER_NAME, userName);
    }

    public String getUserName() {
        return getOut(getsUdid() + USER_NAME);
    }

    public void putPwd(String pwd) {
        putIn(getsUdid() + PWD, pwd);
    }

    public String getPwd() {
        return getOut(getsUdid() + PWD);
    }

    /**
     * Location entries are not prefixed, so they are shared across all udids.
     */
    public void putLatitude(String Latitude) {
        putIn(LATITUDE, Latitude);
    }

    public String getLatitude() {
        return getOut(LATITUDE);
    }

    public void putLongitude(String Longitude) {
        putIn(LONGITUDE, Longitude);
    }

    public String getLongitude() {
        return getOut(LONGITUDE);
    }

    public void putAddress(String address) {
        putIn(ADDRESS, address);
    }

    public String getAddress() {
        return getOut(ADDRESS);
    }

    public void putTipsVer(String tips_ver) {
        putIn(TIPS_VER, tips_ver);
    }

    public String getTipsVer() {
        return getOut(TIPS_VER);
    }

    /**
     * Device-wide like the location entries.
     */
    public void putDNSUrl(String dns_url) {
        putIn(DNS_URL, dns_url);
    }

    public String getDnsUrl() {
        return getOut(DNS_URL);
    }

    /**
     * Counts are stored as strings; callers convert them to numbers.
     */
    public void putNfCnt(String nf_cnf) {
        putIn(getsUdid() + NF_CNT, nf_cnf);
    }

    public String getNfCnt() {
        return getOut(getsUdid() + NF_CNT);
    }

    public void putGfCnt(String gf_cnt) {
        putIn(getsUdid() + GF_CNT, gf_cnt);
    }

    public String getGfCnt() {
        return getOut(getsUdid() + GF_CNT);
    }

    public void putUfCnt(String uf_cnt) {
        putIn(getsUdid() + UF_CNT, uf_cnt);
    }

    public String getUfCnt() {
        return getOut(getsUdid() + UF_CNT);
    }

    public void putNfNew(String nf_new) {
        putIn(getsUdid() + NF_NEW, nf_new);
    }

    public String getNfNew() {
        return getOut(getsUdid() + NF_NEW);
    }

    public void putGfNew(String gf_new) {
        putIn(getsUdid() + GF_NEW, gf_new);
    }

    public String getGfNew() {
        return getOut(getsUdid() + GF_NEW);
    }

    public void putUmsgNew(String umsg_new) {
        putIn(getsUdid() + UMSG_NEW, umsg_new);
    }

    public String getUmsgNew() {
        return getOut(getsUdid() + UMSG_NEW);
    }

    public void putFreqCnt(String freq_cnt) {
        putIn(getsUdid() + FREQ_CNT, freq_cnt);
    }

    public String getFreqCnt() {
        return getOut(getsUdid() + FREQ_CNT);
    }

    public void putCreqCnt(String creq_cnt) {
        putIn(getsUdid() + CREQ_CNT, creq_cnt);
    }

    public String getCreqCnt() {
        return getOut(getsUdid() + CREQ_CNT);
    }

    public void putCircleCnt(String circle_cnt) {
        putIn(getsUdid() + CIRCLE_CNT, circle_cnt);
    }

    public String getCircleCnt() {
        return getOut(getsUdid() + CIRCLE_CNT);
    }

    /**
     * Not scoped to the udid, so every user on the device sees the same value.
     */
    public void putNewAppVer(String app_ver) {
        putIn(NEW_APP_VER, app_ver);
    }

    public String getNewAppVer() {
        return getOut(NEW_APP_VER);
    }

    public void putFeedCnt(String feed_cnt) {
        putIn(getsUdid() + FEED_CNT, feed_cnt);
    }

    public String getFeedCnt() {
        return getOut(getsUdid() + FEED_CNT);
    }

    public void putPdNew(String pd_new) {
        putIn(getsUdid() + PD_NEW, pd_new);
    }

    public String getPdNew() {
        return getOut(getsUdid() + PD_NEW);
    }

    /**
     * Keyed by app kind; for example, kind "k1" gives "k1is_open_life", and with no kind stored
     * the key is "nullis_open_life".
     */
    public void putOpenLifeValue(String isOpenLifeValue) {
        putIn(getsIbgKind() + IS_OPEN_LIFE, isOpenLifeValue);
    }

    public String getIsOpenLife() {
        return getOut(getsIbgKind() + IS_OPEN_LIFE);
    }

    public void putBridgeInfo(String isHasBridge) {
        putIn(getsIbgKind() + IS_HAS_BRIDGE, isHasBridge);
    }

    public String getBridgeInfo() {
        return getOut(getsIbgKind() + IS_HAS_BRIDGE);
    }

    public void putOpenCode(String isOpenCode) {
        putIn(getsIbgKind() + IS_OPEN_CODE, isOpenCode);
    }

    public String getIsOpenCode() {
        return getOut(getsIbgKind() + IS_OPEN_CODE);
    }

    /**
     * commit writes to disk synchronously; its boolean result is ignored. Passing a null value to
     * putString removes the entry, so getOut then returns null.
     */
    private void putIn(String key, String value) {
        if (key != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        } else {
            throw new IllegalArgumentException("key can not be null");
        }
    }

    /**
     * A missing key yields null; a non-string value under the same key would make getString throw
     * a ClassCastException.
     */
    private String getOut(String key) {
        return sp.getString(key, null);
    }
}
