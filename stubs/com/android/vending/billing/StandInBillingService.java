// Stand-in for the Play Store's billing service (version 3, "inapp" items): it lists the items that a run gives it
// and holds the purchases that it owns. Its checkout never makes a purchase: the checkout's answer is always unpaid.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub
{
    Context Ctx;

    Map<String, JSONObject> listing = new LinkedHashMap<String, JSONObject>();

    // purchase token -> item id
    protected Map<String, String> owned = new LinkedHashMap<String, String>();

    public StandInBillingService(Context ctx)
    {
        Ctx = ctx;
    }

    public void List(String sku, long priceMicros, String currencyCode) throws JSONException
    {
        listing.put(sku, new JSONObject().put("productId", sku).put("price_amount_micros", priceMicros).put("price_currency_code", currencyCode));
    }

    // The checkout's answer: the user never pays here.
    public Instrumentation.ActivityResult Checkout()
    {
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
    }

    private static Bundle Response(int code)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        // This stub skips unknown ids, and each entry carries only the id, micro price and
        // currency. The store's details also carry a formatted price, a title and a description.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (listing.containsKey(sku))
                details.add(listing.get(sku).toString());
        }
        Bundle bundle = Response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        if (!listing.containsKey(sku))
            return Response(4);
        // This stub ignores developerPayload and type. The store instead returns the payload in
        // the purchase data.
        Intent checkout = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle bundle = Response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(Ctx, 0, checkout, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        for (Map.Entry<String, String> purchase : owned.entrySet())
        {
            items.add(purchase.getValue());
            try
            {
                data.add(new JSONObject().put("packageName", packageName).put("productId", purchase.getValue()).put("purchaseToken", purchase.getKey()).toString());
            }
            catch (JSONException e)
            {
                return Response(6);
            }
        }
        // Unlike the store, this stub returns no INAPP_DATA_SIGNATURE_LIST and no continuation
        // token, and it ignores type and continuationToken.
        Bundle bundle = Response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
