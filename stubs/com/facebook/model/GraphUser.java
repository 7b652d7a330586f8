/* Stand-in for the Facebook SDK 3 user (com.facebook.model.GraphUser). */
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();

	String getName();
}
