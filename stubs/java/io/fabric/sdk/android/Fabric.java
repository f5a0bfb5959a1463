// Stand-in for io.fabric.sdk.android.Fabric, the crash-report SDK's entry point, which no package
// registry serves here. Written from the app's caller (MainActivity) only: a plain no-op.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	/** Would start the given kits; does nothing here. */
	public static void with(Context context, Object... kits) {
	}
}
