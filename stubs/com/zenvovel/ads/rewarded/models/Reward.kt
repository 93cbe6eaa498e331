/*
 * Stand-in for the Zenvovel ad SDK's reward model (not rebuilt); the stand-in never completes a
 * rewarded ad, so none is made.
 */
package com.zenvovel.ads.rewarded.models

class Reward
