package in.renroza.base.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.renroza.base.errorlog.BaseLogger;

import java.util.UUID;

/**
 * Activity base of the library. The running instance is kept in activityInstance, and mHandler
 * shows the messages (e.g. database errors) that background code sends to it.
 */
public class BaseMainActivity extends AppCompatActivity {
    public static BaseMainActivity activityInstance = null;
    public static BaseLogger aLog = BaseLogger.getLogger("MainActivity");
    public Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityInstance = this;
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj != null) {
                    Toast.makeText(BaseMainActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                }
            }
        };
    }

    /**
     * The device's ANDROID_ID; without one, a random key made once and kept in the preferences.
     */
    public String Get_Unique_Key(Context context) {
        String key = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (key == null || key.equals("") || key.equalsIgnoreCase("unknown")) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            key = prefs.getString("unique_key", "");
            if (key.equals("")) {
                key = UUID.randomUUID().toString();
                prefs.edit().putString("unique_key", key).apply();
            }
        }
        return key;
    }
}
