/*
 * Sends one tracking event at a time to a remote log store as a signed, LZ4-compressed protobuf
 * request. upload wraps the caller's map and a fresh set of device and app parameters in one
 * message, then turns it into bytes through buildLogGroup, buildLogEntries and buildLogContents.
 * It then compresses those bytes, takes an MD5 of the result, signs a canonical request string
 * with HMAC-SHA1, and POSTs with headers that repeat the signed values. The single shared instance
 * is built lazily from TapAdManager's config and app context, so those must be set before the
 * first getInstance call.
 */
package com.tapsdk.tapad.internal.upload;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.internal.network.HttpRequestClient;
import com.tapsdk.tapad.internal.tracker.experiment.ExpTdsTrackerConfig;
import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;
import com.tapsdk.tapad.internal.tracker.experiment.entities.LogProto;
import com.tapsdk.tapad.internal.tracker.experiment.util.DeviceInfo;
import com.tapsdk.tapad.internal.tracker.experiment.util.HexUtils;
import com.tapsdk.tapad.internal.tracker.experiment.util.Lz4Compressor;
import com.tapsdk.tapad.internal.utils.GUIDHelper;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.UserAgentHelper;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

public class TrackUploader {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully constructed instance.
     */
    private static volatile TrackUploader instance;
    final HttpRequestClient networkClient;
    final OkHttpClient okHttpClient = (new OkHttpClient()).newBuilder().build();

    final ExpTdsTrackerConfig trackerConfig;

    private TrackUploader() {
        TapAdConfig config = TapAdManager.get().tapAdConfig;

        this.networkClient = new HttpRequestClient.Builder().setBaseUrl("").setClient(this.okHttpClient).build();
        // The access key id joins media id, media version and a trailing "1" with underscores,
        // e.g. media id 1000 and version "2" give "1000_2_1". The media key is the secret that
        // sign uses.
        this.trackerConfig = (new ExpTdsTrackerConfig.Builder()).setTrackerId(268435471).setAccessKeyId(config.mMediaId + "_" + config.mMediaVersion + "_1").setAccessKeySecret(config.mMediaKey)
                .setEndpoint("log.tracker.example").setProject("tap-adn-log").setLogStore("adn-sdk-eventtracker")
                .setSdkVersionName("3.16.3.43").setSdkVersionCode(31603043)
                .build(TapAdManager.get().appContext);
    }

    public static TrackUploader getInstance() {
        if (TrackUploader.instance == null) {
            synchronized (TrackUploader.class) {
                if (TrackUploader.instance == null) {
                    TrackUploader.instance = new TrackUploader();
                }
            }
        }
        return TrackUploader.instance;
    }

    /**
     * The topic comes from the first message only, so the list must not be empty. upload always
     * passes exactly one message.
     */
    private LogProto.LogGroup buildLogGroup(List<ExpTrackMessage> messages) {
        LogProto.LogGroup.Builder logGroupBuilder = LogProto.LogGroup.newBuilder()
                .setTopic(messages.get(0).tdsTrackerConfig.topic);
        logGroupBuilder.addAllLogs(this.buildLogEntries(messages));
        return logGroupBuilder.build();
    }

