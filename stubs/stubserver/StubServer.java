/*
 * Stand-in for the card platform's server, which is not here: a small HTTP server (JDK
 * com.sun.net.httpserver) answering every path the app calls under /fake/. Accounts live in memory
 * and are made by activation (or, for a parent, by a student's binding, with the initial password
 * 123456). SMS codes are made per phone and printed on the console, standing in for the SMS
 * gateway. The login reply is encrypted as LoginActivity decrypts it, with the private half of
 * RSA_android.PUB_KEY_STRING. Start: mvn -q compile exec:java [-Dexec.args="PORT VERSION [APK]"].
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.lang3.StringEscapeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    private static final String PRIVATE_KEY =
            "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgEAAoGBAOLcY8WQKkhjKPVpdOM+PiJVzZNxzVBBmKjvEUX9jDGNjgBtKVPWdhG7DolZjWLBKE1Fk0nte/IfgrYkCxGLBF3Xm/WYYfN3LoOXGIrchsHco5M8vcI5dUtt4LLyQBbX/bABcwqLJXHy87/LnAPOr05gn2qPm5r3yGu+Ntu89pl1AgMBAAECgYEAyYd1Dm1aUoHcQd7T2odRlRjaDdB7zn7nSbNOifmKT/7rFc/jdbm/m1KrwDIQmpjy32oeRP82K0n4yStNteDkF3iLHbHKpwoTsrw497Fnm+E9lkzl9hwinb1siVGhYViDv9tPO0e9Qjg6EsCIcW7fbA7ZXBhHsItyJLv1qYir+AECQQD+I6WpfOwQHBxQrGowHbk+E47TjQzcA83+DK3kN97ZMxNljUnEFi0fEuq+A+WxIzzaj9C87I2NyV4KMENVfC91AkEA5IWc2Wdv5y0nAHAhI1A5NYC676V5zf2YA2WM3r3cw0nLYJH4hVh9tSLejGHF3ehBfu5m/1jVRAcnARNzVr2CAQJAXZFAUAuXWkMPRcCFBBwddLZ8snTPFD4uXGfMqibL3IoKjSwcyZ4klLlBRh5nNfW0VP/4KWaqo1ZNUlD8qX+kdQJBAOF2wi3tVAbuEZDpEIja2dbjz4wp42dNUPHo+3e4M1uqLzJ0UpKdoElaweAXhzVNtXEanhxI9QFNXTo+iomGKAECQQCGx60A1asZdKxDlMlzp8Ii5n2IiKcl5PrI90Tt9HMbCNPetgnPblKu/w1qg59McH5N1qInh/YkiT+L+HtTMSKY";

    public static class Account {
        public String user_id, user_type, login_name, password, user_name, mobile, email, card_type, card_id;
        public final List<String> bound = new ArrayList<String>();
    }

    public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    public final Map<String, String> codes = new HashMap<String, String>();
    public final Map<String, Map<String, String>> orders = new LinkedHashMap<String, Map<String, String>>();
    public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String versionName;
    private final byte[] apk;

    public StubServer(int port, String versionName, byte[] apk) throws IOException {
        this.versionName = versionName;
        this.apk = apk;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fake/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String version = args.length > 1 ? args[1] : "1.8";
        byte[] apk = args.length > 2 ? Files.readAllBytes(new File(args[2]).toPath()) : new byte[0];
        new StubServer(port, version, apk);
        System.out.println("stub server on http://127.0.0.1:" + port + "/ version " + version);
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS code sent to this phone, as the SMS gateway would deliver it. */
    public synchronized String lastCode(String mobile) {
        return codes.get(mobile);
    }

    public synchronized Account find(String userType, String loginName) {
        for (Account account : accounts.values()) {
            if (account.user_type.equals(userType) && account.login_name.equals(loginName)) {
                return account;
            }
        }
        return null;
    }

    private Account findByMobile(String userType, String mobile) {
        for (Account account : accounts.values()) {
            if (account.user_type.equals(userType) && mobile.equals(account.mobile)) {
                return account;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/fake/".length());
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> p = new HashMap<String, String>();
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), p);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
            parseForm(exchange.getRequestURI().getRawQuery(), p);
        }
        if (path.startsWith("mypay/selectorder/")) {
            String[] parts = path.split("/");
            Map<String, String> order = orders.get(parts[3]);
            String html = order == null || !order.get("user_id").equals(parts[2])
                    ? "<html><body><h3>订单不存在</h3></body></html>"
                    : "<html><body><h3>" + order.get("items_name") + "</h3><p>金额：" + order.get("total_amount")
                    + "</p><p>订单号：" + parts[3] + "</p></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.equals("download/app.apk") && apk.length > 0) {
            send(exchange, 200, "application/vnd.android.package-archive", apk);
            return;
        }
        String reply;
        switch (path) {
            case "tyzf/api/user/login": reply = login(p); break;
            case "tyzf/api/user/captcha": reply = captcha(p); break;
            case "tyzf/api/user/userActivation": reply = userActivation(p); break;
            case "tyzf/api/user/parentActivation": reply = parentActivation(p); break;
            case "tyzf/api/user/forgetPassword": reply = forgetPassword(p); break;
            case "tyzf/api/user/updatePassword": reply = updatePassword(p); break;
            case "tyzf/api/user/updateMobile": reply = updateMobile(p); break;
            case "tyzf/api/user/studentBinding": reply = studentBinding(p); break;
            case "tyzf/api/user/parentRelieve": reply = parentRelieve(p); break;
            case "tyzf/api/user/createCodeOrder": reply = createCodeOrder(p); break;
            case "upload/uploadimg": reply = upload(p); break;
            case "card-web/a/iccardinterface/versionUpgread": reply = version(exchange); break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private String result(String flag, String message) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("flag", flag);
        result.put("message", message);
        return gson.toJson(result);
    }

    /** Checks and uses up the SMS code sent to this phone. */
    private boolean checkCode(String mobile, String code) {
        String sent = codes.get(mobile);
        if (sent == null || code == null || !sent.equals(code.trim())) {
            return false;
        }
        codes.remove(mobile);
        return true;
    }

    private String captcha(Map<String, String> p) {
        String mobile = p.get("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return result("0", "手机号格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return result("1", "验证码已发送");
    }

    private Account newAccount(String userType, String loginName, String password, String mobile) {
        Account account = new Account();
        account.user_id = String.valueOf(10001 + accounts.size());
        account.user_type = userType;
        account.login_name = loginName;
        account.password = password;
        account.mobile = mobile;
        accounts.put(account.user_id, account);
        return account;
    }

    private String userActivation(Map<String, String> p) {
        if (!checkCode(p.get("mobile"), p.get("code_num"))) {
            return result("0", "验证码错误");
        }
        if (find(p.get("user_type"), p.get("card_id")) != null) {
            return result("0", "该账号已激活");
        }
        Account account = newAccount(p.get("user_type"), p.get("card_id"), p.get("new_password"), p.get("mobile"));
        account.user_name = p.get("user_name");
        account.email = p.get("email");
        account.card_type = p.get("card_type");
        account.card_id = p.get("card_id");
        return result("1", "激活成功，请使用证件号码登录");
    }

    private String parentActivation(Map<String, String> p) {
        if (!checkCode(p.get("mobile"), p.get("code_num"))) {
            return result("0", "验证码错误");
        }
        Account student = find("1", p.get("card_id"));
        if (student == null || !student.user_name.equals(p.get("user_name"))) {
            return result("0", "学生信息不匹配");
        }
        if (find("3", p.get("mobile")) != null) {
            return result("0", "该手机号已激活");
        }
        Account parent = newAccount("3", p.get("mobile"), p.get("parent_password"), p.get("mobile"));
        parent.user_name = p.get("parent_name");
        parent.email = p.get("email");
        parent.bound.add(student.user_id);
        student.bound.add(parent.user_id);
        return result("1", "激活成功，请使用手机号登录");
    }

    private String login(Map<String, String> p) throws Exception {
        String userType = p.get("user_type");
        Account account = find(userType, String.valueOf(p.get("login_name")));
        String password = "3".equals(userType) ? p.get("parent_password") : p.get("user_password");
        Map<String, Object> user = new LinkedHashMap<String, Object>();
        Map<String, String> result = new LinkedHashMap<String, String>();
        if (account == null || !account.password.equals(password)) {
            result.put("flag", "0");
            result.put("message", "用户名或密码错误");
        } else {
            user.put("user_id", account.user_id);
            user.put("login_name", account.login_name);
            user.put("user_type", account.user_type);
            user.put("3".equals(userType) ? "parent_password" : "user_password", account.password);
            user.put("3".equals(userType) ? "parent_name" : "user_name", account.user_name);
            user.put("mobile", account.mobile);
            result.put("flag", "1");
            result.put("message", "登录成功");
        }
        user.put("resultDto", result);
        String json = gson.toJson(user);

        String aesKey = Long.toString(random.nextLong() & Long.MAX_VALUE, 36) + "0000000000000000";
        aesKey = aesKey.substring(0, 16);
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        Map<String, String> reply = new LinkedHashMap<String, String>();
        reply.put("md5", md5(StringEscapeUtils.escapeJava(json)));
        reply.put("rsa", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey.getBytes(StandardCharsets.UTF_8))));
        reply.put("aes", Base64.getEncoder().encodeToString(aes.doFinal(json.getBytes(StandardCharsets.UTF_8))));
        return gson.toJson(reply);
    }

    private String forgetPassword(Map<String, String> p) {
        Account account = findByMobile(p.get("user_type"), String.valueOf(p.get("mobile")));
        if (account == null) {
            return result("0", "该手机号未激活");
        }
        if (!checkCode(p.get("mobile"), p.get("code_num"))) {
            return result("0", "验证码错误");
        }
        account.password = p.get("new_password");
        return result("1", "密码已重置");
    }

    private String updatePassword(Map<String, String> p) {
        Account account = accounts.get(p.get("user_id"));
        String old = p.containsKey("parent_password") ? p.get("parent_password") : p.get("user_password");
        if (account == null || !account.password.equals(old)) {
            return result("0", "原密码错误");
        }
        account.password = p.get("new_password");
        return result("1", "密码修改成功");
    }

    private String updateMobile(Map<String, String> p) {
        Account account = accounts.get(p.get("user_id"));
        if (account == null) {
            return result("0", "用户不存在");
        }
        if (!checkCode(p.get("new_mobile"), p.get("code_num"))) {
            return result("0", "验证码错误");
        }
        account.mobile = p.get("new_mobile");
        if ("3".equals(account.user_type)) {
            account.login_name = account.mobile;
        }
        return result("1", "手机号修改成功");
    }

    private String studentBinding(Map<String, String> p) {
        Account student = accounts.get(p.get("user_id"));
        if (student == null) {
            return result("0", "用户不存在");
        }
        if (!checkCode(p.get("mobile"), p.get("code_num"))) {
            return result("0", "验证码错误");
        }
        Account parent = find("3", p.get("mobile"));
        if (parent == null) {
            parent = newAccount("3", p.get("mobile"), "123456", p.get("mobile"));
            parent.user_name = p.get("parent_name");
        }
        if (student.bound.contains(parent.user_id)) {
            return result("0", "已绑定该家长");
        }
        student.bound.add(parent.user_id);
        parent.bound.add(student.user_id);
        return result("1", "绑定成功");
    }

    private String parentRelieve(Map<String, String> p) {
        Account child = accounts.get(p.get("child_id"));
        Account parent = accounts.get(p.get("parent_id"));
        if (child == null || parent == null || !child.bound.contains(parent.user_id)) {
            return result("0", "绑定关系不存在");
        }
        if (!checkCode(p.get("mobile"), p.get("code_num"))) {
            return result("0", "验证码错误");
        }
        child.bound.remove(parent.user_id);
        parent.bound.remove(child.user_id);
        return result("1", "解除绑定成功");
    }

    private String createCodeOrder(Map<String, String> p) {
        if (!accounts.containsKey(p.get("user_id"))) {
            return result("0", "用户不存在");
        }
        String orderId = "P" + (100001 + orders.size());
        orders.put(orderId, p);
        Map<String, String> reply = new LinkedHashMap<String, String>();
        reply.put("flag", "1");
        reply.put("message", "下单成功");
        reply.put("order_id", orderId);
        return gson.toJson(reply);
    }

    private String upload(Map<String, String> p) {
        if (!accounts.containsKey(p.get("userid")) || !p.containsKey("file")) {
            return result("0", "上传失败");
        }
        uploads.put(p.get("userid"), p.get("file").getBytes(StandardCharsets.ISO_8859_1));
        return result("1", "上传成功");
    }

    private String version(HttpExchange exchange) {
        Map<String, String> reply = new LinkedHashMap<String, String>();
        reply.put("version_name", versionName);
        reply.put("download_url", "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + "/fake/download/app.apk");
        reply.put("file_size", String.valueOf(apk.length));
        reply.put("force_update", "0");
        reply.put("content", "发现新版本 " + versionName);
        return gson.toJson(reply);
    }

    private static String md5(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void parseForm(String form, Map<String, String> p) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** Text fields as UTF-8; a file part's bytes kept one to one as ISO-8859-1 characters. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (headerEnd < 0 || nameAt < 0 || nameAt > headerEnd) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(headerEnd + 4, part.length() - 2);
            boolean isFile = part.substring(0, headerEnd).contains("filename=");
            p.put(name, isFile ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
