/*
 * Issues the form fields a client needs to post a file straight to an Aliyun OSS bucket, checks
 * the signed callback OSS sends after an upload, and deletes stored objects. One OSSClient is
 * built from the injected settings when the bean starts and is shut down when the bean is
 * destroyed. sign and delete share that client, while verifyOSSCallback uses only the key URL
 * prefix and the request. sign limits each upload to a size range and to a key folder chosen by
 * file type, for 300 seconds, and attaches a callback whose body carries the client IP.
 * verifyOSSCallback rebuilds the signed text from the request path, query string and body, then
 * checks it with an RSA key fetched from an allowed URL.
 */
package com.crm.login.rely.backend.service.impl;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.internal.OSSUtils;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;
import com.crm.login.rely.backend.service.OssService;
import com.crm.rely.backend.core.dto.oss.OssSignDto;
import com.crm.rely.backend.core.entity.oss.OssSignEntity;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 阿里云oss的签名、回调验证与删除
 */
@Service
public class OssServiceImpl implements OssService {

    /**
     * 签名的有效时间，秒
     */
    private static final long EXPIRE_SECONDS = 300;

    /**
     * 上传文件的最大字节数
     */
    private static final long MAX_SIZE = 1048576000L;

    /**
     * Used to build the client and, through the client, to derive the upload host that sign
     * returns.
     */
    @Value("${oss.endpoint}")
    private String endpoint;

    @Value("${oss.bucket}")
    private String bucket;

    @Value("${oss.access-key-id}")
    private String accessKeyId;

    /**
     * Never returned to callers: the client signs policies with it, and only accessKeyId goes out
     * in OssSignDto.
     */
    @Value("${oss.access-key-secret}")
    private String accessKeySecret;

    /**
     * The address OSS posts to after an upload; it is copied into the callback setting of every
     * sign result.
     */
    @Value("${oss.callback-url}")
    private String callbackUrl;

    /**
     * 回调公钥地址必须以此开头
     */
    @Value("${oss.public-key-url-prefix}")
    private String publicKeyUrlPrefix;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Null until init runs, so sign and delete depend on the bean having started.
     */
    private OSSClient ossClient;

    /**
     * 创建oss客户端
     */
    @PostConstruct
    public void init() {
        // The builder's result is cast to OSSClient because sign calls OSSClient methods such as
        // getEndpoint and getClientConfiguration on this field.
        ossClient = (OSSClient) new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
    }

    /**
     * 关闭oss客户端
     */
    @PreDestroy
    public void shutdown() {
        ossClient.shutdown();
    }

    @Override
    public OssSignDto sign(OssSignEntity ossSignEntity, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Takes the IP from the entity itself; the four-argument form lets a caller pass an
        // address found elsewhere, such as from the request.
        return sign(ossSignEntity, ossSignEntity.getIp(), request, response);
    }

