/*
 * Small helpers: byte counts formatted for display, the default display's metrics, and intents
 * that open an email app, a share chooser and the store page.
 */
package com.rensalia.superheroes.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.Locale;

public class Utils {

    /**
     * For example 1536 gives "1.5 kB" with si and "1.5 KiB" without; below one unit, "512 B".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The exponent is how many whole units fit. For example, 1,500,000 with si gives
        // log(1.5e6) / log(1000) = 2.06, so 2, which gives "1.5 MB". A negative count is always
        // below the unit and prints as plain bytes.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        // Index exp - 1 picks k for exponent 1 and E for 6. A long can reach at most exponent 6,
        // so the index stays in range.
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static DisplayMetrics getScreenMetric(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static void launchEmailApp(Context context, String address) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        // A mailto URI with ACTION_SENDTO offers only email apps, shown through a chooser with no
        // title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareApp(Context context, String label) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, label);
        // Shares plain text holding the store page link for this package, with the label as the
        // subject.
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, label));
    }

    public static void launchMarket(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
    }
}
