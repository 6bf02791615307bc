/*
 * Turns the server's configuration string into typed SharedPreferences entries. parseConfiguration
 * splits the text into key|value pairs, converts each recognised key to a boolean, int, float or
 * string and queues it on one editor. It joins the repeated banned-version and delay-tip keys into
 * pipe-separated lists, stamps the download time and commits once at the end. Everything sits in
 * one try block, so a single malformed number aborts the whole call and nothing is committed. The
 * server address is the exception: it is pushed to ServerApi as soon as its pair is read.
 */
package com.ralnovio.battleshipsworld.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.server.ServerApi;

import java.util.ArrayList;
import java.util.List;

public class GameConfigParser {

    private static final String TAG = "GameConfiguration";

    // Parses "key|value;key|value;..." from the server and stores the known keys in the default preferences
    public static void parseConfiguration(Context ctx, String configuration) {

        // A null configuration or any parse failure lands in the catch at the end, before commit,
        // so stored preferences stay as they were.
        try {
            final boolean debug = AppConstants.DEBUG_ENABLED;
            if (debug) Log.d(TAG, "parseGameConfigurationFromServer " + configuration);

            // Keys that may repeat are gathered here rather than written directly, because a
            // second put under the same preference name would replace the first.
            List<String> bannedLogicValues = new ArrayList<String>();
            List<String> delayLogicValues = new ArrayList<String>();

            // String.split drops trailing empty strings, so a final ';' adds no pair; an empty
            // configuration yields one empty pair that matches no key.
            String[] split = configuration.split("\\;");
            // All puts are queued on this one editor and only reach storage at the commit below.
            SharedPreferences.Editor mSharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();

            for (String pair : split) {
                // "key|" splits to just ["key"] because trailing empties are dropped, and the next
                // step turns that into key with value NULL.
                String[] keyValue = pair.split("\\|");
                // a key without a value is treated as "NULL"
                if (keyValue.length == 1)
                    keyValue = new String[]{keyValue[0], "NULL"};


                // Only pairs with exactly one separator are used; a pair containing two or more
                // '|' is ignored.
                if (keyValue != null && keyValue.length == 2) {
                    String key = keyValue[0];
                    String value = keyValue[1];
                    if (debug) Log.d(TAG, "key   : " + key);
                    if (debug) Log.d(TAG, "value : " + value);

                    // Keys match exactly and case-sensitively, and only the first matching branch
                    // runs; unrecognised keys fall through every branch and are ignored.
                    if (key.equals("auto_transition_on_startup")) {
                        // Boolean flags arrive as integers, and any non-zero value is true. A
                        // value of NULL, from a key sent without a value, makes parseInt throw and
                        // aborts the whole parse.
                        mSharedPreferencesEditor.putBoolean("auto_transition_on_startup", Integer.parseInt(value) != 0);

                    } else if (key.equals("stats_start_date")) {
                        mSharedPreferencesEditor.putString("stats_start_date", value);

                    } else if (key.equals("delay_duration")) {
                        // Integer keys throw NumberFormatException on non-numeric text, with the
                        // same all-or-nothing effect.
                        mSharedPreferencesEditor.putInt("delay_duration", Integer.parseInt(value));

                    } else if (key.equals("android_premium")) {
                        mSharedPreferencesEditor.putBoolean("android_premium", Integer.parseInt(value) != 0);

                    } else if (key.equals("android_pairstats")) {
                        mSharedPreferencesEditor.putBoolean("android_pairstats", Integer.parseInt(value) != 0);

                    } else if (key.equals("android_removedelay")) {
                        mSharedPreferencesEditor.putBoolean("android_removedelay", Integer.parseInt(value) != 0);

                    } else if (key.equals("android_hundredgames")) {
                        mSharedPreferencesEditor.putBoolean("android_hundredgames", Integer.parseInt(value) != 0);

                    } else if (key.equals("delay_frequency2")) {
                        mSharedPreferencesEditor.putInt("delay_frequency2", Integer.parseInt(value));

                    } else if (key.equals("previous_opponent_days")) {
                        mSharedPreferencesEditor.putInt("previous_opponent_days", Integer.parseInt(value));

                    } else if (key.equals("android_transition_sec")) {
                        // Float.parseFloat accepts decimals such as 1.5 and likewise throws on
                        // NULL or other text.
                        mSharedPreferencesEditor.putFloat("android_transition_sec", Float.parseFloat(value));

                    } else if (key.equals("android_banned_version")) {
                        // Each occurrence is kept in arrival order and later joined into
                        // banned_version_list.
                        bannedLogicValues.add(value);

                    } else if (key.equals("android_delay_tip")) {
                        // Both android_delay_tip and delay_tip feed the same delay_tip_list,
                        // interleaved in arrival order.
                        delayLogicValues.add(value);

                    } else if (key.equals("delay_tip")) {
                        delayLogicValues.add(value);

                    } else if (key.equals("latest_nick_change_utc")) {
                        // For string keys every occurrence of the text NULL is removed, so a
                        // missing value is stored as an empty string; the removal also applies
                        // inside longer values, turning ANULLB into AB.
                        mSharedPreferencesEditor.putString("latest_nick_change_utc", value.replaceAll("NULL", ""));

                    } else if (key.equals("refresh")) {
                        mSharedPreferencesEditor.putString("refresh", value.replaceAll("NULL", ""));

                    } else if (key.equals("use_dem")) {
                        mSharedPreferencesEditor.putString("use_dem", value.replaceAll("NULL", ""));

                    } else if (key.equals("min_age")) {
                        mSharedPreferencesEditor.putString("min_age", value.replaceAll("NULL", ""));

                    } else if (key.equals("max_age")) {
                        mSharedPreferencesEditor.putString("max_age", value.replaceAll("NULL", ""));
                    } else if (key.equals("year")) {
                        // The server key year is stored under a different preference name,
                        // birthYear, and postal is likewise stored as postalCode.
                        mSharedPreferencesEditor.putString("birthYear", value.replaceAll("NULL", ""));
                    } else if (key.equals("postal")) {
                        mSharedPreferencesEditor.putString("postalCode", value.replaceAll("NULL", ""));
                    } else if (key.equals("city")) {
                        mSharedPreferencesEditor.putString("city", value.replaceAll("NULL", ""));
                    } else if (key.equals("gender")) {
                        mSharedPreferencesEditor.putString("gender", value.replaceAll("NULL", ""));
                    } else if (key.equals("android_ad_min")) {
                        mSharedPreferencesEditor.putFloat("android_ad_min", Float.parseFloat(value));

                    } else if (key.equals("android_new_app")) {
                        mSharedPreferencesEditor.putInt("android_new_app", Integer.parseInt(value));

                    } else if (key.equals("as_u")) {
                        mSharedPreferencesEditor.putString("as_u", value.replaceAll("NULL", ""));

                    } else if (key.equals("ash_u")) {
                        mSharedPreferencesEditor.putString("ash_u", value.replaceAll("NULL", ""));

                    } else if (key.equals("gp_u")) {
                        mSharedPreferencesEditor.putString("gp_u", value.replaceAll("NULL", ""));

                    } else if (key.equals("android_mes")) {
                        mSharedPreferencesEditor.putString("android_mes", value.replaceAll("NULL", ""));

                    } else if (key.equals("android_mes_link")) {
                        mSharedPreferencesEditor.putString("android_mes_link", value.replaceAll("NULL", ""));

                    } else if (key.equals("chat_enabled")) {
                        // One server flag sets two preferences, chat and chat_check, to the same
                        // value.
                        boolean chatEnabled = Integer.parseInt(value) == 0 ? false : true;
                        mSharedPreferencesEditor.putBoolean("chat", chatEnabled);
                        mSharedPreferencesEditor.putBoolean("chat_check", chatEnabled);

                    } else if (key.equals("l1")) {
                        mSharedPreferencesEditor.putString("l1", value.replaceAll("NULL", ""));

                    } else if (key.equals("l2")) {
                        mSharedPreferencesEditor.putString("l2", value.replaceAll("NULL", ""));

                    } else if (key.equals("l3")) {
                        mSharedPreferencesEditor.putString("l3", value.replaceAll("NULL", ""));

                    } else if (key.equals("l4")) {
                        mSharedPreferencesEditor.putString("l4", value.replaceAll("NULL", ""));

                    } else if (key.equals("l5")) {
                        mSharedPreferencesEditor.putString("l5", value.replaceAll("NULL", ""));

                    } else if (key.equals("l6")) {
                        mSharedPreferencesEditor.putString("l6", value.replaceAll("NULL", ""));

                    } else if (key.equals("l1_low")) {
                        mSharedPreferencesEditor.putInt("l1_low", Integer.parseInt(value));

                    } else if (key.equals("l2_low")) {
                        mSharedPreferencesEditor.putInt("l2_low", Integer.parseInt(value));

                    } else if (key.equals("l3_low")) {
                        mSharedPreferencesEditor.putInt("l3_low", Integer.parseInt(value));

                    } else if (key.equals("l4_low")) {
                        mSharedPreferencesEditor.putInt("l4_low", Integer.parseInt(value));

                    } else if (key.equals("l5_low")) {
                        mSharedPreferencesEditor.putInt("l5_low", Integer.parseInt(value));

                    } else if (key.equals("l6_low")) {
                        mSharedPreferencesEditor.putInt("l6_low", Integer.parseInt(value));

                    } else if (key.equals("ranking_refresh_min")) {
                        mSharedPreferencesEditor.putInt("ranking_refresh_min", Integer.parseInt(value));

                    } else if (key.equals("allow_http")) {
                        mSharedPreferencesEditor.putBoolean("allow_http", Integer.parseInt(value) != 0);

                    } else if (key.equals("config_refresh_min")) {
                        mSharedPreferencesEditor.putInt("config_refresh_min", Integer.parseInt(value));

                    } else if (key.equals("ws_country")) {
                        mSharedPreferencesEditor.putString("ws_country", value.replaceAll("NULL", ""));

                    } else if (key.equals("ws_mix_country_banner")) {
                        mSharedPreferencesEditor.putString("ws_mix_country_banner", value.replaceAll("NULL", ""));

                    } else if (key.equals("android_ws_mix_country_banner_providers")) {
                        mSharedPreferencesEditor.putString("android_ws_mix_country_banner_providers", value.replaceAll("NULL", ""));

                    } else if (key.equals("ws_mix_country")) {
                        mSharedPreferencesEditor.putString("ws_mix_country", value.replaceAll("NULL", ""));

                    } else if (key.equals("ws_country_ad_frequency")) {
                        mSharedPreferencesEditor.putInt("ws_country_ad_frequency", Integer.parseInt(value));

                    } else if (key.equals("ws_country_force_display_min")) {
                        mSharedPreferencesEditor.putInt("ws_country_force_display_min", Integer.parseInt(value));

                    } else if (key.equals("other_country_force_display_min")) {
                        mSharedPreferencesEditor.putInt("other_country_force_display_min", Integer.parseInt(value));

                    } else if (key.equals("other_country_ad_frequency")) {
                        mSharedPreferencesEditor.putInt("other_country_ad_frequency", Integer.parseInt(value));

                    } else if (key.equals("android_other_banner_providers")) {
                        mSharedPreferencesEditor.putString("android_other_banner_providers", value.replaceAll("NULL", ""));

                    } else if (key.equals("android_ad_formats_1"))
                        mSharedPreferencesEditor.putString("android_ad_formats_1", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_2"))
                        mSharedPreferencesEditor.putString("android_ad_formats_2", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_3"))
                        mSharedPreferencesEditor.putString("android_ad_formats_3", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_4"))
                        mSharedPreferencesEditor.putString("android_ad_formats_4", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_5"))
                        mSharedPreferencesEditor.putString("android_ad_formats_5", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_6"))
                        mSharedPreferencesEditor.putString("android_ad_formats_6", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_7"))
                        mSharedPreferencesEditor.putString("android_ad_formats_7", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_8"))
                        mSharedPreferencesEditor.putString("android_ad_formats_8", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_9"))
                        mSharedPreferencesEditor.putString("android_ad_formats_9", value.replaceAll("NULL", ""));
                    else if (key.equals("android_ad_formats_10"))
                        mSharedPreferencesEditor.putString("android_ad_formats_10", value.replaceAll("NULL", ""));

                    else if (key.equals("vungle_show_close"))
                        mSharedPreferencesEditor.putBoolean("vungle_show_close", Integer.parseInt(value) != 0);
                    else if (key.equals("nick_change_days"))
                        mSharedPreferencesEditor.putInt("nick_change_days", Integer.parseInt(value));

                    else if (key.equals("android_server_ip")) {
                        // fall back to the stored front-end server ip when the server sends none
                        if (value.equals("NULL") || value.equals("")) {
                            // With no address from the server, the stored fe_server_ip is copied
                            // into android_server_ip and used, or an empty string if that
                            // preference was never set. This reads committed preferences, not
                            // edits queued on the editor.
                            mSharedPreferencesEditor.putString("android_server_ip", PreferenceManager.getDefaultSharedPreferences(ctx).getString("fe_server_ip", ""));
                            ServerApi.getInstance().setServerIp(PreferenceManager.getDefaultSharedPreferences(ctx).getString("fe_server_ip", ""));
                        } else {
                            // setServerIp is called immediately, before commit, so this call
                            // happens even if a later pair aborts the parse and the preference is
                            // never saved.
                            ServerApi.getInstance().setServerIp(value);
                            mSharedPreferencesEditor.putString("android_server_ip", value);
                        }
                    } else if (key.equals("android_beta_version"))
                        mSharedPreferencesEditor.putFloat("android_beta_version", Float.parseFloat(value));
                    else if (key.equals("mix_bellemex_with_others"))
                        mSharedPreferencesEditor.putBoolean("mix_bellemex_with_others", Integer.parseInt(value) != 0);
                    else if (key.equals("banner_ad_providers_android"))
                        mSharedPreferencesEditor.putString("banner_ad_providers_android", value.replaceAll("NULL", ""));
                    else if (key.equals("ad_providers_android"))
                        mSharedPreferencesEditor.putString("ad_providers_android", value.replaceAll("NULL", ""));
                    else if (key.equals("blocked"))
                        mSharedPreferencesEditor.putBoolean("blocked", Integer.parseInt(value) != 0);
                    else if (key.equals("account_verification_min"))
                        mSharedPreferencesEditor.putInt("account_verification_min", Integer.parseInt(value));
                    else if (key.equals("latest_nick_change_utc"))
                        mSharedPreferencesEditor.putString("latest_nick_change_utc", value.replaceAll("NULL", ""));
                    else if (key.equals("banner_display_count")) {
                        mSharedPreferencesEditor.putInt("banner_display_count", Integer.parseInt(value));
                        // A new banner_display_count also restarts adbanner_display_counter at 0.
                        mSharedPreferencesEditor.putInt("adbanner_display_counter", 0);
                    } else if (key.equals("banner_fetch_sec"))
                        mSharedPreferencesEditor.putInt("banner_fetch_sec", Integer.parseInt(value));
                    else if (key.equals("fullscreen_fetch_sec"))
                        mSharedPreferencesEditor.putInt("fullscreen_fetch_sec", Integer.parseInt(value));
                    else if (key.equals("delay_frequency")) {
                        mSharedPreferencesEditor.putInt("delay_frequency", Integer.parseInt(value));
                        // Likewise a new delay_frequency resets delay_frequency_last to 0.
                        mSharedPreferencesEditor.putInt("delay_frequency_last", 0);
                    } else if (key.equals("show_alert_for_message"))
                        mSharedPreferencesEditor.putInt("show_alert_for_message", Integer.parseInt(value));
                    else if (key.equals("android_takeover_center_vertical"))
                        mSharedPreferencesEditor.putBoolean("android_takeover_center_vertical", Integer.parseInt(value) != 0);
                    else if (key.equals("android_takeover_start_y"))
                        mSharedPreferencesEditor.putInt("android_takeover_start_y", Integer.parseInt(value));
                    else if (key.equals("secondary_email"))
                        mSharedPreferencesEditor.putString("secondary_email", value.replaceAll("NULL", ""));

                }

            }

            // Join buffer, replaced with a fresh builder before the second list.
            StringBuilder b = new StringBuilder();

            // Joins with '|' and no trailing separator: values 1.2 and 1.3 give "1.2|1.3".
            if (!bannedLogicValues.isEmpty()) {
                int counter = 0;
                for (String s : bannedLogicValues) {
                    if (counter > 0)
                        b.append("|");
                    b.append(s);
                    counter++;
                }
                mSharedPreferencesEditor.putString("banned_version_list", b.toString());
                if (debug) System.out.println(b.toString());
            } else {
                // With no banned-version keys the list is written as empty, so each successful
                // parse replaces the previous list instead of keeping it.
                mSharedPreferencesEditor.putString("banned_version_list", "");
            }
            b = new StringBuilder();

            if (!delayLogicValues.isEmpty()) {
                int counter = 0;
                for (String s : delayLogicValues) {
                    if (counter > 0)
                        b.append("|");
                    b.append(s);
                    counter++;
                }
                mSharedPreferencesEditor.putString("delay_tip_list", b.toString());
                if (debug) System.out.println(b.toString());
            } else {
                // As above, a configuration without delay tips clears delay_tip_list.
                mSharedPreferencesEditor.putString("delay_tip_list", "");
            }
            // Wall-clock milliseconds of this parse, recorded only when the whole string was
            // processed without an exception.
            mSharedPreferencesEditor.putLong("latestConfigurationDownload", System.currentTimeMillis());
            // commit writes synchronously on the calling thread and is the only point where queued
            // values are saved.
            mSharedPreferencesEditor.commit();
        } catch (Exception e) {
            // Reached on any exception; the editor is abandoned, so none of this call's values are
            // saved. Errors such as OutOfMemoryError are not caught here.
            if (AppConstants.DEBUG_ENABLED) e.printStackTrace();
        }
    }
}