    @Override
    public OssSignDto sign(OssSignEntity ossSignEntity, String ip, HttpServletRequest request,
                           HttpServletResponse response) throws Exception {
        // The folder is the file type under upload/, so fileType 1 gives upload/1/, and every key
        // the client writes must begin with it.
        String dir = "upload/" + ossSignEntity.getFileType() + "/";
        // Expiry in epoch seconds: at a clock of 1,700,000,000 seconds it is 1,700,000,300. The
        // Date below multiplies it back to milliseconds, and the same seconds value goes to the
        // client.
        long expire = System.currentTimeMillis() / 1000 + EXPIRE_SECONDS;
        PolicyConditions conditions = new PolicyConditions();
        // Content length must lie between 0 and MAX_SIZE, which is 1,048,576,000 bytes, or 1000 ×
        // 1024 × 1024.
        conditions.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, MAX_SIZE);
        // The object key must start with dir, so one signature only lets the client write inside
        // its type's folder.
        conditions.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, dir);
        String policy = ossClient.generatePostPolicy(new Date(expire * 1000), conditions);

        // oss回调时以JSON发送，字段顺序与OssCallbackEntity相同
        String callbackBody = "{\"mimeType\":${mimeType},\"filePath\":${object},\"ip\":"
                + objectMapper.writeValueAsString(ip) + ",\"size\":${size},\"fileType\":"
                + ossSignEntity.getFileType() + ",\"height\":${imageInfo.height},\"width\":${imageInfo.width}}";
        // callbackBody leaves the ${...} variables for OSS to fill. ip goes through
        // writeValueAsString, so it arrives quoted and escaped, while fileType is written raw as a
        // JSON number. LinkedHashMap keeps the three callback entries in insertion order in the
        // encoded JSON.
        Map<String, String> callback = new LinkedHashMap<>();
        callback.put("callbackUrl", callbackUrl);
        callback.put("callbackBody", callbackBody);
        callback.put("callbackBodyType", "application/json");

        OssSignDto ossSignDto = new OssSignDto();
        ossSignDto.setAccessId(accessKeyId);
        // The policy goes out as Base64 of its UTF-8 JSON text, and the client computes the
        // signature over the same policy with the secret.
        ossSignDto.setPolicy(Base64.getEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8)));
        ossSignDto.setSignature(ossClient.calculatePostSignature(policy));
        ossSignDto.setDir(dir);
        // host is the address the client posts its form to, derived from the client's endpoint
        // together with the bucket and the client configuration.
        ossSignDto.setHost(OSSUtils.determineFinalEndpoint(ossClient.getEndpoint(), bucket,
                ossClient.getClientConfiguration()).toString());
        ossSignDto.setExpire(expire);
        // The callback map is written to JSON bytes and Base64 encoded, so it travels as a single
        // form value.
        ossSignDto.setCallback(Base64.getEncoder().encodeToString(objectMapper.writeValueAsBytes(callback)));
        return ossSignDto;
    }

    @Override
    public boolean verifyOSSCallback(HttpServletRequest request, String body) throws Exception {
        // If either header is missing or empty, the call is rejected before any network access.
        String authorization = request.getHeader("authorization");
        String pubKeyUrl = request.getHeader("x-oss-pub-key-url");
        if (Strings.isNullOrEmpty(authorization) || Strings.isNullOrEmpty(pubKeyUrl)) {
            return false;
        }
        String keyUrl = new String(Base64.getDecoder().decode(pubKeyUrl), StandardCharsets.UTF_8);
        // The prefix check runs before any connection is made, so only key URLs under the
        // configured prefix are ever fetched.
        if (!keyUrl.startsWith(publicKeyUrlPrefix)) {
            return false;
        }
        String pem;
        // Try-with-resources closes the stream whether reading succeeds or throws.
        try (InputStream in = new URL(keyUrl).openStream()) {
            pem = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Removing the BEGIN and END armor lines leaves Base64 text, and the MIME decoder skips
        // the line breaks inside it.
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        // The DER bytes are read as an X.509 SubjectPublicKeyInfo holding an RSA key.
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));

        // oss签名的内容：解码后的路径、查询串、换行与回调内容
        String authStr = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        if (!Strings.isNullOrEmpty(request.getQueryString())) {
            authStr += "?" + request.getQueryString();
        }
        authStr += "\n" + body;
        // A new Signature is made on each call, since a Signature object keeps state between
        // initVerify, update and verify.
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(publicKey);
        signature.update(authStr.getBytes(StandardCharsets.UTF_8));
        try {
            // Malformed Base64 in the authorization header, or a signature the provider rejects,
            // yields false rather than an exception.
            return signature.verify(Base64.getDecoder().decode(authorization));
        } catch (IllegalArgumentException | SignatureException e) {
            return false;
        }
    }

    @Override
    public void delete(List<String> paths) throws Exception {
        // All keys go to the configured bucket in one batch request; keys are object paths such as
        // upload/1/name.png.
        ossClient.deleteObjects(new DeleteObjectsRequest(bucket).withKeys(paths));
    }
}
