/*
 * Holds a pool of API keys and hands out one at a time, chosen at random in proportion to each
 * key's weight. The constructor decrypts a built-in list, then replaces it with any copy saved in
 * private preferences. Both are decrypted with Blowfish, keyed by the app's signing-certificate
 * fingerprint from AppUtils. getInstance returns null until init has run. Keys passed to
 * markKeyInvalid are skipped in selection for a day, and fetchKeys replaces the pool with a list
 * downloaded in the background, then saves it.
 */
package com.ralladex.handsfreeyoutube.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiKeyManager {

    private static ApiKeyManager instance = null;

    /**
     * Static, but assigned only in the constructor, so saveKeys needs init to have run first.
     */
    private static SharedPreferences prefs;

    /**
     * Starts empty so that pickKey and keysToJson still work when every decryption fails; with no
     * keys, currentKey stays null.
     */
    private static ApiKey[] apiKeys = new ApiKey[0];

    /**
     * Used both as cipher key material and as a request header when keys are fetched.
     */
    private static String certificateFingerprint;

    private String currentKey;

    /**
     * Milliseconds timestamp of the last pick; getKey compares it with the clock to decide when to
     * pick again.
     */
    private long lastPickTime = 0;

    private ApiKeyManager(Context context) {
        certificateFingerprint = AppUtils.getSignatureSha1(context);

        // A failure here is logged and leaves the array empty, and the saved copy read below can
        // still fill it.
        try {
            String encryptedKeys = "krjHOFWkSW3FS2aEvxabwLeMf394OW7REYOh7Qbn5YK7RYiOzNgZJ8agdD7Jj8LmQGKhjQ1ObPFcunN/ExxeInIT95H6MXRVTDynabCxZA1qkKZhFlO1Pw==";
            String json = decrypt(encryptedKeys);
            apiKeys = parseKeys(json);
        } catch (Exception exception) {
            Log.e("ApiKeysManager", "Could not decrypt API keys. " + exception.getMessage());
        }

        prefs = context.getSharedPreferences("api", Context.MODE_PRIVATE);
        String encKeys = prefs.getString("api_keys", null);
        // The saved list, written by saveKeys, overrides the built-in one so invalid marks and
        // fetched keys survive a restart; a failure to decrypt or parse it is ignored.
        if (encKeys != null) {
            try {
                apiKeys = parseKeys(decrypt(encKeys));
            } catch (Exception e) { }
        }

        pickKey();
    }

    static String getFingerprint() {
        return certificateFingerprint;
    }

    private static byte[] base64Decode(byte[] data) {
        // java.util.Base64 exists only from API level 26 (O), so older devices use Android's own
        // Base64 class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getDecoder().decode(data);
        } else return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
    }

    private static byte[] base64Encode(byte[] data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encode(data);
        } else return android.util.Base64.encode(data, android.util.Base64.DEFAULT);
    }

    /**
     * Reverses encrypt: it Base64-decodes the text, then decrypts it with the fingerprint's bytes
     * as the Blowfish key, using the provider's default mode and padding.
     */
    private static String decrypt(String val) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String fp = getFingerprint();

        SecretKeySpec sk = new SecretKeySpec(fp.getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.DECRYPT_MODE, sk);

        byte[] data = base64Decode(val.getBytes(StandardCharsets.UTF_8));
        byte[] decrypted = cipher.doFinal(data);
        return new String(decrypted);
    }

    private static String encrypt(String val) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        String fp = getFingerprint();

        SecretKeySpec sk = new SecretKeySpec(fp.getBytes(), "Blowfish");
        Cipher cipher = Cipher.getInstance("Blowfish");
        cipher.init(Cipher.ENCRYPT_MODE, sk);

        byte[] data = cipher.doFinal(val.getBytes(StandardCharsets.UTF_8));
        byte[] encoded = base64Encode(data);
        return new String(encoded);
    }

    public static ApiKeyManager getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new ApiKeyManager(context);
    }

    /**
     * An entry without "api_key" is skipped; missing weight defaults to 1.0 and invalid_since
     * to 0.
     */
    private ApiKey[] parseKeys(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        int count = array.length();
        ArrayList<ApiKey> keys = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // getJSONObject throws when an element is not an object, which fails the whole parse
            // instead of skipping that entry.
            JSONObject key = array.getJSONObject(i);
            String keyValue = key.optString("api_key", null);
            if (keyValue != null) {
                keys.add(new ApiKey(keyValue,
                        key.optLong("invalid_since", 0),
                        key.optDouble("weight", 1.0)));
            }
        }

        return keys.toArray(new ApiKey[0]);
    }

    private JSONArray keysToJson() {
        JSONArray array = new JSONArray();
        for (ApiKey apiKey : apiKeys) {
            array.put(apiKey.toJson());
        }

        return array;
    }

    /**
     * Encrypted the same way as the built-in list so the constructor can read it back; on any
     * failure the preferences keep their old value.
     */
    private void saveKeys() {
        try {
            String b64 = encrypt(keysToJson().toString());
            prefs.edit().putString("api_keys", b64).apply();
        } catch (Exception e) { }
    }

    /**
     * Weighted draw over keys that are available and have positive weight. With weights 2.0 and
     * 1.0 the total is 3.0, and a draw of 2.4 falls past [0, 2) into [2, 3), so the second key
     * wins. When no key qualifies, the total is 0, nothing matches, and currentKey keeps its
     * previous value, but the pick time still resets.
     */
    private void pickKey() {
        ArrayList<ApiKey> available = new ArrayList<>();
        for (ApiKey apiKey : apiKeys) {
            if (apiKey.isAvailable() && apiKey.weight > 0.0) available.add(apiKey);
        }

        double totalScore = 0.0;
        for (ApiKey apiKey : available) totalScore += apiKey.weight;

        double pickedScore = Math.random() * totalScore;

        double acc = 0.0;
        for (ApiKey apiKey : available) {
            if (pickedScore >= acc && pickedScore < acc + apiKey.weight) {
                currentKey = apiKey.getKey();
                break;
            } else {
                acc += apiKey.weight;
            }
        }
        lastPickTime = System.currentTimeMillis();
    }

    /**
     * Between picks the same key is returned; each re-pick is an independent draw, so it may
     * choose the same key again.
     */
    public String getKey() {
        // Randomly pick another key every minute
        if (System.currentTimeMillis() > lastPickTime + 60 * 1000) pickKey();

        return currentKey;
    }

    /**
     * Marks every matching entry, saves, then picks again. currentKey is cleared first because
     * pickKey leaves it unchanged when no key is available, and without clearing it the bad key
     * would still be handed out.
     */
    public void markKeyInvalid(String key) {
        for (ApiKey apiKey : apiKeys) {
            if (apiKey.getKey().equals(key)) apiKey.markInvalid();
        }

        saveKeys();

        if (key.equals(currentKey)) currentKey = null;
        pickKey();
    }

    /**
     * The download runs in the background and the callback runs on the main thread. On success the
     * downloaded list replaces the whole pool, including any invalid marks held so far.
     */
    public void fetchKeys() {
        new KeysFetchTask(new KeysFetchTask.KeysCallback() {
            @Override
            public void onKeysReceived(String response) {
                if (response == null) {
                    Log.e("ApiKeysManager", "Error fetching API keys from server");
                    return;
                }

                try {
                    String keys = decrypt(response);
                    apiKeys = parseKeys(keys);
                    pickKey();
                    saveKeys();
                } catch (JSONException e) {
                    Log.e("ApiKeysManager", "Could not parse decrypted response with API keys.");
                } catch (GeneralSecurityException e) {
                    Log.e("ApiKeysManager", "Could not decrypt response with API keys.");
                }
            }
        }).execute();
    }

    private static class ApiKey {
        /**
         * Public so pickKey can read it directly; a weight of 0 or less keeps the key out of every
         * draw.
         */
        public double weight = 1.0;

        private String key;

        // Unix time in seconds
        private long invalidSince = 0;

        public ApiKey(String key, long invalidSince, double weight) {
            this.key = key;
            this.invalidSince = invalidSince;
            this.weight = weight;
        }

        private boolean isAvailable() {
            // A key marked at second T becomes available again from T + 86401. An invalidSince of
            // 0 makes the key available at once.
            return System.currentTimeMillis() / 1000 > invalidSince + TimeUnit.DAYS.toSeconds(1);
        }

        public String getKey() {
            return key;
        }

        public void markInvalid() {
            invalidSince = System.currentTimeMillis() / 1000;
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("api_key", key);
                o.put("weight", weight);
                o.put("invalid_since", invalidSince);
                return o;
            } catch (JSONException e) {
                return null;
            }
        }
    }

    private static class KeysFetchTask extends AsyncTask<Void, Void, String> {

        public KeysFetchTask(KeysCallback callback) {
            this.callback = callback;
        }

        private final KeysCallback callback;

        /**
         * Sends the fingerprint in a header. Any status other than 200, or any IOException, yields
         * null, which the callback logs. Response lines are joined without their line breaks.
         */
        @Override
        protected String doInBackground(Void... voids) {
            try {
                URL url = new URL("https://licensing.example/app-licensing/handsfree-player/v2/getkeys.php");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.addRequestProperty("X-App-Certificate-Fingerprint", getFingerprint());
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) return null;

                InputStream is = connection.getInputStream();
                StringBuilder sb = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            callback.onKeysReceived(response);
        }

        public interface KeysCallback {
            public void onKeysReceived(String response);
        }
    }
}
