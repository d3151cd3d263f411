/*
 * Static helpers for the app's Android layer. Request payloads are built by merging common fields
 * (channel, token, device id, version code, timestamp) with caller fields into a JSON object. That
 * JSON is Base64-encoded and then RC4-encrypted, and decryptParams reverses those steps. The
 * device id is an MD5 of the Android ID plus the build serial. Other helpers read text files and
 * assets, copy the geoip asset once, and pick a server line by weight while skipping lines used in
 * the last hour, with the history kept in preferences per line group. Most helpers reach the app
 * through AppLoader.applicationContext, so that must be set first, and the token comes from
 * UserMgr.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import Decoder.BASE64Encoder;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.base.Constant;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanChildHistory;
import com.free.vpn.proxy.vpnunion.sky.bean.BeanChildLine;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tools {
    /**
     * 判断底部是否有虚拟按钮
     */
    public static boolean hasNavigationBar(Activity activity) {
        // Compares the real panel height, read through reflection on getRealMetrics, with the
        // height the display reports, which can leave out system bars. A mismatch is taken to mean
        // an on-screen navigation bar. Any reflection failure returns false.
        WindowManager windowManager = activity.getWindowManager();
        Display d = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        try {
            Class<?> displayClass = Class.forName("android.view.Display");
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(d, realDisplayMetrics);
            int realHeight = realDisplayMetrics.heightPixels;
            return (realHeight != windowManager.getDefaultDisplay().getHeight());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean checkEmail(String mail) {
        boolean tag = true;
        try {
            final String pattern1 = "^[a-z0-9A-Z][-|_|\\.]?[a-z0-9A-Z]+([-|_|\\.][a-z0-9A-Z]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            final Pattern pattern = Pattern.compile(pattern1);
            final Matcher mat = pattern.matcher(mail);
            if (!mat.matches()) {
                tag = false;
            }
        } catch (Exception e) {
            return false;
        }
        return tag;
    }

    /**
     * 请求参数base64(rc4)
     */
    public static String encryptParams(String parameter, String key) {
        try {
            // Base64 of the default-charset bytes goes into RC4 with the key. Any failure yields
            // "".
            String baseString = new BASE64Encoder().encode(parameter.getBytes());
            return RC4.encryptRC4(baseString, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    public static String decryptParams(String data, String key) {
        try {
            // Undoes encryptParams in reverse order: Base64-decode the transport text, RC4-decrypt
            // it, then Base64-decode again, because the RC4 plaintext is itself Base64. Any
            // failure yields "".
            byte[] baseString = Base64.decode(data, Base64.DEFAULT);
            byte[] decrypt = RC4.decryptRC4(baseString, key);
            byte[] decoded = Base64.decode(new String(decrypt), Base64.DEFAULT);
            return new String(decoded);

        } catch (Exception e) {
            return "";
        }
    }

    public static File getAppRootPath(Context context) {
        // Uses the external storage root only when it is mounted and writable, and the private
        // files dir otherwise.
        if (sdCardIsAvailable()) {
            return Environment.getExternalStorageDirectory();
        } else {
            return context.getFilesDir();
        }
    }

    /**
     * 存储卡是否可以使用
     */
    private static boolean sdCardIsAvailable() {
        // Being mounted is not enough; the root directory must also be writable.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sd = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            return sd.canWrite();
        } else
            return false;
    }

    public static String getUUID(Context context)
    {
        String content = "";

        try
        {
            // The id lives in <root>/.uuid/uuid.txt, so it stays the same across calls as long as
            // that file survives.
            File rootPath = getAppRootPath(context);
            File tmpPath = new File(rootPath, ".uuid");

            if (!tmpPath.exists())
            {
                tmpPath.mkdirs();
            }
            File savePath = new File(tmpPath, "uuid.txt");

            // An existing file is read with its lines joined without separators and hyphens
            // stripped. Otherwise a random UUID with its hyphens removed (32 hex chars) is written
            // and returned. Any I/O error returns "".
            if ((savePath.exists()))//判断文件是否存在
            {
                StringBuilder sb = new StringBuilder();
                InputStream instream = new FileInputStream(savePath);
                InputStreamReader inputreader
                        = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    sb.append(line);
                }
                instream.close();
                content = sb.toString();
                content = content.replace("-","");
                return content;
            }
            else
            {
                content = UUID.randomUUID().toString();
                content = content.replace("-","");
                FileOutputStream outStream = new FileOutputStream(savePath);
                outStream.write(content.getBytes());
                outStream.close();
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return "";
        }
        return content;
    }

    public static PackageInfo getPackageInfo() {
        Context context = AppLoader.applicationContext;
        PackageManager pm = context.getPackageManager();
        PackageInfo pinfo = null;
        try {
            // Returns null when the package lookup fails, so callers must expect null.
            pinfo = pm.getPackageInfo(context.getPackageName(),
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

        }
        return pinfo;
    }

    public static JSONObject baseParams() {
        try {
            PackageInfo info = getPackageInfo();
            JSONObject params = new JSONObject();
            // Fixed fields come first. The token is added only when non-empty, and the timestamp
            // is in seconds, e.g. 1700000000123 ms becomes 1700000000. A JSONException yields an
            // empty object.
            String channel = "1";
            params.put("channel", channel);
            String token = UserMgr.get_token();
            if (token.length() > 0) {
                params.put("token", token);
            }
            params.put("type", "2");
            params.put("macid", Tools.getUniqueId(AppLoader.applicationContext));
            Log.e("macid",Tools.getUniqueId(AppLoader.applicationContext));
            params.put("brand_id", "1");
            params.put("version", info.versionCode);
            long ts = System.currentTimeMillis();
            params.put("timestamp", ts / 1000);
            return params;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static String buildParams(HashMap<String, String> para) {

        try {
            JSONObject json = baseParams();
            if (para != null) {
                if (para.size() > 0) {
                    // Caller entries are applied after the base fields, so a key such as "type" in
                    // para replaces the base value "2". A null or empty map sends the base fields
                    // only.
                    for (String key : para.keySet()) {
                        json.put(key, para.get(key));
                    }
                }
            }
            // The encryption key comes from a string resource, so the server must share that key.
            String key = AppLoader.applicationContext.getResources().getString(R.string.test_key);
            return Tools.encryptParams(json.toString(), key);
        } catch (JSONException e) {
            return "";
        }
    }

    public static String buildAdParams(String linegroupid)
    {
        try {
            // Builds its own field set without baseParams, and adds the token only when non-empty.
            // It is encrypted with a fixed key that differs from buildParams'.
            JSONObject json = new JSONObject();
            json.put("brandmark", Constant.BRAND_MARK);
            json.put("system", "1");
            json.put("channelmark", "HMS-Global");
            json.put("equipment", Build.MODEL);
            String token = UserMgr.get_token();
            if(token.length()>0)
            {
                json.put("token", token);
            }
            json.put("equipmentid", Tools.getUniqueId(AppLoader.applicationContext));
            json.put("linegroupid",linegroupid);
            json.put("line_group_brand_id","1");
            String key = "YOUR_AD_PARAMS_KEY";
            return Tools.encryptParams(json.toString(),key);
        } catch (JSONException e) {
            return "";
        }
    }

    private static String toMD5(String text) throws NoSuchAlgorithmException {
        //获取摘要器 MessageDigest
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        //通过摘要器对字符串的二进制字节数组进行hash计算
        byte[] digest = messageDigest.digest(text.getBytes());
        // Each digest byte becomes two lowercase hex chars, so the result is always 32 chars.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digest.length; i++) {
            //循环每个字符 将计算结果转化为正整数;
            int digestInt = digest[i] & 0xff;
            //将10进制转化为较短的16进制
            String hexString = Integer.toHexString(digestInt);
            //转化结果如果是个位数会省略0,因此判断并补0
            if (hexString.length() < 2) {
                // Pads single-digit bytes: 0x0A gives "a", and the appended 0 makes it "0a".
                sb.append(0);
            }
            //将循环结果添加到缓冲区
            sb.append(hexString);
        }
        //返回整个结果
        return sb.toString();
    }

    public static String getUniqueId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Joining ANDROID_ID and SERIAL before hashing gives one fixed-length id per device. If
        // MD5 is unavailable, the raw joined string is returned instead.
        androidId = androidId + Build.SERIAL;

        try {
            return toMD5(androidId);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return androidId;

    }

    public static void showLong(String msg){
        Toast.makeText(AppLoader.applicationContext,msg,Toast.LENGTH_LONG).show();
    }

    public static void showShort(String msg){
        Toast.makeText(AppLoader.applicationContext,msg,Toast.LENGTH_SHORT).show();
    }
    public static String getLineFromFile(){
        String content = "";
            try
            {
                // The language preference defaults to "US" and is lowercased, so the default path
                // is files/line/us/line.txt.
                String lang = SPUtil.getString("key.language","US");
                lang = lang.toLowerCase();
                File savePath = new File(AppLoader.applicationContext.getFilesDir() + "/line/" + lang + "/" + "line.txt");
                Log.e("line","加载线路文件："+savePath);

                if ((savePath.exists()))//判断文件是否存在
                {
                    Log.e("line","file.exists");
                    StringBuilder sb = new StringBuilder();
                    InputStream instream = new FileInputStream(savePath);
                    InputStreamReader inputreader
                            = new InputStreamReader(instream);
                    BufferedReader buffreader = new BufferedReader(inputreader);
                    String line = "";
                    // Each line is followed by "\n". A missing file or any error returns "".
                    while ((line = buffreader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");

                        Log.e("jy","content:"+sb);
                    }
                    instream.close();
                    content = sb.toString();
                    return content;
                }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

        return content;
    }

    public static String readTextFromAssets(String path)
    {
        String content = "";

        AssetManager assetManager = AppLoader.applicationContext.getAssets();
        InputStream is = null;
        try{
            // Content is decoded as UTF-8 by getString. On IOException "" is returned after
            // finally runs. The empty catch there also absorbs the null stream when open failed.
            is= assetManager.open(path);
            content = getString(is);
        }catch(IOException e){
            e.printStackTrace();
            return "";
        }finally{
            try {
                is.close();
            } catch (Exception e) {

            }

        }

        return content;
    }

    private static String getString(InputStream inputStream) {
        InputStreamReader inputStreamReader = null;
        try {
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuffer sb = new StringBuffer("");
        String line;
        try {
            // Every line, including the last one, gets a trailing "\n".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static void writeGeoIp(){
        AssetManager assetManager = AppLoader.applicationContext.getAssets();

        File savePath = new File(AppLoader.applicationContext.getFilesDir(), "geoip.dat");
        // Copies the asset only once, since an existing file is kept as is.
        if (savePath.exists()) {
            return;
        }
        try (InputStream is = assetManager.open("geoip.dat"); FileOutputStream fos = new FileOutputStream(savePath)) {
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy removes the partial file so the next call retries.
            savePath.delete();
        }
    }


    /**获得手机的厂商**/
    private static String getPhoneBrand() {
        String brand = Build.MANUFACTURER;
        //字母变成小写
        if(brand != null && brand.length()>0)
        {
            // Lowercased manufacturer, or "unknown" when empty or null.
            return brand. toLowerCase();
        }
        else
        {
            return "unknown";
        }
    }

    /**判断是否是华为手机**/
    public static boolean isHuaWei() {
        String brand = getPhoneBrand();
        // True when the lowercased manufacturer contains any of the listed substrings.
        if (brand.contains("HUAWEI") || brand.contains("OCE")||brand.contains("huawei")||brand.contains("honor"))
            return true;
        else
            return false;
    }

    private static BeanChildLine SelWightChild(List<BeanChildLine> dataDetail){
        int len = dataDetail.size();
        BeanChildLine childLine = null;
        int weight = 0;
        for(int i=0;i<len;i++)
        {
            BeanChildLine beanChild = dataDetail.get(i);
            int wt = beanChild.getLineweight();
            // Keeps the first highest lineweight, since a tie is not replaced: weights [3,5,5]
            // pick index 1. An empty list returns null.
            if(childLine == null || wt> weight)
            {
                weight = wt;
                childLine = beanChild;
            }
        }
        return childLine;
    }

    public static BeanChildLine SelLineChildHistory(String linegroupid,List<BeanChildLine> dataDetail){
        // History is a JSON array of {id, timespan in ms} stored per line group.
        String ipHistory = SPUtil.getString("ip_pool_history_" + linegroupid, "");
        List<BeanChildHistory> dataHistory = new ArrayList<BeanChildHistory>();
        List<BeanChildLine> dataLeft = new ArrayList<BeanChildLine>();
        BeanChildHistory record;
        // With no stored history, dataLeft stays empty, so the else branch below picks from all
        // lines and resets the history to that single pick.
        if (!ipHistory.equals("")) {

            try {
                JSONArray arrayHistory = new JSONArray(ipHistory);
                int len = arrayHistory.length();
                // With six or more records, every line is eligible and the old records are not
                // loaded. The saved history then restarts with only the new pick.
                if (len > 5) {
                    dataLeft = dataDetail;
                } else {
                    //查询出一小时内用过的记录
                    List<String> idHistory = new ArrayList<String>();

                    for (int i = 0; i < len; i++) {

                        JSONObject objectHistory = arrayHistory.getJSONObject(i);
                        record = new BeanChildHistory();
                        String id = objectHistory.getString("id");
                        Long tm = objectHistory.getLong("timespan");
                        record.setId(id);
                        record.setTimespan(tm);
                        dataHistory.add(record);

                        // Ids used within the last 3600*1000 ms (one hour) are excluded. Example:
                        // lines a(w5), b(w3), c(w1), with a used 30 minutes ago and b used two
                        // hours ago. Then a is skipped, b is chosen, and three records are saved.
                        if ((new Date().getTime()) - tm <= 3600 * 1000) {
                            idHistory.add(id);
                        }
                    }

                    int len2 = dataDetail.size();
                    for (int j = 0; j < len2; j++) {
                        BeanChildLine beanChild = dataDetail.get(j);
                        if (!idHistory.contains(beanChild.getLineId())) {
                            dataLeft.add(beanChild);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }
        // Malformed JSON leaves dataLeft empty, which also falls to the reset branch.
        int len = dataLeft.size();
        BeanChildLine childLine = new BeanChildLine();
        BeanChildHistory history=null;
        if (len > 0) {

            childLine = SelWightChild(dataLeft);
            history = new BeanChildHistory();
            history.setId(childLine.getLineId());
            history.setTimespan(new Date().getTime());
            dataHistory.add(history);
        } else {
            // When every line was used recently, the history is cleared and the heaviest line
            // overall is chosen.
            dataHistory.clear();
            childLine = SelWightChild(dataDetail);
            history = new BeanChildHistory();
            history.setId(childLine.getLineId());
            history.setTimespan(new Date().getTime());
            dataHistory.add(history);
        }

        String historyJson = (new Gson()).toJson(dataHistory);

        // Written back so the next call for this group sees the new pick.
        SPUtil.putString("ip_pool_history_" + linegroupid, historyJson);

        return childLine;
    }

}
