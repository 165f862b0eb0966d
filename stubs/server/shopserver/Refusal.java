/* Part of the shop server stand-in (see ShopServer): an answer with a status other than "1". */
package shopserver;

import com.alibaba.fastjson.JSONObject;

public class Refusal extends RuntimeException {

    private final String status;

    public Refusal(String status, String msg) {
        super(msg);
        this.status = status;
    }

    public JSONObject answer() {
        JSONObject answer = new JSONObject(true);
        answer.put("status", status);
        answer.put("msg", getMessage());
        return answer;
    }
}
