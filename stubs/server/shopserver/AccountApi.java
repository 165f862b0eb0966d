/* Part of the shop server stand-in (see ShopServer): accounts, log in, and what issue 4 adds. */
package shopserver;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

final class AccountApi {

    private static final String PHONE = "^1[34578]\\d{9}$";

    private AccountApi() {
    }

    static void register(ShopServer server) {
        server.route("login", AccountApi::login);
        server.route("regist", AccountApi::regist);
        server.route("retrievePassword", AccountApi::retrievePassword);
        server.route("changePassword", AccountApi::changePassword);
        server.route("modifyNickName", AccountApi::modifyNickName);
        server.route("modifySex", AccountApi::modifySex);
        server.route("modifyHeadImg", AccountApi::modifyHeadImg);
        server.route("checkPhone", AccountApi::checkPhone);
        server.route("modifyPhone", AccountApi::modifyPhone);
        server.route("havePayPassword", AccountApi::havePayPassword);
        server.route("initPayPassword", AccountApi::initPayPassword);
        server.route("changePayPassword", AccountApi::changePayPassword);
    }

    /** The SMS service's check: the code sent to a phone is its last four digits. */
    static void checkCode(String phone, String code) {
        if (code == null || code.isEmpty()) {
            throw new Refusal("0", "请输入验证码");
        }
        if (phone.length() < 4 || !code.equals(phone.substring(phone.length() - 4))) {
            throw new Refusal("0", "验证码错误");
        }
    }

    /** A new account: userName becomes its nickname; no pay password, nothing in the wallet. */
    static Object regist(Req req) {
        String phone = req.str("phone");
        if (!phone.matches(PHONE)) {
            throw new Refusal("0", "请输入正确的手机号");
        }
        if (req.store().users.containsKey(phone)) {
            throw new Refusal("0", "该手机号已注册");
        }
        checkCode(phone, req.get("checkCode"));
        if (req.str("password").isEmpty() || req.str("userName").isEmpty()) {
            throw new Refusal("0", "会员名和密码不能为空");
        }
        JSONObject user = new JSONObject(true);
        user.put("phone", phone);
        user.put("password", req.str("password"));
        user.put("nickName", req.str("userName"));
        user.put("sex", "");
        user.put("headimg", "/head/default.png");
        user.put("balance", 0.0);
        user.put("integral", 0);
        user.put("payPassword", "");
        req.store().users.put(phone, user);
        return Store.ok("msg", "注册成功");
    }

    /** A new password by SMS code; the old sessions end. */
    static Object retrievePassword(Req req) {
        JSONObject user = req.store().users.get(req.str("phone"));
        if (user == null) {
            throw new Refusal("0", "该手机号未注册");
        }
        checkCode(user.getString("phone"), req.get("checkCode"));
        if (req.str("password").isEmpty()) {
            throw new Refusal("0", "请输入密码");
        }
        user.put("password", req.str("password"));
        user.remove("token");
        return Store.ok("msg", "密码已重置");
    }

    static Object changePassword(Req req) {
        JSONObject user = req.user();
        if (!user.getString("password").equals(req.get("password"))) {
            throw new Refusal("0", "原密码错误");
        }
        if (req.str("newPassword").isEmpty()) {
            throw new Refusal("0", "请输入新密码");
        }
        user.put("password", req.str("newPassword"));
        return Store.ok("msg", "密码已修改");
    }

    static Object modifyNickName(Req req) {
        JSONObject user = req.user();
        if (req.str("nickName").trim().isEmpty()) {
            throw new Refusal("0", "昵称不能为空");
        }
        user.put("nickName", req.str("nickName").trim());
        return Store.ok("msg", "昵称已修改");
    }

    static Object modifySex(Req req) {
        JSONObject user = req.user();
        if (!req.str("sex").matches("男|女")) {
            throw new Refusal("0", "请选择性别");
        }
        user.put("sex", req.str("sex"));
        return Store.ok("msg", "性别已修改");
    }

    /** The picture (multipart part "headimg") is kept; its path is answered as data.headimg. */
    static Object modifyHeadImg(Req req) {
        JSONObject user = req.user();
        byte[] image = req.files.get("headimg");
        if (image == null || image.length == 0) {
            throw new Refusal("0", "请选择图片");
        }
        String path = "/head/" + user.getString("phone") + "_" + req.store().nextId() + ".png";
        user.put("headimg", path);
        user.put("headimgBytes", image.length);
        JSONObject data = new JSONObject(true);
        data.put("headimg", path);
        return Store.ok("data", data, "msg", "头像已修改");
    }

    /** The first step of a phone change: the code sent to the current phone. */
    static Object checkPhone(Req req) {
        JSONObject user = req.user();
        checkCode(user.getString("phone"), req.get("code"));
        user.put("phoneChecked", true);
        return Store.ok("msg", "验证成功");
    }

    /** The second step: the code sent to the new phone; the account and its rows move to it. */
    static Object modifyPhone(Req req) {
        JSONObject user = req.user();
        String newPhone = req.str("newPhone");
        if (!user.getBooleanValue("phoneChecked")) {
            throw new Refusal("0", "请先验证原手机号");
        }
        if (!newPhone.matches(PHONE)) {
            throw new Refusal("0", "请输入正确的手机号");
        }
        if (req.store().users.containsKey(newPhone)) {
            throw new Refusal("0", "该手机号已被使用");
        }
        checkCode(newPhone, req.get("code"));
        user.remove("phoneChecked");
        req.store().moveUser(user.getString("phone"), newPhone);
        return Store.ok("msg", "手机号已修改");
    }

    /** Whether a pay password is set ("y"/"n") and the balance. */
    static Object havePayPassword(Req req) {
        JSONObject user = req.user();
        JSONObject data = new JSONObject(true);
        data.put("isHavePayPassword", user.getString("payPassword").isEmpty() ? "n" : "y");
        data.put("money", String.valueOf(user.getDoubleValue("balance")));
        return Store.ok("data", data);
    }

    /** Sets the pay password, the first time or when forgotten, by SMS code. */
    static Object initPayPassword(Req req) {
        JSONObject user = req.user();
        checkCode(user.getString("phone"), req.get("checkCode"));
        user.put("payPassword", payPassword(req.str("payPassword")));
        return Store.ok("msg", "支付密码已设置");
    }

    static Object changePayPassword(Req req) {
        JSONObject user = req.user();
        if (user.getString("payPassword").isEmpty()) {
            throw new Refusal("0", "请先设置支付密码");
        }
        if (!user.getString("payPassword").equals(req.get("payPassword"))) {
            throw new Refusal("0", "原支付密码错误");
        }
        user.put("payPassword", payPassword(req.str("newPayPassword")));
        return Store.ok("msg", "支付密码已修改");
    }

    /** A pay password is six digits, as the pay screen's six boxes take it. */
    private static String payPassword(String password) {
        if (!password.matches("\\d{6}")) {
            throw new Refusal("0", "支付密码须为6位数字");
        }
        return password;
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
