/* Stand-in for SmartGlass's message target (com.microsoft.xbox.smartglass.MessageTarget): a title on the console. */
package com.microsoft.xbox.smartglass;

public final class MessageTarget {
	public final int titleId;

	public MessageTarget(int titleId) {
		this.titleId = titleId;
	}

	public boolean isValid() {
		return titleId != 0;
	}

	public boolean isTitleId() {
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MessageTarget && ((MessageTarget) o).titleId == titleId;
	}

	@Override
	public int hashCode() {
		return titleId;
	}
}
