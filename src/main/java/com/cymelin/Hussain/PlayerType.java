package com.cymelin.Hussain;

/**
 * Kind of player the screens ask AudioService for; streaming is the only one.
 */
public enum PlayerType {
	STREAM
}
