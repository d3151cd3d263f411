/*
 * Static helpers used across the app. They read assets as text, bitmaps or whole directory trees,
 * copy geoip.dat once into internal storage and keep a persistent device id in a file. They also
 * check email and password formats and convert parameter strings with RC4 and Base64 using a key
 * from string resources, plus small UI helpers for toasts, the keyboard, the status bar and the
 * navigation bar. Many of them catch their own exceptions and return "", null, false or a partial
 * result, so callers must check for those values.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import Decoder.BASE64Encoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;
import com.free.vpn.proxy.vpnunion.sky.R;
import com.free.vpn.proxy.vpnunion.sky.mode.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {


    /**
     * Removes every "files" substring from the files directory path, so "/data/user/0/pkg/files"
     * becomes "/data/user/0/pkg/".
     */
    public static String packagePath(Context vpnService){
        return vpnService.getFilesDir().toString().replace("files", "");
    }




    /**
     * Only shows a toast with its name; the context is not used.
     */
    public static void stopVService(Context vpnService) {
        toast("stopVService");
    }
    public static void startVService(Context vpnService) {
        toast("startVService");
    }

    /**
     * Uses the application context so it can be called without an Activity.
     */
    public static void toast(String text) {
        Toast toast = Toast.makeText(AppLoader.applicationContext, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the whole asset as UTF-8 text with each line ending in "\n", or "" if it cannot be
     * opened.
     */
    public static String readTextFromAssets(String fileName) {
        AssetManager am = AppLoader.applicationContext.getAssets();
        InputStream is = null;
        try {
            is = am.open(fileName);
            return getString(is);
        } catch (IOException e) {
            e.printStackTrace();
            try {
                is.close();
            } catch (Exception e1) {
            }
            return "";
        } finally {
            try {
                is.close();
            } catch (Exception e1) {

            }
        }
    }

    public static List<String[]> getRoute(String fileName) {
        //读取文件
        String filePath = "route/" + fileName;
        String text = readTextFromAssets(filePath);
        //按换行分割，每行再按/分割
        String[] lines = text.split("\n");

        List<String[]> list = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            list.add(lines[i].split("\\/"));
        }

        return list;
    }



    /**
     * @return true:有虚拟按键  false:没有虚拟按键
     */
    public static boolean hasNavigationBar(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();

        // Compares the full physical height from Display.getRealMetrics, called through
        // reflection, with getHeight, which leaves out system decorations. A difference is read as
        // an on-screen navigation bar, and any reflection failure returns false.
        try {
            @SuppressWarnings("rawtypes")
            Class displayClass = Class.forName("android.view.Display");
            @SuppressWarnings("unchecked")
            Method method = displayClass.getMethod("getRealMetrics", DisplayMetrics.class);
            method.invoke(d, realDisplayMetrics);

            return realDisplayMetrics.heightPixels != windowManager.getDefaultDisplay().getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }


    /**
     * Reads line by line, so "\r\n" endings become "\n" and the last line always gets a trailing
     * "\n". An IOException partway through returns what was read so far.
     */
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
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }


        return sb.toString();
    }


    /**
     * Returns null if the package cannot be found.
     */
    public static PackageInfo getPackageInfo() {
        Context context = AppLoader.applicationContext;

        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return info;
    }


    //邮箱验证
    public static boolean checkEmail(String editTextContent) {
        boolean flag = false;
        try {
            String check = "^[a-z0-9A-Z][-|_|\\.]?[a-z0-9A-Z]+([-|_|\\.][a-z0-9A-Z]+)*@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(editTextContent);
            flag = matcher.matches();
        } catch (Exception e) {
            flag = false;
        }

        return flag;
    }


    //密码 3-10 为数字字母组合
    public static boolean checkPassword(String editTextContent) {
        boolean flag = false;
        try {
            // The lookaheads reject strings of only digits or only letters, so "abc123" passes,
            // while "123456", "abcdef", anything with symbols and anything outside 3 to 10
            // characters fail.
            String check = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z]{3,10}$";
            Pattern regex = Pattern.compile(check);
            Matcher matcher = regex.matcher(editTextContent);
            flag = matcher.matches();
        } catch (Exception e) {
            flag = false;
        }

        return flag;
    }


    /**
     * Scans the installed packages for an exact name match; any exception counts as not installed.
     */
    public static boolean isApplicationAvilible(Context context, String appPackageName) {
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packageInfo = pm.getInstalledPackages(0);
            if (packageInfo != null) {
                for (int i = 0; i < packageInfo.size(); i++) {
                    String pn = packageInfo.get(i).packageName;
                    if (appPackageName.equals(pn))
                        return true;
                }
            }
        } catch (Exception exception) {
        }
        return false;
    }


    /**
     * Base64-decodes the input, RC4-decrypts it with the resource key, then Base64-decodes the
     * result again to get the plain text. Byte and string conversions use the platform default
     * charset. Any failure returns "".
     */
    public static String decryptParams(String params) {
        String result = "";
        try {
            Context context = AppLoader.applicationContext;
            String key = context.getResources().getString(R.string.key);
            byte[] encrypt = Base64.decode(params, Base64.DEFAULT);
            byte[] decrypt = RC4.decryptRC4(encrypt, key);
            byte[] decode = Base64.decode(new String(decrypt), Base64.DEFAULT);
            result = new String(decode);
        } catch (Exception exception) {
        }
        return result;
    }


    public static boolean isLollipopOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }


    /**
     * Base64-encodes the bytes and passes that text to RC4.encryptRC4 with the same resource key.
     * decryptParams expects its own input to be Base64 before the RC4 step. Returns "" on failure.
     */
    public static String encryptParams(String params) {
        String result = "";
        try {
            Context act = AppLoader.applicationContext;
            String key = act.getResources().getString(R.string.key);
            String encode = new BASE64Encoder().encode(params.getBytes());
            result = RC4.encryptRC4(encode, key);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }


    /**
     * Looks up the platform dimen status_bar_height. If it is absent, the id is 0 and
     * getDimensionPixelSize throws Resources.NotFoundException.
     */
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Returns null when the asset is missing or cannot be decoded.
     */
    public static Bitmap getImageFromAssetsFile(String fileName) {
        Bitmap image = null;
        AssetManager am = AppLoader.applicationContext.getResources().getAssets();

        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Hides the keyboard once for each view's window token; a null list is ignored.
     */
    public static void hideSoftKeyboard(Context activity, List<View> viewList) {
        if (viewList == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (View v : viewList) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    //拷贝资源文件到指定路径
    public static void copyAssets(Context context, String assetsPath, String outPath) {
        try {
            //获取assets资源类相应接口
            AssetManager asset = context.getAssets();
            //通过接口获取所有文件名
            String list[] = asset.list(assetsPath);
            // list returns entries for a directory and an empty array for a file or a missing
            // path, so an empty result is treated as a file. A missing asset then fails in open
            // and is only logged. The recursion rebuilds the asset tree under outPath.
            if (list.length > 0) {//如果是文件夹，则递归操作
                //创建文件夹
                File outFile = new File(outPath);
                outFile.mkdirs();

                for (String file : list) {
                    copyAssets(context, assetsPath + "/" + file, outPath + "/" + file);
                }
            } else {//如果是文件，则直接进行IO操作，进行文件拷贝
                //获取输入流
                InputStream stream = context.getAssets().open(assetsPath);
                // Overwrites any existing file at outPath.
                FileOutputStream fos = new FileOutputStream(new File(outPath));

                int len;
                byte[] buffer = new byte[1024];

                while ((len = stream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }

                fos.flush();

                //关闭流
                stream.close();
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Copies the asset only once; an existing geoip.dat is kept even if the asset changes.
     */
    public static void writeGeoIp(){
        AssetManager am = AppLoader.applicationContext.getAssets();
        File filesDir = AppLoader.applicationContext.getFilesDir();
        File geoIp = new File(filesDir,"geoip.dat");
        if (geoIp.exists())
            return;
        try (InputStream in = am.open("geoip.dat"); OutputStream out = new FileOutputStream(geoIp)) {
            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer))!=-1){
                out.write(buffer,0,read);
            }
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes a partly written file so the next call copies it again.
            geoIp.delete();
        }
    }


    /**
     * Keeps a 32-character id in .uuid/uuid.txt under the app root path. The first call generates
     * it and later calls read it back, with dashes stripped both times. Returns "" on any error.
     */
    public static String getUUID(Context context) {
        try {
            File rootFile = Tools.getAppRootPath(context);
            File jsonDir = new File(rootFile, ".uuid");
            if (!jsonDir.exists())
                jsonDir.mkdirs();
            File jsonFile = new File(jsonDir, "uuid.txt");
            String uuid = "";
            if (jsonFile.exists()) {

                StringBuilder uuidStr = new StringBuilder();
                FileInputStream inputStream = new FileInputStream(jsonFile);
                InputStreamReader reader = new InputStreamReader(inputStream);
                BufferedReader bf = new BufferedReader(reader);
                String str;
                while ((str = bf.readLine()) != null) {
                    uuidStr.append(str);
                }
                inputStream.close();
                uuid = uuidStr.toString().replace("-","");

            } else {
                uuid = UUID.randomUUID().toString().replace("-","");
                FileOutputStream outputStream = new FileOutputStream(jsonFile);
                outputStream.write(uuid.getBytes());
                outputStream.close();
            }
            return uuid;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Lists launcher activities, so an app with several launcher entries appears once per entry
     * and apps without one are left out.
     */
    public static List<AppInfo> getAppList(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<AppInfo> list = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {
            AppInfo app = new AppInfo();
            app.setAppName(info.loadLabel(pm).toString());
            app.setPackageName(info.activityInfo.packageName);
            app.setIcon(info.loadIcon(pm));
            list.add(app);
        }
        return list;

    }
}
