/*
 * Drives MeldelixEconomyGoogleImpl against StandInPlayStore and checks the JSON messages the game
 * receives under MeldelixEconomy. A purchase runs as buy, then Device.answerPurchase standing for
 * the purchase screen, then Device.settle. A purchase only succeeds when the store is paid for it
 * and its signature checks against the key the test writes into the manifest. UnityPlayer.messages
 * is static, so each test clears it first, and some clear it again midway to read only the later
 * answers.
 */
package com.meldelix.economy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.StandInPlayStore;
import com.meldelix.Device;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldelixEconomyGoogleImplTest {
	/**
	 * This is the manifest metadata name under which the constructor looks for the base64 public
	 * key. The last test shows that the constructor throws, naming this key, when it is absent.
	 */
	private static final String KEY = "GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY";

	private Activity game;
	private StandInPlayStore store;
	/** A throwaway key pair made for this test: the store signs paid purchases with it. */
	private KeyPair storeKeys;

	@Before
	public void startGame() throws Exception {
		UnityPlayer.messages.clear();
		game = Device.startGame();
		store = Device.installStore();
		store.addProduct("gem", "inapp", "$0.99");
		store.addProduct("coin", "inapp", "$1.99");
		store.addProduct("vip", "subs", "$4.99");
		// A fresh RSA pair for each test, so signatures made in one test never check against
		// another test's key.
		storeKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/**
	 * The game puts the store's public key in its manifest, as the README tells it, and the store is
	 * paid for the next purchase.
	 */
	private MeldelixEconomyGoogleImpl payingEconomy() throws Exception {
		// This must happen before startEconomy, because the constructor reads the key. The public
		// key is stored as its encoded bytes in base64 without line breaks.
		Bundle metaData = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
		metaData.putString(KEY, Base64.encodeToString(storeKeys.getPublic().getEncoded(), Base64.NO_WRAP));
		// This pays for one purchase only: the store forgets the key after signing, so later
		// purchases are cancelled again.
		store.payNextPurchase(storeKeys.getPrivate());
		return startEconomy();
	}

	/**
	 * Sets the static MeldelixUnityActivity.economy to the new instance, starts it up, and settles
	 * so the startup answers are in the message list before returning.
	 */
	private MeldelixEconomyGoogleImpl startEconomy() throws Exception {
		MeldelixEconomyGoogleImpl economy = new MeldelixEconomyGoogleImpl(game);
		MeldelixUnityActivity.economy = economy;
		economy.startup();
		Device.settle();
		return economy;
	}

	/**
	 * Subscriptions go through purchaseSubscription and everything else through purchase. Both
	 * then get the store's screen answer and are settled.
	 */
	private void buy(MeldelixEconomyGoogleImpl economy, String sku, boolean subscription) throws Exception {
		if (subscription) {
			economy.purchaseSubscription(sku, "v", "{}", game, "t");
		} else {
			economy.purchase(sku, "v", "{}", game, "t");
		}
		Device.answerPurchase(game, store);
		Device.settle();
	}

	/** The messages the game got under this callback name, each as its JSON object. */
	private static List<JSONObject> sent(String callback) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (String[] message : UnityPlayer.messages) {
			if (message[1].equals(callback)) {
				assertEquals("MeldelixEconomy", message[0]);
				found.add(new JSONObject(message[2]));
			}
		}
		return found;
	}

	@Test
	public void fetchItemInfoSendsPricesOfKnownSkusOnly() throws Exception {
		// The skus are separated by a comma and a space. nosuch is no product, so the answer holds
		// exactly two entries.
		startEconomy().fetchItemInfo("gem, coin, nosuch");
		Device.settle();

		JSONObject skus = new JSONObject(sent("OnItemInfoFetchCompleted").get(0).getString("itemSkus"));
		assertEquals(2, skus.length());
		assertEquals("$0.99", new JSONObject(skus.getString("gem")).getString("localizedPrice"));
		assertEquals("$1.99", new JSONObject(skus.getString("coin")).getString("localizedPrice"));
	}

	@Test
	public void unpaidPurchaseIsInitiatedThenCancelled() throws Exception {
		buy(startEconomy(), "gem", false);

		// The cancellation must carry the same requestId as the initiation that started it.
		String requestId = sent("OnPurchaseInitiated").get(0).getString("requestId");
		JSONObject cancelled = sent("OnPurchaseCancelled").get(0);
		assertEquals(requestId, cancelled.getString("requestId"));
		assertEquals("gem", cancelled.getString("itemSku"));
		assertTrue(sent("OnPurchaseSuccess").isEmpty());
	}

	@Test
	public void paidPurchaseSucceedsAndClosePurchaseConsumesIt() throws Exception {
		MeldelixEconomyGoogleImpl economy = payingEconomy();
		buy(economy, "gem", false);

		JSONObject success = sent("OnPurchaseSuccess").get(0);
		assertEquals(sent("OnPurchaseInitiated").get(0).getString("requestId"), success.getString("requestId"));
		assertEquals("gem", success.getString("itemSku"));
		// For an in-app purchase, notificationId is the purchase token and equals the
		// purchaseToken inside signedData.
		String token = success.getString("notificationId");
		assertEquals(token, new JSONObject(success.getString("signedData")).getString("purchaseToken"));

		economy.closePurchase(success.getString("transactionId"), token, success.getString("signedData"), success.getString("signature"));
		// Asking the store directly shows that closePurchase consumed the gem, so nothing in-app
		// is owned any more.
		assertTrue(store.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
	}

	@Test
	public void paidSubscriptionHasNoTokenAndRestoreSendsIt() throws Exception {
		MeldelixEconomyGoogleImpl economy = payingEconomy();
		buy(economy, "vip", true);
		// A subscription is never consumed, so its success carries a null notificationId.
		assertTrue(sent("OnPurchaseSuccess").get(0).isNull("notificationId"));

		UnityPlayer.messages.clear();
		economy.restorePurchases();
		Device.settle();
		// The owned vip is sent again as a success, and the restore ends with
		// OnPurchaseRestoreCompleted as the very last message.
		assertEquals("vip", sent("OnPurchaseSuccess").get(0).getString("itemSku"));
		String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("OnPurchaseRestoreCompleted", last[1]);
	}

	@Test
	public void startupResendsOwnedInAppPurchase() throws Exception {
		buy(payingEconomy(), "gem", false);

		UnityPlayer.messages.clear();
		// The gem was never consumed, so a fresh economy's startup reports it as owned and sends
		// the success again.
		startEconomy();
		assertEquals("gem", sent("OnPurchaseSuccess").get(0).getString("itemSku"));
	}

	@Test
	public void purchaseWhoseSignatureDoesNotMatchTheManifestKeyIsAnError() throws Exception {
		// The store signs with the test key, but the manifest still holds its own value under KEY,
		// so the signature check fails with -1003.
		store.payNextPurchase(storeKeys.getPrivate());
		buy(startEconomy(), "gem", false);

		assertTrue(sent("OnPurchaseSuccess").isEmpty());
		assertTrue(sent("OnPurchaseError").get(0).getString("errorMessage").contains("-1003"));
	}

	@Test
	public void withoutBillingServicePurchaseFailsAndFiveFailedStartupsRefuseTheNext() throws Exception {
		// Removing the resolve info for the Play Store's bind intent makes every startup fail. The
		// trailing comments count those failures, and the purchase counts as one of them.
		shadowOf(game.getPackageManager()).removeResolveInfosForIntent(
				new Intent(Device.PLAY_STORE_BIND).setPackage("com.android.vending"), "com.android.vending");
		MeldelixEconomyGoogleImpl economy = startEconomy(); // failed startup 1
		economy.purchase("gem", "v", "{}", game, "t"); // 2
		assertEquals("BillingNotSupported", sent("OnPurchaseError").get(0).getString("errorCode"));
		economy.startup(); // 3
		economy.startup(); // 4
		economy.startup(); // 5

		// The billing service is back, but after five failed startups the purchase is refused and
		// never initiated.
		Device.installStore();
		economy.purchase("gem", "v", "{}", game, "t");
		Device.settle();
		assertTrue(sent("OnPurchaseInitiated").isEmpty());
	}

	@Test
	public void withoutKeyInTheManifestTheConstructorThrows() {
		// Removing KEY from the metadata makes the constructor throw a RuntimeException whose
		// message names the key.
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData.remove(KEY);
		try {
			new MeldelixEconomyGoogleImpl(game);
			fail();
		} catch (RuntimeException expected) {
			assertTrue(expected.getMessage().contains(KEY));
		}
	}
}
