/*
 * Cover receiving and refreshing an ad, fetching image material and sending impression tracks,
 * most of them in plain and Thd pairs. The full-screen started and ended tracks stand alone, and
 * EIdle comes last.
 */
package com.ixrilix.android.ads;

/** States of a controller's receive loop. */
public enum RecvAdStatus {
	EReceiveAd, EGetShrinkFSImgMaterial, EGetImgMaterial, ESendImpTrack, ESendThdImpTrack, ERefreshAd,
	ESendShrinkFSImpTrack, ESendShrinkFSThdImpTrack, ESendVideoStartedImpTrack, ESendVideoStartedThdImpTrack,
	ESendVideoEndedImpTrack, ESendVideoEndedThdImpTrack, ESendFullScreenStartedTrack, ESendFullScreenImpTrack,
	ESendFullScreenThdImpTrack, ESendFullScreenEndedTrack, EIdle
}
