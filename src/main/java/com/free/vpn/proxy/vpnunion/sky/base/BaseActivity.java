/*
 * Base screen that ties every subclass to two app-wide mechanisms: onCreate adds it to
 * ActivityStack and registers it with EventBus, and onDestroy undoes both. A ClassEvent of type
 * SWITCHLANG, delivered on the main thread, calls SwitchLang and then changeLanguageEvent, so a
 * subclass may override either hook.
 */
package com.free.vpn.proxy.vpnunion.sky.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.free.vpn.proxy.vpnunion.sky.util.ActivityStack;
import com.free.vpn.proxy.vpnunion.sky.util.ClassEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.addActivity(this);
        // Registration works for every subclass because this class already declares a @Subscribe
        // method, which EventBus requires.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ActivityStack.remove(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClassEvent(ClassEvent event) {
        // Any other event type is ignored.
        if (event.eventType == ClassEvent.EventType.SWITCHLANG) {
            SwitchLang();
            changeLanguageEvent();
        }
    }

    /**
     * The language changed: the screen sets its texts again.
     */
    protected void SwitchLang() {
    }

    /**
     * The same, for the screens that override this hook instead of SwitchLang.
     */
    protected void changeLanguageEvent() {
    }
}
