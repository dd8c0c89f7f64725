// Stand-in for the in-app billing helper (a billing service, not rebuilt here): it always answers unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
    private static final String TAG = "IabHelper";
    // Filled ONLY by tests (markOwnedForTest): nothing in the app ever marks an item owned.
    private static final Set<String> ownedForTest = new HashSet<>();
    private int pendingRequestCode = -1;
    private String pendingSku;

    public IabHelper(Context context) {
    }

    public boolean isOwned(String sku) {
        return ownedForTest.contains(sku);
    }

    /** Opens the purchase screen; the purchase never completes, so nothing becomes owned. */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
        pendingRequestCode = requestCode;
        pendingSku = sku;
        try {
            activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No billing service to buy " + sku, e);
        }
    }

    /** True when this is the pending purchase's result; it never marks anything owned. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (pendingSku == null || requestCode != pendingRequestCode) {
            return false;
        }
        Log.i(TAG, "Purchase of " + pendingSku + " not completed: unpaid");
        pendingRequestCode = -1;
        pendingSku = null;
        return true;
    }

    /** For tests only. */
    public static void markOwnedForTest(String sku) {
        ownedForTest.add(sku);
    }

    /** For tests only. */
    public static void resetForTest() {
        ownedForTest.clear();
    }
}
