/*
 * Stand-in for the Aliyun OSS server, so that the upload jobs run on this machine. It is not OSS: it
 * does only what the project's code and one upload need, on loopback. It serves its public key at
 * /pubkey.pem (an RSA pair made at start), takes a PostObject form upload (403 unless Signature is the
 * HMAC-SHA1 of the policy under the secret), stores the file under its key in the folder, sends the
 * signed upload callback when one is given, and takes DeleteObjects.
 *
 * Run: java stubs/OssStandIn.java <port> <folder> <accessKeySecret>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class OssStandIn {

    private static Path folder;

    private static String secret;

    private static KeyPair keys;

    private static String keyUrl;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        folder = Paths.get(args[1]);
        secret = args[2];
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        keyUrl = "http://127.0.0.1:" + port + "/pubkey.pem";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OssStandIn::handle);
        // The callback fetches the public key while the upload waits for it
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("OSS stand-in on " + port + ", folder " + folder.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String query = exchange.getRequestURI().getRawQuery();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if ("GET".equals(exchange.getRequestMethod()) && "/pubkey.pem".equals(exchange.getRequestURI().getPath())) {
                String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'})
                        .encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n";
                reply(exchange, 200, "application/x-pem-file", pem.getBytes(StandardCharsets.UTF_8));
            } else if (query != null && query.startsWith("delete")) {
                deleteObjects(exchange, new String(body, StandardCharsets.UTF_8));
            } else if (contentType.startsWith("multipart/form-data")) {
                postObject(exchange, contentType, body);
            } else {
                // Any other request, including a GET of a stored object, gets 405 here, whereas
                // OSS would serve the object.
                reply(exchange, 405, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * PostObject: checks the signature, stores the file and sends the callback.
     */
    private static void postObject(HttpExchange exchange, String contentType, byte[] body) throws Exception {
        // Parts are read as ISO-8859-1 so that each byte of the file stays one char
        String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, String> fields = new HashMap<>();
        String mimeType = "application/octet-stream";
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
            if (headerEnd < 0 || !name.find()) {
                continue;
            }
            fields.put(name.group(1), part.substring(headerEnd + 4, part.length() - 2));
            Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\s;]+)").matcher(part.substring(0, headerEnd));
            if ("file".equals(name.group(1)) && type.find()) {
                mimeType = type.group(1);
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(
                mac.doFinal(fields.getOrDefault("policy", "").getBytes(StandardCharsets.UTF_8)));
        // Only the signature is checked. OSS also rejects a form whose policy has expired or whose
        // conditions the upload breaks, and it checks OSSAccessKeyId, which is ignored here.
        if (!expected.equals(fields.get("Signature"))) {
            reply(exchange, 403, "text/plain", "SignatureDoesNotMatch".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = fields.get("key");
        byte[] file = fields.get("file").getBytes(StandardCharsets.ISO_8859_1);
        Path target = folder.resolve(key);
        Files.createDirectories(target.getParent());
        Files.write(target, file);
        String callback = fields.get("callback");
        if (callback == null) {
            reply(exchange, 204, "text/plain", new byte[0]);
            return;
        }
        String settings = new String(Base64.getDecoder().decode(callback), StandardCharsets.UTF_8);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
        // Only these five variables are filled in. OSS also fills others, such as ${bucket} and
        // ${etag}, as well as custom x: variables.
        String callbackBody = jsonField(settings, "callbackBody")
                .replace("${object}", quote(key))
                .replace("${size}", String.valueOf(file.length))
                .replace("${mimeType}", quote(mimeType))
                .replace("${imageInfo.height}", image == null ? "null" : String.valueOf(image.getHeight()))
                .replace("${imageInfo.width}", image == null ? "null" : String.valueOf(image.getWidth()));
        sendCallback(exchange, URI.create(jsonField(settings, "callbackUrl")), callbackBody);
    }

    /**
     * Signs the callback as OSS does, posts it and answers with what it answered.
     */
    private static void sendCallback(HttpExchange exchange, URI url, String callbackBody) throws Exception {
        String authStr = URLDecoder.decode(url.getRawPath(), "UTF-8")
                + (url.getRawQuery() == null ? "" : "?" + url.getRawQuery()) + "\n" + callbackBody;
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(authStr.getBytes(StandardCharsets.UTF_8));
        HttpURLConnection connection = (HttpURLConnection) url.toURL().openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The callback is always sent as JSON here, whereas OSS takes the type from
        // callbackBodyType in the settings and defaults to form-urlencoded.
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("authorization", Base64.getEncoder().encodeToString(signature.sign()));
        connection.setRequestProperty("x-oss-pub-key-url",
                Base64.getEncoder().encodeToString(keyUrl.getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(callbackBody.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        byte[] answer = (status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes();
        reply(exchange, status, connection.getContentType(), answer);
    }

    /**
     * DeleteObjects: removes each named object and lists it as deleted.
     */
    private static void deleteObjects(HttpExchange exchange, String xml) throws Exception {
        // Every key is listed in the result even when the request sets Quiet, whereas OSS then
        // returns only the keys it failed to delete.
        StringBuilder result = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeleteResult>");
        Matcher key = Pattern.compile("<Key>(.*?)</Key>").matcher(xml);
        while (key.find()) {
            String name = key.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&");
            Files.deleteIfExists(folder.resolve(name));
            result.append("<Deleted><Key>").append(key.group(1)).append("</Key></Deleted>");
        }
        reply(exchange, 200, "application/xml",
                result.append("</DeleteResult>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The JSON string value of a field, unescaped.
     */
    private static String jsonField(String json, String field) {
        Matcher value = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!value.find()) {
            throw new IllegalArgumentException("callback has no " + field);
        }
        StringBuilder text = new StringBuilder();
        String raw = value.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') {
                text.append(c);
                continue;
            }
            c = raw.charAt(++i);
            if (c == 'u') {
                text.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                text.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
            }
        }
        return text.toString();
    }

    /**
     * A JSON string of the text.
     */
    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "text/plain" : type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
