/*
 * Checked exception whose message is the single string given to its constructor.
 */
package in.renroza.base.support;

public class LogHandledExecption extends Exception{
    public LogHandledExecption(String TAG) {
        super(TAG);
    }
}
