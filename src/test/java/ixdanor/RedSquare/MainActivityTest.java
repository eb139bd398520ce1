package ixdanor.RedSquare;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.android.vending.billing.StandInBillingService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    // Test code alone: the store's checkout answers paid, and the store owns what the test gives it.
    static class PaidBillingService extends StandInBillingService
    {
        /**
         * getBuyIntent sets these, so Checkout answers for the last item that TryToBuy asked for.
         * A Checkout before any buy request would own and report a null item.
         */
        String Sku, Payload;

        PaidBillingService(Context ctx)
        {
            super(ctx);
        }

        /**
         * For example, Token("a") is "inapp:ixdanor.RedSquare:a". Each item has one token, so
         * owning an item twice keeps a single entry.
         */
        static String Token(String sku)
        {
            return "inapp:ixdanor.RedSquare:" + sku;
        }

        void Own(String sku)
        {
            owned.put(Token(sku), sku);
        }

        /**
         * owned maps each token to an item id, so ownership is looked up among the values.
         */
        boolean Owns(String sku)
        {
            return owned.containsValue(sku);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
        {
            Sku = sku;
            Payload = developerPayload;
            return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
        }

        @Override
        public ActivityResult Checkout()
        {
            // The item is owned before the answer is built, so it stays owned even when
            // GooglePlayBilling rejects the answer, as PurchaseChecks shows.
            Own(Sku);
            try
            {
                String data = new JSONObject().put("packageName", "ixdanor.RedSquare").put("orderId", "1").put("productId", Sku)
                    .put("purchaseToken", Token(Sku)).put("developerPayload", Payload).toString();
                // A paid answer holds response code 0, the purchase JSON with the recorded
                // payload, and a fixed signature text.
                return new ActivityResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                    .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "signature"));
            }
            catch (Exception e)
            {
                // JSONObject.put declares the checked JSONException, and the overriding Checkout
                // cannot throw it.
                throw new RuntimeException(e);
            }
        }
    }

    ActivityController<MainActivity> controller;

    static Application App()
    {
        return RuntimeEnvironment.getApplication();
    }

    // The host's part: the Play Store's billing service, found and bound for its action and package.
    MainActivity Start(StandInBillingService service) throws Exception
    {
        // Prices are given in micros. 1990000 is 1.99 USD, which GetItemPrice reports as 199
        // cents, and 990000 gives 99.
        service.List("a", 1990000, "USD");
        service.List("b", 990000, "USD");
        // The package manager lookup and the bindService shadow both answer only this intent, so
        // its action and package must be the ones GooglePlayBilling binds with.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "InAppBillingService";
        shadowOf(App().getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(App()).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName("com.android.vending", "InAppBillingService"), service);
        // setup() runs onCreate through onResume, so Billing.Connect happens here, and the binding
        // must be registered before this line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs queued main-thread work, such as the service connection callback, before the
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void Start() throws Exception
    {
        MainActivity activity = Start(new StandInBillingService(App()));
        assertEquals("ixdanor.RedSquare", activity.getPackageName());
        assertTrue(activity.Billing.IsServiceAvailable());
        System.out.println("Connected: " + activity.Billing.IsServiceAvailable() + "; a: " + activity.Billing.GetItemPrice("a")
            + " cents; b: " + activity.Billing.GetItemPrice("b") + " cents");
    }

    @Test
    public void Prices() throws Exception
    {
        GooglePlayBilling billing = Start(new StandInBillingService(App())).Billing;
        billing.ConnectAndQueryInfo(false, "a,b");
        assertEquals(199, billing.GetItemPrice("a"));
        assertEquals(99, billing.GetItemPrice("b"));
        // currencyName packs the code's letters one byte each. For USD that is 85<<16 | 83<<8 | 68
        // = 5591876.
        assertEquals(('U' << 16) | ('S' << 8) | 'D', billing.currencyName);
        // Item c was never listed, so the details list omits it and its price is -1.
        assertEquals(-1, billing.GetItemPrice("c"));
    }

    @Test
    public void Buy() throws Exception
    {
        // This activity is built before Start registers the service, so it has no binding and
        // buying fails.
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().Billing.TryToBuy("a", "p"));
        MainActivity activity = Start(new StandInBillingService(App()));
        assertTrue(activity.Billing.TryToBuy("a", "p"));
        // The checkout is launched with request code 13579246. PurchaseChecks passes the same
        // value to onActivityResult.
        assertEquals(13579246, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertFalse(activity.Billing.TryToBuy("c", "p"));
    }

    @Test
    public void UnpaidPurchaseIsCancelled() throws Exception
    {
        StandInBillingService service = new StandInBillingService(App());
        MainActivity activity = Start(service);
        activity.Billing.TryToBuy("a", "p");
        ActivityResult answer = service.Checkout();
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
        assertEquals(3, activity.LastPurchase.ErrorCode);
        assertTrue(activity.Billing.LastPurchaseDetails.contains("Status:Cancelled"));
    }

    @Test
    public void PurchaseChecks() throws Exception
    {
        PaidBillingService service = new PaidBillingService(App());
        MainActivity activity = Start(service);
        GooglePlayBilling billing = activity.Billing;
        billing.TryToBuy("a", "another payload");
        Intent paid = service.Checkout().getResultData();
        String data = paid.getStringExtra("INAPP_PURCHASE_DATA");

        // A GooglePlayBilling that never connected gives 1 for the same paid answer.
        assertEquals(1, new GooglePlayBilling(activity, "").GetBoughtItem(Activity.RESULT_OK, paid).ErrorCode);
        // Each check breaks one part of the paid answer. A null intent gives 2, store response 6
        // gives 4, missing data gives 5, a missing signature gives 6, unparseable data gives 9 and
        // another package gives 10.
        assertEquals(2, billing.GetBoughtItem(Activity.RESULT_OK, null).ErrorCode);
        assertEquals(4, billing.GetBoughtItem(Activity.RESULT_OK, new Intent(paid).putExtra("RESPONSE_CODE", 6)).ErrorCode);
        Intent noData = new Intent(paid);
        noData.removeExtra("INAPP_PURCHASE_DATA");
        assertEquals(5, billing.GetBoughtItem(Activity.RESULT_OK, noData).ErrorCode);
        Intent noSignature = new Intent(paid);
        noSignature.removeExtra("INAPP_DATA_SIGNATURE");
        assertEquals(6, billing.GetBoughtItem(Activity.RESULT_OK, noSignature).ErrorCode);
        assertEquals(9, billing.GetBoughtItem(Activity.RESULT_OK, new Intent(paid).putExtra("INAPP_PURCHASE_DATA", "{")).ErrorCode);
        String otherPackage = new JSONObject(data).put("packageName", "other.app").toString();
        assertEquals(10, billing.GetBoughtItem(Activity.RESULT_OK, new Intent(paid).putExtra("INAPP_PURCHASE_DATA", otherPackage)).ErrorCode);

        // The unchanged answer, delivered through the activity, ends with 11, while the service
        // already owns a because of Checkout.
        shadowOf(activity).callOnActivityResult(13579246, Activity.RESULT_OK, paid);
        assertEquals(11, activity.LastPurchase.ErrorCode);
        assertTrue(service.Owns("a"));
    }

    @Test
    public void Consume() throws Exception
    {
        PaidBillingService service = new PaidBillingService(App());
        // These items are owned before Start, so the purchases exist when billing connects.
        service.Own("a");
        service.Own("android.test.purchased");
        GooglePlayBilling billing = Start(service).Billing;
        // b is not owned, so consuming it leaves both purchases in place.
        billing.ConsumeItem("b");
        assertTrue(service.Owns("a") && service.Owns("android.test.purchased"));
        billing.ConsumeItem("a");
        assertFalse(service.Owns("a"));
        // The default item that is consumed is android.test.purchased.
        billing.ConsumeDefaultItem();
        assertFalse(service.Owns("android.test.purchased"));
    }

    @Test
    public void CloseUnbindsTheService() throws Exception
    {
        MainActivity activity = Start(new StandInBillingService(App()));
        controller.destroy();
        // onDestroy calls Billing.Dispose, which unbinds the one service connection.
        assertEquals(1, shadowOf(App()).getUnboundServiceConnections().size());
        assertFalse(activity.Billing.IsServiceAvailable());
    }

    @Test
    public void Banner() throws Exception
    {
        MainActivity activity = Start(new StandInBillingService(App()));
        PlainBannerAd banner = (PlainBannerAd)activity.Ad;
        assertTrue(banner.IsLoaded() && banner.IsVisible());
        // SetAlignament set this gravity on the FrameLayout params from addContentView, and the
        // banner's parent is the android.R.id.content frame.
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams)banner.getLayoutParams()).gravity);
        assertSame(activity.findViewById(android.R.id.content), banner.getParent());
        banner.SetVisible(false);
        assertFalse(banner.IsVisible());
        controller.destroy();
        // The activity's onDestroy calls OnDestroy, which removes the banner from its parent.
        assertNull(banner.getParent());
    }
}
