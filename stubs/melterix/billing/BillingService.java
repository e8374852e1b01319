// Stand-in for the Play Store's in-app billing service, which is not rebuilt here: every purchase
// is answered as not paid. Only a test's own call to setPaidForTest may make it answer paid.
package melterix.billing;

import android.app.Activity;

public final class BillingService {

	public interface PurchaseListener {
		void onPurchaseFinished(boolean paid);
	}

	private static boolean paid;

	private BillingService() {
	}

	public static void purchase(Activity activity, PurchaseListener listener) {
		listener.onPurchaseFinished(paid);
	}

	/** For tests only. */
	public static void setPaidForTest(boolean value) {
		paid = value;
	}
}
