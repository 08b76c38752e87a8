/*
 * Stand-in for the app's backend server: its question-bank part (not app code). It answers the bank
 * key exchange (user/s101_3, user/s101_4), the bank version check (user/s102) and builds the bank
 * download (answer_android.zip); backend.BackendServer serves them over HTTP.
 *
 * Its data is read from the project's own files:
 *   stubs/server/backend/bank/bank.json        the bundled bank (plain JSON, the app's Model.LocalResolve)
 *   stubs/server/backend/bank/update.json      the newer bank: its versionName and the questions it adds
 *   stubs/server/backend/bank/public_key.txt   Base64 X.509 RSA public key matching R.string.rs3
 *   stubs/server/backend/bank/aes_key.txt      Base64 of the bank's AES key
 *   src/main/res/values/crypto.xml             the algorithm names and IV the app uses (de1, de2, pd, rs1, rs2, sh)
 *   src/main/assets/img/                       the images the bank names
 * Rebuild the app's res/raw/title from bank.json, from the project dir with Gson and this class on the class
 * path: java backend.BankService src/main/res/raw/title
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BankService {

    private final Map<String, String> crypto = new HashMap<>();
    private final PublicKey publicKey;
    private final byte[] aesKey;
    private final JsonObject bundledBank;
    private final JsonObject newerBank;
    private final byte[] zip;

    /** Reads the data files relative to the project dir (the working directory under Maven). */
    public BankService() {
        this(Paths.get(System.getProperty("user.dir")));
    }

    public BankService(Path projectDir) {
        try {
            Path bankDir = projectDir.resolve("stubs/server/backend/bank");
            NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(projectDir.resolve("src/main/res/values/crypto.xml").toFile())
                    .getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element e = (Element) strings.item(i);
                crypto.put(e.getAttribute("name"), e.getTextContent().trim());
            }
            publicKey = KeyFactory.getInstance(crypto.get("rs1")).generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(read(bankDir.resolve("public_key.txt")).trim())));
            aesKey = Base64.getDecoder().decode(read(bankDir.resolve("aes_key.txt")).trim());
            bundledBank = new JsonParser().parse(read(bankDir.resolve("bank.json"))).getAsJsonObject();
            // The newer bank is the bundled one with update.json's version and added questions.
            JsonObject update = new JsonParser().parse(read(bankDir.resolve("update.json"))).getAsJsonObject();
            newerBank = bundledBank.deepCopy();
            newerBank.add("versionName", update.get("versionName"));
            newerBank.getAsJsonArray("titleList").addAll(update.getAsJsonArray("titleList"));
            zip = buildZip(newerBank, projectDir.resolve("src/main/assets/img"));
        } catch (Exception e) {
            throw new IllegalStateException("bank data could not be loaded", e);
        }
    }

    /** user/s101_3: the salt of the key exchange. */
    public Map<String, Object> createDate() {
        Map<String, Object> reply = new HashMap<>();
        reply.put("createDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return reply;
    }

    /** user/s101_4: the bank key, RSA-wrapped, when rsaKey is the digest of createDate. */
    public Map<String, Object> wrapKey(Map<String, String> req) {
        Map<String, Object> reply = new HashMap<>();
        try {
            String createDate = req.get("createDate");
            if (createDate != null && digestHex(createDate).equals(req.get("rsaKey"))) {
                Cipher cipher = Cipher.getInstance(crypto.get("rs2"));
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] keyText = Base64.getEncoder().encodeToString(aesKey).getBytes(StandardCharsets.UTF_8);
                reply.put("status", "0");
                reply.put("desKey", Base64.getEncoder().encodeToString(cipher.doFinal(keyText)));
                return reply;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        reply.put("status", "1");
        return reply;
    }

    /**
     * user/s102. CheckUpdate sends its bank's versionName (and phone) and reads Model.DBResult;
     * SplashActivity sends {} and reads a flat map with the server's versionName.
     */
    public Map<String, Object> bankVersion(Map<String, String> req) {
        String newer = newerBank.get("versionName").getAsString();
        Map<String, Object> reply = new LinkedHashMap<>();
        if (req == null || !req.containsKey("versionName")) {
            reply.put("status", "0");
            reply.put("versionName", newer);
            return reply;
        }
        int local;
        try {
            local = Integer.parseInt(req.get("versionName").replace(".", ""));
        } catch (NumberFormatException e) {
            local = 0;
        }
        Map<String, Object> versionResult = new LinkedHashMap<>();
        versionResult.put("id", 2);
        versionResult.put("versionName", newer);
        versionResult.put("status", Integer.parseInt(newer.replace(".", "")) > local ? 2 : 0);
        versionResult.put("createDate", "2019-12-01 10:00:00");
        reply.put("status", 0);
        reply.put("versionResult", versionResult);
        return reply;
    }

    /** download/answer_android.zip: the newer bank. */
    public byte[] bankZip() {
        return zip;
    }

    /** user/119: the names of the years that have questions of this subject (year_id > 0). */
    public List<String> yearNames(int subjectId) {
        TreeSet<Integer> yearIds = new TreeSet<>();
        for (JsonElement t : newerBank.getAsJsonArray("titleList")) {
            JsonObject title = t.getAsJsonObject();
            if (title.get("subject_id").getAsInt() == subjectId && title.get("year_id").getAsInt() > 0) {
                yearIds.add(title.get("year_id").getAsInt());
            }
        }
        List<String> names = new ArrayList<>();
        for (JsonElement y : newerBank.getAsJsonArray("yearList")) {
            if (yearIds.contains(y.getAsJsonObject().get("id").getAsInt())) {
                names.add(y.getAsJsonObject().get("year_name").getAsString());
            }
        }
        return names;
    }

    /** The bank in the app's format: Base64(AES-CBC(bank key, IV pd) of the UTF-8 JSON). */
    private String encrypt(JsonObject bank) throws Exception {
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        Cipher cipher = Cipher.getInstance(crypto.get("de2"));
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, crypto.get("de1")),
                new IvParameterSpec(crypto.get("pd").getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(gson.toJson(bank).getBytes(StandardCharsets.UTF_8)));
    }

    private String digestHex(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(crypto.get("sh")).digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** answer_android/title.txt and answer_android/img/<the images the bank names>. */
    private byte[] buildZip(JsonObject bank, Path imgDir) throws Exception {
        TreeSet<String> images = new TreeSet<>();
        for (JsonElement t : bank.getAsJsonArray("titleList")) {
            for (String field : new String[]{"answer_img", "explain_img"}) {
                JsonElement name = t.getAsJsonObject().get(field);
                if (name != null && !name.isJsonNull()) {
                    images.add(name.getAsString());
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry("answer_android/"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("answer_android/title.txt"));
            out.write(encrypt(bank).getBytes(StandardCharsets.US_ASCII));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("answer_android/img/"));
            out.closeEntry();
            for (String name : images) {
                out.putNextEntry(new ZipEntry("answer_android/img/" + name));
                out.write(Files.readAllBytes(imgDir.resolve(name)));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /** Writes the bundled bank (bank.json), encrypted as the app's res/raw/title, to args[0]. */
    public static void main(String[] args) throws Exception {
        BankService service = new BankService();
        Files.write(Paths.get(args[0]), service.encrypt(service.bundledBank).getBytes(StandardCharsets.US_ASCII));
    }
}
