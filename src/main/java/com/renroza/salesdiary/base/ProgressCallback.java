/*
 * Abstract callback that receives progress updates as any number of strings.
 */
package com.renroza.salesdiary.base;

public abstract class ProgressCallback {
    public abstract void ProgressCallback(String... progress);
}
