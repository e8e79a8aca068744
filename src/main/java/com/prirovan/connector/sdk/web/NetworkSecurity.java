/*
 * Signs backend requests with an HMAC-SHA256 scheme and returns the headers to attach.
 * generateHeader builds a signing string from the request line, the host and a GMT date. For POST,
 * PUT or PATCH with a body of known, positive length, it also adds a base64 MD5 of the body. It
 * signs the string with the secret and returns content-md5 (when present), Host, Date,
 * Content-Type and Authorization as pairs, in that order.
 */
package com.prirovan.connector.sdk.web;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.prirovan.connector.sdk.logging.C1Logger;

import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okio.Buffer;

/**
 * Class to handle the security protocol with the backend
 */
public class NetworkSecurity {

    public static final String ALGORITHM_HMAC_SHA256 = "HmacSHA256";
    public static final String KEY = "API Key";
    public static final String SECRET = "Secret";


    /**
     * The body is written into an in-memory buffer and read back as UTF-8 text.
     */
    private static String bodyToString(final RequestBody request) {
        try {
            final Buffer buffer = new Buffer();
            request.writeTo(buffer);
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    private static String convertByteArrayToString(byte[] byteArray) {
        BigInteger bigInt = new BigInteger(1, byteArray);
        String hex = bigInt.toString(16);
        while (hex.length() < 64) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Key and data are encoded with the default charset, and the base64 HMAC is returned without
     * line breaks.
     */
    static String generateHMacSHA256(final String key, final String data)  {
        Mac sha256_HMAC;
        try {
            sha256_HMAC = Mac.getInstance(ALGORITHM_HMAC_SHA256);
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(Charset.defaultCharset()), ALGORITHM_HMAC_SHA256);
            sha256_HMAC.init(secret_key);
            byte[] hash = sha256_HMAC.doFinal(data.getBytes(Charset.defaultCharset()));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Example for a GET to path /v1/items with query a=1 on host api.example: the signing string
     * is "GET /v1/items?a=1 HTTP/1.1\nhost: api.example\ndate: <formatted date>", and no
     * content-md5 pair is added.
     */
    public static List<Pair<String, String>> generateHeader(final Request request, final String keyId,
                                                            final String secret, final Date date) {
        final List<Pair<String, String>> result = new ArrayList<>();

        final String method = request.method();
        String resource = request.url().encodedPath();
        final String query = request.url().encodedQuery();
        String requestLine = method + " ";
        // The encoded query is appended only when there is one, so a URL without a query signs
        // just the path.
        if (!TextUtils.isEmpty(query)) {
            resource = resource + "?" + query;
        }
        requestLine += resource + " HTTP/1.1";
        String headers = "host: " + request.url().host();

        // Locale.US keeps day and month names in English on any device. The pattern has no zone
        // field, so " GMT" is appended after formatting in the GMT time zone.
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String formattedDate = format.format(date);
        formattedDate = formattedDate+" GMT";

        String digestLine = "";
        String contentMd5Header = "";
        // Only these methods can carry a digest, and only when the body is non-null and its contentLength()
        // value is positive. Otherwise digestLine and contentMd5Header stay empty, and content-md5
        // appears in neither the signature nor the headers.
        if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")){
            final RequestBody body = request.body();
            try{
                // OkHttp's contentLength() returns -1 when the length is unknown, so such bodies
                // are signed without a digest.
                if(body != null && body.contentLength() > 0) {
                    contentMd5Header = "content-md5";
                    final String bodyString = bodyToString(body);
                    digestLine = generateMD5(bodyString);
                    result.add(new Pair<>(contentMd5Header, digestLine));
                    // The header pair gets the bare base64 hash, while the signing string gets it
                    // as its own "content-md5: " line after the date.
                    digestLine = "\ncontent-md5: " + generateMD5(bodyString);
                }
            } catch (IOException e) {
                C1Logger.verbose(e.getMessage());
            }
        }

        final String signingString = requestLine + "\n" + headers + "\n" + "date: " +
                formattedDate + digestLine;
        final String signedString = generateHMacSHA256(secret, signingString);
        // The headers list in Authorization names the signed parts in the order they appear in the
        // signing string, and it adds content-md5 only when that part was included.
        final String signedHeadersSuffix = contentMd5Header.isEmpty() ? "" : " " + contentMd5Header;
        final String signature = String.format(Locale.US,
                "Signature keyId=%s, algorithm=%s,headers=request-line host date" + signedHeadersSuffix +
                        ",signature=%s",
                keyId, "hmac-sha256", signedString);
        result.add(new Pair<>("Host", request.url().host()));
        result.add(new Pair<>("Date", formattedDate));
        result.add(new Pair<>("Content-Type", "application/json"));
        result.add(new Pair<>("Authorization", signature));
        return result;
    }

    /**
     * The string's bytes are hashed in the default charset, and the 16-byte MD5 is returned as
     * base64 without line breaks, which is 24 characters.
     */
    public static String generateMD5(final String str) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            C1Logger.error("Algorithm not available.", e);
        }
        digest.update(str.getBytes());
        return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
    }
}
