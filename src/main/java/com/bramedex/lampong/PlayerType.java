/*
 * The kinds of player the app tells apart; only a streaming player is defined.
 */
package com.bramedex.lampong;

public enum PlayerType {
	STREAM
}
