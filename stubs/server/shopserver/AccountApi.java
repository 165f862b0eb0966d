/* Part of the shop server stand-in (see ShopServer): accounts, log in, and what issue 4 adds. */
package shopserver;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

final class AccountApi {

    private AccountApi() {
    }

    static void register(ShopServer server) {
        server.route("login", AccountApi::login);
    }

    /** Phone and password; a fresh token and the account on success. */
    static Object login(Req req) {
        JSONObject user = req.store().users.get(req.str("phone"));
        if (user == null || !user.getString("password").equals(req.get("password"))) {
            throw new Refusal("0", "账号或密码错误");
        }
        user.put("token", UUID.randomUUID().toString());
        JSONObject data = new JSONObject(true);
        data.put("token", user.getString("token"));
        data.put("user", account(user));
        return Store.ok("data", data, "msg", "登录成功");
    }

    /** The account as the app reads it. */
    static JSONObject account(JSONObject user) {
        JSONObject account = new JSONObject(true);
        account.put("status", "1");
        account.put("phone", user.getString("phone"));
        account.put("headimg", user.getString("headimg"));
        account.put("nickName", user.getString("nickName"));
        account.put("sex", user.getString("sex"));
        account.put("username", user.getString("nickName"));
        account.put("level", level(user));
        return account;
    }

    /** The level grows with the points: one level a 500 points, from 1. */
    static String level(JSONObject user) {
        return String.valueOf(1 + user.getIntValue("integral") / 500);
    }
}
