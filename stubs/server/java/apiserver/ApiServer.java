/*
 * Stands in for the app's HTTPS API server (sign-in, registration, SIP parameters, balance,
 * contacts check, blocked lists, account update, terms, image upload). It keeps real state in
 * memory (saved to <data dir>/state.json when a data dir is given) and prints the PIN it would
 * send by SMS. Errors come back with HTTP 200 as ErrorCode "err<n>" and ErrorDescription.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer {

    static final String CHECK_KEY_SALT = "CHECK_KEY_SALT", SIGN_SALT = "SIGN_SALT_PLACEHOLDER",
            API_SECRET = "API_SECRET_PLACEHOLDER", UPLOAD_SALT = "YOUR_CHECK_KEY_SALT";

    /** Method of each path the app calls. */
    static final Map<String, String> METHODS = new HashMap<>();
    static {
        for (String p : new String[]{"SendPinCode", "Login", "UpdateUserInfo", "SignIn", "Register", "GetSipParams",
                "GetBalance", "CheckContacts", "UploadImage"}) METHODS.put(p, "POST");
        for (String p : new String[]{"CheckPinCode", "GetTerms", "ToogleBlock", "BlockedPhoneList",
                "GetNewPhoneNumbers"}) METHODS.put(p, "GET");
    }

    static class Account {
        String userId, email, password, mobile, firstName, lastName, personalId, address, city, country, birthday,
                number, sipUser, sipPassword;
        int gender;
        double gel, usd, eur;
        List<String> blocked = new ArrayList<>();
    }

    static class State {
        int nextUserId = 1;
        Map<String, Account> accounts = new LinkedHashMap<>();
        Map<String, String> pins = new HashMap<>();
    }

    /** A refused request: answered with HTTP 200, ErrorCode and ErrorDescription. */
    static class Refused extends Exception {
        final String code;

        Refused(int code, String description) {
            super(description);
            this.code = "err" + code;
        }
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;
    private final File dataDir;
    private final Map<String, byte[]> images = new HashMap<>();
    private State state = new State();

    private ApiServer(int port, String keystore, File dataDir) throws Exception {
        this.dataDir = dataDir;
        if (dataDir != null && new File(dataDir, "state.json").exists()) {
            state = gson.fromJson(new String(Files.readAllBytes(new File(dataDir, "state.json").toPath()),
                    StandardCharsets.UTF_8), State.class);
        }
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static ApiServer start(int port, String keystore) throws Exception {
        return new ApiServer(port, keystore, null);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : "stubs/target/keystore.jks";
        File dir = args.length > 2 ? new File(args[2]) : null;
        if (dir != null) new File(dir, "images").mkdirs();
        new ApiServer(port, keystore, dir);
        System.out.println("API server on https://localhost:" + port + "/");
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            String method = ex.getRequestMethod();
            if (path.startsWith("Images/") && method.equals("GET")) {
                serveImage(ex, path.substring(7));
                return;
            }
            if (!METHODS.containsKey(path)) {
                send(ex, 404, "text/plain", ("No such path: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (!METHODS.get(path).equals(method)) {
                send(ex, 405, "text/plain", ("Use " + METHODS.get(path)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> p = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(ex, p, files);
            Object result;
            try {
                result = route(path, p, files, ex);
                save();
            } catch (Refused r) {
                Map<String, Object> err = new LinkedHashMap<>();
                err.put("ErrorCode", r.code);
                err.put("ErrorDescription", r.getMessage());
                result = err;
            }
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(result).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query string and form body (url-encoded or multipart) into p; multipart file parts into files. */
    private void readParams(HttpExchange ex, Map<String, String> p, Map<String, byte[]> files) throws IOException {
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String s = new String(body, StandardCharsets.ISO_8859_1);
            int pos = s.indexOf(boundary);
            while (pos >= 0 && !s.startsWith("--", pos + boundary.length())) {
                int start = pos + boundary.length() + 2;
                int next = s.indexOf("\r\n" + boundary, start);
                int headersEnd = s.indexOf("\r\n\r\n", start);
                if (next < 0 || headersEnd < 0) break;
                String headers = s.substring(start, headersEnd);
                String name = attr(headers, "name"), fileName = attr(headers, "filename");
                byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
                if (fileName != null) {
                    files.put(name, content);
                    p.put(name + ".filename", fileName);
                } else {
                    p.put(name, new String(content, StandardCharsets.UTF_8));
                }
                pos = next + 2;
            }
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
    }

    private static String attr(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) i = headers.indexOf(";" + name + "=\"");
        if (i < 0) return null;
        int start = i + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static void decodeForm(String s, Map<String, String> p) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            p.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    // ---- endpoints ----

    private Object route(String path, Map<String, String> p, Map<String, byte[]> files, HttpExchange ex)
            throws Refused, IOException {
        Map<String, Object> r = new LinkedHashMap<>();
        switch (path) {
            case "SendPinCode": {
                String mobile = required(p, "MobileNo");
                checkKey(p, mobile + CHECK_KEY_SALT);
                String pin = String.format("%04d", random.nextInt(10000));
                state.pins.put(digits(mobile), pin);
                System.out.println("PIN for " + mobile + ": " + pin);
                r.put("Result", true);
                break;
            }
            case "CheckPinCode": {
                String mobile = required(p, "MobileNo"), pin = v(p, "PinCode");
                checkKey(p, mobile + pin + CHECK_KEY_SALT);
                if (!pin.equals(state.pins.get(digits(mobile)))) throw new Refused(203, "Wrong PIN code");
                state.pins.remove(digits(mobile));
                r.put("Result", true);
                break;
            }
            case "Login":
            case "SignIn": {
                checkKey(p, v(p, "UserName") + v(p, "Password") + v(p, "MobileNo") + CHECK_KEY_SALT);
                Account a = byEmail(v(p, "UserName"));
                if (a == null || !a.password.equals(v(p, "Password")))
                    throw new Refused(201, "Wrong e-mail or password");
                boolean retrofit = path.equals("Login");
                r.put("UserId", a.userId);
                r.put("FirstName", a.firstName);
                r.put("LastName", a.lastName);
                r.put(retrofit ? "PersonalId" : "PersonalID", a.personalId);
                r.put(retrofit ? "SipPhoneNumber" : "PhoneNo", a.number);
                r.put("Address", a.address);
                r.put("City", a.city);
                r.put("Country", a.country);
                r.put("Gender", retrofit ? (Object) (a.gender == 0 ? "MALE" : "FEMALE") : (Object) a.gender);
                if (a.birthday != null) r.put("Birthday", a.birthday);
                break;
            }
            case "GetTerms": {
                String lang = v(p, "Lang");
                checkKey(p, lang + SIGN_SALT);
                r.put("Terms", lang.equals("ka") ? TERMS_KA : TERMS_EN);
                break;
            }
            case "ToogleBlock": {
                String phone = required(p, "PhoneNo"), blocked = v(p, "IsBlocked");
                checkKey(p, v(p, "UserId") + phone + blocked + API_SECRET);
                Account a = user(p);
                a.blocked.remove(phone);
                if (blocked.equals("true")) a.blocked.add(phone);
                r.put("Result", true);
                break;
            }
            case "BlockedPhoneList": {
                checkKey(p, v(p, "UserId") + API_SECRET);
                r.put("BlockedPhones", user(p).blocked);
                break;
            }
            case "UpdateUserInfo": {
                String birthday = p.get("Birthday"), gender = v(p, "Gender");
                checkKey(p, v(p, "UserId") + birthday + gender + API_SECRET);
                Account a = user(p);
                if (!gender.equals("0") && !gender.equals("1")) throw new Refused(102, "Wrong gender");
                if (birthday != null) {
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        df.setLenient(false);
                        df.parse(birthday);
                    } catch (ParseException e) {
                        throw new Refused(102, "Wrong birthday");
                    }
                    a.birthday = birthday;
                }
                a.gender = Integer.parseInt(gender);
                r.put("Result", true);
                break;
            }
            case "GetNewPhoneNumbers": {
                String email = v(p, "UserName");
                checkKey(p, email + CHECK_KEY_SALT);
                if (byEmail(email) != null) throw new Refused(305, "This e-mail is already registered");
                List<String> numbers = new ArrayList<>();
                while (numbers.size() < 6) {
                    String n = "2" + String.format("%06d", random.nextInt(1000000));
                    if (!numbers.contains(n) && byNumber(n) == null) numbers.add(n);
                }
                r.put("PhoneNumbers", numbers);
                break;
            }
            case "Register": {
                String[] names = {"UserName", "Password", "FirstName", "LastName", "PersonalID", "PhoneNo", "MobileNo",
                        "Address", "City", "Country"};
                StringBuilder key = new StringBuilder();
                for (String n : names) key.append(v(p, n));
                checkKey(p, key + CHECK_KEY_SALT);
                for (String n : new String[]{"UserName", "Password", "FirstName", "LastName", "PersonalID", "PhoneNo",
                        "MobileNo"}) required(p, n);
                if (byEmail(v(p, "UserName")) != null) throw new Refused(305, "This e-mail is already registered");
                for (Account o : state.accounts.values())
                    if (o.personalId.equals(v(p, "PersonalID")))
                        throw new Refused(304, "This ID card is already registered");
                if (byNumber(v(p, "PhoneNo")) != null) throw new Refused(204, "This number is already taken");
                Account a = new Account();
                a.userId = String.valueOf(state.nextUserId++);
                a.email = v(p, "UserName");
                a.password = v(p, "Password");
                a.firstName = v(p, "FirstName");
                a.lastName = v(p, "LastName");
                a.personalId = v(p, "PersonalID");
                a.number = a.sipUser = v(p, "PhoneNo");
                a.mobile = v(p, "MobileNo");
                a.address = v(p, "Address");
                a.city = v(p, "City");
                a.country = v(p, "Country");
                a.sipPassword = String.format("%08x", random.nextInt());
                state.accounts.put(a.userId, a);
                r.put("UserRegistered", true);
                break;
            }
            case "GetSipParams": {
                checkKey(p, v(p, "UserId") + CHECK_KEY_SALT);
                Account a = user(p);
                r.put("UserName", a.sipUser);
                r.put("Password", a.sipPassword);
                r.put("Server", "127.0.0.1");
                break;
            }
            case "GetBalance": {
                checkKey(p, v(p, "UserId") + CHECK_KEY_SALT);
                Account a = user(p);
                r.put("GEL", a.gel);
                r.put("USD", a.usd);
                r.put("EUR", a.eur);
                break;
            }
            case "CheckContacts": {
                String numbers = v(p, "Numbers");
                checkKey(p, numbers + CHECK_KEY_SALT);
                List<Map<String, String>> contacts = new ArrayList<>();
                for (String n : numbers.split(",")) {
                    n = n.trim();
                    for (Account a : state.accounts.values()) {
                        if (!n.isEmpty() && sameMobile(n, a.mobile)) {
                            Map<String, String> c = new LinkedHashMap<>();
                            c.put(n, a.number);
                            contacts.add(c);
                            break;
                        }
                    }
                }
                r.put("Contacts", contacts);
                break;
            }
            case "UploadImage": {
                checkKey(p, v(p, "UserId") + UPLOAD_SALT);
                user(p);
                byte[] image = files.get("Image");
                if (image == null || image.length == 0) throw new Refused(102, "No image");
                String fileName = p.get("Image.filename");
                String name = String.format("%016x", random.nextLong())
                        + (fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')) : ".png");
                if (dataDir != null) Files.write(new File(dataDir, "images/" + name).toPath(), image);
                else images.put(name, image);
                String host = ex.getRequestHeaders().getFirst("Host");
                r.put("ImageUrl", "https://" + (host != null ? host : "localhost:" + server.getAddress().getPort())
                        + "/Images/" + name);
                break;
            }
        }
        return r;
    }

    private void serveImage(HttpExchange ex, String name) throws IOException {
        byte[] image = images.get(name);
        File f = dataDir == null || name.contains("/") || name.contains("..") ? null : new File(dataDir, "images/" + name);
        if (image == null && f != null && f.isFile()) image = Files.readAllBytes(f.toPath());
        if (image == null) {
            send(ex, 404, "text/plain", "No such image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(name);
        send(ex, 200, type != null ? type : "application/octet-stream", image);
    }

    // ---- helpers ----

    private void save() throws IOException {
        if (dataDir != null)
            Files.write(new File(dataDir, "state.json").toPath(), gson.toJson(state).getBytes(StandardCharsets.UTF_8));
    }

    private static String v(Map<String, String> p, String name) {
        String value = p.get(name);
        return value != null ? value : "";
    }

    private static String required(Map<String, String> p, String name) throws Refused {
        if (v(p, name).trim().isEmpty()) throw new Refused(102, name + " is required");
        return v(p, name);
    }

    private static void checkKey(Map<String, String> p, String input) throws Refused {
        if (!hash256(input).equals(p.get("CheckKey"))) throw new Refused(101, "Wrong CheckKey");
    }

    static String hash256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Account user(Map<String, String> p) throws Refused {
        Account a = state.accounts.get(v(p, "UserId"));
        if (a == null) throw new Refused(202, "Unknown user");
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : state.accounts.values())
            if (a.email.equalsIgnoreCase(email.trim())) return a;
        return null;
    }

    private Account byNumber(String number) {
        for (Account a : state.accounts.values())
            if (a.number.equals(number)) return a;
        return null;
    }

    private static String digits(String s) {
        return s.replaceAll("[^0-9]", "");
    }

    /** Same mobile written with or without a country code: the digits match, or one ends with the other's last 9. */
    private static boolean sameMobile(String a, String b) {
        String x = digits(a), y = digits(b);
        if (x.length() < 9 || y.length() < 9) return x.equals(y) && !x.isEmpty();
        return x.endsWith(y) || y.endsWith(x);
    }

    static final String TERMS_EN = "<h2>Terms of use</h2><p>1. The service gives you a phone number for calls and"
            + " messages over the internet.</p><p>2. Calls are charged from your balance.</p><p>3. Your personal data"
            + " is used only to provide the service.</p>";
    static final String TERMS_KA = "<h2>\u10d2\u10d0\u10db\u10dd\u10e7\u10d4\u10dc\u10d4\u10d1\u10d8\u10e1"
            + " \u10ec\u10d4\u10e1\u10d4\u10d1\u10d8</h2><p>1. \u10e1\u10d4\u10e0\u10d5\u10d8\u10e1\u10d8"
            + " \u10d2\u10d0\u10eb\u10da\u10d4\u10d5\u10d7 \u10dc\u10dd\u10db\u10d4\u10e0\u10e1"
            + " \u10d6\u10d0\u10e0\u10d4\u10d1\u10d8\u10e1\u10d0 \u10d3\u10d0"
            + " \u10e8\u10d4\u10e2\u10e7\u10dd\u10d1\u10d8\u10dc\u10d4\u10d1\u10d4\u10d1\u10d8\u10e1\u10d7\u10d5\u10d8\u10e1"
            + " \u10d8\u10dc\u10e2\u10d4\u10e0\u10dc\u10d4\u10e2\u10d8\u10d7.</p><p>2."
            + " \u10d6\u10d0\u10e0\u10d4\u10d1\u10d8\u10e1 \u10e6\u10d8\u10e0\u10d4\u10d1\u10e3\u10da\u10d4\u10d1\u10d0"
            + " \u10e9\u10d0\u10db\u10dd\u10d2\u10d4\u10ed\u10e0\u10d4\u10d1\u10d0\u10d7"
            + " \u10d1\u10d0\u10da\u10d0\u10dc\u10e1\u10d8\u10d3\u10d0\u10dc.</p><p>3. \u10d7\u10e5\u10d5\u10d4\u10dc\u10e1"
            + " \u10db\u10dd\u10dc\u10d0\u10ea\u10d4\u10db\u10d4\u10d1\u10e1 \u10d5\u10d8\u10e7\u10d4\u10dc\u10d4\u10d1\u10d7"
            + " \u10db\u10ee\u10dd\u10da\u10dd\u10d3 \u10e1\u10d4\u10e0\u10d5\u10d8\u10e1\u10d8\u10e1"
            + " \u10db\u10d8\u10e1\u10d0\u10ec\u10dd\u10d3\u10d4\u10d1\u10da\u10d0\u10d3.</p>";
}
