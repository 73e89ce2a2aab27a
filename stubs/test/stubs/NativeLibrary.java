/*
 * Stand-in for the game's native library: Robolectric shadows, listed in robolectric.properties,
 * of the native methods of PurchaseInterface, NoahInterface and TapjoyInterface. They return the
 * viewer id and the public key that a test sets, and record each call with its argument.
 */
package stubs;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import util.noah.NoahInterface;
import util.purchase.PurchaseInterface;
import util.tapjoy.TapjoyInterface;

public class NativeLibrary {
	public static String viewerId;
	public static String publicKey;
	/** Each call as { method name, argument }. */
	public static final List<Object[]> calls = new ArrayList<Object[]>();

	static <T> T record(String name, Object argument, T answer) {
		calls.add(new Object[] { name, argument });
		return answer;
	}

	@Implements(PurchaseInterface.class)
	public static class PurchaseNatives {
		@Implementation
		protected static String getNativeUserId() {
			return record("getNativeUserId", null, viewerId);
		}

		@Implementation
		protected static String getNativeAdvertising() {
			return record("getNativeAdvertising", null, publicKey);
		}

		@Implementation
		protected static int nativePurchaseCallback(int state) {
			return record("nativePurchaseCallback", state, 0);
		}
	}

	@Implements(NoahInterface.class)
	public static class NoahNatives {
		@Implementation
		protected static String doneReview(Object activity) {
			return record("doneReview", activity, null);
		}
	}

	@Implements(TapjoyInterface.class)
	public static class TapjoyNatives {
		@Implementation
		protected static String initTapjoy(Object context) {
			return record("initTapjoy", context, null);
		}

		@Implementation
		protected static String showVideo(Object context) {
			return record("showVideo", context, null);
		}

		@Implementation
		protected static String showWall(Object context) {
			return record("showWall", context, null);
		}
	}
}
