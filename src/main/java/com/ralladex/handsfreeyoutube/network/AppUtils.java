/*
 * Stateless static helpers for formatting numbers and elapsed seconds, encoding text, building
 * share and feedback intents, and reading the app's signing certificate fingerprint.
 * getSignatureSha1 hashes the certificate and hands the digest to bytesToHex. abbreviateNumber
 * passes the decimal string of an int to abbreviateDigits. The other methods stand alone and may
 * be called in any order.
 */
package com.ralladex.handsfreeyoutube.network;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import com.ralladex.handsfreemusic.R;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.NumberFormat;

/**
 * A set of general utility methods.
 */
public class AppUtils {
    /**
     * Integer.toHexString sign-extends negative bytes, so -1 gives ffffffff and only the last two
     * digits are kept, while 10 gives a and is padded to 0a. Pairs are uppercased and joined by
     * colons with none after the last, so {10, -1} becomes 0A:FF.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i]);
            int length = hex.length();
            if (length == 1) hex = "0" + hex;
            if (length > 2) hex = hex.substring(length - 2, length);
            sb.append(hex.toUpperCase());
            if (i < (bytes.length - 1)) sb.append(':');
        }

        return sb.toString();
    }

    public static Intent createFeedbackIntent(Context context) {
        Resources resources = context.getResources();

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        // The body opens with a fixed version line, then the localised feedback message, separated
        // by CRLF pairs.
        String body = "Version 3.0 (Build 1)\r\n\r\n"
                + resources.getString(R.string.LeaveFeedbackEmailMessage)
                + "\r\n\r\n";
        // Every part is Uri-encoded into a mailto URI; with ACTION_SENDTO this limits the chooser
        // to apps that handle mailto links.
        emailIntent.setData(Uri.parse("mailto:" + Uri.encode(context.getString(R.string.feedback_email)) + "?subject=" + Uri.encode(resources.getString(R.string.LeaveFeedbackEmailSubject)) + "&body=" + Uri.encode(body)));

        return emailIntent;
    }

    public static Intent createShareIntent(String message, String subject) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        // A null subject leaves EXTRA_SUBJECT out of the intent entirely.
        if (subject != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        return sendIntent;
    }

    public static long getCurrentTimeSeconds() {
        // Integer division truncates, so 1999 ms past a whole second still counts as that second.
        return System.currentTimeMillis() / 1000L;
    }

    public static String urlEncode(String s) {
        // UTF-8 is a charset every Java platform must support, so the catch is not reached in
        // practice and the empty-string return only satisfies the compiler.
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // won't happen
        }

        return "";
    }

    public static String htmlToText(String html) {
        // API 24 and later take the legacy mode flag explicitly; older releases only offer the
        // one-argument form.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html)).toString();
    }

    public static String getSignatureSha1(Context context) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        PackageInfo packageInfo = null;

        try {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Only the first signature of the package is used. Its bytes are parsed as an X.509
        // certificate, and SHA-1 is taken over the whole encoded certificate, giving 20 bytes,
        // which bytesToHex renders as 59 characters: 20 pairs plus 19 colons.
        byte[] cert = packageInfo.signatures[0].toByteArray();
        ByteArrayInputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;

        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) cf.generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(c.getEncoded());
            hexString = bytesToHex(publicKey);
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
        }

        return hexString;
    }

    public static String abbreviateNumber(int value) {
        return abbreviateDigits(Integer.toString(value));
    }

    public static String formatCount(int value, boolean binSystem) {
        double d = value;
        String suffix = "";

        // Each branch scales the value, then floors it to one decimal so it is never rounded up
        // into the next tenth: 1,234,567 becomes 1.234567, then 12.34567 floors to 12, giving 1.2
        // with suffix M.
        if (value >= 1000000000) {
            d = d / 1000000000.0;
            d = Math.floor(d * 10.0) / 10.0;
            suffix = "B";
        } else if (value >= 1000000) {
            d = d / 1000000.0;
            d = Math.floor(d * 10.0) / 10.0;
            suffix = "M";
        } else if (d >= 1000) {
            d = d / 1000.0;
            d = Math.floor(d * 10.0) / 10.0;
            suffix = "K";
        }

        NumberFormat format = NumberFormat.getInstance();
        // Values of 10 or more show no fraction digits and NumberFormat then rounds, so 15,600
        // becomes 15.6 and prints as 16K, while 9,999 floors to 9.9 and prints as 9.9K. Separators
        // follow the default locale.
        format.setMaximumFractionDigits(d >= 10 ? 0 : 1);

        return format.format(d) + suffix;
    }

    /**
     * Works on character count alone, cutting rather than rounding: 1234567 has seven characters,
     * so its last six are dropped, giving 1M, and 999 stays as is. A leading minus sign counts
     * toward the length, so -1234 becomes -1K.
     */
    public static String abbreviateDigits(String value) {
        int length = value.length();

        if (length > 9) {
            return value.substring(0, length - 9) + "B";
        }

        if (length > 6) {
            return value.substring(0, length - 6) + "M";
        }

        if (length > 3) {
            return value.substring(0, length - 3) + "K";
        }

        return value;
    }
}
