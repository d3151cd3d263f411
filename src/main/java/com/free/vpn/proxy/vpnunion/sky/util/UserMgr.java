/*
 * Keeps session state in SPUtil string preferences under two key sets: userinfo_ for a logged-in
 * account and tempinfo_ for a temporary one. has_login picks between them by checking whether
 * userinfo_usertype is "0". Both setters store a login response and turn left_time seconds into an
 * absolute expiry in epoch seconds, which get_last_vip_sec turns back into remaining seconds. Both
 * setters write userinfo_usertype, so the last type stored decides which set the getters read.
 * clear_user resets that type to "0", sending reads to the temp set.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import android.util.Log;

import com.free.vpn.proxy.vpnunion.sky.RXModel.RXLogin;

import java.util.Date;

public class UserMgr {
    public static void set_user(RXLogin user){
        SPUtil.putString("userinfo_user",user.user);
        SPUtil.putString("userinfo_username",user.username);
        SPUtil.putString("userinfo_left_time",user.left_time);

        // left_time must parse as a long, or Long.valueOf throws NumberFormatException. Example:
        // now 1000 s plus left 3600 stores 4600.
        long ts = (new Date().getTime())/1000;
        ts = ts + Long.valueOf(user.left_time);

        SPUtil.putString("userinfo_vip_ts",""+ts);
        SPUtil.putString("userinfo_vip_time",user.vip_time);
        SPUtil.putString("userinfo_usertype",user.usertype);
        SPUtil.putString("userinfo_uuid",user.uuid);
        SPUtil.putString("userinfo_token",user.token);
        Log.e("jy","set_user:"+user.is_received);
        SPUtil.putString("is_received",user.is_received);
        SPUtil.putString("is_recharge_user",user.is_recharge_user);
    }

    public static int get_last_vip_sec(){
        String tm_vb_end = "0";
        Long ts = 0l;
        if(has_login()) {
            tm_vb_end = SPUtil.getString("userinfo_vip_ts","0");
            ts = Long.valueOf(tm_vb_end);
        }
        else {
            tm_vb_end = SPUtil.getString("tempinfo_vip_ts","0");
            ts = Long.valueOf(tm_vb_end);
            // The expiry comes from tempinfo_vip_ts. The value read here is not used afterwards.
            tm_vb_end = SPUtil.getString("tempinfo_left_time", "");
        }



        Long dt = (new Date().getTime())/1000;
        // Remaining seconds, clamped at zero: a stored 4600 at now 5000 gives -400, which returns
        // 0.
        int sec = (int) (ts - dt);
        if(sec<0)
        {
            sec = 0;
        }
        return sec;

    }

    public static void set_temp_user(RXLogin user){
        SPUtil.putString("tempinfo_user",user.user);
        SPUtil.putString("tempinfo_username",user.username);
        SPUtil.putString("tempinfo_left_time",user.left_time);
        long ts = (new Date().getTime())/1000;
        ts = ts + Long.valueOf(user.left_time);

        SPUtil.putString("tempinfo_vip_ts",ts+"");
        SPUtil.putString("tempinfo_vip_time",user.vip_time);
        // Writes the userinfo_ type key, not a tempinfo_ one, so a non-"0" type here makes
        // has_login true.
        SPUtil.putString("userinfo_usertype",user.usertype);
        SPUtil.putString("tempinfo_uuid",user.uuid);
        SPUtil.putString("tempinfo_token",user.token);
        SPUtil.putString("tempis_received",user.is_received);
        SPUtil.putString("tempis_recharge_user",user.is_recharge_user);
    }

    public static void clear_user(){
        // Only the userinfo_ keys are reset; the tempinfo_ values stay. Setting usertype to "0"
        // makes later reads use the temp set.
        SPUtil.putString("userinfo_user","");
        SPUtil.putString("userinfo_username","");
        SPUtil.putString("userinfo_left_time","");
        SPUtil.putString("userinfo_vip_time","");
        SPUtil.putString("userinfo_vip_ts","0");
        SPUtil.putString("userinfo_usertype","0");
        SPUtil.putString("userinfo_uuid","");
        SPUtil.putString("userinfo_token","");
        SPUtil.putString("userinfo_received","0");
        SPUtil.putString("userinfo_received","0");

    }

    public static String get_uuid(){
        if(has_login())
        {
            return SPUtil.getString("userinfo_uuid","");
        }
        else
        {
            return SPUtil.getString("tempinfo_uuid","");
        }
    }

    public static String get_vip_time(){
        if(has_login())
        {
            return SPUtil.getString("userinfo_vip_time","");
        }
        else
        {
            return SPUtil.getString("tempinfo_vip_time","");
        }
    }

    public static String get_token(){
        if(has_login())
        {
            return SPUtil.getString("userinfo_token","");
        }
        else
        {
            return SPUtil.getString("tempinfo_token","");
        }
    }

    public static String get_username() {
        if(has_login())
        {
            String uname = SPUtil.getString("userinfo_username","");
            Log.e("jy","has_login:"+uname);
            return uname;
        }
        else
        {
            String uname = SPUtil.getString("tempinfo_username","");
            Log.e("jy","no has_login:"+uname);
            return uname;
        }
    }


    public static boolean has_login(){
        String utype =  SPUtil.getString("userinfo_usertype","0");
        // The default "0" means a device that never stored a type counts as not logged in.
        return !utype.equals("0");
    }

    public static boolean is_received(){
        int is_received;
        if(has_login())
        {
            // A missing key defaults to "1", so it counts as received. A non-numeric stored value
            // throws NumberFormatException.
            is_received=Integer.valueOf(SPUtil.getString("is_received","1"));
        }
        else
        {
            is_received=Integer.valueOf(SPUtil.getString("tempis_received","1"));
        }
        return is_received==1;
    }

    public static boolean is_recharge_user(){
        int is_recharge_user;
        if(has_login())
        {
            // Like is_received, a missing flag defaults to "1" and reads as true.
            is_recharge_user=Integer.valueOf(SPUtil.getString("is_recharge_user","1"));
        }
        else
        {
            is_recharge_user=Integer.valueOf(SPUtil.getString("tempis_recharge_user","1"));
        }
        return is_recharge_user==1;
    }

}
