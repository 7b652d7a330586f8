/* Stand-in for the PlayHaven SDK's reward (com.playhaven.src.publishersdk.content.PHReward); the stand-in gives none. */
package com.playhaven.src.publishersdk.content;

public class PHReward {
}
