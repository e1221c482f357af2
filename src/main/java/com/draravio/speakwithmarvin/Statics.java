/*
 * Static helpers for the app: a check of the music stream volume, a first-time flag, a not-rated
 * flag and an ID kept in SharedPreferences under fixed keys, a POST request that reads a whole
 * response body into one string, and parsing of such a body into a PandoraChatObject by fixed
 * offsets around a result status, a that element and a custid.
 */
package com.draravio.speakwithmarvin;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class Statics {

    static boolean isAudioVolumeUnderHalf(AudioManager audioManager) {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Half the maximum is rounded before comparing, so with a maximum of 15 the bar is 8 (7.5
        // rounded): volume 7 gives true, volume 8 gives false.
        return Math.round(maxVolume / 2F) > currentVolume;
    }

    static boolean loadIsFirstTime(SharedPreferences sp) {
        // The default of true means a missing key counts as first time until setIsFirstTimeToFalse
        // stores false.
        return sp.getBoolean("APP_INIT", true);
    }

    static void setIsFirstTimeToFalse(SharedPreferences sp) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("APP_INIT", false);
        edit.apply();
    }

    static boolean loadIsNotRated(SharedPreferences sp) {
        // As with APP_INIT, an absent key reads as not rated.
        return sp.getBoolean("APP_RATED", true);
    }

    static void setIsNotRatedFalse(SharedPreferences sp) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("APP_RATED", false);
        edit.apply();
    }

    static String loadID(SharedPreferences sp) {
        // Gives null while no ID has been saved.
        return sp.getString("ID", null);
    }

    static void saveID(SharedPreferences sp, String id) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("ID", id);
        edit.apply();
    }

    static String getHttpResponse(String url) {
        StringBuilder sb = new StringBuilder();

        URL requestUrl = null;
        try {
            requestUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            HttpURLConnection httpConnection = (HttpURLConnection) requestUrl.openConnection();
            httpConnection.setRequestProperty("User-Agent", "");
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.connect();
            InputStream is = httpConnection.getInputStream();
            // Closing the reader closes the stream and frees the connection, also when reading fails.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                // readLine strips line breaks, so the body's lines are joined with nothing between
                // them.
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed request gives null, which the callers take as no answer.
            return null;
        }
        return sb.toString();
    }

    static String customHtmlConverter(String msg) {
        // The parentheses are escaped because replaceAll takes a regex; "((b))" becomes "<b>".
        msg = msg.replaceAll("\\(\\(", "<");
        msg = msg.replaceAll("\\)\\)", ">");
        return msg;
    }

    public static PandoraChatObject getPandoraChatObject(String response) {
        PandoraChatObject pcObject = new PandoraChatObject();

        // The offset 15 skips the 14 characters of "result status=" plus the opening quote, and
        // exactly one character is kept, so result status="0" gives "0".
        pcObject.setStatusCode(response.substring(response.indexOf("result status=") + 15, response.indexOf("result status=") + 16));

        int begin = response.indexOf("<that>") + 6;
        int end = response.indexOf("</that>");

        // The message is set only when a closing tag is found; entities are decoded first, then
        // literal "<br>" and "amp;" are removed and replaceFirst with ".$" drops the last
        // character.
        if(end != -1) pcObject.setMessage(
                Html.fromHtml(response.substring(begin, end)).toString()
                        .replace("<br>", "")
                        .replaceAll("amp;", "")
                        .replaceFirst(".$", ""));

        // The offset 8 skips "custid=" and its quote, and the client ID is always cut to exactly
        // 16 characters.
        begin = response.indexOf("custid=") + 8;

        pcObject.setClientId(response.substring(begin, begin + 16));

        return pcObject;
    }
}
