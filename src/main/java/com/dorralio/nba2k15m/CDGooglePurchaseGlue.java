/*
 * Bridges the game's native layer to in-app billing through IabHelper, reporting every result back
 * through CDAndroidNativeCalls delivery calls. onCreate builds the helper with the key supplied by
 * native code and must run before initGlue, which starts setup on the UI thread and sets the
 * purchase flag when setup succeeds. SKUs registered with addKnownSKU drive two queries. The
 * item-list query caches SKU details and owned purchases for iterateItemList, alreadyOwnSKU and
 * removePurchaseFromInventory. The entitlement query reports each owned SKU straight back to
 * native code. Purchases started by startTransaction and consumptions started by consumePurchase
 * complete asynchronously in listeners, which then deliver their results.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dorralio.nba2k15m.google.billing.IabHelper;
import com.dorralio.nba2k15m.google.billing.IabResult;
import com.dorralio.nba2k15m.google.billing.Inventory;
import com.dorralio.nba2k15m.google.billing.Purchase;
import com.dorralio.nba2k15m.google.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CDGooglePurchaseGlue
{
    /**
     * Log tag for every message in this class; the helper's debug tag is this tag with "$"
     * appended.
     */
    private static final String TAG = "DorraLio";
    
    // Keeps references to android native entities.
    private Activity mActivity = null;
    /**
     * Created in onCreate and set to null in onDestroy; most public methods that use it check for
     * null first.
     */
    private IabHelper mHelper = null;
    
    /**
     * Set only by the setup callback in initGlue and never cleared, so it stays false until setup
     * succeeds.
     */
    private boolean bCanMakePurchase = false;
    /**
     * Nothing in this class assigns it, so isInSandbox returns false.
     */
    private boolean bIsInSandbox = false;
    
    /**
     * Replaced by a fresh list in both inventory callbacks, so iterateItemList sees only what the
     * most recent query left here.
     */
    private List<SkuDetails> mSKUDetailsList;
    /**
     * Null until the first item-list query finishes; alreadyOwnSKU and removePurchaseFromInventory
     * read it.
     */
    private List<Purchase> mOwnedPurchases;
    /**
     * The order of addition is the order in which both inventory listeners examine and report
     * SKUs.
     */
    private List<String> mKnownSKUs;
    
    // For onActivityResult.
    private static final int RC_REQUEST = 20002;
    
    /**
     * Creates the lists and the helper that the other methods rely on, so it must run first;
     * talking to the store does not begin until initGlue.
     */
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        Log.i(TAG, "$$$ CDGooglePurchaseGlue.onCreate()");
        
        mActivity = activity;
        mSKUDetailsList = new ArrayList<SkuDetails>();
        mKnownSKUs = new ArrayList<String>();
        
        final String base64EncodedPublicKey = CDAndroidNativeCalls.returnGooglePlayPublicKey();
        
        mHelper = new IabHelper(mActivity, base64EncodedPublicKey);
        
        // Enables or disable debug logging through LogCat during development.
        // The tag is a filter to recognize your app's billing messages in LogCat.
        final boolean bDebugLogging = false;
        final String debugTag = TAG + "$";
        // bDebugLogging is the constant false, so the helper's debug output stays off.
        mHelper.enableDebugLogging(bDebugLogging, debugTag);
    }
    
    public void onStart(android.app.Activity activity)
    {
    }
    
    // Connects to Android Billing API and check if we can make purchases.
    public void initGlue()
    {
        Log.i(TAG, "$$$ CDGooglePurchaseGlue.initGlue()");
        // Setup is started on the UI thread and its result arrives later in the listener, so
        // canMakePurchase can still return false right after this returns.
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Log.d(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Starting setup.");
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
                {
                    public void onIabSetupFinished(IabResult result)
                    {
                        Log.d(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Setup finished.");
                        if (result.isSuccess())
                        {
                            Log.i(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Connected to Google Play server");
                            bCanMakePurchase = true;
                        }
                        else
                        {
                            // On failure the flag is left false, so canMakePurchase keeps
                            // reporting that purchases are unavailable.
                            Log.e(TAG, "$$$ CDGooglePurchaseGlue.initGlue(): Can't connect to Google Play server: " + result);
                        }
                    }
                });
            }
        });
    }
    
    public void onResume()
    {
        
    }
    
    public void onStop()
    {
        
    }
    
    public void onDestroy()
    {
        Log.d(TAG, "$$$ CDGooglePurchaseGlue.onDestroy() Destroying helper.");
        // Nulling the field after dispose turns requestEntitlements, requestItemList and
        // consumePurchase into no-ops.
        if (mHelper != null)
        {
            mHelper.dispose();
        }
        mHelper = null;
    }
    
    /**
     * Every result is offered to the helper first; results it does not claim are ignored here.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if (mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            Log.d(TAG, "$$$ CDGooglePurchaseGlue.onActivityResult() handled by " + "IABUtil.");
            return;
        }
    }
    
    /**
     * Returns idString at once, before the flow has run; idString goes to launchPurchaseFlow as
     * its last argument, and mPurchaseFinishedListener later reports the purchase's developer
     * payload, or the extraData the helper hands back, as the identifier.
     */
    public String startTransaction(String skuString, String idString)
    {
        Log.i(TAG, "$$$ CDGooglePurchaseGlue.startTransaction(" + skuString + ", " + idString + ")");
        final String fSKUString = skuString;
        final String fIDString = idString;
        final Activity fActivity = mActivity;
        final IabHelper mHelper = this.mHelper;
        
        fActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Reads the field through CDGooglePurchaseGlue.this, not the local copy taken
                // above, so it uses whichever helper is current when the runnable runs.
                CDGooglePurchaseGlue.this.mHelper.launchPurchaseFlow(fActivity, fSKUString, RC_REQUEST, mPurchaseFinishedListener, fIDString);
            }
        });
        
        return idString;
    }
    
    public boolean canMakePurchase()
    {
        return bCanMakePurchase;
    }
    
    public boolean isInSandbox()
    {
        return bIsInSandbox;
    }
    
    /**
     * The result goes to mRestorePurchasesListener, which reports entitlements straight to native
     * code and does not fill mOwnedPurchases.
     */
    public void requestEntitlements()
    {
        Log.d(TAG, "$$$ CDGooglePurchaseGlue.requestEntitlements() Querying entitlements.");
        if (mHelper != null)
        {
            mHelper.queryInventoryAsync(mRestorePurchasesListener);
        }
    }
    
    public void addKnownSKU(String sku)
    {
        Log.d(TAG, "$$$ CDGooglePurchaseGlue.addKnownSKU(" + sku + ")");
        mKnownSKUs.add(sku);
    }

    /**
     * The result goes to mInventoryListener, which rebuilds the caches; call iterateItemList only
     * after the item-list response has been delivered as true.
     */
    public void requestItemList()
    {
        Log.d(TAG, "$$$ CDGooglePurchaseGlue.requestItemList()");
        if (mHelper != null)
        {
            mHelper.queryInventoryAsync(true, mKnownSKUs, mInventoryListener);
        }
    }

    /**
     * Delivers one description per cached SKU, then the completion flag; with an empty cache only
     * the flag is sent.
     */
    public void iterateItemList()
    {
        Log.d(TAG, "$$$ CDGooglePurchaseGlue.iterateItemList()");
        for (SkuDetails i : mSKUDetailsList)
        {
            CDAndroidNativeCalls.deliverPurchaseItemDescription(i.getDescription(), "GOOGLE_PLAY", i.getPrice(), i.getSku(), "", i.getTitle());
        }
        
        CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_ITEM_LIST_DELIVERED, true);
    }

    /**
     * The callback passes prePurchaseConsumption and transactionID back unchanged, together with
     * the response code, payload and SKU. If the helper or the purchase is null, nothing is
     * consumed and no response is delivered.
     */
    public void consumePurchase(Purchase purchase, final boolean prePurchaseConsumption, final int transactionID)
    {
        Log.d(TAG, "$$$ CDGooglePurchaseGlue.consumePurchase(\"" + purchase + "\", " + prePurchaseConsumption + ", " + transactionID + ")");
        final int fTransactionID = transactionID;
        final boolean fPrePurchaseConsumption = prePurchaseConsumption;
        if (mHelper != null && purchase != null)
        {
            mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
            {
                public void onConsumeFinished(Purchase purchase, IabResult result)
                {
                    Log.d(TAG, "$$$ mConsumeFinishedListener() Finished. Purchase: " + purchase + ", result: " + result);
                    CDAndroidNativeCalls.deliverConsumptionResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(), purchase, fPrePurchaseConsumption, fTransactionID);
                }
            });
        }
    }
    
    // Listener that's called when we finish checking inventory
    private final IabHelper.QueryInventoryFinishedListener mInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            // Both caches are reset before the result is checked, so a failed query leaves them
            // empty rather than stale.
            mSKUDetailsList = new ArrayList<SkuDetails>();
            mOwnedPurchases = new ArrayList<Purchase>();
            
            if (result.isFailure())
            {
                Log.d(TAG, "$$$ IabHelper.mInventoryListener() failed!");

                CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE, false);
            }
            else
            {
                Log.d(TAG, "$$$ IabHelper.mInventoryListener() successful.");
                
                // Only registered SKUs are examined; anything else in the inventory is ignored,
                // and a SKU without details is logged and left out of the details list.
                for (String sku : mKnownSKUs)
                {
                    Log.d(TAG, "$$$ IabHelper.mInventoryListener() SKU: " + sku);
                    if (inventory.hasDetails(sku))
                    {
                        SkuDetails details = inventory.getSkuDetails(sku);
                        if (details != null)
                        {
                            mSKUDetailsList.add(details);
                        }
                        else
                        {
                            Log.d(TAG, "$$$ IabHelper.mInventoryListener() details == null!");
                        }
                    }
                    else
                    {
                        Log.d(TAG, "$$$ IabHelper.mInventoryListener() Doesn't have details!");
                    }
                    
                    if (inventory.hasPurchase(sku))
                    {
                        Purchase p = inventory.getPurchase(sku);
                        // Only purchases whose purchase state is 0 count as owned.
                        if (p != null && p.getPurchaseState() == 0)
                        {
                            Log.d(TAG, "$$$ IabHelper.mInventoryListener() owns SKU \"" + p.getSku() + "\"");
                            mOwnedPurchases.add(p);
                        }
                    }
                }
                
                CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_ITEM_LIST_RESPONSE, true);
            }
        }
    };
    
    // Listener that's called when we finish a purchase.
    private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // For response 0, builds a JSON receipt with purchaseToken, sku, orderID, transactionID,
        // time, state and packageName. If building it throws, the receipt stays the empty string,
        // but the purchase is still delivered.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase, String sku, String extraData)
        {
            switch (result.getResponse())
            {
                case 0:
                    String purchaseJSONReceipt = "";
                    Log.d(TAG, "$$$ mPurchaseFinishedListener() Purchase successful.");
                    JSONObject jsonReceipt = new JSONObject();
                    try
                    {
                        jsonReceipt.put("purchaseToken", purchase.getToken());
                        jsonReceipt.put("sku", purchase.getSku());
                        jsonReceipt.put("orderID", purchase.getOrderId());
                        // The developer payload is the idString that startTransaction passed to
                        // the purchase flow, stored under transactionID.
                        jsonReceipt.put("transactionID", purchase.getDeveloperPayload());
                        jsonReceipt.put("time", purchase.getPurchaseTime());
                        jsonReceipt.put("state", purchase.getPurchaseState());
                        jsonReceipt.put("packageName", mActivity.getApplicationContext().getPackageName());
                        purchaseJSONReceipt = jsonReceipt.toString();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    
                    // The purchase object is delivered before the response, so native code already
                    // holds it when the response arrives.
                    CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_OBJECT, purchase);

                    CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(), purchaseJSONReceipt);
                    break;
                case 1:
                    Log.d(TAG, "$$$ mPurchaseFinishedListener() Canceled purchase");
                    // Falls through to the error reporting below.
                default:
                    Log.d(TAG, "$$$ mPurchaseFinishedListener() Error purchasing: " + result);
                    // Without a purchase object, the SKU and extraData handed back by the helper
                    // identify the failed transaction instead.
                    if (purchase != null)
                    {
                        CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), purchase.getDeveloperPayload(), purchase.getSku(), "");
                    }
                    else
                    {
                        CDAndroidNativeCalls.deliverPurchaseResponse(result.getResponse(), extraData, sku, "");
                    }
            }
        }
    };
    
    /**
     * Returns the first cached owned purchase whose SKU matches case-insensitively, for example
     * "Coins" against "coins", or null when none matches.
     */
    public Purchase alreadyOwnSKU(String sku)
    {
        Purchase ret = null;
        for (Purchase purchase : mOwnedPurchases)
        {
            if ((purchase.getSku()).compareToIgnoreCase(sku) == 0)
            {
                ret = purchase;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns true only when the purchase was in the owned cache and was removed; matching uses
     * Purchase.equals.
     */
    public boolean removePurchaseFromInventory(Purchase purchase)
    {
        boolean ret = false;
        if (mOwnedPurchases.contains(purchase))
        {
            ret = mOwnedPurchases.remove(purchase);
        }
        return ret;
    }

    /**
     * The clear-entitlements signal is always sent first. Each owned registered SKU then produces
     * a purchase object followed by its SKU string, and the end signal carries true or false. The
     * details cache is also emptied, so iterateItemList reports no items until requestItemList
     * runs again.
     */
    private final IabHelper.QueryInventoryFinishedListener mRestorePurchasesListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_CLEAR_ENTITLEMENTS, true);
            
            mSKUDetailsList = new ArrayList<SkuDetails>();
            if (result.isFailure())
            {
                Log.d(TAG, "$$$ IabHelper.mRestorePurchasesListener() failed!");
                CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS, false);
            }
            else
            {
                Log.d(TAG, "$$$ IabHelper.mRestorePurchasesListener() successful.");
                
                for (String sku : mKnownSKUs)
                {
                    if (inventory.hasPurchase(sku))
                    {
                        Purchase p = inventory.getPurchase(sku);
                        if (p != null && p.getPurchaseState() == 0)
                        {
                            CDAndroidNativeCalls.deliverObject(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_OBJECT, p);
                            CDAndroidNativeCalls.deliverString(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_ENTITLED_SKU, sku);
                        }
                    }
                }
                
                CDAndroidNativeCalls.deliverBoolean(CDAndroidNativeCalls.ANDROID_DELIVER_PURCHASE_END_ENTITLEMENTS, true);
            }
        }
    };
}
