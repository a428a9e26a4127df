/*
 * Contract for starting a module's sync and reporting that it finished through an intent.
 */
package com.renroza.salesdiary.base;

import android.content.Context;
import android.content.Intent;

public interface BaseModuleSyncHelper {

    //request the corresponding modulesync class
    void requestSync();

    void raiseSyncFinish(Context context, Intent intent);

}
