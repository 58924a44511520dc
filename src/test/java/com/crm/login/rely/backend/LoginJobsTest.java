/*
 * Runs login, token checks, logout and cross-origin handling end to end through MockMvc against
 * the example application and a real Redis. The tests read Redis directly to check the key layout.
 * The entity sits under prefix code plus id with no expiry. The account key plus "!@#" and the
 * source holds the plain token, and that token's own key expires with it. The login response body
 * is the encrypted token that later calls send as Access-Token. Ids come from a shared counter, so
 * tests never touch each other's keys.
 */
package com.crm.login.rely.backend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.crm.login.rely.backend.example.ExampleApplication;
import com.crm.login.rely.backend.interceptor.LoginInterceptor;
import com.crm.rely.backend.aspect.ControllerAop;
import com.crm.rely.backend.service.RedisService;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.method.HandlerMethod;

/**
 * The login jobs, through the example service and the real Redis.
 */
@SpringBootTest(classes = ExampleApplication.class)
@AutoConfigureMockMvc
class LoginJobsTest {

    /**
     * The exact body written for a missing or rejected login, including the null data field.
     */
    static final String UN_LOGIN = "{\"code\":401,\"message\":\"un_login\",\"data\":null}";

    /**
     * Seeded with the current time so ids are unlikely to meet keys left by earlier runs in the
     * shared Redis; incrementAndGet gives each test a distinct id.
     */
    static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());

    @Autowired
    MockMvc mockMvc;

    @Autowired
    StringRedisTemplate redis;

    @Autowired
    RedisService redisService;

    @Autowired
    ExampleApplication.ExampleLoginController controller;

    /**
     * Builds JSON in the same property order as a stored InfoEntity, so stored and returned bodies
     * can be compared as plain strings.
     */
    static String entity(String prefix, long id, int valid) {
        return "{\"prefix\":\"" + prefix + "\",\"id\":" + id + ",\"valid\":" + valid + "}";
    }

    /**
     * The response body of a login is the encrypted token, which callers pass on as Access-Token.
     */
    String login(String path, String body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(body), null);
    }

    /**
     * A null token sends no Access-Token header at all.
     */
    String call(MockHttpServletRequestBuilder request, String token) throws Exception {
        return mockMvc.perform(token == null ? request : request.header("Access-Token", token))
                .andReturn().getResponse().getContentAsString();
    }

    /** The plain token that the account's key for the source holds. */
    String plainToken(String account, String source) {
        // The stored value is a JSON string, so its quotes are stripped: a raw value "abc", quotes
        // included, gives abc.
        return redis.opsForValue().get(account + "!@#" + source).replace("\"", "");
    }

    /**
     * Redis reports -1 for a key with no expiry and -2 for a missing key.
     */
    long ttl(String key) {
        return redis.getExpire(key, TimeUnit.SECONDS);
    }

    @Test
    void loginWritesEntityAndTokenKeysWithTheirExpiry() throws Exception {
        long id = IDS.incrementAndGet();
        login("/login", entity("PREFIX_USER", id, 1));
        assertEquals(entity("PREFIX_USER", id, 1), redis.opsForValue().get("user:" + id));
        // -1 confirms the entity key never expires.
        assertEquals(-1L, ttl("user:" + id));
        long sourceTtl = ttl("user:" + id + "!@#web");
        long tokenTtl = ttl(plainToken("user:" + id, "web"));
        // The web source lasts 1800 seconds, 30 minutes; the 1790 lower bound allows for seconds
        // spent during the test.
        assertTrue(sourceTtl > 1790 && sourceTtl <= 1800 && tokenTtl > 1790 && tokenTtl <= 1800);

        login("/login/APP", entity("PREFIX_USER", id, 1));
        // App logins last 7 days, 604800 seconds; 604000 leaves room for elapsed time.
        assertTrue(ttl("user:" + id + "!@#app") > 604000 && ttl(plainToken("user:" + id, "app")) > 604000);
    }

    @Test
    void loginWithoutIdValidOrPrefixIsRefusedAndWritesNoKey() throws Exception {
        long id = IDS.incrementAndGet();
        // Each body lacks exactly one of id, valid and prefix, and each must be refused with
        // system_error.
        for (String body : new String[]{"{\"prefix\":\"PREFIX_USER\",\"valid\":1}",
                "{\"prefix\":\"PREFIX_USER\",\"id\":" + id + "}", "{\"id\":" + id + ",\"valid\":1}"}) {
            assertEquals("{\"code\":500,\"message\":\"system_error\",\"data\":null}", login("/login", body));
        }
        // The pattern matches both the entity key and any source key for this id, so no login key
        // of any kind was written.
        assertTrue(redis.keys("*:" + id + "*").isEmpty());
    }

    @Test
    void interceptorTurnsAwayMissingForgedAndExpiredTokensAndRenewsValidOnes() throws Exception {
        // First no header at all, then a header that cannot be decrypted.
        assertEquals(UN_LOGIN, call(get("/info"), null));
        assertEquals(UN_LOGIN, call(get("/info"), "forged-token"));

        long id = IDS.incrementAndGet();
        String token = login("/login", entity("PREFIX_USER", id, 1));
        String plain = plainToken("user:" + id, "web");
        // Both keys are cut to 60 seconds so that the renewal asserted below is observable.
        redis.expire(plain, 60, TimeUnit.SECONDS);
        redis.expire("user:" + id + "!@#web", 60, TimeUnit.SECONDS);
        assertEquals(entity("PREFIX_USER", id, 1), call(get("/info"), token));
        assertTrue(ttl(plain) > 1790 && ttl("user:" + id + "!@#web") > 1790);

        // Deleting only the plain token key ends the session, even though the entity and source
        // keys remain.
        redis.delete(plain);
        assertEquals(UN_LOGIN, call(get("/info"), token));
    }

    @Test
    void optionsAndExcludedPathsPassWithoutToken() throws Exception {
        // Preflight OPTIONS is answered without a token and lists the allowed methods.
        mockMvc.perform(options("/info")).andExpect(status().isOk()).andExpect(header().exists("Allow"));
        // Not intercepted, so the missing route answers 404 rather than un_login
        mockMvc.perform(get("/test/anything")).andExpect(status().isNotFound());
    }

    @Test
    void singleSignOnTurnsAwayTheEarlierTokenOnlyWhenOn() throws Exception {
        long id = IDS.incrementAndGet();
        // Under the example's settings a second login for the same account turns away the first
        // token.
        String first = login("/login", entity("PREFIX_USER", id, 1));
        String second = login("/login", entity("PREFIX_USER", id, 1));
        assertEquals(UN_LOGIN, call(get("/info"), first));
        assertEquals(entity("PREFIX_USER", id, 1), call(get("/info"), second));

        // Builds the handler by hand so preHandle can be called directly, outside MockMvc.
        HandlerMethod handler = new HandlerMethod(controller,
                ExampleApplication.ExampleLoginController.class.getMethod("info", HttpServletRequest.class));
        // With false as the second argument, both successive tokens pass, unlike the MockMvc case
        // above.
        LoginInterceptor withoutSingleSignOn = new LoginInterceptor(redisService, false, new ControllerAop());
        for (String token : new String[]{login("/login", entity("PREFIX_USER", id, 1)),
                login("/login", entity("PREFIX_USER", id, 1))}) {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/info");
            request.addHeader("Access-Token", token);
            assertTrue(withoutSingleSignOn.preHandle(request, new MockHttpServletResponse(), handler));
        }
    }

    @Test
    void restrictedCustomAccountIsTurnedAwayAndItsTokenDropped() throws Exception {
        long id = IDS.incrementAndGet();
        // valid 0 makes the account restricted.
        String token = login("/login", entity("PREFIX_CUSTOM", id, 0));
        String plain = plainToken("custom:" + id, "web");
        assertEquals("{\"code\":403,\"message\":\"restricted_login\",\"data\":null}", call(get("/info"), token));
        // Rejecting the restricted account also removes its plain token key.
        assertFalse(redis.hasKey(plain));
    }

    @Test
    void handlersTakeOnlyTheirAccountKind() throws Exception {
        long id = IDS.incrementAndGet();
        String user = login("/login", entity("PREFIX_USER", id, 1));
        String custom = login("/login", entity("PREFIX_CUSTOM", id, 1));
        // A token of one account kind on the other kind's handler gets not_permit.
        String notPermit = "{\"code\":500,\"message\":\"not_permit\",\"data\":null}";
        assertEquals(notPermit, call(get("/custom"), user));
        assertEquals(notPermit, call(get("/user"), custom));
        assertEquals(entity("PREFIX_USER", id, 1), call(get("/user"), user));
        assertEquals(entity("PREFIX_CUSTOM", id, 1), call(get("/custom"), custom));
    }

    @Test
    void loginInfoInEachFormAndBothLogouts() throws Exception {
        long id = IDS.incrementAndGet();
        String token = login("/login", entity("PREFIX_USER", id, 1));
        String expected = entity("PREFIX_USER", id, 1);
        assertEquals(expected, call(get("/info"), token));
        assertEquals(expected, call(get("/info/user"), token));
        // Three lookup forms: by default type, by account kind, and by prefix and id in the path.
        assertEquals(expected, call(get("/info/PREFIX_USER/" + id), token));

        // The plain logout ends this token's session.
        assertEquals("{\"code\":200,\"message\":\"logout_success\",\"data\":null}", call(post("/logout"), token));
        assertEquals(UN_LOGIN, call(get("/info"), token));

        token = login("/login", entity("PREFIX_USER", id, 1));
        // Logout by prefix and id ends the session just the same.
        call(post("/logout/PREFIX_USER/" + id), token);
        assertEquals(UN_LOGIN, call(get("/info"), token));
    }

    @Test
    void crossOriginGetAndPostEchoTheOrigin() throws Exception {
        String token = login("/login", entity("PREFIX_USER", IDS.incrementAndGet(), 1));
        for (MockHttpServletRequestBuilder request : new MockHttpServletRequestBuilder[]{get("/info"), post("/logout")}) {
            // For both GET and POST, the request's Origin is echoed back with credentials allowed.
            mockMvc.perform(request.header("Origin", "http://shop.example").header("Access-Token", token))
                    .andExpect(header().string("Access-Control-Allow-Origin", "http://shop.example"))
                    .andExpect(header().string("Access-Control-Allow-Credentials", "true"));
        }
    }
}
