/*
 * Pairs each click event with a plain and a Thd variant, except ESendFullScreenCloseTrack, which
 * stands alone, and ends with EIdle.
 */
package com.ixrilix.android.ads;

/** States of a controller's click-track loop. */
public enum ClkTrackState {
	ESendClkTrack, ESendThdClkTrack, ESendBtnClkTrack, ESendBtnThdClkTrack, ESendShrinkFSClkTrack,
	ESendShrinkFSThdClkTrack, ESendVideoClkTrack, ESendVideoThdClkTrack, ESendVideoCloseClkTrack,
	ESendVideoCloseThdClkTrack, ESendFullScreenClkTrack, ESendFullScreenClkThdTrack, ESendFullScreenCloseTrack, EIdle
}
