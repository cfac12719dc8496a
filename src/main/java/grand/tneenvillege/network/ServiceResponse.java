package grand.tneenvillege.network;

import org.json.JSONObject;

/**
 * The outcome of one JsonRequestTask: a status ("ConnectionError" when the server could not be
 * reached) and the answer's text. Callers read the same data under several names.
 */
public class ServiceResponse {

    private final String status;
    private final String body;
    private final JSONObject jsonObject;

    public ServiceResponse(String status, String body, JSONObject jsonObject) {
        this.status = status;
        this.body = body;
        this.jsonObject = jsonObject;
    }

    public String getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public String getContent() {
        return body;
    }

    public String getResponse() {
        return body;
    }

    // The body parsed as an object when the request was made with parseAsArray false, else null.
    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
