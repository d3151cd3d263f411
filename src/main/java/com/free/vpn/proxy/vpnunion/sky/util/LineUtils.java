/*
 * Reads the line list text for the stored language from files/line/<code>/xianlu.txt, using US
 * when no language is stored and lowercasing the code. It returns the file contents with each line
 * ending in a newline, or an empty string when the file is missing or reading fails.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import com.free.vpn.proxy.vpnunion.sky.AppLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LineUtils {

    public static String getXianlu() {
        String result = "";
        try {
            String lang = SPUtil.getString("key.language","US").toLowerCase();
            // For example, a stored code of DE reads files/line/de/xianlu.txt.
            File file = new File(AppLoader.applicationContext.getFilesDir() + "/line/" + lang + "/xianlu.txt");

            if (file.exists()) {
                StringBuilder stringBuilder = new StringBuilder();
                FileInputStream fileis = new FileInputStream(file);
                InputStreamReader inputreader = new InputStreamReader(fileis);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }
                fileis.close();
                return stringBuilder.toString();
            } else {
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

    }
}
