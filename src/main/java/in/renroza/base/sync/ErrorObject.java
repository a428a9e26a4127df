/*
 * Plain public pair of an error message and an integer id.
 */
package in.renroza.base.sync;

public class ErrorObject {
    public String error;
    public int id;
}
