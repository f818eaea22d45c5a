/*
 * Stand-in for the publisher SDK's listener type, which no registry serves. The game hands it in;
 * the app calls none of its members, so it declares none.
 */
package com.dropbox.mfsdk;

public interface IMFListenter {
}
