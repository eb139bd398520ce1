/*
 * Sets up in-app billing and a banner ad when the activity is created, then passes each lifecycle
 * step to the banner and each billing activity result to the billing object. Billing and Ad are
 * kept as fields because later callbacks need them, and onDestroy releases both.
 */
package ixdanor.RedSquare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

public class MainActivity extends Activity
{
    public GooglePlayBilling Billing;

    public GooglePlayBilling.PurchaseInfo LastPurchase;

    public IAndroidGenericAd Ad;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // GooglePlayBilling does not read the key.
        Billing = new GooglePlayBilling(this, "");
        Billing.Connect(false);
        
        PlainBannerAd banner = new PlainBannerAd(this);
        // addContentView places the banner over the existing content inside the content
        // FrameLayout, so the banner gets FrameLayout.LayoutParams.
        addContentView(banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Ad = banner;
        Ad.Load();
        Ad.SetVisible(true);
        // This call must come after addContentView. The banner casts its layout params to
        // FrameLayout.LayoutParams, and it has no layout params before it is added.
        Ad.SetAlignament(Gravity.BOTTOM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (Billing.IsBillingRequestCode(requestCode))
        {
            LastPurchase = Billing.GetBoughtItem(resultCode, data);
            Log.i("MainActivity", Billing.LastPurchaseDetails);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        Ad.OnStart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Ad.OnResume();
    }

    @Override
    protected void onPause()
    {
        Ad.OnPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Ad.OnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Ad.OnDestroy();
        Billing.Dispose();
        super.onDestroy();
    }
}
