/*
 * Abstract callback that receives a request code, a result code and an Intent; it may throw.
 */
package com.renroza.salesdiary.base;

import android.content.Intent;

public abstract class ResponseListener {
    public abstract void ResultResponse(int requestCode, int resultCode, Intent data) throws Exception;
}
