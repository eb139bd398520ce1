/*
 * Wraps the Play in-app billing service (API version 3, item type "inapp") for one activity. It
 * binds to the store's billing service, caches prices and owned purchase tokens, starts buy flows,
 * and checks and consumes completed purchases. Connect binds the service, and the connection
 * callback fills Srv, sets the connection flags and runs any price query left pending by
 * ConnectAndQueryInfo. TryToBuy opens the store's buy screen. The activity's result, recognized
 * with IsBillingRequestCode, goes to GetBoughtItem, which validates the purchase data and consumes
 * it. Most calls need a live connection and return false, -1 or an error code without one.
 */
package ixdanor.RedSquare;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GooglePlayBilling {
    
    /**
     * Activity that launches the buy flow in TryToBuy; Dispose clears it.
     */
    Activity Act;
    
    /**
     * Application context used for binding the service, for package manager lookups and for the
     * package name.
     */
    Context Ctx;
    
    /**
     * Currency code of the last priced item, packed by ConvertStringValueToInt; it stays 0 until a
     * price query returns a code that contains letters.
     */
    public int currencyName;
    
    /**
     * Text report of the last purchase check, with one Key:Value line per entry; GetBoughtItem
     * rebuilds it and TryToBuy resets it to empty.
     */
    public String LastPurchaseDetails;
    
    String packageName;
    
    /**
     * Comma-separated SKU list waiting for the connection; onServiceConnected takes it, clears it
     * and queries prices once.
     */
    String listOfItemsToQueryPriceFor;
    
    boolean ConnectionEstablished;
    
    boolean ServiceAvailable;
    
    /**
     * Connect sets this false and either callback sets it true, so Connect's wait loop can stop
     * before its limit.
     */
    boolean connectionAttemptCompleted;
    
    /**
     * Maps each owned product id to its purchase token; UpdatePurchaseItemList rebuilds it from
     * scratch.
     */
    Map<String, String> purchasedItems = new HashMap<String, String>();
    
    /**
     * Maps each product id to its price in hundredths of the currency unit, or to 0 when the
     * micros text does not parse.
     */
    Map<String, Integer> itemsPrice = new HashMap<String, Integer>();
    
    ServiceConnection Conn;
    
    IInAppBillingService Srv;
    
    /**
     * Result of GetBoughtItem: the product id and 0 on success, otherwise a nonzero code telling
     * which check failed.
     */
    public class PurchaseInfo
    {
        public String Name;
        
        public int ErrorCode;
    }

    public GooglePlayBilling(Activity act, String developerPublicKey)
    {
        Act = act;
        Ctx = Act.getApplicationContext();
        packageName = Ctx.getPackageName();
        LastPurchaseDetails = "";
        currencyName = 0;
        listOfItemsToQueryPriceFor = "";
        
        ConnectionEstablished = false;
        ServiceAvailable = false;
        
        Srv = null;
        // The system calls these when it finishes binding or loses the service; both set
        // connectionAttemptCompleted so a waiting Connect stops.
        Conn = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                ConnectionEstablished = false;
                Srv = null;
                connectionAttemptCompleted = true;
            }
            
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                try
                {
                    Srv = IInAppBillingService.Stub.asInterface(service);
                    
                    // Asks whether API version 3 supports in-app items for this package; 0 means
                    // supported.
                    int result = Srv.isBillingSupported(3, packageName, "inapp");
                    if (result != 0)
                    {
                        ConnectionEstablished = false;
                        Srv = null;
                    }
                    ServiceAvailable = true;
                    ConnectionEstablished = true;
                    connectionAttemptCompleted = true;
                    OnServiceInitedDebugCallback();
                    
                    // The pending list is cleared before the query, so a later reconnection does
                    // not run it again.
                    String temp = listOfItemsToQueryPriceFor;
                    listOfItemsToQueryPriceFor = "";
                    
                    if (temp.length() > 0 && Srv != null)
                    {
                        UpdateItemPrices(temp);
                    }
                }
                catch (Exception e)
                {
                    // Any failure here leaves the object unconnected but still marks the attempt
                    // as finished.
                    e.printStackTrace();
                    
                    ConnectionEstablished = false;
                    Srv = null;
                    connectionAttemptCompleted = true;
                }
            }
        };
    }
    
    /**
     * Normalizes a RESPONSE_CODE extra. A missing value reads as 0 (success), Integer and Long
     * values are converted, and any other type yields a nonzero value, so callers treat it as a
     * failure.
     */
    private int ResponseObjectToIntValue(Object o)
    {
        if (o == null)
        {
            return 0;
        }
        if (o instanceof Integer)
        {
            return (Integer)o;
        }
        if (o instanceof Long)
        {
            return ((Long)o).intValue();
        }
        return 123456789;
    }
    
    private int IntentResponseToIntValue(Intent i)
    {
        return ResponseObjectToIntValue(i.getExtras().get("RESPONSE_CODE"));
    }

    private int BundleResponseToIntValue(Bundle bundle)
    {
        return ResponseObjectToIntValue(bundle.get("RESPONSE_CODE"));
    }
    
    /**
     * Rebuilds purchasedItems from getPurchases, following INAPP_CONTINUATION_TOKEN page by page
     * until the token is empty. It returns false on a bad response, a missing list or an
     * exception, and keeps whatever pages it read before that.
     */
    private boolean UpdatePurchaseItemList()
    {
        purchasedItems.clear();
        String continuationToken = null;
        
        do
        {
            try
            {
                Bundle ownedItems = Srv.getPurchases(3, packageName, "inapp", continuationToken);
                
                int response = BundleResponseToIntValue(ownedItems);
                if (response != 0)
                {
                    return false;
                }
                // Both lists must be present, although only the data list is read.
                if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST"))
                {
                    return false;
                }
                if (!ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST"))
                {
                    return false;
                }
                
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                if (purchaseDataList == null)
                {
                    return false;
                }
                
                int count = purchaseDataList.size();
                for (int i = 0; i < count; i++)
                {
                    try
                    {
                        JSONObject obj = new JSONObject(purchaseDataList.get(i));
                        
                        // optString returns an empty string for a missing key, so the length
                        // checks are what reject incomplete entries.
                        String product = obj.optString("productId");
                        String token = obj.optString("purchaseToken");
                        
                        if (product == null || token == null || product.length() == 0 || token.length() == 0)
                        {
                            // Ignore bad data.
                            continue;
                        }
                        
                        purchasedItems.put(product, token);
                    }
                    catch (Exception e)
                    {
                        // Ignore this bad JSON entry.
                        e.printStackTrace();
                    }
                }
                
                // A null or empty token ends the loop; otherwise the next call fetches the
                // following page.
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        } while (!TextUtils.isEmpty(continuationToken));
        
        return true;
    }
    
    /**
     * Stores the SKU list so the connection callback can fetch prices as soon as the service is
     * bound.
     */
    public void ConnectAndQueryInfo(boolean wait, String commaSeparatedListOfSkuNames)
    {
        listOfItemsToQueryPriceFor = commaSeparatedListOfSkuNames;
        Connect(wait);
    }
    
    /**
     * Binds the billing service unless a connection already exists, and returns quietly if the
     * store's service cannot be resolved or bound. With forceWait it checks every 500 ms, up to 10
     * times (about 5 seconds), for a callback to finish the attempt. Without forceWait the result
     * arrives later through Conn.
     */
    public void Connect(boolean forceWait)
    {
        if (ConnectionEstablished && Srv != null)
            return;
        
        connectionAttemptCompleted = false;
        
        int safeGuardMax = 10;
        int safeGuardCount = 0;
        
        // Check if google 'In-app Billing' service is available.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the store package means bindService cannot reach another app that
        // answers the same action.
        serviceIntent.setPackage("com.android.vending");
        
        if (Ctx.getPackageManager() == null)
        {
            return;
        }
        
        List<ResolveInfo> intentServices = Ctx.getPackageManager().queryIntentServices(serviceIntent, 0);
        if (intentServices == null)
        {
            return;
        }
        
        // An empty list means the store's billing service is absent; nothing is bound and the
        // flags keep their values.
        if (!intentServices.isEmpty())
        {
            boolean bound = Ctx.bindService(serviceIntent, Conn, Context.BIND_AUTO_CREATE);
            if (!bound)
            {
                Srv = null;
                ConnectionEstablished = false;
                return;
            }
            else
            {
                if (forceWait)
                {
                    while (!connectionAttemptCompleted && safeGuardCount < safeGuardMax)
                    {
                        try
                        {
                            Thread.sleep(500);
                            safeGuardCount++;
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Refreshes the owned list first so the current token for itemName is used. It does nothing if
     * the item is not owned and ignores consume errors.
     */
    public void ConsumeItem(String itemName)
    {
        UpdatePurchaseItemList();
        if (!purchasedItems.containsKey(itemName))
        {
            return;
        }
        
        try
        {
            String token = purchasedItems.get(itemName);
            Srv.consumePurchase(3, Ctx.getPackageName(), token);
        }
        catch (Exception e)
        {
            // ignore in case of failure
        }
    }
    
    public void ConsumeDefaultItem()
    {
        try
        {
            // Builds the token for the store's static test product from this package name and
            // consumes it; failures are ignored.
            String token = "inapp:" + Ctx.getPackageName() + ":android.test.purchased";
            Srv.consumePurchase(3, Ctx.getPackageName(), token);
        }
        catch (Exception e)
        {
            // ignore in case of failure
        }
    }
    
    /**
     * Unbinds the service, drops the activity, context and service references, and marks the
     * service unavailable.
     */
    public void Dispose()
    {
        if (Conn != null && Ctx != null)
        {
            Ctx.unbindService(Conn);
        }
        
        Ctx = null;
        Conn = null;
        Srv = null;
        Act = null;
        
        ConnectionEstablished = false;
        ServiceAvailable = false;
    }

    /**
     * Opens the store's purchase screen for sku with payLoad as the developer payload, and returns
     * true once the screen is launched, not when payment completes. It needs ServiceAvailable,
     * which only an earlier connection callback sets, and it reconnects with waiting if the
     * connection dropped.
     */
    public boolean TryToBuy(String sku, String payLoad)
    {
        LastPurchaseDetails = "";
        
        if (!ServiceAvailable)
            return false;
        
        if (!ConnectionEstablished)
        {
            Connect(true);
        }
        
        if (Srv == null || !ConnectionEstablished)
            return false;
        
        try
        {
            Bundle buyIntentBundle = Srv.getBuyIntent(3, packageName, sku, "inapp", payLoad);
            int response = BundleResponseToIntValue(buyIntentBundle);
            
            if (response != 0)
            {
                return false;
            }
            
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // This request code is the one IsBillingRequestCode recognizes, so the activity can
            // pass its result to GetBoughtItem.
            Act.startIntentSenderForResult(pendingIntent.getIntentSender(), 13579246, new Intent(), 0, 0, 0);
            
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Packs the first three ASCII letters of s, upper-cased, into one int at 8 bits each, and
     * skips all other characters. Example: "usd" gives 'U'=0x55, 'S'=0x53, 'D'=0x44, so the result
     * is 0x555344; an empty string or one with no letters gives 0.
     */
    private int ConvertStringValueToInt(String s)
    {
        int result = 0;
        int count = 0;

        for(int q = 0; q < s.length(); q++)
        {
            int c = s.charAt(q);

            if (c >= 'A' && c <= 'Z')
            {
                result = (result << 8) | c;
                if (++count == 3)
                {
                    return result;
                }
            }
            // Lower-case letters are shifted to upper case by subtracting 0x20, so both cases pack
            // to the same value.
            if (c >= 'a' && c <= 'z')
            {
                c -= 0x20;
                result = (result << 8) | c;
                if (++count == 3)
                {
                    return result;
                }
            }
        }
        
        return result;
    }

    /**
     * Queries getSkuDetails for the trimmed, non-empty SKUs, stores each returned price in
     * itemsPrice and updates currencyName. It returns false without a connection, on a nonzero
     * response or on any exception, and some items may already be stored by then.
     */
    private boolean UpdateItemPrices(String commaSeparatedListOfSkuNames)
    {
        if (!ServiceAvailable)
            return false;
        
        if (!ConnectionEstablished)
        {
            Connect(true);
        }
        
        if (Srv == null || !ConnectionEstablished)
            return false;
        
        try
        {
            String[] skuArray = commaSeparatedListOfSkuNames.split(",");
            ArrayList<String> itemIds = new ArrayList<String>();
            for (String sku : skuArray)
            {
                String currentSkuInList = sku.trim();
                if (currentSkuInList.length() > 0)
                    itemIds.add(currentSkuInList);
            }
            
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", itemIds);
            
            Bundle skuDetails = Srv.getSkuDetails(3, packageName, "inapp", querySkus);
            int response = BundleResponseToIntValue(skuDetails);
            
            if (response != 0)
            {
                return false;
            }
            
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            
            for (String detailJson : responseList)
            {
                JSONObject itemDetail = new JSONObject(detailJson);
                String productId = itemDetail.getString("productId");
                
                String priceAmountMicros = itemDetail.getString("price_amount_micros");
                
                String currencyCode = itemDetail.getString("price_currency_code");
                int currencyNameConverted = ConvertStringValueToInt(currencyCode);
                if (currencyNameConverted > 0)
                    currencyName = currencyNameConverted;
                
                try
                {
                    long millionth = Long.parseLong(priceAmountMicros);
                    // Micros are millionths of the unit, so dividing by 10000 gives hundredths:
                    // 1990000 becomes 199.
                    int cents = (int)(millionth / 10000);
                    itemsPrice.put(productId, cents);
                }
                catch (Exception e1)
                {
                    itemsPrice.put(productId, 0);
                }
            }
            
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Returns the cached price in hundredths. Otherwise it queries this single SKU, where the
     * trailing comma adds no extra entry after split and trim, and returns -1 when the query fails
     * or the store returns no price for it.
     */
    public int GetItemPrice(String sku)
    {
        if (itemsPrice.containsKey(sku))
        {
            return itemsPrice.get(sku);
        }
        
        if (UpdateItemPrices(sku + ","))
        {
            if (itemsPrice.containsKey(sku))
                return itemsPrice.get(sku);
            else
                return -1;
        }
        else
        {
            return -1;
        }
    }
    
    public boolean IsServiceAvailable()
    {
        return ServiceAvailable;
    }

    /**
     * Checks the result of a buy flow and, if every check passes, consumes the purchase so the
     * item can be bought again. Codes: 1 not connected, 2 no intent, 3 cancelled, 4 nonzero
     * response, 5 and 6 missing data or signature, 10 wrong package, 11 payload mismatch, 7 no
     * product id, 12 empty signature, 13 no token, 8 consume failed, 9 exception. Every path
     * appends a Status line to LastPurchaseDetails.
     */
    public PurchaseInfo GetBoughtItem(int resultCode, Intent intent)
    {
        PurchaseInfo info = new PurchaseInfo();
        info.Name = "";
        info.ErrorCode = 0;
        LastPurchaseDetails = "Market:GooglePlay v3\n";
        
        if (!ConnectionEstablished)
        {
            info.ErrorCode = 1;
            LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
            return info;
        }
        
        if (intent == null)
        {
            info.ErrorCode = 2;
            LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
            return info;
        }
        
        if (resultCode != Activity.RESULT_OK)
        {
            info.ErrorCode = 3;
            LastPurchaseDetails += "Status:Cancelled\n";
            return info;
        }
        
        int response = IntentResponseToIntValue(intent);
        if (response != 0)
        {
            info.ErrorCode = 4;
            LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
            return info;
        }
        
        String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
        if (purchaseData == null)
        {
            info.ErrorCode = 5;
            LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
            return info;
        }
        
        String dataSignature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
        if (dataSignature == null)
        {
            info.ErrorCode = 6;
            LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
            return info;
        }
        
        // expectedPayload is a fixed string built one character at a time, each character computed
        // from an earlier one; a purchase is accepted only when its developerPayload equals it.
        String x = "" + (char)88;
        x += (char)((x.charAt(0) + 47 ^ 6 | 0x32) - 91);
        x += (char)((x.charAt(1) ^ 0x20) + 41 ^ 0xe0);
        x += (char)((x.charAt(2) - 33 & 0x31 | 0x36) ^ 0x75);
        x += (char)((x.charAt(3) ^ 0x33) - 34);
        x += (char)(((x.charAt(1) | 0x2a) ^ 0x3b) + 14 + 2);
        x += (char)((x.charAt(0) & 0x1d | 0xd) ^ 0x4e);
        x += (char)(x.charAt(1) + 14 - 24);
        x += (char)((x.charAt(1) ^ 0x19) + 15 - 12 + 19);
        x += (char)((x.charAt(7) + 40 & 0x20 | 0x37) ^ 0x78);
        x += (char)((x.charAt(0) - 34 | 0x1e) ^ 0x14 ^ 0x70);
        x += (char)(x.charAt(1) ^ 0x28 ^ 0x34);
        x += (char)(((x.charAt(9) ^ 0xb | 0x11) ^ 0x2d) - 33);
        x += (char)(x.charAt(10) & 0xa ^ 0x4b);
        x += (char)((x.charAt(10) ^ 0x30 | 0x31) - 8 ^ 0x2b);
        x += (char)((x.charAt(12) | 0x33 | 0x12) - 33);
        x += (char)((x.charAt(5) | 0x3c) + 51 - 108);
        x += (char)(x.charAt(12) + 61 & 0x12 ^ 0x59);
        x += (char)((x.charAt(3) | 0x3e) - 56);
        x += (char)((x.charAt(17) ^ 7 | 0x23) - 44);
        x += (char)((x.charAt(6) | 0x1d | 0x3f) - 40);
        x += (char)(x.charAt(20) - 37 + 15 ^ 0x16);
        x += (char)((x.charAt(8) ^ 0x14) + 22);
        x += (char)((x.charAt(19) & 0x38 ^ 0xb) + 62);
        x += (char)(x.charAt(2) - 43 ^ 0x5d);
        x += (char)(x.charAt(7) - 64 ^ 7 ^ 0x26 ^ 0x6e);
        x += (char)((x.charAt(6) & 7 | 0x1e) ^ 0x54);
        x += (char)(((x.charAt(10) + 3 ^ 0x27) & 0x1f) + 63);
        x += (char)((x.charAt(18) & 0x16 ^ 0x36) + 37);
        x += (char)(x.charAt(21) & 0x19 ^ 0xd ^ 0x36 ^ 0x6b);
        x += (char)(x.charAt(19) + 5 ^ 0x12);
        x += (char)(((x.charAt(15) | 0x12) - 45 | 0x18) + 14);
        String expectedPayload = x;
        
        try
        {
            JSONObject jo = new JSONObject(purchaseData);
            LastPurchaseDetails += "App:" + jo.optString("packageName") + "\n";
            LastPurchaseDetails += "OrderId:" + jo.optString("orderId") + "\n";
            LastPurchaseDetails += "ProductID:" + jo.optString("productId") + "\n";
            
            // optString gives an empty string for an absent packageName, and that fails the
            // comparison.
            String pk = jo.optString("packageName");
            if (pk == null || !packageName.equals(pk))
            {
                info.ErrorCode = 10;
                LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
                return info;
            }
            
            String pyld = jo.optString("developerPayload");
            if (pyld == null || !expectedPayload.equals(pyld))
            {
                info.ErrorCode = 11;
                LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
                return info;
            }
            
            String name = jo.optString("productId");
            info.Name = name;
            
            if (name == null || name.length() == 0)
            {
                info.ErrorCode = 7;
                LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
                return info;
            }
            
            // The store's static test product skips the signature check.
            if (!name.equals("android.test.purchased"))
            {
                if (dataSignature == null || dataSignature.length() == 0)
                {
                    info.ErrorCode = 12;
                    LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
                    return info;
                }
            }
            
            String purchaseToken = jo.optString("purchaseToken");
            if (purchaseToken == null || purchaseToken.length() == 0)
            {
                info.ErrorCode = 13;
                LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
                return info;
            }
            
            // Consuming removes ownership on the store side; a nonzero answer leaves the item
            // owned and returns code 8.
            int consumeAnswer = Srv.consumePurchase(3, packageName, purchaseToken);
            if (consumeAnswer != 0)
            {
                info.ErrorCode = 8;
                LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
                return info;
            }
            
            info.ErrorCode = 0;
            LastPurchaseDetails += "Status:Completed\n";
            return info;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            info.ErrorCode = 9;
            LastPurchaseDetails += "Status:" + String.valueOf(info.ErrorCode) + "\n";
            return info;
        }
    }
    
    /**
     * True only for the request code that TryToBuy passes to startIntentSenderForResult.
     */
    public boolean IsBillingRequestCode(int requestCode)
    {
        if (requestCode == 13579246)
            return true;
        else
            return false;
    }
    
    /**
     * Runs after each connection callback that reaches the connected state; its body is empty.
     */
    private void OnServiceInitedDebugCallback()
    {
    }
}
