/*
 * Fields of a JSON-RPC reply: the protocol tag, the request id, and error and result objects, each
 * an OdooResult.
 */
package in.renroza.base.sync;

public class OdooResponse {
    public String jsonrpc;
    public OdooResult error;
    public Integer id;
    public OdooResult result;

    @Override
    public String toString() {
        return "OdooResponse{" +
                "jsonrpc='" + jsonrpc + '\'' +
                ", error='" + error + '\'' +
                ", id=" + id +
                ", result=" + result +
                '}';
    }
}
