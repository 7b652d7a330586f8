/* Stand-in for the PlayHaven SDK's purchase offer (com.playhaven.src.publishersdk.content.PHPurchase); the stand-in offers none. */
package com.playhaven.src.publishersdk.content;

public class PHPurchase {
}
