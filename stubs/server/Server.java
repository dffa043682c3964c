// Stand-in for the app's API and file server, for local runs and tries. It is NOT the real
// service: accounts and SMS codes live in memory (optionally in a state file), the "SMS gateway"
// just prints the code on stdout, and files are served from a local data folder.
//
// Run with the JDK's single-file launcher (JDK 17, no external libraries):
//   java stubs/server/Server.java <port> <dataDir> [stateFile]
// Port 0 picks a free port. The server binds to 127.0.0.1 and prints
// "listening on http://127.0.0.1:<port>" once it is ready.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Every request passes through handle. POST paths under /api/ are read as url-encoded forms, and
 * api answers them with a JSON envelope of code, message and data, sent with HTTP status 200 even
 * when the envelope's code is an error. Other GET paths are served by serveFile from the data
 * folder, or as a zip built in memory from a subfolder of the same name. Requests change the
 * account, code and token maps, shared across the pool's threads, only while holding the Server
 * class lock. Register and reset need a code from /api/v1/sms first, and each code works only
 * once.
 */
public class Server {
    private static Path root;                 // data folder (real path)
    private static Path stateFile;            // optional: where accounts are saved
    private static final Properties accounts = new Properties();          // mobile -> password hash
    private static final Map<String, String> codes = new HashMap<>();     // mobile -> last SMS code
    private static final Map<String, String> tokens = new HashMap<>();    // token -> mobile
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java Server.java <port> <dataDir> [stateFile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        root = Paths.get(args[1]).toRealPath();
        if (args.length > 2) {
            stateFile = Paths.get(args[2]);
            if (Files.exists(stateFile)) {
                try (Reader r = Files.newBufferedReader(stateFile, StandardCharsets.UTF_8)) {
                    accounts.load(r);
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Server::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            log(method + " " + path);
            if (path.startsWith("/api/")) {
                if (!method.equals("POST")) {
                    sendJson(ex, envelope(405, "请求方式错误", "null"));
                    return;
                }
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                sendJson(ex, api(path, parseForm(body), ex));
            } else if (method.equals("GET")) {
                serveFile(ex, path);
            } else {
                sendText(ex, 405, "method not allowed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- API -------------------------------------------------------------------------------

    private static String api(String path, Map<String, String> f, HttpExchange ex) throws IOException {
        String mobile = f.getOrDefault("mobile", "").trim();
        switch (path) {
            case "/api/v1/sms": {
                if (!validMobile(mobile)) return envelope(422, "手机号格式不正确", "null");
                String code = String.format("%06d", random.nextInt(1_000_000));
                synchronized (Server.class) { codes.put(mobile, code); }
                log("SMS to " + mobile + ": " + code);
                return envelope(200, "发送成功", "null");
            }
            case "/api/v1/register/app": {
                String err = checkNewPassword(mobile, f);
                if (err != null) return envelope(422, err, "null");
                synchronized (Server.class) {
                    if (accounts.containsKey(mobile)) return envelope(422, "该手机号已注册", "null");
                    if (!takeCode(mobile, f.get("code"))) return envelope(422, "验证码错误", "null");
                    accounts.setProperty(mobile, hash(mobile, f.get("password")));
                    saveAccounts();
                }
                return envelope(200, "注册成功", "null");
            }
            case "/api/v1/login/pwd": {
                if (!validMobile(mobile)) return envelope(422, "手机号格式不正确", "null");
                String token;
                synchronized (Server.class) {
                    String stored = accounts.getProperty(mobile);
                    if (stored == null || !stored.equals(hash(mobile, f.getOrDefault("password", ""))))
                        return envelope(401, "账号或密码错误", "null");
                    token = UUID.randomUUID().toString().replace("-", "");
                    tokens.put(token, mobile);
                }
                return envelope(200, "登录成功", "{\"type\":\"Bearer\",\"authorization\":\"" + token + "\"}");
            }
            case "/api/v1/password/reset": {
                String err = checkNewPassword(mobile, f);
                if (err != null) return envelope(422, err, "null");
                synchronized (Server.class) {
                    if (!accounts.containsKey(mobile)) return envelope(422, "账号不存在", "null");
                    if (!takeCode(mobile, f.get("code"))) return envelope(422, "验证码错误", "null");
                    accounts.setProperty(mobile, hash(mobile, f.get("password")));
                    saveAccounts();
                }
                return envelope(200, "重置成功", "\"ok\"");
            }
            case "/api/v1/version": {
                Path file = root.resolve("api/version.json");
                if (!Files.isRegularFile(file)) return envelope(404, "暂无版本信息", "null");
                String json = Files.readString(file, StandardCharsets.UTF_8).trim();
                // Make a server-relative package_url absolute, so this server's file part serves it.
                String host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
                Matcher m = Pattern.compile("(\"package_url\"\\s*:\\s*\")(/[^\"]*)\"").matcher(json);
                if (m.find()) {
                    json = json.substring(0, m.start()) + m.group(1) + "http://" + host + m.group(2) + "\""
                            + json.substring(m.end());
                }
                return envelope(200, "获取成功", json);
            }
            default:
                return envelope(404, "接口不存在", "null");
        }
    }

    private static boolean validMobile(String mobile) {
        return mobile.matches("1\\d{10}");
    }

    /** Common checks for register and reset; returns a message, or null when all is well. */
    private static String checkNewPassword(String mobile, Map<String, String> f) {
        if (!validMobile(mobile)) return "手机号格式不正确";
        String pwd = f.getOrDefault("password", "");
        if (pwd.isEmpty()) return "请输入密码";
        if (!pwd.equals(f.getOrDefault("password_confirmation", ""))) return "两次密码输入不一致";
        if (f.getOrDefault("code", "").isEmpty()) return "请输入验证码";
        return null;
    }

    /** True if the code is the last one sent to this number; a matching code is used up. */
    private static boolean takeCode(String mobile, String code) {
        String expected = codes.get(mobile);
        if (expected == null || !expected.equals(code == null ? "" : code.trim())) return false;
        codes.remove(mobile);
        return true;
    }

    private static String hash(String mobile, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((mobile + ":" + password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void saveAccounts() throws IOException {
        if (stateFile == null) return;
        try (Writer w = Files.newBufferedWriter(stateFile, StandardCharsets.UTF_8)) {
            accounts.store(w, "stand-in server accounts: mobile = sha256(mobile:password)");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String envelope(int code, String message, String dataJson) {
        return "{\"code\":" + code + ",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"data\":" + dataJson + "}";
    }

    // ---- files -----------------------------------------------------------------------------

    private static void serveFile(HttpExchange ex, String path) throws IOException {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {                 // ".." must not leave the data folder
            sendText(ex, 404, "not found");
            return;
        }
        byte[] bytes;
        if (Files.isRegularFile(file) && file.toRealPath().startsWith(root)) {
            bytes = Files.readAllBytes(file);
        } else if (path.endsWith(".zip") && isSubFolder(folderOf(file))) {
            bytes = zipFolder(folderOf(file));   // "<dir>.zip" made on the fly from "<dir>"
        } else {
            sendText(ex, 404, "not found");
            return;
        }
        send(ex, 200, contentType(file.getFileName().toString()), bytes);
    }

    private static Path folderOf(Path zipFile) {
        String name = zipFile.getFileName().toString();
        return zipFile.resolveSibling(name.substring(0, name.length() - 4));
    }

    private static boolean isSubFolder(Path dir) throws IOException {
        return Files.isDirectory(dir) && !dir.equals(root) && dir.toRealPath().startsWith(root);
    }

    /** Zips a folder in memory; entry names are relative to the folder, folders included. */
    private static byte[] zipFolder(Path dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> walk = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) walk.sorted()::iterator) {
                if (p.equals(dir)) continue;
                String name = dir.relativize(p).toString().replace(File.separatorChar, '/');
                if (Files.isDirectory(p)) {
                    zip.putNextEntry(new ZipEntry(name + "/"));
                } else {
                    zip.putNextEntry(new ZipEntry(name));
                    Files.copy(p, zip);
                }
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".csv")) return "text/csv; charset=utf-8";
        if (n.endsWith(".txt") || n.endsWith(".js")) return "text/plain; charset=utf-8";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    // ---- responses -------------------------------------------------------------------------

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
