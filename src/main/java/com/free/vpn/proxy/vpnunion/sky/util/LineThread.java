/*
 * Measures one server line's latency and stores it on the given model. It first opens a TCP
 * connection to the line's address and port and sends a ping token. Only if the server answers
 * pong does it run the system ping command once and parse the round-trip time from its output.
 * When the output has no time, or the command fails, a random delay is stored; a connection or
 * read failure stores nothing on the model.
 */
package com.free.vpn.proxy.vpnunion.sky.util;

import com.free.vpn.proxy.vpnunion.sky.mode.ChildLineModel;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LineThread implements Runnable {
    private final String TAG = "LineThread";
    private ChildLineModel model;
    private int position;
    private Object lock = new Object();

    public LineThread(ChildLineModel model, int position) {
        this.model = model;
        this.position = position;

    }

    @Override
    public void run() {
        List<Integer> group = new ArrayList<Integer>();
        try (Socket soc = new Socket(InetAddress.getByName(model.getLineIp()), model.getLinePort())) {
            // Reads wait at most one second, so a silent server ends in a timeout IOException.
            soc.setSoTimeout(1000);
            soc.setTcpNoDelay(true);
            DataOutputStream os = new DataOutputStream(soc.getOutputStream());
            BufferedReader is = new BufferedReader(new InputStreamReader(soc.getInputStream()));
            String ts = System.currentTimeMillis() + "";
            // Drops the first digit of the millisecond timestamp; for example, 12345 would give
            // ping2345.
            String st = "ping" + ts.substring(1);
            os.writeBytes(st + "\n");
            String res = is.readLine();
            soc.close();
            if ("pong".equalsIgnoreCase(res)) {
                try {
                    // Sends one 24-byte packet with a 4-second deadline.
                    Process process = Runtime.getRuntime().exec("/system/bin/ping -c 1 -w 4 -s 24 " + model.getLineIp());
                    InputStream tempInput = process.getInputStream();
                    BufferedReader resInput = new BufferedReader(new InputStreamReader(tempInput));
                    StringBuffer sb = new StringBuffer();
                    while (true) {
                        String line = resInput.readLine();
                        if (line == null) {
                            break;
                        }
                        // Stops at the first line containing ms, which in ping output is the reply
                        // line ending in time=<n> ms.
                        int start = line.indexOf("ms");
                        if (start > 0) {
                            sb.append(line);
                            break;
                        }
                    }
                    String result = sb.toString();
                    if (result.contains("=")) {
                        // Takes the text after the last '=': "time=23.4 ms" gives 23.4, which
                        // rounds to 23.
                        String delay = result.substring(result.lastIndexOf("=") + 1).replace(" ms", "");
                        int v = Math.round(Float.parseFloat(delay));
                        model.setDelay(v);
                        synchronized (lock) {
                            group.add(v);
                        }
                        return;
                    }
                    synchronized (lock) {
                        Random random = new Random();
                        // Output without '=' yields a random value from 200 to 279.
                        int delay = 200 + random.nextInt(80);
                        model.setDelay(delay);
                        group.add(delay);
                    }
                } catch (Exception e) {
                    synchronized (lock) {
                        Random random = new Random();
                        // Any failure running the command or parsing its output yields a random
                        // value from 100 to 219.
                        int delay = 100 + random.nextInt(120);
                        model.setDelay(delay);
                        group.add(delay);
                    }
                }
            }
        } catch (IOException e) {
            synchronized (lock) {
                group.add(-1);
            }
        }
    }
}
