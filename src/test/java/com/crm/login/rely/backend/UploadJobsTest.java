/*
 * Checks upload signing, callback verification and deletion through the example application.
 * Before the context starts, a local HTTP server begins serving a freshly generated RSA public
 * key, and the key URL prefix setting is pointed at it. Callbacks signed with the matching private
 * key therefore pass verifyOSSCallback. The delete test expects the configured OSS endpoint to
 * keep bucket objects as files under target/oss.
 */
package com.crm.login.rely.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.crm.login.rely.backend.example.ExampleApplication;
import com.crm.login.rely.backend.service.OssService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.util.NestedServletException;

/**
 * The upload jobs: sign and callback through the example service, delete against the OSS stand-in
 * that .ci/run starts on the oss.endpoint of the example's settings, with its folder at target/oss.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class UploadJobsTest {

    /**
     * Reads response bodies and the decoded callback setting.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Static because the property hook that fills these fields runs before the context and before
     * any test instance exists.
     */
    static KeyPair callbackKeys;

    static String keyUrl;

    @Autowired
    MockMvc mockMvc;

    @Autowired
    OssService ossService;

    /**
     * Serves the test's own callback public key, from an address that the prefix setting allows.
     */
    @DynamicPropertySource
    static void callbackKeyServer(DynamicPropertyRegistry registry) throws Exception {
        // A new key pair each run, so only this test can produce valid callback signatures.
        callbackKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // PEM text in the form verifyOSSCallback strips and decodes.
        byte[] pem = ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(
                callbackKeys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port on the loopback interface.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path returns the same key, so any URL under the prefix works.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, pem.length);
            exchange.getResponseBody().write(pem);
            exchange.close();
        });
        server.start();
        String prefix = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        keyUrl = prefix + "key.pem";
        // Only URLs on this server pass the prefix check.
        registry.add("oss.public-key-url-prefix", () -> prefix);
    }

    String send(String path, String token, String body) throws Exception {
        return mockMvc.perform(post(path).header("Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content(body)).andReturn().getResponse().getContentAsString();
    }

    /**
     * Signs "/file/callback\n" plus signed, matching the service's text when there is no query.
     * body and signed are separate so a test can send something other than what was signed.
     */
    String callback(String body, String signed, String url) throws Exception {
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(callbackKeys.getPrivate());
        signature.update(("/file/callback\n" + signed).getBytes(StandardCharsets.UTF_8));
        return mockMvc.perform(post("/file/callback").contentType(MediaType.APPLICATION_JSON).content(body)
                .header("authorization", Base64.getEncoder().encodeToString(signature.sign()))
                .header("x-oss-pub-key-url", Base64.getEncoder().encodeToString(url.getBytes(StandardCharsets.UTF_8))))
                .andReturn().getResponse().getContentAsString();
    }

    @Test
    void signGivesAPolicySignedWithTheSecretAndTheCallback() throws Exception {
        // An empty token is fine for login; nanoTime gives an id unlikely to clash.
        String token = send("/login", "", "{\"prefix\":\"PREFIX_USER\",\"id\":" + System.nanoTime() + ",\"valid\":1}");
        JsonNode data = JSON.readTree(send("/file/sign", token, "{\"fileType\":1}")).get("data");
        // The signature must equal HMAC-SHA1 over the returned Base64 policy, keyed with the
        // configured secret.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("example-secret".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(data.get("policy").asText().getBytes())),
                data.get("signature").asText());
        JsonNode callback = JSON.readTree(Base64.getDecoder().decode(data.get("callback").asText()));
        assertEquals("http://127.0.0.1:8080/file/callback", callback.get("callbackUrl").asText());
        // MockMvc's default remote address is the loopback address, so that is the ip written into
        // callbackBody.
        assertTrue(callback.get("callbackBody").asText().contains("\"ip\":\"127.0.0.1\""));

        // A body without fileType fails the @NotNull check with 400.
        mockMvc.perform(post("/file/sign").header("Access-Token", token).contentType(MediaType.APPLICATION_JSON)
                .content("{}")).andExpect(status().isBadRequest());
        // Without a token, sign is refused with un_login.
        assertTrue(send("/file/sign", "", "{\"fileType\":1}").contains("un_login"));
    }

    @Test
    void callbackAcceptsOnlyABodySignedByOss() throws Exception {
        String body = "{\"mimeType\":\"image/png\",\"filePath\":\"img/a/b.png\",\"ip\":\"127.0.0.1\","
                + "\"size\":120,\"fileType\":1,\"height\":2,\"width\":3}";
        // Body and signed text match, so the callback succeeds and the name is the last path
        // segment.
        JsonNode result = JSON.readTree(callback(body, body, keyUrl));
        assertEquals("upload_success", result.get("message").asText());
        assertEquals("b.png", result.get("data").get("name").asText());

        String filed = "{\"code\":400,\"message\":\"upload_filed\",\"data\":null}";
        // Changing size from 120 to 121 after signing breaks the signature.
        assertEquals(filed, callback(body.replace("120", "121"), body, keyUrl));
        // A key URL outside the prefix is refused before any fetch.
        assertEquals(filed, callback(body, body, "http://localhost:1/key.pem"));
        // With no signature headers at all, the callback is refused.
        assertEquals(filed, mockMvc.perform(post("/file/callback").contentType(MediaType.APPLICATION_JSON)
                .content(body)).andReturn().getResponse().getContentAsString());

        String missing = body.replace("\"ip\":\"127.0.0.1\",", "");
        // Without the ip field, the request ends in an exception, which MockMvc rethrows wrapped
        // in NestedServletException rather than returning a result body.
        assertThrows(NestedServletException.class, () -> callback(missing, missing, keyUrl));
    }

    @Test
    void deleteRemovesTheObjectsFromTheBucket() throws Exception {
        // The object's file is created first so its removal can be checked after delete.
        Path object = Paths.get("target/oss/upload/1/gone.png");
        Files.createDirectories(object.getParent());
        Files.write(object, new byte[]{1});
        ossService.delete(Collections.singletonList("upload/1/gone.png"));
        assertFalse(Files.exists(object));
    }
}
