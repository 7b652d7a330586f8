package com.dorralio.nba2k15m.google.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.dorralio.engine.Calls;
import com.dorralio.nba2k15m.CDAndroidBoot;
import com.dorralio.nba2k15m.CDGooglePurchaseGlue;
import com.dorralio.nba2k15m.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** In-app purchases through CDGooglePurchaseGlue, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingGlueTest {
	private CDAndroidBoot boot;
	private StoreBillingService store;

	@Before
	public void setUp() throws Exception {
		boot = (CDAndroidBoot) Start.launch(null).get();
	}

	/** Puts the store's billing service on the device, as Google Play would be. */
	private void installStore() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		store = Robolectric.setupService(StoreBillingService.class);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", StoreBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(bind.getAction()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store.onBind(bind));
		store.addSku("coins", "Coins", "A bag of coins", "$0.99");
		store.addSku("jersey", "Jersey", "A team jersey", "$1.99");
	}

	private CDGooglePurchaseGlue startGlue() {
		CDGooglePurchaseGlue glue = new CDGooglePurchaseGlue();
		glue.onCreate(boot, null);
		glue.initGlue();
		Calls.idle();
		return glue;
	}

	@Test
	public void setupConnectsOnlyWhenTheStoreIsThere() throws Exception {
		assertFalse(startGlue().canMakePurchase());
		installStore();
		assertTrue(startGlue().canMakePurchase());
	}

	@Test
	public void withoutTheStoreEveryRequestFailsAsUnavailable() throws Exception {
		CDGooglePurchaseGlue glue = startGlue();
		glue.requestItemList();
		glue.requestEntitlements();
		glue.startTransaction("jersey", "tx-7");
		glue.consumePurchase(new Purchase("{\"productId\":\"coins\",\"developerPayload\":\"tx-1\"}"), false, 5);
		Calls.await("deliverBoolean", a -> a[0].equals(14));
		assertEquals(List.of(false), Calls.delivered("deliverBoolean", 9));
		assertEquals(List.of(false), Calls.delivered("deliverBoolean", 14));
		assertArrayEquals(new Object[] { 3, "tx-7", "jersey", "" }, Calls.of("deliverPurchaseResponse").get(0));
		assertEquals(3, Calls.await("deliverConsumptionResponse", a -> true)[0]);
	}

	@Test
	public void itemListDeliversEachItemThenTheEnd() throws Exception {
		installStore();
		CDGooglePurchaseGlue glue = startGlue();
		glue.addKnownSKU("coins");
		glue.addKnownSKU("jersey");
		glue.requestItemList();
		Calls.await("deliverBoolean", a -> a[0].equals(9));
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 9));
		glue.iterateItemList();
		List<Object[]> items = Calls.of("deliverPurchaseItemDescription");
		assertArrayEquals(new Object[] { "A bag of coins", "GOOGLE_PLAY", "$0.99", "coins", "", "Coins" }, items.get(0));
		assertEquals("jersey", items.get(1)[3]);
		assertEquals(List.of(true), Calls.delivered("deliverBoolean", 10));
	}

	@Test
	public void buyingEndsUnpaidAndOnlyTheHelpersOwnResultCounts() throws Exception {
		installStore();
		CDGooglePurchaseGlue glue = startGlue();
		assertEquals("tx-7", glue.startTransaction("jersey", "tx-7"));
		ShadowActivity.IntentForResult buy = shadowOf(boot).getNextStartedActivityForResult();
		ShadowActivity screen = shadowOf(Robolectric.buildActivity(StoreBillingService.BuyScreen.class, buy.intent).setup().get());
		glue.onActivityResult(boot, buy.requestCode + 1, screen.getResultCode(), screen.getResultIntent());
		assertTrue(Calls.of("deliverPurchaseResponse").isEmpty());
		glue.onActivityResult(boot, buy.requestCode, screen.getResultCode(), screen.getResultIntent());
		assertArrayEquals(new Object[] { StoreBillingService.RESPONSE_ERROR, "tx-7", "jersey", "" },
				Calls.of("deliverPurchaseResponse").get(0));
		assertTrue(Calls.of("deliverObject").isEmpty());
	}

	@Test
	public void ownedPurchasesWithoutAValidSignatureAreNotRestored() throws Exception {
		installStore();
		CDGooglePurchaseGlue glue = startGlue();
		glue.addKnownSKU("coins");
		glue.requestEntitlements();
		Calls.await("deliverBoolean", a -> a[0].equals(14));
		store.addOwnedPurchase("coins", "tx-1");
		glue.requestEntitlements();
		Calls.await("deliverBoolean", a -> a[0].equals(14) && Calls.delivered("deliverBoolean", 14).size() == 2);
		List<Object> ids = new ArrayList<Object>();
		for (Object[] args : Calls.of("deliverBoolean")) {
			ids.add(args[0]);
		}
		assertEquals(List.of(12, 14, 12, 14), ids);
		assertTrue(Calls.of("deliverObject").isEmpty());
		assertTrue(Calls.of("deliverString").isEmpty());
		glue.requestItemList();
		Calls.await("deliverBoolean", a -> a[0].equals(9));
		assertNull(glue.alreadyOwnSKU("coins"));
	}

	@Test
	public void consumingAnOwnedPurchaseDeliversTheConsumptionResponse() throws Exception {
		installStore();
		store.addOwnedPurchase("coins", "tx-1");
		CDGooglePurchaseGlue glue = startGlue();
		IInAppBillingService service = IInAppBillingService.Stub.asInterface(store.onBind(new Intent()));
		Bundle owned = service.getPurchases(3, boot.getPackageName(), "inapp", null);
		Purchase coins = new Purchase(owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").get(0));
		glue.requestItemList();
		Calls.await("deliverBoolean", a -> a[0].equals(9));
		assertFalse(glue.removePurchaseFromInventory(coins));
		glue.consumePurchase(coins, false, 5);
		assertArrayEquals(new Object[] { 0, "tx-1", "coins", coins, false, 5 },
				Calls.await("deliverConsumptionResponse", a -> true));
		glue.consumePurchase(coins, true, 6);
		assertEquals(8, Calls.await("deliverConsumptionResponse", a -> a[5].equals(6))[0]);
	}
}
