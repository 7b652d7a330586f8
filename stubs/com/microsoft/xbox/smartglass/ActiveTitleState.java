/* Stand-in for SmartGlass's running-title state (com.microsoft.xbox.smartglass.ActiveTitleState). */
package com.microsoft.xbox.smartglass;

public final class ActiveTitleState {
	public final int titleId;
	public final String productId;

	ActiveTitleState(int titleId, String productId) {
		this.titleId = titleId;
		this.productId = productId;
	}
}