    /**
     * Returns the Base64 of HMAC-SHA1 over the UTF-8 bytes of param, keyed by the UTF-8 bytes of
     * key. NO_WRAP keeps line breaks out of the Authorization header value.
     */
    private String sign(String param, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmacSha1 = Mac.getInstance("HmacSHA1");
        SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
        hmacSha1.init(secretKey);
        byte[] base64Bytes = Base64.encode(hmacSha1.doFinal(param.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        return new String(base64Bytes, StandardCharsets.UTF_8);
    }

    /**
     * Adds the event's own entries first, then the common parameters. A key present in both maps
     * produces two Content entries rather than one.
     */
    private List<LogProto.Content> buildLogContents(Map<String, String> logContentMap, Map<String, String> logCommonParamsMap) {
        List<LogProto.Content> contents = new ArrayList<>();

        Iterator<Map.Entry<String, String>> iterator = logContentMap.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            contents.add(LogProto.Content.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
        }

        // common params may carry nulls, send them as empty strings
        for (Map.Entry<String, String> param : logCommonParamsMap.entrySet()) {
            contents.add(LogProto.Content.newBuilder().setKey(param.getKey() == null ? "" : param.getKey())
                    .setValue(param.getValue() == null ? "" : param.getValue()).build());
        }

        return contents;
    }

    /**
     * Builds a new map on each call. t_log_id is a fresh random UUID, so every uploaded message
     * carries a distinct id.
     */
    private Map<String, String> buildCommonParams(ExpTdsTrackerConfig trackerConfig) {
        Map<String, String> commonParamsMap = new HashMap<>();
        commonParamsMap.put("sdk_version", String.valueOf(trackerConfig.sdkVersionCode));
        commonParamsMap.put("sdk_version_name", String.valueOf(trackerConfig.sdkVersionName));
        commonParamsMap.put("device_id", GUIDHelper.INSTANCE.getUID());
        commonParamsMap.put("t_log_id", UUID.randomUUID().toString());
        commonParamsMap.put("version", "1.0.2");

        commonParamsMap.put("dv", DeviceInfo.getDeviceVersion());
        commonParamsMap.put("md", DeviceInfo.getModel());
        commonParamsMap.put("cpu", DeviceInfo.getCpu());
        commonParamsMap.put("app_package_name", trackerConfig.appPackageName);
        commonParamsMap.put("app_version", trackerConfig.appVersion);
        commonParamsMap.put("ram", trackerConfig.ram);
        commonParamsMap.put("rom", trackerConfig.rom);
        commonParamsMap.put("network_type", trackerConfig.networkType);
        commonParamsMap.put("mobile_type", trackerConfig.mobileType);
        commonParamsMap.put("os", DeviceInfo.getOs());
        commonParamsMap.put("sv", DeviceInfo.getSystemVersion());
        commonParamsMap.put("brand", Build.BRAND);
        commonParamsMap.put("manufacturer", Build.MANUFACTURER);
        return commonParamsMap;
    }

    /**
     * Produces one LogEntry per message, in list order. Its time is the message's createTime in
     * seconds, narrowed to int.
     */
    private List<LogProto.LogEntry> buildLogEntries(List<ExpTrackMessage> messages) {
        List<LogProto.LogEntry> entries = new ArrayList<>();
        Iterator<ExpTrackMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            ExpTrackMessage msg = iterator.next();
            Log.d("trackerData", "contents:" + (msg.logContentsMap) + "\n common params" + (msg.logCommonParams) + "\n");
            entries.add(LogProto.LogEntry.newBuilder().setTime((int) msg.createTime)
                    .addAllContents(buildLogContents(msg.logContentsMap, msg.logCommonParams))
                    .build());
        }
        return entries;
    }

    private byte[] toBytes(List<ExpTrackMessage> msgList) {
        return buildLogGroup(msgList).toByteArray();
    }

    /**
     * Returns true only when the POST yields a status from 200 to 300 inclusive. Any exception
     * from serializing, compressing, signing or the network is logged as a warning and gives
     * false. Synchronized, so each instance sends one request at a time.
     */
    public synchronized boolean upload(HashMap<String, String> contentMap) {
        // createTime is epoch milliseconds divided down to seconds, e.g. 12345678 ms becomes
        // 12345.
        ExpTrackMessage message = new ExpTrackMessage(this.trackerConfig, contentMap, (new Date()).getTime() / 1000, this.buildCommonParams(this.trackerConfig));
        List<ExpTrackMessage> messageList = new ArrayList<>();
        messageList.add(message);
        boolean isSuccess = false;
        try {
            byte[] contentBytes = this.toBytes(messageList);

            byte[] compressBytes = Lz4Compressor.compress(contentBytes);
            Map<String, String> headerMap = new HashMap<>();

            // The digest covers the compressed body, not the raw protobuf bytes. The same
            // uppercase hex string goes into both the signature and the Content-MD5 header, so the
            // two must stay equal.
            String md5 = HexUtils.md5Hex(compressBytes).toUpperCase();
            // This timestamp is taken separately from the message's createTime. It is used in both
            // the signed string and the x-log-timestamp header.
            String timestamp = String.valueOf((new Date()).getTime() / 1000L);
            // signature covers the method, body digest, content type, x-log headers and resource path
            String sign = this.sign(String.format(Locale.US, "POST\n%s\napplication/x-protobuf\nx-log-apiversion:0.6.0\nx-log-bodyrawsize:%d\nx-log-compresstype:lz4\nx-log-signaturemethod:hmac-sha1\nx-log-timestamp:%s\n/putrecords/%s/%s", md5, contentBytes.length, timestamp, this.trackerConfig.project, this.trackerConfig.logStore), this.trackerConfig.accessKeySecret);
            // Produces "LOG <accessKeyId>:<signature>".
            String auth = String.format("LOG %s:%s", this.trackerConfig.accessKeyId, sign);

            headerMap.put("x-log-timestamp", timestamp);
            headerMap.put("Content-MD5", md5);
            headerMap.put("Content-Length", String.valueOf(compressBytes.length));
            headerMap.put("x-log-bodyrawsize", String.valueOf(contentBytes.length));
            headerMap.put("Authorization", auth);
            headerMap.put("Content-Type", "application/x-protobuf");
            headerMap.put("x-log-apiversion", "0.6.0");
            headerMap.put("x-log-compresstype", "lz4");
            headerMap.put("x-log-signaturemethod", "hmac-sha1");
            headerMap.put("Host", this.trackerConfig.endpoint);
            headerMap.put("accept", "*/*");
            headerMap.put("Accept-Encoding", "identity");
            headerMap.put("is_sdk_debug", "1");

            // The user-agent header is only added when the helper returns a non-empty string.
            final String userAgent = UserAgentHelper.getInstance().getUserAgent(this.trackerConfig.endpoint);
            if (!TextUtils.isEmpty(userAgent)) {
                headerMap.put("user-agent", userAgent);
            }
            // The path here must match the "/putrecords/project/logStore" path inside the signed
            // string.
            String url = "https://" + this.trackerConfig.endpoint + "/putrecords/" + this.trackerConfig.project + "/" + this.trackerConfig.logStore;
            int responseCode = networkClient.post(url, null, headerMap, compressBytes);
            // For example, 200 and 204 count as success, while 404 or 500 leave isSuccess false.
            isSuccess = responseCode >= 200 && responseCode <= 300;
        } catch (Exception e) {
            TapADLogger.w("log cl error:" + e.getMessage());
        }
        return isSuccess;
    }
}
