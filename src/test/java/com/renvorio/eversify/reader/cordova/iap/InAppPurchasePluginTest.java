/*
 * Tests InAppPurchasePlugin from the launched reader, with a billing binder supplied through
 * Robolectric. installBillingService registers a resolve entry for the vending BIND intent and
 * hands the given binder to bindService. Most tests bind UnpaidBillingService, which sells
 * nothing. PaidStore instead reports "gold" as owned, with a purchase signed by a chosen RSA pair.
 * start always gets the Base64 public key of storeKeys, so a purchase verifies only when PaidStore
 * signed with that same pair.
 */
package com.renvorio.eversify.reader.cordova.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.UnpaidBillingService;
import com.renvorio.eversify.reader.Reader;
import com.renvorio.eversify.reader.ReaderActivity;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * InAppPurchasePlugin through the running ReaderActivity's plugin manager, bound to the billing
 * stand-in the way the code binds the store's billing service.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchasePluginTest {

	private static final int OK = PluginResult.Status.OK.ordinal();
	private static final int ERROR = PluginResult.Status.ERROR.ordinal();

	private ReaderActivity activity;
	private CordovaWebView webView;
	private CordovaPlugin plugin;
	private KeyPair storeKeys;

	@Before
	public void setUp() throws Exception {
		activity = Reader.launch().get();
		webView = Reader.webView(activity);
		plugin = webView.getPluginManager().getPlugin("InAppPurchasePlugin");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// A fresh RSA pair is made for each test: the plugin checks signatures against its public
		// half, and sign() uses its private half.
		storeKeys = generator.generateKeyPair();
	}

	private String publicKey() {
		// NO_WRAP keeps the Base64 key on one line, so it fits inside the JSON argument string.
		return Base64.encodeToString(storeKeys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private void installBillingService(IBinder binder) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "BillingService";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
		// Both registrations are needed: the package manager must resolve the intent, and the
		// shadow application returns binder when bindService is called with this intent.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "BillingService"), binder);
	}

	private Reader.Callback call(String action, String rawArgs) throws Exception {
		Reader.Callback callback = new Reader.Callback(webView);
		plugin.execute(action, rawArgs, callback);
		// Answers can arrive after execute returns, once the service connects, so the loop idles
		// the main looper every 10 ms until a result appears or 10 seconds pass. On timeout last()
		// stays null, and callers fail when they call getStatus.
		long end = System.currentTimeMillis() + 10000;
		while (callback.last() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return callback;
	}

	private Reader.Callback startUnpaid() throws Exception {
		// onBind(null) yields the service's binder directly, without starting a service.
		installBillingService(new UnpaidBillingService().onBind(null));
		return call("start", "[\"" + publicKey() + "\"]");
	}

	@Test
	public void startConnectsToTheBillingService() throws Exception {
		assertEquals(OK, startUnpaid().last().getStatus());
	}

	@Test
	public void startWithoutABillingServiceFails() throws Exception {
		Reader.Callback callback = call("start", "[\"" + publicKey() + "\"]");
		assertEquals(ERROR, callback.last().getStatus());
		// With no resolve entry installed, start cannot bind and answers ERROR with this message.
		assertEquals("Android service not connected", callback.last().getStrMessage());
	}

	@Test
	public void getProductsListsUnknownProductsAsInvalid() throws Exception {
		startUnpaid();
		// Neither id is known to the unpaid store, so both land in invalidProductIds and
		// productList stays empty.
		JSONObject products = new JSONObject(call("getProducts", "[[\"gold\",\"silver\"]]").last().getMessage());
		assertEquals(0, products.getJSONArray("productList").length());
		assertEquals(2, products.getJSONArray("invalidProductIds").length());
	}

	@Test
	public void buyIsRefusedByTheUnpaidStore() throws Exception {
		startUnpaid();
		Reader.Callback callback = call("buy", "[\"gold\",false]");
		assertEquals(ERROR, callback.last().getStatus());
		assertEquals("Item currently unavailable error", callback.last().getStrMessage());
	}

	@Test
	public void getPurchasesIsEmptyOnTheUnpaidStore() throws Exception {
		startUnpaid();
		Reader.Callback callback = call("getPurchases", "[]");
		assertEquals(OK, callback.last().getStatus());
		assertEquals("[]", callback.last().getMessage());
	}

	@Test
	public void finishTransactionOfNothingOwnedConsumesNothing() throws Exception {
		startUnpaid();
		Reader.Callback callback = call("finishTransaction", "[\"gold\"]");
		// finishTransaction answers OK even when no "gold" purchase is owned.
		assertEquals(OK, callback.last().getStatus());
	}

	@Test
	public void aKindleFireUsesTheAmazonStore() throws Exception {
		// ShadowBuild changes Build.MANUFACTURER and Build.MODEL for this test, and under these
		// values start must answer ERROR.
		ShadowBuild.setManufacturer("Amazon");
		ShadowBuild.setModel("KFTT");
		Reader.Callback callback = call("start", "[\"" + publicKey() + "\"]");
		assertEquals(ERROR, callback.last().getStatus());
	}

	// The one exception: a store set to paid by test code alone, with a key pair made here.

	private String sign(String data, KeyPair keys) throws Exception {
		// Signs the UTF-8 bytes of the purchase JSON with SHA1withRSA;
		// aPurchaseSignedByTheStorePasses shows the plugin verifies this form.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private static String purchase(String productId) {
		try {
			// The same product always yields the same JSON text, so the data signed in PaidStore,
			// the data in the buy result and the data listed by getPurchases are byte-for-byte
			// equal.
			return new JSONObject().put("productId", productId).put("purchaseState", 0).put("purchaseTime", 1766016000000L)
					.put("purchaseToken", "token-" + productId).toString();
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A store where "gold" was bought and signed with the given keys. */
	private class PaidStore extends IInAppBillingService.Stub {
		/**
		 * Signed once in the constructor over purchase("gold"); buyAndReturn sends this same value
		 * as INAPP_DATA_SIGNATURE.
		 */
		final String signature;

		PaidStore(KeyPair signer) throws Exception {
			signature = sign(purchase("gold"), signer);
		}

		public int isBillingSupported(int apiVersion, String packageName, String type) {
			// Every response code in this store is 0, the billing success code.
			return 0;
		}

		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
			// No test asks this store for products, so it returns no details.
			return null;
		}

		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			// The pending intent only has to exist; buyAndReturn delivers the purchase result
			// itself.
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(activity, 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return answer;
		}

		public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
			Bundle answer = new Bundle();
			answer.putInt("RESPONSE_CODE", 0);
			// Only the "inapp" type lists gold and any other type gets empty lists, so
			// getPurchases counts gold once.
			boolean owned = type.equals("inapp");
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(owned, purchase("gold")));
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", list(owned, signature));
			return answer;
		}

		public int consumePurchase(int apiVersion, String packageName, String token) {
			return 0;
		}
	}

	private static ArrayList<String> list(boolean filled, String item) {
		ArrayList<String> list = new ArrayList<String>();
		// When filled is false the list is empty rather than null, so the data and signature lists
		// always have equal lengths.
		if (filled)
			list.add(item);
		return list;
	}

	private Reader.Callback buyAndReturn(PaidStore store) throws Exception {
		installBillingService(store);
		// start always receives storeKeys' public key; whether the purchase passes depends only on
		// which pair signed in PaidStore.
		call("start", "[\"" + publicKey() + "\"]");
		Reader.Callback callback = new Reader.Callback(webView);
		// The answer is not awaited here: it comes only after the activity result below is
		// delivered.
		plugin.execute("buy", "[\"gold\",false]", callback);
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase("gold"))
				.putExtra("INAPP_DATA_SIGNATURE", store.signature);
		// Hands the activity a result as the store's purchase screen would: request code 1,
		// RESULT_OK, and the data and signature extras. The buy callback is answered before this
		// returns.
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, result);
		return callback;
	}

	@Test
	public void aPurchaseSignedByTheStorePasses() throws Exception {
		Reader.Callback bought = buyAndReturn(new PaidStore(storeKeys));
		assertEquals(OK, bought.last().getStatus());
		// The OK message is the purchase JSON, which carries productId "gold".
		assertEquals("gold", new JSONObject(bought.last().getMessage()).getString("productId"));

		JSONArray purchases = new JSONArray(call("getPurchases", "[]").last().getMessage());
		assertEquals(1, purchases.length());
	}

	@Test
	public void aPurchaseSignedByAnotherKeyIsRefused() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		Reader.Callback bought = buyAndReturn(new PaidStore(generator.generateKeyPair()));
		assertEquals(ERROR, bought.last().getStatus());
		// A signature from another pair fails verification: buy answers ERROR with message "-1",
		// and getPurchases then lists nothing, although the store still reports gold with that
		// signature.
		assertEquals("-1", bought.last().getMessage());

		JSONArray purchases = new JSONArray(call("getPurchases", "[]").last().getMessage());
		assertEquals(0, purchases.length());
	}
}
