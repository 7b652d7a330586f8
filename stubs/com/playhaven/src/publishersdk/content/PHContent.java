/* Stand-in for the PlayHaven SDK's content unit (com.playhaven.src.publishersdk.content.PHContent), an ad. */
package com.playhaven.src.publishersdk.content;

public class PHContent {
}
